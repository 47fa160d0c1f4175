/*
 * Declares deferred registers for blocks, items, block entity types and particle types in the
 * cobble_npc_core namespace, plus holders for the spawner block, its item, its block entity type
 * and a pulse particle. Nothing is registered until register is handed the mod event bus, and a
 * holder's get is only valid after that registration has run.
 */
package net.pelrevel.dce.core.spawner;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the NPC spawner block, block item, block entity, and spawn particle. */
public final class NpcSpawnerRegistry {
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("cobble_npc_core");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("cobble_npc_core");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "cobble_npc_core");
    private static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "cobble_npc_core");

    /**
     * A simple particle type built with its override flag off, registered as npc_spawner_pulse in
     * the same namespace.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SPAWN_PULSE =
            PARTICLE_TYPES.register("npc_spawner_pulse", () -> new SimpleParticleType(false));

    /**
     * The shared path npc_spawner names the block, its item and its block entity type alike.
     */
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "npc_spawner");

    /**
     * Only a key to a tab in another namespace: this class creates no tab, and customNpcsTab just
     * hands the key out.
     */
    private static final ResourceKey<CreativeModeTab> CUSTOM_NPCS_TAB =
            ResourceKey.create(
                    Registries.CREATIVE_MODE_TAB,
                    ResourceLocation.fromNamespaceAndPath("customnpcs", "cnpcs")
            );

    /**
     * Hardness and blast resistance of 3.0, drops only with the correct tool, and no occlusion, so
     * neighbouring faces still render.
     */
    public static final DeferredBlock<NpcSpawnerBlock> NPC_SPAWNER =
            BLOCKS.register(
                    ID.getPath(),
                    () -> new NpcSpawnerBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(3.0F)
                                    .requiresCorrectToolForDrops()
                                    .noOcclusion()
                    )
            );

    /**
     * The supplier calls NPC_SPAWNER.get() only when the item is built during registration, so the
     * block must already be registered by then.
     */
    public static final DeferredItem<BlockItem> NPC_SPAWNER_ITEM =
            ITEMS.register(
                    ID.getPath(),
                    () -> new NpcSpawnerItem((Block) NPC_SPAWNER.get(), new Item.Properties())
            );

    /**
     * build(null) passes no data-fixer type, which the suppression covers, and the supplier again
     * resolves the block only when it runs.
     */
    @SuppressWarnings("DataFlowIssue")
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NpcSpawnerBlockEntity>>
            NPC_SPAWNER_ENTITY = BLOCK_ENTITY_TYPES.register(
            ID.getPath(),
            () -> BlockEntityType.Builder
                    .of(NpcSpawnerBlockEntity::new, (Block) NPC_SPAWNER.get())
                    .build(null)
    );

    private NpcSpawnerRegistry() {
    }

    /**
     * Attaches each of the four deferred registers to the mod bus, and without this none of the
     * holders above ever resolves.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITY_TYPES.register(modBus);
        PARTICLE_TYPES.register(modBus);
    }

    public static ResourceKey<CreativeModeTab> customNpcsTab() {
        return CUSTOM_NPCS_TAB;
    }
}
