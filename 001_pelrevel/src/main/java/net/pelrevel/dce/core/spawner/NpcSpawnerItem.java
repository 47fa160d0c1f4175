package net.pelrevel.dce.core.spawner;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

/**
 * The NPC spawner as an item. It places the spawner block like any block item; a type of its own
 * lets the registry name it and keeps spawner items apart from plain block items.
 */
public class NpcSpawnerItem extends BlockItem {
    public NpcSpawnerItem(Block block, Properties properties) {
        super(block, properties);
    }
}
