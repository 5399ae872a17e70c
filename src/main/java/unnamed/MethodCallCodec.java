package unnamed;

import java.nio.ByteBuffer;

/**
 * Converts method calls and their success or error replies to and from ByteBuffers.
 */
public interface MethodCallCodec {
    MethodInvocation decodeMethodCall(ByteBuffer byteBuffer);

    Object decodeMessage(ByteBuffer byteBuffer);

    ByteBuffer encodeErrorEnvelope(String message, String stackTrace);

    ByteBuffer encodeErrorEnvelopeWithStack(String code, String message, Object details);

    ByteBuffer encodeMethodCall(MethodInvocation methodCall);

    ByteBuffer encodeSuccessEnvelope(Object obj);
}
