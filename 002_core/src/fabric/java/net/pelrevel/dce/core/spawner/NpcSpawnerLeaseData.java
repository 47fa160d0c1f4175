/*
 * Stores a spawner lease in an entity's persistent data and reads it back: attach writes the owner
 * position, lease id and source id, matches tests an entity against a spawner, and the release
 * flag marks it for later removal. Reads try ROOT_KEY first, then LEGACY_ROOT_KEY, then yield an
 * empty tag, so callers never get null.
 */
package net.pelrevel.dce.core.spawner;

import java.util.UUID;

import net.pelrevel.dce.core.DochiPersistentData;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2487;

public final class NpcSpawnerLeaseData {
    public static final String ROOT_KEY = "DochiSpawnerLease";
    public static final String LEGACY_ROOT_KEY = "CobbleSpawnerLease";

    private NpcSpawnerLeaseData() {
    }

    /**
     * Replaces any lease already under ROOT_KEY. SourceId and CloneId get the same value, and a
     * null cloneId is stored as an empty string.
     */
    public static void attach(final class_1297 entity, final class_2338 spawnerPosition, final UUID leaseId, final String cloneId) {
        final class_2487 lease = new class_2487();
        lease.method_10544("OwnerPos", spawnerPosition.method_10063());
        lease.method_25927("LeaseId", leaseId);
        lease.method_10582("SourceId", cloneId == null ? "" : cloneId);
        lease.method_10582("CloneId", cloneId == null ? "" : cloneId);
        DochiPersistentData.get(entity).method_10566(ROOT_KEY, lease);
    }

    /**
     * Returns false for any null argument or for a lease without LeaseId. The position is compared
     * through its method_10063 long value.
     */
    public static boolean matches(final class_1297 entity, final class_2338 spawnerPosition, final UUID leaseId) {
        if (entity == null || spawnerPosition == null || leaseId == null) {
            return false;
        }
        final class_2487 lease = read(entity);
        return lease.method_25928("LeaseId")
                && leaseId.equals(lease.method_25926("LeaseId"))
                && spawnerPosition.method_10063() == lease.method_10537("OwnerPos");
    }

    /**
     * The flagged lease is always written under ROOT_KEY, so a lease found only under
     * LEGACY_ROOT_KEY is carried over to the current key.
     */
    public static void markReleaseWhenSafe(final class_1297 entity) {
        final class_2487 tag = read(entity).method_10553();
        tag.method_10556("ReleaseWhenSafe", true);
        DochiPersistentData.get(entity).method_10566(ROOT_KEY, tag);
    }

    public static boolean releaseWhenSafe(final class_1297 entity) {
        return entity != null && read(entity).method_10577("ReleaseWhenSafe");
    }

    private static class_2487 read(final class_1297 entity) {
        final class_2487 root = DochiPersistentData.get(entity);
        if (root.method_10573(ROOT_KEY, 10)) {
            return root.method_10562(ROOT_KEY);
        }
        // Falls back to the legacy root key.
        return root.method_10573(LEGACY_ROOT_KEY, 10) ? root.method_10562(LEGACY_ROOT_KEY) : new class_2487();
    }
}
