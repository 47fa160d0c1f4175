package net.pelrevel.dce.core.item;

import java.util.List;
import java.util.Locale;

/**
 * How a tooltip_item element shows its item ("itemRenderMode"): the item itself, still or
 * turning, worn by an armor stand or by the player model, still or turning, or not at all.
 */
public final class TooltipItemRenderMode {
    public static final String DEFAULT = "item_spin";
    public static final List<String> MODES = List.of("none", "item_static", "item_spin", "armor_stand_static",
            "armor_stand_spin", "player_static", "player_spin");

    private TooltipItemRenderMode() {
    }

    /** Lowercased and trimmed; an unknown mode is the default turning item. */
    public static String normalize(String mode) {
        String clean = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return MODES.contains(clean) ? clean : DEFAULT;
    }

    public static boolean spins(String mode) {
        return normalize(mode).endsWith("_spin");
    }

    public static boolean armorStand(String mode) {
        return normalize(mode).startsWith("armor_stand_");
    }

    public static boolean player(String mode) {
        return normalize(mode).startsWith("player_");
    }
}
