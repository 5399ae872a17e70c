package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public abstract class CollectionUtils {

    /** A read-only copy in iteration order. */
    public static java.util.List toList(Iterable items) {
        return CollectionsKt.toList(items);
    }

    /** Keeps the given order and drops repeats. */
    public static Set setOf(Object[] items) {
        return new LinkedHashSet(Arrays.asList(items));
    }

    public static Set toSet(Iterable items) {
        return CollectionsKt.toSet(items);
    }

    /**
     * defaults is Kotlin's default-argument mask: bit 1 leaves the prefix out, bit 2 the postfix and
     * bit 5 the transform; the list is never cut.
     */
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix,
            Function1 transform, int defaults) {
        return CollectionsKt.joinToString(items, separator, (defaults & 2) != 0 ? "" : prefix,
                (defaults & 4) != 0 ? "" : postfix, -1, "...", (defaults & 32) != 0 ? null : transform);
    }
}
