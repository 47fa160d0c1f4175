/*
 * Stores a spawner's encounter as a pretty-printed JSON file under the world save, keyed by
 * dimension and block position. read finds the file through file, parses it and hands the object
 * to fromJson; write builds the object with toJson and moves a temporary file into place. The two
 * position methods turn a BlockPos into a three-number array and back. Because read and write
 * resolve the same path, a spawner reads back what it last wrote.
 */
package net.pelrevel.dce.core.spawner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Keeps a spawner's encounter as a JSON file in the world folder, one file per block position,
 * so an encounter can be read and edited outside the game. The block entity only remembers that
 * the file exists and reads it again after loading.
 */
public final class NpcSpawnerEncounterJson {
    /**
     * HTML escaping is off, so characters such as < or & stay literal and a hand-edited file stays
     * readable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private NpcSpawnerEncounterJson() {
    }

    /** Null when the spawner has no file; a file that does not parse or validate throws. */
    public static NpcSpawnerEncounter read(ServerLevel level, BlockPos pos) throws IOException {
        Path file = file(level, pos);
        if (!Files.isRegularFile(file)) return null;
        // Invalid UTF-8 fails here as an IOException, but malformed JSON makes Gson throw its
        // unchecked JsonSyntaxException instead.
        JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
        if (!parsed.isJsonObject()) throw new IOException("Spawner encounter JSON is not an object: " + file);
        return fromJson(parsed.getAsJsonObject());
    }

    /** Written through a temporary file, so a reader never sees half a file. */
    public static void write(ServerLevel level, BlockPos pos, NpcSpawnerEncounter encounter) throws IOException {
        Path file = file(level, pos);
        Files.createDirectories(file.getParent());
        // The temporary file sits in the same folder, so the move below stays on one file system.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(toJson(encounter)), StandardCharsets.UTF_8);
        // Where the file system cannot rename atomically, this throws
        // AtomicMoveNotSupportedException instead of copying.
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Every key is written, so a file saved here never depends on the defaults that fromJson fills
     * in.
     */
    static JsonObject toJson(NpcSpawnerEncounter encounter) {
        JsonObject root = new JsonObject();
        // Locale.ROOT keeps the case change independent of the server's locale, so WILD is always
        // written as wild.
        root.addProperty("mode", encounter.mode().name().toLowerCase(java.util.Locale.ROOT));
        root.add("first", position(encounter.first()));
        root.add("second", position(encounter.second()));
        root.addProperty("chance", encounter.chance());
        root.addProperty("autoBattle", encounter.autoBattle());
        JsonArray wild = new JsonArray();
        for (NpcSpawnerEncounter.WildEntry entry : encounter.wild()) {
            JsonObject row = new JsonObject();
            row.addProperty("species", entry.species().toString());
            row.addProperty("minLevel", entry.minLevel());
            row.addProperty("maxLevel", entry.maxLevel());
            row.addProperty("weight", entry.weight());
            wild.add(row);
        }
        root.add("wild", wild);
        root.addProperty("scheduler", encounter.scheduler());
        JsonObject prelude = new JsonObject();
        prelude.addProperty("presentation", encounter.prelude().presentation());
        prelude.addProperty("introScene", encounter.prelude().introScene());
        root.add("prelude", prelude);
        return root;
    }

    /**
     * Missing keys take the values of NpcSpawnerEncounter.DEFAULT; wrong types throw
     * IllegalStateException or the record's IllegalArgumentException.
     */
    static NpcSpawnerEncounter fromJson(JsonObject root) {
        NpcSpawnerEncounter defaults = NpcSpawnerEncounter.DEFAULT;
        List<NpcSpawnerEncounter.WildEntry> wild = new ArrayList<>();
        // Without a "wild" key the list stays empty; it is not taken from DEFAULT.
        if (root.has("wild")) {
            for (JsonElement element : root.getAsJsonArray("wild")) {
                // Each row needs all four keys: a missing one makes get return null, and the
                // following call throws NullPointerException.
                JsonObject row = element.getAsJsonObject();
                wild.add(new NpcSpawnerEncounter.WildEntry(
                        ResourceLocation.tryParse(row.get("species").getAsString()),
                        row.get("minLevel").getAsInt(),
                        row.get("maxLevel").getAsInt(),
                        row.get("weight").getAsInt()));
            }
        }
        JsonObject prelude = root.has("prelude") ? root.getAsJsonObject("prelude") : null;
        // Not every missing key falls back to DEFAULT: a missing autoBattle reads as true, a
        // missing scheduler as "", and a prelude object without presentation or introScene gives
        // "" for that key.
        return new NpcSpawnerEncounter(
                root.has("mode") ? NpcSpawnerEncounter.Mode.parse(root.get("mode").getAsString()) : defaults.mode(),
                root.has("first") ? position(root.getAsJsonArray("first")) : defaults.first(),
                root.has("second") ? position(root.getAsJsonArray("second")) : defaults.second(),
                root.has("chance") ? root.get("chance").getAsInt() : defaults.chance(),
                !root.has("autoBattle") || root.get("autoBattle").getAsBoolean(),
                wild,
                root.has("scheduler") ? root.get("scheduler").getAsString() : "",
                prelude == null ? defaults.prelude() : new NpcSpawnerEncounter.Prelude(
                        prelude.has("presentation") ? prelude.get("presentation").getAsString() : "",
                        prelude.has("introScene") ? prelude.get("introScene").getAsString() : ""));
    }

    private static JsonArray position(BlockPos pos) {
        JsonArray array = new JsonArray();
        array.add(pos.getX());
        array.add(pos.getY());
        array.add(pos.getZ());
        return array;
    }

    private static BlockPos position(JsonArray array) {
        // The message is a translation key, in the same form as the keys the encounter runtime
        // returns.
        if (array.size() != 3) throw new IllegalArgumentException("dochi.npc_spawner.encounter.invalid_coordinates");
        // getAsInt takes the integer part of a fractional number, so [1.7, 64, 2] reads as (1, 64,
        // 2).
        return new BlockPos(array.get(0).getAsInt(), array.get(1).getAsInt(), array.get(2).getAsInt());
    }

    /**
     * One folder per dimension, named from its id, so spawners at the same position in two
     * dimensions keep separate files.
     */
    private static Path file(ServerLevel level, BlockPos pos) {
        // For the overworld, whose id is minecraft:overworld, and a spawner at (10, 64, -3), the
        // path ends in encounters/minecraft/overworld/10_64_-3.json.
        ResourceLocation dimension = level.dimension().location();
        return level.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("dochi_rpg_maker").resolve("npc_spawner").resolve("encounters")
                .resolve(dimension.getNamespace()).resolve(dimension.getPath())
                .resolve(pos.getX() + "_" + pos.getY() + "_" + pos.getZ() + ".json")
                .normalize();
    }
}
