/*
 * Carries the stat screen between server and client on one channel: the server sends a ViewPacket
 * with the snapshot JSON, GUI JSON, selected stat id and a message, and the client sends an
 * InvestPacket naming one stat. register must run on both sides before any packet is sent, because
 * it hands out the packet ids in a fixed order. Incoming view packets reach the client class
 * through reflection on the work queue. Invest packets go to StatRuntimeViewService.invest
 * together with the sending player.
 */
package net.pelrevel.dce.core.stat;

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

public final class StatNetwork {
    private static final String PROTOCOL = "1";
    /**
     * Length limits passed to writeUtf and readUtf: 1,048,576 characters for the two JSON strings
     * and 160 for ids and messages, used the same way on encode and decode.
     */
    private static final int MAX_JSON = 1_048_576;
    private static final int MAX_ID = 160;
    private static final Map<String, Method> CLIENT_METHODS = new ConcurrentHashMap<>();
    /**
     * The channel advertises protocol "1", and both version checks accept only that exact string,
     * so a peer on another protocol value is refused.
     */
    private static final DochiNetChannel CHANNEL = DochiNetworkRegistry.newDochiNetChannel(
            ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "stats"), () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
    /**
     * Guards register so repeated calls do not register the messages twice; packetId only grows
     * inside that synchronized method.
     */
    private static boolean registered;
    private static int packetId;
    private static Class<?> clientClass;

    private StatNetwork() {
    }

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        // ViewPacket gets id 0 and InvestPacket id 1 from the order of these two calls, so both
        // sides must register them in this order.
        CHANNEL.registerMessage(packetId++, ViewPacket.class, ViewPacket::encode, ViewPacket::decode,
                ViewPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, InvestPacket.class, InvestPacket::encode, InvestPacket::decode,
                InvestPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
    }

    /**
     * Client-side entry point; the id is normalized here and normalized again by the server
     * handler.
     */
    public static void invest(String statId) {
        CHANNEL.sendToServer(new InvestPacket(StatSetDefinition.normalizeId(statId)));
    }

    static void sendView(ServerPlayer player, String snapshot, String gui, String selectedId, String message) {
        // A null player is skipped without sending anything.
        if (player != null) {
            CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player),
                    new ViewPacket(snapshot, gui, selectedId, message));
        }
    }

    /**
     * Looks the client class up by name and caches both the class and the receiveStatRuntime
     * method, so only the first call pays for the lookup. Any failure, such as a missing class or
     * method or an exception thrown inside the client method, is logged and dropped rather than
     * rethrown.
     */
    private static void invokeClient(String snapshot, String gui, String selectedId, String message) {
        try {
            Class<?> current = clientClass;
            if (current == null) {
                current = Class.forName("net.pelrevel.dce.core.client.DochiGameEditorClient");
                clientClass = current;
            }
            Class<?> resolved = current;
            Method method = CLIENT_METHODS.computeIfAbsent("receiveStatRuntime", ignored -> {
                try {
                    return resolved.getMethod("receiveStatRuntime",
                            String.class, String.class, String.class, String.class);
                } catch (ReflectiveOperationException exception) {
                    // The lambda cannot throw checked exceptions, so the lookup failure is wrapped
                    // and then caught by the RuntimeException branch below.
                    throw new IllegalStateException(exception);
                }
            });
            // The target is a static method, hence the null receiver.
            method.invoke(null, snapshot, gui, selectedId, message);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            DochiGameEditorMod.log("stat client dispatch failed: " + exception);
        }
    }

    private record ViewPacket(String snapshot, String gui, String selectedId, String message) {
        static void encode(ViewPacket packet, FriendlyByteBuf buffer) {
            // Null fields are written as "{}" for the JSON strings and "" for the id and message,
            // so decode never produces null fields.
            buffer.writeUtf(packet.snapshot == null ? "{}" : packet.snapshot, MAX_JSON);
            buffer.writeUtf(packet.gui == null ? "{}" : packet.gui, MAX_JSON);
            buffer.writeUtf(packet.selectedId == null ? "" : packet.selectedId, MAX_ID);
            buffer.writeUtf(packet.message == null ? "" : packet.message, MAX_ID);
        }

        static ViewPacket decode(FriendlyByteBuf buffer) {
            // Fields must be read in the same order encode writes them.
            return new ViewPacket(buffer.readUtf(MAX_JSON), buffer.readUtf(MAX_JSON),
                    buffer.readUtf(MAX_ID), buffer.readUtf(MAX_ID));
        }

        static void handle(ViewPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The client call is deferred through enqueueWork rather than run in the handler, and
            // the packet is marked handled straight away.
            context.enqueueWork(() -> StatNetwork.invokeClient(
                    packet.snapshot, packet.gui, packet.selectedId, packet.message));
            context.setPacketHandled(true);
        }
    }

    private record InvestPacket(String statId) {
        static void encode(InvestPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.statId == null ? "" : packet.statId, MAX_ID);
        }

        static InvestPacket decode(FriendlyByteBuf buffer) {
            return new InvestPacket(buffer.readUtf(MAX_ID));
        }

        static void handle(InvestPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The sender is the server player who sent the packet; StatRuntimeViewService.invest
            // returns early if it is null.
            context.enqueueWork(() -> StatRuntimeViewService.invest(context.getSender(), packet.statId));
            context.setPacketHandled(true);
        }
    }
}
