/*
 * Changes the game renderer while a scene runs: the FOV comes from the scene pose, hurt tilt, view
 * bobbing and the held-item render are skipped, and every finished level render is passed to
 * SceneWorldPreview.
 */
package net.pelrevel.dce.core.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.SceneClientRuntime;
import net.pelrevel.dce.core.client.SceneWorldPreview;
import net.pelrevel.dce.core.scene.SceneDocument;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.DeltaTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(GameRenderer.class)
abstract class SceneGameRendererMixin {
    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void dochi$sceneFov(Camera camera, float delta, boolean changingFov,
                                CallbackInfoReturnable<Double> cir) {
        // This uses the pose the runtime stored last, not a new one for this delta. Without an
        // active scene or a stored pose, the vanilla FOV stays.
        SceneDocument.Pose pose = SceneClientRuntime.lastPose();
        if (SceneClientRuntime.active() && pose != null) cir.setReturnValue(pose.fov());
    }

    /**
     * One injector cancels all three methods at their start while a scene is active, so the camera
     * keeps exactly the pose the scene gave it.
     */
    @Inject(method = {"bobHurt", "bobView", "renderItemInHand"}, at = @At("HEAD"), cancellable = true)
    private void dochi$sceneSuppressCameraEffects(CallbackInfo ci) {
        if (SceneClientRuntime.active()) ci.cancel();
    }

    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void dochi$captureSceneWorld(DeltaTracker delta, CallbackInfo ci) { SceneWorldPreview.capture(); }
}
