/*
 * Lists the nine vanilla HUD elements that can be hidden, and reads or flips the matching flag in
 * a VanillaOverrides record. Each Option id is the same string as a case in hidden and toggle. A
 * new option therefore needs a case in both switches and a matching record component. A null
 * overrides value is read as VanillaOverrides.defaults(). An unknown or null id reads as not
 * hidden, and toggling it changes nothing.
 */
package net.pelrevel.dce.core.client;

import java.util.List;

import net.pelrevel.dce.core.layout.HudComposition;

final class HudVanillaOverrideOption {
    /**
     * List.of makes this list unmodifiable, and its order is fixed as written here.
     */
    static final List<Option> OPTIONS = List.of(
            new Option("hideHealth", "Health", "HP", 0xFFFF7070),
            new Option("hideArmor", "Armor", "AR", 0xFF8DB7FF),
            new Option("hideFood", "Food", "FD", 0xFFFFB45C),
            new Option("hideAir", "Air", "O2", 0xFF7EE7FF),
            new Option("hideExperienceBar", "XP Bar", "XP", 0xFFA7FF70),
            new Option("hideExperienceLevel", "Level", "LV", 0xFFA7FF70),
            new Option("hideHotbar", "Hotbar", "HB", 0xFFD8DDE8),
            new Option("hideCrosshair", "Crosshair", "+", 0xFFD8DDE8),
            new Option("hideBossBar", "Bossbar", "BB", 0xFFFF70C8)
    );

    private HudVanillaOverrideOption() {
    }

    /**
     * The exact negation of hidden, including the rule that an unknown id counts as visible.
     */
    static boolean visible(HudComposition.VanillaOverrides overrides, String id) {
        return !hidden(overrides, id);
    }

    /**
     * The id is mapped to "" before the switch, because switching on a null String throws
     * NullPointerException. The empty string then lands on the default case.
     */
    static boolean hidden(HudComposition.VanillaOverrides overrides, String id) {
        HudComposition.VanillaOverrides o = overrides == null ? HudComposition.VanillaOverrides.defaults() : overrides;
        return switch (id == null ? "" : id) {
            case "hideHealth" -> o.hideHealth();
            case "hideArmor" -> o.hideArmor();
            case "hideFood" -> o.hideFood();
            case "hideAir" -> o.hideAir();
            case "hideExperienceBar" -> o.hideExperienceBar();
            case "hideExperienceLevel" -> o.hideExperienceLevel();
            case "hideHotbar" -> o.hideHotbar();
            case "hideCrosshair" -> o.hideCrosshair();
            case "hideBossBar" -> o.hideBossBar();
            default -> false;
        };
    }

    /**
     * The record is never modified. Each case builds a new VanillaOverrides that copies all nine
     * flags and negates one. The arguments must stay in the record's component order. Example:
     * with every flag false, toggle(o, "hideHotbar") gives a record where only hideHotbar is true.
     * Toggling it again gives all false.
     */
    static HudComposition.VanillaOverrides toggle(HudComposition.VanillaOverrides overrides, String id) {
        HudComposition.VanillaOverrides o = overrides == null ? HudComposition.VanillaOverrides.defaults() : overrides;
        return switch (id == null ? "" : id) {
            case "hideHealth" -> new HudComposition.VanillaOverrides(!o.hideHealth(), o.hideArmor(), o.hideFood(), o.hideAir(), o.hideExperienceBar(), o.hideExperienceLevel(), o.hideHotbar(), o.hideCrosshair(), o.hideBossBar());
            case "hideArmor" -> new HudComposition.VanillaOverrides(o.hideHealth(), !o.hideArmor(), o.hideFood(), o.hideAir(), o.hideExperienceBar(), o.hideExperienceLevel(), o.hideHotbar(), o.hideCrosshair(), o.hideBossBar());
            case "hideFood" -> new HudComposition.VanillaOverrides(o.hideHealth(), o.hideArmor(), !o.hideFood(), o.hideAir(), o.hideExperienceBar(), o.hideExperienceLevel(), o.hideHotbar(), o.hideCrosshair(), o.hideBossBar());
            case "hideAir" -> new HudComposition.VanillaOverrides(o.hideHealth(), o.hideArmor(), o.hideFood(), !o.hideAir(), o.hideExperienceBar(), o.hideExperienceLevel(), o.hideHotbar(), o.hideCrosshair(), o.hideBossBar());
            case "hideExperienceBar" -> new HudComposition.VanillaOverrides(o.hideHealth(), o.hideArmor(), o.hideFood(), o.hideAir(), !o.hideExperienceBar(), o.hideExperienceLevel(), o.hideHotbar(), o.hideCrosshair(), o.hideBossBar());
            case "hideExperienceLevel" -> new HudComposition.VanillaOverrides(o.hideHealth(), o.hideArmor(), o.hideFood(), o.hideAir(), o.hideExperienceBar(), !o.hideExperienceLevel(), o.hideHotbar(), o.hideCrosshair(), o.hideBossBar());
            case "hideHotbar" -> new HudComposition.VanillaOverrides(o.hideHealth(), o.hideArmor(), o.hideFood(), o.hideAir(), o.hideExperienceBar(), o.hideExperienceLevel(), !o.hideHotbar(), o.hideCrosshair(), o.hideBossBar());
            case "hideCrosshair" -> new HudComposition.VanillaOverrides(o.hideHealth(), o.hideArmor(), o.hideFood(), o.hideAir(), o.hideExperienceBar(), o.hideExperienceLevel(), o.hideHotbar(), !o.hideCrosshair(), o.hideBossBar());
            case "hideBossBar" -> new HudComposition.VanillaOverrides(o.hideHealth(), o.hideArmor(), o.hideFood(), o.hideAir(), o.hideExperienceBar(), o.hideExperienceLevel(), o.hideHotbar(), o.hideCrosshair(), !o.hideBossBar());
            // Returns the input unchanged, or the defaults() record when the input was null.
            default -> o;
        };
    }

    /**
     * The id is the key passed to hidden and toggle. The label, badge and color are kept with it
     * for display.
     */
    record Option(String id, String label, String badge, int color) {
    }
}
