// Stand-in for Cobblemon's Moves: the move registry, filled by register/load from move JSON.
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.api.moves.categories.DamageCategories;
import com.cobblemon.mod.common.api.moves.categories.DamageCategory;
import com.cobblemon.mod.common.api.types.ElementalTypes;
import com.cobblemon.mod.common.battles.MoveTarget;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class Moves {
    private static final Map<String, MoveTemplate> MOVES = new LinkedHashMap<>();

    private Moves() {
    }

    public static void register(MoveTemplate template) {
        MOVES.put(normalize(template.getName()), template);
    }

    public static void clear() {
        MOVES.clear();
    }

    /**
     * Registers the moves in a JSON object or array of objects with the keys name, num, type,
     * category, power, accuracy (-1 or true for never-miss), pp, priority and target.
     */
    public static void load(JsonElement json) {
        if (json == null) return;
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(Moves::load);
            return;
        }
        JsonObject o = json.getAsJsonObject();
        String name = normalize(o.get("name").getAsString());
        DamageCategory category = DamageCategories.INSTANCE.getOrNull(string(o, "category", "status"));
        double accuracy = !o.has("accuracy") ? -1
                : o.get("accuracy").getAsJsonPrimitive().isBoolean() ? -1 : o.get("accuracy").getAsDouble();
        register(new MoveTemplate(name, o.has("num") ? o.get("num").getAsInt() : 0,
                ElementalTypes.get(string(o, "type", "normal")),
                category == null ? DamageCategories.INSTANCE.getSTATUS() : category,
                o.has("power") ? o.get("power").getAsDouble() : 0, accuracy,
                o.has("pp") ? o.get("pp").getAsInt() : 5,
                o.has("priority") ? o.get("priority").getAsInt() : 0,
                MoveTarget.fromName(string(o, "target", "normal"))));
        if (o.has("critRatio")) getByName(name).setCritRatio(o.get("critRatio").getAsDouble());
    }

    private static String string(JsonObject o, String key, String fallback) {
        return o.has(key) ? o.get(key).getAsString() : fallback;
    }

    /** Showdown ids: lower case, letters and digits only ("Vine Whip" is "vinewhip"). */
    private static String normalize(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    public static MoveTemplate getByName(String name) {
        return name == null ? null : MOVES.get(normalize(name));
    }

    /** Like getByName, but an unknown name gives a powerless typeless placeholder. */
    public static MoveTemplate getByNameOrDummy(String name) {
        MoveTemplate found = getByName(name);
        return found != null ? found : new MoveTemplate(name == null ? "" : normalize(name), -1, null,
                DamageCategories.INSTANCE.getSTATUS(), 0, -1, 0, 0, MoveTarget.normal);
    }

    public static Collection<MoveTemplate> all() {
        return Collections.unmodifiableCollection(MOVES.values());
    }

    public static int count() {
        return MOVES.size();
    }
}
