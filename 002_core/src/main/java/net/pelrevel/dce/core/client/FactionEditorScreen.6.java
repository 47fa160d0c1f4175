package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.faction.FactionSettings;
import net.pelrevel.dce.core.faction.FactionTextStyleSupport;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;

@Environment(EnvType.CLIENT)
final class FactionEditorScreen extends Screen implements ServerJsonClientReceiver {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<TextLabel> labels = new ArrayList<>();
    private final Map<String, Integer> fullRowOffsets = new HashMap<>();
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    private boolean completeStyleReady;
    private final List<HitRow> settingsRows = new ArrayList<>();
    private JsonObject draft = FactionSettings.defaults().toJson();
    private Tab activeTab = Tab.STATUSES;
    private boolean dirty;
    private boolean factionPickerScrollbarDragging;
    private PickerPurpose factionPickerPurpose = PickerPurpose.HOSTILE;
    private int factionPickerScroll;
    /**
     * Holds faction ids, not list indices, so a selection survives filtering and scrolling;
     * insertion order is kept.
     */
    private final Set<Integer> factionPickerSelection = new LinkedHashSet<>();
    private final List<HitRow> factionPickerRows = new ArrayList<>();
    private int settingsScroll;
    private String selectedSettingsEntry = "@active/settings.json";
    private String settingsSaveAsName = "faction_settings";
    private boolean settingsScrollbarDragging;
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private ModalRect textStyleRect;
    private ModalRect textStyleCloseRect;
    private ModalRect textStyleApplyRect;
    private ModalRect textStyleClearRect;
    private ModalRect textStylePaletteRect;
    private ModalRect textStyleBoldRect;
    private ModalRect textStyleItalicRect;
    private ModalRect textStyleUnderlineRect;
    private ModalRect textStyleStrikeRect;
    private ModalRect colorPickerRect;
    private String colorPickerField = "";
    private int colorPickerRgb = 0xffffff;
    /**
     * -1 means no description range has been captured; both are set together when the style menu
     * opens.
     */
    private int textStyleStart = -1;
    private int textStyleEnd = -1;
    /**
     * The style draft starts at the same grey as the fallback used when a stored colour cannot be
     * parsed.
     */
    private int textStyleR = 0xe0;
    private int textStyleG = 0xe0;
    private int textStyleB = 0xe0;
    private boolean textStyleBold;
    private boolean textStyleItalic;
    private boolean textStyleUnderline;
    private boolean textStyleStrike;
    private boolean textStyleClearPending;
    private String status = "";
    private ListViewport settingsViewport;
    private ListViewport factionPickerViewport;

    @Environment(EnvType.CLIENT)
    private enum Tab {
        STATUSES("dochi.faction_editor.tab.statuses"),
        FACTION_MANAGEMENT("dochi.faction_editor.tab.manage"),
        PRESENTATION("dochi.faction_editor.tab.presentation"),
        RUNTIME_SCREEN("dochi.faction_editor.tab.runtime_screen");

        private final String translationKey;

        Tab(String translationKey) {
            this.translationKey = translationKey;
        }

    }
    @Environment(EnvType.CLIENT)
    private enum PickerPurpose {
        HOSTILE,
        STATE_SCOPE
    }

    @Environment(EnvType.CLIENT)
    private record ModalRect(int x, int y, int width, int height) {
        private boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record FactionCatalog(int id, String name, String color, boolean hidden) {
    }

    private void renderFactionPicker(GuiGraphics graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        String titleKey = factionPickerPurpose == PickerPurpose.HOSTILE
                ? "dochi.faction_editor.faction_picker.hostile_title"
                : "dochi.faction_editor.faction_picker.scope_title";
        String helpKey = factionPickerPurpose == PickerPurpose.HOSTILE
                ? "dochi.faction_editor.faction_picker.hostile_help"
                : "dochi.faction_editor.faction_picker.scope_help";
        graphics.drawString(this.font, tr(titleKey),
                layout.titleX(), layout.titleY(), -5767312, false);
        graphics.drawString(this.font, tr(helpKey),
                layout.extensionX(), layout.extensionY() + 6, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        List<FactionCatalog> entries = filteredFactionPickerEntries();
        factionPickerViewport = completeRows("factionPickerViewport", new ListViewport(layout.listX(), layout.listY(),
                layout.listWidth(), layout.listHeight(), 0, layout.listHeight()),
                factionPickerRows, entries.stream().map(entry -> entry.name() + "  [#" + entry.id() + "]")
                        .toList(), factionPickerScroll, 30);
        // The scroll value is read back from the key passed to completeRows, so the scrollbar and
        // the next frame use the offset recorded during layout.
        factionPickerScroll = fullRowOffsets.getOrDefault("factionPickerViewport", 0);
        // Rows outside the list area are clipped. The matching pop sits in finally, so a failing
        // row cannot leave the scissor active for later drawing.
        GuiPoseScissor.push(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        try {
            for (HitRow hit : factionPickerRows) {
                int index = hit.index;
                // hit.index points into this filtered list, which must be built in the same order
                // as the labels given to completeRows.
                FactionCatalog entry = entries.get(index);
                // Selection is tested by faction id, matching what factionPickerSelection stores.
                boolean selected = factionPickerSelection.contains(entry.id());
                boolean hovered = hit.contains(mouseX, mouseY);
                drawEditorListCard(graphics, hit, selected, hovered, parseColor(entry.color(), -9538435));
                // This is a 12x12 check box at offset (4,5). Its outline uses the faction colour,
                // or the fallback colour when the colour cannot be parsed.
                graphics.fill(hit.x + 4, hit.y + 5, hit.x + 16, hit.y + 17, selected ? -11907241 : -15459547);
                graphics.renderOutline(hit.x + 4, hit.y + 5, 12, 12, parseColor(entry.color(), -9538435));
                if (selected) {
                    graphics.drawString(this.font, "x", hit.x + 7, hit.y + 7, -920071, false);
                }
                String label = entry.name() + "  [#" + entry.id() + "]";
                // Hidden factions stay selectable but are drawn in a dimmer text colour.
                drawCompleteCaption(graphics, label, hit.x + 22, hit.y + 6,
                        hit.width - 30, entry.hidden() ? -7695714 : -920071);
            }
        } finally {
            graphics.disableScissor();
        }
        drawListScrollbar(graphics, factionPickerViewport, factionPickerScroll, factionPickerScrollbarDragging);
        renderOverlayControls(graphics, mouseX, mouseY, 0.0F);
    }

    private void renderSettingsLoad(GuiGraphics graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.drawString(this.font, tr("dochi.faction_editor.file.load_title"),
                layout.titleX(), layout.titleY(), -5767312, false);
        graphics.drawString(this.font, tr("dochi.faction_editor.file.load_help"),
                layout.extensionX(), layout.extensionY() + 6, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        List<String> entries = filteredSettingsEntries();
        settingsViewport = completeRows("settingsViewport", new ListViewport(layout.listX(), layout.listY(),
                layout.listWidth(), layout.listHeight(), 0, layout.listHeight()), settingsRows,
                entries.stream().map(this::settingsEntryLabel)
                        .toList(), settingsScroll, 14);
        // This mirrors the faction picker: the offset comes back from the key used in
        // completeRows.
        settingsScroll = fullRowOffsets.getOrDefault("settingsViewport", 0);
        GuiPoseScissor.push(graphics, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
        try {
            for (HitRow hit : settingsRows) {
                int index = hit.index;
                String entry = entries.get(index);
                drawFlyoutListRow(graphics, hit, entry.equals(selectedSettingsEntry), hit.contains(mouseX, mouseY));
                String label = settingsEntryLabel(entry);
                drawCompleteCaption(graphics, label, hit.x + 6, hit.y + 6, hit.width - 14, -920071);
            }
        } finally {
            graphics.disableScissor();
        }
        drawListScrollbar(graphics, settingsViewport, settingsScroll, settingsScrollbarDragging);
        renderOverlayControls(graphics, mouseX, mouseY, 0.0F);
    }

    private static void drawFlyoutListRow(GuiGraphics graphics, HitRow row,
                                          boolean selected, boolean hovered) {
        EditorJsonViewer.drawRow(graphics, new EditorJsonViewer.RowRect(row.x, row.y, row.width, row.height), selected, hovered);
    }

    private void renderSettingsSaveAs(GuiGraphics graphics, int mouseX, int mouseY) {
        EditorFlyoutUi.SaveAsLayout layout = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(graphics, layout.x(), layout.y(), layout.width(), layout.height());
        graphics.drawString(this.font, tr("dochi.faction_editor.file.save_as_title"),
                layout.titleX(), layout.titleY(), -5767312, false);
        graphics.drawString(this.font, tr("dochi.faction_editor.file.name"),
                layout.nameLabelX(), layout.nameLabelY(), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(this.font, tr("dochi.faction_editor.file.path"),
                layout.pathLabelX(), layout.pathLabelY(), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        String file = sanitizePresetFile(settingsSaveAsName);
        // A name that is blank after sanitizing shows a placeholder instead of an empty file name.
        String path = "factions/presets/" + (file.isBlank() ? "<name>.json" : file);
        boundedLabel(graphics, "faction.99427", path,
                layout.pathX(), layout.pathY(), Math.max(12, Math.max(8, layout.pathWidth() / 6) * 6),
                Math.max(18, layout.height() / 5), DrmUiTextColors.secondary(), false);

        renderOverlayControls(graphics, mouseX, mouseY, 0.0F);
    }

    /**
     * Returns true whenever the click fell on the description box in the presentation tab, even if
     * only a status hint is shown, so the click counts as handled.
     */
    private boolean openDescriptionTextStyleMenu(double mouseX, double mouseY) {
        if (activeTab != Tab.PRESENTATION) {
            return false;
        }
        MultiLineEditBox box = multilineFields.get("presentation.description");
        if (box == null || !inside(mouseX, mouseY, box.getX(), box.getY(), box.getWidth(), box.getHeight())) {
            return false;
        }
        MultilineTextField textField = multilineTextField(box);
        if (textField == null || !multilineTextHasSelection(textField)) {
            status = tr("dochi.faction_editor.text.select_first");
            return true;
        }
        Object selection = multilineTextSelection(textField);
        // The selection ends can come in either order, depending on the drag direction, so they
        // are sorted first.
        int start = Math.min(stringViewBegin(selection), stringViewEnd(selection));
        int end = Math.max(stringViewBegin(selection), stringViewEnd(selection));
        String text = multilineTextValue(textField);
        // Both ends are clamped to the current text, with end never before start. An empty range
        // is refused with the same hint as no selection.
        start = clamp(start, 0, text.length());
        end = clamp(end, start, text.length());
        if (end <= start) {
            status = tr("dochi.faction_editor.text.select_first");
            return true;
        }
        textStyleStart = start;
        textStyleEnd = end;
        initTextStyleDraft();
        // The dialog is centred, at most 520 wide, with 20 px on each side. An editor 400 wide
        // gives width 360 at x 20.
        int width = Math.min(520, editorWidth() - 40);
        int height = 276;
        textStyleRect = new ModalRect((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height);
        // Forces renderTextStyleMenu to reset the label region for the new rectangle.
        completeStyleReady = false;
        return true;
    }

    private void initTextStyleDraft() {
        textStyleR = 0xe0;
        textStyleG = 0xe0;
        textStyleB = 0xe0;
        textStyleBold = false;
        textStyleItalic = false;
        textStyleUnderline = false;
        textStyleStrike = false;
        textStyleClearPending = false;
        // The loop keeps the last stored style that overlaps the selection, taking ranges as
        // half-open. A style [5,10) does not overlap a selection [10,12), so the grey defaults
        // stay.
        List<FactionSettings.TextStyle> styles = descriptionStyles(value("presentation.description").length());
        FactionSettings.TextStyle selected = null;
        for (FactionSettings.TextStyle style : styles) {
            if (style.start() < textStyleEnd && style.end() > textStyleStart) {
                selected = style;
            }
        }
        if (selected == null) {
            return;
        }
        int color = parseColor(selected.color(), 0xffe0e0e0);
        textStyleR = color >> 16 & 0xff;
        textStyleG = color >> 8 & 0xff;
        textStyleB = color & 0xff;
        textStyleBold = selected.bold();
        textStyleItalic = selected.italic();
        textStyleUnderline = selected.underline();
        textStyleStrike = selected.strikethrough();
    }

    /**
     * Order matters here. Label-flow clicks are offered first. A click outside the dialog or with
     * any button but the left one closes it. Only then are palette and buttons hit-tested.
     */
    private boolean handleTextStyleMenuClick(double mouseX, double mouseY, int button) {
        if (textStyleRect == null) {
            return false;
        }
        if (styleLabels.click(mouseX, mouseY, button)) {
            return true;
        }
        if (!textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
            return true;
        }
        if (button != 0) {
            closeTextStyleMenu();
            return true;
        }
        // Palette and buttons are tested only where the label flow allows the click at that point.
        if (styleLabels.allows("palette", mouseX, mouseY) && updateTextStylePalette(mouseX, mouseY)) {
            return true;
        }
        // The action:N indices follow the label list built in renderTextStyleMenu: B, I, U, S,
        // apply, clear, close.
        if (styleLabels.allows("action:0", mouseX, mouseY) && textStyleBoldRect.contains(mouseX, mouseY)) {
            textStyleBold = !textStyleBold;
            // Any formatting change cancels a pending clear, so the next apply sets a style
            // instead of removing one.
            textStyleClearPending = false;
        } else if (styleLabels.allows("action:1", mouseX, mouseY) && textStyleItalicRect.contains(mouseX, mouseY)) {
            textStyleItalic = !textStyleItalic;
            textStyleClearPending = false;
        } else if (styleLabels.allows("action:2", mouseX, mouseY) && textStyleUnderlineRect.contains(mouseX, mouseY)) {
            textStyleUnderline = !textStyleUnderline;
            textStyleClearPending = false;
        } else if (styleLabels.allows("action:3", mouseX, mouseY) && textStyleStrikeRect.contains(mouseX, mouseY)) {
            textStyleStrike = !textStyleStrike;
            textStyleClearPending = false;
        } else if (styleLabels.allows("action:4", mouseX, mouseY) && textStyleApplyRect.contains(mouseX, mouseY)) {
            // With a clear pending, apply passes a null replacement, which removes styling over
            // the range.
            applyTextStyleToSelection(textStyleClearPending);
        } else if (styleLabels.allows("action:5", mouseX, mouseY) && textStyleClearRect.contains(mouseX, mouseY)) {
            // Clear only arms the removal; nothing changes until apply is pressed.
            textStyleClearPending = true;
        } else if ((styleLabels.allows("action:6", mouseX, mouseY) && textStyleCloseRect.contains(mouseX, mouseY))
                || !textStyleRect.contains(mouseX, mouseY)) {
            closeTextStyleMenu();
        }
        return true;
    }

    private boolean updateTextStylePalette(double mouseX, double mouseY) {
        if (textStylePaletteRect != null && textStylePaletteRect.contains(mouseX, mouseY)) {
            // Mouse coordinates are rounded and made relative to the palette's top-left corner
            // before the colour lookup.
            int rgb = textStyleColorFromPalette((int) Math.round(mouseX) - textStylePaletteRect.x(),
                    (int) Math.round(mouseY) - textStylePaletteRect.y(),
                    textStylePaletteRect.width(), textStylePaletteRect.height());
            textStyleR = rgb >> 16 & 0xff;
            textStyleG = rgb >> 8 & 0xff;
            textStyleB = rgb & 0xff;
            textStyleClearPending = false;
            return true;
        }
        return false;
    }

    private void applyTextStyleToSelection(boolean clearOnly) {
        // Styles are stored per faction, so without a selected faction or a valid range the menu
        // just closes.
        FactionCatalog selected = selectedCatalog(factionCatalog());
        if (selected == null || textStyleEnd <= textStyleStart) {
            closeTextStyleMenu();
            return;
        }
        JsonObject entry = presentation(selected.id());
        FactionSettings.TextStyle replacement = clearOnly ? null : new FactionSettings.TextStyle(
                textStyleStart, textStyleEnd, textStyleHexColor(), textStyleBold,
                textStyleItalic, textStyleUnderline, textStyleStrike);
        entry.add("descriptionStyles", FactionTextStyleSupport.replaceSelection(
                array(entry, "descriptionStyles"), textStyleStart, textStyleEnd, replacement));
        dirty = true;
        // The snapshot is taken after the change, under the label "description-style".
        undoHistory.record(GSON.toJson(draft), "description-style");
        status = tr(clearOnly
                ? "dochi.faction_editor.text.style_cleared"
                : "dochi.faction_editor.text.style_applied");
        closeTextStyleMenu();
    }

    /**
     * Every hit rectangle is dropped so clicks after closing cannot match a layout from an earlier
     * opening; render sets them again.
     */
    private void closeTextStyleMenu() {
        textStyleRect = null;
        completeStyleReady = false;
        textStylePaletteRect = null;
        textStyleBoldRect = null;
        textStyleItalicRect = null;
        textStyleUnderlineRect = null;
        textStyleStrikeRect = null;
        textStyleApplyRect = null;
        textStyleClearRect = null;
        textStyleCloseRect = null;
    }

    private void renderTextStyleMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        if (textStyleRect == null) {
            return;
        }
        int x = textStyleRect.x;
        int y = textStyleRect.y;
        int w = textStyleRect.width;
        // The label region is reset once per opening, while beginFrame runs every frame.
        if (!completeStyleReady) {
            styleLabels.reset("faction.style");
            styleLabels.region(x + 8, y + 8, w - 16, textStyleRect.height - 16);
            completeStyleReady = true;
        }
        styleLabels.beginFrame();

        graphics.pose().pushPose();
        // Raises the z offset so the dialog draws above the editor. The matching pop sits in
        // finally.
        graphics.pose().translate(0.0f, 0.0f, 850.0f);
        try {
            EditorFlyoutUi.drawInnerPanel(graphics, x, y, w, textStyleRect.height());
            styleLabels.text("title", this.font, tr("dochi.faction_editor.text.palette"),
                    x + 16, y + 14, w - 32, -5767312, false, false);
            styleLabels.text("target", this.font, tr("dochi.faction_editor.text.target"),
                    x + 16, y + 32, w - 32, DrmUiTextColors.secondary(), false, false);
            styleLabels.text("rgb", this.font,
                    "R " + textStyleR + "   G " + textStyleG + "   B " + textStyleB,
                    x + 16, y + 52, w - 32, DrmUiTextColors.primary(), false, false);
            styleLabels.content("swatch", x + 16, y + 72, w - 32, 26, r -> {
                // Alpha is forced to opaque so the swatch always shows the full colour.
                int color = 0xff000000 | (textStyleR << 16) | (textStyleG << 8) | textStyleB;
                graphics.fill(r.x(), r.y(), r.x() + r.width(), r.y() + r.height(), color);
                EditorLabelUi.drawControl(graphics, this.font,
                        DochiGameEditorText.literal(textStyleHexColor()), r.x(), r.y(), r.width(), r.height(),
                        4, true, textStyleReadableColor(), false);
            });
            styleLabels.content("palette", x + 16, y + 108, w - 32, 122, r -> {
                // The palette rectangle is captured while drawing, so clicks are hit-tested
                // against where it was actually drawn.
                textStylePaletteRect = new ModalRect(r.x(), r.y(), r.width(), r.height());
                drawTextStylePalette(graphics);
            });
            List<String> labels = List.of("B", "I", "U", "S",
                    tr("dochi.faction_editor.text.apply"),
                    tr("dochi.faction_editor.text.clear"),
                    tr("dochi.faction_editor.text.close"));
            // The button flow starts at y+242. The guide text below is placed from flow.bottom(),
            // so it moves down when the buttons wrap.
            LabelFlowLayout.Flow flow = LabelFlowLayout.actions(labels, x + 16, y + 242, w - 32, 6, 36, w - 32, this.font::width);
            for (LabelFlowLayout.Cell cell : flow.cells()) {
                int i = cell.index();
                styleLabels.content("action:" + i, cell.x(), cell.y(), cell.width(), cell.height(), r -> {
                    ModalRect rect = new ModalRect(r.x(), r.y(), r.width(), r.height());
                    switch (i) {
                        case 0 -> textStyleBoldRect = rect;
                        case 1 -> textStyleItalicRect = rect;
                        case 2 -> textStyleUnderlineRect = rect;
                        case 3 -> textStyleStrikeRect = rect;
                        case 4 -> textStyleApplyRect = rect;
                        case 5 -> textStyleClearRect = rect;
                        default -> textStyleCloseRect = rect;
                    }
                    // Only the four toggles and a pending clear show as active; apply and close
                    // never do.
                    boolean active = i == 0 ? textStyleBold
                            : i == 1 ? textStyleItalic
                                    : i == 2 ? textStyleUnderline
                                            : i == 3 ? textStyleStrike : i == 5 && textStyleClearPending;
                    drawTextStyleButton(graphics, rect, labels.get(i), active, mouseX, mouseY);
                });
            }
            styleLabels.text("guide", this.font,
                    tr(textStyleClearPending
                    ? "dochi.faction_editor.text.clear_pending"
                    : "dochi.faction_editor.text.apply_help"),
                    x + 16, flow.bottom() + 12, w - 32, DrmUiTextColors.secondary(), false, false);
            styleLabels.draw(graphics, this.font);
        } finally {
            graphics.pose().popPose();
        }
    }

    private void drawTextStylePalette(GuiGraphics graphics) {
        EditorRgbPalette.draw(graphics, textStylePaletteRect.x, textStylePaletteRect.y,
                textStylePaletteRect.width, textStylePaletteRect.height);
    }

    private void drawTextStyleButton(GuiGraphics graphics, ModalRect rect, String label, boolean active,
                                     int mouseX, int mouseY) {
        boolean hovered = rect.contains(mouseX, mouseY);
        int fill = hovered ? -13743504 : active ? -13346254 : -14670547;
        DrmUiSkinRenderer.drawClientControl(graphics, rect.x, rect.y, rect.width, rect.height, true, hovered || active);
        EditorLabelUi.drawControl(graphics, this.font, DochiGameEditorText.literal(label),
                rect.x, rect.y, rect.width, rect.height, 3, true, 0xffffffff, false);
    }

    private String textStyleHexColor() {
        // Each channel becomes two upper-case hex digits, so 224, 224, 224 gives "#E0E0E0".
        return String.format(Locale.ROOT, "#%02X%02X%02X", textStyleR, textStyleG, textStyleB);
    }

    private int textStyleReadableColor() {
        // These are the Rec. 709 luma weights. At 150 or above, dark text is used: grey 0xe0 gives
        // 224, so dark text. Pure blue gives about 18, so white text.
        double luminance = 0.2126 * textStyleR + 0.7152 * textStyleG + 0.0722 * textStyleB;
        return luminance >= 150.0 ? -15656928 : 0xffffffff;
    }

    private static int textStyleColorFromPalette(int x, int y, int width, int height) {
        return EditorRgbPalette.colorAt(x, y, width, height);
    }

    private void openColorPicker(String field, String currentColor) {
        // A null field is stored as an empty string, and a colour that cannot be parsed opens as
        // white.
        colorPickerField = field == null ? "" : field;
        colorPickerRgb = parseColorValue(currentColor, 0xffffff);
        int width = Math.min(500, editorWidth() - 40);
        int height = 250;
        // The picker is centred the same way as the style dialog, at most 500 wide. Hit rectangles
        // are laid out at once so clicks work before the first render.
        colorPickerRect = new ModalRect((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height);
        layoutColorPickerRects();
    }

}
