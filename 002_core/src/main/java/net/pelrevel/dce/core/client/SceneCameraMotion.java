/*
 * Smooths free camera movement: each step moves the stored velocity exponentially toward the
 * requested speed along direction and returns the exact displacement over that interval.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.scene.SceneDocument;

@Environment(EnvType.CLIENT)
final class SceneCameraMotion {
    private SceneDocument.Vec velocity = SceneDocument.Vec.ZERO;

    SceneDocument.Vec step(SceneDocument.Vec direction, double unitsPerSecond, double seconds) {
        // Steps longer than 0.1 s are capped and negative ones become 0, so a frame hitch moves
        // the camera by at most one tenth of a second.
        final double dt = Math.max(0d, Math.min(.1d, seconds));
        final SceneDocument.Vec desired = direction.length() > 1.0E-8d
                ? direction.scale(unitsPerSecond / direction.length())
                : SceneDocument.Vec.ZERO;
        // Braking with no direction settles faster than accelerating, using a rate of 22 instead
        // of 14 per second.
        final double response = direction.length() > 1.0E-8d ? 14d : 22d;
        final double decay = Math.exp(-response * dt);
        final SceneDocument.Vec difference = velocity.subtract(desired);
        // This is the integral of desired + difference * e^(-response*t) over dt. Example:
        // stopping from speed 10 over 0.05 s gives decay = e^-1.1 ≈ 0.333, delta ≈ 10 * 0.667 / 22
        // ≈ 0.30 and velocity ≈ 3.33.
        final SceneDocument.Vec delta = desired.scale(dt).add(difference.scale((1d - decay) / response));
        velocity = desired.add(difference.scale(decay));
        // Snaps a tiny leftover velocity to zero so the camera comes to an exact stop.
        if (velocity.length() < 1.0E-6d) {
            velocity = SceneDocument.Vec.ZERO;
        }
        return delta;
    }

    void stop() {
        velocity = SceneDocument.Vec.ZERO;
    }
}
