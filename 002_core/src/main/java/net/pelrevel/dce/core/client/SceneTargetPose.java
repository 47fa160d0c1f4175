/*
 * Turns two consecutive player camera samples into one interpolated viewer pose. Feet and angles
 * are blended by the clamped partial tick, and the eye height is added on top. The pose always has
 * roll 0 and a field of view of 70.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.scene.SceneDocument;
import net.pelrevel.dce.core.scene.SceneTimeline;

/** Bridges Minecraft camera samples into the document's viewer pose. */
@Environment(EnvType.CLIENT)
final class SceneTargetPose {
    private SceneTargetPose() {}

    static SceneDocument.Pose sample(SceneDocument.Vec previousFeet, SceneDocument.Vec feet, double eyeHeight,
            double previousYaw, double yaw, double previousPitch, double pitch, float partial) {
        double amount = SceneTimeline.clamp(partial, 0.0, 1.0);
        SceneDocument.Vec eye = previousFeet.lerp(feet, amount).add(new SceneDocument.Vec(0.0, eyeHeight, 0.0));
        // Yaw goes through SceneTimeline.angle while pitch blends linearly: pitch 10 to 20 at 0.5
        // gives 15.
        return new SceneDocument.Pose(eye, SceneTimeline.angle(previousYaw, yaw, amount),
                previousPitch + (pitch - previousPitch) * amount, 0.0, 70.0);
    }
}
