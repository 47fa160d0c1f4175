package net.pelrevel.dce.core.hud;

import java.util.Set;

/**
 * How many of each HUD component a layout may hold. The player's own head and status bars exist
 * once, so a second copy would only draw the same value twice; currency lists and script values
 * each filter or key their data, so any number may be added.
 */
public final class HudComponentInstancePolicy {
    private static final Set<String> SINGLETONS = Set.of(
            "player_head", "player_health", "player_food", "player_armor", "player_air", "player_xp_level",
            "irons_spellbooks_mana", "combat_roll_stamina");

    private HudComponentInstancePolicy() {
    }

    /** 1 for the singleton types, no limit (Integer.MAX_VALUE) for the others. */
    public static int maxInstances(String type) {
        return SINGLETONS.contains(type == null ? "" : type.trim()) ? 1 : Integer.MAX_VALUE;
    }

    public static boolean canAdd(String type, int existingCount) {
        return Math.max(0, existingCount) < maxInstances(type);
    }
}
