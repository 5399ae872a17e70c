package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class ListLookup {

    /** The element at index, or null when the index is outside the list. */
    public static Object getOrNull(List list, int index) {
        return CollectionsKt.getOrNull(list, index);
    }
}
