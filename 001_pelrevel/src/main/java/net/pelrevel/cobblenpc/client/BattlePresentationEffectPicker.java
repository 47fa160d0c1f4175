/*
 * Lets the user search a fixed set of effect ids and pick one, handing the chosen id to a
 * callback. build must run before anything else, because it creates the layout that render, click,
 * drag, wheel and key all read. Its search-field responder rewrites the query, the filtered
 * results and the selection. render clamps scroll to the current row geometry each frame, and the
 * input handlers change scroll, selection or drag state for the next frame to draw.
 */
package net.pelrevel.cobblenpc.client;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** Searchable effect picker with bounded label-flow rows and scrollbar reuse. */
final class BattlePresentationEffectPicker {
	/**
	 * Supplied by the host screen to create the controls at layout positions; field must return
	 * the box it made so the picker can attach its hint and responder.
	 */
	interface Ui {
		EditBox field(int x, int y, int width, String value);
		void cancel(int x, int y, int width);
	}

	private final DrmLabelRegions labelRegions = new DrmLabelRegions();
	private final List<String> types;
	private final Consumer<String> select;
	private List<String> results;
	private EditorFlyoutUi.LoadLayout layout;
	/**
	 * Kept so that a rebuilt search field comes back with the same text.
	 */
	private String query = "";
	private int scroll;
	private int selected;
	/**
	 * Pointer offset from the thumb top, held during a drag so the thumb stays put under the
	 * cursor.
	 */
	private int grab;
	private boolean dragging;

	BattlePresentationEffectPicker(String[] types, Consumer<String> select) {
		// List.of copies the ids into an immutable list and throws on a null entry. results starts
		// as that same list, so every id shows before any search.
		this.types = List.of(types); this.results = this.types; this.select = select;
	}

	void reset() { query = ""; results = types; selected = 0; scroll = 0; dragging = false; }

	void build(Ui ui, int width, int height) {
		layout = EditorFlyoutUi.jsonLoadLayout(width, height);
		EditBox field = ui.field(layout.searchX(), layout.searchY(), layout.searchWidth(), query);
		field.setHint(tr("search")); field.setResponder(value -> {
			query = value; String needle = value.strip().toLowerCase(Locale.ROOT);
			// The lower-cased needle is matched against the translated name joined with the raw
			// id, so either one can be searched. A blank needle matches every id.
			results = types.stream().filter(id -> (name(id).getString() + " " + id).toLowerCase(Locale.ROOT).contains(needle)).toList();
			selected = 0; scroll = 0; dragging = false;
		});
		ui.cancel(layout.cancelX(), layout.footerY(), layout.cancelWidth());
	}

	private LabelFlowLayout.Rows rows() {
		return DrmLabelFlow.rows(Minecraft.getInstance().font, results, layout.listWidth() - 44, 20, 10, id -> List.of(name(id).getString()));
	}

	private DrmEditorScrollBar.Metrics bar() {
		return DrmEditorScrollBar.metrics(layout.listX() + layout.listWidth() - 5, layout.listY(), 5, layout.listHeight(),
			rows().totalHeight(), layout.listHeight(), scroll);
	}

	void render(GuiGraphics context, Font font, int mouseX, int mouseY, double scale) {
		labelRegions.beginFrame();
		EditorFlyoutUi.drawPanel(context, layout.x(), layout.y(), layout.width(), layout.height());
		labelRegions.draw(context, font, tr("title"), layout.titleX(), layout.titleY(), layout.width() - 40, 22, 0xffa7ff70);
		labelRegions.draw(context, font, tr("hint"), layout.extensionX(), layout.extensionY(), layout.extensionWidth(), 22, 0xffaeb7c5);
		DrmLabelFlow.clip(context, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
		try {
			if (results.isEmpty()) DrmEditorUi.drawText(context, font, tr("empty"), layout.listX() + 6, layout.listY() + 6, 0xffaeb7c5);
			// Clamped on every frame because the results, and so the wrapped row heights, can
			// change between frames.
			LabelFlowLayout.Rows geometry = rows(); scroll = geometry.clampScroll(scroll, layout.listHeight());
			for (int i = 0; i < results.size(); i++) {
				int y = layout.listY() + geometry.top(i) - scroll, w = layout.listWidth() - 12, rh = geometry.height(i);
				if (y + rh <= layout.listY() || y >= layout.listY() + layout.listHeight()) continue;
				// Hover needs the pointer inside both the viewport and the row, so a row partly
				// scrolled out cannot light up from outside the list.
				boolean hover = inside(mouseX, mouseY, layout.listX(), layout.listY(), w, layout.listHeight()) && inside(mouseX, mouseY, layout.listX(), y, w, rh);
				DrmEditorUi.listCard(context, layout.listX(), y, w, rh, i == selected, hover);
				DrmLabelFlow.draw(context, font, name(results.get(i)), layout.listX() + 6, y + 5, w - 32, hover ? 0xffa7ff70 : 0xffd8dde8);
				DrmEditorUi.drawText(context, font, "+", layout.listX() + w - 14, y + 6, 0xffa7ff70);
			}
			// The buffered row drawing is flushed while the clip is still active; the finally ends
			// the clip even if drawing throws.
			context.flush();
		} finally { DrmLabelFlow.endClip(context); }
		DrmEditorScrollBar.render(context, bar());
		DrmEditorUi.drawText(context, font, Component.translatable("screen.cobble_npc.presentation.effect_picker.count", results.size(), types.size()),
			layout.listX(), layout.footerY() + 6, 0xffaeb7c5);
	}

	boolean click(double x, double y, int button) {
		if (button != 0) return false;
		if (labelRegions.click(x, y, button)) return true; DrmEditorScrollBar.Metrics bar = bar();
		// Pressing on the thumb keeps the pointer's offset into it. Pressing elsewhere on the
		// track centres the thumb on the pointer, and the immediate drag call moves it there.
		if (bar.containsTrack(x, y)) { grab = bar.containsThumb(x, y) ? (int) y - bar.thumbY() : bar.thumbHeight() / 2; dragging = true; drag(y); return true; }
		if (inside(x, y, layout.listX(), layout.listY(), layout.listWidth() - 12, layout.listHeight())) {
			// Adding scroll turns the pointer into content space. A click inside the list is
			// consumed even when it lands on no row, and it leaves selected unchanged.
			int at = rows().at(y - layout.listY() + scroll);
			if (at >= 0 && at < results.size()) select.accept(results.get(at));
			return true;
		}
		return false;
	}

	void drag(double y) { labelRegions.drag(layout.listX() + layout.listWidth(), y, 0); if (dragging) scroll = DrmEditorScrollBar.scrollFromMouse(bar(), y, grab); }
	void release() { dragging = false; labelRegions.release(0); }
	void wheel(double x, double y, double delta) {
		// Only the sign of delta is used, so each wheel event moves 30 pixels whatever its size,
		// then clamps to the content.
		if (labelRegions.wheel(x, y, delta)) return; if (inside(x, y, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight())) scroll = rows().clampScroll(scroll - (int) Math.signum(delta) * 30, layout.listHeight());
	}
	boolean key(int key) {
		// Keys 257 and 335 pick the highlighted result. Keys 264 and 265 move the highlight by
		// plus or minus one, clamped to the results (0 when the list is empty), and reveal scrolls
		// so the highlight is visible.
		if (key == 257 || key == 335) { if (!results.isEmpty()) select.accept(results.get(selected)); return true; }
		if (key == 264 || key == 265) { selected = Math.max(0, Math.min(results.size() - 1, selected + (key == 264 ? 1 : -1))); scroll = rows().reveal(selected, scroll, layout.listHeight()); return true; }
		return false;
	}
	/**
	 * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
	 */
	private static boolean inside(double x, double y, int bx, int by, int w, int h) { return x >= bx && x < bx + w && y >= by && y < by + h; }
	private static Component tr(String key) { return Component.translatable("screen.cobble_npc.presentation.effect_picker." + key); }
	private static Component name(String id) { return Component.translatable("screen.cobble_npc.presentation.type." + id); }
}
