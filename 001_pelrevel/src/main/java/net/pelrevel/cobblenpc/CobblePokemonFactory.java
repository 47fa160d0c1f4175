/*
 * Builds Cobblemon Pokemon from an authored trainer slot. create resolves the species, form,
 * gender and aspects from the slot's text and fills a PokemonProperties. It then builds either a
 * server Pokemon or a client-flagged preview, and reapplies the form, gender and forced aspects on
 * the result. Slot text is matched leniently: species by identifier or path, and forms by name,
 * showdown id or aspect after normalize. Unknown pokeballs fall back to the basic ball.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.moves.MoveSet;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.cobblemon.mod.common.pokemon.EVs;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.IVs;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class CobblePokemonFactory {
    private CobblePokemonFactory() { }

    public static Pokemon create(CobbleTrainerData.PokemonSlot slot) {
        return create(slot, false);
    }

    public static Pokemon createPreview(CobbleTrainerData.PokemonSlot slot) {
        return create(slot, true);
    }

    private static Pokemon create(CobbleTrainerData.PokemonSlot slot, boolean preview) {
        if (slot == null) return null;
        Species species = species(slot.species());
        FormData form = resolveForm(species, slot.form(), aspectTokens(slot.aspects()));
        Gender gender = validGender(
                slot.gender(),
                form == null && species != null ? species.getStandardForm() : form);
        // Forced aspects combine the visual aspects CobbleAlphaPokemon picks from the slot tokens
        // with the resolved form's own aspects, kept in order and without duplicates.
        Set<String> forcedAspects = new LinkedHashSet<>(CobbleAlphaPokemon.visualAspects(
                aspectTokens(slot.aspects())));
        if (form != null) forcedAspects.addAll(form.getAspects());
        PokemonProperties properties = new PokemonProperties();
        properties.setSpecies(speciesPath(slot.species()));
        properties.setLevel(slot.level());
        properties.setShiny(slot.shiny());
        // The resolved form's showdown id is preferred; the raw slot form text is passed on only
        // when no form resolved or the resolved form's id is blank.
        if (form != null && !form.formOnlyShowdownId().isBlank()) {
            properties.setForm(form.formOnlyShowdownId());
        } else if (!slot.form().isBlank()) {
            properties.setForm(slot.form());
        }
        if (gender != null) properties.setGender(gender);
        if (!slot.nature().isBlank()) properties.setNature(slot.nature());
        if (!slot.ability().isBlank()) properties.setAbility(slot.ability());
        properties.setPokeball(validPokeball(slot.pokeball()));
        if (!slot.heldItem().isBlank()) properties.setHeldItem(slot.heldItem());
        if (!slot.battleMechanics().teraType().isBlank()) {
            properties.setTeraType(slot.battleMechanics().teraType());
        }
        properties.setDmaxLevel(slot.battleMechanics().dynamaxLevel());
        properties.setGmaxFactor(slot.battleMechanics().gigantamaxFactor());
        if (!forcedAspects.isEmpty()) properties.setAspects(forcedAspects);
        applyStatProfile(properties, slot);
        Pokemon pokemon;
        // Previews are flagged client-side and built without a generated moveset; the server path
        // uses properties.create.
        if (preview) {
            pokemon = new Pokemon();
            pokemon.setClient$common(true);
            properties.apply(pokemon);
            pokemon.initialize();
        } else {
            pokemon = properties.create();
        }
        if (pokemon == null) return null;
        // Form, gender and forced aspects are set directly on the built Pokemon as well as through
        // the properties.
        if (!forcedAspects.isEmpty()) pokemon.setForcedAspects(forcedAspects);
        if (form != null) pokemon.setForm(form);
        if (gender != null) pokemon.setGender(gender);
        pokemon.updateAspects();
        pokemon.updateForm();
        pokemon.updateAspects();
        CobbleAlphaPokemon.apply(pokemon, CobbleAlphaPokemon.selected(slot.aspects()));
        if (!slot.moves().isEmpty()) {
            MoveSet authored = new MoveSet();
            for (String id : slot.moves()) {
                MoveTemplate template = Moves.getByName(id);
                if (template == null) {
                    // A single unknown move id fails the whole slot instead of being skipped.
                    throw new IllegalArgumentException("Unknown trainer move: " + id);
                }
                authored.add(template.create());
            }
            pokemon.getMoveSet().copyFrom(authored);
        } else if (!preview) {
            pokemon.initializeMoveset(false);
        }
        pokemon.heal();
        return pokemon;
    }

    static void applyStatProfile(
            com.cobblemon.mod.common.api.pokemon.PokemonProperties properties,
            CobbleTrainerData.PokemonSlot slot) {
        if (properties == null || slot == null) return;
        CobbleTrainerData.IndividualValues values = slot.ivs();
        // IVs and EVs are set only when the slot marks them custom; otherwise the properties leave
        // them unset.
        if (values.custom()) {
            IVs ivs = new IVs();
            ivs.set(Stats.HP, values.hp());
            ivs.set(Stats.ATTACK, values.attack());
            ivs.set(Stats.DEFENCE, values.defence());
            ivs.set(Stats.SPECIAL_ATTACK, values.specialAttack());
            ivs.set(Stats.SPECIAL_DEFENCE, values.specialDefence());
            ivs.set(Stats.SPEED, values.speed());
            properties.setIvs(ivs);
        }
        CobbleTrainerData.EffortValues effort = slot.evs();
        if (effort.custom()) {
            EVs evs = EVs.createEmpty();
            evs.set(Stats.HP, effort.hp());
            evs.set(Stats.ATTACK, effort.attack());
            evs.set(Stats.DEFENCE, effort.defence());
            evs.set(Stats.SPECIAL_ATTACK, effort.specialAttack());
            evs.set(Stats.SPECIAL_DEFENCE, effort.specialDefence());
            evs.set(Stats.SPEED, effort.speed());
            properties.setEvs(evs);
        }
    }

    public static String resolvedFormId(CobbleTrainerData.PokemonSlot slot) {
        if (slot == null) return "";
        FormData form = resolveForm(species(slot.species()), slot.form(), aspectTokens(slot.aspects()));
        // Empty when the slot is null or no single form resolves.
        return form == null ? "" : form.formOnlyShowdownId();
    }

    /**
     * Splits comma-separated aspects, trims and lowercases them, and drops blanks and shiny, which
     * slot.shiny() controls instead; " Alpha, SHINY ,galarian" gives [alpha, galarian].
     */
    public static Set<String> aspectTokens(String raw) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (raw == null || raw.isBlank()) return values;
        Arrays.stream(raw.split(",")).map(value -> value.trim().toLowerCase(Locale.ROOT))
                .filter(value -> !value.isBlank() && !"shiny".equals(value)).forEach(values::add);
        return values;
    }

    private static FormData resolveForm(
            Species species, String explicitForm, Set<String> aspects) {
        if (species == null) return null;
        String requested = normalize(explicitForm);
        // An explicit form must match by name, showdown id or aspect; with no match the result is
        // null, with no fallback to the aspects.
        if (!requested.isBlank()) {
            for (FormData form : species.getForms()) {
                if (matchesFormId(form, requested)) return form;
            }
            return null;
        }
        Set<String> normalizedAspects = new LinkedHashSet<>();
        aspects.stream().map(CobblePokemonFactory::normalize).filter(value -> !value.isBlank())
                .forEach(normalizedAspects::add);
        FormData matched = null;
        for (FormData form : species.getForms()) {
            if (form == null) continue;
            boolean matches = normalizedAspects.contains(normalize(form.getName()))
                    || normalizedAspects.contains(normalize(form.formOnlyShowdownId()))
                    || form.getAspects().stream().map(CobblePokemonFactory::normalize)
                            .anyMatch(normalizedAspects::contains);
            if (!matches) continue;
            // Aspects that match two different forms are ambiguous and resolve to no form rather
            // than to the first match.
            if (matched != null && matched != form) return null;
            matched = form;
        }
        return matched;
    }

    private static boolean matchesFormId(FormData form, String requested) {
        return form != null && (requested.equals(normalize(form.getName()))
                || requested.equals(normalize(form.formOnlyShowdownId()))
                || form.getAspects().stream().map(CobblePokemonFactory::normalize)
                        .anyMatch(requested::equals));
    }

    private static Gender validGender(String raw, FormData form) {
        // Only male, female and genderless are recognised, case-insensitively; anything else means
        // no gender request.
        Gender requested = switch (raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT)) {
            case "male" -> Gender.MALE;
            case "female" -> Gender.FEMALE;
            case "genderless" -> Gender.GENDERLESS;
            default -> null;
        };
        return requested != null && (form == null || form.getPossibleGenders().contains(requested))
                ? requested : null;
    }

    private static Species species(String raw) {
        // Tries the parsed identifier, then its path as a name, then the text after the first
        // colon, so a bare "pikachu" parsed under the default namespace still resolves by name.
        ResourceLocation id = ResourceLocation.tryParse(raw == null ? "" : raw);
        Species species = id == null ? null : PokemonSpecies.getByIdentifier(id);
        if (species == null && id != null) species = PokemonSpecies.getByName(id.getPath());
        return species == null ? PokemonSpecies.getByName(speciesPath(raw)) : species;
    }

    private static String speciesPath(String raw) {
        // A null species becomes bulbasaur, and only the part after the first colon is kept.
        String value = raw == null ? "bulbasaur" : raw.trim();
        int separator = value.indexOf(':');
        return separator >= 0 ? value.substring(separator + 1) : value;
    }

    private static String validPokeball(String value) {
        ResourceLocation id = ResourceLocation.tryParse(value == null ? "" : value);
        if (id != null) {
            for (PokeBall ball : PokeBalls.all()) {
                // Only the id of a registered ball is passed through; anything else becomes
                // cobblemon:poke_ball.
                if (ball != null && id.equals(ball.getName())) return id.toString();
            }
        }
        return "cobblemon:poke_ball";
    }

    private static String normalize(String value) {
        // Lowercases the text and strips spaces, underscores and hyphens, so "Alola-Form" and
        // "alola_form" both become "alolaform".
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT)
                .replace(" ", "").replace("_", "").replace("-", "");
    }
}
