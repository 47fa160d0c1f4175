// Stand-in for Cobblemon's PokemonSpecies: the species registry, filled from species JSON data.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/**
 * Species come from {@link #register}, {@link #load(ResourceLocation, JsonObject)} or
 * {@link #loadDataDirectory(Path)}. When the system property {@code cobblemon.data} names a
 * directory, it is loaded on first use.
 */
public final class PokemonSpecies {
    private static final Map<ResourceLocation, Species> SPECIES = new LinkedHashMap<>();
    private static boolean defaultsLoaded;

    private PokemonSpecies() {
    }

    private static synchronized Map<ResourceLocation, Species> species() {
        if (!defaultsLoaded) {
            defaultsLoaded = true;
            // In this stub, species come from a directory named by the cobblemon.data system
            // property on first use; Cobblemon itself fills this registry from data packs when
            // resources reload.
            String dir = System.getProperty("cobblemon.data");
            if (dir != null && !dir.isBlank() && Files.isDirectory(Path.of(dir))) loadDataDirectory(Path.of(dir));
        }
        return SPECIES;
    }

    public static synchronized void register(Species species) {
        species().put(species.getResourceIdentifier(), species);
    }

    public static synchronized void clear() {
        defaultsLoaded = true;
        SPECIES.clear();
    }

    public static Species load(ResourceLocation id, JsonObject json) {
        Species species = Species.fromJson(id, json);
        register(species);
        return species;
    }

    /**
     * Loads {@code moves/*.json} (see {@link Moves#load}) and then {@code species/**}{@code /*.json},
     * each species file named after its species path in the "cobblemon" namespace.
     */
    public static void loadDataDirectory(Path root) {
        for (Path file : jsonFiles(root.resolve("moves"))) Moves.load(read(file));
        for (Path file : jsonFiles(root.resolve("species"))) {
            String path = file.getFileName().toString().replaceFirst("\\.json$", "").toLowerCase(Locale.ROOT);
            load(ResourceLocation.fromNamespaceAndPath("cobblemon", path), read(file).getAsJsonObject());
        }
    }

    private static List<Path> jsonFiles(Path dir) {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(f -> f.toString().endsWith(".json")).sorted().toList();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private static JsonElement read(Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    public static synchronized Species getByIdentifier(ResourceLocation id) {
        return id == null ? null : species().get(id);
    }

    /** Looks up by path in the "cobblemon" namespace, then by species name, case-insensitively. */
    public static synchronized Species getByName(String name) {
        if (name == null) return null;
        String key = name.trim().toLowerCase(Locale.ROOT);
        Species byPath = species().get(ResourceLocation.fromNamespaceAndPath("cobblemon", key));
        if (byPath != null) return byPath;
        // This stub falls back to matching the species name or Showdown id; Cobblemon's getByName
        // only looks the name up as a path in the cobblemon namespace.
        for (Species species : species().values()) {
            if (species.getName().equalsIgnoreCase(key) || species.showdownId().equals(key)) return species;
        }
        return null;
    }

    public static synchronized Collection<Species> getSpecies() {
        return Collections.unmodifiableCollection(List.copyOf(species().values()));
    }

    public static synchronized Collection<Species> getImplemented() {
        return species().values().stream().filter(Species::getImplemented).toList();
    }

    public static Species random() {
        List<Species> all = List.copyOf(getImplemented());
        // This stub gives null when no species is implemented, while Cobblemon's random picks from
        // the implemented list and throws when it is empty.
        return all.isEmpty() ? null : all.get(java.util.concurrent.ThreadLocalRandom.current().nextInt(all.size()));
    }
}
