// Stand-in for Minecraft's ShaderInstance: a named shader program; nothing is compiled.
package net.minecraft.client.renderer;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final java.util.Map<String, com.mojang.blaze3d.shaders.AbstractUniform> uniforms = new java.util.HashMap<>();

    public ShaderInstance(String name) {
        this.name = name;
    }

    /**
     * A program named by id. The stand-in compiles no program, so its definition
     * ({@code shaders/core/<path>.json}) is not read; the IOException is the real loader's.
     */
    public ShaderInstance(net.minecraft.server.packs.resources.ResourceProvider provider,
            net.minecraft.resources.ResourceLocation location, com.mojang.blaze3d.vertex.VertexFormat format)
            throws java.io.IOException {
        this.name = location.toString();
    }

    public String getName() {
        return name;
    }

    /** The named uniform, made on first use; it keeps the values set on it. */
    public com.mojang.blaze3d.shaders.AbstractUniform safeGetUniform(String name) {
        return uniforms.computeIfAbsent(name, com.mojang.blaze3d.shaders.AbstractUniform::new);
    }

    public void apply() {
    }

    public void clear() {
    }

    @Override
    public void close() {
    }
}
