package unnamed;

import com.zenrorel.study_lock.AccessGuardService;

/**
 * Kind 0 checks the foreground once; kind 1 is the keep-alive loop: heartbeat and floating
 * settings-window suppression every 350 ms while it is the service's keep-alive task.
 */
public final class ServiceTask implements Runnable {
    public final AccessGuardService service;
    public final int kind;

    public ServiceTask(AccessGuardService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            String pkg = service.findForegroundPackage();
            if (pkg != null) {
                service.onForegroundChanged(pkg);
            }
            return;
        }
        StudyGuard.lastSeenTime = System.currentTimeMillis();
        AccessGuardService.suppressSettingsWindow(service);
        if (service.keepAliveTask == this) {
            service.secondaryHandler.postDelayed(this, 350L);
        }
    }
}
