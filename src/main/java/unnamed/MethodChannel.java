package unnamed;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * A named channel of method calls, coded by BinaryMessageCodec: the handler's answer goes back as a
 * success or error envelope, a null reply for a method it does not implement, and an error
 * envelope for an exception it throws.
 */
public final class MethodChannel {
    public final Messenger messenger;
    public final String name;
    public final MethodCallCodec codec = BinaryMessageCodec.INSTANCE;

    public MethodChannel(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public final void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new MessageHandler() {
            @Override
            public void onMessage(ByteBuffer message, ReplyCallback reply) {
                MethodInvocation call = codec.decodeMethodCall(message);
                try {
                    handler.onMethodCall(call, new MethodResult() {
                        @Override
                        public void success(Object result) {
                            reply.onReply(codec.encodeSuccessEnvelope(result));
                        }

                        @Override
                        public void error(String code, String errorMessage, Object details) {
                            reply.onReply(codec.encodeErrorEnvelope(code, errorMessage, details));
                        }

                        @Override
                        public void notImplemented() {
                            reply.onReply(null);
                        }
                    });
                } catch (RuntimeException e) {
                    Log.e("MethodChannel#" + name, "Failed to handle method call", e);
                    reply.onReply(codec.encodeErrorEnvelopeWithStack(e.getMessage(), Log.getStackTraceString(e)));
                }
            }
        });
    }
}
