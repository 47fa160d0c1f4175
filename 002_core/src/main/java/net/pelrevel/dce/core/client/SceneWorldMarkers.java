/*
 * Draws pin markers for the active position screen's camera spots and its sampled camera route
 * into the world, and records their screen positions for GUI use. `register` hooks the
 * after-entities render stage; each frame it clears the labels and edges and rebuilds them, also
 * storing the view-projection matrix and eye that `beginDrag` needs. The static state is shared
 * between that render callback and `labels`, `hit`, `hitSegment` and `beginDrag`, which all read
 * whatever the last frame stored. A runtime failure during the pass is reported to the screen and
 * leaves no labels or edges.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.scene.SceneDocument;
import net.pelrevel.dce.core.scene.SceneDocument.Vec;
import net.pelrevel.dce.core.scene.SceneTimeline;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector4f;

@Environment(EnvType.CLIENT)
final class SceneWorldMarkers {
	private static final List<Label> labels = new ArrayList<>();
	private static final List<Edge> edges = new ArrayList<>();
	/**
	 * These are captured during the last render pass; `projectedOwner` records which screen they
	 * were computed for.
	 */
	private static Matrix4f viewProjection;
	private static Vec viewEye;
	private static ScenePositionScreen projectedOwner;

	/**
	 * x and y are GUI-scaled screen coordinates, distance is the clip-space w (depth), and offset
	 * is the horizontal gap between the pin and its label.
	 */
	@Environment(EnvType.CLIENT)
	private record Label(int index, double x, double y, double distance, String text, boolean selected, int offset) {
	}

	/**
	 * The segment is the spot cursor active when the edge was sampled, and depth is the average
	 * clip w of its two ends.
	 */
	@Environment(EnvType.CLIENT)
	private record Edge(int segment, double ax, double ay, double bx, double by, double depth) {
	}

	/**
	 * Returns null until a frame has been projected for this same screen, so a drag never starts
	 * from matrices computed for another screen.
	 */
	static ScenePointDrag beginDrag(ScenePositionScreen owner, Vec point, double mouseX, double mouseY) {
		if (projectedOwner != owner || viewProjection == null) {
			return null;
		}
		Window window = Minecraft.getInstance().getWindow();
		return new ScenePointDrag(viewProjection, viewEye, point, mouseX, mouseY, window.getGuiScaledWidth(), window.getGuiScaledHeight());
	}

	static void register() {
		NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent ctx) -> {
			if (ctx.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
				return;
			}
			// Clearing before the validity checks means that once the screen is gone, `hit` and
			// `hitSegment` find nothing and `beginDrag` refuses.
			labels.clear();
			edges.clear();
			projectedOwner = null;
			ScenePositionScreen screen = ScenePositionScreen.active();
			if (screen == null || !screen.contextValid() || ctx.getPoseStack() == null) {
				return;
			}
			try {
				PoseStack stack = ctx.getPoseStack();
				Vec3 cam = ctx.getCamera().getPosition();
				viewProjection = new Matrix4f(ctx.getProjectionMatrix()).mul(ctx.getModelViewMatrix());
				viewEye = new Vec(cam.x, cam.y, cam.z);
				projectedOwner = screen;
				VertexConsumer out = Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(RenderType.debugQuads());
				SceneDocument.CameraClip clip = screen.clip();
				Minecraft client = Minecraft.getInstance();
				for (int index = 0; index < clip.spots().size(); ++index) {
					SceneDocument.Spot item = clip.spots().get(index);
					SceneDocument.Pose marker = screen.markerPose(index);
					Vec point = marker.position();
					// The `sampleStart` option shifts spot times into scene time: with start 100,
					// spot time 40 and `sampleStart` 20, sceneTick is 120. Spots falling outside
					// start..end are skipped.
					double sourceTick = clip.options().has("sampleStart") ? clip.options().get("sampleStart").getAsDouble() : 0d;
					double sceneTick = clip.start() + item.time() - sourceTick;
					// pixelSize takes the square root of distanceToSqr, so 0.16 here means markers
					// closer than 0.4 blocks are skipped.
					if (sceneTick < clip.start() || sceneTick > clip.end() || cam.distanceToSqr(point.x(), point.y(), point.z()) < 0.16d) {
						continue;
					}
					boolean active = index == screen.selection();
					pin(stack, out, point, cam, active, ctx.getProjectionMatrix().m11());
					// The point is projected from camera-relative coordinates into clip space,
					// where a w of zero or less means the point is at or behind the camera.
					Vector4f projected = new Vector4f((float) (point.x() - cam.x), (float) (point.y() - cam.y), (float) (point.z() - cam.z), 1f).mul(ctx.getModelViewMatrix()).mul(ctx.getProjectionMatrix());
					if (projected.w <= 0f) {
						continue;
					}
					double nx = projected.x / projected.w;
					double ny = projected.y / projected.w;
					// The 1.1 bound keeps labels for pins slightly past the screen edge.
					if (Math.abs(nx) > 1.1d || Math.abs(ny) > 1.1d) {
						continue;
					}
					// NDC is mapped to GUI pixels with y flipped, so nx=0, ny=0 lands at the
					// screen centre.
					double sx = (nx + 1d) * client.getWindow().getGuiScaledWidth() / 2d;
					double sy = (1d - ny) * client.getWindow().getGuiScaledHeight() / 2d;
					// The label shows a one-based index and seconds at 20 ticks each: index 0 with
					// sceneTick 50 reads "1 · 2.50s".
					String text = index + 1 + " · " + String.format(Locale.ROOT, "%.2fs", sceneTick / 20d);
					// The pin radius is converted into GUI pixels at this distance and 8 is added,
					// with a floor of 12.
					int offset = Math.max(12, (int) Math.ceil((active ? 0.34d : 0.28d) / pixelSize(point, cam, ctx.getProjectionMatrix().m11()) / client.getWindow().getGuiScale()) + 8);
					labels.add(new Label(index, sx, sy, projected.w, text, active, offset));
				}
				List<Vec> segment = new ArrayList<>();
				// The sample count is the clip length in ticks clamped to 96..512; a 40-tick clip
				// uses 96 samples and a 1000-tick clip uses 512.
				int samples = Math.min(512, Math.max(96, (int) (clip.end() - clip.start())));
				Vector4f previous = null;
				int cursor = 0;
				double sourceStart = clip.options().has("sampleStart") ? clip.options().get("sampleStart").getAsDouble() : 0d;
				for (int index = 0; index <= samples; ++index) {
					double tick = clip.start() + (clip.end() - clip.start()) * index / (double) samples;
					// The final sample uses the largest double below end, so it sits just inside
					// the clip instead of exactly on end.
					if (index == samples) {
						tick = java.lang.Math.nextDown(clip.end());
					}
					SceneDocument.Pose pose = SceneTimeline.camera(screen.cameraDocument(), screen.origin(), tick, screen::target);
					// A missing pose breaks the route: the collected points are drawn, a new
					// segment starts, and no edge spans the gap.
					if (pose == null) {
						route(stack, out, segment, cam, ctx.getProjectionMatrix().m11());
						segment.clear();
						previous = null;
						continue;
					}
					Vec point = pose.position();
					segment.add(point);
					Vector4f projected = new Vector4f((float) (point.x() - cam.x), (float) (point.y() - cam.y), (float) (point.z() - cam.z), 1f).mul(ctx.getModelViewMatrix()).mul(ctx.getProjectionMatrix());
					double source = tick - clip.start() + sourceStart;
					// Sample times only increase, so the cursor only moves forward. It stops at
					// spots.size()-2, which maps each edge to the span starting at that spot.
					while (cursor + 1 < clip.spots().size() - 1 && clip.spots().get(cursor + 1).time() < source) {
						++cursor;
					}
					// An edge is recorded only when both of its ends are in front of the camera;
					// it is not clipped to the screen.
					if (previous != null && previous.w > 0f && projected.w > 0f) {
						double halfX = client.getWindow().getGuiScaledWidth() / 2d;
						double halfY = client.getWindow().getGuiScaledHeight() / 2d;
						edges.add(new Edge(cursor, (previous.x / previous.w + 1f) * halfX, (1f - previous.y / previous.w) * halfY, (projected.x / projected.w + 1f) * halfX, (1f - projected.y / projected.w) * halfY, (previous.w + projected.w) / 2f));
					}
					previous = projected;
				}
				route(stack, out, segment, cam, ctx.getProjectionMatrix().m11());
			} catch (RuntimeException failure) {
				screen.problem(failure);
				labels.clear();
				edges.clear();
			}
		});
	}

	/**
	 * Builds a double pyramid: a four-point ring just above the point, a top and a bottom apex,
	 * eight shaded facets, and thin outline ribbons. The selected pin is larger and warmer in
	 * colour.
	 */
	private static void pin(PoseStack stack, VertexConsumer out, Vec point, Vec3 cam, boolean active, float projectionY) {
		double radius = active ? 0.34d : 0.28d;
		Vec top = point.add(new Vec(0d, active ? 0.48d : 0.4d, 0d));
		Vec tip = point.add(new Vec(0d, active ? -0.65d : -0.54d, 0d));
		Vec[] ring = new Vec[4];
		for (int i = 0; i < 4; ++i) {
			double angle = Math.PI / 4d + i * Math.PI / 2d;
			ring[i] = point.add(new Vec(Math.cos(angle) * radius, 0.07d, Math.sin(angle) * radius));
		}
		for (int i = 0; i < 4; ++i) {
			Vec a = ring[i];
			Vec b = ring[(i + 1) % 4];
			facet(stack, out, top, b, a, cam, active);
			facet(stack, out, tip, a, b, cam, active);
		}
		for (int i = 0; i < 4; ++i) {
			Vec a = ring[i];
			Vec b = ring[(i + 1) % 4];
			for (List<Vec> path : List.of(List.of(top, a), List.of(tip, a), List.of(a, b))) {
				ribbon(stack, out, path, cam, projectionY, 0.8d, active ? 0.42f : 0.34f, active ? 0.29f : 0.33f, active ? 0.08f : 0.28f, 0.001d);
			}
		}
	}

	/**
	 * A triangle is sent as a quad with its third vertex repeated. Brightness runs from 0.57 to
	 * 1.0 by the facet normal's alignment with a fixed light direction.
	 */
	private static void facet(PoseStack stack, VertexConsumer out, Vec first, Vec second, Vec third, Vec3 cam, boolean active) {
		Vec normal = unit(cross(second.subtract(first), third.subtract(first)));
		Vec light = unit(new Vec(-0.45d, 0.8d, -0.6d));
		float brightness = (float) (0.57d + 0.43d * Math.max(0d, dot(normal, light)));
		float red = active ? 1f : 0.94f;
		float green = active ? 0.77f : 0.91f;
		float blue = active ? 0.25f : 0.80f;
		quad(stack, out, first, second, third, third, cam, red * brightness, green * brightness, blue * brightness);
	}

	/**
	 * A dark 4.5-pixel ribbon is drawn under a light 2.3-pixel one lifted slightly higher.
	 * Chevrons are placed at one third and two thirds along the route; 10 points put them at
	 * indices 3 and 6.
	 */
	private static void route(PoseStack stack, VertexConsumer out, List<Vec> points, Vec3 cam, float projection) {
		if (points.size() < 2) {
			return;
		}
		ribbon(stack, out, points, cam, projection, 4.5d, 0.08f, 0.1f, 0.13f, 0d);
		ribbon(stack, out, points, cam, projection, 2.3d, 1f, 0.82f, 0.36f, 0.002d);
		for (int i = 1; i <= 2; ++i) {
			int index = (points.size() - 1) * i / 3;
			Vec point = points.get(index);
			Vec direction = unit(point.subtract(points.get(Math.max(0, index - 1))));
			Vec toCamera = unit(new Vec(cam.x, cam.y, cam.z).subtract(point));
			Vec side = unit(cross(direction, toCamera));
			double pixel = pixelSize(point, cam, projection);
			Vec back = point.subtract(direction.scale(pixel * 9d));
			List<Vec> chevron = List.of(back.add(side.scale(pixel * 4d)), point, back.subtract(side.scale(pixel * 4d)));
			ribbon(stack, out, chevron, cam, projection, 4d, 0.08f, 0.1f, 0.13f, 0.004d);
			ribbon(stack, out, chevron, cam, projection, 2d, 1f, 0.94f, 0.7f, 0.006d);
		}
	}

	/**
	 * Draws a strip facing the camera whose width is given in screen pixels. Its side vector is
	 * perpendicular to both the local path direction and the view direction, and lift pushes the
	 * strip toward the camera so layers with a larger lift sit in front.
	 */
	private static void ribbon(PoseStack stack, VertexConsumer out, List<Vec> points, Vec3 cam, float projection, double pixels, float red, float green, float blue, double lift) {
		Vec lastLeft = null;
		Vec lastRight = null;
		for (int i = 0; i < points.size(); ++i) {
			Vec point = points.get(i);
			Vec before = points.get(Math.max(0, i - 1));
			Vec after = points.get(Math.min(points.size() - 1, i + 1));
			Vec toCamera = unit(new Vec(cam.x, cam.y, cam.z).subtract(point));
			Vec side = unit(cross(after.subtract(before), toCamera));
			Vec offset = side.scale(pixelSize(point, cam, projection) * pixels / 2d);
			Vec centre = point.add(toCamera.scale(lift));
			Vec left = centre.subtract(offset);
			Vec right = centre.add(offset);
			if (lastLeft != null) {
				quad(stack, out, lastLeft, lastRight, right, left, cam, red, green, blue);
			}
			lastLeft = left;
			lastRight = right;
		}
	}

	/**
	 * Gives the world-space size of one window pixel at the point's distance. For example,
	 * distance 10, m11 1.5 and a 1000-pixel window give 2*10/(1.5*1000)≈0.0133; the distance and
	 * m11 are each floored at 0.1.
	 */
	private static double pixelSize(Vec point, Vec3 cam, float projectionY) {
		double distance = Math.sqrt(cam.distanceToSqr(point.x(), point.y(), point.z()));
		return 2d * Math.max(0.1d, distance) / (Math.max(0.1d, Math.abs(projectionY)) * Math.max(1, Minecraft.getInstance().getWindow().getHeight()));
	}

	private static Vec cross(Vec a, Vec b) {
		return new Vec(a.y() * b.z() - a.z() * b.y(), a.z() * b.x() - a.x() * b.z(), a.x() * b.y() - a.y() * b.x());
	}

	private static double dot(Vec a, Vec b) {
		return a.x() * b.x() + a.y() * b.y() + a.z() * b.z();
	}

	private static Vec unit(Vec value) {
		double length = value.length();
		// Near-zero vectors become `ZERO` instead of being divided, so degenerate directions
		// collapse the geometry rather than producing NaN.
		return length < 1e-8d ? Vec.ZERO : value.scale(1d / length);
	}

	private static void quad(PoseStack stack, VertexConsumer out, Vec a, Vec b, Vec c, Vec d, Vec3 cam, float r, float g, float bl) {
		vertex(stack, out, a, cam, r, g, bl);
		vertex(stack, out, b, cam, r, g, bl);
		vertex(stack, out, c, cam, r, g, bl);
		vertex(stack, out, d, cam, r, g, bl);
	}

	private static void vertex(PoseStack stack, VertexConsumer out, Vec point, Vec3 cam, float r, float g, float b) {
		// Positions are written relative to the camera and pass through the current pose matrix,
		// with alpha fixed at 1.
		out.addVertex(stack.last().pose(), (float) (point.x() - cam.x), (float) (point.y() - cam.y), (float) (point.z() - cam.z)).setColor(r, g, b, 1f);
	}

	static void labels(GuiGraphics graphics, Font text) {
		Window window = Minecraft.getInstance().getWindow();
		for (Label label : labels) {
			int width = text.width(label.text()) + 12;
			// Each label goes to the right of its pin, flips to the left if it would overflow, and
			// is then clamped 4 pixels inside the window.
			int x = (int) label.x() + label.offset();
			if (x + width > window.getGuiScaledWidth() - 4) {
				x = (int) label.x() - label.offset() - width;
			}
			x = Math.max(4, Math.min(x, window.getGuiScaledWidth() - width - 4));
			int y = Math.max(4, Math.min((int) label.y() - 9, window.getGuiScaledHeight() - 20));
			graphics.fill(x, y, x + width, y + 16, 0xdb15191d);
			graphics.fill(x, y, x + 2, y + 16, label.selected() ? 0xffffc74d : 0xffbba77c);
			graphics.drawString(text, label.text(), x + 6, y + 4, label.selected() ? 0xffffd986 : 0xffe5ddcb, false);
		}
	}

	/**
	 * Finds the nearest edge within 7 GUI pixels by projecting the point onto each segment, with
	 * the projection clamped to the segment ends. Edges shorter than 0.1 pixel are skipped, near
	 * ties within 0.01 go to the smaller depth, and -1 means no hit.
	 */
	static int hitSegment(double x, double y) {
		Edge found = null;
		double bestDistance = 7d;
		for (Edge edge : edges) {
			double dx = edge.bx() - edge.ax();
			double dy = edge.by() - edge.ay();
			double length = dx * dx + dy * dy;
			if (length < 0.01d) {
				continue;
			}
			double amount = Math.max(0d, Math.min(1d, ((x - edge.ax()) * dx + (y - edge.ay()) * dy) / length));
			double distance = Math.hypot(x - edge.ax() - amount * dx, y - edge.ay() - amount * dy);
			if (distance < bestDistance || (Math.abs(distance - bestDistance) < 0.01d
					&& (found == null || edge.depth() < found.depth()))) {
				bestDistance = distance;
				found = edge;
			}
		}
		return found == null ? -1 : found.segment();
	}

	/**
	 * Among the labels whose anchor lies within 14 pixels, the one nearest the camera wins; -1
	 * means none.
	 */
	static int hit(double x, double y) {
		return labels.stream()
				.filter(label -> Math.hypot(x - label.x(), y - label.y()) <= 14d)
				.min(Comparator.comparingDouble(Label::distance))
				.map(Label::index)
				.orElse(-1);
	}
}
