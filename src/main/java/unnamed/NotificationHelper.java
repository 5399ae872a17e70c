package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * The app's two notification channels, the guard's own (foreground service, play time, trial
 * notice) and the warning one (accessibility off), and builders bound to them. API 26 and later.
 */
public abstract class NotificationHelper {
    public static final String FOREGROUND_CHANNEL_ID = "guard_foreground";
    public static final String WARNING_CHANNEL_ID = "guard_warning";

    /** Nothing needs to happen before a channel is made; kept as the callers' first step. */
    public static void prepare() {
    }

    public static NotificationChannel createForegroundChannel() {
        return new NotificationChannel(FOREGROUND_CHANNEL_ID, "答题锁守护", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel createWarningChannel() {
        return new NotificationChannel(WARNING_CHANNEL_ID, "答题锁告警", NotificationManager.IMPORTANCE_HIGH);
    }

    /** No launcher badge for either channel. */
    public static void configureChannel(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static Notification.Builder blockBuilder(Context context) {
        return new Notification.Builder(context, FOREGROUND_CHANNEL_ID);
    }

    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, FOREGROUND_CHANNEL_ID);
    }

    public static Notification.Builder warningBuilder(Context context) {
        return new Notification.Builder(context, WARNING_CHANNEL_ID);
    }

    /** Starts a service that must enter the foreground soon after. */
    public static void startServiceCompat(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
