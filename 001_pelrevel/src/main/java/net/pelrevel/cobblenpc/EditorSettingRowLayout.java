package net.pelrevel.cobblenpc;

/**
 * Shared geometry for editor rows that place a label to the left of the fixed-size edit
 * widget without letting long labels overlap the widget.
 */
public record EditorSettingRowLayout(int labelX, int controlX, int labelWidth) {
    public static final int EDIT_WIDTH = 56;
    public static final int DEFAULT_LABEL_WIDTH = 132;
    public static final int GAP = 8;

    public static EditorSettingRowLayout of(int rowX, int rowWidth) {
        return of(rowX, rowWidth, DEFAULT_LABEL_WIDTH);
    }

    public static EditorSettingRowLayout of(int rowX, int rowWidth, int preferredLabelWidth) {
        // Label width is at least GAP and leaves EDIT_WIDTH for the control, e.g. row 150 with
        // preferred 132 gives 94, label drawn 86 wide.
        int labelWidth = Math.min(Math.max(GAP, preferredLabelWidth), Math.max(GAP, rowWidth - EDIT_WIDTH));
        return new EditorSettingRowLayout(rowX, rowX + labelWidth, Math.max(0, labelWidth - GAP));
    }

    public int controlOffset() {
        return controlX - labelX;
    }
}
