/*
 * Takes over Custom NPC rendering at the head of render. The NPC is either hidden, drawn by
 * CobbleNpcRenderer with a repositioned nameplate, or left to the original render with a
 * treatment-animation scope opened. The scope is kept in a per-renderer field and closed on
 * return, or at the start of the next render.
 */
package net.pelrevel.cobblenpc.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.pelrevel.cobblenpc.BattleSchedulerActorVisibility;
import net.pelrevel.cobblenpc.CobbleNpcData;
import net.pelrevel.cobblenpc.CobbleNpcEditorVisibility;
import net.pelrevel.cobblenpc.CobbleNpcHitbox;
import net.pelrevel.cobblenpc.CobbleNpcLifecycle;
import net.pelrevel.cobblenpc.client.BattleActorPoseContext;
import net.pelrevel.cobblenpc.client.CobbleNpcClient;
import net.pelrevel.cobblenpc.client.NurseJoyTreatmentAnimationClient;
import net.pelrevel.cobblenpc.client.render.CobbleNpcRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;

import noppes.npcs.client.renderer.RenderCustomNpc;
import noppes.npcs.entity.EntityCustomNpc;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderCustomNpc.class)
public abstract class RenderCustomNpcMixin<T extends EntityCustomNpc> {
  /**
   * Vertical gap, in blocks, between the top of the configured hitbox and the name label.
   */
  private static final float NAME_GAP_ABOVE_HITBOX = 0.35F;

  /**
   * Holds the scope opened for the original render path; it is null when no scope is open.
   */
  @Unique private NurseJoyTreatmentAnimationClient.Scope cobbleNpc$treatmentScope;

  @Inject(
      method =
          "render(Lnoppes/npcs/entity/EntityCustomNpc;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
      at = @At("HEAD"),
      cancellable = true)
  private void cobbleNpc$render(
      T npc,
      float yaw,
      float tickDelta,
      PoseStack matrices,
      MultiBufferSource buffers,
      int light,
      CallbackInfo ci) {
    // Closes any scope that a previous pass left open because it never reached the return hook.
    cobbleNpc$closeTreatmentScope();
    Entity entity = npc;
    // Editor reveal can override lifecycle and invisibility hiding, but not battle hiding.
    boolean revealHidden = CobbleNpcEditorVisibility.canReveal(npc, Minecraft.getInstance().player);
    // NPCs in the battle pose context are never hidden. Otherwise an NPC is skipped if battle
    // visibility hides it, or, without reveal, if its lifecycle hides it or it is an enabled
    // Cobble NPC that is invisible.
    if (!BattleActorPoseContext.isRendering(npc)
        && (BattleSchedulerActorVisibility.hidden(npc)
            || CobbleNpcClient.isBattleHidden(entity.getId())
            || (!revealHidden
                && (CobbleNpcLifecycle.hidden(npc)
                    || CobbleNpcData.fromNpc(npc).enabled() && entity.isInvisible())))) {
      ci.cancel();
      return;
    }
    // A true result means the custom renderer drew the NPC, so the name is drawn here and the
    // original render is cancelled.
    if (CobbleNpcRenderer.render(npc, yaw, tickDelta, matrices, buffers, light)) {
      cobbleNpc$renderName(npc, tickDelta, matrices, buffers, light);
      ci.cancel();
      return;
    }

    cobbleNpc$treatmentScope = NurseJoyTreatmentAnimationClient.activate(npc, tickDelta);
  }

  @Inject(
      method =
          "render(Lnoppes/npcs/entity/EntityCustomNpc;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
      at = @At("RETURN"))
  private void cobbleNpc$finishRender(
      T npc,
      float yaw,
      float tickDelta,
      PoseStack matrices,
      MultiBufferSource buffers,
      int light,
      CallbackInfo ci) {
    // Cancelled renders never open a scope, so on those paths this call finds nothing to close.
    cobbleNpc$closeTreatmentScope();
  }

  @Unique
  private void cobbleNpc$closeTreatmentScope() {
    // Clearing the field after closing keeps a later call from closing the same scope a second
    // time.
    if (cobbleNpc$treatmentScope == null) return;
    cobbleNpc$treatmentScope.close();
    cobbleNpc$treatmentScope = null;
  }

  private void cobbleNpc$renderName(
      T npc, float tickDelta, PoseStack matrices, MultiBufferSource buffers, int light) {
    if (BattleActorPoseContext.isRendering(npc)) return;
    Entity entity = (Entity) npc;
    EntityRendererAccessor<Entity> accessor = cobbleNpc$rendererAccessor();
    var name = entity.getDisplayName();
    // A null or blank display name draws nothing.
    if (name == null || name.getString().isBlank()) return;
    matrices.pushPose();
    matrices.translate(0, cobbleNpc$nameYOffset(npc, entity), 0);
    accessor.cobbleNpc$renderLabelIfPresent(entity, name, matrices, buffers, light, tickDelta);
    matrices.popPose();
  }

  @SuppressWarnings("unchecked")
  private EntityRendererAccessor<Entity> cobbleNpc$rendererAccessor() {
    return (EntityRendererAccessor<Entity>) this;
  }

  private float cobbleNpc$nameYOffset(T npc, Entity entity) {
    CobbleNpcData data = CobbleNpcData.fromNpc(npc);
    EntityDimensions dimensions =
        CobbleNpcHitbox.dimensionsFor(data, null);
    // Without configured dimensions the offset is 0, so the label stays at its default height.
    if (dimensions == null) return 0.0F;
    // The label is drawn at bbHeight + 0.5; shift it to sit just above the configured hitbox.
    float currentLabelY = entity.getBbHeight() + 0.5F;
    // Example: with a 1.8 bounding box and a configured height of 1.0, the label moves from 2.3 to
    // 1.35, giving an offset of -0.95.
    float targetLabelY = dimensions.height() + NAME_GAP_ABOVE_HITBOX;
    return targetLabelY - currentLabelY;
  }
}
