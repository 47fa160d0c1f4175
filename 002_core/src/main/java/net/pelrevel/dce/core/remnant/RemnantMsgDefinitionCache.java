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
 * Message definitions of block markers, by message file. The world list builds a preview for
 * every marker and each marker use needs its definition, so files are parsed once and reused
 * while their modification time and size stay the same; a save through the setter also drops the
 * entry at once ({@link #invalidate}), so the next read sees the new text even within the file
 * system's time resolution.
 */
public final class RemnantMsgDefinitionCache {
    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    private RemnantMsgDefinitionCache() {
    }

    /**
     * The definition the record's message file holds. A record without a file, or whose file is
     * missing or unreadable, gets a default definition with empty text, named after the record.
     */
    public static RemnantMsgDefinition forRecord(RemnantMarkerRecord record) {
        String file = record == null ? "" : record.messageFile();
        if (file == null || file.isBlank()) {
            return fallback(record);
        }
        String key = key(file);
        String stamp = stamp(file);
        Entry cached = CACHE.get(key);
        if (cached != null && cached.stamp().equals(stamp)) {
            return cached.definition();
        }
        RemnantMsgDefinition definition = RemnantMsgStorage.loadMessage(file).orElse(null);
        if (definition == null) {
            CACHE.remove(key);
            return fallback(record);
        }
        CACHE.put(key, new Entry(stamp, definition));
        return definition;
    }

    /**
     * The one-line text the world list shows and filters on: line breaks become spaces and text
     * longer than 72 characters is cut with "...", as the marker network's own previews are.
     */
    public static String preview(RemnantMarkerRecord record) {
        String text = forRecord(record).message();
        String clean = text == null ? "" : text.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() > 72 ? clean.substring(0, 72) + "..." : clean;
    }

    /** Forgets the cached definition of one message file; null forgets all. */
    public static void invalidate(String messageFile) {
        if (messageFile == null) {
            CACHE.clear();
        } else {
            CACHE.remove(key(messageFile));
        }
    }

    private static RemnantMsgDefinition fallback(RemnantMarkerRecord record) {
        String id = record == null ? RemnantMsgDefinition.DEFAULT_ID
                : "marker_" + record.id().toString().replace("-", "_");
        return RemnantMsgDefinition.from(RemnantMsgDefinition.defaults(id));
    }

    private static String key(String messageFile) {
        String clean = messageFile.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        return clean.endsWith(".json") ? clean : clean + ".json";
    }

    /**
     * Modification time and size of the file as the storage resolves it (the name reduced to
     * one safe file name, tried as given and then with a lower-case ".json"), or "missing".
     */
    private static String stamp(String messageFile) {
        Path root = DochiEditorPaths.editorRoot().resolve("remnant_msg").resolve("messages").normalize();
        String clean = messageFile.trim().replace('\\', '/');
        clean = clean.substring(clean.lastIndexOf('/') + 1).replaceAll("[^a-zA-Z0-9_.-]", "_");
        clean = clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean : clean + ".json";
        String stripped = RemnantMsgEditorController.stripJson(clean);
        for (String name : new String[] {clean, stripped + ".json"}) {
            Path file = DochiSafePaths.resolve(root, name);
            if (file != null && Files.isRegularFile(file)) {
                try {
                    return Files.getLastModifiedTime(file).toMillis() + ":" + Files.size(file) + ":" + name;
                } catch (IOException exception) {
                    return "unreadable";
                }
            }
        }
        return "missing";
    }

    private record Entry(String stamp, RemnantMsgDefinition definition) {
    }
}
