package net.pelrevel.dce.core.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.pelrevel.dce.core.stat.StatSetDefinition;
import net.pelrevel.dce.core.stat.StatValueService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Works out which item set tiers a player's equipment reaches. Every equipment slot holding a
 * database item whose definition names a set (its "setId") counts as one piece of that set; a
 * tier applies once the pieces reach its count, and all reached tiers add up.
 */
public final class ItemSetRuntimeService {
    private ItemSetRuntimeService() {
    }

    /** The player's worn pieces per set and the sets they belong to, taken now. */
    public static Snapshot snapshot(ServerPlayer player) {
        Map<String, Integer> pieces = new LinkedHashMap<>();
        if (player != null) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = player.getItemBySlot(slot);
                ItemDefinition definition = StatValueService.serverDefinition(stack);
                if (definition == null || !definition.enabled()) {
                    continue;
                }
                String setId = StatSetDefinition.normalizeId(StatSetDefinition.string(definition.root(), "setId", ""));
                if (!setId.isBlank()) {
                    pieces.merge(setId, 1, Integer::sum);
                }
            }
        }
        Map<String, ItemSetDefinition> sets = new HashMap<>();
        for (String setId : pieces.keySet()) {
            ItemSetDefinition set = ItemSetDefinitionIndex.get(setId);
            if (set != null) {
                sets.put(setId, set);
            }
        }
        return new Snapshot(Map.copyOf(pieces), Map.copyOf(sets));
    }

    /** Worn piece counts by set id, with the sets that were found. */
    public record Snapshot(Map<String, Integer> pieces, Map<String, ItemSetDefinition> sets) {
        /**
         * The bonus to one stat of one stat set from all reached tiers of sets bound to that stat
         * set. Summed as long and kept inside the int range, like the per-item bonuses.
         */
        public int statBonus(String statSetId, String statId) {
            String cleanSet = StatSetDefinition.normalizeId(statSetId);
            String cleanStat = StatSetDefinition.normalizeId(statId);
            long total = 0L;
            for (Map.Entry<String, ItemSetDefinition> entry : this.sets.entrySet()) {
                ItemSetDefinition set = entry.getValue();
                if (!cleanSet.equals(set.statSet())) {
                    continue;
                }
                int worn = this.pieces.getOrDefault(entry.getKey(), 0);
                for (JsonElement tierValue : set.tiers()) {
                    JsonObject tier = tierValue.getAsJsonObject();
                    if (worn < StatSetDefinition.integer(tier, "pieces", 2)) {
                        continue;
                    }
                    for (JsonElement bonusValue : tier.getAsJsonArray("statBonuses")) {
                        JsonObject bonus = bonusValue.getAsJsonObject();
                        if (cleanStat.equals(StatSetDefinition.string(bonus, "stat", ""))) {
                            total += StatSetDefinition.integer(bonus, "amount", 0);
                        }
                    }
                }
            }
            return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, total));
        }
    }
}
