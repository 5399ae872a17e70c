/*
 * Continuation state machine that drives a one-argument suspend block through label values 0, 1
 * and 2.
 */
package unnamed;

import kotlin.coroutines.Continuation;

public final class SuspendLambdaState extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public final kotlin.jvm.functions.Function1 block;
    public int label;

    public SuspendLambdaState(Continuation continuation, kotlin.coroutines.CoroutineContext context, kotlin.jvm.functions.Function1 function) {
        super(continuation, context);
        this.block = function;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        if (this.label != 0) {
            if (this.label == 1) {
                this.label = 2;
                kotlin.ResultKt.throwOnFailure(result);
                return result;
            }
            ErrorReporter.fail("This coroutine had already completed");
            return null;
        }
        // label becomes 1 before the block runs, so a later resume of this continuation returns
        // the block's result and sets label 2; any call after that fails.
        this.label = 1;
        kotlin.ResultKt.throwOnFailure(result);
        kotlin.jvm.internal.TypeIntrinsics.beforeCheckcastToFunctionOfArity(this.block, 1);
        return this.block.invoke(this);
    }
}
