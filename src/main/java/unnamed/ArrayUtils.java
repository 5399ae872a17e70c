package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class ArrayUtils {

    /** A fixed-size list view of the array. */
    public static List to(Object[] items) {
        return Arrays.asList(items);
    }
}
