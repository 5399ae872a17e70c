package unnamed;

import java.io.Reader;

import kotlin.io.TextStreamsKt;

public abstract class TextReading {

    /** Reads the reader to its end; the caller closes it. */
    public static String readText(Reader reader) {
        return TextStreamsKt.readText(reader);
    }
}
