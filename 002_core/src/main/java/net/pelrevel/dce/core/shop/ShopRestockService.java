package net.pelrevel.dce.core.shop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Restocking of buy entries. An entry restocks when its "restock" object is enabled with a
 * positive interval and amount and its stock is finite: every "intervalTicks" on the shop's clock
 * (see {@link ShopRestockClock}) it gains "amount" units, up to "maxStock". The due time is kept in
 * "nextGameTime"; zero or less means due now. A timer starts when stock drops below the maximum
 * and stops once the maximum is reached again.
 */
public final class ShopRestockService {
    private ShopRestockService() {
    }

    /** The entry's restock settings, attached new when missing. */
    public static JsonObject restock(JsonObject item) {
        return ShopDocument.object(item, "restock");
    }

    public static int stock(JsonObject item) {
        return ShopDocument.intValue(item, "stock", -1);
    }

    /** Without its own maximum an entry refills to the stock it has. */
    public static int maxStock(JsonObject item) {
        return ShopDocument.intValue(item, "maxStock", stock(item));
    }

    /** The amount added per interval; an enabled restock adds at least one. */
    public static int restockAmount(JsonObject item) {
        JsonObject restock = readRestock(item);
        int amount = Math.max(0, ShopDocument.intValue(restock, "amount", 0));
        return ShopDocument.boolValue(restock, "enabled", false) ? Math.max(1, amount) : amount;
    }

    public static boolean restockConfigured(JsonObject item) {
        JsonObject restock = readRestock(item);
        return ShopDocument.boolValue(restock, "enabled", false)
                && ShopDocument.longValue(restock, "intervalTicks", 0L) > 0L
                && restockAmount(item) > 0
                && stock(item) >= 0
                && maxStock(item) > 0;
    }

    /** A timer shows as running while the entry is below its maximum and has a due time. */
    public static boolean timerRunning(JsonObject item) {
        return restockConfigured(item)
                && stock(item) < maxStock(item)
                && ShopDocument.longValue(readRestock(item), "nextGameTime", 0L) > 0L;
    }

    public static long remainingTicks(JsonObject item, long now) {
        long next = ShopDocument.longValue(readRestock(item), "nextGameTime", 0L);
        return next <= 0L ? 0L : Math.max(0L, next - now);
    }

    /** How far the running interval has passed, 0 to 1; a stopped timer counts as done. */
    public static double progress(JsonObject item, long now) {
        if (!timerRunning(item)) return 1.0D;
        long interval = ShopDocument.longValue(readRestock(item), "intervalTicks", 0L);
        if (interval <= 0L) return 1.0D;
        double done = 1.0D - (double) remainingTicks(item, now) / (double) interval;
        return Math.max(0.0D, Math.min(1.0D, done));
    }

    /**
     * Called after a purchase lowered the stock: starts the timer when none is running. A timer
     * already running keeps its due time, so buying does not push the next restock back.
     */
    public static void scheduleAfterStockChange(JsonObject item, long now) {
        if (!restockConfigured(item) || stock(item) >= maxStock(item)) return;
        JsonObject restock = restock(item);
        if (ShopDocument.longValue(restock, "nextGameTime", 0L) > 0L) return;
        restock.addProperty("nextGameTime", Math.max(1L, now + ShopDocument.longValue(restock, "intervalTicks", 0L)));
    }

    /**
     * Applies every restock that fell due up to {@code now}, whole intervals at a time: an entry
     * due at 1000 with interval 500 seen at 2100 gains three amounts and is next due at 2500.
     * Entries back at their maximum stop their timer. Returns whether anything changed, so the
     * caller knows to save.
     */
    public static boolean applyDueRestocks(ShopDocument document, long now) {
        if (document == null) return false;
        boolean changed = false;
        for (JsonElement element : document.items()) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject item = element.getAsJsonObject();
            if (!restockConfigured(item)) continue;
            JsonObject restock = restock(item);
            int stock = stock(item);
            int max = maxStock(item);
            long next = ShopDocument.longValue(restock, "nextGameTime", 0L);
            if (stock >= max) {
                if (next != 0L) {
                    restock.addProperty("nextGameTime", 0L);
                    changed = true;
                }
                continue;
            }
            if (next > now) continue;
            long interval = ShopDocument.longValue(restock, "intervalTicks", 0L);
            long periods = next <= 0L ? 1L : 1L + (now - next) / interval;
            long refilled = Math.min((long) max, stock + periods * (long) restockAmount(item));
            item.addProperty("stock", (int) refilled);
            long dueAfter = next <= 0L ? now + interval : next + periods * interval;
            restock.addProperty("nextGameTime", refilled >= max ? 0L : Math.max(1L, dueAfter));
            changed = true;
        }
        return changed;
    }

    private static JsonObject readRestock(JsonObject item) {
        JsonElement restock = item == null ? null : item.get("restock");
        return restock != null && restock.isJsonObject() ? restock.getAsJsonObject() : new JsonObject();
    }
}
