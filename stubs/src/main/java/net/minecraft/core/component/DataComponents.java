// Stand-in for Minecraft's DataComponents: the item data component types the project uses.
package net.minecraft.core.component;

import java.util.function.UnaryOperator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Unbreakable;

public final class DataComponents {
    /**
     * None of these types gets a persistent codec here, so codec() returns null for each, whereas
     * most of Minecraft's, such as custom_data and damage, have one.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            builder -> builder.networkSynchronized(CustomData.STREAM_CODEC));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size",
            builder -> builder.networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage",
            builder -> builder.networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> DAMAGE = register("damage",
            builder -> builder.networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Unbreakable> UNBREAKABLE = register("unbreakable",
            builder -> builder.networkSynchronized(ByteBufCodecs.BOOL.map(Unbreakable::new, Unbreakable::showInTooltip)));
    /**
     * The name is sent as plain text through Component::getString, so styling and non-literal
     * parts are lost on a round trip, whereas Minecraft sends the full component.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            builder -> builder.networkSynchronized(ByteBufCodecs.STRING_UTF8.map(Component::literal, Component::getString)));
    public static final DataComponentType<Component> ITEM_NAME = register("item_name",
            builder -> builder.networkSynchronized(ByteBufCodecs.STRING_UTF8.map(Component::literal, Component::getString)));
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers",
            builder -> builder);
    public static final DataComponentType<FoodProperties> FOOD = register("food", builder -> builder);
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data",
            builder -> builder.networkSynchronized(CustomData.STREAM_CODEC));

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> setup) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name),
                setup.apply(DataComponentType.builder()).build());
    }
}
