/*
 * Client-side editor screen for a remnant message definition, kept as a JSON draft in draftRoot.
 * Mouse-release, key, character and click handlers pass input through a fixed priority chain. Open
 * overlays take input before the base editor widgets: the alignment flyout, text style menu, GUI
 * find list, load list, save-as box and select flyout. The flags loadOpen, saveAsOpen,
 * guiFindOpen, textStyleRect and selectFlyoutKey decide which layer gets each event. State changes
 * usually end by calling method_25426 to re-run screen setup from the draft. Widgets write back
 * into draftRoot through syncFields and value listeners.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.RemnantMsgNetwork;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.remnant.RemnantMsgDefinition;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_7529;

@Environment(EnvType.CLIENT)
public final class RemnantMsgEditorScreen extends class_437 implements ServerJsonClientReceiver {
    /**
     * Passed on to EditorSelectScreen when the user switches to another editor.
     */
    private final int entityId;

    private final EditorJsonPipeline jsonPipeline;
    private final DialogueDocument document;

    private final EditorTextAlignmentControl textAlignmentControl = new EditorTextAlignmentControl();
    private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
    private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
    private EditorLabelList completeEdit = new EditorLabelList();
    private final EditorLabelList completeLoad = new EditorLabelList();
    private final EditorLabelList completeGui = new EditorLabelList();
    private final EditorLabelList completeSelect = new EditorLabelList();
    private final EditorLabelList completeCommand = new EditorLabelList();
    /**
     * Identity set of the widgets that belong to the select flyout; while a flyout is open,
     * handleChildOrStyledClick only routes clicks to members of this set.
     */
    private final Set<Object> popupNativeKeys = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Identity token naming the alignment button area, so baseLabels.allows can test whether a
     * click may reach that button.
     */
    private final Object alignmentKey = new Object();
    /**
     * Hit rectangles for the visible edit, load and GUI-find list rows; the click handler maps a
     * hit back to a list index through HitRow.index().
     */
    private final List<HitRow> editRows = new ArrayList<>();
    private final List<HitRow> loadRows = new ArrayList<>();
    private final List<HitRow> guiFindRows = new ArrayList<>();
    /**
     * Every string, bool and array lookup reads this draft, which starts from the defaults for
     * "sample_message".
     */
    private JsonObject draftRoot = RemnantMsgDefinition.defaults("sample_message");
    private class_7529 messageBox;
    private class_342 saveAsBox;
    private class_342 loadSearchBox;
    private class_342 guiFindSearchBox;
    private class_342 selectSearchBox;
    /**
     * While true, addMessageWidgets builds nothing, so no field can show or overwrite a message
     * that has not arrived.
     */
    private boolean awaitingInitialMessage;
    /**
     * One of "message", "use_conditions", "message_conditions" or "message_actions", as set by the
     * page buttons; the clipboard handler picks its target list from it.
     */
    private String page = "message";
    private String status = "";
    /**
     * A blank string means no select flyout is open; the key, char and click handlers all test
     * isBlank() for this.
     */
    private String selectFlyoutKey = "";
    private boolean loadOpen;
    private String loadSearch = "";
    private int loadScroll;
    private boolean loadScrollbarDragging;
    private boolean guiFindOpen;
    private String guiFindSearch = "";
    private int guiFindScroll;
    private boolean guiFindScrollbarDragging;
    private int selectedGuiFile;
    private boolean saveAsOpen;
    private int selectedFile;
    /**
     * Keyed by identity, so two rules with equal JSON content are checked separately; the checkbox
     * column of the edit list toggles entries here.
     */
    private final Set<JsonElement> checkedRules = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Selected row per list; handleListClipboard uses the one for the current page as the active
     * entry.
     */
    private int selectedUseCondition;
    private int selectedMessageCondition;
    private int selectedMessageAction;
    private boolean editListScrollbarDragging;
    private int editListScrollbarGrabOffsetY;
    /**
     * Non-null while the text style menu is open; the key handler swallows all keys then and only
     * Escape closes it.
     */
    private BlueprintRect textStyleRect;
    private boolean draggingMessageTextSelection;
    /**
     * Separate trackers for message and GUI loads; while messageRequest is busy, keys and clicks
     * are swallowed, and openPreview needs both to be idle.
     */
    private final RemnantJsonRequest messageRequest = new RemnantJsonRequest();
    private final RemnantJsonRequest guiRequest = new RemnantJsonRequest();
    /**
     * Set by openPreview before the GUI file load starts.
     */
    private boolean pendingGuiPreview;

    /**
     * Releases go first to the message scrollbar and the alignment flyout, then to every label
     * flow and completion list, then to the dropdown layer. Only after that do this screen's own
     * drag flags end.
     */
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (messageBox != null && EditorMultilineScrollbar.released(messageBox, button)) {
            return true;
        }
        if (textAlignmentControl.releaseFlyout(button)) {
            return true;
        }
        // The non-short-circuit | makes every label flow get the release even after one has used
        // it, so no flow keeps a stale drag.
        boolean completeUsed = GuiComponentLabelViewport.released(this, button)
                | styleLabels.release(button) | popupLabels.release(button) | baseLabels.release(button);
        // |= likewise lets each completion list end its own drag on the same release.
        for (EditorLabelList list : List.of(completeLoad, completeGui, completeSelect, completeEdit, completeCommand)) {
            completeUsed |= list.mouseReleased(button);
        }
        if (completeUsed) {
            return true;
        }
        if (EditorDropdownLayer.release(this)) {
            return true;
        }
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        // While the alignment flyout is open the release is consumed, so drag flags below stay as
        // they are.
        if (textAlignmentControl.isOpen()) return true;
        // Scrollbar drags end only on the left button (0); other buttons fall through.
        if (loadScrollbarDragging && button == 0) {
            loadScrollbarDragging = false;
            return true;
        }
        if (guiFindScrollbarDragging && button == 0) {
            guiFindScrollbarDragging = false;
            return true;
        }
        if (editListScrollbarDragging && button == 0) {
            editListScrollbarDragging = false;
            // The grab offset is reset so the next drag measures from a fresh grab point.
            editListScrollbarGrabOffsetY = 0;
            return true;
        }
        // Ending a text-selection drag syncs the box text into the draft and forwards the release
        // to the box. It reports handled if the box used the release or still has focus.
        if (draggingMessageTextSelection && messageBox != null) {
            draggingMessageTextSelection = false;
            syncMessageBoxText();
            return invokeMouseReleased(messageBox, editorMouseX, editorMouseY, button) || isFocusedWidget(messageBox);
        }
        // Cleared even when messageBox is null, so a stale drag flag cannot survive a rebuild.
        draggingMessageTextSelection = false;
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // While a message request is running, every key is consumed so the draft cannot change
        // under it.
        if (messageRequest.busy()) return true;
        if (textStyleRect != null) {
            if (keyCode == 256) closeTextStyleMenu();
            return true;
        }
        // Branch taken when no load list, save-as box or select flyout is open; keys then go to
        // shortcuts and the base widgets.
        if (!loadOpen && !saveAsOpen && selectFlyoutKey.isBlank()) {
            // List copy and paste shortcuts run only when no overlay or menu of any kind is open.
            if (!loadOpen && !guiFindOpen && !saveAsOpen && selectFlyoutKey.isBlank() && textStyleRect == null && !textAlignmentControl.isOpen() && handleListClipboard(keyCode, modifiers)) return true;
            if (EditorDropdownLayer.key(this, keyCode)) return true;
            if (textAlignmentControl.isOpen()) {
                if (keyCode == 256) textAlignmentControl.close();
                return true;
            }
            // While GUI find is open, Escape (256) closes it. Other keys go to the normal widget
            // handling; when a key is handled, the search text is re-read and the list scrolls
            // back to the top.
            if (guiFindOpen) {
                if (keyCode == 256) {
                    closeGuiFind();
                    return true;
                }
                boolean handled = super.method_25404(keyCode, scanCode, modifiers);
                if (handled) {
                    guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
                    guiFindScroll = 0;
                }
                return handled;
            }
            // Undo, redo and save are tried in this order before Escape or widget handling.
            if (EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) return true;
            if (EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) return true;
            if (EditorShortcutController.save(this, keyCode, modifiers, this::save)) return true;
            if (keyCode == 256) {
                if (!selectFlyoutKey.isBlank()) {
                    closeSelectFlyout();
                    method_25426();
                    return true;
                }
                if (loadOpen || saveAsOpen) {
                    loadOpen = false;
                    saveAsOpen = false;
                    method_25426();
                    return true;
                }
            }
            if (handleCommandPreviewKey(keyCode)) return true;
            // 257 and 335 are Enter and keypad Enter; they commit the select search only for FTB
            // quest select flyouts whose search box has focus.
            if (((keyCode == 257 || keyCode == 335) && isFtbQuestSelectKey(selectFlyoutKey)
                    && selectSearchBox != null && isFocusedWidget(selectSearchBox))) {
                commitSelectSearch();
                return true;
            }
            // After a handled key the message text, search fields and suggestion lists are
            // refreshed from the widgets' new contents.
            boolean handled = super.method_25404(keyCode, scanCode, modifiers);
            if (handled && messageBox != null) syncMessageBoxText();
            if (handled) {
                if (loadOpen) { loadSearch = rawFieldOr("loadSearch", loadSearch); loadScroll = 0; }
                if (guiFindOpen) { guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch); guiFindScroll = 0; }
                refreshSelectSearch();
                refreshCommandPreviewSuggestions();
            }
            return handled;
        }
        // Reached when a load list, save-as box or select flyout is open: Escape closes all three
        // together and rebuilds the screen.
        if (keyCode == 256) {
            loadOpen = false;
            saveAsOpen = false;
            closeSelectFlyout();
            method_25426();
            return true;
        }
        // Enter commits the select search only when neither the load list nor the save-as box is
        // open.
        if ((keyCode == 257 || keyCode == 335) && !loadOpen && !saveAsOpen
                && isFtbQuestSelectKey(selectFlyoutKey) && selectSearchBox != null) {
            commitSelectSearch();
            return true;
        }
        // The load box takes priority over save-as, which takes priority over the select search
        // box.
        class_342 input = loadOpen ? loadSearchBox : saveAsOpen ? saveAsBox : selectSearchBox;
        boolean handled = input != null && input.method_25404(keyCode, scanCode, modifiers);
        loadSearch = rawFieldOr("loadSearch", loadSearch);
        refreshSelectSearch();
        // Key codes 83, 90 and 89 (S, Z and Y) are reported as handled even when the box ignores
        // them, so these keys end here while an overlay is open.
        return handled || keyCode == 83 || keyCode == 90 || keyCode == 89;
    }


    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        // With an overlay open, typed characters go only to its input box. The order is load,
        // save-as, GUI find, then select search, and true is always returned.
        if (loadOpen || saveAsOpen || guiFindOpen || !selectFlyoutKey.isBlank()) {
            class_342 input = loadOpen ? loadSearchBox : saveAsOpen ? saveAsBox : guiFindOpen ? guiFindSearchBox : selectSearchBox;
            if (input != null) invokeCharTyped(input, codePoint, modifiers);
            loadSearch = rawFieldOr("loadSearch", loadSearch);
            guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
            refreshSelectSearch();
            return true;
        }
        // Busy requests and the open style menu swallow characters as well as keys.
        if (messageRequest.busy() || textStyleRect != null) return true;
        if (EditorDropdownLayer.character(this)) return true;
        if (textAlignmentControl.isOpen()) return true;
        // Otherwise characters go to the child widgets; a handled character syncs the message text
        // and refreshes suggestions.
        boolean handled = invokeCharTypedForChildren(codePoint, modifiers);
        if (handled && messageBox != null) syncMessageBoxText();
        if (handled) {
            if (loadOpen) { loadSearch = rawFieldOr("loadSearch", loadSearch); loadScroll = 0; }
            refreshSelectSearch();
            refreshCommandPreviewSuggestions();
        }
        return handled;
    }


    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // While a message request is busy, all clicks are consumed.
        if (messageRequest.busy()) return true;
        // Clicks are tested in editor coordinates, except the label viewport check below, which
        // takes the raw mouse position.
        double editorMouseX = toEditorMouse(mouseX);
        double editorMouseY = toEditorMouse(mouseY);
        if (GuiComponentLabelViewport.clicked(this, mouseX, mouseY, button)) return true;
        // The open alignment flyout decides the click alone; its result is returned, so nothing
        // else sees clicks while it is open.
        if (textAlignmentControl.isOpen()) return textAlignmentControl.clickFlyout(editorMouseX, editorMouseY, button);
        // Completion lists of open overlays get the click before row hit tests, so their own
        // controls win over rows beneath them.
        if (guiFindOpen && completeGui.mouseClicked(editorMouseX, editorMouseY, button)) return true;
        if (loadOpen && completeLoad.mouseClicked(editorMouseX, editorMouseY, button)) return true;
        if (!selectFlyoutKey.isBlank() && (completeSelect.mouseClicked(editorMouseX, editorMouseY, button)
                || popupLabels.click(editorMouseX, editorMouseY, button))) return true;
        if (selectFlyoutKey.isBlank() && !loadOpen && !guiFindOpen && !saveAsOpen
                && baseLabels.click(editorMouseX, editorMouseY, button)) return true;

        // With GUI find open, a left click on a row selects that GUI file and rebuilds; other
        // clicks go to child widgets only.
        if (guiFindOpen) {
            if (button == 0) {
                guiFindSearch = rawFieldOr("guiFindSearch", guiFindSearch);
                EditorJsonViewer.layout(editorWidth(), editorHeight());
                for (HitRow row : guiFindRows) {
                    if (row.contains(editorMouseX, editorMouseY)) {
                        selectedGuiFile = row.index();
                        method_25426();
                        return true;
                    }
                }
            }
            return handleChildOrStyledClick(editorMouseX, editorMouseY, button);
        }

        // The text style menu handles clicks before the load and save-as overlays are checked.
        if (handleTextStyleMenuClick(editorMouseX, editorMouseY, button)) return true;

        // With the load list open, a left click on a row selects that file index and rebuilds;
        // other clicks go to the child widgets.
        if (loadOpen) {
            if (button == 0) {
                loadSearch = rawFieldOr("loadSearch", loadSearch);
                EditorJsonViewer.layout(editorWidth(), editorHeight());
                for (HitRow row : loadRows) {
                    if (row.contains(editorMouseX, editorMouseY)) {
                        selectedFile = row.index();
                        method_25426();
                        return true;
                    }
                }
            }
            return handleChildOrStyledClick(editorMouseX, editorMouseY, button);
        }

        if (saveAsOpen) {
            return handleChildOrStyledClick(editorMouseX, editorMouseY, button);
        }

        // Opening the alignment menu closes the text style menu, so only one of these menus is
        // open at a time.
        if (baseLabels.allows(alignmentKey, editorMouseX, editorMouseY)
                && textAlignmentControl.clickButton(editorMouseX, editorMouseY, button, editorWidth(), editorHeight())) {
            closeTextStyleMenu();
            return true;
        }
        // Right-click inside the allowed message box area opens the style menu; left-click there
        // starts a selection drag.
        if (button == 1 && baseLabels.allows(messageBox, editorMouseX, editorMouseY)
                && openMessageTextStyleMenu(editorMouseX, editorMouseY)) return true;
        if (button == 0 && baseLabels.allows(messageBox, editorMouseX, editorMouseY)
                && beginMessageTextSelectionDrag(mouseX, mouseY, editorMouseX, editorMouseY)) return true;
        // With a select flyout open the click is always consumed, even when nothing in the flyout
        // took it, so it never reaches the base editor.
        if (!selectFlyoutKey.isBlank()) {
            if (handleSelectFlyoutClick(editorMouseX, editorMouseY, button)) return true;
            handleChildOrStyledClick(editorMouseX, editorMouseY, button);
            return true;
        }

        if (handleCommandPreviewClick(editorMouseX, editorMouseY, button)) return true;
        if (selectFlyoutKey.isBlank() && baseLabels.allows("edit-list", editorMouseX, editorMouseY)
                && completeEdit.mouseClicked(editorMouseX, editorMouseY, button)) return true;
        if (button == 0) {
            // Example: for a row at x() = 100, a click at editor x 110 toggles its checkbox, and a
            // click at 130 selects the row. syncFields runs first so pending field text is saved
            // before the rebuild.
            for (HitRow row : editRows) {
                if (selectFlyoutKey.isBlank() && baseLabels.allows("edit-list", editorMouseX, editorMouseY)
                        && row.contains(editorMouseX, editorMouseY)) {
                    syncFields();
                    // The leftmost 24 pixels of a row toggle its checkbox; the rest selects it.
                    if (editorMouseX < row.x() + 24) {
                        JsonElement value = editingRules().get(row.index());
                        // add returns false when the rule is already checked, so the same click
                        // removes it; this makes the click a toggle.
                        if (!checkedRules.add(value)) checkedRules.remove(value);
                    } else selectEditRow(row.index());
                    method_25426();
                    return true;
                }
            }
        }
        if (handleChildOrStyledClick(editorMouseX, editorMouseY, button)) return true;
        // Unhandled left clicks are still reported as handled; other buttons return false.
        return button == 0;
    }


    /**
     * Tries each child widget in order. While a select flyout is open, only widgets in
     * popupNativeKeys qualify, and each widget must also be allowed at the point by its label
     * flow.
     */
    private boolean handleChildOrStyledClick(double mouseX, double mouseY, int button) {
        for (class_364 listener : method_25396()) {
            if (((!selectFlyoutKey.isBlank()) != popupNativeKeys.contains(listener) && !selectFlyoutKey.isBlank())
                    || !nativeLabels(listener).allows(listener, mouseX, mouseY)) continue;
            if (invokeMouseClicked(listener, mouseX, mouseY, button)) {
                // The click may have rebuilt the children, so focus and reveal happen only if the
                // widget is still a child.
                if (method_25396().contains(listener)) {
                    invokeFocus(listener);
                    nativeLabels(listener).reveal(listener);
                }
                return true;
            }
        }
        // When no child took the click, it falls back to the styled buttons at that point.
        return invokeStyledButtonAt(mouseX, mouseY, button);
    }


    /**
     * Top bar buttons are 20 px tall at y 16. Every action that leaves this screen or hands it off
     * first calls syncFields, so typed edits reach the draft.
     */
    private void addTopbarWidgets() {
        EditorNavigationButtons.add(this, this::addButton, this::syncFields);
        addButton(68, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.editors"), b -> {
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
        });

        addButton(94, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.create_new"), b -> createNew());
        addButton(120, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.load"), b -> openLoad());
        addButton(146, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.save"), b -> save());
        addButton(172, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.save_as"), b -> openSaveAs());
        addButton(198, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.reset"), b -> resetDraft());
        // This screen is remembered as the parent before the world list is requested.
        addButton(228, 16, 86, DochiGameEditorText.translate("dochi.editor.ui.world_list_453e7b"), b -> { syncFields(); RemnantMsgWorldListScreen.rememberParent(this); RemnantMsgNetwork.requestWorldList(); });
        addButton(360, 16, 90, remnantText("preview"), b -> openPreview());
        addButton(322, 16, 20, "?", b -> {
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorShortcutHelpScreen(this));
        });
    }

    /**
     * Ignored while either request is busy. Otherwise it starts loading the draft's GUI file,
     * defaulting to "default_remnant_msg_gui.json", and marks the load as a preview.
     */
    private void openPreview() {
        if (messageRequest.busy() || guiRequest.busy()) return;
        syncFields();
        pendingGuiPreview = true;
        String gui = string("gui", "default_remnant_msg_gui.json");
        guiRequest.begin(jsonPipeline.requestLoad("gui", gui), "load", gui);
    }

    /**
     * Four page buttons stacked 28 px apart and inset 16 px on each side; for top() = 40 they sit
     * at y 76, 104, 132 and 160. The button for the current page gets true as its state.
     */
    private void addPageButtons() {
        RemnantLayout layout = remnantLayout();
        int x = layout.leftX() + 16;
        int y = layout.top() + 36;
        int w = layout.leftW() - 32;
        addPage(x, y, w, DochiGameEditorText.translate("dochi.editor.labels.message_68f414"), "message".equals(page), b -> switchPage("message"));
        addPage(x, y + 28, w, DochiGameEditorText.translate("dochi.editor.labels.interact_conditions_a40bbe"), "use_conditions".equals(page), b -> switchPage("use_conditions"));
        addPage(x, y + 56, w, DochiGameEditorText.translate("dochi.editor.labels.view_conditions_88a786"), "message_conditions".equals(page), b -> switchPage("message_conditions"));
        addPage(x, y + 84, w, DochiGameEditorText.translate("dochi.editor.labels.view_actions_982064"), "message_actions".equals(page), b -> switchPage("message_actions"));
    }

    /**
     * Ignored on the message page. Otherwise it picks the action list or one of the two condition
     * lists, plus its selected index, from the page.
     */
    private boolean handleListClipboard(int key, int modifiers) {
        if ("message".equals(page) || !EditorListClipboard.shortcut(this, key, modifiers)) return false;
        syncFields();
        boolean action = "message_actions".equals(page), use = "use_conditions".equals(page);
        JsonArray values = array(action ? "messageActions" : use ? "useConditions" : "messageConditions");
        int active = action ? selectedMessageAction : use ? selectedUseCondition : selectedMessageCondition;
        // Both condition pages share the "drm.conditions" type, so a copy from one can be pasted
        // into the other.
        String type = action ? "remnant.actions" : "drm.conditions";
        // Key 67 (C) copies the checked rules, or the active one; any other shortcut key pastes by
        // appending to the list, then rebuilds.
        if (key == 67) EditorListClipboard.copy(type, EditorListClipboard.targets(values, checkedRules, active));
        else {
            EditorListClipboard.append(values, EditorListClipboard.read(type), checkedRules);
            method_25426();
        }
        return true;
    }

    /**
     * Fields sit 112 px right of the main column, at least 140 px wide. For mainW 300, fieldW =
     * 158 and the GUI field = 158 - 24 - 8 = 126, clamped to the range 72 to 360.
     */
    private void addMessageWidgets(RemnantLayout layout) {
        if (awaitingInitialMessage) return;
        int x = layout.mainX();
        int y = layout.top();
        int fieldX = x + 112;
        int fieldW = Math.max(140, layout.mainW() - 142);
        String enabledLabel = DochiGameEditorText.translate("dochi.editor.labels.enable_20063a");
        // Toggling reads the current flag, with true as the default when missing, and stores its
        // inverse after syncing other fields.
        addSwitch(fieldX, y + 14, field_22793.method_1727(enabledLabel) + 44, enabledLabel, bool("enabled", true), b -> {
            syncFields();
            putBool("enabled", !bool("enabled", true));
            method_25426();
        });
        addBox("name", fieldX, y + 52, Math.min(280, fieldW), string("name", "Remnant Message"), 160);
        int guiFindButtonW = 24;
        int guiFieldW = Math.min(360, Math.max(72, fieldW - guiFindButtonW - 8));
        addBox("gui", fieldX, y + 84, guiFieldW, string("gui", "default_remnant_msg_gui.json"), 160);
        addButton(fieldX + guiFieldW + 8, y + 84, guiFindButtonW,
                EditorControlStyle.findLabel(translated("screen.dochi_rpg_maker.remnant.picker.find", "Find")),
                b -> openGuiFind());
        int messageY = y + 138;
        // The message box fills down to 30 px above the layout bottom, but is never shorter than
        // 116 px.
        int messageH = Math.max(116, layout.bottom() - messageY - 30);
        messageBox = new EditorMultilineField(
                field_22793, fieldX, messageY, Math.max(120, fieldW), messageH,
                DochiGameEditorText.literal(DochiGameEditorText.translate("dochi.editor.labels.message_68f414")),
                DochiGameEditorText.literal(""));
        // Message text is capped at 4096 characters.
        setMultilineMaxLength(messageBox, 4096);
        setMultilineValue(messageBox, string("message", ""));
        // The styles are adjusted against the old text before the new text is stored, because
        // "before" is read from the draft and would already match "after" if the order were
        // reversed.
        setMultilineValueListener(messageBox, next -> {
            String before = string("message", "");
            String after = next == null ? "" : next;
            adjustMessageStylesForEdit(draftRoot, before, after);
            putString("message", after);
        });
        method_37063(messageBox);
        // The alignment button sits at the right edge of the field column, directly above the
        // message box. Choosing an alignment stores it in the draft under the message key and
        // rebuilds the screen.
        textAlignmentControl.register(TextBoxAlignment.key("message"),
                translated("dochi.text_alignment.field.remnant_message",
                        DochiGameEditorText.translate("dochi.editor.labels.message_68f414")),
                TextBoxAlignment.from(draftRoot, TextBoxAlignment.key("message"), TextBoxAlignment.LEFT),
                fieldX + fieldW - EditorTextAlignmentControl.buttonWidth(),
                messageY - EditorTextAlignmentControl.buttonHeight(), next -> {
            syncFields();
            TextBoxAlignment.put(draftRoot, TextBoxAlignment.key("message"), next);
            status = translated("dochi.text_alignment.changed", "Text alignment updated.");
            method_25426();
        });
    }

    /**
     * Vertical bounds plus the x and width of the left, main and right columns; the page buttons
     * use the left column and the message widgets use the main one.
     */
    @Environment(EnvType.CLIENT)
    private record RemnantLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX, int rightW) {}

}
