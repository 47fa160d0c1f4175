package net.pelrevel.dce.core.dialogue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;

/**
 * The editing state of one {@link DialogueConditionGroup}: a private copy of the group plus the
 * selected condition. The condition editors build one from the stored group, change it, and write
 * {@link #result()} back, so a screen that is closed without saving leaves the stored group as it
 * was.
 *
 * <p>The selection is always a valid index (0 for an empty list), and every change keeps it on
 * the condition it acted on: an added or duplicated condition, a moved one, or the neighbour of a
 * removed one.</p>
 */
public final class DialogueConditionGroupEditorModel {
    private final JsonObject group;
    private final JsonArray conditions;
    private int selectedIndex;

    /**
     * Copies the group, keeping keys it does not know about; non-object entries of the condition
     * list are dropped. A null group edits a disabled, empty "and" group.
     */
    public DialogueConditionGroupEditorModel(JsonObject source) {
        group = source == null ? new JsonObject() : source.deepCopy();
        group.addProperty("enabled", DialogueConditionGroup.enabled(group));
        group.addProperty("mode", DialogueConditionGroup.mode(group));
        conditions = DialogueConditionGroup.conditionsCopy(group);
        group.add("conditions", conditions);
    }

    public boolean enabled() {
        return DialogueConditionGroup.enabled(group);
    }

    public void setEnabled(boolean enabled) {
        group.addProperty("enabled", enabled);
    }

    /** "and" or "or". */
    public String mode() {
        return DialogueConditionGroup.mode(group);
    }

    /** Anything but "or" (in any case) stores "and". */
    public void setMode(String mode) {
        group.addProperty("mode", "or".equalsIgnoreCase(mode == null ? "" : mode.trim()) ? "or" : "and");
    }

    public void toggleMode() {
        setMode("or".equals(mode()) ? "and" : "or");
    }

    /** The live condition list; callers that reorder it in place re-select afterwards. */
    public JsonArray conditions() {
        return conditions;
    }

    public int size() {
        return conditions.size();
    }

    /** The condition at index, or null when the index is out of range or the entry not an object. */
    public JsonObject conditionAt(int index) {
        if (index < 0 || index >= conditions.size()) return null;
        JsonElement value = conditions.get(index);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    public int selectedIndex() {
        return clamp(selectedIndex);
    }

    /** The selected condition, or null when the list is empty. */
    public JsonObject selected() {
        return conditionAt(selectedIndex());
    }

    /** Clamps the index into the list, so callers may read back what was actually selected. */
    public void select(int index) {
        selectedIndex = clamp(index);
    }

    /** Appends a new player-tag condition and selects it. */
    public boolean add() {
        conditions.add(DialogueDocument.defaultCondition());
        selectedIndex = conditions.size() - 1;
        return true;
    }

    /** Inserts a copy of the selected condition after it and selects the copy. */
    public boolean duplicateSelected() {
        JsonObject selected = selected();
        if (selected == null) return false;
        int index = selectedIndex() + 1;
        insert(index, selected.deepCopy());
        selectedIndex = index;
        return true;
    }

    /** Removes the selected condition; the one that moves into its place (or the new last) is selected. */
    public boolean removeSelected() {
        if (conditions.isEmpty()) return false;
        conditions.remove(selectedIndex());
        selectedIndex = clamp(selectedIndex);
        return true;
    }

    /** Moves the selected condition by delta places, stopping at either end. */
    public boolean moveSelected(int delta) {
        if (conditions.isEmpty()) return false;
        int from = selectedIndex();
        int to = clamp(from + delta);
        if (to == from) return false;
        JsonElement moved = conditions.remove(from);
        insert(to, moved);
        selectedIndex = to;
        return true;
    }

    /**
     * Moves the selected condition to an insertion position between rows, 0 to size() (as a
     * drag-and-drop line gives it): dropping at 0 makes it first, at size() last.
     */
    public boolean moveSelectedTo(int insertion) {
        if (conditions.isEmpty()) return false;
        int from = selectedIndex();
        int position = Math.max(0, Math.min(conditions.size(), insertion));
        // Removing the row first shifts every later insertion point up by one.
        int to = position > from ? position - 1 : position;
        if (to == from) return false;
        JsonElement moved = conditions.remove(from);
        insert(to, moved);
        selectedIndex = to;
        return true;
    }

    /**
     * Changes the selected condition's type. An operator the new type does not offer becomes its
     * first one, and the type's own defaults (stored-data scope and value type) are filled in.
     */
    public boolean setSelectedType(String type) {
        JsonObject selected = selected();
        if (selected == null) return false;
        String clean = DialogueConditionPanel.normalizeType(type);
        selected.addProperty("type", clean);
        String[] ops = DialogueConditionPanel.opsFor(clean);
        String op = DialogueDocument.string(selected, "op", "");
        if (ops.length > 0 && !Arrays.asList(ops).contains(op)) selected.addProperty("op", ops[0]);
        DialogueConditionPanel.applyTypeDefaults(selected);
        return true;
    }

    public boolean setSelectedOperator(String op) {
        JsonObject selected = selected();
        if (selected == null || op == null) return false;
        selected.addProperty("op", op.trim());
        return true;
    }

    /** A detached copy of the edited group, ready to store. */
    public JsonObject result() {
        return group.deepCopy();
    }

    private void insert(int index, JsonElement value) {
        // JsonArray has no insert, so the tail is shifted through set().
        conditions.add(value);
        for (int i = conditions.size() - 1; i > index; i--) {
            conditions.set(i, conditions.get(i - 1));
        }
        conditions.set(index, value);
    }

    private int clamp(int index) {
        return conditions.isEmpty() ? 0 : Math.max(0, Math.min(conditions.size() - 1, index));
    }
}
