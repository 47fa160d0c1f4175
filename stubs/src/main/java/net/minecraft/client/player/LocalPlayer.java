// Stand-in for Minecraft's LocalPlayer: the client's own player, with its connection and movement input.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public Input input;
    private int permissionLevel;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, com.mojang.authlib.GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    /** The operator level the server reported for this player. */
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    @Override
    public int getPermissionLevel() {
        return permissionLevel;
    }
}
