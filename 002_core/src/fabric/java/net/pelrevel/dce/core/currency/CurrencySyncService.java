/*
 * Thin facade that forwards balance-only, full (with a flash flag) and definition-only currency
 * syncs for one player to DochiGameEditorNetwork.
 */
package net.pelrevel.dce.core.currency;

import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.minecraft.class_3222;

public final class CurrencySyncService {
    private CurrencySyncService() {}

    public static void sendBalanceSync(class_3222 player) {
        DochiGameEditorNetwork.sendCurrencyBalanceSync(player);
    }

    public static void sendFullSync(class_3222 player, boolean flashChanges) {
        DochiGameEditorNetwork.sendCurrencyFullSync(player, flashChanges);
    }

    public static void sendDefinitionSync(class_3222 player) {
        DochiGameEditorNetwork.sendCurrencyDefinitionSync(player);
    }
}
