package unnamed;

import android.view.View;

/**
 * Runs every second while an overlay is shown: restarts a countdown that stopped, and drops the
 * references to a window that is no longer attached.
 */
public final class WatchdogTask implements Runnable {
    @Override
    public final void run() {
        View root = LockOverlay.overlayView;
        if (root == null || LockOverlay.watchdogTask != this) {
            return;
        }
        if (!root.isAttachedToWindow()) {
            LockOverlay.overlayView = null;
            LockOverlay.overlayKey = null;
            LockOverlay.countdownText = null;
            LockOverlay.overlayViews.remove(root);
            LockOverlay.watchdogTask = null;
            DiagnosticLog.log("overlay", "看门狗：窗口已不在屏上，清掉引用");
            return;
        }
        if (LockOverlay.countdownTask == null) {
            LockOverlay.startCountdown(LockOverlay.homeOnDismiss);
        }
        LockOverlay.mainHandler.postDelayed(this, 1000L);
    }
}
