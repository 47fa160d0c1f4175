// Stand-in for NeoForge's payload channel: an in-JVM loopback that keeps the registered payload types and carries payloads between the stand-in server and client through their StreamCodecs.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Nothing real is connected. The registrar records each payload type here with its codec and
 * handler, per direction. Sending encodes the payload into a fresh buffer with the registered
 * codec and decodes a new instance from it, so a codec that drops or garbles a field shows up as
 * it would on a real connection; the decoded copy goes to the handler of the other side.
 *
 * <p>How a loader drives it: post {@code RegisterPayloadHandlersEvent} on the mod bus (which
 * fills the registrations), then {@link #connectClient} once the stand-in client's player has
 * joined the stand-in server. Clientbound payloads for any other player, or sent while no client
 * is connected, are decoded and kept per player; {@link #drainSent} hands them out (the dedicated
 * server prints them, tests inspect them).
 */
public final class PayloadLoopback {
    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> SERVERBOUND = new ConcurrentHashMap<>();
    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> CLIENTBOUND = new ConcurrentHashMap<>();
    private static final Map<UUID, List<CustomPacketPayload>> UNDELIVERED = new ConcurrentHashMap<>();
    private static volatile ClientLink client;
    private static volatile RegistryAccess registryAccess;

    private PayloadLoopback() {
    }

    /** Called by the registrar. A type may be registered once per direction. */
    public static <T extends CustomPacketPayload> void register(PacketFlow flow, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version,
            boolean optional) {
        Map<CustomPacketPayload.Type<?>, Registration<?>> table = flow == PacketFlow.SERVERBOUND ? SERVERBOUND : CLIENTBOUND;
        Registration<T> registration = new Registration<>(type, codec, handler, version, optional);
        if (table.putIfAbsent(type, registration) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered " + flow);
        }
    }

    /** The ids of every registered type, either direction: the channels both ends of the loopback know, which the loader hands to each connection. */
    public static java.util.Set<net.minecraft.resources.ResourceLocation> channelIds() {
        java.util.Set<net.minecraft.resources.ResourceLocation> ids = new java.util.LinkedHashSet<>();
        SERVERBOUND.keySet().forEach(type -> ids.add(type.id()));
        CLIENTBOUND.keySet().forEach(type -> ids.add(type.id()));
        return ids;
    }

    /** The registries handed to the buffers, for codecs that write registry entries; the loader sets them once the server has them. */
    public static void setRegistryAccess(RegistryAccess access) {
        registryAccess = access;
    }

    /**
     * Connects the stand-in client: {@code serverPlayer} is its player on the server side,
     * {@code clientPlayer} gives its player on the client side, and the executors are the two
     * main threads that {@code enqueueWork} runs on.
     */
    public static void connectClient(ServerPlayer serverPlayer, Supplier<? extends Player> clientPlayer,
            Executor clientThread, Executor serverThread) {
        client = new ClientLink(serverPlayer.getUUID(), serverPlayer, clientPlayer, clientThread, serverThread);
    }

    public static void disconnectClient() {
        client = null;
    }

    /** Drops every registration, connection and kept payload, so another boot starts clean. */
    public static void reset() {
        SERVERBOUND.clear();
        CLIENTBOUND.clear();
        UNDELIVERED.clear();
        client = null;
        registryAccess = null;
    }

    /** Clientbound payloads kept for a player who had no connected client, in sending order; the list is emptied. */
    public static List<CustomPacketPayload> drainSent(UUID player) {
        List<CustomPacketPayload> sent = UNDELIVERED.remove(player);
        return sent == null ? List.of() : sent;
    }

    static void toServer(CustomPacketPayload payload) {
        ClientLink link = client;
        if (link == null) {
            throw new IllegalStateException("No client is connected to send " + payload.type().id() + " from");
        }
        Registration<?> registration = lookup(SERVERBOUND, payload, PacketFlow.SERVERBOUND);
        // As off a real network, the server handles what the client sends on its next tick.
        CustomPacketPayload copy = roundTrip(registration, payload);
        link.serverPlayer.server.tell(() -> deliver(registration, copy, new Context(PacketFlow.SERVERBOUND,
                link.serverPlayer, link.serverThread, reply -> toClient(link.serverPlayer, reply))));
    }

    static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        Registration<?> registration = lookup(CLIENTBOUND, payload, PacketFlow.CLIENTBOUND);
        ClientLink link = client;
        if (link == null || !link.playerId.equals(player.getUUID())) {
            CustomPacketPayload copy = roundTrip(registration, payload);
            UNDELIVERED.computeIfAbsent(player.getUUID(), id -> new ArrayList<>()).add(copy);
            return;
        }
        Context context = new Context(PacketFlow.CLIENTBOUND, link.clientPlayer.get(), link.clientThread,
                PayloadLoopback::toServer);
        deliver(registration, payload, context);
    }

    private static Registration<?> lookup(Map<CustomPacketPayload.Type<?>, Registration<?>> table,
            CustomPacketPayload payload, PacketFlow flow) {
        Registration<?> registration = table.get(payload.type());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered " + flow);
        }
        return registration;
    }

    private static <T extends CustomPacketPayload> void deliver(Registration<T> registration,
            CustomPacketPayload payload, IPayloadContext context) {
        registration.handler.handle(roundTrip(registration, payload), context);
    }

    /** Encodes the payload with the registered codec and decodes a fresh instance from the bytes. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(Registration<T> registration, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
        try {
            registration.codec.encode(buffer, (T) payload);
            T decoded = registration.codec.decode(buffer);
            if (buffer.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + registration.type.id() + " left "
                        + buffer.readableBytes() + " bytes unread");
            }
            return decoded;
        } finally {
            buffer.release();
        }
    }

    private record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version,
            boolean optional) {
    }

    private record ClientLink(UUID playerId, ServerPlayer serverPlayer, Supplier<? extends Player> clientPlayer,
            Executor clientThread, Executor serverThread) {
    }

    private record Context(PacketFlow flow, Player player, Executor thread,
            java.util.function.Consumer<CustomPacketPayload> replies) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            return CompletableFuture.runAsync(task, thread);
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            replies.accept(payload);
        }
    }
}
