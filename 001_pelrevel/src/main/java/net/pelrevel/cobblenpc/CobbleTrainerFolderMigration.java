/*
 * Moves JSON files whose top-level "battleType" is "pokemon" (any case) out of a Cobblemon
 * "trainers" folder into a sibling "pokemon_itself" folder, keeping their relative paths. migrate
 * scans up to four levels deep, sorts the matches and hands each to migrateOne. migrateOne first
 * copies the file into a per-run backup folder, then moves it, or deletes it when an identical
 * file already sits at the target. Afterwards empty subfolders of "trainers" are removed. An I/O
 * failure on one file is logged and does not stop the others.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

final class CobbleTrainerFolderMigration {
    private static final String LEGACY_SAMPLE_PREFIX = "samples/pokemon_itself/";

    private CobbleTrainerFolderMigration() {
    }

    static void migrate(Path cobblemonRoot) {
        if (cobblemonRoot == null) return;
        Path safeRoot = cobblemonRoot.toAbsolutePath().normalize();
        Path trainerRoot = safeRoot.resolve("trainers").normalize();
        Path pokemonRoot = safeRoot.resolve("pokemon_itself").normalize();
        // Both resolved folders must stay inside the normalized root; a missing trainers folder
        // means there is nothing to migrate.
        if (!trainerRoot.startsWith(safeRoot) || !pokemonRoot.startsWith(safeRoot)
                || !Files.isDirectory(trainerRoot)) return;
        List<Path> legacyFiles;
        try (Stream<Path> stream = Files.walk(trainerRoot, 4)) {
            legacyFiles = stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .filter(CobbleTrainerFolderMigration::isPokemonItselfJson)
                    .sorted().toList();
        } catch (IOException exception) {
            CobbleNpcMod.LOGGER.warn("Could not scan legacy Cobblemon trainer JSON folder {}", trainerRoot, exception);
            return;
        }
        if (legacyFiles.isEmpty()) return;
        Path backupRoot = safeRoot.resolve("_migration_backups")
                .resolve("trainer_pokemon_split_" + System.currentTimeMillis()).normalize();
        for (Path source : legacyFiles)
            migrateOne(trainerRoot, pokemonRoot, backupRoot, source);
        removeEmptyDirectories(trainerRoot);
    }

    private static void migrateOne(Path trainerRoot, Path pokemonRoot, Path backupRoot, Path source) {
        try {
            Path relative = trainerRoot.relativize(source.toAbsolutePath().normalize());
            String normalized = relative.toString().replace('\\', '/');
            // Backslashes were turned into slashes so this prefix check also matches Windows
            // paths. Example: "samples/pokemon_itself/a/b.json" becomes "samples/a/b.json"; any
            // other relative path is kept unchanged.
            String targetRelative = normalized.startsWith(LEGACY_SAMPLE_PREFIX)
                    ? "samples/" + normalized.substring(LEGACY_SAMPLE_PREFIX.length()) : normalized;
            Path target = pokemonRoot.resolve(targetRelative).normalize();
            Path backup = backupRoot.resolve(relative).normalize();
            // Rejects ".." segments that would place the target or backup outside their roots.
            if (!target.startsWith(pokemonRoot) || !backup.startsWith(backupRoot))
                throw new IOException("migration path escaped its root");
            Files.createDirectories(backup.getParent());
            // The backup is made before the source is touched. Without REPLACE_EXISTING this copy
            // fails if the backup already exists, which skips the file.
            Files.copy(source, backup, StandardCopyOption.COPY_ATTRIBUTES);
            Files.createDirectories(target.getParent());
            if (Files.exists(target)) {
                // A result of -1 means the two files are byte-identical, so the source is only a
                // duplicate and is deleted. Otherwise a free numbered name is chosen.
                if (Files.mismatch(source, target) == -1L) {
                    Files.delete(source);
                    CobbleNpcMod.LOGGER.info("Removed duplicate legacy Pokemon-itself JSON {}", source);
                    return;
                }
                target = uniqueTarget(target);
            }
            Files.move(source, target);
            CobbleNpcMod.LOGGER.info("Moved legacy Pokemon-itself JSON {} to {}", source, target);
        } catch (IOException exception) {
            CobbleNpcMod.LOGGER.warn("Could not migrate legacy Pokemon-itself JSON {}", source, exception);
        }
    }

    private static boolean isPokemonItselfJson(Path path) {
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) return false;
            JsonObject root = parsed.getAsJsonObject();
            // getAsString throws for object or array values; that exception is caught below, so
            // such files, along with unreadable or malformed ones, stay in trainers.
            return root.has("battleType") && "pokemon".equalsIgnoreCase(root.get("battleType").getAsString());
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private static Path uniqueTarget(Path target) throws IOException {
        String fileName = target.getFileName().toString();
        // Example: "Eevee.json" gives base "Eevee" and suffix ".json", so the candidates run from
        // "Eevee_migrated_1.json" to "Eevee_migrated_999.json". A name without ".json" gets the
        // number appended at its end.
        int extension = fileName.toLowerCase(Locale.ROOT).endsWith(".json") ? fileName.length() - 5 : fileName.length();
        String base = fileName.substring(0, extension), suffix = fileName.substring(extension);
        for (int index = 1; index <= 999; index++) {
            Path candidate = target.resolveSibling(base + "_migrated_" + index + suffix);
            if (!Files.exists(candidate)) return candidate;
        }
        // migrateOne logs this and leaves the source in place, although its backup has already
        // been written.
        throw new IOException("no free migration target for " + target);
    }

    private static void removeEmptyDirectories(Path trainerRoot) {
        try (Stream<Path> stream = Files.walk(trainerRoot, 4)) {
            // Deepest first; non-empty directories fail to delete and are left in place.
            for (Path directory : stream.filter(Files::isDirectory).sorted(Comparator.reverseOrder()).toList())
                if (!directory.equals(trainerRoot)) {
                    // The trainers folder itself is skipped so it remains even when empty.
                    try {
                        Files.delete(directory);
                    } catch (IOException ignored) {
                    }
                }
        } catch (IOException ignored) {
        }
    }
}
