/*
 * Collects named, prioritized SpawnerEntityRetirementGuard callbacks and answers whether any of
 * them wants an entity's retirement deferred. register fills a map under the class lock.
 * shouldDefer copies that map under the same lock, then asks the guards in priority order outside
 * the lock, so a guard may run while another thread registers.
 */
package net.pelrevel.dce.core.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.pelrevel.dce.core.LegacyDrmApi;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class SpawnerEntityRetirementRegistry {

    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    private SpawnerEntityRetirementRegistry() {
    }

    public static synchronized void register(String id,
            int priority,
            SpawnerEntityRetirementGuard guard) {
        // Ids are stripped and lowercased, so "Mine " and "mine" name the same guard.
        String normalized = id == null ? "" : id.strip().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            throw new IllegalArgumentException("Spawner retirement guard id is blank");
        }
        if (guard == null) {
            throw new IllegalArgumentException("Spawner retirement guard is null: " + normalized);
        }
        // Registering the same guard instance again under an id changes nothing, even with a
        // different priority, because the first entry is kept. A different instance under that id
        // throws.
        Entry previous = ENTRIES.putIfAbsent(normalized, new Entry(normalized, priority, guard));
        if (previous != null && previous.guard() != guard) {
            throw new IllegalStateException("Spawner retirement guard is already registered: " + normalized);
        }
        // Only the first registration of an owned id is forwarded to LegacyDrmApi.publish.
        if (previous == null && LegacyDrmApi.owned(normalized)) {
            LegacyDrmApi.publish(
                    SpawnerEntityRetirementRegistry.class,
                    "register",
                    new Class<?>[]{String.class, int.class, SpawnerEntityRetirementGuard.class},
                    normalized,
                    priority,
                    guard);
        }
    }

    public static boolean shouldDefer(ServerLevel level,
            Entity entity,
            SpawnerEntityRetirementGuard.Reason reason) {
        List<Entry> snapshot;
        synchronized (SpawnerEntityRetirementRegistry.class) {
            snapshot = new ArrayList<>(ENTRIES.values());
        }
        // Guards are asked from highest priority down, with ties ordered by id. For priorities 10
        // "b", 10 "a" and 5 "c", the order is a, b, c. The first true ends the loop and the
        // remaining guards are not asked.
        snapshot.sort(Comparator.comparingInt(Entry::priority).reversed()
                .thenComparing(Entry::id));
        for (Entry entry : snapshot) {
            try {
                if (entry.guard().shouldDefer(level, entity, reason)) {
                    return true;
                }
            } catch (RuntimeException | LinkageError ignored) {
                // 예외를 던진 guard는 무시하고 다음 guard를 검사한다.
            }
        }
        // Reached with no guards registered, or when every guard returned false or threw.
        return false;
    }

    private record Entry(String id,
            int priority,
            SpawnerEntityRetirementGuard guard) {
    }
}
