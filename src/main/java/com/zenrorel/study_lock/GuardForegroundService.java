/*
 * Runs as a foreground service with an ongoing notification and schedules a recurring check. On
 * create it restores StudyGuard state, records whether the accessibility service is live and
 * whether device admin is active, then posts a PollingRunnable on the main-thread handler. A
 * non-null checkRunnable stops a repeated onCreate from posting a second check, and onDestroy
 * removes it from the handler. The foreground notification is rebuilt on create, on every start
 * command and after the task is swiped away; in that last case the main activity is also
 * relaunched when control is on. showAccessibilityWarning is static, takes the service as its
 * argument, and posts a separate ongoing notification that opens accessibility settings.
 */
package com.zenrorel.study_lock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import unnamed.DiagnosticLog;
import unnamed.ForegroundCompat;
import unnamed.ListUtils;
import unnamed.NotificationHelper;
import unnamed.PollingRunnable;
import unnamed.StudyGuard;
import unnamed.TextSearch;

public final class GuardForegroundService extends Service {
    public static final int DEFAULT_FLAG = 0;
    /**
     * Bound to the main looper, so posted checks always run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts as true and is replaced by a real reading in onCreate.
     */
    public boolean accessEnabled = true;
    public boolean adminActive;
    /**
     * Non-null while a check is scheduled; onDestroy removes it and clears it.
     */
    public PollingRunnable checkRunnable;
    public int pollCount;

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        startForegroundWithNotification();
        // State is restored first so the controlEnabled value logged below is current.
        StudyGuard.restoreState(getApplicationContext());
        if (checkRunnable != null) {
            return;
        }
        accessEnabled = isAccessibilityServiceEnabled();
        adminActive = isAdminActive();
        DiagnosticLog.log("posture", "初始防线 admin=" + adminActive + " access=" + accessEnabled + " control=" + StudyGuard.controlEnabled);
        checkRunnable = new PollingRunnable(0, this);
        // The first check runs 15000 ms after creation.
        handler.postDelayed(checkRunnable, 15000L);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundWithNotification();
        // START_STICKY asks the system to recreate the service after it is killed.
        // Each start command reposts the foreground notification.
        return START_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
        // With control off, a swipe-away does nothing more, and the notification is not refreshed
        // here.
        if (!StudyGuard.controlEnabled) {
            return;
        }
        DiagnosticLog.log("taskkill", "任务被移除（上滑杀后台），重新拉起答题锁 剩余=" + StudyGuard.remainingSeconds());
        try {
            Intent relaunch = new Intent(this, MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service. A
            // failed launch is ignored so the notification is still refreshed.
            relaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(relaunch);
        } catch (Exception e) {
        }
        startForegroundWithNotification();
    }

    @Override
    public final void onDestroy() {
        PollingRunnable pollingRunnable = checkRunnable;
        if (pollingRunnable != null) {
            handler.removeCallbacks(pollingRunnable);
        }
        checkRunnable = null;
        super.onDestroy();
    }

    // Listed as enabled only counts while the service has reported in within the last 20 seconds
    public final boolean isAccessibilityServiceEnabled() {
        // The setting is a colon-separated list of component names. It is null when nothing has
        // been stored, which counts as not enabled.
        String string = Settings.Secure.getString(getContentResolver(), "enabled_accessibility_services");
        if (string == null) {
            return false;
        }
        // Both name forms are compared, ignoring case, because the list may hold either. Examples:
        // "com.zenrorel.study_lock/.AccessGuardService" or the full-class form.
        String flattenToShortString = new ComponentName(this, AccessGuardService.class).flattenToShortString();
        String flattenToString = new ComponentName(this, AccessGuardService.class).flattenToString();
        String separator = ":";
        List parts;
        int index = TextSearch.indexOf(string, separator, 0, false);
        // Splits on every colon. For example, "a:b" gives ["a","b"] and "a:" gives ["a",""]. A
        // string with no colon becomes a one-element list, so "" yields [""], which matches
        // nothing and the method returns false.
        if (index != -1) {
            ArrayList<String> pieces = new ArrayList<>(10);
            parts = pieces;
            int start = 0;
            do {
                pieces.add(string.subSequence(start, index).toString());
                // Moves past the separator so the next piece starts just after the colon.
                start = separator.length() + index;
                index = string.indexOf(separator, start);
            } while (index != -1);
            pieces.add(string.subSequence(start, string.length()).toString());
        } else {
            parts = ListUtils.listOf(string);
        }
        for (String part : (List<String>) parts) {
            if (part != null && (part.equalsIgnoreCase(flattenToShortString) || part.equalsIgnoreCase(flattenToString))) {
                // Returns on the first matching entry. If the service last reported 25 s ago, this
                // gives false even though it is listed.
                return System.currentTimeMillis() - StudyGuard.lastSeenTime < 20000L;
            }
        }
        return false;
    }

    public final boolean isAdminActive() {
        try {
            // Any failure, such as a missing service, is caught and reported as not active.
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService("device_policy");
            return dpm.isAdminActive(new ComponentName(this, GuardDeviceAdminReceiver.class));
        } catch (Exception e) {
            return false;
        }
    }

    public final void startForegroundWithNotification() {
        // Notification channels exist only from API 26. The channel is created again each time
        // this runs.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
            NotificationHelper.prepare();
            NotificationChannel promptChannel = NotificationHelper.createForegroundChannel();
            NotificationHelper.configureChannel(promptChannel);
            notificationManager.createNotificationChannel(promptChannel);
        }
        Intent intent = new Intent(this, MainActivity.class);
        // The platform requires a mutability flag on PendingIntents from API 31.
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Below API 26 a plain builder with no channel is used. The notification cannot be
        // dismissed, and tapping it opens MainActivity.
        Notification.Builder ongoing = (Build.VERSION.SDK_INT >= 26 ? NotificationHelper.blockBuilder(this) : new Notification.Builder(this)).setContentTitle("答题锁守护运行中").setContentText("保持管控与拦截持续生效").setSmallIcon(android.R.drawable.ic_lock_idle_lock).setOngoing(true).setContentIntent(activity);
        Notification promptNotification = ongoing.build();
        // API 34 and up go through ForegroundCompat. Older versions call startForeground with id
        // 1001, which differs from the warning's 1002, so one never replaces the other.
        if (Build.VERSION.SDK_INT >= 34) {
            ForegroundCompat.startForegroundCompat(this, promptNotification);
        } else {
            startForeground(1001, promptNotification);
        }
    }

    public static final void showAccessibilityWarning(GuardForegroundService guardForegroundService) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) guardForegroundService.getSystemService("notification");
            NotificationHelper.prepare();
            NotificationChannel warningChannel = NotificationHelper.createWarningChannel();
            NotificationHelper.configureChannel(warningChannel);
            notificationManager.createNotificationChannel(warningChannel);
        }
        Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
        // Request code 2 keeps this PendingIntent separate from the foreground notification's,
        // which uses request code 0.
        PendingIntent activity = PendingIntent.getActivity(guardForegroundService, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder ongoing = (Build.VERSION.SDK_INT >= 26 ? NotificationHelper.warningBuilder(guardForegroundService) : new Notification.Builder(guardForegroundService)).setContentTitle("⚠️ 无障碍未开启，防护已失效！").setContentText("答题无法拦截，请开启无障碍服务").setSmallIcon(android.R.drawable.stat_notify_error).setOngoing(true).setContentIntent(activity);
        // Posting again under id 1002 replaces an existing warning instead of adding a second one.
        Notification warningNotification = ongoing.build();
        ((NotificationManager) guardForegroundService.getSystemService("notification")).notify(1002, warningNotification);
    }
}
