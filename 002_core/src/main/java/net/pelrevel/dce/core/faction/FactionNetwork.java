/*
 * Defines one network channel with three messages: the client asks the server to open the faction
 * overview, the server pushes a JSON snapshot, and the client reports that it closed the view. The
 * server-side handlers hand work to FactionViewTracker through enqueueWork. The client-side
 * handler calls receiveFactionOverview on the client class through reflection, so this class never
 * links client classes directly. register() must run before any send.
 */
package net.pelrevel.dce.core.faction;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.fabricnet.DochiNetworkDirection;
import net.pelrevel.dce.core.fabricnet.DochiNetworkRegistry;
import net.pelrevel.dce.core.fabricnet.DochiPlayerPackets;
import net.pelrevel.dce.core.fabricnet.NetworkEvent;
import net.pelrevel.dce.core.fabricnet.simple.DochiNetChannel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Minimal client/server bridge for runtime faction overview snapshots. */
public final class FactionNetwork {
    /**
     * Both directions accept only the exact string "1", so a peer with another version is
     * rejected.
     */
    private static final String PROTOCOL = "1";
    /**
     * The string length limit used by both writeUtf and readUtf; a longer snapshot makes encoding
     * fail.
     */
    private static final int MAX_JSON = 1_048_576;
    /**
     * Caches reflected client methods by name so each lookup happens once.
     */
    private static final Map<String, Method> CLIENT_METHODS = new ConcurrentHashMap<>();
    private static final DochiNetChannel CHANNEL = DochiNetworkRegistry.newDochiNetChannel(
            ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "factions"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );
    /**
     * Guarded by the synchronized register(). Message ids are handed out in call order, 0, 1 and
     * 2, so both sides must register in the same order.
     */
    private static boolean registered;
    private static int packetId;
    private static Class<?> clientClass;

    private FactionNetwork() {}

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        CHANNEL.registerMessage(packetId++, RequestOverviewPacket.class, RequestOverviewPacket::encode, RequestOverviewPacket::decode, RequestOverviewPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, OverviewSnapshotPacket.class, OverviewSnapshotPacket::encode, OverviewSnapshotPacket::decode, OverviewSnapshotPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, CloseOverviewPacket.class, CloseOverviewPacket::encode, CloseOverviewPacket::decode, CloseOverviewPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
    }

    public static void requestOverview() {
        CHANNEL.sendToServer(new RequestOverviewPacket());
    }

    public static void closeOverview() {
        CHANNEL.sendToServer(new CloseOverviewPacket());
    }

    public static void sendOverview(ServerPlayer player, String snapshotJson) {
        if (player == null) return;
        CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player), new OverviewSnapshotPacket(snapshotJson));
    }

    /**
     * The client class is resolved once and cached. A missing method is wrapped in
     * IllegalStateException inside computeIfAbsent, then caught here as a RuntimeException and
     * logged, so a failed dispatch never reaches the network thread. The method is static, hence
     * the null receiver.
     */
    private static void invokeClient(String snapshotJson) {
        try {
            Class<?> type = clientClass;
            if (type == null) {
                type = Class.forName("net.pelrevel.dce.core.client.DochiGameEditorClient");
                clientClass = type;
            }
            // computeIfAbsent's lambda needs an effectively final copy of type.
            Class<?> resolvedType = type;
            java.lang.reflect.Method method = CLIENT_METHODS.computeIfAbsent("receiveFactionOverview", ignored -> {
                try {
                    return resolvedType.getMethod("receiveFactionOverview", String.class);
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException(exception);
                }
            });
            method.invoke(null, snapshotJson == null ? "" : snapshotJson);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            DochiGameEditorMod.log("faction client dispatch failed: " + exception);
        }
    }

    private record RequestOverviewPacket() {
        static void encode(RequestOverviewPacket packet, FriendlyByteBuf buffer) {
        }

        static RequestOverviewPacket decode(FriendlyByteBuf buffer) {
            return new RequestOverviewPacket();
        }

        static void handle(RequestOverviewPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The work runs on the main thread. If getSender() is null, open() returns without
            // sending anything.
            context.enqueueWork(() -> FactionViewTracker.open(context.getSender(), FactionNetwork::sendOverview));
            context.setPacketHandled(true);
        }
    }

    private record CloseOverviewPacket() {
        static void encode(CloseOverviewPacket packet, FriendlyByteBuf buffer) {
        }

        static CloseOverviewPacket decode(FriendlyByteBuf buffer) {
            return new CloseOverviewPacket();
        }

        static void handle(CloseOverviewPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // Removes the sender's tracked view, which stops the periodic refreshes in
            // FactionViewTracker.
            context.enqueueWork(() -> FactionViewTracker.close(context.getSender()));
            context.setPacketHandled(true);
        }
    }

    private record OverviewSnapshotPacket(String snapshotJson) {
        OverviewSnapshotPacket {
            // A null snapshot is turned into an empty string so that encoding always has a value.
            snapshotJson = snapshotJson == null ? "" : snapshotJson;
        }

        static void encode(OverviewSnapshotPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.snapshotJson, MAX_JSON);
        }

        static OverviewSnapshotPacket decode(FriendlyByteBuf buffer) {
            return new OverviewSnapshotPacket(buffer.readUtf(MAX_JSON));
        }

        static void handle(OverviewSnapshotPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> invokeClient(packet.snapshotJson));
            context.setPacketHandled(true);
        }
    }
}
