package net.pelrevel.dce.core.dialogue;

import com.google.gson.JsonObject;

/**
 * The text size of a node's choice buttons. A node may override it ("choiceTextSize", in pixels,
 * 0 or missing meaning the GUI's own size); otherwise the dialogue GUI's choice element decides,
 * and without either the font's own 9 px line is used.
 */
public final class DialogueChoiceTextSize {
    public static final String KEY = "choiceTextSize";
    /** The vanilla font's line height, the size text is drawn at unscaled. */
    public static final int DEFAULT_SIZE = 9;
    /** The editor box takes two digits. */
    private static final int MAX_SIZE = 99;

    private DialogueChoiceTextSize() {
    }

    /** The node's own size, or 0 when it uses the GUI's. */
    public static int override(JsonObject node) {
        return clamp(DialogueDocument.intValue(node, KEY, 0));
    }

    /** 0 or less removes the override, so the node follows the GUI again. */
    public static void putOverride(JsonObject node, int size) {
        if (node == null) return;
        int clean = clamp(size);
        if (clean <= 0) node.remove(KEY);
        else node.addProperty(KEY, clean);
    }

    /**
     * The size to draw the node's choices at: the node's override, else the choice element's
     * "choiceTextSize" (or "textSize"), else {@link #DEFAULT_SIZE}.
     */
    public static int resolve(JsonObject node, JsonObject choiceElement) {
        int own = override(node);
        if (own > 0) return own;
        int gui = clamp(DialogueDocument.intValue(choiceElement, KEY, DialogueDocument.intValue(choiceElement, "textSize", 0)));
        return gui > 0 ? gui : DEFAULT_SIZE;
    }

    private static int clamp(int size) {
        return Math.max(0, Math.min(MAX_SIZE, size));
    }
}
