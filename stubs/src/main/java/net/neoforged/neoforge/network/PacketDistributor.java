// Stand-in for NeoForge's PacketDistributor: sends payloads to the server or to players, here through the in-JVM loopback.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        PayloadLoopback.toServer(payload);
        for (CustomPacketPayload more : payloads) {
            PayloadLoopback.toServer(more);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        PayloadLoopback.toClient(player, payload);
        for (CustomPacketPayload more : payloads) {
            PayloadLoopback.toClient(player, more);
        }
    }
}
