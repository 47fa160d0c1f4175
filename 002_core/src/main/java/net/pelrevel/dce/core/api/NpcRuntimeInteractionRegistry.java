/*
 * Holds prioritized interaction providers and returns the first Result that claims a player's
 * interaction with an NPC. register rejects blank ids and null providers and lets each normalized
 * id hold one provider. resolve copies the entries under the class lock and asks the providers
 * outside it.
 */
package net.pelrevel.dce.core.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.server.level.ServerPlayer;

public final class NpcRuntimeInteractionRegistry {
    private static final Map<String, Entry> ENTRIES =
            new LinkedHashMap<>();

    private NpcRuntimeInteractionRegistry() {
    }

    public static synchronized void register(
            String id,
            int priority,
            NpcRuntimeInteractionProvider provider
    ) {
        String normalized = normalize(id);
        if (normalized.isBlank()) {
            throw new IllegalArgumentException(
                    "NPC runtime interaction provider id is blank");
        }
        if (provider == null) {
            throw new IllegalArgumentException(
                    "NPC runtime interaction provider is null: " + normalized);
        }
        // The first registration wins; the same instance again is ignored, and a different
        // provider throws.
        Entry previous = ENTRIES.putIfAbsent(
                normalized, new Entry(normalized, priority, provider));
        if (previous != null && previous.provider() != provider) {
            throw new IllegalStateException(
                    "NPC runtime interaction provider is already registered: "
                            + normalized);
        }
    }

    public static NpcRuntimeInteractionProvider.Result resolve(
            ServerPlayer player,
            LivingEntity npc
    ) {
        List<Entry> snapshot;
        synchronized (NpcRuntimeInteractionRegistry.class) {
            snapshot = new ArrayList<>(ENTRIES.values());
        }
        // Descending priority, then id: priorities 0, 20, 20 with ids "x", "b", "a" run as a, b,
        // x.
        snapshot.sort(Comparator.comparingInt(Entry::priority).reversed()
                .thenComparing(Entry::id));
        for (Entry entry : snapshot) {
            // Exceptions from a provider are not caught, so they end resolve.
            NpcRuntimeInteractionProvider.Result result =
                    entry.provider().resolve(player, npc);
            // A null or PASS result moves on to the next provider.
            if (result != null && result.owned()) return result;
        }
        // Reached when no provider claims the interaction, including when none are registered.
        return NpcRuntimeInteractionProvider.Result.pass();
    }

    private static String normalize(String value) {
        // Only trims and lowercases, so "Quests " and "quests" share one slot.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private record Entry(
            String id,
            int priority,
            NpcRuntimeInteractionProvider provider
    ) {
    }
}
