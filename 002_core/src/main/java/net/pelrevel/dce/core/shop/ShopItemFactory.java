package net.pelrevel.dce.core.shop;

import com.google.gson.JsonObject;

import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.DochiRegistryUtil;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;

public final class ShopItemFactory {
    private ShopItemFactory() {
    }

    /**
     * A missing "item" falls back to minecraft:stone. An empty stack is returned as-is rather than
     * copied with the count.
     */
    public static class_1799 stackFromData(JsonObject itemData, int count) {
        class_1799 stack = currencyStack(
                ShopDocument.string(itemData, "item", "minecraft:stone"),
                ShopDocument.string(itemData, "nbt", ""));
        return stack.method_7960() ? stack : stack.method_46651(count);
    }

    /** Builds a stack from a registry id and optional SNBT; empty if the item is unknown or the tag cannot be applied. */
    public static class_1799 currencyStack(String itemId, String itemNbt) {
        class_1792 item = itemFromId(itemId);
        if (item == null) {
            return class_1799.field_8037;
        }
        class_1799 stack = new class_1799(item);
        // A null or blank tag gives the plain stack. A tag that fails to apply gives an empty
        // stack, never the untagged item.
        String cleanNbt = itemNbt == null ? "" : itemNbt.trim();
        if (cleanNbt.isBlank()) {
            return stack;
        }
        return DochiItemStackCompat.applyLegacyTag(stack, cleanNbt) ? stack : class_1799.field_8037;
    }

    public static boolean isValidNbt(String itemNbt) {
        return DochiItemStackCompat.isValidLegacyTag(itemNbt);
    }

    public static String canonicalNbt(String itemNbt) {
        return DochiItemStackCompat.canonicalLegacyTag(itemNbt);
    }

    public static class_1792 itemFromData(JsonObject itemData) {
        return itemFromId(ShopDocument.string(itemData, "item", "minecraft:stone"));
    }

    public static class_1792 itemFromId(String itemId) {
        class_2960 id = class_2960.method_12829(itemId);
        return DochiRegistryUtil.item(id);
    }

    public static String nbtString(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return "";
        }
        return DochiItemStackCompat.legacyTagString(stack);
    }

    /**
     * A missing stack or a throwing name lookup falls back to the given fallback, or "item" if
     * that is blank. A blank name returns the fallback unchanged, which may itself be blank or
     * null.
     */
    public static String displayName(class_1799 stack, String fallback) {
        if (stack == null || stack.method_7960()) {
            return fallback == null || fallback.isBlank() ? "item" : fallback;
        }
        try {
            String value = stack.method_7964().getString();
            return value == null || value.isBlank() ? fallback : value;
        } catch (RuntimeException ignored) {
            return fallback == null || fallback.isBlank() ? "item" : fallback;
        }
    }

    /**
     * Modifies the passed stack in place. The stack is returned even when the tag could not be
     * applied.
     */
    public static class_1799 stackWithNbt(class_1799 stack, String nbt) {
        if (stack == null || stack.method_7960() || nbt == null || nbt.isBlank()) {
            return stack == null ? class_1799.field_8037 : stack;
        }
        DochiItemStackCompat.applyLegacyTag(stack, nbt);
        return stack;
    }

}
