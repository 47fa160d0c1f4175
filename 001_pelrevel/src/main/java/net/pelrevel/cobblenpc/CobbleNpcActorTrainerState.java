/*
 * Holds world-saved trainer records for NPC actors, keyed by entity UUID, in the overworld's data
 * storage. A record counts only while the entity's actor provider matches the stored one, and it
 * follows the entity across dimensions. The per-entity profile container is the live copy: migrate
 * copies a record into a new container, save writes both, and hidden state is read and written
 * only through the container. A separate UUID set marks NPCs whose visibility is reset once, the
 * next time applyVisibilityReset sees them.
 */
package net.pelrevel.cobblenpc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.pelrevel.dce.core.api.npc.NpcActor;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;

/** Neutral UUID/provider records for new NPC Actor trainer profiles. */
public final class CobbleNpcActorTrainerState extends SavedData {
    private static final String ID = "cobble_npc_actor_trainers";
    private static final Factory<CobbleNpcActorTrainerState> TYPE =
            new Factory<>(CobbleNpcActorTrainerState::new, CobbleNpcActorTrainerState::fromNbt, null);

    private final Map<UUID, Entry> entries = new HashMap<>();
    private final Set<UUID> visibilityResets = new HashSet<>();

    public static CobbleNpcActorTrainerState get(MinecraftServer server) {
        // Fails at once when there is no server or overworld. The state is created empty on first
        // use and loaded through fromNbt after that.
        if (server == null || server.overworld() == null) throw new IllegalStateException("Server unavailable");
        return server.overworld().getDataStorage()
                .computeIfAbsent(TYPE, ID);
    }

    public Entry entry(LivingEntity entity) {
        if (entity == null) return null;
        Entry entry = entries.get(entity.getUUID());
        NpcActor actor = NpcActorRegistry.extension(entity).orElse(null);
        // Returns null when there is no record, when the entity is not an NPC actor, or when its
        // provider id differs from the stored one.
        if (entry == null || actor == null || !entry.providerId().equals(actor.providerId())) return null;
        String dimension = entity.level().dimension().location().toString();
        // When the entity is found in another dimension, its record is rewritten with the new
        // dimension key and all other fields kept, then marked dirty.
        if (!dimension.equals(entry.dimension())) {
            entry = new Entry(entry.providerId(), dimension, entry.snapshotJson(), entry.metadata(),
                    entry.editedAt(), entry.hidden());
            entries.put(entity.getUUID(), entry);
            setDirty();
        }
        return entry;
    }

    void migrate(LivingEntity entity, CompoundTag target) {
        Entry old = entry(entity);
        if (old == null) return;
        // Maps the old record onto the container layout. The JSON snapshot becomes the
        // CobbleTrainer tag, the metadata goes under CobbleApplyBindings.Battle, and EditedAt is
        // kept. A lifecycle tag is written only when the record was hidden.
        target.put("CobbleTrainer", CobbleTrainerJsonCodec.decode(old.snapshotJson()).toNbt());
        CompoundTag bindings = new CompoundTag();
        bindings.put("Battle", old.metadata().toNbt());
        target.put("CobbleApplyBindings", bindings);
        target.putLong("EditedAt", old.editedAt());
        if (old.hidden()) {
            CompoundTag hidden = new CompoundTag();
            hidden.putBoolean("Hidden", true);
            target.put("CobbleNpcLifecycle", hidden);
        }
    }

    /**
     * Returns an immutable snapshot, so callers cannot change the stored map.
     */
    public Map<UUID, Entry> entries() { return Map.copyOf(entries); }

    public void save(LivingEntity entity, CobbleTrainerData trainer, CobbleApplyBindingStore.Metadata metadata) {
        // An entity that is not an actor is rejected with unsupported_npc_actor before anything is
        // written.
        NpcActor actor = NpcActorRegistry.extension(entity)
                .orElseThrow(() -> new IllegalArgumentException("unsupported_npc_actor"));
        String dimension = entity.level().dimension().location().toString();
        trainer.saveToNpc(entity);
        // A null metadata clears the battle binding and is stored as empty metadata. The record is
        // stamped with the current time and is never hidden.
        if (metadata == null) CobbleApplyBindingStore.clearBattle(entity);
        else CobbleApplyBindingStore.saveBattle(entity, metadata);
        entries.put(entity.getUUID(), new Entry(actor.providerId(), dimension,
                CobbleTrainerJsonCodec.encode(trainer), metadata == null
                ? CobbleApplyBindingStore.Metadata.empty() : metadata, System.currentTimeMillis(), false));
        setDirty();
    }

    public void clear(LivingEntity entity) {
        if (entity != null && entries.remove(entity.getUUID()) != null) setDirty();
    }

    public CobbleTrainerData resolve(LivingEntity entity) {
        return CobbleApplyBindingStore.resolveTrainer(entity);
    }

    public boolean hidden(LivingEntity entity) {
        // Reads the lifecycle tag from the entity's container, not the hidden flag kept in the
        // record.
        return entity != null && CobbleNpcLifecycle.hidden(CobbleNpcActorData.extra(entity));
    }

    public void hidden(LivingEntity entity, boolean hidden) {
        if (entity == null) return;
        CompoundTag state = new CompoundTag();
        // Replaces the whole lifecycle tag with one that holds only Hidden. It then touches and
        // syncs the entity so the edit time, bindings and clients are updated.
        state.putBoolean("Hidden", hidden);
        CobbleNpcActorData.extra(entity).put("CobbleNpcLifecycle", state);
        CobbleNpcActorData.touch(entity);
        CobbleNpcActorData.sync(entity);
    }

    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        // Pending visibility resets and all records are written as lists of compounds, each keyed
        // by an Npc UUID.
        ListTag resets = new ListTag();
        for (UUID id : visibilityResets) {
            CompoundTag value = new CompoundTag();
            value.putUUID("Npc", id);
            resets.add(value);
        }
        nbt.put("VisibilityResets", resets);
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Entry> stored : entries.entrySet()) {
            CompoundTag value = new CompoundTag();
            value.putUUID("Npc", stored.getKey());
            value.putString("Provider", stored.getValue().providerId());
            value.putString("Dimension", stored.getValue().dimension());
            value.putString("Snapshot", stored.getValue().snapshotJson());
            value.put("Metadata", stored.getValue().metadata().toNbt());
            value.putLong("EditedAt", stored.getValue().editedAt());
            value.putBoolean("Hidden", stored.getValue().hidden());
            list.add(value);
        }
        nbt.put("Entries", list);
        return nbt;
    }

    private static CobbleNpcActorTrainerState fromNbt(CompoundTag nbt, HolderLookup.Provider registries) {
        CobbleNpcActorTrainerState state = new CobbleNpcActorTrainerState();
        // Type 10 reads compound lists. Entries with no UUID, or with a blank provider, dimension
        // or snapshot, are dropped. A missing EditedAt reads as 0 and a missing Hidden as false.
        ListTag resets = nbt.getList("VisibilityResets", 10);
        for (int i = 0; i < resets.size(); i++) {
            if (resets.getCompound(i).hasUUID("Npc")) state.visibilityResets.add(resets.getCompound(i).getUUID("Npc"));
        }
        ListTag list = nbt.getList("Entries", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag value = list.getCompound(i);
            if (!value.hasUUID("Npc")) continue;
            String provider = value.getString("Provider");
            String dimension = value.getString("Dimension");
            String snapshot = value.getString("Snapshot");
            if (!provider.isBlank() && !dimension.isBlank() && !snapshot.isBlank()) {
                state.entries.put(value.getUUID("Npc"), new Entry(provider, dimension, snapshot,
                        CobbleApplyBindingStore.Metadata.fromNbt(value.getCompound("Metadata")),
                        value.getLong("EditedAt"), value.getBoolean("Hidden")));
            }
        }
        return state;
    }

    void queueVisibilityReset(UUID id) {
        // Marks the state dirty only when the UUID was not already queued.
        if (visibilityResets.add(id)) setDirty();
    }

    void applyVisibilityReset(LivingEntity entity) {
        if (!visibilityResets.contains(entity.getUUID())) return;
        // The reset runs once: the UUID leaves the queue after the lifecycle is reset. Entities
        // that are not queued are left alone.
        CobbleNpcLifecycle.reset(entity);
        visibilityResets.remove(entity.getUUID());
        setDirty();
    }

    public record Entry(String providerId, String dimension, String snapshotJson,
                        CobbleApplyBindingStore.Metadata metadata, long editedAt, boolean hidden) {
        Entry withHidden(boolean value) {
            return new Entry(providerId, dimension, snapshotJson, metadata, editedAt, value);
        }
    }
}
