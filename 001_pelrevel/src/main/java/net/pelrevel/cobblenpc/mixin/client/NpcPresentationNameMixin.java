/*
 * While BattleActorPoseContext reports that this NPC is being rendered, Custom NPCs' showName
 * check is forced to return false, which hides the nameplate. At all other times the original
 * check runs.
 */
package net.pelrevel.cobblenpc.mixin.client;

import net.pelrevel.cobblenpc.client.BattleActorPoseContext;

import noppes.npcs.entity.EntityNPCInterface;
import noppes.npcs.entity.data.DataDisplay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = DataDisplay.class, remap = false)
public abstract class NpcPresentationNameMixin {
  /**
   * This is the display data's owning NPC, which is passed to the pose-context check.
   */
  @Shadow EntityNPCInterface npc;

  @Inject(method = "showName", at = @At("HEAD"), cancellable = true, remap = false)
  private void cobbleNpc$hidePresentationName(CallbackInfoReturnable<Boolean> cir) {
    if (BattleActorPoseContext.isRendering(npc)) cir.setReturnValue(false);
  }
}
