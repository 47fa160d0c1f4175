/*
 * Collects one trainer's AI settings: engine id, temperament and knowledge labels, tuning,
 * strategy plan, consultant settings and a battle profile, stored as NBT. The compact constructor
 * always sets the current schema version, fills null parts with defaults, and rewrites both labels
 * from the tuning, so the labels always match the sliders. The with-methods return copies;
 * temperament and knowledge changes go through the tuning's legacy converters. fromNbt handles
 * tags without a tuning compound by building one from the stored labels and a skill the caller
 * supplies. The nested ConsultantSettings holds a mode, locked party slots and suppressed
 * recommendation ids, all filtered on construction.
 */
package net.pelrevel.cobblenpc.ai.model;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public record TrainerBrainDocument(
        int schemaVersion,
        boolean enabled,
        String aiEngine,
        String temperament,
        String knowledge,
        TrainerAiTuning tuning,
        TrainerStrategyPlan strategyPlan,
        ConsultantSettings consultant,
        RctBattleProfile rctProfile) {

    /**
     * toNbt writes this number, and the constructor replaces any version passed in with it.
     */
    public static final int SCHEMA_VERSION = 5;

    public TrainerBrainDocument {
        schemaVersion = SCHEMA_VERSION;
        aiEngine = TrainerAiEngine.normalize(aiEngine);
        // Legacy temperament and knowledge only seed the tuning when none is given.
        var legacyTemperament = allowed(temperament, Set.of("aggressive", "balanced", "cautious", "tricky", "defensive"), "balanced"); // NOI18N
        var legacyKnowledge = allowed(knowledge, Set.of("visible_only", "observed", "full", "boss"), "observed"); // NOI18N
        // Without a tuning, the filtered labels and skill 3 seed one.
        tuning = tuning == null ? TrainerAiTuning.fromLegacy(3, legacyTemperament, legacyKnowledge) : tuning;
        // The label arguments are discarded from here on; e.g. "tricky" passed with a 50/50/50
        // tuning is stored as "balanced".
        temperament = tuning.styleTier();
        knowledge = tuning.knowledgeTier();
        strategyPlan = strategyPlan == null ? TrainerStrategyPlan.defaults() : strategyPlan;
        consultant = consultant == null ? ConsultantSettings.defaults() : consultant;
        rctProfile = rctProfile == null ? RctBattleProfile.empty() : rctProfile;
    }

    public TrainerBrainDocument(
            int schemaVersion, boolean enabled, String aiEngine, String temperament, String knowledge,
            TrainerAiTuning tuning, TrainerStrategyPlan strategyPlan, ConsultantSettings consultant) {
        // Delegates with an empty battle profile.
        this(schemaVersion, enabled, aiEngine, temperament, knowledge, tuning, strategyPlan, consultant,
                RctBattleProfile.empty());
    }

    public TrainerBrainDocument(
            int schemaVersion, boolean enabled, String aiEngine, String temperament, String knowledge,
            TrainerStrategyPlan strategyPlan, ConsultantSettings consultant) {
        // Builds the tuning from the raw labels at skill 3; fromLegacy normalizes them and falls
        // back for unknown values.
        this(schemaVersion, enabled, aiEngine, temperament, knowledge,
                TrainerAiTuning.fromLegacy(3, temperament, knowledge), strategyPlan, consultant);
    }

    public TrainerBrainDocument withRctProfile(RctBattleProfile value) {
        return new TrainerBrainDocument(SCHEMA_VERSION, enabled, aiEngine, temperament, knowledge, tuning, strategyPlan,
                consultant, value);
    }

    public static TrainerBrainDocument defaults() {
        var tuning = TrainerAiTuning.defaults(3);
        var plan = TrainerStrategyPlan.defaults();
        // At skill 3 the tuning is 60/40/50/50/50/56, which labels as "balanced" and "observed".
        return new TrainerBrainDocument(SCHEMA_VERSION, true, TrainerAiEngine.DRM.id(),
                tuning.styleTier(), tuning.knowledgeTier(), tuning, plan, ConsultantSettings.defaults());
    }

    /** Defaults derived from the legacy skill; with a non-empty party the lead is the first
     *  slot and the ace the last. */
    public static TrainerBrainDocument defaults(
            int aiSkill, List<CobbleTrainerData.PokemonSlot> party) {
        var count = party == null ? 0 : party.size();
        // This label only seeds the tuning. At skill 0 or 1 the cautious tuning 30/70/35 is
        // relabelled "defensive" by the constructor.
        var temperament = aiSkill >= 4 ? "aggressive" : aiSkill <= 1 ? "cautious" : "balanced"; //NOI18N
        var tuning = TrainerAiTuning.fromLegacy(aiSkill, temperament, "observed"); //NOI18N
        var plan = TrainerStrategyPlan.defaults();
        if (count > 0) {
            // Example: a party of four passes 0 as lead and 3 as ace.
            plan = plan.withLeadAndAce(0, count - 1);
        }
        return new TrainerBrainDocument(SCHEMA_VERSION, true, TrainerAiEngine.DRM.id(),
                temperament, "observed", tuning, plan, ConsultantSettings.defaults());
    }

    public TrainerBrainDocument withEnabled(boolean value) {
        return new TrainerBrainDocument(SCHEMA_VERSION, value, aiEngine, temperament, knowledge,
                tuning, strategyPlan, consultant, rctProfile);
    }

    public TrainerBrainDocument withAiEngine(String value) {
        return new TrainerBrainDocument(SCHEMA_VERSION, enabled, value, temperament, knowledge,
                tuning, strategyPlan, consultant, rctProfile);
    }

    public TrainerBrainDocument withTemperament(String value) {
        // Both labels are recomputed from the new tuning, so they may differ from the value passed
        // in.
        var next = tuning.withLegacyTemperament(value);
        return new TrainerBrainDocument(SCHEMA_VERSION, enabled, aiEngine, next.styleTier(),
                next.knowledgeTier(), next, strategyPlan, consultant, rctProfile);
    }

    public TrainerBrainDocument withKnowledge(String value) {
        var next = tuning.withLegacyKnowledge(value);
        return new TrainerBrainDocument(SCHEMA_VERSION, enabled, aiEngine, next.styleTier(),
                next.knowledgeTier(), next, strategyPlan, consultant, rctProfile);
    }

    public TrainerBrainDocument withTuning(TrainerAiTuning value) {
        // A null argument keeps the current tuning instead of falling to the constructor's legacy
        // default.
        var next = value == null ? tuning : value;
        return new TrainerBrainDocument(SCHEMA_VERSION, enabled, aiEngine, next.styleTier(),
                next.knowledgeTier(), next, strategyPlan, consultant, rctProfile);
    }

    public TrainerBrainDocument withStrategyPlan(TrainerStrategyPlan value) {
        return new TrainerBrainDocument(SCHEMA_VERSION, enabled, aiEngine, temperament, knowledge,
                tuning, value, consultant, rctProfile);
    }

    public TrainerBrainDocument withConsultant(ConsultantSettings value) {
        return new TrainerBrainDocument(SCHEMA_VERSION, enabled, aiEngine, temperament, knowledge,
                tuning, strategyPlan, value, rctProfile);
    }

    public CompoundTag toNbt() {
        var tag = new CompoundTag();
        tag.putInt("SchemaVersion", SCHEMA_VERSION); // NOI18N
        tag.putBoolean("Enabled", enabled); // NOI18N
        tag.putString("AiEngine", aiEngine); // NOI18N
        tag.putString("Temperament", temperament); // NOI18N
        tag.putString("Knowledge", knowledge); // NOI18N
        tag.put("AiTuning", tuning.toNbt()); // NOI18N
        tag.put("StrategyPlan", strategyPlan.toNbt()); // NOI18N
        tag.put("Consultant", consultant.toNbt()); // NOI18N
        // A blank profile is left out; on reading, the missing compound comes back as an empty
        // tag, which rebuilds an empty profile.
        if (rctProfile.present()) {
            tag.put("RctProfile", rctProfile.toNbt()); // NOI18N
        }
        return tag;
    }

    public static TrainerBrainDocument fromNbt(CompoundTag tag) {
        return fromNbt(tag, 3);
    }

    public static TrainerBrainDocument fromNbt(CompoundTag tag, int legacyAiSkill) {
        // legacyAiSkill is ignored here; a null or empty tag always gives the skill-3 defaults.
        if (tag == null || tag.isEmpty()) {
            return defaults();
        }
        var temperament = tag.getString("Temperament"); // NOI18N
        var knowledge = tag.getString("Knowledge"); // NOI18N
        // With no tuning compound, the tuning comes from the stored labels and legacyAiSkill.
        // Example: "aggressive" at skill 5 gives quality 100 and switching 80.
        var tuning = tag.contains("AiTuning", Tag.TAG_COMPOUND) // NOI18N
                ? TrainerAiTuning.fromNbt(tag.getCompound("AiTuning")) // NOI18N
                : TrainerAiTuning.fromLegacy(legacyAiSkill, temperament, knowledge);
        // The stored version is read but the constructor replaces it. A missing Enabled byte
        // counts as true, and a missing engine falls back to the DRM id.
        return new TrainerBrainDocument(
                tag.getInt("SchemaVersion"), // NOI18N
                !tag.contains("Enabled", Tag.TAG_BYTE) || tag.getBoolean("Enabled"), // NOI18N
                tag.contains("AiEngine", Tag.TAG_STRING) ? tag.getString("AiEngine") : TrainerAiEngine.DRM.id(), // NOI18N
                temperament,
                knowledge,
                tuning,
                TrainerStrategyPlan.fromNbt(tag.getCompound("StrategyPlan")), // NOI18N
                ConsultantSettings.fromNbt(tag.getCompound("Consultant")), // NOI18N
                RctBattleProfile.fromNbt(tag.getCompound("RctProfile"))); // NOI18N
    }

    private static String allowed(String value, Set<String> allowed, String fallback) {
        // Trims and lowercases, so " Tricky " is accepted as "tricky"; null or anything not in the
        // set gives the fallback.
        var normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT); // NOI18N
        return allowed.contains(normalized) ? normalized : fallback;
    }public record ConsultantSettings(String mode, Set<Integer> lockedSlots,
                                     Set<String> suppressedRecommendationIds) {
        /**
         * An unknown mode becomes analyze_current_party. Locked slots keep only non-null values 0
         * to 5, so 7 or -1 are dropped. Suppressed ids are passed through TrainerStrategyPlan.ids
         * with a limit of 32.
         */
        public ConsultantSettings {
            mode = allowed(mode, Set.of("analyze_current_party", "improve_existing_party", //NOI18N
                    "build_from_strategy"), "analyze_current_party"); //NOI18N
            var slots = new LinkedHashSet<Integer>();
            if (lockedSlots != null) {
                for (var slot : lockedSlots) {
                    if (slot != null && slot >= 0 && slot < 6) {
                        slots.add(slot);
                    }
                }
            }
            // Set.copyOf returns an unmodifiable set with unspecified iteration order, so the
            // LinkedHashSet ordering is not carried over.
            lockedSlots = Set.copyOf(slots);
            suppressedRecommendationIds = Set.copyOf(TrainerStrategyPlan.ids(
                    suppressedRecommendationIds == null ? List.of()
                    : List.copyOf(suppressedRecommendationIds), 32));
        }
        public static ConsultantSettings defaults() {
            return new ConsultantSettings("analyze_current_party", Set.of(), Set.of());//NOI18N
        }
        public ConsultantSettings withMode(String value) {
            return new ConsultantSettings(value, lockedSlots, suppressedRecommendationIds);
        }
        public ConsultantSettings withLockedSlots(Set<Integer> value) {
            return new ConsultantSettings(mode, value, suppressedRecommendationIds);
        }
        CompoundTag toNbt() {
            var tag = new CompoundTag();
            tag.putString("Mode", mode);//NOI18N
            var slots = new ListTag();
            // List order follows the set's unspecified iteration order, so saved order can vary
            // between saves.
            lockedSlots.forEach(slot -> slots.add(IntTag.valueOf(slot)));
            tag.put("LockedSlots", slots);//NOI18N
            var suppressed = new ListTag();
            suppressedRecommendationIds.forEach(id -> suppressed.add(StringTag.valueOf(id)));
            tag.put("SuppressedRecommendations", suppressed);//NOI18N
            return tag;
        }
        /**
         * Missing lists read as empty. Values are copied unfiltered here, so the constructor is
         * what drops invalid slots and modes read from NBT.
         */
        static ConsultantSettings fromNbt(CompoundTag tag) {
            if (tag == null || tag.isEmpty()) {
                return defaults();
            }
            var slots = new LinkedHashSet<Integer>();
            var slotList = tag.getList("LockedSlots", Tag.TAG_INT);//NOI18N
            for (int index = 0; index < slotList.size(); index++) {
                slots.add(slotList.getInt(index));
            }
            var suppressed = new LinkedHashSet<String>();
            var suppressedList = tag.getList("SuppressedRecommendations", Tag.TAG_STRING);//NOI18N
            for (int index = 0; index < suppressedList.size(); index++) {
                suppressed.add(suppressedList.getString(index));
            }
            return new ConsultantSettings(tag.getString("Mode"), slots, suppressed);//NOI18N
        }
    }
}
