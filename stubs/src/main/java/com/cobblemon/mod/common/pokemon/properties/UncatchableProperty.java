// Stand-in for Cobblemon's UncatchableProperty: marks a Pokemon as one that Poke Balls cannot catch.
package com.cobblemon.mod.common.pokemon.properties;

import com.cobblemon.mod.common.api.properties.CustomPokemonProperty;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;

public final class UncatchableProperty {
    public static final UncatchableProperty INSTANCE = new UncatchableProperty();

    private static final CustomPokemonProperty UNCATCHABLE = new CustomPokemonProperty() {
        @Override
        public String asString() {
            return "uncatchable";
        }

        @Override
        public void apply(Pokemon pokemon) {
            if (!pokemon.getCustomProperties().contains(this)) pokemon.getCustomProperties().add(this);
        }
    };

    private UncatchableProperty() {
    }

    public CustomPokemonProperty uncatchable() {
        return UNCATCHABLE;
    }

    public boolean isCatchable(Pokemon pokemon) {
        return !pokemon.getCustomProperties().contains(UNCATCHABLE);
    }

    public boolean isCatchable(PokemonEntity entity) {
        return isCatchable(entity.getPokemon());
    }
}
