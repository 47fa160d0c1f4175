package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Scissor helper for code that draws under a translated or scaled pose. GuiGraphics.enableScissor
 * takes screen coordinates and ignores the pose, so a rectangle given in pose space would clip the
 * wrong area inside scaled editors and previews. push maps the rectangle through the current pose
 * first; callers release it with flush() and disableScissor() as with a plain scissor.
 */
@Environment(EnvType.CLIENT)
public final class GuiPoseScissor {
    private GuiPoseScissor() {
    }

    /**
     * Flushes what was drawn before, so it is not clipped by the new area, then pushes the pose
     * mapped rectangle. A width or height below 1 still pushes an (empty or one pixel) area, so the
     * caller's disableScissor always has something to pop.
     */
    public static void push(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.flush();
        int[] bounds = bounds(graphics.pose().last().pose(), x, y, width, height);
        graphics.enableScissor(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    /**
     * Screen bounds {minX, minY, maxX, maxY} of the rectangle under the given pose. All four corners
     * are mapped, so a rotated or mirrored pose still yields the enclosing box. Minimums round down
     * and maximums round up, so a scaled edge is never cut off.
     */
    public static int[] bounds(Matrix4f pose, int x, int y, int width, int height) {
        int w = Math.max(0, width);
        int h = Math.max(0, height);
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float[][] corners = {{x, y}, {x + w, y}, {x, y + h}, {x + w, y + h}};
        for (float[] corner : corners) {
            Vector4f point = pose.transform(new Vector4f(corner[0], corner[1], 0.0F, 1.0F));
            minX = Math.min(minX, point.x());
            minY = Math.min(minY, point.y());
            maxX = Math.max(maxX, point.x());
            maxY = Math.max(maxY, point.y());
        }
        return new int[] {
                (int) Math.floor(minX),
                (int) Math.floor(minY),
                (int) Math.ceil(maxX),
                (int) Math.ceil(maxY)
        };
    }
}
