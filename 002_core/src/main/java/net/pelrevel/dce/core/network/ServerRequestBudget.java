package net.pelrevel.dce.core.network;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A per-player rate limit for client requests: within each window a key may make at most
 * {@code maxRequests} requests costing at most {@code maxUnits} units together (units are
 * whatever the caller counts: requests, list entries, bytes). Packets from a client are cheap to
 * send and may be expensive to serve, so every serverbound handler asks a budget first.
 *
 * <p>At most {@code maxKeys} keys are tracked. When the table is full, keys whose window has run
 * out are dropped first; if none has, a new key is refused rather than letting the table grow
 * without bound.</p>
 */
public final class ServerRequestBudget {
    private final long windowNanos;
    private final int maxRequests;
    private final long maxUnits;
    private final int maxKeys;
    private final Map<UUID, Window> windows = new LinkedHashMap<>();

    public ServerRequestBudget(long windowNanos, int maxRequests, long maxUnits, int maxKeys) {
        this.windowNanos = Math.max(1L, windowNanos);
        this.maxRequests = Math.max(1, maxRequests);
        this.maxUnits = Math.max(1L, maxUnits);
        this.maxKeys = Math.max(1, maxKeys);
    }

    /**
     * Takes one request costing {@code units} from the key's budget. Returns false (and takes
     * nothing) when the request would exceed the request count or the units of the current window,
     * or when the cost alone is larger than a whole window allows.
     */
    public synchronized boolean tryAcquire(UUID key, long units) {
        if (key == null || units < 0L || units > this.maxUnits) return false;
        long now = System.nanoTime();
        Window window = this.windows.get(key);
        if (window == null) {
            if (this.windows.size() >= this.maxKeys) evictExpired(now);
            if (this.windows.size() >= this.maxKeys) return false;
            window = new Window(now);
            this.windows.put(key, window);
        } else if (now - window.start >= this.windowNanos) {
            window.start = now;
            window.requests = 0;
            window.units = 0L;
        }
        if (window.requests >= this.maxRequests || window.units + units > this.maxUnits) return false;
        window.requests++;
        window.units += units;
        return true;
    }

    /** Forgets the key, e.g. when its player disconnects. */
    public synchronized void clear(UUID key) {
        if (key != null) this.windows.remove(key);
    }

    private void evictExpired(long now) {
        Iterator<Window> iterator = this.windows.values().iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().start >= this.windowNanos) iterator.remove();
        }
    }

    private static final class Window {
        private long start;
        private int requests;
        private long units;

        private Window(long start) {
            this.start = start;
        }
    }
}
