// Stand-in for Cobblemon's NPCBattleActor: a Cobblemon NPC battling with its party.
package com.cobblemon.mod.common.entity.npc;

import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.actor.AIBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.List;
import net.minecraft.network.chat.MutableComponent;

public class NPCBattleActor extends AIBattleActor implements EntityBackedBattleActor<NPCEntity> {
    private final NPCEntity npc;

    public NPCBattleActor(NPCEntity npc, List<BattlePokemon> pokemonList, BattleAI battleAI) {
        super(npc.getUUID(), pokemonList, battleAI);
        this.npc = npc;
    }

    @Override
    public NPCEntity getEntity() {
        return npc;
    }

    @Override
    public MutableComponent getName() {
        return npc.getName().copy();
    }
}
