/*
 * Persists an NPC's dialogue as string entries in the entity's persistent NBT tag and rebuilds a
 * DialogueDocument from whichever stored form is present. load tries these in order: a source
 * named by kind and path through ServerJsonStorage, the inline JSON key, a JSON file named by the
 * legacy path key, and finally the old title, NPC line and four choice/reply fields. save writes
 * the schema-2 JSON form, which load reads before the legacy keys unless a source document loads.
 * Runtime values share the same tag under their own key namespace.
 */
package net.pelrevel.dce.core.dialogue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.pelrevel.dce.core.DochiPersistentData;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.nbt.CompoundTag;

public final class DialogueStorage {

    public static final String KEY_PREFIX = "dochi_rpg_maker.dialogue.";
    public static final String KEY_SCHEMA = KEY_PREFIX + "schema";
    public static final String KEY_JSON = KEY_PREFIX + "json";
    public static final String KEY_ENABLED = KEY_PREFIX + "enabled";
    public static final String KEY_TITLE = KEY_PREFIX + "title";
    public static final String KEY_NPC_LINE = KEY_PREFIX + "npcLine";
    /**
     * These two are prefixes: slot indices 0 to 3 are appended, as in
     * "dochi_rpg_maker.dialogue.choice.0".
     */
    public static final String KEY_CHOICE_TEXT = KEY_PREFIX + "choice.";
    public static final String KEY_CHOICE_REPLY = KEY_PREFIX + "reply.";
    public static final String KEY_SOURCE_KIND = KEY_PREFIX + "source.kind";
    public static final String KEY_SOURCE_PATH = KEY_PREFIX + "source.path";
    /**
     * This key carries no prefix, and it holds a file path that resolveDialoguePath turns into an
     * absolute location.
     */
    public static final String LEGACY_DIALOGUE_PATH = "dc_dialogue_json_path";

    private DialogueStorage() {
    }

    public static DialogueDocument load(LivingEntity npc) {
        // A missing enabled key counts as enabled, and the flag is passed into whichever document
        // gets built.
        boolean enabled = readBoolean(npc, KEY_ENABLED, true);
        DialogueDocument sourceDocument = loadSourceDocument(npc, enabled);
        if (sourceDocument != null) return sourceDocument;
        String json = readString(npc, KEY_JSON, "");
        if (!json.isBlank()) return DialogueDocument.fromJson(enabled, json);
        String pathJson = readDialogueJsonPath(npc);
        if (!pathJson.isBlank()) return DialogueDocument.fromJson(enabled, pathJson);
        String[] choiceText = new String[4];
        String[] choiceReply = new String[4];
        for (int i = 0; i < choiceText.length; i++) {
            choiceText[i] = readString(npc, KEY_CHOICE_TEXT + i, "");
            choiceReply[i] = readString(npc, KEY_CHOICE_REPLY + i, "");
        }
        return documentFromStoredLegacy(
                enabled,
                readString(npc, KEY_TITLE, ""),
                readString(npc, KEY_NPC_LINE, ""),
                choiceText,
                choiceReply
        );
    }

    /**
     * Only checks that some field is non-blank, without parsing JSON, fetching the source or
     * opening the path file. So it can return true where load still ends with an empty disabled
     * document. A false enabled flag wins over all content.
     */
    public static boolean hasDialogue(LivingEntity npc) {
        if (npc == null) return false;
        if (!readBoolean(npc, KEY_ENABLED, true)) return false;
        if (!readString(npc, KEY_JSON, "").isBlank()) return true;
        if (!readString(npc, KEY_SOURCE_PATH, "").isBlank()) return true;
        if (!readString(npc, LEGACY_DIALOGUE_PATH, "").isBlank()) return true;
        if (!readString(npc, KEY_TITLE, "").isBlank() || !readString(npc, KEY_NPC_LINE, "").isBlank()) return true;
        for (int i = 0; i < 4; i++) {
            if (!readString(npc, KEY_CHOICE_TEXT + i, "").isBlank()
                    || !readString(npc, KEY_CHOICE_REPLY + i, "").isBlank()) {
                return true;
            }
        }
        return false;
    }

    public static void save(LivingEntity npc, DialogueDocument document) {
        save(npc, document, "", "");
    }

    public static void save(LivingEntity npc, DialogueDocument document, String sourceKind, String sourcePath) {
        if (npc == null || document == null) return;
        document.clamp();
        // Legacy keys are left as they are. While the written JSON is non-blank, load reads it
        // before them.
        writeString(npc, KEY_SCHEMA, "2");
        writeString(npc, KEY_ENABLED, bool(document.enabled));
        writeString(npc, KEY_JSON, document.toJson());
        writeString(npc, KEY_SOURCE_KIND, sourceKind == null ? "" : sourceKind.trim());
        // Backslashes become forward slashes, so "a\b.json" is stored as "a/b.json".
        writeString(npc, KEY_SOURCE_PATH, sourcePath == null ? "" : sourcePath.replace('\\', '/').trim());
    }

    public static void clear(LivingEntity npc) {
        if (npc == null) return;
        // Each key that load and hasDialogue read is blanked and enabled is set to "false".
        // hasDialogue then returns false and load falls through to a disabled default document.
        // Runtime values are not touched.
        writeString(npc, KEY_SCHEMA, "");
        writeString(npc, KEY_ENABLED, "false");
        writeString(npc, KEY_JSON, "");
        writeString(npc, KEY_SOURCE_KIND, "");
        writeString(npc, KEY_SOURCE_PATH, "");
        writeString(npc, LEGACY_DIALOGUE_PATH, "");
        writeString(npc, KEY_TITLE, "");
        writeString(npc, KEY_NPC_LINE, "");
        for (int i = 0; i < 4; i++) {
            writeString(npc, KEY_CHOICE_TEXT + i, "");
            writeString(npc, KEY_CHOICE_REPLY + i, "");
        }
    }

    /**
     * A blank key returns the fallback without reading the tag.
     */
    public static String readRuntimeValue(LivingEntity npc, String key, String fallback) {
        String safeKey = runtimeKey(key);
        if (safeKey.isBlank()) return fallback;
        return readString(npc, safeKey, fallback);
    }

    public static void writeRuntimeValue(LivingEntity npc, String key, String value) {
        String safeKey = runtimeKey(key);
        if (safeKey.isBlank()) return;
        writeString(npc, safeKey, value == null ? "" : value);
    }

    /**
     * Stores an empty string instead of removing the entry, so a later readRuntimeValue returns ""
     * rather than its fallback.
     */
    public static void clearRuntimeValue(LivingEntity npc, String key) {
        writeRuntimeValue(npc, key, "");
    }

    /**
     * With no legacy content the stored enabled flag is ignored, and a default document is
     * returned with enabled false.
     */
    static DialogueDocument documentFromStoredLegacy(boolean enabled, String title, String npcLine, String[] choiceText, String[] choiceReply) {
        if (!hasLegacyContent(title, npcLine, choiceText, choiceReply)) {
            DialogueDocument document = DialogueDocument.defaults();
            document.enabled = false;
            return document;
        }
        return DialogueDocument.fromLegacy(enabled, title, npcLine, choiceText, choiceReply);
    }

    private static boolean hasLegacyContent(String title, String npcLine, String[] choiceText, String[] choiceReply) {
        if (!blank(title) || !blank(npcLine)) return true;
        // Arrays of different lengths are walked to the longer one, and missing or null slots
        // count as blank.
        int count = Math.max(choiceText == null ? 0 : choiceText.length, choiceReply == null ? 0 : choiceReply.length);
        for (int i = 0; i < count; i++) {
            String text = choiceText != null && i < choiceText.length ? choiceText[i] : "";
            String reply = choiceReply != null && i < choiceReply.length ? choiceReply[i] : "";
            if (!blank(text) || !blank(reply)) return true;
        }
        return false;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private static String runtimeKey(String key) {
        String clean = key == null ? "" : key.trim();
        // Example: " quest " becomes "dochi_rpg_maker.dialogue.runtime.quest".
        return clean.isBlank() ? "" : KEY_PREFIX + "runtime." + clean;
    }

    private static boolean readBoolean(LivingEntity npc, String key, boolean fallback) {
        String text = readString(npc, key, "");
        if (text.isBlank()) return fallback;
        // Only "1", "true", "yes" and "on" (the words in any case) read as true. Any other
        // non-blank text, such as "0" or "enabled", is false, and missing or blank text gives the
        // fallback.
        return "1".equals(text) || "true".equalsIgnoreCase(text) || "yes".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text);
    }

    private static String readDialogueJsonPath(LivingEntity npc) {
        String storedPath = readString(npc, LEGACY_DIALOGUE_PATH, "");
        if (storedPath.isBlank()) return "";
        Path path = resolveDialoguePath(storedPath);
        // A missing or unreadable file yields "", which lets load fall through to the legacy
        // fields.
        if (!Files.exists(path)) return "";
        try {
            return Files.readString(path, StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static Path resolveDialoguePath(String rawPath) {
        String path = rawPath == null ? "" : rawPath.replace('\\', '/').trim();
        while (path.startsWith("/")) path = path.substring(1);
        // Leading slashes are already stripped and bare names are placed under the dialogue
        // folder, then the result is resolved against the working directory. "dc_dialogues/a.json"
        // and "a.json" both map to customnpcs/dc_data/dc_dialogues/a.json, while
        // "customnpcs/x.json" is kept as it is.
        if (path.startsWith("dc_dialogues/")) path = "customnpcs/dc_data/" + path;
        else if (!path.startsWith("customnpcs/")) path = "customnpcs/dc_data/dc_dialogues/" + path;
        return Path.of(".").toAbsolutePath().normalize().resolve(path).normalize();
    }

    private static DialogueDocument loadSourceDocument(LivingEntity npc, boolean enabled) {
        String kind = readString(npc, KEY_SOURCE_KIND, "").trim();
        String path = readString(npc, KEY_SOURCE_PATH, "").trim();
        // Both kind and path are required. Missing JSON, blank JSON or any thrown error returns
        // null, so load tries the next form.
        if (kind.isBlank() || path.isBlank()) return null;
        try {
            String json = ServerJsonStorage.load(kind, path);
            if (json == null || json.isBlank()) return null;
            return DialogueDocument.fromJson(enabled, json);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String readString(LivingEntity npc, String key, String fallback) {
        String value = readString(npc, key);
        return value == null ? fallback : value;
    }

    private static String readString(LivingEntity npc, String key) {
        if (npc == null) return null;
        CompoundTag tag = DochiPersistentData.get(npc);
        // Type id 8 is the NBT string tag, so a key holding another tag type reads as absent and
        // the caller's fallback applies.
        if (tag.contains(key, 8)) return tag.getString(key);
        return null;
    }

    // Writes only when the stored string value actually changes.
    private static void writeString(LivingEntity npc, String key, String value) {
        if (npc == null) return;
        // A null value is stored as "", so writing null and writing "" give the same result.
        String safeValue = value == null ? "" : value;
        CompoundTag tag = DochiPersistentData.get(npc);
        if (tag.contains(key, 8) && safeValue.equals(tag.getString(key))) return;
        tag.putString(key, safeValue);
    }

    private static String bool(boolean value) {
        return value ? "true" : "false";
    }
}
