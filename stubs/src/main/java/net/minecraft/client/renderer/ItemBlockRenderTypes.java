// Stand-in for Minecraft's ItemBlockRenderTypes: the render layer of a fluid state (translucent).
package net.minecraft.client.renderer;

public final class ItemBlockRenderTypes {
    private ItemBlockRenderTypes() {
    }

    public static RenderType getRenderLayer(net.minecraft.world.level.material.FluidState state) {
        return RenderType.translucent();
    }
}
