/*
 * Breaks editor text into visual lines by measured width and maps an x position back to a
 * character index, both measuring through the caller's operator that returns the advance of the
 * code point between two indices.
 */
package net.pelrevel.cobblenpc;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntBinaryOperator;

/** Visual line wrapping and cursor lookup for editor text. */
public final class EditorTextLines {
    private EditorTextLines() {}

    public record Line(int start, int end) {}

    public static List<Line> wrap(String text, int width, IntBinaryOperator advancePerCodePoint) {
        List<Line> result = new ArrayList<>();
        for (int start = 0; start < text.length(); ) {
            int end = start, breakAt = -1, advance = 0;
            while (end < text.length() && text.charAt(end) != '\n') {
                int cpEnd = end + Character.charCount(text.codePointAt(end));
                int cpAdvance = advancePerCodePoint.applyAsInt(end, cpEnd);
                // Width is at least 1 and each line takes its first code point even if too wide,
                // so the loop always moves on.
                if (advance + cpAdvance > Math.max(1, width) && end > start) break;
                advance += cpAdvance;
                end = cpEnd;
                if (Character.isWhitespace(text.codePointBefore(end))) breakAt = end;
            }
            // An overflowing line is cut after its last whitespace, which stays on this line.
            if (end < text.length() && text.charAt(end) != '\n' && breakAt > start) end = breakAt;
            result.add(new Line(start, end));
            start = end < text.length() && text.charAt(end) == '\n' ? end + 1 : end;
        }
        // Empty text or a trailing newline gets a final empty line.
        if (text.isEmpty() || text.endsWith("\n")) result.add(new Line(text.length(), text.length()));
        return List.copyOf(result);
    }

    public static int cursor(String text, Line line, double x, IntBinaryOperator advancePerCodePoint) {
        int used = 0;
        for (int index = line.start(); index < line.end(); ) {
            int next = index + Character.charCount(text.codePointAt(index));
            int advance = advancePerCodePoint.applyAsInt(index, next);
            // With advances of 10, x = 14 passes midpoint 5 but not 15, giving start + 1.
            if (x < used + advance / 2.0) return index;
            used += advance;
            index = next;
        }
        return line.end();
    }
}
