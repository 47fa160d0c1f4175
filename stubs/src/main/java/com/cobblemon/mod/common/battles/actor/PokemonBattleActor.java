// Stand-in for Cobblemon's PokemonBattleActor: a wild Pokemon battling for itself.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.ai.StrongBattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.MutableComponent;

public class PokemonBattleActor extends AIBattleActor implements EntityBackedBattleActor<PokemonEntity> {
    private final BattlePokemon pokemon;
    /**
     * This stub only stores the distance and nothing reads it, while Cobblemon uses it to let
     * players flee a wild battle by moving away.
     */
    private final float fleeDistance;

    public PokemonBattleActor(UUID uuid, BattlePokemon pokemon, float fleeDistance, BattleAI battleAI) {
        super(uuid, List.of(pokemon), battleAI);
        this.pokemon = pokemon;
        this.fleeDistance = fleeDistance;
    }

    public PokemonBattleActor(UUID uuid, BattlePokemon pokemon, float fleeDistance) {
        this(uuid, pokemon, fleeDistance, new StrongBattleAI(3));
    }

    public BattlePokemon getPokemon() {
        return pokemon;
    }

    @Override
    public PokemonEntity getEntity() {
        return pokemon.getEntity();
    }

    @Override
    public MutableComponent getName() {
        return pokemon.getEffectedPokemon().getDisplayName(false);
    }
}
