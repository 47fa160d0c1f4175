/*
 * Carries admin traffic over one versioned channel. Client-side helpers wrap each action in a
 * request packet, and the server handler runs it on the game thread. Replies travel back as
 * response packets, which are handed to the client class by reflection. The server keeps
 * per-player maps of the target each open screen is viewing and of when its last requests arrived;
 * it uses them to throttle requests and to push fresh snapshots to other viewers after a change.
 * Batch mutations skip the immediate push and instead set a per-target deadline that tick later
 * drains, while a direct snapshot or a single mutation settles that deadline at once. The two
 * packet ids are assigned in register, so both sides need to call it.
 */
package net.pelrevel.dce.core.admin;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.fabricnet.DochiNetworkDirection;
import net.pelrevel.dce.core.fabricnet.DochiNetworkRegistry;
import net.pelrevel.dce.core.fabricnet.DochiPlayerPackets;
import net.pelrevel.dce.core.fabricnet.NetworkEvent;
import net.pelrevel.dce.core.fabricnet.simple.DochiNetChannel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.MinecraftServer;

/** Network channel for Dochi Admin requests and responses, dispatched on the game thread. */
public final class DrmAdminNetwork {
    /**
     * Client and server must both report exactly this version, since the channel's acceptance
     * checks compare against it with equals.
     */
    private static final String PROTOCOL = "1";
    private static final int MAX_KIND = 32;
    /**
     * Leaves room for the 36-character text form of a UUID; the policy request ID travels in this
     * same field, so it is bounded the same way.
     */
    private static final int MAX_TARGET = 40;
    private static final int MAX_SECTION = 32;
    private static final int MAX_ACTION = 32;
    private static final int MAX_KEY = 256;
    /**
     * Character limit for the free-form request value; the policy service further caps its own
     * values at 4096.
     */
    private static final int MAX_VALUE = 256 * 1024;
    /**
     * Responses carry whole snapshots as JSON, hence a limit far larger than any request field's.
     */
    private static final int MAX_PAYLOAD = 4 * 1024 * 1024;
    private static final DochiNetChannel CHANNEL = DochiNetworkRegistry.newDochiNetChannel(
            ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "admin"), () -> PROTOCOL,
            PROTOCOL::equals, PROTOCOL::equals);
    /**
     * Maps each viewing player's UUID to the UUID of the player whose state their screen shows;
     * refreshViewers uses it to find whom to update.
     */
    private static final Map<UUID, UUID> VIEWERS = new ConcurrentHashMap<>();
    /**
     * Last request time per player in System.nanoTime units, shared by every request kind except
     * close and trainer_detail.
     */
    private static final Map<UUID, Long> REQUEST_TIMES = new ConcurrentHashMap<>();
    /**
     * Separate throttle clock for trainer_detail, so previews do not consume the general request
     * window.
     */
    private static final Map<UUID, Long> PREVIEW_TIMES = new ConcurrentHashMap<>();
    /**
     * Per server, maps targets awaiting a deferred refresh to their nanoTime deadline; weak keys
     * let a stopped server's entry be collected, and the LinkedHashMap keeps targets in
     * first-scheduled order for tick.
     */
    private static final Map<MinecraftServer, Map<UUID, Long>> DEFERRED_REFRESHES =
            new WeakHashMap<>();
    // 30 seconds, in nanoseconds.
    private static final long BATCH_REFRESH_TIMEOUT = 30_000_000_000L;
    /**
     * Cached once receiveClient has loaded the client class by name.
     */
    private static volatile Class<?> clientClass;
    /**
     * Incremented per registered message, giving the request packet id 0 and the response packet
     * id 1.
     */
    private static int packetId;
    private static boolean registered;

    private DrmAdminNetwork() {}

    /**
     * Synchronized together with the registered flag, so a second call cannot register the same
     * messages again under new ids.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        CHANNEL.registerMessage(packetId++, RequestPacket.class, RequestPacket::encode, RequestPacket::decode,
                RequestPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ResponsePacket.class, ResponsePacket::encode, ResponsePacket::decode,
                ResponsePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
    }

    public static void open() {
        // Asks the server to open the admin screen on the caller's own state; every unused field
        // is sent empty.
        CHANNEL.sendToServer(new RequestPacket("open", "", 0L, "", "", "", ""));
    }

    public static void requestTrainerDetail(UUID target, String trainerId) {
        // A null target travels as an empty string, which the server parses back to null; the
        // trainer id rides in the key field.
        CHANNEL.sendToServer(new RequestPacket("trainer_detail",
                target == null ? "" : target.toString(), 0L, "", "", trainerId, ""));
    }

    public static void requestSnapshot(UUID target) {
        CHANNEL.sendToServer(new RequestPacket("snapshot",
                target == null ? "" : target.toString(), 0L, "", "", "", ""));
    }

    /**
     * revision is handed to DrmAdminMutationService; if the result is a success or
     * revision_conflict, the reply carries a fresh snapshot when the caller may view the target.
     */
    public static void mutate(UUID target, long revision, String section, String action,
                              String key, String value) {
        CHANNEL.sendToServer(new RequestPacket("mutate",
                target == null ? "" : target.toString(), revision, section, action, key, value));
    }

    /**
     * Same fields as mutate, but the reply is a small batch_result record with no snapshot, and
     * other viewers are refreshed only after the batch deadline lapses.
     */
    public static void mutateBatch(UUID target, long revision, String section, String action,
                                   String key, String value) {
        CHANNEL.sendToServer(new RequestPacket("batch_mutate",
                target == null ? "" : target.toString(), revision, section, action, key, value));
    }

    /** Schedules a viewer refresh for the target once the batch timeout has passed. */
    private static void deferRefresh(net.minecraft.server.MinecraftServer server, UUID target) {
        // Putting an existing target again replaces its deadline without moving it in the map's
        // order, so each further batch write pushes the refresh back: writes at 0 s and 10 s make
        // it due at 40 s.
        DEFERRED_REFRESHES.computeIfAbsent(server, ignored -> new LinkedHashMap<>())
                .put(target, System.nanoTime() + BATCH_REFRESH_TIMEOUT);
    }

    /** Removes the target's pending refresh; returns whether one was pending. */
    private static boolean finishRefresh(net.minecraft.server.MinecraftServer server, UUID target) {
        Map<UUID, Long> pending = DEFERRED_REFRESHES.get(server);
        // Callers use the result to decide whether other viewers still owe a refresh that must now
        // be sent right away.
        return pending != null && pending.remove(target) != null;
    }

    /** Refreshes at most one due target per tick on the game thread. */
    public static void tick(net.minecraft.server.MinecraftServer server) {
        Map<UUID, Long> pending = DEFERRED_REFRESHES.get(server);
        if (pending == null || pending.isEmpty()) return;
        // If the admin feature was switched off, all pending refreshes for this server are dropped
        // rather than sent.
        if (!DrmAdminConfig.get(server).enabled()) {
            DEFERRED_REFRESHES.remove(server);
            return;
        }
        long now = System.nanoTime();
        UUID due = null;
        for (Map.Entry<UUID, Long> entry : pending.entrySet()) {
            // Comparing the difference rather than the raw values stays correct if nanoTime wraps
            // around; a zero difference counts as due.
            if (now - entry.getValue() >= 0L) {
                due = entry.getKey();
                // Stopping at the first due entry limits the work to one snapshot rebuild per
                // tick; later due targets wait for following ticks.
                break;
            }
        }
        if (due != null) {
            pending.remove(due);
            refreshViewers(server, due, "ok");
        }
        // Drops the server's map once it is empty, so the next tick returns early.
        if (pending.isEmpty()) DEFERRED_REFRESHES.remove(server);
    }

    public static void policy(String requestId, boolean save, long revision, String value) {
        // Target carries the caller request ID; value is JSON only for a save.
        CHANNEL.sendToServer(new RequestPacket(save ? "policy_set" : "policy_get",
                requestId, revision, "", "", "", value));
    }

    public static void close() {
        CHANNEL.sendToServer(new RequestPacket("close", "", 0L, "", "", "", ""));
    }

    public static void refreshViewers(MinecraftServer server, UUID target, String code) {
        // Sends every current viewer of target a new snapshot with the given result code, with no
        // initiator to skip.
        refreshViewers(server, target, code, null, "");
    }

    private static void refreshViewers(MinecraftServer server, UUID target, String code,
                                       ServerPlayer initiator, String initiatorSnapshot) {
        if (server == null || target == null
                || !DrmAdminConfig.get(server).enabled()) return;
        // Snapshots are built once per mayManageAll outcome and reused for later viewers with the
        // same outcome, so at most two are built per call.
        Map<Boolean, String> cache = new HashMap<>();
        // A blank initiator snapshot means its build failed, so no further builds are tried and
        // every viewer gets snapshot_error.
        boolean failed = initiator != null && initiatorSnapshot.isBlank();
        if (initiator != null) cache.put(DrmAdminAuthorization.mayManageAll(initiator),
                initiatorSnapshot);
        // Iterates over a copy because entries for offline or no-longer-authorized viewers are
        // removed during the loop.
        for (Map.Entry<UUID, UUID> viewer : new ArrayList<>(VIEWERS.entrySet())) {
            if (!target.equals(viewer.getValue())) continue;
            // The initiator already received its own snapshot.
            if (initiator != null && viewer.getKey().equals(initiator.getUUID())) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(viewer.getKey());
            // Viewers who left or lost access to the target are dropped from the map instead of
            // being sent anything.
            if (player == null || !DrmAdminAuthorization.mayTarget(player, target)) {
                VIEWERS.remove(viewer.getKey());
                continue;
            }
            boolean overview = DrmAdminAuthorization.mayManageAll(player);
            String snapshot = failed ? "" : cache.get(overview);
            if (snapshot == null) {
                snapshot = safeSnapshot(player, target);
                cache.put(overview, snapshot);
                // After one failed build, later viewers in this pass receive an empty payload
                // rather than a retry.
                failed = snapshot.isBlank();
            }
            send(player, "snapshot", !snapshot.isBlank(),
                    snapshot.isBlank() ? "snapshot_error" : code, snapshot);
        }
    }

    public static void closeViewer(ServerPlayer player) {
        // Ends the player's view; with no open view the maps are left unchanged.
        if (player == null) return;
        UUID target = VIEWERS.remove(player.getUUID());
        Map<UUID, Long> pending = DEFERRED_REFRESHES.get(player.getServer());
        // A pending refresh for the closed target becomes due immediately.
        if (pending != null && target != null && pending.containsKey(target))
            pending.put(target, System.nanoTime());
    }

    public static void disconnected(ServerPlayer player) {
        // Clears every per-player entry, so throttle times and views do not outlive the
        // connection.
        closeViewer(player);
        if (player != null) REQUEST_TIMES.remove(player.getUUID());
        if (player != null) PREVIEW_TIMES.remove(player.getUUID());
    }

    /**
     * Runs on the game thread, queued by RequestPacket.handle. Checks run in a fixed order: close,
     * then the throttled trainer preview, then the general rate limit, policy requests, the
     * enabled flag and the open permission, and finally the per-kind switch.
     */
    private static void handle(ServerPlayer actor, RequestPacket request) {
        if (actor == null) return;
        // Close is handled before the rate limit, so leaving the screen is never throttled.
        if ("close".equals(request.kind())) {
            closeViewer(actor);
            return;
        }
        if ("trainer_detail".equals(request.kind())) {
            UUID target = parseUuid(request.target());
            long now = System.nanoTime();
            Long last = PREVIEW_TIMES.put(actor.getUUID(), now);
            // Previews closer than 250 ms apart are dropped with no reply; the new time is stored
            // first, so the gap is measured from the latest attempt.
            if (last != null && now - last < 250_000_000L) return;
            JsonObject detail = CobbleTrainerAdminService.detail(actor, target, request.key());
            boolean success = detail.get("success").getAsBoolean();
            send(actor, "trainer_detail", success, success ? "ok" : "trainer_unavailable",
                    detail.toString());
            return;
        }
        long now = System.nanoTime();
        // The time is stored before the check, so a rejected request also restarts the 500 ms
        // window: after a request at 0 ms, ones at 400 and 800 ms are both rejected.
        Long last = REQUEST_TIMES.put(actor.getUUID(), now);
        // Rate-limit requests per player.
        if (last != null && now - last < 500_000_000L) {
            // Policy callers match replies by request ID, so the rate-limited reply echoes it back
            // in the payload.
            if (request.kind().startsWith("policy_")) {
                JsonObject payload = new JsonObject();
                payload.addProperty("requestId", request.target());
                send(actor, "policy", false, "rate_limited", payload.toString());
            } else {
                send(actor, "result", false, "rate_limited", "");
            }
            return;
        }
        // Policy requests are answered before the enabled and open-permission checks;
        // DrmAdminPolicyService applies its own permission check for saves.
        if ("policy_get".equals(request.kind()) || "policy_set".equals(request.kind())) {
            DrmAdminPolicyService.Result result = DrmAdminPolicyService.request(actor,
                    "policy_set".equals(request.kind()), request.revision(), request.value(),
                    request.target());
            send(actor, "policy", result.success(), result.code(), result.payload());
            return;
        }
        // Disabling the feature also ends the player's current view.
        if (!DrmAdminConfig.get(actor.getServer()).enabled()) {
            closeViewer(actor);
            actor.displayClientMessage(DochiGameEditorText.translatable(
                    "screen.dochi.admin.status.admin_disabled"), false);
            send(actor, "denied", false, "admin_disabled", "");
            return;
        }
        if (!DrmAdminAuthorization.mayOpen(actor)) {
            actor.displayClientMessage(DochiGameEditorText.translatable(
                    "message.dochi.admin.permission"), false);
            send(actor, "denied", false, "permission", "");
            return;
        }
        switch (request.kind()) {
            case "open" -> {
                // The popup opens to a player's own protected state.
                UUID self = actor.getUUID();
                VIEWERS.put(actor.getUUID(), self);
                sendSnapshot(actor, "open", self);
            }
            case "snapshot" -> {
                UUID target = parseUuid(request.target());
                if (!DrmAdminAuthorization.mayTarget(actor, target)) {
                    send(actor, "snapshot", false, "permission", "");
                    return;
                }
                // Refreshing the directory first lets a newly joined or newly discovered player
                // count as known.
                DrmAdminSavedData data = DrmAdminSavedData.get(actor.getServer());
                DrmAdminPlayerDirectory.refresh(actor.getServer(), data);
                // A target is accepted if the saved data knows it or it is online right now.
                if (!data.known(target) && DrmAdminPlayerDirectory.online(actor.getServer(),
                        target) == null) {
                    send(actor, "snapshot", false, "unknown_player", "");
                    return;
                }
                // The view is registered before the snapshot is sent, so it takes part in later
                // refreshes even if this build fails.
                VIEWERS.put(actor.getUUID(), target);
                sendSnapshot(actor, "snapshot", target);
            }
            case "mutate", "batch_mutate" -> {
                UUID target = parseUuid(request.target());
                // Both mutation kinds go through the same service call; they differ only in how
                // the result is reported and how other viewers learn of it.
                DrmAdminMutationService.Result result = DrmAdminMutationService.mutate(actor, target,
                        request.revision(), request.section(), request.action(), request.key(), request.value());
                if ("batch_mutate".equals(request.kind())) {
                    JsonObject payload = new JsonObject();
                    payload.addProperty("targetId", target == null ? "" : target.toString());
                    payload.addProperty("section", request.section());
                    payload.addProperty("key", request.key());
                    payload.addProperty("previousRevision", request.revision());
                    payload.addProperty("revision", result.revision());
                    // Only a successful batch write schedules the deferred refresh; the payload
                    // reports both the sent and the resulting revision.
                    if (result.success() && target != null) deferRefresh(actor.getServer(), target);
                    send(actor, "batch_result", result.success(), result.code(), payload.toString());
                    return;
                }
                // A fresh snapshot accompanies success and revision_conflict, but only when the
                // target parsed and the actor may still view it; otherwise the payload is empty.
                String payload = (result.success() || "revision_conflict".equals(result.code()))
                        && target != null && DrmAdminAuthorization.mayTarget(actor, target)
                        ? safeSnapshot(actor, target) : "";
                // A change that applied but whose snapshot failed is reported as
                // applied_snapshot_error, still with success true.
                send(actor, "result", result.success(),
                        result.success() && payload.isBlank() ? "applied_snapshot_error" : result.code(),
                        payload);
                if (result.success() && target != null) {
                    // Clearing any deferred refresh first and then reusing the actor's snapshot
                    // gives other viewers one immediate update instead of a later one.
                    finishRefresh(actor.getServer(), target);
                    refreshViewers(actor.getServer(), target, result.code(), actor, payload);
                }
            }
            // Kinds not matched above, including policy-like names other than the two handled, get
            // invalid_request.
            default -> send(actor, "result", false, "invalid_request", "");
        }
    }

    private static void sendSnapshot(ServerPlayer actor, String kind, UUID target) {
        // A fresh snapshot clears the target's pending refresh synchronously.
        boolean finishingBatch = finishRefresh(actor.getServer(), target);
        String payload = safeSnapshot(actor, target);
        if (payload.isBlank()) {
            actor.displayClientMessage(DochiGameEditorText.translatable(
                    "screen.dochi.admin.status.snapshot_error"), false);
        }
        send(actor, kind, !payload.isBlank(),
                payload.isBlank() ? "snapshot_error" : "ok", payload);
        // Other viewers are updated here only when a batch refresh was pending; otherwise only the
        // actor gets the snapshot.
        if (finishingBatch) refreshViewers(actor.getServer(), target, "ok", actor, payload);
    }

    /**
     * An empty string is the failure marker that every caller checks with isBlank; runtime and
     * linkage errors are logged and turned into it. The read budget is closed whether the snapshot
     * call returns or throws.
     */
    private static String safeSnapshot(ServerPlayer actor, UUID target) {
        try (DrmAdminReadBudget ignored = DrmAdminReadBudget.begin()) {
            return DrmAdminSnapshotService.snapshot(actor, target);
        } catch (RuntimeException | LinkageError e) {
            DochiGameEditorMod.log("DRM Admin snapshot failed: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            return "";
        }
    }

    private static void send(ServerPlayer player, String kind, boolean success,
                             String code, String payload) {
        if (player != null) {
            // Delivers the response to this one player only.
            CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player),
                    new ResponsePacket(kind, success, code, payload));
        }
    }

    /**
     * Returns null for a null, blank or malformed string; callers pass that null on to the
     * services and authorization checks.
     */
    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value == null ? "" : value.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Runs on the client, queued by ResponsePacket.handle. The client class is found by name, so
     * this class needs no compile-time link to it. Failures, including exceptions thrown inside
     * the client method, are logged and the response is dropped.
     */
    private static void receiveClient(ResponsePacket packet) {
        try {
            Class<?> owner = clientClass;
            if (owner == null) {
                owner = Class.forName("net.pelrevel.dce.core.client.DochiGameEditorClient");
                clientClass = owner;
            }
            // The method lookup is repeated for every response; only the class is cached.
            Method method = owner.getMethod("receiveAdminResponse", String.class, boolean.class,
                    String.class, String.class);
            method.invoke(null, packet.kind(), packet.success(), packet.code(), packet.payload());
        } catch (ReflectiveOperationException | RuntimeException e) {
            DochiGameEditorMod.log("DRM Admin client dispatch failed: " + e.getMessage());
        }
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }

    /**
     * What the fields mean depends on kind; target holds a UUID string, or for policy kinds the
     * caller's request ID.
     */
    private record RequestPacket(String kind, String target, long revision,
                                 String section, String action, String key, String value) {
        /**
         * Runs on both the sending and the receiving side: kind, section and action are trimmed
         * and lowercased, and target is trimmed, while key and value keep their exact text apart
         * from null becoming empty.
         */
        private RequestPacket {
            kind = clean(kind).toLowerCase(Locale.ROOT);
            target = clean(target);
            section = clean(section).toLowerCase(Locale.ROOT);
            action = clean(action).toLowerCase(Locale.ROOT);
            key = key == null ? "" : key;
            value = value == null ? "" : value;
        }

        /**
         * Field order must match decode exactly; writeUtf rejects strings longer than the given
         * limit, so oversized fields fail when sent.
         */
        static void encode(RequestPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.kind(), MAX_KIND);
            buffer.writeUtf(packet.target(), MAX_TARGET);
            buffer.writeLong(packet.revision());
            buffer.writeUtf(packet.section(), MAX_SECTION);
            buffer.writeUtf(packet.action(), MAX_ACTION);
            buffer.writeUtf(packet.key(), MAX_KEY);
            buffer.writeUtf(packet.value(), MAX_VALUE);
        }

        static RequestPacket decode(FriendlyByteBuf buffer) {
            // Reads with the same limits, so a peer sending a longer string fails decoding.
            return new RequestPacket(buffer.readUtf(MAX_KIND), buffer.readUtf(MAX_TARGET),
                    buffer.readLong(), buffer.readUtf(MAX_SECTION),
                    buffer.readUtf(MAX_ACTION), buffer.readUtf(MAX_KEY),
                    buffer.readUtf(MAX_VALUE));
        }

        static void handle(RequestPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The sender is looked up when the queued work runs on the game thread.
            context.enqueueWork(() -> DrmAdminNetwork.handle(context.getSender(), packet));
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries the kind, the outcome, a short result code and a JSON or empty payload back to the
     * client.
     */
    private record ResponsePacket(String kind, boolean success, String code, String payload) {
        private ResponsePacket {
            kind = clean(kind);
            code = clean(code);
            payload = payload == null ? "" : payload;
        }

        static void encode(ResponsePacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.kind(), MAX_KIND);
            buffer.writeBoolean(packet.success());
            // The result code shares the 32-character limit used for kind.
            buffer.writeUtf(packet.code(), MAX_KIND);
            buffer.writeUtf(packet.payload(), MAX_PAYLOAD);
        }

        static ResponsePacket decode(FriendlyByteBuf buffer) {
            return new ResponsePacket(buffer.readUtf(MAX_KIND), buffer.readBoolean(),
                    buffer.readUtf(MAX_KIND), buffer.readUtf(MAX_PAYLOAD));
        }

        static void handle(ResponsePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> DrmAdminNetwork.receiveClient(packet));
            context.setPacketHandled(true);
        }
    }

}
