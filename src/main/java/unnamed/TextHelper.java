package unnamed;

import kotlin.text.StringsKt;

public abstract class TextHelper {

    public static boolean containsText(CharSequence source, CharSequence text) {
        return StringsKt.contains(source, text, false);
    }

    /** The first maxLength characters, or the whole text when it is shorter. */
    public static String truncateText(String text, int maxLength) {
        return StringsKt.take(text, maxLength);
    }
}
