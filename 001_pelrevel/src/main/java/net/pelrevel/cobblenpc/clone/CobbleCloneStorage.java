package net.pelrevel.cobblenpc.clone;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.DochiEditorPaths;

/**
 * The clone library: one JSON file per clone under
 * config/dochi_rpg_maker/cobblemon/entity_clones/&lt;kind&gt;/&lt;name&gt;.json, so the clone id
 * "&lt;kind&gt;/&lt;name&gt;" is also its relative path. The core NPC spawner reads this folder as
 * its legacy library, so saved clones are also spawner sources. Server thread only.
 */
public final class CobbleCloneStorage {
    private static final String FOLDER = "cobblemon/entity_clones";
    private static final String FALLBACK_NAME = "npc_clone";

    private CobbleCloneStorage() {
    }

    static Path root() {
        return DochiEditorPaths.editorRoot().resolve(FOLDER);
    }

    /**
     * Makes a typed name file-safe the same way the library screen does, so the screen can tell
     * before saving whether a name will overwrite an existing clone: lower case, runs of other
     * characters become '_', no leading or trailing '.', '_' or '-'; nothing left gives "npc_clone".
     */
    public static String cleanName(String value) {
        if (value == null || value.isBlank()) return FALLBACK_NAME;
        String safe = value.strip().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "_");
        safe = safe.replaceAll("^[._-]+|[._-]+$", "");
        return safe.isBlank() ? FALLBACK_NAME : safe;
    }

    /**
     * Every readable clone's summary, sorted by id. Files that fail to parse are logged and left
     * out, so one damaged clone does not hide the library.
     */
    public static List<CobbleCloneSummary> list() throws IOException {
        List<CobbleCloneSummary> result = new ArrayList<>();
        for (CobbleCloneKind kind : CobbleCloneKind.values()) {
            Path folder = root().resolve(kind.id());
            if (!Files.isDirectory(folder)) continue;
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : files.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().endsWith(".json")).toList()) {
                    try {
                        CobbleCloneSummary summary = CobbleCloneCodec.summaryFromJson(
                                Files.readString(file, StandardCharsets.UTF_8));
                        // A file renamed by hand still lists under the id its location gives.
                        String name = file.getFileName().toString();
                        name = name.substring(0, name.length() - ".json".length());
                        if (summary.kind() == kind && summary.name().equals(name)) result.add(summary);
                        else CobbleNpcMod.LOGGER.warn("Skipping clone file {} whose header names {}", file, summary.cloneId());
                    } catch (IOException | IllegalArgumentException invalid) {
                        CobbleNpcMod.LOGGER.warn("Skipping unreadable clone file {}: {}", file, invalid.getMessage());
                    }
                }
            }
        }
        result.sort(Comparator.comparing(CobbleCloneSummary::cloneId));
        return List.copyOf(result);
    }

    /** Throws NoSuchFileException for a missing clone and IllegalArgumentException for a bad id or file. */
    public static CobbleCloneTemplate load(String cloneId) throws IOException {
        Path file = file(cloneId);
        if (!Files.isRegularFile(file)) throw new NoSuchFileException(cloneId);
        return CobbleCloneCodec.decode(Files.readString(file, StandardCharsets.UTF_8));
    }

    /**
     * Writes through a temporary file. An existing clone of the same id is only replaced with
     * overwrite, otherwise FileAlreadyExistsException.
     */
    public static CobbleCloneSummary save(CobbleCloneTemplate template, boolean overwrite) throws IOException {
        Path file = file(template.cloneId());
        if (!overwrite && Files.exists(file)) throw new FileAlreadyExistsException(template.cloneId());
        write(file, CobbleCloneCodec.encode(template));
        return template.summary();
    }

    /** False when no such clone exists. */
    public static boolean delete(String cloneId) throws IOException {
        return Files.deleteIfExists(file(cloneId));
    }

    /**
     * The id must be "&lt;kind&gt;/&lt;name&gt;" with a known kind and a name that is already clean,
     * which keeps every id inside its kind folder.
     */
    private static Path file(String cloneId) {
        String id = cloneId == null ? "" : cloneId.strip();
        int slash = id.indexOf('/');
        if (slash <= 0) throw new IllegalArgumentException("clone.error.invalid");
        CobbleCloneKind kind = CobbleCloneKind.parse(id.substring(0, slash))
                .orElseThrow(() -> new IllegalArgumentException("clone.error.invalid"));
        String name = id.substring(slash + 1);
        if (name.isBlank() || !name.equals(cleanName(name))) throw new IllegalArgumentException("clone.error.invalid");
        return root().resolve(kind.id()).resolve(name + ".json");
    }

    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, text, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
