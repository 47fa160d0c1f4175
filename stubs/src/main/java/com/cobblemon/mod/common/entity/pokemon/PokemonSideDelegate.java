// Stand-in for Cobblemon's PokemonSideDelegate: the client or server half of a Pokemon entity.
package com.cobblemon.mod.common.entity.pokemon;

public interface PokemonSideDelegate {
    void initialize(PokemonEntity entity);
}
