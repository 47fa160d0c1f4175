package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;

@Environment(EnvType.CLIENT)
final class TeleporterEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final int entityId;
    private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
    private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final EditorOwnerFormFlow pickerForms = new EditorOwnerFormFlow();
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final Map<StyledButton, Button> nativeFormButtons = new IdentityHashMap<>();

    // List selection and scroll state.
    private final List<HitRow> categoryRows = new ArrayList<>();
    /**
     * Checked categories and destinations are keyed by their "id" string, so they survive list
     * refiltering.
     */
    private final Set<String> checkedDestinations = new HashSet<>();
    private final Set<String> checkedCategories = new HashSet<>();
    private final List<HitRow> destinationRows = new ArrayList<>();
    private String selectedCategory = "";
    private String selectedDestination = "";
    private int categoryScroll;
    private int destinationScroll;
    private int destinationConditionIndex;
    private int interactionConditionScroll;
    private int destinationConditionScroll;
    private int commandScroll;
    /**
     * -1 means no command is selected.
     */
    private int selectedCommandIndex = -1;
    /**
     * Identity set, because Gson JsonElement equality compares content. Two identical commands in
     * one list must still be checked independently.
     */
    private final Set<JsonElement> checkedCommands = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<HitRow> commandRows = new ArrayList<>();
    private final List<HitRow> fileRows = new ArrayList<>();
    private final List<HitRow> pickerRows = new ArrayList<>();
    private final List<ConditionHitRow> conditionRows = new ArrayList<>();

    // Open dialog and transient picker state.
    private boolean closeConfirmOpen;
    private FlyoutMode flyoutMode = FlyoutMode.NONE;
    private String selectedFile = "";
    private int fileScroll;
    private boolean saveAsOpen;
    /**
     * Remembers which list the last row click targeted ("category", "destination", "command",
     * "interaction" or "condition").
     */
    private String clipboardList = "category";
    private PickerMode pickerMode = PickerMode.NONE;
    /**
     * Identity-based for the same reason as checkedCommands: equal-looking conditions stay
     * separate entries.
     */
    private final Set<JsonElement> checkedConditions = Collections.newSetFromMap(new IdentityHashMap<>());
    private String pickerSelection = "";
    private int pickerScroll;
    private ListViewport fileViewport;

    // Pointer interaction state.
    private ScrollTarget scrollbarDragging = ScrollTarget.NONE;
    private int scrollbarGrabOffsetY;
    private DragTarget dragTarget = DragTarget.NONE;
    private double dragStartX;
    private double dragStartY;
    private boolean dragMoved;
    private boolean draggingDescriptionSelection;
    private ModalRect textStyleRect;

    private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();

    @Environment(EnvType.CLIENT)
    private enum PickerMode { NONE, GUI, GLOBAL_LOCK, DESTINATION_LOCK, DESTINATION_CATEGORY, COMMAND_TIMING, SOUND, IMPORT_COORDINATE }

    @Environment(EnvType.CLIENT)
    private enum FlyoutMode { NONE, LOAD, IMPORT }

    @Environment(EnvType.CLIENT)
    private enum ConditionScope { INTERACTION, DESTINATION }

    @Environment(EnvType.CLIENT)
    private enum ScrollTarget { NONE, CATEGORY, DESTINATION, INTERACTION_CONDITIONS, DESTINATION_CONDITIONS, COMMANDS, FILE, PICKER }

    @Environment(EnvType.CLIENT)
    private enum DragTarget { NONE, CATEGORY, DESTINATION, INTERACTION_CONDITION, DESTINATION_CONDITION }

    private void renderButtons(GuiGraphics context, int mouseX, int mouseY) {
        for (StyledButton button : styledButtons) {
            // Both clips are pushed before drawing and popped in reverse order in the finally
            // block, so the clip stack stays balanced even if drawing throws.
            boolean formAllowed = fullForms.clip(context, nativeFormButtons.get(button));
            boolean pickerAllowed = pickerForms.clip(context, nativeFormButtons.get(button));
            try {
                boolean hovered = inside(mouseX, mouseY, button.x(), button.y(), button.width(), button.height());
                EditorFormStyle.State state = formStyles.get(button);
                EditorFormStyle.draw(
                        context,
                        font,
                        button.x(),
                        button.y(),
                        button.width(),
                        button.height(),
                        button.label(),
                        state == null ? EditorFormStyle.Role.ACTION : state.role(),
                        state == null ? button.active() : state.selected(),
                        nativeFormButtons.get(button) == null || nativeFormButtons.get(button).active,
                        hovered
                );
            } finally {
                pickerForms.unclip(context, pickerAllowed);
                fullForms.unclip(context, formAllowed);
            }
        }
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The dropdown layer gets the click first, so an open dropdown can claim it before
        // anything on the screen.
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) {
            return true;
        }
        return handleMouseClicked(mouseX, mouseY, button);
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        if (GuiComponentLabelViewport.clicked(this, mouseX, mouseY, button)) return true;
        // Styled fields and scrollbar affordances.
        double x = toEditorMouse(mouseX);
        double y = toEditorMouse(mouseY);
        if (pickerMode != PickerMode.NONE && pickerForms.click(x, y, button)) {
            return true;
        }
        // While the alignment flyout is open it owns every click, including misses, so nothing
        // underneath reacts.
        if (textAlignment.isOpen()) {
            return textAlignment.clickFlyout(x, y, button);
        }
        // The alignment button only counts inside the area fullForms allows for the description
        // field. Opening it dismisses any open text style menu.
        if (fullForms.allows(multilineFields.get("destination.description"), x, y)
                && textAlignment.clickButton(x, y, button, editorWidth(), editorHeight())) {
            closeTextStyleMenu();
            return true;
        }
        // An open text style menu consumes all remaining clicks.
        if (textStyleRect != null) return handleTextStyleMenuClick(x, y, button);
        if (button == 1 && openDescriptionTextStyleMenu(x, y)) return true;
        if (button == 0 && beginDescriptionSelectionDrag(x, y)) return true;
        if (button == 0 && beginScrollbarDrag(x, y)) return true;

        // Modal dialogs claim input before underlying rows.
        if (flyoutMode == FlyoutMode.NONE && pickerMode == PickerMode.NONE && !saveAsOpen && !closeConfirmOpen
                && fullForms.click(x, y, button)) return true;
        if (dispatchChildren(x, y, button)) return true;
        // An open picker swallows every click that reaches here. A left click on a visible row
        // inside the picker list only changes the pending selection.
        if (pickerMode != PickerMode.NONE) {
            if (button == 0) {
                List<PickerEntry> entries = pickerEntries();
                for (HitRow row : pickerRows) {
                    if (pickerForms.allows("picker-list", x, y) && row.contains(x, y) && row.index() >= 0 && row.index() < entries.size()) {
                        pickerSelection = entries.get(row.index()).value();
                        init();
                        return true;
                    }
                }
            }
            return true;
        }
        // An open load/import flyout likewise swallows clicks; a row click only records the chosen
        // file.
        if (flyoutMode != FlyoutMode.NONE) {
            if (button == 0) {
                List<String> files = filteredFiles();
                for (HitRow row : fileRows) {
                    if (row.contains(x, y) && row.index() >= 0 && row.index() < files.size()) {
                        selectedFile = files.get(row.index());
                        return true;
                    }
                }
            }
            return true;
        }
        if (saveAsOpen || closeConfirmOpen) {
            return true;
        }

        // Row clicks select entries and checkbox clicks update batch sets.
        if (button == 0) {
            List<JsonObject> categories = filteredCategories();
            for (HitRow row : categoryRows) {
                if (fullForms.allows("category", x, y) && row.contains(x, y) && row.index() >= 0 && row.index() < categories.size()) {
                    // syncFields runs before the selection changes, so it still sees the
                    // previously selected entry.
                    syncFields();
                    clipboardList = "category";
                    String id = TeleporterDocument.string(categories.get(row.index()), "id", "");
                    // The leftmost 28 units of a row are the checkbox column. add returns false
                    // when the id is already present, which turns this into a toggle.
                    if (x < row.x() + 28) {
                        if (!checkedCategories.add(id)) checkedCategories.remove(id);
                        init();
                        return true;
                    }
                    selectedCategory = id;
                    beginListDrag(DragTarget.CATEGORY, selectedCategory, -1, x, y, row.index());
                    init();
                    return true;
                }
            }
            List<JsonObject> destinations = filteredDestinations();
            for (HitRow row : destinationRows) {
                if (fullForms.allows("destination", x, y) && row.contains(x, y) && row.index() >= 0 && row.index() < destinations.size()) {
                    syncFields();
                    clipboardList = "destination";
                    String id = TeleporterDocument.string(destinations.get(row.index()), "id", "");
                    if (x < row.x() + 28) {
                        if (!checkedDestinations.add(id)) checkedDestinations.remove(id);
                        init();
                        return true;
                    }
                    selectedDestination = id;
                    // Selecting another destination resets its condition index, clears the command
                    // selection to -1 and scrolls the command list back to the top.
                    destinationConditionIndex = 0;
                    selectedCommandIndex = -1;
                    commandScroll = 0;
                    beginListDrag(DragTarget.DESTINATION, selectedDestination, -1, x, y, row.index());
                    init();
                    return true;
                }
            }
            JsonObject selected = selectedDestination();
            JsonArray commands = selected == null ? null : TeleporterDocument.commands(selected);
            for (HitRow row : commandRows) {
                // commands is null when no destination is selected, so command rows never react in
                // that case.
                if (fullForms.allows("command", x, y) && commands != null && row.contains(x, y) && row.index() >= 0 && row.index() < commands.size()) {
                    syncFields();
                    clipboardList = "command";
                    if (x < row.x() + 28) {
                        JsonElement command = TeleporterDocument.commands(selectedDestination()).get(row.index());
                        if (!checkedCommands.add(command)) checkedCommands.remove(command);
                        init();
                        return true;
                    }
                    selectedCommandIndex = row.index();
                    init();
                    return true;
                }
            }
            for (ConditionHitRow row : conditionRows) {
                if (fullForms.allows(row.scope() == ConditionScope.INTERACTION ? "interaction" : "conditions", x, y) && row.contains(x, y)) {
                    syncFields();
                    if (x < row.x() + 28) {
                        clipboardList = row.scope() == ConditionScope.INTERACTION ? "interaction" : "condition";
                        JsonElement condition = conditionValues(row.scope()).get(row.index());
                        if (!checkedConditions.add(condition)) checkedConditions.remove(condition);
                        init();
                        return true;
                    } else {
                        clipboardList = row.scope() == ConditionScope.INTERACTION ? "interaction" : "condition";
                        selectCondition(row.scope(), row.index());
                        // Condition drags are tracked by index; the id argument is left empty.
                        beginListDrag(row.scope() == ConditionScope.INTERACTION ? DragTarget.INTERACTION_CONDITION : DragTarget.DESTINATION_CONDITION, "", row.index(), x, y, row.index());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Drags go first to style labels, then multiline scrollbars, the alignment flyout and the
        // dropdown layer, before the list and form handling.
        if (styleLabels.drag(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
        for (MultilineFieldStyle field : multilineFieldStyles) {
            if (EditorMultilineScrollbar.dragged(field.box(), toEditorMouse(mouseX), toEditorMouse(mouseY), button)) {
                return true;
            }
        }
        if (textAlignment.dragFlyout(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
        if (EditorDropdownLayer.drag(this, mouseY)) return true;
        return handleMouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    private boolean handleMouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (GuiComponentLabelViewport.dragged(this, mouseX, mouseY, button)) return true;
        // Past the label viewport, only the left button drags anything.
        if (button != 0) return false;
        double x = toEditorMouse(mouseX);
        double y = toEditorMouse(mouseY);
        if (pickerForms.drag(x, y, button)) return true;
        if (fullForms.drag(x, y, button)) return true;
        if (textStyleRect != null) {
            updateTextStylePalette(x, y);
            return true;
        }
        if (scrollbarDragging != ScrollTarget.NONE) {
            updateScrollbarFromMouse(y);
            return true;
        }
        if (dragTarget != DragTarget.NONE) {
            double moveX = x - dragStartX;
            double moveY = y - dragStartY;
            // A drag only starts once the pointer has moved at least 4 editor units from the press
            // point, compared squared to avoid a square root. A move of (3, 3) gives 18 and starts
            // the drag, while (2, 3) gives 13 and leaves the press as a plain row click.
            if (!dragMoved && (moveX * moveX + moveY * moveY) >= 16.0) dragMoved = true;
            if (dragMoved) updateListDrag(x, y);
            return true;
        }
        if (draggingDescriptionSelection) {
            MultiLineEditBox field = multilineFields.get("destination.description");
            // Deltas are divided by renderScale to match the editor-space coordinates from
            // toEditorMouse.
            return field != null && invokeMouseDragged(field, x, y, button, deltaX / renderScale(), deltaY / renderScale());
        }
        GuiEventListener focused = focusedWidget();
        return focused != null && invokeMouseDragged(focused, x, y, button, deltaX / renderScale(), deltaY / renderScale());
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (styleLabels.release(button)) return true;
        boolean handled = false;
        for (MultilineFieldStyle field : multilineFieldStyles) {
            // Uses |= rather than an early return so every multiline scrollbar sees the release,
            // not just the first one that reports it handled.
            handled |= EditorMultilineScrollbar.released(field.box(), button);
        }
        if (handled) return true;
        if (textAlignment.releaseFlyout(button)) return true;
        if (EditorDropdownLayer.release(this)) return true;
        return handleMouseReleased(mouseX, mouseY, button);
    }

    private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
        if (pickerForms.release(button)) return true;
        if (GuiComponentLabelViewport.released(this, button)) return true;
        if (button != 0) return false;
        double x = toEditorMouse(mouseX);
        double y = toEditorMouse(mouseY);
        if (fullForms.release(button)) return true;
        if (dragTarget != DragTarget.NONE) {
            // The last pointer position is applied only if the drag passed the movement threshold;
            // finishListDrag runs either way.
            if (dragMoved) updateListDrag(x, y);
            finishListDrag();
            return true;
        }
        if (scrollbarDragging != ScrollTarget.NONE) {
            // Clearing the target and grab offset ends the scrollbar drag so later drags start
            // fresh.
            scrollbarDragging = ScrollTarget.NONE;
            scrollbarGrabOffsetY = 0;
            return true;
        }
        if (draggingDescriptionSelection) {
            draggingDescriptionSelection = false;
            MultiLineEditBox field = multilineFields.get("destination.description");
            return field != null && invokeMouseReleased(field, x, y, button);
        }
        GuiEventListener focused = focusedWidget();
        return focused != null && invokeMouseReleased(focused, x, y, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (textStyleRect != null) {
            styleLabels.wheel(toEditorMouse(mouseX), toEditorMouse(mouseY), verticalAmount);
            return true;
        }
        if (textAlignment.wheelFlyout(toEditorMouse(mouseX), toEditorMouse(mouseY), verticalAmount)) return true;
        if (GuiComponentLabelViewport.wheel(this, mouseX, mouseY, verticalAmount)) return true;
        if (EditorDropdownLayer.wheel(this, verticalAmount)) return true;
        // Hovered-list scroll wins over the form fallback.
        double x = toEditorMouse(mouseX);
        double y = toEditorMouse(mouseY);
        // A positive wheel amount scrolls toward the top. Each notch moves 30 units, clamped to
        // 0..maxScroll. For example, a scroll of 50 with one notch up becomes 20, and one notch
        // down at maxScroll stays at maxScroll.
        int step = verticalAmount > 0 ? -1 : verticalAmount < 0 ? 1 : 0;
        if (step == 0) return false;
        if (textStyleRect != null) {
            return true;
        }
        if (flyoutMode != FlyoutMode.NONE) {
            EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
            if (inside(x, y, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight())) {
                // The file list only scrolls with the pointer over it. With no viewport yet the
                // limit is 0, which pins the scroll to the top. The wheel is consumed while the
                // flyout is open either way.
                fileScroll = clamp(fileScroll + step * 30, 0, fileViewport == null ? 0 : fileViewport.maxScroll());
                populateCompleteRows();
            }
            return true;
        }
        if (pickerMode != PickerMode.NONE) {
            if (pickerViewport != null && pickerForms.allows("picker-list", x, y) && pickerViewport.contains(x, y)) {
                pickerScroll = clamp(pickerScroll + step * 30, 0, pickerViewport.maxScroll());
                populateCompleteRows();
            } else {
                // Outside the picker list the wheel goes to the picker forms, and the event is
                // consumed regardless of their result.
                pickerForms.wheel(x, y, verticalAmount);
            }
            return true;
        }
        if (categoryViewport != null && categoryViewport.contains(x, y)) {
            categoryScroll = clamp(categoryScroll + step * 30, 0, categoryViewport.maxScroll());
            populateCompleteRows();
            return true;
        }
        if (destinationViewport != null && destinationViewport.contains(x, y)) {
            destinationScroll = clamp(destinationScroll + step * 30, 0, destinationViewport.maxScroll());
            populateCompleteRows();
            return true;
        }
        if (interactionConditionViewport != null && interactionConditionViewport.contains(x, y)) {
            interactionConditionScroll = clamp(interactionConditionScroll + step * 30, 0, interactionConditionViewport.maxScroll());
            populateCompleteRows();
            return true;
        }
        if (destinationConditionViewport != null && destinationConditionViewport.contains(x, y)) {
            destinationConditionScroll = clamp(destinationConditionScroll + step * 30, 0, destinationConditionViewport.maxScroll());
            populateCompleteRows();
            return true;
        }
        if (commandViewport != null && commandViewport.contains(x, y)) {
            commandScroll = clamp(commandScroll + step * 30, 0, commandViewport.maxScroll());
            populateCompleteRows();
            return true;
        }
        // With no hovered list, the wheel falls through to the form area.
        return fullForms.wheel(x, y, verticalAmount);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (EditorDropdownLayer.key(this, keyCode)) return true;
        return handleKeyPressed(keyCode, scanCode, modifiers);
    }

    private boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        // Editor shortcuts are checked before Escape and Tab routing.
        if (flyoutMode == FlyoutMode.NONE && pickerMode == PickerMode.NONE && !saveAsOpen && !closeConfirmOpen
                && textStyleRect == null && !textAlignment.isOpen() && handleListClipboard(keyCode, modifiers)) {
            return true;
        }
        if (EditorShortcutController.save(this, keyCode, modifiers, this::save)) return true;
        // GLFW Escape closes only the innermost open layer per press, in this order. Only when
        // nothing is open does it request closing the editor.
        if (keyCode == 256) {
            if (textAlignment.isOpen()) textAlignment.close();
            else if (textStyleRect != null) closeTextStyleMenu();
            else if (flyoutMode != FlyoutMode.NONE) closeFlyout();
            else if (pickerMode != PickerMode.NONE) closePicker();
            else if (saveAsOpen) { saveAsOpen = false; init(); }
            else if (closeConfirmOpen) { closeConfirmOpen = false; init(); }
            else requestClose();
            return true;
        }
        // GLFW Enter and keypad Enter confirm the picker only while one is open; otherwise they go
        // to focus traversal and the focused widget.
        if ((keyCode == 257 || keyCode == 335) && pickerMode != PickerMode.NONE) {
            applyPickerSelection();
            return true;
        }
        if (EditorFocusTraversal.handleTabWidgets(this, inputWidgets(), keyCode, modifiers)) return true;
        GuiEventListener focused = focusedWidget();
        return focused != null && invokeKeyPressed(focused, keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (EditorDropdownLayer.character(this)) return true;
        // Typed characters are swallowed while the close confirmation or a text menu is open. The
        // save-as dialog is not in this list, so its input keeps receiving characters.
        if (closeConfirmOpen || textStyleRect != null || textAlignment.isOpen()) return true;
        GuiEventListener focused = focusedWidget();
        return focused != null && invokeCharTyped(focused, codePoint, modifiers);
    }

    @Environment(EnvType.CLIENT)
    private record PickerEntry(String value, String label) {}

    @Override
    public void onClose() {
        // Every close request goes through the same unsaved-changes check.
        requestClose();
    }

    private void requestClose() {
        // Fields are synced first so text typed since the last sync counts toward dirty. A dirty
        // document shows the confirmation instead of closing.
        syncFields();
        if (dirty) {
            closeConfirmOpen = true;
            init();
        } else {
            closeNow();
        }
    }

    private void closeNow() {
        // Returns to the select screen with the same entity id and the in-memory document, without
        // saving.
        EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, editorDocument));
    }

    @Environment(EnvType.CLIENT)
    private static final class MultilineFieldStyle {
        MultiLineEditBox box;
        int x;
        int y;
        int width;
        int height;

        private MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        MultiLineEditBox box() {
            return box;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        int x;
        int y;
        int width;
        int height;
        String label;
        boolean active;

        private StyledButton(int x, int y, int width, int height, String label) {
            // Buttons created without the flag start inactive.
            this(x, y, width, height, label, false);
        }

        private StyledButton(int x, int y, int width, int height, String label, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.active = active;
        }

        int x() {
            return x;
        }

        int y() {
            return y;
        }

        int width() {
            return width;
        }

        int height() {
            return height;
        }

        String label() {
            return label;
        }

        boolean active() {
            return active;
        }
    }

}
