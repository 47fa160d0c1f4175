/*
 * Plays the mod's DRM interface sounds through the client sound manager. Playback is skipped when
 * the UI style setting turns sounds off, or when no manager or sound event is available.
 */
package net.pelrevel.dce.core.client;

import net.pelrevel.dce.core.DochiGameEditorSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;

final class DrmUiSounds {

    private DrmUiSounds() {
    }

    static void playOpen() {
        play(currentSoundManager(), DochiGameEditorSounds.DRM_OPEN.get());
    }

    static void playButtonClick() {
        playButtonClick(currentSoundManager());
    }

    /**
     * Overload for callers that already hold a SoundManager, so the client lookup is skipped.
     */
    static void playButtonClick(SoundManager manager) {
        play(manager, DochiGameEditorSounds.DRM_BUTTON_CLICK.get());
    }

    private static SoundManager currentSoundManager() {
        Minecraft client = Minecraft.getInstance();
        // Yields null when there is no client instance, and play then stays silent.
        return client == null ? null : client.getSoundManager();
    }

    private static void play(SoundManager manager, SoundEvent sound) {
        // The sounds setting is checked on every call, so toggling it takes effect on the next
        // sound.
        if (!ClientUiStyleSettings.soundsEnabled() || manager == null || sound == null) {
            return;
        }
        // Non-positional UI sound at normal pitch and full volume.
        manager.play(SimpleSoundInstance.forUI(sound, 1.0f, 1.0f));
    }
}
