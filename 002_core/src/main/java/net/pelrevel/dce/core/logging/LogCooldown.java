package net.pelrevel.dce.core.logging;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Lets a failure that can repeat every tick or every frame be logged at most once per interval,
 * so a broken provider or texture does not flood the log. Thread-safe: callers on the render and
 * server threads may share one instance.
 */
public final class LogCooldown {
    private static final long DEFAULT_INTERVAL_NANOS = 60_000_000_000L;

    private final long intervalNanos;
    /** System.nanoTime of the last granted log, or Long.MIN_VALUE before the first. */
    private final AtomicLong lastGranted = new AtomicLong(Long.MIN_VALUE);

    /** One log per minute. */
    public LogCooldown() {
        this.intervalNanos = DEFAULT_INTERVAL_NANOS;
    }

    /**
     * True when the caller may log now; the next true comes only after the interval has passed.
     * The first call always grants.
     */
    public boolean tryAcquire() {
        long now = System.nanoTime();
        while (true) {
            long last = this.lastGranted.get();
            if (last != Long.MIN_VALUE && now - last < this.intervalNanos) return false;
            if (this.lastGranted.compareAndSet(last, now)) return true;
        }
    }
}
