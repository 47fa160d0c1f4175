// Stand-in for Minecraft's ItemOverrides: the predicate overrides of an item model.
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
    public static final ItemOverrides EMPTY = new ItemOverrides();
}
