/*
 * Stand-in for a window layout of the device's window extensions, which this machine doesn't have.
 */
package androidx.window.extensions.layout;

import java.util.List;

public final class WindowLayoutInfo {
    public final List displayFeatures;

    public WindowLayoutInfo(List displayFeatures) {
        this.displayFeatures = displayFeatures;
    }

    public List getDisplayFeatures() {
        return displayFeatures;
    }
}
