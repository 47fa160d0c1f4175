/*
 * Builds the option lists and applies the choices for the Pokemon slot editor. entries() fills a
 * picker list for one field from CobbleTrainerIndex, often led by a blank-valued entry. apply()
 * trims the picked value and routes it to the matching with-method. Slots are never changed in
 * place: each with-method passes all fourteen constructor arguments into a new PokemonSlot and
 * replaces only the targeted ones. A new record component therefore has to be threaded through
 * every one of them. Null slots fall back to PokemonSlot.defaults() only in entries and apply; the
 * with-methods dereference the slot directly.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.pelrevel.cobblenpc.CobbleAlphaPokemon;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class CobblePokemonSlotEditorModel {
    /**
     * Fields picked from lists; level, shiny, stats and battle mechanics are set through their own
     * with-methods instead.
     */
    enum Field {
        SPECIES,
        FORM,
        ASPECT,
        GENDER,
        NATURE,
        ABILITY,
        MOVE,
        POKEBALL,
        HELD_ITEM
    }

    private CobblePokemonSlotEditorModel() {
    }

    /**
     * FORM, ASPECT and MOVE start with a "none" entry. NATURE and ABILITY start with a
     * blank-valued entry labelled by PokemonInspectorData for an empty id, and HELD_ITEM offers
     * only "none". The species-dependent lists read the slot's current species, and GENDER also
     * reads its form. Changing the species or form therefore changes what the later pickers show.
     */
    static List<CobbleTrainerIndex.PickerEntry> entries(Field field, CobbleTrainerData.PokemonSlot slot) {
        CobbleTrainerIndex index = CobbleTrainerIndex.get();
        CobbleTrainerData.PokemonSlot value = slot == null ? CobbleTrainerData.PokemonSlot.defaults() : slot;
        List<CobbleTrainerIndex.PickerEntry> entries = new ArrayList<>();
        switch (field) {
            case SPECIES -> entries.addAll(index.speciesEntries());
            case FORM -> {
                entries.add(none());
                entries.addAll(index.forms(value.species()));
            }
            case ASPECT -> {
                entries.add(none());
                entries.addAll(index.aspects(value.species()));
            }
            case GENDER -> entries.addAll(index.genders(value.species(), value.form()));
            case NATURE -> {
                entries.add(new CobbleTrainerIndex.PickerEntry("",
                        PokemonInspectorData.natureName("").getString(),
                        PokemonInspectorData.natureEffect("").getString(), ItemStack.EMPTY, "", 0));
                entries.addAll(index.natures());
            }
            case ABILITY -> {
                entries.add(new CobbleTrainerIndex.PickerEntry("", PokemonInspectorData.abilityName("").getString(),
                        PokemonInspectorData.abilityEffect("").getString(), ItemStack.EMPTY, "", 0));
                entries.addAll(index.abilities(value.species()));
            }
            case MOVE -> {
                entries.add(none());
                entries.addAll(index.moves(value));
            }
            case POKEBALL -> entries.addAll(index.pokeballs());
            case HELD_ITEM -> entries.add(none());
        }
        return entries;
    }

    /**
     * rawValue is trimmed and null becomes blank; moveSlot is read only for MOVE. As a switch
     * expression over the enum without a default, it stops compiling when a new Field constant is
     * not handled here.
     */
    static CobbleTrainerData.PokemonSlot apply(CobbleTrainerData.PokemonSlot slot, Field field, String rawValue, int moveSlot) {
        CobbleTrainerData.PokemonSlot value = slot == null ? CobbleTrainerData.PokemonSlot.defaults() : slot;
        String next = rawValue == null ? "" : rawValue.trim();
        return switch (field) {
            case SPECIES -> withSpecies(value, next);
            case FORM -> withForm(value, next);
            case ASPECT -> toggleAspect(value, next);
            case GENDER -> withGender(value, next);
            case NATURE -> withNature(value, next);
            case ABILITY -> withAbility(value, next);
            case MOVE -> withMove(value, moveSlot, next);
            case POKEBALL -> withPokeball(value, next);
            case HELD_ITEM -> withHeldItem(value, next);
        };
    }

    /**
     * Changing species resets form, nature, ability, moves and held item to blank or empty, and
     * gender to "random". Aspects keep only "alpha", and only when CobbleAlphaPokemon.selected
     * accepts the old aspects. Shiny, level, pokeball, stats and battle mechanics carry over.
     */
    static CobbleTrainerData.PokemonSlot withSpecies(CobbleTrainerData.PokemonSlot slot, String species) {
        return new CobbleTrainerData.PokemonSlot(
                species, "", CobbleAlphaPokemon.selected(slot.aspects()) ? "alpha" : "", "random",
                slot.shiny(), slot.level(), "", "", List.of(), slot.pokeball(), "", slot.ivs(), slot.evs(), slot.battleMechanics());
    }

    /**
     * Level is clamped to 1..100, so 0 becomes 1 and 150 becomes 100.
     */
    static CobbleTrainerData.PokemonSlot withLevel(CobbleTrainerData.PokemonSlot slot, int level) {
        return new CobbleTrainerData.PokemonSlot(
                slot.species(), slot.form(), slot.aspects(), slot.gender(), slot.shiny(),
                Math.max(1, Math.min(100, level)), slot.nature(), slot.ability(), slot.moves(),
                slot.pokeball(), slot.heldItem(), slot.ivs(), slot.evs(), slot.battleMechanics());
    }

    static CobbleTrainerData.PokemonSlot withShiny(CobbleTrainerData.PokemonSlot slot, boolean shiny) {
        return new CobbleTrainerData.PokemonSlot(
                slot.species(), slot.form(), slot.aspects(), slot.gender(), shiny,
                slot.level(), slot.nature(), slot.ability(), slot.moves(),
                slot.pokeball(), slot.heldItem(), slot.ivs(), slot.evs(), slot.battleMechanics());
    }

    /**
     * Keeps the current gender only if the index lists it for the species with the new form;
     * otherwise it resets to "random".
     */
    static CobbleTrainerData.PokemonSlot withForm(CobbleTrainerData.PokemonSlot slot, String form) {
        String gender = CobbleTrainerIndex.get().genders(slot.species(), form).stream()
                .anyMatch(entry -> entry.value().equals(slot.gender())) ? slot.gender() : "random";
        return new CobbleTrainerData.PokemonSlot(
                slot.species(), form, slot.aspects(), gender, slot.shiny(),
                slot.level(), slot.nature(), slot.ability(), slot.moves(), slot.pokeball(),
                slot.heldItem(), slot.ivs(), slot.evs(), slot.battleMechanics());
    }

    /**
     * Splits the stored comma list into an ordered set of trimmed, non-blank values and lets
     * CobbleVisualAspects.toggle change it for the chosen aspect. It then joins the set back with
     * commas, so duplicates in the stored string collapse.
     */
    static CobbleTrainerData.PokemonSlot toggleAspect(CobbleTrainerData.PokemonSlot slot, String aspect) {
        Set<String> values = new LinkedHashSet<>();
        for (String value : slot.aspects().split(",")) {
            if (!value.isBlank()) {
                values.add(value.trim());
            }
        }
        CobbleVisualAspects.toggle(values, aspect);
        return new CobbleTrainerData.PokemonSlot(
                slot.species(), slot.form(), String.join(",", values), slot.gender(), slot.shiny(),
                slot.level(), slot.nature(), slot.ability(), slot.moves(), slot.pokeball(),
                slot.heldItem(), slot.ivs(), slot.evs(), slot.battleMechanics());
    }

    static CobbleTrainerData.PokemonSlot withGender(CobbleTrainerData.PokemonSlot slot, String gender) {
        return new CobbleTrainerData.PokemonSlot(
                slot.species(), slot.form(), slot.aspects(), gender, slot.shiny(),
                slot.level(), slot.nature(), slot.ability(), slot.moves(), slot.pokeball(),
                slot.heldItem(), slot.ivs(), slot.evs(), slot.battleMechanics());
    }

    static CobbleTrainerData.PokemonSlot withNature(CobbleTrainerData.PokemonSlot slot, String nature) {
        return new CobbleTrainerData.PokemonSlot(
                slot.species(), slot.form(), slot.aspects(), slot.gender(), slot.shiny(),
                slot.level(), nature, slot.ability(), slot.moves(), slot.pokeball(),
                slot.heldItem(), slot.ivs(), slot.evs(), slot.battleMechanics());
    }

    static CobbleTrainerData.PokemonSlot withAbility(CobbleTrainerData.PokemonSlot slot, String ability) {
        return new CobbleTrainerData.PokemonSlot(
                slot.species(), slot.form(), slot.aspects(), slot.gender(), slot.shiny(),
                slot.level(), slot.nature(), ability, slot.moves(), slot.pokeball(),
                slot.heldItem(), slot.ivs(), slot.evs(), slot.battleMechanics());
    }

    static CobbleTrainerData.PokemonSlot withPokeball(CobbleTrainerData.PokemonSlot slot, String pokeball) {
        return new CobbleTrainerData.PokemonSlot(
                slot.species(), slot.form(), slot.aspects(), slot.gender(), slot.shiny(),
                slot.level(), slot.nature(), slot.ability(), slot.moves(), pokeball,
                slot.heldItem(), slot.ivs(), slot.evs(), slot.battleMechanics());
    }

    static CobbleTrainerData.PokemonSlot withHeldItem(CobbleTrainerData.PokemonSlot slot, String heldItem) {
        return new CobbleTrainerData.PokemonSlot(
                slot.species(), slot.form(), slot.aspects(), slot.gender(), slot.shiny(),
                slot.level(), slot.nature(), slot.ability(), slot.moves(), slot.pokeball(),
                heldItem, slot.ivs(), slot.evs(), slot.battleMechanics());
    }

    /**
     * The target index is clamped into 0..min(3, size), so an index past the end appends instead
     * of leaving a gap. For example, with two moves, index 3 gives target 2 and the move is
     * appended.
     */
    static CobbleTrainerData.PokemonSlot withMove(CobbleTrainerData.PokemonSlot slot, int index, String move) {
        List<String> moves = new ArrayList<>(slot.moves());
        // A blank move clears the slot; otherwise it replaces or appends, keeping at most four distinct moves.
        int target = Math.max(0, Math.min(Math.min(3, moves.size()), index));
        if (move == null || move.isBlank()) {
            if (target < moves.size()) {
                moves.remove(target);
            }
        } else if (target < moves.size()) {
            moves.set(target, move.trim());
        } else {
            moves.add(move.trim());
        }
        // Duplicates are dropped after the edit, so picking a move already held elsewhere shrinks
        // the list: [a, b] with index 0 and move "b" becomes [b]. toList() returns an unmodifiable
        // list.
        moves = moves.stream().distinct().limit(4).toList();
        return new CobbleTrainerData.PokemonSlot(
                slot.species(), slot.form(), slot.aspects(), slot.gender(), slot.shiny(),
                slot.level(), slot.nature(), slot.ability(), moves, slot.pokeball(),
                slot.heldItem(), slot.ivs(), slot.evs(), slot.battleMechanics());
    }

    /**
     * IVs and EVs are always replaced together; pass the current value to keep either one.
     */
    static CobbleTrainerData.PokemonSlot withStats(CobbleTrainerData.PokemonSlot slot, CobbleTrainerData.IndividualValues ivs,
                                                   CobbleTrainerData.EffortValues evs) {
        return new CobbleTrainerData.PokemonSlot(
                slot.species(), slot.form(), slot.aspects(), slot.gender(), slot.shiny(),
                slot.level(), slot.nature(), slot.ability(), slot.moves(), slot.pokeball(),
                slot.heldItem(), ivs, evs, slot.battleMechanics());
    }

    static CobbleTrainerData.PokemonSlot withBattleMechanics(CobbleTrainerData.PokemonSlot slot,
                                                             CobbleTrainerData.PokemonBattleMechanics mechanics) {
        return new CobbleTrainerData.PokemonSlot(
                slot.species(), slot.form(), slot.aspects(), slot.gender(), slot.shiny(),
                slot.level(), slot.nature(), slot.ability(), slot.moves(), slot.pokeball(),
                slot.heldItem(), slot.ivs(), slot.evs(), mechanics);
    }

    /**
     * A blank-valued entry labelled with the translated "none" text. Through apply it stores "",
     * which for MOVE removes the move at that slot.
     */
    private static CobbleTrainerIndex.PickerEntry none() {
        return new CobbleTrainerIndex.PickerEntry("", Component.translatable("screen.cobble_npc.trainer.none").getString(),
                "", ItemStack.EMPTY, "", 0);
    }
}
