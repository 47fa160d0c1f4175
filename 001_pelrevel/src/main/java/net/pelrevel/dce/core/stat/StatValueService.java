/*
 * Computes a player's stat values on the server. Allocated points come from stored player data.
 * The equipment bonus is the sum, over every equipment slot, of matching item bonuses scaled by a
 * performance multiplier, plus the item set runtime bonus. The effective value adds the two with
 * clamping. Requirement checks compare only allocated points against each item's minimums. That
 * result picks the multiplier used for the bonuses. Overloads without a set id use the active set
 * from StatSetIndex.
 */
package net.pelrevel.dce.core.stat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.pelrevel.dce.core.item.DrmItemStackData;
import net.pelrevel.dce.core.item.ItemDefinition;
import net.pelrevel.dce.core.item.ItemDefinitionIndex;
import net.pelrevel.dce.core.item.ItemSetRuntimeService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side stat reads.
 *
 * <p>Allocated stats come from {@link StatPlayerData}; equipment values come
 * from server-hydrated item stacks and the item set runtime service.</p>
 */
public final class StatValueService {
    private StatValueService() {}

    /**
     * Uses the stat set currently active in StatSetIndex; the three-argument overload reads an
     * explicit set.
     */
    public static int allocated(ServerPlayer player, String statId) {
        return allocated(player, StatSetIndex.activeSetId(), statId);
    }

    public static int allocated(ServerPlayer player, String setId, String statId) {
        return StatPlayerData.allocated(player, setId, statId);
    }

    /** Sums server-hydrated item bonuses and item set runtime bonuses for the active stat set. */
    public static int equipmentBonus(ServerPlayer player, String statId) {
        return equipmentBonus(player, StatSetIndex.activeSetId(), statId);
    }

    /** Item bonuses are scaled by each item's performance multiplier, which drops when its requirements are unmet. */
    public static int equipmentBonus(ServerPlayer player, String setId, String statId) {
        // A null player yields 0 before any slot or runtime snapshot is read.
        if (player == null) return 0;
        // Both ids are normalized once, while definition.statSet() and each bonus "stat" value are
        // compared unchanged against these normalized forms.
        String cleanSet = StatSetDefinition.normalizeId(setId);
        String cleanStat = StatSetDefinition.normalizeId(statId);
        int result = 0;
        // Visits each EquipmentSlot value, so held items count as well as worn ones.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.getItemBySlot(slot);
            // serverDefinition may rehydrate or invalidate the stack as a side effect. Stacks with
            // no definition, or with a definition from another set, add nothing.
            ItemDefinition definition = serverDefinition(stack);
            if (definition == null || !cleanSet.equals(definition.statSet())) continue;
            // Computed once per item: 1.0 when requirements are met, otherwise the definition's
            // unmet multiplier.
            double performance = performanceMultiplier(player, definition);
            for (JsonElement value : definition.statBonuses()) {
                // Several entries naming the same stat each add their amount.
                if (!value.isJsonObject()) continue;
                JsonObject bonus = value.getAsJsonObject();
                if (!cleanStat.equals(StatSetDefinition.string(bonus, "stat", ""))) continue;
                // The int amount times a double gives a double, and Math.round rounds half up. For
                // example, 10 × 0.5 gives 5, and 3 × 0.5 = 1.5 gives 2.
                long scaled = Math.round(StatSetDefinition.integer(bonus, "amount", 0) * performance);
                // The long is clamped to the int range before the cast so it cannot wrap.
                // saturatedAdd then pins the running total.
                result = saturatedAdd(result, (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, scaled)));
            }
        }
        // The set runtime bonus is added once after all slots and is not scaled by any item's
        // performance.
        return saturatedAdd(result, ItemSetRuntimeService.snapshot(player).statBonus(cleanSet, cleanStat));
    }

    public static int effective(ServerPlayer player, String statId) {
        return effective(player, StatSetIndex.activeSetId(), statId);
    }

    public static int effective(ServerPlayer player, String setId, String statId) {
        // For example, 10 allocated plus a 5 bonus gives 15, and sums past Integer.MAX_VALUE stay
        // at MAX_VALUE.
        return saturatedAdd(allocated(player, setId, statId), equipmentBonus(player, setId, statId));
    }

    public static boolean meetsRequirements(ServerPlayer player, ItemDefinition definition) {
        // Disabled definitions never meet requirements, so they take the unmet multiplier path
        // only via performanceMultiplier's own check.
        if (player == null || definition == null || !definition.enabled()) return false;
        String setId = definition.statSet();
        // If requirements exist but the set is not registered, this fails. With no requirements,
        // an unknown set still passes.
        if (definition.requirements().size() > 0 && StatSetIndex.get(setId) == null) return false;
        for (JsonElement value : definition.requirements()) {
            if (!value.isJsonObject()) continue;
            JsonObject requirement = value.getAsJsonObject();
            String stat = StatSetDefinition.string(requirement, "stat", "");
            int minimum = StatSetDefinition.integer(requirement, "minimum", 0);
            // Only allocated points count, so equipment bonuses cannot satisfy a minimum. The
            // first failing entry returns false.
            if (allocated(player, setId, stat) < minimum) return false;
        }
        return true;
    }

    public static double performanceMultiplier(ServerPlayer player, ItemDefinition definition) {
        // A null or disabled definition gives 0, cancelling all its bonuses. A null player with an
        // enabled definition gets the unmet multiplier, because meetsRequirements returns false.
        if (definition == null || !definition.enabled()) return 0.0D;
        return meetsRequirements(player, definition) ? 1.0D : definition.unmetRequirementPerformanceMultiplier();
    }

    /** Returns a single deterministic display reason for the first unmet requirement in content order. */
    public static String firstUnmetRequirement(ServerPlayer player, ItemDefinition definition) {
        // This ignores enabled and whether the set is registered, so an empty result does not by
        // itself mean meetsRequirements is true.
        if (player == null || definition == null) return "";
        for (JsonElement value : definition.requirements()) {
            if (value.isJsonObject()) {
                JsonObject requirement = value.getAsJsonObject();
                String stat = StatSetDefinition.string(requirement, "stat", "");
                int minimum = StatSetDefinition.integer(requirement, "minimum", 0);
                int current = allocated(player, definition.statSet(), stat);
                if (current < minimum) {
                    StatSetDefinition set = StatSetIndex.get(definition.statSet());
                    JsonObject statDefinition = set == null ? null : set.stat(stat);
                    // The display name falls back to the raw stat id when the set or stat is
                    // unknown, giving text such as "Strength 3/10".
                    String name = statDefinition == null ? stat : StatSetDefinition.string(statDefinition, "name", stat);
                    return name + " " + current + "/" + minimum;
                }
            }
        }
        return "";
    }

    /** Resolves the stack's definition id; invalidates stacks whose definition is gone and rehydrates stale revisions. */
    public static ItemDefinition serverDefinition(ItemStack stack) {
        String id = DrmItemStackData.definitionId(stack);
        // A blank id means the stack is not tied to any definition.
        if (id.isBlank()) return null;
        ItemDefinition definition = ItemDefinitionIndex.get(id);
        if (definition == null) {
            // The definition was removed from the index, so the stack's cached data is
            // invalidated.
            DrmItemStackData.invalidateCache(stack);
            return null;
        }
        // A revision mismatch rehydrates the stack with the current index revision, so later calls
        // see matching revisions and skip this step.
        if (definition != null && DrmItemStackData.revision(stack)
                != ItemDefinitionIndex.revision()) {
            DrmItemStackData.hydrate(stack, definition,
                    ItemDefinitionIndex.revision());
        }
        return definition;
    }

    private static int saturatedAdd(int left, int right) {
        // Widening to long keeps the sum exact before clamping. For example, Integer.MAX_VALUE + 1
        // returns Integer.MAX_VALUE.
        long result = (long) left + right;
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, result));
    }
}
