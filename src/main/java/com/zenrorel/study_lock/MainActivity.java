/*
 * Main entry activity. On create it registers GuardChannelHandler on the
 * "com.zenrorel.study_lock/guard" method channel, stores the application context in
 * StudyGuard.hostContext, restores guard state and starts GuardForegroundService, dropping any
 * failures. The static instance refers to this activity only between onResume and onPause. A
 * startup_test_popup extra, whether on the launch intent or a new intent, writes "passed" to
 * guard_prefs. getLaunchableApps returns other apps as package/label entries sorted by
 * LabelComparator. openAutoStartSettings tries a device-maker-specific list of settings screens,
 * then falls back to the app details screen or the main settings screen.
 */
package com.zenrorel.study_lock;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.ArrayUtils;
import unnamed.BaseActivity;
import unnamed.CollectionUtils;
import unnamed.GuardChannelHandler;
import unnamed.LabelComparator;
import unnamed.MethodChannel;
import unnamed.NotificationHelper;
import unnamed.StringUtils;
import unnamed.StudyGuard;
import unnamed.TextClockUpdater;
import unnamed.TextHelper;

public final class MainActivity extends BaseActivity {
    public final ConcurrentHashMap packageCache = new ConcurrentHashMap();
    /**
     * Volatile, so a read from another thread sees the latest value of the current resumed
     * activity or null.
     */
    public static volatile MainActivity instance;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        new MethodChannel(messenger, "com.zenrorel.study_lock/guard").setMethodCallHandler(new GuardChannelHandler(this));
        // The application context is stored instead of the activity, so the reference does not
        // hold this activity after it is destroyed.
        StudyGuard.hostContext = getApplicationContext();
        StudyGuard.restoreState(getApplicationContext());
        try {
            Intent foregroundIntent = new Intent(this, GuardForegroundService.class);
            // API 26 and up start the service through NotificationHelper.startServiceCompat, and
            // older versions call startService directly. Any exception is swallowed so onCreate
            // still reaches the steps below.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationHelper.startServiceCompat(this, foregroundIntent);
            } else {
                startService(foregroundIntent);
            }
        } catch (Exception e) {
        }
        try {
            TextClockUpdater.refresh(this);
        } catch (Exception e) {
        }
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("startup_test_popup", false)) {
            // apply() writes the value in the background without blocking onCreate.
            getSharedPreferences("guard_prefs", MODE_PRIVATE).edit().putString("startup_test_result", "passed").apply();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        instance = this;
    }

    @Override
    public final void onPause() {
        // Clears the field only if it still points here. A newer MainActivity may already have
        // resumed and set itself, and clearing unconditionally would erase that.
        if (instance == this) {
            instance = null;
        }
        super.onPause();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so a later getIntent() returns this one and not the launch
        // intent.
        setIntent(intent);
        if (intent.getBooleanExtra("startup_test_popup", false)) {
            getSharedPreferences("guard_prefs", MODE_PRIVATE).edit().putString("startup_test_result", "passed").apply();
        }
    }

    public final List getLaunchableApps() {
        PackageManager pm = getPackageManager();
        ArrayList tmp = new ArrayList();
        try {
            // From API 30 the list comes from launcher activities, so any app with a launcher
            // entry is included, system apps too. Below 30, installed apps are filtered by
            // FLAG_SYSTEM. This app's own package is left out in both branches.
            if (Build.VERSION.SDK_INT >= 30) {
                Intent query = new Intent("android.intent.action.MAIN");
                query.addCategory("android.intent.category.LAUNCHER");
                List<ResolveInfo> activities = pm.queryIntentActivities(query, 0);
                for (ResolveInfo info : activities) {
                    String packageName = info.activityInfo.packageName;
                    if (!StringUtils.equalsNullSafe(packageName, getPackageName())) {
                        CharSequence label = info.loadLabel(pm);
                        String name;
                        // If there is no label, the package name is used as the display name.
                        if (label == null || (name = label.toString()) == null) {
                            name = packageName;
                        }
                        // Each entry is built from the two-element array {package name, label}.
                        tmp.add(ArrayUtils.to(new String[]{packageName, name}));
                    }
                }
            } else {
                List<ApplicationInfo> installed = pm.getInstalledApplications(0);
                for (ApplicationInfo app : installed) {
                    // Below API 30, FLAG_SYSTEM excludes preinstalled system apps.
                    if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !StringUtils.equalsNullSafe(app.packageName, getPackageName())) {
                        CharSequence label = app.loadLabel(pm);
                        String name;
                        if (label == null || (name = label.toString()) == null) {
                            name = app.packageName;
                        }
                        tmp.add(ArrayUtils.to(new String[]{app.packageName, name}));
                    }
                }
            }
            LabelComparator comparator = new LabelComparator();
            // Lists of zero or one entry need no sorting and are returned through
            // CollectionUtils.toList.
            if (tmp.size() <= 1) {
                return CollectionUtils.toList(tmp);
            }
            Object[] sorted = tmp.toArray(new Object[0]);
            if (sorted.length > 1) {
                Arrays.sort(sorted, comparator);
            }
            // Arrays.asList gives a fixed-size list backed by the sorted array.
            return Arrays.asList(sorted);
        } catch (Exception e) {
            // Any failure while querying or loading labels yields an empty list and never an
            // exception.
            return java.util.Collections.EMPTY_LIST;
        }
    }

    public final boolean openAutoStartSettings() {
        String manufacturer = Build.MANUFACTURER;
        // Locale.ROOT keeps the lowercasing independent of the device locale. For example,
        // "HUAWEI" always becomes "huawei", which the contains checks below expect.
        String m = manufacturer.toLowerCase(Locale.ROOT);
        ArrayList<Intent> intents = new ArrayList<>();
        // Each device-maker family gets its own ordered list of candidate screens. Any other maker
        // gets only this app's details screen.
        if (TextHelper.containsText(m, "huawei") || TextHelper.containsText(m, "honor")) {
            intents.add(new Intent().setComponent(new ComponentName("com.huawei.android.settings", "com.huawei.android.settings.applications.startupsettings.StartupAppControlActivity")));
            intents.add(new Intent().setComponent(new ComponentName("com.android.settings", "com.android.settings.applications.startupsettings.StartupAppControlActivity")));
            intents.add(new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")));
            intents.add(new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupAppControlActivity")));
            intents.add(new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")));
            intents.add(new Intent().setComponent(new ComponentName("com.hihonor.android.settings", "com.hihonor.android.settings.applications.startupsettings.StartupAppControlActivity")));
            intents.add(new Intent().setComponent(new ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity")));
            intents.add(new Intent().setComponent(new ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.appcontrol.activity.StartupAppControlActivity")));
            intents.add(new Intent("android.settings.SETTINGS"));
        } else if (TextHelper.containsText(m, "vivo") || TextHelper.containsText(m, "iqoo")) {
            intents.add(new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")));
            intents.add(new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity")));
            intents.add(new Intent("android.settings.APPLICATION_SETTINGS"));
            intents.add(new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManagerActivity")));
            intents.add(new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.safeguard.PurviewTabActivity")));
            // Added only when the package resolves to a launch intent, meaning it is installed.
            Intent launchIntentForPackage = getPackageManager().getLaunchIntentForPackage("com.iqoo.secure");
            if (launchIntentForPackage != null) {
                intents.add(launchIntentForPackage);
            }
        } else {
            Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri intentUri = Uri.parse("package:" + getPackageName());
            intents.add(details.setData(intentUri));
        }
        // Try the vendor-specific screens in order, stopping at the first one that opens
        for (Intent intent : intents) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // The first screen that starts ends the search with true. A missing component
                // throws, and the loop moves on to the next candidate.
                return true;
            } catch (Exception e) {
            }
        }
        // Reached only when every candidate failed. It tries the app details screen, then the main
        // settings screen, and returns false only if both fail.
        boolean opened = false;
        try {
            Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri intentUri = Uri.parse("package:" + getPackageName());
            startActivity(details.setData(intentUri));
            opened = true;
        } catch (Exception e) {
            try {
                startActivity(new Intent("android.settings.SETTINGS"));
                opened = true;
            } catch (Exception ignored) {
            }
        }
        return opened;
    }
}
