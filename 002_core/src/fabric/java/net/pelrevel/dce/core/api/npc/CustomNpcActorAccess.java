/*
 * Adapts an entity to NpcActorAccess through NpcBasicDataBridge: settings are read and applied
 * through that bridge, basicData returns the same JSON as settings, and no capabilities are
 * reported.
 */
package net.pelrevel.dce.core.api.npc;

import com.google.gson.JsonObject;

import java.util.Set;

import net.pelrevel.dce.core.NpcBasicDataBridge;
import net.minecraft.class_1309;

final class CustomNpcActorAccess implements NpcActorAccess {
    private final class_1309 entity;

    CustomNpcActorAccess(class_1309 entity) {
        this.entity = entity;
    }

    @Override
    public Set<Capability> capabilities() {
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
