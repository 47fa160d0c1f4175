/*
 * Decides whether a picker entry passes the selected generation and type filters, and lists the
 * available filter options. The species flag switches between species-index data and trainer-index
 * move data.
 */
package net.pelrevel.cobblenpc.client;

import java.util.List;
import java.util.Set;

/** Client-side search narrowing by generation and type. */
final class PokemonPickerFilters {
    private PokemonPickerFilters() {}

    static boolean matches(boolean species, CobbleTrainerIndex.PickerEntry entry,
                           Set<Integer> generations, Set<String> types) {
        // Entries with a blank value always pass, and so does everything when no filter is
        // selected.
        if (entry.value().isBlank() || (generations.isEmpty() && types.isEmpty())) return true;
        if (!species)
            return (generations.isEmpty() || generations.contains(entry.generation()))
                    && (types.isEmpty() || types.contains(entry.type()));
        // Species entries are checked against the species index; a species missing from it fails
        // whenever any filter is active.
        CobbleNpcSpeciesIndex.Entry definition = CobbleNpcSpeciesIndex.get().byId(entry.value());
        if (definition == null) return false;
        return (generations.isEmpty() || generations.contains(generation(definition.generation())))
                && (types.isEmpty() || definition.types().stream().anyMatch(types::contains));
    }

    static List<Integer> generations(boolean species) {
        return species ? CobbleNpcSpeciesIndex.get().generations().stream()
                .map(PokemonPickerFilters::generation).filter(g -> g > 0).distinct().sorted().toList()
                : CobbleTrainerIndex.get().moveGenerations();
    }

    static List<String> types(boolean species) {
        return species ? CobbleNpcSpeciesIndex.get().types() : CobbleTrainerIndex.get().moveTypes();
    }

    /**
     * "gen4" parses to 4; any tag that doesn't parse gives 0, which generations() filters out.
     */
    private static int generation(String tag) {
        try { return Integer.parseInt(tag.replace("gen", "")); }
        catch (NumberFormatException ignored) { return 0; }
    }
}
