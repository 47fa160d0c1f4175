// Stand-in for Minecraft's MultiPlayerGameMode: the client's game-mode controller for the local player.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }
}
