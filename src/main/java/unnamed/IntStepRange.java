/*
 * Immutable stepped int range whose last value the constructor snaps to the final element actually
 * reached from first, so iteration can stop on exact equality. Emptiness depends on the sign of
 * the step. All empty ranges compare equal and hash to -1, and iteration hands the three values to
 * IntStepIterator.
 */
package unnamed;

import java.util.Iterator;

public final class IntStepRange implements Iterable {
    public final int first;
    public final int last;
    public final int step;

    static {
        // The instance is discarded, so the only effect is running the constructor once at class
        // load.
        new IntStepRange(1, 0, 1);
    }

    public IntStepRange(int first, int last, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        if (step == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }
        this.first = first;
        // Move the end onto the last value actually reachable from the start
        if (step > 0) {
            if (first < last) {
                // Subtracts the difference between the two ends' remainders, each normalized to
                // 0..step-1. For 0..10 step 3 the remainders are 1 and 0, so diff is 1 and last
                // becomes 9, giving 0, 3, 6, 9.
                int endMod = last % step;
                int endRem = endMod < 0 ? endMod + step : endMod;
                int startMod = first % step;
                int diff = (endRem - (startMod < 0 ? startMod + step : startMod)) % step;
                last -= diff < 0 ? diff + step : diff;
            }
        } else {
            if (step >= 0) {
                throw new IllegalArgumentException("Step is zero.");
            }
            if (first > last) {
                // Mirror case for a negative step, where last is raised onto the grid. For 10 down
                // to 1 step -4, the remainders are 2 and 1, diff is 1 and last becomes 2, giving
                // 10, 6, 2. Negation cannot overflow because Integer.MIN_VALUE was rejected.
                int stride = -step;
                int startMod = first % stride;
                int startRem = startMod < 0 ? startMod + stride : startMod;
                int endMod = last % stride;
                int diff = (startRem - (endMod < 0 ? endMod + stride : endMod)) % stride;
                last += diff < 0 ? diff + stride : diff;
            }
        }
        this.last = last;
        this.step = step;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof IntStepRange)) {
            return false;
        }
        // All empty ranges are equal. Otherwise first, last and step are compared.
        if (!isEmpty() || !((IntStepRange) obj).isEmpty()) {
            IntStepRange other = (IntStepRange) obj;
            if (this.first != other.first || this.last != other.last || this.step != other.step) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        // Non-empty ranges hash only first and last, so ranges that differ only in step may
        // collide while still being unequal.
        return (this.first * 31) + this.last;
    }

    public final boolean isEmpty() {
        return this.step > 0 ? this.first > this.last : this.first < this.last;
    }

    @Override
    public final Iterator iterator() {
        return new IntStepIterator(this.first, this.last, this.step);
    }

    @Override
    public final String toString() {
        return this.first + ".." + this.last;
    }
}
