/*
 * Tracks per-item counts of a trainer's configured battle items in insertion order. The evaluator
 * uses it to list items still in stock, to consume one unit on use and to restore one unit.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.pelrevel.cobblenpc.TrainerItemStack;

final class TrainerItemInventory {
    private final Map<String, Integer> remaining = new LinkedHashMap<>();

    TrainerItemInventory(List<TrainerItemStack> configured) {
        if (configured == null) return;
        // Only the first 16 non-null stacks are read; repeated item ids are summed, and merged
        // sums are capped at 99, so 60 and 50 become 99.
        configured.stream().filter(Objects::nonNull).limit(16).forEach(value ->
                remaining.merge(value.itemId(), value.quantity(),
                        (left, right) -> Math.min(99, left + right)));
    }

    int remaining(String itemId) { return remaining.getOrDefault(itemId, 0); }

    List<String> availableItemIds() {
        return remaining.entrySet().stream().filter(value -> value.getValue() > 0)
                .map(Map.Entry::getKey).toList();
    }

    boolean consume(String itemId) {
        int count = remaining(itemId);
        if (count <= 0) return false;
        // The last unit leaves the entry at zero, keeping its configured position for a restore.
        if (count == 1) remaining.put(itemId, 0);
        else remaining.put(itemId, count - 1);
        return true;
    }

    void restore(String itemId) {
        // Blank ids are ignored, and a restore re-creates an entry after clear, again capped at
        // 99.
        if (itemId != null && !itemId.isBlank()) remaining.merge(itemId, 1, (left, right) -> Math.min(99, left + right));
    }

    void clear() { remaining.clear(); }
}
