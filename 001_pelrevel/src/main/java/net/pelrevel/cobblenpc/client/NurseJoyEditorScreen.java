/*
 * Runs an editor screen for a NurseJoyDocument: a profile column, a dialogue column and a
 * fixed-choice column, plus optional load, GUI-picker and save-as flyouts chosen by the Modal
 * value. The document field holds the edited state. init rebuilds every widget from it, and
 * commitDocument copies widget values back before each action that rebuilds, saves, sends or
 * navigates away. Listing, loading, saving and NPC actions go out through DochiGameEditorNetwork.
 * Replies come back through the ServerJsonClientReceiver callbacks and updateState, which change
 * state and call init again. Drawing and mouse input are mapped into a scaled editor space from
 * AddonEditorViewport.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.pelrevel.cobblenpc.nursejoy.NurseJoyBinding;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyChoice;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyChoiceAction;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyDialogue;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyDialogueRuntime;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyDocument;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyJsonCodec;
import net.pelrevel.cobblenpc.nursejoy.NurseJoyNetworking;
import net.pelrevel.cobblenpc.platform.network.ClientPlayNetworking;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.GuiMakerOpenRequest;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.client.DochiGameEditorClient;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;

public final class NurseJoyEditorScreen extends Screen implements ServerJsonClientReceiver {
    private static final int JSON_ROW_H = 22;
    /**
     * Set to -1 when the screen is built with a null NPC. Every NPC-specific control, status row
     * and network send checks for entityId >= 0 first.
     */
    private final int entityId;
    /**
     * Sorted server listings for the two list kinds. receiveServerJsonList replaces them, and
     * filteredJson reads whichever one matches the open modal.
     */
    private final List<String> profileEntries = new ArrayList<>();
    private final List<String> guiEntries = new ArrayList<>();
    /**
     * trackWidget puts each new widget in one of these two lists, using addingModalWidgets to
     * choose. init clears both lists before rebuilding, so they always match the widgets currently
     * registered.
     */
    private final List<AbstractWidget> baseWidgets = new ArrayList<>();
    private final List<AbstractWidget> modalWidgets = new ArrayList<>();
    /**
     * Reassigned through setDocument or the with... calls. Widgets only read from it in init, so
     * edits reach it only when commitDocument runs.
     */
    private NurseJoyDocument document;
    /**
     * Empty means the document has not been saved or loaded yet. The profile panel then shows the
     * unsaved label, and save(false) derives a path from the document id.
     */
    private String currentPath = "";
    /**
     * These flags mirror the server's view of the bound NPC. The constructor seeds enabled and
     * linked from the client binding, and updateState overwrites all of them.
     */
    private boolean enabled, linked, machinePresent, busy, pendingLink, initialStateRequested;
    /**
     * The encoded document as it was bound when the screen opened. updateState compares it with
     * the current document to tell whether the player has edited anything yet. setDocument, save
     * and applyToNpc drop it.
     */
    private String initialBoundDocument, dimension = "";
    private BlockPos healerPos = BlockPos.ZERO;
    /**
     * These flags make sure each listing is requested only once, even though init runs after every
     * action. openProfileLoad and openGuiPicker reset them so a fresh list is fetched.
     */
    private boolean profileListRequested, guiListRequested, addingModalWidgets;
    private boolean jsonScrollbarDragging;
    private int jsonScrollbarGrabOffsetY;
    private int jsonScroll;
    private int selectedJson;
    /**
     * Folder navigation over the flat path lists. It filters entries by the current folder and
     * query, turns paths into labels, and enter() reports whether a row was a folder it moved
     * into.
     */
    private final CobbleCatalogFolder jsonBrowser = new CobbleCatalogFolder();
    /**
     * The path sent with the last GUI load request. It is used when the server's reply carries a
     * blank path. closeModal, resetJsonSelection and a successful GUI pick clear it.
     */
    private String pendingGuiPath = "";
    /**
     * Footer message. It is drawn only when it is not blank, and most actions and server replies
     * overwrite it.
     */
    private String status = "";
    private final DrmLabelList jsonLabels = new DrmLabelList();
    private final DrmLabelDocument modalHelp = new DrmLabelDocument(), footerStatus = new DrmLabelDocument(),
            machineDetails = new DrmLabelDocument(), currentFile = new DrmLabelDocument();
    private Modal modal = Modal.NONE;
    /**
     * The rich-text controller gets first refusal on mouse and key input while no modal is open.
     * init resets it because the widget it tracks is re-created.
     */
    private final EditorTextStyleController textEditing = new EditorTextStyleController(this);
    private EditBox displayNameField, maxMachineDistanceField, guiPathField, healChoiceLabelField,
            closeChoiceLabelField, jsonSearch, jsonName;
    private EditorRichTextWidget dialogueTextField;

    /**
     * With an empty source mode, the document comes from the NPC's binding when that binding is
     * enabled, and from defaults otherwise.
     */
    public NurseJoyEditorScreen(LivingEntity npc) {
        this(npc, "");
    }

    /**
     * The source mode is trimmed and lower-cased. "create_new" starts empty and "use_default"
     * starts from defaults. Any other value, including "load_existing", uses the bound document
     * when the NPC exists and its binding is enabled, and defaults otherwise. "load_existing"
     * additionally opens the profile-load flyout on top.
     */
    public NurseJoyEditorScreen(LivingEntity npc, String sourceMode) {
        super(Component.translatable("screen.cobble_npc.nursejoy.editor.title"));
        this.entityId = npc == null ? -1 : npc.getId();
        NurseJoyBinding initialBinding = OptionalNpcClientBindings.nurseJoy(npc);
        this.enabled = initialBinding.enabled();
        this.linked = initialBinding.hasHealer();
        this.dimension = initialBinding.dimension();
        this.healerPos = initialBinding.healerPos();
        // A null mode becomes empty, so " Create_New " and "create_new" both match.
        String requestedSource = sourceMode == null ? "" : sourceMode.trim().toLowerCase(Locale.ROOT);
        if ("create_new".equals(requestedSource))
            setDocument(NurseJoyDocument.empty());
        else if ("use_default".equals(requestedSource))
            setDocument(NurseJoyDocument.defaults());
        else
            setDocument(npc == null || !initialBinding.enabled() ? NurseJoyDocument.defaults() : initialBinding.document());
        if ("load_existing".equals(requestedSource))
            modal = Modal.PROFILE_LOAD;
        // The snapshot must be taken after setDocument, because setDocument clears
        // initialBoundDocument. It is taken only for a blank mode with an enabled binding, so
        // updateState can later swap in the server's copy if the player has not edited it.
        if (requestedSource.isBlank() && initialBinding.enabled())
            initialBoundDocument = NurseJoyJsonCodec.encode(document);
    }

    /**
     * super.resize triggers init, which rebuilds widgets from the document. Committing first keeps
     * unsaved field edits. The save-as name is not part of the document, so its text is carried
     * across by hand.
     */
    @Override
    public void resize(Minecraft client, int width, int height) {
        String savedName = jsonName == null ? null : jsonName.getValue();
        commitDocument();
        super.resize(client, width, height);
        if (savedName != null && jsonName != null)
            jsonName.setValue(savedName);
    }

    /**
     * Rebuilds the whole widget tree from the current document and modal. Each action that changes
     * what should be shown ends by calling this.
     */
    @Override
    protected void init() {
        clearWidgets();
        textEditing.reset();
        setFocused(null);
        baseWidgets.clear();
        modalWidgets.clear();
        addingModalWidgets = false;
        // Clearing these references means a widget that the current modal does not build, such as
        // jsonName, stays null instead of pointing at a widget that is no longer registered.
        guiPathField = null;
        maxMachineDistanceField = null;
        displayNameField = null;
        closeChoiceLabelField = null;
        healChoiceLabelField = null;
        jsonName = null;
        jsonSearch = null;
        dialogueTextField = null;
        addTopbar();
        addProfileWidgets();
        addDialogueWidgets();
        addChoiceWidgets();
        // Widgets created inside this block are tracked as modal widgets. The finally resets the
        // flag even if a builder throws, so later widgets are not mistaken for modal ones.
        addingModalWidgets = true;
        try {
            if (modal == Modal.PROFILE_LOAD || modal == Modal.GUI_PICKER) addLoadWidgets();
            else if (modal == Modal.SAVE_AS) addSaveAsWidgets();
        } finally {
            addingModalWidgets = false;
        }
        // While a flyout is open, the base editor stays visible behind it but cannot be used.
        if (modal != Modal.NONE) for (AbstractWidget widget : baseWidgets) widget.active = false;
        // The NPC state is requested only once per screen instance, even though init runs many
        // times.
        if (entityId >= 0 && !initialStateRequested) requestState();
        // This sends a list request only when a list flyout is open and its list has not been
        // asked for yet.
        requestActiveList();
    }

    /**
     * Toolbar buttons sit 26 pixels apart, from x = 68 to 198. The NPC apply and clear buttons are
     * added only when the screen targets an entity.
     */
    private void addTopbar() {
        DrmEditorUi.addNavigation(this, this::toolbar, this::commitDocument);
        // Commits before leaving so the edit is kept in the document, then goes back to the NPC
        // apply screen, or to the local editor select screen when there is no target.
        toolbar(68, DrmUiSkinRenderer.ToolbarIcon.EDITORS, tr("screen.cobble_npc.nursejoy.editor.editors"), button -> {
            commitDocument();
            if (entityId >= 0)
                DochiGameEditorClient.returnToNpcApplyScreen(entityId);
            else
                DochiGameEditorClient.returnToLocalEditorSelectScreen();
        });
        // This replaces the document and forgets the save path. Nothing is committed first, so
        // edits in the fields are discarded on purpose.
        toolbar(94, DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW, tr("screen.cobble_npc.nursejoy.editor.create_new"), button -> {
            setDocument(NurseJoyDocument.empty());
            currentPath = "";
            modal = Modal.NONE;
            status = tr("screen.cobble_npc.nursejoy.status.new").getString();
            init();
        });
        toolbar(120, DrmUiSkinRenderer.ToolbarIcon.LOAD, tr("screen.cobble_npc.nursejoy.editor.load"), button -> openProfileLoad());
        toolbar(146, DrmUiSkinRenderer.ToolbarIcon.SAVE, tr("screen.cobble_npc.nursejoy.editor.save"), button -> save(false));
        toolbar(172, DrmUiSkinRenderer.ToolbarIcon.SAVE_AS, tr("screen.cobble_npc.nursejoy.editor.save_as"), button -> save(true));
        toolbar(198, DrmUiSkinRenderer.ToolbarIcon.RESET, tr("screen.cobble_npc.nursejoy.editor.reset"), button -> {
            setDocument(NurseJoyDocument.defaults());
            modal = Modal.NONE;
            status = tr("screen.cobble_npc.nursejoy.status.reset").getString();
            init();
        });
        if (entityId >= 0) {
            int rightStart = 240;
            button(rightStart - 12, 16, 112, tr("screen.cobble_npc.nursejoy.editor.apply_npc"), button -> applyToNpc());
            button(rightStart + 108, 16, 62, tr("screen.cobble_npc.nursejoy.editor.clear_npc"), button -> clearNpc());
        }
    }

    /**
     * Builds the left column. The link buttons appear only for an entity target, and their enabled
     * state comes from the synced flags.
     */
    private void addProfileWidgets() {
        EditorLayout L = layout();
        int x = L.leftX() + 16, width = L.leftWidth() - 32;
        displayNameField = field(x, L.top() + 48, width, 96, document.displayName());
        maxMachineDistanceField = field(x, L.top() + 92, Math.min(72, width), 2, Integer.toString(document.maxMachineDistance()));
        // Together with the max length of 2, the filter allows only a blank field or 0–99.
        // parseMachineDistance then clamps the value through NurseJoyDocument.
        maxMachineDistanceField.setFilter(value -> value.isBlank() || value.matches("\\d{1,2}"));
        if (entityId < 0) return;
        // Commits, asks the server to begin linking, and closes the screen, so the linking step
        // happens outside this editor.
        Button link = contentButton(x, L.top() + 204, width, tr("screen.cobble_npc.nursejoy.editor.link_machine"), button -> {
            commitDocument();
            send("begin_link");
            onClose();
        });
        Button unlink = contentButton(x, L.top() + 232, width, tr("screen.cobble_npc.nursejoy.editor.unlink_machine"), button -> {
            send("unlink");
            status = tr("screen.cobble_npc.nursejoy.status.saving").getString();
        });
        // Linking needs the role to be enabled, and unlinking needs an existing link. Both are
        // blocked while the server reports busy.
        link.active = enabled && !busy;
        unlink.active = linked && !busy;
    }

    /**
     * Builds the middle column. The path field shrinks to leave room for the two buttons, but
     * never below 100. For example, a center width of 388 gives width 356 and a field width of 356
     * - 128 - 16 = 212.
     */
    private void addDialogueWidgets() {
        EditorLayout L = layout();
        int x = L.centerX() + 16, width = L.centerWidth() - 32, buttonWidth = 64;
        int fieldWidth = Math.max(100, width - buttonWidth * 2 - 16);
        guiPathField = field(x, L.top() + 48, fieldWidth, 160, document.dialogue().guiJsonPath());
        button(x + fieldWidth + 8, L.top() + 47, buttonWidth, EditorControlUi.findLabel(tr("screen.cobble_npc.nursejoy.editor.find_gui")), button -> openGuiPicker());
        button(x + fieldWidth + 40, L.top() + 47, buttonWidth, tr("screen.cobble_npc.nursejoy.editor.edit_gui"), button -> openGuiMaker());
        // The text area fills the column height below the path row, and is never shorter than 120.
        int textY = L.top() + 94, textHeight = Math.max(120, L.height() - 126);
        // The rich-text widget is registered with the style controller and tracked as a base
        // widget. renderBaseWidgets draws it in its own way.
        dialogueTextField = textEditing.register(trackWidget(new EditorRichTextWidget(font, x, textY, width, textHeight,
                tr("screen.cobble_npc.nursejoy.editor.dialogue_text"), 2048, document.dialogue().text(),
                document.dialogue().textStyles())));
    }

    /**
     * Builds the right column. Only the labels of the two fixed choices can be edited, and their
     * actions are set when commitDocument runs.
     */
    private void addChoiceWidgets() {
        EditorLayout L = layout();
        int x = L.rightX() + 16, width = L.rightWidth() - 32;
        healChoiceLabelField = field(x + 6, L.top() + 64, width - 12, 256, document.dialogue().healChoice().label());
        closeChoiceLabelField = field(x + 6, L.top() + 142, width - 12, 256, document.dialogue().closeChoice().label());
    }

    /**
     * Shared by the profile-load and GUI-picker flyouts. The hint and the root folder depend on
     * which of the two modals is open.
     */
    private void addLoadWidgets() {
        EditorFlyoutUi.LoadLayout L = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        addJsonPathControls(L);
        jsonSearch = field(L.searchX(), L.searchY(), L.searchWidth(), 96, "");
        jsonSearch.setHint(tr(modal == Modal.GUI_PICKER ? "screen.cobble_npc.nursejoy.editor.search_gui"
                : "screen.cobble_npc.nursejoy.editor.search_json"));
        // Any change to the query changes the filtered list, so scroll, label state and selection
        // go back to the top.
        jsonSearch.setResponder(value -> {
            jsonBrowser.queryChanged();
            jsonScroll = 0;
            jsonLabels.reset();
            selectedJson = 0;
        });
        button(L.primaryX(), L.footerY(), L.primaryWidth(), tr("screen.cobble_npc.nursejoy.editor.load_selected"), button -> loadSelected());
        button(L.cancelX(), L.footerY(), L.cancelWidth(), tr("screen.cobble_npc.nursejoy.editor.cancel"), button -> closeModal());
    }

    /**
     * The name is prefilled with the current path, or with a name derived from the document id
     * when it is unsaved. It gets focus so the player can type at once.
     */
    private void addSaveAsWidgets() {
        EditorFlyoutUi.SaveAsLayout L = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        jsonName = field(L.nameX(), L.nameY(), L.nameWidth(), 128, currentPath.isBlank() ? safeName(document.id()) : currentPath);
        button(L.primaryX(), L.footerY(), L.primaryWidth(), tr("screen.cobble_npc.nursejoy.editor.save"), button -> commitSaveAs());
        button(L.cancelX(), L.footerY(), L.cancelWidth(), tr("screen.cobble_npc.nursejoy.editor.cancel"), button -> closeModal());
        setFocused(jsonName);
    }

    /**
     * Clears the cached listing and its request flag so init requests a fresh profile list from
     * the server.
     */
    private void openProfileLoad() {
        commitDocument();
        modal = Modal.PROFILE_LOAD;
        profileEntries.clear();
        profileListRequested = false;
        resetJsonSelection();
        init();
    }

    private void openGuiPicker() {
        commitDocument();
        modal = Modal.GUI_PICKER;
        guiEntries.clear();
        guiListRequested = false;
        resetJsonSelection();
        init();
    }

    /**
     * Hands the Gui maker a dialogue document converted from this one, together with the current
     * GUI path and this screen. If the call reports failure, only a status message is set.
     */
    private void openGuiMaker() {
        commitDocument();
        boolean opened = DochiRpgMakerClientApi.openGuiMaker(new GuiMakerOpenRequest(
                entityId, NurseJoyDialogueRuntime.toDialogueDocument(document), "dialogue",
                document.dialogue().guiJsonPath(), this));
        if (!opened)
            status = tr("screen.cobble_npc.nursejoy.status.gui_open_failed").getString();
    }

    /**
     * The list kinds match the ones receiveServerJsonList sorts into profileEntries and
     * guiEntries.
     */
    private void requestActiveList() {
        if (modal == Modal.PROFILE_LOAD && !profileListRequested) {
            profileListRequested = true;
            DochiGameEditorNetwork.requestServerJsonList("cobble_npc:nurse_joy");
        } else if (modal == Modal.GUI_PICKER && !guiListRequested) {
            guiListRequested = true;
            DochiGameEditorNetwork.requestServerJsonList("gui");
        }
    }

    /**
     * The selection is clamped against the current filtered list. A folder row is entered instead
     * of loaded. A file row sends a load request, and the answer arrives in receiveServerJsonData.
     */
    private void loadSelected() {
        List<String> entries = filteredJson();
        if (entries.isEmpty()) return;
        String path = entries.get(clamp(selectedJson, 0, entries.size() - 1));
        if (jsonBrowser.enter(path)) {
            refreshJsonFolder();
            return;
        }
        if (modal == Modal.GUI_PICKER) {
            // Remembered in case the server's reply comes back with a blank path.
            pendingGuiPath = path;
            DochiGameEditorNetwork.requestServerJsonLoad("gui", path);
        } else {
            DochiGameEditorNetwork.requestServerJsonLoad("cobble_npc:nurse_joy", path);
        }
        status = tr("screen.cobble_npc.nursejoy.status.loading", path).getString();
    }

    private void save(boolean saveAs) {
        // Clearing the snapshot stops a later state sync from replacing the document that is being
        // saved.
        commitDocument(); initialBoundDocument = null;
        if (saveAs) {
            modal = Modal.SAVE_AS;
            init();
            return;
        }
        // An unsaved draft takes its save path and profile id from its current id.
        if (currentPath.isBlank()) {
            // For example, id "Joy Main!" gives the path "joy_main_.json" and the profile id
            // "joy_main_".
            currentPath = safeName(document.id());
            document = document.withIdentity(profileIdFromPath(currentPath),
                    document.displayName());
        }
        // The status only says a save was sent. receiveServerJsonSaveResult reports the result and
        // may update currentPath.
        DochiGameEditorNetwork.saveServerJson("cobble_npc:nurse_joy", currentPath, NurseJoyJsonCodec.encode(document));
        status = tr("screen.cobble_npc.nursejoy.status.saving_path", currentPath).getString();
    }

    private void commitSaveAs() {
        // Precondition
        // jsonName, when present and non-null, contains the relative profile path requested by the player.
        // Postcondition
        // A safe .json path is remembered and save is emitted once; unsafe input leaves the modal open.
        commitDocument();
        // For example, "/npc\clinic" becomes "npc/clinic.json", and the profile id becomes
        // "clinic".
        String path = ensureJson(jsonName == null ? "" : jsonName.getValue());
        if (path.isBlank()) {
            status = tr("screen.cobble_npc.nursejoy.status.invalid_name").getString();
            return;
        }
        currentPath = path;
        document = document.withIdentity(profileIdFromPath(path), document.displayName());
        modal = Modal.NONE;
        DochiGameEditorNetwork.saveServerJson("cobble_npc:nurse_joy", path, NurseJoyJsonCodec.encode(document));
        status = tr("screen.cobble_npc.nursejoy.status.saving_path", path).getString();
        init();
    }

    /**
     * Sends the whole encoded document with the apply action. enabled is set locally before any
     * reply, and the next updateState overwrites it with the server's value.
     */
    private void applyToNpc() {
        commitDocument(); initialBoundDocument = null;
        DochiGameEditorNetwork.editorAction("cobble_npc:nurse_joy", entityId, "apply", NurseJoyJsonCodec.encode(document));
        enabled = true;
        status = tr("screen.cobble_npc.nursejoy.status.applied").getString();
        init();
    }

    private void clearNpc() {
        commitDocument();
        // Clearing sends an empty JSON object and marks the role as unlinked and disabled locally.
        DochiGameEditorNetwork.editorAction("cobble_npc:nurse_joy", entityId, "clear", "{}");
        enabled = false; linked = false;
        status = tr("screen.cobble_npc.nursejoy.status.cleared").getString();
        init();
    }

    /**
     * Copies the widget values into a new document. It returns early unless all six editing
     * widgets exist, which is the case only before the first init.
     */
    private void commitDocument() {
        if (displayNameField == null || maxMachineDistanceField == null || guiPathField == null ||
                dialogueTextField == null || healChoiceLabelField == null || closeChoiceLabelField == null) return;
        // A blank or unparsable value keeps the document's current distance, clamped.
        int maxDistance = parseMachineDistance(maxMachineDistanceField.getValue(), document.maxMachineDistance());
        // The dialogue always gets exactly two choices, HEAL and then CLOSE, with the labels from
        // the two choice fields and the styles from the rich-text widget.
        NurseJoyDialogue dialogue = new NurseJoyDialogue(guiPathField.getValue(), dialogueTextField.getValue(), List.of(
                new NurseJoyChoice(healChoiceLabelField.getValue(), NurseJoyChoiceAction.HEAL),
                new NurseJoyChoice(closeChoiceLabelField.getValue(), NurseJoyChoiceAction.CLOSE)), dialogueTextField.styles());
        document = document.withIdentity(document.id(), displayNameField.getValue())
                .withMaxMachineDistance(maxDistance).withDialogue(dialogue);
        // Writing the clamped value back shows the player the distance that was actually stored.
        maxMachineDistanceField.setValue(Integer.toString(document.maxMachineDistance()));
    }

    /**
     * A null value falls back to defaults, so document is never null. Every replacement also drops
     * the bound-document snapshot.
     */
    private void setDocument(NurseJoyDocument value) { initialBoundDocument = null; document = value == null ? NurseJoyDocument.defaults() : value; }

    /**
     * Payloads for other entities are ignored. The server's document replaces the local one only
     * if the snapshot still exists and matches the current document, which means no edits have
     * been made. In that case the server's source path is also adopted once.
     */
    public void updateState(NurseJoyNetworking.EditorStatePayload payload) {
        if (payload == null || payload.entityId() != entityId) return;
        commitDocument();
        if (initialBoundDocument != null) {
            if (initialBoundDocument.equals(NurseJoyJsonCodec.encode(document))) setDocument(NurseJoyJsonCodec.parse(payload.documentJson()));
            currentPath = payload.sourcePath(); initialBoundDocument = null;
        }
        // Whatever the document outcome, every synced flag and the machine position are
        // overwritten from the payload before the rebuild.
        enabled = payload.enabled(); linked = payload.linked(); dimension = payload.dimension();
        healerPos = payload.position(); machinePresent = payload.machinePresent();
        busy = payload.busy(); pendingLink = payload.pendingLink();
        status = tr("screen.cobble_npc.nursejoy.status.synced").getString();
        init();
    }

    /**
     * Setting the flag before sending keeps init from sending the request again.
     */
    private void requestState() {
        initialStateRequested = true;
        send("request");
    }

    /**
     * Nothing is sent when there is no target entity.
     */
    private void send(String action) {
        if (entityId >= 0) ClientPlayNetworking.send(new NurseJoyNetworking.EditorActionPayload(entityId, action, false));
    }

    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        // A list of any other kind is ignored.
        List<String> target = "cobble_npc:nurse_joy".equals(kind) ? profileEntries
                : "gui".equals(kind) ? guiEntries : null;
        if (target == null) return;
        target.clear();
        // A null list leaves the target empty. Entries are stored in natural string order.
        if (entries != null) target.addAll(entries.stream().sorted(Comparator.naturalOrder()).toList());
        // This keeps the selection inside the new filtered list. For example, 3 entries with
        // selectedJson 5 give 2, and an empty list gives 0.
        selectedJson = clamp(selectedJson, 0, Math.max(0, filteredJson().size() - 1));
        if (modal == Modal.PROFILE_LOAD || modal == Modal.GUI_PICKER) init();
    }

    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        // Özet
        // Server payload'undaki JSON string'i yeni bir belge olarak UI state'e uygular.
        // Önemli Kurallar/Dayanaklar
        // Parse hatası mevcut belgeyi bozmaz; hata status'a basılır.
        if ("cobble_npc:nurse_joy".equals(kind)) {
            try {
                setDocument(NurseJoyJsonCodec.parse(json));
                currentPath = path == null ? "" : path;
                modal = Modal.NONE;
                status = tr("screen.cobble_npc.nursejoy.status.loaded", currentPath).getString();
                init();
            } catch (RuntimeException exception) {
                status = tr("screen.cobble_npc.nursejoy.status.invalid_json", exception.getMessage()).getString();
            }
            return;
        }
        // Only the GUI path is kept. The content is just checked: the root must be an object,
        // guiType must equal "dialogue" in any case, and elements must be an array.
        if (!"gui".equals(kind)) return;
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject())
                throw new IllegalArgumentException("GUI JSON root must be an object");
            JsonObject root = parsed.getAsJsonObject();
            String guiType = root.has("guiType") ? root.get("guiType").getAsString() : "";
            if (!"dialogue".equalsIgnoreCase(guiType) || !root.has("elements") || !root.get("elements").isJsonArray())
                throw new IllegalArgumentException("selected GUI JSON is not a dialogue layout");
            // A blank reply path falls back to the path remembered in loadSelected.
            String selectedPath = path == null || path.isBlank() ? pendingGuiPath : path;
            document = document.withDialogue(document.dialogue().withGuiJsonPath(selectedPath));
            pendingGuiPath = "";
            modal = Modal.NONE;
            status = tr("screen.cobble_npc.nursejoy.status.gui_selected", selectedPath).getString();
            init();
        } catch (RuntimeException exception) {
            status = tr("screen.cobble_npc.nursejoy.status.invalid_gui", exception.getMessage()).getString();
        }
    }

    /**
     * Only failures are reported here. Successful loads are applied through receiveServerJsonData.
     */
    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        if (("cobble_npc:nurse_joy".equals(kind) || "gui".equals(kind)) && !success)
            status = tr("screen.cobble_npc.nursejoy.status.load_failed", message).getString();
    }

    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success, String message) {
        if (!"cobble_npc:nurse_joy".equals(kind)) return;
        status = success ? tr("screen.cobble_npc.nursejoy.status.saved", path).getString()
                : tr("screen.cobble_npc.nursejoy.status.save_failed", message).getString();
        // A successful save adopts the path the server reports, so later plain saves go to it.
        if (success && path != null) currentPath = path;
    }

    /**
     * Converts the mouse into editor coordinates and draws everything under a scale transform. The
     * push and pop keep the scale from affecting anything drawn after this screen.
     */
    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        double scale = renderScale();
        int transformedMouseX = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseX, scale));
        int transformedMouseY = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseY, scale));
        context.pose().pushPose();
        context.pose().scale((float) scale, (float) scale, 1.0f);
        renderEditor(context, transformedMouseX, transformedMouseY, delta);
        context.pose().popPose();
    }

    /**
     * The default background and focus clearing are replaced with no-ops. renderEditorBase paints
     * its own backdrop.
     */
    @Override public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) { }
    public void renderTransparentBackground(GuiGraphics context) { }
    public void clearFocus() { }

    private void renderEditor(GuiGraphics context, int mouseX, int mouseY, float delta) {
        int w = editorWidth(), h = editorHeight();
        if (modal == Modal.NONE) {
            renderEditorBase(context, mouseX, mouseY, delta, w, h);
            return;
        }
        // The base is drawn behind the modal with an off-screen mouse so it shows no hover state.
        DrmEditorUi.renderModal(context, w, h,
                () -> renderEditorBase(context, -10000, -10000, delta, w, h),
                () -> renderActiveModal(context, mouseX, mouseY, delta));
    }

    /**
     * Draws the base editor: frame, column dividers, the three panels, the footer status, and then
     * the widgets and text controller on top.
     */
    private void renderEditorBase(GuiGraphics context, int mouseX, int mouseY, float delta, int w, int h) {
        DrmEditorUi.backdrop(context, w, h, 0xf010151d);
        DrmEditorUi.mainPanel(context, 6, 6, w - 12, h - 12, 0xff0b1016);
        DrmEditorUi.topbarDivider(context, w);
        DrmEditorUi.drawText(context, font, title, 610, 22, 0xffa7ff70);
        EditorLayout L = layout();
        // Each vertical divider sits in the middle of the 12-pixel gap between two columns. For
        // example, the left column ends at 244 and the center starts at 256, so the divider is at
        // 250.
        DrmEditorUi.thinVerticalDivider(context,
                L.leftX() + L.leftWidth() + (L.centerX() - L.leftX() - L.leftWidth()) / 2,
                L.top(), L.height());
        DrmEditorUi.thinVerticalDivider(context,
                L.centerX() + L.centerWidth() + (L.rightX() - L.centerX() - L.centerWidth()) / 2,
                L.top(), L.height());
        DrmEditorUi.horizontalDivider(context, L.leftX() + 16, L.top() + 28, L.leftWidth() - 32);
        DrmEditorUi.horizontalDivider(context, L.centerX() + 16, L.top() + 28, L.centerWidth() - 32);
        DrmEditorUi.horizontalDivider(context, L.rightX() + 16, L.top() + 28, L.rightWidth() - 32);
        DrmEditorUi.horizontalDivider(context, L.leftX() + 16, L.top() + 116, L.leftWidth() - 32);
        DrmEditorUi.horizontalDivider(context, L.leftX() + 16, L.top() + 174, L.leftWidth() - 32);
        DrmEditorUi.horizontalDivider(context, L.rightX() + 16, L.top() + 108, L.rightWidth() - 32);
        DrmEditorUi.horizontalDivider(context, L.rightX() + 16, L.top() + 186, L.rightWidth() - 32);
        renderProfilePanel(context, L);
        renderDialoguePanel(context, L);
        renderChoicePanel(context, L);
        if (!status.isBlank()) {
            footerStatus.content(font, 26, h - 20, w - 52, 14,
                    List.of(new DrmLabelDocument.Paragraph(Component.literal(status), 0xffffd37a)));
            footerStatus.draw(context, font);
        }
        renderBaseWidgets(context, mouseX, mouseY, delta);
        textEditing.render(context, mouseX, mouseY, delta, w, h);
    }

    /**
     * Shows the profile labels and the current file. For an entity target it also shows the four
     * state rows and the machine details, which give the dimension and position only when linked.
     */
    private void renderProfilePanel(GuiGraphics context, EditorLayout L) {
        int x = L.leftX() + 16;
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.nursejoy.editor.profile_section"), x, L.top() + 16, 0xff8dbbff);
        label(context, x, L.top() + 32, "screen.cobble_npc.nursejoy.editor.display_name");
        label(context, x, L.top() + 76, "screen.cobble_npc.nursejoy.editor.max_machine_distance");
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.nursejoy.editor.current_file"), x, L.top() + 120, 0xffa7ff70);
        currentFile.content(font, x, L.top() + 138, L.leftWidth() - 32, 38,
                List.of(new DrmLabelDocument.Paragraph(currentPath.isBlank() ? tr("screen.cobble_npc.nursejoy.editor.unsaved") : Component.literal(currentPath), 0xffd8dde8)));
        currentFile.draw(context, font);
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.nursejoy.editor.machine"), x, L.top() + 184, 0xffa7ff70);
        if (entityId < 0) {
            drawWrapped(context, tr("screen.cobble_npc.nursejoy.editor.target_optional").getString(), x, L.top() + 208, L.leftWidth() - 32, 0xffffd37a);
            return;
        }
        drawStatusLine(context, x, L.top() + 272, "screen.cobble_npc.nursejoy.editor.role_state", enabled);
        drawStatusLine(context, x, L.top() + 292, "screen.cobble_npc.nursejoy.editor.link_state", linked);
        // The machine row is on only when the NPC is both linked and the server reports the
        // machine present.
        drawStatusLine(context, x, L.top() + 312, "screen.cobble_npc.nursejoy.editor.machine_state", linked && machinePresent);
        drawStatusLine(context, x, L.top() + 332, "screen.cobble_npc.nursejoy.editor.busy_state", busy);
        ArrayList<DrmLabelDocument.Paragraph> lines = new ArrayList<>();
        if (linked) {
            lines.add(new DrmLabelDocument.Paragraph(Component.literal(dimension), 0xffd8dde8));
            lines.add(new DrmLabelDocument.Paragraph(Component.literal(healerPos.getX() + ", "
                    + healerPos.getY() + ", " + healerPos.getZ()), 0xffd8dde8));
        }
        if (pendingLink)
            lines.add(new DrmLabelDocument.Paragraph(tr("screen.cobble_npc.nursejoy.status.pending"), 0xffffd37a));
        // The details box takes the remaining height, and is never shorter than 10.
        machineDetails.content(font, x, L.top() + 356, L.leftWidth() - 32,
                Math.max(10, editorHeight() - L.top() - 390), lines);
        machineDetails.draw(context, font);
    }

    private void renderDialoguePanel(GuiGraphics context, EditorLayout L) {
        int x = L.centerX() + 16;
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.nursejoy.editor.dialogue_section"), x, L.top() + 16, 0xff8dbbff);
        label(context, x, L.top() + 32, "screen.cobble_npc.nursejoy.editor.gui_json_path");
        label(context, x, L.top() + 80, "screen.cobble_npc.nursejoy.editor.dialogue_text");
    }

    private void renderChoicePanel(GuiGraphics context, EditorLayout L) {
        int x = L.rightX() + 16, width = L.rightWidth() - 32;
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.nursejoy.editor.choices_section"), x, L.top() + 16, 0xff8dbbff);
        fixedChoicePanel(context, x, L.top() + 38, width, "screen.cobble_npc.nursejoy.editor.heal_choice_text", NurseJoyChoiceAction.HEAL);
        fixedChoicePanel(context, x, L.top() + 116, width, "screen.cobble_npc.nursejoy.editor.close_choice_text", NurseJoyChoiceAction.CLOSE);
        drawWrapped(context, tr("screen.cobble_npc.nursejoy.editor.fixed_choice_help").getString(), x, L.top() + 188, width, 0xff8c98a8);
    }

    /**
     * Modal widgets are drawn after the flyout panel so they sit on top of it.
     */
    private void renderActiveModal(GuiGraphics context, int mouseX, int mouseY, float delta) {
        if (modal == Modal.PROFILE_LOAD || modal == Modal.GUI_PICKER) {
            drawLoad(context, mouseX, mouseY);
        }
        else if (modal == Modal.SAVE_AS) {
            drawSaveAs(context);
        }
        renderWidgets(modalWidgets, context, mouseX, mouseY, delta);
    }

    /**
     * Draws the flyout panel and title, the file list, and an empty-list hint when the filter
     * matches nothing.
     */
    private void drawLoad(GuiGraphics context, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout L = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(context, L.x(), L.y(), L.width(), L.height());
        DrmEditorUi.drawText(context, font, tr(modal == Modal.GUI_PICKER
                ? "screen.cobble_npc.nursejoy.editor.gui_picker_title"
                : "screen.cobble_npc.nursejoy.editor.load_title"), L.titleX(), L.titleY(), 0xffa7ff70);
        configureJsonLabels();
        jsonLabels.draw(context, font, selectedJson, mouseX, mouseY);
        if (filteredJson().isEmpty()) DrmLabelFlow.drawCentered(context, font, tr("screen.cobble_npc.nursejoy.editor.empty_json"),
                L.listX(), L.listY() + 18, L.listWidth(), 0xff8c98a8);
    }

    /**
     * Rebuilds the label list from the filtered paths. It runs before drawing, clicking and
     * scrolling, so hit tests use the same rows that are drawn. Paths ending in "/" get folder
     * icons.
     */
    private void configureJsonLabels() {
        EditorFlyoutUi.LoadLayout L = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        List<String> paths = filteredJson();
        jsonLabels.fileIcons(index -> paths.get(index).endsWith("/"));
        jsonLabels.entries(paths.stream().map(path -> DrmLabelList.Entry.text(
                jsonBrowser.label(path, jsonRoot()))).toList());
        jsonLabels.bounds(font, L.listX(), L.listY(), L.listWidth(), L.listHeight());
    }

    private void drawSaveAs(GuiGraphics context) {
        DrmSaveAsUi.draw(context, font, editorWidth(), editorHeight(),
                tr("screen.cobble_npc.nursejoy.editor.save_as_title"),
                tr("screen.cobble_npc.nursejoy.editor.path_help"));
    }

    /**
     * Order of handling: the rich-text controller, then an open flyout, then the base scroll
     * labels, then the default Screen handling. A flyout swallows every click, so nothing behind
     * it reacts.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double transformedMouseX = AddonEditorViewport.toEditorMouse(mouseX, renderScale());
        double transformedMouseY = AddonEditorViewport.toEditorMouse(mouseY, renderScale());
        if (modal == Modal.NONE && textEditing.mouseClicked(transformedMouseX, transformedMouseY, button)) return true;
        if (modal == Modal.PROFILE_LOAD || modal == Modal.GUI_PICKER) {
            configureJsonLabels();
            if (jsonLabels.click(transformedMouseX, transformedMouseY, button) || modalHelp.click(transformedMouseX, transformedMouseY, button)) return true;
            int row = jsonLabels.at(transformedMouseX, transformedMouseY);
            // Only the left button selects a row or enters a folder.
            if (button == 0 && row >= 0) { selectJsonEntry(row); return true; }
            clickModalWidgets(transformedMouseX, transformedMouseY, button);
            return true;
        }
        if (modal == Modal.SAVE_AS) {
            clickModalWidgets(transformedMouseX, transformedMouseY, button);
            return true;
        }
        if (modal == Modal.NONE && (footerStatus.click(transformedMouseX, transformedMouseY, button) || machineDetails.click(transformedMouseX, transformedMouseY, button) || currentFile.click(transformedMouseX, transformedMouseY, button)))
            return true;
        return super.mouseClicked(transformedMouseX, transformedMouseY, button);
    }

    /**
     * Routes drags the same way as clicks: text controller, flyout labels, base labels, then the
     * default Screen handling.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (modal == Modal.NONE && textEditing.mouseDragged(AddonEditorViewport.toEditorMouse(mouseX, renderScale()),
                AddonEditorViewport.toEditorMouse(mouseY, renderScale()), button, dragX / renderScale(), dragY / renderScale()))
            return true;
        double mx = mouseX / renderScale(), my = mouseY / renderScale();
        if ((modal == Modal.PROFILE_LOAD || modal == Modal.GUI_PICKER) &&
                (jsonLabels.drag(mx, my, button) || modalHelp.drag(mx, my, button))) return true;
        if (modal == Modal.NONE && (footerStatus.drag(mx, my, button) || machineDetails.drag(mx, my, button) || currentFile.drag(mx, my, button)))
            return true;
        return super.mouseDragged(AddonEditorViewport.toEditorMouse(mouseX, renderScale()),
                AddonEditorViewport.toEditorMouse(mouseY, renderScale()), button, dragX, dragY);
    }

    /**
     * Releases go to every label document whatever modal is open, so a drag that started before a
     * modal change still ends.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (modal == Modal.NONE && textEditing.mouseReleased(AddonEditorViewport.toEditorMouse(mouseX, renderScale()),
                AddonEditorViewport.toEditorMouse(mouseY, renderScale()), button)) return true;
        if (jsonLabels.release(button) || modalHelp.release(button) || footerStatus.release(button) || machineDetails.release(button) || currentFile.release(button)) return true;
        return super.mouseReleased(AddonEditorViewport.toEditorMouse(mouseX, renderScale()),
                AddonEditorViewport.toEditorMouse(mouseY, renderScale()), button);
    }

    /**
     * With a flyout open, the wheel scrolls the file list first and the help text otherwise, and
     * is always consumed.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (modal == Modal.NONE && textEditing.mouseScrolled(AddonEditorViewport.toEditorMouse(mouseX, renderScale()),
                AddonEditorViewport.toEditorMouse(mouseY, renderScale()), horizontal, vertical)) return true;
        if (modal == Modal.PROFILE_LOAD || modal == Modal.GUI_PICKER) {
            configureJsonLabels();
            if (!jsonLabels.wheel(mouseX / renderScale(), mouseY / renderScale(), vertical))
                modalHelp.wheel(mouseX / renderScale(), mouseY / renderScale(), vertical);
            return true;
        }
        if (modal == Modal.NONE && (footerStatus.wheel(mouseX / renderScale(), mouseY / renderScale(), vertical)
                || machineDetails.wheel(mouseX / renderScale(), mouseY / renderScale(), vertical)
                || currentFile.wheel(mouseX / renderScale(), mouseY / renderScale(), vertical)))
            return true;
        return super.mouseScrolled(AddonEditorViewport.toEditorMouse(mouseX, renderScale()),
                AddonEditorViewport.toEditorMouse(mouseY, renderScale()), horizontal, vertical);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (modal == Modal.NONE && textEditing.keyPressed(keyCode, scanCode, modifiers)) return true;
        // 256 is the GLFW escape key. With a flyout open it closes only the flyout, not the
        // screen.
        if (keyCode == 256 && modal != Modal.NONE) { closeModal(); return true; }
        // The focused dialogue field gets keys directly. Escape is left out so it still reaches
        // the default Screen handling.
        if (modal == Modal.NONE && dialogueTextField != null && getFocused() == dialogueTextField &&
                keyCode != 256 && dialogueTextField.keyPressed(keyCode, scanCode, modifiers)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (modal == Modal.NONE && textEditing.charTyped(chr, modifiers)) return true;
        if (modal == Modal.NONE && dialogueTextField != null && getFocused() == dialogueTextField)
            return dialogueTextField.charTyped(chr, modifiers);
        return super.charTyped(chr, modifiers);
    }

    /**
     * The first modal widget that accepts the click gets focus, and a left click also starts
     * dragging so drags reach it.
     */
    private boolean clickModalWidgets(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : modalWidgets) {
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                setFocused(widget);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    /**
     * The root folder that the browser uses for its labels and path controls.
     */
    private String jsonRoot() { return modal == Modal.GUI_PICKER ? "gui" : "nurse_joy"; }

    private void addJsonPathControls(EditorFlyoutUi.LoadLayout L) {
        jsonBrowser.controls(font, L.extensionX(), L.extensionY(), L.extensionWidth(),
                jsonRoot(), this::refreshJsonFolder).forEach(this::trackWidget);
    }

    /**
     * Going back to the first row and rebuilding lets the path controls and list show the new
     * folder.
     */
    private void refreshJsonFolder() {
        selectedJson = 0;
        jsonLabels.reset();
        init();
    }

    private void selectJsonEntry(int row) {
        List<String> filtered = filteredJson();
        if (row < 0 || row >= filtered.size()) return;
        String path = filtered.get(row);
        if (jsonBrowser.enter(path)) refreshJsonFolder();
        else selectedJson = row;
    }

    /**
     * The query is trimmed and lower-cased before the browser filters the source list that matches
     * the modal.
     */
    private List<String> filteredJson() {
        List<String> source = modal == Modal.GUI_PICKER ? guiEntries : profileEntries;
        String query = jsonSearch == null ? "" : jsonSearch.getValue().trim().toLowerCase(Locale.ROOT);
        return jsonBrowser.entries(source, jsonRoot(), query);
    }

    private Component actionLabel(NurseJoyChoiceAction action) {
        return tr(action == NurseJoyChoiceAction.HEAL
                ? "screen.cobble_npc.nursejoy.editor.action.heal"
                : "screen.cobble_npc.nursejoy.editor.action.close");
    }

    /**
     * Draws the choice label on the left and its fixed action name right-aligned, with a 7-pixel
     * inset on both sides.
     */
    private void fixedChoicePanel(GuiGraphics context, int x, int y, int width, String labelKey, NurseJoyChoiceAction action) {
        DrmEditorUi.drawText(context, font, tr(labelKey), x + 7, y + 8, 0xffd8dde8);
        Component value = actionLabel(action);
        DrmEditorUi.drawText(context, font, value, x + width - 7 - font.width(value), y + 8,
                action == NurseJoyChoiceAction.HEAL ? 0xffa7ff70 : 0xff8dbbff);
    }


    /**
     * Width is never below 40 and height is 18. A null value becomes empty. The box is tracked so
     * it is both registered and listed.
     */
    private EditBox field(int x, int y, int width, int maxLength, String value) {
        EditBox box = DrmEditorUi.textField(font, x, y, Math.max(40, width), 18, Component.empty());
        box.setMaxLength(maxLength);
        box.setValue(value == null ? "" : value);
        return trackWidget(box);
    }

    private Button contentButton(int x, int y, int width, Component label, Button.OnPress action) {
        return trackWidget(DrmEditorUi.contentButton(x, y, width, 20, label, action));
    }

    private Button button(int x, int y, int width, Component label, Button.OnPress action) {
        return trackWidget(DrmEditorUi.button(x, y, width, 20, label, action));
    }

    private Button toolbar(int x, DrmUiSkinRenderer.ToolbarIcon icon, Component label, Button.OnPress action) {
        return trackWidget(DrmEditorUi.toolbarButton(x, 16, 20, label, icon, action));
    }

    /**
     * Registers the widget with the Screen for input and drawing, and also records it in the base
     * or modal list that the disabling and drawing code uses.
     */
    private <T extends AbstractWidget> T trackWidget(T widget) {
        addRenderableWidget(widget);
        (addingModalWidgets ? modalWidgets : baseWidgets).add(widget);
        return widget;
    }

    private static void renderWidgets(List<AbstractWidget> widgets, GuiGraphics context, int mouseX, int mouseY, float delta) {
        for (AbstractWidget widget : widgets)
            widget.render(context, mouseX, mouseY, delta);
    }

    /**
     * The dialogue widget is skipped in the loop and drawn through multilineField, which also gets
     * its focus state and the 2048 limit.
     */
    private void renderBaseWidgets(GuiGraphics context, int mouseX, int mouseY, float delta) {
        for (AbstractWidget widget : baseWidgets)
            if (widget != dialogueTextField)
                widget.render(context, mouseX, mouseY, delta);
        if (dialogueTextField != null)
            DrmEditorUi.multilineField(context, font, dialogueTextField,
                    getFocused() == dialogueTextField, 2048);
    }

    /**
     * The on/off value is right-aligned to the left column's inner width.
     */
    private void drawStatusLine(GuiGraphics context, int x, int y, String key, boolean value) {
        DrmEditorUi.drawText(context, font, tr(key), x, y, 0xffd8dde8);
        Component valueText = tr(value ? "screen.cobble_npc.nursejoy.editor.on" : "screen.cobble_npc.nursejoy.editor.off");
        DrmEditorUi.drawText(context, font, valueText, x + layout().leftWidth() - 32 - font.width(valueText), y, value ? 0xffa7ff70 : 0xffff7777);
    }

    /**
     * Wraps the text to the given width and steps down 12 pixels for each line.
     */
    private void drawWrapped(GuiGraphics context, String text, int x, int y, int width, int color) {
        int lineY = y;
        for (FormattedCharSequence line : font.split(Component.literal(text), width)) {
            DrmEditorUi.drawText(context, font, line, x, lineY, color);
            lineY += 12;
        }
    }

    private void label(GuiGraphics context, int x, int y, String key) {
        DrmEditorUi.drawText(context, font, tr(key), x, y, 0xffb8c2d0);
    }

    private Component tr(String key, Object... args) { return Component.translatable(key, args); }

    /**
     * Sends the browser back to its root folder, drops any pending GUI path, and rebuilds without
     * the flyout.
     */
    private void closeModal() {
        jsonBrowser.move("");
        modal = Modal.NONE;
        pendingGuiPath = "";
        jsonScrollbarDragging = false;
        init();
    }

    private void resetJsonSelection() {
        jsonScroll = 0;
        jsonLabels.reset();
        selectedJson = 0;
        pendingGuiPath = "";
    }

    /**
     * Returns "" to reject input that is blank or contains ".." or ":". Otherwise it trims, turns
     * backslashes into slashes, strips leading slashes and adds ".json" if missing. Case is kept,
     * so "A.JSON" stays "A.JSON".
     */
    private static String ensureJson(String raw) {
        String value = raw == null ? "" : raw.trim().replace('\\', '/');
        while (value.startsWith("/")) value = value.substring(1);
        if (value.contains("..") || value.isBlank() || value.contains(":")) return "";
        return value.toLowerCase(Locale.ROOT).endsWith(".json") ? value : value + ".json";
    }

    /**
     * Lower-cases the id and replaces each character outside a-z, 0-9, "_" and "-" with "_". A
     * null or empty id gives "nurse_joy.json".
     */
    private static String safeName(String id) {
        String value = id == null ? "nurse_joy" : id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        return (value.isBlank() ? "nurse_joy" : value) + ".json";
    }

    // The profile id is the leaf name of the save path without its .json extension;
    // nested paths such as npc/profile.json therefore become the profile id profile.
    private static String profileIdFromPath(String path) {
        // For example, "npc\clinic.json" gives "clinic", and ".json" leaves a blank name that
        // falls back to "nurse_joy".
        String normalized = path == null ? "" : path.trim().replace('\\', '/');
        int separator = normalized.lastIndexOf('/');
        String value = separator < 0 ? normalized : normalized.substring(separator + 1);
        if (value.toLowerCase(Locale.ROOT).endsWith(".json"))
            value = value.substring(0, value.length() - 5);
        return value.isBlank() ? "nurse_joy" : value;
    }


    /**
     * The minimum wins when the range is inverted, so clamp(v, 0, -1) gives 0.
     */
    private static int clamp(int value, int minimum, int maximum) { return Math.max(minimum, Math.min(maximum, value)); }

    /**
     * An empty or non-numeric string uses the fallback. Both paths go through the document's
     * clamp.
     */
    private static int parseMachineDistance(String raw, int fallback) {
        try {
            return NurseJoyDocument.clampMachineDistance(Integer.parseInt(raw == null ? "" : raw.trim()));
        } catch (NumberFormatException ignored) {
            return NurseJoyDocument.clampMachineDistance(fallback);
        }
    }

    /**
     * The left and right columns have fixed widths of 220 and 280, and the center takes what is
     * left. For example, a 960×540 editor gives top 64, height 452, center x 256 and center width
     * 388.
     */
    private EditorLayout layout() {
        int w = editorWidth(), h = editorHeight(), top = 64, height = h - top - 24;
        int leftX = 24, leftW = 220, rightW = 280, rightX = w - 24 - rightW;
        int centerX = leftX + leftW + 12, centerW = rightX - centerX - 12;
        return new EditorLayout(leftX, leftW, centerX, centerW, rightX, rightW, top, height);
    }

    /**
     * The editor width and height are the screen size expressed in this scaled space.
     */
    private double renderScale() {
        return AddonEditorViewport.renderScale(this.width, this.height);
    }

    private int editorWidth() {
        return AddonEditorViewport.editorWidth(this.width, renderScale());
    }

    private int editorHeight() {
        return AddonEditorViewport.editorHeight(this.height, renderScale());
    }

    /**
     * Only one flyout can be open at a time, and NONE means input goes to the base editor.
     */
    private enum Modal { NONE, PROFILE_LOAD, SAVE_AS, GUI_PICKER }

    /**
     * Column origins and widths in editor coordinates, plus the shared top and the height of the
     * three columns.
     */
    private record EditorLayout(int leftX, int leftWidth, int centerX, int centerWidth, int rightX, int rightWidth, int top, int height) { }
}
