/*
 * Computes geometry for the editor config form. switchRow sizes a label row with a toggle track at
 * its right. wrap breaks label text into lines whose width, measured by the caller's function,
 * stays within a limit.
 */
package net.pelrevel.dce.core.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/** Shared editor-config row geometry. */
public final class ConfigFormLayout {
    public static final int CONTENT_TOP = 96;
    public static final int TRACK_WIDTH = 42;
    public static final int TRACK_HEIGHT = 14;
    public static final int LABEL_GAP = 14;
    public static final int LINE_HEIGHT = 10;
    public static final int PALETTE_TOP = 92;

    private ConfigFormLayout() {}

    public record SwitchRow(int labelWidth, int trackX, int trackY, int height) {}

    /** Row height grows for every wrapped label line; the switch stays centered. */
    public static SwitchRow switchRow(int contentWidth, int labelLines) {
        // A row counts at least one line and is at least 20 units tall. For 3 lines the height is
        // 34, so trackY is (34 - 14) / 2 = 10. A content width of 200 puts the track at 158 and
        // leaves a 144-wide label.
        int rowHeight = Math.max(20, Math.max(1, labelLines) * LINE_HEIGHT + 4);
        return new SwitchRow(Math.max(1, contentWidth - TRACK_WIDTH - LABEL_GAP),
                contentWidth - TRACK_WIDTH, (rowHeight - TRACK_HEIGHT) / 2, rowHeight);
    }

    /** Wraps text to the given width, preferring whitespace breaks and keeping explicit blank lines. */
    public static List<String> wrap(String text, int maxWidth, ToIntFunction<String> width) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : (text == null ? "" : text).split("\\R", -1)) {
            if (paragraph.isEmpty()) { lines.add(""); continue; }
            int lineStart = 0;
            while (lineStart < paragraph.length()) {
                int index = lineStart;
                int lastBreak = -1;
                while (index < paragraph.length()) {
                    int next = paragraph.offsetByCodePoints(index, 1);
                    // The index > lineStart test always admits at least one code point per line,
                    // so a single glyph wider than the limit still advances instead of looping
                    // forever.
                    if (index > lineStart && width.applyAsInt(paragraph.substring(lineStart, next)) > Math.max(1, maxWidth)) break;
                    if (Character.isWhitespace(paragraph.codePointAt(index))) lastBreak = next;
                    index = next;
                }
                // When the line stopped early and held whitespace, the cut falls after the last
                // whitespace. Otherwise the word is cut at the overflow point.
                int cut = index < paragraph.length() && lastBreak > lineStart ? lastBreak : index;
                lines.add(paragraph.substring(lineStart, cut).stripTrailing());
                lineStart = cut;
                while (lineStart < paragraph.length() && Character.isWhitespace(paragraph.codePointAt(lineStart)))
                    lineStart = paragraph.offsetByCodePoints(lineStart, 1);
            }
        }
        return List.copyOf(lines);
    }
}
