/*
 * Static front for CurrencyDefinitionIndex. Lookups by currency id, physical item id or icon item,
 * reloads, id validation and saves all pass straight through. The only work done here is
 * converting the index's result types into this class's ReloadResult and SaveResult, so callers
 * depend on these records and not on the index's own.
 */
package net.pelrevel.dce.core.currency;

import java.util.Collection;

/**
 * Facade over {@link CurrencyDefinitionIndex} for currency definitions.
 */
public final class CurrencyStorage {
    private CurrencyStorage() {}

    public static ReloadResult reload() {
        CurrencyDefinitionIndex.ReloadResult result = CurrencyDefinitionIndex.reload();
        return new ReloadResult(result.loaded(), result.errors());
    }

    public static boolean reloadIfChanged() {
        return CurrencyDefinitionIndex.reloadIfChanged();
    }

    public static Collection<CurrencyDefinition> all() {
        return CurrencyDefinitionIndex.all();
    }

    public static CurrencyDefinition get(String currencyId) {
        return CurrencyDefinitionIndex.get(currencyId);
    }

    public static boolean exists(String currencyId) {
        return CurrencyDefinitionIndex.exists(currencyId);
    }

    public static CurrencyDefinition getByPhysicalItemId(String physicalItemId) {
        return CurrencyDefinitionIndex.getByPhysicalItemId(physicalItemId);
    }

    public static CurrencyDefinition firstByItemIcon(String itemId) {
        return CurrencyDefinitionIndex.firstByItemIcon(itemId);
    }

    public static CurrencyDefinition firstByItemIcon(String itemId, String itemNbt) {
        return CurrencyDefinitionIndex.firstByItemIcon(itemId, itemNbt);
    }

    public static SaveResult create(String currencyId, String name) {
        return saveResult(CurrencyDefinitionIndex.create(currencyId, name));
    }

    public static SaveResult save(CurrencyDefinition definition) {
        return saveResult(CurrencyDefinitionIndex.save(definition));
    }

    public static boolean isValidCurrencyId(String currencyId) {
        return CurrencyDefinitionIndex.isValidCurrencyId(currencyId);
    }

    public static boolean isValidItemId(String itemId) {
        return CurrencyDefinitionIndex.isValidItemId(itemId);
    }

    /**
     * Statuses are mapped by constant name, so SaveStatus must declare every status name the index
     * can return. Any other name makes valueOf throw IllegalArgumentException.
     */
    private static SaveResult saveResult(CurrencyDefinitionIndex.SaveResult result) {
        return new SaveResult(SaveStatus.valueOf(result.status().name()));
    }

    public enum SaveStatus {
        OK,
        INVALID_ID,
        INVALID_PHYSICAL_ID,
        DUPLICATE_PHYSICAL_ID,
        DUPLICATE,
        IO_ERROR
    }

    /**
     * The factories cover OK, INVALID_ID, DUPLICATE and IO_ERROR; the physical-id statuses have no
     * factory and arrive through saveResult.
     */
    public record SaveResult(SaveStatus status) {
        public static SaveResult ok() {
            return new SaveResult(SaveStatus.OK);
        }

        public static SaveResult invalidId() {
            return new SaveResult(SaveStatus.INVALID_ID);
        }

        public static SaveResult duplicate() {
            return new SaveResult(SaveStatus.DUPLICATE);
        }

        public static SaveResult ioError() {
            return new SaveResult(SaveStatus.IO_ERROR);
        }
    }

    /**
     * Counts of definitions loaded and of errors met during a full reload.
     */
    public record ReloadResult(int loaded, int errors) {}
}
