package net.pelrevel.dce.core.hudmaker;

import java.util.Locale;

/**
 * The vanilla HUD parts a definition can replace; the same parts the HUD composition can hide.
 */
public enum VanillaHudSlot {
    HEALTH,
    ARMOR,
    FOOD,
    AIR,
    EXPERIENCE_BAR,
    EXPERIENCE_LEVEL,
    HOTBAR,
    CROSSHAIR,
    BOSS_BAR;

    /** Case, hyphens and spaces are folded; "xp_bar"/"bossbar" spellings read too. Unknown gives null. */
    public static VanillaHudSlot from(String value) {
        String clean = value == null ? "" : value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (clean) {
            case "HEALTH", "HP" -> HEALTH;
            case "ARMOR" -> ARMOR;
            case "FOOD", "HUNGER" -> FOOD;
            case "AIR", "OXYGEN" -> AIR;
            case "EXPERIENCE_BAR", "XP_BAR", "EXPERIENCE" -> EXPERIENCE_BAR;
            case "EXPERIENCE_LEVEL", "XP_LEVEL", "LEVEL" -> EXPERIENCE_LEVEL;
            case "HOTBAR" -> HOTBAR;
            case "CROSSHAIR" -> CROSSHAIR;
            case "BOSS_BAR", "BOSSBAR" -> BOSS_BAR;
            default -> null;
        };
    }
}
