package unnamed;

public interface KeyEventListener {
    /** Whether the framework handled the key event. */
    void onResult(boolean handled);
}
