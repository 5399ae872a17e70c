package unnamed;

import java.util.Objects;

public abstract class StringUtils {

    /** Equality where two nulls are equal and one null is not. */
    public static boolean equalsNullSafe(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
