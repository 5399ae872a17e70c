package unnamed;

import java.util.Comparator;
import java.util.List;

/**
 * Orders [package, label] entries by label, ignoring case.
 */
public final class LabelComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        return String.CASE_INSENSITIVE_ORDER.compare((String) ((List) a).get(1), (String) ((List) b).get(1));
    }
}
