/*
 * Lets a coroutine suspend until _state stops holding EmptyState.EMPTY: await parks its
 * continuation in _state by compare-and-set, or resumes at once if any other value is there.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlin.Unit;

public final class SuspendGate {
    public static final AtomicReferenceFieldUpdater stateUpdater = AtomicReferenceFieldUpdater.newUpdater(SuspendGate.class, Object.class, "_state");
    private volatile Object _state;

    public final Object await(kotlin.coroutines.Continuation continuation) {
        kotlinx.coroutines.CancellableContinuationImpl cancellableContinuation = new kotlinx.coroutines.CancellableContinuationImpl(kotlin.coroutines.intrinsics.IntrinsicsKt.intercepted(continuation), 1);
        cancellableContinuation.initCancellability();
        // Loops only when the compare-and-set fails yet _state reads back as EMPTY, so the choice
        // is retried against a fresh value.
        while (true) {
            AtomicReferenceFieldUpdater atomicReferenceFieldUpdater = stateUpdater;
            kotlinx.coroutines.internal.Symbol emptyMarker = EmptyState.EMPTY;
            if (atomicReferenceFieldUpdater.compareAndSet(this, emptyMarker, cancellableContinuation)) {
                break;
            }
            if (atomicReferenceFieldUpdater.get(this) != emptyMarker) {
                cancellableContinuation.resumeWith(Unit.INSTANCE);
                break;
            }
        }
        Object n = cancellableContinuation.getResult();
        CoroutineIntrinsicsKt.getCOROUTINE_SUSPENDED();
        // getResult yields COROUTINE_SUSPENDED while the parked continuation awaits a resume, and
        // that marker is passed up so the caller suspends; otherwise Unit is returned.
        return n == CoroutineIntrinsicsKt.getCOROUTINE_SUSPENDED() ? n : Unit.INSTANCE;
    }
}
