/*
 * Spends a player's experience levels, currency or items to raise one stat's allocated points,
 * using the cost rule from the active stat set. invest validates the request, prices it with
 * totalCost and charges through the provider named in the cost object. Only after a successful
 * charge does it store the new allocation and reapply stat effects. Failures come back as an
 * InvestResult with a short reason code.
 */
package net.pelrevel.dce.core.stat;

import com.google.gson.JsonObject;

import net.pelrevel.dce.core.DochiRegistryUtil;
import net.pelrevel.dce.core.currency.CurrencyBalanceStorage;
import net.pelrevel.dce.core.currency.CurrencySyncService;
import net.pelrevel.dce.core.shop.ShopInventoryService;
import net.minecraft.world.item.Item;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class StatCostService {
    private StatCostService() {
    }

    public static InvestResult invest(ServerPlayer player, String statId, int points) {
        if (player == null || points <= 0 || points > 1_000) return InvestResult.failure("invalid_request");
        JsonObject stat = StatSetIndex.active().stat(statId);
        if (stat == null || !StatSetDefinition.bool(stat, "enabled", true)) return InvestResult.failure("unknown_stat");
        String id = StatSetDefinition.string(stat, "id", "");
        int current = StatPlayerData.allocated(player, id);
        int max = StatSetDefinition.integer(stat, "max", 99);
        // Comparing points with max - current, instead of current + points with max, avoids int
        // overflow. For example, with current 97 and max 99, a request for 3 points exceeds the 2
        // left and fails.
        if (current >= max || points > max - current) return InvestResult.failure("maximum_reached");
        JsonObject cost = StatSetDefinition.object(stat, "cost");
        long total = totalCost(cost, current, points);
        // totalCost returns -1 when the sum overflows a long.
        if (total < 0L) return InvestResult.failure("cost_overflow");
        String provider = StatSetDefinition.string(cost, "provider", "experience");
        switch (provider) {
            case "experience" -> {
                // The total must fit an int before it is cast. Levels are removed by granting a
                // negative number of levels.
                if (total > Integer.MAX_VALUE || player.experienceLevel < (int) total) return InvestResult.failure("insufficient_experience");
                player.giveExperienceLevels(-(int) total);
            }
            case "currency" -> {
                String currency = StatSetDefinition.string(cost, "currencyId", "");
                try {
                    if (!CurrencyBalanceStorage.remove(player, currency, total)) return InvestResult.failure("insufficient_currency");
                    // The client balance is resynced only after a successful removal.
                    CurrencySyncService.sendBalanceSync(player);
                } catch (IllegalArgumentException ignored) {
                    return InvestResult.failure("invalid_currency");
                }
            }
            case "item" -> {
                Item item = item(StatSetDefinition.string(cost, "itemId", ""));
                if (item == null) return InvestResult.failure("invalid_item");
                if (!ShopInventoryService.takeItemCurrency(player, item, total)) return InvestResult.failure("insufficient_item");
            }
            default -> {
                return InvestResult.failure("invalid_cost_provider");
            }
        }
        // The allocation is written only after payment, so a failed charge leaves the stat
        // unchanged.
        StatPlayerData.setAllocated(player, id, current + points);
        StatRuntimeService.reapply(player);
        return new InvestResult(true, "ok", current + points, total);
    }

    /** Returns the summed cost of the next points, or -1 on overflow. */
    public static long totalCost(JsonObject cost, int current, int points) {
        if (points <= 0) return 0L;
        // Base is at least 1, and step and multiplier are at least 0, so negative settings cannot
        // produce negative prices. A multiplier of 0 still charges 1 per point.
        long base = Math.max(1L, StatSetDefinition.longValue(cost, "base", 1L));
        long step = Math.max(0L, StatSetDefinition.longValue(cost, "step", 0L));
        double multiplier = Math.max(0D, StatSetDefinition.decimal(cost, "multiplier", 1D));
        long result = 0L;
        for (int offset = 0; offset < points; offset++) {
            try {
                // Each point is priced by its own position: unit = max(1, round((base + step *
                // (current + offset)) * multiplier)). With base 10, step 2, multiplier 1.5,
                // current 3 and 2 points, the units are round(16 * 1.5) = 24 and round(18 * 1.5) =
                // 27, for a total of 51.
                long linear = Math.addExact(base, Math.multiplyExact(step, (long) current + offset));
                long unit = Math.max(1L, Math.round(linear * multiplier));
                if (unit < 1L) return -1L;
                result = Math.addExact(result, unit);
            } catch (ArithmeticException ignored) {
                return -1L;
            }
        }
        return result;
    }

    private static Item item(String raw) {
        try {
            // Any runtime error during parsing or lookup yields null, which invest reports as
            // invalid_item.
            return DochiRegistryUtil.item(ResourceLocation.tryParse(raw));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * On success, value is the new allocated total and cost is the amount charged. Failures carry
     * 0 for both.
     */
    public record InvestResult(boolean success, String message, int value, long cost) {
        static InvestResult failure(String message) {
            return new InvestResult(false, message, 0, 0L);
        }
    }
}
