/*
 * Builds carrier stacks for currencies that are enabled, have physical items enabled and have a
 * valid physical item id, and maps a carrier stack back to its currency through the stored id.
 */
package net.pelrevel.dce.core.currency;

import net.pelrevel.dce.core.DochiGameEditorItems;
import net.minecraft.world.item.ItemStack;

public final class PhysicalCurrencyItemFactory {
    private PhysicalCurrencyItemFactory() {
    }

    public static ItemStack create(CurrencyDefinition definition, int count) {
        if (definition == null || !definition.enabled()
                || !definition.physicalItemEnabled()
                || !CurrencyStorage.isValidCurrencyId(definition.physicalItemId())) return ItemStack.EMPTY;
        // Count is clamped to 1..64, so 0 or a negative count gives one item and 100 gives 64.
        ItemStack stack = new ItemStack(DochiGameEditorItems.PHYSICAL_CURRENCY.get(), Math.max(1, Math.min(64, count)));
        PhysicalCurrencyItemData.write(stack, definition.physicalItemId());
        return stack;
    }

    public static ItemStack createByCurrencyId(String currencyId, int count) {
        return create(CurrencyStorage.get(currencyId), count);
    }

    public static CurrencyDefinition definitionFor(ItemStack stack) {
        String physicalId = PhysicalCurrencyItemData.physicalItemId(stack);
        // A blank id, including any from a non-carrier stack, gives null without a storage lookup.
        return physicalId.isBlank() ? null : CurrencyStorage.getByPhysicalItemId(physicalId);
    }
}
