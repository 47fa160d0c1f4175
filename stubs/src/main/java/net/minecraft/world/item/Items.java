// Stand-in for Minecraft's Items: the vanilla items the project names, registered in the item registry.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new AirItem(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    /**
     * Plain items here: Minecraft's netherite sword is a fire-resistant SwordItem with attack
     * modifiers, and its apple has a food component.
     */
    public static final Item NETHERITE_SWORD = register("netherite_sword", new Item(new Item.Properties().durability(2031)));
    public static final Item STONE = register("stone", new BlockItem(Blocks.STONE, new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item APPLE = register("apple", new Item(new Item.Properties()));

    private Items() {
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }

    /** The item of the empty stack. */
    static final class AirItem extends Item {
        AirItem(Properties properties) {
            super(properties);
        }
    }
}
