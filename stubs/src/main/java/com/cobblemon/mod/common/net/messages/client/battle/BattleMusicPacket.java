// Stand-in for Cobblemon's BattleMusicPacket: the battle music a client should play (null stops it).
package com.cobblemon.mod.common.net.messages.client.battle;

import com.cobblemon.mod.common.api.net.NetworkPacket;
import net.minecraft.resources.ResourceLocation;

public class BattleMusicPacket implements NetworkPacket<BattleMusicPacket> {
    private final ResourceLocation music;
    private final float volume;
    private final float pitch;
    private final boolean isPaused;

    public BattleMusicPacket(ResourceLocation music, float volume, float pitch, boolean isPaused) {
        this.music = music;
        this.volume = volume;
        this.pitch = pitch;
        this.isPaused = isPaused;
    }
}
