package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * The floating badge (悬浮球): a small overlay that shows the play time left, or the guard's state.
 * All of it runs on the main thread.
 */
public abstract class TextClockUpdater {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /** The tick that keeps the badge text current; it ends itself once the badge is detached. */
    public static PollingRunnable pending;
    public static TextView badgeView;

    /** Shows the badge when badge and control are on, setup is complete and overlays are allowed; else removes it. */
    public static void refresh(Context context) {
        Context appCtx = context.getApplicationContext();
        if (!StudyGuard.badgeEnabled || !StudyGuard.controlEnabled || !StudyGuard.setupComplete
                || !Settings.canDrawOverlays(appCtx)) {
            TextView shown = badgeView;
            badgeView = null;
            if (shown != null) {
                LockOverlay.removeOverlayView(shown);
            }
            return;
        }
        TextView view = badgeView;
        if (view == null) {
            view = new TextView(appCtx);
            view.setTextColor(Color.WHITE);
            view.setAlpha(StudyGuard.badgeAlpha);
            view.setTextSize(13.0f);
            view.setBackgroundColor(-15108398);
            int pad = LockOverlay.dpToPx(appCtx, 8);
            view.setPadding(pad, pad / 2, pad, pad / 2);
            // Top right corner, with the lock overlay's window type.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            try {
                ((WindowManager) appCtx.getSystemService("window")).addView(view, lp);
            } catch (Exception e) {
                DiagnosticLog.log("badge", "悬浮球挂载失败 " + e.getClass().getSimpleName());
                return;
            }
            badgeView = view;
        }
        view.setText(currentText());
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        pending = new PollingRunnable(2, view);
        handler.postDelayed(pending, 1000L);
    }

    /** Sets the badge text now. */
    public static void triggerUpdate(Context context) {
        TextView view = badgeView;
        if (view != null) {
            view.setText(currentText());
        }
    }

    public static String currentText() {
        int left = StudyGuard.remainingSeconds();
        if (left > 0) {
            return String.format("玩耍 %d:%02d", left / 60, left % 60);
        }
        return StudyGuard.blocked ? "已锁定" : "守护中";
    }
}
