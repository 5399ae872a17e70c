/*
 * Shows and removes a full-screen blocking window through WindowManager, with all state held in
 * static fields shared between calls. showOverlay builds a panel with headline, detail, countdown
 * text and a button, attaches it, then starts a 10-second countdown and a watchdog. hideOverlay
 * detaches every tracked root, cancels both timers and keeps the old root in hiddenView until it
 * is seen detached. dismiss either hides and asks for Home, or records a quiz request and launches
 * MainActivity. Timestamps suppress repeated calls: 1200 ms after a dismiss, 5000 ms after a quiz
 * launch and 400 ms after an attach.
 */
package unnamed;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrorel.study_lock.AccessGuardService;
import com.zenrorel.study_lock.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class LockOverlay {
    public static LinearLayout overlayView;
    /**
     * Identity of the shown window, built as headline|detail|button|10; a request with the same
     * key reuses the window instead of rebuilding it.
     */
    public static String overlayKey;
    public static final ArrayList viewList = new ArrayList();
    /**
     * Time of the last successful addView; a root younger than 400 ms counts as attached even
     * while isAttachedToWindow is still false.
     */
    public static volatile long attachedAt = 0;
    public static TextView countdownText;
    public static CountdownTask countdownTask;
    /**
     * Reset to 10 by startCountdown, the same length used in the label and the key.
     */
    public static int countdownSeconds = 0;
    public static volatile String lastError = null;
    /**
     * Status label written by dismiss; the home path overwrites it a second time after hiding.
     */
    public static volatile String dismissAction;
    public static volatile boolean homeOnDismiss;
    public static volatile long showStartedAt;
    public static WatchdogTask watchdogTask;
    public static volatile long countdownStartedAt;
    /**
     * Accessibility service used by dismiss for the global Home action and as the launch context;
     * when it is null, dismiss falls back to the caller's context.
     */
    public static volatile AccessGuardService accessGuardService;
    /**
     * Root taken down by hideOverlay that may still be attached; later showOverlay and hideOverlay
     * calls retry removal and clear this only once it is detached.
     */
    public static volatile View hiddenView;
    public static volatile long lastInteractionAt;
    public static volatile long lastDismissAt = 0;
    /**
     * Both handlers run on the main looper, but countdown ticks and cleanup go to timerHandler and
     * the watchdog to mainHandler, so removeCallbacks must use the matching handler.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Concurrent set of every root attached by showOverlay; hideOverlay removes all of them, not
     * just the one overlayView points to.
     */
    public static final java.util.Set overlayViews = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap());
    public static volatile long quizLaunchedAt = 0;

    /**
     * Scales dp by display density and truncates, e.g. 32 dp at density 2.75 gives 88 px.
     */
    public static int dpToPx(Context ctx, int dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Hides, empties and detaches a root, swallowing each step's exception so one failure does not
     * stop the rest.
     */
    public static void removeOverlayView(View root) {
        if (root == null) {
            return;
        }
        try {
            root.setVisibility(View.GONE);
        } catch (Exception ignored) {
        }
        try {
            root.setBackground(null);
        } catch (Exception ignored) {
        }
        if (root instanceof ViewGroup) {
            try {
                ((ViewGroup) root).removeAllViews();
            } catch (Exception ignored) {
            }
        }
        // The window service comes from the view's own context, which showOverlay set to the
        // application context.
        Object wmObj = root.getContext().getSystemService("window");
        WindowManager wm = wmObj instanceof WindowManager ? (WindowManager) wmObj : null;
        if (wm != null) {
            // removeViewImmediate is tried first; removeView is the fallback if it throws.
            try {
                wm.removeViewImmediate(root);
            } catch (Exception e) {
                try {
                    wm.removeView(root);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Clears the shared references before removing anything, so a showOverlay arriving meanwhile
     * finds no current window.
     */
    public static void hideOverlay() {
        LinearLayout root = overlayView;
        overlayView = null;
        overlayKey = null;
        countdownText = null;
        List<View> views;
        // The tracked set is preferred because it can hold roots overlayView no longer points to;
        // with an empty set only the current root is removed.
        if (!overlayViews.isEmpty()) {
            views = CollectionUtils.toList(overlayViews);
        } else {
            views = new ArrayList<View>(2);
            if (root != null) {
                views.add(root);
            }
        }
        for (View v : views) {
            try {
                removeOverlayView(v);
            } catch (Exception ignored) {
            }
        }
        // Cleared after the loop, so every root in the snapshot was attempted.
        overlayViews.clear();
        // 撤下活窗时停掉倒计时和看门狗，并把旧窗记为待撤窗
        if (root != null) {
            if (countdownTask != null) {
                timerHandler.removeCallbacks(countdownTask);
            }
            countdownTask = null;
            if (watchdogTask != null) {
                mainHandler.removeCallbacks(watchdogTask);
            }
            watchdogTask = null;
            hiddenView = root;
            DiagnosticLog.log("overlay", "hide\uFF1A\u64A4\u6389\u6D3B\u7A97+\u5168\u90E8\u6302\u8F7D\u7A97(stop \u5012\u8BA1\u65F6/\u770B\u95E8\u72D7)");
        } else {
            // 没有活窗时再回收一次待撤旧窗，仍挂着就保留引用
            View stale = hiddenView;
            if (stale != null) {
                removeOverlayView(stale);
                if (!stale.isAttachedToWindow()) {
                    hiddenView = null;
                }
                DiagnosticLog.log("overlay", "hide\uFF1A\u8865\u5200\u5F85\u64A4\u51C0\u65E7\u7A97");
            }
        }
        if (root != null) {
            // 分三次延迟再处理已撤下的旧窗
            timerHandler.postDelayed(new ViewCleanupTask(root, 0), 300L);
            timerHandler.postDelayed(new ViewCleanupTask(root, 1), 800L);
            timerHandler.postDelayed(new ViewCleanupTask(root, 2), 1500L);
        }
    }

    public static void markInteraction() {
        lastInteractionAt = System.currentTimeMillis();
    }

    public static void showOverlay(Context context, String headline, String detail, String btnText, boolean homeOnClose) {
        // Throws NullPointerException at once if context is null.
        context.getClass();
        // A call 800 ms after a dismiss returns here; one 1300 ms after proceeds.
        if (lastDismissAt != 0 && System.currentTimeMillis() - lastDismissAt < 1200) {
            DiagnosticLog.log("overlay", "show \u6291\u5236\uFF1adismiss \u8FDB\u884C\u4E2D\uFF0C\u8DF3\u8FC7\u6302\u7A97");
            return;
        }
        // After a quiz launch, showing waits until MainActivity has an instance or 5000 ms pass;
        // the stamp is then zeroed so this check stops running.
        if (quizLaunchedAt != 0 && MainActivity.instance == null) {
            long now = System.currentTimeMillis();
            if (now - quizLaunchedAt < 5000) {
                DiagnosticLog.log("overlay", "show \u6291\u5236\uFF1a\u53BB\u7B54\u9898\u62C9\u8D77\u8FC7\u6E21\u671F(" + (now - quizLaunchedAt) + "ms)\uFF0C\u8DF3\u8FC7\u6302\u7A97");
                return;
            }
            quizLaunchedAt = 0;
        }
        // 先回收还未撤净的旧窗
        View residual = hiddenView;
        if (residual != null) {
            removeOverlayView(residual);
            if (!residual.isAttachedToWindow()) {
                hiddenView = null;
            }
        }
        // The fixed 10 matches the countdown length, so the key changes only with the three texts.
        String reqKey = headline + "|" + detail + "|" + btnText + "|" + 10;
        View existingRoot = overlayView;
        if (existingRoot != null) {
            // 挂载不足 400ms 的窗口视同已挂载，不重复挂窗
            long age = System.currentTimeMillis() - attachedAt;
            if (age < 400 || existingRoot.isAttachedToWindow()) {
                // Same content: keep the window and only start a countdown if none is pending.
                if (StringUtils.equalsNullSafe(overlayKey, reqKey)) {
                    if (countdownTask == null) {
                        startCountdown(homeOnClose);
                    }
                    return;
                }
                // Different content replaces the old window; hideOverlay also stops its timers.
                hideOverlay();
            } else {
                // 窗口已不在屏上：清掉引用以便重新挂载
                overlayView = null;
                overlayKey = null;
            }
        }
        // Without overlay permission this returns silently and leaves lastError as it was.
        if (!Settings.canDrawOverlays(context)) {
            return;
        }
        Context appCtx = context.getApplicationContext();
        Object windowManagerObj = appCtx.getSystemService("window");
        // Throws NullPointerException if no window service is returned; this sits outside the try
        // below, so it reaches the caller.
        windowManagerObj.getClass();
        WindowManager wm = (WindowManager) windowManagerObj;
        LinearLayout root = new LinearLayout(appCtx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(-267380704);
        root.setPadding(dpToPx(appCtx, 32), dpToPx(appCtx, 32), dpToPx(appCtx, 32), dpToPx(appCtx, 32));
        TextView tvHeadline = new TextView(appCtx);
        tvHeadline.setText(headline);
        tvHeadline.setTextColor(Color.WHITE);
        tvHeadline.setTextSize(22.0f);
        tvHeadline.setGravity(Gravity.CENTER);
        tvHeadline.setOnClickListener(new GuardDelayedRunnable(appCtx, 2));
        TextView tvDetail = new TextView(appCtx);
        tvDetail.setText(detail);
        tvDetail.setTextColor(-1513240);
        tvDetail.setTextSize(16.0f);
        tvDetail.setGravity(Gravity.CENTER);
        tvDetail.setPadding(0, dpToPx(appCtx, 16), 0, dpToPx(appCtx, 28));
        TextView cdView = new TextView(appCtx);
        cdView.setTextSize(14.0f);
        cdView.setTextColor(-6372376);
        cdView.setGravity(Gravity.CENTER);
        cdView.setPadding(0, 0, 0, dpToPx(appCtx, 24));
        // Starts on the 10-second label; startCountdown sets the same text again.
        cdView.setText(countdownLabel(10, homeOnClose));
        Button btn = new Button(appCtx);
        btn.setText(btnText);
        btn.setOnClickListener(new OverlayButtonListener(btnText, appCtx, homeOnClose));
        root.addView(tvHeadline);
        root.addView(tvDetail);
        root.addView(cdView);
        root.addView(btn);
        // TYPE_APPLICATION_OVERLAY is required from API 26; older releases use TYPE_PHONE.
        int overlayType = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Full-screen size puts every touch inside the window even with FLAG_NOT_TOUCH_MODAL, and
        // without FLAG_NOT_FOCUSABLE the window also takes key focus.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, overlayType,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.CENTER;
        try {
            // Shared state is written only after addView succeeds, so a failed attach leaves no
            // half-set overlay.
            wm.addView(root, lp);
            overlayView = root;
            overlayViews.add(root);
            overlayKey = reqKey;
            attachedAt = System.currentTimeMillis();
            lastError = null;
            countdownText = cdView;
            homeOnDismiss = homeOnClose;
            showStartedAt = System.currentTimeMillis();
            // Any earlier watchdog is cancelled so only one runs; the new one first fires after 1
            // s.
            if (watchdogTask != null) {
                mainHandler.removeCallbacks(watchdogTask);
            }
            LockOverlay.watchdogTask = new WatchdogTask();
            mainHandler.postDelayed(LockOverlay.watchdogTask, 1000L);
            startCountdown(homeOnClose);
            DiagnosticLog.log("overlay", "show\uFF1A\u7A97\u53E3\u5DF2\u6302\u8F7D title=" + headline + " countdown=10s homeOnDismiss=" + homeOnClose);
        } catch (Exception e) {
            // Clearing the key lets the next identical request retry; lastError becomes the class
            // name, ": " and the message, or just the name and ": " when the message is null.
            overlayView = null;
            overlayKey = null;
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getSimpleName());
            sb.append(": ");
            String message = e.getMessage();
            sb.append(message != null ? message : "");
            lastError = sb.toString();
            DiagnosticLog.log("overlay", "show\uFF1A\u6302\u8F7D\u5931\u8D25 " + lastError);
        }
    }

    public static void showControlOverlay(Context context) {
        // Fixed settings-block message with homeOnClose true, which selects the home wording of
        // the countdown label and sets homeOnDismiss.
        showOverlay(context, "\u7B54\u9898\u9501 \u00B7 \u7BA1\u63A7\u4E2D", "\u7BA1\u63A7\u671F\u95F4\u4E0D\u5141\u8BB8\u8FDB\u5165\u624B\u673A\u8BBE\u7F6E\u9875\u9762\uFF0C\n\u8BF7\u4ECE\u7B54\u9898\u9501APP\u8F93\u5165\u5BB6\u957F\u5BC6\u7801\u8FDB\u5165", "\u8FD4\u56DE\u684C\u9762", true);
    }

    /**
     * Cancels any pending tick, resets to 10 and schedules a new CountdownTask one second out, so
     * repeated calls restart the timer instead of stacking ticks.
     */
    public static void startCountdown(boolean homeOnClose) {
        if (countdownTask != null) {
            timerHandler.removeCallbacks(countdownTask);
        }
        countdownTask = null;
        countdownSeconds = 10;
        TextView tv = countdownText;
        // countdownText is null once hideOverlay has run, so the label update is skipped then.
        if (tv != null) {
            tv.setText(countdownLabel(10, homeOnClose));
        }
        countdownStartedAt = System.currentTimeMillis();
        DiagnosticLog.log("cd", "\u5012\u8BA1\u65F6\u542F\u52A8 seconds=10");
        countdownTask = new CountdownTask(homeOnClose);
        timerHandler.postDelayed(countdownTask, 1000L);
    }

    /**
     * Prefixes the seconds to one of two fixed suffixes picked by homeOnClose, e.g. 7 with true
     * gives the home wording after "7 ".
     */
    public static String countdownLabel(int s, boolean homeOnClose) {
        return homeOnClose ? s + " \u79D2\u540E\u81EA\u52A8\u8FD4\u56DE\u684C\u9762" : s + " \u79D2\u540E\u81EA\u52A8\u8FD4\u56DE\u7B54\u9898\u89E3\u9501";
    }

    public static void dismiss(Context ctx, boolean goHome) {
        long now = System.currentTimeMillis();
        // Same 1200 ms window as showOverlay; the stamp is written before any work, so a repeat
        // inside that window is dropped.
        if (lastDismissAt != 0 && now - lastDismissAt < 1200) {
            DiagnosticLog.log("overlay", "dismiss \u6291\u5236\uFF1a\u5DF2\u5728\u8FDB\u884C\u4E2D\uFF0C\u8DF3\u8FC7\u91CD\u590D\u6267\u884C");
            return;
        }
        lastDismissAt = now;
        dismissAction = goHome ? "\u8BBE\u7F6E\u00B7\u5DF2\u89E6\u53D1" : "\u9650\u5236\u00B7\u5DF2\u89E6\u53D1";
        try {
            MainActivity mainActivity = MainActivity.instance;
            if (mainActivity != null) {
                // Ends lock task mode on the live MainActivity; any exception is ignored.
                mainActivity.stopLockTask();
            }
        } catch (Exception ignored) {
        }
        AccessGuardService svc = accessGuardService;
        // Home path: hide at once, then ask the accessibility service for Home; with no service it
        // only hides.
        if (goHome) {
            hideOverlay();
            dismissAction = "\u8BBE\u7F6E\u00B7\u56DE\u684C\u9762";
            if (svc != null) {
                try {
                    svc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
                    return;
                } catch (Exception ignored) {
                    return;
                }
            }
            return;
        }
        // Quiz path: this stamp makes showOverlay skip for 5000 ms while MainActivity starts, and
        // the log line is written only when quizRequested changes from false.
        quizLaunchedAt = System.currentTimeMillis();
        if (!StudyGuard.quizRequested) {
            DiagnosticLog.log("quiz", "\u767B\u8BB0\u300C\u53BB\u7B54\u9898\u89E3\u9501\u300D\u8BF7\u6C42");
        }
        StudyGuard.quizRequested = true;
        // With no service, launch from the caller's context and post DelayedTask(2) after 600 ms;
        // otherwise launch from the service and post ServiceTask after 500 ms.
        if (svc == null) {
            try {
                StudyGuard.launchMainActivity(ctx);
            } catch (Exception ignored) {
            }
            timerHandler.postDelayed(new DelayedTask(2), 600);
            return;
        }
        try {
            StudyGuard.launchMainActivity(svc);
        } catch (Exception ignored) {
        }
        timerHandler.postDelayed(new ServiceTask(svc, 0), 500);
    }
}
