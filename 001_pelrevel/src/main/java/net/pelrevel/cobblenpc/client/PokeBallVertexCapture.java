package net.pelrevel.cobblenpc.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.cobblenpc.PokeBallSurface;
import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Forwards every call to output unchanged. Vertices passed through addVertex are also recorded
 * on surface under the cube id.
 */
@Environment(EnvType.CLIENT)
final class PokeBallVertexCapture implements VertexConsumer {
    private final VertexConsumer output;
    private final PokeBallSurface surface;
    private final int cube;
    /**
     * A new Vertex is created for each call, so reusing this array never changes vertices already
     * handed to surface.
     */
    private final PokeBallSurface.Vertex[] quad = new PokeBallSurface.Vertex[4];
    private int index;

    PokeBallVertexCapture(VertexConsumer output, PokeBallSurface surface, int cube) {
        this.output = output;
        this.surface = surface;
        this.cube = cube;
    }

    @Override
    public void addVertex(float x, float y, float z, int color,
                             float u, float v, int overlay, int light,
                             float normalX, float normalY, float normalZ) {
        output.addVertex(x, y, z, color, u, v, overlay, light, normalX, normalY, normalZ);
        // Only this call is recorded. Vertices built through addVertex and the other setters
        // are forwarded but never captured.
        quad[index++] = new PokeBallSurface.Vertex(x, y, z, u, v);
        // index carries over between calls. A stream whose length is not a multiple of four would
        // shift every later quad.
        if (index == quad.length) {
            // Every four vertices form a quad that is recorded on the surface.
            surface.quad(cube, quad[0], quad[1], quad[2], quad[3]);
            index = 0;
        }
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        output.addVertex(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        output.setColor(r, g, b, a);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        output.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        output.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        output.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        output.setNormal(x, y, z);
        return this;
    }
}
