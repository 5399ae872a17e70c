/*
 * Self-rescheduling Runnable that drives one of three polling loops, chosen by kind. Kind 0 checks
 * a GuardForegroundService's accessibility and device-admin state every 15 seconds. Kind 1
 * refreshes the StudyGuard play notification every 5 seconds while time remains. Any other kind
 * keeps a TextView in step with TextClockUpdater every second until the view is detached. Each
 * loop reposts this same object, so one instance drives exactly one loop.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.zenrorel.study_lock.GuardForegroundService;

public final class PollingRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public PollingRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                GuardForegroundService service = (GuardForegroundService) target;
                try {
                    boolean accessEnabled = service.isAccessibilityServiceEnabled();
                    boolean adminActive = service.isAdminActive();
                    // Changes are detected against the flags cached on the service, so logging and
                    // requestBackup happen only on a transition, not on every poll.
                    boolean wasAdminActive = service.adminActive;
                    if (adminActive != wasAdminActive) {
                        DiagnosticLog.log("posture", "设备管理器状态翻转 " + wasAdminActive + " -> " + adminActive + "（停用=可卸载!）");
                        service.adminActive = adminActive;
                        DiagnosticLog.requestBackup();
                    }
                    boolean wasAccessEnabled = service.accessEnabled;
                    // While accessibility is enabled, notification 1002 is cancelled on every
                    // poll. While it is off, showAccessibilityWarning runs on every poll, not only
                    // on the transition.
                    if (accessEnabled) {
                        if (!wasAccessEnabled) {
                            service.accessEnabled = true;
                            DiagnosticLog.log("alert", "无障碍服务已恢复");
                        }
                        ((NotificationManager) service.getSystemService("notification")).cancel(1002);
                    } else {
                        if (wasAccessEnabled) {
                            service.accessEnabled = false;
                            DiagnosticLog.log("alert", "无障碍服务未开启！看门狗持续告警中，拦截失效");
                            DiagnosticLog.requestBackup();
                        }
                        GuardForegroundService.showAccessibilityWarning(service);
                    }
                    // A failing clock refresh is swallowed here so it cannot skip the heartbeat
                    // count below.
                    try {
                        TextClockUpdater.refresh(service);
                    } catch (Exception ignored) {
                    }
                    int count = service.pollCount + 1;
                    service.pollCount = count;
                    // Logs a heartbeat on counts 1, 5, 9 and so on, which is every fourth poll,
                    // about once a minute at the 15-second interval.
                    if (count % 4 == 1) {
                        DiagnosticLog.log("posture", "防线心跳 admin=" + adminActive + " access=" + accessEnabled);
                    }
                } catch (Exception ignored) {
                }
                // Rescheduled outside the try, so the loop keeps running even when a check throws.
                service.handler.postDelayed(this, 15000L);
                return;
            case 1:
                Context context = (Context) target;
                int remainingSeconds = StudyGuard.remainingSeconds();
                StudyGuard.showPlayNotification(context, remainingSeconds);
                // Stops reposting once remainingSeconds is zero or negative, after showing the
                // notification one last time with that value.
                if (remainingSeconds > 0) {
                    StudyGuard.mainHandler.postDelayed(this, 5000L);
                    return;
                }
                return;
            default:
                TextView textView = (TextView) target;
                // Once the view leaves the window, the loop stops. It removes whatever runnable
                // TextClockUpdater.pending holds from the handler and clears that field.
                if (!textView.isAttachedToWindow()) {
                    PollingRunnable pollingRunnable = TextClockUpdater.pending;
                    if (pollingRunnable != null) {
                        TextClockUpdater.handler.removeCallbacks(pollingRunnable);
                    }
                    TextClockUpdater.pending = null;
                    return;
                }
                String currentText = TextClockUpdater.currentText();
                // Sets the text only when it differs, avoiding a redundant update every second.
                if (!StringUtils.equalsNullSafe(textView.getText().toString(), currentText)) {
                    textView.setText(currentText);
                }
                TextClockUpdater.handler.postDelayed(this, 1000L);
                return;
        }
    }
}
