/*
 * Reads battle presentation JSON from the editor's cobblemon/battle_presentations folder. load
 * always yields data: it picks a preset when no path is given, cleans the path, and falls back to
 * the battle type's defaults when a file is missing, outside the folder, over 4 MiB, unreadable,
 * unparseable or marked during-battle. loadDuringBattle is the strict counterpart: it accepts only
 * during-battle data that fits playback and returns null otherwise. Both read at most 4 MiB plus
 * one byte.
 */
package net.pelrevel.cobblenpc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.pelrevel.dce.core.DochiEditorPaths;

final class BattlePresentationRepository {
    private BattlePresentationRepository() {
    }

    static BattlePresentationData load(String relative, String battleType) {
        // "pvp" and "pokemon" pick their own preset, and any other type, including null, gets the
        // trainer preset.
        String fallback = "pvp".equals(battleType) ? "presets/vs_pvp.json"
                : "pokemon".equals(battleType) ? "presets/vs_pokemon.json" : "presets/vs_trainer.json";
        String safePath = sanitize(relative == null || relative.isBlank() ? fallback : relative);
        Path root = DochiEditorPaths.editorRoot().resolve("cobblemon")
                .resolve("battle_presentations").toAbsolutePath().normalize();
        try {
            // normalize collapses ".." segments, so the startsWith check below catches paths that
            // climb out of root.
            Path file = root.resolve(safePath).normalize();
            // Names matching default_legacy_1, alone or with one of the listed suffixes, are
            // served from presets/default_legacy.json, but only when the requested file does not
            // exist.
            if (file.startsWith(root) && !Files.isRegularFile(file)
                    && safePath.matches("presets/default_legacy_1(?:_(?:trainer|pokemon|custom|trainer_impact|wild_impact))?\\.json")) {
                file = root.resolve("presets/default_legacy.json");
            }
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                return BattlePresentationData.defaults(battleType);
            }
            int maxBytes = 4 * 1024 * 1024;
            // The size check rejects big files early. Reading at most maxBytes + 1 then still
            // catches a file that grew after the check.
            if (Files.size(file) > maxBytes) {
                throw new IOException("presentation file too large");
            }
            byte[] bytes;
            try (InputStream input = Files.newInputStream(file)) {
                bytes = input.readNBytes(maxBytes + 1);
            }
            if (bytes.length > maxBytes) {
                throw new IOException("presentation file too large");
            }
            BattlePresentationData data = BattlePresentationData.fromJson(
                    new String(bytes, StandardCharsets.UTF_8));
            // During-battle presentations are not valid here and yield the defaults instead.
            return data.duringBattle() ? BattlePresentationData.defaults(battleType) : data;
        } catch (IOException | RuntimeException exception) {
            // The sanitized path is logged, not the raw argument.
            CobbleNpcMod.LOGGER.warn("Could not load battle presentation {}", safePath, exception);
            return BattlePresentationData.defaults(battleType);
        }
    }

    static BattlePresentationData loadDuringBattle(String relative) {
        if (relative == null || relative.isBlank()) {
            return null;
        }
        // relative is used as given here, without sanitize.
        Path root = DochiEditorPaths.editorRoot()
                .resolve("cobblemon/battle_presentations").toAbsolutePath().normalize();
        try {
            Path file = root.resolve(relative).normalize();
            // toRealPath resolves symbolic links, so a link inside root that points outside it
            // fails even though the lexical check passes.
            if (!file.startsWith(root) || !Files.isRegularFile(file)
                    || !file.toRealPath().startsWith(root.toRealPath())) {
                return null;
            }
            int maxBytes = 4 * 1024 * 1024;
            byte[] bytes;
            try (InputStream input = Files.newInputStream(file)) {
                bytes = input.readNBytes(maxBytes + 1);
            }
            if (bytes.length > maxBytes) {
                return null;
            }
            BattlePresentationData data = BattlePresentationData.fromJson(
                    new String(bytes, StandardCharsets.UTF_8));
            if (data.duringBattle() && data.fitsPlayback()) {
                return data;
            }
            CobbleNpcMod.LOGGER.warn("Trainer sendout binding requires a during_battle presentation: {}", relative);
            return null;
        } catch (IOException | RuntimeException exception) {
            CobbleNpcMod.LOGGER.warn("Could not load trainer sendout presentation {}",
                    relative, exception);
            return null;
        }
    }

    /**
     * Backslashes become slashes, each run of characters outside letters, digits, dot, underscore,
     * slash and hyphen becomes one underscore, leading slashes are dropped, and ".json" is
     * appended unless already present in any case. For example, " \presets\my file " becomes
     * "presets/my_file.json". Dots pass through, so the containment check in load still matters.
     */
    private static String sanitize(String raw) {
        String value = raw == null ? "" : raw.trim().replace('\\', '/')
                .replaceAll("[^A-Za-z0-9._/-]+", "_");
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        return value.toLowerCase().endsWith(".json") ? value : value + ".json";
    }
}
