// Stand-in for Minecraft's RenderType: a named render state (vertex format, mode and texture); nothing is set up.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();

    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final ResourceLocation texture;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, ResourceLocation texture) {
        this.name = name;
        this.format = format;
        this.mode = mode;
        this.texture = texture;
    }

    /** A custom render type; setup and clear run around a draw, which never happens here. */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        this(name, format, mode, null);
    }

    private static RenderType of(String name, VertexFormat format, VertexFormat.Mode mode, ResourceLocation texture) {
        return CACHE.computeIfAbsent(name + (texture == null ? "" : "[" + texture + "]"), key -> new RenderType(name, format, mode, texture));
    }

    public static RenderType solid() {
        return of("solid", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, null);
    }

    public static RenderType cutout() {
        return of("cutout", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, null);
    }

    public static RenderType translucent() {
        return of("translucent", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, null);
    }

    public static RenderType lines() {
        return of("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, null);
    }

    public static RenderType gui() {
        return of("gui", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, null);
    }

    public static RenderType debugQuads() {
        return of("debug_quads", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, null);
    }

    public static RenderType debugFilledBox() {
        return of("debug_filled_box", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLE_STRIP, null);
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return of("entity_solid", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return of("entity_cutout", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return of("entity_cutout_no_cull", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return of("entity_translucent", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return of("entity_translucent_emissive", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, texture);
    }

    public static RenderType text(ResourceLocation texture) {
        return of("text", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS, texture);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public String toString() {
        return name + (texture == null ? "" : "[" + texture + "]");
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RenderType type && type.name.equals(name) && Objects.equals(type.texture, texture);
    }
}
