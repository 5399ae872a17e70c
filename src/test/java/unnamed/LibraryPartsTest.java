/*
 * Checks small support classes in isolation by building them directly and driving them through
 * public fields and stub hooks. The window-layout adapter is expected to share one component
 * registration per context, replay the current layout, and drop its bookkeeping when the last
 * listener leaves. Other tests cover sidecar posture and version parsing, lifecycle transitions,
 * coroutine helpers, stepped int ranges and their equality, list, pair, growable-array and
 * projection utilities, platform selection, and two DispatchRunnable kinds.
 * SidecarProvider.apiVersion is static, so it is restored in a finally block for later tests.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;
import androidx.window.sidecar.SidecarDeviceState;
import androidx.window.sidecar.SidecarProvider;
import androidx.window.sidecar.SidecarWindowLayoutInfo;

import java.util.*;
import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.internal.Symbol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    /**
     * Copies any Iterable, including a lambda that returns an iterator, into a list so it can be
     * compared with assertEquals.
     */
    static List<Object> list(Iterable<?> it) {
        List<Object> l = new ArrayList<>();
        it.forEach(l::add);
        return l;
    }

    @Test
    public void windowLayout() {
        WindowLayoutComponent comp = new WindowLayoutComponent();
        WindowLayoutAdapter adapter = new WindowLayoutAdapter(comp);
        // b wraps a, so it is a different context: a's two listeners share one component
        // registration and b gets its own, which gives the count of 2.
        Context a = RuntimeEnvironment.getApplication(), b = new ContextWrapper(a);
        List<Object> got1 = new ArrayList<>(), got2 = new ArrayList<>(), got3 = new ArrayList<>();
        Consumer l1 = got1::add, l2 = got2::add, l3 = got3::add;
        DisplayFeaturesLayout empty = new DisplayFeaturesLayout(Collections.EMPTY_LIST);
        // The component replays its current layout on registration, so l1 gets the empty layout at
        // once.
        adapter.addListener(a, Runnable::run, l1);
        adapter.addListener(a, Runnable::run, l2);
        adapter.addListener(b, Runnable::run, l3);
        assertEquals(2, comp.listeners.size());
        assertEquals(Arrays.asList(empty), got1);
        // setLayout pushes to both component registrations, and the adapter fans each one out to
        // the listeners of that context.
        comp.setLayout(new WindowLayoutInfo(Arrays.asList("fold")));
        DisplayFeaturesLayout fold = new DisplayFeaturesLayout(Arrays.asList("fold"));
        assertEquals(Arrays.asList(empty, fold), got1);
        // Only l2's latest value is checked.
        assertEquals(fold, got2.get(got2.size() - 1));
        assertEquals(Arrays.asList(empty, fold), got3);
        // got1::add creates a new method-reference object that is not l1, so this removal is
        // expected to change nothing.
        adapter.removeListener(got1::add);
        adapter.removeListener(l1);
        // a's registration remains because l2 still uses it.
        assertEquals(2, comp.listeners.size());
        adapter.removeListener(l2);
        adapter.removeListener(l3);
        assertEquals(0, comp.listeners.size());
        // Once each context's last listener is gone, both component registrations and both
        // bookkeeping maps are expected to be empty.
        assertTrue(adapter.contextToAdapter.isEmpty() && adapter.listenerToContext.isEmpty());

        List<Object> fb = new ArrayList<>();
        new FallbackWindowInfoTracker().addListener(a, Runnable::run, fb::add);
        assertEquals(Arrays.asList(empty), fb);

        SidecarDeviceState s = new SidecarDeviceState();
        // Each pair is {raw posture, expected normalized posture}: 7, -1 and 5 are expected to
        // become 0, while 4, 0 and 2 pass through unchanged.
        int[][] postures = {{7, 0}, {-1, 0}, {5, 0}, {4, 4}, {0, 0}, {2, 2}};
        for (int[] p : postures) {
            SidecarCompat.setPosture(s, p[0]);
            assertEquals(p[1], SidecarCompat.getNormalizedPosture(s));
        }
        SidecarWindowLayoutInfo info = new SidecarWindowLayoutInfo();
        // A null displayFeatures list is expected to come back as an empty list.
        assertEquals(Collections.EMPTY_LIST, SidecarCompat.getDisplayFeatures(info));
        info.displayFeatures = Arrays.asList("hinge");
        assertEquals(info.displayFeatures, SidecarCompat.getDisplayFeatures(info));

        try {
            SidecarProvider.apiVersion = "1.2.3-beta";
            SidecarVersion v = WindowSidecarHelper.getSidecarVersion();
            // "1.2.3-beta" is expected to split into major 1, minor 2, patch 3 and the text after
            // the hyphen.
            assertEquals(Arrays.asList(1, 2, 3, "beta"), Arrays.asList(v.major, v.minor, v.patch, v.description));
            SidecarProvider.apiVersion = "10.0.7";
            assertEquals("10.0.7", WindowSidecarHelper.getSidecarVersion().toString());
            for (String bad : new String[] {"", null, "1.2", "1.2.x", "v1.2.3"}) {
                SidecarProvider.apiVersion = bad;
                // The bad string is passed as the assertion message, so a failure names the input.
                assertNull(bad, WindowSidecarHelper.getSidecarVersion());
            }
        } finally {
            // Restores the provider's default so later tests see "1.0.0".
            SidecarProvider.apiVersion = "1.0.0";
        }
    }

    @Test
    public void processLifecycle() {
        ProcessLifecycleMonitor m = new ProcessLifecycleMonitor();
        m.onForegroundEntered();
        assertEquals(Lifecycle.State.RESUMED, m.getLifecycle().getCurrentState());
        List<Lifecycle.Event> events = new ArrayList<>();
        // A new observer first receives catch-up events up to the current state, so the list is
        // cleared before the transitions under test.
        m.registry.addObserver((LifecycleEventObserver) (o, e) -> events.add(e));
        events.clear();
        m.resumedCount = 0;
        m.startedCount = 1;
        // With resumedCount 0 and startedCount still 1, stopRunnable is expected only to pause.
        m.stopRunnable.run();
        assertEquals(Arrays.asList(Lifecycle.Event.ON_PAUSE), events);
        m.startedCount = 0;
        // Once startedCount is 0 as well, it is expected to stop, leaving the state at CREATED.
        m.stopRunnable.run();
        assertEquals(Lifecycle.Event.ON_STOP, events.get(events.size() - 1));
        assertEquals(Lifecycle.State.CREATED, m.getLifecycle().getCurrentState());
    }

    @Test
    public void coroutinePieces() {
        Continuation<Object> c = new Continuation<Object>() {
            public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
            public void resumeWith(Object r) { }
        };
        // With a continuation that does nothing, await is expected to return Unit at once.
        assertSame(Unit.INSTANCE, new SuspendGate().await(c));

        int[] runs = {0};
        // The block runs only when invokeSuspend gets Unit; a non-Unit value is expected to be
        // returned as is, and a third call to throw, leaving the block run once.
        SuspendLambdaState st = new SuspendLambdaState(null, EmptyCoroutineContext.INSTANCE, f -> "ran" + ++runs[0]);
        assertEquals("ran1", st.invokeSuspend(Unit.INSTANCE));
        assertEquals("value", st.invokeSuspend("value"));
        assertThrows(IllegalStateException.class, () -> st.invokeSuspend("again"));
        assertEquals(1, runs[0]);

        List<Object> decided = new ArrayList<>();
        AtomicDecider d = new AtomicDecider() {
            // Each consensus symbol is named after the number of decisions so far, so the first is
            // D0.
            public Symbol createConsensus(Object affected) { return new Symbol("D" + decided.size()); }
            public void onDecided(Object affected, Object decision) { decided.add(decision); }
        };
        Object first = d.decide("x");
        // The second decide is expected to return the first decision and to report it to onDecided
        // again.
        assertSame(first, d.decide("y"));
        assertEquals(Arrays.asList(first, first), decided);

        assertSame(kotlinx.coroutines.Job.Key, CancellableJob.KEY);
    }

    @Test
    public void rangesAndValues() {
        // Stepping 1 to 10 by 4 yields 1, 5, 9; 10 to 1 by -4 yields 10, 6, 2.
        assertEquals(Arrays.asList(1, 5, 9), list(new IntStepRange(1, 10, 4)));
        IntStepRange down = new IntStepRange(10, 1, -4);
        assertEquals(Arrays.asList(10, 6, 2), list(down));
        assertEquals(Arrays.asList(3, 2, 1), list(() -> new IntStepIterator(3, 1, -1)));
        IntStepRange empty = new IntStepRange(5, 1, 1);
        assertTrue(list(empty).isEmpty() && list(() -> new IntStepIterator(1, 3, -1)).isEmpty());
        assertEquals(new IntStepRange(1, 0, 1), empty);
        // Empty ranges are expected to be equal whatever their bounds, with hashCode -1.
        assertEquals(-1, empty.hashCode());
        // 1 to 10 by 4 ends at 9, so it is expected to equal 1 to 9 by 4 and to hash the same.
        assertEquals(new IntStepRange(1, 9, 4), new IntStepRange(1, 10, 4));
        assertEquals(new IntStepRange(1, 9, 4).hashCode(), new IntStepRange(1, 10, 4).hashCode());
        assertNotEquals(new IntStepRange(1, 10, 1), new IntStepRange(1, 10, 4));
        assertNotEquals(new IntStepRange(1, 9, 1), new IntStepRange(1, 9, 4));
        assertFalse(down.isEmpty());
        assertTrue(new IntStepRange(1, 3, -1).isEmpty());
        assertNotEquals(empty, down);
        Iterator it = new IntStepRange(7, 7, 3).iterator();
        assertEquals(7, it.next());
        assertThrows(NoSuchElementException.class, it::next);
        assertThrows(IllegalArgumentException.class, () -> new IntStepRange(1, 2, 0));
        // Integer.MIN_VALUE has no positive int counterpart, so it is rejected like a zero step.
        assertThrows(IllegalArgumentException.class, () -> new IntStepRange(1, 2, Integer.MIN_VALUE));

        assertEquals(Collections.EMPTY_LIST, IterableUtils.toList(Collections::emptyIterator));
        assertEquals(Arrays.asList("a"), IterableUtils.toList(() -> Arrays.asList("a").iterator()));
        assertEquals(Arrays.asList("a", "b", "c"), IterableUtils.toList(() -> Arrays.asList("a", "b", "c").iterator()));

        assertEquals(new Pair("a", null), new Pair("a", null));
        assertNotEquals(new Pair("a", null), new Pair("a", "b"));
        // Expected hash: first.hashCode() times 31 plus second.hashCode(), and Integer 2 hashes to
        // 2.
        assertEquals("a".hashCode() * 31 + 2, new Pair("a", 2).hashCode());

        // Starting at length 2, setting index 4 is expected to give length 5, and setting index 5
        // to give 10; get(99) beyond the end returns null.
        GrowableAtomicArray arr = new GrowableAtomicArray(2);
        arr.set(0, "x");
        arr.set(4, "y");
        assertEquals(5, arr.length());
        arr.set(5, "z");
        assertEquals(10, arr.length());
        assertEquals(Arrays.asList("x", null, "y", "z", null), Arrays.asList(arr.get(0), arr.get(1), arr.get(4), arr.get(5), arr.get(99)));

        // The matrix is the identity except for a last entry of 2; the expected {-1, 2, -5, 3}
        // fits minX, maxX, minY, maxY after (4, 6) becomes (2, 3) under the true flag and (-1, -5)
        // stays as given under false.
        double[] id = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 2};
        double[] bounds = {0, 0, 0, 0};
        new ProjectionBounds(true, id, bounds).expandBounds(4, 6);
        new ProjectionBounds(false, id, bounds).expandBounds(-1, -5);
        assertArrayEquals(new double[] {-1, 2, -5, 3}, bounds, 0);

        assertTrue(PlatformSupport.impl instanceof Sdk34Impl);
        assertNotNull(PlatformSupport.impl.getRandom());
    }

    @Test
    public void dispatchRunnableKinds() {
        EngineInitTask engine = new EngineInitTask();
        // Kind 0 is expected to run the engine start-up, which marks the font manager as
        // prefetched.
        new DispatchRunnable(0, engine).run();
        assertTrue(engine.loader.flutterJni.fontManagerPrefetched);
        StartupGate gate = new StartupGate();
        gate.confirmed = true;
        // Kind 2 is expected to clear the gate's confirmed flag.
        new DispatchRunnable(2, gate).run();
        assertFalse(gate.confirmed);
    }
}
