/*
 * Gives tests a device whose app statics look like a fresh process start, a Robolectric-built
 * MainActivity, and a way to send method calls the way the Dart side does. Statics survive between
 * tests in one sandbox, so freshProcess must run before an activity is built; startApp does both
 * in that order. call encodes a MethodInvocation with BinaryMessageCodec and hands the bytes to
 * the activity's MessageBridge. It then pumps the main looper until the reply callback fires or 15
 * seconds of wall time pass.
 */
package com.zenrorel.study_lock;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import unnamed.BinaryMessageCodec;
import unnamed.DiagnosticLog;
import unnamed.LockOverlay;
import unnamed.MethodInvocation;
import unnamed.StudyGuard;
import unnamed.TextClockUpdater;

/**
 * The phone the tests run on: app state as after a fresh process start, overlays granted, and the
 * Dart side's calls over the channel.
 */
public final class TestDevice {
    /**
     * The app must register its handler under exactly this name; otherwise the bridge finds no
     * handler, replies null, and call returns NOT_IMPLEMENTED.
     */
    static final String CHANNEL = "com.zenrorel.study_lock/guard";

    /** Static state lives on across tests in one Robolectric sandbox; a new process starts clean. */
    public static void freshProcess() {
        // Each call moves the shadow clock a further hour, so every fresh process sees a later
        // time than the one before.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        ShadowSettings.setCanDrawOverlays(true);
        // Collections.EMPTY_SET is immutable, so code that adds to blockedPackages in place,
        // rather than assigning a new set, would throw UnsupportedOperationException.
        StudyGuard.blockedPackages = java.util.Collections.EMPTY_SET;
        StudyGuard.studying = StudyGuard.blocked = StudyGuard.quizRequested = StudyGuard.paid = false;
        StudyGuard.startupConfirmed = StudyGuard.setupComplete = StudyGuard.clockAnchored = false;
        StudyGuard.controlEnabled = StudyGuard.badgeEnabled = true;
        StudyGuard.badgeAlpha = 0.8F;
        // Unlike the other timestamps, which reset to 0, this one resets to -1.
        StudyGuard.paidUntilMillis = -1L;
        StudyGuard.mode = 0;
        StudyGuard.currentText = StudyGuard.pendingText = "";
        StudyGuard.pendingCountdown = null;
        StudyGuard.pendingTick = null;
        StudyGuard.appContext = StudyGuard.hostContext = null;
        StudyGuard.endAtMillis = StudyGuard.allowUntilMillis = StudyGuard.adminExemptUntilMillis = StudyGuard.lastSeenTime = 0L;
        LockOverlay.overlayView = null;
        LockOverlay.overlayKey = LockOverlay.lastError = LockOverlay.dismissAction = null;
        LockOverlay.countdownText = null;
        LockOverlay.countdownTask = null;
        LockOverlay.watchdogTask = null;
        LockOverlay.accessGuardService = null;
        LockOverlay.hiddenView = null;
        LockOverlay.overlayViews.clear();
        LockOverlay.lastInteractionAt = LockOverlay.lastDismissAt = LockOverlay.quizLaunchedAt = LockOverlay.attachedAt = 0L;
        AccessGuardService.serviceConnected = AccessGuardService.blockActive = false;
        AccessGuardService.currentPackage = AccessGuardService.lastEventPackage = null;
        AccessGuardService.blockReason = "—";
        AccessGuardService.lastBlockElapsed = AccessGuardService.selfStayStart = AccessGuardService.lastSelfLockTime = 0L;
        AccessGuardService.lastEventElapsed = 0L;
        TextClockUpdater.pending = null;
        TextClockUpdater.badgeView = null;
        DiagnosticLog.logFile = null;
        DiagnosticLog.appContext = null;
        DiagnosticLog.flushing.set(false);
        DiagnosticLog.lastWriteTime = DiagnosticLog.lastBackupCheck = 0L;
        // setLength(0) empties the buffered log but keeps the same builder object.
        DiagnosticLog.pendingLog.setLength(0);
        MainActivity.instance = null;
    }

    /** A fresh process whose MainActivity is set up and in front. */
    public static MainActivity startApp() {
        freshProcess();
        // setup() drives the activity through create, start and resume before get() returns it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The decoded reply of a call sent as the Dart side sends it; async answers are waited for. */
    public static Object call(MainActivity activity, String method, Object argument) {
        // The decoded reply is wrapped in an array so a reply that decodes to null can be told
        // apart from no reply yet; only a null reference means the callback has not fired.
        AtomicReference<Object[]> reply = new AtomicReference<>();
        ByteBuffer encoded = BinaryMessageCodec.INSTANCE.encodeMethodCall(new MethodInvocation(method, argument));
        // MessageBridge gives the handler a fresh copy of bytes 0 to position; with no handler on
        // CHANNEL it replies null, which becomes NOT_IMPLEMENTED.
        activity.messenger.sendToPlatform(CHANNEL, encoded,
                r -> reply.set(new Object[] {r == null ? NOT_IMPLEMENTED : BinaryMessageCodec.INSTANCE.decodeMessage(r)}));
        // Posted main-thread work runs only when the looper is idled, and yielding lets executor
        // threads progress; the 15000 ms deadline keeps a call that never replies from hanging the
        // test.
        for (long end = System.currentTimeMillis() + 15000L; reply.get() == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
        // One more idle runs any tasks the handler posted after it replied.
        ShadowLooper.idleMainLooper();
        // Null means the call timed out; otherwise the decoded value, which may itself be null.
        return reply.get() == null ? null : reply.get()[0];
    }

    /**
     * A reply that really decodes to this same string cannot be told apart from an unhandled call.
     */
    public static final Object NOT_IMPLEMENTED = "not implemented";
}
