package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public abstract class ForegroundCompat {

    /** API 34 and later: the foreground start names the special-use type the manifest declares. */
    public static void startForegroundCompat(Service service, Notification notification) {
        service.startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
