// Stand-in for Minecraft's ClientPacketListener: the client's side of the play connection; packets and payloads go to a sender the host wires up.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final ClientAdvancements advancements = new ClientAdvancements();
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private final Set<ResourceLocation> channels = new HashSet<>();
    private final Set<ResourceKey<Level>> levels = new HashSet<>();
    /**
     * Until setSender is called, everything sent here is dropped. Minecraft's listener writes its
     * packets to the connection instead.
     */
    private Consumer<Object> sender = message -> {
    };
    private ClientLevel level;
    private CommandDispatcher<SharedSuggestionProvider> commands = new CommandDispatcher<>();
    private final ClientSuggestionProvider suggestionsProvider;

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.suggestionsProvider = new ClientSuggestionProvider(this, minecraft);
    }

    /** The command tree the server sent, used for suggestions. */
    public CommandDispatcher<SharedSuggestionProvider> getCommands() {
        return commands;
    }

    public ClientSuggestionProvider getSuggestionsProvider() {
        return suggestionsProvider;
    }

    /** Where sent packets and payloads go (the loopback to the server in the stand-in host). */
    public void setSender(Consumer<Object> sender) {
        this.sender = sender;
    }

    public Connection getConnection() {
        return connection;
    }

    public void send(Packet<?> packet) {
        sender.accept(packet);
    }

    public void send(CustomPacketPayload payload) {
        sender.accept(payload);
    }

    public void sendCommand(String command) {
        // The command reaches the sender as a plain string with a leading slash. Minecraft sends a
        // serverbound command packet over the connection instead.
        sender.accept("/" + command);
    }

    /** Channels the other side can receive, as negotiated at login. */
    public Set<ResourceLocation> channels() {
        return channels;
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

    public ClientAdvancements getAdvancements() {
        return advancements;
    }

    public Set<ResourceKey<Level>> levels() {
        return levels;
    }

    public ClientLevel getLevel() {
        return level;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfoMap.values();
    }

    public void addPlayerInfo(PlayerInfo info) {
        playerInfoMap.put(info.getId(), info);
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }

    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo info : playerInfoMap.values()) {
            if (info.getName().equals(name)) {
                return info;
            }
        }
        return null;
    }
}
