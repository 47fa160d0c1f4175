/*
 * Exposes two per-mod HUD hide switches as selectable options and maps each option id onto the
 * matching boolean in HudComposition.ModOverrides. Both helpers treat null overrides as the
 * defaults, and a null or unrecognised id as a no-op: visible returns true and toggle returns the
 * overrides unchanged.
 */
package net.pelrevel.dce.core.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.layout.HudComposition;

@Environment(EnvType.CLIENT)
final class HudModOverrideOption {
    static final String IRONS = "hideIronsSpellbooksMana";
    static final String COMBAT_ROLL = "hideCombatRollHud";
    /**
     * Each option carries its id, a translation key, a fallback label for when the key has no
     * translation, and a short badge.
     */
    static final List<Option> OPTIONS = List.of(
            new Option(
                    IRONS,
                    "dochi.hud_maker.hud.source.irons_mana",
                    "Iron's Mana",
                    "MP"),
            new Option(
                    COMBAT_ROLL,
                    "dochi.hud_maker.hud.source.combat_roll",
                    "Combat Roll Stamina",
                    "ST")
    );

    private HudModOverrideOption() {
    }

    static boolean visible(HudComposition.ModOverrides overrides, String id) {
        HudComposition.ModOverrides safe = overrides == null
                ? HudComposition.ModOverrides.defaults()
                : overrides;
        return switch (id == null ? "" : id) {
            // The stored flag means "hide", so visibility is its negation.
            case IRONS -> !safe.hideIronsSpellbooksMana();
            case COMBAT_ROLL -> !safe.hideCombatRollHud();
            default -> true;
        };
    }

    static HudComposition.ModOverrides toggle(HudComposition.ModOverrides overrides, String id) {
        HudComposition.ModOverrides safe = overrides == null
                ? HudComposition.ModOverrides.defaults()
                : overrides;
        return switch (id == null ? "" : id) {
            // ModOverrides is rebuilt with only the chosen flag flipped; the other flag is copied
            // through.
            case IRONS -> new HudComposition.ModOverrides(!safe.hideIronsSpellbooksMana(), safe.hideCombatRollHud());
            case COMBAT_ROLL -> new HudComposition.ModOverrides(safe.hideIronsSpellbooksMana(), !safe.hideCombatRollHud());
            default -> safe;
        };
    }

    @Environment(EnvType.CLIENT)
    record Option(String id, String labelKey, String fallbackLabel, String badge) {
    }
}
