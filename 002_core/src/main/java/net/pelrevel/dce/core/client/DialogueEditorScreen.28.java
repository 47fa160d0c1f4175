package net.pelrevel.dce.core.client;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;
import net.minecraft.client.gui.navigation.ScreenRectangle;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {

    @Environment(EnvType.CLIENT)
    private static final class Layout {
        final int left;
        final int top;
        final int width;
        final int height;
        final int sidebarWidth;
        final int mainX;
        final int mainWidth;

        Layout(int left, int top, int width, int height, int sidebarWidth, int mainX, int mainWidth) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.sidebarWidth = sidebarWidth;
            this.mainX = mainX;
            this.mainWidth = mainWidth;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        /**
         * Buttons default to 20px high unless height is changed later.
         */
        int height = 20;
        String label;
        boolean overlay;
        boolean disabled;

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay) {
            this(button, x, y, width, label, overlay, false);
        }

        StyledButton(
            Button button,
            int x,
            int y,
            int width,
            String label,
            boolean overlay,
            boolean disabled
        ) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.label = label;
            this.overlay = overlay;
            this.disabled = disabled;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class FieldStyle {
        final EditBox box;
        int x;
        int y;
        int width;
        int height;

        FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class MultilineFieldStyle {
        final MultiLineEditBox box;
        int x;
        int y;
        int width;
        int height;

        MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ButtonHighlight {
        int x;
        int y;
        int width;
        int height;
        final int color;

        ButtonHighlight(int x, int y, int width, int height, int color) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Label {
        int x;
        int y;
        String text;
        /**
         * Default hit size for labels; the 1000px width lets a label be hit across most of a row.
         */
        int width = 1000;
        int height = 10;
        final int color;

        Label(int x, int y, String text) {
            // The three-argument form uses this fixed default color.
            this(x, y, text, 14212584);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ImportEntry {
        final String name;
        final Path path;

        ImportEntry(String name, Path path) {
            this.name = name;
            this.path = path;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ImportEntryCard {
        int x;
        int y;
        int width;
        int height;
        final String name;
        final Path path;
        final boolean selected;

        ImportEntryCard(int x, int y, int width, int height, String name, Path path, boolean selected) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.name = name;
            this.path = path;
            this.selected = selected;
        }

        /**
         * Bounds are inclusive on all four edges, so a point on an edge shared by two adjacent
         * cards hits both.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * Delete hit area is a 16x16 square inset 6px from the right edge and 5px from the top.
         * Example: x 10, width 200 covers x 188..204 and y + 5..y + 21. All bounds are inclusive.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6
                && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class SelectEntryCard {
        int x;
        int y;
        int width;
        int height;
        final String value;
        final String display;
        final boolean selected;

        SelectEntryCard(int x, int y, int width, int height, String value, String display, boolean selected) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            // A null value becomes "", and a null or blank display falls back to that value, so
            // the display is never null.
            this.value = value == null ? "" : value;
            this.display = display == null || display.isBlank() ? this.value : display;
            this.selected = selected;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class DialogueItemTarget {
        final String key;
        final String label;

        DialogueItemTarget(String key, String label) {
            // Same fallback as SelectEntryCard: a blank label shows the key.
            this.key = key == null ? "" : key;
            this.label = label == null || label.isBlank() ? this.key : label;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class FtbQuestEntry {
        final String id;
        final String title;

        FtbQuestEntry(String id, String title) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
        }

        /**
         * Example: title "Start" and id "q1" give "Start [q1]"; a blank title shows just "q1".
         */
        String display() {
            return title.isBlank() ? id : title + " [" + id + "]";
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class NodeRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final String name;
        final boolean active;

        NodeRow(int x, int y, int width, int height, int index, String name, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.name = name == null ? "" : name;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ChoiceRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        ChoiceRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6
                && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class RouteRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        RouteRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * Route rows never report a delete hit.
         */
        boolean deleteContains(double mouseX, double mouseY) {
            return false;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ConditionRow {
        int x;
        int y;
        int width;
        int height;
        final String owner;
        final int index;
        final boolean active;

        ConditionRow(int x, int y, int width, int height, String owner, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.owner = owner;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6
                && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ActionRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final boolean active;

        ActionRow(int x, int y, int width, int height, int index, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        boolean deleteContains(double mouseX, double mouseY) {
            return mouseX >= x + width - 22 && mouseX <= x + width - 6
                && mouseY >= y + 5 && mouseY <= y + 21;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class BlueprintCard {
        int x;
        int y;
        final int width;
        final int height;
        /**
         * worldX and worldY are kept apart from the x and y screen position, which can change
         * independently.
         */
        int worldX;
        int worldY;
        final String name;
        final boolean active;
        final String title;
        final String meta;
        final String text;
        final String detail;

        BlueprintCard(
            int x,
            int y,
            int width,
            int height,
            int worldX,
            int worldY,
            String name,
            boolean active,
            String title,
            String meta,
            String text,
            String detail
        ) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.worldX = worldX;
            this.worldY = worldY;
            this.name = name;
            this.active = active;
            this.title = title;
            this.meta = meta;
            this.text = text;
            this.detail = detail;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * Integer division rounds down, so width 101 gives x + 50.
         */
        int centerX() {
            return x + width / 2;
        }

        int centerY() {
            return y + height / 2;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class BlueprintRect {
        int x;
        int y;
        int width;
        int height;

        BlueprintRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class StreamButton {
        final Button button;
        final String text;
        final int chars;

        StreamButton(Button button, String text, int chars) {
            this.button = button;
            this.text = text;
            this.chars = chars;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class EditorTextStyleSpan {
        final int start;
        final int end;
        final int color;
        final boolean bold;
        final boolean italic;
        final boolean underline;
        final boolean strikethrough;

        EditorTextStyleSpan(
            int start,
            int end,
            int color,
            boolean bold,
            boolean italic,
            boolean underline,
            boolean strikethrough
        ) {
            this.start = start;
            this.end = end;
            this.color = color;
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
            this.strikethrough = strikethrough;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class SilentButton extends InvisibleButton {
        private final int silentX;
        private final int silentY;
        private final int silentWidth;
        private final int silentHeight;

        SilentButton(int x, int y, int width, int height, Button.OnPress press) {
            super(x, y, width, height, press);
            this.silentX = x;
            this.silentY = y;
            this.silentWidth = width;
            this.silentHeight = height;
        }

        /**
         * Clicks play the shared UI click through DrmUiSounds instead of the inherited sound.
         */
        @Override
        public void playDownSound(SoundManager soundManager) {
            DrmUiSounds.playButtonClick(soundManager);
        }

        /**
         * The rectangle reads the widget's live position and size. The values captured in the
         * constructor are used only when this button is not a AbstractWidget.
         */
        @Override
        public ScreenRectangle getRectangle() {
            return new ScreenRectangle(
                DialogueEditorScreen.widgetX(this, silentX),
                DialogueEditorScreen.widgetY(this, silentY),
                DialogueEditorScreen.widgetWidth(this, silentWidth),
                DialogueEditorScreen.widgetHeight(this, silentHeight)
            );
        }
    }

    /**
     * A null or blank message becomes "unknown error"; anything else is trimmed.
     */
    private static String errorDetail(String message) {
        return message == null || message.isBlank() ? "unknown error" : message.trim();
    }

    /**
     * Accepts only an optional minus sign and digits after trimming, so "+5", "1.0" and "" return
     * the fallback while " 12 " returns "12". Digit strings beyond int range still pass.
     */
    private static String numericText(String value, String fallback) {
        String raw = value == null ? "" : value.trim();
        if (raw.matches("-?\\d+")) {
            return raw;
        }
        return fallback;
    }

    /**
     * Like numericText but allows one decimal part with digits on both sides, so "2.5" passes and
     * "3." and ".5" return the fallback.
     */
    private static String numberText(String value, String fallback) {
        String raw = value == null ? "" : value.trim();
        if (raw.matches("-?\\d+(\\.\\d+)?")) {
            return raw;
        }
        return fallback;
    }

    /**
     * Only the four ordering operators count as numeric; equality operators do not.
     */
    private static boolean isNumericComparison(String op) {
        return ">".equals(op) || ">=".equals(op) || "<".equals(op) || "<=".equals(op);
    }

    private static void setBoxMaxLength(EditBox box, int maxLength) {
        box.setMaxLength(maxLength);
    }

    private static void setBoxBordered(EditBox box, boolean bordered) {
        box.setBordered(bordered);
    }

    private static void setBoxValue(EditBox box, String value) {
        box.setValue(value == null ? "" : value);
    }

    /**
     * A null box reads as "", matching setBoxValue, which stores "" for null.
     */
    private static String getBoxValue(EditBox box) {
        return box == null ? "" : box.getValue();
    }

    private static void setMultilineMaxLength(MultiLineEditBox box, int maxLength) {
        box.setCharacterLimit(maxLength);
    }

    private static void setMultilineValue(MultiLineEditBox box, String value) {
        box.setValue(value == null ? "" : value);
    }

    private static void setMultilineValueListener(MultiLineEditBox box, Consumer<String> listener) {
        box.setValueListener(listener);
    }

    private static String getMultilineValue(MultiLineEditBox box) {
        return box == null ? "" : box.getValue();
    }

    /**
     * Widgets that are not a AbstractWidget are left unchanged.
     */
    private static void setWidgetHeight(Object widget, int height) {
        if (widget instanceof AbstractWidget abstractWidget) {
            abstractWidget.setHeight(height);
        }
    }

    /**
     * Non-AbstractWidget widgets report the fallback instead of a position.
     */
    private static int widgetY(Object widget, int fallback) {
        return widget instanceof AbstractWidget abstractWidget
            ? abstractWidget.getY()
            : fallback;
    }

    private static int widgetX(Object widget, int fallback) {
        return widget instanceof AbstractWidget abstractWidget
            ? abstractWidget.getX()
            : fallback;
    }

    private static int widgetWidth(Object widget, int fallback) {
        return widget instanceof AbstractWidget abstractWidget
            ? abstractWidget.getWidth()
            : fallback;
    }

    private static int widgetHeight(Object widget, int fallback) {
        return widget instanceof AbstractWidget abstractWidget
            ? abstractWidget.getHeight()
            : fallback;
    }

    private static MultilineTextField multilineTextField(MultiLineEditBox box) {
        return MultilineEditBoxAccess.textField(box);
    }

    private static String multilineTextValue(MultilineTextField textField) {
        return textField == null ? "" : textField.value();
    }

    private static Iterable<?> multilineTextLines(MultilineTextField textField) {
        // Null when there is no text field; placeMultilineCursorAt checks for this before
        // iterating.
        return textField == null ? null : textField.iterateLines();
    }

    private static int multilineTextCursor(MultilineTextField textField) {
        return textField == null ? 0 : textField.cursor();
    }

    private static boolean multilineTextHasSelection(MultilineTextField textField) {
        return textField != null && textField.hasSelection();
    }

    private static Object multilineTextSelection(MultilineTextField textField) {
        return textField == null ? null : textField.getSelected();
    }

    private static double multilineScrollAmount(MultiLineEditBox box) {
        return MultilineEditBoxAccess.scrollAmount(box);
    }

    private static int stringViewBegin(Object view) {
        return MultilineEditBoxAccess.beginIndex(view);
    }

    private static int stringViewEnd(Object view) {
        return MultilineEditBoxAccess.endIndex(view);
    }

    // Maps a click position inside the multiline box to a character index, using 9px line height
    // and a 4px text inset.
    private boolean placeMultilineCursorAt(MultiLineEditBox box, double editorMouseX, double editorMouseY) {
        MultilineTextField textField = multilineTextField(box);
        Iterable<?> lines = multilineTextLines(textField);
        String value = multilineTextValue(textField);
        if (textField == null || lines == null) {
            return false;
        }
        int textX = widgetX(box, 0) + 4;
        int textY = widgetY(box, 0) + 4;
        int scroll = (int) Math.round(multilineScrollAmount(box));
        int targetLine = Math.max(0, (int) Math.floor((editorMouseY - textY + scroll) / 9.0));
        int lineIndex = 0;
        int lastEnd = 0;
        for (Object line : lines) {
            // Line views are clamped into the current text so a stale view can never make
            // substring go out of range.
            int begin = clamp(stringViewBegin(line), 0, value.length());
            int end = clamp(stringViewEnd(line), begin, value.length());
            lastEnd = end;
            if (lineIndex == targetLine) {
                return setMultilineCursor(textField, cursorIndexForLine(value, begin, end, textX, editorMouseX), box);
            }
            lineIndex++;
        }
        int fallback = targetLine <= 0 ? 0 : Math.max(lastEnd, value.length());
        return setMultilineCursor(textField, fallback, box);
    }

    // Picks the character boundary nearest to the mouse by comparing against glyph midpoints.
    private int cursorIndexForLine(String value, int begin, int end, int textX, double editorMouseX) {
        if (editorMouseX <= textX || begin >= end) {
            return begin;
        }
        int previousWidth = 0;
        for (int i = begin; i < end; i++) {
            int nextWidth = font.width(value.substring(begin, i + 1));
            double midpoint = textX + (previousWidth + nextWidth) / 2.0;
            if (editorMouseX < midpoint) {
                return i;
            }
            previousWidth = nextWidth;
        }
        return end;
    }

    /**
     * The cursor is clamped to 0..text length, so out-of-range indexes are accepted. The box is
     * marked focused after the move. Returns false only when there is no text field.
     */
    private static boolean setMultilineCursor(MultilineTextField textField, int cursor, MultiLineEditBox box) {
        if (textField == null) {
            return false;
        }
        int safeCursor = Math.max(0, Math.min(cursor, textField.value().length()));
        textField.setSelecting(false);
        textField.seekCursor(Whence.ABSOLUTE, safeCursor);
        box.setFocused(true);
        return true;
    }

    private void invokeFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    private void setWidgetFocused(Object widget, boolean focused) {
        if (widget instanceof GuiEventListener listener) {
            listener.setFocused(focused);
        }
    }

    private boolean isFocusedWidget(GuiEventListener listener) {
        return getFocused() == listener;
    }

    // The focused child gets the character first, then the remaining children in order.
    private boolean invokeCharTypedForChildren(char codePoint, int modifiers) {
        for (GuiEventListener listener : children()) {
            // Focus is matched by identity with the screen's focused child, not by equality.
            if (isFocusedWidget(listener) && invokeCharTyped(listener, codePoint, modifiers)) {
                return true;
            }
        }
        for (GuiEventListener listener : children()) {
            if (!isFocusedWidget(listener) && invokeCharTyped(listener, codePoint, modifiers)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each invoke helper returns false for a null listener without calling it.
     */
    private static boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.mouseClicked(mouseX, mouseY, button);
    }

    private static boolean invokeCharTyped(GuiEventListener listener, char codePoint, int modifiers) {
        return listener != null && listener.charTyped(codePoint, modifiers);
    }

    private static boolean invokeMouseScrolled(GuiEventListener listener, double mouseX, double mouseY, double scrollX, double scrollY) {
        return listener != null && listener.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private static boolean invokeMouseDragged(GuiEventListener listener, double mouseX, double mouseY, int button, double dragX, double dragY) {
        return listener != null && listener.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private static boolean invokeMouseReleased(GuiEventListener listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.mouseReleased(mouseX, mouseY, button);
    }

    // Walks up the class hierarchy, trying the runtime name before the mapped name at each level.
    private static Method findMethodInHierarchy(
        Class<?> type,
        String runtimeName,
        String mappedName,
        Class<?>... parameterTypes
    ) throws NoSuchMethodException {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                Method method = cursor.getDeclaredMethod(runtimeName, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                try {
                    Method method = cursor.getDeclaredMethod(mappedName, parameterTypes);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignoredAgain) {
                    cursor = cursor.getSuperclass();
                }
            }
        }
        throw new NoSuchMethodException(runtimeName + " / " + mappedName);
    }

    /**
     * Field lookup mirrors the method lookup but leaves accessibility unchanged, so a caller
     * reading a private field must call setAccessible itself. Only declared fields are searched at
     * each level, and the walk ends at Object before throwing with both names.
     */
    private static Field findFieldInHierarchy(Class<?> type, String runtimeName, String mappedName)
        throws NoSuchFieldException {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                return cursor.getDeclaredField(runtimeName);
            } catch (NoSuchFieldException ignored) {
                try {
                    return cursor.getDeclaredField(mappedName);
                } catch (NoSuchFieldException ignoredAgain) {
                    cursor = cursor.getSuperclass();
                }
            }
        }
        throw new NoSuchFieldException(runtimeName + " / " + mappedName);
    }

    @Environment(EnvType.CLIENT)
    private final class ApplyManager {
        void syncVisibleFields() {
            applyVisibleFieldsDirect();
        }

        /**
         * Does nothing when the key has no target object; otherwise replaces any existing value of
         * that property.
         */
        void applySelectValue(String key, String value) {
            JsonObject object = selectObject(key);
            if (object != null) {
                object.addProperty(selectProperty(key), value);
            }
        }
    }
}
