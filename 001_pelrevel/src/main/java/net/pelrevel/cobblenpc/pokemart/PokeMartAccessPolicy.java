/*
 * Grants PokéMart use only when player, NPC and document are all present and DialogueRuleRuntime
 * passes the document's interaction conditions for that player and NPC; any null denies.
 */
package net.pelrevel.cobblenpc.pokemart;

import net.pelrevel.dce.core.runtime.DialogueRuleRuntime;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Decides whether a player may use an NPC's PokéMart.
 */
public final class PokeMartAccessPolicy {
    private PokeMartAccessPolicy() {
    }

    public static boolean allows(ServerPlayer player, LivingEntity npc, PokeMartDocument document) {
        return player != null && npc != null && document != null
                && DialogueRuleRuntime.conditionsPass(player, npc, document.interactionConditions());
    }
}
