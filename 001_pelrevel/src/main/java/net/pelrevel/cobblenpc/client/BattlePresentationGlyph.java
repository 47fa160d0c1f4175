/*
 * Draws a two-letter versus mark from two fixed polygons in unit space. Each polygon is split into
 * triangles once, at class load, by ear clipping. draw emits each polygon twice: first enlarged by
 * 13% about the rectangle's centre in an outline tone that keeps color's alpha, then at normal
 * size in color, so the fill covers the inner part of the outline.
 */
package net.pelrevel.cobblenpc.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/** Concave V and S glyph geometry with outline. */
final class BattlePresentationGlyph {
	private static final float[] V = triangulate(new float[][]{
			{.010f,.130f},{.170f,.130f},{.230f,.650f},{.420f,.070f},{.600f,.070f},{.320f,.940f},{.140f,.940f}});
	private static final float[] S = triangulate(new float[][]{
			{.980f,.120f},{.610f,.120f},{.490f,.520f},{.770f,.560f},{.720f,.760f},{.410f,.760f},{.350f,.940f},
			{.870f,.940f},{.990f,.420f},{.710f,.380f},{.740f,.290f},{.940f,.290f}});

	static void draw(GuiGraphics context, int x, int y, int w, int h, int color) {
		VertexConsumer vertices = context.bufferSource().getBuffer(RenderType.gui());
		Matrix4f pose = context.pose().last().pose(); int outline = color & 0xff000000 | 0x0080A10;
		emit(vertices, pose, V, x, y, w, h, outline, 1.13f); emit(vertices, pose, V, x, y, w, h, color, 1f);
		emit(vertices, pose, S, x, y, w, h, outline, 1.13f); emit(vertices, pose, S, x, y, w, h, color, 1f);
	}

	private static void emit(VertexConsumer vertices, Matrix4f pose, float[] triangles, int x, int y, int w, int h, int color, float scale) {
		for (int i = 0; i < triangles.length; i += 6) {
			// Each triangle is sent as four vertices in the order a, c, b, b, repeating the last
			// corner; six floats make up each triangle.
			vertex(vertices, pose, triangles[i], triangles[i + 1], x, y, w, h, color, scale);
			vertex(vertices, pose, triangles[i + 4], triangles[i + 5], x, y, w, h, color, scale);
			vertex(vertices, pose, triangles[i + 2], triangles[i + 3], x, y, w, h, color, scale);
			vertex(vertices, pose, triangles[i + 2], triangles[i + 3], x, y, w, h, color, scale);
		}
	}

	private static void vertex(VertexConsumer out, Matrix4f pose, float px, float py, int x, int y, int w, int h, int color, float scale) {
		// Scales the unit point about (0.5, 0.5) and then maps it into the rectangle: with scale
		// 1.13, a point at 0.1 lands at 0.5 − 0.4·1.13 = 0.048.
		out.addVertex(pose, x + ((px - .5f) * scale + .5f) * w, y + ((py - .5f) * scale + .5f) * h, 0f)
			.setColor(color);
	}

	/**
	 * Twice the signed area of triangle abc: positive for one winding, negative for the other, and
	 * zero when the points are collinear.
	 */
	private static float cross(float[] a, float[] b, float[] c) {
		return (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
	}

	private static float[] triangulate(float[][] points) {
		List<Integer> ring = new ArrayList<>();
		float area = 0f;
		for (int i = 0; i < points.length; i++) {
			float[] a = points[i], b = points[(i + 1) % points.length];
			area += a[0] * b[1] - b[0] * a[1];
		}
		// The shoelace sum's sign decides whether the points are walked forwards or backwards, so
		// the ring always has positive winding and convex corners give a positive cross.
		for (int i = 0; i < points.length; i++) ring.add(area > 0f ? i : points.length - 1 - i);
		// n points yield n−2 triangles of six floats each, e.g. the 7 V points give 30 floats.
		float[] result = new float[(points.length - 2) * 6]; int write = 0;
		while (ring.size() > 2) {
			boolean clipped = false;
			for (int i = 0; i < ring.size(); i++) {
				float[] a = points[ring.get((i + ring.size() - 1) % ring.size())], b = points[ring.get(i)], c = points[ring.get((i + 1) % ring.size())];
				// Reflex and nearly straight corners cannot be ears.
				if (cross(a, b, c) <= 1e-6f) continue;
				boolean contains = false;
				for (int index : ring) {
					float[] p = points[index];
					// Any other vertex inside or on the candidate triangle rules it out.
					if (p != a && p != b && p != c && cross(a, b, p) >= 0f && cross(b, c, p) >= 0f && cross(c, a, p) >= 0f) { contains = true; break; }
				}
				if (contains) continue;
				for (float[] p : new float[][]{a, b, c}) { result[write++] = p[0]; result[write++] = p[1]; }
				ring.remove(i); clipped = true; break;
			}
			// Thrown when a full pass finds no ear, which makes class initialisation fail.
			if (!clipped) throw new IllegalStateException("Invalid presentation glyph polygon");
		}
		return result;
	}
	private BattlePresentationGlyph() {}
}
