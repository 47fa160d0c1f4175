/*
 * Holds an editable text copy of an NpcSpawnerEncounter for a form. The constructor turns saved
 * corner offsets into absolute coordinates and numbers into strings. build parses the text back
 * and uses the mode to decide which fields come from the form and which are kept from the saved
 * encounter. Input errors are thrown as IllegalArgumentException whose message is a translation
 * key.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.List;

import net.pelrevel.dce.core.spawner.NpcSpawnerEncounter;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

final class NpcSpawnerEncounterDraft {
    NpcSpawnerEncounter.Mode mode;

    NpcSpawnerEncounter.Mode mode() {
        return mode;
    }

    final Corner first = new Corner();
    final Corner second = new Corner();
    String chance;
    String scheduler;
    String presentation;
    String introScene;
    final List<Row> rows = new ArrayList<>();

    NpcSpawnerEncounterDraft(BlockPos origin, NpcSpawnerEncounter saved) {
        mode = saved.mode();
        // Corners are held as absolute positions, origin plus saved offset, and build subtracts
        // the origin again. For example, origin (100,64,-20) with offset (2,0,3) shows 102,64,-17.
        setCorners(origin.offset(saved.first()), origin.offset(saved.second()));
        chance = Integer.toString(saved.chance());
        scheduler = saved.scheduler();
        presentation = saved.prelude().presentation();
        introScene = saved.prelude().introScene();
        // Rows are filled from the saved wild entries and then padded with blank rows to at least
        // eight; longer saved lists keep every entry.
        saved.wild().forEach(entry -> rows.add(new Row(entry)));
        while (rows.size() < 8) rows.add(new Row());
    }

    void setCorners(BlockPos a, BlockPos b) {
        first.set(a);
        second.set(b);
    }

    NpcSpawnerEncounter build(BlockPos origin, NpcSpawnerEncounter saved) {
        // NONE returns the saved encounter's values unchanged, ignoring the form.
        if (mode == NpcSpawnerEncounter.Mode.NONE) {
            return new NpcSpawnerEncounter(mode, saved.first(), saved.second(),
                    saved.chance(), saved.autoBattle(), saved.wild(), saved.scheduler(),
                    saved.prelude());
        }
        if (mode == NpcSpawnerEncounter.Mode.POKEMON) {
            // POKEMON keeps the saved region, chance, scheduler and prelude, sets auto-battle to
            // false and takes species from the rows, so it fails when no row is filled.
            return new NpcSpawnerEncounter(mode, saved.first(), saved.second(),
                    saved.chance(), false, buildSpecies(), saved.scheduler(),
                    saved.prelude());
        }
        BlockPos a = first.position().subtract(origin);
        BlockPos b = second.position().subtract(origin);
        // In WILD mode the "@inherit" intro scene is stored as an empty string; other modes store
        // the text as typed.
        NpcSpawnerEncounter.Prelude prelude = new NpcSpawnerEncounter.Prelude(
                presentation, mode == NpcSpawnerEncounter.Mode.WILD
                        && "@inherit".equals(introScene)
                ? "" : introScene);
        if (mode == NpcSpawnerEncounter.Mode.HIDDEN_TRAINER) {
            // HIDDEN_TRAINER takes the typed scheduler, stripped, but keeps the saved chance,
            // auto-battle flag and wild list.
            return new NpcSpawnerEncounter(mode, a, b, saved.chance(),
                    saved.autoBattle(), saved.wild(), scheduler.strip(), prelude);
        }
        // The remaining modes parse the typed chance, force auto-battle on and take species from
        // the rows; a bad chance is rethrown with the invalid_settings key.
        try {
            return new NpcSpawnerEncounter(mode, a, b, Integer.parseInt(chance.strip()),
                    true, buildSpecies(), saved.scheduler(), prelude);
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException(
                    "dochi.npc_spawner.encounter.invalid_settings", invalid);
        }
    }

    private List<NpcSpawnerEncounter.WildEntry> buildSpecies() {
        List<NpcSpawnerEncounter.WildEntry> wild = new ArrayList<>();
        for (Row row : rows) {
            // Blank rows are skipped, so padding rows never produce entries.
            if (row.species.isBlank()) continue;
            String id = row.species.strip();
            // Ids without a namespace get "cobblemon:" added, so "pikachu" becomes
            // "cobblemon:pikachu".
            if (!id.contains(":")) id = "cobblemon:" + id;
            try {
                wild.add(new NpcSpawnerEncounter.WildEntry(ResourceLocation.tryParse(id),
                        Integer.parseInt(row.min.strip()),
                        Integer.parseInt(row.max.strip()),
                        Integer.parseInt(row.weight.strip())));
            } catch (IllegalArgumentException invalid) {
                throw new IllegalArgumentException(
                        "dochi.npc_spawner.encounter.invalid_wild", invalid);
            }
        }
        // At least one filled row is required; an empty result uses the same invalid_wild key.
        if (wild.isEmpty()) {
            throw new IllegalArgumentException("dochi.npc_spawner.encounter.invalid_wild");
        }
        return wild;
    }

    static final class Corner {
        String x;
        String y;
        String z;

        /**
         * Stores each axis as decimal text for the form fields.
         */
        void set(BlockPos position) {
            x = Integer.toString(position.getX());
            y = Integer.toString(position.getY());
            z = Integer.toString(position.getZ());
        }

        BlockPos position() {
            // Each axis is stripped and parsed; any unparsable axis fails the whole position with
            // the invalid_coordinates key.
            try {
                return new BlockPos(Integer.parseInt(x.strip()),
                        Integer.parseInt(y.strip()), Integer.parseInt(z.strip()));
            } catch (NumberFormatException invalid) {
                throw new IllegalArgumentException(
                        "dochi.npc_spawner.encounter.invalid_coordinates", invalid);
            }
        }
    }

    /**
     * A blank row defaults to levels 2 to 5 and weight 10 once a species is typed.
     */
    static final class Row {
        String species = "";
        String min = "2";
        String max = "5";
        String weight = "10";

        Row() {
        }

        Row(NpcSpawnerEncounter.WildEntry entry) {
            // The species id is shown in full namespace:path form, so build does not add a
            // namespace to it again.
            species = entry.species().toString();
            min = Integer.toString(entry.minLevel());
            max = Integer.toString(entry.maxLevel());
            weight = Integer.toString(entry.weight());
        }
    }
}
