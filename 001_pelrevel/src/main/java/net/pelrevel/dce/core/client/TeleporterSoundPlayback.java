/*
 * Plays a one-off UI sound on the MASTER source with no distance attenuation and returns the
 * instance, or null when nothing was played.
 */
package net.pelrevel.dce.core.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

final class TeleporterSoundPlayback {
    private TeleporterSoundPlayback() {
    }

    static SoundInstance play(String soundId, float volume, float pitch) {
        Minecraft minecraft = Minecraft.getInstance();
        // Requires a non-blank id, a client instance and a player, whose random source the sound
        // instance uses.
        if (soundId == null || soundId.isBlank() || minecraft == null || minecraft.player == null) return null;
        try {
            // Volume is clamped to 0..4 and pitch to 0.05..2 before the instance is built.
            SoundInstance sound = new SimpleSoundInstance(ResourceLocation.parse(soundId.trim()), SoundSource.MASTER,
                    Math.max(0.0F, Math.min(4.0F, volume)), Math.max(0.05F, Math.min(2.0F, pitch)),
                    minecraft.player.getRandom(), false, 0, SoundInstance.Attenuation.NONE,
                    0.0D, 0.0D, 0.0D, true);
            minecraft.getSoundManager().play(sound);
            return sound;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
