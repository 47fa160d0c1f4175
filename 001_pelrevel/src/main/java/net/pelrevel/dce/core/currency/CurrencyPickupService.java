/*
 * Moves currency items into wallet balances and then informs the client. At login the whole
 * inventory is scanned, and a full sync without change flash is sent whether or not anything
 * converted. On pickup only the touched entity's stack is scanned. Both paths resync the inventory
 * and send a chat notice when items were absorbed.
 */
package net.pelrevel.dce.core.currency;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Converts physical currency items into logical balances from authoritative
 * item-entity and player-login event boundaries.
 */
public final class CurrencyPickupService {
    private CurrencyPickupService() {}

    public static void handleLogin(ServerPlayer player) {
        if (player == null) return;

        CurrencyInventoryScanner.ScanResult result =
                CurrencyInventoryScanner.absorbInventory(player);
        if (result.changed()) {
            CurrencyInventoryScanner.syncPlayerInventory(player);
            notifyAutoConversion(player, result.absorbed());
        }
        CurrencySyncService.sendFullSync(player, false);
    }

    public static boolean handlePickup(ServerPlayer player, ItemEntity itemEntity) {
        if (player == null || itemEntity == null) return false;

        ItemStack stack = itemEntity.getItem();
        CurrencyInventoryScanner.ScanResult loose;
        loose = CurrencyInventoryScanner.absorbLooseStack(player, stack);
        // Discarding follows changed(), while syncing and the notice follow a positive absorbed
        // count. A change with nothing absorbed therefore removes the entity silently, and the
        // return value reports whether the stack was changed.
        if (loose.changed()) itemEntity.discard();
        long absorbed = loose.absorbed();
        if (absorbed > 0L) {
            CurrencyInventoryScanner.syncPlayerInventory(player);
            CurrencySyncService.sendBalanceSync(player);
            notifyAutoConversion(player, absorbed);
        }
        return loose.changed();
    }

    private static void notifyAutoConversion(ServerPlayer player, long absorbed) {
        if (player == null || absorbed <= 0L) return;
        player.displayClientMessage(
                DochiGameEditorText.literal(
                        "[DRM] Auto-converted " + absorbed
                                + " currency item(s) into wallet balance."),
                false);
    }
}
