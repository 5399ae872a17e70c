/*
 * Robolectric tests of the study-guard session, seen through MainActivity's channel and the
 * services it drives. They cover activation and locking, the play countdown and its stored end
 * time, the lock overlay, the floating badge, settings kept across restarts, and the foreground
 * service's periodic checks. Helpers read the session state map, the guard notification with id
 * 1001, the overlay button's text and the next started activity. Time moves by idling the main
 * looper, while StudyGuard.endAtMillis is moved by hand so the countdown reaches chosen points.
 */
package com.zenrorel.study_lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import unnamed.DiagnosticLog;
import unnamed.LockOverlay;
import unnamed.StudyGuard;
import unnamed.TextClockUpdater;

@RunWith(RobolectricTestRunner.class)
public class GuardSessionTest {
    MainActivity a;

    Object c(String method, Object arg) {
        return TestDevice.call(a, method, arg);
    }

    Object state(String key) {
        return ((Map<?, ?>) c("getGuardState", null)).get(key);
    }

    /**
     * Advances the main looper's clock by the given seconds and runs every task that falls due.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Returns "title|text" of notification 1001, or null when it is not posted.
     */
    static String note() {
        Notification n = notification(1001);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    static Notification notification(int id) {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService("notification")).getNotification(id);
    }

    /**
     * Returns the text of the overlay's child 3 only while the overlay is attached, otherwise
     * null.
     */
    static String overlay() {
        return LockOverlay.overlayView != null && LockOverlay.overlayView.isAttachedToWindow()
                ? String.valueOf(((TextView) LockOverlay.overlayView.getChildAt(3)).getText()) : null;
    }

    /**
     * Removes the next started activity from the queue and returns its class name, or null when
     * none is queued.
     */
    static String started() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void sessionStateOverTheChannel() {
        a = TestDevice.startApp();
        // Activating the guard locks at once.
        assertEquals(true, c("setGuardActive", true));
        assertEquals(true, state("active"));
        assertEquals(true, state("locked"));
        StudyGuard.quizRequested = true;
        assertEquals(true, state("quizRequested"));
        // consumeQuizRequest returns true once and clears the flag, so a second call returns
        // false.
        assertEquals(true, c("consumeQuizRequest", null));
        assertEquals(false, c("consumeQuizRequest", null));
        LockOverlay.showOverlay(a, "t", "d", "b", false);
        // showOverlay attaches through a posted task, so the looper must run before the overlay
        // can be read.
        idle(0);
        assertEquals("b", overlay());
        assertEquals(true, c("dismissGuardOverlay", null));
        assertNull(overlay());
        // Deactivating clears both active and locked.
        c("setGuardActive", false);
        assertEquals(false, state("active"));
        assertEquals(false, state("locked"));
        c("setGuardActive", true);
        c("endGuardSession", null);
        assertEquals(false, state("locked"));
    }

    @Test
    public void playCountdownEndsLocked() {
        a = TestDevice.startApp();
        // Drains earlier launches so the later checks see only new ones.
        started();
        // The one-minute countdown writes its end time to end_at_millis.
        assertEquals(true, c("startUnlockCountdown", 1));
        assertEquals(StudyGuard.endAtMillis, a.getSharedPreferences("guard_prefs", 0).getLong("end_at_millis", 0));
        // Shows 1:00 or 0:59, depending on how many milliseconds passed before the notification
        // was built.
        assertTrue(note(), note().matches("答题锁 · 玩耍中\\|距下次拦截还剩 (1:00|0:59)"));
        assertFalse((Boolean) state("locked"));
        // Each tick rereads endAtMillis, so moving it to 30.5 s ahead makes the next text read
        // 0:30 or 0:29.
        StudyGuard.endAtMillis = System.currentTimeMillis() + 30500;
        idle(5);
        assertTrue(note(), note().matches(".*还剩 0:(29|30)"));
        StudyGuard.endAtMillis = System.currentTimeMillis();
        // With the end time at now, the coming ticks lock: an overlay appears, MainActivity is
        // launched, and remainingSec is 0.
        idle(55);
        assertEquals("去答题解锁", overlay());
        assertEquals(MainActivity.class.getName(), started());
        assertEquals(true, state("locked"));
        assertEquals(0, state("remainingSec"));
        assertTrue(note().endsWith("时间到，答题解锁才能继续玩"));
        // Clicking the overlay's child 0 also launches MainActivity.
        LockOverlay.overlayView.getChildAt(0).performClick();
        assertEquals(MainActivity.class.getName(), started());
    }

    @Test
    public void endingTheSessionCancelsBothTimersAndSetGuardActiveCancelsTheCountdown() {
        a = TestDevice.startApp();
        c("startUnlockCountdown", 1);
        // Ending the session restores the running notification and resets the stored end time to
        // 0.
        c("endGuardSession", null);
        assertEquals("答题锁守护运行中|保持管控与拦截持续生效", note());
        assertEquals(0L, a.getSharedPreferences("guard_prefs", 0).getLong("end_at_millis", -1));
        // After 61 s nothing fires, which shows the countdown was cancelled and not only hidden.
        idle(61);
        assertEquals("答题锁守护运行中|保持管控与拦截持续生效", note());
        assertNull(overlay());
        assertEquals(false, state("locked"));
        c("startUnlockCountdown", 1);
        // setGuardActive(true) also cancels a running countdown, so after 61 s there is no overlay
        // and no launch.
        c("setGuardActive", true);
        started();
        idle(61);
        assertNull(overlay());
        assertNull(started());
    }

    @Test
    public void restartRebuildsTheCountdownOrLocksAtOnce() {
        a = TestDevice.startApp();
        // A future end time in storage makes the next start rebuild the countdown with about 30 s
        // left.
        a.getSharedPreferences("guard_prefs", 0).edit().putLong("end_at_millis", System.currentTimeMillis() + 30500).commit();
        a = TestDevice.startApp();
        assertTrue((Integer) state("remainingSec") >= 29);
        assertNull(overlay());
        idle(31);
        assertEquals("去答题解锁", overlay());
        assertEquals(MainActivity.class.getName(), started());
        assertEquals(true, state("locked"));
        // An end time already past makes the start lock at once, launching MainActivity and
        // showing the overlay.
        a.getSharedPreferences("guard_prefs", 0).edit().putLong("end_at_millis", System.currentTimeMillis() - 1000).commit();
        a = TestDevice.startApp();
        assertEquals(MainActivity.class.getName(), started());
        assertEquals(true, state("locked"));
        assertEquals("去答题解锁", overlay());
    }

    @Test
    public void settingsSurviveARestart() {
        a = TestDevice.startApp();
        // Each of these settings is written to storage and read back after the restart below.
        c("setControlEnabled", false);
        c("setSetupComplete", true);
        c("setStartupConfirmed", true);
        c("setBadgeEnabled", false);
        c("setBadgeAlpha", 0.5);
        a = TestDevice.startApp();
        assertEquals(false, state("controlEnabled"));
        assertTrue(StudyGuard.setupComplete);
        assertEquals(true, c("getStartupConfirmed", null));
        assertEquals(false, c("getBadgeEnabled", null));
        assertEquals(0.5, (Double) c("getBadgeAlpha", null), 1e-6);
    }

    @Test
    public void controlOffEndsTheSessionAndAlphaIsClampedOntoTheBadge() {
        a = TestDevice.startApp();
        c("setSetupComplete", true);
        c("setGuardActive", true);
        StudyGuard.grantAllowance(10);
        // Turning control off ends the active session and cancels the granted allowance.
        c("setControlEnabled", false);
        assertEquals(false, state("active"));
        assertFalse(StudyGuard.isAllowanceActive());
        c("setControlEnabled", true);
        // Alpha is clamped to the range 0.2 to 1.0, so 5 becomes 1.0 and 0.0 becomes 0.2, and the
        // badge view takes the clamped value.
        c("setBadgeAlpha", 5);
        assertEquals(1.0, (Double) c("getBadgeAlpha", null), 1e-6);
        c("setBadgeAlpha", 0.0);
        assertEquals(0.2, (Double) c("getBadgeAlpha", null), 1e-6);
        assertEquals(0.2F, TextClockUpdater.badgeView.getAlpha(), 1e-6);
    }

    @Test
    public void badgeFollowsTheCountdown() {
        a = TestDevice.startApp();
        // No badge exists until setup is complete.
        assertNull(TextClockUpdater.badgeView);
        c("setSetupComplete", true);
        TextView badge = TextClockUpdater.badgeView;
        assertTrue(badge.isAttachedToWindow());
        assertEquals("守护中", badge.getText().toString());
        c("startUnlockCountdown", 1);
        idle(1);
        // One second into a one-minute countdown, the badge shows play time 0:59 or 0:58.
        assertTrue(badge.getText().toString(), badge.getText().toString().matches("玩耍 0:5[89]"));
        // Disabling the badge detaches it at once. The next tick then clears the pending update.
        c("setBadgeEnabled", false);
        assertFalse(badge.isAttachedToWindow());
        idle(1);
        assertNull(TextClockUpdater.pending);
    }

    @Test
    public void badgeNeedsControlSetupAndOverlayPermission() {
        a = TestDevice.startApp();
        c("setSetupComplete", true);
        TextView badge = TextClockUpdater.badgeView;
        // The badge needs control on, setup complete and overlay permission, and losing any one of
        // them removes it.
        c("setControlEnabled", false);
        assertFalse(badge.isAttachedToWindow());
        assertNull(TextClockUpdater.badgeView);
        c("setControlEnabled", true);
        assertNotNull(TextClockUpdater.badgeView);
        c("setSetupComplete", false);
        assertNull(TextClockUpdater.badgeView);
        ShadowSettings.setCanDrawOverlays(false);
        c("setSetupComplete", true);
        assertNull(TextClockUpdater.badgeView);
    }

    @Test
    public void foregroundServicePollsAndRelaunches() {
        // Resets shared static state so the service starts as in a new process.
        TestDevice.freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        DiagnosticLog.logFile = new File(app.getFilesDir(), "g.log");
        // Marks AccessGuardService as enabled in secure settings.
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services",
                new ComponentName(app, AccessGuardService.class).flattenToShortString());
        GuardForegroundService s = Robolectric.buildService(GuardForegroundService.class).create().get();
        assertEquals(Service.START_STICKY, s.onStartCommand(null, 0, 1));
        assertEquals(1001, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("答题锁守护运行中", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // Activating device admin here is what the next poll logs as a state flip.
        shadowOf((DevicePolicyManager) app.getSystemService("device_policy"))
                .setActiveAdmin(new ComponentName(app, GuardDeviceAdminReceiver.class));
        // Nothing shows at 14 s. At 15 s the poll runs, logs the admin change and posts warning
        // 1002, because no recent lastSeenTime is recorded.
        idle(14);
        assertNull(notification(1002));
        idle(1);
        assertTrue(DiagnosticLog.pendingLog.toString().contains("设备管理器状态翻转 false -> true"));
        assertEquals("答题无法拦截，请开启无障碍服务", notification(1002).extras.getString(Notification.EXTRA_TEXT));
        // A fresh lastSeenTime clears warning 1002 on the next poll, 15 s later.
        StudyGuard.lastSeenTime = System.currentTimeMillis();
        idle(15);
        assertNull(notification(1002));
        // Removing the task relaunches MainActivity only while control is enabled.
        s.onTaskRemoved(null);
        assertEquals(MainActivity.class.getName(), started());
        StudyGuard.controlEnabled = false;
        s.onTaskRemoved(null);
        assertNull(started());
    }
}
