/*
 * Holds two named kotlinx marker symbols and formats an object's identity hash code as lowercase
 * hexadecimal.
 */
package unnamed;

import kotlinx.coroutines.internal.Symbol;

public abstract class EmptyState {
    public static final Symbol EMPTY = new Symbol("EMPTY");
    public static final Symbol UNDECIDED = new Symbol("UNDECIDED");

    public static String hashCodeHex(Object obj) {
        return Integer.toHexString(System.identityHashCode(obj));
    }
}
