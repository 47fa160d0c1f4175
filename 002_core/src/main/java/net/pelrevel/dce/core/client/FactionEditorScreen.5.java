package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.faction.CustomNpcFactionAdapter;
import net.pelrevel.dce.core.faction.FactionSettings;
import net.pelrevel.dce.core.faction.FactionStateResolver;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.MultiLineEditBox;

@Environment(EnvType.CLIENT)
final class FactionEditorScreen extends Screen implements ServerJsonClientReceiver {
    @Environment(EnvType.CLIENT)
    private record FactionLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX, int rightW) {}
    /**
     * Insertion order is kept, so iteration follows the order in which fields were added.
     */
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<ColorSwatchButton> colorSwatchButtons = new ArrayList<>();
    private final List<TextLabel> labels = new ArrayList<>();
    private final Map<String, LabelFlowLayout.Rows> fullRowMetrics = new HashMap<>();
    private final Map<String, Integer> fullRowOffsets = new HashMap<>();
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    private final List<HitRow> stateRows = new ArrayList<>();
    private final List<HitRow> managedFactionRows = new ArrayList<>();
    private final List<HitRow> factionRows = new ArrayList<>();
    /**
     * The draft holds default settings until a load replaces it.
     */
    private JsonObject draft = FactionSettings.defaults().toJson();
    private JsonArray availableFactions = new JsonArray();
    private Tab activeTab = Tab.STATUSES;
    private boolean loaded;
    private boolean dirty;
    private boolean guiPickerOpen;
    private boolean factionPickerOpen;
    private boolean settingsLoadOpen;
    private boolean settingsSaveAsOpen;
    private boolean closeConfirmOpen;
    private boolean listScrollbarDragging;
    private int selectedState;
    private int stateScroll;
    private int selectedFaction;
    private int factionScroll;
    private int selectedManagedFaction;
    private int managedFactionScroll;
    private boolean factionStateScope;
    /**
     * -1 means no faction is chosen for faction-scoped states.
     */
    private int selectedStateFactionId = -1;
    private boolean factionOrderDragging;
    private boolean factionOrderDragMoved;
    private int draggedFactionId = -1;
    private int factionOrderDropIndex = -1;
    private int guiScroll;
    private ModalRect textStyleRect;
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
    private ModalRect colorPickerRect;
    private String status = "";
    private ListViewport stateViewport;
    private ListViewport managedFactionViewport;
    private ListViewport factionViewport;
    /**
     * Integer.MAX_VALUE marks that no overlay has added entries, so every entry of the matching
     * list belongs to the base layer.
     */
    private int overlayChildStart = Integer.MAX_VALUE;
    private int overlayFieldStyleStart = Integer.MAX_VALUE;
    private int overlayMultilineStyleStart = Integer.MAX_VALUE;
    private int overlayLabelStart = Integer.MAX_VALUE;
    private int overlayButtonStart = Integer.MAX_VALUE;
    private int overlayColorSwatchStart = Integer.MAX_VALUE;
    @Environment(EnvType.CLIENT)
    private record FactionCatalog(int id, String name, String color, boolean hidden) {}
    @Environment(EnvType.CLIENT)
    private enum Tab { STATUSES("dochi.faction_editor.tab.statuses"), FACTION_MANAGEMENT("dochi.faction_editor.tab.manage"),
        PRESENTATION("dochi.faction_editor.tab.presentation"), RUNTIME_SCREEN("dochi.faction_editor.tab.runtime_screen");
        private final String translationKey;
        Tab(String translationKey) { this.translationKey = translationKey; } }
    @Environment(EnvType.CLIENT)
    private static final class FieldStyle {
        EditBox box; int x, y, width, height;
        private FieldStyle(EditBox box, int x, int y, int width, int height) { this.box = box; this.x = x; this.y = y; this.width = width; this.height = height; }
        EditBox box() { return box; }
        int x() { return x; } int y() { return y; }
        int width() { return width; } int height() { return height; } }
    @Environment(EnvType.CLIENT)
    private static final class MultilineFieldStyle {
        MultiLineEditBox box; int x, y, width, height;
        private MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) { this.box = box; this.x = x; this.y = y; this.width = width; this.height = height; }
        MultiLineEditBox box() { return box; }
        int x() { return x; } int y() { return y; }
        int width() { return width; } int height() { return height; } }
    @Environment(EnvType.CLIENT)
    private static final class TextLabel {
        int x, y, color, width; String text;
        /**
         * Integer.MAX_VALUE leaves the label width effectively unbounded.
         */
        private TextLabel(int x, int y, String text, int color) { this(x, y, text, color, Integer.MAX_VALUE); }
        private TextLabel(int x, int y, String text, int color, int width) { this.x = x; this.y = y; this.text = text; this.color = color; this.width = width; }
        int x() { return x; } int y() { return y; } String text() { return text; } int color() { return color; } int width() { return width; } }
    private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderEditorSurface(graphics, mouseX, mouseY, partialTick);
        // The flyouts are exclusive: the alignment flyout wins over every other, and the close
        // confirmation is the fallback branch, so it is drawn only when no other flyout flag or
        // rect is set.
        if (guiPickerOpen || factionPickerOpen || closeConfirmOpen || settingsLoadOpen || settingsSaveAsOpen
                || textStyleRect != null || colorPickerRect != null || textAlignment.isOpen()) {
            EditorFlyoutUi.begin(graphics, editorWidth(), editorHeight());
            try {
                if (textAlignment.isOpen()) {
                    textAlignment.renderFlyout(graphics, font, mouseX, mouseY,
                            new EditorTextAlignmentControl.Labels(tr("dochi.text_alignment.title"),
                                    tr("dochi.text_alignment.left"), tr("dochi.text_alignment.center"),
                                    tr("dochi.text_alignment.right")));
                } else if (guiPickerOpen) renderGuiPicker(graphics, mouseX, mouseY);
                else if (factionPickerOpen) renderFactionPicker(graphics, mouseX, mouseY);
                else if (settingsLoadOpen) renderSettingsLoad(graphics, mouseX, mouseY);
                else if (settingsSaveAsOpen) renderSettingsSaveAs(graphics, mouseX, mouseY);
                else if (textStyleRect != null) renderTextStyleMenu(graphics, mouseX, mouseY);
                else if (colorPickerRect != null) renderColorPicker(graphics, mouseX, mouseY);
                else renderCloseConfirm(graphics, mouseX, mouseY, partialTick);
            } finally { EditorFlyoutUi.end(graphics); }
        }
    }
    private void renderEditorSurface(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        populateCompleteRows();
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        FactionLayout layout = factionLayout();
        graphics.fill(0, 0, screenWidth, screenHeight, -300869600);
        // The main panel is inset 12 pixels on each side and at the bottom, and starts 50 pixels
        // down, below the top bar.
        DrmUiSkinRenderer.drawClientMainPanel(graphics, 12, 50, screenWidth - 24, screenHeight - 62,
                -1256250840, -12959926);
        EditorTopbarLayout.drawDivider(graphics, screenWidth);
        graphics.drawString(font, "factions/settings.json", 36, 86, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        drawPanel(graphics, layout.leftX(), layout.top(), layout.leftW(), layout.bottom() - layout.top());
        drawPanel(graphics, layout.mainX(), layout.top(), layout.mainW(), layout.bottom() - layout.top());
        drawPanel(graphics, layout.rightX(), layout.top(), layout.rightW(), layout.bottom() - layout.top());
        drawPanelResizeBars(graphics, layout, mouseX, mouseY);
        graphics.drawString(font, tr(activeTab.translationKey), layout.leftX() + 14, layout.top() + 14, -7489537, false);
        // Only the base layer is drawn here; entries from the overlay start indexes on belong to open overlays.
        int baseFieldEnd = baseEnd(overlayFieldStyleStart, fieldStyles.size());
        int baseMultilineEnd = baseEnd(overlayMultilineStyleStart, multilineFieldStyles.size());
        int baseLabelEnd = baseEnd(overlayLabelStart, labels.size());
        int baseChildEnd = baseEnd(overlayChildStart, children().size());
        int baseButtonEnd = baseEnd(overlayButtonStart, styledButtons.size());
        int baseSwatchEnd = baseEnd(overlayColorSwatchStart, colorSwatchButtons.size());
        renderFieldBackdrops(graphics, 0, baseFieldEnd);
        for (int index = 0; index < baseMultilineEnd; index++) {
            MultilineFieldStyle field = multilineFieldStyles.get(index);
            boolean focused = isFocusedWidget(field.box);
            if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y,
                    field.width, field.height, focused)) {
                graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, focused ? -15721172 : -16249580);
                graphics.renderOutline(field.x, field.y, field.width, field.height, focused ? -6437377 : -10853005);
            }
        }
        renderStateRows(graphics, mouseX, mouseY);
        renderManagedFactionRows(graphics, mouseX, mouseY);
        renderFactionRows(graphics, mouseX, mouseY);
        drawListScrollbar(graphics, stateViewport, stateScroll,
                listScrollbarDragging && activeTab == Tab.STATUSES);
        drawListScrollbar(graphics, managedFactionViewport, managedFactionScroll,
                listScrollbarDragging && activeTab == Tab.FACTION_MANAGEMENT);
        drawListScrollbar(graphics, factionViewport, factionScroll,
                listScrollbarDragging && activeTab == Tab.PRESENTATION);
        for (int index = 0; index < baseLabelEnd; index++) {
            TextLabel label = labels.get(index);
            boolean labelClip = fullForms.clip(graphics, label);
            EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(label.text),
                    label.x, label.y, Math.max(12, label.width), label.color, false);
            fullForms.unclip(graphics, labelClip);
        }
        renderStatusPreview(graphics);
        renderWidgetsExceptMultiline(graphics, mouseX, mouseY, partialTick, 0, baseChildEnd);
        renderMultilineWidgets(graphics, 0, baseMultilineEnd);
        renderButtons(graphics, mouseX, mouseY, 0, baseButtonEnd, 0, baseSwatchEnd);
        // The alignment buttons share the clip of the description field's form, so they scroll and
        // hide with it.
        boolean completeAlignmentClip = fullForms.clip(graphics,
                multilineFields.get("presentation.description"));
        try {
            textAlignment.renderButtons(graphics, font, mouseX, mouseY);
        } finally {
            fullForms.unclip(graphics, completeAlignmentClip);
        }
        if (!status.isBlank()) {
            // Any status containing "fail" in any case is drawn in the error colour. Locale.ROOT
            // keeps lowercasing independent of the user's locale.
            int statusColor = status.toLowerCase(Locale.ROOT).contains("fail") ? -36752 : -5767312;
            // The width is rounded down to a multiple of 6 and is never below 120, e.g.
            // screenWidth 854 gives (854 - 260) / 6 = 99, so 594; screenWidth 300 gives 6, raised
            // to 20, so 120. The outer max of 12 therefore never applies.
            boundedLabel(graphics, "faction.83477", status, 24, screenHeight - 20,
                    Math.max(12, Math.max(20, (screenWidth - 260) / 6) * 6), 20, statusColor, false);
        }
        if (dirty) {
            String unsaved = tr("dochi.faction_editor.status.unsaved");
            // The unsaved marker is right-aligned 24 pixels from the edge but never starts left of
            // x = 24.
            graphics.drawString(font, unsaved, Math.max(24, screenWidth - 24 - font.width(unsaved)), 22, -13968, false);
        }
        // Forms and then the drag ghost are drawn last, so they sit above every other base-layer
        // element.
        fullForms.draw(graphics);
        renderFactionOrderDragGhost(graphics, mouseX, mouseY);
    }

    private void renderFieldBackdrops(GuiGraphics graphics) {
        renderFieldBackdrops(graphics, 0, fieldStyles.size());
    }

    private void renderFieldBackdrops(GuiGraphics graphics, int fromIndex, int toIndex) {
        // Both bounds are clamped into the list, and to is never below from, so out-of-range or
        // reversed bounds draw nothing instead of throwing. For example, (3, 1) on a 5-entry list
        // draws nothing, and (-2, 9) draws all 5.
        int from = clamp(fromIndex, 0, fieldStyles.size());
        int to = clamp(toIndex, from, fieldStyles.size());
        for (int index = from; index < to; index++) {
            FieldStyle field = fieldStyles.get(index);
            // Each backdrop is clipped to its owning form, and the clip is undone in the finally
            // even if drawing fails.
            boolean formClip = fullForms.clip(graphics, field.box);
            try {
                boolean focused = isFocusedWidget(field.box);
                if (!DrmUiSkinRenderer.drawClientTextField(graphics, field.x, field.y,
                        field.width, field.height, focused)) {
                    graphics.fill(field.x, field.y, field.x + field.width, field.y + field.height, focused ? -15325896 : -15459547);
                    graphics.fill(field.x + 1, field.y + 1, field.x + field.width - 1, field.y + 4, focused ? 1429896191 : 572480666);
                    graphics.renderOutline(field.x, field.y, field.width, field.height, focused ? -6437377 : -10853005);
                }
            } finally { fullForms.unclip(graphics, formClip); }
        }
    }
    private void renderStateRows(GuiGraphics graphics, int mouseX, int mouseY) {
        boolean ownerClip = fullForms.clip(graphics, "states");
        try {
        // This return still passes through the outer finally, so the owner clip is always undone.
        if (stateViewport == null) return;
        GuiPoseScissor.push(graphics, stateViewport.x(), stateViewport.y(), stateViewport.width(), stateViewport.height());
        try {
            JsonArray states = array(activeStateProfile(), "states");
            for (HitRow row : stateRows) {
                // Rows whose index is outside the active profile's states are skipped, so a row
                // list longer than the array does not throw.
                if (row.index < 0 || row.index >= states.size()) continue;
                JsonObject state = states.get(row.index).getAsJsonObject();
                boolean selected = row.index == selectedState;
                boolean hovered = row.contains(mouseX, mouseY);
                drawEditorListCard(graphics, row, selected, hovered,
                        parseColor(string(state, "color", "#607D9F"), 0xFF607D9F));
                // The caption reads "Name  [minPoints]", with defaults "State" and 0 when the keys
                // are absent.
                String text = string(state, "name", "State") + "  [" + integer(state, "minPoints", 0) + "]";
                drawCompleteCaption(graphics, text, row.x + 6, row.y + 6, row.width - 14, -920071);
            }
        } finally { graphics.disableScissor(); }
        } finally { fullForms.unclip(graphics, ownerClip); }
    }


    private void renderFactionRows(GuiGraphics graphics, int mouseX, int mouseY) {
        boolean ownerClip = fullForms.clip(graphics, "factions");
        try {
        if (factionViewport == null) return;
        GuiPoseScissor.push(graphics, factionViewport.x(), factionViewport.y(), factionViewport.width(), factionViewport.height());
        try {
            List<FactionCatalog> catalog = factionCatalog();
            for (HitRow row : factionRows) {
                if (row.index < 0 || row.index >= catalog.size()) continue;
                FactionCatalog faction = catalog.get(row.index);
                // A dragged row is drawn as selected and in the drag colour, whatever its own
                // colour is.
                boolean dragged = factionOrderDragging && faction.id == draggedFactionId;
                boolean selected = row.index == selectedFaction;
                boolean hovered = row.contains(mouseX, mouseY);
                drawEditorListCard(graphics, row, selected || dragged, hovered,
                        dragged ? -5767312 : parseColor(faction.color, 0xFF607D9F));
                graphics.drawString(font, "::", row.x + 6, row.y + 8,
                        dragged ? -5767312 : -7489537, false);
                drawCompleteCaption(graphics, faction.name + "  [" + faction.id + "]",
                        row.x + 22, row.y + 6, row.width - 30,
                        faction.hidden ? -7695714 : -920071);
            }
            // The insertion marker appears only once the drag has actually moved and a drop index
            // is set.
            if (factionOrderDragging && factionOrderDragMoved && factionViewport != null
                    && factionOrderDropIndex >= 0) {
                int visibleIndex = factionOrderDropIndex;
                if (visibleIndex >= 0 && visibleIndex < factionCatalog().size()) {
                    LabelFlowLayout.Rows rows = fullRowMetrics.get("factions");
                    // The marker sits at the target row's top within the list, minus the scroll
                    // offset. Without row metrics it falls back to the viewport top.
                    int markerY = factionViewport.y()
                            + (rows == null ? 0 : rows.top(visibleIndex)) - factionScroll;
                    EditorListDragUi.drawInsertionMarker(graphics, factionViewport.x(),
                            markerY + 1, factionViewport.width() - 9);
                }
            }
        } finally { graphics.disableScissor(); }
        } finally { fullForms.unclip(graphics, ownerClip); }
    }


    private void renderManagedFactionRows(GuiGraphics graphics, int mouseX, int mouseY) {
        boolean ownerClip = fullForms.clip(graphics, "managed");
        try {
        if (managedFactionViewport == null) return;
        GuiPoseScissor.push(graphics, managedFactionViewport.x(), managedFactionViewport.y(),
                managedFactionViewport.width(), managedFactionViewport.height());
        try {
            // row.index indexes the visible subset; it is mapped back to a position in
            // availableFactions. Entries that are not objects are skipped.
            List<Integer> indexes = visibleManagedFactionIndexes();
            for (HitRow row : managedFactionRows) {
                if (row.index < 0 || row.index >= indexes.size()) continue;
                JsonElement element = availableFactions.get(indexes.get(row.index));
                if (element == null || !element.isJsonObject()) continue;
                JsonObject faction = element.getAsJsonObject();
                boolean selected = row.index == selectedManagedFaction;
                boolean hovered = row.contains(mouseX, mouseY);
                drawEditorListCard(graphics, row, selected, hovered,
                        0xFF000000 | managedFactionColorValue(faction));
                int id = integer(faction, "id", -1);
                // A negative or missing id shows the "new" badge instead of "#id".
                String suffix = id < 0 ? tr("dochi.faction_editor.manage.new_badge") : "#" + id;
                String text = string(faction, "name", "Faction") + "  [" + suffix + "]";
                drawCompleteCaption(graphics, text, row.x + 6, row.y + 6, row.width - 14,
                        bool(faction, "hidden", false) ? -7695714 : -920071);
            }
        } finally { graphics.disableScissor(); }
        } finally { fullForms.unclip(graphics, ownerClip); }
    }

    private void renderStatusPreview(GuiGraphics graphics) {
        // The preview is drawn only on the statuses tab and only after settings are loaded.
        if (activeTab != Tab.STATUSES || !loaded) return;
        // An unparsable sample value falls back to 850 points.
        int points = parseInt(value("samplePoints"), 850);
        try {
            FactionSettings settings = FactionSettings.fromJson(draft);
            // The scope applies only with a faction chosen; otherwise -1 is passed.
            int factionId = factionStateScope && selectedStateFactionId >= 0
                    ? selectedStateFactionId : -1;
            CustomNpcFactionAdapter.FactionDefinition sample = previewFaction(factionId);
            FactionStateResolver.Result result = FactionStateResolver.resolve(settings, sample, points);
            FactionLayout layout = factionLayout();
            int x = layout.rightX() + 12;
            int width = layout.rightW() - 24;
            int y = statusPreviewY(layout);
            int accent = parseColor(result.color(), 0xFF607D9F);
            // Without the skin, a full accent border is drawn; with it, only a 2-pixel accent
            // stripe inside the card's left edge.
            if (!DrmUiSkinRenderer.drawClientListCard(graphics, x, y, width, 38, false, false)) {
                graphics.fill(x, y, x + width, y + 38, -15195861);
                graphics.renderOutline(x, y, width, 38, accent);
            } else graphics.fill(x, y + 4, x + 2, y + 34, accent);
            String next = result.nextMinPoints() == null
                    ? tr("dochi.faction_editor.statuses.top_state")
                    : tr("dochi.faction_editor.statuses.next_in", result.pointsToNext());
            GuiComponentLabelViewport.drawParagraphs(graphics, font, "faction.status.preview", List.of(
                            DochiGameEditorText.color(DochiGameEditorText.literal(result.name() + "  (" + points + ")"),
                                    parseColor(result.color(), DrmUiTextColors.primary())),
                            DochiGameEditorText.color(DochiGameEditorText.literal(next), DrmUiTextColors.secondary())),
                x + 8, y + 6, width - 16, 26, DrmUiTextColors.primary(), 1.0F, false, null);
        } catch (RuntimeException ignored) {}
    }

    private void drawEditorListCard(GuiGraphics graphics, HitRow row, boolean selected,
                                    boolean hovered, int accent) {
        if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x, row.y, row.width,
                row.height, selected, hovered)) {
            // In the fallback fill, selected takes precedence over hovered.
            int fill = selected ? -11907241 : hovered ? -13943984 : -15195861;
            graphics.fill(row.x, row.y, row.x + row.width, row.y + row.height, fill);
            graphics.renderOutline(row.x, row.y, row.width, row.height, accent);
            return;
        }
        // With the skin, the accent is a 2-pixel stripe inset 4 pixels from the top and bottom.
        graphics.fill(row.x, row.y + 4, row.x + 2, row.y + row.height - 4, accent);
    }
    private void renderGuiPicker(GuiGraphics graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.drawString(font,
                tr("dochi.faction_editor.runtime.picker_title"),
                layout.titleX(), layout.titleY(), -5767312, false);
        graphics.drawString(font,
                tr("dochi.faction_editor.runtime.picker_filter"),
                layout.extensionX(), layout.extensionY() + 6, DrmUiTextColors.secondary(),
                DrmUiTextColors.shadowEnabled());
        List<String> files = filteredGuiFiles();
        guiViewport = completeRows("guiViewport", new ListViewport(layout.listX(), layout.listY(),
                        layout.listWidth(), layout.listHeight(), 0, layout.listHeight()),
                guiRows, files, guiScroll, 14);
        // The offset completeRows stored under the same key is read back, so the scrollbar and the
        // next frame use that value rather than the one passed in.
        guiScroll = fullRowOffsets.getOrDefault("guiViewport", 0);
        // Rows are clipped to the list rectangle, and the scissor is ended in the finally.
        GuiPoseScissor.push(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        try {
            for (HitRow hit : guiRows) {
                int index = hit.index;
                String file = files.get(index);
                drawFlyoutListRow(graphics, hit, file.equals(selectedGui), hit.contains(mouseX, mouseY));
                drawCompleteCaption(graphics, file, hit.x + 6, hit.y + 6, hit.width - 14, -920071);
            }
        } finally { graphics.disableScissor(); }
        drawListScrollbar(graphics, guiViewport, guiScroll, guiScrollbarDragging);
        renderOverlayControls(graphics, mouseX, mouseY, 0.0F);
    }
}
