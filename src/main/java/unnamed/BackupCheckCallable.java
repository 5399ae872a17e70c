package unnamed;

import java.util.concurrent.Callable;

/**
 * Backs the log up on the log's executor and tells whether a Downloads copy was written.
 */
public final class BackupCheckCallable implements Callable<Boolean> {
    public final int kind;

    public BackupCheckCallable(int kind) {
        this.kind = kind;
    }

    @Override
    public final Boolean call() {
        return DiagnosticLog.backupToDownloads();
    }
}
