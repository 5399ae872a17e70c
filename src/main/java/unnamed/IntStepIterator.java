/*
 * Iterates from first to last by a step, boxing each int. The last value passed in must lie on the
 * step grid, because iteration stops only when the current value equals it exactly.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntStepIterator implements Iterator {
    public final int finalElement;
    public boolean hasNext;
    public final int increment;
    public int next;

    public IntStepIterator(int first, int last, int step) {
        this.increment = step;
        this.finalElement = last;
        boolean hasElements = true;
        // A positive step with first > last, or a non-positive step with first < last, gives an
        // empty iterator. Next then starts at last, so the first call to next() throws.
        if (step <= 0 ? first < last : first > last) {
            hasElements = false;
        }
        this.hasNext = hasElements;
        this.next = hasElements ? first : last;
    }

    @Override
    public final boolean hasNext() {
        return this.hasNext;
    }

    @Override
    public final Object next() {
        int value = this.next;
        // Values before the end advance by the step. Reaching the end clears hasNext instead of
        // stepping past it, so no addition overflows when the end is Integer.MAX_VALUE.
        if (value != this.finalElement) {
            this.next = this.increment + value;
        } else {
            if (!this.hasNext) {
                throw new NoSuchElementException();
            }
            this.hasNext = false;
        }
        return Integer.valueOf(value);
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
