/*
 * Defines the packets for the hand-in screen. The server sends OpenPayload with a session token
 * and the eligible party members, and the client replies with ConfirmPayload carrying the index it
 * chose. registerServer registers both payload types and limits confirm requests per player
 * through a shared ServerRequestBudget. Accepted requests go to PokemonDeliveryQuest.confirm on
 * the server thread, and a disconnect clears both the player's budget and their pending session.
 */
package net.pelrevel.cobblenpc.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.platform.network.PayloadTypeRegistry;
import net.pelrevel.cobblenpc.platform.network.ServerPlayConnectionEvents;
import net.pelrevel.cobblenpc.platform.network.ServerPlayNetworking;
import net.pelrevel.dce.core.network.ServerRequestBudget;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PokemonDeliveryNetworking {

    /**
     * One budget for all players, kept per player UUID by tryAcquire and clear.
     */
    private static final ServerRequestBudget REQUESTS =
            new ServerRequestBudget(5_000_000_000L, 12, 12L, 256);

    private PokemonDeliveryNetworking() {}

    static void registerServer() {
        PayloadTypeRegistry.playS2C().register(OpenPayload.ID, OpenPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ConfirmPayload.ID, ConfirmPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(ConfirmPayload.ID, (payload, context) -> {
            // Each confirm costs one unit, and requests over budget are dropped without a reply.
            if (!REQUESTS.tryAcquire(context.player().getUUID(), 1L)) return;
            // Moved to the server thread because confirm reads the party and the static session
            // map.
            context.server().execute(() -> PokemonDeliveryQuest.confirm(context.player(), payload));
        });
        // Without this, a pending session and budget entry would stay behind after the player
        // leaves.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID player = handler.player.getUUID();
            REQUESTS.clear(player);
            PokemonDeliveryQuest.forget(player);
        });
    }

    static void sendOpen(ServerPlayer player, OpenPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }

    /**
     * Slot is the 1-based party slot shown to the player; selection uses the list index instead.
     */
    public record Candidate(int slot, String nickname, int level, boolean shiny) {}

    public record OpenPayload(UUID token, String species, List<Candidate> candidates) implements CustomPacketPayload {
        public static final Type<OpenPayload> ID = new Type<>(CobbleNpcMod.id("pokemon_delivery_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = new StreamCodec<>() {
            @Override
            public OpenPayload decode(RegistryFriendlyByteBuf buf) {
                UUID token = buf.readUUID();
                String species = buf.readUtf(256);
                // Rejects empty lists and more than six entries, the size of a party.
                int size = buf.readUnsignedByte();
                if (size < 1 || size > 6) throw new IllegalArgumentException("Invalid party selection size");
                List<Candidate> entries = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    // Fields are read in the same order encode writes them; a nickname over 128
                    // characters fails the read.
                    entries.add(new Candidate(buf.readUnsignedByte(), buf.readUtf(128),
                            buf.readVarInt(), buf.readBoolean()));
                }
                return new OpenPayload(token, species, entries);
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, OpenPayload payload) {
                buf.writeUUID(payload.token());
                buf.writeUtf(payload.species(), 256);
                // writeByte keeps only the low 8 bits, which fits the 1-to-6 range that decode
                // accepts.
                buf.writeByte(payload.candidates().size());
                for (Candidate entry : payload.candidates()) {
                    buf.writeByte(entry.slot());
                    buf.writeUtf(entry.nickname(), 128);
                    buf.writeVarInt(entry.level());
                    buf.writeBoolean(entry.shiny());
                }
            }
        };

        public OpenPayload {
            // Stores an unmodifiable copy, so later changes to the caller's list do not reach the
            // payload.
            candidates = List.copyOf(candidates);
        }

        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }

    /**
     * Choice indexes the session's offered list and is not a party slot.
     */
    public record ConfirmPayload(UUID token, int choice) implements CustomPacketPayload {
        public static final Type<ConfirmPayload> ID = new Type<>(CobbleNpcMod.id("pokemon_delivery_confirm"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ConfirmPayload> CODEC = new StreamCodec<>() {
            @Override
            public ConfirmPayload decode(RegistryFriendlyByteBuf buf) {
                // An unsigned byte gives 0 to 255; confirm checks it against the offered count.
                return new ConfirmPayload(buf.readUUID(), buf.readUnsignedByte());
            }
            @Override
            public void encode(RegistryFriendlyByteBuf buf, ConfirmPayload payload) {
                buf.writeUUID(payload.token());
                buf.writeByte(payload.choice());
            }
        };
        @Override public Type<? extends CustomPacketPayload> type() { return ID; }
    }
}
