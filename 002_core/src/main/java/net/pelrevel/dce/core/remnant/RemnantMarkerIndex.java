/*
 * Keeps in-memory lookup tables over remnant marker records: by id, by dimension, by marker
 * position, by anchor block and face, and by owner. put keeps them consistent by first dropping
 * the record's own earlier entry and any other record holding the same marker position or anchor
 * face, so each position and each anchor face maps to at most one marker. remove clears every
 * table entry and drops dimension and owner sets once they are empty. List queries return new
 * lists sorted by dimension id, then Y, X and Z.
 */
package net.pelrevel.dce.core.remnant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;

/**
 * Dimension-aware lookup index for remnant markers.
 */
public final class RemnantMarkerIndex {
    /**
     * byId holds the records; the other maps hold only ids, which are resolved through it.
     */
    private final Map<UUID, RemnantMarkerRecord> byId = new LinkedHashMap<>();
    private final Map<ResourceKey<Level>, Set<UUID>> byDimension = new LinkedHashMap<>();
    private final Map<DimensionPosKey, UUID> byMarkerPos = new LinkedHashMap<>();
    private final Map<AnchorFaceKey, UUID> byAnchorFace = new LinkedHashMap<>();
    /**
     * Records with a null owner are not listed here.
     */
    private final Map<UUID, Set<UUID>> byOwner = new LinkedHashMap<>();

    /**
     * Replaces the whole index.
     */
    public void rebuild(Collection<RemnantMarkerRecord> records) {
        // Later records displace earlier ones that share an id, marker position or anchor face; a
        // null collection leaves the index empty.
        clear();
        if (records == null) {
            return;
        }
        for (RemnantMarkerRecord record : records) {
            put(record);
        }
    }

    public void clear() {
        byId.clear();
        byDimension.clear();
        byMarkerPos.clear();
        byAnchorFace.clear();
        byOwner.clear();
    }

    public void put(RemnantMarkerRecord record) {
        if (record == null) {
            return;
        }

        // Dropping the old entry first clears stale position and face keys when a record with the
        // same id has moved.
        remove(record.id());

        // A different record at the same marker position is removed from every map, including its
        // own anchor face key.
        UUID markerConflict = byMarkerPos.get(new DimensionPosKey(record.dimension(), record.markerPos()));
        if (markerConflict != null && !markerConflict.equals(record.id())) {
            remove(markerConflict);
        }

        UUID anchorConflict = byAnchorFace.get(new AnchorFaceKey(record.dimension(), record.anchorPos(), record.face()));
        if (anchorConflict != null && !anchorConflict.equals(record.id())) {
            remove(anchorConflict);
        }

        byId.put(record.id(), record);
        byDimension.computeIfAbsent(record.dimension(), ignored -> new LinkedHashSet<>()).add(record.id());
        byMarkerPos.put(new DimensionPosKey(record.dimension(), record.markerPos()), record.id());
        byAnchorFace.put(new AnchorFaceKey(record.dimension(), record.anchorPos(), record.face()), record.id());

        if (record.owner() != null) {
            byOwner.computeIfAbsent(record.owner(), ignored -> new LinkedHashSet<>()).add(record.id());
        }
    }

    public RemnantMarkerRecord remove(UUID id) {
        // Returns the removed record, or null for an unknown id.
        RemnantMarkerRecord existing = byId.remove(id);
        if (existing == null) {
            return null;
        }

        Set<UUID> dimensionIds = byDimension.get(existing.dimension());
        if (dimensionIds != null) {
            dimensionIds.remove(existing.id());
            // Empty sets are dropped so that byDimension only keys dimensions that still hold
            // markers.
            if (dimensionIds.isEmpty()) {
                byDimension.remove(existing.dimension());
            }
        }

        byMarkerPos.remove(new DimensionPosKey(existing.dimension(), existing.markerPos()));
        byAnchorFace.remove(new AnchorFaceKey(existing.dimension(), existing.anchorPos(), existing.face()));

        if (existing.owner() != null) {
            Set<UUID> ownerIds = byOwner.get(existing.owner());
            if (ownerIds != null) {
                ownerIds.remove(existing.id());
                if (ownerIds.isEmpty()) {
                    byOwner.remove(existing.owner());
                }
            }
        }

        return existing;
    }

    public RemnantMarkerRecord byId(UUID id) {
        return byId.get(id);
    }

    public RemnantMarkerRecord byMarkerPos(ResourceKey<Level> dimension, BlockPos markerPos) {
        UUID id = byMarkerPos.get(new DimensionPosKey(dimension, markerPos));
        // The stored id is resolved through byId, so only records still in the index are returned.
        return id == null ? null : byId.get(id);
    }

    public RemnantMarkerRecord byAnchorFace(ResourceKey<Level> dimension, BlockPos anchorPos, Direction face) {
        UUID id = byAnchorFace.get(new AnchorFaceKey(dimension, anchorPos, face));
        return id == null ? null : byId.get(id);
    }

    public List<RemnantMarkerRecord> byDimension(ResourceKey<Level> dimension) {
        return recordsForIds(byDimension.get(dimension));
    }

    public List<RemnantMarkerRecord> byOwner(UUID owner) {
        return recordsForIds(byOwner.get(owner));
    }

    public List<RemnantMarkerRecord> all() {
        // Returns a fresh list, so sorting it leaves the index untouched.
        return sorted(new ArrayList<>(byId.values()));
    }

    public int size() {
        return byId.size();
    }

    /**
     * A null set yields an empty list, and ids missing from byId are skipped.
     */
    private List<RemnantMarkerRecord> recordsForIds(Set<UUID> ids) {
        List<RemnantMarkerRecord> records = new ArrayList<>();
        if (ids != null) {
            for (UUID id : ids) {
                RemnantMarkerRecord record = byId.get(id);
                if (record != null) {
                    records.add(record);
                }
            }
        }
        return sorted(records);
    }

    private static List<RemnantMarkerRecord> sorted(List<RemnantMarkerRecord> records) {
        // Dimensions compare by id string, so "minecraft:overworld" sorts before
        // "minecraft:the_nether"; within a dimension, lower Y comes first, then X, then Z.
        records.sort(Comparator.comparing((RemnantMarkerRecord record) -> record.dimension().location().toString())
                .thenComparingInt(record -> RemnantMarkerRecord.blockY(record.markerPos()))
                .thenComparingInt(record -> RemnantMarkerRecord.blockX(record.markerPos()))
                .thenComparingInt(record -> RemnantMarkerRecord.blockZ(record.markerPos())));
        return records;
    }

    /**
     * A null dimension becomes OVERWORLD and a null position becomes 0,0,0. Null lookups
     * therefore do not throw, but they share keys with those defaults.
     */
    private record DimensionPosKey(ResourceKey<Level> dimension, BlockPos pos) {
        private DimensionPosKey {
            dimension = dimension == null ? Level.OVERWORLD : dimension;
            pos = pos == null ? zeroBlock() : pos;
        }
    }

    private record AnchorFaceKey(ResourceKey<Level> dimension, BlockPos anchorPos, Direction face) {
        private AnchorFaceKey {
            dimension = dimension == null ? Level.OVERWORLD : dimension;
            anchorPos = anchorPos == null ? zeroBlock() : anchorPos;
            // A null face becomes UP.
            face = face == null ? Direction.UP : face;
        }
    }

    /**
     * A new instance on each call; BlockPos compares by value, so default keys still match one
     * another.
     */
    private static BlockPos zeroBlock() {
        return new BlockPos(0, 0, 0);
    }
}
