/*
 * While a scene supplies a camera pose, this replaces the result of vanilla camera setup. Position
 * and yaw/pitch come from the pose, SceneClientRuntime decides whether the camera is detached, and
 * roll is added on top. Because it runs at RETURN, the pose overrides whatever vanilla worked out
 * from the focused entity.
 */
package net.pelrevel.dce.core.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.SceneClientRuntime;
import net.pelrevel.dce.core.scene.SceneDocument;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.client.Camera;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(Camera.class)
abstract class SceneCameraMixin {
    @Shadow @Final private Quaternionf rotation;
    @Shadow @Final private Vector3f forwards;
    @Shadow @Final private Vector3f up;
    @Shadow @Final private Vector3f left;
    @Shadow private boolean detached;
    @Shadow protected abstract void setPosition(double x, double y, double z);
    @Shadow protected abstract void setRotation(float yaw, float pitch);

    @Inject(method = "setup", at = @At("RETURN"))
    private void dochi$sceneCamera(BlockGetter area, Entity focus, boolean front, boolean mirror,
                                   float delta, CallbackInfo ci) {
        SceneDocument.Pose pose = SceneClientRuntime.camera(delta);
        // A null pose means there is no scene camera this frame, so the vanilla camera is left as
        // it is.
        if (pose == null) return;
        setPosition(pose.position().x(), pose.position().y(), pose.position().z());
        setRotation((float) pose.yaw(), (float) pose.pitch());
        detached = SceneClientRuntime.detachedCamera(focus, pose);
        // Roll is in degrees. It is applied to the rotation after setRotation has set yaw and
        // pitch.
        rotation.rotateZ((float) Math.toRadians(pose.roll()));
        // The direction vectors are rebuilt from the rolled quaternion. Without this, forwards, up
        // and left would still match the rotation from before roll was added, not the one the
        // camera now holds.
        forwards.set(0F, 0F, -1F).rotate(rotation);
        up.set(0F, 1F, 0F).rotate(rotation);
        left.set(-1F, 0F, 0F).rotate(rotation);
    }
}
