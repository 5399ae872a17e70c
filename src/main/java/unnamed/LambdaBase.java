package unnamed;

public abstract class LambdaBase extends ArityBase implements FunctionType {
    protected LambdaBase() {
        // Every subclass has arity zero.
        super(0);
    }
}
