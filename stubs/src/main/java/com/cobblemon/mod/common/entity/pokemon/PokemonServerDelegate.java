// Stand-in for Cobblemon's PokemonServerDelegate: the server half of a Pokemon entity.
package com.cobblemon.mod.common.entity.pokemon;

public class PokemonServerDelegate implements PokemonSideDelegate {
    private PokemonEntity entity;

    @Override
    public void initialize(PokemonEntity entity) {
        this.entity = entity;
    }

    public PokemonEntity getEntity() {
        return entity;
    }
}
