package net.pelrevel.dce.core.shop;

import com.google.gson.JsonObject;

/**
 * The arithmetic of one trade, kept apart from the inventory and payment steps. A buy entry sells
 * "count" items (1 to 64) per unit at "price" per unit, from "stock" units (negative is
 * unlimited). A sell offer buys "count" items per unit at "price" per unit. Totals are longs, so
 * a large quantity cannot wrap around to a negative price.
 */
public final class ShopPriceCalculator {
    private ShopPriceCalculator() {
    }

    /**
     * The requested quantity is raised to 1 and, with finite stock, lowered to what is left. For
     * example 5 units of a 16-item entry at 3 each with stock 4 buys 4 units: 64 items for 12.
     */
    public static BuyQuote buyQuote(JsonObject item, int requestedQuantity) {
        int stock = ShopDocument.intValue(item, "stock", -1);
        int count = Math.max(1, Math.min(64, ShopDocument.intValue(item, "count", 1)));
        int price = Math.max(0, ShopDocument.intValue(item, "price", 0));
        int quantity = Math.max(1, requestedQuantity);
        if (stock > 0) quantity = Math.min(quantity, stock);
        long totalCount = (long) count * quantity;
        int safeCount = (int) Math.min(Integer.MAX_VALUE, totalCount);
        return new BuyQuote(stock, quantity, safeCount, (long) price * quantity, stock > 0 ? stock - quantity : stock);
    }

    /**
     * Sells whole units only: the player's held count decides how many units exist, and the
     * request is clamped to 1 .. that many. 10 items against a unit of 16 sells nothing.
     */
    public static SellQuote sellQuote(JsonObject offer, int requestedQuantity, int heldCount) {
        int unitCount = Math.max(1, Math.min(64, ShopDocument.intValue(offer, "count", 1)));
        int priceEach = Math.max(0, ShopDocument.intValue(offer, "price", 0));
        int available = Math.max(0, heldCount) / unitCount;
        int units = available <= 0 ? 0 : Math.max(1, Math.min(requestedQuantity, available));
        return new SellQuote(priceEach, unitCount, units * unitCount, (long) priceEach * units);
    }

    /** remainingStock is the stock after the purchase; unlimited stock stays as it was. */
    public record BuyQuote(int stock, int quantity, int totalCount, long totalPrice, int remainingStock) {
    }

    public record SellQuote(int priceEach, int unitCount, int sellCount, long totalPayout) {
    }
}
