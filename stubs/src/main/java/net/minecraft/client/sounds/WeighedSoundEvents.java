// Stand-in for Minecraft's WeighedSoundEvents: the sound files one sound event id picks from, with their weights.
package net.minecraft.client.sounds;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class WeighedSoundEvents {
    private final ResourceLocation location;
    private final Component subtitle;
    private final Map<ResourceLocation, Integer> sounds = new LinkedHashMap<>();

    public WeighedSoundEvents(ResourceLocation location, String subtitle) {
        this.location = location;
        this.subtitle = subtitle == null ? null : Component.translatable(subtitle);
    }

    public void addSound(ResourceLocation sound, int weight) {
        sounds.merge(sound, weight, Integer::sum);
    }

    /** The sum of the weights of its sounds; 0 when it has none. */
    public int getWeight() {
        int weight = 0;
        for (int value : sounds.values()) {
            weight += value;
        }
        return weight;
    }

    public ResourceLocation getLocation() {
        return location;
    }
}
