/*
 * Converts currency definitions between editable Draft records and JSON objects, loads them as
 * Entry lists from the local definitions folder or from a server index, and checks and writes
 * edits. draftFromRoot reads a root into a Draft with a fallback for every field; planSave
 * sanitizes the id and file name, checks them against the given entries and the disk, then builds
 * the root with rootFromDraft and its pretty JSON; saveLocal writes that JSON and reloads
 * CurrencyStorage. Entry lists are returned as new lists sorted by lowercased id, then file name.
 * All JSON reads go through lenient helpers that return a fallback for missing, null or wrongly
 * typed values.
 */
package net.pelrevel.dce.core.currency;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiSafePaths;

public final class CurrencyDefinitionService {
    /**
     * Shared pretty-printing Gson: it parses the server index, re-serializes roots for
     * CurrencyDefinition.fromJson, and produces the saved JSON text, so saved files come out
     * indented.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Base for generated draft ids; nextDraftId appends _2, _3 and so on when it is taken.
     */
    public static final String NEW_CURRENCY_ID = "new_currency";
    /**
     * Default display name for new drafts, and the last name fallback in draftFromRoot.
     */
    public static final String NEW_CURRENCY_NAME = "New Currency";

    private CurrencyDefinitionService() {
    }

    /**
     * The id comes from nextDraftId, so with entries new_currency and new_currency_2 present the
     * draft gets new_currency_3.
     */
    public static Draft newDraft(Collection<Entry> existingEntries) {
        return Draft.defaults(nextDraftId(existingEntries));
    }

    /**
     * Every field has a fallback, so a partial or empty root still yields a usable draft; for file
     * "Gold.json" with no id property, the id becomes "gold" and the name also falls back to
     * "gold".
     */
    public static Draft draftFromRoot(String fileName, JsonObject root) {
        String loadedFileName = sanitizeCurrencyFileName(fileName);
        String fallbackId = stripJson(loadedFileName);
        String id = string(root, "id", fallbackId);
        String name = string(root, "name", firstNonBlank(id, NEW_CURRENCY_NAME));
        // The death rule is normalized before the death loss default is chosen, so the LOSE
        // comparison below sees the normalized value: LOSE defaults to 100 percent, any other rule
        // to 0.
        String deathRule = CurrencyDefinition.normalizeDeathRule(string(root, "deathRule", "KEEP"));
        JsonObject physicalItem = objectValue(root, "physicalItem");
        // A missing physicalItem object comes back as an empty object, so its name falls back to
        // the currency name, then the id, then "Physical Currency".
        String physicalItemName = string(physicalItem, "name", firstNonBlank(name, id, "Physical Currency"));
        // The root is re-serialized and parsed as a full definition; a null result gives the draft
        // an empty conversion list, even for a currency system.
        CurrencyDefinition definition = CurrencyDefinition.fromJson(GSON.toJson(root));
        // For a currency system the conversion list holds its units mapped to item conversions;
        // otherwise it is taken from the parsed definition; the physical item id defaults to the
        // id plus "_item", or empty when the id is blank.
        return new Draft(
                loadedFileName,
                id,
                name,
                boolValue(root, "nameTranslationKey", false) || DochiGameEditorText.looksLikeTranslationKey(name),
                firstNonBlank(string(root, "displayFormat", ""), "%s"),
                string(root, "itemIcon", ""),
                string(root, "itemNbt", ""),
                deathRule,
                CurrencyDefinition.normalizeDeathLossPercent(intValue(root, "deathLossPercent", "LOSE".equals(deathRule) ? 100 : 0)),
                boolValue(root, "enabled", true),
                boolValue(root, "autoConvertOnPickup", true),
                boolValue(physicalItem, "enabled", false),
                physicalItemName,
                boolValue(physicalItem, "nameTranslationKey", false) || DochiGameEditorText.looksLikeTranslationKey(physicalItemName),
                string(physicalItem, "id", id.isBlank() ? "" : id + "_item"),
                CurrencyDefinition.normalizePhysicalItemValue(longValue(physicalItem, "unitValue", 1L)),
                definition == null
                        ? List.of()
                        : CurrencySystemDefinition.isSystem(root)
                        ? CurrencySystemDefinition.units(root).stream()
                        .map(unit -> new CurrencyDefinition.ItemConversion(unit.itemId(), unit.nbt(), unit.value()))
                        .toList()
                        : definition.conversionItems(),
                CurrencySystemDefinition.isSystem(root),
                string(root, "baseUnitName", ""));
    }

    /**
     * A null draft is written as the defaults for new_currency; the type, iconType and itemBacked
     * values are fixed here whatever the draft holds.
     */
    public static JsonObject rootFromDraft(Draft draft) {
        Draft clean = draft == null ? Draft.defaults(NEW_CURRENCY_ID) : draft;
        JsonObject root = new JsonObject();
        root.addProperty("type", "currency");
        root.addProperty("id", clean.id());
        // A blank name is written as the id, so the saved name is never blank when the id is set.
        root.addProperty("name", firstNonBlank(clean.name(), clean.id()));
        root.addProperty("enabled", clean.enabled());
        // The translation flag is written true if either the draft says so or the name looks like
        // a key, so the flag can be turned on here but not turned off for a key-shaped name.
        root.addProperty("nameTranslationKey", clean.nameTranslationKey() || DochiGameEditorText.looksLikeTranslationKey(clean.name()));
        root.addProperty("iconType", "item");
        root.addProperty("itemIcon", clean.itemIcon());
        root.addProperty("itemNbt", clean.itemNbt());
        root.addProperty("itemBacked", true);
        root.addProperty("autoConvertOnPickup", clean.autoConvertOnPickup());
        root.addProperty("displayFormat", firstNonBlank(clean.displayFormat(), "%s"));
        root.addProperty("deathRule", CurrencyDefinition.normalizeDeathRule(clean.deathRule()));
        root.addProperty("deathLossPercent", CurrencyDefinition.normalizeDeathLossPercent(clean.deathLossPercent()));

        JsonObject physicalItem = new JsonObject();
        physicalItem.addProperty("enabled", clean.physicalItemEnabled());
        // Same fallback chain as the Draft constructor, repeated so a blank physical name still
        // saves as the currency name, id or "Physical Currency".
        physicalItem.addProperty("name", firstNonBlank(clean.physicalItemName(), clean.name(), clean.id(), "Physical Currency"));
        physicalItem.addProperty("nameTranslationKey", clean.physicalItemNameTranslationKey() || DochiGameEditorText.looksLikeTranslationKey(clean.physicalItemName()));
        physicalItem.addProperty("id", clean.physicalItemId());
        physicalItem.addProperty("unitValue", CurrencyDefinition.normalizePhysicalItemValue(clean.physicalItemValue()));
        root.add("physicalItem", physicalItem);

        // Each conversion becomes an object with itemId, nbt and unitValue; for a currency system
        // this same array is reused as the denominations.
        JsonArray conversionItems = new JsonArray();
        for (CurrencyDefinition.ItemConversion conversion : clean.conversionItems()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("itemId", conversion.itemId());
            entry.addProperty("nbt", conversion.nbt());
            entry.addProperty("unitValue", conversion.unitValue());
            conversionItems.add(entry);
        }
        root.add("conversionItems", conversionItems);

        // Currency systems store their units as denominations and have no pickup conversion or physical item.
        if (clean.currencySystem()) {
            // Only currency systems write baseUnitName; null is written as an empty string and any
            // other value trimmed.
            root.addProperty("baseUnitName", clean.baseUnitName() == null ? "" : clean.baseUnitName().trim());
            root.addProperty("currencyType", "currency_system");
            // The filled array moves to denominations and conversionItems is replaced by an empty
            // array, so the units are never written twice.
            root.add("denominations", conversionItems);
            root.add("conversionItems", new JsonArray());
            root.addProperty("autoConvertOnPickup", false);
            // The physicalItem object is already attached to root, so disabling it here still
            // changes the returned JSON.
            physicalItem.addProperty("enabled", false);
        }
        return root;
    }

    /**
     * Returns an empty list when the definitions folder does not exist or cannot be listed;
     * otherwise one entry per readable JSON object file with a non-blank id.
     */
    public static List<Entry> loadLocalEntries() {
        List<Entry> entries = new ArrayList<>();
        Path folder = CurrencyPaths.definitionsFolder();
        if (!Files.isDirectory(folder)) return entries;
        try (Stream<Path> stream = Files.list(folder)) {
            // The .json suffix test is case-sensitive, so a file named "GOLD.JSON" is not loaded.
            for (Path file : stream
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .toList()) {
                // Each file has its own try, so an unreadable or malformed file is skipped and the
                // rest still load.
                try {
                    JsonElement element = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                    if (element == null || !element.isJsonObject()) continue;
                    JsonObject root = element.getAsJsonObject();
                    String fileName = sanitizeCurrencyFileName(file.getFileName().toString());
                    // The id property is kept as written, not sanitized; only when it is missing
                    // does the id come from the sanitized file name.
                    String id = string(root, "id", stripJson(fileName));
                    // The root is deep-copied so later edits to an entry's root never reach the
                    // parsed tree.
                    if (!id.isBlank()) entries.add(new Entry(id, fileName, root.deepCopy()));
                } catch (IOException | RuntimeException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        return sorted(entries);
    }

    /**
     * Expects an object whose "files" array holds objects with a "file" name and a "json"
     * definition object; entries of any other shape are skipped.
     */
    public static List<Entry> parseServerIndex(String json) {
        List<Entry> entries = new ArrayList<>();
        try {
            // Malformed JSON throws here and is caught below, giving an empty list; a runtime
            // failure inside the loop keeps the entries gathered so far.
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            JsonElement filesElement = root == null ? null : root.get("files");
            JsonArray files = filesElement != null && filesElement.isJsonArray() ? filesElement.getAsJsonArray() : new JsonArray();
            for (JsonElement element : files) {
                if (element == null || !element.isJsonObject()) continue;
                JsonObject entry = element.getAsJsonObject();
                JsonElement definitionElement = entry.get("json");
                if (definitionElement == null || !definitionElement.isJsonObject()) continue;
                JsonObject definition = definitionElement.getAsJsonObject();
                // A missing or invalid file name sanitizes to empty; the entry is still kept when
                // its definition has an id.
                String fileName = sanitizeCurrencyFileName(string(entry, "file", ""));
                String id = string(definition, "id", stripJson(fileName));
                if (!id.isBlank()) entries.add(new Entry(id, fileName, definition.deepCopy()));
            }
        } catch (RuntimeException ignored) {
        }
        return sorted(entries);
    }

    /**
     * Copies the input, so the caller's collection is never reordered; null gives an empty list.
     */
    public static List<Entry> sorted(Collection<Entry> entries) {
        List<Entry> out = new ArrayList<>(entries == null ? List.of() : entries);
        out.sort(Comparator
                .comparing((Entry entry) -> entry.id().toLowerCase(Locale.ROOT))
                .thenComparing(entry -> entry.fileName().toLowerCase(Locale.ROOT)));
        return out;
    }

    /**
     * Matches the lowercased, trimmed search as a substring of id, file name and display name
     * joined by spaces; e.g. "gold" matches file "gold_coins.json" even when the id differs.
     */
    public static List<Entry> filter(Collection<Entry> entries, String search) {
        String cleanSearch = search == null ? "" : search.toLowerCase(Locale.ROOT).trim();
        // A blank or null search returns every entry, sorted.
        if (cleanSearch.isBlank()) return sorted(entries);
        List<Entry> out = new ArrayList<>();
        for (Entry entry : entries == null ? List.<Entry>of() : entries) {
            String searchable = entry.id()
                    + " " + entry.fileName()
                    + " " + displayName(entry.root(), entry.id());
            if (searchable.toLowerCase(Locale.ROOT).contains(cleanSearch)) out.add(entry);
        }
        return sorted(out);
    }

    /**
     * Checks run in a fixed order and the first failure decides the status; the failed plan
     * carries whatever id and file name were known at that point.
     */
    public static SavePlan planSave(Collection<Entry> entries, Draft draft, boolean saveAs) {
        if (draft == null) return SavePlan.failed(SaveStatus.INVALID_ID, "", "", null, "");
        // e.g. draft id " Gold " becomes "gold"; "Gold Coin" fails the character rule and becomes
        // empty, giving INVALID_ID.
        String id = sanitizeId(draft.id());
        if (id.isBlank()) return SavePlan.failed(SaveStatus.INVALID_ID, "", "", null, "");
        // An edited file keeps its loaded name; a new draft or save-as gets the id plus ".json",
        // so renaming the id of a loaded draft does not rename its file.
        String fileName = !draft.loadedFileName().isBlank() && !saveAs
                ? sanitizeCurrencyFileName(draft.loadedFileName())
                : currencyFileNameForId(id);
        if (fileName.isBlank()) return SavePlan.failed(SaveStatus.FILE_REQUIRED, id, "", null, "");
        // A new file (or save-as) must not overwrite another existing currency file.
        if ((draft.loadedFileName().isBlank() || saveAs)
                && fileExists(entries, fileName)
                && !sameCurrencyFile(fileName, draft.loadedFileName())) {
            return SavePlan.failed(SaveStatus.DUPLICATE_FILE, id, fileName, null, "");
        }
        // Applies to every save: another file already using the same sanitized id blocks it, while
        // an entry in the target file itself is ignored.
        if (idExistsInOtherFile(entries, id, fileName)) return SavePlan.failed(SaveStatus.DUPLICATE_ID, id, fileName, null, "");
        // Sanitized even when the physical item is disabled, so a blank or invalid id is only
        // rejected when the item is enabled.
        String physicalItemId = sanitizeId(draft.physicalItemId());
        if (draft.physicalItemEnabled() && physicalItemId.isBlank()) {
            return SavePlan.failed(SaveStatus.INVALID_PHYSICAL_ID, id, fileName, null, "");
        }
        if (draft.physicalItemEnabled() && physicalItemIdExistsInOtherFile(entries, physicalItemId, fileName)) {
            return SavePlan.failed(SaveStatus.DUPLICATE_PHYSICAL_ID, id, fileName, null, "");
        }
        String itemIcon = draft.itemIcon() == null ? "" : draft.itemIcon().trim();
        // The item icon is required for every currency and is tested after trimming.
        if (itemIcon.isBlank() || !CurrencyStorage.isValidItemId(itemIcon)) {
            return SavePlan.failed(SaveStatus.INVALID_ITEM, id, fileName, null, "");
        }
        for (CurrencyDefinition.ItemConversion conversion : draft.conversionItems()) {
            // Every conversion needs a valid item id and a unit value of at least 1; zero or
            // negative values are rejected.
            if (!CurrencyStorage.isValidItemId(conversion.itemId()) || conversion.unitValue() <= 0L) {
                return SavePlan.failed(SaveStatus.INVALID_ITEM, id, fileName, null, "");
            }
        }
        // Rebuilding through the with-methods runs the Draft constructor again, so the saved root
        // uses the sanitized file name, id and physical id and the trimmed icon and NBT.
        Draft normalized = draft.withLoadedFileName(fileName)
                .withId(id)
                .withItemIcon(itemIcon)
                .withItemNbt(normalizeCurrencyItemNbt(itemIcon, draft.itemNbt(), id))
                .withPhysicalItem(physicalItemId, draft.physicalItemValue());
        JsonObject root = rootFromDraft(normalized);
        // Units are read from the built root, so a currency system is checked on the same JSON
        // that will be saved and needs at least one unit.
        if (normalized.currencySystem() && CurrencySystemDefinition.units(root).isEmpty()) {
            return SavePlan.failed(SaveStatus.INVALID_ITEM, id, fileName, null, "");
        }
        // The plan holds both the root and its pretty JSON text, so saveLocal writes exactly what
        // was checked.
        return new SavePlan(SaveStatus.OK, id, fileName, root, GSON.toJson(root));
    }

    /**
     * A null or failed plan returns its status (INVALID_ID for null) without touching the disk.
     */
    public static SaveResult saveLocal(SavePlan plan) {
        if (plan == null || !plan.ok()) return new SaveResult(plan == null ? SaveStatus.INVALID_ID : plan.status(), null);
        try {
            Files.createDirectories(CurrencyPaths.definitionsFolder());
            // The file name comes from the plan; an existing file of that name is overwritten.
            Files.writeString(CurrencyPaths.definitionsFolder().resolve(plan.fileName()), plan.json(), StandardCharsets.UTF_8);
            // Reload runs only after a successful write, so in-memory definitions are refreshed
            // from the new file.
            CurrencyStorage.reload();
            return new SaveResult(SaveStatus.OK, plan.root());
        } catch (IOException ignored) {
            // Any write failure gives IO_ERROR and a null root.
            return new SaveResult(SaveStatus.IO_ERROR, null);
        }
    }

    /**
     * Returns a copy of next with its file name sanitized and its root deep-copied, or null for
     * null; the entries argument is not read.
     */
    public static Entry upsert(Collection<Entry> entries, Entry next) {
        if (next == null) return null;
        return new Entry(next.id(), sanitizeCurrencyFileName(next.fileName()), next.root().deepCopy());
    }

    /**
     * Replaces any entry for the same file, compared after sanitizing, with next; with a null next
     * the file name is empty, so only entries whose names sanitize to empty are dropped.
     */
    public static List<Entry> withUpsert(Collection<Entry> entries, Entry next) {
        List<Entry> out = new ArrayList<>();
        String fileName = next == null ? "" : sanitizeCurrencyFileName(next.fileName());
        for (Entry entry : entries == null ? List.<Entry>of() : entries) {
            if (!sameCurrencyFile(entry.fileName(), fileName)) out.add(entry);
        }
        Entry clean = upsert(entries, next);
        if (clean != null) out.add(clean);
        return sorted(out);
    }

    /**
     * Returns a new sorted list without the entries for that file; the input is not changed.
     */
    public static List<Entry> withoutFile(Collection<Entry> entries, String fileName) {
        String clean = sanitizeCurrencyFileName(fileName);
        List<Entry> out = new ArrayList<>();
        for (Entry entry : entries == null ? List.<Entry>of() : entries) {
            if (!sameCurrencyFile(entry.fileName(), clean)) out.add(entry);
        }
        return sorted(out);
    }

    /**
     * Checks the in-memory entries first, then the disk, so a file that is not in the list still
     * counts; a blank name or a path the resolver rejects gives false.
     */
    public static boolean fileExists(Collection<Entry> entries, String fileName) {
        String clean = sanitizeCurrencyFileName(fileName);
        if (clean.isBlank()) return false;
        for (Entry entry : entries == null ? List.<Entry>of() : entries) {
            if (sameCurrencyFile(entry.fileName(), clean)) return true;
        }
        Path path = DochiSafePaths.resolve(CurrencyPaths.definitionsFolder(), clean);
        return path != null && Files.isRegularFile(path);
    }

    /**
     * Compares sanitized ids; an entry in the same file is skipped so re-saving a file never
     * clashes with itself, and entry ids that sanitize to empty never match.
     */
    public static boolean idExistsInOtherFile(Collection<Entry> entries, String id, String fileName) {
        String cleanId = sanitizeId(id);
        String cleanFile = sanitizeCurrencyFileName(fileName);
        if (cleanId.isBlank()) return false;
        for (Entry entry : entries == null ? List.<Entry>of() : entries) {
            if (cleanId.equals(sanitizeId(entry.id())) && !sameCurrencyFile(entry.fileName(), cleanFile)) return true;
        }
        return false;
    }

    /**
     * Only entries whose physical item is enabled are compared, so disabled physical items never
     * block an id.
     */
    public static boolean physicalItemIdExistsInOtherFile(Collection<Entry> entries, String physicalItemId, String fileName) {
        String cleanId = sanitizeId(physicalItemId);
        String cleanFile = sanitizeCurrencyFileName(fileName);
        if (cleanId.isBlank()) return false;
        for (Entry entry : entries == null ? List.<Entry>of() : entries) {
            JsonObject physicalItem = objectValue(entry.root(), "physicalItem");
            if (!boolValue(physicalItem, "enabled", false)) continue;
            String existingId = sanitizeId(string(physicalItem, "id", ""));
            if (cleanId.equals(existingId) && !sameCurrencyFile(entry.fileName(), cleanFile)) return true;
        }
        return false;
    }

    /**
     * Gives the position in the sorted order, not the input order; an unknown file gives the last
     * index, e.g. 2 for three entries, and an empty list gives 0.
     */
    public static int indexOfFile(Collection<Entry> entries, String fileName) {
        String clean = sanitizeCurrencyFileName(fileName);
        List<Entry> sorted = sorted(entries);
        for (int i = 0; i < sorted.size(); i++) {
            if (sameCurrencyFile(sorted.get(i).fileName(), clean)) return i;
        }
        return sorted.isEmpty() ? 0 : sorted.size() - 1;
    }

    /**
     * The raw name falls back to the id; a blank translation result also falls back to the id.
     */
    public static String displayName(JsonObject root, String fallbackId) {
        String rawName = string(root, "name", fallbackId);
        boolean explicitKey = boolValue(root, "nameTranslationKey", false);
        return firstNonBlank(DochiGameEditorText.translateIfKey(rawName, explicitKey), fallbackId);
    }

    /**
     * Trimmed and lowercased, the whole value must consist of a-z, 0-9, underscore, dot or hyphen;
     * otherwise the result is empty, e.g. " Gold_1 " gives "gold_1" and "a b" gives "".
     */
    public static String sanitizeId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return clean.matches("[a-z0-9_.-]+") ? clean : "";
    }

    public static String currencyFileNameForId(String id) {
        String clean = sanitizeId(id);
        return clean.isBlank() ? "" : clean + ".json";
    }

    /**
     * Keeps only the last path segment, after turning backslashes into slashes, adds ".json" when
     * absent and sanitizes the stem; e.g. "defs\Gold.JSON" gives "gold.json" and "x y.json" gives
     * "".
     */
    public static String sanitizeCurrencyFileName(String value) {
        String clean = value == null ? "" : value.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        if (clean.isBlank()) return "";
        int slash = clean.lastIndexOf('/');
        if (slash >= 0) clean = clean.substring(slash + 1);
        if (!clean.endsWith(".json")) clean += ".json";
        String id = stripJson(clean);
        String cleanId = sanitizeId(id);
        return cleanId.isBlank() ? "" : cleanId + ".json";
    }

    /**
     * Removes a ".json" suffix in any case; 5 is the suffix length, and the rest keeps its case.
     */
    public static String stripJson(String value) {
        String clean = value == null ? "" : value.trim();
        return clean.toLowerCase(Locale.ROOT).endsWith(".json")
                ? clean.substring(0, clean.length() - 5)
                : clean;
    }

    /**
     * Both names are sanitized first, so two names that both fail sanitizing become empty and
     * count as the same file.
     */
    public static boolean sameCurrencyFile(String a, String b) {
        return sanitizeCurrencyFileName(a).equalsIgnoreCase(sanitizeCurrencyFileName(b));
    }

    public static String toJson(JsonObject root) {
        return GSON.toJson(root == null ? new JsonObject() : root);
    }

    /**
     * Tries new_currency, then new_currency_2 up to new_currency_999, and only past those uses a
     * millisecond timestamp suffix.
     */
    private static String nextDraftId(Collection<Entry> entries) {
        if (!containsId(entries, NEW_CURRENCY_ID)) return NEW_CURRENCY_ID;
        for (int i = 2; i < 1000; i++) {
            String candidate = NEW_CURRENCY_ID + "_" + i;
            if (!containsId(entries, candidate)) return candidate;
        }
        return NEW_CURRENCY_ID + "_" + System.currentTimeMillis();
    }

    /**
     * Ids are compared after sanitizing, so "New_Currency" in an entry matches new_currency.
     */
    private static boolean containsId(Collection<Entry> entries, String id) {
        String cleanId = sanitizeId(id);
        for (Entry entry : entries == null ? List.<Entry>of() : entries) {
            if (cleanId.equals(sanitizeId(entry.id()))) return true;
        }
        return false;
    }

    private static String normalizeCurrencyItemNbt(String itemId, String nbt, String currencyId) {
        return nbt == null ? "" : nbt.trim();
    }

    /**
     * Missing keys and JSON null give the fallback; numbers and booleans come back as their text,
     * while objects and arrays throw inside and give the fallback.
     */
    private static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A value that cannot be read as an int, such as non-numeric text, gives the fallback.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static long longValue(JsonObject object, String key, long fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsLong();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Returns a new empty object when the value is missing or not an object, so callers read from
     * it without null checks; that empty object is not attached to the root.
     */
    private static JsonObject objectValue(JsonObject object, String key) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || !element.isJsonObject() ? new JsonObject() : element.getAsJsonObject();
        } catch (RuntimeException ignored) {
            return new JsonObject();
        }
    }

    /**
     * Objects and arrays cannot be read as booleans and give the fallback.
     */
    private static boolean boolValue(JsonObject object, String key, boolean fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Returns the first value that is non-null and not blank, trimmed, or empty when there is
     * none.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) if (value != null && !value.isBlank()) return value.trim();
        return "";
    }

    /**
     * The id is kept as read, the file name is sanitized by the loaders, and the root is
     * deep-copied when loaded.
     */
    public record Entry(String id, String fileName, JsonObject root) {
    }

    /**
     * The compact constructor normalizes every field except enabled, autoConvertOnPickup,
     * currencySystem and baseUnitName; the shorter constructors default currencySystem to false
     * and baseUnitName to empty.
     */
    public record Draft(
            String loadedFileName,
            String id,
            String name,
            boolean nameTranslationKey,
            String displayFormat,
            String itemIcon,
            String itemNbt,
            String deathRule,
            int deathLossPercent,
            boolean enabled,
            boolean autoConvertOnPickup,
            boolean physicalItemEnabled,
            String physicalItemName,
            boolean physicalItemNameTranslationKey,
            String physicalItemId,
            long physicalItemValue,
            java.util.List<CurrencyDefinition.ItemConversion> conversionItems,
            boolean currencySystem,
            String baseUnitName) {
        /**
         * Delegates with currencySystem false and an empty baseUnitName.
         */
        public Draft(String loadedFileName, String id, String name, boolean nameTranslationKey, String displayFormat,
                     String itemIcon, String itemNbt, String deathRule, int deathLossPercent, boolean enabled,
                     boolean autoConvertOnPickup, boolean physicalItemEnabled, String physicalItemName,
                     boolean physicalItemNameTranslationKey, String physicalItemId, long physicalItemValue,
                     java.util.List<CurrencyDefinition.ItemConversion> conversionItems) {
            this(loadedFileName, id, name, nameTranslationKey, displayFormat, itemIcon, itemNbt, deathRule,
                    deathLossPercent, enabled, autoConvertOnPickup, physicalItemEnabled, physicalItemName,
                    physicalItemNameTranslationKey, physicalItemId, physicalItemValue, conversionItems, false, "");
        }

        /**
         * Delegates with an empty baseUnitName.
         */
        public Draft(String loadedFileName, String id, String name, boolean nameTranslationKey, String displayFormat,
                     String itemIcon, String itemNbt, String deathRule, int deathLossPercent, boolean enabled,
                     boolean autoConvertOnPickup, boolean physicalItemEnabled, String physicalItemName,
                     boolean physicalItemNameTranslationKey, String physicalItemId, long physicalItemValue,
                     java.util.List<CurrencyDefinition.ItemConversion> conversionItems, boolean currencySystem) {
            this(loadedFileName, id, name, nameTranslationKey, displayFormat, itemIcon, itemNbt, deathRule,
                    deathLossPercent, enabled, autoConvertOnPickup, physicalItemEnabled, physicalItemName,
                    physicalItemNameTranslationKey, physicalItemId, physicalItemValue, conversionItems,
                    currencySystem, "");
        }

        /**
         * The name and id are trimmed before the physical name fallback, so that fallback sees the
         * cleaned values; an invalid loaded file name becomes empty, and planSave treats that as a
         * new file.
         */
        public Draft {
            loadedFileName = sanitizeCurrencyFileName(loadedFileName);
            id = id == null ? "" : id.trim();
            name = name == null ? "" : name.trim();
            displayFormat = firstNonBlank(displayFormat, "%s");
            itemIcon = itemIcon == null ? "" : itemIcon.trim();
            itemNbt = itemNbt == null ? "" : itemNbt.trim();
            deathRule = CurrencyDefinition.normalizeDeathRule(deathRule);
            deathLossPercent = CurrencyDefinition.normalizeDeathLossPercent(deathLossPercent);
            physicalItemName = firstNonBlank(physicalItemName, name, id, "Physical Currency");
            physicalItemNameTranslationKey = physicalItemNameTranslationKey
                    || DochiGameEditorText.looksLikeTranslationKey(physicalItemName);
            physicalItemId = physicalItemId == null ? "" : physicalItemId.trim();
            physicalItemValue = CurrencyDefinition.normalizePhysicalItemValue(physicalItemValue);
            // An immutable copy, so later changes to the caller's list do not reach the draft;
            // null becomes an empty list.
            conversionItems = java.util.List.copyOf(conversionItems == null ? java.util.List.of() : conversionItems);
        }

        /**
         * The physical item name is taken from the name or id and its translation flag from
         * whether that name looks like a key; the draft has no conversions.
         */
        public Draft(String loadedFileName,
                     String id,
                     String name,
                     boolean nameTranslationKey,
                     String displayFormat,
                     String itemIcon,
                     String itemNbt,
                     String deathRule,
                     int deathLossPercent,
                     boolean enabled,
                     boolean autoConvertOnPickup,
                     boolean physicalItemEnabled,
                     String physicalItemId,
                     long physicalItemValue) {
            this(loadedFileName, id, name, nameTranslationKey, displayFormat, itemIcon, itemNbt, deathRule,
                    deathLossPercent, enabled, autoConvertOnPickup, physicalItemEnabled,
                    firstNonBlank(name, id, "Physical Currency"),
                    DochiGameEditorText.looksLikeTranslationKey(firstNonBlank(name, id, "Physical Currency")),
                    physicalItemId, physicalItemValue, java.util.List.of());
        }

        /**
         * As the shorter form, but with the given conversion list.
         */
        public Draft(String loadedFileName,
                     String id,
                     String name,
                     boolean nameTranslationKey,
                     String displayFormat,
                     String itemIcon,
                     String itemNbt,
                     String deathRule,
                     int deathLossPercent,
                     boolean enabled,
                     boolean autoConvertOnPickup,
                     boolean physicalItemEnabled,
                     String physicalItemId,
                     long physicalItemValue,
                     java.util.List<CurrencyDefinition.ItemConversion> conversionItems) {
            this(loadedFileName, id, name, nameTranslationKey, displayFormat, itemIcon, itemNbt, deathRule,
                    deathLossPercent, enabled, autoConvertOnPickup, physicalItemEnabled,
                    firstNonBlank(name, id, "Physical Currency"),
                    DochiGameEditorText.looksLikeTranslationKey(firstNonBlank(name, id, "Physical Currency")),
                    physicalItemId, physicalItemValue, conversionItems);
        }

        /**
         * A blank id falls back to new_currency, and the physical item id is that id plus "_item";
         * the physical item starts disabled with unit value 1.
         */
        public static Draft defaults(String id) {
            return new Draft("", firstNonBlank(id, NEW_CURRENCY_ID), NEW_CURRENCY_NAME, false,
                    "%s", "", "", "KEEP", 0, true, true, false, "Physical Currency", false,
                    firstNonBlank(id, NEW_CURRENCY_ID) + "_item", 1L, java.util.List.of());
        }

        /**
         * Each with-method builds a new Draft through the canonical constructor, so normalization
         * runs again; here the new file name is sanitized.
         */
        public Draft withLoadedFileName(String value) {
            return new Draft(value, id, name, nameTranslationKey, displayFormat, itemIcon, itemNbt, deathRule,
                    deathLossPercent, enabled, autoConvertOnPickup, physicalItemEnabled, physicalItemName,
                    physicalItemNameTranslationKey, physicalItemId, physicalItemValue, conversionItems,
                    currencySystem, baseUnitName);
        }

        public Draft withId(String value) {
            return new Draft(loadedFileName, value, name, nameTranslationKey, displayFormat, itemIcon, itemNbt, deathRule,
                    deathLossPercent, enabled, autoConvertOnPickup, physicalItemEnabled, physicalItemName,
                    physicalItemNameTranslationKey, physicalItemId, physicalItemValue, conversionItems,
                    currencySystem, baseUnitName);
        }

        public Draft withItemIcon(String value) {
            return new Draft(loadedFileName, id, name, nameTranslationKey, displayFormat, value, itemNbt, deathRule,
                    deathLossPercent, enabled, autoConvertOnPickup, physicalItemEnabled, physicalItemName,
                    physicalItemNameTranslationKey, physicalItemId, physicalItemValue, conversionItems,
                    currencySystem, baseUnitName);
        }

        public Draft withItemNbt(String value) {
            return new Draft(loadedFileName, id, name, nameTranslationKey, displayFormat, itemIcon, value, deathRule,
                    deathLossPercent, enabled, autoConvertOnPickup, physicalItemEnabled, physicalItemName,
                    physicalItemNameTranslationKey, physicalItemId, physicalItemValue, conversionItems,
                    currencySystem, baseUnitName);
        }

        /**
         * Changes only the physical id and value and keeps the current physical name and its flag.
         */
        public Draft withPhysicalItem(String physicalItemId, long physicalItemValue) {
            return new Draft(loadedFileName, id, name, nameTranslationKey, displayFormat, itemIcon, itemNbt, deathRule,
                    deathLossPercent, enabled, autoConvertOnPickup, physicalItemEnabled, physicalItemName,
                    physicalItemNameTranslationKey, physicalItemId, physicalItemValue, conversionItems,
                    currencySystem, baseUnitName);
        }

        /**
         * Also replaces the physical name and flag; a blank name still falls back in the
         * constructor to the name, id or "Physical Currency".
         */
        public Draft withPhysicalItem(String physicalItemName, boolean physicalItemNameTranslationKey,
                                      String physicalItemId, long physicalItemValue) {
            return new Draft(loadedFileName, id, name, nameTranslationKey, displayFormat, itemIcon, itemNbt, deathRule,
                    deathLossPercent, enabled, autoConvertOnPickup, physicalItemEnabled, physicalItemName,
                    physicalItemNameTranslationKey, physicalItemId, physicalItemValue, conversionItems,
                    currencySystem, baseUnitName);
        }
    }

    /**
     * planSave returns every status except IO_ERROR, which only saveLocal returns.
     */
    public enum SaveStatus {
        OK,
        INVALID_ID,
        INVALID_ITEM,
        INVALID_PHYSICAL_ID,
        DUPLICATE_PHYSICAL_ID,
        FILE_REQUIRED,
        DUPLICATE_FILE,
        DUPLICATE_ID,
        IO_ERROR
    }

    /**
     * A failed plan has a null root and empty json; ok() is true only for OK.
     */
    public record SavePlan(SaveStatus status, String id, String fileName, JsonObject root, String json) {
        public boolean ok() {
            return status == SaveStatus.OK;
        }

        /**
         * Package-private, so plans from outside this package can only be made through the public
         * constructor.
         */
        static SavePlan failed(SaveStatus status, String id, String fileName, JsonObject root, String json) {
            return new SavePlan(status, id, fileName, root, json);
        }
    }

    /**
     * On success the root is the plan's root; on any failure it is null.
     */
    public record SaveResult(SaveStatus status, JsonObject root) {
    }
}
