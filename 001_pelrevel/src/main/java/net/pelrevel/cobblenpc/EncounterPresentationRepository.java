/*
 * Stores encounter presentation settings in settings.json under the editor root. install creates
 * the directories and writes default settings only when the file is absent. load reads the file
 * back and falls back to default settings on any problem.
 */
package net.pelrevel.cobblenpc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.pelrevel.dce.core.DochiEditorPaths;

final class EncounterPresentationRepository {
    static void install() {
        Path file = DochiEditorPaths.editorRoot()
                .resolve("cobblemon/encounter_presentations")
                .resolve("settings.json");
        try {
            Files.createDirectories(file.getParent());
            // CREATE_NEW never overwrites: if the file appears between the check and the write,
            // the resulting exception is only logged.
            if (!Files.exists(file)) {
                Files.writeString(
                        file,
                        new EncounterPresentationSettings().toJson(),
                        StandardOpenOption.CREATE_NEW);
            }
        } catch (Exception error) {
            CobbleNpcMod.LOGGER.warn(
                    "Could not install encounter presentation defaults",
                    error);
        }
    }

    /**
     * A missing file returns defaults without a warning. A file over 1,048,576 bytes, or one that
     * fails to read or parse, returns defaults after a logged warning.
     */
    static EncounterPresentationSettings load() {
        Path file = DochiEditorPaths.editorRoot()
                .resolve("cobblemon/encounter_presentations")
                .resolve("settings.json");
        try {
            if (!Files.isRegularFile(file)) {
                return new EncounterPresentationSettings();
            }
            if (Files.size(file) > 1024L * 1024L) {
                throw new IllegalArgumentException("settings too large");
            }
            return EncounterPresentationSettings.fromJson(
                    Files.readString(file));
        } catch (Exception error) {
            CobbleNpcMod.LOGGER.warn(
                    "Could not read encounter presentation settings; leaving battle unchanged",
                    error);
            return new EncounterPresentationSettings();
        }
    }

    private EncounterPresentationRepository() {
    }
}
