/*
 * Tests of the binary method-channel layer. MessageBridge routes messages by channel name to
 * handlers, and BinaryMessageCodec encodes calls and reply envelopes from StandardValueCodec
 * values. MethodChannel, ChannelEndpoint, the string codec, the JSON codec and the key-event
 * channel sit on top of it. Replies are caught through the callback given to sendToPlatform or
 * send. The tests check the guard channel's replies in MainActivity, round trips of each value
 * type, rejection of corrupt calls and envelopes, and how key-event replies reach a listener.
 */
package com.zenrorel.study_lock;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    static final BinaryMessageCodec C = BinaryMessageCodec.INSTANCE;

    /**
     * Builds bytes by hand to forge malformed calls and envelopes: an optional leading tag byte,
     * left out when first is negative, then standard-encoded values.
     */
    static byte[] raw(int first, Object... values) {
        ExposedByteStream s = new ExposedByteStream();
        if (first >= 0) s.write(first);
        for (Object v : values) StandardValueCodec.INSTANCE.writeValue(s, v);
        return s.toByteArray();
    }

    /**
     * Returns what the callback got before sendToPlatform returned, or null if it was not called
     * by then.
     */
    static ByteBuffer send(MessageBridge m, String ch, ByteBuffer msg) {
        ByteBuffer[] r = {null};
        m.sendToPlatform(ch, msg, b -> r[0] = b);
        return r[0];
    }

    /**
     * Leaves the position at the end, as a writer would. The errors asserted below name the forged
     * content, so the bridge still reads these bytes from the start.
     */
    static ByteBuffer sent(byte[] b) {
        return ByteBuffer.wrap(b).position(b.length);
    }

    @Test
    public void guardChannelAnswersTheDartSide() {
        MainActivity a = TestDevice.startApp();
        StudyGuard.studying = true;
        // 90.9 s remaining is reported as remainingSec 90, so the fraction is dropped.
        StudyGuard.endAtMillis = System.currentTimeMillis() + 90900L;
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("active", true);
        state.put("locked", false);
        state.put("remainingSec", 90);
        state.put("controlEnabled", true);
        state.put("quizRequested", false);
        assertEquals(state, TestDevice.call(a, "getGuardState", null));
        // The badge alpha defaults to 0.8.
        assertEquals(0.8, (Double) TestDevice.call(a, "getBadgeAlpha", null), 1e-6);
        assertSame(TestDevice.NOT_IMPLEMENTED, TestDevice.call(a, "nosuchmethod", null));
        // openGuardSettings expects a map. Passing the string "x" produces an error envelope
        // instead of an exception.
        ByteBuffer e = send(a.messenger, TestDevice.CHANNEL, C.encodeMethodCall(new MethodInvocation("openGuardSettings", "x")));
        StandardValueCodec v = StandardValueCodec.INSTANCE;
        // An error envelope is tag 1, then the code, the message, a null value and a string naming
        // the ClassCastException, with nothing after.
        assertEquals(1, e.get());
        assertEquals("error", v.readValue(e));
        assertEquals("Argument is not a map", v.readValue(e));
        assertNull(v.readValue(e));
        assertTrue(((String) v.readValue(e)).contains("ClassCastException"));
        assertFalse(e.hasRemaining());
    }

    @Test
    public void valuesRoundTripAndCorruptionIsRefused() {
        MessageBridge m = new MessageBridge();
        new MethodChannel(m, "echo").setMethodCallHandler((c, r) -> {
            if (c.method.equals("fail")) r.error("E", "m", new IllegalStateException("x"));
            else r.success(c.arguments);
        });
        Map<Object, Object> map = new LinkedHashMap<>();
        map.put("k", Arrays.asList(1, Collections.singletonMap(2L, null)));
        map.put(3, -0.25);
        // Covers null, both booleans, an int, a long below the 32-bit range (-2^40), a double, a
        // non-ASCII string, a map with non-string keys and a null value, and an empty list.
        List<Object> value = Arrays.asList(null, true, false, 7, -1L << 40, 2.5, "ü字", map, new ArrayList<>());
        assertEquals(value, C.decodeMessage(send(m, "echo", C.encodeMethodCall(new MethodInvocation("x", value)))));
        // A float argument comes back as the Double 1.5, so floats are widened on the way.
        assertEquals(1.5, C.decodeMessage(send(m, "echo", C.encodeMethodCall(new MethodInvocation("x", 1.5F)))));
        byte[] bytes = {0, -1, 42};
        assertArrayEquals(bytes, (byte[]) C.decodeMessage(send(m, "echo", C.encodeMethodCall(new MethodInvocation("x", bytes)))));
        // A handler error decodes to ChannelErrorException with its code, message and details, and
        // the details include the exception's text.
        try {
            C.decodeMessage(send(m, "echo", C.encodeMethodCall(new MethodInvocation("fail", null))));
            fail();
        } catch (ChannelErrorException e) {
            assertEquals("E", e.code);
            assertEquals("m", e.getMessage());
            assertTrue(((String) e.details).contains("IllegalStateException: x"));
        }
        // The three forged calls are a method name that is not a string, a trailing value after
        // the arguments, and the unknown tag 99.
        String[] bad = {"Method call corrupted", "Method call corrupted", "Message corrupted"};
        byte[][] calls = {raw(-1, 5, null), raw(-1, "getGuardState", null, null), {99}};
        for (int i = 0; i < calls.length; i++) {
            ByteBuffer b = sent(calls[i]);
            assertEquals(bad[i], assertThrows(IllegalArgumentException.class, () -> send(m, "echo", b)).getMessage());
        }
        // The corrupt envelopes are the unknown tag 2, a non-string error code, a non-string
        // message, and an extra value after the three error fields. A null message is accepted.
        for (byte[] env : new byte[][] {{2}, raw(1, 5, "m", null), raw(1, "E", 6, null), raw(1, "E", null, null, 1)}) {
            assertEquals("Envelope corrupted",
                    assertThrows(IllegalArgumentException.class, () -> C.decodeMessage(ByteBuffer.wrap(env))).getMessage());
        }
        // No handler is set for "none", so no reply reaches the callback and send returns null.
        assertNull(send(m, "none", C.encodeMethodCall(new MethodInvocation("x", null))));
    }

    @Test
    public void stringAndJsonChannels() {
        MessageBridge b = new MessageBridge();
        b.setDartMessageHandler("s", (msg, r) -> r.onReply(Utf8StringCodec.encodeString(Utf8StringCodec.decodeString(msg) + "!")));
        Object[] got = {null};
        new ChannelEndpoint(b, "s", Utf8StringCodec.INSTANCE).send("héllo 字", x -> got[0] = x);
        assertEquals("héllo 字!", got[0]);
        // The string codec maps null to null in both directions.
        assertNull(Utf8StringCodec.INSTANCE.encodeMessage(null));
        assertNull(Utf8StringCodec.INSTANCE.decodeMessage(null));

        List<Object> seen = new ArrayList<>();
        List<Boolean> answers = new ArrayList<>();
        KeyEventListener l = answers::add;
        // Key events travel as JSON. The handler records the decoded text and replies with
        // {"handled":true}.
        b.setDartMessageHandler("flutter/keyevent", (msg, r) -> {
            seen.add(StringCodecHolder.CODEC.decodeMessage(msg).toString());
            r.onReply(StringCodecHolder.CODEC.encodeMessage(Collections.singletonMap("handled", true)));
        });
        SystemChannels keys = new SystemChannels((Messenger) b);
        keys.channel.send(Collections.singletonMap("type", "keydown"), new GuardChannelHandler(new GuardChannelHandler(l)));
        assertEquals(Arrays.asList("{\"type\":\"keydown\"}"), seen);
        // With a null reply, the listener receives false.
        b.setDartMessageHandler("flutter/keyevent", (msg, r) -> r.onReply(null));
        keys.channel.send("k", new GuardChannelHandler(new GuardChannelHandler(l)));

        // This handler echoes the first byte of the message back in a direct buffer.
        b.setDartMessageHandler("kd", (msg, r) -> r.onReply(ByteBuffer.allocateDirect(1).put(msg.get())));
        for (int i = 1; i >= 0; i--) b.send("kd", ByteBuffer.allocateDirect(1).put((byte) i), new KeyEmbedderReplyHandler(l));
        b.send("none", ByteBuffer.allocateDirect(0), new KeyEmbedderReplyHandler(l));
        // Trace of the answers: handled JSON gives true, the null JSON reply gives false, echoed
        // byte 1 gives true, echoed byte 0 gives false, and no handler gives false.
        assertEquals(Arrays.asList(true, false, true, false, false), answers);
        // Malformed JSON throws IllegalArgumentException rather than returning null.
        assertThrows(IllegalArgumentException.class, () -> StringCodecHolder.CODEC.decodeMessage(ByteBuffer.wrap("{x".getBytes())));
    }
}
