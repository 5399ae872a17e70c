/*
 * Settles a single value per instance and gives every caller that same value. The first caller to
 * swap its consensus into the volatile field wins, and later or losing callers adopt the stored
 * value. Subclasses supply the candidate through createConsensus and react through onDecided,
 * which runs on every decide call, not only the winning one.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class AtomicDecider {
    public static final AtomicReferenceFieldUpdater UPDATER = AtomicReferenceFieldUpdater.newUpdater(AtomicDecider.class, Object.class, "_consensus");
    /**
     * Starts as the UNDECIDED marker, and this class never resets it once it has been replaced.
     */
    private volatile Object _consensus = EmptyState.UNDECIDED;

    public abstract kotlinx.coroutines.internal.Symbol createConsensus(Object affected);

    public abstract void onDecided(Object affected, Object decision);

    public final Object decide(Object affected) {
        Object decision = UPDATER.get(this);
        kotlinx.coroutines.internal.Symbol emptyMarker = EmptyState.UNDECIDED;
        if (decision == emptyMarker) {
            decision = createConsensus(affected);
            // Publish our decision unless another thread already set one
            decided: while (true) {
                Object current = UPDATER.get(this);
                if (current == emptyMarker) {
                    while (true) {
                        // The CAS succeeds only while the field still holds the marker. If another
                        // thread has already won, the inner loop exits, and the outer loop rereads
                        // and adopts that thread's value.
                        if (UPDATER.compareAndSet(this, emptyMarker, decision)) {
                            break decided;
                        }
                        if (UPDATER.get(this) != emptyMarker) {
                            break;
                        }
                    }
                } else {
                    decision = current;
                    break;
                }
            }
        }
        onDecided(affected, decision);
        return decision;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + "@" + EmptyState.hashCodeHex(this);
    }
}
