package net.pelrevel.dce.core.text;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Style ranges over a plain string, as the editors store them next to a text (for example
 * "textStyles" beside "text"): a JSON array of objects {start, end, color, bold, italic,
 * underline, strikethrough} with [start, end) character offsets and a "#RRGGBB" or "#AARRGGBB"
 * colour. Keeping styles apart from the text lets the same text be translated, typed out and
 * edited, with the ranges moved along instead of re-parsed from markup.
 *
 * <p>Normalized ranges are clipped to the text, non-empty, sorted and never overlap: where two
 * stored ranges overlap, the later one in the array wins, as it was applied last.</p>
 */
public final class RichTextStyleSupport {
    private static final String DEFAULT_COLOR = "#FFFFFF";

    private RichTextStyleSupport() {
    }

    /** One styled range [start, end). */
    public record Style(int start, int end, String color, boolean bold, boolean italic, boolean underline,
                        boolean strikethrough) {
        public Style {
            color = color == null || color.isBlank() ? DEFAULT_COLOR : color.trim();
        }

        public JsonObject toJson() {
            JsonObject root = new JsonObject();
            root.addProperty("start", this.start);
            root.addProperty("end", this.end);
            root.addProperty("color", this.color);
            root.addProperty("bold", this.bold);
            root.addProperty("italic", this.italic);
            root.addProperty("underline", this.underline);
            root.addProperty("strikethrough", this.strikethrough);
            return root;
        }

        private Style withRange(int newStart, int newEnd) {
            return new Style(newStart, newEnd, this.color, this.bold, this.italic, this.underline, this.strikethrough);
        }

        private boolean sameLook(Style other) {
            return other != null && this.color.equalsIgnoreCase(other.color) && this.bold == other.bold
                    && this.italic == other.italic && this.underline == other.underline
                    && this.strikethrough == other.strikethrough;
        }
    }

    /** Parses and normalizes stored ranges for a text of {@code textLength} characters. */
    public static List<Style> styles(JsonArray styles, int textLength) {
        return normalizeList(parse(styles), textLength);
    }

    /** The same ranges, normalized and written back as JSON. */
    public static JsonArray normalize(JsonArray styles, int textLength) {
        return toJson(styles(styles, textLength));
    }

    /** The range covering {@code index}, or null where the text is unstyled. */
    public static Style styleAt(List<Style> styles, int index) {
        if (styles == null) return null;
        for (Style style : styles) {
            if (index >= style.start() && index < style.end()) return style;
        }
        return null;
    }

    /**
     * The style's colour as ARGB; a 6-digit colour is opaque. An unreadable colour or a null style
     * gives the fallback.
     */
    public static int color(Style style, int fallback) {
        if (style == null) return fallback;
        String clean = style.color().trim();
        if (clean.startsWith("#")) clean = clean.substring(1);
        else if (clean.toLowerCase(Locale.ROOT).startsWith("0x")) clean = clean.substring(2);
        try {
            if (clean.length() == 6) return 0xFF000000 | Integer.parseInt(clean, 16);
            if (clean.length() == 8) return (int) Long.parseLong(clean, 16);
        } catch (NumberFormatException ignored) {
        }
        return fallback;
    }

    /**
     * Moves the ranges along an edit of the text from {@code before} to {@code after}. The edit is
     * taken as one replaced run between the common prefix and suffix: ranges before it stay, ranges
     * after it shift by the length change, and a range reaching into it is cut to the part that
     * survives (a range enclosing the run grows or shrinks with it).
     */
    public static JsonArray adjustForEdit(JsonArray styles, String before, String after) {
        String oldText = before == null ? "" : before;
        String newText = after == null ? "" : after;
        List<Style> current = styles(styles, oldText.length());
        if (oldText.equals(newText)) return toJson(current);
        int prefix = 0;
        int limit = Math.min(oldText.length(), newText.length());
        while (prefix < limit && oldText.charAt(prefix) == newText.charAt(prefix)) prefix++;
        int suffix = 0;
        while (suffix < limit - prefix
                && oldText.charAt(oldText.length() - 1 - suffix) == newText.charAt(newText.length() - 1 - suffix)) {
            suffix++;
        }
        int oldEditEnd = oldText.length() - suffix;
        int delta = newText.length() - oldText.length();
        List<Style> moved = new ArrayList<>();
        for (Style style : current) {
            int start = mapOffset(style.start(), prefix, oldEditEnd, delta, true);
            int end = mapOffset(style.end(), prefix, oldEditEnd, delta, false);
            if (end > start) moved.add(style.withRange(start, end));
        }
        return toJson(normalizeList(moved, newText.length()));
    }

    /**
     * Clears [start, end) of any styling and, when {@code replacement} is not null, styles that
     * range with it (its own offsets are replaced by start and end).
     */
    public static JsonArray replaceSelection(JsonArray styles, int start, int end, Style replacement) {
        List<Style> current = parse(styles);
        int from = Math.max(0, Math.min(start, end));
        int to = Math.max(start, end);
        List<Style> result = new ArrayList<>();
        for (Style style : current) {
            if (style.end() <= from || style.start() >= to) {
                result.add(style);
                continue;
            }
            if (style.start() < from) result.add(style.withRange(style.start(), from));
            if (style.end() > to) result.add(style.withRange(to, style.end()));
        }
        if (replacement != null && to > from) result.add(replacement.withRange(from, to));
        return toJson(normalizeList(result, Integer.MAX_VALUE));
    }

    /**
     * Carries ranges authored against a text of {@code sourceLength} characters over to the text
     * actually shown ({@code valueLength} characters). When the shown text is the same text (maybe
     * cut short, as while it types out) the ranges are clipped. When it is a different text (a
     * translation, a substitution) the offsets mean nothing there, so only a range styling the
     * whole source is kept, stretched over the whole shown text.
     */
    public static List<Style> resolvedStyles(JsonArray styles, int sourceLength, int valueLength, boolean changed) {
        return resolvedStyles(parse(styles), sourceLength, valueLength, changed);
    }

    public static List<Style> resolvedStyles(List<Style> styles, int sourceLength, int valueLength, boolean changed) {
        List<Style> source = normalizeList(styles == null ? List.of() : styles, Math.max(0, sourceLength));
        if (!changed) return normalizeList(source, Math.max(0, valueLength));
        List<Style> result = new ArrayList<>();
        for (Style style : source) {
            if (style.start() <= 0 && style.end() >= sourceLength && valueLength > 0) {
                result.add(style.withRange(0, valueLength));
            }
        }
        return normalizeList(result, Math.max(0, valueLength));
    }

    private static int mapOffset(int offset, int editStart, int oldEditEnd, int delta, boolean startEdge) {
        if (offset <= editStart) return offset;
        if (offset >= oldEditEnd) return offset + delta;
        // Inside the replaced run: a start moves to the end of the new run, an end to its start.
        return startEdge ? oldEditEnd + delta : editStart;
    }

    private static List<Style> parse(JsonArray styles) {
        List<Style> result = new ArrayList<>();
        if (styles == null) return result;
        for (JsonElement element : styles) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            result.add(new Style(
                    intValue(object, "start"),
                    intValue(object, "end"),
                    stringValue(object, "color"),
                    boolValue(object, "bold"),
                    boolValue(object, "italic"),
                    boolValue(object, "underline"),
                    boolValue(object, "strikethrough")));
        }
        return result;
    }

    /**
     * Clips to [0, textLength), drops empty ranges, lets later ranges win over earlier ones where
     * they overlap, sorts by start and merges touching ranges that look the same.
     */
    private static List<Style> normalizeList(List<Style> styles, int textLength) {
        List<Style> flat = new ArrayList<>();
        for (Style style : styles) {
            if (style == null) continue;
            int start = Math.max(0, Math.min(style.start(), textLength));
            int end = Math.max(start, Math.min(style.end(), textLength));
            if (end <= start) continue;
            List<Style> kept = new ArrayList<>();
            for (Style previous : flat) {
                if (previous.end() <= start || previous.start() >= end) {
                    kept.add(previous);
                    continue;
                }
                if (previous.start() < start) kept.add(previous.withRange(previous.start(), start));
                if (previous.end() > end) kept.add(previous.withRange(end, previous.end()));
            }
            kept.add(style.withRange(start, end));
            flat = kept;
        }
        flat.sort(Comparator.comparingInt(Style::start));
        List<Style> merged = new ArrayList<>();
        for (Style style : flat) {
            Style last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (last != null && last.end() == style.start() && last.sameLook(style)) {
                merged.set(merged.size() - 1, last.withRange(last.start(), style.end()));
            } else {
                merged.add(style);
            }
        }
        return merged;
    }

    private static JsonArray toJson(List<Style> styles) {
        JsonArray array = new JsonArray();
        for (Style style : styles) array.add(style.toJson());
        return array;
    }

    private static int intValue(JsonObject object, String key) {
        try {
            return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsInt() : 0;
        } catch (RuntimeException invalid) {
            return 0;
        }
    }

    private static String stringValue(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : DEFAULT_COLOR;
    }

    private static boolean boolValue(JsonObject object, String key) {
        try {
            return object.has(key) && object.get(key).isJsonPrimitive() && object.get(key).getAsBoolean();
        } catch (RuntimeException invalid) {
            return false;
        }
    }
}
