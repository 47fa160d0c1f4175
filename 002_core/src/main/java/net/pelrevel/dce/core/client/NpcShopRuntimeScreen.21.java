package net.pelrevel.dce.core.client;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.layout.ComponentTileRatio;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {
    /**
     * Keyed by Integer with no iteration order. Anything that must be ordered reads from
     * buyBasket, not from here.
     */
    private final Map<Integer, Integer> itemQuantities = new HashMap<>();
    /**
     * Insertion order is kept and an index can appear only once, so adding an index twice leaves
     * the basket unchanged.
     */
    private final Set<Integer> buyBasket = new LinkedHashSet<>();
    /**
     * Fixed at 36 slots; every entry starts as null until something is stored there.
     */
    private final SellBasketEntry[] sellBasket = new SellBasketEntry[36];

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
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRect(int x, int y, int w, int h) {
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeCustomElement(String type, JsonObject source, RuntimeRect rect, int layer) {
        private RuntimeCustomElement {
            // A null source becomes an empty object, so readers never see null. The deep copy
            // means later edits to the caller's JsonObject do not reach this element.
            source = source == null ? new JsonObject() : source.deepCopy();
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class RuntimeShopStyle {
        ComponentTileRatio tileRatio = ComponentTileRatio.defaults();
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
    private record CropRect(int x, int y, int w, int h, int sourceW, int sourceH) {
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
    private record ShopSessionState(String mode, int scrollOffset, int pageIndex, int sellScrollOffset,
            int selectedItemIndex, int selectedSellItemIndex, int selectedSellSlot, int selectedBasketSlot,
            String searchQuery, Map<Integer, Integer> itemQuantities, Set<Integer> buyBasket,
            List<SellBasketSnapshot> sellBasket) {
        ShopSessionState {
            // Null parts become empty collections. The rest are copied into new mutable
            // collections, so the snapshot does not change when the screen's live maps and sets
            // change later.
            itemQuantities = itemQuantities == null ? new HashMap<>() : new HashMap<>(itemQuantities);
            buyBasket = buyBasket == null ? new LinkedHashSet<>() : new LinkedHashSet<>(buyBasket);
            // Only the list is copied; the snapshot records and their stacks are shared with the
            // caller.
            sellBasket = sellBasket == null ? new ArrayList<>() : new ArrayList<>(sellBasket);
        }
    }

    @Environment(EnvType.CLIENT)
    private record SellBasketSnapshot(int basketSlot, int sellItemIndex, int sourceSlot,
                                      ItemStack stack, int count) {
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

    @Environment(EnvType.CLIENT)
    private record RuntimePagerMetrics(int choiceWidth, int choiceHeight, int choiceGapX, int choiceFieldWidth) {
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRowMetrics(int sourceWidth, int choiceStartX, int choiceStartY, int choiceGapX, int choiceGapY,
                                     int choiceInfoGapX, int choiceStockPriceGapX, int choiceStockWidth, int choicePriceWidth,
                                     int choiceWidth, int choiceHeight, int choiceFieldWidth, int sellChoiceWidth,
                                     int sellChoiceHeight, int sellChoiceFieldWidth, int sellChoiceGapX,
                                     int sellChoiceGroupGapX, int sellChoiceStepWidth, int sellChoiceAllWidth,
                                     int sellChoiceClearWidth, RuntimeStockTimerStyle stockTimerStyle) {
        RuntimeRowMetrics {
            // A null timer style becomes the shared defaults, so this field is never null.
            stockTimerStyle = stockTimerStyle == null ? RuntimeStockTimerStyle.defaults() : stockTimerStyle;
        }
    }

    @Environment(EnvType.CLIENT)
    private record RuntimePagerParts(int leftX, int y, int buttonW, int h, int fieldX, int fieldW, int rightX) {
    }

}
