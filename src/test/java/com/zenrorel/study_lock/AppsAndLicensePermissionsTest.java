/*
 * Robolectric tests that call MainActivity's channel methods through TestDevice.call and check
 * their answers, the intents they start, StudyGuard's allow and exemption times, saved preferences
 * and the lock-task state. Each test starts from TestDevice.startApp or TestDevice.freshProcess.
 * Shadows of system services let a test grant or withdraw an accessibility service, a device
 * admin, the battery-optimization exemption or overlay drawing.
 */
package com.zenrorel.study_lock;

import static com.zenrorel.study_lock.TestDevice.call;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.PowerManager;
import android.view.accessibility.AccessibilityManager;

import java.util.*;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import unnamed.StudyGuard;

@RunWith(RobolectricTestRunner.class)
public class AppsAndLicensePermissionsTest {
    /**
     * Intent actions for an app's details screen and for general settings; DETAILS is where most
     * guard-settings keys end up here.
     */
    static final String DETAILS = "android.settings.APPLICATION_DETAILS_SETTINGS", SETTINGS = "android.settings.SETTINGS";

    @Test
    public void guardStatusNeedsAFreshHeartbeat() {
        MainActivity a = TestDevice.startApp();
        // Marks AccessGuardService as enabled by building its AccessibilityServiceInfo by hand,
        // setting the private ResolveInfo field through reflection.
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = a.getPackageName();
        ri.serviceInfo.name = AccessGuardService.class.getName();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ReflectionHelpers.setField(info, "mResolveInfo", ri);
        shadowOf(a.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(asList(info));
        // Connecting and idling 400 ms lets the first keep-alive tick write a fresh heartbeat.
        Console.connect(Robolectric.buildService(AccessGuardService.class).create().get());
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        shadowOf(a.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(a, GuardDeviceAdminReceiver.class));
        shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        // With service, heartbeat, admin, battery exemption and overlay all in place, all four
        // status values are true.
        assertEquals(asList(true, true, true, true), new ArrayList<>(((Map) call(a, "getGuardStatus", null)).values()));
        // A heartbeat 30 s old plus overlays denied turn the first and third values false; the
        // other two stay true.
        StudyGuard.lastSeenTime = System.currentTimeMillis() - 30000L;
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(asList(false, true, false, true), new ArrayList<>(((Map) call(a, "getGuardStatus", null)).values()));
    }

    @Test
    public void guardSettingsOpenEachScreenInsideAnAllowWindow() {
        MainActivity a = TestDevice.startApp();
        // Each permission key paired with the action it should start; brandStart, an unknown key
        // and null all fall back to the app details screen.
        String[][] cases = {{"battery", "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"},
                {"deviceAdmin", "android.app.action.ADD_DEVICE_ADMIN"}, {"overlay", "android.settings.action.MANAGE_OVERLAY_PERMISSION"},
                {"accessibility", "android.settings.ACCESSIBILITY_SETTINGS"}, {"brandStart", DETAILS}, {"other", DETAILS}, {null, DETAILS}};
        for (String[] c : cases) {
            // Every call returns true, and the next started activity carries exactly the expected
            // action.
            assertEquals(true, call(a, "openGuardSettings", singletonMap("permission", c[0])));
            assertEquals(c[1], shadowOf(a).getNextStartedActivity().getAction());
        }
        // Opening guard settings also opens an allow window and puts the admin exemption about
        // 120000 ms ahead, within a 5 s tolerance.
        long now = System.currentTimeMillis();
        assertTrue(StudyGuard.isAllowanceActive());
        assertEquals(now + 120000L, StudyGuard.adminExemptUntilMillis, 5000);
        // The argument is minutes: 3 gives an allow window of 180000 ms and opens general
        // settings.
        assertEquals(true, call(a, "allowSystemSettings", 3));
        assertEquals(SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(now + 180000L, StudyGuard.allowUntilMillis, 5000);
        // With null the window defaults to 600000 ms, ten minutes.
        call(a, "allowSystemSettings", null);
        assertEquals(now + 600000L, StudyGuard.allowUntilMillis, 5000);
    }

    @Test
    public void settingsFallBackAndBrandScreens() {
        MainActivity a = TestDevice.startApp();
        // The manufacturer field is replaced through reflection and put back in finally, so later
        // tests see the usual value.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
        try {
            assertEquals("HUAWEI", call(a, "getBrandName", null));
            // For this brand, brandStart targets the brand's own settings package.
            call(a, "openGuardSettings", singletonMap("permission", "brandStart"));
            assertEquals("com.huawei.android.settings", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
            // From here a start succeeds only when some activity resolves the intent, so each
            // screen below fails until one is registered.
            shadowOf(a.getApplication()).checkActivities(true);
            // Overlay, brandStart and the update link all return false while nothing resolves.
            assertEquals(false, call(a, "openGuardSettings", singletonMap("permission", "overlay")));
            assertEquals(false, call(a, "openGuardSettings", singletonMap("permission", "brandStart")));
            assertEquals(false, call(a, "openUpdateUrl", "https://files.example/a.apk"));
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = ri.activityInfo.name = "s";
            // Once general settings resolves, overlay and brandStart both fall back to it and
            // return true.
            shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(SETTINGS), ri);
            for (String p : new String[] {"overlay", "brandStart"}) {
                assertEquals(true, call(a, "openGuardSettings", singletonMap("permission", p)));
                assertEquals(SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "robolectric");
        }
    }

    @Test
    public void startupTestRelaunchesAndPasses() {
        TestDevice.freshProcess();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // Starting the test moves the task to the back and records pending.
        assertEquals(true, call(a, "startStartupTest", null));
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertEquals("pending", call(a, "getStartupTestResult", null));
        // After pause, stop and 1200 ms the activity relaunches itself, and delivering that intent
        // records passed.
        c.pause().stop();
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        c.newIntent(shadowOf(a).getNextStartedActivity());
        assertEquals("passed", call(a, "getStartupTestResult", null));
    }

    @Test
    public void startupResultRules() {
        MainActivity a = TestDevice.startApp();
        // Before any run the result is none.
        assertEquals("none", call(a, "getStartupTestResult", null));
        call(a, "startStartupTest", null);
        // Without pausing and stopping, 1200 ms brings no relaunch and the result reads failed.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("failed", call(a, "getStartupTestResult", null));
        SharedPreferences p = a.getSharedPreferences("guard_prefs", 0);
        // A saved pending result 4 s old still reads pending; at 7 s old it reads failed, and
        // failed is also written back to the preferences.
        p.edit().putString("startup_test_result", "pending").putLong("startup_test_at", System.currentTimeMillis() - 4000L).commit();
        assertEquals("pending", call(a, "getStartupTestResult", null));
        p.edit().putLong("startup_test_at", System.currentTimeMillis() - 7000L).commit();
        assertEquals("failed", call(a, "getStartupTestResult", null));
        assertEquals("failed", p.getString("startup_test_result", null));
        // Any activity started with the startup_test_popup extra marks the result passed.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("startup_test_popup", true)).setup();
        assertEquals("passed", call(a, "getStartupTestResult", null));
    }

    @Test
    public void lockTaskAndBackground() {
        MainActivity a = TestDevice.startApp();
        ActivityManager am = a.getSystemService(ActivityManager.class);
        // setLockTask true enters locked lock-task mode, and false leaves it.
        assertEquals(true, call(a, "setLockTask", true));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        call(a, "setLockTask", false);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        call(a, "setLockTask", true);
        // sendAppToBackground also leaves lock-task mode and moves the task to the back.
        assertEquals(true, call(a, "sendAppToBackground", null));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }
}
