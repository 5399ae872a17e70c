package unnamed;

import java.util.concurrent.CancellationException;

public interface CancellableJob extends kotlin.coroutines.CoroutineContext.Element {
    /**
     * Exposes the same Job.Key instance on the interface.
     */
    public static final kotlinx.coroutines.Job.Key KEY = kotlinx.coroutines.Job.Key;

    void cancelWith(CancellationException cause);
}
