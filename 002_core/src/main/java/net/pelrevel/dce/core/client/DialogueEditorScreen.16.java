package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.EditorDefaultSettings;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.dialogue.DialogueEditorDirtyTracker;
import net.pelrevel.dce.core.dialogue.DialogueListSelection;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.navigation.ScreenRectangle;

@Environment(EnvType.CLIENT)
final class DialogueEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
    private final Map<String, String> completeRowSelections = new HashMap<>();
    private final Map<String, EditBox> completeSearchBoxes = new HashMap<>();
    private final Map<String, NpcLabelRows> retainedRows = new HashMap<>();
    private static final String[] PAGES = {
            "Info", "Text", "Routes", "Choices", "Actions", "FX/GUI", "Blueprint"
    };

    private final int entityId;
    private final DialogueDocument draft;
    private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
    private final Set<Button> nodeListButtons = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<StreamButton> streamButtons = new ArrayList<>();
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<Button> overlayButtons = new ArrayList<>();
    private JsonObject editorDefaults = EditorDefaultSettings.clientRoot();
    private final DialogueListSelection checkedRows = new DialogueListSelection();
    private final java.util.Map<String, MultiLineEditBox> multilineBoxes = new HashMap<>();
    private final java.util.Map<String, MultiLineEditBox> relayoutMultilineBoxes = new HashMap<>();
    private final ApplyManager applyManager = new ApplyManager();
    private boolean dialogueSetPasteTargetSelected;
    private final LinkedHashSet<String> selectedNodeNames = new LinkedHashSet<>();
    private final LinkedHashSet<String> recentlyPastedNodeNames = new LinkedHashSet<>();
    private long recentlyPastedUntil;
    private String clipboardList = "";
    private String clipboardOwner = "";
    private int page;
    private int nodeListOffset;
    private String nodeSearch = "";
    private String linkedNodeAnchor = "";
    private int nodeConditionIndex;
    private int routeIndex;
    private int routeConditionIndex;
    private int choiceIndex;
    private int choiceConditionIndex;
    private int actionIndex;
    private boolean setsCollapsed;
    private boolean utilCollapsed;
    private String fileFlyoutMode;
    private int fileFlyoutScroll;
    private String importSelectedPath;
    private String selectFlyoutKey;
    private int selectFlyoutScroll;
    private int selectFlyoutX;
    private int selectFlyoutY;
    private int selectFlyoutWidth;
    private String selectPendingValue;
    private String selectFlyoutSearch;
    private String selectSoundVolume = "1";
    private String selectSoundPitch = "1";
    private String selectSoundNamespaceFilter = "";
    private final Set<String> selectedSoundNamespaces = new LinkedHashSet<>();
    private boolean soundNamespaceListOpen;
    private int pageScroll;
    private boolean choicesFolded;
    private boolean conditionsFolded;
    private boolean actionsFolded;
    private int choiceEditorSection;
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private boolean closeConfirmOpen;
    private boolean serverDefaultsRequested;
    private boolean localDefaultsLoaded;
    private boolean defaultDialogueGuiChecked;
    private long pendingServerSaveRequestId;
    private String pendingServerSaveSnapshot = "";
    private String pendingServerSaveSetName = "";

    private boolean hasUnsavedChanges() {
        return DialogueEditorDirtyTracker.isDirty(savedSnapshot, currentSnapshot());
    }

    /**
     * Normalises the draft in place (clamp, single set, single start) before taking the snapshot,
     * so even a dirty check rewrites the draft. Two drafts that differ only in what these steps
     * fix compare as equal.
     */
    private String currentSnapshot() {
        draft.clamp();
        normalizeSingleSet();
        enforceSingleStart();
        return DialogueEditorDirtyTracker.snapshot(draft);
    }

    /**
     * Visible fields are synced first so that text typed but not yet written to the draft is part
     * of the snapshot handed to the history.
     */
    private void undoEditorChange() {
        syncVisibleFields();
        restoreUndoSnapshot(undoHistory.undo(currentSnapshot()));
    }

    private void redoEditorChange() {
        syncVisibleFields();
        restoreUndoSnapshot(undoHistory.redo(currentSnapshot()));
    }

    /**
     * A null or blank snapshot means there is nothing to restore, and the editor is left as it is.
     */
    private void restoreUndoSnapshot(String snapshot) {
        if (snapshot == null || snapshot.isBlank()) {
            return;
        }
        try {
            // The flag is raised for the whole restore and lowered in finally, so it never stays
            // set after a failed replaceJson or rebuild.
            restoringUndoSnapshot = true;
            draft.replaceJson(snapshot);
            draft.clamp();
            normalizeSingleSet();
            enforceSingleStart();
            // The close prompt, both flyouts and any list drag are cleared before the rebuild, so
            // none of them carries over onto the restored document.
            closeConfirmOpen = false;
            fileFlyoutMode = "";
            selectFlyoutKey = "";
            clearListDrag();
            init();
        } catch (RuntimeException ignored) {
            // Keep the current editor state if the snapshot cannot be restored.
        } finally {
            restoringUndoSnapshot = false;
        }
    }

    /**
     * The current box is parked in relayoutMultilineBoxes so that addMultilineBox reuses that same
     * widget during the rebuild instead of creating a new one. The widget keeps its text, because
     * setMultilineValue is skipped for reused boxes.
     */
    private void relayoutMultilineField(String key) {
        relayoutMultilineBoxes.put(key, multilineBoxes.get(key));
        try {
            init();
        } finally {
            // Removed in finally so that later rebuilds create fresh boxes even if this one
            // throws.
            relayoutMultilineBoxes.remove(key);
        }
        // After the rebuild the box under this key is the reused instance; it is focused again so
        // typing can continue.
        MultiLineEditBox next = multilineBoxes.get(key);
        if (next != null) {
            invokeFocus(next);
            next.setFocused(true);
        }
    }

    private void clearScreenWidgets() {
        clearWidgets();
        setFocused(null);
    }

    /**
     * Session memory stores the page clamped to 0..6 (PAGES has seven entries), while the new
     * screen receives nextPage as given.
     */
    private void reopen(int nextPage) {
        EditorSessionMemory.rememberDialoguePage(clamp(nextPage, 0, PAGES.length - 1));
        DialogueEditorScreen next = new DialogueEditorScreen(entityId, draft, nextPage, nodeListOffset, nodeConditionIndex,
                routeIndex, routeConditionIndex, choiceIndex, choiceConditionIndex, actionIndex, setsCollapsed, utilCollapsed,
                fileFlyoutMode, fileFlyoutScroll, importSelectedPath, selectFlyoutKey, selectFlyoutScroll,
                selectFlyoutX, selectFlyoutY, selectFlyoutWidth, selectPendingValue, selectFlyoutSearch, pageScroll,
                choicesFolded, conditionsFolded, actionsFolded, savedSnapshot, closeConfirmOpen);
        checkedRows.copyTo(next.checkedRows, draft.root(), next.draft.root());
        next.clipboardList = clipboardList;
        next.clipboardOwner = clipboardOwner;
        next.pendingServerSaveRequestId = pendingServerSaveRequestId;
        next.pendingServerSaveSnapshot = pendingServerSaveSnapshot;
        next.pendingServerSaveSetName = pendingServerSaveSetName;
        next.dialogueSetPasteTargetSelected = dialogueSetPasteTargetSelected;
        next.nodeSearch = nodeSearch;
        next.linkedNodeAnchor = linkedNodeAnchor;
        // Of the retained rows, only the "node" entry carries over to the new screen.
        NpcLabelRows nodeScroll = retainedRows.get("node");
        if (nodeScroll != null) {
            next.retainedRows.put("node", nodeScroll);
        }
        next.completeRowSelections.putAll(completeRowSelections);
        next.selectedNodeNames.addAll(selectedNodeNames);
        next.recentlyPastedNodeNames.addAll(recentlyPastedNodeNames);
        next.recentlyPastedUntil = recentlyPastedUntil;
        next.serverDefaultsRequested = serverDefaultsRequested;
        next.localDefaultsLoaded = localDefaultsLoaded;
        next.defaultDialogueGuiChecked = defaultDialogueGuiChecked;
        // The defaults are deep-copied so the two screens never share one JsonObject. A null value
        // is replaced with a fresh clientRoot.
        next.editorDefaults = editorDefaults == null ? EditorDefaultSettings.clientRoot() : editorDefaults.deepCopy();
        next.selectSoundVolume = selectSoundVolume;
        next.selectSoundPitch = selectSoundPitch;
        next.selectSoundNamespaceFilter = selectSoundNamespaceFilter;
        next.selectedSoundNamespaces.addAll(selectedSoundNamespaces);
        next.soundNamespaceListOpen = soundNamespaceListOpen;
        next.choiceEditorSection = choiceEditorSection;
        // History is copied so that undo and redo still work across a reopen.
        next.undoHistory.copyFrom(undoHistory);
        EditorGuiScaleGuard.openEditorScreen(next);
    }

    /**
     * The checkbox state is read once at build time from checkedRows.all(rows); toggling rebuilds
     * the screen to refresh it.
     */
    private void addSelectionCheck(int x, int y, JsonArray rows) {
        Button button = addButton(x, y, 24, "", ignored -> {
            syncVisibleFields();
            checkedRows.toggleAll(rows);
            init();
        });
        button.setMessage(DochiGameEditorText.translatable("dochi_rpg_maker.editor.dialogue.select_all"));
        // addButton always appends its StyledButton last, so the final list entry is the button
        // created just above.
        formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, checkedRows.all(rows)));
    }

    /**
     * Width is at least 24 and height is fixed at 20. Find buttons show their description as a
     * literal instead of the text; a null label is stored as "".
     */
    private Button addButton(int x, int y, int width, String text, Button.OnPress action) {
        width = EditorControlStyle.actionWidth(text, width);
        width = Math.max(24, width);
        Button button = (Button) addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, width, 20, action));
        if (EditorControlStyle.isFind(text)) {
            button.setMessage(DochiGameEditorText.literal(EditorControlStyle.description(text)));
        }
        if (!EditorControlStyle.isFind(text)) {
            setButtonMessage(button, text);
        }
        styledButtons.add(new StyledButton(button, x, y, width, text == null ? "" : text, false));
        EditorSoundPreviewUi.narrate(button, text);
        return button;
    }

    /**
     * The entry has no widget (its button is null), so it is only drawn and can never be clicked.
     */
    private void addDisabledButton(int x, int y, int width, String text) {
        width = EditorControlStyle.actionWidth(text, width);
        styledButtons.add(new StyledButton(null, x, y, Math.max(24, width), text == null ? "" : text, false, true));
    }

    private Button addOverlayButton(int x, int y, int width, String text, Button.OnPress action) {
        width = EditorControlStyle.actionWidth(text, width);
        Button button = addButton(x, y, width, text, action);
        overlayButtons.add(button);
        setStyledOverlay(button);
        return button;
    }

    /**
     * Unlike addButton, the message is never set on the widget; the label lives only in the
     * StyledButton, which is flagged as an overlay.
     */
    private Button addSilentOverlayButton(int x, int y, int width, String text, Button.OnPress action) {
        width = EditorControlStyle.actionWidth(text, width);
        width = Math.max(24, width);
        Button button = addRenderableWidget(new SilentButton(x, y, width, 20, action));
        styledButtons.add(new StyledButton(button, x, y, width, text == null ? "" : text, true));
        EditorSoundPreviewUi.narrate(button, text);
        overlayButtons.add(button);
        return button;
    }

    /**
     * The construction geometry is kept so that the hit rectangle can be rebuilt through the
     * widget helpers. Clicks play DrmUiSounds.playButtonClick in place of the inherited sound.
     */
    @Environment(EnvType.CLIENT)
    private static final class SilentButton extends InvisibleButton {
        private final int silentX;
        private final int silentY;
        private final int silentWidth;
        private final int silentHeight;

        SilentButton(int x, int y, int width, int height, Button.OnPress press) {
            super(x, y, width, height, press);
            this.silentX = x;
            this.silentY = y;
            this.silentWidth = width;
            this.silentHeight = height;
        }

        @Override
        public void playDownSound(SoundManager soundManager) {
            DrmUiSounds.playButtonClick(soundManager);
        }

        @Override
        public ScreenRectangle getRectangle() {
            return new ScreenRectangle(widgetX(this, silentX), widgetY(this, silentY), widgetWidth(this, silentWidth), widgetHeight(this, silentHeight));
        }
    }

    /**
     * The height follows the ROW style for this text and width, so long labels make taller rows.
     * The identity set tracks these exact widget instances.
     */
    private Button addNodeListButton(int x, int y, int width, String text, boolean selected, Button.OnPress action) {
        int nextHeight = EditorFormStyle.height(font, text, width, EditorFormStyle.Role.ROW);
        Button button = addRenderableWidget(new SilentButton(x, y, width, nextHeight, action));
        styledButtons.add(new StyledButton(button, x, y, width, text, false));
        nodeListButtons.add(button);
        return button;
    }

    /**
     * The button starts with streamText(text, chars). The full text is kept, with chars never
     * below 4.
     */
    private Button addStreamingButton(int x, int y, int width, String text, int chars, Button.OnPress action) {
        Button button = addButton(x, y, width, streamText(text, chars), action);
        streamButtons.add(new StreamButton(button, text == null ? "" : text, Math.max(4, chars)));
        return button;
    }

    /**
     * Keys for the shared item picker open it and return, without touching flyout state. Any other
     * key opens the select flyout 22 px below the button and at least 220 wide.
     */
    private void addPickerButton(String key, int x, int y, int width, String placeholder) {
        addButton(x, y, width, placeholder, button -> {
            syncVisibleFields();
            if (isSharedItemSelectKey(key)) {
                DochiRpgMakerClientApi.openItemPicker(this, currentSelectValue(key), picked -> {
                    applyManager.applySelectValue(key, picked);
                    init();
                });
                return;
            }
            selectFlyoutKey = key;
            selectFlyoutScroll = 0;
            selectFlyoutX = x;
            selectFlyoutY = y + 22;
            selectFlyoutWidth = Math.max(220, width);
            selectPendingValue = currentSelectValue(key);
            selectFlyoutSearch = "";
            // For sound keys the volume, pitch and namespace selection are reset from the current
            // value each time the flyout opens.
            if (isSoundSelectKey(key)) {
                selectSoundVolume = soundVolumeForSelect(key);
                selectSoundPitch = soundPitchForSelect(key);
                selectedSoundNamespaces.clear();
                selectedSoundNamespaces.addAll(soundNamespaces(selectValues(key)));
                soundNamespaceListOpen = false;
            }
            // Opening the select flyout closes the file flyout. The reopen then rebuilds the
            // screen with the flyout shown.
            fileFlyoutMode = "";
            reopen(page);
        });
    }

    private void addSelectButton(String key, int x, int y, int width, String prefix, JsonObject object, String field,
                                 String[] values, String fallback) {
        String value = DialogueDocument.string(object, field, fallback);
        addButton(x, y, width, prefix + ": " + displaySelectValue(key, value), button -> {
            syncVisibleFields();
            if (isSharedItemSelectKey(key)) {
                DochiRpgMakerClientApi.openItemPicker(this, currentSelectValue(key), picked -> {
                    applyManager.applySelectValue(key, picked);
                    init();
                });
                return;
            }
            // route.goto and action.value build their options at click time; every other key uses
            // the values passed in.
            String[] listValues = "route.goto".equals(key) || "action.value".equals(key) ? selectValues(key) : values;
            // Non-empty lists open an inline dropdown, except for sound, FTB quest, shop,
            // teleporter and advancement keys, which fall through to the flyout.
            if (listValues.length > 0 && !isSoundSelectKey(key) && !isFtbQuestSelectKey(key)
                    && !key.endsWith(".shop") && !key.endsWith(".teleporter") && !key.endsWith(".advancement")) {
                List<EditorInlineDropdown.Option> options = Arrays.stream(listValues)
                        .map(id -> new EditorInlineDropdown.Option(id, displaySelectValue(key, id)))
                        .toList();
                EditorDropdownLayer.open(this, font, button, options, currentSelectValue(key), editorWidth(), editorHeight(), renderScale(), id -> {
                    applyManager.applySelectValue(key, id);
                    reopen(page);
                });
                return;
            }
            selectFlyoutKey = key;
            selectFlyoutScroll = 0;
            selectFlyoutX = x;
            selectFlyoutY = y + 22;
            // This flyout matches the button width, with no 220 minimum as in addPickerButton.
            selectFlyoutWidth = width;
            selectPendingValue = currentSelectValue(key);
            selectFlyoutSearch = "";
            if (isSoundSelectKey(key)) {
                selectSoundVolume = soundVolumeForSelect(key);
                selectSoundPitch = soundPitchForSelect(key);
                selectedSoundNamespaces.clear();
                selectedSoundNamespaces.addAll(soundNamespaces(listValues));
                soundNamespaceListOpen = false;
            }
            fileFlyoutMode = "";
            reopen(page);
        });
        // The CHOICE style marks list-backed selects, including the two dynamic keys even when
        // values is empty.
        if (values.length > 0 || "route.goto".equals(key) || "action.value".equals(key)) {
            formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHOICE, false));
        }
    }

    /**
     * The three search keys reuse their stored box instance across rebuilds. Width is at least 24
     * and height 18.
     */
    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        int safeWidth = Math.max(24, width);
        EditBox box = "fileFlyoutSearch".equals(key) || "selectSearch".equals(key) || "nodeSearch".equals(key)
                ? completeSearchBoxes.get(key) : null;
        if (box == null) {
            box = new EditorTextField(font, x, y, safeWidth, 18, DochiGameEditorText.literal(key));
        }
        EditorOwnerFormFlow.widget(box, new EditorOwnerFormFlow.Rect(x, y, safeWidth, 18));
        setBoxMaxLength(box, maxLength);
        setBoxBordered(box, false);
        // The value is written only when it differs, so an identical value is never set again.
        if (!getBoxValue(box).equals(value == null ? "" : value)) {
            setBoxValue(box, value);
        }
        boxes.put(key, box);
        fieldStyles.add(new FieldStyle(box, x, y, safeWidth, 18));
        addRenderableWidget(box);
        return box;
    }

    private EditBox addOverlayBox(String key, int x, int y, int width, String value, int maxLength) {
        EditBox box = addBox(key, x, y, width, value, maxLength);
        overlayBoxes.add(box);
        return box;
    }

    private void attachCommandSuggestions(EditBox box) {
        commandInputBox = box;
        refreshCommandPreviewSuggestions();
    }

    /**
     * Sizes are at least 48 by 36. The height listener is attached on every build, including to
     * reused boxes.
     */
    private MultiLineEditBox addMultilineBox(String key, int x, int y, int width, int height, String value, int maxLength, int maxHeight) {
        MultiLineEditBox retained = relayoutMultilineBoxes.get(key);
        MultiLineEditBox box = retained != null ? retained : new EditorMultilineField(font, x, y, Math.max(48, width), Math.max(36, height),
                DochiGameEditorText.literal(key), DochiGameEditorText.literal(""));
        EditorOwnerFormFlow.widget(box, new EditorOwnerFormFlow.Rect(x, y, Math.max(48, width), Math.max(36, height)));
        setMultilineMaxLength(box, maxLength);
        if (retained == null) {
            setMultilineValue(box, value == null ? "" : value);
        }
        setMultilineValueListener(box, text -> {
            int nextHeight = computeMultilineHeight(text, width, maxHeight);
            int currentHeight = widgetHeight(box, height);
            setWidgetHeight(box, nextHeight);
            // Only the nodeText box on page 1 ("Text") writes through to the current node as the
            // user types.
            if ("nodeText".equals(key) && page == 1) {
                // Styles are adjusted before putString because the old text is read back from the
                // node; swapping the two lines would pass the new text as both old and new.
                adjustNodeTextStylesForEdit(currentNode(), DialogueDocument.string(currentNode(), "text", ""), text == null ? "" : text);
                DialogueDocument.putString(currentNode(), "text", text == null ? "" : text);
                syncTextFx(currentNode());
                // A relayout happens only when the height actually changes, so ordinary typing
                // does not rebuild the screen.
                if (nextHeight != currentHeight) {
                    relayoutMultilineField(key);
                }
            }
        });
        multilineBoxes.put(key, box);
        multilineFieldStyles.add(new MultilineFieldStyle(box, x, y, Math.max(48, width), Math.max(36, height)));
        addRenderableWidget(box);
        return box;
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float delta) {
        renderScaled(gfx, mouseX, mouseY, delta);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    /**
     * The dropdown layer gets the first chance at every click and consumes it when handled.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) {
            return true;
        }
        return handleMouseClicked(mouseX, mouseY, button);
    }

    /**
     * A null button marks a disabled, draw-only entry. Height defaults to 20.
     */
    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        int height = 20;
        String label;
        boolean overlay;
        boolean disabled;

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay) {
            this(button, x, y, width, label, overlay, false);
        }

        StyledButton(Button button, int x, int y, int width, String label, boolean overlay, boolean disabled) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.label = label;
            this.overlay = overlay;
            this.disabled = disabled;
        }
    }

    /**
     * Holds the full text and the character count used with streamText; chars is at least 4 when
     * built through addStreamingButton.
     */
    @Environment(EnvType.CLIENT)
    private static final class StreamButton {
        final Button button;
        final String text;
        final int chars;

        StreamButton(Button button, String text, int chars) {
            this.button = button;
            this.text = text;
            this.chars = chars;
        }
    }
}
