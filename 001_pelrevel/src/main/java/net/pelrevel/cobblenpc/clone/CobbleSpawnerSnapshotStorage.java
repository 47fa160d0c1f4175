package net.pelrevel.cobblenpc.clone;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.DochiEditorPaths;

/**
 * Private copies of Soul Stones a spawner was given. Each belongs to exactly one spawner source
 * and is deleted with it, so they live apart from the library (which players manage) under
 * config/dochi_rpg_maker/cobblemon/spawner_snapshots/&lt;id&gt;.json. The id is the template name.
 */
public final class CobbleSpawnerSnapshotStorage {
    private static final String FOLDER = "cobblemon/spawner_snapshots";

    private CobbleSpawnerSnapshotStorage() {
    }

    /** Returns the id the spawner source keeps. */
    public static String save(CobbleCloneTemplate template) throws IOException {
        String id = template.name();
        CobbleCloneStorage.write(file(id), CobbleCloneCodec.encode(template));
        return id;
    }

    public static CobbleCloneTemplate load(String snapshotId) throws IOException {
        Path file = file(snapshotId);
        if (!Files.isRegularFile(file)) throw new NoSuchFileException(snapshotId);
        return CobbleCloneCodec.decode(Files.readString(file, StandardCharsets.UTF_8));
    }

    /**
     * Called when a spawner drops its source; a snapshot that is already gone, or cannot be
     * removed, is only logged, since the spawner change itself must still go through.
     */
    public static void delete(String snapshotId) {
        try {
            Files.deleteIfExists(file(snapshotId));
        } catch (IOException | IllegalArgumentException failure) {
            CobbleNpcMod.LOGGER.warn("Could not delete spawner snapshot {}: {}", snapshotId, failure.getMessage());
        }
    }

    /** Ids are clean single names, so a snapshot can never point outside its folder. */
    private static Path file(String snapshotId) {
        String id = snapshotId == null ? "" : snapshotId.strip();
        if (id.isBlank() || !id.equals(CobbleCloneStorage.cleanName(id))) {
            throw new IllegalArgumentException("clone.error.invalid");
        }
        return DochiEditorPaths.editorRoot().resolve(FOLDER).resolve(id + ".json");
    }
}
