package net.pelrevel.cobblenpc.platform.network;

import java.util.function.BiConsumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Fabric-source-compatible server networking facade that forwards into the NeoForge bridge.
 */
public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(
            CustomPacketPayload.Type<T> type,
            BiConsumer<T, Context> receiver
    ) {
        NeoForgeNetwork.serverReceiver(type, receiver);
    }

    /**
     * True only while the player is connected and their client negotiated this payload's channel,
     * which is how callers skip payloads a client without the add-on cannot read.
     */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player != null && player.connection != null && player.connection.hasChannel(type);
    }

    /**
     * The payload is silently dropped when the player is null, has no connection, or the remote
     * side did not negotiate this payload's channel. Sending never throws for those cases.
     */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {

        if (player != null
                && player.connection != null
                && player.connection.hasChannel(payload.type())) {

            PacketDistributor.sendToPlayer(
                    player,
                    payload
            );
        }
    }

    /**
     * Carries the authenticated sender. It is built only from a ServerPlayer resolved on receipt.
     */
    public record Context(ServerPlayer player) {

        public MinecraftServer server() {
            return player.getServer();
        }

    }
}
