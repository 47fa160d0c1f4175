package net.pelrevel.dce.core.network;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The limits every serverbound request goes through: the per-player budget and the bounded file-read pool. */
class ServerRequestLimitsTest {
    static final UUID A = new UUID(0, 1), B = new UUID(0, 2), C = new UUID(0, 3);

    /** Count and units per window; a refused request takes nothing; a full key table refuses newcomers until a key is cleared. */
    @Test
    void budgetRefusesBeyondWindowLimits() {
        ServerRequestBudget budget = new ServerRequestBudget(TimeUnit.MINUTES.toNanos(1), 3, 10, 2);
        assertTrue(budget.tryAcquire(A, 4));
        assertFalse(budget.tryAcquire(A, 7));
        assertTrue(budget.tryAcquire(A, 6));
        assertTrue(budget.tryAcquire(A, 0));
        assertFalse(budget.tryAcquire(A, 0), "three requests a window");
        assertFalse(budget.tryAcquire(B, 11));
        assertFalse(budget.tryAcquire(B, -1));
        assertTrue(budget.tryAcquire(C, 10), "B's refused requests hold no slot");
        assertFalse(budget.tryAcquire(B, 1));
        budget.clear(A);
        assertTrue(budget.tryAcquire(B, 1));
    }

    /** A new window starts afresh, and a key whose window ran out leaves room in a full table. */
    @Test
    void budgetRenewsAfterWindow() throws Exception {
        ServerRequestBudget budget = new ServerRequestBudget(TimeUnit.MILLISECONDS.toNanos(1000), 1, 5, 1);
        assertTrue(budget.tryAcquire(A, 5));
        assertFalse(budget.tryAcquire(A, 1));
        assertFalse(budget.tryAcquire(B, 1));
        Thread.sleep(1050);
        assertTrue(budget.tryAcquire(A, 5));
        Thread.sleep(1050);
        assertTrue(budget.tryAcquire(B, 1));
    }

    /** Two reads run at once and 64 wait; the next is turned down and never runs, and a failing task does not stop the pool. */
    @Test
    void ioPoolTurnsDownWhenFull() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        AtomicInteger ran = new AtomicInteger();
        Runnable blocked = () -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
            ran.incrementAndGet();
        };
        for (int i = 0; i < 66; i++) assertTrue(BoundedServerIo.execute(blocked), "task " + i);
        assertFalse(BoundedServerIo.execute(blocked));
        assertFalse(BoundedServerIo.execute(null));
        gate.countDown();
        // The queue drains before the next tasks are offered.
        for (long end = System.nanoTime() + 5_000_000_000L; ran.get() < 66 && System.nanoTime() < end; ) Thread.sleep(10);
        assertTrue(BoundedServerIo.execute(() -> { throw new IllegalStateException("boom"); }));
        CountDownLatch after = new CountDownLatch(1);
        assertTrue(BoundedServerIo.execute(after::countDown));
        assertTrue(after.await(5, TimeUnit.SECONDS));
        assertEquals(66, ran.get());
    }
}
