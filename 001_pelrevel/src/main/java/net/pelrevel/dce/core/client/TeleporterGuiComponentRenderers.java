/*
 * Draws editor previews for the eleven teleporter component types, filled with fixed sample
 * categories and destinations rather than live data. register adds one preview callback per type
 * name to GuiComponentClientRegistry under the "teleporter" group, and each callback calls render.
 * render reads the element's JSON settings through the tolerant color, integer, bool and string
 * readers, then switches on the type. Scrollable types draw inside a GuiPoseScissor region, flush,
 * disable the scissor and then call previewScrollbar outside the clip. render stores its context
 * in a static field that text reads, so text works only during a render call.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.teleporter.TeleporterMedia;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

/** Renders editor previews of the Teleporter GUI component types. */
final class TeleporterGuiComponentRenderers {
    /**
     * Type names handed to the registry; each must match a case in render, or the preview draws
     * nothing through the empty default branch.
     */
    private static final List<String> COMPONENTS = List.of(
            "teleporter_search_bar", "teleporter_category_list", "teleporter_destination_list",
            "teleporter_destination_name", "teleporter_destination_description", "teleporter_destination_icon",
            "teleporter_destination_cost", "teleporter_divider", "teleporter_category_name",
            "teleporter_action_button", "teleporter_close_button"
    );
    /**
     * Makes register run only once; it is read and written only inside the synchronized register.
     */
    private static boolean registered;
    /**
     * Context of the render call in progress; text takes its vertical position, height and render
     * profile from here, so it must only run after render assigns it.
     */
    private static GuiComponentRenderContext activeContext;
    /**
     * One image loader shared by every destination-icon preview; when its texture method returns
     * null, only the preview frame is drawn.
     */
    private static final GuiImageAssetLoader travelImages = new GuiImageAssetLoader("teleporter_gui_preview");

    private TeleporterGuiComponentRenderers() {}

    /**
     * Repeated calls register nothing new; each lambda captures its own type string, so one render
     * method serves every component.
     */
    static synchronized void register() {
        if (registered) return;
        registered = true;
        for (String type : COMPONENTS) {
            GuiComponentClientRegistry.registerPreview(type, "teleporter", context -> render(type, context));
        }
    }

    /**
     * Reads the box and element JSON from the context, then dispatches on type; every setting
     * falls back to a built-in default when it is missing or malformed.
     */
    private static void render(String type, GuiComponentRenderContext context) {
        // Must come before any call to text, which reads this field.
        activeContext = context;
        GuiGraphics graphics = context.graphics();
        Font font = Minecraft.getInstance().font;
        int x = context.x();
        int y = context.y();
        int w = context.width();
        int h = context.height();
        JsonObject element = context.element();
        switch (type) {
            // The placeholder comes from the element's placeholder value, or else from the
            // translated runtime search key.
            case "teleporter_search_bar" -> searchLabel(graphics, font, sourceText(element, "placeholder", "screen.dochi.teleporter_runtime.search"),
                    x, y, w, h, color(element, "placeholderColor", 0xFFAEB7C5));
            case "teleporter_divider" -> {
                // When vertical is set, the line spans the height h; otherwise it spans the width
                // w.
                if (bool(element, "vertical", false)) {
                    DrmUiSkinRenderer.drawVerticalDivider(graphics, context.renderProfile(), x, y, h,
                            color(element, "lineColor", 0xFF505760));
                } else {
                    DrmUiSkinRenderer.drawDivider(graphics, context.renderProfile(), x, y, w,
                            color(element, "lineColor", 0xFF505760));
                }
            }
            case "teleporter_category_name" -> TeleporterTravelUi.control(graphics, font,
                    I18n.get("dochi.gui_maker.preview.teleporter_region"), x + 4, y, Math.max(1, w - 8), h,
                    color(element, "textColor", 0xFFDCD8CD), false);
            case "teleporter_category_list" -> {
                // Fixed sample labels; index 1 is drawn as the selected entry in each of the three
                // layouts below.
                String[] categories = {"All", "Towns", "Dungeons", "Regions"};
                // Three layouts are possible: travel tabs, horizontal wrapped buttons or the
                // default vertical list; the first two return early after drawing their own
                // scrollbar.
                if (bool(element, "travelTabs", false)) {
                    List<TeleporterTravelUi.Tab> tabs = List.of(categories).stream()
                            .map(label -> new TeleporterTravelUi.Tab(label, TeleporterMedia.empty())).toList();
                    // Tabs are laid out within w by h, and flow.bottom() is later passed as the
                    // content total, so a scrollbar appears only when the tabs overflow the height
                    // h.
                    LabelFlowLayout.Flow flow = TeleporterTravelUi.tabs(font, tabs, w, h);
                    GuiPoseScissor.push(graphics, x, y, w, h);
                    for (LabelFlowLayout.Cell cell : flow.cells()) {
                        TeleporterTravelUi.tab(graphics, font, context.renderProfile(), tabs.get(cell.index()), x + cell.x(),
                                y + cell.y(), cell.width(), cell.height(), cell.index() == 1, false,
                                color(element, "textColor", 0xFFDCD8CD), (media, left, top, width, height) -> false);
                    }
                    // Flushing before disabling the scissor draws the batched geometry while the
                    // clip to the component box still applies.
                    graphics.flush();
                    graphics.disableScissor();
                    previewScrollbar(graphics, element, x, y, w, h, flow.bottom(), h, 0, context.renderProfile());
                    return;
                }
                if (bool(element, "horizontal", false)) {
                    // Cells are laid out from origin 0,0 and shifted by x and y when drawn; label
                    // widths are measured with font::width.
                    LabelFlowLayout.Flow flow = LabelFlowLayout.actions(List.of(categories), 0, 0,
                            Math.max(1, w - 8), 4, 40, 160, font::width);
                    GuiPoseScissor.push(graphics, x, y, w, h);
                    for (LabelFlowLayout.Cell item : flow.cells()) {
                        DrmUiSkinRenderer.drawButton(graphics, context.renderProfile(), x + item.x(), y + item.y(),
                                item.width(), item.height(), true, item.index() == 1);
                        EditorLabelUi.drawWrappedControl(graphics, font,
                                DochiGameEditorText.literal(categories[item.index()]), x + item.x(),
                                y + item.y(), item.width(), item.height(), 6, true,
                                color(element, "textColor", 0xFFE5EAF2), false);
                    }
                    graphics.flush();
                    graphics.disableScissor();
                    previewScrollbar(graphics, element, x, y, w, h, flow.bottom(), h, 0, context.renderProfile());
                    return;
                }
                // Row height is kept within 18..64 and the icon at most rowHeight minus 4, so the
                // default 28-pixel row allows an icon up to 24.
                int rowHeight = clamp(integer(element, "rowHeight", 28), 18, 64);
                int icon = clamp(integer(element, "iconSize", 18), 0, Math.max(0, rowHeight - 4));
                int selected = color(element, "selectedColor", 0xFF345A78);
                int textColor = color(element, "textColor", 0xFFE5EAF2);
                int selectedTextColor = color(element, "selectedTextColor", 0xFFFFFFFF);
                GuiPoseScissor.push(graphics, x, y, w, h);
                int cursor = y;
                // Stops once the cursor passes the bottom of the box; rows can grow taller than
                // rowHeight when a label wraps.
                for (int i = 0; i < categories.length && cursor < y + h; i++) {
                    boolean isSelected = i == 1;
                    // Row height is the wrapped label height plus 10, never less than rowHeight;
                    // the wrap width leaves 26 pixels plus the icon size.
                    int heightForRow = Math.max(rowHeight, EditorLabelUi.wrappedHeight(font,
                            DochiGameEditorText.literal(categories[i]), Math.max(1, w - 26 - icon)) + 10);
                    // The skin card is tried first; the selected fill is drawn only when
                    // drawListCard returns false, and it is clipped to the bottom of the box.
                    if (!GuiSpriteComponentSkin.drawListCard(graphics, context.renderProfile(), x + 2, cursor,
                            w - 4, heightForRow, isSelected, false) && isSelected) {
                        graphics.fill(x + 2, cursor, x + w - 2, Math.min(y + h, cursor + heightForRow), selected);
                    }
                    // Centers the icon with a top margin of at least 1 pixel; for example, a
                    // 28-pixel row with an 18-pixel icon gives an offset of 5.
                    int iconY = cursor + Math.max(1, (heightForRow - icon) / 2);
                    graphics.fill(x + 6, iconY, x + 6 + icon, iconY + icon, 0xFF607D9F);
                    int textX = x + 11 + icon;
                    EditorLabelUi.drawWrappedControl(graphics, font,
                            DochiGameEditorText.literal(categories[i]), textX, cursor,
                            Math.max(1, w - (textX - x) - 7), heightForRow, 3, true,
                            i == 1 ? selectedTextColor : textColor, false);
                    cursor += heightForRow;
                }
                graphics.flush();
                graphics.disableScissor();
                // The sample claims 10 rows, h / rowHeight of them visible, at offset 2; a
                // 100-high box with 28-pixel rows shows 3 of 10, with the thumb partway down.
                previewScrollbar(graphics, element, x, y, w, h, 10, Math.max(1, h / Math.max(1, rowHeight)), 2,
                        context.renderProfile());
            }
            case "teleporter_destination_list" -> {
                String[] names = {"Capital City", "Forest Village", "???", "Ancient Dungeon"};
                String[] details = {"Seat of the crown", "Shelter beneath the pines", "Sealed route", "Ruins below the old road"};
                // travelRows draws the four rows at a fixed stride rowH, at least 20, and returns;
                // row 0 is selected and index 2 receives false through i != 2.
                if (bool(element, "travelRows", false)) {
                    int rowH = Math.max(20, integer(element, "rowHeight", 24));
                    GuiPoseScissor.push(graphics, x, y, w, h);
                    for (int i = 0; i < names.length; i++) {
                        // With showCost, each name gains a separator followed by the sample cost
                        // caption.
                        String cost = bool(element, "showCost", false) ? " · " + TeleporterCostView.caption(TeleporterCostView.sample()) : "";
                        TeleporterTravelUi.row(graphics, font, context.renderProfile(), names[i] + cost, x, y + i * rowH,
                                Math.max(1, w - 8), rowH, i == 0, false, i != 2,
                                color(element, "textColor", 0xFFDCD8CD));
                    }
                    graphics.flush();
                    graphics.disableScissor();
                    previewScrollbar(graphics, element, x, y, w, h, 12, Math.max(1, h / rowH), 0,
                            context.renderProfile());
                    return;
                }
                // Outside travel rows, showCost replaces the detail lines with cost captions.
                if (bool(element, "showCost", false)) {
                    details = new String[] {TeleporterCostView.caption(TeleporterCostView.sample()), "Free", "Unavailable", "25 Emeralds"};
                }
                // Settings are clamped: row height 22..96, gap 0..16, icon at most rowHeight minus
                // 6.
                int rowHeight = clamp(integer(element, "rowHeight", 42), 22, 96);
                int gap = clamp(integer(element, "rowGap", 3), 0, 16);
                int icon = clamp(integer(element, "iconSize", 26), 0, Math.max(0, rowHeight - 6));
                // Raises rowHeight to the tallest wrapped name and detail among the rows, because
                // height never returns less than its minimumHeight argument; every row then shares
                // that height and stride.
                for (int i = 0; i < names.length; i++) {
                    rowHeight = TeleporterListText.height(font, names[i], details[i], Math.max(1, w - 21 - icon), rowHeight);
                }
                int stride = rowHeight + gap;
                int textColor = color(element, "textColor", 0xFFF1F5F9);
                int subtextColor = color(element, "subtextColor", 0xFFAEB7C5);
                int lockedTextColor = color(element, "lockedTextColor", 0xFF949CA8);
                int lockedSubtextColor = color(element, "lockedSubtextColor", 0xFF7E8793);
                GuiPoseScissor.push(graphics, x, y, w, h);
                // Rows stop once their top passes the bottom of the box.
                for (int i = 0; i < names.length && y + i * stride < y + h; i++) {
                    // Row 0 uses the selected color, row 2 the locked color at dimmedOpacity
                    // percent (the default 47 gives alpha 120), and the others the row fill color.
                    int row = i == 0 ? color(element, "selectedColor", 0xFF4A4F57) : i == 2 ? withOpacity(color(element, "lockedColor", 0xFF59616D), integer(element, "dimmedOpacity", 47)) : color(element, "rowFillColor", 0xFF18202B);
                    int rowY = y + i * stride;
                    // Card height is trimmed to what remains of the box, so the last row does not
                    // extend past the bottom.
                    if (!GuiSpriteComponentSkin.drawListCard(graphics, context.renderProfile(), x + 2, rowY, w - 4,
                            Math.min(rowHeight, y + h - rowY), i == 0, false)) {
                        graphics.fill(x + 2, rowY, x + w - 2, Math.min(y + h, rowY + rowHeight), row);
                    }
                    int iconY = rowY + Math.max(2, (rowHeight - icon) / 2);
                    // The locked row shows a padlock; a plain square is drawn when the skin has none.
                    if (!DrmUiSkinRenderer.drawLockIcon(graphics, context.renderProfile(), x + 7, iconY, icon, icon, i == 2)) {
                        graphics.fill(x + 7, iconY, x + 7 + icon, iconY + icon, i == 2 ? 0xFF4A4F57 : 0xFF607D9F);
                    }
                    int textX = x + 13 + icon;
                    // Text starts 7 pixels below the row top; TeleporterListText.height reserves
                    // 14 pixels beyond the lines of text.
                    TeleporterListText.draw(graphics, font, names[i], details[i], textX, rowY + 7,
                            Math.max(1, w - (textX - x) - 8), i == 2 ? lockedTextColor : textColor,
                            i == 2 ? lockedSubtextColor : subtextColor);
                }
                graphics.disableScissor();
                previewScrollbar(
                        graphics,
                        element,
                        x,
                        y,
                        w,
                        h,
                        12,
                        Math.max(1, (h + gap) / Math.max(1, stride)),
                        1,
                        context.renderProfile()
                );
            }
            case "teleporter_destination_name" -> textName(graphics, font, I18n.get("dochi.gui_maker.preview.teleporter_name"), x, y, w, h,
                    color(element, "textColor", 0xFFF1F5F9));
            case "teleporter_destination_description" -> text(graphics, font,
                    I18n.get("dochi.gui_maker.preview.teleporter_description"), x + 7, y + 8,
                    color(element, "textColor", 0xFFD8DDE8), w - 14);
            // compact selects drawCompact; both variants receive the box inset by 4 pixels on
            // every side.
            case "teleporter_destination_cost" -> {
                if (bool(element, "compact", false)) {
                    TeleporterCostView.drawCompact(graphics, font, TeleporterCostView.sample(), x + 4, y + 4,
                            Math.max(1, w - 8), Math.max(1, h - 8), color(element, "textColor", 0xFFE5EAF2));
                } else {
                    TeleporterCostView.draw(graphics, font, TeleporterCostView.sample(), x + 4, y + 4,
                            Math.max(1, w - 8), Math.max(1, h - 8), color(element, "textColor", 0xFFE5EAF2));
                }
            }
            case "teleporter_destination_icon" -> {
                // destinationPreview draws a frame and a panorama texture fitted in cover mode at
                // the profile's sprite scale, then returns.
                if (bool(element, "destinationPreview", false)) {
                    TeleporterTravelUi.previewFrame(graphics, context.renderProfile(), x, y, w, h);
                    // The inset is capped at a third of the smaller side, so the media area keeps
                    // at least a third of each dimension.
                    int inset = clamp(integer(element, "mediaInset", 6), 0, Math.max(0, Math.min(w, h) / 3));
                    String camera = "minecraft:textures/gui/title/background/panorama_0.png";
                    ResourceLocation texture = travelImages.texture(camera);
                    if (texture != null) {
                        GuiImageAssetLoader.drawFitted(graphics, texture, x + inset, y + inset,
                                Math.max(1, w - inset * 2), Math.max(1, h - inset * 2), travelImages.size(camera),
                                false, 0, 0, 0, 0, "cover", mediaScale(context.renderProfile()));
                    }
                    return;
                }
                // Same inset cap as the preview branch, but with a default of 10.
                int inset = clamp(integer(element, "mediaInset", 10), 0, Math.max(0, Math.min(w, h) / 3));
                int innerX = x + inset;
                int innerY = y + inset;
                int innerW = Math.max(1, w - inset * 2);
                int innerH = Math.max(1, h - inset * 2);
                graphics.fill(innerX, innerY, innerX + innerW, innerY + innerH, color(element, "viewportColor", 0xFF0B1016));
                // The sample scene takes 16..100 percent of the viewport and is centered; an inner
                // width of 100 at 72 percent gives 72 pixels starting 14 in.
                int percent = clamp(integer(element, "itemViewportPercent", 72), 16, 100);
                int scaledW = Math.max(1, Math.round(innerW * (percent / 100.0F)));
                int scaledH = Math.max(1, Math.round(innerH * (percent / 100.0F)));
                int scaledX = innerX + (innerW - scaledW) / 2;
                int scaledY = innerY + (innerH - scaledH) / 2;
                // Below 8 pixels on either side the two decorative fills are skipped, leaving only
                // the viewport fill and its outline.
                if (scaledW >= 8 && scaledH >= 8) {
                    graphics.fill(scaledX + 3, scaledY + Math.max(3, scaledH * 2 / 3), scaledX + scaledW - 3,
                            scaledY + scaledH - 3, 0xFF314A3B);
                    graphics.fill(scaledX + Math.max(3, scaledW / 5), scaledY + Math.max(3, scaledH / 5),
                            scaledX + Math.max(5, scaledW / 5 + scaledW / 6),
                            scaledY + Math.max(5, scaledH / 5 + scaledH / 6), 0xFF8DB7FF);
                }
                graphics.renderOutline(innerX, innerY, innerW, innerH, 0xFF607D9F);
            }
            // Button text comes from the element's text value, or else from the runtime travel or
            // close key, and centered flattens it to one line.
            case "teleporter_action_button" -> centered(graphics, font,
                    sourceText(element, "text", "screen.dochi.teleporter_runtime.travel"), x, y, w, h,
                    color(element, "textColor", 0xFFF1F5F9));
            case "teleporter_close_button" -> centered(graphics, font,
                    sourceText(element, "text", "screen.dochi.teleporter_runtime.close"), x, y, w, h,
                    color(element, "textColor", 0xFFF1F5F9));
            default -> {
            }
        }
    }

    private static double mediaScale(UiRenderProfile profile) {
        // Sprite coordinate scale of the profile, or 1 when none is set.
        return profile != null && profile.spritePolicy() != null ? profile.spritePolicy().coordinateScale() : 1.0;
    }

    private static void centered(GuiGraphics graphics, Font font, String text, int x, int y, int w, int h, int color) {
        // Newlines become spaces, so the label always draws on a single line.
        EditorLabelUi.drawControl(graphics, font, DochiGameEditorText.literal(text.replace("\n", " ")), x, y, w, h, 6, true, color, false);
    }

    private static void searchLabel(GuiGraphics graphics, Font font, String text, int x, int y, int w, int h, int color) {
        // Centers one font line and adds 1; with h 20 and a 9-pixel line this gives y plus 6, and
        // the control box starts 2 pixels above that with 4 extra pixels of height.
        int textY = y + Math.max(0, (h - font.lineHeight) / 2) + 1;
        EditorLabelUi.drawControl(graphics, font, DochiGameEditorText.literal(text), x + 6, textY - 2,
                Math.max(1, w - 12), font.lineHeight + 4, 0, false, color, false);
    }

    private static void textName(GuiGraphics graphics, Font font, String text, int x, int y, int w, int h, int color) {
        EditorLabelUi.drawControl(graphics, font, DochiGameEditorText.literal(text), x, y, w, h, 4, false, color, false);
    }

    private static void text(GuiGraphics graphics, Font font, String text, int x, int y, int color, int width) {
        // The viewport key combines a fixed tag with x and the context y; vertical placement and
        // height come from activeContext, with 3 pixels of padding above and below.
        GuiComponentLabelViewport.draw(graphics, font, List.of("teleporter-text", x, activeContext.y()),
                text, x, activeContext.y() + 3, Math.max(1, width), Math.max(1, activeContext.height() - 6),
                color, 1.0F, false, activeContext.renderProfile());
    }

    private static void previewScrollbar(GuiGraphics graphics, JsonObject element, int x, int y, int w, int h, int total, int visible, int offset, UiRenderProfile profile) {
        // Nothing is drawn when all content fits in the visible amount.
        if (total <= visible) {
            return;
        }
        // Width stays within 1..w and the right inset within the space left over, so scrollbarX
        // never falls left of x.
        int width = clamp(integer(element, "scrollbarWidth", 4), 1, Math.max(1, w));
        int inset = clamp(integer(element, "scrollbarRightInset", 2), 0, Math.max(0, w - width));
        int trackHeight = Math.max(1, h - 4);
        int minimum = clamp(integer(element, "scrollbarMinThumbHeight", 14), 1, trackHeight);
        // The thumb is proportional to visible / total but is at least the minimum and at most the
        // track; h 100, total 10 and visible 3 give a track of 96 and a thumb of 29.
        int thumbHeight = Math.min(trackHeight, Math.max(minimum, Math.round(trackHeight * ((float) visible / total))));
        // Offset is mapped over the free track length; with the numbers above and offset 2, 67 ×
        // 2/7 rounds to 19, so the thumb starts at y + 21.
        int position = y + 2 + Math.round((trackHeight - thumbHeight) * ((float) offset / Math.max(1, total - visible)));
        int scrollbarX = x + w - width - inset;
        // When drawScrollbar returns true, the skin scrollbar replaces the plain track and thumb
        // fills.
        if (DrmUiSkinRenderer.drawScrollbar(graphics, profile, scrollbarX, y + 2, width, trackHeight, position, thumbHeight, true, false)) {
            return;
        }
        graphics.fill(scrollbarX, y + 2, scrollbarX + width, y + h - 2, color(element, "scrollbarTrackColor", 0xFF111820));
        graphics.fill(scrollbarX, position, scrollbarX + width, position + thumbHeight,
                color(element, "scrollbarThumbColor", 0xFF6FA8FF));
    }

    /**
     * Non-blank element text wins, and key + "TranslationKey" decides whether it is translated,
     * defaulting to looksLikeTranslationKey; blank or missing text falls back to the given runtime
     * key.
     */
    private static String sourceText(JsonObject element, String key, String translationKey) {
        String value = string(element, key, "");
        if (!value.isBlank()) {
            return DochiGameEditorText.translateIfKey(value, bool(element, key + "TranslationKey",
                    DochiGameEditorText.looksLikeTranslationKey(value)));
        }
        return I18n.get(translationKey);
    }

    /**
     * Accepts only six hex digits with an optional '#' and forces full alpha, so "#336699" becomes
     * 0xFF336699; eight-digit, short or invalid text yields the fallback.
     */
    private static int color(JsonObject element, String key, int fallback) {
        String value = string(element, key, "").trim();
        if (value.startsWith("#")) value = value.substring(1);
        try {
            return value.length() == 6 ? 0xFF000000 | Integer.parseInt(value, 16) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Replaces the alpha with the opacity percent, clamped to 0..100, times 2.55; 47 gives
     * round(119.85) = 120.
     */
    private static int withOpacity(int color, int opacity) {
        return color & 0x00FFFFFF | Math.round(clamp(opacity, 0, 100) * 2.55F) << 24;
    }

    /**
     * A null element, a missing key, JSON null or a value that cannot be read as an int all return
     * the fallback.
     */
    private static int integer(JsonObject element, String key, int fallback) {
        try {
            JsonElement value = element == null ? null : element.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rules as integer, for booleans.
     */
    private static boolean bool(JsonObject element, String key, boolean fallback) {
        try {
            JsonElement value = element == null ? null : element.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rules as integer, for strings; non-primitive values make getAsString throw and
     * so return the fallback.
     */
    private static String string(JsonObject element, String key, String fallback) {
        try {
            JsonElement value = element == null ? null : element.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * If the bounds cross, the minimum wins: clamp(5, 3, 1) returns 3.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
