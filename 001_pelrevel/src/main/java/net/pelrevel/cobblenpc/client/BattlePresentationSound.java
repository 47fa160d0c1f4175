/*
 * Thin bridge from presentation audio cues to ClientSoundCatalog: play returns null and plays
 * nothing for a missing or disabled cue, and otherwise passes the cue's sound, volume and pitch
 * through. Stop and the id list delegate directly.
 */
package net.pelrevel.cobblenpc.client;

import java.util.List;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.minecraft.client.resources.sounds.SoundInstance;

final class BattlePresentationSound {
    private BattlePresentationSound() {}

    static SoundInstance play(BattlePresentationData.AudioCue cue) {
        return cue == null || !cue.enabled()
                ? null
                : ClientSoundCatalog.play(cue.sound(), cue.volume(), cue.pitch());
    }

    static void stop(SoundInstance instance) {
        ClientSoundCatalog.stop(instance);
    }

    static List<String> availableSoundIds() {
        return ClientSoundCatalog.availableSoundIds();
    }
}
