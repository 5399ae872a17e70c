package unnamed;

import java.nio.ByteBuffer;

/**
 * Converts one message value to and from bytes.
 */
public interface MessageCodec2 {
    ByteBuffer encodeMessage(Object message);

    Object decodeMessage(ByteBuffer message);
}
