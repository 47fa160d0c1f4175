/*
 * Plays, stops and lists sounds for popups on the client. play resolves a popup's sound id and
 * plays it on the master channel at the listener, then returns the instance so the caller can
 * later pass it to stop. soundIds merges the sound event registry with the sound manager's
 * available sounds into a sorted, immutable, duplicate-free list. Errors are caught, and play then
 * returns null.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.pelrevel.dce.core.popup.PopupSound;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

final class PopupClientSoundPlayer {
    private PopupClientSoundPlayer() {
    }

    static net.minecraft.client.resources.sounds.SoundInstance play(PopupSound sound) {
        // A null sound, a blank id or no local player means no sound and a null result.
        if (sound == null || sound.id().isBlank() || Minecraft.getInstance() == null
                || Minecraft.getInstance().player == null) {
            return null;
        }
        try {
            // parse throws on a malformed id, which the catch below turns into null.
            ResourceLocation id = ResourceLocation.parse(sound.id());
            SoundManager manager = Minecraft.getInstance().getSoundManager();
            // Ids the sound manager has no event for are skipped and return null.
            if (manager == null || manager.getSoundEvent(id) == null) return null;
            // Not looping, no delay, attenuation NONE at offset (0,0,0) and relative to the
            // listener, so the sound has the same volume wherever the player stands.
            var instance = new SimpleSoundInstance(id, SoundSource.MASTER, sound.volume(),
                    sound.pitch(), Minecraft.getInstance().player.getRandom(), false, 0,
                    net.minecraft.client.resources.sounds.SoundInstance.Attenuation.NONE,
                    0.0D, 0.0D, 0.0D, true);
            manager.play(instance);
            return instance;
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    static void stop(net.minecraft.client.resources.sounds.SoundInstance instance) {
        if (instance == null) return;
        try {
            Minecraft minecraft = Minecraft.getInstance();
            SoundManager manager = minecraft == null ? null : minecraft.getSoundManager();
            if (manager != null) manager.stop(instance);
        } catch (RuntimeException | LinkageError ignored) {
            // Sound engine unavailable; nothing to stop.
        }
    }

    static List<String> soundIds() {
        // LinkedHashSet drops ids found in both the registry and the sound manager.
        Set<String> ids = new LinkedHashSet<>();
        BuiltInRegistries.SOUND_EVENT.keySet().stream().filter(Objects::nonNull)
                .map(ResourceLocation::toString).forEach(ids::add);
        try {
            Minecraft minecraft = Minecraft.getInstance();
            SoundManager manager = minecraft == null ? null : minecraft.getSoundManager();
            // The available sounds are held as Object and checked as Iterable, and only
            // ResourceLocation elements are added.
            Object available = manager == null ? null : manager.getAvailableSounds();
            if (available instanceof Iterable<?> iterable) {
                for (Object value : iterable) {
                    if (value instanceof ResourceLocation id) ids.add(id.toString());
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Keep only the registry ids collected so far.
        }
        List<String> result = new ArrayList<>(ids);
        // Sorting the full "namespace:path" strings groups ids by namespace first.
        result.sort(String::compareTo);
        return List.copyOf(result);
    }
}
