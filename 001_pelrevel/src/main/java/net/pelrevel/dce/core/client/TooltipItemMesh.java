/*
 * Captures whatever an item renderer writes by acting as a MultiBufferSource that hands out one
 * Collector per render type. Each Collector stores vertices as double-precision Vertex records and
 * widens the shared min/max box as it goes. bounds() then fits a centre and radius, either over
 * all geometry or, when sprite bounds were recorded, over the clipped visible parts of quads, and
 * caches that fit until another vertex arrives. replay() pushes every stored vertex out to a real
 * buffer source, centred on the fit, scaled to radius 0.5 and transformed by the current pose.
 */
package net.pelrevel.dce.core.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * An item's mesh captured as plain {@code double} geometry.
 *
 * <p>The captured {@link Vertex} values are kept per render type, fitted to a sphere of radius 0.5 and
 * later replayed. When sprite bounds are known, only the visible atlas texels count toward the fit.
 */
final class TooltipItemMesh implements MultiBufferSource {
    /**
     * Upper limit of 262144 vertices, summed across every render type; addVertex throws once the
     * running count passes it.
     */
    private static final int MAX_VERTICES = 1 << 18;

    /**
     * Insertion-ordered, so replay emits render types in the order they were first requested.
     */
    private final Map<RenderType, Collector> batches = new LinkedHashMap<>();
    final TooltipSpriteBounds sprites = new TooltipSpriteBounds();
    private int vertexCount;
    private Bounds fittedBounds;
    /**
     * Running axis-aligned box over every captured vertex; starting at opposite infinities lets
     * the first vertex set both ends.
     */
    private double minX = Double.POSITIVE_INFINITY;
    private double minY = minX;
    private double minZ = minX;
    private double maxX = Double.NEGATIVE_INFINITY;
    private double maxY = maxX;
    private double maxZ = maxX;

    /**
     * Repeated requests for one render type return the same Collector, so a renderer that asks
     * again keeps appending to one batch.
     */
    @Override
    public VertexConsumer getBuffer(RenderType type) { return batches.computeIfAbsent(type, ignored -> new Collector()); }

    boolean isEmpty() { return vertexCount == 0; }

    record Bounds(double x, double y, double z, double radius) {}

    Bounds bounds() {
        // The fit is cached, and addVertex clears the cache, so it is recomputed only after new
        // geometry arrives.
        if (fittedBounds == null) fittedBounds = sprites.isEmpty() ? geometryBounds() : visibleBounds();
        return fittedBounds;
    }

    private Bounds geometryBounds() {
        // With nothing captured the min/max fields are still infinite, so a zero sphere is
        // returned instead of computing with them.
        if (isEmpty()) return new Bounds(0, 0, 0, 0);
        double x = (minX + maxX) / 2;
        double y = (minY + maxY) / 2;
        double z = (minZ + maxZ) / 2;
        // The centre is the box midpoint and the radius is the distance to the farthest vertex; a
        // flat square from (0,0,0) to (1,1,0) gives centre (0.5,0.5,0) and radius about 0.707.
        double radiusSquared = 0;
        for (Collector batch : batches.values()) {
            for (Vertex v : batch.vertices) {
                double dx = v.x - x;
                double dy = v.y - y;
                double dz = v.z - z;
                radiusSquared = Math.max(radiusSquared, dx * dx + dy * dy + dz * dz);
            }
        }
        return new Bounds(x, y, z, Math.sqrt(radiusSquared));
    }

    private record Position(double x, double y, double z) {}

    /**
     * Corners are sorted by x, then y, then z, so two quads over the same four positions compare
     * equal whatever their vertex order or UVs, letting duplicate faces be merged.
     */
    private record Face(List<Position> corners) {
        static Face of(List<TooltipSpriteBounds.Point> points) {
            return new Face(points.stream().map(p -> new Position(p.x(), p.y(), p.z()))
                    .sorted(Comparator.comparingDouble(Position::x).thenComparingDouble(Position::y)
                            .thenComparingDouble(Position::z))
                    .toList());
        }
    }

    private record Quad(Face face, List<TooltipSpriteBounds.Point> points) {}

    private Bounds visibleBounds() {
        List<Quad> quads = new ArrayList<>();
        List<TooltipSpriteBounds.Point> points = new ArrayList<>();
        Map<Face, List<TooltipSpriteBounds.Point>> visible = new LinkedHashMap<>();
        for (var entry : batches.entrySet()) {
            Collector batch = entry.getValue();
            RenderType type = entry.getKey();
            // A null render type is handled as a textured quad batch.
            boolean quadMode = type == null || type.mode() == VertexFormat.Mode.QUADS;
            boolean texturedSurface = type == null || isSurfaceFormat(type.format());
            int count = batch.vertices.size();
            // Vertices are grouped in fours; a trailing group of fewer than four, or any group
            // from a non-quad mode, goes straight into the point set without clipping.
            for (int start = 0; start < count; start += 4) {
                List<TooltipSpriteBounds.Point> face = new ArrayList<>();
                for (int i = start; i < Math.min(start + 4, count); i++) {
                    Vertex v = batch.vertices.get(i);
                    face.add(new TooltipSpriteBounds.Point(v.x, v.y, v.z, v.u, v.v));
                }
                if (quadMode && face.size() == 4) {
                    Face key = Face.of(face);
                    quads.add(new Quad(key, face));
                    // Only surface formats, meaning those carrying a normal element, are clipped
                    // against the sprite bounds; a null result records nothing for the face.
                    List<TooltipSpriteBounds.Point> clipped = texturedSurface ? sprites.clip(face) : null;
                    if (clipped != null) visible.computeIfAbsent(key, ignored -> new ArrayList<>()).addAll(clipped);
                } else {
                    points.addAll(face);
                }
            }
        }
        // Each distinct face counts once, by its clipped visible points when it has any.
        HashSet<Face> included = new HashSet<>();
        // The first occurrence of each face decides what it contributes. A list from clipping is
        // used even when empty, which drops the face. A face with no such list falls back to its
        // four raw corners.
        for (Quad quad : quads) if (included.add(quad.face)) points.addAll(visible.getOrDefault(quad.face, quad.points));
        // If every face clipped to nothing and there were no loose points, the fit collapses to a
        // zero sphere.
        if (points.isEmpty()) return new Bounds(0, 0, 0, 0);
        double loX = Double.POSITIVE_INFINITY;
        double loY = loX;
        double loZ = loX;
        double hiX = Double.NEGATIVE_INFINITY;
        double hiY = hiX;
        double hiZ = hiX;
        for (TooltipSpriteBounds.Point p : points) {
            loX = Math.min(loX, p.x()); loY = Math.min(loY, p.y()); loZ = Math.min(loZ, p.z());
            hiX = Math.max(hiX, p.x()); hiY = Math.max(hiY, p.y()); hiZ = Math.max(hiZ, p.z());
        }
        double x = (loX + hiX) / 2;
        double y = (loY + hiY) / 2;
        double z = (loZ + hiZ) / 2;
        double radius = 0;
        for (TooltipSpriteBounds.Point p : points) {
            double dx = p.x() - x; double dy = p.y() - y; double dz = p.z() - z;
            radius = Math.max(radius, dx * dx + dy * dy + dz * dz);
        }
        return new Bounds(x, y, z, Math.sqrt(radius));
    }

    static boolean isSurfaceFormat(VertexFormat format) {
        return format.getElements().stream().anyMatch(element -> element.usage() == VertexFormatElement.Usage.NORMAL);
    }

    /** Replays the captured vertices, centred and scaled to radius 0.5, through the given pose. */
    void replay(MultiBufferSource target, PoseStack pose) {
        Bounds bounds = bounds();
        // Scaling maps the fitted radius to 0.5, so radius 2 gives 0.25; a radius at or below
        // 1e-9, including the empty zero sphere, keeps scale 1 to avoid dividing by zero.
        double scale = bounds.radius > 1e-9 ? 0.5 / bounds.radius : 1;
        // Normals use the inverse transpose of the pose's upper 3x3, so they stay perpendicular to
        // surfaces under non-uniform scaling.
        Matrix3f normalMatrix = new Matrix3f(pose.last().pose()).invert().transpose();
        Vector3f position = new Vector3f();
        Vector3f normal = new Vector3f();
        for (var entry : batches.entrySet()) {
            VertexConsumer out = buffer(target, entry.getKey());
            for (Vertex v : entry.getValue().vertices) {
                position.set(
                        (float) ((v.x - bounds.x) * scale),
                        (float) ((v.y - bounds.y) * scale),
                        (float) ((v.z - bounds.z) * scale));
                pose.last().pose().transformPosition(position);
                normal.set(v.nx, v.ny, v.nz);
                normalMatrix.transform(normal);
                // Near-zero normals are left as they are, since normalising them would divide by
                // almost zero.
                if (normal.lengthSquared() > 1e-9f) normal.normalize();

                out.addVertex(position.x, position.y, position.z).setColor(v.r, v.g, v.b, v.a).setUv(v.u, v.v)
                        .setUv1(v.overlayU, v.overlayV).setUv2(v.lightU, v.lightV)
                        .setNormal(normal.x, normal.y, normal.z);
            }
        }
    }

    private static VertexConsumer buffer(MultiBufferSource target, RenderType type) { return target.getBuffer(type); }

    /** A single captured vertex. */
    private static final class Vertex {
        double x;
        double y;
        double z;
        /**
         * Colour defaults to opaque white for renderers that never call setColor.
         */
        int r = 255;
        int g = 255;
        int b = 255;
        int a = 255;
        int overlayU;
        int overlayV;
        int lightU;
        int lightV;
        float u;
        float v;
        float nx;
        /** A missing normal is left pointing up. */
        float ny = 1;
        float nz;
        Map<VertexFormatElement, int[]> extra;
    }

    /**
     * Declared as an inner class so every batch updates the mesh's shared vertex count, bounds box
     * and cached fit.
     */
    private final class Collector implements VertexConsumer {
        final List<Vertex> vertices = new ArrayList<>();
        /**
         * The vertex the setters write into; setters must follow addVertex, since this is null
         * before the first vertex.
         */
        Vertex current;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // The count rises before the check, so the call for vertex 262145 throws; non-finite
            // coordinates also throw, and in both cases nothing is stored.
            if (++vertexCount > MAX_VERTICES || !Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                throw new IllegalArgumentException("Invalid or excessive tooltip model geometry");
            }
            // Any new vertex invalidates the cached fit.
            fittedBounds = null;
            current = new Vertex();
            current.x = x; current.y = y; current.z = z;
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            vertices.add(current);
            return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) { current.r = r; current.g = g; current.b = b; current.a = a; return this; }
        @Override public VertexConsumer setUv(float u, float v) { current.u = u; current.v = v; return this; }
        @Override public VertexConsumer setUv1(int u, int v) { current.overlayU = u; current.overlayV = v; return this; }
        @Override public VertexConsumer setUv2(int u, int v) { current.lightU = u; current.lightV = v; return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { current.nx = x; current.ny = y; current.nz = z; return this; }
    }
}
