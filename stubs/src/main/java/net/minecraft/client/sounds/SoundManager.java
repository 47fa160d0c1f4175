// Stand-in for Minecraft's SoundManager: records what is played and which sounds are still active; no audio.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();
    private final List<SoundInstance> history = new ArrayList<>();
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new LinkedHashMap<>();

    /** Adds a sound event as read from a sounds.json (the resource reload does this). */
    public synchronized void register(WeighedSoundEvents events) {
        registry.put(events.getLocation(), events);
    }

    public synchronized Collection<ResourceLocation> getAvailableSounds() {
        return List.copyOf(registry.keySet());
    }

    public synchronized WeighedSoundEvents getSoundEvent(ResourceLocation id) {
        return registry.get(id);
    }

    public synchronized void play(SoundInstance sound) {
        playing.add(sound);
        history.add(sound);
    }

    public synchronized void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public synchronized void stop() {
        playing.clear();
    }

    public synchronized void stop(ResourceLocation id, SoundSource source) {
        playing.removeIf(sound -> (id == null || id.equals(sound.getLocation())) && (source == null || source == sound.getSource()));
    }

    public synchronized boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** Ticks tickable sounds and drops the ones that stopped. */
    public synchronized void tick(boolean paused) {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) {
                    playing.remove(sound);
                }
            }
        }
    }

    /** Every sound played so far, oldest first. */
    public synchronized List<SoundInstance> playedSounds() {
        return List.copyOf(history);
    }
}
