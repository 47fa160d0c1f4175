/*
 * Keeps the editor's minimum layout sizes and passes every scale and size computation unchanged to
 * EditorUiScale. Callers choose either the DEFAULT_MIN_* pair or the larger NPC_BASIC_MIN_* pair
 * and pass both values of that pair as minWidth and minHeight. The same pair should go to the
 * scale call and to the editorWidth and editorHeight calls.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorUiScale;

@Environment(EnvType.CLIENT)
final class EditorScale {
	static final int DEFAULT_MIN_WIDTH = 960;
	static final int DEFAULT_MIN_HEIGHT = 540;
	static final int NPC_BASIC_MIN_WIDTH = 1280;
	static final int NPC_BASIC_MIN_HEIGHT = 680;

	private static final double MIN_RENDER_SCALE = 0.35D;

	private EditorScale() {
	}

	static double renderScale(int screenWidth, int screenHeight, int minWidth, int minHeight) {
		return EditorUiScale.renderScale(screenWidth, screenHeight, minWidth, minHeight);
	}

	/**
	 * Same inputs as renderScale, plus the current GUI scale, which is passed through unchanged.
	 */
	static double pixelAlignedRenderScale(int screenWidth, int screenHeight, int minWidth, int minHeight, double guiScale) {
		return EditorUiScale.pixelAlignedRenderScale(screenWidth, screenHeight, minWidth, minHeight, guiScale);
	}

	static int editorWidth(int screenWidth, double renderScale, int minWidth) {
		return EditorUiScale.editorWidth(screenWidth, renderScale, minWidth);
	}

	static int editorHeight(int screenHeight, double renderScale, int minHeight) {
		return EditorUiScale.editorHeight(screenHeight, renderScale, minHeight);
	}
}
