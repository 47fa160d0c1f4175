// Stand-in for Minecraft's StringSplitter: measures, cuts and word-wraps text from a per-glyph width.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    private final WidthProvider widthProvider;

    public StringSplitter(WidthProvider widthProvider) {
        this.widthProvider = widthProvider;
    }

    /** The characters of a sequence, in order. */
    public static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    public float stringWidth(String text) {
        if (text == null) {
            return 0;
        }
        float width = 0;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            // A section sign starts a two-character formatting code that takes no room.
            if (codePoint == '\u00a7' && i + 1 < text.length()) {
                i += 2;
                continue;
            }
            // Every glyph is measured with Style.EMPTY, so a formatting code such as bold never
            // changes the width here, while Minecraft measures each glyph in the style set by the
            // codes before it.
            width += codePoint == '\n' ? 0 : widthProvider.getWidth(codePoint, Style.EMPTY);
            i += Character.charCount(codePoint);
        }
        return width;
    }

    public float stringWidth(FormattedText text) {
        return stringWidth(text.getString());
    }

    public float stringWidth(FormattedCharSequence text) {
        return stringWidth(plain(text));
    }

    /** Index just past the longest prefix of text that fits in maxWidth. */
    public int plainIndexAtWidth(String text, int maxWidth, Style style) {
        float width = 0;
        int i = 0;
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            if (codePoint == '\u00a7' && i + 1 < text.length()) {
                i += 2;
                continue;
            }
            float next = width + widthProvider.getWidth(codePoint, style);
            if (next > maxWidth) {
                break;
            }
            width = next;
            i += Character.charCount(codePoint);
        }
        return i;
    }

    public String plainHeadByWidth(String text, int maxWidth, Style style) {
        return text.substring(0, plainIndexAtWidth(text, maxWidth, style));
    }

    public String plainTailByWidth(String text, int maxWidth, Style style) {
        float width = 0;
        int i = text.length();
        while (i > 0) {
            int codePoint = text.codePointBefore(i);
            float next = width + widthProvider.getWidth(codePoint, style);
            if (next > maxWidth) {
                break;
            }
            width = next;
            i -= Character.charCount(codePoint);
        }
        return text.substring(i);
    }

    public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (int[] range : lineRanges(text, maxWidth, style)) {
            lines.add(FormattedText.of(text.substring(range[0], range[1])));
        }
        return lines;
    }

    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        // Flattens the text to a plain string, so the lines keep no styles, unlike Minecraft,
        // whose splitLines keeps each part's style.
        return splitLines(text.getString(), maxWidth, style);
    }

    /**
     * Start and end of each wrapped line: breaks at newlines, and where a line is too wide at the
     * last space that fits (the space is dropped), else inside the word. Always at least one line.
     */
    public List<int[]> lineRanges(String text, int maxWidth, Style style) {
        List<int[]> lines = new ArrayList<>();
        int start = 0;
        while (true) {
            int newline = text.indexOf('\n', start);
            int paragraphEnd = newline < 0 ? text.length() : newline;
            int lineStart = start;
            while (true) {
                String rest = text.substring(lineStart, paragraphEnd);
                int fit = plainIndexAtWidth(rest, Math.max(0, maxWidth), style);
                if (fit >= rest.length()) {
                    lines.add(new int[] {lineStart, paragraphEnd});
                    break;
                }
                int space = rest.lastIndexOf(' ', fit);
                int cut = space > 0 ? space : Math.max(1, fit);
                lines.add(new int[] {lineStart, lineStart + cut});
                lineStart += cut;
                while (lineStart < paragraphEnd && text.charAt(lineStart) == ' ') {
                    lineStart++;
                }
                if (lineStart >= paragraphEnd) {
                    break;
                }
            }
            if (newline < 0) {
                return lines;
            }
            start = newline + 1;
        }
    }

    @FunctionalInterface
    public interface WidthProvider {
        float getWidth(int codePoint, Style style);
    }
}
