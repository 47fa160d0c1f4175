/*
 * Draws animated atmosphere overlays inside a box using the GUI render type. The "spotlight_fan"
 * type draws seven swaying beams fanning down from the top centre; any other type draws three
 * dashed elliptical rings that pulse and turn. Every shape is emitted as four vertices in the
 * single given colour, and the rings read precomputed cosine and sine tables.
 */
package net.pelrevel.cobblenpc.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

final class BattlePresentationAtmosphere {
    /**
     * 96 steps of 3.75 degrees around the circle; the loops wrap indices with modulo 96.
     */
    private static final float[] COS = new float[97];
    private static final float[] SIN = new float[97];

    static {
        for (int i = 0; i <= 96; i++) {
            COS[i] = (float) Math.cos(i * Math.PI * 2.0 / 96);
            SIN[i] = (float) Math.sin(i * Math.PI * 2.0 / 96);
        }
    }

    private BattlePresentationAtmosphere() {}

    static void draw(GuiGraphics context, String type, float tick, int x, int y, int w, int h, int color) {
        VertexConsumer out = context.bufferSource().getBuffer(RenderType.gui());
        Matrix4f m = context.pose().last().pose();
        if (type.equals("spotlight_fan")) {
            for (int i = 0; i < 7; i++) {
                float sway = (float) Math.sin(tick * 0.017 + i * 0.8) * w * 0.05F;
                // Beam i starts at x + w·(i−1)/5, so the seven beams span from w/5 left of the box
                // to its right edge, each 0.12·w wide at the bottom.
                float lx = x + w * (i - 1) / 5.0F + sway;
                float rx = lx + w * 0.12F;
                out.addVertex(m, x + w * 0.5F, y, 0).setColor(color);
                out.addVertex(m, lx, y + h, 0).setColor(color);
                out.addVertex(m, rx, y + h, 0).setColor(color);
                // The last corner is repeated, collapsing the four-vertex shape into a triangle
                // from the apex.
                out.addVertex(m, rx, y + h, 0).setColor(color);
            }
            return;
        }
        float cx = x + w * 0.5F, cy = y + h * 0.5F;
        for (int ring = 0; ring < 3; ring++) {
            // Radii are fractions of w and h, giving ellipses: about 0.25, 0.345 and 0.44 for
            // rings 0 to 2, wobbling by ±0.012.
            float pulse = 0.25F + ring * 0.095F + (float) Math.sin(tick * 0.035 + ring) * 0.012F;
            float inner = pulse - 0.008F - ring * 0.002F;
            // Even rings turn forward and odd rings backward with tick. For example, tick 100.5 on
            // ring 1 gives −100 % 96 = −4, which floorMod below wraps into 0..95.
            int offset = (int) (tick * (ring % 2 == 0 ? 1 : -1)) % 96;
            for (int i = 0; i < 96; i++) {
                // Skips 6 of every 24 segments, leaving four dashes per ring; the ring·5 shift
                // staggers the gaps between rings.
                if ((i + ring * 5) % 24 >= 18) continue;
                int first = Math.floorMod(i + offset, 96), second = (first + 1) % 96;
                out.addVertex(m, cx + COS[first] * w * inner, cy + SIN[first] * h * inner, 0).setColor(color);
                out.addVertex(m, cx + COS[second] * w * inner, cy + SIN[second] * h * inner, 0).setColor(color);
                out.addVertex(m, cx + COS[second] * w * pulse, cy + SIN[second] * h * pulse, 0).setColor(color);
                out.addVertex(m, cx + COS[first] * w * pulse, cy + SIN[first] * h * pulse, 0).setColor(color);
            }
        }
    }
}
