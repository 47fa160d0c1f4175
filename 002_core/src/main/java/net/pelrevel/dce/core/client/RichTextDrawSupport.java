/*
 * Draws and measures strings whose characters carry per-index styles. Each requested range is
 * split into runs of code points that share one style, and each run is handled separately.
 * drawRange and widthRange turn a run into a legacy section-code string: codes seen earlier in the
 * text, then the style's format codes, then LegacyTextFormatting output. The editor methods and
 * component instead build chat components with colour and ChatFormatting. Draw methods return the
 * horizontal advance and the width methods measure the same strings, so fitEditorEnd and
 * wrapRanges can pick line ends from them.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.MutableComponent;

@Environment(EnvType.CLIENT)
final class RichTextDrawSupport {
    private RichTextDrawSupport() {
    }

    /**
     * Draws at full opacity, giving the same result as the overload below with alpha 1.
     */
    static int drawRange(GuiGraphics graphics, Font font, String text, List<RichTextStyleSupport.Style> styles,
                         int start, int end, int x, int y, int defaultColor) {
        return drawRange(graphics, font, text, styles, start, end, x, y, defaultColor, 1f);
    }

    /**
     * Returns the pixel advance of the drawn text, or 0 when nothing is drawn. Indices are clamped
     * first, so start -3 and end 99 on "abc" become 0 and 3. A null text behaves as empty and null
     * styles as no styles.
     */
    static int drawRange(GuiGraphics graphics, Font font, String text, List<RichTextStyleSupport.Style> styles,
                         int start, int end, int x, int y, int defaultColor, float alpha) {
        final String value = text == null ? "" : text;
        start = clamp(start, 0, value.length());
        end = clamp(end, start, value.length());
        if (graphics == null || font == null || end <= start) {
            return 0;
        }
        final List<RichTextStyleSupport.Style> resolved = styles == null ? List.of() : styles;
        int cursorX = x;
        int segmentStart = start;
        RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(resolved, start);
        // Steps by code point so a surrogate pair is never split between two runs; a run is
        // flushed each time the style at i differs from the active one.
        for (int i = start; i < end; i += Character.charCount(value.codePointAt(i))) {
            final RichTextStyleSupport.Style next = RichTextStyleSupport.styleAt(resolved, i);
            if (!Objects.equals(active, next)) {
                // Each segment is drawn where the previous one ended, so cursorX accumulates the
                // advances and the return value is their sum.
                cursorX += drawSegment(graphics, font, value, segmentStart, i, active, cursorX, y, defaultColor, alpha);
                segmentStart = i;
                active = next;
            }
        }
        // Flushes the last run, which the loop never draws because no style change follows it.
        if (segmentStart < end) {
            cursorX += drawSegment(graphics, font, value, segmentStart, end, active, cursorX, y, defaultColor, alpha);
        }
        return cursorX - x;
    }

    /**
     * Splits runs exactly as drawRange does and sums segmentWidth, which measures the same string
     * drawSegment draws, so the result equals drawRange's return value for the same text, styles
     * and range.
     */
    static int widthRange(Font font, String text, List<RichTextStyleSupport.Style> styles, int start, int end) {
        final String value = text == null ? "" : text;
        start = clamp(start, 0, value.length());
        end = clamp(end, start, value.length());
        if (font == null || end <= start) {
            return 0;
        }
        final List<RichTextStyleSupport.Style> resolved = styles == null ? List.of() : styles;
        int width = 0;
        int segmentStart = start;
        RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(resolved, start);
        for (int i = start; i < end; i += Character.charCount(value.codePointAt(i))) {
            final RichTextStyleSupport.Style next = RichTextStyleSupport.styleAt(resolved, i);
            if (!Objects.equals(active, next)) {
                width += segmentWidth(font, value, segmentStart, i, active);
                segmentStart = i;
                active = next;
            }
        }
        if (segmentStart < end) {
            width += segmentWidth(font, value, segmentStart, end, active);
        }
        return width;
    }

    /**
     * Each run becomes a component built from the raw substring, with no earlier legacy codes
     * carried in and no LegacyTextFormatting rendering, and it is always drawn at the colour's own
     * alpha.
     */
    static int drawEditorRange(GuiGraphics graphics, Font font, String text, List<RichTextStyleSupport.Style> styles,
                               int start, int end, int x, int y, int defaultColor) {
        final String value = text == null ? "" : text;
        start = clamp(start, 0, value.length());
        end = clamp(end, start, value.length());
        if (graphics == null || font == null || end <= start) {
            return 0;
        }
        final List<RichTextStyleSupport.Style> resolved = styles == null ? List.of() : styles;
        int cursorX = x;
        int segmentStart = start;
        RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(resolved, start);
        for (int i = start; i < end; i += Character.charCount(value.codePointAt(i))) {
            final RichTextStyleSupport.Style next = RichTextStyleSupport.styleAt(resolved, i);
            if (!Objects.equals(active, next)) {
                cursorX += drawEditorSegment(graphics, font, value.substring(segmentStart, i), active, cursorX, y, defaultColor);
                segmentStart = i;
                active = next;
            }
        }
        if (segmentStart < end) {
            cursorX += drawEditorSegment(graphics, font, value.substring(segmentStart, end), active, cursorX, y, defaultColor);
        }
        return cursorX - x;
    }

    /**
     * Measures exactly what drawEditorRange draws, run by run, through editorSegmentWidth.
     */
    static int editorWidthRange(Font font, String text, List<RichTextStyleSupport.Style> styles, int start, int end) {
        final String value = text == null ? "" : text;
        start = clamp(start, 0, value.length());
        end = clamp(end, start, value.length());
        if (font == null || end <= start) {
            return 0;
        }
        final List<RichTextStyleSupport.Style> resolved = styles == null ? List.of() : styles;
        int width = 0;
        int segmentStart = start;
        RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(resolved, start);
        for (int i = start; i < end; i += Character.charCount(value.codePointAt(i))) {
            final RichTextStyleSupport.Style next = RichTextStyleSupport.styleAt(resolved, i);
            if (!Objects.equals(active, next)) {
                width += editorSegmentWidth(font, value.substring(segmentStart, i), active);
                segmentStart = i;
                active = next;
            }
        }
        if (segmentStart < end) {
            width += editorSegmentWidth(font, value.substring(segmentStart, end), active);
        }
        return width;
    }

    /**
     * Returns the largest end at which start..end fits in maxWidth, growing one code point at a
     * time and remeasuring the whole range each step. At least one code point is taken when any
     * remain, even if it alone is too wide, and maxWidth below 1 counts as 1. Example: with each
     * code point 6 wide and maxWidth 14, end stops at start + 2 because start + 3 measures 18.
     */
    static int fitEditorEnd(Font font, String text, List<RichTextStyleSupport.Style> styles, int start, int maxWidth) {
        final String value = text == null ? "" : text;
        start = clamp(start, 0, value.length());
        final int max = Math.max(1, maxWidth);
        int end = start;
        while (end < value.length()) {
            final int next = end + Character.charCount(value.codePointAt(end));
            if (editorWidthRange(font, value, styles, start, next) > max && end > start) {
                break;
            }
            end = next;
        }
        return end;
    }

    /**
     * Splits text into line ranges no wider than width (raised to at least 8), measured with
     * widthRange so the widths follow the legacy drawing path. CR, LF and CRLF end a line and
     * belong to neither neighbouring range. The result is an immutable list with at least one
     * range, which is [0,0] for empty text.
     */
    static List<LineRange> wrapRanges(Font font, String text, List<RichTextStyleSupport.Style> styles, int width) {
        final String value = text == null ? "" : text;
        width = Math.max(8, width);
        final List<LineRange> ranges = new ArrayList<>();
        int lineStart = 0;
        int lastSpace = -1;
        int i = 0;
        while (i < value.length()) {
            final int codePoint = value.codePointAt(i);
            int next = i + Character.charCount(codePoint);
            if (codePoint == '\n' || codePoint == '\r') {
                ranges.add(new LineRange(lineStart, i));
                // Consumes the LF of a CRLF pair so it does not produce an extra empty line.
                if (codePoint == '\r' && next < value.length() && value.charAt(next) == '\n') {
                    next++;
                }
                lineStart = next;
                lastSpace = -1;
                i = next;
                continue;
            }
            // The latest whitespace after lineStart is the preferred break point if the line
            // overflows.
            if (Character.isWhitespace(codePoint)) {
                lastSpace = i;
            }
            // lineStart < i keeps at least one code point on each line, so a single character
            // wider than width cannot loop forever.
            if (widthRange(font, value, styles, lineStart, next) > width && lineStart < i) {
                // Example with room for four 6-pixel characters (width 24) on "ab cd": 'd' at
                // index 4 overflows, so the line is 0..2, the space is dropped and the next line
                // starts at 3.
                final int end = lastSpace > lineStart ? lastSpace : i;
                ranges.add(new LineRange(lineStart, end));
                lineStart = lastSpace > lineStart ? lastSpace + 1 : i;
                lastSpace = -1;
                // Continuing without advancing i re-measures the current code point against the
                // new line.
                continue;
            }
            i = next;
        }
        // The text after the last break or newline is always added, even when empty.
        ranges.add(new LineRange(lineStart, value.length()));
        return List.copyOf(ranges);
    }

    /**
     * Draws without shadow and returns the width of the exact string drawn, prefix codes included,
     * so the advance matches what appears.
     */
    private static int drawSegment(GuiGraphics graphics, Font font, String text, int start, int end,
                                   RichTextStyleSupport.Style style, int x, int y, int defaultColor, float alpha) {
        if (text == null || end <= start) {
            return 0;
        }
        final String render = renderSegment(text, start, end, style);
        // Only the alpha byte is rescaled; the RGB comes from the style or from defaultColor.
        final int color = withAlpha(RichTextStyleSupport.color(style, defaultColor), alpha);
        graphics.drawString(font, render, x, y, color, false);
        return font.width(render);
    }

    /**
     * With a null style the component stays uncoloured and defaultColor is the draw colour;
     * otherwise the style colour is set on the component and also passed as the draw colour.
     */
    private static int drawEditorSegment(GuiGraphics graphics, Font font, String segment, RichTextStyleSupport.Style style,
                                         int x, int y, int defaultColor) {
        if (segment == null || segment.isEmpty()) {
            return 0;
        }
        MutableComponent component = editorComponent(segment, style);
        if (style != null) {
            component = DochiGameEditorText.color(component, RichTextStyleSupport.color(style, defaultColor));
        }
        graphics.drawString(font, component, x, y, style == null ? defaultColor : RichTextStyleSupport.color(style, defaultColor));
        return font.width(component);
    }

    private static int editorSegmentWidth(Font font, String segment, RichTextStyleSupport.Style style) {
        if (segment == null || segment.isEmpty()) {
            return 0;
        }
        return font.width(editorComponent(segment, style));
    }

    /**
     * Builds one component with a child per run of equal style, found by scanning forward from
     * each run start. Each child's text goes through LegacyTextFormatting.render and is then
     * recoloured with the style colour or defaultColor, replacing editorComponent's white
     * fallback. Null or empty text yields an empty literal.
     */
    static MutableComponent component(String text, List<RichTextStyleSupport.Style> styles, int defaultColor) {
        styles = styles == null ? List.of() : styles;
        final String value = text == null ? "" : text;
        MutableComponent out = DochiGameEditorText.literal("");
        int start = 0;
        while (start < value.length()) {
            final RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(styles, start);
            int end = start + Character.charCount(value.codePointAt(start));
            while (end < value.length() && Objects.equals(active, RichTextStyleSupport.styleAt(styles, end))) {
                end += Character.charCount(value.codePointAt(end));
            }
            MutableComponent child = editorComponent(LegacyTextFormatting.render(value.substring(start, end)), active);
            child = DochiGameEditorText.color(child, RichTextStyleSupport.color(active, defaultColor));
            out.append(child);
            start = end;
        }
        return out;
    }

    /**
     * A null style yields a plain literal. Otherwise the text gets the style colour, with white as
     * the fallback passed to color, plus the bold, italic, underline and strikethrough formats its
     * flags ask for.
     */
    private static MutableComponent editorComponent(String segment, RichTextStyleSupport.Style style) {
        MutableComponent component = DochiGameEditorText.literal(segment);
        if (style == null) {
            return component;
        }
        component = DochiGameEditorText.color(component, RichTextStyleSupport.color(style, 0xFFFFFFFF));
        final List<ChatFormatting> formats = new ArrayList<>();
        if (style.bold()) {
            formats.add(ChatFormatting.BOLD);
        }
        if (style.italic()) {
            formats.add(ChatFormatting.ITALIC);
        }
        if (style.underline()) {
            formats.add(ChatFormatting.UNDERLINE);
        }
        if (style.strikethrough()) {
            formats.add(ChatFormatting.STRIKETHROUGH);
        }
        return DochiGameEditorText.formatted(component, formats.toArray(ChatFormatting[]::new));
    }

    private static int segmentWidth(Font font, String text, int start, int end,
                                    RichTextStyleSupport.Style style) {
        return text == null || end <= start ? 0 : font.width(renderSegment(text, start, end, style));
    }

    /**
     * The order matters: codes active before start come first so the run inherits colour and
     * formats from earlier legacy markup, and the style's format codes then add to them.
     */
    private static String renderSegment(String text, int start, int end, RichTextStyleSupport.Style style) {
        return legacyPrefixBefore(text, start) + stylePrefix(style) +
                LegacyTextFormatting.render(text.substring(start, end));
    }

    /**
     * Emits section-sign codes for bold (l), italic (o), underline (n) and strikethrough (m).
     * Colour is left out because callers pass it as the draw colour.
     */
    private static String stylePrefix(RichTextStyleSupport.Style style) {
        if (style == null) {
            return "";
        }
        final StringBuilder out = new StringBuilder();
        if (style.bold()) {
            out.append('\u00a7').append('l');
        }
        if (style.italic()) {
            out.append('\u00a7').append('o');
        }
        if (style.underline()) {
            out.append('\u00a7').append('n');
        }
        if (style.strikethrough()) {
            out.append('\u00a7').append('m');
        }
        return out.toString();
    }

    /**
     * Replays two-character legacy codes before end (marker & or section sign, code
     * case-insensitive) and returns section-sign codes that recreate the resulting state. A colour
     * code or r clears every format flag, and an unknown pair is skipped one character at a time.
     * Example: "&cA&lB" with end 5 yields section-sign c followed by section-sign l.
     */
    private static String legacyPrefixBefore(String text, int end) {
        final String value = text == null ? "" : text;
        end = clamp(end, 0, value.length());
        char color = 0;
        boolean obfuscated = false;
        boolean bold = false;
        boolean strike = false;
        boolean underline = false;
        boolean italic = false;
        // i + 1 < end counts only pairs that lie wholly before end.
        for (int i = 0; i + 1 < end; i++) {
            final char marker = value.charAt(i);
            final char code = Character.toLowerCase(value.charAt(i + 1));
            if (marker != '&' && marker != '\u00a7' || "0123456789abcdefklmnor".indexOf(code) < 0) {
                continue;
            }
            // Skips the code character so it is not read as the marker of a new pair.
            i++;
            if (code >= '0' && code <= '9' || code >= 'a' && code <= 'f') {
                color = code;
                obfuscated = bold = strike = underline = italic = false;
            } else if (code == 'r') {
                color = 0;
                obfuscated = bold = strike = underline = italic = false;
            } else if (code == 'k') {
                obfuscated = true;
            } else if (code == 'l') {
                bold = true;
            } else if (code == 'm') {
                strike = true;
            } else if (code == 'n') {
                underline = true;
            } else if (code == 'o') {
                italic = true;
            }
        }
        final StringBuilder out = new StringBuilder();
        // Colour is emitted first because a colour code after the format codes would clear them.
        if (color != 0) {
            out.append('\u00a7').append(color);
        }
        if (obfuscated) {
            out.append('\u00a7').append('k');
        }
        if (bold) {
            out.append('\u00a7').append('l');
        }
        if (strike) {
            out.append('\u00a7').append('m');
        }
        if (underline) {
            out.append('\u00a7').append('n');
        }
        if (italic) {
            out.append('\u00a7').append('o');
        }
        return out.toString();
    }

    /**
     * Scales the alpha byte by alpha clamped to [0,1]. Example: 0xFF3366CC with 0.5 gives
     * round(127.5) = 128, so the result is 0x803366CC.
     */
    private static int withAlpha(int color, float alpha) {
        final int source = color >>> 24 & 0xFF;
        final int next = clamp(Math.round(source * Math.max(0f, Math.min(1f, alpha))), 0, 255);
        return next << 24 | color & 0x00FFFFFF;
    }

    /**
     * When min exceeds max the result is min; callers here always pass min <= max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Half-open index range [start, end) into the text that was wrapped.
     */
    @Environment(EnvType.CLIENT)
    record LineRange(int start, int end) {
    }
}
