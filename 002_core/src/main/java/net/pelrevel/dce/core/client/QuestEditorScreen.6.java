package net.pelrevel.dce.core.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.DialogueActionJsonPicker;
import net.pelrevel.dce.core.api.DialogueActionJsonPickerRegistry;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueQuestAction;
import net.pelrevel.dce.core.quest.QuestEditorDocument;
import net.pelrevel.dce.core.quest.QuestJson;
import net.pelrevel.dce.core.quest.QuestPackSnapshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.MultiLineEditBox;

/**
 * Quest editor with a project tree, central workspace, and context inspector.
 */
@Environment(EnvType.CLIENT)
final class QuestEditorScreen extends Screen implements ServerJsonClientReceiver {

    /**
     * Each page carries a translation key and the English text used when no translation exists.
     */
    @Environment(EnvType.CLIENT)
    private enum Page {
        INFO("tab.info", "Info"),
        OBJECTIVES("tab.objectives", "Objectives"),
        REWARDS("tab.rewards", "Rewards"),
        ACTIONS("tab.actions", "Actions"),
        BLUEPRINT("tab.blueprint", "Blueprint");

        final String key;
        final String fallback;

        Page(String key, String fallback) {
            this.key = key;
            this.fallback = fallback;
        }
    }

    /**
     * The screen shows at most one overlay at a time, tracked by the overlay field.
     */
    @Environment(EnvType.CLIENT)
    private enum Overlay {
        NONE,
        LOAD,
        LOAD_PREVIEW,
        SAVE_AS,
        PICKER,
        CONFIRM,
        TEXT_STYLE,
        TEXT_ALIGNMENT
    }

    @Environment(EnvType.CLIENT)
    private enum LoadSource { DRM, CUSTOM_NPCS }

    @Environment(EnvType.CLIENT)
    private enum ValueListDrag { NONE, REWARD, ACTION }

    @Environment(EnvType.CLIENT)
    private record MultilineFieldStyle(
        String key,
        MultiLineEditBox box,
        int x,
        int y,
        int width,
        int height,
        boolean overlay
    ) {
    }

    @Environment(EnvType.CLIENT)
    private record TreeEntry(TreeKind kind, String id, String parentId, String label) {
    }

    @Environment(EnvType.CLIENT)
    private record ValueRow(int x, int y, int width, int height, int index, JsonObject value) {
        boolean contains(double mouseX, double mouseY) {
            return inside(mouseX, mouseY, x, y, width, height);
        }
    }

    @Environment(EnvType.CLIENT)
    private record SectionRule(int x, int y, int width) {
    }

    private final int entityId;
    /**
     * Latest server JSON id lists, keyed by server JSON kind.
     */
    private final Map<String, List<String>> actionJsonLists = new LinkedHashMap<>();
    private final DialogueDocument returnDocument;

    private final QuestEditorSession session = new QuestEditorSession(QuestEditorDocument.defaults());
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final EditorLabelList completeLoadRows = new EditorLabelList();
    private final EditorLabelList completePickerRows = new EditorLabelList();
    private final EditorLabelList completeDiagnosticRows = new EditorLabelList();
    private final List<SectionRule> sectionRules = new ArrayList<>();
    private final Set<StyledButton> detailClippedButtons = new LinkedHashSet<>();
    private final Set<FieldStyle> detailClippedFields = new LinkedHashSet<>();
    private final Set<MultilineFieldStyle> detailClippedMultilineFields = new LinkedHashSet<>();
    private final Set<Label> detailClippedLabels = new LinkedHashSet<>();
    private final Set<SectionRule> detailClippedRules = new LinkedHashSet<>();
    private final List<ValueRow> rewardRows = new ArrayList<>();
    private final List<ValueRow> actionRows = new ArrayList<>();
    private final List<ExternalEntry> externalEntries = new ArrayList<>();
    private final Set<String> externalSelection = new LinkedHashSet<>();
    private final Set<String> pickerSelection = new LinkedHashSet<>();
    private QuestEditorLayout layout;
    private QuestEditorLayout.Rect scrollingDetailPanel;
    private Page page = Page.INFO;
    private Overlay overlay = Overlay.NONE;
    private LoadSource loadSource = LoadSource.DRM;
    private String loadSearch = "";
    private String selectedPack = "";
    private final EditorLabelList completeTreeRows = new EditorLabelList();
    private final ConditionGroupEditorPanel additionalConditionsPanel = new ConditionGroupEditorPanel();
    private QuestEditorLayout.Rect conditionsBounds;
    private int loadScroll;
    private int pickerScroll;
    private String pickerKey = "";
    private String pickerSearch = "";
    private List<String> pickerValues = List.of();
    private QuestPackSnapshot pendingExternalSnapshot;

    private final QuestEditorRequestState requests = new QuestEditorRequestState();

    private ValueListDrag draggingValueList = ValueListDrag.NONE;
    /**
     * -1 means no drag source or target.
     */
    private int valueDragFromIndex = -1;
    private int valueDragTargetIndex = -1;
    private double valueDragGrabOffsetX;
    private double valueDragGrabOffsetY;
    private int valueDragWidth;
    private int valueDragHeight;
    private String valueDragLabel = "";
    private int valueDragColor = -1;
    private boolean valueDragMoved;

    private TreeKind draggingTreeKind;
    private double treeDragGrabOffsetX;
    private double treeDragGrabOffsetY;
    private int treeDragWidth;
    private int treeDragHeight;
    private String treeDragLabel = "";
    private int treeDragColor = -1;
    private boolean draggingTree;

    private QuestEditorLayout.Rect blueprintCanvas;
    private QuestEditorLayout.Rect blueprintDetail;
    private String saveAsId = "";
    private String saveAsError = "";

    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();

    /**
     * The chosen option is written straight into the given property of the action.
     */
    private void actionOperation(FormBuilder b, JsonObject action, String property, List<String> options, String fallback) {
        String value = QuestJson.string(action, property, fallback);
        b.select(q("actions." + property, "Operation"), optionLabel(value),
            () -> openSinglePicker("action." + property, q("actions." + property, "Operation"),
                options, value, selected -> action.addProperty(property, selected)));
    }

    private void openActionObjectivePicker(JsonObject action, String current) {
        // Pending text in visible fields is committed first. If that fails, the picker is not
        // opened, so an invalid edit is not overwritten by a rebuild.
        if (!commitVisibleFields()) return;
        String quest = DialogueQuestAction.questId(action);
        String prefix = session.document().packId() + ":";
        Consumer<String> apply = selected -> DialogueQuestAction.setObjectiveId(action, selected);
        // A quest id of the form "pack:quest" is resolved locally only when the pack is the open
        // document's pack and that quest exists. For example, with pack "main", "main:intro" looks
        // up local quest "intro". Anything else goes to the external objective picker.
        if (quest.startsWith(prefix) && session.document().quest(quest.substring(prefix.length())) != null) {
            List<String> ids = session.document().objectives(quest.substring(prefix.length())).stream()
                .map(value -> QuestJson.string(value, "id", ""))
                .filter(value -> !value.isBlank()).toList();
            openSinglePicker("action.objective", q("objective.id", "Objective ID"), ids, current, apply);
        } else {
            DrmQuestPickerScreen.openObjective(this, quest, current, selected -> {
                // The external picker applies its value outside the form, so the change is wrapped
                // in beforeMutation/changed here and the screen is rebuilt to show it.
                session.beforeMutation("action.objective");
                apply.accept(selected);
                session.changed();
                init();
            });
        }
    }

    private void buildRegisteredActionFields(FormBuilder b, JsonObject action, String type) {
        DialogueActionJsonPicker picker = DialogueActionJsonPickerRegistry.find(type).orElse(null);
        if (picker != null) {
            // Value precedence is the picker's own property, then a plain "value" property, then
            // the picker default.
            String current = firstNonBlank(QuestJson.string(action, picker.property(), ""),
                QuestJson.string(action, "value", ""), picker.defaultValue());
            b.fieldWithPicker("action.json", DochiGameEditorText.translateIfKey(picker.label()), current, 512,
                () -> openActionJsonPicker(action, picker, current));
            // Scene actions also take three optional continuation targets, chosen from the node
            // ids of the dialogue this editor returns to.
            if ("dochi:scene".equals(type)) {
                for (String property : List.of("next", "onSkip", "onFailure")) {
                    String currentTarget = QuestJson.string(action, property, "");
                    b.fieldWithPicker("action." + property,
                        DochiGameEditorText.translateIfKey("dochi.scene.continue." + property), currentTarget, 256,
                        () -> openSinglePicker("action." + property, q("actions.dialogue_node", "Dialogue node"),
                            new ArrayList<>(returnDocument.nodes().keySet()), currentTarget,
                            selected -> action.addProperty(property, selected)));
                }
                b.note(q("actions.scene_continuation_help",
                    "Leave optional continuation targets blank if no dialogue should resume."),
                    DrmUiTextColors.secondary());
            }
            return;
        }
        // A copy is edited so removing "type" does not touch the action itself. Keeping "type" out
        // of the JSON means the parameter editor cannot change the action type.
        JsonObject parameters = action.deepCopy();
        parameters.remove("type");
        b.multiline("action.parameters", q("actions.parameters", "Advanced action parameters (JSON)"),
            new GsonBuilder().setPrettyPrinting().create().toJson(parameters), 108, 32768);
        b.note(q("actions.parameters_help",
            "This addon has no declared parameter picker. Edit its parameter object without changing the action type."),
            DrmUiTextColors.secondary());
    }

    private void openActionJsonPicker(
        JsonObject action,
        DialogueActionJsonPicker picker,
        String current
    ) {
        if (!commitVisibleFields()) {
            return;
        }
        // Lists received from the server earlier take precedence. The shared client cache is only
        // the fallback, and an empty array is used when neither has the kind.
        List<String> cached = actionJsonLists.get(picker.serverJsonKind());
        if (cached == null) {
            cached = ClientServerJsonListCache.get(picker.serverJsonKind());
        }
        List<String> values =
            Arrays.asList(EditorValueProvider.serverJsonIds(
                cached == null ? new String[0] : cached.toArray(String[]::new),
                current,
                picker.defaultValue()));
        openPicker("action.json", DochiGameEditorText.translateIfKey(picker.label()), values,
            Set.of(current), false,
            selected -> {
                // An empty selection leaves the action's property unchanged.
                if (!selected.isEmpty()) {
                    action.addProperty(picker.property(), selected.iterator().next());
                }
            });
        // The fresh list is requested after the picker is already open, so receiveServerJsonList
        // can swap in the newer values while it is showing.
        EditorJsonPipeline.forEditor(entityId, this).requestList(picker.serverJsonKind());
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        // The list is stored even if no picker is open, so the next openActionJsonPicker for this
        // kind finds it before the shared client cache.
        actionJsonLists.put(kind, List.copyOf(entries));
        JsonObject action = selectedAction();
        // Only refresh the visible list while the action JSON picker is the open overlay for a
        // selected action. Otherwise the stored copy is enough.
        if (action == null || overlay != Overlay.PICKER || !"action.json".equals(pickerKey)) {
            return;
        }
        DialogueActionJsonPicker picker =
            DialogueActionJsonPickerRegistry.find(QuestJson.string(action, "type", "")).orElse(null);
        // Responses for another server JSON kind, or for an action type with no registered picker,
        // must not replace the open list.
        if (picker == null || !picker.serverJsonKind().equals(kind)) {
            return;
        }
        String current = QuestJson.string(action, picker.property(), picker.defaultValue());
        pickerValues = Arrays.asList(
            EditorValueProvider.serverJsonIds(entries.toArray(String[]::new), current, picker.defaultValue()));
        // The new list can be shorter than the old one, so scroll and cached rows are reset before
        // the next draw.
        pickerScroll = 0;
        completePickerRows.reset();
    }

    private void buildLoadFlyout() {
        EditorFlyoutUi.LoadLayout shell = EditorFlyoutUi.jsonLoadLayout(layout.width, layout.height);
        addButton(shell.extensionX(), shell.extensionY(), 126,
            loadSource == LoadSource.DRM ? q("load.source_drm", "Source: DRM Packs")
                : q("load.source_customnpcs", "Source: CustomNPCs"),
            ignored -> switchLoadSource(), true, true, true);
        if (loadSource == LoadSource.CUSTOM_NPCS) {
            addButton(shell.extensionX() + 134, shell.extensionY(), 82, q("load.select_all", "Select All"),
                ignored -> toggleAllExternal(), false, !externalEntries.isEmpty(), true);
        }
        addField("load.search", shell.searchX(), shell.searchY(), shell.searchWidth(), loadSearch, 128, value -> {
            // A null search value is stored as an empty string, so filtering never sees null.
            loadSearch = value == null ? "" : value;
            // Changing the filter changes which rows exist, so scroll and row caches are reset and
            // the selection is normalised against the new filter.
            loadScroll = 0;
            completeLoadRows.reset();
            completeDiagnosticRows.reset();
            normalizeLoadSelection();
        }, true);
        if (loadSource == LoadSource.DRM) {
            addButton(shell.destructiveX(), shell.footerY(), shell.destructiveWidth(), q("load.delete", "Delete"),
                ignored -> requestDeletePack(), false, !selectedPack.isBlank(), true);
            addButton(shell.primaryX(), shell.footerY(), shell.primaryWidth(), q("load.open", "Load"),
                ignored -> requestSelectedPack(), false, !selectedPack.isBlank() && !requests.busy(), true);
        } else {
            addButton(shell.primaryX(), shell.footerY(), shell.primaryWidth(), q("load.preview", "Preview"),
                ignored -> requestExternalPreview(), false, !externalSelection.isEmpty() && !requests.busy(), true);
        }
        addButton(shell.cancelX(), shell.footerY(), shell.cancelWidth(), q("load.cancel", "Cancel"),
            ignored -> closeOverlay(), false, true, true);
    }

    private void buildExternalPreview() {
        EditorFlyoutUi.LoadLayout shell = EditorFlyoutUi.jsonLoadLayout(layout.width, layout.height);
        addButton(shell.destructiveX(), shell.footerY(), shell.destructiveWidth(), q("load.back", "Back"),
            ignored -> { overlay = Overlay.LOAD; init(); }, false, true, true);
        addButton(shell.primaryX(), shell.footerY(), shell.primaryWidth(), q("load.open_draft", "Open Draft"),
            ignored -> requestOpenExternalDraft(), false, pendingExternalSnapshot != null, true);
        addButton(shell.cancelX(), shell.footerY(), shell.cancelWidth(), q("load.cancel", "Cancel"),
            ignored -> closeOverlay(), false, true, true);
    }

    private void buildSaveAsFlyout() {
        EditorFlyoutUi.SaveAsLayout shell = EditorFlyoutUi.jsonSaveAsLayout(layout.width, layout.height);
        addField("saveas.id", shell.nameX(), shell.nameY(), shell.nameWidth(),
            saveAsId, 160, value -> { saveAsId = value; saveAsError = ""; }, true);
        addButton(shell.primaryX(), shell.footerY(), shell.primaryWidth(), q("save_as", "Save As"),
            ignored -> save(true), false, !requests.busy(), true);
        addButton(shell.cancelX(), shell.footerY(), shell.cancelWidth(), q("load.cancel", "Cancel"),
            ignored -> closeOverlay(), false, true, true);
    }

    private void buildPickerFlyout() {
        EditorFlyoutUi.LoadLayout shell = EditorFlyoutUi.jsonLoadLayout(layout.width, layout.height);
        addField("picker.search", shell.searchX(), shell.searchY(), shell.searchWidth(), pickerSearch, 128, value -> {
            // A null value is treated as an empty search, and the list restarts at the top.
            pickerSearch = value == null ? "" : value;
            pickerScroll = 0;
            completePickerRows.reset();
        }, true);
        addButton(shell.primaryX(), shell.footerY(), shell.primaryWidth(), q("picker.apply", "Apply"),
            ignored -> applyPicker(), false, !pickerSelection.isEmpty(), true);
        addButton(shell.cancelX(), shell.footerY(), shell.cancelWidth(), q("load.cancel", "Cancel"),
            ignored -> closePicker(), false, true, true);
    }

    private void buildConfirmFlyout() {
        // The confirm dialog is a fixed 520x150 box centred on the screen. On an 854x480 screen it
        // sits at 167,165. Continue spans x+314..x+406 and Cancel spans x+414..x+502, leaving an
        // 18 px right margin.
        int width = 520;
        int height = 150;
        int x = (layout.width - width) / 2;
        int y = (layout.height - height) / 2;
        addButton(x + width - 206, y + height - 32, 92, q("confirm.continue", "Continue"),
            ignored -> confirmAction(), false, true, true);
        addButton(x + width - 106, y + height - 32, 88, q("load.cancel", "Cancel"),
            ignored -> closeOverlay(), false, true, true);
    }

    private void renderEditor(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, layout.width, layout.height, -653586410);
        drawMainPanel(graphics, layout.root);
        EditorTopbarLayout.drawDivider(graphics, layout.width);
        // The blueprint page swaps the tree, context and workspace panels for a canvas and a
        // detail panel.
        if (page == Page.BLUEPRINT) {
            if (blueprintCanvas != null) {
                drawPanel(graphics, blueprintCanvas);
            }
            if (blueprintDetail != null) {
                drawPanel(graphics, blueprintDetail);
            }
            drawBlueprintGrid(graphics);
        } else {
            drawPanel(graphics, layout.tree);
            drawPanel(graphics, layout.context);
            drawPanel(graphics, layout.workspace);
        }
        graphics.fill(layout.status.x(), layout.status.y(), layout.status.right(), layout.status.bottom(),
            -871032287);
        drawResizeBars(graphics, mouseX, mouseY);
        drawBlueprintLinks(graphics);
        drawBlueprintCards(graphics, mouseX, mouseY);
        drawRows(graphics, mouseX, mouseY, false);
        if (page != Page.BLUEPRINT) {
            List<TreeEntry> treeEntries = treeEntries();
            int selection = -1;
            // There is no break, so if several entries match, the last one is highlighted.
            for (int i = 0; i < treeEntries.size(); i++) {
                if (treeSelectionMatches(treeEntries.get(i))) {
                    selection = i;
                }
            }
            completeTreeRows.draw(graphics, font, selection, mouseX, mouseY);
        }
        drawSectionRules(graphics);
        drawListScrollbars(graphics);
        // The column divider sits 8 px left of the scrolling detail panel and is inset 8 px at the
        // top and bottom of the workspace. It appears only on pages that use that panel.
        if (scrollingDetailPanel != null
            && (page == Page.OBJECTIVES || page == Page.REWARDS || page == Page.ACTIONS)) {
            DrmUiSkinRenderer.drawClientColumnDivider(graphics,
                scrollingDetailPanel.x() - 8,
                layout.workspace.y() + 8,
                layout.workspace.height() - 16,
                -11181710);
        }
        drawValueListDragMarker(graphics);
        drawTreeDropMarker(graphics);
        drawLabels(graphics, false);
        drawButtons(graphics, mouseX, mouseY, false);
        drawStatus(graphics);
        drawFieldBackdrops(graphics, false);
        renderSingleLineFields(graphics, mouseX, mouseY, partialTick, false);
        renderMultilineFields(graphics, false);
        // Clipped detail content is drawn after the unclipped widgets and before its scrollbar, so
        // the scrollbar stays on top of scrolled content.
        drawClippedDetailContent(graphics, mouseX, mouseY, partialTick);
        drawDetailFlowScrollbar(graphics);
        if (conditionsBounds != null) {
            QuestEditorLayout.Rect p = conditionsBounds;
            EditorLabelUi.draw(graphics, font,
                DochiGameEditorText.literal(q("section.additional_conditions", "ADDITIONAL CONDITIONS")),
                p.x() + 8, p.y() + 10, p.width() - 16, -7488513, false);
            additionalConditionsPanel.render(graphics, mouseX, mouseY, partialTick);
            // The help text is anchored to the bottom of the conditions area, reserving
            // conditionHelpHeight() plus an 8 px margin.
            EditorLabelUi.draw(graphics, font,
                DochiGameEditorText.literal(q("additional_conditions.context_help",
                    "Context Entity conditions pass an NPC only during NPC-driven checks; automatic checks have no context entity.")),
                p.x() + 8, p.bottom() - 8 - conditionHelpHeight(), p.width() - 16,
                DrmUiTextColors.secondary(), false);
        }
        // Alignment buttons are moved every frame to sit just above the top-right corner of each
        // inline multiline field. Overlay fields are skipped.
        for (MultilineFieldStyle field : multilineFieldStyles) {
            if (!field.overlay()) {
                textAlignment.relocate(field.key(), widgetX(field.box(), field.x())
                    + widgetWidth(field.box(), field.width()) - EditorTextAlignmentControl.buttonWidth(),
                    widgetY(field.box(), field.y()) - EditorTextAlignmentControl.buttonHeight());
            }
        }
        textAlignment.renderButtons(graphics, font, mouseX, mouseY);
        // Command suggestions are hidden while any overlay is open.
        if (overlay == Overlay.NONE) {
            renderCommandSuggestions(graphics, mouseX, mouseY);
        }
        // Drag ghosts are drawn last so they float above every panel and widget.
        drawListDragGhosts(graphics, mouseX, mouseY);
    }

    private void drawSectionRules(GuiGraphics graphics) {
        for (SectionRule rule : sectionRules) {
            // Rules that belong to the scrolling detail panel are skipped here.
            // drawClippedDetailContent draws them inside the scissor instead.
            if (!detailClippedRules.contains(rule)) {
                drawSectionRule(graphics, rule);
            }
        }
    }

    private void drawClippedDetailContent(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        float partialTick
    ) {
        if (scrollingDetailPanel == null) {
            return;
        }
        // Focus is read once, so every backdrop in this pass agrees on which field is focused.
        GuiEventListener focused = focusedWidget();
        withDetailScissor(graphics, () -> {
            detailClippedRules.forEach(rule -> drawSectionRule(graphics, rule));
            detailClippedLabels.forEach(label -> drawLabel(graphics, label));
            detailClippedButtons.forEach(button -> drawButton(graphics, mouseX, mouseY, false, button));
            // Backdrops are drawn before any field text, so text is never covered by a later
            // backdrop.
            detailClippedFields.forEach(field -> drawFieldBackdrop(graphics, field, focused));
            detailClippedMultilineFields.forEach(field ->
                drawMultilineFieldBackdrop(graphics, field, focused));
            detailClippedFields.forEach(field ->
                field.box().render(graphics, mouseX, mouseY, partialTick));
            detailClippedMultilineFields.forEach(field -> renderMultilineFieldText(graphics, field));
        });
    }

    private void drawSectionRule(GuiGraphics graphics, SectionRule rule) {
        DrmUiSkinRenderer.drawClientDivider(graphics, rule.x(), rule.y(), rule.width(),
            -12959926);
    }

    private void drawValueListDragMarker(GuiGraphics graphics) {
        // Nothing is marked until the drag has moved and a target row has been found. -1 means no
        // target.
        if (!valueDragMoved || valueDragTargetIndex < 0) {
            return;
        }
        List<ValueRow> rows = draggingValueList == ValueListDrag.REWARD ? rewardRows : actionRows;
        for (ValueRow row : rows) {
            if (row.index() != valueDragTargetIndex) {
                continue;
            }
            // Moving down (target index above the start index) draws the marker under the target
            // row, moving up draws it over. For example, dragging row 1 onto row 3 marks the
            // bottom edge of row 3, while dragging row 3 onto row 1 marks the top edge of row 1.
            int y = valueDragTargetIndex > valueDragFromIndex ? row.y() + row.height() : row.y();
            EditorListDragUi.drawInsertionMarker(graphics, row.x(), y, row.width());
            return;
        }
    }

    private void drawListDragGhosts(GuiGraphics graphics, int mouseX, int mouseY) {
        // No drag ghost is shown while an overlay covers the editor.
        if (overlay != Overlay.NONE) {
            return;
        }
        if (draggingTree && draggingTreeKind != null && treeDragWidth > 0 && treeDragHeight > 0) {
            EditorListDragUi.drawGhost(graphics, mouseX, mouseY, treeDragGrabOffsetX,
                treeDragGrabOffsetY, treeDragWidth, treeDragHeight, layout.width, layout.height,
                rect -> EditorLabelUi.draw(graphics, font,
                    DochiGameEditorText.literal(LegacyTextFormatting.render(treeDragLabel)),
                    rect.x() + 6, rect.y() + 6, rect.width() - 12, treeDragColor, false));
        }
        // A value row shows a ghost only after the pointer has moved, so a plain click draws
        // nothing. A zero-size ghost is also skipped.
        if (valueDragMoved && draggingValueList != ValueListDrag.NONE && valueDragWidth > 0
            && valueDragHeight > 0) {
            EditorListDragUi.drawGhost(graphics, mouseX, mouseY, valueDragGrabOffsetX,
                valueDragGrabOffsetY, valueDragWidth, valueDragHeight, layout.width, layout.height,
                rect -> EditorLabelUi.draw(graphics, font,
                    DochiGameEditorText.literal(LegacyTextFormatting.render(valueDragLabel)),
                    rect.x() + 6, rect.y() + 6, rect.width() - 12, valueDragColor, false));
        }
    }
}
