// Stand-in for NeoForge's IClientItemExtensions: client-side hooks an item may supply, such as its own item renderer.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    /** The renderer that draws the item in place of its model; null when the item draws its plain model. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }
}
