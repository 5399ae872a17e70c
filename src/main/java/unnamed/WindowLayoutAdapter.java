/*
 * Shares one WindowLayoutConsumer per Context among any number of Consumer listeners, and keeps it
 * registered with the WindowLayoutComponent only while it has listeners. contextToAdapter maps a
 * context to its consumer, and listenerToContext maps a listener to its context. Both maps change
 * only under windowLayoutComponentLock.
 */
package unnamed;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Registers listeners with the {@link WindowLayoutComponent}, keeping one consumer per context.
 */
public final class WindowLayoutAdapter implements WindowLayoutRegistry {
    public final WindowLayoutComponent windowLayoutComponent;
    public final ReentrantLock windowLayoutComponentLock = new ReentrantLock();
    public final LinkedHashMap<Context, WindowLayoutConsumer> contextToAdapter = new LinkedHashMap<>();
    public final LinkedHashMap<java.util.function.Consumer, Context> listenerToContext = new LinkedHashMap<>();

    public WindowLayoutAdapter(WindowLayoutComponent windowLayoutComponent) {
        this.windowLayoutComponent = windowLayoutComponent;
    }

    @Override
    public void removeListener(java.util.function.Consumer listener) {
        ReentrantLock reentrantLock = this.windowLayoutComponentLock;
        reentrantLock.lock();
        try {
            // A listener that was never added, or whose context has no consumer, is ignored.
            Context context = this.listenerToContext.get(listener);
            if (context == null) {
                return;
            }
            WindowLayoutConsumer adapter = this.contextToAdapter.get(context);
            if (adapter == null) {
                return;
            }
            Set listeners = adapter.listeners;
            ReentrantLock adapterLock = adapter.lock;
            // The consumer's own lock guards its listener set, and in this class it is only taken
            // inside the component lock, which keeps a single lock order.
            adapterLock.lock();
            try {
                listeners.remove(listener);
            } finally {
                adapterLock.unlock();
            }
            this.listenerToContext.remove(listener);
            // Once the set is empty, the consumer is dropped and unregistered, so the next
            // addListener for this context creates a fresh one.
            if (listeners.isEmpty()) {
                this.contextToAdapter.remove(context);
                this.windowLayoutComponent.removeWindowLayoutInfoListener(adapter);
            }
        } finally {
            reentrantLock.unlock();
        }
    }

    @Override
    public void addListener(Context activity, java.util.concurrent.Executor executor, java.util.function.Consumer listener) {
        ReentrantLock reentrantLock = this.windowLayoutComponentLock;
        reentrantLock.lock();
        try {
            WindowLayoutConsumer adapter = this.contextToAdapter.get(activity);
            if (adapter != null) {
                adapter.addListener(listener);
                // Adding the same listener for a second context overwrites its entry, so
                // removeListener then finds only the later context.
                this.listenerToContext.put(listener, activity);
            } else {
                adapter = new WindowLayoutConsumer(activity);
                this.contextToAdapter.put(activity, adapter);
                this.listenerToContext.put(listener, activity);
                adapter.addListener(listener);
                // Registration comes last, after the maps and listener set are filled, so the
                // consumer already holds the listener when the component starts reporting.
                this.windowLayoutComponent.addWindowLayoutInfoListener(activity, adapter);
            }
        } finally {
            reentrantLock.unlock();
        }
    }
}
