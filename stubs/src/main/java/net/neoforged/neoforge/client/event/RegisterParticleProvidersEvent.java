// Stand-in for NeoForge's RegisterParticleProvidersEvent: mod-bus event collecting a particle provider factory per particle type.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterParticleProvidersEvent extends Event implements IModBusEvent {
    private final Map<ParticleType<?>, Function<SpriteSet, ? extends ParticleProvider<?>>> spriteSets = new LinkedHashMap<>();

    /** Registers a provider made from the particle's sprite set once its sprites are loaded. */
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type,
            Function<SpriteSet, ParticleProvider<T>> registration) {
        spriteSets.put(type, registration);
    }

    public Map<ParticleType<?>, Function<SpriteSet, ? extends ParticleProvider<?>>> getSpriteSets() {
        return Collections.unmodifiableMap(spriteSets);
    }
}
