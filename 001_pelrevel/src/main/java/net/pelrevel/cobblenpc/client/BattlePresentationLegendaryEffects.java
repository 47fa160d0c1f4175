/*
 * Draws five named particle animations inside a GUI rectangle, using vanilla particle textures as
 * full-bright, translucent, emissive quads. Callers check handles and then call draw each frame
 * with the current tick. draw maps the unit square onto the rectangle and dispatches to one effect
 * routine. Every routine computes each particle from the time and a deterministic hash of its
 * index, so nothing is kept between frames and a given tick always gives the same picture. Quads
 * pass through particle, glow or diamond into sprite and vertex; alpha scales a colour's alpha and
 * rgb replaces its RGB.
 */
package net.pelrevel.cobblenpc.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

final class BattlePresentationLegendaryEffects {
    /**
     * Accepts exactly the names draw switches on; for any other name, draw builds the brush and
     * pose but emits nothing.
     */
    static boolean handles(String effect) {
        return switch (effect) {
            case "volcanic_eruption", "sky_vortex", "psychic_orbit", "lunar_radiance",
                    "ground_shockwave" -> true;
            default -> false;
        };
    }

    static void draw(GuiGraphics graphics, String effect, float tick, int x, int y, int w, int h,
                     int color) {
        // Aspect is width over height, with height clamped to at least 1 so a zero height cannot
        // divide by zero; a 200x100 rectangle gives 2.
        Brush brush = new Brush(graphics, effect, (float) w / Math.max(1, h));
        // Copies the current pose so the translate and scale leave the graphics stack untouched;
        // afterwards x and y from 0 to 1 span the rectangle.
        var pose = new org.joml.Matrix4f(graphics.pose().last().pose()).translate(x, y, 0F)
                .scale(w, h, 1F);
        // Negative ticks clamp to 0 so every fade-in starts from zero.
        float time = Math.max(0F, tick);
        switch (effect) {
            case "volcanic_eruption" -> eruption(brush, pose, time, color);
            case "sky_vortex" -> vortex(brush, pose, time, color);
            case "psychic_orbit" -> psychic(brush, pose, time, color);
            case "lunar_radiance" -> lunar(brush, pose, time, color);
            case "ground_shockwave" -> shockwave(brush, pose, time, color);
        }
    }

    /**
     * Each of the two vents, at 18% and 82% of the width, draws a flame column, rising smoke
     * puffs, ballistic sparks with trails, a base glow, and late falling ash.
     */
    private static void eruption(Brush b, org.joml.Matrix4f pose, float time, int color) {
        for (int vent = 0; vent < 2; vent++) {
            float cx = vent == 0 ? 0.18F : 0.82F;
            // Ramps from 0 to 1 over the first 5 ticks, then falls linearly to 0 at tick 57; at
            // tick 28.5 it is 1 * 0.5 = 0.5.
            float activity = Math.min(1F, time / 5F) * Math.max(0F, 1F - time / 57F);
            // 25 stacked samples form the column: ratio 0 sits at the base (y 0.97) and ratio 1 at
            // the top, where the radius drops to 30% and the alpha to zero.
            for (int i = 0; i < 25; i++) {
                float ratio = i / 24F;
                float sway = (float) Math.sin(ratio * 11F - time * 0.19 + vent * 2) * 0.016F * ratio;
                float radius = 0.045F * (1F - ratio * 0.7F);
                float rise = 0.67F + (float) Math.sin(time * 0.21 + vent) * 0.06F;
                particle(b, pose, "flame", cx + sway, 0.97F - ratio * rise, radius * 0.75F,
                        alpha(color, activity * (1F - ratio) * 0.75F), time * 0.04F + i);
                particle(b, pose, "lava", cx + sway, 0.97F - ratio * rise, radius * 0.22F,
                        alpha(rgb(color, 0xFFF0C2), activity * (1F - ratio)), 0F);
            }
            for (int i = 0; i < 22; i++) {
                // Puff i appears 1.5 ticks after puff i-1 and lives 75 ticks, so the last puff (i
                // = 21) starts at tick 31.5.
                float lifetime = time - i * 1.5F;
                if (lifetime < 0F || lifetime > 75F) continue;
                float ratio = lifetime / 75F;
                float x = cx + (hash(i + vent * 41) - 0.5F) * (0.06F + ratio * 0.29F);
                float y = 0.98F - ratio * 0.91F;
                float radius = 0.028F + ratio * 0.13F;
                float fade = Math.min(1F, lifetime / 6F) * (1F - ratio);
                // The smoke frame advances with age from big_smoke_0 to big_smoke_11, capped at 11
                // when ratio reaches 1; the first quarter of life uses the warmer tint.
                particle(b, pose, "big_smoke_" + Math.min(11, (int) (ratio * 12F)), x,
                        y, radius * 0.72F, alpha(rgb(color, ratio < 0.25F ? 0x9E6750 : 0x756C72),
                                fade * 0.62F), i * 0.47F + ratio * 0.3F);
            }
            for (int i = 0; i < 44; i++) {
                // Each spark gets a launch tick between 0 and 18 from its own hash.
                float born = hash(i + 100) * 18F;
                float lifetime = time - born;
                if (lifetime < 0F || lifetime > 62F) continue;
                float vx = (hash(i + 21) - 0.5F) * 0.020F;
                float vy = 0.022F + hash(i + 63) * 0.022F;
                float x = cx + vx * lifetime;
                // Rises at vy per tick while the quadratic term pulls it back; with vy = 0.022 the
                // apex comes near lifetime 0.022 / (2 * 0.00053) ≈ 20.8, and sparks that fall
                // below 1.04 are skipped.
                float y = 0.98F - vy * lifetime + 0.00053F * lifetime * lifetime;
                if (y > 1.04F) continue;
                float radius = 0.0028F + hash(i + 37) * 0.004F;
                float fade = Math.min(1F, lifetime / 3F) * Math.min(1F, (62F - lifetime) / 12F);
                // Five trail copies sit 0.55 ticks apart along the same path (age clamped at 0).
                // The oldest (t = 4) is drawn first at 1.2x the radius, and the newest at 2.4x.
                for (int t = 4; t >= 0; t--) {
                    float age = Math.max(0F, lifetime - t * 0.55F);
                    float tx = cx + vx * age;
                    float ty = 0.98F - vy * age + 0.00053F * age * age;
                    glow(b, pose, tx, ty, radius * (2.4F - t * 0.3F), radius * (2.4F - t * 0.3F),
                            alpha(color, fade * 0.18F));
                }
                glow(b, pose, x, y, radius, radius, alpha(rgb(color, 0xFFF1BA), fade));
            }
            // The base glow fades out by tick 85; its 0.15 width exceeds glow's 0.035 threshold,
            // so it uses the smoke texture.
            glow(b, pose, cx, 0.95F, 0.150F, 0.075F,
                    alpha(color, 0.5F * (1F - Math.min(1F, time / 85F))));
            for (int i = 0; i < 32; i++) {
                // Ash starts between tick 12 and tick 37.
                float lifetime = time - 12F - hash(i + 72) * 25F;
                if (lifetime < 0F || lifetime > 68F) continue;
                float ratio = lifetime / 68F;
                float x = cx + (hash(i + 44) - 0.5F) * 0.30F + lifetime * 0.0008F;
                // Ash falls on a ratio-squared curve, so it speeds up as it descends.
                float y = 0.24F + hash(i + 12) * 0.36F + ratio * ratio * 0.35F;
                particle(b, pose, "generic_" + Math.min(7, (int) (ratio * 8F)), x, y,
                        0.0015F + hash(i) * 0.0018F, alpha(rgb(color, 0xB9AAA2), (1F - ratio) * 0.7F), 0F);
            }
        }
    }

    /**
     * Three spiral arms 120 degrees apart turn with time and reach full strength after 24 ticks,
     * while wind streaks cross the area from right to left.
     */
    private static void vortex(Brush b, org.joml.Matrix4f pose, float time, int color) {
        float build = Math.min(1F, time / 24F);
        for (int arm = 0; arm < 3; arm++) {
            for (int i = 0; i < 30; i++) {
                float ratio = i / 29F;
                double angle = arm * Math.PI * 2 / 3 + ratio * 3.6 - time * 0.047;
                // The arm widens from 0.21 to 0.57 along its length, and its vertical extent is
                // squashed to 78%.
                float radius = 0.21F + ratio * 0.36F;
                float x = 0.5F + (float) Math.cos(angle) * radius;
                float y = 0.47F + (float) Math.sin(angle) * radius * 0.78F;
                float size = 0.004F + ratio * 0.009F;
                particle(b, pose, "generic_" + i % 4, x, y, size,
                        alpha(color, build * (0.24F + ratio * 0.30F)), (float) angle);
                // Every third point (i = 0, 3, …, 27) adds a glow, giving 10 per arm.
                if (i % 3 == 0) {
                    glow(b, pose, x, y, 0.004F, 0.006F,
                            alpha(rgb(color, 0xE3FFD7), build * 0.65F));
                }
            }
        }
        for (int i = 0; i < 24; i++) {
            // The % 1F wraps travel into 0..1; at 0.012 per tick one crossing takes about 83
            // ticks, and the hash staggers the streaks.
            float travel = (time * 0.012F + hash(i)) * 1F % 1F;
            float x = 1.1F - travel * 1.2F;
            float y = 0.12F + hash(i + 31) * 0.7F + (float) Math.sin(travel * 5F + i) * 0.065F;
            // sin(travel * PI) is zero at both ends of a crossing, so streaks fade in and out
            // instead of popping.
            particle(b, pose, "generic_2", x, y, 0.0018F + hash(i + 77) * 0.002F,
                    alpha(color, (float) Math.sin(travel * Math.PI) * 0.7F), 0F);
        }
    }

    private static void psychic(Brush b, org.joml.Matrix4f pose, float time, int color) {
        // 54 points are split over three rings by i % 3; ring 1 spins the opposite way, and each
        // index is advanced by a fixed angle step.
        for (int i = 0; i < 54; i++) {
            int ring = i % 3;
            double angle = i * 2.39996 + time * (0.036 + ring * 0.007) * (ring == 1 ? -1 : 1);
            float x = 0.5F + (float) Math.cos(angle) * (0.27F + ring * 0.045F);
            // The (ring - 1) term tilts ring 0 one way and ring 2 the other, while ring 1 stays
            // flat.
            float y = 0.49F + (float) Math.sin(angle) * 0.11F + (float) Math.cos(angle) * (ring - 1) * 0.25F;
            // Depth runs from 0 to 1 with sin(angle), so points on one side of the orbit are drawn
            // larger and brighter; the whole effect fades in over 22 ticks.
            float depth = 0.5F + (float) Math.sin(angle) * 0.5F;
            float size = 0.008F + depth * 0.010F;
            float awake = Math.min(1F, time / 22F);
            particle(b, pose,
                    "glitter_" + i % 4, x, y, size * 0.55F,
                    alpha(color, awake * (0.30F + depth * 0.55F)), (float) angle);
            glow(b, pose, x, y, size * 0.18F, size * 0.25F,
                    alpha(rgb(color, 0xF5DFFF), awake * (0.50F + depth * 0.40F)));
        }
        for (int i = 0; i < 14; i++) {
            // Even indices go in a left band (0.13 to 0.24) and odd ones in a right band (0.76 to
            // 0.87); all of them bob slowly.
            float x = i % 2 == 0 ? 0.13F + hash(i) * 0.11F : 0.76F + hash(i) * 0.11F;
            float y = 0.23F + hash(i + 31) * 0.65F + (float) Math.sin(time * 0.047 + i) * 0.025F;
            float size = 0.011F + hash(i + 83) * 0.009F;
            diamond(b, pose, x, y, size, size * 1.65F, alpha(color, 0.60F));
        }
    }

    private static void lunar(Brush b, org.joml.Matrix4f pose, float time, int color) {
        // side = -1 and side = +1 mirror the motes around the centre; each mote is born within the
        // first 24 ticks and lives 105.
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 38; i++) {
                float born = hash(i + 40) * 24F;
                float lifetime = time - born;
                if (lifetime < 0F || lifetime > 105F) continue;
                float ratio = lifetime / 105F;
                float reach = 0.080F + hash(i + 9) * 0.400F;
                // Over its life a mote moves outward from 0.45 to 1.3 times its reach and rises,
                // so wider motes also start higher.
                float x = 0.5F + side * reach * (0.45F + ratio * 0.85F);
                float y = 0.62F - reach * 0.75F - ratio * (0.08F + hash(i + 70) * 0.25F);
                y += (float) Math.sin(i * 1.8 + time * 0.035) * 0.014F;
                float size = 0.008F + hash(i + 4) * 0.010F;
                float life = Math.min(1F, lifetime / 10F) * (1F - ratio);
                particle(b, pose, "glitter_" + Math.min(7, (int) (ratio * 8F)), x,
                        y, size * 0.60F, alpha(color, life * 0.80F), side * ratio * 0.6F);
                diamond(b, pose, x, y, size * 0.30F, size * 0.65F,
                        alpha(rgb(color, 0xEEEAFF), life * 0.80F));
            }
        }
    }

    private static void shockwave(Brush b, org.joml.Matrix4f pose, float time, int color) {
        for (int front = 0; front < 2; front++) {
            // The second front trails the first by 7 ticks, and each front lasts 35 ticks.
            float progress = (time - front * 7F) / 35F;
            if (progress < 0F || progress > 1F) continue;
            // The radius eases out from 0.06 to 0.59; at progress 0.5 it is 0.06 + 0.75 * 0.53 ≈
            // 0.4575.
            float radius = 0.060F + (1F - (1F - progress) * (1F - progress)) * 0.53F;
            for (int i = 0; i < 64; i++) {
                // PI * i / 32 over 64 points covers the full circle; y is squashed to 36% so the
                // ring lies flat like a ground ellipse.
                double angle = Math.PI * i / 32;
                float rippled = radius + (float) Math.sin(i * 1.7 + front) * 0.006F;
                float size = (0.007F + progress * 0.010F) * (0.55F + hash(i) * 0.7F);
                particle(b, pose, "generic_" + Math.min(7, (int) (progress * 8F)),
                        0.5F + (float) Math.cos(angle) * rippled,
                        0.5F + (float) Math.sin(angle) * rippled * 0.36F - progress * 0.025F,
                        size, alpha(color, (1F - progress) * 0.65F), i * 0.7F);
            }
        }
    }

    /**
     * Carries the graphics context, the effect name that glow checks, and the aspect ratio used to
     * keep sprites square in pixels.
     */
    private record Brush(GuiGraphics graphics, String effect, float aspect) {
        VertexConsumer sprite(String name) {
            // Fetches the buffer for the texture's render type from the graphics buffer source,
            // using vanilla particle textures in the default namespace.
            return graphics.bufferSource().getBuffer(RenderType.entityTranslucentEmissive(
                    ResourceLocation.withDefaultNamespace("textures/particle/" + name + ".png")));
        }
    }

    private static void particle(Brush b, org.joml.Matrix4f pose, String texture, float x,
                                 float y, float radius, int color, float rotation) {
        // A zero top byte means fully transparent, so the quad is skipped.
        if (color >>> 24 == 0) return;
        // Centring a local matrix on the particle makes the rotation spin it in place; scaling y
        // by the aspect turns unit-space y back into pixels equal to x, so the radius is square on
        // screen.
        var local = new org.joml.Matrix4f(pose).translate(x, y, 0F)
                .scale(1F, b.aspect(), 1F)
                .rotateZ(rotation);
        sprite(b.sprite(texture), local, 0F, 0F, radius, radius, color);
    }

    private static void glow(Brush b, org.joml.Matrix4f pose, float x, float y, float rx,
                             float ry, int color) {
        if (color >>> 24 == 0) return;
        // Large glows use a smoke sprite; small ones use flame only for the eruption. ry is capped
        // at rx * aspect, so a glow is never taller than it is wide in pixels.
        String sprite = rx > 0.035F ? "big_smoke_5" : b.effect().equals("volcanic_eruption")
                ? "flame" : "generic_0";
        sprite(b.sprite(sprite), pose, x, y, rx, Math.min(ry, rx * b.aspect()), color);
    }

    private static void diamond(Brush b, org.joml.Matrix4f pose, float x, float y, float rx,
                                float ry, int color) {
        // The ry argument is ignored; rx * aspect makes the sprite square in pixels.
        sprite(b.sprite("glitter_3"), pose, x, y, rx, rx * b.aspect(), color);
    }

    private static void sprite(VertexConsumer out, org.joml.Matrix4f pose, float x, float y,
                               float rx, float ry, int color) {
        // The corners go (-,-), (-,+), (+,+), (+,-), with UVs matching, so the whole texture
        // covers the quad.
        vertex(out, pose, x - rx, y - ry, 0F, 0F, color);
        vertex(out, pose, x - rx, y + ry, 0F, 1F, color);
        vertex(out, pose, x + rx, y + ry, 1F, 1F, color);
        vertex(out, pose, x + rx, y - ry, 1F, 0F, color);
    }

    private static void vertex(VertexConsumer out, org.joml.Matrix4f pose, float x, float y,
                               float u, float v, int color) {
        // 0xF000F0 is maximum packed block and sky light, so the quads ignore scene lighting.
        out.addVertex(pose, x, y, 0F).setColor(color).setUv(u, v)
                .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0).setNormal(0F, 0F, 1F);
    }

    private static int alpha(int color, float factor) {
        // The factor is clamped to 0..1 and multiplies the existing alpha; 0xFF at 0.5 gives
        // round(127.5) = 128 (0x80).
        return Math.round((color >>> 24) * Math.max(0F, Math.min(1F, factor))) << 24 | (color & 0xFFFFFF);
    }

    private static int rgb(int color, int rgb) {
        // Keeps the alpha byte and ORs in the new colour, which must fit in 24 bits.
        return (color & 0xFF000000) | rgb;
    }

    /**
     * Integer mixing maps the same seed to the same value in 0..1 at 16-bit resolution; callers
     * offset seeds (i + 21, i + 63 and so on) to get unrelated values for one particle.
     */
    private static float hash(int seed) {
        int value = seed * 0x45D9F3B;
        value = (value ^ (value >>> 16)) * 0x45D9F3B;
        return ((value ^ (value >>> 16)) & 0xFFFF) / 65535F;
    }

    private BattlePresentationLegendaryEffects() {
    }
}
