package unnamed;

/**
 * The answer to one method call; exactly one of the three is called, once.
 */
public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
