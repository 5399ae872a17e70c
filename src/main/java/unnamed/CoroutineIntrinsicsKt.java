/*
 * Exposes Kotlin's COROUTINE_SUSPENDED marker through a static getter, plus an empty annotations
 * holder method.
 */
package unnamed;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

public abstract class CoroutineIntrinsicsKt extends CoroutineIntrinsicsBase {
    public static Object getCOROUTINE_SUSPENDED() {
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }

    public static void getCOROUTINE_SUSPENDED$annotations() {
    }
}
