/*
 * Loads a JSON strategy catalog from the classpath once, when the class is initialized, into an
 * unmodifiable map that keeps catalog order and is keyed by normalized strategy id, and answers
 * lookups from it. load walks the "strategies" array and hands each object to parseDefinition,
 * which reads fields with lenient helpers that fall back to defaults on absent or mistyped values;
 * the record constructors then normalize ids and copy collections. Any validation failure throws
 * IllegalStateException from the static initializer, so the error surfaces on first use of the
 * class. Unknown ids resolve to the standard_offense definition.
 */
package net.pelrevel.cobblenpc.ai.consultant;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class BattleStrategyCatalog {
    /**
     * Of these id constants, load checks only STANDARD_OFFENSE for presence in the catalog.
     */
    public static final String STANDARD_OFFENSE = "standard_offense";
    public static final String BALANCE = "balance";
    public static final String RAIN_OFFENSE = "rain_offense";
    public static final String SUN_OFFENSE = "sun_offense";
    public static final String HAZARD_PRESSURE = "hazard_pressure";
    public static final String TRICK_ROOM = "trick_room";
    public static final String PIVOT_CYCLE = "pivot_cycle";

    private static final String RESOURCE = "/cobble_npc_ai/strategy_catalog.json";

    /**
     * Must stay above ALL, because static fields initialize in textual order and ALL reads this
     * map.
     */
    private static final Map<String, StrategyDefinition> DEFINITIONS = load();
    /**
     * Keeps catalog order, because the map wraps a LinkedHashMap.
     */
    public static final List<String> ALL = List.copyOf(DEFINITIONS.keySet());

    private BattleStrategyCatalog() {
    }

    /**
     * Exact key match: stored ids are trimmed and lowercased, so "Rain_Offense" returns false
     * while "rain_offense" can match.
     */
    public static boolean supported(String strategy) {
        return DEFINITIONS.containsKey(strategy);
    }

    /**
     * A null or unknown id falls back to standard_offense; load refuses to finish without that
     * entry, so this never returns null.
     */
    public static StrategyDefinition definition(String strategy) {
        StrategyDefinition definition = DEFINITIONS.get(strategy);
        return definition == null ? DEFINITIONS.get(STANDARD_OFFENSE) : definition;
    }

    public static List<StrategyDefinition> definitions() {
        return List.copyOf(DEFINITIONS.values());
    }

    /**
     * Because it goes through definition, an unknown id yields the standard_offense tactics.
     */
    public static Set<String> defaultTactics(String strategy) {
        return definition(strategy).tactics();
    }

    private static Map<String, StrategyDefinition> load() {
        // The leading slash resolves the path from the classpath root rather than from this
        // class's package.
        try (InputStream stream = BattleStrategyCatalog.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                throw new IllegalStateException("missing battle strategy catalog: " + RESOURCE);
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                .getAsJsonObject();
            // A missing or unreadable schemaVersion reads as 0 and is rejected like any other
            // version.
            if (integer(root, "schemaVersion", 0) != 1) {
                throw new IllegalStateException("unsupported battle strategy catalog schema");
            }
            LinkedHashMap<String, StrategyDefinition> definitions = new LinkedHashMap<>();
            // Non-object entries in the array are skipped without error.
            for (var entry : array(root, "strategies")) {
                if (!entry.isJsonObject()) {
                    continue;
                }
                StrategyDefinition definition = parseDefinition(entry.getAsJsonObject());
                // putIfAbsent returns the earlier entry when an id repeats, so "Balance" after
                // "balance" (both normalized to "balance") fails the load instead of replacing the
                // first definition.
                if (definition.id().isBlank() || definitions.putIfAbsent(definition.id(), definition) != null) {
                    throw new IllegalStateException("duplicate or blank battle strategy id: " + definition.id());
                }
            }
            // standard_offense is required because definition() uses it as the fallback for
            // unknown ids.
            if (!definitions.containsKey(STANDARD_OFFENSE) || definitions.size() < 5) {
                throw new IllegalStateException("battle strategy catalog must define standard_offense and 5+ entries");
            }
            // Wraps a fresh copy so no reference to the mutable working map remains behind the
            // read-only view.
            return Collections.unmodifiableMap(new LinkedHashMap<>(definitions));
        } catch (RuntimeException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException("could not load battle strategy catalog", exception);
        }
    }

    /**
     * Unlike the scalar helpers, featureWeights and phasePlans values are read without a fallback,
     * so a non-numeric weight or a non-primitive phase plan throws and aborts the whole catalog
     * load.
     */
    private static StrategyDefinition parseDefinition(JsonObject root) {
        LinkedHashMap<String, Double> weights = new LinkedHashMap<>();
        JsonObject weightsRoot = object(root, "featureWeights");
        if (weightsRoot != null) {
            weightsRoot.entrySet().forEach(entry -> weights.put(entry.getKey(), entry.getValue().getAsDouble()));
        }
        List<RuntimeMoveRule> runtimeRules = new ArrayList<>();
        for (var entry : array(root, "runtimeMoveRules")) {
            if (!entry.isJsonObject()) {
                continue;
            }
            JsonObject value = entry.getAsJsonObject();
            // A rule without "match" gets an empty match, and a blank reason becomes "strategy" in
            // the record constructor.
            runtimeRules.add(new RuntimeMoveRule(
                string(value, "match", ""),
                string(value, "reason", "strategy"),
                decimal(value, "openingBonus", 0.0),
                decimal(value, "defaultBonus", 0.0)
            ));
        }
        LinkedHashMap<String, String> phases = new LinkedHashMap<>();
        JsonObject phasesRoot = object(root, "phasePlans");
        if (phasesRoot != null) {
            phasesRoot.entrySet().forEach(entry -> phases.put(entry.getKey(), entry.getValue().getAsString()));
        }
        return new StrategyDefinition(
            string(root, "id", ""),
            strings(root, "categories"),
            strings(root, "searchTags"),
            decimal(root, "baseScore", 0.0),
            decimal(root, "missingRequirementPenalty", 15.0),
            weights,
            decimals(root, "requiredThresholds"),
            strings(root, "requiredFeatures"),
            strings(root, "recommendedFeatures"),
            strings(root, "leadRoles"),
            strings(root, "aceTypes"),
            bool(root, "preferSlowAce", false),
            Set.copyOf(strings(root, "tactics")),
            strings(root, "winConditions"),
            strings(root, "fallbackPlans"),
            phases,
            runtimeRules
        );
    }

    /**
     * Returns an empty array rather than null when the key is absent or is not an array, so
     * callers can loop without a check.
     */
    private static JsonArray array(JsonObject root, String key) {
        return root != null && root.has(key) && root.get(key).isJsonArray()
            ? root.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * Returns null when the key is absent or is not an object, so each caller must check before
     * use.
     */
    private static JsonObject object(JsonObject root, String key) {
        return root != null && root.has(key) && root.get(key).isJsonObject()
            ? root.getAsJsonObject(key) : null;
    }

    /**
     * Trims, lowercases with the root locale, and drops blanks, duplicates and non-primitive
     * entries while keeping first-seen order; for example [" Rain ", "rain", ""] becomes ["rain"].
     */
    private static List<String> strings(JsonObject root, String key) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (var entry : array(root, key)) {
            if (entry.isJsonPrimitive()) {
                String value = entry.getAsString().trim().toLowerCase(Locale.ROOT);
                if (!value.isBlank()) {
                    values.add(value);
                }
            }
        }
        return List.copyOf(values);
    }

    /**
     * Clamps each value into 0..1 (1.4 becomes 1.0, -0.2 becomes 0.0) and silently drops entries
     * that cannot be read as numbers; Map.copyOf does not keep key order.
     */
    private static Map<String, Double> decimals(JsonObject root, String key) {
        JsonObject values = object(root, key);
        if (values == null) {
            return Map.of();
        }
        LinkedHashMap<String, Double> result = new LinkedHashMap<>();
        values.entrySet().forEach(entry -> {
            try {
                result.put(entry.getKey(), Math.max(0.0, Math.min(1.0, entry.getValue().getAsDouble())));
            } catch (RuntimeException ignored) {
            }
        });
        return Map.copyOf(result);
    }

    /**
     * Values that cannot be read as a string, such as objects, arrays or JSON null, fall back
     * instead of throwing.
     */
    private static String string(JsonObject root, String key, String fallback) {
        try {
            return root != null && root.has(key) ? root.get(key).getAsString().trim() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int integer(JsonObject root, String key, int fallback) {
        try {
            return root != null && root.has(key) ? root.get(key).getAsInt() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static double decimal(JsonObject root, String key, double fallback) {
        try {
            return root != null && root.has(key) ? root.get(key).getAsDouble() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean bool(JsonObject root, String key, boolean fallback) {
        try {
            return root != null && root.has(key) ? root.get(key).getAsBoolean() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Match text is trimmed and lowercased, so comparisons against it need lowercase input.
     */
    public record RuntimeMoveRule(
        String match,
        String reason,
        double openingBonus,
        double defaultBonus
    ) {
        public RuntimeMoveRule {
            match = match == null ? "" : match.trim().toLowerCase(Locale.ROOT);
            reason = reason == null || reason.isBlank() ? "strategy" : reason.trim();
        }
    }

    /**
     * The constructor copies every collection into an immutable one, so a null collection argument
     * throws; the copied maps and the set lose ordering, and baseScore is left unclamped while a
     * negative penalty becomes 0.
     */
    public record StrategyDefinition(
        String id,
        List<String> categories,
        List<String> searchTags,
        double baseScore,
        double missingRequirementPenalty,
        Map<String, Double> featureWeights,
        Map<String, Double> requiredThresholds,
        List<String> requiredFeatures,
        List<String> recommendedFeatures,
        List<String> leadRoles,
        List<String> aceTypes,
        boolean preferSlowAce,
        Set<String> tactics,
        List<String> winConditions,
        List<String> fallbackPlans,
        Map<String, String> phasePlans,
        List<RuntimeMoveRule> runtimeMoveRules
    ) {
        public StrategyDefinition {
            id = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
            categories = List.copyOf(categories);
            searchTags = List.copyOf(searchTags);
            missingRequirementPenalty = Math.max(0.0, missingRequirementPenalty);
            featureWeights = Map.copyOf(featureWeights);
            requiredThresholds = Map.copyOf(requiredThresholds);
            requiredFeatures = List.copyOf(requiredFeatures);
            recommendedFeatures = List.copyOf(recommendedFeatures);
            leadRoles = List.copyOf(leadRoles);
            aceTypes = List.copyOf(aceTypes);
            tactics = Set.copyOf(tactics);
            winConditions = List.copyOf(winConditions);
            fallbackPlans = List.copyOf(fallbackPlans);
            phasePlans = Map.copyOf(phasePlans);
            runtimeMoveRules = List.copyOf(runtimeMoveRules);
        }

        /**
         * Thresholds listed in the catalog, already clamped to 0..1, win; for example an unlisted
         * "move.priority" gets 0.50 and an unlisted "speed" gets 0.15.
         */
        public double requiredThreshold(String feature) {
            // move features need a stronger signal by default than general ones
            double fallback = feature != null && feature.startsWith("move.") ? 0.50 : 0.15;
            return requiredThresholds.getOrDefault(feature, fallback);
        }
    }
}
