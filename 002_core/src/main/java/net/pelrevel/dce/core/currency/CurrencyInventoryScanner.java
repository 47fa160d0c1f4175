/*
 * Turns currency items into wallet balance. conversionMatchFor maps a stack to a currency
 * definition and a value for each item. The value comes either from physical currency carrier data
 * or from the index, looked up by item id and legacy tag string. absorbInventory walks the main,
 * armor and offhand slots and empties each matching stack only after its credit succeeds.
 * absorbLooseStack credits a single stack without changing it. syncPlayerInventory sends inventory
 * changes to the open menus.
 */
package net.pelrevel.dce.core.currency;

import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.DochiRegistryUtil;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class CurrencyInventoryScanner {
    private CurrencyInventoryScanner() {
    }

    /**
     * Unlike the inventory scan, this accepts physical carrier stacks, and it never shrinks the
     * stack.
     */
    public static ScanResult absorbLooseStack(ServerPlayer player, ItemStack stack) {
        ConversionMatch match = conversionMatchFor(stack);
        if (player == null || match == null) {
            return ScanResult.empty();
        }
        int count = stack.getCount();
        if (count <= 0) {
            return ScanResult.empty();
        }
        // 12 items worth 5 each credit 60. An overflowing product comes back as -1 and nothing is
        // credited.
        long amount = creditAmount(count, match.unitValue());
        if (amount <= 0L || !tryAdd(player, match.definition(), amount)) {
            return ScanResult.empty();
        }
        return new ScanResult(amount);
    }

    public static ScanResult absorbInventory(ServerPlayer player) {
        if (player == null) {
            return ScanResult.empty();
        }
        Inventory inventory = player.getInventory();
        long absorbed = 0L;
        absorbed += absorbStacks(player, inventory.items);
        absorbed += absorbStacks(player, inventory.armor);
        absorbed += absorbStacks(player, inventory.offhand);
        if (absorbed > 0L) {
            // Marked changed only when something was absorbed.
            inventory.setChanged();
        }
        return new ScanResult(absorbed);
    }

    public static void syncPlayerInventory(ServerPlayer player) {
        if (player == null) {
            return;
        }
        player.getInventory().setChanged();
        if (player.inventoryMenu != null) {
            player.inventoryMenu.broadcastChanges();
        }
        // The container menu is broadcast separately only when it is not the inventory menu, so
        // the same menu is not sent twice.
        if (player.containerMenu != null && player.containerMenu != player.inventoryMenu) {
            player.containerMenu.broadcastChanges();
        }
    }

    public static CurrencyDefinition currencyDefinitionFor(ItemStack stack) {
        ConversionMatch match = conversionMatchFor(stack);
        return match == null ? null : match.definition();
    }

    private static ConversionMatch conversionMatchFor(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        // A carrier's value comes from its own definition; a disabled currency or a disabled
        // physical item gives no match.
        if (PhysicalCurrencyItemData.isCarrier(stack)) {
            CurrencyDefinition physical =
                    PhysicalCurrencyItemFactory.definitionFor(stack);
            return physical == null
                    || !physical.enabled()
                    || !physical.physicalItemEnabled()
                    ? null
                    : new ConversionMatch(physical, physical.physicalItemValue());
        }
        // A null registry id becomes an empty string for the index lookup.
        ResourceLocation key = DochiRegistryUtil.itemId(stack.getItem());
        CurrencyDefinitionIndex.ItemConversionMatch match =
                CurrencyDefinitionIndex.firstByConversionItem(
                        key == null ? "" : key.toString(),
                        DochiItemStackCompat.legacyTagString(stack));
        return match == null
                ? null
                : new ConversionMatch(match.definition(), match.unitValue());
    }

    private static long absorbStacks(ServerPlayer player, Iterable<ItemStack> stacks) {
        long absorbed = 0L;
        for (ItemStack stack : stacks) {
            // Carrier stacks are skipped here, so they stay in the inventory as items.
            if (PhysicalCurrencyItemData.isCarrier(stack)) {
                continue;
            }
            ConversionMatch match = conversionMatchFor(stack);
            if (match == null) {
                continue;
            }
            int count = stack.getCount();
            long amount = creditAmount(count, match.unitValue());
            // The credit comes before the shrink. If add fails through overflow or an unknown
            // currency, the stack is kept and nothing is lost.
            if (amount <= 0L || !tryAdd(player, match.definition(), amount)) {
                continue;
            }
            // Shrinking by the full count empties the slot.
            stack.shrink(count);
            absorbed = saturatingAdd(absorbed, amount);
        }
        return absorbed;
    }

    private static long creditAmount(int count, long unitValue) {
        try {
            // A negative count is treated as 0; overflow returns -1, which callers treat as no
            // credit.
            return Math.multiplyExact(Math.max(0, count), unitValue);
        } catch (ArithmeticException ignored) {
            return -1L;
        }
    }

    private static boolean tryAdd(
            ServerPlayer player, CurrencyDefinition definition, long amount
    ) {
        try {
            CurrencyBalanceStorage.add(player, definition.id(), amount);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Clamps at Long.MAX_VALUE so the reported total cannot wrap negative; the stored balances are
     * unaffected.
     */
    private static long saturatingAdd(long left, long right) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * absorbed is the total credited; changed() is true only when it is positive.
     */
    public record ScanResult(long absorbed) {
		public static ScanResult empty() {
			return new ScanResult(0L);
		}

		public boolean changed() {
			return absorbed > 0L;
		}
	}

    private record ConversionMatch(
            CurrencyDefinition definition, long unitValue
    ) {
    }
}
