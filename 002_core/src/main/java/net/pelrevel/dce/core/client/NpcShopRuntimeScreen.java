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
import com.google.gson.JsonElement;
import net.pelrevel.dce.core.shop.ShopBarterCosts;
import net.pelrevel.dce.core.shop.ShopItemFactory;
import java.util.Comparator;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.pelrevel.dce.core.shop.ShopRestockClock;
import net.pelrevel.dce.core.shop.ShopRestockService;
import net.pelrevel.dce.core.api.client.EditorHoverTextUi;
import net.pelrevel.dce.core.layout.UiTextureOpacity;
import java.util.Locale;
import net.pelrevel.dce.core.layout.ShopQuantityLayout;
import net.pelrevel.dce.core.shop.ShopBarterService;
import net.pelrevel.dce.core.shop.ShopInventoryService;
import net.minecraft.world.entity.Entity;
import net.minecraft.client.player.LocalPlayer;
import net.pelrevel.dce.core.client.npcmodel.GeckoLibCompat;
import net.pelrevel.dce.core.client.npcmodel.NpcModelClientState;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import net.minecraft.world.entity.player.Inventory;
import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.DochiRegistryUtil;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiSafePaths;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.item.Item;
import net.pelrevel.dce.core.compat.CobbleDollarsCompat;
import net.pelrevel.dce.core.compat.NumismaticsCompat;
import net.pelrevel.dce.core.currency.CurrencySystemDefinition;
import net.pelrevel.dce.core.currency.CurrencySystemInventory;
import net.pelrevel.dce.core.layout.ComponentTileRatio;

/**
 * Client-only shop screen that compiles the shop document's buy and sell entries into per-entry
 * display records, then caches derived lists and totals until their inputs' fingerprints change.
 */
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
    /** 번역된 상점 캡션 캐시. 화면 초기화 시 clear. */
    private static final Map<String, String> SHOP_TEXT_CACHE = new HashMap<>();
    /**
     * Static caches are shared by every instance of this screen and live for the whole client
     * session.
     */
    private static final Map<String, ResourceLocation> SHOP_IMAGE_TEXTURE_CACHE = new HashMap<>();
    private static final Set<String> INVALID_SHOP_IMAGE_TEXTURES = new LinkedHashSet<>();
    /**
     * These key and value arrays are paired by index. Each pair has to keep the same length: 64
     * entries for amounts and 32 for restock times.
     */
    private static final long[] FORMATTED_AMOUNT_KEYS = new long[64];
    private static final String[] FORMATTED_AMOUNT_VALUES = new String[64];
    /**
     * Shared by every screen instance as one cache. The length must remain a power of two for the
     * index mask used when formatting.
     */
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
    /**
     * Keyed by JsonObject identity rather than equality, so two equal offers parsed separately get
     * separate entries. A fresh array of new objects misses every cached entry. The shown code
     * only ever adds to this map.
     */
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
    /**
     * Sentinel values that never match a real tick or fingerprint, so the first call builds the
     * rows. The null query also fails equals.
     */
    private long cachedSellInventoryFingerprint = Long.MIN_VALUE;
    private long cachedSellInventoryTick = Long.MIN_VALUE;
    private long serverGameTimeAtOpen;
    private long clientMillisAtOpen;
    /**
     * Keyed by Integer with no iteration order. Anything that must be ordered reads from
     * buyBasket, not from here.
     */
    private final Map<Integer, Integer> itemQuantities = new HashMap<>();
    /**
     * Insertion order keeps basket iteration stable. This matters because the currency-totals
     * fingerprint is order-sensitive.
     */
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
    /**
     * Fixed at 36 entries. Readers check the index against sellBasket.length and skip null entries
     * before using one.
     */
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
    private int selectedSellItemIndex = NO_SELECTION;
    private int selectedSellSlot;
    private int selectedBasketSlot;
    /**
     * -1 means no drag is in progress. This applies to both drag fields.
     */
    private int inventoryDragSourceSlot = -1;

    /**
     * -1 means no basket drag is in progress.
     */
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
    /**
     * -1 means no inventory slot is chosen for the flyout; the basket slot below uses the same
     * rule.
     */
    private int sellQuantitySourceSlot = -1;
    private int sellQuantityBasketSlot = -1;
    private int sellQuantityValue = 1;
    private EditBox quantityBox;
    private EditBox sellRowQuantityBox;
    private EditBox pageBox;
    private EditBox searchBox;
    /**
     * -1 together with sellRowQuantitySourceSlot -1 means no sell-row quantity box is bound to a
     * row.
     */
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
	/**
	 * Long.MIN_VALUE never equals a real game tick, so the first lookup always queries the level.
	 */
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
    /**
     * -1 means not measured yet. rowHeight() fills this and cachedProductRow together.
     */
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
            // Shares the screen's inside test, so row hits match the hover area used while
            // drawing.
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

    /**
     * The flyout flag is worked out from the button's bounds when it is added; disabled entries
     * have no backing widget.
     */
    @Environment(EnvType.CLIENT)
    private record StyledButton(int x, int y, int width, int height, String label,
                                boolean flyout, boolean active, boolean disabled, String styleRole) {
    }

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

    @Environment(EnvType.CLIENT)
    private record RuntimePagerParts(int leftX, int y, int buttonW, int h, int fieldX, int fieldW, int rightX) {
    }

    /**
     * Rebuilds every control from the current state. The catalog is refreshed and the mode
     * normalized before anything is placed. The sell branch returns early and never reaches the
     * buy layout.
     */
    private void rebuildShopButtons() {
        ensureRuntimeCatalogCurrent();
        clearRuntimeButtons();
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = panelLeft();
        int top = panelTop();
        normalizeRuntimeMode();
        if (editorPreview) {
            addButton(Math.max(12, width - 74), 4, 62, shopText("back", "Back"), button -> returnToPreviewSource());
        }
        addTabButtons(left, top);
        addPlayerInventoryToggleButton(left, top, panelWidth);

        if ("sell".equals(mode)) {
            normalizeSellBasket();
            boolean sellCurrencyValid = resolvedShopCurrency().valid();
            List<SellOfferRow> sellRows = sellOfferRows();
            normalizeSelectedSellOffer(sellRows);
            normalizeSellViewport(sellRows);

            if (searchBarEnabled()) {
                RuntimeRect searchRect = searchBarRect(left, top, panelWidth, panelHeight);
                searchBox = addSearchBox(searchRect.x, searchRect.y, searchRect.w, searchRect.h, searchQuery, 64);
            }

            // Without a runtime GUI, the buttons use fixed offsets from the panel's bottom-right
            // corner.
            if (runtimeGui == null) {
                if (sellCurrencyValid) {
                    addButton(left + panelWidth - 226, top + panelHeight() - 30, 108, shopText("sell_selected", "Selected Sell"), button -> sellBasketContents());
                } else {
                    addDisabledButton(left + panelWidth - 226, top + panelHeight() - 30, 108, 20, shopText("sell_selected", "Selected Sell"));
                }
                addButton(left + panelWidth - 126, top + panelHeight() - 74, 108, shopText("clear_selected", "Clear Selected"), button -> {
                    clearSellBasket();
                    // The rebuild refreshes the row controls after the basket is emptied.
                    rebuildShopButtons();
                });
                addButton(left + panelWidth - 104, top + panelHeight() - 30, 86, shopText("close", "Close"), button -> onClose());
            } else {
                RuntimeRect sellRect = sellButtonRect(left, top, panelWidth, panelHeight);
                if (sellRect != null) {
                    if (sellCurrencyValid) {
                        // Buttons are never shorter than 20, whatever height the GUI rect gives.
                        addButton(sellRect.x, sellRect.y, sellRect.w, Math.max(20, sellRect.h), componentText("sell_button", "sell_selected", "Selected Sell"), button -> sellBasketContents(), false, "sell_button");
                    } else {
                        addDisabledButton(sellRect.x, sellRect.y, sellRect.w, Math.max(20, sellRect.h), componentText("sell_button", "sell_selected", "Selected Sell"), "sell_button");
                    }
                }
                RuntimeRect closeRect = closeButtonRect(left, top, panelWidth, panelHeight);
                if (closeRect != null) {
                    addButton(closeRect.x, closeRect.y, closeRect.w, Math.max(20, closeRect.h), componentText("close_button", "close", "Close"), button -> onClose(), false, "close_button");
                }
            }

            // While the flyout is open, its controls replace the per-row quantity box. Controls
            // start at flyX+18, so the All button spans flyX+274 to flyX+316.
            if (sellQuantityFlyoutOpen) {
                int flyX = sellQuantityFlyoutX();
                int flyY = sellQuantityFlyoutY();
                int controlY = flyY + 70;
                int controlX = flyX + 18;
                addSellQuantityDeltaButton(controlX, controlY, 34, "-64", -64);
                addSellQuantityDeltaButton(controlX + 38, controlY, 26, "-", -1);
                quantityBox = addBox(controlX + 70, controlY, 72, String.valueOf(sellQuantityValue), 6);
                addSellQuantityDeltaButton(controlX + 148, controlY, 26, "+", 1);
                addSellQuantityDeltaButton(controlX + 178, controlY, 34, "+10", 10);
                addSellQuantityDeltaButton(controlX + 216, controlY, 34, "+64", 64);
                addButton(controlX + 256, controlY, 42, shopText("all", "All"), button -> setSellQuantityToAll());
                addButton(flyX + 78, flyY + 118, 86, shopText("apply", "Apply"), button -> applySellQuantityFlyout());
                addButton(flyX + 176, flyY + 118, 86, shopText("cancel", "Cancel"), button -> closeSellQuantityFlyout(true));
            } else {
                addSellRowQuantityBox(sellRows);
            }

            if (pageMode()) {
                RuntimeRect pageRect = pageSelectorRect(left, top, panelWidth, panelHeight);
                RuntimePagerParts parts = pageSelectorParts(pageRect);
                addButton(parts.leftX(), parts.y(), parts.buttonW(), parts.h(), "<", button -> changePage(-1), false, "page_selector");
                // The page field shows a 1-based number, so pageIndex 0 displays as 1.
                pageBox = addCenteredBox(parts.fieldX(), parts.y(), parts.fieldW(), parts.h(), String.valueOf(pageIndex + 1), 6, "page_selector");
                addButton(parts.rightX(), parts.y(), parts.buttonW(), parts.h(), ">", button -> changePage(1), false, "page_selector");
            }
            // List.sort is stable, so buttons on the same component layer keep the order in which
            // they were added.
            styledButtons.sort(Comparator.comparingInt(button -> componentLayer(button.styleRole)));
            return;
        }

        JsonArray items = runtimeItems;
        List<Integer> itemIndices = filteredBuyItemIndices(items);
        normalizeBuyViewport(itemIndices);
        normalizeBuyBasket();
        if (searchBarEnabled()) {
            RuntimeRect searchRect = searchBarRect(left, top, panelWidth, panelHeight);
            searchBox = addSearchBox(searchRect.x, searchRect.y, searchRect.w, searchRect.h, searchQuery, 64);
        }

        int rowW = buyRowWidth(itemIndices.size());
        int firstVisible = firstVisibleItemIndex(itemIndices.size());
        // The row count is capped by what remains after the first visible index. For example, 7
        // matches, first visible 5 and visibleRows 4 give 2 rows.
        int visible = Math.min(visibleRows(), Math.max(0, itemIndices.size() - firstVisible));
        for (int i = 0; i < visible; i++) {
            int itemIndex = itemIndices.get(firstVisible + i);
            boolean active = itemIndex == selectedItemIndex;
            boolean staged = buyBasket.contains(itemIndex);
            int rowY = listY() + i * rowStride();
            int index = itemIndex;
            addCheckboxButton(buyCheckboxX(left), rowY + 8, button -> toggleBuyItem(index));
            if (active || staged) {
                ShopRowLayout layout = shopRowLayout(buyRowX(), rowY, rowW, false);
                RuntimeRect fieldRect = rowQuantityFieldRect(layout);
                if (active) {
                    quantityBox = addQuantityBox(fieldRect.x, fieldRect.y, fieldRect.w, fieldRect.h, String.valueOf(selectedQuantity()), 8, "item_slots_quantity_field");
                }
            }
        }

        if (quantitySelectorVisibleFromGui()) {
            RuntimeRect quantityRect = quantitySelectorRect(left, top, panelWidth, panelHeight);
            RuntimePagerParts parts = quantitySelectorParts(quantityRect);
            addButton(parts.leftX(), parts.y(), parts.buttonW(), parts.h(), "-", button -> changeQuantity(-1), false, "quantity_selector");
            EditBox globalQuantityBox = addQuantityBox(parts.fieldX(), parts.y(), parts.fieldW(), parts.h(), String.valueOf(selectedQuantity()), 8, "quantity_selector");
            // A quantity box from the active row takes priority. The selector's box only becomes
            // the focused quantity box when no active row is visible.
            if (quantityBox == null) {
                quantityBox = globalQuantityBox;
            }
            addButton(parts.rightX(), parts.y(), parts.buttonW(), parts.h(), "+", button -> changeQuantity(1), false, "quantity_selector");
        }

        // The buy button depends on the whole catalog, not on the filtered list, so it stays even
        // when a search matches nothing.
        if (items.size() > 0) {
            RuntimeRect buyRect = buyButtonRect(left, top, panelWidth, panelHeight);
            if (buyRect != null) {
                addButton(buyRect.x, buyRect.y, buyRect.w, Math.max(20, buyRect.h), componentText("buy_button", "buy_selected", "Selected Buy"), button -> buyPrimaryAction(), false, "buy_button");
            } else if (runtimeGui == null) {
                addButton(left + panelWidth - 226, top + panelHeight() - 30, 108, shopText("buy_selected", "Selected Buy"), button -> buySelectedItems());
            }
        }
        if (pageMode()) {
            RuntimeRect pageRect = pageSelectorRect(left, top, panelWidth, panelHeight);
            RuntimePagerParts parts = pageSelectorParts(pageRect);
            addButton(parts.leftX(), parts.y(), parts.buttonW(), parts.h(), "<", button -> changePage(-1), false, "page_selector");
            pageBox = addCenteredBox(parts.fieldX(), parts.y(), parts.fieldW(), parts.h(), String.valueOf(pageIndex + 1), 6, "page_selector");
            addButton(parts.rightX(), parts.y(), parts.buttonW(), parts.h(), ">", button -> changePage(1), false, "page_selector");
        }
        RuntimeRect closeRect = closeButtonRect(left, top, panelWidth, panelHeight);
        if (closeRect != null) {
            addButton(closeRect.x, closeRect.y, closeRect.w, Math.max(20, closeRect.h), componentText("close_button", "close", "Close"), button -> onClose(), false, "close_button");
        } else if (runtimeGui == null) {
            addButton(left + panelWidth - 104, top + panelHeight() - 30, 86, shopText("close", "Close"), button -> onClose());
        }
        styledButtons.sort(Comparator.comparingInt(button -> componentLayer(button.styleRole)));
    }

    private void addTabButtons(int left, int top) {
        int tabY = toolbarRowY(top);
        int fallbackX = left;
        if (runtimeBuyEnabled) {
            RuntimeRect custom = runtimeGui == null
                    ? null
                    : runtimeGui.controlRect(mode, "buy_tab_button", width, height, left, top, panelWidth(), panelHeight());
            // Without a custom rect, tabs sit side by side on the toolbar row, 64x20 each.
            RuntimeRect rect = custom == null ? new RuntimeRect(fallbackX, tabY, 64, 20) : cleanRect(custom, 32, 18);
            addButton(rect.x, rect.y, rect.w, rect.h, componentText("buy_tab_button", "buy", "Buy"), button -> {
                mode = "buy";
                closeSellQuantityFlyout(false);
                // The session state is saved before the rebuild so the new mode survives
                // reopening.
                saveSessionState();
                rebuildShopButtons();
            }, "buy".equals(mode), "buy_tab_button");
            fallbackX += 66;
        }
        if (runtimeSellEnabled) {
            RuntimeRect custom = runtimeGui == null
                    ? null
                    : runtimeGui.controlRect(mode, "sell_tab_button", width, height, left, top, panelWidth(), panelHeight());
            RuntimeRect rect = custom == null ? new RuntimeRect(fallbackX, tabY, 64, 20) : cleanRect(custom, 32, 18);
            addButton(rect.x, rect.y, rect.w, rect.h, componentText("sell_tab_button", "sell", "Sell"), button -> {
                mode = "sell";
                closeSellQuantityFlyout(false);
                saveSessionState();
                rebuildShopButtons();
            }, "sell".equals(mode), "sell_tab_button");
        }
    }

    private void addPlayerInventoryToggleButton(int left, int top, int panelWidth) {
        RuntimeRect rect = inventoryToggleRect(left, top, panelWidth);
        if (rect == null) {
            return;
        }
        addButton(rect.x, rect.y, rect.w, playerInventoryRenderEnabled ? shopText("inventory_on", "Inv ON") : shopText("inventory_off", "Inv OFF"), button -> {
            playerInventoryRenderEnabled = !playerInventoryRenderEnabled;
            savePlayerInventoryRenderEnabled(playerInventoryRenderEnabled);
            rebuildShopButtons();
        }, playerInventoryRenderEnabled, "player_inventory_toggle");
    }

    /**
     * Returns null when the runtime GUI hides the player inventory for this mode. Worked example:
     * width 400, left 100 and both tabs give screenRight 396, tabsRight 230 and mainStart 236.
     * With 160 free and panelWidth 250, the toggle ends at 342 and starts at 266.
     */
    private RuntimeRect inventoryToggleRect(int left, int top, int panelWidth) {
        int margin = 4;
        int gap = 6;
        int inventoryWidth = 76;
        boolean showInventory = runtimeGui == null || runtimeGui.hasPlayerInventory(mode);
        if (!showInventory) {
            return null;
        }
        int rowY = toolbarRowY(top);
        int screenRight = Math.max(margin, width - margin);
        int tabsRight = toolbarTabsRight(left);
        int mainStart = clamp(tabsRight + 6, margin, screenRight);
        if (screenRight - mainStart >= inventoryWidth) {
            int preferredRight = left + panelWidth - 8;
            int right = clamp(preferredRight, mainStart + inventoryWidth, screenRight);
            return new RuntimeRect(right - inventoryWidth, rowY, inventoryWidth, 20);
        }
        // Not enough room beside the tabs: move the toggle to a second toolbar row.
        int secondaryY = secondaryToolbarRowY(rowY);
        // Width on the second row is at least 24 and never more than 76.
        int availableWidth = Math.max(24, screenRight - margin);
        int actualWidth = Math.min(inventoryWidth, availableWidth);
        int preferredStart = left + panelWidth - 8 - actualWidth;
        int x = clamp(preferredStart, margin, Math.max(margin, screenRight - actualWidth));
        return new RuntimeRect(x, secondaryY, actualWidth, 20);
    }

    /**
     * The toolbar sits 20 above the panel top, clamped to 4..height-24. A panel top of 10 puts it
     * at 4.
     */
    private int toolbarRowY(int top) {
        return clamp(top - 20, 4, Math.max(4, height - 24));
    }

    /**
     * The row above is preferred. When it would end up higher than y=4, the row goes below,
     * clamped to the screen height.
     */
    private int secondaryToolbarRowY(int primaryY) {
        int gap = 26;
        int above = primaryY - gap;
        if (above >= 4) {
            return above;
        }
        return clamp(primaryY + gap, 4, Math.max(4, height - 24));
    }

    /**
     * This must match the fallback tab layout in addTabButtons: 64 wide with a 66 stride. With no
     * tabs enabled it returns left.
     */
    private int toolbarTabsRight(int left) {
        int x = left;
        int right = left;
        if (runtimeBuyEnabled) {
            right = x + 64;
            x += 66;
        }
        if (runtimeSellEnabled) {
            right = x + 64;
        }
        return right;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderScreen(guiGraphics, mouseX, mouseY, partialTick);
    }

    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Images are released and performance is recorded with the final catalog sizes before the
     * screen cache is disposed and the superclass runs.
     */
    @Override
    public void removed() {
        styleImages.clear();
        performanceRecorder.finish(runtimeItems.size(), runtimeSellItems.size(), runtimeGui != null, npcRenderVisibleFromGui());
        disposeScreenCache();
        super.removed();
    }

    /**
     * An editor preview goes back to its source screen and never notifies the server. Focused
     * quantity fields are committed before the session state is cleared.
     */
    @Override
    public void onClose() {
        if (editorPreview) {
            returnToPreviewSource();
            return;
        }
        commitFocusedQuantityFields();
        clearStoredSessionState();
        releaseVanillaHud();
        DochiGameEditorNetwork.closeShopRuntime(entityId, shopTarget);
        super.onClose();
    }

    private void returnToPreviewSource() {
        commitFocusedQuantityFields();
        clearStoredSessionState();
        releaseVanillaHud();
        Minecraft minecraft = Minecraft.getInstance();
        // Falls back to a normal close when there is no client instance or no screen to return to.
        if (minecraft != null && previewReturnScreen != null) {
            minecraft.setScreen(previewReturnScreen);
        } else {
            super.onClose();
        }
    }

    void releaseVanillaHud() {
        restoreVanillaHud();
    }

    /**
     * Clears every static cache shared by all shop screens, including saved per-shop session
     * state.
     */
    static void clearClientCaches() {
        SHOP_SESSION_STATES.clear();
        SHOP_TEXT_CACHE.clear();
        SHOP_IMAGE_TEXTURE_CACHE.clear();
        INVALID_SHOP_IMAGE_TEXTURES.clear();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return handleMouseReleased(mouseX, mouseY, button);
    }

    /**
     * Release handling runs in priority order: label and viewport drags first, then the two
     * scrollbars, then slot drags. Viewport releases clear screenCacheReady so the cached screen
     * is rebuilt. While the sell quantity flyout is open, every other release is swallowed, so
     * nothing underneath reacts.
     */
    private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        if (runtimeLabels.released(button)) {
            screenCacheReady = false;
            return true;
        }
        if (button == 0 && rowLabelViewport.release()) {
            screenCacheReady = false;
            return true;
        }
        if (button == 0 && descriptionViewport.release()) {
            screenCacheReady = false;
            return true;
        }
        if (button == 0 && transactionViewerScrollbarDragging) {
            transactionViewerScrollbarDragging = false;
            return true;
        }
        if (button == 0 && itemScrollbarDragging) {
            itemScrollbarDragging = false;
            return true;
        }
        if (sellQuantityFlyoutOpen) {
            return true;
        }
        if (button == 0 && basketDragSourceSlot >= 0) {
            int from = basketDragSourceSlot;
            // The drag source is reset before the target is looked for. A drop outside every
            // basket slot still returns true, so the release is consumed.
            basketDragSourceSlot = -1;
            for (BasketSlotHit slot : sellBasketHits) {
                if (slot.contains(mouseX, mouseY)) {
                    moveBasketSlot(from, slot.index);
                    return true;
                }
            }
            return true;
        }
        if (button == 0 && inventoryDragSourceSlot >= 0) {
            int from = inventoryDragSourceSlot;
            // The carried stack is read before the drag source is reset and before any move
            // request is sent, so the pending move records what the slot held when the drag began.
            ItemStack carried = inventoryStackAt(from);
            inventoryDragSourceSlot = -1;
            // In sell mode, an inventory stack dropped on a basket row only selects that row. No
            // move request is sent.
            if ("sell".equals(mode)) {
                for (BasketSlotHit row : sellBasketHits) {
                    if (row.contains(mouseX, mouseY)) {
                        selectedSellSlot = row.index;
                        rebuildShopButtons();
                        return true;
                    }
                }
            }
            for (InventorySlotHit slot : inventorySlotHits) {
                if (slot.contains(mouseX, mouseY)) {
                    // Dropping on a different slot records a pending move, empties the sell basket
                    // and asks the server to move the stack. Dropping back on the source slot
                    // cancels the pending move instead.
                    if (slot.index != from) {
                        beginPendingInventoryMove(from, slot.index, carried, inventoryStackAt(slot.index));
                        clearSellBasket();
                        DochiGameEditorNetwork.moveInventorySlot(from, slot.index);
                    } else {
                        clearPendingInventoryMove();
                    }
                    return true;
                }
            }
            // A drop that lands on no inventory slot cancels any pending move.
            clearPendingInventoryMove();
            return true;
        }
        return false;
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // While the quantity flyout is open it behaves as modal: every click is consumed,
        // including clicks outside it, so nothing behind the flyout reacts.
        if (sellQuantityFlyoutOpen) {
            // Label hits count only inside the flyout bounds, which keeps labels behind the flyout
            // from scrolling.
            if (runtimeLabels.clicked(mouseX, mouseY, button)
                    && inside(mouseX, mouseY, sellQuantityFlyoutX(), sellQuantityFlyoutY(),
                    sellQuantityFlyoutWidth(), sellQuantityFlyoutHeight())) {
                // Clearing this flag makes the next frame rebuild the cached image at once instead
                // of waiting out the refresh interval.
                screenCacheReady = false;
                return true;
            }
            if (inside(mouseX, mouseY, sellQuantityFlyoutX(), sellQuantityFlyoutY(),
                    sellQuantityFlyoutWidth(), sellQuantityFlyoutHeight())) {
                for (GuiEventListener listener : children()) {
                    if (invokeMouseClicked(listener, mouseX, mouseY, button)) {
                        invokeFocus(listener);
                        return true;
                    }
                }
            }
            return true;
        }
        if (runtimeLabels.clicked(mouseX, mouseY, button)) {
            screenCacheReady = false;
            return true;
        }
        // Centered field overlays are tested before the child widgets so that a click on an
        // overlay focuses its text field.
        if (button == 0 && focusCenteredFieldAt(mouseX, mouseY)) {
            return true;
        }
        if (button == 0 && rowLabelScrollable && rowLabelViewport.click(mouseX, mouseY)) {
            screenCacheReady = false;
            return true;
        }
        if (button == 0 && itemDescriptionEnabled() && descriptionViewport.click(mouseX, mouseY)) {
            screenCacheReady = false;
            return true;
        }
        if (button == 0 && handleTransactionViewerMouseClicked(mouseX, mouseY)) {
            return true;
        }
        // The first child that accepts the click takes focus, and row, basket and inventory hits
        // are then skipped.
        for (GuiEventListener listener : children()) {
            if (invokeMouseClicked(listener, mouseX, mouseY, button)) {
                invokeFocus(listener);
                return true;
            }
        }
        if (!"sell".equals(mode) && button == 0) {
            for (BuyRowActionHit action : buyRowActionHits) {
                if (action.contains(mouseX, mouseY)) {
                    handleBuyRowAction(action);
                    return true;
                }
            }
        }
        if ("sell".equals(mode)) {
            // In sell mode a right click only returns a basket slot; a right click anywhere else
            // is reported as unhandled.
            if (button == 1) {
                for (BasketSlotHit slot : sellBasketHits) {
                    if (slot.contains(mouseX, mouseY)) {
                        returnBasketSlot(slot.index);
                        return true;
                    }
                }
                return false;
            }
            if (button != 0) {
                return false;
            }
            // The scrollbar is tested before the row hits, so a press on the bar starts dragging
            // even where it overlaps a row.
            if (shopItemScrollbarContains(mouseX, mouseY)) {
                itemScrollbarDragging = true;
                updateShopItemScrollFromMouse(mouseY);
                return true;
            }
            for (SellRowActionHit action : sellRowActionHits) {
                if (action.contains(mouseX, mouseY)) {
                    handleSellRowAction(action);
                    return true;
                }
            }
            for (SellOfferHit row : sellableSlotHits) {
                if (row.contains(mouseX, mouseY)) {
                    selectedSellItemIndex = row.sellItemIndex();
                    selectedSellSlot = row.sourceSlot();
                    rebuildShopButtons();
                    return true;
                }
            }
            // Remove hits are tested before basket slot hits, so a click that lands on both
            // returns the slot instead of opening the flyout.
            for (BasketSlotHit remove : sellBasketRemoveHits) {
                if (remove.contains(mouseX, mouseY)) {
                    returnBasketSlot(remove.index);
                    return true;
                }
            }
            for (BasketSlotHit slot : sellBasketHits) {
                if (slot.contains(mouseX, mouseY)) {
                    selectedBasketSlot = slot.index;
                    // Only a filled basket slot opens the flyout; an empty one is just selected.
                    if (sellBasket[slot.index] != null) {
                        openSellQuantityFlyoutForBasket(slot.index);
                    } else {
                        rebuildShopButtons();
                    }
                    return true;
                }
            }
            // Empty inventory stacks are skipped here and fall through to the drag handling below.
            for (InventorySlotHit slot : inventorySlotHits) {
                if (slot.contains(mouseX, mouseY) && !inventoryStackAt(slot.index).isEmpty()) {
                    SellOfferRow offer = firstSellOfferForSource(sellOfferRows(), slot.index);
                    if (offer == null) {
                        selectedSellSlot = slot.index;
                        rebuildShopButtons();
                    } else {
                        selectedSellItemIndex = offer.sellItemIndex();
                        selectedSellSlot = offer.sourceSlot();
                        // A click on an owned item stages one unit of its first matching offer and
                        // scrolls that offer into view. A slot with no offer is only selected.
                        changeStagedCountForOfferSource(offer.sellItemIndex(), offer.sourceSlot(), offer.unit());
                        ensureSellOfferVisible(offer.sellItemIndex(), offer.sourceSlot());
                    }
                    return true;
                }
            }
        }
        // Sell-mode left clicks that hit nothing above also reach this point, but the scrollbar
        // and basket checks below run only in buy mode.
        if (button == 0) {
            if (!"sell".equals(mode) && shopItemScrollbarContains(mouseX, mouseY)) {
                itemScrollbarDragging = true;
                updateShopItemScrollFromMouse(mouseY);
                return true;
            }
            if (!"sell".equals(mode)) {
                for (BasketSlotHit slot : sellBasketHits) {
                    if (slot.contains(mouseX, mouseY)) {
                        selectedBasketSlot = slot.index;
                        // A drag from the basket may start only from a filled slot; selecting an
                        // empty slot leaves the drag source unchanged.
                        if (sellBasket[slot.index] != null) {
                            basketDragSourceSlot = slot.index;
                        }
                        rebuildShopButtons();
                        return true;
                    }
                }
            }
            for (InventorySlotHit slot : inventorySlotHits) {
                if (slot.contains(mouseX, mouseY)) {
                    inventoryDragSourceSlot = slot.index;
                    return true;
                }
            }
        } else if (button == 1 && "sell".equals(mode)) {
            for (BasketSlotHit slot : sellBasketHits) {
                if (slot.contains(mouseX, mouseY)) {
                    returnBasketSlot(slot.index);
                    return true;
                }
            }
        }
        // In buy mode both buttons select the row and save session state. A right click also
        // toggles the row in the buy basket.
        if (!"sell".equals(mode) && (button == 0 || button == 1)) {
            int row = rowIndexAt(mouseX, mouseY);
            if (row >= 0) {
                selectedItemIndex = row;
                saveSessionState();
                if (button == 1) {
                    toggleSelectedBuyItem();
                } else {
                    rebuildShopButtons();
                }
                return true;
            }
        }
        return false;
    }

    // Topmost overlay wins; the click is forwarded clamped into the field's text area.
    private boolean focusCenteredFieldAt(double mouseX, double mouseY) {
        // The list is walked from the end so that the overlay added last wins where overlays
        // overlap.
        for (int i = centeredFieldOverlays.size() - 1; i >= 0; i--) {
            CenteredFieldOverlay overlay = centeredFieldOverlays.get(i);
            if (overlay == null || overlay.box() == null
                    || !inside(mouseX, mouseY, overlay.x(), overlay.y(), overlay.width(), overlay.height())) {
                continue;
            }
            // The box receives a left click clamped to its inner area. For example, x=100 and
            // width=60 clamp the x coordinate to 104..155, and height 20 gives a y of y+7.
            invokeMouseClicked(overlay.box(),
                    Math.max(overlay.x() + 4, Math.min(overlay.x() + overlay.width() - 5, mouseX)),
                    overlay.y() + Math.max(0, (overlay.height() - 10) / 2) + 2,
                    0);
            invokeFocus(overlay.box());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return handleMouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private boolean handleMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag handlers run in the same priority order as clicks: labels, row label, description,
        // transaction viewer, then item scrollbar.
        if (runtimeLabels.dragged(mouseX, mouseY, button)) {
            screenCacheReady = false;
            return true;
        }
        if (button == 0 && rowLabelViewport.drag(mouseY)) {
            screenCacheReady = false;
            return true;
        }
        if (button == 0 && descriptionViewport.drag(mouseY)) {
            screenCacheReady = false;
            return true;
        }
        if (button == 0 && transactionViewerScrollbarDragging) {
            updateTransactionViewerScrollFromMouse(mouseY);
            return true;
        }
        if (button == 0 && itemScrollbarDragging) {
            updateShopItemScrollFromMouse(mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (searchBoxFocused()) {
            // Keys 257 and 335 are Enter and keypad Enter. The search box swallows Enter without
            // committing anything.
            if (keyCode == 257 || keyCode == 335) {
                return true;
            }
            boolean handled = searchBox.keyPressed(keyCode, scanCode, modifiers);
            if (handled) {
                applySearchBoxChange();
                return true;
            }
        }
        if (pageBoxFocused()) {
            if (keyCode == 257 || keyCode == 335) {
                commitPageBox();
                return true;
            }
            // Keys the page box does not handle fall through to the checks below.
            boolean handled = pageBox.keyPressed(keyCode, scanCode, modifiers);
            if (handled) {
                return true;
            }
        }
        if (sellRowQuantityBoxFocused()) {
            if (keyCode == 257 || keyCode == 335) {
                commitSellRowQuantityBox(true);
                return true;
            }
            boolean handled = sellRowQuantityBox.keyPressed(keyCode, scanCode, modifiers);
            if (handled) {
                syncSellRowQuantityBoxDuringEdit(false);
            }
            // Once the sell-row box has focus, no later handler sees the key, even when the box
            // declines it.
            return handled;
        }
        if (quantityBoxFocused()) {
            if (keyCode == 257 || keyCode == 335) {
                // Enter means different things here: it applies the flyout, sells the basket in
                // sell mode, or buys in buy mode.
                if (sellQuantityFlyoutOpen) {
                    applySellQuantityFlyout();
                } else if ("sell".equals(mode)) {
                    // The editor preview and a disabled sell side never send a sale.
                    if (!editorPreview && runtimeSellEnabled) {
                        sellBasketContents();
                    }
                } else {
                    // The box is committed before buying, so the purchase uses the edited value.
                    commitQuantityBox();
                    if (editorPreview) {
                        rebuildShopButtons();
                    } else if (runtimeBuyEnabled && buyBasket.isEmpty()) {
                        saveSessionState();
                        buyShopItem(selectedItemIndex, quantityFromBox(true));
                    } else if (runtimeBuyEnabled) {
                        buySelectedItems();
                    }
                }
                return true;
            }
            EditBox activeBox = activeQuantityBox();
            boolean handled = activeBox != null && activeBox.keyPressed(keyCode, scanCode, modifiers);
            if (handled) {
                if (sellQuantityFlyoutOpen) {
                    syncSellQuantityFlyoutDuringEdit();
                } else {
                    syncQuantityBoxDuringEdit();
                }
            }
            return handled;
        }
        // Escape (256) closes an open flyout first and closes the screen only when no flyout is
        // open. It also cancels any item scrollbar drag.
        if (keyCode == 256) {
            itemScrollbarDragging = false;
            if (sellQuantityFlyoutOpen) {
                closeSellQuantityFlyout(true);
                return true;
            }
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (searchBoxFocused()) {
            boolean handled = searchBox.charTyped(codePoint, modifiers);
            if (handled) {
                applySearchBoxChange();
            }
            return handled;
        }
        // Every box except search accepts digits only. Other characters are refused before any box
        // sees them.
        if (!Character.isDigit(codePoint)) {
            return false;
        }
        if (pageBoxFocused()) {
            return pageBox.charTyped(codePoint, modifiers);
        }
        if (sellRowQuantityBoxFocused()) {
            boolean handled = sellRowQuantityBox.charTyped(codePoint, modifiers);
            if (handled) {
                syncSellRowQuantityBoxDuringEdit(false);
            }
            return handled;
        }
        if (!quantityBoxFocused()) {
            return false;
        }
        EditBox activeBox = activeQuantityBox();
        boolean handled = activeBox != null && activeBox.charTyped(codePoint, modifiers);
        if (handled) {
            if (sellQuantityFlyoutOpen) {
                syncSellQuantityFlyoutDuringEdit();
            } else {
                syncQuantityBoxDuringEdit();
            }
        }
        return handled;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        return handleMouseScrolled(mouseX, mouseY, delta);
    }

    private boolean handleMouseScrolled(double mouseX, double mouseY, double delta) {
        // The flyout consumes every wheel event. Only labels inside its bounds may scroll.
        if (sellQuantityFlyoutOpen) {
            if (inside(mouseX, mouseY, sellQuantityFlyoutX(), sellQuantityFlyoutY(),
                    sellQuantityFlyoutWidth(), sellQuantityFlyoutHeight())
                    && runtimeLabels.wheelOverflow(mouseX, mouseY, delta)) {
                screenCacheReady = false;
            }
            return true;
        }
        if (runtimeLabels.wheelOverflow(mouseX, mouseY, delta)) {
            screenCacheReady = false;
            return true;
        }
        if (rowLabelScrollable && rowLabelViewport.scroll(mouseX, mouseY, delta)) {
            screenCacheReady = false;
            return true;
        }
        if (itemDescriptionEnabled() && descriptionViewport.scroll(mouseX, mouseY, delta)) {
            screenCacheReady = false;
            return true;
        }
        if (handleTransactionViewerMouseScrolled(mouseX, mouseY, delta)) {
            return true;
        }
        RuntimeRect productViewport = itemSlotsRect();
        if (!inside(mouseX, mouseY, productViewport.x, productViewport.y, productViewport.w, productViewport.h)) {
            // A wheel event outside the product viewport never scrolls the list and goes to the
            // child widgets.
            return invokeMouseScrolledOnChildren(mouseX, mouseY, delta);
        }
        if ("sell".equals(mode)) {
            if (pageMode()) {
                return invokeMouseScrolledOnChildren(mouseX, mouseY, delta);
            }
            List<SellOfferRow> sellRows = sellOfferRows();
            int max = maxSellScroll(sellRows.size());
            if (max <= 0) {
                return invokeMouseScrolledOnChildren(mouseX, mouseY, delta);
            }
            int panelWidth = panelWidth();
            int panelHeight = panelHeight();
            int left = panelLeft();
            int top = panelTop();
            // The panel bounds check includes the right and bottom edges.
            if (mouseX < left || mouseX > left + panelWidth || mouseY < top || mouseY > top + panelHeight) {
                return invokeMouseScrolledOnChildren(mouseX, mouseY, delta);
            }
            // Each notch moves exactly one row whatever the delta's size. A negative delta moves
            // down, and the clamp keeps the offset within 0..max.
            int next = clamp(sellScrollOffset + (delta < 0.0 ? 1 : -1), 0, max);
            if (next != sellScrollOffset) {
                sellScrollOffset = next;
                saveSessionState();
                rebuildShopButtons();
                return true;
            }
            // At either end of the list the offset does not change, so the event is passed on to
            // the child widgets.
            return invokeMouseScrolledOnChildren(mouseX, mouseY, delta);
        }
        int max = maxScroll(filteredBuyItemIndices().size());
        if (pageMode() || max <= 0) {
            return invokeMouseScrolledOnChildren(mouseX, mouseY, delta);
        }
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = panelLeft();
        int top = panelTop();
        if (mouseX < left || mouseX > left + panelWidth || mouseY < top || mouseY > top + panelHeight) {
            return invokeMouseScrolledOnChildren(mouseX, mouseY, delta);
        }
        // For example, with max=5 and scrollOffset=5, scrolling down clamps to 5, so the event
        // goes to the children.
        int next = clamp(scrollOffset + (delta < 0.0 ? 1 : -1), 0, max);
        if (next != scrollOffset) {
            scrollOffset = next;
            saveSessionState();
            rebuildShopButtons();
            return true;
        }
        return invokeMouseScrolledOnChildren(mouseX, mouseY, delta);
    }

    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderScreenWithTilePolicy(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScreenWithTilePolicy(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        long cacheStageStarted = performanceRecorder.beginFrame(mode);
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget mainTarget = minecraft == null ? null : minecraft.getMainRenderTarget();
        long now = System.nanoTime();
        boolean cacheAvailable = mainTarget != null && ensureScreenCache(mainTarget);
        // The cached frame is refreshed at most about 60 times per second.
        boolean rebuild = cacheAvailable
                && (!screenCacheReady || now - screenCacheBuiltNanos >= SCREEN_CACHE_INTERVAL_NANOS);
        if (rebuild) {
            // A failed rebuild draws the screen directly this frame, and nothing is composited.
            screenCacheReady = rebuildScreenCache(graphics, mainTarget, mouseX, mouseY, partialTick);
            if (screenCacheReady) {
                screenCacheBuiltNanos = now;
            } else {
                renderFreshScreen(graphics, mouseX, mouseY, partialTick);
            }
        } else if (!cacheAvailable) {
            // Without a cache target every frame is drawn directly. When the cache is ready and
            // fresh, only the composite below runs.
            renderFreshScreen(graphics, mouseX, mouseY, partialTick);
        }
        cacheStageStarted = performanceRecorder.mark(
                ShopPerformanceRecorder.Stage.CACHE_REBUILD, cacheStageStarted);

        // A cache that is ready but not rebuilt this frame shows an image up to about 16.7 ms old.
        if (cacheAvailable && screenCacheReady) {
            compositeScreenCache(graphics, mainTarget);
        }
        performanceRecorder.mark(ShopPerformanceRecorder.Stage.CACHE_COMPOSITE, cacheStageStarted);
        performanceRecorder.endFrame(runtimeItems.size(), runtimeSellItems.size(), runtimeGui != null,
                npcRenderVisibleFromGui());
    }

    private boolean ensureScreenCache(RenderTarget mainTarget) {
        if (mainTarget == null) {
            return false;
        }
        // Both sizes are kept at least 1, even if the main target reports zero.
        int width = Math.max(1, mainTarget.viewWidth);
        int height = Math.max(1, mainTarget.viewHeight);
        // The target is reused only while the size is unchanged. After a resize it is recreated
        // and marked not ready, so the next frame rebuilds it.
        if (screenCacheTarget != null && screenCacheWidth == width && screenCacheHeight == height) {
            return true;
        }
        disposeScreenCache();
        try {
            screenCacheTarget = new TextureTarget(width, height, true, Minecraft.ON_OSX);
            screenCacheTarget.setClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            screenCacheWidth = width;
            screenCacheHeight = height;
            screenCacheReady = false;
            return true;
        } catch (RuntimeException exception) {
            disposeScreenCache();
            return false;
        }
    }

    private boolean rebuildScreenCache(GuiGraphics graphics, RenderTarget mainTarget,
                                       int mouseX, int mouseY, float partialTick) {
        // Returning false makes the caller draw the screen directly instead.
        if (graphics == null || mainTarget == null || screenCacheTarget == null) {
            return false;
        }
        try {
            // This runs before the cache is bound and again after the screen is drawn, so queued
            // work for one target does not end up in the other.
            graphics.flush();
            RenderSystem.colorMask(true, true, true, true);
            screenCacheTarget.clear(Minecraft.ON_OSX);
            screenCacheTarget.bindWrite(true);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.colorMask(true, true, true, true);
            renderFreshScreen(graphics, mouseX, mouseY, partialTick);
            graphics.flush();
            return true;
        } catch (RuntimeException exception) {
            // Render errors are swallowed, and the caller falls back to a direct draw.
            return false;
        } finally {
            // Blend and color mask are reset and the main target is rebound even if rendering
            // throws; otherwise later drawing would go into the cache target.
            RenderSystem.defaultBlendFunc();
            RenderSystem.colorMask(true, true, true, true);
            mainTarget.bindWrite(true);
        }
    }

    // Blits the cached screen target over the main target with premultiplied alpha blending.
    private void compositeScreenCache(GuiGraphics graphics, RenderTarget mainTarget) {
        // Returns before any render state is touched, so the backup and restore below only ever
        // run as a pair.
        if (graphics == null || mainTarget == null || screenCacheTarget == null) {
            return;
        }
        graphics.flush();
        RenderSystem.backupProjectionMatrix();
        try {
            RenderSystem.enableBlend();
            RenderSystem.colorMask(true, true, true, true);
            // Source color is taken at full weight (ONE) and not multiplied by its alpha again,
            // which assumes the cached pixels already hold premultiplied color. Alpha uses the
            // same factors, so the cached alpha blends over the main target's alpha.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
            );
            // Math.max(1, ...) keeps the blit size at least 1x1 even when the main target reports
            // a zero width or height.
            screenCacheTarget.blitToScreen(
                    Math.max(1, mainTarget.viewWidth),
                    Math.max(1, mainTarget.viewHeight),
                    false
            );
        } finally {
            RenderSystem.defaultBlendFunc();
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.restoreProjectionMatrix();
            mainTarget.bindWrite(true);
        }
    }

    /**
     * Releases the cached target and resets every field to its "no cache" value: -1 sizes,
     * Long.MIN_VALUE build time, not ready. A failing release is ignored so the fields are still
     * reset. Calling it with no target only resets the fields.
     */
    private void disposeScreenCache() {
        if (screenCacheTarget != null) {
            try {
                screenCacheTarget.destroyBuffers();
            } catch (RuntimeException ignored) {
            }
        }
        screenCacheTarget = null;
        screenCacheWidth = -1;
        screenCacheHeight = -1;
        screenCacheBuiltNanos = Long.MIN_VALUE;
        screenCacheReady = false;
    }

    /**
     * Draws one full frame and rebuilds the per-frame hover regions and click hit lists. Mouse
     * handling reads these lists, so they describe only what this frame drew.
     */
    private void renderFreshScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        runtimeLabels.beginFrame();
        moneyHover.clearRegions();
        rowLabelScrollable = false;
        long performanceStageStarted = System.nanoTime();
        ensureRuntimeCatalogCurrent();
        ensurePhysicalCurrencyCountCacheCurrent();
        rebuildFrameBuyCurrencyTotals();
        // The mode must be normalized before the "sell" check below reads it.
        normalizeRuntimeMode();
        restockTooltipText = "";
        inventorySlotHits.clear();
        sellableSlotHits.clear();
        sellBasketHits.clear();
        sellBasketRemoveHits.clear();
        sellRowActionHits.clear();
        // mark returns a fresh timestamp. Each stage is timed from the previous mark, so the timer
        // is reassigned after every stage.
        performanceStageStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.PREPARE, performanceStageStarted);
        // Sell mode draws its own screen and returns, so nothing below runs for it.
        if ("sell".equals(mode)) {
            renderSellScreen(graphics, mouseX, mouseY, partialTick);
            performanceRecorder.mark(ShopPerformanceRecorder.Stage.SELL_SCREEN, performanceStageStarted);
            return;
        }

        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = panelLeft();
        int top = panelTop();
        // One local reference is used for the whole frame, so the filtered indices and the rows
        // drawn from them refer to the same array.
        JsonArray items = runtimeItems;
        List<Integer> itemIndices = filteredBuyItemIndices(items);
        normalizeBuyViewport(itemIndices);
        drawRuntimeBackdropAndPanel(graphics, left, top, panelWidth, panelHeight);
        performanceStageStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.BACKDROP, performanceStageStarted);
        String title = shopTitle();
        JsonObject selectedData = selectedItemData();
        RuntimeBuyItem selectedRuntimeItem = selectedData == null ? null : runtimeBuyItem(selectedData);
        // With no selected item, the header falls back to the shop-wide payment, name, unit and
        // stack.
        ShopCurrencyResolver.Resolved selectedCurrency = selectedRuntimeItem == null
                ? runtimeShopPayment
                : selectedRuntimeItem.payment();
        long ownedCurrency = playerCurrencyAmount(selectedCurrency);
        String currencyName = selectedRuntimeItem == null ? runtimeShopCurrencyName : selectedRuntimeItem.paymentName();
        String currencyUnit = selectedRuntimeItem == null ? runtimeShopCurrencyUnit : selectedRuntimeItem.paymentUnit();
        ItemStack currencyHeader = selectedRuntimeItem == null
                ? runtimeShopCurrencyStack
                : selectedRuntimeItem.paymentStack();
        // Starts empty. Each hover check below may replace it, so the last hovered stack wins. It
        // is drawn last, on the top layer.
        ItemStack tooltipStack = ItemStack.EMPTY;
        // Without a runtime GUI, the header is drawn at fixed offsets from the panel's top-left
        // corner.
        if (runtimeGui == null) {
            drawCompleteShopLabel(graphics, "buy-title", title, new RuntimeRect(left + 18, top + 10, panelWidth - 36, 18), -5767312, 1.0f, false, false);
            graphics.drawString(font, shopText("currency", "Currency"), left + 18, top + 30, 11450309, false);
            if (!currencyHeader.isEmpty()) {
                if (numismaticsHeader()) {
                    NumismaticsMoneyUi.icon(graphics, left + 78, top + 24, 16);
                } else {
                    ItemRenderUtil.renderWithCount(graphics, font, currencyHeader, left + 78, top + 24);
                }
            } else if ("CB".equals(currencyUnit)) {
                graphics.drawString(font, "CB", left + 78, top + 30, -5767312, false);
            }
            // Math.max(1, ...) keeps the text width positive on panels narrower than 118 pixels.
            drawAutoFittedShopText(graphics, currencyName + " " + shopText("owned", "Owned") + " " + ownedAmountText(ownedCurrency, currencyUnit), left + 100, top + 30, Math.max(1, panelWidth - 118), 18, -5767312, 1.0f, false);
            if (numismaticsHeader()) {
                NumismaticsMoneyUi.hover(moneyHover, left + 78, top + 24, panelWidth - 96, 24);
            }
            graphics.drawString(font, shopText("shop_items", "Shop Items"), left + 18, top + 58, 9287679, false);
        } else {
            tooltipStack = drawCurrencyHeaderComponent(graphics, currencyHeader, ownedCurrency, currencyName, currencyUnit, mouseX, mouseY, tooltipStack);
        }
        if (searchBarEnabled()) {
            drawSearchBar(graphics, left, top, panelWidth, panelHeight);
        }
        performanceStageStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.HEADER_SEARCH, performanceStageStarted);

        if (npcRenderVisibleFromGui()) {
            drawNpcRender(graphics, mouseX, mouseY);
        }
        performanceStageStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.NPC_RENDER, performanceStageStarted);

        int visibleRows = visibleRows();
        pushComponentLayer(graphics, "item_slots");
        try {
            buyRowActionHits.clear();
            drawComponentBox(graphics, "item_slots", itemSlotsRect(), 1712462115, -12959926);
            int firstVisible = firstVisibleItemIndex(itemIndices.size());
            // Rows left after the scroll start, capped at the viewport. For example, 12 items,
            // first visible 10 and 5 rows give min(5, 2) = 2. Math.max keeps it from going
            // negative.
            int visible = Math.min(visibleRows, Math.max(0, itemIndices.size() - firstVisible));
            int rowWidth = buyRowWidth(itemIndices.size());
            int rowX = buyRowX();
            int firstRowY = listY();
            int checkboxX = rowX + 8;
            int itemIconX = rowX + 32;
            int textX = rowX + 56;
            RuntimeShopStyle itemRowStyle = runtimeStyle("item_slots");
            int normalRowFill = itemRowStyle == null ? -870308820 : itemRowStyle.rowFillArgb(204, 2106412);
            int activeRowFill = itemRowStyle == null ? -584826776 : itemRowStyle.rowSelectedArgb(221, 2375784);
            int stagedRowFill = itemRowStyle == null ? -870108862 : itemRowStyle.rowSelectedArgb(204, 2306370);
            int normalTextColor = itemRowStyle == null ? -920071 : itemRowStyle.rowTextArgb(15857145);
            int normalSubtextColor = itemRowStyle == null ? -5326907 : itemRowStyle.rowSubtextArgb(11450309);
            int normalPriceColor = itemRowStyle == null ? -5326907 : itemRowStyle.rowPriceArgb(11450309);
            int freePriceColor = itemRowStyle == null ? -5767312 : itemRowStyle.rowPriceArgb(11009904);
            int rowQuantityColor = itemRowStyle == null ? -2564632 : itemRowStyle.quantityTextArgb(14212584);
            String freeText = shopText("free", "free");
            // Row chrome has its own start time, and its mark result is discarded. The ITEM_ROWS
            // stage timer therefore still includes the chrome time.
            long rowChromeStarted = System.nanoTime();
            // All row backgrounds are drawn in one batch before any icon or text, so per-row
            // content lands on top of them.
            if (visible > 0) {
                drawBuyRowChromeBatch(graphics, itemIndices, firstVisible, visible, visibleRows, rowX, firstRowY, rowWidth,
                        textX, checkboxX, mouseX, mouseY, activeRowFill, stagedRowFill, normalRowFill);
            }
            performanceRecorder.mark(ShopPerformanceRecorder.Stage.ITEM_ROW_CHROME, rowChromeStarted);
            // Tells an empty catalog apart from a search filter that matches nothing.
            if (visible == 0) {
                String emptyText = items.size() == 0
                        ? shopText("no_shop_items", "No shop items.")
                        : shopText("no_matching_items", "No matching items.");
                graphics.drawString(font, emptyText, rowX + 4, firstRowY + 8, 11450309, false);
            }
            for (int i = 0; i < visible; i++) {
                int itemIndex = itemIndices.get(firstVisible + i);
                // A non-object entry still uses its row slot, because i advances anyway, so that
                // row stays blank.
                if (!items.get(itemIndex).isJsonObject()) {
                    continue;
                }
                JsonObject item = items.get(itemIndex).getAsJsonObject();
                RuntimeBuyItem runtimeItem = runtimeBuyItem(item);
                long rowPerformanceStarted = System.nanoTime();
                ShopCurrencyResolver.Resolved rowPayment = runtimeItem.payment();
                int rowY = firstRowY + i * rowStride();
                boolean active = itemIndex == selectedItemIndex;
                boolean staged = buyBasket.contains(itemIndex);
                long selectedTotal = selectedBuyTotal(rowPayment.logicalKey());
                // The layout is looked up by visible row position i, not by item index.
                ShopRowLayout layout = cachedBuyRowLayout(i, rowX, firstRowY, rowWidth, visibleRows);
                ItemStack renderStack = runtimeItem.stack();
                if (!renderStack.isEmpty()) {
                    int iconX = itemIconX;
                    int iconY = rowY + 7;
                    ItemRenderUtil.renderWithCount(graphics, font, renderStack, iconX, iconY);
                    if (buyProductTooltipHovered(mouseX, mouseY, iconX, iconY)) {
                        tooltipStack = renderStack;
                    }
                }
                rowPerformanceStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.ITEM_ROW_PRODUCT_ICON, rowPerformanceStarted);
                int price = runtimeItem.price();
                RuntimeStockTimerStyle timerStyle = runtimeItem.timerStyle();
                int textWidth = flowTextWidth();
                // The active row shows the quantity box value. A staged row shows its stored
                // quantity, which defaults to 1. Any other row shows 1. The last two are clamped
                // per item.
                int rowQuantity = active
                        ? quantityFromBox(false)
                        : staged
                        ? clampedBuyQuantity(itemIndex, itemQuantities.getOrDefault(itemIndex, 1))
                        : clampedBuyQuantity(itemIndex, 1);
                int stockLineColor = staged ? -7489537 : normalSubtextColor;
                // Set per row, so after the loop it holds the value from the last row drawn.
                // Inside the branch it is narrowed to whether that viewport can actually scroll.
                rowLabelScrollable = cachedFlowRowHeight > listHeight();
                if (rowLabelScrollable) {
                    int labelHeight = Math.max(1, layout.info.h - 2);
                    rowLabelViewport.draw(graphics, font, "buy-label:" + itemIndex, new JsonObject(),
                            runtimeItem.name(), runtimeItem.stockLine(), textX - 8, rowY, textWidth + 16,
                            labelHeight + 10, normalTextColor, stockLineColor, runtimeRenderProfile(), mouseX, mouseY);
                    rowLabelScrollable = rowLabelViewport.maxScroll() > 0;
                } else {
                    int stockY = drawFlowText(graphics, runtimeItem.name(), textX, rowY + 5, textWidth, normalTextColor);
                    // Reserves the timer width plus a 4-pixel gap at the end of the stock line.
                    // The stock text width stays at least 1.
                    int timerWidth = timerStyle == null ? 0 : stockTimerWidth(timerStyle) + 4;
                    drawFlowText(graphics, runtimeItem.stockLine(), textX, stockY, Math.max(1, textWidth - timerWidth), stockLineColor);
                    if (timerStyle != null) {
                        drawStockRestockTimer(graphics, item, timerStyle, textX + textWidth - timerWidth, stockY,
                                textX + textWidth, mouseX, mouseY);
                    }
                }
                rowPerformanceStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.ITEM_ROW_TEXT_TIMER, rowPerformanceStarted);
                // Called before quantityText and totalPrice are read, so both fields are read only
                // after this row's quantity is passed in.
                runtimeItem.updateRenderedQuantity(rowQuantity);
                String quantityText = runtimeItem.quantityText;
                if (active) {
                    RuntimeRect fieldRect = rowQuantityFieldRect(layout);
                    drawField(graphics, fieldRect.x, fieldRect.y, fieldRect.w, fieldRect.h, false, "item_slots_quantity_field");
                    drawCenteredFieldValue(graphics, fieldRect, activeQuantityBox(), rowQuantity, rowQuantityColor);
                } else {
                    drawCenteredRuntimeText(graphics, quantityText, layout.quantity, !staged && !active ? -5326907 : rowQuantityColor);
                }
                long rowTotalPrice = runtimeItem.totalPrice;
                long rowOwnedCurrency = playerCurrencyAmount(rowPayment);
                // A staged row is judged against the whole basket total in its currency. For
                // example, with 50 owned, a row total of 30 and a basket total of 80, the staged
                // row is marked insufficient.
                boolean basketInsufficient = price > 0 && selectedTotal > 0L && rowOwnedCurrency < selectedTotal;
                // Free rows (price <= 0) are never marked. A priced row with an invalid payment
                // always is.
                boolean rowInsufficient = price > 0
                        && (!rowPayment.valid()
                        || (staged ? basketInsufficient : rowOwnedCurrency < rowTotalPrice));
                int priceColor = rowInsufficient ? -38037 : normalPriceColor;
                // Barter pricing takes precedence over the free and currency displays. A staged
                // row checks affordability for the whole basket, while an unstaged row checks only
                // this item at its shown quantity.
                if (ShopBarterCosts.enabled(item)) {
                    boolean affordable = staged
                            ? barterBasketAffordable(new ArrayList<>(buyBasket), runtimeItems)
                            : barterAffordable(List.of(item), List.of(rowQuantity));
                    drawCenteredPriceText(graphics, layout.price, shopText("barter", "Item trade"),
                            ItemStack.EMPTY, affordable ? normalPriceColor : -38037);
                } else if (price <= 0) {
                    drawCenteredPriceText(graphics, layout.price, freeText, ItemStack.EMPTY, freePriceColor);
                } else {
                    ItemStack currencyStack = runtimeItem.paymentStack();
                    if (rowPayment.kind() == ShopCurrencySpec.Kind.NUMISMATICS) {
                        drawNumismaticsAmount(graphics, runtimeItem.priceText, layout.price, priceColor, 0);
                    } else {
                        drawCenteredPriceText(graphics, layout.price, runtimeItem.priceText, currencyStack, priceColor);
                    }
                }
                rowPerformanceStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.ITEM_ROW_QUANTITY_PRICE, rowPerformanceStarted);
                if (active || staged) {
                    RuntimeRect minusRect = rowQuantityMinusRect(layout);
                    RuntimeRect plusRect = rowQuantityPlusRect(layout);
                    int maxQuantity = buyQuantityMax(itemIndex);
                    // Minus is disabled at 1. Plus is disabled at the maximum, or whenever the
                    // maximum is 0 or less. Disabled buttons still get hit entries, each carrying
                    // its flag and a delta of -1 or +1.
                    boolean minusDisabled = rowQuantity <= 1;
                    boolean plusDisabled = maxQuantity <= 0 || rowQuantity >= maxQuantity;
                    drawRuntimeButton(graphics, minusRect, "-", minusDisabled, mouseX, mouseY, "item_slots_quantity_button");
                    drawRuntimeButton(graphics, plusRect, "+", plusDisabled, mouseX, mouseY, "item_slots_quantity_button");
                    buyRowActionHits.add(new BuyRowActionHit(minusRect.x, minusRect.y, minusRect.w, minusRect.h, itemIndex,
                            "delta", -1, minusDisabled));
                    buyRowActionHits.add(new BuyRowActionHit(plusRect.x, plusRect.y, plusRect.w, plusRect.h, itemIndex,
                            "delta", 1, plusDisabled));
                }
                performanceRecorder.mark(ShopPerformanceRecorder.Stage.ITEM_ROW_BUTTONS, rowPerformanceStarted);
            }
        } finally {
            // Pops the layer pushed for item_slots, even when drawing a row throws.
            popComponentLayer(graphics);
        }
        // Scroll mode gets a scrollbar, and page mode draws page selectors instead.
        if (!pageMode()) {
            pushComponentLayer(graphics, "item_slots");
            try {
                drawShopItemScrollbar(graphics, listLeft(), listY(), listWidth(), listHeight(),
                        itemIndices.size(), visibleRows, mouseX, mouseY);
            } finally {
                popComponentLayer(graphics);
            }
        } else {
            drawPageSelectorBackdrops(graphics, left, top, panelWidth, panelHeight, itemIndices.size());
        }
        performanceStageStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.ITEM_ROWS, performanceStageStarted);

        if (quantitySelectorVisibleFromGui()) {
            drawQuantitySelectorBackdrops(graphics, left, top, panelWidth, panelHeight);
        }
        if (itemDescriptionEnabled()) {
            drawSelectedItemDescription(graphics, descriptionLeft(), top + descriptionTop(), descriptionWidth(), descriptionHeight(), mouseX, mouseY);
        }
        performanceStageStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.NAV_DESCRIPTION, performanceStageStarted);
        tooltipStack = drawTransactionViewer(graphics, mouseX, mouseY, tooltipStack);
        performanceStageStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.TRANSACTION, performanceStageStarted);
        if (playerInventoryVisibleFromGui()) {
            RuntimeRect inventoryRect = playerInventoryRect();
            pushComponentLayer(graphics, "player_inventory");
            try {
                tooltipStack = drawPlayerInventory(graphics, inventoryRect, mouseX, mouseY, tooltipStack, true);
            } finally {
                popComponentLayer(graphics);
            }
        }
        performanceStageStarted = performanceRecorder.mark(ShopPerformanceRecorder.Stage.INVENTORY, performanceStageStarted);

        drawRuntimeAddonComponents(graphics, left, top, panelWidth, panelHeight);

        // The base screen and styled buttons draw after every panel, then field overlays, then the
        // carried stack, and the tooltip comes last so it covers everything else.
        super.render(graphics, mouseX, mouseY, partialTick);
        drawStyledButtons(graphics, mouseX, mouseY, false);
        drawCenteredFieldOverlays(graphics);
        drawCarriedStack(graphics, mouseX, mouseY);
        drawTopLayerTooltip(graphics, tooltipStack, restockTooltipText, mouseX, mouseY);
        performanceRecorder.mark(ShopPerformanceRecorder.Stage.WIDGETS_TOOLTIP, performanceStageStarted);
    }

    private void renderSellScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Reset every frame so a scrollable label from the last frame does not carry over when no
        // row is drawn.
        rowLabelScrollable = false;
        int panelWidth = panelWidth();
        int panelHeight = panelHeight();
        int left = panelLeft();
        int top = panelTop();
        List<SellOfferRow> sellRows = sellOfferRows();
        // Selection and viewport are fitted to the current rows before the visible range is worked
        // out below.
        normalizeSelectedSellOffer(sellRows);
        normalizeSellViewport(sellRows);
        drawRuntimeBackdropAndPanel(graphics, left, top, panelWidth, panelHeight);
        String title = shopTitle();
        ShopCurrencyResolver.Resolved shopPayment = resolvedShopCurrency();
        long ownedCurrency = playerCurrencyAmount(shopPayment);
        String currencyName = runtimeShopCurrencyName;
        String currencyUnit = runtimeShopCurrencyUnit;
        ItemStack currencyHeader = runtimeShopCurrencyStack;
        ItemStack tooltipStack = ItemStack.EMPTY;
        // With no runtime GUI, a fixed default header is drawn at hard-coded offsets; otherwise
        // the header comes from the component layout.
        if (runtimeGui == null) {
            drawCompleteShopLabel(graphics, "sell-title", title + " - " + shopText("sell", "Sell"),
                    new RuntimeRect(left + 18, top + 10, panelWidth - 36, 18), -5767312, 1.0F, false, false);
            graphics.drawString(font, shopText("currency", "Currency"), left + 18, top + 30, 11450309, false);
            if (!currencyHeader.isEmpty()) {
                if (numismaticsHeader()) {
                    NumismaticsMoneyUi.icon(graphics, left + 78, top + 24, 16);
                } else {
                    ItemRenderUtil.renderWithCount(graphics, font, currencyHeader, left + 78, top + 24);
                }
            } else if ("CB".equals(currencyUnit)) {
                graphics.drawString(font, "CB", left + 78, top + 30, -5767312, false);
            }
            // Width has a floor of 1 for narrow panels; a panel 100 wide gives max(1, -18) = 1.
            drawAutoFittedShopText(graphics, currencyName + " " + shopText("owned", "Owned") + " "
                            + ownedAmountText(ownedCurrency, currencyUnit), left + 100, top + 30,
                    Math.max(1, panelWidth - 118), 18, -5767312, 1.0F, false);
            if (numismaticsHeader()) {
                NumismaticsMoneyUi.hover(moneyHover, left + 78, top + 24, panelWidth - 96, 24);
            }
        } else {
            tooltipStack = drawCurrencyHeaderComponent(graphics, currencyHeader, ownedCurrency, currencyName, currencyUnit, mouseX, mouseY, tooltipStack);
            if (npcRenderVisibleFromGui()) {
                drawNpcRender(graphics, mouseX, mouseY);
            }
        }
        if (searchBarEnabled()) {
            drawSearchBar(graphics, left, top, panelWidth, panelHeight);
        }
        // The basket is normalized before the row loop reads staged counts from it.
        normalizeSellBasket();
        int listX = sellInventoryListX();
        int listY = sellInventoryListY();
        int listW = sellInventoryListWidth();
        int listH = sellInventoryListHeight();
        if (runtimeGui == null) {
            graphics.drawString(font, shopText("item_slots", "Item Slots"), listX, top + 58, 9287679, false);
        }
        int visibleRows = visibleRows();
        int firstVisible = firstVisibleSellRowIndex(sellRows.size());
        // Clamps to the rows left after firstVisible. With 12 rows, firstVisible 10 and 5 visible
        // rows this gives min(5, 2) = 2; past the end it is 0.
        int visible = Math.min(visibleRows, Math.max(0, sellRows.size() - firstVisible));
        int rowWidth = sellRowWidth(sellRows.size());
        pushComponentLayer(graphics, "item_slots");
        // Pushes and pops of the component layer must pair, so the pop sits in finally and runs
        // even if row drawing throws.
        try {
        drawComponentBox(graphics, "item_slots", new RuntimeRect(listX, listY, listW, listH), 1712462115, -12959926);
        if (visible == 0) {
            // Tells "nothing configured" apart from "items configured but no rows to show".
            String empty = runtimeSellItems.size() == 0
                    ? shopText("no_registered_sale_items", "No registered sale items.")
                    : shopText("no_sale_rows", "No sale rows.");
            graphics.drawString(font, empty, listX + 8, listY + 10, 11450309, false);
        }
        for (int i = 0; i < visible; i++) {
            SellOfferRow row = sellRows.get(firstVisible + i);
            int slotIndex = row.sourceSlot();
            boolean available = row.available();
            // An unavailable row may have no source slot (-1), so it shows its configured display
            // stack instead of an inventory stack.
            ItemStack stack = available ? inventoryStackAt(slotIndex) : row.displayStack();
            int rowY = listY + i * rowStride();
            boolean active = available && selectedSellOfferMatches(row);
            int price = row.price();
            row.unit();
            int staged = available ? stagedCountForOfferSource(row.sellItemIndex(), slotIndex) : 0;
            int totalStaged = available ? stagedCountFromSource(slotIndex) : 0;
            // Fully staged means the total staged from this slot, across all offers, has reached
            // the most this offer can sell.
            boolean fullyStaged = available && totalStaged >= maxSellableCount(row.sellItemIndex(), stack);
            // Fill precedence: unavailable, then fully staged, then selected, then partly staged,
            // then the default.
            int fill = !available ? rowFillColor("item_slots", 102, 1514274)
                    : fullyStaged ? rowFillColor("item_slots", 170, 1515572)
                    : active ? rowSelectedColor("item_slots", 221, 2375784)
                    : staged > 0 ? rowSelectedColor("item_slots", 204, 1978698)
                    : rowFillColor("item_slots", 204, 2106412);
            int border = !available ? -13354429
                    : fullyStaged ? -11313040
                    : active ? -5767312
                    : staged > 0 ? -7489537 : -12959926;
            boolean hovered = inside(mouseX, mouseY, listX + 4, rowY, rowWidth, rowHeight());
            // Falls back to a flat fill and outline when the sprite skin does not draw the card.
            if (!GuiSpriteComponentSkin.drawListCard(graphics, runtimeStyleRenderProfile(componentStyle("item_slots")),
                    listX + 4, rowY, rowWidth, rowHeight(), active || staged > 0, hovered)) {
                graphics.fill(listX + 4, rowY, listX + 4 + rowWidth, rowY + rowHeight(), fill);
                graphics.renderOutline(listX + 4, rowY, rowWidth, rowHeight(), border);
            }
            ItemStack renderStack = available ? stack : row.displayStack();
            ItemRenderUtil.renderWithCount(graphics, font, renderStack, listX + 10, rowY + 7);
            if (inside(mouseX, mouseY, listX + 10, rowY + 7, 16, 16)) {
                tooltipStack = stack;
            }
            int textX = listX + 32;
            if (available) {
                drawSellRowControls(graphics, listX + 4, rowY, rowWidth, row.sellItemIndex(), slotIndex, stack,
                        staged, price, currencyName, mouseX, mouseY);
            }
            // The label switches to a scrolling viewport only when the measured flow row is taller
            // than the list.
            rowLabelScrollable = cachedFlowRowHeight > listHeight();
            if (rowLabelScrollable) {
                ShopRowFlow.Controls controls = sellControlFlow(rowWidth);
                // Inline rows reserve 10 px; stacked rows also subtract the controls' height plus
                // 12. The floor of 1 keeps the height positive.
                int labelHeight = Math.max(1, cachedProductRow.inline()
                        ? rowHeight() - 10 : rowHeight() - controls.height() - 12);
                rowLabelViewport.draw(graphics, font, "sell-label:" + row.sellItemIndex(), new JsonObject(),
                        row.name(), sellRowDetail(row, staged), textX - 8, rowY, flowTextWidth() + 16,
                        labelHeight + 10, rowTextColor("item_slots", 15857145),
                        rowSubtextColor("item_slots", 11450309), runtimeRenderProfile(), mouseX, mouseY);
                // Stays scrollable only if the viewport really overflows.
                rowLabelScrollable = rowLabelViewport.maxScroll() > 0;
            } else {
                int detailY = drawFlowText(graphics, row.name(), textX, rowY + 5, flowTextWidth(),
                        !available ? -8419178 : fullyStaged ? -7102286 : rowTextColor("item_slots", 15857145));
                drawSellMoneyDetail(graphics, row, staged, textX, detailY, flowTextWidth(),
                        !available ? -9800832 : price <= 0 ? -38037 : rowSubtextColor("item_slots", 11450309));
            }
            if (available) {
                // Only available rows get a hit box, so clicks on unavailable rows find no target.
                sellableSlotHits.add(new SellOfferHit(listX + 4, rowY, rowWidth, rowHeight(), row.sellItemIndex(), slotIndex));
            }
        }
        } finally {
            popComponentLayer(graphics);
        }
        // Scroll mode draws a scrollbar; page mode draws page selectors instead.
        if (!pageMode()) {
            pushComponentLayer(graphics, "item_slots");
            try {
                drawShopItemScrollbar(graphics, listX, listY, listW, listH, sellRows.size(), visibleRows, mouseX, mouseY);
            } finally {
                popComponentLayer(graphics);
            }
        } else {
            drawPageSelectorBackdrops(graphics, left, top, panelWidth, panelHeight, sellRows.size());
        }
        if (itemDescriptionEnabled()) {
            drawSelectedSellItemDescription(graphics, descriptionLeft(), top + descriptionTop(),
                    descriptionWidth(), descriptionHeight(), sellRows, mouseX, mouseY);
        }
        tooltipStack = drawTransactionViewer(graphics, mouseX, mouseY, tooltipStack);
        if (playerInventoryVisibleFromGui()) {
            RuntimeRect inventoryRect = playerInventoryRect();
            pushComponentLayer(graphics, "player_inventory");
            try {
                tooltipStack = drawPlayerInventory(graphics, inventoryRect, mouseX, mouseY, tooltipStack, true);
            } finally {
                popComponentLayer(graphics);
            }
        }
        drawRuntimeAddonComponents(graphics, left, top, panelWidth, panelHeight);
        // While the flyout is open, item tooltips are cleared and widgets are drawn inside the
        // raised flyout layer, so nothing underneath shows above the modal.
        if (sellQuantityFlyoutOpen) {
            drawStyledButtons(graphics, mouseX, mouseY, false);
            tooltipStack = ItemStack.EMPTY;
            renderSellQuantityFlyoutLayer(graphics, mouseX, mouseY, partialTick);
        } else {
            super.render(graphics, mouseX, mouseY, partialTick);
            drawStyledButtons(graphics, mouseX, mouseY, false);
            drawCenteredFieldOverlays(graphics);
            drawCarriedStack(graphics, mouseX, mouseY);
        }
        // Drawn last so the tooltip sits above every other layer.
        drawTopLayerTooltip(graphics, tooltipStack, "", mouseX, mouseY);
    }

    private void renderSellQuantityFlyoutLayer(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.pose().pushPose();
        try {
            // Lifts the whole flyout 700 units along z so it covers the list, the inventory and
            // item renders drawn earlier.
            graphics.pose().translate(0.0, 0.0, 700.0);
            drawSellQuantityFlyout(graphics);
            super.render(graphics, mouseX, mouseY, partialTick);
            drawStyledButtons(graphics, mouseX, mouseY, true);
            drawCenteredFieldOverlays(graphics);
        } finally {
            graphics.pose().popPose();
        }
    }

    private void drawSellQuantityFlyout(GuiGraphics graphics) {
        int x = sellQuantityFlyoutX();
        int y = sellQuantityFlyoutY();
        int w = sellQuantityFlyoutWidth();
        int h = sellQuantityFlyoutHeight();
        // Dims the full screen behind the flyout.
        graphics.fill(0, 0, width, height, -1728053248);
        graphics.fill(x, y, x + w, y + h, -15196892);
        graphics.renderOutline(x, y, w, h, -7489537);
        // Prefers the staged basket entry when the index is in range and the entry is not null;
        // otherwise shows the stack in the source inventory slot.
        ItemStack stack = sellQuantityBasketSlot >= 0
                && sellQuantityBasketSlot < sellBasket.length
                && sellBasket[sellQuantityBasketSlot] != null
                ? sellBasket[sellQuantityBasketSlot].stack() : inventoryStackAt(sellQuantitySourceSlot);
        graphics.drawString(font, shopText("sell_quantity", "Sell Quantity"), x + 18, y + 14, -5767312, false);
        if (!stack.isEmpty()) {
            ItemRenderUtil.renderWithCount(graphics, font, stack, x + 18, y + 38);
        }
        drawCompleteShopLabel(graphics, "quantity-name", displayName(stack, ""),
                new RuntimeRect(x + 42, y + 36, sellQuantityFlyoutWidth() - 54, 16), -920071,
                1.0F, false, false);
        graphics.drawString(font, shopText("max", "Max") + " x" + sellQuantityMaxForFlyout(), x + 42, y + 54, -5326907, false);
        graphics.drawString(font, shopText("count", "Count"), x + 42, y + 66, -7489537, false);
        // Draws only the frame; the count itself is an edit box widget drawn in the widget pass.
        drawField(graphics, x + 126, y + 70, 64, 20, false);
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        return addButton(x, y, width, label, press, false);
    }

    private Button addButton(int x, int y, int width, int height, String label, Button.OnPress press) {
        return addButton(x, y, width, height, label, press, false);
    }

    private Button addCheckboxButton(int x, int y, Button.OnPress press) {
        return addRenderableWidget(new InvisibleButton(x, y, 16, 16, press));
    }

    /**
     * A positive step larger than 1 is disabled when it exceeds the max (max 5, delta 10). A
     * negative step is disabled once the count is 1 or less. A step of +1 is never disabled here.
     */
    private void addSellQuantityDeltaButton(int x, int y, int width, String label, int delta) {
        int max = sellQuantityMaxForFlyout();
        boolean disabled = delta > 1 && max < delta;
        if (!disabled && delta < 0) {
            disabled = sellQuantityValue <= 1;
        }
        if (disabled) {
            addDisabledButton(x, y, width, 20, label);
            return;
        }
        addButton(x, y, width, label, button -> changeSellQuantity(delta));
    }

    private void addDisabledButton(int x, int y, int width, int height, String label) {
        addDisabledButton(x, y, width, height, label, "");
    }

    private void addDisabledButton(int x, int y, int width, int height, String label, String componentId) {
        // Disabled buttons have the same 24x16 minimum as active ones but register no widget, so
        // they take no clicks.
        int safeWidth = Math.max(24, width);
        int safeHeight = Math.max(16, height);
        styledButtons.add(new StyledButton(x, y, safeWidth, safeHeight, label == null ? "" : label,
                isFlyoutButton(x, y, safeWidth, safeHeight), false, true,
                componentId == null ? "" : componentId));
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress press, boolean active) {
        return addButton(x, y, width, 20, label, press, active);
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress press, boolean active, String componentId) {
        return addButton(x, y, width, 20, label, press, active, componentId);
    }

    private Button addButton(int x, int y, int width, int height, String label, Button.OnPress press, boolean active) {
        return addButton(x, y, width, height, label, press, active, "");
    }

    private Button addButton(int x, int y, int width, int height, String label, Button.OnPress press, boolean active, String componentId) {
        int safeWidth = Math.max(24, width);
        int safeHeight = Math.max(16, height);
        // Vanilla-styled buttons draw themselves at their component layer. Otherwise an invisible
        // button takes the input and a StyledButton entry is painted separately.
        if (vanillaButtonStyle(componentId)) {
            return addRenderableWidget(new LayeredRuntimeVanillaButton(x, y, safeWidth, safeHeight, label, press,
                    componentLayer(componentId)));
        }
        Button button = addRenderableWidget(new InvisibleButton(x, y, safeWidth, safeHeight, press));
        styledButtons.add(new StyledButton(x, y, safeWidth, safeHeight, label == null ? "" : label,
                isFlyoutButton(x, y, safeWidth, safeHeight), active, false,
                componentId == null ? "" : componentId));
        return button;
    }

    private EditBox addBox(int x, int y, int width, String value, int maxLength) {
        int safeWidth = Math.max(24, width);
        // The text area is inset 6 px left and 5 px top, 10 px high and 12 px narrower than the
        // frame, with a minimum width of 12.
        EditBox box = new EditBox(font, x + 6, y + 5, Math.max(12, safeWidth - 12), 10,
                DochiGameEditorText.literal("quantity"));
        setBoxMaxLength(box, maxLength);
        setBoxBordered(box, false);
        setBoxValue(box, value);
        return addRenderableWidget(box);
    }

    private EditBox addSearchBox(int x, int y, int width, int height, String value, int maxLength) {
        int safeWidth = Math.max(24, width);
        EditBox box = new LayeredRuntimeEditBox(font, x + 6, y + 5, Math.max(12, safeWidth - 12),
                Math.max(10, height - 10), DochiGameEditorText.literal("search"), componentLayer("search_bar"));
        setBoxMaxLength(box, maxLength);
        setBoxBordered(box, false);
        setBoxValue(box, value);
        return addRenderableWidget(box);
    }

    private EditBox addCenteredBox(int x, int y, int width, String value, int maxLength) {
        return addCenteredBox(x, y, width, 18, value, maxLength, "");
    }

    private EditBox addCenteredBox(int x, int y, int width, String value, int maxLength, String componentId) {
        return addCenteredBox(x, y, width, 18, value, maxLength, componentId);
    }

    private EditBox addCenteredBox(int x, int y, int width, int height, String value, int maxLength) {
        return addCenteredBox(x, y, width, height, value, maxLength, "");
    }

    private EditBox addCenteredBox(int x, int y, int width, int height, String value, int maxLength, String componentId) {
        // Size floors of 1. The y offset centres the 10 px text line: a height of 18 gives y + 4.
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        String cleanValue = value == null ? "" : value;
        EditBox box = new DeferredQuantityEditBox(font, x + 4,
                y + Math.max(0, (safeHeight - 10) / 2),
                Math.max(1, safeWidth - 8), 10, DochiGameEditorText.literal("quantity"));
        setBoxMaxLength(box, maxLength);
        setBoxBordered(box, false);
        setBoxTextColor(box, quantityTextColor(componentId));
        setBoxTextColorUneditable(box, quantityTextColor(componentId));
        setBoxValue(box, cleanValue);
        // The overlay entry keeps the frame bounds and style role so drawCenteredFieldOverlays can
        // paint the box later in its own pass.
        centeredFieldOverlays.add(new CenteredFieldOverlay(box, x, y, safeWidth, safeHeight,
                componentId == null ? "" : componentId));
        return addRenderableWidget(box);
    }

    private EditBox addQuantityBox(int x, int y, int width, int height, String value, int maxLength, String componentId) {
        EditBox box = addCenteredBox(x, y, width, height, value, maxLength, componentId);
        quantityBoxes.add(box);
        return box;
    }

    /**
     * Normal widget rendering is suppressed so the text appears only when drawText is called, at
     * the layer the caller has set.
     */
    @Environment(EnvType.CLIENT)
    private static final class DeferredQuantityEditBox extends EditBox {
        DeferredQuantityEditBox(Font font, int x, int y, int width, int height, Component message) {
            super(font, x, y, width, height, message);
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Normal rendering is skipped; the text is drawn through drawText.
        }

        void drawText(GuiGraphics graphics) {
            // Passes -1, -1 as the mouse so the box is never drawn in a hovered state.
            super.renderWidget(graphics, -1, -1, 0.0F);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class LayeredRuntimeVanillaButton extends RuntimeVanillaButton {
        // Depth offset so widgets of higher component layers draw on top.
        private final double layerZ;

        private LayeredRuntimeVanillaButton(int x, int y, int width, int height, String label,
                                            Button.OnPress press, int componentLayer) {
            super(x, y, width, height, label, press);
            // Each component layer is 100 z units higher; layer 3 draws at z 300.
            this.layerZ = componentLayer * COMPONENT_LAYER_Z_STEP;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The pose push and pop are paired in finally so a failed draw cannot leave the
            // translation applied to later widgets.
            graphics.pose().pushPose();
            try {
                graphics.pose().translate(0.0, 0.0, layerZ);
                super.renderWidget(graphics, mouseX, mouseY, partialTick);
            } finally {
                graphics.pose().popPose();
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class LayeredRuntimeEditBox extends EditBox {
        private final double layerZ;

        private LayeredRuntimeEditBox(Font font, int x, int y, int width, int height,
                                      Component message, int componentLayer) {
            super(font, x, y, width, height, message);
            // Same 100-units-per-layer rule as the layered button, so the search box sorts with
            // the other components.
            this.layerZ = componentLayer * COMPONENT_LAYER_Z_STEP;
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Same push, translate and pop pattern as the layered button, so edit boxes of higher
            // layers draw over lower ones.
            graphics.pose().pushPose();
            try {
                graphics.pose().translate(0.0D, 0.0D, layerZ);
                super.renderWidget(graphics, mouseX, mouseY, partialTick);
            } finally {
                graphics.pose().popPose();
            }
        }
    }

    /**
     * Removes every child widget and forgets all references to them, so nothing keeps pointing at
     * a removed box. The sell-row source indices go back to -1, meaning "no row".
     */
    private void clearRuntimeButtons() {
        // Iterates over a copy because removeWidget removes from the same child list that is being
        // walked.
        for (GuiEventListener child : List.copyOf(super.children())) {
            removeWidget(child);
        }
        styledButtons.clear();
        centeredFieldOverlays.clear();
        quantityBoxes.clear();
        buyRowActionHits.clear();
        quantityBox = null;
        sellRowQuantityBox = null;
        sellRowQuantitySellItemIndex = -1;
        sellRowQuantitySourceSlot = -1;
        pageBox = null;
        searchBox = null;
    }

    private void addSellRowQuantityBox(List<SellOfferRow> sellRows) {
        if (sellRows == null || sellRows.isEmpty()) {
            return;
        }
        int visibleRows = visibleRows();
        // Number of rows actually on screen. Clamps to 0 when the scroll offset is at or past the
        // end of the list.
        int visible = Math.min(visibleRows, Math.max(0, sellRows.size() - sellScrollOffset));
        int selectedIndex = sellOfferRowIndex(sellRows, selectedSellItemIndex, selectedSellSlot);
        // The box is only created when the selected row lies inside the visible window. A row
        // scrolled out of view gets no box.
        if (selectedIndex < sellScrollOffset || selectedIndex >= sellScrollOffset + visible) {
            return;
        }
        SellOfferRow selected = sellRows.get(selectedIndex);
        int listX = sellInventoryListX();
        int listY = sellInventoryListY();
        sellInventoryListWidth();
        int rowWidth = sellRowWidth(sellRows.size());
        // With scroll offset 2, selected index 4 and stride 20, the row sits at listY + 40.
        int rowY = listY + (selectedIndex - sellScrollOffset) * rowStride();
        RuntimeRect field = sellRowQuantityFieldRect(listX + 4, rowY, rowWidth);
        // Records the item and slot the box was built for, so its value can later be matched to
        // that source.
        sellRowQuantitySellItemIndex = selected.sellItemIndex();
        sellRowQuantitySourceSlot = selectedSellSlot;
        sellRowQuantityBox = addCenteredBox(
                field.x(),
                field.y(),
                field.w(),
                field.h(),
                String.valueOf(Math.max(1, stagedCountForOfferSource(selected.sellItemIndex(), selectedSellSlot))),
                6,
                "item_slots_quantity_field"
        );
    }

    private void drawCenteredFieldOverlays(GuiGraphics graphics) {
        GuiEventListener focused = focusedWidget();
        for (CenteredFieldOverlay overlay : centeredFieldOverlays) {
            pushComponentLayer(graphics, overlay.styleRole());
            try {
                // Clips text to the field minus a 2 px inset on each side. Math.max keeps the clip
                // at least 1 px on very small fields.
                GuiPoseScissor.push(graphics, overlay.x() + 2, overlay.y() + 2,
                        Math.max(1, overlay.width() - 4), Math.max(1, overlay.height() - 4));
                try {
                    // Only the focused box draws itself, which keeps its cursor and selection. The
                    // cast relies on overlay boxes being DeferredQuantityEditBox.
                    if (focused == overlay.box()) {
                        // The focused box draws its own text so the cursor and selection stay visible.
                        ((DeferredQuantityEditBox) overlay.box()).drawText(graphics);
                    } else {
                        drawCompleteShopLabel(graphics, overlay.box(), centeredOverlayValue(overlay, focused),
                                new RuntimeRect(overlay.x() + 4, overlay.y() + 3,
                                        Math.max(1, overlay.width() - 8), Math.max(1, overlay.height() - 6)),
                                quantityTextColor(overlay.styleRole()), 1.0F, true, false);
                    }
                } finally {
                    // Flushes pending draws while the clip is still active, then turns the clip
                    // off. Both run in finally so a failed draw cannot leave clipping enabled.
                    graphics.flush();
                    graphics.disableScissor();
                }
            } finally {
                // Layer pop is in its own finally so it stays paired with pushComponentLayer even
                // if clipping setup throws.
                popComponentLayer(graphics);
            }
        }
    }

    /**
     * Text shown in an unfocused field: typed text first. Otherwise a fallback that depends on the
     * box: staged count for the sell row, 1-based page for the page box, selected quantity for
     * quantity boxes, and empty for any other box.
     */
    private String centeredOverlayValue(CenteredFieldOverlay overlay, GuiEventListener focused) {
        if (overlay == null || overlay.box() == null) {
            return "";
        }
        String value = getBoxValue(overlay.box());
        if (value != null && !value.isBlank()) {
            return value;
        }
        // A focused empty box stays empty, so clearing the field does not bring the fallback
        // number back.
        if (focused == overlay.box()) {
            return "";
        }
        if (overlay.box() == sellRowQuantityBox && sellRowQuantitySourceSlot >= 0) {
            return Integer.toString(Math.max(1, stagedCountFromSource(sellRowQuantitySourceSlot)));
        }
        if (overlay.box() == pageBox) {
            return Integer.toString(pageIndex + 1);
        }
        if (overlay.box() != quantityBox && !quantityBoxes.contains(overlay.box())) {
            return "";
        }
        return Integer.toString(selectedQuantity());
    }

    /**
     * Rectangle-overlap test against the sell quantity flyout, using a fixed height of 132. A
     * closed flyout never overlaps.
     */
    private boolean isFlyoutButton(int x, int y, int width, int height) {
        if (!sellQuantityFlyoutOpen) {
            return false;
        }
        int flyX = sellQuantityFlyoutX();
        int flyY = sellQuantityFlyoutY();
        return x < flyX + sellQuantityFlyoutWidth()
                && x + width > flyX
                && y < flyY + 132
                && y + height > flyY;
    }

    private void drawRuntimeBackdropAndPanel(GuiGraphics graphics, int left, int top, int panelWidth, int panelHeight) {
        if (runtimeGui == null) {
            graphics.fill(0, 0, width, height, -1442840576);
            graphics.fill(left, top, left + panelWidth, top + panelHeight, -266855132);
            graphics.renderOutline(left, top, panelWidth, panelHeight, -9800055);
            return;
        }
        // Draw order matters: stage background, stage overlay, overlay components, then the panel,
        // so the panel ends up above the overlays.
        drawStyledBox(graphics, new RuntimeRect(0, 0, width, height), runtimeGui.stageBackgroundStyle(), 0, 0, false);
        drawStyledBox(graphics, new RuntimeRect(0, 0, width, height), runtimeGui.stageOverlayStyle(), 0, 0, false);
        drawRuntimeOverlayComponents(graphics, left, top, panelWidth, panelHeight);
        pushComponentLayer(graphics, "panel");
        try {
            RuntimeShopStyle panelStyle = componentStyle("panel");
            int panelFill = panelStyle == null ? -266855132 : panelStyle.fillArgb();
            // drawMainSurface returns false when it drew nothing; the plain component box is drawn
            // instead.
            if (!GuiSpriteComponentSkin.drawMainSurface(graphics, runtimeRenderProfile(),
                    left, top, panelWidth, panelHeight, panelFill)) {
                drawComponentBox(graphics, "panel", new RuntimeRect(left, top, panelWidth, panelHeight), -266855132, -9800055);
            }
        } finally {
            popComponentLayer(graphics);
        }
    }

    private void drawRuntimeOverlayComponents(GuiGraphics graphics, int panelLeft, int panelTop, int panelWidth, int panelHeight) {
        if (runtimeGui == null) {
            return;
        }
        RuntimeShopGui.RuntimeShopSection section = runtimeGui.section(mode);
        for (RuntimeOverlay overlay : runtimeGui.overlays(mode)) {
            RuntimeRect rect = runtimeGui.componentRect(section, overlay.rect(), width, height, panelLeft, panelTop, panelWidth, panelHeight);
            // Unresolved or zero-size rectangles are skipped.
            if (rect == null || rect.w() <= 0 || rect.h() <= 0) {
                continue;
            }
            graphics.pose().pushPose();
            // Each overlay is pushed forward in depth by layer × 100, so layer 2 draws at z 200
            // above layer 1. The pose push is undone in finally.
            graphics.pose().translate(0.0, 0.0, overlay.layer() * COMPONENT_LAYER_Z_STEP);
            try {
                drawStyledBox(graphics, rect, overlay.style(), 0, 0, true);
            } finally {
                graphics.pose().popPose();
            }
        }
    }

    private void drawRuntimeAddonComponents(GuiGraphics graphics, int panelLeft, int panelTop, int panelWidth, int panelHeight) {
        if (runtimeGui == null) {
            return;
        }
        RuntimeShopGui.RuntimeShopSection section = runtimeGui.section(mode);
        // Sorts a copy so the runtime GUI's own list is not reordered. List.sort is stable, so
        // equal layers keep their original order. Lower layers draw first.
        List<RuntimeCustomElement> customElements = new ArrayList<>(runtimeGui.customElements(mode));
        customElements.sort(Comparator.comparingInt(RuntimeCustomElement::layer));
        for (RuntimeCustomElement custom : customElements) {
            RuntimeRect rect = runtimeGui.componentRect(section, custom.rect(), width, height, panelLeft, panelTop, panelWidth, panelHeight);
            if (rect == null) {
                continue;
            }
            // The tile policy applies only while this one component renders. The render context is
            // built lazily by the supplier.
            GuiImageAssetLoader.withTilePolicy(
                    GuiImageAssetLoader.componentTilePolicy(runtimeRenderProfile().spritePolicy(), custom.source()),
                    () -> GuiComponentClientRegistry.renderRuntimeLazy(
                            custom.type(),
                            "npc_shop",
                            () -> new GuiComponentRenderContext(
                                    graphics,
                                    custom.source(),
                                    rect.x(),
                                    rect.y(),
                                    rect.w(),
                                    rect.h(),
                                    runtimeRenderProfile().forComponent(custom.source())
                            )
                    )
            );
        }
    }

    private void drawComponentBox(GuiGraphics graphics, String role, RuntimeRect rect, int fallbackFill, int fallbackBorder) {
        if (rect == null || rect.w() <= 0 || rect.h() <= 0) {
            return;
        }
        drawStyledBox(graphics, rect, componentStyle(role), fallbackFill, fallbackBorder, true);
    }

    private void drawStyledBox(GuiGraphics graphics, RuntimeRect rect, RuntimeShopStyle style, int fallbackFill, int fallbackBorder, boolean textureSurface) {
        // A missing style passes a null tile policy.
        GuiImageAssetLoader.withTilePolicy(
                style == null ? null : style.tileRatio.apply(runtimeRenderProfile().spritePolicy()),
                () -> drawStyledBoxForComponentTile(graphics, rect, style, fallbackFill, fallbackBorder, textureSurface)
        );
    }

    private void drawStyledBoxForComponentTile(GuiGraphics graphics, RuntimeRect rect, RuntimeShopStyle style, int fallbackFill, int fallbackBorder, boolean textureSurface) {
        if (rect == null || rect.w() <= 0 || rect.h() <= 0) {
            return;
        }
        // Without a style the fallback colours are used. A colour counts only if its alpha byte is
        // non-zero, e.g. 0x80FFFFFF gives alpha 128.
        if (style == null) {
            boolean textured = false;
            if (((fallbackFill >>> 24) & 0xff) > 0) {
                textured = DrmUiSkinRenderer.drawSurfaceBackground(graphics,
                        textureSurface ? runtimeRenderProfile() : UiRenderProfile.drawing(),
                        rect.x(), rect.y(), rect.w(), rect.h(), fallbackFill);
            }
            if (((fallbackBorder >>> 24) & 0xff) > 0 && !textured) {
                graphics.renderOutline(rect.x(), rect.y(), rect.w(), rect.h(), fallbackBorder);
            }
            return;
        }
        int fill = style.fillArgb();
        boolean textured = false;
        if (((fill >>> 24) & 0xff) > 0) {
            textured = DrmUiSkinRenderer.drawSurfaceBackground(graphics,
                    textureSurface ? runtimeRenderProfile() : UiRenderProfile.drawing(),
                    rect.x(), rect.y(), rect.w(), rect.h(), fill);
        }
        // Glow, image and border are drawn only when no textured surface was drawn.
        if (!textured) {
            drawGlow(graphics, rect, style);
            drawStyleImage(graphics, rect, style);
        }
        int border = style.borderArgb();
        if (((border >>> 24) & 0xff) > 0 && !textured) {
            graphics.renderOutline(rect.x(), rect.y(), rect.w(), rect.h(), border);
        }
    }

    private void drawStyleImage(GuiGraphics graphics, RuntimeRect rect, RuntimeShopStyle style) {
        GuiImageAssetLoader.withTilePolicy(
                style == null ? null : style.tileRatio.apply(runtimeRenderProfile().spritePolicy()),
                () -> drawStyleImageForComponentTile(graphics, rect, style)
        );
    }

    private void drawStyleImageForComponentTile(GuiGraphics graphics, RuntimeRect rect, RuntimeShopStyle style) {
        if (rect == null || style == null || style.imageTexture == null) {
            return;
        }
        ResourceLocation texture = styleImages.texture(style.imagePath);
        if (texture == null) {
            return;
        }
        int[] dimensions = styleImages.size(style.imagePath);
        // Real texture size wins over the style's crop source size. Both are floored at 1 so the
        // later scaling never divides by zero.
        int sourceW = Math.max(1, dimensions == null ? style.imageCropSourceW : dimensions[0]);
        int sourceH = Math.max(1, dimensions == null ? style.imageCropSourceH : dimensions[1]);
        int sx = 0;
        int sy = 0;
        int sw = sourceW;
        int sh = sourceH;
        if (style.imageCropEnabled && style.imageCropW > 0 && style.imageCropH > 0) {
            // Keeps the crop inside the source. With width 64, cropX 60 and cropW 10, the result
            // is sx 60 and sw 4.
            sx = clamp(style.imageCropX, 0, Math.max(0, sourceW - 1));
            sy = clamp(style.imageCropY, 0, Math.max(0, sourceH - 1));
            sw = clamp(style.imageCropW, 1, Math.max(1, sourceW - sx));
            sh = clamp(style.imageCropH, 1, Math.max(1, sourceH - sy));
        }
        // Tiled images ignore the contain setting.
        if ("tile".equals(style.imageFit)) {
            GuiImageAssetLoader.drawTiled(graphics, texture,
                    rect.x(), rect.y(), rect.w(), rect.h(), sx, sy, sw, sh, sourceW, sourceH,
                    runtimeRenderProfile().spritePolicy().coordinateScale());
            return;
        }
        int dx = rect.x();
        int dy = rect.y();
        int dw = Math.max(1, rect.w());
        int dh = Math.max(1, rect.h());
        if (style.imageContain) {
            // Contain keeps the aspect ratio and centres the image. A 32×32 crop in a 100×50 rect
            // scales by 1.5625 to 50×50, offset 25 px right.
            double scale = Math.min((double) dw / Math.max(1, sw), (double) dh / Math.max(1, sh));
            int fittedW = Math.max(1, (int) Math.round(sw * scale));
            int fittedH = Math.max(1, (int) Math.round(sh * scale));
            dx += Math.max(0, (dw - fittedW) / 2);
            dy += Math.max(0, (dh - fittedH) / 2);
            dw = Math.min(dw, fittedW);
            dh = Math.min(dh, fittedH);
        }
        graphics.blit(texture, dx, dy, dw, dh, sx, sy, sw, sh, sourceW, sourceH);
    }

    private long estimatedServerGameTime() {
        if (minecraft != null && minecraft.level != null) {
            // With a loaded world, the shop's clock setting chooses which of the world's two time
            // values is used.
            return ShopRestockClock.of(document)
                    .select(minecraft.level.getGameTime(),
                            minecraft.level.getDayTime());
        }
        // A world-tick clock without a world stays frozen at the value captured on open.
        if (ShopRestockClock.of(document) == ShopRestockClock.WORLD_TICKS) {
            return serverGameTimeAtOpen;
        }
        // Otherwise wall time is extrapolated at 50 ms per tick, e.g. 2500 ms adds 50 ticks.
        // Math.max stops a clock that moved backwards from going negative.
        long elapsedTicks = Math.max(0L, (System.currentTimeMillis() - clientMillisAtOpen) / 50L);
        return Math.max(0L, serverGameTimeAtOpen + elapsedTicks);
    }

    private void drawStockRestockTimer(GuiGraphics graphics, JsonObject item, RuntimeStockTimerStyle style, int preferredX, int y, int maxRight, int mouseX, int mouseY) {
        int width = stockTimerWidth(style);
        int height = Math.max(8, style.size());
        // Negative gaps are ignored. A timer that would pass maxRight is pulled left to end there,
        // and is skipped if that pushes it past the left edge.
        int x = preferredX + Math.max(0, style.gapX());
        if (x + width > maxRight) {
            x = maxRight - width;
        }
        if (x < 0 || y < 0 || width <= 0 || height <= 0) {
            return;
        }
        long gameTime = estimatedServerGameTime();
        long remaining = ShopRestockService.remainingTicks(item, gameTime);
        boolean running = ShopRestockService.timerRunning(item);
        boolean hovered = inside(mouseX, mouseY, x, y, width, height);
        if (isSimpleStockTimer(style)) {
            drawSimpleRestockTimer(graphics, x, y, width, height, remaining, running, hovered, style);
        } else {
            drawClockRestockTimer(graphics, x, y, width, height, item, gameTime, remaining, running, hovered, style);
        }
        // The tooltip text is set only while the timer is hovered.
        if (hovered) {
            restockTooltipText = running
                    ? shopText("restock_in", "Restock in") + " " + formatRestockTime(remaining)
                    : shopText("restock_ready", "Restock ready");
        }
    }

    private RuntimeStockTimerStyle stockTimerStyle() {
        return stockTimerStyle(mode);
    }

    private RuntimeStockTimerStyle stockTimerStyle(String section) {
        RuntimeRowMetrics metrics = runtimeGui == null ? null : runtimeGui.itemSlotsMetrics(section);
        return metrics == null ? RuntimeStockTimerStyle.defaults() : metrics.stockTimerStyle();
    }

    private RuntimeStockTimerStyle visibleStockTimerStyle(JsonObject item) {
        return visibleStockTimerStyle(item, mode);
    }

    private RuntimeStockTimerStyle visibleStockTimerStyle(JsonObject item, String section) {
        // A timer shows only when restock is configured and stock is below its maximum.
        if (!restockVisibleForItem(item)) {
            return null;
        }
        RuntimeStockTimerStyle style = stockTimerStyle(section);
        if (style == null || ShopTimerVisualRenderer.hidden(style.type())) {
            return null;
        }
        return style;
    }

    private static boolean restockVisibleForItem(JsonObject item) {
        return ShopRestockService.restockConfigured(item)
                && ShopRestockService.stock(item) < ShopRestockService.maxStock(item);
    }

    private static boolean isSimpleStockTimer(RuntimeStockTimerStyle style) {
        return ShopTimerVisualRenderer.simple(style == null ? "" : style.type());
    }

    private static int stockTimerWidth(RuntimeStockTimerStyle style) {
        // Width uses size 12 when there is no style, and never less than 8.
        int size = Math.max(8, style == null ? 12 : style.size());
        return ShopTimerVisualRenderer.width(style == null ? "" : style.type(), size);
    }

    private void drawSimpleRestockTimer(GuiGraphics graphics, int x, int y, int width, int height, long remaining, boolean running, boolean hovered, RuntimeStockTimerStyle style) {
        int runningColor = parseHexColor(style.fillColor(), 16732240);
        int readyColor = parseHexColor(style.readyColor(), 11450309);
        ShopTimerVisualRenderer.drawSimpleFrame(graphics, x, y, width, height, running, hovered, runningColor, readyColor);
        // Forces full alpha and keeps the RGB of the colour for the current state.
        int border = 0xff000000 | ((running ? runningColor : readyColor) & 0xffffff);
        String text = running ? formatRestockTime(remaining) : "--:--";
        drawCompleteShopLabel(graphics, "timer:" + x + ":" + y, text,
                new RuntimeRect(x + 2, y + 2, Math.max(1, width - 4), Math.max(1, height - 4)),
                border, 1.0F, true, false);
    }

    private void drawClockRestockTimer(GuiGraphics graphics, int x, int y, int width, int size, JsonObject item, long gameTime, long remaining, boolean running, boolean hovered, RuntimeStockTimerStyle style) {
        int safeSize = Math.max(8, size);
        ResourceLocation base = resourceLocationForImage(style.baseImage());
        ResourceLocation done = resourceLocationForImage(style.doneImage());
        ResourceLocation fill = resourceLocationForImage(style.fillImage());
        // The done image replaces the base only when restock is no longer running. The clock hands
        // are left off when it is drawn.
        boolean drewDoneImage = !running && done != null;
        if (drewDoneImage) {
            drawTimerImage(graphics, done, style.doneCrop(), x, y, safeSize);
        } else if (base != null) {
            drawTimerImage(graphics, base, style.baseCrop(), x, y, safeSize);
        } else {
            drawFallbackClockBase(graphics, x, y, safeSize, running, hovered, style);
        }
        if (running) {
            double progress = ShopRestockService.progress(item, gameTime);
            if (fill != null) {
                drawRadialTexturedFan(graphics, fill, style.fillCrop(), x, y, safeSize, progress);
            } else {
                // ORs alpha 0xdd onto the parsed colour. Any alpha bits the parsed colour already
                // has are merged in.
                int color = 0xdd000000 | parseHexColor(style.fillColor(), 16732240);
                // The fan is inset 2 px on each side and is never smaller than 4 px.
                drawRadialColoredFan(graphics, x + 2, y + 2, Math.max(4, safeSize - 4), progress, color);
            }
        }
        if (!drewDoneImage) {
            drawFallbackClockHands(graphics, x, y, safeSize, running, style);
        }
        // Text sits 3 px right of the clock in the remaining width, floored at 0.
        drawClockRestockText(graphics, x + safeSize + 3, y, Math.max(0, width - safeSize - 4), safeSize, remaining, running, style);
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeOverlay(RuntimeRect rect, RuntimeShopStyle style, int layer) {
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeCustomElement(String type, JsonObject source, RuntimeRect rect, int layer) {
        private RuntimeCustomElement {
            // A null source becomes an empty object. Otherwise a deep copy is stored, so later
            // edits to the caller's JSON do not reach this element.
            source = source == null ? new JsonObject() : source.deepCopy();
        }
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRowMetrics(
            int sourceWidth,
            int choiceStartX,
            int choiceStartY,
            int choiceGapX,
            int choiceGapY,
            int choiceInfoGapX,
            int choiceStockPriceGapX,
            int choiceStockWidth,
            int choicePriceWidth,
            int choiceWidth,
            int choiceHeight,
            int choiceFieldWidth,
            int sellChoiceWidth,
            int sellChoiceHeight,
            int sellChoiceFieldWidth,
            int sellChoiceGapX,
            int sellChoiceGroupGapX,
            int sellChoiceStepWidth,
            int sellChoiceAllWidth,
            int sellChoiceClearWidth,
            RuntimeStockTimerStyle stockTimerStyle
    ) {
        RuntimeRowMetrics {
            // A null timer style is replaced by defaults, so metrics always carry one.
            stockTimerStyle = stockTimerStyle == null ? RuntimeStockTimerStyle.defaults() : stockTimerStyle;
        }
    }

    private void drawClockRestockText(GuiGraphics context, int x, int y, int width, int height,
            long ticks, boolean opening, RuntimeStockTimerStyle style) {
        if (width <= 0) {
            return;
        }
        // A timer that is not counting down shows "--:--" in the ready color.
        String text = opening ? formatRestockTime(ticks) : "--:--";
        // Alpha is forced to ff, so the clock text is always opaque.
        int color = 0xff000000 | parseHexColor(
                opening ? style.fillColor() : style.readyColor(),
                opening ? 0xff5050 : 0xaeb7c5);
        drawCompleteShopLabel(context, "clock:" + x + ":" + y, text,
                new RuntimeRect(x, y, Math.max(1, width), Math.max(1, height)), color, 1.0f,
                false, false);
    }

    private void drawFallbackClockBase(GuiGraphics context, int x, int y, int size,
            boolean opening, boolean active, RuntimeStockTimerStyle style) {
        ShopTimerVisualRenderer.drawFallbackClockBase(context, x, y, size, opening, active,
                parseHexColor(style.fillColor(), 0xff5050),
                parseHexColor(style.readyColor(), 0xaeb7c5));
    }

    private void drawFallbackClockHands(GuiGraphics context, int x, int y, int size,
            boolean opening, RuntimeStockTimerStyle style) {
        ShopTimerVisualRenderer.drawFallbackClockHands(context, x, y, size, opening,
                parseHexColor(style.fillColor(), 0xff5050),
                parseHexColor(style.readyColor(), 0xaeb7c5));
    }

    private void drawTimerImage(GuiGraphics context, ResourceLocation texture, RuntimeImageCrop crop,
            int x, int y, int size) {
        if (texture == null || size <= 0) {
            return;
        }
        // A null crop means the full texture.
        RuntimeImageCrop safeCrop = crop == null ? RuntimeImageCrop.none() : crop;
        CropRect rect = cropRect(safeCrop);
        context.blit(texture, x, y, size, size,
                rect.x(), rect.y(), rect.w(), rect.h(), rect.sourceW(), rect.sourceH());
    }

    private void drawRadialTexturedFan(GuiGraphics context, ResourceLocation texture, RuntimeImageCrop crop,
            int x, int y, int size, double progress) {
        CropRect rect = cropRect(crop == null ? RuntimeImageCrop.none() : crop);
        ShopTimerVisualRenderer.drawRadialTexturedFan(context, texture, x, y, size, progress,
                rect.x(), rect.y(), rect.w(), rect.h(), rect.sourceW(), rect.sourceH());
    }

    private void drawRadialColoredFan(GuiGraphics context, int x, int y, int size,
            double progress, int color) {
        ShopTimerVisualRenderer.drawRadialColoredFan(context, x, y, size, progress, color);
    }

    private static CropRect cropRect(RuntimeImageCrop crop) {
        RuntimeImageCrop safe = crop == null ? RuntimeImageCrop.none() : crop;
        // The source size is at least 1, so the clamp bounds below never go negative.
        int sourceW = Math.max(1, safe.sourceW());
        int sourceH = Math.max(1, safe.sourceH());
        int sx = 0;
        int sy = 0;
        int sw = sourceW;
        int sh = sourceH;
        if (safe.enabled() && safe.w() > 0 && safe.h() > 0) {
            // A crop is applied only when enabled and both sizes are positive. Otherwise the whole
            // source is used. The origin is kept inside the source, and the size is cut to what
            // remains. For example, on a 64-wide source, x 60 with w 10 gives sx 60 and sw 4.
            sx = clamp(safe.x(), 0, Math.max(0, sourceW - 1));
            sy = clamp(safe.y(), 0, Math.max(0, sourceH - 1));
            sw = clamp(safe.w(), 1, Math.max(1, sourceW - sx));
            sh = clamp(safe.h(), 1, Math.max(1, sourceH - sy));
        }
        return new CropRect(sx, sy, sw, sh, sourceW, sourceH);
    }

    // Formatted strings are kept in a small direct-mapped cache keyed by whole seconds.
    private static String formatRestockTime(long ticks) {
        // Rounds ticks up to whole seconds at 20 ticks per second, so any partial second still
        // shows. For example, 21 ticks gives 2 s, 20 gives 1 s and 0 gives 0 s. Negative ticks are
        // clamped to 0.
        long seconds = Math.max(0L, (ticks + 19L) / 20L);
        // Folds the high 32 bits into the low ones, then masks by length - 1. This only works
        // while the arrays stay a power of two. For example, 125 s maps to slot 125 & 31 = 29.
        int cacheIndex = (int) (seconds ^ (seconds >>> 32)) & (RESTOCK_TIME_VALUES.length - 1);
        String cached = RESTOCK_TIME_VALUES[cacheIndex];
        // The null check matters because the keys start at 0. Without it, a 0-second lookup in an
        // unused slot would return null.
        if (cached != null && RESTOCK_TIME_KEYS[cacheIndex] == seconds) {
            return cached;
        }

        // There is no day component, so hours grow without bound. For example, 3725 s formats as
        // "1:02:05" and 59 s as "00:59".
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        StringBuilder text = new StringBuilder(hours > 0L ? 10 : 5);
        if (hours > 0L) {
            text.append(hours).append(':');
        }
        appendTwoDigits(text, minutes);
        text.append(':');
        appendTwoDigits(text, secs);
        String formatted = text.toString();
        // Stores the key and value together. A collision simply overwrites the older entry in the
        // slot.
        RESTOCK_TIME_KEYS[cacheIndex] = seconds;
        RESTOCK_TIME_VALUES[cacheIndex] = formatted;
        return formatted;
    }

    private static void appendTwoDigits(StringBuilder text, long value) {
        if (value < 10L) {
            text.append('0');
        }
        text.append(value);
    }

    private void drawGlow(GuiGraphics context, RuntimeRect rect, RuntimeShopStyle style) {
        // No glow is drawn for boxes smaller than 8 px either way, or when the border is turned
        // off.
        if (style == null || style.borderNone || style.glow <= 0 || rect.w < 8 || rect.h < 8) {
            return;
        }
        int rgb = style.borderRgb;
        // Uses one ring per 20 glow, rounded up and capped at 5. For example, glow 1 to 20 gives 1
        // ring, and 81 or more gives 5.
        int steps = clamp((style.glow + 19) / 20, 1, 5);
        for (int i = steps; i >= 1; i--) {
            // The outer rings draw first and are fainter. For example, glow 60 gives 3 rings with
            // alpha 21, 24 and 27 from outside in. Alpha stays within 8 to 70.
            int alpha = clamp(10 + style.glow / 3 - i * 3, 8, 70);
            context.renderOutline(rect.x - i, rect.y - i, rect.w + i * 2, rect.h + i * 2,
                    (alpha << 24) | rgb);
        }
    }

    private RuntimeShopStyle componentStyle(String role) {
        return runtimeGui == null || role == null || role.isBlank()
                ? null : runtimeGui.style(mode, role);
    }

    private RuntimeShopStyle componentButtonStyle(String role) {
        if (runtimeGui == null || role == null || role.isBlank() || "disabled".equals(role)) {
            return null;
        }
        // Prefers a role-specific "_button" style and falls back to the plain role style.
        RuntimeShopStyle buttonStyle = runtimeGui.style(mode, role + "_button");
        return buttonStyle == null ? runtimeGui.style(mode, role) : buttonStyle;
    }

    private boolean vanillaButtonStyle(String role) {
        return runtimeGui != null && runtimeGui.vanillaButton(mode, role);
    }

    private void drawVanillaButton(GuiGraphics context, RuntimeRect rect, String label,
            boolean disabled, int mouseX, int mouseY) {
        if (rect == null || rect.w <= 0 || rect.h <= 0) {
            return;
        }
        String cleanLabel = label == null ? "" : label;
        RuntimeVanillaButton button = null;
        for (int i = 0; i < renderVanillaButtonCache.size(); i++) {
            CachedVanillaButton cached = renderVanillaButtonCache.get(i);
            if (cached.matches(rect, cleanLabel)) {
                button = cached.button;
                break;
            }
        }
        if (button == null) {
            // Keeps at most 64 entries. When full, the whole cache is dropped rather than evicting
            // single entries.
            if (renderVanillaButtonCache.size() >= 64) {
                renderVanillaButtonCache.clear();
            }
            // The press action is a no-op because this widget is only rendered. Its enabled state
            // is reapplied on every draw.
            button = new RuntimeVanillaButton(rect.x, rect.y, rect.w, rect.h, cleanLabel, ignored -> {
            });
            renderVanillaButtonCache.add(new CachedVanillaButton(rect, cleanLabel, button));
        }
        button.setRuntimeActive(!disabled);
        button.render(context, mouseX, mouseY, 0.0f);
    }

    private int componentLayer(String role) {
        return runtimeGui == null || role == null || role.isBlank() || "disabled".equals(role)
                ? 0 : runtimeGui.layer(mode, role);
    }

    private void pushComponentLayer(GuiGraphics context, String role) {
        context.pose().pushPose();
        // Each authored layer lifts the component 100 z units. Layer 0 and unstyled roles stay
        // flat.
        context.pose().translate(0.0, 0.0, componentLayer(role) * COMPONENT_LAYER_Z_STEP);
    }

    private void popComponentLayer(GuiGraphics context) {
        context.pose().popPose();
    }

    private void drawStyledButtons(GuiGraphics context, int mouseX, int mouseY, boolean flyoutOnly) {
        for (StyledButton button : styledButtons) {
            // Flyout buttons and regular buttons are drawn in separate passes, so flyouts can sit
            // on top.
            if (button.flyout != flyoutOnly) {
                continue;
            }
            // The pop sits in finally, so the early continue for vanilla buttons still balances
            // the matrix stack.
            pushComponentLayer(context, button.styleRole);
            try {
                boolean disabled = button.disabled;
                boolean hovered = !disabled && inside(mouseX, mouseY, button.x, button.y, button.width, button.height);
                if (vanillaButtonStyle(button.styleRole)) {
                    drawVanillaButton(context, new RuntimeRect(button.x, button.y, button.width, button.height),
                            button.label, disabled, mouseX, mouseY);
                    continue;
                }
                RuntimeShopStyle style = componentButtonStyle(button.styleRole);
                // This fill only feeds the texture alpha. The flat fallback below recomputes its
                // own colors.
                int textureFill = disabled ? 0xff1b1f25
                        : style == null
                        ? (button.active ? 0xff244068 : hovered ? 0xff2c3440 : 0xff20252d)
                        : (!button.active && !hovered ? style.fillArgb() : style.hoverFillArgb());
                boolean textureFillEnabled = disabled || style == null || !style.fillNone;
                float textureAlpha = UiTextureOpacity.colorAlpha(textureFill);
                DrmUiSkinRenderer.ArrowDirection arrowDirection =
                        DrmUiSkinRenderer.arrowDirection(button.label);
                // Labels recognised as arrows get an arrow texture. When that succeeds, the
                // caption is skipped further down.
                boolean arrowTextured = arrowDirection != null && textureFillEnabled
                        && DrmUiSkinRenderer.drawArrowButton(
                                context, runtimeRenderProfile(),
                                button.x, button.y, button.width, button.height,
                                arrowDirection, !disabled, textureAlpha);
                // Short-circuits, so the skin button is not drawn over an arrow texture or when
                // the style sets fillNone.
                boolean textured = arrowTextured || (textureFillEnabled && DrmUiSkinRenderer.drawButton(context,
                        runtimeStyleRenderProfile(style), button.x, button.y, button.width, button.height,
                        !disabled, button.active || hovered, textureAlpha));
                if (!textured) {
                    if (disabled) {
                        context.fill(button.x, button.y, button.x + button.width, button.y + button.height, 0xff1b1f25);
                        context.fill(button.x + 1, button.y + 1, button.x + button.width - 1, button.y + 4, 0x111f5c9a);
                        context.renderOutline(button.x, button.y, button.width, button.height, 0xff303742);
                    } else {
                        if (style == null) {
                            int fill = button.active ? 0xff244068
                                    : hovered ? 0xff2c3440 : 0xff20252d;
                            int border = button.active ? 0xffa7ff70
                                    : hovered ? 0xff9dc5ff : 0xff48515f;
                            context.fill(button.x, button.y, button.x + button.width, button.y + button.height, fill);
                            context.fill(button.x + 1, button.y + 1, button.x + button.width - 1, button.y + 4,
                                    hovered ? 0x334e8dff : 0x221f5c9a);
                            context.renderOutline(button.x, button.y, button.width, button.height, border);
                        } else {
                            int fill = !button.active && !hovered ? style.fillArgb() : style.hoverFillArgb();
                            int border = button.active ? 0xffa7ff70
                                    : hovered ? style.hoverBorderArgb() : style.borderArgb();
                            RuntimeRect rect = new RuntimeRect(button.x, button.y, button.width, button.height);
                            drawGlow(context, rect, style);
                            // A fill or border with zero alpha is skipped entirely.
                            if (((fill >>> 24) & 0xff) > 0) {
                                context.fill(button.x, button.y, button.x + button.width,
                                        button.y + button.height, fill);
                            }
                            drawStyleImage(context, rect, style);
                            if (((border >>> 24) & 0xff) > 0) {
                                context.renderOutline(button.x, button.y, button.width, button.height, border);
                            }
                        }
                    }
                }
                if (!arrowTextured) {
                    drawFlowCaption(context, button.label,
                            new RuntimeRect(button.x, button.y, button.width, button.height),
                            disabled ? 0xff707a88 : hovered ? 0xffffffff : 0xffd8dde8);
                }
            } finally {
                popComponentLayer(context);
            }
        }
    }

    private void drawFlowCaption(GuiGraphics context, String text, RuntimeRect rect, int color) {
        // Wraps to the button width minus 8 px. Lines are 10 px tall.
        List<String> lines = ShopRowFlow.wrap(text, Math.max(1, rect.w - 8), font::width);
        // Centers the text block vertically with at least 2 px of top padding. For example, one
        // line in a 20 px button starts 5 px down.
        int y = rect.y + Math.max(2, (rect.h - lines.size() * 10) / 2);
        for (String line : lines) {
            context.drawString(font, line,
                    rect.x + Math.max(2, (rect.w - font.width(line)) / 2),
                    y, color, false);
            y += 10;
        }
    }

    private void drawRuntimeButton(GuiGraphics context, RuntimeRect rect, String label,
            boolean disabled, int mouseX, int mouseY, String styleRole) {
        if (rect == null || rect.w <= 0 || rect.h <= 0) {
            return;
        }
        if (vanillaButtonStyle(styleRole)) {
            drawVanillaButton(context, rect, label, disabled, mouseX, mouseY);
            return;
        }
        boolean hovered = !disabled && inside(mouseX, mouseY, rect.x, rect.y, rect.w, rect.h);
        RuntimeShopStyle style = componentButtonStyle(styleRole);
        int fill = disabled
                ? 0xff1b1f25
                : style == null
                ? (hovered ? 0xff2c3440 : 0xff20252d)
                : (hovered ? style.hoverFillArgb() : style.fillArgb());
        boolean textureFillEnabled = disabled || style == null || !style.fillNone;
        float textureAlpha = UiTextureOpacity.colorAlpha(fill);
        DrmUiSkinRenderer.ArrowDirection arrowDirection = DrmUiSkinRenderer.arrowDirection(label);
        boolean arrowTextured = arrowDirection != null && textureFillEnabled
                && DrmUiSkinRenderer.drawArrowButton(
                        context, runtimeRenderProfile(),
                        rect.x, rect.y, rect.w, rect.h,
                        arrowDirection, !disabled, textureAlpha);
        boolean textured = arrowTextured || (textureFillEnabled && DrmUiSkinRenderer.drawButton(context,
                runtimeStyleRenderProfile(style), rect.x, rect.y, rect.w, rect.h, !disabled, hovered,
                textureAlpha));
        if (!textured) {
            int border = disabled
                    ? 0xff303742
                    : style == null
                    ? (hovered ? 0xff9dc5ff : 0xff48515f)
                    : (hovered ? style.hoverBorderArgb() : style.borderArgb());
            // Glow and style image apply only to styled, enabled buttons. Disabled buttons use the
            // fixed dark colors.
            if (style != null && !disabled) {
                drawGlow(context, rect, style);
            }
            if (((fill >>> 24) & 0xff) > 0) {
                context.fill(rect.x, rect.y, rect.x + rect.w, rect.y + rect.h, fill);
            }
            if (style != null && !disabled) {
                drawStyleImage(context, rect, style);
            }
            if (((border >>> 24) & 0xff) > 0) {
                context.renderOutline(rect.x, rect.y, rect.w, rect.h, border);
            }
        }
        if (!arrowTextured) {
            int textColor = disabled ? 0xff707a88 : hovered ? 0xffffffff : quantityButtonTextColor(styleRole);
            // The label is inset 3 px on every side. Its cache key is the button position.
            drawCompleteShopLabel(context, "button:" + rect.x + ":" + rect.y, label,
                    new RuntimeRect(rect.x + 3, rect.y + 3, Math.max(1, rect.w - 6), Math.max(1, rect.h - 6)), textColor,
                    1.0f, true, false);
        }
    }

    private void drawCheckbox(GuiGraphics context, int x, int y, boolean checked, boolean hovered) {
        // Tries the sprite skin first. The hand-drawn box is the fallback when there is no sprite
        // profile or the sprite draw fails.
        if (runtimeRenderProfile().sprite() && DrmUiSkinRenderer.drawCheckbox(context, runtimeRenderProfile(), x, y, 14, 14, checked)) {
            return;
        }
        int fill = checked ? 0x661c3550 : 0x66111820;
        int border = checked ? 0xff9af56e : hovered ? 0xff8db7ff : 0xff5d697a;
        context.fill(x, y, x + 14, y + 14, fill);
        context.renderOutline(x, y, 14, 14, border);
        if (checked) {
            int color = 0xffa7ff70;
            // Draws the tick pixel by pixel: down from (3,7) to (5,9), then up to (10,4).
            context.fill(x + 3, y + 7, x + 4, y + 8, color);
            context.fill(x + 4, y + 8, x + 5, y + 9, color);
            context.fill(x + 5, y + 9, x + 6, y + 10, color);
            context.fill(x + 6, y + 8, x + 7, y + 9, color);
            context.fill(x + 7, y + 7, x + 8, y + 8, color);
            context.fill(x + 8, y + 6, x + 9, y + 7, color);
            context.fill(x + 9, y + 5, x + 10, y + 6, color);
            context.fill(x + 10, y + 4, x + 11, y + 5, color);
        }
    }

    private void drawField(GuiGraphics context, int x, int y, int width, int height) {
        drawField(context, x, y, width, height, false);
    }

    private void drawField(GuiGraphics context, int x, int y, int width, int height, boolean invalid) {
        drawField(context, x, y, width, height, invalid, "");
    }

    private void drawField(GuiGraphics context, int x, int y, int width, int height, boolean invalid, String styleRole) {
        int border = invalid ? 0xffff6b6b : 0xff4b5f78;
        if (!GuiSpriteComponentSkin.drawTextField(context,
                runtimeStyleRenderProfile(componentStyle(styleRole)), x, y, width, height, invalid)) {
            drawComponentBox(context, styleRole, new RuntimeRect(x, y, width, height),
                    0xcc121923, border);
        }
    }

    private void drawTopLayerTooltip(GuiGraphics context, ItemStack stack, String fallbackTooltip, int mouseX, int mouseY) {
        // The money hover takes priority. When it draws, no item or fallback tooltip is shown.
        if (moneyHover.render(context, font, mouseX, mouseY, width, height,
                sellQuantityFlyoutOpen)) {
            return;
        }
        if (stack == null || stack.isEmpty()) {
            if (fallbackTooltip != null && !fallbackTooltip.isBlank()) {
                EditorHoverTextUi.draw(context, font, fallbackTooltip, mouseX, mouseY,
                        width, height);
            }
            return;
        }
        // The pushed z offset is popped in finally, even if item tooltip rendering throws.
        context.pose().pushPose();
        try {
            context.pose().translate(0.0, 0.0, tooltipLayerZ());
            context.renderTooltip(font, stack, mouseX, mouseY);
        } finally {
            context.pose().popPose();
        }
    }

    // Places tooltips one layer above the highest authored shop component layer.
    private double tooltipLayerZ() {
        int highestComponentLayer = runtimeGui == null ? 0 : runtimeGui.maxLayer(mode);
        // Tooltips sit one layer above the highest component layer. For example, a max layer of 3
        // gives z 400, and a negative max gives 100. Long arithmetic keeps the +1 from
        // overflowing.
        return (Math.max(0L, highestComponentLayer) + 1L) * COMPONENT_LAYER_Z_STEP;
    }

    private void drawBuyRowChromeBatch(GuiGraphics context, List<Integer> metaIndexes,
            int firstVisible, int visible, int layoutRows, int rowX, int firstRowY,
            int rowWidth, int textX, int checkboxX, int mouseX, int mouseY,
            int activeFill, int stagedFill, int normalFill) {
        drawBuyRowChromeFallback(context, metaIndexes, firstVisible, visible, layoutRows, rowX, firstRowY, rowWidth,
                textX, checkboxX, mouseX, mouseY, activeFill, stagedFill, normalFill);
    }

    private void drawBuyRowChromeFallback(GuiGraphics context, List<Integer> metaIndexes,
            int firstVisible, int visible, int layoutRows, int rowX, int firstRowY,
            int rowWidth, int textX, int checkboxX, int mouseX, int mouseY,
            int activeFill, int stagedFill, int normalFill) {
        for (int row = 0; row < visible; row++) {
            // The caller must supply at least firstVisible + visible indexes.
            int metaIndex = metaIndexes.get(firstVisible + row);
            int y = firstRowY + row * rowStride();
            // The selected-row highlight wins over the basket highlight.
            boolean active = metaIndex == selectedItemIndex;
            boolean checked = buyBasket.contains(metaIndex);
            if (!GuiSpriteComponentSkin.drawListCard(context,
                    runtimeStyleRenderProfile(componentStyle("item_slots")),
                    rowX, y, rowWidth, rowHeight(), active || checked,
                    inside(mouseX, mouseY, rowX, y, rowWidth, rowHeight()))) {
                context.fill(rowX, y, rowX + rowWidth, y + rowHeight(), active ? activeFill : checked ? stagedFill : normalFill);
                context.renderOutline(rowX, y, rowWidth, rowHeight(), active ? 0xffa7ff70 : checked ? 0xff8db7ff : 0xff3a3f4a);
            }
            // Row layout is cached even when the skin card succeeded, so hit testing still has
            // positions.
            cachedBuyRowLayout(row, rowX, firstRowY, rowWidth, layoutRows);
            drawCheckbox(context, checkboxX, y + 8, checked, inside(mouseX, mouseY, checkboxX, y + 8, 14, 14));
        }
    }

    private void drawBuyRowDivider(GuiGraphics context, int rowX, int divider) {
        DrmUiSkinRenderer.drawVerticalDivider(context, runtimeRenderProfile().style(), rowX, divider + 4, 22, 0x553a3f4a);
    }

    private void changeQuantity(int delta) {
        int current = quantityFromBox(false);
        int max = quantityMaxForMode();
        // When the mode allows no quantity, the range collapses to 0. Otherwise the minimum is 1.
        int min = max <= 0 ? 0 : 1;
        // For example, current 1, delta -1 and max 5 gives 1. Unchanged values return early, with
        // no save or rebuild.
        int next = clamp(current + delta, min, Math.max(min, max));
        if (next == current) {
            return;
        }
        // The quantity is stored before saving and rebuilding, so both see the new value.
        itemQuantities.put(quantityKey(), next);
        saveSessionState();
        rebuildShopButtons();
    }

    @Environment(EnvType.CLIENT)
    private record CropRect(int x, int y, int w, int h, int sourceW, int sourceH) {
    }

    @Environment(EnvType.CLIENT)
    private record TransactionLine(ItemStack stack, String name, String detail, String amountText, String currencyKey, String currencyName, long amount, boolean warning) {
    }

    @Environment(EnvType.CLIENT)
    private record TransactionTotal(String label, String amountText, boolean warning) {
    }

    private void changeBuyItemQuantity(int itemIndex, int delta) {
        JsonArray items = runtimeItems;
        if (itemIndex < 0 || itemIndex >= items.size()) {
            return;
        }
        // The selected row reads its quantity through quantityFromBox(true); other rows use the
        // stored value, and a row with no stored value counts as 1.
        int current = itemIndex == this.selectedItemIndex ? this.quantityFromBox(true) : this.itemQuantities.getOrDefault(itemIndex, 1);
        int next = clampedBuyQuantity(itemIndex, current + delta);
        // An unchanged value after clamping skips both the session save and the button rebuild.
        if (next == current) {
            return;
        }
        this.itemQuantities.put(itemIndex, next);
        this.saveSessionState();
        this.rebuildShopButtons();
    }

    private void handleBuyRowAction(BuyRowActionHit action) {
        if (action == null || action.disabled()) {
            return;
        }
        // Selection moves to the clicked row first, so the delta path below reads that row's
        // quantity through quantityFromBox(true) rather than from itemQuantities.
        this.selectedItemIndex = action.itemIndex();
        if ("delta".equals(action.action())) {
            this.changeBuyItemQuantity(action.itemIndex(), action.delta());
            return;
        }
        // Action names other than "delta" and "buy" are ignored, but the selection change above
        // still applies.
        if ("buy".equals(action.action())) {
            this.buyShopItem(action.itemIndex(), this.quantityFromBox(true));
            this.rebuildShopButtons();
        }
    }

    private void toggleSelectedBuyItem() {
        this.toggleBuyItem(this.selectedItemIndex);
    }

    private void toggleBuyItem(int itemIndex) {
        JsonArray items = runtimeItems;
        if (itemIndex < 0 || itemIndex >= items.size()) {
            return;
        }
        // For the selected row, quantityFromBox(true) runs before the basket changes; its return
        // value is not used here.
        if (itemIndex == this.selectedItemIndex) {
            this.quantityFromBox(true);
        }
        // A row whose maximum buy quantity is zero or less is only ever removed, never added, and
        // the state is still saved and the buttons rebuilt.
        if (this.buyQuantityMax(itemIndex) <= 0) {
            this.buyBasket.remove(itemIndex);
            this.saveSessionState();
            this.rebuildShopButtons();
            return;
        }
        // Set.remove returns false when the index was absent, so this pair toggles membership.
        if (!this.buyBasket.remove(itemIndex)) {
            this.buyBasket.add(itemIndex);
        }
        this.saveSessionState();
        this.rebuildShopButtons();
    }

    private void buySelectedItems() {
        // In preview or with buying off, the basket is left as it is.
        if (this.editorPreview || !this.runtimeBuyEnabled) {
            return;
        }
        JsonArray items = runtimeItems;
        if (items.size() == 0) {
            return;
        }
        // quantityFromBox(true) runs before the basket is normalized and read; its return value is
        // not used here.
        this.quantityFromBox(true);
        if (this.buyBasket.isEmpty()) {
            return;
        }
        this.normalizeBuyBasket();
        // Iterating a copy keeps the loop valid even if the basket changes during a purchase call.
        // The LinkedHashSet order means requests go out in the order items were added.
        for (int itemIndex : List.copyOf(this.buyBasket)) {
            if (itemIndex < 0 || itemIndex >= items.size() || !items.get(itemIndex).isJsonObject()) {
                continue;
            }
            // Clamped again at send time; normalizeBuyBasket already stored a clamped value, and a
            // missing entry falls back to 1.
            int quantity = clampedBuyQuantity(itemIndex, this.itemQuantities.getOrDefault(itemIndex, 1));
            this.buyShopItem(itemIndex, quantity);
        }
        // The basket is cleared once all requests are sent, including entries skipped above.
        this.buyBasket.clear();
        this.rebuildShopButtons();
    }

    /**
     * A non-empty basket takes precedence over the selected row.
     */
    private void buyPrimaryAction() {
        if (!this.buyBasket.isEmpty()) {
            this.buySelectedItems();
            return;
        }
        this.buyShopItem(this.selectedItemIndex, this.quantityFromBox(true));
    }

    private void buyShopItem(int itemIndex, int quantity) {
        if (this.editorPreview || !this.runtimeBuyEnabled) {
            return;
        }
        quantity = clampedBuyQuantity(itemIndex, quantity);
        // A quantity that clamps to zero or less sends no request.
        if (quantity <= 0) {
            return;
        }
        // Session state is saved before the request goes out.
        this.saveSessionState();
        DochiGameEditorNetwork.buyShopItem(this.entityId, itemIndex, quantity, this.shopTarget);
    }

    private void sellShopItem(int sellItemIndex, int slotIndex, int quantity) {
        if (this.editorPreview || !this.runtimeSellEnabled) {
            return;
        }
        // Selling is refused when the shop currency does not resolve; the buy path has no such
        // check.
        ShopCurrencyResolver.Resolved currency = this.resolvedShopCurrency();
        if (!currency.valid()) {
            return;
        }
        this.saveSessionState();
        DochiGameEditorNetwork.sellShopItem(this.entityId, sellItemIndex, slotIndex, quantity, this.shopTarget);
    }

    private void normalizeBuyBasket() {
        int size = runtimeItems.size();
        // Drops null, out-of-range and sold-out indices, then clamps each remaining quantity, with
        // 1 for missing entries.
        this.buyBasket.removeIf(index -> index == null || index < 0 || index >= size || this.buyQuantityMax(index) <= 0);
        for (int itemIndex : this.buyBasket) {
            this.itemQuantities.put(itemIndex, this.clampedBuyQuantity(itemIndex, this.itemQuantities.getOrDefault(itemIndex, 1)));
        }
    }

    private long selectedBuyTotal(String logicalKey) {
        // Null or blank keys total 0 rather than being looked up.
        if (logicalKey == null || logicalKey.isBlank()) {
            return 0L;
        }
        return this.frameBuyCurrencyTotals.getOrDefault(logicalKey, 0L);
    }

    private int panelWidth() {
        return this.panelRect().w;
    }

    private int panelHeight() {
        return this.panelRect().h;
    }

    private int panelLeft() {
        return this.panelRect().x;
    }

    private int panelTop() {
        return this.panelRect().y;
    }

    /**
     * Layout rects are cached per screen width, height and mode, with a null mode treated as "".
     * The MIN_VALUE sentinels force a rebuild on first use.
     */
    private void ensureLayoutCacheCurrent() {
        String currentMode = this.mode == null ? "" : this.mode;
        if (this.cachedLayoutScreenWidth == this.width && this.cachedLayoutScreenHeight == this.height && this.cachedLayoutMode.equals(currentMode)) {
            return;
        }
        // Clears every cached rect, row layout and button cache before the new key is recorded.
        this.invalidateLayoutCache();
        this.cachedLayoutScreenWidth = this.width;
        this.cachedLayoutScreenHeight = this.height;
        this.cachedLayoutMode = currentMode;
    }

    private void invalidateLayoutCache() {
        this.cachedLayoutScreenWidth = Integer.MIN_VALUE;
        this.cachedLayoutScreenHeight = Integer.MIN_VALUE;
        this.cachedLayoutMode = "";
        this.cachedPanelRect = null;
        this.cachedItemSlotsRect = null;
        this.cachedItemSlotsContentRect = null;
        this.cachedItemDescriptionRect = null;
        this.cachedPlayerInventoryRect = null;
        this.cachedTransactionViewerRect = null;
        this.cachedNpcRenderRect = null;
        this.cachedCurrencyIconRect = null;
        this.cachedCurrencyDisplayRect = null;
        this.cachedSellBasketRect = null;
        this.cachedPageSelectorRect = null;
        this.cachedQuantitySelectorRect = null;
        this.cachedSearchBarRect = null;
        this.rowLabelScrollable = false;
        this.cachedFlowRowHeight = -1;
        this.cachedProductRow = null;
        this.cachedBuyRowLayouts = new ShopRowLayout[0];
        this.cachedBuyRowX = Integer.MIN_VALUE;
        this.cachedBuyRowY = Integer.MIN_VALUE;
        this.cachedBuyRowWidth = Integer.MIN_VALUE;
        this.renderVanillaButtonCache.clear();
    }

    /**
     * A custom rect from runtimeGui wins; its size is raised to at least 160x120.
     */
    private RuntimeRect panelRect() {
        this.ensureLayoutCacheCurrent();
        if (this.cachedPanelRect != null) {
            return this.cachedPanelRect;
        }
        RuntimeRect custom = this.runtimeGui == null ? null : this.runtimeGui.panelRect(this.mode, this.width, this.height);
        if (custom != null) {
            this.cachedPanelRect = this.cleanRect(custom, 160, 120);
            return this.cachedPanelRect;
        }
        int width = this.fallbackPanelWidth();
        int height = this.fallbackPanelHeight();
        // The fallback is centered horizontally and sits at least 24 px from the top. For an
        // 854x480 screen: width 714, height 390, x 70, y 45.
        this.cachedPanelRect = new RuntimeRect((this.width - width) / 2, Math.max(24, (this.height - height) / 2), width, height);
        return this.cachedPanelRect;
    }

    private int fallbackPanelWidth() {
        // Width is the screen width minus 140, held within 360..768.
        return Math.min(768, Math.max(360, this.width - 140));
    }

    private int fallbackPanelHeight() {
        // Height is the screen height minus 90, held within 300..480.
        return Math.min(480, Math.max(300, this.height - 90));
    }

    /**
     * Only raises width and height to the minimums; x and y are kept, and null passes through.
     */
    private RuntimeRect cleanRect(RuntimeRect rect, int minWidth, int minHeight) {
        if (rect == null) {
            return null;
        }
        return new RuntimeRect(rect.x, rect.y, Math.max(minWidth, rect.w), Math.max(minHeight, rect.h));
    }

    private RuntimeRect itemSlotsRect() {
        this.ensureLayoutCacheCurrent();
        if (this.cachedItemSlotsRect != null) {
            return this.cachedItemSlotsRect;
        }
        RuntimeRect panel = this.panelRect();
        RuntimeRect custom = this.runtimeGui == null ? null : this.runtimeGui.itemSlotsRect(this.mode, this.width, this.height, panel.x, panel.y, panel.w, panel.h);
        if (custom != null) {
            this.cachedItemSlotsRect = this.cleanRect(custom, 96, 30);
            return this.cachedItemSlotsRect;
        }
        int top = panel.y + 78;
        // Sell mode, or no description box, reserves 8 px below the slots instead of 60.
        int reserved = !"sell".equals(this.mode) && this.itemDescriptionEnabled() ? 60 : 8;
        // The 104 px at the panel bottom matches the fallback inventory and transaction viewer
        // top. With a panel at y 45 and height 390 this gives a top of 123, a bottom of 271 and a
        // height of 148.
        int bottom = panel.y + panel.h - 104 - reserved;
        this.cachedItemSlotsRect = new RuntimeRect(panel.x + 18, top, Math.max(96, panel.w - 36), Math.max(30, bottom - top));
        return this.cachedItemSlotsRect;
    }

    private RuntimeRect itemSlotsContentRect() {
        this.ensureLayoutCacheCurrent();
        if (this.cachedItemSlotsContentRect != null) {
            return this.cachedItemSlotsContentRect;
        }
        RuntimeRect outer = this.itemSlotsRect();
        int topInset = this.itemSlotsContentTopInset(outer);
        int bottomInset = this.itemSlotsContentBottomInset(outer, topInset);
        // Content height never drops below 1.
        this.cachedItemSlotsContentRect = new RuntimeRect(outer.x, outer.y + topInset, outer.w, Math.max(1, outer.h - topInset - bottomInset));
        return this.cachedItemSlotsContentRect;
    }

    private int itemSlotsContentTopInset(RuntimeRect outer) {
        RuntimeRowMetrics metrics = this.runtimeGui == null ? null : this.runtimeGui.itemSlotsMetrics(this.mode);
        if (outer == null) {
            return 0;
        }
        // The inset is at least 6, scaled from choiceStartY when metrics exist, and capped so 30
        // px of the outer height remain.
        int inset = metrics == null ? 6 : Math.max(6, this.scaledRowMetric(metrics.choiceStartY(), metrics, outer.w));
        return clamp(inset, 0, Math.max(0, outer.h - 30));
    }

    private int itemSlotsContentBottomInset(RuntimeRect outer, int topInset) {
        if (outer == null) {
            return 0;
        }
        // The bottom inset mirrors the top one, capped so at least 30 px stay between the two
        // insets.
        return clamp(topInset, 0, Math.max(0, outer.h - topInset - 30));
    }

    private RuntimeRect itemDescriptionRect() {
        this.ensureLayoutCacheCurrent();
        if (this.cachedItemDescriptionRect != null) {
            return this.cachedItemDescriptionRect;
        }
        RuntimeRect panel = this.panelRect();
        RuntimeRect custom = this.runtimeGui == null ? null : this.runtimeGui.itemDescriptionRect(this.mode, this.width, this.height, panel.x, panel.y, panel.w, panel.h);
        if (custom != null) {
            this.cachedItemDescriptionRect = this.cleanRect(custom, 80, 24);
            return this.cachedItemDescriptionRect;
        }
        RuntimeRect slots = this.itemSlotsContentRect();
        // Placed 4 px below the last visible row. Height aims to stop 112 px above the panel
        // bottom, kept within 24..48, with 24 winning when space runs out.
        this.cachedItemDescriptionRect = new RuntimeRect(slots.x, slots.y + this.visibleRows() * this.rowStride() + 4, slots.w, Math.max(24, Math.min(ITEM_DESCRIPTION_HEIGHT, panel.y + panel.h - 112 - (slots.y + this.visibleRows() * this.rowStride() + 4))));
        return this.cachedItemDescriptionRect;
    }

    private RuntimeRect playerInventoryRect() {
        this.ensureLayoutCacheCurrent();
        if (this.cachedPlayerInventoryRect != null) {
            return this.cachedPlayerInventoryRect;
        }
        RuntimeRect panel = this.panelRect();
        RuntimeRect custom = this.runtimeGui == null ? null : this.runtimeGui.playerInventoryRect(this.mode, this.width, this.height, panel.x, panel.y, panel.w, panel.h);
        if (custom != null) {
            this.cachedPlayerInventoryRect = this.cleanRect(custom, 162, 86);
            return this.cachedPlayerInventoryRect;
        }
        // Fallback box is a fixed 184x92 at the same top as the fallback transaction viewer.
        this.cachedPlayerInventoryRect = new RuntimeRect(panel.x + 18, panel.y + panel.h - 104, 184, 92);
        return this.cachedPlayerInventoryRect;
    }

    private boolean playerInventoryVisibleFromGui() {
        // Without a runtimeGui the inventory shows whenever rendering is enabled.
        return this.playerInventoryRenderEnabled && (this.runtimeGui == null || this.runtimeGui.hasPlayerInventory(this.mode));
    }

    private RuntimeRect transactionViewerRect() {
        this.ensureLayoutCacheCurrent();
        if (this.cachedTransactionViewerRect != null) {
            return this.cachedTransactionViewerRect;
        }
        RuntimeRect panel = this.panelRect();
        RuntimeRect custom = this.runtimeGui == null ? null : this.runtimeGui.transactionViewerRect(this.mode, this.width, this.height, panel.x, panel.y, panel.w, panel.h);
        if (custom != null) {
            this.cachedTransactionViewerRect = this.cleanRect(custom, 160, 44);
            return this.cachedTransactionViewerRect;
        }
        // Fallback width is the panel width minus 278, at least 220, and it shares its top-left
        // with the fallback inventory box.
        this.cachedTransactionViewerRect = new RuntimeRect(panel.x + 18, panel.y + panel.h - 104, Math.max(220, panel.w - 278), 92);
        return this.cachedTransactionViewerRect;
    }

    private boolean transactionViewerVisibleFromGui() {
        return this.runtimeGui == null || this.runtimeGui.hasTransactionViewer(this.mode);
    }

    private String transactionViewerListMode() {
        return this.runtimeGui == null ? "scroll" : this.runtimeGui.transactionViewerListMode(this.mode);
    }

    /**
     * The listed aliases map to "page"; anything else, null included, maps to "scroll".
     */
    private static String normalizeTransactionListMode(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "page", "pages", "paged", "pagination" -> "page";
            default -> "scroll";
        };
    }

    private boolean transactionViewerPageMode() {
        return "page".equals(this.transactionViewerListMode());
    }

    private boolean handleTransactionViewerMouseClicked(double mouseX, double mouseY) {
        if (!this.transactionViewerVisibleFromGui()) {
            return false;
        }
        RuntimeRect rect = this.transactionViewerRect();
        if (rect == null || rect.w <= 0 || rect.h <= 0) {
            return false;
        }
        List<TransactionLine> lines = this.currentTransactionLines();
        int viewportHeight = this.transactionViewerViewportHeight(rect);
        // The viewport is normalized before deciding; a click is not consumed when everything
        // fits.
        this.normalizeTransactionViewerViewport(this.transactionContentHeight(lines), viewportHeight);
        if (this.transactionContentHeight(lines) <= viewportHeight || viewportHeight <= 0) {
            return false;
        }
        if (this.transactionViewerPageMode()) {
            RuntimeRect left = this.transactionViewerPageLeftRect(rect);
            RuntimeRect right = this.transactionViewerPageRightRect(rect);
            if (inside(mouseX, mouseY, left.x, left.y, left.w, left.h)) {
                this.changeTransactionViewerPage(-1, this.transactionContentHeight(lines), viewportHeight);
                return true;
            }
            if (inside(mouseX, mouseY, right.x, right.y, right.w, right.h)) {
                this.changeTransactionViewerPage(1, this.transactionContentHeight(lines), viewportHeight);
                return true;
            }
            return false;
        }
        ShopScrollbarGeometry.Geometry geometry = this.transactionViewerScrollbarGeometry(rect, this.transactionContentHeight(lines), viewportHeight, this.transactionViewerScrollOffset());
        // A hit on the scrollbar starts a drag and moves the offset to the pointer straight away.
        if (geometry.contains(mouseX, mouseY, 4)) {
            this.transactionViewerScrollbarDragging = true;
            this.updateTransactionViewerScrollFromMouse(mouseY);
            return true;
        }
        return false;
    }

    private boolean handleTransactionViewerMouseScrolled(double mouseX, double mouseY, double delta) {
        if (!this.transactionViewerVisibleFromGui()) {
            return false;
        }
        RuntimeRect rect = this.transactionViewerRect();
        if (rect == null || !inside(mouseX, mouseY, rect.x, rect.y, rect.w, rect.h)) {
            return false;
        }
        List<TransactionLine> lines = this.currentTransactionLines();
        int viewportHeight = this.transactionViewerViewportHeight(rect);
        int max = this.maxTransactionViewerScroll(this.transactionContentHeight(lines), viewportHeight);
        // Scrolling over the viewer is consumed even when nothing can scroll, so it does not reach
        // other handlers.
        if (max <= 0) {
            return true;
        }
        if (this.transactionViewerPageMode()) {
            // transactionViewerPageIndex() runs before the page change; its return value is not
            // used here.
            this.transactionViewerPageIndex();
            // Wheel down, a negative delta, goes to the next page.
            this.changeTransactionViewerPage(delta < 0.0 ? 1 : -1, this.transactionContentHeight(lines), viewportHeight);
            this.screenCacheReady = false;
            return true;
        }
        // Each wheel step moves 20 px, held within 0..max.
        int next = clamp(this.transactionViewerScrollOffset() + (delta < 0.0 ? 20 : -20), 0, max);
        if (next != this.transactionViewerScrollOffset()) {
            this.setTransactionViewerScrollOffset(next);
            this.screenCacheReady = false;
            return true;
        }
        // Consumed even when the offset is already at a limit.
        return true;
    }

    private void updateTransactionViewerScrollFromMouse(double mouseY) {
        RuntimeRect rect = this.transactionViewerRect();
        if (rect == null) {
            return;
        }
        List<TransactionLine> lines = this.currentTransactionLines();
        int viewportHeight = this.transactionViewerViewportHeight(rect);
        int maxScroll = this.maxTransactionViewerScroll(this.transactionContentHeight(lines), viewportHeight);
        ShopScrollbarGeometry.Geometry geometry = this.transactionViewerScrollbarGeometry(rect, this.transactionContentHeight(lines), viewportHeight, this.transactionViewerScrollOffset());
        if (maxScroll > 0 && geometry.visible()) {
            this.setTransactionViewerScrollOffset(clamp(ShopScrollbarGeometry.offsetForMouse(geometry, mouseY), 0, maxScroll));
        } else {
            // With nothing to scroll, or no visible bar, the offset resets to 0.
            this.setTransactionViewerScrollOffset(0);
        }
    }

    private List<TransactionLine> currentTransactionLines() {
        return this.currentTransactionSnapshot().lines();
    }

    private TransactionSnapshot currentTransactionSnapshot() {
        // The snapshot is rebuilt only when the state fingerprint or mode changes, with a null
        // mode treated as "".
        long fingerprint = this.transactionStateFingerprint();
        String currentMode = this.mode == null ? "" : this.mode;
        if (this.cachedTransactionSnapshot != null && this.cachedTransactionFingerprint == fingerprint && this.cachedTransactionMode.equals(currentMode)) {
            return this.cachedTransactionSnapshot;
        }
        // Any mode other than "sell", null included, builds buy lines.
        List<TransactionLine> lines = "sell".equals(this.mode) ? this.sellTransactionLines() : this.buyTransactionLines();
        TransactionTotal total = "sell".equals(this.mode) ? this.sellTransactionTotal(lines) : this.buyTransactionTotal(lines);
        this.cachedTransactionFingerprint = fingerprint;
        this.cachedTransactionMode = currentMode;
        this.cachedTransactionSnapshot = new TransactionSnapshot(lines, total);
        return this.cachedTransactionSnapshot;
    }

    // Hash the state the transaction preview depends on (FNV-style mixing),
    // including item, currency and barter fields.
    private long transactionStateFingerprint() {
        // FNV-1a 64-bit offset basis as a signed long. The prime in mixFingerprint pairs with it,
        // and multiplication overflow simply wraps, which the mixing relies on.
        long hash = -3750763034362895579L;
        hash = mixFingerprint(hash, this.runtimeCurrencyRevision);
        // The mode bit is mixed before branching, so a buy state and a sell state that otherwise
        // hash alike still get different fingerprints.
        hash = mixFingerprint(hash, "sell".equals(this.mode) ? 1L : 0L);
        if ("sell".equals(this.mode)) {
            ShopCurrencyResolver.Resolved payment = this.resolvedShopCurrency();
            hash = mixFingerprint(hash, payment.valid() ? 1L : 0L);
            hash = mixFingerprint(hash, payment.logicalKey().hashCode());
            for (SellBasketEntry entry : this.sellBasket) {
                if (entry == null) {
                    // Empty slots still mix a 0, so the same entries in different slots give a
                    // different fingerprint.
                    hash = mixFingerprint(hash, 0L);
                    continue;
                }
                ItemStack stack = entry.stack();
                hash = mixFingerprint(hash, entry.sellItemIndex());
                hash = mixFingerprint(hash, entry.sourceSlot());
                hash = mixFingerprint(hash, entry.count());
                // Empty or null stacks count as 0. Otherwise the item's identity hash is used,
                // which is stable only within one run, so fingerprints must not be persisted.
                hash = mixFingerprint(hash, stack == null || stack.isEmpty()
                        ? 0L : System.identityHashCode(stack.getItem()));
                hash = mixFingerprint(hash, stack == null ? 0L : stack.getComponentsPatch().hashCode());
            }
            return hash;
        }
        // With nothing ticked in the basket, the preview follows the currently selected item.
        if (this.buyBasket.isEmpty()) {
            return this.mixBuyTransactionFingerprint(hash, this.selectedItemIndex);
        }
        // LinkedHashSet keeps insertion order, so the same items ticked in a different order give
        // a different hash.
        for (int itemIndex : this.buyBasket) {
            hash = this.mixBuyTransactionFingerprint(hash, itemIndex);
        }
        return hash;
    }

    // Fold one buy item's quantity, price, currency, and barter data into the
    // current fingerprint, using -1 markers for missing or malformed entries.
    private long mixBuyTransactionFingerprint(long hash, int itemIndex) {
        hash = mixFingerprint(hash, itemIndex);
        // An index out of range or a non-object entry still changes the hash (itemIndex then -1)
        // instead of throwing.
        if (itemIndex < 0 || itemIndex >= this.runtimeItems.size() || !this.runtimeItems.get(itemIndex).isJsonObject()) {
            return mixFingerprint(hash, -1L);
        }
        JsonObject item = this.runtimeItems.get(itemIndex).getAsJsonObject();
        RuntimeBuyItem runtimeItem = this.runtimeBuyItem(item);
        int quantity = this.buyTransactionQuantity(itemIndex);
        hash = mixFingerprint(hash, quantity);
        hash = mixFingerprint(hash, ShopDocument.intValue(item, "count", 1));
        hash = mixFingerprint(hash, ShopDocument.intValue(item, "price", 0));
        hash = mixFingerprint(hash, runtimeItem.payment().logicalKey().hashCode());
        hash = mixFingerprint(hash, runtimeItem.payment().valid() ? 1L : 0L);
        if (ShopBarterCosts.enabled(item)) {
            try {
                for (ShopBarterCosts.Cost cost : ShopBarterCosts.read(item)) {
                    hash = mixFingerprint(hash, cost.key().hashCode());
                    hash = mixFingerprint(hash, cost.count());
                    hash = mixFingerprint(hash, this.barterOwned(cost));
                }
            } catch (RuntimeException invalid) {
                hash = mixFingerprint(hash, -1L);
            }
        }
        // The player's balance is part of the state, so earning or spending currency invalidates
        // the preview even if the basket is unchanged.
        return mixFingerprint(hash, this.playerCurrencyAmount(runtimeItem.payment()));
    }

    private static long mixFingerprint(long hash, long value) {
        return (hash ^ value) * 1099511628211L;
    }

    private int transactionViewerViewportHeight(RuntimeRect rect) {
        // Header, a 2 px gap and footer come off the viewer height. The result is at least 1 for a
        // real rect, so callers can divide by it, and 0 when there is no rect.
        return rect == null ? 0 : Math.max(1, rect.h - this.transactionHeaderHeight(rect) - 2 - this.transactionViewerFooterHeight());
    }

    private int transactionContentHeight(List<TransactionLine> lines) {
        // All rows share one height (the tallest line), so content height is a plain product.
        return lines.size() * this.transactionViewerRowHeight();
    }

    // Every row gets the height of the tallest measured line, at least 24.
    private int transactionViewerRowHeight() {
        RuntimeRect rect = this.transactionViewerRect();
        int width = Math.max(1, rect.w - 54);
        // The floor is 24 even for an empty list. For example, name 9 + detail 9 + amount 9 + 8
        // padding gives 35.
        int height = 24;
        for (TransactionLine line : this.currentTransactionLines()) {
            height = Math.max(height,
                    ShopRowFlow.textHeight(line.name(), width, this.font::width)
                    + ShopRowFlow.textHeight(line.detail(), width, this.font::width)
                    + (NumismaticsMoneyUi.currencyKey(line.currencyKey())
                    ? NumismaticsMoneyUi.height(this.font, line.amountText(), width)
                    : ShopRowFlow.textHeight(line.amountText(), width, this.font::width)) + 8);
        }
        return height;
    }

    // Footer height fits the measured total label and amount, capped at a third of the viewer.
    private int transactionViewerFooterHeight() {
        RuntimeRect rect = this.transactionViewerRect();
        if (rect == null) {
            return 18;
        }
        TransactionTotal total = this.currentTransactionSnapshot().total();
        // After a 24 px inset the label takes a third and the amount the rest. For example, w=300
        // gives label 92 and amount 184.
        int labelWidth = Math.max(1, (rect.w - 24) / 3);
        int amountWidth = Math.max(1, rect.w - 24 - labelWidth);
        int measured = Math.max(
                ShopTextLayout.flow(total.label(), labelWidth - 10, 1.0f, this.font::width).height(),
                ShopTextLayout.flow(total.amountText(), amountWidth - 10, 1.0f, this.font::width).height()
        ) + 8;
        boolean coins = this.currentTransactionLines().stream()
                .anyMatch(line -> NumismaticsMoneyUi.currencyKey(line.currencyKey()));
        // Coin-style amounts from Numismatics need a taller minimum footer.
        int minimum = coins ? 24 : 18;
        // If a third of the viewer is below the minimum, the minimum wins. For example, h=45 gives
        // a cap of 15, so the footer is 18 (or 24 with coins).
        return Math.min(Math.max(minimum, measured), Math.max(minimum, rect.h / 3));
    }

    // Header height fits the measured mode title, capped at a third of the viewer.
    private int transactionHeaderHeight(RuntimeRect rect) {
        String title = "sell".equals(this.mode)
                ? this.componentText("transaction_viewer", "transaction_sell", "Sell Preview")
                : this.componentText("transaction_viewer", "transaction_buy", "Buy Preview");
        // In page mode, width is reserved on the right for the page buttons and field (86 px plus
        // an 8 px margin).
        int width = Math.max(1, rect.w - 16 - (this.transactionViewerPageMode() ? 96 : 0));
        return Math.min(Math.max(22,
                ShopTextLayout.flow(title, width - 10, 1.0f, this.font::width).height() + 12),
                Math.max(22, rect.h / 3));
    }

    // Place the first scrolling row immediately below the variable-height header.
    private int transactionViewerRowTop(RuntimeRect rect) {
        return rect.y + this.transactionHeaderHeight(rect);
    }

    private int maxTransactionViewerScroll(int total, int viewportHeight) {
        return Math.max(0, total - Math.max(0, viewportHeight));
    }

    /**
     * Zero-based last page. For example, total 100 and visible 40 give 2, that is three pages. A
     * total of 0 gives page 0.
     */
    private int maxTransactionViewerPage(int total, int viewportHeight) {
        int visible = Math.max(1, viewportHeight);
        return Math.max(0, (Math.max(0, total) - 1) / visible);
    }

    /**
     * Keeps the per-mode scroll offset and page index consistent. In page mode the offset snaps to
     * page*visible; in scroll mode the page is derived from the offset.
     */
    private void normalizeTransactionViewerViewport(int total, int viewportHeight) {
        int visible = Math.max(0, viewportHeight);
        if (visible <= 0 || total <= 0) {
            this.setTransactionViewerScrollOffset(0);
            this.setTransactionViewerPageIndex(0);
            return;
        }
        if (this.transactionViewerPageMode()) {
            int page = clamp(this.transactionViewerPageIndex(), 0, this.maxTransactionViewerPage(total, visible));
            this.setTransactionViewerPageIndex(page);
            this.setTransactionViewerScrollOffset(page * visible);
        } else {
            int scroll = clamp(this.transactionViewerScrollOffset(), 0, this.maxTransactionViewerScroll(total, visible));
            this.setTransactionViewerScrollOffset(scroll);
            this.setTransactionViewerPageIndex(scroll / Math.max(1, visible));
        }
    }

    /**
     * Normalizing writes the clamped values back into the mode's fields, so this getter also
     * mutates state.
     */
    private int transactionViewerPixelOffset(int total, int viewportHeight) {
        this.normalizeTransactionViewerViewport(total, viewportHeight);
        if (this.transactionViewerPageMode()) {
            return clamp(this.transactionViewerPageIndex(), 0,
                    this.maxTransactionViewerPage(total, viewportHeight)) * Math.max(1, viewportHeight);
        }
        return clamp(this.transactionViewerScrollOffset(), 0, this.maxTransactionViewerScroll(total, viewportHeight));
    }

    private int transactionViewerScrollOffset() {
        return "sell".equals(this.mode) ? this.sellTransactionScrollOffset : this.buyTransactionScrollOffset;
    }

    /**
     * Buy and sell keep separate positions, so switching modes restores each one. Negative values
     * are stored as 0.
     */
    private void setTransactionViewerScrollOffset(int value) {
        if ("sell".equals(this.mode)) {
            this.sellTransactionScrollOffset = Math.max(0, value);
        } else {
            this.buyTransactionScrollOffset = Math.max(0, value);
        }
    }

    private int transactionViewerPageIndex() {
        return "sell".equals(this.mode) ? this.sellTransactionPageIndex : this.buyTransactionPageIndex;
    }

    private void setTransactionViewerPageIndex(int value) {
        if ("sell".equals(this.mode)) {
            this.sellTransactionPageIndex = Math.max(0, value);
        } else {
            this.buyTransactionPageIndex = Math.max(0, value);
        }
    }

    private void changeTransactionViewerPage(int delta, int total, int viewportHeight) {
        int next = clamp(this.transactionViewerPageIndex() + delta, 0, this.maxTransactionViewerPage(total, viewportHeight));
        this.setTransactionViewerPageIndex(next);
        this.setTransactionViewerScrollOffset(next * Math.max(1, viewportHeight));
    }

    private RuntimeScrollbarStyle transactionViewerScrollbarStyle() {
        return this.runtimeGui == null
                ? RuntimeScrollbarStyle.defaults(true)
                : this.runtimeGui.scrollbar(this.mode, "transaction_viewer", true);
    }

    private ShopScrollbarGeometry.Geometry transactionViewerScrollbarGeometry(
            RuntimeRect rect,
            int total,
            int viewportHeight,
            int scrollOffset
    ) {
        if (rect == null) {
            // Without a rect, a degenerate geometry at the origin is returned so callers need no
            // null check.
            return ShopScrollbarGeometry.of(0, 0, 1, 0, 4, 0, 14, total, viewportHeight, scrollOffset);
        }
        int rowTop = this.transactionViewerRowTop(rect);
        // Same formula as the viewport height, but allowed to reach 0, so the track can collapse.
        int rowAreaH = Math.max(0, rect.h - this.transactionHeaderHeight(rect) - 2 - this.transactionViewerFooterHeight());
        RuntimeScrollbarStyle style = this.transactionViewerScrollbarStyle();
        return ShopScrollbarGeometry.of(
                rect.x,
                rowTop,
                rect.w,
                rowAreaH,
                style.width(),
                style.rightInset(),
                style.minimumThumbHeight(),
                total,
                viewportHeight,
                scrollOffset
        );
    }

    /**
     * The page controls are anchored to the top-right: 18+3+44+3+18 = 86 px wide, 8 px from the
     * right edge and 4 px down. For example, x=10, w=300 puts the left button at 216.
     */
    private RuntimeRect transactionViewerPageLeftRect(RuntimeRect rect) {
        int buttonW = 18;
        int fieldW = 44;
        int gap = 3;
        int totalW = buttonW * 2 + fieldW + gap * 2;
        int x = rect.x + rect.w - totalW - 8;
        int y = rect.y + 4;
        return new RuntimeRect(x, y, buttonW, 16);
    }

    private RuntimeRect transactionViewerPageFieldRect(RuntimeRect rect) {
        RuntimeRect left = this.transactionViewerPageLeftRect(rect);
        return new RuntimeRect(left.x + left.w + 3, left.y, 44, left.h);
    }

    private RuntimeRect transactionViewerPageRightRect(RuntimeRect rect) {
        RuntimeRect field = this.transactionViewerPageFieldRect(rect);
        return new RuntimeRect(field.x + field.w + 3,
                field.y, 18, field.h);
    }

    // Draw the transaction scrollbar, preferring the skin renderer and falling back to plain fills.
    private void drawTransactionViewerScrollbar(
            GuiGraphics graphics,
            RuntimeRect rect,
            int total,
            int viewportHeight,
            int mouseX,
            int mouseY
    ) {
        RuntimeScrollbarStyle style = this.transactionViewerScrollbarStyle();
        ShopScrollbarGeometry.Geometry geometry = this.transactionViewerScrollbarGeometry(
                rect, total, viewportHeight, this.transactionViewerScrollOffset());
        if (!geometry.visible()) {
            return;
        }
        boolean hovered = geometry.contains(mouseX, mouseY, 3);
        int thumb = this.transactionViewerScrollbarDragging
                ? style.dragThumbArgb()
                : hovered ? style.hoverThumbArgb() : style.thumbArgb();
        // The skin renderer returns true when it drew the scrollbar itself. Only otherwise are the
        // plain track and thumb filled, track first so the thumb lies on top.
        if (DrmUiSkinRenderer.drawScrollbar(graphics, this.runtimeRenderProfile(), geometry.trackX(), geometry.trackY(),
                geometry.trackW(), geometry.trackH(), geometry.thumbY(), geometry.thumbH(), true,
                this.transactionViewerScrollbarDragging || hovered)) {
            return;
        }
        graphics.fill(geometry.trackX(), geometry.trackY(),
                geometry.trackX() + geometry.trackW(), geometry.trackY() + geometry.trackH(), style.trackArgb());
        graphics.fill(geometry.trackX(), geometry.thumbY(),
                geometry.trackX() + geometry.trackW(), geometry.thumbY() + geometry.thumbH(), thumb);
    }

    private void drawTransactionViewerPageControls(
            GuiGraphics graphics,
            RuntimeRect rect,
            int total,
            int viewportHeight,
            int mouseX,
            int mouseY
    ) {
        // Page controls appear only when content overflows one viewport.
        if (total <= viewportHeight || viewportHeight <= 0) {
            return;
        }
        int maxPage = this.maxTransactionViewerPage(total, viewportHeight);
        int page = clamp(this.transactionViewerPageIndex(), 0, maxPage);
        RuntimeRect left = this.transactionViewerPageLeftRect(rect);
        RuntimeRect field = this.transactionViewerPageFieldRect(rect);
        this.transactionViewerPageRightRect(rect);
        this.drawRuntimeButton(graphics, left, "<", page <= 0, mouseX, mouseY, "transaction_viewer");
        this.drawField(graphics, field.x, field.y, field.w, field.h, false, "transaction_viewer");
        // The page number is shown 1-based.
        this.drawCenteredRuntimeText(graphics, page + 1 + "/" + (maxPage + 1), field, -920071);
    }

    // Ask the runtime GUI for an NPC preview rectangle; a missing one is cached as MISSING_RECT.
    private RuntimeRect npcRenderRect() {
        this.ensureLayoutCacheCurrent();
        if (this.cachedNpcRenderRect != null) {
            // A cached MISSING_RECT becomes null for callers.
            return this.cachedNpcRenderRect == MISSING_RECT ? null : this.cachedNpcRenderRect;
        }
        RuntimeRect panel = this.panelRect();
        RuntimeRect custom = this.runtimeGui == null ? null : this.runtimeGui.npcRenderRect(this.mode, this.width, this.height, panel.x, panel.y, panel.w, panel.h);
        this.cachedNpcRenderRect = custom == null ? MISSING_RECT : this.cleanRect(custom, 32, 48);
        return this.cachedNpcRenderRect == MISSING_RECT ? null : this.cachedNpcRenderRect;
    }

    // Ask the runtime GUI where the current currency icon should be drawn.
    private RuntimeRect currencyIconRect() {
        this.ensureLayoutCacheCurrent();
        if (this.cachedCurrencyIconRect != null) {
            return this.cachedCurrencyIconRect == MISSING_RECT ? null : this.cachedCurrencyIconRect;
        }
        RuntimeRect panel = this.panelRect();
        RuntimeRect custom = this.runtimeGui == null ? null : this.runtimeGui.currencyIconRect(this.mode, this.width, this.height, panel.x, panel.y, panel.w, panel.h);
        this.cachedCurrencyIconRect = custom == null ? MISSING_RECT : this.cleanRect(custom, 16, 16);
        return this.cachedCurrencyIconRect == MISSING_RECT ? null : this.cachedCurrencyIconRect;
    }

    // Ask the runtime GUI where the current currency amount should be drawn.
    private RuntimeRect currencyDisplayRect() {
        this.ensureLayoutCacheCurrent();
        if (this.cachedCurrencyDisplayRect != null) {
            return this.cachedCurrencyDisplayRect == MISSING_RECT ? null : this.cachedCurrencyDisplayRect;
        }
        RuntimeRect panel = this.panelRect();
        RuntimeRect custom = this.runtimeGui == null ? null : this.runtimeGui.currencyDisplayRect(this.mode, this.width, this.height, panel.x, panel.y, panel.w, panel.h);
        // Stores the sentinel so a missing display rect is not requested again until the layout
        // cache resets.
        if (custom == null) {
            this.cachedCurrencyDisplayRect = MISSING_RECT;
            return null;
        }
        this.cachedCurrencyDisplayRect = this.cleanRect(custom, 96, 24);
        return this.cachedCurrencyDisplayRect;
    }

    private boolean npcRenderVisibleFromGui() {
        return this.runtimeGui != null && this.runtimeGui.hasNpcRender(this.mode);
    }

    private int buyControlsX(int left, int rowWidth) {
        int controlsW = 58 + 22 + 24;
        int actionX = this.buyActionButtonX(rowWidth);
        // The preferred x sits left of the price area. max is never below min, so the clamp range
        // is always valid and the text column keeps at least 132 px.
        int priceLeft = actionX - 8 - 104;
        int preferred = priceLeft - controlsW - 18;
        int min = this.buyTextX(left) + 132;
        int max = Math.max(min, actionX - controlsW - 100 - 26);
        return clamp(preferred, min, max);
    }

    private int itemSlotsRowInset() {
        return 4;
    }

    private int buyRowX() {
        return this.listLeft() + this.itemSlotsRowInset();
    }

    private int buyCheckboxX(int left) {
        return this.buyRowX() + 8;
    }

    private int buyItemIconX(int left) {
        return this.buyRowX() + 32;
    }

    private int buyTextX(int left) {
        return this.buyRowX() + 56;
    }

    private int buyPriceIconX(int left, int rowWidth) {
        // The price icon stays at least 220 px right of the text start, even if that pushes it
        // past the action button.
        return Math.max(this.buyTextX(left) + 220, this.buyActionButtonX(rowWidth) - 32 - 12);
    }

    private int buyActionButtonWidth(int rowWidth) {
        // Rows narrower than 420 get the smaller action button.
        return rowWidth < 420 ? 52 : 56;
    }

    private int buyActionButtonX(int rowWidth) {
        return this.buyRowX() + rowWidth - this.buyActionButtonWidth(rowWidth) - 6;
    }

    // Convert row-local product+control flow cells into absolute runtime rectangles.
    private ShopRowLayout shopRowLayout(int rowX, int rowY, int rowWidth, boolean reserveAction) {
        ShopRowFlow.Controls flow = this.buyControlFlow(rowWidth);
        int controlsY = this.rowControlsY(rowY, flow);
        int controlsX = this.rowControlsX(rowX, rowWidth, flow);
        ShopRowFlow.Cell q = flow.cells().get(0);
        ShopRowFlow.Cell p = flow.cells().get(1);
        // cachedProductRow must already be set. Inline rows give the info box the full row height;
        // otherwise it ends 6 px above the controls.
        RuntimeRect info = new RuntimeRect(rowX + 56, rowY + 4, this.flowTextWidth(), this.cachedProductRow.inline() ? this.rowHeight() - 8 : controlsY - rowY - 6);
        RuntimeRect quantity = new RuntimeRect(controlsX + q.x(), controlsY + q.y(), q.width(), q.height());
        RuntimeRect price = new RuntimeRect(controlsX + p.x(), controlsY + p.y(), p.width(), p.height());
        RuntimeRowMetrics metrics = this.runtimeGui == null ? null : this.runtimeGui.itemSlotsMetrics(this.mode);
        // Scaled metrics are bounded: buttons 18–24 px, a field of 0 when none is configured or at
        // least 24 px, and gaps 0–16 px. Without metrics the defaults are 20, 0 and 4.
        int buttonW = metrics == null ? 20 : Math.max(18, Math.min(24, this.scaledRowMetric(metrics.choiceWidth(), metrics, rowWidth)));
        int fieldW = metrics == null || metrics.choiceFieldWidth() <= 0
                ? 0 : Math.max(24, this.scaledRowMetric(metrics.choiceFieldWidth(), metrics, rowWidth));
        int gap = metrics == null ? 4 : clamp(this.scaledRowMetric(metrics.choiceGapX(), metrics, rowWidth), 0, 16);
        // The action rect has zero width at the row's right edge.
        return new ShopRowLayout(info, quantity, price, new RuntimeRect(rowX + rowWidth, controlsY, 0, 20), buttonW, fieldW, gap);
    }

    // Reuse row layouts between frames until the row origin, width or visible row count changes.
    private ShopRowLayout cachedBuyRowLayout(int visibleIndex, int rowX, int firstRowY, int rowWidth, int visibleRows) {
        int safeRows = Math.max(0, visibleRows);
        // Any change of origin, width or row count discards every cached layout.
        if (this.cachedBuyRowX != rowX || this.cachedBuyRowY != firstRowY
                || this.cachedBuyRowWidth != rowWidth || this.cachedBuyRowLayouts.length != safeRows) {
            this.cachedBuyRowX = rowX;
            this.cachedBuyRowY = firstRowY;
            this.cachedBuyRowWidth = rowWidth;
            this.cachedBuyRowLayouts = new ShopRowLayout[safeRows];
        }
        // An index past the end reuses the last slot.
        int index = clamp(visibleIndex, 0, Math.max(0, safeRows - 1));
        // With no visible rows, a layout is built each call and not cached.
        if (safeRows == 0) {
            return this.shopRowLayout(rowX, firstRowY, rowWidth, false);
        }
        ShopRowLayout cached = this.cachedBuyRowLayouts[index];
        if (cached == null) {
            cached = this.shopRowLayout(rowX, firstRowY + index * this.rowStride(), rowWidth, false);
            this.cachedBuyRowLayouts[index] = cached;
        }
        return cached;
    }

    // Only the 16x16 item icon is the product tooltip hover target.
    private boolean buyProductTooltipHovered(int mouseX, int mouseY, int iconX, int iconY) {
        return this.inside(mouseX, mouseY, iconX, iconY, 16, 16);
    }

    private int scaledRowMetric(int value, RuntimeRowMetrics metrics, int rowWidth) {
        if (metrics == null || metrics.sourceWidth() <= 0) {
            return value;
        }
        // Scales a metric by rowWidth/sourceWidth. For example, 20 at source 400 and row 300 gives
        // 15. Results never drop below 0, and a source width of 0 or less leaves the value
        // unscaled.
        return Math.max(0, (int) Math.round(value * ((double) rowWidth / (double) metrics.sourceWidth())));
    }

    private RuntimeRect rowQuantityMinusRect(ShopRowLayout layout) {
        return layout.quantityMinus;
    }

    private RuntimeRect rowQuantityPlusRect(ShopRowLayout layout) {
        return layout.quantityPlus;
    }

    private RuntimeRect rowQuantityFieldRect(ShopRowLayout layout) {
        return layout.quantityField;
    }

    /**
     * The key names the label's viewport state. Callers build it from the rect position, so two
     * labels drawn at the same spot share that state.
     */
    private void drawCompleteShopLabel(GuiGraphics graphics, Object key, String text, RuntimeRect rect,
                                       int color, float scale, boolean centered, boolean rightAligned) {
        ShopTextLayout.Flow flow = ShopTextLayout.flow(
                text,
                Math.max(1, rect.w - 10),
                scale,
                font::width);
        // The label is never taller than its rect or than its wrapped text, and it is at least 1
        // px tall. Any spare height is split to centre the label vertically.
        int height = Math.min(Math.max(1, rect.h), Math.max(1, flow.height()));
        int y = rect.y + Math.max(0, (rect.h - height) / 2);
        runtimeLabels.drawAligned(graphics, font, key,
                List.of(DochiGameEditorText.literal(LegacyTextFormatting.render(text))),
                rect.x, y, rect.w, height, color, centered, rightAligned, runtimeRenderProfile(), scale);
    }

    /**
     * A barter item selected in buy mode never gets the numismatics header. Otherwise the selected
     * item's payment decides, and with no selection the shop-wide payment decides.
     */
    private boolean numismaticsHeader() {
        JsonObject selected = "buy".equals(mode) ? selectedItemData() : null;
        if (selected != null && ShopBarterCosts.enabled(selected)) {
            return false;
        }
        ShopCurrencyResolver.Resolved payment = selected == null
                ? runtimeShopPayment
                : runtimeBuyItem(selected).payment();
        return payment != null && payment.kind() == ShopCurrencySpec.Kind.NUMISMATICS;
    }

    private void drawNumismaticsAmount(GuiGraphics graphics, String text, RuntimeRect rect, int color, int alignment) {
        NumismaticsMoneyUi.draw(graphics, font, text,
                rect.x + 4, rect.y + 2, Math.max(1, rect.w - 8), Math.max(1, rect.h - 4), color, alignment);
        NumismaticsMoneyUi.hover(moneyHover, rect.x, rect.y, rect.w, rect.h);
    }

    private void drawCenteredPriceText(GuiGraphics graphics, RuntimeRect priceRect, String text,
                                       ItemStack currencyStack, int color) {
        // When there is a currency icon, 22 px on the right is kept free for it. The 16 px item is
        // drawn 20 px in from the right edge and centred vertically.
        boolean hasIcon = currencyStack != null && !currencyStack.isEmpty();
        int iconWidth = hasIcon ? 22 : 0;
        RuntimeRect label = new RuntimeRect(
                priceRect.x + 4, priceRect.y + 3, Math.max(1, priceRect.w - 8 - iconWidth),
                Math.max(1, priceRect.h - 6));
        drawCompleteShopLabel(graphics, "price:" + priceRect.x + ":" + priceRect.y,
                text, label, color, 1.0f, true, false);
        if (hasIcon) {
            ItemRenderUtil.renderWithCount(graphics, font, currencyStack,
                    priceRect.x + priceRect.w - 20, priceRect.y + Math.max(0, (priceRect.h - 16) / 2));
        }
    }

    private void drawCenteredRuntimeText(GuiGraphics graphics, String text, RuntimeRect rect, int color) {
        drawCompleteShopLabel(graphics, "control:" + rect.x + ":" + rect.y, text,
                new RuntimeRect(rect.x + 3, rect.y + 3, Math.max(1, rect.w - 6), Math.max(1, rect.h - 6)),
                color, 1.0f, true, false);
    }

    /**
     * An existing edit box draws its own value, so the text fallback is drawn only when there is
     * no box. The fallback never shows less than 1.
     */
    private void drawCenteredFieldValue(GuiGraphics graphics, RuntimeRect rect, EditBox box, int fallback, int color) {
        if (box != null) {
            return;
        }
        drawCenteredRuntimeText(graphics, Integer.toString(Math.max(1, fallback)), rect, color);
    }
    private int flowRowWidth() { return Math.max(36, listWidth() - 32); }
    private int flowTextWidth() {
        // rowHeight() is called only for its side effect of filling cachedProductRow.
        if (cachedProductRow == null) rowHeight();
        return cachedProductRow.infoWidth();
    }
    private int rowControlsX(int rowX, int width, ShopRowFlow.Controls flow) {
        if (cachedProductRow == null) rowHeight();
        // Inline rows put the controls against the right edge with an 8 px margin. Stacked rows
        // indent them 8 px from the left.
        return rowX + (cachedProductRow.inline() ? width - flow.width() - 8 : 8);
    }
    private int rowControlsY(int rowY, ShopRowFlow.Controls flow) {
        // rowHeight() must run before cachedProductRow is read here.
        int pitch = rowHeight();
        return rowY + cachedProductRow.controlsY(pitch, flow.height());
    }
    private ShopRowFlow.Controls buyControlFlow(int width) {
        RuntimeRowMetrics m = runtimeGui == null ? null : runtimeGui.itemSlotsMetrics(mode);
        // With no metrics these fall back to fixed sizes. Otherwise each metric is scaled to the
        // row width and clamped, for example a button height of 18–28 px.
        int h = m == null ? 20 : clamp(scaledRowMetric(m.choiceHeight(), m, width), 18, 28);
        int gap = m == null ? 6 : clamp(scaledRowMetric(m.choiceStockPriceGapX(), m, width), 4, 16);
        int stockWidth = m == null ? 96 : Math.max(96, scaledRowMetric(m.choiceStockWidth(), m, width));
        if (m != null && m.choiceFieldWidth() > 0) {
            int button = clamp(scaledRowMetric(m.choiceWidth(), m, width), 18, 24);
            int field = Math.max(24, scaledRowMetric(m.choiceFieldWidth(), m, width));
            int innerGap = clamp(scaledRowMetric(m.choiceGapX(), m, width), 0, 16);
            // The stock column must fit minus, field and plus with their gaps. For example, button
            // 20, field 40 and gap 4 give 20*2+40+4*2 = 88, so the 96 px floor still wins.
            stockWidth = Math.max(stockWidth, button * 2 + field + innerGap * 2);
        }
        int priceWidth = m == null ? 72 : Math.max(60, scaledRowMetric(m.choicePriceWidth(), m, width));
        int priceHeight = h;
        for (JsonElement value : runtimeItems) {
            if (!value.isJsonObject()) continue;
            // The product uses long arithmetic so that a large price times 999999 cannot overflow
            // int.
            RuntimeBuyItem item = runtimeBuyItem(value.getAsJsonObject());
            // Measure a large total so the price column fits any purchased quantity.
            String amount = item.price() <= 0 ? shopText("free", "Free")
                    : Long.toString(item.price() * 999999L);
            priceHeight = Math.max(priceHeight, ShopTextLayout.flow(amount,
                    Math.max(1, priceWidth - 40), 1f, font::width).height() + 6);
        }
        return ShopRowFlow.controls(Math.max(1, width - 16), gap,
                new int[] { stockWidth, priceWidth }, new int[] { h, priceHeight });
    }
    private ShopRowFlow.Controls sellControlFlow(int width) {
        // Widths under 320 px use the narrow control set, and the gap between controls is never
        // below 3 px.
        return ShopRowFlow.controls(Math.max(1, width - 12), sellRowControlHeight(width),
                Math.max(3, sellRowControlGap(width < 320, width)),
                sellRowControlWidths(width < 320, width));
    }
    /**
     * The measured height is cached, but the returned value is always capped at the list height so
     * a single row can never overflow the list.
     */
    private int rowHeight() {
        if (cachedFlowRowHeight >= 0) {
            return Math.min(cachedFlowRowHeight, listHeight());
        }
        boolean sell = "sell".equals(mode);
        // Names are measured with a floor of 80 px, so short catalogs still get a usable name
        // column.
        int preferredNameWidth = 80;
        if (sell) {
            for (SellOfferRow row : sellOfferRows()) {
                preferredNameWidth = Math.max(preferredNameWidth,
                        font.width(row.name()));
            }
        } else {
            for (JsonElement value : runtimeItems) {
                if (!value.isJsonObject()) continue;
                preferredNameWidth = Math.max(preferredNameWidth, font.width(
                        runtimeBuyItem(value.getAsJsonObject()).name()));
            }
        }
        ShopRowFlow.Controls flow = sell
                ? sellControlFlow(flowRowWidth())
                : buyControlFlow(flowRowWidth());
        cachedProductRow = ShopRowFlow.product(flowRowWidth(),
                sell ? 32 : 56, preferredNameWidth, flow);
        int textHeight = 20;
        int width = cachedProductRow.infoWidth();
        if (sell) {
            for (SellOfferRow row : sellOfferRows()) {
                // Available rows are measured with a staged count of 999999, which reserves room
                // for the widest " / x<count>" suffix. Unavailable rows are measured with 0, which
                // adds no suffix.
                String detail = sellRowDetail(row, row.available() ? 999999 : 0);
                int detailHeight = runtimeShopPayment.kind() == ShopCurrencySpec.Kind.NUMISMATICS
                        && row.available() && row.price() > 0
                        ? NumismaticsMoneyUi.height(font, detail, width)
                        : ShopRowFlow.textHeight(detail, width, font::width);
                textHeight = Math.max(textHeight,
                        ShopRowFlow.textHeight(row.name(), width, font::width)
                                + detailHeight);
            }
        } else {
            for (JsonElement value : runtimeItems) {
                if (!value.isJsonObject()) continue;
                RuntimeBuyItem item = runtimeBuyItem(value.getAsJsonObject());
                // When a stock timer is shown, the stock line wraps in the width left beside it,
                // which is the timer width plus 4 px less than the info width.
                int timerGap = item.timerStyle() == null
                        ? 0 : stockTimerWidth(item.timerStyle()) + 4;
                textHeight = Math.max(textHeight,
                        ShopRowFlow.textHeight(item.name(), width, font::width)
                                + ShopRowFlow.textHeight(item.stockLine(), Math.max(1, width - timerGap), font::width));
            }
        }
        cachedFlowRowHeight = cachedProductRow.height(textHeight, flow.height());
        return Math.min(cachedFlowRowHeight, listHeight());
    }
    /**
     * Adds a 4 px gap between rows.
     */
    private int rowStride() { return rowHeight() + 4; }
    /**
     * Example with price 5, unit 2 and staged 3: the money text, then " / x2", then " / x3". With
     * staged 0 there is no trailing part.
     */
    private String sellRowDetail(SellOfferRow row, int staged) {
        String value = !row.available()
                ? shopText("not_in_inventory", "not in inventory")
                : row.price() <= 0 ? shopText("no_price", "no price")
                : runtimeMoneyText(row.price(), runtimeShopCurrencyName) + " / x" + row.unit();
        return value + (staged > 0 ? " / x" + staged : "");
    }
    /**
     * Returns the y just below the drawn detail, so the caller can stack further text under it.
     */
    private int drawSellMoneyDetail(GuiGraphics graphics, SellOfferRow row, int staged,
                                    int x, int y, int width, int color) {
        if (runtimeShopPayment.kind() == ShopCurrencySpec.Kind.NUMISMATICS
                && row.available() && row.price() > 0) {
            String text = sellRowDetail(row, staged);
            int height = NumismaticsMoneyUi.height(font, text, width);
            NumismaticsMoneyUi.draw(graphics, font, text, x, y, width, height, color, -1);
            NumismaticsMoneyUi.hover(moneyHover, x, y, width, height);
            return y + height;
        }
        return drawFlowText(graphics, sellRowDetail(row, staged), x, y, width, color);
    }
    /**
     * Each wrapped line advances y by 10 px, and the returned y is just below the last line.
     */
    private int drawFlowText(GuiGraphics graphics, String text, int x, int y, int width, int color) {
        for (String line : ShopRowFlow.wrap(text, width, font::width)) {
            graphics.drawString(font, line, x, y, color, false);
            y += 10;
        }
        return y;
    }
    /**
     * The +4 accounts for the last row having no trailing gap. For example, list height 116 and
     * row height 20 give stride 24, and 120/24 = 5 rows. The result is clamped to 1..32.
     */
    private int visibleRows() {
        return Math.max(1, Math.min(32, Math.max(1, (listHeight() + 4) / rowStride())));
    }
    /**
     * Returns 0 when every item fits, so the offset can only be 0.
     */
    private int maxScroll(int size) {
        return Math.max(0, size - visibleRows());
    }
    private int listTop() { return listY() - panelTop(); }
    private int listLeft() { return itemSlotsContentRect().x; }
    private int listY() { return itemSlotsContentRect().y; }
    private int listWidth() { return itemSlotsContentRect().w; }
    private int listHeight() { return itemSlotsContentRect().h; }
    private int inventoryTop() { return playerInventoryRect().y - panelTop(); }
    private int descriptionTop() { return itemDescriptionRect().y - panelTop(); }
    private int descriptionHeight() { return itemDescriptionRect().h; }
    private int descriptionLeft() { return itemDescriptionRect().x; }
    private int descriptionWidth() { return itemDescriptionRect().w; }
    /**
     * Width is kept for the scrollbar only when one is shown, meaning list mode with more items
     * than rows. Rows never get narrower than 36 px.
     */
    private int buyRowWidth(int totalItems) {
        RuntimeScrollbarStyle style = itemScrollbarStyle();
        int scrollbarInset = !pageMode() && totalItems > visibleRows()
                ? style.width() + style.rightInset() + 6 : 0;
        return Math.max(36, listWidth() - scrollbarInset - itemSlotsRowInset() * 2);
    }
    private int sellRowWidth(int totalItems) {
        RuntimeScrollbarStyle style = itemScrollbarStyle();
        // Sell rows always keep at least 8 px on the right, even when there is no scrollbar.
        int reserved = totalItems > visibleRows() && !pageMode()
                ? style.width() + style.rightInset() + 6 : 8;
        return Math.max(36, sellInventoryListWidth() - reserved);
    }
    private int sellInventoryListX() { return listLeft(); }
    private int sellInventoryListY() { return listY(); }
    private int sellInventoryListWidth() {
        if (runtimeGui != null) return listWidth();
        return Math.max(150, panelWidth() - 36);
    }
    private int sellSelectionListX() { return sellBasketRect().x; }
    private int sellSelectionListWidth() { return sellBasketRect().w; }
    private int sellInventoryListHeight() {
        if (runtimeGui != null) return listHeight();
        // Without a runtime GUI, the height is exactly the visible rows minus the last row's
        // trailing gap.
        return visibleRows() * rowStride() - 4;
    }
    private int sellSelectionListHeight() { return sellBasketRect().h; }
    /**
     * The result is cached in cachedSellBasketRect. A custom rect from the runtime GUI replaces
     * the default placement.
     */
    private RuntimeRect sellBasketRect() {
        ensureLayoutCacheCurrent();
        if (cachedSellBasketRect != null) return cachedSellBasketRect;
        RuntimeRect panel = panelRect();
        RuntimeRect custom = runtimeGui == null ? null
                : runtimeGui.sellBasketRect(mode, width, height, panel.x, panel.y, panel.w, panel.h);
        if (custom != null) {
            cachedSellBasketRect = cleanRect(custom, 120, 30);
            return cachedSellBasketRect;
        }
        // Without a custom layout the basket sits to the right of the inventory list.
        int x = sellInventoryListX() + sellInventoryListWidth() + 12;
        cachedSellBasketRect = new RuntimeRect(x, sellInventoryListY(),
                Math.max(150, panelWidth() - 36 - sellInventoryListWidth() - 12), sellInventoryListHeight());
        return cachedSellBasketRect;
    }
    private int maxSellScroll(int size) { return maxScroll(size); }
    /**
     * Returns the item's index in runtimeItems, not its position in the filtered list. Returns -1
     * for an empty or filtered-out catalog or a miss. Only rows that are currently visible are
     * tested.
     */
    private int rowIndexAt(double mouseX, double mouseY) {
        JsonArray items = runtimeItems;
        if (items.size() == 0) return -1;
        List<Integer> itemIndices = filteredBuyItemIndices(items);
        if (itemIndices.isEmpty()) return -1;
        int visible = visibleRows();
        int x = buyRowX();
        int y = listY();
        int w = buyRowWidth(itemIndices.size());
        int firstVisible = firstVisibleItemIndex(itemIndices.size());
        int visibleCount = Math.min(visible, Math.max(0, itemIndices.size() - firstVisible));
        for (int i = 0; i < visibleCount; i++) {
            int rowY = y + i * rowStride();
            if (inside(mouseX, mouseY, x, rowY, w, rowHeight())) {
                return itemIndices.get(firstVisible + i);
            }
        }
        return -1;
    }
    /**
     * Page mode has no scrollbar. Hits get 4 px of slop around the bar, which is wider than the 3
     * px hover slop used when drawing.
     */
    private boolean shopItemScrollbarContains(double mouseX, double mouseY) {
        int total = "sell".equals(mode) ? sellOfferRows().size() : filteredBuyItemIndices().size();
        int visible = visibleRows();
        if ("sell".equals(mode)) {
            if (pageMode()) return false;
            return shopItemScrollbarGeometry(sellInventoryListX(), sellInventoryListY(), sellInventoryListWidth(),
                    sellInventoryListHeight(), total, visible)
                    .contains(mouseX, mouseY, 4);
        }
        if (pageMode()) return false;
        return shopItemScrollbarGeometry(listLeft(), listY(), listWidth(), listHeight(), total, visible)
                .contains(mouseX, mouseY, 4);
    }
    private void updateShopItemScrollFromMouse(double mouseY) {
        int total = "sell".equals(mode) ? sellOfferRows().size() : filteredBuyItemIndices().size();
        int visible = visibleRows();
        int maxScroll = Math.max(0, total - visible);
        // When everything fits, the offset is reset and nothing is saved or rebuilt.
        if (maxScroll <= 0) {
            if ("sell".equals(mode)) sellScrollOffset = 0;
            else scrollOffset = 0;
            return;
        }
        int listX = "sell".equals(mode) ? sellInventoryListX() : listLeft();
        int listY = "sell".equals(mode) ? sellInventoryListY() : listY();
        int listW = "sell".equals(mode) ? sellInventoryListWidth() : listWidth();
        int listH = "sell".equals(mode) ? sellInventoryListHeight() : listHeight();
        int nextOffset = ShopScrollbarGeometry.offsetForMouse(
                shopItemScrollbarGeometry(listX, listY, listW, listH, total, visible),
                mouseY);
        if ("sell".equals(mode)) sellScrollOffset = clamp(nextOffset, 0, maxScroll);
        else scrollOffset = clamp(nextOffset, 0, maxScroll);
        // State is saved and buttons are rebuilt after every change, because button positions
        // follow the scroll offset.
        saveSessionState();
        rebuildShopButtons();
    }
    private RuntimeScrollbarStyle itemScrollbarStyle() {
        return runtimeGui == null
                ? RuntimeScrollbarStyle.defaults(false)
                : runtimeGui.scrollbar(mode, "item_slots", false);
    }
    private ShopScrollbarGeometry.Geometry shopItemScrollbarGeometry(int listX, int listY, int listWidth,
                                                                     int listHeight, int total, int visible) {
        RuntimeScrollbarStyle style = itemScrollbarStyle();
        int currentScroll = "sell".equals(mode) ? sellScrollOffset : scrollOffset;
        return ShopScrollbarGeometry.of(
                listX, listY, listWidth, listHeight, style.width(), style.rightInset(),
                style.minimumThumbHeight(), total, visible, currentScroll);
    }
    private void drawShopItemScrollbar(GuiGraphics graphics, int listX, int listY, int listWidth, int listHeight,
                                       int total, int visible, int mouseX, int mouseY) {
        RuntimeScrollbarStyle style = itemScrollbarStyle();
        ShopScrollbarGeometry.Geometry geometry = shopItemScrollbarGeometry(
                listX, listY, listWidth, listHeight, total, visible);
        if (!geometry.visible()) return;
        boolean hovered = geometry.contains(mouseX, mouseY, 3);
        int thumb = itemScrollbarDragging ? style.dragThumbArgb() : (hovered ? style.hoverThumbArgb() : style.thumbArgb());
        // A true result means the skin drew the scrollbar itself, so the plain fill fallback is
        // skipped.
        if (DrmUiSkinRenderer.drawScrollbar(graphics, runtimeRenderProfile(),
                geometry.trackX(), geometry.trackY(), geometry.trackW(), geometry.trackH(),
                geometry.thumbY(), geometry.thumbH(), true, itemScrollbarDragging || hovered)) return;
        graphics.fill(geometry.trackX(), geometry.trackY(), geometry.trackX() + geometry.trackW(),
                geometry.trackY() + geometry.trackH(), style.trackArgb());
        graphics.fill(geometry.trackX(), geometry.thumbY(), geometry.trackX() + geometry.trackW(),
                geometry.thumbY() + geometry.thumbH(), thumb);
    }
    private boolean itemDescriptionEnabled() {
        return runtimeItemDescriptionEnabled;
    }
    private boolean searchBarEnabled() {
        // With no runtime GUI, the flag alone decides. Otherwise the GUI must also offer a search
        // bar for the current mode.
        return runtimeSearchBarEnabled && (runtimeGui == null || runtimeGui.hasSearchBar(mode));
    }
    private boolean pageMode() { return "page".equals(runtimeItemListMode); }
    private int selectedBuyRowY() {
        List<Integer> itemIndices = filteredBuyItemIndices();
        int selectedFilteredIndex = itemIndices.indexOf(selectedItemIndex);
        int firstVisible = firstVisibleItemIndex(itemIndices.size());
        // Also covers a selection hidden by the filter: indexOf gives -1, which is below any first
        // visible index.
        if (selectedFilteredIndex < firstVisible || selectedFilteredIndex >= firstVisible + visibleRows()) {
            return -1;
        }
        return listY() + (selectedFilteredIndex - firstVisible) * rowStride();
    }
    private List<Integer> filteredBuyItemIndices() {
        return filteredBuyItemIndices(runtimeItems);
    }
    private int sellSelectedRowY(List<Integer> sellSlots) {
        int index = sellSlots.indexOf(selectedSellSlot);
        // Sell rows use sellScrollOffset directly as the first visible index.
        if (index < sellScrollOffset || index >= sellScrollOffset + visibleRows()) {
            return -1;
        }
        return listY() + (index - sellScrollOffset) * rowStride();
    }

    private static final int MIN_BUTTON_WIDTH = 40;
    private static final int MIN_BUTTON_HEIGHT = 20;

    private List<Integer> filteredBuyItemIndices(JsonArray items) {
        if (items == null) {
            return List.of();
        }
        String query = normalizedSearchQuery();
        // Results for the screen's own item list are cached per query.
        if (items == runtimeItems && query.equals(cachedFilteredBuyQuery)) {
            return cachedFilteredBuyIndices;
        }

        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // A blank query keeps every index, including elements that are not JSON objects. A
            // non-blank query skips those elements.
            if (query.isBlank()) {
                out.add(i);
                continue;
            }
            JsonElement element = items.get(i);
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            if (itemMatchesSearch(element.getAsJsonObject(), query)) {
                out.add(i);
            }
        }
        // The cached copy is immutable, so callers cannot change what later lookups with the same
        // query return.
        if (items == runtimeItems) {
            cachedFilteredBuyQuery = query;
            cachedFilteredBuyIndices = List.copyOf(out);
            return cachedFilteredBuyIndices;
        }
        return out;
    }

    private String normalizedSearchQuery() {
        // When the search bar is disabled the query is always empty, so leftover text in
        // searchQuery never filters the list.
        return searchBarEnabled() ? normalizeSearchText(searchQuery) : "";
    }

    private boolean itemMatchesSearch(JsonObject item, String query) {
        if (item == null || query == null || query.isBlank()) {
            return true;
        }
        return runtimeBuyItem(item).searchText().contains(query);
    }

    private static String normalizeSearchText(String value) {
        // Lowercasing with Locale.ROOT keeps matching independent of the player's locale, for
        // example the Turkish dotted and dotless i.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The two positions are derived from each other. Page mode sets scroll from the page: with 5
     * visible rows, page 2 gives scrollOffset 10. Scroll mode sets the page from the scroll:
     * offset 7 gives page 1.
     */
    private void normalizeBuyViewport(List<Integer> itemIndices) {
        int itemCount = itemIndices == null ? 0 : itemIndices.size();
        int visible = visibleRows();
        if (pageMode()) {
            pageIndex = clamp(pageIndex, 0, maxPageIndex(itemCount));
            scrollOffset = pageIndex * visible;
        } else {
            scrollOffset = clamp(scrollOffset, 0, maxScroll(itemCount));
            pageIndex = visible <= 0 ? 0 : scrollOffset / Math.max(1, visible);
        }
        // selectedItemIndex holds an index into the raw item array, not a position in the filtered
        // list. It is kept if it still passes the filter, otherwise it moves to the first visible
        // item, and it is -1 when nothing matches.
        if (itemCount <= 0) {
            selectedItemIndex = -1;
        } else {
            int firstVisible = firstVisibleItemIndex(itemCount);
            int selectedFilteredIndex = itemIndices.indexOf(selectedItemIndex);
            if (selectedFilteredIndex < 0) {
                selectedItemIndex = itemIndices.get(clamp(firstVisible, 0, itemCount - 1));
            }
        }
    }

    /**
     * This only realigns the sell page and scroll. The sell selection is left as it is.
     */
    private void normalizeSellViewport(List<SellOfferRow> rows) {
        int rowCount = rows == null ? 0 : rows.size();
        int visible = visibleRows();
        if (pageMode()) {
            pageIndex = clamp(pageIndex, 0, maxPageIndex(rowCount));
            sellScrollOffset = pageIndex * visible;
        } else {
            sellScrollOffset = clamp(sellScrollOffset, 0, maxSellScroll(rowCount));
            pageIndex = visible <= 0 ? 0 : sellScrollOffset / Math.max(1, visible);
        }
    }

    /**
     * Scroll mode clamps so the last screen is full: with 12 items and 5 rows the first visible
     * item is at most 7. Page mode does not, so page 2 starts at item 10.
     */
    private int firstVisibleItemIndex(int itemCount) {
        if (!pageMode()) {
            return clamp(scrollOffset, 0, Math.max(0, itemCount - visibleRows()));
        }
        return clamp(pageIndex, 0, maxPageIndex(itemCount)) * visibleRows();
    }

    private int firstVisibleSellRowIndex(int rowCount) {
        if (!pageMode()) {
            return clamp(sellScrollOffset, 0, Math.max(0, rowCount - visibleRows()));
        }
        return clamp(pageIndex, 0, maxPageIndex(rowCount)) * visibleRows();
    }

    /**
     * Pages are counted from zero. With 12 items and 5 rows, (12 - 1) / 5 = 2, giving pages 0 to
     * 2. An empty list still has page 0, and visible rows are floored at 1 to avoid dividing by
     * zero.
     */
    private int maxPageIndex(int itemCount) {
        int visible = Math.max(1, visibleRows());
        if (itemCount <= 0) {
            return 0;
        }
        return Math.max(0, (itemCount - 1) / visible);
    }

    /**
     * If the clamped target equals the current page, nothing is saved or rebuilt.
     */
    private void changePage(int delta) {
        if ("sell".equals(mode)) {
            List<SellOfferRow> rows = sellOfferRows();
            int next = clamp(pageIndex + delta, 0, maxPageIndex(rows.size()));
            if (next == pageIndex) {
                return;
            }
            pageIndex = next;
            sellScrollOffset = firstVisibleSellRowIndex(rows.size());
            normalizeSelectedSellOffer(rows);
            saveSessionState();
            this.rebuildShopButtons();
            return;
        }
        List<Integer> itemIndices = filteredBuyItemIndices();
        int next = clamp(pageIndex + delta, 0, maxPageIndex(itemIndices.size()));
        if (next == pageIndex) {
            return;
        }
        pageIndex = next;
        scrollOffset = firstVisibleItemIndex(itemIndices.size());
        // The page's first item becomes the selection. The clamp only matters for an empty list,
        // because maxPageIndex keeps the first index of the last page below the item count.
        selectedItemIndex = itemIndices.isEmpty() ? -1 : itemIndices.get(clamp(scrollOffset, 0, itemIndices.size() - 1));
        saveSessionState();
        this.rebuildShopButtons();
    }

    /**
     * The box shows a one-based page number and pageIndex is zero-based. The current page,
     * one-based, is the fallback for unparsable input. Unlike changePage, this always saves and
     * rebuilds, even when the page does not change.
     */
    private void commitPageBox() {
        if (pageBox == null) {
            return;
        }
        int parsed = parseInt(getBoxValue(pageBox), pageIndex + 1);
        if ("sell".equals(mode)) {
            List<SellOfferRow> rows = sellOfferRows();
            pageIndex = clamp(parsed - 1, 0, maxPageIndex(rows.size()));
            sellScrollOffset = firstVisibleSellRowIndex(rows.size());
            normalizeSelectedSellOffer(rows);
            saveSessionState();
            this.rebuildShopButtons();
            return;
        }
        List<Integer> itemIndices = filteredBuyItemIndices();
        pageIndex = clamp(parsed - 1, 0, maxPageIndex(itemIndices.size()));
        scrollOffset = firstVisibleItemIndex(itemIndices.size());
        selectedItemIndex = itemIndices.isEmpty() ? -1 : itemIndices.get(clamp(scrollOffset, 0, itemIndices.size() - 1));
        saveSessionState();
        this.rebuildShopButtons();
    }

    private void drawPageSelectorBackdrops(GuiGraphics graphics, int left, int top, int panelWidth, int panelHeight, int itemCount) {
        pushComponentLayer(graphics, "page_selector");
        try {
            RuntimeRect rect = pageSelectorRect(left, top, panelWidth, panelHeight);
            RuntimePagerParts parts = pageSelectorParts(rect);
            drawField(graphics, parts.fieldX(), parts.y(), parts.fieldW(), parts.h(), false, "page_selector");
        } finally {
            popComponentLayer(graphics);
        }
    }

    private void drawQuantitySelectorBackdrops(GuiGraphics graphics, int left, int top, int panelWidth, int panelHeight) {
        pushComponentLayer(graphics, "quantity_selector");
        try {
            RuntimeRect rect = quantitySelectorRect(left, top, panelWidth, panelHeight);
            RuntimePagerParts parts = quantitySelectorParts(rect);
            drawField(graphics, parts.fieldX(), parts.y(), parts.fieldW(), parts.h(), false, "quantity_selector");
        } finally {
            popComponentLayer(graphics);
        }
    }

    private RuntimePagerParts pageSelectorParts(RuntimeRect rect) {
        RuntimePagerMetrics metrics = runtimeGui == null ? null : runtimeGui.pageSelectorMetrics(mode);
        return pagerParts(rect, metrics);
    }

    private RuntimePagerParts quantitySelectorParts(RuntimeRect rect) {
        RuntimePagerMetrics metrics = runtimeGui == null ? null : runtimeGui.quantitySelectorMetrics(mode);
        return pagerParts(rect, metrics);
    }

    /**
     * The pager's height is at least 20. Metric widths are scaled by height / choiceHeight: with
     * the defaults and h = 20, the button is round(32 * 20 / 28) = 23, the gap is round(4 * 20 /
     * 28) = 3, and the field is 0.
     */
    private RuntimePagerParts pagerParts(RuntimeRect rect, RuntimePagerMetrics metrics) {
        int h = Math.max(20, rect.h);
        int metricW = metrics == null ? 32 : Math.max(1, metrics.choiceWidth());
        // The metric height is floored at 1 so the scale ratio never divides by zero.
        int metricH = metrics == null ? 28 : Math.max(1, metrics.choiceHeight());
        int gap = metrics == null ? 4 : Math.max(0, metrics.choiceGapX());
        int field = metrics == null ? 0 : Math.max(0, metrics.choiceFieldWidth());
        // Metrics are scaled by the ratio of the actual height to the metric height.
        ShopQuantityLayout.Parts parts = ShopQuantityLayout.fit(
                rect.w,
                (int) Math.round(metricW * ((double) h / metricH)),
                (int) Math.round(gap * ((double) h / metricH)),
                (int) Math.round(field * ((double) h / metricH))
        );
        return new RuntimePagerParts(
                rect.x, rect.y, parts.buttonWidth(), h,
                rect.x + parts.fieldOffset(), parts.fieldWidth(),
                rect.x + parts.plusOffset()
        );
    }

    /**
     * Once computed, the rect is returned for every later call and the arguments are ignored until
     * the cached value is cleared.
     */
    private RuntimeRect pageSelectorRect(int left, int top, int panelWidth, int panelHeight) {
        ensureLayoutCacheCurrent();
        if (cachedPageSelectorRect != null) {
            return cachedPageSelectorRect;
        }
        RuntimeRect custom = runtimeGui == null ? null : runtimeGui.pageSelectorRect(mode, this.width, this.height, left, top, panelWidth, panelHeight);
        if (custom != null) {
            // A custom rect is widened to at least 92 by 20 and then moved so it lies entirely on
            // screen.
            int w = Math.max(92, custom.w);
            int h = Math.max(20, custom.h);
            cachedPageSelectorRect = new RuntimeRect(
                    clamp(custom.x, 0, Math.max(0, this.width - w)),
                    clamp(custom.y, 0, Math.max(0, this.height - h)),
                    w,
                    h
            );
            return cachedPageSelectorRect;
        }
        // The default sits 58 pixels above the panel bottom, at least 18 pixels in from the
        // panel's left edge.
        cachedPageSelectorRect = new RuntimeRect(left + Math.max(18, panelWidth - 252), top + panelHeight - 58, 136, 20);
        return cachedPageSelectorRect;
    }

    private RuntimeRect quantitySelectorRect(int left, int top, int panelWidth, int panelHeight) {
        ensureLayoutCacheCurrent();
        if (cachedQuantitySelectorRect != null) {
            return cachedQuantitySelectorRect;
        }
        RuntimeRect custom = runtimeGui == null ? null : runtimeGui.quantitySelectorRect(mode, this.width, this.height, left, top, panelWidth, panelHeight);
        if (custom != null) {
            int w = Math.max(92, custom.w);
            int h = Math.max(20, custom.h);
            // A custom quantity rect gets the same minimum size but keeps its given position, with
            // no screen clamp.
            cachedQuantitySelectorRect = new RuntimeRect(custom.x, custom.y, w, h);
            return cachedQuantitySelectorRect;
        }
        cachedQuantitySelectorRect = new RuntimeRect(left + Math.max(18, panelWidth - 400), top + panelHeight - 58, 118, 20);
        return cachedQuantitySelectorRect;
    }

    private boolean quantitySelectorVisibleFromGui() {
        return runtimeGui != null && runtimeGui.hasQuantitySelector(mode);
    }

    /**
     * A rect exists only when the GUI defines one; without it this returns null.
     */
    private RuntimeRect buyButtonRect(int left, int top, int panelWidth, int panelHeight) {
        RuntimeRect custom = runtimeGui == null ? null : runtimeGui.buyButtonRect(mode, this.width, this.height, left, top, panelWidth, panelHeight);
        if (custom != null) {
            return cleanRect(custom, MIN_BUTTON_WIDTH, MIN_BUTTON_HEIGHT);
        }
        return null;
    }

    private RuntimeRect sellButtonRect(int left, int top, int panelWidth, int panelHeight) {
        RuntimeRect custom = runtimeGui == null ? null : runtimeGui.sellButtonRect(mode, this.width, this.height, left, top, panelWidth, panelHeight);
        if (custom != null) {
            return cleanRect(custom, MIN_BUTTON_WIDTH, MIN_BUTTON_HEIGHT);
        }
        return null;
    }

    private RuntimeRect closeButtonRect(int left, int top, int panelWidth, int panelHeight) {
        RuntimeRect custom = runtimeGui == null ? null : runtimeGui.closeButtonRect(mode, this.width, this.height, left, top, panelWidth, panelHeight);
        if (custom != null) {
            return cleanRect(custom, MIN_BUTTON_WIDTH, MIN_BUTTON_HEIGHT);
        }
        return null;
    }

    private RuntimeRect searchBarRect(int left, int top, int panelWidth, int panelHeight) {
        ensureLayoutCacheCurrent();
        if (cachedSearchBarRect != null) {
            return cachedSearchBarRect;
        }
        RuntimeRect custom = runtimeGui == null ? null : runtimeGui.searchBarRect(mode, this.width, this.height, left, top, panelWidth, panelHeight);
        // A custom search bar is at least 96 by 18 and is clamped to the screen.
        if (custom != null) {
            int w = Math.max(96, custom.w);
            int h = Math.max(18, custom.h);
            cachedSearchBarRect = new RuntimeRect(
                    clamp(custom.x, 0, Math.max(0, this.width - w)),
                    clamp(custom.y, 0, Math.max(0, this.height - h)),
                    w,
                    h
            );
            return cachedSearchBarRect;
        }
        cachedSearchBarRect = new RuntimeRect(left + Math.max(180, panelWidth - 226), top + 52, 180, 20);
        return cachedSearchBarRect;
    }

    private void drawSearchBar(GuiGraphics graphics, int left, int top, int panelWidth, int panelHeight) {
        pushComponentLayer(graphics, "search_bar");
        try {
            RuntimeRect rect = searchBarRect(left, top, panelWidth, panelHeight);
            drawField(graphics, rect.x, rect.y, rect.w, rect.h, false, "search_bar");
            // Placeholder text while the box is empty and not focused.
            if ((searchBox == null || !searchBoxFocused()) && searchQuery.isBlank()) {
                graphics.drawString(this.font, componentText("search_bar", "search", "Search"), rect.x + 8, rect.y + 6, 0xFF7F8A9A, false);
            }
        } finally {
            popComponentLayer(graphics);
        }
    }

    private ItemStack drawCurrencyHeaderComponent(GuiGraphics graphics, ItemStack currencyStack, long ownedCurrency, String currencyName, String currencyUnit, int mouseX, int mouseY, ItemStack tooltipStack) {
        RuntimeRect displayRect = currencyDisplayRect();
        if (displayRect != null) {
            return drawCurrencyDisplayComponent(graphics, displayRect, currencyStack, ownedCurrency, currencyName, currencyUnit, mouseX, mouseY, tooltipStack);
        }
        return drawCurrencyIconComponent(graphics, currencyStack, currencyUnit, mouseX, mouseY, tooltipStack);
    }

    private ItemStack drawCurrencyDisplayComponent(GuiGraphics graphics, RuntimeRect rect, ItemStack currencyStack, long ownedCurrency, String currencyName, String currencyUnit, int mouseX, int mouseY, ItemStack tooltipStack) {
        if (rect == null) {
            return tooltipStack;
        }
        // A buy-mode barter item replaces the currency header with its first cost item and the
        // number of material types.
        boolean barterHeader = "buy".equals(mode) && ShopBarterCosts.enabled(selectedItemData());
        int materialTypes = 0;
        if (barterHeader) {
            try {
                List<ShopBarterCosts.Cost> costs = ShopBarterCosts.read(selectedItemData());
                materialTypes = costs.size();
                // An empty cost list throws here after materialTypes has been set to 0. The catch
                // keeps the original stack and shows the invalid-payment name.
                currencyStack = ShopItemFactory.currencyStack(costs.get(0).item(), costs.get(0).nbt());
                currencyName = shopText("barter", "Item trade");
            } catch (RuntimeException invalid) {
                currencyName = shopText("invalid_currency", "Invalid payment");
            }
        }
        pushComponentLayer(graphics, "currency_display");
        try {
            drawField(graphics, rect.x, rect.y, rect.w, rect.h, false, "currency_display");
            RuntimeCurrencyDisplayStyle style = runtimeGui == null ? RuntimeCurrencyDisplayStyle.defaults() : runtimeGui.currencyDisplayStyle(mode);
            // The Numismatics presentation is used only when the header is not a barter header.
            boolean numismatics = !barterHeader && numismaticsHeader();

            // The icon is at least 8 pixels and at most the rect's smaller side minus 4. For a 100
            // by 24 rect with style size 16, the result is 16.
            int iconSize = clamp(style.iconSize(), 8, Math.max(8, Math.min(rect.w - 4, rect.h - 4)));
            // The icon offsets are clamped so the icon stays inside the rect horizontally and
            // vertically.
            int itemX = clamp(rect.x + 6 + style.iconOffsetX(), rect.x, Math.max(rect.x, rect.x + rect.w - iconSize));
            int itemY = clamp(rect.y + Math.max(2, (rect.h - iconSize) / 2) + style.iconOffsetY(), rect.y, Math.max(rect.y, rect.y + rect.h - iconSize));
            if (style.showIcon() && currencyStack != null && !currencyStack.isEmpty()) {
                if (numismatics) {
                    NumismaticsMoneyUi.icon(graphics, itemX, itemY, iconSize);
                } else {
                    ItemRenderUtil.renderScaled(graphics, currencyStack, itemX, itemY, iconSize);
                }
            } else if (style.showIcon() && "CB".equals(currencyUnit)) {
                int symbolX = itemX + Math.max(0, (iconSize - this.font.width("CB")) / 2);
                int symbolY = itemY + Math.max(0, (iconSize - 8) / 2);
                graphics.drawString(this.font, "CB", symbolX, symbolY, style.amountArgb(), false);
            }

            int textX = style.showIcon() ? itemX + iconSize + style.textGap() : rect.x + 6;
            int textRight = rect.x + rect.w - 6;
            int textW = Math.max(8, textRight - textX);
            String name = firstNonBlank(currencyName, componentText("currency_display", "currency", "Currency"));
            String amount = barterHeader ? shopText("barter_materials", "Materials") + " " + materialTypes : ownedAmountText(ownedCurrency, currencyUnit);
            List<Component> paragraphs = new ArrayList<>();
            // Numismatics headers drop the name line and draw only the amount, through the
            // complete shop label path.
            if (style.showName() && !numismatics) {
                paragraphs.add(DochiGameEditorText.color(DochiGameEditorText.literal(LegacyTextFormatting.render(name)), style.nameArgb()));
            }
            if (style.showAmount()) {
                paragraphs.add(DochiGameEditorText.color(DochiGameEditorText.literal(LegacyTextFormatting.render(amount)), style.amountArgb()));
            }
            if (numismatics) {
                if (style.showAmount()) {
                    drawCompleteShopLabel(graphics, "currency-display", amount,
                            new RuntimeRect(textX, rect.y + 4, textW, Math.max(1, rect.h - 8)),
                            style.amountArgb(), style.textScale(), false, false);
                }
            } else {
                runtimeLabels.drawAligned(graphics, this.font, "currency-display", paragraphs,
                        textX, rect.y + 4, textW, Math.max(1, rect.h - 8), style.amountArgb(),
                        false, false, runtimeRenderProfile(), style.textScale());
            }

        } finally {
            popComponentLayer(graphics);
        }
        if (numismaticsHeader()) {
            NumismaticsMoneyUi.hover(moneyHover, rect.x, rect.y, rect.w, rect.h);
        }
        return tooltipStack;
    }

    /**
     * The label key includes the position, so labels drawn at different positions have separate
     * keys.
     */
    private void drawAutoFittedShopText(GuiGraphics graphics, String text, int x, int y, int availableWidth, int availableHeight,
                                        int color, float preferredScale, boolean rightAligned) {
        drawCompleteShopLabel(graphics, "money:" + x + ":" + y, text,
                new RuntimeRect(x, y, availableWidth, availableHeight), color, preferredScale, false, rightAligned);
    }

    private ItemStack drawCurrencyIconComponent(GuiGraphics graphics, ItemStack currencyStack, String currencyUnit, int mouseX, int mouseY, ItemStack tooltipStack) {
        RuntimeRect rect = currencyIconRect();
        if (rect == null) {
            return tooltipStack;
        }
        boolean hasStack = currencyStack != null && !currencyStack.isEmpty();
        boolean cobbleDollars = "CB".equals(currencyUnit);
        // Nothing is drawn, not even the backdrop, when there is no stack and the unit is not
        // "CB".
        if (!hasStack && !cobbleDollars) {
            return tooltipStack;
        }
        pushComponentLayer(graphics, "currency_icon");
        try {
            drawField(graphics, rect.x, rect.y, rect.w, rect.h, false, "currency_icon");
            if (hasStack) {
                // The stack is drawn at least 16 pixels and centered with at least 2 pixels of
                // margin. The Numismatics icon is capped at 16.
                int size = Math.max(16, Math.min(rect.w - 8, rect.h - 8));
                int itemX = rect.x + Math.max(2, (rect.w - size) / 2);
                int itemY = rect.y + Math.max(2, (rect.h - size) / 2);
                if (numismaticsHeader()) {
                    NumismaticsMoneyUi.icon(graphics, itemX, itemY, Math.min(16, size));
                } else {
                    ItemRenderUtil.renderWithCount(graphics, this.font, currencyStack, itemX, itemY);
                }
            } else {
                int textX = rect.x + Math.max(2, (rect.w - this.font.width("CB")) / 2);
                int textY = rect.y + Math.max(5, (rect.h - 8) / 2);
                graphics.drawString(this.font, "CB", textX, textY, 0xFFA7FF70, false);
            }
        } finally {
            popComponentLayer(graphics);
        }
        if (numismaticsHeader()) {
            NumismaticsMoneyUi.hover(moneyHover, rect.x, rect.y, rect.w, rect.h);
        }
        return tooltipStack;
    }

    @Environment(EnvType.CLIENT)
    private record RuntimePagerMetrics(int choiceWidth, int choiceHeight, int choiceGapX, int choiceFieldWidth) {
    }

	/**
	 * Draws the buy or sell preview panel. Returns the item stack under the cursor so the caller
	 * can show its tooltip, or the incoming tooltipStack when no row icon is hovered.
	 */
	private ItemStack drawTransactionViewer(GuiGraphics graphics, int mouseX, int mouseY, ItemStack tooltipStack) {
		if (!transactionViewerVisibleFromGui()) return tooltipStack;
		RuntimeRect rect = transactionViewerRect();
		// A missing or empty rectangle draws nothing, and the caller's tooltip stack passes
		// through unchanged.
		if (rect == null || rect.w <= 0 || rect.h <= 0) return tooltipStack;
		TransactionSnapshot snapshot = currentTransactionSnapshot();
		List<TransactionLine> lines = snapshot.lines();
		TransactionTotal total = snapshot.total();
		pushComponentLayer(graphics, "transaction_viewer");
		try {
			drawField(graphics, rect.x, rect.y, rect.w, rect.h, total.warning(), "transaction_viewer");
			String title = "sell".equals(mode)
					? componentText("transaction_viewer", "transaction_sell", "Sell Preview")
					: componentText("transaction_viewer", "transaction_buy", "Buy Preview");
			int footerH = transactionViewerFooterHeight();
			int rowTop = transactionViewerRowTop(rect);
			int rowH = transactionViewerRowHeight();
			int viewportHeight = transactionViewerViewportHeight(rect);
			normalizeTransactionViewerViewport(transactionContentHeight(lines), viewportHeight);
			boolean paged = transactionViewerPageMode();
			int titleRight = rect.x + rect.w - 8;
			// Page controls share the title row only when the content overflows, so the title is
			// narrowed just in that case.
			if (paged && transactionContentHeight(lines) > viewportHeight && viewportHeight > 0) titleRight = Math.min(titleRight, transactionViewerPageLeftRect(rect).x - 6);
			drawCompleteShopLabel(graphics, "transaction-title", title, new RuntimeRect(rect.x + 8, rect.y + 5, Math.max(1, titleRight - rect.x - 8), Math.max(1, rowTop - rect.y - 8)), 0xFFF1F5F9, 1.0f, false, false);
			if (paged) drawTransactionViewerPageControls(graphics, rect, transactionContentHeight(lines), viewportHeight, mouseX, mouseY);
			if (lines.isEmpty()) {
				String empty = shopText("transaction_empty", "No transaction selected.");
				drawCompleteShopLabel(graphics, "transaction-empty", empty, new RuntimeRect(rect.x + 8, rowTop + 4, Math.max(1, rect.w - 16), Math.max(1, viewportHeight - 8)), 0xFFAEB7C5, 1.0f, false, false);
			} else {
				int offset = transactionViewerPixelOffset(transactionContentHeight(lines), viewportHeight);
				// The region set here is released in the finally block, so it is closed even if a
				// row throws while drawing.
				graphics.enableScissor(rect.x + 4, rowTop, rect.x + rect.w - 4, rowTop + viewportHeight);
				try {
					for (int sourceIndex = 0; sourceIndex < lines.size(); sourceIndex++) {
						TransactionLine line = lines.get(sourceIndex);
						int rowY = rowTop + sourceIndex * rowH - offset;
						// Rows wholly outside the viewport are skipped. For example, with rowTop
						// 40, rowH 24 and offset 30, row 0 lands at y 10 and ends at 34, so it is
						// not drawn.
						if (rowY + rowH <= rowTop || rowY >= rowTop + viewportHeight) continue;
						boolean hovered = inside(mouseX, mouseY, rect.x + 4, rowY, rect.w - 8, rowH - 2);
						int fill = hovered ? rowSelectedColor("transaction_viewer", 0xCC, 0x243650) : rowFillColor("transaction_viewer", 0xCC, 0x20242C);
						int border = line.warning() ? 0xFFFF6B6B : (hovered ? 0xFF9DC5FF : 0xFF3A3F4A);
						if (!GuiSpriteComponentSkin.drawListCard(graphics, runtimeStyleRenderProfile(componentStyle("transaction_viewer")), rect.x + 4, rowY, rect.w - 8, rowH - 2, false, hovered)) {
							graphics.fill(rect.x + 4, rowY, rect.x + rect.w - 4, rowY + rowH - 2, fill);
							graphics.renderOutline(rect.x + 4, rowY, rect.w - 8, rowH - 2, border);
						}
						if (line.stack() != null && !line.stack().isEmpty()) {
							ItemRenderUtil.renderWithCount(graphics, font, line.stack(), rect.x + 8, rowY + 3);
							if (inside(mouseX, mouseY, rect.x + 8, rowY + 3, 16, 16)) {
								tooltipStack = line.stack();
							}
						}
						int textX = rect.x + 30;
						int textWidth = Math.max(1, rect.w - 54);
						int detailY = drawFlowText(graphics, line.name(), textX, rowY + 3, textWidth, line.warning() ? 0xFFFFB070 : rowTextColor("transaction_viewer", 0xF1F5F9));
						int amountY = drawFlowText(graphics, line.detail(), textX, detailY, textWidth, rowSubtextColor("transaction_viewer", 0xAEB7C5));
						if (NumismaticsMoneyUi.currencyKey(line.currencyKey()) && line.amount() > 0L) {
							int amountH = Math.min(Math.max(1, rowY + rowH - amountY - 2), NumismaticsMoneyUi.height(font, line.amountText(), textWidth));
							NumismaticsMoneyUi.draw(graphics, font, line.amountText(), textX, amountY, textWidth, amountH, line.warning() ? 0xFFFF6B6B : rowPriceColor("transaction_viewer", 0xA7FF70), -1);
							// The hover band is clamped to the viewport, so a partly scrolled
							// amount only hovers where it is visible. Its height can reach zero or
							// below when the amount text lies outside the viewport.
							int hoverTop = Math.max(amountY, rowTop);
							int hoverBottom = Math.min(amountY + amountH, rowTop + viewportHeight);
							NumismaticsMoneyUi.hover(moneyHover, textX, hoverTop, textWidth, hoverBottom - hoverTop);
						} else {
							drawFlowText(graphics, line.amountText(), textX, amountY, textWidth, line.warning() ? 0xFFFF6B6B : rowPriceColor("transaction_viewer", 0xA7FF70));
						}
					}
				} finally {
					graphics.disableScissor();
				}
				// Paged mode uses the page controls drawn above instead of a scrollbar.
				if (!paged) drawTransactionViewerScrollbar(graphics, rect, transactionContentHeight(lines), viewportHeight, mouseX, mouseY);
			}
			int footerY = rect.y + rect.h - footerH;
			graphics.fill(rect.x + 6, footerY - 2, rect.x + rect.w - 6, footerY - 1, 0x553A3F4A);
			// The total label takes a third of the inner width. For example, w 240 gives (240 -
			// 24) / 3 = 72.
			int labelWidth = Math.max(1, (rect.w - 24) / 3);
			drawCompleteShopLabel(graphics, "transaction-total-label", total.label(), new RuntimeRect(rect.x + 8, footerY + 3, labelWidth, Math.max(1, footerH - 6)), 0xFFAEB7C5, 1.0f, false, false);
			int amountX = rect.x + 16 + labelWidth;
			// The coin-style total is used only when at least one positive line is a Numismatics
			// currency and every positive line is one. Zero-amount lines do not count either way.
			boolean numismaticsTotal = lines.stream().anyMatch(line -> NumismaticsMoneyUi.currencyKey(line.currencyKey()) && line.amount() > 0L)
					&& lines.stream().filter(line -> line.amount() > 0L).allMatch(line -> NumismaticsMoneyUi.currencyKey(line.currencyKey()));
			if (numismaticsTotal) {
				drawNumismaticsAmount(graphics, total.amountText(), new RuntimeRect(amountX, footerY + 2, Math.max(1, rect.x + rect.w - 8 - amountX), Math.max(1, footerH - 4)), total.warning() ? 0xFFFF6B6B : rowPriceColor("transaction_viewer", 0xA7FF70), 1);
			} else {
				drawAutoFittedShopText(graphics, total.amountText(), amountX, footerY + 4, Math.max(1, rect.x + rect.w - 8 - amountX), Math.max(1, footerH - 6), total.warning() ? 0xFFFF6B6B : rowPriceColor("transaction_viewer", 0xA7FF70), 1.0f, true);
			}
		} finally {
			popComponentLayer(graphics);
		}
		return tooltipStack;
	}


	/**
	 * Indices that are out of range or not JSON objects are skipped. The check covers the whole
	 * basket, so materials shared between products are counted together.
	 */
	private boolean barterBasketAffordable(List<Integer> indices, JsonArray items) {
		List<JsonObject> products = new ArrayList<>();
		List<Integer> quantities = new ArrayList<>();
		for (int index : indices) {
			if (index < 0 || index >= items.size() || !items.get(index).isJsonObject()) continue;
			JsonObject item = items.get(index).getAsJsonObject();
			products.add(item);
			quantities.add(buyTransactionQuantity(index));
		}
		return barterAffordable(products, quantities);
	}

	/**
	 * Barter costs and plain item-currency prices are merged into one cost list and planned
	 * against the inventory at once. Non-item currencies add no cost. A missing player, an amount
	 * beyond int range, or any runtime exception yields false.
	 */
	private boolean barterAffordable(List<JsonObject> products, List<Integer> quantities) {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null) return false;
		try {
			List<ShopBarterCosts.Cost> costs = new ArrayList<>();
			for (int i = 0; i < products.size(); i++) {
				JsonObject product = products.get(i);
				List<ShopBarterCosts.Cost> productCosts;
				if (ShopBarterCosts.enabled(product)) {
					productCosts = ShopBarterCosts.read(product);
				} else {
					ShopCurrencyResolver.Resolved payment = resolvedBuyCurrency(product);
					int price = Math.max(0, ShopDocument.intValue(product, "price", 0));
					productCosts = payment.valid()
							&& payment.kind() == ShopCurrencySpec.Kind.ITEM && price > 0
									? List.of(new ShopBarterCosts.Cost(payment.itemId(), payment.itemNbt(), price))
									: List.of();
				}
				for (ShopBarterCosts.Cost cost : productCosts) {
					long amount = cost.amount(quantities.get(i));
					// Cost amounts are ints, so a larger total counts as unaffordable rather than
					// being truncated.
					if (amount > Integer.MAX_VALUE) return false;
					costs.add(new ShopBarterCosts.Cost(cost.item(), cost.nbt(), (int) amount));
				}
			}
			return ShopBarterService.plan(player.getInventory().items, player.getInventory().offhand, costs,
					1, ItemStack.EMPTY, 0L) != null;
		} catch (RuntimeException invalid) {
			return false;
		}
	}

	/**
	 * Counts the player's matching items across both inventory lists. NBT must match only when the
	 * cost names a non-blank NBT.
	 */
	private long barterOwned(ShopBarterCosts.Cost cost) {
		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null) return 0L;
		ItemStack prototype = ShopItemFactory.currencyStack(cost.item(), cost.nbt());
		long count = 0L;
		for (ItemStack stack : player.getInventory().items) {
			if (ShopInventoryService.matchesItemCurrency(stack, prototype, !cost.nbt().isBlank())) count += stack.getCount();
		}
		for (ItemStack stack : player.getInventory().offhand) {
			if (ShopInventoryService.matchesItemCurrency(stack, prototype, !cost.nbt().isBlank())) count += stack.getCount();
		}
		return count;
	}

	private List<TransactionLine> buyTransactionLines() {
		List<TransactionLine> lines = new ArrayList<>();
		JsonArray items = runtimeItems;
		List<Integer> indices = new ArrayList<>();
		// With an empty basket the preview shows only the selected item. It shows nothing when no
		// item is selected (index below 0).
		if (buyBasket.isEmpty()) {
			if (selectedItemIndex >= 0) indices.add(selectedItemIndex);
		} else {
			indices.addAll(buyBasket);
		}
		// Totals are built across all indices first, so each line warns against the combined
		// demand for its currency. For example, prices 30 and 40 in one currency with 50 owned
		// make both lines warn.
		Map<String, Long> currencyTotals = buyTransactionCurrencyTotals(indices, items);
		for (int itemIndex : indices) {
			if (itemIndex < 0 || itemIndex >= items.size() || !items.get(itemIndex).isJsonObject()) continue;
			JsonObject item = items.get(itemIndex).getAsJsonObject();
			int quantity = buyTransactionQuantity(itemIndex);
			if (quantity <= 0) continue;
			if (ShopBarterCosts.enabled(item)) {
				runtimeBuyItem(item).stack();
				try {
					// Affordability is judged for the whole basket, so every material line of a
					// barter product shares the same warning.
					boolean affordable = barterBasketAffordable(indices, items);
					for (ShopBarterCosts.Cost cost : ShopBarterCosts.read(item)) {
						ItemStack material = ShopItemFactory.currencyStack(cost.item(), cost.nbt());
						String name = ShopItemFactory.displayName(material, cost.item());
						long amount = cost.amount(quantity);
						long owned = barterOwned(cost);
						lines.add(new TransactionLine(material, name,
								shopText("barter_owned", "Owned") + " " + fullAmount(owned) + " / "
										+ shopText("unit", "unit") + " x" + cost.count(),
								"x" + fullAmount(amount), cost.key(), name, amount, !affordable));
					}
					continue;
				} catch (RuntimeException invalid) {
					// A barter cost that fails to read becomes one warning line with amount 0,
					// which keeps it out of the totals.
					lines.add(new TransactionLine(ItemStack.EMPTY, shopText("invalid_currency", "Invalid payment"),
							"", "!", "", "", 0, true));
					continue;
				}
			}
			RuntimeBuyItem runtimeItem = runtimeBuyItem(item);
			ItemStack stack = runtimeItem.stack();
			// The received count is at least 1 per unit. For example, count 16 at quantity 3 gives
			// 48.
			int receiveCount = safeMultiply(Math.max(1, ShopDocument.intValue(item, "count", 1)), quantity);
			int price = Math.max(0, ShopDocument.intValue(item, "price", 0));
			long amount = safeMultiplyLong(price, quantity);
			ShopCurrencyResolver.Resolved payment = runtimeItem.payment();
			String currencyKey = payment.logicalKey();
			String currencyName = runtimeItem.paymentUnit();
			long owned = playerCurrencyAmount(payment);
			// Free items never warn. When the key is blank and absent from the totals, the line's
			// own amount is compared instead.
			boolean warning = price > 0 && (!payment.valid() || owned < currencyTotals.getOrDefault(currencyKey, amount));
			String detail = "x" + fullAmount(receiveCount) + " / " + shopText("unit_price", "unit") + " "
					+ runtimeMoneyText(price, currencyName);
			String amountText = price <= 0 ? shopText("free", "free") : runtimeMoneyText(amount, currencyName);
			lines.add(new TransactionLine(copyWithCount(stack, Math.max(1, receiveCount)), runtimeItem.name(), detail, amountText, currencyKey, currencyName, amount, warning));
		}
		return lines;
	}

	private Map<String, Long> buyTransactionCurrencyTotals(List<Integer> indices, JsonArray items) {
		Map<String, Long> totals = new HashMap<>();
		for (int itemIndex : indices) {
			if (itemIndex < 0 || itemIndex >= items.size() || !items.get(itemIndex).isJsonObject()) continue;
			JsonObject item = items.get(itemIndex).getAsJsonObject();
			// Barter products are left out here because their costs are checked by the barter
			// plan.
			if (ShopBarterCosts.enabled(item)) continue;
			int quantity = buyTransactionQuantity(itemIndex);
			int price = Math.max(0, ShopDocument.intValue(item, "price", 0));
			if (quantity <= 0 || price <= 0) continue;
			String currencyKey = resolvedBuyCurrency(item).logicalKey();
			if (currencyKey.isBlank()) continue;
			long amount = safeMultiplyLong(price, quantity);
			totals.put(currencyKey, safeAddLong(totals.getOrDefault(currencyKey, 0L), amount));
		}
		return totals;
	}

	private int buyTransactionQuantity(int itemIndex) {
		// The selected item's quantity comes from the input box, and other basket items default to
		// 1. Both are clamped.
		int quantity = itemIndex == selectedItemIndex ? quantityFromBox(false) : itemQuantities.getOrDefault(itemIndex, 1);
		return clampedBuyQuantity(itemIndex, quantity);
	}

	private TransactionTotal buyTransactionTotal(List<TransactionLine> lines) {
		if (lines.isEmpty()) return new TransactionTotal(shopText("pay", "Pay"), shopText("none", "None"), false);
		Map<String, Long> totals = new HashMap<>();
		Map<String, String> names = new HashMap<>();
		boolean warning = false;
		for (TransactionLine line : lines) {
			warning |= line.warning();
			// Barter lines carry a per-material key, so materials total separately from
			// currencies.
			if (line.amount() <= 0L || line.currencyKey() == null || line.currencyKey().isBlank()) continue;
			totals.put(line.currencyKey(), safeAddLong(totals.getOrDefault(line.currencyKey(), 0L), line.amount()));
			names.putIfAbsent(line.currencyKey(), line.currencyName());
		}
		// With no positive amounts, any warning means an invalid payment. Otherwise the purchase
		// is free.
		if (totals.isEmpty()) return new TransactionTotal(shopText("pay", "Pay"), warning ? shopText("invalid_currency", "invalid currency") : shopText("free", "free"), warning);
		if (totals.size() == 1) {
			Map.Entry<String, Long> entry = totals.entrySet().iterator().next();
			return new TransactionTotal(shopText("pay", "Pay"), runtimeMoneyText(entry.getValue(), names.get(entry.getKey())), warning);
		}
		// Several keys that all start with "item:" are shown as a material count. Any other mix is
		// shown as mixed currencies.
		boolean materials = totals.keySet().stream().allMatch(key -> key.startsWith("item:"));
		return new TransactionTotal(shopText("pay", "Pay"), materials
				? shopText("barter_materials", "Materials") + " " + totals.size()
				: shopText("mixed_currencies", "mixed currencies"), warning);
	}

	private List<TransactionLine> sellTransactionLines() {
		List<TransactionLine> lines = new ArrayList<>();
		ShopCurrencyResolver.Resolved payment = resolvedShopCurrency();
		String currencyKey = payment.logicalKey();
		String currencyName = runtimeShopCurrencyUnit;
		for (SellBasketEntry entry : sellBasket) {
			if (entry == null || entry.count() <= 0) continue;
			int unit = sellUnitCount(entry.sellItemIndex(), entry.stack());
			int price = sellPriceEach(entry);
			long amount = sellReceiveFor(entry);
			// A sell line warns when it has no price or the shop currency is invalid.
			boolean warning = price <= 0 || !payment.valid();
			String detail = "x" + fullAmount(entry.count()) + " / " + shopText("unit", "unit") + " x" + fullAmount(unit);
			String amountText = !payment.valid() ? shopText("invalid_currency", "invalid currency") : price <= 0 ? shopText("no_price", "no price") : runtimeMoneyText(amount, currencyName);
			ItemStack stack = copyWithCount(entry.stack(), entry.count());
			lines.add(new TransactionLine(stack, displayName(entry.stack(), ""), detail, amountText, currencyKey, currencyName, amount, warning));
		}
		return lines;
	}

	private TransactionTotal sellTransactionTotal(List<TransactionLine> lines) {
		if (lines.isEmpty()) return new TransactionTotal(shopText("receive", "receive"), shopText("none", "None"), false);
		long total = 0L;
		ShopCurrencyResolver.Resolved payment = resolvedShopCurrency();
		boolean warning = !payment.valid();
		String currencyName = runtimeShopCurrencyUnit;
		for (TransactionLine line : lines) {
			warning |= line.warning();
			// Warning lines are left out of the sum. Any warning replaces the shown total anyway,
			// with invalid currency taking precedence over a missing price.
			if (!line.warning()) total = safeAddLong(total, line.amount());
		}
		String amount = !payment.valid() ? shopText("invalid_currency", "invalid currency") : warning ? shopText("contains_no_sell_price", "contains item with no sell price") : runtimeMoneyText(total, currencyName);
		return new TransactionTotal(shopText("receive", "receive"), amount, warning);
	}

	private void drawNpcRender(GuiGraphics graphics, int mouseX, int mouseY) {
		RuntimeRect rect = npcRenderRect();
		if (rect == null) return;
		pushComponentLayer(graphics, "npc_render");
		try {
			drawField(graphics, rect.x, rect.y, rect.w, rect.h, false, "npc_render");
			LivingEntity entity = currentNpcEntity();
			if (entity == null) {
				String label = "NPC";
				graphics.drawString(font, label, rect.x + Math.max(4, (rect.w - font.width(label)) / 2), rect.y + Math.max(6, rect.h / 2 - 4), 0xFFAEB7C5, false);
				// The return inside try still pops the component layer through the finally block.
				return;
			}
			// Falls back to "idle" when no runtime GUI is present.
			renderEntityInElementBounds(graphics, rect.x + 4, rect.y + 4, rect.x + rect.w - 4, rect.y + rect.h - 4, mouseX, mouseY, entity, runtimeGui == null ? "idle" : runtimeGui.npcGeckoAnimation(mode));
		} finally {
			popComponentLayer(graphics);
		}
	}

	// The entity lookup is cached per level and game tick.
	private LivingEntity currentNpcEntity() {
		Minecraft minecraft = Minecraft.getInstance();
		// Clearing the cache here keeps an entity from a previous level from being returned later.
		if (minecraft == null || minecraft.level == null) {
			cachedNpcLevel = null;
			cachedNpcLookupTick = Long.MIN_VALUE;
			cachedNpcEntity = null;
			return null;
		}
		Object level = minecraft.level;
		long gameTick = minecraft.level.getGameTime();
		// The level is compared by identity, so switching levels misses the cache even at an equal
		// tick.
		if (cachedNpcLevel == level && cachedNpcLookupTick == gameTick) return cachedNpcEntity;
		Entity entity = minecraft.level.getEntity(entityId);
		cachedNpcLevel = level;
		cachedNpcLookupTick = gameTick;
		// A missing or non-living entity caches as null, so the lookup is not repeated within the
		// same tick.
		cachedNpcEntity = entity instanceof LivingEntity living ? living : null;
		return cachedNpcEntity;
	}

    /**
     * Draws the preview NPC clipped to the element rectangle. The bounds pushed before the try are
     * always released in the finally, including when the GeckoLib preview returns early.
     */
    private void renderEntityInElementBounds(GuiGraphics graphics, int x, int y, int right, int bottom, float mouseX, float mouseY, LivingEntity preview, String clip) {
        if (graphics == null || preview == null) {
            return;
        }
        int previewWidth = Math.max(1, right - x);
        int previewHeight = Math.max(1, bottom - y);
        float bbHeight = this.currentNpcBbHeight(preview);
        // Scale so the body plus 15% headroom fills the height, never above half the width.
        // Example: 100x150 box, height 1.8 gives 150 / 2.07 = 72 by height and 50 by width, so
        // scale 50. The 0.75 floor keeps very short entities from being scaled past 200 px per
        // block.
        int byHeight = Math.max(1, (int)((float)previewHeight / Math.max(0.75F, bbHeight * 1.15F)));
        int byWidth = Math.max(1, previewWidth / 2);
        int scale = Math.max(1, Math.min(byHeight, byWidth));
        int renderX = x + previewWidth / 2;
        int entityPixelHeight = Math.max(1, Math.round(bbHeight * (float)scale));
        // Centres the body vertically. With scale 50 and height 1.8 the body is 90 px, so the feet
        // sit 75 + 45 px below the top.
        int feetY = y + previewHeight / 2 + entityPixelHeight / 2;

        graphics.flush();
        graphics.enableScissor(x, y, right, bottom);
        try {
            NpcModelSettings settings = NpcModelClientState.settings(preview);
            if (settings != null && settings.usesGeckoLib()) {
                String safeClip = firstNonBlank(clip, settings.clip("idle"));
                NpcModelClientState.AnimationSignal activeSignal = NpcModelClientState.animation(preview.getId(), preview.tickCount);
                // A running GeckoLib animation overrides the requested clip, so the preview
                // matches what the entity is currently playing.
                if (activeSignal != null && "geckolib".equals(activeSignal.provider())) {
                    safeClip = activeSignal.clip();
                }
                float previewYaw = (float)Math.toDegrees(Math.atan(((float)renderX - mouseX) / 40.0F));
                if (GeckoLibCompat.renderPreview(graphics, settings, preview, "", x, y, previewWidth, previewHeight, safeClip, previewYaw)) {
                    return;
                }
            }
            renderEntityInInventory(graphics, renderX, feetY, scale, (float)renderX - mouseX, (float)(feetY - scale) - mouseY, preview);
        } finally {
            graphics.flush();
            graphics.disableScissor();
        }
    }

    /**
     * Height is cached per entity for one world tick. With no world the tick is Long.MIN_VALUE, so
     * the value holds until a different entity is passed.
     */
    private float currentNpcBbHeight(LivingEntity preview) {
        Minecraft client = Minecraft.getInstance();
        long tick = client != null && client.level != null ? client.level.getGameTime() : Long.MIN_VALUE;
        if (this.cachedNpcHeightEntity == preview && this.cachedNpcHeightTick == tick) {
            return this.cachedNpcHeight;
        }
        this.cachedNpcHeightEntity = preview;
        this.cachedNpcHeightTick = tick;
        this.cachedNpcHeight = entityBbHeight(preview);
        return this.cachedNpcHeight;
    }

    private static float entityBbHeight(LivingEntity preview) {
        // A null entity counts as 2.0 tall, and heights are floored at 0.5 so the scale divisor
        // stays reasonable.
        return preview == null ? 2.0F : Math.max(0.5F, preview.getBbHeight());
    }

    /**
     * Temporarily turns the live entity to face the viewer and follow the mouse. The finally
     * restores every rotation field so the entity is not left turned after drawing.
     */
    private static void renderEntityInInventory(GuiGraphics graphics, int x, int y, int size, float offsetX, float offsetY, LivingEntity preview) {
        float previousBodyYaw = preview.yBodyRot;
        float previousYaw = preview.getYRot();
        float previousPitch = preview.getXRot();
        float previousHeadYaw = preview.yHeadRot;
        float previousHeadYawPrevious = preview.yHeadRotO;
        // atan bounds the deltas to ±π/2 however far the mouse is. Body yaw therefore stays within
        // about 180 ± 31 degrees and head yaw within about 180 ± 63 degrees.
        float yawDelta = (float)Math.atan(offsetX / 40.0F);
        float pitchDelta = (float)Math.atan(offsetY / 40.0F);
        try {
            preview.yBodyRot = 180.0F + yawDelta * 20.0F;
            preview.setYRot(180.0F + yawDelta * 40.0F);
            preview.setXRot(-pitchDelta * 20.0F);
            // The previous head yaw is set equal to the current one so interpolation does not
            // blend from the old angle.
            preview.yHeadRot = preview.getYRot();
            preview.yHeadRotO = preview.yHeadRot;
            Quaternionf basePose = new Quaternionf().rotationZ((float)Math.PI);
            Quaternionf cameraOrientation = new Quaternionf().rotationX(pitchDelta * 20.0F * ((float)Math.PI / 180F));
            basePose.mul(cameraOrientation);
            Vector3f translation = new Vector3f(0.0F, preview.getBbHeight() / 2.0F, 0.0F);
            InventoryScreen.renderEntityInInventory(graphics, x, y, size, translation, basePose, cameraOrientation, preview);
        } finally {
            preview.yBodyRot = previousBodyYaw;
            preview.setYRot(previousYaw);
            preview.setXRot(previousPitch);
            preview.yHeadRot = previousHeadYaw;
            preview.yHeadRotO = previousHeadYawPrevious;
        }
    }

    private int selectedQuantity() {
        int max = quantityMaxForMode();
        int min = max <= 0 ? 0 : 1;
        // The lower bound is 0 only when nothing can be bought, otherwise 1. Math.max(min, max)
        // keeps the upper bound from falling below the lower one.
        return clamp(itemQuantities.getOrDefault(quantityKey(), min == 0 ? 0 : 1), min, Math.max(min, max));
    }

    private int quantityFromBox(boolean showFeedback) {
        int fallback = selectedQuantity();
        EditBox activeBox = activeQuantityBox();
        String raw = activeBox == null ? "" : getBoxValue(activeBox).trim();
        // Blank or non-numeric text falls back to the stored quantity rather than to zero.
        int value = fallback;
        if (!raw.isBlank()) {
            try {
                value = Integer.parseInt(raw);
            } catch (NumberFormatException ignored) {
                value = fallback;
            }
        }
        int max = quantityMaxForMode();
        int min = max <= 0 ? 0 : 1;
        value = clamp(value, min, Math.max(min, max));
        if ("sell".equals(mode)) {
            value = normalizeSellCount(selectedSellItemIndex, inventoryStackAt(selectedSellSlot), value);
        }
        // Only writes back when asked to or when the user typed something. A box cleared mid-edit
        // is not refilled under the cursor.
        if (showFeedback || !raw.isBlank()) {
            int key = quantityKey();
            // The MIN_VALUE default forces the first write. Later writes happen only on change, so
            // the transaction cache is not invalidated every frame.
            if (itemQuantities.getOrDefault(key, Integer.MIN_VALUE) != value) {
                itemQuantities.put(key, value);
                invalidateTransactionCache();
            }
            if (activeBox != null) {
                String normalized = Integer.toString(value);
                // Rewrites the text only when it differs, for example "007" becomes "7", or an
                // over-limit entry becomes the clamped maximum.
                if (!normalized.equals(raw)) {
                    setBoxValue(activeBox, normalized);
                }
            }
        }
        return value;
    }

    private int quantityMaxForMode() {
        if (!"sell".equals(mode)) {
            return buyQuantityMax(selectedItemIndex);
        }
        ItemStack stack = inventoryStackAt(selectedSellSlot);
        if (stack.isEmpty()) {
            // In sell mode an empty slot still allows 1, so the lower bound stays 1.
            return 1;
        }
        return Math.max(1, maxSellableCount(selectedSellItemIndex, stack));
    }

    private int buyQuantityMax(int index) {
        JsonArray entries = runtimeItems;
        if (index < 0 || index >= entries.size() || !entries.get(index).isJsonObject()) {
            return 0;
        }
        JsonObject item = entries.get(index).getAsJsonObject();
        int limit = ShopDocument.intValue(item, "stock", -1);
        // Missing or negative stock means unlimited and is capped at 999999. A stock of 0 gives 0,
        // which disables buying.
        return limit < 0 ? 999999 : Math.max(0, limit);
    }

    private int clampedBuyQuantity(int itemIndex, int requested) {
        int max = buyQuantityMax(itemIndex);
        if (max <= 0) {
            return 0;
        }
        return clamp(requested, 1, max);
    }

    private int quantityKey() {
        // Sell keys start at -100000 so they never meet the non-negative buy indices. Example:
        // sell item 2, slot 5 gives -100000 - 2000 - 5 = -102005. Keys stay distinct only while
        // the slot is below 1000.
        return "sell".equals(mode) ? -100000 - Math.max(0, selectedSellItemIndex) * 1000 - Math.max(0, selectedSellSlot) : selectedItemIndex;
    }

    private void commitQuantityBox() {
        if (activeQuantityBox() != null) {
            this.quantityFromBox(true);
        }
    }

    private void syncQuantityBoxDuringEdit() {
        EditBox activeBox = activeQuantityBox();
        String raw = activeBox == null ? "" : getBoxValue(activeBox).trim();
        // A blank box is left alone while typing, so the user can clear it and type a new number.
        if (raw.isBlank()) {
            return;
        }
        this.quantityFromBox(false);
    }

    private void commitSellRowQuantityBox(boolean rebuild) {
        if (sellRowQuantityBox == null || sellRowQuantitySellItemIndex < 0 || sellRowQuantitySourceSlot < 0) {
            return;
        }
        int fallback = Math.max(1, this.stagedCountForOfferSource(sellRowQuantitySellItemIndex, sellRowQuantitySourceSlot));
        String raw = getBoxValue(sellRowQuantityBox).trim();
        int requested = fallback;
        if (!raw.isBlank()) {
            try {
                requested = Integer.parseInt(raw);
            } catch (NumberFormatException ignored) {
                requested = fallback;
            }
        }
        ItemStack stack = inventoryStackAt(sellRowQuantitySourceSlot);
        // The limit for this row is what the slot can sell minus what other offers already staged
        // from the same slot, never below 1. Example: 64 sellable and 40 staged elsewhere leaves
        // 24.
        int remaining = stack.isEmpty()
                ? fallback
                : Math.max(1, maxSellableCount(sellRowQuantitySellItemIndex, stack) - stagedCountFromSourceExceptOffer(sellRowQuantitySourceSlot, sellRowQuantitySellItemIndex));
        int resolved = stack.isEmpty() ? clamp(requested, 1, remaining) : normalizeSellCount(sellRowQuantitySellItemIndex, stack, clamp(requested, 1, remaining));
        setBoxValue(sellRowQuantityBox, Integer.toString(resolved));
        this.setStagedCountForOfferSource(sellRowQuantitySellItemIndex, sellRowQuantitySourceSlot, resolved, rebuild);
    }

    private void syncSellRowQuantityBoxDuringEdit(boolean rebuild) {
        if (sellRowQuantityBox == null || sellRowQuantitySellItemIndex < 0 || sellRowQuantitySourceSlot < 0) {
            return;
        }
        String raw = getBoxValue(sellRowQuantityBox).trim();
        if (raw.isBlank()) {
            return;
        }
        // Commits only non-blank text, for the same reason as the main quantity box.
        this.commitSellRowQuantityBox(rebuild);
    }

    private boolean quantityBoxFocused() {
        GuiEventListener focused = this.focusedWidget();
        if (this.quantityBox != null && focused == this.quantityBox) {
            return true;
        }
        for (EditBox rowBox : this.quantityBoxes) {
            if (rowBox != null && focused == rowBox) {
                return true;
            }
        }
        return false;
    }

    private boolean sellRowQuantityBoxFocused() {
        return this.sellRowQuantityBox != null && this.focusedWidget() == this.sellRowQuantityBox;
    }

    private EditBox activeQuantityBox() {
        GuiEventListener focused = this.focusedWidget();
        for (EditBox rowBox : this.quantityBoxes) {
            if (rowBox != null && focused == rowBox) {
                return rowBox;
            }
        }
        // Falls back to the main box even when it is not focused, so commits and summaries read it
        // by default.
        return this.quantityBox;
    }

    private boolean pageBoxFocused() {
        return this.pageBox != null && this.focusedWidget() == this.pageBox;
    }

    private boolean searchBoxFocused() {
        return this.searchBox != null && this.focusedWidget() == this.searchBox;
    }

    private void applySearchBoxChange() {
        String next = this.searchBox == null ? "" : getBoxValue(this.searchBox);
        if (next == null) {
            next = "";
        }
        // Unchanged text returns early, which avoids rebuilding the buttons on every keystroke
        // event.
        if (next.equals(this.searchQuery)) {
            return;
        }
        this.searchQuery = next;
        // The filtered list changes length, so all scroll and page positions restart at the top.
        this.scrollOffset = 0;
        this.sellScrollOffset = 0;
        this.pageIndex = 0;
        this.saveSessionState();
        this.rebuildShopButtons();
        if (this.searchBox != null) {
            // Focus is put back on the search box so typing continues after the buttons are
            // rebuilt.
            this.invokeFocus(this.searchBox);
        }
    }

    private JsonObject selectedItemData() {
        JsonArray entries = this.runtimeItems;
        if (entries.size() == 0 || this.selectedItemIndex < 0 || this.selectedItemIndex >= entries.size()
                || !entries.get(this.selectedItemIndex).isJsonObject()) {
            return null;
        }
        return entries.get(this.selectedItemIndex).getAsJsonObject();
    }

    private SelectedItem selectedItem() {
        JsonObject item = this.selectedItemData();
        if (item == null) {
            // With no selection the item is not marked insufficient, so the warning colours stay
            // off.
            return new SelectedItem(shopText("none", "None"), shopText("select_item_first", "Select an item first."), false);
        }
        if (ShopBarterCosts.enabled(item)) {
            StringBuilder summary = new StringBuilder(shopText("barter", "Item trade"));
            // Barter summaries are not cached. Any failure reading the costs shows the
            // invalid-payment text and marks the item insufficient.
            try {
                for (ShopBarterCosts.Cost cost : ShopBarterCosts.read(item)) {
                    ItemStack required = ShopItemFactory.currencyStack(cost.item(), cost.nbt());
                    summary.append(" / ")
                            .append(ShopItemFactory.displayName(required, cost.item()))
                            .append(" x")
                            .append(fullAmount(cost.amount(this.quantityFromBox(false))));
                }
                return new SelectedItem(this.runtimeBuyItem(item).name(), summary.toString(), !barterAffordable(List.of(item), List.of(this.quantityFromBox(false))));
            } catch (RuntimeException error) {
                return new SelectedItem(this.runtimeBuyItem(item).name(), shopText("invalid_currency", "Invalid payment"), true);
            }
        }
        // Runs before cachedTransactionFingerprint is read below.
        this.currentTransactionSnapshot();
        RuntimeBuyItem model = this.runtimeBuyItem(item);
        String name = model.name();
        int quantity = this.quantityFromBox(false);
        int count = Math.max(1, ShopDocument.intValue(item, "count", 1));
        int price = Math.max(0, ShopDocument.intValue(item, "price", 0));
        long total = safeMultiplyLong(price, quantity);
        ShopCurrencyResolver.Resolved currency = model.payment();
        long ownedMinor = playerCurrencyAmount(currency);
        // When the item is in the basket, affordability is checked against the whole basket total
        // for that currency instead of this line alone.
        long selectedTotal = this.buyBasket.contains(this.selectedItemIndex) ? this.selectedBuyTotal(currency.logicalKey()) : total;
        long fingerprint = this.cachedTransactionFingerprint;
        // The fingerprint mixes every input of the summary. The cached entry is reused only if all
        // of them and the index match.
        fingerprint = mixFingerprint(fingerprint, this.selectedItemIndex);
        fingerprint = mixFingerprint(fingerprint, quantity);
        fingerprint = mixFingerprint(fingerprint, count);
        fingerprint = mixFingerprint(fingerprint, price);
        fingerprint = mixFingerprint(fingerprint, currency.logicalKey().hashCode());
        fingerprint = mixFingerprint(fingerprint, currency.valid() ? 1L : 0L);
        fingerprint = mixFingerprint(fingerprint, ownedMinor);
        fingerprint = mixFingerprint(fingerprint, selectedTotal);
        if (this.cachedSelectedItem != null && this.cachedSelectedItemFingerprint == fingerprint && this.cachedSelectedItemIndex == this.selectedItemIndex) {
            return this.cachedSelectedItem;
        }
        long affordabilityTotal = selectedTotal;
        // Free items are always affordable. Otherwise the currency must be valid and the amount
        // owned must cover the total.
        boolean enough = price <= 0 || currency.valid() && ownedMinor >= affordabilityTotal;
        String unit = model.paymentUnit();
        String ownedText = ownedAmountText(ownedMinor, unit);
        StringBuilder summary = new StringBuilder();
        // The amount received is count times quantity, for example 16 x 3 = 48.
        summary.append(shopText("receive", "receive")).append(" x").append(fullAmount(safeMultiply(count, quantity)));
        if (price <= 0) {
            summary.append(" / ").append(shopText("free", "free"));
            summary.append(" / ").append(shopText("owned", "owned")).append(" ").append(fullAmount(ownedMinor));
        } else {
            summary.append(" / ").append(shopText("price", "price")).append(" ").append(fullAmount(total)).append(" ").append(unit);
            summary.append(" / ").append(shopText("owned", "owned")).append(" ").append(ownedText);
        }
        this.cachedSelectedItemFingerprint = fingerprint;
        this.cachedSelectedItemIndex = this.selectedItemIndex;
        this.cachedSelectedItem = new SelectedItem(name, summary.toString(), !enough);
        return this.cachedSelectedItem;
    }

    private String selectedItemDescription() {
        JsonObject item = this.selectedItemData();
        if (item == null) {
            return "";
        }
        return this.runtimeBuyItem(item).description();
    }

    private void drawSelectedItemDescription(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY) {
        // Areas smaller than 80x24 are skipped entirely.
        if (h < 24 || w < 80) {
            return;
        }
        this.pushComponentLayer(graphics, "item_description");
        try {
            SelectedItem selected = this.selectedItem();
            String description = this.selectedItemDescription();
            String shownDescription = description;
            this.drawField(graphics, x, y, w, h, selected.insufficient() && shownDescription.isBlank(), "item_description");
            // The viewport is keyed by "buy:" plus the index, which keeps its state separate from
            // the sell view.
            this.descriptionViewport.draw(
                    graphics,
                    this.font,
                    "buy:" + this.selectedItemIndex,
                    this.selectedItemData(),
                    selected.name(),
                    firstNonBlank(shownDescription, shopText("select_item_note", "Select a shop item to read its note.")),
                    x,
                    y,
                    w,
                    h,
                    selected.insufficient() ? -20368 : -920071,
                    selected.insufficient() && shownDescription.isBlank() ? -38037 : -5326907,
                    this.runtimeRenderProfile(),
                    mouseX,
                    mouseY
            );
        } finally {
            this.popComponentLayer(graphics);
        }
    }

    private String selectedSellItemDescription(List<SellOfferRow> rows) {
        SellOfferRow row = this.selectedSellOfferRow(rows);
        if (row == null || row.data() == null) {
            return "";
        }
        JsonObject data = row.data();
        // "description" wins over "text". The text is translated when flagged or when it looks
        // like a key. Failing both, "descriptionKey" is translated, falling back to empty.
        String direct = firstNonBlank(ShopDocument.string(data, "description", ""), ShopDocument.string(data, "text", ""));
        if (!direct.isBlank()) {
            return DochiGameEditorText.translateIfKey(direct,
                    ShopDocument.boolValue(data, "descriptionTranslationKey", false) || DochiGameEditorText.looksLikeTranslationKey(direct));
        }
        return DochiGameEditorText.translateOrFallback(ShopDocument.string(data, "descriptionKey", ""), "");
    }

    private void drawSelectedSellItemDescription(GuiGraphics graphics, int x, int y, int w, int h, List<SellOfferRow> rows, int mouseX, int mouseY) {
        if (h < 24 || w < 80) {
            return;
        }
        this.pushComponentLayer(graphics, "item_description");
        try {
            SelectedItem selected = this.selectedSellItem();
            String description = this.selectedSellItemDescription(rows);
            this.drawField(graphics, x, y, w, h, selected.insufficient() && description.isBlank(), "item_description");
            SellOfferRow selectedRow = this.selectedSellOfferRow(rows);
            JsonObject descriptionSource = selectedRow == null ? null : selectedRow.data();
            this.descriptionViewport.draw(
                    graphics,
                    this.font,
                    "sell:" + this.selectedSellItemIndex,
                    descriptionSource,
                    selected.name(),
                    firstNonBlank(description, shopText("select_item_note", "Select a shop item to read its note.")),
                    x,
                    y,
                    w,
                    h,
                    selected.insufficient() ? -20368 : -920071,
                    selected.insufficient() && description.isBlank() ? -38037 : -5326907,
                    this.runtimeRenderProfile(),
                    mouseX,
                    mouseY
            );
        } finally {
            this.popComponentLayer(graphics);
        }
    }

    private SelectedItem selectedSellItem() {
        ItemStack stack = inventoryStackAt(this.selectedSellSlot);
        if (stack.isEmpty()) {
            // An empty slot is marked insufficient so the field shows the warning state.
            return new SelectedItem(shopText("none", "None"), shopText("choose_inventory_item", "Choose an inventory item."), true);
        }
        int count = this.quantityFromBox(false);
        int unitPrice = this.sellPriceEach(this.selectedSellItemIndex, stack);
        int unit = this.sellUnitCount(this.selectedSellItemIndex, stack);
        String name = displayName(stack, "");
        if (unitPrice <= 0) {
            return new SelectedItem(name, shopText("no_sell_price", "no sell price"), true);
        }
        // Only whole units are paid, with at least one. Example: count 10 with unit 4 pays 2 x
        // unitPrice.
        int sets = Math.max(1, count / unit);
        long price = safeMultiplyLong(unitPrice, sets);
        return new SelectedItem(name, "x" + fullAmount(count) + " / " + shopText("receive", "receive") + " " + fullAmount(price), false);
    }

    private RuntimeShopStyle runtimeStyle(String elementId) {
        return this.runtimeGui == null ? null : this.runtimeGui.style(this.mode, elementId);
    }

    private int rowFillColor(String elementId, int fallbackAlpha, int fallbackRgb) {
        RuntimeShopStyle style = this.runtimeStyle(elementId);
        // Without a style, alpha is clamped to 0–255 and placed in the top byte, so 300 becomes
        // 255.
        return style == null ? (clamp(fallbackAlpha, 0, 255) << 24) | fallbackRgb : style.rowFillArgb(fallbackAlpha, fallbackRgb);
    }

    private int rowSelectedColor(String elementId, int fallbackAlpha, int fallbackRgb) {
        RuntimeShopStyle style = this.runtimeStyle(elementId);
        return style == null ? (clamp(fallbackAlpha, 0, 255) << 24) | fallbackRgb : style.rowSelectedArgb(fallbackAlpha, fallbackRgb);
    }

    private int rowTextColor(String elementId, int fallbackRgb) {
        RuntimeShopStyle style = this.runtimeStyle(elementId);
        // Text colours without a style are forced fully opaque.
        return style == null ? 0xFF000000 | fallbackRgb : style.rowTextArgb(fallbackRgb);
    }

    private int rowSubtextColor(String elementId, int fallbackRgb) {
        RuntimeShopStyle style = this.runtimeStyle(elementId);
        return style == null ? 0xFF000000 | fallbackRgb : style.rowSubtextArgb(fallbackRgb);
    }

    private int rowPriceColor(String elementId, int fallbackRgb) {
        RuntimeShopStyle style = this.runtimeStyle(elementId);
        return style == null ? 0xFF000000 | fallbackRgb : style.rowPriceArgb(fallbackRgb);
    }

    private int quantityTextColor(String elementId) {
        RuntimeShopStyle style = this.runtimeStyle(elementId);
        return style == null ? -2564632 : style.quantityTextArgb(14212584);
    }

    private int quantityButtonTextColor(String role) {
        RuntimeShopStyle style = runtimeStyle(role);
        // Without a style, the default colour is used fully opaque.
        return style == null ? 0xffd8dde8 : style.quantityButtonTextArgb(0xd8dde8);
    }

    private ItemStack drawPlayerInventory(GuiGraphics graphics, RuntimeRect rect, int mouseX, int mouseY, ItemStack tooltipStack, boolean interactive) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no client or player, nothing is drawn and the tooltip passed in is returned
        // unchanged.
        if (minecraft == null || minecraft.player == null) {
            return tooltipStack;
        }
        Inventory inventory = minecraft.player.getInventory();
        int cell = 18;
        int gridW = 9 * cell;
        int gridH = 4 * cell;
        // Centers the 162x72 grid in the rect. The offset is floored at 0, so a small rect aligns
        // the grid to its top-left instead of pushing it outside. A 200-wide rect gives an x
        // offset of 19.
        int slotStartX = rect.x + Math.max(0, (rect.w - gridW) / 2);
        int slotStartY = rect.y + Math.max(0, (rect.h - gridH) / 2);
        for (int visualIndex = 0; visualIndex < 36; visualIndex++) {
            int col = visualIndex % 9;
            int row = visualIndex / 9;
            int inventorySlot = vanillaInventorySlot(row, col);
            // Visual slots outside the inventory list are skipped, and no hit box is added for
            // them.
            if (inventorySlot < 0 || inventorySlot >= inventory.items.size()) {
                continue;
            }
            int slotX = slotStartX + col * cell;
            int drawY = slotStartY + row * cell;
            boolean hovered = inside(mouseX, mouseY, slotX, drawY, cell, cell);
            // The skin sprite is used when drawItemSlot returns true. Otherwise the slot is cut
            // from the vanilla inventory texture.
            if (!GuiSpriteComponentSkin.drawItemSlot(graphics, runtimeRenderProfile(), slotX, drawY, cell, cell)) {
                drawVanillaInventorySlot(graphics, slotX, drawY, row, col);
            }
            if (hovered) {
                graphics.fill(slotX + 1, drawY + 1, slotX + cell - 1, drawY + cell - 1, 0x80ffffff);
            }
            ItemStack stack = visualInventoryStack(inventorySlot, inventory.items.get(inventorySlot));
            if (stack != null && !stack.isEmpty()) {
                ItemRenderUtil.renderWithCount(graphics, this.font, stack, slotX + 1, drawY + 1);
                // Currency stacks never set the tooltip.
                if (hovered && !isShopCurrencyStack(stack)) {
                    tooltipStack = stack;
                }
            }
            // Hit boxes are appended only when interactive, one per drawn slot, holding the real
            // inventory slot and not the visual index.
            if (interactive) {
                inventorySlotHits.add(new InventorySlotHit(slotX, drawY, cell, cell, inventorySlot));
            }
        }
        return tooltipStack;
    }

    // The bottom visual row is the hotbar (slots 0-8); rows above map to the main inventory (9-35).
    private int vanillaInventorySlot(int visualRow, int col) {
        // Row 0, column 0 maps to slot 9; row 3, column 4 maps to hotbar slot 4.
        return visualRow >= 3 ? col : 9 + visualRow * 9 + col;
    }

    private void drawVanillaInventorySlot(GuiGraphics graphics, int x, int y, int visualRow, int col) {
        int cell = 18;
        int textureX = 7 + col * cell;
        // Main rows are read from y = 83 + row * 18 (83, 101, 119). The hotbar is read from 141, 4
        // px below where a fourth main row would start (137).
        int textureY = visualRow >= 3 ? 141 : 83 + visualRow * cell;
        graphics.blit(INVENTORY_TEXTURE, x, y, cell, cell, textureX, textureY, cell, cell, 256, 256);
    }

    private int[] sellRowControlWidths(boolean compact, int rowWidth) {
        // Index order must match the labels, actions and amounts arrays in drawSellRowControls.
        // Compact has 6 controls (-, field, +, +10, All, X), and the full layout adds +64. Index 1
        // is always the quantity field.
        int[] fallback = compact
                ? new int[]{20, 46, 20, 34, 34, 22}
                : new int[]{24, 64, 24, 38, 42, 48, 26};
        RuntimeRowMetrics metrics = runtimeGui == null ? null : runtimeGui.itemSlotsMetrics(mode);
        if (metrics == null) {
            return fallback;
        }
        // The upper bound is a fifth of the row, but never below 18. A 300-wide row allows at most
        // 60.
        int buttonW = clamp(scaledRowMetric(metrics.sellChoiceWidth(), metrics, rowWidth), compact ? 16 : 18, Math.max(18, rowWidth / 5));
        // A field width of 0 or less in the metrics keeps the fallback field width.
        int fieldW = metrics.sellChoiceFieldWidth() > 0
                ? clamp(scaledRowMetric(metrics.sellChoiceFieldWidth(), metrics, rowWidth), compact ? 34 : 42, Math.max(42, rowWidth / 3))
                : fallback[1];
        int stepW = clamp(scaledRowMetric(metrics.sellChoiceStepWidth(), metrics, rowWidth), compact ? 28 : 34, Math.max(34, rowWidth / 4));
        int allW = clamp(scaledRowMetric(metrics.sellChoiceAllWidth(), metrics, rowWidth), compact ? 28 : 38, Math.max(38, rowWidth / 4));
        int clearW = clamp(scaledRowMetric(metrics.sellChoiceClearWidth(), metrics, rowWidth), compact ? 20 : 22, Math.max(22, rowWidth / 5));
        if (compact) {
            return new int[]{buttonW, fieldW, buttonW, stepW, allW, clearW};
        }
        // The full layout uses stepW for both "+10" and "+64".
        return new int[]{buttonW, fieldW, buttonW, stepW, stepW, allW, clearW};
    }

    private int sellRowControlGap(boolean compact, int rowWidth) {
        RuntimeRowMetrics metrics = runtimeGui == null ? null : runtimeGui.itemSlotsMetrics(mode);
        if (metrics == null) {
            return compact ? 3 : 4;
        }
        return clamp(scaledRowMetric(metrics.sellChoiceGapX(), metrics, rowWidth), 0, 16);
    }

    private int sellRowGroupGap(boolean compact, int rowWidth) {
        RuntimeRowMetrics metrics = runtimeGui == null ? null : runtimeGui.itemSlotsMetrics(mode);
        if (metrics == null) {
            return compact ? 7 : 12;
        }
        return clamp(scaledRowMetric(metrics.sellChoiceGroupGapX(), metrics, rowWidth), 0, 32);
    }

    private int sellRowControlHeight(int rowWidth) {
        RuntimeRowMetrics metrics = runtimeGui == null ? null : runtimeGui.itemSlotsMetrics(mode);
        if (metrics == null) {
            return 18;
        }
        return clamp(scaledRowMetric(metrics.sellChoiceHeight(), metrics, rowWidth), 14, 28);
    }

    private RuntimeRect sellRowQuantityFieldRect(int rowX, int rowY, int rowWidth) {
        ShopRowFlow.Controls flow = sellControlFlow(rowWidth);
        // Cell 1 is the quantity field in both the compact and the full layout.
        ShopRowFlow.Cell cell = flow.cells().get(1);
        return new RuntimeRect(rowControlsX(rowX, rowWidth, flow) + cell.x(), rowControlsY(rowY, flow) + cell.y(), cell.width(), cell.height());
    }

    private int drawSellRowControls(GuiGraphics graphics, int rowX, int rowY, int rowWidth, int sellItemIndex, int sourceSlot,
                                    ItemStack stack, int staged, int price, String currencyName, int mouseX, int mouseY) {
        // Rows narrower than 320 drop the "+64" control and use the smaller minimum widths.
        boolean compact = rowWidth < 320;
        String[] labels = compact
                ? new String[]{"-", fullAmount(staged), "+", "+10", "All", "X"}
                : new String[]{"-", fullAmount(staged), "+", "+10", "+64", "All", "X"};
        String[] actions = compact
                ? new String[]{"remove", "none", "add", "add", "all", "clear"}
                : new String[]{"remove", "none", "add", "add", "add", "all", "clear"};
        int unit = sellUnitCount(sellItemIndex, stack);
        // Steps are multiples of the offer's sell unit. With unit 4, "+10" adds 40 and "+64" adds
        // 256.
        int[] amounts = compact
                ? new int[]{unit, 0, unit, 10 * unit, 0, 0}
                : new int[]{unit, 0, unit, 10 * unit, 64 * unit, 0, 0};
        int[] widths = sellRowControlWidths(compact, rowWidth);
        sellRowControlGap(compact, rowWidth);
        int controlH = sellRowControlHeight(rowWidth);
        sellRowGroupGap(compact, rowWidth);
        ShopRowFlow.Controls flow = sellControlFlow(rowWidth);
        int baseY = rowControlsY(rowY, flow);
        // How much more can be staged from this inventory slot, floored at 0. For example, 64
        // sellable with 40 already staged leaves 24.
        int remaining = Math.max(0, maxSellableCount(sellItemIndex, stack) - stagedCountFromSource(sourceSlot));
        for (int i = 0; i < widths.length; i++) {
            ShopRowFlow.Cell cell = flow.cells().get(i);
            int cursor = rowControlsX(rowX, rowWidth, flow) + cell.x();
            int buttonY = baseY + cell.y();
            // "remove" is disabled at one unit or less, so minus never drops below a unit and
            // clearing is left to "X". An "add" step is disabled when fewer items remain than it
            // would add. Unknown actions are always disabled.
            boolean disabled = switch (actions[i]) {
                case "remove" -> staged <= unit;
                case "add" -> remaining < amounts[i];
                case "all" -> remaining <= 0;
                case "clear" -> staged <= 0;
                case "none" -> false;
                default -> true;
            };
            String label = labels[i];
            String styleRole = "clear".equals(actions[i]) ? "sell_button" : "item_slots_quantity_button";
            if ("none".equals(actions[i])) {
                RuntimeRect fieldRect = new RuntimeRect(cursor, buttonY, widths[i], controlH);
                drawField(graphics, fieldRect.x, fieldRect.y, fieldRect.w, fieldRect.h, false, "item_slots_quantity_field");
                // The live text box is shown only on the row whose item index and source slot both
                // match the selection. Other rows draw the plain staged count.
                EditBox activeBox = sellItemIndex == selectedSellItemIndex && sourceSlot == selectedSellSlot
                        ? sellRowQuantityBox : null;
                drawCenteredFieldValue(graphics, fieldRect, activeBox, staged, quantityTextColor("item_slots"));
            } else {
                drawSellRowButton(graphics, cursor, buttonY, widths[i], controlH, sellItemIndex, sourceSlot,
                        actions[i], amounts[i], label, disabled, mouseX, mouseY, styleRole);
            }
        }
        return rowX + 6;
    }

    private void drawSellRowButton(GuiGraphics graphics, int x, int y, int width, int height, int sellItemIndex, int sourceSlot,
                                   String action, int amount, String label, boolean disabled, int mouseX, int mouseY, String styleRole) {
        if (vanillaButtonStyle(styleRole)) {
            drawVanillaButton(graphics, new RuntimeRect(x, y, width, height), label, disabled, mouseX, mouseY);
            if (!"none".equals(action)) {
                sellRowActionHits.add(new SellRowActionHit(x, y, width, height, sellItemIndex, sourceSlot, action, amount, disabled));
            }
            return;
        }
        boolean hovered = !disabled && inside(mouseX, mouseY, x, y, width, height);
        RuntimeShopStyle style = componentButtonStyle(styleRole);
        int fill = disabled
                ? 0x5520252d
                : style == null ? (hovered ? 0xcc345072 : 0xaa20252d)
                : hovered ? style.hoverFillArgb() : style.fillArgb();
        // A skin texture is tried unless an enabled button's style sets fillNone. When the texture
        // draws, the flat glow, fill, image and border below are skipped.
        boolean textured = (disabled || style == null || !style.fillNone)
                && DrmUiSkinRenderer.drawButton(graphics, runtimeStyleRenderProfile(style), x, y, width, height,
                !disabled, hovered, UiTextureOpacity.colorAlpha(fill));
        int border = disabled ? 0xff343a43
                : style == null ? hovered ? 0xffa7ff70 : 0xff48515f
                : hovered ? style.hoverBorderArgb() : style.borderArgb();
        int text = disabled ? 0xff536070 : quantityButtonTextColor(styleRole);
        RuntimeRect rect = new RuntimeRect(x, y, width, height);
        if (!textured && !disabled && style != null) {
            drawGlow(graphics, rect, style);
        }
        // Fill and border are skipped when their alpha byte is zero. For example, 0x5520252d has
        // alpha 0x55 and is drawn.
        if (!textured && (fill >>> 24 & 0xff) > 0) {
            graphics.fill(x, y, x + width, y + height, fill);
        }
        if (!textured && style != null && !disabled) {
            drawStyleImage(graphics, rect, style);
        }
        if (!textured && (border >>> 24 & 0xff) > 0) {
            graphics.renderOutline(x, y, width, height, border);
        }
        // The label is inset 2 px on each side and is never narrower or shorter than 1 px. Its key
        // is built from the button position.
        drawCompleteShopLabel(graphics, "sell-action:" + x + ":" + y, label, new RuntimeRect(x + 2, y + 2, Math.max(1, width - 4), Math.max(1, height - 4)), text, 1.0f, true, false);
        if (!"none".equals(action)) {
            sellRowActionHits.add(new SellRowActionHit(x, y, width, height, sellItemIndex, sourceSlot, action, amount, disabled));
        }
    }

    private ItemStack drawSellBasket(GuiGraphics graphics, int x, int y, int mouseX, int mouseY, ItemStack tooltipStack) {
        int cell = 18;
        int slotY = y + 16;
        // The basket is a single row of 36 cells, 648 px wide, drawn 16 px below y.
        for (int i = 0; i < SELL_BASKET_SIZE; i++) {
            int slotX = x + i * cell;
            boolean hovered = inside(mouseX, mouseY, slotX, slotY, cell, cell);
            boolean active = i == selectedBasketSlot;
            SellBasketEntry entry = sellBasket[i];
            // Entries priced at 0 or less get a red border. The border is only drawn when the skin
            // sprite is unavailable.
            boolean warning = entry != null && sellPriceEach(entry) <= 0;
            int border = warning ? 0xffff6b6b : active ? 0xffa7ff70 : hovered ? 0xff9dc5ff : 0xff3a3f4a;
            if (!GuiSpriteComponentSkin.drawItemSlot(graphics, runtimeRenderProfile(), slotX, slotY, cell, cell)) {
                graphics.fill(slotX, slotY, slotX + cell, slotY + cell, hovered ? 0xcc243650 : 0xaa121923);
                graphics.renderOutline(slotX, slotY, cell, cell, border);
            }
            if (entry != null) {
                // Drawn with the staged count, not the count stored on the entry's stack.
                ItemStack stack = copyWithCount(entry.stack(), entry.count());
                ItemRenderUtil.renderWithCount(graphics, this.font, stack, slotX + 1, slotY + 1);
                if (hovered) {
                    tooltipStack = stack;
                }
            }
            sellBasketHits.add(new BasketSlotHit(slotX, slotY, cell, cell, i));
        }
        return tooltipStack;
    }

    private void drawCarriedStack(GuiGraphics graphics, int mouseX, int mouseY) {
        ItemStack carried = ItemStack.EMPTY;
        // An inventory drag takes precedence over a basket drag.
        if (inventoryDragSourceSlot >= 0) {
            carried = inventoryStackAt(inventoryDragSourceSlot);
        } else if (basketDragSourceSlot >= 0 && basketDragSourceSlot < sellBasket.length) {
            SellBasketEntry entry = sellBasket[basketDragSourceSlot];
            if (entry != null) {
                carried = copyWithCount(entry.stack(), entry.count());
            }
        }
        if (carried == null || carried.isEmpty()) {
            return;
        }
        graphics.pose().pushPose();
        // The carried stack is lifted 350 units in z so it renders above other items. The push/pop
        // pair restores the matrix.
        graphics.pose().translate(0.0D, 0.0D, 350.0D);
        ItemRenderUtil.renderWithCount(graphics, this.font, carried, mouseX - 8, mouseY - 8);
        graphics.pose().popPose();
    }

    private ItemStack inventoryStackAt(int slotIndex) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return ItemStack.EMPTY;
        }
        Inventory inventory = minecraft.player.getInventory();
        if (slotIndex < 0 || slotIndex >= inventory.items.size()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = inventory.items.get(slotIndex);
        // Always returns EMPTY instead of null, so callers can call isEmpty directly.
        return stack == null ? ItemStack.EMPTY : stack;
    }

    private int firstInventorySlotWithItem() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return 0;
        }
        Inventory inventory = minecraft.player.getInventory();
        // Scans at most the first 36 entries of the inventory list, stopping early if the list is
        // shorter.
        for (int i = 0; i < 36 && i < inventory.items.size(); i++) {
            ItemStack stack = inventory.items.get(i);
            if (stack != null && !stack.isEmpty()) {
                return i;
            }
        }
        // Returns 0 when nothing is found, even though slot 0 may be empty.
        return 0;
    }

    private int firstNonEmptySlotOrCurrent() {
        return inventoryStackAt(selectedSellSlot).isEmpty()
                ? firstInventorySlotWithItem()
                : selectedSellSlot;
    }

    private int firstSellableSlotOrCurrent() {
        // The current slot is kept only if it is non-empty, has a price above 0 and has a sellable
        // count above 0.
        if (!inventoryStackAt(selectedSellSlot).isEmpty()
                && sellPriceEach(inventoryStackAt(selectedSellSlot)) > 0
                && maxSellableCount(inventoryStackAt(selectedSellSlot)) > 0) {
            return selectedSellSlot;
        }
        List<Integer> slots = sellableInventorySlots();
        // With no sellable slot, this falls back to the first non-empty slot, which may not be
        // sellable.
        return slots.isEmpty() ? firstInventorySlotWithItem() : slots.get(0);
    }

    private List<Integer> sellableInventorySlots() {
        List<Integer> out = new ArrayList<>();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return out;
        }
        Inventory inventory = minecraft.player.getInventory();
        for (int i = 0; i < 36 && i < inventory.items.size(); i++) {
            ItemStack stack = inventory.items.get(i);
            if (stack != null && !stack.isEmpty() && sellPriceEach(stack) > 0 && maxSellableCount(stack) > 0) {
                out.add(i);
            }
        }
        return out;
    }

    private List<SellOfferRow> sellOfferRows() {
        JsonArray sellItems = runtimeSellItems;
        String query = normalizedSearchQuery();
        long inventoryTick = inventorySnapshotTick();
        // Cheapest check first. If the inventory tick and the search query are both unchanged, the
        // previous rows are returned without touching the inventory.
        if (inventoryTick == cachedSellInventoryTick && query.equals(cachedSellOfferQuery)) {
            return cachedSellOfferRows;
        }
        // The tick moved but the inventory contents may not have. If the fingerprint and query
        // still match, only the stored tick is refreshed and the old rows are reused.
        long inventoryFingerprint = sellInventoryFingerprint();
        if (inventoryFingerprint == cachedSellInventoryFingerprint && query.equals(cachedSellOfferQuery)) {
            cachedSellInventoryTick = inventoryTick;
            return cachedSellOfferRows;
        }
        List<SellOfferRow> rows = new ArrayList<>();
        // sellItemIndex is the position in runtimeSellItems, counting skipped non-object elements.
        // It lines up with the JSON array, not with the index in the returned list.
        for (int i = 0; i < sellItems.size(); i++) {
            JsonElement element = sellItems.get(i);
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject data = element.getAsJsonObject();
            // Only per-offer data that does not depend on the inventory is cached here: stack,
            // name, search text, unit and price. Owned counts and source slots are recomputed on
            // every rebuild.
            RuntimeSellItem runtimeItem = runtimeSellItemCache.get(data);
            if (runtimeItem == null) {
                int unit = sellItemUnit(data);
                ItemStack stack = sellOfferStack(data, unit);
                runtimeItem = new RuntimeSellItem(
                        stack,
                        displayName(stack, data),
                        normalizeSearchText(ShopDocument.string(data, "item", "")),
                        unit,
                        sellItemPrice(data)
                );
                runtimeSellItemCache.put(data, runtimeItem);
            }
            // A blank query keeps every offer. Otherwise the normalized query must appear in the
            // normalized "item" string.
            if (!query.isBlank() && !runtimeItem.searchText().contains(query)) {
                continue;
            }
            int unit = runtimeItem.unit();
            int price = runtimeItem.price();
            ItemStack displayStack = runtimeItem.stack();
            int owned = countMatchingSellItem(data);
            // The slot lookup runs only when at least one full unit is owned. Otherwise -1 makes
            // available() return false.
            int sourceSlot = owned >= unit ? firstMatchingSellSourceSlot(data, unit) : -1;
            rows.add(new SellOfferRow(i, data, displayStack, sourceSlot, owned, unit, price, runtimeItem.name()));
        }
        cachedSellOfferRows = List.copyOf(rows);
        cachedSellOfferQuery = query;
        cachedSellInventoryFingerprint = inventoryFingerprint;
        cachedSellInventoryTick = inventoryTick;
        return cachedSellOfferRows;
    }
    private static final int MAX_SELL_BASKET_SIZE = 36;
    private static final int MAX_SELL_COUNT = 999999;
    private static final int NO_SELECTION = -1;

    private long inventorySnapshotTick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.level != null) {
            return minecraft.level.getGameTime();
        }
        // Fallback when no world is loaded: 50 ms per step gives roughly the 20 ticks per second
        // of the game clock.
        return System.currentTimeMillis() / 50L;
    }

    private long sellInventoryFingerprint() {
        Minecraft minecraft = Minecraft.getInstance();
        // No player gives 0, the same value every time.
        if (minecraft == null || minecraft.player == null) return 0L;
        Inventory inventory = minecraft.player.getInventory();
        // Fingerprint of the first 36 slots. Empty slots add their index, so moving stacks between
        // slots changes the hash. Item identity uses identityHashCode, which only holds within one
        // run.
        long hash = 1125899906842597L;
        for (int i = 0; i < 36 && i < inventory.items.size(); i++) {
            ItemStack stack = inventory.items.get(i);
            if (stack == null || stack.isEmpty()) {
                hash = hash * 31L + i;
                continue;
            }
            hash = hash * 31L + System.identityHashCode(stack.getItem());
            hash = hash * 31L + stack.getCount();
            hash = hash * 31L + stack.getComponentsPatch().hashCode();
        }
        return hash;
    }

    private void normalizeSelectedSellOffer(List<SellOfferRow> rows) {
        // Keeps the current selection while it still names an available row. Otherwise it picks
        // the first available row, or clears both indices if none is left.
        if (selectedSellOfferRow(rows) != null) return;
        SellOfferRow first = firstEnabledSellOffer(rows);
        if (first == null) {
            selectedSellItemIndex = NO_SELECTION;
            selectedSellSlot = NO_SELECTION;
            return;
        }
        selectedSellItemIndex = first.sellItemIndex();
        selectedSellSlot = first.sourceSlot();
    }

    private boolean selectedSellOfferMatches(SellOfferRow row) {
        return row != null && row.sellItemIndex() == selectedSellItemIndex && row.sourceSlot() == selectedSellSlot;
    }

    private SellOfferRow selectedSellOfferRow(List<SellOfferRow> rows) {
        int index = sellOfferRowIndex(rows, selectedSellItemIndex, selectedSellSlot);
        return index < 0 ? null : rows.get(index);
    }

    private int sellOfferRowIndex(List<SellOfferRow> rows, int sellItemIndex, int sourceSlot) {
        if (rows == null || sellItemIndex < 0 || sourceSlot < 0) return NO_SELECTION;
        for (int i = 0; i < rows.size(); i++) {
            SellOfferRow row = rows.get(i);
            // Only available rows match, so an offer whose stack fell below one unit stops being
            // selectable.
            if (row != null && row.sellItemIndex() == sellItemIndex && row.sourceSlot() == sourceSlot && row.available()) return i;
        }
        return NO_SELECTION;
    }

    private SellOfferRow firstEnabledSellOffer(List<SellOfferRow> rows) {
        if (rows == null) return null;
        for (SellOfferRow row : rows) {
            if (row != null && row.available()) return row;
        }
        return null;
    }

    private SellOfferRow firstSellOfferForSource(List<SellOfferRow> rows, int sourceSlot) {
        if (rows == null || sourceSlot < 0) return null;
        for (SellOfferRow row : rows) {
            if (row != null && row.available() && row.sourceSlot() == sourceSlot) return row;
        }
        return null;
    }

    private ItemStack sellOfferStack(JsonObject data, int unit) {
        // Display falls back to stone, but matchesSellItem defaults the id to "", so an offer
        // without "item" shows stone and matches no inventory stack.
        String itemId = ShopDocument.string(data, "item", "minecraft:stone");
        ItemStack stack = stackFromItemId(itemId);
        if (stack.isEmpty()) return stack;
        stack = stackWithNbt(stack, ShopDocument.string(data, "nbt", ""));
        // The display stack shows one unit, at least 1.
        stack.setCount(Math.max(1, unit));
        return stack;
    }

    private int firstMatchingSellSourceSlot(JsonObject data, int unit) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) return NO_SELECTION;
        Inventory inventory = minecraft.player.getInventory();
        for (int i = 0; i < 36 && i < inventory.items.size(); i++) {
            ItemStack stack = inventory.items.get(i);
            // Only a single slot holding a whole unit qualifies. Smaller stacks are skipped even
            // if together they would make a unit.
            if (stack == null || stack.isEmpty() || stack.getCount() < unit) continue;
            if (matchesSellItem(stack, data)) return i;
        }
        return NO_SELECTION;
    }

    private int countMatchingSellItem(JsonObject data) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) return 0;
        Inventory inventory = minecraft.player.getInventory();
        int total = 0;
        for (int i = 0; i < 36 && i < inventory.items.size(); i++) {
            ItemStack stack = inventory.items.get(i);
            // Sums every matching stack regardless of the unit size.
            if (stack != null && !stack.isEmpty() && matchesSellItem(stack, data)) total += Math.max(0, stack.getCount());
        }
        return total;
    }

    private boolean matchesSellItem(ItemStack stack, JsonObject data) {
        if (stack == null || stack.isEmpty() || data == null) return false;
        ResourceLocation key = DochiRegistryUtil.itemId(stack.getItem());
        // The registry id string must equal the offer's "item" exactly before the data comparison
        // runs.
        if (key == null || !key.toString().equals(ShopDocument.string(data, "item", ""))) return false;
        return DochiItemStackCompat.matchesStackData(stack, ShopDocument.string(data, "nbt", ""));
    }

    private int sellItemPrice(JsonObject data) {
        // Negative prices become 0.
        return Math.max(0, ShopDocument.intValue(data, "price", 0));
    }

    private int sellItemUnit(JsonObject data) {
        // Unit is clamped to 1..64. A count of 100 gives 64, and 0 gives 1.
        return clamp(ShopDocument.intValue(data, "count", 1), 1, 64);
    }

    private List<Integer> stagedSellSourceSlots() {
        normalizeSellBasket();
        List<Integer> out = new ArrayList<>();
        Set<Integer> seen = new LinkedHashSet<>();
        for (SellBasketEntry entry : sellBasket) {
            // Distinct source slots with a positive staged count, in first-seen order. Slots that
            // are now empty are left out.
            if (entry == null || entry.count() <= 0 || !seen.add(entry.sourceSlot())) continue;
            if (!inventoryStackAt(entry.sourceSlot()).isEmpty()) out.add(entry.sourceSlot());
        }
        return out;
    }

    private void ensureSellOfferVisible(int sellItemIndex, int sourceSlot) {
        List<SellOfferRow> rows = sellOfferRows();
        int index = sellOfferRowIndex(rows, sellItemIndex, sourceSlot);
        if (index < 0) return;
        int visible = visibleRows();
        // Scrolls just far enough to show the row. With 5 visible rows, offset 0 and index 7, the
        // offset becomes 3.
        if (index < sellScrollOffset) sellScrollOffset = index;
        else if (index >= sellScrollOffset + visible) sellScrollOffset = Math.max(0, index - visible + 1);
    }

    private void sellSelectedItem() {
        if (!resolvedShopCurrency().valid()) return;
        ItemStack stack = inventoryStackAt(selectedSellSlot);
        // The same guards as the summary, checked again before sending.
        if (stack.isEmpty() || sellPriceEach(selectedSellItemIndex, stack) <= 0 || maxSellableCount(selectedSellItemIndex, stack) <= 0) return;
        sellShopItem(selectedSellItemIndex, selectedSellSlot, quantityFromBox(true));
        rebuildShopButtons();
    }

    @Environment(EnvType.CLIENT)
    private record SellSummary(String text, boolean warning, long receive) {
    }

    private SellSummary selectedSellSummary() {
        if (!resolvedShopCurrency().valid()) return new SellSummary(shopText("invalid_currency", "invalid currency"), true, 0L);
        ItemStack stack = inventoryStackAt(selectedSellSlot);
        if (stack.isEmpty()) return new SellSummary(shopText("no_sale_item", "No sale item."), true, 0L);
        int price = sellPriceEach(selectedSellItemIndex, stack);
        if (price <= 0) return new SellSummary(shopText("no_sell_price", "no sell price"), true, 0L);
        int quantity = normalizeSellCount(selectedSellItemIndex, stack, quantityFromBox(false));
        long receive = sellReceiveFor(selectedSellItemIndex, stack, quantity);
        return new SellSummary(shopText("receive", "receive") + " " + amountForWidth(receive, 10), false, receive);
    }

    private void handleSellRowAction(SellRowActionHit action) {
        if (action.disabled()) return;
        selectedSellItemIndex = action.sellItemIndex();
        selectedSellSlot = action.sourceSlot();
        ItemStack source = inventoryStackAt(action.sourceSlot());
        int unit = sellUnitCount(action.sellItemIndex(), source);
        switch (action.action()) {
            case "add" -> changeStagedCountForOfferSource(action.sellItemIndex(), action.sourceSlot(), Math.max(1, action.amount()));
            // Subtracts at least one unit but never goes below one unit, so "remove" never empties
            // an entry; "clear" does. With unit 16 and 48 staged it leaves 32, and with 16 staged
            // it leaves 16.
            case "remove" -> setStagedCountForOfferSource(action.sellItemIndex(), action.sourceSlot(), Math.max(unit, stagedCountForOfferSource(action.sellItemIndex(), action.sourceSlot()) - Math.max(unit, action.amount())));
            case "all" -> setStagedCountForOfferSource(action.sellItemIndex(), action.sourceSlot(), maxSellableCount(action.sellItemIndex(), source));
            case "clear" -> setStagedCountForOfferSource(action.sellItemIndex(), action.sourceSlot(), 0);
            case "sell" -> sellSourceSlot(action.sellItemIndex(), action.sourceSlot());
            default -> rebuildShopButtons();
        }
    }

    private void changeStagedCountForOfferSource(int sellItemIndex, int sourceSlot, int delta) {
        int current = stagedCountForOfferSource(sellItemIndex, sourceSlot);
        setStagedCountForOfferSource(sellItemIndex, sourceSlot, current + delta);
    }

    private void setStagedCountForOfferSource(int sellItemIndex, int sourceSlot, int requestedCount) {
        setStagedCountForOfferSource(sellItemIndex, sourceSlot, requestedCount, true);
    }

    /**
     * Drops every basket entry for this offer and slot, then stages the capped count as one entry
     * in the first empty basket slot, so the entry can move. Counts that normalize to zero leave
     * the pair unstaged.
     */
    private void setStagedCountForOfferSource(int sellItemIndex, int sourceSlot, int requestedCount, boolean rebuild) {
        ItemStack source = inventoryStackAt(sourceSlot);
        removeOfferSourceBasketEntries(sellItemIndex, sourceSlot);
        selectedSellItemIndex = sellItemIndex;
        selectedSellSlot = sourceSlot;
        if (source.isEmpty() || sellPriceEach(sellItemIndex, source) <= 0) {
            if (rebuild) rebuildShopButtons();
            return;
        }
        // Other offers may already stage items from the same slot. With 64 sellable and 16 staged
        // by another offer, this offer gets at most 48.
        int maxForOffer = Math.max(0, maxSellableCount(sellItemIndex, source) - stagedCountFromSourceExceptOffer(sourceSlot, sellItemIndex));
        int count = normalizeSellCount(sellItemIndex, source, Math.min(requestedCount, maxForOffer));
        if (count > 0) {
            int basketSlot = firstEmptyBasketSlot();
            if (basketSlot >= 0) {
                sellBasket[basketSlot] = new SellBasketEntry(sellItemIndex, sourceSlot, source.copy(), count);
                selectedBasketSlot = basketSlot;
            }
        }
        // Without a rebuild the row quantity box would keep its old text, so it is refreshed here,
        // showing at least 1 even when nothing is staged.
        if (!rebuild && sellRowQuantityBox != null && sellRowQuantitySellItemIndex == sellItemIndex && sellRowQuantitySourceSlot == sourceSlot) {
            setBoxValue(sellRowQuantityBox, Integer.toString(Math.max(1, count)));
        }
        saveSessionState();
        if (rebuild) rebuildShopButtons();
    }

    private void removeOfferSourceBasketEntries(int sellItemIndex, int sourceSlot) {
        for (int i = 0; i < sellBasket.length; i++) {
            SellBasketEntry entry = sellBasket[i];
            if (entry != null && entry.sellItemIndex() == sellItemIndex && entry.sourceSlot() == sourceSlot) sellBasket[i] = null;
        }
    }

    private void sellSourceSlot(int sellItemIndex, int sourceSlot) {
        // Nothing is ever sent from the editor preview or while runtime selling is off.
        if (editorPreview || !runtimeSellEnabled) return;
        normalizeSellBasket();
        boolean sent = false;
        for (int i = 0; i < sellBasket.length; i++) {
            SellBasketEntry entry = sellBasket[i];
            // Each matching entry is sent as a separate sale with its own count and then cleared.
            // Entries without a positive price stay in the basket.
            if (entry == null || entry.sellItemIndex() != sellItemIndex || entry.sourceSlot() != sourceSlot || entry.count() <= 0 || sellPriceEach(entry) <= 0) continue;
            sellShopItem(entry.sellItemIndex(), entry.sourceSlot(), entry.count());
            sellBasket[i] = null;
            sent = true;
        }
        // Only rebuilds when at least one sale was sent.
        if (sent) rebuildShopButtons();
    }

    private void stageInventorySlotToBasket(int sourceSlot, int basketSlot) {
        // MAX_SELL_COUNT asks for as much as possible. The real limit comes from maxSellableCount.
        stageInventorySlotToBasket(selectedSellItemIndex, sourceSlot, basketSlot, MAX_SELL_COUNT);
    }

    private void stageInventorySlotToBasket(int sourceSlot, int basketSlot, int requestedCount) {
        stageInventorySlotToBasket(selectedSellItemIndex, sourceSlot, basketSlot, requestedCount);
    }

    private void stageInventorySlotToBasket(int sellItemIndex, int sourceSlot, int basketSlot, int requestedCount) {
        if (basketSlot < 0 || basketSlot >= sellBasket.length) return;
        ItemStack source = inventoryStackAt(sourceSlot);
        if (source.isEmpty()) return;
        // An unset or unpriced offer index falls back to the first available offer for this slot.
        if (sellItemIndex < 0 || sellPriceEach(sellItemIndex, source) <= 0) {
            SellOfferRow offer = firstSellOfferForSource(sellOfferRows(), sourceSlot);
            if (offer == null) return;
            sellItemIndex = offer.sellItemIndex();
        }
        // Counts what every offer already staged from this slot, so one slot is never oversold
        // across offers. The request is raised to at least 1 before normalizing.
        int available = Math.max(0, maxSellableCount(sellItemIndex, source) - stagedCountFromSource(sourceSlot));
        available = Math.min(available, Math.max(1, requestedCount));
        available = normalizeSellCount(sellItemIndex, source, available);
        if (available <= 0) return;
        SellBasketEntry current = sellBasket[basketSlot];
        // Merges into the entry only when offer, slot and stack all match. Otherwise any other
        // entry in this basket slot is replaced.
        if (current != null && current.sellItemIndex() == sellItemIndex && current.sourceSlot() == sourceSlot && ItemStack.isSameItemSameComponents(current.stack(), source)) {
            sellBasket[basketSlot] = new SellBasketEntry(sellItemIndex, sourceSlot, source.copy(), normalizeSellCount(sellItemIndex, source, current.count() + available));
        } else {
            sellBasket[basketSlot] = new SellBasketEntry(sellItemIndex, sourceSlot, source.copy(), available);
        }
        selectedSellItemIndex = sellItemIndex;
        selectedSellSlot = sourceSlot;
        selectedBasketSlot = basketSlot;
        saveSessionState();
        rebuildShopButtons();
    }

    private void addSelectedSellItemToBasket() {
        ItemStack selected = inventoryStackAt(selectedSellSlot);
        if (selected.isEmpty()) return;
        int basketSlot = preferredBasketSlotFor(selectedSellSlot);
        if (basketSlot < 0) return;
        stageInventorySlotToBasket(selectedSellItemIndex, selectedSellSlot, basketSlot, quantityFromBox(true));
    }

    private int preferredBasketSlotFor(int sourceSlot) {
        return preferredBasketSlotFor(selectedSellItemIndex, sourceSlot);
    }

    /**
     * Order of preference: an existing entry for the same offer, slot and stack, then the selected
     * basket slot if empty, then the first empty slot. Returns NO_SELECTION when the basket is
     * full.
     */
    private int preferredBasketSlotFor(int sellItemIndex, int sourceSlot) {
        ItemStack source = inventoryStackAt(sourceSlot);
        for (int i = 0; i < sellBasket.length; i++) {
            SellBasketEntry entry = sellBasket[i];
            if (entry != null && entry.sellItemIndex() == sellItemIndex && entry.sourceSlot() == sourceSlot && ItemStack.isSameItemSameComponents(entry.stack(), source)) return i;
        }
        // selectedBasketSlot is used unchecked, so it must always stay within
        // 0..MAX_SELL_BASKET_SIZE-1. Every assignment takes an index already checked against the
        // basket.
        if (sellBasket[selectedBasketSlot] == null) return selectedBasketSlot;
        for (int i = 0; i < sellBasket.length; i++) {
            if (sellBasket[i] == null) return i;
        }
        return NO_SELECTION;
    }

    /**
     * Swaps entries, so moving onto an occupied slot exchanges the two.
     */
    private void moveBasketSlot(int from, int to) {
        if (from < 0 || from >= sellBasket.length || to < 0 || to >= sellBasket.length || from == to) return;
        SellBasketEntry entry = sellBasket[from];
        sellBasket[from] = sellBasket[to];
        sellBasket[to] = entry;
        selectedBasketSlot = to;
        saveSessionState();
        rebuildShopButtons();
    }

    /**
     * Takes off one unit per call and removes the entry at or below one unit. With unit 16: 40,
     * then 24, then 8, then removed.
     */
    private void reduceBasketSlot(int index) {
        if (index < 0 || index >= sellBasket.length || sellBasket[index] == null) return;
        SellBasketEntry entry = sellBasket[index];
        int unit = sellUnitCount(entry.sellItemIndex(), entry.stack());
        if (entry.count() <= unit) {
            sellBasket[index] = null;
        } else {
            sellBasket[index] = new SellBasketEntry(entry.sellItemIndex(), entry.sourceSlot(), entry.stack(), entry.count() - unit);
        }
        selectedBasketSlot = index;
        saveSessionState();
        rebuildShopButtons();
    }

    private void returnBasketSlot(int index) {
        if (index < 0 || index >= sellBasket.length || sellBasket[index] == null) return;
        sellBasket[index] = null;
        selectedBasketSlot = index;
        saveSessionState();
        rebuildShopButtons();
    }

    private void openSellQuantityFlyoutForInventory(int sourceSlot) {
        openSellQuantityFlyoutForInventory(selectedSellItemIndex, sourceSlot);
    }

    private void openSellQuantityFlyoutForInventory(int sellItemIndex, int sourceSlot) {
        ItemStack source = inventoryStackAt(sourceSlot);
        if (source.isEmpty()) return;
        if (sellItemIndex < 0 || sellPriceEach(sellItemIndex, source) <= 0) {
            SellOfferRow offer = firstSellOfferForSource(sellOfferRows(), sourceSlot);
            if (offer == null) return;
            sellItemIndex = offer.sellItemIndex();
        }
        int available = Math.max(0, maxSellableCount(sellItemIndex, source) - stagedCountFromSource(sourceSlot));
        if (available <= 0) return;
        int basketSlot = preferredBasketSlotFor(sellItemIndex, sourceSlot);
        if (basketSlot < 0) return;
        // Opening a flyout is pointless when exactly one unit is free and the whole inventory
        // holds no more than one unit, so that unit is staged directly.
        if (available == sellUnitCount(sellItemIndex, source) && totalMatchingSellableCount(sellItemIndex, source) <= sellUnitCount(sellItemIndex, source)) {
            stageInventorySlotToBasket(sellItemIndex, sourceSlot, basketSlot, sellUnitCount(sellItemIndex, source));
            return;
        }
        sellQuantityFlyoutOpen = true;
        sellQuantitySellItemIndex = sellItemIndex;
        sellQuantitySourceSlot = sourceSlot;
        // NO_SELECTION here marks a flyout opened from the inventory rather than from a basket
        // slot.
        sellQuantityBasketSlot = NO_SELECTION;
        // Starts at everything still available from this slot.
        sellQuantityValue = available;
        selectedSellItemIndex = sellItemIndex;
        selectedSellSlot = sourceSlot;
        selectedBasketSlot = basketSlot;
        rebuildShopButtons();
    }

    private void openSellQuantityFlyoutForBasket(int basketSlot) {
        if (basketSlot < 0 || basketSlot >= sellBasket.length || sellBasket[basketSlot] == null) return;
        SellBasketEntry entry = sellBasket[basketSlot];
        sellQuantityFlyoutOpen = true;
        sellQuantitySellItemIndex = entry.sellItemIndex();
        sellQuantitySourceSlot = entry.sourceSlot();
        sellQuantityBasketSlot = basketSlot;
        // Starts at the entry count clamped to 1..the basket maximum, then normalized to the
        // offer.
        sellQuantityValue = normalizeSellCount(entry.sellItemIndex(), entry.stack(), clamp(entry.count(), 1, sellQuantityMaxForBasket(basketSlot)));
        selectedSellItemIndex = entry.sellItemIndex();
        selectedSellSlot = entry.sourceSlot();
        selectedBasketSlot = basketSlot;
        rebuildShopButtons();
    }

    /**
     * Reads the box value, target stack, offer and slot before closing, because closing resets
     * every sellQuantity field and drops quantityBox.
     */
    private void applySellQuantityFlyout() {
        int count = sellQuantityFromBox();
        ItemStack target = sellQuantityTargetStack();
        int sellItemIndex = sellQuantitySellItemIndex;
        int sourceSlot = sellQuantitySourceSlot;
        closeSellQuantityFlyout(false);
        stageMatchingInventoryStacks(sellItemIndex, target, count, sourceSlot);
    }

    private void closeSellQuantityFlyout(boolean rebuild) {
        sellQuantityFlyoutOpen = false;
        sellQuantitySellItemIndex = NO_SELECTION;
        sellQuantitySourceSlot = NO_SELECTION;
        sellQuantityBasketSlot = NO_SELECTION;
        sellQuantityValue = 1;
        quantityBox = null;
        if (rebuild) rebuildShopButtons();
    }

    @Environment(EnvType.CLIENT)
    private record SellBasketSnapshot(int basketSlot, int sellItemIndex, int sourceSlot, ItemStack stack, int count) {
    }

    private int sellQuantityFromBox() {
        int fallback = Math.max(1, sellQuantityValue);
        String raw = quantityBox == null ? "" : getBoxValue(quantityBox).trim();
        int value = fallback;
        if (!raw.isBlank()) {
            try {
                value = Integer.parseInt(raw);
            } catch (NumberFormatException ignored) {
                value = fallback;
            }
        }
        // The value is clamped to 1..max before normalizeSellCount adjusts it to the offer's unit.
        // A blank or unparsable box falls back to the last value, never below 1.
        value = normalizeSellCount(sellQuantitySellItemIndex, sellQuantityTargetStack(), clamp(value, 1, sellQuantityMaxForFlyout()));
        sellQuantityValue = value;
        // The box is only rewritten when it has text, so a field the user cleared stays empty
        // while they type.
        if (quantityBox != null && !raw.isBlank()) {
            setBoxValue(quantityBox, Integer.toString(value));
        }
        return value;
    }

    private void syncSellQuantityFlyoutDuringEdit() {
        String raw = quantityBox == null ? "" : getBoxValue(quantityBox).trim();
        // A blank box is left alone during editing so the user can delete and retype the number.
        if (!raw.isBlank()) {
            sellQuantityFromBox();
        }
    }

    private void setSellQuantityToAll() {
        int max = sellQuantityMaxForFlyout();
        sellQuantityValue = max;
        if (quantityBox != null) {
            setBoxValue(quantityBox, Integer.toString(max));
        }
    }

    private void changeSellQuantity(int delta) {
        int current = sellQuantityFromBox();
        ItemStack target = sellQuantityTargetStack();
        // Each step moves by whole sell units. For example, with a unit of 16, a delta of -1 from
        // 48 gives 32 before normalization.
        int next = normalizeSellCount(sellQuantitySellItemIndex, target, current + (delta * sellUnitCount(sellQuantitySellItemIndex, target)));
        sellQuantityValue = next;
        if (quantityBox != null) {
            setBoxValue(quantityBox, Integer.toString(next));
        }
        rebuildShopButtons();
    }

    private int sellQuantityMaxForFlyout() {
        ItemStack target = sellQuantityTargetStack();
        if (target.isEmpty()) {
            return 1;
        }
        // Floored at 1 so clamp(value, 1, max) always has a valid range even when nothing matches.
        return Math.max(1, totalMatchingSellableCount(sellQuantitySellItemIndex, target));
    }

    private int sellQuantityMaxForBasket(int basketSlot) {
        if (basketSlot < 0 || basketSlot >= sellBasket.length || sellBasket[basketSlot] == null) {
            return 1;
        }
        SellBasketEntry entry = sellBasket[basketSlot];
        // Same floor of 1 as the flyout maximum, so callers can clamp against it directly.
        return Math.max(1, totalMatchingSellableCount(entry.sellItemIndex(), entry.stack()));
    }

    private int sellQuantityFlyoutWidth() {
        // Width stays between 360 and 420. For example, a panel of 600 gives 420, and a panel of
        // 400 gives 360 because 320 is raised to the minimum.
        return Math.min(420, Math.max(360, panelWidth() - 80));
    }

    private int sellQuantityFlyoutX() {
        return (width - sellQuantityFlyoutWidth()) / 2;
    }

    private int sellQuantityFlyoutY() {
        // Kept at least 48 from the top on short screens.
        return Math.max(48, (height - sellQuantityFlyoutHeight()) / 2);
    }

    private int sellQuantityFlyoutHeight() {
        return 154;
    }

    private void normalizeSellBasket() {
        for (int i = 0; i < sellBasket.length; i++) {
            SellBasketEntry entry = sellBasket[i];
            if (entry == null) {
                continue;
            }
            ItemStack source = inventoryStackAt(entry.sourceSlot());
            // Entries are dropped when their source slot is now empty, no longer fits the sell
            // offer, or no longer matches the stack captured at staging.
            if (source.isEmpty() || !matchesSellOffer(source, entry.sellItemIndex()) || !ItemStack.isSameItemSameComponents(source, entry.stack())) {
                sellBasket[i] = null;
                continue;
            }
            // Counts already staged from the same source slot by other basket entries are
            // subtracted, so all entries on one slot together never exceed what the slot can sell.
            // For example, if maxSellableCount gives 64 and other entries hold 40, this entry is
            // capped at 24.
            int other = stagedCountFromSource(entry.sourceSlot(), i);
            int max = Math.max(0, maxSellableCount(entry.sellItemIndex(), source) - other);
            if (max <= 0) {
                sellBasket[i] = null;
                continue;
            }
            int normalized = normalizeSellCount(entry.sellItemIndex(), source, Math.min(entry.count(), max));
            if (normalized <= 0) {
                sellBasket[i] = null;
            } else if (entry.count() != normalized || entry.count() > max) {
                sellBasket[i] = new SellBasketEntry(entry.sellItemIndex(), entry.sourceSlot(), source.copy(), normalized);
            }
        }
    }

    private int stagedCountFromSource(int sourceSlot) {
        return stagedCountFromSource(sourceSlot, -1);
    }

    private int stagedCountFromSource(int sourceSlot, int exceptBasketSlot) {
        int count = 0;
        for (int i = 0; i < sellBasket.length; i++) {
            SellBasketEntry entry = sellBasket[i];
            if (i == exceptBasketSlot || entry == null || entry.sourceSlot() != sourceSlot) {
                continue;
            }
            count += Math.max(0, entry.count());
        }
        return count;
    }

    private int stagedCountForOfferSource(int sellItemIndex, int sourceSlot) {
        int count = 0;
        for (SellBasketEntry entry : sellBasket) {
            if (entry == null || entry.sellItemIndex() != sellItemIndex || entry.sourceSlot() != sourceSlot) {
                continue;
            }
            count += Math.max(0, entry.count());
        }
        return count;
    }

    private int stagedCountFromSourceExceptOffer(int sourceSlot, int sellItemIndex) {
        int count = 0;
        for (SellBasketEntry entry : sellBasket) {
            if (entry == null || entry.sourceSlot() != sourceSlot || entry.sellItemIndex() == sellItemIndex) {
                continue;
            }
            count += Math.max(0, entry.count());
        }
        return count;
    }

    private ItemStack sellQuantityTargetStack() {
        if (sellQuantityBasketSlot >= 0 && sellQuantityBasketSlot < sellBasket.length && sellBasket[sellQuantityBasketSlot] != null) {
            return sellBasket[sellQuantityBasketSlot].stack();
        }
        return inventoryStackAt(sellQuantitySourceSlot);
    }

    private int totalMatchingInventoryCount(ItemStack target) {
        if (target == null || target.isEmpty()) {
            return 0;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return 0;
        }
        Inventory inventory = minecraft.player.getInventory();
        int total = 0;
        // Only the 36 main inventory slots (hotbar included) are counted.
        for (int i = 0; i < 36 && i < inventory.items.size(); i++) {
            ItemStack stack = inventory.items.get(i);
            if (stack != null && !stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                total += Math.max(0, stack.getCount());
            }
        }
        return total;
    }

    private int totalMatchingSellableCount(int sellItemIndex, ItemStack target) {
        if (target == null || target.isEmpty()) {
            return 0;
        }
        int unit = sellUnitCount(sellItemIndex, target);
        // Sellable total is rounded down to a whole number of sell units. For example, 23 matching
        // items with a unit of 4 give 20.
        return (totalMatchingInventoryCount(target) / unit) * unit;
    }

    /**
     * Restaging replaces earlier entries for the same offer and stack rather than adding to them.
     * The priority slot is filled first, then the other slots in index order, until the request is
     * met or the basket is full.
     */
    private void stageMatchingInventoryStacks(int sellItemIndex, ItemStack target, int requestedCount, int prioritySlot) {
        if (target == null || target.isEmpty()) {
            rebuildShopButtons();
            return;
        }
        int total = totalMatchingSellableCount(sellItemIndex, target);
        // The request is clamped to 1..total, with total floored at 1, then adjusted to whole
        // units.
        int remaining = normalizeSellCount(sellItemIndex, target, clamp(requestedCount, 1, Math.max(1, total)));
        if (remaining <= 0) {
            rebuildShopButtons();
            return;
        }

        // Old matching entries are removed before staging, so their slots count as free and their
        // items are not subtracted twice.
        removeMatchingBasketEntries(sellItemIndex, target);
        int firstBasketSlot = -1;
        int firstSourceSlot = -1;
        if (prioritySlot >= 0) {
            int added = stageMatchingSourceSlot(sellItemIndex, prioritySlot, target, remaining);
            if (added > 0) {
                // stageMatchingSourceSlot moves the selection on every call, so the first staged
                // position is captured here and restored at the end.
                firstBasketSlot = selectedBasketSlot;
                firstSourceSlot = prioritySlot;
                remaining -= added;
            }
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.player != null && remaining > 0) {
            Inventory inventory = minecraft.player.getInventory();
            for (int i = 0; i < 36 && i < inventory.items.size() && remaining > 0; i++) {
                if (i == prioritySlot) {
                    continue;
                }
                int added = stageMatchingSourceSlot(sellItemIndex, i, target, remaining);
                if (added <= 0) {
                    continue;
                }
                if (firstBasketSlot < 0) {
                    firstBasketSlot = selectedBasketSlot;
                }
                if (firstSourceSlot < 0) {
                    firstSourceSlot = i;
                }
                remaining -= added;
            }
        }

        if (firstSourceSlot >= 0) {
            selectedSellItemIndex = sellItemIndex;
            selectedSellSlot = firstSourceSlot;
        }
        if (firstBasketSlot >= 0) {
            selectedBasketSlot = firstBasketSlot;
        }
        saveSessionState();
        rebuildShopButtons();
    }

    private int stageMatchingSourceSlot(int sellItemIndex, int sourceSlot, ItemStack target, int maxCount) {
        if (maxCount <= 0) {
            return 0;
        }
        ItemStack source = inventoryStackAt(sourceSlot);
        if (source.isEmpty() || !ItemStack.isSameItemSameComponents(source, target) || !matchesSellOffer(source, sellItemIndex)) {
            return 0;
        }
        // With all 36 basket slots in use nothing more can be staged, and the remaining count is
        // left unmet.
        int basketSlot = firstEmptyBasketSlot();
        if (basketSlot < 0) {
            return 0;
        }
        // One entry per source slot, limited by both the slot's count and what is still requested.
        int count = normalizeSellCount(sellItemIndex, source, Math.min(source.getCount(), maxCount));
        if (count <= 0) {
            return 0;
        }
        sellBasket[basketSlot] = new SellBasketEntry(sellItemIndex, sourceSlot, source.copy(), count);
        selectedSellItemIndex = sellItemIndex;
        selectedSellSlot = sourceSlot;
        selectedBasketSlot = basketSlot;
        return count;
    }

    private void removeMatchingBasketEntries(int sellItemIndex, ItemStack target) {
        for (int i = 0; i < sellBasket.length; i++) {
            SellBasketEntry entry = sellBasket[i];
            if (entry != null && entry.sellItemIndex() == sellItemIndex && ItemStack.isSameItemSameComponents(entry.stack(), target)) {
                sellBasket[i] = null;
            }
        }
    }

    private int firstEmptyBasketSlot() {
        for (int i = 0; i < sellBasket.length; i++) {
            if (sellBasket[i] == null) {
                return i;
            }
        }
        return -1;
    }

    private void beginPendingInventoryMove(int fromSlot, int toSlot, ItemStack movedStack, ItemStack targetStack) {
        clearPendingInventoryMove();
        // Any earlier pending move is cleared first, so a rejected request leaves no prediction on
        // screen.
        if (fromSlot < 0 || toSlot < 0 || fromSlot == toSlot || movedStack == null || movedStack.isEmpty()) {
            return;
        }
        pendingInventoryMoveFrom = fromSlot;
        pendingInventoryMoveTo = toSlot;
        pendingInventoryMoveStack = movedStack.copy();
        pendingInventoryMoveTargetStack = targetStack == null ? ItemStack.EMPTY : targetStack.copy();
        // The predicted move is shown until the server confirms it or this timeout passes.
        pendingInventoryMoveUntilMs = System.currentTimeMillis() + 900L;
    }

    private void clearPendingInventoryMove() {
        pendingInventoryMoveFrom = -1;
        pendingInventoryMoveTo = -1;
        pendingInventoryMoveStack = ItemStack.EMPTY;
        pendingInventoryMoveTargetStack = ItemStack.EMPTY;
        pendingInventoryMoveUntilMs = 0L;
    }

    private void refreshPendingInventoryMove() {
        if (pendingInventoryMoveFrom < 0 || pendingInventoryMoveTo < 0 || pendingInventoryMoveStack.isEmpty()) {
            return;
        }
        ItemStack from = inventoryStackAt(pendingInventoryMoveFrom);
        ItemStack to = inventoryStackAt(pendingInventoryMoveTo);
        // The move counts as applied when the source lost the stack and the target now holds a
        // matching one. Otherwise the prediction lasts until the timeout.
        boolean sourceChanged = from.isEmpty()
                || !ItemStack.isSameItemSameComponents(from, pendingInventoryMoveStack)
                || from.getCount() < pendingInventoryMoveStack.getCount();
        boolean targetHasMovedStack = !to.isEmpty() && ItemStack.isSameItemSameComponents(to, pendingInventoryMoveStack);
        if (System.currentTimeMillis() > pendingInventoryMoveUntilMs || (sourceChanged && targetHasMovedStack)) {
            clearPendingInventoryMove();
        }
    }

    private ItemStack pendingTargetDisplayStack(ItemStack source) {
        if (pendingInventoryMoveStack.isEmpty()) {
            return source == null ? ItemStack.EMPTY : source;
        }
        if (source == null || source.isEmpty() || !ItemStack.isSameItemSameComponents(source, pendingInventoryMoveStack)) {
            return pendingInventoryMoveStack.copy();
        }
        ItemStack combined = source.copy();
        // The predicted target is capped at getMaxStackSize of the stack. For example, 50 already
        // there plus 20 moved shows 64 when that cap is 64.
        combined.setCount(Math.min(combined.getMaxStackSize(), source.getCount() + pendingInventoryMoveStack.getCount()));
        return combined;
    }

    private ItemStack visualInventoryStack(int slotIndex, ItemStack source) {
        refreshPendingInventoryMove();
        // The slot being dragged from is drawn empty.
        if (slotIndex == inventoryDragSourceSlot) {
            return ItemStack.EMPTY;
        }
        if (slotIndex == pendingInventoryMoveFrom) {
            // On a swap with a different stack, the source slot shows the target's previous stack;
            // otherwise it shows empty.
            if (!pendingInventoryMoveTargetStack.isEmpty() && !ItemStack.isSameItemSameComponents(pendingInventoryMoveTargetStack, pendingInventoryMoveStack)) {
                return pendingInventoryMoveTargetStack.copy();
            }
            return ItemStack.EMPTY;
        }
        if (slotIndex == pendingInventoryMoveTo) {
            return pendingTargetDisplayStack(source);
        }
        if (!"sell".equals(mode) || source == null || source.isEmpty()) {
            return source == null ? ItemStack.EMPTY : source;
        }
        // In sell mode a slot shows what is left after staging. For example, 64 with 40 staged
        // shows 24, and 64 with 64 staged shows empty.
        int remaining = source.getCount() - stagedCountFromSource(slotIndex);
        return remaining <= 0 ? ItemStack.EMPTY : copyWithCount(source, remaining);
    }

    private SellSummary sellSummary() {
        // Stale entries are dropped before totals are computed, so the summary matches what
        // sellBasketContents would send.
        normalizeSellBasket();
        if (!resolvedShopCurrency().valid()) {
            return new SellSummary(shopText("invalid_currency", "invalid currency"), true, 0L);
        }
        int itemCount = 0;
        long total = 0L;
        boolean warning = false;
        for (SellBasketEntry entry : sellBasket) {
            if (entry == null) {
                continue;
            }
            itemCount += Math.max(0, entry.count());
            int price = sellPriceEach(entry);
            if (price <= 0) {
                warning = true;
            } else {
                // The running total is kept at zero or above.
                total = Math.max(0L, total + sellReceiveFor(entry));
            }
        }
        // The order of checks decides which message wins: invalid currency, then empty basket,
        // then missing price. All three report receive 0.
        if (itemCount <= 0) {
            return new SellSummary(shopText("no_sale_items", "No sale items."), true, 0L);
        }
        if (warning) {
            return new SellSummary(shopText("contains_no_sell_price", "contains item with no sell price"), true, 0L);
        }
        return new SellSummary(shopText("items", "items") + " x" + fullAmount(itemCount) + " / " + shopText("receive", "receive") + " " + fullAmount(total), false, total);
    }

    private void sellBasketContents() {
        if (editorPreview || !runtimeSellEnabled || !resolvedShopCurrency().valid()) {
            return;
        }
        normalizeSellBasket();
        boolean sent = false;
        for (int i = 0; i < sellBasket.length; i++) {
            SellBasketEntry entry = sellBasket[i];
            // Entries without a sell price are skipped and stay in the basket. Every entry that is
            // sent is removed.
            if (entry == null || entry.count() <= 0 || sellPriceEach(entry) <= 0) {
                continue;
            }
            sellShopItem(entry.sellItemIndex(), entry.sourceSlot(), entry.count());
            sellBasket[i] = null;
            sent = true;
        }
        // State is saved and buttons rebuilt only if at least one sale was sent.
        if (!sent) {
            return;
        }
        saveSessionState();
        rebuildShopButtons();
    }

    /**
     * Unlike clearSellBasketWithoutSaving, this also stores the emptied basket.
     */
    private void clearSellBasket() {
        for (int i = 0; i < sellBasket.length; i++) {
            sellBasket[i] = null;
        }
        saveSessionState();
    }

    private String defaultMode() {
        return runtimeBuyEnabled ? "buy" : "sell";
    }

    /**
     * Sell is kept only while selling is enabled. Any other mode becomes buy unless only selling
     * is enabled. With both disabled, a sell mode stays sell and other modes become buy.
     */
    private void normalizeRuntimeMode() {
        if ("sell".equals(mode)) {
            if (!runtimeSellEnabled) {
                mode = runtimeBuyEnabled ? "buy" : "sell";
            }
            return;
        }
        if (!runtimeBuyEnabled && runtimeSellEnabled) {
            mode = "sell";
        } else {
            mode = "buy";
        }
    }

    private void restoreSessionState() {
        ShopSessionState state = SHOP_SESSION_STATES.get(sessionKey());
        if (state == null) {
            return;
        }

        // Negative stored offsets and selections are raised to 0. selectedSellItemIndex is copied
        // as is because -1 means no selection.
        mode = firstNonBlank(state.mode(), defaultMode());
        normalizeRuntimeMode();
        scrollOffset = Math.max(0, state.scrollOffset());
        pageIndex = Math.max(0, state.pageIndex());
        sellScrollOffset = Math.max(0, state.sellScrollOffset());
        selectedItemIndex = Math.max(0, state.selectedItemIndex());
        selectedSellItemIndex = state.selectedSellItemIndex();
        selectedSellSlot = Math.max(0, state.selectedSellSlot());
        selectedBasketSlot = Math.max(0, state.selectedBasketSlot());
        searchQuery = state.searchQuery() == null ? "" : state.searchQuery();

        itemQuantities.clear();
        itemQuantities.putAll(state.itemQuantities());
        buyBasket.clear();
        buyBasket.addAll(state.buyBasket());

        // Snapshots return to their original basket slots. Out-of-range slots and non-positive
        // counts are skipped, and stacks are only rechecked later by normalizeSellBasket.
        clearSellBasketWithoutSaving();
        for (SellBasketSnapshot snapshot : state.sellBasket()) {
            if (snapshot == null || snapshot.basketSlot() < 0 || snapshot.basketSlot() >= sellBasket.length || snapshot.count() <= 0) {
                continue;
            }
            ItemStack stack = snapshot.stack() == null ? ItemStack.EMPTY : snapshot.stack().copy();
            sellBasket[snapshot.basketSlot()] = new SellBasketEntry(snapshot.sellItemIndex(), snapshot.sourceSlot(), stack, snapshot.count());
        }
    }

    private void saveSessionState() {
        SHOP_SESSION_STATES.put(sessionKey(), new ShopSessionState(
                mode,
                scrollOffset,
                pageIndex,
                sellScrollOffset,
                selectedItemIndex,
                selectedSellItemIndex,
                selectedSellSlot,
                selectedBasketSlot,
                searchQuery,
                new HashMap<>(itemQuantities),
                new LinkedHashSet<>(buyBasket),
                sellBasketSnapshots()
        ));
    }

    /**
     * Drops the stored session and the in-memory baskets and quantities. Mode, scroll and
     * selection fields are left as they are.
     */
    private void clearStoredSessionState() {
        SHOP_SESSION_STATES.remove(sessionKey());
        clearSellBasketWithoutSaving();
        buyBasket.clear();
        itemQuantities.clear();
    }

    private void clearSellBasketWithoutSaving() {
        for (int i = 0; i < sellBasket.length; i++) {
            sellBasket[i] = null;
        }
    }

    private List<SellBasketSnapshot> sellBasketSnapshots() {
        List<SellBasketSnapshot> out = new ArrayList<>();
        for (int i = 0; i < sellBasket.length; i++) {
            SellBasketEntry entry = sellBasket[i];
            if (entry == null || entry.count() <= 0) {
                continue;
            }
            ItemStack stack = entry.stack() == null ? ItemStack.EMPTY : entry.stack().copy();
            out.add(new SellBasketSnapshot(i, entry.sellItemIndex(), entry.sourceSlot(), stack, entry.count()));
        }
        return out;
    }

    private String sessionKey() {
        String shopId = ShopDocument.string(document.root(), "id", "npc_shop");
        String target = firstNonBlank(shopTarget, "bound");
        // Key combines entity, target and shop id, with "bound" and "npc_shop" as defaults. For
        // example, entity 42 with no target and no id gives "42|bound|npc_shop".
        return entityId + "|" + target + "|" + shopId;
    }

    private RuntimeShopGui loadRuntimeShopGui() {
        JsonObject gui = ShopDocument.object(document.root(), "shopDefaultGui");
        // Server-provided GUI first, then the GUI file, then the bundled default.
        JsonObject source = loadServerGuiJson(gui);
        if (source == null) {
            source = loadGuiJsonFile(gui);
        }
        if (source == null) {
            source = loadBundledShopGui();
        }
        return RuntimeShopGui.fromJson(source);
    }
    private JsonObject loadServerGuiJson(JsonObject gui) {
        if (runtimeGuiJson == null || runtimeGuiJson.isBlank()) {
            return null;
        }
        // The configured path is used here only to decide whether the server-sent layout is a
        // stale default.
        String raw = gui == null
                ? ""
                : firstNonBlank(
                        ShopDocument.string(gui, "guiJsonPath", ""),
                        ShopDocument.string(gui, "guiOffset", ""),
                        ShopDocument.string(gui, "guiJsonFileName", ""));
        try {
            JsonObject parsed = GSON.fromJson(runtimeGuiJson, JsonObject.class);
            // Without an "elements" array the layout is rejected and the caller falls back.
            if (parsed == null || !parsed.has("elements")) {
                return null;
            }
            if (isStaleDefaultShopGui(raw, parsed)) {
                return null;
            }
            return parsed;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private JsonObject loadGuiJsonFile(JsonObject gui) {
        if (gui == null) {
            return null;
        }
        String raw = firstNonBlank(
                ShopDocument.string(gui, "guiJsonPath", ""),
                ShopDocument.string(gui, "guiOffset", ""),
                ShopDocument.string(gui, "guiJsonFileName", ""));
        if (raw.isBlank()) {
            return null;
        }
        // Candidates are tried in order and the first parseable file that has "elements" and is
        // not stale wins. Read or parse errors just move on to the next one.
        for (Path candidate : guiFileCandidates(raw)) {
            if (candidate == null || !Files.isRegularFile(candidate)) {
                continue;
            }
            try {
                JsonObject parsed = GSON.fromJson(Files.readString(candidate, StandardCharsets.UTF_8), JsonObject.class);
                if (parsed != null && parsed.has("elements") && !isStaleDefaultShopGui(raw, parsed)) {
                    return parsed;
                }
            } catch (IOException | RuntimeException ignored) {
                // Try the next location.
            }
        }
        return null;
    }

    private List<Path> guiFileCandidates(String raw) {
        List<Path> out = new ArrayList<>();
        // Backslashes are turned into forward slashes so Windows-style paths resolve the same way.
        String clean = ensureJson(raw == null ? "" : raw.trim().replace('\\', '/'));
        if (clean.isBlank()) {
            return out;
        }
        Path direct = DochiSafePaths.absolute(clean);
        if (direct != null) {
            out.add(direct);
        }
        Path root = gameDirectory();
        String stripped = stripGuiPrefix(clean);
        DochiSafePaths.addResolved(out, root, clean);
        DochiSafePaths.addResolved(out, DochiEditorPaths.editorRoot(root), clean);
        DochiSafePaths.addResolved(out, DochiEditorPaths.gui(root), clean);
        // The name shop_gui_default.json also looks for default_shop_gui.json in the gui folder.
        if ("shop_gui_default.json".equalsIgnoreCase(stripped)) {
            DochiSafePaths.addResolved(out, DochiEditorPaths.gui(root), "default_shop_gui.json");
        }
        // Prefix-stripped variants are only added when stripping changed the path, to avoid
        // duplicate candidates.
        if (!stripped.equals(clean)) {
            DochiSafePaths.addResolved(out, DochiEditorPaths.editorRoot(root), stripped);
            DochiSafePaths.addResolved(out, DochiEditorPaths.gui(root), stripped);
        }
        DochiSafePaths.addResolved(out, root.resolve("customnpcs").resolve("dc_data").resolve("dc_gui"), clean);
        return out;
    }

    /**
     * Only the bundled default names are checked. Such a file counts as stale if its layoutVersion
     * is below 13, it lacks item slots, a transaction viewer or an action/buy/sell button, or it
     * still has a "total_cost" element. A stale file is skipped so a newer copy further down the
     * list can win.
     */
    private boolean isStaleDefaultShopGui(String rawPath, JsonObject root) {
        String clean = stripGuiPrefix(ensureJson(rawPath == null ? "" : rawPath.trim().replace('\\', '/')));
        if ((!"default_shop_gui.json".equalsIgnoreCase(clean) && !"shop_gui_default.json".equalsIgnoreCase(clean))) {
            return false;
        }
        int version = ShopDocument.intValue(root, "layoutVersion", 0);
        return version < 13 || !hasSharedShopLayout(root) || hasShopRole(root, "total_cost");
    }

    private boolean hasSharedShopLayout(JsonObject root) {
        return hasShopRole(root, "item_slots")
                && hasShopRole(root, "transaction_viewer")
                && (hasShopRole(root, "action_button") || hasShopRole(root, "buy_button") || hasShopRole(root, "sell_button"));
    }

    private boolean hasShopRole(JsonObject root, String roleName) {
        String target = roleName == null ? "" : roleName.trim().toLowerCase(Locale.ROOT);
        JsonArray elements = ShopDocument.array(root, "elements");
        for (JsonElement element : elements) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            String role = ShopDocument.string(object, "shopRole", "").trim().toLowerCase(Locale.ROOT);
            String type = ShopDocument.string(object, "type", "").trim().toLowerCase(Locale.ROOT);
            String id = ShopDocument.string(object, "id", "").trim().toLowerCase(Locale.ROOT);
            // Role and type must match exactly, but the id only has to contain the target, so an
            // id like "main_item_slots_2" counts as "item_slots".
            if (target.equals(role) || target.equals(type) || id.contains(target)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject loadBundledShopGui() {
        try (InputStream stream = bundledGuiStream("default_shop_gui.json",
                "shop_gui_default.json")) {
            if (stream == null) {
                return null;
            }
            String json = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            JsonObject parsed = GSON.fromJson(json, JsonObject.class);
            return parsed != null && parsed.has("elements") ? parsed : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns the first bundled resource that exists, or null. The caller owns and closes the
     * stream.
     */
    private static InputStream bundledGuiStream(String... fileNames) {
        ClassLoader loader = NpcShopRuntimeScreen.class.getClassLoader();
        for (String fileName : fileNames) {
            if (fileName == null || fileName.isBlank()) {
                continue;
            }
            InputStream stream = loader.getResourceAsStream("dce_core_defaults/gui/" + fileName);
            if (stream != null) {
                return stream;
            }
        }
        return null;
    }

    private Path gameDirectory() {
        Minecraft minecraft = Minecraft.getInstance();
        // Falls back to the working directory when no client instance exists.
        return minecraft == null ? Path.of(".") : minecraft.gameDirectory.toPath();
    }

    private Path playerClientSettingsPath() {
        return DochiEditorPaths.settings(gameDirectory()).resolve("player_client_settings.json").normalize();
    }

    private boolean loadPlayerInventoryRenderEnabled() {
        // Reads player_client_settings.json from the editor settings folder under the game
        // directory.
        Path file = playerClientSettingsPath();
        if (!Files.exists(file)) {
            return true;
        }
        try {
            JsonObject root = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
            // The new key wins, the legacy key is the fallback, and the default is to show the
            // inventory. A missing or unreadable file also means show.
            return ShopDocument.boolValue(root, "shopPlayerInventoryRender",
                    ShopDocument.boolValue(root, "shopPlayerInventoryVisible", true));
        } catch (IOException | RuntimeException ignored) {
            return true;
        }
    }

    private void savePlayerInventoryRenderEnabled(boolean enabled) {
        Path file = playerClientSettingsPath();
        JsonObject root = new JsonObject();
        if (Files.exists(file)) {
            try {
                JsonObject parsed = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), JsonObject.class);
                if (parsed != null) {
                    root = parsed;
                }
            } catch (IOException | RuntimeException ignored) {
                root = new JsonObject();
            }
        }
        // Other keys in the file are kept. The legacy "shopPlayerInventoryVisible" key is removed
        // so only the new key is read afterwards. If the file cannot be parsed, it is rewritten
        // with this key alone.
        root.addProperty("shopPlayerInventoryRender", enabled);
        root.remove("shopPlayerInventoryVisible");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // A failed settings write is ignored.
        }
    }

    private void hideVanillaHud() {
        // A non-null previousHideGui means this screen already hid the HUD. A second call returns
        // early so the saved original value is not overwritten with true.
        if (previousHideGui != null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }
        previousHideGui = minecraft.options.hideGui;
        minecraft.options.hideGui = true;
    }

    private void restoreVanillaHud() {
        if (previousHideGui == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.options.hideGui = previousHideGui;
        }
        // Cleared even without a client instance, so a later hide saves a fresh value.
        previousHideGui = null;
    }

    private static String translateOrFallback(String key, String fallback) {
        String cleanKey = key == null ? "" : key.trim();
        String cleanFallback = fallback == null ? "" : fallback.trim();
        if (cleanKey.isBlank()) {
            return cleanFallback;
        }
        if (!I18n.exists(cleanKey)) {
            return cleanFallback;
        }
        String value = I18n.get(cleanKey);
        // A blank translation, or one equal to the key, is treated as missing and the fallback is
        // used.
        return value.isBlank() || value.equals(cleanKey)
                ? cleanFallback
                : value;
    }

    private static Item itemFromId(String itemId) {
        // Any parse or lookup exception becomes null, so callers only need to check for null.
        try {
            return DochiRegistryUtil.item(ResourceLocation.tryParse(itemId));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static ResourceLocation resourceLocationForImage(String imagePath) {
        String clean = imagePath == null ? "" : imagePath.trim().replace('\\', '/');
        if (clean.isBlank()) {
            return null;
        }
        // The asset cache is asked before the local caches on every call, so an entry it supplies
        // replaces a cached or invalid result for the same path.
        ResourceLocation direct = DrmTextureAssetCache.texture(clean);
        if (direct != null) {
            SHOP_IMAGE_TEXTURE_CACHE.put(clean, direct);
            INVALID_SHOP_IMAGE_TEXTURES.remove(clean);
            return direct;
        }
        ResourceLocation cached = SHOP_IMAGE_TEXTURE_CACHE.get(clean);
        if (cached != null) {
            return cached;
        }
        if (INVALID_SHOP_IMAGE_TEXTURES.contains(clean)) {
            return null;
        }

        ResourceLocation resolved = null;
        try {
            // Forms are tried in order. "ns:gui/a.png" becomes ns:textures/gui/a.png.
            // "assets/ns/textures/a.png" becomes ns:textures/a.png. A bare "textures/a.png" goes
            // under cobble_npc_core. Identifier errors are swallowed, so the path is then cached
            // as invalid.
            if (clean.contains(":")) {
                String[] split = clean.split(":", 2);
                if (split.length == 2 && !split[0].isBlank() && !split[1].isBlank()) {
                    resolved = ResourceLocation.fromNamespaceAndPath(split[0], normalizeTexturePath(split[1]));
                }
            }
            if (resolved == null && clean.startsWith("assets/")) {
                String[] split = clean.split("/", 3);
                if (split.length == 3 && !split[1].isBlank() && split[2].startsWith("textures/")) {
                    resolved = ResourceLocation.fromNamespaceAndPath(split[1], split[2]);
                }
            }
            if (resolved == null && clean.startsWith("textures/")) {
                resolved = ResourceLocation.fromNamespaceAndPath("cobble_npc_core", clean);
            }
        } catch (RuntimeException ignored) {
        }

        // Both caches are cleared together once their combined size reaches 256, before the new
        // result is stored, so they stay bounded.
        if (SHOP_IMAGE_TEXTURE_CACHE.size() + INVALID_SHOP_IMAGE_TEXTURES.size() >= 256) {
            SHOP_IMAGE_TEXTURE_CACHE.clear();
            INVALID_SHOP_IMAGE_TEXTURES.clear();
        }
        if (resolved == null) {
            INVALID_SHOP_IMAGE_TEXTURES.add(clean);
        } else {
            SHOP_IMAGE_TEXTURE_CACHE.put(clean, resolved);
        }
        return resolved;
    }

    private static String normalizeTexturePath(String raw) {
        String clean = raw == null ? "" : raw.trim().replace('\\', '/');
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        if (!clean.startsWith("textures/")) {
            clean = "textures/" + clean;
        }
        return clean;
    }

    private ItemStack stackFromData(JsonObject itemData) {
        return runtimeBuyItem(itemData).stack();
    }

    private static ItemStack buildStackFromData(JsonObject itemData) {
        // A missing "item" field defaults to stone.
        String itemId = ShopDocument.string(itemData, "item", "minecraft:stone");
        Item item = itemFromId(itemId);
        if (item == null) {
            return ItemStack.EMPTY;
        }
        // Stack size is clamped to 1..64. An unknown item id yields an empty stack instead of a
        // default item.
        ItemStack stack = new ItemStack(item, Math.max(1, Math.min(64, ShopDocument.intValue(itemData, "count", 1))));
        String nbt = ShopDocument.string(itemData, "nbt", "");
        if (nbt.isBlank()) {
            return stack;
        }
        DochiItemStackCompat.applyLegacyTag(stack, nbt);
        return stack;
    }

    private ShopCurrencyResolver.Resolved resolvedBuyCurrency(JsonObject itemData) {
        return runtimeBuyItem(itemData).payment();
    }

    private String shopCurrencyItemId() {
        ShopCurrencyResolver.Resolved resolved = resolvedShopCurrency();
        return resolved.valid() ? resolved.itemId() : "";
    }

    private boolean isShopCurrencyStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        // Stays empty until a currency stack is set, so nothing counts as currency before then.
        ItemStack currency = runtimeShopCurrencyStack;
        // Exact NBT matching is required only when the payment defines item NBT.
        return !currency.isEmpty() && ShopInventoryService.matchesItemCurrency(stack, currency, !runtimeShopPayment.itemNbt().isBlank());
    }

    private CurrencyDefinition shopCurrencyDefinition() {
        return resolvedShopCurrency().definition();
    }

    private ShopCurrencyResolver.Resolved resolvedShopCurrency() {
        return runtimeShopPayment;
    }

    private int sellPriceEach(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        // The first matching sell offer decides the price. Only when none matches does the
        // document-level price apply, and it is floored at 0.
        int sellItemIndex = firstSellOfferIndexForStack(stack);
        if (sellItemIndex >= 0) {
            return sellPriceEach(sellItemIndex, stack);
        }
        ResourceLocation key = DochiRegistryUtil.itemId(stack.getItem());
        if (key == null) return 0;
        String itemId = key.toString();
        String itemNbt = nbtString(stack);
        return Math.max(0, document.sellItemPrice(itemId, itemNbt));
    }

    private int sellPriceEach(SellBasketEntry entry) {
        return entry == null ? 0 : sellPriceEach(entry.sellItemIndex(), entry.stack());
    }

    private int sellPriceEach(int sellItemIndex, ItemStack stack) {
        if (stack == null || stack.isEmpty() || !matchesSellOffer(stack, sellItemIndex)) return 0;
        JsonObject offer = sellOfferData(sellItemIndex);
        return offer == null ? 0 : sellItemPrice(offer);
    }

    private int sellUnitCount(ItemStack stack) {
        // An empty stack or unmatched offer yields 1, never 0, because callers divide by this
        // value.
        if (stack == null || stack.isEmpty()) return 1;
        int sellItemIndex = firstSellOfferIndexForStack(stack);
        if (sellItemIndex >= 0) {
            return sellUnitCount(sellItemIndex, stack);
        }
        ResourceLocation key = DochiRegistryUtil.itemId(stack.getItem());
        if (key == null) return 1;
        return Math.max(1, document.sellItemCount(key.toString(), nbtString(stack)));
    }

    private int sellUnitCount(int sellItemIndex, ItemStack stack) {
        if (stack == null || stack.isEmpty() || !matchesSellOffer(stack, sellItemIndex)) return 1;
        JsonObject offer = sellOfferData(sellItemIndex);
        return offer == null ? 1 : sellItemUnit(offer);
    }

    private int maxSellableCount(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        int unit = sellUnitCount(stack);
        // Rounds down to whole units. 37 items with a unit of 16 give 32.
        return Math.max(0, stack.getCount()) / unit * unit;
    }

    private int maxSellableCount(int sellItemIndex, ItemStack stack) {
        if (stack == null || stack.isEmpty() || !matchesSellOffer(stack, sellItemIndex)) return 0;
        int unit = sellUnitCount(sellItemIndex, stack);
        return Math.max(0, stack.getCount()) / unit * unit;
    }

    private int normalizeSellCount(ItemStack stack, int requestedCount) {
        if (stack == null || stack.isEmpty() || requestedCount <= 0) return 0;
        int unit = sellUnitCount(stack);
        int max = maxSellableCount(stack);
        if (max <= 0) return 0;
        int count = clamp(requestedCount, 0, max);
        // The count is rounded down to a whole number of units. If that gives zero, one unit is
        // returned, capped by max. With unit 16 and max 32, a request of 5 gives 16 and a request
        // of 40 gives 32.
        count = count / unit * unit;
        return count <= 0 ? Math.min(unit, max) : count;
    }

    private int normalizeSellCount(int sellItemIndex, ItemStack stack, int requestedCount) {
        if (stack == null || stack.isEmpty() || requestedCount <= 0 || !matchesSellOffer(stack, sellItemIndex)) return 0;
        int unit = sellUnitCount(sellItemIndex, stack);
        int max = maxSellableCount(sellItemIndex, stack);
        if (max <= 0) return 0;
        int count = clamp(requestedCount, 0, max);
        count = count / unit * unit;
        return count <= 0 ? Math.min(unit, max) : count;
    }

    private int sellUnitsFor(ItemStack stack, int count) {
        if (count <= 0) return 0;
        // Integer division, so a partial unit earns nothing. 40 items at a unit of 16 are 2 units.
        return Math.max(0, count / sellUnitCount(stack));
    }

    private int sellUnitsFor(int sellItemIndex, ItemStack stack, int count) {
        if (count <= 0) return 0;
        return Math.max(0, count / sellUnitCount(sellItemIndex, stack));
    }

    private long sellReceiveFor(ItemStack stack, int count) {
        int price = sellPriceEach(stack);
        if (price <= 0) return 0L;
        // The price is per unit, not per item. At 3 per unit of 16, 40 items receive 6. The
        // product is taken as a long.
        return safeMultiplyLong(price, sellUnitsFor(stack, count));
    }

    private long sellReceiveFor(SellBasketEntry entry) {
        return entry == null ? 0L : sellReceiveFor(entry.sellItemIndex(), entry.stack(), entry.count());
    }

    private long sellReceiveFor(int sellItemIndex, ItemStack stack, int count) {
        int price = sellPriceEach(sellItemIndex, stack);
        if (price <= 0) return 0L;
        return safeMultiplyLong(price, sellUnitsFor(sellItemIndex, stack, count));
    }

    private JsonObject sellOfferData(int sellItemIndex) {
        JsonArray sellItems = runtimeSellItems;
        if (sellItemIndex < 0 || sellItemIndex >= sellItems.size()) {
            return null;
        }
        JsonElement element = sellItems.get(sellItemIndex);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private int firstSellOfferIndexForStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return -1;
        }
        JsonArray sellItems = runtimeSellItems;
        for (int i = 0; i < sellItems.size(); i++) {
            JsonElement element = sellItems.get(i);
            if (element != null && element.isJsonObject() && matchesSellItem(stack, element.getAsJsonObject())) {
                return i;
            }
        }
        return -1;
    }

    private boolean matchesSellOffer(ItemStack stack, int sellItemIndex) {
        JsonObject offer = sellOfferData(sellItemIndex);
        return offer != null && matchesSellItem(stack, offer);
    }
    private static ItemStack stackFromItemId(String itemId) {
        Item item = itemFromId(itemId);
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    private static ItemStack currencyStack(CurrencyDefinition definition, String fallbackItemId, String fallbackItemNbt) {
        // The definition's icon and NBT each fall back to the given values on their own when
        // blank.
        String itemId = definition == null ? fallbackItemId : firstNonBlank(definition.itemIcon(), fallbackItemId);
        String itemNbt = definition == null ? fallbackItemNbt : firstNonBlank(definition.itemNbt(), fallbackItemNbt);
        ItemStack stack = stackFromItemId(itemId);
        return stackWithNbt(stack, itemNbt);
    }

    /**
     * NBT is applied to the given stack in place. A blank NBT or an empty stack returns the input
     * unchanged.
     */
    private static ItemStack stackWithNbt(ItemStack stack, String nbt) {
        if (stack == null || stack.isEmpty() || nbt == null || nbt.isBlank()) {
            return stack == null ? ItemStack.EMPTY : stack;
        }
        DochiItemStackCompat.applyLegacyTag(stack, nbt);
        return stack;
    }

    private static ItemStack copyWithCount(ItemStack stack, int count) {
        if (stack == null || stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack copy = stack.copy();
        // Only shrinks the copy. A count above the stack size returns a full-size copy, and the
        // source stack is never changed.
        int shrink = Math.max(0, copy.getCount() - count);
        if (shrink > 0) {
            copy.shrink(shrink);
        }
        return copy;
    }

	private long playerCurrencyAmount(ShopCurrencyResolver.Resolved payment) {
		if (payment == null || !payment.valid()) return 0L;
		// This check comes before the CURRENCY branch, so a CURRENCY payment whose definition is a
		// currency system is valued from inventory units, not from the HUD balance.
		if (payment.kind() == ShopCurrencySpec.Kind.NUMISMATICS
				|| payment.definition() != null && payment.definition().isCurrencySystem()) {
			Minecraft mc = Minecraft.getInstance();
			List<CurrencySystemDefinition.Unit> units =
					payment.kind() == ShopCurrencySpec.Kind.NUMISMATICS
					? NumismaticsCompat.units()
					: CurrencySystemDefinition.units(payment.definition());
			return CurrencySystemInventory.inventoryValue(
					mc == null || mc.player == null ? null : mc.player.getInventory(), units);
		}
		if (payment.kind() == ShopCurrencySpec.Kind.CURRENCY)
			return CurrencyHudOverlay.balanceForId(payment.currencyId());
		if (payment.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) {
			Minecraft minecraft = Minecraft.getInstance();
			return CobbleDollarsCompat.balance(minecraft == null ? null : minecraft.player);
		}
		// Physical item currencies are counted once per game tick and cached by logical key.
		String logicalKey = payment.logicalKey();
		Long cached = framePhysicalCurrencyCounts.get(logicalKey);
		if (cached != null) return cached;
		long amount = playerItemCurrencyAmount(payment.itemId(), payment.itemNbt());
		framePhysicalCurrencyCounts.put(logicalKey, amount);
		return amount;
	}

	/**
	 * Counts are cleared only when the level object or its game time changes. Level is compared by
	 * identity, so changing world clears the counts even at the same tick. With no level, the tick
	 * falls back to Long.MIN_VALUE, which matches the starting state.
	 */
	private void ensurePhysicalCurrencyCountCacheCurrent() {
		Minecraft minecraft = Minecraft.getInstance();
		Object level = minecraft == null ? null : minecraft.level;
		long gameTick = minecraft != null && minecraft.level != null
				? minecraft.level.getGameTime()
				: Long.MIN_VALUE;
		if (cachedPhysicalCurrencyLevel == level && cachedPhysicalCurrencyTick == gameTick) return;
		cachedPhysicalCurrencyLevel = level;
		cachedPhysicalCurrencyTick = gameTick;
		framePhysicalCurrencyCounts.clear();
	}

	private long playerItemCurrencyAmount(String itemId, String itemNbt) {
		ItemStack prototype = ShopItemFactory.currencyStack(itemId, itemNbt);
		if (prototype.isEmpty()) return 0L;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft != null && minecraft.player != null) {
			long count = 0L;
			Inventory inventory = minecraft.player.getInventory();
			// NBT is matched only when the payment names non-blank NBT; otherwise any stack of the
			// item counts.
			boolean matchNbt = itemNbt != null && !itemNbt.isBlank();
			count += countItem(inventory.items, prototype, matchNbt);
			count += countItem(inventory.offhand, prototype, matchNbt);
			return count;
		}
		return 0L;
	}

	private static long countItem(Iterable<ItemStack> stacks, ItemStack prototype, boolean matchNbt) {
		long count = 0L;
		for (ItemStack stack : stacks) {
			if (ShopInventoryService.matchesItemCurrency(stack, prototype, matchNbt))
				count += stack.getCount();
		}
		return count;
	}

	/**
	 * Non-positive inputs give 0, and a product past Integer.MAX_VALUE is clamped rather than
	 * wrapped.
	 */
	private static int safeMultiply(int value, int multiplier) {
		if (value <= 0 || multiplier <= 0) return 0;
		long result = (long) value * (long) multiplier;
		return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
	}

	/**
	 * Non-positive inputs give 0.
	 */
	private static long safeMultiplyLong(int value, int multiplier) {
		if (value <= 0 || multiplier <= 0) return 0L;
		try { return Math.multiplyExact((long) value, (long) multiplier); }
		catch (ArithmeticException ignored) { return Long.MAX_VALUE; }
	}

	/**
	 * Non-positive inputs count as zero. A sum that overflows saturates at Long.MAX_VALUE, so
	 * totals never wrap to a negative number.
	 */
	private static long safeAddLong(long left, long right) {
		if (left <= 0L) return Math.max(0L, right);
		if (right <= 0L) return left;
		long result = left + right;
		return result < 0L ? Long.MAX_VALUE : result;
	}

	private String currencyDisplayName(CurrencyDefinition definition, String itemId, String itemNbt) {
		if (definition != null && definition.isCurrencySystem())
			return CurrencySystemDefinition.unitName(definition);
		if (definition != null) {
			String translatedName = DochiGameEditorText.translateIfKey(
					definition.name(), definition.nameTranslationKey());
			return firstNonBlank(translatedName, definition.id(), itemId);
		}
		return displayName(currencyStack(null, itemId, itemNbt), itemId);
	}

	private String currencyDisplayName(ShopCurrencyResolver.Resolved payment) {
		// Numismatics gets an empty name, so runtimeMoneyText shows the bare amount.
		if (payment != null && payment.kind() == ShopCurrencySpec.Kind.NUMISMATICS) return "";
		if (payment != null && payment.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS) return "CobbleDollars";
		return payment == null ? "currency" : currencyDisplayName(payment.definition(), payment.itemId(), payment.itemNbt());
	}

	/**
	 * The "CB" unit is what makes ownedAmountText append " CB".
	 */
	private String currencyUnit(ShopCurrencyResolver.Resolved payment) {
		return payment != null && payment.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS
				? "CB" : currencyDisplayName(payment);
	}

	private String shopTitle() { return runtimeShopTitle; }

	/**
	 * Buy and sell buttons fall back to the shared "action_button" text spec when the mode has no
	 * spec for their own role.
	 */
	private String componentText(String role, String key, String fallback) {
		String translatedFallback = shopText(key, fallback);
		if (runtimeGui == null) return translatedFallback;
		RuntimeTextSpec spec = runtimeGui.text(mode, role);
		if (spec == null && ("buy_button".equals(role) || "sell_button".equals(role)))
			spec = runtimeGui.text(mode, "action_button");
		return spec == null ? translatedFallback : spec.resolve(translatedFallback);
	}

	private static String shopText(String key, String fallback) {
		// The "\0" separator keeps pairs such as ("ab", "c") and ("a", "bc") apart. The cache is
		// static and never evicted, so it is shared by every screen. A null key is cached under ""
		// but still looked up as "...shop.null".
		String cacheKey = (key == null ? "" : key) + "\0" + (fallback == null ? "" : fallback);
		return SHOP_TEXT_CACHE.computeIfAbsent(cacheKey, ignored ->
				DochiGameEditorText.translateOrFallback("dochi_rpg_maker.runtime.shop." + key, fallback));
	}

	/**
	 * Negative amounts are shown as 0. Example: 1234567 has 7 digits, so (7 - 1) / 3 = 2
	 * separators and a first group of 7 % 3 = 1 digit, giving "1,234,567".
	 */
	private static String fullAmount(long amount) {
		long safeAmount = Math.max(0L, amount);
		// The mask works only because the table length is a power of two; folding the high 32 bits
		// into the low ones keeps large amounts from all landing in the slot of their low word. A
		// hash clash simply overwrites the slot.
		int cacheIndex = ((int) (safeAmount ^ (safeAmount >>> 32))) & (FORMATTED_AMOUNT_VALUES.length - 1);
		String cached = FORMATTED_AMOUNT_VALUES[cacheIndex];
		// The null check stops a never-filled slot, whose key still reads 0, from being taken as a
		// hit for amount 0.
		if (cached != null && FORMATTED_AMOUNT_KEYS[cacheIndex] == safeAmount) return cached;
		String digits = Long.toString(safeAmount);
		int separators = Math.max(0, (digits.length() - 1) / 3);
		if (separators == 0) {
			FORMATTED_AMOUNT_KEYS[cacheIndex] = safeAmount;
			FORMATTED_AMOUNT_VALUES[cacheIndex] = digits;
			return digits;
		}
		StringBuilder out = new StringBuilder(digits.length() + separators);
		int firstGroup = digits.length() % 3;
		// A length that divides by 3, such as 123456, starts with a full group: "123,456".
		if (firstGroup == 0) firstGroup = 3;
		out.append(digits, 0, firstGroup);
		for (int i = firstGroup; i < digits.length(); i += 3) {
			out.append(',').append(digits, i, i + 3);
		}
		String formatted = out.toString();
		FORMATTED_AMOUNT_KEYS[cacheIndex] = safeAmount;
		FORMATTED_AMOUNT_VALUES[cacheIndex] = formatted;
		return formatted;
	}

	private static String plainAmount(long amount) {
		return fullAmount(amount);
	}

	private static String amountForWidth(long amount, int maxChars) {
		return fullAmount(amount);
	}

	private static String ownedAmountText(long amount, String currencyUnit) {
		String formatted = amountForWidth(amount, 10);
		return "CB".equals(currencyUnit) ? formatted + " CB" : formatted;
	}

	private static String runtimeMoneyText(long amount, String currencyName) {
		String name = currencyName == null ? "" : currencyName.trim();
		return name.isEmpty() ? plainAmount(amount) : plainAmount(amount) + " " + name;
	}

	private static String nbtString(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return "";
		return DochiItemStackCompat.legacyTagString(stack);
	}

	/**
	 * A negative stock is shown as the translated word "all".
	 */
	private static String stockText(int stock) {
		return stock < 0 ? shopText("all", "all") : String.valueOf(stock);
	}

	/**
	 * Both limits negative means unlimited. Otherwise a negative stock shows as 0 and a negative
	 * max copies the stock: (-1, 10) gives "0/10" and (5, -1) gives "5/5".
	 */
	private static String stockLineText(int stock, int maxStock) {
		if (stock < 0 && maxStock < 0) return "∞";
		int safeStock = Math.max(0, stock);
		int safeMax = maxStock < 0 ? safeStock : Math.max(0, maxStock);
		return safeStock + "/" + safeMax;
	}

	private static String compactAmount(long amount) {
		long safe = Math.max(0L, amount);
		if (safe >= 1_000_000_000L) return compactUnit(safe, 1_000_000_000L, "b");
		if (safe >= 1_000_000L) return compactUnit(safe, 1_000_000L, "m");
		if (safe >= 1_000L) return compactUnit(safe, 1_000L, "k");
		return String.valueOf(safe);
	}

	/**
	 * Example: 1234567 with unit 1000000 gives whole 1 and decimal (12345670 / 1000000) % 10 = 2,
	 * so "1.2m". From 100 units up the decimal is dropped, so 150500 becomes "150k". A zero
	 * decimal is also dropped: 2000 becomes "2k".
	 */
	private static String compactUnit(long amount, long unit, String suffix) {
		long whole = amount / unit;
		long decimal = (amount * 10L / unit) % 10L;
		if (whole < 100L && decimal != 0L) return whole + "." + decimal + suffix;
		return whole + suffix;
	}

	private static String displayName(ItemStack stack, String fallback) {
		String cleanFallback = fallback == null ? "" : fallback.trim();
		// A fallback containing ":" is taken as an item id, so the stack's own hover name wins
		// over it.
		if (stack == null || stack.isEmpty()) return cleanFallback.isBlank() ? shopText("item", "Item") : cleanFallback;
		// A fallback that is not an item id is treated as an explicit display name.
		if (!cleanFallback.isBlank() && !cleanFallback.contains(":")) return cleanFallback;
		try {
			String value = stack.getHoverName().getString();
			return value == null || value.isBlank() ? firstNonBlank(cleanFallback, shopText("item", "Item")) : value;
		} catch (RuntimeException ignored) {
			return firstNonBlank(cleanFallback, shopText("item", "Item"));
		}
	}

	private static String displayName(ItemStack stack, JsonObject item) {
		String explicitName = ShopDocument.string(item, "name", "");
		String translatedName = DochiGameEditorText.translateIfKey(
				explicitName, ShopDocument.boolValue(item, "nameTranslationKey", false));
		return displayName(stack, translatedName);
	}

	private static void setBoxMaxLength(EditBox box, int maxLength) {
		box.setMaxLength(maxLength);
	}

	private static void setBoxBordered(EditBox box, boolean bordered) {
		box.setBordered(bordered);
	}

	private static void setBoxTextColor(EditBox box, int color) {
		box.setTextColor(color);
	}

	private static void setBoxTextColorUneditable(EditBox box, int color) {
		box.setTextColorUneditable(color);
	}

	private static void setBoxValue(EditBox box, String value) {
		box.setValue(value == null ? "" : value);
	}

	private static String getBoxValue(EditBox box) {
		return box == null ? "" : box.getValue();
	}

	private static boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) {
		return listener != null && listener.mouseClicked(mouseX, mouseY, button);
	}

	private static boolean invokeMouseScrolled(GuiEventListener listener, double mouseX, double mouseY, double delta) {
		// The scroll amount goes only to the vertical axis; the horizontal amount is always 0.
		return listener != null && listener.mouseScrolled(mouseX, mouseY, 0.0D, delta);
	}

	private boolean invokeMouseScrolledOnChildren(double mouseX, double mouseY, double delta) {
		for (GuiEventListener listener : children()) {
			if (invokeMouseScrolled(listener, mouseX, mouseY, delta)) return true;
		}
		return false;
	}

	/**
	 * Pending quantity edits are committed before focus moves, but only when focus changes to a
	 * different widget.
	 */
	private void invokeFocus(GuiEventListener listener) {
		GuiEventListener current = focusedWidget();
		if (current != listener) commitFocusedQuantityFields();
		for (GuiEventListener child : children()) setWidgetFocused(child, child == listener);
		setFocused(listener);
	}

	private void commitFocusedQuantityFields() {
		if (sellRowQuantityBoxFocused()) commitSellRowQuantityBox(true);
		// With the sell flyout open, the quantity box feeds the sell quantity instead of the buy
		// quantity.
		if (quantityBoxFocused()) {
			if (sellQuantityFlyoutOpen) sellQuantityFromBox();
			else commitQuantityBox();
		}
	}

	private static void setWidgetFocused(GuiEventListener listener, boolean focused) {
		if (listener != null) listener.setFocused(focused);
	}

	private GuiEventListener focusedWidget() {
		return getFocused();
	}

	/**
	 * The value is trimmed before parsing. Blank or malformed input gives the fallback rather than
	 * an exception.
	 */
	private static int parseInt(String value, int fallback) {
		if (value == null || value.isBlank()) return fallback;
		try { return Integer.parseInt(value.trim()); } catch (NumberFormatException ignored) { return fallback; }
	}

	private static String ensureJson(String value) {
		String clean = value == null ? "" : value.trim();
		// The ".json" test ignores case, and a blank value stays blank rather than becoming
		// ".json".
		if (clean.isBlank() || clean.toLowerCase(Locale.ROOT).endsWith(".json")) return clean;
		return clean + ".json";
	}

	/**
	 * Backslashes are turned into slashes before the prefixes are tested. Each prefix is stripped
	 * at most once and in this order, so "config\dochi_rpg_maker\gui\shop.json" becomes
	 * "shop.json".
	 */
	private static String stripGuiPrefix(String value) {
		String clean = value == null ? "" : value.trim().replace('\\', '/');
		while (clean.startsWith("./")) clean = clean.substring(2);
		String displayPrefix = "config/dochi_rpg_maker/";
		if (clean.startsWith(displayPrefix)) clean = clean.substring(displayPrefix.length());
		String legacyPrefix = "dochi_rpg_maker/";
		if (clean.startsWith(legacyPrefix)) clean = clean.substring(legacyPrefix.length());
		if (clean.startsWith("gui/")) clean = clean.substring("gui/".length());
		return clean;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private static int parseHexColor(String value, int fallback) {
		int parsed = parseHexColorOrNegative(value);
		// The fallback is masked to 24 bits as well, so any alpha it carries is dropped.
		return parsed < 0 ? fallback & 0xFFFFFF : parsed;
	}

	/**
	 * Returns -1 when the value cannot be parsed. A parsed value is masked to 24 bits, so it is
	 * never negative and cannot be confused with -1.
	 */
	private static int parseHexColorOrNegative(String value) {
		String clean = value == null ? "" : value.trim();
		if (clean.startsWith("#")) clean = clean.substring(1);
		// An 8-digit value carries a leading alpha byte, which is dropped.
		if (clean.length() == 8) clean = clean.substring(2);
		if (clean.length() != 6) return -1;
		try { return Integer.parseInt(clean, 16) & 0xFFFFFF; } catch (NumberFormatException ignored) { return -1; }
	}

	/**
	 * The value returned is trimmed, and "" comes back when every value is null or blank.
	 */
	private static String firstNonBlank(String... values) {
		for (String value : values) {
			if (value != null && !value.isBlank()) return value.trim();
		}
		return "";
	}

	/**
	 * Any unrecognised or blank value means "stretch".
	 */
	private static String normalizeImageFit(String value) {
		String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
		return switch (clean) {
			case "contain", "keep_ratio", "keep-ratio", "ratio" -> "contain";
			case "tile", "repeat" -> "tile";
			default -> "stretch";
		};
	}

	/**
	 * Both edges are inclusive, so a point exactly at x + width still counts as inside.
	 */
	private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
		return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
	}

	/**
	 * The comparisons are strict, so rectangles that only share an edge do not intersect.
	 */
	private static boolean intersects(RuntimeRect left, RuntimeRect right) {
		return left != null && right != null
				&& left.x() < right.x() + right.w()
				&& left.x() + left.w() > right.x()
				&& left.y() < right.y() + right.h()
				&& left.y() + left.h() > right.y();
	}

	@Environment(EnvType.CLIENT)
	private static final class RuntimeBuyItem {
		private final ItemStack stack;
		private final ShopCurrencyResolver.Resolved payment;
		private final ItemStack paymentStack;
		private final String paymentName;
		private final String paymentUnit;
		private final String name;
		private final String description;
		private final String searchText;
		private final int price;
		private final int stock;
		private final int maxStock;
		private final String stockLine;
		private final RuntimeStockTimerStyle timerStyle;

		/**
		 * Integer.MIN_VALUE never equals a clamped quantity, so the first update always computes
		 * the texts.
		 */
		private int renderedQuantity = Integer.MIN_VALUE;
		private long totalPrice;
		private String quantityText = "1";
		private String priceText = "0";

		private RuntimeBuyItem(ItemStack stack, ShopCurrencyResolver.Resolved payment,
				ItemStack paymentStack, String paymentName, String paymentUnit,
				String name, String description, String searchText, int price, int stock, int maxStock,
				String stockLine, RuntimeStockTimerStyle timerStyle) {
			this.stack = stack;
			this.payment = payment;
			this.paymentStack = paymentStack;
			this.paymentName = paymentName;
			this.paymentUnit = paymentUnit;
			this.name = name;
			this.description = description;
			this.searchText = searchText;
			this.price = price;
			this.stock = stock;
			this.maxStock = maxStock;
			this.stockLine = stockLine;
			this.timerStyle = timerStyle;
		}

		ItemStack stack() { return stack; }
		ShopCurrencyResolver.Resolved payment() { return payment; }
		ItemStack paymentStack() { return paymentStack; }
		String paymentName() { return paymentName; }
		String paymentUnit() { return paymentUnit; }
		String name() { return name; }
		String description() { return description; }
		String searchText() { return searchText; }
		int price() { return price; }
		int stock() { return stock; }
		int maxStock() { return maxStock; }
		String stockLine() { return stockLine; }
		RuntimeStockTimerStyle timerStyle() { return timerStyle; }

		// Recomputes the cached price texts only when the shown quantity changes.
		void updateRenderedQuantity(int quantity) {
			// Quantities below 1 are shown and priced as 1.
			int safeQuantity = Math.max(1, quantity);
			if (renderedQuantity == safeQuantity) return;
			renderedQuantity = safeQuantity;
			totalPrice = safeMultiplyLong(price, safeQuantity);
			quantityText = Integer.toString(safeQuantity);
			// Payment is read without a null check, so every buy item must carry one.
			priceText = payment.kind() == ShopCurrencySpec.Kind.COBBLEDOLLARS
					? runtimeMoneyText(totalPrice, paymentUnit)
					: plainAmount(totalPrice);
		}
	}

    @Environment(EnvType.CLIENT)
    private static final class RuntimeShopStyle {
        final String fillColor;
        final int fillOpacity;
        final boolean fillNone;
        final String borderColor;
        final boolean borderNone;
        final int glow;
        final String rowFillColor;
        final String rowSelectedColor;
        final String rowTextColor;
        final String rowSubtextColor;
        final String rowPriceColor;
        final String quantityTextColor;
        final String quantityButtonTextColor;
        final String imagePath;
        final String imageFit;
        final boolean imageCropEnabled;
        final int imageCropX;
        final int imageCropY;
        final int imageCropW;
        final int imageCropH;
        final int imageCropSourceW;
        final int imageCropSourceH;

        final int fillRgb;
        final int borderRgb;
        final int rowFillRgb;
        final int rowSelectedRgb;
        final int rowTextRgb;
        final int rowSubtextRgb;
        final int rowPriceRgb;
        final int quantityTextRgb;
        final int quantityButtonTextRgb;
        final int fillArgbValue;
        final int hoverFillArgbValue;
        final int borderArgbValue;
        final int hoverBorderArgbValue;
        final boolean rowFillNone;
        final boolean rowSelectedNone;
        final boolean rowTextNone;
        final boolean rowSubtextNone;
        final boolean rowPriceNone;
        final boolean quantityTextNone;
        final boolean quantityButtonTextNone;
        final ResourceLocation imageTexture;
        final boolean imageContain;
        /**
         * This is the only field that is not final. It is set after construction by withTileRatio,
         * which changes this instance and returns it.
         */
        ComponentTileRatio tileRatio = ComponentTileRatio.defaults();

        RuntimeShopStyle withTileRatio(JsonObject source, ComponentTileRatio fallback) {
            tileRatio = ComponentTileRatio.from(source, fallback);
            return this;
        }

        /**
         * Each shorter constructor fills the remaining colours with the same defaults the full
         * constructor falls back to for blank input.
         */
        RuntimeShopStyle(String fillColor, int fillOpacity, boolean fillNone, String borderColor, boolean borderNone, int glow) {
            this(fillColor, fillOpacity, fillNone, borderColor, borderNone, glow, "#20242C", "#244068", "#F1F5F9", "#AEB7C5", "#A7FF70", "#D8DDE8", "#D8DDE8", "");
        }

        RuntimeShopStyle(String fillColor, int fillOpacity, boolean fillNone, String borderColor, boolean borderNone, int glow,
                         String rowFillColor, String rowSelectedColor, String rowTextColor, String rowSubtextColor, String rowPriceColor) {
            this(fillColor, fillOpacity, fillNone, borderColor, borderNone, glow, rowFillColor, rowSelectedColor, rowTextColor, rowSubtextColor, rowPriceColor, "#D8DDE8", "#D8DDE8", "");
        }

        RuntimeShopStyle(String fillColor, int fillOpacity, boolean fillNone, String borderColor, boolean borderNone, int glow,
                         String rowFillColor, String rowSelectedColor, String rowTextColor, String rowSubtextColor, String rowPriceColor,
                         String quantityTextColor, String quantityButtonTextColor) {
            this(fillColor, fillOpacity, fillNone, borderColor, borderNone, glow, rowFillColor, rowSelectedColor, rowTextColor, rowSubtextColor, rowPriceColor, quantityTextColor, quantityButtonTextColor, "");
        }

        RuntimeShopStyle(String fillColor, int fillOpacity, boolean fillNone, String borderColor, boolean borderNone, int glow,
                         String rowFillColor, String rowSelectedColor, String rowTextColor, String rowSubtextColor, String rowPriceColor,
                         String quantityTextColor, String quantityButtonTextColor, String imagePath) {
            // By default the crop is off, the source is 256×256 and the fit is "stretch".
            this(fillColor, fillOpacity, fillNone, borderColor, borderNone, glow, rowFillColor, rowSelectedColor, rowTextColor, rowSubtextColor,
                    rowPriceColor, quantityTextColor, quantityButtonTextColor, imagePath, false, 0, 0, 0, 0, 256, 256, "stretch");
        }

        RuntimeShopStyle(String fillColor, int fillOpacity, boolean fillNone, String borderColor, boolean borderNone, int glow,
                         String rowFillColor, String rowSelectedColor, String rowTextColor, String rowSubtextColor, String rowPriceColor,
                         String quantityTextColor, String quantityButtonTextColor, String imagePath,
                         boolean imageCropEnabled, int imageCropX, int imageCropY, int imageCropW, int imageCropH, int imageCropSourceW, int imageCropSourceH,
                         String imageFit) {
            this.fillColor = firstNonBlank(fillColor, "#243D63");
            // Opacity and glow are percentages held in the range 0–100.
            this.fillOpacity = clamp(fillOpacity, 0, 100);
            this.fillNone = fillNone;
            this.borderColor = firstNonBlank(borderColor, "#9DC5FF");
            this.borderNone = borderNone;
            this.glow = clamp(glow, 0, 100);
            this.rowFillColor = firstNonBlank(rowFillColor, "#20242C");
            this.rowSelectedColor = firstNonBlank(rowSelectedColor, "#244068");
            this.rowTextColor = firstNonBlank(rowTextColor, "#F1F5F9");
            this.rowSubtextColor = firstNonBlank(rowSubtextColor, "#AEB7C5");
            this.rowPriceColor = firstNonBlank(rowPriceColor, "#A7FF70");
            this.quantityTextColor = firstNonBlank(quantityTextColor, "#D8DDE8");
            this.quantityButtonTextColor = firstNonBlank(quantityButtonTextColor, "#D8DDE8");
            // Null becomes an empty path. Surrounding spaces are trimmed and backslashes become
            // forward slashes.
            this.imagePath = imagePath == null ? "" : imagePath.trim().replace('\\', '/');
            this.imageFit = normalizeImageFit(imageFit);
            this.imageCropEnabled = imageCropEnabled;
            this.imageCropX = Math.max(0, imageCropX);
            this.imageCropY = Math.max(0, imageCropY);
            this.imageCropW = Math.max(0, imageCropW);
            this.imageCropH = Math.max(0, imageCropH);
            // Crop offsets and sizes may be 0, but the source dimensions are never below 1.
            this.imageCropSourceW = Math.max(1, imageCropSourceW);
            this.imageCropSourceH = Math.max(1, imageCropSourceH);
            // Fill and border always end up with a usable RGB by falling back to the built-in
            // colours. Row and quantity colours instead keep a negative result, so each accessor
            // can substitute the caller's fallback.
            int parsedFill = parseHexColorOrNegative(this.fillColor);
            int parsedBorder = parseHexColorOrNegative(this.borderColor);
            fillRgb = parsedFill < 0 ? 0x243D63 : parsedFill;
            borderRgb = parsedBorder < 0 ? 0x9DC5FF : parsedBorder;
            rowFillRgb = parseHexColorOrNegative(this.rowFillColor);
            rowSelectedRgb = parseHexColorOrNegative(this.rowSelectedColor);
            rowTextRgb = parseHexColorOrNegative(this.rowTextColor);
            rowSubtextRgb = parseHexColorOrNegative(this.rowSubtextColor);
            rowPriceRgb = parseHexColorOrNegative(this.rowPriceColor);
            quantityTextRgb = parseHexColorOrNegative(this.quantityTextColor);
            quantityButtonTextRgb = parseHexColorOrNegative(this.quantityButtonTextColor);
            // Opacity is a 0–100 percentage scaled to an 8-bit alpha with integer division. For
            // example, 74 gives 74*255/100 = 188 (0xBC), so #243D63 becomes 0xBC243D63. A "none"
            // fill is a fully transparent 0.
            fillArgbValue = this.fillNone ? 0 : ((this.fillOpacity * 255 / 100) << 24) | fillRgb;
            // The hover fill lightens each channel by 20, capped at 255. For example, 0x243D63
            // becomes 0x385177.
            int r = Math.min(255, ((fillRgb >> 16) & 0xFF) + 20);
            int g = Math.min(255, ((fillRgb >> 8) & 0xFF) + 20);
            int b = Math.min(255, (fillRgb & 0xFF) + 20);
            // Hover opacity is the base plus 8 points, capped at 100, so 74 becomes 82, which is
            // alpha 209 (0xD1). The shift binds after the multiply and divide, so the whole scaled
            // value lands in the alpha byte.
            hoverFillArgbValue = this.fillNone ? 0 : (clamp(this.fillOpacity + 8, 0, 100) * 255 / 100 << 24) | (r << 16) | (g << 8) | b;
            // The border uses a fixed alpha of 0xE6 whatever the fill opacity; on hover it becomes
            // fully opaque.
            borderArgbValue = this.borderNone ? 0 : 0xE6000000 | borderRgb;
            hoverBorderArgbValue = this.borderNone ? 0 : 0xFF000000 | borderRgb;
            // A colour that is blank or "none" turns that part off. The matching accessor then
            // returns 0 rather than the fallback, so "none" is not treated like an unparsable
            // colour.
            rowFillNone = rowColorNone(this.rowFillColor);
            rowSelectedNone = rowColorNone(this.rowSelectedColor);
            rowTextNone = rowColorNone(this.rowTextColor);
            rowSubtextNone = rowColorNone(this.rowSubtextColor);
            rowPriceNone = rowColorNone(this.rowPriceColor);
            quantityTextNone = rowColorNone(this.quantityTextColor);
            quantityButtonTextNone = rowColorNone(this.quantityButtonTextColor);
            imageTexture = resourceLocationForImage(this.imagePath);
            imageContain = "contain".equals(this.imageFit);
        }

        int fillArgb() {
            return fillArgbValue;
        }

        int hoverFillArgb() {
            return hoverFillArgbValue;
        }

        int borderArgb() {
            return borderArgbValue;
        }

        int hoverBorderArgb() {
            return hoverBorderArgbValue;
        }

        /**
         * Returns 0 when the row fill is off. Otherwise the alpha is clamped to 0–255 and the
         * caller's RGB is used when the stored colour did not parse.
         */
        int rowFillArgb(int alpha, int fallbackRgb) {
            if (rowFillNone) {
                return 0;
            }
            return clamp(alpha, 0, 255) << 24 | (rowFillRgb < 0 ? fallbackRgb : rowFillRgb);
        }

        int rowSelectedArgb(int alpha, int fallbackRgb) {
            if (rowSelectedNone) {
                return 0;
            }
            return clamp(alpha, 0, 255) << 24 | (rowSelectedRgb < 0 ? fallbackRgb : rowSelectedRgb);
        }

        int rowTextArgb(int fallbackRgb) {
            if (rowTextNone) {
                return 0;
            }
            return 0xFF000000 | (rowTextRgb < 0 ? fallbackRgb : rowTextRgb);
        }

        int rowSubtextArgb(int fallbackRgb) {
            if (rowSubtextNone) {
                return 0;
            }
            return 0xFF000000 | (rowSubtextRgb < 0 ? fallbackRgb : rowSubtextRgb);
        }

        int rowPriceArgb(int fallbackRgb) {
            if (rowPriceNone) {
                return 0;
            }
            return 0xFF000000 | (rowPriceRgb < 0 ? fallbackRgb : rowPriceRgb);
        }

        int quantityTextArgb(int fallbackRgb) {
            if (quantityTextNone) {
                return 0;
            }
            return 0xFF000000 | (quantityTextRgb < 0 ? fallbackRgb : quantityTextRgb);
        }

        int quantityButtonTextArgb(int fallbackRgb) {
            if (quantityButtonTextNone) {
                return 0;
            }
            return 0xFF000000 | (quantityButtonTextRgb < 0 ? fallbackRgb : quantityButtonTextRgb);
        }

        private static boolean rowColorNone(String value) {
            return value == null || value.isBlank() || value.equalsIgnoreCase("none");
        }

        /**
         * When aliased keys are both set, the first one wins: fill over fillColor, fillOpacity
         * over opacity, outlineGlow over borderGlow. The defaults are 74% opacity and glow 20.
         */
        static RuntimeShopStyle defaultStyle(JsonObject root) {
            JsonObject object = ShopDocument.object(root, "defaultUiStyle");
            String fill = firstNonBlank(ShopDocument.string(object, "fill", ""), ShopDocument.string(object, "fillColor", ""), "#243D63");
            String border = firstNonBlank(ShopDocument.string(object, "border", ""), ShopDocument.string(object, "borderColor", ""), "#9DC5FF");
            int opacity = ShopDocument.intValue(object, "fillOpacity", ShopDocument.intValue(object, "opacity", 74));
            boolean fillNone = ShopDocument.boolValue(object, "fillNone", false) || fill.equalsIgnoreCase("none");
            boolean borderNone = ShopDocument.boolValue(object, "borderNone", false) || border.equalsIgnoreCase("none");
            int glow = ShopDocument.intValue(object, "outlineGlow", ShopDocument.intValue(object, "borderGlow", 20));
            // An empty string is passed when a part is "none". The constructor then substitutes
            // its default colour, but the ARGB stays 0 because of the none flag.
            return new RuntimeShopStyle(fillNone ? "" : fill, opacity, fillNone, borderNone ? "" : border, borderNone, glow)
                    .withTileRatio(root, ComponentTileRatio.defaults());
        }

        static RuntimeShopStyle stageFill(JsonObject stage, String colorKey, String noneKey, String opacityKey) {
            String fill = ShopDocument.string(stage, colorKey, "");
            // A blank colour means no fill unless the stage explicitly sets the none key to false.
            // Stage fills never get a border or glow, and opacity defaults to fully opaque.
            boolean fillNone = ShopDocument.boolValue(stage, noneKey, fill.isBlank()) || fill.equalsIgnoreCase("none");
            int opacity = ShopDocument.intValue(stage, opacityKey, 100);
            return new RuntimeShopStyle(fillNone ? "" : fill, opacity, fillNone, "", true, 0);
        }

        /**
         * Every key falls back to the base style, so an element only overrides what it names. A
         * null fallback means the stock panel look: 74% #243D63 with a #9DC5FF border and glow 20.
         */
        static RuntimeShopStyle fromElement(JsonObject object, RuntimeShopStyle fallback) {
            RuntimeShopStyle base = fallback == null ? new RuntimeShopStyle("#243D63", 74, false, "#9DC5FF", false, 20) : fallback;
            String fill = firstNonBlank(ShopDocument.string(object, "fill", ""), ShopDocument.string(object, "fillColor", ""), base.fillColor);
            int opacity = ShopDocument.intValue(object, "fillOpacity", ShopDocument.intValue(object, "opacity", base.fillOpacity));
            String border = firstNonBlank(ShopDocument.string(object, "border", ""), ShopDocument.string(object, "borderColor", ""), base.borderColor);
            int glow = ShopDocument.intValue(object, "outlineGlow", ShopDocument.intValue(object, "borderGlow", base.glow));
            // An inherited fillNone stays in force even when the element gives its own fill
            // colour, unless the element sets fillNone to false. A literal "none" colour always
            // turns the fill off.
            boolean fillNone = ShopDocument.boolValue(object, "fillNone", base.fillNone) || fill.equalsIgnoreCase("none");
            boolean borderNone = ShopDocument.boolValue(object, "borderNone", base.borderNone) || border.equalsIgnoreCase("none");
            String rowFill = firstNonBlank(ShopDocument.string(object, "rowFillColor", ""), base.rowFillColor);
            String rowSelected = firstNonBlank(ShopDocument.string(object, "rowSelectedColor", ""), base.rowSelectedColor);
            String rowText = firstNonBlank(ShopDocument.string(object, "rowTextColor", ""), base.rowTextColor);
            String rowSubtext = firstNonBlank(ShopDocument.string(object, "rowSubtextColor", ""), base.rowSubtextColor);
            String rowPrice = firstNonBlank(ShopDocument.string(object, "rowPriceColor", ""), base.rowPriceColor);
            String quantityText = firstNonBlank(ShopDocument.string(object, "quantityTextColor", ""), base.quantityTextColor);
            // When both spellings are present, the shorter quantityBtnTextColor key wins.
            String quantityButtonText = firstNonBlank(ShopDocument.string(object, "quantityBtnTextColor", ""), ShopDocument.string(object, "quantityButtonTextColor", ""), base.quantityButtonTextColor);
            String imagePath = firstNonBlank(ShopDocument.string(object, "image", ""), ShopDocument.string(object, "imagePath", ""), base.imagePath);
            String imageFit = normalizeImageFit(ShopDocument.string(object, "imageFit", base.imageFit));
            RuntimeImageCrop crop = RuntimeImageCrop.from(ShopDocument.object(object, "imageCrop"), base);
            return new RuntimeShopStyle(fillNone ? "" : fill, opacity, fillNone, borderNone ? "" : border, borderNone, glow,
                    rowFill, rowSelected, rowText, rowSubtext, rowPrice, quantityText, quantityButtonText, imagePath,
                    crop.enabled, crop.x, crop.y, crop.w, crop.h, crop.sourceW, crop.sourceH, imageFit)
                    .withTileRatio(object, base.tileRatio);
        }

        /**
         * Reads only choiceBtn-prefixed keys for the fill, border, image and crop. Row and
         * quantity colours pass through from the base unchanged.
         */
        static RuntimeShopStyle buttonFromElement(JsonObject object, RuntimeShopStyle fallback) {
            RuntimeShopStyle base = fallback == null ? new RuntimeShopStyle("#20252D", 85, false, "#9DC5FF", false, 20) : fallback;
            String fill = firstNonBlank(ShopDocument.string(object, "choiceBtnFill", ""), ShopDocument.string(object, "choiceBtnFillColor", ""), base.fillColor);
            String border = firstNonBlank(ShopDocument.string(object, "choiceBtnBorder", ""), ShopDocument.string(object, "choiceBtnBorderColor", ""), base.borderColor);
            int opacity = ShopDocument.intValue(object, "choiceBtnOpacity", base.fillOpacity);
            int glow = ShopDocument.intValue(object, "choiceBtnOutlineGlow", ShopDocument.intValue(object, "choiceBtnBorderGlow", base.glow));
            boolean fillNone = ShopDocument.boolValue(object, "choiceBtnFillNone", base.fillNone) || fill.equalsIgnoreCase("none");
            boolean borderNone = ShopDocument.boolValue(object, "choiceBtnBorderNone", base.borderNone) || border.equalsIgnoreCase("none");
            String imagePath = firstNonBlank(ShopDocument.string(object, "choiceBtnImage", ""), ShopDocument.string(object, "choiceBtnImagePath", ""), base.imagePath);
            // The image fit falls back first to the element's general imageFit, then to the base.
            String imageFit = normalizeImageFit(firstNonBlank(ShopDocument.string(object, "choiceBtnImageFit", ""), ShopDocument.string(object, "imageFit", ""), base.imageFit));
            RuntimeImageCrop crop = RuntimeImageCrop.from(ShopDocument.object(object, "choiceBtnImageCrop"), base);
            return new RuntimeShopStyle(fillNone ? "" : fill, opacity, fillNone, borderNone ? "" : border, borderNone, glow,
                    base.rowFillColor, base.rowSelectedColor, base.rowTextColor, base.rowSubtextColor, base.rowPriceColor,
                    base.quantityTextColor, base.quantityButtonTextColor, imagePath, crop.enabled, crop.x, crop.y, crop.w, crop.h,
                    crop.sourceW, crop.sourceH, imageFit)
                    .withTileRatio(object, base.tileRatio);
        }

        static RuntimeShopStyle quantityButtonFromElement(JsonObject object, RuntimeShopStyle fallback) {
            // The fallback supplies only glow, row and quantity text colours, image path, image
            // fit, crop source size and tile ratio. Fill, border and opacity always fall back to
            // the fixed literals below, never to the fallback style.
            RuntimeShopStyle base = fallback == null ? new RuntimeShopStyle("#20252D", 85, false, "#48515F", false, 20) : fallback;
            // The short "quantityBtn" key is tried before the longer "quantityButton" key, and the
            // literal is used last.
            String fill = firstNonBlank(ShopDocument.string(object, "quantityBtnFill", ""), ShopDocument.string(object, "quantityButtonFill", ""), "#20252D");
            String border = firstNonBlank(ShopDocument.string(object, "quantityBtnBorder", ""), ShopDocument.string(object, "quantityButtonBorder", ""), "#48515F");
            int opacity = ShopDocument.intValue(object, "quantityBtnOpacity", ShopDocument.intValue(object, "quantityButtonOpacity", 85));
            int glow = ShopDocument.intValue(object, "quantityBtnOutlineGlow", ShopDocument.intValue(object, "quantityBtnBorderGlow", base.glow));
            // A fill written as "none" counts the same as the flag, and the colour is then passed
            // on as "".
            boolean fillNone = ShopDocument.boolValue(object, "quantityBtnFillNone", false) || fill.equalsIgnoreCase("none");
            boolean borderNone = ShopDocument.boolValue(object, "quantityBtnBorderNone", false) || border.equalsIgnoreCase("none");
            String quantityButtonText = firstNonBlank(ShopDocument.string(object, "quantityBtnTextColor", ""), ShopDocument.string(object, "quantityButtonTextColor", ""), base.quantityButtonTextColor);
            String imagePath = firstNonBlank(ShopDocument.string(object, "quantityBtnImage", ""), ShopDocument.string(object, "quantityBtnImagePath", ""), ShopDocument.string(object, "quantityButtonImage", ""), ShopDocument.string(object, "quantityButtonImagePath", ""), base.imagePath);
            String imageFit = normalizeImageFit(firstNonBlank(ShopDocument.string(object, "quantityBtnImageFit", ""), ShopDocument.string(object, "quantityButtonImageFit", ""), base.imageFit));
            // Only the short key is read for the crop. The base style provides the source size
            // when the crop object leaves it out.
            RuntimeImageCrop crop = RuntimeImageCrop.from(ShopDocument.object(object, "quantityBtnImageCrop"), base);
            return new RuntimeShopStyle(fillNone ? "" : fill, opacity, fillNone, borderNone ? "" : border, borderNone, glow, base.rowFillColor, base.rowSelectedColor, base.rowTextColor, base.rowSubtextColor, base.rowPriceColor, base.quantityTextColor, quantityButtonText, imagePath, crop.enabled, crop.x, crop.y, crop.w, crop.h, crop.sourceW, crop.sourceH, imageFit).withTileRatio(object, base.tileRatio);
        }

        static RuntimeShopStyle quantityFieldFromElement(JsonObject object, RuntimeShopStyle fallback) {
            // Same rule as for buttons: the fallback does not feed fill, border or opacity.
            RuntimeShopStyle base = fallback == null ? new RuntimeShopStyle("#141B25", 85, false, "#9DC5FF", false, 20) : fallback;
            String fill = firstNonBlank(ShopDocument.string(object, "quantityFieldFill", ""), "#141B25");
            String border = firstNonBlank(ShopDocument.string(object, "quantityFieldBorder", ""), "#9DC5FF");
            // Opacity ignores the fallback style and defaults to 85.
            int opacity = ShopDocument.intValue(object, "quantityFieldOpacity", 85);
            int glow = ShopDocument.intValue(object, "quantityFieldOutlineGlow", ShopDocument.intValue(object, "quantityFieldBorderGlow", base.glow));
            boolean fillNone = ShopDocument.boolValue(object, "quantityFieldFillNone", false) || fill.equalsIgnoreCase("none");
            boolean borderNone = ShopDocument.boolValue(object, "quantityFieldBorderNone", false) || border.equalsIgnoreCase("none");
            String quantityText = firstNonBlank(ShopDocument.string(object, "quantityTextColor", ""), base.quantityTextColor);
            String imagePath = firstNonBlank(ShopDocument.string(object, "quantityFieldImage", ""), ShopDocument.string(object, "quantityFieldImagePath", ""), base.imagePath);
            String imageFit = normalizeImageFit(firstNonBlank(ShopDocument.string(object, "quantityFieldImageFit", ""), base.imageFit));
            RuntimeImageCrop crop = RuntimeImageCrop.from(ShopDocument.object(object, "quantityFieldImageCrop"), base);
            return new RuntimeShopStyle(fillNone ? "" : fill, opacity, fillNone, borderNone ? "" : border, borderNone, glow, base.rowFillColor, base.rowSelectedColor, base.rowTextColor, base.rowSubtextColor, base.rowPriceColor, quantityText, base.quantityButtonTextColor, imagePath, crop.enabled, crop.x, crop.y, crop.w, crop.h, crop.sourceW, crop.sourceH, imageFit).withTileRatio(object, base.tileRatio);
        }


    }

    /**
     * Splits a row's quantity area into a minus button, a text field and a plus button.
     */
    @Environment(EnvType.CLIENT)
    private static final class ShopRowLayout {
        final RuntimeRect info;
        final RuntimeRect quantity;
        final RuntimeRect price;
        final RuntimeRect action;
        final int quantityButtonWidth;
        final int quantityFieldWidth;
        final int quantityGapX;
        final RuntimeRect quantityMinus;
        final RuntimeRect quantityPlus;
        final RuntimeRect quantityField;

        ShopRowLayout(RuntimeRect info, RuntimeRect quantity, RuntimeRect price, RuntimeRect action) {
            // A width of 0 means automatic sizing; the gap between parts defaults to 4.
            this(info, quantity, price, action, 0, 0, 4);
        }

        ShopRowLayout(RuntimeRect info, RuntimeRect quantity, RuntimeRect price, RuntimeRect action, int quantityButtonWidth,
                      int quantityFieldWidth, int quantityGapX) {
            this.info = info;
            this.quantity = quantity;
            this.price = price;
            this.action = action;
            this.quantityButtonWidth = Math.max(0, quantityButtonWidth);
            this.quantityFieldWidth = Math.max(0, quantityFieldWidth);
            this.quantityGapX = Math.max(0, quantityGapX);
            // Without an explicit button width, a quarter of the quantity width is used, clamped
            // to 18–26. For example, 80 gives 20 and 120 gives 26.
            ShopQuantityLayout.Parts parts = ShopQuantityLayout.fit(quantity.w,
                    this.quantityButtonWidth > 0 ? this.quantityButtonWidth : clamp(quantity.w / 4, 18, 26),
                    this.quantityGapX,
                    this.quantityFieldWidth);
            quantityMinus = new RuntimeRect(quantity.x, quantity.y, parts.buttonWidth(), quantity.h);
            quantityPlus = new RuntimeRect(quantity.x + parts.plusOffset(), quantity.y, parts.buttonWidth(), quantity.h);
            // The field is inset by 1 pixel at the top and bottom but is always at least 1 pixel
            // tall.
            quantityField = new RuntimeRect(quantity.x + parts.fieldOffset(), quantity.y + 1, parts.fieldWidth(), Math.max(1, quantity.h - 2));
        }
    }

    /**
     * Holds per-mode layout sections and turns their stage-space rects into screen-space rects.
     */
    @Environment(EnvType.CLIENT)
    private static final class RuntimeShopGui {
        private final UiRenderProfile renderProfile;
        private final int stageWidth;
        private final int stageHeight;
        private final NpcShopRuntimeScreen.RuntimeRect pageSelector;
        private final NpcShopRuntimeScreen.RuntimeRect searchBar;
        private final NpcShopRuntimeScreen.RuntimeRect panel;
        private final NpcShopRuntimeScreen.RuntimeRect itemSlots;
        private final NpcShopRuntimeScreen.RuntimeRect itemDescription;
        private final NpcShopRuntimeScreen.RuntimeRect transactionViewer;
        private final NpcShopRuntimeScreen.RuntimeRect playerInventory;
        private final NpcShopRuntimeScreen.RuntimeRect npcRender;
        private final NpcShopRuntimeScreen.RuntimeRect currencyIcon;
        private final NpcShopRuntimeScreen.RuntimeRect currencyDisplay;
        private final NpcShopRuntimeScreen.RuntimeRect quantitySelector;
        private final NpcShopRuntimeScreen.RuntimeRect buyButton;
        private final NpcShopRuntimeScreen.RuntimeRect sellButton;
        private final NpcShopRuntimeScreen.RuntimeRect sellBasket;
        private final NpcShopRuntimeScreen.RuntimeRect closeButton;
        private final RuntimePagerMetrics pageSelectorMetrics;
        private final RuntimePagerMetrics quantitySelectorMetrics;
        private final Map<String, RuntimeShopSection> sections;
        private final RuntimeShopStyle stageBackgroundStyle;
        private final RuntimeShopStyle stageOverlayStyle;

        private RuntimeShopGui(int stageWidth, int stageHeight, RuntimeRect pageSelector, RuntimeRect searchBar,
                RuntimeRect panel, RuntimeRect itemSlots, RuntimeRect itemDescription, RuntimeRect transactionViewer,
                RuntimeRect playerInventory, RuntimeRect npcRender, RuntimeRect currencyIcon, RuntimeRect currencyDisplay,
                RuntimeRect quantitySelector, RuntimeRect buyButton, RuntimeRect sellButton, RuntimeRect sellBasket,
                RuntimeRect closeButton, RuntimePagerMetrics pageSelectorMetrics,
                RuntimePagerMetrics quantitySelectorMetrics) {
            // Stage size is kept at least 1 because scaledRect divides by it.
            this.stageWidth = Math.max(1, stageWidth);
            // This constructor always uses the drawing profile. Only the section-map constructor
            // accepts a custom one.
            this.renderProfile = UiRenderProfile.drawing();
            // Kept at least 1 for the same division in scaledRect.
            this.stageHeight = Math.max(1, stageHeight);
            this.pageSelector = pageSelector;
            this.searchBar = searchBar;
            this.panel = panel;
            this.itemSlots = itemSlots;
            this.itemDescription = itemDescription;
            this.transactionViewer = transactionViewer;
            this.playerInventory = playerInventory;
            this.npcRender = npcRender;
            this.currencyIcon = currencyIcon;
            this.currencyDisplay = currencyDisplay;
            this.quantitySelector = quantitySelector;
            this.buyButton = buyButton;
            this.sellButton = sellButton;
            this.sellBasket = sellBasket;
            this.closeButton = closeButton;
            this.pageSelectorMetrics = pageSelectorMetrics;
            this.quantitySelectorMetrics = quantitySelectorMetrics;
            // Stage background and overlay start from the same fixed style values in this
            // constructor.
            this.stageBackgroundStyle = new RuntimeShopStyle("", 0, true, "", true, 0);
            this.stageOverlayStyle = new RuntimeShopStyle("", 0, true, "", true, 0);
            this.sections = new HashMap<>();
            // Both modes share one section built from the given layout.
            RuntimeShopSection fallback = new RuntimeShopSection(pageSelector, searchBar, panel, itemSlots,
                    itemDescription, transactionViewer, playerInventory, npcRender, currencyIcon, currencyDisplay,
                    quantitySelector, buyButton, sellButton, sellBasket, closeButton, pageSelectorMetrics,
                    quantitySelectorMetrics);
            // Both keys hold the same instance, so buy and sell resolve to identical layout and
            // styles.
            this.sections.put("buy", fallback);
            this.sections.put("sell", fallback);
        }

        private RuntimeShopGui(UiRenderProfile renderProfile, int stageWidth, int stageHeight,
                RuntimeShopStyle stageBackgroundStyle, RuntimeShopStyle stageOverlayStyle,
                Map<String, RuntimeShopSection> sections) {
            // A null profile falls back to the drawing profile, the same default as the other
            // constructor.
            this.renderProfile = renderProfile == null ? UiRenderProfile.drawing() : renderProfile;
            this.stageWidth = Math.max(1, stageWidth);
            this.stageHeight = Math.max(1, stageHeight);
            this.stageBackgroundStyle = stageBackgroundStyle;
            this.stageOverlayStyle = stageOverlayStyle;
            // The map is copied so that later changes to the caller's map do not alter which
            // sections this GUI resolves. A null map yields no sections, and every lookup then
            // ends at EMPTY.
            this.sections = sections == null ? new HashMap<>() : new HashMap<>(sections);
            // This resolves through section(), so it goes buy, then sell, then EMPTY. With no
            // usable section, every rect field below ends up null.
            RuntimeShopSection fallback = section("buy");
            // These legacy fields copy the fallback section once, at construction time. Per-mode
            // lookups should go through section(mode) instead.
            this.pageSelector = fallback.pageSelector;
            this.searchBar = fallback.searchBar;
            this.panel = fallback.panel;
            this.itemSlots = fallback.itemSlots;
            this.itemDescription = fallback.itemDescription;
            this.transactionViewer = fallback.transactionViewer;
            this.playerInventory = fallback.playerInventory;
            this.npcRender = fallback.npcRender;
            this.currencyIcon = fallback.currencyIcon;
            this.currencyDisplay = fallback.currencyDisplay;
            this.quantitySelector = fallback.quantitySelector;
            this.buyButton = fallback.buyButton;
            this.sellButton = fallback.sellButton;
            this.sellBasket = fallback.sellBasket;
            this.closeButton = fallback.closeButton;
            this.pageSelectorMetrics = fallback.pageSelectorMetrics;
            this.quantitySelectorMetrics = fallback.quantitySelectorMetrics;
        }

        // Prefers the requested mode's section, then "buy", then "sell", skipping sections without content.
        private RuntimeShopSection section(String mode) {
            // The mode is normalized first, so any value other than "sell" looks up the buy
            // section.
            RuntimeShopSection selected = sections.get(runtimeShopSection(mode));
            if(selected != null && selected.hasAny()) {
                return selected;
            }
            RuntimeShopSection buy = sections.get("buy");
            if(buy != null && buy.hasAny()) {
                return buy;
            }
            RuntimeShopSection sell = sections.get("sell");
            if(sell != null && sell.hasAny()) {
                return sell;
            }
            // section() never returns null, so callers such as panelRect and hasPlayerInventory
            // read fields directly. Rects in EMPTY are all null, so those reads can still yield
            // null.
            return RuntimeShopSection.EMPTY;
        }

        private static String runtimeShopSection(String mode) {
            // A null, blank or unknown mode all map to "buy". Matching ignores case and
            // surrounding spaces, so " SELL " selects sell.
            String clean = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
            return "sell".equals(clean) ? "sell" : "buy";
        }

        private RuntimeShopStyle stageBackgroundStyle() {
            return this.stageBackgroundStyle;
        }

        private RuntimeShopStyle stageOverlayStyle() {
            return this.stageOverlayStyle;
        }

        private RuntimeShopStyle style(String mode, String role) {
            RuntimeShopSection current = section(mode);
            return current == null ? null : current.style(role);
        }

        private List<RuntimeOverlay> overlays(String mode) {
            RuntimeShopSection current = section(mode);
            return current == null ? List.of() : current.overlays;
        }

        private List<RuntimeCustomElement> customElements(String mode) {
            RuntimeShopSection current = section(mode);
            return current == null ? List.of() : current.extras.customElements;
        }

        private boolean vanillaButton(String mode, String role) {
            RuntimeShopSection current = section(mode);
            return current != null && current.vanillaButton(role);
        }

        private int layer(String mode, String role) {
            RuntimeShopSection current = section(mode);
            return current == null ? 0 : current.layer(role);
        }

        private int maxLayer(String mode) {
            RuntimeShopSection current = section(mode);
            return current == null ? 0 : current.maxLayer();
        }

        private RuntimeTextSpec text(String mode, String role) {
            RuntimeShopSection current = section(mode);
            return current == null ? null : current.text(role);
        }

        private RuntimeScrollbarStyle scrollbar(String mode, String role, boolean transactionViewer) {
            RuntimeShopSection current = section(mode);
            RuntimeScrollbarStyle style = current == null ? null : current.scrollbar(role);
            // The built-in scrollbar defaults differ depending on whether the bar is for the
            // transaction viewer. That flag matters only when the section defines no style for the
            // role.
            return style == null ? RuntimeScrollbarStyle.defaults(transactionViewer) : style;
        }

        private RuntimeCurrencyDisplayStyle currencyDisplayStyle(String mode) {
            RuntimeShopSection current = section(mode);
            return current == null ? RuntimeCurrencyDisplayStyle.defaults() : current.currencyDisplayStyle();
        }

        private String npcGeckoAnimation(String mode) {
            RuntimeShopSection current = section(mode);
            // "idle" is used only when there is no section. Otherwise the section's extras supply
            // the animation.
            return current == null ? "idle" : current.extras.npcGeckoAnimation;
        }

        private RuntimeRect controlRect(String mode, String role, int screenWidth, int screenHeight, int panelLeft,
                int panelTop, int panelWidth, int panelHeight) {
            RuntimeShopSection current = section(mode);
            RuntimeRect rect = current == null ? null : current.controlRect(role);
            // If the role has no rect, both mapping paths receive null and the result is null.
            return componentRect(current, rect, screenWidth, screenHeight, panelLeft, panelTop, panelWidth, panelHeight);
        }

        private RuntimeRect panelRect(String mode, int screenWidth, int screenHeight) {
            // The panel itself is always scaled against the stage frame. The other components are
            // then mapped relative to this result.
            return scaledRect(section(mode).panel, screenWidth, screenHeight);
        }

        private RuntimeRect pageSelectorRect(String mode, int screenWidth, int screenHeight, int panelLeft,
                int panelTop, int panelWidth, int panelHeight) {
            RuntimeShopSection current = section(mode);
            return componentRect(current, current.pageSelector, screenWidth, screenHeight, panelLeft, panelTop,
                    panelWidth, panelHeight);
        }

        private RuntimeRect searchBarRect(String mode, int screenWidth, int screenHeight, int panelLeft, int panelTop,
                int panelWidth, int panelHeight) {
            RuntimeShopSection current = section(mode);
            return componentRect(current, current.searchBar, screenWidth, screenHeight, panelLeft, panelTop,
                    panelWidth, panelHeight);
        }

        private RuntimeRect itemSlotsRect(String mode, int screenWidth, int screenHeight, int panelLeft, int panelTop,
                int panelWidth, int panelHeight) {
            RuntimeShopSection current = section(mode);
            return componentRect(current, current.itemSlots, screenWidth, screenHeight, panelLeft, panelTop,
                    panelWidth, panelHeight);
        }

        private RuntimeRect itemDescriptionRect(String mode, int screenWidth, int screenHeight, int panelLeft,
                int panelTop, int panelWidth, int panelHeight) {
            RuntimeShopSection current = section(mode);
            return componentRect(current, current.itemDescription, screenWidth, screenHeight, panelLeft, panelTop,
                    panelWidth, panelHeight);
        }

        private RuntimeRect transactionViewerRect(String mode, int screenWidth, int screenHeight, int panelLeft,
                int panelTop, int panelWidth, int panelHeight) {
            RuntimeShopSection current = section(mode);
            return componentRect(current, current.transactionViewer, screenWidth, screenHeight, panelLeft, panelTop,
                    panelWidth, panelHeight);
        }

        private RuntimeRect playerInventoryRect(String mode, int screenWidth, int screenHeight, int panelLeft,
                int panelTop, int panelWidth, int panelHeight) {
            RuntimeShopSection current = section(mode);
            return componentRect(current, current.playerInventory, screenWidth, screenHeight, panelLeft, panelTop,
                    panelWidth, panelHeight);
        }

        private RuntimeRect npcRenderRect(String mode, int screenWidth, int screenHeight, int panelLeft, int panelTop,
                int panelWidth, int panelHeight) {
            RuntimeShopSection current = section(mode);
            return componentRect(current, current.npcRender, screenWidth, screenHeight, panelLeft, panelTop,
                    panelWidth, panelHeight);
        }

        private RuntimeRect currencyIconRect(String mode, int screenWidth, int screenHeight, int panelLeft, int panelTop,
                int panelWidth, int panelHeight) {
            RuntimeShopSection current = section(mode);
            return componentRect(current, current.currencyIcon, screenWidth, screenHeight, panelLeft, panelTop,
                    panelWidth, panelHeight);
        }

        private RuntimeRect currencyDisplayRect(String mode, int screenWidth, int screenHeight, int panelLeft,
                int panelTop, int panelWidth, int panelHeight) {
            RuntimeShopSection current = section(mode);
            return componentRect(current, current.currencyDisplay, screenWidth, screenHeight, panelLeft, panelTop,
                    panelWidth, panelHeight);
        }

        private RuntimeRect quantitySelectorRect(String mode, int screenWidth, int screenHeight, int panelLeft,
                int panelTop, int panelWidth, int panelHeight) {
            RuntimeShopSection current = section(mode);
            return componentRect(current, current.quantitySelector, screenWidth, screenHeight, panelLeft, panelTop,
                    panelWidth, panelHeight);
        }

        private RuntimeRect buyButtonRect(String mode, int screenWidth, int screenHeight, int panelLeft, int panelTop,
                int panelWidth, int panelHeight) {
            RuntimeShopSection current = section(mode);
            return componentRect(current, current.buyButton, screenWidth, screenHeight, panelLeft, panelTop,
                    panelWidth, panelHeight);
        }

        private RuntimeRect sellButtonRect(String mode, int screenWidth, int screenHeight, int panelLeft, int panelTop,
                int panelWidth, int panelHeight) {
            RuntimeShopSection current = section(mode);
            return componentRect(current, current.sellButton, screenWidth, screenHeight, panelLeft, panelTop,
                    panelWidth, panelHeight);
        }

        private RuntimeRect sellBasketRect(String mode, int screenWidth, int screenHeight, int panelLeft, int panelTop,
                int panelWidth, int panelHeight) {
            RuntimeShopSection current = section(mode);
            return componentRect(current, current.sellBasket, screenWidth, screenHeight, panelLeft, panelTop,
                    panelWidth, panelHeight);
        }

        private RuntimeRect closeButtonRect(String mode, int screenWidth, int screenHeight, int panelLeft,
                int panelTop, int panelWidth, int panelHeight) {
            RuntimeShopSection current = section(mode);
            return componentRect(current, current.closeButton, screenWidth, screenHeight, panelLeft, panelTop,
                    panelWidth, panelHeight);
        }

        private boolean hasSearchBar(String mode) {
            // This looks only at the mode's own entry, without the fallback that section()
            // applies. A mode with no section of its own reports no search bar even when the buy
            // or sell fallback has one.
            RuntimeShopSection current = sections.get(runtimeShopSection(mode));
            return current != null && current.searchBar != null;
        }

        private boolean hasPlayerInventory(String mode) {
            return section(mode).playerInventory != null;
        }

        private boolean hasTransactionViewer(String mode) {
            return section(mode).transactionViewer != null;
        }

        private String transactionViewerListMode(String mode) {
            return section(mode).transactionViewerListMode;
        }

        private boolean hasNpcRender(String mode) {
            return section(mode).npcRender != null;
        }

        private boolean hasQuantitySelector(String mode) {
            return section(mode).quantitySelector != null;
        }

        private RuntimePagerMetrics pageSelectorMetrics(String mode) {
            return section(mode).pageSelectorMetrics;
        }

        private RuntimePagerMetrics quantitySelectorMetrics(String mode) {
            return section(mode).quantitySelectorMetrics;
        }

        private RuntimeRowMetrics itemSlotsMetrics(String mode) {
            return section(mode).itemSlotsMetrics;
        }

        // Maps relative to the live panel when possible, otherwise scales against the stage frame.
        private RuntimeRect componentRect(RuntimeShopSection section, RuntimeRect rect, int screenWidth,
                int screenHeight, int panelLeft, int panelTop, int panelWidth, int panelHeight) {
            RuntimeRect mapped = panelMappedRect(section, rect, panelLeft, panelTop, panelWidth, panelHeight);
            return mapped != null ? mapped : scaledRect(rect, screenWidth, screenHeight);
        }

        private RuntimeRect panelMappedRect(RuntimeShopSection section, RuntimeRect rect, int panelLeft, int panelTop,
                int panelWidth, int panelHeight) {
            RuntimeRect basePanel = section == null ? null : section.panel;
            // Without a base panel of positive size there is nothing to map against. The null
            // return makes componentRect fall back to stage scaling, and it also avoids dividing
            // by zero just below.
            if(rect == null || basePanel == null || basePanel.w <= 0 || basePanel.h <= 0) {
                return null;
            }
            // Worked example: base panel (10,20,200,100) drawn at left 50, top 40, size 400x200
            // gives scale 2 on both axes. A rect at (30,40,20,10) then maps to (50+40, 40+40, 40,
            // 20) = (90,80,40,20).
            double scaleX = panelWidth / (double) basePanel.w;
            double scaleY = panelHeight / (double) basePanel.h;
            return new RuntimeRect(panelLeft + (int) Math.round((rect.x - basePanel.x) * scaleX),
                    panelTop + (int) Math.round((rect.y - basePanel.y) * scaleY),
                    Math.max(1, (int) Math.round(rect.w * scaleX)),
                    Math.max(1, (int) Math.round(rect.h * scaleY)));
        }

        // Fits the stage into the screen (scale clamped to 0.05..6.0), centers it and scales the rect into it.
        private RuntimeRect scaledRect(RuntimeRect rect, int screenWidth, int screenHeight) {
            if(rect == null) {
                return null;
            }
            // Worked example: stage 320x240 on a 640x360 screen gives scale min(2.0, 1.5) = 1.5
            // and a 480x360 frame at (80,0). A rect at (10,10,20,20) then lands at (95,15,30,30).
            double scale = Math.min(screenWidth / (double) this.stageWidth, screenHeight / (double) this.stageHeight);
            // Because of this clamp the frame can be larger than the screen. On such screens
            // frameX or frameY goes negative and the stage is cropped evenly on both sides.
            scale = Math.max(0.05D, Math.min(6.0D, scale));
            int frameW = Math.max(1, (int) Math.round(this.stageWidth * scale));
            int frameH = Math.max(1, (int) Math.round(this.stageHeight * scale));
            int frameX = (screenWidth - frameW) / 2;
            int frameY = (screenHeight - frameH) / 2;
            return new RuntimeRect(frameX + (int) Math.round(rect.x * scale),
                    frameY + (int) Math.round(rect.y * scale), Math.max(1, (int) Math.round(rect.w * scale)),
                    Math.max(1, (int) Math.round(rect.h * scale)));
        }

        /**
         * One mode's full layout, including rects, metrics, styles, layers and overlays.
         */
        @Environment(EnvType.CLIENT)
        private static final class RuntimeShopSection {
            /**
             * This is the shared last-resort section with every rect and metric null. Code reading
             * from it must tolerate null fields.
             */
            static final RuntimeShopSection EMPTY = new RuntimeShopSection(null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, null);
            final RuntimeRect pageSelector;
            final RuntimeRect searchBar;
            final RuntimeRect panel;
            final RuntimeRect itemSlots;
            final RuntimeRect itemDescription;
            final RuntimeRect transactionViewer;
            final RuntimeRect playerInventory;
            final RuntimeRect npcRender;
            final RuntimeRect currencyIcon;
            final RuntimeRect currencyDisplay;
            final RuntimeRect quantitySelector;
            final RuntimeRect buyButton;
            final RuntimeRect sellButton;
            final RuntimeRect sellBasket;
            final RuntimeRect closeButton;
            final RuntimePagerMetrics pageSelectorMetrics;
            final RuntimePagerMetrics quantitySelectorMetrics;
            final RuntimeRowMetrics itemSlotsMetrics;
            final String transactionViewerListMode;
            final Map<String, RuntimeShopStyle> styles;
            final Map<String, Integer> layers;
            final Set<String> vanillaButtonRoles;
            final List<RuntimeOverlay> overlays;
            final RuntimeShopExtras extras;

            RuntimeShopSection(RuntimeRect pageSelector, RuntimeRect searchBar, RuntimeRect panel,
                    RuntimeRect itemSlots, RuntimeRect itemDescription, RuntimeRect transactionViewer,
                    RuntimeRect playerInventory, RuntimeRect npcRender, RuntimeRect currencyIcon,
                    RuntimeRect currencyDisplay, RuntimeRect quantitySelector, RuntimeRect buyButton,
                    RuntimeRect sellButton, RuntimeRect sellBasket, RuntimeRect closeButton,
                    RuntimePagerMetrics pageSelectorMetrics, RuntimePagerMetrics quantitySelectorMetrics) {
                // Sections built this way have null item-slot metrics and "scroll" list mode. They
                // also get empty mutable style and layer maps and no vanilla buttons, overlays or
                // extras.
                this(pageSelector, searchBar, panel, itemSlots, itemDescription, transactionViewer, playerInventory,
                        npcRender, currencyIcon, currencyDisplay, quantitySelector, buyButton, sellButton, sellBasket,
                        closeButton, pageSelectorMetrics, quantitySelectorMetrics, null, "scroll", new HashMap<>(),
                        new HashMap<>(), Set.of(), List.of(), RuntimeShopExtras.EMPTY);
            }

			RuntimeShopSection(RuntimeRect pageSelector, RuntimeRect searchBar, RuntimeRect panel,
							   RuntimeRect itemSlots, RuntimeRect itemDescription, RuntimeRect transactionViewer,
							   RuntimeRect playerInventory, RuntimeRect npcRender, RuntimeRect currencyIcon,
							   RuntimeRect currencyDisplay, RuntimeRect quantitySelector,
							   RuntimeRect buyButton, RuntimeRect sellButton, RuntimeRect sellBasket, RuntimeRect closeButton,
							   RuntimePagerMetrics pageSelectorMetrics, RuntimePagerMetrics quantitySelectorMetrics,
							   RuntimeRowMetrics itemSlotsMetrics, String transactionViewerListMode,
							   Map<String, RuntimeShopStyle> styles, Map<String, Integer> layers, Set<String> vanillaButtonRoles,
							   List<RuntimeOverlay> overlays, RuntimeShopExtras extras)
			{
				this.pageSelector = pageSelector;
				this.searchBar = searchBar;
				this.panel = panel;
				this.itemSlots = itemSlots;
				this.itemDescription = itemDescription;
				this.transactionViewer = transactionViewer;
				this.playerInventory = playerInventory;
				this.npcRender = npcRender;
				this.currencyIcon = currencyIcon;
				this.currencyDisplay = currencyDisplay;
				this.quantitySelector = quantitySelector;
				this.buyButton = buyButton;
				this.sellButton = sellButton;
				this.sellBasket = sellBasket;
				this.closeButton = closeButton;
				this.pageSelectorMetrics = pageSelectorMetrics;
				this.quantitySelectorMetrics = quantitySelectorMetrics;
				this.itemSlotsMetrics = itemSlotsMetrics;
				// This runs even for values passed in directly, such as the null from EMPTY, so
				// the stored mode is always normalized.
				this.transactionViewerListMode = normalizeTransactionListMode(transactionViewerListMode);
				// Styles and layers are copied into new mutable maps. Overlays and button roles
				// are copied too, so later changes to the caller's collections do not leak in.
				this.styles = styles == null ? new HashMap<>() : new HashMap<>(styles);
				this.layers = layers == null ? new HashMap<>() : new HashMap<>(layers);
				this.vanillaButtonRoles = vanillaButtonRoles == null ? Set.of()
					: new LinkedHashSet<>(vanillaButtonRoles);
				this.overlays = overlays == null ? List.of() : List.copyOf(overlays);
				this.extras = extras == null ? RuntimeShopExtras.EMPTY : extras;
			}

			/**
			 * Only rects, control rects and custom elements count. A section that has only styles,
			 * layers, texts or overlays reports false.
			 */
			boolean hasAny()
			{
				return this.pageSelector != null
					|| this.searchBar != null
					|| this.panel != null
					|| this.itemSlots != null
					|| this.itemDescription != null
					|| this.transactionViewer != null
					|| this.playerInventory != null
					|| this.npcRender != null
					|| this.currencyIcon != null
					|| this.currencyDisplay != null
					|| this.quantitySelector != null
					|| this.buyButton != null
					|| this.sellButton != null
					|| this.sellBasket != null
					|| this.closeButton != null
					|| !this.extras.controlRects.isEmpty()
					|| !this.extras.customElements.isEmpty();
			}

			RuntimeShopStyle style(String role)
			{
				// A blank role returns null without a lookup, the same as an unknown role.
				return role == null || role.isBlank() ? null : this.styles.get(role);
			}

			int layer(String role)
			{
				// Roles without a layer entry, and blank roles, sit at layer 0.
				return role == null || role.isBlank() ? 0 : this.layers.getOrDefault(role, 0);
			}

			/**
			 * The maximum starts at 0, so negative layers never lower it. For example, layers -3
			 * and 2 with an overlay at 5 give 5, and all-negative layers give 0.
			 */
			int maxLayer()
			{
				int maximum = 0;

				for (int layer : this.layers.values())
				{
					maximum = Math.max(maximum, layer);
				}

				for (RuntimeOverlay overlay : this.overlays)
				{
					maximum = Math.max(maximum, overlay.layer());
				}

				for (RuntimeCustomElement element : this.extras.customElements)
				{
					maximum = Math.max(maximum, element.layer());
				}

				return maximum;
			}

			boolean vanillaButton(String role)
			{
				if (role == null || role.isBlank() || this.vanillaButtonRoles.isEmpty())
				{
					return false;
				}

				// The role is trimmed and lowercased, then matched both as written and in its
				// normalized button form.
				String clean = role.trim().toLowerCase(Locale.ROOT);
				return this.vanillaButtonRoles.contains(clean) || this.vanillaButtonRoles.contains(normalizeButtonRole(clean));
			}

			RuntimeTextSpec text(String role)
			{
				// Keys are looked up trimmed and lowercase. fromJson stores them as lowercase
				// literals.
				return role == null ? null : this.extras.texts.get(role.trim().toLowerCase(Locale.ROOT));
			}

			RuntimeScrollbarStyle scrollbar(String role)
			{
				return role == null ? null : this.extras.scrollbars.get(role.trim().toLowerCase(Locale.ROOT));
			}

			RuntimeRect controlRect(String role)
			{
				return role == null ? null : this.extras.controlRects.get(role.trim().toLowerCase(Locale.ROOT));
			}

			RuntimeCurrencyDisplayStyle currencyDisplayStyle()
			{
				return this.extras.currencyDisplay == null ? RuntimeCurrencyDisplayStyle.defaults() : this.extras.currencyDisplay;
			}

			/**
			 * Elements are read in document order and the first match fills each slot, guarded by
			 * the null checks. The checks are not exclusive, so one element can fill several
			 * slots. Because ids are matched by substring, an id such as "quantity_page" fills
			 * both the page selector and the quantity selector.
			 */
			static RuntimeShopSection fromJson(JsonObject root, String targetSection, Set<String> vanillaButtons)
			{
				String target = runtimeShopSection(targetSection);
				RuntimeRect pageSelector = null;
				RuntimeRect searchBar = null;
				RuntimeRect panel = null;
				RuntimeRect itemSlots = null;
				RuntimeRect itemDescription = null;
				RuntimeRect transactionViewer = null;
				RuntimeRect playerInventory = null;
				RuntimeRect npcRender = null;
				RuntimeRect currencyIcon = null;
				RuntimeRect currencyDisplay = null;
				RuntimeRect quantitySelector = null;
				RuntimeRect buyButton = null;
				RuntimeRect sellButton = null;
				RuntimeRect sellBasket = null;
				RuntimeRect closeButton = null;
				RuntimePagerMetrics pageSelectorMetrics = null;
				RuntimePagerMetrics quantitySelectorMetrics = null;
				RuntimeRowMetrics itemSlotsMetrics = null;
				String transactionViewerListMode = "scroll";
				RuntimeShopStyle defaultStyle = RuntimeShopStyle.defaultStyle(root);
				Map<String, RuntimeShopStyle> styles = new HashMap<>();
				Map<String, Integer> layers = new HashMap<>();
				Set<String> vanillaButtonRoles = new LinkedHashSet<>();
				List<RuntimeOverlay> overlays = new ArrayList<>();
				Map<String, RuntimeRect> controlRects = new HashMap<>();
				Map<String, RuntimeTextSpec> texts = new HashMap<>();
				Map<String, RuntimeScrollbarStyle> scrollbars = new HashMap<>();
				List<RuntimeCustomElement> customElements = new ArrayList<>();
				RuntimeCurrencyDisplayStyle currencyDisplayStyle = null;
				String npcGeckoAnimation = "idle";
				// A layoutVersion of 13 or more selects the modern text contract. A missing or
				// lower version uses the older one.
				boolean modernTextContract = ShopDocument.intValue(root, "layoutVersion", 0) >= 13;

				JsonArray elements = ShopDocument.array(root, "elements");

				for (JsonElement element : elements)
				{
					if (element == null || !element.isJsonObject())
					{
						continue;
					}

					JsonObject object = element.getAsJsonObject();
					// The section is trimmed and lowercased before the comparison below.
					String rawSection = ShopDocument.string(object, "shopSection", "").trim().toLowerCase(Locale.ROOT);

					// Elements bound to another shop section are skipped; unbound ones apply to every section
					if (!rawSection.isBlank() && !target.equals(runtimeShopSection(rawSection)))
					{
						continue;
					}

					// Role, type and id are lowercased but not trimmed, so the matches below
					// compare against exact lowercase text.
					String role = ShopDocument.string(object, "shopRole", "").toLowerCase(Locale.ROOT);
					String type = ShopDocument.string(object, "type", "").toLowerCase(Locale.ROOT);
					String id = ShopDocument.string(object, "id", "").toLowerCase(Locale.ROOT);

					// The button policy is checked for every element in this section before any
					// slot matching, including overlays.
					if (buttonPolicyEnabled(vanillaButtons, id, target, rawSection))
					{
						addButtonPolicyRoles(vanillaButtonRoles, role, type, id);
					}

					RuntimeRect rect = elementRect(object, 1, 1);

					// Registered custom component types are collected before the overlay check.
					// This way they are kept even when they also match a built-in slot.
					if (GuiComponentClientRegistry.runtime(type, "npc_shop").isPresent())
					{
						// The layer comes from "z", falls back to "layerOrder", and then to 0.
						customElements.add(new RuntimeCustomElement(type, object, rect, ShopDocument.intValue(object, "z", ShopDocument.intValue(object, "layerOrder", 0))));
					}

					RuntimeShopStyle style = RuntimeShopStyle.fromElement(object, defaultStyle);
					RuntimeTextSpec textSpec = RuntimeTextSpec.fromElement(object, modernTextContract);

					// Overlays stop here and never claim a built-in slot.
					if ("overlay".equals(type))
					{
						overlays.add(new RuntimeOverlay(rect, style, ShopDocument.intValue(object, "z", ShopDocument.intValue(object, "layerOrder", 0))));
						continue;
					}

					if (panel == null && ("panel".equals(type) || id.contains("background") || id.contains("panel")))
					{
						panel = rect;
						putStyle(styles, "panel", style);
						putLayer(layers, "panel", object);
					}

					if (pageSelector == null && ("page_selector".equals(role) || "shop_page_selector".equals(type) || id.contains("page")))
					{
						pageSelector = rect;
						pageSelectorMetrics = pagerMetrics(object);
						putStyle(styles, "page_selector", style);
						putStyle(styles, "page_selector_button", RuntimeShopStyle.buttonFromElement(object, style));
						putLayer(layers, "page_selector", object);
					}

					if (searchBar == null && ("search_bar".equals(role) || "shop_search_bar".equals(type) || id.contains("search")))
					{
						searchBar = rect;
						putStyle(styles, "search_bar", style);
						putLayer(layers, "search_bar", object);
						putText(texts, "search_bar", textSpec);
					}

					if (itemSlots == null && ("item_slots".equals(role) || "item_slot".equals(type) || id.contains("shop_rows") || id.contains("item_slots") || id.contains("sellable")))
					{
						itemSlots = rect;
						itemSlotsMetrics = rowMetrics(object, rect);
						putStyle(styles, "item_slots", style);
						putStyle(styles, "item_slots_quantity_button", RuntimeShopStyle.quantityButtonFromElement(object, style));
						putStyle(styles, "item_slots_quantity_field", RuntimeShopStyle.quantityFieldFromElement(object, style));
						putLayer(layers, "item_slots", object);
						putLayer(layers, "item_slots_quantity_button", object);
						putLayer(layers, "item_slots_quantity_field", object);
						// putIfAbsent keeps the first item-slots element's scrollbar, matching the
						// first-wins rule for the rect.
						scrollbars.putIfAbsent("item_slots", RuntimeScrollbarStyle.fromElement(object, false));
					}

					if (itemDescription == null && ("item_description".equals(role) || "shop_item_description".equals(type) || id.contains("description")))
					{
						itemDescription = rect;
						putStyle(styles, "item_description", style);
						putLayer(layers, "item_description", object);
					}

					if (transactionViewer == null && ("transaction_viewer".equals(role) || "shop_transaction_viewer".equals(type) || id.contains("transaction_viewer") || id.contains("trade_preview")))
					{
						transactionViewer = rect;
						// The list mode is the first non-blank of transactionListMode,
						// previewListMode and listMode, and is normalized again by the
						// constructor.
						transactionViewerListMode = normalizeTransactionListMode(firstNonBlank(ShopDocument.string(object, "transactionListMode", ""),
							ShopDocument.string(object, "previewListMode", ""),
							ShopDocument.string(object, "listMode", "")));
						putStyle(styles, "transaction_viewer", style);
						putLayer(layers, "transaction_viewer", object);
						putText(texts, "transaction_viewer", textSpec);
						scrollbars.putIfAbsent("transaction_viewer", RuntimeScrollbarStyle.fromElement(object, true));
					}

					if (playerInventory == null && ("player_inventory".equals(role) || "player_inventory".equals(type) || id.contains("player_inventory")))
					{
						playerInventory = rect;
						putStyle(styles, "player_inventory", style);
						putLayer(layers, "player_inventory", object);
					}

					if (sellBasket == null && ("sell_basket".equals(role) || "sell_basket".equals(type) || id.contains("sell_basket") || id.contains("selected_items")))
					{
						sellBasket = rect;
						putStyle(styles, "sell_basket", style);
						putLayer(layers, "sell_basket", object);
					}

					// && binds tighter than ||. This means an explicit role, an "entity" type
					// whose id mentions npc or entity, or an id containing npc_render.
					if (npcRender == null && ("npc_render".equals(role) || "entity".equals(type) && (id.contains("npc") || id.contains("entity")) || id.contains("npc_render")))
					{
						npcRender = rect;
						// A blank or absent geckoAnimation keeps "idle".
						npcGeckoAnimation = firstNonBlank(ShopDocument.string(object, "geckoAnimation", ""), "idle");
						putStyle(styles, "npc_render", style);
						putLayer(layers, "npc_render", object);
					}

					if (currencyDisplay == null && ("currency_display".equals(role) || "currency_display".equals(type) || id.contains("currency_display") || id.contains("currency_amount")))
					{
						currencyDisplay = rect;
						putStyle(styles, "currency_display", style);
						putLayer(layers, "currency_display", object);
						putText(texts, "currency_display", textSpec);
						currencyDisplayStyle = RuntimeCurrencyDisplayStyle.fromElement(object);
					}

					if (currencyIcon == null && ("currency_icon".equals(role) || id.contains("currency_icon")))
					{
						currencyIcon = rect;
						putStyle(styles, "currency_icon", style);
						putLayer(layers, "currency_icon", object);
					}

					if (quantitySelector == null && ("quantity_selector".equals(role) || id.contains("quantity")))
					{
						quantitySelector = rect;
						quantitySelectorMetrics = pagerMetrics(object);
						putStyle(styles, "quantity_selector", style);
						putStyle(styles, "quantity_selector_button", RuntimeShopStyle.buttonFromElement(object, style));
						putLayer(layers, "quantity_selector", object);
					}

					boolean actionButton = "action_button".equals(role)
						|| "shop_action_button".equals(type)
						|| "action_button".equals(id)
						|| id.contains("action_button");

					// A shared action button stands in for both the buy and the sell button
					if (actionButton)
					{
						// The buy and sell rects are taken only if still unset. Once an action
						// button fills them, later buy_button or sell_button elements no longer
						// match, because their branches require a null rect.
						if (buyButton == null)
						{
							buyButton = rect;
						}

						if (sellButton == null)
						{
							sellButton = rect;
						}

						// Style, layer and text are recorded for all three roles on every
						// action-button match, even when the rects were already set.
						putStyle(styles, "buy_button", style);
						putStyle(styles, "sell_button", style);
						putStyle(styles, "action_button", style);
						putLayer(layers, "buy_button", object);
						putLayer(layers, "sell_button", object);
						putLayer(layers, "action_button", object);
						putText(texts, "action_button", textSpec);
						putText(texts, "buy_button", textSpec);
						putText(texts, "sell_button", textSpec);
					}

					if (buyButton == null && ("buy_button".equals(role) || "buy_button".equals(id) || id.contains("buy_button")))
					{
						buyButton = rect;
						putStyle(styles, "buy_button", style);
						putLayer(layers, "buy_button", object);
						putText(texts, "buy_button", textSpec);
					}

					if (sellButton == null && ("sell_button".equals(role) || "sell_button".equals(id) || id.contains("sell_button")))
					{
						sellButton = rect;
						putStyle(styles, "sell_button", style);
						putLayer(layers, "sell_button", object);
						putText(texts, "sell_button", textSpec);
					}

					if (closeButton == null && ("close_button".equals(role) || "close_button".equals(id) || id.contains("close_button")))
					{
						closeButton = rect;
						putStyle(styles, "close_button", style);
						putLayer(layers, "close_button", object);
						putText(texts, "close_button", textSpec);
					}

					boolean buyTab = "buy_tab_button".equals(role) || "shop_buy_tab_button".equals(type) || id.contains("buy_tab") || id.contains("buy_category");
					boolean sellTab = "sell_tab_button".equals(role) || "shop_sell_tab_button".equals(type) || id.contains("sell_tab") || id.contains("sell_category");

					// Tabs have no null guard. putIfAbsent keeps the first tab rect, while style,
					// layer and text are recorded on every match.
					if (buyTab)
					{
						controlRects.putIfAbsent("buy_tab_button", rect);
						putStyle(styles, "buy_tab_button", style);
						putLayer(layers, "buy_tab_button", object);
						putText(texts, "buy_tab_button", textSpec);
					}

					if (sellTab)
					{
						controlRects.putIfAbsent("sell_tab_button", rect);
						putStyle(styles, "sell_tab_button", style);
						putLayer(layers, "sell_tab_button", object);
						putText(texts, "sell_tab_button", textSpec);
					}
				}

				// These roles are added from the policy keys alone, after the loop, so they work
				// even when no element defines the control.
				addVirtualButtonPolicyRole(vanillaButtonRoles, vanillaButtons, target, "buy_tab_button");
				addVirtualButtonPolicyRole(vanillaButtonRoles, vanillaButtons, target, "sell_tab_button");
				addVirtualButtonPolicyRole(vanillaButtonRoles, vanillaButtons, target, "player_inventory_toggle");

				return new RuntimeShopSection(pageSelector, searchBar, panel, itemSlots, itemDescription,
					transactionViewer, playerInventory, npcRender, currencyIcon, currencyDisplay,
					quantitySelector, buyButton, sellButton, sellBasket, closeButton, pageSelectorMetrics,
					quantitySelectorMetrics, itemSlotsMetrics, transactionViewerListMode, styles, layers,
					vanillaButtonRoles, overlays, new RuntimeShopExtras(controlRects, texts, scrollbars, currencyDisplayStyle, customElements, npcGeckoAnimation));
			}

			/**
			 * A key enables an element by its bare id in any section, or as "section:id" for the
			 * target section. The any-section check applies only to elements with no shopSection.
			 * A blank id or an empty key set never enables anything.
			 */
			private static boolean buttonPolicyEnabled(Set<String> keys, String id, String target, String rawSection)
			{
				if (keys == null || keys.isEmpty() || id == null || id.isBlank())
				{
					return false;
				}

				// The id is trimmed here, unlike in fromJson, so padded ids still match their
				// keys.
				String cleanId = id.trim().toLowerCase(Locale.ROOT);
				String section = runtimeShopSection(target);
				return keys.contains(cleanId)
					|| keys.contains(section + ":" + cleanId)
					|| ((rawSection == null || rawSection.isBlank()) && containsAnySectionButtonPolicy(keys, cleanId));
			}

			/**
			 * Unlike buttonPolicyEnabled, the any-section check always applies, because there is
			 * no element section to restrict it. Null or empty inputs add nothing.
			 */
			private static void addVirtualButtonPolicyRole(Set<String> roles, Set<String> keys, String target, String role)
			{
				if (roles == null || keys == null || keys.isEmpty() || role == null || role.isBlank())
				{
					return;
				}

				String cleanRole = role.trim().toLowerCase(Locale.ROOT);
				String section = runtimeShopSection(target);

				if (keys.contains(cleanRole) || keys.contains(section + ":" + cleanRole) || containsAnySectionButtonPolicy(keys, cleanRole))
				{
					roles.add(cleanRole);
				}
			}

            private static boolean containsAnySectionButtonPolicy(Set<String> keys, String id) {
                // Null or empty keys, or a null or blank id, always mean no policy. Otherwise the
                // id is matched with a "buy:" or "sell:" prefix exactly as given.
                if (keys == null || keys.isEmpty() || id == null || id.isBlank()) return false;
                return keys.contains("buy:" + id) || keys.contains("sell:" + id);
            }

            // Maps a component's role, type and id onto the button policy roles it covers.
            private static void addButtonPolicyRoles(Set<String> roles, String role, String type, String id) {
                if (roles == null) return;
                String cleanRole = role == null ? "" : role.trim().toLowerCase(Locale.ROOT);
                String cleanType = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
                String cleanId = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
                // Every check is independent and the id checks are substring tests, so one
                // component can collect several role groups; an id such as "page_quantity" adds
                // both the page and the quantity roles.
                if ("item_slots".equals(cleanRole) || "item_slot".equals(cleanType)
                        || cleanId.contains("shop_rows") || cleanId.contains("item_slots")) {
                    roles.add("item_slots");
                    roles.add("item_slots_quantity_button");
                }
                if ("page_selector".equals(cleanRole) || "shop_page_selector".equals(cleanType) || cleanId.contains("page")) {
                    roles.add("page_selector");
                    roles.add("page_selector_button");
                }
                if ("quantity_selector".equals(cleanRole) || cleanId.contains("quantity")) {
                    roles.add("quantity_selector");
                    roles.add("quantity_selector_button");
                }
                if ("action_button".equals(cleanRole) || "shop_action_button".equals(cleanType)
                        || cleanId.contains("action_button") || cleanId.contains("buy_button") || cleanId.contains("sell_button")) {
                    roles.add("action_button");
                    roles.add("buy_button");
                    roles.add("sell_button");
                }
                if ("buy_tab_button".equals(cleanRole) || cleanId.contains("buy_tab") || cleanId.contains("buy_category")) {
                    roles.add("buy_tab_button");
                }
                if ("sell_tab_button".equals(cleanRole) || cleanId.contains("sell_tab") || cleanId.contains("sell_category")) {
                    roles.add("sell_tab_button");
                }
                if ("player_inventory_toggle".equals(cleanRole) || cleanId.contains("inventory_toggle") || cleanId.contains("inv_toggle")) {
                    roles.add("player_inventory_toggle");
                }
                if ("close_button".equals(cleanRole) || cleanId.contains("close_button")) {
                    roles.add("close_button");
                }
            }

            /**
             * Maps button and field aliases back to their base role; any other value comes back
             * trimmed and lower-cased, and null becomes an empty string.
             */
            private static String normalizeButtonRole(String role) {
                String clean = role == null ? "" : role.trim().toLowerCase(Locale.ROOT);
                return switch (clean) {
                    case "page_selector_button" -> "page_selector";
                    case "quantity_selector_button" -> "quantity_selector";
                    case "item_slots_quantity_button", "item_slots_quantity_field" -> "item_slots";
                    case "buy_button", "sell_button" -> "action_button";
                    case "inventory_toggle_button", "inv_toggle_button" -> "player_inventory_toggle";
                    default -> clean;
                };
            }

            private static void putStyle(Map<String, RuntimeShopStyle> styles, String role, RuntimeShopStyle style) {
                if (styles == null || role == null || role.isBlank() || style == null) return;
                // The first style stored for a role wins; later ones for the same role are
                // ignored.
                styles.putIfAbsent(role, style);
            }

            private static void putText(Map<String, RuntimeTextSpec> texts, String role, RuntimeTextSpec text) {
                if (texts == null || role == null || role.isBlank() || text == null) return;
                // As with styles, the first text registered for a role is kept.
                texts.putIfAbsent(role, text);
            }

            private static void putLayer(Map<String, Integer> layers, String role, JsonObject object) {
                if (layers == null || role == null || role.isBlank() || object == null) return;
                // "z" takes precedence over "layerOrder", and the layer is 0 when neither is
                // present; the first layer recorded for a role is kept.
                int layer = ShopDocument.intValue(object, "z", ShopDocument.intValue(object, "layerOrder", 0));
                layers.putIfAbsent(role, layer);
            }
        }

        private static RuntimeShopGui fromJson(JsonObject root) {
            // A null root gives no GUI at all, not an empty one.
            if (root == null) return null;
            Set<String> vanillaButtons = buttonPolicyKeys(root);
            JsonObject stage = ShopDocument.object(root, "stage");
            // Stage size is kept within 320..1600 by 240..1200; a missing width reads as 800, and
            // a width of 2000 becomes 1600.
            int stageWidth = net.pelrevel.dce.core.client.NpcShopRuntimeScreen.clamp(ShopDocument.intValue(stage, "width", 800), 320, 1600);
            int stageHeight = net.pelrevel.dce.core.client.NpcShopRuntimeScreen.clamp(ShopDocument.intValue(stage, "height", 450), 240, 1200);
            RuntimeShopStyle stageBackgroundStyle = RuntimeShopStyle.stageFill(stage, "backgroundColor", "backgroundColorNone", "backgroundColorOpacity");
            RuntimeShopStyle stageOverlayStyle = RuntimeShopStyle.stageFill(stage, "backgroundOverlayColor", "backgroundOverlayColorNone", "backgroundOverlayOpacity");
            HashMap<String, RuntimeShopSection> sections = new HashMap<>();
            // Both sections are always built, and they share the same vanilla button key set.
            sections.put("buy", RuntimeShopSection.fromJson(root, "buy", vanillaButtons));
            sections.put("sell", RuntimeShopSection.fromJson(root, "sell", vanillaButtons));
            return new RuntimeShopGui(UiRenderProfile.from(root), stageWidth, stageHeight, stageBackgroundStyle, stageOverlayStyle, sections);
        }

        // Reads the vanilla button keys, either from buttonConfig.vanillaButtons or from buttonConfig as an array.
        private static Set<String> buttonPolicyKeys(JsonObject root) {
            LinkedHashSet<String> keys = new LinkedHashSet<>();
            JsonElement configElement = root == null ? null : root.get("buttonConfig");
            JsonArray array = null;
            if (configElement != null && configElement.isJsonObject()) {
                JsonElement keysElement = configElement.getAsJsonObject().get("vanillaButtons");
                if (keysElement != null && keysElement.isJsonArray()) {
                    array = keysElement.getAsJsonArray();
                }
            } else if (configElement != null && configElement.isJsonArray()) {
                array = configElement.getAsJsonArray();
            }
            // A missing buttonConfig, or one that is neither an object with a vanillaButtons array
            // nor an array itself, yields an empty set, never null.
            if (array == null) return keys;
            for (JsonElement element : array) {
                if (element == null || !element.isJsonPrimitive()) continue;
                String key = element.getAsString();
                // A key containing "bank" anywhere, in any case, is dropped. Kept keys are stored
                // trimmed and lower-cased, and the set keeps first-seen order with duplicates
                // merged.
                if (key == null || key.isBlank() || key.toLowerCase(Locale.ROOT).contains("bank")) continue;
                keys.add(key.trim().toLowerCase(Locale.ROOT));
            }
            return keys;
        }

        private static RuntimeRect elementRect(JsonObject object, int minWidth, int minHeight) {
            // Width and height never drop below the given minimums even when the document asks for
            // less; x and y are taken as they are.
            return new RuntimeRect(ShopDocument.intValue(object, "x", 0), ShopDocument.intValue(object, "y", 0),
                    Math.max(minWidth, ShopDocument.intValue(object, "w", minWidth)),
                    Math.max(minHeight, ShopDocument.intValue(object, "h", minHeight)));
        }

        private static RuntimePagerMetrics pagerMetrics(JsonObject object) {
            // Pager choice sizes are at least 1 and gaps and field width at least 0, so a negative
            // value cannot shrink the layout below that.
            return new RuntimePagerMetrics(
                    Math.max(1, ShopDocument.intValue(object, "choiceWidth", 32)),
                    Math.max(1, ShopDocument.intValue(object, "choiceHeight", 28)),
                    Math.max(0, ShopDocument.intValue(object, "choiceGapX", 4)),
                    Math.max(0, ShopDocument.intValue(object, "choiceFieldWidth", 0))
            );
        }

        private static RuntimeRowMetrics rowMetrics(JsonObject object, RuntimeRect rect) {
            // A null rect or a non-positive width gives a source width of 1, which keeps the width
            // usable as a divisor.
            int sourceWidth = rect == null ? 1 : Math.max(1, rect.w());
            int choiceWidth = Math.max(1, ShopDocument.intValue(object, "choiceWidth", 44));
            // choiceControlHeight falls back to quantityControlHeight, then to 20.
            int choiceHeight = Math.max(1, ShopDocument.intValue(object, "choiceControlHeight", ShopDocument.intValue(object, "quantityControlHeight", 20)));
            int choiceFieldWidth = Math.max(0, ShopDocument.intValue(object, "choiceFieldWidth", 0));
            int choiceGapX = Math.max(0, ShopDocument.intValue(object, "choiceGapX", 8));
            return new RuntimeRowMetrics(
                    sourceWidth,
                    Math.max(0, ShopDocument.intValue(object, "choiceStartX", 8)),
                    Math.max(0, ShopDocument.intValue(object, "choiceStartY", 0)),
                    choiceGapX,
                    Math.max(0, ShopDocument.intValue(object, "choiceGapY", 0)),
                    Math.max(0, ShopDocument.intValue(object, "choiceInfoGapX", 56)),
                    Math.max(0, ShopDocument.intValue(object, "choiceStockPriceGapX", 12)),
                    Math.max(1, ShopDocument.intValue(object, "choiceStockWidth", 88)),
                    Math.max(1, ShopDocument.intValue(object, "choicePriceWidth", 92)),
                    choiceWidth,
                    choiceHeight,
                    choiceFieldWidth,
                    Math.max(1, ShopDocument.intValue(object, "sellChoiceWidth", choiceWidth)),
                    Math.max(1, ShopDocument.intValue(object, "sellChoiceHeight", choiceHeight)),
                    Math.max(0, ShopDocument.intValue(object, "sellChoiceFieldWidth", choiceFieldWidth > 0 ? choiceFieldWidth : 64)),
                    Math.max(0, ShopDocument.intValue(object, "sellChoiceGapX", choiceGapX)),
                    Math.max(0, ShopDocument.intValue(object, "sellChoiceGroupGapX", 12)),
                    Math.max(1, ShopDocument.intValue(object, "sellChoiceStepWidth", Math.max(choiceWidth, 42))),
                    Math.max(1, ShopDocument.intValue(object, "sellChoiceAllWidth", Math.max(choiceWidth, 48))),
                    Math.max(1, ShopDocument.intValue(object, "sellChoiceClearWidth", Math.max(choiceWidth, 26))),
                    RuntimeStockTimerStyle.from(object)
            );
        }
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeImageCrop(boolean enabled, int x, int y, int w, int h, int sourceW, int sourceH) {
        static RuntimeImageCrop none() {
            // Disabled crop with a 256 by 256 source, matching the size that from() uses when
            // there is no fallback.
            return new RuntimeImageCrop(false, 0, 0, 0, 0, 256, 256);
        }

        static RuntimeImageCrop from(JsonObject object, RuntimeShopStyle fallback) {
            boolean enabled = ShopDocument.boolValue(object, "enabled", false);
            int x = ShopDocument.intValue(object, "x", 0);
            int y = ShopDocument.intValue(object, "y", 0);
            int w = ShopDocument.intValue(object, "w", 0);
            int h = ShopDocument.intValue(object, "h", 0);
            // Source size comes from the object, then the fallback style, then 256. For example,
            // {"w": -5, "sourceW": 0} with a null fallback gives w 0 and sourceW 256.
            int sourceW = ShopDocument.intValue(object, "sourceW", fallback == null ? 256 : fallback.imageCropSourceW);
            int sourceH = ShopDocument.intValue(object, "sourceH", fallback == null ? 256 : fallback.imageCropSourceH);
            if (sourceW <= 0) {
                sourceW = fallback == null ? 256 : fallback.imageCropSourceW;
            }
            if (sourceH <= 0) {
                sourceH = fallback == null ? 256 : fallback.imageCropSourceH;
            }
            // Offsets and sizes are floored at 0, and source sizes at 1, so a fallback style that
            // carries a non-positive source size still yields a source of at least 1.
            return new RuntimeImageCrop(enabled, Math.max(0, x), Math.max(0, y), Math.max(0, w), Math.max(0, h), Math.max(1, sourceW), Math.max(1, sourceH));
        }
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeStockTimerStyle(String type, int size, int gapX, String baseImage, RuntimeImageCrop baseCrop, String fillImage, RuntimeImageCrop fillCrop, String doneImage, RuntimeImageCrop doneCrop, String fillColor, String readyColor) {
        /**
         * DEFAULTS passes through the compact constructor as well, so it follows the same ranges
         * as every parsed style.
         */
        private static final RuntimeStockTimerStyle DEFAULTS = new RuntimeStockTimerStyle("clock_radial", 12, 3, "", RuntimeImageCrop.none(), "", RuntimeImageCrop.none(), "", RuntimeImageCrop.none(), "#FF5050", "#AEB7C5");

        /**
         * Every instance is normalised here. An unknown type becomes "clock_radial", size is kept
         * to 8..32 and gap to 0..16; a size of 40 becomes 32. Null images become "", and null
         * crops become none().
         */
        RuntimeStockTimerStyle {
            type = normalizeType(type);
            size = clamp(size, 8, 32);
            gapX = clamp(gapX, 0, 16);
            baseImage = baseImage == null ? "" : baseImage.trim();
            fillImage = fillImage == null ? "" : fillImage.trim();
            doneImage = doneImage == null ? "" : doneImage.trim();
            baseCrop = baseCrop == null ? RuntimeImageCrop.none() : baseCrop;
            fillCrop = fillCrop == null ? RuntimeImageCrop.none() : fillCrop;
            doneCrop = doneCrop == null ? RuntimeImageCrop.none() : doneCrop;
            fillColor = firstNonBlank(fillColor, "#FF5050");
            readyColor = firstNonBlank(readyColor, "#AEB7C5");
        }

        static RuntimeStockTimerStyle defaults() {
            return DEFAULTS;
        }

        /**
         * The crops get a null fallback, so their source size defaults to 256.
         */
        static RuntimeStockTimerStyle from(JsonObject object) {
            RuntimeStockTimerStyle defaults = defaults();
            return new RuntimeStockTimerStyle(
                    ShopDocument.string(object, "stockTimerType", defaults.type),
                    ShopDocument.intValue(object, "stockTimerSize", defaults.size),
                    ShopDocument.intValue(object, "stockTimerGapX", defaults.gapX),
                    firstNonBlank(ShopDocument.string(object, "stockTimerBaseImage", ""), ShopDocument.string(object, "stockTimerBaseImagePath", "")),
                    RuntimeImageCrop.from(ShopDocument.object(object, "stockTimerBaseImageCrop"), null),
                    firstNonBlank(ShopDocument.string(object, "stockTimerFillImage", ""), ShopDocument.string(object, "stockTimerFillImagePath", "")),
                    RuntimeImageCrop.from(ShopDocument.object(object, "stockTimerFillImageCrop"), null),
                    firstNonBlank(ShopDocument.string(object, "stockTimerDoneImage", ""), ShopDocument.string(object, "stockTimerDoneImagePath", "")),
                    RuntimeImageCrop.from(ShopDocument.object(object, "stockTimerDoneImageCrop"), null),
                    ShopDocument.string(object, "stockTimerFillColor", defaults.fillColor),
                    ShopDocument.string(object, "stockTimerReadyColor", defaults.readyColor)
            );
        }

        /**
         * Case and surrounding spaces are ignored, so " TEXT " becomes "text". A null, blank or
         * unknown value becomes "clock_radial".
         */
        private static String normalizeType(String value) {
            String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            return switch (clean) {
                case "hidden", "none", "simple", "simple_text", "text" -> clean;
                default -> "clock_radial";
            };
        }
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeTextSpec(String value, boolean translationKey) {
        /**
         * An explicit runtimeText wins in both layouts. The plain "text" key is read only in the
         * modern layout. Returns null when neither gives a non-blank value, so callers must handle
         * null.
         */
        static RuntimeTextSpec fromElement(JsonObject object, boolean modernLayout) {
            String explicit = ShopDocument.string(object, "runtimeText", "");
            if (!explicit.isBlank()) {
                return new RuntimeTextSpec(explicit,
                        ShopDocument.boolValue(object, "runtimeTextTranslationKey", DochiGameEditorText.looksLikeTranslationKey(explicit)));
            }
            if (!modernLayout) {
                return null;
            }
            String text = ShopDocument.string(object, "text", "");
            if (text.isBlank()) {
                return null;
            }
            return new RuntimeTextSpec(text,
                    ShopDocument.boolValue(object, "textTranslationKey", DochiGameEditorText.looksLikeTranslationKey(text)));
        }

        /**
         * A blank value yields the fallback, and a null fallback yields "". The value is
         * translated only when flagged as a translation key.
         */
        String resolve(String fallback) {
            String cleanFallback = fallback == null ? "" : fallback;
            if (this.value == null || this.value.isBlank()) {
                return cleanFallback;
            }
            return this.translationKey ? DochiGameEditorText.translateOrFallback(this.value, cleanFallback) : this.value;
        }
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeScrollbarStyle(
            int width,
            int rightInset,
            int minimumThumbHeight,
            int trackArgb,
            int thumbArgb,
            int hoverThumbArgb,
            int dragThumbArgb
    ) {
        static RuntimeScrollbarStyle fromElement(JsonObject object, boolean transactionViewer) {
            // Defaults for the transaction viewer are width 4, inset 4 and minimum thumb 14.
            // Elsewhere they are 6, 2 and 18.
            int defaultWidth = transactionViewer ? 4 : 6;
            int defaultInset = transactionViewer ? 4 : 2;
            int defaultMinThumb = transactionViewer ? 14 : 18;
            int width = clamp(ShopDocument.intValue(object, "scrollbarWidth", defaultWidth), 2, 32);
            int inset = clamp(ShopDocument.intValue(object, "scrollbarRightInset", defaultInset), 0, 64);
            int minThumb = clamp(ShopDocument.intValue(object, "scrollbarMinThumbHeight", defaultMinThumb), 4, 128);

            String track = firstNonBlank(ShopDocument.string(object, "scrollbarTrackColor", ""), "#202A36");
            String thumb = firstNonBlank(ShopDocument.string(object, "scrollbarThumbColor", ""), "#6FA8FF");
            // Hover defaults to whatever thumb string was resolved, but an unparsable hover still
            // falls back to 0x6FA8FF below.
            String hover = firstNonBlank(ShopDocument.string(object, "scrollbarThumbHoverColor", ""), thumb);
            String drag = firstNonBlank(ShopDocument.string(object, "scrollbarThumbDragColor", ""), "#A7FF70");
            // Opacity applies to the track only, and the thumb colours are always fully opaque.
            // For example, 40 gives 40 * 255 / 100 = 102 in integer division.
            int opacity = clamp(ShopDocument.intValue(object, "scrollbarTrackOpacity", 40), 0, 100);

            return new RuntimeScrollbarStyle(
                    width,
                    inset,
                    minThumb,
                    colorArgb(track, 0x202A36, opacity * 255 / 100),
                    colorArgb(thumb, 0x6FA8FF, 0xFF),
                    colorArgb(hover, 0x6FA8FF, 0xFF),
                    colorArgb(drag, 0xA7FF70, 0xFF)
            );
        }

        static RuntimeScrollbarStyle defaults(boolean transactionViewer) {
            return fromElement(new JsonObject(), transactionViewer);
        }

        private static int colorArgb(String value, int fallback, int alpha) {
            // "none" yields 0, which means alpha is 0 as well and the part is fully transparent.
            if (value != null && value.trim().equalsIgnoreCase("none")) {
                return 0;
            }
            int parsed = parseHexColorOrNegative(value);
            // An unparsable colour keeps the requested alpha but uses the fallback RGB.
            return (clamp(alpha, 0, 255) << 24) | (parsed < 0 ? fallback : parsed);
        }
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeCurrencyDisplayStyle(
            int iconSize,
            int iconOffsetX,
            int iconOffsetY,
            int textGap,
            int nameArgb,
            int amountArgb,
            float textScale,
            boolean showIcon,
            boolean showName,
            boolean showAmount
    ) {
        static RuntimeCurrencyDisplayStyle fromElement(JsonObject object) {
            // Each value is clamped into a fixed range, so out-of-range document values cannot
            // push the icon more than 128 away.
            int iconSize = clamp(ShopDocument.intValue(object, "currencyIconSize", 16), 8, 128);
            int iconOffsetX = clamp(ShopDocument.intValue(object, "currencyIconOffsetX", 0), -128, 128);
            int iconOffsetY = clamp(ShopDocument.intValue(object, "currencyIconOffsetY", 0), -128, 128);
            int textGap = clamp(ShopDocument.intValue(object, "currencyTextGap", 8), 0, 64);
            String nameColor = ShopDocument.string(object, "currencyNameColor", "#AEB7C5");
            String amountColor = ShopDocument.string(object, "currencyAmountColor", "#A7FF70");
            int nameRgb = parseHexColorOrNegative(nameColor);
            int amountRgb = parseHexColorOrNegative(amountColor);
            // Scale is kept between 0.5 and 4.0.
            float textScale = Math.max(0.5F, Math.min(4.0F, floatValue(object, "currencyTextScale", 1.0F)));
            return new RuntimeCurrencyDisplayStyle(
                    iconSize,
                    iconOffsetX,
                    iconOffsetY,
                    textGap,
                    nameColor.trim().equalsIgnoreCase("none") ? 0 : (0xFF000000 | (nameRgb < 0 ? 0xAEB7C5 : nameRgb)),
                    amountColor.trim().equalsIgnoreCase("none") ? 0 : (0xFF000000 | (amountRgb < 0 ? 0xA7FF70 : amountRgb)),
                    textScale,
                    ShopDocument.boolValue(object, "currencyShowIcon", true),
                    ShopDocument.boolValue(object, "currencyShowName", true),
                    ShopDocument.boolValue(object, "currencyShowAmount", true)
            );
        }

        static RuntimeCurrencyDisplayStyle defaults() {
            return fromElement(new JsonObject());
        }

        private static float floatValue(JsonObject object, String key, float fallback) {
            // A missing key, null object or non-primitive value returns the fallback. Non-numeric
            // text or a boolean throws inside getAsFloat and also returns the fallback.
            if (object == null || key == null || !object.has(key) || !object.get(key).isJsonPrimitive()) {
                return fallback;
            }
            try {
                return object.get(key).getAsFloat();
            } catch (RuntimeException ignored) {
                return fallback;
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class RuntimeShopExtras {
        /**
         * EMPTY has a null currencyDisplay, so readers must handle a missing currency style.
         */
        static final RuntimeShopExtras EMPTY = new RuntimeShopExtras(Map.of(), Map.of(), Map.of(), null, List.of(), "idle");

        final Map<String, RuntimeRect> controlRects;
        final Map<String, RuntimeTextSpec> texts;
        final Map<String, RuntimeScrollbarStyle> scrollbars;
        final RuntimeCurrencyDisplayStyle currencyDisplay;
        final List<RuntimeCustomElement> customElements;
        final String npcGeckoAnimation;

        RuntimeShopExtras(
                Map<String, RuntimeRect> controlRects,
                Map<String, RuntimeTextSpec> texts,
                Map<String, RuntimeScrollbarStyle> scrollbars,
                RuntimeCurrencyDisplayStyle currencyDisplay,
                List<RuntimeCustomElement> customElements,
                String npcGeckoAnimation
        ) {
            // A null map becomes an immutable empty map. Otherwise a mutable copy is made, so
            // later changes to the caller's map are not seen.
            this.controlRects = controlRects == null ? Map.of() : new HashMap<>(controlRects);
            this.texts = texts == null ? Map.of() : new HashMap<>(texts);
            this.scrollbars = scrollbars == null ? Map.of() : new HashMap<>(scrollbars);
            this.currencyDisplay = currencyDisplay;
            // List.copyOf throws on a null element, so the caller's list must not contain nulls.
            this.customElements = customElements == null ? List.of() : List.copyOf(customElements);
            // A null or blank animation name becomes "idle".
            this.npcGeckoAnimation = firstNonBlank(npcGeckoAnimation, "idle");
        }
    }

}
