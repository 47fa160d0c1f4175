// Stand-in for Cobblemon's VaryingModelRepository: posers, textures and layers by species; empty here.
package com.cobblemon.mod.common.client.render.models.blockbench.repository;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class VaryingModelRepository {
    public static final VaryingModelRepository INSTANCE = new VaryingModelRepository();

    private final Map<ResourceLocation, PosableModel> variations = new HashMap<>();
    private final Map<ResourceLocation, ResourceLocation> textures = new HashMap<>();

    private VaryingModelRepository() {
    }

    public Map<ResourceLocation, PosableModel> getVariations() {
        return variations;
    }

    public void register(ResourceLocation name, PosableModel poser, ResourceLocation texture) {
        variations.put(name, poser);
        textures.put(name, texture);
    }

    public PosableModel getPoser(ResourceLocation name, PosableState state) {
        return variations.get(name);
    }

    public ResourceLocation getTexture(ResourceLocation name, PosableState state) {
        return textures.get(name);
    }

    /** The texture registered for the name itself, without falling back to a base variant. */
    public ResourceLocation getTextureNoSubstitute(ResourceLocation name, PosableState state) {
        return textures.get(name);
    }

    /**
     * This stub always gives an empty list, while Cobblemon gives the render layers registered for
     * the variant.
     */
    public List<Object> getLayers(ResourceLocation name, PosableState state) {
        return List.of();
    }
}
