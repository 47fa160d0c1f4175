// Stand-in for Cobblemon's RenderContext: typed key/value state handed to models while rendering.
package com.cobblemon.mod.common.client.render.models.blockbench.repository;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class RenderContext {
    public static final Companion Companion = new Companion();

    public record Key<T>(String name) {
    }

    private final Map<Key<?>, Object> values = new HashMap<>();

    public <T> void put(Key<T> key, T value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T request(Key<T> key) {
        return (T) values.get(key);
    }

    public static final class Companion {
        private static final Key<Object> POSABLE_STATE = new Key<>("posable_state");
        private static final Key<Set<String>> ASPECTS = new Key<>("aspects");
        private static final Key<Float> SCALE = new Key<>("scale");
        private static final Key<Boolean> DO_QUIRKS = new Key<>("do_quirks");
        private static final Key<ResourceLocation> SPECIES = new Key<>("species");
        private static final Key<ResourceLocation> TEXTURE = new Key<>("texture");

        private Companion() {
        }

        public Key<Object> getPOSABLE_STATE() {
            return POSABLE_STATE;
        }

        public Key<Set<String>> getASPECTS() {
            return ASPECTS;
        }

        public Key<Float> getSCALE() {
            return SCALE;
        }

        public Key<Boolean> getDO_QUIRKS() {
            return DO_QUIRKS;
        }

        public Key<ResourceLocation> getSPECIES() {
            return SPECIES;
        }

        public Key<ResourceLocation> getTEXTURE() {
            return TEXTURE;
        }
    }
}
