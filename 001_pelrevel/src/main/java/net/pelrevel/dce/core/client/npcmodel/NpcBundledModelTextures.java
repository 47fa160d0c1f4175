/*
 * Maps bundled NPC model paths to texture locations. The table is built once at class load from
 * the catalog's texture mappings, and keys and lookups are normalized the same way. Paths
 * therefore match regardless of case, backslashes or surrounding spaces, and an unknown path
 * resolves to null.
 */
package net.pelrevel.dce.core.client.npcmodel;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.pelrevel.dce.core.npcmodel.NpcBundledModelCatalog;
import net.minecraft.resources.ResourceLocation;

/** Texture lookup for bundled NPC models, keyed by normalized model path. */
public final class NpcBundledModelTextures {
    private static final Map<String, ResourceLocation> TEXTURES = createTextures();

    private NpcBundledModelTextures() {
    }

    public static ResourceLocation resolve(String modelPath) {
        return TEXTURES.get(normalize(modelPath));
    }

    private static Map<String, ResourceLocation> createTextures() {
        Map<String, ResourceLocation> textures = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : NpcBundledModelCatalog.textureMappings().entrySet()) {
            // Keys that collide after normalization keep the last mapping, since put overwrites.
            textures.put(normalize(entry.getKey()), ResourceLocation.parse(entry.getValue()));
        }
        return Map.copyOf(textures);
    }

    private static String normalize(String value) {
        // Null becomes an empty string; " Models\\Npc.JSON " becomes "models/npc.json".
        return value == null ? "" : value.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
    }
}
