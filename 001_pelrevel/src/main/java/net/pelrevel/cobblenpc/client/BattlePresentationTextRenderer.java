/*
 * Draws one line of styled, placeholder-bound text centred in a box, scaled from the element's
 * font size and the stage scale, and cut short with an ellipsis when it is too wide. The bound
 * runs are cached per element and rebuilt only when the binding values change, so frames with the
 * same values skip the binding step. The scale is rounded to whole device pixels, and when the
 * pose has no rotation or shear the origin is also snapped to the device pixel grid before drawing
 * inside a pushed pose.
 */
package net.pelrevel.cobblenpc.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.BattlePresentationStyledText;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

final class BattlePresentationTextRenderer {
    /**
     * Keyed by element with weak keys, so an entry can be dropped once nothing else holds that
     * element.
     */
    private static final Map<BattlePresentationData.Element, BoundText> CACHE = new WeakHashMap<>();

    static void draw(GuiGraphics context, BattlePresentationData.Element element, Map<String, String> bindings, int x, int y, int width, int height, float alpha, float stageScale) {
        Minecraft client = Minecraft.getInstance();
        Font font = client.font;
        BoundText bound = CACHE.get(element);
        Map<String, String> values = bindings == null ? Map.of() : bindings;
        // Null bindings count as an empty map, and the map copy stored in BoundText keeps the
        // comparison stable even if the caller later changes its map.
        if (bound == null || !bound.bindings().equals(values)) {
            List<GlyphRun> runs = BattlePresentationStyledText.bind(element.text(), element.textStyles(), element.color(), values).stream()
                    .map(r -> new GlyphRun(r.component(), BattlePresentationRenderer.parseColor(r.color(), 0xFFFFFFFF)))
                    .toList();
            bound = new BoundText(Map.copyOf(values), runs);
            CACHE.put(element, bound);
        }
        Matrix4f pose = context.pose().last().pose();
        // The length of the pose's x basis vector times the GUI scale gives device pixels per GUI
        // unit, and this stays correct under rotation.
        float pixelsPerUnit = (float) (Math.hypot(pose.m00(), pose.m01()) * client.getWindow().getGuiScale());
        // 9 is the font line height, so fontSize 18 at stage scale 1 gives scale 2; the 0.01 floor
        // keeps the scale positive.
        float scale = Math.max(0.01f, element.fontSize() * stageScale / 9.0f);
        // Rounds to whole device pixels with a minimum of one: scale 1.3 at 2 pixels per unit
        // gives round(2.6) = 3, so the scale becomes 1.5.
        if (pixelsPerUnit > 0.0f) scale = Math.max(1, Math.round(scale * pixelsPerUnit)) / pixelsPerUnit;
        // Box width in unscaled font units, at least 1.
        int available = Math.max(1, (int) Math.floor(width / scale));
        List<GlyphRun> runs = bound.runs();
        int textWidth = 0;
        for (GlyphRun run : runs) textWidth += font.width(run.text());
        if (textWidth > available) {
            List<GlyphRun> fitted = new ArrayList<>();
            Component ellipsis = Component.literal("…");
            // Reserves room for the ellipsis, and drops to 0 if even the ellipsis is wider than
            // the box.
            int remaining = Math.max(0, available - font.width(ellipsis));
            int lastColor = runs.isEmpty() ? 0xFFFFFFFF : runs.getFirst().color();
            for (GlyphRun run : runs) {
                // Ends as the colour of the run where the cut happens, so the ellipsis takes that
                // colour.
                lastColor = run.color();
                int runWidth = font.width(run.text());
                if (runWidth <= remaining) {
                    fitted.add(run);
                    remaining -= runWidth;
                    continue;
                }
                // Takes the longest prefix of the run's plain string that fits the remaining width
                // in its style, and rebuilds it as a literal with the same style.
                String prefix = font.getSplitter().plainHeadByWidth(run.text().getString(), remaining, run.text().getStyle());
                if (!prefix.isEmpty()) fitted.add(new GlyphRun(Component.literal(prefix).setStyle(run.text().getStyle()), run.color()));
                break;
            }
            // If the ellipsis alone does not fit, the text is just cut.
            if (font.width(ellipsis) <= available) fitted.add(new GlyphRun(ellipsis, lastColor));
            runs = fitted;
            textWidth = 0;
            // Measured again so that centring uses the truncated width.
            for (GlyphRun run : runs) textWidth += font.width(run.text());
        }
        // Centres horizontally, clamped so text that overflows starts at x: width 100, textWidth
        // 40 and scale 2 give x + 10.
        float left = x + Math.max(0.0f, (width - textWidth * scale) / 2.0f);
        float top = y + Math.max(0.0f, (height - 9.0f * scale) / 2.0f);
        // Snapping is applied only when the pose has no rotation or shear terms.
        if (Math.abs(pose.m01()) < 1.0E-4f && Math.abs(pose.m10()) < 1.0E-4f) {
            float windowScale = (float) client.getWindow().getGuiScale();
            left = snap(left, pose.m00(), pose.m30(), windowScale);
            top = snap(top, pose.m11(), pose.m31(), windowScale);
        }
        PoseStack matrices = context.pose();
        matrices.pushPose();
        try {
            matrices.translate(left, top, 0.0f);
            matrices.scale(scale, scale, 1.0f);
            int cursor = 0;
            for (GlyphRun run : runs) {
                // Multiplies the run's own alpha by the clamped fade: 0xFF at alpha 0.5 gives 128.
                int opacity = Math.round(((run.color() >>> 24) & 0xFF) * Math.max(0.0f, Math.min(1.0f, alpha)));
                if (opacity > 0) context.drawString(font, run.text(), cursor, 0, opacity << 24 | (run.color() & 0x00FFFFFF), false);
                // The cursor moves forward even for runs that are skipped, so later runs keep
                // their position.
                cursor += font.width(run.text());
            }
        } finally {
            matrices.popPose();
        }
    }

    private static float snap(float value, float basis, float offset, float windowScale) {
        // Maps the value to device space, rounds it and maps it back: basis 1, offset 0, window
        // scale 2 and value 10.3 give 20.6, then 21, then 10.5; a near-zero basis leaves the value
        // as it is.
        return Math.abs(basis) < 1.0E-4f ? value : (Math.round((basis * value + offset) * windowScale) / windowScale - offset) / basis;
    }

    private record GlyphRun(Component text, int color) {}

    /**
     * The bindings the runs were built from, kept for change detection.
     */
    private record BoundText(Map<String, String> bindings, List<GlyphRun> runs) {}

    private BattlePresentationTextRenderer() {}
}
