/*
 * Runnable that performs one of four unrelated actions, chosen by the kind passed at construction,
 * on a target that must match that kind. Kind 0 takes an EngineInitTask, 1 a MainActivity, 2 a
 * StartupGate, and any other value a ProcessLifecycleMonitor. A target of the wrong type fails
 * with ClassCastException when run.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.zenrorel.study_lock.MainActivity;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                ((EngineInitTask) target).loader.flutterJni.prefetchDefaultFontManager();
                return;
            case 1:
                MainActivity activity = (MainActivity) target;
                try {
                    // If an instance is already set, the startup check is stored as "failed" in
                    // guard_prefs. Otherwise the activity is launched with the startup_test_popup
                    // extra, with flags that reorder an existing instance to the front. Any
                    // exception is swallowed.
                    if (MainActivity.instance != null) {
                        activity.getSharedPreferences("guard_prefs", Context.MODE_PRIVATE).edit().putString("startup_test_result", "failed").apply();
                    } else {
                        Intent intent = new Intent(activity, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("startup_test_popup", true);
                        activity.startActivity(intent);
                    }
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 2:
                ((StartupGate) target).setConfirmed(false);
                return;
            default:
                ProcessLifecycleMonitor processLifecycleMonitor = (ProcessLifecycleMonitor) target;
                androidx.lifecycle.LifecycleRegistry registry = processLifecycleMonitor.registry;
                // With no resumed activities, the monitor dispatches ON_PAUSE and records that a
                // resume is pending. ON_STOP follows only when nothing is started either and that
                // flag is set.
                if (processLifecycleMonitor.resumedCount == 0) {
                    processLifecycleMonitor.resumePending = true;
                    registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE);
                }
                if (processLifecycleMonitor.startedCount == 0 && processLifecycleMonitor.resumePending) {
                    registry.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP);
                    processLifecycleMonitor.resumed = true;
                    return;
                }
                return;
        }
    }
}
