/*
 * Holds one trainer's compiled AI settings as an immutable record whose compact constructor clamps
 * numeric knobs, normalizes policy strings and copies every collection, so each instance obeys the
 * same ranges whether the compiler or remapPartyOrder built it. The query helpers read tactics,
 * strategies, phase plans, roles and gimmick permissions. remapPartyOrder rebuilds the record with
 * its slot-keyed data moved from stored party order to battle order.
 */
package net.pelrevel.cobblenpc.ai.compile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.TrainerItemStack;
import net.pelrevel.cobblenpc.ai.model.TrainerAiEngine;
import net.pelrevel.cobblenpc.ai.model.TrainerItemPolicySettings;

/**
 * The slot-valued components (roleOverrides, preserveSlots, leadSlot, aceSlot and
 * gimmickPermissions) hold party indices, and -1 in leadSlot or aceSlot means no slot.
 */
public record CompiledTrainerBrain(
        boolean enabled,
        int aiSkill,
        String aiEngine,
        String temperament,
        String knowledge,
        int decisionQuality,
        int knowledgeLevel,
        int aggression,
        int defense,
        int trickery,
        int switching,
        String primaryStrategy,
        Set<String> secondaryStrategies,
        Set<String> tactics,
        Set<String> winConditions,
        Set<String> fallbackPlans,
        Map<String, String> phasePlans,
        Map<Integer, Set<String>> roleOverrides,
        Set<Integer> preserveSlots,
        int leadSlot, int aceSlot,
        String switchPolicy, String itemPolicy, TrainerItemPolicySettings itemSettings,
        String gimmickPolicy,
        List<TrainerItemStack> trainerItems,
        long budgetNanos,
        double selectionMargin,
        long planHash,
        Map<Integer, CobbleTrainerData.PokemonBattleMechanics> gimmickPermissions
) {
    public CompiledTrainerBrain {
        // The constructor reassigns its parameters before the fields are set, so an aiSkill of 9
        // is stored as 5 and a decisionQuality of 150 as 100.
        aiSkill = Math.max(0, Math.min(5, aiSkill));
        aiEngine = TrainerAiEngine.normalize(aiEngine);
        decisionQuality = clampPercent(decisionQuality);
        knowledgeLevel = clampPercent(knowledgeLevel);
        aggression = clampPercent(aggression);
        defense = clampPercent(defense);
        trickery = clampPercent(trickery);
        switching = clampPercent(switching);
        // Set.copyOf and Map.copyOf make unmodifiable copies and throw NullPointerException on a
        // null collection or a null element, so callers must pass empty collections rather than
        // null.
        secondaryStrategies = Set.copyOf(secondaryStrategies);
        tactics = Set.copyOf(tactics);
        winConditions = Set.copyOf(winConditions);
        fallbackPlans = Set.copyOf(fallbackPlans);
        phasePlans = Map.copyOf(phasePlans);
        roleOverrides = Map.copyOf(roleOverrides);
        gimmickPermissions = Map.copyOf(gimmickPermissions);
        preserveSlots = Set.copyOf(preserveSlots);
        // Any value other than conservative or smart, including null, becomes disabled. The preset
        // is then picked from this normalized policy, so an unknown policy gets the preset for
        // disabled.
        itemPolicy = switch (itemPolicy == null ? "" : itemPolicy) {
            case "conservative", "smart" -> itemPolicy;
            default -> "disabled";
        };
        itemSettings = itemSettings == null
                ? TrainerItemPolicySettings.preset(itemPolicy)
                : itemSettings;
        gimmickPolicy = switch (gimmickPolicy == null ? "" : gimmickPolicy) {
            case "ace_only", "smart" -> gimmickPolicy;
            default -> "disabled";
        };
        // Null entries are dropped before the cap, so up to 16 non-null stacks are kept. The
        // compiler's item signature applies the same filter and limit.
        trainerItems = trainerItems == null
                ? List.of()
                : trainerItems.stream().filter(Objects::nonNull).limit(16).toList();
        // The search budget has a floor of 0.5 ms and the margin is bounded to 0..20. The
        // compiler's formulas (1–8 ms and 0–12) already fall inside both bounds.
        budgetNanos = Math.max(500_000L, budgetNanos);
        selectionMargin = Math.max(0.0, Math.min(20.0, selectionMargin));
    }

    public boolean tactic(String id) {
        return tactics.contains(id);
    }

    public boolean strategy(String id) {
        return primaryStrategy.equals(id) || secondaryStrategies.contains(id);
    }

    /**
     * The primary strategy first, then the supporting strategies in sorted order instead of set order.
     */
    public List<String> strategyIds() {
        List<String> result = new ArrayList<>();
        result.add(primaryStrategy);
        // Sorting keeps the order stable from run to run, and the filter stops the primary from
        // appearing twice. Primary a with secondaries {c, a, b} yields [a, b, c].
        secondaryStrategies.stream().sorted()
                .filter(value -> !value.equals(primaryStrategy)).forEach(result::add);
        return List.copyOf(result);
    }

    /** The plan for the given phase; the empty string when there is none. */
    public String phasePlan(String phase) {
        return phasePlans.getOrDefault(phase, "");
    }

    public Set<String> rolesForSlot(int slot) {
        return roleOverrides.getOrDefault(slot, Set.of());
    }

    /**
     * Whether the battle mechanics of this slot allow the given gimmick; slots without settings allow none.
     */
    public boolean allowsGimmick(int slot, String id) {
        CobbleTrainerData.PokemonBattleMechanics settings = gimmickPermissions.get(slot);
        return settings != null && settings.allowsGimmick(id);
    }

    /** Remaps slot metadata from stored party order to battle order; slots missing from the order are dropped. */
    public CompiledTrainerBrain remapPartyOrder(List<Integer> originalSlotsInBattleOrder) {
        if (originalSlotsInBattleOrder == null || originalSlotsInBattleOrder.isEmpty()) {
            return this;
        }
        // The list index is the new slot and the element is the old slot, so the order [2, 0, 1]
        // maps old 2 to 0, old 0 to 1 and old 1 to 2. If an old slot appears twice, the later
        // index wins.
        Map<Integer, Integer> oldToNew = new LinkedHashMap<>();
        for (int index = 0; index < originalSlotsInBattleOrder.size(); index++) {
            oldToNew.put(originalSlotsInBattleOrder.get(index), index);
        }
        Map<Integer, Set<String>> remappedRoles = new LinkedHashMap<>();
        Map<Integer, CobbleTrainerData.PokemonBattleMechanics> remappedGimmicks = new LinkedHashMap<>();
        gimmickPermissions.forEach((slot, settings) -> {
            Integer mapped = oldToNew.get(slot);
            if (mapped != null) remappedGimmicks.put(mapped, settings);
        });
        roleOverrides.forEach((slot, roles) -> {
            Integer mapped = oldToNew.get(slot);
            if (mapped != null) remappedRoles.put(mapped, roles);
        });
        Set<Integer> remappedPreserve = new LinkedHashSet<>();
        for (int slot : preserveSlots) {
            Integer mapped = oldToNew.get(slot);
            if (mapped != null) remappedPreserve.add(mapped);
        }
        // A lead or ace that is absent from the order becomes -1: with [2, 0, 1], a lead of 2
        // becomes 0 and a lead of 4 becomes -1. The new record passes through the constructor
        // again, which copies the remapped maps and set.
        return new CompiledTrainerBrain(enabled, aiSkill, aiEngine, temperament, knowledge, decisionQuality,
                knowledgeLevel, aggression, defense, trickery, switching, primaryStrategy,
                secondaryStrategies, tactics, winConditions, fallbackPlans,
                phasePlans, remappedRoles, remappedPreserve, oldToNew.getOrDefault(leadSlot, -1),
                oldToNew.getOrDefault(aceSlot, -1), switchPolicy, itemPolicy, itemSettings,
                gimmickPolicy, trainerItems, budgetNanos, selectionMargin, planHash, remappedGimmicks);
    }

    private static int clampPercent(int value) {
        return Math.max(0, Math.min(100, value));
    }
}
