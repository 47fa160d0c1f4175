package net.pelrevel.dce.core.npcmodel;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.fabricnet.DochiNetworkDirection;
import net.pelrevel.dce.core.fabricnet.DochiNetworkRegistry;
import net.pelrevel.dce.core.fabricnet.NetworkEvent;
import net.pelrevel.dce.core.fabricnet.simple.DochiNetChannel;
import net.pelrevel.dce.core.network.BoundedServerIo;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.minecraft.class_1309;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class NpcModelNetwork {
    private static final String PROTOCOL = "7";
    private static final int MAX_LIST_ENTRIES = 2048;
    private static final ServerRequestBudget CATALOG_REQUESTS = new ServerRequestBudget(TimeUnit.SECONDS.toNanos(2L), 1, 1L, MAX_LIST_ENTRIES);
    private static final ServerRequestBudget LIST_REQUESTS = new ServerRequestBudget(TimeUnit.SECONDS.toNanos(5L), 4, 4L, MAX_LIST_ENTRIES);
    private static final ServerRequestBudget DATA_REQUESTS = new ServerRequestBudget(TimeUnit.SECONDS.toNanos(10L), 20, 20L, MAX_LIST_ENTRIES);
    private static final ServerRequestBudget DATA_BYTES = new ServerRequestBudget(TimeUnit.SECONDS.toNanos(10L), 20, 8388608L, MAX_LIST_ENTRIES);
    private static final Map<String, Method> CLIENT_METHODS = new java.util.concurrent.ConcurrentHashMap<>();
    private static Class<?> clientRuntimeClass;
    /**
     * WeakHashMap, so an entry goes away once its entity is no longer reachable. It is not
     * thread-safe, so every access locks the map.
     */
    private static final Map<class_1309, ActiveAnimation> ACTIVE_ANIMATIONS = new WeakHashMap<>();
    private static final DochiNetChannel CHANNEL = DochiNetworkRegistry.newDochiNetChannel(
            class_2960.method_60655("cobble_npc_core", "npc_model"),
            () -> PROTOCOL,
            protocol -> PROTOCOL.equals(protocol),
            protocol -> PROTOCOL.equals(protocol));
    private static int packetId;
    private static boolean registered;

    private NpcModelNetwork() {
    }

    /**
     * Synchronized, and guarded by the registered flag, so packetId is only advanced once per
     * packet type.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Ids come from the order of these calls, so reordering or inserting a packet changes what
        // each id means on the wire. Peers whose PROTOCOL string differs are rejected, so a layout
        // or id change needs a new PROTOCOL value.
        CHANNEL.registerMessage(packetId++, SettingsPacket.class, SettingsPacket::encode, SettingsPacket::decode, SettingsPacket::handle, java.util.Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, RequestAssetListPacket.class, RequestAssetListPacket::encode, RequestAssetListPacket::decode, RequestAssetListPacket::handle, java.util.Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, AssetListPacket.class, AssetListPacket::encode, AssetListPacket::decode, AssetListPacket::handle, java.util.Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, RequestAssetDataPacket.class, RequestAssetDataPacket::encode, RequestAssetDataPacket::decode, RequestAssetDataPacket::handle, java.util.Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, AssetDataPacket.class, AssetDataPacket::encode, AssetDataPacket::decode, AssetDataPacket::handle, java.util.Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, PlayPacket.class, PlayPacket::encode, PlayPacket::decode, PlayPacket::handle, java.util.Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, SyncClientAnimationCatalogPacket.class, SyncClientAnimationCatalogPacket::encode, SyncClientAnimationCatalogPacket::decode, SyncClientAnimationCatalogPacket::handle, java.util.Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        // A player who starts tracking late gets the current settings plus any clip still running.
        // The resent packet keeps the original startGameTime, not the current tick, and takes the
        // entity id from the live entity.
        EntityTrackingEvents.START_TRACKING.register((entity, player) -> {
            if (entity instanceof class_1309 living) {
                syncTo(player, living);
                ActiveAnimation active = activeAnimation(living);
                if (active != null) {
                    PlayPacket packet = active.packet(living.method_5628());
                    NpcAnimationDiagnostics.log("SERVER_RETRACK_SEND", describe(packet) + " player=" + player.method_5667() + " uuid=" + living.method_5667());
                    CHANNEL.send(player, packet);
                }
            }
        });
    }

    public static void requestAssetList() {
        CHANNEL.sendToServer(new RequestAssetListPacket());
    }

    public static void requestAsset(String path) {
        // Only server paths are requested. The server checks isServerPath again before it does any
        // work.
        if (NpcModelAssetStore.isServerPath(path)) {
            CHANNEL.sendToServer(new RequestAssetDataPacket(path));
        }
    }

    /**
     * Sends to every tracking player whether or not hasRuntimeIntegration is set. syncTo only
     * sends when it is. Returns when method_37908().field_9236 is set, the same case playAnimation
     * rejects as not_server_entity.
     */
    public static void sync(class_1309 npc) {
        if (npc == null || npc.method_37908().field_9236) {
            return;
        }
        SettingsPacket packet = new SettingsPacket(npc.method_5628(), NpcModelSettingsStore.load(npc).toJson().toString());
        for (class_3222 player : PlayerLookup.tracking(npc)) {
            CHANNEL.send(player, packet);
        }
    }

    public static void syncTo(class_3222 player, class_1309 npc) {
        if (player != null && npc != null && NpcModelSettingsStore.load(npc).hasRuntimeIntegration()) {
            CHANNEL.send(player, new SettingsPacket(npc.method_5628(), NpcModelSettingsStore.load(npc).toJson().toString()));
        }
    }

    public static void playAnimation(class_1309 npc, String provider, String animation, double speed, int durationTicks) {
        // Defaults playback to "once".
        playAnimation(npc, provider, animation, "once", speed, durationTicks);
    }

    public static void playAnimation(class_1309 npc, String provider, String animation, String playback, double speed, int durationTicks) {
        if (npc == null) {
            NpcAnimationDiagnostics.log("SERVER_REJECT", "reason=null_entity provider=" + provider + " clip=" + animation + " duration=" + durationTicks);
            return;
        }
        if (npc.method_37908() == null || npc.method_37908().field_9236) {
            NpcAnimationDiagnostics.log("SERVER_REJECT", "reason=not_server_entity entityId=" + npc.method_5628() + " uuid=" + npc.method_5667() + " provider=" + provider + " clip=" + animation + " duration=" + durationTicks);
            return;
        }
        // The clip is checked after clamp(), so only the normalized clip counts as blank.
        NpcAnimationBinding request = NpcAnimationBinding.of(provider, animation, playback, "fixed");
        request.speedMultiplier = speed;
        request.clamp();
        if (request.clip.isBlank()) {
            NpcAnimationDiagnostics.log("SERVER_REJECT", "reason=blank_clip entityId=" + npc.method_5628() + " uuid=" + npc.method_5667() + " provider=" + request.provider);
            return;
        }
        PlayPacket packet = new PlayPacket(
                npc.method_5628(), request.provider, request.clip,
                request.playback, request.speedMultiplier,
                durationTicks, npc.method_37908().method_8510());
        synchronized (ACTIVE_ANIMATIONS) {
            ACTIVE_ANIMATIONS.put(npc, ActiveAnimation.from(packet));
        }
        // A set, so a player entity that is also returned by tracking gets only one packet.
        Set<class_3222> recipients = new HashSet<>(PlayerLookup.tracking(npc));
        if (npc instanceof class_3222 player) {
            recipients.add(player);
        }
        NpcAnimationDiagnostics.log("SERVER_SEND", describe(packet) + " uuid=" + npc.method_5667() + " recipients=" + recipients.size());
        try {
            recipients.forEach(player -> CHANNEL.send(player, packet));
            NpcAnimationDiagnostics.log("SERVER_QUEUED", describe(packet));
        } catch (RuntimeException exception) {
            NpcAnimationDiagnostics.log("SERVER_SEND_FAILED", describe(packet) + " error=" + exception.getClass().getSimpleName() + ":" + exception.getMessage());
            throw exception;
        }
    }

    private static ActiveAnimation activeAnimation(class_1309 npc) {
        synchronized (ACTIVE_ANIMATIONS) {
            ActiveAnimation active = ACTIVE_ANIMATIONS.get(npc);
            if (active == null) {
                return null;
            }
            // The end tick still counts as active. With start 1000 and duration 40, the clip is
            // returned up to tick 1040 and dropped at 1041. Expired entries are only removed here,
            // when looked up.
            if (npc.method_37908().method_8510() > active.endGameTime()) {
                NpcAnimationDiagnostics.log("SERVER_ACTIVE_EXPIRE", "entityId=" + npc.method_5628() + " uuid=" + npc.method_5667() + " clip=" + active.animation + " serverGameTime=" + npc.method_37908().method_8510() + " endGameTime=" + active.endGameTime());
                ACTIVE_ANIMATIONS.remove(npc);
                return null;
            }
            return active;
        }
    }

    /**
     * Loaded by name through reflection so that this shared class never links the client runtime
     * type directly. Methods are cached by name alone, so each name must always be called with the
     * same parameter list. Failures are logged and never thrown to the packet handler.
     */
    private static void invokeClient(String methodName, Class<?>[] parameterTypes, Object... arguments) {
        try {
            Class<?> runtime = clientRuntimeClass;
            if (runtime == null) {
                runtime = Class.forName("net.pelrevel.dce.core.client.npcmodel.NpcAnimationClientRuntime");
                clientRuntimeClass = runtime;
            }
            Method method = CLIENT_METHODS.get(methodName);
            if (method == null) {
                method = runtime.getMethod(methodName, parameterTypes);
                CLIENT_METHODS.put(methodName, method);
            }
            method.invoke(null, arguments);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            NpcAnimationDiagnostics.log("CLIENT_DISPATCH_FAILED", "method=" + methodName + " error=" + exception.getClass().getSimpleName() + ":" + exception.getMessage());
        }
    }

    private static String describe(PlayPacket packet) {
        return "entityId=" + packet.entityId
                + " provider=" + packet.provider
                + " clip=" + packet.animation
                + " playback=" + packet.playback
                + " speed=" + packet.speed
                + " duration=" + packet.durationTicks
                + " serverStart=" + packet.startGameTime;
    }

    public record SettingsPacket(int entityId, String settingsJson) {
        static void encode(SettingsPacket packet, class_2540 buffer) {
            buffer.method_10804(packet.entityId);
            // Settings JSON is capped at 65536 characters in both directions.
            buffer.method_10788(packet.settingsJson, 65536);
        }

        static SettingsPacket decode(class_2540 buffer) {
            return new SettingsPacket(buffer.method_10816(), buffer.method_10800(65536));
        }

        static void handle(SettingsPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> NpcModelNetwork.invokeClient("receiveSettings", new Class[] { int.class, String.class }, packet.entityId, packet.settingsJson));
            context.setPacketHandled(true);
        }
    }

    private record RequestAssetListPacket() {
        static void encode(RequestAssetListPacket packet, class_2540 buffer) {
        }

        static RequestAssetListPacket decode(class_2540 buffer) {
            return new RequestAssetListPacket();
        }

        static void handle(RequestAssetListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                if (player == null || !LIST_REQUESTS.tryAcquire(player.method_5667(), 1L))
                    return;
                MinecraftServer server = player.method_5682();
                UUID playerId = player.method_5667();
                if (server == null)
                    return;
                // The listing runs off the server thread. The reply is sent from the server
                // thread, to the player found again by UUID.
                BoundedServerIo.execute(() -> {
                    List<String> entries = NpcModelAssetStore.list();
                    server.execute(() -> {
                        class_3222 live = server.method_3760().method_14602(playerId);
                        if (live != null)
                            CHANNEL.send(live, new AssetListPacket(entries));
                    });
                });
            });
            context.setPacketHandled(true);
        }
    }

    private record AssetListPacket(List<String> entries) {
        AssetListPacket {
            entries = entries == null ? List.of() : List.copyOf(entries);
        }

        static void encode(AssetListPacket packet, class_2540 buffer) {
            // Lists longer than MAX_LIST_ENTRIES are cut to the first 2048 entries, so decode
            // never sees a larger count.
            int count = Math.min(MAX_LIST_ENTRIES, packet.entries.size());
            buffer.method_10804(count);
            for (int i = 0; i < count; i++) {
                buffer.method_10788(packet.entries.get(i), 512);
            }
        }

        static AssetListPacket decode(class_2540 buffer) {
            int count = buffer.method_10816();
            // The count is validated before it sizes the ArrayList, so a bad count cannot force a
            // huge allocation.
            if (count < 0 || count > MAX_LIST_ENTRIES) {
                throw new IllegalArgumentException("Invalid NPC model asset list size: " + count);
            }
            List<String> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                entries.add(buffer.method_10800(512));
            }
            return new AssetListPacket(entries);
        }

        static void handle(AssetListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> NpcModelNetwork.invokeClient("receiveAssetList", new Class[] { List.class }, packet.entries));
            context.setPacketHandled(true);
        }
    }

    private record RequestAssetDataPacket(String path) {
        RequestAssetDataPacket {
            path = path == null ? "" : path.trim();
        }

        static void encode(RequestAssetDataPacket packet, class_2540 buffer) {
            buffer.method_10788(packet.path, 512);
        }

        static RequestAssetDataPacket decode(class_2540 buffer) {
            return new RequestAssetDataPacket(buffer.method_10800(512));
        }

        static void handle(RequestAssetDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // Checks run from cheapest to most costly. An invalid path costs no budget, the
            // request count is charged before the file size is read, and the byte budget is
            // charged with that size before any load.
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                if (player == null || !NpcModelAssetStore.isServerPath(packet.path)) {
                    return;
                }
                if (!DATA_REQUESTS.tryAcquire(player.method_5667(), 1L)) {
                    return;
                }
                long bytes;
                try {
                    bytes = NpcModelAssetStore.fileSize(packet.path);
                } catch (IOException exception) {
                    // Failures answer with an empty json, so the client always gets a reply for
                    // the path it asked for.
                    CHANNEL.send(player, new AssetDataPacket(packet.path, ""));
                    return;
                }
                if (!DATA_BYTES.tryAcquire(player.method_5667(), bytes)) {
                    CHANNEL.send(player, new AssetDataPacket(packet.path, ""));
                    return;
                }
                MinecraftServer server = player.method_5682();
                UUID playerId = player.method_5667();
                // A false return means the load was not scheduled, which is answered with an empty
                // reply as well.
                if (server == null || !BoundedServerIo.execute(() -> NpcModelNetwork.loadAsset(server, playerId, packet.path))) {
                    CHANNEL.send(player, new AssetDataPacket(packet.path, ""));
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Runs off the server thread. A load error becomes an empty json rather than no reply. The
     * player is looked up again by UUID on the server thread because they may have left while the
     * file was read.
     */
    private static void loadAsset(MinecraftServer server, UUID playerId, String path) {
        String json = "";
        try {
            json = NpcModelAssetStore.load(path);
        } catch (IOException exception) {
            DochiGameEditorMod.log("NPC model asset load rejected for " + path + ": " + exception.getMessage());
        }
        String result = json;
        server.execute(() -> {
            class_3222 live = server.method_3760().method_14602(playerId);
            if (live != null) {
                CHANNEL.send(live, new AssetDataPacket(path, result));
            }
        });
    }

    private record AssetDataPacket(String path, String json) {
        static void encode(AssetDataPacket packet, class_2540 buffer) {
            buffer.method_10788(packet.path, 512);
            // Asset JSON is capped at 512 * 1024 = 524288 characters. Encode and decode must use
            // the same limit.
            buffer.method_10788(packet.json, 512 * 1024);
        }

        static AssetDataPacket decode(class_2540 buffer) {
            return new AssetDataPacket(buffer.method_10800(512), buffer.method_10800(512 * 1024));
        }

        static void handle(AssetDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> NpcModelNetwork.invokeClient("receiveAssetData", new Class[] { String.class, String.class }, packet.path, packet.json));
            context.setPacketHandled(true);
        }
    }

    public record PlayPacket(int entityId, String provider, String animation, String playback, double speed, int durationTicks, long startGameTime) {
        /**
         * Runs for every construction, including decode, so values from the wire are normalized
         * the same way as locally built ones. Duration is clamped to 1..600: 0 becomes 1 and 1200
         * becomes 600. A negative start becomes 0.
         */
        public PlayPacket {
            NpcAnimationBinding request = NpcAnimationBinding.of(provider, animation, playback, "fixed");
            request.speedMultiplier = speed;
            request.clamp();
            provider = request.provider;
            animation = request.clip;
            playback = request.playback;
            speed = request.speedMultiplier;
            durationTicks = Math.max(1, Math.min(600, durationTicks));
            startGameTime = Math.max(0L, startGameTime);
        }

        static void encode(PlayPacket packet, class_2540 buffer) {
            buffer.method_10804(packet.entityId);
            buffer.method_10788(packet.provider, 32);
            buffer.method_10788(packet.animation, 256);
            buffer.method_10788(packet.playback, 24);
            buffer.method_52940(packet.speed);
            buffer.method_10804(packet.durationTicks);
            buffer.method_52974(packet.startGameTime);
        }

        static PlayPacket decode(class_2540 buffer) {
            PlayPacket packet = new PlayPacket(
                    buffer.method_10816(), buffer.method_10800(32),
                    buffer.method_10800(256), buffer.method_10800(24),
                    buffer.readDouble(), buffer.method_10816(),
                    buffer.readLong());
            return packet;
        }

        static void handle(PlayPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // Logged once on receipt and again when the queued work runs, so a gap between the two
            // can be seen.
            NpcAnimationDiagnostics.log("CLIENT_PACKET", describe(packet));
            context.enqueueWork(() -> {
                NpcAnimationDiagnostics.log("CLIENT_DISPATCH", describe(packet));
                NpcModelNetwork.invokeClient("receivePlay",
                        new Class[] { int.class, String.class, String.class, String.class, double.class, int.class, long.class },
                        packet.entityId,
                        packet.provider,
                        packet.animation,
                        packet.playback,
                        packet.speed,
                        packet.durationTicks,
                        packet.startGameTime);
            });
            context.setPacketHandled(true);
        }
    }

    private record ActiveAnimation(String provider, String animation, String playback, double speed, int durationTicks, long startGameTime) {
        private static ActiveAnimation from(PlayPacket packet) {
            return new ActiveAnimation(packet.provider, packet.animation, packet.playback, packet.speed, packet.durationTicks, packet.startGameTime);
        }

        private long endGameTime() {
            return startGameTime + durationTicks;
        }

        /**
         * No entity id is stored. The caller supplies the current one when the packet is rebuilt.
         */
        private PlayPacket packet(int entityId) {
            return new PlayPacket(entityId, provider, animation, playback, speed, durationTicks, startGameTime);
        }
    }

    public static void syncClientAnimationCatalog(List<String> playerAnimator, List<String> betterCombat) {
        CHANNEL.sendToServer(new SyncClientAnimationCatalogPacket(playerAnimator, betterCombat));
    }

    private record SyncClientAnimationCatalogPacket(
            List<String> playerAnimator,
            List<String> betterCombat) {
        private SyncClientAnimationCatalogPacket {
            playerAnimator = boundedAnimationList(playerAnimator);
            betterCombat = boundedAnimationList(betterCombat);
        }

        private static void encode(SyncClientAnimationCatalogPacket packet, class_2540 buffer) {
            encodeAnimationList(buffer, packet.playerAnimator);
            encodeAnimationList(buffer, packet.betterCombat);
        }

        private static SyncClientAnimationCatalogPacket decode(class_2540 buffer) {
            // Java evaluates arguments left to right, so playerAnimator is read before
            // betterCombat, matching encode.
            return new SyncClientAnimationCatalogPacket(decodeAnimationList(buffer), decodeAnimationList(buffer));
        }

        private static void handle(SyncClientAnimationCatalogPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                class_3222 player = context.getSender();
                // CATALOG_REQUESTS charges 1 per packet. A catalog over budget is silently
                // dropped.
                if (player != null && CATALOG_REQUESTS.tryAcquire(player.method_5667(), 1L)) {
                    NpcClientAnimationCatalogStore.replace(player, packet.playerAnimator, packet.betterCombat);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Runs on both the sending side and on decode. Null or blank names are dropped, and the rest
     * are trimmed and cut to 96 characters to match the encode limit. For example, "  wave  "
     * becomes "wave". Stops at 2048 entries.
     */
    private static List<String> boundedAnimationList(List<String> values) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        List<String> result = new ArrayList<>(Math.min(values.size(), MAX_LIST_ENTRIES));
        for (String value : values) {
            String clean = value == null ? "" : value.trim();
            if (!clean.isBlank()) {
                result.add(clean.substring(0, Math.min(clean.length(), 96)));
            }
            if (result.size() >= MAX_LIST_ENTRIES) {
                break;
            }
        }
        return List.copyOf(result);
    }

    private static void encodeAnimationList(class_2540 buffer, List<String> values) {
        buffer.method_10804(values.size());
        for (String value : values) {
            buffer.method_10788(value, 96);
        }
    }

    private static List<String> decodeAnimationList(class_2540 buffer) {
        int count = buffer.method_10816();
        if (count < 0 || count > MAX_LIST_ENTRIES) {
            throw new IllegalArgumentException("Invalid client animation catalog size: " + count);
        }
        List<String> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(buffer.method_10800(96));
        }
        return List.copyOf(result);
    }

}
