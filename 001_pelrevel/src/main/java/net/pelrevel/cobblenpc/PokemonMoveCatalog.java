/*
 * Orders move names for editor lists, from a learnset or against a registered set.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.moves.Learnset;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public final class PokemonMoveCatalog {
    private PokemonMoveCatalog() { }

    /**
     * All legal moves come first in name order, then special and legacy moves in name order; the
     * set keeps each name only at its first position.
     */
    public static List<String> preferred(Learnset learnset) {
        Set<String> result = new LinkedHashSet<>();
        learnset.getAllLegalMoves().stream().map(MoveTemplate::getName).sorted().forEach(result::add);
        Stream.concat(learnset.getSpecialMoves().stream(), learnset.getLegacyMoves().stream())
                .map(MoveTemplate::getName)
                .distinct()
                .sorted()
                .forEach(result::add);
        return List.copyOf(result);
    }

    /**
     * Keeps only registered IDs: preferred ones first in preferred order, then the rest in
     * available order. available [a, b, c] with preferred [c, x, a] gives [c, a, b].
     */
    public static List<String> ordered(Collection<String> available, List<String> preferred) {
        Set<String> registered = new LinkedHashSet<>(available);
        Set<String> result = new LinkedHashSet<>();
        for (String id : preferred) if (registered.contains(id)) result.add(id);
        result.addAll(registered);
        return List.copyOf(result);
    }
}
