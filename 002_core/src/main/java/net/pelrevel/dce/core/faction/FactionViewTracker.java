/*
 * Keeps the last overview snapshot sent to each player who has the view open, and pushes a new
 * snapshot only when it changes. open() builds and sends a snapshot at once and records it. tick()
 * runs refreshAll() on every twentieth call while any view is tracked. The shared static map is
 * concurrent, so open, close and refresh can interleave.
 */
package net.pelrevel.dce.core.faction;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

public final class FactionViewTracker {
    private static final int REFRESH_TICKS = 20;
    private static final Map<UUID, TrackedView> TRACKED = new ConcurrentHashMap<>();
    private static int tickCounter;

    private FactionViewTracker() {}

    public static void open(ServerPlayer player, BiConsumer<ServerPlayer, String> sender) {
        if (player == null || sender == null) return;
        String snapshot = FactionOverviewFactory.create(player).toJsonString();
        TRACKED.put(player.getUUID(), new TrackedView(player, snapshot));
        sender.accept(player, snapshot);
    }

    public static void close(ServerPlayer player) {
        if (player != null) TRACKED.remove(player.getUUID());
    }

    public static void releaseAll(ServerPlayer player) {
        close(player);
    }

    public static void tick(BiConsumer<ServerPlayer, String> sender) {
        if (sender == null || TRACKED.isEmpty()) return;
        // The counter does not advance while nothing is tracked. After it starts, refreshAll runs
        // when the count wraps to 0, which is every 20th call.
        tickCounter = (tickCounter + 1) % REFRESH_TICKS;
        if (tickCounter != 0) return;
        refreshAll(sender);
    }

    public static void refreshAll(BiConsumer<ServerPlayer, String> sender) {
        if (sender == null) return;
        // Iterates over a copy of the map's values. The conditional replace updates and sends only
        // if the entry still equals the view read here, so a view closed or reopened during the
        // rebuild is not overwritten. A failure for one player skips only that player.
        for (TrackedView tracked : new ArrayList<>(TRACKED.values())) {
            ServerPlayer player = tracked.player();
            if (player == null) continue;
            try {
                String next = FactionOverviewFactory.create(player).toJsonString();
                if (!next.equals(tracked.snapshotJson())
                        && TRACKED.replace(player.getUUID(), tracked, new TrackedView(player, next))) {
                    sender.accept(player, next);
                }
            } catch (RuntimeException ignored) {
            }
        }
    }

    public static int trackedCount() {
        return TRACKED.size();
    }

    private record TrackedView(ServerPlayer player, String snapshotJson) {}
}
