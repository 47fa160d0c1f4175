package net.pelrevel.cobblenpc.platform.network;

import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Fabric-source-compatible client networking facade that forwards into the NeoForge bridge. It is
 * the client half of {@link ServerPlayNetworking} and must only be loaded on the client.
 */
public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    /**
     * Receivers must be added before the mod bus fires RegisterPayloadHandlersEvent, like every
     * other declaration in {@link NeoForgeNetwork}. The receiver runs on the network thread, so
     * callers hop to the client thread through {@code context.client().execute(...)}.
     */
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(
            CustomPacketPayload.Type<T> type,
            BiConsumer<T, Context> receiver
    ) {
        NeoForgeNetwork.clientReceiver(type, (payload, context) ->
                receiver.accept(payload, new Context(Minecraft.getInstance())));
    }

    /**
     * True only while connected to a server that negotiated this payload's channel, which is how
     * callers skip requests to a server without the add-on.
     */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && connection.hasChannel(type);
    }

    /**
     * The payload is silently dropped when there is no connection or the server did not negotiate
     * this payload's channel, the same as the server half. Sending never throws for those cases.
     */
    public static void send(CustomPacketPayload payload) {
        if (canSend(payload.type())) {
            PacketDistributor.sendToServer(payload);
        }
    }

    /**
     * Carries the client instance, which is where received payloads are handed to the client
     * thread.
     */
    public record Context(Minecraft client) {
    }
}
