package net.pelrevel.dce.core.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.SceneClientRuntime;
import net.pelrevel.dce.core.scene.SceneDocument;
import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_4184;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
abstract class SceneCameraMixin {
    @Shadow @Final private Quaternionf field_21518;
    @Shadow @Final private Vector3f field_18714;
    @Shadow @Final private Vector3f field_18715;
    @Shadow @Final private Vector3f field_18716;
    @Shadow private boolean field_18719;
    @Shadow protected abstract void method_19327(double x, double y, double z);
    @Shadow protected abstract void method_19325(float yaw, float pitch);

    @Inject(method = "method_19321", at = @At("RETURN"))
    private void dochi$sceneCamera(class_1922 area, class_1297 focus, boolean front, boolean mirror,
                                   float delta, CallbackInfo ci) {
        // A null pose leaves the camera as the original update set it.
        SceneDocument.Pose pose = SceneClientRuntime.camera(delta);
        if (pose == null) return;
        // Runs at RETURN so these values override the ones just computed.
        method_19327(pose.position().x(), pose.position().y(), pose.position().z());
        method_19325((float) pose.yaw(), (float) pose.pitch());
        field_18719 = SceneClientRuntime.detachedCamera(focus, pose);
        // Roll is in degrees. It is applied to the rotation after method_19325 has set yaw and
        // pitch.
        field_21518.rotateZ((float) Math.toRadians(pose.roll()));
        // The three vectors are rebuilt from the rolled rotation so they include the roll.
        field_18714.set(0F, 0F, -1F).rotate(field_21518);
        field_18715.set(0F, 1F, 0F).rotate(field_21518);
        field_18716.set(-1F, 0F, 0F).rotate(field_21518);
    }
}
