package unnamed;

import android.content.Context;
import android.text.TextUtils;

import androidx.window.sidecar.SidecarInterface;
import androidx.window.sidecar.SidecarProvider;

public abstract class WindowSidecarHelper {

    /**
     * Returns the Sidecar implementation for the application context of {@code ctx}.
     */
    public static SidecarInterface getSidecar(Context ctx) {
        // The sidecar is always looked up with the application context, never the given one.
        Context appCtx = ctx.getApplicationContext();
        return SidecarProvider.getSidecarImpl(appCtx);
    }

    /**
     * Returns the parsed Sidecar API version, or {@code null} if it is empty or unavailable.
     */
    public static SidecarVersion getSidecarVersion() {
        // Where the sidecar class is missing or the call is unsupported, this returns null instead
        // of throwing. An empty version string also gives null.
        try {
            final String apiVersionStr = SidecarProvider.getApiVersion();
            if (!TextUtils.isEmpty(apiVersionStr)) {
                return CommonUtils.parseVersion(apiVersionStr);
            }
        } catch (NoClassDefFoundError | UnsupportedOperationException ignored) {
            return null;
        }
        return null;
    }
}
