package net.pelrevel.cobblenpc.badge;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.dce.core.DochiEditorPaths;

/**
 * The server's badge catalog: one JSON file, config/dochi_rpg_maker/cobblemon/badges/catalog.json.
 * The editor saves whole catalogs against the revision it loaded, so two editors cannot overwrite
 * each other unseen; each save gets a new revision. Readers that must not see a catalog change
 * half-way use {@link #snapshot()}.
 */
public final class BadgeRepository {
    private static final String FILE = "cobblemon/badges/catalog.json";

    private static BadgeCatalog catalog = BadgeCatalog.empty();
    private static BadgeSnapshot snapshot = new BadgeSnapshot(catalog);

    private BadgeRepository() {
    }

    static Path file() {
        return DochiEditorPaths.editorRoot().resolve(FILE);
    }

    /**
     * Reads the catalog at server start, writing an empty one when none exists. A file that cannot
     * be read or fails validation is left untouched and the exception reaches the caller, which
     * keeps the server starting with an empty catalog.
     */
    public static synchronized void install() throws IOException {
        Path file = file();
        if (!Files.isRegularFile(file)) {
            BadgeCatalog fresh = BadgeCatalog.empty();
            write(file, fresh.encode());
            use(fresh);
            return;
        }
        use(BadgeCatalog.parse(Files.readString(file, StandardCharsets.UTF_8)));
    }

    /**
     * Re-reads the file; on failure the catalog in use stays, the error is logged and thrown on, so
     * the command that asked reports a failure instead of "Badges reloaded.".
     */
    public static synchronized void reload() {
        try {
            use(BadgeCatalog.parse(Files.readString(file(), StandardCharsets.UTF_8)));
        } catch (IOException | RuntimeException failure) {
            CobbleNpcMod.LOGGER.error("Could not reload the badge catalog; keeping the one in use", failure);
            throw new IllegalStateException("Could not reload the badge catalog", failure);
        }
    }

    /** The catalog in use. It is the live object; callers that change it must copy it first. */
    public static synchronized BadgeCatalog catalog() {
        return catalog;
    }

    public static synchronized BadgeSnapshot snapshot() {
        return snapshot;
    }

    /**
     * Replaces the catalog. The revision must be the one in use ("stale_revision" otherwise); the
     * stored catalog gets a fresh revision, which is what the reply carries.
     */
    public static synchronized BadgeCatalog save(String revision, String json) throws IOException {
        if (revision == null || !revision.equals(catalog.revision())) throw new IllegalArgumentException("stale_revision");
        BadgeCatalog next = BadgeCatalog.parse(json);
        next.json.addProperty("revision", UUID.randomUUID().toString());
        write(file(), next.encode());
        use(next);
        return catalog;
    }

    /** Forgets the catalog when the server stops, so the next start reads the file again. */
    public static synchronized void clear() {
        use(BadgeCatalog.empty());
    }

    private static void use(BadgeCatalog value) {
        catalog = value;
        snapshot = new BadgeSnapshot(value);
    }

    private static void write(Path file, String text) throws IOException {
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
