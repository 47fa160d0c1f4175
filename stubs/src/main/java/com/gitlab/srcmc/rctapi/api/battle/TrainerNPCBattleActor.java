// Stand-in for RCT API's battle actor of an NPC trainer: a Cobblemon trainer actor backed by the NPC entity.
package com.gitlab.srcmc.rctapi.api.battle;

import java.util.List;
import java.util.UUID;

import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.battles.actor.TrainerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class TrainerNPCBattleActor extends TrainerBattleActor implements EntityBackedBattleActor<LivingEntity> {
    private final LivingEntity entity;
    private final Vec3 initialPos;

    public TrainerNPCBattleActor(String name, UUID uuid, List<BattlePokemon> party, BattleAI ai, LivingEntity entity) {
        super(name, uuid, party, ai);
        this.entity = entity;
        this.initialPos = entity == null ? null : entity.position();
    }

    @Override
    public LivingEntity getEntity() {
        return entity;
    }
}
