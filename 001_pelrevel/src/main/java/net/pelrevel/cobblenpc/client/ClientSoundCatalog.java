/*
 * Plays a sound, given its id string, through the client sound manager as a non-positional MASTER
 * sound, and lists the sound ids the client knows. play returns the instance so that a caller can
 * later pass it to stop. It returns null, without throwing, when the id does not parse, when the
 * client or manager is absent, when the sound is not registered, or when playback throws. The id
 * list merges registry keys with the sound manager's ids, sorts them, and is kept in two static
 * fields for 15 seconds.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/** Plays sounds by id and lists the sound ids known to the client. */
final class ClientSoundCatalog {
    /**
     * An empty list counts as "no cache", so an empty result is rebuilt on every call.
     */
    private static List<String> cachedIds = List.of();
    private static long cachedAt;

    private ClientSoundCatalog() {
    }

    static SoundInstance play(String soundId, float volume, float pitch) {
        return play(soundId, volume, pitch, false);
    }

    static SoundInstance play(String soundId, float volume, float pitch, boolean looping) {
        // A null id becomes an empty string and ids are trimmed; tryParse yields null for
        // malformed input, which leads to a null return.
        ResourceLocation id = ResourceLocation.tryParse(soundId == null ? "" : soundId.trim());
        Minecraft client = Minecraft.getInstance();
        SoundManager manager = client == null ? null : client.getSoundManager();
        if (id == null || manager == null || manager.getSoundEvent(id) == null) return null;
        try {
            // Volume is clamped to 0..4 and pitch to 0.05..4, with 1 used for non-finite values.
            // NONE attenuation with the relative flag set plays the sound at the listener at full
            // volume.
            SoundInstance sound = new SimpleSoundInstance(id, SoundSource.MASTER,
                    clamp(volume, 0f, 4f, 1f), clamp(pitch, .05f, 4f, 1f),
                    SoundInstance.createUnseededRandom(), looping, 0,
                    SoundInstance.Attenuation.NONE, 0, 0, 0, true);
            manager.play(sound);
            return sound;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    static void stop(SoundInstance sound) {
        if (sound == null) return;
        Minecraft client = Minecraft.getInstance();
        if (client == null) return;
        try {
            client.getSoundManager().stop(sound);
        } catch (RuntimeException ignored) {
        }
    }

    static List<String> availableSoundIds() {
        long now = System.currentTimeMillis();
        // Reuses the cached list while it is non-empty and younger than 15 seconds.
        if (!cachedIds.isEmpty() && now - cachedAt < 15_000L) return cachedIds;
        // The LinkedHashSet drops ids that appear in both the registry and the sound manager.
        var ids = new LinkedHashSet<String>();
        try {
            BuiltInRegistries.SOUND_EVENT.keySet().forEach(id -> ids.add(id.toString()));
        } catch (RuntimeException ignored) {
        }
        Minecraft client = Minecraft.getInstance();
        try {
            if (client != null) client.getSoundManager().getAvailableSounds()
                    .forEach(id -> ids.add(id.toString()));
        } catch (RuntimeException ignored) {
        }
        var sorted = new ArrayList<>(ids);
        Collections.sort(sorted);
        cachedIds = List.copyOf(sorted);
        cachedAt = now;
        return cachedIds;
    }

    /**
     * A non-finite value is replaced by the fallback before clamping: NaN with fallback 1 gives 1,
     * and 10 with max 4 gives 4.
     */
    private static float clamp(float value, float min, float max, float fallback) {
        float result = Float.isFinite(value) ? value : fallback;
        return Math.max(min, Math.min(max, result));
    }
}
