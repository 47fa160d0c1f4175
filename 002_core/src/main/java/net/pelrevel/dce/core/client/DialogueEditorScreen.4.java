package net.pelrevel.dce.core.client;
import com.google.gson.JsonObject;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.navigation.ScreenRectangle;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    /**
     * Keyed by row object identity, not equality, so two rows with the same node name or path keep
     * separate entries.
     */
    private final Map<Object, List<Label>> declaredRowLabels = new IdentityHashMap<>();
    private final Map<Object, List<StyledButton>> declaredRowControls = new IdentityHashMap<>();
    private final DialogueDocument draft;
    private final EditorJsonPipeline jsonPipeline;
    private final List<Label> labels = new ArrayList<>();
    private final List<Label> overlayLabels = new ArrayList<>();
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<ButtonHighlight> buttonHighlights = new ArrayList<>();
    private final List<ImportEntryCard> importEntryCards = new ArrayList<>();
    private final List<NodeRow> nodeRows = new ArrayList<>();
    private BlueprintRect dialogueSetCardRect;
    /** Selects the saved-sets sidebar as the clipboard paste target. */
    private Button dialogueSetPanelTargetButton;
    private BlueprintRect fileFlyoutRect;
    /** True when Dialogue Sets is the latest explicit copy/paste target; false means Nodes. */
    private boolean dialogueSetPasteTargetSelected;
    private final LinkedHashSet<String> selectedNodeNames = new LinkedHashSet<>();
    private int page;
    private int nodeListOffset;
    private String nodeSearch = "";
    private String linkedNodeAnchor = "";
    private boolean setsCollapsed;
    private String fileFlyoutMode;
    private int fileFlyoutScroll;
    private String importSelectedPath;
    private String selectFlyoutSearch;
    private void buildSidebar(Layout l) {
        int x = l.left + 16;
        // Keeps the content at least 20 wide even when the sidebar is narrower than the 16-pixel
        // inset.
        int contentWidth = Math.max(20, l.sidebarWidth - 16);
        int y = l.top + 58;
        if (setsCollapsed) {
            // In collapsed mode only the expand button and a one-letter label are built. The
            // return skips the set card, node list and panel paste-target button.
            addButton(x, y - 6, Math.max(20, contentWidth), ">", button -> {
                syncVisibleFields();
                setsCollapsed = false;
                reopen(page);
            });
            labels.add(new Label(x + 6, y + 24, "S", 0x8db7ff));
            return;
        }
        labels.add(new Label(
                x,
                y,
                DochiGameEditorText.translate(
                        "dochi.editor.ui.dialogue_sets_ca1720"),
                0x8db7ff));
        addButton(x + contentWidth - 28, y - 6, 28, "<", button -> {
            syncVisibleFields();
            setsCollapsed = true;
            reopen(page);
        });
        y += 24;
        int setFilterHeight = 24;
        dialogueSetCardRect = new BlueprintRect(x, y, contentWidth, setFilterHeight);
        y += setFilterHeight + 6;

        // Two buttons share a row with a 6-pixel gap. For example, contentWidth 206 gives half =
        // 100.
        int half = (contentWidth - 6) / 2;
        addButton(x, y, half, DochiGameEditorText.translate(
                "dochi.editor.ui.general_d26b46"), button -> {
            syncVisibleFields();
            addNode("general");
            reopen(0);
        });
        addButton(x + half + 6, y, half, DochiGameEditorText.translate(
                "dochi.editor.ui.start_0b83cc"), button -> {
            syncVisibleFields();
            selectOrCreateStart();
            reopen(0);
        });
        y += 24;

        if(!visibleNodeNames().isEmpty()) {
            addButton(x, y, half, tr("copy_nodes", "Copy"), button -> copySelectedNodes());
        } else {
            addDisabledButton(x, y, half, tr("copy_nodes", "Copy"));
        }
        // Paste is enabled only when Dialogue Sets is the latest chosen paste target and the
        // clipboard holds something.
        if(dialogueSetPasteTargetSelected && !DialogueNodeClipboard.isEmpty()) {
            addButton(x + half + 6, y, half, tr("paste_nodes", "Paste"), button -> pasteCopiedNodes());
        } else {
            addDisabledButton(x + half + 6, y, half, tr("paste_nodes", "Paste"));
        }
        y += 24;
        String clipboardStatus = DialogueNodeClipboard.isEmpty()
                ? tr("clipboard_status_empty", "Clipboard: empty")
                : tr("clipboard_status", "Clipboard:") + " " + DialogueNodeClipboard.size();
        labels.add(new Label(x, y + 1, clipboardStatus,
                DialogueNodeClipboard.isEmpty() ? 0xaeb7c5 : 0xa7ff70));
        y += 15;

        // The emptiness guard matters because containsAll on an empty list is always true. Without
        // it, an empty filter would show "Clear" instead of "Select All".
        boolean allSelected = !visibleNodeNames().isEmpty()
                && selectedNodeNames.containsAll(visibleNodeNames());
        addButton(x, y, half,
                allSelected ? tr("clear_selection", "Clear") : tr("select_all", "Select All"),
                button -> {
            if (allSelected) {
                clearNodeSelection();
            } else {
                selectAllNodes();
            }
        });
        addButton(x + half + 6, y, half, tr("delete_current", DochiGameEditorText.translate(
                "dochi.editor.labels.delete_f6fdbe")), button -> {
            syncVisibleFields();
            deleteCurrentNode();
            reopen(0);
        });
        y += 30;
        EditBox search = addBox("nodeSearch", x, y, Math.max(24, contentWidth - 26), nodeSearch, 160);
        ((EditorTextField) search).placeholder(DochiGameEditorText.literal(tr("node_search", "Search nodes or text")));
        addButton(x + contentWidth - 20, y, 20, "X", button -> {
            syncVisibleFields();
            nodeSearch = "";
            setBoxValue(search, "");
            resetNodeFilterScroll();
            refreshCurrentScreenFocus("nodeSearch");
        });
        y += 24;
        addButton(x, y, contentWidth,
                tr("node_links", "Linked nodes")
                        + (linkedNodeAnchor.isBlank() ? "" : ": " + linkedNodeAnchor), button -> {
            syncVisibleFields();
            // This toggles the filter. A blank anchor pins the current node, and a set anchor is
            // cleared.
            linkedNodeAnchor = linkedNodeAnchor.isBlank() ? currentName() : "";
            resetNodeFilterScroll();
            reopen(page);
        });
        // This styles the last entry of styledButtons, so it must come directly after the
        // addButton call it styles. The switch shows as on while an anchor is set.
        formStyles.put(styledButtons.get(styledButtons.size() - 1),
                new EditorFormStyle.State(EditorFormStyle.Role.SWITCH, !linkedNodeAnchor.isBlank()));
        y += 26;
        List<String> names = visibleNodeNames();
        String nodeHeading = DochiGameEditorText.translate(
                "dochi.editor.ui.nodes_72b0d9")
                + " (" + names.size() + "/" + nodeNames().size() + ")";
        if(names.isEmpty()) {
            nodeHeading += " — " + tr("node_search_empty", "No matching nodes");
        }
        labels.add(new Label(x, y, nodeHeading, 0x8db7ff));
        int listTop = y + 15;
        int listBottom = contentPanelBottom(l);
        final int slotHeight = 24;
        nodeListOffset = 0;
        // The viewport is kept at least 24 tall even when the panel bottom is above listTop.
        rowViewport("node", x, listTop, contentWidth, Math.max(24, listBottom - listTop), false);

        String current = currentName();

        for(int i = 0; i < names.size(); i++) {
                // Record list sizes before the row is built so everything added for this row can
                // be sliced out afterward.
                int completeLabelStart = labels.size();
                int completeButtonStart = styledButtons.size();
            // nodeListOffset is set to 0 just above, so this reads names in order from the first.
            String name = names.get(nodeListOffset + i);
            JsonObject node = nodeByName(name);
            boolean active = name.equals(current);
            boolean selected = selectedNodeNames.contains(name);
            String prefix = active && selected ? ">+" : (active ? "> " : (selected ? "+ " : "  "));
            String typeLabel = nodeTypeLabel(node);
            String label = prefix + name;
            String nodeName = name;
            // Rows are 24 apart and 22 tall, leaving a 2-pixel gap. For example, i = 2 puts the
            // row at listTop + 48.
            final int by = listTop + i * slotHeight;
            final int buttonX = x;
            final int buttonWidth = contentWidth;
            nodeRows.add(new NodeRow(
                    x,
                    by,
                    contentWidth,
                    slotHeight - 2,
                    nodeListOffset + i,
                    nodeName,
                    active));
            addNodeListButton(buttonX, by, buttonWidth, name + "  /  " + typeLabel, active, button -> {
                syncVisibleFields();
                // Selecting a row only rewrites the draft's "current" property. Nested selection
                // is reset so it does not carry over to the new node.
                draft.root().addProperty("current", nodeName);
                resetNestedSelection();
                reopen(page);
            });
            if(active) {
                // The highlight is 20 tall, not the row's 22, so it matches the button rather than
                // the row slot.
                buttonHighlights.add(new ButtonHighlight(buttonX, by, buttonWidth, 20, 0xff9dc5ff));
            }
                Object completeRow = nodeRows.get(nodeRows.size() - 1);
                // subList is a live view of a list that keeps growing. List.copyOf freezes this
                // row's slice so later additions can't change or invalidate it.
                declaredRowLabels.put(completeRow,
                        List.copyOf(labels.subList(completeLabelStart, labels.size())));
                declaredRowControls.put(completeRow,
                        List.copyOf(styledButtons.subList(completeButtonStart, styledButtons.size())));
        }
        BlueprintRect panel = dialogueSetsPanelRect(l);
        // This invisible button spans the whole sets panel. Clicking anywhere on it makes Dialogue
        // Sets the paste target.
        dialogueSetPanelTargetButton = (Button) addRenderableWidget(new SilentButton(
                panel.x, panel.y, panel.width, panel.height,
                button -> selectDialogueSetPanelPasteTarget()));
    }

    private void buildUtility(Layout l) {
        int y = l.top + 58;
        int x = l.mainX + 12;
        int right = l.mainX + l.mainWidth - 12;
        labels.add(new Label(
                x,
                y,
                DochiGameEditorText.translate("dochi.editor.ui.set_folder_tools_1c1a1b"),
                0x8db7ff));
        int buttonY = y + 10;
        int buttonLimit = Math.min(620, Math.max(220, right - x - 10));
        labels.add(new Label(x + 6, buttonY + 6, defaultSetFolder(), -1));
    }

    private void buildFileFlyout(Layout l) {
        // fileFlyoutMode must never be null, since isBlank is called on it directly. A blank mode
        // means no flyout is shown.
        if (fileFlyoutMode.isBlank()) {
            return;
        }
        // Export and create share the Save As layout, and only the title and button text differ.
        if ("export".equals(fileFlyoutMode) || "create".equals(fileFlyoutMode)) {
            buildExportFlyout(l);
            return;
        }
        boolean importing = "import".equals(fileFlyoutMode);
        boolean guiSearch = "guiSearch".equals(fileFlyoutMode);
        boolean listMode = importing || guiSearch;
        // The search text comes from the live field, falling back to the stored search, and is
        // then trimmed. Modes without a list get an empty string.
        String searchText = listMode ? firstNonBlank(
                fieldOr("fileFlyoutSearch", selectFlyoutSearch), "").trim() : "";
        List<ImportEntry> entries = importing
                ? filteredImportEntries(importEntries(), searchText)
                : guiSearch ? filteredImportEntries(guiSearchEntries(), searchText) : List.of();
        EditorFlyoutUi.LoadLayout loadLayout = listMode ? EditorJsonViewer.layout(
                editorWidth(), editorHeight()) : null;
        int visible = listMode ? EditorJsonViewer.visibleRows(loadLayout) : 0;
        // The non-list flyout is a third of mainWidth, clamped to 300..420. For example, mainWidth
        // 900 gives 300, and 1500 gives 420 instead of 500.
        int width = listMode ? loadLayout.width()
                : Math.min(420, Math.max(300, l.mainWidth / 3));
        int height = listMode ? loadLayout.height() : 112;
        int x = listMode ? loadLayout.x() : l.mainX + l.mainWidth - width - 12;
        int y = listMode ? loadLayout.y() : l.top + 112;
        fileFlyoutRect = new BlueprintRect(x, y, width, height);
        boolean creating = "create".equals(fileFlyoutMode);
        String action = importing
                ? DochiGameEditorText.translate(
                        "dochi.editor.labels.load_ddcb77")
                : guiSearch
                ? DochiGameEditorText.translate(
                        "dochi.editor.labels.use_1d4d43")
                : creating
                ? DochiGameEditorText.translate(
                        "dochi.editor.labels.create_6e157c")
                : DochiGameEditorText.translate(
                        "dochi.editor.labels.save_as_ae3a12");
        overlayLabels.add(new Label(
                listMode ? loadLayout.titleX() : x + 18,
                listMode ? loadLayout.titleY() : y + 14,
                importing
                        ? DochiGameEditorText.translate(
                                "dochi.editor.labels.load_dialogue_set_9e2feb")
                        : guiSearch
                        ? DochiGameEditorText.translate(
                                "dochi.editor.labels.search_gui_json_3099e1")
                        : creating
                        ? DochiGameEditorText.translate(
                                "dochi.editor.labels.create_dialogue_set_e65b65")
                        : DochiGameEditorText.translate(
                                "dochi.editor.labels.save_dialogue_set_as_6ddb6c"),
                listMode ? 0xffa7ff70 : 0xffffff));
        if (listMode) {
            overlayLabels.add(new Label(loadLayout.extensionX(),
                    loadLayout.extensionY() + 5,
                    guiSearch ? "Available GUI files" : "Available sets",
                    0xffa7ff70));
            EditBox search = addOverlayBox("fileFlyoutSearch",
                    loadLayout.searchX(),
                    loadLayout.searchY(), loadLayout.searchWidth(), searchText, 96);
            search.setHint(Component.literal(
                    DochiGameEditorText.translateOrFallback(
                            "dochi.editor.select.search", "Search")));
            selectFlyoutSearch = searchText;
        }
        if (listMode) {
            int listY = loadLayout.listY();
            fileFlyoutScroll = 0;
            rowViewport("file", loadLayout.listX(), listY, loadLayout.listWidth(),
                    loadLayout.listHeight(), true);
            // For example, 12 entries with 8 visible rows allow a scroll of at most 4.
            int maxScroll = Math.max(0, entries.size() - visible);
                fileFlyoutScroll = clamp(fileFlyoutScroll, 0, maxScroll);
            if (entries.isEmpty()) {
                overlayLabels.add(new Label(loadLayout.listX() + 4, listY + 4,
                        guiSearch
                        ? DochiGameEditorText.translate(
                                "dochi.editor.labels.no_gui_json_files_found_7dd6c4")
                        : DochiGameEditorText.translate(
                                "dochi.editor.labels.no_saved_set_folders_517b8f"),
                        0xaeb7c5));
            } else {
                // importSelectedPath must not be null. When it is blank, the first entry is chosen
                // so the action button has a path.
                if (importSelectedPath.isBlank()) {
                    importSelectedPath = entries.get(0).path.toString();
                }
                for (int i = 0; i < entries.size(); i++) {
                    // Same slicing as the node rows, but over overlayLabels, because flyout text
                    // lives in the overlay list.
                    int completeLabelStart = overlayLabels.size();
                    int completeButtonStart = styledButtons.size();
                    // The entry index is offset by scroll, but the on-screen slot below uses i.
                    // Stop once the index runs past the list.
                    int index = fileFlyoutScroll + i;
                    if (index >= entries.size()) break;
                    ImportEntry entry = entries.get(index);
                    EditorJsonViewer.RowRect row = EditorJsonViewer.row(loadLayout, i);
                    boolean selected = entry.path.toString().equals(importSelectedPath);
                    importEntryCards.add(new ImportEntryCard(row.x(),
                            row.y(), row.width(), row.height(), entry.name,
                            entry.path, selected));
                    Object completeRow = importEntryCards.get(importEntryCards.size() - 1);
                    declaredRowLabels.put(completeRow,
                            List.copyOf(overlayLabels.subList(completeLabelStart,
                                    overlayLabels.size())));
                    declaredRowControls.put(completeRow,
                            List.copyOf(styledButtons.subList(completeButtonStart,
                                    styledButtons.size())));
                }
            }
        } else {
            overlayLabels.add(new Label(x + 18, y + 56,
                    DochiGameEditorText.translate("screen.dochi_rpg_maker.npc_basic.texture_picker.folder")));
            overlayLabels.add(new Label(x + 78, y + 56, defaultSetFolder(), -1));
        }
        if (importing) {
            addOverlayButton(loadLayout.destructiveX(),
                    loadLayout.footerY(), loadLayout.destructiveWidth(),
                    DochiGameEditorText.translate("dochi.editor.labels.delete_f6fdbe"), button -> {
                syncVisibleFields();
                promptDeleteDialogueSet(firstNonBlank(importSelectedPath, currentSetName()));
                init();
            });
        }
        int actionX = listMode ? loadLayout.primaryX() : x + width - 206;
        int actionY = listMode ? loadLayout.footerY() : y + height - 30;
        int actionW = listMode ? loadLayout.primaryWidth() : 92;
        addOverlayButton(actionX, actionY, actionW, action, button -> {
            syncVisibleFields();
            // With no selected entry, the action falls back to the current set name.
            String selectedPath = firstNonBlank(importSelectedPath, currentSetName());
            if (importing) {
                jsonPipeline.requestLoad("dialogue_set", selectedPath);
            } else if(guiSearch) {
                // The search text is stored before the flyout closes, so it survives applying.
                // Cancel clears it.
                selectFlyoutSearch = fieldOr("fileFlyoutSearch", selectFlyoutSearch);
                applyGuiSearch(importSelectedPath);
            } else {
                exportDraft(defaultSetFolder());
            }
            // Closing always resets mode, scroll and selection so the next flyout starts
            // unselected.
            fileFlyoutMode = "";
            fileFlyoutScroll = 0;
            importSelectedPath = "";
            init();
        });
        int cancelX = listMode ? loadLayout.cancelX() : x + width - 106;
        int cancelY = listMode ? loadLayout.footerY() : y + height - 30;
        int cancelW = listMode ? loadLayout.cancelWidth() : 88;
        addOverlayButton(cancelX, cancelY, cancelW,
                DochiGameEditorText.translate("dochi.editor.labels.cancel_77dfd2"), button -> {
            fileFlyoutMode = "";
            fileFlyoutScroll = 0;
            importSelectedPath = "";
            selectFlyoutSearch = "";
            reopen(page);
        });
    }

    private void buildExportFlyout(Layout l) {
        boolean creating = "create".equals(fileFlyoutMode);
        EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(
                editorWidth(), editorHeight());
        fileFlyoutRect = new BlueprintRect(saveAs.x(), saveAs.y(), saveAs.width(), saveAs.height());
        overlayLabels.add(new Label(saveAs.titleX(), saveAs.titleY(), creating
                ? DochiGameEditorText.translate(
                        "dochi.editor.labels.create_dialogue_set_e65b65")
                : DochiGameEditorText.translate(
                        "dochi.editor.labels.save_dialogue_set_as_6ddb6c"), 0xffffff));
        overlayLabels.add(new Label(saveAs.nameLabelX(),
                saveAs.nameLabelY(), creating ? "Dialogue Set ID" : "Save As ID"));
        addOverlayBox("setName", saveAs.nameX(), saveAs.nameY(),
                saveAs.nameWidth(), currentSetName(), 96);
        overlayLabels.add(new Label(saveAs.pathLabelX(), saveAs.pathLabelY(),
                DochiGameEditorText.translate("dochi.faction_editor.file.path")));
        // The path preview follows the typed ID, falling back to the current set name when the
        // field has no value.
        overlayLabels.add(new Label(saveAs.pathX(), saveAs.pathY(), DochiEditorPaths.display(
                "dialogue_sets/" + setFolderName(fieldOr("setName", currentSetName()))), 0xa7ff70));
        addOverlayButton(saveAs.primaryX(), saveAs.footerY(), saveAs.primaryWidth(),
                creating ? DochiGameEditorText.translate("dochi.editor.labels.create_6e157c")
                        : DochiGameEditorText.translate("dochi.editor.labels.save_as_ae3a12"), button -> {
            syncVisibleFields();
            // The set is saved under the typed ID, or under the current set name when the field
            // has no value.
            exportDraft(fieldOr("setName", currentSetName()));
            fileFlyoutMode = "";
            fileFlyoutScroll = 0;
            importSelectedPath = "";
            reopen(page);
        });
        addOverlayButton(saveAs.cancelX(), saveAs.footerY(), saveAs.cancelWidth(),
                DochiGameEditorText.translate("dochi.editor.labels.cancel_77dfd2"), button -> {
            fileFlyoutMode = "";
            fileFlyoutScroll = 0;
            importSelectedPath = "";
            reopen(page);
        });
    }

    @Environment(EnvType.CLIENT)
    private static final class Layout {
        final int left;
        final int top;
        final int width;
        final int height;
        final int sidebarWidth;
        final int mainX;
        final int mainWidth;

        Layout(int left, int top, int width, int height, int sidebarWidth, int mainX, int mainWidth) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.sidebarWidth = sidebarWidth;
            this.mainX = mainX;
            this.mainWidth = mainWidth;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Label {
        int x;
        int y;
        String text;
        /**
         * The default hit width of 1000 is wider than any label's text, so only y really bounds a
         * label.
         */
        int width = 1000;
        int height = 10;
        final int color;

        Label(int x, int y, String text) {
            // Labels without an explicit color use 0xd8dde8.
            this(x, y, text, 0xd8dde8);
        }

        Label(int x, int y, String text, int color) {
            this.x = x;
            this.y = y;
            this.text = text;
            this.color = color;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class BlueprintRect {
        int x;
        int y;
        int width;
        int height;

        BlueprintRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /**
         * Both edges are inclusive, so x = 10 with width 20 matches mouseX from 10 through 30.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class NodeRow {
        int x;
        int y;
        int width;
        int height;
        final int index;
        final String name;
        final boolean active;

        NodeRow(int x, int y, int width, int height, int index, String name, boolean active) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.index = index;
            // A null name becomes "", so a row's name can always be compared without a null check.
            this.name = name == null ? "" : name;
            this.active = active;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ButtonHighlight {
        int x;
        int y;
        int width;
        int height;
        final int color;

        ButtonHighlight(int x, int y, int width, int height, int color) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ImportEntry {
        final String name;
        final Path path;

        ImportEntry(String name, Path path) {
            this.name = name;
            this.path = path;
        }
    }

    /**
     * Full-panel invisible button that makes the dialogue-set panel the
     * copy/paste target.
     */
    @Environment(EnvType.CLIENT)
    private static final class SilentButton extends InvisibleButton {
        /**
         * The constructor bounds are kept here because the rect below is built from them through
         * the widget helpers.
         */
        private final int silentX;
        private final int silentY;
        private final int silentWidth;
        private final int silentHeight;

        SilentButton(int x, int y, int width, int height, Button.OnPress callback) {
            super(x, y, width, height, callback);
            silentX = x;
            silentY = y;
            silentWidth = width;
            silentHeight = height;
        }

        @Override
        public void playDownSound(SoundManager soundManager) {
            DrmUiSounds.playButtonClick(soundManager);
        }

        @Override
        public ScreenRectangle getRectangle() {
            return new ScreenRectangle(widgetX(this, silentX), widgetY(this, silentY),
                    widgetWidth(this, silentWidth), widgetHeight(this, silentHeight));
        }
    }
}
