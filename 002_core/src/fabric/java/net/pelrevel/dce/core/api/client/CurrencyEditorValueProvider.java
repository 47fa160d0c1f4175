/*
 * Static helpers that build value lists for a currency editor. currencyDefinitions picks
 * definitions either from a JSON-supplied list or from CurrencyStorage. currencyIds builds on it
 * to make an id array for a selector. inventoryCurrencyItems reads the local player's inventory
 * into item entries. Each call builds fresh lists, and nothing is kept between calls.
 */
package net.pelrevel.dce.core.api.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.currency.CurrencyStorage;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

@Environment(EnvType.CLIENT)
public final class CurrencyEditorValueProvider {

    private CurrencyEditorValueProvider() {
    }

    public static List<CurrencyDefinition> currencyDefinitions(boolean sourceIsJson, List<CurrencyDefinition> jsonDefinitions) {
        // Copies into a new mutable list, so the nulls can be removed and the list sorted without
        // touching the caller's list or the storage. A null JSON list counts as empty.
        List<CurrencyDefinition> definitions = sourceIsJson
                ? new ArrayList<>(jsonDefinitions == null ? List.of() : jsonDefinitions)
                : new ArrayList<>(CurrencyStorage.all());
        definitions.removeIf(definition -> definition == null);
        definitions.sort(Comparator.comparing(CurrencyDefinition::id));
        return definitions;
    }

    public static String[] currencyIds(boolean sourceIsJson, List<CurrencyDefinition> jsonDefinitions, String selectedId) {
        Set<String> ids = new LinkedHashSet<>();
        // The selected id goes in first, so the current value stays selectable even if no
        // definition has it. The LinkedHashSet drops duplicates, so selected " gold " with
        // definitions [coin, gold] gives ["gold", "coin"].
        if (selectedId != null && !selectedId.isBlank()) {
            ids.add(selectedId.trim());
        }
        for (CurrencyDefinition definition : currencyDefinitions(sourceIsJson, jsonDefinitions)) {
            if (definition.id() != null && !definition.id().isBlank()) {
                ids.add(definition.id());
            }
        }
        return ids.toArray(new String[0]);
    }

    public static List<InventoryItemEntry> inventoryCurrencyItems() {
        List<InventoryItemEntry> entries = new ArrayList<>();
        class_310 minecraft = class_310.method_1551();
        // With no client instance or no player, for example before a world is joined, the result
        // is an empty list.
        if (minecraft == null || minecraft.field_1724 == null) {
            return entries;
        }
        try {
            class_1661 inventory = minecraft.field_1724.method_31548();
            // Walks every slot index up to the count the inventory reports. Empty stacks and items
            // without a registry id are skipped, and each remaining stack becomes its own entry,
            // so stacks of the same item are not merged.
            for (int i = 0; i < inventory.method_5439(); i++) {
                class_1799 stack = inventory.method_5438(i);
                if (stack == null || stack.method_7960()) {
                    continue;
                }
                class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
                if (id == null) {
                    continue;
                }
                entries.add(new InventoryItemEntry(
                        id.toString(),
                        nbtString(stack),
                        stack.method_7947(),
                        displayName(stack, id.toString())));
            }
        } catch (RuntimeException ignored) {
            // Keep whatever was collected before the failure.
        }
        // Sorts case-insensitively by display name, then by item id, then by the stack data
        // string, which gives a stable order for stacks that show the same name.
        entries.sort(Comparator.comparing(InventoryItemEntry::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(InventoryItemEntry::itemId)
                .thenComparing(InventoryItemEntry::itemNbt));
        return entries;
    }

    private static String nbtString(class_1799 stack) {
        return DochiItemStackCompat.stackDataString(stack);
    }

    /**
     * Falls back to the registry id when the stack is empty, its name is blank, or reading the
     * name throws.
     */
    private static String displayName(class_1799 stack, String fallback) {
        try {
            String name = stack == null || stack.method_7960() ? "" : stack.method_7964().getString();
            return name == null || name.isBlank() ? fallback : name;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    @Environment(EnvType.CLIENT)
    public record InventoryItemEntry(String itemId, String itemNbt, int count, String displayName) {
        public InventoryItemEntry {
            // itemId is trimmed before displayName falls back to it, so a null name shows the
            // trimmed id. count is kept as it is.
            itemId = itemId == null ? "" : itemId.trim();
            itemNbt = itemNbt == null ? "" : itemNbt.trim();
            displayName = displayName == null ? itemId : displayName;
        }
    }
}
