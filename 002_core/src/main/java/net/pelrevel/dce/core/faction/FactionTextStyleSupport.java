package net.pelrevel.dce.core.faction;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;

import net.pelrevel.dce.core.text.RichTextStyleSupport;

/**
 * Style ranges of faction descriptions. They are stored exactly like every other editor's rich
 * text ("descriptionStyles" beside "description"), so the range arithmetic is the shared one in
 * {@link RichTextStyleSupport}; this class only speaks in {@link FactionSettings.TextStyle}, the
 * type the faction screens and the overview snapshot carry.
 */
public final class FactionTextStyleSupport {
    private FactionTextStyleSupport() {
    }

    /** Parses and normalizes stored ranges for a text of {@code textLength} characters. */
    public static List<FactionSettings.TextStyle> styles(JsonArray styles, int textLength) {
        List<FactionSettings.TextStyle> result = new ArrayList<>();
        for (RichTextStyleSupport.Style style : RichTextStyleSupport.styles(styles, Math.max(0, textLength))) {
            result.add(toFaction(style));
        }
        return List.copyOf(result);
    }

    /** The range covering {@code index}, or null where the text is unstyled. */
    public static FactionSettings.TextStyle styleAt(List<FactionSettings.TextStyle> styles, int index) {
        if (styles == null) {
            return null;
        }
        for (FactionSettings.TextStyle style : styles) {
            if (style != null && index >= style.start() && index < style.end()) {
                return style;
            }
        }
        return null;
    }

    /** Clears [start, end) and, when {@code replacement} is given, styles it with that look. */
    public static JsonArray replaceSelection(JsonArray styles, int start, int end, FactionSettings.TextStyle replacement) {
        return RichTextStyleSupport.replaceSelection(styles, start, end, replacement == null ? null : toCommon(replacement));
    }

    /** Moves the ranges along an edit of the description from {@code before} to {@code after}. */
    public static JsonArray adjustForEdit(JsonArray styles, String before, String after) {
        return RichTextStyleSupport.adjustForEdit(styles, before, after);
    }

    private static FactionSettings.TextStyle toFaction(RichTextStyleSupport.Style style) {
        return new FactionSettings.TextStyle(style.start(), style.end(), style.color(), style.bold(), style.italic(),
                style.underline(), style.strikethrough());
    }

    private static RichTextStyleSupport.Style toCommon(FactionSettings.TextStyle style) {
        return new RichTextStyleSupport.Style(style.start(), style.end(), style.color(), style.bold(), style.italic(),
                style.underline(), style.strikethrough());
    }
}
