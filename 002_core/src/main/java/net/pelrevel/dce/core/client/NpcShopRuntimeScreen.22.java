package net.pelrevel.dce.core.client;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.minecraft.client.gui.screens.Screen;

/**
 * Shop screen whose layout comes from per-mode sections scaled to the current screen.
 */
@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {
    /**
     * Fixed at 36 entries, so valid basket indexes are 0 to 35.
     */
    private final SellBasketEntry[] sellBasket = new SellBasketEntry[36];

    @Environment(EnvType.CLIENT)
    private record RuntimeRect(int x, int y, int w, int h) {
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeOverlay(RuntimeRect rect, RuntimeShopStyle style, int layer) {
    }

    /**
     * A custom element keeps its own copy of the source JSON together with its rect and draw
     * layer.
     */
    @Environment(EnvType.CLIENT)
    private record RuntimeCustomElement(String type, JsonObject source, RuntimeRect rect, int layer) {
        private RuntimeCustomElement {
            // The JSON is deep-copied so that later edits to the caller's object cannot change
            // this element. A null source becomes an empty object, so readers never see null here.
            source = source == null ? new JsonObject() : source.deepCopy();
        }
    }

    @Environment(EnvType.CLIENT)
    private record RuntimePagerMetrics(int choiceWidth, int choiceHeight, int choiceGapX, int choiceFieldWidth) {
    }

    /**
     * Pixel metrics for item rows in the stage's own coordinates, before any scaling.
     */
    @Environment(EnvType.CLIENT)
    private record RuntimeRowMetrics(int sourceWidth, int choiceStartX, int choiceStartY, int choiceGapX,
                                     int choiceGapY, int choiceInfoGapX, int choiceStockPriceGapX, int choiceStockWidth,
                                     int choicePriceWidth, int choiceWidth, int choiceHeight, int choiceFieldWidth,
                                     int sellChoiceWidth, int sellChoiceHeight, int sellChoiceFieldWidth,
                                     int sellChoiceGapX, int sellChoiceGroupGapX, int sellChoiceStepWidth,
                                     int sellChoiceAllWidth, int sellChoiceClearWidth,
                                     RuntimeStockTimerStyle stockTimerStyle) {
        RuntimeRowMetrics {
            // A null timer style is replaced with defaults, so this component is never null after
            // construction.
            stockTimerStyle = stockTimerStyle == null ? RuntimeStockTimerStyle.defaults() : stockTimerStyle;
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
        private final RuntimeRect pageSelector;
        private final RuntimeRect searchBar;
        private final RuntimeRect panel;
        private final RuntimeRect itemSlots;
        private final RuntimeRect itemDescription;
        private final RuntimeRect transactionViewer;
        private final RuntimeRect playerInventory;
        private final RuntimeRect npcRender;
        private final RuntimeRect currencyIcon;
        private final RuntimeRect currencyDisplay;
        private final RuntimeRect quantitySelector;
        private final RuntimeRect buyButton;
        private final RuntimeRect sellButton;
        private final RuntimeRect sellBasket;
        private final RuntimeRect closeButton;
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
        }
    }

}
