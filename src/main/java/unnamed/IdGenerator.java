/*
 * Holds one static AtomicLong, starting at 0, shared by every user.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

public final class IdGenerator {
    public static final AtomicLong idCounter = new AtomicLong(0L);
}
