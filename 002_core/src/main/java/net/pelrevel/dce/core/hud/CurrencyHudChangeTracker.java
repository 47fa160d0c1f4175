package net.pelrevel.dce.core.hud;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers recent balance changes per currency, so the HUD can flash a currency and show its
 * delta for a while after it changed. Changes that arrive while a burst is still showing add to
 * its delta and extend it, so a run of small payments shows as one total.
 */
public final class CurrencyHudChangeTracker {
    /** One tick of game time, the unit change durations are authored in. */
    private static final long TICK_MS = 50L;
    /** Bursts are kept this long, the longest change duration an element may ask for (1200 ticks). */
    private static final long MAX_KEEP_MS = 1200L * TICK_MS;

    private final Map<String, Change> changes = new HashMap<>();

    /** A change as shown: the summed delta, when it started and when it ends for the asked length. */
    public record ChangeBurst(long delta, long startMs, long endMs) {
    }

    private record Change(long delta, long startMs, long lastMs) {
    }

    /** Adds a change; one arriving within the burst of the last change joins it. */
    public synchronized void record(String id, long delta, long now) {
        if (id == null || delta == 0L) return;
        Change previous = changes.get(id);
        if (previous != null && now - previous.lastMs() <= MAX_KEEP_MS) {
            changes.put(id, new Change(previous.delta() + delta, previous.startMs(), now));
        } else {
            changes.put(id, new Change(delta, now, now));
        }
    }

    /**
     * The burst of a currency for an element that shows changes for changeTicks (clamped to
     * 1..1200), or null when it has ended. The burst lasts that long from the latest change.
     */
    public synchronized ChangeBurst active(String id, long now, int changeTicks) {
        Change change = id == null ? null : changes.get(id);
        if (change == null) return null;
        long end = change.lastMs() + Math.max(1, Math.min(1200, changeTicks)) * TICK_MS;
        return now < end ? new ChangeBurst(change.delta(), change.startMs(), end) : null;
    }

    public synchronized boolean hasActive(long now, int changeTicks) {
        for (String id : changes.keySet()) {
            if (active(id, now, changeTicks) != null) return true;
        }
        return false;
    }

    /** Drops changes older than the longest duration any element can show. */
    public synchronized void prune(long now) {
        changes.values().removeIf(change -> now - change.lastMs() > MAX_KEEP_MS);
    }

    public synchronized void clear() {
        changes.clear();
    }
}
