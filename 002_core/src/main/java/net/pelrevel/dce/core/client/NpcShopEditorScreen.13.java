package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.EditorDefaultSettings;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.shop.ShopCurrencySpec;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.pelrevel.dce.core.shop.ShopRestockClock;
import net.pelrevel.dce.core.shop.ShopRestockService;

@Environment(EnvType.CLIENT)
final class NpcShopEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final EditorJsonPipeline jsonPipeline;

    private final List<ShopItem> items = new ArrayList<>();
    private final List<ShopItem> sellItems = new ArrayList<>();
    private JsonObject sourceRoot = new JsonObject();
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
    private ShopRestockClock restockTimeMode = ShopRestockClock.REAL_TICKS;
    private boolean itemDescriptionEnabled = true;
    private boolean itemSearchEnabled = true;
    private String itemListMode = "scroll";
    private String shopGuiSource = "default";
    private String shopGuiJsonFileName = "default_shop_gui.json";
    private boolean loadedShopSaveProtected;
    private int selectedIndex;
    private int selectedSellIndex;
    private boolean shopLoadOpen;
    private boolean shopSaveAsOpen;
    private boolean shopGuiPickerOpen;
    private boolean shopPreviewOpen;
    private boolean currencyModeFlyoutOpen;
    private boolean currencyPickerOpen;
    private boolean currencyItemPickerOpen;
    private boolean currencyJsonPickerOpen;
    private String shopSaveAsName = "";
    private String requestedShopGuiJsonPath = "";
    private String requestedCurrencyJsonPath = "";
    private int currencyPickerIndex;
    private final List<CurrencyDefinition> currencyPickerEntries = new ArrayList<>();
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean deleteConfirmOpen;
    private JsonObject editorDefaults = EditorDefaultSettings.clientRoot();
    private boolean serverDefaultsRequested;
    private int itemListScroll;
    private int itemDetailsScroll;

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        if ("settings".equals(kind)) {
            editorDefaults = EditorDefaultSettings.fromJson(json);
            EditorDefaultSettings.setClientRoot(editorDefaults);
            serverDefaultsRequested = true;
            // Defaults from the server are applied only to an untouched draft that still looks
            // new. Edits, a loaded shop, and the currency_system or numismatics modes are left as
            // they are.
            if (savedSnapshot.equals(currentSnapshot()) && shopDraftLooksNew()
                    && !"currency_system".equals(currencyMode)
                    && !"numismatics".equals(currencyMode)) {
                applyDefaultCurrencyToDraft();
                // The snapshot is re-taken so that the applied defaults do not show as unsaved
                // changes.
                savedSnapshot = currentSnapshot();
                init();
            }
            return;
        }
        if ("npc_shop".equals(kind)) {
            try {
                loadShop(ShopDocument.fromJson(json));
                // The protection flag comes from the path of this load. resetShopDraft clears it.
                loadedShopSaveProtected = protectedShopPath(path);
                shopLoadOpen = false;
                savedSnapshot = currentSnapshot();
                // Undo history restarts at the loaded state, so undo cannot step back into the
                // previous shop.
                undoHistory.reset(savedSnapshot);
                EditorSessionMemory.rememberJsonSourceForActive("npc_shop", path, "");
                showStatus("Loaded server NPC shop: " + path);
                init();
            } catch (RuntimeException e) {
                showStatus("Server NPC shop load failed: " + e.getMessage());
            }
        } else if ("gui".equals(kind)) {
            String cleanPath = path == null ? "" : path.trim().replace('\\', '/');
            // A GUI reply is used only if it matches the pending request path exactly. Stale or
            // unrequested replies are dropped.
            if (requestedShopGuiJsonPath.isBlank() || !requestedShopGuiJsonPath.equals(cleanPath)) {
                return;
            }
            // A wrong GUI type clears the pending request, so a later reply for the same path is
            // ignored.
            if (!EditorJsonViewer.matchesGuiTypeJson(json, "npc_shop")) {
                requestedShopGuiJsonPath = "";
                showStatus("Selected GUI JSON is not an NPC Shop GUI: " + cleanPath);
                return;
            }
            applyShopGuiSelection(cleanPath);
        } else if ("currency".equals(kind)) {
            String cleanPath = path == null ? "" : path.trim().replace('\\', '/');
            // Unlike the GUI branch, a currency reply is accepted when no request is pending. It
            // is rejected only when it differs from a pending path.
            if (!requestedCurrencyJsonPath.isBlank() && !requestedCurrencyJsonPath.equals(cleanPath)) {
                return;
            }
            try {
                JsonObject root = GSON.fromJson(json, JsonObject.class);
                applyCurrencyJsonDefinition(cleanPath, root);
            } catch (RuntimeException e) {
                // A failed parse also clears the pending path, so the next currency reply is
                // accepted again.
                requestedCurrencyJsonPath = "";
                showStatus("Server currency JSON load failed: " + e.getMessage());
            }
        } else if ("currency_index".equals(kind)) {
            // The list is cleared before parsing. A failed parse leaves the picker empty rather
            // than stale.
            currencyPickerEntries.clear();
            List<String> definitionJsons = new ArrayList<>();
            try {
                JsonObject root = GSON.fromJson(json, JsonObject.class);
                JsonArray files = root == null ? new JsonArray() : ShopDocument.array(root, "files");
                for (JsonElement element : files) {
                    if (element != null && element.isJsonObject()) {
                        JsonObject entry = element.getAsJsonObject();
                        JsonObject definitionJson = ShopDocument.object(entry, "json");
                        String definitionText = GSON.toJson(definitionJson);
                        CurrencyDefinition definition = CurrencyDefinition.fromJson(definitionText);
                        if (definition != null) {
                            currencyPickerEntries.add(definition);
                            definitionJsons.add(definitionText);
                        }
                    }
                }
                CurrencyHudOverlay.update(CurrencyHudOverlay.snapshot(), definitionJsons, false);
                // Entries are sorted by id. The clamp keeps the picker index inside the list, and
                // an empty list gives index 0.
                currencyPickerEntries.sort(Comparator.comparing(CurrencyDefinition::id));
                currencyPickerIndex = clamp(currencyPickerIndex, 0, Math.max(0, currencyPickerEntries.size() - 1));
                // The refresh is evaluated first, so it always runs even when the picker is
                // closed.
                if (refreshLegacyRootCurrencyPresentation() || currencyPickerOpen) {
                    init();
                }
            } catch (RuntimeException e) {
                showStatus("Server currency list failed: " + e.getMessage());
            }
        }
    }

    /**
     * settings and currency_index are deliberately not counted as server JSON kinds here.
     */
    private boolean isServerJsonKind(String kind) {
        return "npc_shop".equals(kind) || "gui".equals(kind) || "currency".equals(kind);
    }

    private static String errorDetail(String message) {
        // A null or blank message becomes "unknown error". Any other message is trimmed.
        return message == null || message.isBlank() ? "unknown error" : message.trim();
    }

    private void loadShop(ShopDocument document) {
        itemDetailsScroll = 0;
        ShopDocument source = document == null ? ShopDocument.defaults() : document.copy();
        JsonObject root = source.root();
        // This copy is the base for toJson, which is what keeps unknown keys through a load-save
        // cycle.
        sourceRoot = root.deepCopy();
        // A blank id in the document falls back to the current field value before the literal
        // default. Loading a shop without an id therefore keeps the previous shop's id.
        shopId = firstNonBlank(ShopDocument.string(root, "id", ""), shopId, "npc_shop");
        title = firstNonBlank(ShopDocument.string(root, "title", ""), title, "NPC Shop");
        titleTranslationKey = ShopDocument.boolValue(root, "titleTranslationKey", false)
                || DochiGameEditorText.looksLikeTranslationKey(title);
        // currencyItem takes priority over currency. toJson writes both with the same value.
        currency = firstNonBlank(ShopDocument.string(root, "currencyItem", ""), ShopDocument.string(root, "currency", ""), currency, "minecraft:emerald");
        JsonObject shopGui = ShopDocument.object(root, "shopDefaultGui");
        shopGuiSource = normalizeShopGuiSource(ShopDocument.string(shopGui, "guiSource", "default"));
        shopGuiJsonFileName = sanitizeGuiJsonFile(firstNonBlank(ShopDocument.string(shopGui, "guiJsonFileName", ""), "default_shop_gui.json"));
        // guiJsonPath, when present, overrides guiJsonFileName. Both are saved with the same
        // value.
        shopGuiJsonFileName = sanitizeGuiJsonFile(firstNonBlank(ShopDocument.string(shopGui, "guiJsonPath", ""), shopGuiJsonFileName));
        // An explicit tradeMode wins. Without it the mode is derived from buyEnabled (default
        // true) and sellEnabled (default false).
        tradeMode = ShopDocument.normalizeTradeMode(ShopDocument.string(root, "tradeMode",
                ShopDocument.tradeModeFromBooleans(ShopDocument.boolValue(root, "buyEnabled", true),
                        ShopDocument.boolValue(root, "sellEnabled", false))));
        JsonObject display = ShopDocument.object(root, "display");
        itemDescriptionEnabled = ShopDocument.boolValue(display, "itemDescription", true);
        itemSearchEnabled = ShopDocument.boolValue(display, "itemSearchBar", true);
        itemListMode = ShopDocument.normalizeItemListMode(ShopDocument.string(display, "itemListMode", "scroll"));
        restockTimeMode = ShopRestockClock.of(source);

        ShopCurrencySpec rootCurrency = ShopCurrencySpec.parseRoot(root);
        currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(rootCurrency.itemNbt());
        preserveLegacyRootCurrency = rootCurrency.mode() == ShopCurrencySpec.Mode.LEGACY;
        legacyRootCurrencyId = preserveLegacyRootCurrency ? rootCurrency.currencyId() : "";
        if (currencyPickerEntries.isEmpty()) {
            jsonPipeline.requestLoad("currency_index", "");
        }
        // A CURRENCY kind is resolved by id. A LEGACY item currency is matched against known
        // definitions by item and NBT.
        CurrencyDefinition definition = rootCurrency.kind() == ShopCurrencySpec.Kind.CURRENCY
                ? editorCurrencyDefinitionById(rootCurrency.currencyId()) : null;
        if (definition == null && rootCurrency.mode() == ShopCurrencySpec.Mode.LEGACY
                && rootCurrency.kind() == ShopCurrencySpec.Kind.ITEM) {
            definition = editorCurrencyDefinitionByItem(currency, currencyItemNbt);
        }
        // A LEGACY item that matches a definition is shown in "currency" mode, with the
        // definition's icon and NBT replacing the item.
        boolean virtualCurrency = rootCurrency.kind() == ShopCurrencySpec.Kind.CURRENCY
                || (rootCurrency.mode() == ShopCurrencySpec.Mode.LEGACY && definition != null);
        if (rootCurrency.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) {
            currencyMode = "cobbledollars";
            currencyId = "";
        } else if (virtualCurrency) {
            currencyMode = "currency";
            currencyId = definition == null ? rootCurrency.currencyId() : definition.id();
            if (definition != null && !definition.itemIcon().isBlank()) {
                currency = sanitizeResource(definition.itemIcon());
                currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
            }
        } else {
            currencyMode = "item";
            currencyId = "";
        }
        // These mode checks run after the kind-based choice and override it, including the
        // cobbledollars case.
        if (rootCurrency.mode() == ShopCurrencySpec.Mode.CURRENCY_SYSTEM) {
            currencyMode = "currency_system";
            currencyId = rootCurrency.currencyId();
        }
        if (rootCurrency.mode() == ShopCurrencySpec.Mode.NUMISMATICS) {
            currencyMode = "numismatics";
            currencyId = "";
        }

        items.clear();
        JsonArray array = source.items();
        for (int i = 0; i < array.size(); i++) {
            if (!array.get(i).isJsonObject()) {
                continue;
            }
            JsonObject item = array.get(i).getAsJsonObject();
            JsonObject restock = ShopDocument.object(item, "restock");
            // Stock below -1 is floored to -1. maxStock defaults to the loaded stock value.
            int stock = Math.max(-1, ShopDocument.intValue(item, "stock", -1));
            ShopCurrencySpec itemCurrency = ShopCurrencySpec.parseItem(item);
            // The description is the first non-blank of descriptionKey, description and text. On
            // save only description is written back.
            items.add(new ShopItem(ShopDocument.string(item, "productId", ""),
                    sanitizeResource(ShopDocument.string(item, "item", "minecraft:stone")),
                    clamp(ShopDocument.intValue(item, "count", 1), 1, 64),
                    Math.max(0, ShopDocument.intValue(item, "price", 0)),
                    stock,
                    Math.max(-1, ShopDocument.intValue(item, "maxStock", stock)),
                    ShopDocument.boolValue(restock, "enabled", false),
                    Math.max(0, ShopDocument.intValue(restock, "intervalTicks", 0)),
                    ShopRestockService.restockAmount(item),
                    Math.max(0L, ShopDocument.longValue(restock, "nextGameTime", 0L)),
                    ShopDocument.string(item, "action", ""),
                    ShopDocument.string(item, "nbt", ""),
                    ShopDocument.string(item, "name", ""),
                    ShopDocument.boolValue(item, "nameTranslationKey", false),
                    "",
                    firstNonBlank(ShopDocument.string(item, "descriptionKey", ""),
                            ShopDocument.string(item, "description", ""),
                            ShopDocument.string(item, "text", "")), itemCurrency.mode(), itemCurrency.kind(), itemCurrency.itemId(), itemCurrency.itemNbt(), itemCurrency.currencyId(),
                    item));
        }
        sellItems.clear();
        JsonArray sellArray = source.sellItems();
        for (int i = 0; i < sellArray.size(); i++) {
            if (!sellArray.get(i).isJsonObject()) {
                continue;
            }
            JsonObject item = sellArray.get(i).getAsJsonObject();
            // Sell entries carry no stock, restock, action or per-item currency. They always
            // inherit the shop currency.
            sellItems.add(new ShopItem(ShopDocument.string(item, "productId", ""),
                    sanitizeResource(ShopDocument.string(item, "item", "minecraft:stone")),
                    clamp(ShopDocument.intValue(item, "count", 1), 1, 64),
                    Math.max(0, ShopDocument.intValue(item, "price", 0)),
                    -1, -1, false, 0, 0, 0L, "",
                    ShopDocument.string(item, "nbt", ""),
                    ShopDocument.string(item, "name", ""),
                    ShopDocument.boolValue(item, "nameTranslationKey", false),
                    "", "", ShopCurrencySpec.Mode.INHERIT,
                    ShopCurrencySpec.Kind.NONE, "", "", "", item));
        }
        // Selections are clamped against the new list sizes, so a shorter shop cannot leave an
        // index past its end.
        selectedIndex = clamp(selectedIndex, 0, items.size() - 1);
        selectedSellIndex = clamp(selectedSellIndex, 0, sellItems.size() - 1);
    }

    private void resetShopDraft() {
        syncFields();
        loadShop(ShopDocument.defaults());
        loadedShopSaveProtected = false;
        // The default currency is applied after loadShop, so it replaces whatever the default
        // document set.
        applyDefaultCurrencyToDraft();
        selectedIndex = 0;
        itemListScroll = 0;
        shopLoadOpen = false;
        shopSaveAsOpen = false;
        shopGuiPickerOpen = false;
        shopPreviewOpen = false;
        currencyModeFlyoutOpen = false;
        currencyPickerOpen = false;
        currencyJsonPickerOpen = false;
        currencyItemPickerOpen = false;
        deleteConfirmOpen = false;
        // Save-as starts prefilled with the reset shop id.
        shopSaveAsName = shopId;
        showStatus("NPC shop draft reset to defaults.");
        init();
    }

    private ShopDocument toShopDocument() {
        // The document is rebuilt from serialized text, so it shares no JsonObject with the editor
        // state.
        return ShopDocument.fromJson(GSON.toJson(toJson()));
    }

    private JsonObject toJson() {
        // Saving starts from a deep copy of the loaded root, so keys this editor does not manage
        // survive. Repeated saves never alter sourceRoot itself.
        JsonObject root = sourceRoot == null ? new JsonObject() : sourceRoot.deepCopy();
        String resolvedCurrency = resolvedCurrencyItemForSave();
        String resolvedCurrencyNbt = resolvedCurrencyItemNbtForSave();
        root.addProperty("type", "npc_shop");
        root.addProperty("schemaVersion", 2);
        root.addProperty("id", sanitize(shopId));
        root.addProperty("title", title);
        root.addProperty("titleTranslationKey", titleTranslationKey || DochiGameEditorText.looksLikeTranslationKey(title));
        // Both keys get the same value, so readers of either agree.
        root.addProperty("currency", resolvedCurrency);
        root.addProperty("currencyItem", resolvedCurrency);
        if (resolvedCurrencyNbt.isBlank()) root.remove("currencyItemNbt");
        else root.addProperty("currencyItemNbt", resolvedCurrencyNbt);
        // A legacy root currency is kept legacy. currencyType is dropped and the originally loaded
        // currencyId is written back unchanged.
        if (preserveLegacyRootCurrency) {
            root.remove("currencyType");
            if (legacyRootCurrencyId.isBlank()) {
                root.remove("currencyId");
            } else {
                root.addProperty("currencyId", legacyRootCurrencyId);
            }
        } else {
            root.addProperty("currencyType", normalizeCurrencyMode(currencyMode));
            // currencyId is non-empty only for the currency and currency_system modes.
            root.addProperty("currencyId",
                    "currency".equals(currencyMode) || "currency_system".equals(currencyMode) ? currencyId : "");
        }
        String normalizedTradeMode = ShopDocument.normalizeTradeMode(tradeMode);
        root.addProperty("tradeMode", normalizedTradeMode);
        root.addProperty("restockTimeMode", restockTimeMode.id());
        // The buy and sell booleans are derived from the normalized mode, so they can never
        // contradict tradeMode.
        root.addProperty("buyEnabled", ShopDocument.tradeModeBuyEnabled(normalizedTradeMode));
        root.addProperty("sellEnabled", ShopDocument.tradeModeSellEnabled(normalizedTradeMode));
        JsonObject display = ShopDocument.object(root, "display");
        display.addProperty("itemDescription", itemDescriptionEnabled);
        display.addProperty("itemSearchBar", itemSearchEnabled);
        display.addProperty("itemListMode", ShopDocument.normalizeItemListMode(itemListMode));
        root.add("display", display);
        JsonObject shopGui = ShopDocument.object(root, "shopDefaultGui");
        shopGui.addProperty("guiSource", normalizeShopGuiSource(shopGuiSource));
        shopGui.addProperty("guiJsonFileName", sanitizeGuiJsonFile(shopGuiJsonFileName));
        shopGui.addProperty("guiJsonPath", sanitizeGuiJsonFile(shopGuiJsonFileName));
        JsonObject shopGuis = ShopDocument.object(root, "shopGuis");
        // The buy and sell GUI entries always mirror the default GUI choice.
        updateShopGuiObject(ShopDocument.object(shopGuis, "buy"), shopGui);
        updateShopGuiObject(ShopDocument.object(shopGuis, "sell"), shopGui);
        JsonArray array = new JsonArray();
        Set<String> usedProductIds = new HashSet<>();
        for (int i = 0; i < items.size(); i++) {
            ShopItem item = items.get(i);
            JsonObject object = item.source == null ? new JsonObject() : item.source.deepCopy();
            // The deduplicated id is stored back on the item, so the editor list matches what is
            // saved. Buy and sell use separate id sets, so one id may appear in both lists.
            item.productId = uniqueProductId(item.productId, i, usedProductIds);
            object.addProperty("productId", item.productId);
            object.addProperty("item", item.itemId);
            object.addProperty("count", item.count);
            object.addProperty("price", item.price);
            // Restock fields are normalized before stock and maxStock are written, so all three
            // values agree.
            normalizeRestockFields(item);
            object.addProperty("stock", item.stock);
            object.addProperty("maxStock", item.maxStock);
            JsonObject restock = ShopDocument.object(object, "restock");
            restock.addProperty("enabled", item.restockEnabled);
            restock.addProperty("amount", item.restockAmount);
            restock.addProperty("intervalTicks", item.restockIntervalTicks);
            restock.addProperty("nextGameTime", item.nextRestockGameTime);
            if (item.nbt.isBlank()) object.remove("nbt");
            else object.addProperty("nbt", item.nbt);
            if (item.name.isBlank()) {
                object.remove("name");
                object.remove("nameTranslationKey");
            } else {
                object.addProperty("name", item.name);
                object.addProperty("nameTranslationKey", item.nameTranslationKey
                        || DochiGameEditorText.looksLikeTranslationKey(item.name));
            }
            // The legacy descriptionKey and text keys are removed, leaving description as the
            // single stored form.
            object.remove("descriptionKey");
            object.remove("text");
            if (item.description.isBlank()) {
                object.remove("description");
                object.remove("descriptionTranslationKey");
            } else {
                object.addProperty("description", item.description);
                object.addProperty("descriptionTranslationKey", item.descriptionTranslationKey
                        || DochiGameEditorText.looksLikeTranslationKey(item.description));
            }
            writeItemCurrency(object, item);
            array.add(object);
        }
        root.add("items", array);
        JsonArray sellArray = new JsonArray();
        Set<String> usedSellProductIds = new HashSet<>();
        for (int i = 0; i < sellItems.size(); i++) {
            ShopItem item = sellItems.get(i);
            JsonObject object = item.source == null ? new JsonObject() : item.source.deepCopy();
            // Sell items default to sell_item_N instead of item_N. Count and price are re-clamped
            // on save.
            item.productId = uniqueProductId(firstNonBlank(item.productId, "sell_item_" + (i + 1)), i, usedSellProductIds);
            object.addProperty("productId", item.productId);
            object.addProperty("item", item.itemId);
            object.addProperty("count", clamp(item.count, 1, 64));
            object.addProperty("price", Math.max(0, item.price));
            if (item.nbt.isBlank()) object.remove("nbt");
            else object.addProperty("nbt", item.nbt);
            if (item.name.isBlank()) {
                object.remove("name");
                object.remove("nameTranslationKey");
            } else {
                object.addProperty("name", item.name);
                object.addProperty("nameTranslationKey", item.nameTranslationKey
                        || DochiGameEditorText.looksLikeTranslationKey(item.name));
            }
            sellArray.add(object);
        }
        root.add("sellItems", sellArray);
        return root;
    }

    private static void updateShopGuiObject(JsonObject target, JsonObject source) {
        if (target == null || source == null) return;
        target.addProperty("guiSource", ShopDocument.string(source, "guiSource", "default"));
        target.addProperty("guiJsonFileName", ShopDocument.string(source, "guiJsonFileName", "default_shop_gui.json"));
        target.addProperty("guiJsonPath", ShopDocument.string(source, "guiJsonPath", "default_shop_gui.json"));
    }

    private static void writeItemCurrency(JsonObject object, ShopItem item) {
        if (object == null || item == null) return;
        ShopCurrencySpec.Mode mode = item.currencyMode == null ? ShopCurrencySpec.Mode.INHERIT : item.currencyMode;
        // If writeItem reports no override was written, any leftover override keys are cleared and
        // only the mode's wire name is stored.
        if (ShopCurrencySpec.writeItem(object, mode, item.currencyItem, item.currencyItemNbt, item.currencyId)) return;
        ShopCurrencySpec.clearItemOverride(object);
        object.addProperty("currencyType", mode.wireName());
    }

    // Appends _2, _3, ... to the base id until it is not yet in usedProductIds.
    private static String uniqueProductId(String productId, int index, Set<String> usedProductIds) {
        // A blank id, or one that sanitizes to blank, becomes item_(index+1). For example, index 0
        // gives item_1.
        String base = sanitizeProductId(firstNonBlank(productId, "item_" + (index + 1)));
        if (base.isBlank()) base = "item_" + (index + 1);
        String value = base;
        int suffix = 2;
        while (usedProductIds != null && !usedProductIds.add(value)) value = base + "_" + suffix++;
        return value;
    }
}
