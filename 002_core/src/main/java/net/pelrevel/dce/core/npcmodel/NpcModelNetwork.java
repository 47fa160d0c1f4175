/*
 * Carries NPC model settings, model asset files and animation playback between server and clients
 * over one channel. The server pushes settings and play packets to players tracking an entity, and
 * replays the latest unexpired animation when a player starts tracking it. Clients ask for the
 * asset list and single assets; the server charges per-player budgets, reads files through
 * BoundedServerIo off the server thread, and sends the reply from the server thread. Client-bound
 * handlers reach the client runtime class only by reflection, by name. Message ids come from the
 * registration order in register(), so both sides must register the same messages in the same
 * order.
 */
package net.pelrevel.dce.core.npcmodel;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.fabricnet.DochiNetworkDirection;
import net.pelrevel.dce.core.fabricnet.DochiNetworkRegistry;
import net.pelrevel.dce.core.fabricnet.NetworkEvent;
import net.pelrevel.dce.core.fabricnet.simple.DochiNetChannel;
import net.pelrevel.dce.core.network.BoundedServerIo;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class NpcModelNetwork {
    /**
     * Both version predicates accept only this exact string, so the two sides must hold the same
     * value.
     */
    private static final String PROTOCOL = "7";
    /**
     * Cap shared by asset list encoding and decoding, by the animation catalog lists, and passed
     * to every budget as its last argument.
     */
    private static final int MAX_LIST_ENTRIES = 2048;
    /**
     * Each budget is charged per player UUID through tryAcquire. The first constructor argument is
     * a span in nanoseconds.
     */
    private static final ServerRequestBudget CATALOG_REQUESTS = new ServerRequestBudget(TimeUnit.SECONDS.toNanos(2L), 1, 1L, MAX_LIST_ENTRIES);
    private static final ServerRequestBudget LIST_REQUESTS = new ServerRequestBudget(TimeUnit.SECONDS.toNanos(5L), 4, 4L, MAX_LIST_ENTRIES);
    /**
     * Charged 1 for each asset data request that passes the path check, before the file size is
     * read.
     */
    private static final ServerRequestBudget DATA_REQUESTS = new ServerRequestBudget(TimeUnit.SECONDS.toNanos(10L), 20, 20L, MAX_LIST_ENTRIES);
    /**
     * Charged with the asset's file size in bytes, so a data request must pass both this and
     * DATA_REQUESTS.
     */
    private static final ServerRequestBudget DATA_BYTES = new ServerRequestBudget(TimeUnit.SECONDS.toNanos(10L), 20, 8388608L, MAX_LIST_ENTRIES);
    /**
     * Keyed by method name alone: the parameter types are used only on the first lookup of a name,
     * so each name must always be called with the same signature.
     */
    private static final Map<String, Method> CLIENT_METHODS = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Loaded on the first client dispatch and reused after that.
     */
    private static Class<?> clientRuntimeClass;
    /**
     * Latest animation per entity. Weak keys let entries go once the entity is no longer
     * referenced elsewhere. All access synchronizes on the map itself.
     */
    private static final Map<LivingEntity, ActiveAnimation> ACTIVE_ANIMATIONS = new WeakHashMap<>();
    private static final DochiNetChannel CHANNEL = DochiNetworkRegistry.newDochiNetChannel(
            ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "npc_model"),
            () -> PROTOCOL,
            protocol -> PROTOCOL.equals(protocol),
            protocol -> PROTOCOL.equals(protocol));
    /**
     * Incremented once per registered message, giving ids 0 to 6 in the order of the calls below.
     */
    private static int packetId;
    /**
     * Guards against a second registration, which would give the messages new ids and add a second
     * tracking listener.
     */
    private static boolean registered;

    private NpcModelNetwork() {
    }

    /**
     * Synchronized together with the flag so that concurrent callers register only once.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        CHANNEL.registerMessage(packetId++, SettingsPacket.class, SettingsPacket::encode, SettingsPacket::decode, SettingsPacket::handle, java.util.Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, RequestAssetListPacket.class, RequestAssetListPacket::encode, RequestAssetListPacket::decode, RequestAssetListPacket::handle, java.util.Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, AssetListPacket.class, AssetListPacket::encode, AssetListPacket::decode, AssetListPacket::handle, java.util.Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, RequestAssetDataPacket.class, RequestAssetDataPacket::encode, RequestAssetDataPacket::decode, RequestAssetDataPacket::handle, java.util.Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, AssetDataPacket.class, AssetDataPacket::encode, AssetDataPacket::decode, AssetDataPacket::handle, java.util.Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, PlayPacket.class, PlayPacket::encode, PlayPacket::decode, PlayPacket::handle, java.util.Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, SyncClientAnimationCatalogPacket.class, SyncClientAnimationCatalogPacket::encode, SyncClientAnimationCatalogPacket::decode, SyncClientAnimationCatalogPacket::handle, java.util.Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        // A player who starts tracking a living entity gets its settings (only when runtime
        // integration is on), then the active animation. The animation keeps its original start
        // time, not the current one.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.StartTracking event) -> {
            if (event.getTarget() instanceof LivingEntity living && event.getEntity() instanceof ServerPlayer player) {
                syncTo(player, living);
                ActiveAnimation active = activeAnimation(living);
                if (active != null) {
                    PlayPacket packet = active.packet(living.getId());
                    NpcAnimationDiagnostics.log("SERVER_RETRACK_SEND", describe(packet) + " player=" + player.getUUID() + " uuid=" + living.getUUID());
                    CHANNEL.send(player, packet);
                }
            }
        });
    }

    /**
     * Client side. The server answers with an AssetListPacket only if the player's list budget
     * allows; otherwise it sends nothing.
     */
    public static void requestAssetList() {
        CHANNEL.sendToServer(new RequestAssetListPacket());
    }

    /**
     * Paths that are not server paths are ignored without sending anything.
     */
    public static void requestAsset(String path) {
        if (NpcModelAssetStore.isServerPath(path)) {
            CHANNEL.sendToServer(new RequestAssetDataPacket(path));
        }
    }

    /**
     * Sends to every tracking player whether or not hasRuntimeIntegration is set. syncTo only
     * sends when it is. Returns when level().isClientSide is set, the same case playAnimation
     * rejects as not_server_entity.
     */
    public static void sync(LivingEntity npc) {
        if (npc == null || npc.level().isClientSide) {
            return;
        }
        // Settings are loaded and serialized once, and the same packet object is sent to every
        // tracker.
        SettingsPacket packet = new SettingsPacket(npc.getId(), NpcModelSettingsStore.load(npc).toJson().toString());
        for (ServerPlayer player : tracking(npc)) {
            CHANNEL.send(player, packet);
        }
    }

    /**
     * Used by the tracking listener. It sends nothing when the stored settings have no runtime
     * integration.
     */
    public static void syncTo(ServerPlayer player, LivingEntity npc) {
        if (player != null && npc != null && NpcModelSettingsStore.load(npc).hasRuntimeIntegration()) {
            CHANNEL.send(player, new SettingsPacket(npc.getId(), NpcModelSettingsStore.load(npc).toJson().toString()));
        }
    }

    /**
     * Convenience overload that plays the clip with "once" playback.
     */
    public static void playAnimation(LivingEntity npc, String provider, String animation, double speed, int durationTicks) {
        playAnimation(npc, provider, animation, "once", speed, durationTicks);
    }

    /**
     * Validates the request, normalizes it through NpcAnimationBinding, records it as the entity's
     * active animation, then sends it to every tracker and to the entity itself when it is a
     * player. Each rejection is logged and returns without recording anything.
     */
    public static void playAnimation(LivingEntity npc, String provider, String animation, String playback, double speed, int durationTicks) {
        if (npc == null) {
            NpcAnimationDiagnostics.log("SERVER_REJECT", "reason=null_entity provider=" + provider + " clip=" + animation + " duration=" + durationTicks);
            return;
        }
        if (npc.level() == null || npc.level().isClientSide) {
            NpcAnimationDiagnostics.log("SERVER_REJECT", "reason=not_server_entity entityId=" + npc.getId() + " uuid=" + npc.getUUID() + " provider=" + provider + " clip=" + animation + " duration=" + durationTicks);
            return;
        }
        NpcAnimationBinding request = NpcAnimationBinding.of(provider, animation, playback, "fixed");
        request.speedMultiplier = speed;
        // The blank check comes after clamp, so a clip that clamp leaves blank is rejected as
        // well.
        request.clamp();
        if (request.clip.isBlank()) {
            NpcAnimationDiagnostics.log("SERVER_REJECT", "reason=blank_clip entityId=" + npc.getId() + " uuid=" + npc.getUUID() + " provider=" + request.provider);
            return;
        }
        // Start time is the current server game time. The PlayPacket constructor clamps again, for
        // example durationTicks 0 becomes 1 and 1000 becomes 600.
        PlayPacket packet = new PlayPacket(
                npc.getId(), request.provider, request.clip,
                request.playback, request.speedMultiplier,
                durationTicks, npc.level().getGameTime());
        // Replaces any earlier entry, so only the newest animation per entity is replayed to late
        // trackers. It is stored before sending, so the entry stays even if sending throws.
        synchronized (ACTIVE_ANIMATIONS) {
            ACTIVE_ANIMATIONS.put(npc, ActiveAnimation.from(packet));
        }
        // A set, so a player who is also in the tracking collection is sent the packet once.
        Set<ServerPlayer> recipients = new HashSet<>(tracking(npc));
        if (npc instanceof ServerPlayer player) {
            recipients.add(player);
        }
        NpcAnimationDiagnostics.log("SERVER_SEND", describe(packet) + " uuid=" + npc.getUUID() + " recipients=" + recipients.size());
        try {
            recipients.forEach(player -> CHANNEL.send(player, packet));
            NpcAnimationDiagnostics.log("SERVER_QUEUED", describe(packet));
        } catch (RuntimeException exception) {
            // Logged and rethrown, so the caller still sees the failure. Players earlier in the
            // iteration may already have been sent the packet.
            NpcAnimationDiagnostics.log("SERVER_SEND_FAILED", describe(packet) + " error=" + exception.getClass().getSimpleName() + ":" + exception.getMessage());
            throw exception;
        }
    }

    /**
     * The players this entity is being sent to; empty when it is not in a server level.
     */
    private static Collection<ServerPlayer> tracking(Entity entity) {
        return entity.level() instanceof ServerLevel level
                ? level.getChunkSource().chunkMap.getPlayersWatching(entity)
                : List.of();
    }

    /**
     * Returns the stored animation or null. Expiry is lazy: an entry is removed only when it is
     * looked up after its end. For example, start 1000 with duration 40 ends at 1040; it is
     * returned at 1040 and removed at 1041.
     */
    private static ActiveAnimation activeAnimation(LivingEntity npc) {
        synchronized (ACTIVE_ANIMATIONS) {
            ActiveAnimation active = ACTIVE_ANIMATIONS.get(npc);
            if (active == null) {
                return null;
            }
            if (npc.level().getGameTime() > active.endGameTime()) {
                NpcAnimationDiagnostics.log("SERVER_ACTIVE_EXPIRE", "entityId=" + npc.getId() + " uuid=" + npc.getUUID() + " clip=" + active.animation + " serverGameTime=" + npc.level().getGameTime() + " endGameTime=" + active.endGameTime());
                ACTIVE_ANIMATIONS.remove(npc);
                return null;
            }
            return active;
        }
    }

    /**
     * Calls a public static method of the client runtime class by name. Any reflective or runtime
     * failure, including a missing class, is logged instead of thrown, so the packet handler still
     * completes.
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
                // getMethod finds only public methods, so the target must be public.
                method = runtime.getMethod(methodName, parameterTypes);
                CLIENT_METHODS.put(methodName, method);
            }
            method.invoke(null, arguments);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            NpcAnimationDiagnostics.log("CLIENT_DISPATCH_FAILED", "method=" + methodName + " error=" + exception.getClass().getSimpleName() + ":" + exception.getMessage());
        }
    }

    /**
     * One-line description used by every animation diagnostic log entry.
     */
    private static String describe(PlayPacket packet) {
        return "entityId=" + packet.entityId
                + " provider=" + packet.provider
                + " clip=" + packet.animation
                + " playback=" + packet.playback
                + " speed=" + packet.speed
                + " duration=" + packet.durationTicks
                + " serverStart=" + packet.startGameTime;
    }

    /**
     * Settings JSON for one entity id. Encoding and decoding use the same 65536-character limit.
     */
    public record SettingsPacket(int entityId, String settingsJson) {
        static void encode(SettingsPacket packet, FriendlyByteBuf buffer) {
            buffer.writeVarInt(packet.entityId);
            buffer.writeUtf(packet.settingsJson, 65536);
        }

        static SettingsPacket decode(FriendlyByteBuf buffer) {
            return new SettingsPacket(buffer.readVarInt(), buffer.readUtf(65536));
        }

        static void handle(SettingsPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            // The client call is deferred through enqueueWork while the packet is marked handled
            // right away.
            context.enqueueWork(() -> NpcModelNetwork.invokeClient("receiveSettings", new Class[] { int.class, String.class }, packet.entityId, packet.settingsJson));
            context.setPacketHandled(true);
        }
    }

    /**
     * Carries no payload; the request itself is the whole message.
     */
    private record RequestAssetListPacket() {
        static void encode(RequestAssetListPacket packet, FriendlyByteBuf buffer) {
        }

        static RequestAssetListPacket decode(FriendlyByteBuf buffer) {
            return new RequestAssetListPacket();
        }

        static void handle(RequestAssetListPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // A missing sender or an exhausted list budget ends the request with no reply.
                if (player == null || !LIST_REQUESTS.tryAcquire(player.getUUID(), 1L))
                    return;
                MinecraftServer server = player.getServer();
                // The UUID is captured instead of the player, so the reply looks the player up
                // again after the read. If the player has left, nothing is sent.
                UUID playerId = player.getUUID();
                if (server == null)
                    return;
                // Listing runs on BoundedServerIo, then hops back through server.execute to send.
                BoundedServerIo.execute(() -> {
                    List<String> entries = NpcModelAssetStore.list();
                    server.execute(() -> {
                        ServerPlayer live = server.getPlayerList().getPlayer(playerId);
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
            // A null list becomes empty, and the list is copied so later changes to the caller's
            // list do not reach the packet.
            entries = entries == null ? List.of() : List.copyOf(entries);
        }

        static void encode(AssetListPacket packet, FriendlyByteBuf buffer) {
            // Extra entries are dropped on write. For example, 3000 entries write a count of 2048
            // and only the first 2048 strings, each up to 512 characters.
            int count = Math.min(MAX_LIST_ENTRIES, packet.entries.size());
            buffer.writeVarInt(count);
            for (int i = 0; i < count; i++) {
                buffer.writeUtf(packet.entries.get(i), 512);
            }
        }

        static AssetListPacket decode(FriendlyByteBuf buffer) {
            int count = buffer.readVarInt();
            // A count the encoder could not have written fails decoding with an exception, before
            // any list is allocated.
            if (count < 0 || count > MAX_LIST_ENTRIES) {
                throw new IllegalArgumentException("Invalid NPC model asset list size: " + count);
            }
            List<String> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                entries.add(buffer.readUtf(512));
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
            // A null path becomes empty, and surrounding spaces are removed before the server path
            // check.
            path = path == null ? "" : path.trim();
        }

        static void encode(RequestAssetDataPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.path, 512);
        }

        static RequestAssetDataPacket decode(FriendlyByteBuf buffer) {
            return new RequestAssetDataPacket(buffer.readUtf(512));
        }

        /**
         * Checks run in this order: sender and server path, request budget, file size, byte
         * budget, then the asynchronous load. A failure in the first two sends nothing. Any later
         * failure replies with empty JSON for the path.
         */
        static void handle(RequestAssetDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player == null || !NpcModelAssetStore.isServerPath(packet.path)) {
                    return;
                }
                if (!DATA_REQUESTS.tryAcquire(player.getUUID(), 1L)) {
                    return;
                }
                long bytes;
                try {
                    // The byte budget is charged with the size on disk, measured before the file
                    // is read.
                    bytes = NpcModelAssetStore.fileSize(packet.path);
                } catch (IOException exception) {
                    CHANNEL.send(player, new AssetDataPacket(packet.path, ""));
                    return;
                }
                if (!DATA_BYTES.tryAcquire(player.getUUID(), bytes)) {
                    CHANNEL.send(player, new AssetDataPacket(packet.path, ""));
                    return;
                }
                MinecraftServer server = player.getServer();
                UUID playerId = player.getUUID();
                // An empty reply also goes out when there is no server or BoundedServerIo.execute
                // returns false for the task.
                if (server == null || !BoundedServerIo.execute(() -> NpcModelNetwork.loadAsset(server, playerId, packet.path))) {
                    CHANNEL.send(player, new AssetDataPacket(packet.path, ""));
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Runs on the IO thread. A load error is logged and leaves the JSON empty, so the client gets
     * the same empty reply as for a refused request. Sending is then moved back to the server
     * thread.
     */
    private static void loadAsset(MinecraftServer server, UUID playerId, String path) {
        String json = "";
        try {
            json = NpcModelAssetStore.load(path);
        } catch (IOException exception) {
            DochiGameEditorMod.log("NPC model asset load rejected for " + path + ": " + exception.getMessage());
        }
        // Effectively final copy so the lambda can capture the result.
        String result = json;
        server.execute(() -> {
            ServerPlayer live = server.getPlayerList().getPlayer(playerId);
            if (live != null) {
                CHANNEL.send(live, new AssetDataPacket(path, result));
            }
        });
    }

    private record AssetDataPacket(String path, String json) {
        static void encode(AssetDataPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.path, 512);
            // Asset JSON may be up to 512 * 1024 characters, and the decoder reads with the same
            // limit.
            buffer.writeUtf(packet.json, 512 * 1024);
        }

        static AssetDataPacket decode(FriendlyByteBuf buffer) {
            return new AssetDataPacket(buffer.readUtf(512), buffer.readUtf(512 * 1024));
        }

        static void handle(AssetDataPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> NpcModelNetwork.invokeClient("receiveAssetData", new Class[] { String.class, String.class }, packet.path, packet.json));
            context.setPacketHandled(true);
        }
    }

    /**
     * The compact constructor also runs when a packet is decoded on the client, so values read
     * from the network are clamped exactly as on the server.
     */
    public record PlayPacket(int entityId, String provider, String animation, String playback, double speed, int durationTicks, long startGameTime) {
        public PlayPacket {
            NpcAnimationBinding request = NpcAnimationBinding.of(provider, animation, playback, "fixed");
            request.speedMultiplier = speed;
            request.clamp();
            provider = request.provider;
            animation = request.clip;
            playback = request.playback;
            speed = request.speedMultiplier;
            // Duration is kept within 1 to 600 ticks, and a negative start time becomes 0.
            durationTicks = Math.max(1, Math.min(600, durationTicks));
            startGameTime = Math.max(0L, startGameTime);
        }

        static void encode(PlayPacket packet, FriendlyByteBuf buffer) {
            buffer.writeVarInt(packet.entityId);
            // These string limits must match the limits in decode.
            buffer.writeUtf(packet.provider, 32);
            buffer.writeUtf(packet.animation, 256);
            buffer.writeUtf(packet.playback, 24);
            buffer.writeDouble(packet.speed);
            buffer.writeVarInt(packet.durationTicks);
            buffer.writeLong(packet.startGameTime);
        }

        static PlayPacket decode(FriendlyByteBuf buffer) {
            return new PlayPacket(
                    buffer.readVarInt(), buffer.readUtf(32),
                    buffer.readUtf(256), buffer.readUtf(24),
                    buffer.readDouble(), buffer.readVarInt(),
                    buffer.readLong());
        }

        /**
         * Logged once on arrival and once when the enqueued work runs, so the log shows both
         * moments.
         */
        static void handle(PlayPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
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

    /**
     * Holds everything but the entity id, which packet() takes from the entity at replay time.
     */
    private record ActiveAnimation(String provider, String animation, String playback, double speed, int durationTicks, long startGameTime) {
        private static ActiveAnimation from(PlayPacket packet) {
            return new ActiveAnimation(packet.provider, packet.animation, packet.playback, packet.speed, packet.durationTicks, packet.startGameTime);
        }

        /**
         * The end tick itself still counts as active, because activeAnimation expires only when
         * the game time is greater than this value.
         */
        private long endGameTime() {
            return startGameTime + durationTicks;
        }

        private PlayPacket packet(int entityId) {
            return new PlayPacket(entityId, provider, animation, playback, speed, durationTicks, startGameTime);
        }
    }

    /**
     * Client side. It sends the locally known animation names in two lists; the packet constructor
     * bounds both lists before they are encoded.
     */
    public static void syncClientAnimationCatalog(List<String> playerAnimator, List<String> betterCombat) {
        CHANNEL.sendToServer(new SyncClientAnimationCatalogPacket(playerAnimator, betterCombat));
    }

    private record SyncClientAnimationCatalogPacket(
            List<String> playerAnimator,
            List<String> betterCombat) {
        /**
         * Applied both when the client builds the packet and when the server decodes it, so the
         * server always holds bounded lists.
         */
        private SyncClientAnimationCatalogPacket {
            playerAnimator = boundedAnimationList(playerAnimator);
            betterCombat = boundedAnimationList(betterCombat);
        }

        private static void encode(SyncClientAnimationCatalogPacket packet, FriendlyByteBuf buffer) {
            encodeAnimationList(buffer, packet.playerAnimator);
            encodeAnimationList(buffer, packet.betterCombat);
        }

        private static SyncClientAnimationCatalogPacket decode(FriendlyByteBuf buffer) {
            return new SyncClientAnimationCatalogPacket(decodeAnimationList(buffer), decodeAnimationList(buffer));
        }

        /**
         * The player's catalog is replaced only when the catalog budget allows. Extra packets are
         * dropped silently.
         */
        private static void handle(SyncClientAnimationCatalogPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                if (player != null && CATALOG_REQUESTS.tryAcquire(player.getUUID(), 1L)) {
                    NpcClientAnimationCatalogStore.replace(player, packet.playerAnimator, packet.betterCombat);
                }
            });
            context.setPacketHandled(true);
        }
    }

    /**
     * Trims each value, skips null or blank ones, cuts each to 96 characters and stops at
     * MAX_LIST_ENTRIES. For example, "  wave  " becomes "wave" and "   " is dropped.
     */
    private static List<String> boundedAnimationList(List<String> values) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        // The initial capacity is capped, so a huge input does not allocate a huge list.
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

    private static void encodeAnimationList(FriendlyByteBuf buffer, List<String> values) {
        // The size is written without a cap, so this method must only get lists already bounded by
        // the constructor.
        buffer.writeVarInt(values.size());
        for (String value : values) {
            buffer.writeUtf(value, 96);
        }
    }

    private static List<String> decodeAnimationList(FriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // Counts above the cap fail decoding. Each string is then read with the same 96-character
        // limit the encoder used.
        if (count < 0 || count > MAX_LIST_ENTRIES) {
            throw new IllegalArgumentException("Invalid client animation catalog size: " + count);
        }
        List<String> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(buffer.readUtf(96));
        }
        // Returns an unmodifiable copy, so the list handed to the catalog store cannot be changed.
        return List.copyOf(result);
    }

}
