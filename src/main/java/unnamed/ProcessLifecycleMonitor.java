/*
 * Process-wide singleton that exposes a LifecycleRegistry and counts started and resumed states;
 * when the resumed count rises to 1 it either sends ON_RESUME once or cancels a pending stop
 * runnable on its handler.
 */
package unnamed;

import android.os.Handler;

public final class ProcessLifecycleMonitor implements androidx.lifecycle.LifecycleOwner {
  public static final ProcessLifecycleMonitor instance = new ProcessLifecycleMonitor();
  public int startedCount;
  public int resumedCount;
  public Handler handler;
  public boolean resumePending = true;
  public boolean resumed = true;
  public final androidx.lifecycle.LifecycleRegistry registry = new androidx.lifecycle.LifecycleRegistry(this);
  public final DispatchRunnable stopRunnable = new DispatchRunnable(3, this);
  public final DispatchRunnable dispatchRunnable =
      new DispatchRunnable(22, this);

  @Override
  public final androidx.lifecycle.LifecycleRegistry getLifecycle() {
    return this.registry;
  }

  public final void onForegroundEntered() {
    // Only the step from 0 to 1 acts; later entries just count. The else branch needs handler to
    // be set already.
    if (++this.resumedCount == 1) {
      if (this.resumePending) {
        this.registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_RESUME);
        this.resumePending = false;
      } else {
        Handler handler = this.handler;
        handler.removeCallbacks(this.stopRunnable);
      }
    }
  }
}
