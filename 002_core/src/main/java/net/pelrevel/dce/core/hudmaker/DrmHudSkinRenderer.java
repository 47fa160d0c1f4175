/*
 * Draws HUD skins from one 256×256 texture atlas: image frames (portrait and currency icon), a
 * two-part currency panel and a horizontal gauge with fill, loss trail and frame. Each public skin
 * check normalizes the name first, so any unknown or null name acts as NONE. Every textured draw
 * runs through drawAtlasTinted, which flushes pending geometry, sets the shader colour and alpha,
 * runs the draw, flushes again and resets the colour to white. imageContentRect and
 * currencyPanelLayout compute the inner rectangles where content sits inside a frame, and
 * drawCurrencyPanel uses currencyPanelLayout for its own geometry.
 */
package net.pelrevel.dce.core.hudmaker;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
public final class DrmHudSkinRenderer {

    public static final String NONE = "NONE";
    public static final String GAUGE = "DRM_GAUGE";
    public static final String PORTRAIT_FRAME = "DRM_PORTRAIT";
    public static final String CURRENCY_FRAME = "DRM_CURRENCY_PANEL";
    public static final String CURRENCY_ICON_FRAME = "DRM_CURRENCY_ICON";
    public static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath("cobble_npc_core",
            "textures/gui/drm_hud.png");

    private DrmHudSkinRenderer() {
    }

    /**
     * Trims the name, upper-cases it with the root locale and turns hyphens and spaces into
     * underscores, so " drm-portrait " becomes DRM_PORTRAIT. Any result that is not one of the
     * four skin constants, null input included, maps to NONE.
     */
    public static String normalizeSkin(String raw) {
        String clean = raw == null
                ? ""
                : raw.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return switch (clean) {
            case GAUGE, PORTRAIT_FRAME, CURRENCY_FRAME, CURRENCY_ICON_FRAME -> clean;
            default -> NONE;
        };
    }

    public static boolean isPortraitSkin(String skin) {
        return PORTRAIT_FRAME.equals(normalizeSkin(skin));
    }

    public static boolean isCurrencyIconSkin(String skin) {
        return CURRENCY_ICON_FRAME.equals(normalizeSkin(skin));
    }

    /**
     * Returns the rectangle inside the given frame skin where a user image is drawn.
     * Skins without an image frame use the whole area.
     */
    public static ContentRect imageContentRect(String skin, int x, int y, int width, int height) {
        // The currency icon is inset by a quarter of the width on the left only, and by 2/22 of
        // the height at top and bottom. For 40×22 that gives insetX 10 and insetY 2, so the rect
        // is (x+10, y+2, 30, 18).
        if (isCurrencyIconSkin(skin)) {
            int insetX = Math.max(1, Math.round(width * 0.25F));
            int insetY = Math.max(1, Math.round(height * (2.0F / 22.0F)));
            return new ContentRect(x + insetX, y + insetY,
                    Math.max(1, width - insetX), Math.max(1, height - insetY * 2));
        }
        // GAUGE, NONE and unknown skins use the whole area, with width and height forced to at
        // least 1.
        if (!isPortraitSkin(skin)) {
            return new ContentRect(x, y, Math.max(1, width), Math.max(1, height));
        }
        // The portrait keeps 10% on each side and at the top but 18% (at least 2) at the bottom.
        // For 50×50: insets 5, 5 and 9 give (x+5, y+5, 40, 36).
        int insetX = Math.max(1, Math.round(width * 0.10F));
        int insetTop = Math.max(1, Math.round(height * 0.10F));
        int insetBottom = Math.max(2, Math.round(height * 0.18F));
        return new ContentRect(x + insetX, y + insetTop,
                Math.max(1, width - insetX * 2), Math.max(1, height - insetTop - insetBottom));
    }

    public static boolean drawImageSkin(GuiGraphics graphics, String skin,
                                        int x, int y, int width, int height) {
        return drawImageSkin(graphics, skin, x, y, width, height, 1.0F);
    }

    public static boolean drawImageSkin(GuiGraphics graphics, String skin,
                                        int x, int y, int width, int height, float alpha) {
        // The result is false whenever nothing is drawn: null graphics, an empty size, or a skin
        // with no image sprite (GAUGE and NONE).
        if (graphics == null || width < 1 || height < 1) return false;
        if (CURRENCY_FRAME.equals(normalizeSkin(skin))) {
            return drawCurrencyPanel(graphics, x, y, width, height, alpha);
        }
        DrmHudAtlasLayout.Sprite sprite = switch (normalizeSkin(skin)) {
            case PORTRAIT_FRAME -> DrmHudAtlasLayout.PORTRAIT;
            // The currency icon frame reuses the panel's left-cap sprite, stretched over the whole
            // area.
            case CURRENCY_ICON_FRAME -> DrmHudAtlasLayout.CURRENCY_LEFT_CAP;
            default -> null;
        };
        if (sprite == null) {
            return false;
        }
        // The tint stays white, so only alpha changes and the sprite keeps its own colours.
        drawAtlasWithAlpha(graphics, alpha, () -> blit(graphics, x, y, width, height, sprite));
        return true;
    }

    public static boolean drawCurrencyPanel(GuiGraphics graphics,
                                            int x, int y, int width, int height) {
        return drawCurrencyPanel(graphics, x, y, width, height, 1.0F);
    }

    public static boolean drawCurrencyPanel(GuiGraphics graphics,
                                            int x, int y, int width, int height, float alpha) {
        if (graphics == null || width < 1 || height < 1) return false;
        CurrencyPanelLayout layout = currencyPanelLayout(x, y, width, height);

        drawAtlasWithAlpha(graphics, alpha, () -> {
            // The left cap spans the full height. The body sprite goes into the inset body rect
            // and is skipped when that rect has zero width, which happens when the cap fills the
            // whole panel.
            blit(graphics, x, y, layout.leftWidth(), height, DrmHudAtlasLayout.CURRENCY_LEFT_CAP);
            ContentRect body = layout.bodyContent();
            if (body.width() > 0) {
                blit(graphics, body.x(), body.y(), body.width(), body.height(), DrmHudAtlasLayout.CURRENCY_BODY);
            }
        });
        return true;
    }

    /**
     * leftWidth is the smaller of a third of the width and round(height·24/22)+1. For 120×22:
     * min(40, 25) = 25, verticalInset 2 and iconInsetX 6. That gives icon (x+6, y+2, 19, 18) and
     * body (x+25, y+2, 95, 18).
     */
    public static CurrencyPanelLayout currencyPanelLayout(int x, int y, int width, int height) {
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        int leftWidth = Math.min(Math.max(1, safeWidth / 3),
                Math.max(1, Math.round(safeHeight * (24.0F / 22.0F)) + 1));
        // The inset is capped at (height−1)/2 so the content height stays positive. A panel 1
        // pixel high gets inset 0.
        int verticalInset = Math.min(Math.max(0, (safeHeight - 1) / 2),
                Math.max(1, Math.round(safeHeight * (2.0F / 22.0F))));
        // The icon area starts about a quarter of the way into the left cap.
        int iconInsetX = Math.min(Math.max(0, leftWidth - 1), Math.max(1, Math.round(leftWidth * 0.25F)));
        return new CurrencyPanelLayout(
                leftWidth,
                new ContentRect(x + iconInsetX, y + verticalInset,
                        Math.max(1, leftWidth - iconInsetX), Math.max(1, safeHeight - verticalInset * 2)),
                new ContentRect(x + leftWidth, y + verticalInset,
                        Math.max(0, safeWidth - leftWidth), Math.max(1, safeHeight - verticalInset * 2)));
    }

    public static boolean drawGauge(GuiGraphics graphics,
                                    int x, int y, int width, int height,
                                    float ratio, float lossRatio, String fillMode,
                                    int fillColor, int backgroundColor, int lossColor, int frameColor) {
        return drawGauge(graphics, x, y, width, height, ratio, lossRatio, fillMode,
                fillColor, backgroundColor, lossColor, frameColor, 1.0F);
    }

    public static boolean drawGauge(GuiGraphics graphics,
                                    int x, int y, int width, int height,
                                    float ratio, float lossRatio, String fillMode,
                                    int fillColor, int backgroundColor, int lossColor, int frameColor,
                                    float textureAlpha) {
        // Only the two horizontal fill modes are drawn, and only from 4×3 upward. Any other case
        // returns false without drawing.
        if (graphics == null || width < 4 || height < 3 || !horizontal(fillMode)) return false;
        float current = clamp(ratio);
        // The trail is never shorter than the current value, so a loss segment appears only while
        // lossRatio exceeds ratio.
        float trail = Math.max(current, clamp(lossRatio));
        boolean rtl = "HORIZONTAL_RIGHT_TO_LEFT".equals(normalize(fillMode));
        // For 100×10: borderHeight 2, capWidth min(33, 14) = 14 and rightCapWidth 2. The inner
        // track is then x+14, 84 wide and 8 high, with the bottom border below it.
        int borderHeight = Math.max(1, Math.round(height / 5.0F));
        int capWidth = Math.min(Math.max(1, width / 3), Math.max(2, Math.round(height * 1.4F)));
        int rightCapWidth = Math.max(1, Math.round(height / 5.0F));
        int innerX = x + capWidth;
        int innerY = y;
        int innerWidth = Math.max(1, width - capWidth - rightCapWidth);
        int innerHeight = Math.max(1, height - borderHeight);
        // The track sprite is tinted with backgroundColor and drawn first so the loss and fill
        // cover it.
        drawAtlasTinted(graphics, backgroundColor, textureAlpha, () ->
                blit(graphics, innerX, innerY, innerWidth, innerHeight, DrmHudAtlasLayout.GAUGE_TRACK));
        // With innerWidth 84, ratio 0.5 and lossRatio 0.75, this gives currentWidth 42 and
        // trailWidth 63, so the loss segment is 21 pixels wide.
        int currentWidth = Math.round(innerWidth * current);
        int trailWidth = Math.round(innerWidth * trail);
        if (rtl) {
            // Right-to-left anchors both bars to the track's right edge. The loss segment then
            // runs from trailX to currentX, left of the fill.
            int trailX = innerX + innerWidth - trailWidth;
            int currentX = innerX + innerWidth - currentWidth;
            if (trailWidth > currentWidth) {
                drawLoss(graphics, trailX, innerY, currentX - trailX, innerHeight, lossColor, textureAlpha);
            }
            if (currentWidth > 0) {
                drawGaugeFill(graphics, currentX, innerY, currentWidth, innerHeight, fillColor, textureAlpha, true);
            }
        } else {
            if (trailWidth > currentWidth) {
                drawLoss(graphics, innerX + currentWidth, innerY, trailWidth - currentWidth, innerHeight, lossColor, textureAlpha);
            }
            if (currentWidth > 0) {
                drawGaugeFill(graphics, innerX, innerY, currentWidth, innerHeight, fillColor, textureAlpha, false);
            }
        }
        // A frame colour whose alpha byte is 0 means untinted white. Without this, drawAtlasTinted
        // would multiply the alpha to 0 and skip the frame entirely.
        int frameTint = (frameColor >>> 24) == 0 ? 0xFFFFFFFF : frameColor;
        // The frame pieces are drawn last so they overlay the track edges and both bars.
        drawAtlasTinted(graphics, frameTint, textureAlpha, () -> {
            blit(graphics, x, y, capWidth, height, DrmHudAtlasLayout.GAUGE_LEFT_CAP);
            blit(graphics, innerX, y + height - borderHeight, innerWidth, borderHeight, DrmHudAtlasLayout.GAUGE_BOTTOM_EDGE);
            blit(graphics, x + width - rightCapWidth, y, rightCapWidth, innerHeight, DrmHudAtlasLayout.GAUGE_RIGHT_CAP);
        });
        return true;
    }

    /**
     * For a mirrored fill, the translate by 2x+width followed by a scale of −1 on x maps each
     * point px to 2x+width−px. This flips the sprite inside its own rectangle. Culling is off
     * because flipped quads reverse winding, and the flush sends the geometry while the flip still
     * applies.
     */
    private static void drawGaugeFill(GuiGraphics graphics, int x, int y, int width, int height,
                                      int color, float textureAlpha, boolean mirrored) {
        if (width < 1 || height < 1) return;
        drawAtlasTinted(graphics, color, textureAlpha, () -> {
            if (!mirrored) {
                blit(graphics, x, y, width, height, DrmHudAtlasLayout.GAUGE_FILL);
                return;
            }
            graphics.pose().pushPose();
            graphics.pose().translate(x * 2.0 + width, 0.0, 0.0);
            graphics.pose().scale(-1.0F, 1.0F, 1.0F);
            RenderSystem.disableCull();
            try {
                blit(graphics, x, y, width, height, DrmHudAtlasLayout.GAUGE_FILL);
                graphics.flush();
            } finally {
                RenderSystem.enableCull();
                graphics.pose().popPose();
            }
        });
    }

    private static void drawLoss(GuiGraphics graphics, int x, int y, int width, int height, int color, float textureAlpha) {
        if (width < 1 || height < 1) return;
        drawAtlasTinted(graphics, color, textureAlpha, () ->
                blit(graphics, x, y, width, height, DrmHudAtlasLayout.GAUGE_LOSS));
    }

    /**
     * Applies the same cleaning as skin names, so "horizontal-left-to-right" also counts.
     */
    private static boolean horizontal(String fillMode) {
        String clean = normalize(fillMode);
        return "HORIZONTAL_LEFT_TO_RIGHT".equals(clean) || "HORIZONTAL_RIGHT_TO_LEFT".equals(clean);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * Stretches the sprite's source region of the 256×256 atlas over the destination, which is at
     * least 1×1.
     */
    private static void blit(GuiGraphics graphics, int x, int y, int width, int height, DrmHudAtlasLayout.Sprite sprite) {
        graphics.blit(ATLAS, x, y, Math.max(1, width), Math.max(1, height),
                sprite.x(), sprite.y(), sprite.width(), sprite.height(), 256, 256);
    }

    private static void drawAtlasWithAlpha(GuiGraphics graphics, float alpha, Runnable draw) {
        drawAtlasTinted(graphics, 0xFFFFFFFF, alpha, draw);
    }

    private static void drawAtlasTinted(GuiGraphics graphics, int color, float alpha, Runnable draw) {
        // The effective alpha is the clamped alpha times the colour's alpha byte. Alpha 0.5 with
        // colour 0x80FF0000 gives about 0.25. When the result is zero, drawing is skipped.
        float cleanAlpha = clamp(alpha) * (((color >>> 24) & 0xFF) / 255.0F);
        if (graphics == null || draw == null || cleanAlpha <= 0.0F) {
            return;
        }
        float red = ((color >>> 16) & 0xFF) / 255.0F;
        float green = ((color >>> 8) & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        // flush runs before the shader colour changes and again before it is reset. This
        // keeps the tint limited to what draw submits.
        graphics.flush();
        // Blending is enabled so partial alpha shows through.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(red, green, blue, cleanAlpha);
        try {
            draw.run();
            graphics.flush();
        } finally {
            // The reset sits in finally, so a failing draw does not leave later HUD elements
            // tinted.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    @Environment(EnvType.CLIENT)
    public record ContentRect(int x, int y, int width, int height) {
    }

    @Environment(EnvType.CLIENT)
    public record CurrencyPanelLayout(int leftWidth, ContentRect iconContent, ContentRect bodyContent) {
    }
}
