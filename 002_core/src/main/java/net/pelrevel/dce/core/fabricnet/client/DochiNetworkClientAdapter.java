package net.pelrevel.dce.core.fabricnet.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.pelrevel.dce.core.fabricnet.DochiNetworkRegistry;
import net.pelrevel.dce.core.fabricnet.simple.DochiNetChannel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

@Environment(EnvType.CLIENT)
public final class DochiNetworkClientAdapter {
    private static boolean initialized;

    private DochiNetworkClientAdapter() {}

    /**
     * Runs at most once, because initialized is set only at the end. Freezing comes first so no
     * channel can be added after receivers are bound. An empty registry throws, and it throws
     * again on every later call.
     */
    public static synchronized void initialize() {
        if (initialized) return;
        var channels = DochiNetworkRegistry.freezeForClientRegistration();
        if (channels.isEmpty()) {
            throw new IllegalStateException(
                    "DRM client networking initialized before any common channels were created");
        }
        // Channels send through this bridge and never call ClientPlayNetworking themselves.
        DochiNetChannel.installClientPacketSender(new DochiNetChannel.ClientPacketSender() {
            @Override
            public boolean canSend(CustomPacketPayload.Type<?> type) {
                return ClientPlayNetworking.canSend(type);
            }

            @Override
            public void send(CustomPacketPayload payload) {
                ClientPlayNetworking.send(payload);
            }
        });

        for (var channel : channels) {
            var handshakeRegistered = ClientPlayNetworking.registerGlobalReceiver(
                    channel.serverHelloType(),
                    (packet, context) -> {
                        var payload = (DochiNetChannel.ProtocolPayload) packet;
                        if (!channel.acceptServerHello(payload.protocol())) {
                            disconnect(context, "DRM protocol mismatch for " + channel.baseId()
                                    + ": client=" + channel.protocol() + ", server=" + payload.protocol());
                            return;
                        }
                        // The session is cleared so an accepted hello without a sent ack leaves no
                        // client state behind.
                        if (!ClientPlayNetworking.canSend(channel.clientAckType())) {
                            channel.clearClientSession();
                            disconnect(context, "Server cannot receive DRM protocol acknowledgement "
                                    + channel.clientAckType().id());
                            return;
                        }
                        ClientPlayNetworking.send(channel.newClientAckPayload());
                    });
            if (!handshakeRegistered) {
                throw new IllegalStateException("Duplicate client handshake receiver for "
                        + channel.serverHelloType().id());
            }
            channel.registerClientReceivers((type, receiver) ->
                    ClientPlayNetworking.registerGlobalReceiver(type, (packet, context) -> {
                        var payload = (DochiNetChannel.Payload) packet;
                        // Payload work is scheduled on the client's executor, not run on the
                        // network thread.
                        receiver.accept(payload, context.client()::execute);
                    }));
        }
        // Sessions are reset both when a connection starts and when it ends, so no handshake state
        // carries over between servers.
        ClientPlayConnectionEvents.INIT.register((handler, client) -> {
            for (var channel : channels) channel.clearClientSession();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            for (var channel : channels) channel.clearClientSession();
        });
        initialized = true;
    }

    /**
     * With a connection present (getConnection non-null), it is closed with the reason. Without one,
     * this throws so the failure cannot pass silently.
     */
    private static void disconnect(ClientPlayNetworking.Context context, String reason) {
        if (context.client().getConnection() != null) {
            context.client().getConnection().getConnection().disconnect(Component.literal(reason));
            return;
        }
        throw new IllegalStateException(reason);
    }
}
