package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.ServerJsonStorage;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.shop.ShopBarterCosts;
import net.pelrevel.dce.core.shop.ShopCurrencySpec;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.pelrevel.dce.core.shop.ShopItemFactory;

@Environment(EnvType.CLIENT)
final class NpcShopEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final int entityId;
    private final EditorJsonPipeline jsonPipeline;

    private final List<ShopItem> items = new ArrayList<>();
    private final List<ShopItem> sellItems = new ArrayList<>();
    private String shopId = "npc_shop";
    private String currencyItemNbt = "";
    private String tradeMode = "buy_only";
    private String itemListMode = "scroll";
    private String shopGuiSource = "default";
    private String shopGuiJsonFileName = "default_shop_gui.json";
    private boolean loadedShopSaveProtected;
    private boolean shopLoadOpen;
    private boolean shopSaveAsOpen;
    private boolean shopGuiPickerOpen;
    private boolean currencyJsonPickerOpen;
    private String shopSaveAsName = "";
    private String shopLoadSearch = "";
    private String shopGuiSearch = "";
    private String requestedShopGuiJsonPath = "";
    private String requestedCurrencyJsonPath = "";
    private String pendingJsonSavePath = "";
    private String pendingJsonSaveSnapshot = "";
    private int shopLoadScroll;
    private int shopLoadIndex;
    private boolean shopLoadScrollbarDragging;
    private int shopLoadScrollbarGrabOffsetY;
    private int shopGuiScroll;
    private int shopGuiIndex;
    private boolean shopGuiScrollbarDragging;
    private int shopGuiScrollbarGrabOffsetY;
    private int currencyJsonPickerIndex;
    private final List<Path> shopLoadFiles = new ArrayList<>();
    private final List<Path> shopGuiFiles = new ArrayList<>();
    private final List<Path> currencyJsonFiles = new ArrayList<>();

    private String savedSnapshot = "";
    private boolean deleteConfirmOpen;
    private Path deleteConfirmPath;
    private String deleteConfirmKind = "";
    private String deleteConfirmLabel = "";

    /**
     * Resolves which payment fields an entry keeps. A null mode counts as INHERIT. INHERIT and
     * COBBLEDOLLARS clear every per-item payment field, so stale item or currency data is never
     * saved alongside them.
     */
    private void syncSelectedItemCurrency(ShopItem selected) {
        if (selected == null) return;
        ShopCurrencySpec.Mode mode = selected.currencyMode == null ? ShopCurrencySpec.Mode.INHERIT : selected.currencyMode;
        if (mode == ShopCurrencySpec.Mode.INHERIT) {
            selected.currencyKind = ShopCurrencySpec.Kind.NONE;
            selected.currencyItem = "";
            selected.currencyItemNbt = "";
            selected.currencyId = "";
            return;
        }
        if (mode == ShopCurrencySpec.Mode.COBBLEDOLLARS) {
            selected.currencyKind = ShopCurrencySpec.Kind.COBBLEDOLLARS;
            selected.currencyItem = "";
            selected.currencyItemNbt = "";
            selected.currencyId = "";
            return;
        }
        // Legacy entries pay with an item unless they were already bound to a currency.
        if (mode == ShopCurrencySpec.Mode.ITEM || (mode == ShopCurrencySpec.Mode.LEGACY && selected.currencyKind != ShopCurrencySpec.Kind.CURRENCY)) {
            selected.currencyKind = ShopCurrencySpec.Kind.ITEM;
            // The raw field text wins over the stored value, so unsynced typing is picked up
            // before sanitizing.
            selected.currencyItem = ShopCurrencySpec.sanitizeItemId(rawFieldOr("itemCurrencyItem", selected.currencyItem));
            selected.currencyItemNbt = ShopCurrencySpec.sanitizeItemNbt(rawFieldOr("itemCurrencyNbt", selected.currencyItemNbt));
            selected.currencyId = "";
            return;
        }
        // Reached by CURRENCY mode, by LEGACY entries already bound to a currency, and by any
        // remaining mode.
        selected.currencyKind = ShopCurrencySpec.Kind.CURRENCY;
        selected.currencyId = ShopCurrencySpec.sanitizeCurrencyId(rawFieldOr("itemCurrencyId", selected.currencyId));
        // Only CURRENCY mode overwrites the icon and NBT from the definition. A LEGACY entry bound
        // to a currency keeps its stored item fields. An unknown currency id yields empty icon and
        // NBT.
        if (mode == ShopCurrencySpec.Mode.CURRENCY) {
            CurrencyDefinition definition = selectedItemCurrencyDefinition(selected);
            selected.currencyItem = definition == null ? "" : ShopCurrencySpec.sanitizeItemId(definition.itemIcon());
            selected.currencyItemNbt = definition == null ? "" : ShopCurrencySpec.sanitizeItemNbt(definition.itemNbt());
        }
    }

    private String itemListModeLabel() {
        return "page".equals(ShopDocument.normalizeItemListMode(itemListMode))
                ? DochiGameEditorText.translate("dochi.editor.labels.page_fb0627")
                : DochiGameEditorText.translate("dochi.editor.labels.scroll_090a3c");
    }

    private String tradeModeLabel() {
        return switch (ShopDocument.normalizeTradeMode(tradeMode)) {
            case "sell_only" -> DochiGameEditorText.translate("dochi.editor.labels.sell_only_982e3a");
            case "buy_sell" -> DochiGameEditorText.translate("dochi.editor.labels.buy_sell_cc4fbf");
            default -> DochiGameEditorText.translate("dochi.editor.labels.buy_only_3cd126");
        };
    }

    /**
     * The protection check runs before validation, so a read-only default never has its payment
     * NBT rewritten by canonicalization.
     */
    private void saveShop() {
        if (currentShopSaveProtected()) {
            showStatus("Default NPC shop JSON is read-only. Use Save As.");
            return;
        }
        if (!validatePaymentNbt()) {
            return;
        }
        // A non-negative entityId sends the shop to that entity. A negative one falls back to
        // writing a JSON file.
        if (entityId >= 0) {
            DochiGameEditorNetwork.saveShop(entityId, toShopDocument());
            // Marked saved as soon as the packet is sent; no save result is awaited on this path.
            savedSnapshot = currentSnapshot();
            showStatus("NPC shop save sent.");
        } else {
            saveShopJson();
        }
    }

    private boolean currentShopSaveProtected() {
        // Protected if the loaded file was a default, or if the file name derived from shopId is
        // one.
        return loadedShopSaveProtected || ServerJsonStorage.isProtectedDefault("npc_shop", sanitize(shopId) + ".json");
    }

    /**
     * Checks both the full normalized path and the bare file name. For example, "a\\b\\x.json"
     * tests "a/b/x.json" and "x.json". Null or blank is never protected.
     */
    private boolean protectedShopPath(String path) {
        if (path == null || path.isBlank()) return false;
        String normalized = path.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        String fileName = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        return ServerJsonStorage.isProtectedDefault("npc_shop", normalized) ||
                ServerJsonStorage.isProtectedDefault("npc_shop", fileName);
    }

    private void saveShopJson() {
        if (!validatePaymentNbt()) {
            return;
        }
        String fileName = sanitize(shopId) + ".json";
        // Checked again here because this method is also reached from Save As, after shopId has
        // been renamed.
        if (currentShopSaveProtected() || ServerJsonStorage.isProtectedDefault("npc_shop", fileName)) {
            showStatus("Default NPC shop JSON is read-only. Use Save As.");
            return;
        }
        EditorSessionMemory.rememberJsonSourceForActive("npc_shop", fileName, "");
        // Recorded before sending so receiveServerJsonSaveResult can match the reply by path.
        pendingJsonSavePath = fileName;
        // The snapshot is taken at send time. Edits made while the save is in flight still differ
        // from savedSnapshot after success.
        pendingJsonSaveSnapshot = currentSnapshot();
        showStatus("Saving NPC shop: " + fileName);
        jsonPipeline.save("npc_shop", fileName, GSON.toJson(toJson()));
    }

    private void saveShopJsonAs(String rawName) {
        try {
            if (!validatePaymentNbt()) {
                return;
            }
            // Name precedence: the argument, then the Save As field, then the current id, then
            // "npc_shop". The first non-blank one is sanitized.
            shopId = sanitize(firstNonBlank(rawName, shopSaveAsName, shopId, "npc_shop"));
            shopSaveAsName = shopId;
            // Cleared so a copy of a protected default can be saved. saveShopJson still refuses if
            // the new name is itself a default.
            loadedShopSaveProtected = false;
            saveShopJson();
            shopSaveAsOpen = false;
            init();
        } catch (RuntimeException e) {
            showStatus("NPC shop Save As failed: " + e.getMessage());
        }
    }

    /**
     * Field text is synced into the model first. Stops at the first invalid entry and shows a
     * single status. As a side effect it canonicalizes the shop-level and buy-item payment NBT.
     * Buy items canonicalized before a later failure stay canonicalized.
     */
    private boolean validatePaymentNbt() {
        syncFields();
        for (ShopItem product : items) {
            if (!ShopItemFactory.isValidNbt(product.nbt)) {
                showStatus(shopEditorText("item_currency.invalid_nbt", "Invalid NBT"));
                return false;
            }
            // Required-item barter costs are checked only for buy items; sell items get no barter
            // check.
            if (ShopBarterCosts.enabled(product.source) && !ShopBarterCosts.valid(product.source)) {
                showStatus(shopEditorText("barter.invalid", "Invalid required items"));
                return false;
            }
        }
        for (ShopItem product : sellItems) {
            if (!ShopItemFactory.isValidNbt(product.nbt)) {
                showStatus(shopEditorText("item_currency.invalid_nbt", "Invalid NBT"));
                return false;
            }
        }
        if (!ShopItemFactory.isValidNbt(currencyItemNbt)) {
            showStatus(shopEditorText("item_currency.invalid_nbt", "Invalid payment NBT") + ": shop");
            return false;
        }
        // Blank NBT means no NBT and is left untouched. Only non-blank text is canonicalized.
        if (!currencyItemNbt.isBlank()) {
            currencyItemNbt = ShopItemFactory.canonicalNbt(currencyItemNbt);
        }
        for (int i = 0; i < items.size(); i++) {
            ShopItem item = items.get(i);
            if (item != null && !ShopItemFactory.isValidNbt(item.currencyItemNbt)) {
                // Entries without a productId are labelled by 1-based position, so index 0 shows
                // "item_1".
                showStatus(shopEditorText("item_currency.invalid_nbt", "Invalid payment NBT") + ": " + firstNonBlank(item.productId, "item_" + (i + 1)));
                return false;
            }
            if (item != null && !item.currencyItemNbt.isBlank()) {
                item.currencyItemNbt = ShopItemFactory.canonicalNbt(item.currencyItemNbt);
            }
        }
        return true;
    }

    private void refreshShopLoadFiles() {
        // Cleared at once. It is refilled asynchronously when receiveServerJsonList answers the
        // request.
        shopLoadFiles.clear();
        jsonPipeline.requestList("npc_shop");
    }

    private void refreshShopGuiFiles() {
        shopGuiFiles.clear();
        jsonPipeline.requestList("gui");
    }

    /**
     * Matches the full relative path or the sanitized bare file name, ignoring case. Returns 0
     * when nothing matches, including on an empty list, so callers must check the size before
     * indexing.
     */
    private int indexOfShopGuiFile(String selectedPath) {
        String relative = EditorJsonViewer.normalizeRelativeJsonPath(selectedPath, "default_shop_gui.json");
        String clean = sanitizeGuiJsonFile(EditorJsonViewer.fileName(relative));
        for (int i = 0; i < shopGuiFiles.size(); i++) {
            Path file = shopGuiFiles.get(i);
            String candidate = file.toString().replace('\\', '/');
            if (candidate.equalsIgnoreCase(relative) || file.getFileName().toString().equalsIgnoreCase(clean)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns indices into shopGuiFiles rather than copies, so shopGuiIndex always refers to the
     * unfiltered list. A blank search keeps every file.
     */
    private List<Integer> filteredShopGuiIndices() {
        String search = rawFieldOr("shopGuiSearch", shopGuiSearch).trim().toLowerCase(Locale.ROOT);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < shopGuiFiles.size(); i++) {
            Path file = shopGuiFiles.get(i);
            String name = file.getFileName() == null ? file.toString() : file.getFileName().toString();
            String path = file.toString().replace('\\', '/');
            // The match is case-insensitive on the name or the full path, using the ROOT locale so
            // results do not depend on the user's locale.
            if (search.isBlank() || name.toLowerCase(Locale.ROOT).contains(search) || path.toLowerCase(Locale.ROOT).contains(search)) {
                out.add(i);
            }
        }
        return out;
    }

    /**
     * Same contract as filteredShopGuiIndices, applied to shopLoadFiles.
     */
    private List<Integer> filteredShopLoadIndices() {
        String search = rawFieldOr("shopLoadSearch", shopLoadSearch).trim().toLowerCase(Locale.ROOT);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < shopLoadFiles.size(); i++) {
            Path file = shopLoadFiles.get(i);
            String name = file.getFileName() == null ? file.toString() : file.getFileName().toString();
            String path = file.toString().replace('\\', '/');
            if (search.isBlank() || name.toLowerCase(Locale.ROOT).contains(search) || path.toLowerCase(Locale.ROOT).contains(search)) {
                out.add(i);
            }
        }
        return out;
    }

    /**
     * Returns false when the flyout is closed or the press misses the bar, so the event can go to
     * other handlers. The scroll range uses the filtered count, not the full list.
     */
    private boolean beginShopLoadScrollbarDrag(double mouseX, double mouseY) {
        if (!shopLoadOpen) return false;
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        List<Integer> filtered = filteredShopLoadIndices();
        EditorFlyoutUi.Scrollbar bar = EditorJsonViewer.scrollbar(layout, filtered.size(), shopLoadScroll);
        if (!bar.contains(mouseX, mouseY)) return false;
        shopLoadScrollbarDragging = true;
        // Keeping the grab offset stops the thumb from jumping so that its top sits under the
        // cursor.
        shopLoadScrollbarGrabOffsetY = bar.grabOffset(mouseY);
        updateShopLoadScrollFromMouse(mouseY);
        return true;
    }

    private void updateShopLoadScrollFromMouse(double mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        int total = filteredShopLoadIndices().size();
        shopLoadScroll = EditorJsonViewer.scrollFromMouse(layout, total, mouseY, shopLoadScrollbarGrabOffsetY);
    }

    private boolean beginShopGuiScrollbarDrag(double mouseX, double mouseY) {
        if (!shopGuiPickerOpen) return false;
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        int total = filteredShopGuiIndices().size();
        EditorFlyoutUi.Scrollbar bar = EditorJsonViewer.scrollbar(layout, total, shopGuiScroll);
        if (!bar.contains(mouseX, mouseY)) return false;
        shopGuiScrollbarDragging = true;
        shopGuiScrollbarGrabOffsetY = bar.grabOffset(mouseY);
        updateShopGuiScrollFromMouse(mouseY);
        return true;
    }

    private void updateShopGuiScrollFromMouse(double mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
        shopGuiScroll = EditorJsonViewer.scrollFromMouse(layout, filteredShopGuiIndices().size(), mouseY, shopGuiScrollbarGrabOffsetY);
    }

    private void loadSelectedShopJson() {
        if (shopLoadFiles.isEmpty()) {
            showStatus("No NPC shop files to load.");
            return;
        }
        // The list may have shrunk since the index was set, so it is clamped before use.
        shopLoadIndex = clamp(shopLoadIndex, 0, shopLoadFiles.size() - 1);
        Path file = shopLoadFiles.get(shopLoadIndex);
        jsonPipeline.requestLoad("npc_shop", file.toString().replace('\\', '/'));
    }

    private void deleteSelectedShopJson() {
        if (shopLoadFiles.isEmpty()) {
            showStatus("No NPC shop files to delete.");
            return;
        }
        shopLoadIndex = clamp(shopLoadIndex, 0, shopLoadFiles.size() - 1);
        Path file = shopLoadFiles.get(shopLoadIndex);
        // Only the bare file name is checked here. The same check is repeated at confirmation,
        // since the list can change while the prompt is open.
        if (ServerJsonStorage.isProtectedDefault("npc_shop", file.getFileName() == null ? file.toString() : file.getFileName().toString())) {
            showStatus("Default NPC shop JSON cannot be deleted.");
            return;
        }
        promptDeleteJson(file, "shop");
    }

    private void promptDeleteShopJson() {
        deleteSelectedShopJson();
    }

    private void promptDeleteJson(Path file, String kind) {
        if (file == null) {
            showStatus("No JSON file selected.");
            return;
        }
        deleteConfirmPath = file;
        deleteConfirmKind = kind;
        deleteConfirmLabel = file.getFileName() == null ? file.toString() : file.getFileName().toString();
        deleteConfirmOpen = true;
    }

    private void deleteSelectedShopJsonConfirmed(Path file) {
        if (file == null) {
            showStatus("No NPC shop files to delete.");
            return;
        }
        if (ServerJsonStorage.isProtectedDefault("npc_shop", file.getFileName() == null ? file.toString() : file.getFileName().toString())) {
            showStatus("Default NPC shop JSON cannot be deleted.");
            this.init();
            return;
        }
        jsonPipeline.delete("npc_shop", file.toString().replace('\\', '/'));
        // Removed locally before the server confirms. Separators are normalized so "a\\b.json" and
        // "a/b.json" count as the same entry.
        shopLoadFiles.removeIf(path -> path.toString().replace('\\', '/').equals(file.toString().replace('\\', '/')));
        // Math.max keeps the index at 0 rather than -1 once the list is empty.
        shopLoadIndex = clamp(shopLoadIndex, 0, Math.max(0, shopLoadFiles.size() - 1));
        showStatus("NPC shop delete requested: " + file.getFileName());
        this.init();
    }

    private void applySelectedShopGuiJson() {
        if (shopGuiFiles.isEmpty()) {
            showStatus("No GUI JSON files found.");
            return;
        }
        shopGuiIndex = clamp(shopGuiIndex, 0, shopGuiFiles.size() - 1);
        Path file = shopGuiFiles.get(shopGuiIndex);
        String selectedPath = file.toString().replace('\\', '/');
        // Remembered while the server loads the file. It is cleared on a failed gui load.
        requestedShopGuiJsonPath = selectedPath;
        showStatus("Validating shop GUI: " + selectedPath);
        jsonPipeline.requestLoad("gui", selectedPath);
    }

    private void applyShopGuiSelection(String selectedPath) {
        // Normalized to a relative path first, then reduced to its sanitized file name, so any
        // folder part is dropped.
        shopGuiJsonFileName = EditorJsonViewer.normalizeRelativeJsonPath(selectedPath, "default_shop_gui.json");
        shopGuiJsonFileName = sanitizeGuiJsonFile(EditorJsonViewer.fileName(shopGuiJsonFileName));
        shopGuiSource = "custom";
        shopGuiPickerOpen = false;
        requestedShopGuiJsonPath = "";
        showStatus("Selected shop GUI: " + shopGuiJsonFileName);
        init();
    }

    private void deleteSelectedShopGuiJson() {
        if (shopGuiFiles.isEmpty()) {
            showStatus("No GUI JSON files to delete.");
            return;
        }
        shopGuiIndex = clamp(shopGuiIndex, 0, shopGuiFiles.size() - 1);
        Path file = shopGuiFiles.get(shopGuiIndex);
        promptDeleteJson(file, "gui");
    }

    private void promptDeleteShopGuiJson() {
        deleteSelectedShopGuiJson();
    }

    private void deleteSelectedShopGuiJsonConfirmed(Path file) {
        if (file == null) {
            showStatus("No GUI JSON files to delete.");
            return;
        }
        jsonPipeline.delete("gui", file.toString().replace('\\', '/'));
        shopGuiFiles.removeIf(path -> path.toString().replace('\\', '/').equals(file.toString().replace('\\', '/')));
        shopGuiIndex = clamp(shopGuiIndex, 0, Math.max(0, shopGuiFiles.size() - 1));
        showStatus("GUI delete requested: " + file.getFileName());
        this.init();
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        // Unknown kinds are ignored, and a null list is treated as empty.
        if (!isServerJsonKind(kind)) return;
        List<String> safeEntries = entries == null ? List.of() : entries;
        if ("npc_shop".equals(kind)) {
            shopLoadFiles.clear();
            for (String entry : safeEntries) shopLoadFiles.add(Path.of(entry));
            shopLoadIndex = clamp(shopLoadIndex, 0, Math.max(0, shopLoadFiles.size() - 1));
            if (shopLoadOpen) this.init();
        } else if ("gui".equals(kind)) {
            shopGuiFiles.clear();
            for (String entry : safeEntries) shopGuiFiles.add(Path.of(entry));
            shopGuiIndex = clamp(shopGuiIndex, 0, Math.max(0, shopGuiFiles.size() - 1));
            if (shopGuiPickerOpen) this.init();
        } else if ("currency".equals(kind)) {
            currencyJsonFiles.clear();
            for (String entry : safeEntries) currencyJsonFiles.add(Path.of(entry));
            // Only currency files are sorted, case-insensitively. Shop and GUI lists keep the
            // server's order.
            currencyJsonFiles.sort(Comparator.comparing(path -> path.toString().toLowerCase(Locale.ROOT)));
            currencyJsonPickerIndex = clamp(currencyJsonPickerIndex, 0, Math.max(0, currencyJsonFiles.size() - 1));
            if (currencyJsonPickerOpen) this.init();
        }
    }

    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        // Only failures of these kinds are handled; successful results have no effect in this
        // method.
        if (!success && ("npc_shop".equals(kind)
                || "gui".equals(kind)
                || "currency".equals(kind)
                || "currency_index".equals(kind)
                || "settings".equals(kind))) {
            // Clearing the pending request lets a later selection start fresh.
            if ("gui".equals(kind)) {
                requestedShopGuiJsonPath = "";
            } else if ("currency".equals(kind)) {
                requestedCurrencyJsonPath = "";
            }
            showStatus("JSON load failed: " + errorDetail(message));
            return;
        }
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        // Matches only the pending shop save, by path with normalized separators and ignoring
        // case. Results for other kinds or paths are ignored.
        if ("npc_shop".equals(kind)
                && (path == null ? "" : path).replace('\\', '/').equalsIgnoreCase(pendingJsonSavePath.replace('\\', '/'))) {
            String savedPath = pendingJsonSavePath;
            String snapshot = pendingJsonSaveSnapshot;
            // Cleared before the outcome is handled, so a duplicate reply for the same path is not
            // applied twice.
            pendingJsonSavePath = "";
            pendingJsonSaveSnapshot = "";
            if (success) {
                savedSnapshot = snapshot;
                showStatus("Saved NPC shop: " + savedPath);
            } else {
                // On failure savedSnapshot is left unchanged, so the shop still counts as unsaved.
                showStatus("NPC shop save failed: " + errorDetail(message));
            }
            return;
        }
    }

}
