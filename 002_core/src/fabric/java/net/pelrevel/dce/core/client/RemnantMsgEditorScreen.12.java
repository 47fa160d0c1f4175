/*
 * Provides a client-side editor screen for one remnant message, kept as a JSON draft (draftRoot)
 * that starts from RemnantMsgDefinition.defaults("sample_message"). The string/bool helpers read
 * that draft with fallbacks, and putString/putBool write it back. Single-line text boxes are held
 * by key in boxes. Each styled button is recorded in styledButtons and tagged in formStyles with a
 * role through addChoice or addPage. Most helpers reach widget internals by reflection: they try
 * two names up the class hierarchy and return a default value when nothing matches.
 * placeMultilineCursorAt turns a mouse click into a cursor index in the multiline box, and small
 * hit-test classes report whether a mouse point falls inside a row or rectangle.
 */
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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.remnant.RemnantMsgDefinition;
import net.pelrevel.dce.core.remnant.RemnantMsgEditorController;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7529;
import net.minecraft.class_7530;
import net.minecraft.class_7533;

@Environment(EnvType.CLIENT)
public final class RemnantMsgEditorScreen extends class_437 implements ServerJsonClientReceiver {
    /**
     * Looked up once, when the class loads, by field type rather than by name;
     * multilineScrollAmount treats a null here as a scroll of 0.
     */
    private static final Field MULTILINE_SCROLL_AMOUNT = findFieldByType(class_7529.class, double.class);

    /**
     * Keyed by StyledButton object identity, since StyledButton does not override equals;
     * addChoice and addPage add the entries.
     */
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    /**
     * Order matters: addChoice and addPage take the last element as the button they just created.
     */
    private final List<StyledButton> styledButtons = new ArrayList<>();
    /**
     * LinkedHashMap keeps the boxes in insertion order; rawFieldOr looks them up by key.
     */
    private final Map<String, class_342> boxes = new LinkedHashMap<>();

    /**
     * Working copy of the message; every string/bool/put helper reads or writes this object, so it
     * must stay non-null for the put methods.
     */
    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");
    private int previousWidth = -1;

    /**
     * Null-safe: with no text field the cursor is reported as 0.
     */
    private static int multilineTextCursor(class_7530 textField) {
        return textField == null ? 0 : textField.method_44424();
    }

    /**
     * A missing text field counts as having no selection.
     */
    private static boolean multilineTextHasSelection(class_7530 textField) {
        return textField != null && textField.method_44435();
    }

    private static Object multilineTextSelection(class_7530 textField) {
        return textField == null ? null : textField.method_44427();
    }

    /**
     * Any missing field or access failure gives 0, so the cursor maths then treats the box as
     * unscrolled.
     */
    private static double multilineScrollAmount(class_7529 box) {
        if (box == null || MULTILINE_SCROLL_AMOUNT == null) {
            return 0.0D;
        }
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
     * First tries a no-argument method under either name and uses its result if it is a Number;
     * otherwise reads an int field under either name anywhere up the hierarchy; returns 0 when
     * neither resolves.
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

    // Maps a mouse position inside the multiline box to a cursor index, assuming 9 px per line.
    private boolean placeMultilineCursorAt(class_7529 box, double editorMouseX, double editorMouseY) {
        // The null check comes after these calls, so a missing text field or line list makes the
        // click report false.
        class_7530 textField = multilineTextField(box);
        Iterable<?> lines = multilineTextLines(textField);
        String value = multilineTextValue(textField);
        if (textField == null || lines == null) return false;

        // Text is inset 4 px from the widget's top-left corner; if the widget position cannot be
        // read, 0 is used.
        int textX = widgetX(box, 0) + 4;
        int textY = widgetY(box, 0) + 4;
        int scroll = (int) Math.round(multilineScrollAmount(box));
        int targetLine = Math.max(0, (int) Math.floor((editorMouseY - textY + scroll) / 9.0D));

        int lineIndex = 0;
        int lastEnd = 0;
        // Counts lines until the target is reached; begin and end are clamped to [0, length] with
        // end >= begin, so the substrings in cursorIndexForLine stay in range.
        for (Object line : lines) {
            int begin = clamp(stringViewBegin(line), 0, value.length());
            int end = clamp(stringViewEnd(line), begin, value.length());
            lastEnd = end;
            if (lineIndex == targetLine) {
                return setMultilineCursor(textField, cursorIndexForLine(value, begin, end, textX, editorMouseX));
            }
            lineIndex++;
        }
        // A click below the last line puts the cursor at the end of the text (lastEnd never
        // exceeds length). An empty line list with target 0 gives 0.
        int fallback = targetLine <= 0 ? 0 : Math.max(lastEnd, value.length());
        return setMultilineCursor(textField, fallback);
    }

    /**
     * Measures each growing prefix begin..i+1 with field_22793.method_1727 and returns i once the
     * mouse is left of the midpoint between the previous and new prefix widths. Example: textX=10,
     * 6 px per char, mouse 14: the first midpoint is 13 (passed) and the second is 19, so the
     * result is begin+1. A click past every midpoint returns end; a click at or left of textX, or
     * an empty line, returns begin.
     */
    private int cursorIndexForLine(String value, int begin, int end, int textX, double editorMouseX) {
        if (editorMouseX <= textX || begin >= end) return begin;
        int previousWidth = 0;
        for (int i = begin; i < end; i++) {
            int nextWidth = field_22793.method_1727(value.substring(begin, i + 1));
            double midpoint = textX + (previousWidth + nextWidth) / 2.0D;
            if (editorMouseX < midpoint) return i;
            previousWidth = nextWidth;
        }
        return end;
    }

    /**
     * Calls method_44417(false) before method_44412 with class_7533.field_39535. Negative indexes
     * are raised to 0, but no upper bound is applied here. Returns true whenever a text field
     * exists.
     */
    private static boolean setMultilineCursor(class_7530 textField, int cursor) {
        if (textField == null) return false;
        textField.method_44417(false);
        textField.method_44412(class_7533.field_39535, Math.max(0, cursor));
        return true;
    }

    /**
     * Tries each name in turn and stops at the first field that accepts the int. A missing field
     * or a type mismatch moves on to the next name; returns false for a null target or when no
     * name fits.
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
     * Runs the first named field whose value is a Runnable. Null or non-Runnable values skip to
     * the next name, and a RuntimeException thrown by the runnable itself is also swallowed and
     * the next name is tried.
     */
    private static void invokeRunnableFieldAny(Object target, String... names) {
        if (target == null) return;
        for (String name : names) {
            try {
                Field field = findFieldInHierarchy(target.getClass(), name, name);
                Object value = field.get(target);
                if (!(value instanceof Runnable runnable)) continue;
                runnable.run();
                return;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
    }

    /**
     * Returns the first successful invocation's result, which may itself be null. Lookup failures
     * and exceptions thrown by the method both move on to the next name.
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
     * Reads a static field by passing a null receiver; throws if no class in the hierarchy
     * declares it.
     */
    private static Object staticField(Class<?> type, String fieldName) throws ReflectiveOperationException {
        Field field = findFieldInHierarchy(type, fieldName, fieldName);
        return field.get(null);
    }

    /**
     * A null target yields null instead of throwing; a missing field still throws.
     */
    private static Object fieldValue(Object target, String fieldName) throws ReflectiveOperationException {
        if (target == null) return null;
        Field field = findFieldInHierarchy(target.getClass(), fieldName, fieldName);
        return field.get(target);
    }

    /**
     * Method first, then field. A Number is converted directly; anything else is parsed from its
     * string form, so "12" gives 12. A null or non-numeric result fails the parse and falls
     * through to the field, then to fallback.
     */
    private static int intValue(Object target, String methodName, String fieldName, int fallback) {
        if (target == null) return fallback;
        try {
            Method method = findMethodInHierarchy(target.getClass(), methodName, methodName);
            Object value = method.invoke(target);
            if (value instanceof Number number) return number.intValue();
            return Integer.parseInt(String.valueOf(value));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        try {
            Object value = fieldValue(target, fieldName);
            if (value instanceof Number number) return number.intValue();
            return Integer.parseInt(String.valueOf(value));
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Method first, then field; the result goes through componentString and is trimmed. A method
     * that returns null gives "" at once, without trying the field.
     */
    private static String stringValue(Object target, String methodName, String fieldName) {
        if (target == null) return "";
        try {
            Method method = findMethodInHierarchy(target.getClass(), methodName, methodName);
            Object value = method.invoke(target);
            return value == null ? "" : componentString(value).trim();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        try {
            Object value = fieldValue(target, fieldName);
            return value == null ? "" : componentString(value).trim();
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    /**
     * At each class, checks the first name and then the second before moving to the superclass.
     * Parameter types must match exactly, and interfaces are not searched. Returns the method made
     * accessible, or throws with the first name if none is found.
     */
    private static Method findMethodInHierarchy(Class<?> type,
                                                String runtimeName,
                                                String mappedName,
                                                Class<?>... parameterTypes) throws NoSuchMethodException {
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
                } catch (NoSuchMethodException ignoredToo) {
                    current = current.getSuperclass();
                }
            }
        }
        throw new NoSuchMethodException(runtimeName);
    }

    /**
     * Field counterpart of findMethodInHierarchy: same order, same accessibility change, same
     * exception naming the first name.
     */
    private static Field findFieldInHierarchy(Class<?> type,
                                              String runtimeName,
                                              String mappedName) throws NoSuchFieldException {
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
                } catch (NoSuchFieldException ignoredToo) {
                    current = current.getSuperclass();
                }
            }
        }
        throw new NoSuchFieldException(runtimeName);
    }

    /**
     * Reads the box's live text rather than the draft. A missing box or null text yields fallback,
     * and a null fallback becomes "".
     */
    private String rawFieldOr(String key, String fallback) {
        class_342 box = boxes.get(key);
        if (box == null) return fallback == null ? "" : fallback;
        Object value = box.method_1882();
        return value == null ? (fallback == null ? "" : fallback) : value.toString();
    }

    private String string(String key, String fallback) {
        return string(draftRoot, key, fallback);
    }

    /**
     * A null object, missing key or JSON null gives fallback. An element that cannot be read as a
     * string (such as an object) throws, and that is also turned into fallback.
     */
    private static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rules as the string reader, applied to booleans in draftRoot.
     */
    private boolean bool(String key, boolean fallback) {
        try {
            JsonElement element = draftRoot == null ? null : draftRoot.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Null is stored as "", so these writes never put a JSON null into the draft; an existing key
     * is overwritten.
     */
    private void putString(String key, String value) {
        draftRoot.addProperty(key, value == null ? "" : value);
    }

    private void putBool(String key, boolean value) {
        draftRoot.addProperty(key, value);
    }

    private static void put(JsonObject object, String key, String value) {
        object.addProperty(key, value == null ? "" : value);
    }

    /**
     * Cycles to the entry after current, matched case-insensitively and wrapping around; a blank
     * current is treated as fallback. Example: {a,b,c} with "C" gives "a". An unmatched value
     * gives values[0], and an empty array gives fallback.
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
     * Returns the first non-blank argument trimmed, or "" if none qualifies.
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
        return value ? DochiGameEditorText.translate("dochi.editor.labels.on_387d7a")
                : DochiGameEditorText.translate("dochi.editor.labels.off_ad5048");
    }

    /**
     * All edges are inclusive, so x=10 with width=20 accepts 10 through 30, one pixel more than
     * the width.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    /**
     * If min exceeds max, min wins.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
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

    /**
     * A null box reads as "".
     */
    private static String getMultilineValue(class_7529 box) {
        return box == null ? "" : box.method_44405();
    }

    /**
     * Widget geometry is read by reflection from two candidate field names; the caller's fallback
     * is used when neither resolves.
     */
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

    /**
     * Walks the hierarchy for an int field under either name; a null target or missing field
     * yields fallback.
     */
    private static int intField(Object target, String runtimeName, String mappedName, int fallback) {
        if (target == null) return fallback;
        try {
            Field field = findFieldInHierarchy(target.getClass(), runtimeName, mappedName);
            return field.getInt(target);
        } catch (ReflectiveOperationException ignored) {
            return fallback;
        }
    }

    private static String getBoxValue(class_342 box) {
        return box == null ? "" : box.method_1882();
    }

    private static void setBoxValue(class_342 box, String value) {
        if (box != null) box.method_1852(value == null ? "" : value);
    }

    /**
     * A vertical band (top to bottom) plus x/width pairs for the left, main and right columns.
     */
    @Environment(EnvType.CLIENT)
    private record RemnantLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX,
                                 int rightW) {
    }

    @Environment(EnvType.CLIENT)
    private record EditListLayout(int x, int y, int width, int height, int visibleRows) {
        boolean contains(double mouseX, double mouseY) {
            return RemnantMsgEditorScreen.inside(mouseX, mouseY, this.x, this.y, this.width, this.height);
        }

        int contentWidth(int total) {
            return Math.max(24, this.width - (total > this.visibleRows ? 10 : 0));
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        class_4185 button;
        int x;
        int y;
        int width;
        int height;
        String label;
        class_4185.class_4241 press;
        boolean switchStyle;
        boolean active;
        boolean disabled;

        private StyledButton(class_4185 button,
                             int x,
                             int y,
                             int width,
                             int height,
                             String label,
                             class_4185.class_4241 press,
                             boolean switchStyle,
                             boolean active,
                             boolean disabled) {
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

        class_4185 button() {
            return button;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }

        String label() {
            return label;
        }

        class_4185.class_4241 press() {
            return press;
        }

        boolean switchStyle() {
            return switchStyle;
        }

        boolean active() {
            return active;
        }

        boolean disabled() {
            return disabled;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class FieldStyle {
        class_342 box;
        int x;
        int y;
        int width;
        int height;

        private FieldStyle(class_342 box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        class_342 box() {
            return box;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }
    }

    @Environment(EnvType.CLIENT)
    private record BlueprintRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return RemnantMsgEditorScreen.inside(mouseX, mouseY, this.x, this.y, this.width, this.height);
        }
    }

    @Environment(EnvType.CLIENT)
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

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }

        int index() {
            return index;
        }

        int clipTop() {
            return clipTop;
        }

        int clipBottom() {
            return clipBottom;
        }

        HitRow(int x, int y, int width, int height, int index) {
            this(x, y, width, height, index, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        boolean contains(double mx, double my) {
            return my >= this.clipTop && my < this.clipBottom && RemnantMsgEditorScreen.inside(mx, my, this.x, this.y, this.width, this.height);
        }
    }

    @Environment(EnvType.CLIENT)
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

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }

        String value() {
            return value;
        }

        int clipTop() {
            return clipTop;
        }

        int clipBottom() {
            return clipBottom;
        }

        SelectRow(int x, int y, int width, int height, String value) {
            this(x, y, width, height, value, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        boolean contains(double mx, double my) {
            return my >= this.clipTop && my < this.clipBottom && RemnantMsgEditorScreen.inside(mx, my, this.x, this.y, this.width, this.height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record EditorTextStyleSpan(int start,
                                       int end,
                                       int color,
                                       boolean bold,
                                       boolean italic,
                                       boolean underline,
                                       boolean strikethrough) {
    }

    @Environment(EnvType.CLIENT)
    private record FactionSelectEntry(int id, String name) {
    }

    @Environment(EnvType.CLIENT)
    private static final class FtbQuestEntry {
        final String id;
        final String title;

        FtbQuestEntry(String id, String title) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
        }
    }

    /**
     * Tags the last styledButtons entry as an unselected CHOICE; styledButtons must not be empty
     * at this point, or get(-1) throws.
     */
    private class_4185 addChoice(int x, int y, int width, String label, class_4185.class_4241 press) {
        class_4185 button = addButton(x, y, width, label, press);
        formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        return button;
    }

    /**
     * Like addChoice, but uses the PAGE role and the given selected flag.
     */
    private class_4185 addPage(int x, int y, int width, String label, boolean selected, class_4185.class_4241 press) {
        class_4185 button = addButton(x, y, width, label, press);
        formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.PAGE, selected));
        return button;
    }

    /**
     * Uses "every_view" when the draft has no messageTrigger.
     */
    private String triggerLabel() {
        return triggerLabel(string("messageTrigger", "every_view"));
    }

    /**
     * Appends the translation of "dochi.remnant.trigger." plus the trigger id to a fixed prefix;
     * when no translation exists, the raw id is shown.
     */
    private String triggerLabel(String trigger) {
        return DochiGameEditorText.translate("dochi.editor.labels.trigger_231bd4")
                + DochiGameEditorText.translateOrFallback("dochi.remnant.trigger." + trigger, trigger);
    }
}
