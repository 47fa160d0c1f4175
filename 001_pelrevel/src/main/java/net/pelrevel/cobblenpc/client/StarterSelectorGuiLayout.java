/*
 * Builds a screen-space layout for the starter selector GUI from JSON carried in a snapshot, and
 * draws it. The constructor fits a fixed-size stage to the screen with a clamped uniform scale,
 * centers it, then turns each JSON element into a scaled rectangle sorted by z. renderStage draws
 * the stage background in up to three layers (flat color or a procedural wood, stone or metal
 * pattern, then an optional image, then an optional overlay). It then hands each element, lowest z
 * first, to the component registry. Callers can also look up elements by type and ask whether one
 * should be drawn as a vanilla button.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.pelrevel.cobblenpc.starter.StarterSelectorGuiDefinition;
import net.pelrevel.cobblenpc.starter.StarterSelectorJsonCodec;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.pelrevel.dce.core.layout.LayoutImageFit;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.minecraft.client.gui.GuiGraphics;

final class StarterSelectorGuiLayout {
    private final JsonObject root;
    private final UiRenderProfile renderProfile;
    private final int originX;
    private final int originY;
    private final int stageWidth;
    private final int stageHeight;
    private final double scale;
    /**
     * Holds only the first element seen for each type, in the layout array's order, because
     * readElements uses putIfAbsent.
     */
    private final Map<String, Element> byType = new LinkedHashMap<>();
    /**
     * Every accepted element, sorted by ascending z once readElements finishes; this is the draw
     * order.
     */
    private final List<Element> elements = new ArrayList<>();

    private StarterSelectorGuiLayout(JsonObject layout, int screenWidth, int screenHeight) {
        // Deep-copies the caller's layout so the steps below work on a private tree.
        this.root = layout == null ? StarterSelectorGuiDefinition.defaultLayout() : layout.deepCopy();
        UiRenderProfile.ensureDefaultSprite(root);
        this.renderProfile = UiRenderProfile.from(root);
        JsonObject stage = StarterSelectorJsonCodec.object(root, "stage");
        // Stage size is in layout units with a floor of 320x180; a missing or smaller value cannot
        // shrink it below that.
        this.stageWidth = Math.max(320, StarterSelectorJsonCodec.integer(stage, "width", 800));
        this.stageHeight = Math.max(180, StarterSelectorJsonCodec.integer(stage, "height", 450));
        // Leaves an 8-pixel margin on each side. Example: a 480x270 screen and an 800x450 stage
        // give 464/800=0.58 and 254/450≈0.564, so the smaller, 0.564, wins.
        double widthScale = (double)Math.max(1, screenWidth - 16) / (double)this.stageWidth;
        double heightScale = (double)Math.max(1, screenHeight - 16) / (double)this.stageHeight;
        // The fit scale is clamped to 0.2..1.25, so the stage may overflow very small screens and
        // never grows past 125%.
        this.scale = Math.max(0.2D, Math.min(1.25D, Math.min(widthScale, heightScale)));
        // Centers the scaled stage. In the example above, scaled(800)=452, giving
        // originX=(480-452)/2=14, and scaled(450)=254, giving originY=8.
        this.originX = (screenWidth - this.scaled(this.stageWidth)) / 2;
        this.originY = (screenHeight - this.scaled(this.stageHeight)) / 2;
        // Must run last because element rectangles depend on scale and origin.
        this.readElements();
    }

    /**
     * Uses the snapshot's "guiJson" only when it parses to an object whose guiType names the
     * starter selector; otherwise it uses the default layout.
     */
    static StarterSelectorGuiLayout fromSnapshot(JsonObject snapshot, int screenWidth, int screenHeight) {
        JsonObject layout = null;
        try {
            JsonElement parsed = JsonParser.parseString(StarterSelectorJsonCodec.string(snapshot, "guiJson", "{}"));
            if (parsed.isJsonObject()) {
                JsonObject candidate = parsed.getAsJsonObject();
                if ("cobble_npc:starter_selector".equals(StarterSelectorJsonCodec.string(candidate, "guiType", ""))) {
                    layout = candidate;
                }
            }
        } catch (RuntimeException ignored) {
        }
        return new StarterSelectorGuiLayout(layout == null ? StarterSelectorGuiDefinition.defaultLayout() : layout, screenWidth, screenHeight);
    }

    /**
     * Returns null when no element has this type.
     */
    Element element(String type) {
        return this.byType.get(type);
    }

    UiRenderProfile renderProfile() {
        return this.renderProfile;
    }

    /**
     * An element counts as a vanilla button if its own "vanillaButton" flag is set, or if its id
     * or type appears in the layout's buttonConfig.vanillaButtons list.
     */
    boolean vanillaButton(Element element) {
        if (element == null) {
            return false;
        }
        if (element.bool("vanillaButton", false)) {
            return true;
        }
        JsonObject config = StarterSelectorJsonCodec.object(this.root, "buttonConfig");
        JsonArray values = StarterSelectorJsonCodec.array(config, "vanillaButtons");
        String id = element.string("id", "");
        for (JsonElement value : values) {
            // Non-primitive entries in the list are ignored rather than failing the lookup.
            if (!value.isJsonPrimitive()) {
                continue;
            }
            String token = value.getAsString();
            if (token.equals(id) || token.equals(element.type())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recomputed on each call from the fixed origin and scale, so it always matches the element
     * rectangles.
     */
    Rect stageRect() {
        return new Rect(this.originX, this.originY, this.scaled(this.stageWidth), this.scaled(this.stageHeight));
    }

    void renderStage(GuiGraphics context) {
        Rect stage = this.stageRect();
        JsonObject stageConfig = StarterSelectorJsonCodec.object(this.root, "stage");
        // The background goes down first, and elements follow in z order, so higher z draws on
        // top.
        this.renderStageBackground(context, stage, stageConfig);
        for (Element element : this.elements) {
            GuiComponentClientRegistry.renderRuntime(
                element.type(),
                "cobble_npc:starter_selector",
                new GuiComponentRenderContext(
                    context,
                    element.json(),
                    element.rect().x(),
                    element.rect().y(),
                    element.rect().width(),
                    element.rect().height(),
                    this.renderProfile));
        }
    }

    private void renderStageBackground(GuiGraphics context, Rect stage, JsonObject stageConfig) {
        int color = StarterSelectorGuiClientRegistration.color(stageConfig, "backgroundColor", 0x000000);
        int colorOpacity = clamp(StarterSelectorJsonCodec.integer(stageConfig, "backgroundColorOpacity", 94), 0, 100);
        String material = normalizeMaterial(StarterSelectorJsonCodec.string(stageConfig, "backgroundMaterial", "none"));
        // A material pattern needs a non-zero color opacity. Without one, a plain fill happens
        // only when backgroundColorNone is explicitly false, so by default no base fill is drawn.
        if (!"none".equals(material) && colorOpacity > 0) {
            this.renderMaterial(context, stage, color, colorOpacity, material);
        } else if (!StarterSelectorJsonCodec.bool(stageConfig, "backgroundColorNone", true)) {
            if (colorOpacity > 0) {
                context.fill(stage.x(), stage.y(), stage.right(), stage.bottom(), withOpacity(color, colorOpacity));
            }
        }

        // backgroundImage wins; backgroundImagePath is used only when the first is blank.
        String imagePath = firstNonBlank(
            StarterSelectorJsonCodec.string(stageConfig, "backgroundImage", ""),
            StarterSelectorJsonCodec.string(stageConfig, "backgroundImagePath", "")
        );
        int imageOpacity = clamp(StarterSelectorJsonCodec.integer(stageConfig, "backgroundImageOpacity", 100), 0, 100);
        if (!imagePath.isBlank() && imageOpacity > 0) {
            BattlePresentationImageAssets.ResolvedTexture texture = BattlePresentationImageAssets.shared().resolve(imagePath);
            // A path that does not resolve to a texture simply skips the image layer.
            if (texture != null) {
                this.renderImage(context, stage, stageConfig, texture, imageOpacity / 100.0F);
            }
        }

        // The overlay is off unless backgroundOverlayColorNone is explicitly false and its opacity
        // is above zero.
        if (!StarterSelectorJsonCodec.bool(stageConfig, "backgroundOverlayColorNone", true)) {
            int overlayOpacity = clamp(StarterSelectorJsonCodec.integer(stageConfig, "backgroundOverlayOpacity", 0), 0, 100);
            if (overlayOpacity > 0) {
                int overlayColor = StarterSelectorGuiClientRegistration.color(stageConfig, "backgroundOverlayColor", 0x111820);
                context.fill(stage.x(), stage.y(), stage.right(), stage.bottom(), withOpacity(overlayColor, overlayOpacity));
            }
        }
    }

    private void renderImage(
        GuiGraphics context,
        Rect canvas,
        JsonObject info,
        BattlePresentationImageAssets.ResolvedTexture texture,
        float alpha
    ) {
        // Guards the crop clamps and the scale division against a zero-sized texture.
        int sourceWidth = Math.max(1, texture.width());
        int sourceHeight = Math.max(1, texture.height());
        int sourceX = 0;
        int sourceY = 0;
        int sourceDrawWidth = sourceWidth;
        int sourceDrawHeight = sourceHeight;
        JsonObject crop = StarterSelectorJsonCodec.object(info, "backgroundImageCrop");
        // Crop applies only when enabled and both w and h are positive; otherwise the whole
        // texture is used.
        if (StarterSelectorJsonCodec.bool(crop, "enabled", false)
            && StarterSelectorJsonCodec.integer(crop, "w", 0) > 0
            && StarterSelectorJsonCodec.integer(crop, "h", 0) > 0) {
            sourceX = clamp(StarterSelectorJsonCodec.integer(crop, "x", 0), 0, sourceWidth - 1);
            sourceY = clamp(StarterSelectorJsonCodec.integer(crop, "y", 0), 0, sourceHeight - 1);
            // Keeps the crop inside the texture. Example: a 256-wide image with crop x=200 and
            // w=100 yields width 56.
            sourceDrawWidth = clamp(StarterSelectorJsonCodec.integer(crop, "w", sourceWidth), 1, sourceWidth - sourceX);
            sourceDrawHeight = clamp(StarterSelectorJsonCodec.integer(crop, "h", sourceHeight), 1, sourceHeight - sourceY);
        }

        int drawX = canvas.x();
        int drawY = canvas.y();
        int drawWidth = canvas.width();
        int drawHeight = canvas.height();
        // Any fit other than contain stretches the source over the whole canvas. Contain keeps the
        // aspect ratio and centers the result. Example: a 400x200 canvas with a 100x100 source
        // uses scale min(4,2)=2, giving 200x200 at drawX+100.
        if (LayoutImageFit.CONTAIN == LayoutImageFit.from(StarterSelectorJsonCodec.string(info, "backgroundImageFit", "stretch"))) {
            double imageScale = Math.min(drawWidth / (double)sourceDrawWidth, drawHeight / (double)sourceDrawHeight);
            int fittedWidth = Math.max(1, (int)Math.round(sourceDrawWidth * imageScale));
            int fittedHeight = Math.max(1, (int)Math.round(sourceDrawHeight * imageScale));
            drawX += Math.max(0, (drawWidth - fittedWidth) / 2);
            drawY += Math.max(0, (drawHeight - fittedHeight) / 2);
            drawWidth = Math.min(drawWidth, fittedWidth);
            drawHeight = Math.min(drawHeight, fittedHeight);
        }

        // The image opacity is applied as a color tint.
        context.setColor(1.0F, 1.0F, 1.0F, Math.max(0.0F, Math.min(1.0F, alpha)));
        try {
            context.blit(texture.id(), drawX, drawY, drawWidth, drawHeight, sourceX, sourceY, sourceDrawWidth, sourceDrawHeight, sourceWidth, sourceHeight);
        } finally {
            // Resetting to opaque white in finally keeps the tint from leaking into later draws,
            // even if blit throws.
            context.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /**
     * Fills the base color first, then overlays thin lines whose alpha scales with the same
     * opacity.
     */
    private void renderMaterial(GuiGraphics context, Rect stage, int color, int opacity, String material) {
        context.fill(stage.x(), stage.y(), stage.right(), stage.bottom(), withOpacity(color, opacity));
        // Strips alpha so shade and materialColor work on RGB only.
        int rgb = color & 0x00FFFFFF;
        switch (material) {
            case "wood" -> this.renderWood(context, stage, rgb, opacity);
            case "stone" -> this.renderStone(context, stage, rgb, opacity);
            case "metal" -> this.renderMetal(context, stage, rgb, opacity);
            default -> {
            }
        }
    }

    /**
     * Draws planks: a 1-pixel dark seam at the top of each plank row, plus short grain and pore
     * strokes repeated along the row.
     */
    private void renderWood(GuiGraphics context, Rect stage, int rgb, int opacity) {
        int plankHeight = Math.max(4, this.scaled(24));
        int grainStep = Math.max(12, this.scaled(64));
        int seam = materialColor(shade(rgb, -44), opacity, 0.42D);
        int grain = materialColor(shade(rgb, 32), opacity, 0.22D);
        int pore = materialColor(shade(rgb, -28), opacity, 0.18D);
        for (int y = 0; y < stage.height(); y += plankHeight) {
            context.fill(stage.x(), stage.y() + y, stage.right(), stage.y() + y + 1, seam);
            // Odd rows shift the strokes by half a grain step so rows do not line up.
            int phase = (y / plankHeight) % 2 == 0 ? 0 : grainStep / 2;
            // Starting at -phase lets shifted rows begin partly off the left edge; left is clamped
            // to the stage below.
            for (int x = -phase; x < stage.width(); x += grainStep) {
                int left = stage.x() + Math.max(0, x);
                int right = stage.x() + Math.min(stage.width(), x + Math.max(8, this.scaled(42)));
                int gy = stage.y() + y + Math.max(2, this.scaled(7));
                // Skips strokes that collapse to nothing after clamping or fall below the stage.
                if (right > left && gy < stage.bottom()) {
                    context.fill(left, gy, right, gy + 1, grain);
                }
                int poreX = stage.x() + Math.max(0, x + Math.max(3, this.scaled(16)));
                int poreRight = stage.x() + Math.min(stage.width(), x + Math.max(10, this.scaled(55)));
                int poreY = gy + Math.max(2, this.scaled(9));
                if (poreRight > poreX && poreY < stage.bottom()) {
                    context.fill(poreX, poreY, poreRight, poreY + 1, pore);
                }
            }
        }
    }

    /**
     * Draws a brick-like grid: a horizontal seam per row and vertical seams every block width,
     * with odd rows offset by half a block.
     */
    private void renderStone(GuiGraphics context, Rect stage, int rgb, int opacity) {
        int blockHeight = Math.max(6, this.scaled(28));
        int blockWidth = Math.max(12, this.scaled(58));
        int seam = materialColor(shade(rgb, -38), opacity, 0.34D);
        int speckle = materialColor(shade(rgb, 34), opacity, 0.18D);
        for (int y = 0; y < stage.height(); y += blockHeight) {
            int phase = (y / blockHeight) % 2 == 0 ? 0 : blockWidth / 2;
            context.fill(stage.x(), stage.y() + y, stage.right(), stage.y() + y + 1, seam);
            for (int x = -phase; x < stage.width(); x += blockWidth) {
                // Vertical seams with a negative x would lie left of the stage, so they are
                // skipped.
                if (x >= 0) {
                    context.fill(stage.x() + x, stage.y() + y, stage.x() + x + 1, stage.y() + Math.min(stage.height(), y + blockHeight), seam);
                }
                int sx = stage.x() + x + Math.max(3, this.scaled(12));
                int sy = stage.y() + y + Math.max(2, this.scaled(9));
                // A speckle is drawn only when its start lies inside the stage; its far edges are
                // clipped to the stage.
                if (sx >= stage.x() && sx < stage.right() && sy < stage.bottom()) {
                    context.fill(sx, sy, Math.min(stage.right(), sx + Math.max(2, this.scaled(8))), Math.min(stage.bottom(), sy + Math.max(1, this.scaled(2))), speckle);
                }
            }
        }
    }

    /**
     * Draws brushed-metal lines. Each horizontal highlight gets a lowlight just beneath it, and
     * evenly spaced vertical lowlights are added.
     */
    private void renderMetal(GuiGraphics context, Rect stage, int rgb, int opacity) {
        int highlight = materialColor(shade(rgb, 44), opacity, 0.24D);
        int lowlight = materialColor(shade(rgb, -36), opacity, 0.22D);
        for (int y = Math.max(2, this.scaled(10)); y < stage.height(); y += Math.max(8, this.scaled(32))) {
            context.fill(stage.x(), stage.y() + y, stage.right(), stage.y() + y + 1, highlight);
            // Keeps the lowlight inside the stage when a highlight lands on the last row.
            if (stage.y() + y + 1 < stage.bottom()) {
                context.fill(stage.x(), stage.y() + y + 1, stage.right(), stage.y() + y + 2, lowlight);
            }
        }
        for (int x = Math.max(4, this.scaled(18)); x < stage.width(); x += Math.max(16, this.scaled(72))) {
            context.fill(stage.x() + x, stage.y(), stage.x() + x + 1, stage.bottom(), lowlight);
        }
    }

    /**
     * Case and surrounding spaces are ignored; any unknown or null name becomes "none".
     */
    private static String normalizeMaterial(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "wood", "stone", "metal" -> clean;
            default -> "none";
        };
    }

    private static String firstNonBlank(String primary, String secondary) {
        return primary != null && !primary.isBlank() ? primary : secondary == null ? "" : secondary;
    }

    /**
     * Turns percent opacity and a strength factor into an alpha byte. Example: opacity 94 with
     * strength 0.42 gives round(100.67)=101.
     */
    private static int materialColor(int rgb, int opacity, double strength) {
        int alpha = clamp((int)Math.round(opacity * 2.55D * strength), 0, 255);
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }

    /**
     * Adds the same amount to each channel, clamping at 0 and 255. Example: 0x804020 shaded by -44
     * becomes 0x541400.
     */
    private static int shade(int rgb, int amount) {
        int red = clamp(((rgb >> 16) & 0xFF) + amount, 0, 255);
        int green = clamp(((rgb >> 8) & 0xFF) + amount, 0, 255);
        int blue = clamp((rgb & 0xFF) + amount, 0, 255);
        return (red << 16) | (green << 8) | blue;
    }

    private void readElements() {
        JsonArray array = StarterSelectorJsonCodec.array(this.root, "elements");
        for (JsonElement value : array) {
            // Non-object entries and entries with a blank type are dropped without error.
            if (!value.isJsonObject()) {
                continue;
            }
            JsonObject json = this.resolveDefaultStyle(value.getAsJsonObject());
            String type = StarterSelectorJsonCodec.string(json, "type", "");
            if (type.isBlank()) {
                continue;
            }
            // Position is offset by the stage origin. Width and height are at least 1 pixel, so
            // tiny or missing sizes still get a drawable area.
            Rect rect = new Rect(
                this.originX + this.scaled(StarterSelectorJsonCodec.integer(json, "x", 0)),
                this.originY + this.scaled(StarterSelectorJsonCodec.integer(json, "y", 0)),
                Math.max(1, this.scaled(StarterSelectorJsonCodec.integer(json, "w", 1))),
                Math.max(1, this.scaled(StarterSelectorJsonCodec.integer(json, "h", 1)))
            );
            Element element = new Element(type, json, rect, StarterSelectorJsonCodec.integer(json, "z", 0));
            this.elements.add(element);
            this.byType.putIfAbsent(type, element);
        }
        // List.sort is stable, so elements with equal z keep their array order.
        this.elements.sort(Comparator.comparingInt(Element::z));
    }

    /**
     * Fills in the listed style keys from defaultUiStyle only where the element lacks them, unless
     * defaults are explicitly disabled.
     */
    private JsonObject resolveDefaultStyle(JsonObject source) {
        // The copy keeps element JSON separate from the layout tree, so filling defaults never
        // alters root.
        JsonObject resolved = source.deepCopy();
        JsonObject defaults = StarterSelectorJsonCodec.object(this.root, "defaultUiStyle");
        if (!StarterSelectorJsonCodec.bool(defaults, "enabled", true)) {
            return resolved;
        }
        for (String key : List.of("fillColor", "fillNone", "fillOpacity", "borderColor", "borderNone")) {
            if (!resolved.has(key) && defaults.has(key)) {
                resolved.add(key, defaults.get(key).deepCopy());
            }
        }
        return resolved;
    }

    /**
     * Math.round rounds halves up. Example: 450 at scale 0.5644 gives 253.98, which rounds to 254.
     */
    private int scaled(int value) {
        return (int)Math.round(value * this.scale);
    }

    /**
     * Opacity is clamped to 0..100 and mapped to 0..255. Example: 94 becomes round(239.7)=240.
     */
    private static int withOpacity(int color, int opacity) {
        int alpha = Math.max(0, Math.min(255, Math.round(Math.max(0, Math.min(100, opacity)) * 2.55F)));
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Pixel rectangle in screen space; right and bottom are exclusive edges.
     */
    record Rect(int x, int y, int width, int height) {
        int right() {
            return this.x + this.width;
        }

        int bottom() {
            return this.y + this.height;
        }

        /**
         * Half-open test: a point on the right or bottom edge is outside.
         */
        boolean contains(double pointX, double pointY) {
            return pointX >= this.x && pointX < this.right() && pointY >= this.y && pointY < this.bottom();
        }
    }

    /**
     * An element's resolved JSON, its screen rectangle and its draw order; the helper methods read
     * from that JSON.
     */
    record Element(String type, JsonObject json, Rect rect, int z) {
        int integer(String key, int fallback) {
            return StarterSelectorJsonCodec.integer(this.json, key, fallback);
        }

        boolean bool(String key, boolean fallback) {
            return StarterSelectorJsonCodec.bool(this.json, key, fallback);
        }

        String string(String key, String fallback) {
            return StarterSelectorJsonCodec.string(this.json, key, fallback);
        }

        int color(String key, int fallback) {
            return StarterSelectorGuiClientRegistration.color(this.json, key, fallback);
        }
    }
}
