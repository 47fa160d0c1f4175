// Stand-in for RCT API's Trainer: one side of a trainer battle, with its team.
package com.gitlab.srcmc.rctapi.api.trainer;

import com.cobblemon.mod.common.pokemon.Pokemon;

public abstract class Trainer {
    private final String id;

    protected Trainer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public abstract Pokemon[] getTeam();
}
