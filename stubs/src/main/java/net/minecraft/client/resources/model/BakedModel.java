// Stand-in for Minecraft's BakedModel: a baked block or item model.
package net.minecraft.client.resources.model;

public interface BakedModel {
    default boolean isGui3d() {
        return false;
    }

    default boolean usesBlockLight() {
        return false;
    }
}
