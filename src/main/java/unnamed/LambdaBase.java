/*
 * Base for Kotlin lambdas taking no arguments; passes arity 0 to Lambda.
 */
package unnamed;

public abstract class LambdaBase extends kotlin.jvm.internal.Lambda implements kotlin.jvm.internal.FunctionBase {
    protected LambdaBase() {
        super(0);
    }
}
