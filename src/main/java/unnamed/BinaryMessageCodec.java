/*
 * Encodes and decodes method calls and reply envelopes as byte buffers, passing each individual
 * value to StandardValueCodec. A call is the method name followed by its arguments. A reply
 * envelope starts with one byte: 0 for success followed by the result, or 1 for error followed by
 * code, message and details. Encoders write into an ExposedByteStream and copy exactly its used
 * bytes into a new direct ByteBuffer. Decoders switch the buffer to native byte order and reject
 * buffers with bytes left over.
 */
package unnamed;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BinaryMessageCodec implements MethodCallCodec {
    public static final BinaryMessageCodec INSTANCE = new BinaryMessageCodec();

    @Override
    public final ByteBuffer encodeMethodCall(MethodInvocation methodCall) {
        ExposedByteStream stream = new ExposedByteStream();
        StandardValueCodec standardValueCodec = StandardValueCodec.INSTANCE;
        standardValueCodec.writeValue(stream, methodCall.method);
        standardValueCodec.writeValue(stream, methodCall.arguments);
        // Sizing the direct buffer from stream.size() copies only the bytes written, not the
        // stream's spare backing capacity.
        ByteBuffer allocateDirect = ByteBuffer.allocateDirect(stream.size());
        allocateDirect.put(stream.buffer(), 0, stream.size());
        return allocateDirect;
    }

    @Override
    public final ByteBuffer encodeSuccessEnvelope(Object obj) {
        try {
            ExposedByteStream stream = new ExposedByteStream();
            stream.write(0);
            StandardValueCodec.INSTANCE.writeValue(stream, obj);
            ByteBuffer allocateDirect = ByteBuffer.allocateDirect(stream.size());
            allocateDirect.put(stream.buffer(), 0, stream.size());
            return allocateDirect;
        } catch (Throwable error) {
            // Exceptions from the value codec propagate unchanged instead of being wrapped.
            throw sneakyThrow(error);
        }
    }

    @Override
    public final MethodInvocation decodeMethodCall(ByteBuffer byteBuffer) {
        byteBuffer.order(ByteOrder.nativeOrder());
        StandardValueCodec standardValueCodec = StandardValueCodec.INSTANCE;
        Object method = standardValueCodec.readValue(byteBuffer);
        Object arguments = standardValueCodec.readValue(byteBuffer);
        // Both values are consumed before the check, so a non-String method name and trailing
        // bytes end in the same corruption error.
        if ((method instanceof String) && !byteBuffer.hasRemaining()) {
            return new MethodInvocation((String) method, arguments);
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    @Override
    public final Object decodeMessage(ByteBuffer byteBuffer) {
        byteBuffer.order(ByteOrder.nativeOrder());
        // The first byte selects the envelope type. A success envelope with bytes left after its
        // result does not return; it falls through to the error-envelope parsing below.
        byte b = byteBuffer.get();
        if (b == 0) {
            Object result = StandardValueCodec.INSTANCE.readValue(byteBuffer);
            if (!byteBuffer.hasRemaining()) {
                return result;
            }
        } else if (b != 1) {
            throw new IllegalArgumentException("Envelope corrupted");
        }
        StandardValueCodec standardValueCodec = StandardValueCodec.INSTANCE;
        Object code = standardValueCodec.readValue(byteBuffer);
        Object message = standardValueCodec.readValue(byteBuffer);
        Object details = standardValueCodec.readValue(byteBuffer);
        // The code must be a String and the message a String or null, while details may be any
        // value. A well-formed error envelope never returns; it reaches the caller as a
        // ChannelErrorException.
        if (!(code instanceof String) || (message != null && !(message instanceof String)) || byteBuffer.hasRemaining()) {
            throw new IllegalArgumentException("Envelope corrupted");
        }
        throw new ChannelErrorException((String) code, (String) message, details);
    }

    @Override
    public final ByteBuffer encodeErrorEnvelopeWithStack(String message, String stackTrace) {
        try {
            ExposedByteStream stream = new ExposedByteStream();
            stream.write(1);
            StandardValueCodec standardValueCodec = StandardValueCodec.INSTANCE;
            // Writes the fixed code "error", the message, null details and then the stack trace as
            // a fourth value, so this envelope holds one value more than encodeErrorEnvelope
            // writes.
            standardValueCodec.writeValue(stream, "error");
            standardValueCodec.writeValue(stream, message);
            standardValueCodec.writeValue(stream, null);
            standardValueCodec.writeValue(stream, stackTrace);
            ByteBuffer allocateDirect = ByteBuffer.allocateDirect(stream.size());
            allocateDirect.put(stream.buffer(), 0, stream.size());
            return allocateDirect;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @Override
    public final ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        try {
            ExposedByteStream stream = new ExposedByteStream();
            stream.write(1);
            StandardValueCodec standardValueCodec = StandardValueCodec.INSTANCE;
            standardValueCodec.writeValue(stream, code);
            standardValueCodec.writeValue(stream, message);
            // A Throwable detail is sent as its stack trace text from Log.getStackTraceString, and
            // any other detail is written as given.
            if (details instanceof Throwable) {
                standardValueCodec.writeValue(stream, Log.getStackTraceString((Throwable) details));
            } else {
                standardValueCodec.writeValue(stream, details);
            }
            ByteBuffer allocateDirect = ByteBuffer.allocateDirect(stream.size());
            allocateDirect.put(stream.buffer(), 0, stream.size());
            return allocateDirect;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows any throwable unchanged, checked ones included.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no check happens and the original throwable is
        // thrown as is. The declared RuntimeException return lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
