/*
 * Keeps the last value recorded per field id so callers can tell whether a field changed; null
 * values count as empty strings.
 */
package net.pelrevel.dce.core;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EditorFieldSyncState {
    private final Map<String, String> syncedValues = new LinkedHashMap<>();

    public void clear() {
        syncedValues.clear();
    }

    public void track(String id, String value) {
        if (id != null) syncedValues.put(id, clean(value));
    }

    /**
     * Always stores the new value; returns true for an unseen id or a changed value, so null after
     * "" returns false.
     */
    public boolean shouldSynchronize(String id, String currentValue) {
        if (id == null) return false;
        String value = clean(currentValue);
        boolean previouslyTracked = syncedValues.containsKey(id);
        String previousValue = syncedValues.put(id, value);
        return !previouslyTracked || !value.equals(previousValue);
    }

    private static String clean(String value) {
        return value == null ? "" : value;
    }
}
