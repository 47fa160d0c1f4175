/*
 * Draws a client-side quest journal from a QuestJournalViewModel snapshot and turns clicks into
 * QuestNetwork requests. On every frame, computeLayout rebuilds the UI profile from the model's
 * gui JSON, scales the authored stage to fit the window and maps each element to a screen Rect.
 * The render methods then draw panels, filter tabs, the grouped quest list and the detail pane
 * from those rects. The list is derived on demand: filtered() applies the state filter and search
 * text and sorts the result, and displayRows() groups it into pack and chapter headers whose
 * measured heights drive both drawing and scroll limits. Rendering records journalHitRows and
 * scrollbar geometry that the mouse handlers read afterwards, so clicks act on the most recent
 * frame. Selection, filter, query, scroll offsets and collapsed groups live on the screen and
 * survive applySnapshot, which swaps the model and re-runs init.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.layout.LayoutImageFit;
import net.pelrevel.dce.core.layout.UiTextureOpacity;
import net.pelrevel.dce.core.quest.QuestJournalUiProfile;
import net.pelrevel.dce.core.quest.QuestJournalViewModel;
import net.pelrevel.dce.core.quest.QuestNetwork;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.minecraft.world.item.Item;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class QuestJournalScreen extends Screen {
    /**
     * Loads authored image assets by path for the stage background, media elements and tab icons;
     * it is cleared in both onClose and removed.
     */
    private final GuiImageAssetLoader imageAssetLoader = new GuiImageAssetLoader("quest_journal_runtime");
    /**
     * Draws objective target visuals; beginFrame is called before the details pane each frame, and
     * its tooltip is drawn last so it sits above the widgets.
     */
    private final QuestObjectiveTargetRenderer objectiveTargetRenderer = new QuestObjectiveTargetRenderer();
    /**
     * Current snapshot; never null after construction, because the constructor substitutes an
     * empty model.
     */
    private QuestJournalViewModel model;
    /**
     * Rebuilt from model.gui() at the start of every layout pass; this initial value only serves
     * calls made before the first layout.
     */
    private QuestJournalUiProfile profile = QuestJournalUiProfile.from(new JsonObject());
    private EditBox searchBox;
    /**
     * Search text, mirrored from the search box so it survives the box being recreated in init.
     */
    private String query = "";
    /**
     * Active state filter id; it is replaced by a FILTERS id when a tab is clicked and starts as
     * "all".
     */
    private String filter = "all";
    /**
     * Id of the selected quest, or empty when nothing is listed; ensureSelection keeps it pointing
     * at a listed quest.
     */
    private String selectedId = "";
    /**
     * Pixel offset of the quest list, clamped to 0..maxDisplayScroll whenever the list is drawn.
     */
    private int scroll;
    /**
     * Label group for text that may overflow its box; it gets the first chance at clicks, drags,
     * releases and wheel events, and beginFrame is called on it before any drawing each frame.
     */
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    /**
     * Scrollbar geometry saved while drawing so handleClick can hit-test it; null until the first
     * frame has drawn the bar.
     */
    private EditorListScrollbar.Geometry journalBar;
    private EditorListScrollbar.Geometry objectiveBar;
    /**
     * Which scrollbar is being dragged: 0 none, 1 the quest list, 2 the objectives list.
     */
    private int draggingCompleteBar;
    /**
     * Offset from the top of the bar's thumb to the press point, so dragging keeps the thumb under
     * the cursor.
     */
    private int completeBarGrab;
    /**
     * Scrollable part of the objectives panel below its heading; the wheel handler tests the
     * pointer against it.
     */
    private Rect objectiveBody = Rect.EMPTY;
    private int objectiveScroll;
    /**
     * Total objective row height of the last drawn quest, without the trailing gap; it limits
     * objectiveScroll.
     */
    private int objectiveContentHeight;
    /**
     * Makes sure the close request is sent at most once, even if onClose runs again.
     */
    private boolean closeSent;
    /**
     * Keys of collapsed pack headers; they persist across snapshots and are ignored while a search
     * is active.
     */
    private final java.util.Set<String> collapsedPacks = new java.util.HashSet<>();
    /**
     * Keys of collapsed chapter headers, formed as the pack key, "|" and the chapter id.
     */
    private final java.util.Set<String> collapsedCategories = new java.util.HashSet<>();
    /**
     * Clickable rows from the last list render, in draw order; only rows that were actually drawn
     * are present.
     */
    private final java.util.List<JournalHitRow> journalHitRows = new java.util.ArrayList<>();

    /**
     * Stage origin and size in screen pixels after scaling and centring.
     */
    private int stageX;
    private int stageY;
    private int stageW;
    private int stageH;
    /**
     * Authored stage size in unscaled units; computeLayout replaces it with the profile's stage
     * size.
     */
    private int layoutSourceW = 800;
    private int layoutSourceH = 450;
    /**
     * Screen pixels per authored unit, kept between 0.25 and 1.
     */
    private double layoutScale = 1.0D;
    /**
     * Screen rectangles of the main panels, recomputed on each layout; Rect.EMPTY when the element
     * is hidden.
     */
    private Rect tabsRect = Rect.EMPTY;
    private Rect searchRect = Rect.EMPTY;
    private Rect listRect = Rect.EMPTY;
    private Rect titleRect = Rect.EMPTY;
    private Rect descriptionRect = Rect.EMPTY;
    private Rect objectivesRect = Rect.EMPTY;
    private Rect rewardsRect = Rect.EMPTY;

    /**
     * Button rectangles; an empty rect makes a button invisible and unclickable, because inside
     * never matches a zero-size rect.
     */
    private Rect trackRect = Rect.EMPTY;
    private Rect acceptRect = Rect.EMPTY;
    private Rect abandonRect = Rect.EMPTY;
    private Rect refreshRect = Rect.EMPTY;
    private Rect closeRect = Rect.EMPTY;
    /**
     * Resolved profile elements, either authored or a fallback, supplying colours, sizes and
     * sprite sources.
     */
    private QuestJournalUiProfile.Element tabsElement;
    private QuestJournalUiProfile.Element searchElement;
    private QuestJournalUiProfile.Element listElement;
    private QuestJournalUiProfile.Element titleElement;
    private QuestJournalUiProfile.Element descriptionElement;
    private QuestJournalUiProfile.Element objectivesElement;
    private QuestJournalUiProfile.Element rewardsElement;
    private QuestJournalUiProfile.Element trackElement;
    private QuestJournalUiProfile.Element acceptElement;
    private QuestJournalUiProfile.Element abandonElement;
    private QuestJournalUiProfile.Element refreshElement;
    private QuestJournalUiProfile.Element closeElement;
    /**
     * Minimum quest row height and gap between list rows in screen pixels, derived from the list
     * element.
     */
    private int rowHeight = 38;
    private int rowGap = 3;
    /**
     * A null model becomes an empty one with no quests; ensureSelection then picks the first quest
     * that passes the default filter and the empty query.
     */
    QuestJournalScreen(QuestJournalViewModel model) { super(DochiGameEditorText.translatable("screen.dochi.quest_journal.title")); this.model = model == null ? new QuestJournalViewModel("", List.of(), new JsonObject()) : model; ensureSelection(); }
    /**
     * Swaps in a new snapshot while keeping the current selection when that quest still matches;
     * otherwise ensureSelection moves to the first match. clampScroll keeps the list offset inside
     * the new content, and init rebuilds the layout and the search box. A null snapshot is
     * ignored.
     */
    void applySnapshot(QuestJournalViewModel next) { if (next == null) return; String previous = selectedId; model = next; selectedId = previous; ensureSelection(); clampScroll(); init(); }
    /**
     * Removes every existing widget first, so calling init again on resize or from applySnapshot
     * never leaves a second search box. When the search panel is hidden, no box is created and
     * searchBox stays null. The box is inset 7 by 4 scaled units and kept at least 40 by 10
     * pixels. Its value is restored from query, and each edit stores the text, returns the list to
     * the top and revalidates the selection.
     */
    @Override protected void init() { clearLocalWidgets(); computeLayout(); if (searchRect.empty()) return; int insetX = scaled(7); int insetY = scaled(4); searchBox = new EditBox(font, searchRect.x + insetX, searchRect.y + insetY, Math.max(40, searchRect.width - insetX * 2), Math.max(10, searchRect.height - insetY * 2), DochiGameEditorText.translatable("screen.dochi.quest_journal.search")); searchBox.setMaxLength(96); searchBox.setValue(query); searchBox.setBordered(false); searchBox.setResponder(value -> { query = value == null ? "" : value; scroll = 0; ensureSelection(); }); addRenderableWidget(searchBox); }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { renderJournal(graphics, mouseX, mouseY, partialTick); }
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { /* The backdrop is filled in renderJournalWithTilePolicy. */ }

    private void renderJournal(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderJournalWithTilePolicy(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws back to front: backdrop, stage, panel surfaces, authored media, tabs, list, details,
     * search placeholder, widgets and, last, the objective tooltip so it covers everything.
     * computeLayout runs first because every later step reads the rects it sets.
     */
    private void renderJournalWithTilePolicy(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        computeLayout();
        completeLabels.beginFrame();
        graphics.fill(0, 0, width, height, profile.backdropColor());
        // drawMainSurface reports whether it drew a textured stage; when it did not, a flat panel
        // and the optional background image are drawn instead.
        boolean texturedStage = GuiSpriteComponentSkin.drawMainSurface(graphics, profile.renderProfile().atScale(layoutScale),
                stageX, stageY, stageW, stageH, profile.stageColor());
        if (!texturedStage) {
            panel(graphics, new Rect(stageX, stageY, stageW, stageH), profile.stageColor(), profile.stageBorderColor());
            renderStageBackground(graphics);
        }
        // Each panel uses its element's colours, with the hex values here as defaults when the
        // profile sets none.
        componentPanel(graphics, "quest_tabs", tabsRect, tabsElement.fillColor(0xE61B2531), tabsElement.borderColor(0xFF4B5362));
        componentPanel(graphics, "quest_search", searchRect, searchElement.fillColor(0xFF141B25), searchElement.borderColor(0xFF5A6573));
        componentPanel(graphics, "quest_list", listRect, listElement.fillColor(0xE61B2531), listElement.borderColor(0xFF4B5362));
        componentPanel(graphics, "quest_title", titleRect, titleElement.fillColor(0xE61B2531), titleElement.borderColor(0xFF4B5362));
        componentPanel(graphics, "quest_description", descriptionRect, descriptionElement.fillColor(0xE61B2531), descriptionElement.borderColor(0xFF4B5362));
        componentPanel(graphics, "quest_objectives", objectivesRect, objectivesElement.fillColor(0xE61B2531), objectivesElement.borderColor(0xFF4B5362));
        componentPanel(graphics, "quest_rewards", rewardsRect, rewardsElement.fillColor(0xE61B2531), rewardsElement.borderColor(0xFF4B5362));

        renderAuthoredMedia(graphics);
        renderFilters(graphics, mouseX, mouseY);
        renderList(graphics, mouseX, mouseY);
        // Must come before renderDetails, which draws objective targets through this renderer.
        objectiveTargetRenderer.beginFrame();
        renderDetails(graphics, mouseX, mouseY);
        // The placeholder appears only when the query is blank and the box exists without focus;
        // it is drawn before super.render, which then draws the box itself.
        if (query.isBlank() && searchBox != null && !isFocused(searchBox)) graphics.drawString(font, tr("screen.dochi.quest_journal.search"), searchRect.x + scaled(7), centeredTextY(searchRect), searchElement.color("placeholderColor", 0xFF8D96A5), false);
        // super.render draws the added widgets, which here is at most the search box added in
        // init.
        super.render(graphics, mouseX, mouseY, partialTick);
        objectiveTargetRenderer.renderTooltip(graphics, font, mouseX, mouseY);
    }

    /**
     * Nothing is drawn when no background image is set or its texture cannot be loaded. The crop
     * comes from the profile and stays off unless its "enabled" flag is true; missing or malformed
     * crop numbers read as 0.
     */
    private void renderStageBackground(GuiGraphics graphics) { String image = profile.backgroundImage(); if (image.isBlank()) return; ResourceLocation texture = imageAssetLoader.texture(image); if (texture == null) return; int[] size = imageAssetLoader.size(image); JsonObject crop = profile.backgroundImageCrop(); GuiImageAssetLoader.drawFitted(graphics, texture, stageX, stageY, stageW, stageH, size, bool(crop, "enabled", false), integer(crop, "x", 0), integer(crop, "y", 0), integer(crop, "w", 0), integer(crop, "h", 0), profile.backgroundImageFit(), layoutScale); }

    private void renderAuthoredMedia(GuiGraphics graphics) {
        // Draws visible image and item elements in ascending "z" order (default 0), so a higher z
        // lands on top. Sorting an ordered stream is stable, so equal z keeps the profile's order.
        // Hidden elements yield an empty rect and are skipped.
        profile.elements().stream().filter(QuestJournalUiProfile.Element::visible)
            .filter(element -> "image".equals(element.type()) || "item".equals(element.type()))
            .sorted(java.util.Comparator.comparingInt(element -> element.integer("z", 0)))
            .forEach(element -> {
                Rect rect = screenRect(element);
                if (rect.empty()) return;
                componentPanel(graphics, element.type(), rect, element.fillColor(0), element.borderColor(0));
                if ("item".equals(element.type())) {
                    // Item id comes from "itemId", or else "item". The count comes from
                    // "itemCount", then "count", then 1, and is never below 1. The size comes from
                    // "itemSize", then "itemRenderSize", default 48, and is scaled, so 48 becomes
                    // 24 at scale 0.5.
                    renderItem(graphics,
                        firstNonBlank(element.string("itemId", ""), element.string("item", "")),
                        Math.max(1, element.integer("itemCount", element.integer("count", 1))),
                        rect,
                        scaled(element.integer("itemSize", element.integer("itemRenderSize", 48))));
                } else renderImage(graphics, firstNonBlank(element.string("image", ""), element.string("imagePath", "")), element.source(), rect, element.string("imageFit", "stretch"));
            });
    }

    private void renderFilters(GuiGraphics graphics, int mouseX, int mouseY) {
        // Runs the tab drawing under the tile policy chosen from the profile's sprite policy and
        // the tabs element's source; the other *ForComponentTile wrappers follow the same pattern
        // for their own element.
        GuiImageAssetLoader.withTilePolicy(
            GuiImageAssetLoader.componentTilePolicy(profile.renderProfile().spritePolicy(),
                tabsElement == null ? null : tabsElement.source()),
            () -> renderFiltersForComponentTile(graphics, mouseX, mouseY));
    }

    private void renderFiltersForComponentTile(GuiGraphics graphics, int mouseX, int mouseY) {
        java.util.List<FilterRect> filters = filterRects();
        for (FilterRect slot : filters) {
            // Fill precedence is selected, then hovered, then inactive; the border only
            // distinguishes the selected tab.
            boolean selected = slot.id.equals(filter);
            boolean hovered = inside(mouseX, mouseY, slot.rect);
            int fill = selected
                ? tabsElement.color("activeFillColor", 0xFF345A78)
                : hovered
                    ? tabsElement.color("hoverFillColor", 0xFF2C3B4D)
                    : tabsElement.color("inactiveFillColor", 0xFF1B2531);
            int border = selected
                ? tabsElement.color("activeBorderColor", 0xFF8DB7FF)
                : tabsElement.color("inactiveBorderColor", 0xFF48515F);
            // The skin renderer returns false when it drew nothing, and a flat fill and outline
            // are drawn in its place. The fill's alpha is passed as the texture opacity.
            if (!DrmUiSkinRenderer.drawButton(graphics, profile.renderProfile().atScale(layoutScale),
                slot.rect.x, slot.rect.y, slot.rect.width, slot.rect.height, true, selected || hovered,
                UiTextureOpacity.colorAlpha(fill))) {
                graphics.fill(slot.rect.x, slot.rect.y, slot.rect.right(), slot.rect.bottom(), fill);
                graphics.renderOutline(slot.rect.x, slot.rect.y, slot.rect.width, slot.rect.height, border);
            }
            // The bracketed count is how many quests pass that state filter with an empty query,
            // so tab counts ignore the search text.
            String label = tr("screen.dochi.quest_journal.filter." + slot.id) + " (" + count(slot.id) + ")";
            int textColor = selected
                ? tabsElement.color("activeTextColor", 0xFFFFFFFF)
                : tabsElement.color("inactiveTextColor", 0xFFD8DDE8);
            drawFilterContent(graphics, slot, label, textColor);
        }
    }

    private void drawFilterContent(GuiGraphics graphics, FilterRect slot, String label, int textColor) {
        // Icon mode is read per tab from "<id>IconMode" (for an id "all", the key "allIconMode")
        // and lowercased; only "image" and "item" draw an icon.
        String mode = tabsElement.string(slot.id + "IconMode", "none").toLowerCase(java.util.Locale.ROOT);
        // Icon size is the smallest of the tab height minus 4, the scaled "iconSize" and a third
        // of the tab width. Example at scale 1: a 60 by 20 tab with iconSize 14 gives min(16, 14,
        // 20) = 14.
        int iconSize = Math.min(Math.min(slot.rect.height - scaled(4),
            scaled(tabsElement.integer("iconSize", 14))), Math.max(0, slot.rect.width / 3));
        int gap = scaled(tabsElement.integer("iconGap", 4));
        boolean icon = iconSize > 0 && ("image".equals(mode) || "item".equals(mode));
        // Text width is capped to what is left after the icon, the gap and 6 px of padding. The
        // icon and text are then centred as a group but never start closer than 3 px to the left
        // edge. Example: a 100 px tab, a 40 px label, a 14 px icon and a 4 px gap give a 58 px
        // group and startX = x + 21.
        int textWidth = Math.min(font.width(label),
            Math.max(1, slot.rect.width - (icon ? iconSize + gap : 0) - scaled(6)));
        int groupWidth = textWidth + (icon ? iconSize + gap : 0);
        int startX = slot.rect.x + Math.max(scaled(3), (slot.rect.width - groupWidth) / 2);
        if (icon) {
            Rect iconRect = new Rect(startX, slot.rect.y
                + Math.max(1, (slot.rect.height - iconSize) / 2), iconSize, iconSize);
            if ("item".equals(mode)) {
                renderItem(graphics, tabsElement.string(slot.id + "IconItem", ""), 1, iconRect, iconSize);
            } else {
                renderImage(graphics, tabsElement.string(slot.id + "IconImage", ""),
                    new JsonObject(), iconRect, "contain");
            }
            startX += iconSize + gap;
        }
        // The key "filter:" plus the id lets completeLabels tell the tabs apart; the label box
        // runs from the text start to 3 px before the tab's right edge.
        completeLabels.draw(graphics, font, "filter:" + slot.id, label, startX,
            slot.rect.y + 2, slot.rect.right() - startX - 3, slot.rect.height - 4, textColor,
            false, true, profile.renderProfile().atScale(layoutScale));
    }

    private void renderList(GuiGraphics graphics, int mouseX, int mouseY) {
        GuiImageAssetLoader.withTilePolicy(
            GuiImageAssetLoader.componentTilePolicy(profile.renderProfile().spritePolicy(),
                listElement == null ? null : listElement.source()),
            () -> renderListForComponentTile(graphics, mouseX, mouseY));
    }

    private void renderListForComponentTile(GuiGraphics graphics, int mouseX, int mouseY) {
        // Rows are rebuilt from the model each frame and the hit rows are collected afresh, so
        // clicks act on what was drawn last. The offset is clamped here in case the content
        // shrank.
        java.util.List<DisplayRow> displayRows = displayRows();
        journalHitRows.clear();
        scroll = clamp(scroll, 0, maxDisplayScroll(displayRows));
        if (displayRows.isEmpty()) {
            graphics.drawString(font, tr("screen.dochi.quest_journal.empty"),
                listRect.x + scaled(10), listRect.y + scaled(10), listElement.color("subtextColor", 0xFFA8B0BD), false);
            return;
        }
        // y is the top of the current row in screen space; rows start 3 scaled pixels inside the
        // list and move up by the scroll offset.
        int y = listRect.y + scaled(3) - scroll;
        // Clips row drawing to the list panel; the finally block below ends the clip even if
        // drawing throws.
        GuiPoseScissor.push(graphics, listRect.x, listRect.y, listRect.width, listRect.height);
        try {
            for (int index = 0; index < displayRows.size(); index++) {
                DisplayRow display = displayRows.get(index);
                int displayHeight = displayRowHeight(display);
                // Rows run top to bottom, so the first row starting at or below the list bottom
                // ends the loop; rows wholly above the top are skipped but still advance y.
                if (y >= listRect.bottom()) break;
                if (y + displayHeight <= listRect.y) {
                    y += displayHeight;
                    continue;
                }
                if (display.kind() != DisplayKind.QUEST) {
                    boolean pack = display.kind() == DisplayKind.PACK;
                    boolean collapsed = pack ? collapsedPacks.contains(display.key())
                        : collapsedCategories.contains(display.key());
                    // Packs are inset 5, chapters 13 and quests 21 scaled pixels, which shows the
                    // nesting; each drawn card leaves rowGap empty below it.
                    int inset = scaled(pack ? 5 : 13);
                    Rect rect = new Rect(listRect.x + inset, y,
                        listRect.width - inset - scaled(5), displayHeight - rowGap);
                    // The hover colour replaces the pack or chapter header colour while the
                    // pointer is over the header.
                    int fill = inside(mouseX, mouseY, rect)
                        ? listElement.color("categoryHoverColor", 0xFF253447)
                        : listElement.color(pack ? "packHeaderColor" : "categoryHeaderColor",
                            pack ? 0xFF202D3C : 0xFF1B2735);
                    if (!GuiSpriteComponentSkin.drawListCard(graphics,
                        profile.renderProfile().atScale(layoutScale), rect.x, rect.y,
                        rect.width, rect.height, false, inside(mouseX, mouseY, rect))) {
                        graphics.fill(rect.x, rect.y, rect.right(), rect.bottom(), fill);
                    }
                    // The arrow shows whether the group is collapsed; displayRowHeight measures
                    // with the open arrow in both states.
                    String arrow = collapsed ? "▶" : "▼";
                    String label = arrow + "  " + display.title() + " (" + display.count() + ")";
                    EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(label),
                        rect.x + scaled(5), rect.y + 4,
                        Math.max(1, rect.width - scaled(12)),
                        listElement.color(pack ? "packTextColor" : "categoryTextColor",
                            pack ? 0xFF9DC5FF : 0xFFE7C979),
                        false);
                    // Header hit rows carry the group key and an empty quest id; handleClick
                    // toggles the key in the matching collapsed set.
                    journalHitRows.add(new JournalHitRow(rect, display.kind(), display.key(), ""));
                    y += displayHeight;
                    continue;
                }
                QuestJournalViewModel.Entry entry = display.entry();
                Rect rect = new Rect(listRect.x + scaled(21), y, listRect.width - scaled(26),
                    displayHeight - rowGap);
                // Quest rows use fill precedence selected, hovered, then plain; a 3 px stripe on
                // the left takes the quest state's colour.
                boolean selected = entry.id().equals(selectedId);
                int fill = selected ? listElement.color("selectedColor", 0xFF345A78)
                    : inside(mouseX, mouseY, rect) ? listElement.color("hoverColor", 0xFF2B3B50)
                        : listElement.color("rowFillColor", 0xFF18202B);
                boolean hovered = inside(mouseX, mouseY, rect);
                if (!GuiSpriteComponentSkin.drawListCard(graphics,
                    profile.renderProfile().atScale(layoutScale), rect.x, rect.y,
                    rect.width, rect.height, selected, hovered)) {
                    graphics.fill(rect.x, rect.y, rect.right(), rect.bottom(), fill);
                }
                int stateColor = stateColor(entry.state());
                graphics.fill(rect.x, rect.y, rect.x + scaled(3), rect.bottom(),
                    stateColor);
                int textX = rect.x + scaled(9);
                int maxWidth = Math.max(12, rect.width - scaled(18));
                // Tracked quests get a star before the title; the title and state label then shift
                // right and narrow by the star's width plus 2, never below 12.
                if (entry.tracked()) {
                    String marker = "★";
                    graphics.drawString(font, marker, textX, rect.y + scaled(6),
                        listElement.color("trackedColor", 0xFFA7FF70), false);
                    int markerWidth = font.width(marker) + scaled(2);
                    textX += markerWidth;
                    maxWidth = Math.max(12, maxWidth - markerWidth);
                }
                // The title height is measured at the same width, so the state label sits 3 px
                // under a title that wraps to several lines.
                int titleHeight = EditorLabelUi.height(font,
                    DochiGameEditorText.literal(displayTitle(entry)), maxWidth);
                EditorLabelUi.draw(graphics, font,
                    DochiGameEditorText.literal(displayTitle(entry)), textX,
                    rect.y + scaled(6), maxWidth, listElement.color("textColor", 0xFFF1F5F9), false);
                EditorLabelUi.draw(graphics, font,
                    DochiGameEditorText.literal(stateLabel(entry.state())), textX,
                    rect.y + scaled(6) + titleHeight + 3, maxWidth, stateColor, false);
                // Quest hit rows keep the quest id so that a click selects the quest.
                journalHitRows.add(new JournalHitRow(rect, DisplayKind.QUEST, "", entry.id()));
                y += displayHeight;
            }
        } finally {
            graphics.flush();
            graphics.disableScissor();
        }
        int maxScroll = maxDisplayScroll(displayRows);
        renderListScrollbar(graphics, displayRows.size(), Math.max(1, displayRows.size() - maxScroll));
    }

    /**
     * Height of one list row, including rowGap, found by wrapping the label at the list width
     * minus 64 scaled pixels. Quest rows stack the title and state label plus 14 px and are at
     * least rowHeight; header rows are the title plus 10 and at least 21 scaled. Example at scale
     * 1 with the defaults and labels that each measure 9: a quest gets max(38, 32) + 3 = 41.
     */
    private int displayRowHeight(DisplayRow row) {
        int width = Math.max(1, listRect.width - scaled(64));
        String label = row.kind() == DisplayKind.QUEST ? displayTitle(row.entry())
            : "▼  " + row.title() + " (" + row.count() + ")";
        int title = EditorLabelUi.height(font, DochiGameEditorText.literal(label), width);
        int h = row.kind() == DisplayKind.QUEST
            ? title + EditorLabelUi.height(font,
                    DochiGameEditorText.literal(stateLabel(row.entry().state())), width) + scaled(14)
            : title + scaled(10);
        return Math.max(row.kind() == DisplayKind.QUEST ? rowHeight : scaled(21), h) + rowGap;
    }

    /**
     * Largest useful list offset: the sum of row heights minus the visible height, which is the
     * list height less 5 scaled pixels. Example: ten 41 px rows in a 286 px list give 410 - 281 =
     * 129; content that fits gives 0.
     */
    private int maxDisplayScroll(java.util.List<DisplayRow> rows) {
        int total = rows.stream().mapToInt(this::displayRowHeight).sum();
        return Math.max(0, total - Math.max(1, listRect.height - scaled(5)));
    }

    private void renderListScrollbar(GuiGraphics graphics, int total, int visible) {
        GuiImageAssetLoader.withTilePolicy(
            GuiImageAssetLoader.componentTilePolicy(profile.renderProfile().spritePolicy(),
                listElement == null ? null : listElement.source()),
            () -> renderListScrollbarForComponentTile(graphics, total, visible));
    }

    private void renderListScrollbarForComponentTile(GuiGraphics graphics, int total, int visible) {
        // Content and viewport heights match maxDisplayScroll, so the thumb's range agrees with
        // the scroll clamp. The geometry is kept in journalBar for hit testing, and the bar is
        // drawn active while mode 1 is being dragged.
        int content = displayRows().stream().mapToInt(this::displayRowHeight).sum();
        journalBar = EditorListScrollbar.of(listRect.x, listRect.y, listRect.width,
            listRect.height, content, Math.max(1, listRect.height - scaled(5)), scroll);
        EditorListScrollbar.draw(graphics, journalBar, draggingCompleteBar == 1);
    }

    private void renderDetails(GuiGraphics graphics, int mouseX, int mouseY) {
        GuiImageAssetLoader.withTilePolicy(
            GuiImageAssetLoader.componentTilePolicy(profile.renderProfile().spritePolicy(),
                descriptionElement == null ? null : descriptionElement.source()),
            () -> renderDetailsForComponentTile(graphics, mouseX, mouseY));
    }

    private void renderDetailsForComponentTile(GuiGraphics graphics, int mouseX, int mouseY) {
        // selected() returns null when no quest is selected or the selection no longer passes the
        // filter and query. In that case only a prompt and the refresh and close buttons are
        // shown, and objective scrolling is zeroed.
        QuestJournalViewModel.Entry entry = selected();
        if (entry == null) {
            objectiveContentHeight = 0; objectiveScroll = 0;
            if (!titleRect.empty()) graphics.drawString(font, tr("screen.dochi.quest_journal.select"),
                titleRect.x + scaled(8), centeredTextY(titleRect), titleElement.color("subtextColor", 0xFFA8B0BD), false);
            drawButton(graphics, refreshRect, refreshElement, tr("screen.dochi.quest_journal.refresh"), mouseX, mouseY, true);
            drawButton(graphics, closeRect, closeElement, tr("screen.dochi.quest_journal.close"), mouseX, mouseY, true);
            return;
        }
        int inset = scaled(8);
        // The title panel shows the quest title and a breadcrumb of pack, chapter and state as two
        // paragraphs.
        if (!titleRect.empty()) completeLabels.drawParagraphs(graphics, font, "title", java.util.List.of(DochiGameEditorText.literal(displayTitle(entry)), DochiGameEditorText.literal(detailBreadcrumb(entry))), titleRect.x + inset, titleRect.y + scaled(7), titleRect.width - inset * 2, titleRect.height - scaled(12), titleElement.color("textColor", 0xFFF3F5F8), false, false, profile.renderProfile().atScale(layoutScale), 1.0F);
        String sourceDescription = entry.description();
        // The description may be a translation key; resolvedStyles gets the source and resolved
        // lengths and whether translation changed the text, so style ranges authored for the raw
        // text can be fitted to what is shown.
        String resolvedDescription = localized(sourceDescription);
        java.util.List<RichTextStyleSupport.Style> resolvedDescriptionStyles =
            RichTextStyleSupport.resolvedStyles(
                entry.descriptionStyles(), sourceDescription.length(), resolvedDescription.length(),
                !sourceDescription.equals(resolvedDescription));
        java.util.List<net.minecraft.network.chat.Component> description = new java.util.ArrayList<>();
        description.add(RichTextDrawSupport.component(resolvedDescription, resolvedDescriptionStyles,
            descriptionElement.color("textColor", 0xFFCDD3DC)));
        // Quests whose source is missing get an extra notice paragraph under the description.
        if (entry.sourceMissing()) description.add(DochiGameEditorText.literal(tr("screen.dochi.quest_journal.source_missing")));
        // Centre or right alignment comes from the quest; any other value is drawn left-aligned.
        completeLabels.drawAligned(graphics, font, "description", description,
            descriptionRect.x + inset, descriptionRect.y + scaled(7), descriptionRect.width - inset * 2,
            descriptionRect.height - scaled(12), descriptionElement.color("textColor", 0xFFCDD3DC),
            entry.descriptionAlignment() == TextBoxAlignment.CENTER,
            entry.descriptionAlignment() == TextBoxAlignment.RIGHT,
            profile.renderProfile().atScale(layoutScale), 1.0F);
        renderObjectives(graphics, entry, mouseX, mouseY);

        java.util.List<net.minecraft.network.chat.Component> rewards = new java.util.ArrayList<>();
        rewards.add(DochiGameEditorText.literal(tr("screen.dochi.quest_journal.rewards")));
        // Each reward line uses the value; when that is blank, it uses the type without the
        // namespace before the first colon. For example, type "mod:coins" with amount 5 becomes "+
        // coins x5".
        for (QuestJournalViewModel.Reward reward : entry.rewards()) rewards.add(DochiGameEditorText.literal("+ " + (reward.value().isBlank() ? shortType(reward.type()) : reward.value()) + " x" + reward.amount()));
        completeLabels.drawParagraphs(graphics, font, "rewards", rewards, rewardsRect.x + inset, rewardsRect.y + scaled(7), rewardsRect.width - inset * 2, rewardsRect.height - scaled(12), rewardsElement.color("textColor", 0xFFCDD3DC), false, false, profile.renderProfile().atScale(layoutScale), 1.0F);
        // The track button is always enabled; when its element comes from hiddenFallback, it is
        // invisible and draws nothing.
        drawButton(graphics, trackRect, trackElement, entry.tracked() ? tr("screen.dochi.quest_journal.untrack") : tr("screen.dochi.quest_journal.track"), mouseX, mouseY, true);
        boolean accept = entry.canAccept();
        // Available quests show an accept button in the spot the abandon button takes for other
        // states by default. When the quest cannot be accepted and starts through manual
        // acceptance or dialogue, the label points the player to an NPC instead. Either way, the
        // button is disabled unless canAccept is true.
        if ("available".equals(entry.state())) {
            boolean npcOnly = !accept && ("manual_accept".equals(entry.startPolicy())
                || "dialogue".equals(entry.startPolicy()));
            drawButton(graphics, acceptRect, acceptElement,
                tr(npcOnly ? "screen.dochi.quest_journal.accept_via_npc"
                    : "screen.dochi.quest_journal.accept"), mouseX, mouseY,
                accept);
        }
        else drawButton(graphics, abandonRect, abandonElement, tr("screen.dochi.quest_journal.abandon"), mouseX, mouseY, entry.canAbandon());
        drawButton(graphics, refreshRect, refreshElement, tr("screen.dochi.quest_journal.refresh"), mouseX, mouseY, true);
        drawButton(graphics, closeRect, closeElement, tr("screen.dochi.quest_journal.close"), mouseX, mouseY, true);
    }

    private void renderObjectives(GuiGraphics graphics, QuestJournalViewModel.Entry entry,
                                  int mouseX, int mouseY) {
        GuiImageAssetLoader.withTilePolicy(
            GuiImageAssetLoader.componentTilePolicy(profile.renderProfile().spritePolicy(),
                objectivesElement == null ? null : objectivesElement.source()),
            () -> renderObjectivesForComponentTile(graphics, entry, mouseX, mouseY));
    }

    private void renderObjectivesForComponentTile(GuiGraphics graphics,
                                                  QuestJournalViewModel.Entry entry,
                                                  int mouseX, int mouseY) {
        // Without an objectives panel there is nothing to scroll, so the content height and offset
        // are zeroed for the wheel handler.
        if (objectivesRect.empty() || objectivesElement == null) {
            objectiveContentHeight = 0; objectiveScroll = 0; return;
        }
        int inset = scaled(8);
        int headingY = objectivesRect.y + scaled(7);
        int headingHeight = EditorLabelUi.height(font,
            DochiGameEditorText.literal(tr("screen.dochi.quest_journal.objectives")),
            Math.max(1, objectivesRect.width - inset * 2));
        EditorLabelUi.draw(graphics, font,
            DochiGameEditorText.literal(tr("screen.dochi.quest_journal.objectives")),
            objectivesRect.x + inset, headingY, Math.max(1, objectivesRect.width - inset * 2),
            objectivesElement.color("headingColor", 0xFFE7C979), false);
        // The scrollable body starts 4 scaled pixels below the wrapped heading and ends 5 above
        // the panel bottom; its height never goes negative.
        int bodyTop = headingY + headingHeight + scaled(4);
        int bodyBottom = objectivesRect.bottom() - scaled(5);
        int bodyHeight = Math.max(0, bodyBottom - bodyTop);
        // Stored so handleScroll can tell when the wheel is over the objectives.
        objectiveBody = new Rect(objectivesRect.x, bodyTop, objectivesRect.width, bodyHeight);

        // Gap between objective rows, from "rowGap" clamped to 0..12 before scaling; this local
        // hides the list's rowGap field inside this method.
        int rowGap = scaled(clamp(objectivesElement.integer("rowGap", 2), 0, 12));
        int total = 0;
        for (QuestJournalViewModel.Objective objective : entry.objectives()) {
            total += objectiveRowHeight(objective) + rowGap;
        }
        // Content height leaves out the trailing gap. Example: three 20 px rows with a 2 px gap
        // sum to 66, giving 64.
        objectiveContentHeight = Math.max(0, total - (entry.objectives().isEmpty() ? 0 : rowGap));
        // The offset is clamped before the early return, so a quest with less content cannot keep
        // an out-of-range offset.
        objectiveScroll = clamp(objectiveScroll, 0,
            Math.max(0, objectiveContentHeight - bodyHeight));
        if (bodyHeight <= 0) return;

        int scrollbarWidth = scaled(clamp(objectivesElement.integer("scrollbarWidth", 4), 1, 14));
        int scrollbarInset = scaled(clamp(objectivesElement.integer("scrollbarRightInset", 2), 0, 24));
        // Text stops short of the scrollbar: its width, its right inset and 3 more scaled pixels
        // are kept free on the right.
        int contentRight = objectivesRect.right() - inset
            - (scrollbarWidth + scrollbarInset + scaled(3));
        int y = bodyTop - objectiveScroll;
        // Clips rows to the body, one pixel inside the panel's sides.
        graphics.enableScissor(objectivesRect.x + 1, bodyTop, objectivesRect.right() - 1, bodyBottom);
        try {
            for (QuestJournalViewModel.Objective objective : entry.objectives()) {
                int rowHeight = objectiveRowHeight(objective);
                // Only rows that overlap the body are drawn, but y advances for every row, so
                // positions stay consistent with objectiveContentHeight.
                if (y + rowHeight >= bodyTop && y <= bodyBottom) {
                    renderObjectiveRow(graphics, objective, objectivesRect.x + inset, y,
                        Math.max(12, contentRight - objectivesRect.x - inset),
                        rowHeight, mouseX, mouseY);
                }
                y += rowHeight + rowGap;
            }
        } finally {
            graphics.disableScissor();
        }
        renderObjectiveScrollbar(graphics, bodyTop, bodyHeight);
    }

    private void renderObjectiveRow(GuiGraphics graphics, QuestJournalViewModel.Objective objective,
                                    int x, int y, int width, int height, int mouseX, int mouseY) {
        // Colour precedence: unavailable objectives use the blocked colour even when complete,
        // then complete, then the normal text colour.
        int color = !objective.available()
            ? objectivesElement.color("blockedColor", 0xFF737B87)
            : objective.complete()
                ? objectivesElement.color("completeColor", 0xFF70CF8C)
                : objectivesElement.color("textColor", 0xFFCDD3DC);
        // Indent is the depth, capped at 6, times "indentWidth" clamped to 2..20, then scaled;
        // depth 2 with the default 8 indents 16 px at scale 1.
        int indent = scaled(Math.min(6, objective.depth())
            * clamp(objectivesElement.integer("indentWidth", 8), 2, 20));
        String optional = objective.optional()
            ? " (" + tr("screen.dochi.quest_journal.optional") + ")" : "";
        // Group objectives show only their mode and progress, such as "[ALL]  1/3" for an
        // untranslated mode "all", and no target image.
        if (objective.group()) {
            String line = "[" + groupModeLabel(objective.mode()) + "]  " + objective.progress()
                + "/" + objective.required() + optional;
            EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(line),
                x + indent, y + 3, Math.max(1, width - indent), color, false);
            return;
        }

        QuestJournalViewModel.TargetVisual visual = objective.targetVisual();
        int textX = x + indent;
        int textWidth = Math.max(12, width - indent);
        if (visual.present()) {
            // The target box is the smaller of "targetRowHeight" (24..80) minus 2 and
            // "targetRenderSize" (16..64), both scaled; the defaults at scale 1 give min(32, 30) =
            // 30. It is centred vertically and framed by a panel, with the visual drawn one pixel
            // inside.
            int targetSize = Math.min(scaled(clamp(objectivesElement.integer("targetRowHeight", 34),
                24, 80)) - scaled(2),
                scaled(clamp(objectivesElement.integer("targetRenderSize", 30), 16, 64)));
            int targetY = y + Math.max(0, (height - targetSize) / 2);
            int targetFill = objectivesElement.color("targetFillColor", 0x99111820);
            int targetBorder = objectivesElement.color("targetBorderColor", 0xFF48515F);
            panel(graphics, new Rect(textX, targetY, targetSize, targetSize), targetFill, targetBorder);
            objectiveTargetRenderer.render(graphics, visual, textX + 1, targetY + 1,
                Math.max(1, targetSize - 2), Math.max(1, targetSize - 2), mouseX, mouseY);
            // Text moves right past the target plus "targetTextGap" and keeps at least 12 px of
            // width.
            int gap = scaled(clamp(objectivesElement.integer("targetTextGap", 6), 0, 20));
            textX += targetSize + gap;
            textWidth = Math.max(12, width - (textX - x));
        }
        // The marker shows the state: [X] complete, [ ] open, [-] unavailable. Here complete wins
        // over unavailable, unlike the colour choice above.
        String line = (objective.complete() ? "[X] " : objective.available() ? "[ ] " : "[-] ")
            + localized(objective.title()) + "  " + objective.progress() + "/"
            + objective.required() + optional;
        EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(line),
            textX, y + 3, textWidth, color, false);
    }

    /**
     * Height of one objective row. It repeats renderObjectiveRow's text and width rules, so
     * measured heights match the drawn rows. Width starts from the panel less both 8 px insets,
     * the scrollbar space and the indent, and also loses the target box and gap when a target is
     * drawn. The result is the wrapped text height plus 6, at least "targetRowHeight" or
     * "textRowHeight" clamped to 10..80. A null objective counts as 10.
     */
    private int objectiveRowHeight(QuestJournalViewModel.Objective objective) {
        if (objective == null) return 10;
        int indent = scaled(Math.min(6, objective.depth())
            * clamp(objectivesElement.integer("indentWidth", 8), 2, 20));
        int width = Math.max(1, objectivesRect.width - scaled(16)
            - scaled(clamp(objectivesElement.integer("scrollbarWidth", 4), 1, 14))
            - scaled(clamp(objectivesElement.integer("scrollbarRightInset", 2), 0, 24))
            - scaled(3) - indent);
        int minimum = scaled(clamp(objectivesElement.integer(
            objective.targetVisual().present() ? "targetRowHeight" : "textRowHeight",
            objective.targetVisual().present() ? 34 : 12), 10, 80));
        if (!objective.group() && objective.targetVisual().present()) {
            width -= Math.min(scaled(clamp(objectivesElement.integer("targetRowHeight",
                34), 24, 80)) - scaled(2), scaled(clamp(objectivesElement.integer(
                    "targetRenderSize", 30), 16, 64)))
                + scaled(clamp(objectivesElement.integer("targetTextGap", 6), 0, 20));
        }
        String optional = objective.optional()
            ? " (" + tr("screen.dochi.quest_journal.optional") + ")" : "";
        String line = objective.group()
            ? "[" + groupModeLabel(objective.mode()) + "]  " + objective.progress()
                + "/" + objective.required() + optional
            : (objective.complete() ? "[X] " : objective.available() ? "[ ] " : "[-] ")
                + localized(objective.title()) + "  " + objective.progress() + "/"
                + objective.required() + optional;
        return Math.max(minimum, EditorLabelUi.height(font,
            DochiGameEditorText.literal(line), Math.max(1, width)) + 6);
    }

    private void renderObjectiveScrollbar(GuiGraphics graphics, int bodyTop, int bodyHeight) {
        GuiImageAssetLoader.withTilePolicy(
            GuiImageAssetLoader.componentTilePolicy(profile.renderProfile().spritePolicy(),
                objectivesElement == null ? null : objectivesElement.source()),
            () -> renderObjectiveScrollbarForComponentTile(graphics, bodyTop, bodyHeight));
    }

    private void renderObjectiveScrollbarForComponentTile(GuiGraphics graphics, int bodyTop,
                                                          int bodyHeight) {
        // Kept in objectiveBar for hit testing; the bar is drawn active while mode 2 is being
        // dragged.
        objectiveBar = EditorListScrollbar.of(objectivesRect.x, bodyTop, objectivesRect.width,
            bodyHeight, objectiveContentHeight, Math.max(1, bodyHeight), objectiveScroll);
        EditorListScrollbar.draw(graphics, objectiveBar, draggingCompleteBar == 2);
    }

    private void drawButton(GuiGraphics graphics, Rect rect, QuestJournalUiProfile.Element element, String label, int mouseX, int mouseY, boolean enabled) {
        GuiImageAssetLoader.withTilePolicy(
            GuiImageAssetLoader.componentTilePolicy(profile.renderProfile().spritePolicy(),
                element == null ? null : element.source()),
            () -> drawButtonForComponentTile(graphics, rect, element, label, mouseX, mouseY, enabled));
    }

    private void drawButtonForComponentTile(GuiGraphics graphics, Rect rect, QuestJournalUiProfile.Element element, String label, int mouseX, int mouseY, boolean enabled) {
        // Nothing is drawn for a missing, hidden or zero-size button.
        if (rect.empty() || element == null || !element.visible()) return;
        boolean hovered = enabled && inside(mouseX, mouseY, rect);
        // Disabled buttons never show hover. Hover colours fall back to the normal fill and border
        // when the profile leaves them out.
        int fill = !enabled ? element.color("disabledFillColor", 0xFF171A20)
            : hovered ? element.color("hoverFillColor", element.fillColor(0xFF343B45))
                : element.fillColor(0xFF343B45);
        int border = !enabled ? element.color("disabledBorderColor", 0xFF303844)
            : hovered ? element.color("hoverBorderColor", element.borderColor(0xFF677181))
                : element.borderColor(0xFF677181);
        if (!DrmUiSkinRenderer.drawButton(graphics, profile.renderProfile().atScale(layoutScale),
            rect.x, rect.y, rect.width, rect.height, enabled, hovered,
            UiTextureOpacity.colorAlpha(fill))) {
            panel(graphics, rect, fill, border);
        }
        int textColor = enabled ? element.color("textColor", 0xFFF2F4F7)
            : element.color("disabledTextColor", 0xFF777F8E);
        // Rect is a record, so as the label key it compares by position and size.
        completeLabels.draw(graphics, font, rect, label, rect.x + 3, rect.y + 2,
            rect.width - 6, rect.height - 4, textColor, false, true,
            profile.renderProfile().atScale(layoutScale));
    }

    @Override public java.util.List<? extends GuiEventListener> children() { return super.children(); }
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) { return handleClick(mouseX, mouseY, button); }
    /**
     * Handles a press in a fixed priority: overflow labels, scrollbars, tabs, list rows, quest
     * buttons, refresh and close, then the widgets. Returning at the first hit means overlapping
     * areas go to the earlier check.
     */
    private boolean handleClick(double mouseX, double mouseY, int button) {
        if (completeLabels.clicked(mouseX, mouseY, button)) return true;
        if (button == 0) {
            // Pressing a scrollbar starts a drag, records the grab offset and moves the content at
            // once.
            if (journalBar != null && journalBar.visible() && journalBar.contains(mouseX, mouseY)) { draggingCompleteBar = 1; completeBarGrab = journalBar.grabOffset(mouseY); moveCompleteBar(mouseY); return true; }
            if (objectiveBar != null && objectiveBar.visible() && objectiveBar.contains(mouseX, mouseY)) { draggingCompleteBar = 2; completeBarGrab = objectiveBar.grabOffset(mouseY); moveCompleteBar(mouseY); return true; }
        }
        // Only the left button is handled past the label group and scrollbars.
        if (button != 0) return false;
        // A tab click returns the list to the top and revalidates the selection for the new
        // filter.
        for (FilterRect candidate : filterRects()) if (inside(mouseX, mouseY, candidate.rect)) { filter = candidate.id; scroll = 0; ensureSelection(); return true; }
        for (JournalHitRow row : journalHitRows) {
            // The pointer must also be inside the list panel, because rows scrolled partly out of
            // view keep rects that reach past the clip.
            if (!inside(mouseX, mouseY, listRect) || !inside(mouseX, mouseY, row.rect())) continue;
            if (row.kind() == DisplayKind.PACK) {
                // Collapsing or expanding changes the content height, so the list goes back to the
                // top.
                toggleCollapsed(collapsedPacks, row.key());
                scroll = 0;
                clampScroll();
            } else if (row.kind() == DisplayKind.CATEGORY) {
                toggleCollapsed(collapsedCategories, row.key());
                scroll = 0;
                clampScroll();
            } else {
                // A newly selected quest shows its objectives from the top.
                selectedId = row.questId();
                objectiveScroll = 0;
            }
            return true;
        }
        QuestJournalViewModel.Entry selected = selected();
        // Tracking the quest that is already tracked sends an empty id, which untracks it.
        if (selected != null && inside(mouseX, mouseY, trackRect)) { QuestNetwork.trackQuest(selected.tracked() ? "" : selected.id()); return true; }
        // Accept and abandon are ignored unless the quest allows them, as the disabled buttons
        // show.
        if (selected != null && selected.canAccept() && inside(mouseX, mouseY, acceptRect)) { QuestNetwork.acceptQuest(selected.id()); return true; }
        if (selected != null && selected.canAbandon() && inside(mouseX, mouseY, abandonRect)) { QuestNetwork.abandonQuest(selected.id()); return true; }
        if (inside(mouseX, mouseY, refreshRect)) { QuestNetwork.refreshJournal(); return true; }
        if (inside(mouseX, mouseY, closeRect)) { onClose(); return true; }
        // Iterates over a copy so a listener that changes the child list during the click cannot
        // disturb the loop. The clicked listener takes the focus, so the search box receives typing.
        for (GuiEventListener listener : java.util.List.copyOf(super.children())) if (invokeMouse(listener, mouseX, mouseY, button)) { setFocused(listener); return true; }
        return false;
    }
    /**
     * Turns the pointer position into a scroll offset for whichever bar is being dragged, using
     * the grab offset from the press.
     */
    private void moveCompleteBar(double y) {
        if (draggingCompleteBar == 1 && journalBar != null) scroll = EditorListScrollbar.scrollFromMouse(journalBar, y, completeBarGrab);
        else if (draggingCompleteBar == 2 && objectiveBar != null) objectiveScroll = EditorListScrollbar.scrollFromMouse(objectiveBar, y, completeBarGrab);
    }
    /**
     * Drags go to the label group first, then to a running scrollbar drag.
     */
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (completeLabels.dragged(x, y, button)) return true;
        if (button == 0 && draggingCompleteBar != 0) { moveCompleteBar(y); return true; }
        return false;
    }
    /**
     * Every left release ends a scrollbar drag; the event counts as handled if the label group
     * used it or a drag was running.
     */
    @Override public boolean mouseReleased(double x, double y, int button) {
        boolean handled = completeLabels.released(button);
        if (button == 0) { handled |= draggingCompleteBar != 0; draggingCompleteBar = 0; }
        return handled;
    }
    /**
     * Flips membership: remove reports whether the key was there, and only an absent key is added.
     */
    private static void toggleCollapsed(java.util.Set<String> collapsed, String key) {
        if (!collapsed.remove(key)) collapsed.add(key);
    }
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return handleScroll(mouseX, mouseY, scrollY); }
    /**
     * Wheel priority: overflow labels, then the objectives body, then the quest list.
     */
    private boolean handleScroll(double mouseX, double mouseY, double delta) {
        if (completeLabels.wheelOverflow(mouseX, mouseY, delta)) return true;
        if (inside(mouseX, mouseY, objectiveBody)) {
            int bodyHeight = objectiveBody.height;
            int max = Math.max(0, objectiveContentHeight - bodyHeight);
            // One notch moves the objectives by "scrollStep" (8..64, default 18) scaled pixels,
            // and positive delta scrolls up. Returning false when nothing can scroll lets the
            // event pass on. Example: content 100 and body 60 allow offsets 0..40.
            int step = scaled(clamp(objectivesElement == null ? 18
                : objectivesElement.integer("scrollStep", 18), 8, 64));
            objectiveScroll = clamp(objectiveScroll + (delta > 0 ? -step
                : delta < 0 ? step : 0), 0, max);
            return max > 0;
        }
        if (!inside(mouseX, mouseY, listRect)) return false;
        // The list moves 30 unscaled pixels per wheel unit, against delta, so delta 1 moves it up
        // 30; clampScroll keeps it in range.
        scroll += (int) Math.round(-delta * 30);
        clampScroll();
        return true;
    }

    /**
     * The close request is sent only once, guarded by closeSent, and loaded images are cleared;
     * removed() clears them as well.
     */
    @Override public void onClose() { imageAssetLoader.clear(); if (!closeSent) { closeSent = true; QuestNetwork.closeJournal(); } super.onClose(); }
    @Override public void removed() { imageAssetLoader.clear(); super.removed(); }
    /**
     * Recomputes everything positional from the current model and window size. It runs on every
     * frame and in init, so changes to the gui JSON or window size take effect at once.
     */
    private void computeLayout() {
        profile = QuestJournalUiProfile.from(model.gui());
        layoutSourceW = profile.stageWidth();
        layoutSourceH = profile.stageHeight();
        // Fits the authored stage into the window with a 10 pixel margin on each side, never
        // enlarging it and never going below a quarter. Example: a 427 by 240 window and an 800 by
        // 450 stage give min(0.509, 0.489) = 0.489, which makes a 391 by 220 stage at (18, 10).
        layoutScale = Math.min((width - 20d) / layoutSourceW, (height - 20d) / layoutSourceH);
        layoutScale = Math.max(0.25d, Math.min(1d, layoutScale));
        stageW = Math.max(1, (int) Math.round(layoutSourceW * layoutScale));
        stageH = Math.max(1, (int) Math.round(layoutSourceH * layoutScale));
        stageX = (width - stageW) / 2;
        stageY = (height - stageH) / 2;

        // Each element is taken from the profile by id, or from a fallback placed in unscaled
        // stage units.
        tabsElement = profile.element("quest_tabs", fallback("quest_tabs", "quest_tabs", 24, 54, 270, 56));
        searchElement = profile.element("quest_search", fallback("quest_search", "quest_search", 24, 22, 270, 24));
        listElement = profile.element("quest_list", fallback("quest_list", "quest_list", 24, 118, 270, 286));
        titleElement = profile.element("quest_title", fallback("quest_title", "quest_title", 314, 22, 462, 48));
        descriptionElement = profile.element("quest_description", fallback("quest_description", "quest_description", 314, 78, 462, 82));
        objectivesElement = profile.element("quest_objectives", fallback("quest_objectives", "quest_objectives", 314, 168, 462, 124));
        rewardsElement = profile.element("quest_rewards", fallback("quest_rewards", "quest_rewards", 314, 300, 462, 70));
        // The track button's fallback is built invisible, so the button appears only when the
        // profile defines it.
        trackElement = profile.element("quest_track_button", hiddenFallback("quest_track", "quest_track_button", 314, 382, 108, 26));
        acceptElement = profile.element("quest_accept_button", fallback("quest_accept", "quest_accept_button", 314, 382, 148, 26));
        abandonElement = profile.element("quest_abandon_button", fallback("quest_abandon", "quest_abandon_button", 314, 382, 148, 26));
        refreshElement = profile.element("quest_refresh_button", fallback("quest_refresh", "quest_refresh_button", 470, 382, 148, 26));
        closeElement = profile.element("quest_close_button", fallback("quest_close", "quest_close_button", 626, 382, 150, 26));
        tabsRect = screenRect(tabsElement);
        searchRect = screenRect(searchElement);
        listRect = screenRect(listElement);
        titleRect = screenRect(titleElement);
        descriptionRect = screenRect(descriptionElement);
        objectivesRect = screenRect(objectivesElement);
        rewardsRect = screenRect(rewardsElement);
        trackRect = screenRect(trackElement);
        acceptRect = screenRect(acceptElement);
        abandonRect = screenRect(abandonElement);
        refreshRect = screenRect(refreshElement);
        closeRect = screenRect(closeElement);
        // Quest rows are never shorter than 24 scaled pixels; the gap is clamped to 0..16 before
        // scaling.
        rowHeight = Math.max(scaled(24), scaled(listElement.integer("rowHeight", 38)));
        rowGap = scaled(clamp(listElement.integer("rowGap", 3), 0, 16));
    }

    /**
     * Lays out one slot per filter in a grid inside the tabs panel. The requested "columns"
     * (default 2) is reduced, down to one, while a column would be narrower than the longest label
     * plus 12 px. Slots are at least 34 by 18 scaled pixels. Example: with five filters, 2 columns
     * make 3 rows, and index 3 sits at column 1, row 1.
     */
    private java.util.List<FilterRect> filterRects() {
        if (tabsRect.empty()) return java.util.List.of();
        int padding = scaled(clamp(tabsElement.integer("padding", 2), 0, 24));
        int columnGap = scaled(clamp(tabsElement.integer("columnGap", 4), 0, 24));
        int rowGap = scaled(clamp(tabsElement.integer("rowGap", 4), 0, 24));
        int columns = clamp(tabsElement.integer("columns", 2), 1,
            QuestJournalUiProfile.FILTERS.size());
        int longest = 0;
        for (String id : QuestJournalUiProfile.FILTERS) {
            String label = tr("screen.dochi.quest_journal.filter." + id)
                + " (" + count(id) + ")";
            longest = Math.max(longest, font.width(label) + scaled(12));
        }
        while (columns > 1) {
            int naturalWidth = (tabsRect.width - padding * 2 - columnGap * (columns - 1))
                / columns;
            if (naturalWidth >= longest) break;
            columns--;
        }
        int rows = (QuestJournalUiProfile.FILTERS.size() + columns - 1) / columns;
        int width = Math.max(scaled(34), (tabsRect.width - padding * 2 - columnGap * (columns - 1)) / columns);
        int height = Math.max(scaled(18), (tabsRect.height - padding * 2 - rowGap * (rows - 1)) / rows);
        java.util.List<FilterRect> result = new java.util.ArrayList<>();
        for (int index = 0; index < QuestJournalUiProfile.FILTERS.size(); index++) {
            int column = index % columns;
            int row = index / columns;
            result.add(new FilterRect(QuestJournalUiProfile.FILTERS.get(index),
                new Rect(tabsRect.x + padding + column * (width + columnGap),
                    tabsRect.y + padding + row * (height + rowGap), width, height)));
        }
        return result;
    }
    /**
     * Maps an element's stage coordinates to the screen by scaling and offsetting by the stage
     * origin, with sizes at least 1; hidden or missing elements give Rect.EMPTY.
     */
    private Rect screenRect(QuestJournalUiProfile.Element element) { if (element == null || !element.visible()) return Rect.EMPTY; return new Rect(stageX + scaled(element.x()), stageY + scaled(element.y()), Math.max(1, scaled(element.width())), Math.max(1, scaled(element.height()))); }
    /**
     * Counts the quests that pass a state filter with an empty query, for the tab labels.
     */
    private int count(String requestedFilter) { int count = 0; for (QuestJournalViewModel.Entry entry : model.quests()) if (entry.matches("", requestedFilter)) count++; return count; }
    /**
     * Quests passing the current filter and query, sorted by pack order, localized pack title
     * ignoring case, pack id, chapter order, quest order, localized title and finally id as the
     * last tie-break.
     */
    private java.util.List<QuestJournalViewModel.Entry> filtered() {
        java.util.List<QuestJournalViewModel.Entry> out = new java.util.ArrayList<>();
        for (QuestJournalViewModel.Entry entry : model.quests()) {
            if (entryMatches(entry, query, filter)) out.add(entry);
        }
        out.sort(java.util.Comparator
            .comparingInt(QuestJournalViewModel.Entry::packOrder)
            .thenComparing(entry -> localized(entry.packTitle()).toLowerCase(java.util.Locale.ROOT))
            .thenComparing(QuestJournalViewModel.Entry::packId)
            .thenComparingInt(QuestJournalViewModel.Entry::chapterOrder)
            .thenComparingInt(QuestJournalViewModel.Entry::questOrder)
            .thenComparing(entry -> localized(entry.title()).toLowerCase(java.util.Locale.ROOT))
            .thenComparing(QuestJournalViewModel.Entry::id));
        return out;
    }

    /**
     * Builds the visible list: a header for each pack, a header for each chapter inside it, then
     * its quests. LinkedHashMap keeps groups in the sorted order of filtered(), so a pack appears
     * where its first quest falls. Blank pack ids group under "__missing" or "__other", depending
     * on whether the source is missing.
     */
    private java.util.List<DisplayRow> displayRows() {
        java.util.Map<String, java.util.List<QuestJournalViewModel.Entry>> packs = new java.util.LinkedHashMap<>();
        for (QuestJournalViewModel.Entry entry : filtered()) {
            String packKey = entry.packId().isBlank()
                ? (entry.sourceMissing() ? "__missing" : "__other") : entry.packId();
            packs.computeIfAbsent(packKey, ignored -> new java.util.ArrayList<>()).add(entry);
        }
        java.util.List<DisplayRow> out = new java.util.ArrayList<>();
        boolean searching = !query.isBlank();
        for (java.util.Map.Entry<String, java.util.List<QuestJournalViewModel.Entry>> packGroup : packs.entrySet()) {
            // Pack titles come from the group's first quest; header counts include quests hidden
            // by collapsing.
            QuestJournalViewModel.Entry first = packGroup.getValue().get(0);
            String packTitle = first.sourceMissing()
                ? tr("screen.dochi.quest_journal.category.missing_source")
                : first.packTitle().isBlank()
                    ? tr("screen.dochi.quest_journal.category.quest_pack")
                    : localized(first.packTitle());
            out.add(new DisplayRow(DisplayKind.PACK, packGroup.getKey(), packTitle,
                packGroup.getValue().size(), null));
            // While searching, collapsed groups are expanded so that every match shows.
            if (!searching && collapsedPacks.contains(packGroup.getKey())) continue;
            java.util.Map<String, java.util.List<QuestJournalViewModel.Entry>> chapters
                = new java.util.LinkedHashMap<>();
            for (QuestJournalViewModel.Entry entry : packGroup.getValue()) {
                // Chapter keys include the pack key, so the same chapter id in two packs collapses
                // separately; blank chapter ids become "__uncategorized".
                String chapterKey = packGroup.getKey() + "|"
                    + (entry.chapterId().isBlank() ? "__uncategorized" : entry.chapterId());
                chapters.computeIfAbsent(chapterKey, ignored -> new java.util.ArrayList<>()).add(entry);
            }
            for (java.util.Map.Entry<String, java.util.List<QuestJournalViewModel.Entry>> chapterGroup : chapters.entrySet()) {
                QuestJournalViewModel.Entry chapterFirst = chapterGroup.getValue().get(0);
                String chapterTitle = chapterFirst.chapterTitle().isBlank()
                    ? tr("screen.dochi.quest_journal.category.uncategorized")
                    : localized(chapterFirst.chapterTitle());
                out.add(new DisplayRow(DisplayKind.CATEGORY, chapterGroup.getKey(), chapterTitle,
                    chapterGroup.getValue().size(), null));
                if (!searching && collapsedCategories.contains(chapterGroup.getKey())) continue;
                for (QuestJournalViewModel.Entry entry : chapterGroup.getValue()) {
                    out.add(new DisplayRow(DisplayKind.QUEST, entry.id(), displayTitle(entry), 1, entry));
                }
            }
        }
        return out;
    }
    /**
     * Returns the selected quest only while it passes the current filter and query, so the details
     * pane never shows a quest missing from the list.
     */
    private QuestJournalViewModel.Entry selected() { QuestJournalViewModel.Entry selected = model.quest(selectedId); return selected != null && entryMatches(selected, query, filter) ? selected : null; }
    /**
     * Keeps the selection if it is still listed; otherwise selects the first listed quest, or
     * none, and resets the objective offset.
     */
    private void ensureSelection() { java.util.List<QuestJournalViewModel.Entry> entries = filtered(); if (entries.stream().noneMatch(entry -> entry.id().equals(selectedId))) { selectedId = entries.isEmpty() ? "" : entries.get(0).id(); objectiveScroll = 0; } }
    private void clampScroll() { scroll = clamp(scroll, 0, maxDisplayScroll(displayRows())); }
    /**
     * The colour for a state comes from the list element key "<state>Color", such as
     * "activeColor", with built-in defaults for known states and grey for others; a null state
     * reads as empty.
     */
    private int stateColor(String state) {
        String key = (state == null ? "" : state.toLowerCase(java.util.Locale.ROOT)) + "Color";
        int fallback = switch (state == null ? "" : state.toLowerCase(java.util.Locale.ROOT)) {
            case "completed" -> 0xFF78B8A0;
            case "cooldown" -> 0xFFB29AE8;
            case "active" -> 0xFFFFD067;
            case "ready" -> 0xFF72DC93;
            case "available" -> 0xFF7FB5FF;
            case "failed" -> 0xFFFF7777;
            default -> 0xFF8D96A5;
        };
        return listElement == null ? fallback : listElement.color(key, fallback);
    }
    /**
     * Minecraft's I18n returns the key itself when no translation exists; that case is detected
     * here to fall back to the trimmed, lowercased state, or "unknown" for null.
     */
    private static String stateLabel(String state) {
        String clean = state == null ? "unknown" : state.trim().toLowerCase(java.util.Locale.ROOT);
        String key = "screen.dochi.quest_journal.state." + clean;
        String translated = tr(key);
        return key.equals(translated) ? clean : translated;
    }
    /**
     * Joins the pack title, chapter title and state with a dot separator, leaving out blank
     * titles.
     */
    private static String detailBreadcrumb(QuestJournalViewModel.Entry entry) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (!entry.packTitle().isBlank()) parts.add(localized(entry.packTitle()));
        if (!entry.chapterTitle().isBlank()) parts.add(localized(entry.chapterTitle()));
        parts.add(stateLabel(entry.state()));
        return String.join("  ·  ", parts);
    }
    /**
     * Quests with a missing source show a fixed notice instead of their title.
     */
    private static String displayTitle(QuestJournalViewModel.Entry entry) {
        return entry.sourceMissing()
            ? tr("screen.dochi.quest_journal.category.missing_source") : localized(entry.title());
    }
    /**
     * Translates the value only when it looks like a translation key; null becomes empty.
     */
    private static String localized(String value) {
        String raw = value == null ? "" : value;
        return DochiGameEditorText.translateIfKey(raw,
            DochiGameEditorText.looksLikeTranslationKey(raw));
    }

    /**
     * The state filter is applied through entry.matches with an empty query. The search itself is
     * a case-insensitive substring test of the trimmed query against the localized title,
     * description, pack title and chapter title. A blank query matches every quest that passes the
     * filter.
     */
    private static boolean entryMatches(QuestJournalViewModel.Entry entry, String query,
                                    String stateFilter) {
        if (entry == null || !entry.matches("", stateFilter)) return false;
        String needle = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        return needle.isEmpty()
            || localized(entry.title()).toLowerCase(java.util.Locale.ROOT).contains(needle)
            || localized(entry.description()).toLowerCase(java.util.Locale.ROOT).contains(needle)
            || localized(entry.packTitle()).toLowerCase(java.util.Locale.ROOT).contains(needle)
            || localized(entry.chapterTitle()).toLowerCase(java.util.Locale.ROOT)
                .contains(needle);
    }
    /**
     * Untranslated modes fall back to upper case with underscores turned into spaces, so "any_of"
     * becomes "ANY OF"; null counts as "all".
     */
    private static String groupModeLabel(String mode) {
        String clean = mode == null ? "all" : mode.trim().toLowerCase(java.util.Locale.ROOT);
        String key = "screen.dochi.quest_journal.group." + clean;
        String translated = tr(key);
        return key.equals(translated) ? clean.replace('_', ' ').toUpperCase(java.util.Locale.ROOT) : translated;
    }
    private void renderImage(GuiGraphics graphics, String asset, JsonObject source, Rect rect, String fit) {
        GuiImageAssetLoader.withTilePolicy(
            GuiImageAssetLoader.componentTilePolicy(profile.renderProfile().spritePolicy(), source),
            () -> renderImageForComponentTile(graphics, asset, source, rect, fit));
    }

    /**
     * Skips blank assets, empty rects and textures that fail to load. Crop settings come from the
     * element's "imageCrop" object, and the fit name is normalised before drawing.
     */
    private void renderImageForComponentTile(GuiGraphics graphics, String asset, JsonObject source, Rect rect, String fit) {
        if (asset == null || asset.isBlank() || rect.empty()) return;
        ResourceLocation texture = imageAssetLoader.texture(asset);
        if (texture == null) return;
        int[] size = imageAssetLoader.size(asset);
        JsonObject crop = object(source, "imageCrop");
        GuiImageAssetLoader.drawFitted(graphics, texture, rect.x, rect.y, rect.width, rect.height,
            size, bool(crop, "enabled", false), integer(crop, "x", 0), integer(crop, "y", 0),
            integer(crop, "w", 0), integer(crop, "h", 0), LayoutImageFit.normalize(fit),
            layoutScale);
    }

    /**
     * Blank ids draw nothing, and any RuntimeException from parsing, lookup or drawing is
     * swallowed, so a bad id cannot break the frame. The icon is at least 8 pixels, no larger than
     * the rect's shorter side or the requested size, and centred; a 20 by 20 rect with a request
     * of 48 gives 20.
     */
    private void renderItem(GuiGraphics graphics, String itemId, int count, Rect rect,
                            int requestedSize) {
        if (itemId == null || itemId.isBlank() || rect.empty()) return;
        try {
            Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                net.minecraft.resources.ResourceLocation.parse(itemId.trim()));
            if (item == null) return;
            int size = Math.max(8, Math.min(Math.min(rect.width, rect.height), requestedSize));
            ItemRenderUtil.renderScaled(graphics,
                new net.minecraft.world.item.ItemStack(item, Math.max(1, count)),
                rect.x + (rect.width - size) / 2, rect.y + (rect.height - size) / 2, size);
        } catch (RuntimeException ignored) {
        }
    }
    private java.util.List<TextLineRange> wrapStyledRanges(String value, java.util.List<RichTextStyleSupport.Style> styles,
                                                           int maxWidth) {
        String text = value == null ? "" : value;
        if (text.isEmpty()) return java.util.List.of();
        java.util.List<TextLineRange> lines = new java.util.ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            if (text.charAt(start) == '\n') {
                lines.add(new TextLineRange(start, start));
                start++;
                continue;
            }
            int cursor = start;
            int lastBreak = -1;
            while (cursor < text.length() && text.charAt(cursor) != '\n') {
                int next = cursor + Character.charCount(text.codePointAt(cursor));
                if (Character.isWhitespace(text.charAt(cursor))) lastBreak = cursor;
                if (styledRangeWidth(text, start, next, styles) > maxWidth) {
                    int end = lastBreak > start ? lastBreak : Math.max(cursor, next);
                    lines.add(new TextLineRange(start, end));
                    start = lastBreak > start ? lastBreak + 1 : end;
                    break;
                }
                cursor = next;
            }
            if (cursor >= text.length() || text.charAt(cursor) == '\n') {
                lines.add(new TextLineRange(start, cursor));
                start = cursor + (cursor < text.length() ? 1 : 0);
            }
        }
        return java.util.List.copyOf(lines);
    }

    private void drawStyledTextRange(GuiGraphics graphics, String text, int start, int end,
                                     java.util.List<RichTextStyleSupport.Style> styles,
                                     int x, int y, int defaultColor) {
        int segmentStart = start;
        int cursorX = x;
        RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(styles, start);
        for (int offset = start; offset < end; offset += Character.charCount(text.codePointAt(offset))) {
            RichTextStyleSupport.Style next = RichTextStyleSupport.styleAt(styles, offset);
            if (sameTextStyle(active, next)) continue;
            cursorX += drawStyledTextSegment(graphics, text.substring(segmentStart, offset), active,
                cursorX, y, defaultColor);
            segmentStart = offset;
            active = next;
        }
        if (segmentStart < end) drawStyledTextSegment(graphics, text.substring(segmentStart, end),
            active, cursorX, y, defaultColor);
    }

    private int styledRangeWidth(String text, int start, int end,
                                 java.util.List<RichTextStyleSupport.Style> styles) {
        if (start >= end) return 0;
        int width = 0;
        int segmentStart = start;
        RichTextStyleSupport.Style active = RichTextStyleSupport.styleAt(styles, start);
        for (int offset = start; offset < end; offset += Character.charCount(text.codePointAt(offset))) {
            RichTextStyleSupport.Style next = RichTextStyleSupport.styleAt(styles, offset);
            if (sameTextStyle(active, next)) continue;
            width += font.width(LegacyTextFormatting.render(
                textStylePrefix(active) + text.substring(segmentStart, offset)));
            segmentStart = offset;
            active = next;
        }
        return width + font.width(LegacyTextFormatting.render(
            textStylePrefix(active) + text.substring(segmentStart, end)));
    }

    private int drawStyledTextSegment(GuiGraphics graphics, String segment,
                                      RichTextStyleSupport.Style style,
                                      int x, int y, int defaultColor) {
        if (segment == null || segment.isEmpty()) return 0;
        String render = LegacyTextFormatting.render(textStylePrefix(style) + segment);
        int color = RichTextStyleSupport.color(style, defaultColor);
        graphics.drawString(font, render, x, y, color, false);
        int width = font.width(render);
        if (style != null && style.underline()) {
            graphics.fill(x, y + 9, x + width, y + 10, color);
        }
        if (style != null && style.strikethrough()) {
            graphics.fill(x, y + 5, x + width, y + 6, color);
        }
        return width;
    }

    private static boolean sameTextStyle(RichTextStyleSupport.Style left,
                                         RichTextStyleSupport.Style right) {
        return left == right || left != null && right != null
            && left.color().equals(right.color())
            && left.bold() == right.bold()
            && left.italic() == right.italic()
            && left.underline() == right.underline()
            && left.strikethrough() == right.strikethrough();
    }

    private static String textStylePrefix(RichTextStyleSupport.Style style) {
        if (style == null) return "";
        StringBuilder prefix = new StringBuilder();
        if (style.bold()) prefix.append('§').append('l');
        if (style.italic()) prefix.append('§').append('o');
        return prefix.toString();
    }

    /**
     * Vertical position for one line of text about 8 pixels tall, centred in the rect and at least
     * 1 pixel below its top.
     */
    private int centeredTextY(Rect rect) { return rect.y + Math.max(1, (rect.height - 8) / 2); }
    /**
     * Scales authored units to screen pixels with rounding, and non-zero values never come out as
     * 0. Example at scale 0.25: 3 becomes 1 (0.75 rounds up), and 1 becomes 0 after rounding and
     * is then raised to 1.
     */
    private int scaled(int value) { return Math.max(value == 0 ? 0 : 1, (int) Math.round(value * layoutScale)); }
    /**
     * Removes every child widget, iterating over a copy because removal changes the list.
     */
    private void clearLocalWidgets() { for (GuiEventListener child : java.util.List.copyOf(super.children())) removeWidget(child); searchBox = null; }
    private static boolean invokeMouse(GuiEventListener listener, double x, double y, int button) { return listener != null && listener.mouseClicked(x, y, button); }
    private static boolean isFocused(EditBox target) { return target != null && target.isFocused(); }
    /**
     * Draws a surface only when the fill has non-zero alpha, and an outline only when no textured
     * surface was drawn and the border alpha is non-zero.
     */
    private void panel(GuiGraphics graphics, Rect rect, int fill, int border) { if (rect == null || rect.empty()) return; boolean textured = false; if (fill >>> 24 != 0) textured = GuiSpriteComponentSkin.drawComponentSurface(graphics, profile.renderProfile().atScale(layoutScale), "panel", rect.x, rect.y, rect.width, rect.height, fill, false, false); if (border >>> 24 != 0 && !textured) graphics.renderOutline(rect.x, rect.y, rect.width, rect.height, border); }
    /**
     * Looks for the profile element of this type whose screen rect equals the given one and uses
     * its JSON source for the tile policy; when none matches, the source is null.
     */
    private void componentPanel(GuiGraphics graphics, String type, Rect rect, int fill, int border) {
        JsonObject source = profile.elements().stream()
            .filter(element -> element.type().equals(type) && screenRect(element).equals(rect))
            .map(QuestJournalUiProfile.Element::source)
            .findFirst()
            .orElse(null);
        GuiImageAssetLoader.withTilePolicy(
            GuiImageAssetLoader.componentTilePolicy(profile.renderProfile().spritePolicy(), source),
            () -> componentPanelForComponentTile(graphics, type, rect, fill, border));
    }

    /**
     * The border is drawn only when the surface was not textured and the border alpha is non-zero.
     */
    private void componentPanelForComponentTile(GuiGraphics graphics, String type, Rect rect, int fill, int border) {
        if (rect == null || rect.empty()) return;
        boolean textured = GuiSpriteComponentSkin.drawComponentSurface(graphics,
            profile.renderProfile().atScale(layoutScale), type, rect.x, rect.y, rect.width,
            rect.height, fill, false, false);
        if (!textured && border >>> 24 != 0) {
            graphics.renderOutline(rect.x, rect.y, rect.width, rect.height, border);
        }
    }
    /**
     * Missing keys, a null root or a wrong type yield the fallback, or a new empty object here, so
     * crop settings can be read without checks.
     */
    private static JsonObject object(JsonObject root, String key) { JsonElement value = root == null ? null : root.get(key); return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject(); }
    private static int integer(JsonObject root, String key, int fallback) { try { JsonElement value = root == null ? null : root.get(key); return value == null ? fallback : value.getAsInt(); } catch (RuntimeException ignored) { return fallback; } }
    private static boolean bool(JsonObject root, String key, boolean fallback) { try { JsonElement value = root == null ? null : root.get(key); return value == null ? fallback : value.getAsBoolean(); } catch (RuntimeException ignored) { return fallback; } }
    private static QuestJournalUiProfile.Element fallback(String id, String type, int x, int y, int width, int height) { return QuestJournalUiProfile.Element.fallback(id, type, x, y, width, height); }
    /**
     * Builds an element from JSON with visible set to false, so screenRect maps it to Rect.EMPTY
     * unless the profile supplies its own.
     */
    private static QuestJournalUiProfile.Element hiddenFallback(String id, String type, int x, int y, int width, int height) {
        JsonObject source = new JsonObject();
        source.addProperty("id", id);
        source.addProperty("type", type);
        source.addProperty("x", x);
        source.addProperty("y", y);
        source.addProperty("w", width);
        source.addProperty("h", height);
        source.addProperty("visible", false);
        return new QuestJournalUiProfile.Element(source);
    }
    /**
     * Returns the first value that has visible text, trimmed; returns empty when all values are
     * blank or null.
     */
    private static String firstNonBlank(String... values) { if (values != null) for (String value : values) if (value != null && !value.trim().isBlank()) return value.trim(); return ""; }
    private static String shortType(String type) { String value = type == null ? "" : type; int colon = value.indexOf(':'); return colon < 0 ? value : value.substring(colon + 1); }
    private static boolean inside(double x, double y, Rect rect) { return rect != null && inside(x, y, rect.x, rect.y, rect.width, rect.height); }
    /**
     * Edges count as inside, and a zero or negative size never contains a point.
     */
    private static boolean inside(double x, double y, int left, int top, int width, int height) { return width > 0 && height > 0 && x >= left && x <= left + width && y >= top && y <= top + height; }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Looks up a translation with no format arguments.
     */
    private static String tr(String key) { return net.minecraft.client.resources.language.I18n.get(key, new Object[0]); }

    /**
     * One filter tab: its filter id and its screen slot.
     */
    @Environment(EnvType.CLIENT)
    private record FilterRect(String id, Rect rect) { }

    @Environment(EnvType.CLIENT)
    private enum DisplayKind { PACK, CATEGORY, QUEST }

    /**
     * One list row. For headers, key is the collapse key and count is the number of quests in the
     * group; for quests, key is the id, count is 1 and entry is set.
     */
    @Environment(EnvType.CLIENT)
    private record DisplayRow(DisplayKind kind, String key, String title, int count,
                              QuestJournalViewModel.Entry entry) { }

    /**
     * Clickable area recorded while drawing; headers use key and quests use questId.
     */
    @Environment(EnvType.CLIENT)
    private record JournalHitRow(Rect rect, DisplayKind kind, String key, String questId) { }

    @Environment(EnvType.CLIENT)
    private record TextLineRange(int start, int end) { }

    /**
     * Screen rectangle in pixels; right and bottom are exclusive ends, and any non-positive side
     * makes it empty.
     */
    @Environment(EnvType.CLIENT)
    private record Rect(int x, int y, int width, int height) {
        private static final Rect EMPTY = new Rect(0, 0, 0, 0);
        int right() { return x + width; } int bottom() { return y + height; } boolean empty() { return width <= 0 || height <= 0; }
    }
}
