package unnamed;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MapBuilder {

    /** A map of the pairs in their given order; a later pair replaces an earlier one's value. */
    public static Map of(Pair[] pairs) {
        LinkedHashMap map = new LinkedHashMap(pairs.length * 2);
        for (Pair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
