// Stand-in for Cobblemon's BagItems: converters from item stacks to bag items.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.item.battle.BagItemLike;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;

public final class BagItems {
    private record Converter(Predicate<ItemStack> matches, BagItemLike item) {
    }

    private static final List<Converter> CONVERTERS = new ArrayList<>();

    private BagItems() {
    }

    public static void register(Predicate<ItemStack> matches, BagItemLike item) {
        CONVERTERS.add(new Converter(matches, item));
    }

    /** The first registered converter that accepts the stack; null when none does. */
    public static BagItemLike getConvertibleForStack(ItemStack stack) {
        for (Converter converter : CONVERTERS) if (converter.matches().test(stack)) return converter.item();
        return null;
    }
}
