/*
 * Stand-in for the device's window sidecar provider, which this machine doesn't have. It reports
 * the version set in apiVersion and hands out one sidecar that does nothing.
 */
package androidx.window.sidecar;

import android.content.Context;

public final class SidecarProvider {
    public static volatile String apiVersion = "1.0.0";
    public static final SidecarInterface SIDECAR = new SidecarInterface() {
    };

    public static SidecarInterface getSidecarImpl(Context context) {
        return SIDECAR;
    }

    public static String getApiVersion() {
        return apiVersion;
    }
}
