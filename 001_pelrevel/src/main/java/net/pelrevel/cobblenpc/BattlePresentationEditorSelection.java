package net.pelrevel.cobblenpc;

/** Tracks the selected element and the element bound to the inspector, kept apart from each other. */
public final class BattlePresentationEditorSelection {
    public static final int NONE = -1;

    private int selectedIndex = NONE;
    private int inspectorIndex = NONE;

    public boolean hasSelection(int elementCount) { return valid(selectedIndex, elementCount); }
    public boolean isSelected(int index, int elementCount) { return hasSelection(elementCount) && selectedIndex == index; }
    public int selectedIndex() { return selectedIndex; }
    public int inspectorIndex(int elementCount) { return valid(inspectorIndex, elementCount) ? inspectorIndex : NONE; }

    /**
     * Selecting anything, even an invalid index, drops the inspector binding so it never stays on
     * a previous element.
     */
    public void select(int index, int elementCount) {
        selectedIndex = valid(index, elementCount) ? index : NONE;
        inspectorIndex = NONE;
    }

    public void clear() {
        selectedIndex = NONE;
        inspectorIndex = NONE;
    }

    /** Binds the inspector to the current selection, or unbinds it when nothing valid is selected. */
    public void bindInspector(int elementCount) {
        inspectorIndex = hasSelection(elementCount) ? selectedIndex : NONE;
    }

    public void unbindInspector() { inspectorIndex = NONE; }

    /**
     * Each index is validated on its own, so a stale inspector index is dropped even when the
     * selection survives.
     */
    public void restore(int selectedIndex, int inspectorIndex, int elementCount) {
        this.selectedIndex = valid(selectedIndex, elementCount) ? selectedIndex : NONE;
        this.inspectorIndex = valid(inspectorIndex, elementCount) ? inspectorIndex : NONE;
    }

    /**
     * An empty list (count zero or less) makes every index invalid.
     */
    private static boolean valid(int index, int elementCount) {
        return index >= 0 && index < elementCount;
    }
}
