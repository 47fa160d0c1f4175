/*
 * Persistent per-level store of marker records, kept in the level's data storage under DATA_NAME.
 * Records live in an insertion-ordered map keyed by id. A RemnantMarkerIndex is rebuilt from that
 * map after load, upsert, removal and explicit rebuildIndex calls, and every lookup goes through
 * the index. Each change raises the revision counter and marks the data dirty so the game writes
 * it out. write stores the map's records in order under "Markers", and load reads them back.
 */
package net.pelrevel.dce.core.remnant;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.HolderLookup;

public final class RemnantMarkerSavedData extends SavedData {
    private static final String DATA_NAME = "cobble_npc_core_remnant_markers";
    /**
     * For a new level the factory builds an empty instance; for an existing level it passes the
     * tag to load, and the registries argument is unused.
     */
    private static final SavedData.Factory<RemnantMarkerSavedData> FACTORY =
            new SavedData.Factory<>(RemnantMarkerSavedData::new, (tag, registries) -> load(tag), null);

    private final Map<UUID, RemnantMarkerRecord> records = new LinkedHashMap<>();
    private final RemnantMarkerIndex index = new RemnantMarkerIndex();
    private long revision;

    /**
     * A null level gets a new empty instance that is not registered in any storage, so changes to
     * it are never saved.
     */
    public static RemnantMarkerSavedData get(ServerLevel level) {
        if (level == null) {
            return new RemnantMarkerSavedData();
        }
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public static RemnantMarkerSavedData load(CompoundTag tag) {
        RemnantMarkerSavedData data = new RemnantMarkerSavedData();
        if (tag == null) {
            return data;
        }
        // Tag type 10 is the NBT compound type, so only compound entries are read from the list.
        ListTag markers = tag.getList("Markers", 10);
        for (Tag entry : markers) {
            if (!(entry instanceof CompoundTag markerTag)) {
                continue;
            }
            // An entry that throws while loading is dropped, and the remaining entries still load.
            try {
                data.putLoaded(RemnantMarkerRecord.load(markerTag));
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        // putLoaded does not touch the index, so it is rebuilt once after all entries have been
        // added.
        data.rebuildIndex();
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        return write(tag);
    }

    public CompoundTag save(CompoundTag tag) {
        return write(tag);
    }

    private CompoundTag write(CompoundTag tag) {
        ListTag markers = new ListTag();
        for (RemnantMarkerRecord record : this.records.values()) {
            markers.add(record.save());
        }
        tag.put("Markers", markers);
        return tag;
    }

    /**
     * Returns a copy of the index contents, so later changes to the store do not show up in it.
     */
    public Collection<RemnantMarkerRecord> records() {
        return List.copyOf(this.index.all());
    }

    public List<RemnantMarkerRecord> recordsIn(ResourceKey<Level> dimension) {
        return this.index.byDimension(dimension);
    }

    public List<RemnantMarkerRecord> recordsByOwner(UUID owner) {
        return this.index.byOwner(owner);
    }

    public RemnantMarkerRecord get(UUID id) {
        return this.index.byId(id);
    }

    public RemnantMarkerRecord getByMarkerPos(ResourceKey<Level> dimension, BlockPos pos) {
        return this.index.byMarkerPos(dimension, pos);
    }

    public RemnantMarkerRecord getByAnchorFace(ResourceKey<Level> dimension, BlockPos anchor, Direction face) {
        return this.index.byAnchorFace(dimension, anchor, face);
    }

    /**
     * Before insertion, a record with a different id that holds the same marker position, or the
     * same anchor and face, is evicted from the map. For example, upserting B at A's marker
     * position removes A. Those lookups read the old index, which is why the index is rebuilt
     * after the put.
     */
    public void upsert(RemnantMarkerRecord record) {
        if (record == null) {
            return;
        }
        // Drop other records occupying the same marker position or anchor face
        RemnantMarkerRecord markerConflict = this.index.byMarkerPos(record.dimension(), record.markerPos());
        if (markerConflict != null && !markerConflict.id().equals(record.id())) {
            this.records.remove(markerConflict.id());
        }
        RemnantMarkerRecord anchorConflict = this.index.byAnchorFace(record.dimension(), record.anchorPos(), record.face());
        if (anchorConflict != null && !anchorConflict.id().equals(record.id())) {
            this.records.remove(anchorConflict.id());
        }
        this.records.put(record.id(), record);
        rebuildIndex();
        // The revision rises once per effective change, and setDirty follows.
        this.revision++;
        setDirty();
    }

    /**
     * An unknown id returns null without raising the revision or marking the data dirty.
     */
    public RemnantMarkerRecord remove(UUID id) {
        RemnantMarkerRecord removed = this.records.remove(id);
        if (removed != null) {
            rebuildIndex();
            this.revision++;
            setDirty();
        }
        return removed;
    }

    /**
     * Goes through remove, so the revision and dirty handling are the same as removal by id.
     */
    public RemnantMarkerRecord removeByMarkerPos(ResourceKey<Level> dimension, BlockPos pos) {
        RemnantMarkerRecord record = this.index.byMarkerPos(dimension, pos);
        return record == null ? null : remove(record.id());
    }

    public int size() {
        return this.records.size();
    }

    /**
     * The revision is not written by write, so it starts again at 0 whenever the data is loaded.
     */
    public long revision() {
        return this.revision;
    }

    public void rebuildIndex() {
        this.index.rebuild(this.records.values());
    }

    private void putLoaded(RemnantMarkerRecord record) {
        if (record != null) {
            this.records.put(record.id(), record);
        }
    }
}
