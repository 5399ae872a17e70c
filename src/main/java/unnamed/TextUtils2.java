package unnamed;

public abstract class TextUtils2 {

    /** Removes every occurrence of chars from text. */
    public static String stripChars(String text, String chars) {
        return text.replace(chars, "");
    }
}
