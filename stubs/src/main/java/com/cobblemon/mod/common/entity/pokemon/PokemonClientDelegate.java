// Stand-in for Cobblemon's PokemonClientDelegate: the client half of a Pokemon entity, its pose state.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;

public class PokemonClientDelegate extends PosableState implements PokemonSideDelegate {
    private PokemonEntity entity;

    @Override
    public void initialize(PokemonEntity entity) {
        this.entity = entity;
    }

    public PokemonEntity getEntity() {
        return entity;
    }
}
