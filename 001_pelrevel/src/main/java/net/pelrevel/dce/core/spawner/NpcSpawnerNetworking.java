/*
 * Carries the NPC spawner editor's traffic over one channel. Client-side helpers such as assign
 * and updateSettings wrap their arguments in request records and send them to the server. The
 * server handlers queue work that finds the target spawner, checks edit permission and an
 * eight-block reach, changes the block entity, and replies with either a full state snapshot or an
 * error. Both replies go back in client-bound records whose handlers call static methods on a
 * client class found by reflection, so this class holds no compile-time reference to it. Message
 * ids come from a counter in registration order, and registerServer runs that registration once.
 */
package net.pelrevel.dce.core.spawner;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.pelrevel.dce.core.DochiGameEditorFabric;
import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.fabricnet.DochiNetworkDirection;
import net.pelrevel.dce.core.fabricnet.DochiNetworkRegistry;
import net.pelrevel.dce.core.fabricnet.DochiPlayerPackets;
import net.pelrevel.dce.core.fabricnet.NetworkEvent;
import net.pelrevel.dce.core.fabricnet.simple.DochiNetChannel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Packet dispatcher for the NPC spawner editor.
 */
public final class NpcSpawnerNetworking {
    /**
     * Version string offered by this side. The two acceptance predicates below accept a remote
     * version only when it equals this value, so raising it makes peers with a different value get
     * refused.
     */
    private static final String PROTOCOL = "3";
    /**
     * Cache of reflected client methods, keyed by method name plus parameter count. It is a
     * concurrent map because client-bound handlers may fill it while other lookups read it.
     */
    private static final Map<String, Method> CLIENT_METHODS = new ConcurrentHashMap<>();
    /**
     * Shared by every request and reply record, so all eight message types share one id space on
     * this channel.
     */
    private static final DochiNetChannel CHANNEL = DochiNetworkRegistry.newDochiNetChannel(
            ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "npc_spawner"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);
    /**
     * Next message id to hand out. It starts at 0 and is bumped once per registerMessage call, so
     * ids follow call order.
     */
    private static int packetId;
    private static boolean registered;
    private static Class<?> clientClass;

    private NpcSpawnerNetworking() {
    }

    /**
     * Synchronized and guarded by the registered flag, so repeated calls register nothing twice
     * and ids stay 0 to 7. Ids follow the order of these calls, so reordering or inserting a
     * message shifts every id after it, and both peers must use the same order. Despite the name,
     * it also registers the two client-bound replies, StatePacket and ErrorPacket.
     */
    public static synchronized void registerServer() {
        if (registered) {
            return;
        }
        registered = true;
        CHANNEL.registerMessage(packetId++, AssignPacket.class, AssignPacket::encode, AssignPacket::decode,
                AssignPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, SetEnabledPacket.class, SetEnabledPacket::encode,
                SetEnabledPacket::decode, SetEnabledPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, UpdateSettingsPacket.class, UpdateSettingsPacket::encode,
                UpdateSettingsPacket::decode, UpdateSettingsPacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, ClearPacket.class, ClearPacket::encode, ClearPacket::decode,
                ClearPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, StatePacket.class, StatePacket::encode, StatePacket::decode,
                StatePacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, ErrorPacket.class, ErrorPacket::encode, ErrorPacket::decode,
                ErrorPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(packetId++, RemoveSourcePacket.class, RemoveSourcePacket::encode,
                RemoveSourcePacket::decode, RemoveSourcePacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, UpdateSourceWeightPacket.class, UpdateSourceWeightPacket::encode,
                UpdateSourceWeightPacket::decode, UpdateSourceWeightPacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
    }

    /**
     * Server-side entry for showing the editor. It runs the same permission and reach check as the
     * request handlers and then sends a state snapshot with success true and an empty key, so the
     * client shows the current state without a result message.
     */
    public static void open(ServerPlayer player, BlockPos pos) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "dochi.npc_spawner.error.invalid_target", "");
            return;
        }
        sendState(player, target.spawner(), true, "", "");
    }

    /**
     * Client-side senders start here. Each one only builds a request record and sends it to the
     * server. All checks happen in the matching server method after the packet arrives.
     */
    public static void assign(BlockPos pos, String sourceId) {
        CHANNEL.sendToServer(new AssignPacket(pos, sourceId));
    }

    public static void setEnabled(BlockPos pos, boolean enabled) {
        CHANNEL.sendToServer(new SetEnabledPacket(pos, enabled));
    }

    public static void updateSettings(BlockPos pos, NpcSpawnerSettings settings) {
        updateSettings(pos, settings, null);
    }

    /**
     * A null settings argument falls back to NpcSpawnerSettings.DEFAULT. An encounter, when given,
     * is nested under the "Encounter" key of the same tag. That key is what makes
     * updateSettingsServer validate it, save it and apply it, so leaving it out keeps the
     * spawner's current encounter.
     */
    public static void updateSettings(BlockPos pos, NpcSpawnerSettings settings,
                                      NpcSpawnerEncounter optionalEncounter) {
        CompoundTag values = (settings == null ? NpcSpawnerSettings.DEFAULT : settings).toTag();
        if (optionalEncounter != null) {
            values.put("Encounter", optionalEncounter.toTag());
        }
        CHANNEL.sendToServer(new UpdateSettingsPacket(pos, values));
    }

    public static void clear(BlockPos pos) {
        CHANNEL.sendToServer(new ClearPacket(pos));
    }

    public static void removeSource(BlockPos pos, String sourceId) {
        CHANNEL.sendToServer(new RemoveSourcePacket(pos, sourceId));
    }

    public static void updateSourceWeight(BlockPos pos, String sourceId, int weight) {
        CHANNEL.sendToServer(new UpdateSourceWeightPacket(pos, sourceId, weight));
    }

    /**
     * Adds one source to the spawner. Three kinds of id are handled: a "soulstone/" slot
     * reference, a DNPC reference, or a library template id. Each path answers with a state
     * packet. Parse, IO and argument failures all end in the catch below as source_missing.
     */
    private static void assignServer(ServerPlayer player, BlockPos pos, String sourceId) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "dochi.npc_spawner.error.invalid_target", "");
            return;
        }
        try {
            NpcSpawnerSourceRef source;
            String displayName;
            // "soulstone/<slot>" captures a snapshot from the player's soul stone in that slot
            if (sourceId != null && sourceId.startsWith("soulstone/")) {
                // An empty id is passed because a soul stone snapshot has no id yet. This checks
                // only whether there is room before the snapshot is created.
                if (!target.spawner().canAddSource("")) {
                    sendState(player, target.spawner(), false, "dochi.npc_spawner.error.source_limit", "");
                    return;
                }
                // The slot is taken after the prefix, so "soulstone/3" gives 3. A non-numeric tail
                // throws NumberFormatException, which is an IllegalArgumentException and so is
                // reported as source_missing.
                int slot = Integer.parseInt(sourceId.substring("soulstone/".length()));
                // The snapshot is created before it can be validated. Each failure exit below
                // therefore calls deleteIfOwnedSnapshot before leaving.
                source = NpcSpawnerSoulStoneAdapter.snapshot(player, slot);
                NpcSpawnerTemplate template;
                try {
                    template = source.resolve();
                } catch (IOException | IllegalArgumentException exception) {
                    source.deleteIfOwnedSnapshot();
                    throw exception;
                }
                // The limit is checked again here, because addSource can still refuse after the
                // earlier canAddSource check passed.
                if (!target.spawner().addSource(target.level(), source, sourceLabel(template))) {
                    source.deleteIfOwnedSnapshot();
                    sendState(player, target.spawner(), false, "dochi.npc_spawner.error.source_limit", "");
                    return;
                }
                sendState(player, target.spawner(), true, "dochi.npc_spawner.result.source_added", sourceId);
                return;
            }
            // Library and DNPC ids are checked against the limit with their real id before any
            // lookup or loading is done.
            if (!target.spawner().canAddSource(sourceId)) {
                sendState(player, target.spawner(), false, "dochi.npc_spawner.error.source_limit", "");
                return;
            }
            // The reference must appear, with exactly this id, in the current DNPC listing. If it
            // does not, the IOException leads to source_missing, and prepare is not reached.
            if (NpcSpawnerDnpcSources.isReference(sourceId)) {
                NpcSpawnerSourceSummary summary = NpcSpawnerDnpcSources.list(target.level().getServer()).stream()
                        .filter(entry -> entry.sourceId().equals(sourceId))
                        .findFirst()
                        .orElseThrow(() -> new IOException("DNPC template missing"));
                // Runs before the reference is built and added. If it throws, the spawner is left
                // unchanged.
                NpcSpawnerDnpcSources.prepare(target.level().getServer(), sourceId);
                source = new NpcSpawnerSourceRef(sourceId, summary.classificationId(), summary.origin());
                displayName = summary.displayName();
            } else {
                // The stored reference takes its id and classification from the loaded template,
                // not from the requested id, and its origin is always LIBRARY.
                NpcSpawnerTemplate template = NpcSpawnerTemplateStorage.load(sourceId);
                source = new NpcSpawnerSourceRef(template.sourceId(), template.classificationId(),
                        NpcSpawnerSourceRef.Origin.LIBRARY);
                displayName = sourceLabel(template);
            }
            if (!target.spawner().addSource(target.level(), source, displayName)) {
                sendState(player, target.spawner(), false, "dochi.npc_spawner.error.source_limit", "");
                return;
            }
            sendState(player, target.spawner(), true, "dochi.npc_spawner.result.source_added", sourceId);
        } catch (IOException | IllegalArgumentException exception) {
            // The reply still carries the full spawner state, so the client's lists stay in sync
            // even when the add fails.
            sendState(player, target.spawner(), false, "dochi.npc_spawner.error.source_missing", "");
        }
    }

    /**
     * Changes only the enabled flag and keeps every other current setting. If applySettings
     * refuses the copy, the reply uses the invalid_appearance key.
     */
    private static void setEnabledServer(ServerPlayer player, BlockPos pos, boolean enabled) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "dochi.npc_spawner.error.invalid_target", "");
            return;
        }
        if (!target.spawner().applySettings(target.level(), target.spawner().settings().withEnabled(enabled))) {
            sendState(player, target.spawner(), false, "dochi.npc_spawner.error.invalid_appearance", "");
            return;
        }
        sendState(player, target.spawner(), true,
                enabled ? "dochi.npc_spawner.result.enabled" : "dochi.npc_spawner.result.disabled", "");
    }

    /**
     * The order is: validate the proposed encounter, apply settings, save the encounter JSON, then
     * apply the encounter. Any early return before the save leaves the encounter as it was. A
     * failed save also returns before applyEncounter.
     */
    private static void updateSettingsServer(ServerPlayer player, BlockPos pos, CompoundTag values) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "dochi.npc_spawner.error.invalid_target", "");
            return;
        }
        // Starts as the current encounter, so a request without an "Encounter" compound reapplies
        // it unchanged at the end.
        NpcSpawnerEncounter encounter = target.spawner().encounter();
        // Only a compound under "Encounter" counts. A value of any other tag type is ignored as if
        // it were absent.
        if (values.contains("Encounter", Tag.TAG_COMPOUND)) {
            try {
                CompoundTag proposed = values.getCompound("Encounter").copy();
                // Keep the current prelude when the update omits it and the mode is unchanged
                if (!proposed.contains("Prelude")
                        && proposed.getString("Mode").equals(encounter.toTag().getString("Mode"))) {
                    proposed.put("Prelude", encounter.toTag().getCompound("Prelude"));
                }
                // The update is worked on a copy, so the received tag is never changed. Example:
                // the current Mode is M with a prelude P. A proposal with Mode M and no "Prelude"
                // becomes M with P. A proposal with Mode N and no "Prelude" gets no prelude.
                encounter = NpcSpawnerEncounter.fromTag(proposed);
            } catch (IllegalArgumentException invalid) {
                sendError(player, pos, "dochi.npc_spawner.encounter.invalid_settings", "");
                return;
            }
            // Runtime validation runs only when the encounter actually changes. An unchanged
            // encounter is accepted even if validate would now reject it. An empty string from
            // validate means valid; any other string is sent as the error key.
            if (!encounter.equals(target.spawner().encounter())) {
                String error = NpcSpawnerEncounterRuntime.validate(target.level(), encounter);
                if (!error.isEmpty()) {
                    sendError(player, pos, error, "");
                    return;
                }
            }
        }
        // Settings are read from the same tag that carries the "Encounter" key. By this point the
        // encounter has passed validation, so a rejected encounter never reaches applySettings.
        if (!target.spawner().applySettings(target.level(), NpcSpawnerSettings.fromTag(values))) {
            sendError(player, pos, "dochi.npc_spawner.error.invalid_appearance", "");
            return;
        }
        // The JSON is written only when the request carried an encounter. Runtime exceptions are
        // caught as well as IO errors, so a write failure always gets a logged warning and an
        // error reply rather than escaping the queued work.
        if (values.contains("Encounter", Tag.TAG_COMPOUND)) {
            try {
                target.spawner().saveEncounterJson(target.level(), encounter);
            } catch (IOException | RuntimeException exception) {
                DochiGameEditorFabric.LOGGER.warn("Could not save spawner encounter JSON at {}", pos, exception);
                sendError(player, pos, "dochi.npc_spawner.encounter.json_error", "");
                return;
            }
        }
        // Runs whether or not the request carried an encounter. In the latter case it reapplies
        // the current one.
        target.spawner().applyEncounter(target.level(), encounter);
        sendState(player, target.spawner(), true, "dochi.npc_spawner.result.settings_saved", "");
    }

    private static void clearServer(ServerPlayer player, BlockPos pos) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "dochi.npc_spawner.error.invalid_target", "");
            return;
        }
        // A false result is reported with the runtime_owned key. The spawner decides when clearing
        // is refused.
        if (!target.spawner().clearSource(target.level())) {
            sendState(player, target.spawner(), false, "dochi.npc_spawner.error.runtime_owned", "");
            return;
        }
        sendState(player, target.spawner(), true, "dochi.npc_spawner.result.cleared", "");
    }

    private static void removeSourceServer(ServerPlayer player, BlockPos pos, String sourceId) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "dochi.npc_spawner.error.invalid_target", "");
            return;
        }
        if (!target.spawner().removeSource(target.level(), sourceId)) {
            sendState(player, target.spawner(), false, "dochi.npc_spawner.error.source_missing", "");
            return;
        }
        sendState(player, target.spawner(), true, "dochi.npc_spawner.result.source_removed", sourceId);
    }

    /**
     * The weight range check comes first, so a bad weight is reported as invalid_weight even when
     * the source id is also unknown.
     */
    private static void updateSourceWeightServer(ServerPlayer player, BlockPos pos, String sourceId, int weight) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "dochi.npc_spawner.error.invalid_target", "");
            return;
        }
        if (!NpcSpawnerSourceEntry.validWeight(weight)) {
            sendState(player, target.spawner(), false, "dochi.npc_spawner.error.invalid_weight", "");
            return;
        }
        if (!target.spawner().updateSourceWeight(sourceId, weight)) {
            sendState(player, target.spawner(), false, "dochi.npc_spawner.error.source_missing", "");
            return;
        }
        sendState(player, target.spawner(), true, "dochi.npc_spawner.result.weight_updated", sourceId);
    }

    /**
     * Returns null for every rejected case, and callers treat null as invalid_target. A null
     * player is possible when a handler has no sender. In that case sendError also sends nothing.
     */
    private static Target target(ServerPlayer player, BlockPos pos) {
        // Squared distance from the block's centre, so the limit of 64 means 8 blocks. Example: a
        // player 8 blocks east of the centre gives exactly 64 and passes, while 8.1 blocks gives
        // 65.61 and fails.
        if (player == null || pos == null || !DochiGameEditorUtil.canEdit(player)
                || player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0D) {
            return null;
        }
        // The block entity is read from the player's own level, so a position is always resolved
        // in the dimension the player is in.
        if (!(player.level() instanceof ServerLevel level)
                || !(level.getBlockEntity(pos) instanceof NpcSpawnerBlockEntity spawner)) {
            return null;
        }
        return new Target(level, spawner);
    }

    /**
     * Builds the full editor state and sends it to one player. The list has library templates,
     * then soul stone entries, then DNPC sources, followed by the spawner's sources, settings,
     * encounter data and live status.
     */
    private static void sendState(ServerPlayer player, NpcSpawnerBlockEntity spawner, boolean success,
                                  String key, String detail) {
        if (player == null || spawner == null) {
            return;
        }
        CompoundTag data = new CompoundTag();
        ListTag entries = new ListTag();
        // The reply's success and key can be overridden by a listing failure. A library failure
        // always sets the key to the library error and success to false.
        boolean listSucceeded = success;
        String listFailureKey = key;
        try {
            NpcSpawnerTemplateStorage.list().forEach(summary -> entries.add(summary.toTag()));
        } catch (IOException exception) {
            listSucceeded = false;
            listFailureKey = "dochi.npc_spawner.error.library";
        }
        // Soul stone entries are listed without a try block, so an exception here propagates out
        // of sendState and no reply is sent.
        NpcSpawnerSoulStoneAdapter.list(player).forEach(entry -> entries.add(entry.toTag()));
        try {
            NpcSpawnerDnpcSources.list(player.getServer()).forEach(entry -> entries.add(entry.toTag()));
        } catch (IOException exception) {
            // A DNPC listing failure changes the reply only when it would otherwise be a success
            // with a blank key. Example: success with key result.source_added stays unchanged, and
            // its DNPC entries are simply missing. A plain open with an empty key turns into a
            // library error.
            if (listSucceeded && listFailureKey.isBlank()) {
                listSucceeded = false;
                listFailureKey = "dochi.npc_spawner.error.library";
            }
        }
        data.put("Entries", entries);
        data.put("Sources", sourceStateTags(spawner.sources()));
        // The "Source" key is written only when the spawner has a single current source, so the
        // client must treat it as optional.
        if (spawner.source() != null) {
            data.put("Source", spawner.source().toTag());
        }
        data.put("Settings", spawner.settings().toTag());
        data.putBoolean("EncountersAvailable", NpcSpawnerEncounterRuntime.available());
        data.put("Encounter", spawner.encounter().toTag());
        data.put("EncounterTrainers", encounterPaths(NpcSpawnerEncounterRuntime.trainerSources()));
        data.put("EncounterPresentations", encounterPaths(NpcSpawnerEncounterRuntime.presentations()));
        data.put("EncounterIntroScenes", encounterPaths(NpcSpawnerEncounterRuntime.introScenes()));
        data.putInt("ActiveCount", spawner.activeCount());
        data.putBoolean("TargetPresent", spawner.targetPresent());
        data.putString("LastReason", spawner.lastReason());
        // The block position comes from the spawner, not from the request, so the reply always
        // names where the block entity really is.
        CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player),
                new StatePacket(spawner.getBlockPos(), listSucceeded, listFailureKey, detail, data));
    }

    /**
     * Paths longer than 256 characters are skipped. Because the limit comes after that filter, up
     * to 512 of the remaining paths are kept, in list order.
     */
    private static ListTag encounterPaths(List<String> paths) {
        ListTag tags = new ListTag();
        paths.stream().filter(path -> path.length() <= 256).limit(512).forEach(path -> tags.add(StringTag.valueOf(path)));
        return tags;
    }

    /**
     * A null position is replaced with BlockPos.ZERO because the encoder writes the position
     * unconditionally.
     */
    private static void sendError(ServerPlayer player, BlockPos pos, String key, String detail) {
        if (player != null) {
            CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player),
                    new ErrorPacket(pos == null ? BlockPos.ZERO : pos, key, detail));
        }
    }

    /**
     * Strips surrounding whitespace and then cuts to the maximum number of chars. Null becomes "".
     * Example: "  abc  " with a maximum of 160 gives "abc", and a 200-character id gives its first
     * 160 characters. The record constructors call this on both encode and decode, so received
     * values are trimmed again.
     */
    private static String safe(String value, int maximum) {
        String safe = value == null ? "" : value.strip();
        return safe.length() <= maximum ? safe : safe.substring(0, maximum);
    }

    /**
     * The cache key holds only the name and the parameter count. Example: openNpcSpawner with five
     * types is stored as "openNpcSpawner#5", and later calls reuse the same Method without looking
     * at the types.
     */
    private static Method clientMethod(String name, Class<?>... types) throws ReflectiveOperationException {
        String key = name + "#" + types.length;
        Method method = CLIENT_METHODS.get(key);
        if (method != null) {
            return method;
        }
        // The client class is loaded only the first time a client-bound reply is handled. Until
        // then, this class never touches it.
        Class<?> clientClass = NpcSpawnerNetworking.clientClass;
        if (clientClass == null) {
            clientClass = Class.forName("net.pelrevel.dce.core.client.DochiGameEditorClient");
            NpcSpawnerNetworking.clientClass = clientClass;
        }
        // getMethod finds only public methods, including inherited ones. A missing method throws
        // NoSuchMethodException, which invokeClient logs.
        method = clientClass.getMethod(name, types);
        CLIENT_METHODS.put(key, method);
        return method;
    }

    /**
     * Calls a static client method with a null receiver. Reflection and runtime failures,
     * including exceptions thrown inside the target method, are logged and not rethrown, so a
     * broken client screen cannot break packet handling.
     */
    private static void invokeClient(String name, Class<?>[] types, Object... args) {
        try {
            clientMethod(name, types).invoke(null, args);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            DochiGameEditorMod.log("npc spawner client dispatch failed: " + name + ": " + exception);
        }
    }

    /**
     * Pairs the resolved server level with the spawner so each handler uses the same level that
     * target checked.
     */
    private record Target(ServerLevel level, NpcSpawnerBlockEntity spawner) {
    }

    /**
     * Request records for the server. Each handle queues the matching server method on the work
     * queue and marks the packet handled at once. The sender supplied by the context becomes the
     * acting player.
     */
    private record AssignPacket(BlockPos pos, String sourceId) {
        private AssignPacket {
            // Trimmed to 160 chars so the value always fits the 160 limit that encode passes to
            // writeUtf.
            sourceId = safe(sourceId, 160);
        }

        static void encode(AssignPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBlockPos(packet.pos);
            buffer.writeUtf(packet.sourceId, 160);
        }

        static AssignPacket decode(FriendlyByteBuf buffer) {
            return new AssignPacket(buffer.readBlockPos(), buffer.readUtf(160));
        }

        static void handle(AssignPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> assignServer(context.getSender(), packet.pos, packet.sourceId));
            context.setPacketHandled(true);
        }
    }

    private record SetEnabledPacket(BlockPos pos, boolean enabled) {
        static void encode(SetEnabledPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBlockPos(packet.pos);
            buffer.writeBoolean(packet.enabled);
        }

        static SetEnabledPacket decode(FriendlyByteBuf buffer) {
            return new SetEnabledPacket(buffer.readBlockPos(), buffer.readBoolean());
        }

        static void handle(SetEnabledPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> setEnabledServer(context.getSender(), packet.pos, packet.enabled));
            context.setPacketHandled(true);
        }
    }

    private record UpdateSettingsPacket(BlockPos pos, CompoundTag values) {
        private UpdateSettingsPacket {
            // readNbt can yield null for an absent tag. Replacing it with an empty compound lets
            // the server treat that case as a request with no encounter and default-read settings.
            values = values == null ? new CompoundTag() : values;
        }

        static void encode(UpdateSettingsPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBlockPos(packet.pos);
            buffer.writeNbt(packet.values);
        }

        static UpdateSettingsPacket decode(FriendlyByteBuf buffer) {
            return new UpdateSettingsPacket(buffer.readBlockPos(), buffer.readNbt());
        }

        static void handle(UpdateSettingsPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> updateSettingsServer(context.getSender(), packet.pos, packet.values));
            context.setPacketHandled(true);
        }
    }

    private record ClearPacket(BlockPos pos) {
        static void encode(ClearPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBlockPos(packet.pos);
        }

        static ClearPacket decode(FriendlyByteBuf buffer) {
            return new ClearPacket(buffer.readBlockPos());
        }

        static void handle(ClearPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> clearServer(context.getSender(), packet.pos));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-bound snapshot reply. The key and detail are cut to the same 160 and 256 limits that
     * encode and decode use.
     */
    private record StatePacket(BlockPos pos, boolean success, String key, String detail,
                               CompoundTag data) {
        private StatePacket {
            key = safe(key, 160);
            detail = safe(detail, 256);
            // The tag is copied so later changes to the caller's compound cannot alter a packet
            // that has been built but not yet sent.
            data = data == null ? new CompoundTag() : data.copy();
        }

        static void encode(StatePacket packet, FriendlyByteBuf buffer) {
            buffer.writeBlockPos(packet.pos);
            buffer.writeBoolean(packet.success);
            buffer.writeUtf(packet.key, 160);
            buffer.writeUtf(packet.detail, 256);
            buffer.writeNbt(packet.data);
        }

        static StatePacket decode(FriendlyByteBuf buffer) {
            return new StatePacket(buffer.readBlockPos(), buffer.readBoolean(), buffer.readUtf(160),
                    buffer.readUtf(256), buffer.readNbt());
        }

        /**
         * Runs on the client. The five parameter types must match the public static openNpcSpawner
         * signature on the client class, or the call is only logged.
         */
        static void handle(StatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> invokeClient("openNpcSpawner",
                    new Class<?>[]{BlockPos.class, boolean.class, String.class, String.class, CompoundTag.class},
                    packet.pos, packet.success, packet.key, packet.detail, packet.data));
            context.setPacketHandled(true);
        }
    }

    /**
     * Client-bound error reply with no state snapshot. Its handler calls reportNpcSpawnerError
     * with a position, key and detail.
     */
    private record ErrorPacket(BlockPos pos, String key, String detail) {
        private ErrorPacket {
            key = safe(key, 160);
            detail = safe(detail, 256);
        }

        static void encode(ErrorPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBlockPos(packet.pos);
            buffer.writeUtf(packet.key, 160);
            buffer.writeUtf(packet.detail, 256);
        }

        static ErrorPacket decode(FriendlyByteBuf buffer) {
            return new ErrorPacket(buffer.readBlockPos(), buffer.readUtf(160), buffer.readUtf(256));
        }

        static void handle(ErrorPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> invokeClient("reportNpcSpawnerError",
                    new Class<?>[]{BlockPos.class, String.class, String.class}, packet.pos, packet.key, packet.detail));
            context.setPacketHandled(true);
        }
    }

    private record RemoveSourcePacket(BlockPos pos, String sourceId) {
        private RemoveSourcePacket {
            sourceId = safe(sourceId, 160);
        }

        static void encode(RemoveSourcePacket packet, FriendlyByteBuf buffer) {
            buffer.writeBlockPos(packet.pos);
            buffer.writeUtf(packet.sourceId, 160);
        }

        static RemoveSourcePacket decode(FriendlyByteBuf buffer) {
            return new RemoveSourcePacket(buffer.readBlockPos(), buffer.readUtf(160));
        }

        static void handle(RemoveSourcePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> removeSourceServer(context.getSender(), packet.pos, packet.sourceId));
            context.setPacketHandled(true);
        }
    }

    /**
     * The weight is written as a VarInt with no range check during transfer. The range check is
     * done only in updateSourceWeightServer.
     */
    private record UpdateSourceWeightPacket(BlockPos pos, String sourceId, int weight) {
        private UpdateSourceWeightPacket {
            sourceId = safe(sourceId, 160);
        }

        static void encode(UpdateSourceWeightPacket packet, FriendlyByteBuf buffer) {
            buffer.writeBlockPos(packet.pos);
            buffer.writeUtf(packet.sourceId, 160);
            buffer.writeVarInt(packet.weight);
        }

        static UpdateSourceWeightPacket decode(FriendlyByteBuf buffer) {
            return new UpdateSourceWeightPacket(buffer.readBlockPos(), buffer.readUtf(160), buffer.readVarInt());
        }

        static void handle(UpdateSourceWeightPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
            NetworkEvent.Context context = contextSupplier.get();
            context.enqueueWork(() -> updateSourceWeightServer(context.getSender(), packet.pos,
                    packet.sourceId, packet.weight));
            context.setPacketHandled(true);
        }
    }

    /**
     * A blank display name falls back to the template name. A null template gives "".
     */
    private static String sourceLabel(NpcSpawnerTemplate template) {
        if (template == null) {
            return "";
        }
        return template.displayName().isBlank() ? template.name() : template.displayName();
    }

    /**
     * Converts spawner sources into reply tags. Any entry whose display name is blank is
     * relabelled from its resolved template each time state is sent. The stored entry is not
     * changed.
     */
    private static ListTag sourceStateTags(List<NpcSpawnerSourceEntry> sources) {
        ListTag result = new ListTag();
        for (NpcSpawnerSourceEntry entry : sources) {
            NpcSpawnerSourceEntry stateEntry = entry;
            // If resolving fails, the error is ignored and the entry is sent with its blank name.
            if (entry.displayName().isBlank()) {
                try {
                    stateEntry = new NpcSpawnerSourceEntry(entry.source(), entry.weight(),
                            sourceLabel(entry.source().resolve()));
                } catch (IOException | RuntimeException ignored) {
                }
            }
            result.add(stateEntry.toTag());
        }
        return result;
    }
}
