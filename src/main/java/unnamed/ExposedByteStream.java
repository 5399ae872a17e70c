package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * A byte stream whose internal buffer can be read without a copy; only the first size() bytes count.
 */
public final class ExposedByteStream extends ByteArrayOutputStream {
    public final byte[] buffer() {
        return buf;
    }
}
