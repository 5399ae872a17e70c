/*
 * Drains a sequence into a list, asking for its iterator only once. It returns the shared empty
 * list for no elements, ListUtils.listOf for exactly one, and a new ArrayList otherwise.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class IterableUtils extends IterableUtilsBase {
    public static final List toList(kotlin.sequences.Sequence sequence) {
        Iterator it = sequence.iterator();
        if (!it.hasNext()) {
            return java.util.Collections.EMPTY_LIST;
        }
        Object next = it.next();
        if (!it.hasNext()) {
            return ListUtils.listOf(next);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(next);
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        return arrayList;
    }
}
