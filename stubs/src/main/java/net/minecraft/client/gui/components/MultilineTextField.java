// Stand-in for Minecraft's MultilineTextField: the text, cursor, selection and wrapped lines behind a multi-line edit box.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Style;
import net.minecraft.util.StringUtil;

public class MultilineTextField {
    public static final int NO_CHARACTER_LIMIT = Integer.MAX_VALUE;

    private final Font font;
    private final List<StringView> displayLines = new ArrayList<>();
    private String value = "";
    private int cursor;
    private int selectCursor;
    private boolean selecting;
    private int characterLimit = NO_CHARACTER_LIMIT;
    private final int width;
    private Consumer<String> valueListener = value -> {
    };
    private Runnable cursorListener = () -> {
    };

    public MultilineTextField(Font font, int width) {
        this.font = font;
        this.width = width;
        setValue("");
    }

    public void setCharacterLimit(int characterLimit) {
        if (characterLimit < 0) {
            throw new IllegalArgumentException("Character limit cannot be negative");
        }
        this.characterLimit = characterLimit;
    }

    public boolean hasCharacterLimit() {
        return characterLimit != NO_CHARACTER_LIMIT;
    }

    public void setValueListener(Consumer<String> valueListener) {
        this.valueListener = valueListener;
    }

    public void setCursorListener(Runnable cursorListener) {
        this.cursorListener = cursorListener;
    }

    public void setValue(String value) {
        this.value = truncate(value == null ? "" : value);
        this.cursor = this.value.length();
        this.selectCursor = this.cursor;
        onValueChange();
    }

    public String value() {
        return value;
    }

    public void insertText(String text) {
        if (text.isEmpty() && !hasSelection()) {
            return;
        }
        String filtered = StringUtil.filterText(text, true);
        StringView selected = getSelected();
        String inserted = truncate(value.length() - (selected.endIndex() - selected.beginIndex()), filtered);
        value = new StringBuilder(value).replace(selected.beginIndex(), selected.endIndex(), inserted).toString();
        cursor = selected.beginIndex() + inserted.length();
        selectCursor = cursor;
        onValueChange();
    }

    public void deleteText(int length) {
        if (!hasSelection()) {
            selectCursor = Math.max(0, Math.min(value.length(), cursor + length));
        }
        insertText("");
    }

    public int cursor() {
        return cursor;
    }

    public void setSelecting(boolean selecting) {
        this.selecting = selecting;
    }

    public StringView getSelected() {
        return new StringView(Math.min(selectCursor, cursor), Math.max(selectCursor, cursor));
    }

    public String getSelectedText() {
        StringView selected = getSelected();
        return value.substring(selected.beginIndex(), selected.endIndex());
    }

    public boolean hasSelection() {
        return selectCursor != cursor;
    }

    public int getLineCount() {
        return displayLines.size();
    }

    public int getLineAtCursor() {
        for (int i = 0; i < displayLines.size(); i++) {
            StringView line = displayLines.get(i);
            if (cursor >= line.beginIndex() && cursor <= line.endIndex()) {
                return i;
            }
        }
        return displayLines.size() - 1;
    }

    public StringView getLineView(int line) {
        return displayLines.get(Math.max(0, Math.min(displayLines.size() - 1, line)));
    }

    public StringView getCursorLineView() {
        return getLineView(getLineAtCursor());
    }

    public StringView getCursorLineView(int offset) {
        return getLineView(getLineAtCursor() + offset);
    }

    public Iterable<StringView> iterateLines() {
        return displayLines;
    }

    public void seekCursor(Whence whence, int position) {
        switch (whence) {
            case ABSOLUTE -> cursor = position;
            case RELATIVE -> cursor += position;
            case END -> cursor = value.length() + position;
        }
        cursor = Math.max(0, Math.min(value.length(), cursor));
        cursorListener.run();
        if (!selecting) {
            selectCursor = cursor;
        }
    }

    public void seekCursorLine(int offset) {
        if (offset == 0) {
            return;
        }
        int column = font.width(value.substring(getCursorLineView().beginIndex(), cursor)) + 2;
        StringView target = getCursorLineView(offset);
        String line = value.substring(target.beginIndex(), target.endIndex());
        int index = font.plainSubstrByWidth(line, column).length();
        seekCursor(Whence.ABSOLUTE, target.beginIndex() + index);
    }

    public void seekCursorToPoint(double x, double y) {
        int line = (int) Math.floor(y / font.lineHeight);
        StringView target = getLineView(line);
        String text = value.substring(target.beginIndex(), target.endIndex());
        seekCursor(Whence.ABSOLUTE, target.beginIndex() + font.plainSubstrByWidth(text, (int) Math.floor(x)).length());
    }

    public boolean keyPressed(int keyCode) {
        selecting = Screen.hasShiftDown();
        if (Screen.isSelectAll(keyCode)) {
            cursor = value.length();
            selectCursor = 0;
            return true;
        }
        if (Screen.isCopy(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getSelectedText());
            return true;
        }
        if (Screen.isPaste(keyCode)) {
            insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        }
        if (Screen.isCut(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getSelectedText());
            insertText("");
            return true;
        }
        // Control is ignored here. The arrows move one character, Backspace and Delete remove one
        // character, and Home and End stay on the current line. In Minecraft, Control held moves
        // and deletes by word, and Home and End jump to the start or end of the whole text.
        switch (keyCode) {
            case 257, 335 -> {
                insertText("\n");
                return true;
            }
            case 259 -> {
                selecting = false;
                deleteText(-1);
                return true;
            }
            case 261 -> {
                selecting = false;
                deleteText(1);
                return true;
            }
            case 262 -> {
                seekCursor(Whence.RELATIVE, 1);
                return true;
            }
            case 263 -> {
                seekCursor(Whence.RELATIVE, -1);
                return true;
            }
            case 264 -> {
                seekCursorLine(1);
                return true;
            }
            case 265 -> {
                seekCursorLine(-1);
                return true;
            }
            case 268 -> {
                seekCursor(Whence.ABSOLUTE, getCursorLineView().beginIndex());
                return true;
            }
            case 269 -> {
                seekCursor(Whence.ABSOLUTE, getCursorLineView().endIndex());
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private void onValueChange() {
        reflowDisplayLines();
        valueListener.accept(value);
        cursorListener.run();
    }

    private void reflowDisplayLines() {
        displayLines.clear();
        if (value.isEmpty()) {
            displayLines.add(new StringView(0, 0));
            return;
        }
        // Here a value ending in a newline gets no empty last line after it. Minecraft adds one,
        // so the cursor can sit after the final newline.
        for (int[] range : font.getSplitter().lineRanges(value, width, Style.EMPTY)) {
            displayLines.add(new StringView(range[0], range[1]));
        }
    }

    private String truncate(String text) {
        return hasCharacterLimit() && text.length() > characterLimit ? text.substring(0, characterLimit) : text;
    }

    private String truncate(int currentLength, String text) {
        if (!hasCharacterLimit()) {
            return text;
        }
        int room = Math.max(0, characterLimit - currentLength);
        return text.length() > room ? text.substring(0, room) : text;
    }

    public record StringView(int beginIndex, int endIndex) {
        static final StringView EMPTY = new StringView(0, 0);
    }
}
