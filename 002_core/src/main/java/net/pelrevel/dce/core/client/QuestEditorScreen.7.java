package net.pelrevel.dce.core.client;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.quest.QuestEditorDocument;
import net.pelrevel.dce.core.quest.QuestJson;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;

@Environment(EnvType.CLIENT)
final class QuestEditorScreen extends Screen implements ServerJsonClientReceiver {
    private final QuestEditorSession session = new QuestEditorSession(QuestEditorDocument.defaults());
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private QuestEditorLayout layout;
    private Page page = Page.INFO;
    private Overlay overlay = Overlay.NONE;
    private LoadSource loadSource = LoadSource.DRM;
    private String selectedPack = "";
    private String pickerKey = "";
    private String pickerTitle = "";
    private boolean pickerMulti;
    private final QuestEditorRequestState requests = new QuestEditorRequestState();
    private double blueprintZoom = 1.0;
    private QuestEditorLayout.Rect blueprintCanvas;
    private String saveAsError = "";
    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();

    @Environment(EnvType.CLIENT)
    private record PackEntry(String id, String title, String revision, int questCount) {}
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final EditorLabelList completeLoadRows = new EditorLabelList();
    private final EditorLabelList completePickerRows = new EditorLabelList();
    private final EditorLabelList completeDiagnosticRows = new EditorLabelList();
    /**
     * Fields in these sets are hidden from both the backdrop and text passes.
     */
    private final Set<FieldStyle> detailClippedFields = new LinkedHashSet<>();
    private final Set<MultilineFieldStyle> detailClippedMultilineFields = new LinkedHashSet<>();
    private final List<Diagnostic> importDiagnostics = new ArrayList<>();
    private final Set<String> externalSelection = new LinkedHashSet<>();
    private final Set<String> pickerSelection = new LinkedHashSet<>();

    @Environment(EnvType.CLIENT)
    private enum Page {
        INFO("tab.info", "Info"), OBJECTIVES("tab.objectives", "Objectives"), REWARDS("tab.rewards", "Rewards"),
        ACTIONS("tab.actions", "Actions"), BLUEPRINT("tab.blueprint", "Blueprint");
        final String key; final String fallback; Page(String key, String fallback) { this.key = key; this.fallback = fallback; }
    }

    @Environment(EnvType.CLIENT)
    private enum LoadSource { DRM, CUSTOM_NPCS }
    @Environment(EnvType.CLIENT)
    private record FieldStyle(EditBox box, int x, int y, int width, int height, boolean overlay) {}
    @Environment(EnvType.CLIENT)
    private record MultilineFieldStyle(String key, MultiLineEditBox box, int x, int y, int width, int height, boolean overlay) {}

    private void drawBlueprintGrid(GuiGraphics g) {
        if (page != Page.BLUEPRINT || blueprintCanvas == null) return;
        // The grid spacing is 32 px scaled by zoom, never below 18. For example, zoom 0.5 gives
        // 16, which becomes 18, and zoom 1.5 gives 48.
        int step = Math.max(18, (int) Math.round(32 * blueprintZoom));
        // Lines start one step in and stop before the far edge, inset 1 px at both ends, so the
        // canvas border is not overdrawn.
        for (int x = blueprintCanvas.x() + step; x < blueprintCanvas.right(); x += step)
            g.fill(x, blueprintCanvas.y() + 1, x + 1, blueprintCanvas.bottom() - 1, 574575211);
        for (int y = blueprintCanvas.y() + step; y < blueprintCanvas.bottom(); y += step)
            g.fill(blueprintCanvas.x() + 1, y, blueprintCanvas.right() - 1, y + 1, 574575211);
    }

    /**
     * The overlay panel is drawn first, then overlay-flagged rows, labels, backdrops, field text
     * and buttons on top. Backdrops must precede field text or they would cover it. NONE still
     * draws any overlay-flagged widgets.
     */
    private void renderOverlay(GuiGraphics g, int mouseX, int mouseY) {
        switch (overlay) {
            case LOAD -> renderLoad(g, mouseX, mouseY);
            case LOAD_PREVIEW -> renderExternalPreview(g, mouseX, mouseY);
            case SAVE_AS -> renderSaveAs(g, mouseX, mouseY);
            case PICKER -> renderPicker(g, mouseX, mouseY);
            case CONFIRM -> renderConfirm(g, mouseX, mouseY);
            case TEXT_STYLE -> renderTextStyleMenu(g, mouseX, mouseY);
            case TEXT_ALIGNMENT -> textAlignment.renderFlyout(g, font, mouseX, mouseY,
                new EditorTextAlignmentControl.Labels(DochiGameEditorText.translate("dochi.text_alignment.title"),
                    DochiGameEditorText.translate("dochi.text_alignment.left"),
                    DochiGameEditorText.translate("dochi.text_alignment.center"),
                    DochiGameEditorText.translate("dochi.text_alignment.right")));
            default -> { }
        }
        drawRows(g, mouseX, mouseY, true); drawLabels(g, true); drawFieldBackdrops(g, true);
        renderSingleLineFields(g, mouseX, mouseY, 0f, true);
        renderMultilineFields(g, true);
        drawButtons(g, mouseX, mouseY, true);
    }

    /**
     * One list serves both passes; the overlay flag picks the pass, and clipped fields are skipped
     * in both.
     */
    private void renderSingleLineFields(GuiGraphics g, int mouseX, int mouseY, float partialTick, boolean overlay) {
        for (FieldStyle field : fieldStyles)
            if (field.overlay() == overlay && !detailClippedFields.contains(field)) field.box().render(g, mouseX, mouseY, partialTick);
    }

    private void renderMultilineFields(GuiGraphics g, boolean overlay) {
        for (MultilineFieldStyle field : multilineFieldStyles)
            if (field.overlay() == overlay && !detailClippedMultilineFields.contains(field)) renderMultilineFieldText(g, field);
    }

    /**
     * Multiline text is painted here rather than by the widget so per-range description styles,
     * selection and caret share one layout.
     */
    private void renderMultilineFieldText(GuiGraphics g, MultilineFieldStyle fieldStyle) {
        MultiLineEditBox box = fieldStyle.box();
        MultilineTextField textField = multilineTextField(box);
        String value = multilineTextValue(textField);
        Iterable<?> lines = multilineTextLines(textField);
        // Nothing is drawn when the field or its line list is unavailable.
        if (textField == null || lines == null) return;
        // Content is inset 4 px on every side. Width and height never drop below 1.
        int x = widgetX(box, 0) + 4, y = widgetY(box, 0) + 4;
        int width = Math.max(1, widgetWidth(box, 120) - 8), height = Math.max(1, widgetHeight(box, 48) - 8);
        int scroll = (int) Math.round(multilineScrollAmount(box));
        int cursor = multilineTextCursor(textField);
        boolean active = focusedWidget() == box;
        // Caret blinks every 300 ms while the field is focused.
        boolean caret = active && (System.currentTimeMillis() / 300L % 2L == 0L);
        Object selection = multilineTextHasSelection(textField) ? multilineTextSelection(textField) : null;
        // The selection is normalised so begin <= end whichever way it was dragged.
        int selectionBegin = selection == null ? -1 : Math.min(stringViewBegin(selection), stringViewEnd(selection));
        int selectionEnd = selection == null ? -1 : Math.max(stringViewBegin(selection), stringViewEnd(selection));
        int index = 0;
        boolean caretDrawn = false;
        for (Object line : lines) {
            // Line bounds are clamped into the text, and end never falls below begin.
            int begin = clamp(stringViewBegin(line), 0, value.length());
            int end = clamp(stringViewEnd(line), begin, value.length());
            // Lines are 9 px apart. For example, the third line (index 2) sits at y + 18 - scroll.
            int lineY = y + index++ * 9 - scroll;
            // Lines wholly outside the viewport are skipped, but index has already advanced, so
            // lines below keep their position.
            if (lineY + 9 < y || lineY > y + height) continue;
            if (selection != null) {
                // The highlight is the overlap of the selection with this line only.
                int highlightBegin = Math.max(begin, selectionBegin);
                int highlightEnd = Math.min(end, selectionEnd);
                if (highlightBegin < highlightEnd) {
                    int left = x + styledRangeWidth(fieldStyle.key(), value, begin, highlightBegin);
                    int right = x + styledRangeWidth(fieldStyle.key(), value, begin, highlightEnd);
                    g.fill(left, lineY - 1, right, lineY + 9, -1724220417);
                }
            }
            if (begin < end) drawStyledDescriptionRange(g, fieldStyle.key(), value, begin, end, x, lineY, -2039584);
            int cursorPosition = clamp(cursor, 0, value.length());
            // The caret is drawn only once. When the cursor sits where one line ends and the next
            // begins, the earlier line gets it.
            if (!caretDrawn && caret && cursorPosition >= begin && cursorPosition <= end) {
                int caretX = x + styledRangeWidth(fieldStyle.key(), value, begin, cursorPosition);
                // The caret is kept inside the content box even when the text overflows it.
                caretX = Math.min(x + width - 1, Math.max(x, caretX));
                g.fill(caretX, lineY - 1, caretX + 1, lineY + 10, -1);
                caretDrawn = true;
            }
        }
        EditorMultilineScrollbar.draw(g, box);
    }

    /**
     * Text is drawn in runs of equal style, and each run's width moves x forward. Indices step by
     * code point so a surrogate pair is never split across two runs.
     */
    private void drawStyledDescriptionRange(GuiGraphics g, String key, String text, int begin, int end, int x, int y, int color) {
        List<RichTextStyleSupport.Style> styles = descriptionStyles(key, text.length());
        int segmentBegin = begin;
        int cursorX = x;
        RichTextStyleSupport.Style activeStyle = RichTextStyleSupport.styleAt(styles, begin);
        // Advancing by Character.charCount keeps index on code point boundaries.
        for (int index = begin; index < end; index += Character.charCount(text.codePointAt(index))) {
            RichTextStyleSupport.Style current = RichTextStyleSupport.styleAt(styles, index);
            if (sameTextStyle(activeStyle, current)) continue;
            cursorX += drawStyledTextSegment(g, text.substring(segmentBegin, index), activeStyle, cursorX, y, color);
            segmentBegin = index;
            activeStyle = current;
        }
        // This flushes the last run, which the loop never draws itself.
        if (segmentBegin < end) drawStyledTextSegment(g, text.substring(segmentBegin, end), activeStyle, cursorX, y, color);
    }

    /**
     * Only bold and italic travel as § codes. Colour is passed to the draw call, and underline and
     * strikethrough are drawn as 1 px bars, so they take the segment's colour. Returns the drawn
     * width so the caller can advance; an empty or null segment returns 0.
     */
    private int drawStyledTextSegment(GuiGraphics g, String value, RichTextStyleSupport.Style style, int x, int y, int defaultColor) {
        if (value == null || value.isEmpty()) return 0;
        String rendered = LegacyTextFormatting.render(textStylePrefix(style) + value);
        int color = RichTextStyleSupport.color(style, defaultColor);
        g.drawString(font, rendered, x, y, color, false);
        int width = font.width(rendered);
        // The underline sits just below the 9 px line, and the strikethrough sits near its middle.
        if (style != null && style.underline()) g.fill(x, y + 9, x + width, y + 10, color);
        if (style != null && style.strikethrough()) g.fill(x, y + 5, x + width, y + 6, color);
        return width;
    }

    /**
     * Measurement mirrors drawStyledDescriptionRange run for run, with the same bold and italic
     * prefixes, so the caret and selection line up with drawn glyphs. A change to how one splits
     * runs must be made in the other.
     */
    private int styledRangeWidth(String key, String text, int begin, int end) {
        // An empty or reversed range measures 0.
        if (begin >= end) return 0;
        List<RichTextStyleSupport.Style> styles = descriptionStyles(key, text.length());
        int width = 0;
        int segmentBegin = begin;
        RichTextStyleSupport.Style activeStyle = RichTextStyleSupport.styleAt(styles, begin);
        for (int index = begin; index < end; index += Character.charCount(text.codePointAt(index))) {
            RichTextStyleSupport.Style current = RichTextStyleSupport.styleAt(styles, index);
            if (sameTextStyle(activeStyle, current)) continue;
            width += font.width(LegacyTextFormatting.render(textStylePrefix(activeStyle) + text.substring(segmentBegin, index)));
            segmentBegin = index;
            activeStyle = current;
        }
        return width + font.width(LegacyTextFormatting.render(textStylePrefix(activeStyle) + text.substring(segmentBegin, end)));
    }

    /**
     * Only the pack and quest description keys have style data. Any other key gets an empty list
     * and renders in the default style.
     */
    private List<RichTextStyleSupport.Style> descriptionStyles(String key, int textLength) {
        JsonObject owner = descriptionOwner(key);
        return owner == null ? List.of() : RichTextStyleSupport.styles(QuestJson.array(owner, "descriptionStyles"), textLength);
    }

    private JsonObject descriptionOwner(String key) {
        if ("pack.description".equals(key)) return session.document().pack();
        if ("quest.description".equals(key)) return session.document().quest(session.questId());
        return null;
    }

    /**
     * Styles compare by value. Reference equality covers both being null, and one null against a
     * non-null style counts as different.
     */
    private static boolean sameTextStyle(RichTextStyleSupport.Style left, RichTextStyleSupport.Style right) {
        return left == right || left != null && right != null
            && left.color().equals(right.color()) && left.bold() == right.bold() && left.italic() == right.italic()
            && left.underline() == right.underline() && left.strikethrough() == right.strikethrough();
    }

    /**
     * Prefixes must stay in step with the codes styledRangeWidth measures, since bold widens
     * glyphs.
     */
    private static String textStylePrefix(RichTextStyleSupport.Style style) {
        if (style == null) return "";
        StringBuilder prefix = new StringBuilder();
        if (style.bold()) prefix.append('§').append('l');
        if (style.italic()) prefix.append('§').append('o');
        return prefix.toString();
    }

    /**
     * Workspace content begins 12 px below the workspace top.
     */
    private int workspaceContentTop() { return layout.workspace.y() + 12; }

    /**
     * Backdrops follow the same overlay and clipping filter as the fields they sit behind.
     */
    private void drawFieldBackdrops(GuiGraphics g, boolean overlay) {
        GuiEventListener focused = focusedWidget();
        for (FieldStyle field : fieldStyles) {
            if (field.overlay() != overlay || detailClippedFields.contains(field)) continue;
            drawFieldBackdrop(g, field, focused);
        }
        for (MultilineFieldStyle field : multilineFieldStyles) {
            if (field.overlay() != overlay || detailClippedMultilineFields.contains(field)) continue;
            drawMultilineFieldBackdrop(g, field, focused);
        }
    }

    private void drawFieldBackdrop(GuiGraphics g, FieldStyle field, GuiEventListener focused) {
        boolean active = focused == field.box();
        int fill = active ? -15325896 : -15459547;
        int border = active ? -6437377 : -10853005;
        // When the skin renderer handles the field it returns true and the fallback drawing is
        // skipped.
        if (DrmUiSkinRenderer.drawClientTextField(g, field.x(), field.y(), field.width(), field.height(), active)) return;
        g.fill(field.x(), field.y(), field.x() + field.width(), field.y() + field.height(), fill);
        // This is a 3 px highlight strip just inside the top border, brighter when focused.
        g.fill(field.x() + 1, field.y() + 1, field.x() + field.width() - 1, field.y() + 4, active ? 1429896191 : 572480666);
        g.renderOutline(field.x(), field.y(), field.width(), field.height(), border);
    }

    /**
     * Same as the single-line backdrop apart from a darker fill.
     */
    private void drawMultilineFieldBackdrop(GuiGraphics g, MultilineFieldStyle field, GuiEventListener focused) {
        boolean active = focused == field.box();
        int fill = active ? -15721172 : -16249580;
        int border = active ? -6437377 : -10853005;
        if (DrmUiSkinRenderer.drawClientTextField(g, field.x(), field.y(), field.width(), field.height(), active)) return;
        g.fill(field.x(), field.y(), field.x() + field.width(), field.y() + field.height(), fill);
        g.fill(field.x() + 1, field.y() + 1, field.x() + field.width() - 1, field.y() + 4, active ? 1429896191 : 572480666);
        g.renderOutline(field.x(), field.y(), field.width(), field.height(), border);
    }

    private void renderLoad(GuiGraphics g, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout shell = EditorFlyoutUi.jsonLoadLayout(layout.width, layout.height);
        EditorFlyoutUi.drawPanel(g, shell.x(), shell.y(), shell.width(), shell.height());
        completeLabels.draw(g, font, "overlay-title",
            q("load.title", "Load Quest Definitions"), shell.titleX(), shell.titleY(),
            shell.width() - 36, 24, -920071, false, false, null);
        // DRM rows show the title and "id · quest count". CustomNPCs rows carry a check mark from
        // externalSelection, as in "[✓] category / title".
        completeLoadRows.entries(loadSource == LoadSource.DRM
            ? filteredPacks().stream().map(e -> List.of(DochiGameEditorText.literal(e.title()),
                DochiGameEditorText.literal(e.id() + " · " + e.questCount()))).toList()
            : filteredExternalEntries().stream().map(e -> List.of(DochiGameEditorText.literal(
                (externalSelection.contains(e.id()) ? "[✓] " : "[ ] ") + e.category() + " / " + e.title()),
                DochiGameEditorText.literal(e.id()))).toList());
        completeLoadRows.bounds(font, shell.listX(), shell.listY(), shell.listWidth(), shell.listHeight());
        // Only the DRM source highlights a row; it stays -1 when selectedPack is not in the
        // filtered list.
        int focused = -1;
        if (loadSource == LoadSource.DRM) {
            var values = filteredPacks();
            for (int i = 0; i < values.size(); i++) if (values.get(i).id().equals(selectedPack)) focused = i;
        }
        completeLoadRows.draw(g, font, focused, mouseX, mouseY);
    }
    private void renderExternalPreview(GuiGraphics g, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout shell = EditorFlyoutUi.jsonLoadLayout(layout.width, layout.height);
        EditorFlyoutUi.drawPanel(g, shell.x(), shell.y(), shell.width(), shell.height());
        completeLabels.draw(g, font, "overlay-title",
            q("load.preview_title", "CustomNPCs Conversion Preview"), shell.titleX(), shell.titleY(),
            shell.width() - 36, 24, -920071, false, false, null);
        // Severity is upper-cased with Locale.ROOT so the label does not change with the user's
        // locale.
        completeDiagnosticRows.entries(importDiagnostics.stream().map(e -> List.of(DochiGameEditorText.literal(
            e.severity().toUpperCase(Locale.ROOT) + " · " + e.path()), DochiGameEditorText.literal(e.message()))).toList());
        completeDiagnosticRows.bounds(font, shell.listX(), shell.listY(), shell.listWidth(), shell.listHeight());
        completeDiagnosticRows.draw(g, font, -1, mouseX, mouseY);
    }

    private void renderSaveAs(GuiGraphics g, int mouseX, int mouseY) {
        EditorFlyoutUi.SaveAsLayout shell = EditorFlyoutUi.jsonSaveAsLayout(layout.width, layout.height);
        EditorFlyoutUi.drawPanel(g, shell.x(), shell.y(), shell.width(), shell.height());
        g.drawString(font, q("save_as_title", "Save Quest Pack As"), shell.titleX(), shell.titleY(), -920071, false);
        g.drawString(font, q("pack_id", "Pack ID"), shell.nameLabelX(), shell.nameLabelY(), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // With no error, the line shows the target path, or the saving status while a request is
        // busy. Otherwise the error replaces it in a wrapped label.
        if (saveAsError.isBlank())
            g.drawString(font, requests.busy()
                    ? q("status.saving", "Saving quest pack...") : "config/dochi_rpg_maker/quests/<id>/",
                shell.pathX(), shell.pathY(), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        else {
            // The error starts 6 px below the name field, and its height is at least 1 even if the
            // footer is close.
            int errorY = shell.nameY() + shell.nameHeight() + 6;
            completeLabels.draw(g, font, "save-error", saveAsError,
                shell.titleX(), errorY,
                shell.width() - 36, Math.max(1, shell.footerY() - errorY - 6),
                -36752, false, false, null);
        }
    }

    private void renderPicker(GuiGraphics g, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout shell = EditorFlyoutUi.jsonLoadLayout(layout.width, layout.height);
        EditorFlyoutUi.drawPanel(g, shell.x(), shell.y(), shell.width(), shell.height());
        completeLabels.draw(g, font, "overlay-title", pickerTitle, shell.titleX(), shell.titleY(),
            shell.width() - 36, 24, -920071, false, false, null);
        // Check marks appear only in multi-select mode.
        completePickerRows.entries(filteredPickerValues().stream().map(value -> List.of(DochiGameEditorText.literal(
            (pickerMulti ? (pickerSelection.contains(value) ? "[✓] " : "[ ] ") : "") + pickerValueLabel(pickerKey, value)))).toList());
        completePickerRows.bounds(font, shell.listX(), shell.listY(), shell.listWidth(), shell.listHeight());
        int focused = -1; var values = filteredPickerValues();
        // The highlighted row is the last selected value in filtered order, so in multi-select
        // mode only one row is highlighted.
        for (int i = 0; i < values.size(); i++) if (pickerSelection.contains(values.get(i))) focused = i;
        completePickerRows.draw(g, font, focused, mouseX, mouseY);
    }

    private void renderConfirm(GuiGraphics g, int mouseX, int mouseY) {
        // A fixed 520×150 panel, centred in the layout.
        int width = 520, height = 150, x = (layout.width - width) / 2, y = (layout.height - height) / 2;
        EditorFlyoutUi.drawPanel(g, x, y, width, height);
        // The text area keeps 18 px margins and leaves 42 px free at the bottom of the panel.
        completeLabels.drawParagraphs(g, font, "confirmation", List.of(
            DochiGameEditorText.literal(confirmTitle()),
            DochiGameEditorText.literal(confirmMessage())), x + 18, y + 18,
            width - 36, height - 60, DrmUiTextColors.primary(), false, false, null, 1f);
    }
}
