/*
 * Connects a host UI channel to Android platform actions and to the static guard state kept in
 * StudyGuard, LicenseUtils, LockOverlay and AccessGuardService. onMethodCall picks a branch by
 * method name and reads loosely typed arguments, falling back to a default when a type does not
 * match. It then changes static fields, persists settings to the "guard_prefs" or "license_prefs"
 * SharedPreferences, and answers through MethodResult, with notImplemented for names that match no
 * case. Slow work such as listing installed apps or fetching the latest version runs on a new
 * thread that is handed the result object. onReply serves another role: it unpacks the "handled"
 * flag from a JSON reply and passes it to a listener reached through a second handler's target.
 */
package unnamed;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import com.zenrorel.study_lock.AccessGuardService;
import com.zenrorel.study_lock.GuardDeviceAdminReceiver;
import com.zenrorel.study_lock.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class GuardChannelHandler implements ReplyListener, MethodCallHandler {
    /**
     * Its runtime type depends on which interface is in use. onMethodCall casts it to
     * MainActivity, while onReply casts it to another GuardChannelHandler whose own target must be
     * a KeyEventListener. An instance built with the wrong kind of target fails with
     * ClassCastException on the first call.
     */
    public final Object target;

    public GuardChannelHandler(Object target) {
        this.target = target;
    }

    @Override
    public void onReply(Object reply) {
        // The listener sits two hops away: this handler's target is another handler, and that
        // handler's target receives the result.
        GuardChannelHandler handler = (GuardChannelHandler) this.target;
        // A null reply or a failed unpack leaves this false, so the listener is still told exactly
        // once, with "not handled".
        boolean handled = false;
        if (reply != null) {
            try {
                // getBoolean throws JSONException when the key is missing or not a boolean, which
                // is logged and leaves handled false. A reply that is not a JSONObject throws
                // ClassCastException, which is not caught here.
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventListener) handler.target).onResult(handled);
    }

    @Override
    public void onMethodCall(MethodInvocation methodCall, MethodResult result) {
        // Shared fallback for setBlockedApps: it stands in for a missing list argument and for a
        // trimmed list with no entries.
        List emptyList = java.util.Collections.EMPTY_LIST;
        MainActivity mainActivity = (MainActivity) this.target;
        String method = methodCall.method;
        // The hash only narrows the choice to one case, and the equals check inside each case
        // confirms the exact name. A name whose hash matches but whose text differs breaks out to
        // notImplemented at the end. A new method needs its own case labelled with the exact
        // String.hashCode of its name.
        switch (method.hashCode()) {
            case -2120949572:
                if (method.equals("openUpdateUrl")) {
                    Object args = methodCall.arguments;
                    // A null or non-String argument becomes the empty string, which is reported as
                    // false without any attempt to launch.
                    String url = args instanceof String ? (String) args : null;
                    if (url == null) {
                        url = "";
                    }
                    boolean opened = true;
                    if (url.length() != 0) {
                        try {
                            // The intent carries FLAG_ACTIVITY_NEW_TASK. Any exception, for
                            // example when no activity can handle the URI, is reported as false
                            // rather than thrown to the channel.
                            mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Exception e) {
                            opened = false;
                        }
                    } else {
                        opened = false;
                    }
                    result.success(Boolean.valueOf(opened));
                    return;
                }
                break;
            case -2118048019:
                if (method.equals("startStartupTest")) {
                    boolean started;
                    try {
                        // The pending marker and its timestamp are written before the app leaves
                        // the foreground. Unless the entry changes from "pending" within 6000 ms,
                        // getStartupTestResult later turns it into "failed".
                        mainActivity.getSharedPreferences("guard_prefs", Context.MODE_PRIVATE).edit().putString("startup_test_result", "pending").putLong("startup_test_at", System.currentTimeMillis()).apply();
                        started = true;
                        // The delayed runnable is posted 1200 ms ahead on the main looper, and
                        // only then is the task moved back. If any step throws, the reply is
                        // false, but the pending marker may already have been written.
                        new Handler(Looper.getMainLooper()).postDelayed(new DispatchRunnable(1, mainActivity), 1200L);
                        mainActivity.moveTaskToBack(true);
                    } catch (Exception e) {
                        started = false;
                    }
                    result.success(Boolean.valueOf(started));
                    return;
                }
                break;
            case -1937247159:
                if (method.equals("setGuardActive")) {
                    Object args = methodCall.arguments;
                    // A missing or non-Boolean argument counts as false, so this branch ends the
                    // session rather than starting one.
                    Boolean active = args instanceof Boolean ? (Boolean) args : null;
                    if (active != null ? active.booleanValue() : false) {
                        // Starting cancels any running countdown and sets both studying and
                        // blocked. The guard is therefore locked at once, with no play period.
                        StudyGuard.cancelCountdown();
                        StudyGuard.studying = true;
                        StudyGuard.blocked = true;
                    } else {
                        StudyGuard.stopSession();
                    }
                    result.success(true);
                    return;
                }
                break;
            case -1812638025:
                if (method.equals("fetchLatestVersion")) {
                    // The task is given the result and must answer it. This branch returns without
                    // replying.
                    new Thread(new ListLoaderTask(mainActivity, result)).start();
                    return;
                }
                break;
            case -1789342494:
                if (method.equals("getGuardState")) {
                    // A snapshot of the static session flags. remainingSec comes from
                    // StudyGuard.remainingSeconds, and quizRequested is only read here, not
                    // cleared (consumeQuizRequest clears it).
                    result.success(MapBuilder.of(new Pair[] {
                            new Pair("active", Boolean.valueOf(StudyGuard.studying)),
                            new Pair("locked", Boolean.valueOf(StudyGuard.blocked)),
                            new Pair("remainingSec", StudyGuard.remainingSeconds()),
                            new Pair("controlEnabled", Boolean.valueOf(StudyGuard.controlEnabled)),
                            new Pair("quizRequested", Boolean.valueOf(StudyGuard.quizRequested)) }));
                    return;
                }
                break;
            case -1396665210:
                if (method.equals("listInstalledAppsWithIcons")) {
                    // The trailing argument is 1 here and 0 in listInstalledApps, and that is the
                    // only difference between the two calls.
                    new Thread(new ListLoaderTask(result, mainActivity, 1)).start();
                    return;
                }
                break;
            case -1361689881:
                if (method.equals("isLicenseRevoked")) {
                    // Defaults to false when the key was never written. An accepted code in
                    // validateLicense writes it back to false.
                    result.success(Boolean.valueOf(mainActivity.getSharedPreferences("license_prefs", 0).getBoolean("revoked_flag", false)));
                    return;
                }
                break;
            case -1028062020:
                if (method.equals("setBlockedApps")) {
                    Object args = methodCall.arguments;
                    List list = args instanceof List ? (List) args : null;
                    Iterable items = list == null ? emptyList : list;
                    ArrayList<String> packageNames = new ArrayList<>();
                    for (Object item : items) {
                        String packageName = item != null ? item.toString() : null;
                        if (packageName != null) {
                            packageNames.add(packageName);
                        }
                    }
                    Set set = CollectionUtils.toSet(packageNames);
                    // Without a paid license the set is cut to its first two entries in the set's
                    // own iteration order. For example, {a, b, c} keeps whichever two the iterator
                    // yields first. Sets of two or fewer pass through unchanged.
                    if (!StudyGuard.paid) {
                        // Trial users may block at most two apps
                        List limited;
                        if (2 < set.size()) {
                            ArrayList firstTwo = new ArrayList<>(2);
                            limited = firstTwo;
                            Iterator iterator = set.iterator();
                            int count = 0;
                            while (iterator.hasNext()) {
                                firstTwo.add(iterator.next());
                                if (++count == 2) {
                                    break;
                                }
                            }
                            int size = firstTwo.size();
                            if (size == 0) {
                                limited = emptyList;
                            } else if (size == 1) {
                                limited = ListUtils.listOf(firstTwo.get(0));
                            }
                        } else {
                            limited = CollectionUtils.toList(set);
                        }
                        set = CollectionUtils.toSet(limited);
                    }
                    // The static field is replaced before the write, so code reading
                    // StudyGuard.blockedPackages sees the new set at once. apply() writes to disk
                    // in the background.
                    StudyGuard.blockedPackages = set;
                    mainActivity.getSharedPreferences("guard_prefs", 0).edit().putStringSet("blocked_packages", StudyGuard.blockedPackages).apply();
                    result.success(true);
                    return;
                }
                break;
            case -797077508:
                if (method.equals("getBrandName")) {
                    // Returns the raw Build.MANUFACTURER string, with no normalisation of case.
                    result.success(Build.MANUFACTURER);
                    return;
                }
                break;
            case -789361516:
                if (method.equals("getBadgeEnabled")) {
                    result.success(Boolean.valueOf(StudyGuard.badgeEnabled));
                    return;
                }
                break;
            case -782064418:
                if (method.equals("consumeQuizRequest")) {
                    // Read and clear: a second call returns false until something sets the flag
                    // again. The log line is written only when a pending request was actually
                    // consumed.
                    boolean requested = StudyGuard.quizRequested;
                    StudyGuard.quizRequested = false;
                    if (requested) {
                        DiagnosticLog.log("quiz", "\u6d88\u8d39\u300c\u53bb\u7b54\u9898\u89e3\u9501\u300d\u8bf7\u6c42");
                    }
                    result.success(Boolean.valueOf(requested));
                    return;
                }
                break;
            case -741041692:
                if (method.equals("setStartupConfirmed")) {
                    Object args = methodCall.arguments;
                    Boolean confirmed = args instanceof Boolean ? (Boolean) args : null;
                    // A missing or non-Boolean argument stores false. The static field is set
                    // before the preference, so an exception in the write still leaves the field
                    // changed while answering false.
                    boolean startupConfirmed = confirmed != null ? confirmed.booleanValue() : false;
                    try {
                        StudyGuard.startupConfirmed = startupConfirmed;
                        mainActivity.getSharedPreferences("guard_prefs", Context.MODE_PRIVATE).edit().putBoolean("startup_confirmed", startupConfirmed).apply();
                        result.success(true);
                        return;
                    } catch (Exception e) {
                        result.success(false);
                        return;
                    }
                }
                break;
            case -559770452:
                if (method.equals("endGuardSession")) {
                    // Same effect as setGuardActive with false.
                    StudyGuard.stopSession();
                    result.success(true);
                    return;
                }
                break;
            case -396329006:
                if (method.equals("setLockTask")) {
                    Object args = methodCall.arguments;
                    Boolean lock = args instanceof Boolean ? (Boolean) args : null;
                    // A missing argument stops lock task mode. An exception from either platform
                    // call is answered with false.
                    boolean lockTask = lock != null ? lock.booleanValue() : false;
                    try {
                        if (lockTask) {
                            mainActivity.startLockTask();
                        } else {
                            mainActivity.stopLockTask();
                        }
                        result.success(true);
                        return;
                    } catch (Exception e) {
                        result.success(false);
                        return;
                    }
                }
                break;
            case -285266398:
                if (method.equals("sendAppToBackground")) {
                    // A failure to stop lock task mode is ignored on purpose, so that moving the
                    // task back still runs and the call still reports true.
                    try {
                        mainActivity.stopLockTask();
                    } catch (Exception e) {
                    }
                    mainActivity.moveTaskToBack(true);
                    result.success(true);
                    return;
                }
                break;
            case -43634442:
                if (method.equals("getStartupTestResult")) {
                    SharedPreferences prefs = mainActivity.getSharedPreferences("guard_prefs", Context.MODE_PRIVATE);
                    String testResult = "none";
                    // A missing key yields "none", and a null string from the store is also
                    // treated as "none".
                    String string = prefs.getString("startup_test_result", "none");
                    if (string != null) {
                        testResult = string;
                    }
                    long startedAt = prefs.getLong("startup_test_at", 0L);
                    // A pending test older than 6000 ms is turned into "failed" and persisted. For
                    // example, if it started at T, a query at T+7000 gives 7000 > 6000, so the
                    // result is "failed". At exactly T+6000 it stays "pending".
                    if (testResult.equals("pending") && System.currentTimeMillis() - startedAt > 6000L) {
                        prefs.edit().putString("startup_test_result", "failed").apply();
                        testResult = "failed";
                    }
                    result.success(testResult);
                    return;
                }
                break;
            case 121391008:
                if (method.equals("setBadgeEnabled")) {
                    Object args = methodCall.arguments;
                    Boolean enabled = args instanceof Boolean ? (Boolean) args : null;
                    // Unlike the other boolean setters here, a missing argument defaults to true.
                    boolean badgeEnabled = enabled != null ? enabled.booleanValue() : true;
                    try {
                        StudyGuard.badgeEnabled = badgeEnabled;
                        mainActivity.getSharedPreferences("guard_prefs", Context.MODE_PRIVATE).edit().putBoolean("badge_enabled", badgeEnabled).apply();
                        // Runs after both the static field and the preference are updated, so it
                        // sees the new value.
                        TextClockUpdater.refresh(mainActivity);
                        result.success(true);
                        return;
                    } catch (Exception e) {
                        result.success(false);
                        return;
                    }
                }
                break;
            case 162298641:
                if (method.equals("getTrialState")) {
                    // The license is checked first so that paid and paidUntilMillis are current
                    // for this snapshot.
                    StudyGuard.checkLicense(mainActivity);
                    Pair paidPair = new Pair("paid", Boolean.valueOf(StudyGuard.paid));
                    int dailyBlocksLeft;
                    if (StudyGuard.paid) {
                        // -1 marks that a paid license has no daily block limit.
                        dailyBlocksLeft = -1;
                    } else {
                        Context context = StudyGuard.appContext;
                        // The day key uses StudyGuard.trustedTime when appContext is set, and
                        // falls back to the wall clock otherwise.
                        String today = DateFormat.format("yyyyMMdd", context != null ? StudyGuard.trustedTime(context) : System.currentTimeMillis()).toString();
                        // A new day resets the used-block counter in static state, so this getter
                        // also updates state. With mode at 3 on the same day, the reply is 10 - 3
                        // = 7.
                        if (!StringUtils.equalsNullSafe(today, StudyGuard.currentText)) {
                            StudyGuard.currentText = today;
                            StudyGuard.mode = 0;
                        }
                        dailyBlocksLeft = 10 - StudyGuard.mode;
                    }
                    Pair blocksLeftPair = new Pair("dailyBlocksLeft", Integer.valueOf(dailyBlocksLeft));
                    Pair maxAppsPair = new Pair("trialMaxApps", Integer.valueOf(2));
                    Pair dailyBlocksPair = new Pair("trialDailyBlocks", Integer.valueOf(10));
                    Pair paidUntilPair = new Pair("paidUntilMillis", Long.valueOf(StudyGuard.paidUntilMillis));
                    // The value is -2 when unpaid and -1 when paid with no expiry stored.
                    // Otherwise it is the whole days left, truncated toward zero: an expiry 2.5
                    // days ahead gives 216000000 / 86400000 = 2. An expiry already in the past
                    // gives zero or a negative value.
                    int paidRemainingDays = !StudyGuard.paid ? -2 : StudyGuard.paidUntilMillis == 0L ? -1 : (int) ((StudyGuard.paidUntilMillis - StudyGuard.trustedTime(mainActivity)) / 86400000L);
                    result.success(MapBuilder.of(new Pair[] { paidPair, blocksLeftPair, maxAppsPair, dailyBlocksPair, paidUntilPair,
                            new Pair("paidRemainingDays", Integer.valueOf(paidRemainingDays)) }));
                    return;
                }
                break;
            case 364958145:
                if (method.equals("getGuardStatus")) {
                    AccessibilityManager accessibilityManager = (AccessibilityManager) mainActivity.getSystemService("accessibility");
                    List<AccessibilityServiceInfo> enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
                    boolean accessibilityActive = false;
                    // The result stays false when no enabled service belongs to this package with
                    // a name ending in "AccessGuardService".
                    if (!enabledServices.isEmpty()) {
                        for (AccessibilityServiceInfo serviceInfo : enabledServices) {
                            if (StringUtils.equalsNullSafe(serviceInfo.getResolveInfo().serviceInfo.packageName, mainActivity.getPackageName())) {
                                String serviceName = serviceInfo.getResolveInfo().serviceInfo.name;
                                if (serviceName.endsWith("AccessGuardService")) {
                                    // The first matching service decides; it only counts while its heartbeat is recent
                                    accessibilityActive = System.currentTimeMillis() - StudyGuard.lastSeenTime < 20000L;
                                    break;
                                }
                            }
                        }
                    }
                    // Device admin status is checked against this app's own
                    // GuardDeviceAdminReceiver component.
                    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) mainActivity.getSystemService("device_policy");
                    boolean adminActive = devicePolicyManager.isAdminActive(new ComponentName(mainActivity, GuardDeviceAdminReceiver.class));
                    boolean canDrawOverlays = Settings.canDrawOverlays(mainActivity);
                    PowerManager powerManager = (PowerManager) mainActivity.getSystemService("power");
                    // True when this package is exempt from battery optimisation.
                    boolean ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(mainActivity.getPackageName());
                    result.success(MapBuilder.of(new Pair[] {
                            new Pair("accessibility", Boolean.valueOf(accessibilityActive)),
                            new Pair("deviceAdmin", Boolean.valueOf(adminActive)),
                            new Pair("overlay", Boolean.valueOf(canDrawOverlays)),
                            new Pair("battery", Boolean.valueOf(ignoringBatteryOptimizations)) }));
                    return;
                }
                break;
            case 410762827:
                if (method.equals("validateLicense")) {
                    Object args = methodCall.arguments;
                    String input = args instanceof String ? (String) args : null;
                    if (input == null) {
                        input = "";
                    }
                    List validYears = LicenseUtils.validYears;
                    // Dashes and spaces are removed, and the text is upper-cased under Locale.ROOT
                    // so that locale-specific case rules do not change letters. For example,
                    // "abcd-efgh ijkl" becomes "ABCDEFGHIJKL".
                    String normalizeInput = TextUtils2.stripChars(TextUtils2.stripChars(input, "-"), " ").toUpperCase(Locale.ROOT);
                    int licenseType = 0;
                    // Each match assigns licenseType and jumps out of this labelled block. A
                    // result of 0 means no match.
                    validation: {
                        if (normalizeInput.length() == 0) {
                            licenseType = 0;
                        } else if (normalizeInput.equals(TextUtils2.stripChars("ANSWERLOCK-PRO", "-"))) {
                            licenseType = -1;
                        } else {
                            String deviceCode = LicenseUtils.deviceCode(mainActivity);
                            // A 15-character code is a 12-character signature plus a 3-character
                            // serial. For example, "XXXXXXXXXXXX042" splits into the signature and
                            // "042".
                            if (normalizeInput.length() == 15) {
                                String signature = normalizeInput.substring(0, 12);
                                String suffix = normalizeInput.substring(12);
                                // Parse the suffix as a decimal int; stays null on malformed input or overflow
                                Integer serial = null;
                                int length = suffix.length();
                                // A labelled block, so that any malformed character or overflow
                                // leaves serial null by breaking out.
                                parsing:
                                if (length != 0) {
                                    char first = suffix.charAt(0);
                                    // Digits build up as a negative number, so this lower bound
                                    // allows up to MAX_VALUE for positive input. A leading '-'
                                    // widens it to MIN_VALUE.
                                    int limit = -Integer.MAX_VALUE;
                                    boolean negative;
                                    int index;
                                    // The characters '+' and '-' sort below '0'. A sign alone, or
                                    // any other character below '0', is rejected.
                                    if (first < '0') {
                                        if (length == 1) {
                                            break parsing;
                                        }
                                        if (first == '+') {
                                            negative = false;
                                        } else if (first == '-') {
                                            negative = true;
                                            limit = Integer.MIN_VALUE;
                                        } else {
                                            break parsing;
                                        }
                                        index = 1;
                                    } else {
                                        negative = false;
                                        index = 0;
                                    }
                                    // Accumulates negatively; the bound is tightened on first need
                                    int limitBeforeMultiply = -59652323;
                                    int value = 0;
                                    for (; index < length; index++) {
                                        // Character.digit with radix 10 also accepts non-ASCII
                                        // decimal digits. Any non-digit aborts parsing.
                                        int digit = Character.digit((int) suffix.charAt(index), 10);
                                        if (digit < 0) {
                                            break parsing;
                                        }
                                        // When the value first falls below the sentinel, the bound
                                        // is tightened to limit / 10 and checked again. A second
                                        // drop below the tightened bound means multiplying by 10
                                        // would overflow.
                                        if (value < limitBeforeMultiply) {
                                            if (limitBeforeMultiply != -59652323) {
                                                break parsing;
                                            }
                                            limitBeforeMultiply = limit / 10;
                                            if (value < limitBeforeMultiply) {
                                                break parsing;
                                            }
                                        }
                                        value *= 10;
                                        // Checks that subtracting this digit stays within the
                                        // limit before doing it.
                                        if (value < limit + digit) {
                                            break parsing;
                                        }
                                        value -= digit;
                                    }
                                    // Worked example for "042": 0 → 0 → -4 → -42, and negating
                                    // gives a serial of 42. With "-05", value -5 is kept as -5 and
                                    // then fails the range check.
                                    serial = negative ? value : -value;
                                }
                                if (serial != null) {
                                    int serialNumber = serial;
                                    // Only serials from 1 to 999 go on, so "000" or a negative
                                    // serial leaves licenseType 0.
                                    if (serialNumber >= 1 && serialNumber <= 999) {
                                        Iterator yearIterator = validYears.iterator();
                                        while (yearIterator.hasNext()) {
                                            int years = ((Number) yearIterator.next()).intValue();
                                            // The serial is embedded as a plain int, so "042" is
                                            // signed as ":42". The first year in validYears whose
                                            // encoding matches wins, and years * 365 days is
                                            // passed to checkCode. One year gives 365 days.
                                            if (signature.equals(LicenseUtils.encode(deviceCode + ":Y" + years + ":" + serialNumber))) {
                                                licenseType = LicenseUtils.checkCode(mainActivity, normalizeInput, years * 365);
                                                break validation;
                                            }
                                        }
                                        // Tried only after no yearly code matched. A weekly code
                                        // passes 7 days.
                                        if (signature.equals(LicenseUtils.encode(deviceCode + ":W:" + serialNumber))) {
                                            licenseType = LicenseUtils.checkCode(mainActivity, normalizeInput, 7);
                                        }
                                    }
                                }
                            } else if (normalizeInput.length() == 12) {
                                // A 12-character code has no serial. It is tried in this order:
                                // each yearly encoding, then the weekly one, then the bare device
                                // code, which passes -1 to checkCode. The first match wins.
                                Iterator yearIterator = validYears.iterator();
                                while (yearIterator.hasNext()) {
                                    int years = ((Number) yearIterator.next()).intValue();
                                    if (normalizeInput.equals(LicenseUtils.encode(deviceCode + ":Y" + years))) {
                                        licenseType = LicenseUtils.checkCode(mainActivity, normalizeInput, years * 365);
                                        break validation;
                                    }
                                }
                                if (normalizeInput.equals(LicenseUtils.encode(deviceCode.concat(":W")))) {
                                    licenseType = LicenseUtils.checkCode(mainActivity, normalizeInput, 7);
                                } else if (normalizeInput.equals(LicenseUtils.encode(deviceCode))) {
                                    licenseType = LicenseUtils.checkCode(mainActivity, normalizeInput, -1);
                                }
                            }
                        }
                    }
                    if (licenseType > 0) {
                        String stripChars = TextUtils2.stripChars(TextUtils2.stripChars(input, "-"), " ");
                        Locale locale = Locale.ROOT;
                        String licenseCode = stripChars.toUpperCase(locale);
                        if (licenseCode.length() != 0) {
                            String masterCode = TextUtils2.stripChars(TextUtils2.stripChars("ANSWERLOCK-PRO", "-"), " ").toUpperCase(locale);
                            if (!licenseCode.equals(masterCode)) {
                                mainActivity.getSharedPreferences("license_prefs", 0).edit().putString("license_code", licenseCode).putLong("last_check_ok_at", StudyGuard.trustedTime(mainActivity)).putBoolean("revoked_flag", false).apply();
                            }
                        }
                    }
                    // The checkCode result, or 0 or -1 from the branches above, is returned
                    // unchanged.
                    result.success(Integer.valueOf(licenseType));
                    return;
                }
                break;
            case 482925913:
                if (method.equals("getDeviceCode")) {
                    // This is the same device code that validateLicense embeds in each encoded
                    // string.
                    result.success(LicenseUtils.deviceCode(mainActivity));
                    return;
                }
                break;
            case 683712550:
                if (method.equals("setControlEnabled")) {
                    Object args = methodCall.arguments;
                    Boolean enabled = args instanceof Boolean ? (Boolean) args : null;
                    // A missing argument disables control. Either way any allowance window is
                    // cleared, and disabling also ends the session.
                    boolean controlEnabled = enabled != null ? enabled.booleanValue() : false;
                    try {
                        StudyGuard.controlEnabled = controlEnabled;
                        mainActivity.getSharedPreferences("guard_prefs", Context.MODE_PRIVATE).edit().putBoolean("control_enabled", controlEnabled).apply();
                        if (controlEnabled) {
                            StudyGuard.allowUntilMillis = 0L;
                        } else {
                            StudyGuard.allowUntilMillis = 0L;
                            StudyGuard.stopSession();
                        }
                        // The tracking fields of AccessGuardService are cleared after the toggle
                        // so that values recorded before it are not carried over.
                        TextClockUpdater.refresh(mainActivity);
                        AccessGuardService.selfStayStart = 0L;
                        AccessGuardService.lastSelfLockTime = 0L;
                        AccessGuardService.lastEventPackage = null;
                        AccessGuardService.lastEventElapsed = 0L;
                        result.success(true);
                        return;
                    } catch (Exception e) {
                        result.success(false);
                        return;
                    }
                }
                break;
            case 730785419:
                if (method.equals("startUnlockCountdown")) {
                    Object args = methodCall.arguments;
                    Number minutesArg = args instanceof Number ? (Number) args : null;
                    // A missing argument means 0 minutes, so the countdown runnable is posted with
                    // no delay.
                    int minutes = minutesArg != null ? minutesArg.intValue() : 0;
                    boolean started = false;
                    Context context = StudyGuard.hostContext;
                    // Without a host context nothing changes and the reply is false.
                    if (context != null) {
                        // Opens a play period: studying stays true while blocked is cleared and
                        // the overlay is hidden.
                        StudyGuard.cancelCountdown();
                        StudyGuard.studying = true;
                        StudyGuard.blocked = false;
                        LockOverlay.hideOverlay();
                        // The long literal keeps the multiplication in long arithmetic. For
                        // example, 15 minutes gives 900000 ms.
                        long durationMillis = minutes * 60000L;
                        StudyGuard.endAtMillis = System.currentTimeMillis() + durationMillis;
                        DiagnosticLog.log("play", "\u542f\u52a8\u73a9\u800d endAtMillis=" + StudyGuard.endAtMillis + " minutes=" + minutes);
                        // The end time is persisted through the host context, not the activity.
                        context.getSharedPreferences("guard_prefs", Context.MODE_PRIVATE).edit().putLong("end_at_millis", StudyGuard.endAtMillis).apply();
                        StudyGuard.cancelTick();
                        StudyGuard.pendingTick = new PollingRunnable(1, context);
                        StudyGuard.mainHandler.post(StudyGuard.pendingTick);
                        StudyGuard.mainHandler.postDelayed(StudyGuard.pendingCountdown = new GuardDelayedRunnable(context, 1), durationMillis);
                        started = true;
                    }
                    result.success(Boolean.valueOf(started));
                    return;
                }
                break;
            case 743119118:
                if (method.equals("listInstalledApps")) {
                    new Thread(new ListLoaderTask(result, mainActivity, 0)).start();
                    return;
                }
                break;
            case 755215217:
                if (method.equals("getBadgeAlpha")) {
                    // Returns whatever value is currently held in the static field.
                    result.success(StudyGuard.badgeAlpha);
                    return;
                }
                break;
            case 797208981:
                if (method.equals("dismissGuardOverlay")) {
                    try {
                        // An exception while hiding is answered with false instead of propagating.
                        LockOverlay.hideOverlay();
                        result.success(true);
                        return;
                    } catch (Exception e) {
                        result.success(false);
                        return;
                    }
                }
                break;
            case 802686168:
                if (method.equals("getStartupConfirmed")) {
                    result.success(Boolean.valueOf(StudyGuard.startupConfirmed));
                    return;
                }
                break;
            case 885026587:
                if (method.equals("allowSystemSettings")) {
                    Object args = methodCall.arguments;
                    Number minutesArg = args instanceof Number ? (Number) args : null;
                    // A non-Number argument defaults to 10 minutes. The allowance is granted
                    // before the launch, so it stays in place even when the settings screen fails
                    // to open.
                    StudyGuard.grantAllowance(minutesArg != null ? minutesArg.intValue() : 10);
                    try {
                        mainActivity.startActivity(new Intent("android.settings.SETTINGS"));
                        result.success(true);
                        return;
                    } catch (Exception e) {
                        result.success(false);
                        return;
                    }
                }
                break;
            case 1280433086:
                if (method.equals("openGuardSettings")) {
                    Object args = methodCall.arguments;
                    Object permissionValue = null;
                    // A null argument leaves permission null, which leads to the app details page.
                    // For any type other than a Map or a JSONObject, ErrorReporter.report() runs
                    // and the method returns without answering result.
                    if (args != null) {
                        if (args instanceof Map) {
                            permissionValue = ((Map) args).get("permission");
                        } else if (args instanceof JSONObject) {
                            permissionValue = ((JSONObject) args).opt("permission");
                        } else {
                            ErrorReporter.report();
                            return;
                        }
                    }
                    // A "permission" value that is not a String throws ClassCastException here,
                    // outside the try.
                    String permission = (String) permissionValue;
                    // grantAllowance is called with 10 first and then with 5 on each of the two
                    // paths below.
                    StudyGuard.grantAllowance(10);
                    boolean opened = false;
                    opening: {
                        try {
                            if (StringUtils.equalsNullSafe(permission, "battery")) {
                                StudyGuard.grantAllowance(5);
                                try {
                                    // If the direct exemption request cannot start, the general
                                    // battery-optimisation list is opened instead.
                                    mainActivity.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + mainActivity.getPackageName())));
                                } catch (Exception e) {
                                    mainActivity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                                }
                            } else {
                                StudyGuard.grantAllowance(5);
                                Intent intent = null;
                                if (permission != null) {
                                    switch (permission) {
                                        case "deviceAdmin": {
                                            // Sets a 120000 ms exemption window, which is two
                                            // minutes from now, before the admin activation screen
                                            // is shown.
                                            StudyGuard.adminExemptUntilMillis = 120000L + System.currentTimeMillis();
                                            DiagnosticLog.log("allow", "\u5f00\u542f\u8bbe\u5907\u7ba1\u7406\u5668\u6fc0\u6d3b\u8c41\u514d 2 \u5206\u949f");
                                            ComponentName componentName = new ComponentName(mainActivity, GuardDeviceAdminReceiver.class);
                                            intent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
                                            // The extras name this app's admin receiver component
                                            // and give the explanation text shown on the
                                            // activation screen.
                                            intent.putExtra("android.app.extra.DEVICE_ADMIN", componentName);
                                            intent.putExtra("android.app.extra.ADD_EXPLANATION", "\u5f00\u542f\u540e\u9632\u6b62\u5b69\u5b50\u5378\u8f7d\u7b54\u9898\u9501");
                                            break;
                                        }
                                        case "overlay":
                                            intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + mainActivity.getPackageName()));
                                            break;
                                        case "accessibility":
                                            intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
                                            break;
                                        // The return value of openAutoStartSettings becomes the
                                        // reply directly, skipping the opened = true assignment
                                        // below.
                                        case "brandStart":
                                            opened = mainActivity.openAutoStartSettings();
                                            break opening;
                                        default:
                                            break;
                                    }
                                }
                                // Covers a null permission and any unrecognised name.
                                if (intent == null) {
                                    intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    intent.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                                }
                                mainActivity.startActivity(intent);
                            }
                        } catch (Exception e) {
                            // Any failure above falls back to the general settings screen. If that
                            // also fails, opened stays false.
                            try {
                                mainActivity.startActivity(new Intent("android.settings.SETTINGS"));
                            } catch (Exception e2) {
                                break opening;
                            }
                        }
                        // Reached after either the requested screen or the fallback screen has
                        // started.
                        opened = true;
                    }
                    result.success(Boolean.valueOf(opened));
                    return;
                }
                break;
            case 1500128660:
                if (method.equals("setSetupComplete")) {
                    Object args = methodCall.arguments;
                    Boolean complete = args instanceof Boolean ? (Boolean) args : null;
                    // A missing argument stores false. TextClockUpdater.refresh runs after both
                    // the field and the preference are set.
                    boolean setupComplete = complete != null ? complete.booleanValue() : false;
                    try {
                        StudyGuard.setupComplete = setupComplete;
                        mainActivity.getSharedPreferences("guard_prefs", Context.MODE_PRIVATE).edit().putBoolean("setup_complete", setupComplete).apply();
                        TextClockUpdater.refresh(mainActivity);
                        result.success(true);
                        return;
                    } catch (Exception e) {
                        result.success(false);
                        return;
                    }
                }
                break;
            case 1529346429:
                if (method.equals("setBadgeAlpha")) {
                    Object args = methodCall.arguments;
                    Number alpha = args instanceof Number ? (Number) args : null;
                    // A non-Number argument falls back to 0.8.
                    float floatValue = alpha != null ? alpha.floatValue() : 0.8f;
                    try {
                        StudyGuard.setBadgeAlpha(mainActivity, floatValue);
                        result.success(true);
                        return;
                    } catch (Exception e) {
                        result.success(false);
                        return;
                    }
                }
                break;
            case 1984860750:
                if (method.equals("setPaid")) {
                    Object args = methodCall.arguments;
                    boolean paid = false;
                    long days;
                    // A Boolean argument sets paid with no duration. A Map supplies "value" and
                    // "days", each falling back to false and 0. Any other type is treated as
                    // unpaid.
                    if (args instanceof Boolean) {
                        paid = (Boolean) args;
                        days = 0L;
                    } else if (args instanceof Map) {
                        Map map = (Map) args;
                        Object value = map.get("value");
                        Boolean paidValue = value instanceof Boolean ? (Boolean) value : null;
                        if (paidValue != null) {
                            paid = paidValue;
                        }
                        Object daysValue = map.get("days");
                        Number daysNumber = daysValue instanceof Number ? (Number) daysValue : null;
                        days = daysNumber != null ? daysNumber.longValue() : 0L;
                    } else {
                        days = 0L;
                    }
                    try {
                        // The expiry is 0 when unpaid or when days ≤ 0; otherwise it is trusted
                        // time plus days * 86400000. For example, 30 days adds 2592000000 ms.
                        StudyGuard.setPaid(mainActivity, paid, !paid || days <= 0L ? 0L : days * 86400000L + StudyGuard.trustedTime(mainActivity));
                        result.success(true);
                        return;
                    } catch (Exception e) {
                        result.success(false);
                        return;
                    }
                }
                break;
            case 2128568637:
                if (method.equals("getGuardDiagnostics")) {
                    // A read-only snapshot of the service and overlay statics. The blocked set is
                    // converted to a list for the reply.
                    result.success(MapBuilder.of(new Pair[] {
                            new Pair("serviceConnected", Boolean.valueOf(AccessGuardService.serviceConnected)),
                            new Pair("lastEventPkg", AccessGuardService.currentPackage),
                            new Pair("lastIntercepted", Boolean.valueOf(AccessGuardService.blockActive)),
                            new Pair("lastBlockMode", AccessGuardService.blockReason),
                            new Pair("overlayPermission", Boolean.valueOf(Settings.canDrawOverlays(mainActivity))),
                            new Pair("overlayError", LockOverlay.lastError),
                            new Pair("lastDismissAction", LockOverlay.dismissAction),
                            new Pair("blockedCount", Integer.valueOf(StudyGuard.blockedPackages.size())),
                            new Pair("blockedPackages", CollectionUtils.toList(StudyGuard.blockedPackages)) }));
                    return;
                }
                break;
        }
        // Reached by any name that matches no case, including one whose hash matched a label but
        // whose text did not.
        result.notImplemented();
    }
}
