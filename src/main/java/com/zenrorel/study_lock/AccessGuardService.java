/*
 * Runs an accessibility service that enforces a study lock. It sends the user away from uninstall,
 * force-stop, disable and settings screens, and it covers apps on a block list with an overlay
 * while the lock is engaged. onAccessibilityEvent first runs a text-based self-protection check on
 * window contents. After a 200 ms per-package dedupe, it hands the package to onForegroundChanged,
 * which applies the package-based rules. State is shared through static fields here and in
 * StudyGuard, LockOverlay and DiagnosticLog. onServiceConnected has to run first, because it sets
 * up the log, restores state, narrows the event filter and schedules two ServiceTask runnables;
 * onUnbind and onDestroy cancel those runnables and try a device-admin screen lock.
 */
package com.zenrorel.study_lock;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import unnamed.BackupCheckCallable;
import unnamed.CollectionUtils;
import unnamed.DiagnosticLog;
import unnamed.LockOverlay;
import unnamed.NotificationHelper;
import unnamed.ServiceTask;
import unnamed.StringUtils;
import unnamed.StudyGuard;
import unnamed.TextClockUpdater;
import unnamed.TextHelper;
import unnamed.TextTransform;

public final class AccessGuardService extends AccessibilityService {

    /**
     * Set true in onServiceConnected and false in onUnbind and onDestroy. The volatile modifier
     * makes each write visible to readers on other threads.
     */
    public static volatile boolean serviceConnected = false;
    /**
     * Written on every event that survives the dedupe in onAccessibilityEvent, before any rule
     * runs. It therefore names the last seen foreground package, even when that package was then
     * blocked.
     */
    public static volatile String currentPackage;
    /** 是否已触发过拦截 */
    public static volatile boolean blockActive = false;
    /** 本次拦截的原因（审计日志用） */
    public static volatile String blockReason = "—";
    /** 上次拉起主界面的 elapsedRealtime，用于防抖动 */
    public static long lastBlockElapsed = 0;

    /**
     * Both handlers post to the main looper, which is also where accessibility callbacks arrive.
     * The two ServiceTask runnables and the event handling therefore run on one thread, and the
     * plain non-volatile fields below are not raced.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler secondaryHandler = new Handler(Looper.getMainLooper());

    /**
     * A null task means it is not scheduled. onServiceConnected posts a task only while its field
     * is null, so a repeated connect does not queue a duplicate, and the teardown methods set both
     * fields back to null.
     */
    public ServiceTask pollTask;
    public ServiceTask keepAliveTask;

    /** 自家应用连续停留开始时间戳，用于 2 秒豁免防死锁 */
    public static long selfStayStart = 0L;
    /** 上次自家停留撤罩的时间戳，用于受限应用拦截冷却 */
    public static volatile long lastSelfLockTime = 0L;
    /** 上次记录的前台包名（用于日志去重） */
    public String lastForegroundPackage = null;
    /** 上次通知更新时的前台包名 */
    public String lastSyncedPackage = null;
    /**
     * One 5 s log throttle is shared by both "allow" messages, the activation-exemption one and
     * the allowance-window one, so together they log at most once per 5 s.
     */
    public long lastAllowNoticeTime = 0;
    /** 上次自体保护拦截时间戳（3 秒节流） */
    public long lastUninstallBlockTime = 0;
    /** 上次节点树文字扫描时间戳（500ms 节流） */
    public long lastTextScanTime = 0;
    /** 上次设置小窗拦截日志时间戳 */
    public long lastFloatingBlockNoticeTime = 0;
    /**
     * These are the system settings and security-center packages. After setup, onForegroundChanged
     * sends them home outside the allowance window, and suppressSettingsWindow also catches them
     * when they appear as small or inactive windows.
     */
    public static final Set<String> settingsPackages = CollectionUtils.setOf(new String[]{
            "com.android.settings",
            "com.miui.securitycenter",
            "com.huawei.systemmanager",
            "com.huawei.android.settings",
            "com.hihonor.systemmanager",
            "com.coloros.safecenter",
            "com.oplus.safecenter",
            "com.iqoo.secure",
            "com.vivo.permissionmanager"
    });
    /**
     * Throttles the "cool" log line to one per 1000 ms; the let-through itself is not throttled.
     */
    public long lastCoolNoticeTime = 0;
    /**
     * Throttles only the settings-block log line to one per 800 ms. The BACK, HOME and overlay
     * actions still run on every matching event.
     */
    public long lastBlockNoticeTime = 0;
    /**
     * These are the installer and uninstaller packages. onForegroundChanged blocks them whenever
     * control is enabled, before the setup, settings and allowance checks, so an allowance window
     * does not open them.
     */
    public static final Set<String> uninstallPackages = CollectionUtils.setOf(new String[]{
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.server.telecom",
            "com.vivo.PackageManagerService"
    });

    /**
     * These fields drop a repeated event for the same package within 200 ms. They are updated only
     * when an event is processed, not when it is dropped.
     */
    public static String lastEventPackage;
    public static long lastEventElapsed = 0L;

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();
        serviceConnected = true;
        // Only a newly created poll task sets StudyGuard.lastSeenTime and schedules the first run
        // 5 s later. A reconnect while the task exists leaves both unchanged.
        if (pollTask == null) {
            pollTask = new ServiceTask(this, 0);
            StudyGuard.lastSeenTime = System.currentTimeMillis();
            mainHandler.postDelayed(pollTask, 5000L);
        }
        // 初始化诊断日志器：启用文件写入，并备份上一次会话的日志
        try {
            // The application context is stored before any log call, because the logger is given
            // its file and context here.
            DiagnosticLog.appContext = getApplicationContext();
            // getExternalFilesDir returns null when shared storage is unavailable, so the log
            // falls back to internal storage.
            File logDir = getExternalFilesDir(null);
            if (logDir == null) {
                logDir = getFilesDir();
            }
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            File logFile = new File(logDir, "guard_diag.log");
            File backupFile = new File(logDir, "guard_diag.log.bak");
            // Rotation keeps only the previous session. The old .bak is deleted, then the current
            // log is renamed to .bak, so the new session starts without a guard_diag.log.
            if (logFile.exists() && backupFile.exists()) {
                backupFile.delete();
            }
            if (logFile.exists()) {
                logFile.renameTo(backupFile);
            }
            DiagnosticLog.logFile = logFile;
            // The buffer is cleared under logLock, the same lock DiagnosticLog uses, so a
            // concurrent writer does not append mid-reset.
            synchronized (DiagnosticLog.logLock) {
                DiagnosticLog.pendingLog.setLength(0);
            }
            DiagnosticLog.sessionStartMillis = System.currentTimeMillis();
            DiagnosticLog.lastWriteTime = 0L;
            // 记录当前版本号
            String ver;
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                // A null versionName or a failed lookup both give an empty string, so the init
                // line then reads just "版本 v".
                ver = pi.versionName == null ? "" : pi.versionName;
            } catch (Exception ignored) {
                ver = "";
            }
            DiagnosticLog.log("init", "版本 v" + ver);
            DiagnosticLog.log("init", "诊断日志初始化，文件=" + logFile.getAbsolutePath());
            DiagnosticLog.backupNow();
        } catch (Exception e) {
            Log.w("GuardLog", "init failed", e);
        }
        // Publishes this instance to LockOverlay. Both teardown paths clear it again.
        LockOverlay.accessGuardService = this;
        StudyGuard.restoreState(this);
        AccessibilityServiceInfo info = getServiceInfo();
        if (info != null) {
            // These values replace the declared configuration. The key-event flag is what makes
            // onKeyEvent receive keys. The interactive-windows flag lets getWindows return the
            // list used by findForegroundPackage and suppressSettingsWindow. A timeout of 0
            // delivers events without batching delay.
            info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED | AccessibilityEvent.TYPE_WINDOWS_CHANGED;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            info.flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
                    | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
            info.notificationTimeout = 0L;
        }
        setServiceInfo(info);
        if (keepAliveTask == null) {
            // The second runnable starts after 350 ms, independently of the 5 s poll task.
            keepAliveTask = new ServiceTask(this, 1);
            secondaryHandler.postDelayed(keepAliveTask, 350L);
        }
    }

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
        String pkg;
        if (event != null) {
            CharSequence charSeq = event.getPackageName();
            pkg = charSeq != null ? charSeq.toString() : null;
        } else {
            pkg = null;
        }
        // A missing or empty package name falls back to the window list. If no application window
        // has a package, the event is dropped without reaching the dedupe or the rules.
        if (pkg == null || pkg.length() <= 0) {
            pkg = findForegroundPackage();
            if (pkg == null) {
                return;
            }
        }
        // The text-based self-protection check runs only when control is enabled and setup is
        // complete. Otherwise the event goes straight to the dedupe and the package rules.
        if (StudyGuard.controlEnabled && StudyGuard.setupComplete) {
            if (event != null) {
                int eventType = event.getEventType();
                if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                        || eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
                    // Any exception inside the text check is swallowed. The event then continues
                    // to the dedupe and onForegroundChanged as if nothing matched.
                    try {
                        // 先取事件 text + className
                        List texts = event.getText();
                        String textStr = texts != null
                                ? CollectionUtils.joinToString(texts, " ", null, null, new TextTransform(), 30)
                                : "";
                        CharSequence cls = event.getClassName();
                        String className = cls != null ? cls.toString() : "";
                        // 窗口状态变化时（500ms 节流）补充扫描当前活动窗口节点树中的文字
                        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                            long now = System.currentTimeMillis();
                            // The node-tree scan runs at most once per 500 ms across all packages.
                            // Other window-state events use only the event's own text.
                            if (now - lastTextScanTime > 500L) {
                                lastTextScanTime = now;
                                String nodeStr = "";
                                try {
                                    AccessibilityNodeInfo root = getRootInActiveWindow();
                                    if (root != null) {
                                        StringBuilder sb = new StringBuilder();
                                        collectNodeText(sb, root, 0);
                                        nodeStr = sb.toString();
                                    }
                                } catch (Exception ignored) { }
                                // Node text replaces the event text when it is longer and is
                                // appended otherwise. For example, event text "卸载" plus 40
                                // characters of node text gives just the node text, while a
                                // 50-character event text plus 10 characters of node text gives
                                // "event node".
                                if (nodeStr.length() > 0)
                                    textStr = nodeStr.length() > textStr.length() ? nodeStr : textStr + " " + nodeStr;
                            }
                        }
                        String lowerCls = className.toLowerCase(Locale.ROOT);
                        // 1) 识别停用/激活设备管理器、卸载、强行停止等界面
                        boolean isDisable = TextHelper.containsText(textStr, "停用")
                                || TextHelper.containsText(textStr, "取消激活");
                        // An activation screen for the device administrator, identified without
                        // disable wording, cancels the whole block. This lets the user grant admin
                        // rights even when the page also mentions uninstalling.
                        boolean adminCheckBarely = !isDisable && (
                                TextHelper.containsText(textStr, "激活设备管理器")
                                        || TextHelper.containsText(textStr, "要激活设备管理器")
                                        || (TextHelper.containsText(textStr, "激活") && TextHelper.containsText(textStr, "设备管理器"))
                        );
                        // True when the screen text names this app or contains its package name.
                        boolean isOurTarget =
                                TextHelper.containsText(textStr, "答题锁") ||
                                TextHelper.containsText(textStr, getPackageName());
                        // While the admin exemption is active, uninstall wording inside the system
                        // settings package does not count as an uninstall screen.
                        boolean inAllowExtra = System.currentTimeMillis() < StudyGuard.adminExemptUntilMillis
                                && pkg.equals("com.android.settings");
                        boolean isUninstall = (TextHelper.containsText(textStr, "卸载")
                                || TextHelper.containsText(className, "Uninstall")
                                || TextHelper.containsText(lowerCls, "uninstall"))
                                && !inAllowExtra;
                        boolean isForceStop = TextHelper.containsText(textStr, "强行停止") || isDisable;
                        boolean inAllow = StudyGuard.isAllowanceActive();
                        // Outside the allowance window, any uninstall screen is blocked, and so is
                        // a force-stop or disable screen that names this app. Inside the allowance
                        // window, an uninstall screen is blocked only if it names this app or its
                        // class name contains "uninstall". For example, a settings page offering
                        // to uninstall another app is left open during the allowance.
                        boolean blocked = inAllow
                                ? (isUninstall && (isOurTarget || TextHelper.containsText(lowerCls, "uninstall"))
                                        || isForceStop && isOurTarget)
                                : (isUninstall || isForceStop && isOurTarget);
                        // 2) 命中自体保护（3 秒节流）：BACK + HOME + 挂遮罩
                        if (!adminCheckBarely && blocked) {
                            long nowMs = System.currentTimeMillis();
                            // Within 3 s of the last self-protection block, a matching event does
                            // not return here. It falls through to the dedupe and the package
                            // rules instead.
                            if (nowMs - lastUninstallBlockTime > 3000L) {
                                lastUninstallBlockTime = nowMs;
                                blockActive = true;
                                blockReason = "卸载拦截(窗口)";
                                DiagnosticLog.log("block", "自体保护触发(" + pkg + ":" + className
                                        + ") admin=" + isDeviceAdminActive()
                                        + " text=" + TextHelper.truncateText(textStr, 60)
                                        + (inAllow ? " [放行窗口内]" : ""));
                                DiagnosticLog.requestBackup();
                                // BACK first leaves the dialog, then HOME leaves the app, then the
                                // overlay covers the screen. Each step is wrapped separately, so
                                // one failure does not skip the later steps.
                                try { performGlobalAction(GLOBAL_ACTION_BACK); } catch (Exception ignored) { }
                                try { performGlobalAction(GLOBAL_ACTION_HOME); } catch (Exception ignored) { }
                                try { LockOverlay.showControlOverlay(getApplicationContext()); } catch (Exception ignored) { }
                                // Returning here also skips updating the dedupe fields and calling
                                // onForegroundChanged for this event.
                                return;
                            }
                        }
                    } catch (Exception ignored) { }
                }
            }
        }
        long now = SystemClock.elapsedRealtime();
        // Events arriving every 150 ms for one package are processed at 0 and 300 ms, and the one
        // at 150 ms is dropped. The timestamp moves only when an event passes.
        if (pkg.equals(lastEventPackage) && now - lastEventElapsed < 200L) {
            return;
        }
        lastEventPackage = pkg;
        lastEventElapsed = now;
        onForegroundChanged(pkg);
    }

    @Override
    public final void onInterrupt() {
    }

    @Override
    public final void onDestroy() {
        // Teardown mirrors onUnbind, so running both is harmless: each handler removal is
        // null-checked and the fields end up null.
        serviceConnected = false;
        if (pollTask != null) mainHandler.removeCallbacks(pollTask);
        pollTask = null;
        LockOverlay.accessGuardService = null;
        if (keepAliveTask != null) secondaryHandler.removeCallbacks(keepAliveTask);
        keepAliveTask = null;
        lockScreen();
        try {
            // Submits BackupCheckCallable(0) to DiagnosticLog.executor and waits at most 2 s for
            // it. A timeout or any failure is ignored so super.onDestroy still runs.
            Future f = DiagnosticLog.executor.submit(new BackupCheckCallable(0));
            f.get(2, TimeUnit.SECONDS);
        } catch (Exception ignored) { }
        super.onDestroy();
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        serviceConnected = false;
        if (pollTask != null) mainHandler.removeCallbacks(pollTask);
        pollTask = null;
        LockOverlay.accessGuardService = null;
        if (keepAliveTask != null) secondaryHandler.removeCallbacks(keepAliveTask);
        keepAliveTask = null;
        lockScreen();
        try {
            Future f = DiagnosticLog.executor.submit(new BackupCheckCallable(0));
            f.get(2, TimeUnit.SECONDS);
        } catch (Exception ignored) { }
        return super.onUnbind(intent);
    }

    @Override
    public final boolean onKeyEvent(KeyEvent event) {
        // Returning false passes the key on unchanged. Keys are only ever consumed while
        // StudyGuard.blocked is set.
        if (!StudyGuard.blocked) {
            // 未锁定：不拦截按键
            return false;
        }
        // 仅消费 BACK 键的下行事件：前台不是本应用时拦截返回
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            String pkg = findForegroundPackage();
            if (pkg != null && !pkg.equals(getPackageName())) {
                return true; // 拦截 BACK 下行事件，不交给前台 app
            }
        }
        return false;
    }

    /**
     * 设置类/卸载类包以非全屏或非活动窗口（小窗、悬浮窗）出现时，BACK + HOME + 挂遮罩压制
     */
    public static final void suppressSettingsWindow(AccessGuardService service) {
        // Does nothing when control is off, setup is incomplete or the allowance window is active.
        if (!StudyGuard.controlEnabled || !StudyGuard.setupComplete || StudyGuard.isAllowanceActive()) return;
        List<AccessibilityWindowInfo> windows = null;
        try { windows = service.getWindows(); } catch (Exception ignored) { }
        if (windows == null) return;
        DisplayMetrics metrics = null;
        try { metrics = service.getResources().getDisplayMetrics(); } catch (Exception ignored) { }
        // The screen area is 0 when metrics are unavailable. The full-screen test below then
        // treats any measurable window as full screen.
        long screenArea = (long) (metrics != null ? metrics.widthPixels : 0)
                * (metrics != null ? metrics.heightPixels : 0);
        String targetPkg = null;
        for (AccessibilityWindowInfo w : windows) {
            // Only application windows are checked. System, input-method and overlay windows are
            // skipped.
            if (w == null || w.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
            String pkg = null;
            try {
                AccessibilityNodeInfo root = w.getRoot();
                if (root != null) {
                    CharSequence c = root.getPackageName();
                    pkg = c != null ? c.toString() : null;
                }
            } catch (Exception ignored) {
                pkg = null;
            }
            if (pkg == null || !settingsPackages.contains(pkg) && !uninstallPackages.contains(pkg)) continue;
            Rect bounds;
            try {
                bounds = new Rect();
                w.getBoundsInScreen(bounds);
            } catch (Exception ignored) {
                bounds = null;
            }
            // A window whose bounds cannot be read gets area -1. It then counts as not full screen
            // and is suppressed.
            long area = bounds != null ? (long) bounds.width() * bounds.height() : -1L;
            // 面积不小于屏幕 90% 视为全屏
            boolean fullScreen = area >= 0L && (screenArea <= 0L || area >= 90L * screenArea / 100L);
            // The first settings or uninstall window that is inactive or smaller than full screen
            // is chosen. An active full-screen one is skipped here.
            if (!w.isActive() || !fullScreen) {
                targetPkg = pkg;
                break;
            }
        }
        if (targetPkg == null) return;
        blockActive = true;
        blockReason = "设置小窗压制";
        try { service.performGlobalAction(GLOBAL_ACTION_BACK); } catch (Exception ignored) { }
        try { service.performGlobalAction(GLOBAL_ACTION_HOME); } catch (Exception ignored) { }
        try { LockOverlay.showControlOverlay(service.getApplicationContext()); } catch (Exception ignored) { }
        long now = System.currentTimeMillis();
        // Only the log line is throttled to one per 800 ms. The key actions, the overlay and the
        // backup request run on every call that finds a target.
        if (now - service.lastFloatingBlockNoticeTime >= 800L) {
            service.lastFloatingBlockNoticeTime = now;
            DiagnosticLog.log("block", "拦截设置小窗(" + targetPkg + ")→BACK+HOME admin=" + service.isDeviceAdminActive());
        }
        DiagnosticLog.requestBackup();
    }

    /**
     * 从无障碍节点树中提取所有可见 text / contentDescription，递归最大深度 15 层，
     * 累计超过 4000 字符即停止。
     */
    public static final void collectNodeText(StringBuilder sb, AccessibilityNodeInfo node, int depth) {
        // Depths 0 through 15 are visited, which is 16 levels. The 4000-character check happens
        // before appending, so one node's text can push the result past 4000.
        if (depth > 15 || node == null || sb.length() > 4000) return;
        try {
            CharSequence txt = node.getText();
            if (txt != null && txt.length() > 0) sb.append(txt).append(' ');
            CharSequence desc = node.getContentDescription();
            if (desc != null && desc.length() > 0) sb.append(desc).append(' ');
        } catch (Exception ignored) { }
        int childCount = node.getChildCount();
        for (int i = 0; i < childCount && sb.length() <= 4000; i++) {
            // A failing child is skipped and its siblings are still visited. A null child returns
            // at once through the null check above.
            try { collectNodeText(sb, node.getChild(i), depth + 1); }
            catch (Exception ignored) { }
        }
    }

    /**
     * 在所有应用窗口中优先返回 active=true 的前台窗口包名，否则返回第一个应用窗口的包名。
     */
    public final String findForegroundPackage() {
        // Returns null when the window list is unavailable or no application window exposes a
        // package.
        List<AccessibilityWindowInfo> windows = null;
        try { windows = getWindows(); } catch (Exception ignored) { }
        if (windows == null) return null;
        String inactive = null;
        for (AccessibilityWindowInfo w : windows) {
            if (w == null || w.getType() != AccessibilityWindowInfo.TYPE_APPLICATION) continue;
            String pkg = null;
            try {
                AccessibilityNodeInfo root = w.getRoot();
                if (root != null) {
                    CharSequence c = root.getPackageName();
                    pkg = c != null ? c.toString() : null;
                }
            } catch (Exception ignored) { }
            if (pkg == null) continue;
            if (w.isActive()) return pkg; // 优先返回 active 窗口（真正的前台）
            if (inactive == null) inactive = pkg; // 否则记为 inactive fallback
        }
        return inactive;
    }

    /**
     * 判定前台窗口变化：激活豁免、自家停留撤罩、卸载拦截、设置拦截、受限应用拦截
     */
    public final void onForegroundChanged(String pkg) {
        currentPackage = pkg;
        // A foreground change is logged only when the package differs from the last logged one.
        if (!pkg.equals(lastForegroundPackage)) {
            DiagnosticLog.log("fg", "前台 " + (lastForegroundPackage != null ? lastForegroundPackage : "—") + " -> " + pkg);
            lastForegroundPackage = pkg;
            DiagnosticLog.requestBackup();
        }
        // 前台包变化时通知更新
        if (!pkg.equals(lastSyncedPackage)) {
            lastSyncedPackage = pkg;
            TextClockUpdater.triggerUpdate(getApplicationContext());
        }

        // 激活豁免：豁免期内放行设置页
        boolean inActivationExemption = System.currentTimeMillis() < StudyGuard.adminExemptUntilMillis;
        // During the admin exemption, the system settings package bypasses every rule below,
        // including the uninstall-package rule.
        if (inActivationExemption && pkg.equals("com.android.settings")) {
            if (System.currentTimeMillis() - lastAllowNoticeTime > 5000L) {
                lastAllowNoticeTime = System.currentTimeMillis();
                DiagnosticLog.log("allow", "激活豁免内，激活页放行(" + pkg + ")");
            }
        } else {
            // Moving to any package other than settings or this app ends the exemption at once by
            // zeroing the deadline. Returning to this app keeps it running.
            if (inActivationExemption && !pkg.equals(getPackageName())) {
                StudyGuard.adminExemptUntilMillis = 0L;
                DiagnosticLog.log("allow", "激活豁免已关闭");
                DiagnosticLog.log("allow", "前台离开激活页/本App，激活豁免立即关闭(" + pkg + ")");
            }

            if (pkg.equals(getPackageName())) {
                // 统计自家连续停留时长
                long now = System.currentTimeMillis();
                // The stay is measured between events. For example, events at t=0 and t=2500 ms
                // hide the overlay at 2500. Every later own-app event also hides it again and
                // refreshes lastSelfLockTime.
                if (selfStayStart == 0L) selfStayStart = now;

                if (now - selfStayStart >= 2000L) {
                    try {
                        LockOverlay.hideOverlay();
                        LockOverlay.markInteraction();
                        // 撤罩时写时间戳，供受限应用拦截做冷却
                        lastSelfLockTime = System.currentTimeMillis();
                        DiagnosticLog.log("self", "自家连续停留≥2s，撤罩");
                    } catch (Exception ignored) { }
                }
            } else {
                selfStayStart = 0L; // 离开自家立即重置停留计时

            // The own-app branch above runs even when control is off. Every rule from here on
            // requires control to be enabled.
            if (StudyGuard.controlEnabled) {
            // 卸载源 → 无条件打断（优先于白名单）
            if (uninstallPackages.contains(pkg)) {
                blockActive = true;
                blockReason = "卸载拦截";
                DiagnosticLog.log("block", "检测到卸载界面(" + pkg + ")，强制送回桌面 admin=" + isDeviceAdminActive());
                try { performGlobalAction(GLOBAL_ACTION_HOME); } catch (Exception ignored) { }
                try { LockOverlay.showControlOverlay(getApplicationContext()); } catch (Exception ignored) { }
                DiagnosticLog.requestBackup();
                return;
            }

            // 设置类包 → 放行窗口外送回桌面
            if (StudyGuard.setupComplete && settingsPackages.contains(pkg)) {
                if (!StudyGuard.isAllowanceActive()) {
                    blockActive = true;
                    try { performGlobalAction(GLOBAL_ACTION_BACK); } catch (Exception ignored) { }
                    try { performGlobalAction(GLOBAL_ACTION_HOME); } catch (Exception ignored) { }
                    try { LockOverlay.showControlOverlay(getApplicationContext()); } catch (Exception ignored) { }
                    long now = System.currentTimeMillis();
                    if (now - lastBlockNoticeTime >= 800L) {
                        lastBlockNoticeTime = now;
                        DiagnosticLog.log("block", "拦截设置(" + pkg + ")→送回桌面 admin=" + isDeviceAdminActive());
                    }
                    blockReason = "送回桌面（提示）";
                    DiagnosticLog.requestBackup();
                    return;
                } else {
                    // Inside the allowance window, settings gets a throttled log and then
                    // continues to the studying and locked checks below.
                    if (System.currentTimeMillis() - lastAllowNoticeTime > 5000L) {
                        lastAllowNoticeTime = System.currentTimeMillis();
                        DiagnosticLog.log("allow", "放行窗口内，设置放行(" + pkg + ")");
                    }
                }
            }

            // When not studying, only block-listed apps are handled. When studying and blocked,
            // every non-exempt package relaunches the main screen. When studying but not blocked,
            // nothing happens.
            if (!StudyGuard.studying) {
                // 受限应用：刚交互过的冷却窗内放行，否则（撤罩冷却后）挂遮罩
                if (StudyGuard.blockedPackages.contains(pkg)) {
                // Within 2 s of LockOverlay.lastInteractionAt, a blocked app is let through. Past
                // that, it is still ignored silently until 1200 ms have passed since the last
                // own-app uncover.
                if (System.currentTimeMillis() - LockOverlay.lastInteractionAt < 2000L) {
                    long now = System.currentTimeMillis();
                    if (now - lastCoolNoticeTime >= 1000L) {
                        lastCoolNoticeTime = now;
                        DiagnosticLog.log("cool", "冷却窗内放行(受限包=" + pkg + ")，不拦");
                    }
                } else if (System.currentTimeMillis() - lastSelfLockTime >= 1200L) {
                // ---- 试用版每日规定次数限制（已购买则跳过） ----
                if (!StudyGuard.paid) {
                    Context timeContext = StudyGuard.appContext;
                    // The day key comes from StudyGuard.trustedTime when appContext is set,
                    // otherwise from the wall clock. A new day key resets the counter to 0.
                    String today = DateFormat.format("yyyyMMdd",
                            timeContext != null ? StudyGuard.trustedTime(timeContext) : System.currentTimeMillis()).toString();
                    if (!StringUtils.equalsNullSafe(today, StudyGuard.currentText)) {
                        StudyGuard.currentText = today;
                        StudyGuard.mode = 0;
                    }
                    // The counter allows 10 blocks a day. With mode at 9, it becomes 10 and the
                    // block proceeds; the next blocked app sees 10 and is let through.
                    if (StudyGuard.mode >= 10) {
                        // 当天拦截已达 10 次限制，放行，每天只提醒一次
                        DiagnosticLog.log("trial", "试用版今日拦截额度已用完(" + StudyGuard.mode + " 次)，本次放行");
                        Context clockContext = StudyGuard.appContext;
                        String todayStr = DateFormat.format("yyyyMMdd",
                                clockContext != null ? StudyGuard.trustedTime(clockContext) : System.currentTimeMillis()).toString();
                        // pendingText holds the day already notified, so the quota notice appears
                        // at most once a day.
                        if (!StringUtils.equalsNullSafe(todayStr, StudyGuard.pendingText)) {
                            StudyGuard.pendingText = todayStr;
                            // pendingText is already set before this check, so with no host
                            // context the day's notice is skipped entirely.
                            Context ctx = StudyGuard.hostContext;
                            if (ctx == null) {
                                // 宿主 Context 未绑定，跳过通知
                            } else
                            try {
                                // API 26 and above get a tappable notification that opens
                                // MainActivity. Older versions show a long toast instead.
                                if (Build.VERSION.SDK_INT >= 26) {
                                    Object serv = ctx.getSystemService("notification");
                                    NotificationManager mgr = (NotificationManager) serv;
                                    Intent intent = new Intent(ctx, MainActivity.class);
                                    PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 1, intent, 201326592);
                                    Notification.BigTextStyle style =
                                            new Notification.BigTextStyle().bigText("体验版每天 10 次拦截，今日额度已用完，受限应用已放行。升级标准版不限次数。");
                                    Notification notification =
                                            NotificationHelper.createBuilder(ctx)
                                                    .setContentTitle("答题锁 · 体验版提醒")
                                                    .setContentText("体验版每天 10 次拦截，今日额度已用完，受限应用已放行。升级标准版不限次数。")
                                                    .setStyle(style)
                                                    .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                                                    .setAutoCancel(true)
                                                    .setContentIntent(pendingIntent)
                                                    .build();
                                    mgr.notify(40031, notification);
                                } else {
                                    Toast.makeText(ctx, "体验版每天 10 次拦截，今日额度已用完", Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ignored) { }
                        }
                        // Over quota, the app is let through without the overlay or a count
                        // change.
                        return;
                    } else {
                        StudyGuard.mode++;
                        DiagnosticLog.log("trial", "试用版拦截计数 " + StudyGuard.mode + "/10");
                    }
                }
                blockActive = true;
                blockReason = "悬浮窗（应用）";
                DiagnosticLog.log("block", "受限应用=" + pkg + "，挂遮罩(engageLock)");
                // Setting studying and blocked moves later events into the locked branch. From
                // then on, leaving this app relaunches the main screen.
                StudyGuard.cancelCountdown();
                StudyGuard.studying = true;
                StudyGuard.blocked = true;
                try { LockOverlay.showOverlay(getApplicationContext(), "答题锁", "这个应用现在不能玩哦，\n先完成答题解锁吧～", "去答题解锁", false); } catch (Exception ignored) { }
                long nowElapsed = SystemClock.elapsedRealtime();
                // lastBlockElapsed is shared with the locked branch, so the main screen is
                // launched at most once per 800 ms across both.
                if (nowElapsed - lastBlockElapsed >= 800L) {
                    lastBlockElapsed = nowElapsed;
                    StudyGuard.launchMainActivity(getApplicationContext());
                }
                }
                }
            } else if (StudyGuard.blocked) {
                // 已锁定：设置页在放行窗口或激活豁免内放行，其余重新拉起主界面
                boolean allowWindowActive = false;
                // Only the system settings package can be exempt while locked, through the
                // allowance window or the admin exemption.
                if (pkg.equals("com.android.settings")) {
                    if (StudyGuard.isAllowanceActive() || System.currentTimeMillis() < StudyGuard.adminExemptUntilMillis) {
                        allowWindowActive = true;
                    }
                }
                if (allowWindowActive) return;
                long nowElapsed = SystemClock.elapsedRealtime();
                if (nowElapsed - lastBlockElapsed >= 800L) {
                    lastBlockElapsed = nowElapsed;
                    StudyGuard.launchMainActivity(getApplicationContext());
                }
            }
            }
            }
        }
    }

    /**
     * 判断当前是否拥有设备管理权限（DevicePolicyManager 是否把我们列为活跃管理员）
     */
    public final boolean isDeviceAdminActive() {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService("device_policy");
            ComponentName admin = new ComponentName(getApplicationContext(), GuardDeviceAdminReceiver.class);
            // Any exception, including a null policy manager, yields false.
            return dpm.isAdminActive(admin);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 服务断开时调用：管控开启且已获设备管理权限时，通过 DevicePolicyManager.lockNow() 立即锁屏
     */
    public final void lockScreen() {
        // The screen is locked only when control is enabled and this app is an active device
        // administrator. A skip or a failure is logged with the exception class and message.
        if (!StudyGuard.controlEnabled) return;
        if (!isDeviceAdminActive()) {
            DiagnosticLog.log("lock", "锁屏兜底跳过：设备管理器未激活（无法 lockNow）");
            return;
        }
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService("device_policy");
            dpm.lockNow();
            DiagnosticLog.log("lock", "设备管理器 lockNow 已触发：锁屏兜底生效");
        } catch (Exception e) {
            DiagnosticLog.log("lock", "lockNow 失败：" + e.getClass().getSimpleName() + " " + String.valueOf(e.getMessage()));
        }
    }
}
