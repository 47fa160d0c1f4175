package net.pelrevel.dce.core.currency;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiRegistryUtil;

/**
 * The loaded currency definitions, read from the currency definition folder under the editor
 * root. Definitions are kept in id order and keyed by id; the first file wins when two files
 * declare the same id. The folder is read lazily on first use, again on {@link #reload()}, and by
 * {@link #reloadIfChanged()} only when a file was added, removed or touched, so polling it is
 * cheap. {@link #version()} grows with every load so caches built from the index know when to
 * rebuild.
 */
public final class CurrencyDefinitionIndex {
    private static final Map<String, CurrencyDefinition> DEFINITIONS = new LinkedHashMap<>();
    private static final Map<String, Path> FILES = new LinkedHashMap<>();
    private static String fingerprint = null;
    private static long version;

    private CurrencyDefinitionIndex() {
    }

    /**
     * Rereads every ".json" file. An unreadable, unparsable or id-less file, or a second file with
     * an id already loaded, counts as an error and is skipped.
     */
    public static synchronized ReloadResult reload() {
        DEFINITIONS.clear();
        FILES.clear();
        int loaded = 0;
        int errors = 0;
        List<Path> files = listFiles();
        for (Path file : files) {
            try {
                CurrencyDefinition definition = CurrencyDefinition.fromJson(Files.readString(file, StandardCharsets.UTF_8));
                if (definition == null || DEFINITIONS.containsKey(definition.id())) {
                    errors++;
                    continue;
                }
                DEFINITIONS.put(definition.id(), definition);
                FILES.put(definition.id(), file);
                loaded++;
            } catch (IOException | RuntimeException ignored) {
                errors++;
            }
        }
        List<Map.Entry<String, CurrencyDefinition>> sorted = new ArrayList<>(DEFINITIONS.entrySet());
        sorted.sort(Map.Entry.comparingByKey());
        DEFINITIONS.clear();
        for (Map.Entry<String, CurrencyDefinition> entry : sorted) DEFINITIONS.put(entry.getKey(), entry.getValue());
        fingerprint = fingerprint(files);
        version++;
        return new ReloadResult(loaded, errors);
    }

    /** Reloads only when the folder's files changed since the last load. */
    public static synchronized boolean reloadIfChanged() {
        String current = fingerprint(listFiles());
        if (current.equals(fingerprint)) return false;
        reload();
        return true;
    }

    public static synchronized Collection<CurrencyDefinition> all() {
        ensureLoaded();
        return List.copyOf(DEFINITIONS.values());
    }

    public static synchronized CurrencyDefinition get(String currencyId) {
        ensureLoaded();
        return currencyId == null ? null : DEFINITIONS.get(currencyId.trim());
    }

    public static boolean exists(String currencyId) {
        return get(currencyId) != null;
    }

    /** Only definitions whose physical item is enabled answer to their physical item id. */
    public static synchronized CurrencyDefinition getByPhysicalItemId(String physicalItemId) {
        ensureLoaded();
        if (physicalItemId == null || physicalItemId.isBlank()) return null;
        String clean = physicalItemId.trim();
        for (CurrencyDefinition definition : DEFINITIONS.values()) {
            if (definition.physicalItemEnabled() && clean.equals(definition.physicalItemId())) return definition;
        }
        return null;
    }

    public static CurrencyDefinition firstByItemIcon(String itemId) {
        return firstByItemIcon(itemId, "");
    }

    /**
     * An exact NBT match wins; otherwise the first item-backed definition without NBT for the
     * item. A definition that declares NBT never serves as the id-only fallback.
     */
    public static synchronized CurrencyDefinition firstByItemIcon(String itemId, String itemNbt) {
        ensureLoaded();
        String clean = itemId == null ? "" : itemId.trim();
        String cleanNbt = itemNbt == null ? "" : itemNbt.trim();
        if (clean.isBlank()) return null;
        CurrencyDefinition idOnly = null;
        for (CurrencyDefinition definition : DEFINITIONS.values()) {
            if (!definition.itemBacked() || !clean.equals(definition.itemIcon())) continue;
            if (!definition.itemNbt().isBlank()) {
                if (definition.itemNbt().equals(cleanNbt)) return definition;
                continue;
            }
            if (idOnly == null) idOnly = definition;
        }
        return idOnly;
    }

    /**
     * Finds the enabled currency that converts this item on pickup, with the same exact-NBT-first
     * rule as {@link #firstByItemIcon(String, String)}. Currency systems are valued from their
     * denominations instead and do not take part.
     */
    public static synchronized ItemConversionMatch firstByConversionItem(String itemId, String itemNbt) {
        ensureLoaded();
        String clean = itemId == null ? "" : itemId.trim();
        String cleanNbt = itemNbt == null ? "" : itemNbt.trim();
        if (clean.isBlank()) return null;
        ItemConversionMatch idOnly = null;
        for (CurrencyDefinition definition : DEFINITIONS.values()) {
            if (!definition.enabled() || !definition.autoConvertOnPickup() || definition.isCurrencySystem()) continue;
            for (CurrencyDefinition.ItemConversion conversion : definition.conversionItems()) {
                if (!clean.equals(conversion.itemId()) || conversion.unitValue() <= 0L) continue;
                if (!conversion.nbt().isBlank()) {
                    if (conversion.nbt().equals(cleanNbt)) return new ItemConversionMatch(definition, conversion.unitValue());
                    continue;
                }
                if (idOnly == null) idOnly = new ItemConversionMatch(definition, conversion.unitValue());
            }
        }
        return idOnly;
    }

    /** Writes a new enabled currency with default settings under the given id and name. */
    public static synchronized SaveResult create(String currencyId, String name) {
        ensureLoaded();
        if (!isValidCurrencyId(currencyId)) return new SaveResult(SaveStatus.INVALID_ID);
        if (DEFINITIONS.containsKey(currencyId)) return new SaveResult(SaveStatus.DUPLICATE);
        JsonObject root = CurrencyDefinitionService.rootFromDraft(CurrencyDefinitionService.Draft.defaults(currencyId));
        if (name != null && !name.isBlank()) root.addProperty("name", name.trim());
        CurrencyDefinition definition = CurrencyDefinition.fromJson(root.toString());
        return save(definition);
    }

    /**
     * Writes the definition over its own file (or a new "id.json"), then reloads. The id must be
     * valid, and an enabled physical item needs a valid id that no other currency uses.
     */
    public static synchronized SaveResult save(CurrencyDefinition definition) {
        ensureLoaded();
        if (definition == null || !isValidCurrencyId(definition.id())) return new SaveResult(SaveStatus.INVALID_ID);
        if (definition.physicalItemEnabled()) {
            if (!isValidCurrencyId(definition.physicalItemId())) return new SaveResult(SaveStatus.INVALID_PHYSICAL_ID);
            CurrencyDefinition existing = getByPhysicalItemId(definition.physicalItemId());
            if (existing != null && !existing.id().equals(definition.id())) {
                return new SaveResult(SaveStatus.DUPLICATE_PHYSICAL_ID);
            }
        }
        Path file = FILES.getOrDefault(definition.id(), folder().resolve(definition.id() + ".json"));
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temp, new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(definition.root()), StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException exception) {
            return new SaveResult(SaveStatus.IO_ERROR);
        }
        reload();
        return new SaveResult(SaveStatus.OK);
    }

    /** Ids are lowercase letters, digits, '_', '.' and '-' (the form file names are made from). */
    public static boolean isValidCurrencyId(String currencyId) {
        return currencyId != null && !currencyId.isBlank()
                && currencyId.equals(CurrencyDefinitionService.sanitizeId(currencyId));
    }

    /** True only for an id naming an item that is registered in this game. */
    public static boolean isValidItemId(String itemId) {
        if (itemId == null || itemId.isBlank()) return false;
        ResourceLocation id = ResourceLocation.tryParse(itemId.trim());
        return id != null && DochiRegistryUtil.item(id) != null;
    }

    public static synchronized long version() {
        return version;
    }

    private static void ensureLoaded() {
        if (fingerprint == null) reload();
    }

    private static Path folder() {
        return DochiEditorPaths.editorRoot().resolve("currency").resolve("definitions").normalize();
    }

    private static List<Path> listFiles() {
        Path folder = folder();
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> stream = Files.list(folder)) {
            return stream.filter(path -> path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json"))
                    .filter(Files::isRegularFile)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        } catch (IOException ignored) {
            return List.of();
        }
    }

    private static String fingerprint(List<Path> files) {
        StringBuilder out = new StringBuilder();
        for (Path file : files) {
            out.append(file.getFileName()).append(':');
            try {
                out.append(Files.size(file)).append(':').append(Files.getLastModifiedTime(file).toMillis());
            } catch (IOException ignored) {
                out.append('?');
            }
            out.append('\n');
        }
        return out.toString();
    }

    /** Status names are mirrored by {@link CurrencyStorage.SaveStatus}, which maps them by name. */
    public enum SaveStatus {
        OK,
        INVALID_ID,
        INVALID_PHYSICAL_ID,
        DUPLICATE_PHYSICAL_ID,
        DUPLICATE,
        IO_ERROR
    }

    public record SaveResult(SaveStatus status) {
    }

    public record ReloadResult(int loaded, int errors) {
    }

    /** The currency an item converts into, and how many units one such item is worth. */
    public record ItemConversionMatch(CurrencyDefinition definition, long unitValue) {
    }
}
