/*
 * Pins down the rules that several helpers rest on: lazy values, the lazy sequences built by
 * FlowKt, CompositeDisposable, the release guard of pooled objects, ModularMath.alignToStep and
 * LengthPrefixedParser. Each test builds its own objects and checks outcomes through counters or
 * lists, so the tests share no state.
 */
package helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Pools;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.codec.LengthPrefixedParser;
import app.disposable.CompositeDisposable;
import app.pool.ObjectPools;
import app.pool.ReleaseGuard;
import app.support.LazyKt;
import app.support.LazyValue;
import flow.FlowKt;
import flow.Sequence;
import io.reactivex.exceptions.CompositeException;
import kotlin.LazyThreadSafetyMode;
import math.ModularMath;

/** The rules the helper pieces rest on (Robolectric only for the pool's logging). */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    @Test
    public void lazyValuesComputeOnceInEveryMode() throws Exception {
        // For every thread-safety mode, the initializer runs on the first getValue only, and
        // isInitialized turns true from then on.
        for (LazyThreadSafetyMode mode : LazyThreadSafetyMode.values()) {
            AtomicInteger calls = new AtomicInteger();
            LazyValue value = LazyKt.lazyMode(mode, calls::incrementAndGet);
            assertFalse(value.isInitialized());
            assertEquals(1, value.getValue());
            assertEquals(1, value.getValue());
            assertTrue(mode.name(), value.isInitialized());
        }
        AtomicInteger calls = new AtomicInteger();
        CountDownLatch inside = new CountDownLatch(1);
        // The initializer signals that it has started, then sleeps 200 ms, so the main thread's
        // getValue arrives while the other thread is still inside it.
        LazyValue shared = LazyKt.lazyDefault(() -> {
            inside.countDown();
            try { Thread.sleep(200); } catch (InterruptedException ignored) { }
            return calls.incrementAndGet();
        });
        Thread other = new Thread(shared::getValue);
        other.start();
        inside.await();
        assertEquals(1, shared.getValue());
        other.join();
        // The default mode makes the second caller wait for the first result, so the initializer
        // ran only once.
        assertEquals(1, calls.get());
    }

    @Test
    public void flowsAreLazyAndFirstFailsOnEmpty() {
        List<Object> seen = new ArrayList<>();
        // iterate yields 1 to 5, then ends on null; filter records each value it tests and keeps
        // those above 2, and map multiplies by 10.
        Sequence mapped = FlowKt.map(FlowKt.filter(FlowKt.iterate(1, n -> (Integer) n < 5 ? (Integer) n + 1 : null),
                n -> { seen.add(n); return (Integer) n > 2; }), n -> (Integer) n * 10);
        Sequence built = FlowKt.sequence((c, k) -> { seen.add("block"); return ((flow.Collector) c).emit(7, (kotlin.coroutines.Continuation) k); });
        // Building the chain runs nothing; the filter and the block run only when a terminal call
        // pulls values.
        assertTrue(seen.isEmpty());
        assertEquals(30, FlowKt.first(mapped));
        // first stops at the first value kept: 1 and 2 are rejected, 3 passes and becomes 30, so 4
        // and 5 are never tested.
        assertEquals(Arrays.asList(1, 2, 3), seen);
        assertEquals(Arrays.asList(7), FlowKt.toList(built));
        // A null seed gives an empty sequence, and first on an empty sequence throws
        // NoSuchElementException.
        assertThrows(java.util.NoSuchElementException.class, () -> FlowKt.first(FlowKt.iterate(null, n -> n)));
        assertThrows(java.util.NoSuchElementException.class, () -> FlowKt.first(FlowKt.filter(mapped, n -> false)));
        Sequence once = FlowKt.asSequence(Arrays.asList(1).iterator());
        FlowKt.toList(once);
        // A sequence over an iterator can be read once; a second toList throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> FlowKt.toList(once));
    }

    @Test
    public void compositeDisposesLateAddsAndReportsFailures() {
        AtomicInteger disposed = new AtomicInteger();
        CompositeDisposable kept = new CompositeDisposable();
        app.disposable.Disposable counted = disposed::incrementAndGet;
        kept.add(counted);
        // remove returns true without disposing, so the count stays at 0 until clear disposes the
        // re-added item.
        assertTrue(kept.remove(counted));
        kept.add(counted);
        kept.clear();
        assertEquals(1, disposed.get());
        assertTrue(kept.add(counted));
        // dispose disposes the item (count 2); the second dispose finds nothing left to dispose.
        kept.dispose();
        kept.dispose();
        assertEquals(2, disposed.get());
        // After dispose, add returns false and disposes the item at once, which brings the count
        // to 3.
        assertFalse(kept.add(counted));
        assertFalse(kept.remove(counted));
        assertEquals(3, disposed.get());

        CompositeDisposable failing = new CompositeDisposable();
        failing.add(() -> { throw new IllegalStateException("one"); });
        // A single failure is rethrown as the same exception type with its message; two failures
        // are wrapped together in one CompositeException of size 2.
        assertEquals("one", assertThrows(IllegalStateException.class, failing::dispose).getMessage());
        failing = new CompositeDisposable();
        failing.add(() -> { throw new IllegalStateException("one"); });
        failing.add(() -> { throw new IllegalArgumentException("two"); });
        assertEquals(2, assertThrows(CompositeException.class, failing::dispose).size());
    }

    @Test
    public void releasedPoolObjectsAreGuarded() {
        ReleaseGuard guard = ReleaseGuard.create();
        ObjectPools.Poolable item = () -> guard;
        // A pool of capacity 1 whose factory always returns item, so every acquire hands back that
        // same object.
        Pools.Pool<ObjectPools.Poolable> pool = ObjectPools.createSynchronized(1, () -> item);
        assertSame(item, pool.acquire());
        guard.ensureNotReleased();
        pool.release(item);
        // Releasing marks the item's guard, and any check then fails with "Already released" until
        // the item is acquired again.
        assertEquals("Already released", assertThrows(IllegalStateException.class, guard::ensureNotReleased).getMessage());
        assertSame(item, pool.acquire());
        guard.ensureNotReleased();
    }

    @Test
    public void alignToStepFollowsTheStepSign() {
        // With a positive step the result is the last value of start, start+step, … not past end:
        // 2, 5, 8 gives 8, and -5, -2, 1, 4 gives 4.
        assertEquals(8, ModularMath.alignToStep(2, 10, 3));
        assertEquals(4, ModularMath.alignToStep(-5, 5, 3));
        // A negative step counts down: 10, 7, 4 gives 4, and -1, -5, -9 gives -9.
        assertEquals(4, ModularMath.alignToStep(10, 2, -3));
        assertEquals(-9, ModularMath.alignToStep(-1, -10, -4));
        // When start lies past end in the step's direction, end itself is returned: 1 here and 9
        // below.
        assertEquals(1, ModularMath.alignToStep(5, 1, 2));
        assertEquals(9, ModularMath.alignToStep(5, 9, -2));
        // A zero step is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ModularMath.alignToStep(0, 1, 0));
    }

    @Test
    public void txtRecordsSplitAtTheFirstEqualsAndBadLengthsClear() {
        Map<String, byte[]> data = new HashMap<>();
        // Each record is a length byte followed by that many bytes; "a=b=c" splits at its first
        // '=' into key a and value "b=c", and "ok" has no '=' so it maps to the shared
        // EMPTY_BYTES.
        LengthPrefixedParser.parseInto(data, bytes(5, "a=b=c", 2, "ok"));
        assertArrayEquals("b=c".getBytes(StandardCharsets.UTF_8), data.get("a"));
        assertSame(LengthPrefixedParser.EMPTY_BYTES, data.get("ok"));
        // null input leaves the map as it was, still with 2 entries.
        LengthPrefixedParser.parseInto(data, null);
        assertEquals(2, data.size());
        // The second record claims 9 bytes but only 5 remain, so the whole map is emptied,
        // including entries added earlier in the same call.
        LengthPrefixedParser.parseInto(data, bytes(3, "x=1", 9, "short"));
        assertTrue(data.isEmpty());
        data.put("kept", new byte[0]);
        // A record of length 0 also empties the map, removing the entry put in before the call.
        LengthPrefixedParser.parseInto(data, bytes(0, ""));
        assertTrue(data.isEmpty());
    }

    private static byte[] bytes(Object... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (Object part : parts) {
            // An Integer is written as one byte, its low 8 bits; a String is written as its UTF-8
            // bytes.
            if (part instanceof Integer) out.write((Integer) part);
            else out.writeBytes(((String) part).getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
