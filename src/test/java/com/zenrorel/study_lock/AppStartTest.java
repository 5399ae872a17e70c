package com.zenrorel.study_lock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.BinaryMessageCodec;
import unnamed.MethodInvocation;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainActivityStartsTheServiceAndAnswersTheChannel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GuardForegroundService.class.getName(), started.getComponent().getClassName());
        AtomicReference<Object> reply = new AtomicReference<>();
        ByteBuffer call = BinaryMessageCodec.INSTANCE.encodeMethodCall(new MethodInvocation("getBrandName", null));
        activity.messenger.sendToPlatform("com.zenrorel.study_lock/guard", call,
                r -> reply.set(BinaryMessageCodec.INSTANCE.decodeMessage(r)));
        assertEquals(android.os.Build.MANUFACTURER, reply.get());
    }
}
