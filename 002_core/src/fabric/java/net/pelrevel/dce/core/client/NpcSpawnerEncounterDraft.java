/*
 * A mutable text form of an NpcSpawnerEncounter. The constructor turns a saved encounter into
 * strings, and build parses the form back using the same origin. Which form fields build reads
 * depends on mode; everything else is taken from the saved encounter. Parse failures become
 * IllegalArgumentExceptions whose message is a translation key.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.spawner.NpcSpawnerEncounter;
import net.minecraft.class_2338;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
final class NpcSpawnerEncounterDraft {
    /**
     * Build branches on this value: NONE, POKEMON, HIDDEN_TRAINER, and then any other mode.
     */
    NpcSpawnerEncounter.Mode mode;
    NpcSpawnerEncounter.Mode mode() { return mode; }
    final Corner first = new Corner();
    final Corner second = new Corner();
    String chance;
    String scheduler;
    String presentation;
    String introScene;
    final List<Row> rows = new ArrayList<>();

    NpcSpawnerEncounterDraft(class_2338 origin, NpcSpawnerEncounter saved) {
        this.mode = saved.mode();
        // Saved corners are relative to the origin; adding the origin makes them absolute for
        // editing.
        setCorners(origin.method_10081(saved.first()), origin.method_10081(saved.second()));
        this.chance = Integer.toString(saved.chance());
        this.scheduler = saved.scheduler();
        this.presentation = saved.prelude().presentation();
        this.introScene = saved.prelude().introScene();
        // Empty rows are appended until there are eight. Saved lists longer than eight keep every
        // entry.
        saved.wild().forEach(entry -> rows.add(new Row(entry)));
        while (rows.size() < 8) rows.add(new Row());
    }

    void setCorners(class_2338 a, class_2338 b) {
        first.set(a);
        second.set(b);
    }

    /**
     * Corners are turned back into origin-relative offsets: with origin (100,64,100), a corner of
     * (103,64,98) is stored as (3,0,-2).
     */
    NpcSpawnerEncounter build(class_2338 origin, NpcSpawnerEncounter saved) {
        // NONE keeps every saved value and ignores all form edits except the mode.
        if (mode == NpcSpawnerEncounter.Mode.NONE) {
            return new NpcSpawnerEncounter(
                    mode,
                    saved.first(),
                    saved.second(),
                    saved.chance(),
                    saved.autoBattle(),
                    saved.wild(),
                    saved.scheduler(),
                    saved.prelude()
            );
        }
        // POKEMON forces autoBattle to false and takes only the species rows from the form.
        if (mode == NpcSpawnerEncounter.Mode.POKEMON) {
            return new NpcSpawnerEncounter(
                    mode,
                    saved.first(),
                    saved.second(),
                    saved.chance(),
                    false,
                    buildSpecies(),
                    saved.scheduler(),
                    saved.prelude()
            );
        }
        // Corners are parsed only from this point on, so invalid coordinates fail every remaining
        // mode.
        class_2338 a = first.position().method_10059(origin);
        class_2338 b = second.position().method_10059(origin);
        // In WILD mode an intro scene of "@inherit" is stored as empty. Every other mode keeps the
        // text as typed.
        NpcSpawnerEncounter.Prelude prelude = new NpcSpawnerEncounter.Prelude(
                presentation,
                mode == NpcSpawnerEncounter.Mode.WILD && "@inherit".equals(introScene)
                        ? ""
                        : introScene
        );
        // A hidden trainer takes its corners, stripped scheduler and prelude from the form, and
        // keeps the saved chance, autoBattle and wild list.
        if (mode == NpcSpawnerEncounter.Mode.HIDDEN_TRAINER) {
            return new NpcSpawnerEncounter(
                    mode,
                    a,
                    b,
                    saved.chance(),
                    saved.autoBattle(),
                    saved.wild(),
                    scheduler.strip(),
                    prelude
            );
        }
        // Any remaining mode parses chance, sets autoBattle to true, and requires at least one
        // valid species row.
        try {
            return new NpcSpawnerEncounter(
                    mode,
                    a,
                    b,
                    Integer.parseInt(chance.strip()),
                    true,
                    buildSpecies(),
                    saved.scheduler(),
                    prelude
            );
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException("dochi.npc_spawner.encounter.invalid_settings", invalid);
        }
    }

    /**
     * Blank rows are skipped, and names without a colon get the "cobblemon:" namespace, so
     * "pikachu" becomes "cobblemon:pikachu". NumberFormatException is a subclass of
     * IllegalArgumentException, so bad levels or weights are reported under the same invalid_wild
     * key.
     */
    private List<NpcSpawnerEncounter.WildEntry> buildSpecies() {
        List<NpcSpawnerEncounter.WildEntry> wild = new ArrayList<>();
        for (Row row : rows) {
            if (row.species.isBlank()) continue;
            String species = row.species.strip();
            if (!species.contains(":")) {
                species = "cobblemon:" + species;
            }
            try {
                wild.add(new NpcSpawnerEncounter.WildEntry(
                        class_2960.method_12829(species),
                        Integer.parseInt(row.min.strip()),
                        Integer.parseInt(row.max.strip()),
                        Integer.parseInt(row.weight.strip())));
            } catch (IllegalArgumentException invalid) {
                throw new IllegalArgumentException("dochi.npc_spawner.encounter.invalid_wild", invalid);
            }
        }
        // Throws invalid_wild when every row was blank, because the encounter needs at least one
        // entry.
        if (wild.isEmpty()) {
            throw new IllegalArgumentException("dochi.npc_spawner.encounter.invalid_wild");
        }
        return wild;
    }

    @Environment(EnvType.CLIENT)
    static final class Corner {
        String x;
        String y;
        String z;

        void set(class_2338 position) {
            x = Integer.toString(position.method_10263());
            y = Integer.toString(position.method_10264());
            z = Integer.toString(position.method_10260());
        }

        class_2338 position() {
            try {
                return new class_2338(
                        Integer.parseInt(x.strip()),
                        Integer.parseInt(y.strip()),
                        Integer.parseInt(z.strip())
                );
            } catch (NumberFormatException invalid) {
                throw new IllegalArgumentException("dochi.npc_spawner.encounter.invalid_coordinates", invalid);
            }
        }
    }

    @Environment(EnvType.CLIENT)
    static final class Row {
        String species = "";
        String min = "2";
        String max = "5";
        String weight = "10";

        Row() {
        }

        Row(NpcSpawnerEncounter.WildEntry entry) {
            species = entry.species().toString();
            min = Integer.toString(entry.minLevel());
            max = Integer.toString(entry.maxLevel());
            weight = Integer.toString(entry.weight());
        }
    }
}
