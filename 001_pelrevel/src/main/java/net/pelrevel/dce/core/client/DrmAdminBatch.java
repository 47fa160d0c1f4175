/*
 * Paces a list of keys so that only one admin request is out at a time. start loads the keys. poll
 * hands out the next key once the previous one is acknowledged and the pause has passed.
 * acknowledge either counts a success and sets the next pause, or drops every remaining key when
 * the request failed. timedOut only reports an unanswered key; the caller decides what to do about
 * it.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayDeque;
import java.util.List;

final class DrmAdminBatch {
    /**
     * Pause between an acknowledged key and the next poll, and the age at which an unanswered key
     * counts as timed out; both are added to or compared with the caller's now values.
     */
    static final long INTERVAL = 650_000_000L;
    static final long TIMEOUT = 15_000_000_000L;

    private final ArrayDeque<String> remaining = new ArrayDeque<>();
    private String action = "";
    private String value = "";
    /**
     * Null whenever no key is out; poll refuses to hand out another key until it is cleared.
     */
    private String inFlight;
    private long nextAt;
    private long sentAt;
    private int total;
    private int completed;
    private int queued;
    private boolean stopped;

    /**
     * Allowed only when idle, so remaining is already empty and nothing is in flight; even the
     * first key is held back one INTERVAL after now.
     */
    void start(List<String> keys, String action, String value, long now) {
        if (active()) {
            throw new IllegalStateException("Admin request already pending");
        }
        remaining.addAll(keys);
        total = keys.size();
        completed = 0;
        queued = 0;
        stopped = false;
        this.action = action;
        this.value = value;
        nextAt = now + INTERVAL;
    }

    String poll(long now) {
        if (inFlight != null || remaining.isEmpty() || now < nextAt) {
            return null;
        }
        inFlight = remaining.removeFirst();
        sentAt = now;
        return inFlight;
    }

    boolean timedOut(long now) {
        return inFlight != null && now - sentAt > TIMEOUT;
    }

    void acknowledge(boolean success, long now) {
        acknowledge(success, false, now);
    }

    /**
     * Ignored when nothing is in flight, so a late or repeated acknowledgement after stop counts
     * nothing.
     */
    void acknowledge(boolean success, boolean queuedOffline, long now) {
        if (inFlight == null) {
            return;
        }
        inFlight = null;
        if (success) {
            completed++;
            if (queuedOffline) {
                queued++;
            }
            nextAt = now + INTERVAL;
            return;
        }
        remaining.clear();
        stopped = true;
    }

    void stop() {
        if (active()) {
            stopped = true;
        }
        remaining.clear();
        inFlight = null;
    }

    int queued() {
        return queued;
    }

    boolean stopped() {
        return stopped;
    }

    /**
     * Example: 3 of 4 keys done gives 0.75; an empty batch reports 0 instead of dividing by zero.
     */
    double progress() {
        return total == 0 ? 0 : (double) completed / total;
    }

    boolean waiting() {
        return inFlight != null;
    }

    boolean active() {
        return waiting() || !remaining.isEmpty();
    }

    int completed() {
        return completed;
    }

    int total() {
        return total;
    }

    String action() {
        return action;
    }

    String value() {
        return value;
    }

    String inFlight() {
        return inFlight;
    }
}
