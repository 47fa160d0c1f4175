/*
 * Shows a modal picker over a parent screen where the user chooses a quest id or, when opened for
 * one quest, an objective id from a catalog filtered by a search query. The static openers set the
 * screen; the first init sends one catalog request, and applyCatalog later swaps in the parsed
 * payload merged with any local drafts and rebuilds the widgets. Each frame recomputes the layout,
 * filters entries by the query, and draws the parent behind a panel holding the search row, row
 * list, detail pane and two buttons. Mouse events go first to the label list, detail document and
 * label group, then to row selection, then to the registered vanilla widgets. Apply hands the
 * selected id to the callback and returns to the parent, while cancel and onClose return without
 * calling it.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelDocument;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.quest.QuestNetwork;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

/** Modal picker for a quest id, or for an objective id within one quest. */
@Environment(EnvType.CLIENT)
public final class DrmQuestPickerScreen extends Screen {
    /**
     * The panel is capped at 640 by 360 and shrinks to the window minus a 24 pixel margin, so a
     * 500 pixel wide window gives a 476 pixel panel.
     */
    private static final int TARGET_WIDTH = 640;
    private static final int TARGET_HEIGHT = 360;
    /**
     * Used only by visibleRows to turn the list height into a row count for scroll clamping.
     */
    private static final int ROW_HEIGHT = 30;
    /**
     * Restored on close and rendered behind the panel; when null a solid fill is drawn instead.
     */
    private final Screen parent;
    /**
     * Called only from applyAndClose, and only with a non-blank id.
     */
    private final Consumer<String> onSelect;
    /**
     * Drawing specs paired with the buttons registered in init; cleared and rebuilt on each init.
     */
    private final List<PickerButton> drmButtons = new ArrayList<>();
    /**
     * Starts empty so filtering and drawing work before any payload arrives.
     */
    private DrmQuestCatalog catalog = new DrmQuestCatalog(List.of());
    /**
     * Blank means nothing is selected, which disables Apply; otherwise it holds the trimmed
     * initial id or an id taken from an entry.
     */
    private String selectedId;
    /**
     * Kept non-null because the search responder maps null to an empty string.
     */
    private String query = "";
    /**
     * Clamped to the range from 0 to entry count minus visible rows, and reset to 0 whenever the
     * query changes.
     */
    private int scroll;
    /**
     * These three helpers keep their own state across frames and rebuilds; the row list is reset
     * on each query change.
     */
    private final EditorLabelList completeRows = new EditorLabelList();
    private final EditorLabelDocument completeDetails = new EditorLabelDocument();
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();

    private EditBox searchBox;
    private Button applyButton;
    /**
     * Layout outputs written by layout(), which runs in init and again every frame.
     */
    private int panelX, panelY, panelW, panelH;
    private int listX, listY, listW, listH;
    private int detailX, detailY, detailW, detailH;
    private int searchRowY, searchLabelWidth, searchRowHeight;
    private int titleHeight;
    private EditorListScrollbar.Geometry listScrollbar;
    /**
     * Scrollbar drag state, cleared on every mouse release.
     */
    private boolean draggingScrollbar;
    private int scrollbarGrab;
    private boolean catalogRequested;
    /**
     * Merged into every parsed payload by applyCatalog so drafts survive the catalog refresh.
     */
    private List<DrmQuestCatalog.Entry> localDrafts = List.of();
    /**
     * Blank selects quest mode; a non-blank id switches applyCatalog to objective mode and changes
     * the title key.
     */
    private String objectiveQuest = "";

    private DrmQuestPickerScreen(Screen parent, String initialId, Consumer<String> onSelect) {
        super(DochiGameEditorText.translatable("screen.dochi.quest_picker.title"));
        this.parent = parent;
        // A null initial id becomes an empty string and any other id is trimmed, so selectedId is
        // not null from the start.
        this.selectedId = initialId == null ? "" : initialId.trim();
        this.onSelect = onSelect;
    }

    /**
     * Opens in quest mode with an empty catalog until applyCatalog receives a payload.
     */
    public static void open(Screen parent, String initialId, Consumer<String> onSelect) {
        Minecraft.getInstance().setScreen(new DrmQuestPickerScreen(parent, initialId, onSelect));
    }

    /**
     * Opens a picker over the objectives of {@code questId}. Does nothing when the quest id is blank.
     */
    public static void openObjective(Screen parent, String questId, String initialId,
                                     Consumer<String> onSelect) {
        // The picker is built before the blank check, so a blank or null quest id sets no screen
        // and the callback is never called.
        DrmQuestPickerScreen picker = new DrmQuestPickerScreen(parent, initialId, onSelect);
        picker.objectiveQuest = questId == null ? "" : questId.trim();
        if (picker.objectiveQuest.isBlank()) return;
        Minecraft.getInstance().setScreen(picker);
    }

    static void open(Screen parent, String initialId,
                     List<DrmQuestCatalog.Entry> drafts, Consumer<String> onSelect) {
        // Seeds the catalog with the drafts so they are listed before the payload arrives;
        // List.copyOf throws on a null list or null elements.
        DrmQuestPickerScreen picker = new DrmQuestPickerScreen(parent, initialId, onSelect);
        picker.localDrafts = List.copyOf(drafts);
        picker.catalog = new DrmQuestCatalog(drafts);
        Minecraft.getInstance().setScreen(picker);
    }

    void applyCatalog(String payload) {
        // Replaces the whole catalog, so entries from an earlier payload do not linger.
        catalog = DrmQuestCatalog.parse(payload).withDrafts(localDrafts);
        if (!objectiveQuest.isBlank()) {
            // Objective mode: list only the objectives of the requested quest as entries.
            List<DrmQuestCatalog.Entry> objectives = new ArrayList<>();
            // Every quest whose id matches is scanned, so duplicate quest ids append the
            // objectives of each; if none match, the objective catalog is empty.
            for (DrmQuestCatalog.Entry quest : catalog.entries()) {
                if (!quest.id().equals(objectiveQuest)) continue;
                for (DrmQuestCatalog.Objective objective : quest.objectives()) {
                    // Each new entry carries the objective's id and title, the owning quest's
                    // title and id, an empty objective list and an empty final string; a quest
                    // with objectives a and b yields two entries, a and b.
                    objectives.add(new DrmQuestCatalog.Entry(
                            objective.id(), objective.title(), quest.title(), quest.id(), List.of(), ""));
                }
            }
            catalog = new DrmQuestCatalog(objectives);
        }
        // Selection and scroll are settled before init so that refreshApplyState inside init sees
        // the final selection.
        ensureSelection();
        clampScroll();
        // Focus is recorded because init removes the old search box and creates a new one; it is
        // then handed to the new box.
        boolean searchFocused = searchBox != null && getFocused() == searchBox;
        init();
        if (searchFocused) setFocused(searchBox);
    }

    @Override
    protected void init() {
        // init runs again on every applyCatalog. Without this flag, each rebuild would
        // send another catalog request.
        if (!catalogRequested) {
            catalogRequested = true;
            QuestNetwork.requestCatalog();
        }
        clearLocalWidgets();
        drmButtons.clear();
        layout();
        // The box starts after the 14 pixel margin, the label and an 8 pixel gap, inset 6 pixels
        // in its backdrop; with panelX 100, a 40 pixel label and panelW 640, searchX is 162,
        // searchW 564 and the box is 552 wide.
        int searchX = panelX + 14 + searchLabelWidth + 8;
        int searchW = Math.max(1, panelX + panelW - 14 - searchX);
        searchBox = new EditBox(font, searchX + 6, searchRowY + 5, Math.max(1, searchW - 12), 10,
                DochiGameEditorText.translatable("screen.dochi.quest_picker.search"));
        searchBox.setMaxLength(128);
        searchBox.setBordered(false);
        // The responder is attached after setValue, so restoring the query after a rebuild does
        // not reset scroll or row state.
        searchBox.setValue(query);
        // On each edit the list jumps to the top, and if the selected entry is filtered out the
        // first remaining entry is picked, or nothing when none remain.
        searchBox.setResponder(value -> {
            query = value == null ? "" : value;
            scroll = 0;
            completeRows.reset();
            ensureSelection();
            updateScrollbarGeometry();
            refreshApplyState();
        });
        addRenderableWidget(searchBox);

        // Button width is half the panel minus 36, kept between 54 and 76: panelW 640 gives 76 and
        // panelW 100 gives 54.
        int buttonW = Math.min(76, Math.max(54, (panelW - 36) / 2));
        // Cancel sits 14 pixels from the right edge, Apply 8 pixels to its left, both 30 pixels
        // above the panel bottom.
        int cancelX = panelX + panelW - 14 - buttonW;
        int applyX = cancelX - 8 - buttonW;
        applyButton = addDrmButton(applyX, panelY + panelH - 30, buttonW,
                tr("screen.dochi.quest_picker.apply"), ignored -> applyAndClose(), true);
        addDrmButton(cancelX, panelY + panelH - 30, buttonW,
                tr("screen.dochi.quest_picker.cancel"), ignored -> closeToParent(), false);
        updateScrollbarGeometry();
        refreshApplyState();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderPicker(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }

    private void renderPicker(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Layout is recomputed every frame, so drawing follows the window size. Widget positions
        // change only when init runs again.
        layout();
        // Starts a new frame for the label group before any labels are drawn this frame.
        completeLabels.beginFrame();
        // The filtered list is computed once and shared by scroll clamping, scrollbar geometry and
        // drawing.
        List<DrmQuestCatalog.Entry> entries = filtered();
        clampScroll(entries);
        updateScrollbarGeometry(entries);
        EditorFlyoutUi.renderModal(graphics, width, height,
                () -> renderParent(graphics, mouseX, mouseY, partialTick),
                () -> renderFlyout(graphics, mouseX, mouseY, partialTick, entries));
    }

    private void renderParent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The parent is drawn in full each frame so it stays visible behind the modal.
        if (parent != null) parent.render(graphics, mouseX, mouseY, partialTick);
        else graphics.fill(0, 0, width, height, 0xFF111820);
    }

    private void renderFlyout(GuiGraphics graphics, int mouseX, int mouseY, float partialTick,
                              List<DrmQuestCatalog.Entry> entries) {
        EditorFlyoutUi.drawPanel(graphics, panelX, panelY, panelW, panelH);
        EditorLabelUi.draw(graphics, font,
                DochiGameEditorText.literal(tr(objectiveQuest.isBlank()
                        ? "screen.dochi.quest_picker.title"
                        : "dochi.dialogue.quest.objective_picker")),
                panelX + 14, panelY + 12, panelW - 28, 0xFFF1F5F9,
                DrmUiTextColors.shadowEnabled());
        EditorLabelUi.draw(graphics, font,
                DochiGameEditorText.literal(tr("screen.dochi.quest_picker.search")),
                panelX + 14, searchRowY + 4, searchLabelWidth,
                DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        drawSearchBackdrop(graphics);
        drawQuestList(graphics, entries, mouseX, mouseY);
        drawQuestDetails(graphics);
        // The button specs are drawn after super.render so their skin and labels sit above the
        // registered widgets.
        super.render(graphics, mouseX, mouseY, partialTick);
        drawDrmButtons(graphics, mouseX, mouseY);
    }

    private void drawSearchBackdrop(GuiGraphics graphics) {
        int x = panelX + 14 + searchLabelWidth + 8;
        int width = Math.max(1, panelX + panelW - 14 - x);
        // When the skin renderer returns false, a plain fill and outline are drawn instead.
        if (!DrmUiSkinRenderer.drawClientTextField(graphics, x, searchRowY,
                width, searchRowHeight, focusedWidget() == searchBox)) {
            graphics.fill(x, searchRowY, x + width, searchRowY + searchRowHeight,
                    0xCC11151B);
            graphics.renderOutline(x, searchRowY, width, searchRowHeight,
                    0xFF48515F);
        }
    }

    private void drawQuestList(GuiGraphics graphics, List<DrmQuestCatalog.Entry> entries,
                               int mouseX, int mouseY) {
        DrmUiSkinRenderer.drawClientPanel(graphics, listX, listY, listW, listH, 0xCC11151B, 0xFF3A424E);
        // Rows are rebuilt every frame from the filtered entries, each with a rendered title cell
        // and an id cell.
        completeRows.entries(entries.stream().map(e -> List.of(
                DochiGameEditorText.literal(LegacyTextFormatting.render(e.title())),
                DochiGameEditorText.literal(e.id()))).toList());
        completeRows.bounds(font, listX, listY, listW, listH);
        int selected = -1;
        // Ends as the last matching index, or -1 when the selected id is not in the filtered list,
        // so no row is highlighted.
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).id().equals(selectedId)) selected = i;
        completeRows.draw(graphics, font, selected, mouseX, mouseY);
        if (entries.isEmpty()) {
            completeLabels.draw(graphics, font, "empty", tr("screen.dochi.quest_picker.empty"), listX + 9, listY + 9,
                    listW - 18, listH - 18, DrmUiTextColors.secondary(),
                    DrmUiTextColors.shadowEnabled(), false, null);
        }
    }

    private void drawQuestDetails(GuiGraphics graphics) {
        DrmUiSkinRenderer.drawClientPanel(graphics, detailX, detailY, detailW, detailH, 0xCC171C23, 0xFF3A424E);
        List<Component> text = new ArrayList<>();
        text.add(DochiGameEditorText.literal(tr("screen.dochi.quest_picker.details")));
        DrmQuestCatalog.Entry entry = selectedEntry();
        // Null when nothing is selected or the selection is filtered out, and the pane then shows
        // the no-selection text.
        if (entry == null) {
            text.add(DochiGameEditorText.literal(tr("screen.dochi.quest_picker.no_selection")));
        } else {
            text.add(DochiGameEditorText.literal(LegacyTextFormatting.render(entry.title())));
            text.add(DochiGameEditorText.literal(tr("screen.dochi.quest_picker.id") + ": " + entry.id()));
            text.add(DochiGameEditorText.literal(tr("screen.dochi.quest_picker.pack") + ": " + entry.packId()));
            text.add(DochiGameEditorText.literal(tr("screen.dochi.quest_picker.category") + ": " + entry.chapter()));
            text.add(DochiGameEditorText.literal(tr("screen.dochi.quest_picker.description")));
            // A blank description is replaced with the localized none text.
            text.add(DochiGameEditorText.literal(LegacyTextFormatting.render(entry.description().isBlank()
                    ? tr("screen.dochi.quest_picker.none") : entry.description())));
            text.add(DochiGameEditorText.literal(tr("screen.dochi.quest_picker.objectives")
                    + " (" + entry.objectives().size() + ")"));
            for (DrmQuestCatalog.Objective objective : entry.objectives()) {
                // An objective with a blank title is listed by its id.
                text.add(DochiGameEditorText.literal(LegacyTextFormatting.render("\u2022 "
                        + (objective.title().isBlank() ? objective.id() : objective.title()))));
            }
        }
        completeDetails.text(text);
        completeDetails.bounds(font, detailX + 10, detailY + 9,
                detailW - 20, detailH - 18);
        completeDetails.draw(graphics, font, DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled(), false);
    }

    private Button addDrmButton(int x, int y, int width, String label,
                                    Button.OnPress press, boolean primary) {
        // Width is raised to at least 24 and height is 20; the spec stores the same width so
        // drawing and hit area agree.
        Button button = new InvisibleButton(x, y, Math.max(24, width), 20, press);
        addRenderableWidget(button);
        drmButtons.add(new PickerButton(button, x, y, Math.max(24, width), label, primary));
        return button;
    }

    private void drawDrmButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        for (PickerButton spec : drmButtons) {
            boolean enabled = spec.button().active;
            // A disabled button never counts as hovered, so it keeps its idle look.
            boolean hovered = enabled && inside(mouseX, mouseY, spec.x(), spec.y(), spec.width(), 20);
            // An enabled, unhovered primary button gets fill 0xFF26384D and border 0xFF6FA8FF;
            // hovering switches any button's fill to 0xFF2C3440.
            int fill = hovered ? 0xFF2C3440 : spec.primary() ? 0xFF26384D : 0xFF20252D;
            int border = !enabled ? 0xFF353B44 : spec.primary() ? 0xFF6FA8FF
                    : hovered ? 0xFF6A7689 : 0xFF48515F;
            // The skin is told to highlight when hovered or primary; the fallback below runs when
            // it returns false.
            if (!DrmUiSkinRenderer.drawClientButton(graphics, spec.x(), spec.y(), spec.width(), 20, enabled, hovered || spec.primary())) {
                graphics.fill(spec.x(), spec.y(), spec.x() + spec.width(),
                        spec.y() + 20, fill);
                graphics.renderOutline(spec.x(), spec.y(), spec.width(), 20, border);
                graphics.fill(spec.x() + 1, spec.y() + 1, spec.x() + spec.width() - 1,
                        spec.y() + 4, hovered ? 0x334E8DFF : 0x221F5C9A);
            }
            int color = enabled ? DrmUiTextColors.primary() : 0xFF69717D;
            completeLabels.draw(graphics, font, spec, spec.label(),
                    spec.x() + 4, spec.y() + 2, spec.width() - 8, 16,
                    color, DrmUiTextColors.shadowEnabled(), true, null);
        }
    }

    @Override public List<? extends GuiEventListener> children() { return super.children(); }
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) { return handleClick(mouseX, mouseY, button); }

    private boolean handleClick(double mouseX, double mouseY, int button) {
        // The label helpers get the first chance, so a click they consume never selects a row or
        // reaches a widget.
        if (completeRows.mouseClicked(mouseX, mouseY, button)
                || completeDetails.mouseClicked(mouseX, mouseY, button)
                || completeLabels.clicked(mouseX, mouseY, button)) return true;

        // The index refers to the filtered list in the order given to the row list, which matches
        // a fresh filtered() while the query and catalog are unchanged.
        int measuredIndex = completeRows.at(mouseX, mouseY);

        // Only the left button selects; selecting does not apply, it only updates the Apply state.
        if (button == 0 && measuredIndex >= 0) {
            selectedId = filtered().get(measuredIndex).id();
            refreshApplyState();
            return true;
        }
        // The list is copied so a handler that changes the widget list cannot disturb the loop,
        // and focus is given only to a child still registered.
        for (GuiEventListener child : List.copyOf(super.children())) {
            if (invokeMouse(child, mouseX, mouseY, button)) {
                if (super.children().contains(child)) setFocused(child);
                return true;
            }
        }
        return false;
    }

    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return handleDrag(mouseX, mouseY, button, dragX, dragY);
    }

    private boolean handleDrag(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (completeRows.mouseDragged(mouseX, mouseY, button)
                || completeDetails.mouseDragged(mouseX, mouseY, button)
                || completeLabels.dragged(mouseX, mouseY, button)) return true;
        // During a scrollbar drag, the mouse y position sets the scroll directly.
        if (button == 0 && draggingScrollbar) { updateScrollbar(mouseY); return true; }
        for (GuiEventListener child : List.copyOf(super.children())) {
            if (invokeMouseDragged(child, mouseX, mouseY, button, dragX, dragY)) return true;
        }
        return false;
    }

    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return handleRelease(mouseX, mouseY, button);
    }

    private boolean handleRelease(double mouseX, double mouseY, int button) {
        // The non-short-circuit OR makes every helper receive the release even if an earlier one
        // handled it; an active scrollbar drag also counts as handled.
        boolean handled = completeRows.mouseReleased(button)
                | completeDetails.mouseReleased(button)
                | completeLabels.released(button)
                | draggingScrollbar;
        draggingScrollbar = false;
        scrollbarGrab = 0;
        // Every child gets the release rather than stopping at the first, so no widget is left in
        // a pressed state.
        for (GuiEventListener child : List.copyOf(super.children())) {
            handled |= invokeMouseReleased(child, mouseX, mouseY, button);
        }
        return handled;
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return handleScroll(mouseX, mouseY, scrollY);
    }

    private boolean handleScroll(double mouseX, double mouseY, double delta) {
        // Only the vertical delta is forwarded, and the first helper that consumes it wins.
        return completeRows.wheel(mouseX, mouseY, delta)
                || completeDetails.wheel(mouseX, mouseY, delta)
                || completeLabels.wheel(mouseX, mouseY, delta);
    }

    /**
     * Escape behaves like Cancel and never calls the callback.
     */
    @Override public void onClose() { closeToParent(); }

    private void applyAndClose() {
        // With a blank selection nothing happens and the picker stays open.
        if (!selectedId.isBlank()) {
            onSelect.accept(selectedId);
            closeToParent();
        }
    }

    /**
     * minecraft is null before the screen has been attached, and then this does nothing.
     */
    private void closeToParent() { if (minecraft != null) minecraft.setScreen(parent); }

    private void layout() {
        // An 854 by 480 window gives a 640 by 360 panel at 107, 60.
        panelW = Math.max(1, Math.min(TARGET_WIDTH, width - 24));
        panelH = Math.max(1, Math.min(TARGET_HEIGHT, height - 24));
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        titleHeight = EditorLabelUi.height(font, DochiGameEditorText.literal(tr(objectiveQuest.isBlank()
                ? "screen.dochi.quest_picker.title" : "dochi.dialogue.quest.objective_picker")),
                Math.max(1, panelW - 28));
        // The label width is its text width, or 40 when it wraps to no lines, capped at the larger
        // of 40 and a third of the panel, so panelW 640 caps it at 213.
        searchLabelWidth = Math.min(Math.max(40, panelW / 3),
                EditorLabelUi.lines(font, DochiGameEditorText.literal(
                tr("screen.dochi.quest_picker.search")),
                Math.max(1, panelW)).isEmpty() ? 40
                : font.width(tr("screen.dochi.quest_picker.search")));
        // The search row sits under the wrapped title with 12 pixels above the title and 10 below
        // it.
        searchRowY = panelY + 12 + titleHeight + 10;
        searchRowHeight = Math.max(20, EditorLabelUi.height(font, DochiGameEditorText.literal(
                tr("screen.dochi.quest_picker.search")), Math.max(1, searchLabelWidth)) + 8);
        int bodyX = panelX + 14;
        int bodyY = searchRowY + searchRowHeight + 10;
        int bodyW = Math.max(2, panelW - 28);
        // 38 pixels are kept at the bottom for the 20 pixel buttons placed 30 pixels above the
        // panel edge.
        int bodyH = Math.max(1, panelY + panelH - 38 - bodyY);
        // With bodyW 612 the gap is 8, the list gets (612 minus 8) times 48 over 100, which is
        // 289, and the detail pane the remaining 315.
        int gap = Math.min(8, Math.max(1, bodyW / 12));
        listW = Math.max(1, (bodyW - gap) * 48 / 100);
        detailW = Math.max(1, bodyW - gap - listW);
        listX = bodyX; listY = bodyY; listH = bodyH;
        detailX = listX + listW + gap; detailY = bodyY; detailH = bodyH;
    }

    private List<DrmQuestCatalog.Entry> filtered() {
        List<DrmQuestCatalog.Entry> out = new ArrayList<>();
        // Catalog order is kept; entry.matches decides what the query keeps.
        for (DrmQuestCatalog.Entry entry : catalog.entries()) if (entry.matches(query)) out.add(entry);
        return out;
    }

    private DrmQuestCatalog.Entry selectedEntry() {
        // Only filtered entries are searched, so a hidden selection resolves to null.
        for (DrmQuestCatalog.Entry entry : filtered()) if (entry.id().equals(selectedId)) return entry;
        return null;
    }

    private void ensureSelection() {
        List<DrmQuestCatalog.Entry> entries = filtered();
        // A selection still present is kept; otherwise the first filtered entry is taken, or blank
        // when the list is empty.
        if (entries.stream().noneMatch(entry -> entry.id().equals(selectedId))) {
            selectedId = entries.isEmpty() ? "" : entries.get(0).id();
        }
    }

    /**
     * At least one row, so tiny lists never divide the scroll range by zero rows.
     */
    private int visibleRows() { return Math.max(1, listH / ROW_HEIGHT); }
    private void clampScroll() { clampScroll(filtered()); }
    private void clampScroll(List<DrmQuestCatalog.Entry> entries) {
        // With 12 entries and 5 visible rows scroll stays within 0 to 7; fewer entries than rows
        // pin it at 0.
        scroll = clamp(scroll, 0, Math.max(0, entries.size() - visibleRows()));
    }
    private void updateScrollbarGeometry() { updateScrollbarGeometry(filtered()); }
    private void updateScrollbarGeometry(List<DrmQuestCatalog.Entry> entries) {
        listScrollbar = EditorListScrollbar.of(listX, listY, listW, listH,
                entries.size(), visibleRows(), scroll);
    }
    private void updateScrollbar(double mouseY) {
        // Does nothing when no geometry exists or the scrollbar is hidden.
        if (listScrollbar == null || !listScrollbar.visible()) return;
        scroll = EditorListScrollbar.scrollFromMouse(listScrollbar, mouseY, scrollbarGrab);
        updateScrollbarGeometry();
    }
    /**
     * Apply is enabled exactly when the selection is non-blank.
     */
    private void refreshApplyState() {
        // applyButton is null until init has run once.
        if (applyButton != null) applyButton.active = !selectedId.isBlank();
    }
    private void clearLocalWidgets() {
        // Removes every registered child, including the old search box and buttons, so init can
        // re-add fresh ones.
        for (GuiEventListener child : List.copyOf(super.children())) {
            removeWidget(child);
        }
    }
    private GuiEventListener focusedWidget() {
        return getFocused();
    }

    /**
     * These wrappers return false for a null listener instead of calling it.
     */
    private static boolean invokeMouse(GuiEventListener listener, double x, double y, int button) {
        return listener != null && listener.mouseClicked(x, y, button);
    }
    private static boolean invokeMouseDragged(GuiEventListener listener, double x, double y, int button,
                                              double dragX, double dragY) {
        return listener != null && listener.mouseDragged(x, y, button, dragX, dragY);
    }
    private static boolean invokeMouseReleased(GuiEventListener listener, double x, double y, int button) {
        return listener != null && listener.mouseReleased(x, y, button);
    }
    private static boolean inside(double x, double y, int left, int top, int width, int height) {
        // Both edges are inclusive, so a 20 pixel high button reacts over 21 pixel rows.
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    /**
     * Looks up the key with no format arguments.
     */
    private static String tr(String key) { return I18n.get(key, new Object[0]); }

    /**
     * Keeps the draw position and label beside the button so drawDrmButtons needs no button
     * geometry.
     */
    @Environment(EnvType.CLIENT)
    private record PickerButton(Button button, int x, int y, int width, String label, boolean primary) { }
}
