/*
 * Carries NPC spawner edits between a client screen and the server over one versioned channel.
 * Client-side helpers wrap each edit (assign, enable, settings, clear, remove, reweigh) in a
 * packet bound for the server. Each packet's handler queues a matching server method, which first
 * rechecks the player and block through target, then changes the spawner block entity. The server
 * answers with a full state snapshot or an error packet. Those replies reach the client through
 * methods looked up by reflection and cached. The packet types are registered once, in a fixed
 * order that sets their ids.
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
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class NpcSpawnerNetworking {
    /**
     * Both version predicates below accept only this exact string, so peers must carry the same
     * protocol value to pass the channel's check.
     */
    private static final String PROTOCOL = "3";
    /**
     * Cache of reflected client methods, keyed by method name plus parameter count; concurrent so
     * lookups from different threads can share it.
     */
    private static final Map<String, Method> CLIENT_METHODS = new ConcurrentHashMap<>();
    private static final DochiNetChannel CHANNEL = DochiNetworkRegistry.newDochiNetChannel(
            class_2960.method_60655("cobble_npc_core", "npc_spawner"), () -> PROTOCOL,
            version -> PROTOCOL.equals(version), version -> PROTOCOL.equals(version));
    /**
     * Next wire id to hand out; it starts at 0 and rises once per registerMessage call, so the
     * eight packet types take ids 0 through 7.
     */
    private static int packetId;
    /**
     * Guards registerServer so repeated calls register nothing twice and the ids stay unchanged.
     */
    private static boolean registered;
    /**
     * Client entry class, resolved by name on first dispatch and then reused.
     */
    private static Class<?> clientClass;

    private NpcSpawnerNetworking() {
    }

    /**
     * Synchronized with the registered flag so concurrent callers cannot both register. The call
     * order is the id order: AssignPacket gets 0 and UpdateSourceWeightPacket gets 7. Inserting or
     * reordering a registration shifts every later id.
     */
    public static synchronized void registerServer() {
        if (registered) return;
        registered = true;
        CHANNEL.registerMessage(packetId++, AssignPacket.class, AssignPacket::encode, AssignPacket::decode,
                AssignPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(packetId++, SetEnabledPacket.class, SetEnabledPacket::encode,
                SetEnabledPacket::decode, SetEnabledPacket::handle,
                Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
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
        CHANNEL.registerMessage(packetId++, UpdateSourceWeightPacket.class,
                UpdateSourceWeightPacket::encode, UpdateSourceWeightPacket::decode,
                UpdateSourceWeightPacket::handle, Optional.of(DochiNetworkDirection.PLAY_TO_SERVER));
    }

    /**
     * Server-side entry that opens the editor for a player. It sends success with empty message
     * and detail, or an invalid_target error when target rejects the request.
     */
    public static void open(class_3222 player, class_2338 pos) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "dochi.npc_spawner.error.invalid_target", "");
            return;
        }
        sendState(player, target.spawner(), true, "", "");
    }

    /**
     * The client-side senders here only build a packet and send it to the server; all validation
     * happens again in the matching server method.
     */
    public static void assign(class_2338 pos, String sourceId) {
        CHANNEL.sendToServer(new AssignPacket(pos, sourceId));
    }

    public static void setEnabled(class_2338 pos, boolean enabled) {
        CHANNEL.sendToServer(new SetEnabledPacket(pos, enabled));
    }

    public static void updateSettings(class_2338 pos, NpcSpawnerSettings settings) {
        updateSettings(pos, settings, null);
    }

    /**
     * Sends the settings as one tag. A null settings value falls back to
     * NpcSpawnerSettings.DEFAULT. The encounter, when given, is nested under the "Encounter" key,
     * and the server only treats it as an encounter change when that key is present.
     */
    public static void updateSettings(class_2338 pos, NpcSpawnerSettings settings, NpcSpawnerEncounter encounter) {
        class_2487 values = (settings == null ? NpcSpawnerSettings.DEFAULT : settings).toTag();
        if (encounter != null) values.method_10566("Encounter", encounter.toTag());
        CHANNEL.sendToServer(new UpdateSettingsPacket(pos, values));
    }

    public static void clear(class_2338 pos) {
        CHANNEL.sendToServer(new ClearPacket(pos));
    }

    public static void removeSource(class_2338 pos, String sourceId) {
        CHANNEL.sendToServer(new RemoveSourcePacket(pos, sourceId));
    }

    public static void updateSourceWeight(class_2338 pos, String sourceId, int weight) {
        CHANNEL.sendToServer(new UpdateSourceWeightPacket(pos, sourceId, weight));
    }

    /**
     * Adds a source to the spawner from one of three kinds of id: a soul stone slot, a DNPC
     * reference, or a library template id. Any IOException or IllegalArgumentException from the
     * two later paths ends in a source_missing state reply.
     */
    private static void assignServer(class_3222 player, class_2338 pos, String sourceId) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "dochi.npc_spawner.error.invalid_target", "");
            return;
        }
        try {
            // Soul stone ids carry a slot number after the prefix; the limit check uses an empty
            // id because the real id is only known after capture.
            if (sourceId != null && sourceId.startsWith("soulstone/")) {
                if (!target.spawner().canAddSource("")) {
                    sendState(player, target.spawner(), false, "dochi.npc_spawner.error.source_limit", "");
                    return;
                }
                // For example, "soulstone/3" gives slot 3. A non-numeric tail throws
                // NumberFormatException, which is an IllegalArgumentException, so it falls to the
                // outer catch and replies source_missing.
                int slot = Integer.parseInt(sourceId.substring("soulstone/".length()));
                NpcSpawnerSourceRef captured = NpcSpawnerSoulStoneAdapter.snapshot(player, slot);
                NpcSpawnerTemplate template;
                // If the captured snapshot cannot be resolved, its owned snapshot is deleted
                // before the exception is rethrown, so a failed capture leaves nothing stored.
                try {
                    template = captured.resolve();
                } catch (IOException | IllegalArgumentException exception) {
                    captured.deleteIfOwnedSnapshot();
                    throw exception;
                }
                // addSource can still refuse after the earlier limit check; the capture is deleted
                // in that case too before the limit error is reported.
                if (!target.spawner().addSource(target.level(), captured, sourceLabel(template))) {
                    captured.deleteIfOwnedSnapshot();
                    sendState(player, target.spawner(), false, "dochi.npc_spawner.error.source_limit", "");
                    return;
                }
                sendState(player, target.spawner(), true, "dochi.npc_spawner.result.source_added", sourceId);
                return;
            }
            // The limit is checked before loading anything, so a full spawner rejects the request
            // without touching DNPC or library storage.
            if (!target.spawner().canAddSource(sourceId)) {
                sendState(player, target.spawner(), false, "dochi.npc_spawner.error.source_limit", "");
                return;
            }
            NpcSpawnerSourceRef source;
            String label;
            // A DNPC id must appear in the server's current listing. If it is absent, the thrown
            // IOException becomes source_missing. prepare runs only after the entry is found, and
            // the ref copies the summary's classification and origin.
            if (NpcSpawnerDnpcSources.isReference(sourceId)) {
                NpcSpawnerSourceSummary summary = NpcSpawnerDnpcSources.list(target.level().method_8503())
                        .stream().filter(entry -> entry.sourceId().equals(sourceId)).findFirst()
                        .orElseThrow(() -> new IOException("DNPC template missing"));
                NpcSpawnerDnpcSources.prepare(target.level().method_8503(), sourceId);
                source = new NpcSpawnerSourceRef(sourceId, summary.classificationId(), summary.origin());
                label = summary.displayName();
            } else {
                // Library templates are loaded by id and always get the LIBRARY origin; the label
                // prefers the display name and falls back to the name.
                NpcSpawnerTemplate template = NpcSpawnerTemplateStorage.load(sourceId);
                source = new NpcSpawnerSourceRef(template.sourceId(), template.classificationId(),
                        NpcSpawnerSourceRef.Origin.LIBRARY);
                label = sourceLabel(template);
            }
            if (!target.spawner().addSource(target.level(), source, label)) {
                sendState(player, target.spawner(), false, "dochi.npc_spawner.error.source_limit", "");
            } else {
                sendState(player, target.spawner(), true, "dochi.npc_spawner.result.source_added", sourceId);
            }
        } catch (IOException | IllegalArgumentException exception) {
            sendState(player, target.spawner(), false, "dochi.npc_spawner.error.source_missing", "");
        }
    }

    /**
     * Changes only the enabled flag, applied through the same applySettings path as a full
     * settings update. A rejection there is reported as invalid_appearance.
     */
    private static void setEnabledServer(class_3222 player, class_2338 pos, boolean enabled) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "dochi.npc_spawner.error.invalid_target", "");
            return;
        }
        if (!target.spawner().applySettings(target.level(), target.spawner().settings().withEnabled(enabled))) {
            sendState(player, target.spawner(), false, "dochi.npc_spawner.error.invalid_appearance", "");
        } else {
            sendState(player, target.spawner(), true,
                    enabled ? "dochi.npc_spawner.result.enabled" : "dochi.npc_spawner.result.disabled", "");
        }
    }

    /**
     * Applies a settings update and, when present, an encounter update. Steps run in this order:
     * parse and check the encounter, apply settings, save the encounter JSON, then apply the
     * encounter. A failure at any step sends an error and stops before the steps after it.
     */
    private static void updateSettingsServer(class_3222 player, class_2338 pos, class_2487 values) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "dochi.npc_spawner.error.invalid_target", "");
            return;
        }
        // Starts from the spawner's current encounter, so a packet without an encounter re-applies
        // the existing one at the end.
        NpcSpawnerEncounter encounter = target.spawner().encounter();
        // Only an "Encounter" entry of type 10 counts; any other value under that key is ignored
        // and the current encounter is kept.
        if (values.method_10573("Encounter", 10)) {
            try {
                class_2487 update = values.method_10562("Encounter").method_10553();
                // When the update omits "Prelude" but keeps the current Mode, the stored Prelude
                // is copied in. For example, sending Mode A while the spawner is already in Mode A
                // keeps its prelude. Switching to Mode B without a prelude leaves it out for
                // fromTag to handle.
                if (!update.method_10545("Prelude")
                        && update.method_10558("Mode").equals(encounter.toTag().method_10558("Mode")))
                    update.method_10566("Prelude", encounter.toTag().method_10562("Prelude"));
                encounter = NpcSpawnerEncounter.fromTag(update);
            } catch (IllegalArgumentException invalid) {
                sendError(player, pos, "dochi.npc_spawner.encounter.invalid_settings", "");
                return;
            }
            // Runtime validation only runs for a changed encounter; an unchanged one is accepted
            // as stored. A non-empty result is an error key sent to the client as is.
            if (!encounter.equals(target.spawner().encounter())) {
                String error = NpcSpawnerEncounterRuntime.validate(target.level(), encounter);
                if (!error.isEmpty()) {
                    sendError(player, pos, error, "");
                    return;
                }
            }
        }
        // Settings are read from the same tag as the encounter; fromTag reads whatever keys it
        // knows and is given the whole tag.
        if (!target.spawner().applySettings(target.level(), NpcSpawnerSettings.fromTag(values))) {
            sendError(player, pos, "dochi.npc_spawner.error.invalid_appearance", "");
            return;
        }
        // Saving failures of any runtime kind are logged with the position and reported as
        // json_error, and the encounter is then not applied.
        if (values.method_10573("Encounter", 10)) {
            try {
                target.spawner().saveEncounterJson(target.level(), encounter);
            } catch (IOException | RuntimeException exception) {
                DochiGameEditorFabric.LOGGER.warn("Could not save spawner encounter JSON at {}", pos, exception);
                sendError(player, pos, "dochi.npc_spawner.encounter.json_error", "");
                return;
            }
        }
        // Applied after saving, so the in-memory encounter only changes once its JSON was written.
        target.spawner().applyEncounter(target.level(), encounter);
        sendState(player, target.spawner(), true, "dochi.npc_spawner.result.settings_saved", "");
    }

    /**
     * Clears the spawner's source; a false result from clearSource is reported as runtime_owned.
     */
    private static void clearServer(class_3222 player, class_2338 pos) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "dochi.npc_spawner.error.invalid_target", "");
        } else if (!target.spawner().clearSource(target.level())) {
            sendState(player, target.spawner(), false, "dochi.npc_spawner.error.runtime_owned", "");
        } else {
            sendState(player, target.spawner(), true, "dochi.npc_spawner.result.cleared", "");
        }
    }

    /**
     * Removes one source by id; an id the spawner does not hold is reported as source_missing.
     */
    private static void removeSourceServer(class_3222 player, class_2338 pos, String sourceId) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "dochi.npc_spawner.error.invalid_target", "");
        } else if (!target.spawner().removeSource(target.level(), sourceId)) {
            sendState(player, target.spawner(), false, "dochi.npc_spawner.error.source_missing", "");
        } else {
            sendState(player, target.spawner(), true, "dochi.npc_spawner.result.source_removed", sourceId);
        }
    }

    /**
     * Order matters: the weight range is checked before the id lookup, so a bad weight reports
     * invalid_weight even for an unknown id.
     */
    private static void updateSourceWeightServer(class_3222 player, class_2338 pos, String sourceId, int weight) {
        Target target = target(player, pos);
        if (target == null) {
            sendError(player, pos, "dochi.npc_spawner.error.invalid_target", "");
        } else if (!NpcSpawnerSourceEntry.validWeight(weight)) {
            sendState(player, target.spawner(), false, "dochi.npc_spawner.error.invalid_weight", "");
        } else if (!target.spawner().updateSourceWeight(sourceId, weight)) {
            sendState(player, target.spawner(), false, "dochi.npc_spawner.error.source_missing", "");
        } else {
            sendState(player, target.spawner(), true, "dochi.npc_spawner.result.weight_updated", sourceId);
        }
    }

    /**
     * Single gate for every server action. It returns null when the player or position is null, or
     * the player may not edit. It also returns null when the distance value to the block's centre
     * exceeds 64.0, the level is not the server level type, or the block entity is not a spawner.
     */
    private static Target target(class_3222 player, class_2338 pos) {
        if (player == null || pos == null || !DochiGameEditorUtil.canEdit(player)
                || player.method_5649(pos.method_10263() + .5, pos.method_10264() + .5, pos.method_10260() + .5) > 64.0
                || !(player.method_37908() instanceof class_3218 level)
                || !(level.method_8321(pos) instanceof NpcSpawnerBlockEntity spawner)) return null;
        return new Target(level, spawner);
    }

    /**
     * Builds the full editor state for one spawner and sends it to one player. It also reports a
     * failure to list sources, even when the action itself succeeded.
     */
    private static void sendState(class_3222 player, NpcSpawnerBlockEntity spawner, boolean success, String messageKey,
            String detail) {
        // Does nothing without a player or spawner, which also covers a packet whose sender is
        // missing.
        if (player == null || spawner == null) return;
        class_2487 data = new class_2487();
        class_2499 entries = new class_2499();
        // Entries are gathered in three groups in this order: library templates, the player's soul
        // stones, then DNPC sources.
        try {
            NpcSpawnerTemplateStorage.list().forEach(summary -> entries.add(summary.toTag()));
        } catch (IOException exception) {
            success = false;
            messageKey = "dochi.npc_spawner.error.library";
        }
        NpcSpawnerSoulStoneAdapter.list(player).forEach(summary -> entries.add(summary.toTag()));
        // A DNPC listing failure only replaces a plain success. An earlier error key, such as the
        // library one set just above, is kept rather than overwritten.
        try {
            NpcSpawnerDnpcSources.list(player.method_5682())
                    .forEach(summary -> entries.add(summary.toTag()));
        } catch (IOException exception) {
            if (success && messageKey.isBlank()) {
                success = false;
                messageKey = "dochi.npc_spawner.error.library";
            }
        }
        // Besides the listings, the tag carries the assigned sources, the single source if
        // present, settings, encounter data, and runtime counters. The client screen reads these
        // keys by name.
        data.method_10566("Entries", entries);
        data.method_10566("Sources", sourceStateTags(spawner.sources()));
        if (spawner.source() != null) data.method_10566("Source", spawner.source().toTag());
        data.method_10566("Settings", spawner.settings().toTag());
        data.method_10556("EncountersAvailable", NpcSpawnerEncounterRuntime.available());
        data.method_10566("Encounter", spawner.encounter().toTag());
        data.method_10566("EncounterTrainers", encounterPaths(NpcSpawnerEncounterRuntime.trainerSources()));
        data.method_10566("EncounterPresentations", encounterPaths(NpcSpawnerEncounterRuntime.presentations()));
        data.method_10566("EncounterIntroScenes", encounterPaths(NpcSpawnerEncounterRuntime.introScenes()));
        data.method_10569("ActiveCount", spawner.activeCount());
        data.method_10556("TargetPresent", spawner.targetPresent());
        data.method_10582("LastReason", spawner.lastReason());
        // The position comes from the block entity itself, so the reply names the spawner actually
        // found, not just the requested position.
        CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player),
                new StatePacket(spawner.method_11016(), success, messageKey, detail, data));
    }

    /**
     * Caps path lists sent to the client: paths longer than 256 characters are dropped, then at
     * most 512 are kept. For example, 600 short paths send only the first 512.
     */
    private static class_2499 encounterPaths(java.util.List<String> paths) {
        class_2499 tags = new class_2499();
        paths.stream().filter(path -> path.length() <= 256).limit(512)
                .forEach(path -> tags.add(class_2519.method_23256(path)));
        return tags;
    }

    /**
     * Silently skips a null player; a null position is replaced by a fixed constant position so
     * the packet can still be encoded.
     */
    private static void sendError(class_3222 player, class_2338 pos, String key, String detail) {
        if (player != null) CHANNEL.send(DochiPlayerPackets.PLAYER.with(() -> player),
                new ErrorPacket(pos == null ? class_2338.field_10980 : pos, key, detail));
    }

    /**
     * Returns the cached method when present. Otherwise it loads the client class by name once,
     * looks up the public method, and caches it. Lookup failures are thrown to the caller.
     */
    private static Method clientMethod(String name, Class<?>... parameterTypes) throws ReflectiveOperationException {
        // For example, openNpcSpawner with five parameter types is cached under
        // "openNpcSpawner#5".
        String key = name + "#" + parameterTypes.length;
        Method cached = CLIENT_METHODS.get(key);
        if (cached != null) return cached;
        Class<?> type = clientClass;
        if (type == null) {
            type = Class.forName("net.pelrevel.dce.core.client.DochiGameEditorClient");
            clientClass = type;
        }
        Method method = type.getMethod(name, parameterTypes);
        CLIENT_METHODS.put(key, method);
        return method;
    }

    /**
     * Calls a static client method and swallows any reflective or runtime failure into a log line,
     * so a broken client hook never throws out of the packet handler.
     */
    private static void invokeClient(String method, Class<?>[] types, Object... args) {
        try {
            clientMethod(method, types).invoke(null, args);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            DochiGameEditorMod.log("npc spawner client dispatch failed: " + method + ": " + exception);
        }
    }

    /**
     * Strips whitespace, maps null to empty and cuts to max characters. For example, " abc " with
     * max 2 becomes "ab". Packet constructors use it so encode never writes a string past its
     * declared limit.
     */
    private static String safe(String value, int max) {
        String result = value == null ? "" : value.strip();
        return result.length() <= max ? result : result.substring(0, max);
    }

    private record Target(class_3218 level, NpcSpawnerBlockEntity spawner) {
    }

    /**
     * Every packet record follows the same pattern. encode writes fields in a fixed order, and
     * decode reads them back in that same order. handle queues the matching method with the sender
     * and marks the packet handled.
     */
    private record AssignPacket(
            class_2338 pos,
            String sourceId
    ) {
        /**
         * Decoded packets also pass through this constructor, so incoming ids are stripped and cut
         * to 160 as well.
         */
        AssignPacket {
            sourceId = safe(sourceId, 160);
        }

        static void encode(AssignPacket packet, class_2540 buffer) {
            buffer.method_10807(packet.pos);
            buffer.method_10788(packet.sourceId, 160);
        }

        static AssignPacket decode(class_2540 buffer) {
            return new AssignPacket(buffer.method_10811(), buffer.method_10800(160));
        }

        static void handle(AssignPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> assignServer(context.getSender(), packet.pos, packet.sourceId));
            context.setPacketHandled(true);
        }
    }

    private record SetEnabledPacket(class_2338 pos, boolean enabled) {
        static void encode(SetEnabledPacket packet, class_2540 buffer) {
            buffer.method_10807(packet.pos);
            buffer.method_52964(packet.enabled);
        }

        static SetEnabledPacket decode(class_2540 buffer) {
            return new SetEnabledPacket(buffer.method_10811(), buffer.readBoolean());
        }

        static void handle(SetEnabledPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> setEnabledServer(context.getSender(), packet.pos, packet.enabled));
            context.setPacketHandled(true);
        }
    }

    /**
     * A null tag becomes an empty one, which the server then treats as settings with no encounter
     * entry.
     */
    private record UpdateSettingsPacket(class_2338 pos, class_2487 values) {
        UpdateSettingsPacket {
            values = values == null ? new class_2487() : values;
        }

        static void encode(UpdateSettingsPacket packet, class_2540 buffer) {
            buffer.method_10807(packet.pos);
            buffer.method_10794(packet.values);
        }

        static UpdateSettingsPacket decode(class_2540 buffer) {
            return new UpdateSettingsPacket(buffer.method_10811(), buffer.method_10798());
        }

        static void handle(UpdateSettingsPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> updateSettingsServer(context.getSender(), packet.pos, packet.values));
            context.setPacketHandled(true);
        }
    }

    private record ClearPacket(class_2338 pos) {
        static void encode(ClearPacket packet, class_2540 buffer) {
            buffer.method_10807(packet.pos);
        }

        static ClearPacket decode(class_2540 buffer) {
            return new ClearPacket(buffer.method_10811());
        }

        static void handle(ClearPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> clearServer(context.getSender(), packet.pos));
            context.setPacketHandled(true);
        }
    }

    /**
     * Message key and detail are cut to the same limits (160 and 256) that encode and decode use;
     * a null data tag becomes an empty one.
     */
    private record StatePacket(class_2338 pos, boolean success, String messageKey, String detail, class_2487 data) {
        StatePacket {
            messageKey = safe(messageKey, 160);
            detail = safe(detail, 256);
            data = data == null ? new class_2487() : data.method_10553();
        }

        static void encode(StatePacket packet, class_2540 buffer) {
            buffer.method_10807(packet.pos);
            buffer.method_52964(packet.success);
            buffer.method_10788(packet.messageKey, 160);
            buffer.method_10788(packet.detail, 256);
            buffer.method_10794(packet.data);
        }

        static StatePacket decode(class_2540 buffer) {
            return new StatePacket(buffer.method_10811(), buffer.readBoolean(), buffer.method_10800(160),
                    buffer.method_10800(256), buffer.method_10798());
        }

        /**
         * Hands the state to the client's openNpcSpawner with the five parameter types listed
         * here; they must match that method's signature for the reflective lookup to succeed.
         */
        static void handle(StatePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> invokeClient("openNpcSpawner",
                    new Class<?>[]{class_2338.class, boolean.class, String.class, String.class, class_2487.class},
                    packet.pos, packet.success, packet.messageKey, packet.detail, packet.data));
            context.setPacketHandled(true);
        }
    }

    /**
     * Error replies carry no spawner state, only the position, key and detail.
     */
    private record ErrorPacket(class_2338 pos, String messageKey, String detail) {
        ErrorPacket {
            messageKey = safe(messageKey, 160);
            detail = safe(detail, 256);
        }

        static void encode(ErrorPacket packet, class_2540 buffer) {
            buffer.method_10807(packet.pos);
            buffer.method_10788(packet.messageKey, 160);
            buffer.method_10788(packet.detail, 256);
        }

        static ErrorPacket decode(class_2540 buffer) {
            return new ErrorPacket(buffer.method_10811(), buffer.method_10800(160), buffer.method_10800(256));
        }

        /**
         * Dispatches to the client's reportNpcSpawnerError with position, key and detail; failures
         * are only logged.
         */
        static void handle(ErrorPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> invokeClient("reportNpcSpawnerError",
                    new Class<?>[]{class_2338.class, String.class, String.class}, packet.pos, packet.messageKey,
                    packet.detail));
            context.setPacketHandled(true);
        }
    }

    private record RemoveSourcePacket(class_2338 pos, String sourceId) {
        RemoveSourcePacket {
            sourceId = safe(sourceId, 160);
        }

        static void encode(RemoveSourcePacket packet, class_2540 buffer) {
            buffer.method_10807(packet.pos);
            buffer.method_10788(packet.sourceId, 160);
        }

        static RemoveSourcePacket decode(class_2540 buffer) {
            return new RemoveSourcePacket(buffer.method_10811(), buffer.method_10800(160));
        }

        static void handle(RemoveSourcePacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> removeSourceServer(context.getSender(), packet.pos, packet.sourceId));
            context.setPacketHandled(true);
        }
    }

    /**
     * The weight goes over the wire unchecked; the server checks its range before applying it.
     */
    private record UpdateSourceWeightPacket(class_2338 pos, String sourceId, int weight) {
        UpdateSourceWeightPacket {
            sourceId = safe(sourceId, 160);
        }

        static void encode(UpdateSourceWeightPacket packet, class_2540 buffer) {
            buffer.method_10807(packet.pos);
            buffer.method_10788(packet.sourceId, 160);
            buffer.method_10804(packet.weight);
        }

        static UpdateSourceWeightPacket decode(class_2540 buffer) {
            return new UpdateSourceWeightPacket(buffer.method_10811(), buffer.method_10800(160),
                    buffer.method_10816());
        }

        static void handle(UpdateSourceWeightPacket packet, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> updateSourceWeightServer(context.getSender(), packet.pos, packet.sourceId,
                    packet.weight));
            context.setPacketHandled(true);
        }
    }

    /**
     * Returns "" for a null template, otherwise the display name unless it is blank, then the
     * plain name.
     */
    private static String sourceLabel(NpcSpawnerTemplate template) {
        if (template == null) return "";
        return template.displayName().isBlank() ? template.name() : template.displayName();
    }

    /**
     * Converts the spawner's sources to tags for the state packet, filling in a label only for the
     * reply.
     */
    private static class_2499 sourceStateTags(List<NpcSpawnerSourceEntry> sources) {
        class_2499 result = new class_2499();
        for (NpcSpawnerSourceEntry entry : sources) {
            NpcSpawnerSourceEntry stateEntry = entry;
            // Only blank labels are filled, by resolving the source's template; the stored entry
            // itself is not replaced.
            if (entry.displayName().isBlank()) {
                try {
                    stateEntry = new NpcSpawnerSourceEntry(entry.source(), entry.weight(),
                            sourceLabel(entry.source().resolve()));
                } catch (IOException | RuntimeException ignored) {
                    // an unresolvable source keeps its stored, unlabelled entry
                }
            }
            result.add(stateEntry.toTag());
        }
        return result;
    }
}
