package unnamed;

import java.nio.ByteBuffer;

/**
 * Converts one message value to and from bytes.
 */
public interface MessageCodec {
    ByteBuffer encodeMessage(Object message);

    Object decodeMessage(ByteBuffer message);
}
