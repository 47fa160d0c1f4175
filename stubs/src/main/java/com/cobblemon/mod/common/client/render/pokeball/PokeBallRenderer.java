// Stand-in for Cobblemon's PokeBallRenderer: holds the ball model; draws nothing.
package com.cobblemon.mod.common.client.render.pokeball;

import com.cobblemon.mod.common.client.render.models.blockbench.pokeball.PosablePokeBallModel;

public class PokeBallRenderer {
    private final PosablePokeBallModel model = new PosablePokeBallModel();

    public PosablePokeBallModel getModel() {
        return model;
    }
}
