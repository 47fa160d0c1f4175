/*
 * Keeps an ordered list of up to 64 stored item stacks and saves it to NBT. The constructor drops
 * nulls and air, then truncates the list.
 */
package net.pelrevel.cobblenpc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Ordered item-only inventory holding at most {@link #MAX_ITEMS} stacks. */
public record TrainerGeneralInventory(List<TrainerGeneralItemStack> items) {
    public static final int MAX_ITEMS = 64;

    /**
     * Air is filtered before the limit is applied, so it does not take up slots. Seventy entries
     * with three air leave 67, and the first 64 of those are kept.
     */
    public TrainerGeneralInventory {
        items = items == null ? List.of() : items.stream()
                .filter(Objects::nonNull).filter(item -> !"minecraft:air".equals(item.itemId()))
                .limit(MAX_ITEMS).toList();
    }

    public static TrainerGeneralInventory empty() { return new TrainerGeneralInventory(List.of()); }

    public boolean contains(String itemId) {
        // The request is trimmed and lower-cased, but stored ids are compared exactly. Blank
        // requests and stacks with a quantity of 0 or less never match.
        String requested = itemId == null ? "" : itemId.trim().toLowerCase(Locale.ROOT);
        return !requested.isBlank() && items.stream()
                .anyMatch(item -> item.quantity() > 0 && item.itemId().equals(requested));
    }

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        items.forEach(item -> list.add(item.toNbt()));
        tag.put("Items", list);
        return tag;
    }

    public static TrainerGeneralInventory fromNbt(CompoundTag tag) {
        if (tag == null) return empty();
        // Type 10 reads compound tags. A missing Items list loads as an empty inventory.
        ListTag list = tag.getList("Items", 10);
        var items = new ArrayList<TrainerGeneralItemStack>();
        for (int index = 0; index < Math.min(MAX_ITEMS, list.size()); index++) {
            items.add(TrainerGeneralItemStack.fromNbt(list.getCompound(index)));
        }
        return new TrainerGeneralInventory(items);
    }
}
