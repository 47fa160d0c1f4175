/*
 * Persists admin state in the overworld's saved-data storage: one record per player (name,
 * last-seen time, revision counter, serialized snapshot) and, per target player, a list of pending
 * mutations waiting to be replayed. load() rebuilds both maps from NBT and recomputes the running
 * byte totals, and write() emits them back. Methods that change state keep snapshotBytes and
 * pendingBytes in step with the maps and call changed() so the storage marks the data dirty. Both
 * maps are LinkedHashMaps, so the saved order matches insertion order.
 */
package net.pelrevel.dce.core.admin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public final class DrmAdminSavedData extends SavedData {
    private static final String DATA_NAME = "cobble_npc_core_admin";
    private static final int MAX_PENDING_PER_PLAYER = 1_024;
    private static final int MAX_SNAPSHOT_BYTES = 2 * 1024 * 1024;

    private static final SavedData.Factory<DrmAdminSavedData> FACTORY =
            new SavedData.Factory<>(
                    DrmAdminSavedData::new,
                    (tag, registries) -> load(tag),
                    null
            );

    /**
     * The running totals held against these caps, snapshotBytes and pendingBytes, are not saved;
     * load() recomputes them.
     */
    private static final long MAX_TOTAL_SNAPSHOT_BYTES = 32L * 1024 * 1024;
    private static final long MAX_PENDING_BYTES = 16L * 1024 * 1024;
    private long snapshotBytes;
    private long pendingBytes;

    private final Map<UUID, PlayerRecord> players = new LinkedHashMap<>();

    private final Map<UUID, List<PendingMutation>> pending = new LinkedHashMap<>();

    public static DrmAdminSavedData get(MinecraftServer server) {
        // Without a server or an overworld, a fresh instance is returned that no storage holds, so
        // changes made to it are not saved.
        if (server == null) return new DrmAdminSavedData();
        ServerLevel level = server.getLevel(Level.OVERWORLD);
        if (level == null) return new DrmAdminSavedData();
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public static DrmAdminSavedData load(CompoundTag tag) {
        DrmAdminSavedData data = new DrmAdminSavedData();
        if (tag == null) return data;
        for (Tag raw : tag.getList("Players", Tag.TAG_COMPOUND)) {
            if (raw instanceof CompoundTag entry) {
                try {
                    UUID id = entry.getUUID("Player");
                    String name = cleanName(entry.getString("Name"), id);
                    long lastSeen = Math.max(0L, entry.getLong("LastSeen"));
                    long revision = Math.max(0L, entry.getLong("Revision"));
                    String snapshot = decode(entry.getByteArray("Snapshot"));
                    // A repeated player id replaces the earlier entry, so the old snapshot size is
                    // taken off the total; sizes 300 then 500 for one id leave 500 counted.
                    PlayerRecord previous = data.players.put(
                            id, new PlayerRecord(id, name, lastSeen, revision, snapshot));
                    data.snapshotBytes += utf8Size(snapshot)
                            - (previous == null ? 0 : utf8Size(previous.snapshot()));
                } catch (RuntimeException _ignored) {
                    // Ignore one corrupt identity rather than resetting every observed player.
                }
            }
        }
        for (Tag raw : tag.getList("Pending", Tag.TAG_COMPOUND)) {
            if (raw instanceof CompoundTag entry) {
                try {
                    UUID target = entry.getUUID("Target");
                    UUID mutation = entry.getUUID("Mutation");
                    UUID actor = entry.getUUID("Actor");
                    PendingMutation value = new PendingMutation(
                            mutation,
                            target,
                            actor,
                            entry.getString("ActorName"),
                            entry.getString("Section"),
                            entry.getString("Action"),
                            entry.getString("Key"),
                            decode(entry.getByteArray("Value")),
                            Math.max(0L, entry.getLong("CreatedAt"))
                    );
                    // Mutations are appended in saved order, which is the order write() flattens
                    // them in.
                    data.pending.computeIfAbsent(target, ignored -> new ArrayList<>()).add(value);
                    data.pendingBytes += mutationBytes(value);
                } catch (RuntimeException _ignored) {
                    // Skip a corrupt pending mutation and keep the rest.
                }
            }
        }
        return data;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // The registries argument is unused; both overloads write the same tag.
        return write(tag);
    }

    public CompoundTag save(CompoundTag tag) {
        return write(tag);
    }

    private CompoundTag write(CompoundTag tag) {
        ListTag playerEntries = new ListTag();
        for (PlayerRecord player : players.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Player", player.id());
            entry.putString("Name", player.name());
            entry.putLong("LastSeen", player.lastSeen());
            entry.putLong("Revision", player.revision());
            entry.putByteArray("Snapshot", encode(player.snapshot()));
            playerEntries.add(entry);
        }
        ListTag pendingEntries = new ListTag();
        for (List<PendingMutation> mutations : pending.values()) {
            for (PendingMutation mutation : mutations) {
                CompoundTag entry = new CompoundTag();
                entry.putUUID("Mutation", mutation.id());
                entry.putUUID("Target", mutation.target());
                entry.putUUID("Actor", mutation.actor());
                entry.putString("ActorName", mutation.actorName());
                entry.putString("Section", mutation.section());
                entry.putString("Action", mutation.action());
                entry.putString("Key", mutation.key());
                entry.putByteArray("Value", encode(mutation.value()));
                entry.putLong("CreatedAt", mutation.createdAt());
                pendingEntries.add(entry);
            }
        }
        tag.putInt("SchemaVersion", 1);
        tag.put("Players", playerEntries);
        tag.put("Pending", pendingEntries);
        return tag;
    }

    public PlayerRecord touch(ServerPlayer player) {
        if (player == null) return null;
        // The last-seen time is wall-clock milliseconds.
        return upsert(player.getUUID(), player.getName().getString(), System.currentTimeMillis());
    }

    public PlayerRecord upsert(UUID id, String name, long lastSeen) {
        if (id == null) return null;
        PlayerRecord previous = players.get(id);
        String nextName = cleanName(name, id);
        // cleanName would turn a blank name into the UUID string, so an existing record keeps its
        // stored name instead; a new player with no name is stored under its UUID string.
        if ((name == null || name.isBlank()) && previous != null) {
            nextName = previous.name();
        }
        PlayerRecord next = new PlayerRecord(
                id,
                nextName,
                Math.max(lastSeen, previous == null ? 0L : previous.lastSeen()),
                previous == null ? 0L : previous.revision(),
                previous == null ? "" : previous.snapshot()
        );
        // Records compare all components after normalization, so a repeat login with the same name
        // and an older time neither replaces the record nor marks the data dirty.
        if (!next.equals(previous)) {
            players.put(id, next);
            changed();
        }
        return next;
    }

    public boolean known(UUID id) {
        return id != null && players.containsKey(id);
    }

    public PlayerRecord player(UUID id) {
        return id == null ? null : players.get(id);
    }

    public List<PlayerRecord> players() {
        // Sorts case-insensitively by name, with the UUID string breaking ties such as "alex" and
        // "Alex"; the result is an unmodifiable list.
        return players.values().stream()
                .sorted(Comparator
                        .comparing(PlayerRecord::name, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(value -> value.id().toString()))
                .toList();
    }

    public long revision(UUID id) {
        PlayerRecord record = player(id);
        return record == null ? 0L : record.revision();
    }

    public long incrementRevision(UUID id) {
        PlayerRecord record = players.get(id);
        // An unknown id first gets a record named by its UUID string, with last-seen 0.
        if (record == null) record = upsert(id, "", 0L);
        // At Long.MAX_VALUE the counter wraps to 1, so revisions stay positive after the first
        // increment.
        long nextRevision = record.revision() == Long.MAX_VALUE
                ? 1L : record.revision() + 1L;
        players.put(id, new PlayerRecord(
                id, record.name(), record.lastSeen(), nextRevision, record.snapshot()));
        changed();
        return nextRevision;
    }

    public void setSnapshot(UUID id, String snapshot) {
        PlayerRecord record = players.get(id);
        if (record == null) record = upsert(id, "", 0L);
        String raw = snapshot == null ? "" : snapshot;
        long nextBytes = utf8Size(raw);
        long previousBytes = utf8Size(record.snapshot());
        // Oversized snapshots are dropped silently. Growth is also refused when it would push the
        // total past 32 MiB: with 31.9 MiB stored, replacing a 0.1 MiB snapshot with a 0.3 MiB one
        // gives 32.1 MiB and is rejected. A snapshot that does not grow always passes the total
        // check.
        if (nextBytes > MAX_SNAPSHOT_BYTES
                || (nextBytes > previousBytes
                && snapshotBytes - previousBytes + nextBytes > MAX_TOTAL_SNAPSHOT_BYTES)) {
            return;
        }
        String clean = raw;
        // Identical text leaves the totals and the dirty flag alone.
        if (!record.snapshot().equals(clean)) {
            snapshotBytes += nextBytes - previousBytes;
            players.put(id, new PlayerRecord(
                    id, record.name(), record.lastSeen(), record.revision(), clean));
            changed();
        }
    }

    public boolean queue(PendingMutation mutation) {
        if (mutation == null || mutation.target() == null) return false;
        long bytes = mutationBytes(mutation);
        // The value limit counts UTF-16 chars (262,144), while the total uses the mutationBytes
        // estimate; a refusal returns false and changes nothing.
        if (mutation.value().length() > 256 * 1024
                || pendingBytes + bytes > MAX_PENDING_BYTES) return false;
        List<PendingMutation> mutations = pending.computeIfAbsent(
                mutation.target(), ignored -> new ArrayList<>());
        // Each target holds at most 1,024 queued mutations; the next one is refused even if bytes
        // remain.
        if (mutations.size() >= MAX_PENDING_PER_PLAYER) return false;
        mutations.add(mutation);
        pendingBytes += bytes;
        changed();
        return true;
    }

    public List<PendingMutation> pending(UUID target) {
        List<PendingMutation> mutations = pending.get(target);
        // Callers get an immutable copy, so they can iterate it while removePending changes the
        // stored list.
        return mutations == null ? List.of() : List.copyOf(mutations);
    }

    public int pendingCount(UUID target) {
        List<PendingMutation> mutations = pending.get(target);
        return mutations == null ? 0 : mutations.size();
    }

    public void removePending(UUID target, UUID mutationId) {
        cancelPending(target, mutationId);
    }

    public boolean cancelPending(UUID target, UUID mutationId) {
        List<PendingMutation> mutations = pending.get(target);
        if (mutations == null || mutationId == null) return false;
        // The predicate subtracts each matching mutation's estimated bytes as it is removed; every
        // entry with that id goes, and an emptied list is dropped from the map.
        if (mutations.removeIf(value -> {
            if (!mutationId.equals(value.id())) return false;
            pendingBytes -= mutationBytes(value);
            return true;
        })) {
            if (mutations.isEmpty()) pending.remove(target);
            changed();
            return true;
        }
        return false;
    }

    public void changed() {
        setDirty();
    }

    private static byte[] encode(String value) {
        return (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
    }

    private static String decode(byte[] value) {
        return value == null || value.length == 0 ? "" : new String(value, StandardCharsets.UTF_8);
    }

    private static int utf8Size(String value) {
        return value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length;
    }

    private static long mutationBytes(PendingMutation mutation) {
        // Each mutation costs a flat 256 plus the UTF-8 length of its text fields: actor "Alex",
        // section "inventory", action "set", key "slot" and value "64" cost 256+4+9+3+4+2 = 278.
        return 256L + utf8Size(mutation.actorName()) + utf8Size(mutation.section())
                + utf8Size(mutation.action()) + utf8Size(mutation.key())
                + utf8Size(mutation.value());
    }

    private static String cleanName(String name, UUID id) {
        String clean = name == null ? "" : name.trim();
        // Trims the name, replaces a blank one with the UUID string (or "Unknown" without an id)
        // and cuts it to 64 chars, so "  Steve " becomes "Steve".
        if (clean.isBlank()) clean = id == null ? "Unknown" : id.toString();
        return clean.length() <= 64 ? clean : clean.substring(0, 64);
    }

    public record PlayerRecord(
            UUID id,
            String name,
            long lastSeen,
            long revision,
            String snapshot
    ) {
        /**
         * Runs on every construction, including in load(), so all records have a cleaned name,
         * non-negative longs and a non-null snapshot.
         */
        public PlayerRecord {
            name = DrmAdminSavedData.cleanName(name, id);
            lastSeen = Math.max(0L, lastSeen);
            revision = Math.max(0L, revision);
            snapshot = snapshot == null ? "" : snapshot;
        }
    }

    public record PendingMutation(
            UUID id,
            UUID target,
            UUID actor,
            String actorName,
            String section,
            String action,
            String key,
            String value,
            long createdAt
    ) {
        /**
         * A missing id gets a random UUID and a missing actor gets a default UUID. All text fields
         * except value are trimmed; value is only turned from null into empty.
         */
        public PendingMutation {
            id = id == null ? UUID.randomUUID() : id;
            actor = actor == null ? new UUID(0L, 0L) : actor;
            actorName = actorName == null ? "" : actorName.trim();
            section = section == null ? "" : section.trim();
            action = action == null ? "" : action.trim();
            key = key == null ? "" : key.trim();
            value = value == null ? "" : value;
            createdAt = Math.max(0L, createdAt);
        }
    }
}
