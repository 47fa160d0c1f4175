/*
 * A multiline text field that keeps rich-text style ranges in step with its text and lets the user
 * restyle a selection through a flyout. The styles live outside the field: they are read through
 * readStyles and written through writeStyles. styledValue records the text they last matched.
 * Before styles are used for drawing, hit testing or the flyout, flushStyles passes them through
 * RichTextStyleSupport.adjustForEdit, from that old text to the current one. The owning screen
 * drives the flyout with openStyle, clickStyle, dragStyle, renderStyle and closeStyle.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
public final class EditorStyledMultilineField extends EditorMultilineField {
	private final Font textFont;
	private final Supplier<JsonArray> readStyles;
	private final Consumer<JsonArray> writeStyles;
	private final EditorRichTextStyleFlyout styleFlyout = new EditorRichTextStyleFlyout();
	private final String fieldLabel;
	/**
	 * The text the stored styles currently match; it equals value() right after each flush.
	 */
	private String styledValue;
	/**
	 * Set by a left press inside the text and cleared by scrollbar clicks and by releases; only
	 * while it is set can a drag extend the selection.
	 */
	private boolean selecting;

	public EditorStyledMultilineField(
			Font font,
			int x,
			int y,
			int w,
			int h,
			Component label,
			int limit,
			String initial,
			Supplier<JsonArray> readStyles,
			Consumer<JsonArray> writeStyles
	) {
		super(font, x, y, w, h, label, limit, initial);
		this.textFont = font;
		this.fieldLabel = label.getString();
		this.readStyles = readStyles;
		this.writeStyles = writeStyles;
		styledValue = value();
	}

	public void flushStyles() {
		String current = value();
		if (!current.equals(styledValue)) {
			// Edits reach the styles lazily, by comparing the full old and new text once per flush
			// rather than per keystroke.
			writeStyles.accept(RichTextStyleSupport.adjustForEdit(readStyles.get(), styledValue, current));
			styledValue = current;
		}
	}

	private List<RichTextStyleSupport.Style> styles() {
		flushStyles();
		// Flushes first so the ranges match value(), then passes the current length to
		// RichTextStyleSupport.styles.
		return RichTextStyleSupport.styles(readStyles.get(), value().length());
	}

	@Override
	protected void renderFieldContents(GuiGraphics g, int mx, int my, float dt) {
		EditorRichTextFieldRenderer.renderText(g, textFont, this, value(), styles());
	}

	@Override
	public boolean mouseClicked(double x, double y, int button) {
		// Scrollbar hits take priority and end any text selection in progress.
		if (EditorMultilineScrollbar.clicked(this, x, y, button)) {
			selecting = false;
			return true;
		}
		if (button == 0 && EditorRichTextFieldRenderer.contains(this, x, y)) {
			// The field takes focus before the cursor call, whatever that call returns.
			setFocused(true);
			selecting = true;
			// When Screen.hasShiftDown() holds, the click extends the selection; otherwise it
			// only places the cursor.
			return Screen.hasShiftDown()
					? EditorRichTextFieldRenderer.extendSelectionTo(this, textFont, value(), styles(), x, y)
					: EditorRichTextFieldRenderer.placeCursorAt(this, textFont, value(), styles(), x, y);
		}
		return false;
	}

	@Override
	public boolean drag(double x, double y, int button, double dx, double dy) {
		if (EditorMultilineScrollbar.dragged(this, x, y, button)) {
			return true;
		}
		// A drag extends the selection only with button 0, after a press inside the text, and
		// while isFocused() holds.
		return button == 0 && selecting && isFocused()
				&& EditorRichTextFieldRenderer.extendSelectionTo(this, textFont, value(), styles(), x, y);
	}

	@Override
	public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
		return drag(x, y, button, dx, dy);
	}

	@Override
	public boolean mouseReleased(double x, double y, int button) {
		// Both release paths clear selecting, so a later drag can't extend a finished selection.
		selecting = false;
		return super.mouseReleased(x, y, button);
	}

	@Override
	public void release(double x, double y, int button) {
		selecting = false;
		super.release(x, y, button);
	}

	public boolean openStyle(double x, double y, int editorWidth, int editorHeight) {
		// Returns false and opens nothing when the point is outside the text or nothing is
		// selected.
		if (!EditorRichTextFieldRenderer.contains(this, x, y)) {
			return false;
		}
		EditorRichTextFieldRenderer.Selection selection = EditorRichTextFieldRenderer.selection(this);
		if (selection == null) {
			return false;
		}
		// The flyout keeps the selection's start and end, which clickStyle later reads back from
		// it.
		styleFlyout.open("text", fieldLabel, selection.start(), selection.end(), styles(), x, y, editorWidth,
				editorHeight);
		return true;
	}

	public boolean styleOpen() {
		return styleFlyout.isOpen();
	}

	public void closeStyle() {
		styleFlyout.close();
	}

	public void clickStyle(double x, double y, int button) {
		EditorRichTextStyleFlyout.Action action = styleFlyout.click(x, y, button);
		if (action == EditorRichTextStyleFlyout.Action.APPLY) {
			// Only APPLY writes styles. Flushing first brings the stored ranges up to date with
			// the current text before the selection is replaced.
			flushStyles();
			writeStyles.accept(RichTextStyleSupport.replaceSelection(readStyles.get(), styleFlyout.start(),
					styleFlyout.end(), styleFlyout.replacement()));
			styleFlyout.close();
		}
	}

	public boolean dragStyle(double x, double y, int button) {
		// Returns true every time, so a caller counts each drag as consumed.
		styleFlyout.drag(x, y, button);
		return true;
	}

	public void renderStyle(GuiGraphics g, int mx, int my) {
		styleFlyout.render(g, textFont, mx, my,
				new EditorRichTextStyleFlyout.Labels(t("title"), t("apply"), t("clear"), t("close"), t("guide"),
						DochiGameEditorText.translate("dochi.faction_editor.text.clear_pending")));
	}

	private static String t(String key) {
		return DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.style." + key);
	}
}
