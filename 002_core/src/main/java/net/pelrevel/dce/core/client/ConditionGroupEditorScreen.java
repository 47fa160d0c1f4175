/*
 * Edits a group of dialogue conditions held in a DialogueConditionGroupEditorModel that is built
 * from the open request's condition group. Apply passes model.result() to request.onApply() and
 * then returns to the owner screen; Cancel and closing the screen return without applying. The
 * left column lists the conditions as variable-height rows with wheel scrolling, a draggable
 * scrollbar and drag-to-reorder, and the right column holds type, scope, operator, key, value-type
 * and value controls for the selected condition. Button handlers first call commitFields to copy
 * the text boxes into the selected JSON object, then change the model, then call init, which
 * rebuilds every widget from model state and ends in reflowCompleteForm registering all controls,
 * captions and the list with an EditorOwnerFormFlow. Mouse coordinates are divided by renderScale
 * so layout and hit tests work in unscaled editor units.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.DochiPlatform;
import net.pelrevel.dce.core.api.DialogueConditionRegistry;
import net.pelrevel.dce.core.api.client.ConditionEditorOpenRequest;
import net.pelrevel.dce.core.api.client.ConditionTargetPickerRegistry;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.QuestCompatClientService;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroupEditorModel;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;

@Environment(EnvType.CLIENT)
final class ConditionGroupEditorScreen extends DochiEditorScreen {
    private static final int ROW_HEIGHT = 28;

    private final ConditionEditorOpenRequest request;
    /**
     * Owns the condition list and the selection; the selected JsonObject it returns is changed in
     * place by commitFields, setSelectedKey, cycleScope and cycleValueType.
     */
    private final DialogueConditionGroupEditorModel model;
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<ConditionRow> conditionRows = new ArrayList<>();
    /**
     * Form-flow helper: init and reflowCompleteForm register controls with it, render wraps
     * drawing in its clip/unclip calls, and the input handlers consult it before their own
     * handling.
     */
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    /**
     * Links each painted StyledButton to the native Control that receives clicks; keyed by
     * instance because StyledButton fields change during reflow.
     */
    private final Map<StyledButton, Button> nativeButtons = new IdentityHashMap<>();
    private final List<FullCaption> fullCaptions = new ArrayList<>();
    private final Map<Integer, EditorOwnerFormFlow.Control> nativeConditionRows = new HashMap<>();
    /**
     * Per-row heights with 4 px spacing, rebuilt by layoutConditionRows; it stays empty until the
     * first layout.
     */
    private LabelFlowLayout.Rows rowMetrics = new LabelFlowLayout.Rows(List.<Integer>of(), 4);
    /**
     * Default viewport values; init recomputes all four from the column geometry and the form flow
     * may move listY.
     */
    private int listX = 36;
    private int listY = 194;
    private int listWidth = 262;
    private int listHeight = 260;
    /**
     * Set while the scrollbar thumb is held; listGrab is the cursor's offset inside the thumb at
     * the moment of the press.
     */
    private boolean listDragging;
    private int listGrab;

    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    /**
     * These are null when nothing is selected, and valueField is also null when the value is
     * hidden, so commitFields checks each before reading.
     */
    private EditBox keyField;
    private EditBox valueField;
    /**
     * Pixel offset into the stacked rows, kept within range by rowMetrics.clampScroll.
     */
    private int conditionScroll;
    private boolean draggingCondition;
    /**
     * Both are -1 outside a drag; conditionDropIndex is an insertion slot from 0 to model.size(),
     * not a row index.
     */
    private int draggedConditionIndex = -1;
    private int conditionDropIndex = -1;

    ConditionGroupEditorScreen(ConditionEditorOpenRequest request) {
        // The super call has to run before the null check, so a null request gets the fallback
        // title and then fails.
        super(request == null ? Component.translatable("screen.dochi.condition_editor.title") : request.title());
        if (request == null) {
            throw new IllegalArgumentException("Condition editor request is null");
        }
        this.request = request;
        // The model is created once per screen; init rebuilds widgets around it, so edits survive
        // every rebuild.
        this.model = new DialogueConditionGroupEditorModel(request.conditionGroup());
    }

    @Override
    protected void init() {
        // init runs again after nearly every change, so all widget bookkeeping is cleared and any
        // capture in the form flow cancelled; nulling the fields keeps commitFields from reading
        // boxes of the previous build.
        clearWidgets();
        styledButtons.clear();
        nativeButtons.clear();
        nativeConditionRows.clear();
        fullForms.cancelCapture();
        conditionRows.clear();
        fieldStyles.clear();
        keyField = null;
        valueField = null;

        // The same constants appear in renderEditor and reflowCompleteForm and must stay in sync.
        // For example, with editorWidth 800 the right column starts at x 322 and rightW = 800 -
        // 322 - 24 = 454.
        int width = editorWidth();
        int height = editorHeight();
        int top = 70;
        int bottom = height - 22;
        int leftW = 286;
        int leftX = 24;
        int rightX = leftX + leftW + 12;
        int rightW = width - rightX - 24;

        addButton(width - 190, 16, 78,
                tr("screen.dochi.condition_editor.apply"),
                button -> applyAndClose());
        addButton(width - 104, 16, 80,
                tr("screen.dochi.condition_editor.cancel"),
                button -> closeToOwner());

        // Committing before the toggle keeps typed text, since init replaces the text boxes with
        // new ones filled from the model.
        addButton(leftX + 12, top + 38, 124,
                tr(model.enabled() ? "screen.dochi.condition_editor.enabled_on" : "screen.dochi.condition_editor.enabled_off"),
                button -> {
                    commitFields();
                    model.setEnabled(!model.enabled());
                    init();
                });
        addButton(leftX + 144, top + 38, leftW - 156,
                tr("screen.dochi.condition_editor.mode", model.mode().toUpperCase(Locale.ROOT)),
                button -> {
                    commitFields();
                    model.toggleMode();
                    init();
                });

        int commandY = top + 66;
        int gap = 6;
        // Three buttons share leftW - 24 = 262 px minus two 6 px gaps: (262 - 12) / 3 = 83 px each
        // in integer division.
        int commandW = (leftW - 24 - gap * 2) / 3;
        addButton(leftX + 12, commandY, commandW,
                tr("screen.dochi.condition_editor.add"),
                button -> {
                    commitFields();
                    if (model.add()) {
                        // Scrolls only when the model reports that a condition was added, so the
                        // new selection is brought into view.
                        ensureSelectionVisible(visibleRows(bottom - top));
                    }
                    init();
                });
        addButton(leftX + 12 + commandW + gap, commandY, commandW,
                tr("screen.dochi.condition_editor.duplicate"),
                button -> {
                    commitFields();
                    if (model.duplicateSelected()) {
                        ensureSelectionVisible(visibleRows(bottom - top));
                    }
                    init();
                });
        addButton(leftX + 12 + (commandW + gap) * 2, commandY, commandW,
                tr("screen.dochi.condition_editor.remove"),
                button -> {
                    commitFields();
                    model.removeSelected();
                    // Runs after removal so whichever condition the model selects next is scrolled
                    // into view.
                    ensureSelectionVisible(visibleRows(bottom - top));
                    init();
                });

        int moveY = top + 92;
        // Two buttons across 262 px with one gap: (262 - 6) / 2 = 128 px each.
        int moveW = (leftW - 24 - gap) / 2;
        addButton(leftX + 12, moveY, moveW,
                tr("screen.dochi.condition_editor.up"),
                button -> {
                    commitFields();
                    model.moveSelected(-1);
                    ensureSelectionVisible(visibleRows(bottom - top));
                    init();
                });
        addButton(leftX + 12 + moveW + gap, moveY, moveW,
                tr("screen.dochi.condition_editor.down"),
                button -> {
                    commitFields();
                    model.moveSelected(1);
                    ensureSelectionVisible(visibleRows(bottom - top));
                    init();
                });

        // The list sits under the command rows; e.g. editorHeight 480 gives bottom 458, listY 194
        // and listHeight 458 - 194 - 8 = 256, never less than 24.
        listX = leftX + 12;
        listY = top + 124;
        listWidth = leftW - 24;
        listHeight = Math.max(24, bottom - listY - 8);
        // Must follow the viewport assignments because row rectangles are derived from listX,
        // listY, listWidth and listHeight.
        layoutConditionRows();

        JsonObject selected = model.selected();
        // With no selection only the list, the buttons built above and the two headings are
        // registered; the detail controls are skipped.
        if (selected == null) {
            reflowCompleteForm();
            return;
        }

        int contentX = rightX + 24;
        int labelW = 118;
        int fieldX = contentX + labelW;
        // e.g. rightW 454 gives fieldW = 454 - 118 - 48 = 288; narrow screens still get at least
        // 180.
        int fieldW = Math.max(180, rightW - labelW - 48);
        String type = conditionType(selected);
        // Stored-data conditions gain a scope button at top+88, which pushes the operator to
        // top+168 and the value to top+236; reflowCompleteForm places its captions at the same
        // offsets plus 6.
        boolean statsNpc = "cnpc_stored_data".equals(type);

        addButton(fieldX, top + 54, Math.min(240, fieldW), conditionTypeLabel(type), button -> {
            commitFields();
            cycleType();
            init();
        });
        if (statsNpc) {
            addButton(fieldX, top + 88, Math.min(240, fieldW),
                    scopeLabel(DialogueDocument.string(selected, "scope", "player")),
                    button -> {
                        commitFields();
                        cycleScope();
                        init();
                    });
        }
        // Operator row position depends on whether the scope row was inserted above it.
        int opY = statsNpc ? top + 168 : top + 88;
        addButton(fieldX, opY, Math.min(240, fieldW),
                operatorLabel(DialogueDocument.string(selected, "op", defaultOperator(type))),
                button -> {
                    commitFields();
                    cycleOperator();
                    init();
                });

        boolean searchableKey = searchableKey(type);
        int findW = 68;
        int findGap = 8;
        // Room for the Find button (68 + 8 gap) is taken off first, then clamped to 120..300; e.g.
        // fieldW 288 with a searchable key gives 212.
        int keyW = Math.max(120, Math.min(300, fieldW - (searchableKey ? findW + findGap : 0)));
        keyField = addField(fieldX, top + 134, keyW, keyValue(selected, type), 256);
        if (searchableKey) {
            addButton(fieldX + keyW + findGap, top + 134, findW,
                    EditorControlUi.findLabel(tr("screen.dochi.condition_editor.find")),
                    button -> openKeyPicker(type));
        }

        // Reads the operator with the type's first operator as default, matching what
        // cycleOperator treats as current for a condition with no "op".
        String operator = DialogueDocument.string(selected, "op", defaultOperator(type));
        if (DialogueConditionPanel.needsValueType(type, operator)) {
            addButton(fieldX, top + 202, Math.min(240, fieldW),
                    valueTypeLabel(DialogueDocument.string(selected, "valueType", "auto")),
                    button -> {
                        commitFields();
                        cycleValueType();
                        init();
                    });
        }
        if (showsValue(type, operator)) {
            // Numeric value types get a narrower box, 160 px instead of 300, capped by fieldW.
            int valueW = Math.min(numericValue(type) ? 160 : 300, fieldW);
            int valueY = statsNpc ? top + 236 : top + 168;
            valueField = addField(fieldX, valueY, valueW, conditionValue(selected, type), 512);
        }
        reflowCompleteForm();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Mouse positions are mapped into unscaled editor space; at a scale within 0.01 of 1 the
        // pose push is skipped.
        double scale = renderScale();
        int scaledMouseX = (int) Math.round(mouseX / scale);
        int scaledMouseY = (int) Math.round(mouseY / scale);
        if (Math.abs(scale - 1.0D) < 0.01D) {
            renderEditor(graphics, scaledMouseX, scaledMouseY, partialTick);
            return;
        }
        // Push and pop bracket the scale so it does not leak into later rendering.
        graphics.pose().pushPose();
        graphics.pose().scale((float) scale, (float) scale, 1.0F);
        renderEditor(graphics, scaledMouseX, scaledMouseY, partialTick);
        graphics.pose().popPose();
    }

    /**
     * Uses the same column geometry as init so painted panels line up with the widgets.
     */
    private void renderEditor(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int width = editorWidth();
        int height = editorHeight();
        int top = 70;
        int bottom = height - 22;
        int leftW = 286;
        int leftX = 24;
        int rightX = leftX + leftW + 12;
        int rightW = width - rightX - 24;

        graphics.fill(0, 0, width, height, 0xEE111820);
        DrmUiSkinRenderer.drawClientMainPanel(graphics, 6, 6, width - 12, height - 12, 0xF0171D25, 0xFF677184);
        DrmUiSkinRenderer.drawClientDivider(graphics, 14, 50, width - 28, 0xFF62676A);

        graphics.fill(rightX - 6, top, rightX - 5, bottom, 0xFF3D444A);

        graphics.drawString(font, request.title(), 28, 28, 0xFFA7FF70, false);
        // clip reports whether it applied a clip, and that flag is handed back to unclip; the
        // finally blocks keep clip and scissor state balanced even if drawing throws.
        boolean listClip = fullForms.clip(graphics, "conditions");
        try {
            // Scissoring to the viewport cuts off rows that are partly scrolled past its edges.
            GuiPoseScissor.push(graphics, listX, listY, listWidth, listHeight);
            try {
                for (ConditionRow row : conditionRows) {
                    // Skip rows scrolled fully out of the list viewport
                    if (row.y() + row.height() <= listY || row.y() >= listY + listHeight) {
                        continue;
                    }
                    boolean selected = row.index() == model.selectedIndex();
                    boolean dragging = draggingCondition && row.index() == draggedConditionIndex;
                    boolean hovered = inside(mouseX, mouseY, row.x(), row.y(), row.width(), row.height());
                    // Colour priority is dragged row, then selected, then hovered, then plain.
                    int fill = dragging ? 0xEE30452D : selected ? 0xCC2E4C70 : hovered ? 0xCC2B313B : 0xAA202630;
                    int stroke = dragging ? 0xFFA7FF70 : selected ? 0xFF7BB5FF : hovered ? 0xFF69788C : 0xFF46515F;
                    graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), fill);
                    graphics.renderOutline(row.x(), row.y(), row.width(), row.height(), stroke);
                    EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(conditionSummary(row.index())),
                            row.x() + 8, row.y() + 6, row.width() - 16, 0xFFE2E8F0, false);
                }
                // Drawn inside the scissor, so a drop marker beyond the viewport is cut off.
                renderConditionDropGuide(graphics, top + 124, leftX + 12, leftW - 24, visibleRows(bottom - top));
            } finally {
                graphics.disableScissor();
            }
            // Painted after the scissor is released.
            drawConditionScrollbar(graphics);
        } finally {
            fullForms.unclip(graphics, listClip);
        }
        // The empty-list hint is drawn at a fixed position under the list heading.
        if (model.size() == 0) {
            graphics.drawString(font, tr("screen.dochi.condition_editor.empty"),
                    leftX + 18, top + 138, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        }
        // Captions come from reflowCompleteForm, and each is clipped by the form flow on its own.
        for (FullCaption caption : fullCaptions) {
            boolean clip = fullForms.clip(graphics, caption);
            try {
                EditorLabelUi.draw(graphics, font, caption.text,
                        caption.x, caption.y, caption.width, caption.color, false);
            } finally {
                fullForms.unclip(graphics, clip);
            }
        }
        // Order matters: text fields, then styled buttons over their native controls, then the
        // form flow's own drawing on top.
        renderCompleteWidgets(graphics, mouseX, mouseY, partialTick);
        drawStyledButtons(graphics, mouseX, mouseY);
        fullForms.draw(graphics);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double scale = renderScale();
        double scaledMouseX = mouseX / scale;
        double scaledMouseY = mouseY / scale;
        // The form flow gets the first claim on a click, then the condition scrollbar.
        if (fullForms.click(scaledMouseX, scaledMouseY, button)
                || clickConditionScrollbar(scaledMouseX, scaledMouseY, button)) {
            return true;
        }
        for (GuiEventListener child : children()) {
            // Widgets the form flow does not allow at this point, such as clipped ones, are passed
            // over.
            if (!fullForms.allows(child, scaledMouseX, scaledMouseY)) continue;
            if (nativeConditionRows.containsValue(child) && (!fullForms.allows("conditions", scaledMouseX, scaledMouseY)
                    || !inside(scaledMouseX, scaledMouseY, listX, listY, listWidth - 10, listHeight))) continue;
            if (child.mouseClicked(scaledMouseX, scaledMouseY, button)) {
                setFocused(child);
                return true;
            }
        }
        // A left click on a visible row commits the fields, selects the row, rebuilds the screen
        // and then starts a reorder drag; init leaves the drag fields alone, so they survive the
        // rebuild.
        if (button == 0) {
            for (ConditionRow row : conditionRows) {
                // Clicks outside the list viewport, minus the 10 px scrollbar strip, end the row
                // search.
                if (!fullForms.allows("conditions", scaledMouseX, scaledMouseY)
                        || !inside(scaledMouseX, scaledMouseY, listX, listY, listWidth - 10, listHeight)) break;
                if (!inside(scaledMouseX, scaledMouseY, row.x(), row.y(), row.width(), row.height())) continue;
                commitFields();
                model.select(row.index());
                init();
                draggingCondition = true;
                draggedConditionIndex = model.selectedIndex();
                conditionDropIndex = draggedConditionIndex;
                return true;
            }
        }
        // Any unhandled left click is still consumed; other buttons report false.
        return button == 0;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // A held scrollbar thumb takes priority over any other drag.
        if (button == 0 && listDragging) {
            dragConditionScrollbar(mouseY / renderScale());
            return true;
        }
        if (fullForms.drag(mouseX / renderScale(), mouseY / renderScale(), button)) {
            return true;
        }
        // While reordering, the list scrolls near its edges first so the drop slot is computed
        // against the new scroll.
        if (button == 0 && draggingCondition) {
            double scaledMouseY = mouseY / renderScale();
            autoScrollConditionDrag(scaledMouseY);
            updateConditionDrop(scaledMouseY);
            return true;
        }
        // The rest go to the superclass in editor coordinates, deltas included.
        return super.mouseDragged(mouseX / renderScale(), mouseY / renderScale(), button,
                deltaX / renderScale(), deltaY / renderScale());
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing ends a scrollbar drag without touching the selection.
        if (button == 0 && listDragging) { listDragging = false; return true; }
        if (fullForms.release(button)) return true;
        if (button == 0 && draggingCondition) {
            // Moves the selected condition to the insertion slot chosen during the drag.
            if (conditionDropIndex >= 0) {
                model.moveSelectedTo(conditionDropIndex);
            }
            resetConditionDrag();
            // After the move, the rows are rebuilt and the selection is scrolled into view.
            ensureSelectionVisible(visibleRows(editorHeight() - 92));
            init();
            return true;
        }
        return super.mouseReleased(mouseX / renderScale(), mouseY / renderScale(), button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        double scale = renderScale();
        double scaledMouseX = mouseX / scale;
        double scaledMouseY = mouseY / scale;
        // The wheel delta is not divided by the scale; one notch of 1.0 scrolls 30 px up.
        double scaledDeltaY = deltaY;
        if (fullForms.allows("conditions", scaledMouseX, scaledMouseY)
                && inside(scaledMouseX, scaledMouseY, listX, listY, listWidth, listHeight)) {
            conditionScroll = rowMetrics.clampScroll(
                    conditionScroll - (int) Math.round(scaledDeltaY * 30.0D),
                    listHeight);
            layoutConditionRows();
            return true;
        }
        // Wheel input outside the list goes to the form flow.
        return fullForms.wheel(scaledMouseX, scaledMouseY, scaledDeltaY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // An open dropdown gets keys before the clipboard shortcuts.
        if (EditorDropdownLayer.key(this, keyCode)) return true;
        if (EditorListClipboard.shortcut(this, keyCode, modifiers)) {
            commitFields();
            // 67 is the C key: copy the selected condition; any other shortcut pastes
            if (keyCode == 67) {
                if (model.selected() != null) {
                    EditorListClipboard.copy("drm.conditions", List.of(model.selected()));
                }
            } else {
                // Pasted conditions are appended after existing ones; once the list holds 128 the
                // rest are dropped.
                for (JsonElement value : EditorListClipboard.read("drm.conditions")) {
                    if (model.size() < 128) model.conditions().add(value);
                }
                // Selects the last condition, which is the last pasted one when anything was
                // appended.
                model.select(model.size() - 1);
                init();
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Closing by key or by the platform goes through closeToOwner without calling onApply, so
        // unapplied edits are discarded.
        closeToOwner();
    }

    /**
     * Commits first so text still in the boxes is part of model.result().
     */
    private void applyAndClose() {
        commitFields();
        request.onApply().accept(model.result());
        closeToOwner();
    }

    private void closeToOwner() {
        // Returns to the screen that opened the editor when there is one, otherwise falls back to
        // the default close.
        if (minecraft != null && request.returnScreen() != null) {
            minecraft.setScreen(request.returnScreen());
            return;
        }
        super.onClose();
    }

    /**
     * Copies the key box into the type's own property, mirroring keyValue, and the value box into
     * "value" as a trimmed string; for ftb_task it stores "task" as an int, so "abc" becomes 0.
     */
    private void commitFields() {
        JsonObject selected = model.selected();
        if (selected == null) {
            return;
        }
        String type = conditionType(selected);
        if (keyField != null) {
            String key = keyField.getValue().trim();
            switch (type) {
                case "faction_score" -> selected.addProperty("faction", key);
                case "scoreboard" -> selected.addProperty("objective", key);
                case "advancement" -> selected.addProperty("advancement", key);
                case "ftb", "ftb_task" -> selected.addProperty("quest", key);
                default -> selected.addProperty("key", key);
            }
        }
        if (valueField != null) {
            String value = valueField.getValue().trim();
            if ("ftb_task".equals(type)) {
                selected.addProperty("task", parseInt(value, 0));
            } else {
                selected.addProperty("value", value);
            }
        }
    }

    /**
     * Commits first so the picker starts from the text currently typed; a picker registered for
     * the type takes precedence and ends the method when it reports that it opened.
     */
    private void openKeyPicker(String type) {
        commitFields();
        JsonObject selected = model.selected();
        if (selected == null) {
            return;
        }
        String current = keyValue(selected, type);
        if (ConditionTargetPickerRegistry.open(type, this, current, value -> setSelectedKey(type, value))) {
            return;
        }
        switch (type) {
            case "item" -> ConditionItemPicker.open(this, current,
                    itemId -> setSelectedKey(type, itemId));
            case "faction_score" -> {
                List<SearchableIdPickerScreen.Entry> entries = new ArrayList<>();
                // Faction ids become string values so they can be stored in the "faction"
                // property; names serve as labels.
                for (CustomNpcFactionCatalog.Entry entry : CustomNpcFactionCatalog.entries()) {
                    entries.add(new SearchableIdPickerScreen.Entry(Integer.toString(entry.id()), entry.name()));
                }
                SearchableIdPickerScreen.open(this, keyLabel(type), entries, current,
                        value -> setSelectedKey(type, value));
            }
            case "advancement" -> {
                List<SearchableIdPickerScreen.Entry> entries = new ArrayList<>();
                for (String advancement : EditorValueProvider.advancementIds()) {
                    entries.add(new SearchableIdPickerScreen.Entry(advancement, advancement));
                }
                SearchableIdPickerScreen.open(this, keyLabel(type), entries, current,
                        value -> setSelectedKey(type, value));
            }
            case "ftb", "ftb_task" -> QuestCompatClientService.openQuestPicker(this, current,
                    value -> setSelectedKey(type, value));
            default -> {
            }
        }
    }

    /**
     * Uses the same type-to-property mapping as commitFields; a null value is stored as "".
     */
    private void setSelectedKey(String type, String value) {
        JsonObject selected = model.selected();
        if (selected == null) {
            return;
        }
        String key = value == null ? "" : value.trim();
        switch (type) {
            case "faction_score" -> selected.addProperty("faction", key);
            case "scoreboard" -> selected.addProperty("objective", key);
            case "advancement" -> selected.addProperty("advancement", key);
            case "ftb", "ftb_task" -> selected.addProperty("quest", key);
            default -> selected.addProperty("key", key);
        }
    }

    /**
     * Advances to the next type and wraps; an unknown current type has index -1, and (-1 + 1 + n)
     * % n selects the first entry. For example, with 5 types index 4 wraps to 0.
     */
    private void cycleType() {
        JsonObject selected = model.selected();
        if (selected == null) {
            return;
        }
        String[] values = DialogueConditionPanel.typeValues(request.ftbCompatibilityEnabled());
        if (values.length == 0) {
            return;
        }
        String current = conditionType(selected);
        int index = indexOf(values, current);
        model.setSelectedType(values[(index + 1 + values.length) % values.length]);
    }

    /**
     * Cycles through the operators valid for the current type, with the same wrap and
     * unknown-value rule as cycleType.
     */
    private void cycleOperator() {
        JsonObject selected = model.selected();
        if (selected == null) {
            return;
        }
        String type = conditionType(selected);
        String[] operators = DialogueConditionPanel.opsFor(type);
        if (operators.length == 0) {
            return;
        }
        String current = DialogueDocument.string(selected, "op", defaultOperator(type));
        int index = indexOf(operators, current);
        model.setSelectedOperator(operators[(index + 1 + operators.length) % operators.length]);
    }

    /**
     * Writes the scope directly to the JSON; the stored value is normalized before lookup so
     * equivalent spellings are found in the list.
     */
    private void cycleScope() {
        JsonObject selected = model.selected();
        if (selected == null) return;
        String[] values = DialogueConditionPanel.scopeValues(conditionType(selected));
        if (values.length > 0) {
            String current = DialogueConditionPanel.normalizeScope(
                    DialogueDocument.string(selected, "scope", "player"));
            selected.addProperty("scope", values[(indexOf(values, current) + 1 + values.length) % values.length]);
        }
    }

    /**
     * Same cycling as cycleScope, over the value types allowed for the condition's type.
     */
    private void cycleValueType() {
        JsonObject selected = model.selected();
        if (selected == null) return;
        String[] values = DialogueConditionPanel.valueTypeValues(conditionType(selected));
        if (values.length > 0) {
            String current = DialogueConditionPanel.normalizeValueType(
                    DialogueDocument.string(selected, "valueType", "auto"));
            selected.addProperty("valueType", values[(indexOf(values, current) + 1 + values.length) % values.length]);
        }
    }

    @Environment(EnvType.CLIENT)
    private record ConditionRow(int index, int x, int y, int width, int height) {
    }

    @Environment(EnvType.CLIENT)
    private static final class FullCaption {
        final Component text; final int x, width, color; int y;
        FullCaption(Component text, int x, int y, int width, int color) {
            this.text = text; this.x = x; this.y = y; this.width = width; this.color = color;
        }
    }

    private void addFullCaption(Component text, int x, int y, int width, int color) {
        fullCaptions.add(new FullCaption(text, x, y, width, color));
    }

    /**
     * Rebuilds the form: two column regions, then captions, buttons, fields and the list are
     * registered, each with a callback that writes the flowed position back; finish applies the
     * layout. Caption offsets are the control offsets in init plus 6, so labels sit level with
     * their controls.
     */
    private void reflowCompleteForm() {
        int top = 70, bottom = editorHeight() - 22, leftW = 286, leftX = 24, rightX = leftX + leftW + 12;
        int rightW = editorWidth() - rightX - 24;
        fullForms.begin("conditions");
        fullForms.region(leftX + 8, top + 8, leftW - 16, bottom - top - 16);
        fullForms.region(rightX + 12, top + 8, rightW - 24, bottom - top - 16);
        fullCaptions.clear();
        addFullCaption(DochiGameEditorText.literal(tr("screen.dochi.condition_editor.list").getString()), leftX + 12, top + 14, leftW - 24, 0xFF8DB7FF);
        addFullCaption(DochiGameEditorText.literal(tr("screen.dochi.condition_editor.details").getString()), rightX + 16, top + 14, rightW - 32, 0xFF8DB7FF);
        JsonObject selected = model.selected();
        if (selected != null) {
            int contentX = rightX + 24; String type = conditionType(selected); boolean statsNpc = "cnpc_stored_data".equals(type);
            String op = DialogueDocument.string(selected, "op", defaultOperator(type));
            addFullCaption(tr("screen.dochi.condition_editor.type"), contentX, top + 60, 110, DrmUiTextColors.primary());
            if (statsNpc) addFullCaption(tr("screen.dochi.condition.scope"), contentX, top + 94, 110, DrmUiTextColors.primary());
            addFullCaption(tr("screen.dochi.condition_editor.operator"), contentX, statsNpc ? top + 174 : top + 94, 110, DrmUiTextColors.primary());
            addFullCaption(keyLabel(type), contentX, top + 140, 110, DrmUiTextColors.primary());
            if (DialogueConditionPanel.needsValueType(type, op)) addFullCaption(tr("screen.dochi.condition.value_type"), contentX, top + 208, 110, DrmUiTextColors.primary());
            if (showsValue(type, op)) addFullCaption(valueLabel(type), contentX, statsNpc ? top + 242 : top + 174, 110, DrmUiTextColors.primary());
            addFullCaption(tr("screen.dochi.condition_editor.type_help", type), contentX, statsNpc ? top + 276 : top + 218, Math.max(24, rightW - 48), DrmUiTextColors.secondary());
            if (statsNpc) {
                // Shows a missing-mod warning first, or else a notice when scope is
                // context_entity; the empty component is filtered out by the isBlank check.
                Component warning = !DochiPlatform.isModLoaded("customnpcs") ? tr("screen.dochi.condition.customnpcs_unavailable")
                        : "context_entity".equals(DialogueConditionPanel.normalizeScope(DialogueDocument.string(selected, "scope", "player")))
                        ? tr("screen.dochi.condition.context_entity_required") : Component.empty();
                if (!warning.getString().isBlank()) addFullCaption(warning, contentX, top + 294, Math.max(24, rightW - 48), 0xFFFFB26B);
            }
        }
        for (StyledButton button : styledButtons) {
            Button control = nativeButtons.get(button); if (control == null) continue;
            String value = button.label.getString();
            // The callback copies the flowed y and height into the StyledButton so the painted
            // button follows its native control.
            fullForms.add(control, button.x, button.y, button.width, button.height, button.height, value, false,
                    r -> { button.y = r.y(); button.height = r.height(); EditorOwnerFormFlow.widget(control, r); });
        }
        for (FieldStyle field : fieldStyles) {
            fullForms.add(field.box, field.x, field.y, field.width, field.height, field.height, "", false,
                    r -> { field.y = r.y(); EditorOwnerFormFlow.widget(field.box, r); });
        }
        for (FullCaption caption : fullCaptions) {
            // Captions are registered with a base height of 10 and their measured wrapped height
            // for this width.
            fullForms.add(caption, caption.x, caption.y, caption.width, 10,
                    EditorLabelUi.height(font, caption.text, caption.width), caption.text.getString(), true,
                    r -> caption.y = r.y());
        }
        // When the flow moves the list, the rows are laid out again from the new listY.
        fullForms.add("conditions", listX, listY, listWidth, listHeight, listHeight, "",
                false, r -> { listY = r.y(); layoutConditionRows(); });
        fullForms.finish(font);
    }


    private void layoutConditionRows() {
        // Row height is the wrapped summary height at listWidth - 26 plus 12 padding, at least 24;
        // a one-line label 9 px high gives 21, so 24 is used.
        List<Integer> heights = new ArrayList<>();
        for (int i = 0; i < model.size(); i++) {
            heights.add(Math.max(24, EditorLabelUi.height(font,
                    DochiGameEditorText.literal(conditionSummary(i)), listWidth - 26) + 12));
        }
        rowMetrics = new LabelFlowLayout.Rows(heights, 4);
        // Scroll is re-clamped because rows may have been removed or shortened.
        conditionScroll = rowMetrics.clampScroll(conditionScroll, listHeight);
        conditionRows.clear();
        for (int i = 0; i < model.size(); i++) {
            // Screen y is listY plus the row's content offset minus the scroll.
            int rowY = listY + rowMetrics.top(i) - conditionScroll, height = rowMetrics.height(i);
            conditionRows.add(new ConditionRow(i, listX, rowY, listWidth - 10, height));
        }
    }

    /**
     * Thumb height is listHeight² / totalHeight within 16..listHeight; e.g. a 256 px viewport over
     * 512 px of rows gives 128.
     */
    private int conditionThumbH() {
        return Math.min(listHeight, Math.max(16, listHeight * listHeight / Math.max(1, rowMetrics.totalHeight())));
    }
    private int conditionThumbY() {
        int max = rowMetrics.maxScroll(listHeight);
        // Maps scroll linearly onto thumb travel; e.g. maxScroll 256, scroll 128 and travel 128
        // place the thumb 64 px below listY.
        return listY + (max == 0 ? 0 : (listHeight - conditionThumbH()) * conditionScroll / max);
    }
    private void drawConditionScrollbar(GuiGraphics g) {
        // Nothing is drawn when all rows fit; the plain fill is used when the skin renderer
        // reports that it drew nothing.
        if (rowMetrics.maxScroll(listHeight) <= 0) return; int x = listX + listWidth - 5;
        if (!DrmUiSkinRenderer.drawClientScrollbar(g, x, listY, 4, listHeight, conditionThumbY(), conditionThumbH(), true, listDragging)) {
            g.fill(x, listY, x + 4, listY + listHeight, 0x66111820); g.fill(x, conditionThumbY(), x + 4, conditionThumbY() + conditionThumbH(), 0xFF6FA8FF);
        }
    }
    private boolean clickConditionScrollbar(double x, double y, int button) {
        // Only a left click in the rightmost 10 px of the list counts, and only when the list can
        // scroll.
        if (button != 0 || rowMetrics.maxScroll(listHeight) <= 0
                || !fullForms.allows("conditions", x, y)
                || !inside(x, y, listX + listWidth - 10, listY, 10, listHeight)) return false;
        listDragging = true;
        // Keep the grab offset when the thumb itself is pressed, otherwise center the thumb on the cursor
        listGrab = y >= conditionThumbY() && y < conditionThumbY() + conditionThumbH()
                ? (int) y - conditionThumbY() : conditionThumbH() / 2;
        dragConditionScrollbar(y); return true;
    }
    /**
     * Inverse of conditionThumbY, mapping the thumb's top back to a scroll value; travel is at
     * least 1 so the division is defined.
     */
    private void dragConditionScrollbar(double y) {
        int travel = Math.max(1, listHeight - conditionThumbH());
        conditionScroll = rowMetrics.clampScroll(
                (int) Math.round((y - listY - listGrab) * rowMetrics.maxScroll(listHeight) / (double) travel),
                listHeight);
        layoutConditionRows();
    }

    private void renderCompleteWidgets(GuiGraphics g, int mx, int my, float delta) {
        // Each text field is clipped by the form flow before it renders.
        for (FieldStyle field : fieldStyles) {
            boolean clip = fullForms.clip(g, field.box); try { field.box.render(g, mx, my, delta); } finally { fullForms.unclip(g, clip); }
        }
    }
    private void drawStyledButtons(GuiGraphics g, int mx, int my) {
        for (StyledButton button : styledButtons) {
            Button control = nativeButtons.get(button); boolean clip = fullForms.clip(g, control);
            // Hover styling requires both form-flow permission and the cursor inside the button's
            // current rectangle.
            try { EditorFormStyle.draw(g, font, button.x, button.y, button.width, button.height,
                    button.label.getString(), EditorFormStyle.Role.ACTION, false, true,
                    fullForms.allows(control, mx, my) && inside(mx, my, button.x, button.y, button.width, button.height));
            } finally { fullForms.unclip(g, clip); }
        }
    }

    /**
     * The box is at least 60 px wide and 20 high, with maxLength at least 1 and null text shown as
     * ""; FieldStyle records the geometry the reflow moves.
     */
    private EditBox addField(int x, int y, int width, String value, int maxLength) {
        EditBox field = new EditBox(font, x, y, Math.max(60, width), 20, Component.empty());
        field.setMaxLength(Math.max(1, maxLength));
        field.setValue(value == null ? "" : value);
        fieldStyles.add(new FieldStyle(field, x, y, Math.max(60, width), 20));
        return addRenderableWidget(field);
    }

    /**
     * Width goes through EditorControlStyle.actionWidth with a floor of 24; Find buttons and
     * header buttons above y 50 stay 20 px high, others take the wrapped-label height. The native
     * control carries the label, or the find description, as its message.
     */
    private Button addButton(int x, int y, int width, Component label, Button.OnPress action) {
        String value = label == null ? "" : label.getString();
        int safeW = EditorControlStyle.actionWidth(value, Math.max(24, width)); boolean find = EditorControlStyle.isFind(value);
        int height = y >= 50 && !find ? EditorFormStyle.height(font, value, safeW, EditorFormStyle.Role.ACTION) : 20;
        Button control = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeW, height, action));
        control.setMessage(DochiGameEditorText.literal(find ? EditorControlStyle.description(value) : value));
        StyledButton button = new StyledButton(x, y, safeW, height, label == null ? Component.empty() : label);
        styledButtons.add(button); nativeButtons.put(button, control);
        return control;
    }

    /**
     * Builds "type[  scope]  op[  key][  value]" with double-space separators; the value appears
     * only when showsValue holds and it is non-blank, and an index with no condition yields "".
     */
    private String conditionSummary(int index) {
        JsonObject condition = model.conditionAt(index);
        if (condition == null) {
            return "";
        }
        String type = conditionType(condition);
        String key = keyValue(condition, type);
        String operator = DialogueDocument.string(condition, "op", defaultOperator(type));
        String value = conditionValue(condition, type);
        String scope = DialogueConditionPanel.needsScope(type) ? "  " + DialogueConditionPanel.normalizeScope(
                DialogueDocument.string(condition, "scope", "player")) : "";
        return type + scope + "  " + operator + (key.isBlank() ? "" : "  " + key)
                + (showsValue(type, operator) && !value.isBlank() ? "  " + value : "");
    }

    private Component conditionTypeLabel(String type) {
        // Stored-data conditions use a translated label; other types use their registry label, or
        // the raw type when not registered, each followed by the id in brackets.
        if ("cnpc_stored_data".equals(type)) {
            return tr("screen.dochi.condition.cnpc_stored_data").copy()
                    .append("  [" + type + "]");
        }
        return DialogueConditionRegistry.find(type)
                .map(definition -> (Component) DochiGameEditorText.literal(definition.label()
                        + "  [" + definition.id() + "]"))
                .orElseGet(() -> DochiGameEditorText.literal(type));
    }

    /**
     * Missing or blank types fall back to "tag" after normalizing, trimming and lower-casing.
     */
    private static String conditionType(JsonObject condition) {
        String type = DialogueConditionPanel.normalizeType(
                DialogueDocument.string(condition, "type", "tag")).trim().toLowerCase(Locale.ROOT);
        return type.isBlank() ? "tag" : type;
    }

    private static String defaultOperator(String type) {
        String[] operators = DialogueConditionPanel.opsFor(type);
        // Falls back to "==" when the type lists no operators.
        return operators.length == 0 ? "==" : operators[0];
    }

    /**
     * Three types read their own property first and fall back to "key".
     */
    private static String keyValue(JsonObject condition, String type) {
        return switch (type) {
            case "faction_score" -> firstNonBlank(
                    DialogueDocument.string(condition, "faction", ""),
                    DialogueDocument.string(condition, "key", ""));
            case "scoreboard" -> firstNonBlank(
                    DialogueDocument.string(condition, "objective", ""),
                    DialogueDocument.string(condition, "key", ""));
            case "advancement" -> firstNonBlank(
                    DialogueDocument.string(condition, "advancement", ""),
                    DialogueDocument.string(condition, "key", ""));
            case "ftb", "ftb_task" -> DialogueDocument.string(condition, "quest", "");
            default -> DialogueDocument.string(condition, "key", "");
        };
    }

    private static String conditionValue(JsonObject condition, String type) {
        // ftb_task reads the int "task"; other types read "value", falling back to "amount" as a
        // string, so {"amount":3} shows "3" and neither present shows "0".
        return "ftb_task".equals(type)
                ? Integer.toString(DialogueDocument.intValue(condition, "task", 0))
                : DialogueDocument.string(condition, "value",
                Integer.toString(DialogueDocument.intValue(condition, "amount", 0)));
    }

    private static boolean showsValue(String type, String operator) {
        // ftb_task always shows a value box; other types depend on the operator.
        return "ftb_task".equals(type)
                || DialogueConditionPanel.needsValue(type, operator);
    }

    private static boolean searchableKey(String type) {
        // Any type with a registered picker gets a Find button in addition to the built-in ones.
        return ConditionTargetPickerRegistry.has(type) || "item".equals(type)
                || "faction_score".equals(type) || "advancement".equals(type)
                || "ftb".equals(type) || "ftb_task".equals(type);
    }

    private static boolean numericValue(String type) {
        return "item".equals(type) || "faction_score".equals(type)
                || "scoreboard".equals(type) || "ftb_task".equals(type);
    }

    private Component keyLabel(String type) {
        return switch (type) {
            case "item" -> tr("screen.dochi.condition_editor.item_id");
            case "faction_score" -> tr("screen.dochi.condition_editor.faction");
            case "scoreboard" -> tr("screen.dochi.condition_editor.objective");
            case "advancement" -> tr("screen.dochi.condition_editor.advancement");
            case "ftb", "ftb_task" -> tr("screen.dochi.condition_editor.quest");
            default -> tr("screen.dochi.condition_editor.key");
        };
    }

    private Component valueLabel(String type) {
        return tr(switch (type) {
            case "item" -> "screen.dochi.condition_editor.count";
            case "faction_score", "scoreboard" -> "screen.dochi.condition_editor.score";
            case "ftb_task" -> "screen.dochi.condition_editor.task";
            case "cnpc_stored_data" -> "screen.dochi.condition.expected_value";
            default -> "screen.dochi.condition_editor.value";
        });
    }

    private Component scopeLabel(String scope) {
        return tr("screen.dochi.condition.scope." + DialogueConditionPanel.normalizeScope(scope));
    }

    private Component valueTypeLabel(String type) {
        return tr("screen.dochi.condition.value_type." + DialogueConditionPanel.normalizeValueType(type));
    }

    private Component operatorLabel(String operator) {
        String value = operator == null ? "" : operator;
        return "exists".equals(value) || "not_exists".equals(value)
                ? tr("screen.dochi.condition.operator." + value)
                : DochiGameEditorText.literal(value);
    }

    private int visibleRows(int height) {
        // e.g. height 400 gives (400 - 138) / 28 = 9 rows, and never fewer than 1.
        return Math.max(1, (height - 138) / ROW_HEIGHT);
    }

    /**
     * Lays out twice: first so the metrics match the model, then again after reveal changes the
     * scroll so the rows move.
     */
    private void ensureSelectionVisible(int ignoredVisibleRows) {
        layoutConditionRows();
        conditionScroll = rowMetrics.reveal(model.selectedIndex(), conditionScroll, listHeight);
        layoutConditionRows();
    }
    private void autoScrollConditionDrag(double mouseY) {
        int scroll = conditionScroll;
        // Within 8 px of either edge, each drag event scrolls 20 px.
        if (mouseY < listY + 8) scroll -= 20; else if (mouseY >= listY + listHeight - 8) scroll += 20;
        conditionScroll = rowMetrics.clampScroll(scroll, listHeight); layoutConditionRows();
    }

    private void updateConditionDrop(double mouseY) {
        // A content offset outside all rows maps to slot 0 when above the list and to the end slot
        // otherwise.
        int index = rowMetrics.at(mouseY - listY + conditionScroll);
        int target = index < 0 ? mouseY < listY ? 0 : model.size() : index;
        // Dropping on the lower half of a row inserts after it
        if (index >= 0 && mouseY >= listY + rowMetrics.top(index) - conditionScroll + rowMetrics.height(index) / 2.0D) target++;
        conditionDropIndex = clamp(target, 0, model.size());
    }

    private void renderConditionDropGuide(GuiGraphics graphics, int contentTop,
                                          int contentX, int listWidth, int visibleRows) {
        if (!draggingCondition || conditionDropIndex < 0) {
            return;
        }
        // The marker sits at the top of the target slot's row, or below the last row for the end
        // slot.
        int markerY = listY + (conditionDropIndex >= rowMetrics.size()
                ? rowMetrics.totalHeight() : rowMetrics.top(conditionDropIndex)) - conditionScroll;
        graphics.fill(contentX, markerY - 1, contentX + listWidth, markerY + 2, 0xFFA7FF70);
    }

    private void resetConditionDrag() {
        draggingCondition = false;
        draggedConditionIndex = -1;
        conditionDropIndex = -1;
    }

    /**
     * Scale and editor size are derived from the real screen size and the default minimums.
     */
    private double renderScale() { return EditorScale.renderScale(width, height, EditorScale.DEFAULT_MIN_WIDTH, EditorScale.DEFAULT_MIN_HEIGHT); }
    private int editorWidth() { return EditorScale.editorWidth(width, renderScale(), EditorScale.DEFAULT_MIN_WIDTH); }
    private int editorHeight() { return EditorScale.editorHeight(height, renderScale(), EditorScale.DEFAULT_MIN_HEIGHT); }

    private Component tr(String key, Object... args) {
        return Component.translatable(key, args);
    }

    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        int x, y, width, height; Component label;
        private StyledButton(int x, int y, int width, int height, Component label) {
            this.x = x; this.y = y; this.width = width; this.height = height; this.label = label;
        }
        int x() { return x; } int y() { return y; } int width() { return width; } int height() { return height; }
        Component label() { return label; }
    }

    @Environment(EnvType.CLIENT)
    private static final class FieldStyle {
        final EditBox box; int x, y, width, height;
        FieldStyle(EditBox box, int x, int y, int w, int h) { this.box = box; this.x = x; this.y = y; width = w; height = h; }
    }

    /**
     * Half-open on the right and bottom edges, so adjacent rectangles do not both match.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Returns -1 for a null array or a missing value, which the cycle methods turn into the first
     * entry.
     */
    private static int indexOf(String[] values, String expected) {
        if (values != null) {
            for (int index = 0; index < values.length; index++) {
                if (values[index] != null && values[index].equals(expected)) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Trimmed before parsing; any value that does not parse returns the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns the second argument when the first is null or blank, and "" when both are unusable.
     */
    private static String firstNonBlank(String first, String second) {
        return first != null && !first.isBlank() ? first : second == null ? "" : second;
    }
}
