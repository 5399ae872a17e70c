/*
 * Value holder for a list of display features whose equality and hash come from the list. Only an
 * instance of exactly this class can compare equal.
 */
package unnamed;

import java.util.List;

public final class DisplayFeaturesLayout {
    public final List displayFeatures;

    public DisplayFeaturesLayout(List list) {
        this.displayFeatures = list;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !DisplayFeaturesLayout.class.equals(obj.getClass())) {
            return false;
        }
        return this.displayFeatures.equals(((DisplayFeaturesLayout) obj).displayFeatures);
    }

    @Override
    public final int hashCode() {
        return this.displayFeatures.hashCode();
    }

    @Override
    public final String toString() {
        // Formats the list with a ", " separator inside a WindowLayoutInfo prefix and suffix.
        return CollectionUtils.joinToString(this.displayFeatures, ", ", "WindowLayoutInfo{ DisplayFeatures[", "] }", null, 56);
    }
}
