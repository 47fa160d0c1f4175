/*
 * Sends a non-Legacy NPC's profile container to clients as a server-to-client payload carrying the
 * entity id, UUID and NBT. register() must run before any send so the payload type is known.
 */
package net.pelrevel.cobblenpc;

import java.util.UUID;

import net.pelrevel.cobblenpc.platform.network.PayloadTypeRegistry;
import net.pelrevel.cobblenpc.platform.network.PlayerLookup;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Non-Legacy synchronization of the per-entity profile container. */
public final class CobbleNpcActorSync {
    private CobbleNpcActorSync() {}

    public static void register() {
        PayloadTypeRegistry.playS2C().register(Payload.ID, Payload.CODEC);
    }

    public static void send(LivingEntity entity, ServerPlayer viewer) {
        // Legacy and non-NPC entities are skipped here, so callers may pass any living entity.
        if (entity == null || CobbleNpcActorData.legacy(entity) || !CobbleNpcActorData.isNpc(entity)) return;
        Payload payload = new Payload(entity.getId(), entity.getUUID(), CobbleNpcActorData.extra(entity));
        // The payload goes to one player when a viewer is given, otherwise to every player
        // tracking the entity.
        if (viewer != null) ServerPlayNetworking.send(viewer, payload);
        else for (ServerPlayer tracking : PlayerLookup.tracking(entity)) ServerPlayNetworking.send(tracking, payload);
    }

    public record Payload(int entityId, UUID uuid, CompoundTag data) implements CustomPacketPayload {
        public Payload {
            // The tag is copied so later edits to the entity do not change a queued payload. A
            // null tag, such as one from readNbt, becomes an empty one.
            data = data == null ? new CompoundTag() : data.copy();
        }

        public static final CustomPacketPayload.Type<Payload> ID =
                new CustomPacketPayload.Type<>(CobbleNpcMod.id("actor_profiles"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.of(
                (buf, value) -> { buf.writeVarInt(value.entityId()); buf.writeUUID(value.uuid()); buf.writeNbt(value.data()); },
                buf -> new Payload(buf.readVarInt(), buf.readUUID(), buf.readNbt()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
    }
}
