/*
 * Draws sample previews of the faction screen's GUI components, in the editor preview and at
 * runtime, using fixed names, states and point values instead of live data. register adds a
 * preview and a runtime renderer for each component id. Each renderer calls render, which stores
 * the context in a static field and then switches on the id. The text helpers read that field for
 * bounds and the render profile. The list component reads its layout options from the element's
 * JSON, lays out up to four sample rows inside a scissor, then draws a scrollbar.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class FactionGuiComponentRenderers {
    /**
     * Each id is registered under the "faction" category. The banner and icon ids have empty cases
     * in render, so they draw nothing.
     */
    private static final List<String> COMPONENTS = List.of(
            "faction_search_bar", "faction_list",
            "faction_banner", "faction_icon", "faction_name",
            "faction_status", "faction_points", "faction_progress",
            "faction_next_state", "faction_state_description",
            "faction_description", "faction_close_button"
    );
    /**
     * Guards register, which is synchronized on the class, so repeated calls do not register every
     * renderer again.
     */
    private static boolean registered;
    /**
     * Set at the start of each render call and read by centered, text and wrappedText. Those
     * helpers depend on render having set it first; before any render call it is null.
     */
    private static GuiComponentRenderContext activeContext;

    private FactionGuiComponentRenderers() {
    }

    static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        for (String id : COMPONENTS) {
            // Each lambda captures its own loop id, so every registration renders only its own
            // component.
            GuiComponentClientRegistry.registerPreview(id, "faction", context -> render(id, context));
            GuiComponentClientRegistry.registerRuntime(id, "faction", context -> render(id, context));
        }
    }

    private static void render(String type, GuiComponentRenderContext context) {
        activeContext = context;
        GuiGraphics graphics = context.graphics();
        Font font = Minecraft.getInstance().font;
        int x = context.x();
        int y = context.y();
        int w = context.width();
        int h = context.height();

        switch (type) {
            case "faction_banner" -> {
            }
            case "faction_icon" -> {
            }
            case "faction_search_bar" -> text(graphics, font, I18n.get("screen.dochi.faction_overview.search"),
                    x + 6, y + Math.max(2, (h - 8) / 2), 0xFFAEB7C5, w - 12);
            // The list is the only component that reads layout options from the element JSON.
            case "faction_list" -> renderList(graphics, font, context.element(), x, y, w, h, context.renderProfile());
            case "faction_name" -> text(graphics, font, I18n.get("dochi.gui_maker.preview.faction_name"),
                    x + 4, y + Math.max(2, (h - 8) / 2), 0xFFF1F5F9, w - 8);
            case "faction_status" -> text(graphics, font, I18n.get("dochi.gui_maker.preview.faction_status"),
                    x + 4, y + Math.max(2, (h - 8) / 2), 0xFF71C76B, w - 8);
            case "faction_points" -> text(graphics, font, I18n.get("screen.dochi.faction_overview.points", 850),
                    x + 4, y + Math.max(2, (h - 8) / 2), 0xFFD8DDE8, w - 8);
            case "faction_progress" -> {
                // Fills half the inner width as a sample bar, with a minimum of 1 pixel. For
                // example, w = 100 gives (98)/2 = 49, so the bar spans x+1 to x+50.
                graphics.fill(x + 1, y + 1, x + 1 + Math.max(1, (w - 2) / 2), y + h - 1, 0xFF71C76B);
                // "none" gives an empty label, and "tier" and "remaining" pick their own keys. Any
                // other value, including a missing key, falls to the absolute-progress text.
                String labelMode = string(context.element(), "labelMode", "absolute");
                String label = switch (labelMode) {
                    case "none" -> "";
                    case "tier" -> I18n.get("screen.dochi.faction_overview.progress_tier", 850, 1000);
                    case "remaining" -> I18n.get("screen.dochi.faction_overview.to_next", 150);
                    default -> I18n.get("screen.dochi.faction_overview.progress_absolute", 850, 1000);
                };
                FactionLabelLayout.drawCentered(graphics, font, label, x, y, w, h, 0xFFFFFFFF, 2, context.renderProfile());
            }
            case "faction_next_state" -> FactionLabelLayout.drawCentered(graphics, font, I18n.get("screen.dochi.faction_overview.next_state", "Sworn Ally", 150),
                    x, y, w, h, 0xFF65B8FF, 2, context.renderProfile());
            case "faction_description" -> text(graphics, font, I18n.get("dochi.gui_maker.preview.faction_description"),
                    x + 6, y + 7, 0xFFD8DDE8, w - 12);
            case "faction_state_description" -> wrappedText(graphics, font, I18n.get("dochi.gui_maker.preview.faction_state_description"),
                    x + 5, y + 5, Math.max(12, w - 10), Math.max(8, h - 8), 0xFFD8DDE8);
            case "faction_close_button" -> centered(graphics, font, I18n.get("screen.dochi.faction_overview.close"),
                    x, y, w, h, 0xFFF1F5F9);
            default -> {
            }
        }
    }

    /**
     * Sample rows are laid out top to bottom, and each row grows to fit its wrapped text. The row
     * and scrollbar options are clamped to fixed ranges, so bad JSON values cannot produce
     * negative or huge sizes.
     */
    private static void renderList(GuiGraphics graphics, Font font, JsonObject source, int x, int y, int w, int h, UiRenderProfile renderProfile) {
        int rowHeight = clamp(integer(source, "rowHeight", 42), 20, 96);
        int rowGap = clamp(integer(source, "rowGap", 3), 0, 16);
        // The icon's upper bound is the row height less 6, but never below 8. For example,
        // rowHeight 20 caps the icon at 14, and rowHeight 42 allows the default 24.
        int iconSize = clamp(integer(source, "iconSize", 24), 8, Math.max(8, rowHeight - 6));
        boolean showName = bool(source, "showName", true);
        boolean showStatus = bool(source, "showStatus", true);
        boolean showPoints = bool(source, "showPoints", true);
        boolean mediaApplyPreview = bool(source, "factionMediaApplyPreview", false);
        // Counts how many nominal rows fit, between 1 and 4, since the sample arrays hold four
        // entries. For example, h = 135 with the defaults gives (135+3)/(42+3) = 3 rows.
        int rows = Math.max(1, Math.min(4, (h + rowGap) / Math.max(1, rowHeight + rowGap)));
        String[] names = {"Royal Academy", "Adventurer Guild", "Northern Kingdom", "Free Merchants"};
        String[] states = {"Friendly", "Neutral", "Ally", "Unfriendly"};
        int[] colors = {0xFF71C76B, 0xFFD4D4D4, 0xFF65B8FF, 0xFFD94B4B};
        int selected = parseColor(string(source, "selectedColor", "#4A4F57"), 0xFF4A4F57);

        int rowY = y;
        GuiPoseScissor.push(graphics, x, y, w, h);
        for (int i = 0; i < rows; i++) {
            int nameH = showName ? EditorLabelUi.wrappedHeight(font, DochiGameEditorText.literal(names[i]), Math.max(1, w - iconSize - 70)) : 0;
            int stateH = showStatus ? EditorLabelUi.wrappedHeight(font, DochiGameEditorText.literal(states[i]), Math.max(1, w - iconSize - 70)) : 0;
            // Name height plus status height plus 14 pixels of padding, but never less than the
            // configured row height. rowY advances by this value, so a tall row pushes later rows
            // down.
            int actualH = Math.max(rowHeight, nameH + stateH + 14);
            // Cuts the card off at the component's bottom edge so the last row does not draw past
            // it.
            int bottom = Math.min(y + h, rowY + actualH);
            boolean selectedRow = i == 0;
            // The sprite skin's card is tried first. Only when it reports false does the fallback
            // fill run, and only for the first row, which is treated as selected.
            if (!GuiSpriteComponentSkin.drawListCard(graphics, renderProfile, x + 2, rowY, w - 4, Math.max(1, bottom - rowY), selectedRow, false)) {
                if (selectedRow) {
                    graphics.fill(x + 2, rowY, x + w - 2, bottom, selected);
                }
            }
            int iconX = x + 9;
            int iconY = rowY + Math.max(0, (actualH - iconSize) / 2);
            // When the media-apply preview is enabled, the first row's coloured icon square is
            // left out.
            if (!mediaApplyPreview || i != 0) {
                graphics.fill(iconX, iconY, iconX + iconSize, iconY + iconSize, colors[i]);
            }
            int textX = iconX + iconSize + 8;
            if (showName) {
                EditorLabelUi.drawWrapped(graphics, font, DochiGameEditorText.literal(names[i]), textX, rowY + 6,
                        Math.max(1, w - (textX - x) - 48), 0xFFF1F5F9, false);
            }
            if (showStatus) {
                EditorLabelUi.drawWrapped(graphics, font, DochiGameEditorText.literal(states[i]), textX, rowY + 6 + nameH,
                        Math.max(1, w - (textX - x) - 48), colors[i], false);
            }
            if (showPoints) {
                // Gives 850, 600, 350 and 100 for rows 0 to 3.
                String points = Integer.toString(850 - i * 250);
                // Right-aligned 9 pixels in from the right edge and roughly centred vertically in
                // the row.
                graphics.drawString(font, points, x + w - font.width(points) - 9, rowY + Math.max(2, (actualH - 8) / 2), 0xFFAEB7C5, false);
            }
            rowY += actualH + rowGap;
        }
        // Flushes before the scissor is lifted so that batched draws are emitted while the clip is
        // still active.
        graphics.flush();
        graphics.disableScissor();

        int scrollbarWidth = clamp(integer(source, "scrollbarWidth", 5), 2, 14);
        // A valid colour string is always parsed as opaque. The translucent fallback only applies
        // when the string is malformed.
        int track = parseColor(string(source, "scrollbarTrackColor", "#202A36"), 0x88202A36);
        int thumb = parseColor(string(source, "scrollbarThumbColor", "#6FA8FF"), 0xFF6FA8FF);
        int barX = x + w - scrollbarWidth - 2;
        int minimum = clamp(integer(source, "scrollbarMinThumbHeight", 16), 6, Math.max(6, h - 4));
        // The thumb is a third of the track height, or the configured minimum if that is larger.
        // For example, h = 100 gives a 96-pixel track and a 32-pixel thumb, and the thumb is drawn
        // at the top of the track.
        int thumbHeight = Math.max(minimum, Math.max(1, (h - 4) / 3));
        // The skin's scrollbar is tried first. When it reports false, a plain track and thumb are
        // filled instead.
        if (!DrmUiSkinRenderer.drawScrollbar(graphics, renderProfile, barX, y + 2, scrollbarWidth, h - 4, y + 2, thumbHeight, true, false)) {
            graphics.fill(barX, y + 2, barX + scrollbarWidth, y + h - 2, track);
            graphics.fill(barX, y + 2, barX + scrollbarWidth, y + 2 + thumbHeight, thumb);
        }
    }

    /**
     * Insets the label 4 pixels horizontally and 2 vertically and centres it. The viewport entry
     * is keyed by tag and position.
     */
    private static void centered(GuiGraphics graphics, Font font, String value, int x, int y, int w, int h, int color) {
        GuiComponentLabelViewport.draw(graphics, font, List.of("faction-center", x, y), value, x + 4, y + 2,
                Math.max(1, w - 8), Math.max(1, h - 4), color, 1.0F, true, activeContext.renderProfile());
    }

    /**
     * The vertical box comes from the active context (its top plus 3, and its height minus 6)
     * rather than from the y argument. The key uses x and the context's y.
     */
    private static void text(GuiGraphics graphics, Font font, String value, int x, int y, int color, int width) {
        int top = activeContext.y() + 3;
        int height = Math.max(1, activeContext.height() - 6);
        GuiComponentLabelViewport.draw(graphics, font, List.of("faction-text", x, activeContext.y()), value, x, top, Math.max(1, width), height, color, 1.0F, false, activeContext.renderProfile());
    }

    private static void wrappedText(GuiGraphics graphics, Font font, String value, int x, int y, int width, int height, int color) {
        GuiComponentLabelViewport.draw(graphics, font, List.of("faction-prose", x, y), value, x, y, width, height, color, 1.0F, false, activeContext.renderProfile());
    }

    /**
     * Returns the fallback for a null object, a missing key or a JSON null. It also returns the
     * fallback for any value Gson cannot read as an int, by catching the exception. bool and
     * string below follow the same rules.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Accepts an optional leading '#' followed by exactly six hex digits and forces full alpha.
     * For example, "#4A4F57" becomes 0xFF4A4F57, while null, "#FFF" or an eight-digit value
     * returns the fallback.
     */
    private static int parseColor(String value, int fallback) {
        String clean = value == null ? "" : value.trim();
        try {
            if (clean.startsWith("#")) {
                clean = clean.substring(1);
            }
            return clean.length() == 6 ? 0xFF000000 | Integer.parseInt(clean, 16) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
