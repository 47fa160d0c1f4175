package net.pelrevel.dce.core.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4588;
import net.minecraft.class_5944;

import org.joml.Matrix4f;

/**
 * Draws an arbitrary texture-space rectangle inside a GUI rectangle with a tiled fill shader.
 */
@Environment(EnvType.CLIENT)
final class GuiTiledTextureRenderer {
    static final class_2960 PROGRAM = class_2960.method_60655("cobble_npc_core", "gui_tile");
    static final class_293 FORMAT = class_290.field_1575;
    private static class_5944 shader;

    private GuiTiledTextureRenderer() {
    }

    static void setShader(class_5944 loaded) {
        shader = loaded;
    }

    static void draw(
            class_332 graphics,
            class_2960 texture,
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
        // Fails with a NullPointerException until setShader has been given a non-null program.
        class_5944 active = Objects.requireNonNull(shader, "DRM GUI tile shader is not registered");
        // Cloned so the restores in finally use the tint seen on entry, even if the returned array
        // is overwritten in between.
        float[] color = RenderSystem.getShaderColor().clone();
        graphics.method_51452();

        // Kept so the caller's shader is put back afterwards, including when drawing throws.
        class_5944 previous = RenderSystem.getShader();
        try {
            RenderSystem.disableDepthTest();
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderTexture(0, texture);
            RenderSystem.setShader(() -> active);
            // Region as fractions of the whole texture, e.g. sx=16, sw=32, sourceWidth=64 gives
            // offset 0.25 and width 0.5. Float division, so a zero source size yields Infinity or
            // NaN, not an exception.
            active.method_35785("TileRegion").method_1254(
                    (float) sx / sourceWidth,
                    (float) sy / sourceHeight,
                    (float) sw / sourceWidth,
                    (float) sh / sourceHeight);

            class_287 buffer = class_289.method_1348()
                    .method_60827(class_293.class_5596.field_27382, FORMAT);
            // Repeat counts, e.g. width 96, sw 32, scaleX 1.5 gives 96 / 48 = 2 copies across. A
            // zero sw or scale gives Infinity.
            emitQuad(buffer, graphics.method_51448().method_23760().method_23761(),
                    x, y, width, height,
                    width / (sw * scaleX), height / (sh * scaleY));
            class_286.method_43433(buffer.method_60800());
        } finally {
            // Depth test is always re-enabled, whatever it was on entry. Blend is left enabled.
            RenderSystem.enableDepthTest();
            RenderSystem.setShader(() -> previous);
            RenderSystem.setShaderColor(color[0], color[1], color[2], color[3]);
        }
    }

    static void emitQuad(
            class_4588 buffer,
            Matrix4f matrix,
            float x,
            float y,
            float width,
            float height,
            double repeatWidth,
            double repeatHeight
    ) {
        // Corners run bottom-left, bottom-right, top-right, top-left. Texture coordinates run from
        // 0 to the repeat count, not 0 to 1, with v growing downward.
        vertex(buffer, matrix, x, y + height, 0.0F, (float) repeatHeight);
        vertex(buffer, matrix, x + width, y + height, (float) repeatWidth, (float) repeatHeight);
        vertex(buffer, matrix, x + width, y, (float) repeatWidth, 0.0F);
        vertex(buffer, matrix, x, y, 0.0F, 0.0F);
    }

    private static void vertex(class_4588 buffer, Matrix4f matrix, float x, float y, float u, float v) {
        // Vertex color is always opaque white; tinting comes only from the shader color.
        buffer.method_22918(matrix, x, y, 0.0F).method_22913(u, v).method_1336(255, 255, 255, 255);
    }
}
