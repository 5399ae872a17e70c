package unnamed;

import android.content.Context;
import android.view.View;

/**
 * Kinds 0 and 1 end the play time: the app is locked again, the quiz overlay shows and MainActivity
 * comes up. Kind 2, as a click listener, opens the app.
 */
public final class GuardDelayedRunnable implements Runnable, View.OnClickListener {
    public final Context context;
    public final int kind;

    public GuardDelayedRunnable(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 2) {
            StudyGuard.launchMainActivity(context);
            return;
        }
        StudyGuard.pendingCountdown = null;
        StudyGuard.blocked = true;
        try {
            LockOverlay.showOverlay(context, "答题锁", "这个应用现在不能玩哦，\n先完成答题解锁吧～", "去答题解锁", false);
        } catch (Exception ignored) {
        }
        StudyGuard.launchMainActivity(context);
        DiagnosticLog.log("play", "玩耍时间到，拦回答题页");
    }

    @Override
    public final void onClick(View view) {
        run();
    }
}
