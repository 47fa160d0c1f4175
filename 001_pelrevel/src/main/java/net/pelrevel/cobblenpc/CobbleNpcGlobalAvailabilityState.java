/*
 * Server-wide table of availability State per NPC UUID, stored as world saved data in the
 * overworld's data storage. get(server) loads or creates the single instance. save writes a States
 * list of compounds, and fromNbt rebuilds the map from it. put marks the data dirty so the game
 * writes it on its next save.
 */
package net.pelrevel.cobblenpc;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

final class CobbleNpcGlobalAvailabilityState extends SavedData {
    private static final String ID = "cobble_npc_battle_availability";
    /**
     * The arguments are the constructor for fresh data, the loader, and the data-fixer type, which
     * is null so no data fixing runs on load.
     */
    private static final Factory<CobbleNpcGlobalAvailabilityState> TYPE = new Factory<>(
            CobbleNpcGlobalAvailabilityState::new, CobbleNpcGlobalAvailabilityState::fromNbt, null);
    private final Map<UUID, BattleAvailabilityPolicy.State> states = new HashMap<>();

    static CobbleNpcGlobalAvailabilityState get(MinecraftServer server) {
        if (server == null || server.overworld() == null) {
            // Callers check for a null server first, but a missing overworld still fails here.
            throw new IllegalStateException("Server world is unavailable");
        }
        return server.overworld().getDataStorage().computeIfAbsent(TYPE, ID);
    }

    BattleAvailabilityPolicy.State get(UUID npcUuid) {
        // Unknown or null NPC ids read as defaults: not completed and available at tick 0.
        return npcUuid == null ? BattleAvailabilityPolicy.State.defaults()
                : states.getOrDefault(npcUuid, BattleAvailabilityPolicy.State.defaults());
    }

    void put(UUID npcUuid, BattleAvailabilityPolicy.State state) {
        if (npcUuid == null || state == null) {
            return;
        }
        // Default states are removed instead of stored, so the saved list holds only restricted
        // NPCs; removal still marks the data dirty.
        if (BattleAvailabilityPolicy.State.defaults().equals(state)) {
            states.remove(npcUuid);
        } else {
            states.put(npcUuid, state);
        }
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, BattleAvailabilityPolicy.State> entry : states.entrySet()) {
            CompoundTag value = new CompoundTag();
            value.putUUID("Npc", entry.getKey());
            value.putBoolean("Completed", entry.getValue().completed());
            value.putLong("AvailableAt", entry.getValue().availableAt());
            list.add(value);
        }
        nbt.put("States", list);
        return nbt;
    }

    private static CobbleNpcGlobalAvailabilityState fromNbt(CompoundTag nbt,
            HolderLookup.Provider registries) {
        CobbleNpcGlobalAvailabilityState state = new CobbleNpcGlobalAvailabilityState();
        ListTag list = nbt.getList("States", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag value = list.getCompound(i);
            // Entries without an Npc UUID are skipped; missing Completed or AvailableAt read as
            // false and 0, and the State constructor clamps negative times.
            if (value.hasUUID("Npc")) {
                state.states.put(value.getUUID("Npc"), new BattleAvailabilityPolicy.State(
                        value.getBoolean("Completed"), value.getLong("AvailableAt")));
            }
        }
        return state;
    }
}
