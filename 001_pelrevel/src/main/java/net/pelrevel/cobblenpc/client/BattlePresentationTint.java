/*
 * Darkens geometry drawn through a buffer source by the tint from BattleActorPoseContext: wrap
 * hands out per-layer vertex wrappers that scale colour channels and forward every other vertex
 * attribute unchanged.
 */
package net.pelrevel.cobblenpc.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;

/** Wraps buffer sources so that vertex colours are scaled by the current actor tint. */
@Environment(EnvType.CLIENT)
public final class BattlePresentationTint {
    public static MultiBufferSource wrap(MultiBufferSource buffers) {
        float alpha = BattleActorPoseContext.tint();
        // A tint of 1 or more needs no scaling, so the original source is returned and no wrappers
        // are made.
        if (alpha >= 1f) return buffers;
        // The tint is read once, so wrappers keep the value from wrap time; each getBuffer call
        // makes a new wrapper.
        return layer -> new TintVertex(buffers.getBuffer(layer), alpha);
    }

    @Environment(EnvType.CLIENT)
    private record TintVertex(VertexConsumer target, float alpha) implements VertexConsumer {
        /**
         * Returning this rather than target keeps chained calls like addVertex(...).setColor(...)
         * on the wrapper, so their colours stay tinted.
         */
        public VertexConsumer addVertex(float x, float y, float z) {
            target.addVertex(x, y, z);
            return this;
        }

        /**
         * With alpha 0.5, red 255 becomes Math.round(127.5) = 128.
         */
        public VertexConsumer setColor(int red, int green, int blue, int opacity) {
            // Scale the colour channels by the tint; vertex alpha is passed through.
            target.setColor(Math.round(red * alpha),
                    Math.round(green * alpha),
                    Math.round(blue * alpha),
                    opacity);
            return this;
        }

        public VertexConsumer setUv(float u, float v) {
            target.setUv(u, v);
            return this;
        }

        public VertexConsumer setUv1(int u, int v) {
            target.setUv1(u, v);
            return this;
        }

        public VertexConsumer setUv2(int light, int overlay) {
            target.setUv2(light, overlay);
            return this;
        }

        public VertexConsumer setNormal(float normalX, float normalY, float normalZ) {
            target.setNormal(normalX, normalY, normalZ);
            return this;
        }
    }

    private BattlePresentationTint() {
    }
}
