package unnamed;

import java.util.concurrent.CancellationException;

public interface CancellableJob extends ContextElement {
    /**
     * Exposes the same JobKey.KEY instance on the interface.
     */
    public static final JobKey KEY = JobKey.KEY;

    void cancelWith(CancellationException cause);
}
