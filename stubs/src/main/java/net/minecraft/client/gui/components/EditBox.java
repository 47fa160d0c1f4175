// Stand-in for Minecraft's EditBox: a one-line text field with cursor, selection, filter, max length and responder.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;

/**
 * Text editing, cursor, selection, filter and max length follow Minecraft's EditBox, but
 * renderWidget is empty here, so the border, text, cursor, selection highlight, suggestion and
 * hint that Minecraft draws are never drawn.
 */
public class EditBox extends AbstractWidget implements Renderable {
    public static final int DEFAULT_TEXT_COLOR = 0xE0E0E0;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private boolean isEditable = true;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private int textColor = DEFAULT_TEXT_COLOR;
    private int textColorUneditable = 0x707070;
    private String suggestion;
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    private Component hint;

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) {
            setValue(previous.getValue());
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setValue(String text) {
        if (!filter.test(text)) {
            return;
        }
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(text);
    }

    public String getValue() {
        return value;
    }

    public String getHighlighted() {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        return value.substring(start, end);
    }

    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() - (start - end);
        if (room <= 0) {
            return;
        }
        String inserted = StringUtil.filterText(text);
        int length = inserted.length();
        if (room < length) {
            if (Character.isHighSurrogate(inserted.charAt(room - 1))) {
                room--;
            }
            inserted = inserted.substring(0, room);
            length = room;
        }
        String next = new StringBuilder(value).replace(start, end, inserted).toString();
        if (filter.test(next)) {
            value = next;
            setCursorPosition(start + length);
            setHighlightPos(cursorPos);
            onValueChange(value);
        }
    }

    private void onValueChange(String text) {
        if (responder != null) {
            responder.accept(text);
        }
    }

    private void deleteText(int count) {
        if (Screen.hasControlDown()) {
            deleteWords(count);
        } else {
            deleteChars(count);
        }
    }

    public void deleteWords(int count) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            insertText("");
        } else {
            deleteCharsToPos(getWordPosition(count));
        }
    }

    public void deleteChars(int count) {
        deleteCharsToPos(getCursorPos(count));
    }

    public void deleteCharsToPos(int pos) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int start = Math.min(pos, cursorPos);
        int end = Math.max(pos, cursorPos);
        if (start != end) {
            String next = new StringBuilder(value).delete(start, end).toString();
            if (filter.test(next)) {
                value = next;
                moveCursorTo(start, false);
            }
        }
        onValueChange(value);
    }

    public int getWordPosition(int count) {
        return getWordPosition(count, getCursorPosition());
    }

    private int getWordPosition(int count, int from) {
        int pos = from;
        boolean back = count < 0;
        for (int i = 0; i < Math.abs(count); i++) {
            if (!back) {
                int space = value.indexOf(' ', pos);
                pos = space == -1 ? value.length() : space;
                while (pos < value.length() && value.charAt(pos) == ' ') {
                    pos++;
                }
            } else {
                while (pos > 0 && value.charAt(pos - 1) == ' ') {
                    pos--;
                }
                while (pos > 0 && value.charAt(pos - 1) != ' ') {
                    pos--;
                }
            }
        }
        return pos;
    }

    public void moveCursor(int delta, boolean select) {
        moveCursorTo(getCursorPos(delta), select);
    }

    private int getCursorPos(int delta) {
        int pos = cursorPos;
        if (delta < 0) {
            for (int i = 0; i < -delta && pos > 0; i++) {
                pos = value.offsetByCodePoints(pos, -1);
            }
        } else {
            for (int i = 0; i < delta && pos < value.length(); i++) {
                pos = value.offsetByCodePoints(pos, 1);
            }
        }
        return pos;
    }

    /**
     * In Minecraft, moving the cursor also passes the current value to the responder; this stub
     * calls no responder here. So only setValue, insertText, setMaxLength and deleteCharsToPos
     * notify it, and deleteCharsToPos does so even when nothing was removed.
     */
    public void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) {
            setHighlightPos(cursorPos);
        }
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        scrollTo(cursorPos);
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        if (Screen.isSelectAll(keyCode)) {
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        if (Screen.isCopy(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            return true;
        }
        if (Screen.isPaste(keyCode)) {
            if (isEditable) {
                insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            }
            return true;
        }
        if (Screen.isCut(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            if (isEditable) {
                insertText("");
            }
            return true;
        }
        boolean select = Screen.hasShiftDown();
        switch (keyCode) {
            case 259 -> {
                if (isEditable) {
                    deleteText(-1);
                }
                return true;
            }
            case 261 -> {
                if (isEditable) {
                    deleteText(1);
                }
                return true;
            }
            case 262 -> {
                if (Screen.hasControlDown()) {
                    moveCursorTo(getWordPosition(1), select);
                } else {
                    moveCursor(1, select);
                }
                return true;
            }
            case 263 -> {
                if (Screen.hasControlDown()) {
                    moveCursorTo(getWordPosition(-1), select);
                } else {
                    moveCursor(-1, select);
                }
                return true;
            }
            case 268 -> {
                moveCursorToStart(select);
                return true;
            }
            case 269 -> {
                moveCursorToEnd(select);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        if (StringUtil.isAllowedChatCharacter(codePoint)) {
            if (isEditable) {
                insertText(Character.toString(codePoint));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - getX() - (bordered ? 4 : 0);
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        moveCursorTo(displayPos + font.plainSubstrByWidth(shown, offset).length(), Screen.hasShiftDown());
    }

    @Override
    public void playDownSound(net.minecraft.client.sounds.SoundManager soundManager) {
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", getValue()));
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    private boolean textShadow = true;

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    /** Whether the text is drawn with a shadow (kept for the renderer). */
    public void setTextShadow(boolean textShadow) {
        this.textShadow = textShadow;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextColorUneditable(int textColorUneditable) {
        this.textColorUneditable = textColorUneditable;
    }

    @Override
    public void setFocused(boolean focused) {
        if (canLoseFocus || focused) {
            super.setFocused(focused);
        }
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        this.isEditable = editable;
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
        scrollTo(highlightPos);
    }

    /** Keeps the cursor inside the visible part of the text by moving the first shown character. */
    private void scrollTo(int pos) {
        if (font == null) {
            return;
        }
        displayPos = Math.min(displayPos, value.length());
        int end = displayPos + font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth()).length();
        // Minecraft also pulls the view back by about one field width when the position equals the
        // first shown character, so text before the cursor comes into view. This stub only moves
        // the view as far as the position itself, and leaves it in place when the two are equal.
        if (pos > end) {
            displayPos += pos - end;
        } else if (pos < displayPos) {
            displayPos = pos;
        }
        displayPos = Math.max(0, Math.min(displayPos, value.length()));
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }
}
