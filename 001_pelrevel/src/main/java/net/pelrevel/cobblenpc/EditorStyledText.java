/*
 * Converts between stored style spans and Minecraft chat components. read copies a style array out
 * of JSON. normalize and edit delegate span bookkeeping to RichTextStyleSupport, sized to the text
 * length. text and range build a component one code point at a time, combining legacy '&' or '§'
 * formatting codes with per-index style spans.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public final class EditorStyledText {
    private EditorStyledText() {
    }

    /**
     * Returns a deep copy so that edits to the result do not alter the source object; a null
     * object, a missing key or a non-array value gives an empty array.
     */
    public static JsonArray read(JsonObject object, String key) {
        return object != null
                && object.has(key)
                && object.get(key).isJsonArray()
                ? object.getAsJsonArray(key).deepCopy()
                : new JsonArray();
    }

    /**
     * A null text is treated as length 0 when normalizing.
     */
    public static JsonArray normalize(JsonArray styles, String text) {
        return RichTextStyleSupport.normalize(
                styles,
                text == null ? 0 : text.length());
    }

    public static JsonArray edit(
            JsonArray styles,
            String before,
            String after) {
        return RichTextStyleSupport.adjustForEdit(styles, before, after);
    }

    public static Component text(String value, JsonArray styles) {
        String source = value == null ? "" : value;
        return range(
                source,
                RichTextStyleSupport.styles(styles, source.length()),
                0,
                source.length(),
                false);
    }

    /**
     * In editor mode, scanning starts at start and formatting codes stay visible as literal text.
     * Otherwise scanning starts at 0, so codes before start still set the style applied from start
     * to end.
     */
    public static Component range(
            String source,
            List<RichTextStyleSupport.Style> styles,
            int start,
            int end,
            boolean editor) {
        MutableComponent result = Component.empty();
        Style legacy = Style.EMPTY;
        int index = editor ? start : 0;
        while (index < end) {
            int next = index + Character.charCount(
                    source.codePointAt(index));
            // The format character is the one after the marker: in "&cHi" the 'c' is looked up,
            // the style becomes red and two characters are skipped. An unknown code character
            // leaves the marker as ordinary text.
            if (!editor
                    && next < source.length()
                    && (source.charAt(index) == '&'
                            || source.charAt(index) == '§')) {
                ChatFormatting code = ChatFormatting.getByCode(
                        source.charAt(next));
                if (code != null) {
                    // RESET drops all accumulated legacy formatting; any other code is layered
                    // onto the current style.
                    legacy = code == ChatFormatting.RESET
                            ? Style.EMPTY
                            : legacy.applyFormat(code);
                    index = next + 1;
                    continue;
                }
            }
            // Characters before start only advance the legacy style and produce no output.
            if (index >= start) {
                Style style = legacy;
                RichTextStyleSupport.Style span =
                        RichTextStyleSupport.styleAt(styles, index);
                if (span != null) {
                    // A span replaces the legacy colour, defaulting to 0xffe0e0e0 masked down to
                    // 0xe0e0e0, and sets every flag explicitly, so a span's false bold turns off
                    // legacy bold.
                    style = style
                            .withColor(RichTextStyleSupport.color(
                                    span, 0xffe0e0e0) & 0xffffff)
                            .withBold(span.bold())
                            .withItalic(span.italic())
                            .withUnderlined(span.underline())
                            .withStrikethrough(span.strikethrough());
                }
                // Each code point becomes its own literal, with the substring clipped so nothing
                // past end is emitted.
                result.append(Component.literal(
                                source.substring(
                                        index,
                                        Math.min(next, end)))
                        .setStyle(style));
            }
            index = next;
        }
        return result;
    }
}
