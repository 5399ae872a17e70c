/*
 * Starts MainActivity and checks two effects: it starts GuardForegroundService, and its
 * getBrandName channel method answers with Build.MANUFACTURER.
 */
package com.zenrorel.study_lock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainActivityStartsTheServiceAndAnswersTheChannel() {
        MainActivity activity = TestDevice.startApp();
        // Only the first started service is checked, and it must be the foreground service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GuardForegroundService.class.getName(), started.getComponent().getClassName());
        assertEquals(android.os.Build.MANUFACTURER, TestDevice.call(activity, "getBrandName", null));
    }
}
