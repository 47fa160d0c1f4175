package net.pelrevel.dce.core.dialogue;

import java.util.Locale;

/**
 * What a dialogue "tag" action does with the player's tag: "remove" takes it away, "toggle" flips
 * it, anything else ("add") gives it.
 */
public final class DialogueTagOperation {
    private DialogueTagOperation() {
    }

    /** True when the action should remove the tag, given whether the player holds it now. */
    public static boolean removes(String op, boolean hasTag) {
        String clean = op == null ? "" : op.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "remove", "delete", "take" -> true;
            case "toggle" -> hasTag;
            default -> false;
        };
    }
}
