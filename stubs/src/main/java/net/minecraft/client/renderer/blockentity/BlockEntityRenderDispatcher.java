// Stand-in for Minecraft's BlockEntityRenderDispatcher: block entity renderers by type; rendering does nothing.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    public <E extends BlockEntity> void register(BlockEntityType<E> type, BlockEntityRenderer<E> renderer) {
        renderers.put(type, renderer);
    }
}
