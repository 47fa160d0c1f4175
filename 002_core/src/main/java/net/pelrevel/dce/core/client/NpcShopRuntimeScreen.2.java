package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.shop.ShopBarterCosts;
import net.pelrevel.dce.core.shop.ShopCurrencyResolver;
import net.pelrevel.dce.core.shop.ShopCurrencySpec;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.pelrevel.dce.core.shop.ShopItemFactory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.gui.screens.Screen;

/**
 * Client-only shop screen that compiles the shop document's buy and sell entries into per-entry
 * display records, then caches derived lists and totals until their inputs' fingerprints change.
 */
@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {
    /** 번역된 상점 캡션 캐시. 화면 초기화 시 clear. */
    private static final Map<String, String> SHOP_TEXT_CACHE = new HashMap<>();

    /**
     * Precomputed display data for one sell entry. It is built once per catalog compile so
     * rendering and search don't re-read the JSON.
     */
    @Environment(EnvType.CLIENT)
    private record RuntimeSellItem(
            ItemStack stack,
            String name,
            String searchText,
            int unit,
            int price) {}

    private ShopDocument document;
    private JsonObject runtimeRoot = new JsonObject();
    private JsonArray runtimeItems = new JsonArray();
    private JsonArray runtimeSellItems = new JsonArray();
    private boolean runtimeBuyEnabled;
    private boolean runtimeSellEnabled;
    private boolean runtimeItemDescriptionEnabled;
    private boolean runtimeSearchBarEnabled;
    private String runtimeItemListMode = "scroll";
    private String runtimeShopTitle = "NPC Shop";
    /**
     * Keyed by object identity, because Gson's JsonObject equals and hashCode compare contents.
     * Two identical catalog entries still get separate records, and the lookup doesn't depend on
     * the entry's current contents.
     */
    private final Map<JsonObject, RuntimeBuyItem> runtimeBuyItemCache = new IdentityHashMap<>();
    private final Map<JsonObject, RuntimeSellItem> runtimeSellItemCache = new IdentityHashMap<>();
    private ShopCurrencyResolver.Resolved runtimeShopPayment = new ShopCurrencyResolver.Resolved(
            ShopCurrencySpec.Kind.NONE, null, "", "", "", "", "runtime catalog not compiled");
    private ItemStack runtimeShopCurrencyStack = ItemStack.EMPTY;
    private String runtimeShopCurrencyName = "currency";
    private String runtimeShopCurrencyUnit = "currency";
    /**
     * Long.MIN_VALUE here and in the other cached fingerprints means "never computed", so the
     * first comparison always misses and forces a rebuild.
     */
    private long runtimeCurrencyRevision = Long.MIN_VALUE;
    private List<Integer> cachedFilteredBuyIndices = List.of();
    private String cachedFilteredBuyQuery;
    private final Map<String, Long> frameBuyCurrencyTotals = new HashMap<>();
    private final Map<String, Long> framePhysicalCurrencyCounts = new HashMap<>();
    private long cachedBuyCurrencyTotalsFingerprint = Long.MIN_VALUE;
    private List<SellOfferRow> cachedSellOfferRows = List.of();
    private String cachedSellOfferQuery;
    private long cachedSellInventoryFingerprint = Long.MIN_VALUE;
    private long cachedSellInventoryTick = Long.MIN_VALUE;
    private final Map<Integer, Integer> itemQuantities = new HashMap<>();
    /**
     * Insertion order keeps basket iteration stable. This matters because the currency-totals
     * fingerprint is order-sensitive.
     */
    private final Set<Integer> buyBasket = new LinkedHashSet<>();
    private int selectedItemIndex;
    private long cachedTransactionFingerprint = Long.MIN_VALUE;
    private String cachedTransactionMode = "";
    private TransactionSnapshot cachedTransactionSnapshot;
    private long cachedSelectedItemFingerprint = Long.MIN_VALUE;
    private int cachedSelectedItemIndex = Integer.MIN_VALUE;
    private SelectedItem cachedSelectedItem;

    /**
     * Rebuilds every per-document record and resets all derived caches. With a null document, each
     * field falls back to an empty or disabled default rather than failing.
     */
    private void compileRuntimeCatalog() {
        invalidateLayoutCache();
        invalidateTransactionCache();
        runtimeRoot = document == null ? new JsonObject() : document.root();
        runtimeItems = document == null ? new JsonArray() : document.items();
        runtimeSellItems = document == null ? new JsonArray() : document.sellItems();
        runtimeBuyEnabled = document != null && document.buyEnabled();
        runtimeSellEnabled = document != null && document.sellEnabled();
        runtimeItemDescriptionEnabled = document != null && document.itemDescriptionEnabled();
        runtimeSearchBarEnabled = document != null && document.itemSearchBarEnabled();
        runtimeItemListMode = document == null ? "scroll" : document.itemListMode();
        String shopTitleValue = ShopDocument.string(runtimeRoot, "title", "NPC Shop");
        runtimeShopTitle = firstNonBlank(
                DochiGameEditorText.translateIfKey(
                        shopTitleValue,
                        ShopDocument.boolValue(runtimeRoot, "titleTranslationKey", false)),
                "NPC Shop");
        runtimeBuyItemCache.clear();
        for (JsonElement element : runtimeItems) {
            if (element != null && element.isJsonObject()) {
                JsonObject item = element.getAsJsonObject();
                runtimeBuyItemCache.put(item, createRuntimeBuyItem(item));
            }
        }
        runtimeSellItemCache.clear();
        for (JsonElement element : runtimeSellItems) {
            if (element != null && element.isJsonObject()) {
                JsonObject item = element.getAsJsonObject();
                int unit = sellItemUnit(item);
                ItemStack stack = sellOfferStack(item, unit);
                String name = displayName(stack, item);
                String searchText = normalizeSearchText(String.join(" ",
                        ShopDocument.string(item, "productId", ""),
                        ShopDocument.string(item, "item", ""),
                        ShopDocument.string(item, "name", ""),
                        name,
                        ShopDocument.string(item, "descriptionKey", ""),
                        ShopDocument.string(item, "description", ""),
                        ShopDocument.string(item, "text", "")));
                runtimeSellItemCache.put(item, new RuntimeSellItem(
                        stack,
                        name,
                        searchText,
                        unit,
                        sellItemPrice(item)));
            }
        }
        // A currency only counts as usable when its id is not minecraft:air and it yields a
        // non-empty stack. An unusable currency shows the "invalid currency" caption instead of a
        // name.
        runtimeShopPayment = ShopCurrencyResolver.resolve(
                ShopCurrencySpec.parseRoot(runtimeRoot),
                CLIENT_CURRENCY_DEFINITIONS,
                (itemId, itemNbt) -> !"minecraft:air".equals(itemId)
                        && !ShopItemFactory.currencyStack(itemId, itemNbt).isEmpty());
        runtimeShopCurrencyStack = runtimeShopPayment.valid()
                ? currencyStack(runtimeShopPayment.definition(), runtimeShopPayment.itemId(), runtimeShopPayment.itemNbt())
                : ItemStack.EMPTY;
        runtimeShopCurrencyName = runtimeShopPayment.valid()
                ? currencyDisplayName(runtimeShopPayment) : shopText("invalid_currency", "invalid currency");
        runtimeShopCurrencyUnit = runtimeShopPayment.valid()
                ? currencyUnit(runtimeShopPayment) : shopText("invalid_currency", "invalid currency");
        // Records the currency-definition revision the payment names were resolved against.
        runtimeCurrencyRevision = CurrencyHudOverlay.definitionRevision();
        cachedFilteredBuyIndices = List.of();
        cachedFilteredBuyQuery = null;
        frameBuyCurrencyTotals.clear();
        cachedBuyCurrencyTotalsFingerprint = Long.MIN_VALUE;
        framePhysicalCurrencyCounts.clear();
        cachedSellOfferRows = List.of();
        cachedSellOfferQuery = null;
        cachedSellInventoryFingerprint = Long.MIN_VALUE;
        cachedSellInventoryTick = Long.MIN_VALUE;
    }

    private void invalidateTransactionCache() {
        cachedTransactionFingerprint = Long.MIN_VALUE;
        cachedTransactionMode = "";
        cachedTransactionSnapshot = null;
        cachedSelectedItemFingerprint = Long.MIN_VALUE;
        cachedSelectedItemIndex = Integer.MIN_VALUE;
        cachedSelectedItem = null;
    }

    /**
     * A blank description falls back to text, then to the translated descriptionKey. A negative
     * price is raised to 0. Stock defaults to -1, and maxStock defaults to stock.
     */
    private RuntimeBuyItem createRuntimeBuyItem(JsonObject item) {
        ItemStack stack = buildStackFromData(item);
        ShopCurrencySpec paymentSpec = ShopCurrencySpec.resolve(runtimeRoot, item);
        ShopCurrencyResolver.Resolved payment = ShopCurrencyResolver.resolve(
                paymentSpec,
                CLIENT_CURRENCY_DEFINITIONS,
                (itemId, itemNbt) -> !"minecraft:air".equals(itemId)
                        && !ShopItemFactory.currencyStack(itemId, itemNbt).isEmpty());
        ItemStack paymentStack = payment.valid()
                ? currencyStack(payment.definition(), payment.itemId(), payment.itemNbt()) : ItemStack.EMPTY;
        String paymentName = payment.valid()
                ? currencyDisplayName(payment) : shopText("invalid_currency", "invalid currency");
        String paymentUnit = payment.valid()
                ? currencyUnit(payment) : shopText("invalid_currency", "invalid currency");
        String name = displayName(stack, item);
        String rawDescription = firstNonBlank(
                ShopDocument.string(item, "description", ""),
                ShopDocument.string(item, "text", ""));
        String description = rawDescription.isBlank()
                ? DochiGameEditorText.translateOrFallback(ShopDocument.string(item, "descriptionKey", ""), "")
                : DochiGameEditorText.translateIfKey(
                        rawDescription,
                        ShopDocument.boolValue(item, "descriptionTranslationKey", false)
                                || DochiGameEditorText.looksLikeTranslationKey(rawDescription));
        String searchText = normalizeSearchText(String.join(" ",
                ShopDocument.string(item, "productId", ""),
                ShopDocument.string(item, "item", ""),
                ShopDocument.string(item, "name", ""),
                name,
                ShopDocument.string(item, "descriptionKey", ""),
                ShopDocument.string(item, "description", ""),
                ShopDocument.string(item, "text", "")));
        int price = Math.max(0, ShopDocument.intValue(item, "price", 0));
        int stock = ShopDocument.intValue(item, "stock", -1);
        int maxStock = ShopDocument.intValue(item, "maxStock", stock);
        return new RuntimeBuyItem(stack, payment, paymentStack, paymentName, paymentUnit, name, description, searchText,
                price, stock, maxStock, stockLineText(stock, maxStock),
                visibleStockTimerStyle(item, "buy"));
    }

    /**
     * Entries missing from the compiled cache are compiled on demand and then cached. A null entry
     * is compiled from an empty object and never cached.
     */
    private RuntimeBuyItem runtimeBuyItem(JsonObject item) {
        RuntimeBuyItem cached = item == null ? null : runtimeBuyItemCache.get(item);
        if (cached != null) return cached;
        RuntimeBuyItem compiled = createRuntimeBuyItem(item == null ? new JsonObject() : item);
        if (item != null) runtimeBuyItemCache.put(item, compiled);
        return compiled;
    }

    /**
     * Aggregate only the current frame's buy basket. Each currency is kept as its own bucket; amounts are never
     * merged or converted between currencies. Barter items are skipped.
     */
    private void rebuildFrameBuyCurrencyTotals() {
        // An empty basket stores 0 rather than the seed value, so the next non-empty basket always
        // recomputes.
        if (buyBasket.isEmpty()) {
            frameBuyCurrencyTotals.clear();
            cachedBuyCurrencyTotalsFingerprint = 0L;
            return;
        }
        // First pass computes only a fingerprint, so the totals map is rebuilt only when a basket
        // index, currency, price or quantity changed.
        long fingerprint = -3750763034362895579L;
        for (int itemIndex : buyBasket) {
            if (itemIndex < 0 || itemIndex >= runtimeItems.size() || !runtimeItems.get(itemIndex).isJsonObject()) {
                // Out-of-range or non-object indices still alter the fingerprint, so a shrinking
                // catalog invalidates the cached totals.
                fingerprint = mixFingerprint(fingerprint, -1L);
                continue;
            }
            JsonObject item = runtimeItems.get(itemIndex).getAsJsonObject();
            // Barter entries contribute to neither the fingerprint nor the totals.
            if (ShopBarterCosts.enabled(item)) continue;
            String logicalKey = runtimeBuyItem(item).payment().logicalKey();
            int price = Math.max(0, ShopDocument.intValue(item, "price", 0));
            // The selected entry uses the live quantity box, while the others use their stored
            // quantity clamped by clampedBuyQuantity, defaulting to 1. Both passes must read
            // quantities identically, or the fingerprint stops matching the totals.
            int quantity = itemIndex == selectedItemIndex
                    ? quantityFromBox(false)
                    : clampedBuyQuantity(itemIndex, itemQuantities.getOrDefault(itemIndex, 1));
            fingerprint = mixFingerprint(fingerprint, itemIndex);
            fingerprint = mixFingerprint(fingerprint, logicalKey.hashCode());
            fingerprint = mixFingerprint(fingerprint, price);
            fingerprint = mixFingerprint(fingerprint, quantity);
        }
        if (cachedBuyCurrencyTotalsFingerprint == fingerprint) return;
        cachedBuyCurrencyTotalsFingerprint = fingerprint;
        frameBuyCurrencyTotals.clear();
        for (int itemIndex : buyBasket) {
            if (itemIndex < 0 || itemIndex >= runtimeItems.size() || !runtimeItems.get(itemIndex).isJsonObject()) continue;
            JsonObject item = runtimeItems.get(itemIndex).getAsJsonObject();
            if (ShopBarterCosts.enabled(item)) continue;
            String logicalKey = runtimeBuyItem(item).payment().logicalKey();
            // A blank currency key still affects the fingerprint above but adds no bucket here.
            if (logicalKey.isBlank()) continue;
            int price = Math.max(0, ShopDocument.intValue(item, "price", 0));
            int quantity = itemIndex == selectedItemIndex
                    ? quantityFromBox(false)
                    : clampedBuyQuantity(itemIndex, itemQuantities.getOrDefault(itemIndex, 1));
            // Example: price 5 and quantity 3 add 15 to that currency's bucket. A second entry in
            // the same currency adds to it, and other currencies stay separate.
            long amount = safeMultiplyLong(price, quantity);
            frameBuyCurrencyTotals.put(
                    logicalKey,
                    safeAddLong(frameBuyCurrencyTotals.getOrDefault(logicalKey, 0L), amount));
        }
    }

    @Override
    protected void init() {
        // The shared caption cache is cleared before the catalog is compiled, and buttons are
        // rebuilt only after it. This way the buttons read the freshly compiled catalog.
        SHOP_TEXT_CACHE.clear();
        compileRuntimeCatalog();
        rebuildShopButtons();
    }
}
