package net.pelrevel.dce.core.api;

import java.util.Locale;

/**
 * Decides which extension ids (editor openers, config tabs) this build takes. An id must be a
 * usable key: non-blank and made of id characters, optionally with one namespace. Anything else
 * is refused quietly, so a malformed id from an add-on never becomes an unreachable entry.
 */
public final class DrmExtensionOwnership {
    private DrmExtensionOwnership() {
    }

    public static boolean accepts(String id) {
        if (id == null) return false;
        String clean = id.trim().toLowerCase(Locale.ROOT);
        return !clean.isEmpty() && clean.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+");
    }
}
