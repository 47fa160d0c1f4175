/*
 * Carries texture-asset traffic between client and server over one versioned channel: catalog page
 * searches, full texture downloads, thumbnail downloads and failure notices. The client-side
 * static helpers build request packets; the server handlers run on the server thread, charge
 * per-player budgets, read files through BoundedServerIo off that thread, then return to the
 * server thread to stream PNG bytes back in fixed-size chunks. Client-bound packets are forwarded
 * by reflection to named static methods on the client entry class. register() must run on both
 * sides, before any send, so that packet ids line up.
 */
package net.pelrevel.dce.core.asset;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.fabricnet.DochiNetworkDirection;
import net.pelrevel.dce.core.fabricnet.DochiNetworkRegistry;
import net.pelrevel.dce.core.fabricnet.DochiPlayerPackets;
import net.pelrevel.dce.core.fabricnet.NetworkEvent;
import net.pelrevel.dce.core.fabricnet.simple.DochiNetChannel;
import net.pelrevel.dce.core.network.BoundedServerIo;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.MinecraftServer;

public final class DrmAssetNetwork {
    /**
     * Both the accept predicates compare against this string, so a client and a server whose
     * values differ refuse each other's channel.
     */
    private static final String PROTOCOL = "6";
    /**
     * Upper bound on the encoded namespace and parent-folder filter strings, used for both writing
     * and reading.
     */
    private static final int MAX_FILTER_CHARS = 32_768;
    private static final int MAX_FACET_CHARS = 128;
    private static final int MAX_FACET_ENTRIES = 256;
    /**
     * Upper clamp for both the requested offset and the reported catalog total.
     */
    private static final int MAX_CATALOG_OFFSET = 1_000_000;
    /**
     * Also the maximum byte-array length accepted when decoding either chunk packet, so changing
     * this must keep the decode limits in step.
     */
    public static final int CHUNK_BYTES = 24 * 1024;
    private static final long RETRY_AFTER_MILLIS = 2_000L;

    /**
     * Per-player budget for page requests; each request is charged its clamped limit (1 to 20),
     * not a flat 1. The first constructor argument is a duration in nanoseconds.
     */
    private static final ServerRequestBudget PAGE_REQUESTS =
        new ServerRequestBudget(TimeUnit.SECONDS.toNanos(5), 12, 240L, 2_048);
    private static final ServerRequestBudget TEXTURE_REQUESTS =
        new ServerRequestBudget(TimeUnit.SECONDS.toNanos(10), 24, 24L, 2_048);
    /**
     * Texture downloads are charged twice: one unit per request in TEXTURE_REQUESTS and the file's
     * size in bytes here.
     */
    private static final ServerRequestBudget TEXTURE_BYTES =
        new ServerRequestBudget(TimeUnit.SECONDS.toNanos(10), 24, 32L * 1024L * 1024L, 2_048);
    private static final ServerRequestBudget THUMBNAIL_REQUESTS =
        new ServerRequestBudget(TimeUnit.SECONDS.toNanos(10), 24, 24L, 2_048);
    /**
     * Thumbnails are charged by the size of their source file, not by the size of the thumbnail
     * sent back.
     */
    private static final ServerRequestBudget THUMBNAIL_SOURCE_BYTES =
        new ServerRequestBudget(TimeUnit.SECONDS.toNanos(10), 24, 32L * 1024L * 1024L, 2_048);

    /**
     * Reflected client methods keyed by name only, so each name must always be looked up with the
     * same parameter types.
     */
    private static final Map<String, Method> CLIENT_METHODS = new ConcurrentHashMap<>();
    /**
     * Filled lazily on the first client dispatch.
     */
    private static Class<?> clientClass;

    /**
     * Channel under the cobble_npc_core namespace; all seven packet types share it.
     */
    private static final DochiNetChannel CHANNEL = DochiNetworkRegistry.newDochiNetChannel(
        ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "texture_assets"),
        () -> PROTOCOL,
        PROTOCOL::equals,
        PROTOCOL::equals
    );
    /**
     * Ids are handed out in registration order, so both sides must register the same types in the
     * same sequence.
     */
    private static int packetId;
    private static boolean registered;

    private DrmAssetNetwork() {
    }

    /**
     * Synchronized and guarded by the flag so repeated calls neither register twice nor shift the
     * ids.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Ids 0 to 6 follow this listing order; inserting a type in the middle renumbers every
        // later one and breaks peers built from a different order.
        CHANNEL.registerMessage(packetId++, RequestTexturePagePacket.class,
            RequestTexturePagePacket::encode, RequestTexturePagePacket::decode,
            RequestTexturePagePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, TexturePagePacket.class,
            TexturePagePacket::encode, TexturePagePacket::decode,
            TexturePagePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, RequestTexturePacket.class,
            RequestTexturePacket::encode, RequestTexturePacket::decode,
            RequestTexturePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, TextureChunkPacket.class,
            TextureChunkPacket::encode, TextureChunkPacket::decode,
            TextureChunkPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, TextureFailurePacket.class,
            TextureFailurePacket::encode, TextureFailurePacket::decode,
            TextureFailurePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, RequestThumbnailPacket.class,
            RequestThumbnailPacket::encode, RequestThumbnailPacket::decode,
            RequestThumbnailPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ThumbnailChunkPacket.class,
            ThumbnailChunkPacket::encode, ThumbnailChunkPacket::decode,
            ThumbnailChunkPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Plain text search with no GUI-only restriction and empty namespace and parent-folder
     * filters.
     */
    public static void requestTexturePage(String query, int offset, int limit) {
        requestTexturePage(query, false, "", "", offset, limit);
    }

    /**
     * The packet constructor clamps every argument before it is sent, so out-of-range values are
     * corrected on the client as well as again on the server after decoding.
     */
    public static void requestTexturePage(String query, boolean guiTexturesOnly,
                                          String namespaceFilter, String parentFolderFilter,
                                          int offset, int limit) {
        CHANNEL.sendToServer(
            new RequestTexturePagePacket(
                query, guiTexturesOnly, namespaceFilter, parentFolderFilter, offset, limit));
    }

    /**
     * Normalizes the configured id first and sends nothing when the result is blank, so empty or
     * whitespace ids never reach the server.
     */
    public static void requestTexture(String configured) {
        String id = DrmTextureAssetStore.normalizeId(configured);
        if (!id.isBlank()) {
            CHANNEL.sendToServer(new RequestTexturePacket(id));
        }
    }

    /**
     * Same gating as requestTexture, but asks for the thumbnail rendition.
     */
    public static void requestThumbnail(String configured) {
        String id = DrmTextureAssetStore.normalizeId(configured);
        if (!id.isBlank()) {
            CHANNEL.sendToServer(new RequestThumbnailPacket(id));
        }
    }

    // Dispatches to the client entry point by reflection so the common side never links client classes.
    private static void client(String methodName, Class<?>[] types, Object... values) {
        try {
            // Caches the entry class after the first successful lookup; a failed Class.forName is
            // caught below and retried on the next call.
            Class<?> client = clientClass;
            if (client == null) {
                client = Class.forName("net.pelrevel.dce.core.client.DochiGameEditorClient");
                clientClass = client;
            }
            // A cache miss resolves the method with getMethod, which only finds public methods,
            // and stores it under its name.
            Method method = CLIENT_METHODS.get(methodName);
            if (method == null) {
                method = client.getMethod(methodName, types);
                CLIENT_METHODS.put(methodName, method);
            }
            // Invoked statically with a null receiver. Any failure, including a missing class, a
            // wrong signature or an exception thrown by the target, is logged and swallowed, so
            // one bad dispatch does not end packet handling.
            method.invoke(null, values);
        } catch (Throwable throwable) {
            DochiGameEditorMod.log("DRM texture client dispatch failed for " + methodName + ": "
                + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
        }
    }

    /**
     * Null becomes empty, then the value is trimmed and cut to at most maxChars; for example "
     * abcdef " with maxChars 3 gives "abc".
     */
    private static String safe(String value, int maxChars) {
        String clean = value == null ? "" : value.trim();
        return clean.length() <= maxChars ? clean : clean.substring(0, maxChars);
    }

    /**
     * Client-to-server catalog search; constructed on the client when sending and again on the
     * server from decoded values, so the clamping runs on both ends.
     */
    private static final class RequestTexturePagePacket {
        private final String query;
        private final boolean guiTexturesOnly;
        private final String namespaceFilter;
        private final String parentFolderFilter;
        private final int offset;
        private final int limit;

        private RequestTexturePagePacket(String query, boolean guiTexturesOnly,
                                         String namespaceFilter, String parentFolderFilter,
                                         int offset, int limit) {
            // Query is trimmed, cut to 96 chars and lower-cased with Locale.ROOT so the search
            // does not depend on the system locale.
            this.query = safe(query, 96).toLowerCase(Locale.ROOT);
            this.guiTexturesOnly = guiTexturesOnly;
            this.namespaceFilter = DrmAssetFilterCodec.canonicalize(namespaceFilter);
            this.parentFolderFilter = DrmAssetFilterCodec.canonicalize(parentFolderFilter);
            // Clamps offset into 0..MAX_CATALOG_OFFSET; for example -5 becomes 0 and 2,000,000
            // becomes 1,000,000.
            this.offset = Math.max(0, Math.min(MAX_CATALOG_OFFSET, offset));
            // Page size is kept within 1..20: 0 becomes 1 and 50 becomes 20.
            this.limit = Math.max(1, Math.min(20, limit));
        }

        private static void encode(RequestTexturePagePacket packet, FriendlyByteBuf buffer) {
            // Field order here must match the read order in decode.
            buffer.writeUtf(packet.query, 96);
            buffer.writeBoolean(packet.guiTexturesOnly);
            buffer.writeUtf(packet.namespaceFilter, MAX_FILTER_CHARS);
            buffer.writeUtf(packet.parentFolderFilter, MAX_FILTER_CHARS);
            buffer.writeInt(packet.offset);
            buffer.writeInt(packet.limit);
        }

        private static RequestTexturePagePacket decode(FriendlyByteBuf buffer) {
            return new RequestTexturePagePacket(
                buffer.readUtf(96), buffer.readBoolean(),
                buffer.readUtf(MAX_FILTER_CHARS), buffer.readUtf(MAX_FILTER_CHARS),
                buffer.readInt(), buffer.readInt());
        }

        private static void handle(RequestTexturePagePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // Work is queued onto the main thread, so player lookup and the catalog query do not
            // run on the network thread.
            context.enqueueWork(() -> {
                ServerPlayer player = context.getSender();
                // A missing sender or an exhausted budget drops the request silently; unlike
                // texture requests, no failure packet is sent.
                if (player == null || !PAGE_REQUESTS.tryAcquire(player.getUUID(), packet.limit)) {
                    return;
                }
                // The store may adjust the query, offset and limit, so the reply takes those from
                // the page while echoing the request's own filters and GUI flag.
                DrmTextureAssetStore.CatalogPage page = DrmTextureAssetStore.page(
                    packet.query, packet.guiTexturesOnly, packet.namespaceFilter,
                    packet.parentFolderFilter, packet.offset, packet.limit);
                CHANNEL.send(
                    DochiPlayerPackets.PLAYER.with(() -> player),
                    new TexturePagePacket(page.query(), packet.guiTexturesOnly, packet.namespaceFilter,
                        packet.parentFolderFilter, page.offset(), page.limit(), page.total(), page.entries(),
                        page.namespaces(), page.parentFolders())
                );
            });
            // Marked handled right away; the queued work runs later.
            context.setPacketHandled(true);
        }
    }

    /**
     * Server-to-client catalog page: the requested window of entries, the total match count and
     * the namespace and parent-folder facets for the filter UI.
     */
    private static final class TexturePagePacket {
        private final String query;
        private final boolean guiTexturesOnly;
        private final String namespaceFilter;
        private final String parentFolderFilter;
        private final int offset;
        private final int limit;
        private final int total;
        private final List<String> entries;
        private final List<String> namespaces;
        private final List<String> parentFolders;

        /**
         * Repeats the request-side clamping and also bounds the lists, so every instance can be
         * encoded within the wire limits.
         */
        private TexturePagePacket(String query, boolean guiTexturesOnly,
                                  String namespaceFilter, String parentFolderFilter,
                                  int offset, int limit,
                                  int total, List<String> entries, List<String> namespaces,
                                  List<String> parentFolders) {
            this.query = safe(query, 96).toLowerCase(Locale.ROOT);
            this.guiTexturesOnly = guiTexturesOnly;
            this.namespaceFilter = DrmAssetFilterCodec.canonicalize(namespaceFilter);
            this.parentFolderFilter = DrmAssetFilterCodec.canonicalize(parentFolderFilter);
            this.offset = Math.max(0, Math.min(MAX_CATALOG_OFFSET, offset));
            this.limit = Math.max(1, Math.min(20, limit));
            // Total is clamped to the same range as offset.
            this.total = Math.max(0, Math.min(MAX_CATALOG_OFFSET, total));
            List<String> source = entries == null ? List.of() : entries;
            // Entries beyond the clamped limit are dropped; for example 30 entries with limit 20
            // keep the first 20, and a null list becomes empty.
            this.entries = List.copyOf(source.subList(0, Math.min(this.limit, source.size())));
            this.namespaces = boundedFacets(namespaces);
            this.parentFolders = boundedFacets(parentFolders);
        }

        private static void encode(TexturePagePacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.query, 96);
            buffer.writeBoolean(packet.guiTexturesOnly);
            buffer.writeUtf(packet.namespaceFilter, MAX_FILTER_CHARS);
            buffer.writeUtf(packet.parentFolderFilter, MAX_FILTER_CHARS);
            buffer.writeInt(packet.offset);
            buffer.writeInt(packet.limit);
            buffer.writeInt(packet.total);
            // Entries are already at most limit (at most 20); the extra min keeps the written
            // count within what decode accepts.
            int count = Math.min(20, packet.entries.size());
            buffer.writeInt(count);
            for (int index = 0; index < count; index++) {
                // Each entry is trimmed and cut to 512 chars before writing so writeUtf never sees
                // a string longer than its limit.
                buffer.writeUtf(safe(packet.entries.get(index), 512), 512);
            }
            writeFacetList(buffer, packet.namespaces);
            writeFacetList(buffer, packet.parentFolders);
        }

        private static TexturePagePacket decode(FriendlyByteBuf buffer) {
            String query = buffer.readUtf(96);
            boolean guiTexturesOnly = buffer.readBoolean();
            String namespaceFilter = buffer.readUtf(MAX_FILTER_CHARS);
            String parentFolderFilter = buffer.readUtf(MAX_FILTER_CHARS);
            int offset = buffer.readInt();
            int limit = buffer.readInt();
            int total = buffer.readInt();
            int count = buffer.readInt();
            // Checks the header before reading any entries, so a count above limit or an
            // out-of-range number throws IllegalArgumentException rather than allocating or
            // reading a bad list.
            if (offset < 0 || offset > MAX_CATALOG_OFFSET
                || limit < 1 || limit > 20
                || total < 0 || total > MAX_CATALOG_OFFSET
                || count < 0 || count > limit) {
                throw new IllegalArgumentException("invalid DRM texture page");
            }
            // The count is already capped by limit, which is at most 20, so this capacity is
            // small.
            List<String> entries = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                entries.add(buffer.readUtf(512));
            }
            return new TexturePagePacket(
                query, guiTexturesOnly, namespaceFilter, parentFolderFilter, offset, limit, total, entries,
                readFacetList(buffer), readFacetList(buffer));
        }

        /**
         * Hands the ten page fields to the client's receiveDrmTextureAssetPage; the Class array
         * must match that method's parameter list exactly, with int and boolean as primitives.
         */
        private static void handle(TexturePagePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> client("receiveDrmTextureAssetPage",
                new Class<?>[]{String.class, boolean.class, String.class, String.class, int.class, int.class,
                    int.class, List.class, List.class, List.class},
                packet.query, packet.guiTexturesOnly, packet.namespaceFilter, packet.parentFolderFilter,
                packet.offset, packet.limit, packet.total, packet.entries, packet.namespaces, packet.parentFolders));
            context.setPacketHandled(true);
        }
    }

    /**
     * Normalizes each value through the filter codec, drops blanks and duplicates, keeps
     * first-seen order and stops after MAX_FACET_ENTRIES distinct values; a null list yields an
     * empty list.
     */
    private static List<String> boundedFacets(List<String> values) {
        List<String> bounded = new ArrayList<>();
        if (values != null) {
            for (String value : values) {
                String clean = DrmAssetFilterCodec.normalizeValue(value);
                // Duplicates are compared after normalization, so two raw values that normalize to
                // the same string count once.
                if (!clean.isBlank() && !bounded.contains(clean)) {
                    bounded.add(clean);
                    if (bounded.size() >= MAX_FACET_ENTRIES) {
                        break;
                    }
                }
            }
        }
        // Returns an unmodifiable copy.
        return List.copyOf(bounded);
    }
    private static void writeFacetList(FriendlyByteBuf buffer, List<String> values) {
        // Bounded again on write so a list not built through the constructor still meets the entry
        // limit.
        List<String> bounded = boundedFacets(values);
        buffer.writeInt(bounded.size());
        for (String value : bounded) {
            buffer.writeUtf(value, MAX_FACET_CHARS);
        }
    }

    /**
     * The count is checked before allocating; a negative value or one above 256 throws, failing
     * the whole page decode.
     */
    private static List<String> readFacetList(FriendlyByteBuf buffer) {
        int count = buffer.readInt();
        if (count < 0 || count > MAX_FACET_ENTRIES) {
            throw new IllegalArgumentException("invalid DRM texture facet size: " + count);
        }
        List<String> values = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            values.add(buffer.readUtf(MAX_FACET_CHARS));
        }
        // Read values are normalized and deduplicated again, so the client receives lists in the
        // same form the server built.
        return boundedFacets(values);
    }

    /**
     * Client-to-server request for one full texture; the id is trimmed and cut to 512 chars on
     * both ends.
     */
    private static final class RequestTexturePacket {
        private final String id;

        private RequestTexturePacket(String id) {
            this.id = safe(id, 512);
        }

        private static void encode(RequestTexturePacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.id, 512);
        }

        private static RequestTexturePacket decode(FriendlyByteBuf buffer) {
            return new RequestTexturePacket(buffer.readUtf(512));
        }

        private static void handle(RequestTexturePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The sender is read inside the queued task, where it may be null; queueTexture
            // handles that.
            context.enqueueWork(() -> queueTexture(context.getSender(), packet.id));
            context.setPacketHandled(true);
        }
    }

    /**
     * Runs on the server thread. Steps: validate the id, charge one request, read the file size,
     * charge that many bytes, then hand the load to the bounded I/O pool. Each rejection after the
     * id check tells the client when to retry.
     */
    private static void queueTexture(ServerPlayer player, String configured) {
        // Invalid ids and missing senders are dropped with no failure reply.
        if (player == null || !DrmTextureAssetStore.isTextureId(configured)) {
            return;
        }
        UUID playerId = player.getUUID();
        // Rate-limited requests get the short 2-second retry.
        if (!TEXTURE_REQUESTS.tryAcquire(playerId, 1L)) {
            sendFailure(player, configured, false, RETRY_AFTER_MILLIS);
            return;
        }
        long expectedBytes;
        try {
            // A failed size lookup is treated as a lasting problem and gets a 5-minute retry.
            expectedBytes = DrmTextureAssetStore.fileSize(configured);
        } catch (IOException exception) {
            sendFailure(player, configured, false, TimeUnit.MINUTES.toMillis(5));
            return;
        }
        // The byte charge uses the file size on disk, read before loading.
        if (!TEXTURE_BYTES.tryAcquire(playerId, expectedBytes)) {
            sendFailure(player, configured, false, RETRY_AFTER_MILLIS);
            return;
        }
        MinecraftServer server = player.getServer();
        // A missing server or a pool that refuses the task both produce the short retry; units
        // already charged above are not handed back here.
        if (server == null || !BoundedServerIo.execute(() -> loadTexture(server, playerId, configured))) {
            sendFailure(player, configured, false, RETRY_AFTER_MILLIS);
        }
    }

    /**
     * Runs on an I/O worker thread: reads the texture there and posts the outcome back to the
     * server thread with server.execute.
     */
    private static void loadTexture(MinecraftServer server, UUID playerId, String configured) {
        try {
            DrmTextureAssetStore.LoadedTexture loaded = DrmTextureAssetStore.load(configured);
            // The player is looked up again by UUID on the server thread; if they disconnected
            // while the file was loading, the result is discarded.
            server.execute(() -> {
                ServerPlayer live = server.getPlayerList().getPlayer(playerId);
                if (live != null) {
                    sendLoadedTexture(live, loaded);
                }
            });
        } catch (IOException exception) {
            // Load errors get the 5-minute retry, sent only if the player is still online.
            server.execute(() -> {
                ServerPlayer live = server.getPlayerList().getPlayer(playerId);
                if (live != null) {
                    sendFailure(live, configured, false, TimeUnit.MINUTES.toMillis(5));
                }
            });
        }
    }

    private static void sendLoadedTexture(ServerPlayer player, DrmTextureAssetStore.LoadedTexture loaded) {
        byte[] png = loaded.pngForTransfer();
        // Ceiling division with a minimum of one, so an empty PNG still sends a single empty
        // chunk. For example 50,000 bytes gives (50,000 + 24,575) / 24,576 = 3 chunks of 24,576,
        // 24,576 and 848 bytes.
        int chunks = Math.max(1, (png.length + CHUNK_BYTES - 1) / CHUNK_BYTES);
        for (int index = 0; index < chunks; index++) {
            int offset = index * CHUNK_BYTES;
            int length = Math.min(CHUNK_BYTES, png.length - offset);
            byte[] part = Arrays.copyOfRange(png, offset, offset + length);
            // All chunks are queued in one pass on the server thread, in index order, each
            // carrying the id, hash, full length and dimensions so the client can assemble them.
            CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player),
                new TextureChunkPacket(loaded.id(), loaded.sha256(), png.length, loaded.width(),
                    loaded.height(), index, chunks,
                    index == 0 ? loaded.animationMetadata() : "", part));
        }
    }

    /**
     * Shared by the texture and thumbnail paths; the flag tells the client which request failed.
     */
    private static void sendFailure(ServerPlayer player, String configured,
                                    boolean thumbnail, long retryAfterMillis) {
        if (player == null) {
            return;
        }
        CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player),
            new TextureFailurePacket(configured, thumbnail, retryAfterMillis));
    }

    /**
     * One slice of a full texture PNG plus the metadata the client needs to reassemble and check
     * it.
     */
    private static final class TextureChunkPacket {
        private final String id;
        private final String sha256;
        private final int totalBytes;
        private final int width;
        private final int height;
        private final int chunkIndex;
        private final int chunkCount;
        private final String animationMetadata;
        private final byte[] bytes;

        /**
         * Strings are cut to their wire limits, but the numeric fields are passed on as given and
         * not range-checked here.
         */
        private TextureChunkPacket(String id, String sha256, int totalBytes, int width, int height,
                                   int chunkIndex, int chunkCount, String animationMetadata, byte[] bytes) {
            this.id = safe(id, 512);
            this.sha256 = safe(sha256, 64);
            this.totalBytes = totalBytes;
            this.width = width;
            this.height = height;
            this.chunkIndex = chunkIndex;
            this.chunkCount = chunkCount;
            // Animation metadata is capped at 16 KiB (16,384 chars), matching its encode and
            // decode limits.
            this.animationMetadata = safe(animationMetadata, 16 * 1024);
            this.bytes = bytes == null ? new byte[0] : bytes;
        }

        private static void encode(TextureChunkPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.id, 512);
            buffer.writeUtf(packet.sha256, 64);
            buffer.writeInt(packet.totalBytes);
            buffer.writeInt(packet.width);
            buffer.writeInt(packet.height);
            buffer.writeInt(packet.chunkIndex);
            buffer.writeInt(packet.chunkCount);
            buffer.writeUtf(packet.animationMetadata, 16 * 1024);
            buffer.writeByteArray(packet.bytes);
        }

        /**
         * The byte array is read with a 24 KiB cap, equal to CHUNK_BYTES, so a longer slice fails
         * to decode.
         */
        private static TextureChunkPacket decode(FriendlyByteBuf buffer) {
            return new TextureChunkPacket(
                buffer.readUtf(512), buffer.readUtf(64), buffer.readInt(), buffer.readInt(),
                buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readUtf(16 * 1024),
                buffer.readByteArray(24 * 1024));
        }

        /**
         * Forwards all nine fields to the client's receiveDrmTextureAssetChunk, which receives
         * chunks one at a time.
         */
        private static void handle(TextureChunkPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> client("receiveDrmTextureAssetChunk",
                new Class<?>[]{String.class, String.class, int.class, int.class, int.class, int.class,
                    int.class, String.class, byte[].class},
                packet.id, packet.sha256, packet.totalBytes, packet.width, packet.height, packet.chunkIndex,
                packet.chunkCount, packet.animationMetadata, packet.bytes));
            context.setPacketHandled(true);
        }
    }

    /**
     * Tells the client a texture or thumbnail request was refused or failed, and how long to wait
     * before asking again.
     */
    private static final class TextureFailurePacket {
        private final String id;
        private final boolean thumbnail;
        private final long retryAfterMillis;

        private TextureFailurePacket(String id, boolean thumbnail, long retryAfterMillis) {
            this.id = safe(id, 512);
            this.thumbnail = thumbnail;
            // Retry delay is clamped to 250 ms..10 minutes on both ends; 2,000 and 300,000 pass
            // unchanged while 0 becomes 250.
            this.retryAfterMillis = Math.max(250L, Math.min(TimeUnit.MINUTES.toMillis(10), retryAfterMillis));
        }

        private static void encode(TextureFailurePacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.id, 512);
            buffer.writeBoolean(packet.thumbnail);
            buffer.writeLong(packet.retryAfterMillis);
        }

        private static TextureFailurePacket decode(FriendlyByteBuf buffer) {
            return new TextureFailurePacket(buffer.readUtf(512), buffer.readBoolean(), buffer.readLong());
        }

        /**
         * The client receives the id, the thumbnail flag and the clamped delay.
         */
        private static void handle(TextureFailurePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> client("receiveDrmTextureAssetFailure",
                new Class<?>[]{String.class, boolean.class, long.class},
                packet.id, packet.thumbnail, packet.retryAfterMillis));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-to-server thumbnail request; same id handling as RequestTexturePacket.
     */
    private static final class RequestThumbnailPacket {
        private final String id;

        private RequestThumbnailPacket(String id) {
            this.id = safe(id, 512);
        }

        private static void encode(RequestThumbnailPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.id, 512);
        }

        private static RequestThumbnailPacket decode(FriendlyByteBuf buffer) {
            return new RequestThumbnailPacket(buffer.readUtf(512));
        }

        private static void handle(RequestThumbnailPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> queueThumbnail(context.getSender(), packet.id));
            context.setPacketHandled(true);
        }
    }

    /**
     * Same sequence as queueTexture but against the thumbnail budgets, and every failure reply
     * sets the thumbnail flag.
     */
    private static void queueThumbnail(ServerPlayer player, String configured) {
        if (player == null || !DrmTextureAssetStore.isTextureId(configured)) {
            return;
        }
        UUID playerId = player.getUUID();
        if (!THUMBNAIL_REQUESTS.tryAcquire(playerId, 1L)) {
            sendFailure(player, configured, true, RETRY_AFTER_MILLIS);
            return;
        }
        long sourceBytes;
        try {
            sourceBytes = DrmTextureAssetStore.fileSize(configured);
        } catch (IOException exception) {
            sendFailure(player, configured, true, TimeUnit.MINUTES.toMillis(5));
            return;
        }
        // Charges the size of the source file the thumbnail is made from.
        if (!THUMBNAIL_SOURCE_BYTES.tryAcquire(playerId, sourceBytes)) {
            sendFailure(player, configured, true, RETRY_AFTER_MILLIS);
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null || !BoundedServerIo.execute(() -> loadThumbnail(server, playerId, configured))) {
            sendFailure(player, configured, true, RETRY_AFTER_MILLIS);
        }
    }

    /**
     * Runs on an I/O worker; the thumbnail is produced by the store from the configured id, and
     * the result returns to the server thread just as loadTexture does.
     */
    private static void loadThumbnail(MinecraftServer server, UUID playerId, String configured) {
        try {
            DrmTextureAssetStore.LoadedTexture loaded = DrmTextureAssetStore.loadThumbnail(configured);
            server.execute(() -> {
                ServerPlayer live = server.getPlayerList().getPlayer(playerId);
                if (live != null) {
                    sendLoadedThumbnail(live, loaded);
                }
            });
        } catch (IOException exception) {
            server.execute(() -> {
                ServerPlayer live = server.getPlayerList().getPlayer(playerId);
                if (live != null) {
                    sendFailure(live, configured, true, TimeUnit.MINUTES.toMillis(5));
                }
            });
        }
    }

    /**
     * Same chunking as sendLoadedTexture, but no animation metadata is sent.
     */
    private static void sendLoadedThumbnail(ServerPlayer player,
                                            DrmTextureAssetStore.LoadedTexture loaded) {
        byte[] png = loaded.pngForTransfer();
        int chunks = Math.max(1, (png.length + CHUNK_BYTES - 1) / CHUNK_BYTES);
        for (int index = 0; index < chunks; index++) {
            int offset = index * CHUNK_BYTES;
            int length = Math.min(CHUNK_BYTES, png.length - offset);
            byte[] part = Arrays.copyOfRange(png, offset, offset + length);
            CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player),
                new ThumbnailChunkPacket(loaded.id(), loaded.sha256(), png.length, loaded.width(),
                    loaded.height(), index, chunks, part));
        }
    }

    /**
     * Chunk of a thumbnail PNG; the fields match TextureChunkPacket except that there is no
     * animation metadata.
     */
    private static final class ThumbnailChunkPacket {
        private final String id;
        private final String sha256;
        private final int totalBytes;
        private final int width;
        private final int height;
        private final int chunkIndex;
        private final int chunkCount;
        private final byte[] bytes;

        private ThumbnailChunkPacket(String id, String sha256, int totalBytes, int width, int height,
                                     int chunkIndex, int chunkCount, byte[] bytes) {
            this.id = safe(id, 512);
            this.sha256 = safe(sha256, 64);
            this.totalBytes = totalBytes;
            this.width = width;
            this.height = height;
            this.chunkIndex = chunkIndex;
            this.chunkCount = chunkCount;
            this.bytes = bytes == null ? new byte[0] : bytes;
        }

        private static void encode(ThumbnailChunkPacket packet, FriendlyByteBuf buffer) {
            buffer.writeUtf(packet.id, 512);
            buffer.writeUtf(packet.sha256, 64);
            buffer.writeInt(packet.totalBytes);
            buffer.writeInt(packet.width);
            buffer.writeInt(packet.height);
            buffer.writeInt(packet.chunkIndex);
            buffer.writeInt(packet.chunkCount);
            buffer.writeByteArray(packet.bytes);
        }

        /**
         * Reads the same 24 KiB byte cap as the texture chunk.
         */
        private static ThumbnailChunkPacket decode(FriendlyByteBuf buffer) {
            return new ThumbnailChunkPacket(
                buffer.readUtf(512), buffer.readUtf(64), buffer.readInt(), buffer.readInt(),
                buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readByteArray(24 * 1024));
        }

        /**
         * Forwarded to receiveDrmTextureAssetThumbnailChunk, which keeps thumbnail slices apart
         * from full texture slices.
         */
        private static void handle(ThumbnailChunkPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> client("receiveDrmTextureAssetThumbnailChunk",
                new Class<?>[]{String.class, String.class, int.class, int.class, int.class, int.class,
                    int.class, byte[].class},
                packet.id, packet.sha256, packet.totalBytes, packet.width, packet.height, packet.chunkIndex,
                packet.chunkCount, packet.bytes));
            context.setPacketHandled(true);
        }
    }
}
