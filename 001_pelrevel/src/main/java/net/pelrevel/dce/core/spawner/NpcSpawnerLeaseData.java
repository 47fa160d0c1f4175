/*
 * Stores and reads a small compound on an entity's persistent data that ties a spawned entity to
 * the block position and lease UUID of the spawner that made it. attach writes the owner position
 * as a packed long, the lease id and the source id, with null becoming empty. matches and
 * releaseWhenSafe read that compound back, falling back to an older root key when the current one
 * is absent.
 */
package net.pelrevel.dce.core.spawner;

import java.util.UUID;

import net.pelrevel.dce.core.DochiPersistentData;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;

/** Persistent ownership tag stored on spawned NPC entities. */
public final class NpcSpawnerLeaseData {
    public static final String ROOT_KEY = "DochiSpawnerLease";
    public static final String LEGACY_ROOT_KEY = "CobbleSpawnerLease";

    private NpcSpawnerLeaseData() {
    }

    public static void attach(Entity entity, BlockPos owner, UUID leaseId, String sourceId) {
        CompoundTag data = new CompoundTag();
        data.putLong("OwnerPos", owner.asLong());
        data.putUUID("LeaseId", leaseId);
        data.putString("SourceId", sourceId == null ? "" : sourceId);
        data.putString("CloneId", sourceId == null ? "" : sourceId);
        DochiPersistentData.get(entity).put(ROOT_KEY, data);
    }

    /**
     * Both the lease UUID and the packed owner position must match, and an entity with no stored
     * LeaseId never matches.
     */
    public static boolean matches(Entity entity, BlockPos owner, UUID leaseId) {
        if (entity == null || owner == null || leaseId == null) return false;
        CompoundTag data = read(entity);
        return data.hasUUID("LeaseId")
                && leaseId.equals(data.getUUID("LeaseId"))
                && owner.asLong() == data.getLong("OwnerPos");
    }

    public static void markReleaseWhenSafe(Entity entity) {
        // The copy is what gets edited and saved under ROOT_KEY, so data found only under the
        // legacy key is then written to the current key with the flag added.
        CompoundTag data = read(entity).copy();
        data.putBoolean("ReleaseWhenSafe", true);
        DochiPersistentData.get(entity).put(ROOT_KEY, data);
    }

    public static boolean releaseWhenSafe(Entity entity) {
        return entity != null && read(entity).getBoolean("ReleaseWhenSafe");
    }

    private static CompoundTag read(Entity entity) {
        CompoundTag root = DochiPersistentData.get(entity);
        if (root.contains(ROOT_KEY, Tag.TAG_COMPOUND)) {
            return root.getCompound(ROOT_KEY);
        }
        if (root.contains(LEGACY_ROOT_KEY, Tag.TAG_COMPOUND)) {
            return root.getCompound(LEGACY_ROOT_KEY);
        }
        return new CompoundTag();
    }
}
