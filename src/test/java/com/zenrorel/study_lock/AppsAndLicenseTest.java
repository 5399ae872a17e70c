/*
 * Robolectric tests that drive MainActivity through TestDevice.call, which invokes a named channel
 * method with one argument and returns its reply. They cover the launcher app list and its PNG
 * icon cache, the blocked-app list with its trial cap and guard diagnostics, device codes and
 * licence checks, the paid and trial state, and the update check's reply thread and URL opening. A
 * second TestDevice.startApp call within a test checks what was kept in storage. StudyGuard static
 * fields are set directly to steer the daily block count.
 */
package com.zenrorel.study_lock;

import static com.zenrorel.study_lock.TestDevice.call;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

import unnamed.BinaryMessageCodec;
import unnamed.MethodInvocation;
import unnamed.StudyGuard;

@RunWith(RobolectricTestRunner.class)
public class AppsAndLicenseTest {
    /**
     * Registers a fake launcher activity named pkg plus ".Main" with a fixed label, so the package
     * manager's MAIN/LAUNCHER query returns it.
     */
    static void app(ShadowPackageManager pm, String pkg, String label) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.nonLocalizedLabel = label;
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    @Test
    public void listsLaunchableAppsByLabelWithCachedIcons() {
        MainActivity a = TestDevice.startApp();
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        app(pm, "com.z", "Zed");
        app(pm, "com.b", "beta");
        app(pm, "com.a", "Alpha");
        // The app's own package is registered too, but the expected list leaves it out, so the app
        // filters itself from the result.
        app(pm, a.getPackageName(), "Self");
        pm.setApplicationIcon("com.a", new ColorDrawable(Color.RED));
        // Each entry is [package, label]. The order Alpha, beta, Zed shows a case-insensitive sort
        // by label: a case-sensitive sort would put "beta" after "Zed".
        assertEquals(asList(asList("com.a", "Alpha"), asList("com.b", "beta"), asList("com.z", "Zed")),
                call(a, "listInstalledApps", null));
        List<List> icons = (List) call(a, "listInstalledAppsWithIcons", null);
        // com.b has no icon set, so its third element is an empty string rather than base64 data.
        assertEquals(asList("com.b", "beta", ""), icons.get(1));
        byte[] png = Base64.decode((String) icons.get(0).get(2), 0);
        // Bytes 1 to 3 of a PNG signature spell "PNG", which confirms the icon was encoded as PNG.
        assertEquals("PNG", new String(png, 1, 3));
        Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The icon is drawn at 64x64. A solid red ColorDrawable gives red at any pixel, such as
        // (9, 9).
        assertEquals(asList(64, 64, Color.RED), asList(b.getWidth(), b.getHeight(), b.getPixel(9, 9)));
        // Giving com.b an icon afterwards does not change the second result, which shows the icon
        // list is cached from the first call.
        pm.setApplicationIcon("com.b", new ColorDrawable(Color.RED));
        assertEquals(icons, call(a, "listInstalledAppsWithIcons", null));
    }

    @Test
    public void blockedAppsCappedForTrialRestoredAndDiagnosed() {
        MainActivity a = TestDevice.startApp();
        assertEquals(false, ((Map) call(a, "getGuardDiagnostics", null)).get("serviceConnected"));
        // Four entries hold three distinct packages. After the restart only a and b remain, which
        // matches the trial cap of 2 and drops the duplicate a.
        assertEquals(true, call(a, "setBlockedApps", asList("a", "a", "b", "c")));
        a = TestDevice.startApp();
        // Connecting a created AccessGuardService makes the diagnostics report serviceConnected
        // true.
        Console.connect(Robolectric.buildService(AccessGuardService.class).create().get());
        ShadowSettings.setCanDrawOverlays(false);
        Map d = (Map) call(a, "getGuardDiagnostics", null);
        assertEquals(asList(true, false, 2, new HashSet<>(asList("a", "b"))), asList(d.get("serviceConnected"),
                d.get("overlayPermission"), d.get("blockedCount"), new HashSet<>((List) d.get("blockedPackages"))));
        // Once paid, the cap no longer applies, and all three packages are kept in the given
        // order.
        call(a, "setPaid", true);
        call(a, "setBlockedApps", asList("a", "b", "c"));
        assertEquals(asList("a", "b", "c"), ((Map) call(a, "getGuardDiagnostics", null)).get("blockedPackages"));
    }

    @Test
    public void licenceCodesNeverActivateWithoutAMatch() {
        MainActivity a = TestDevice.startApp();
        String code = (String) call(a, "getDeviceCode", null);
        assertTrue(code.matches("[0-9A-F]{8}"));
        // The device code is derived from ANDROID_ID, so writing a new ID yields a different code.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertNotEquals(code, call(a, "getDeviceCode", null));
        // Each malformed or non-matching string returns 0. The string is passed as the assertion
        // message, so a failure names the code that broke.
        for (String c : new String[] {"", " - ", "ABC", "ABCD-EFGH-JKLM", "ABCDEFGHJKLM-1X3", "ABCDEFGHJKLM+12",
                "ABCDEFGHJKLM000", "ABCDEFGHJKLM999", "ABCDEFGHJKLMNOPQ"})
            assertEquals(c, 0, call(a, "validateLicense", c));
        // This string gets -1, a result distinct from the 0 above, and in neither case does paid
        // turn on.
        assertEquals(-1, call(a, "validateLicense", "answerlock-pro"));
        assertEquals(false, ((Map) call(a, "getTrialState", null)).get("paid"));
        assertEquals(false, call(a, "isLicenseRevoked", null));
        // Writing revoked_flag into license_prefs flips isLicenseRevoked, so that method reads
        // this preference.
        a.getSharedPreferences("license_prefs", 0).edit().putBoolean("revoked_flag", true).commit();
        assertEquals(true, call(a, "isLicenseRevoked", null));
    }

    /**
     * Packs paid, dailyBlocksLeft, paidUntilMillis and paidRemainingDays into one list for compact
     * comparison.
     */
    static List trial(MainActivity a) {
        Map m = (Map) call(a, "getTrialState", null);
        return asList(m.get("paid"), m.get("dailyBlocksLeft"), m.get("paidUntilMillis"), m.get("paidRemainingDays"));
    }

    @Test
    public void trialStatePaidAndExpiry() {
        MainActivity a = TestDevice.startApp();
        Map m = (Map) call(a, "getTrialState", null);
        assertEquals(asList(2, 10), asList(m.get("trialMaxApps"), m.get("trialDailyBlocks")));
        // Fresh state: unpaid, 10 blocks left, -1 for the paid-until time and -2 for the remaining
        // days.
        assertEquals(asList(false, 10, -1L, -2), trial(a));
        // With StudyGuard.mode set to 3, dailyBlocksLeft drops from 10 to 7. Setting currentText
        // to "19990101" brings it back to 10.
        StudyGuard.mode = 3;
        assertEquals(7, trial(a).get(1));
        StudyGuard.currentText = "19990101";
        assertEquals(10, trial(a).get(1));
        call(a, "setPaid", true);
        // setPaid(true) without days gives paid true, dailyBlocksLeft -1, paidUntilMillis 0 and
        // paidRemainingDays -1.
        assertEquals(asList(true, -1, 0L, -1), trial(a));
        Map<String, Object> days = new HashMap<>();
        days.put("value", true);
        days.put("days", 30);
        // A map argument carrying days makes a timed licence.
        call(a, "setPaid", days);
        long until = (Long) trial(a).get(2);
        // The expiry lands within a minute of now plus 30 × 86,400,000 ms.
        assertTrue(Math.abs(until - System.currentTimeMillis() - 30 * 86400000L) < 60000);
        // The remaining days read 29 or 30, depending on how the partial day is rounded.
        assertTrue(asList(29, 30).contains(trial(a).get(3)));
        SharedPreferences p = a.getSharedPreferences("guard_prefs", 0);
        // A stored last_seen_wall just past the expiry ends the licence after restart, and the
        // state returns to the fresh values.
        p.edit().putLong("last_seen_wall", until + 1).commit();
        a = TestDevice.startApp();
        assertEquals(asList(false, 10, -1L, -2), trial(a));
        call(a, "setPaid", true);
        call(a, "setPaid", false);
        assertEquals(false, trial(a).get(0));
        // paid true with paid_until_millis at 1000 ms, long past, still reads as unpaid, so the
        // expiry is checked on read.
        p.edit().putBoolean("paid", true).putLong("paid_until_millis", 1000L).commit();
        assertEquals(false, trial(a).get(0));
    }

    @Test
    public void updateCheckAnswersOnTheUiThreadAndUrlOpens() throws Exception {
        MainActivity a = TestDevice.startApp();
        // A one-slot array lets the lambda record which thread ran the reply.
        Thread[] on = {null};
        a.messenger.sendToPlatform(TestDevice.CHANNEL, BinaryMessageCodec.INSTANCE.encodeMethodCall(
                new MethodInvocation("fetchLatestVersion", null)), r -> on[0] = Thread.currentThread());
        // The reply is posted to the main looper, so the loop idles that looper until the reply
        // lands. It gives up after 1500 rounds of 10 ms, about 15 s.
        for (int i = 0; on[0] == null && i < 1500; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertSame(Looper.getMainLooper().getThread(), on[0]);
        // In this environment the version check yields an empty string.
        assertEquals("", call(a, "fetchLatestVersion", null));
        // An empty or null URL returns false. A real URL returns true and starts an ACTION_VIEW
        // intent with that URL as its data.
        assertEquals(false, call(a, "openUpdateUrl", ""));
        assertEquals(false, call(a, "openUpdateUrl", null));
        assertEquals(true, call(a, "openUpdateUrl", "https://files.example/a.apk"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(asList(Intent.ACTION_VIEW, "https://files.example/a.apk"), asList(i.getAction(), i.getDataString()));
    }
}
