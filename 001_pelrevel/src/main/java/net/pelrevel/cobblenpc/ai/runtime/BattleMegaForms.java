/*
 * Finds mega forms and their abilities for a Pokemon. offeredForm handles Rayquaza by name.
 * Otherwise it asks an optional mega mod, through reflection, which aspects the held item applies,
 * and picks the single non-current form those aspects complete. Any failure gives null.
 * byShowdownName and ability then turn a Showdown form name into the form's one ability.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.List;

import net.pelrevel.cobblenpc.ai.semantics.MoveSemanticRegistry;
import net.minecraft.world.item.ItemStack;

final class BattleMegaForms {
    /**
     * Reflection against this package avoids a compile-time dependency; the classes may be absent
     * at runtime.
     */
    private static final String PACKAGE = "com.github." + "yajatkaul" + ".mega_showdown.";

    private BattleMegaForms() {}

    static FormData offeredForm(Pokemon pokemon) {
        // Rayquaza needs no held item; its mega form is found by name.
        if (pokemon.showdownId().equals("rayquaza")) return byShowdownName(pokemon, "Rayquaza-Mega");
        if (pokemon.heldItem().isEmpty()) return null;
        try {
            Class<?> locator = Class.forName(PACKAGE + "utils.RegistryLocator");
            Class<?> mega = Class.forName(PACKAGE + "gimmick.MegaGimmick");
            Object stone = locator.getMethod("getComponent", Class.class, ItemStack.class)
                    .invoke(null, mega, pokemon.heldItem());
            // The held item carries no mega component.
            if (stone == null) return null;
            List<?> species = (List<?>) mega.getMethod("pokemons").invoke(stone);
            // The stone must list this species after normalization, otherwise it offers nothing.
            if (species.stream().noneMatch(name -> MoveSemanticRegistry.normalize(name.toString())
                    .equals(pokemon.getSpecies().showdownId()))) return null;
            Object conditions = mega.getMethod("aspect_conditions").invoke(stone);
            Object apply = conditions.getClass().getMethod("aspectApply").invoke(conditions);
            List<?> aspects = (List<?>) apply.getClass().getMethod("aspects").invoke(apply);
            FormData result = null;
            for (FormData form : pokemon.getSpecies().getForms()) {
                // The current form and forms with no aspects, such as the base form, are never
                // candidates.
                if (form == pokemon.getForm() || form.getAspects().isEmpty()) continue;
                // Every aspect of the form must already be on the Pokemon or be applied by the
                // stone, either bare or as "mega_evolution=" plus the aspect.
                if (!form.getAspects().stream().allMatch(aspect -> pokemon.getAspects().contains(aspect)
                        || aspects.contains(aspect) || aspects.contains("mega_evolution=" + aspect))) continue;
                // Among the species' many visual forms, exactly one is offered
                // by this held Stone. Refuse when data contradicts that fact.
                if (form.getAspects().stream().noneMatch(aspect -> aspects.contains(aspect)
                        || aspects.contains("mega_evolution=" + aspect))) continue;
                // A second match makes the result ambiguous, so null is returned.
                if (result != null) return null;
                result = form;
            }
            return result;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    static FormData byShowdownName(Pokemon pokemon, String name) {
        String id = MoveSemanticRegistry.normalize(name);
        // Returns the first form whose Showdown id equals the normalized name, or null.
        return pokemon.getSpecies().getForms().stream()
                .filter(form -> form.showdownId().equals(id))
                .findFirst().orElse(null);
    }

    /** The form's single ability, or empty when it has several different ones. */
    static String ability(FormData form) {
        if (form == null) return "";
        String result = "";
        // Abilities [a, a] give "a" and [a, b] give "". A form with no abilities also gives "".
        for (PotentialAbility potential : form.getAbilities()) {
            String next = MoveSemanticRegistry.normalize(potential.getTemplate().getName());
            if (!result.isEmpty() && !result.equals(next)) return "";
            result = next;
        }
        return result;
    }
}
