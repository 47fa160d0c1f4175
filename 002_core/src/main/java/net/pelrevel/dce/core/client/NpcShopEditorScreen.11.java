package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.compat.CobbleDollarsCompat;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.shop.ShopBarterCosts;
import net.pelrevel.dce.core.shop.ShopCurrencySpec;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.pelrevel.dce.core.shop.ShopItemFactory;
import net.minecraft.client.Minecraft;

@Environment(EnvType.CLIENT)
final class NpcShopEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    @Environment(EnvType.CLIENT)
    private enum ShopTab {
        SHOP,
        PRODUCT,
        PAYMENT,
        RESTOCK,
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final int entityId;
    private final DialogueDocument document;
    private final EditorJsonPipeline jsonPipeline;
    private String shopId = "npc_shop";
    private String title = "NPC Shop";
    private boolean titleTranslationKey;
    private String currency = "minecraft:emerald";
    private String currencyItemNbt = "";
    private String currencyMode = "item";
    private String currencyId = "";
    private boolean preserveLegacyRootCurrency;
    private String legacyRootCurrencyId = "";
    private String tradeMode = "buy_only";
    private String itemEditMode = "buy";
    private String shopGuiSource = "default";
    private String shopGuiJsonFileName = "default_shop_gui.json";
    private int selectedIndex;
    private int selectedSellIndex;
    private ShopTab shopTab = ShopTab.PRODUCT;
    private boolean currencyPickerOpen;
    private boolean currencyItemPickerOpen;
    private boolean currencyJsonPickerOpen;
    private String currencyPickerTarget = "shop";
    private boolean barterOpen;
    private int barterPickerIndex = -1;
    private JsonArray barterDraft = new JsonArray();
    private String currencyItemSearch = "";
    private String currencyJsonSearch = "";
    private String requestedCurrencyJsonPath = "";
    private int currencyPickerIndex;
    private int currencyItemPickerIndex;
    private int currencyJsonPickerIndex;
    private final List<CurrencyDefinition> currencyPickerEntries = new ArrayList<>();
    private final List<InventoryItemEntry> currencyItemPickerEntries = new ArrayList<>();
    private final List<Path> currencyJsonFiles = new ArrayList<>();
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private int itemListScroll;

    @Environment(EnvType.CLIENT)
    private record InventoryItemEntry(String itemId, String nbt, int count, String displayName) {}

    /**
     * Builds a root object from the shop-wide currency fields and an item object from the item's
     * own override, then lets ShopCurrencySpec.resolve combine them, so labels and validity checks
     * see the item's currency against the current shop settings.
     */
    private ShopCurrencySpec effectiveItemCurrencySpec(ShopItem item) {
        JsonObject root = new JsonObject();
        String rootMode = normalizeCurrencyMode(currencyMode);
        // The same item id is written under both keys, and a blank root currency falls back to
        // minecraft:emerald.
        root.addProperty("currencyItem", sanitizeResource(firstNonBlank(currency, "minecraft:emerald")));
        root.addProperty("currency", sanitizeResource(firstNonBlank(currency, "minecraft:emerald")));
        if (!currencyItemNbt.isBlank()) {
            root.addProperty("currencyItemNbt", currencyItemNbt);
        }
        // While the legacy form is preserved, no currencyType is written and currencyId is only
        // the stored legacy id, left out when blank.
        if (preserveLegacyRootCurrency) {
            if (!legacyRootCurrencyId.isBlank()) {
                root.addProperty("currencyId", legacyRootCurrencyId);
            }
        } else {
            root.addProperty("currencyType", rootMode);
        }
        // Outside the legacy form, currencyId is present only for the currency and currency_system
        // modes and is kept out for every other mode.
        if (!preserveLegacyRootCurrency && ("currency".equals(rootMode) || "currency_system".equals(rootMode))) {
            root.addProperty("currencyId", sanitizeCurrencyId(currencyId));
        } else if (!preserveLegacyRootCurrency) {
            root.remove("currencyId");
        }
        JsonObject itemJson = new JsonObject();
        writeItemCurrency(itemJson, item);
        return ShopCurrencySpec.resolve(root, itemJson);
    }

    private String effectiveItemCurrencyLabel(ShopItem item) {
        // Barter items show the barter title before any currency is resolved, so their currency
        // fields never make the label read as invalid.
        if (item != null && ShopBarterCosts.enabled(item.source)) {
            return shopEditorText("barter.title", "Required items per trade");
        }
        ShopCurrencySpec spec = effectiveItemCurrencySpec(item);
        if (spec == null || !spec.valid()) {
            return shopEditorText("item_currency.invalid", "Invalid currency override");
        }
        // A definition is looked up by id for the CURRENCY kind and by item plus NBT only in
        // LEGACY mode. Any other case yields null.
        CurrencyDefinition definition = spec.kind() == ShopCurrencySpec.Kind.CURRENCY
                ? editorCurrencyDefinitionById(spec.currencyId())
                : spec.mode() == ShopCurrencySpec.Mode.LEGACY
                ? editorCurrencyDefinitionByItem(spec.itemId(), spec.itemNbt())
                : null;
        if (definition != null) {
            return "currency:" + definition.id();
        }
        if (spec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) {
            return "CobbleDollars";
        }
        // Example: an item currency minecraft:emerald with NBT shows as "item:minecraft:emerald
        // [NBT]". An unknown currency id still shows as "currency:<id>".
        return spec.kind() == ShopCurrencySpec.Kind.ITEM
                ? "item:" + spec.itemId() + (spec.itemNbt().isBlank() ? "" : " [NBT]")
                : "currency:" + spec.currencyId();
    }

    /**
     * Checks run in order: spec validity, then kind. CURRENCY needs a known definition and
     * COBBLEDOLLARS needs the compat layer. Every other kind needs parseable NBT. A legacy item
     * that matches a definition passes, otherwise the item must be non-air and resolvable.
     */
    private boolean itemCurrencyValid(ShopItem item) {
        ShopCurrencySpec spec = effectiveItemCurrencySpec(item);
        if (spec == null || !spec.valid()) {
            return false;
        }
        if (spec.kind() == ShopCurrencySpec.Kind.CURRENCY) {
            return editorCurrencyDefinitionById(spec.currencyId()) != null;
        }
        if (spec.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) {
            return CobbleDollarsCompat.isAvailable();
        }
        if (!ShopItemFactory.isValidNbt(spec.itemNbt())) {
            return false;
        }
        if (spec.mode() == ShopCurrencySpec.Mode.LEGACY && editorCurrencyDefinitionByItem(spec.itemId(), spec.itemNbt()) != null) {
            return true;
        }
        return !"minecraft:air".equals(spec.itemId()) && itemFromId(spec.itemId()) != null;
    }

    /**
     * Example: "barter.title" becomes the key "dochi_rpg_maker.editor.shop.barter.title".
     */
    private static String shopEditorText(String suffix, String fallback) {
        return DochiGameEditorText.translateOrFallback("dochi_rpg_maker.editor.shop." + suffix, fallback);
    }

    /**
     * Null when no definitions have been loaded.
     */
    private CurrencyDefinition firstCurrencyDefinition() {
        List<CurrencyDefinition> definitions = currencyDefinitions();
        return definitions.isEmpty() ? null : definitions.get(0);
    }

    private List<CurrencyDefinition> currencyDefinitions() {
        // Returns a copy, so callers cannot change the picker list through it.
        return new ArrayList<>(currencyPickerEntries);
    }

    private void refreshCurrencyPickerEntries() {
        // Only sends a request. currencyPickerEntries is not changed here.
        jsonPipeline.requestLoad("currency_index", "");
    }

    private void refreshCurrencyJsonFiles() {
        currencyJsonFiles.clear();
        jsonPipeline.requestList("currency");
        // Math.max(0, ...) keeps the upper bound non-negative, so an empty list clamps the index
        // to 0.
        currencyJsonPickerIndex = clamp(currencyJsonPickerIndex, 0, Math.max(0, currencyJsonFiles.size() - 1));
    }

    private void refreshCurrencyItemPickerEntries() {
        currencyItemPickerEntries.clear();
        for (EditorValueProvider.InventoryItemEntry entry : EditorValueProvider.inventoryCurrencyItems()) {
            currencyItemPickerEntries.add(new InventoryItemEntry(entry.itemId(), entry.nbt(), entry.count(), entry.displayName()));
        }
        // Same clamp as for the JSON files: an empty list gives index 0.
        currencyItemPickerIndex = clamp(currencyItemPickerIndex, 0, Math.max(0, currencyItemPickerEntries.size() - 1));
    }

    private List<InventoryItemEntry> filteredCurrencyItemEntries() {
        // Reads the live text field, falling back to the stored search, and matches
        // case-insensitively.
        String search = rawFieldOr("currencyItemSearch", currencyItemSearch).toLowerCase(Locale.ROOT).trim();
        if (search.isBlank()) {
            return new ArrayList<>(currencyItemPickerEntries);
        }
        List<InventoryItemEntry> out = new ArrayList<>();
        for (InventoryItemEntry entry : currencyItemPickerEntries) {
            // Id, display name and NBT are joined with spaces, so "emer" matches
            // "minecraft:emerald Emerald ".
            String searchable = entry.itemId() + " " + firstNonBlank(entry.displayName(), "") + " " + firstNonBlank(entry.nbt(), "");
            if (searchable.toLowerCase(Locale.ROOT).contains(search)) {
                out.add(entry);
            }
        }
        return out;
    }

    private List<Path> filteredCurrencyJsonFiles() {
        String search = rawFieldOr("currencyJsonSearch", currencyJsonSearch).toLowerCase(Locale.ROOT).trim();
        if (search.isBlank()) {
            return new ArrayList<>(currencyJsonFiles);
        }
        List<Path> out = new ArrayList<>();
        for (Path file : currencyJsonFiles) {
            // Backslashes become '/' so searches typed with '/' also match Windows-style paths.
            String label = file.toString().replace('\\', '/').toLowerCase(Locale.ROOT);
            if (label.contains(search)) {
                out.add(file);
            }
        }
        return out;
    }

    private void syncCurrencyItemSearch() {
        currencyItemSearch = rawFieldOr("currencyItemSearch", currencyItemSearch).trim();
    }

    private void syncCurrencyJsonSearch() {
        currencyJsonSearch = rawFieldOr("currencyJsonSearch", currencyJsonSearch).trim();
    }

    /**
     * A miss, including a null id, returns 0, the same as a match on the first entry.
     */
    private int indexOfCurrency(String id) {
        String clean = id == null ? "" : id.trim();
        for (int i = 0; i < currencyPickerEntries.size(); i++) {
            if (currencyPickerEntries.get(i).id().equals(clean)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Both the sanitized id and the sanitized NBT must match. A miss returns 0.
     */
    private int indexOfCurrencyItem(String itemId, String itemNbt) {
        String clean = sanitizeResource(firstNonBlank(itemId, ""));
        String cleanNbt = ShopCurrencySpec.sanitizeItemNbt(itemNbt);
        for (int i = 0; i < currencyItemPickerEntries.size(); i++) {
            InventoryItemEntry entry = currencyItemPickerEntries.get(i);
            if (entry.itemId().equals(clean) && entry.nbt().equals(cleanNbt)) {
                return i;
            }
        }
        return 0;
    }

    private void applySelectedCurrency() {
        if (currencyPickerEntries.isEmpty()) {
            showStatus("No Dochi currency definitions found.");
            return;
        }
        currencyPickerIndex = clamp(currencyPickerIndex, 0, currencyPickerEntries.size() - 1);
        CurrencyDefinition definition = currencyPickerEntries.get(currencyPickerIndex);
        if ("item".equals(currencyPickerTarget)) {
            ShopItem selected = selectedItem();
            // Sell items are left unchanged, and returning here also keeps the pickers open and
            // the target as it was.
            if (selected == null || editingSellItems()) {
                return;
            }
            selected.currencyMode = definition != null && definition.isCurrencySystem()
                    ? ShopCurrencySpec.Mode.CURRENCY_SYSTEM
                    : ShopCurrencySpec.Mode.CURRENCY;
            selected.currencyKind = ShopCurrencySpec.Kind.CURRENCY;
            selected.currencyId = definition.id();
            selected.currencyItem = sanitizeResource(definition.itemIcon());
            selected.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
        } else {
            // Ends the preserved legacy form before the root fields are overwritten.
            markRootCurrencyExplicit();
            currencyMode = definition != null && definition.isCurrencySystem() ? "currency_system" : "currency";
            currencyId = definition.id();
            currency = sanitizeResource(definition.itemIcon());
            currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
        }
        currencyPickerOpen = false;
        currencyJsonPickerOpen = false;
        currencyItemPickerOpen = false;
        showStatus(("item".equals(currencyPickerTarget)
                ? shopEditorText("item_currency.status", "Buy item currency")
                : "NPC shop currency") + ": " + currencyDisplayName(definition));
        // Every successful apply resets the target, so the next picker defaults to the shop
        // currency.
        currencyPickerTarget = "shop";
        init();
    }

    private void applySelectedCurrencyJson() {
        syncCurrencyJsonSearch();
        List<Path> files = filteredCurrencyJsonFiles();
        if (files.isEmpty()) {
            showStatus(currencyJsonFiles.isEmpty() ? "No currency JSON files found." : "No matching currency JSON files.");
            return;
        }
        // The index refers to a position in the filtered list, not the full one.
        currencyJsonPickerIndex = clamp(currencyJsonPickerIndex, 0, files.size() - 1);
        Path file = files.get(currencyJsonPickerIndex);
        String path = file.toString().replace('\\', '/');
        // Only a load request is sent. applyCurrencyJsonDefinition clears this path once a
        // definition is applied.
        requestedCurrencyJsonPath = path;
        showStatus("Loading currency JSON: " + path);
        jsonPipeline.requestLoad("currency", path);
    }

    private void applyCurrencyJsonDefinition(String path, JsonObject root) {
        // The object goes back through a JSON string because CurrencyDefinition.fromJson takes
        // text.
        CurrencyDefinition definition = root == null ? null : CurrencyDefinition.fromJson(GSON.toJson(root));
        // Rejects a null root or a blank id before any state changes.
        if (definition == null || definition.id().isBlank()) {
            showStatus("Currency JSON load failed: missing currency id.");
            return;
        }
        if ("item".equals(currencyPickerTarget)) {
            ShopItem selected = selectedItem();
            if (selected == null || editingSellItems()) {
                return;
            }
            selected.currencyMode = definition != null && definition.isCurrencySystem()
                    ? ShopCurrencySpec.Mode.CURRENCY_SYSTEM
                    : ShopCurrencySpec.Mode.CURRENCY;
            selected.currencyKind = ShopCurrencySpec.Kind.CURRENCY;
            selected.currencyId = definition.id();
            // For an item override a blank icon falls back to emerald. The root case below tries
            // the current currency first.
            selected.currencyItem = sanitizeResource(firstNonBlank(definition.itemIcon(), "minecraft:emerald"));
            selected.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
        } else {
            markRootCurrencyExplicit();
            currencyMode = definition != null && definition.isCurrencySystem() ? "currency_system" : "currency";
            currencyId = definition.id();
            currency = sanitizeResource(firstNonBlank(definition.itemIcon(), currency, "minecraft:emerald"));
            currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
        }
        // Remember definitions loaded from a file so the picker can offer them again.
        boolean known = false;
        for (CurrencyDefinition candidate : currencyPickerEntries) {
            if (candidate.id().equals(definition.id())) {
                known = true;
                break;
            }
        }
        if (!known) {
            currencyPickerEntries.add(definition);
            // Ids are unique in the picker, and sorting after an insert keeps the list ordered by
            // id.
            currencyPickerEntries.sort(Comparator.comparing(CurrencyDefinition::id));
        }
        currencyJsonPickerOpen = false;
        currencyPickerOpen = false;
        currencyItemPickerOpen = false;
        requestedCurrencyJsonPath = "";
        showStatus(("item".equals(currencyPickerTarget)
                ? shopEditorText("item_currency.status", "Buy item currency")
                : "NPC shop currency JSON") + ": " + path + " -> " + currencyDisplayName(definition));
        currencyPickerTarget = "shop";
        init();
    }

    private void applySelectedCurrencyItem() {
        syncCurrencyItemSearch();
        List<InventoryItemEntry> entries = filteredCurrencyItemEntries();
        if (entries.isEmpty()) {
            showStatus(currencyItemPickerEntries.isEmpty() ? "No inventory items." : "No matching inventory items.");
            return;
        }
        currencyItemPickerIndex = clamp(currencyItemPickerIndex, 0, entries.size() - 1);
        InventoryItemEntry entry = entries.get(currencyItemPickerIndex);
        // An open barter row takes precedence over the currency target, which stays untouched on
        // this path.
        if (barterPickerIndex >= 0) {
            // barterPickerIndex must point at an existing row of barterDraft.
            JsonObject row = barterDraft.get(barterPickerIndex).getAsJsonObject();
            row.addProperty("item", entry.itemId());
            if (entry.nbt().isBlank()) {
                // A blank NBT removes the key instead of storing an empty value.
                row.remove("nbt");
            } else {
                row.addProperty("nbt", entry.nbt());
            }
            currencyItemPickerOpen = false;
            barterOpen = true;
            // -1 returns the item picker to currency selection.
            barterPickerIndex = -1;
            init();
            return;
        }
        if ("item".equals(currencyPickerTarget)) {
            ShopItem selected = selectedItem();
            if (selected == null || editingSellItems()) {
                return;
            }
            selected.currencyMode = ShopCurrencySpec.Mode.ITEM;
            selected.currencyKind = ShopCurrencySpec.Kind.ITEM;
            selected.currencyItem = sanitizeResource(entry.itemId());
            selected.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(entry.nbt());
            // Clearing the id keeps a previous currency definition from staying attached to an
            // item currency.
            selected.currencyId = "";
        } else {
            markRootCurrencyExplicit();
            currencyMode = "item";
            currency = sanitizeResource(entry.itemId());
            currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(entry.nbt());
            currencyId = "";
        }
        currencyItemPickerOpen = false;
        showStatus(("item".equals(currencyPickerTarget)
                ? shopEditorText("item_currency.status", "Buy item currency")
                : "NPC shop currency item") + ": " + entry.itemId());
        currencyPickerTarget = "shop";
        init();
    }

    private String resolvedCurrencyItemForSave() {
        // Side effect: in currency modes the stored root currency is replaced by the definition
        // icon when it has one.
        if ("currency".equals(normalizeCurrencyMode(currencyMode)) || "currency_system".equals(normalizeCurrencyMode(currencyMode))) {
            CurrencyDefinition definition = selectedCurrencyDefinition();
            if (definition != null && !definition.itemIcon().isBlank()) {
                currency = sanitizeResource(definition.itemIcon());
                return currency;
            }
        }
        return sanitizeResource(firstNonBlank(currency, "minecraft:emerald"));
    }

    private String resolvedCurrencyItemNbtForSave() {
        if ("currency".equals(normalizeCurrencyMode(currencyMode)) || "currency_system".equals(normalizeCurrencyMode(currencyMode))) {
            // In currency modes the stored NBT is always replaced by the definition's, even when
            // that is empty.
            CurrencyDefinition definition = selectedCurrencyDefinition();
            if (definition != null) {
                currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
            }
        }
        return ShopCurrencySpec.sanitizeItemNbt(currencyItemNbt);
    }

    private void reopenSelf() {
        // Rebuilds the screen from the current document and passes savedSnapshot unchanged.
        // Selection, edit mode, scroll and undo history are carried over to the new screen.
        NpcShopEditorScreen next = new NpcShopEditorScreen(entityId, document, toShopDocument(), savedSnapshot);
        next.selectedIndex = selectedIndex;
        next.selectedSellIndex = selectedSellIndex;
        next.itemEditMode = itemEditMode;
        next.itemListScroll = itemListScroll;
        next.undoHistory.copyFrom(undoHistory);
        Minecraft.getInstance().setScreen(next);
    }

    private void syncFields() {
        // The previous root values are captured before any field is read, so an edit can be
        // detected afterwards.
        String previousRootCurrency = currency;
        String previousRootCurrencyNbt = currencyItemNbt;
        String previousRootCurrencyId = currencyId;
        boolean wasPreservingLegacyRootCurrency = preserveLegacyRootCurrency;
        shopId = sanitize(firstNonBlank(field("shopId"), shopId, "npc_shop"));
        title = firstNonBlank(field("title"), title, "NPC Shop");
        titleTranslationKey = DochiGameEditorText.looksLikeTranslationKey(title);
        shopGuiSource = normalizeShopGuiSource(shopGuiSource);
        shopGuiJsonFileName = sanitizeGuiJsonFile(firstNonBlank(field("shopGuiJson"), shopGuiJsonFileName,
                "default_shop_gui.json"));
        shopGuiJsonFileName = shopGuiJsonFileName;
        currencyMode = normalizeCurrencyMode(currencyMode);
        tradeMode = ShopDocument.normalizeTradeMode(tradeMode);
        // In currency modes the icon and NBT follow the selected definition, but only when that
        // definition has an icon.
        if ("currency".equals(currencyMode) || "currency_system".equals(currencyMode)) {
            currencyId = sanitizeCurrencyId(firstNonBlank(field("currencyId"), currencyId));
            CurrencyDefinition definition = selectedCurrencyDefinition();
            if (definition != null && !definition.itemIcon().isBlank()) {
                currency = sanitizeResource(definition.itemIcon());
                currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
            }
        } else if ("item".equals(currencyMode)) {
            currency = sanitizeResource(firstNonBlank(field("currency"), currency, "minecraft:emerald"));
            currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(rawFieldOr("currencyItemNbt", currencyItemNbt));
            currencyId = "";
        } else {
            currencyId = "";
        }
        // Any edit to the root currency ends the preserved legacy form.
        if (wasPreservingLegacyRootCurrency && (!currency.equals(previousRootCurrency)
                || !currencyItemNbt.equals(previousRootCurrencyNbt)
                || !currencyId.equals(previousRootCurrencyId))) {
            markRootCurrencyExplicit();
        }
        ShopItem selected = selectedItem();
        // Without a selected item only the shop-level fields are synced.
        if (selected == null) {
            return;
        }
        selected.itemId = sanitizeResource(firstNonBlank(field("itemId"), selected.itemId, "minecraft:stone"));
        selected.name = rawFieldOr("name", selected.name).trim();
        selected.nameTranslationKey = DochiGameEditorText.looksLikeTranslationKey(selected.name);
        // Negative prices are raised to 0.
        selected.price = Math.max(0, parseInt(field("price"), selected.price));
        selected.nbt = rawFieldOr("nbt", selected.nbt).trim();
        // Sell items have their stock, restock and description reset on every sync, and return
        // before the currency and barter sync.
        if (editingSellItems()) {
            // Example: a count of 0 becomes 1 and 100 becomes 64.
            selected.count = clamp(parseInt(field("count"), selected.count), 1, 64);
            selected.stock = -1;
            selected.maxStock = -1;
            selected.restockEnabled = false;
            selected.restockIntervalTicks = 0;
            selected.restockAmount = 0;
            selected.nextRestockGameTime = 0L;
            selected.description = "";
            return;
        }
        syncSelectedItemCurrency(selected);
        selected.count = clamp(parseInt(field("count"), selected.count), 1, 64);
        // Values below -1 are raised to -1.
        selected.stock = Math.max(-1, parseInt(field("stock"), selected.stock));
        // The current value is passed as the default text, so an absent field leaves it unchanged.
        selected.maxStock = Math.max(-1, parseInt(rawFieldOr("maxStock", String.valueOf(selected.maxStock)), selected.maxStock));
        selected.restockIntervalTicks = Math.max(0, parseInt(rawFieldOr("restockTicks", String.valueOf(selected.restockIntervalTicks)), selected.restockIntervalTicks));
        selected.restockAmount = Math.max(0, parseInt(rawFieldOr("restockAmount", String.valueOf(selected.restockAmount)), selected.restockAmount));
        normalizeRestockFields(selected);
        String nextDescription = rawFieldOr("description", selected.description);
        // The description key is dropped only when the text actually changed, so an untouched
        // description keeps its key.
        if (!nextDescription.equals(selected.description)) {
            selected.descriptionKey = "";
            selected.descriptionTranslationKey = DochiGameEditorText.looksLikeTranslationKey(nextDescription);
        }
        selected.description = nextDescription;
        // Barter rows are read back only while the payment tab shows them.
        if (shopTab == ShopTab.PAYMENT && ShopBarterCosts.enabled(selected.source)) {
            syncBarterFields();
        }
    }

}
