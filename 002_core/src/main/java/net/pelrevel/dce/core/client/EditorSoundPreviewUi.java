package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.minecraft.class_4185;

@Environment(EnvType.CLIENT)
final class EditorSoundPreviewUi {
	static final String PLAY = "\u25B6";
	static final String STOP = "\u25A0";

	private EditorSoundPreviewUi() {
	}

	/**
	 * Only the play and stop glyph labels get translated text. Any other label leaves the button
	 * untouched.
	 */
	static void narrate(class_4185 button, String label) {
		if (PLAY.equals(label) || STOP.equals(label)) {
			button.method_25355(DochiGameEditorText.translatable(
					PLAY.equals(label)
							? "dochi.teleporter_editor.sound.play"
							: "dochi.teleporter_editor.sound.stop"));
		}
	}
}
