package unnamed;

import java.nio.ByteBuffer;

public interface MessageHandler {
    /** Handles one message; reply must be called once, with null when there is no answer. */
    void onMessage(ByteBuffer message, ReplyCallback reply);
}
