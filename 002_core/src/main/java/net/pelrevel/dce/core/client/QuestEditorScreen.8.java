package net.pelrevel.dce.core.client;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.quest.QuestEditorDocument;
import net.pelrevel.dce.core.quest.QuestJson;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class QuestEditorScreen extends Screen implements ServerJsonClientReceiver {
    private final QuestEditorSession session = new QuestEditorSession(QuestEditorDocument.defaults());
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final EditorLabelList completeLoadRows = new EditorLabelList();
    private final EditorLabelList completePickerRows = new EditorLabelList();
    private final EditorLabelList completeDiagnosticRows = new EditorLabelList();
    private boolean preserveFlowDrafts;
    private EditorListScrollbar.Geometry detailScrollbar;
    private boolean draggingDetailScrollbar;
    private int detailScrollbarGrab;
    private final List<StyledButton> buttons = new ArrayList<>();
    private final Map<Label, Integer> formLabelWidths = new IdentityHashMap<>();
    private final List<Label> labels = new ArrayList<>();
    private final Set<StyledButton> detailClippedButtons = new LinkedHashSet<>();
    private final Set<Label> detailClippedLabels = new LinkedHashSet<>();
    private final List<PanelRow> rows = new ArrayList<>();
    private final List<BlueprintCard> blueprintCards = new ArrayList<>();
    private QuestEditorLayout layout;
    private QuestEditorLayout.Rect scrollingDetailPanel;
    private Page page = Page.INFO;
    private Overlay overlay = Overlay.NONE;
    private final Map<Label, Supplier<String>> liveLabels = new IdentityHashMap<>();
    private int detailScroll;
    private int detailMaxScroll;
    private boolean pendingFieldDirty;
    private EditorListScrollbar.Geometry objectiveScrollbar;
    private EditorListScrollbar.Geometry rewardScrollbar;
    private EditorListScrollbar.Geometry actionScrollbar;
    private ListScrollTarget draggingListScrollbar = ListScrollTarget.NONE;
    private boolean draggingTree;
    private int treeDropIndex = -1;
    private int treeDropMarkerY = -1;
    private QuestEditorLayout.Rect blueprintCanvas;
    private QuestEditorLayout.Rect blueprintDetail;
    private Label documentStateLabel;
    private String textStyleFieldKey = "";
    private int textStyleR = 0xE0;
    private int textStyleG = 0xE0;
    private int textStyleB = 0xE0;
    private boolean textStyleBold;
    private boolean textStyleItalic;
    private boolean textStyleUnderline;
    private boolean textStyleStrike;
    private boolean textStyleClearPending;
    private StyleRect textStyleRect;
    private StyleRect textStylePaletteRect;
    private StyleRect textStyleBoldRect;
    private StyleRect textStyleItalicRect;
    private StyleRect textStyleUnderlineRect;
    private StyleRect textStyleStrikeRect;
    private StyleRect textStyleApplyRect;
    private StyleRect textStyleClearRect;
    private StyleRect textStyleCloseRect;

    @Environment(EnvType.CLIENT)
    private enum Page {
        INFO("tab.info", "Info"), OBJECTIVES("tab.objectives", "Objectives"),
        REWARDS("tab.rewards", "Rewards"), ACTIONS("tab.actions", "Actions"), BLUEPRINT("tab.blueprint", "Blueprint");
        final String key;
        final String fallback;
        Page(String key, String fallback) {
            this.key = key;
            this.fallback = fallback;
        }
    }

    @Environment(EnvType.CLIENT)
    private enum Overlay {
        NONE, LOAD, LOAD_PREVIEW, SAVE_AS, PICKER, CONFIRM, TEXT_STYLE, TEXT_ALIGNMENT
    }

    @Environment(EnvType.CLIENT)
    private enum ListScrollTarget {
        NONE, OBJECTIVE, REWARD, ACTION
    }

    @Environment(EnvType.CLIENT)
    private record StyledButton(int x, int y, int width, String label, boolean selected, boolean enabled,
                                 boolean overlay, boolean switchStyle, boolean active) {
    }

    @Environment(EnvType.CLIENT)
    private record Label(int x, int y, String text, int color, boolean overlay) {
    }

    @Environment(EnvType.CLIENT)
    private record PanelRow(int x, int y, int width, int height, String label, boolean selected, boolean header,
                             int color, boolean overlay) {
    }

    @Environment(EnvType.CLIENT)
    private record BlueprintCard(int x, int y, int width, int height, String questId, String title,
                                  String summary, boolean selected) {
        boolean contains(double mouseX, double mouseY) {
            return QuestEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record StyleRect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            return QuestEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    private void renderTextStyleMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        // Nothing is drawn until the menu rect has been created.
        if (textStyleRect == null) return;
        layoutTextStyleMenuRects();
        int x = textStyleRect.x(), y = textStyleRect.y(), width = textStyleRect.width();
        EditorFlyoutUi.drawPanel(graphics, x, y, width, textStyleRect.height());
        graphics.drawString(font, QuestEditorScreen.q("text.palette", "Description RGB & Style"), x + 16, y + 14, -5767312, false);
        // The heading names which description the style will apply to.
        String target = "pack.description".equals(textStyleFieldKey)
                ? QuestEditorScreen.q("text.target_pack", "Selected pack description")
                : QuestEditorScreen.q("text.target_quest", "Selected quest description");
        graphics.drawString(font, target, x + 16, y + 32, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font, "R  " + textStyleR, x + 54, y + 64, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font, "G  " + textStyleG, x + 128, y + 64, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font, "B  " + textStyleB, x + 202, y + 64, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        // Packs the channels into an opaque ARGB colour. Each channel must stay in 0..255 or its
        // bits spill into the next one; the defaults of 0xE0 give 0xFFE0E0E0.
        int color = 0xFF000000 | (textStyleR << 16) | (textStyleG << 8) | textStyleB;
        int swatchX = x + width - 134;
        graphics.fill(swatchX, y + 46, x + width - 16, y + 80, color);
        graphics.renderOutline(swatchX, y + 46, x + width - 16 - swatchX, 34, -6437377);
        graphics.drawString(font, textStyleHexColor(), swatchX + 8, y + 58, textStyleReadableColor(), false);
        EditorRgbPalette.draw(graphics, textStylePaletteRect.x(), textStylePaletteRect.y(), textStylePaletteRect.width(), textStylePaletteRect.height());
        drawTextStyleButton(graphics, textStyleBoldRect, "B", textStyleBold, mouseX, mouseY);
        drawTextStyleButton(graphics, textStyleItalicRect, "I", textStyleItalic, mouseX, mouseY);
        drawTextStyleButton(graphics, textStyleUnderlineRect, "U", textStyleUnderline, mouseX, mouseY);
        drawTextStyleButton(graphics, textStyleStrikeRect, "S", textStyleStrike, mouseX, mouseY);
        drawTextStyleButton(graphics, textStyleApplyRect, QuestEditorScreen.q("text.apply", "Apply"), false, mouseX, mouseY);
        drawTextStyleButton(graphics, textStyleClearRect, QuestEditorScreen.q("text.clear", "Clear"), textStyleClearPending, mouseX, mouseY);
        drawTextStyleButton(graphics, textStyleCloseRect, QuestEditorScreen.q("text.close", "Close"), false, mouseX, mouseY);
        graphics.drawString(font, QuestEditorScreen.q(textStyleClearPending ? "text.clear_pending" : "text.apply_help",
                        textStyleClearPending ? "Clear pending. Press Apply to remove style." : "Pick RGB and style, then press Apply."),
                x + 16, y + textStyleRect.height() - 20, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }

    private void drawTextStyleButton(GuiGraphics graphics, StyleRect rect, String label, boolean active,
                                     int mouseX, int mouseY) {
        if (rect == null) return;
        boolean hovered = rect.contains(mouseX, mouseY);
        int fill = hovered ? -13743504 : active ? -13346254 : -14670547;
        DrmUiSkinRenderer.drawClientControl(graphics, rect.x(), rect.y(), rect.width(), rect.height(), true, hovered || active);
        completeLabels.draw(graphics, font, rect, label, rect.x() + 4, rect.y() + 2,
                rect.width() - 8, rect.height() - 4, 0xFFFFFFFF, false, true, null);
    }

    private void layoutTextStyleMenuRects() {
        // The menu rect is computed once and kept. Only the child rects are recomputed on each
        // call.
        if (textStyleRect == null) {
            // The width is the layout width minus 40, clamped to 320..520. A layout width of 400
            // gives 360, and 600 gives 520.
            int width = Math.min(520, Math.max(320, layout.width - 40));
            int height = 276;
            textStyleRect = new StyleRect((layout.width - width) / 2, (layout.height - height) / 2, width, height);
        }
        int x = textStyleRect.x(), y = textStyleRect.y(), width = textStyleRect.width();
        textStylePaletteRect = new StyleRect(x + 16, y + 88, width - 32, 122);
        textStyleBoldRect = new StyleRect(x + 16, y + 222, 44, 22);
        textStyleItalicRect = new StyleRect(x + 66, y + 222, 44, 22);
        textStyleUnderlineRect = new StyleRect(x + 116, y + 222, 44, 22);
        textStyleStrikeRect = new StyleRect(x + 166, y + 222, 44, 22);
        textStyleApplyRect = new StyleRect(x + width - 206, y + 222, 58, 22);
        textStyleClearRect = new StyleRect(x + width - 142, y + 222, 58, 22);
        textStyleCloseRect = new StyleRect(x + width - 78, y + 222, 62, 22);
    }

    private String textStyleHexColor() {
        // Locale.ROOT keeps the hex digits and letters the same in every locale; the defaults give
        // "#E0E0E0".
        return String.format(Locale.ROOT, "#%02X%02X%02X", textStyleR, textStyleG, textStyleB);
    }

    private int textStyleReadableColor() {
        // Weighted luminance on the 0..255 scale. The weights sum to 1.0, so the default grey
        // 224/224/224 scores 224 and gets dark text on the swatch.
        double luminance = 0.2126 * textStyleR + 0.7152 * textStyleG + 0.0722 * textStyleB;
        // At 150 or above the swatch is light enough that dark text reads better than white.
        return luminance >= 150 ? -15656928 : 0xFFFFFFFF;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderScaled(graphics, mouseX, mouseY, partialTick);
    }

    private void renderScaled(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        double scale = renderScale();
        // Mouse positions come in window space, so they are divided by the scale. At scale 2.0,
        // mouse x 300 becomes 150 in editor space.
        int ex = (int) Math.round(mouseX / scale);
        int ey = (int) Math.round(mouseY / scale);
        // The push here and the pop at the end use the same 0.01 test, so the pose stack stays
        // balanced.
        if (Math.abs(scale - 1.0) >= 0.01) {
            graphics.pose().pushPose();
            graphics.pose().scale((float) scale, (float) scale, 1.0f);
        }
        // Resets per-frame label state before any label is drawn this frame.
        completeLabels.beginFrame();
        // While a dropdown is open, the editor gets far off-screen coordinates so nothing under
        // the dropdown shows a hover.
        renderEditor(graphics, EditorDropdownLayer.isOpen(this) ? -1000 : ex,
                EditorDropdownLayer.isOpen(this) ? -1000 : ey, partialTick);
        // Drawn after the editor so it sits on top, but before any overlay.
        EditorDropdownLayer.render(this, graphics, ex, ey);
        if (overlay != Overlay.NONE) {
            EditorFlyoutUi.begin(graphics, layout.width, layout.height);
            // end() runs even if overlay rendering throws, so the flyout state is always closed.
            try {
                renderOverlay(graphics, ex, ey);
            } finally {
                EditorFlyoutUi.end(graphics);
            }
        }
        if (Math.abs(scale - 1.0) >= 0.01) graphics.pose().popPose();
    }

    /**
     * Only the load, picker and preview overlays have a label catalog. Every other overlay gets
     * null.
     */
    private EditorLabelList activeCompleteCatalog() {
        return switch (overlay) {
            case LOAD -> completeLoadRows;
            case PICKER -> completePickerRows;
            case LOAD_PREVIEW -> completeDiagnosticRows;
            default -> null;
        };
    }

    private void rebuildFlowViewport() {
        // The flag is raised only for the duration of the rebuild. finally clears it even if init
        // throws.
        preserveFlowDrafts = true;
        try { init(); } finally { preserveFlowDrafts = false; }
    }

    private void moveDetailFlowScroll(double y) {
        if (detailScrollbar == null) return;
        detailScroll = EditorListScrollbar.scrollFromMouse(detailScrollbar, y, detailScrollbarGrab);
        // A new scroll offset changes widget positions, so the screen is rebuilt.
        rebuildFlowViewport();
    }

    private void drawDetailFlowScrollbar(GuiGraphics graphics) {
        // With no scrolling panel, or with an overlay open, the geometry is cleared. A later drag
        // then does nothing, because moveDetailFlowScroll returns on null.
        if (scrollingDetailPanel == null || overlay != Overlay.NONE) { detailScrollbar = null; return; }
        QuestEditorLayout.Rect p = scrollingDetailPanel;
        // The visible track is the panel height minus 10, never below 1, and the content is that
        // plus detailMaxScroll. A 200-high panel with max scroll 300 gives a visible height of 190
        // and content of 490.
        detailScrollbar = EditorListScrollbar.of(p.x(), p.y() + 2, p.width(), Math.max(1, p.height() - 10),
                detailMaxScroll + Math.max(1, p.height() - 10), Math.max(1, p.height() - 10), detailScroll);
        EditorListScrollbar.draw(graphics, detailScrollbar, draggingDetailScrollbar);
    }

    private void drawBlueprintLinks(GuiGraphics graphics) {
        if (page != Page.BLUEPRINT) return;
        // Cards are indexed by quest id. A duplicate id keeps the last card.
        Map<String, BlueprintCard> cards = new LinkedHashMap<>();
        blueprintCards.forEach(card -> cards.put(card.questId(), card));
        for (BlueprintCard card : blueprintCards) {
            JsonObject quest = session.document().quest(card.questId());
            // Prerequisite ids are localised before lookup, and a prerequisite with no card on the
            // canvas draws no link.
            for (JsonElement element : QuestJson.array(QuestJson.object(quest, "prerequisites"), "quests")) {
                try {
                    String dependency = QuestJson.localQuestId(element.getAsString());
                    BlueprintCard from = cards.get(dependency);
                    if (from == null) continue;
                    // The link is an elbow from the prerequisite's right edge to the dependent's
                    // left edge, through a vertical at the midpoint. Right edge 100 and card x 200
                    // give middle 150.
                    int x1 = from.x() + from.width(), y1 = from.y() + from.height() / 2,
                            x2 = card.x(), y2 = card.y() + card.height() / 2,
                            middle = (x1 + x2) / 2;
                    drawConnector(graphics, x1, y1, middle, y1, -9459457);
                    drawConnector(graphics, middle, y1, middle, y2, -9459457);
                    drawConnector(graphics, middle, y2, x2, y2, -9459457);
                    // A small block at the target end marks the direction of the link.
                    graphics.fill(x2 - 4, y2 - 2, x2 + 1, y2 + 3, -9459457);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    private void drawBlueprintCards(GuiGraphics graphics, int mouseX, int mouseY) {
        if (page != Page.BLUEPRINT) return;
        // Unselected cards are drawn first and the selected card last, so it stays on top where
        // cards overlap.
        for (int pass = 0; pass < 2; pass++) {
            boolean selectedPass = pass == 1;
            for (BlueprintCard card : blueprintCards) {
                if (card.selected() != selectedPass) continue;
                boolean hovered = card.contains(mouseX, mouseY);
                int fill = card.selected() ? -14071699 : hovered ? -13943984 : -299883219;
                graphics.fill(card.x(), card.y(), card.x() + card.width(), card.y() + card.height(), fill);
                graphics.renderOutline(card.x(), card.y(), card.width(), card.height(),
                        card.selected() ? -7488513 : -12037793);
                completeLabels.drawParagraphs(graphics, font, "blueprint:" + card.questId(), List.of(
                        DochiGameEditorText.literal(LegacyTextFormatting.render(card.title())), DochiGameEditorText.literal(card.questId()), DochiGameEditorText.literal(card.summary())),
                        card.x() + 7, card.y() + 7, card.width() - 14, card.height() - 14,
                        card.selected() ? -5767312 : -920071, false, false, null, 1.0f);
            }
        }
    }

    private void beginTreeScissor(GuiGraphics graphics) {
        double scale = renderScale();
        graphics.flush();
        // The scissor works in window pixels, so the editor rect is multiplied by the scale. Floor
        // on the start and ceil on the end keep partly covered pixels inside the clip.
        graphics.enableScissor((int) Math.floor((layout.tree.x() + 8) * scale), (int) Math.floor((layout.tree.y() + 78) * scale),
                (int) Math.ceil((layout.tree.right() - 8) * scale), (int) Math.ceil((layout.tree.bottom() - 52) * scale));
    }

    private void drawRows(GuiGraphics graphics, int mouseX, int mouseY, boolean overlayPass) {
        for (PanelRow row : rows) {
            if (row.overlay() != overlayPass) continue;
            // Rows are recognised as tree rows only by their x offset from the tree panel. Their
            // background is clipped to the tree's scroll area.
            boolean clipTree = !overlayPass && row.x() == layout.tree.x() + 8;
            if (clipTree) beginTreeScissor(graphics);
            boolean hovered = inside(mouseX, mouseY, row.x(), row.y(), row.width(), row.height());
            int fill = row.selected() ? -14071699 : hovered ? -13943984 : row.header() ? -14669258 : -870308563;
            if (!DrmUiSkinRenderer.drawClientListCard(graphics, row.x(), row.y(), row.width(), row.height(),
                    row.selected(), hovered)) {
                graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                graphics.renderOutline(row.x(), row.y(), row.width(), row.height(),
                        row.selected() ? -7488513 : -12037793);
            }
            if (clipTree) {
                graphics.flush();
                graphics.disableScissor();
            }
            // Overlay rows never get a checkbox.
            JsonElement editTarget = overlayPass ? null : editableRowValue(row);
            if (editTarget != null) {
                EditorFormStyle.draw(graphics, font, row.x() + 1, row.y() + (row.height() - 20) / 2,
                        20, 20, "", EditorFormStyle.Role.CHECKBOX, currentChecks().contains(editTarget), true, hovered);
            }
            // An inset of 30 leaves room for the 20-wide checkbox drawn at x + 1.
            int textInset = editTarget == null ? 6 : 30;
            // Centres the wrapped label vertically. max(0) keeps text taller than the row starting
            // at the top instead of above it.
            int textY = row.y() + Math.max(0,
                    (row.height() - EditorLabelUi.wrappedHeight(font, DochiGameEditorText.literal(
                    LegacyTextFormatting.render(row.label())), Math.max(1, row.width() - textInset - 6))) / 2);
            boolean treeRow = !overlayPass && row.x() == layout.tree.x() + 8;
            if (treeRow) {
                beginTreeScissor(graphics);
                // Tree rows are top-aligned and clipped instead of centred.
                drawWrapped(graphics, row.label(), row.x() + 6, row.y() + 6, row.width() - 12, row.color(), Integer.MAX_VALUE);
                graphics.flush();
                graphics.disableScissor();
            } else {
                drawWrapped(graphics, row.label(), row.x() + textInset, textY,
                        row.width() - textInset - 6, row.color(), Integer.MAX_VALUE);
            }
        }
    }

    private void drawListScrollbars(GuiGraphics graphics) {
        // && binds tighter than ||, so this returns when the page has no list, or when any overlay
        // is open.
        if (page != Page.OBJECTIVES && page != Page.REWARDS && page != Page.ACTIONS || overlay != Overlay.NONE) return;
        if (page == Page.OBJECTIVES) EditorListScrollbar.draw(graphics, objectiveScrollbar, draggingListScrollbar == ListScrollTarget.OBJECTIVE);
        else if (page == Page.REWARDS) EditorListScrollbar.draw(graphics, rewardScrollbar, draggingListScrollbar == ListScrollTarget.REWARD);
        else EditorListScrollbar.draw(graphics, actionScrollbar, draggingListScrollbar == ListScrollTarget.ACTION);
    }

    private void drawTreeDropMarker(GuiGraphics graphics) {
        // -1 in the index or marker y means there is no drop position.
        if (!draggingTree || treeDropIndex < 0 || treeDropMarkerY < 0 || overlay != Overlay.NONE) {
            return;
        }
        int left = layout.tree.x() + 10;
        int right = layout.tree.right() - 10;
        EditorListDragUi.drawInsertionMarker(graphics, left, treeDropMarkerY, right - left);
    }

    private void drawLabels(GuiGraphics graphics, boolean overlayPass) {
        // Labels in the clipped set are skipped by this pass.
        for (Label label : labels) if (label.overlay() == overlayPass && !detailClippedLabels.contains(label)) drawLabel(graphics, label);
    }

    private void drawLabel(GuiGraphics graphics, Label label) {
        // The document state label turns the accent colour only when nothing is unsaved and the
        // document has a revision. Otherwise it uses the warning colour.
        int labelColor = label == documentStateLabel
                ? (!session.dirty() && !pendingFieldDirty && !session.document().revision().isBlank() ? -5767312 : -20368)
                : label.color();
        // Live labels take their text from the supplier every frame.
        String text = liveLabels.containsKey(label) ? liveLabels.get(label).get() : label.text();
        // Form labels have a fixed width and bypass the panel-based fitting below.
        if (formLabelWidths.containsKey(label)) {
            EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(LegacyTextFormatting.render(text)),
                    label.x(), label.y(), formLabelWidths.get(label), labelColor, false);
            return;
        }
        // By default the label may extend to 8 pixels inside the screen edge.
        int right = layout.width - 8, bottom = layout.height - 8;
        ArrayList<QuestEditorLayout.Rect> candidates = new ArrayList<>();
        candidates.add(layout.tree); candidates.add(layout.context); candidates.add(layout.workspace);
        if (blueprintDetail != null) candidates.add(blueprintDetail);
        if (blueprintCanvas != null) candidates.add(blueprintCanvas);
        // Every panel containing the label's origin overrides the bounds, so the last one in the
        // list wins. The blueprint canvas beats the detail panel, which beats the workspace.
        for (QuestEditorLayout.Rect panel : candidates) {
            if (panel.contains(label.x(), label.y())) {
                right = panel.right() - 8; bottom = panel.bottom() - 6;
            }
        }
        // The bottom shrinks to 2 pixels above the nearest label below it in roughly the same
        // column.
        for (Label next : labels) {
            if (next != label && next.overlay() == label.overlay() && next.x() >= label.x() - 4
                    && next.x() < right && next.y() > label.y()) bottom = Math.min(bottom, next.y() - 2);
        }
        // Buttons below the label limit its height in the same way.
        for (StyledButton next : buttons) {
            if (next.overlay() == label.overlay() && next.x() >= label.x() - 4
                    && next.x() < right && next.y() > label.y()) bottom = Math.min(bottom, next.y() - 2);
        }
        completeLabels.drawParagraphs(graphics, font, label, List.of(DochiGameEditorText.literal(text)),
                label.x(), label.y(), Math.max(1, right - label.x()), Math.max(10, bottom - label.y()), labelColor, false, false, null, 1.0f);
    }

    private void drawButtons(GuiGraphics graphics, int mouseX, int mouseY, boolean overlayPass) {
        for (StyledButton button : buttons) if (button.overlay() == overlayPass && !detailClippedButtons.contains(button)) drawButton(graphics, mouseX, mouseY, overlayPass, button);
    }

}
