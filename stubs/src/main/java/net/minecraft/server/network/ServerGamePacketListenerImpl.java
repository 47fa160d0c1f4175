// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; records what is sent.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<Object> sent = new ArrayList<>();
    /** Payload channels the other side said it accepts; the stand-in loader fills this. */
    private final Set<ResourceLocation> channels = new HashSet<>();
    private Consumer<Object> sink = ignored -> { };
    private Component disconnectReason;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void setSink(Consumer<Object> value) {
        this.sink = value;
    }

    public void send(Packet<?> packet) {
        // Recorded and handed to the sink; nothing goes over a network.
        sent.add(packet);
        sink.accept(packet);
    }

    public void send(CustomPacketPayload payload) {
        sent.add(payload);
        sink.accept(payload);
    }

    public void addChannel(ResourceLocation channel) {
        channels.add(channel);
    }

    public boolean hasChannel(ResourceLocation channel) {
        return channels.contains(channel);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return hasChannel(type.id());
    }

    public boolean hasChannel(CustomPacketPayload payload) {
        return hasChannel(payload.type());
    }

    public void disconnect(Component reason) {
        // Keeps the reason and removes the player from the list at once; no disconnect packet is
        // sent.
        this.disconnectReason = reason;
        player.getServer().getPlayerList().remove(player);
    }
}
