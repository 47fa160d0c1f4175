/*
 * Adapts a living entity to NpcActorAccess, reading and applying its data through
 * NpcBasicDataBridge; basic data is the same JSON that settings returns.
 */
package net.pelrevel.dce.core.api.npc;

import com.google.gson.JsonObject;

import java.util.Set;

import net.pelrevel.dce.core.NpcBasicDataBridge;
import net.minecraft.world.entity.LivingEntity;

final class CustomNpcActorAccess implements NpcActorAccess {
    private final LivingEntity entity;

    CustomNpcActorAccess(LivingEntity entity) {
        this.entity = entity;
    }

    @Override
    public Set<Capability> capabilities() {
        // An empty set means NpcActor.supports is false for every capability of these actors.
        return Set.of();
    }

    @Override
    public JsonObject settings() {
        return NpcBasicDataBridge.readCustomNpc(entity);
    }

    @Override
    public JsonObject basicData() {
        return settings();
    }

    @Override
    public void applyBasic(JsonObject data) {
        NpcBasicDataBridge.applyCustomNpc(entity, data);
    }
}
