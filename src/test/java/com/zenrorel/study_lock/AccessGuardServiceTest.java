/*
 * Robolectric tests that drive AccessGuardService through accessibility events, direct
 * onForegroundChanged calls and main-looper time. They check the results through the global
 * actions performed, the activities started, the overlay's text and the keyguard state. Tests
 * write StudyGuard and LockOverlay statics directly, and each begins with TestDevice.freshProcess
 * or TestDevice.startApp followed by guard() or connect(). Global actions pile up on the service's
 * shadow over a whole test, so assertions compare the full list or its size.
 */
package com.zenrorel.study_lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unnamed.DiagnosticLog;
import unnamed.LockOverlay;
import unnamed.StudyGuard;

@RunWith(RobolectricTestRunner.class)
public class AccessGuardServiceTest {
    /**
     * Foreground packages used in the tests: a game to block, the system settings app and a vendor
     * security app.
     */
    static final String GAME = "com.example.game", SET = "com.android.settings", SEC = "com.miui.securitycenter";
    Application app = RuntimeEnvironment.getApplication();
    AccessGuardService s;

    void connect() {
        s = Console.connect(Robolectric.buildService(AccessGuardService.class).create().get());
        // Drains every activity started during connection, so later started() checks see only what
        // the test itself caused.
        while (started() != null) { }
    }

    AccessGuardService guard() {
        connect();
        // Set after connecting, so the connection itself runs with the previous StudyGuard values.
        StudyGuard.setupComplete = true;
        StudyGuard.blockedPackages = Collections.singleton(GAME);
        return s;
    }

    String started() {
        Intent i = shadowOf(app).getNextStartedActivity();
        // A short class name such as ".MainActivity", or null once the queue of started activities
        // is empty.
        return i == null ? null : i.getComponent().getShortClassName();
    }

    List<Integer> actions() {
        // The global action codes the service performed, in order, as its shadow records them.
        return shadowOf(s).getGlobalActionsPerformed();
    }

    static String overlay() {
        // The overlay's message is its second child, a TextView; "" when no overlay is shown, so
        // startsWith checks fail rather than throw.
        return LockOverlay.overlayView == null ? "" : ((TextView) LockOverlay.overlayView.getChildAt(1)).getText().toString();
    }

    void event(String pkg, String text) {
        // The tests use this event type to report a new foreground app, with optional on-screen
        // text for the self-protection checks.
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        if (text != null) e.getText().add(text);
        s.onAccessibilityEvent(e);
    }

    /**
     * Builds an application window whose root node reports pkg, marked active or not.
     */
    static AccessibilityWindowInfo window(String pkg, boolean active) {
        AccessibilityWindowInfo w = AccessibilityWindowInfo.obtain();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        shadowOf(w).setRoot(root);
        shadowOf(w).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(w).setActive(active);
        return w;
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the posts that fall due in that time.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    boolean locked() {
        // Reads the keyguard state that the tests use to detect a screen lock.
        return ((KeyguardManager) app.getSystemService("keyguard")).isKeyguardLocked();
    }

    @Test
    public void connectOpensTheLogAndStartsKeepAliveAndForegroundCheck() throws Exception {
        TestDevice.freshProcess();
        AccessGuardService svc = Robolectric.buildService(AccessGuardService.class).create().get();
        File log = new File(svc.getExternalFilesDir(null), "guard_diag.log");
        // A log left from before the connection, which connecting must move to a .bak file.
        Files.write(log.toPath(), "old".getBytes());
        s = Console.connect(svc);
        assertEquals("old", new String(Files.readAllBytes(new File(log + ".bak").toPath())));
        assertEquals(log, DiagnosticLog.logFile);
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("init: 版本 v"));
        StudyGuard.setupComplete = true;
        shadowOf(s).setWindows(Arrays.asList(window(SET, false)));
        // Cleared so the later check proves a new heartbeat was written.
        StudyGuard.lastSeenTime = 0L;
        // At 300 ms nothing has run yet; by 350 ms the first keep-alive tick has written the
        // heartbeat, performed actions 1 then 2 and shown the control overlay.
        idle(300);
        assertTrue(actions().isEmpty());
        idle(50);
        assertTrue(StudyGuard.lastSeenTime > 0L);
        assertEquals(Arrays.asList(1, 2), actions());
        assertTrue(overlay().startsWith("管控期间"));
        // Another 350 ms gives one more tick and two more actions, four in all.
        idle(350);
        assertEquals(4, actions().size());
        // The foreground check has not run after 700 ms of looper time, but by 5000 ms it has
        // picked up the settings package from the window list.
        assertNull(AccessGuardService.currentPackage);
        idle(4300);
        assertEquals(SET, AccessGuardService.currentPackage);
    }

    @Test
    public void restrictedAppGetsTheOverlayAndMainActivity() {
        MainActivity a = TestDevice.startApp();
        connect();
        // Configured through MainActivity's method calls instead of setting StudyGuard fields
        // directly.
        TestDevice.call(a, "setBlockedApps", Arrays.asList(GAME));
        TestDevice.call(a, "setSetupComplete", true);
        event(GAME, null);
        assertTrue(overlay().startsWith("这个应用现在不能玩哦"));
        // Besides showing the overlay, the service brings MainActivity forward.
        assertEquals(".MainActivity", started());
    }

    @Test
    public void trialQuotaAndCooldownsLetRestrictedAppsPass() {
        TestDevice.startApp();
        guard();
        // A recent overlay interaction, and then a recent self-lock, each keep the game from
        // passing; neither call sets studying.
        LockOverlay.markInteraction();
        s.onForegroundChanged(GAME);
        LockOverlay.lastInteractionAt = 0L;
        AccessGuardService.lastSelfLockTime = now();
        s.onForegroundChanged(GAME);
        AccessGuardService.lastSelfLockTime = 0L;
        assertFalse(StudyGuard.studying);
        // Ten passes are granted, with studying cleared before each call so every call is judged
        // afresh.
        for (int i = 0; i < 10; i++) {
            StudyGuard.studying = false;
            s.onForegroundChanged(GAME);
            assertTrue(StudyGuard.studying);
        }
        StudyGuard.studying = false;
        // The eleventh call is refused and posts notification 40031.
        s.onForegroundChanged(GAME);
        assertFalse(StudyGuard.studying);
        NotificationManager nm = (NotificationManager) app.getSystemService("notification");
        assertNotNull(shadowOf(nm).getNotification(40031));
        // Once that notification is cancelled, a further refusal does not post it again.
        nm.cancelAll();
        s.onForegroundChanged(GAME);
        assertFalse(StudyGuard.studying);
        assertNull(shadowOf(nm).getNotification(40031));
    }

    @Test
    public void settingsAreSentHomeWithTheControlOverlay() {
        TestDevice.freshProcess();
        guard();
        event(SET, null);
        // An event from the settings app gets actions 1 then 2 along with the control overlay.
        assertEquals(Arrays.asList(1, 2), actions());
        assertTrue(overlay().startsWith("管控期间"));
    }

    @Test
    public void allowWindowAndActivationExemptionLetSettingsPassButNotUninstall() {
        TestDevice.freshProcess();
        guard();
        // Inside an allow window the security app passes with no action, but the package installer
        // still gets action 2.
        StudyGuard.allowUntilMillis = now() + 60000L;
        s.onForegroundChanged(SEC);
        assertTrue(actions().isEmpty());
        s.onForegroundChanged("com.android.packageinstaller");
        assertEquals(Arrays.asList(2), actions());
        StudyGuard.allowUntilMillis = 0L;
        // With only the admin exemption, settings passes with no action, while the security app
        // still gets 1 and 2 and its visit resets the exemption to 0.
        StudyGuard.adminExemptUntilMillis = now() + 60000L;
        s.onForegroundChanged(SET);
        assertEquals(1, actions().size());
        s.onForegroundChanged(SEC);
        assertEquals(Arrays.asList(2, 1, 2), actions());
        assertEquals(0L, StudyGuard.adminExemptUntilMillis);
    }

    @Test
    public void selfProtectionIsThrottledAndSparesAdminActivation() {
        TestDevice.freshProcess();
        guard();
        StudyGuard.allowUntilMillis = now() + 60000L;
        // Text about activating the device admin is spared despite the allow window, even though
        // it also mentions uninstalling.
        event(SET, "激活设备管理器 答题锁 卸载");
        assertTrue(actions().isEmpty());
        // Uninstall text in the security app is acted on even inside the allow window.
        event(SEC, "卸载 答题锁");
        assertEquals(Arrays.asList(1, 2), actions());
        // A second protection hit straight after is throttled and adds no actions.
        event("com.iqoo.secure", "强行停止 答题锁");
        assertEquals(2, actions().size());
        // Clearing lastUninstallBlockTime lifts the throttle, so the next hit adds two actions.
        s.lastUninstallBlockTime = 0L;
        event("com.iqoo.secure", "停用 com.zenrorel.study_lock");
        assertEquals(4, actions().size());
    }

    @Test
    public void lockedRelaunchesMainActivityAndSwallowsBack() {
        TestDevice.freshProcess();
        guard();
        // While studying and blocked, any change of foreground app relaunches MainActivity.
        StudyGuard.studying = StudyGuard.blocked = true;
        event("com.other.a", null);
        assertEquals(".MainActivity", started());
        // A second change straight after starts nothing; after 800 ms of looper time the relaunch
        // happens again.
        event("com.other.b", null);
        assertNull(started());
        idle(800);
        event("com.other.c", null);
        assertEquals(".MainActivity", started());
        // Back is consumed while blocked with the game's window active, and passed on once blocked
        // is cleared.
        shadowOf(s).setWindows(Arrays.asList(window(GAME, true)));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(s.onKeyEvent(back));
        StudyGuard.blocked = false;
        assertFalse(s.onKeyEvent(back));
    }

    @Test
    public void ownStayOfTwoSecondsHidesTheOverlay() {
        TestDevice.freshProcess();
        guard();
        String own = app.getPackageName();
        // The overlay is hidden only after two seconds of unbroken stay in the app's own package:
        // visiting another app restarts the count, so the next own visit keeps the overlay, and a
        // second 2000 ms shift while staying removes it.
        LockOverlay.showControlOverlay(app);
        s.onForegroundChanged(own);
        AccessGuardService.selfStayStart -= 2000L;
        s.onForegroundChanged("com.other.a");
        s.onForegroundChanged(own);
        assertNotNull(LockOverlay.overlayView);
        AccessGuardService.selfStayStart -= 2000L;
        s.onForegroundChanged(own);
        assertNull(LockOverlay.overlayView);
    }

    @Test
    public void unbindLocksTheScreenAndAwaitsABackup() {
        TestDevice.freshProcess();
        guard();
        // With an active device admin, unbinding locks the screen and adds exactly one
        // content-resolver insert.
        shadowOf(app.getSystemService(android.app.admin.DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, GuardDeviceAdminReceiver.class));
        int inserts = shadowOf(app.getContentResolver()).getInsertStatements().size();
        s.onUnbind(null);
        assertTrue(locked());
        assertEquals(inserts + 1, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void teardownLocksOnlyWithControlOnAndAnAdmin() {
        TestDevice.freshProcess();
        // Without an active admin, onUnbind does not lock; with an admin but control off,
        // onDestroy does not lock either.
        guard().onUnbind(null);
        assertFalse(locked());
        shadowOf(app.getSystemService(android.app.admin.DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, GuardDeviceAdminReceiver.class));
        StudyGuard.controlEnabled = false;
        s.onDestroy();
        assertFalse(locked());
    }

    @Test
    public void disableRequestLocksOnlyWithControlOnAndWarns() {
        TestDevice.freshProcess();
        GuardDeviceAdminReceiver r = new GuardDeviceAdminReceiver();
        // With control off, the disable request returns a warning without locking; with control
        // on, it returns the same warning and locks the screen.
        StudyGuard.controlEnabled = false;
        CharSequence warning = r.onDisableRequested(app, new Intent());
        assertFalse(locked());
        StudyGuard.controlEnabled = true;
        assertEquals(warning, r.onDisableRequested(app, new Intent()));
        assertTrue(locked());
        assertTrue(warning.toString().startsWith("停用「答题锁防卸载」后，孩子就能卸载答题锁了"));
    }
}
