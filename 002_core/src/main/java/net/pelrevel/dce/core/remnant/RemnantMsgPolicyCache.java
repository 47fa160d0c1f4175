package net.pelrevel.dce.core.remnant;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiSafePaths;

/**
 * Keeps loaded policies so that every marker use does not re-read and re-parse its policy file.
 * An entry is reused only while the file's modification time and size are unchanged, so a policy
 * edited on disk (by the editor or by hand) takes effect on the next use.
 */
public final class RemnantMsgPolicyCache {
    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    private RemnantMsgPolicyCache() {
    }

    /** The policy of the named file, as {@link RemnantMsgStorage#loadPolicy} reads it. */
    public static RemnantMsgPolicy load(String idOrFile) {
        String clean = cleanFile(idOrFile);
        String stamp = stamp(clean);
        Entry cached = CACHE.get(clean);
        if (cached != null && cached.stamp().equals(stamp)) {
            return cached.policy();
        }
        RemnantMsgPolicy policy = RemnantMsgStorage.loadPolicy(clean);
        CACHE.put(clean, new Entry(stamp, policy));
        return policy;
    }

    /** Drops the cached policy of one file, or of all files when the name is null. */
    public static void invalidate(String idOrFile) {
        if (idOrFile == null) {
            CACHE.clear();
        } else {
            CACHE.remove(cleanFile(idOrFile));
        }
    }

    /**
     * Modification time and size of the file, or "missing" when it does not exist, so a file
     * that appears later is read then.
     */
    private static String stamp(String clean) {
        Path file = DochiSafePaths.resolve(DochiEditorPaths.editorRoot().resolve("remnant_msg").resolve("policies"), clean);
        if (file == null || !Files.isRegularFile(file)) {
            return "missing";
        }
        try {
            return Files.getLastModifiedTime(file).toMillis() + ":" + Files.size(file);
        } catch (IOException exception) {
            return "unreadable";
        }
    }

    /** The same reduction to one ".json" name that RemnantMsgStorage applies to policy names. */
    private static String cleanFile(String raw) {
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        int slash = value.lastIndexOf('/');
        value = slash >= 0 ? value.substring(slash + 1) : value;
        value = value.replaceAll("[^a-zA-Z0-9_.-]", "_");
        if (value.isBlank()) {
            value = "default_policy.json";
        }
        return value.toLowerCase(Locale.ROOT).endsWith(".json") ? value : value + ".json";
    }

    private record Entry(String stamp, RemnantMsgPolicy policy) {
    }
}
