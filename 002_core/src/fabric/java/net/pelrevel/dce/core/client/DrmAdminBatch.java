/*
 * Paces a list of keys so they go out one at a time. poll hands out the next key only when nothing
 * is in flight and the wait has passed, and acknowledge closes it. A success schedules the next
 * key INTERVAL later, while a failure drops the rest and marks the batch stopped. Every call must
 * pass now from the same clock.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayDeque;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class DrmAdminBatch {
    /**
     * These are in the caller's clock units: with a nanosecond clock, 0.65 s between keys and 15 s
     * before timedOut reports a stall.
     */
    static final long INTERVAL = 650_000_000L, TIMEOUT = 15_000_000_000L;
    private final ArrayDeque<String> remaining = new ArrayDeque<>();
    private String inFlight;
    private long nextAt, sentAt;
    private int total, completed, queued;
    private boolean stopped;
    private String action = "", value = "";

    void start(List<String> keys, String action, String value, long now) {
        if (active()) throw new IllegalStateException("Admin request already pending");
        remaining.addAll(keys); total = keys.size(); completed = 0; queued = 0; stopped = false;
        this.action = action; this.value = value; nextAt = now + INTERVAL;
    }

    String poll(long now) {
        if (inFlight == null && !remaining.isEmpty() && now >= nextAt) {
            inFlight = remaining.removeFirst(); sentAt = now; return inFlight;
        }
        return null;
    }

    boolean timedOut(long now) { return inFlight != null && now - sentAt > TIMEOUT; }

    void acknowledge(boolean success, long now) { acknowledge(success, false, now); }

    void acknowledge(boolean success, boolean queuedOffline, long now) {
        // A late or duplicate acknowledgement with nothing in flight changes no counters.
        if (inFlight == null) return; inFlight = null;
        if (success) { completed++; if (queuedOffline) queued++; nextAt = now + INTERVAL; }
        else { remaining.clear(); stopped = true; }
    }

    /**
     * stopped is raised only for a running batch, so stopping an idle one keeps the flag from the
     * last run.
     */
    void stop() { if (active()) stopped = true; remaining.clear(); inFlight = null; }
    int queued() { return queued; }
    boolean stopped() { return stopped; }

    /**
     * With 4 keys and 3 successes this gives 0.75, and an empty batch gives 0 instead of dividing
     * by zero.
     */
    double progress() { return total == 0 ? 0.0 : (double) completed / total; }
    boolean waiting() { return inFlight != null; }
    boolean active() { return waiting() || !remaining.isEmpty(); }
    int completed() { return completed; }
    int total() { return total; }
    String action() { return action; }
    String value() { return value; }
    String inFlight() { return inFlight; }
}
