package net.pelrevel.dce.core.client;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.remnant.RemnantMsgDefinition;
import net.pelrevel.dce.core.remnant.RemnantMsgEditorController;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;

public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    // The scroll offset is the only double field of MultiLineEditBox.
    private static final Field MULTILINE_SCROLL_AMOUNT = findFieldByType(MultiLineEditBox.class, double.class);
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");
    private int previousWidth = -1;

    private static Iterable<?> multilineTextLines(MultilineTextField textField) {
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

    /**
     * A missing field or a failed read gives 0, so cursor placement then assumes an unscrolled
     * box.
     */
    private static double multilineScrollAmount(MultiLineEditBox box) {
        if (box == null || MULTILINE_SCROLL_AMOUNT == null) return 0.0D;
        try {
            return MULTILINE_SCROLL_AMOUNT.getDouble(box);
        } catch (IllegalAccessException | RuntimeException ignored) {
            return 0.0D;
        }
    }

    private static int stringViewBegin(Object view) {
        return stringViewIndex(view, "f_238590_", "beginIndex");
    }

    private static int stringViewEnd(Object view) {
        return stringViewIndex(view, "f_238654_", "endIndex");
    }

    /**
     * Tries a no-arg call first. If that gives no number, it reads the field by either name, and a
     * field that cannot be found or read gives 0.
     */
    private static int stringViewIndex(Object view, String runtimeName, String mappedName) {
        Object value = invokeNoArgOptional(view, runtimeName, mappedName);
        if (value instanceof Number number) return number.intValue();
        try {
            Field field = findFieldInHierarchy(view.getClass(), runtimeName, mappedName);
            return field.getInt(view);
        } catch (ReflectiveOperationException ignored) {
            return 0;
        }
    }

    /**
     * Moves the cursor of a multi-line box to the character under a mouse position. The line is
     * picked from the vertical offset plus the current scroll. Returns false only when the text
     * field or its lines are unavailable.
     */
    private boolean placeMultilineCursorAt(MultiLineEditBox box, double editorMouseX, double editorMouseY) {
        MultilineTextField textField = multilineTextField(box);
        Iterable<?> lines = multilineTextLines(textField);
        String value = multilineTextValue(textField);
        if (textField == null || lines == null) return false;

        int textX = widgetX(box, 0) + 4;
        int textY = widgetY(box, 0) + 4;
        int scroll = (int) Math.round(multilineScrollAmount(box));
        // Lines are 9 pixels tall.
        int targetLine = Math.max(0, (int) Math.floor((editorMouseY - textY + scroll) / 9.0D));
        int lineIndex = 0;
        int lastEnd = 0;
        for (Object line : lines) {
            // Both indexes are clamped into the text, so a view whose index could not be read, and
            // so reads as 0, never indexes outside the string. end is also kept at or after begin.
            int begin = clamp(stringViewBegin(line), 0, value.length());
            int end = clamp(stringViewEnd(line), begin, value.length());
            lastEnd = end;
            if (lineIndex == targetLine) return setMultilineCursor(textField, cursorIndexForLine(value, begin, end, textX, editorMouseX));
            lineIndex++;
        }
        // Running past the last line puts the cursor at the end of the text. A target of 0 only
        // reaches here when the box has no lines at all, and then the cursor goes to 0.
        int fallback = targetLine <= 0 ? 0 : Math.max(lastEnd, value.length());
        return setMultilineCursor(textField, fallback);
    }

    /**
     * Returns the index whose left edge is nearest the mouse. Each character is split at the
     * midpoint of its width, so a click on the right half of a glyph puts the cursor after it.
     * With textX 10 and widths of 6 and 12 for the first one and two characters, the midpoints are
     * 13 and 19, so mouse x 15 returns begin + 1. A click left of the text or on an empty line
     * returns begin, and a click past the last midpoint returns end.
     */
    private int cursorIndexForLine(String value, int begin, int end, int textX, double editorMouseX) {
        if (editorMouseX <= textX || begin >= end) return begin;
        int previousWidth = 0;
        for (int i = begin; i < end; i++) {
            int nextWidth = this.font.width(value.substring(begin, i + 1));
            double midpoint = textX + (previousWidth + nextWidth) / 2.0D;
            if (editorMouseX < midpoint) return i;
            previousWidth = nextWidth;
        }
        return end;
    }

    /**
     * Selecting is cleared first so the seek moves the cursor instead of extending a selection.
     * Negative indexes become 0.
     */
    private static boolean setMultilineCursor(MultilineTextField textField, int cursor) {
        if (textField == null) return false;
        textField.setSelecting(false);
        textField.seekCursor(Whence.ABSOLUTE, Math.max(0, cursor));
        return true;
    }

    /**
     * Names are tried in order against the target and its superclasses. A failure on one name
     * falls through to the next, and false means none could be set.
     */
    private static boolean setIntFieldAny(Object target, int value, String... names) {
        if (target == null) return false;
        for (String name : names) {
            try {
                Field field = findFieldInHierarchy(target.getClass(), name, name);
                field.setInt(target, value);
                return true;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return false;
    }

    /**
     * Runs the Runnable held by the first named field that contains one. Fields that are absent,
     * unreadable or not Runnable are skipped, so nothing runs when none match.
     */
    private static void invokeRunnableFieldAny(Object target, String... names) {
        if (target == null) return;
        for (String name : names) {
            try {
                Field field = findFieldInHierarchy(target.getClass(), name, name);
                Object value = field.get(target);
                if (value instanceof Runnable runnable) {
                    runnable.run();
                    return;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
    }

    /**
     * Returns the result of the first named no-arg method that can be found and invoked, and a
     * null result still ends the search. It also returns null for a null target or when every name
     * fails, so callers cannot tell these cases apart.
     */
    private static Object invokeNoArgAny(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            try {
                Method method = findMethodInHierarchy(target.getClass(), name, name);
                return method.invoke(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Lookup failures propagate to the caller rather than being swallowed.
     */
    private static Object staticField(Class<?> type, String fieldName) throws ReflectiveOperationException {
        Field field = findFieldInHierarchy(type, fieldName, fieldName);
        return field.get(null);
    }

    private static Object fieldValue(Object target, String fieldName) throws ReflectiveOperationException {
        if (target == null) return null;
        Field field = findFieldInHierarchy(target.getClass(), fieldName, fieldName);
        return field.get(target);
    }

    /**
     * The method is tried first. If it is missing, throws or returns text that does not parse, the
     * field is tried. Non-number values are parsed from their string form. When both fail,
     * fallback is returned.
     */
    private static int intValue(Object target, String methodName, String fieldName, int fallback) {
        if (target == null) return fallback;
        try {
            Method method = findMethodInHierarchy(target.getClass(), methodName, methodName);
            Object value = method.invoke(target);
            if (value instanceof Number number) return number.intValue();
            return Integer.parseInt(String.valueOf(value));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            try {
                Object value = fieldValue(target, fieldName);
                if (value instanceof Number number) return number.intValue();
                return Integer.parseInt(String.valueOf(value));
            } catch (ReflectiveOperationException | RuntimeException ignoredField) {
                return fallback;
            }
        }
    }

    /**
     * Same order as intValue, but for text. Results are converted with componentString and
     * trimmed, and a null or failure gives "".
     */
    private static String stringValue(Object target, String methodName, String fieldName) {
        if (target == null) return "";
        try {
            Method method = findMethodInHierarchy(target.getClass(), methodName, methodName);
            Object value = method.invoke(target);
            return value == null ? "" : componentString(value).trim();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            try {
                Object value = fieldValue(target, fieldName);
                return value == null ? "" : componentString(value).trim();
            } catch (ReflectiveOperationException | RuntimeException ignoredField) {
                return "";
            }
        }
    }

    /**
     * Walks from type up through each superclass, and on every class tries the first name before
     * the second. A match on a subclass therefore wins over one on a superclass. When no class
     * declares either name, the exception names the first one.
     */
    private static Method findMethodInHierarchy(Class<?> type, String runtimeName, String mappedName, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(runtimeName, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                try {
                    Method method = current.getDeclaredMethod(mappedName, parameterTypes);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignoredMapped) {
                    current = current.getSuperclass();
                }
            }
        }
        throw new NoSuchMethodException(runtimeName);
    }

    /**
     * Same search order as findMethodInHierarchy, but for declared fields.
     */
    private static Field findFieldInHierarchy(Class<?> type, String runtimeName, String mappedName) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(runtimeName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                try {
                    Field field = current.getDeclaredField(mappedName);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ignoredMapped) {
                    current = current.getSuperclass();
                }
            }
        }
        throw new NoSuchFieldException(runtimeName);
    }

    /**
     * A missing box or a null value gives fallback, and a null fallback becomes "".
     */
    private String rawFieldOr(String key, String fallback) {
        EditBox box = this.boxes.get(key);
        if (box == null) return fallback == null ? "" : fallback;
        Object value = box.getValue();
        return value == null ? fallback == null ? "" : fallback : value.toString();
    }

    private String string(String key, String fallback) {
        return string(this.draftRoot, key, fallback);
    }

    /**
     * A missing key, a JSON null, or a value that cannot be read as a string all give fallback.
     */
    private static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element != null && !element.isJsonNull() ? element.getAsString() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A missing key, a JSON null, or a non-boolean value gives fallback.
     */
    private boolean bool(String key, boolean fallback) {
        try {
            JsonElement element = this.draftRoot == null ? null : this.draftRoot.get(key);
            return element != null && !element.isJsonNull() ? element.getAsBoolean() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Null is stored as "", so this key never holds a JSON null.
     */
    private void putString(String key, String value) {
        this.draftRoot.addProperty(key, value == null ? "" : value);
    }

    private void putBool(String key, boolean value) {
        this.draftRoot.addProperty(key, value);
    }

    private static void put(JsonObject object, String key, String value) {
        object.addProperty(key, value == null ? "" : value);
    }

    /**
     * Cycles to the entry after current, matched ignoring case and wrapping from the last entry to
     * the first. A blank current counts as fallback, an unmatched value restarts at the first
     * entry, and an empty array returns fallback. With {"a", "b", "c"} and "C" the result is "a".
     */
    private static String nextValue(String[] values, String current, String fallback) {
        if (values.length == 0) return fallback;
        String clean = current == null || current.isBlank() ? fallback : current;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(clean)) return values[(i + 1) % values.length];
        }
        return values[0];
    }

    private static String ensureJson(String value) {
        return RemnantMsgEditorController.ensureJson(value);
    }

    private static String stripJson(String value) {
        return RemnantMsgEditorController.stripJson(value);
    }

    /**
     * Returns the first value with non-whitespace content, trimmed, or "" when there is none.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.isBlank()) return value.trim();
        }
        return "";
    }

    private static String translated(String key, String fallback) {
        return DochiGameEditorText.translateOrFallback(key, fallback);
    }

    private static String onOff(boolean value) {
        return value ? DochiGameEditorText.translate("dochi.editor.labels.on_387d7a") : DochiGameEditorText.translate("dochi.editor.labels.off_ad5048");
    }

    /**
     * Both edges are inclusive, so x 10 with width 20 accepts 10 through 30, which is 21 pixels.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    /**
     * When min exceeds max, min wins.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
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

    private static int widgetX(Object widget, int fallback) {
        return intField(widget, "f_93620_", "x", fallback);
    }

    private static int widgetY(Object widget, int fallback) {
        return intField(widget, "f_93621_", "y", fallback);
    }

    private static int widgetWidth(Object widget, int fallback) {
        return intField(widget, "f_93618_", "width", fallback);
    }

    private static int widgetHeight(Object widget, int fallback) {
        return intField(widget, "f_93619_", "height", fallback);
    }

    private static int intField(Object target, String runtimeName, String mappedName, int fallback) {
        if (target == null) return fallback;
        try {
            Field field = findFieldInHierarchy(target.getClass(), runtimeName, mappedName);
            return field.getInt(target);
        } catch (ReflectiveOperationException ignored) {
            return fallback;
        }
    }

    private static String getBoxValue(EditBox box) {
        return box == null ? "" : box.getValue();
    }

    private static void setBoxValue(EditBox box, String value) {
        if (box != null) box.setValue(value == null ? "" : value);
    }

    private record EditorTextStyleSpan(int start, int end, int color, boolean bold, boolean italic, boolean underline, boolean strikethrough) {
    }

    private record FactionSelectEntry(int id, String name) {
    }

    private record BlueprintRect(int x, int y, int width, int height) {

        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, this.x, this.y, this.width, this.height);
        }
    }

    private static final class HitRow {
        int x;
        int y;
        int width;
        int height;
        int index;
        int clipTop;
        int clipBottom;

        private HitRow(int x, int y, int width, int height, int index, int clipTop, int clipBottom) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            this.clipTop = clipTop;
            this.clipBottom = clipBottom;
        }

        int x() { return x; }

        int y() { return y; }

        int width() { return width; }

        int height() { return height; }

        int index() { return index; }

        int clipTop() { return clipTop; }

        int clipBottom() { return clipBottom; }

        HitRow(int x, int y, int width, int height, int index) {
            // With an unbounded clip range, only the rectangle limits hits.
            this(x, y, width, height, index, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        /**
         * The clip top is inclusive and the bottom exclusive, while both edges of the rectangle
         * are inclusive.
         */
        boolean contains(double mx, double my) {
            return my >= this.clipTop && my < this.clipBottom && inside(mx, my, this.x, this.y, this.width, this.height);
        }
    }

    private static final class SelectRow {
        int x;
        int y;
        int width;
        int height;
        String value;
        int clipTop;
        int clipBottom;

        private SelectRow(int x, int y, int width, int height, String value, int clipTop, int clipBottom) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.value = value;
            this.clipTop = clipTop;
            this.clipBottom = clipBottom;
        }

        int x() { return x; }

        int y() { return y; }

        int width() { return width; }

        int height() { return height; }

        String value() { return value; }

        int clipTop() { return clipTop; }

        int clipBottom() { return clipBottom; }

        SelectRow(int x, int y, int width, int height, String value) {
            this(x, y, width, height, value, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        boolean contains(double mx, double my) {
            return my >= this.clipTop && my < this.clipBottom && inside(mx, my, this.x, this.y, this.width, this.height);
        }
    }

    private record EditListLayout(int x, int y, int width, int height, int visibleRows) {

        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, this.x, this.y, this.width, this.height);
        }

        /**
         * Narrows by 10 when there are more rows than fit, but never below 24. Width 100 with 12
         * rows and 8 visible gives 90.
         */
        int contentWidth(int total) {
            return Math.max(24, this.width - (total > this.visibleRows ? 10 : 0));
        }
    }

    private static final class FtbQuestEntry {
        final String id;
        final String title;

        /**
         * A null id or title is stored as "".
         */
        FtbQuestEntry(String id, String title) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
        }
    }

    private record RemnantLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX, int rightW) {

    }

    private static final class StyledButton {
        Button button;
        int x;
        int y;
        int width;
        int height;
        String label;
        Button.OnPress press;
        boolean switchStyle;
        boolean active;
        boolean disabled;

        private StyledButton(Button button, int x, int y, int width, int height, String label,
                             Button.OnPress press, boolean switchStyle, boolean active, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.press = press;
            this.switchStyle = switchStyle;
            this.active = active;
            this.disabled = disabled;
        }

        Button button() { return button; }

        int x() { return x; }

        int y() { return y; }

        int width() { return width; }

        int height() { return height; }

        String label() { return label; }

        Button.OnPress press() { return press; }

        boolean switchStyle() { return switchStyle; }

        boolean active() { return active; }

        boolean disabled() { return disabled; }
    }

    private static final class FieldStyle {
        EditBox box;
        int x;
        int y;
        int width;
        int height;

        private FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        EditBox box() { return box; }

        int x() { return x; }

        int y() { return y; }

        int width() { return width; }

        int height() { return height; }
    }

    /**
     * The role style is keyed by the StyledButton entry, not by the returned Button.
     */
    private Button addChoice(int x, int y, int width, String label, Button.OnPress press) {
        Button button = addButton(x, y, width, label, press);
        // addButton appends the styled entry last.
        this.formStyles.put(this.styledButtons.get(this.styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        return button;
    }

    /**
     * Same as addChoice but with the PAGE role, where selected marks this page in its style state.
     */
    private Button addPage(int x, int y, int width, String label, boolean selected, Button.OnPress press) {
        Button button = addButton(x, y, width, label, press);
        this.formStyles.put(this.styledButtons.get(this.styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.PAGE, selected));
        return button;
    }

    private String triggerLabel() {
        // A draft without messageTrigger shows the every_view label.
        return triggerLabel(string("messageTrigger", "every_view"));
    }

    /**
     * The translated prefix is followed by the trigger's translation, or by the raw trigger id
     * when no translation exists.
     */
    private String triggerLabel(String trigger) {
        return DochiGameEditorText.translate("dochi.editor.labels.trigger_231bd4")
                + DochiGameEditorText.translateOrFallback("dochi.remnant.trigger." + trigger, trigger);
    }
}
