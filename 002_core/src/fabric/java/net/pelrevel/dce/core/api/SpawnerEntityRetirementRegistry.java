/*
 * Keeps a process-wide table of guards keyed by a normalized id and asks them whether a spawner
 * entity's retirement should be put off. register writes under the class lock, and shouldDefer
 * copies the entries under that same lock, sorts the copy by priority and calls the guards outside
 * the lock. shouldDefer stops at the first guard that answers yes. Ids that LegacyDrmApi reports
 * as owned are also passed to LegacyDrmApi.publish the first time they are registered.
 */
package net.pelrevel.dce.core.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.pelrevel.dce.core.LegacyDrmApi;
import net.minecraft.class_1297;
import net.minecraft.class_3218;

/** Guards that may defer the retirement of spawner entities, checked by descending priority. */
public final class SpawnerEntityRetirementRegistry {
    /**
     * Insertion order has no effect here, because shouldDefer sorts its own copy before asking any
     * guard.
     */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    private SpawnerEntityRetirementRegistry() {
    }

    public static synchronized void register(String id, int priority, SpawnerEntityRetirementGuard guard) {
        // The id is stripped and lower-cased, so " Foo " and "foo" are the same key; null becomes
        // "" and is then rejected as blank.
        String normalized = id == null ? "" : id.strip().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            throw new IllegalArgumentException("Spawner retirement guard id is blank");
        }
        if (guard == null) {
            throw new IllegalArgumentException("Spawner retirement guard is null: " + normalized);
        }
        Entry previous = ENTRIES.putIfAbsent(normalized, new Entry(normalized, priority, guard));
        // Registering the same guard instance again under the same id is a quiet no-op that keeps
        // the first priority. A different guard under a taken id throws.
        if (previous != null && previous.guard() != guard) {
            throw new IllegalStateException("Spawner retirement guard is already registered: " + normalized);
        }
        // The previous == null check means publish runs only on the first successful registration
        // of an id.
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

    public static boolean shouldDefer(class_3218 level, class_1297 entity, SpawnerEntityRetirementGuard.Reason reason) {
        List<Entry> snapshot;
        synchronized (SpawnerEntityRetirementRegistry.class) {
            // The copy lets guards run without holding the lock, so a guard may itself call
            // register without changing the loop.
            snapshot = new ArrayList<>(ENTRIES.values());
        }
        // Higher priority is asked first, and ties are broken by id; for example (5,"b"), (5,"a"),
        // (1,"c") are asked in the order a, b, c.
        snapshot.sort(Comparator.comparingInt(Entry::priority).reversed()
                .thenComparing(Entry::id));
        for (Entry entry : snapshot) {
            try {
                if (entry.guard().shouldDefer(level, entity, reason)) {
                    return true;
                }
            } catch (RuntimeException | LinkageError ignored) {
                // A failing guard must never block normal entity retirement.
            }
        }
        // Reached when there are no guards, or when each guard returned false or threw.
        return false;
    }

    private record Entry(String id, int priority, SpawnerEntityRetirementGuard guard) {
    }
}
