/*
 * Declares the clone spawner block, its block item and its block entity type under the
 * "cobble_npc" namespace through NeoForge deferred registers. The item and block entity suppliers
 * both call CLONE_SPAWNER.get(), so they only resolve once the block entry exists. register
 * attaches all three registers to the given mod event bus and then runs the lease manager's own
 * registration step.
 */
package net.pelrevel.cobblenpc.spawner;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CobbleSpawnerRegistry {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("cobble_npc");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("cobble_npc");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(
            Registries.BLOCK_ENTITY_TYPE,
            "cobble_npc"
    );

    /**
     * Hardness and blast resistance are both 3.0, and the block drops nothing unless it is broken
     * with the correct tool.
     */
    public static final DeferredBlock<CobbleCloneSpawnerBlock> CLONE_SPAWNER = BLOCKS.register(
            "clone_spawner",
            () -> new CobbleCloneSpawnerBlock(BlockBehaviour.Properties.of().strength(3.0F).requiresCorrectToolForDrops())
    );
    public static final DeferredItem<BlockItem> CLONE_SPAWNER_ITEM = ITEMS.register(
            "clone_spawner",
            () -> new BlockItem(CLONE_SPAWNER.get(), new Item.Properties())
    );
    /**
     * build(null) creates the type without a data-fixer type, and the type is valid only for the
     * clone spawner block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CobbleCloneSpawnerBlockEntity>> CLONE_SPAWNER_ENTITY =
            BLOCK_ENTITY_TYPES.register(
                    "clone_spawner",
                    () -> BlockEntityType.Builder.of(CobbleCloneSpawnerBlockEntity::new, CLONE_SPAWNER.get()).build(null)
            );

    private CobbleSpawnerRegistry() {
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
        CobbleSpawnerLeaseManager.register();
    }
}
