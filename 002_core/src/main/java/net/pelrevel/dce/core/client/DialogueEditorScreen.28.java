package net.pelrevel.dce.core.client;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.minecraft.class_1144;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_7529;
import net.minecraft.class_7530;
import net.minecraft.class_7533;
import net.minecraft.class_8030;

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
        final class_4185 button;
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

        StyledButton(class_4185 button, int x, int y, int width, String label, boolean overlay) {
            this(button, x, y, width, label, overlay, false);
        }

        StyledButton(
            class_4185 button,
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
        final class_342 box;
        int x;
        int y;
        int width;
        int height;

        FieldStyle(class_342 box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class MultilineFieldStyle {
        final class_7529 box;
        int x;
        int y;
        int width;
        int height;

        MultilineFieldStyle(class_7529 box, int x, int y, int width, int height) {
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
        final class_4185 button;
        final String text;
        final int chars;

        StreamButton(class_4185 button, String text, int chars) {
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

        SilentButton(int x, int y, int width, int height, class_4185.class_4241 press) {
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
        public void method_25354(class_1144 soundManager) {
            DrmUiSounds.playButtonClick(soundManager);
        }

        /**
         * The rectangle reads the widget's live position and size. The values captured in the
         * constructor are used only when this button is not a class_339.
         */
        @Override
        public class_8030 method_48202() {
            return new class_8030(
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

    private static void setBoxMaxLength(class_342 box, int maxLength) {
        box.method_1880(maxLength);
    }

    private static void setBoxBordered(class_342 box, boolean bordered) {
        box.method_1858(bordered);
    }

    private static void setBoxValue(class_342 box, String value) {
        box.method_1852(value == null ? "" : value);
    }

    /**
     * A null box reads as "", matching setBoxValue, which stores "" for null.
     */
    private static String getBoxValue(class_342 box) {
        return box == null ? "" : box.method_1882();
    }

    private static void setMultilineMaxLength(class_7529 box, int maxLength) {
        box.method_44402(maxLength);
    }

    private static void setMultilineValue(class_7529 box, String value) {
        box.method_44400(value == null ? "" : value);
    }

    private static void setMultilineValueListener(class_7529 box, Consumer<String> listener) {
        box.method_44401(listener);
    }

    private static String getMultilineValue(class_7529 box) {
        return box == null ? "" : box.method_44405();
    }

    /**
     * Widgets that are not a class_339 are left unchanged.
     */
    private static void setWidgetHeight(Object widget, int height) {
        if (widget instanceof class_339 abstractWidget) {
            abstractWidget.method_53533(height);
        }
    }

    /**
     * Non-class_339 widgets report the fallback instead of a position.
     */
    private static int widgetY(Object widget, int fallback) {
        return widget instanceof class_339 abstractWidget
            ? abstractWidget.method_46427()
            : fallback;
    }

    private static int widgetX(Object widget, int fallback) {
        return widget instanceof class_339 abstractWidget
            ? abstractWidget.method_46426()
            : fallback;
    }

    private static int widgetWidth(Object widget, int fallback) {
        return widget instanceof class_339 abstractWidget
            ? abstractWidget.method_25368()
            : fallback;
    }

    private static int widgetHeight(Object widget, int fallback) {
        return widget instanceof class_339 abstractWidget
            ? abstractWidget.method_25364()
            : fallback;
    }

    private static class_7530 multilineTextField(class_7529 box) {
        return MultilineEditBoxAccess.textField(box);
    }

    private static String multilineTextValue(class_7530 textField) {
        return textField == null ? "" : textField.method_44421();
    }

    private static Iterable<?> multilineTextLines(class_7530 textField) {
        // Null when there is no text field; placeMultilineCursorAt checks for this before
        // iterating.
        return textField == null ? null : textField.method_44434();
    }

    private static int multilineTextCursor(class_7530 textField) {
        return textField == null ? 0 : textField.method_44424();
    }

    private static boolean multilineTextHasSelection(class_7530 textField) {
        return textField != null && textField.method_44435();
    }

    private static Object multilineTextSelection(class_7530 textField) {
        return textField == null ? null : textField.method_44427();
    }

    private static double multilineScrollAmount(class_7529 box) {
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
    private boolean placeMultilineCursorAt(class_7529 box, double editorMouseX, double editorMouseY) {
        class_7530 textField = multilineTextField(box);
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
            int nextWidth = field_22793.method_1727(value.substring(begin, i + 1));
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
    private static boolean setMultilineCursor(class_7530 textField, int cursor, class_7529 box) {
        if (textField == null) {
            return false;
        }
        int safeCursor = Math.max(0, Math.min(cursor, textField.method_44421().length()));
        textField.method_44417(false);
        textField.method_44412(class_7533.field_39535, safeCursor);
        box.method_25365(true);
        return true;
    }

    private void invokeFocus(class_364 listener) {
        method_25395(listener);
    }

    private void setWidgetFocused(Object widget, boolean focused) {
        if (widget instanceof class_364 listener) {
            listener.method_25365(focused);
        }
    }

    private boolean isFocusedWidget(class_364 listener) {
        return method_25399() == listener;
    }

    // The focused child gets the character first, then the remaining children in order.
    private boolean invokeCharTypedForChildren(char codePoint, int modifiers) {
        for (class_364 listener : method_25396()) {
            // Focus is matched by identity with the screen's focused child, not by equality.
            if (isFocusedWidget(listener) && invokeCharTyped(listener, codePoint, modifiers)) {
                return true;
            }
        }
        for (class_364 listener : method_25396()) {
            if (!isFocusedWidget(listener) && invokeCharTyped(listener, codePoint, modifiers)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each invoke helper returns false for a null listener without calling it.
     */
    private static boolean invokeMouseClicked(class_364 listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.method_25402(mouseX, mouseY, button);
    }

    private static boolean invokeCharTyped(class_364 listener, char codePoint, int modifiers) {
        return listener != null && listener.method_25400(codePoint, modifiers);
    }

    private static boolean invokeMouseScrolled(class_364 listener, double mouseX, double mouseY, double scrollX, double scrollY) {
        return listener != null && listener.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    private static boolean invokeMouseDragged(class_364 listener, double mouseX, double mouseY, int button, double dragX, double dragY) {
        return listener != null && listener.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    private static boolean invokeMouseReleased(class_364 listener, double mouseX, double mouseY, int button) {
        return listener != null && listener.method_25406(mouseX, mouseY, button);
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
