/*
 * Draws battle backdrop and wild-area effect layers named by a type string, drawing in a unit
 * square that is scaled onto the target box. Both handles and draw check
 * BattlePresentationGraphicStage first, so any type that class accepts is delegated to it and
 * never reaches the local switch. Each local case builds its shapes from quad, gradient and
 * vertex, and shades the single input colour with tint (scales RGB) or alpha (scales opacity),
 * while tick drives the motion.
 */
package net.pelrevel.cobblenpc.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

final class BattlePresentationCinema {
    /**
     * 48 steps around the circle plus a closing entry at index 48, needed because ground_shadow
     * reads COS[i + 1] up to i = 47.
     */
    private static final float[] COS = new float[49], SIN = new float[49];
    /**
     * Eight x positions per edge give the seven rift_sky bands their jagged top and bottom points.
     */
    private static final float[] RIFT_LEFT = {0.25F, 0.28F, 0.255F, 0.3F, 0.27F, 0.295F, 0.255F, 0.28F};
    private static final float[] RIFT_RIGHT = {0.81F, 0.785F, 0.82F, 0.79F, 0.835F, 0.8F, 0.82F, 0.78F};

    static {
        for (int i = 0; i <= 48; i++) {
            COS[i] = (float) Math.cos(Math.PI * i / 24.0);
            SIN[i] = (float) Math.sin(Math.PI * i / 24.0);
        }
    }

    private BattlePresentationCinema() {}

    static boolean handles(String t) {
        return BattlePresentationGraphicStage.handles(t) || switch (t) {
            case "arena_depth", "wild_meadow", "wild_grass", "rift_sky", "ground_shadow",
                    "light_sweep", "dust_motes", "wild_wind", "wild_embers", "wild_water",
                    "wild_lightning", "wild_crystals", "wild_stones", "wild_mist" -> true;
            default -> false;
        };
    }

    /**
     * Coordinates in every case are fractions of the box, because m is translated to (x, y) and
     * scaled by (w, h). A type matched by neither this class nor the graphic stage draws nothing.
     */
    static void draw(GuiGraphics context, String t, float tick, int x, int y, int w, int h, int color) {
        if (BattlePresentationGraphicStage.handles(t)) {
            BattlePresentationGraphicStage.draw(context, t, tick, x, y, w, h, color);
            return;
        }
        var out = context.bufferSource().getBuffer(RenderType.gui());
        Matrix4f m = new Matrix4f(context.pose().last().pose()).translate(x, y, 0).scale(w, h, 1F);
        switch (t) {
            case "arena_depth" -> {
                // Sky above a horizon at 0.72 and floor below it, followed by a horizon line
                // brightened by 1.5 (each channel capped at 255).
                gradient(out, m, 0, 0, 1, 0.72F, tint(color, 0.18F), tint(color, 0.65F));
                gradient(out, m, 0, 0.72F, 1, 1, tint(color, 0.45F), tint(color, 0.10F));
                quad(out, m, 0, 0.713F, 1, 0.713F, 1, 0.72F, 0, 0.72F, tint(color, 1.5F));
                // Eleven floor lines fan from near the horizon centre out to x = 0.5 + i·0.22,
                // which is −0.6 to 1.6, so the outer lines run off the sides.
                for (int i = -5; i <= 5; i++) {
                    float end = 0.5F + i * 0.22F;
                    quad(out, m, 0.5F + i * 0.012F, 0.72F, 0.502F + i * 0.012F, 0.72F, end + 0.003F, 1F, end, 1F, alpha(color, 0.22F));
                }
                for (int i = 0; i < 5; i++) {
                    // Spacing grows with i², placing the floor lines at 0.74, 0.755, 0.80, 0.875
                    // and 0.98 for a perspective feel.
                    float yy = 0.74F + i * i * 0.015F;
                    quad(out, m, 0, yy, 1, yy, 1, yy + 0.0015F, 0, yy + 0.0015F, alpha(color, 0.2F));
                }
                for (int i = 0; i < 3; i++) {
                    float offset = i * 0.065F;
                    // Three mirrored pairs of slanted pillars, stepping 0.065 inward from each
                    // side.
                    quad(out, m, offset, 0, offset + 0.018F, 0, offset + 0.075F, 0.71F, offset + 0.055F, 0.71F, alpha(color, 0.18F));
                    quad(out, m, 1 - offset, 0, 0.982F - offset, 0, 0.925F - offset, 0.71F, 0.945F - offset, 0.71F, alpha(color, 0.18F));
                }
            }
            case "wild_meadow" -> {
                gradient(out, m, 0, 0, 1, 1, tint(color, 1.12F), tint(color, 0.65F));
                // Three hill bands of 40 columns each, drawn back to front; later layers sit 0.1
                // lower, with smaller waves and darker tints, so they cover the earlier ones.
                for (int layer = 0; layer < 3; layer++) {
                    for (int i = 0; i < 40; i++) {
                        float a = i / 40.0F, b = (i + 1) / 40.0F;
                        float ay = 0.6F + layer * 0.1F + (float) Math.sin(a * 4.8F + layer * 2.1F) * (0.07F - layer * 0.015F);
                        float by = 0.6F + layer * 0.1F + (float) Math.sin(b * 4.8F + layer * 2.1F) * (0.07F - layer * 0.015F);
                        int top = tint(color, 0.62F - layer * 0.13F), bottom = tint(color, 0.44F - layer * 0.08F);
                        vertex(out, m, a, ay, top);
                        vertex(out, m, a, 1, bottom);
                        vertex(out, m, b, 1, bottom);
                        vertex(out, m, b, by, top);
                    }
                }
            }
            case "wild_grass" -> {
                for (int i = 0; i < 32; i++) {
                    float base = i / 31.0F;
                    float edge = Math.abs(base - 0.5F) * 2.0F;
                    // Blade height grows toward the edges: 0.025 at the centre and up to 0.025 +
                    // 0.34 = 0.365 at the outer blades, where i % 5 = 4.
                    float height = 0.025F + edge * edge * (0.20F + (i % 5) * 0.035F);
                    float sway = (float) Math.sin(tick * 0.055F + i * 1.7F) * 0.012F;
                    // Tips lean 0.035 toward the middle and sway ±0.012 with tick.
                    float tip = base + (base < 0.5F ? 0.035F : -0.035F) + sway;
                    quad(out, m, base - 0.014F, 1.0F, tip, 1.0F - height,
                            base + 0.018F, 1.0F - height * 0.34F, base + 0.021F, 1.0F,
                            tint(color, 0.65F + (i % 4) * 0.12F));
                }
            }
            case "rift_sky" -> {
                gradient(out, m, 0, 0, 1, 1, tint(color, 0.12F), tint(color, 0.36F));
                float[] left = RIFT_LEFT, right = RIFT_RIGHT;
                // Seven horizontal bands. In each band a dark wedge fills the space outside the
                // jagged left and right edges, and a thin brighter strip traces each edge; reading
                // index i + 1 is why each array holds eight entries.
                for (int i = 0; i < 7; i++) {
                    float a = i / 7.0F, b = (i + 1) / 7.0F;
                    quad(out, m, 0, a, left[i], a, left[i + 1], b, 0, b, tint(color, 0.14F));
                    quad(out, m, left[i] - 0.002F, a, left[i] + 0.002F, a, left[i + 1] + 0.002F, b, left[i + 1] - 0.002F, b, alpha(color, 0.34F));
                    quad(out, m, right[i], a, 1, a, 1, b, right[i + 1], b, tint(color, 0.14F));
                    quad(out, m, right[i] - 0.001F, a, right[i] + 0.001F, a, right[i + 1] + 0.001F, b, right[i + 1] - 0.001F, b, alpha(color, 0.25F));
                }
            }
            case "ground_shadow" -> {
                // The centre keeps the full colour and the rim drops alpha to zero, so each fan
                // slice fades outward.
                int edge = color & 0xFFFFFF;
                for (int i = 0; i < 48; i++) {
                    // The centre is emitted twice so each four-vertex slice becomes a triangle.
                    vertex(out, m, 0.5F, 0.5F, color);
                    vertex(out, m, 0.5F + COS[i + 1] * 0.5F, 0.5F + SIN[i + 1] * 0.5F, edge);
                    vertex(out, m, 0.5F + COS[i] * 0.5F, 0.5F + SIN[i] * 0.5F, edge);
                    vertex(out, m, 0.5F, 0.5F, color);
                }
            }
            case "light_sweep" -> {
                // Moves once, without repeating: left is −0.60 at tick 0, 0.45 at tick 12 and 1.50
                // from tick 24 on, which leaves the beam past the right edge.
                float left = -0.60F + Math.min(1F, tick / 24F) * 2.10F;
                quad(out, m, left + 0.30F, 0, left + 0.40F, 0, left + 0.10F, 1, left, 1, color);
                quad(out, m, left + 0.42F, 0, left + 0.425F, 0, left + 0.125F, 1, left + 0.12F, 1, alpha(color, 0.50F));
            }
            case "dust_motes" -> {
                for (int i = 0; i < 28; i++) {
                    // Golden-ratio steps (0.618034, 0.381966) spread the motes evenly, and
                    // fraction wraps them back into the box. Falling py moves them upward, and the
                    // speed varies with i % 3.
                    float px = fraction(i * 0.618034F + tick * 0.0004F * (i % 2 == 0 ? 1 : -1));
                    float py = fraction(i * 0.381966F - tick * (0.0012F + (i % 3) * 0.0003F));
                    float size = 0.0015F + (i % 3) * 0.0008F;
                    quad(out, m, px - size, py, px, py - size * 1.8F, px + size, py, px, py + size * 1.8F,
                            alpha(color, 0.35F + (i % 4) * 0.17F));
                }
            }
            case "wild_wind", "wild_mist" -> {
                // Same wavy rows for both types: mist uses 0.07-thick, faint bands, while wind
                // uses 0.003-thick lines at a higher alpha.
                boolean mist = t.equals("wild_mist");
                for (int row = 0; row < 6; row++) {
                    for (int i = 0; i < 24; i++) {
                        float a = i / 24.0F, b = (i + 1) / 24.0F;
                        float ay = 0.12F + row * 0.155F + (float) Math.sin(a * 7.0F + tick * 0.018F + row) * 0.032F;
                        float by = 0.12F + row * 0.155F + (float) Math.sin(b * 7.0F + tick * 0.018F + row) * 0.032F;
                        float thick = mist ? 0.070F : 0.003F;
                        quad(out, m, a, ay, b, by, b, by + thick, a, ay + thick, alpha(color, mist ? 0.065F : 0.16F));
                    }
                }
            }
            case "wild_water" -> {
                // The water tint fills the bottom 38%, and rows further down draw more opaque
                // ripples (alpha factor 0.18 up to 0.42).
                gradient(out, m, 0, 0.62F, 1, 1, alpha(color, 0.08F), alpha(color, 0.34F));
                for (int row = 0; row < 7; row++) {
                    for (int i = 0; i < 24; i++) {
                        float a = i / 24.0F, b = (i + 1) / 24.0F;
                        float ay = 0.66F + row * 0.045F + (float) Math.sin(a * 15F + tick * 0.06F + row) * 0.009F;
                        float by = 0.66F + row * 0.045F + (float) Math.sin(b * 15F + tick * 0.06F + row) * 0.009F;
                        quad(out, m, a, ay, b, by, b, by + 0.003F, a, ay + 0.003F, alpha(color, 0.18F + row * 0.04F));
                    }
                }
            }
            case "wild_embers" -> {
                gradient(out, m, 0, 0.65F, 1, 1, alpha(color, 0.0F), alpha(color, 0.32F));
                for (int i = 0; i < 36; i++) {
                    float x2 = fraction(i * 0.618034F) + (float) Math.sin(tick * 0.035F + i) * 0.018F;
                    // Embers rise and wrap from the bottom. Alpha is 0.25 + y2·0.5, so they fade
                    // from about 0.75 near the floor to 0.25 at the top.
                    float y2 = 1F - fraction(i * 0.381966F + tick * (0.002F + (i % 3) * 0.0008F));
                    float size = 0.002F + (i % 3) * 0.001F;
                    quad(out, m, x2 - size, y2, x2, y2 - 0.014F, x2 + size, y2, x2, y2 + 0.005F, alpha(color, 0.25F + y2 * 0.5F));
                }
            }
            case "wild_lightning" -> {
                // The sixth power of the positive half of a sine turns it into short peaks: alpha
                // is 0.24 most of the time and peaks at 0.44 roughly every 45 ticks, since 2π /
                // 0.14 ≈ 44.9.
                float flash = 0.24F + 0.20F * (float) Math.pow(Math.max(0.0, Math.sin(tick * 0.14F)), 6.0);
                for (int side = 0; side < 2; side++) {
                    for (int i = 0; i < 9; i++) {
                        float y1 = 0.08F + i * 0.085F, y2 = y1 + 0.085F;
                        // Nine zigzag segments alternate between x = 0.09 and 0.15; side 1 mirrors
                        // them onto the right edge.
                        float x1 = 0.09F + (i % 2) * 0.060F, x2 = 0.09F + ((i + 1) % 2) * 0.060F;
                        if (side == 1) {
                            x1 = 1F - x1;
                            x2 = 1F - x2;
                        }
                        quad(out, m, x1 - 0.002F, y1, x1 + 0.002F, y1, x2 + 0.002F, y2, x2 - 0.002F, y2, alpha(color, flash));
                    }
                }
                gradient(out, m, 0, 0.80F, 1, 1, alpha(color, 0.0F), alpha(color, 0.20F));
            }
            case "wild_crystals" -> {
                for (int i = 0; i < 18; i++) {
                    // Two clusters of nine: x from 0.025 to 0.169 on the left and 0.830 to 0.974
                    // on the right.
                    float x2 = i < 9 ? 0.025F + (i % 9) * 0.018F : 0.830F + (i % 9) * 0.018F;
                    float y2 = 0.30F + fraction(i * 0.381966F) * 0.65F;
                    float size = 0.012F + (i % 4) * 0.005F;
                    float lift = (float) Math.sin(tick * 0.035F + i) * 0.012F;
                    quad(out, m, x2 - size, y2 + lift, x2, y2 - size * 3.0F + lift, x2 + size, y2 + lift, x2, y2 + size * 3.0F + lift, alpha(color, 0.25F + (i % 3) * 0.16F));
                    // A half-diamond facet over the right side of each crystal, bobbing by the
                    // same lift.
                    quad(out, m, x2, y2 - size * 3.0F + lift, x2 + size, y2 + lift, x2, y2 + size * 3.0F + lift, x2, y2 + lift, alpha(color, 0.22F));
                }
            }
            case "wild_stones" -> {
                gradient(out, m, 0, 0.76F, 1, 1, alpha(color, 0.10F), alpha(color, 0.40F));
                for (int i = 0; i < 12; i++) {
                    float centre = i / 11.0F, spread = Math.abs(centre - 0.5F) * 2.0F;
                    // Stones are lowest in the middle (top at 0.95) and rise toward the edges by
                    // up to 0.33 of the height.
                    float y2 = 0.95F - spread * (0.17F + (i % 3) * 0.08F);
                    quad(out, m, centre - 0.060F, 1F, centre - 0.050F, y2 + 0.040F, centre + 0.015F, y2, centre + 0.055F, 1F, alpha(color, 0.22F + (i % 3) * 0.10F));
                }
            }
        }
    }

    /**
     * Axis-aligned rectangle with colour c1 along y1 and c2 along y2, which gives a vertical
     * gradient.
     */
    private static void gradient(VertexConsumer out, Matrix4f m, float x1, float y1, float x2, float y2, int c1, int c2) {
        vertex(out, m, x1, y1, c1);
        vertex(out, m, x1, y2, c2);
        vertex(out, m, x2, y2, c2);
        vertex(out, m, x2, y1, c1);
    }

    private static void quad(VertexConsumer out, Matrix4f m, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, int color) {
        // Twice the signed shoelace area of the corner loop. Its sign picks the emission order, so
        // every quad reaches the buffer with the same winding however the caller lists its
        // corners.
        float cross = x1 * y2 - x2 * y1 + x2 * y3 - x3 * y2 + x3 * y4 - x4 * y3 + x4 * y1 - x1 * y4;
        vertex(out, m, x1, y1, color);
        if (cross > 0) {
            vertex(out, m, x4, y4, color);
            vertex(out, m, x3, y3, color);
            vertex(out, m, x2, y2, color);
        } else {
            vertex(out, m, x2, y2, color);
            vertex(out, m, x3, y3, color);
            vertex(out, m, x4, y4, color);
        }
    }

    private static void vertex(VertexConsumer out, Matrix4f m, float x, float y, int color) {
        out.addVertex(m, x, y, 0).setColor(color);
    }

    /**
     * Fractional part, which is always in [0, 1), including for negative inputs: −0.25 gives 0.75.
     */
    private static float fraction(float value) { return value - (float) Math.floor(value); }

    /**
     * Scales only the alpha byte and keeps RGB; for example, 0x80FF0000 with 0.5 gives 0x40FF0000.
     */
    private static int alpha(int c, float m) { return Math.round((c >>> 24) * m) << 24 | c & 0xFFFFFF; }

    /**
     * Scales each RGB channel, caps it at 255 and keeps alpha; for example, 0xFF804020 with 1.5
     * gives 0xFFC06030.
     */
    private static int tint(int c, float m) {
        return c & 0xFF000000 | Math.min(255, Math.round(((c >> 16) & 255) * m)) << 16
                | Math.min(255, Math.round(((c >> 8) & 255) * m)) << 8 | Math.min(255, Math.round((c & 255) * m));
    }
}
