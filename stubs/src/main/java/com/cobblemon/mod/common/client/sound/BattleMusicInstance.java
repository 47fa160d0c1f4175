// Stand-in for Cobblemon's BattleMusicInstance: looping battle music that can be faded out.
package com.cobblemon.mod.common.client.sound;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class BattleMusicInstance extends AbstractTickableSoundInstance {
    /** Volume lost per tick while fading: a second to silence from full volume. */
    private static final float FADE_STEP = 0.05F;

    private boolean fading;

    public BattleMusicInstance(SoundEvent sound, float volume, float pitch) {
        super(sound, SoundSource.MUSIC, SoundInstance.createUnseededRandom());
        this.volume = volume;
        this.pitch = pitch;
        this.looping = true;
        this.relative = true;
        this.attenuation = Attenuation.NONE;
    }

    /** Starts fading the music out; it stops once silent. */
    public void setFade() {
        fading = true;
    }

    @Override
    public void tick() {
        if (!fading) return;
        volume = Math.max(0F, volume - FADE_STEP);
        if (volume == 0F) stop();
    }
}
