// Stand-in for Cobblemon's TrainerBattleActor: a named AI trainer.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class TrainerBattleActor extends AIBattleActor {
    private final String trainerName;

    public TrainerBattleActor(String trainerName, UUID uuid, List<BattlePokemon> pokemonList, BattleAI battleAI) {
        super(uuid, pokemonList, battleAI);
        this.trainerName = trainerName;
    }

    @Override
    public MutableComponent getName() {
        return Component.literal(trainerName);
    }
}
