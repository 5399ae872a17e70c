/*
 * Runs the app under Robolectric with input from standard input. run grants overlay drawing, lists
 * AccessGuardService as enabled in settings and in the AccessibilityManager shadow, and sets up
 * MainActivity. It then starts any GuardForegroundService that MainActivity asked for and connects
 * AccessGuardService through a proxy connection. Each input line goes to wait, screen, event, or a
 * method call encoded with BinaryMessageCodec and sent on CHANNEL through MainActivity's
 * messenger. After every command, system() idles the main looper and acts as the system: it
 * applies task moves and routes started activities, keeping mainInFront and lastStarted current
 * for screen.
 */
package com.zenrorel.study_lock;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityInteractionClient;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import unnamed.BinaryMessageCodec;
import unnamed.LockOverlay;
import unnamed.MethodInvocation;
import unnamed.StandardValueCodec;
import unnamed.TextClockUpdater;

/**
 * The start: runs the app under Robolectric as a phone where overlays and the accessibility
 * service are granted. Standard input stands in for the Dart UI and the system, a line at a time:
 * "<method> [JSON argument]", "event <package> [window text]", "wait <seconds>", "screen".
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    /**
     * The method channel that every console call is sent on.
     */
    static final String CHANNEL = "com.zenrorel.study_lock/guard";
    ActivityController<MainActivity> main;
    /**
     * Whether MainActivity is resumed, as far as the console tracks it. toBack and system() keep
     * this in step with the controller, so pause/stop and restart/resume are never applied twice
     * in a row.
     */
    boolean mainInFront;
    AccessGuardService access;
    /**
     * Short class name or action of the latest started activity, shown by screen; it stays "none"
     * until an activity starts.
     */
    String lastStarted = "none";

    public static void main(String[] args) {
        // Runs this class's single test outside a test runner; failure traces go to stderr, and
        // the exit code is 0 only when the test succeeds.
        org.junit.runner.Result result = new JUnitCore().run(Console.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone has been up for a while, as the app's debounces of elapsed time expect.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        ShadowSettings.setCanDrawOverlays(true);
        String service = new ComponentName(app, AccessGuardService.class).flattenToShortString();
        // The secure setting lists the service by its flattened short component name, and the
        // shadow below reports the same service as enabled.
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", service);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = app.getPackageName();
        resolveInfo.serviceInfo.name = AccessGuardService.class.getName();
        AccessibilityServiceInfo serviceInfo = new AccessibilityServiceInfo();
        // AccessibilityServiceInfo has no public setter for its ResolveInfo, so reflection sets
        // it; the info then names this app's AccessGuardService.
        ReflectionHelpers.setField(serviceInfo, "mResolveInfo", resolveInfo);
        shadowOf((AccessibilityManager) app.getSystemService("accessibility"))
                .setEnabledAccessibilityServiceList(Collections.singletonList(serviceInfo));

        main = Robolectric.buildActivity(MainActivity.class).setup();
        mainInFront = true;
        // Drains every service start made during setup. Only GuardForegroundService is created and
        // given a start command; other started services are dropped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(GuardForegroundService.class.getName())) {
                Robolectric.buildService(GuardForegroundService.class, started).create().startCommand(0, 1);
            }
        }
        // The service is built directly rather than bound, so connect must give it a working
        // connection before any event reaches it.
        access = connect(Robolectric.buildService(AccessGuardService.class).create().get());
        // Settles whatever setup posted before the first input line is read.
        system();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            // Splits only once, so "event com.example some text" gives the command "event" and
            // rest "com.example some text".
            String[] parts = line.split("\\s+", 2);
            String rest = parts.length > 1 ? parts[1] : null;
            switch (parts[0]) {
                case "wait": wait(Double.parseDouble(rest)); break;
                case "screen": screen(); break;
                case "event": event(rest); break;
                // Any other word is a method name, and the rest is parsed as one JSON value and
                // converted by plain. So `foo {"a":1}` sends a map {a=1}, and a bare method name
                // sends null.
                default: System.out.println("< " + call(parts[0], rest == null ? null : plain(new JSONTokener(rest).nextValue())));
            }
            // Runs after every command, so activity starts and task moves it caused take effect
            // before the next line.
            system();
        }
    }

    /** The system's binding of the accessibility service: a connection that holds its service info. */
    static AccessGuardService connect(AccessGuardService service) {
        // A one-element array lets the proxy lambda replace the held info.
        AccessibilityServiceInfo[] info = {new AccessibilityServiceInfo()};
        // The dynamic proxy answers every connection call: getServiceInfo returns the held info,
        // setServiceInfo replaces it, and any other method returns the default for its return
        // type.
        IAccessibilityServiceConnection connection = (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                IAccessibilityServiceConnection.class.getClassLoader(), new Class<?>[] {IAccessibilityServiceConnection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getServiceInfo")) return info[0];
                    if (method.getName().equals("setServiceInfo")) info[0] = (AccessibilityServiceInfo) args[0];
                    return ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
                });
        // Registers the proxy under id 1 and points the service's mConnectionId at it, so
        // onServiceConnected, which runs only after both steps, finds a connection.
        AccessibilityInteractionClient.addConnection(1, connection, false);
        ReflectionHelpers.setField(service, "mConnectionId", 1);
        service.onServiceConnected();
        return service;
    }

    /** Sends a call as the Dart side does and waits for its reply. */
    String call(String method, Object argument) throws InterruptedException {
        AtomicReference<Object> reply = new AtomicReference<>();
        ByteBuffer encoded = BinaryMessageCodec.INSTANCE.encodeMethodCall(new MethodInvocation(method, argument));
        // A null reply means nothing answered and is stored as "not implemented". This keeps null
        // free to mean "no reply yet" in the loop below.
        main.get().messenger.sendToPlatform(CHANNEL, encoded, r -> reply.set(r == null ? "not implemented" : decode(r)));
        // Polls for up to 15 s of wall time, idling the main looper every 5 ms so replies posted
        // there are delivered; if none arrives, the result is "no reply".
        for (long end = System.currentTimeMillis() + 15000L; reply.get() == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5L);
        }
        return reply.get() == null ? "no reply" : (String) reply.get();
    }

    /**
     * Reads a reply envelope. A first byte of 0 means success followed by one value, printed as
     * JSON; otherwise the remaining values are code, message and details, giving output such as
     * "error E1: bad input".
     */
    static String decode(ByteBuffer envelope) {
        envelope.order(ByteOrder.nativeOrder());
        if (envelope.get() == 0) return json(StandardValueCodec.INSTANCE.readValue(envelope));
        List<Object> error = new ArrayList<>();
        while (envelope.hasRemaining()) error.add(StandardValueCodec.INSTANCE.readValue(envelope));
        // Details are appended only when they are not null; an error envelope must therefore carry
        // three values.
        return "error " + error.get(0) + ": " + error.get(1) + (error.get(2) != null ? " " + json(error.get(2)) : "");
    }

    static String json(Object value) {
        // Strings are quoted and escaped; other values go through JSONObject.wrap, so maps and
        // lists print as JSON and null prints as null.
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(JSONObject.wrap(value));
    }

    /**
     * Recursively turns an org.json tree into values the codec can write: JSONObject.NULL becomes
     * null, arrays become ArrayLists, objects become LinkedHashMaps in key order, and scalars pass
     * through unchanged.
     */
    static Object plain(Object json) throws Exception {
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(plain(((JSONArray) json).get(i)));
            return list;
        }
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        return json;
    }

    /** A window of another app comes to the front: the app's own task goes behind it. */
    void event(String rest) {
        String[] parts = rest.split("\\s+", 2);
        // An event from the app's own package leaves MainActivity in front; any other package
        // sends it to the back first, as a switch of the foreground app would.
        if (!parts[0].equals(access.getPackageName())) toBack();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(parts[0]);
        // The optional window text becomes the event's single text entry.
        if (parts.length > 1) event.getText().add(parts[1]);
        access.onAccessibilityEvent(event);
        ShadowLooper.idleMainLooper();
    }

    /** Lets the seconds pass on the wall clock and the main looper alike. */
    void wait(double seconds) throws InterruptedException {
        long last = SystemClock.uptimeMillis();
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; ) {
            // Sleeps between 1 ms and 50 ms of real time, never past the end time.
            Thread.sleep(Math.min(50L, Math.max(1L, end - System.currentTimeMillis())));
            long now = SystemClock.uptimeMillis();
            long due = last + 50L;
            // Pushes the looper clock to 50 ms after the previous slice and runs what is due by
            // then, so "wait 2" advances it about 2 s over roughly 40 slices; if uptime is already
            // past that point, only tasks already due run.
            ShadowLooper.idleMainLooper(Math.max(0L, due - now), TimeUnit.MILLISECONDS);
            last = SystemClock.uptimeMillis();
            system();
        }
    }

    /** The system's part: a task moved back goes behind, and activity starts are carried out. */
    void system() {
        ShadowLooper.idleMainLooper();
        if (shadowOf(main.get()).isTaskMovedToBack()) {
            // The recorded move to the back is cleared by reflection and applied once, so the next
            // call does not apply it again.
            ReflectionHelpers.setField(shadowOf(main.get()), "isTaskMovedToBack", false);
            toBack();
        }
        Application app = RuntimeEnvironment.getApplication();
        // Consumes each started activity. MainActivity gets the intent through newIntent and is
        // restarted and resumed only if it was in the back; any other target, or an implicit
        // intent, sends MainActivity back.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            ComponentName target = intent.getComponent();
            // Explicit intents record their short class name and implicit ones their action.
            lastStarted = target != null ? target.getShortClassName() : intent.getAction();
            if (target != null && target.getClassName().equals(MainActivity.class.getName())) {
                main.newIntent(intent);
                if (!mainInFront) main.restart().resume();
                mainInFront = true;
            } else {
                toBack();
            }
        }
    }

    void toBack() {
        // Pauses and stops only from the front, so calling this repeatedly has no further effect.
        if (mainInFront) main.pause().stop();
        mainInFront = false;
    }

    void screen() {
        View overlay = LockOverlay.overlayView;
        // The overlay counts only while it is attached to a window; its text is flattened by
        // texts.
        System.out.println("overlay: " + (overlay != null && overlay.isAttachedToWindow() ? texts(overlay) : "none"));
        TextView badge = TextClockUpdater.badgeView;
        System.out.println("badge: " + (badge != null && badge.isAttachedToWindow() ? badge.getText() : "none"));
        NotificationManager manager = (NotificationManager) access.getSystemService("notification");
        // One line for each active notification, with its id, title and text.
        for (StatusBarNotification n : manager.getActiveNotifications()) {
            System.out.println("notification " + n.getId() + ": " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("MainActivity: " + (mainInFront ? "in front" : "in the background") + "; last started: " + lastStarted);
        List<Integer> actions = shadowOf(access).getGlobalActionsPerformed();
        // Global action ids 2 and 1 are the platform's HOME and BACK actions; any other id prints
        // as a number.
        System.out.println("last global action: " + (actions.isEmpty() ? "none"
                : actions.get(actions.size() - 1) == 2 ? "HOME" : actions.get(actions.size() - 1) == 1 ? "BACK" : actions.get(actions.size() - 1)));
    }

    static String texts(View view) {
        // Depth-first text of a view tree: a TextView gives its text with newlines turned into
        // spaces, and other leaves give empty text. A group joins its children with " | ", so a
        // label "Title" beside a group of "A" and "B" gives "Title | A | B".
        if (!(view instanceof ViewGroup)) return view instanceof TextView ? String.valueOf(((TextView) view).getText()).replace("\n", " ") : "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(i > 0 ? " | " : "").append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }
}
