/*
 * Replaces a sound preview button's message with translated text: a PLAY or STOP label selects the
 * matching teleporter_editor sound key, and any other label leaves the button unchanged.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.minecraft.client.gui.components.Button;

@Environment(EnvType.CLIENT)
final class EditorSoundPreviewUi {
	static final String PLAY = "\u25B6";
	static final String STOP = "\u25A0";

	private EditorSoundPreviewUi() {
	}

	static void narrate(Button button, String label) {
		if (PLAY.equals(label) || STOP.equals(label)) {
			button.setMessage(DochiGameEditorText.translatable(
					PLAY.equals(label)
							? "dochi.teleporter_editor.sound.play"
							: "dochi.teleporter_editor.sound.stop"));
		}
	}
}
