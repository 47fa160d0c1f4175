// Stand-in for Cobblemon's Natures: the registry of the 25 natures, looked up by id.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.Nature;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.resources.ResourceLocation;

public final class Natures {
    private static final Map<String, Nature> NATURES = new LinkedHashMap<>();

    static {
        // Rows are raised stats, columns lowered stats, in the order Atk, Def, SpA, SpD, Spe.
        String[][] names = {
                {"hardy", "lonely", "adamant", "naughty", "brave"},
                {"bold", "docile", "impish", "lax", "relaxed"},
                {"modest", "mild", "bashful", "rash", "quiet"},
                {"calm", "gentle", "careful", "quirky", "sassy"},
                {"timid", "hasty", "jolly", "naive", "serious"}};
        Stats[] order = {Stats.ATTACK, Stats.DEFENCE, Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED};
        for (int up = 0; up < 5; up++) {
            for (int down = 0; down < 5; down++) {
                String name = names[up][down];
                // Each diagonal entry (hardy, docile, bashful, quirky, serious) is registered here
                // with the same stat both raised and lowered. Cobblemon instead registers its five
                // neutral natures with no raised or lowered stat (null).
                register(new Nature(ResourceLocation.fromNamespaceAndPath("cobblemon", name),
                        "cobblemon.nature." + name, order[up], order[down]));
            }
        }
    }

    private Natures() {
    }

    public static void register(Nature nature) {
        NATURES.put(nature.getName().toString(), nature);
    }

    /** Accepts "adamant" or "cobblemon:adamant"; null when unknown. */
    public static Nature getNature(String id) {
        if (id == null || id.isBlank()) return null;
        String key = id.trim().toLowerCase(Locale.ROOT);
        return NATURES.get(key.contains(":") ? key : "cobblemon:" + key);
    }

    public static Nature getNature(ResourceLocation id) {
        return id == null ? null : NATURES.get(id.toString());
    }

    public static Collection<Nature> all() {
        return Collections.unmodifiableCollection(NATURES.values());
    }

    public static Nature getRandomNature() {
        List<Nature> list = List.copyOf(NATURES.values());
        return list.get(ThreadLocalRandom.current().nextInt(list.size()));
    }
}
