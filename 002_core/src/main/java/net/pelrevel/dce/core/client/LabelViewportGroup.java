/*
 * Callers run beginFrame once per frame, then draw labels. Each draw fetches or creates the
 * document for its key, updates its text, scale and bounds, draws it, and records it as active.
 * The input methods consult only those active documents: wheel and click go from the last drawn to
 * the first and stop at the first that consumes; drag goes in draw order; release reaches every
 * document.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelDocument;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Shared containers for scrollable long-text labels.
 *
 * <p>The group makes wheel, click, drag, and release routing affect only labels drawn
 * during the current frame, while keeping one document per key.</p>
 */
@Environment(EnvType.CLIENT)
final class LabelViewportGroup {
	/**
	 * Documents persist across frames by key, so scroll position and selection survive redraws; a
	 * LinkedHashMap keeps them in insertion order.
	 */
	private final Map<Object, EditorLabelDocument> documents = new LinkedHashMap<>();
	/**
	 * Rebuilt every frame in draw order, so later entries are the ones drawn on top.
	 */
	private final List<EditorLabelDocument> active = new ArrayList<>();

	void beginFrame() {
		active.clear();
	}

	void draw(GuiGraphics g, Font font, Object key, String text, int x, int y, int w, int h, int color, boolean shadow, boolean centered, UiRenderProfile profile) {
		// Without a profile the label is drawn as a plain control with no document, so it is never
		// made active and receives no input.
		if (profile == null) {
			EditorLabelUi.drawControl(g, font, DochiGameEditorText.literal(LegacyTextFormatting.render(text)), x, y, w, h, 0, centered, color, shadow);
			return;
		}
		drawParagraphs(g, font, key, List.of(DochiGameEditorText.literal(LegacyTextFormatting.render(text))), x, y, w, h, color, shadow, centered, profile, 1f);
	}

	void drawParagraphs(GuiGraphics g, Font font, Object key, List<? extends Component> text, int x, int y, int w, int h, int color, boolean shadow, boolean centered, UiRenderProfile profile, float scale) {
		EditorLabelDocument document = documents.computeIfAbsent(key, k -> new EditorLabelDocument());
		document.text(text);
		document.textScale(scale);
		document.bounds(font, x, y, Math.max(1, w), Math.max(1, h));
		// rightAligned is reset to false because the same key may have been drawn through
		// drawAligned earlier.
		document.rightAligned(false).profile(profile).draw(g, font, color, shadow, centered);
		active.add(document);
	}

	void drawAligned(GuiGraphics g, Font font, Object key, List<? extends Component> text, int x, int y, int w, int h, int color, boolean centered, boolean rightAligned, UiRenderProfile profile, float scale) {
		EditorLabelDocument document = documents.computeIfAbsent(key, k -> new EditorLabelDocument());
		document.text(text);
		document.textScale(scale);
		document.bounds(font, x, y, Math.max(1, w), Math.max(1, h));
		// Aligned labels are always drawn without shadow.
		document.rightAligned(rightAligned).profile(profile).draw(g, font, color, false, centered);
		active.add(document);
	}

	boolean wheel(double x, double y, double delta) {
		// Searching from the end lets the topmost label take the wheel first.
		for (int i = active.size() - 1; i >= 0; i--) if (active.get(i).wheel(x, y, delta)) return true;
		return false;
	}

	/** Like wheel, but only labels whose text overflows take the wheel. */
	boolean wheelOverflow(double x, double y, double delta) {
		// A label whose text fits is skipped, so the wheel can reach a scrollable label beneath it
		// or fall through to the caller.
		for (int i = active.size() - 1; i >= 0; i--) if (active.get(i).scrollable() && active.get(i).wheel(x, y, delta)) return true;
		return false;
	}

	boolean clicked(double x, double y, int button) {
		for (int i = active.size() - 1; i >= 0; i--) if (active.get(i).mouseClicked(x, y, button)) return true;
		return false;
	}

	boolean dragged(double x, double y, int button) {
		for (EditorLabelDocument d : active) if (d.mouseDragged(x, y, button)) return true;
		return false;
	}

	boolean released(int button) {
		boolean consumed = false;
		// The non-short-circuit |= makes every document see the release, so each one can end its
		// own drag.
		for (EditorLabelDocument d : active) consumed |= d.mouseReleased(button);
		return consumed;
	}
}
