/*
 * Maps bundled geo model paths to texture identifiers. The map is built once from
 * NpcBundledModelCatalog and made immutable. resolve returns null for paths that are not listed.
 */
package net.pelrevel.dce.core.client.npcmodel;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.npcmodel.NpcBundledModelCatalog;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public final class NpcBundledModelTextures {
    private static final Map<String, class_2960> TEXTURES = createTextures();

    private NpcBundledModelTextures() {}

    public static class_2960 resolve(String assetRelativeGeoPath) {
        return TEXTURES.get(normalize(assetRelativeGeoPath));
    }

    private static Map<String, class_2960> createTextures() {
        var textures = new LinkedHashMap<String, class_2960>();
        for (Map.Entry<String, String> entry : NpcBundledModelCatalog.textureMappings().entrySet()) {
            textures.put(normalize(entry.getKey()), class_2960.method_60654(entry.getValue()));
        }
        return Map.copyOf(textures);
    }

    private static String normalize(String path) {
        // Null becomes "". Trimming, slash conversion and lower-casing make " Models\\A.geo.json"
        // and "models/a.geo.json" look up the same key.
        return path == null ? "" : path.trim().replace('\\', '/').toLowerCase(java.util.Locale.ROOT);
    }
}
