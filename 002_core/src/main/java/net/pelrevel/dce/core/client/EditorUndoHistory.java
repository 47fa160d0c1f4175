/*
 * Keeps a linear undo stack of string snapshots, with index pointing at the current one. record
 * drops any redo tail, then either appends a new entry or, for rapid edits in the same group,
 * overwrites the top entry. Callers pass their live snapshot to undo and redo and apply whatever
 * non-null value comes back.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class EditorUndoHistory {
    private static final long COALESCE_NANOS = 700_000_000L;

    private final int limit;
    private final List<String> states = new ArrayList<>();
    /**
     * -1 means no snapshot has been recorded yet, and the first record becomes the baseline.
     */
    private int index = -1;
    private String lastGroup = "";
    private long lastRecordNanos;

    public EditorUndoHistory(int limit) {
        // At least 8 snapshots are kept whatever limit is passed.
        this.limit = Math.max(8, limit);
    }

    public void reset(String snapshot) {
        states.clear();
        states.add(clean(snapshot));
        index = 0;
        lastGroup = "";
        lastRecordNanos = 0L;
    }

    public void record(String snapshot) {
        record(snapshot, "");
    }

    public void record(String snapshot, String coalesceGroup) {
        String next = clean(snapshot);
        if (index < 0) {
            reset(next);
            return;
        }
        String current = states.get(index);
        if (current.equals(next)) {
            return;
        }

        // A new state invalidates everything after the current entry.
        while (states.size() > index + 1) {
            states.remove(states.size() - 1);
        }
        long now = System.nanoTime();
        String group = clean(coalesceGroup);
        // This merges edits from the same non-blank group that arrive within 0.7 s of each other.
        // For example, keystrokes 0.3 s apart replace the top entry. index > 0 keeps the baseline
        // from being overwritten.
        boolean coalesce = !group.isBlank()
                && group.equals(lastGroup)
                && now - lastRecordNanos <= COALESCE_NANOS
                && index > 0;
        if (coalesce) {
            states.set(index, next);
        } else {
            states.add(next);
            index++;
            trimToLimit();
        }
        lastGroup = group;
        lastRecordNanos = now;
    }

    public String undo(String currentSnapshot) {
        // Unsaved changes are recorded first, so they become the redo target. Clearing lastGroup
        // stops the next edit from merging into the restored state.
        record(currentSnapshot);
        if (!canUndo()) {
            return null;
        }
        index--;
        lastGroup = "";
        return states.get(index);
    }

    public String redo(String currentSnapshot) {
        String current = clean(currentSnapshot);
        if (index < 0) {
            reset(current);
            return null;
        }
        // A snapshot that differs from the stored one means new edits. These are recorded, which
        // discards the redo tail, and null is returned instead of redoing.
        if (!states.get(index).equals(current)) {
            record(current);
            return null;
        }
        if (!canRedo()) {
            return null;
        }
        index++;
        lastGroup = "";
        return states.get(index);
    }

    boolean canUndo() {
        return index > 0;
    }

    boolean canRedo() {
        return index >= 0 && index + 1 < states.size();
    }

    void copyFrom(EditorUndoHistory source) {
        if (source == null || source.index < 0) {
            return;
        }
        states.clear();
        states.addAll(source.states);
        index = source.index;
        lastGroup = source.lastGroup;
        lastRecordNanos = source.lastRecordNanos;
        // The copied stack is trimmed to this history's own limit, which may be smaller than the
        // source's.
        trimToLimit();
    }

    private void trimToLimit() {
        // The oldest entries are dropped and index moves down with them. For example, with a limit
        // of 8, 9 states and index 8, one removal leaves index 7.
        while (states.size() > limit) {
            states.remove(0);
            index--;
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value;
    }
}
