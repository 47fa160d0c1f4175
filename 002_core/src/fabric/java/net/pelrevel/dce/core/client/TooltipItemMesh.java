/*
 * Captures every vertex written through it, grouped per render type, and later replays them into
 * another buffer source. The replayed geometry is recentred on a fitted bounding sphere, scaled to
 * radius 0.5 and passed through a pose. Collector calls fill the vertex lists and the running
 * min/max box, and clear the cached bounds. bounds() fits either all geometry or, once sprites
 * holds data, only the quad regions that sprites.clip keeps. replay reads bounds() first, so
 * capture must be finished before replaying.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_293;
import net.minecraft.class_296;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix3f;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
final class TooltipItemMesh implements class_4597 {
    /**
     * Cap on vertices summed over all batches; the counter rises before the check, so the
     * 262,145th method_22912 call throws.
     */
    private static final int MAX_VERTICES = 262_144;
    /**
     * Insertion order is kept, so replay emits batches in the order their render types were first
     * requested; repeated requests for one type share a Collector.
     */
    private final Map<class_1921, Collector> batches = new LinkedHashMap<>();
    final TooltipSpriteBounds sprites = new TooltipSpriteBounds();
    private int vertexCount;
    /**
     * Cached result of bounds(); every new vertex clears it.
     */
    private Bounds fittedBounds;
    /**
     * Running box over every recorded vertex, seeded with infinities so the first vertex sets both
     * ends; only geometryBounds reads it.
     */
    private double minX = Double.POSITIVE_INFINITY;
    private double minY = Double.POSITIVE_INFINITY;
    private double minZ = Double.POSITIVE_INFINITY;
    private double maxX = Double.NEGATIVE_INFINITY;
    private double maxY = Double.NEGATIVE_INFINITY;
    private double maxZ = Double.NEGATIVE_INFINITY;

    @Override
    public class_4588 getBuffer(class_1921 type) {
        return batches.computeIfAbsent(type, ignored -> new Collector());
    }

    private static class_4588 buffer(class_4597 target, class_1921 type) {
        return target.getBuffer(type);
    }

    boolean isEmpty() {
        return vertexCount == 0;
    }

    @Environment(EnvType.CLIENT)
    record Bounds(double x, double y, double z, double radius) {
    }

    Bounds bounds() {
        if (fittedBounds == null) {
            fittedBounds = sprites.isEmpty() ? geometryBounds() : visibleBounds();
        }
        return fittedBounds;
    }

    /**
     * The centre is the box midpoint, not the average vertex, and the radius is the distance to
     * the farthest vertex. Vertices at x=0 and x=2 (y=z=0) give centre x=1 and radius 1, and an
     * empty mesh yields a zero sphere, which makes replay use a scale of 1.
     */
    private Bounds geometryBounds() {
        if (isEmpty()) return new Bounds(0, 0, 0, 0);
        double x = (minX + maxX) / 2.0;
        double y = (minY + maxY) / 2.0;
        double z = (minZ + maxZ) / 2.0;
        double radiusSquared = 0.0;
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

    @Environment(EnvType.CLIENT)
    private record Position(double x, double y, double z) {
    }

    /**
     * Corners are sorted by x, then y, then z, so two quads with the same four corners in any
     * winding compare equal and share one map key.
     */
    @Environment(EnvType.CLIENT)
    private record Face(List<Position> corners) {
        static Face of(List<TooltipSpriteBounds.Point> points) {
            return new Face(points.stream()
                    .map(p -> new Position(p.x(), p.y(), p.z()))
                    .sorted(Comparator.comparingDouble(Position::x)
                            .thenComparingDouble(Position::y)
                            .thenComparingDouble(Position::z))
                    .toList());
        }
    }

    @Environment(EnvType.CLIENT)
    private record Quad(Face face, List<TooltipSpriteBounds.Point> points) {
    }

    /**
     * Splits each batch into runs of four vertices in emission order. Full runs in quad mode
     * become faces whose clipped points are gathered per face, while short trailing runs and runs
     * from other modes add all their points directly. A null render type counts as a textured quad
     * batch.
     */
    private Bounds visibleBounds() {
        List<Quad> quads = new ArrayList<>();
        List<TooltipSpriteBounds.Point> points = new ArrayList<>();
        Map<Face, List<TooltipSpriteBounds.Point>> visible = new LinkedHashMap<>();
        for (Map.Entry<class_1921, Collector> entry : batches.entrySet()) {
            Collector batch = entry.getValue();
            class_1921 type = entry.getKey();
            boolean quadMode = type == null || type.method_23033() == class_293.class_5596.field_27382;
            boolean texturedSurface = type == null || isSurfaceFormat(type.method_23031());
            int count = batch.vertices.size();
            for (int start = 0; start < count; start += 4) {
                List<TooltipSpriteBounds.Point> face = new ArrayList<>();
                for (int i = start; i < Math.min(start + 4, count); i++) {
                    Vertex v = batch.vertices.get(i);
                    face.add(new TooltipSpriteBounds.Point(v.x, v.y, v.z, v.u, v.v));
                }
                if (quadMode && face.size() == 4) {
                    Face key = Face.of(face);
                    quads.add(new Quad(key, face));
                    // clip is only tried for formats that isSurfaceFormat accepts. A null result
                    // lets the face fall back to its corners, whereas an empty list stores an
                    // empty entry, so that face contributes no points.
                    List<TooltipSpriteBounds.Point> clipped = texturedSurface ? sprites.clip(face) : null;
                    if (clipped != null) {
                        // Duplicate faces, even across batches, pool their clipped points under
                        // one key.
                        visible.computeIfAbsent(key, ignored -> new ArrayList<>()).addAll(clipped);
                    }
                } else {
                    points.addAll(face);
                }
            }
        }
        // Each distinct face contributes once: its clipped visible points if any, otherwise its corners.
        HashSet<Face> included = new HashSet<>();
        for (Quad quad : quads) {
            if (included.add(quad.face)) {
                points.addAll(visible.getOrDefault(quad.face, quad.points));
            }
        }
        if (points.isEmpty()) return new Bounds(0, 0, 0, 0);
        double loX = Double.POSITIVE_INFINITY;
        double loY = Double.POSITIVE_INFINITY;
        double loZ = Double.POSITIVE_INFINITY;
        double hiX = Double.NEGATIVE_INFINITY;
        double hiY = Double.NEGATIVE_INFINITY;
        double hiZ = Double.NEGATIVE_INFINITY;
        for (TooltipSpriteBounds.Point p : points) {
            loX = Math.min(loX, p.x());
            loY = Math.min(loY, p.y());
            loZ = Math.min(loZ, p.z());
            hiX = Math.max(hiX, p.x());
            hiY = Math.max(hiY, p.y());
            hiZ = Math.max(hiZ, p.z());
        }
        double x = (loX + hiX) / 2.0;
        double y = (loY + hiY) / 2.0;
        double z = (loZ + hiZ) / 2.0;
        double radius = 0.0;
        for (TooltipSpriteBounds.Point p : points) {
            double dx = p.x() - x;
            double dy = p.y() - y;
            double dz = p.z() - z;
            radius = Math.max(radius, dx * dx + dy * dy + dz * dz);
        }
        return new Bounds(x, y, z, Math.sqrt(radius));
    }

    /**
     * Decides whether visibleBounds clips a batch: true when any element of the format's
     * method_1357 list has comp_2845 equal to class_296.class_298.field_1635; other formats keep
     * their full quad corners.
     */
    static boolean isSurfaceFormat(class_293 format) {
        return format.method_1357().stream()
                .anyMatch(e -> e.comp_2845() == class_296.class_298.field_1635);
    }

    void replay(class_4597 target, class_4587 pose) {
        Bounds bounds = bounds();
        // Maps the fitted radius to 0.5: with radius 2, scale is 0.25 and a vertex 2 units from
        // the centre ends up 0.5 from the origin before the pose. A radius of 1e-9 or less keeps
        // scale 1 to avoid dividing by zero.
        double scale = bounds.radius > 1.0e-9 ? 0.5 / bounds.radius : 1.0;
        // Normals go through the inverse transpose of the upper 3x3 of the pose's method_23761
        // matrix, so they stay perpendicular to surfaces under non-uniform scaling.
        Matrix3f normalMatrix = new Matrix3f(pose.method_23760().method_23761()).invert().transpose();
        Vector3f position = new Vector3f();
        Vector3f normal = new Vector3f();
        for (Map.Entry<class_1921, Collector> entry : batches.entrySet()) {
            class_4588 out = buffer(target, entry.getKey());
            for (Vertex v : entry.getValue().vertices) {
                position.set(
                        (float) ((v.x - bounds.x) * scale),
                        (float) ((v.y - bounds.y) * scale),
                        (float) ((v.z - bounds.z) * scale)
                );
                // Recentring and scaling happen first, so the pose always receives a model about
                // one unit across.
                pose.method_23760().method_23761().transformPosition(position);
                normal.set(v.nx, v.ny, v.nz);
                normalMatrix.transform(normal);
                // A zero-length normal is left as is, since normalizing it would give NaN
                // components.
                if (normal.lengthSquared() > 1.0e-9F) normal.normalize();
                out.method_22912(position.x, position.y, position.z)
                        .method_1336(v.r, v.g, v.b, v.a)
                        .method_22913(v.u, v.v)
                        .method_60796(v.overlayU, v.overlayV)
                        .method_22921(v.lightU, v.lightV)
                        .method_22914(normal.x, normal.y, normal.z);
            }
        }
    }

    /**
     * Unset attributes keep these defaults: colour 255 on every channel, zero UV, overlay and
     * light, and normal (0, 1, 0).
     */
    @Environment(EnvType.CLIENT)
    private static final class Vertex {
        double x;
        double y;
        double z;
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
        float ny = 1.0F;
        float nz;
        Map<class_296, int[]> extra;
    }

    @Environment(EnvType.CLIENT)
    private final class Collector implements class_4588 {
        final List<Vertex> vertices = new ArrayList<>();
        Vertex current;

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            // The count rises even for a call that then throws; NaN or infinite coordinates are
            // rejected so they cannot reach the box or the bounds.
            if (++vertexCount > MAX_VERTICES || !Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                throw new IllegalArgumentException("Invalid or excessive tooltip model geometry");
            }
            fittedBounds = null;
            current = new Vertex();
            current.x = x;
            current.y = y;
            current.z = z;
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
            vertices.add(current);
            return this;
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            current.r = r;
            current.g = g;
            current.b = b;
            current.a = a;
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            current.u = u;
            current.v = v;
            return this;
        }

        @Override
        public class_4588 method_60796(int u, int v) {
            current.overlayU = u;
            current.overlayV = v;
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            current.lightU = u;
            current.lightV = v;
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            current.nx = x;
            current.ny = y;
            current.nz = z;
            return this;
        }

    }
}
