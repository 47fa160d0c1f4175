// Stand-in for Minecraft's PlayerList: the connected players by UUID and name.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> playersByUuid = new LinkedHashMap<>();
    /**
     * Fixed at 10 with no setter, where Minecraft's PlayerList has a setter for the view distance.
     */
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Creates a player in the overworld at its spawn and adds it to the list and the level. */
    public ServerPlayer placeNewPlayer(GameProfile profile) {
        // Creates the player here, unlike Minecraft, whose placeNewPlayer takes a connection and a
        // player made elsewhere.
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, profile);
        playersByUuid.put(player.getUUID(), player);
        level.addPlayer(player);
        return player;
    }

    public void remove(ServerPlayer player) {
        playersByUuid.remove(player.getUUID(), player);
        player.disconnect();
        player.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    public List<ServerPlayer> getPlayers() {
        return new ArrayList<>(playersByUuid.values());
    }

    public ServerPlayer getPlayer(UUID uuid) {
        return playersByUuid.get(uuid);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : playersByUuid.values()) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public String[] getPlayerNamesArray() {
        return playersByUuid.values().stream().map(player -> player.getGameProfile().getName()).toArray(String[]::new);
    }

    public void op(GameProfile profile) {
        server.op(profile.getId(), server.getOperatorUserPermissionLevel());
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : getPlayers()) {
            player.sendSystemMessage(message, overlay);
        }
    }

    public int getViewDistance() {
        return viewDistance;
    }
}
