/*
 * Checks a Bedrock geometry JSON string and returns new JSON built only from fields that passed
 * the checks. read walks the bones in order, recording parents, checking the rig bones' pivots and
 * rotations, and rebuilding each bone's cubes through cube. It then verifies the parent graph
 * before writing a fixed header. vector, number and name check single values, and every failed
 * check goes through require.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Validates a user-authored Bedrock model and rebuilds it from the accepted fields only.
// The rig bones keep fixed parents and pivots; other bones may add cubes within the limits.
public final class PokeBallGeometry {
    /**
     * This limit is compared with the string's char count.
     */
    public static final int MAX_FILE_BYTES = 64 * 1024;
    private static final int MAX_MODEL_LENGTH = 4096;
    public static final List<String> RIG = List.of("poke_ball", "ball", "bottom", "lid");
    /**
     * Entries line up with RIG by index, so lid's pivot is (0, 4, 4).
     */
    private static final List<List<Integer>> PIVOTS = List.of(List.of(0, 0, 0),
            List.of(0, 4, 0), List.of(0, 0, 0), List.of(0, 4, 4));

    private PokeBallGeometry() {}

    public static String read(String input) {
        require(input != null && input.length() <= MAX_FILE_BYTES);
        var root = JsonParser.parseString(input).getAsJsonObject();
        // The size limit is checked above, before any potentially expensive JSON construction.
        var geometries = root.getAsJsonArray("minecraft:geometry");
        // Exactly one geometry entry is accepted.
        require(geometries != null && geometries.size() == 1);
        var geometry = geometries.get(0).getAsJsonObject();
        var description = geometry.getAsJsonObject("description");
        // Only the 64x32 atlas is accepted.
        require(description != null
                && number(description.get("texture_width"), 64, 64) == 64
                && number(description.get("texture_height"), 32, 32) == 32);

        var source = geometry.getAsJsonArray("bones");
        // A model has 4 to 24 bones: at least one for each rig name.
        require(source != null && source.size() >= RIG.size() && source.size() <= 24);
        var parents = new HashMap<String, String>();
        var bones = new JsonArray();
        var cubes = 0;
        for (var entry : source) {
            var bone = entry.getAsJsonObject();
            require(!bone.has("poly_mesh") && !bone.has("texture_meshes"));
            var name = name(bone, "name");
            var parent = bone.has("parent") ? name(bone, "parent") : "";
            // Parent values are never null ("" marks no parent), so a non-null return means the
            // name is a duplicate.
            require(parents.putIfAbsent(name, parent) == null);

            var clean = new JsonObject();
            clean.addProperty("name", name);
            if (!parent.isEmpty()) clean.addProperty("parent", parent);
            // A missing pivot or rotation counts as (0, 0, 0).
            var pivot = bone.has("pivot") ? vector(bone.get("pivot"), 3, -32, 32, false) : zero();
            var rotation = bone.has("rotation") ? vector(bone.get("rotation"), 3, -360, 360, false)
                    : zero();
            clean.add("pivot", pivot);
            int rig = RIG.indexOf(name);
            if (rig >= 0) {
                // The rig forms a fixed chain: poke_ball is the root, ball sits under poke_ball,
                // bottom under ball, and lid under bottom. Rig bones may not rotate.
                require(parent.equals(rig == 0 ? "" : RIG.get(rig - 1)));
                for (var i = 0; i < 3; i++) require(pivot.get(i).getAsDouble() == PIVOTS.get(rig).get(i)
                        && rotation.get(i).getAsDouble() == 0.0);
            }
            // vector stores whole numbers as ints, so [0.0, 0, 0] equals zero() and no rotation is
            // written.
            if (!rotation.equals(zero())) clean.add("rotation", rotation);

            var source_cubes = bone.getAsJsonArray("cubes");
            if (source_cubes != null && !source_cubes.isEmpty()) {
                cubes += source_cubes.size();
                // The cap of 48 cubes is a running total over all bones, checked before the new
                // cubes are validated.
                require(cubes <= 48);
                var validated = new JsonArray();
                for (var cube : source_cubes) validated.add(cube(cube.getAsJsonObject(), bone));
                clean.add("cubes", validated);
            }
            bones.add(clean);
        }
        require(cubes > 0 && parents.keySet().containsAll(RIG));
        parents.keySet().forEach(bone -> {
            // Every bone must descend from the rig root and cannot be part of a cycle.
            var seen = new HashSet<String>();
            var current = bone;
            // Example: a bone "gem" with parent "lid" walks gem, lid, bottom, ball and stops at
            // poke_ball. A bone whose parent was never declared, or one with an empty parent other
            // than the root, fails containsKey.
            while (!current.equals(RIG.getFirst())) {
                require(seen.add(current) && parents.containsKey(current));
                current = parents.get(current);
            }
        });

        var header = new JsonObject();
        // The identifier and atlas size are fixed whatever the input declared.
        header.addProperty("identifier", "geometry.dce_ball");
        header.addProperty("texture_width", 64);
        header.addProperty("texture_height", 32);
        var cleanGeometry = new JsonObject();
        cleanGeometry.add("description", header);
        cleanGeometry.add("bones", bones);
        var output = new JsonArray();
        output.add(cleanGeometry);
        var cleanRoot = new JsonObject();
        cleanRoot.addProperty("format_version", "1.12.0");
        cleanRoot.add("minecraft:geometry", output);
        var result = cleanRoot.toString();
        // The output is capped at 4096 chars, so input under the 64K limit can still be rejected
        // once rebuilt.
        require(result.length() <= MAX_MODEL_LENGTH);
        return result;
    }

    private static JsonObject cube(JsonObject cube, JsonObject bone) {
        var clean = new JsonObject();
        // Origin, size and uv are required. uv must be whole numbers, and v must stay below 32 to
        // fit the 32-pixel-high atlas.
        clean.add("origin", vector(cube.get("origin"), 3, -32, 32, false));
        clean.add("size", vector(cube.get("size"), 3, 0, 32, false));
        clean.add("uv", vector(cube.get("uv"), 2, 0, 63, true));
        require(clean.getAsJsonArray("uv").get(1).getAsInt() < 32);
        if (cube.has("pivot")) clean.add("pivot", vector(cube.get("pivot"), 3, -32, 32, false));
        if (cube.has("rotation")) clean.add("rotation", vector(cube.get("rotation"), 3, -360, 360, false));
        // A cube without its own inflate or mirror takes the bone's value. Bone-level values are
        // otherwise not copied.
        var inflate = cube.has("inflate") ? cube.get("inflate") : bone.get("inflate");
        if (inflate != null) clean.addProperty("inflate", number(inflate, -2, 2));
        var mirror = cube.has("mirror") ? cube.get("mirror") : bone.get("mirror");
        if (mirror != null) {
            require(mirror.isJsonPrimitive() && mirror.getAsJsonPrimitive().isBoolean());
            clean.addProperty("mirror", mirror.getAsBoolean());
        }
        return clean;
    }

    private static JsonArray zero() {
        var result = new JsonArray();
        for (var i = 0; i < 3; i++) result.add(0);
        return result;
    }

    private static JsonArray vector(JsonElement value, int size, double min, double max,
                                    boolean integer) {
        // The array must have exactly size numbers. Fractional values are stored as floats, so
        // their precision drops from double.
        require(value != null && value.isJsonArray() && value.getAsJsonArray().size() == size);
        var result = new JsonArray();
        for (var component : value.getAsJsonArray()) {
            var n = number(component, min, max);
            require(!integer || n == Math.rint(n));
            if (n == Math.rint(n)) result.add((int) n);
            else result.add((float) n);
        }
        return result;
    }

    private static double number(JsonElement value, double min, double max) {
        // Excludes strings, true/false, objects, and every other non-numeric JSON primitive.
        require(value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber());
        var number = value.getAsDouble();
        // Infinity and NaN are refused, along with anything outside min to max.
        require(Double.isFinite(number) && number >= min && number <= max);
        return number;
    }

    private static String name(JsonObject bone, String key) {
        var value = bone.get(key);
        // Names must be real JSON strings.
        require(value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString());
        var name = value.getAsString();
        // The internal_locator__ prefix is refused even though it matches the pattern.
        require(name.matches("[A-Za-z0-9_ .-]{1,40}") && !name.startsWith("internal_locator__"));
        return name;
    }

    private static void require(boolean condition) {
        // Every failure gives the same message, so the cause is not reported.
        if (!condition) throw new IllegalArgumentException("invalid Poké Ball Bedrock geometry");
    }
}
