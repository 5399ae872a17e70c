package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import kotlin.io.FilesKt;

public abstract class FileTextUtils {

    /** Replaces the file's content with text. */
    public static void writeFileText(File file, String text, Charset charset) {
        FilesKt.writeText(file, text, charset);
    }

    /** Writes text to the stream without closing it. */
    public static void writeStreamText(OutputStream stream, String text, Charset charset) throws IOException {
        stream.write(text.getBytes(charset));
    }
}
