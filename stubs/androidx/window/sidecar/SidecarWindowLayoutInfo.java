/*
 * Stand-in for a window layout of the window sidecar extension, which this machine doesn't have.
 */
package androidx.window.sidecar;

import java.util.List;

public final class SidecarWindowLayoutInfo {
    public List displayFeatures;

    public List getDisplayFeatures() {
        return displayFeatures;
    }
}
