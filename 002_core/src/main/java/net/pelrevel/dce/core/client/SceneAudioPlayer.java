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
import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

/**
 * Starts and stops scene audio clips as timeline time moves. Each clip starts at most once until
 * clear runs; active maps clip id to the playing sound.
 */
@Environment(EnvType.CLIENT)
final class SceneAudioPlayer {
    private final Map<String, Sound> active = new HashMap<>();
    private final Set<String> played = new HashSet<>();
    private double previous = -1.0;

    void update(SceneDocument scene, double time, boolean playing) {
        // Moving backwards, or forward more than 5 seconds between updates, counts as a seek.
        // After a reset previous is -1, so the forward test is skipped.
        final boolean jumped = time < previous || previous >= 0d && time - previous > 5d;
        if (!playing || jumped) {
            clear();
            previous = time;
            // Clips already under way are marked played so they never start partway through. A
            // clip starting exactly at time still plays.
            for (SceneDocument.Clip clip : scene.audio()) {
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
                final String raw = SceneDocument.string(clip.data(), "resource", "", 256);
                final class_2960 id = class_2960.method_12829(raw);
                if (id != null) {
                    sound = new Sound(id, clip);
                    active.put(clip.id(), sound);
                    class_310.method_1551().method_1483().method_4873(sound);
                }
                // Marked even when the resource id does not parse, so a bad id is tried once
                // rather than on every update.
                played.add(clip.id());
            }
            if (sound != null) {
                // Sound turns the envelope into volume in method_16896.
                sound.envelope = (float) SceneTimeline.alpha(clip, time);
            }
        }
        // Stop and drop sounds whose clip is no longer active.
        final Iterator<Map.Entry<String, Sound>> iterator = active.entrySet().iterator();
        while (iterator.hasNext()) {
            final Sound sound = iterator.next().getValue();
            if (!sound.clip.active(time)) {
                class_310.method_1551().method_1483().method_4870(sound);
                iterator.remove();
            }
        }
        previous = time;
    }

    void clear() {
        // Snapshot before clearing. Each stop is caught separately, so one failure does not leave
        // the rest playing.
        final List<Sound> sounds = List.copyOf(active.values());
        active.clear();
        played.clear();
        previous = -1.0;
        for (Sound s : sounds) {
            try {
                class_310.method_1551().method_1483().method_4870(s);
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Sound extends class_1101 {
        final SceneDocument.Clip clip;
        final float gain;
        float envelope = 1f;

        /**
         * Volume is clamped to [0, 4] and pitch to [0.05, 2], both defaulting to 1. field_5442
         * starts at 0 and is set to gain * envelope in method_16896.
         */
        Sound(class_2960 id, SceneDocument.Clip clip) {
            super(class_3414.method_47908(id), class_3419.field_15250, class_5819.method_43047());
            this.clip = clip;
            gain = (float) SceneDocument.number(clip.data(), "volume", 1d, 0d, 4d);
            field_5442 = 0f;
            field_5441 = (float) SceneDocument.number(clip.data(), "pitch", 1d, .05d, 2d);
            field_5446 = SceneDocument.bool(clip.data(), "loop", false);
            field_5451 = 0;
            field_18936 = true;
            field_5440 = class_1113.class_1114.field_5478;
        }

        @Override
        public void method_16896() {
            field_5442 = gain * envelope;
        }

        @Override
        public boolean method_4785() {
            return true;
        }
    }
}
