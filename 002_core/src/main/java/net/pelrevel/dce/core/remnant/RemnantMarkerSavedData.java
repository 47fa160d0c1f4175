package net.pelrevel.dce.core.remnant;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7225;

/**
 * The records map is the source of truth. Its insertion order fixes the save order. The index is
 * derived from it and is rebuilt after every change.
 */
public final class RemnantMarkerSavedData extends class_18 {
    private static final String DATA_NAME = "cobble_npc_core_remnant_markers";
    private static final class_18.class_8645<RemnantMarkerSavedData> FACTORY =
            new class_18.class_8645<>(RemnantMarkerSavedData::new, (tag, registries) -> load(tag), null);

    private final Map<UUID, RemnantMarkerRecord> records = new LinkedHashMap<>();
    private final RemnantMarkerIndex index = new RemnantMarkerIndex();
    private long revision;

    public static RemnantMarkerSavedData get(class_3218 level) {
        if (level == null) {
            // A null level gets a fresh instance that is not registered anywhere, so changes to it
            // are not stored.
            return new RemnantMarkerSavedData();
        }
        return level.method_17983().method_17924(FACTORY, DATA_NAME);
    }

    public static RemnantMarkerSavedData load(class_2487 tag) {
        RemnantMarkerSavedData data = new RemnantMarkerSavedData();
        if (tag == null) {
            return data;
        }
        // Reads the Markers list with element type 10 and skips any entry that is not a compound.
        class_2499 markers = tag.method_10554("Markers", 10);
        for (class_2520 entry : markers) {
            if (!(entry instanceof class_2487 markerTag)) {
                continue;
            }
            // A malformed entry is dropped instead of failing the whole load.
            try {
                data.putLoaded(RemnantMarkerRecord.load(markerTag));
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        // The index is built once, after all entries have been put.
        data.rebuildIndex();
        return data;
    }

    @Override
    public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
        return write(tag);
    }

    public class_2487 save(class_2487 tag) {
        return write(tag);
    }

    private class_2487 write(class_2487 tag) {
        class_2499 markers = new class_2499();
        for (RemnantMarkerRecord record : this.records.values()) {
            markers.add(record.save());
        }
        tag.method_10566("Markers", markers);
        return tag;
    }

    public Collection<RemnantMarkerRecord> records() {
        // Returns a copy of the index contents.
        return List.copyOf(this.index.all());
    }

    public List<RemnantMarkerRecord> recordsIn(class_5321<class_1937> dimension) {
        return this.index.byDimension(dimension);
    }

    public List<RemnantMarkerRecord> recordsByOwner(UUID owner) {
        return this.index.byOwner(owner);
    }

    public RemnantMarkerRecord get(UUID id) {
        return this.index.byId(id);
    }

    public RemnantMarkerRecord getByMarkerPos(class_5321<class_1937> dimension, class_2338 pos) {
        return this.index.byMarkerPos(dimension, pos);
    }

    public RemnantMarkerRecord getByAnchorFace(class_5321<class_1937> dimension, class_2338 anchor, class_2350 face) {
        return this.index.byAnchorFace(dimension, anchor, face);
    }

    public void upsert(RemnantMarkerRecord record) {
        if (record == null) {
            return;
        }
        // Drop other records occupying the same marker position or anchor face
        RemnantMarkerRecord markerConflict = this.index.byMarkerPos(record.dimension(), record.markerPos());
        // Both lookups read the index as it stood before this call. Conflicting records leave only
        // the map here, and the index catches up in rebuildIndex. As a result, a dimension holds
        // at most one record per marker position and per anchor face.
        if (markerConflict != null && !markerConflict.id().equals(record.id())) {
            this.records.remove(markerConflict.id());
        }
        RemnantMarkerRecord anchorConflict = this.index.byAnchorFace(record.dimension(), record.anchorPos(), record.face());
        if (anchorConflict != null && !anchorConflict.id().equals(record.id())) {
            this.records.remove(anchorConflict.id());
        }
        this.records.put(record.id(), record);
        rebuildIndex();
        // The revision rises once per effective change, and method_80 follows.
        this.revision++;
        method_80();
    }

    public RemnantMarkerRecord remove(UUID id) {
        RemnantMarkerRecord removed = this.records.remove(id);
        // Removing an unknown id changes nothing and leaves the revision as it was.
        if (removed != null) {
            rebuildIndex();
            this.revision++;
            method_80();
        }
        return removed;
    }

    public RemnantMarkerRecord removeByMarkerPos(class_5321<class_1937> dimension, class_2338 pos) {
        RemnantMarkerRecord record = this.index.byMarkerPos(dimension, pos);
        return record == null ? null : remove(record.id());
    }

    public int size() {
        return this.records.size();
    }

    public long revision() {
        return this.revision;
    }

    public void rebuildIndex() {
        this.index.rebuild(this.records.values());
    }

    /**
     * Skips the conflict checks and the index rebuild that upsert does. For a duplicate id, the
     * later entry wins.
     */
    private void putLoaded(RemnantMarkerRecord record) {
        if (record != null) {
            this.records.put(record.id(), record);
        }
    }
}
