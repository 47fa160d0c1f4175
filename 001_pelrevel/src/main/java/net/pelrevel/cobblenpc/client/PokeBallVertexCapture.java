package net.pelrevel.cobblenpc.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.cobblenpc.PokeBallSurface;
import net.minecraft.class_4588;

/**
 * Forwards every call to output unchanged. Vertices passed through method_23919 are also recorded
 * on surface under the cube id.
 */
@Environment(EnvType.CLIENT)
final class PokeBallVertexCapture implements class_4588 {
    private final class_4588 output;
    private final PokeBallSurface surface;
    private final int cube;
    /**
     * A new Vertex is created for each call, so reusing this array never changes vertices already
     * handed to surface.
     */
    private final PokeBallSurface.Vertex[] quad = new PokeBallSurface.Vertex[4];
    private int index;

    PokeBallVertexCapture(class_4588 output, PokeBallSurface surface, int cube) {
        this.output = output;
        this.surface = surface;
        this.cube = cube;
    }

    @Override
    public void method_23919(float x, float y, float z, int color,
                             float u, float v, int overlay, int light,
                             float normalX, float normalY, float normalZ) {
        output.method_23919(x, y, z, color, u, v, overlay, light, normalX, normalY, normalZ);
        // Only this call is recorded. Vertices built through method_22912 and the other setters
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
    public class_4588 method_22912(float x, float y, float z) {
        output.method_22912(x, y, z);
        return this;
    }

    @Override
    public class_4588 method_1336(int r, int g, int b, int a) {
        output.method_1336(r, g, b, a);
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        output.method_22913(u, v);
        return this;
    }

    @Override
    public class_4588 method_60796(int u, int v) {
        output.method_60796(u, v);
        return this;
    }

    @Override
    public class_4588 method_22921(int u, int v) {
        output.method_22921(u, v);
        return this;
    }

    @Override
    public class_4588 method_22914(float x, float y, float z) {
        output.method_22914(x, y, z);
        return this;
    }
}
