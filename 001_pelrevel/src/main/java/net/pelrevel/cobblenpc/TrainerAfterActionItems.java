/*
 * Turns a trainer reward into an item template, parses its amount, and moves items between
 * inventories and rewards. Callers build the template and quantity first, then pass both to
 * matches, take or grantStacks. Rewards that carry components match by item and components; the
 * others match by item type alone.
 */
package net.pelrevel.cobblenpc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class TrainerAfterActionItems {

    private TrainerAfterActionItems() {
    }

    /**
     * Rewards without stored components look up their key in the item registry, and an unparsable
     * or unknown key yields an empty stack. Otherwise the stored template is rebuilt with the
     * given registries.
     */
    public static ItemStack template(CobbleTrainerRound.Reward reward, HolderLookup.Provider registries) {
        if (!reward.hasItemComponents()) {
            ResourceLocation key = ResourceLocation.tryParse(reward.key());
            return key == null || !BuiltInRegistries.ITEM.containsKey(key)
                    ? ItemStack.EMPTY
                    : new ItemStack(BuiltInRegistries.ITEM.get(key));
        }
        return TrainerGeneralItemCodec.restore(reward.itemTemplate(), registries);
    }

    // Parses the reward amount, falling back to 1 and clamping to 1..6400.
    public static int quantity(CobbleTrainerRound.Reward reward) {
        int parsed;
        try {
            parsed = Integer.parseInt(reward.value().trim());
        } catch (NumberFormatException exception) {
            parsed = 1;
        }
        // For example "abc" gives 1, "-5" gives 1, and "9000" gives 6400.
        return Math.max(1, Math.min(6400, parsed));
    }

    public static boolean matches(ItemStack stack, CobbleTrainerRound.Reward reward, ItemStack template) {
        return !stack.isEmpty() && (reward.hasItemComponents()
                ? ItemStack.isSameItemSameComponents(stack, template)
                : stack.is(template.getItem()));
    }

    /**
     * First sums every matching count as a long, so many large stacks cannot overflow. If the sum
     * falls short it returns false without touching the list, so a take removes all of the
     * quantity or none of it. Otherwise it shrinks matching stacks in list order until the
     * quantity is used up.
     */
    public static boolean take(List<ItemStack> inventory, CobbleTrainerRound.Reward reward, ItemStack template, int quantity) {
        long matching = 0L;
        for (ItemStack held : inventory) if (matches(held, reward, template)) matching += held.getCount();
        if (matching < quantity) return false;
        int remaining = quantity;
        for (ItemStack held : inventory) {
            if (remaining == 0) break;
            if (!matches(held, reward, template)) continue;
            int taken = Math.min(remaining, held.getCount());
            held.shrink(taken);
            remaining -= taken;
        }
        return true;
    }

    /**
     * Splits the quantity into copies no larger than the template's max stack size, e.g. 150 with
     * a max of 64 gives 64, 64 and 22. A quantity of zero or less gives an empty list.
     */
    public static List<ItemStack> grantStacks(ItemStack template, int quantity) {
        if (template.isEmpty()) throw new IllegalArgumentException("Empty after-action item template");
        int maxStack = Math.max(1, template.getMaxStackSize()), remaining = quantity;
        List<ItemStack> result = new ArrayList<>();
        while (remaining > 0) {
            int count = Math.min(remaining, maxStack);
            result.add(template.copyWithCount(count));
            remaining -= count;
        }
        return result;
    }
}
