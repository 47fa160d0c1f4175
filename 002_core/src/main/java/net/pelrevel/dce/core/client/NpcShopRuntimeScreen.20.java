package net.pelrevel.dce.core.client;
import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.layout.ComponentTileRatio;
import net.pelrevel.dce.core.layout.ShopQuantityLayout;
import net.pelrevel.dce.core.shop.ShopDocument;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class NpcShopRuntimeScreen extends Screen {

    @Environment(EnvType.CLIENT)
    private record RuntimeOverlay(RuntimeRect rect, RuntimeShopStyle style, int layer) {

    }

    @Environment(EnvType.CLIENT)
    private record RuntimeCustomElement(String type, JsonObject source, RuntimeRect rect, int layer) {
        private RuntimeCustomElement {
            // The source is copied deeply so later edits to the caller's JSON cannot change this
            // element; null becomes an empty object.
            source = source == null ? new JsonObject() : source.deepCopy();
        }
    }

    @Environment(EnvType.CLIENT)
    private record RuntimeRect(int x, int y, int w, int h) {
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

    @Environment(EnvType.CLIENT)
    private record BuyRowActionHit(int x, int y, int width, int height, int itemIndex, String action, int delta, boolean disabled) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record CenteredFieldOverlay(EditBox box, int x, int y, int width, int height, String styleRole) {
    }
}
