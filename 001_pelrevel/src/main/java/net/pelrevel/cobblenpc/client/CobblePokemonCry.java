/*
 * Builds candidate cry sound ids from a slot's species path and its form and aspect names, then
 * checks them against the ids ClientSoundCatalog lists. It first looks for exact ids in the
 * species namespace and "cobblemon", then for the same sound name in any namespace.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

/** Resolves and plays the form-specific or default cry sound for a Pokémon slot. */
final class CobblePokemonCry {
    private CobblePokemonCry() {
    }

    /**
     * Returns null when no candidate cry exists; otherwise returns what ClientSoundCatalog.play
     * gives, played at volume 1 and pitch 1.
     */
    static SoundInstance play(CobbleTrainerData.PokemonSlot slot) {
        String soundId = resolveSoundId(slot, ClientSoundCatalog.availableSoundIds());
        return soundId.isBlank() ? null : ClientSoundCatalog.play(soundId, 1.0f, 1.0f);
    }

    /**
     * Candidates come in priority order: each variant (form first, then aspects) in "_" and "."
     * spellings, then the plain cry. For species "cobblemon:vulpix" with aspect "alolan", it tries
     * "pokemon.vulpix_alolan.cry", "pokemon.vulpix.alolan.cry", then "pokemon.vulpix.cry". An
     * unparsable or empty species gives "".
     */
    static String resolveSoundId(CobbleTrainerData.PokemonSlot slot, List<String> availableIds) {
        if (slot == null) {
            return "";
        }
        ResourceLocation species = ResourceLocation.tryParse(slot.species());
        if (species == null) {
            return "";
        }
        String path = token(species.getPath());
        if (path.isBlank()) {
            return "";
        }
        LinkedHashSet<String> suffixes = new LinkedHashSet<>();
        for (String variant : variants(slot)) {
            suffixes.add("pokemon." + path + "_" + variant + ".cry");
            suffixes.add("pokemon." + path + "." + variant + ".cry");
        }
        suffixes.add("pokemon." + path + ".cry");
        List<String> ids = availableIds == null ? List.of() : availableIds;
        for (String namespace : List.of(species.getNamespace(), "cobblemon")) {
            for (String suffix : suffixes) {
                String candidate = namespace + ":" + suffix;
                if (ids.contains(candidate)) {
                    return candidate;
                }
            }
        }
        // As a last resort, accepts any namespace with a matching sound name, still in suffix
        // priority order.
        for (String suffix : suffixes) {
            String ending = ":" + suffix;
            for (String id : ids) {
                if (id.endsWith(ending)) {
                    return id;
                }
            }
        }
        return "";
    }

    private static List<String> variants(CobbleTrainerData.PokemonSlot slot) {
        LinkedHashSet<String> variants = new LinkedHashSet<>();
        addVariant(variants, slot.form());
        String aspects = slot.aspects() == null ? "" : slot.aspects();
        // Aspects are separated by whitespace, commas or semicolons.
        for (String value : aspects.split("[\\s,;]+")) {
            addVariant(variants, value);
        }
        return new ArrayList<>(variants);
    }

    private static void addVariant(LinkedHashSet<String> variants, String value) {
        String clean = token(value);
        // "normal" and "standard" are dropped, so default forms fall through to the plain cry.
        if (!clean.isBlank() && !"normal".equals(clean) && !"standard".equals(clean)) {
            variants.add(clean);
        }
    }

    private static String token(String value) {
        // Lowercases the value, turns each run of other characters into "_" and trims edge
        // underscores, e.g. "Galar Form!" becomes "galar_form".
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]+", "_").replaceAll("^_+|_+$", "");
    }
}
