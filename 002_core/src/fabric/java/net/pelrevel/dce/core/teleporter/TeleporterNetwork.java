/*
 * Defines one channel for the teleporter runtime and fade messages, registers its nine message
 * types once, and offers send helpers for both directions. Messages bound for a client are handled
 * by looking up a static method by name on the client entry class and calling it reflectively.
 * Messages bound for the server hand the sending player and the ids to TeleporterRuntimeManager.
 * Every handler queues its work on the context instead of running it inline, then marks the
 * message handled. Each record's encode and decode must handle the same fields in the same order
 * with the same string limits.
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
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class TeleporterNetwork {
    /**
     * Both the client and the server acceptance predicates require exactly this string, so the
     * channel refuses a peer that reports any other protocol.
     */
    private static final String PROTOCOL = "4";
    /**
     * Length limit for the message key carried by FinishFadePacket.
     */
    private static final int MAX_MESSAGE = 512;
    /**
     * Length limit applied to both JSON strings in OpenRuntimePacket, on write and on read.
     */
    private static final int MAX_SNAPSHOT = 2_097_152;
    /**
     * Cache of reflected client methods, keyed by method name plus parameter count. A concurrent
     * map is used so lookups from queued tasks can share it.
     */
    private static final Map<String, Method> CLIENT_METHODS = new ConcurrentHashMap<>();
    private static final DochiNetChannel CHANNEL = DochiNetworkRegistry.newDochiNetChannel(
            class_2960.method_60655("cobble_npc_core", "teleporter"),
            () -> PROTOCOL,
            version -> PROTOCOL.equals(version),
            version -> PROTOCOL.equals(version));
    /**
     * Next message id. Each registerMessage call below takes the current value and increments it,
     * so the id a message gets depends on where its call sits in register.
     */
    private static int packetId;
    /**
     * Set before the first registration, so any later call to register returns early and the
     * counter is never advanced twice.
     */
    private static boolean registered;
    /**
     * Loaded on the first client dispatch and reused by later method lookups.
     */
    private static Class<?> clientClass;

    private TeleporterNetwork() {}

    /**
     * The method is synchronized and guarded, so concurrent or repeated calls register exactly
     * once. The nine messages get ids 0 through 8, in the order written below.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        // The Optional direction records which side each message travels to: server to client for
        // open, rejected, begin-fade and finish-fade, and client to server for the rest.
        CHANNEL.registerMessage(
                packetId++,
                OpenRuntimePacket.class,
                OpenRuntimePacket::encode,
                OpenRuntimePacket::decode,
                OpenRuntimePacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(
                packetId++,
                SelectDestinationPacket.class,
                SelectDestinationPacket::encode,
                SelectDestinationPacket::decode,
                SelectDestinationPacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(
                packetId++,
                SelectionRejectedPacket.class,
                SelectionRejectedPacket::encode,
                SelectionRejectedPacket::decode,
                SelectionRejectedPacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(
                packetId++,
                BeginFadePacket.class,
                BeginFadePacket::encode,
                BeginFadePacket::decode,
                BeginFadePacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(
                packetId++,
                FadePhasePacket.class,
                FadePhasePacket::encode,
                FadePhasePacket::decode,
                FadePhasePacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(
                packetId++,
                FadeReadyPacket.class,
                FadeReadyPacket::encode,
                FadeReadyPacket::decode,
                FadeReadyPacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(
                packetId++,
                FinishFadePacket.class,
                FinishFadePacket::encode,
                FinishFadePacket::decode,
                FinishFadePacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(
                packetId++,
                FadeCompletePacket.class,
                FadeCompletePacket::encode,
                FadeCompletePacket::decode,
                FadeCompletePacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(
                packetId++,
                CloseRuntimePacket.class,
                CloseRuntimePacket::encode,
                CloseRuntimePacket::decode,
                CloseRuntimePacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
    }

    /**
     * Client-side sender. The server handler queues TeleporterRuntimeManager.select with the
     * sender, this session and this destination id.
     */
    public static void selectDestination(long sessionId, String destinationId) {
        CHANNEL.sendToServer(new SelectDestinationPacket(sessionId, destinationId));
    }

    public static void fadeReady(long transitionId) {
        CHANNEL.sendToServer(new FadeReadyPacket(transitionId));
    }

    /**
     * A null timing sends nothing. Only timing.id() goes on the wire, and it is encoded with a
     * 32-character limit.
     */
    public static void fadePhase(long transitionId, TeleporterCommandTiming timing) {
        if (timing != null) {
            CHANNEL.sendToServer(new FadePhasePacket(transitionId, timing.id()));
        }
    }

    public static void fadeComplete(long transitionId) {
        CHANNEL.sendToServer(new FadeCompletePacket(transitionId));
    }

    public static void closeRuntime(long sessionId) {
        CHANNEL.sendToServer(new CloseRuntimePacket(sessionId));
    }

    /**
     * Server-side sender that targets one player. A null player is dropped silently, which is also
     * how the other server-side senders behave.
     */
    static void sendOpen(
            class_3222 player, long sessionId, String snapshotJson, String guiJson) {
        if (player == null) return;
        // The supplier captures this player, so the message goes only to them.
        CHANNEL.send(
                DochiPlayerPackets.PLAYER.with(() -> player),
                new OpenRuntimePacket(sessionId, snapshotJson, guiJson));
    }

    static void sendBeginFade(
            class_3222 player,
            long transitionId,
            int fadeOutTicks,
            String departureSound,
            float volume,
            float pitch) {
        if (player == null) return;
        CHANNEL.send(
                DochiPlayerPackets.PLAYER.with(() -> player),
                new BeginFadePacket(transitionId, fadeOutTicks, departureSound, volume, pitch));
    }

    static void sendSelectionRejected(class_3222 player, long sessionId) {
        if (player == null) return;
        CHANNEL.send(
                DochiPlayerPackets.PLAYER.with(() -> player),
                new SelectionRejectedPacket(sessionId));
    }

    static void sendFinishFade(
            class_3222 player,
            long transitionId,
            int fadeInTicks,
            String arrivalSound,
            float volume,
            float pitch,
            boolean success,
            String messageKey) {
        if (player == null) return;
        CHANNEL.send(
                DochiPlayerPackets.PLAYER.with(() -> player),
                new FinishFadePacket(
                        transitionId,
                        fadeInTicks,
                        arrivalSound,
                        volume,
                        pitch,
                        success,
                        messageKey));
    }

    /**
     * Returns a public static method of the client entry class from the cache, or resolves it and
     * caches it. Resolution failures propagate to invokeClient, which logs them.
     */
    private static Method clientMethod(
            String name, Class<?>... parameterTypes) throws ReflectiveOperationException {
        // The key uses only the name and the arity. For example beginTeleporterFade with five
        // types becomes "beginTeleporterFade#5".
        String key = name + "#" + parameterTypes.length;
        Method cached = CLIENT_METHODS.get(key);
        if (cached != null) return cached;
        // The class is loaded by name at run time, so this class holds no compile-time reference
        // to the client class. The field keeps it after the first lookup.
        Class<?> type = clientClass;
        if (type == null) {
            type = Class.forName("net.pelrevel.dce.core.client.DochiGameEditorClient");
            clientClass = type;
        }
        // getMethod matches public methods with exactly these parameter types, including primitive
        // types such as long.class.
        Method method = type.getMethod(name, parameterTypes);
        CLIENT_METHODS.put(key, method);
        return method;
    }

    /**
     * Calls the named static method, so the receiver is null. Reflective and runtime failures are
     * logged and swallowed, including exceptions thrown by the target method, which arrive wrapped
     * in InvocationTargetException, so none escapes the queued task.
     */
    private static void invokeClient(String method, Class<?>[] types, Object... args) {
        try {
            // The args must line up with types position by position. Method.invoke unboxes the
            // boxed primitives to match.
            clientMethod(method, types).invoke(null, args);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            DochiGameEditorMod.log(
                    "teleporter client dispatch failed: " + method + ": " + exception);
        }
    }

    /**
     * Server-to-client message carrying a session id and two JSON documents, which the client
     * receives through openTeleporterRuntime(long, String, String).
     */
    private record OpenRuntimePacket(
            long sessionId, String snapshotJson, String guiJson) {
        static void encode(OpenRuntimePacket packet, class_2540 buffer) {
            // Field order here must match decode: the long first, then the snapshot, then the GUI
            // JSON.
            buffer.method_52974(packet.sessionId);
            // A null JSON value is sent as "{}", so the client always decodes a non-null string.
            buffer.method_10788(
                    packet.snapshotJson == null ? "{}" : packet.snapshotJson, MAX_SNAPSHOT);
            buffer.method_10788(
                    packet.guiJson == null ? "{}" : packet.guiJson, MAX_SNAPSHOT);
        }

        static OpenRuntimePacket decode(class_2540 buffer) {
            return new OpenRuntimePacket(
                    buffer.readLong(),
                    buffer.method_10800(MAX_SNAPSHOT),
                    buffer.method_10800(MAX_SNAPSHOT));
        }

        /**
         * The client call is queued on the context rather than run in the handler, and the message
         * is marked handled right away.
         */
        static void handle(
                OpenRuntimePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> invokeClient(
                    "openTeleporterRuntime",
                    new Class<?>[] {long.class, String.class, String.class},
                    packet.sessionId,
                    packet.snapshotJson,
                    packet.guiJson));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server choice of a destination within a session. The destination id is limited to
     * 160 characters on both write and read.
     */
    private record SelectDestinationPacket(long sessionId, String destinationId) {
        static void encode(SelectDestinationPacket packet, class_2540 buffer) {
            buffer.method_52974(packet.sessionId);
            buffer.method_10788(
                    packet.destinationId == null ? "" : packet.destinationId,
                    160);
        }

        static SelectDestinationPacket decode(class_2540 buffer) {
            return new SelectDestinationPacket(
                    buffer.readLong(),
                    buffer.method_10800(160));
        }

        static void handle(
                SelectDestinationPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The sender is read inside the queued task and passed with the session and
            // destination ids to the runtime manager.
            context.enqueueWork(() -> TeleporterRuntimeManager.select(
                    context.getSender(), packet.sessionId, packet.destinationId));
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client notice, carrying only the session id, that a selection was refused. The
     * client receives it through rejectTeleporterSelection(long).
     */
    private record SelectionRejectedPacket(long sessionId) {
        static void encode(SelectionRejectedPacket packet, class_2540 buffer) {
            buffer.method_52974(packet.sessionId);
        }

        static SelectionRejectedPacket decode(class_2540 buffer) {
            return new SelectionRejectedPacket(buffer.readLong());
        }

        static void handle(
                SelectionRejectedPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> invokeClient(
                    "rejectTeleporterSelection",
                    new Class<?>[] {long.class},
                    packet.sessionId));
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client start of a fade, carrying its tick count and a departure sound with volume
     * and pitch.
     */
    private record BeginFadePacket(
            long transitionId,
            int fadeOutTicks,
            String departureSound,
            float volume,
            float pitch) {
        /**
         * Wire order is long, int, sound string (at most 256 characters), float volume, float
         * pitch. decode reads the same sequence.
         */
        static void encode(BeginFadePacket packet, class_2540 buffer) {
            buffer.method_52974(packet.transitionId);
            buffer.method_53002(packet.fadeOutTicks);
            buffer.method_10788(
                    packet.departureSound == null ? "" : packet.departureSound, 256);
            buffer.method_52941(packet.volume);
            buffer.method_52941(packet.pitch);
        }

        static BeginFadePacket decode(class_2540 buffer) {
            return new BeginFadePacket(
                    buffer.readLong(),
                    buffer.readInt(),
                    buffer.method_10800(256),
                    buffer.readFloat(),
                    buffer.readFloat());
        }

        static void handle(BeginFadePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The types array must list the primitive types in the record's order for the
            // five-argument lookup to match.
            context.enqueueWork(() -> invokeClient(
                    "beginTeleporterFade",
                    new Class<?>[] {
                        long.class, int.class, String.class, float.class, float.class
                    },
                    packet.transitionId,
                    packet.fadeOutTicks,
                    packet.departureSound,
                    packet.volume,
                    packet.pitch));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server message, carrying only the transition id, that the runtime manager receives
     * through ready.
     */
    private record FadeReadyPacket(long transitionId) {
        static void encode(FadeReadyPacket packet, class_2540 buffer) {
            buffer.method_52974(packet.transitionId);
        }

        static FadeReadyPacket decode(class_2540 buffer) {
            return new FadeReadyPacket(buffer.readLong());
        }

        static void handle(FadeReadyPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> TeleporterRuntimeManager.ready(
                    context.getSender(), packet.transitionId));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server report of a fade phase, carrying the timing's id string, which is limited
     * to 32 characters.
     */
    private record FadePhasePacket(long transitionId, String timing) {
        static void encode(FadePhasePacket packet, class_2540 buffer) {
            buffer.method_52974(packet.transitionId);
            buffer.method_10788(packet.timing == null ? "" : packet.timing, 32);
        }

        static FadePhasePacket decode(class_2540 buffer) {
            return new FadePhasePacket(buffer.readLong(), buffer.method_10800(32));
        }

        static void handle(FadePhasePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The timing string is passed through as received, and TeleporterRuntimeManager.phase
            // gets the sender with it.
            context.enqueueWork(() -> TeleporterRuntimeManager.phase(
                    context.getSender(), packet.transitionId, packet.timing));
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client end of a fade, carrying fade-in ticks, an arrival sound with volume and
     * pitch, a success flag and a message key.
     */
    private record FinishFadePacket(
            long transitionId,
            int fadeInTicks,
            String arrivalSound,
            float volume,
            float pitch,
            boolean success,
            String messageKey) {
        static void encode(FinishFadePacket packet, class_2540 buffer) {
            buffer.method_52974(packet.transitionId);
            buffer.method_53002(packet.fadeInTicks);
            buffer.method_10788(
                    packet.arrivalSound == null ? "" : packet.arrivalSound, 256);
            buffer.method_52941(packet.volume);
            buffer.method_52941(packet.pitch);
            // The flag is written between the pitch float and the message key, and decode reads
            // the fields in that same order.
            buffer.method_52964(packet.success);
            // A null key is sent as an empty string, limited to MAX_MESSAGE (512) characters.
            buffer.method_10788(
                    packet.messageKey == null ? "" : packet.messageKey, MAX_MESSAGE);
        }

        static FinishFadePacket decode(class_2540 buffer) {
            return new FinishFadePacket(
                    buffer.readLong(),
                    buffer.readInt(),
                    buffer.method_10800(256),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readBoolean(),
                    buffer.method_10800(MAX_MESSAGE));
        }

        static void handle(FinishFadePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // All seven values are passed to finishTeleporterFade in record order, so the types
            // array has seven entries that match it.
            context.enqueueWork(() -> invokeClient(
                    "finishTeleporterFade",
                    new Class<?>[] {
                        long.class,
                        int.class,
                        String.class,
                        float.class,
                        float.class,
                        boolean.class,
                        String.class
                    },
                    packet.transitionId,
                    packet.fadeInTicks,
                    packet.arrivalSound,
                    packet.volume,
                    packet.pitch,
                    packet.success,
                    packet.messageKey));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server message, carrying only the transition id, that the runtime manager receives
     * through complete.
     */
    private record FadeCompletePacket(long transitionId) {
        static void encode(FadeCompletePacket packet, class_2540 buffer) {
            buffer.method_52974(packet.transitionId);
        }

        static FadeCompletePacket decode(class_2540 buffer) {
            return new FadeCompletePacket(buffer.readLong());
        }

        static void handle(
                FadeCompletePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> TeleporterRuntimeManager.complete(
                    context.getSender(), packet.transitionId));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server request to close a session, which the runtime manager receives through
     * close with the sender.
     */
    private record CloseRuntimePacket(long sessionId) {
        static void encode(CloseRuntimePacket packet, class_2540 buffer) {
            buffer.method_52974(packet.sessionId);
        }

        static CloseRuntimePacket decode(class_2540 buffer) {
            return new CloseRuntimePacket(buffer.readLong());
        }

        static void handle(
                CloseRuntimePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> TeleporterRuntimeManager.close(
                    context.getSender(), packet.sessionId));
            context.setPacketHandled(true);
        }
    }
}
