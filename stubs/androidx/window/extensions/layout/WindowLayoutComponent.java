/*
 * Stand-in for the device's window-layout component, which this machine doesn't have. It holds the
 * device's current layout, reports it to each new listener, and reports every later change set
 * through setLayout to all listeners.
 */
package androidx.window.extensions.layout;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class WindowLayoutComponent {
    public final List<Consumer<WindowLayoutInfo>> listeners = new CopyOnWriteArrayList<>();
    public volatile WindowLayoutInfo layout = new WindowLayoutInfo(Collections.emptyList());

    public void addWindowLayoutInfoListener(Context context, Consumer<WindowLayoutInfo> listener) {
        listeners.add(listener);
        listener.accept(layout);
    }

    public void removeWindowLayoutInfoListener(Consumer<WindowLayoutInfo> listener) {
        listeners.remove(listener);
    }

    public void setLayout(WindowLayoutInfo layout) {
        this.layout = layout;
        for (Consumer<WindowLayoutInfo> listener : listeners) {
            listener.accept(layout);
        }
    }
}
