package net.pelrevel.cobblenpc.clone;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;

/**
 * What a clone spawner spawns: a library clone, or a Soul Stone snapshot the spawner owns. The
 * expected kind is fixed at assignment, so a clone later re-saved as another kind is refused
 * instead of spawning something the spawner was not set up for.
 */
public record CobbleSpawnerSourceRef(String cloneId, CobbleCloneKind expectedKind, Origin origin) {
    public enum Origin {
        LIBRARY("library"),
        SOULSTONE_SNAPSHOT("soulstone_snapshot");

        private final String id;

        Origin(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /** Blank or unknown values, including tags with no Origin, read as LIBRARY. */
        static Origin parse(String value) {
            return "soulstone_snapshot".equals(value == null ? "" : value.strip().toLowerCase(Locale.ROOT))
                    ? SOULSTONE_SNAPSHOT : LIBRARY;
        }
    }

    /** The id must be 1..160 characters after stripping and the kind known, or this throws. */
    public CobbleSpawnerSourceRef {
        cloneId = cloneId == null ? "" : cloneId.strip();
        if (cloneId.isBlank() || cloneId.length() > 160) throw new IllegalArgumentException("Invalid spawner source id");
        if (expectedKind == null) throw new IllegalArgumentException("Invalid clone kind");
        origin = origin == null ? Origin.LIBRARY : origin;
    }

    public static CobbleSpawnerSourceRef of(CobbleCloneSummary summary) {
        return new CobbleSpawnerSourceRef(summary.cloneId(), summary.kind(), Origin.LIBRARY);
    }

    public static CobbleSpawnerSourceRef soulStoneSnapshot(String snapshotId, CobbleCloneKind kind) {
        return new CobbleSpawnerSourceRef(snapshotId, kind, Origin.SOULSTONE_SNAPSHOT);
    }

    /** A template whose kind no longer matches raises IOException rather than spawning the wrong kind. */
    public CobbleCloneTemplate resolve() throws IOException {
        CobbleCloneTemplate template = origin == Origin.SOULSTONE_SNAPSHOT
                ? CobbleSpawnerSnapshotStorage.load(cloneId)
                : CobbleCloneStorage.load(cloneId);
        if (template.kind() != expectedKind) throw new IOException("Spawner source kind changed");
        return template;
    }

    /** Only Soul Stone snapshots are deleted; library clones are left alone. */
    public void deleteIfOwnedSnapshot() {
        if (origin == Origin.SOULSTONE_SNAPSHOT) CobbleSpawnerSnapshotStorage.delete(cloneId);
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("CloneId", cloneId);
        nbt.putString("ExpectedKind", expectedKind.id());
        nbt.putString("Origin", origin.id());
        return nbt;
    }

    /** A missing id or unknown kind throws IllegalArgumentException, which readers treat as no source. */
    public static CobbleSpawnerSourceRef fromNbt(CompoundTag nbt) {
        return new CobbleSpawnerSourceRef(nbt.getString("CloneId"),
                CobbleCloneKind.parse(nbt.getString("ExpectedKind"))
                        .orElseThrow(() -> new IllegalArgumentException("Invalid clone kind")),
                Origin.parse(nbt.getString("Origin")));
    }
}
