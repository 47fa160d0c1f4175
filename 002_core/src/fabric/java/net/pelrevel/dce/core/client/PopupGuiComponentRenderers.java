/*
 * Registers preview renderers for the popup title, subtitle and text components in the GUI
 * component registry, and provides small type helpers. Each preview draws a localized sample
 * string in the element's text colour through the shared label viewport.
 */
package net.pelrevel.dce.core.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.pelrevel.dce.core.popup.PopupDefinition;
import net.minecraft.class_1074;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
final class PopupGuiComponentRenderers {
    private static final List<String> COMPONENTS = List.of(
            "popup_title", "popup_subtitle", "popup_text");
    private static boolean registered;

    private PopupGuiComponentRenderers() {
    }

    /**
     * The flag is checked and set under the class lock, so repeated or concurrent calls register
     * the three previews only once.
     */
    static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        for (String id : COMPONENTS) {
            // Each lambda captures its own id, so the render method knows which sample string to
            // show.
            GuiComponentClientRegistry.registerPreview(id, "popup", context -> render(id, context));
        }
    }

    private static void render(String type, GuiComponentRenderContext context) {
        class_332 graphics = context.graphics();
        class_327 font = class_310.method_1551().field_1772;
        int color = color(context, 0xFFF1F5F9);
        // Any type other than title or subtitle falls through to the body-text sample.
        String key = "popup_title".equals(type)
                ? "dochi.popup.preview.title"
                : "popup_subtitle".equals(type)
                ? "dochi.popup.preview.subtitle"
                : "dochi.popup.preview.text";
        String text = class_1074.method_4662(key);
        GuiComponentLabelViewport.draw(graphics, font, "popup-preview:" + type,
                text, context.x(), context.y(), context.width(), context.height(),
                color, 1.0F, false, context.renderProfile());
    }

    private static int color(GuiComponentRenderContext context, int fallback) {
        String value = PopupDefinition.string(context.element(), "textColor", "");
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        try {
            // An opaque alpha is OR-ed onto the parsed value, so "#FF8800" becomes 0xFFFF8800.
            // Empty text throws and falls back, and so does an eight-digit value such as
            // "80FF0000", which overflows parseInt.
            return 0xFF000000 | Integer.parseInt(value, 16);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * True only for the progress and timer component ids.
     */
    static boolean deprecatedComponent(String type) {
        return "popup_progress".equals(type) || "popup_timer".equals(type);
    }

    static String spriteSurfaceType(String id, String type) {
        // Maps "panel" to "dialog" and returns every other type unchanged.
        return "panel".equals(type) ? "dialog" : type;
    }
}
