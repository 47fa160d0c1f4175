/*
 * Turns user-supplied path strings into Path objects, returning null instead of throwing for blank
 * or unparsable input. resolveUnder builds on resolve but throws IOException when the name is
 * invalid or the normalized result falls outside the root.
 */
package net.pelrevel.dce.core;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

public final class DochiSafePaths {
    private DochiSafePaths() {
    }

    public static Path pathOf(String value) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) {
            return null;
        }
        try {
            // Path.of throws InvalidPathException, a RuntimeException, for strings the file system
            // cannot represent as a path.
            return Path.of(clean);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static Path absolute(String value) {
        Path path = pathOf(value);
        // Relative input yields null, not a path resolved against the working directory.
        return path != null && path.isAbsolute() ? path.normalize() : null;
    }

    public static Path resolve(Path base, String child) {
        String clean = child == null ? "" : child.trim();
        if (base == null || clean.isBlank()) {
            return null;
        }
        try {
            // Normalizing collapses "." and ".." so the containment check in resolveUnder sees the
            // final location: root /data with child "../etc" gives /etc.
            return base.resolve(clean).normalize();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static void addResolved(Collection<Path> target, Path base, String child) {
        Path path = resolve(base, child);
        if (path != null) {
            target.add(path);
        }
    }

    /**
     * Resolves a child name under root and fails when the name is invalid or the
     * normalized result lies outside root.
     */
    public static Path resolveUnder(Path root, String child, String kind) throws IOException {
        if (root == null) {
            throw new IOException("missing root for " + kind);
        }
        Path safeRoot = root.normalize();
        Path resolved = resolve(safeRoot, child);
        if (resolved == null) {
            throw new IOException("invalid path for " + kind + ": " + (child == null ? "" : child));
        }
        // Path.startsWith compares whole name elements, so /data2 is not under /data; an absolute
        // child replaces the root in resolve and fails here unless it lies inside the root.
        if (!resolved.startsWith(safeRoot)) {
            throw new IOException("path outside " + kind);
        }
        return resolved;
    }
}
