/*
 * Draws a fixed mock of the vanilla HUD for the editor: hotbar, crosshair, boss bar, experience
 * bar and level, hearts, armor, food and air. Each element is placed at a fixed offset from the
 * screen centre or bottom and skipped when its hide flag is set. The fill amounts are constants,
 * not read from the player. The player is only required to be non-null before anything is drawn,
 * and null overrides fall back to VanillaHudEditorRenderer's defaults().
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.layout.HudComposition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class VanillaHudEditorRenderer {
    /**
     * Icons are drawn at this size but stepped 8 apart, so neighbouring icons overlap by one
     * pixel.
     */
    private static final int ICON_SIZE = 9;
    /**
     * width / 2 - 91 centres the bar. Left-side rows start at that x, and right-side rows end at
     * width / 2 + 91.
     */
    private static final int HOTBAR_WIDTH = 182;
    private static final ResourceLocation HOTBAR =
            sprite("hud/hotbar");
    private static final ResourceLocation HOTBAR_SELECTION =
            sprite("hud/hotbar_selection");
    private static final ResourceLocation CROSSHAIR =
            sprite("hud/crosshair");
    private static final ResourceLocation BOSS_BACKGROUND =
            sprite("boss_bar/pink_background");
    private static final ResourceLocation BOSS_PROGRESS =
            sprite("boss_bar/pink_progress");
    private static final ResourceLocation EXPERIENCE_BACKGROUND =
            sprite("hud/experience_bar_background");
    private static final ResourceLocation EXPERIENCE_PROGRESS =
            sprite("hud/experience_bar_progress");
    private static final ResourceLocation HEART_CONTAINER =
            sprite("hud/heart/container");
    private static final ResourceLocation HEART_FULL =
            sprite("hud/heart/full");
    private static final ResourceLocation ARMOR_EMPTY =
            sprite("hud/armor_empty");
    private static final ResourceLocation ARMOR_FULL =
            sprite("hud/armor_full");
    private static final ResourceLocation FOOD_EMPTY =
            sprite("hud/food_empty");
    private static final ResourceLocation FOOD_FULL =
            sprite("hud/food_full");
    private static final ResourceLocation AIR =
            sprite("hud/air");

    private VanillaHudEditorRenderer() {
    }

    static void draw(
            GuiGraphics graphics,
            int width,
            int height,
            HudComposition.VanillaOverrides overrides,
            float partialTick
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        // Zero or negative dimensions, or a missing graphics object, client or player, draw
        // nothing.
        if (graphics == null || minecraft == null || minecraft.player == null
                || width <= 0 || height <= 0) {
            return;
        }
        HudComposition.VanillaOverrides active = overrides == null
                ? HudComposition.VanillaOverrides.defaults()
                : overrides;
        if (!active.hideHotbar()) {
            drawHotbarSample(graphics, width, height);
        }
        if (!active.hideCrosshair()) {
            // Centred 15x15: with width 320, x is 153, so the sprite spans 153 to 167 around the
            // midpoint 160.
            graphics.blitSprite(
                    CROSSHAIR,
                    width / 2 - 7,
                    height / 2 - 7,
                    15,
                    15
            );
        }
        if (!active.hideBossBar()) {
            drawBossBarSample(graphics, width);
        }
        if (!active.hideExperienceBar()) {
            drawExperienceBarSample(graphics, width, height);
        }
        if (!active.hideExperienceLevel()) {
            drawExperienceLevelSample(
                    graphics,
                    minecraft.font,
                    width,
                    height
            );
        }
        if (!active.hideHealth()) {
            drawHeartSample(graphics, width, height);
        }
        if (!active.hideArmor()) {
            drawArmorSample(graphics, width, height);
        }
        if (!active.hideFood()) {
            drawFoodSample(graphics, width, height);
        }
        if (!active.hideAir()) {
            drawAirSample(graphics, width, height);
        }
    }

    private static void drawHotbarSample(GuiGraphics graphics, int width, int height) {
        int x = width / 2 - HOTBAR_WIDTH / 2;
        // Rows stack upward from the bottom: hotbar at height - 22, experience bar at -29, level
        // text at -36, hearts and food at -39, armor and air at -49.
        int y = height - 22;
        graphics.blitSprite(HOTBAR, x, y, HOTBAR_WIDTH, 22);
        // The 24x23 frame sits one pixel up and left of the bar, framing the first slot as the
        // selected one.
        graphics.blitSprite(
                HOTBAR_SELECTION,
                x - 1,
                y - 1,
                24,
                23
        );
    }

    private static void drawBossBarSample(GuiGraphics graphics, int width) {
        int x = width / 2 - 91;
        int y = 12;
        graphics.blitSprite(BOSS_BACKGROUND, x, y, 182, 5);
        // The progress sprite is drawn over the background at 132 of 182 units, showing a partly
        // filled bar.
        graphics.blitSprite(BOSS_PROGRESS, x, y, 132, 5);
    }

    private static void drawExperienceBarSample(
            GuiGraphics graphics,
            int width,
            int height
    ) {
        int x = width / 2 - HOTBAR_WIDTH / 2;
        int y = height - 29;
        graphics.blitSprite(EXPERIENCE_BACKGROUND, x, y, 182, 5);
        // Filled to 118 of the 182 units.
        graphics.blitSprite(EXPERIENCE_PROGRESS, x, y, 118, 5);
    }

    private static void drawExperienceLevelSample(
            GuiGraphics graphics,
            Font font,
            int width,
            int height
    ) {
        if (font == null) {
            return;
        }
        String level = "12";
        // The sample level "12" is centred horizontally using the font's measured width.
        int x = (width - font.width(level)) / 2;
        int y = height - 36;
        // Four copies in the first color, offset one pixel in each direction, form an outline. The
        // last call then draws the text in the second color on top.
        graphics.drawString(font, level, x + 1, y, -16777216, false);
        graphics.drawString(font, level, x - 1, y, -16777216, false);
        graphics.drawString(font, level, x, y + 1, -16777216, false);
        graphics.drawString(font, level, x, y - 1, -16777216, false);
        graphics.drawString(font, level, x, y, -8323296, false);
    }

    private static void drawHeartSample(
            GuiGraphics graphics,
            int width,
            int height
    ) {
        int x = width / 2 - HOTBAR_WIDTH / 2;
        int y = height - 39;
        for (int i = 0; i < 10; i++) {
            int iconX = x + i * 8;
            graphics.blitSprite(
                    HEART_CONTAINER,
                    iconX,
                    y,
                    ICON_SIZE,
                    ICON_SIZE
            );
            // Each full heart is drawn over its container, so all ten appear full.
            graphics.blitSprite(
                    HEART_FULL,
                    iconX,
                    y,
                    ICON_SIZE,
                    ICON_SIZE
            );
        }
    }

    private static void drawArmorSample(
            GuiGraphics graphics,
            int width,
            int height
    ) {
        int x = width / 2 - HOTBAR_WIDTH / 2;
        int y = height - 49;
        for (int i = 0; i < 10; i++) {
            // The first six of ten icons are full, so the filled part is on the left.
            ResourceLocation sprite = i < 6 ? ARMOR_FULL : ARMOR_EMPTY;
            graphics.blitSprite(
                    sprite,
                    x + i * 8,
                    y,
                    ICON_SIZE,
                    ICON_SIZE
            );
        }
    }

    private static void drawFoodSample(
            GuiGraphics graphics,
            int width,
            int height
    ) {
        int x = width / 2 + HOTBAR_WIDTH / 2;
        int y = height - 39;
        for (int i = 0; i < 10; i++) {
            // Laid out right to left: i = 0 puts the icon at width / 2 + 91 - 9, so its right edge
            // meets the bar's right end.
            int iconX = x - i * 8 - ICON_SIZE;
            graphics.blitSprite(
                    FOOD_EMPTY,
                    iconX,
                    y,
                    ICON_SIZE,
                    ICON_SIZE
            );
            // Only the seven rightmost icons get the full sprite over the empty one.
            if (i < 7) {
                graphics.blitSprite(
                        FOOD_FULL,
                        iconX,
                        y,
                        ICON_SIZE,
                        ICON_SIZE
                );
            }
        }
    }

    private static void drawAirSample(
            GuiGraphics graphics,
            int width,
            int height
    ) {
        int x = width / 2 + HOTBAR_WIDTH / 2;
        int y = height - 49;
        for (int i = 0; i < 10; i++) {
            // Ten bubbles, right-aligned on the same column positions as the food row.
            graphics.blitSprite(
                    AIR,
                    x - i * 8 - ICON_SIZE,
                    y,
                    ICON_SIZE,
                    ICON_SIZE
            );
        }
    }

    private static ResourceLocation sprite(String path) {
        // All sprites are looked up in the minecraft namespace.
        return ResourceLocation.fromNamespaceAndPath("minecraft", path);
    }
}
