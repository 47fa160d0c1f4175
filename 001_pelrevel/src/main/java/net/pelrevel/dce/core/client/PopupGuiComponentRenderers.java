/*
 * Registers editor preview renderers for three popup components (title, subtitle and text), plus
 * small type helpers. Each preview draws a translated placeholder line through
 * GuiComponentLabelViewport inside the element's box, coloured from the element's textColor.
 * register is synchronized and flag-guarded, so repeated calls register only once.
 */
package net.pelrevel.dce.core.client;

import java.util.List;

import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.pelrevel.dce.core.popup.PopupDefinition;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;

final class PopupGuiComponentRenderers {
    private static final List<String> COMPONENTS =
            List.of("popup_title", "popup_subtitle", "popup_text");
    private static boolean registered;

    private PopupGuiComponentRenderers() {
    }

    static synchronized void register() {
        if (registered) return;
        registered = true;
        for (String id : COMPONENTS) {
            // The lambda captures its own id, so each registered preview draws its own component
            // type.
            GuiComponentClientRegistry.registerPreview(id, "popup", context -> render(id, context));
        }
    }

    private static void render(String type, GuiComponentRenderContext ctx) {
        GuiGraphics graphics = ctx.graphics();
        Font font = Minecraft.getInstance().font;
        int color = color(ctx, 0xFFF1F5F9);
        // Any type other than title or subtitle uses the text placeholder key.
        String text = I18n.get(switch (type) {
            case "popup_title" -> "dochi.popup.preview.title";
            case "popup_subtitle" -> "dochi.popup.preview.subtitle";
            default -> "dochi.popup.preview.text";
        });
        GuiComponentLabelViewport.draw(
                graphics, font, "popup-preview:" + type,
                text, ctx.x(), ctx.y(), ctx.width(), ctx.height(),
                color, 1f, false, ctx.renderProfile());
    }

    private static int color(GuiComponentRenderContext ctx, int fallback) {
        // textColor is hex with an optional '#'. Worked: "#FF8800" gives 0xFFFF8800, with alpha
        // forced opaque. Empty or non-hex text, or an eight-digit value above 7FFFFFFF, fails to
        // parse and uses the fallback.
        String value = PopupDefinition.string(ctx.element(), "textColor", "");
        if (value.startsWith("#")) value = value.substring(1);
        try {
            return 0xFF000000 | Integer.parseInt(value, 16);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    static boolean deprecatedComponent(String type) {
        // Only "popup_progress" and "popup_timer" count.
        return "popup_progress".equals(type) || "popup_timer".equals(type);
    }

    static String spriteSurfaceType(String definitionId, String type) {
        // "panel" maps to "dialog", and every other type is returned unchanged.
        return "panel".equals(type) ? "dialog" : type;
    }
}
