/*
 * Turns an authored AI document, the party and the trainer inventory into a CompiledTrainerBrain.
 * When no document is given, compile uses generated defaults. It checks plan slot indices against
 * a party capped at six, asks BattleConsultant for any unset lead or ace, and hashes a canonical
 * text of the inputs with FNV-1a to produce planHash. budgetNanos and selectionMargin turn
 * decision quality into the search budget and the score margin, and the record's constructor does
 * the final clamping and normalization.
 */
package net.pelrevel.cobblenpc.ai.compile;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.TrainerItemStack;
import net.pelrevel.cobblenpc.ai.consultant.BattleConsultant;
import net.pelrevel.cobblenpc.ai.model.TrainerAiTuning;
import net.pelrevel.cobblenpc.ai.model.TrainerBrainDocument;
import net.pelrevel.cobblenpc.ai.model.TrainerStrategyPlan;

/**
 * Compiles the authored AI document into an immutable snapshot with a deterministic plan hash.
 */
public final class TrainerBrainCompiler {
    private TrainerBrainCompiler() {
    }

    /**
     * Compiles without trainer inventory.
     */
    public static CompiledTrainerBrain compile(
            TrainerBrainDocument source,
            int aiSkill,
            List<CobbleTrainerData.PokemonSlot> party) {
        return compile(source, aiSkill, party, List.of());
    }

    public static CompiledTrainerBrain compile(
            TrainerBrainDocument source,
            int aiSkill,
            List<CobbleTrainerData.PokemonSlot> party,
            List<TrainerItemStack> trainerItems) {
        int legacySkill = Math.max(0, Math.min(5, aiSkill));
        TrainerBrainDocument document = source == null
                ? TrainerBrainDocument.defaults(legacySkill, party)
                : source;
        TrainerAiTuning tuning = document.tuning();
        // The effective skill comes from the tuning; aiSkill only seeds the defaults.
        int skill = tuning.aiSkill();
        TrainerStrategyPlan plan = document.strategyPlan();
        // Indices of six or more are invalid for the lead, ace, preserve and role checks, and a
        // null party counts as empty.
        int partySize = party == null ? 0 : Math.min(6, party.size());
        /*
         * Automatic slot selection fills in the lead or ace when the plan leaves it unset; it is skipped
         * when the plan names both.
         */
        BattleConsultant.SlotSelection legacySelection = plan.leadSlot() >= 0 && plan.aceSlot() >= 0
                ? new BattleConsultant.SlotSelection(-1, -1)
                : new BattleConsultant().resolveSlots(party, document);
        // An explicit but out-of-range index becomes -1 instead of falling back to the consultant.
        // With three party members, a plan lead of 5 yields -1.
        int lead = plan.leadSlot() < 0 ? legacySelection.leadSlot() : validSlot(plan.leadSlot(), partySize);
        int ace = plan.aceSlot() < 0 ? legacySelection.aceSlot() : validSlot(plan.aceSlot(), partySize);
        Set<Integer> preserve = new LinkedHashSet<>();
        for (int slot : plan.preserveSlots()) {
            if (validSlot(slot, partySize) >= 0) preserve.add(slot);
        }
        if (ace >= 0 && plan.tactics().contains("preserve_ace")) preserve.add(ace);
        Map<Integer, Set<String>> roles = new LinkedHashMap<>();
        plan.roleOverrides().forEach((slot, values) -> {
            if (validSlot(slot, partySize) >= 0) roles.put(slot, Set.copyOf(values));
        });
        Set<String> secondary = new LinkedHashSet<>(plan.secondary());
        Map<Integer, CobbleTrainerData.PokemonBattleMechanics> gimmicks = new LinkedHashMap<>();
        // Permissions are copied from the first partySize slots and keyed by the same indices that
        // remapPartyOrder later translates.
        for (int slot = 0; slot < partySize; slot++) gimmicks.put(slot, party.get(slot).battleMechanics());
        // Removing the primary keeps it out of secondaryStrategies, but the hash still reads the
        // plan's own secondary set through canonicalPlan.
        secondary.remove(plan.primary());
        // Each collection in this text is written in sorted order, so equal inputs give the same
        // planHash whatever the set or map iteration order, and any change to a listed field
        // changes the hashed text.
        String hashMaterial = document.schemaVersion()
                + "|" + document.enabled()
                + "|" + skill
                + "|" + document.aiEngine()
                + "|" + document.temperament()
                + "|" + document.knowledge()
                + "|" + canonicalTuning(tuning)
                + "|" + canonicalPlan(plan)
                + "|" + partySignature(party)
                + "|" + itemSignature(trainerItems);

        return new CompiledTrainerBrain(document.enabled(), skill, document.aiEngine(),
                document.temperament(), document.knowledge(), tuning.decisionQuality(), tuning.knowledge(),
                tuning.aggression(), tuning.defense(), tuning.trickery(), tuning.switching(),
                plan.primary(), secondary, plan.tactics(), Set.copyOf(plan.winConditions()),
                Set.copyOf(plan.fallbackPlans()), plan.phasePlans(), roles,
                preserve, lead, ace, plan.switchPolicy(), plan.itemPolicy(), plan.itemSettings(), plan.gimmickPolicy(),
                trainerItems,
                budgetNanos(tuning.decisionQuality()), selectionMargin(tuning.decisionQuality()),
                fnv1a64(hashMaterial), gimmicks);
    }

    /** 1–8 ms, growing with decision quality. */
    public static long budgetNanos(int decisionQuality) {
        int bounded = Math.max(0, Math.min(100, decisionQuality));
        // For example, quality 50 gives 1,000,000 + round(3,500,000) = 4,500,000 ns. Input outside
        // 0..100 is clamped first, so 200 gives the 8 ms maximum.
        return 1_000_000L + Math.round(7_000_000d * bounded / 100d);
    }

    /** 0–12, shrinking as decision quality rises. */
    public static double selectionMargin(int decisionQuality) {
        int bounded = Math.max(0, Math.min(100, decisionQuality));
        // For example, quality 75 gives 12 × 25 / 100 = 3.0, quality 100 gives 0 and quality 0
        // gives 12.
        return 12.0 * (100 - bounded) / 100.0;
    }

    private static int validSlot(int value, int partySize) {
        // Returns the index unchanged when it lies in 0..partySize-1 and -1 otherwise. With
        // partySize 0, every index gives -1.
        return value >= 0 && value < partySize ? value : -1;
    }

    private static String partySignature(List<CobbleTrainerData.PokemonSlot> party) {
        if (party == null) return "";
        StringBuilder value = new StringBuilder();
        // Covers every slot in the list and ends each one with ';'. Disabled gimmicks are sorted
        // so their set order cannot change the text.
        for (CobbleTrainerData.PokemonSlot slot : party) {
            value.append(slot.species()).append(':').append(slot.form()).append(':').append(slot.moves())
                    .append(':').append(slot.battleMechanics().teraType())
                    .append(':').append(slot.battleMechanics().dynamaxLevel())
                    .append(':').append(slot.battleMechanics().gigantamaxFactor());
            appendSorted(value, slot.battleMechanics().disabledGimmicks());
            value.append(';');
        }
        return value.toString();
    }

    private static String itemSignature(List<TrainerItemStack> items) {
        if (items == null) return "";
        StringBuilder value = new StringBuilder();
        // Mirrors the constructor's handling of trainerItems: null entries are skipped and at most
        // 16 stacks are written, each as itemId:quantity;.
        items.stream().filter(Objects::nonNull).limit(16).forEach(item ->
                value.append(item.itemId()).append(':').append(item.quantity()).append(';'));
        return value.toString();
    }

    private static String canonicalPlan(TrainerStrategyPlan plan) {
        StringBuilder value = new StringBuilder(plan.primary());
        appendSorted(value, plan.secondary());
        appendSorted(value, plan.winConditions());
        appendSorted(value, plan.fallbackPlans());
        value.append('|').append(plan.leadSlot()).append('|').append(plan.aceSlot());
        // Preserve slots are sorted as strings, so {10, 2} is written as |10,2, and the order is
        // still fixed for a given set.
        appendSorted(value, plan.preserveSlots().stream().map(String::valueOf).toList());
        plan.roleOverrides().keySet().stream().sorted().forEach(slot -> {
            value.append('|').append(slot);
            appendSorted(value, plan.roleOverrides().get(slot));
        });
        appendSorted(value, plan.tactics());
        plan.phasePlans().keySet().stream().sorted().forEach(key -> value
                .append('|').append(key).append('=').append(plan.phasePlans().get(key)));
        return value.append('|').append(plan.switchPolicy())
                .append('|').append(plan.itemPolicy())
                .append('|').append(plan.itemSettings().canonicalKey())
                .append('|').append(plan.gimmickPolicy()).toString();
    }

    private static String canonicalTuning(TrainerAiTuning tuning) {
        return tuning.decisionQuality() + "," + tuning.knowledge() + "," + tuning.aggression()
                + "," + tuning.defense() + "," + tuning.trickery() + "," + tuning.switching();
    }

    private static void appendSorted(StringBuilder target, Collection<String> values) {
        // Writes '|' and then each sorted value followed by ','. {b, a} becomes |a,b, and an empty
        // collection leaves only |.
        target.append('|');
        values.stream().sorted().forEach(value -> target.append(value).append(','));
    }

    /** 64-bit FNV-1a over the UTF-8 bytes of the value. */
    static long fnv1a64(String value) {
        long hash = 0xcbf29ce484222325L;
        // The FNV-1a offset basis seeds the hash, and each byte is XORed in before multiplying by
        // the FNV prime, with overflow wrapping modulo 2^64.
        for (byte item : value.getBytes(StandardCharsets.UTF_8)) {
            // Masking with 0xff treats the byte as unsigned, so the bytes of non-ASCII characters
            // do not sign-extend into the upper bits.
            hash ^= item & 0xffL;
            hash *= 0x100000001b3L;
        }
        return hash;
    }
}
