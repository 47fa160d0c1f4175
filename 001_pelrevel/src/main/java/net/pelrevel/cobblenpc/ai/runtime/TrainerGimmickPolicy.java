/*
 * Decides whether a trainer's active Pokémon may use a named battle gimmick, based on a mode
 * string, an optional ace UUID and an immutable per-Pokémon map of mechanics settings.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import java.util.Map;
import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleTrainerData;

public record TrainerGimmickPolicy(String mode, UUID ace,
                                   Map<UUID, CobbleTrainerData.PokemonBattleMechanics> pokemon) {
    public TrainerGimmickPolicy {
        mode = mode == null ? "disabled" : mode;
        pokemon = pokemon == null ? Map.of() : Map.copyOf(pokemon);
    }

    public static TrainerGimmickPolicy unrestricted() {
        return new TrainerGimmickPolicy("smart", null, Map.of());
    }

    public boolean allows(UUID active, String gimmick) {
        if (active == null || "disabled".equals(mode)) return false;
        if ("ace_only".equals(mode) && !active.equals(ace)) return false;
        CobbleTrainerData.PokemonBattleMechanics settings = pokemon.get(active);
        // Once any per-Pokémon settings exist, a Pokémon missing from the map is refused, and only
        // an empty map falls back to the defaults.
        if (settings == null && !pokemon.isEmpty()) return false;
        return (settings == null ? CobbleTrainerData.PokemonBattleMechanics.defaults() : settings)
                .allowsGimmick(gimmick);
    }
}
