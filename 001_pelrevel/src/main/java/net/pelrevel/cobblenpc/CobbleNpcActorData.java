/*
 * Gives each NPC actor one NBT compound for its profiles. The compound is either a Legacy
 * CustomNPC model's extra tag or the tag under KEY in the entity's persistent data. legacy() picks
 * the path on every call, and touch and sync dispatch the same way. The first read of a non-Legacy
 * container creates it and fills it from saved trainer state, so later reads see the migrated
 * data.
 */
package net.pelrevel.cobblenpc;

import net.pelrevel.dce.core.DochiPersistentData;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import noppes.npcs.entity.EntityCustomNpc;

/** Native data + Legacy delegation for NPC Actor profiles. */
public final class CobbleNpcActorData {
    public static final String KEY = "cobble_npc:profiles";

    private CobbleNpcActorData() {}

    public static boolean isNpc(Entity entity) {
        return entity instanceof LivingEntity living && NpcActorRegistry.isNpc(living);
    }

    public static boolean legacy(LivingEntity entity) {
        return CustomNpcIntegration.isLoaded() && Legacy.accepts(entity);
    }

    public static CompoundTag extra(LivingEntity entity) {
        if (entity == null) return null;
        if (legacy(entity)) return Legacy.extra(entity);
        CompoundTag persistent = DochiPersistentData.get(entity);
        // Tag type 10 is a compound. A missing container is created only once. On a server, and
        // when the entity has an actor extension, the new tag is filled in place from the
        // saved-data record before it is returned.
        if (!persistent.contains(KEY, 10)) {
            CompoundTag data = new CompoundTag();
            persistent.put(KEY, data);
            if (entity.getServer() != null && NpcActorRegistry.extension(entity).isPresent()) {
                CobbleNpcActorTrainerState.get(entity.getServer()).migrate(entity, data);
            }
        }
        return persistent.getCompound(KEY);
    }

    public static long editedAt(LivingEntity entity) {
        return legacy(entity) ? Legacy.editedAt(entity) : extra(entity).getLong("EditedAt");
    }

    public static void touch(LivingEntity entity) {
        if (entity == null) return;
        if (legacy(entity)) Legacy.touch(entity);
        else extra(entity).putLong("EditedAt", System.currentTimeMillis());
        // The apply-binding store is told the trainer changed after every edit, whether the entity
        // is Legacy or not.
        CobbleApplyBindingStore.invalidateTrainer(entity);
    }

    public static void sync(LivingEntity entity) {
        if (entity == null) return;
        if (legacy(entity)) Legacy.sync(entity);
        else if (!entity.level().isClientSide) CobbleNpcActorSync.send(entity, null);
    }

    public static void receive(LivingEntity entity, CompoundTag data) {
        if (entity != null && !legacy(entity)) {
            // Replaces the whole container with a copy of the received tag, then recomputes the
            // entity's dimensions. Legacy entities ignore the data.
            DochiPersistentData.get(entity).put(KEY, data.copy());
            entity.refreshDimensions();
            CobbleApplyBindingStore.invalidateTrainer(entity);
        }
    }

    private static final class Legacy {
        static boolean accepts(LivingEntity entity) { return entity instanceof EntityCustomNpc; }
        static CompoundTag extra(LivingEntity entity) {
            EntityCustomNpc npc = (EntityCustomNpc) entity;
            return npc.modelData == null ? null : npc.modelData.extra;
        }
        static long editedAt(LivingEntity entity) { return ((EntityCustomNpc) entity).modelData.lastEdited; }
        static void touch(LivingEntity entity) {
            EntityCustomNpc npc = (EntityCustomNpc) entity;
            // An edit to a Legacy model turns off simpleRender and stamps lastEdited in
            // milliseconds.
            npc.modelData.simpleRender = false;
            npc.modelData.lastEdited = System.currentTimeMillis();
        }
        static void sync(LivingEntity entity) { ((EntityCustomNpc) entity).updateClient(); }
    }
}
