package net.pelrevel.dce.core.hud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Remembers recent balance changes per currency, so the HUD can flash a currency and show its
 * delta for a while after it changed. Changes that arrive while a burst is still showing add to
 * its delta and extend it, so a run of small payments shows as one total; how long a burst shows
 * is the element's own change duration.
 */
public final class CurrencyHudChangeTracker {
    /** One tick of game time, the unit change durations are authored in. */
    private static final long TICK_MS = 50L;
    /** Bursts are kept this long, the longest change duration an element may ask for (1200 ticks). */
    private static final long MAX_KEEP_MS = 1200L * TICK_MS;
    /** Changes kept per currency; beyond this the oldest is folded into the next, which keeps the sum. */
    private static final int MAX_CHANGES = 64;

    /** Per currency, its recent changes, oldest first. */
    private final Map<String, List<Change>> changes = new HashMap<>();

    /** A change as shown: the summed delta, when it started and when it ends for the asked length. */
    public record ChangeBurst(long delta, long startMs, long endMs) {
    }

    private record Change(long delta, long atMs) {
    }

    /** Adds a change; which changes join one burst depends on how long an element shows them (see active). */
    public synchronized void record(String id, long delta, long now) {
        if (id == null || delta == 0L) return;
        List<Change> list = changes.computeIfAbsent(id, key -> new ArrayList<>());
        list.add(new Change(delta, now));
        if (list.size() > MAX_CHANGES) {
            Change oldest = list.remove(0);
            list.set(0, new Change(oldest.delta() + list.get(0).delta(), list.get(0).atMs()));
        }
    }

    /**
     * The burst of a currency for an element that shows changes for changeTicks (clamped to
     * 1..1200), or null when it has ended. The burst lasts that long from the latest change, and
     * an earlier change joins it only while its own burst was still showing when the next came.
     */
    public synchronized ChangeBurst active(String id, long now, int changeTicks) {
        List<Change> list = id == null ? null : changes.get(id);
        if (list == null || list.isEmpty()) return null;
        long length = Math.max(1, Math.min(1200, changeTicks)) * TICK_MS;
        int first = list.size() - 1;
        long end = list.get(first).atMs() + length;
        if (now >= end) return null;
        long delta = list.get(first).delta();
        while (first > 0 && list.get(first).atMs() - list.get(first - 1).atMs() < length) {
            delta += list.get(--first).delta();
        }
        return new ChangeBurst(delta, list.get(first).atMs(), end);
    }

    public synchronized boolean hasActive(long now, int changeTicks) {
        for (String id : changes.keySet()) {
            if (active(id, now, changeTicks) != null) return true;
        }
        return false;
    }

    /**
     * Drops changes no element can show any more: a currency whose latest change is older than
     * the longest duration, and changes that came longer than that before the next one.
     */
    public synchronized void prune(long now) {
        changes.values().removeIf(list -> {
            while (list.size() > 1 && list.get(1).atMs() - list.get(0).atMs() > MAX_KEEP_MS) list.remove(0);
            return list.isEmpty() || now - list.get(list.size() - 1).atMs() > MAX_KEEP_MS;
        });
    }

    public synchronized void clear() {
        changes.clear();
    }
}
