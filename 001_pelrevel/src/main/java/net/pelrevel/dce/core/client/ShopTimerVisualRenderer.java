/*
 * Sizes, places and draws a shop timer widget, either as a simple framed box or as a clock whose
 * filled sector grows with progress. Type strings are trimmed and lowercased before they are
 * matched, and the type decides both the width and the look. place fits that width to the right
 * end of an info area, left of the quantity column, and returns where text must stop. The frame
 * and clock pieces use plain GuiGraphics fills. The two radial fans enable blending, set a shader,
 * upload one triangle fan and then disable blending again.
 */
package net.pelrevel.dce.core.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

final class ShopTimerVisualRenderer {
    private ShopTimerVisualRenderer() {
    }

    static boolean hidden(String type) {
        String clean = normalizeType(type);
        return "hidden".equals(clean) || "none".equals(clean);
    }

    static boolean simple(String type) {
        String clean = normalizeType(type);
        return "simple".equals(clean) || "simple_text".equals(clean) || "text".equals(clean);
    }

    /**
     * Sizes below 8 count as 8. Simple types get three times the size, held to 30..48 (size 12
     * gives 36, size 8 gives 30). Other types get size plus 46, capped at 72 but never below the
     * size itself (16 gives 62, 30 gives 72, 100 gives 100).
     */
    static int width(String type, int size) {
        int safeSize = Math.max(8, size);
        if (simple(type)) {
            int width = safeSize * 3;
            return Math.max(30, Math.min(48, width));
        }
        return Math.max(safeSize, Math.min(72, safeSize + 4 + 42));
    }

    /**
     * Example: textX 10, infoRight 200, infoWidth 150, quantityX 180, timerWidth 40, gap 2. The
     * info right edge stays 8 px left of quantity (172), and the gap is raised to 4. The slot ends
     * at min(172, 10 + 150) = 160, so the timer sits at 120 and text stops at 116. The timer's x
     * never drops below textX + 24, so a wide timer can run past the slot's right edge.
     */
    static TimerPlacement place(
            int textX,
            int infoRight,
            int infoWidth,
            int quantityX,
            int timerWidth,
            int configuredGap
    ) {
        int safeWidth = Math.max(1, timerWidth);
        int safeInfoRight = Math.max(textX + 24, Math.min(infoRight, quantityX - 8));
        int timerGap = Math.max(4, configuredGap);
        // infoWidth is held to 80..192 before it is added to textX.
        int timerSlotRight = Math.min(safeInfoRight, textX + Math.max(80, Math.min(192, Math.max(1, infoWidth))));
        int timerX = Math.max(textX + 24, timerSlotRight - safeWidth);
        int textRight = Math.max(textX + 12, timerX - timerGap);
        return new TimerPlacement(timerX, safeWidth, textRight);
    }

    /**
     * width is the clamped width, at least 1, so right() is where the drawn timer ends.
     */
    record TimerPlacement(int x, int width, int textRight) {
        int right() {
            return x + width;
        }
    }

    static void drawSimpleFrame(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            int height,
            boolean running,
            boolean hovered,
            int runningColor,
            int readyColor
    ) {
        // Hover only raises the fill alpha. The border always gets full alpha and takes only the
        // RGB of the running or ready color.
        int fill = hovered ? 0xCC202A36 : 0x99202A36;
        int border = 0xFF000000 | ((running ? runningColor : readyColor) & 0x00FFFFFF);
        graphics.fill(x, y, x + width, y + height, fill);
        graphics.renderOutline(x, y, width, height, border);
    }

    static void drawFallbackClockBase(
            GuiGraphics graphics,
            int x,
            int y,
            int size,
            boolean running,
            boolean hovered,
            int runningColor,
            int readyColor
    ) {
        int fill = hovered ? 0xCC141B25 : 0xAA141B25;
        int border = 0xFF000000 | ((running ? runningColor : readyColor) & 0x00FFFFFF);
        // Two overlapping rectangles, one inset 2 px horizontally and one inset 2 px vertically,
        // give a square with clipped corners.
        graphics.fill(x + 2, y, x + size - 2, y + size, fill);
        graphics.fill(x, y + 2, x + size, y + size - 2, fill);
        // The outline sits 1 px inside, and its size is kept at least 1 for tiny sizes.
        graphics.renderOutline(x + 1, y + 1, Math.max(1, size - 2), Math.max(1, size - 2), border);
    }

    static void drawFallbackClockHands(
            GuiGraphics graphics,
            int x,
            int y,
            int size,
            boolean running,
            int runningColor,
            int readyColor
    ) {
        int color = 0xFF000000 | ((running ? runningColor : readyColor) & 0x00FFFFFF);
        int cx = x + size / 2;
        int cy = y + size / 2;
        // Fixed hands that do not follow progress: a vertical one from 3 px below the top down to
        // the center, and a horizontal one from the center to 3 px short of the right edge.
        graphics.fill(cx, y + 3, cx + 1, cy + 1, color);
        graphics.fill(cx, cy, x + size - 3, cy + 1, color);
    }

    static void drawRadialColoredFan(GuiGraphics graphics, int x, int y, int size, double progress, int color) {
        // Returning before any RenderSystem call means no blend state is changed for an empty
        // size, zero progress or a fully transparent color.
        if (size <= 0 || progress <= 0.0 || (color >>> 24 & 0xFF) <= 0) {
            return;
        }
        double normalized = Math.max(0.0, Math.min(1.0, progress));
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = graphics.pose().last().pose();
        // The first vertex is the center, and every later vertex lies on the rim, so the fan fills
        // a pie sector.
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.POSITION_COLOR);
        int a = color >>> 24 & 0xFF;
        int r = color >>> 16 & 0xFF;
        int g = color >>> 8 & 0xFF;
        int b = color & 0xFF;
        float cx = x + size / 2.0F;
        float cy = y + size / 2.0F;
        buffer.addVertex(matrix, cx, cy, 0.0F).setColor(r, g, b, a);
        // The rim resolution is size times 4, held to 18..72 (size 10 gives 40 segments). steps is
        // the number of segments the progress covers, rounded up.
        int segments = Math.max(18, Math.min(72, size * 4));
        int steps = Math.max(1, (int) Math.ceil(segments * normalized));
        for (int i = 0; i <= steps; i++) {
            // Capping ratio at the progress keeps the last rim vertex exactly on the progress
            // angle. With 40 segments and 0.31 progress, steps is 13, and i = 13 would give 0.325
            // without the cap. The angle starts at -PI/2, the top, and grows clockwise on screen
            // because GUI y points down.
            double ratio = Math.min(normalized, i / (double) segments);
            double angle = -Math.PI / 2.0 + ratio * Math.PI * 2.0;
            float px = cx + (float) Math.cos(angle) * size / 2.0F;
            float py = cy + (float) Math.sin(angle) * size / 2.0F;
            buffer.addVertex(matrix, px, py, 0.0F).setColor(r, g, b, a);
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.disableBlend();
    }

    static void drawRadialTexturedFan(
            GuiGraphics graphics,
            ResourceLocation texture,
            int x,
            int y,
            int size,
            double progress,
            int sourceX,
            int sourceY,
            int sourceW,
            int sourceH,
            int textureW,
            int textureH
    ) {
        if (texture == null || size <= 0 || progress <= 0.0) {
            return;
        }
        double normalized = Math.max(0.0, Math.min(1.0, progress));
        // Texture sizes are kept at least 1 so the UV division cannot divide by zero. The source
        // rectangle is clipped inside the texture: width 64, sourceX 60 and sourceW 16 leave a
        // source width of 4.
        int safeTextureW = Math.max(1, textureW);
        int safeTextureH = Math.max(1, textureH);
        int safeSourceX = Math.max(0, Math.min(safeTextureW - 1, sourceX));
        int safeSourceY = Math.max(0, Math.min(safeTextureH - 1, sourceY));
        int safeSourceW = Math.max(1, Math.min(sourceW, safeTextureW - safeSourceX));
        int safeSourceH = Math.max(1, Math.min(sourceH, safeTextureH - safeSourceY));
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, texture);
        Matrix4f matrix = graphics.pose().last().pose();
        BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.POSITION_TEX);
        float cx = x + size / 2.0F;
        float cy = y + size / 2.0F;
        // The center vertex maps to the middle of the source rectangle.
        addTexturedVertex(buffer, matrix, cx, cy, x, y, size, safeSourceX, safeSourceY, safeSourceW, safeSourceH, safeTextureW, safeTextureH);
        int segments = Math.max(18, Math.min(72, size * 4));
        int steps = Math.max(1, (int) Math.ceil(segments * normalized));
        for (int i = 0; i <= steps; i++) {
            double ratio = Math.min(normalized, i / (double) segments);
            double angle = -Math.PI / 2.0 + ratio * Math.PI * 2.0;
            float px = cx + (float) Math.cos(angle) * size / 2.0F;
            float py = cy + (float) Math.sin(angle) * size / 2.0F;
            addTexturedVertex(buffer, matrix, px, py, x, y, size, safeSourceX, safeSourceY, safeSourceW, safeSourceH, safeTextureW, safeTextureH);
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.disableBlend();
    }

    private static void addTexturedVertex(
            BufferBuilder buffer,
            Matrix4f matrix,
            float px,
            float py,
            int x,
            int y,
            int size,
            int sourceX,
            int sourceY,
            int sourceW,
            int sourceH,
            int textureW,
            int textureH
    ) {
        // Each vertex takes its UV from its relative position inside the size-by-size box, so the
        // sector shows the matching slice of the source image. The clamp to 0..1 absorbs float
        // drift at the rim.
        float relX = Math.max(0.0F, Math.min(1.0F, (px - x) / Math.max(1.0F, size)));
        float relY = Math.max(0.0F, Math.min(1.0F, (py - y) / Math.max(1.0F, size)));
        float u = (sourceX + sourceW * relX) / textureW;
        float v = (sourceY + sourceH * relY) / textureH;
        buffer.addVertex(matrix, px, py, 0.0F).setUv(u, v);
    }

    private static String normalizeType(String value) {
        // Null becomes empty, which matches no type name, so width falls to the clock branch.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
