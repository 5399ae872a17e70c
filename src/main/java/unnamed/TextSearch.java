package unnamed;

import kotlin.text.StringsKt;

public abstract class TextSearch {

    /** The first index of text at or after start, or -1. */
    public static int indexOf(CharSequence source, String text, int start, boolean ignoreCase) {
        return StringsKt.indexOf(source, text, start, ignoreCase);
    }
}
