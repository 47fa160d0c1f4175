// Stand-in for Minecraft's Font: text measuring with a fixed glyph width (formatting codes take no room); drawing does nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    /** Every printable glyph is this many pixels wide, spacing included. */
    public static final int GLYPH_WIDTH = 6;

    public final int lineHeight = 9;
    /**
     * Measures every code point as GLYPH_WIDTH whatever its style, whereas Minecraft's Font takes
     * each glyph's advance from its font and adds room for bold.
     */
    private final StringSplitter splitter = new StringSplitter((codePoint, style) -> GLYPH_WIDTH);

    public int width(String text) {
        return text == null ? 0 : (int) Math.ceil(splitter.stringWidth(text));
    }

    public int width(FormattedText text) {
        return text == null ? 0 : width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return text == null ? 0 : width(StringSplitter.plain(text));
    }

    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text, maxWidth, Style.EMPTY)) {
            lines.add(FormattedCharSequence.forward(line.getString(), Style.EMPTY));
        }
        return lines;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }

    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        return tail ? splitter.plainTailByWidth(text, maxWidth, Style.EMPTY) : splitter.plainHeadByWidth(text, maxWidth, Style.EMPTY);
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /**
     * Draws nothing and ignores colour, pose and buffers; only the returned end x (past the text,
     * plus one for a shadow) follows Minecraft.
     */
    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public int drawInBatch(FormattedText text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
