// Stand-in for Minecraft's ClientSuggestionProvider: the command source the client suggests commands with.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.SharedSuggestionProvider;

public class ClientSuggestionProvider implements SharedSuggestionProvider {
    private final ClientPacketListener connection;
    private final Minecraft minecraft;

    public ClientSuggestionProvider(ClientPacketListener connection, Minecraft minecraft) {
        this.connection = connection;
        this.minecraft = minecraft;
    }

    @Override
    public boolean hasPermission(int level) {
        // With no player, this gives false even for level 0. Minecraft allows level 0 in that
        // case.
        return minecraft.player != null && minecraft.player.hasPermissions(level);
    }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        List<String> names = new ArrayList<>();
        for (PlayerInfo info : connection.getOnlinePlayers()) {
            names.add(info.getName());
        }
        return names;
    }
}
