/*
 * Converts currency items into wallet balance through CurrencyInventoryScanner, once over the
 * whole inventory at login and once for each picked-up item entity. After a conversion it syncs
 * the player's inventory and balances to the client and sends the player a count of the converted
 * items.
 */
package net.pelrevel.dce.core.currency;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

public final class CurrencyPickupService {
    private CurrencyPickupService() {}

    /**
     * Login always ends with a full sync without flashing, even when nothing was absorbed.
     */
    public static void handleLogin(class_3222 player) {
        if (player == null) return;

        CurrencyInventoryScanner.ScanResult result = CurrencyInventoryScanner.absorbInventory(player);
        if (result.changed()) {
            CurrencyInventoryScanner.syncPlayerInventory(player);
            notifyAutoConversion(player, result.absorbed());
        }
        CurrencySyncService.sendFullSync(player, false);
    }

    /**
     * The return value reports whether the loose stack changed, not whether anything was absorbed.
     */
    public static boolean handlePickup(class_3222 player, class_1542 itemEntity) {
        if (player == null || itemEntity == null) return false;
        class_1799 stack = itemEntity.method_6983();
        CurrencyInventoryScanner.ScanResult loose = CurrencyInventoryScanner.absorbLooseStack(player, stack);
        // method_31472 is called on the entity only when the scan changed its stack.
        if (loose.changed()) itemEntity.method_31472();
        long absorbed = loose.absorbed();
        // A change with zero absorbed updates the entity but sends no sync and no notice.
        if (absorbed > 0L) {
            CurrencyInventoryScanner.syncPlayerInventory(player);
            CurrencySyncService.sendBalanceSync(player);
            notifyAutoConversion(player, absorbed);
        }
        return loose.changed();
    }

    /**
     * No notice is sent for a zero or negative count.
     */
    private static void notifyAutoConversion(class_3222 player, long absorbed) {
        if (player == null || absorbed <= 0L) return;
        player.method_7353(DochiGameEditorText.literal(
                "[DRM] Auto-converted " + absorbed + " currency item(s) into wallet balance."
        ), false);
    }
}
