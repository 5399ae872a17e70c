/*
 * Holds one volatile flag so that a write on one thread is seen on others.
 */
package unnamed;

public final class StartupGate {
    public volatile boolean confirmed;

    public final void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }
}
