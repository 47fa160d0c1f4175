package net.pelrevel.dce.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The editor defaults shared by every editor, saved on the server as settings/defaults.json (the
 * "settings" JSON kind): the shared shop currency, and the GUI a new dialogue set, shop or quest
 * journal starts with.
 *
 * <pre>
 * {"type": "editor_defaults", "version": 1,
 *  "currency": {"enabled": true, "defaultCurrencyId": "", "defaultCurrencyItem": ""},
 *  "dialogueDefaultGui": {...}, "shopDefaultGui": {...}, "questDefaultGui": {...}}
 * </pre>
 *
 * <p>The editors hold the defaults as a JsonObject and change it through the with* methods, which
 * return a changed copy so a screen's object and the shared client copy never alias. The client
 * copy ({@link #clientRoot()}) is what the server sent last; it lets a screen opened later start
 * from the known defaults before its own request is answered.</p>
 */
public final class EditorDefaultSettings {
    public static final String FILE_NAME = "defaults.json";
    private static final String DEFAULT_DIALOGUE_GUI = "default_dialogue_gui.json";
    private static final String DEFAULT_SHOP_GUI = "default_shop_gui.json";
    private static final String DEFAULT_QUEST_GUI = "default_quest_journal_gui.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Volatile because the network thread hands over new defaults while screens read them on the
     * render thread. Only normalized private copies are stored.
     */
    private static volatile JsonObject clientRoot = defaults();

    private EditorDefaultSettings() {
    }

    /** A copy of the defaults the client last received (built-in defaults before any answer). */
    public static JsonObject clientRoot() {
        return clientRoot.deepCopy();
    }

    public static void setClientRoot(JsonObject root) {
        clientRoot = normalize(root == null ? defaults() : root.deepCopy());
    }

    /**
     * Reads settings/defaults.json on the server. A missing or unreadable file gives the built-in
     * defaults; nothing is written, so the file only appears once an editor saves it.
     */
    public static JsonObject loadOrDefaults() {
        Path file = DochiEditorPaths.settings().resolve(FILE_NAME);
        if (!Files.isRegularFile(file)) return defaults();
        try {
            return fromJson(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException unreadable) {
            return defaults();
        }
    }

    /** Parses defaults JSON; blank, malformed or non-object text gives the built-in defaults. */
    public static JsonObject fromJson(String json) {
        if (json == null || json.isBlank()) return defaults();
        try {
            JsonElement parsed = JsonParser.parseString(json);
            return normalize(parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : defaults());
        } catch (RuntimeException malformed) {
            return defaults();
        }
    }

    public static String toJson(JsonObject root) {
        return GSON.toJson(normalize(root == null ? defaults() : root.deepCopy()));
    }

    public static boolean currencyEnabled(JsonObject root) {
        return bool(currency(root), "enabled", true);
    }

    public static String defaultCurrencyId(JsonObject root) {
        return string(currency(root), "defaultCurrencyId", "");
    }

    public static String defaultCurrencyItem(JsonObject root) {
        return string(currency(root), "defaultCurrencyItem", "");
    }

    public static JsonObject withCurrencyEnabled(JsonObject root, boolean enabled) {
        JsonObject next = normalize(root == null ? defaults() : root.deepCopy());
        next.getAsJsonObject("currency").addProperty("enabled", enabled);
        return next;
    }

    /** Sets the shared shop currency; blank values clear it. */
    public static JsonObject withDefaultCurrency(JsonObject root, String currencyId, String item) {
        JsonObject next = normalize(root == null ? defaults() : root.deepCopy());
        JsonObject currency = next.getAsJsonObject("currency");
        currency.addProperty("defaultCurrencyId", currencyId == null ? "" : currencyId.trim());
        currency.addProperty("defaultCurrencyItem", item == null ? "" : item.trim());
        return next;
    }

    /** Stores a copy of the dialogue GUI settings that new dialogue sets start with. */
    public static JsonObject withDefaultDialogueGui(JsonObject root, JsonObject gui) {
        JsonObject next = normalize(root == null ? defaults() : root.deepCopy());
        next.add("dialogueDefaultGui", gui == null ? defaultGui(DEFAULT_DIALOGUE_GUI) : gui.deepCopy());
        return next;
    }

    /** The shop GUI a new shop starts with (guiSource, guiJsonFileName). */
    public static JsonObject defaultShopGui(JsonObject root) {
        return object(root, "shopDefaultGui", DEFAULT_SHOP_GUI);
    }

    /** The quest journal GUI (guiJsonPath) the journal loads before its bundled fallback. */
    public static JsonObject defaultQuestGui(JsonObject root) {
        return object(root, "questDefaultGui", DEFAULT_QUEST_GUI);
    }

    /**
     * Copies the client's default dialogue GUI into a dialogue set's "dialogueDefaultGui". The
     * callers only do this for an untouched set whose GUI still looks unset. While no default was
     * ever chosen the set is left alone, so the built-in placeholder never replaces a set's own
     * inline GUI.
     */
    public static void applyDefaultDialogueGui(JsonObject dialogueRoot) {
        if (dialogueRoot == null) return;
        JsonObject gui = object(clientRoot, "dialogueDefaultGui", DEFAULT_DIALOGUE_GUI);
        if (gui.equals(defaultGui(DEFAULT_DIALOGUE_GUI))) return;
        dialogueRoot.add("dialogueDefaultGui", gui);
    }

    private static JsonObject defaults() {
        JsonObject root = new JsonObject();
        root.addProperty("type", "editor_defaults");
        root.addProperty("version", 1);
        JsonObject currency = new JsonObject();
        currency.addProperty("enabled", true);
        currency.addProperty("defaultCurrencyId", "");
        currency.addProperty("defaultCurrencyItem", "");
        root.add("currency", currency);
        root.add("dialogueDefaultGui", defaultGui(DEFAULT_DIALOGUE_GUI));
        root.add("shopDefaultGui", defaultGui(DEFAULT_SHOP_GUI));
        root.add("questDefaultGui", defaultGui(DEFAULT_QUEST_GUI));
        return root;
    }

    private static JsonObject defaultGui(String fileName) {
        JsonObject gui = new JsonObject();
        gui.addProperty("guiSource", "default");
        gui.addProperty("guiJsonFileName", fileName);
        gui.addProperty("guiJsonPath", fileName);
        return gui;
    }

    /** Fills missing sections in place, keeping any unknown keys an add-on may have stored. */
    private static JsonObject normalize(JsonObject root) {
        JsonObject fallback = defaults();
        root.addProperty("type", "editor_defaults");
        root.addProperty("version", 1);
        for (String key : new String[] {"currency", "dialogueDefaultGui", "shopDefaultGui", "questDefaultGui"}) {
            JsonElement value = root.get(key);
            if (value == null || !value.isJsonObject()) root.add(key, fallback.get(key));
        }
        JsonObject currency = root.getAsJsonObject("currency");
        JsonObject currencyDefaults = fallback.getAsJsonObject("currency");
        for (String key : currencyDefaults.keySet()) {
            if (!currency.has(key) || !currency.get(key).isJsonPrimitive()) currency.add(key, currencyDefaults.get(key));
        }
        return root;
    }

    private static JsonObject currency(JsonObject root) {
        JsonElement value = root == null ? null : root.get("currency");
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    private static JsonObject object(JsonObject root, String key, String fileName) {
        JsonElement value = root == null ? null : root.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject().deepCopy() : defaultGui(fileName);
    }

    private static String string(JsonObject owner, String key, String fallback) {
        JsonElement value = owner == null ? null : owner.get(key);
        if (value == null || !value.isJsonPrimitive()) return fallback;
        return value.getAsString().trim();
    }

    private static boolean bool(JsonObject owner, String key, boolean fallback) {
        JsonElement value = owner == null ? null : owner.get(key);
        if (value == null || !value.isJsonPrimitive()) return fallback;
        if (value.getAsJsonPrimitive().isBoolean()) return value.getAsBoolean();
        String text = value.getAsString().trim();
        return "true".equalsIgnoreCase(text) || (!"false".equalsIgnoreCase(text) && fallback);
    }
}
