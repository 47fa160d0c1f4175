// Stand-in for Cobblemon's PosablePokeBallModel: the entity model of a thrown ball.
package com.cobblemon.mod.common.client.render.models.blockbench.pokeball;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableEntityModel;
import com.cobblemon.mod.common.entity.pokeball.EmptyPokeBallEntity;

public class PosablePokeBallModel extends PosableEntityModel<EmptyPokeBallEntity> {
}
