/*
 * Plays a looping ride sound that follows a bike's position. Each tick it eases volume toward a
 * speed-based target, raises pitch with speed, and stops once the sound has faded out or the
 * bike's level is no longer the client's level.
 */
package net.pelrevel.cobblenpc.client.bike;

import net.pelrevel.cobblenpc.bike.CobblebikeEntity;
import net.pelrevel.cobblenpc.bike.CobblebikeSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

public final class CobblebikeRideSound extends AbstractTickableSoundInstance {
    private final CobblebikeEntity bike;

    public CobblebikeRideSound(CobblebikeEntity bike) {
        super(CobblebikeSounds.loop(bike.style()), SoundSource.NEUTRAL, bike.getRandom());
        this.bike = bike;
        this.looping = true;
        // Playback starts quiet and tick eases it toward the target.
        this.volume = 0.12F;
        updatePosition();
    }

    public static boolean shouldPlay(CobblebikeEntity bike) {
        // Below 0.012 speed, or for a silent bike, the target volume is zero.
        return !bike.isSilent() && bike.clientRideSpeed() >= 0.012F;
    }

    @Override
    public void tick() {
        if (bike.level() != Minecraft.getInstance().level) {
            stop();
            return;
        }
        float targetVolume = 0.0F;
        if (!bike.isRemoved()) {
            updatePosition();
            if (shouldPlay(bike)) {
                float speed = bike.clientRideSpeed();
                // E.g. speed 0.1 gives volume 0.48 and pitch 0.915.
                targetVolume = Math.clamp(0.28F + speed * 2.0F, 0.28F, 0.95F);
                pitch = Math.clamp(0.85F + speed * 0.65F, 0.85F, 1.2F);
            }
        }
        // Moves 40% toward the target per tick; from 0.28 it drops below 0.02 after six silent
        // ticks and stops.
        volume = Mth.lerp(0.4F, volume, targetVolume);
        if (targetVolume == 0.0F && volume < 0.02F) stop();
    }

    private void updatePosition() {
        x = bike.getX();
        y = bike.getY();
        z = bike.getZ();
    }
}
