/*
 * Keeps the most recent decision traces in a bounded first-in, first-out queue that drops the
 * oldest on overflow. Each public method locks the buffer, so writers and readers can share it.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class DecisionTraceBuffer {
    private final int capacity;
    private final ArrayDeque<DecisionTrace> traces = new ArrayDeque<>();

    public DecisionTraceBuffer(int capacity) {
        // Capacity is clamped to 1..64, so 0 becomes 1 and 200 becomes 64.
        this.capacity = Math.max(1, Math.min(64, capacity));
    }

    public synchronized void add(DecisionTrace trace) {
        while (traces.size() >= capacity) {
            traces.removeFirst();
        }
        traces.addLast(trace);
    }

    public synchronized DecisionTrace latest() {
        // Returns null when the buffer is empty.
        return traces.peekLast();
    }

    public synchronized List<DecisionTrace> snapshot() {
        // Returns an immutable copy, so callers can iterate without holding the lock.
        return List.copyOf(new ArrayList<>(traces));
    }

    public synchronized void clear() {
        traces.clear();
    }
}
