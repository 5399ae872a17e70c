package unnamed;

public abstract class ErrorReporter {

    /** An argument read as a map from something that is no map. */
    public static void report() {
        throw new ClassCastException("Argument is not a map");
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
