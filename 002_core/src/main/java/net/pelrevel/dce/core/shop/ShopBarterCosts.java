package net.pelrevel.dce.core.shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Item-for-item trades: a buy entry with a "requiredItems" array is paid with those items instead
 * of a currency. Each row is {"item", "nbt" (optional), "count"}, the amount taken per purchased
 * unit. The editor allows up to eight rows.
 */
public final class ShopBarterCosts {
    public static final String FIELD = "requiredItems";
    public static final int MAX_COSTS = 8;

    private ShopBarterCosts() {
    }

    /** The entry uses item costs as soon as it carries the array, even an empty one. */
    public static boolean enabled(JsonObject item) {
        return item != null && item.has(FIELD) && item.get(FIELD).isJsonArray();
    }

    /**
     * The costs of one unit. Throws IllegalArgumentException when the entry has no costs, more
     * than {@link #MAX_COSTS}, a row that is not an object, a blank item or a count below 1, so a
     * broken definition never trades for less than was meant.
     */
    public static List<Cost> read(JsonObject item) {
        if (!enabled(item)) throw new IllegalArgumentException("no required items");
        JsonArray rows = item.getAsJsonArray(FIELD);
        if (rows.isEmpty() || rows.size() > MAX_COSTS) throw new IllegalArgumentException("required item count");
        List<Cost> costs = new ArrayList<>();
        for (JsonElement element : rows) {
            if (element == null || !element.isJsonObject()) throw new IllegalArgumentException("required item row");
            JsonObject row = element.getAsJsonObject();
            String itemId = ShopDocument.string(row, "item", "").trim();
            int count = ShopDocument.intValue(row, "count", 0);
            if (itemId.isBlank() || count < 1) throw new IllegalArgumentException("required item " + itemId);
            costs.add(new Cost(itemId, ShopDocument.string(row, "nbt", "").trim(), count));
        }
        return costs;
    }

    public static boolean valid(JsonObject item) {
        try {
            read(item);
            return true;
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    /** A cost row as stored; blank NBT is left out rather than stored empty. */
    public static JsonObject row(String itemId, String nbt, int count) {
        JsonObject row = new JsonObject();
        row.addProperty("item", itemId == null ? "" : itemId.trim());
        if (nbt != null && !nbt.isBlank()) row.addProperty("nbt", nbt.trim());
        row.addProperty("count", Math.max(1, count));
        return row;
    }

    public record Cost(String item, String nbt, int count) {
        public Cost {
            item = item == null ? "" : item;
            nbt = nbt == null ? "" : nbt;
        }

        /**
         * The material's key, in the form of an item currency's logical key ("item:" + id, then NUL
         * and the NBT when there is one), so the same item totals together wherever it is paid.
         */
        public String key() {
            return "item:" + item + (nbt.isBlank() ? "" : "\0" + nbt);
        }

        /** The items needed for the given number of units, e.g. 3 per unit for 5 units is 15. */
        public long amount(int quantity) {
            return (long) count * Math.max(0, quantity);
        }
    }
}
