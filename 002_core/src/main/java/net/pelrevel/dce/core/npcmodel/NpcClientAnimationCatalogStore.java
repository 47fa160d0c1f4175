/*
 * Keeps, for each connected player, the lists of animation ids their client reported for two
 * animation providers, "player_animator" and "better_combat", keyed by player UUID in a concurrent
 * map. replace() cleans both lists and swaps in a new catalog as a whole, available() reads one
 * list back by provider name, and clear()/clearAll() drop entries.
 */
package net.pelrevel.dce.core.npcmodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Per-player cache of the animation catalogs reported by each client. */
public final class NpcClientAnimationCatalogStore {
    /**
     * Upper bound on kept ids per provider list; extra reported ids are ignored.
     */
    private static final int MAX_ENTRIES = 2048;
    private static final Map<UUID, Catalog> CATALOGS = new ConcurrentHashMap<>();

    private NpcClientAnimationCatalogStore() {}

    public static void replace(
            ServerPlayer player,
            List<String> playerAnimator,
            List<String> betterCombat
    ) {
        if (player == null) return;
        // The whole catalog is replaced, so a provider omitted in a later report ends up empty
        // rather than keeping its old ids.
        CATALOGS.put(
                player.getUUID(),
                new Catalog(
                        sanitize(playerAnimator),
                        sanitize(betterCombat)
                )
        );
    }

    public static List<String> available(ServerPlayer player, String provider) {
        if (player == null) return List.of();
        Catalog catalog = CATALOGS.get(player.getUUID());
        if (catalog == null) return List.of();
        // Provider names are matched exactly and case-sensitively; any other name, or a player
        // with no report yet, gets an empty list.
        if ("player_animator".equals(provider)) return catalog.playerAnimator();
        if ("better_combat".equals(provider)) return catalog.betterCombat();
        return List.of();
    }

    public static void clear(ServerPlayer player) {
        if (player != null) CATALOGS.remove(player.getUUID());
    }

    public static void clearAll() { CATALOGS.clear(); }

    /**
     * Trims each id, drops ids longer than 96 characters, ids rejected by isUsableAnimationId and
     * repeats, keeping first-seen order. A null entry is treated as an empty string and goes
     * through the same checks.
     */
    private static List<String> sanitize(List<String> values) {
        if (values == null || values.isEmpty()) return List.of();
        List<String> clean = new ArrayList<>(Math.min(values.size(), MAX_ENTRIES));
        for (String value : values) {
            String animation = value == null ? "" : value.trim();
            if (animation.length() > 96
                    || !ModdedEntityAnimationSupport.isUsableAnimationId(
                    animation
            ) || clean.contains(animation)) continue;
            clean.add(animation);
            if (clean.size() >= MAX_ENTRIES) break;
        }
        // Results are unmodifiable lists.
        return clean.isEmpty() ? List.of() : List.copyOf(clean);
    }

    private record Catalog(
            List<String> playerAnimator,
            List<String> betterCombat
    ) {}
}
