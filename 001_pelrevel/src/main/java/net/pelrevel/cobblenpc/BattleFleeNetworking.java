/*
 * Carries flee messages between client and server for battles with custom flee rules. The server
 * registers a client-to-server Request holding a battle id and a server-to-client Packet holding
 * the battle id and the flee mode string. BattleFleeRuntime calls send when it starts tracking a
 * battle. Each incoming Request is charged against a per-player budget and, if accepted, handed to
 * BattleFleeRuntime.request on the server thread. Budget entries are dropped on disconnect and all
 * flee state is cleared when the server stops; the payload types are registered in registerServer,
 * so it has to run before send is used.
 */
package net.pelrevel.cobblenpc;

import java.util.UUID;

import net.pelrevel.cobblenpc.platform.event.ServerLifecycleEvents;
import net.pelrevel.cobblenpc.platform.network.PayloadTypeRegistry;
import net.pelrevel.cobblenpc.platform.network.ServerPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class BattleFleeNetworking {
    /**
     * Shared budget keyed by player UUID; requests that tryAcquire refuses are dropped silently
     * with no reply to the client.
     */
    private static final ServerRequestBudget REQUESTS = new ServerRequestBudget(5_000_000_000L, 10, 10L, 256);

    public static void registerServer() {
        PayloadTypeRegistry.playC2S().register(Request.ID, Request.CODEC);
        PayloadTypeRegistry.playS2C().register(Packet.ID, Packet.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(Request.ID, (packet, context) -> {
            // Each request costs one unit of the sender's budget, so a burst of flee requests
            // cannot flood the runtime; the excess is simply ignored.
            if (REQUESTS.tryAcquire(context.player().getUUID(), 1L)) {
                // The runtime touches battle state and an unsynchronized map, so the call is
                // queued onto the server executor rather than run in the receiver.
                context.server().execute(() -> BattleFleeRuntime.request(context.player(), packet.battleId()));
            }
        });
        // Forgetting the player's budget on disconnect stops the budget from keeping entries for
        // players who have left.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> REQUESTS.clear(handler.player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> BattleFleeRuntime.clear());
    }

    /**
     * Only the flee mode from the rules is sent; the client is not told the flee distance here.
     */
    static void send(ServerPlayer player, UUID battleId, BattleRuleSettings rules) {
        ServerPlayNetworking.send(player, new Packet(battleId, rules.fleeMode()));
    }

    /**
     * Names the battle the client believes it is in; the runtime ignores it unless it matches the
     * player's current, still running battle.
     */
    public record Request(UUID battleId) implements CustomPacketPayload {
        public static final Type<Request> ID = new Type<>(CobbleNpcMod.id("battle_escape_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
                new StreamCodec<>() {
                    @Override
                    public Request decode(RegistryFriendlyByteBuf b) {
                        return new Request(b.readUUID());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf b, Request p) {
                        b.writeUUID(p.battleId);
                    }
                };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Tells a client a battle's flee mode; the mode string is capped at 16 characters on both
     * write and read.
     */
    public record Packet(UUID battleId, String mode) implements CustomPacketPayload {
        public static final Type<Packet> ID = new Type<>(CobbleNpcMod.id("battle_escape"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Packet> CODEC =
                new StreamCodec<>() {
                    @Override
                    public Packet decode(RegistryFriendlyByteBuf b) {
                        return new Packet(b.readUUID(), b.readUtf(16));
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf b, Packet p) {
                        b.writeUUID(p.battleId);
                        b.writeUtf(p.mode, 16);
                    }
                };

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }
}
