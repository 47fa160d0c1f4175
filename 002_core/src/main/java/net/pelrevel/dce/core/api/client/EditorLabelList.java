/*
 * Lays out, draws and scrolls a vertical list of text rows, each built from one or more
 * paragraphs, inside a clipped rectangle. Callers submit content through entries or
 * entriesSnapshot and options through the fluent setters. They must then call bounds before draw,
 * at, visibleRows or any scroll call, because bounds splits the text into lines, builds the row
 * heights and clamps scroll. Setters that change layout set measuredWidth to -1, so the next
 * bounds call lays the rows out again. Drawing, hit testing and rowBounds all place a row at list
 * top plus 5, plus its offset in the layout, minus scroll, with its clamped inset added to x.
 */
package net.pelrevel.dce.core.api.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.pelrevel.dce.core.client.DrmUiTextColors;
import net.pelrevel.dce.core.client.GuiPoseScissor;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

@Environment(EnvType.CLIENT)
/** Label/list helper with optional per-row left insets, cached measurement, width-keyed wrapping, drawing, and scrolling.

<p>Custom indentation stays with its source row; hit testing, scrolling, and drawn labels use that same x offset.
<p>Without a {@link UiRenderProfile} labels are drawn flat and unwrapped unless {@link #wrapped(boolean)} is set; a profile enables skinned drawing. {@link #rowMetrics(int,int)} sets the minimum row height and the gap between rows. */
public final class EditorLabelList {
	/**
	 * measuredWidth is the text width the current lines and rows were built for, and -1 marks them
	 * stale. submittedEntries holds the identity of the last snapshot list. Until bounds runs,
	 * rows is empty with a gap of 5.
	 */
	private List<List<Component>> entries = List.of(); private Object submittedEntries; private List<List<FormattedCharSequence>> lines = List.of(); private LabelFlowLayout.Rows rows = new LabelFlowLayout.Rows(List.of(), 5); private int x; private int y; private int width; private int height; private int scroll; private int measuredWidth = -1; private int leading; private int trailing; private boolean dragging;
	private boolean centered; private boolean editorEntries; private boolean wrapped; private IntPredicate checked; private IntUnaryOperator indentation = index -> 0; private int grabOffset;
	/** Supplies a left inset for one entry. Updated metrics affect drawing, hit testing, and scroll range on the next layout. */
	public EditorLabelList indentation(IntUnaryOperator value) { indentation = value == null ? index -> 0 : value; measuredWidth = -1; return this; }
	/**
	 * Clamps the caller's inset to the range 0 to width - 64. With width 200 the most is 136, so a
	 * request of 150 gives 136 and -8 gives 0. Below width 64 every inset is 0.
	 */
	private int inset(int index) { return Math.max(0, Math.min(Math.max(0, width - 64), indentation.applyAsInt(index))); }
	/**
	 * checkedRows reserves a leading pad of 24 for the checkbox and resets it to 0 when cleared.
	 * wrapped and rowMetrics mark the layout stale only when a value really changes. profile does
	 * so only when a profile is added or removed, since layout checks only whether one is set.
	 * rowMetrics keeps the minimum row height at least 1 and the gap at least 0.
	 */
	public EditorLabelList checkedRows(IntPredicate value) {checked=value;return padding(value==null?0:24,trailing);} public EditorLabelList wrapped(boolean value){if(wrapped!=value){wrapped=value;measuredWidth=-1;}return this;} private int minimumRowHeight=24; private int rowGap=5; private UiRenderProfile profile; public EditorLabelList profile(UiRenderProfile value){if((profile==null)!=(value==null))measuredWidth=-1;profile=value;return this;} public EditorLabelList rowMetrics(int minimum,int gap){int h=Math.max(1,minimum);int g=Math.max(0,gap);if(minimumRowHeight!=h||rowGap!=g){minimumRowHeight=h;rowGap=g;measuredWidth=-1;}return this;}

	public EditorLabelList centered(boolean value) { centered = value; return this; }
	public EditorLabelList editorEntries(boolean value) { editorEntries = value; return this; }
	/**
	 * Does not mark the layout stale itself, but the padding changes the text width, so the next
	 * bounds call re-lays out whenever that width differs.
	 */
	public EditorLabelList padding(int leading, int trailing) { this.leading = Math.max(0, leading); this.trailing = Math.max(0, trailing); return this; }

	/** Current row box after scrolling and indentation; it matches row-card drawing and hit testing. */
	public LabelFlowLayout.Cell rowBounds(int index) { return new LabelFlowLayout.Cell(index, x + 4 + inset(index), y + 5 + rows.top(index) - scroll, width - 14 - inset(index), rows.height(index)); }

	/** Rows intersecting the viewport at the current scroll. */
	public List<LabelFlowLayout.Cell> visibleRows() {
		List<LabelFlowLayout.Cell> result = new ArrayList<>();
		// Rows are drawn 5 px below the list top, so a row is still visible when its bottom lies
		// below scroll - 5 in layout coordinates.
		for (int index = rows.firstIntersecting(scroll - 5); index < rows.size(); index++) {
			LabelFlowLayout.Cell cell = rowBounds(index);
			// Rows are in top order, so once one starts at or below the viewport bottom, every
			// later one does too.
			if (cell.y() >= y + height) break;
			if (cell.y() + cell.height() > y && cell.y() < y + height) result.add(cell);
		}
		return List.copyOf(result);
	}

	/** Skips copying when the same list instance is submitted again.
	 *  A mutated list needs an explicit {@link #entries(List)} call. */
	public void entriesSnapshot(List<? extends List<? extends Component>> value) {
		// The check is by identity, so a mutated list passed in again is ignored.
		if (submittedEntries == value) return;
		entries(value);
		submittedEntries = value;
	}

	public void entries(List<? extends List<? extends Component>> value) {
		// Clears the snapshot identity, so a later entriesSnapshot call with that old list copies
		// it again.
		submittedEntries = null;
		// Copies each row's paragraph list. List.copyOf throws on null elements.
		List<List<Component>> copied = value.stream().<List<Component>>map(List::copyOf).toList();
		// Content equal to the current entries keeps the cached layout and the scroll position.
		if (entries.equals(copied)) return;
		entries = copied;
		measuredWidth = -1;
	}

	/** Recomputes row metrics only when the content or the wrapping width changes. */
	public void bounds(Font font, int x, int y, int width, int height) {
		this.x = x; this.y = y; this.width = Math.max(1, width); this.height = Math.max(1, height);
		// Width available for text. With width 200, leading 24 and trailing 0 it is 200 - 34 - 24
		// = 142.
		int textWidth = Math.max(1, this.width - 34 - leading - trailing);
		if (measuredWidth != textWidth) {
			List<List<FormattedCharSequence>> laidOut = new ArrayList<>();
			List<Integer> heights = new ArrayList<>();
			for (int index = 0; index < entries.size(); index++) {
				List<Component> entry = entries.get(index);
				int rowTextWidth = Math.max(1, textWidth - inset(index));
				List<FormattedCharSequence> entryLines = new ArrayList<>();
				// With no profile and wrapping off, the width passed is Integer.MAX_VALUE, so
				// paragraphs are effectively not wrapped. Each row otherwise wraps to the text
				// width less its own inset.
				for (var paragraph : entry) entryLines.addAll(font.split(paragraph, profile == null && !wrapped ? Integer.MAX_VALUE : rowTextWidth));
				laidOut.add(List.copyOf(entryLines));
				// Ten px per line plus 12, never below the minimum row height. Two lines give 32,
				// and one line gives 22, which the default minimum raises to 24.
				heights.add(Math.max(minimumRowHeight, entryLines.size() * 10 + 12));
			}
			lines = List.copyOf(laidOut); rows = new LabelFlowLayout.Rows(heights, rowGap); measuredWidth = textWidth;
		}
		// Re-clamps scroll on every call, so content that has shrunk cannot leave the view
		// scrolled past its end.
		scroll = rows.clampScroll(scroll, contentHeight());
	}

	public void draw(GuiGraphics g, Font font, int selected, int mx, int my) {
		// Flushing before the scissor is pushed keeps earlier batched drawing from being clipped.
		// The finally block flushes again and removes the scissor even if drawing throws.
		g.flush(); GuiPoseScissor.push(g, x, y, width, height); try {
			for (int index = rows.firstIntersecting(scroll - 5); index < rows.size(); index++) {
				int top = y + 5 + rows.top(index) - scroll; int h = rows.height(index); if (top >= y + height) break; if (top + h <= y) continue; int rowX = x + inset(index); int rowWidth = width - inset(index);
				// Hover leaves out the rightmost 10 px, where the scrollbar sits, which matches
				// the hit test in at.
				boolean hovered = contains(mx, my) && mx >= rowX + 4 && mx < x + width - 10 && my >= top && my < top + h;
				// editorEntries takes precedence over the profile. Each renderer returns whether
				// it drew a frame, and false falls through to the plain fill below.
				boolean framed = editorEntries ? DrmUiSkinRenderer.drawClientEditorEntry(g, rowX + 4, top, rowWidth - 14, h, index == selected, hovered) : profile == null ? DrmUiSkinRenderer.drawClientListCard(g, rowX + 4, top, rowWidth - 14, h, index == selected, hovered) : DrmUiSkinRenderer.drawListCard(g, profile, rowX + 4, top, rowWidth - 14, h, index == selected, hovered);
				if (!framed) {
					g.fill(rowX + 4, top, x + width - 10, top + h,
							index == selected ? 0xFF2B4E85 : hovered ? 0xFF293943 : 0xFF1E2C34);
				}
				// Centres the 20 px checkbox in the row, so a 24 px row puts it at top + 2.
				int checkY = top + (h - 20) / 2;
				if (checked != null && !DrmUiSkinRenderer.drawClientCheckbox(g, rowX + 5, checkY, 20, 20, checked.test(index))) {g.renderOutline(rowX + 9,checkY+4,12,12,0xFF9DCAC3);if(checked.test(index))g.fill(rowX+12,checkY+7,rowX+18,checkY+13,0xFF9DCAC3);}
				// Centres the block of lines vertically. A 32 px row with two lines starts at top
				// + (32 - 20 + 1) / 2 = top + 6.
				int ty = top + (h - lines.get(index).size() * 10 + 1) / 2;
				for (FormattedCharSequence line : lines.get(index)) {
					// Without a profile, lines go through drawFlow, so a line wider than its row
					// scrolls sideways while hovered.
					if (profile == null) {EditorLabelUi.drawFlow(g, font, line, rowX + 10 + leading, ty, Math.max(1, textWidth() - inset(index)), centered, index == selected ? 0xFFA7FF70 : DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled()); ty += 10; continue;}
					// When a centred line is wider than the text area, the offset goes negative
					// and the line starts left of the text column.
					int tx = centered ? rowX + 10 + leading + (Math.max(1, textWidth() - inset(index)) - font.width(line)) / 2 : rowX + 10 + leading;
					// Only profile rows reach this call, so unselected text uses 0xFFD8DDE8 and no
					// shadow.
					g.drawString(font, line, tx, ty,
							index == selected ? 0xFFA7FF70 : profile==null?DrmUiTextColors.primary():0xFFD8DDE8, profile==null&&DrmUiTextColors.shadowEnabled()); ty += 10;
				}
			}
		} finally { g.flush(); g.disableScissor(); }
		// The bar is shown only when content overflows. If the skinned renderer reports that it
		// drew nothing, a plain track and thumb are filled instead.
		if (maxScroll() > 0 && (profile == null ? !DrmUiSkinRenderer.drawClientScrollbar(g, x + width - 6, y, 4, height, thumbY(), thumbHeight(), true, dragging) : !DrmUiSkinRenderer.drawScrollbar(g, profile, x + width - 6, y, 4, height, thumbY(), thumbHeight(), true, dragging))) {
			g.fill(x + width - 6, y, x + width - 2, y + height, 0x66111820);
			g.fill(x + width - 6, thumbY(), x + width - 2, thumbY() + thumbHeight(), dragging ? 0xFFA7FF70 : 0xFF6FA8FF);
		}
	}

	/**
	 * Ignores the scrollbar strip and maps the cursor into layout coordinates. The rowBounds check
	 * then rejects points in a row's inset or in the gap between rows.
	 */
	public int at(double mx, double my) { if (!contains(mx, my) || mx >= x + width - 10) return -1; int index = rows.at(my - y - 5.0 + scroll); return index >= 0 && rowBounds(index).contains(mx, my) ? index : -1; }
	public boolean contains(double mx, double my) { return mx >= x && mx < x + width && my >= y && my < y + height; }
	/**
	 * Each wheel unit moves 30 px, and a positive delta scrolls toward the top.
	 */
	public boolean wheel(double mx, double my, double delta) { if (!contains(mx, my)) return false; scroll = rows.clampScroll(scroll - (int) Math.round(delta * 30.0), contentHeight()); return true; }
	public boolean mouseClicked(double mx, double my, int button) {
		// Starts a drag only for the left button, only when the list can scroll, and only in the
		// 10 px scrollbar strip.
		if (button != 0 || maxScroll() == 0 || !contains(mx, my) || mx < x + width - 10) return false;
		// A press on the thumb keeps its offset within the thumb, so the thumb does not jump. A
		// press on the track centres the thumb on the cursor.
		grabOffset = my >= thumbY() && my < thumbY() + thumbHeight() ? (int) my - thumbY() : thumbHeight() / 2; dragging = true; drag(my); return true;
	}
	public boolean mouseDragged(double mx, double my, int button) { if (!dragging || button != 0) return false; drag(my); return true; }
	public boolean mouseReleased(int button) { if (!dragging || button != 0) return false; dragging = false; return true; }
	/**
	 * Maps the thumb's top position onto the scroll range. With height 100 and thumb 25 the travel
	 * is 75, so with maxScroll 300 a thumb top 30 px down gives scroll 120.
	 */
	private void drag(double my) { int travel = Math.max(1, height - thumbHeight()); scroll = rows.clampScroll((int) Math.round((my - y - grabOffset) * maxScroll() / travel), contentHeight()); }
	public void reveal(int index) { scroll = rows.reveal(index, scroll, contentHeight()); }
	public void reset() { scroll = 0; dragging = false; }
	public void page(int delta) { scroll = rows.clampScroll(scroll + delta * contentHeight(), contentHeight()); }
	/**
	 * At the end of the range this reports the last page, so a short final page is still reachable
	 * as its own index.
	 */
	public int page() { return scroll == maxScroll() ? pageCount() - 1 : scroll / contentHeight(); }
	/**
	 * Rounds up. A total height of 250 with a viewport of 90 gives (250 + 89) / 90 = 3 pages.
	 */
	public int pageCount() { return Math.max(1, (rows.totalHeight() + contentHeight() - 1) / contentHeight()); }
	public boolean previous() { return scroll > 0; }
	public boolean next() { return scroll < maxScroll(); }
	private int contentHeight() { return Math.max(1, height - 10); }
	private int textWidth() { return Math.max(1, width - 34 - leading - trailing); }
	private int maxScroll() { return rows.maxScroll(contentHeight()); }
	/**
	 * Thumb length is proportional to the visible share, clamped between 12 and height - 1. Height
	 * 100, viewport 90 and total 300 give 30.
	 */
	private int thumbHeight() { return Math.min(Math.max(1, height - 1), Math.max(12, height * contentHeight() / Math.max(1, rows.totalHeight()))); }
	private int thumbY() { return y + (maxScroll() == 0 ? 0 : (height - thumbHeight()) * scroll / maxScroll()); }
}
