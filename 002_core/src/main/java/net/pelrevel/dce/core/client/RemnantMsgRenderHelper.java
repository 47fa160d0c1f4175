/*
 * Turns the JSON of a remnant message layout into read-only runtime objects and supplies the maths
 * the renderer needs. RuntimeGui.fromJson parses the text, builds the base RuntimeStyle from
 * "defaultUiStyle", collects the vanilla button ids, then builds one RuntimeElement for each
 * object in "elements", merging each element's style over the base. Every JSON read goes through
 * the private object, string, integer and bool readers. These return a fallback or an empty object
 * for a missing or wrong-typed key, so a sparse or partly broken layout still yields usable
 * values. The built objects are read-only once constructed.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.layout.LayoutImageFit;
import net.pelrevel.dce.core.layout.UiRenderProfile;

/**
 * The parsed form of a remnant message GUI (gui type "remnant_msg") and the small geometry and
 * colour helpers RemnantMsgViewRenderer draws it with. The layout keys are those of the other GUI
 * maker layouts: a "stage" object, "elements" in stage units, a "defaultUiStyle" and the
 * "buttonConfig" list of ids drawn as vanilla buttons.
 */
@Environment(EnvType.CLIENT)
public final class RemnantMsgRenderHelper {
    /**
     * Not instantiable; everything here is static or a nested type.
     */
    private RemnantMsgRenderHelper() {
    }

    /** Where the stage is drawn on screen and how much one stage unit is in pixels. */
    @Environment(EnvType.CLIENT)
    public record RuntimeFrame(int x, int y, int w, int h, double scale) {
    }

    /** A rectangle in screen pixels. */
    @Environment(EnvType.CLIENT)
    public record RuntimeRect(int x, int y, int w, int h) {
    }

    /**
     * Source crop of an image; only used when enabled with a positive size. sourceW/sourceH are
     * the image size the crop was made against, for when the real size is not yet known.
     */
    @Environment(EnvType.CLIENT)
    public static final class RuntimeImageCrop {
        public final boolean enabled;
        public final int x;
        public final int y;
        public final int w;
        public final int h;
        public final int sourceW;
        public final int sourceH;

        /**
         * Negative numbers become 0, but enabled is kept as given. A crop can therefore carry
         * sizes and still be off, or be on with a zero size and count as unused.
         */
        RuntimeImageCrop(boolean enabled, int x, int y, int w, int h, int sourceW, int sourceH) {
            this.enabled = enabled;
            this.x = Math.max(0, x);
            this.y = Math.max(0, y);
            this.w = Math.max(0, w);
            this.h = Math.max(0, h);
            this.sourceW = Math.max(0, sourceW);
            this.sourceH = Math.max(0, sourceH);
        }

        static RuntimeImageCrop none() {
            return new RuntimeImageCrop(false, 0, 0, 0, 0, 0, 0);
        }

        /**
         * Callers pass object(...), which never returns null. A missing "imageCrop" key therefore
         * arrives as an empty object and reads as enabled false with all zeros, the same as
         * none().
         */
        static RuntimeImageCrop from(JsonObject object) {
            if (object == null) return none();
            return new RuntimeImageCrop(bool(object, "enabled", false), integer(object, "x", 0), integer(object, "y", 0),
                    integer(object, "w", 0), integer(object, "h", 0),
                    integer(object, "sourceW", 0), integer(object, "sourceH", 0));
        }
    }

    /**
     * Surface and text style of one element. An element's own keys win over the layout's
     * defaultUiStyle; "none" as a colour turns that part off like the *None flags.
     */
    @Environment(EnvType.CLIENT)
    public static final class RuntimeStyle {
        /**
         * Colours stay as the raw JSON strings; argbColor turns one into ARGB together with an
         * opacity when needed.
         */
        public final String fillColor;
        public final int fillOpacity;
        public final boolean fillNone;
        public final String borderColor;
        public final boolean borderNone;
        public final int borderWidth;
        public final int glow;
        public final String textColor;

        /**
         * Null colour strings become "", fill opacity and glow are clamped to 0..100, and border
         * width cannot go negative; for example a fillOpacity of 150 is stored as 100.
         */
        RuntimeStyle(String fillColor, int fillOpacity, boolean fillNone, String borderColor, boolean borderNone,
                     int borderWidth, int glow, String textColor) {
            this.fillColor = fillColor == null ? "" : fillColor;
            this.fillOpacity = clamp(fillOpacity, 0, 100);
            this.fillNone = fillNone;
            this.borderColor = borderColor == null ? "" : borderColor;
            this.borderNone = borderNone;
            this.borderWidth = Math.max(0, borderWidth);
            this.glow = clamp(glow, 0, 100);
            this.textColor = textColor == null ? "" : textColor;
        }

        /**
         * Any key missing from defaultUiStyle takes the built-in value here, and a missing
         * defaultUiStyle object gives the whole built-in style. The glow is read from
         * "outlineGlow".
         */
        static RuntimeStyle fromDefault(JsonObject object) {
            return new RuntimeStyle(string(object, "fillColor", "#181D24"), integer(object, "fillOpacity", 87),
                    bool(object, "fillNone", false), string(object, "borderColor", "#8DB7FF"),
                    bool(object, "borderNone", false), integer(object, "borderWidth", 1),
                    integer(object, "outlineGlow", 20), string(object, "textColor", "#E8ECF5"));
        }

        /**
         * Each value is looked up in order: "fill" before "fillColor" before the base,
         * "fillOpacity" before "opacity", and "outlineGlow" before "borderGlow". Text colour has
         * the single key "textColor". A blank element value falls through to the base.
         */
        static RuntimeStyle fromElement(JsonObject object, RuntimeStyle base) {
            String fill = firstNonBlank(string(object, "fill", ""), string(object, "fillColor", ""), base.fillColor);
            String border = firstNonBlank(string(object, "border", ""), string(object, "borderColor", ""), base.borderColor);
            // A base fillNone of true carries over unless the element sets "fillNone" itself. For
            // example, {"fill":"none"} turns the fill off even when the base has "#181D24".
            boolean fillNone = bool(object, "fillNone", base.fillNone) || "none".equalsIgnoreCase(fill);
            boolean borderNone = bool(object, "borderNone", base.borderNone) || "none".equalsIgnoreCase(border);
            // A part that is turned off stores an empty colour rather than the inherited one.
            return new RuntimeStyle(fillNone ? "" : fill,
                    integer(object, "fillOpacity", integer(object, "opacity", base.fillOpacity)), fillNone,
                    borderNone ? "" : border, borderNone, integer(object, "borderWidth", base.borderWidth),
                    integer(object, "outlineGlow", integer(object, "borderGlow", base.glow)),
                    firstNonBlank(string(object, "textColor", ""), base.textColor));
        }
    }

    /** One layout element in stage units; source keeps the element JSON for component renderers. */
    @Environment(EnvType.CLIENT)
    public static final class RuntimeElement {
        public final String id;
        public final String type;
        public final boolean enabled;
        public final boolean vanillaButton;
        public final int x;
        public final int y;
        public final int w;
        public final int h;
        public final int z;
        public final int padding;
        public final String text;
        public final boolean textTranslationKey;
        public final String textAlign;
        public final String image;
        public final String dialogImage;
        public final String imageFit;
        public final RuntimeImageCrop imageCrop;
        public final RuntimeStyle style;
        public final JsonObject source;

        /**
         * index is 1-based and counts only the object items of "elements". A non-object entry does
         * not use up a number.
         */
        private RuntimeElement(JsonObject object, RuntimeStyle defaultStyle, Set<String> vanillaButtons, int index) {
            // Trimmed and lower-cased, so "Dialog " still gets the dialog padding, alignment and
            // image rules below.
            this.type = string(object, "type", "panel").trim().toLowerCase(Locale.ROOT);
            // Without an "id", the third object element of type panel is named "panel_3". The id
            // itself is not trimmed.
            this.id = string(object, "id", this.type + "_" + index);
            this.enabled = bool(object, "enabled", true);
            // Only the lookup trims the id, because the ids from buttonConfig are stored trimmed.
            this.vanillaButton = vanillaButtons.contains(this.id.trim());
            this.x = integer(object, "x", 0);
            this.y = integer(object, "y", 0);
            // Width and height are at least 1 stage unit and default to 120 by 60.
            this.w = Math.max(1, integer(object, "w", 120));
            this.h = Math.max(1, integer(object, "h", 60));
            this.z = integer(object, "z", index);
            // Default padding is 18 for dialog, 8 for text and 12 otherwise; any value is clamped
            // to 0..64.
            this.padding = clamp(integer(object, "padding", "dialog".equals(this.type) ? 18 : "text".equals(this.type) ? 8 : 12), 0, 64);
            this.text = string(object, "text", "");
            this.textTranslationKey = bool(object, "textTranslationKey", false);
            // textAlign is taken as written and is not normalised here.
            this.textAlign = string(object, "textAlign", "dialog".equals(this.type) ? "left" : "center");
            // "image" wins over "imagePath" when both are non-blank.
            this.image = firstNonBlank(string(object, "image", ""), string(object, "imagePath", ""));
            this.dialogImage = firstNonBlank(string(object, "dialogImage", ""), string(object, "dialogImagePath", ""));
            this.imageFit = normalizeImageFit(string(object, "imageFit", "stretch"));
            this.imageCrop = RuntimeImageCrop.from(object(object, "imageCrop"));
            this.style = RuntimeStyle.fromElement(object, defaultStyle);
            // Gson's deepCopy detaches the element from the parsed tree, so a component renderer
            // reading source does not share nodes with the root.
            this.source = object.deepCopy();
        }

        /** A dialog element may carry its own dialog image; it wins over the plain image. */
        public String primaryImage() {
            return "dialog".equals(type) ? firstNonBlank(dialogImage, image) : image;
        }

        /**
         * The same crop applies whichever image primaryImage picked.
         */
        public RuntimeImageCrop primaryImageCrop() {
            return imageCrop;
        }
    }

    /**
     * The whole layout. custom is false for the built-in look, used when the JSON is missing, not
     * an object or has no usable element; the renderer then draws its fallback panel.
     */
    @Environment(EnvType.CLIENT)
    public static final class RuntimeGui {
        public final boolean custom;
        public final int layoutVersion;
        public final UiRenderProfile renderProfile;
        public final int stageWidth;
        public final int stageHeight;
        public final int runtimeScalePercent;
        public final String backgroundColor;
        public final boolean backgroundColorNone;
        public final int backgroundColorOpacity;
        public final boolean backgroundFrameNone;
        public final String backgroundOverlayColor;
        public final boolean backgroundOverlayColorNone;
        public final int backgroundOverlayOpacity;
        public final String backgroundImage;
        public final String backgroundImageFit;
        public final int backgroundImageOpacity;
        public final RuntimeImageCrop backgroundCrop;
        public final List<RuntimeElement> elements;

        /**
         * root is null on the fallback path. object(null, ...) then yields an empty stage, so the
         * stage is 420 by 190 at scale 100 with the drawing render profile.
         */
        private RuntimeGui(boolean custom, JsonObject root, List<RuntimeElement> elements) {
            JsonObject stage = object(root, "stage");
            this.custom = custom;
            this.layoutVersion = integer(root, "layoutVersion", 0);
            this.renderProfile = root == null ? UiRenderProfile.drawing() : UiRenderProfile.from(root);
            this.stageWidth = Math.max(1, integer(stage, "width", 420));
            this.stageHeight = Math.max(1, integer(stage, "height", 190));
            this.runtimeScalePercent = Math.max(1, integer(stage, "runtimeScalePercent", 100));
            this.backgroundColor = string(stage, "backgroundColor", "");
            // An explicit flag wins; otherwise the colour counts as off only when blank. For
            // example, "#000000" with no flag gives false.
            this.backgroundColorNone = bool(stage, "backgroundColorNone", this.backgroundColor.isBlank());
            this.backgroundColorOpacity = clamp(integer(stage, "backgroundColorOpacity", 100), 0, 100);
            // Unlike the colour flags, the frame is off unless the layout sets this to false.
            this.backgroundFrameNone = bool(stage, "backgroundFrameNone", true);
            this.backgroundOverlayColor = string(stage, "backgroundOverlayColor", "");
            this.backgroundOverlayColorNone = bool(stage, "backgroundOverlayColorNone", this.backgroundOverlayColor.isBlank());
            this.backgroundOverlayOpacity = clamp(integer(stage, "backgroundOverlayOpacity", 0), 0, 100);
            this.backgroundImage = firstNonBlank(string(stage, "backgroundImage", ""), string(stage, "backgroundImagePath", ""));
            this.backgroundImageFit = normalizeImageFit(string(stage, "backgroundImageFit", "stretch"));
            this.backgroundImageOpacity = clamp(integer(stage, "backgroundImageOpacity", 100), 0, 100);
            this.backgroundCrop = RuntimeImageCrop.from(object(stage, "backgroundImageCrop"));
            // List.copyOf leaves the list unmodifiable.
            this.elements = List.copyOf(elements);
        }

        /**
         * Null or blank text, a parse error (Gson throws a RuntimeException) or a non-object root
         * all give the built-in look with no stage settings.
         */
        public static RuntimeGui fromJson(String json) {
            JsonObject root;
            try {
                JsonElement parsed = json == null || json.isBlank() ? null : JsonParser.parseString(json);
                root = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
            } catch (RuntimeException exception) {
                root = null;
            }
            if (root == null) return new RuntimeGui(false, null, List.of());
            RuntimeStyle defaultStyle = RuntimeStyle.fromDefault(object(root, "defaultUiStyle"));
            Set<String> vanillaButtons = vanillaButtons(root);
            List<RuntimeElement> elements = new ArrayList<>();
            JsonElement array = root.get("elements");
            if (array != null && array.isJsonArray()) {
                int index = 0;
                for (JsonElement item : array.getAsJsonArray()) {
                    if (item != null && item.isJsonObject()) {
                        elements.add(new RuntimeElement(item.getAsJsonObject(), defaultStyle, vanillaButtons, ++index));
                    }
                }
            }
            // A valid root whose "elements" holds no objects still has its stage read, but custom
            // is false.
            return new RuntimeGui(!elements.isEmpty(), root, elements);
        }
    }

    /** buttonConfig is an object with a vanillaButtons array, or the bare array. */
    private static Set<String> vanillaButtons(JsonObject root) {
        // LinkedHashSet keeps the first occurrence of each id in the listed order and drops
        // duplicates.
        Set<String> keys = new LinkedHashSet<>();
        JsonElement config = root.get("buttonConfig");
        JsonArray array = null;
        // An object without a "vanillaButtons" array, like any other shape, gives no vanilla
        // buttons.
        if (config != null && config.isJsonObject() && config.getAsJsonObject().get("vanillaButtons") instanceof JsonArray values) {
            array = values;
        } else if (config != null && config.isJsonArray()) {
            array = config.getAsJsonArray();
        }
        if (array == null) return keys;
        for (JsonElement element : array) {
            // Number primitives are taken as text, so 5 becomes the id "5". Whitespace-only
            // entries are skipped before trimming.
            if (element != null && element.isJsonPrimitive() && !element.getAsString().isBlank()) {
                keys.add(element.getAsString().trim());
            }
        }
        return keys;
    }

    /** The text area of a dialog box: the box less inset on every side, never below 1 px. */
    public static RuntimeRect dialogTextRect(int x, int y, int w, int h, int inset) {
        // A negative inset counts as 0. With x 10, w 100 and inset 8 the area starts at 18 with
        // width 84; with inset 60 the width bottoms out at 1.
        int safe = Math.max(0, inset);
        return new RuntimeRect(x + safe, y + safe, Math.max(1, w - safe * 2), Math.max(1, h - safe * 2));
    }

    /**
     * "#RRGGBB" (or "#AARRGGBB", whose alpha is dropped) with the alpha from opacity 0..100;
     * unreadable colours use fallbackRgb.
     */
    public static int argbColor(String value, int opacity, int fallbackRgb) {
        // Integer division rounds down, so opacity 50 gives alpha 127 and 100 gives 255.
        int alpha = clamp(opacity, 0, 100) * 255 / 100;
        String clean = value == null ? "" : value.trim();
        if (clean.startsWith("#")) clean = clean.substring(1);
        // An 8-digit value loses its first two digits, so "#80FF0000" is read as "FF0000". Other
        // lengths such as "#FFF" keep the fallback.
        if (clean.length() == 8) clean = clean.substring(2);
        int rgb = fallbackRgb & 0xFFFFFF;
        if (clean.length() == 6) {
            try {
                rgb = Integer.parseInt(clean, 16) & 0xFFFFFF;
            } catch (NumberFormatException ignored) {
                // Non-hex digits such as "GGGGGG" also end in the fallback colour.
                rgb = fallbackRgb & 0xFFFFFF;
            }
        }
        // Only the low 24 bits of fallbackRgb are used; its alpha is always replaced.
        return alpha << 24 | rgb;
    }

    /**
     * Returns the chosen value untrimmed; a null array or all-blank values give "".
     */
    public static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.isBlank()) return value;
        }
        return "";
    }

    /** When min exceeds max, the result is min. */
    public static int clamp(int value, int min, int max) {
        // For example clamp(5, 10, 0) gives 10.
        return Math.max(min, Math.min(max, value));
    }

    public static String normalizeImageFit(String value) {
        return LayoutImageFit.normalize(value);
    }

    /**
     * Always returns an object, and a fresh empty one for a missing or non-object value, so
     * lookups can be chained without null checks.
     */
    private static JsonObject object(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    /**
     * Numbers and booleans come back as their text. A JSON null is not a primitive and gives the
     * fallback.
     */
    private static String string(JsonObject object, String key, String fallback) {
        JsonElement value = object == null ? null : object.get(key);
        if (value == null || !value.isJsonPrimitive()) return fallback;
        return value.getAsString();
    }

    /**
     * Numbers are rounded half up, so 12.5 becomes 13, and numeric strings such as "7" are
     * accepted. Booleans and other text fail to parse and give the fallback.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        JsonElement value = object == null ? null : object.get(key);
        if (value == null || !value.isJsonPrimitive()) return fallback;
        try {
            return (int) Math.round(value.getAsDouble());
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    /**
     * Gson reads a non-boolean primitive through its text, so "yes" or 1 read as false rather than
     * the fallback.
     */
    private static boolean bool(JsonObject object, String key, boolean fallback) {
        JsonElement value = object == null ? null : object.get(key);
        if (value == null || !value.isJsonPrimitive()) return fallback;
        return value.getAsBoolean();
    }
}
