/*
 * World saved data that keeps a one-to-one mapping between NPC UUIDs and healer machine positions.
 * byNpc maps each NPC to its MachineLink, and byMachine maps each trimmed dimension and packed
 * position back to its NPC. Every change updates both maps and marks the data dirty. bind refuses
 * a machine owned by another NPC and moves an NPC's existing link. Only byNpc is written to NBT,
 * and byMachine is rebuilt from it when loading.
 */
package net.pelrevel.cobblenpc.nursejoy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class NurseJoyLinkState extends SavedData {
    private static final String ID = "cobble_npc_nurse_joy_links";
    /**
     * No DataFixTypes is supplied, so stored data is loaded without conversion.
     */
    private static final SavedData.Factory<NurseJoyLinkState> TYPE = new SavedData.Factory<>(
            NurseJoyLinkState::new,
            NurseJoyLinkState::fromNbt,
            null);

    private final Map<UUID, MachineLink> byNpc = new HashMap<>();
    private final Map<MachineKey, UUID> byMachine = new HashMap<>();

    public static NurseJoyLinkState get(MinecraftServer server) {
        if (server == null || server.overworld() == null) {
            throw new IllegalStateException("Server world is unavailable");
        }
        // Kept in the overworld's data storage, so one instance covers every dimension, and each
        // link stores its dimension as a string.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE, ID);
    }

    public BindResult bind(UUID npcUuid, String dimension, BlockPos pos) {
        if (npcUuid == null || dimension == null || dimension.isBlank() || pos == null) {
            return BindResult.INVALID;
        }

        // The dimension is trimmed, matching owner, unlinkMachine and MachineLink, so all of them
        // build the same key.
        MachineLink next = new MachineLink(dimension.trim(), pos.immutable());
        MachineKey nextKey = next.key();
        UUID owner = byMachine.get(nextKey);
        // A machine owned by another NPC is refused with no change. The same NPC binding its own
        // machine again falls through.
        if (owner != null && !owner.equals(npcUuid)) {
            return BindResult.CONFLICT;
        }

        MachineLink previous = byNpc.get(npcUuid);
        // An identical link returns without marking the data dirty.
        if (next.equals(previous)) {
            return BindResult.UNCHANGED;
        }

        if (previous != null) {
            // The two-argument remove drops the old machine entry only if it still points at this
            // NPC. For example, NPC A moving from M1 to M2 removes M1 to A, then sets A to M2 and
            // M2 to A.
            byMachine.remove(previous.key(), npcUuid);
        }
        byNpc.put(npcUuid, next);
        byMachine.put(nextKey, npcUuid);
        setDirty();
        return BindResult.BOUND;
    }

    public MachineLink link(UUID npcUuid) {
        return npcUuid == null ? null : this.byNpc.get(npcUuid);
    }

    public UUID owner(String dimension, BlockPos pos) {
        if (dimension == null || pos == null) {
            return null;
        }
        // Built the same way as MachineLink.key: a trimmed dimension plus BlockPos.asLong.
        return this.byMachine.get(new MachineKey(dimension.trim(), pos.asLong()));
    }

    public boolean matches(UUID npcUuid, String dimension, BlockPos pos) {
        UUID owner = owner(dimension, pos);
        return owner != null && owner.equals(npcUuid);
    }

    public MachineLink unlinkNpc(UUID npcUuid) {
        if (npcUuid == null) {
            return null;
        }

        MachineLink removed = this.byNpc.remove(npcUuid);
        if (removed != null) {
            this.byMachine.remove(removed.key(), npcUuid);
            setDirty();
        }
        return removed;
    }

    public RemovedLink unlinkMachine(String dimension, BlockPos pos) {
        if (dimension == null || pos == null) {
            return null;
        }
        MachineKey key = new MachineKey(dimension.trim(), pos.asLong());
        // The owner is found from the machine side. A machine with no owner returns null and does
        // not mark the data dirty.
        UUID npcUuid = this.byMachine.remove(key);
        if (npcUuid == null) {
            return null;
        }
        MachineLink link = this.byNpc.remove(npcUuid);
        setDirty();
        // If byNpc has no entry for that owner, a link is rebuilt from the arguments, so the
        // returned link is never null.
        return new RemovedLink(npcUuid, link == null ? new MachineLink(dimension, pos) : link);
    }

    public int size() {
        return this.byNpc.size();
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        // Only byNpc is saved, since byMachine can be rebuilt from it.
        ListTag list = new ListTag();
        for (Map.Entry<UUID, MachineLink> entry : this.byNpc.entrySet()) {
            CompoundTag value = new CompoundTag();
            value.putUUID("Npc", entry.getKey());
            value.putString("Dimension", entry.getValue().dimension());
            value.putLong("Pos", entry.getValue().pos().asLong());
            list.add(value);
        }
        nbt.put("Links", list);
        return nbt;
    }

    static NurseJoyLinkState fromNbt(CompoundTag nbt, HolderLookup.Provider registries) {
        NurseJoyLinkState state = new NurseJoyLinkState();
        ListTag list = nbt.getList("Links", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag value = list.getCompound(i);
            // Entries without an NPC UUID or with a blank dimension are skipped.
            if (!value.hasUUID("Npc")) {
                continue;
            }
            String dimension = value.getString("Dimension");
            if (dimension.isBlank()) {
                continue;
            }
            UUID npcUuid = value.getUUID("Npc");
            MachineLink link = new MachineLink(dimension, BlockPos.of(value.getLong("Pos")));
            // putIfAbsent keeps the first NPC listed for a machine. A later entry for the same
            // machine is left out of both maps.
            if (state.byMachine.putIfAbsent(link.key(), npcUuid) == null) {
                state.byNpc.put(npcUuid, link);
            }
        }
        return state;
    }

    public enum BindResult {
        BOUND,
        UNCHANGED,
        CONFLICT,
        INVALID
    }

    public record MachineLink(String dimension, BlockPos pos) {
        /**
         * Normalizes like NurseJoyBinding: the dimension is trimmed, a null position becomes ZERO,
         * and the position is made immutable.
         */
        public MachineLink {
            dimension = dimension == null ? "" : dimension.trim();
            pos = pos == null ? BlockPos.ZERO : pos.immutable();
        }

        MachineKey key() {
            return new MachineKey(this.dimension, this.pos.asLong());
        }
    }

    public record RemovedLink(UUID npcUuid, MachineLink link) {
    }

    private record MachineKey(String dimension, long pos) {
    }
}
