/*
 * Fills a GUI rectangle by repeating one sub-rectangle of a texture, using a custom shader program
 * whose instance must be supplied through setShader before draw is called. draw flushes pending
 * GUI geometry, sets blend, texture, colour and the TileRegion uniform, and emits a single quad.
 * The quad's UVs count repeats rather than texture positions, and TileRegion gives the source
 * rectangle as fractions of the full texture. The finally block puts back the previous shader and
 * the colour captured on entry, and turns depth testing back on.
 */
package net.pelrevel.dce.core.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.gui.GuiGraphics;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/**
 * Draws an arbitrary texture-space rectangle inside a GUI rectangle with a tiled fill shader.
 */
@Environment(EnvType.CLIENT)
final class GuiTiledTextureRenderer {
    static final ResourceLocation PROGRAM = ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "gui_tile");
    static final VertexFormat FORMAT = DefaultVertexFormat.POSITION_TEX_COLOR;
    /**
     * Stays null until setShader runs; draw then fails fast with the message given in
     * requireNonNull.
     */
    private static ShaderInstance shader;

    private GuiTiledTextureRenderer() {
    }

    static void setShader(ShaderInstance loaded) {
        shader = loaded;
    }

    static void draw(
            GuiGraphics graphics,
            ResourceLocation texture,
            int x,
            int y,
            int width,
            int height,
            int sx,
            int sy,
            int sw,
            int sh,
            int sourceWidth,
            int sourceHeight,
            double scaleX,
            double scaleY
    ) {
        // The active colour is cloned so the values restored in finally are the ones seen on
        // entry, even if the returned array is later changed.
        ShaderInstance active = Objects.requireNonNull(shader, "DRM GUI tile shader is not registered");
        float[] color = RenderSystem.getShaderColor().clone();
        // Flushing first makes batched GUI draws land before this immediate quad, which keeps the
        // layering order.
        graphics.flush();

        ShaderInstance previous = RenderSystem.getShader();
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderTexture(0, texture);
            RenderSystem.setShader(() -> active);
            // Source size and source region are in pixels. For example, sx 16 and sw 32 on a
            // 64-wide texture give an x offset of 0.25 and a width of 0.5. A zero sourceWidth or
            // sourceHeight gives infinite or NaN floats rather than an exception.
            active.safeGetUniform("TileRegion").set(
                    (float) sx / sourceWidth,
                    (float) sy / sourceHeight,
                    (float) sw / sourceWidth,
                    (float) sh / sourceHeight);

            BufferBuilder buffer = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, FORMAT);
            // Repeat count is the target size over the scaled source size. For example, width 64,
            // sw 16 and scaleX 2.0 give 64 / 32 = 2.0 horizontal repeats.
            emitQuad(buffer, graphics.pose().last().pose(),
                    x, y, width, height,
                    width / (sw * scaleX), height / (sh * scaleY));
            BufferUploader.drawWithShader(buffer.buildOrThrow());
        } finally {
            // Depth testing is always re-enabled, whatever its state was before draw.
            RenderSystem.enableDepthTest();
            RenderSystem.setShader(() -> previous);
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
        }
    }

    static void emitQuad(
            VertexConsumer buffer,
            Matrix4f matrix,
            float x,
            float y,
            float width,
            float height,
            double repeatWidth,
            double repeatHeight
    ) {
        // Vertices run bottom-left, bottom-right, top-right, top-left. v goes from 0 at the top
        // edge to repeatHeight at the bottom, and u goes from 0 to repeatWidth.
        vertex(buffer, matrix, x, y + height, 0.0F, (float) repeatHeight);
        vertex(buffer, matrix, x + width, y + height, (float) repeatWidth, (float) repeatHeight);
        vertex(buffer, matrix, x + width, y, (float) repeatWidth, 0.0F);
        vertex(buffer, matrix, x, y, 0.0F, 0.0F);
    }

    private static void vertex(VertexConsumer buffer, Matrix4f matrix, float x, float y, float u, float v) {
        // Vertex colour is fixed at opaque white, so any tint comes only from the shader colour
        // set in draw.
        buffer.addVertex(matrix, x, y, 0.0F).setUv(u, v).setColor(255, 255, 255, 255);
    }
}
