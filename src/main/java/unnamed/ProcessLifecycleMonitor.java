package unnamed;

import android.os.Handler;

public final class ProcessLifecycleMonitor implements LifecycleOwner {
  public static final ProcessLifecycleMonitor instance = new ProcessLifecycleMonitor();
  public int startedCount;
  public int resumedCount;
  public Handler handler;
  public boolean resumePending = true;
  public boolean resumed = true;
  public final LifecycleRegistry registry = new LifecycleRegistry(this);
  public final DispatchRunnable stopRunnable = new DispatchRunnable(3, this);
  public final ForegroundRunnable dispatchRunnable =
      new ForegroundRunnable(22, this);

  @Override
  public final LifecycleRegistry getLifecycle() {
    return this.registry;
  }

  /**
   * Only the 0 to 1 transition acts. The first time, it dispatches ON_RESUME. After that, handler
   * must already be set, or removing stopRunnable throws.
   */
  public final void onForegroundEntered() {
    if (++this.resumedCount == 1) {
      if (this.resumePending) {
        this.registry.handleLifecycleEvent(LifecycleEvent.ON_RESUME);
        this.resumePending = false;
      } else {
        Handler handler = this.handler;
        handler.removeCallbacks(this.stopRunnable);
      }
    }
  }
}
