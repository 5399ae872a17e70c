/*
 * Counts the lock overlay's shared countdown down by one each run. While time remains it relabels
 * and reposts itself a second later; at zero it dismisses the overlay.
 */
package unnamed;

import android.content.Context;
import android.widget.TextView;

/**
 * One tick a second of the overlay's countdown label; at 0 the overlay is dismissed.
 */
public final class CountdownTask implements Runnable {
    public final boolean homeOnClose;

    public CountdownTask(boolean homeOnClose) {
        this.homeOnClose = homeOnClose;
    }

    @Override
    public final void run() {
        // Pre-decrements, so a run that starts at 1 reaches 0 and dismisses; a start of 5 shows 4,
        // 3, 2 and 1, then closes.
        int left = --LockOverlay.countdownSeconds;
        TextView label = LockOverlay.countdownText;
        if (left > 0) {
            if (label != null) {
                label.setText(LockOverlay.countdownLabel(left, homeOnClose));
            }
            LockOverlay.timerHandler.postDelayed(this, 1000L);
            return;
        }
        LockOverlay.countdownTask = null;
        DiagnosticLog.log("cd", "倒计时结束，自动关闭");
        // Without a label, the dismiss uses the host context instead.
        Context ctx = label != null ? label.getContext() : StudyGuard.hostContext;
        LockOverlay.dismiss(ctx, homeOnClose);
    }
}
