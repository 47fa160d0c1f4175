/*
 * Keeps scene audio clips in step with the timeline time that the caller passes on each update. A
 * clip's sound starts when the clip becomes active, and its volume follows the clip's fade
 * envelope on every update. The sound is stopped once the clip is no longer active. The active map
 * and the played set are keyed by clip id, so a clip starts at most once until clear runs. Pausing
 * or seeking clears everything, and clips already underway at the new time are marked played so
 * they are not started partway through.
 */
package net.pelrevel.dce.core.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.scene.SceneDocument;
import net.pelrevel.dce.core.scene.SceneTimeline;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

@Environment(EnvType.CLIENT)
final class SceneAudioPlayer {
    private final Map<String, Sound> active = new HashMap<>();
    /**
     * Clip ids started or deliberately skipped since the last clear; an id in here is not started
     * again.
     */
    private final Set<String> played = new HashSet<>();
    /**
     * Scene time of the last update, or -1 when there is none, which turns off the forward-jump
     * check on the next call.
     */
    private double previous = -1.0;

    void update(SceneDocument scene, double time, boolean playing) {
        // A jump is any backwards move or a forward move of more than 5 seconds, for example 12.0
        // after 6.5; steady playback steps stay below that.
        final boolean jumped = time < previous || previous >= 0d && time - previous > 5d;
        if (!playing || jumped) {
            clear();
            previous = time;
            for (SceneDocument.Clip clip : scene.audio()) {
                // The strict < means a clip starting exactly at the new time still plays. After a
                // seek to 10, a clip starting at 10 plays, while one that started at 8 and is
                // still active stays silent.
                if (clip.start() < time && clip.active(time)) {
                    played.add(clip.id());
                }
            }
            if (!playing) {
                return;
            }
        }
        for (SceneDocument.Clip clip : scene.audio()) {
            if (!clip.active(time)) {
                continue;
            }
            Sound sound = active.get(clip.id());
            if (sound == null && !played.contains(clip.id())) {
                // An unparsable resource still marks the clip played below, so it is not parsed
                // again on every update.
                final String raw = SceneDocument.string(clip.data(), "resource", "", 256);
                final ResourceLocation id = ResourceLocation.tryParse(raw);
                if (id != null) {
                    sound = new Sound(id, clip);
                    active.put(clip.id(), sound);
                    Minecraft.getInstance().getSoundManager().play(sound);
                }
                played.add(clip.id());
            }
            if (sound != null) {
                // Sound turns the envelope into volume in tick.
                sound.envelope = (float) SceneTimeline.alpha(clip, time);
            }
        }
        final Iterator<Map.Entry<String, Sound>> iterator = active.entrySet().iterator();
        while (iterator.hasNext()) {
            final Sound sound = iterator.next().getValue();
            if (!sound.clip.active(time)) {
                // Stops sounds whose clips have ended; removing through the iterator keeps the map
                // valid during the loop.
                Minecraft.getInstance().getSoundManager().stop(sound);
                iterator.remove();
            }
        }
        previous = time;
    }

    void clear() {
        // Copies the sounds before clearing so the state ends empty even if a stop call throws.
        // Each failure is ignored so the remaining sounds still stop.
        final List<Sound> sounds = List.copyOf(active.values());
        active.clear();
        played.clear();
        previous = -1.0;
        for (Sound s : sounds) {
            try {
                Minecraft.getInstance().getSoundManager().stop(s);
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Sound extends AbstractTickableSoundInstance {
        final SceneDocument.Clip clip;
        final float gain;
        float envelope = 1f;

        /**
         * Volume is clamped to [0, 4] and pitch to [0.05, 2], both defaulting to 1. volume
         * starts at 0 and is set to gain * envelope in tick.
         */
        Sound(ResourceLocation id, SceneDocument.Clip clip) {
            super(SoundEvent.createVariableRangeEvent(id), SoundSource.MASTER, RandomSource.create());
            this.clip = clip;
            gain = (float) SceneDocument.number(clip.data(), "volume", 1d, 0d, 4d);
            volume = 0f;
            pitch = (float) SceneDocument.number(clip.data(), "pitch", 1d, .05d, 2d);
            looping = SceneDocument.bool(clip.data(), "loop", false);
            delay = 0;
            // A relative position with no attenuation keeps loudness independent of where the
            // listener stands.
            relative = true;
            attenuation = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void tick() {
            volume = gain * envelope;
        }

        /**
         * Lets the sound engine start the sound while its initial volume is 0, before the first
         * tick applies the gain.
         */
        @Override
        public boolean canStartSilent() {
            return true;
        }
    }
}
