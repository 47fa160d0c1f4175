/*
 * Implements the server half of the Nurse Joy editor protocol: it registers four payload types,
 * accepts rate-limited editor actions from players and answers each accepted one with a fresh
 * state snapshot. An incoming action is checked against a per-player request budget on the network
 * thread, then handed to the server thread. There `editableNpc` validates the target,
 * `NurseJoyService` performs the action and `sendState` replies. `registerServer` must run before
 * any of these payloads are sent or received. Mapping and treatment-animation messages are pushed
 * separately by other code through the public send helpers.
 */
package net.pelrevel.cobblenpc.nursejoy;

import com.cobblemon.mod.common.block.entity.HealingMachineBlockEntity;

import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleApplyBindingStore;
import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CobbleNpcPermissions;
import net.pelrevel.cobblenpc.platform.network.PayloadTypeRegistry;
import net.pelrevel.cobblenpc.platform.network.PlayerLookup;
import net.pelrevel.cobblenpc.platform.network.ServerPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Server side of the Nurse Joy editor protocol.
 *
 * <p>C2S payloads represent editor actions, while S2C payloads tell the local
 * editor whether the selected NPC heals, which machine is linked, and whether
 * a mapping operation is active.</p>
 */
public final class NurseJoyNetworking {
    /**
     * One budget shared by all players and keyed by player UUID; each editor action consumes one
     * unit, and a player's entry is cleared when they disconnect.
     */
    private static final ServerRequestBudget EDITOR_REQUESTS = new ServerRequestBudget(
            5000000000L, 12, 12L, 256);

    private NurseJoyNetworking() {
    }

    public static void registerServer() {
        PayloadTypeRegistry.playC2S().register(EditorActionPayload.ID, EditorActionPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(EditorStatePayload.ID, EditorStatePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(MappingStatePayload.ID, MappingStatePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(TreatmentAnimationPayload.ID, TreatmentAnimationPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(EditorActionPayload.ID, (payload, context) -> {
            // The budget is checked before the work is scheduled, so a rejected request is dropped
            // silently and gets no state reply.
            if (!EDITOR_REQUESTS.tryAcquire(context.player().getUUID(), 1L)) {
                return;
            }
            // The handler touches entities and block entities, so it is moved onto the server
            // thread instead of running on the network thread.
            context.server().execute(() -> handle(context.player(), payload));
        });
        // Clearing on disconnect stops budget entries from piling up for players who have left.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> EDITOR_REQUESTS.clear(handler.player.getUUID()));
    }

    /**
     * Every action that passes `editableNpc` is answered with `sendState`, including unknown
     * actions, so the editor always resyncs after a valid target. The "request" action changes
     * nothing and serves purely as a refresh.
     */
    private static void handle(ServerPlayer player, EditorActionPayload payload) {
        LivingEntity npc = editableNpc(player, payload.entityId());
        if (npc == null) {
            return;
        }
        // Matching is exact and case-sensitive against the trimmed action string; an empty string
        // from a null action falls into the default branch.
        switch (payload.action()) {
            case "request" -> {
            }
            case "begin_link" -> NurseJoyService.beginLink(player, npc);
            case "unlink" -> NurseJoyService.unlink(player, npc);
            default -> player.displayClientMessage(Component.translatable("message.cobble_npc.nursejoy.invalid_editor_action"), true);
        }
        sendState(player, npc);
    }

    public static void sendState(ServerPlayer player, LivingEntity npc) {
        if (player == null || npc == null) {
            return;
        }
        // The bound healer is only a stored position, so the snapshot below re-reads the world to
        // report whether the machine still exists.
        NurseJoyBinding binding = CobbleApplyBindingStore.resolveNurseJoy(npc);
        boolean machinePresent = false;
        // Busy means either Cobblemon itself reports the machine as in use or
        // the service has a reservation for this NPC/machine pair.
        boolean busy = NurseJoyService.isBusyNpc(npc.getUUID());
        // `machinePresent` becomes true only when the bound dimension resolves and a healing
        // machine block entity still sits at the stored position. If the block was broken,
        // `linked` stays true while `machinePresent` is false, and `busy` reflects only the NPC
        // reservation.
        if (binding.hasHealer()) {
            ServerLevel world = NurseJoyService.resolveWorld(player.getServer(), binding.dimension());
            BlockEntity raw = world == null ? null : world.getBlockEntity(binding.healerPos());
            if (raw instanceof HealingMachineBlockEntity healer) {
                machinePresent = true;
                // For example, a machine not in use by Cobblemon and with no service reservation
                // still reports busy when this NPC itself is reserved, because the earlier value
                // is kept by the OR.
                busy = busy || healer.isInUse() || NurseJoyService.isBusyMachine(binding.dimension(), binding.healerPos());
            }
        }
        // The healer position travels as a packed long, which the client turns back into a
        // `BlockPos` via `EditorStatePayload.position()`.
        ServerPlayNetworking.send(player, new EditorStatePayload(
                npc.getId(), binding.enabled(), binding.hasHealer(), binding.dimension(), binding.healerPos().asLong(),
                machinePresent, busy, NurseJoyService.hasPendingLink(player), NurseJoyJsonCodec.encode(binding.document()),
                nurseJoySourcePath(npc)));
    }

    private static String nurseJoySourcePath(LivingEntity npc) {
        CobbleApplyBindingStore.Metadata metadata = CobbleApplyBindingStore.nurseJoyMetadata(npc);
        // A source path is reported only when the metadata follows a source, targets this NPC type
        // and has the expected source kind; otherwise the editor receives an empty string.
        return metadata.followSource() && metadata.matchesTarget("cobblemon_nurse_joy")
                && "cobble_npc:nurse_joy".equals(metadata.sourceKind())
                ? metadata.sourcePath()
                : "";
    }

    /**
     * Apart from the null player check, the arguments are not validated here; the
     * `MappingStatePayload` constructor clamps the duration and distance.
     */
    public static void sendMappingState(ServerPlayer player, boolean active, int entityId, int durationTicks,
                                        int maxMachineDistance) {
        if (player == null) {
            return;
        }
        ServerPlayNetworking.send(player, new MappingStatePayload(active, entityId, durationTicks, maxMachineDistance));
    }

    /** Broadcast a transient animation marker to clients tracking the NPC. */
    public static void sendTreatmentAnimation(LivingEntity npc, boolean active, int startedAtEntityAge) {
        // Only players currently tracking the NPC receive the marker, so clients that do not have
        // the entity loaded never see it.
        if (npc == null) {
            return;
        }
        TreatmentAnimationPayload payload =
                new TreatmentAnimationPayload(npc.getUUID(), active, Math.max(0, startedAtEntityAge));
        for (ServerPlayer player : PlayerLookup.tracking(npc)) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    private static LivingEntity editableNpc(ServerPlayer player, int entityId) {
        // Permission is checked before the entity lookup, so a player without edit rights gets the
        // denial message even for a valid entity id.
        if (!CobbleNpcPermissions.canEdit(player)) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.edit_denied"), true);
            return null;
        }
        // The id is a per-level network id, so only entities in the player's current level can be
        // found.
        net.minecraft.world.entity.Entity entity = player.level().getEntity(entityId);
        // The squared distance limit of 64 means the player must be within 8 blocks of the NPC.
        if (!(entity instanceof LivingEntity npc) || !CobbleNpcActorData.isNpc(npc)
                || entity.isRemoved() || player.distanceToSqr(entity) > 64.0D) {
            player.displayClientMessage(Component.translatable("message.cobble_npc.save_rejected"), true);
            return null;
        }
        return npc;
    }

    /**
     * The encoder and decoder must keep the same field order; the action string is capped at 32
     * characters in both directions.
     */
    public record EditorActionPayload(int entityId, String action, boolean value) implements CustomPacketPayload {
        public static final Type<EditorActionPayload> ID = new Type<>(CobbleNpcMod.id("nursejoy_editor_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, EditorActionPayload> CODEC = new StreamCodec<>() {
            @Override public EditorActionPayload decode(RegistryFriendlyByteBuf buf) {
                return new EditorActionPayload(buf.readVarInt(), buf.readUtf(32), buf.readBoolean());
            }
            @Override public void encode(RegistryFriendlyByteBuf buf, EditorActionPayload payload) {
                buf.writeVarInt(payload.entityId());
                buf.writeUtf(payload.action(), 32);
                buf.writeBoolean(payload.value());
            }
        };
        public EditorActionPayload {
            // Trimming lets padded input such as " unlink " still match a case in `handle`.
            action = action == null ? "" : action.trim();
        }
        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /**
     * The string caps of 128, 65536 and 1024 apply on both sides; `writeUtf` throws when a string
     * exceeds its cap, so an oversized document JSON fails to encode.
     */
    public record EditorStatePayload(int entityId, boolean enabled, boolean linked, String dimension,
                                     long healerPos, boolean machinePresent, boolean busy,
                                     boolean pendingLink, String documentJson, String sourcePath)
            implements CustomPacketPayload {
        public static final Type<EditorStatePayload> ID = new Type<>(CobbleNpcMod.id("nursejoy_editor_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, EditorStatePayload> CODEC = new StreamCodec<>() {
            @Override public EditorStatePayload decode(RegistryFriendlyByteBuf buf) {
                return new EditorStatePayload(buf.readVarInt(), buf.readBoolean(), buf.readBoolean(), buf.readUtf(128),
                        buf.readLong(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readUtf(65536),
                        buf.readUtf(1024));
            }
            @Override public void encode(RegistryFriendlyByteBuf buf, EditorStatePayload p) {
                buf.writeVarInt(p.entityId());
                buf.writeBoolean(p.enabled());
                buf.writeBoolean(p.linked());
                buf.writeUtf(p.dimension(), 128);
                buf.writeLong(p.healerPos());
                buf.writeBoolean(p.machinePresent());
                buf.writeBoolean(p.busy());
                buf.writeBoolean(p.pendingLink());
                buf.writeUtf(p.documentJson(), 65536);
                buf.writeUtf(p.sourcePath(), 1024);
            }
        };
        public EditorStatePayload {
            // Only the dimension is normalized; `documentJson` and `sourcePath` are written as
            // given.
            dimension = dimension == null ? "" : dimension;
        }
        public BlockPos position() { return BlockPos.of(healerPos); }
        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    public record MappingStatePayload(boolean active, int entityId, int durationTicks, int maxMachineDistance) implements CustomPacketPayload {
        public static final Type<MappingStatePayload> ID = new Type<>(CobbleNpcMod.id("nursejoy_mapping_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, MappingStatePayload> CODEC = new StreamCodec<>() {
            @Override public MappingStatePayload decode(RegistryFriendlyByteBuf buf) {
                return new MappingStatePayload(buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
            }
            @Override public void encode(RegistryFriendlyByteBuf buf, MappingStatePayload p) {
                buf.writeBoolean(p.active());
                buf.writeVarInt(p.entityId());
                buf.writeVarInt(p.durationTicks());
                buf.writeVarInt(p.maxMachineDistance());
            }
        };
        /**
         * The compact constructor also runs during decode, so clamping holds for received packets
         * too. For example, 5000 ticks becomes 1200 and -3 becomes 0.
         */
        public MappingStatePayload {
            durationTicks = Math.max(0, Math.min(durationTicks, 1200));
            maxMachineDistance = NurseJoyDocument.clampMachineDistance(maxMachineDistance);
        }
        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /** Transient S2C marker that starts or stops local treatment feedback. */
    public record TreatmentAnimationPayload(UUID npcUuid, boolean active, int startedAtEntityAge)
            implements CustomPacketPayload {
        public static final Type<TreatmentAnimationPayload> ID =
                new Type<>(CobbleNpcMod.id("nursejoy_treatment_animation"));
        public static final StreamCodec<RegistryFriendlyByteBuf, TreatmentAnimationPayload> CODEC =
                new StreamCodec<>() {
                    @Override public TreatmentAnimationPayload decode(RegistryFriendlyByteBuf buf) {
                        return new TreatmentAnimationPayload(
                                buf.readUUID(), buf.readBoolean(), buf.readVarInt());
                    }
                    @Override public void encode(RegistryFriendlyByteBuf buf, TreatmentAnimationPayload payload) {
                        buf.writeUUID(payload.npcUuid());
                        buf.writeBoolean(payload.active());
                        buf.writeVarInt(payload.startedAtEntityAge());
                    }
                };

        /**
         * The constructor runs both when building and when decoding, so a null UUID is replaced
         * before `writeUUID` needs both halves, and a negative age is raised to 0.
         */
        public TreatmentAnimationPayload {
            npcUuid = npcUuid == null ? new UUID(0L, 0L) : npcUuid;
            startedAtEntityAge = Math.max(0, startedAtEntityAge);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }
}
