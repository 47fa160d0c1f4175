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

    /** Sets the health the server reported; a drop plays the hurt flash, as taking damage does. */
    public void hurtTo(float health) {
        float before = getHealth();
        setHealth(health);
        if (health < before) {
            hurtTime = hurtDuration = 10;
        }
    }

    @Override
    public void playNotifySound(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        clientLevel.playLocalSound(getX(), getY(), getZ(), sound, source, volume, pitch, false);
    }

    @Override
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        clientLevel.playLocalSound(getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch, false);
    }

    @Override
    public int getPermissionLevel() {
        return permissionLevel;
    }
}
