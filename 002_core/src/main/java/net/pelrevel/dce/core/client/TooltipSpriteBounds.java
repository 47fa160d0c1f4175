/*
 * Clips tooltip geometry to the visible part of the sprites it uses. add records each sprite once
 * and finds its opaque pixel bounds across all unique animation frames, cached per sprite
 * contents. It turns them into a UV rectangle inside the sprite's atlas area. clip takes a polygon
 * face, finds the first recorded sprite whose UV area contains every vertex, and cuts the face to
 * that opaque rectangle with four half-plane passes, interpolating position and UV together.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;

@Environment(EnvType.CLIENT)
final class TooltipSpriteBounds {
    @Environment(EnvType.CLIENT)
    record Pixels(int left, int top, int right, int bottom) {
        boolean empty() {
            return right <= left || bottom <= top;
        }
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    interface Transparent {
        /**
         * True when the pixel of the given frame is transparent.
         */
        boolean at(int frame, int x, int y);
    }

    @Environment(EnvType.CLIENT)
    record Point(double x, double y, double z, double u, double v) {
        /**
         * Linear interpolation of all five coordinates; t = 0 gives this point and t = 1 gives
         * other.
         */
        Point between(Point other, double t) {
            return new Point(x + (other.x - x) * t, y + (other.y - y) * t,
                    z + (other.z - z) * t, u + (other.u - u) * t, v + (other.v - v) * t);
        }
    }

    @Environment(EnvType.CLIENT)
    record Region(double u0, double v0, double u1, double v1,
                  double left, double top, double right, double bottom, boolean empty) {}

    /**
     * Weak keys let entries go once the sprite contents are no longer referenced elsewhere.
     */
    private static final Map<SpriteContents, Pixels> CACHE = new WeakHashMap<>();

    /**
     * Identity set: each sprite object is handled once per instance of this class.
     */
    private final Set<TextureAtlasSprite> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<Region> regions = new ArrayList<>();

    /**
     * Union of opaque pixels over the given frames. Starting from an inverted rectangle (left =
     * width, right = 0) makes the result empty when no pixel is opaque. For example, a 16x16
     * sprite opaque only at x 3..5, y 2 gives (3, 2, 6, 3).
     */
    static Pixels scan(int width, int height, int[] frames, Transparent alpha) {
        int left = width;
        int top = height;
        int right = 0;
        int bottom = 0;
        for (int frame : frames) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (!alpha.at(frame, x, y)) {
                        left = Math.min(left, x);
                        top = Math.min(top, y);
                        right = Math.max(right, x + 1);
                        bottom = Math.max(bottom, y + 1);
                    }
                }
            }
        }
        return new Pixels(left, top, right, bottom);
    }

    void add(TextureAtlasSprite sprite) {
        if (sprite == null || !seen.add(sprite)) return;
        // Failures while reading the sprite are swallowed; the sprite stays seen without a region,
        // so clip returns null for its faces.
        try {
            SpriteContents content = sprite.contents();
            int width = content.width();
            int height = content.height();
            Pixels pixels = CACHE.get(content);
            if (pixels == null) {
                int[] frames = content.getUniqueFrames().toArray();
                // Skip invalid or oversized sprites instead of scanning them.
                if (width <= 0 || height <= 0 || (long) width * height * Math.max(1, frames.length) > (1 << 24)) return;
                pixels = scan(width, height, frames, content::isTransparent);
                CACHE.put(content, pixels);
            }
            double u0 = sprite.getU0();
            double u1 = sprite.getU1();
            double v0 = sprite.getV0();
            double v1 = sprite.getV1();
            // Pixel bounds map linearly into the sprite's UV span. For example, u0 0.5, u1 0.5625,
            // width 16 and left 4 give a left UV of 0.515625.
            regions.add(new Region(u0, v0, u1, v1,
                    u0 + (u1 - u0) * pixels.left / width,
                    v0 + (v1 - v0) * pixels.top / height,
                    u0 + (u1 - u0) * pixels.right / width,
                    v0 + (v1 - v0) * pixels.bottom / height,
                    pixels.empty()));
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    boolean isEmpty() {
        return regions.isEmpty();
    }

    /**
     * Returns null when no region covers every vertex, an empty list for a fully transparent
     * sprite, and otherwise the clipped polygon. Non-finite UVs never match, and a 1e-7 tolerance
     * accepts vertices on the area's edge. When areas overlap, the first region added wins.
     */
    List<Point> clip(List<Point> face) {
        for (Region region : regions) {
            // Only faces whose UVs lie entirely within a known sprite are clipped.
            if (face.stream().anyMatch(p -> !Double.isFinite(p.u) || !Double.isFinite(p.v)
                    || p.u < region.u0 - 1.0E-7 || p.u > region.u1 + 1.0E-7
                    || p.v < region.v0 - 1.0E-7 || p.v > region.v1 + 1.0E-7)) {
                continue;
            }
            return region.empty ? List.of() : clip(face, region);
        }
        return null;
    }

    /**
     * Sutherland–Hodgman clipping against the opaque edges in the order left, right, top, bottom,
     * with distance positive inside. Once the polygon lies wholly outside an edge it becomes empty
     * and the loop stops early.
     */
    static List<Point> clip(List<Point> face, Region region) {
        List<Point> result = face;
        for (int edge = 0; edge < 4 && !result.isEmpty(); edge++) {
            List<Point> output = new ArrayList<>();
            Point previous = result.get(result.size() - 1);
            double before = distance(previous, region, edge);
            for (Point current : result) {
                double after = distance(current, region, edge);
                // When an edge is crossed, the new vertex sits at t = before / (before - after);
                // distances 2 and -1 give t = 2/3.
                if ((before >= 0.0) != (after >= 0.0)) output.add(previous.between(current, before / (before - after)));
                if (after >= 0.0) output.add(current);
                previous = current;
                before = after;
            }
            result = output;
        }
        return result;
    }

    /**
     * Signed distance of a vertex's UV from one edge of the opaque rectangle, non-negative on the
     * inside.
     */
    private static double distance(Point p, Region r, int edge) {
        return switch (edge) {
            case 0 -> p.u - r.left;
            case 1 -> r.right - p.u;
            case 2 -> p.v - r.top;
            default -> r.bottom - p.v;
        };
    }
}
