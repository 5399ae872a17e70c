package unnamed;

import android.view.View;

/**
 * A later try at removing a hidden overlay window; once it is detached hiddenView is cleared.
 */
public final class ViewCleanupTask implements Runnable {
    public final View view;
    public final int attempt;

    public ViewCleanupTask(View view, int attempt) {
        this.view = view;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        if (view.isAttachedToWindow()) {
            LockOverlay.removeOverlayView(view);
        }
        if (!view.isAttachedToWindow()) {
            if (LockOverlay.hiddenView == view) {
                LockOverlay.hiddenView = null;
            }
        } else if (attempt >= 2) {
            DiagnosticLog.log("overlay", "旧窗三次回收后仍挂载");
        }
    }
}
