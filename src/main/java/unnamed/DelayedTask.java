package unnamed;

import com.zenrorel.study_lock.MainActivity;

/**
 * Kinds 0 and 1 back the log up to Downloads and then let the next backup be queued; 2 is the
 * follow-up of a quiz dismiss made without the accessibility service; 4 applies the badge opacity.
 */
public final class DelayedTask implements Runnable {
    public final int kind;

    public DelayedTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
            case 1:
                try {
                    DiagnosticLog.backupToDownloads();
                } finally {
                    DiagnosticLog.flushing.set(false);
                }
                return;
            case 2:
                // Hides the overlay once MainActivity is up; while the launch is still within its
                // 5 s window it checks again later.
                if (MainActivity.instance == null && System.currentTimeMillis() - LockOverlay.quizLaunchedAt < 5000L) {
                    LockOverlay.timerHandler.postDelayed(this, 600L);
                    return;
                }
                LockOverlay.hideOverlay();
                return;
            default:
                if (TextClockUpdater.badgeView != null) {
                    TextClockUpdater.badgeView.setAlpha(StudyGuard.badgeAlpha);
                }
                return;
        }
    }
}
