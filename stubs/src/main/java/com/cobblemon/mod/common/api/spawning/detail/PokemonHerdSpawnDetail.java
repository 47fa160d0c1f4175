// Stand-in for Cobblemon's PokemonHerdSpawnDetail: a spawn of a herd of Pokemon.
package com.cobblemon.mod.common.api.spawning.detail;

import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import java.util.List;

public class PokemonHerdSpawnDetail extends SpawnDetail {
    public static class Herdable {
        private final PokemonProperties pokemon;

        public Herdable(PokemonProperties pokemon) {
            this.pokemon = pokemon;
        }

        public PokemonProperties getPokemon() {
            return pokemon;
        }
    }

    private final List<Herdable> herdablePokemon;

    public PokemonHerdSpawnDetail(String id, String bucket, float weight, List<Herdable> herdablePokemon) {
        super(id, bucket, weight);
        this.herdablePokemon = List.copyOf(herdablePokemon);
    }

    public List<Herdable> getHerdablePokemon() {
        return herdablePokemon;
    }
}
