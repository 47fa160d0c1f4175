/*
 * Draws editor previews for eleven teleporter GUI component ids. register hands
 * GuiComponentClientRegistry one lambda per id, and every lambda routes into render, which
 * switches on the id. render reads the layout box and JSON element from the context and draws
 * fixed sample labels, destinations and costs. Optional settings come through lenient helpers that
 * return the given default for any missing, null or malformed value. render stores its context in
 * activeContext before drawing, and text() reads that field, so text() may only run inside a
 * render call.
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
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.teleporter.TeleporterMedia;
import net.minecraft.class_1074;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
final class TeleporterGuiComponentRenderers {
    /**
     * Each id gets its own preview lambda in register. An id added here without a matching case in
     * render falls to the default branch and draws nothing.
     */
    private static final List<String> COMPONENTS = List.of(
            "teleporter_search_bar",
            "teleporter_category_list",
            "teleporter_destination_list",
            "teleporter_destination_name",
            "teleporter_destination_description",
            "teleporter_destination_icon",
            "teleporter_destination_cost",
            "teleporter_divider",
            "teleporter_category_name",
            "teleporter_action_button",
            "teleporter_close_button"
    );
    /**
     * One loader is shared by all renders. Only the destinationPreview branch of the icon
     * component uses it.
     */
    private static final GuiImageAssetLoader travelImages =
            new GuiImageAssetLoader("teleporter_gui_preview");
    /**
     * Only register reads or sets this flag, and only under its class lock, so at most one round
     * of registration happens.
     */
    private static boolean registered;
    /**
     * Holds the context of the most recent render call and is never cleared. text() takes the box
     * top, height and render profile from here rather than from its parameters.
     */
    private static GuiComponentRenderContext activeContext;

    private TeleporterGuiComponentRenderers() {
    }

    /**
     * Idempotent: repeat calls return at once, and synchronized keeps two threads from both seeing
     * the flag as false.
     */
    static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        for (String id : COMPONENTS) {
            // The lambda captures id, so the one shared render method knows which component it is
            // drawing.
            GuiComponentClientRegistry.registerPreview(id, "teleporter",
                    context -> render(id, context));
        }
    }

    private static void render(String type, GuiComponentRenderContext context) {
        activeContext = context;
        class_332 graphics = context.graphics();
        class_327 font = class_310.method_1551().field_1772;
        int x = context.x();
        int y = context.y();
        int width = context.width();
        int height = context.height();
        JsonObject element = context.element();
        switch (type) {
            case "teleporter_search_bar" -> searchLabel(graphics, font,
                    sourceText(element, "placeholder", "screen.dochi.teleporter_runtime.search"), x, y, width, height,
                    color(element, "placeholderColor", 0xFFAEB7C5));
            case "teleporter_divider" -> {
                // A vertical divider spans the box height and a horizontal one spans its width;
                // both default to the same line colour.
                if (bool(element, "vertical", false)) {
                    DrmUiSkinRenderer.drawVerticalDivider(graphics, context.renderProfile(),
                            x, y, height, color(element, "lineColor", 0xFF505760));
                } else {
                    DrmUiSkinRenderer.drawDivider(graphics, context.renderProfile(),
                            x, y, width, color(element, "lineColor", 0xFF505760));
                }
            }
            // The label is inset 4 px on each side. Math.max keeps the width at least 1 when the
            // box is narrower than 8 px, for example 6 px wide gives 1.
            case "teleporter_category_name" -> TeleporterTravelUi.control(graphics, font,
                    class_1074.method_4662("dochi.gui_maker.preview.teleporter_region", new Object[0]),
                    x + 4, y, Math.max(1, width - 8), height,
                    color(element, "textColor", 0xFFDCD8CD), false);
            case "teleporter_category_list" -> {
                // These sample labels feed all three layouts below, and index 1 ("Towns") is drawn
                // as the selected entry in each.
                String[] values = {"All", "Towns", "Dungeons", "Regions"};
                // Layouts are tried in order: travelTabs, then horizontal, then the vertical list.
                // The break exits the switch so a chosen layout does not go on to draw the next
                // one.
                if (bool(element, "travelTabs", false)) {
                    java.util.List<TeleporterTravelUi.Tab> tabs = java.util.List.of(values).stream()
                            .map(label -> new TeleporterTravelUi.Tab(label, TeleporterMedia.empty()))
                            .toList();
                    LabelFlowLayout.Flow tabFlow = TeleporterTravelUi.tabs(
                            font, tabs, width, height);
                    GuiPoseScissor.push(graphics, x, y, width, height);
                    for (LabelFlowLayout.Cell cell : tabFlow.cells()) {
                        TeleporterTravelUi.tab(graphics, font,
                                context.renderProfile(),
                                tabs.get(cell.index()),
                                x + cell.x(), y + cell.y(), cell.width(), cell.height(),
                                cell.index() == 1, false,
                                color(element, "textColor", 0xFFDCD8CD),
                                (ignored0, ignored1, ignored2, ignored3, ignored4) -> false);
                    }
                    graphics.method_51452();
                    graphics.method_44380();
                    // The content extent is the flow's bottom and the visible extent is the box
                    // height, so the scrollbar appears only when the tabs overflow. Offset 0 keeps
                    // the thumb at the top.
                    previewScrollbar(graphics, element, x, y, width, height,
                            tabFlow.bottom(), height, 0, context.renderProfile());
                    break;
                }
                if (bool(element, "horizontal", false)) {
                    // Cells are laid out inside the box width less 8 px, and font::method_1727 is
                    // passed as the function that sizes each label.
                    LabelFlowLayout.Flow flow = LabelFlowLayout.actions(
                            java.util.List.of(values), 0, 0, Math.max(1, width - 8),
                            4, 40, 160, font::method_1727);
                    GuiPoseScissor.push(graphics, x, y, width, height);
                    for (LabelFlowLayout.Cell cell : flow.cells()) {
                        DrmUiSkinRenderer.drawButton(graphics, context.renderProfile(),
                                x + cell.x(), y + cell.y(), cell.width(), cell.height(),
                                true, cell.index() == 1);
                        EditorLabelUi.drawWrappedControl(graphics, font,
                                DochiGameEditorText.literal(values[cell.index()]),
                                x + cell.x(), y + cell.y(), cell.width(), cell.height(),
                                6, true, color(element, "textColor", 0xFFE5EAF2), false);
                    }
                    graphics.method_51452();
                    graphics.method_44380();
                    previewScrollbar(graphics, element, x, y, width, height,
                            flow.bottom(), height, 0, context.renderProfile());
                    break;
                }
                // The row height is clamped to 18..64 and the icon to 0..rowHeight-4. For example,
                // rowHeight 18 allows an icon of at most 14.
                int rowHeight = clamp(integer(element, "rowHeight", 28), 18, 64);
                int iconSize = clamp(integer(element, "iconSize", 18), 0,
                        Math.max(0, rowHeight - 4));
                int selectedColor = color(element, "selectedColor", 0xFF345A78);
                int textColor = color(element, "textColor", 0xFFE5EAF2);
                int selectedTextColor = color(element, "selectedTextColor", 0xFFFFFFFF);
                int rowY = y;
                GuiPoseScissor.push(graphics, x, y, width, height);
                // Rows stop once the next one would start at or below the bottom edge of the box.
                for (int i = 0; i < values.length && rowY < y + height; i++) {
                    boolean selected = i == 1;
                    int rowTop = rowY;
                    // A row grows past rowHeight when its wrapped label needs more room, adding 10
                    // px of padding. The wrap width leaves 26 px plus the icon for margins.
                    int rowExtent = Math.max(rowHeight, EditorLabelUi.wrappedHeight(font,
                            DochiGameEditorText.literal(values[i]),
                            Math.max(1, width - 26 - iconSize)) + 10);
                    int currentRowHeight = rowExtent;
                    // The plain fill is a fallback that is drawn only when no sprite card was
                    // drawn and the row is selected. It is cut off at the bottom of the box.
                    if (!GuiSpriteComponentSkin.drawListCard(graphics, context.renderProfile(),
                            x + 2, rowTop, width - 4, currentRowHeight, selected,
                            false) && selected) {
                        graphics.method_25294(x + 2, rowTop, x + width - 2,
                                Math.min(y + height, rowTop + rowExtent), selectedColor);
                    }
                    // Centres the icon but keeps it at least 1 px below the row top. For a 28 px
                    // row with an 18 px icon, (28-18)/2 = 5, so the icon starts 5 px down.
                    int iconTop = rowTop + Math.max(1, (rowExtent - iconSize) / 2);
                    graphics.method_25294(x + 6, iconTop, x + 6 + iconSize, iconTop + iconSize, 0xFF607D9F);
                    // The text starts 5 px to the right of the icon's right edge (x+6+iconSize+5).
                    int textX = x + 11 + iconSize;
                    EditorLabelUi.drawWrappedControl(graphics, font,
                            DochiGameEditorText.literal(values[i]),
                            textX, rowTop, Math.max(1, width - (textX - x) - 7),
                            rowExtent, 3, true, i == 1 ? selectedTextColor : textColor, false);
                    rowY += rowExtent;
                }
                graphics.method_51452();
                graphics.method_44380();
                // The sample content counts as 10 rows, and the visible count is how many
                // rowHeight rows fit. A 100 px box with 28 px rows shows 3, so the bar appears
                // with its thumb at offset 2. A box of 280 px or more hides the bar.
                previewScrollbar(graphics, element, x, y, width, height, 10,
                        Math.max(1, height / Math.max(1, rowHeight)), 2, context.renderProfile());
            }
            case "teleporter_destination_list" -> {
                // Names and descriptions are parallel arrays. Index 0 is drawn selected and index
                // 2 as the locked entry.
                String[] values = {"Capital City", "Forest Village", "???", "Ancient Dungeon"};
                String[] costs = {"Seat of the crown", "Shelter beneath the pines",
                        "Sealed route", "Ruins below the old road"};
                if (bool(element, "travelRows", false)) {
                    // In this layout rows get a minimum height of 20 but no maximum and sit back
                    // to back with no gap. With showCost, the sample cost caption is appended
                    // after a middle dot.
                    int rowHeight = Math.max(20, integer(element, "rowHeight", 24));
                    GuiPoseScissor.push(graphics, x, y, width, height);
                    for (int i = 0; i < values.length; i++) {
                        TeleporterTravelUi.row(graphics, font, context.renderProfile(),
                                values[i] + (bool(element, "showCost", false)
                                        ? " \u00b7 " + TeleporterCostView.caption(
                                                TeleporterCostView.sample())
                                        : ""),
                                x, y + i * rowHeight, Math.max(1, width - 8),
                                rowHeight, i == 0, false, i != 2,
                                color(element, "textColor", 0xFFDCD8CD));
                    }
                    graphics.method_51452();
                    graphics.method_44380();
                    previewScrollbar(graphics, element, x, y, width, height,
                            12, Math.max(1, height / rowHeight), 0, context.renderProfile());
                    break;
                }
                // With showCost the descriptions are replaced by cost captions, but the names keep
                // their order and the locked index stays 2.
                if (bool(element, "showCost", false)) {
                    costs = new String[] {
                            TeleporterCostView.caption(TeleporterCostView.sample()),
                            "Free",
                            "Unavailable",
                            "25 Emeralds"
                    };
                }
                // The row height is clamped to 22..96, the gap to 0..16 and the icon to
                // 0..rowHeight-6.
                int rowHeight = clamp(integer(element, "rowHeight", 42), 22, 96);
                int gap = clamp(integer(element, "rowGap", 3), 0, 16);
                int iconSize = clamp(integer(element, "iconSize", 26), 0,
                        Math.max(0, rowHeight - 6));
                // TeleporterListText.height returns at least the height it is given, so feeding
                // each result back in leaves rowHeight equal to the tallest entry. All rows then
                // share that height.
                for (int i = 0; i < values.length; i++) {
                    rowHeight = TeleporterListText.height(font, values[i], costs[i],
                            Math.max(1, width - 21 - iconSize), rowHeight);
                }
                int step = rowHeight + gap;
                int textColor = color(element, "textColor", 0xFFF1F5F9);
                int sub = color(element, "subtextColor", 0xFFAEB7C5);
                int lockedColor = color(element, "lockedTextColor", 0xFF949CA8);
                int lockedSub = color(element, "lockedSubtextColor", 0xFF7E8793);
                GuiPoseScissor.push(graphics, x, y, width, height);
                // The second condition amounts to i * step < height, so rows that start below the
                // box are skipped.
                for (int i = 0; i < values.length && y + i * step < y + height; i++) {
                    // The locked row takes its alpha from dimmedOpacity as a percentage. The
                    // default of 47 gives round(47 * 2.55) = 120.
                    int fill = i == 0 ? color(element, "selectedColor", 0xFF4A4F57)
                            : i == 2 ? withOpacity(color(element, "lockedColor", 0xFF59616D),
                                    integer(element, "dimmedOpacity", 47))
                            : color(element, "rowFillColor", 0xFF18202B);
                    int rowY = y + i * step;
                    if (!GuiSpriteComponentSkin.drawListCard(graphics, context.renderProfile(),
                            x + 2, rowY, width - 4,
                            Math.min(rowHeight, y + height - rowY), i == 0, false)) {
                        graphics.method_25294(x + 2, rowY, x + width - 2,
                                Math.min(y + height, rowY + rowHeight), fill);
                    }
                    int iconY = rowY + Math.max(2, (rowHeight - iconSize) / 2);
                    // When the skin draws no lock icon, a plain square is drawn instead, in a
                    // darker colour for the locked row.
                    if (!DrmUiSkinRenderer.drawLockIcon(graphics, context.renderProfile(),
                            x + 7, iconY, iconSize, iconSize, i == 2)) {
                        graphics.method_25294(x + 7, iconY, x + 7 + iconSize, iconY + iconSize,
                                i == 2 ? 0xFF4A4F57 : 0xFF607D9F);
                    }
                    int textX = x + 13 + iconSize;
                    TeleporterListText.draw(graphics, font, values[i], costs[i],
                            textX, rowY + 7,
                            Math.max(1, width - (textX - x) - 8),
                            i == 2 ? lockedColor : textColor,
                            i == 2 ? lockedSub : sub);
                }
                graphics.method_44380();
                // Visible rows are (height + gap) / step. With a 150 px box, the default 42 px
                // rows and a 3 px gap, that is 153 / 45 = 3 against a content count of 12, so the
                // bar shows with offset 1.
                previewScrollbar(graphics, element, x, y, width, height, 12,
                        Math.max(1, (height + gap) / Math.max(1, step)), 1, context.renderProfile());
            }
            case "teleporter_destination_name" -> textName(graphics, font,
                    class_1074.method_4662("dochi.gui_maker.preview.teleporter_name", new Object[0]), x, y,
                    width, height, color(element, "textColor", 0xFFF1F5F9));
            // The y argument passed here goes unused, because text() positions its viewport from
            // activeContext.
            case "teleporter_destination_description" -> text(graphics, font,
                    class_1074.method_4662("dochi.gui_maker.preview.teleporter_description", new Object[0]),
                    x + 7, y + 8, color(element, "textColor", 0xFFD8DDE8), width - 14);
            case "teleporter_destination_cost" -> {
                // Both cost views get the box less a 4 px inset on every side, with each size kept
                // at least 1.
                if (bool(element, "compact", false)) {
                    TeleporterCostView.drawCompact(graphics, font,
                            TeleporterCostView.sample(), x + 4, y + 4,
                            Math.max(1, width - 8), Math.max(1, height - 8),
                            color(element, "textColor", 0xFFE5EAF2));
                } else {
                    TeleporterCostView.draw(graphics, font, TeleporterCostView.sample(),
                            x + 4, y + 4, Math.max(1, width - 8), Math.max(1, height - 8),
                            color(element, "textColor", 0xFFE5EAF2));
                }
            }
            case "teleporter_destination_icon" -> {
                // Draws a frame and then a fitted "cover" image of a fixed texture path. The image
                // is skipped while the loader returns no texture id for that path.
                if (bool(element, "destinationPreview", false)) {
                    TeleporterTravelUi.previewFrame(graphics,
                            context.renderProfile(), x, y, width, height);
                    // The inset is clamped to a third of the shorter side. A 60x90 box allows at
                    // most 20 px.
                    int inset = clamp(integer(element, "mediaInset", 6), 0,
                            Math.max(0, Math.min(width, height) / 3));
                    String preview = "minecraft:textures/gui/title/background/panorama_0.png";
                    class_2960 previewId = travelImages.texture(preview);
                    if (previewId != null) {
                        GuiImageAssetLoader.drawFitted(graphics, previewId,
                                x + inset, y + inset, Math.max(1, width - inset * 2),
                                Math.max(1, height - inset * 2),
                                travelImages.size(preview), false, 0, 0, 0, 0, "cover",
                                mediaScale(context.renderProfile()));
                    }
                    break;
                }
                int inset = clamp(integer(element, "mediaInset", 10), 0,
                        Math.max(0, Math.min(width, height) / 3));
                int viewportX = x + inset;
                int viewportY = y + inset;
                int viewportWidth = Math.max(1, width - inset * 2);
                int viewportHeight = Math.max(1, height - inset * 2);
                graphics.method_25294(viewportX, viewportY, viewportX + viewportWidth,
                        viewportY + viewportHeight,
                        color(element, "viewportColor", 0xFF0B1016));
                // The frame is this percentage of the viewport, clamped to 16..100, and centred. A
                // 100 px viewport at the default 72 gives a 72 px frame offset by 14.
                int frameScale = clamp(integer(element, "itemViewportPercent", 72), 16, 100);
                int frameWidth = Math.max(1, Math.round(
                        viewportWidth * (frameScale / 100.0F)));
                int frameHeight = Math.max(1, Math.round(
                        viewportHeight * (frameScale / 100.0F)));
                int frameX = viewportX + (viewportWidth - frameWidth) / 2;
                int frameY = viewportY + (viewportHeight - frameHeight) / 2;
                // The two decorative rectangles use offsets of 3 to 5 px, so frames smaller than 8
                // px in either direction skip them.
                if (frameWidth >= 8 && frameHeight >= 8) {
                    graphics.method_25294(frameX + 3, frameY + Math.max(3, frameHeight * 2 / 3),
                            frameX + frameWidth - 3, frameY + frameHeight - 3,
                            0xFF314A3B);
                    graphics.method_25294(frameX + Math.max(3, frameWidth / 5),
                            frameY + Math.max(3, frameHeight / 5),
                            frameX + Math.max(5, frameWidth / 5 + frameWidth / 6),
                            frameY + Math.max(5, frameHeight / 5 + frameHeight / 6),
                            0xFF8DB7FF);
                }
                graphics.method_49601(viewportX, viewportY, viewportWidth, viewportHeight,
                        0xFF607D9F);
            }
            // Both buttons draw their text centred. The text comes from the element's "text" key
            // or from the given translation key.
            case "teleporter_action_button" -> centered(graphics, font,
                    sourceText(element, "text", "screen.dochi.teleporter_runtime.travel"),
                    x, y, width, height, color(element, "textColor", 0xFFF1F5F9));
            case "teleporter_close_button" -> centered(graphics, font,
                    sourceText(element, "text", "screen.dochi.teleporter_runtime.close"),
                    x, y, width, height, color(element, "textColor", 0xFFF1F5F9));
            default -> {
            }
        }
    }

    /**
     * Uses the sprite policy's coordinate scale, or 1.0 when the profile or its policy is null.
     */
    private static double mediaScale(net.pelrevel.dce.core.layout.UiRenderProfile profile) {
        return profile != null && profile.spritePolicy() != null
                ? profile.spritePolicy().coordinateScale() : 1.0D;
    }

    /**
     * Newlines become spaces, so the text is drawn as a single control line.
     */
    private static void centered(class_332 graphics, class_327 font, String text, int x, int y,
            int width, int height, int color) {
        EditorLabelUi.drawControl(graphics, font,
                DochiGameEditorText.literal(text.replace("\n", " ")),
                x, y, width, height, 6, true, color, false);
    }

    /**
     * Centres a 9 px line vertically, then draws it in a 13 px box that starts 2 px higher. For a
     * height of 20: (20-9)/2 + 1 = 6, so the box top is y + 4.
     */
    private static void searchLabel(class_332 graphics, class_327 font, String text,
            int x, int y, int width, int height, int color) {
        // 9 is the font line height
        y += Math.max(0, (height - 9) / 2) + 1;
        EditorLabelUi.drawControl(graphics, font, DochiGameEditorText.literal(text),
                x + 6, y - 2, Math.max(1, width - 12), 9 + 4,
                0, false, color, false);
    }

    private static void textName(class_332 graphics, class_327 font, String text,
            int x, int y, int width, int height, int color) {
        EditorLabelUi.drawControl(graphics, font, DochiGameEditorText.literal(text), x, y, width, height, 4,
                false, color, false);
    }

    /**
     * Ignores its y parameter. The viewport runs from 3 px below the active box's top to 3 px
     * above its bottom, and the key list is built from x and the box top.
     */
    private static void text(class_332 graphics, class_327 font, String text, int x, int y,
            int color, int width) {
        int viewportTop = activeContext.y() + 3;
        int viewportHeight = Math.max(1, activeContext.height() - 6);
        GuiComponentLabelViewport.draw(graphics, font, List.of(
                "teleporter-text", x, activeContext.y()), text, x, viewportTop,
                Math.max(1, width), viewportHeight, color, 1.0F, false,
                activeContext.renderProfile());
    }

    /**
     * Draws nothing when the content fits. For a 100 px box the track is 96. With visible 3 of 10,
     * the thumb is round(96 * 0.3) = 29 (at least the minimum thumb). At offset 2 it sits round(67
     * * 2/7) = 19 px down the track.
     */
    private static void previewScrollbar(class_332 graphics, JsonObject element,
            int x, int y, int width, int height, int content, int visible,
            int offset, net.pelrevel.dce.core.layout.UiRenderProfile renderProfile) {
        if (content <= visible) {
            return;
        }
        // Both clamps keep the bar and its right inset inside the box width.
        int scrollbarWidth = clamp(integer(element, "scrollbarWidth", 4), 1,
                Math.max(1, width));
        int scrollbarInset = clamp(integer(element, "scrollbarRightInset", 2), 0,
                Math.max(0, width - scrollbarWidth));
        int trackHeight = Math.max(1, height - 4);
        int minimumThumb = clamp(integer(element, "scrollbarMinThumbHeight", 14),
                1, trackHeight);
        int thumbHeight = Math.min(trackHeight,
                Math.max(minimumThumb, Math.round(
                        trackHeight * ((float) visible / content))));
        int thumbY = y + 2 + Math.round(
                (trackHeight - thumbHeight) * ((float) offset
                        / Math.max(1, content - visible)));
        int scrollbarX = x + width - scrollbarWidth - scrollbarInset;
        // When the skin draws the scrollbar, the plain track and thumb below are skipped.
        if (DrmUiSkinRenderer.drawScrollbar(graphics, renderProfile, scrollbarX,
                y + 2, scrollbarWidth, trackHeight, thumbY, thumbHeight, true, false)) {
            return;
        }
        graphics.method_25294(scrollbarX, y + 2, scrollbarX + scrollbarWidth, y + height - 2,
                color(element, "scrollbarTrackColor", 0xFF111820));
        graphics.method_25294(scrollbarX, thumbY, scrollbarX + scrollbarWidth,
                thumbY + thumbHeight, color(element, "scrollbarThumbColor", 0xFF6FA8FF));
    }

    /**
     * A non-blank element value wins. It is translated when "<key>TranslationKey" says so, or, if
     * that flag is absent, when the value looks like a translation key. Otherwise the fallback key
     * is translated.
     */
    private static String sourceText(JsonObject element, String key, String translationKey) {
        String source = string(element, key, "");
        if (!source.isBlank()) {
            return DochiGameEditorText.translateIfKey(source,
                    bool(element, key + "TranslationKey",
                            DochiGameEditorText.looksLikeTranslationKey(source)));
        }
        return class_1074.method_4662(translationKey, new Object[0]);
    }

    /**
     * Accepts "RRGGBB" with or without a leading '#' and forces full alpha, so "#1A2B3C" gives
     * 0xFF1A2B3C. Any other length, or text that does not parse, returns the fallback.
     */
    private static int color(JsonObject object, String key, int fallback) {
        String value = string(object, key, "").trim();
        if (value.startsWith("#")) {
            value = value.substring(1);
        }
        try {
            return value.length() == 6
                    ? 0xFF000000 | Integer.parseInt(value, 16) : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Replaces the colour's alpha with a 0..100 percentage scaled to 0..255. 100 gives 255, and
     * values outside the range are clamped first.
     */
    private static int withOpacity(int color, int opacity) {
        return (color & 0x00FFFFFF)
                | (Math.round(clamp(opacity, 0, 100) * 2.55F) << 24);
    }

    /**
     * A missing key, a JSON null or a null object returns the fallback, and so does any value
     * whose conversion throws.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Same rules as integer(): any absent, null or failing value yields the fallback.
     */
    private static boolean bool(JsonObject object, String key, boolean fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull()
                    ? fallback : value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Same rules as integer(); callers pass "" and then test for blank text.
     */
    private static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement value = object == null ? null : object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * If min exceeds max the result is min, which is why callers wrap their upper bounds in
     * Math.max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
