/*
 * Turns dialogue action type ids into the list an editor offers and the canonical form it stores.
 * Registry ids are filtered by the ftbPresent and geckoAvailable flags, normalized so aliases
 * collapse into one id, and de-duplicated.
 */
package net.pelrevel.dce.core.dialogue;

import java.util.ArrayList;
import java.util.List;

import net.pelrevel.dce.core.api.DialogueActionRegistry;
import net.pelrevel.dce.core.api.DochiRpgMakerApi;

public final class DialogueActionPanel {

    private DialogueActionPanel() {
    }

    /**
     * Null or blank input and the aliases "store", "stored" and "js" become "goto", and
     * "geckolib_animation" becomes "gecko_animation". Anything else is returned trimmed, with its
     * case kept.
     */
    public static String normalizeType(String actionType) {
        String action = actionType == null ? "" : actionType.trim();
        if (action.isBlank() || "store".equals(action) || "stored".equals(action) || "js".equals(action)) return "goto";
        if ("geckolib_animation".equals(action)) return "gecko_animation";
        return action;
    }

    public static String[] typeValues(boolean ftbPresent) {
        return typeValues(ftbPresent, true);
    }

    public static String[] typeValues(boolean ftbPresent, boolean geckoAvailable) {
        DochiRpgMakerApi.bootstrap();
        return filterValues(DialogueActionRegistry.ids(), ftbPresent, geckoAvailable);
    }

    public static String[] routeTypeValues(boolean ftbPresent) {
        return routeTypeValues(ftbPresent, true);
    }

    public static String[] routeTypeValues(boolean ftbPresent, boolean geckoAvailable) {
        DochiRpgMakerApi.bootstrap();
        return filterValues(DialogueActionRegistry.routeIds(), ftbPresent, geckoAvailable);
    }

    /**
     * Input is normalized first, so "js" or an empty string counts as built-in through "goto".
     */
    public static boolean isBuiltInEditorType(String actionType) {
        return switch (normalizeType(actionType)) {
            case "goto", "command", "go_shop", "go_bank", "go_teleporter",
                    "item", "faction_score", "tag", "advancement",
                    "ftb_task", "ftb_complete", "gecko_animation", "close" -> true;
            default -> false;
        };
    }

    /**
     * Each raw id is tested before it is normalized. Each normalized id is kept once, in
     * first-seen order, and a null entry normalizes to "goto". Example: {"js","goto","ftb_task"}
     * with ftbPresent false yields {"goto"}.
     */
    private static String[] filterValues(String[] source, boolean ftbPresent, boolean geckoAvailable) {
        List<String> values = new ArrayList<>();
        for (String value : source == null ? new String[0] : source) {
            if (!ftbPresent && value != null && value.startsWith("ftb")) continue;
            if (!geckoAvailable && "gecko_animation".equals(value)) continue;
            String normalized = normalizeType(value);
            if (!normalized.isBlank() && !values.contains(normalized)) values.add(normalized);
        }
        return values.toArray(new String[0]);
    }
}
