/*
 * Supplies preview drawing for the quest journal's GUI components in the GUI editor. register adds
 * one preview callback per component ID under "quest_journal", and each callback sends the
 * component type to render. render draws localized sample text, sample objective rows and a grid
 * of filter tabs inside the element's box. All sizes, gaps and colors come from the element's JSON
 * through helpers that fall back to defaults on missing or malformed values, and numeric values
 * are clamped to fixed ranges.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.pelrevel.dce.core.quest.QuestJournalUiProfile;
import net.pelrevel.dce.core.quest.QuestJournalViewModel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;

@Environment(EnvType.CLIENT)
final class QuestJournalGuiComponentRenderers {
    /**
     * Twelve component IDs; each one gets its own preview callback, and render switches on the
     * same strings.
     */
    private static final List<String> COMPONENTS = List.of(
        "quest_tabs", "quest_search", "quest_list", "quest_title", "quest_description",
        "quest_objectives", "quest_rewards", "quest_track_button", "quest_accept_button",
        "quest_abandon_button", "quest_refresh_button", "quest_close_button"
    );
    private static final GuiImageAssetLoader IMAGE_LOADER =
        new GuiImageAssetLoader("quest_journal_preview");
    private static final QuestObjectiveTargetRenderer TARGET_RENDERER =
        new QuestObjectiveTargetRenderer();
    /**
     * Guarded by the synchronized register method so that repeated calls add the callbacks only
     * once.
     */
    private static boolean registered;

    private QuestJournalGuiComponentRenderers() {
    }

    static synchronized void register() {
        if (registered) return;
        registered = true;
        for (String id : COMPONENTS) {
            GuiComponentClientRegistry.registerPreview(
                id,
                "quest_journal",
                context -> render(id, context)
            );
        }
    }

    /**
     * The font is fetched from the client instance on every call rather than from the context, and
     * the element's box comes from the context.
     */
    private static void render(String type, GuiComponentRenderContext context) {
        GuiGraphics graphics = context.graphics();
        Font font = Minecraft.getInstance().font;
        JsonObject element = context.element();
        int x = context.x(), y = context.y(), w = context.width(), h = context.height();
        switch (type) {
            case "quest_tabs" -> renderFilters(
                graphics, font, element, x, y, w, h, context.renderProfile()
            );
            // Vertically centers an 8-pixel line, but at least 2 pixels down; for h = 20, the text
            // sits at y + 6.
            case "quest_search" -> text(
                graphics,
                font,
                I18n.get("screen.dochi.quest_journal.search"),
                x + 7,
                y + Math.max(2, (h - 8) / 2),
                color(element, "placeholderColor", 0xff8d96a5),
                w - 14
            );
            case "quest_list" -> renderList(
                graphics, font, element, x, y, w, h, context.renderProfile()
            );
            // Two paragraphs, a sample title and the active state label, drawn with the element's
            // own text settings and render profile.
            case "quest_title" -> GuiComponentLabelViewport.drawParagraphs(
                graphics,
                font,
                element,
                List.of(
                    DochiGameEditorText.literal(
                        I18n.get("dochi.gui_maker.preview.quest_title")
                    ),
                    DochiGameEditorText.literal(
                        I18n.get("screen.dochi.quest_journal.state.active")
                    )
                ),
                x + 8,
                y + 7,
                w - 16,
                h - 12,
                color(element, "textColor", 0xfff3f5f8),
                1f,
                false,
                context.renderProfile()
            );
            case "quest_description" -> wrapped(
                graphics,
                font,
                I18n.get("dochi.gui_maker.preview.quest_description"),
                x + 8,
                y + 7,
                w - 16,
                h - 12,
                color(element, "textColor", 0xffcdd3dc)
            );
            // Objectives and filters have their own layout helpers because they draw target boxes
            // and icons, not just text.
            case "quest_objectives" -> renderObjectives(graphics, font, element, x, y, w, h);
            case "quest_rewards" -> GuiComponentLabelViewport.drawParagraphs(
                graphics,
                font,
                element,
                List.of(
                    DochiGameEditorText.literal(
                        I18n.get("screen.dochi.quest_journal.rewards")
                    ),
                    DochiGameEditorText.literal(
                        "+ " + I18n.get("dochi.gui_maker.preview.quest_reward")
                    )
                ),
                x + 8,
                y + 7,
                w - 16,
                h - 12,
                color(element, "textColor", 0xffcdd3dc),
                1f,
                false,
                context.renderProfile()
            );
            case "quest_track_button" -> centered(
                graphics, font, I18n.get("screen.dochi.quest_journal.track"),
                x, y, w, h, color(element, "textColor", 0xfff2f4f7)
            );
            case "quest_accept_button" -> centered(
                graphics, font, I18n.get("screen.dochi.quest_journal.accept"),
                x, y, w, h, color(element, "textColor", 0xfff2f4f7)
            );
            case "quest_abandon_button" -> centered(
                graphics, font, I18n.get("screen.dochi.quest_journal.abandon"),
                x, y, w, h, color(element, "textColor", 0xfff2f4f7)
            );
            case "quest_refresh_button" -> centered(
                graphics, font, I18n.get("screen.dochi.quest_journal.refresh"),
                x, y, w, h, color(element, "textColor", 0xfff2f4f7)
            );
            case "quest_close_button" -> centered(
                graphics, font, I18n.get("screen.dochi.quest_journal.close"),
                x, y, w, h, color(element, "textColor", 0xfff2f4f7)
            );
            // Any type not listed draws nothing.
            default -> {
            }
        }
    }

    private static void renderObjectives(
        GuiGraphics graphics,
        Font font,
        JsonObject element,
        int x,
        int y,
        int w,
        int h
    ) {
        text(
            graphics,
            font,
            I18n.get("screen.dochi.quest_journal.objectives"),
            x + 8,
            y + 7,
            color(element, "headingColor", 0xffe7c979),
            w - 16
        );
        // Each setting is clamped so that extreme JSON values cannot collapse or blow up the
        // layout; rows are 24 to 80 pixels tall.
        int rowHeight = clamp(integer(element, "targetRowHeight", 34), 24, 80);
        int rowGap = clamp(integer(element, "rowGap", 2), 0, 12);
        // The target box is kept 4 pixels shorter than the row; with the defaults 34 and 30 it is
        // min(30, 30) = 30, and with a row height of 24 it shrinks to 20.
        int targetSize = Math.min(
            rowHeight - 4,
            clamp(integer(element, "targetRenderSize", 30), 16, 64)
        );
        int gap = clamp(integer(element, "targetTextGap", 6), 0, 20);
        int rowX = x + 8;
        // Leaves 8 pixels on the left and 10 on the right, but never less than 12 wide.
        int rowWidth = Math.max(12, w - 18);
        int rowY = y + 20;
        // Called once per preview frame, before both sample rows are drawn.
        TARGET_RENDERER.beginFrame();
        renderObjectivePreviewRow(
            graphics,
            font,
            element,
            new QuestJournalViewModel.TargetVisual("entity", "minecraft:zombie"),
            "[ ] " + I18n.get("dochi.gui_maker.preview.quest_objective"),
            rowX,
            rowY,
            rowWidth,
            rowHeight,
            targetSize,
            gap,
            color(element, "textColor", 0xffcdd3dc)
        );
        rowY += rowHeight + rowGap;
        // The second, completed row is drawn only if it fits 3 pixels above the bottom edge. With
        // the defaults it starts at y + 56 and ends at y + 90, so it needs h of at least 93.
        if (rowY + rowHeight <= y + h - 3) {
            renderObjectivePreviewRow(
                graphics,
                font,
                element,
                new QuestJournalViewModel.TargetVisual("item", "minecraft:apple"),
                "[✓] " + I18n.get(
                        "dochi.gui_maker.preview.quest_objective_done"
                    ),
                rowX,
                rowY,
                rowWidth,
                rowHeight,
                targetSize,
                gap,
                color(element, "completeColor", 0xff70cf8c)
            );
        }
    }

    private static void renderObjectivePreviewRow(
        GuiGraphics graphics,
        Font font,
        JsonObject element,
        QuestJournalViewModel.TargetVisual target,
        String label,
        int x,
        int y,
        int width,
        int height,
        int targetSize,
        int gap,
        int textColor
    ) {
        // Centers the target box in the row; if it were taller than the row, it would be pinned to
        // the row's top.
        int targetY = y + Math.max(0, (height - targetSize) / 2);
        graphics.fill(
            x,
            targetY,
            x + targetSize,
            targetY + targetSize,
            color(element, "targetFillColor", 0xff111820)
        );
        graphics.renderOutline(
            x,
            targetY,
            targetSize,
            targetSize,
            color(element, "targetBorderColor", 0xff48515f)
        );
        // Draws inside the 1-pixel border, so the size is reduced by 2 but kept at least 1.
        TARGET_RENDERER.render(
            graphics,
            target,
            x + 1,
            targetY + 1,
            Math.max(1, targetSize - 2),
            Math.max(1, targetSize - 2),
            -1,
            -1
        );
        // Text begins after the target box and gap, and its width is what is left of the row. The
        // viewport key includes the row position, so the two rows are kept apart.
        int textX = x + targetSize + gap;
        GuiComponentLabelViewport.draw(
            graphics,
            font,
            "quest-objective:" + x + ":" + y,
            label,
            textX,
            y + 2,
            Math.max(1, width - (textX - x)),
            Math.max(1, height - 4),
            textColor,
            1f,
            false,
            null
        );
    }

    private static void renderFilters(
        GuiGraphics graphics,
        Font font,
        JsonObject element,
        int x,
        int y,
        int w,
        int h,
        UiRenderProfile renderProfile
    ) {
        // Lays out QuestJournalUiProfile.FILTERS as a grid that fills the element row by row.
        int padding = clamp(integer(element, "padding", 2), 0, 24);
        int columnGap = clamp(integer(element, "columnGap", 4), 0, 24);
        int rowGap = clamp(integer(element, "rowGap", 4), 0, 24);
        // Never more columns than filters, so no column is left empty on a single row.
        int columns = clamp(
            integer(element, "columns", 3),
            1,
            QuestJournalUiProfile.FILTERS.size()
        );
        // Ceiling division: with 5 filters and 3 columns, rows = (5 + 2) / 3 = 2.
        int rows = (QuestJournalUiProfile.FILTERS.size() + columns - 1) / columns;
        // Example: for w = 200, padding 2, gap 4 and 3 columns, the cell width is (200 - 4 - 8) /
        // 3 = 62. Cells are at least 24 by 16, so on narrow elements the grid can overflow the
        // box.
        int cellW = Math.max(
            24,
            (w - padding * 2 - columnGap * (columns - 1)) / columns
        );
        int cellH = Math.max(
            16,
            (h - padding * 2 - rowGap * (rows - 1)) / rows
        );
        for (int index = 0; index < QuestJournalUiProfile.FILTERS.size(); index++) {
            String filter = QuestJournalUiProfile.FILTERS.get(index);
            // Index 4 with 3 columns falls in column 1 of row 1.
            int cellX = x + padding + (index % columns) * (cellW + columnGap);
            int cellY = y + padding + (index / columns) * (cellH + rowGap);
            // The first filter is always shown as the selected one.
            boolean selected = index == 0;
            int fill = selected
                ? color(element, "activeFillColor", 0xff345a78)
                : color(element, "inactiveFillColor", 0xff1b2531);
            int border = selected
                ? color(element, "activeBorderColor", 0xff8db7ff)
                : color(element, "inactiveBorderColor", 0xff48515f);
            // Uses the render profile's skinned button when it draws one; otherwise a plain fill
            // and outline in the JSON colors.
            if (!DrmUiSkinRenderer.drawButton(
                graphics,
                renderProfile,
                cellX,
                cellY,
                cellW,
                cellH,
                true,
                selected
            )) {
                graphics.fill(cellX, cellY, cellX + cellW, cellY + cellH, fill);
                graphics.renderOutline(cellX, cellY, cellW, cellH, border);
            }
            // The 1-based index is appended, so the first filter reads "<name> (1)".
            String label = I18n.get(
                "screen.dochi.quest_journal.filter." + filter
            ) + " (" + (index + 1) + ")";
            drawFilterContent(
                graphics,
                font,
                element,
                filter,
                label,
                cellX,
                cellY,
                cellW,
                cellH,
                selected
                    ? color(element, "activeTextColor", 0xffffffff)
                    : color(element, "inactiveTextColor", 0xffd8dde8)
            );
        }
    }

    private static void drawFilterContent(
        GuiGraphics graphics,
        Font font,
        JsonObject element,
        String filter,
        String label,
        int x,
        int y,
        int w,
        int h,
        int textColor
    ) {
        // Per-filter keys, for example "<filter>IconMode"; only "image" or "item", in any case,
        // draws an icon.
        String mode = string(element, filter + "IconMode", "none").toLowerCase(Locale.ROOT);
        // Limits the icon by cell height minus 4, by the clamped iconSize and by a third of the
        // cell width; with h = 16 and w = 62 it is min(12, 14, 20) = 12.
        int iconSize = Math.min(
            Math.min(h - 4, clamp(integer(element, "iconSize", 14), 8, 64)),
            Math.max(0, w / 3)
        );
        int gap = clamp(integer(element, "iconGap", 4), 0, 24);
        boolean drawIcon = iconSize > 0 && ("image".equals(mode) || "item".equals(mode));
        int groupW = font.width(label) + (drawIcon ? iconSize + gap : 0);
        // Centers the icon and label together, but never closer than 3 pixels to the cell's left
        // edge, even when the label is too wide.
        int startX = x + Math.max(3, (w - groupW) / 2);
        if (drawIcon) {
            int iconY = y + Math.max(1, (h - iconSize) / 2);
            if ("item".equals(mode)) {
                renderItem(
                    graphics,
                    string(element, filter + "IconItem", ""),
                    startX,
                    iconY,
                    iconSize
                );
            } else {
                renderImage(
                    graphics,
                    string(element, filter + "IconImage", ""),
                    startX,
                    iconY,
                    iconSize,
                    iconSize
                );
            }
            // Moves the label past the icon so the two do not overlap.
            startX += iconSize + gap;
        }
        // Width runs to 3 pixels short of the cell's right edge, and at least 1.
        GuiComponentLabelViewport.draw(
            graphics,
            font,
            "quest-filter:" + filter,
            label,
            startX,
            y + 2,
            Math.max(1, x + w - startX - 3),
            Math.max(1, h - 4),
            textColor,
            1f,
            true,
            null
        );
    }

    private static void renderList(
        GuiGraphics graphics,
        Font font,
        JsonObject element,
        int x,
        int y,
        int w,
        int h,
        UiRenderProfile renderProfile
    ) {
        // Six paragraphs in title and state pairs, sample data for three quests.
        GuiComponentLabelViewport.drawParagraphs(
            graphics,
            font,
            element,
            List.of(
                DochiGameEditorText.literal(
                    "★ " + I18n.get("dochi.gui_maker.preview.quest_title")
                ),
                DochiGameEditorText.literal(
                    I18n.get("screen.dochi.quest_journal.state.active")
                ),
                DochiGameEditorText.literal(
                    I18n.get("dochi.gui_maker.preview.quest_title_two")
                ),
                DochiGameEditorText.literal(
                    I18n.get("screen.dochi.quest_journal.state.available")
                ),
                DochiGameEditorText.literal(
                    I18n.get("dochi.gui_maker.preview.quest_title_three")
                ),
                DochiGameEditorText.literal(
                    I18n.get("screen.dochi.quest_journal.state.completed")
                )
            ),
            x + 8,
            y + 6,
            w - 16,
            h - 12,
            color(element, "textColor", 0xfff1f5f9),
            1f,
            false,
            renderProfile
        );
    }

    /**
     * Each state has a built-in color that the element can override with a "<state>Color" key.
     */
    private static int stateColor(JsonObject element, String state) {
        int fallback = switch (state) {
            case "active" -> 0xffffd067;
            case "available" -> 0xff7fb5ff;
            case "ready" -> 0xff72dc93;
            case "completed" -> 0xff78b8a0;
            case "failed" -> 0xffff7777;
            default -> 0xff8d96a5;
        };
        return color(element, state + "Color", fallback);
    }

    /**
     * A blank asset or a texture that is not loaded draws nothing; the image is fitted inside the
     * box with "contain".
     */
    private static void renderImage(GuiGraphics graphics, String asset, int x, int y, int w, int h) {
        if (asset == null || asset.isBlank()) return;
        ResourceLocation texture = IMAGE_LOADER.texture(asset);
        if (texture != null) {
            GuiImageAssetLoader.drawFitted(
                graphics,
                texture,
                x,
                y,
                w,
                h,
                IMAGE_LOADER.size(asset),
                false,
                0,
                0,
                0,
                0,
                "contain"
            );
        }
    }

    /**
     * A blank ID skips drawing, and any exception while parsing the ID or looking it up is
     * swallowed, so a bad ID just leaves the icon area empty.
     */
    private static void renderItem(GuiGraphics graphics, String itemId, int x, int y, int size) {
        try {
            Item item = itemId == null || itemId.isBlank()
                ? null
                : BuiltInRegistries.ITEM.get(
                    ResourceLocation.parse(itemId.trim())
                );
            if (item != null) {
                ItemRenderUtil.renderScaled(graphics, new ItemStack(item), x, y, size);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Insets the text by 3 pixels horizontally and 2 vertically, keeping both sizes at least 1;
     * the viewport key comes from the position.
     */
    private static void centered(
        GuiGraphics graphics, Font font, String value, int x, int y, int w, int h, int color
    ) {
        GuiComponentLabelViewport.draw(
            graphics,
            font,
            "quest-preview:" + x + ":" + y,
            value,
            x + 3,
            y + 2,
            Math.max(1, w - 6),
            Math.max(1, h - 4),
            color,
            1f,
            true,
            null
        );
    }

    /**
     * A single line with a fixed height of 12 pixels.
     */
    private static void text(
        GuiGraphics graphics,
        Font font,
        String value,
        int x,
        int y,
        int color,
        int width
    ) {
        GuiComponentLabelViewport.draw(
            graphics,
            font,
            "quest-preview:" + x + ":" + y,
            value,
            x,
            y,
            Math.max(1, width),
            12,
            color,
            1f,
            false,
            null
        );
    }

    private static void wrapped(
        GuiGraphics graphics, Font font, String value, int x, int y, int width, int height, int color
    ) {
        GuiComponentLabelViewport.draw(
            graphics,
            font,
            "quest-preview:" + x + ":" + y,
            value,
            x,
            y,
            Math.max(1, width),
            Math.max(1, height),
            color,
            1f,
            false,
            null
        );
    }

    /**
     * Accepts "RRGGBB" with or without a leading "#" and forces full alpha: "#ff8800" gives
     * 0xffff8800. Any other length, including 8-digit ARGB, or a bad digit returns the fallback.
     */
    private static int color(JsonObject object, String key, int fallback) {
        String clean = string(object, key, "").trim();
        if (clean.startsWith("#")) clean = clean.substring(1);
        try { return clean.length() == 6 ? 0xff000000 | Integer.parseInt(clean, 16) : fallback; }
        catch (NumberFormatException ignored) { return fallback; }
    }

    /**
     * A missing key, a JSON null or a value that cannot be read as an int, such as an object or
     * non-numeric text, returns the fallback.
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
     * Same fallback rules as integer; a value that cannot be read as a string, such as an object
     * or array, returns the fallback.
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
     * Assumes min <= max; if not, max wins, because Math.max is applied last.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
