package unnamed;

import java.nio.ByteBuffer;

/**
 * Carries binary messages over named channels between the platform side and the Dart side.
 */
public interface Messenger {
    /** Sends a message; callback, when given, receives the reply, null when nobody handled it. */
    void send(String channel, ByteBuffer message, ReplyCallback callback);

    /** Sets the handler of incoming messages on channel; null removes it. */
    void setMessageHandler(String channel, MessageHandler handler);
}
