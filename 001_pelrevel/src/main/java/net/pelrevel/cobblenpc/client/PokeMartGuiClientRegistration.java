/*
 * Registers client drawing for the Poké Mart GUI components. The "panel" type and each listed
 * component get a runtime renderer that draws only a styled panel, and each listed component also
 * gets a preview renderer for the GUI editor. Previews draw sample content chosen by component id
 * and by the element's previewRole. Every colour and size comes from the element's JSON, with
 * built-in defaults where a key is absent or unreadable.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;

import net.pelrevel.cobblenpc.pokemart.PokeMartJsonCodec;
import net.pelrevel.cobblenpc.pokemart.PokeMartRole;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.pelrevel.dce.core.client.GuiPoseScissor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class PokeMartGuiClientRegistration {
    /**
     * Component ids that get both a preview and a runtime shell; "panel" is registered separately
     * with a runtime renderer only.
     */
    private static final String[] COMPONENTS = {
            "cobble_npc:pokemart_header",
            "cobble_npc:pokemart_toolbar",
            "cobble_npc:pokemart_tabs",
            "cobble_npc:pokemart_search",
            "cobble_npc:pokemart_catalog",
            "cobble_npc:pokemart_preview",
            "cobble_npc:pokemart_details",
            "cobble_npc:pokemart_action"
    };

    private PokeMartGuiClientRegistration() {
    }

    static void register() {
        GuiComponentClientRegistry.registerRuntime("panel",
                "cobble_npc:pokemart",
                PokeMartGuiClientRegistration::renderRuntimeShell);
        for (String component : COMPONENTS) {
            GuiComponentClientRegistry.registerPreview(component,
                    "cobble_npc:pokemart", context ->
                            renderPreview(component, context));
            GuiComponentClientRegistry.registerRuntime(component,
                    "cobble_npc:pokemart",
                    PokeMartGuiClientRegistration::renderRuntimeShell);
        }
    }

    /**
     * Dispatches on the component id. The role, read from previewRole and defaulting to sales,
     * decides whether the balance line shows, which tabs appear and which action label is used.
     */
    private static void renderPreview(
            String component, GuiComponentRenderContext context) {
        GuiGraphics graphics = context.graphics();
        Font font = Minecraft.getInstance().font;
        JsonObject element = context.element();
        int x = context.x();
        int y = context.y();
        int width = context.width();
        int height = context.height();
        int primary = color(element, "primaryTextColor", 0xFFE6EBF2);
        int secondary = color(element, "secondaryTextColor", 0xFF91A0B2);
        PokeMartRole role = PokeMartRole.fromId(PokeMartJsonCodec.string(
                element, "previewRole", PokeMartRole.SALES.id()));

        if ("cobble_npc:pokemart_header".equals(component)) {
            graphics.drawString(font, Component.translatable(
                    "screen.cobble_npc.pokemart.runtime.title"),
                    x + 4, y + 3, color(element, "titleColor", 0xFFA7FF70));
            if (role.usesCurrency()) graphics.drawString(font,
                    Component.translatable(
                    "gui.cobble_npc.pokemart.preview.balance"),
                    x + 4, y + 15, color(element, "balanceColor", 0xFF8DBBFF));
            return;
        }

        if ("cobble_npc:pokemart_toolbar".equals(component)) {
            previewButton(context, font, x, y, width, height,
                    Component.translatable("screen.cobble_npc.pokemart.runtime.close"));
            return;
        }

        if ("cobble_npc:pokemart_tabs".equals(component)) {
            // Auction shows three tabs. Trade shows one trade tab, and any other role shows one
            // mart tab.
            String[] keys = role == PokeMartRole.AUCTION
                    ? new String[]{
                    "screen.cobble_npc.pokemart.runtime.tab.auction",
                    "screen.cobble_npc.pokemart.runtime.tab.sell",
                    "screen.cobble_npc.pokemart.runtime.tab.claims"}
                    : new String[]{role == PokeMartRole.TRADE
                    ? "screen.cobble_npc.pokemart.runtime.tab.trade"
                    : "screen.cobble_npc.pokemart.runtime.tab.mart"};
            int gap = integer(element, "tabGap", 8);
            // Splits the width after gaps evenly. With width 200, three tabs and gap 8, each tab
            // is (200 - 16) / 3 = 61. The minimum of 18 can push narrow layouts past the element's
            // edge.
            int tabWidth = Math.max(18, (width - gap * Math.max(0, keys.length - 1))
                    / keys.length);
            for (int i = 0; i < keys.length; i++) {
                int left = x + i * (tabWidth + gap);
                // The first tab is always drawn as the active one.
                boolean selected = i == 0;
                DrmEditorUi.profileButtonSurface(graphics,
                        context.renderProfile(), left, y, tabWidth, height, true,
                        selected, selected ? color(element, "activeTabColor", 0xFF2C405A)
                                : color(element, "inactiveTabColor", 0xFF19212B),
                        color(element, "tabBorderColor", 0xFF48515F));
                graphics.drawCenteredString(font, Component.translatable(keys[i]),
                        left + tabWidth / 2, y + Math.max(1, (height - 8) / 2),
                        color(element, "tabTextColor", 0xFFD8DDE8));
            }
            return;
        }

        if ("cobble_npc:pokemart_search".equals(component)) {
            graphics.drawString(font, Component.translatable(
                    PokeMartJsonCodec.string(element, "placeholderKey",
                            "screen.cobble_npc.pokemart.runtime.search")),
                    x + 5, y + 6, secondary);
            return;
        }

        if ("cobble_npc:pokemart_catalog".equals(component)) {
            // Row height is at least 12, the gap is at least 0, and the row count is clamped to
            // 1..6. With the defaults and a height of 120, that gives 120 / 35 = 3 rows.
            int rowHeight = Math.max(12, integer(element, "rowHeight", 30));
            int gap = Math.max(0, integer(element, "rowGap", 5));
            int rows = Math.max(1, Math.min(6, height / Math.max(1, rowHeight + gap)));
            for (int row = 0; row < rows; row++) {
                int top = y + 6 + row * (rowHeight + gap);
                // Stops before a card would cross the 6-pixel bottom margin, even when the clamped
                // row count asks for more.
                if (top + rowHeight > y + height - 6) break;
                boolean selected = row == 0;
                DrmEditorUi.profileListCard(graphics, context.renderProfile(),
                        x + 6, top, Math.max(1, width - 18), rowHeight,
                        selected, false,
                        selected ? color(element, "selectedRowColor", 0xFF2C405A)
                                : color(element, "rowColor", 0xFF19212B),
                        selected ? 0xFF8DBBFF : 0xFF354253);
            }
            // A static thumb at the top whose length is height / 3 - 6, clamped between 8 and
            // height - 12. A height of 120 gives 34.
            DrmEditorUi.profileScrollbar(graphics, context.renderProfile(),
                    x + width - 7, y + 6, 3, Math.max(1, height - 12),
                    y + 6, Math.max(8, Math.min(height - 12, height / 3 - 6)),
                    color(element, "scrollbarTrackColor", 0xFF202A36),
                    color(element, "scrollbarColor", 0xFF8DBBFF));
            return;
        }

        if ("cobble_npc:pokemart_preview".equals(component)) {
            graphics.drawCenteredString(font, Component.translatable(
                    "gui.cobble_npc.pokemart.preview.pokemon"),
                    x + width / 2, y + height / 2 - 4,
                    color(element, "titleColor", 0xFFA7FF70));
            return;
        }

        if ("cobble_npc:pokemart_details".equals(component)) {
            graphics.drawString(font, Component.translatable(
                    "gui.cobble_npc.pokemart.preview.details"),
                    x + 8, y + 8, primary);
            int lineY = y + 28;
            // The scissor clips the wrapped sample text. It is mapped through the pose, since the
            // GUI maker draws this preview scaled. The loop also stops before a line would cross
            // the bottom 8-pixel margin, and lines advance 12 pixels.
            GuiPoseScissor.push(graphics, x, y, width, height);
            for (FormattedCharSequence line : font.split(
                    Component.translatable(
                            "gui.cobble_npc.pokemart.preview.description_sample"),
                    Math.max(1, width - 16))) {
                if (lineY + font.lineHeight > y + height - 8) break;
                graphics.drawString(font, line, x + 8, lineY, secondary);
                lineY += 12;
            }
            // Flushes so the clipped text is drawn while the scissor is still active.
            graphics.flush();
            graphics.disableScissor();
            return;
        }

        if ("cobble_npc:pokemart_action".equals(component)) {
            String key = switch (role) {
                case SALES -> "gui.cobble_npc.pokemart.preview.action.sales";
                case TRADE -> "gui.cobble_npc.pokemart.preview.action.trade";
                case AUCTION -> "gui.cobble_npc.pokemart.preview.action.auction";
            };
            // A 20-pixel-high button, centred vertically with a top offset of at least 4 and a
            // width of at least 40.
            previewButton(context, font, x + 8, y + Math.max(4, (height - 20) / 2),
                    Math.max(40, width - 16), 20, Component.translatable(key));
        }
    }

    /**
     * Search elements draw no shell at all. fillNone and borderNone turn off the fill and the
     * frame, and the fill alpha comes from fillOpacity, 92 percent by default.
     */
    private static void renderRuntimeShell(GuiComponentRenderContext context) {
        JsonObject element = context.element();
        if ("cobble_npc:pokemart_search".equals(PokeMartJsonCodec.string(
                element, "type", ""))) return;
        boolean includeFill = !PokeMartJsonCodec.bool(
                element, "fillNone", false);
        boolean includeFrame = !PokeMartJsonCodec.bool(
                element, "borderNone", false);
        DrmEditorUi.profilePanel(context.graphics(), context.renderProfile(),
                context.x(), context.y(), context.width(), context.height(),
                withOpacity(color(element, "fillColor", 0xFF171D25),
                        integer(element, "fillOpacity", 92)),
                color(element, "borderColor", 0xFF3D4857), includeFill,
                includeFrame);
    }

    private static void previewButton(
            GuiComponentRenderContext context, Font font, int x, int y,
            int width, int height, Component label) {
        JsonObject element = context.element();
        DrmEditorUi.profileButtonSurface(context.graphics(),
                context.renderProfile(), x, y, width, height, true, false,
                color(element, "buttonFillColor", 0xFF20252D),
                color(element, "buttonBorderColor", 0xFF48515F));
        context.graphics().drawCenteredString(font, label, x + width / 2,
                y + Math.max(2, (height - 8) / 2),
                color(element, "buttonTextColor", 0xFFD8DDE8));
    }

    /**
     * Accepts hex with or without '#'. Six digits get full alpha, so "#3366CC" gives 0xFF3366CC,
     * and eight digits keep their own alpha. Parsing as a long lets values such as "80FFFFFF" fit
     * before the cast. Blank or non-hex text returns the fallback.
     */
    static int color(JsonObject object, String key, int fallback) {
        String value = PokeMartJsonCodec.string(object, key, "").trim();
        if (value.startsWith("#")) value = value.substring(1);
        long parsed;
        try {
            parsed = Long.parseLong(value, 16);
            if (value.length() == 6) parsed |= 0xFF000000L;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
        return (int) parsed;
    }

    static int integer(JsonObject object, String key, int fallback) {
        return PokeMartJsonCodec.integer(object, key, fallback);
    }

    /**
     * Clamps the percentage to 0..100 and scales it to 0..255; 92 gives round(234.6) = 235. Only
     * the alpha byte of the colour is replaced.
     */
    private static int withOpacity(int color, int percent) {
        int alpha = Math.max(0, Math.min(255, Math.round(
                Math.max(0, Math.min(100, percent)) * 2.55F)));
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
