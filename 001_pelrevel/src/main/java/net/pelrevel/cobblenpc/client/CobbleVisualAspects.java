/*
 * Builds a species-to-aspect catalog from every resolver JSON under bedrock/pokemon/resolvers in
 * the client resource manager. The catalog is kept in a static cache that invalidate clears. merge
 * joins a caller's aspects with the catalog entry for a species and the alpha aspect, then passes
 * the result through clean for normalizing. toggle edits a mutable aspect set so that aspects
 * produced by the same Cobblemon choice feature exclude one another.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.api.pokemon.feature.ChoiceSpeciesFeatureProvider;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeatures;
import com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.pelrevel.cobblenpc.CobbleAlphaPokemon;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.minecraft.client.Minecraft;

/** Catalog of visual aspects declared by the loaded Cobblemon resolvers. */
final class CobbleVisualAspects {
    /**
     * Null until models() first builds the catalog, and again after invalidate; keys are always
     * namespaced species ids.
     */
    private static Map<String, Set<String>> cached;

    private CobbleVisualAspects() {}

    /**
     * Forces the next models() call to rescan resources instead of returning the stored map.
     */
    static void invalidate() { cached = null; }

    static List<String> merge(String species, Iterable<String> existing) {
        var aspects = new LinkedHashSet<>(clean(existing));
        // readResolver always stores keys with a namespace, so a bare id such as "eevee" finds
        // nothing here, while "cobblemon:eevee" does.
        aspects.addAll(models().getOrDefault(species.toLowerCase(Locale.ROOT), Set.of()));
        if (CobbleAlphaPokemon.supported()) aspects.add("alpha");
        // The second clean sorts the combined set alphabetically and drops "normal" or genN
        // entries that came from the catalog.
        return clean(aspects);
    }

    static List<String> clean(Iterable<String> values) {
        var result = new TreeSet<String>();
        for (var value : values) {
            // A null entry becomes an empty string and is then discarded like a blank one.
            var exact = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            // Example: [" Shiny", "shiny", "Gen9", "normal", null] yields ["shiny"]; the TreeSet
            // removes duplicates and sorts.
            if (!exact.isBlank() && !exact.equals("normal") && !exact.matches("gen\\d+")) result.add(exact);
        }
        // The returned list is immutable.
        return List.copyOf(result);
    }

    private static Map<String, Set<String>> models() {
        if (cached != null) return cached;
        var result = new LinkedHashMap<String, Set<String>>();
        var client = Minecraft.getInstance();
        // Without a client or resource manager, an empty map is cached and stays until invalidate
        // is called.
        if (client != null && client.getResourceManager() != null) {
            var resources = client.getResourceManager()
                    .listResources("bedrock/pokemon/resolvers", id -> id.getPath().endsWith(".json"));
            for (var resource : resources.entrySet()) {
                // Each file is parsed on its own, so a malformed one is logged at debug level and
                // skipped without losing the others.
                try (var reader = resource.getValue().openAsReader()) {
                    readResolver(JsonParser.parseReader(reader).getAsJsonObject(), result);
                } catch (Exception failure) {
                    CobbleNpcMod.LOGGER.debug("Could not read visual resolver {}", resource.getKey(), failure);
                }
            }
        }
        // Even a partial result is cached, so later lookups never re-read files that failed.
        cached = result;
        return result;
    }

    /**
     * Collects the aspects declared by a Cobblemon resolver file, keyed by the
     * namespaced species. Shiny, gender and alpha-eye aspects are skipped.
     */
    static void readResolver(JsonObject root, Map<String, Set<String>> result) {
        // Files without a primitive species or a variations array are ignored silently; a numeric
        // species is accepted and read as text.
        if (!root.has("species") || !root.get("species").isJsonPrimitive() ||
                !root.has("variations") || !root.get("variations").isJsonArray()) return;
        var species = root.get("species").getAsString().toLowerCase(Locale.ROOT);
        // Example: "Eevee" becomes "cobblemon:eevee", while "mymod:foo" keeps its namespace.
        if (!species.contains(":")) species = "cobblemon:" + species;
        for (var variationElement : root.getAsJsonArray("variations")) {
            if (!variationElement.isJsonObject()) continue;
            var aspectsElement = variationElement.getAsJsonObject().get("aspects");
            if (aspectsElement == null || !aspectsElement.isJsonArray()) continue;
            for (var aspectElement : aspectsElement.getAsJsonArray()) {
                if (!aspectElement.isJsonPrimitive() || !aspectElement.getAsJsonPrimitive().isString()) continue;
                var aspect = aspectElement.getAsString().trim().toLowerCase(Locale.ROOT);
                // Example: "Alolan" is kept as "alolan", "shiny" is skipped, and "_x" or "two
                // words" fail the pattern.
                if (!Set.of("shiny", "male", "female", "genderless", "alpha_eyes").contains(aspect) &&
                        aspect.matches("[a-z0-9][a-z0-9_:.-]*")) {
                    // Aspects for the same species from several variations or files merge into one
                    // set in first-seen order.
                    result.computeIfAbsent(species, ignored -> new LinkedHashSet<>()).add(aspect);
                }
            }
        }
    }

    /**
     * Toggles an aspect. Adding one removes the other aspects of the same
     * Cobblemon choice feature so exclusive appearances never combine; a blank
     * value clears the set.
     */
    static void toggle(Set<String> values, String incoming) {
        // A null or blank value empties the set instead of being added.
        if (incoming == null || incoming.isBlank()) { values.clear(); return; }
        // An aspect already present is switched off, and nothing else in the set changes.
        if (values.remove(incoming)) return;
        try {
            for (var feature : SpeciesFeatures.getFeatures()) {
                if (feature instanceof ChoiceSpeciesFeatureProvider choice &&
                        choice.isAspect() && !choice.getKeys().isEmpty()) {
                    var family = new HashSet<String>();
                    // getChoices is looked up by reflection; a result that is not Iterable leaves
                    // the family empty, so nothing is removed.
                    var choicesObject = feature.getClass().getMethod("getChoices").invoke(feature);
                    if (choicesObject instanceof Iterable<?> choicesValue) {
                        for (var choiceObject : choicesValue) {
                            if (choiceObject instanceof String value) {
                                // Each choice is turned into its aspect through the feature's
                                // first key.
                                family.add(choice.getAspect(new StringSpeciesFeature(choice.getKeys().getFirst(), value)));
                            }
                        }
                    }
                    // Example: with {x} in the set, an incoming y from the same family as x
                    // removes x before y is added.
                    if (family.contains(incoming)) values.removeAll(family);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        values.add(incoming);
    }
}
