/*
 * Replays stored pending mutations against players once they are online. A login or a policy
 * change copies the ids of a player's pending mutations into a per-server queue. tick() then
 * applies at most one mutation per call, rotating through players, and a logout drops that
 * player's queue. The saved data stays the record of what is pending, so mutations not replayed
 * here are queued again at the next login.
 */
package net.pelrevel.dce.core.admin;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Queues pending mutations of online players on login and replays them on tick. */
public final class DrmAdminService {
    private static boolean registered;

    private DrmAdminService() {}

    public static synchronized void register() {
        // Repeated register() calls add the listeners only once.
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(DrmAdminService::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(DrmAdminService::onPlayerLoggedOut);
    }

    /** Drops queued replays and, when still enabled, queues them again for every online player. */
    public static void policyChanged(MinecraftServer server) {
        JOBS.remove(server);
        if (DrmAdminConfig.get(server).enabled()) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) onPlayerLogin(player);
        }
    }

    public static void onPlayerLogin(ServerPlayer player) {
        if (player == null || player.getServer() == null || !DrmAdminConfig.get(player.getServer()).enabled()) return;
        MinecraftServer server = player.getServer();
        DrmAdminSavedData data = DrmAdminSavedData.get(server);
        ArrayDeque<UUID> ids = new ArrayDeque<>();
        for (DrmAdminSavedData.PendingMutation mutation : data.pending(player.getUUID())) {
            ids.add(mutation.id());
        }
        // Only ids are queued and each is looked up again at replay time, so a mutation cancelled
        // in the meantime is skipped. A later login replaces the player's queue rather than
        // appending to it.
        if (!ids.isEmpty()) {
            JOBS.computeIfAbsent(server, ignored -> new LinkedHashMap<>())
                    .put(player.getUUID(), ids);
        }
    }

    public static void onPlayerLogout(ServerPlayer player) {
        if (player == null || player.getServer() == null) return;
        LinkedHashMap<UUID, ArrayDeque<UUID>> jobs = JOBS.get(player.getServer());
        if (jobs != null) jobs.remove(player.getUUID());
        DrmAdminNetwork.disconnected(player);
    }

    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) onPlayerLogin(player);
    }

    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            onPlayerLogout(player);
            DrmAdminNetwork.disconnected(player);
        }
    }

    /**
     * Per-server replay queues keyed by player. One mutation is replayed per tick, rotating
     * through players; a mutation leaves the saved data only after it applied successfully.
     */
    private static final Map<MinecraftServer, LinkedHashMap<UUID, ArrayDeque<UUID>>>
            JOBS = new WeakHashMap<>();

    public static void tick(MinecraftServer server) {
        LinkedHashMap<UUID, ArrayDeque<UUID>> jobs = JOBS.get(server);
        if (jobs == null || jobs.isEmpty()) return;
        if (!DrmAdminConfig.get(server).enabled()) {
            JOBS.remove(server);
            return;
        }
        Iterator<Map.Entry<UUID, ArrayDeque<UUID>>> iterator = jobs.entrySet().iterator();
        // jobs is known to be non-empty, so next() yields the longest-waiting player, and
        // re-putting it later moves it to the back: queues A[1,2] and B[3] replay 1, then 3, then
        // 2.
        Map.Entry<UUID, ArrayDeque<UUID>> job = iterator.next();
        iterator.remove();
        ServerPlayer player = DrmAdminPlayerDirectory.online(server, job.getKey());
        // An offline player's queue is dropped here, but its mutations stay saved for the next
        // login.
        if (player == null) return;
        DrmAdminSavedData data = DrmAdminSavedData.get(server);
        UUID id = job.getValue().poll();
        DrmAdminSavedData.PendingMutation mutation = data.pending(job.getKey()).stream()
                .filter(value -> value.id().equals(id)).findFirst().orElse(null);
        // If the config no longer allows the section, the mutation is skipped, but its id is still
        // consumed and it stays saved.
        if (mutation != null && DrmAdminConfig.get(server).allows(mutation.section())) {
            DrmAdminMutationService.Result result = DrmAdminMutationService.applyPending(player, mutation);
            DrmAdminAuditLog.write(server, mutation.actor(), mutation.actorName(),
                    player.getUUID(), player.getName().getString(), mutation.section(),
                    mutation.action(), "key=" + mutation.key(),
                    "stored_data".equals(mutation.section()) ? "<redacted>" : mutation.value(),
                    result.code(), true);
            // Only success removes the mutation and bumps the player's revision. A failed mutation
            // stays saved but has left this queue, so it is retried only at the next login or
            // policy change.
            if (result.success()) {
                data.removePending(player.getUUID(), mutation.id());
                data.incrementRevision(player.getUUID());
            }
        }
        if (!job.getValue().isEmpty()) jobs.put(job.getKey(), job.getValue());
    }

}
