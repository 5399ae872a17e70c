/*
 * Turns the framework's reply to a key event into a handled flag for the listener. A non-empty
 * buffer counts as handled when its first byte is non-zero. A null or empty reply reports false,
 * and a null reply also logs a warning.
 */
package unnamed;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class KeyEmbedderReplyHandler implements ReplyCallback {
    public final KeyEventListener callback;

    public KeyEmbedderReplyHandler(KeyEventListener keyEventListener) {
        this.callback = keyEventListener;
    }

    @Override
    public final void onReply(ByteBuffer byteBuffer) {
        boolean handled = false;
        if (byteBuffer != null) {
            ((Buffer) byteBuffer).rewind();
            if (byteBuffer.capacity() != 0) {
                handled = byteBuffer.get() != 0;
            }
        } else {
            Log.w("KeyEmbedderResponder", "A null reply was received when sending a key event to the framework.");
        }
        this.callback.onResult(handled);
    }
}
