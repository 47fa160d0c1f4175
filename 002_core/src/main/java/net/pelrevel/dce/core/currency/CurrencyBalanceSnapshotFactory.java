/*
 * Builds an ordered map from currency id to a player's current amount, in the order
 * CurrencyDefinitionIndex.all() gives. A currency-system currency is valued from the items in the
 * inventory using its units; any other currency uses the stored wallet balance. A null player gets
 * an empty map that can still be changed.
 */
package net.pelrevel.dce.core.currency;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

public final class CurrencyBalanceSnapshotFactory {
    private CurrencyBalanceSnapshotFactory() {
    }

    public static Map<String, Long> snapshot(ServerPlayer player) {
        Map<String, Long> balances = new LinkedHashMap<>();
        if (player == null) {
            return balances;
        }
        for (CurrencyDefinition definition : CurrencyDefinitionIndex.all()) {
            balances.put(definition.id(), definition.isCurrencySystem()
                    ? CurrencySystemInventory.inventoryValue(
                    player.getInventory(), CurrencySystemDefinition.units(definition))
                    : CurrencyBalanceStorage.getBalance(player, definition.id()));
        }
        return balances;
    }
}
