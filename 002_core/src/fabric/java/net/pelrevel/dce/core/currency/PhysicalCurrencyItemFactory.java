/*
 * Builds physical currency stacks for a definition and maps such stacks back to their definition
 * through CurrencyStorage, using PhysicalCurrencyItemData to write and read the id.
 */
package net.pelrevel.dce.core.currency;

import net.pelrevel.dce.core.DochiGameEditorItems;
import net.minecraft.class_1799;

public final class PhysicalCurrencyItemFactory {
    private PhysicalCurrencyItemFactory() {
    }

    public static class_1799 create(CurrencyDefinition definition, int count) {
        // Returns field_8037 when the definition is null or disabled, has its physical item
        // disabled, or its physical id fails CurrencyStorage.isValidCurrencyId.
        if (definition == null || !definition.enabled() || !definition.physicalItemEnabled() || !CurrencyStorage.isValidCurrencyId(definition.physicalItemId())) {
            return class_1799.field_8037;
        }

        // The count is clamped to the range 1 to 64, so 0 becomes 1 and 100 becomes 64.
        class_1799 stack = new class_1799(DochiGameEditorItems.PHYSICAL_CURRENCY, Math.max(1, Math.min(64, count)));
        PhysicalCurrencyItemData.write(stack, definition.physicalItemId());
        return stack;
    }

    public static class_1799 createByCurrencyId(String currencyId, int count) {
        return create(CurrencyStorage.get(currencyId), count);
    }

    /**
     * A stack without a readable id yields null without a storage lookup.
     */
    public static CurrencyDefinition definitionFor(class_1799 stack) {
        String physicalItemId = PhysicalCurrencyItemData.physicalItemId(stack);
        return physicalItemId.isBlank() ? null : CurrencyStorage.getByPhysicalItemId(physicalItemId);
    }
}
