/*
 * Describes a folder of server-side JSON files of one kind and resolves that folder against an
 * editor root. A domain is either many deletable files scanned to a depth, or one fixed
 * non-deletable file. The compact constructor normalizes the fields, so the factory methods and
 * direct construction give the same canonical values.
 */
package net.pelrevel.dce.core.api;

import java.nio.file.Path;
import java.util.Locale;

public record ServerJsonDomain(String kind,
                               String folder,
                               int maxDepth,
                               boolean recursive,
                               String singletonFile,
                               boolean deletable) {
    public ServerJsonDomain {
        kind = normalizeKind(kind);
        folder = cleanPath(folder);
        // Depth is clamped to at least 1, so a request of 0 or -3 becomes 1.
        maxDepth = Math.max(1, maxDepth);
        // An empty singletonFile means there is no singleton file, which is what hasSingletonFile
        // tests.
        singletonFile = singletonFile == null ? "" : singletonFile.trim().replace('\\', '/');
    }

    public static ServerJsonDomain jsonFiles(String kind, String folder, int maxDepth, boolean recursive) {
        return new ServerJsonDomain(kind, folder, maxDepth, recursive, "", true);
    }

    public static ServerJsonDomain singleton(String kind, String folder, String fileName) {
        return new ServerJsonDomain(kind, folder, 1, false, fileName, false);
    }

    public boolean hasSingletonFile() {
        return !this.singletonFile.isBlank();
    }

    public Path root(Path editorRoot) {
        // A null editor root falls back to the relative current directory.
        Path root = editorRoot == null ? Path.of(".") : editorRoot;
        return root.resolve(this.folder).normalize();
    }

    private static String normalizeKind(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // Characters outside lowercase letters, digits and _ . : - become underscores, so " Quest
        // Data " becomes "quest_data". A null or whitespace-only kind throws.
        clean = clean.replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) throw new IllegalArgumentException("server JSON kind is blank");
        return clean;
    }

    private static String cleanPath(String value) {
        // Backslashes become slashes and leading and trailing slashes are stripped, so
        // "/data/npc/" becomes "data/npc" and resolves under the editor root rather than replacing
        // it.
        String clean = value == null ? "" : value.trim().replace('\\', '/');
        while (clean.startsWith("/")) clean = clean.substring(1);
        while (clean.endsWith("/")) clean = clean.substring(0, clean.length() - 1);
        return clean;
    }
}
