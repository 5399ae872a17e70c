package unnamed;

import kotlin.jvm.functions.Function1;

/**
 * Turns one item into its text for joinToString.
 */
public final class TextTransform implements Function1 {
    @Override
    public final Object invoke(Object item) {
        return String.valueOf(item);
    }
}
