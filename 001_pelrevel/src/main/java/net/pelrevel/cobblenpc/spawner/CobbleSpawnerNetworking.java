/*
 * Server-side networking for the clone spawner screen: it registers the client-to-server action
 * payloads and the single server-to-client OpenPayload, and sends the reply. Each incoming action
 * is first charged against a per-player request budget, then run on the server thread. There it
 * resolves the target spawner, applies the change and answers with a full state snapshot. The
 * snapshot embeds one page of the player's source library, listed with the filters and page that
 * player last requested, which are kept in a shared per-player map. Disconnecting drops that
 * player's budgets and page state.
 */
package net.pelrevel.cobblenpc.spawner;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobbleNpcPermissions;
import net.pelrevel.cobblenpc.clone.CobbleCloneService;
import net.pelrevel.cobblenpc.clone.CobbleCloneStorage;
import net.pelrevel.cobblenpc.clone.CobbleSpawnerSourceRef;
import net.pelrevel.cobblenpc.platform.network.PayloadTypeRegistry;
import net.pelrevel.cobblenpc.platform.network.ServerPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class CobbleSpawnerNetworking {
    /**
     * Largest page of library entries a client may ask for; page limits from the wire are clamped
     * into 1..PAGE_SIZE.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Budget for library page requests; each request is charged its page limit rather than one, so
     * larger pages use it up faster.
     */
    private static final ServerRequestBudget LIST_REQUESTS = new ServerRequestBudget(5_000_000_000L, 12, 240L, 256);
    /**
     * Separate budget for state-changing actions, each charged one unit, so listing traffic cannot
     * exhaust the allowance for edits.
     */
    private static final ServerRequestBudget MUTATION_REQUESTS = new ServerRequestBudget(5_000_000_000L, 16, 16L, 256);
    /**
     * Last filter, query and page each player asked for; sendState reads it so every reply,
     * including replies to edits, re-lists the library the way that player is currently viewing
     * it.
     */
    private static final Map<UUID, PageRequest> PAGE_REQUESTS = new ConcurrentHashMap<>();

    private CobbleSpawnerNetworking() {
    }

    /**
     * Registers payload codecs before the receivers that decode them, and the disconnect hook that
     * cleans up per-player state.
     */
    public static void registerServer() {
        PayloadTypeRegistry.playC2S().register(AssignPayload.ID, AssignPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(AssignSoulStonePayload.ID, AssignSoulStonePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SetEnabledPayload.ID, SetEnabledPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(UpdateSettingsPayload.ID, UpdateSettingsPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ClearPayload.ID, ClearPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RequestSourcesPayload.ID, RequestSourcesPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(OpenPayload.ID, OpenPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(AssignPayload.ID, (payload, context) -> mutate(context, () -> assign(context.player(), payload.pos(), payload.cloneId())));
        ServerPlayNetworking.registerGlobalReceiver(AssignSoulStonePayload.ID, (payload, context) -> mutate(context, () -> assignSoulStone(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(SetEnabledPayload.ID, (payload, context) -> mutate(context, () -> setEnabled(context.player(), payload.pos(), payload.enabled())));
        ServerPlayNetworking.registerGlobalReceiver(UpdateSettingsPayload.ID, (payload, context) -> mutate(context, () -> updateSettings(context.player(), payload.pos(), payload.settings())));
        ServerPlayNetworking.registerGlobalReceiver(ClearPayload.ID, (payload, context) -> mutate(context, () -> clear(context.player(), payload.pos())));
        // The budget check runs in the receiver callback before anything is scheduled, so a
        // rejected request never reaches the server thread and gets no reply. The cost is the
        // already clamped limit, at most PAGE_SIZE.
        ServerPlayNetworking.registerGlobalReceiver(RequestSourcesPayload.ID, (payload, context) -> {
            if (LIST_REQUESTS.tryAcquire(context.player().getUUID(), payload.limit())) {
                context.server().execute(() -> requestSources(context.player(), payload));
            }
        });
        // Clears both budgets and the stored page request so a player who reconnects starts with
        // fresh allowances and the default page.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID playerId = handler.player.getUUID();
            LIST_REQUESTS.clear(playerId);
            MUTATION_REQUESTS.clear(playerId);
            PAGE_REQUESTS.remove(playerId);
        });
    }

    /**
     * Shared gate for all five edit actions: over budget, the action is silently dropped;
     * otherwise it is queued onto the server thread, where world and block entity access happens.
     */
    private static void mutate(ServerPlayNetworking.Context context, Runnable action) {
        if (MUTATION_REQUESTS.tryAcquire(context.player().getUUID(), 1L)) {
            context.server().execute(action);
        }
    }

    /**
     * Opening the screen resets the player's page state to the default, so filters from an earlier
     * session do not carry over. Unlike the other handlers it is not budgeted here.
     */
    public static void open(ServerPlayer player, BlockPos pos) {
        Target target = target(player, pos);
        if (target == null) {
            ServerPlayNetworking.send(player, new OpenPayload(pos, false, "spawner.error.invalid_target", "", new CompoundTag()));
            return;
        }
        PAGE_REQUESTS.put(player.getUUID(), PageRequest.DEFAULT);
        sendState(player, target.world(), target.spawner(), true, "", "");
    }

    private static void requestSources(ServerPlayer player, RequestSourcesPayload payload) {
        Target target = target(player, payload.pos());
        if (target == null) {
            returnError(player, payload.pos(), "spawner.error.invalid_target");
            return;
        }
        // Stores the new page request before sending, because sendState reads the page back from
        // PAGE_REQUESTS rather than from the payload.
        PAGE_REQUESTS.put(player.getUUID(), new PageRequest(payload.sourceFilter(), payload.kindFilter(), payload.query(), payload.offset(), payload.limit()));
        sendState(player, target.world(), target.spawner(), true, "", "");
    }

    private static void assign(ServerPlayer player, BlockPos pos, String cloneId) {
        Target target = target(player, pos);
        if (target == null) {
            returnError(player, pos, "spawner.error.invalid_target");
            return;
        }
        try {
            // Loads the stored clone by id and wraps its summary as a spawner source; a bad id or
            // a read failure ends in the catch below with clone_missing.
            CobbleSpawnerSourceRef source = CobbleSpawnerSourceRef.of(CobbleCloneStorage.load(cloneId).summary());
            // assign returning false is reported as the in-battle error, and the spawner keeps its
            // previous source.
            if (!target.spawner().assign(target.world(), source)) {
                sendState(player, target.world(), target.spawner(), false, "spawner.error.in_battle", "");
                return;
            }
            sendState(player, target.world(), target.spawner(), true, "spawner.result.assigned", cloneId);
        } catch (IllegalArgumentException | IOException exception) {
            sendState(player, target.world(), target.spawner(), false, "spawner.error.clone_missing", "");
        }
    }

    private static void assignSoulStone(ServerPlayer player, AssignSoulStonePayload payload) {
        Target target = target(player, payload.pos());
        if (target == null) {
            returnError(player, payload.pos(), "spawner.error.invalid_target");
            return;
        }
        // Checked before taking the soul stone snapshot so that no snapshot is created when the
        // spawner cannot be changed anyway.
        if (!target.spawner().canReconfigure(target.world())) {
            sendState(player, target.world(), target.spawner(), false, "spawner.error.in_battle", "");
            return;
        }
        // inventorySlot is passed through as sent; on failure the service's own message key and
        // detail are forwarded to the client.
        CobbleCloneService.SpawnerSourceResult captured = CobbleCloneService.snapshotSoulStone(player, payload.inventorySlot());
        if (!captured.success()) {
            sendState(player, target.world(), target.spawner(), false, captured.messageKey(), captured.detail());
            return;
        }
        // The spawner can still refuse after the earlier check; the snapshot just captured is then
        // handed to deleteIfOwnedSnapshot instead of being left behind unused.
        if (!target.spawner().assign(target.world(), captured.source())) {
            captured.source().deleteIfOwnedSnapshot();
            sendState(player, target.world(), target.spawner(), false, "spawner.error.in_battle", "");
            return;
        }
        sendState(player, target.world(), target.spawner(), true, captured.messageKey(), captured.detail());
    }

    private static void setEnabled(ServerPlayer player, BlockPos pos, boolean enabled) {
        Target target = target(player, pos);
        if (target == null) {
            returnError(player, pos, "spawner.error.invalid_target");
            return;
        }
        // Only the enabled flag changes; the other settings are carried over through withEnabled.
        target.spawner().applySettings(target.world(), target.spawner().settings().withEnabled(enabled));
        sendState(player, target.world(), target.spawner(), true, enabled ? "spawner.result.enabled" : "spawner.result.disabled", "");
    }

    private static void updateSettings(ServerPlayer player, BlockPos pos, CobbleSpawnerSettings settings) {
        Target target = target(player, pos);
        if (target == null) {
            returnError(player, pos, "spawner.error.invalid_target");
            return;
        }
        // Replaces the whole settings object with the client's copy, which the payload already
        // defaulted if the NBT decoded to null. The reply always reports success.
        target.spawner().applySettings(target.world(), settings);
        sendState(player, target.world(), target.spawner(), true, "spawner.result.settings_saved", "");
    }

    private static void clear(ServerPlayer player, BlockPos pos) {
        Target target = target(player, pos);
        if (target == null) {
            returnError(player, pos, "spawner.error.invalid_target");
            return;
        }
        if (!target.spawner().clearSource(target.world())) {
            sendState(player, target.world(), target.spawner(), false, "spawner.error.in_battle", "");
            return;
        }
        sendState(player, target.world(), target.spawner(), true, "spawner.result.cleared", "");
    }

    /**
     * Returns null, which every caller reports as invalid_target, unless the player may edit, is
     * in a server level, and is within 8 blocks of the block centre, measured as a squared
     * distance against 64. For example, standing 8.0 blocks away gives 64 and passes, while 8.1
     * gives 65.61 and fails. The block entity at pos must also be a clone spawner.
     */
    private static Target target(ServerPlayer player, BlockPos pos) {
        if (!CobbleNpcPermissions.canEdit(player) || !(player.level() instanceof ServerLevel world)) {
            return null;
        }
        if (pos == null || player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) > 64.0D) {
            return null;
        }
        return world.getBlockEntity(pos) instanceof CobbleCloneSpawnerBlockEntity spawner ? new Target(world, spawner) : null;
    }

    /**
     * Builds the full screen state: one library page for the player's stored request plus the
     * spawner's source, enabled flag, settings and activity. The reply succeeds only if both the
     * action and the listing did. When the listing fails, its message key replaces the action's
     * key, but the action's detail is still sent.
     */
    private static void sendState(ServerPlayer player, ServerLevel world, CobbleCloneSpawnerBlockEntity spawner, boolean success, String messageKey, String detail) {
        PageRequest request = PAGE_REQUESTS.getOrDefault(player.getUUID(), PageRequest.DEFAULT);
        CobbleCloneService.LibraryResult library = CobbleCloneService.listSources(player, request.sourceFilter(), request.kindFilter(), request.query(), request.offset(), request.limit());
        CompoundTag data = new CompoundTag();
        ListTag entries = new ListTag();
        library.sources().forEach(source -> entries.add(source.toNbt()));
        data.put("Entries", entries);
        data.putInt("Offset", library.offset());
        data.putInt("Total", library.total());
        data.putInt("Limit", request.limit());
        // Source is omitted when the spawner has none, so the client must treat a missing key as
        // unassigned.
        if (spawner.source() != null) data.put("Source", spawner.source().toNbt());
        data.putBoolean("Enabled", spawner.enabled());
        data.put("Settings", spawner.settings().toNbt());
        data.putBoolean("Active", spawner.activeCount() > 0);
        data.putInt("ActiveCount", spawner.activeCount());
        data.putBoolean("TargetPresent", spawner.targetPresent());
        data.putString("LastReason", spawner.lastReason());
        ServerPlayNetworking.send(player, new OpenPayload(spawner.getBlockPos(), success && library.success(),
            library.success() ? messageKey : library.messageKey(), detail, data));
    }

    /**
     * Sends an empty data tag, so the client receives no library or spawner fields with the error.
     */
    private static void returnError(ServerPlayer player, BlockPos pos, String key) {
        ServerPlayNetworking.send(player, new OpenPayload(pos, false, key, "", new CompoundTag()));
    }

    private record Target(ServerLevel world, CobbleCloneSpawnerBlockEntity spawner) {
    }

    /**
     * Normalises exactly as RequestSourcesPayload does, so stored requests and DEFAULT share the
     * same ranges. For example, limit 0 becomes 1, limit 50 becomes 20, and offset -3 becomes 0.
     */
    private record PageRequest(String sourceFilter, String kindFilter, String query, int offset, int limit) {
        private static final PageRequest DEFAULT = new PageRequest("clone", "all", "", 0, PAGE_SIZE);

        private PageRequest {
            sourceFilter = token(sourceFilter, "clone");
            kindFilter = token(kindFilter, "all");
            query = safe(query, 96);
            offset = Math.max(0, offset);
            limit = Math.max(1, Math.min(PAGE_SIZE, limit));
        }
    }

    public record AssignPayload(BlockPos pos, String cloneId) implements CustomPacketPayload {
        public static final Type<AssignPayload> ID = new Type<>(CobbleNpcMod.id("spawner_assign"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AssignPayload> CODEC = new StreamCodec<>() {
            @Override public AssignPayload decode(RegistryFriendlyByteBuf buf) { return new AssignPayload(buf.readBlockPos(), buf.readUtf(160)); }
            @Override public void encode(RegistryFriendlyByteBuf buf, AssignPayload value) { buf.writeBlockPos(value.pos()); buf.writeUtf(value.cloneId(), 160); }
        };
        /**
         * Trims and cuts the id to 160 characters, the same length its codec writes and reads.
         */
        public AssignPayload { cloneId = safe(cloneId, 160); }
        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    public record AssignSoulStonePayload(BlockPos pos, int inventorySlot) implements CustomPacketPayload {
        public static final Type<AssignSoulStonePayload> ID = new Type<>(CobbleNpcMod.id("spawner_assign_soulstone"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AssignSoulStonePayload> CODEC = new StreamCodec<>() {
            @Override public AssignSoulStonePayload decode(RegistryFriendlyByteBuf buf) { return new AssignSoulStonePayload(buf.readBlockPos(), buf.readVarInt()); }
            @Override public void encode(RegistryFriendlyByteBuf buf, AssignSoulStonePayload value) { buf.writeBlockPos(value.pos()); buf.writeVarInt(value.inventorySlot()); }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    public record SetEnabledPayload(BlockPos pos, boolean enabled) implements CustomPacketPayload {
        public static final Type<SetEnabledPayload> ID = new Type<>(CobbleNpcMod.id("spawner_set_enabled"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SetEnabledPayload> CODEC = new StreamCodec<>() {
            @Override public SetEnabledPayload decode(RegistryFriendlyByteBuf buf) { return new SetEnabledPayload(buf.readBlockPos(), buf.readBoolean()); }
            @Override public void encode(RegistryFriendlyByteBuf buf, SetEnabledPayload value) { buf.writeBlockPos(value.pos()); buf.writeBoolean(value.enabled()); }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    public record UpdateSettingsPayload(BlockPos pos, CobbleSpawnerSettings settings) implements CustomPacketPayload {
        public static final Type<UpdateSettingsPayload> ID = new Type<>(CobbleNpcMod.id("spawner_update_settings"));
        public static final StreamCodec<RegistryFriendlyByteBuf, UpdateSettingsPayload> CODEC = new StreamCodec<>() {
            @Override public UpdateSettingsPayload decode(RegistryFriendlyByteBuf buf) { return new UpdateSettingsPayload(buf.readBlockPos(), CobbleSpawnerSettings.fromNbt(buf.readNbt())); }
            @Override public void encode(RegistryFriendlyByteBuf buf, UpdateSettingsPayload value) { buf.writeBlockPos(value.pos()); buf.writeNbt(value.settings().toNbt()); }
        };
        /**
         * Null settings, for example from a missing NBT tag, fall back to DEFAULT, so handlers
         * never see null.
         */
        public UpdateSettingsPayload { settings = settings == null ? CobbleSpawnerSettings.DEFAULT : settings; }
        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    public record ClearPayload(BlockPos pos) implements CustomPacketPayload {
        public static final Type<ClearPayload> ID = new Type<>(CobbleNpcMod.id("spawner_clear"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ClearPayload> CODEC = posCodec(ClearPayload::new, ClearPayload::pos);
        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    public record RequestSourcesPayload(BlockPos pos, String sourceFilter, String kindFilter, String query, int offset, int limit) implements CustomPacketPayload {
        public static final Type<RequestSourcesPayload> ID = new Type<>(CobbleNpcMod.id("spawner_request_sources"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestSourcesPayload> CODEC = new StreamCodec<>() {
            // String lengths here match the encoder; the compact constructor then normalises the
            // filters to lowercase tokens, with a fallback when blank, and clamps offset and
            // limit.
            @Override public RequestSourcesPayload decode(RegistryFriendlyByteBuf buf) { return new RequestSourcesPayload(buf.readBlockPos(), buf.readUtf(16), buf.readUtf(16), buf.readUtf(96), buf.readVarInt(), buf.readVarInt()); }
            @Override public void encode(RegistryFriendlyByteBuf buf, RequestSourcesPayload value) { buf.writeBlockPos(value.pos()); buf.writeUtf(value.sourceFilter(), 16); buf.writeUtf(value.kindFilter(), 16); buf.writeUtf(value.query(), 96); buf.writeVarInt(value.offset()); buf.writeVarInt(value.limit()); }
        };
        public RequestSourcesPayload {
            sourceFilter = token(sourceFilter, "clone");
            kindFilter = token(kindFilter, "all");
            query = safe(query, 96);
            offset = Math.max(0, offset);
            limit = Math.max(1, Math.min(PAGE_SIZE, limit));
        }
        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    public record OpenPayload(BlockPos pos, boolean success, String messageKey, String detail, CompoundTag data) implements CustomPacketPayload {
        public static final Type<OpenPayload> ID = new Type<>(CobbleNpcMod.id("spawner_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = new StreamCodec<>() {
            // Lengths match the constructor's truncation below, so any messageKey and detail built
            // on the server stay within what encode writes.
            @Override public OpenPayload decode(RegistryFriendlyByteBuf buf) { return new OpenPayload(buf.readBlockPos(), buf.readBoolean(), buf.readUtf(96), buf.readUtf(192), buf.readNbt()); }
            @Override public void encode(RegistryFriendlyByteBuf buf, OpenPayload value) { buf.writeBlockPos(value.pos()); buf.writeBoolean(value.success()); buf.writeUtf(value.messageKey(), 96); buf.writeUtf(value.detail(), 192); buf.writeNbt(value.data()); }
        };
        /**
         * A null data tag becomes empty; a non-null one is copied, so later changes to the
         * caller's tag do not reach the payload.
         */
        public OpenPayload { messageKey = safe(messageKey, 96); detail = safe(detail, 192); data = data == null ? new CompoundTag() : data.copy(); }
        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /**
     * Codec for payloads whose only field is a BlockPos, built from a constructor reference and
     * its accessor.
     */
    private static <T> StreamCodec<RegistryFriendlyByteBuf, T> posCodec(Function<BlockPos, T> factory, Function<T, BlockPos> getter) {
        return new StreamCodec<>() {
            @Override public T decode(RegistryFriendlyByteBuf buf) { return factory.apply(buf.readBlockPos()); }
            @Override public void encode(RegistryFriendlyByteBuf buf, T value) { buf.writeBlockPos(getter.apply(value)); }
        };
    }

    /**
     * Null becomes an empty string; otherwise it strips whitespace, then keeps at most max
     * characters. For example, "  abcdef " with max 3 gives "abc".
     */
    private static String safe(String value, int max) {
        String result = value == null ? "" : value.strip();
        return result.length() <= max ? result : result.substring(0, max);
    }

    /**
     * Cuts to 16 characters, lowercases with the root locale so results do not depend on the
     * server locale, and uses the fallback when the result is empty. For example, " Clone " gives
     * "clone" and null gives the fallback.
     */
    private static String token(String value, String fallback) {
        String result = safe(value, 16).toLowerCase(Locale.ROOT);
        return result.isBlank() ? fallback : result;
    }
}
