/*
 * Answers paged, filterable listings of every remnant marker on a server, for a player. Each query
 * first runs per-server upkeep: a one-time marker migration and an orphan cleanup limited to once
 * per interval. It then takes a snapshot of all markers in every level, sorted by dimension and
 * position. A snapshot is reused while the combined per-level revision is unchanged and at most
 * five seconds have passed. Each snapshot keeps a small cache of filter results, and query slices
 * the filtered list into the requested page.
 */
package net.pelrevel.dce.core.remnant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.MinecraftServer;

/** Builds paged marker summaries from a short-lived per-server snapshot. */
public final class RemnantMsgWorldListService {
    public static final int DEFAULT_PAGE_SIZE = 20;
    public static final int MAX_PAGE_SIZE = 100;
    private static final int MAX_FILTER_CACHES = 32;
    private static final long SNAPSHOT_CACHE_NANOS = 5_000_000_000L;
    private static final long CLEANUP_INTERVAL_NANOS = 10_000_000_000L;

    /**
     * Weak keys let state for a server be dropped once the server itself is no longer referenced;
     * every access to these three maps happens while holding the class lock.
     */
    private static final Map<MinecraftServer, Snapshot> SNAPSHOTS = new WeakHashMap<>();
    private static final Map<MinecraftServer, Long> NEXT_CLEANUP = new WeakHashMap<>();
    private static final Set<MinecraftServer> MIGRATED_SERVERS = Collections.newSetFromMap(new WeakHashMap<>());

    private RemnantMsgWorldListService() {
    }

    public static Result query(ServerPlayer player, int requestedPage, int requestedPageSize, String filter) {
        if (player == null) {
            return new Result(List.of(), 0, DEFAULT_PAGE_SIZE, 0, "");
        }
        maintain(player);
        String cleanFilter = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        // Sizes of zero or below mean the default of 20, and anything above 100 is capped, e.g.
        // 250 becomes 100.
        int pageSize = Math.max(1, Math.min(MAX_PAGE_SIZE, requestedPageSize <= 0 ? DEFAULT_PAGE_SIZE : requestedPageSize));
        Snapshot snapshot = snapshot(player.server);
        List<Entry> all = snapshot.filtered(cleanFilter);
        int total = all.size();
        // With 45 entries and size 20, maxPage is 44 / 20 = 2, so a requested page 5 becomes page
        // 2 and covers entries 40 to 44; with no entries, (0 - 1) / 20 is 0 in integer division
        // and the page is empty.
        int maxPage = Math.max(0, (total - 1) / pageSize);
        int page = Math.max(0, Math.min(requestedPage, maxPage));
        int from = Math.min(total, page * pageSize);
        int to = Math.min(total, from + pageSize);
        // The page is copied so the result does not stay a view over the cached snapshot list.
        return new Result(List.copyOf(all.subList(from, to)), page, pageSize, total, cleanFilter);
    }

    private static void maintain(ServerPlayer player) {
        MinecraftServer server = player.server;
        long now = System.nanoTime();
        boolean migrate;
        boolean cleanup;
        // Only the decisions are made under the lock; migration and cleanup run after it is
        // released, so other queries are not held up by that work.
        synchronized (RemnantMsgWorldListService.class) {
            // The set add is true only for the first query on a server, so migration runs once per
            // server while it stays in the map.
            migrate = MIGRATED_SERVERS.add(server);
            long nextCleanup = NEXT_CLEANUP.getOrDefault(server, 0L);
            // A server with no recorded time compares against 0; the difference form keeps the
            // comparison correct across nanoTime wrap-around.
            cleanup = now - nextCleanup >= 0L;
            if (cleanup) {
                NEXT_CLEANUP.put(server, now + CLEANUP_INTERVAL_NANOS);
            }
        }
        if (migrate) {
            RemnantMarkerMigrationService.migrateAll(player);
        }
        if (cleanup) {
            for (ServerLevel level : server.getAllLevels()) {
                RemnantMarkerRemovalService.cleanupOrphans(level);
            }
        }
    }

    private static Snapshot snapshot(MinecraftServer server) {
        long now = System.nanoTime();
        long revision = revision(server);
        synchronized (RemnantMsgWorldListService.class) {
            Snapshot cached = SNAPSHOTS.get(server);
            // A cached snapshot is reused only if no level's revision changed and its five seconds
            // have not run out.
            if (cached != null && cached.revision == revision && now - cached.expiresAtNanos < 0L) {
                return cached;
            }
        }
        List<Entry> entries = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (RemnantMarkerRecord record : RemnantMarkerSavedData.get(level).recordsIn(level.dimension())) {
                entries.add(Entry.from(record));
            }
        }
        // Entries are sorted by dimension name ignoring case, then by y, x and z, so paging stays
        // stable between queries.
        entries.sort(Comparator.<Entry, String>comparing(entry -> entry.dimension().toLowerCase(Locale.ROOT))
                .thenComparingInt(Entry::y)
                .thenComparingInt(Entry::x)
                .thenComparingInt(Entry::z));
        Snapshot next = new Snapshot(revision, now + SNAPSHOT_CACHE_NANOS, List.copyOf(entries));
        synchronized (RemnantMsgWorldListService.class) {
            SNAPSHOTS.put(server, next);
        }
        return next;
    }

    private static long revision(MinecraftServer server) {
        long revision = 1L;
        for (ServerLevel level : server.getAllLevels()) {
            // Dimension ids and per-level marker revisions are folded together with a factor of
            // 31, so a change to any level's markers or to the set of levels normally gives a new
            // value.
            revision = 31L * revision + level.dimension().location().hashCode();
            revision = 31L * revision + RemnantMarkerSavedData.get(level).revision();
        }
        return revision;
    }

    private static boolean matches(Entry entry, String filter) {
        // A blank filter matches everything; otherwise the lowercased filter must be contained in
        // the dimension, message file or preview, each compared in lowercase.
        if (filter == null || filter.isBlank()) {
            return true;
        }
        return entry.dimension().toLowerCase(Locale.ROOT).contains(filter)
                || entry.messageFile().toLowerCase(Locale.ROOT).contains(filter)
                || entry.preview().toLowerCase(Locale.ROOT).contains(filter);
    }

    public record Result(List<Entry> entries, int page, int pageSize, int total, String filter) {
    }

    public record Entry(UUID id, String dimension, int x, int y, int z, Direction face,
                         String messageFile, String preview) {
        static Entry from(RemnantMarkerRecord record) {
            BlockPos pos = record.markerPos();
            return new Entry(record.id(), record.dimension().location().toString(),
                    RemnantMarkerRecord.blockX(pos), RemnantMarkerRecord.blockY(pos), RemnantMarkerRecord.blockZ(pos),
                    record.face(), record.messageFile(), RemnantMsgDefinitionCache.preview(record));
        }
    }

    private static final class Snapshot {
        private final long revision;
        private final long expiresAtNanos;
        private final List<Entry> entries;
        /**
         * Access order plus removeEldestEntry makes this an LRU cache that drops the least
         * recently used filter once more than 32 are stored.
         */
        private final Map<String, List<Entry>> filtered = new LinkedHashMap<>(8, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, List<RemnantMsgWorldListService.Entry>> eldest) {
                return size() > MAX_FILTER_CACHES;
            }
        };

        private Snapshot(long revision, long expiresAtNanos, List<Entry> entries) {
            this.revision = revision;
            this.expiresAtNanos = expiresAtNanos;
            this.entries = entries;
        }

        /**
         * Synchronized because an access-ordered map changes on every lookup; the unfiltered case
         * returns the full list without using the cache.
         */
        private synchronized List<Entry> filtered(String filter) {
            if (filter == null || filter.isBlank()) {
                return entries;
            }
            return filtered.computeIfAbsent(filter, ignored -> entries.stream()
                    .filter(entry -> matches(entry, filter)).toList());
        }
    }
}
