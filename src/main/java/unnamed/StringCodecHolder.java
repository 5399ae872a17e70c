/*
 * A MessageCodec over org.json: encodeMessage wraps the value, quotes a bare string so it stays
 * valid JSON, and encodes the text as UTF-8; decodeMessage parses that text back with JSONTokener.
 * Null passes through as null in both directions.
 */
package unnamed;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON values carried as UTF-8 text.
 */
public final class StringCodecHolder implements MessageCodec {
    public static final StringCodecHolder CODEC = new StringCodecHolder();

    @Override
    public final ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        Object wrapped = JSONObject.wrap(message);
        // The string hi is sent as "hi", quotes included, while a map is sent as its JSON object
        // text.
        return Utf8StringCodec.encodeString(wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped));
    }

    @Override
    public final Object decodeMessage(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        try {
            return new JSONTokener(Utf8StringCodec.decodeString(message)).nextValue();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }
}
