/*
 * Builds shop ItemStacks from JSON item data or from an item id plus legacy tag text, and turns
 * stacks back into tag strings and display names. Registry lookup goes through DochiRegistryUtil,
 * and tag parsing and writing go through DochiItemStackCompat.
 */
package net.pelrevel.dce.core.shop;

import com.google.gson.JsonObject;

import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.DochiRegistryUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;

public final class ShopItemFactory {
    private ShopItemFactory() {
    }

    /**
     * A missing item field defaults to minecraft:stone and a missing nbt field to no tag. An empty
     * result is returned as is, without the requested count.
     */
    public static ItemStack stackFromData(JsonObject itemData, int count) {
        ItemStack stack = currencyStack(
                ShopDocument.string(itemData, "item", "minecraft:stone"),
                ShopDocument.string(itemData, "nbt", ""));
        return stack.isEmpty() ? stack : stack.copyWithCount(count);
    }

    /** Builds a stack from a registry id and optional SNBT; empty if the item is unknown or the tag cannot be applied. */
    public static ItemStack currencyStack(String itemId, String itemNbt) {
        Item item = itemFromId(itemId);
        if (item == null) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(item);
        String cleanNbt = itemNbt == null ? "" : itemNbt.trim();
        if (cleanNbt.isBlank()) {
            return stack;
        }
        // A tag that fails to apply gives EMPTY rather than the untagged item, so a bad tag never
        // turns into a plain stack.
        return DochiItemStackCompat.applyLegacyTag(stack, cleanNbt) ? stack : ItemStack.EMPTY;
    }

    public static boolean isValidNbt(String itemNbt) {
        return DochiItemStackCompat.isValidLegacyTag(itemNbt);
    }

    public static String canonicalNbt(String itemNbt) {
        return DochiItemStackCompat.canonicalLegacyTag(itemNbt);
    }

    public static Item itemFromData(JsonObject itemData) {
        return itemFromId(ShopDocument.string(itemData, "item", "minecraft:stone"));
    }

    public static Item itemFromId(String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        return DochiRegistryUtil.item(id);
    }

    public static String nbtString(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        return DochiItemStackCompat.legacyTagString(stack);
    }

    /**
     * An empty stack, or a hover name that throws, falls back to fallback, or to "item" when
     * fallback is blank. A blank hover name returns fallback unchanged, even if it is null or
     * blank.
     */
    public static String displayName(ItemStack stack, String fallback) {
        if (stack == null || stack.isEmpty()) {
            return fallback == null || fallback.isBlank() ? "item" : fallback;
        }
        try {
            String value = stack.getHoverName().getString();
            return value == null || value.isBlank() ? fallback : value;
        } catch (RuntimeException ignored) {
            return fallback == null || fallback.isBlank() ? "item" : fallback;
        }
    }

    public static ItemStack stackWithNbt(ItemStack stack, String nbt) {
        if (stack == null || stack.isEmpty() || nbt == null || nbt.isBlank()) {
            return stack == null ? ItemStack.EMPTY : stack;
        }
        // The stack is changed in place and the apply result is not checked; the same object is
        // returned either way.
        DochiItemStackCompat.applyLegacyTag(stack, nbt);
        return stack;
    }

}
