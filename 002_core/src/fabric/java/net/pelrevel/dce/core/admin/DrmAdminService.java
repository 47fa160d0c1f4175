/*
 * Replays saved pending admin mutations onto players once they are online. Login and
 * `policyChanged` copy a player's pending mutation ids into a per-server FIFO held in `JOBS`. Each
 * `tick` takes the first player's queue and applies at most one mutation. It audits every attempt,
 * and on success removes the mutation from saved data and bumps that player's revision. It then
 * moves the player's remaining queue to the end, so players take turns. Logout drops the player's
 * queue.
 */
package net.pelrevel.dce.core.admin;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class DrmAdminService {
    private static boolean registered;

    private DrmAdminService() {
    }

    /**
     * Synchronized with the flag so the connection listeners are attached only once.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                onPlayerLogin(handler.method_32311()));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            class_3222 player = handler.method_32311();
            onPlayerLogout(player);
            DrmAdminNetwork.disconnected(player);
        });
    }

    /**
     * Queues are rebuilt only for players online now and only while the config is enabled;
     * otherwise they stay cleared.
     */
    public static void policyChanged(MinecraftServer server) {
        // Drop queued jobs and rebuild them from the saved pending mutations.
        JOBS.remove(server);
        if (!DrmAdminConfig.get(server).enabled()) return;
        for (class_3222 player : server.method_3760().method_14571()) onPlayerLogin(player);
    }

    public static void onPlayerLogin(class_3222 player) {
        if (player == null || player.method_5682() == null
                || !DrmAdminConfig.get(player.method_5682()).enabled()) return;
        MinecraftServer server = player.method_5682();
        // Login only snapshots the FIFO queue; tick() applies one mutation
        // per server tick.
        DrmAdminSavedData data = DrmAdminSavedData.get(server);
        ArrayDeque<UUID> ids = new ArrayDeque<>();
        // Captures the ids queued at this moment, so mutations added later are not picked up until
        // the next rebuild.
        for (DrmAdminSavedData.PendingMutation mutation : data.pending(player.method_5667())) ids.add(mutation.id());
        // An empty queue is never stored, and `put` replaces any queue the player already had.
        if (!ids.isEmpty()) JOBS.computeIfAbsent(server, ignored -> new LinkedHashMap<>())
                .put(player.method_5667(), ids);
    }

    public static void onPlayerLogout(class_3222 player) {
        if (player == null || player.method_5682() == null) return;
        LinkedHashMap<UUID, ArrayDeque<UUID>> jobs = JOBS.get(player.method_5682());
        if (jobs != null) jobs.remove(player.method_5667());
        DrmAdminNetwork.disconnected(player);
    }
    /**
     * Weak keys let a server's queues go away once the server itself is no longer referenced.
     */
    private static final Map<MinecraftServer, LinkedHashMap<UUID, ArrayDeque<UUID>>> JOBS =
            new WeakHashMap<>();

    public static void tick(MinecraftServer server) {
        LinkedHashMap<UUID, ArrayDeque<UUID>> jobs = JOBS.get(server);
        if (jobs == null || jobs.isEmpty()) return;
        if (!DrmAdminConfig.get(server).enabled()) { JOBS.remove(server); return; }
        var iterator = jobs.entrySet().iterator();
        var job = iterator.next();
        // The job is removed before the online check, so an offline player's queue is dropped here
        // and rebuilt on their next login.
        iterator.remove();
        class_3222 player = DrmAdminPlayerDirectory.online(server, job.getKey());
        if (player == null) return;
        DrmAdminSavedData data = DrmAdminSavedData.get(server);
        // The id is looked up again in saved data, so a mutation cancelled since login is null and
        // skipped, though it still uses up this tick.
        UUID id = job.getValue().poll();
        DrmAdminSavedData.PendingMutation mutation = data.pending(job.getKey()).stream()
                .filter(value -> value.id().equals(id)).findFirst().orElse(null);
        // A mutation whose section the config disallows leaves this queue but stays in saved data.
        if (mutation != null && DrmAdminConfig.get(server).allows(mutation.section())) {
            var result = DrmAdminMutationService.applyPending(player, mutation);
            // Written for each attempt whatever the result; values in the "stored_data" section
            // are logged as "<redacted>".
            DrmAdminAuditLog.write(server, mutation.actor(), mutation.actorName(), player.method_5667(),
                    player.method_5477().getString(), mutation.section(), mutation.action(), "key=" + mutation.key(),
                    "stored_data".equals(mutation.section()) ? "<redacted>" : mutation.value(), result.code(), true);
            // A failed mutation stays pending but is not retried until the queue is rebuilt.
            if (result.success()) {
                data.removePending(player.method_5667(), mutation.id());
                data.incrementRevision(player.method_5667());
            }
        }
        // Re-inserting at the end rotates players: with A holding [m1, m2] and B holding [m3], the
        // ticks apply m1, then m3, then m2.
        if (!job.getValue().isEmpty()) jobs.put(job.getKey(), job.getValue());
    }
}
