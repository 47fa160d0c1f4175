/*
 * Forwards balance, full and definition sync requests for one player to DochiGameEditorNetwork.
 * The shown services send a balance sync after DRM balance changes and pickups, and a full sync at
 * login.
 */
package net.pelrevel.dce.core.currency;

import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.minecraft.server.level.ServerPlayer;

/** Sends currency balance and definition sync packets to players. */
public final class CurrencySyncService {
    private CurrencySyncService() {
    }

    public static void sendBalanceSync(ServerPlayer player) {
        DochiGameEditorNetwork.sendCurrencyBalanceSync(player);
    }

    public static void sendFullSync(
            ServerPlayer player,
            boolean flashChanges) {
        DochiGameEditorNetwork.sendCurrencyFullSync(player, flashChanges);
    }

    public static void sendDefinitionSync(ServerPlayer player) {
        DochiGameEditorNetwork.sendCurrencyDefinitionSync(player);
    }
}
