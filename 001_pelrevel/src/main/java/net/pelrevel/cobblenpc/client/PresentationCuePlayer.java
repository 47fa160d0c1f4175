/*
 * Plays the sound cues of a presentation particle track as its tick advances, keeping each started
 * sound so it can be stopped. tick() should be called with the effect's current tick.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;

import net.pelrevel.cobblenpc.PresentationParticles;
import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays sound cues from a presentation particle track. */
final class PresentationCuePlayer {
    private final ArrayList<SoundInstance> playing = new ArrayList<>();
    private int previous = -1;

    void tick(PresentationParticles effect, int tick) {
        // A tick going backwards, such as on a loop or seek, stops the playing sounds and resets
        // previous so the cues can fire again.
        if (tick < previous) stop();
        for (PresentationParticles.Cue cue : effect.cues) {
            // Skips the tick already processed, so calling again with the same tick doesn't replay
            // its sounds.
            if (!"sound".equals(cue.type) || cue.tick != tick || tick == previous) continue;
            SoundInstance sound = ClientSoundCatalog.play(cue.sound, (float) cue.volume, (float) cue.pitch);
            if (sound != null) playing.add(sound);
        }
        previous = tick;
    }

    void stop() { playing.forEach(ClientSoundCatalog::stop); playing.clear(); previous = -1; }
}
