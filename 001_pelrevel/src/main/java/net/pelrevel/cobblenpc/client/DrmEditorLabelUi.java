/*
 * Draws editor labels through the shared core helpers when they can be called, and otherwise lays
 * them out locally. drawControl splits the text into 10 px lines, centres that block vertically in
 * the box and passes each line to drawFlow. Text that fits is drawn directly. Text that is wider
 * is clipped to the width and slides left and back while the pointer stays over it, with the start
 * of each hover kept per on-screen cell. Two static flags record a failed core call so that later
 * calls go straight to the local path.
 */
package net.pelrevel.cobblenpc.client;

import com.mojang.blaze3d.platform.Window;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client-only bridge that falls back to local label drawing when CobbleDCE lacks the label helpers. */
final class DrmEditorLabelUi {
    /**
     * Set to false the first time the core drawControl throws a linkage error, and never set back
     * to true.
     */
    private static boolean coreFlowAvailable = true;
    private static boolean coreControlAvailable = true;
    /**
     * Time in milliseconds when the pointer entered each cell. The map is emptied when the screen
     * changes or when it grows past 64 entries.
     */
    private static final Map<HoverCell, Long> HOVER_STARTS = new HashMap<>();
    /**
     * Screen that the hover entries belong to, compared by identity so that a new screen starts
     * with no timers.
     */
    private static Object hoverScreen;

    /**
     * The key includes textWidth, so two different texts drawn in the same box keep separate
     * timers.
     */
    private record HoverCell(int left, int top, int right, int bottom, int textWidth) {}

    private DrmEditorLabelUi() {}

    static void drawControl(
            GuiGraphics g,
            Font font,
            Component text,
            int x,
            int y,
            int w,
            int h,
            int pad,
            boolean centered,
            int color,
            boolean outline) {
        if (coreControlAvailable) {
            try {
                EditorLabelUi.drawControl(g, font, text, x, y, w, h, pad, centered, color, outline);
                return;
            } catch (NoClassDefFoundError | NoSuchMethodError ignored) {
                coreControlAvailable = false;
            }
        }
        List<FormattedCharSequence> lines = font.split(text == null ? Component.empty() : text, Integer.MAX_VALUE);
        // Centres the block of lines in the box. For example, h = 30 with one line gives y + 10. A
        // block taller than the box still starts at least 2 px below y.
        int ty = y + Math.max(2, (h - lines.size() * 10) / 2);
        for (FormattedCharSequence line : lines) {
            // pad is taken off both sides; drawFlow draws nothing when this leaves a width of 0 or
            // less.
            drawFlow(g, font, line, x + pad, ty, w - pad * 2, centered, color, outline);
            ty += 10;
        }
    }

    static void drawFlow(
            GuiGraphics g,
            Font font,
            FormattedCharSequence line,
            int x,
            int y,
            int width,
            boolean centered,
            int color,
            boolean outline) {
        if (width <= 0) return;
        if (coreFlowAvailable) {
            try {
                EditorLabelUi.drawFlow(g, font, line, x, y, width, centered, color, outline);
                return;
            } catch (NoClassDefFoundError | NoSuchMethodError ignored) {
                coreFlowAvailable = false;
            }
        }
        int textWidth = font.width(line);
        if (textWidth <= width) {
            g.drawString(font, line, centered ? x + (width - textWidth) / 2 : x, y, color, outline);
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (hoverScreen != minecraft.screen) {
            HOVER_STARTS.clear();
            hoverScreen = minecraft.screen;
        }
        Window window = minecraft.getWindow();
        // Converts the pointer from window pixels to GUI-scaled coordinates. Math.max(1, ...)
        // avoids dividing by zero for a zero-size window.
        double mouseX = minecraft.mouseHandler.xpos()
                * window.getGuiScaledWidth() / Math.max(1, window.getScreenWidth());
        double mouseY = minecraft.mouseHandler.ypos()
                * window.getGuiScaledHeight() / Math.max(1, window.getScreenHeight());
        // The hover box goes through the current pose so that it matches where the text lands on
        // screen. It reaches from 5 px above y to 15 px below it.
        Matrix4f matrix = g.pose().last().pose();
        Vector3f min = matrix.transformPosition(new Vector3f(x, y - 5, 0F));
        Vector3f max = matrix.transformPosition(new Vector3f(x + width, y + 15, 0F));
        HoverCell cell = new HoverCell(
                (int) Math.floor(min.x), (int) Math.floor(min.y),
                (int) Math.ceil(max.x), (int) Math.ceil(max.y), textWidth);
        boolean hovered = mouseX >= cell.left() && mouseX < cell.right()
                && mouseY >= cell.top() && mouseY < cell.bottom();
        long now = Util.getMillis();
        double elapsed = 0D;
        if (hovered) {
            if (HOVER_STARTS.size() > 64) HOVER_STARTS.clear();
            // computeIfAbsent stores the first frame of the hover, so elapsed counts seconds from
            // then.
            elapsed = (now - HOVER_STARTS.computeIfAbsent(cell, ignored -> now)) / 1_000D;
        } else {
            // Leaving the cell drops its timer, so the next hover starts the slide again from the
            // left.
            HOVER_STARTS.remove(cell);
        }
        int overflow = textWidth - width;
        // half is the time for one sweep: overflow at 24 px per second plus 1.2 s, which gives a
        // 0.6 s pause at each end. With overflow 48, half is 3.2. At 1.6 s the distance is (1.6 -
        // 0.6) * 24 = 24. At 3.0 s it reaches 57.6, which is capped at 48. At 4.0 s it is (6.4 -
        // 4.0 - 0.6) * 24, which rounds to 43. When the pointer is not over the cell, elapsed is
        // 0, so the distance is 0.
        double half = overflow / 24D + 1.2D;
        double phase = elapsed % (half * 2D);
        int distance = (int) Math.round(Math.min(overflow, Math.max(0D,
                (phase <= half ? phase - 0.6D : half * 2D - phase - 0.6D) * 24D)));
        // Clips to a 12 px strip starting 1 px above y. The finally block ends the clip even if
        // drawing throws.
        DrmLabelFlow.clip(g, x, y - 1, width, 12);
        try {
            g.drawString(font, line, x - distance, y, color, outline);
        } finally {
            DrmLabelFlow.endClip(g);
        }
    }
}
