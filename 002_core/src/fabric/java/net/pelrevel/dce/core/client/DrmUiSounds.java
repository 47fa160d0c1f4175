/*
 * Plays the editor's open and button-click cues. Every public entry goes through play, which does
 * nothing when the style settings turn sounds off or the manager or sound is null. The no-argument
 * variants look up the running client's sound manager on each call, and the overload taking a
 * manager lets a caller pass its own.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorSounds;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_310;
import net.minecraft.class_3414;

/** Small UI cue abstraction. */
@Environment(EnvType.CLIENT)
final class DrmUiSounds {
	private DrmUiSounds() {
	}

	static void playOpen() {
		play(currentSoundManager(), DochiGameEditorSounds.DRM_OPEN);
	}

	static void playButtonClick() {
		playButtonClick(currentSoundManager());
	}

	static void playButtonClick(class_1144 manager) {
		play(manager, DochiGameEditorSounds.DRM_BUTTON_CLICK);
	}

	private static class_1144 currentSoundManager() {
		class_310 client = class_310.method_1551();
		// With no client instance the manager is null, and play then skips the cue.
		return client == null ? null : client.method_1483();
	}

	private static void play(class_1144 manager, class_3414 sound) {
		if (!ClientUiStyleSettings.soundsEnabled() || manager == null || sound == null) return;
		// Plays as a non-positional UI sound, with both float arguments set to 1.0.
		manager.method_4873(class_1109.method_4757(sound, 1.0F, 1.0F));
	}
}
