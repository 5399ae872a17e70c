package unnamed;

import java.nio.ByteBuffer;

/**
 * A named channel whose messages are values converted by a MessageCodec.
 */
public final class ChannelEndpoint {
    public final Messenger messenger;
    public final String name;
    public final MessageCodec codec;

    public ChannelEndpoint(Messenger messenger, String name, MessageCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /** Sends message; listener, when given, receives the decoded reply. */
    public final void send(Object message, ReplyListener listener) {
        messenger.send(name, codec.encodeMessage(message), listener == null ? null : new ReplyCallback() {
            @Override
            public void onReply(ByteBuffer reply) {
                listener.onReply(codec.decodeMessage(reply));
            }
        });
    }
}
