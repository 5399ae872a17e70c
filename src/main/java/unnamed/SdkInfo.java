package unnamed;

import android.os.Build;

public abstract class SdkInfo {
    /** The device's API level. */
    public static final Integer sdkInt = Build.VERSION.SDK_INT;
}
