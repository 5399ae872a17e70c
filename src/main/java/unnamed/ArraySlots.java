/*
 * Allocates two parallel arrays of the same length n, plain values and ThreadContextElement
 * handlers, both starting empty.
 */
package unnamed;

public final class ArraySlots {
    public final Object[] values;
    public final kotlinx.coroutines.ThreadContextElement[] handlers;

    public ArraySlots(int n, kotlin.coroutines.CoroutineContext owner) {
        this.values = new Object[n];
        this.handlers = new kotlinx.coroutines.ThreadContextElement[n];
    }
}
