package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.layout.ShopRowFlow;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.shop.ShopCurrencyResolver;
import net.pelrevel.dce.core.shop.ShopCurrencySpec;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import com.mojang.blaze3d.pipeline.TextureTarget;

@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {
    private final EditorHoverTextController moneyHover = new EditorHoverTextController();
    private final GuiImageAssetLoader styleImages = new GuiImageAssetLoader("npc_shop_style");

    /** Runtime render profile with the style's tile ratio applied to its sprite policy. */
    private UiRenderProfile runtimeStyleRenderProfile(RuntimeShopStyle style) {
        UiRenderProfile base = runtimeRenderProfile();
        // A null style leaves the base profile untouched. Otherwise only the sprite policy is
        // replaced, by the style's tile ratio.
        return style == null
                ? base
                : new UiRenderProfile(base.style(), base.spriteSheet(), style.tileRatio.apply(base.spritePolicy()));
    }

    /** Current render profile for the runtime stage, scaled to fit the screen. */
    private UiRenderProfile runtimeRenderProfile() {
        // The stage scales by the smaller of the two ratios of width and height to the
        // stage width and height, so the whole stage fits on screen. The result is clamped to
        // 0.05..6.0. For example, a 1708x960 screen with a 427x240 stage gives min(4.0, 4.0) =
        // 4.0, and a 300x200 screen with a 1000x1000 stage gives min(0.3, 0.2) = 0.2. Without a
        // runtime GUI the plain drawing profile is used.
        return runtimeGui == null
                ? UiRenderProfile.drawing()
                : runtimeGui.renderProfile.atScale(Math.max(0.05, Math.min(6.0,
                        Math.min((double) width / runtimeGui.stageWidth,
                                (double) height / runtimeGui.stageHeight))));
    }

    private static final Gson GSON = new Gson();
    /**
     * This is the upper bound for a single buy or sell quantity.
     */
    private static final int MAX_SHOP_QUANTITY = 999_999;
    /**
     * This size also fixes the length of the sellBasket array, so basket slot indices run from 0
     * to 35.
     */
    private static final int SELL_BASKET_SIZE = 36;
    private static final int ITEM_DESCRIPTION_HEIGHT = 48;
    private static final double COMPONENT_LAYER_Z_STEP = 100.0D;
    /**
     * This is about one frame at 60 frames per second: 1,000,000,000 / 60 ≈ 16,666,667 ns.
     */
    private static final long SCREEN_CACHE_INTERVAL_NANOS = 16_666_667L;
    /**
     * These are the two transaction list modes. runtimeItemListMode starts as scroll.
     */
    private static final String TRANSACTION_LIST_SCROLL = "scroll";
    private static final String TRANSACTION_LIST_PAGE = "page";
    private static final ResourceLocation INVENTORY_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/gui/container/inventory.png");
    /**
     * This zero-sized rect stands in for a layout component that is absent.
     */
    private static final RuntimeRect MISSING_RECT = new RuntimeRect(0, 0, 0, 0);
    /**
     * The session states are static and keyed by string, so they outlive a single screen and let a
     * reopened shop restore its mode, scroll positions, selection, search and baskets.
     */
    private static final Map<String, ShopSessionState> SHOP_SESSION_STATES = new HashMap<>();
    private static final Map<String, String> SHOP_TEXT_CACHE = new HashMap<>();
    private static final Map<String, ResourceLocation> SHOP_IMAGE_TEXTURE_CACHE = new HashMap<>();
    private static final Set<String> INVALID_SHOP_IMAGE_TEXTURES = new LinkedHashSet<>();
    /**
     * These key and value arrays are paired by index. Each pair has to keep the same length: 64
     * entries for amounts and 32 for restock times.
     */
    private static final long[] FORMATTED_AMOUNT_KEYS = new long[64];
    private static final String[] FORMATTED_AMOUNT_VALUES = new String[64];
    private static final long[] RESTOCK_TIME_KEYS = new long[32];
    private static final String[] RESTOCK_TIME_VALUES = new String[32];
    private static final ShopCurrencyResolver.DefinitionLookup CLIENT_CURRENCY_DEFINITIONS =
            new ShopCurrencyResolver.DefinitionLookup() {
                @Override
                public CurrencyDefinition byId(String currencyId) {
                    return CurrencyHudOverlay.runtimeDefinitionForId(currencyId);
                }

                @Override
                public CurrencyDefinition byItemIcon(
                        String itemId, String itemNbt) {
                    return CurrencyHudOverlay.runtimeDefinitionForItemIcon(itemId, itemNbt);
                }
            };

    private final int entityId;
    private ShopDocument document;
    private final String shopTarget;
    private final boolean editorPreview;
    private final Screen previewReturnScreen;
    private final String runtimeGuiJson;
    private final RuntimeShopGui runtimeGui;
    private JsonObject runtimeRoot = new JsonObject();
    private JsonArray runtimeItems = new JsonArray();
    private JsonArray runtimeSellItems = new JsonArray();
    private boolean runtimeBuyEnabled;
    private boolean runtimeSellEnabled;
    private final ShopDescriptionViewport descriptionViewport = new ShopDescriptionViewport();
    private final LabelViewportGroup runtimeLabels = new LabelViewportGroup();
    private final ShopDescriptionViewport rowLabelViewport = new ShopDescriptionViewport();
    private boolean rowLabelScrollable;
    private boolean runtimeItemDescriptionEnabled;
    private boolean runtimeSearchBarEnabled;
    private String runtimeItemListMode = TRANSACTION_LIST_SCROLL;
    private String runtimeShopTitle = "NPC Shop";
    // Compiled item views keyed by the identity of their JSON objects.
    private final Map<JsonObject, RuntimeBuyItem> runtimeBuyItemCache = new IdentityHashMap<>();
    private final Map<JsonObject, RuntimeSellItem> runtimeSellItemCache = new IdentityHashMap<>();
    /**
     * This placeholder, with kind NONE, stays in effect until compileRuntimeCatalog resolves the
     * shop's payment.
     */
    private ShopCurrencyResolver.Resolved runtimeShopPayment = new ShopCurrencyResolver.Resolved(
            ShopCurrencySpec.Kind.NONE, null, "", "", "", "", "runtime catalog not compiled");
    private ItemStack runtimeShopCurrencyStack = ItemStack.EMPTY;
    private String runtimeShopCurrencyName = "currency";
    private String runtimeShopCurrencyUnit = "currency";
    /**
     * Long.MIN_VALUE is the "not yet compiled" marker, and it differs from any revision checked in
     * ensureRuntimeCatalogCurrent.
     */
    private long runtimeCurrencyRevision = Long.MIN_VALUE;
    private List<Integer> cachedFilteredBuyIndices = List.of();
    /**
     * A null query means the filtered buy indices have not been computed yet.
     */
    private String cachedFilteredBuyQuery;
    private final Map<String, Long> frameBuyCurrencyTotals = new HashMap<>();
    private final Map<String, Long> framePhysicalCurrencyCounts = new HashMap<>();
    /**
     * Fingerprints and ticks start at Long.MIN_VALUE so the first comparison always misses and the
     * cache gets built.
     */
    private long cachedBuyCurrencyTotalsFingerprint = Long.MIN_VALUE;
    private List<SellOfferRow> cachedSellOfferRows = List.of();
    private String cachedSellOfferQuery;
    private long cachedSellInventoryFingerprint = Long.MIN_VALUE;
    private long cachedSellInventoryTick = Long.MIN_VALUE;
    private long serverGameTimeAtOpen;
    private long clientMillisAtOpen;
    private final Map<Integer, Integer> itemQuantities = new HashMap<>();
    private final Set<Integer> buyBasket = new LinkedHashSet<>();
    private final List<InventorySlotHit> inventorySlotHits = new ArrayList<>();
    private final List<SellOfferHit> sellableSlotHits = new ArrayList<>();
    private final List<BasketSlotHit> sellBasketHits = new ArrayList<>();
    private final List<BasketSlotHit> sellBasketRemoveHits = new ArrayList<>();
    private final List<SellRowActionHit> sellRowActionHits = new ArrayList<>();
    private final List<BuyRowActionHit> buyRowActionHits = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<CenteredFieldOverlay> centeredFieldOverlays = new ArrayList<>();
    private final List<EditBox> quantityBoxes = new ArrayList<>();
    private final List<CachedVanillaButton> renderVanillaButtonCache = new ArrayList<>();
    private final ShopPerformanceRecorder performanceRecorder = new ShopPerformanceRecorder();
    private TextureTarget screenCacheTarget;
    /**
     * A size of -1 never matches a real screen size, so the first frame always rebuilds the screen
     * cache.
     */
    private int screenCacheWidth = -1;
    private int screenCacheHeight = -1;
    private long screenCacheBuiltNanos = Long.MIN_VALUE;
    private boolean screenCacheReady;
    private final SellBasketEntry[] sellBasket = new SellBasketEntry[SELL_BASKET_SIZE];
    private String mode;
    private int scrollOffset;
    private int pageIndex;
    private int sellScrollOffset;
    private int selectedItemIndex;
    /**
     * A value of -1 means no sell offer is selected. The drag, pending-move and flyout indices
     * below use -1 in the same way.
     */
    private int selectedSellItemIndex = -1;
    private int selectedSellSlot;
    private int selectedBasketSlot;
    private int inventoryDragSourceSlot = -1;
    private int basketDragSourceSlot = -1;
    private int pendingInventoryMoveFrom = -1;
    private int pendingInventoryMoveTo = -1;
    private ItemStack pendingInventoryMoveStack = ItemStack.EMPTY;
    private ItemStack pendingInventoryMoveTargetStack = ItemStack.EMPTY;
    private long pendingInventoryMoveUntilMs;
    private boolean itemScrollbarDragging;
    private boolean transactionViewerScrollbarDragging;
    private int buyTransactionScrollOffset;
    private int sellTransactionScrollOffset;
    private int buyTransactionPageIndex;
    private int sellTransactionPageIndex;
    private boolean sellQuantityFlyoutOpen;
    private int sellQuantitySellItemIndex = -1;
    private int sellQuantitySourceSlot = -1;
    private int sellQuantityBasketSlot = -1;
    private int sellQuantityValue = 1;
    private EditBox quantityBox;
    private EditBox sellRowQuantityBox;
    private EditBox pageBox;
    private EditBox searchBox;
    private int sellRowQuantitySellItemIndex = -1;
    private int sellRowQuantitySourceSlot = -1;
    private String restockTooltipText = "";
    private String searchQuery = "";
    /**
     * A null value means the hide-GUI setting has not been captured yet.
     */
    private Boolean previousHideGui;
    private boolean playerInventoryRenderEnabled = true;
    private Object cachedPhysicalCurrencyLevel;
    private long cachedPhysicalCurrencyTick = Long.MIN_VALUE;
    private Object cachedNpcLevel;
    private long cachedNpcLookupTick = Long.MIN_VALUE;
    private LivingEntity cachedNpcEntity;
    private LivingEntity cachedNpcHeightEntity;
    private long cachedNpcHeightTick = Long.MIN_VALUE;
    /**
     * This fallback height is used until an NPC entity has been measured.
     */
    private float cachedNpcHeight = 2.0F;
    /**
     * Integer.MIN_VALUE forces the layout to be computed on the first frame.
     */
    private int cachedLayoutScreenWidth = Integer.MIN_VALUE;
    private int cachedLayoutScreenHeight = Integer.MIN_VALUE;
    private String cachedLayoutMode = "";
    private RuntimeRect cachedPanelRect;
    private RuntimeRect cachedItemSlotsRect;
    private RuntimeRect cachedItemSlotsContentRect;
    private RuntimeRect cachedItemDescriptionRect;
    private RuntimeRect cachedPlayerInventoryRect;
    private RuntimeRect cachedTransactionViewerRect;
    private RuntimeRect cachedNpcRenderRect;
    private RuntimeRect cachedCurrencyIconRect;
    private RuntimeRect cachedCurrencyDisplayRect;
    private RuntimeRect cachedSellBasketRect;
    private RuntimeRect cachedPageSelectorRect;
    private RuntimeRect cachedQuantitySelectorRect;
    private RuntimeRect cachedSearchBarRect;
    private int cachedFlowRowHeight = -1;
    private ShopRowFlow.ProductRow cachedProductRow;
    private ShopRowLayout[] cachedBuyRowLayouts = new ShopRowLayout[0];
    private int cachedBuyRowX = Integer.MIN_VALUE;
    private int cachedBuyRowY = Integer.MIN_VALUE;
    private int cachedBuyRowWidth = Integer.MIN_VALUE;
    private long cachedTransactionFingerprint = Long.MIN_VALUE;
    private String cachedTransactionMode = "";
    private TransactionSnapshot cachedTransactionSnapshot;
    private long cachedSelectedItemFingerprint = Long.MIN_VALUE;
    private int cachedSelectedItemIndex = Integer.MIN_VALUE;
    private SelectedItem cachedSelectedItem;

    NpcShopRuntimeScreen(int entityId, ShopDocument document) {
        // When no target is given, the shop target defaults to "bound".
        this(entityId, document, "bound");
    }

    NpcShopRuntimeScreen(int entityId, ShopDocument document, String shopTarget) {
        // These constructors use empty GUI JSON and a server time of 0 unless those values are
        // supplied.
        this(entityId, document, shopTarget, false, null, "", 0L);
    }

    NpcShopRuntimeScreen(int entityId, ShopDocument document, String shopTarget, String runtimeGuiJson) {
        this(entityId, document, shopTarget, false, null, runtimeGuiJson, 0L);
    }

    NpcShopRuntimeScreen(int entityId, ShopDocument document, String shopTarget, String runtimeGuiJson, long serverGameTime) {
        this(entityId, document, shopTarget, false, null, runtimeGuiJson, serverGameTime);
    }

    NpcShopRuntimeScreen(int entityId, ShopDocument document, String shopTarget,
                         boolean editorPreview, Screen previewReturnScreen) {
        this(entityId, document, shopTarget, editorPreview, previewReturnScreen, "", 0L);
    }

    NpcShopRuntimeScreen(int entityId, ShopDocument document, String shopTarget,
                         boolean editorPreview, Screen previewReturnScreen, String runtimeGuiJson) {
        this(entityId, document, shopTarget, editorPreview, previewReturnScreen, runtimeGuiJson, 0L);
    }

    NpcShopRuntimeScreen(int entityId, ShopDocument document, String shopTarget,
                         boolean editorPreview, Screen previewReturnScreen, String runtimeGuiJson,
                         long serverGameTime) {
        super(DochiGameEditorText.literal("NPC Shop"));
        // The static text cache is shared by every shop screen and is cleared on each open, so
        // text from a previously opened shop is never reused.
        SHOP_TEXT_CACHE.clear();
        this.entityId = entityId;
        this.document = (document == null ? ShopDocument.defaults() : document).copy();
        this.shopTarget = firstNonBlank(shopTarget, "bound");
        this.editorPreview = editorPreview;
        this.previewReturnScreen = previewReturnScreen;
        this.runtimeGuiJson = runtimeGuiJson == null ? "" : runtimeGuiJson;
        // The runtime GUI is loaded before the catalog is compiled, and the open-time clocks are
        // set before any session state is restored.
        this.runtimeGui = loadRuntimeShopGui();
        compileRuntimeCatalog();
        // A negative server time is clamped to 0. Together with the client millisecond stamp
        // below, it forms the baseline that elapsed time is measured from.
        this.serverGameTimeAtOpen = Math.max(0L, serverGameTime);
        this.clientMillisAtOpen = System.currentTimeMillis();
        this.playerInventoryRenderEnabled = loadPlayerInventoryRenderEnabled();
        // A default mode and selection are set first, and restoreSessionState may then overwrite
        // them. normalizeRuntimeMode runs afterwards so a restored mode that this shop no longer
        // allows is corrected.
        this.mode = defaultMode();
        this.selectedItemIndex = 0;
        this.selectedSellSlot = firstInventorySlotWithItem();
        this.selectedBasketSlot = 0;
        restoreSessionState();
        normalizeRuntimeMode();
        hideVanillaHud();
    }

    boolean matchesRuntimeShop(int entityId, String shopTarget) {
        // Editor previews never count as a live shop. A blank target is compared as "bound", the
        // same default the constructor applies.
        return !editorPreview
                && this.entityId == entityId
                && this.shopTarget.equals(firstNonBlank(shopTarget, "bound"));
    }

    boolean canApplyRuntimeUpdate(String runtimeGuiJson) {
        // Updates apply only when the GUI JSON is unchanged apart from surrounding whitespace,
        // with null treated as empty. Any other layout change is ignored silently by
        // applyRuntimeUpdate.
        return normalizedRuntimeGuiJson(this.runtimeGuiJson).equals(normalizedRuntimeGuiJson(runtimeGuiJson));
    }

    void applyRuntimeUpdate(ShopDocument document, String runtimeGuiJson, long serverGameTime) {
        if (!canApplyRuntimeUpdate(runtimeGuiJson)) return;
        // Quantities still being typed are committed before the document is replaced, so that
        // input is not lost when the catalog recompiles.
        commitFocusedQuantityFields();
        this.document = (document == null ? ShopDocument.defaults() : document).copy();
        compileRuntimeCatalog();
        this.serverGameTimeAtOpen = Math.max(0L, serverGameTime);
        this.clientMillisAtOpen = System.currentTimeMillis();
        // The selection, viewport and baskets are normalized against the new catalog before the
        // session state is saved and the buttons are rebuilt. Saving first would persist indices
        // that may now be out of range.
        normalizeRuntimeStateAfterUpdate();
        saveSessionState();
        rebuildShopButtons();
    }

    void applyRuntimeUpdate(ShopDocument document, long serverGameTime) {
        // Passing the current GUI JSON means the equality check in the full overload always
        // passes.
        applyRuntimeUpdate(document, runtimeGuiJson, serverGameTime);
    }

    private void normalizeRuntimeStateAfterUpdate() {
        normalizeRuntimeMode();
        if ("sell".equals(mode)) {
            // In sell mode the basket is normalized first. The offer rows are then computed once
            // and shared by both the selection and viewport passes, and the buy state is left
            // untouched.
            normalizeSellBasket();
            List<SellOfferRow> rows = sellOfferRows();
            normalizeSelectedSellOffer(rows);
            normalizeSellViewport(rows);
            return;
        }
        List<Integer> itemIndices = filteredBuyItemIndices();
        normalizeBuyViewport(itemIndices);
        normalizeBuyBasket();
    }

    private static String normalizedRuntimeGuiJson(String runtimeGuiJson) {
        return runtimeGuiJson == null ? "" : runtimeGuiJson.trim();
    }

    private void ensureRuntimeCatalogCurrent() {
        // The catalog is recompiled whenever the client's currency definitions change revision,
        // because prices and currency names are resolved against those definitions.
        if (runtimeCurrencyRevision != CurrencyHudOverlay.definitionRevision()) {
            compileRuntimeCatalog();
        }
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeSellItem(
            ItemStack stack,
            String name,
            String searchText,
            int unit,
            int price
    ) {
    }

    @Environment(EnvType.CLIENT)
    private record SelectedItem(
            String name,
            String summary,
            boolean insufficient
    ) {
    }

    @Environment(EnvType.CLIENT)
    private record TransactionSnapshot(
            List<TransactionLine> lines,
            TransactionTotal total
    ) {
    }

    @Environment(EnvType.CLIENT)
    private record SellOfferRow(
            int sellItemIndex,
            JsonObject data,
            ItemStack displayStack,
            int sourceSlot,
            int ownedCount,
            int unit,
            int price,
            String name
    ) {
        boolean available() {
            // An offer is sellable only when it has a source slot, at least one full unit is
            // owned, and the display stack is present and not isEmpty(). For example, a unit
            // of 4 with 3 owned is unavailable.
            return sourceSlot >= 0 && ownedCount >= unit && displayStack != null && !displayStack.isEmpty();
        }
    }

    @Environment(EnvType.CLIENT)
    private record SellBasketEntry(
            int sellItemIndex,
            int sourceSlot,
            ItemStack stack,
            int count
    ) {
    }

    @Environment(EnvType.CLIENT)
    private record InventorySlotHit(
            int x,
            int y,
            int width,
            int height,
            int index
    ) {
        boolean contains(double mouseX, double mouseY) {
            return NpcShopRuntimeScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record BasketSlotHit(
            int x,
            int y,
            int width,
            int height,
            int index
    ) {
        boolean contains(double mouseX, double mouseY) {
            return NpcShopRuntimeScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record SellOfferHit(
            int x,
            int y,
            int width,
            int height,
            int sellItemIndex,
            int sourceSlot
    ) {
        boolean contains(double mouseX, double mouseY) {
            return NpcShopRuntimeScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record SellRowActionHit(
            int x,
            int y,
            int width,
            int height,
            int sellItemIndex,
            int sourceSlot,
            String action,
            int amount,
            boolean disabled
    ) {
        boolean contains(double mouseX, double mouseY) {
            return NpcShopRuntimeScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record BuyRowActionHit(
            int x,
            int y,
            int width,
            int height,
            int itemIndex,
            String action,
            int delta,
            boolean disabled
    ) {
        boolean contains(double mouseX, double mouseY) {
            return NpcShopRuntimeScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record CenteredFieldOverlay(
            EditBox box,
            int x,
            int y,
            int width,
            int height,
            String styleRole
    ) {
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRect(
            int x,
            int y,
            int w,
            int h
    ) {
    }

    @Environment(EnvType.CLIENT)
    private record ShopSessionState(
            String mode,
            int scrollOffset,
            int pageIndex,
            int sellScrollOffset,
            int selectedItemIndex,
            int selectedSellItemIndex,
            int selectedSellSlot,
            int selectedBasketSlot,
            String searchQuery,
            Map<Integer, Integer> itemQuantities,
            Set<Integer> buyBasket,
            List<SellBasketSnapshot> sellBasket
    ) {
        // Defensive copies; null collections become empty ones.
        ShopSessionState {
            itemQuantities = itemQuantities == null ? new HashMap<>() : new HashMap<>(itemQuantities);
            buyBasket = buyBasket == null ? new LinkedHashSet<>() : new LinkedHashSet<>(buyBasket);
            sellBasket = sellBasket == null ? new ArrayList<>() : new ArrayList<>(sellBasket);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class CachedVanillaButton {
        final int x;
        final int y;
        final int width;
        final int height;
        final String label;
        final RuntimeVanillaButton button;

        CachedVanillaButton(RuntimeRect rect, String label, RuntimeVanillaButton button) {
            this.x = rect.x;
            this.y = rect.y;
            this.width = rect.w;
            this.height = rect.h;
            this.label = label;
            this.button = button;
        }

        /**
         * A cached button is reused only when both its rect and its label are unchanged. Any
         * difference leads to a new button.
         */
        boolean matches(RuntimeRect rect, String label) {
            return rect.x == x && rect.y == y && rect.w == width && rect.h == height && this.label.equals(label);
        }
    }

    @Environment(EnvType.CLIENT)
    private record StyledButton(
            int x,
            int y,
            int width,
            int height,
            String label,
            boolean flyout,
            boolean active,
            boolean disabled,
            String styleRole
    ) {
    }

}
