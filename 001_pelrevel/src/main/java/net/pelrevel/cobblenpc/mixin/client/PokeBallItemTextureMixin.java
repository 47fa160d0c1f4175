/*
 * Changes how Cobblemon Poke Ball items look on the client. When a ball's id maps to a different
 * base id, its model lookup is redirected to the base ball's item model. In the GUI context, a
 * registered custom ball whose style provides an inventory texture is drawn as one flat textured
 * quad, and the normal item render is cancelled. All other stacks render unchanged.
 */
package net.pelrevel.cobblenpc.mixin.client;

import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.item.PokeBallItem;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.pelrevel.cobblenpc.CustomPokeBallItems;
import net.pelrevel.cobblenpc.PokeBallDesigns;
import net.pelrevel.cobblenpc.client.PokeBallStyleClient;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemRenderer.class)
public abstract class PokeBallItemTextureMixin {
  /**
   * The result is the model of a new stack of the base ball's item, so this hook runs again for
   * that stack.
   */
  @Inject(method = "getModel", at = @At("HEAD"), cancellable = true)
  private void dce$baseModel(
      ItemStack stack,
      Level world,
      LivingEntity holder,
      int seed,
      CallbackInfoReturnable<BakedModel> result) {
    if (!(stack.getItem() instanceof PokeBallItem item)) return;
    ResourceLocation id = item.getPokeBall().getName();
    ResourceLocation base = CustomPokeBallItems.base(id);
    // An id that maps to itself keeps its own model lookup.
    if (base.equals(id)) return;
    PokeBall type = PokeBalls.getPokeBall(base);
    // If the base ball is unknown, the original lookup is kept instead of failing.
    if (type == null) return;
    ItemRenderer renderer = (ItemRenderer) (Object) this;
    result.setReturnValue(renderer.getModel(new ItemStack(type.item()), world, holder, seed));
  }

  @Inject(
      method =
          "render(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraft/client/resources/model/BakedModel;)V",
      at = @At("HEAD"), cancellable = true)
  private void dce$inventory(
      ItemStack stack,
      ItemDisplayContext mode,
      boolean leftHand,
      PoseStack matrices,
      MultiBufferSource buffers,
      int light,
      int overlay,
      BakedModel model,
      CallbackInfo result) {
    // Only GUI rendering is handled here; hand, ground and other contexts fall through to the
    // model render.
    if (mode != ItemDisplayContext.GUI || !(stack.getItem() instanceof PokeBallItem item)) return;
    ResourceLocation id = item.getPokeBall().getName();
    // Balls that are not registered as custom items keep the normal render.
    if (CustomPokeBallItems.get(id) == null) return;
    PokeBallDesigns.Style style = PokeBallStyleClient.style(id.toString());
    ResourceLocation texture = PokeBallStyleClient.inventoryTexture(style);
    // When the style has no inventory texture, the model render runs, including any redirect done
    // by getModel.
    if (texture == null) return;
    // Draw the styled texture as a flat GUI quad instead of the item model.
    VertexConsumer out =
        ItemRenderer.getFoilBufferDirect(
            buffers, RenderType.entityCutoutNoCull(texture), true, stack.hasFoil());
    // The corners run top-left, bottom-left, bottom-right, top-right over a unit square centred on
    // the origin. Because v = 0 falls at y = 0.5, the texture stands upright, and the current pose
    // matrix positions the square.
    var pose = matrices.last();
    dce$vertex(out, pose, -0.5F, 0.5F, 0F, 0F, light, overlay);
    dce$vertex(out, pose, -0.5F, -0.5F, 0F, 1F, light, overlay);
    dce$vertex(out, pose, 0.5F, -0.5F, 1F, 1F, light, overlay);
    dce$vertex(out, pose, 0.5F, 0.5F, 1F, 0F, light, overlay);
    // Cancelling skips the model render, so the ball is not drawn a second time.
    result.cancel();
  }

  /**
   * Emits one vertex at z = 0 with opaque white colour, so the texture is untinted, and a +Z
   * normal transformed by the pose.
   */
  private static void dce$vertex(
      VertexConsumer out,
      com.mojang.blaze3d.vertex.PoseStack.Pose pose,
      float x,
      float y,
      float u,
      float v,
      int light,
      int overlay) {
    out
        .addVertex(pose.pose(), x, y, 0F)
        .setColor(0xFFFFFFFF)
        .setUv(u, v)
        .setOverlay(overlay)
        .setLight(light)
        .setNormal(pose, 0F, 0F, 1F);
  }
}
