/*
 * Contract for encoding method calls and their success or error envelopes into byte buffers and
 * decoding them back, as BinaryMessageCodec implements it.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface MethodCallCodec {
    MethodInvocation decodeMethodCall(ByteBuffer byteBuffer);

    Object decodeMessage(ByteBuffer byteBuffer);

    ByteBuffer encodeErrorEnvelopeWithStack(String message, String stackTrace);

    ByteBuffer encodeErrorEnvelope(String code, String message, Object details);

    ByteBuffer encodeMethodCall(MethodInvocation methodCall);

    ByteBuffer encodeSuccessEnvelope(Object obj);
}
