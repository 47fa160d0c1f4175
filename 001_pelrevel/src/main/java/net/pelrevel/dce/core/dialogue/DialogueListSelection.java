package net.pelrevel.dce.core.dialogue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/** Identity-based selected set for a Dialogue JSON array. */
public final class DialogueListSelection {
	/**
	 * Identity rather than equals, because Gson elements compare by content and two identical rows
	 * would otherwise share one checked state.
	 */
	private final Set<JsonElement> checked = Collections.newSetFromMap(new IdentityHashMap<>());

	public boolean contains(JsonElement row) { return checked.contains(row); }

	public void toggle(JsonElement row) { if (!checked.add(row)) checked.remove(row); }

	public boolean any(JsonArray rows) {
		for (JsonElement row : rows) if (contains(row)) return true;
		return false;
	}

	public boolean all(JsonArray rows) {
		// An empty array is never "all". toggleAll therefore checks every row unless every row is
		// already checked.
		if (rows.isEmpty()) return false;
		for (JsonElement row : rows) if (!contains(row)) return false;
		return true;
	}

	public void toggleAll(JsonArray rows) {
		boolean clear = all(rows);
		for (JsonElement row : rows) if (clear) checked.remove(row); else checked.add(row);
	}

	/**
	 * Removes every selected element from the JsonArray in one pass and returns the new index of the
	 * active row, or the clamped old index if it was removed.
	 */
	public int delete(JsonArray rows, int activeIndex) {
		// The active row is held by identity so its new position can be found after removals shift
		// the indices.
		JsonElement active = activeIndex >= 0 && activeIndex < rows.size() ? rows.get(activeIndex) : null;
		// Walks backwards so removing index i never shifts a row not yet visited. Because remove
		// both tests and clears the mark, deleted rows do not stay in the set.
		for (int i = rows.size() - 1; i >= 0; i--) {
			if (checked.remove(rows.get(i))) rows.remove(i);
		}
		for (int i = 0; i < rows.size(); i++) if (rows.get(i) == active) return i;
		// Example: rows A,B,C with C active; deleting B and C leaves one row and returns min(2, 0)
		// = 0. Deleting every row also returns 0.
		return Math.max(0, Math.min(activeIndex, rows.size() - 1));
	}

	/** Carries matching row identities from a cloned subtree to its corresponding copied subtree. */
	public void copyTo(DialogueListSelection target, JsonElement source, JsonElement copy) {
		// Walks both trees in step: object children by key, array children by position up to the
		// shorter length. Where the shapes differ, the descent stops.
		if (source == null || copy == null) return;
		if (contains(source)) target.checked.add(copy);
		if (source.isJsonObject() && copy.isJsonObject()) {
			for (Map.Entry<String, JsonElement> entry : source.getAsJsonObject().entrySet()) {
				copyTo(target, entry.getValue(), copy.getAsJsonObject().get(entry.getKey()));
			}
		} else if (source.isJsonArray() && copy.isJsonArray()) {
			JsonArray from = source.getAsJsonArray(), to = copy.getAsJsonArray();
			for (int i = 0; i < Math.min(from.size(), to.size()); i++) copyTo(target, from.get(i), to.get(i));
		}
	}
}
