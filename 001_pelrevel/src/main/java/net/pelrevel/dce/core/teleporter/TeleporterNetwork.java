/*
 * Defines the teleporter's network channel and its nine message records: four are sent server to
 * client and five client to server. Public static senders carry client actions to the server.
 * Package-private send methods push server messages to one player and skip a null player. Each
 * record encodes its fields in a fixed order, turning null strings into defaults. Its handler
 * queues the work through the context: server-bound messages go to TeleporterRuntimeManager with
 * the sending player, and client-bound ones reach static methods on a client class found by
 * reflection. register() must run before any send so the channel knows every record type.
 */
package net.pelrevel.dce.core.teleporter;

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

public final class TeleporterNetwork {
    /**
     * Both acceptance predicates are PROTOCOL::equals, so a peer is accepted only when its version
     * string matches this one exactly.
     */
    private static final String PROTOCOL = "4";
    /**
     * These are character caps handed to writeUtf and readUtf; MAX_SNAPSHOT is 2 * 1024 * 1024 =
     * 2,097,152. The encoder and decoder read the same constant, so changing it changes both sides
     * of the format.
     */
    private static final int MAX_MESSAGE = 512, MAX_SNAPSHOT = 2 * 1024 * 1024;
    /**
     * Cache of reflected client methods, filled on first use by clientMethod and never cleared.
     */
    private static final Map<String, Method> CLIENT_METHODS = new ConcurrentHashMap<>();
    private static final DochiNetChannel CHANNEL = DochiNetworkRegistry.newDochiNetChannel(
            ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "teleporter"), () -> PROTOCOL,
            PROTOCOL::equals, PROTOCOL::equals);
    /**
     * Next discriminator: register hands out 0 through 8 in call order. Moving or inserting a
     * registration shifts every later id, so both sides must register the same sequence.
     */
    private static int packetId;
    /**
     * Set on the first register call, so later calls return at once without registering again or
     * advancing packetId.
     */
    private static boolean registered;
    /**
     * Client class, resolved by name on the first lookup and then reused.
     */
    private static Class<?> clientClass;
    private TeleporterNetwork() {}

    /**
     * Synchronized together with the registered flag, so concurrent or repeated calls register the
     * nine messages exactly once.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        // Each registration pairs an id with the record's encoder, decoder, handler and the one
        // direction it may travel. The order below fixes the ids, starting with OpenRuntimePacket
        // at 0.
        CHANNEL.registerMessage(packetId++, OpenRuntimePacket.class, OpenRuntimePacket::encode,
                OpenRuntimePacket::decode, OpenRuntimePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, SelectDestinationPacket.class, SelectDestinationPacket::encode,
                SelectDestinationPacket::decode, SelectDestinationPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, SelectionRejectedPacket.class, SelectionRejectedPacket::encode,
                SelectionRejectedPacket::decode, SelectionRejectedPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, BeginFadePacket.class, BeginFadePacket::encode,
                BeginFadePacket::decode, BeginFadePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, FadePhasePacket.class, FadePhasePacket::encode,
                FadePhasePacket::decode, FadePhasePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, FadeReadyPacket.class, FadeReadyPacket::encode,
                FadeReadyPacket::decode, FadeReadyPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, FinishFadePacket.class, FinishFadePacket::encode,
                FinishFadePacket::decode, FinishFadePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, FadeCompletePacket.class, FadeCompletePacket::encode,
                FadeCompletePacket::decode, FadeCompletePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, CloseRuntimePacket.class, CloseRuntimePacket::encode,
                CloseRuntimePacket::decode, CloseRuntimePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
    }

    /**
     * These are client-side senders. None of them carries a player, because the server handlers
     * take the player from context.getSender().
     */
    public static void selectDestination(long sessionId, String destinationId) {
        CHANNEL.sendToServer(new SelectDestinationPacket(sessionId, destinationId));
    }
    public static void fadeReady(long transitionId) {
        CHANNEL.sendToServer(new FadeReadyPacket(transitionId));
    }
    public static void fadePhase(long transitionId, TeleporterCommandTiming timing) {
        // A null timing sends nothing; otherwise its id travels as a string that
        // FadePhasePacket.encode caps at 32 characters.
        if (timing != null) CHANNEL.sendToServer(new FadePhasePacket(transitionId, timing.id()));
    }
    public static void fadeComplete(long transitionId) {
        CHANNEL.sendToServer(new FadeCompletePacket(transitionId));
    }
    public static void closeRuntime(long sessionId) {
        CHANNEL.sendToServer(new CloseRuntimePacket(sessionId));
    }

    /**
     * Server-side senders target one player through DochiPlayerPackets.PLAYER; a null player makes
     * each of them a silent no-op.
     */
    static void sendOpen(ServerPlayer player, long sessionId, String snapshotJson, String guiJson) {
        if (player == null) return;
        CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player),
                new OpenRuntimePacket(sessionId, snapshotJson, guiJson));
    }
    static void sendBeginFade(ServerPlayer player, long transitionId, int fadeOutTicks,
                              String departureSound, float soundVolume, float soundPitch) {
        if (player == null) return;
        CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player),
                new BeginFadePacket(transitionId, fadeOutTicks, departureSound, soundVolume, soundPitch));
    }
    static void sendSelectionRejected(ServerPlayer player, long sessionId) {
        if (player == null) return;
        CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player), new SelectionRejectedPacket(sessionId));
    }
    static void sendFinishFade(ServerPlayer player, long transitionId, int fadeInTicks,
                               String arrivalSound, float soundVolume, float soundPitch, boolean success, String messageKey) {
        if (player == null) return;
        CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player), new FinishFadePacket(transitionId,
                fadeInTicks, arrivalSound, soundVolume, soundPitch, success, messageKey));
    }

    // Client entry points are looked up reflectively and cached by name and parameter count.
    private static Method clientMethod(String name, Class<?>... types) throws ReflectiveOperationException {
        // The key is the name, '#' and the parameter count, e.g. "beginTeleporterFade#5" for the
        // five-argument fade call; the parameter types are not part of the key.
        String key = name + '#' + types.length;
        Method cached = CLIENT_METHODS.get(key);
        if (cached != null) return cached;
        // The class is loaded by name only on the first cache miss, so nothing here resolves it
        // until a client-bound packet is handled.
        Class<?> owner = clientClass;
        if (owner == null) {
            owner = Class.forName("net.pelrevel.dce.core.client.DochiGameEditorClient");
            clientClass = owner;
        }
        // getMethod finds only public methods. A missing one throws NoSuchMethodException and
        // nothing is cached, so the lookup repeats on every later packet.
        Method method = owner.getMethod(name, types);
        CLIENT_METHODS.put(key, method);
        return method;
    }
    /**
     * Calls a static client method and logs instead of throwing. InvocationTargetException is a
     * ReflectiveOperationException, so errors raised inside the client method are logged here too.
     */
    private static void invokeClient(String name, Class<?>[] types, Object... arguments) {
        try {
            // A null receiver works only for static methods. invoke unboxes the boxed arguments to
            // match the primitive types in the array, e.g. a Long for long.class.
            clientMethod(name, types).invoke(null, arguments);
        } catch (ReflectiveOperationException | RuntimeException error) {
            DochiGameEditorMod.log("teleporter client dispatch failed: " + name + ": " + error);
        }
    }

    /**
     * Carries a session id with a snapshot JSON and a GUI JSON, each up to MAX_SNAPSHOT
     * characters.
     */
    private record OpenRuntimePacket(long sessionId, String snapshotJson, String guiJson) {
        static void encode(OpenRuntimePacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.sessionId);
            // Null JSON is written as "{}", so the decoded record never holds a null string.
            buffer.writeUtf(packet.snapshotJson == null ? "{}" : packet.snapshotJson, MAX_SNAPSHOT);
            buffer.writeUtf(packet.guiJson == null ? "{}" : packet.guiJson, MAX_SNAPSHOT);
        }
        static OpenRuntimePacket decode(FriendlyByteBuf buffer) {
            return new OpenRuntimePacket(buffer.readLong(), buffer.readUtf(MAX_SNAPSHOT),
                    buffer.readUtf(MAX_SNAPSHOT));
        }
        /**
         * Like every handler here, this one queues the work through the context instead of running
         * it inline. It marks the packet handled right after queuing, before the work runs.
         */
        static void handle(OpenRuntimePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> invokeClient("openTeleporterRuntime",
                    new Class[]{long.class, String.class, String.class},
                    packet.sessionId, packet.snapshotJson, packet.guiJson));
            context.setPacketHandled(true);
        }
    }

    private record SelectDestinationPacket(long sessionId, String targetId) {
        static void encode(SelectDestinationPacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.sessionId);
            // A null target is written as "", and writeUtf rejects ids longer than 160 characters;
            // decode applies the same 160 cap.
            buffer.writeUtf(packet.targetId == null ? "" : packet.targetId, 160);
        }
        static SelectDestinationPacket decode(FriendlyByteBuf buffer) {
            return new SelectDestinationPacket(buffer.readLong(), buffer.readUtf(160));
        }
        static void handle(SelectDestinationPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The player comes from the connection's sender, not the payload; only the session id
            // and target id come from the client.
            context.enqueueWork(() -> TeleporterRuntimeManager.select(context.getSender(),
                    packet.sessionId, packet.targetId));
            context.setPacketHandled(true);
        }
    }

    private record SelectionRejectedPacket(long sessionId) {
        static void encode(SelectionRejectedPacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.sessionId);
        }
        static SelectionRejectedPacket decode(FriendlyByteBuf buffer) {
            return new SelectionRejectedPacket(buffer.readLong());
        }
        static void handle(SelectionRejectedPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> invokeClient("rejectTeleporterSelection",
                    new Class[]{long.class}, packet.sessionId));
            context.setPacketHandled(true);
        }
    }

    private record BeginFadePacket(long transitionId, int fadeOutTicks,
                                   String departureSound, float soundVolume, float soundPitch) {
        static void encode(BeginFadePacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.transitionId);
            buffer.writeInt(packet.fadeOutTicks);
            // A null sound is written as "". The fields go out as long, int, string, float, float,
            // and decode must read them in that same order.
            buffer.writeUtf(packet.departureSound == null ? "" : packet.departureSound, 256);
            buffer.writeFloat(packet.soundVolume);
            buffer.writeFloat(packet.soundPitch);
        }
        static BeginFadePacket decode(FriendlyByteBuf buffer) {
            return new BeginFadePacket(buffer.readLong(), buffer.readInt(), buffer.readUtf(256),
                    buffer.readFloat(), buffer.readFloat());
        }
        static void handle(BeginFadePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> invokeClient("beginTeleporterFade",
                    new Class[]{long.class, int.class, String.class, float.class, float.class},
                    packet.transitionId, packet.fadeOutTicks, packet.departureSound,
                    packet.soundVolume, packet.soundPitch));
            context.setPacketHandled(true);
        }
    }

    private record FadeReadyPacket(long transitionId) {
        static void encode(FadeReadyPacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.transitionId);
        }
        static FadeReadyPacket decode(FriendlyByteBuf buffer) {
            return new FadeReadyPacket(buffer.readLong());
        }
        static void handle(FadeReadyPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> TeleporterRuntimeManager.ready(context.getSender(), packet.transitionId));
            context.setPacketHandled(true);
        }
    }

    private record FadePhasePacket(long transitionId, String timing) {
        static void encode(FadePhasePacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.transitionId);
            // Timing ids are capped at 32 characters on both write and read.
            buffer.writeUtf(packet.timing == null ? "" : packet.timing, 32);
        }
        static FadePhasePacket decode(FriendlyByteBuf buffer) {
            return new FadePhasePacket(buffer.readLong(), buffer.readUtf(32));
        }
        static void handle(FadePhasePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> TeleporterRuntimeManager.phase(context.getSender(),
                    packet.transitionId, packet.timing));
            context.setPacketHandled(true);
        }
    }

    private record FinishFadePacket(long transitionId, int fadeInTicks, String arrivalSound,
                                    float soundVolume, float soundPitch, boolean success, String messageKey) {
        static void encode(FinishFadePacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.transitionId);
            buffer.writeInt(packet.fadeInTicks);
            // A null sound and a null message key both become "". The key is capped at
            // MAX_MESSAGE, which is 512 characters.
            buffer.writeUtf(packet.arrivalSound == null ? "" : packet.arrivalSound, 256);
            buffer.writeFloat(packet.soundVolume);
            buffer.writeFloat(packet.soundPitch);
            buffer.writeBoolean(packet.success);
            buffer.writeUtf(packet.messageKey == null ? "" : packet.messageKey, MAX_MESSAGE);
        }
        static FinishFadePacket decode(FriendlyByteBuf buffer) {
            // Reads the seven fields in encode order: long, int, string, two floats, boolean,
            // string.
            return new FinishFadePacket(buffer.readLong(), buffer.readInt(), buffer.readUtf(256),
                    buffer.readFloat(), buffer.readFloat(), buffer.readBoolean(), buffer.readUtf(MAX_MESSAGE));
        }
        static void handle(FinishFadePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The Class array must list the seven parameter types in the client method's exact
            // order, because getMethod matches them one by one.
            context.enqueueWork(() -> invokeClient("finishTeleporterFade",
                    new Class[]{long.class, int.class, String.class, float.class, float.class, boolean.class, String.class},
                    packet.transitionId, packet.fadeInTicks, packet.arrivalSound,
                    packet.soundVolume, packet.soundPitch, packet.success, packet.messageKey));
            context.setPacketHandled(true);
        }
    }

    private record FadeCompletePacket(long transitionId) {
        static void encode(FadeCompletePacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.transitionId);
        }
        static FadeCompletePacket decode(FriendlyByteBuf buffer) {
            return new FadeCompletePacket(buffer.readLong());
        }
        static void handle(FadeCompletePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // Like FadeReadyPacket and CloseRuntimePacket, this passes the transition or session
            // id on with the sending player.
            context.enqueueWork(() -> TeleporterRuntimeManager.complete(context.getSender(), packet.transitionId));
            context.setPacketHandled(true);
        }
    }

    private record CloseRuntimePacket(long sessionId) {
        static void encode(CloseRuntimePacket packet, FriendlyByteBuf buffer) {
            buffer.writeLong(packet.sessionId);
        }
        static CloseRuntimePacket decode(FriendlyByteBuf buffer) {
            return new CloseRuntimePacket(buffer.readLong());
        }
        static void handle(CloseRuntimePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> TeleporterRuntimeManager.close(context.getSender(), packet.sessionId));
            context.setPacketHandled(true);
        }
    }

}
