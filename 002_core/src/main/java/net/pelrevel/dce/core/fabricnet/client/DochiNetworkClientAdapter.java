/*
 * Sets up client networking once: it freezes the channel registry, installs a bridge that channels
 * use to send to the server, and registers each channel's handshake and payload receivers. In the
 * handshake, a server hello is checked against the channel's acceptance rule and answered with an
 * acknowledgement, but only if the connected server can receive that payload type. On a rejected
 * hello or a missing acknowledgement type the client disconnects with a reason. Client sessions
 * are cleared when logging in and when logging out.
 */
package net.pelrevel.dce.core.fabricnet.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.fabricnet.DochiNetworkRegistry;
import net.pelrevel.dce.core.fabricnet.simple.DochiNetChannel;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

@Environment(EnvType.CLIENT)
public final class DochiNetworkClientAdapter {
    private static boolean initialized;

    private DochiNetworkClientAdapter() {}

    /**
     * The flag is set only after every step succeeds, so an exception here leaves it false; once
     * set, later calls return at once.
     */
    public static synchronized void initialize() {
        if (initialized) return;
        // Freezing first means no channel can be created after its receivers should have been
        // registered.
        var channels = DochiNetworkRegistry.freezeForClientRegistration();
        if (channels.isEmpty()) {
            throw new IllegalStateException(
                    "DRM client networking initialized before any common channels were created");
        }
        // Channels send through this bridge and never call PacketDistributor themselves.
        DochiNetChannel.installClientPacketSender(new DochiNetChannel.ClientPacketSender() {
            @Override
            public boolean canSend(CustomPacketPayload.Type<?> type) {
                return DochiNetworkClientAdapter.canSend(type);
            }

            @Override
            public void send(CustomPacketPayload payload) {
                PacketDistributor.sendToServer(payload);
            }
        });

        for (var channel : channels) {
            var handshakeRegistered = channel.registerClientReceiver(
                    channel.serverHelloType(),
                    (packet, context) -> {
                        // The cast assumes payloads arriving under serverHelloType are
                        // ProtocolPayload instances.
                        var payload = (DochiNetChannel.ProtocolPayload) packet;
                        // With client protocol "2" and a server hello of "3" that the channel
                        // rejects, the reason reads "client=2, server=3".
                        if (!channel.acceptServerHello(payload.protocol())) {
                            disconnect("DRM protocol mismatch for " + channel.baseId()
                                    + ": client=" + channel.protocol() + ", server=" + payload.protocol());
                            return;
                        }
                        // The acknowledgement is sent only when the server has registered its
                        // type; otherwise this channel's client session is cleared and the
                        // connection dropped.
                        if (!canSend(channel.clientAckType())) {
                            channel.clearClientSession();
                            disconnect("Server cannot receive DRM protocol acknowledgement "
                                    + channel.clientAckType().id());
                            return;
                        }
                        PacketDistributor.sendToServer(channel.newClientAckPayload());
                    });
            // A false return is treated as a second receiver for the same type and aborts setup.
            if (!handshakeRegistered) {
                throw new IllegalStateException("Duplicate client handshake receiver for "
                        + channel.serverHelloType().id());
            }
            // Each payload type the channel reports gets a wrapper that casts to Payload and gives
            // the receiver the context's scheduler.
            channel.registerClientReceivers((type, receiver) ->
                    channel.registerClientReceiver(type, (packet, context) -> {
                        var payload = (DochiNetChannel.Payload) packet;
                        // Payload work is scheduled on the client's main thread, not run on the
                        // network thread.
                        receiver.accept(payload, context::enqueueWork);
                    }));
        }
        // Clearing on both login and logout keeps session state from one server out of the next.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> {
            for (var channel : channels) channel.clearClientSession();
        });
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            for (var channel : channels) channel.clearClientSession();
        });
        initialized = true;
    }

    /**
     * True only while connected to a server that registered the payload type.
     */
    private static boolean canSend(CustomPacketPayload.Type<?> type) {
        var connection = Minecraft.getInstance().getConnection();
        // getConnection is null when not connected, so nothing can be sent from, for example, the
        // title screen.
        return connection != null && connection.hasChannel(type);
    }

    /**
     * With a connection present (getConnection non-null), it is closed with the reason. Without one,
     * this throws so the failure cannot pass silently.
     */
    private static void disconnect(String reason) {
        var client = Minecraft.getInstance();
        if (client.getConnection() != null) {
            // The outer call gets the client's packet listener and the inner one its underlying
            // connection, which is the object actually closed.
            client.getConnection().getConnection().disconnect(Component.literal(reason));
            return;
        }
        throw new IllegalStateException(reason);
    }
}
