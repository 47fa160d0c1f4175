/*
 * Six AI sliders, each clamped to 0–100, plus conversions to and from the coarser legacy settings:
 * skill 0–5, a temperament and a knowledge tier. fromLegacy and preset build tunings, while
 * aiSkill, knowledgeTier and styleTier map a tuning back to legacy labels. withLegacyTemperament
 * and withLegacyKnowledge combine both directions to change one legacy aspect and keep the other
 * fields. NBT stores the six values as ints.
 */
package net.pelrevel.cobblenpc.ai.model;

import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

public record TrainerAiTuning(int decisionQuality, int knowledge, int aggression, int defense, int trickery, int switching) {
    public static final int MIN_VALUE = 0;
    public static final int MAX_VALUE = 100;
    public static final Set<String> PRESET_IDS = Set.of("beginner", "standard", "expert", "boss");

    /**
     * Out-of-range input never fails; it is pinned instead, e.g. 150 becomes 100 and -5 becomes 0.
     */
    public TrainerAiTuning {
        decisionQuality = clamp(decisionQuality);
        knowledge = clamp(knowledge);
        aggression = clamp(aggression);
        defense = clamp(defense);
        trickery = clamp(trickery);
        switching = clamp(switching);
    }

    public static TrainerAiTuning defaults(int aiSkill) {
        // Skill 4 or 5 gives "aggressive", 0 or 1 "cautious", anything else "balanced"; knowledge
        // is always "observed", which becomes 40.
        return fromLegacy(aiSkill, aiSkill >= 4 ? "aggressive" : aiSkill <= 1 ? "cautious" : "balanced", "observed"); // NOI18N
    }

    public static TrainerAiTuning fromLegacy(int aiSkill, String temperament, String knowledge) {
        int quality = qualityForSkill(aiSkill);
        // Any other value, including null and "observed", gives 40.
        int information = switch (normalize(knowledge)) {
            case "full" -> 70;
            case "visible_only" -> 10;
            case "boss" -> 100;
            default -> 40;
        };
        int aggression = 50;
        int defense = 50;
        int trickery = 50;
        // An unknown temperament, including "balanced", leaves all three style values at 50.
        switch (normalize(temperament)) {
            case "aggressive" -> { aggression = 80; defense = 35; trickery = 35; }
            case "cautious" -> { aggression = 30; defense = 70; trickery = 35; }
            case "defensive" -> { aggression = 25; defense = 85; trickery = 30; }
            case "tricky" -> { aggression = 40; defense = 40; trickery = 80; }
            default -> { }
        }
        // Switching is 20 plus 12 per skill point, with skill held to 0–5: skill 3 gives 56, and
        // skill 9 counts as 5, giving 80.
        return new TrainerAiTuning(quality, information, aggression, defense, trickery,
                clamp(20 + Math.max(0, Math.min(5, aiSkill)) * 12));
    }

    public static TrainerAiTuning preset(String id) {
        return switch (normalize(id)) {
            case "beginner" -> new TrainerAiTuning(15, 10, 35, 35, 25, 20);
            case "expert" -> new TrainerAiTuning(80, 70, 65, 65, 65, 70);
            case "boss" -> new TrainerAiTuning(100, 100, 80, 80, 80, 85);
            // Any unrecognized id, including "standard" and null, gives the standard values.
            default -> new TrainerAiTuning(50, 40, 50, 50, 45, 50);
        };
    }

    public String matchingPreset() {
        for (var id : new String[] {"beginner", "standard", "expert", "boss"}) { // NOI18N
            // Requires all six fields to match exactly; moving any slider by 1 makes the result
            // "custom".
            if (this.equals(preset(id))) {
                return id;
            }
        }
        return "custom"; // NOI18N
    }

    /**
     * The bands line up with qualityForSkill, so 0, 20, 40, 60, 80 and 100 map back to skills 0
     * through 5 and skill survives a round trip.
     */
    public int aiSkill() {
        if (decisionQuality <= 16) {
            return 0;
        }
        if (decisionQuality <= 33) {
            return 1;
        }
        if (decisionQuality <= 50) {
            return 2;
        }
        if (decisionQuality <= 67) {
            return 3;
        }
        if (decisionQuality <= 84) {
            return 4;
        }
        return 5;
    }

    public String difficultyTier() {
        return switch (aiSkill()) {
            case 0 -> "beginner"; // NOI18N
            case 1 -> "novice";   // NOI18N
            case 2 -> "standard"; // NOI18N
            case 3 -> "advanced"; // NOI18N
            case 4 -> "expert";   // NOI18N
            default -> "boss";    // NOI18N
        };
    }

    /**
     * The legacy values 10, 40, 70 and 100 land in visible_only, observed, full and boss, so
     * knowledge labels survive a round trip.
     */
    public String knowledgeTier() {
        if (knowledge <= 24) {
            return "visible_only"; // NOI18N
        }
        if (knowledge <= 49) {
            return "observed";     // NOI18N
        }
        if (knowledge <= 84) {
            return "full";         // NOI18N
        }
        return "boss";             // NOI18N
    }

    public String styleTier() {
        int maximum = Math.max(aggression, Math.max(defense, trickery));
        int minimum = Math.min(aggression, Math.min(defense, trickery));
        // "balanced" when no trait reaches 60 or the spread is at most 10. Ties go to aggression
        // first, then to defense over trickery. Example: cautious gives 30/70/35; the maximum is
        // 70 and the spread is 40, so defense wins and the label is "defensive", not "cautious".
        if (maximum < 60 || maximum - minimum <= 10) {
            return "balanced"; // NOI18N
        }
        if (aggression >= defense && aggression >= trickery) {
            return "aggressive"; // NOI18N
        }
        return defense >= trickery ? "defensive" : "tricky"; // NOI18N
    }

    public TrainerAiTuning withDecisionQuality(int value) {
        return new TrainerAiTuning(value, knowledge, aggression, defense, trickery, switching);
    }

    public TrainerAiTuning withKnowledge(int value) {
        return new TrainerAiTuning(decisionQuality, value, aggression, defense, trickery, switching);
    }

    public TrainerAiTuning withAggression(int value) {
        return new TrainerAiTuning(decisionQuality, knowledge, value, defense, trickery, switching);
    }

    public TrainerAiTuning withDefense(int value) {
        return new TrainerAiTuning(decisionQuality, knowledge, aggression, value, trickery, switching);
    }

    public TrainerAiTuning withTrickery(int value) {
        return new TrainerAiTuning(decisionQuality, knowledge, aggression, defense, value, switching);
    }

    public TrainerAiTuning withSwitching(int value) {
        return new TrainerAiTuning(decisionQuality, knowledge, aggression, defense, trickery, value);
    }

    public TrainerAiTuning withLegacyTemperament(String value) {
        // Only the three style values are taken from the legacy conversion; decisionQuality,
        // knowledge and switching stay unchanged.
        var legacy = fromLegacy(aiSkill(), value, knowledgeTier());
        return new TrainerAiTuning(decisionQuality, knowledge, legacy.aggression, legacy.defense, legacy.trickery, switching);
    }

    public TrainerAiTuning withLegacyKnowledge(String value) {
        // Only the knowledge value is kept, so "full" sets knowledge to 70 and leaves every other
        // field alone.
        var legacy = fromLegacy(aiSkill(), styleTier(), value);
        return withKnowledge(legacy.knowledge);
    }

    public static int qualityForSkill(int aiSkill) {
        // Skill is held to 0–5 and multiplied by 20, so skill 3 gives 60.
        return Math.max(0, Math.min(5, aiSkill)) * 20;
    }

    CompoundTag toNbt() {
        var tag = new CompoundTag();
        tag.putInt("DecisionQuality", decisionQuality); // NOI18N
        tag.putInt("Knowledge", knowledge);             // NOI18N
        tag.putInt("Aggression", aggression);           // NOI18N
        tag.putInt("Defense", defense);                 // NOI18N
        tag.putInt("Trickery", trickery);               // NOI18N
        tag.putInt("Switching", switching);             // NOI18N
        return tag;
    }

    static TrainerAiTuning fromNbt(CompoundTag tag) {
        // A null or empty tag gives the skill-3 defaults. Keys missing from a non-empty tag read
        // as 0, because getInt returns 0 for absent keys.
        if (tag == null || tag.isEmpty()) {
            return defaults(3);
        }
        return new TrainerAiTuning(
                tag.getInt("DecisionQuality"), // NOI18N
                tag.getInt("Knowledge"),       // NOI18N
                tag.getInt("Aggression"),      // NOI18N
                tag.getInt("Defense"),         // NOI18N
                tag.getInt("Trickery"),        // NOI18N
                tag.getInt("Switching"));      // NOI18N
    }

    private static int clamp(int value) {
        return Math.max(MIN_VALUE, Math.min(MAX_VALUE, value));
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
