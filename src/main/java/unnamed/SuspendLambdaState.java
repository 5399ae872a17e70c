package unnamed;

import kotlin.coroutines.Continuation;

public final class SuspendLambdaState extends ContinuationFrame {
    public final SuspendBlock block;
    public int label;

    public SuspendLambdaState(Continuation continuation, SlotOwner slotOwner, SuspendBlock function) {
        super(continuation, slotOwner);
        this.block = function;
    }

    /**
     * Label 0 runs the block once. Label 1 returns the resumed result. Any later call fails with
     * "already completed".
     */
    @Override
    public final Object runStep(Object result) {
        if (this.label != 0) {
            if (this.label == 1) {
                this.label = 2;
                kotlin.a.a(result);
                return result;
            }
            ErrorReporter.fail("This coroutine had already completed");
            return null;
        }
        this.label = 1;
        kotlin.a.a(result);
        // The block must accept exactly one argument, this frame.
        ArityChecks.check(1, this.block);
        return this.block.call(this);
    }
}
