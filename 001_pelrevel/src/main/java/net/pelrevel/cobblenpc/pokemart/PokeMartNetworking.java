/*
 * Serves the server side of the PokeMart screen: it registers three payload types, opens the
 * screen with a full snapshot, and turns client action packets into calls on PokeMartService that
 * end in a delta snapshot or a broadcast. Each incoming action is charged against a per-player
 * ServerRequestBudget before any work is queued on the server thread. VIEW_QUERIES holds each
 * player's current view query: open seeds it with the role default, authorized actions overwrite
 * it, and close or disconnect removes it along with tracker state. sendSnapshot reads it and falls
 * back to the role default when no entry exists.
 */
package net.pelrevel.cobblenpc.pokemart;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevel.cobblenpc.CobbleApplyBindingStore;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.platform.network.PayloadTypeRegistry;
import net.pelrevel.cobblenpc.platform.network.ServerPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * PokeMart UI 의 서버 측 네트워크 처리.
 *
 * <p>클라이언트 action 은 요청 예산으로 제한되고, 모든 처리는 {@link PokeMartService} 를 거친다.
 * 플레이어별 뷰 조건은 연결이 끊기거나 UI 가 닫힐 때 제거된다.</p>
 */
public final class PokeMartNetworking {
    /**
     * Cap in characters on snapshot strings, applied when writing and when reading (512 * 1024 =
     * 524288). A longer snapshot makes the codec fail rather than being cut short.
     */
    private static final int MAX_SNAPSHOT_LENGTH = 512 * 1024;
    /**
     * Shared by all players but keyed by player UUID through tryAcquire and clear. The receiver
     * charges it in units that grow with payload size.
     */
    private static final ServerRequestBudget ACTION_REQUESTS =
            new ServerRequestBudget(5_000_000_000L, 20, 96, 256);
    /**
     * Keyed by player UUID. An entry lives from open, or from the first authorized action, until
     * close or disconnect.
     */
    private static final Map<UUID, PokeMartViewQuery> VIEW_QUERIES = new ConcurrentHashMap<>();

    private PokeMartNetworking() {
    }

    public static void registerServer() {
        PayloadTypeRegistry.playC2S().register(ActionPayload.ID, ActionPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(OpenPayload.ID, OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SnapshotPayload.ID, SnapshotPayload.CODEC);

        // Runs on receipt, so over-budget packets are dropped silently before anything is queued.
        ServerPlayNetworking.registerGlobalReceiver(ActionPayload.ID, (payload, context) -> {
            // One unit plus one more per full 1024 characters of data, with the length capped at
            // 16384. For example, 3000 characters cost 1 + 2 = 3 units, and the largest allowed
            // data costs 1 + 16 = 17.
            long units = 1L + Math.min(16_384, payload.dataJson().length()) / 1024L;
            if (!ACTION_REQUESTS.tryAcquire(context.player().getUUID(), units)) {
                return;
            }
            // The real handling is deferred to the server's executor, so service and world state
            // are touched on the server thread.
            context.server().execute(() -> handle(context.player(), payload));
        });
        // On disconnect the player's budget and view are cleared, and the service and tracker are
        // told to drop the player, so a reconnect starts fresh.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID playerId = handler.player.getUUID();
            ACTION_REQUESTS.clear(playerId);
            PokeMartService.forget(playerId);
            PokeMartViewTracker.close(playerId);
            VIEW_QUERIES.remove(playerId);
        });
    }

    public static void open(ServerPlayer player, LivingEntity npc) {
        if (player == null || npc == null) {
            return;
        }
        PokeMartBinding binding = CobbleApplyBindingStore.resolvePokeMart(npc);
        // A disabled binding ends here with no message. A failed access check, by contrast, tells
        // the player why.
        if (!binding.enabled()) {
            return;
        }

        PokeMartDocument document = binding.document();
        if (!PokeMartAccessPolicy.allows(player, npc, document)) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.pokemart.conditions_not_met"), true);
            return;
        }

        // The viewer is registered before the snapshot goes out, so later actions for this entity
        // pass authorizedNpc. The view is reset to the role default on every open, which discards
        // any earlier filter.
        PokeMartViewTracker.register(player, npc);
        PokeMartViewQuery view = PokeMartViewQuery.defaultFor(document.role());
        VIEW_QUERIES.put(player.getUUID(), view);
        // The empty message key means the first snapshot carries no status message.
        String snapshot = PokeMartSnapshot.encode(player, npc, document, "", view);
        // The NPC's entity id goes with the snapshot; handle later checks ActionPayload.entityId
        // against the tracker.
        ServerPlayNetworking.send(player, new OpenPayload(npc.getId(), snapshot));
    }

    public static void sendSnapshot(ServerPlayer player, LivingEntity npc, String messageKey) {
        if (player == null || npc == null) {
            return;
        }
        PokeMartBinding binding = CobbleApplyBindingStore.resolvePokeMart(npc);
        if (!binding.enabled()) {
            return;
        }
        // The player's stored view is used so filters survive service-driven updates. Without an
        // entry the role default is used, but it is not stored.
        PokeMartViewQuery view = VIEW_QUERIES.getOrDefault(player.getUUID(),
                PokeMartViewQuery.defaultFor(binding.document().role()));
        // Sends a delta encoding, not the full snapshot that open sends.
        ServerPlayNetworking.send(player, new SnapshotPayload(
                PokeMartSnapshot.encodeDelta(player, npc, binding.document(), messageKey, view)));
    }

    private static void handle(ServerPlayer player, ActionPayload payload) {
        String action = payload.action();
        // close needs no data and no service call; it only unregisters the viewer and forgets the
        // view.
        if ("close".equals(action)) {
            PokeMartViewTracker.close(player);
            VIEW_QUERIES.remove(player.getUUID());
            return;
        }

        JsonObject data = new JsonObject();
        // Missing or blank data leaves an empty object. Malformed JSON or a non-object value
        // throws inside the try and also leaves the empty object, so the service always receives a
        // non-null JsonObject.
        try {
            if (payload.dataJson() != null && !payload.dataJson().isBlank()) {
                data = JsonParser.parseString(payload.dataJson()).getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
        }

        // Captured before the overwrite below, so a refresh can tell whether the view actually
        // changed.
        PokeMartViewQuery previousView = VIEW_QUERIES.get(player.getUUID());
        PokeMartViewQuery requestedView = null;
        // Only an entity the tracker authorizes for this player may update the view, and the role
        // comes from that entity's own binding.
        LivingEntity authorized = PokeMartViewTracker.authorizedNpc(player, payload.entityId());
        if (authorized != null) {
            PokeMartRole role = CobbleApplyBindingStore.resolvePokeMart(authorized).document().role();
            requestedView = PokeMartViewQuery.from(data, role);
            VIEW_QUERIES.put(player.getUUID(), requestedView);
        }

        // The service is called even when the entity is not authorized; entity id, request id and
        // action are passed through unchanged.
        PokeMartService.Result result = PokeMartService.handle(
                player, payload.entityId(), payload.requestId(), action, data);
        if (!result.respond()) {
            // 서비스 응답이 없더라도 뷰 조건이 바뀐 refresh 에는 새 스냅샷을 보낸다.
            if ("refresh".equals(action) && requestedView != null && !requestedView.equals(previousView)) {
                LivingEntity npc = PokeMartViewTracker.authorizedNpc(player, payload.entityId());
                if (npc != null) {
                    sendSnapshot(player, npc, "");
                }
            }
            return;
        }
        // A broadcast pushes the message key to tracked viewers through the tracker. Otherwise
        // only the acting player gets a fresh delta, and nothing is sent if the NPC is no longer
        // authorized.
        if (result.broadcast()) {
            PokeMartViewTracker.broadcast(player.getServer(), result.messageKey());
        } else {
            LivingEntity npc = PokeMartViewTracker.authorizedNpc(player, payload.entityId());
            if (npc != null) {
                sendSnapshot(player, npc, result.messageKey());
            }
        }
    }

    /**
     * Server-to-client packet that opens the screen: the entity id as a VarInt, then the snapshot
     * string.
     */
    public record OpenPayload(int entityId, String snapshotJson) implements CustomPacketPayload {
        public static final Type<OpenPayload> ID = new Type<>(CobbleNpcMod.id("open_pokemart"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = new StreamCodec<>() {
            @Override
            public OpenPayload decode(RegistryFriendlyByteBuf buf) {
                return new OpenPayload(buf.readVarInt(), buf.readUtf(MAX_SNAPSHOT_LENGTH));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, OpenPayload payload) {
                buf.writeVarInt(payload.entityId());
                buf.writeUtf(payload.snapshotJson(), MAX_SNAPSHOT_LENGTH);
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Carries later delta snapshots and has no entity id field.
     */
    public record SnapshotPayload(String snapshotJson) implements CustomPacketPayload {
        public static final Type<SnapshotPayload> ID = new Type<>(CobbleNpcMod.id("sync_pokemart"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SnapshotPayload> CODEC = new StreamCodec<>() {
            @Override
            public SnapshotPayload decode(RegistryFriendlyByteBuf buf) {
                return new SnapshotPayload(buf.readUtf(MAX_SNAPSHOT_LENGTH));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, SnapshotPayload payload) {
                buf.writeUtf(payload.snapshotJson(), MAX_SNAPSHOT_LENGTH);
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    public record ActionPayload(int entityId, UUID requestId, String action, String dataJson) implements CustomPacketPayload {
        /**
         * Normalizes nulls so handlers never see them: a missing request id becomes a random UUID,
         * action becomes empty, and data becomes {}.
         */
        public ActionPayload {
            requestId = requestId == null ? UUID.randomUUID() : requestId;
            action = action == null ? "" : action;
            dataJson = dataJson == null ? "{}" : dataJson;
        }

        public static final Type<ActionPayload> ID = new Type<>(CobbleNpcMod.id("pokemart_action"));
        /**
         * Field order is VarInt, UUID, an action of at most 32 characters, then data of at most
         * 16384 characters. decode and encode must keep this same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ActionPayload> CODEC = new StreamCodec<>() {
            @Override
            public ActionPayload decode(RegistryFriendlyByteBuf buf) {
                return new ActionPayload(
                        buf.readVarInt(),
                        buf.readUUID(),
                        buf.readUtf(32),
                        buf.readUtf(16_384));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, ActionPayload payload) {
                buf.writeVarInt(payload.entityId());
                buf.writeUUID(payload.requestId());
                buf.writeUtf(payload.action(), 32);
                buf.writeUtf(payload.dataJson(), 16_384);
            }
        };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }
}
