/*
 * Edits and converts lists of TextStyle spans over text of at most 512 characters. applyColor
 * paints a selection color into arrays with one entry per character, then compresses them back
 * into spans. colorAt answers the color at one index. toEditorJson shortens 9-character colors for
 * the editor, and fromEditorJson restores a stored color whenever a span's bounds and trailing hex
 * digits still match. The four-argument fromEditorJson first moves the old spans through a text
 * edit, so that matching still works after characters are inserted or removed.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.pelrevel.dce.core.text.RichTextStyleSupport;

public final class BattlePresentationTextStyles {
    private BattlePresentationTextStyles() {
    }

    public static List<BattlePresentationData.TextStyle> applyColor(
            List<BattlePresentationData.TextStyle> current, int length,
            int selectionStart, int selectionEnd, String hexColor) {
        // Length is capped at 512 and the selection ends are ordered and clamped: length 10 with
        // selection 8 to 3 gives start 3 and end 8. An empty selection returns a copy of current
        // untouched.
        int safeLength = clamp(length, 0, 512);
        int start = clamp(Math.min(selectionStart, selectionEnd), 0, safeLength);
        int end = clamp(Math.max(selectionStart, selectionEnd), start, safeLength);
        if (start >= end) {
            return current == null ? List.of() : List.copyOf(current);
        }

        String[] colors = new String[safeLength];
        BattlePresentationData.TextStyle[] formats = new BattlePresentationData.TextStyle[safeLength];
        if (current != null) {
            // Null spans are skipped, spans are cut to the length, and later spans overwrite
            // earlier ones character by character.
            for (BattlePresentationData.TextStyle style : current) {
                if (style == null) {
                    continue;
                }
                int styleStart = clamp(style.start(), 0, safeLength);
                int styleEnd = clamp(style.end(), styleStart, safeLength);
                for (int index = styleStart; index < styleEnd; index++) {
                    colors[index] = style.color();
                    formats[index] = style;
                }
            }
        }
        // The selection only supplies a color. formats is untouched, so selected characters keep
        // their earlier flags, and characters with no prior span have a null format, which means
        // all flags off.
        BattlePresentationData.TextStyle selection = new BattlePresentationData.TextStyle(start, end, hexColor);
        for (int index = start; index < end; index++) {
            colors[index] = selection.color();
        }

        List<BattlePresentationData.TextStyle> spans = new ArrayList<>();
        int index = 0;
        // Uncolored characters produce no span. A run grows while both the color and the four
        // flags match, so colors red, red, blue with equal flags give spans 0–2 red and 2–3 blue.
        while (index < safeLength) {
            String color = colors[index];
            if (color == null) {
                index++;
                continue;
            }
            int runEnd = index + 1;
            while (runEnd < safeLength && color.equals(colors[runEnd])
                    && sameFormat(formats[index], formats[runEnd])) {
                runEnd++;
            }
            BattlePresentationData.TextStyle format = formats[index];
            spans.add(new BattlePresentationData.TextStyle(index, runEnd, color,
                    format != null && format.bold(), format != null && format.italic(),
                    format != null && format.underline(), format != null && format.strikethrough()));
            index = runEnd;
        }
        return List.copyOf(spans);
    }

    /**
     * When spans overlap, the last one covering the index wins; null entries are skipped, and no
     * covering span gives defaultColor.
     */
    public static String colorAt(List<BattlePresentationData.TextStyle> texts, int index, String defaultColor) {
        String color = defaultColor;
        if (texts == null) {
            return color;
        }
        for (BattlePresentationData.TextStyle style : texts) {
            if (style != null && index >= style.start() && index < style.end()) {
                color = style.color();
            }
        }
        return color;
    }

    private static boolean sameFormat(BattlePresentationData.TextStyle left,
            BattlePresentationData.TextStyle right) {
        return (left != null && left.bold()) == (right != null && right.bold())
                && (left != null && left.italic()) == (right != null && right.italic())
                && (left != null && left.underline()) == (right != null && right.underline())
                && (left != null && left.strikethrough()) == (right != null && right.strikethrough());
    }

    public static JsonArray toEditorJson(List<BattlePresentationData.TextStyle> texts) {
        JsonArray result = new JsonArray();
        for (BattlePresentationData.TextStyle text : texts) {
            JsonObject json = text.toJson();
            String color = text.color();
            // Only colors of exactly 9 characters change: '#' plus their last six characters, so
            // "#FF12AB34" becomes "#12AB34". Other lengths pass through.
            json.addProperty("color", color.length() == 9 ? "#" + color.substring(3) : color);
            result.add(json);
        }
        return result;
    }

    public static List<BattlePresentationData.TextStyle> fromEditorJson(
            JsonArray values, List<BattlePresentationData.TextStyle> previous) {
        List<BattlePresentationData.TextStyle> result = new ArrayList<>();
        // RichTextStyleSupport.styles parses the editor array with a limit of 512.
        for (RichTextStyleSupport.Style style : RichTextStyleSupport.styles(values, 512)) {
            String color = style.color();
            // The first previous span with the same bounds whose stored color ends with the editor
            // color's digits supplies its full color. This restores the 9-character form that
            // toEditorJson shortened.
            for (BattlePresentationData.TextStyle old : previous) {
                if (old.start() == style.start() && old.end() == style.end()
                        && old.color().endsWith(color.substring(1))) {
                    color = old.color();
                    break;
                }
            }
            result.add(new BattlePresentationData.TextStyle(style.start(), style.end(), color,
                    style.bold(), style.italic(), style.underline(), style.strikethrough()));
        }
        return List.copyOf(result);
    }

    public static List<BattlePresentationData.TextStyle> fromEditorJson(
            JsonArray values, List<BattlePresentationData.TextStyle> previous,
            String oldText, String newText) {
        // Unchanged text needs no shifting, so it goes straight to the plain matching.
        if (oldText.equals(newText)) {
            return fromEditorJson(values, previous);
        }
        List<BattlePresentationData.TextStyle> adjusted = new ArrayList<>();
        // Each old span is sent through EditorStyledText.edit on its own and read back within the
        // new text's length. Every piece that comes back keeps the old color and flags, and the
        // shifted list then serves as previous for color matching.
        for (BattlePresentationData.TextStyle old : previous) {
            JsonArray edited = EditorStyledText.edit(
                    toEditorJson(List.of(old)), oldText, newText);
            for (RichTextStyleSupport.Style style : RichTextStyleSupport
                    .styles(edited, newText.length())) {
                adjusted.add(new BattlePresentationData.TextStyle(style.start(), style.end(),
                        old.color(), old.bold(), old.italic(), old.underline(), old.strikethrough()));
            }
        }
        return fromEditorJson(values, adjusted);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
