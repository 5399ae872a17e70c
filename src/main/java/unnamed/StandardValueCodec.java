/*
 * writeValue recurses through lists and maps, writing each element with its own type byte, so
 * nested values round-trip; readValue mirrors it with one switch on the type byte. Strings, byte
 * arrays, lists and maps carry a 4-byte size before their content, and readSize refuses a negative
 * size or one larger than the bytes left. Numbers and sizes use the platform's byte order, so data
 * written on a little-endian device reads wrongly on a big-endian one.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes and reads single values as a type byte and its content, numbers and sizes in native byte
 * order: null, Boolean, Integer, Long, Float or Double (read back as Double), String, byte[], List
 * and Map.
 */
public final class StandardValueCodec {
    /**
     * Shared instance; the codec keeps no state, only constants.
     */
    public static final StandardValueCodec INSTANCE = new StandardValueCodec();
    public static final byte NULL = 0;
    public static final byte TRUE = 1;
    public static final byte FALSE = 2;
    public static final byte INT = 3;
    public static final byte LONG = 4;
    /**
     * Float values use this code too, widened to double, which is why a Float reads back as a
     * Double.
     */
    public static final byte DOUBLE = 6;
    public static final byte STRING = 7;
    public static final byte BYTES = 8;
    public static final byte LIST = 12;
    public static final byte MAP = 13;

    public final void writeValue(ExposedByteStream stream, Object value) {
        if (value == null) {
            stream.write(NULL);
        } else if (value instanceof Boolean) {
            stream.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            stream.write(INT);
            // The buffer is in native order, so on a little-endian device the int 1 is written as
            // the bytes 01 00 00 00.
            writeBytes(stream, order(ByteBuffer.allocate(4)).putInt(((Number) value).intValue()).array());
        } else if (value instanceof Long) {
            stream.write(LONG);
            writeBytes(stream, order(ByteBuffer.allocate(8)).putLong((Long) value).array());
        } else if (value instanceof Float || value instanceof Double) {
            stream.write(DOUBLE);
            writeBytes(stream, order(ByteBuffer.allocate(8)).putDouble(((Number) value).doubleValue()).array());
        } else if (value instanceof String) {
            stream.write(STRING);
            // The size is the UTF-8 byte count, not the char count: "é" is one char but is written
            // as size 2 followed by its two bytes.
            writeSized(stream, ((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            stream.write(BYTES);
            writeSized(stream, (byte[]) value);
        } else if (value instanceof List) {
            List list = (List) value;
            stream.write(LIST);
            // The count of elements, not of bytes, precedes the elements; each element then
            // carries its own type byte.
            writeSize(stream, list.size());
            for (Object item : list) {
                writeValue(stream, item);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            stream.write(MAP);
            writeSize(stream, map.size());
            // Entries go out in the map's own iteration order, and readValue rebuilds them into a
            // LinkedHashMap that keeps that order.
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeValue(stream, entry.getKey());
                writeValue(stream, entry.getValue());
            }
        } else {
            // Any other type, such as Character or an int[], is refused rather than written.
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    /** Reads one value at the buffer's position; a short or unknown value is refused. */
    public final Object readValue(ByteBuffer buffer) {
        // Sets the caller's buffer to native order to match writeValue; the buffer keeps this
        // order after the call.
        buffer.order(ByteOrder.nativeOrder());
        // An empty buffer has no type byte, so it is refused here with the same message as corrupt
        // data.
        if (!buffer.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        byte type = buffer.get();
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return Boolean.TRUE;
            case FALSE:
                return Boolean.FALSE;
            case INT:
                return buffer.getInt();
            case LONG:
                return buffer.getLong();
            case DOUBLE:
                return buffer.getDouble();
            case STRING:
                return new String(readBytes(buffer), StandardCharsets.UTF_8);
            case BYTES:
                return readBytes(buffer);
            case LIST: {
                // readSize caps the count at the bytes remaining, and each element takes at least
                // one byte, so a corrupt count cannot make a huge list up front.
                int size = readSize(buffer);
                List list = new ArrayList(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(buffer));
                }
                return list;
            }
            case MAP: {
                int size = readSize(buffer);
                Map map = new LinkedHashMap();
                for (int i = 0; i < size; i++) {
                    // The key is read before the value because Java evaluates arguments left to
                    // right; if a key repeats, the later value wins.
                    map.put(readValue(buffer), readValue(buffer));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted");
        }
    }

    /**
     * Every number and size written goes through this, so writer and reader agree on byte order.
     */
    private static ByteBuffer order(ByteBuffer buffer) {
        return buffer.order(ByteOrder.nativeOrder());
    }

    private static void writeBytes(ExposedByteStream stream, byte[] bytes) {
        stream.write(bytes, 0, bytes.length);
    }

    private static void writeSize(ExposedByteStream stream, int size) {
        writeBytes(stream, order(ByteBuffer.allocate(4)).putInt(size).array());
    }

    private static void writeSized(ExposedByteStream stream, byte[] bytes) {
        writeSize(stream, bytes.length);
        writeBytes(stream, bytes);
    }

    /**
     * With 6 bytes left, a size of 10 is refused, and so is -1; a size of exactly 6 passes.
     */
    private static int readSize(ByteBuffer buffer) {
        int size = buffer.getInt();
        if (size < 0 || size > buffer.remaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        return size;
    }

    private static byte[] readBytes(ByteBuffer buffer) {
        // readSize has already checked that the length fits, so get(bytes) takes exactly that many
        // bytes and cannot underflow.
        byte[] bytes = new byte[readSize(buffer)];
        buffer.get(bytes);
        return bytes;
    }
}
