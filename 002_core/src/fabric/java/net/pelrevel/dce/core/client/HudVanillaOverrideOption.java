/*
 * Lists nine HUD elements the player can toggle, and maps each string id to one boolean of an
 * immutable override record. A caller takes an id from OPTIONS, reads its state with hidden or
 * visible, and gets a new record back from toggle. The ids in OPTIONS and the cases in both
 * switches must stay in step. An id missing from a switch reads as shown and cannot be toggled.
 */
package net.pelrevel.dce.core.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.layout.HudComposition;

@Environment(value = EnvType.CLIENT)
final class HudVanillaOverrideOption {
	/**
	 * Fixed display order of the toggles. Each entry carries the id that the switches below match
	 * on, a full label, a short badge and a packed colour int.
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

	static boolean visible(HudComposition.VanillaOverrides overrides, String id) {
		return !hidden(overrides, id);
	}

	static boolean hidden(HudComposition.VanillaOverrides overrides, String id) {
		// A null record falls back to the defaults, so callers need not check for it. A null id
		// becomes an empty string, which no case matches, so it reads as not hidden.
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
	 * Returns a new record with only the named flag flipped and the other eight copied in
	 * constructor order. For example, toggling hideFood on an all-false record yields one where
	 * only hideFood is true. The argument order in every case must match the record's components
	 * exactly, or flags would be swapped silently.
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
			// An unknown or null id returns the input unchanged, or the defaults when the input
			// was null.
			default -> o;
		};
	}

	/**
	 * Immutable description of one toggle row; its id is the key passed to hidden and toggle.
	 */
	@Environment(value = EnvType.CLIENT)
	record Option(String id, String label, String badge, int color) {
	}
}
