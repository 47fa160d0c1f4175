package net.pelrevel.dce.core.npcmodel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GeckoLib models that ship with the mod, offered first in the editor's model picker and used
 * when the GeckoLib renderer is chosen before any model. Each preset names its geometry,
 * animation and texture resources and the clip it plays for each behavior.
 */
public final class NpcBundledModelCatalog {
    private static final List<Preset> PRESETS = List.of(
            new Preset(
                    "Default Zombie",
                    "cobble_npc_core:geo/default_zombie.geo.json",
                    "cobble_npc_core:animations/default_zombie.animation.json",
                    "minecraft:textures/entity/zombie/zombie.png",
                    Map.of(
                            "idle", "animation.default_zombie.idle",
                            "walk", "animation.default_zombie.walk",
                            "attack", "animation.default_zombie.attack",
                            "hurt", "animation.default_zombie.hurt",
                            "death", "animation.default_zombie.death")));

    private NpcBundledModelCatalog() {
    }

    /** Never empty: the first preset is the default GeckoLib model. */
    public static List<Preset> all() {
        return PRESETS;
    }

    /** Geometry path to texture id, for drawing a bundled model that has no skin of its own. */
    public static Map<String, String> textureMappings() {
        Map<String, String> mappings = new LinkedHashMap<>();
        for (Preset preset : PRESETS) {
            if (!preset.textureId().isBlank()) mappings.put(preset.modelPath(), preset.textureId());
        }
        return Map.copyOf(mappings);
    }

    /**
     * One bundled model. fallbackName is shown when no translation names it; clips maps behavior
     * ids to clip names inside the animation file.
     */
    public record Preset(String fallbackName, String modelPath, String animationPath, String textureId,
                         Map<String, String> clips) {
        public Preset {
            clips = Map.copyOf(clips);
        }

        /** Every texture the preset can use; pickers list them next to resource-pack textures. */
        public List<String> textureIds() {
            return textureId.isBlank() ? List.of() : List.of(textureId);
        }

        /**
         * Binds the preset's clips and resets the scale. Behaviors the preset has no clip for keep
         * their bindings.
         */
        public void applyTo(NpcModelSettings settings) {
            settings.assetScale = 1.0;
            // Behavior order is fixed, so the saved JSON does not depend on map iteration order.
            for (String behavior : List.of("idle", "walk", "sprint", "attack", "hurt", "death")) {
                String clip = clips.get(behavior);
                if (clip != null) settings.setClip(behavior, clip);
            }
        }
    }
}
