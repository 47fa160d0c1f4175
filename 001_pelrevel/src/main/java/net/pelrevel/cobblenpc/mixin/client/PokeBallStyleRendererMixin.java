/*
 * Lets poke ball entities whose ball id is registered in CustomPokeBallItems draw with an imported
 * style instead of the stock Cobblemon model. A redirect replaces the model's renderToBuffer call
 * inside PokeBallRenderer.render. It tries PokeBallStyleRenderer.renderImported with the style
 * that PokeBallStyleClient gives for the ball id, and it falls back to the stock call when the
 * ball is not custom or the import returns false. A second hook runs just before the model's layer
 * context is reset and draws extra style parts, for custom balls only.
 */
package net.pelrevel.cobblenpc.mixin.client;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.pokeball.PosablePokeBallModel;
import com.cobblemon.mod.common.client.render.pokeball.PokeBallRenderer;
import com.cobblemon.mod.common.entity.pokeball.EmptyPokeBallEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.cobblenpc.CustomPokeBallItems;
import net.pelrevel.cobblenpc.PokeBallDesigns;
import net.pelrevel.cobblenpc.client.PokeBallStyleClient;
import net.pelrevel.cobblenpc.client.PokeBallStyleRenderer;
import net.minecraft.resources.ResourceLocation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(PokeBallRenderer.class)
public abstract class PokeBallStyleRendererMixin {
    /**
     * remap is false on both the hook and its target because these are Cobblemon names, not
     * Minecraft names, so Mixin must not look them up in the game's mappings. The handler takes
     * the redirected call's receiver and arguments first, then the arguments of render itself.
     */
    @Redirect(method = "render(Lcom/cobblemon/mod/common/entity/pokeball/EmptyPokeBallEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/cobblemon/mod/common/client/render/models/blockbench/pokeball/PosablePokeBallModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V",
                    remap = false),
            remap = false)
    private void dce$model(PosablePokeBallModel model, PoseStack matrices, VertexConsumer buffer, int light,
                           int overlay, int color, EmptyPokeBallEntity entity, float yaw, float tickDelta,
                           PoseStack originalMatrices, MultiBufferSource buffers, int originalLight) {
        ResourceLocation style = entity.getPokeBall().getName();
        // A null lookup means the ball is not custom, so the original call runs unchanged.
        if (CustomPokeBallItems.get(style) == null) {
            model.renderToBuffer(matrices, buffer, light, overlay, color);
            return;
        }
        PosableModel posable = model.getPosableModel();
        // A false result means the import did not draw the ball, so the stock model is drawn
        // instead and the ball never goes missing.
        if (!PokeBallStyleRenderer.renderImported(posable, PokeBallStyleClient.style(style.toString()), matrices, buffer, light, overlay, color)) {
            model.renderToBuffer(matrices, buffer, light, overlay, color);
        }
    }

    /**
     * An INVOKE injection runs just before the target call, so the parts are drawn before
     * resetLayerContext runs.
     */
    @Inject(method = "render(Lcom/cobblemon/mod/common/entity/pokeball/EmptyPokeBallEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/cobblemon/mod/common/client/render/models/blockbench/PosableModel;resetLayerContext()V",
                    remap = false),
            remap = false)
    private void dce$parts(EmptyPokeBallEntity entity, float yaw, float tickDelta, PoseStack matrices,
                           MultiBufferSource buffers, int light, CallbackInfo ci) {
        // This is the same custom-ball check as in dce$model, so stock balls get no extra parts.
        if (CustomPokeBallItems.get(entity.getPokeBall().getName()) == null) return;
        // The cast goes through Object because the mixin class is not a PokeBallRenderer at
        // compile time, although at runtime this is the renderer instance.
        PosableModel model = ((PokeBallRenderer) (Object) this).getModel().getPosableModel();
        PokeBallDesigns.Style style = PokeBallStyleClient.style(entity.getPokeBall().getName().toString());
        // renderParts receives the whole MultiBufferSource rather than the single VertexConsumer
        // that the model draw used.
        PokeBallStyleRenderer.renderParts(model, style, matrices, buffers, light);
    }
}
