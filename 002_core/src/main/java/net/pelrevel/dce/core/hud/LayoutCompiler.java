/*
 * Turns a layout JSON document into a CompiledLayout. Reads the "stage" object for size, backdrop,
 * background colours and image, then takes the object entries of "elements", sorts them by z and
 * then by array position, and converts each into a CompiledLayoutElement with ARGB colours, a
 * normalized anchor and an image key. Reading is lenient: missing, null or wrongly typed values
 * fall back to defaults instead of throwing. The sprite sheet comes from HudRenderProfile for the
 * "currency_hud" GUI type and from UiRenderProfile otherwise.
 */
package net.pelrevel.dce.core.hud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.pelrevel.dce.core.layout.HudRenderProfile;
import net.pelrevel.dce.core.layout.LayoutAssetService;
import net.pelrevel.dce.core.layout.LayoutCrop;
import net.pelrevel.dce.core.layout.LayoutDocument;
import net.pelrevel.dce.core.layout.LayoutImageFit;
import net.pelrevel.dce.core.layout.LayoutModeProfile;
import net.pelrevel.dce.core.layout.LayoutStorageResolver;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.layout.UiRenderStyle;

public final class LayoutCompiler {
    private LayoutCompiler() {
    }

    /**
     * A null object gives the empty layout; otherwise it is wrapped as a LayoutDocument and
     * compiled by the overload below.
     */
    public static CompiledLayout compile(JsonObject layout) {
        if (layout == null) return CompiledLayout.empty();
        return compile(LayoutDocument.fromJson(layout));
    }

    public static CompiledLayout compile(LayoutDocument document) {
        if (document == null) return CompiledLayout.empty();
        JsonObject layout = document.root();
        LayoutModeProfile profile = document.profile();
        String guiType = LayoutStorageResolver.normalizeGuiType(document.guiType());
        // Missing stage sizes default to 99 by 24, and anything below 1 becomes 1.
        int stageWidth = Math.max(1, intValue(object(layout, "stage"), "width", 99));
        int stageHeight = Math.max(1, intValue(object(layout, "stage"), "height", 24));
        JsonObject stage = object(layout, "stage");
        JsonObject defaultStyle = object(layout, "defaultUiStyle");
        // Each colour pairs a hex string with an opacity percent; the backdrop defaults to #0B1016
        // at 85% opacity.
        int screenBackdropColor = argb(stringValue(stage, "screenBackdropColor", "#0B1016"), intValue(stage, "screenBackdropOpacity", 85), 0x0B1016);
        boolean screenBackdropColorNone = boolValue(stage, "screenBackdropColorNone", false);
        int backgroundColor = argb(stringValue(stage, "backgroundColor", "#000000"), intValue(stage, "backgroundColorOpacity", 100), 0x000000);
        int backgroundOverlayColor = argb(stringValue(stage, "backgroundOverlayColor", "#000000"), intValue(stage, "backgroundOverlayOpacity", 55), 0x000000);
        // Background colour, overlay and frame count as none unless the stage sets these flags to
        // false.
        boolean backgroundColorNone = boolValue(stage, "backgroundColorNone", true);
        boolean backgroundOverlayColorNone = boolValue(stage, "backgroundOverlayColorNone", true);
        boolean backgroundFrameNone = boolValue(stage, "backgroundFrameNone", true);
        // backgroundImagePath is preferred over backgroundImage, and the chosen value is trimmed.
        String backgroundImage = firstNonBlank(stringValue(stage, "backgroundImagePath", ""), stringValue(stage, "backgroundImage", ""));
        int backgroundImageOpacity = clamp(intValue(stage, "backgroundImageOpacity", 100), 0, 100);
        int backgroundBlur = clamp(intValue(stage, "backgroundBlur", 0), 0, 100);
        String backgroundMaterial = stringValue(stage, "backgroundMaterial", "none").trim().toLowerCase(Locale.ROOT);
        String backgroundImageFit = LayoutImageFit.normalize(stringValue(stage, "backgroundImageFit", "stretch"));

        List<ElementOrder> ordered = new ArrayList<>();
        JsonArray elements = array(layout, "elements");
        // Non-object entries are skipped but still use up an index, so [obj, 5, obj] gives the
        // objects indexes 0 and 2 and default z values 1 and 3.
        for (int i = 0; i < elements.size(); i++) {
            JsonElement element = elements.get(i);
            if (element == null || !element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            ordered.add(new ElementOrder(object, intValue(object, "z", i + 1), i));
        }
        // z values [2, 1, 2] sort to the entries at indexes 1, 0, 2; the index tie-break keeps
        // array order among equal z.
        ordered.sort(Comparator.comparingInt(ElementOrder::z).thenComparingInt(ElementOrder::index));

        List<CompiledLayoutElement> compiled = new ArrayList<>();
        for (ElementOrder order : ordered) {
            JsonObject object = order.object();
            // Type defaults to "panel", and the id defaults to the type.
            String type = stringValue(object, "type", "panel");
            String anchor = normalizeAnchor(stringValue(object, "anchor", "top_left"));
            // Image is the first non-blank of imagePath, image, dialogImagePath and dialogImage.
            String image = firstNonBlank(stringValue(object, "imagePath", ""), stringValue(object, "image", ""), stringValue(object, "dialogImagePath", ""), stringValue(object, "dialogImage", ""));
            // Fill colour falls back from fillColor to fill, then to defaultUiStyle's fillColor,
            // then to #1F2228, and fill opacity from fillOpacity to opacity, then the default
            // style, then 74. Border opacity ignores the default style, text colour is always
            // fully opaque, and the raw object is deep-copied so later edits to the source JSON do
            // not reach the element.
            compiled.add(new CompiledLayoutElement(
                    stringValue(object, "id", type),
                    type,
                    anchor,
                    anchorX(anchor),
                    anchorY(anchor),
                    intValue(object, "x", 0),
                    intValue(object, "y", 0),
                    intValue(object, "w", 164),
                    intValue(object, "h", 74),
                    intValue(object, "z", order.z()),
                    order.index(),
                    argb(stringValue(object, "fillColor", stringValue(object, "fill", stringValue(defaultStyle, "fillColor", "#1F2228"))), intValue(object, "fillOpacity", intValue(object, "opacity", intValue(defaultStyle, "fillOpacity", 74))), 0x1F2228),
                    argb(stringValue(object, "borderColor", stringValue(object, "border", stringValue(defaultStyle, "borderColor", "#3A3F4A"))), intValue(object, "borderOpacity", 100), 0x3A3F4A),
                    argb(stringValue(object, "textColor", "#D8DDE8"), 100, 0xD8DDE8),
                    boolValue(object, "fillNone", boolValue(defaultStyle, "fillNone", false)),
                    boolValue(object, "borderNone", boolValue(defaultStyle, "borderNone", false)),
                    boolValue(object, "textColorNone", false),
                    image,
                    LayoutImageFit.normalize(stringValue(object, "imageFit", "stretch")),
                    LayoutAssetService.imageKey(image),
                    LayoutDataBinding.from(object),
                    LayoutVisibilityRule.from(object),
                    object.deepCopy()
            ));
        }
        // Only the sprite sheet is taken from this profile; the render style is read separately by
        // UiRenderStyle.from.
        UiRenderProfile renderProfile = "currency_hud".equals(guiType)
                ? HudRenderProfile.from(layout)
                : UiRenderProfile.from(layout);
        return new CompiledLayout(
                guiType,
                profile != null && profile.hudOverlay(),
                UiRenderStyle.from(layout),
                renderProfile.spriteSheet(),
                stageWidth,
                stageHeight,
                screenBackdropColor,
                screenBackdropColorNone,
                backgroundColor,
                backgroundOverlayColor,
                backgroundColorNone,
                backgroundOverlayColorNone,
                backgroundFrameNone,
                backgroundImage,
                backgroundImageOpacity,
                backgroundBlur,
                backgroundMaterial,
                backgroundImageFit,
                LayoutCrop.fromJson(object(stage, "backgroundImageCrop")),
                List.copyOf(compiled)
        );
    }

    /**
     * Returns a fresh empty object for a missing or non-object value, so lookups can be chained
     * without null checks.
     */
    private static JsonObject object(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(JsonObject root, String key) {
        JsonElement element = root == null ? null : root.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /**
     * Null, missing and unconvertible values all give the fallback, because Gson's conversion
     * exceptions are RuntimeExceptions and are caught.
     */
    private static int intValue(JsonObject object, String key, int fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * With Gson, a string value is read with Boolean.parseBoolean, so "TRUE" is true and any other
     * text is false rather than the fallback.
     */
    private static boolean boolValue(JsonObject object, String key, boolean fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Numbers and booleans come back as their text; objects throw and give the fallback.
     */
    private static String stringValue(JsonObject object, String key, String fallback) {
        try {
            JsonElement element = object == null ? null : object.get(key);
            return element == null || element.isJsonNull() ? fallback : element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * "#FF8800" at 100 gives 0xFFFF8800, and at 74 the alpha is round(188.7) = 189. Masking keeps
     * only the low 24 bits, so "12345678" becomes 0x345678, while "FFFFFFFF" overflows parseInt
     * and falls back. Short forms such as "FFF" are not expanded and give 0x000FFF.
     */
    private static int argb(String hex, int opacity, int fallbackRgb) {
        String clean = hex == null ? "" : hex.trim();
        if (clean.startsWith("#")) clean = clean.substring(1);
        int rgb;
        try {
            rgb = Integer.parseInt(clean, 16) & 0xFFFFFF;
        } catch (NumberFormatException ignored) {
            rgb = fallbackRgb;
        }
        // Opacity is clamped to 0..100 before being scaled to 0..255.
        int alpha = Math.max(0, Math.min(255, Math.round(Math.max(0, Math.min(100, opacity)) * 2.55F)));
        return (alpha << 24) | rgb;
    }

    /**
     * Case-insensitive, with hyphens and spaces read as underscores, so "Bottom-Right" becomes
     * "bottom_right"; any unknown name, "middle_center" included, becomes "top_left".
     */
    private static String normalizeAnchor(String anchor) {
        String clean = anchor == null ? "" : anchor.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (clean) {
            case "top_center", "top_right", "middle_left", "center", "middle_right", "bottom_left", "bottom_center", "bottom_right" -> clean;
            default -> "top_left";
        };
    }

    /**
     * Horizontal anchor: 0 left, 1 centre, 2 right; "middle_left" gives 0 and "top_center" gives
     * 1.
     */
    private static int anchorX(String anchor) {
        String clean = normalizeAnchor(anchor);
        if (clean.endsWith("_center") || "center".equals(clean)) return 1;
        if (clean.endsWith("_right")) return 2;
        return 0;
    }

    /**
     * Vertical anchor: 0 top, 1 middle, 2 bottom; "center" gives 1 and "bottom_left" gives 2.
     */
    private static int anchorY(String anchor) {
        String clean = normalizeAnchor(anchor);
        if (clean.startsWith("middle_") || "center".equals(clean)) return 1;
        if (clean.startsWith("bottom_")) return 2;
        return 0;
    }

    /**
     * Returns the first non-blank value trimmed, or "" when every value is null or blank.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String value : values) if (value != null && !value.isBlank()) return value.trim();
        return "";
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * z is the sort key and index is the position in the source array, used to break ties.
     */
    private record ElementOrder(JsonObject object, int z, int index) {
    }
}
