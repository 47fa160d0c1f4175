/*
 * Registers one presentation renderer per badge effect preset, plus a "battle_effect" renderer,
 * and draws an animated badge icon into each render context. draw() dispatches on the effect name.
 * Most effects sample the face texture through pixels(), where rear() and facePath() choose the
 * front or back image, and fill small rectangles scaled from texture space to the canvas. icon()
 * draws the textured face, optionally extruded by edges()/wall() when a "thickness" param is set,
 * and saves and restores depth, cull and blend state around it. Animations run on progress() (tick
 * over track length) or on tick over a "lifetime" param.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.pelrevel.cobblenpc.badge.BadgeCatalog;
import net.pelrevel.cobblenpc.badge.BadgePresentationPresets;
import net.pelrevel.dce.core.api.client.PresentationCanvas;
import net.pelrevel.dce.core.api.client.PresentationRenderContext;
import net.pelrevel.dce.core.api.client.PresentationRendererRegistry;
import net.pelrevel.dce.core.api.client.TextureAssetReference;
import net.pelrevel.dce.core.api.client.TexturePixelData;
import net.pelrevel.dce.core.api.presentation.PresentationTimeline;
import net.pelrevel.dce.core.api.presentation.VisualPresentation;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;

final class BadgeEffectRenderer {
    static void register() {
        for (String effect : BadgePresentationPresets.EFFECTS) {
            // The "badge" preset maps to the bare id "cobble_npc:badge", and others get a suffix,
            // e.g. "glint" becomes "cobble_npc:badge_glint"; each lambda captures its own effect
            // string.
            String id = "cobble_npc:badge" + (effect.equals("badge") ? "" : "_" + effect);
            PresentationRendererRegistry.register(id, c -> draw(effect, c));
        }
        // The effect name comes from the track params, but the colour is read from the track JSON
        // root, tinted by the transform alpha.
        PresentationRendererRegistry.register("battle_effect", c -> {
            JsonObject p = c.track().params();
            BattlePresentationEffects.render(c.graphics(), BadgeCatalog.text(p, "effect"), c.tick(),
                    0, 0, c.width(), c.height(),
                    PresentationCanvas.color(BadgeCatalog.text(c.track().json(), "color"),
                            c.transform().alpha()));
        });
    }

    /**
     * Any RuntimeException while reading the param yields the fallback, so a malformed value
     * degrades to the default instead of aborting the frame.
     */
    private static float number(PresentationRenderContext c, String key, float fallback) {
        try {
            return VisualPresentation.number(c.track().params(), key, fallback);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Track length is floored at 1 so a zero-length track cannot divide by zero; e.g. start 10,
     * end 50, tick 20 gives 20/40 = 0.5.
     */
    private static float progress(PresentationRenderContext c) {
        return PresentationTimeline.clamp(c.tick() / Math.max(1.0F, c.track().end() - c.track().start()), 0, 1);
    }

    /**
     * The requested alpha is clamped to [0,1] and multiplied by the transform alpha; a blank
     * "color" param falls back to the fixed gold ARGB string.
     */
    private static int color(PresentationRenderContext c, float alpha) {
        String value = BadgeCatalog.text(c.track().params(), "color");
        return PresentationCanvas.color(value.isBlank() ? "#FFFFD45E" : value,
                c.transform().alpha() * Math.max(0, Math.min(1, alpha)));
    }

    /**
     * Treats the badge as seen from behind when cos(yaw)·cos(pitch) is negative, e.g. yaw 180,
     * pitch 0 gives −1 (rear), yaw 60 gives 0.5 (front).
     */
    private static boolean rear(PresentationRenderContext c) {
        return Math.cos(Math.toRadians(c.transform().yaw())) * Math.cos(Math.toRadians(c.transform().pitch())) < 0;
    }

    /**
     * The front path is the "frontTexture" param, else the "image" binding. The back is used only
     * when requested and backMode is not "silhouette", since silhouette mode reuses the front
     * shape; a missing back falls through "backImage" to the front.
     */
    private static String facePath(PresentationRenderContext c, boolean back) {
        String front = BadgeCatalog.text(c.track().params(), "frontTexture");
        if (front.isBlank()) front = c.binding("image", "");
        if (!back || "silhouette".equals(BadgeCatalog.text(c.track().params(), "backMode"))) return front;
        String path = BadgeCatalog.text(c.track().params(), "backTexture");
        if (path.isBlank()) path = c.binding("backImage", "");
        return path.isBlank() ? front : path;
    }

    /**
     * Returns null without an asset source or when pixel access throws a LinkageError; every
     * caller treats null as "skip pixel-based drawing".
     */
    private static TexturePixelData pixels(PresentationRenderContext c) {
        if (c.assets() == null) return null;
        try {
            return c.assets().pixels(facePath(c, rear(c)));
        } catch (LinkageError unavailable) {
            return null;
        }
    }

    static void draw(String effect, PresentationRenderContext c) {
        switch (effect) {
            case "glint" -> glint(c);
            case "outline" -> outline(c);
            case "assemble" -> assemble(c);
            case "burst" -> particles(c, false);
            case "orbit" -> particles(c, true);
            case "ring" -> ring(c);
            case "stamp" -> {
                float t = progress(c);
                // Damped wobble: sin(3πt)·(1−t), e.g. at t = 1/6 the scale is 1 + 0.15·5/6 =
                // 1.125, settling back to 1 at t = 1.
                float s = 1 + number(c, "amount", 0.15f) * (float) Math.sin(t * Math.PI * 3) * (1 - t);
                transformIcon(c, 0, 0, s);
            }
            case "float" -> {
                // One bob cycle per "lifetime" ticks (at least 4); with lifetime 40 at tick 10, t
                // = 0.25 and the icon sits 0.04·height below centre.
                float t = c.tick() / Math.max(4, number(c, "lifetime", 40));
                transformIcon(c, 0, (float) Math.sin(t * Math.PI * 2) * c.height()
                        * number(c, "amount", 0.04f), 1);
            }
            case "return" -> {
                float t = progress(c);
                // Without a target the icon just fades out in place; with one it slides toward the
                // target and shrinks to 0.1 scale.
                if (!c.track().params().has("targetX")) icon(c, 1 - t);
                else {
                    // Targets are fractions of the canvas converted to offsets from centre, e.g.
                    // targetX 1 on width 200 gives +100.
                    float x = number(c, "targetX", 0.5f) * c.width() - c.width() / 2f;
                    float y = number(c, "targetY", 0.5f) * c.height() - c.height() / 2f;
                    transformIcon(c, x * t, y * t, 1 - 0.9f * t);
                }
            }
            default -> icon(c, 1);
        }
    }

    /**
     * Scales about the canvas centre by translating there (plus the offset), scaling, and
     * translating back, so the icon stays centred while it grows or shrinks.
     */
    private static void transformIcon(PresentationRenderContext c, float x, float y, float scale) {
        PoseStack m = c.graphics().pose();
        m.pushPose();
        try {
            m.translate(c.width() / 2f + x, c.height() / 2f + y, 0);
            m.scale(scale, scale, scale);
            m.translate(-c.width() / 2f, -c.height() / 2f, 0);
            icon(c, 1);
        } finally {
            m.popPose();
        }
    }

    private static void icon(PresentationRenderContext c, float alpha) {
        if (c.assets() == null) return;
        boolean back = rear(c);
        TextureAssetReference ref = c.assets().texture(facePath(c, back));
        // A missing, unavailable or unsized texture draws a grey "?" instead.
        if (ref == null || !ref.available() || !ref.hasSize()) {
            c.graphics().drawCenteredString(Minecraft.getInstance().font, "?", c.width() / 2,
                    c.height() / 2, 0xff999999);
            return;
        }
        // Fits the texture inside the canvas keeping aspect, e.g. 64x32 into 100x100: r =
        // min(1.5625, 3.125), giving 100x50 at y = 25.
        float r = Math.min(c.width() / (float) ref.width(), c.height() / (float) ref.height());
        int w = Math.max(1, Math.round(ref.width() * r)), h = Math.max(1, Math.round(ref.height() * r));
        int x = (c.width() - w) / 2, y = (c.height() - h) / 2;
        TexturePixelData data = pixels(c);
        // Thickness is clamped to 0–4 texels, then scaled by r into canvas units.
        float depth = Math.max(0, Math.min(4, number(c, "thickness", 0))) * r;
        // The prior GL flags are captured so the finally block can restore them exactly rather
        // than to fixed defaults.
        boolean wasDepth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST), wasCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean wasBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        // Flushes batched geometry first so earlier draws are not rendered with the depth and cull
        // settings changed below.
        c.graphics().flush();
        RenderSystem.enableDepthTest();
        RenderSystem.disableCull();
        try {
            // Side walls are only built for textures of at most 4096 pixels (e.g. 64x64), because
            // up to four walls are emitted per opaque texel.
            if (depth > 0 && data != null && data.width() * data.height() <= 4096) edges(c, data, x, y, w, h, depth);
            PoseStack m = c.graphics().pose();
            m.pushPose();
            try {
                // The back face is pushed half the depth (plus 0.01) behind the walls and rotated
                // 180° about Y around the centre, while the front face is pushed the same distance
                // forward, so the two faces cap the extruded walls.
                if (back) {
                    m.translate(c.width() / 2f, c.height() / 2f, -depth / 2 - .01f);
                    m.mulPose(Axis.YP.rotationDegrees(180));
                    m.translate(-c.width() / 2f, -c.height() / 2f, 0);
                } else m.translate(0, 0, depth / 2 + .01f);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.disableCull();
                // Silhouette mode fills the opaque texels with the configured colour rather than
                // drawing a back texture.
                if (back && "silhouette".equals(BadgeCatalog.text(c.track().params(), "backMode")) && data != null)
                    mask(c, data, x, y, w, h, color(c, alpha));
                else {
                    // The shader colour carries the alpha; the finally block resets it to opaque
                    // white.
                    RenderSystem.setShaderColor(1, 1, 1, c.transform().alpha() * alpha);
                    c.graphics().blit(ResourceLocation.parse(ref.textureId()), x, y, w, h, 0, 0, ref.width(),
                            ref.height(), ref.width(), ref.height());
                }
                c.graphics().flush();
            } finally {
                m.popPose();
            }
        } finally {
            RenderSystem.setShaderColor(1, 1, 1, 1);
            if (wasBlend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
            if (wasDepth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (wasCull) RenderSystem.enableCull(); else RenderSystem.disableCull();
        }
    }

    /**
     * For each texel with alpha ≥ 128, emits a wall on every side whose neighbour is below 128.
     * Shade halves each RGB channel via (argb & 0xfefefe) >>> 1, which keeps channel bits from
     * spilling into each other (0xFF8040 becomes 0x7F4020); its alpha comes from the transform.
     */
    private static void edges(PresentationRenderContext c, TexturePixelData d, int ox, int oy, int w, int h, float depth) {
        float px = (float) w / d.width(), py = (float) h / d.height();
        for (int y = 0; y < d.height(); y++) for (int x = 0; x < d.width(); x++) {
            int argb = d.pixel(x, y);
            if (argb >>> 24 < 128) continue;
            int shade = ((int) (c.transform().alpha() * 255) << 24) | (((argb & 0xfefefe) >>> 1));
            if (d.pixel(x - 1, y) >>> 24 < 128) wall(c, ox + x * px, oy + y * py, py, depth, true, shade);
            if (d.pixel(x + 1, y) >>> 24 < 128) wall(c, ox + (x + 1) * px, oy + y * py, py, depth, true, shade);
            if (d.pixel(x, y - 1) >>> 24 < 128) wall(c, ox + x * px, oy + y * py, px, depth, false, shade);
            if (d.pixel(x, y + 1) >>> 24 < 128) wall(c, ox + x * px, oy + (y + 1) * py, px, depth, false, shade);
        }
    }

    /**
     * Places a depth-by-size quad at the texel edge starting at −depth/2 and turns it 90° about Y
     * (vertical edges) or −90° about X (horizontal edges), so it spans from back face to front
     * face. Both dimensions round up to at least 1 pixel.
     */
    private static void wall(PresentationRenderContext c, float x, float y, float size, float depth, boolean vertical, int argb) {
        PoseStack m = c.graphics().pose();
        m.pushPose();
        try {
            m.translate(x, y, -depth / 2);
            m.mulPose((vertical ? Axis.YP : Axis.XP).rotationDegrees(vertical ? 90 : -90));
            if (vertical) c.graphics().fill(0, 0, Math.max(1, (int) Math.ceil(depth)), Math.max(1, (int) Math.ceil(size)), argb);
            else c.graphics().fill(0, 0, Math.max(1, (int) Math.ceil(size)), Math.max(1, (int) Math.ceil(depth)), argb);
            c.graphics().flush();
        } finally {
            m.popPose();
        }
    }

    private static void mask(PresentationRenderContext c, TexturePixelData d, int ox, int oy, int w, int h, int color) {
        // The step keeps the sampled grid near 4096 cells: a 256x256 texture gives ceil(√16) = 4,
        // i.e. 64x64 cells.
        int step = Math.max(1, (int) Math.ceil(Math.sqrt(d.width() * d.height() / 4096.0)));
        for (int y = 0; y < d.height(); y += step) for (int x = 0; x < d.width(); x += step)
            if (d.pixel(x, y) >>> 24 >= 128)
                c.graphics().fill(ox + x * w / d.width(), oy + y * h / d.height(),
                        ox + (x + step) * w / d.width(), oy + (y + step) * h / d.height(), color);
    }

    /**
     * Sweeps a highlight band across opaque texels along direction "angle". At 45°, s works out to
     * (u+v)/2 in [0,1]. The band centre moves from −0.5 to −0.5 + 2·speed, so at speed 1 it
     * crosses fully, and intensity falls off linearly from 0.8 at the centre.
     */
    private static void glint(PresentationRenderContext c) {
        TexturePixelData d = pixels(c);
        if (d == null) return;
        float angle = number(c, "angle", 45) * (float) Math.PI / 180, t = progress(c);
        float speed = Math.max(.1f, number(c, "speed", 1));
        float center = -.5f + t * 2 * speed, band = Math.max(.03f, number(c, "amount", .12f));
        // Samples at most about 64 texels per axis, e.g. step 4 for a 256-wide texture.
        int step = Math.max(1, Math.max(d.width(), d.height()) / 64);
        for (int y = 0; y < d.height(); y += step) for (int x = 0; x < d.width(); x += step)
            if (d.pixel(x, y) >>> 24 >= 128) {
                float s = (x / (float) d.width() * (float) Math.cos(angle) + y / (float) d.height() * (float) Math.sin(angle)) / 1.4142135f;
                float distance = Math.abs(s - center);
                if (distance < band) c.graphics().fill(x * c.width() / d.width(), y * c.height() / d.height(),
                        (x + step) * c.width() / d.width(), (y + step) * c.height() / d.height(), color(c, (1 - distance / band) * .8f));
            }
    }

    /**
     * Edge texels are opaque texels with a transparent 4-neighbour, checked at ±1 texel regardless
     * of step; the outline fades as 1 − progress.
     */
    private static void outline(PresentationRenderContext c) {
        TexturePixelData d = pixels(c);
        if (d == null) return;
        float a = 1 - progress(c); int step = Math.max(1, Math.max(d.width(), d.height()) / 64);
        for (int y = 0; y < d.height(); y += step) for (int x = 0; x < d.width(); x += step)
            if (d.pixel(x, y) >>> 24 >= 128 && (d.pixel(x - 1, y) >>> 24 < 128 || d.pixel(x + 1, y) >>> 24 < 128
                    || d.pixel(x, y - 1) >>> 24 < 128 || d.pixel(x, y + 1) >>> 24 < 128))
                c.graphics().fill(x * c.width() / d.width(), y * c.height() / d.height(),
                        (x + step) * c.width() / d.width(), (y + step) * c.height() / d.height(), color(c, a));
    }

    private static void assemble(PresentationRenderContext c) {
        TexturePixelData d = pixels(c);
        // Past 98% progress, or without pixel data, the plain icon is drawn so the effect ends on
        // the exact image.
        if (d == null || progress(c) > .98f) {
            icon(c, 1);
            return;
        }
        // Each sampled opaque texel starts 0.6·min(width, height) away at a seeded angle and eases
        // back to its place; the same seed and position always give the same angle.
        float t = PresentationTimeline.ease(progress(c), "ease_out");
        int step = Math.max(1, Math.max(d.width(), d.height()) / 32), seed = (int) number(c, "seed", 17);
        for (int y = 0; y < d.height(); y += step) for (int x = 0; x < d.width(); x += step) {
            int pixel = d.pixel(x, y);
            if (pixel >>> 24 < 128) continue;
            float angle = hash(x + y * d.width() + seed) * 6.283185f;
            float offset = (1 - t) * Math.min(c.width(), c.height()) * .6f;
            int left = (int) ((float) (x * c.width()) / d.width() + Math.cos(angle) * offset);
            int top = (int) ((float) (y * c.height()) / d.height() + Math.sin(angle) * offset);
            // Keeps the texel's RGB and scales its own alpha by the transform alpha.
            int a = (int) ((pixel >>> 24) * c.transform().alpha());
            c.graphics().fill(left, top, left + Math.max(1, step * c.width() / d.width()),
                    top + Math.max(1, step * c.height() / d.height()), (a << 24) | (pixel & 16777215));
        }
    }

    /**
     * One LCG step, then an xor of the high half into the low half; the low 24 bits divided by
     * 2^24 give a value in [0,1).
     */
    private static float hash(int value) {
        int x = value * 1664525 + 1013904223;
        x ^= x >>> 16;
        return (x & 16777215) / 16777216f;
    }

    private static void particles(PresentationRenderContext c, boolean orbit) {
        // Count is clamped to 1–96 and lifetime floored at 1 tick. Burst stops drawing once t
        // reaches 1, while orbit keeps running.
        int count = Math.max(1, Math.min(96, (int) number(c, "count", 16)));
        int seed = (int) number(c, "seed", 17);
        float life = Math.max(1, number(c, "lifetime", 16));
        float t = PresentationTimeline.clamp(c.tick() / life, 0, 1);
        if (!orbit && t >= 1) return;
        float radius = Math.min(c.width(), c.height()) * Math.max(.1f, Math.min(1, number(c, "radius", .6f))) / 2;
        for (int i = 0; i < count; i++) {
            // Particles are spaced evenly with up to 0.1 turn of seeded jitter, e.g. particle 4 of
            // 16 starts near a quarter turn. Orbit adds 0.08·speed radians per tick.
            float angle = ((i / (float) count) + hash(i + seed) * .1f) * 6.283185f
                    + (orbit ? c.tick() * .08f * number(c, "speed", 1) : 0);
            // Burst particles move out radius·t·speed, drop by radius·t²·gravity, and shrink from
            // 3 units while fading as 1 − t. Orbit particles twinkle with a per-index phase.
            float r = orbit ? radius : radius * t * number(c, "speed", 1);
            int x = (int) (c.width() / 2f + Math.cos(angle) * r);
            int y = (int) (c.height() / 2f + Math.sin(angle) * r + (orbit ? 0
                    : radius * t * t * number(c, "gravity", .25f)));
            // Size scales with width/160, so a 160-wide burst starts with 3-pixel particles.
            int size = Math.max(1, Math.round((orbit ? 2f : 3f * (1 - t)) * c.width() / 160f));
            int color = color(c, orbit ? .5f + .5f * (float) Math.sin(c.tick() * .1f + i) : 1 - t);
            c.graphics().fill(x, y, x + size, y + size, color);
        }
    }

    private static void ring(PresentationRenderContext c) {
        float t = progress(c);
        // The radius grows from 0.1 to 0.5 of the smaller side, times the "radius" param (at least
        // 0.2), e.g. 100x100 at t = 0.5 gives 30.
        float radius = Math.min(c.width(), c.height()) * (.1f + .4f * t) * Math.max(.2f, number(c, "radius", 1));
        int samples = 48;
        for (int i = 0; i < samples; i++) {
            float a = i * 6.283185f / samples;
            int x = (int) (c.width() / 2 + Math.cos(a) * radius), y = (int) (c.height() / 2 + Math.sin(a) * radius);
            c.graphics().fill(x, y, x + 2, y + 2, color(c, 1 - t));
        }
    }

    private BadgeEffectRenderer() {
    }
}
