/*
 * Stand-in for the Flutter engine's message router between the platform side and the Dart side,
 * which can't run here. Each side registers its handlers; a message sent by one side reaches the
 * other side's handler as a fresh buffer holding the bytes from 0 to the sender's position. With
 * no handler on the channel the reply is null.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MessageBridge implements Messenger {
    public final Map<String, MessageHandler> platformHandlers = new ConcurrentHashMap<>();
    public final Map<String, MessageHandler> dartHandlers = new ConcurrentHashMap<>();

    /** Platform side to Dart side. */
    @Override
    public final void send(String channel, ByteBuffer message, ReplyCallback callback) {
        deliver(dartHandlers.get(channel), message, callback);
    }

    @Override
    public final void setMessageHandler(String channel, MessageHandler handler) {
        register(platformHandlers, channel, handler);
    }

    /** Dart side to platform side. */
    public final void sendToPlatform(String channel, ByteBuffer message, ReplyCallback callback) {
        deliver(platformHandlers.get(channel), message, callback);
    }

    public final void setDartMessageHandler(String channel, MessageHandler handler) {
        register(dartHandlers, channel, handler);
    }

    private static void register(Map<String, MessageHandler> handlers, String channel, MessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    private static void deliver(MessageHandler handler, ByteBuffer message, ReplyCallback callback) {
        if (handler == null) {
            if (callback != null) {
                callback.onReply(null);
            }
            return;
        }
        handler.onMessage(copy(message), new ReplyCallback() {
            @Override
            public void onReply(ByteBuffer reply) {
                if (callback != null) {
                    callback.onReply(copy(reply));
                }
            }
        });
    }

    private static ByteBuffer copy(ByteBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        ByteBuffer written = buffer.duplicate();
        written.flip();
        ByteBuffer fresh = ByteBuffer.allocateDirect(written.remaining());
        fresh.put(written);
        fresh.flip();
        return fresh;
    }
}
