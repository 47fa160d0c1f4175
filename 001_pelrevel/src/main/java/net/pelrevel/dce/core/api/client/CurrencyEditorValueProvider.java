/*
 * Gathers values for currency editor fields: currency definitions from either a supplied server
 * list or CurrencyStorage, the id choices for a selector, and the item stacks in the local
 * player's inventory. currencyIds builds on currencyDefinitions. inventoryCurrencyItems reads the
 * client's player directly, so it yields entries only when a client player exists.
 */
package net.pelrevel.dce.core.api.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.currency.CurrencyStorage;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class CurrencyEditorValueProvider {
    private CurrencyEditorValueProvider() {
    }

    public static List<CurrencyDefinition> currencyDefinitions(boolean serverJson, List<CurrencyDefinition> serverEntries) {
        // When serverJson is true the supplied list is used, with null counting as empty;
        // otherwise CurrencyStorage.all() is used. Either way the result is a new mutable list
        // with nulls removed, sorted by id.
        List<CurrencyDefinition> definitions = serverJson
                ? new ArrayList<>(serverEntries == null ? List.of() : serverEntries)
                : new ArrayList<>(CurrencyStorage.all());
        definitions.removeIf(definition -> definition == null);
        definitions.sort(Comparator.comparing(CurrencyDefinition::id));
        return definitions;
    }

    public static String[] currencyIds(boolean serverJson, List<CurrencyDefinition> serverEntries, String current) {
        // Insertion order puts the current value first, and the set drops repeats. With current "
        // gold " and definitions coin and gold, the result is [gold, coin].
        Set<String> ids = new LinkedHashSet<>();
        if (current != null && !current.isBlank()) {
            ids.add(current.trim());
        }
        for (CurrencyDefinition definition : currencyDefinitions(serverJson, serverEntries)) {
            if (definition.id() != null && !definition.id().isBlank()) {
                ids.add(definition.id());
            }
        }
        return ids.toArray(new String[0]);
    }

    public static List<InventoryItemEntry> inventoryCurrencyItems() {
        List<InventoryItemEntry> entries = new ArrayList<>();
        Minecraft minecraft = Minecraft.getInstance();
        // Without a client or a player, the result is an empty list rather than null.
        if (minecraft == null || minecraft.player == null) return entries;
        try {
            Inventory inventory = minecraft.player.getInventory();
            // Every slot of the container is scanned; empty stacks and items without a registry
            // key are skipped.
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack stack = inventory.getItem(i);
                if (stack == null || stack.isEmpty()) continue;
                ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
                if (key == null) continue;
                entries.add(new InventoryItemEntry(
                        key.toString(),
                        nbtString(stack),
                        stack.getCount(),
                        displayName(stack, key.toString())
                ));
            }
        } catch (RuntimeException ignored) {
            // 인벤토리를 읽다 실패하면 그때까지 모은 항목만 사용한다.
        }
        // Sorted by display name ignoring case, then by item id, then by data string, so two
        // stacks of the same item with different data appear in a fixed order.
        entries.sort(Comparator.comparing(InventoryItemEntry::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(InventoryItemEntry::itemId)
                .thenComparing(InventoryItemEntry::itemNbt));
        return entries;
    }

    private static String nbtString(ItemStack stack) {
        return DochiItemStackCompat.stackDataString(stack);
    }

    /**
     * Falls back to the given id when the stack is empty, when its hover name is blank, or when
     * reading the name throws.
     */
    private static String displayName(ItemStack stack, String fallback) {
        try {
            String value = stack == null || stack.isEmpty() ? "" : stack.getHoverName().getString();
            return value == null || value.isBlank() ? fallback : value;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public record InventoryItemEntry(String itemId, String itemNbt, int count, String displayName) {
        /**
         * Null ids and data strings become empty, and both are trimmed. A null display name takes
         * the cleaned item id.
         */
        public InventoryItemEntry {
            itemId = itemId == null ? "" : itemId.trim();
            itemNbt = itemNbt == null ? "" : itemNbt.trim();
            displayName = displayName == null ? itemId : displayName;
        }
    }
}
