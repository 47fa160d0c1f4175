/*
 * Builds the data the stat screen shows and handles requests to invest points. open and invest
 * both send a view through StatNetwork with a JSON snapshot of the active set's enabled stats for
 * the player and the set's GUI JSON. invest first spends one point through StatCostService, then
 * passes the normalized stat id and the result message along. For each stat the snapshot lists
 * display fields, the allocated, equipment and effective values, the next point's cost, the
 * player's balance and whether an investment is possible now.
 */
package net.pelrevel.dce.core.stat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import net.pelrevel.dce.core.DochiRegistryUtil;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.currency.CurrencyBalanceStorage;
import net.pelrevel.dce.core.currency.CurrencyStorage;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class StatRuntimeViewService {
    /**
     * HTML escaping is off, so characters such as <, > and & reach the client unescaped in the
     * JSON.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private StatRuntimeViewService() {
    }

    public static void open(ServerPlayer player) {
        if (player != null) {
            // A plain open carries no selected stat and no message.
            StatNetwork.sendView(player, snapshot(player), loadGui(), "", "");
        }
    }

    static void invest(ServerPlayer player, String statId) {
        if (player == null) return;
        String normalized = StatSetDefinition.normalizeId(statId);
        // Each request invests exactly one point.
        StatCostService.InvestResult result = StatCostService.invest(player, normalized, 1);
        // The view is sent again whether or not the investment succeeded, so the client sees the
        // current state and the result message.
        StatNetwork.sendView(player, snapshot(player), loadGui(), normalized, result.message());
    }

    static String snapshot(ServerPlayer player) {
        StatSetDefinition set = StatSetIndex.active();
        JsonObject root = new JsonObject();
        root.addProperty("format", "dochi_rpg_maker.stat_runtime_snapshot");
        root.addProperty("version", 1);
        root.addProperty("setId", set.id());
        root.addProperty("setName", set.name());
        JsonArray entries = new JsonArray();
        for (JsonElement element : set.stats()) {
            if (element == null || !element.isJsonObject()) continue;
            JsonObject source = element.getAsJsonObject();
            if (!StatSetDefinition.bool(source, "enabled", true)) continue;
            String id = StatSetDefinition.string(source, "id", "");
            int base = StatValueService.allocated(player, id);
            int equipment = StatValueService.equipmentBonus(player, id);
            int max = StatSetDefinition.integer(source, "max", 99);
            JsonObject cost = StatSetDefinition.object(source, "cost");
            // A stat at max shows a next cost of 0; otherwise the cost is that of one point
            // starting from the current allocation.
            long nextCost = base >= max ? 0L : StatCostService.totalCost(cost, base, 1);
            String costProvider = StatSetDefinition.string(cost, "provider", "experience");
            String currencyId = StatSetDefinition.string(cost, "currencyId", "");
            String costItemId = StatSetDefinition.string(cost, "itemId", "");
            long balance = balance(player, costProvider, currencyId, costItemId);
            // For example, with base 3, max 10 and next cost 5, a balance of 4 gives false and a
            // balance of 5 gives true; a cost below 1 never allows an investment.
            boolean investable = base < max && nextCost >= 1L && balance >= nextCost;
            JsonObject entry = new JsonObject();
            entry.addProperty("id", id);
            // Only present, non-null fields are copied, and deep copies keep the snapshot from
            // sharing elements with the set definition.
            copy(source, entry, "name");
            copy(source, entry, "nameTranslationKey");
            copy(source, entry, "description");
            copy(source, entry, "descriptionTranslationKey");
            copy(source, entry, "iconItem");
            entry.addProperty("min", StatSetDefinition.integer(source, "min", 0));
            entry.addProperty("max", max);
            entry.addProperty("allocated", base);
            entry.addProperty("equipmentBonus", equipment);
            entry.addProperty("effective", StatValueService.effective(player, id));
            entry.addProperty("costProvider", costProvider);
            entry.addProperty("currencyId", currencyId);
            entry.addProperty("costItemId", costItemId);
            // Any negative cost from totalCost is shown as 0.
            entry.addProperty("nextCost", Math.max(0L, nextCost));
            entry.addProperty("balance", balance);
            entry.addProperty("canInvest", investable);
            entries.add(entry);
        }
        root.add("stats", entries);
        return GSON.toJson(root);
    }

    /**
     * Experience is experienceLevel floored at 0. Items are counted across the items and
     * offhand lists. Currency is counted only for existing ids. Unknown providers and lookup
     * failures give 0.
     */
    private static long balance(ServerPlayer player, String provider, String currencyId, String costItemId) {
        if ("experience".equals(provider)) return Math.max(0, player.experienceLevel);
        if ("item".equals(provider)) {
            Item item;
            try {
                item = DochiRegistryUtil.item(ResourceLocation.tryParse(costItemId));
            } catch (RuntimeException exception) {
                return 0L;
            }
            if (item == null) return 0L;
            long total = 0L;
            // Matching compares item identity only, so stacks of the same item with different
            // components all count.
            for (ItemStack stack : player.getInventory().items) {
                if (stack != null && !stack.isEmpty() && stack.getItem() == item) total += stack.getCount();
            }
            for (ItemStack stack : player.getInventory().offhand) {
                if (stack != null && !stack.isEmpty() && stack.getItem() == item) total += stack.getCount();
            }
            return total;
        }
        try {
            return "currency".equals(provider) && CurrencyStorage.exists(currencyId)
                    ? CurrencyBalanceStorage.getBalance(player, currencyId)
                    : 0L;
        } catch (IllegalArgumentException exception) {
            return 0L;
        }
    }

    /**
     * Loads the active set's GUI file. On failure it falls back to default_stat_gui.json, unless
     * that file was the one that just failed, and ends with "{}", so the client always receives
     * some JSON text.
     */
    private static String loadGui() {
        String selected = StatSetIndex.active().gui();
        try {
            return ServerJsonStorage.load("gui", selected);
        } catch (IOException | RuntimeException exception) {
            if (!"default_stat_gui.json".equals(selected)) {
                try {
                    return ServerJsonStorage.load("gui", "default_stat_gui.json");
                } catch (IOException | RuntimeException ignored) {
                    return "{}";
                }
            }
            return "{}";
        }
    }

    private static void copy(JsonObject source, JsonObject target, String key) {
        JsonElement value = source.get(key);
        if (value != null && !value.isJsonNull()) target.add(key, value.deepCopy());
    }
}
