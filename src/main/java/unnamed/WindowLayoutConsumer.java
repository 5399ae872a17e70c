/*
 * Fans out window-layout updates: accept turns each WindowLayoutInfo's display features into one
 * DisplayFeaturesLayout and hands that same object to every listener in the order they were added.
 * addListener and accept take the same ReentrantLock, so no listener can be added while a layout
 * is being delivered.
 */
package unnamed;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * The one listener registered with the window-layout component for a context; it hands each
 * layout on to its own listeners as a DisplayFeaturesLayout.
 */
public final class WindowLayoutConsumer implements Consumer<WindowLayoutInfo> {
    public final Context context;
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * A set, so a listener added twice still receives each layout once.
     */
    public final Set<Consumer> listeners = new LinkedHashSet<>();

    public WindowLayoutConsumer(Context context) {
        this.context = context;
    }

    public final void addListener(Consumer listener) {
        lock.lock();
        try {
            listeners.add(listener);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void accept(WindowLayoutInfo info) {
        DisplayFeaturesLayout layout = new DisplayFeaturesLayout(info.getDisplayFeatures());
        lock.lock();
        try {
            for (Consumer listener : listeners) {
                listener.accept(layout);
            }
        } finally {
            lock.unlock();
        }
    }
}
