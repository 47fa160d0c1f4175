/*
 * Registers client renderers for a starter-selector GUI: a runtime renderer for the panel, and for
 * each of five components a preview renderer plus the same runtime renderer. Previews draw sample
 * content from the default document options, taking colours and spacing from the element JSON with
 * fixed fallbacks. The runtime renderer only draws the panel surface, with fill, opacity and
 * border taken from the element. Nothing is drawn until register has run.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;

import java.util.List;

import net.pelrevel.cobblenpc.starter.StarterSelectorDocument;
import net.pelrevel.cobblenpc.starter.StarterSelectorJsonCodec;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class StarterSelectorGuiClientRegistration {
    /**
     * One preview renderer is shared by every card and every call.
     */
    private static final CobblePokemonPreview CARD_PREVIEW = new CobblePokemonPreview();
    /**
     * The default options are read once, when the class loads. The card preview reads entries 0 to
     * 2, so it needs at least three.
     */
    private static final List<StarterSelectorDocument.StarterOption> PREVIEW_OPTIONS
            = StarterSelectorDocument.defaults().options();
    private static final String[] COMPONENTS = {
            "cobble_npc:starter_header", "cobble_npc:starter_cards", "cobble_npc:starter_details",
            "cobble_npc:starter_actions", "cobble_npc:starter_pager"
    };

    private StarterSelectorGuiClientRegistration() {
    }

    static void register() {
        GuiComponentClientRegistry.registerRuntime(
                "panel", "cobble_npc:starter_selector", StarterSelectorGuiClientRegistration::renderRuntimeShell);
        // Each component gets its own preview lambda capturing its id, and every component shares
        // the panel's runtime renderer.
        for (String component : COMPONENTS) {
            GuiComponentClientRegistry.registerPreview(
                    component, "cobble_npc:starter_selector", context -> renderPreview(component, context));
            GuiComponentClientRegistry.registerRuntime(
                    component, "cobble_npc:starter_selector", StarterSelectorGuiClientRegistration::renderRuntimeShell);
        }
    }

    private static void renderPreview(String component, GuiComponentRenderContext context) {
        GuiGraphics graphics = context.graphics();
        Font font = Minecraft.getInstance().font;
        JsonObject element = context.element();
        int x = context.x();
        int y = context.y();
        int width = context.width();
        int height = context.height();
        // Rendering is chosen by component id; an id that matches no branch draws nothing.
        if ("cobble_npc:starter_header".equals(component)) {
            graphics.drawString(font, Component.translatable("screen.cobble_npc.starter.runtime.title"),
                    x + 4, y + 4, color(element, "titleColor", 0xFFA7FF70));
            return;
        }
        if ("cobble_npc:starter_cards".equals(component)) {
            // A negative gap is clamped to 0.
            int gap = Math.max(0, StarterSelectorJsonCodec.integer(element, "cardGap", 10));
            // The three cards share the width left after two 8-pixel margins and two gaps, with
            // each card at least 20 wide. For example, width 316 with gap 10 gives (316 - 16 - 20)
            // / 3 = 93, so the cards start at x + 8, x + 111 and x + 214.
            int cardWidth = Math.max(20, (width - 16 - gap * 2) / 3);
            int modelScale = StarterSelectorJsonCodec.integer(element, "modelScale", 100);
            for (int card = 0; card < 3; card++) {
                int left = x + 8 + card * (cardWidth + gap);
                int top = y + 8;
                int bottom = y + height - 8;
                // The first card is always drawn as selected, using the selected colours.
                boolean selected = card == 0;
                DrmEditorUi.profileListCard(graphics, context.renderProfile(), left, y + 8, cardWidth,
                        Math.max(1, height - 16), selected, false,
                        selected ? color(element, "selectedCardColor", 0xFF2C405A)
                                : color(element, "cardColor", 0xFF19212B),
                        selected ? 0xFFA7FF70 : color(element, "cardBorderColor", 0xFF48515F));
                StarterSelectorDocument.StarterOption option = PREVIEW_OPTIONS.get(card);
                // The model area ends 48 above the card bottom, but at least 20 below its top,
                // which leaves room for the name at bottom - 38 and the level line at bottom - 22.
                int modelBottom = Math.max(top + 20, bottom - 48);
                // Clip the model preview to the card's inner area.
                graphics.enableScissor(left + 2, top + 2, left + cardWidth - 2, modelBottom);
                boolean rendered;
                // The finally block turns the scissor off even if the model render throws;
                // otherwise clipping would carry over to later drawing.
                try {
                    rendered = CARD_PREVIEW.render(graphics, left + 6, top + 6,
                            left + cardWidth - 6, modelBottom, option.pokemon(), modelScale);
                } finally {
                    graphics.disableScissor();
                }
                // When the model is not drawn, a numbered placeholder label is centred in the
                // model area instead.
                if (!rendered) {
                    graphics.drawCenteredString(font,
                            Component.translatable("gui.cobble_npc.starter.preview.card", card + 1),
                            left + cardWidth / 2, top + Math.max(6, (modelBottom - top) / 2), 0xFFA7FF70);
                }
                graphics.drawCenteredString(font, Component.literal(option.displayName()),
                        left + cardWidth / 2, bottom - 38, 0xFFD8DDE8);
                graphics.drawCenteredString(font, Component.translatable("text.cobble_npc.pokemon_level",
                                speciesName(option.pokemon().species()), option.pokemon().level()), left + cardWidth / 2,
                        bottom - 22, 0xFF91A0B2);
            }
            return;
        }
        if ("cobble_npc:starter_details".equals(component)) {
            graphics.drawString(font, Component.translatable("gui.cobble_npc.starter.preview.details"),
                    x + 8, y + 8, color(element, "primaryTextColor", 0xFFE6EBF2));
            graphics.drawString(font, Component.translatable("gui.cobble_npc.starter.preview.description"),
                    x + 8, y + 28, color(element, "secondaryTextColor", 0xFF91A0B2));
            return;
        }
        if ("cobble_npc:starter_actions".equals(component)) {
            int gap = Math.max(0, StarterSelectorJsonCodec.integer(element, "buttonGap", 8));
            // The two buttons share the height left after 24 pixels of margin and one gap, and
            // each is clamped between 18 and 24. For example, height 80 with gap 8 gives (80 - 24
            // - 8) / 2 = 24, and top = y + max(8, (80 - 48 - 8) / 2) = y + 12.
            int buttonHeight = Math.max(18, Math.min(24, (height - 24 - gap) / 2));
            int top = y + Math.max(8, (height - buttonHeight * 2 - gap) / 2);
            previewButton(context, font, x + 8, top, width - 16, buttonHeight,
                    Component.translatable("screen.cobble_npc.starter.runtime.select"));
            previewButton(context, font, x + 8, top + buttonHeight + gap, width - 16, buttonHeight,
                    Component.translatable("screen.cobble_npc.starter.runtime.cancel"));
            return;
        }
        if ("cobble_npc:starter_pager".equals(component)) {
            // Pager buttons are 24 to 54 wide, sit 8 pixels in from each side and are centred
            // vertically.
            int buttonWidth = Math.max(24, Math.min(54, (width - 40) / 2));
            int buttonHeight = Math.max(18, Math.min(22, height - 12));
            int top = y + (height - buttonHeight) / 2;
            previewButton(context, font, x + 8, top, buttonWidth, buttonHeight, Component.literal("<"));
            previewButton(context, font, x + width - 8 - buttonWidth, top, buttonWidth, buttonHeight,
                    Component.literal(">"));
        }
    }

    private static void renderRuntimeShell(GuiComponentRenderContext context) {
        JsonObject element = context.element();
        // The JSON "none" flags are inverted into include flags, and both default to drawing.
        boolean includeFill = !StarterSelectorJsonCodec.bool(element, "fillNone", false);
        boolean includeFrame = !StarterSelectorJsonCodec.bool(element, "borderNone", false);
        DrmEditorUi.profilePanel(context.graphics(), context.renderProfile(), context.x(), context.y(),
                context.width(), context.height(),
                withOpacity(color(element, "fillColor", 0xFF171D25),
                        StarterSelectorJsonCodec.integer(element, "fillOpacity", 92)),
                color(element, "borderColor", 0xFF3D4857), includeFill, includeFrame);
    }

    private static void previewButton(GuiComponentRenderContext context, Font font, int x, int y, int width,
                                      int height, Component label) {
        JsonObject element = context.element();
        DrmEditorUi.profileButtonSurface(context.graphics(), context.renderProfile(), x, y, width, height, true, false,
                color(element, "buttonFillColor", 0xFF20252D), color(element, "buttonBorderColor", 0xFF48515F));
        context.graphics().drawCenteredString(font, label, x + width / 2, y + Math.max(2, (height - 8) / 2),
                color(element, "buttonTextColor", 0xFFD8DDE8));
    }

    /**
     * Parses a hex colour string, with an optional leading '#'. Six digits get full alpha added,
     * so "#3D4857" gives 0xFF3D4857. Eight digits are used as ARGB as written. Any other parseable
     * length is cast without adding alpha. Empty or invalid text returns the fallback.
     */
    static int color(JsonObject object, String key, int fallback) {
        String value = StarterSelectorJsonCodec.string(object, key, "").trim();
        if (value.startsWith("#")) value = value.substring(1);
        try {
            long parsed = Long.parseLong(value, 16);
            if (value.length() == 6) parsed |= 0xFF000000L;
            return (int) parsed;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static int withOpacity(int color, int percent) {
        // The percentage is clamped to 0 to 100, scaled to 0 to 255 and rounded; for example, 92
        // gives 235. That value then replaces the colour's alpha byte.
        int alpha = Math.max(0, Math.min(255, Math.round(Math.max(0, Math.min(100, percent)) * 2.55f)));
        return color & 0x00FFFFFF | alpha << 24;
    }

    private static String speciesName(String species) {
        // Null becomes empty, and everything up to the first colon is removed, so "ns:name" gives
        // "name". A string ending in a colon, such as "ns:", is returned whole.
        String clean = species == null ? "" : species;
        int colon = clean.indexOf(':');
        return colon >= 0 && colon + 1 < clean.length() ? clean.substring(colon + 1) : clean;
    }
}
