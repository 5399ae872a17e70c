package unnamed;

/**
 * Answers a method call with a value, posted to the thread that must answer.
 */
public final class DeliverTask implements Runnable {
    public final int kind;
    public final MethodResult result;
    public final Object value;

    public DeliverTask(int kind, MethodResult result, Object value) {
        this.kind = kind;
        this.result = result;
        this.value = value;
    }

    @Override
    public final void run() {
        result.success(value);
    }
}
