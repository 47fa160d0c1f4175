/*
 * Registers one preview renderer per tooltip component id with GuiComponentClientRegistry and
 * draws each element from its JSON when the canvas asks. register() must run before any of these
 * previews can be drawn; the registered flag is the only shared state, and it makes later calls do
 * nothing. Each draw goes through render, which switches on the id. Text ids get expanded
 * placeholders and styled components. Divider and split ids get clamped geometry and ARGB colours
 * parsed from hex strings.
 */
package net.pelrevel.dce.core.client;

import java.util.List;

import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.pelrevel.dce.core.item.TooltipJson;
import net.pelrevel.dce.core.item.TooltipTextScale;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Preview renderers for the tooltip components under the "tooltip" group, so the tooltip maker
 * canvas shows each element the way DrmTooltipClientEvents draws it on a real item: same keys,
 * same colours and the same text and divider helpers. Placeholders are expanded against the item
 * the player holds, or a sample sword when the hand is empty.
 */
@Environment(EnvType.CLIENT)
final class TooltipGuiComponentRenderers {
    /**
     * Every id here gets a preview, and only these ids ever reach render, so the default branch
     * handles just tooltip_section.
     */
    private static final List<String> COMPONENTS = List.of(
            "tooltip_text", "tooltip_pair", "tooltip_item", "tooltip_divider", "tooltip_split", "tooltip_section");
    private static boolean registered;

    private TooltipGuiComponentRenderers() {
    }

    /**
     * The synchronized flag makes repeated calls register only once, as the registry throws on a
     * second registration of the same component.
     */
    static synchronized void register() {
        if (registered) return;
        registered = true;
        for (String id : COMPONENTS) {
            // The lambda captures id, so each registered preview passes its own type to the shared
            // render switch.
            GuiComponentClientRegistry.registerPreview(id, "tooltip", context -> render(id, context));
        }
    }

    private static void render(String type, GuiComponentRenderContext ctx) {
        GuiGraphics graphics = ctx.graphics();
        Font font = Minecraft.getInstance().font;
        JsonObject element = ctx.element();
        UiRenderProfile profile = ctx.renderProfile();
        int x = ctx.x();
        int y = ctx.y();
        int w = ctx.width();
        int h = ctx.height();
        switch (type) {
            case "tooltip_text" -> {
                // Placeholders are expanded first, so text that expands to blank also falls back
                // to the translated sample line, and an empty element still shows something.
                String text = TooltipItemContent.expand(TooltipJson.string(element, "text", ""), sampleStack());
                if (text.isBlank()) text = I18n.get("dochi.tooltip_maker.preview.text");
                // lineHeight is kept within 10..32, so 40 draws as 32 and 0 as 10.
                int lineHeight = clamp(TooltipJson.integer(element, "lineHeight", 10), 10, 32);
                TooltipTextRenderer.draw(graphics, font,
                        styled(text, TooltipJson.bool(element, "textTranslationKey", false),
                                TooltipJson.string(element, "textColor", "#D8DDE8"), TooltipJson.string(element, "font", "")),
                        x, y, w, h, TooltipTextScale.percent(element), lineHeight, TooltipJson.bool(element, "wrap", true));
            }
            case "tooltip_pair" -> {
                String fontId = TooltipJson.string(element, "font", "");
                TooltipTextRenderer.pair(graphics, font,
                        styled(TooltipItemContent.expand(TooltipJson.string(element, "left", ""), sampleStack()),
                                TooltipJson.bool(element, "leftTranslationKey", false),
                                TooltipJson.string(element, "leftColor", "#D8DDE8"), fontId),
                        styled(TooltipItemContent.expand(TooltipJson.string(element, "right", ""), sampleStack()),
                                TooltipJson.bool(element, "rightTranslationKey", false),
                                TooltipJson.string(element, "rightColor", "#A7FF70"), fontId),
                        x, y, w, h, TooltipTextScale.percent(element), TooltipJson.integer(element, "gap", 12));
            }
            case "tooltip_item" -> ItemRenderUtil.renderTooltipItem(graphics, font, sampleStack(), profile, element,
                    x, y, w, h, Util.getMillis());
            case "tooltip_divider" -> {
                int thickness = clamp(TooltipJson.integer(element, "thickness", 1), 1, 4);
                // Centres the stacked rows in the element: h=10 and thickness 3 give drawY = y+3.
                // When the rows are taller than h, max(0, ...) pins them to y instead of above it.
                int drawY = y + Math.max(0, (h - thickness) / 2);
                int color = argb(TooltipJson.string(element, "lineColor", "#80556172"), 0x80556172);
                // Each pass draws one row, so the thickness (at most 4) becomes that many adjacent
                // one-pixel dividers.
                for (int index = 0; index < thickness; index++) {
                    DrmUiSkinRenderer.drawDivider(graphics, profile, x, drawY + index, w, color);
                }
            }
            case "tooltip_split" -> {
                int thickness = clamp(TooltipJson.integer(element, "thickness", 1), 1, 4);
                // The split stays between 10% and 90% of the element. splitGap (0..64) is trimmed
                // half from each end of the line.
                int split = clamp(TooltipJson.integer(element, "splitPercent", 50), 10, 90);
                int inset = clamp(TooltipJson.integer(element, "splitGap", 8), 0, 64);
                int color = argb(TooltipJson.string(element, "lineColor", "#80556172"), 0x80556172);
                if ("horizontal".equals(TooltipJson.string(element, "splitDirection", "vertical"))) {
                    // With h=40, split 50 and thickness 3, this gives y+20-1 = y+19, so rows 19,
                    // 20 and 21 sit centred on the midpoint.
                    int splitY = y + Math.round(h * split / 100.0F) - Math.max(0, thickness / 2);
                    for (int index = 0; index < thickness; index++) {
                        // The length never drops below 1: w=10 with inset 16 still draws a
                        // one-pixel line.
                        DrmUiSkinRenderer.drawDivider(graphics, profile, x + inset / 2, splitY + index,
                                Math.max(1, w - inset), color);
                    }
                } else {
                    // The same centring as the horizontal case, applied along the width: w=40,
                    // split 50 and thickness 2 give x+19, with columns 19 and 20.
                    int drawX = x + Math.round(w * split / 100.0F) - Math.max(0, thickness / 2);
                    for (int index = 0; index < thickness; index++) {
                        DrmUiSkinRenderer.drawVerticalDivider(graphics, profile, drawX + index, y + inset / 2,
                                Math.max(1, h - inset), color);
                    }
                }
            }
            default -> {
                // A section is where the item's own tooltip lines flow at runtime; the preview
                // marks the area and names it.
                graphics.renderOutline(x, y, w, h, 0x808DB7FF);
                GuiComponentLabelViewport.draw(graphics, font, "tooltip-preview:" + type,
                        I18n.get("dochi.tooltip_maker.preview.section"), x + 4, y, Math.max(1, w - 8), h,
                        0xFFAEB7C5, 1f, false, profile);
            }
        }
    }

    /**
     * This is the held stack itself, looked up again on every call, so the preview follows
     * whatever the player switches to.
     */
    private static ItemStack sampleStack() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && !minecraft.player.getMainHandItem().isEmpty()) {
            return minecraft.player.getMainHandItem();
        }
        return new ItemStack(Items.NETHERITE_SWORD);
    }

    private static Component styled(String value, boolean translationKey, String colorText, String fontValue) {
        var text = translationKey ? DochiGameEditorText.translatable(value) : DochiGameEditorText.literal(value);
        // Text colour ignores alpha. A colour string that cannot be parsed falls back to the same
        // default as the text keys.
        return DochiGameEditorText.font(DochiGameEditorText.color(text, rgb(colorText, 0xD8DDE8)), fontValue);
    }

    /** "#RRGGBB" or "#AARRGGBB" without its alpha; anything else gives the fallback. */
    private static int rgb(String raw, int fallback) {
        String hex = raw == null ? "" : raw.trim().replace("#", "");
        // Eight digits lose their first two: "#80FF0000" becomes "FF0000".
        if (hex.length() == 8) hex = hex.substring(2);
        try {
            return hex.length() == 6 ? Integer.parseInt(hex, 16) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /** "#RRGGBB" becomes opaque; "#AARRGGBB" keeps its alpha. */
    private static int argb(String raw, int fallback) {
        String hex = raw == null ? "" : raw.trim().replace("#", "");
        // Six digits gain an opaque alpha: "#556172" becomes "FF556172".
        if (hex.length() == 6) hex = "FF" + hex;
        try {
            // Parsed as a long because eight hex digits can exceed Integer.MAX_VALUE. The cast
            // keeps the bits, so "FF556172" becomes a negative int with that exact pattern.
            return hex.length() == 8 ? (int) Long.parseLong(hex, 16) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Assumes min <= max, which holds for every constant range passed in this class.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
