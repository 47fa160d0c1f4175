/*
 * Fixed table of display data for each HUD component type: a label, a short badge, a section
 * heading and three ARGB colours, with fill and border varying by whether the component is active.
 * of looks the type up by exact key, without trimming or case folding. Unknown or null types get a
 * shared empty profile whose present() is false, so callers can test for a match instead of
 * checking for null.
 */
package net.pelrevel.dce.core.client;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class HudComponentVisualProfile {
    /**
     * Blank type and zero colours; present() is false only for this instance, because every table
     * entry has a non-blank type.
     */
    private static final HudComponentVisualProfile EMPTY =
            new HudComponentVisualProfile("", "", "", "", 0, 0, 0);
    /**
     * Map.ofEntries builds an immutable map and rejects duplicate keys at class initialisation.
     * Each key equals the type stored in its profile.
     */
    private static final Map<String, HudComponentVisualProfile> PROFILES = Map.ofEntries(
            Map.entry("currency_list", new HudComponentVisualProfile("currency_list", "Currency List", "$", "CURRENCY DATA", -870436062, -5767312, -5767312)),
            Map.entry("currency_icon", new HudComponentVisualProfile("currency_icon", "Currency Icon", "I", "CURRENCY DATA", -870436062, -5767312, -5767312)),
            Map.entry("currency_amount", new HudComponentVisualProfile("currency_amount", "Currency Amount", "#", "CURRENCY DATA", -870436062, -5767312, -5767312)),
            Map.entry("currency_delta", new HudComponentVisualProfile("currency_delta", "Currency Delta", "+", "CURRENCY DATA", -870436062, -5767312, -5767312)),
            Map.entry("currency_name", new HudComponentVisualProfile("currency_name", "Currency Name", "N", "CURRENCY DATA", -870436062, -5767312, -5767312)),
            Map.entry("currency_title", new HudComponentVisualProfile("currency_title", "Currency Title", "T", "CURRENCY DATA", -870436062, -5767312, -5767312)),
            Map.entry("player_health", new HudComponentVisualProfile("player_health", "Health", "HP", "PLAYER STATUS", -868608229, -36752, -36752)),
            Map.entry("player_food", new HudComponentVisualProfile("player_food", "Food", "FD", "PLAYER STATUS", -868539118, -19364, -19364)),
            Map.entry("player_armor", new HudComponentVisualProfile("player_armor", "Armor", "AR", "PLAYER STATUS", -870898632, -7489537, -7489537)),
            Map.entry("player_air", new HudComponentVisualProfile("player_air", "Air", "O2", "PLAYER STATUS", -871222469, -8460289, -8460289)),
            Map.entry("player_xp_level", new HudComponentVisualProfile("player_xp_level", "Level", "LV", "PLAYER STATUS", -870501864, -5767312, -5767312)),
            Map.entry("irons_spellbooks_mana", new HudComponentVisualProfile("irons_spellbooks_mana", "Iron's Mana", "MP", "PLAYER STATUS", -869460422, -3577857, -3577857)),
            Map.entry("combat_roll_stamina", new HudComponentVisualProfile("combat_roll_stamina", "Combat Roll Stamina", "ST", "PLAYER STATUS", -871222981, -10954497, -10954497))
    );

    private final String type;
    private final String label;
    private final String badge;
    private final String section;
    /**
     * Colours are packed ARGB ints, so negative values are normal when the alpha byte is high.
     */
    private final int fill;
    private final int border;
    private final int accent;

    private HudComponentVisualProfile(
            String type,
            String label,
            String badge,
            String section,
            int fill,
            int border,
            int accent
    ) {
        this.type = type;
        this.label = label;
        this.badge = badge;
        this.section = section;
        this.fill = fill;
        this.border = border;
        this.accent = accent;
    }

    static HudComponentVisualProfile of(String type) {
        HudComponentVisualProfile profile = PROFILES.get(type == null ? "" : type);
        return profile == null ? EMPTY : profile;
    }

    boolean present() {
        return !type.isBlank();
    }

    String label() {
        return label;
    }

    String badge() {
        return badge;
    }

    String section() {
        return section;
    }

    /**
     * When active, the fill's alpha byte is replaced with 0xEE and its RGB is kept. For example,
     * 0x11223344 becomes 0xEE223344. When inactive, the stored fill is returned unchanged.
     */
    int fill(boolean active) {
        return active ? withAlpha(fill, 0xEE) : fill;
    }

    /**
     * Every active component gets the same border, the value the currency entries use for border
     * and accent, whatever its own border.
     */
    int border(boolean active) {
        return active ? -5767312 : border;
    }

    int accent() {
        return accent;
    }

    private static int withAlpha(int argb, int alpha) {
        // Alpha is clamped to 0..255 before shifting, so 300 acts as 255 and -5 acts as 0. Only
        // the low 24 bits of argb survive.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (argb & 0x00FFFFFF);
    }
}
