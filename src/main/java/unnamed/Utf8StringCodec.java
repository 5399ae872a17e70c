/*
 * Converts between Java Strings and UTF-8 bytes in ByteBuffers for the message channel, mapping
 * null to null in both directions.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * A message codec using UTF-8 encoded String messages.
 */
public final class Utf8StringCodec implements MessageCodec {
    public static final Charset UTF8 = Charset.forName("UTF8");
    public static final Utf8StringCodec INSTANCE = new Utf8StringCodec();

    @Override
    public final ByteBuffer encodeMessage(Object str) {
        return encodeString((String) str);
    }

    @Override
    public final Object decodeMessage(ByteBuffer byteBuffer) {
        return decodeString(byteBuffer);
    }

    /**
     * Decodes remaining() bytes, straight from the backing array starting at arrayOffset when
     * there is one; otherwise it first copies them out, which advances the buffer's position.
     */
    public static String decodeString(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        int limit = message.remaining();
        byte[] bytesToDecode;
        int offset;
        if (message.hasArray()) {
            bytesToDecode = message.array();
            offset = message.arrayOffset();
        } else {
            bytesToDecode = new byte[limit];
            message.get(bytesToDecode);
            offset = 0;
        }
        return new String(bytesToDecode, offset, limit, UTF8);
    }

    public static ByteBuffer encodeString(String message) {
        if (message == null) {
            return null;
        }
        // The direct buffer is sized to the exact byte count; for example, "héllo" needs 6 bytes
        // because é takes 2 in UTF-8.
        byte[] bytesToEncode = message.getBytes(UTF8);
        ByteBuffer encoded = ByteBuffer.allocateDirect(bytesToEncode.length);
        encoded.put(bytesToEncode);
        return encoded;
    }
}
