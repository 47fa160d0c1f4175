/*
 * Keeps a record per player (name, last-seen time, revision counter and a text snapshot) and a
 * queue of pending mutations per target player, and reads and writes both as tag compounds. `load`
 * rebuilds the two maps and their byte totals from a tag, and `write` emits them in insertion
 * order with a schema version. `snapshotBytes` and `pendingBytes` must always equal the summed
 * sizes of what is stored, so every path that adds, replaces or removes a snapshot or a mutation
 * adjusts them. Each method that changes stored state ends by calling `changed()`.
 */
package net.pelrevel.dce.core.admin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7225;
import net.minecraft.server.MinecraftServer;

public final class DrmAdminSavedData extends class_18 {
    /** Largest UTF-8 size accepted for a single player snapshot. */
    private static final int MAX_SNAPSHOT_BYTES = 2 * 1024 * 1024;
    /** Bound on the estimated size of all pending mutations together. */
    private static final long MAX_PENDING_BYTES = 16L * 1024 * 1024;
    /** Bound every persisted admin snapshot together, not only each player record. */
    private static final long MAX_TOTAL_SNAPSHOT_BYTES = 32L * 1024 * 1024;
    /**
     * Key under which `get` asks the overworld's method_17983 for the shared instance.
     */
    private static final String DATA_NAME = "cobble_npc_core_admin";
    /**
     * Cap on queued mutations for one target, checked in `queue` after the byte limits.
     */
    private static final int MAX_PENDING_PER_PLAYER = 1024;

    /**
     * Insertion-ordered, so `write` emits players in the order they were first added.
     */
    private final Map<UUID, PlayerRecord> players = new LinkedHashMap<>();
    /**
     * Each list is in FIFO order, and `cancelPending` drops a list once it becomes empty.
     */
    private final Map<UUID, List<PendingMutation>> pending = new LinkedHashMap<>();
    /**
     * Running sum of the UTF-8 sizes of all stored snapshots, used to enforce
     * `MAX_TOTAL_SNAPSHOT_BYTES`.
     */
    private long snapshotBytes;
    /**
     * Running sum of `mutationBytes` over all queued mutations.
     */
    private long pendingBytes;

    private static final class_18.class_8645<DrmAdminSavedData> FACTORY = new class_18.class_8645<>(
            DrmAdminSavedData::new,
            (tag, registries) -> load(tag),
            null
    );

    /**
     * A null server or a missing overworld yields a new empty instance that nothing here keeps, so
     * changes made to it are lost.
     */
    public static DrmAdminSavedData get(MinecraftServer server) {
        if (server == null) {
            return new DrmAdminSavedData();
        }
        class_3218 overworld = server.method_3847(class_1937.field_25179);
        if (overworld == null) {
            return new DrmAdminSavedData();
        }
        return overworld.method_17983().method_17924(FACTORY, DATA_NAME);
    }

    /**
     * A null tag gives empty data, and an entry whose reading throws a RuntimeException is skipped
     * while the other entries still load.
     */
    public static DrmAdminSavedData load(class_2487 tag) {
        DrmAdminSavedData data = new DrmAdminSavedData();
        if (tag == null) {
            return data;
        }
        for (class_2520 value : tag.method_10554("Players", 10)) {
            if (!(value instanceof class_2487 entry)) continue;
            try {
                UUID id = entry.method_25926("Player");
                String name = cleanName(entry.method_10558("Name"), id);
                long lastSeen = Math.max(0L, entry.method_10537("LastSeen"));
                long revision = Math.max(0L, entry.method_10537("Revision"));
                String snapshot = decode(entry.method_10547("Snapshot"));
                // A repeated Player id replaces the earlier record, and the total subtracts the
                // replaced snapshot so each id is counted once; for example, a 10-byte snapshot
                // followed by a 4-byte one leaves the total at 4.
                PlayerRecord previous = data.players.put(id,
                        new PlayerRecord(id, name, lastSeen, revision, snapshot));
                data.snapshotBytes += utf8Size(snapshot) - (previous == null ? 0 : utf8Size(previous.snapshot()));
            } catch (RuntimeException ignored) {
            }
        }
        for (class_2520 value : tag.method_10554("Pending", 10)) {
            if (!(value instanceof class_2487 entry)) continue;
            try {
                UUID target = entry.method_25926("Target");
                UUID mutationId = entry.method_25926("Mutation");
                UUID actor = entry.method_25926("Actor");
                PendingMutation mutation = new PendingMutation(mutationId, target, actor,
                        entry.method_10558("ActorName"), entry.method_10558("Section"),
                        entry.method_10558("Action"), entry.method_10558("Key"),
                        decode(entry.method_10547("Value")),
                        Math.max(0L, entry.method_10537("CreatedAt")));
                // Entries are grouped by target in file order, so each player's FIFO order
                // survives a save and load.
                data.pending.computeIfAbsent(target, ignored -> new ArrayList<>()).add(mutation);
                data.pendingBytes += mutationBytes(mutation);
            } catch (RuntimeException ignored) {
            }
        }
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
        class_2499 playerEntries = new class_2499();
        for (PlayerRecord player : players.values()) {
            class_2487 entry = new class_2487();
            entry.method_25927("Player", player.id());
            entry.method_10582("Name", player.name());
            entry.method_10544("LastSeen", player.lastSeen());
            entry.method_10544("Revision", player.revision());
            entry.method_10570("Snapshot", encode(player.snapshot()));
            playerEntries.add(entry);
        }
        class_2499 pendingEntries = new class_2499();
        for (List<PendingMutation> mutations : pending.values()) {
            for (PendingMutation mutation : mutations) {
                class_2487 entry = new class_2487();
                entry.method_25927("Mutation", mutation.id());
                entry.method_25927("Target", mutation.target());
                entry.method_25927("Actor", mutation.actor());
                entry.method_10582("ActorName", mutation.actorName());
                entry.method_10582("Section", mutation.section());
                entry.method_10582("Action", mutation.action());
                entry.method_10582("Key", mutation.key());
                entry.method_10570("Value", encode(mutation.value()));
                entry.method_10544("CreatedAt", mutation.createdAt());
                pendingEntries.add(entry);
            }
        }
        tag.method_10569("SchemaVersion", 1);
        tag.method_10566("Players", playerEntries);
        tag.method_10566("Pending", pendingEntries);
        return tag;
    }

    /**
     * Stamps the player's current name and the wall-clock time in milliseconds.
     */
    public PlayerRecord touch(class_3222 player) {
        if (player == null) {
            return null;
        }
        return upsert(player.method_5667(), player.method_5477().getString(), System.currentTimeMillis());
    }

    /**
     * Creates or refreshes a record while keeping its revision and snapshot. A blank name keeps
     * the earlier name, or falls back to the id string for a new record. Last-seen never moves
     * backward: with a previous value of 500, a call with 300 stays at 500. The map changes and
     * `changed()` runs only when the normalized record differs.
     */
    public PlayerRecord upsert(UUID id, String name, long lastSeen) {
        if (id == null) {
            return null;
        }
        PlayerRecord previous = players.get(id);
        String nextName = cleanName(name, id);
        if ((name == null || name.isBlank()) && previous != null) {
            nextName = previous.name();
        }
        PlayerRecord next = new PlayerRecord(id, nextName,
                Math.max(lastSeen, previous == null ? 0L : previous.lastSeen()),
                previous == null ? 0L : previous.revision(),
                previous == null ? "" : previous.snapshot());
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

    /**
     * Returns an unmodifiable list sorted by name ignoring case, with ties broken by the id's
     * string form.
     */
    public List<PlayerRecord> players() {
        return players.values().stream().sorted(Comparator
                .comparing(PlayerRecord::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(value -> value.id().toString()))
                .toList();
    }

    public long revision(UUID id) {
        PlayerRecord record = player(id);
        return record == null ? 0L : record.revision();
    }

    /**
     * Creates the record if it is missing. At `Long.MAX_VALUE` the counter wraps to 1 rather than
     * 0, because `revision` reports 0 for an unknown player.
     */
    public long incrementRevision(UUID id) {
        PlayerRecord record = players.get(id);
        if (record == null) {
            record = upsert(id, "", 0L);
        }
        long nextRevision = record.revision() == Long.MAX_VALUE ? 1L : record.revision() + 1L;
        players.put(id, new PlayerRecord(id, record.name(), record.lastSeen(),
                nextRevision, record.snapshot()));
        changed();
        return nextRevision;
    }

    /**
     * Oversized input is dropped silently with no signal to the caller. One snapshot may not
     * exceed 2 MiB, and growth may not push the total past 32 MiB. Shrinking is always allowed:
     * with a 31 MiB total, replacing 1 MiB with 1.5 MiB gives 31.5 MiB and is accepted.
     */
    public void setSnapshot(UUID id, String snapshot) {
        PlayerRecord record = players.get(id);
        if (record == null) record = upsert(id, "", 0L);
        String raw = snapshot == null ? "" : snapshot;
        long nextBytes = utf8Size(raw);
        long previousBytes = utf8Size(record.snapshot());
        if (nextBytes > MAX_SNAPSHOT_BYTES
                || (nextBytes > previousBytes
                        && snapshotBytes - previousBytes + nextBytes > MAX_TOTAL_SNAPSHOT_BYTES)) {
            return;
        }
        // Store the bounded snapshot verbatim.
        String clean = raw;
        // An identical string leaves both the total and the dirty state untouched.
        if (!record.snapshot().equals(clean)) {
            snapshotBytes += nextBytes - previousBytes;
            players.put(id, new PlayerRecord(id, record.name(), record.lastSeen(), record.revision(), clean));
            changed();
        }
    }

    /**
     * Returns false and stores nothing for a null mutation or target, a value longer than 262144
     * chars (counted in UTF-16 units, not bytes), a total that would exceed 16 MiB, or a target
     * that already has 1024 entries.
     */
    public boolean queue(PendingMutation mutation) {
        if (mutation == null || mutation.target() == null) {
            return false;
        }
        long bytes = mutationBytes(mutation);
        // Bound the value length and the total pending size before queueing.
        if (mutation.value().length() > 256 * 1024
                || pendingBytes + bytes > MAX_PENDING_BYTES) {
            return false;
        }
        List<PendingMutation> mutations = pending.computeIfAbsent(mutation.target(), ignored -> new ArrayList<>());
        if (mutations.size() >= MAX_PENDING_PER_PLAYER) return false;
        mutations.add(mutation);
        pendingBytes += bytes;
        changed();
        return true;
    }

    /**
     * Returns a copy, so callers can iterate while entries are removed.
     */
    public List<PendingMutation> pending(UUID target) {
        List<PendingMutation> mutations = pending.get(target);
        return mutations == null ? List.of() : List.copyOf(mutations);
    }

    public int pendingCount(UUID target) {
        List<PendingMutation> mutations = pending.get(target);
        return mutations == null ? 0 : mutations.size();
    }

    public void removePending(UUID target, UUID mutationId) {
        cancelPending(target, mutationId);
    }

    /**
     * Removes every queued entry with that id and subtracts each one's size inside the predicate,
     * so the byte total stays exact.
     */
    public boolean cancelPending(UUID target, UUID mutationId) {
        List<PendingMutation> mutations = pending.get(target);
        if (mutations == null || mutationId == null) return false;
        boolean removed = mutations.removeIf(value -> {
            if (!mutationId.equals(value.id())) return false;
            pendingBytes -= mutationBytes(value);
            return true;
        });
        if (removed) {
            // Drops the empty list so the map only holds targets that have work.
            if (mutations.isEmpty()) pending.remove(target);
            changed();
        }
        return removed;
    }

    public void changed() {
        this.method_80();
    }

    /**
     * A null string is written as an empty byte array, and `decode` reads an empty array back as
     * "".
     */
    private static byte[] encode(String value) {
        return (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
    }

    private static String decode(byte[] value) {
        return value == null || value.length == 0 ? "" : new String(value, StandardCharsets.UTF_8);
    }

    private static int utf8Size(String value) {
        return value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Estimate of one mutation's size: a fixed 256 plus the UTF-8 size of each string field. For
     * key "a" and value "hello" with the other fields empty, the result is 256 + 1 + 5 = 262.
     */
    private static long mutationBytes(PendingMutation mutation) {
        return 256L + utf8Size(mutation.actorName()) + utf8Size(mutation.section())
                + utf8Size(mutation.action()) + utf8Size(mutation.key()) + utf8Size(mutation.value());
    }

    /**
     * Trims the name, replaces a blank one with the id string (or "Unknown" when the id is null),
     * and cuts it to 64 UTF-16 chars.
     */
    private static String cleanName(String name, UUID id) {
        String clean = name == null ? "" : name.trim();
        if (clean.isBlank()) {
            clean = id == null ? "Unknown" : id.toString();
        }
        return clean.length() <= 64 ? clean : clean.substring(0, 64);
    }

    public record PlayerRecord(UUID id, String name, long lastSeen, long revision, String snapshot) {
        /**
         * Normalizes its components, so the `equals` check in `upsert` compares cleaned values.
         */
        public PlayerRecord {
            name = cleanName(name, id);
            lastSeen = Math.max(0L, lastSeen);
            revision = Math.max(0L, revision);
            snapshot = snapshot == null ? "" : snapshot;
        }
    }

    public record PendingMutation(UUID id, UUID target, UUID actor, String actorName, String section,
                                  String action, String key, String value, long createdAt) {
        /**
         * Null fields get defaults and the text fields are trimmed, except `value`, which is kept
         * verbatim.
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
