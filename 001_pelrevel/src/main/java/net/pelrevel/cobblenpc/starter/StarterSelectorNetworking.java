/*
 * Registers the Starter Selector's three packet types: a client-to-server action packet, and two
 * server-to-client packets that open the selector with a JSON snapshot and report action results.
 * Incoming actions are rate-limited per player through one shared ServerRequestBudget, then handed
 * to StarterSelectorService on the server thread. Disconnecting clears that player's budget and
 * service state. Each payload record replaces null fields in its compact constructor, and each
 * codec writes and reads its fields in the same fixed order with capped string lengths.
 */
package net.pelrevel.cobblenpc.starter;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.platform.network.PayloadTypeRegistry;
import net.pelrevel.cobblenpc.platform.network.ServerPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class StarterSelectorNetworking {
    /**
     * 256 * 1024 = 262144 characters. This caps the snapshot string in both directions, and a
     * longer snapshot fails to encode instead of being truncated.
     */
    private static final int MAX_SNAPSHOT_LENGTH = 256 * 1024;
    /**
     * One budget shared by every player, keyed by player UUID; each action costs one unit.
     */
    private static final ServerRequestBudget ACTION_REQUESTS = new ServerRequestBudget(
            5_000_000_000L, 12, 12L, 256);

    private StarterSelectorNetworking() {}

    public static void registerServer() {
        PayloadTypeRegistry.playC2S().register(ActionPayload.ID, ActionPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(OpenPayload.ID, OpenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ResultPayload.ID, ResultPayload.CODEC);
        // The budget check runs when the packet arrives. Actions over budget are dropped silently
        // with no result packet, and accepted ones are queued onto the server thread.
        ServerPlayNetworking.registerGlobalReceiver(ActionPayload.ID, (payload, context) -> {
            if (ACTION_REQUESTS.tryAcquire(context.player().getUUID(), 1L))
                context.server().execute(() -> StarterSelectorService.handle(context.player(), payload));
        });
        // Clearing here keeps a reconnecting player from inheriting old budget usage or selector
        // state.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID playerId = handler.player.getUUID();
            ACTION_REQUESTS.clear(playerId);
            StarterSelectorService.forget(playerId);
        });
    }

    /**
     * Does nothing for a null player or NPC. The snapshot is built by the service from the
     * document, session id and options, then sent as JSON text.
     */
    public static void sendOpen(
            ServerPlayer player,
            LivingEntity npc,
            UUID sessionId,
            StarterSelectorDocument document,
            List<StarterSelectorDocument.StarterOption> options)
    {
        if (player == null || npc == null)
            return;
        ServerPlayNetworking.send(player, new OpenPayload(npc.getId(), sessionId,
                StarterSelectorService.snapshot(document, sessionId, options).toString()));
    }

    /**
     * Echoes the session and request ids so the client can tell which action a result answers.
     */
    public static void sendResult(ServerPlayer player, UUID sessionId, UUID requestId, boolean success, boolean close, String messageKey) {
        if (player == null)
            return;
        ServerPlayNetworking.send(player, new ResultPayload(sessionId, requestId, success, close, messageKey));
    }

    public record OpenPayload(int entityId, UUID sessionId, String snapshotJson) implements CustomPacketPayload {
        /**
         * A null session becomes the all-zero UUID and a null snapshot becomes "{}", so the codec
         * never writes null.
         */
        public OpenPayload {
            sessionId = sessionId == null ? new UUID(0L, 0L) : sessionId;
            snapshotJson = snapshotJson == null ? "{}" : snapshotJson;
        }

        public static final Type<OpenPayload> ID = new Type<>(CobbleNpcMod.id("open_starter_selector"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC =
                new StreamCodec<>() {
                    @Override
                    public OpenPayload decode(RegistryFriendlyByteBuf buffer) {
                        // The read order must match encode exactly: entity id, session id, then
                        // snapshot.
                        return new OpenPayload(buffer.readVarInt(), buffer.readUUID(), buffer.readUtf(MAX_SNAPSHOT_LENGTH));
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, OpenPayload payload) {
                        buffer.writeVarInt(payload.entityId());
                        buffer.writeUUID(payload.sessionId());
                        buffer.writeUtf(payload.snapshotJson(), MAX_SNAPSHOT_LENGTH);
                    }
                };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    public record ActionPayload(int entityId, UUID sessionId, UUID requestId, String action, String optionId)
            implements CustomPacketPayload
    {
        /**
         * Decoded client data also passes through here. A null request id gets a random one, and
         * the action is trimmed and lower-cased, so " Confirm " becomes "confirm". The option id
         * is trimmed but keeps its case.
         */
        public ActionPayload {
            sessionId = sessionId == null ? new UUID(0L, 0L) : sessionId;
            requestId = requestId == null ? UUID.randomUUID() : requestId;
            action = action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
            optionId = optionId == null ? "" : optionId.trim();
        }

        public static final Type<ActionPayload> ID = new Type<>(CobbleNpcMod.id("starter_selector_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ActionPayload> CODEC =
                new StreamCodec<>() {
                    @Override
                    public ActionPayload decode(RegistryFriendlyByteBuf buffer) {
                        // The 16- and 64-character caps apply to the raw strings before trimming;
                        // longer input fails to decode.
                        return new ActionPayload(buffer.readVarInt(), buffer.readUUID(), buffer.readUUID(),
                                buffer.readUtf(16), buffer.readUtf(64));
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, ActionPayload payload) {
                        buffer.writeVarInt(payload.entityId());
                        buffer.writeUUID(payload.sessionId());
                        buffer.writeUUID(payload.requestId());
                        buffer.writeUtf(payload.action(), 16);
                        buffer.writeUtf(payload.optionId(), 64);
                    }
                };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    public record ResultPayload(UUID sessionId, UUID requestId, boolean success, boolean close, String messageKey)
            implements CustomPacketPayload
    {
        /**
         * Null ids become all-zero UUIDs and a null message key becomes "", so encoding never
         * meets null.
         */
        public ResultPayload {
            sessionId = sessionId == null ? new UUID(0L, 0L) : sessionId;
            requestId = requestId == null ? new UUID(0L, 0L) : requestId;
            messageKey = messageKey == null ? "" : messageKey;
        }

        public static final Type<ResultPayload> ID = new Type<>(CobbleNpcMod.id("starter_selector_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> CODEC =
                new StreamCodec<>() {
                    @Override
                    public ResultPayload decode(RegistryFriendlyByteBuf buffer) {
                        // The message key is read with a 128-character cap, matching encode.
                        return new ResultPayload(buffer.readUUID(), buffer.readUUID(), buffer.readBoolean(),
                                buffer.readBoolean(), buffer.readUtf(128));
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buffer, ResultPayload payload) {
                        buffer.writeUUID(payload.sessionId());
                        buffer.writeUUID(payload.requestId());
                        buffer.writeBoolean(payload.success());
                        buffer.writeBoolean(payload.close());
                        buffer.writeUtf(payload.messageKey(), 128);
                    }
                };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }
}
