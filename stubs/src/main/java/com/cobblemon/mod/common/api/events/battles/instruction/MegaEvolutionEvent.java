// Stand-in for Cobblemon's MegaEvolutionEvent: a battler mega evolved.
package com.cobblemon.mod.common.api.events.battles.instruction;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public class MegaEvolutionEvent {
    private final PokemonBattle battle;
    private final BattlePokemon pokemon;

    public MegaEvolutionEvent(PokemonBattle battle, BattlePokemon pokemon) {
        this.battle = battle;
        this.pokemon = pokemon;
    }

    public PokemonBattle getBattle() {
        return battle;
    }

    public BattlePokemon getPokemon() {
        return pokemon;
    }
}
