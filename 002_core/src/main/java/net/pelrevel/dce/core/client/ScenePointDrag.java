/*
 * Turns cursor movement into world movement of a point held at its starting screen depth. The
 * constructor projects the start point, taken relative to the eye, to get its normalised depth. It
 * then inverts the view-projection matrix and unprojects the initial cursor. position adds the
 * cursor's world displacement since that first sample to the start point, so the point follows the
 * cursor without jumping onto it.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.scene.SceneDocument;

import org.joml.Matrix4f;
import org.joml.Vector4f;

@Environment(EnvType.CLIENT)
final class ScenePointDrag {
    private final Matrix4f inverse;
    private final SceneDocument.Vec eye;
    private final SceneDocument.Vec start;
    private final SceneDocument.Vec pointer;
    private final double depth;
    private final int width;
    private final int height;

    ScenePointDrag(Matrix4f viewProjection, SceneDocument.Vec eye, SceneDocument.Vec start,
            double x, double y, int width, int height) {
        this.eye = eye;
        this.start = start;
        this.width = width;
        this.height = height;
        Vector4f clip = new Vector4f((float) (start.x() - eye.x()), (float) (start.y() - eye.y()),
                (float) (start.z() - eye.z()), 1f).mul(viewProjection);
        // The normalised device depth is reused for every unprojection, keeping the dragged point
        // on the same depth surface.
        this.depth = clip.z / clip.w;
        this.inverse = new Matrix4f(viewProjection).invert();
        this.pointer = unproject(x, y);
    }

    SceneDocument.Vec position(double x, double y) {
        // Only the change since the first pointer sample is applied, so a grab away from the
        // point's exact pixel does not snap it.
        return start.add(unproject(x, y).subtract(pointer));
    }

    private SceneDocument.Vec unproject(double x, double y) {
        // Maps pixels to -1..1 with y flipped because screen y grows downward; x = width / 2 maps
        // to 0.
        Vector4f world = new Vector4f((float) (2.0 * x / width - 1.0), (float) (1.0 - 2.0 * y / height),
                (float) depth, 1f).mul(inverse);
        // The perspective divide is applied, and the eye is added back because the matrix works in
        // eye-relative coordinates.
        return eye.add(new SceneDocument.Vec(world.x / world.w, world.y / world.w, world.z / world.w));
    }
}
