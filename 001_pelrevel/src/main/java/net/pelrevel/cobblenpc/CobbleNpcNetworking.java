/*
 * Wires up the mod's client and server traffic: it registers each nested payload record with its
 * stream codec, attaches server receivers for client requests, and holds the server-side handlers
 * and broadcast helpers that those receivers and other server code call. Every client request
 * passes through submit, which charges one unit against a static per-player ServerRequestBudget
 * (edit, battle or generation) keyed by player UUID and only then schedules the handler on the
 * server; all three budgets are cleared for a player on disconnect. The edit, generation and
 * Radical handlers check CobbleNpcPermissions.canEdit first, and the entity handlers also require
 * a living NPC within reach. Outgoing NPC updates go first to a chosen player and then to every
 * other player tracking the NPC, so the acting player is served even when not tracking it and
 * nobody gets the same payload twice.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.entity.npc.NPCEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.pelrevel.cobblenpc.platform.network.PayloadTypeRegistry;
import net.pelrevel.cobblenpc.platform.network.PlayerLookup;
import net.pelrevel.cobblenpc.platform.network.ServerPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Has only static members; the private constructor keeps it from being instantiated.
 */
public final class CobbleNpcNetworking {
    /**
     * Shared by trainer-data requests, NPC updates and both Radical trainer requests, so all of
     * them draw from one budget per player, and a burst of list requests also uses up that
     * player's allowance for saves.
     */
    private static final ServerRequestBudget EDIT_REQUESTS = new ServerRequestBudget(5_000_000_000L, 12, 24L, 256);
    /**
     * Shared by start-battle requests and presentation results, so the two battle messages count
     * against the same per-player allowance.
     */
    private static final ServerRequestBudget BATTLE_REQUESTS = new ServerRequestBudget(5_000_000_000L, 30, 30L, 256);
    /**
     * Used only by party generation; its second and third constructor arguments are the smallest
     * of the three budgets.
     */
    private static final ServerRequestBudget GENERATION_REQUESTS = new ServerRequestBudget(5_000_000_000L, 6, 6L, 256);

    private CobbleNpcNetworking() {
    }

    /**
     * Lets CobbleNpcActorSync, PokemonLearnsetNetworking and BattleFleeNetworking register their
     * own traffic first, then registers this class's payload types in both directions, then the
     * receivers, then the disconnect hook, so each ID is registered before any receiver that names
     * it.
     */
    public static void registerServer() {
        CobbleNpcActorSync.register();
        PokemonLearnsetNetworking.registerServer();
        BattleFleeNetworking.registerServer();
        PayloadTypeRegistry.playS2C().register(BattleSoundPayload.ID, BattleSoundPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(UpdateNpcPayload.ID, UpdateNpcPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(StartBattlePayload.ID, StartBattlePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RequestTrainerDataPayload.ID, RequestTrainerDataPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(PresentationResultPayload.ID, PresentationResultPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(GenerateTrainerPartyPayload.ID, GenerateTrainerPartyPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(OpenBattlePromptPayload.ID, OpenBattlePromptPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SyncNpcDataPayload.ID, SyncNpcDataPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SyncTrainerDataPayload.ID, SyncTrainerDataPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(BattleHiddenNpcPayload.ID, BattleHiddenNpcPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(PlayPresentationPayload.ID, PlayPresentationPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(CancelPresentationPayload.ID, CancelPresentationPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(DetectionMarkerPayload.ID, DetectionMarkerPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(EncounterMovementPayload.ID, EncounterMovementPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(DetectionSoundPayload.ID, DetectionSoundPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(TrainerBallDisplayPayload.ID, TrainerBallDisplayPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(GeneratedTrainerPartyPayload.ID, GeneratedTrainerPartyPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RequestRadicalTrainerListPayload.ID, RequestRadicalTrainerListPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(PortRadicalTrainersPayload.ID, PortRadicalTrainersPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(RadicalTrainerListPayload.ID, RadicalTrainerListPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(RadicalTrainerPortResultPayload.ID, RadicalTrainerPortResultPayload.CODEC);
        // Every receiver below goes through submit, so a request over its budget is dropped with
        // no reply at all, and the handler runs later through the server's executor instead of
        // inside the receiver callback.
        ServerPlayNetworking.registerGlobalReceiver(RequestTrainerDataPayload.ID,
                (payload, context) -> submit(context, EDIT_REQUESTS, () -> sendTrainerData(context.player(), payload.entityId())));
        ServerPlayNetworking.registerGlobalReceiver(UpdateNpcPayload.ID,
                (payload, context) -> submit(context, EDIT_REQUESTS, () -> applyUpdate(context.player(), payload)));
        // Battle requests have no canEdit check here; CobbleNpcBattleStarter receives the player
        // and the client-supplied entity id as they arrived.
        ServerPlayNetworking.registerGlobalReceiver(StartBattlePayload.ID,
                (payload, context) -> submit(context, BATTLE_REQUESTS,
                        () -> CobbleNpcBattleStarter.tryStart(context.player(), payload.entityId())));
        // The run id and result string come straight from the client; the codec caps the result at
        // 32 characters.
        ServerPlayNetworking.registerGlobalReceiver(PresentationResultPayload.ID,
                (payload, context) -> submit(context, BATTLE_REQUESTS,
                        () -> CobbleNpcBattleStarter.presentationResult(context.player(), payload.runId(), payload.result())));
        ServerPlayNetworking.registerGlobalReceiver(GenerateTrainerPartyPayload.ID,
                (payload, context) -> submit(context, GENERATION_REQUESTS,
                        () -> generateTrainerParty(context.player(), payload)));
        // Radical trainer listing and porting are editor work, so both share the edit budget.
        ServerPlayNetworking.registerGlobalReceiver(RequestRadicalTrainerListPayload.ID,
                (payload, context) -> submit(context, EDIT_REQUESTS, () -> sendRadicalTrainerList(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(PortRadicalTrainersPayload.ID,
                (payload, context) -> submit(context, EDIT_REQUESTS, () -> portRadicalTrainers(context.player(), payload)));
        // Clears all three budgets with the leaving player's UUID, the same key submit charges, so
        // no per-player budget entry is kept for that UUID past the disconnect.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID playerId = handler.player.getUUID();
            EDIT_REQUESTS.clear(playerId);
            BATTLE_REQUESTS.clear(playerId);
            GENERATION_REQUESTS.clear(playerId);
        });
    }

    /**
     * Charges a cost of 1 per request against the player's UUID; when tryAcquire refuses, the
     * action is never scheduled and the client gets nothing back, so client code that waits for a
     * reply by requestId must tolerate silence.
     */
    private static void submit(ServerPlayNetworking.Context context, ServerRequestBudget budget, Runnable action) {
        if (budget.tryAcquire(context.player().getUUID(), 1L)) {
            context.server().execute(action);
        }
    }

    /**
     * Sends exactly one GeneratedTrainerPartyPayload per scheduled request, echoing its requestId,
     * whether permission is denied, generation succeeds or generation throws.
     */
    private static void generateTrainerParty(ServerPlayer player, GenerateTrainerPartyPayload payload) {
        if (!CobbleNpcPermissions.canEdit(player)) {
            // The denial still echoes requestId with an empty party tag so the client can match
            // and close the pending request.
            ServerPlayNetworking.send(player, new GeneratedTrainerPartyPayload(
                    payload.requestId(), false, "edit_denied", new CompoundTag()));
            return;
        }
        RandomTrainerPartyGenerator.Result result;
        // fromNbt and both generators sit inside the try, so a malformed config or a generator
        // failure becomes a generation_failed reply instead of escaping into the server executor;
        // only the exception message is logged, not the stack trace.
        try {
            RandomTrainerPartyConfig config = RandomTrainerPartyConfig.fromNbt(payload.config());
            // A blank strategy selects the plain random generator; any non-blank strategy string
            // goes to StrategyTrainerPartyGenerator, which receives the same config.
            result = config.strategy().isBlank()
                    ? RandomTrainerPartyGenerator.generate(config)
                    : StrategyTrainerPartyGenerator.generate(config);
        } catch (RuntimeException exception) {
            CobbleNpcMod.LOGGER.warn("Random Trainer party generation failed player={}: {}",
                    player.getName().getString(), exception.getMessage());
            result = new RandomTrainerPartyGenerator.Result(false, List.of(), "generation_failed");
        }
        // The reply copies success, error and partyNbt from whichever Result was produced,
        // including the fallback built in the catch block.
        ServerPlayNetworking.send(player, new GeneratedTrainerPartyPayload(
                payload.requestId(), result.success(), result.error(), result.partyNbt()));
    }

    /**
     * Each accepted request gets exactly one RadicalTrainerListPayload echoing its requestId. The
     * page travels as NBT with Entries (Id, Name, TeamSize, BagSize), Offset and Total, the keys
     * the porting screen reads.
     */
    private static void sendRadicalTrainerList(ServerPlayer player, RequestRadicalTrainerListPayload payload) {
        if (!CobbleNpcPermissions.canEdit(player)) {
            // Denial uses the same requestId with success false and an empty data tag, so the
            // screen can tell a refused request from an empty page.
            ServerPlayNetworking.send(player, new RadicalTrainerListPayload(
                    payload.requestId(), false, "edit_denied", new CompoundTag()));
            return;
        }
        // The query is already at most 96 characters from the payload constructor; offset and
        // limit are passed on exactly as the client sent them.
        RadicalTrainerPortingService.Page page = RadicalTrainerPortingService.scanPage(
                player.getServer(), payload.query(), payload.offset(), payload.limit());
        ListTag entries = new ListTag();
        for (RadicalTrainerPortingService.Entry entry : page.entries()) {
            CompoundTag value = new CompoundTag();
            value.putString("Id", entry.sourceId());
            value.putString("Name", entry.displayName());
            value.putInt("TeamSize", entry.teamSize());
            value.putInt("BagSize", entry.bagSize());
            entries.add(value);
        }
        CompoundTag data = new CompoundTag();
        data.put("Entries", entries);
        // Offset is the value the service returns, not the requested one, so the screen should
        // page from this number.
        data.putInt("Offset", page.offset());
        data.putInt("Total", page.total());
        ServerPlayNetworking.send(player, new RadicalTrainerListPayload(payload.requestId(), true, "", data));
    }

    /**
     * Each accepted request gets exactly one RadicalTrainerPortResultPayload echoing its
     * requestId, with the counts the porting service reports.
     */
    private static void portRadicalTrainers(ServerPlayer player, PortRadicalTrainersPayload payload) {
        if (!CobbleNpcPermissions.canEdit(player)) {
            // A refused port reports zero imported and zero failed, with the reason in the error
            // field.
            ServerPlayNetworking.send(player, new RadicalTrainerPortResultPayload(
                    payload.requestId(), 0, 0, "edit_denied"));
            return;
        }
        RadicalTrainerPortingService.Result result = RadicalTrainerPortingService.port(
                player.getServer(), payload.sourceIds());
        // The output path is only logged here; the client receives the counts but never learns
        // where the files went.
        CobbleNpcMod.LOGGER.info("Ported RCT trainers player={} imported={} failed={} output={}",
                player.getName().getString(), result.imported(), result.failed(), result.outputPath());
        // On the permitted path error is always empty; success or partial failure is read from the
        // imported and failed counts.
        ServerPlayNetworking.send(player, new RadicalTrainerPortResultPayload(
                payload.requestId(), result.imported(), result.failed(), ""));
    }

    /**
     * Passing null metadata means ActorAccess.save clears any stored battle binding on the NPC
     * rather than keeping the old one.
     */
    static boolean saveTrainerData(ServerPlayer player, int entityId, CobbleTrainerData trainer) {
        return saveTrainerData(player, entityId, trainer, null);
    }

    /**
     * Returns true only when the profile was written; every rejection shows an action-bar message
     * to the editor and returns false, so callers can branch on the result.
     */
    static boolean saveTrainerData(ServerPlayer player, int entityId, CobbleTrainerData trainer,
                                   CobbleApplyBindingStore.Metadata metadata) {
        if (!CobbleNpcPermissions.canEdit(player)) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.edit_denied"), true);
            return false;
        }
        Entity entity = player.level().getEntity(entityId);
        // The entity must be living, registered as an NPC in NpcActorRegistry and within editing
        // reach; any failure falls through to the generic save_rejected message below.
        if (entity instanceof LivingEntity npc && NpcActorRegistry.isNpc(npc) && isCloseEnough(player, npc)) {
            // A Cobblemon NPCEntity only accepts the trainer battle type; the constant comes first
            // in equals, so a null battleType is rejected instead of throwing.
            if (npc instanceof NPCEntity && !"trainer".equals(trainer.battleType())) {
                player.displayClientMessage(Component.translatable("message.cobble_npc.save_rejected"), true);
                return false;
            }
            // Validation runs before anything is cancelled, so if it throws, the NPC keeps its
            // running action sequence, pending battles and lifecycle untouched.
            CobbleTrainerRuleSchema.validateAfterActions(trainer);
            // The running action sequence, pending battle starts (tagged profile_updated) and
            // lifecycle are all stopped and reset before the new profile is written by
            // ActorAccess.save.
            TrainerActionSequence.cancelNpc(npc);
            CobbleNpcBattleStarter.cancelPendingForNpc(npc, "profile_updated");
            CobbleNpcLifecycle.reset(npc);
            return ActorAccess.save(player, entityId, trainer, metadata, npc);
        }
        player.displayClientMessage(Component.translatable("message.cobble_npc.save_rejected"), true);
        return false;
    }

    /**
     * Unlike the save paths, a denied or invalid request is ignored silently, with no message and
     * no reply payload.
     */
    private static void sendTrainerData(ServerPlayer player, int entityId) {
        if (!CobbleNpcPermissions.canEdit(player)) {
            return;
        }
        Entity entity = player.level().getEntity(entityId);
        // This check also rejects removed entities, which the save path does not test for.
        if (entity instanceof LivingEntity npc && !entity.isRemoved()
                && NpcActorRegistry.isNpc(npc) && isCloseEnough(player, npc)) {
            // Sends the trainer as resolved by CobbleApplyBindingStore for this NPC, only to the
            // requesting player.
            ServerPlayNetworking.send(player, new SyncTrainerDataPayload(
                    entityId, CobbleApplyBindingStore.resolveTrainer(npc).toNbt()));
        }
    }

    private static void applyUpdate(ServerPlayer player, UpdateNpcPayload payload) {
        // Delegates to ActorAccess, which holds the whole update path.
        ActorAccess.applyUpdate(player, payload);
    }

    /**
     * The priority player, when given, is sent the payload first even if not tracking the NPC;
     * tracking players are then sent it, skipping that same player so it is never sent twice. With
     * a null priority player only trackers receive it.
     */
    static void syncBattleHidden(LivingEntity npc, boolean hidden, ServerPlayer priorityPlayer) {
        BattleHiddenNpcPayload payload = new BattleHiddenNpcPayload(((Entity) npc).getId(), hidden);
        if (priorityPlayer != null) {
            ServerPlayNetworking.send(priorityPlayer, payload);
        }
        for (ServerPlayer trackingPlayer : PlayerLookup.tracking(npc)) {
            if (trackingPlayer != priorityPlayer) {
                ServerPlayNetworking.send(trackingPlayer, payload);
            }
        }
    }

    /**
     * Does nothing if any argument is null; otherwise logs, then sends the marker and the sound
     * independently according to their own enabled flags.
     */
    static void beginDetectionFeedback(LivingEntity npc, ServerPlayer target,
                                       CobbleTrainerOptions.DetectionFeedback feedback) {
        if (npc == null || target == null || feedback == null) {
            return;
        }
        CobbleNpcMod.LOGGER.info(
                "[DetectionText] server begin npcUuid={} entityId={} player={} markerEnabled={} ticks={} text='{}' soundEnabled={}",
                ((Entity) npc).getUUID(),
                ((Entity) npc).getId(),
                target.getGameProfile().getName(),
                feedback.markerEnabled(),
                feedback.reactionTicks(),
                feedback.markerText(),
                feedback.soundEnabled());
        if (feedback.markerEnabled()) {
            // The marker goes to the target first and then to every other player tracking the NPC,
            // so onlookers see it too.
            sendDetectionMarker(npc, target, true, feedback.reactionTicks(), feedback.markerText(),
                    feedback.markerAppearance());
        }
        if (feedback.soundEnabled()) {
            // The detection sound goes only to the target player; trackers never hear it.
            ServerPlayNetworking.send(target, new DetectionSoundPayload(
                    feedback.sound(), feedback.volume(), feedback.pitch()));
        }
    }

    /**
     * Only the NPC must be non-null; with a null target the clear is sent to trackers alone.
     */
    static void clearDetectionMarker(LivingEntity npc, ServerPlayer target) {
        if (npc == null) {
            return;
        }
        // Clears with zero duration, empty text and default appearance, since a hidden marker
        // needs no style.
        sendDetectionMarker(npc, target, false, 0, "", CobbleTrainerOptions.MarkerAppearance.defaults());
    }

    /**
     * Shared by the show and clear paths; it builds one payload and fans it out in the same
     * priority-then-trackers order as the other sync helpers.
     */
    private static void sendDetectionMarker(LivingEntity npc, ServerPlayer priorityPlayer,
                                            boolean visible, int durationTicks, String markerText,
                                            CobbleTrainerOptions.MarkerAppearance markerAppearance) {
        // A null appearance falls back to the defaults so the payload constructor always receives
        // concrete style values.
        CobbleTrainerOptions.MarkerAppearance style = markerAppearance == null
                ? CobbleTrainerOptions.MarkerAppearance.defaults() : markerAppearance;
        DetectionMarkerPayload payload = new DetectionMarkerPayload(((Entity) npc).getId(), visible,
                durationTicks, markerText, style.color(), style.scale(), style.yOffset(),
                style.textShadow(), style.maxDistance(), style.holdTicks());
        // The log substitutes "none" for a missing priority player and an empty string for null
        // text so the line never prints null.
        CobbleNpcMod.LOGGER.info(
                "[DetectionText] server send action={} npcUuid={} entityId={} priorityPlayer={} ticks={} text='{}'",
                visible ? "show" : "clear",
                ((Entity) npc).getUUID(),
                ((Entity) npc).getId(),
                priorityPlayer == null ? "none" : priorityPlayer.getGameProfile().getName(),
                durationTicks,
                markerText == null ? "" : markerText);
        if (priorityPlayer != null) {
            ServerPlayNetworking.send(priorityPlayer, payload);
        }
        for (ServerPlayer trackingPlayer : PlayerLookup.tracking(npc)) {
            if (trackingPlayer != priorityPlayer) {
                ServerPlayNetworking.send(trackingPlayer, payload);
            }
        }
    }

    /**
     * A null NPC is ignored; a null ball id is sent as an empty string because the codec writes
     * the string directly.
     */
    static void syncTrainerBallDisplay(LivingEntity npc, ServerPlayer priorityPlayer,
                                       boolean visible, String pokeballId) {
        if (npc == null) {
            return;
        }
        TrainerBallDisplayPayload payload = new TrainerBallDisplayPayload(((Entity) npc).getId(), visible,
                pokeballId == null ? "" : pokeballId);
        if (priorityPlayer != null) {
            ServerPlayNetworking.send(priorityPlayer, payload);
        }
        for (ServerPlayer trackingPlayer : PlayerLookup.tracking(npc)) {
            if (trackingPlayer != priorityPlayer) {
                ServerPlayNetworking.send(trackingPlayer, payload);
            }
        }
    }

    private static void syncNpcData(LivingEntity npc, int entityId, CompoundTag data, ServerPlayer editor) {
        ActorAccess.syncNpcData(npc, entityId, data, editor);
    }

    // Editing is only allowed within 8 blocks of the NPC.
    private static boolean isCloseEnough(Player player, LivingEntity npc) {
        // Squared distance avoids a square root; 64 is 8 squared. For example an NPC offset by 6
        // blocks on both x and z gives 36 + 36 = 72, which is over 64, so it is rejected even
        // though neither axis exceeds 8.
        return player.distanceToSqr((Entity) npc) <= 64.0D;
    }

    /**
     * Strips a namespace prefix for chat display. Traces: "mod:eevee" gives index 3, returns
     * "eevee"; "eevee" has no colon and is returned as is; null or blank returns ""; "mod:" has
     * nothing after the colon, so it is returned unchanged.
     */
    private static String displaySpecies(String species) {
        int namespaceIndex = species == null ? -1 : species.indexOf(':');
        if (namespaceIndex >= 0 && namespaceIndex + 1 < species.length()) {
            return species.substring(namespaceIndex + 1);
        }
        return species == null || species.isBlank() ? "" : species;
    }

    /**
     * Client-to-server NPC appearance edit; the data tag is parsed by CobbleNpcData.fromNbt in
     * ActorAccess.applyUpdate.
     */
    public record UpdateNpcPayload(int entityId, CompoundTag data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<UpdateNpcPayload> ID = new CustomPacketPayload.Type<>(CobbleNpcMod.id("update_npc"));
        public static final StreamCodec<RegistryFriendlyByteBuf, UpdateNpcPayload> CODEC = new StreamCodec<>() {
            @Override
            public UpdateNpcPayload decode(RegistryFriendlyByteBuf buf) {
                // Decode must read the varint id and then the NBT in the same order encode writes
                // them, or the fields would be misread.
                return new UpdateNpcPayload(buf.readVarInt(), buf.readNbt());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, UpdateNpcPayload payload) {
                buf.writeVarInt(payload.entityId());
                buf.writeNbt(payload.data());
            }
        };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Server-to-client prompt; the species string is capped at 64 characters on both sides, so a
     * longer species fails to encode rather than being cut.
     */
    public record OpenBattlePromptPayload(int entityId, String species) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenBattlePromptPayload> ID = new CustomPacketPayload.Type<>(CobbleNpcMod.id("open_battle_prompt"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenBattlePromptPayload> CODEC = new StreamCodec<>() {
            @Override
            public OpenBattlePromptPayload decode(RegistryFriendlyByteBuf buf) {
                return new OpenBattlePromptPayload(buf.readVarInt(), buf.readUtf(64));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, OpenBattlePromptPayload payload) {
                buf.writeVarInt(payload.entityId());
                buf.writeUtf(payload.species(), 64);
            }
        };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Carries the NPC appearance NBT that ActorAccess.syncNpcData fans out to the editor and
     * trackers.
     */
    public record SyncNpcDataPayload(int entityId, CompoundTag data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SyncNpcDataPayload> ID = new CustomPacketPayload.Type<>(CobbleNpcMod.id("sync_npc_data"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncNpcDataPayload> CODEC = new StreamCodec<>() {
            @Override
            public SyncNpcDataPayload decode(RegistryFriendlyByteBuf buf) {
                return new SyncNpcDataPayload(buf.readVarInt(), buf.readNbt());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, SyncNpcDataPayload payload) {
                buf.writeVarInt(payload.entityId());
                buf.writeNbt(payload.data());
            }
        };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Carries trainer NBT, sent either to a single requester by sendTrainerData or to everyone by
     * ActorAccess.save.
     */
    public record SyncTrainerDataPayload(int entityId, CompoundTag data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SyncTrainerDataPayload> ID = new CustomPacketPayload.Type<>(CobbleNpcMod.id("sync_trainer_data"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncTrainerDataPayload> CODEC = new StreamCodec<>() {
            @Override
            public SyncTrainerDataPayload decode(RegistryFriendlyByteBuf buf) {
                return new SyncTrainerDataPayload(buf.readVarInt(), buf.readNbt());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, SyncTrainerDataPayload payload) {
                buf.writeVarInt(payload.entityId());
                buf.writeNbt(payload.data());
            }
        };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Tells clients to hide or show the NPC with the given entity id; built and sent by
     * syncBattleHidden.
     */
    public record BattleHiddenNpcPayload(int entityId, boolean hidden) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<BattleHiddenNpcPayload> ID =
                new CustomPacketPayload.Type<>(CobbleNpcMod.id("battle_hidden_npc"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BattleHiddenNpcPayload> CODEC = new StreamCodec<>() {
            @Override
            public BattleHiddenNpcPayload decode(RegistryFriendlyByteBuf buf) {
                return new BattleHiddenNpcPayload(buf.readVarInt(), buf.readBoolean());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, BattleHiddenNpcPayload payload) {
                buf.writeVarInt(payload.entityId());
                buf.writeBoolean(payload.hidden());
            }
        };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Only the entity id travels; the server decides what to send back.
     */
    public record RequestTrainerDataPayload(int entityId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RequestTrainerDataPayload> ID = new CustomPacketPayload.Type<>(CobbleNpcMod.id("request_trainer_data"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestTrainerDataPayload> CODEC = new StreamCodec<>() {
            @Override
            public RequestTrainerDataPayload decode(RegistryFriendlyByteBuf buf) {
                return new RequestTrainerDataPayload(buf.readVarInt());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, RequestTrainerDataPayload payload) {
                buf.writeVarInt(payload.entityId());
            }
        };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Only the entity id travels; CobbleNpcBattleStarter.tryStart does the rest.
     */
    public record StartBattlePayload(int entityId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StartBattlePayload> ID = new CustomPacketPayload.Type<>(CobbleNpcMod.id("start_battle"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartBattlePayload> CODEC = new StreamCodec<>() {
            @Override
            public StartBattlePayload decode(RegistryFriendlyByteBuf buf) {
                return new StartBattlePayload(buf.readVarInt());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, StartBattlePayload payload) {
                buf.writeVarInt(payload.entityId());
            }
        };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Server-to-client battle music control; the sound id is capped at 256 characters.
     */
    public record BattleSoundPayload(UUID battleId, int remainingPokemon, String sound, float volume, float pitch,
                                     boolean stopBeforePlay, boolean finished, boolean loop)
            implements CustomPacketPayload {
        /**
         * Older call sites without the loop flag get loop set to false.
         */
        public BattleSoundPayload(UUID battleId, int remainingPokemon, String sound, float volume, float pitch,
                                  boolean stopBeforePlay, boolean finished) {
            this(battleId, remainingPokemon, sound, volume, pitch, stopBeforePlay, finished, false);
        }

        public static final CustomPacketPayload.Type<BattleSoundPayload> ID =
                new CustomPacketPayload.Type<>(CobbleNpcMod.id("trainer_battle_sound"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BattleSoundPayload> CODEC =
                new StreamCodec<>() {
                    @Override
                    public BattleSoundPayload decode(RegistryFriendlyByteBuf buf) {
                        // The loop flag is read last, matching its position at the end of encode.
                        return new BattleSoundPayload(buf.readUUID(), buf.readVarInt(), buf.readUtf(256),
                                buf.readFloat(), buf.readFloat(), buf.readBoolean(), buf.readBoolean(),
                                buf.readBoolean());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, BattleSoundPayload value) {
                        buf.writeUUID(value.battleId());
                        buf.writeVarInt(value.remainingPokemon());
                        buf.writeUtf(value.sound(), 256);
                        buf.writeFloat(value.volume());
                        buf.writeFloat(value.pitch());
                        buf.writeBoolean(value.stopBeforePlay());
                        buf.writeBoolean(value.finished());
                        buf.writeBoolean(value.loop());
                    }
                };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * The presentation document JSON is allowed up to 524288 characters, far more than the 128 for
     * each of the three name and id strings after it.
     */
    public record PlayPresentationPayload(UUID runId, int entityId, String documentJson, String opponentName,
                                          String playerLeadBallId, String opponentMainHandId)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PlayPresentationPayload> ID =
                new CustomPacketPayload.Type<>(CobbleNpcMod.id("play_battle_presentation"));
        public static final StreamCodec<RegistryFriendlyByteBuf, PlayPresentationPayload> CODEC =
                new StreamCodec<>() {
                    @Override
                    public PlayPresentationPayload decode(RegistryFriendlyByteBuf buf) {
                        // Field order on the wire is run id, entity id, document, opponent name,
                        // lead ball id, then main-hand id, mirrored exactly in encode.
                        return new PlayPresentationPayload(buf.readUUID(), buf.readVarInt(),
                                buf.readUtf(524288),
                                buf.readUtf(128),
                                buf.readUtf(128),
                                buf.readUtf(128));
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, PlayPresentationPayload payload) {
                        buf.writeUUID(payload.runId());
                        buf.writeVarInt(payload.entityId());
                        buf.writeUtf(payload.documentJson(), 524288);
                        buf.writeUtf(payload.opponentName(), 128);
                        buf.writeUtf(payload.playerLeadBallId(), 128);
                        buf.writeUtf(payload.opponentMainHandId(), 128);
                    }
                };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Tells the client to stop the presentation with the given run id; the reason is capped at 64
     * characters.
     */
    public record CancelPresentationPayload(UUID runId, String reason) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CancelPresentationPayload> ID =
                new CustomPacketPayload.Type<>(CobbleNpcMod.id("cancel_battle_presentation"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CancelPresentationPayload> CODEC =
                new StreamCodec<>() {
                    @Override
                    public CancelPresentationPayload decode(RegistryFriendlyByteBuf buf) {
                        return new CancelPresentationPayload(buf.readUUID(), buf.readUtf(64));
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, CancelPresentationPayload payload) {
                        buf.writeUUID(payload.runId());
                        buf.writeUtf(payload.reason(), 64);
                    }
                };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * The client's answer for a presentation run, matched by runId; the result string is capped at
     * 32 characters.
     */
    public record PresentationResultPayload(UUID runId, String result) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PresentationResultPayload> ID =
                new CustomPacketPayload.Type<>(CobbleNpcMod.id("battle_presentation_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, PresentationResultPayload> CODEC =
                new StreamCodec<>() {
                    @Override
                    public PresentationResultPayload decode(RegistryFriendlyByteBuf buf) {
                        return new PresentationResultPayload(buf.readUUID(), buf.readUtf(32));
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, PresentationResultPayload payload) {
                        buf.writeUUID(payload.runId());
                        buf.writeUtf(payload.result(), 32);
                    }
                };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Carries a single flag to the client; the type accessor returns the exact payload type rather
     * than a wildcard.
     */
    public record EncounterMovementPayload(boolean locked) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<EncounterMovementPayload> ID =
                new CustomPacketPayload.Type<>(CobbleNpcMod.id("encounter_movement"));
        public static final StreamCodec<RegistryFriendlyByteBuf, EncounterMovementPayload> CODEC =
                new StreamCodec<>() {
                    @Override
                    public EncounterMovementPayload decode(RegistryFriendlyByteBuf buf) {
                        return new EncounterMovementPayload(buf.readBoolean());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, EncounterMovementPayload payload) {
                        buf.writeBoolean(payload.locked());
                    }
                };

        @Override
        public CustomPacketPayload.Type<EncounterMovementPayload> type() {
            return ID;
        }
    }

    /**
     * Server-to-client marker above an NPC; the six style fields mirror
     * CobbleTrainerOptions.MarkerAppearance one to one.
     */
    public record DetectionMarkerPayload(int entityId, boolean visible, int durationTicks,
                                         String markerText, String markerColor, float markerScale,
                                         float markerYOffset, boolean markerShadow,
                                         float markerMaxDistance, int markerHoldTicks)
            implements CustomPacketPayload {
        /**
         * Routes the six style fields through the MarkerAppearance constructor and stores back
         * what its accessors return, so payloads built in memory and payloads decoded from the
         * wire follow the same record's rules.
         */
        public DetectionMarkerPayload {
            CobbleTrainerOptions.MarkerAppearance style =
                    new CobbleTrainerOptions.MarkerAppearance(markerColor, markerScale, markerYOffset,
                            markerShadow, markerMaxDistance, markerHoldTicks);
            markerColor = style.color();
            markerScale = style.scale();
            markerYOffset = style.yOffset();
            markerShadow = style.textShadow();
            markerMaxDistance = style.maxDistance();
            markerHoldTicks = style.holdTicks();
        }

        public static final CustomPacketPayload.Type<DetectionMarkerPayload> ID =
                new CustomPacketPayload.Type<>(CobbleNpcMod.id("trainer_detection_marker"));
        public static final StreamCodec<RegistryFriendlyByteBuf, DetectionMarkerPayload> CODEC =
                new StreamCodec<>() {
                    @Override
                    public DetectionMarkerPayload decode(RegistryFriendlyByteBuf buf) {
                        // The color string is read with a 9 character cap, the same cap encode
                        // uses, and the text with 64.
                        return new DetectionMarkerPayload(buf.readVarInt(), buf.readBoolean(), buf.readVarInt(),
                                buf.readUtf(64), buf.readUtf(9), buf.readFloat(), buf.readFloat(), buf.readBoolean(),
                                buf.readFloat(), buf.readVarInt());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, DetectionMarkerPayload payload) {
                        buf.writeVarInt(payload.entityId());
                        buf.writeBoolean(payload.visible());
                        // Duration is clamped to 0..200 on the wire: 300 becomes 200 and -5
                        // becomes 0.
                        buf.writeVarInt(Math.max(0, Math.min(200, payload.durationTicks())));
                        // Null text is sent as an empty string so writeUtf never receives null.
                        buf.writeUtf(payload.markerText() == null ? "" : payload.markerText(), 64);
                        buf.writeUtf(payload.markerColor(), 9);
                        buf.writeFloat(payload.markerScale());
                        buf.writeFloat(payload.markerYOffset());
                        buf.writeBoolean(payload.markerShadow());
                        buf.writeFloat(payload.markerMaxDistance());
                        buf.writeVarInt(payload.markerHoldTicks());
                    }
                };

        /**
         * Rebuilds an appearance from the stored fields for client code that wants the style as
         * one object.
         */
        public CobbleTrainerOptions.MarkerAppearance markerAppearance() {
            return new CobbleTrainerOptions.MarkerAppearance(markerColor, markerScale, markerYOffset,
                    markerShadow, markerMaxDistance, markerHoldTicks);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Sound played only for the detected player; the id is capped at 256 characters.
     */
    public record DetectionSoundPayload(String sound, float volume, float pitch) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<DetectionSoundPayload> ID =
                new CustomPacketPayload.Type<>(CobbleNpcMod.id("trainer_detection_sound"));
        public static final StreamCodec<RegistryFriendlyByteBuf, DetectionSoundPayload> CODEC =
                new StreamCodec<>() {
                    @Override
                    public DetectionSoundPayload decode(RegistryFriendlyByteBuf buf) {
                        return new DetectionSoundPayload(buf.readUtf(256), buf.readFloat(), buf.readFloat());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, DetectionSoundPayload payload) {
                        // A null sound id is written as an empty string.
                        buf.writeUtf(payload.sound() == null ? "" : payload.sound(), 256);
                        // Volume is clamped to 0..4: 10 becomes 4 and -1 becomes 0.
                        buf.writeFloat(Math.max(0.0F, Math.min(4.0F, payload.volume())));
                        // Pitch has a floor of 0.05 rather than 0, so 0 becomes 0.05; 9 becomes 4.
                        buf.writeFloat(Math.max(0.05F, Math.min(4.0F, payload.pitch())));
                    }
                };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Shows or hides a ball on the NPC; the ball id is capped at 128 characters.
     */
    public record TrainerBallDisplayPayload(int entityId, boolean visible, String pokeballId)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<TrainerBallDisplayPayload> ID =
                new CustomPacketPayload.Type<>(CobbleNpcMod.id("trainer_ball_display"));
        public static final StreamCodec<RegistryFriendlyByteBuf, TrainerBallDisplayPayload> CODEC =
                new StreamCodec<>() {
                    @Override
                    public TrainerBallDisplayPayload decode(RegistryFriendlyByteBuf buf) {
                        return new TrainerBallDisplayPayload(buf.readVarInt(), buf.readBoolean(), buf.readUtf(128));
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, TrainerBallDisplayPayload payload) {
                        buf.writeVarInt(payload.entityId());
                        buf.writeBoolean(payload.visible());
                        buf.writeUtf(payload.pokeballId() == null ? "" : payload.pokeballId(), 128);
                    }
                };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Client request for a generated party; the config tag is the one
     * RandomTrainerPartyConfig.fromNbt reads.
     */
    public record GenerateTrainerPartyPayload(UUID requestId, CompoundTag config) implements CustomPacketPayload {
        /**
         * A null request id becomes new UUID(0L, 0L) and a null config becomes an empty tag, so
         * encode never writes null; a given config is copied so later changes by the caller do not
         * reach the payload.
         */
        public GenerateTrainerPartyPayload {
            requestId = requestId == null ? new UUID(0L, 0L) : requestId;
            config = config == null ? new CompoundTag() : config.copy();
        }

        public static final CustomPacketPayload.Type<GenerateTrainerPartyPayload> ID =
                new CustomPacketPayload.Type<>(CobbleNpcMod.id("generate_trainer_party"));
        public static final StreamCodec<RegistryFriendlyByteBuf, GenerateTrainerPartyPayload> CODEC =
                new StreamCodec<>() {
                    @Override
                    public GenerateTrainerPartyPayload decode(RegistryFriendlyByteBuf buf) {
                        return new GenerateTrainerPartyPayload(buf.readUUID(), buf.readNbt());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, GenerateTrainerPartyPayload payload) {
                        buf.writeUUID(payload.requestId());
                        buf.writeNbt(payload.config());
                    }
                };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Reply to GenerateTrainerPartyPayload, matched by requestId; error codes such as edit_denied
     * and generation_failed fit the 64 character cap.
     */
    public record GeneratedTrainerPartyPayload(UUID requestId, boolean success, String error,
                                               CompoundTag party) implements CustomPacketPayload {
        /**
         * Same null replacement and copying as the request record, applied to error and party as
         * well.
         */
        public GeneratedTrainerPartyPayload {
            requestId = requestId == null ? new UUID(0L, 0L) : requestId;
            error = error == null ? "" : error;
            party = party == null ? new CompoundTag() : party.copy();
        }

        public static final CustomPacketPayload.Type<GeneratedTrainerPartyPayload> ID =
                new CustomPacketPayload.Type<>(CobbleNpcMod.id("generated_trainer_party"));
        public static final StreamCodec<RegistryFriendlyByteBuf, GeneratedTrainerPartyPayload> CODEC =
                new StreamCodec<>() {
                    @Override
                    public GeneratedTrainerPartyPayload decode(RegistryFriendlyByteBuf buf) {
                        // Fields are read as id, success flag, error, then party NBT, the order
                        // encode writes them.
                        return new GeneratedTrainerPartyPayload(buf.readUUID(), buf.readBoolean(),
                                buf.readUtf(64), buf.readNbt());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, GeneratedTrainerPartyPayload payload) {
                        buf.writeUUID(payload.requestId());
                        buf.writeBoolean(payload.success());
                        buf.writeUtf(payload.error(), 64);
                        buf.writeNbt(payload.party());
                    }
                };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    public record RequestRadicalTrainerListPayload(UUID requestId, String query, int offset, int limit)
            implements CustomPacketPayload {
        /**
         * Null fields are replaced so encode can write them directly. The query is capped at the
         * 96 characters the porting screen's search box allows.
         */
        public RequestRadicalTrainerListPayload {
            // Example: a 120 character query keeps its first 96 characters, matching the 96
            // character limit in the codec.
            requestId = requestId == null ? new UUID(0L, 0L) : requestId;
            query = query == null ? "" : query.length() > 96 ? query.substring(0, 96) : query;
        }

        public static final CustomPacketPayload.Type<RequestRadicalTrainerListPayload> ID =
                new CustomPacketPayload.Type<>(CobbleNpcMod.id("request_radical_trainer_list"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RequestRadicalTrainerListPayload> CODEC =
                new StreamCodec<>() {
                    @Override
                    public RequestRadicalTrainerListPayload decode(RegistryFriendlyByteBuf buf) {
                        // Offset and limit are plain varints; nothing here bounds them.
                        return new RequestRadicalTrainerListPayload(buf.readUUID(), buf.readUtf(96),
                                buf.readVarInt(), buf.readVarInt());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, RequestRadicalTrainerListPayload payload) {
                        buf.writeUUID(payload.requestId());
                        buf.writeUtf(payload.query(), 96);
                        buf.writeVarInt(payload.offset());
                        buf.writeVarInt(payload.limit());
                    }
                };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * The data tag holds Entries, Offset and Total as built by sendRadicalTrainerList.
     */
    public record RadicalTrainerListPayload(UUID requestId, boolean success, String error, CompoundTag data)
            implements CustomPacketPayload {
        /**
         * Null fields are replaced so encode can write them directly. The data tag is copied so
         * the payload keeps its own page.
         */
        public RadicalTrainerListPayload {
            requestId = requestId == null ? new UUID(0L, 0L) : requestId;
            error = error == null ? "" : error;
            data = data == null ? new CompoundTag() : data.copy();
        }

        public static final CustomPacketPayload.Type<RadicalTrainerListPayload> ID =
                new CustomPacketPayload.Type<>(CobbleNpcMod.id("radical_trainer_list"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RadicalTrainerListPayload> CODEC =
                new StreamCodec<>() {
                    @Override
                    public RadicalTrainerListPayload decode(RegistryFriendlyByteBuf buf) {
                        return new RadicalTrainerListPayload(buf.readUUID(), buf.readBoolean(),
                                buf.readUtf(64), buf.readNbt());
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, RadicalTrainerListPayload payload) {
                        buf.writeUUID(payload.requestId());
                        buf.writeBoolean(payload.success());
                        buf.writeUtf(payload.error(), 64);
                        buf.writeNbt(payload.data());
                    }
                };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Carries the Radical trainer source ids the client selected for porting.
     */
    public record PortRadicalTrainersPayload(UUID requestId, List<String> sourceIds) implements CustomPacketPayload {
        /**
         * The constructor only replaces null; it keeps the given list itself, so callers wanting
         * an independent list use of.
         */
        public PortRadicalTrainersPayload {
            requestId = requestId == null ? new UUID(0L, 0L) : requestId;
            sourceIds = sourceIds == null ? List.of() : sourceIds;
        }

        /**
         * Takes its own unmodifiable copy, so later changes to the caller's selection do not alter
         * the request. List.copyOf rejects null ids.
         */
        public static PortRadicalTrainersPayload of(UUID requestId, List<String> sourceIds) {
            return new PortRadicalTrainersPayload(requestId, List.copyOf(sourceIds));
        }

        public static final CustomPacketPayload.Type<PortRadicalTrainersPayload> ID =
                new CustomPacketPayload.Type<>(CobbleNpcMod.id("port_radical_trainers"));
        public static final StreamCodec<RegistryFriendlyByteBuf, PortRadicalTrainersPayload> CODEC =
                new StreamCodec<>() {
                    @Override
                    public PortRadicalTrainersPayload decode(RegistryFriendlyByteBuf buf) {
                        UUID requestId = buf.readUUID();
                        int count = buf.readVarInt();
                        // The count is checked before allocating, so a bad count cannot force a
                        // huge list; the porting service keeps at most MAX_ENTRIES ids anyway.
                        if (count < 0 || count > RadicalTrainerPortingService.MAX_ENTRIES) {
                            throw new IllegalArgumentException("Invalid RCT trainer selection size");
                        }
                        List<String> sourceIds = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) sourceIds.add(buf.readUtf(256));
                        // List.copyOf makes the decoded selection unmodifiable.
                        return new PortRadicalTrainersPayload(requestId, List.copyOf(sourceIds));
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, PortRadicalTrainersPayload payload) {
                        buf.writeUUID(payload.requestId());
                        // The size is written first so decode knows how many ids to read and can
                        // check it before allocating.
                        buf.writeVarInt(payload.sourceIds().size());
                        // Each id is capped at 256, the longest id the porting service accepts.
                        for (String sourceId : payload.sourceIds()) buf.writeUtf(sourceId, 256);
                    }
                };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Reply to PortRadicalTrainersPayload; imported and failed are the service's counts, zero on
     * denial.
     */
    public record RadicalTrainerPortResultPayload(UUID requestId, int imported, int failed, String error)
            implements CustomPacketPayload {
        public RadicalTrainerPortResultPayload {
            requestId = requestId == null ? new UUID(0L, 0L) : requestId;
            error = error == null ? "" : error;
        }

        public static final CustomPacketPayload.Type<RadicalTrainerPortResultPayload> ID =
                new CustomPacketPayload.Type<>(CobbleNpcMod.id("radical_trainer_port_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RadicalTrainerPortResultPayload> CODEC =
                new StreamCodec<>() {
                    @Override
                    public RadicalTrainerPortResultPayload decode(RegistryFriendlyByteBuf buf) {
                        // Counts are read as two varints before the error string, matching encode.
                        return new RadicalTrainerPortResultPayload(buf.readUUID(), buf.readVarInt(),
                                buf.readVarInt(), buf.readUtf(64));
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, RadicalTrainerPortResultPayload payload) {
                        buf.writeUUID(payload.requestId());
                        buf.writeVarInt(payload.imported());
                        buf.writeVarInt(payload.failed());
                        buf.writeUtf(payload.error(), 64);
                    }
                };

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Holds the write and broadcast steps for trainer profiles and NPC appearance; calls to
     * syncNpcData from inside it bind to its own method, not the outer one of the same signature.
     */
    private static final class ActorAccess {
        /**
         * Assumes the caller has already checked permission, reach and NPC type; it always returns
         * true.
         */
        static boolean save(ServerPlayer player, int entityId, CobbleTrainerData trainer,
                            CobbleApplyBindingStore.Metadata metadata, LivingEntity customNpc) {
            trainer.saveToNpc(customNpc);
            // Null metadata clears the stored battle binding, otherwise the given metadata
            // replaces it.
            if (metadata == null) {
                CobbleApplyBindingStore.clearBattle(customNpc);
            } else {
                CobbleApplyBindingStore.saveBattle(customNpc, metadata);
            }
            CobbleNpcData appearance = null;
            // Only the pokemon battle type derives an appearance from the trainer and stores it on
            // the NPC; other types leave the appearance as it was.
            if ("pokemon".equals(trainer.battleType())) {
                appearance = trainer.toNpcAppearance();
                appearance.saveToNpc(customNpc);
            }
            // Actor data is synced before the trainer payload goes out to clients.
            CobbleNpcActorData.sync(customNpc);
            // One payload instance goes to the editor first and then to every other tracker, so
            // the editor's screen updates even if not tracking the NPC.
            SyncTrainerDataPayload sync = new SyncTrainerDataPayload(entityId, trainer.toNbt());
            ServerPlayNetworking.send(player, sync);
            for (ServerPlayer trackingPlayer : PlayerLookup.tracking(customNpc)) {
                if (trackingPlayer != player) ServerPlayNetworking.send(trackingPlayer, sync);
            }
            // The appearance sync is sent only when one was derived above, after the trainer sync.
            if (appearance != null) {
                syncNpcData(customNpc, entityId, appearance.toNbt(), player);
            }
            // The confirmation shows the trainer's name in the action bar.
            player.displayClientMessage(Component.translatable(
                    "message.cobble_npc.trainer_saved", trainer.name()), true);
            return true;
        }

        /**
         * Applies an appearance edit: permission check, NPC and reach check, write, sync, then
         * broadcast the stored state with a confirmation message.
         */
        private static void applyUpdate(ServerPlayer player, UpdateNpcPayload payload) {
            if (!CobbleNpcPermissions.canEdit(player)) {
                player.displayClientMessage(Component.translatable("message.cobble_npc.edit_denied"), true);
                return;
            }
            Entity entity = player.level().getEntity(payload.entityId());
            // This path tests NPC status with CobbleNpcActorData.isNpc, while saveTrainerData uses
            // NpcActorRegistry.isNpc.
            if (!(entity instanceof LivingEntity npc) || !CobbleNpcActorData.isNpc(npc) || !isCloseEnough(player, npc)) {
                player.displayClientMessage(Component.translatable("message.cobble_npc.save_rejected"), true);
                return;
            }
            // The incoming tag is parsed and written to the NPC, then the NPC is read back with
            // fromNpc, so the log and the broadcast carry what the NPC actually holds rather than
            // the raw client tag.
            CobbleNpcData data = CobbleNpcData.fromNbt(payload.data());
            data.saveToNpc(npc);
            CobbleNpcActorData.sync(npc);
            CobbleNpcData saved = CobbleNpcData.fromNpc(npc);
            CobbleNpcMod.LOGGER.info(
                    "Saved CobbleNPC entity={} player={} species={} aspects={} shiny={} scale={} pose={} animation={}",
                    payload.entityId(),
                    player.getName().getString(),
                    saved.species(),
                    saved.aspects(),
                    saved.shiny(),
                    saved.scale(),
                    saved.pose(),
                    saved.animation());
            // Sends the read-back data, so clients receive the same values the server logged.
            syncNpcData(npc, payload.entityId(), saved.toNbt(), player);
            // An empty display species falls back to the generic translated Pokemon label in the
            // saved message.
            String species = displaySpecies(saved.species());
            player.displayClientMessage(Component.translatable(
                    "message.cobble_npc.saved", species.isBlank() ? Component.translatable("text.cobble_npc.pokemon") : species), true);
        }

        /**
         * Sends to the editor first, then to every tracker except the editor, so the editor gets
         * it exactly once.
         */
        private static void syncNpcData(LivingEntity npc, int entityId, CompoundTag data, ServerPlayer editor) {
            SyncNpcDataPayload payload = new SyncNpcDataPayload(entityId, data);
            ServerPlayNetworking.send(editor, payload);
            for (ServerPlayer trackingPlayer : PlayerLookup.tracking(npc)) {
                if (trackingPlayer != editor) {
                    ServerPlayNetworking.send(trackingPlayer, payload);
                }
            }
        }
    }
}
