/*
 * Callers register screen-space quads with clear and quad, then ask pick for the hit under a point
 * or edges for one cube's outline. Each quad is tested as triangle a-b-c and then a-c-d using
 * barycentric weights. The weights also interpolate depth and, for shell quads, texture
 * coordinates into a 64 by 32 grid that is checked with the solid predicate. pick keeps the hit
 * with the largest depth, and prefers cube hits over shell hits when depths are within EPSILON.
 */
package net.pelrevel.cobblenpc;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.IntPredicate;

/** CPU picking of the front-most cube or shell texel under a screen point. */
public final class PokeBallSurface {
    /**
     * triangle and pick treat any negative cube index as shell.
     */
    public static final int SHELL = -1;
    private static final double EPSILON = 1.0E-5;
    public record Vertex(float x, float y, float z, float u, float v) {}
    public record Hit(int cube, int pixel, double depth) {}
    private record Quad(int cube, Vertex a, Vertex b, Vertex c, Vertex d) {}
    private final List<Quad> quads = new ArrayList<>();

    public void clear() {
        quads.clear();
    }
    public void quad(int cube, Vertex a, Vertex b, Vertex c, Vertex d) {
        quads.add(new Quad(cube, a, b, c, d));
    }

    /**
     * Returns null when nothing is hit. If a cube hit at depth 0.5 is held, a shell hit at
     * 0.500003 does not replace it, but a cube hit at 0.499998 would replace a held shell hit at
     * 0.5.
     */
    public Hit pick(double x, double y, IntPredicate solid) {
        Hit best = null;
        for (Quad quad : quads) {
            Hit hit = triangle(quad.cube, quad.a, quad.b, quad.c, x, y, solid);
            if (hit == null) hit = triangle(quad.cube, quad.a, quad.c, quad.d, x, y, solid);
            if (hit != null && (best == null
                    || hit.depth > best.depth && !(hit.cube < 0 && best.cube >= 0 && hit.depth - best.depth < EPSILON)
                    || Math.abs(hit.depth - best.depth) < EPSILON && hit.cube >= 0))
                best = hit;
        }
        return best;
    }

    public void edges(int cube, BiConsumer<Vertex, Vertex> draw) {
        for (Quad quad : quads) {
            if (quad.cube != cube) continue;
            draw.accept(quad.a, quad.b);
            draw.accept(quad.b, quad.c);
            draw.accept(quad.c, quad.d);
            draw.accept(quad.d, quad.a);
        }
    }

    /**
     * area is twice the signed screen area, and edge-on triangles are skipped. Weights slightly
     * below zero still count, so points on shared edges are not missed.
     */
    private static Hit triangle(int cube, Vertex a, Vertex b, Vertex c, double x, double y, IntPredicate solid) {
        double bx = b.x - a.x;
        double by = b.y - a.y;
        double cx = c.x - a.x;
        double cy = c.y - a.y;
        double area = bx * cy - by * cx;
        if (Math.abs(area) < EPSILON) return null;
        double mx = x - a.x;
        double my = y - a.y;
        double w1 = (mx * cy - my * cx) / area;
        double w2 = (bx * my - by * mx) / area;
        double w0 = 1.0 - w1 - w2;
        if (w0 < -EPSILON || w1 < -EPSILON || w2 < -EPSILON) return null;
        double depth = w0 * a.z + w1 * b.z + w2 * c.z;
        if (cube >= 0) return new Hit(cube, -1, depth);
        int u = texel(w0 * a.u + w1 * b.u + w2 * c.u, 64);
        int v = texel(w0 * a.v + w1 * b.v + w2 * c.v, 32);
        // Row-major index in 0..2047; u 10 and v 3 give 202.
        int pixel = v * 64 + u;
        return solid.test(pixel) ? new Hit(-1, pixel, depth) : null;
    }
    /**
     * Clamps so that uv of exactly 1.0 maps to the last texel: 1.0 × 64 = 64, which becomes 63.
     */
    private static int texel(double uv, int size) {
        return Math.max(0, Math.min(size - 1, (int) Math.floor(uv * size)));
    }
}
