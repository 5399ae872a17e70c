/*
 * Tests LockOverlay's system-window lock screen and BlockActivity. They cover showing content, the
 * per-second countdown label, button actions, timeouts, the 1200 ms repeat guard on dismissal, the
 * watchdog that repairs a lost countdown or a window removed from outside, and cleanup of a hidden
 * view. Helpers read the countdown label, the overlay's children by index and the next started
 * activity. That activity is reported as its short class name, or as its first category when the
 * intent has no component.
 */
package com.zenrorel.study_lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unnamed.LockOverlay;
import unnamed.StudyGuard;

@RunWith(RobolectricTestRunner.class)
public class LockOverlayTest {
    Application app = RuntimeEnvironment.getApplication();

    void show(String detail) {
        LockOverlay.showOverlay(app, "答题锁", detail, "去答题解锁", false);
    }

    static String label() {
        return LockOverlay.countdownText.getText().toString();
    }

    static View child(int i) {
        return LockOverlay.overlayView.getChildAt(i);
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    String started() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent() == null ? i.getCategories().iterator().next() : i.getComponent().getShortClassName();
    }

    @Test
    public void restrictedOverlayCountsDownAndOpensTheQuiz() {
        MainActivity a = TestDevice.startApp();
        show("d");
        View v = LockOverlay.overlayView;
        // Showing the same content again keeps the existing view instead of adding a second
        // window.
        show("d");
        assertSame(v, LockOverlay.overlayView);
        assertEquals(1, LockOverlay.overlayViews.size());
        // The label starts at 10 s and drops by one each second.
        assertEquals("10 秒后自动返回答题解锁", label());
        idle(1000);
        assertEquals("9 秒后自动返回答题解锁", label());
        child(0).performClick();
        assertEquals(".MainActivity", started());
        // The button at child 3 sets quizRequested, opens MainActivity, and removes the overlay
        // within 600 ms.
        child(3).performClick();
        assertEquals(true, ((Map) TestDevice.call(a, "getGuardState", null)).get("quizRequested"));
        assertEquals(".MainActivity", started());
        idle(600);
        assertFalse(v.isAttachedToWindow());
        assertNull(LockOverlay.overlayView);
    }

    @Test
    public void timeoutGoesHomeAndRepeatsWithin1200msAreIgnored() {
        TestDevice.freshProcess();
        AccessGuardService s = Console.connect(Robolectric.buildService(AccessGuardService.class).create().get());
        LockOverlay.showControlOverlay(app);
        // After 10 s the control overlay closes itself and the service performs global action 2,
        // which is GLOBAL_ACTION_HOME.
        idle(9000);
        assertEquals("1 秒后自动返回桌面", label());
        idle(1000);
        assertNull(LockOverlay.overlayView);
        assertEquals(Arrays.asList(2), shadowOf(s).getGlobalActionsPerformed());
        LockOverlay.showControlOverlay(app);
        // This dismissal comes within 1200 ms of the previous one, so no second global action is
        // performed.
        LockOverlay.dismiss(app, true);
        assertNull(LockOverlay.overlayView);
        assertEquals(1, shadowOf(s).getGlobalActionsPerformed().size());
        // Back-dating the last dismissal by 1200 ms lifts that guard for the next steps.
        LockOverlay.lastDismissAt -= 1200L;
        show("d");
        View v = LockOverlay.overlayView;
        // The service reports this app's own window, with the self-stay started 2 s ago. The
        // button then sets quizRequested and the overlay goes within 500 ms.
        shadowOf(s).setWindows(Arrays.asList(AccessGuardServiceTest.window(app.getPackageName(), true)));
        AccessGuardService.selfStayStart = System.currentTimeMillis() - 2000L;
        child(3).performClick();
        assertTrue(StudyGuard.quizRequested);
        idle(500);
        assertFalse(v.isAttachedToWindow());
    }

    @Test
    public void newContentReplacesTheWindowAndWatchdogAndCleanupRetry() {
        TestDevice.freshProcess();
        show("a");
        View a = LockOverlay.overlayView;
        // Different detail text replaces the window, so only one view stays tracked.
        show("b");
        assertFalse(a.isAttachedToWindow());
        assertEquals(1, LockOverlay.overlayViews.size());
        // With the countdown task removed and nulled, the watchdog recreates it within a second,
        // and the label restarts at 10.
        LockOverlay.timerHandler.removeCallbacks(LockOverlay.countdownTask);
        LockOverlay.countdownTask = null;
        idle(1000);
        assertNotNull(LockOverlay.countdownTask);
        assertEquals("10 秒后自动返回答题解锁", label());
        View b = LockOverlay.overlayView;
        WindowManager wm = (WindowManager) app.getSystemService("window");
        // A view removed behind LockOverlay's back is noticed on the next check, which clears
        // overlayView and overlayViews.
        wm.removeViewImmediate(b);
        idle(1000);
        assertNull(LockOverlay.overlayView);
        assertTrue(LockOverlay.overlayViews.isEmpty());
        show("c");
        View c = LockOverlay.overlayView;
        // hideOverlay keeps the view in hiddenView. If that view is attached again, cleanup
        // removes it within 300 ms and clears hiddenView.
        LockOverlay.hideOverlay();
        assertSame(c, LockOverlay.hiddenView);
        wm.addView(c, new WindowManager.LayoutParams());
        idle(300);
        assertFalse(c.isAttachedToWindow());
        assertNull(LockOverlay.hiddenView);
    }

    @Test
    public void blockPageSwallowsBackOpensTheAppOrGoesHome() {
        TestDevice.freshProcess();
        show("d");
        // Opening BlockActivity removes any overlay.
        BlockActivity b = Robolectric.buildActivity(BlockActivity.class).setup().get();
        assertNull(LockOverlay.overlayView);
        ViewGroup page = (ViewGroup) ((ViewGroup) b.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("答题锁 · 管控中", ((TextView) page.getChildAt(0)).getText());
        // Back is swallowed, so the page does not finish.
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(b.isFinishing());
        page.getChildAt(0).performClick();
        assertEquals(".MainActivity", started());
        // Child 2 starts a HOME-category intent and finishes the page.
        page.getChildAt(2).performClick();
        assertEquals(Intent.CATEGORY_HOME, started());
        assertTrue(b.isFinishing());
    }
}
