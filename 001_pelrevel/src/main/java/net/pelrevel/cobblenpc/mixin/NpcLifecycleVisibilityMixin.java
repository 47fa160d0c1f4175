/*
 * Overrides both visibility queries on CustomNPCs entities for NPCs that CobbleNpcLifecycle
 * reports as hidden. isInvisible decides from a local reveal check, and isInvisibleTo decides from
 * a check against the viewing player. In both cases the NPC counts as invisible unless
 * CobbleNpcEditorVisibility reveals it.
 */
package net.pelrevel.cobblenpc.mixin;

import net.pelrevel.cobblenpc.CobbleNpcEditorVisibility;
import net.pelrevel.cobblenpc.CobbleNpcLifecycle;
import net.pelrevel.cobblenpc.CustomNpcIntegration;
import net.minecraft.world.entity.player.Player;

import noppes.npcs.entity.EntityCustomNpc;
import noppes.npcs.entity.EntityNPCInterface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps NPCs hidden by the lifecycle invisible, unless the editor visibility rules reveal them.
 */
@Mixin(value = EntityNPCInterface.class, remap = false)
public abstract class NpcLifecycleVisibilityMixin {

    @Inject(method = "isInvisible()Z", at = @At("HEAD"), cancellable = true, remap = false)
    private void cobbleNpc$postBattleHidden(CallbackInfoReturnable<Boolean> cir) {
        // Falls back to the NPC's own answer when the CustomNPCs integration isn't loaded, the
        // entity isn't an EntityCustomNpc, or it isn't hidden. The integration check comes first,
        // so the later calls run only once it passes.
        if (!CustomNpcIntegration.isLoaded()
                || !((Object) this instanceof EntityCustomNpc npc)
                || !CobbleNpcLifecycle.hidden(npc)) return;
        cir.setReturnValue(!CobbleNpcEditorVisibility.revealLocally(npc));
    }

    @Inject(method = "isInvisibleTo(Lnet/minecraft/world/entity/player/Player;)Z", at = @At("HEAD"), cancellable = true, remap = false)
    private void cobbleNpc$postBattleHiddenToViewer(Player player,
                                                    CallbackInfoReturnable<Boolean> cir) {
        if (!CustomNpcIntegration.isLoaded()
                || !((Object) this instanceof EntityCustomNpc npc)
                || !CobbleNpcLifecycle.hidden(npc)) return;
        cir.setReturnValue(!CobbleNpcEditorVisibility.canReveal(npc, player));
    }
}
