// Stand-in for Minecraft's BuiltInRegistries: the game's static registries, filled by registration.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Only these registries exist here; Minecraft's BuiltInRegistries holds many more.
 */
public final class BuiltInRegistries {
    public static final MappedRegistry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME));
    public static final MappedRegistry<Block> BLOCK = create(Registries.BLOCK, "air");
    public static final MappedRegistry<Item> ITEM = create(Registries.ITEM, "air");
    /**
     * No default entry here; Minecraft's entity type registry defaults to pig.
     */
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, null);
    public static final MappedRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE, null);
    public static final MappedRegistry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT, null);
    public static final MappedRegistry<ParticleType<?>> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE, null);
    public static final MappedRegistry<Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE, null);
    public static final MappedRegistry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE, null);
    public static final MappedRegistry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB, null);

    static {
        bootstrap();
    }

    private BuiltInRegistries() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> MappedRegistry<T> create(ResourceKey<Registry<T>> key, String defaultKey) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, defaultKey == null ? null : ResourceLocation.withDefaultNamespace(defaultKey));
        ((MappedRegistry) REGISTRY).register(ResourceKey.create((ResourceKey) REGISTRY.key(), key.location()), registry);
        return registry;
    }

    /** Loads the vanilla entry holders, which register themselves, in dependency order. */
    public static void bootstrap() {
        // Only forces these classes to load; Minecraft's bootstrap then also freezes and validates
        // the registries.
        Object[] touched = {
            net.minecraft.core.component.DataComponents.CUSTOM_DATA,
            net.minecraft.world.level.block.Blocks.AIR,
            net.minecraft.world.item.Items.AIR,
            net.minecraft.world.entity.EntityType.PLAYER,
            net.minecraft.core.particles.ParticleTypes.FLAME,
            net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED,
            net.minecraft.world.item.CreativeModeTabs.TOOLS_AND_UTILITIES
        };
    }
}
