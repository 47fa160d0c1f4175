/*
 * Models battle weather as constants that each carry a normalized id. parse accepts loose names
 * after the registry's normalization, while fromMove and fromAbility match exact lowercase ids.
 * All three return UNKNOWN for anything they do not recognize. canSet decides which weather may
 * replace the current one, and damageMultiplier gives the fire and water scaling each weather
 * applies.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import net.pelrevel.cobblenpc.ai.semantics.MoveSemanticRegistry;

public enum BattleWeather {
    CLEAR("none"), SUN("sunnyday"), RAIN("raindance"), SAND("sandstorm"),
    SNOW("snow"), HAIL("hail"), HARSH_SUN("desolateland"),
    HEAVY_RAIN("primordialsea"), STRONG_WINDS("deltastream"), UNKNOWN("");

    /**
     * Follows the scope:type:id shape of the context tags built by BattleSnapshotFactory.
     */
    static final String CONTEXT_PREFIX = "battle:weather:";
    private final String id;
    BattleWeather(String id) { this.id = id; }
    public String id() { return id; }

    public static BattleWeather parse(String value) {
        // Short names and move or ability ids both map to the same constant, for example "rain"
        // and "raindance" both give RAIN.
        return switch (MoveSemanticRegistry.normalize(value)) {
            case "none" -> CLEAR;
            case "sun", "sunnyday" -> SUN;
            case "rain", "raindance" -> RAIN;
            case "sand", "sandstorm" -> SAND;
            case "snow", "snowscape", "chillyreception" -> SNOW;
            case "hail" -> HAIL;
            case "desolateland", "harshsunshine" -> HARSH_SUN;
            case "primordialsea", "heavyrain" -> HEAVY_RAIN;
            case "deltastream", "strongwinds" -> STRONG_WINDS;
            default -> UNKNOWN;
        };
    }

    public static BattleWeather fromMove(String move) {
        // Matched exactly without normalization, so the caller must pass a non-null, already
        // normalized id; a null String in a switch throws.
        return switch (move) {
            case "sunnyday" -> SUN;
            case "raindance" -> RAIN;
            case "sandstorm" -> SAND;
            case "snowscape", "chillyreception" -> SNOW;
            case "hail" -> HAIL;
            default -> UNKNOWN;
        };
    }

    /**
     * Same exact-match precondition as fromMove; two abilities map to SUN.
     */
    public static BattleWeather fromAbility(String ability) {
        return switch (ability) {
            case "drought", "orichalcumpulse" -> SUN;
            case "drizzle" -> RAIN;
            case "sandstream" -> SAND;
            case "snowwarning" -> SNOW;
            case "desolateland" -> HARSH_SUN;
            case "primordialsea" -> HEAVY_RAIN;
            case "deltastream" -> STRONG_WINDS;
            default -> UNKNOWN;
        };
    }

    /**
     * Rejects UNKNOWN, CLEAR and the current weather, and while a primal weather holds, only
     * another primal weather may replace it. Examples: HARSH_SUN.canSet(RAIN) is false,
     * HARSH_SUN.canSet(HEAVY_RAIN) is true, SUN.canSet(HARSH_SUN) is true.
     */
    public boolean canSet(BattleWeather next) {
        return next != UNKNOWN && next != CLEAR && this != next && (!primal() || next.primal());
    }

    private boolean primal() {
        return this == HARSH_SUN || this == HEAVY_RAIN || this == STRONG_WINDS;
    }

    public boolean sunny() {
        return this == SUN || this == HARSH_SUN;
    }

    public boolean rainy() {
        return this == RAIN || this == HEAVY_RAIN;
    }

    /**
     * The type is matched case-insensitively and other types always get 1.0. The order matters:
     * fire under HEAVY_RAIN returns 0.0 before the rainy check could give 0.5, and water under
     * HARSH_SUN returns 0.0 the same way.
     */
    public double damageMultiplier(String type) {
        if (type.equalsIgnoreCase("fire")) {
            if (sunny()) return 1.5;
            if (this == HEAVY_RAIN) return 0.0;
            if (rainy()) return 0.5;
        } else if (type.equalsIgnoreCase("water")) {
            if (rainy()) return 1.5;
            if (this == HARSH_SUN) return 0.0;
            if (sunny()) return 0.5;
        }
        return 1.0;
    }
}
