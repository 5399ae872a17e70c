/*
 * Receives a raw reply as a ByteBuffer through one callback.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface ReplyCallback {
    void onReply(ByteBuffer reply);
}
