/*
 * A Minecraft multi-line edit box that keeps a JSON array of style spans in step with its text,
 * wraps and draws the styled text itself, and adds a scrollbar and a bounded undo/redo history.
 * Editing runs through an inner MultilineTextField subclass whose value listener shifts the style
 * array with EditorStyledText.edit after each text change, marks the layout dirty and passes the
 * text to the outside listener. Spans and wrapped lines are rebuilt lazily by layoutText, which
 * the caret, hit-test, scroll and render paths call first. Widgets under 32 pixels high act as
 * one-line fields: one unwrapped line, horizontal scrolling, Enter ignored, and no footer or
 * scrollbar. Mutating input calls remember() before the change, and restore() moves snapshots
 * between the undo and redo stacks.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonArray;

import java.util.ArrayDeque;
import java.util.List;
import java.util.function.Consumer;

import net.pelrevel.cobblenpc.EditorStyledText;
import net.pelrevel.cobblenpc.EditorTextLines;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;
import org.lwjgl.glfw.GLFW;

final class EditorRichTextWidget extends MultiLineEditBox {
    private final Font renderer;
    private final RichBuffer buffer;
    /**
     * Style spans as JSON, re-normalized against the current text whenever they are replaced
     * wholesale; callers only ever receive deep copies.
     */
    private JsonArray styles = new JsonArray();
    /**
     * Spans resolved from styles over the current text length; measure and rendering read them, so
     * they must be current before any width is taken.
     */
    private List<RichTextStyleSupport.Style> spans = List.of();
    /**
     * Starts as one empty line so lines.get(row) works even before the first layout.
     */
    private List<EditorTextLines.Line> lines = List.of(new EditorTextLines.Line(0, 0));
    private final ArrayDeque<State> undo = new ArrayDeque<>();
    private final ArrayDeque<State> redo = new ArrayDeque<>();
    /**
     * No-op default so the buffer callback can call it without a null check.
     */
    private Consumer<String> listener = value -> {
    };
    /**
     * Text as of the last change; EditorStyledText.edit needs both the old and new text to shift
     * span offsets.
     */
    private String previous = "";
    private int limit;
    /**
     * Set while load replaces the text, so the value listener does not shift styles that normalize
     * is about to replace anyway.
     */
    private boolean loading;
    private boolean selecting;
    private boolean scrolling;
    private double scrollGrab;
    private boolean dirty = true;
    /**
     * Vertical scroll in pixels; horizontalScroll is only changed in the short single-line mode.
     */
    private double scroll;
    private double horizontalScroll;

    EditorRichTextWidget(Font renderer, int x, int y, int width, int height, Component label, int maxLength, String text, JsonArray styles) {
        super(renderer, x, y, width, height, label, Component.empty());
        this.renderer = renderer;
        // Math.max keeps the buffer width positive for very narrow widgets.
        this.buffer = new RichBuffer(renderer, Math.max(1, width - 12));
        this.limit = maxLength;
        this.buffer.setCharacterLimit(maxLength);
        // Installed before load so the initial text also sets previous; loading is true then, so
        // styles are not edited.
        this.buffer.setValueListener(value -> {
            if (!this.loading)
                this.styles = EditorStyledText.edit(this.styles, this.previous, value);
            this.previous = value;
            this.dirty = true;
            this.listener.accept(value);
        });
        this.buffer.setCursorListener(this::scrollCaret);
        load(text, styles);
    }

    /**
     * Normalizes against buffer.value(), the text the buffer actually holds after setValue, rather
     * than the argument.
     */
    private void load(String value, JsonArray source) {
        loading = true;
        buffer.setValue(value == null ? "" : value);
        styles = EditorStyledText.normalize(source, buffer.value());
        dirty = true;
        loading = false;
    }

    /**
     * Takes over selection, scroll and history from another instance. The anchor is the selection
     * end away from the cursor: for selection 3..8 with cursor 3 it is 8, so seeking to 8 and then
     * selecting to 3 rebuilds the same selection with the same direction.
     */
    void retainEditing(EditorRichTextWidget previous) {
        State state = previous.state();
        int anchor = state.cursor == state.selection.beginIndex() ? state.selection.endIndex() : state.selection.beginIndex();
        buffer.setSelecting(false);
        buffer.seekCursor(Whence.ABSOLUTE, anchor);
        buffer.setSelecting(true);
        buffer.seekCursor(Whence.ABSOLUTE, state.cursor);
        buffer.setSelecting(false);
        this.scroll = previous.scroll;
        this.horizontalScroll = previous.horizontalScroll;
        undo.clear();
        undo.addAll(previous.undo);
        redo.clear();
        redo.addAll(previous.redo);
    }

    JsonArray styles() {
        return styles.deepCopy();
    }

    Selection selection() {
        return buffer.selection();
    }

    boolean hasSelection() {
        return buffer.hasSelection();
    }

    void selectAll() {
        buffer.setSelecting(false);
        buffer.seekCursor(Whence.ABSOLUTE, 0);
        buffer.setSelecting(true);
        buffer.seekCursor(Whence.ABSOLUTE, getValue().length());
        buffer.setSelecting(false);
    }

    /**
     * While buffer is still null, as during superclass construction, these overrides fall back to
     * the inherited behaviour.
     */
    @Override
    public String getValue() {
        return buffer == null ? super.getValue() : buffer.value();
    }

    @Override
    public void setValue(String value) {
        if (buffer == null)
            super.setValue(value);
        else
            buffer.setValue(value);
    }

    @Override
    public void setCharacterLimit(int value) {
        // Kept separately because the footer counter shows it.
        limit = value;
        if (buffer != null)
            buffer.setCharacterLimit(value);
    }

    @Override
    public void setValueListener(Consumer<String> value) {
        listener = value == null ? text -> {
        } : value;
    }

    /**
     * Snapshots first so undo returns to the unstyled text, then re-normalizes the merged spans
     * and rescrolls because glyph widths may have changed.
     */
    void applyStyle(RichTextStyleSupport.Style replacement, int start, int end) {
        remember();
        styles = EditorStyledText.normalize(RichTextStyleSupport.replaceSelection(styles, start, end, replacement), getValue());
        dirty = true;
        scrollCaret();
    }

    /**
     * Spans are computed before wrapping because wrap measures through measure, which reads spans.
     */
    private void layoutText() {
        if (!dirty)
            return;
        spans = RichTextStyleSupport.styles(styles, getValue().length());
        lines = height < 32 ? List.of(new EditorTextLines.Line(0, getValue().length()))
                : EditorTextLines.wrap(getValue(), Math.max(1, width - 14), this::measure);
        dirty = false;
    }

    private int measure(int start, int end) {
        return renderer.width(EditorStyledText.range(getValue(), spans, start, end, true));
    }

    /**
     * Tall widgets reserve a footer line plus 14 pixels; for height 100 and lineHeight 9 that
     * leaves 77. Never less than one line.
     */
    private int textHeight() {
        return Math.max(renderer.lineHeight, height < 32 ? height - 8 : height - renderer.lineHeight - 14);
    }

    private int lineAtCursor() {
        layoutText();
        int cursor = buffer.cursor();
        for (int i = 0; i < lines.size(); i++) {
            EditorTextLines.Line line = lines.get(i);
            if (cursor < line.end() || cursor == line.end() && (i + 1 == lines.size() || lines.get(i + 1).start() > cursor))
                return i;
        }
        return lines.size() - 1;
    }

    private void scrollCaret() {
        if (buffer == null)
            return;
        // Keeps the caret inside a window of width minus 14 pixels: width 100, caret at 120,
        // scroll 0 gives 120 - 100 + 14 = 34.
        if (height < 32) {
            layoutText();
            int caretX = measure(0, buffer.cursor());
            if (caretX < horizontalScroll)
                horizontalScroll = caretX;
            if (caretX > horizontalScroll + width - 14)
                horizontalScroll = caretX - width + 14;
            horizontalScroll = Math.max(0, horizontalScroll);
            return;
        }
        // Scrolls just enough to show the caret's whole line, first against the top, then the
        // bottom.
        int y = lineAtCursor() * renderer.lineHeight;
        if (y < scroll)
            scroll = y;
        if (y + renderer.lineHeight > scroll + textHeight())
            scroll = y + renderer.lineHeight - textHeight();
        clampScroll();
    }

    private void clampScroll() {
        layoutText();
        // Limits scroll to 0 through content height minus visible height; short content clamps to
        // 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, lines.size() * renderer.lineHeight - textHeight())));
    }

    private void moveAt(double mouseX, double mouseY, boolean extend) {
        layoutText();
        // Subtracts the 5-pixel top padding and adds scroll, then clamps so clicks above or below
        // the text pick the first or last line.
        int row = Math.max(0, Math.min(lines.size() - 1,
                (int) Math.floor((mouseY - getY() - 5 + scroll) / renderer.lineHeight)));
        int index = EditorTextLines.cursor(getValue(), lines.get(row),
                mouseX - getX() - 4 + horizontalScroll, this::measure);
        // Selecting is switched on only for this one seek, so later cursor moves do not extend the
        // selection.
        buffer.setSelecting(extend);
        buffer.seekCursor(Whence.ABSOLUTE, index);
        buffer.setSelecting(false);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (!active || !visible || !isMouseOver(x, y))
            return false;
        if (button == 1) // Right clicks are swallowed without effect.
            return true;
        if (button != 0)
            return false;
        setFocused(true);
        layoutText();
        // A click in the rightmost 7 pixels grabs the scrollbar when the text overflows.
        if (height >= 32 && x >= getX() + width - 7 && maxScroll() > 0) {
            scrolling = true;
            int thumbTop = getY() + 5 + (int) ((textHeight() - thumbHeight()) * scroll / maxScroll());
            // On the thumb, the grab offset keeps it from jumping; elsewhere the thumb is centred
            // on the pointer.
            scrollGrab = y >= thumbTop && y < thumbTop + thumbHeight() ? y - thumbTop : thumbHeight() / 2.0;
            scrollTo(y);
            return true;
        }
        // Shift-click extends the existing selection.
        moveAt(x, y, Screen.hasShiftDown());
        selecting = true;
        return true;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (scrolling && button == 0) {
            scrollTo(y);
            return true;
        }
        if (!selecting || button != 0)
            return false;
        // Dragging above or below the text area auto-scrolls one line per drag event.
        if (y < getY() + 5)
            scroll -= renderer.lineHeight;
        else if (y > getY() + 5 + textHeight())
            scroll += renderer.lineHeight;
        clampScroll();
        moveAt(x, y, true);
        return true;
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // Reports the release as handled when either drag mode was active.
        boolean wasSelecting = selecting || scrolling;
        if (button == 0)
            selecting = scrolling = false;
        return wasSelecting;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (!isMouseOver(x, y))
            return false;
        // Each wheel notch scrolls three lines.
        scroll -= vertical * renderer.lineHeight * 3;
        clampScroll();
        return true;
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (!isFocused() || !active || !visible || !StringUtil.isAllowedChatCharacter(chr))
            return false;
        // The pre-insert text always differs from the last snapshot, so every typed character
        // becomes its own undo step.
        remember();
        buffer.insertText(Character.toString(chr));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (!isFocused() || !active || !visible || key == GLFW.GLFW_KEY_ESCAPE || key == GLFW.GLFW_KEY_TAB)
            return false;
        boolean control = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        // Short fields swallow Enter so no line break enters one-line text.
        if (height < 32 && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER))
            return true;
        if (control && (key == GLFW.GLFW_KEY_Z || key == GLFW.GLFW_KEY_Y)) {
            // Ctrl+Z undoes; Ctrl+Y or Ctrl+Shift+Z redoes. The current state moves to the
            // opposite stack.
            restore(key == GLFW.GLFW_KEY_Y || shift ? redo : undo, key == GLFW.GLFW_KEY_Y || shift ? undo : redo);
            return true;
        }
        // These keys follow this widget's own wrapped lines rather than the buffer's.
        if (!control && (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN
                || key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END)) {
            int row = lineAtCursor();
            EditorTextLines.Line line = lines.get(row);
            int next;
            if (key == GLFW.GLFW_KEY_HOME)
                next = line.start();
            else if (key == GLFW.GLFW_KEY_END)
                next = line.end();
            else {
                // Up and Down keep the caret's pixel offset within the line; the clamp leaves Up
                // on the first line and Down on the last in place.
                int target = Math.max(0, Math.min(lines.size() - 1, row + (key == GLFW.GLFW_KEY_UP ? -1 : 1)));
                next = EditorTextLines.cursor(getValue(), lines.get(target),
                        measure(line.start(), buffer.cursor()), this::measure);
            }
            buffer.setSelecting(shift);
            buffer.seekCursor(Whence.ABSOLUTE, next);
            buffer.setSelecting(false);
            return true;
        }
        // Only these editing keys take a snapshot; typed characters are snapshotted in charTyped.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER
                || key == GLFW.GLFW_KEY_BACKSPACE || key == GLFW.GLFW_KEY_DELETE
                || control && (key == GLFW.GLFW_KEY_V || key == GLFW.GLFW_KEY_X))
            remember();
        // Every other key reaching here is consumed, handled by the buffer or not.
        buffer.keyPressed(key);
        return true;
    }

    private State state() {
        // Goes through styles(), so the snapshot is a copy that later style edits cannot change.
        return new State(getValue(), styles(), buffer.cursor(), buffer.selection());
    }

    private int maxScroll() {
        return Math.max(0, lines.size() * renderer.lineHeight - textHeight());
    }

    private int thumbHeight() {
        // Proportional thumb of at least 8 pixels: visible 77 over content 154 gives 77 * 77 / 154
        // = 38.
        return Math.max(8, textHeight() * textHeight() / Math.max(1, lines.size() * renderer.lineHeight));
    }

    private void scrollTo(double y) {
        // Maps the thumb's top to a scroll offset; Math.max avoids dividing by zero when the thumb
        // fills the track.
        scroll = (y - getY() - 5 - scrollGrab) * maxScroll() / Math.max(1, textHeight() - thumbHeight());
        clampScroll();
    }

    private void remember() {
        State state = state();
        // Skips a snapshot whose text and styles match the last one, so repeated non-changing
        // edits leave no empty undo steps.
        if (undo.isEmpty() || !undo.peekLast().text.equals(state.text) || !undo.peekLast().styles.equals(state.styles))
            undo.addLast(state);
        // History is capped at 64 by dropping the oldest entries, and any new edit clears redo.
        while (undo.size() > 64)
            undo.removeFirst();
        redo.clear();
    }

    private void restore(ArrayDeque<State> from, ArrayDeque<State> to) {
        if (from.isEmpty())
            return;
        to.addLast(state());
        State state = from.removeLast();
        // Loading replaces the styles without shifting them; the selection is then rebuilt from
        // the anchor as in retainEditing.
        load(state.text, state.styles);
        int anchor = state.cursor == state.selection.beginIndex() ? state.selection.endIndex() : state.selection.beginIndex();
        buffer.setSelecting(false);
        buffer.seekCursor(Whence.ABSOLUTE, anchor);
        buffer.setSelecting(true);
        buffer.seekCursor(Whence.ABSOLUTE, state.cursor);
        buffer.setSelecting(false);
    }

    private record State(String text, JsonArray styles, int cursor, Selection selection) {
    }

    record Selection(int beginIndex, int endIndex) {
    }

    private static final class RichBuffer extends MultilineTextField {
        RichBuffer(Font renderer, int width) {
            super(renderer, width);
        }

        /**
         * Exposes the buffer's selection as a plain record with begin and end indexes.
         */
        Selection selection() {
            MultilineTextField.StringView selected = getSelected();
            return new Selection(selected.beginIndex(), selected.endIndex());
        }
    }

    @Override
    public void renderWidget(GuiGraphics context, int mouseX, int mouseY, float delta) {
        layoutText();
        // Clamps on each frame so scroll stays valid after text shrinks.
        clampScroll();
        DrmEditorUi.textFieldFrame(context, getX(), getY(), width, height, isFocused());
        int x = getX() + 4 - (int) horizontalScroll;
        int top = getY() + 5;
        // Clips to the text area, excluding the right-hand strip where the scrollbar is drawn.
        DrmEditorUi.enableScissor(context, context.pose().last().pose().m00(),
                getX() + 4, top, getX() + width - 7, top + textHeight());
        Selection selection = buffer.selection();
        int cursorLine = lineAtCursor();
        for (int i = 0; i < lines.size(); i++) {
            EditorTextLines.Line line = lines.get(i);
            int y = top + i * renderer.lineHeight - (int) scroll;
            // Lines entirely outside the visible area are skipped.
            if (y + renderer.lineHeight < top || y >= top + textHeight())
                continue;
            // The selection is clipped to this line; an empty intersection draws no highlight.
            int from = Math.max(line.start(), selection.beginIndex());
            int to = Math.min(line.end(), selection.endIndex());
            if (from < to)
                context.fill(x + measure(line.start(), from), y,
                        x + measure(line.start(), to), y + renderer.lineHeight, 0x993A7BFF);
            DrmEditorUi.drawText(context, renderer, EditorStyledText.range(getValue(), spans, line.start(), line.end(), true),
                    x, y, DrmEditorUi.textColor());
            // The caret blinks in 300 ms phases.
            if (isFocused() && i == cursorLine && System.currentTimeMillis() / 300 % 2 == 0) {
                int caretX = x + measure(line.start(), buffer.cursor());
                context.fill(caretX, y, caretX + 1, y + renderer.lineHeight, -1);
            }
        }
        DrmEditorUi.disableScissor(context);
        if (height >= 32) {
            String count = getValue().length() + "/" + limit;
            Component hint = Component.translatable("screen.cobble_npc.text_style.input_help");
            // The help hint is drawn only if it fits beside the counter with 16 pixels to spare.
            if (renderer.width(hint) + renderer.width(count) + 16 <= width)
                DrmEditorUi.drawText(context, renderer, hint, getX() + 4, getY() + height - renderer.lineHeight - 4, DrmEditorUi.mutedTextColor());
            DrmEditorUi.drawText(context, renderer, count, getX() + width - renderer.width(count) - 5,
                    getY() + height - renderer.lineHeight - 4, DrmEditorUi.mutedTextColor());
        }
        if (height >= 32 && maxScroll() > 0) {
            int thumbHeight = thumbHeight();
            // Same thumb position formula as in mouseClicked; the divisor is positive because
            // maxScroll is above 0 here.
            int thumbY = top + (int) ((textHeight() - thumbHeight) * scroll / (lines.size() * renderer.lineHeight - textHeight()));
            context.fill(getX() + width - 5, thumbY, getX() + width - 3, thumbY + thumbHeight, 0xFF8C98A8);
        }
    }
}
