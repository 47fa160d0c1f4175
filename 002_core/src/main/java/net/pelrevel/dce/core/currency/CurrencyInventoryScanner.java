package net.pelrevel.dce.core.currency;

import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.DochiRegistryUtil;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Converts currency items into wallet balance and removes only the stacks that were credited.
 */
public final class CurrencyInventoryScanner {
    private CurrencyInventoryScanner() {
    }

    /**
     * The stack's count is left unchanged here, and only the balance is credited. Unlike the
     * inventory sweep, this accepts physical currency carriers.
     */
    public static ScanResult absorbLooseStack(class_3222 player, class_1799 stack) {
        ConversionMatch match = conversionMatchFor(stack);
        if (player == null || match == null) {
            return ScanResult.empty();
        }
        int count = stack.method_7947();
        if (count <= 0) {
            return ScanResult.empty();
        }
        long amount = creditAmount(count, match.unitValue());
        if (amount <= 0L || !tryAdd(player, match.definition(), amount)) {
            return ScanResult.empty();
        }
        return new ScanResult(amount);
    }

    public static ScanResult absorbInventory(class_3222 player) {
        if (player == null) {
            return ScanResult.empty();
        }
        class_1661 inventory = player.method_31548();
        long absorbed = 0L;
        absorbed += absorbStacks(player, inventory.field_7547);
        absorbed += absorbStacks(player, inventory.field_7548);
        absorbed += absorbStacks(player, inventory.field_7544);
        // The inventory is marked dirty only when something was absorbed.
        if (absorbed > 0L) {
            inventory.method_5431();
        }
        return new ScanResult(absorbed);
    }

    public static void syncPlayerInventory(class_3222 player) {
        if (player == null) {
            return;
        }
        player.method_31548().method_5431();
        if (player.field_7498 != null) {
            player.field_7498.method_7623();
        }
        // The open screen handler is synced separately only when it differs from the player's own,
        // which avoids syncing the same handler twice.
        if (player.field_7512 != null && player.field_7512 != player.field_7498) {
            player.field_7512.method_7623();
        }
    }

    public static CurrencyDefinition currencyDefinitionFor(class_1799 stack) {
        ConversionMatch match = conversionMatchFor(stack);
        return match == null ? null : match.definition();
    }

    private static ConversionMatch conversionMatchFor(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        // A carrier matches by its own definition and value. It is ignored when the currency or
        // its physical item is disabled.
        if (PhysicalCurrencyItemData.isCarrier(stack)) {
            CurrencyDefinition physical =
                    PhysicalCurrencyItemFactory.definitionFor(stack);
            return physical == null
                    || !physical.enabled()
                    || !physical.physicalItemEnabled()
                    ? null
                    : new ConversionMatch(physical, physical.physicalItemValue());
        }
        class_2960 key = DochiRegistryUtil.itemId(stack.method_7909());
        CurrencyDefinitionIndex.ItemConversionMatch match =
                CurrencyDefinitionIndex.firstByConversionItem(
                        key == null ? "" : key.toString(),
                        DochiItemStackCompat.legacyTagString(stack));
        return match == null
                ? null
                : new ConversionMatch(match.definition(), match.unitValue());
    }

    private static long absorbStacks(class_3222 player, Iterable<class_1799> stacks) {
        long absorbed = 0L;
        for (class_1799 stack : stacks) {
            // The inventory sweep never converts carriers. Only absorbLooseStack does.
            if (PhysicalCurrencyItemData.isCarrier(stack)) {
                continue;
            }
            ConversionMatch match = conversionMatchFor(stack);
            if (match == null) {
                continue;
            }
            int count = stack.method_7947();
            long amount = creditAmount(count, match.unitValue());
            // An overflow in count*unitValue (-1) or a failed balance add leaves the stack in
            // place.
            if (amount <= 0L || !tryAdd(player, match.definition(), amount)) {
                continue;
            }
            // The stack is shrunk only after the credit succeeds, so a failed credit never
            // destroys items.
            stack.method_7934(count);
            // Only the reported total saturates at Long.MAX_VALUE. The balances themselves are
            // already credited exactly.
            absorbed = saturatingAdd(absorbed, amount);
        }
        return absorbed;
    }

    private static long creditAmount(int count, long unitValue) {
        try {
            // Example: 64 items at a unit value of 5 credit 320. On overflow this returns -1, and
            // callers treat that as no credit.
            return Math.multiplyExact(Math.max(0, count), unitValue);
        } catch (ArithmeticException ignored) {
            return -1L;
        }
    }

    private static boolean tryAdd(
            class_3222 player, CurrencyDefinition definition, long amount
    ) {
        try {
            CurrencyBalanceStorage.add(player, definition.id(), amount);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static long saturatingAdd(long left, long right) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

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
