package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Species the client can offer for selection: implemented ones or ones with a loaded model. */
final class CobbleClientSpeciesAvailability {
    private CobbleClientSpeciesAvailability() {
    }

    static List<Species> selectable() {
        // Null species are skipped; unimplemented species stay only when a model is registered for
        // their identifier.
        return PokemonSpecies.getSpecies().stream()
                .filter(species -> species != null &&
                        (species.getImplemented() || hasModel(species.getResourceIdentifier())))
                .toList();
    }

    static boolean hasModel(ResourceLocation speciesId) {
        try {
            // A null id counts as having no model.
            return speciesId != null &&
                    VaryingModelRepository.INSTANCE.getVariations().containsKey(speciesId);
        } catch (RuntimeException | LinkageError ignored) {
            // The model repository may be unavailable; treat the species as having no model.
            return false;
        }
    }
}
