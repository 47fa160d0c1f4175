// Stand-in for Minecraft's ItemStackLinkedSet: an ordered set of stacks, equal when item and components match.
package net.minecraft.world.item;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ItemStackLinkedSet {
    private ItemStackLinkedSet() {
    }

    public static Set<ItemStack> createTypeAndComponentsSet() {
        return new AbstractSet<>() {
            private final Map<Key, ItemStack> stacks = new LinkedHashMap<>();

            @Override
            public boolean add(ItemStack stack) {
                return stacks.putIfAbsent(new Key(stack), stack) == null;
            }

            @Override
            public boolean contains(Object other) {
                return other instanceof ItemStack stack && stacks.containsKey(new Key(stack));
            }

            @Override
            public boolean remove(Object other) {
                return other instanceof ItemStack stack && stacks.remove(new Key(stack)) != null;
            }

            @Override
            public Iterator<ItemStack> iterator() {
                // Iterates a copy, so removing through the iterator leaves this set as it was,
                // unlike Minecraft's set.
                return new ArrayList<>(stacks.values()).iterator();
            }

            @Override
            public int size() {
                return stacks.size();
            }
        };
    }

    private record Key(ItemStack stack) {
        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && ItemStack.isSameItemSameComponents(key.stack, stack);
        }

        @Override
        public int hashCode() {
            return ItemStack.hashItemAndComponents(stack);
        }
    }
}
