package net.pelrevel.cobblenpc.mixin;

import java.util.Map;

import net.pelrevel.cobblenpc.CobbleTrainerEncounterDialogue;
import net.pelrevel.dce.core.runtime.DialogueRuntimeManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports each opened dialogue node to the trainer encounter dialogue, together with a check that
 * tells whether the session is still the current one for its key.
 */
@Mixin(value = DialogueRuntimeManager.class, remap = false)
public abstract class TrainerDialogueSessionMixin {

    @Final
    @Shadow
    private static Map<?, ?> SESSIONS;

    @Inject(method = "openSessionNode", at = @At("RETURN"))
    private static void cobbleNpc$observeDialogue(ServerPlayer player, LivingEntity npc,
                                                  @Coerce Object sessionKey, @Coerce Object session,
                                                  String nodeId, CallbackInfo ci) {
        // Runs after the node is opened. The supplier checks the map when called, not now, and
        // uses identity, so a replaced session under the same key reads as stale.
        CobbleTrainerEncounterDialogue.observe(player, npc, session, () -> SESSIONS.get(sessionKey) == session);
    }
}
