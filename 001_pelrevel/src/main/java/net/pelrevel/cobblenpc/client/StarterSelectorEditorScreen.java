/*
 * Edits a starter-selector profile on the client. A profile holds a list of starter options, each
 * with a Pokémon, description, conditions and selection audio, plus dialogue settings and success
 * actions; the screen sends it to the server to save, load, or apply to or clear from an NPC.
 * Edits stay in widgets until commitDocument copies their values into the document through its
 * with… methods. Most actions call commitDocument first and then init, which throws away all
 * widgets and rebuilds them from the document. A Modal value picks an overlay (file list, save-as
 * or audio picker), and server replies come back through the ServerJsonClientReceiver callbacks.
 * All drawing and hit-testing happens in a scaled editor space, so mouse coordinates are divided
 * by renderScale before use.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.pelrevel.dce.core.DochiPlatform;
import net.pelrevel.cobblenpc.starter.StarterSelectorBinding;
import net.pelrevel.cobblenpc.starter.StarterSelectorDialogueRuntime;
import net.pelrevel.cobblenpc.starter.StarterSelectorDocument;
import net.pelrevel.cobblenpc.starter.StarterSelectorJsonCodec;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.api.client.ConditionEditorOpenRequest;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorResizeBarUi;
import net.pelrevel.dce.core.api.client.GuiMakerOpenRequest;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.client.DochiGameEditorClient;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import org.lwjgl.glfw.GLFW;

public final class StarterSelectorEditorScreen extends Screen implements ServerJsonClientReceiver {
    /**
     * Row height used by optionVisibleRows to work out how many option rows fit in the left panel
     * when a new option is scrolled into view.
     */
    private static final int OPTION_ROW_H = 24;
    private static final int JSON_ROW_H = 22;
    private static final int SOUND_ROW_H = 22;

    /**
     * Id of the NPC being edited, or -1 when no entity was given; the toolbar shows the apply and
     * clear buttons and picks its return screen based on whether this is at least 0.
     */
    private final int entityId;
    /**
     * Profile paths from the last server list reply; openLoad empties it so an old list is not
     * shown while a new request is pending.
     */
    private final List<String> profileEntries = new ArrayList<>();
    /**
     * GUI layout paths from the last server list reply, shared by the dialogue-GUI and starter-GUI
     * pickers.
     */
    private final List<String> guiEntries = new ArrayList<>();
    /**
     * Widgets of the main editor. trackWidget fills this list whenever addingModalWidgets is
     * false, and init disables them all while a modal is open.
     */
    private final List<AbstractWidget> baseWidgets = new ArrayList<>();
    /**
     * Widgets that belong to the open modal. They are drawn above the base panels and get mouse
     * clicks through clickModalWidgets.
     */
    private final List<AbstractWidget> modalWidgets = new ArrayList<>();
    private final CobblePokemonPreview preview = new CobblePokemonPreview();

    /**
     * The profile being edited. It is only replaced as a whole, through setDocument or the
     * document's with… methods.
     */
    private StarterSelectorDocument document;
    /**
     * Server-side path of the loaded or last saved profile. It is blank for an unsaved profile,
     * and save then derives a path from the document id.
     */
    private String currentPath = "";
    /**
     * Status line drawn along the bottom of the editor; server callbacks and actions overwrite it.
     */
    private String status = "";
    private final EditorConditionPanel cardConditions = new EditorConditionPanel();
    private final StarterPokemonPanel pokemonPanel = new StarterPokemonPanel();
    /**
     * Starter inspector tab: 0 = Pokémon editor, 1 = option conditions, 2 = selection audio.
     * commitDocument and the input handlers use it to decide which panel's data to read.
     */
    private int starterCategory;
    private final DrmLabelList optionLabels = new DrmLabelList();
    private final DrmLabelList jsonLabels = new DrmLabelList();
    private final SoundCatalogList audioLabels = new SoundCatalogList();
    private final DrmLabelRegions labelRegions = new DrmLabelRegions();
    /**
     * Index of the option shown in the center panel. Readers clamp it into the option range,
     * because removals and loads can leave it past the end.
     */
    private int selectedOption;
    private int optionScroll;
    private Modal modal = Modal.NONE;
    /**
     * Records which GUI picker asked for a load, because the answer arrives later in
     * receiveServerJsonData and must be checked and stored against the right path field.
     */
    private Modal pendingGuiModal = Modal.NONE;
    private String pendingGuiPath = "";
    /**
     * While true, trackWidget sends new widgets to modalWidgets instead of baseWidgets; init sets
     * it only around the modal builders.
     */
    private boolean addingModalWidgets;
    /**
     * Keeps init from sending a new list request on every rebuild; openLoad resets it for each new
     * picker.
     */
    private boolean listRequested;

    private boolean jsonScrollbarDragging;
    private int jsonScrollbarGrabOffsetY;
    private int jsonScroll;
    private int selectedJson;
    private final CobbleCatalogFolder jsonBrowser = new CobbleCatalogFolder();
    /**
     * Whether the success tag action removes the tag instead of adding it. successTagKey loads it
     * from the document and the toggle button flips it.
     */
    private boolean successTagRemove;
    private boolean audioCryEnabled;
    private boolean audioCustomEnabled;
    private boolean audioScrollbarDragging;
    private int audioScrollbarGrabOffsetY;
    private int audioScroll;
    private String audioQuery = "";
    private final SoundNamespaceFilter audioNamespaces = new SoundNamespaceFilter(
            ClientSoundCatalog.availableSoundIds()
    );
    /**
     * Draft audio settings kept as text, so partly typed values survive widget rebuilds; they are
     * parsed to floats only when committed, applied or previewed.
     */
    private String audioDraftSound = "";
    private String audioDraftVolume = "1.0";
    private String audioDraftPitch = "1.0";
    /**
     * Sounds started by the preview button, kept so stopAudioPreview can cut them off before a new
     * preview, on tab or modal changes, and when the screen closes.
     */
    private SoundInstance audioPreviewCry;
    private SoundInstance audioPreviewSound;

    /**
     * When true the right side shows the dialogue inspector and an extra conditions panel on the
     * far right; when false it shows the starter category tabs.
     */
    private boolean dialogueInspector;
    private final EditorConditionPanel openConditions = new EditorConditionPanel();
    /**
     * User-dragged panel widths; -1 means layout() picks a default from the editor width. layout()
     * clamps every value.
     */
    private int leftPanelWidth = -1;
    private int detailsPanelWidth = -1;
    private int conditionsPanelWidth = -1;
    /**
     * Splitter being dragged: 0 = none, 1 = left/center, 2 = center/right, 3 = right/conditions,
     * matching the codes from splitterAt.
     */
    private int resizePanel;
    /**
     * Distance between the pointer and the splitter line at press time, subtracted while dragging
     * so the splitter does not jump to the pointer.
     */
    private double resizeGrab;
    private final EditorTextStyleController textEditing = new EditorTextStyleController(this);
    private EditBox displayNameField;
    private EditBox optionIdField;
    private EditBox optionNameField;
    private EditBox dialogueGuiField;
    private EditBox starterGuiField;
    private EditBox openChoiceField;
    private EditBox closeChoiceField;
    private EditBox successTagField;
    private EditBox jsonSearch;
    private EditBox jsonName;
    private EditBox audioSearchField;
    private EditBox audioSoundField;
    private EditBox audioVolumeField;
    private EditBox audioPitchField;
    private Button dialogueEditButton;
    private Button audioPreviewButton;
    private EditorRichTextWidget optionDescriptionField;
    private EditorRichTextWidget dialogueTextField;

    public StarterSelectorEditorScreen(LivingEntity npc) {
        this(npc, "");
    }

    /**
     * sourceMode picks the starting document: "create_new" gives an empty profile, "use_default"
     * gives the defaults, and any other value uses the NPC's bound profile, falling back to
     * defaults when there is no NPC or its binding is disabled. "load_existing" also takes that
     * last path and then opens the profile-load picker on first init.
     */
    public StarterSelectorEditorScreen(LivingEntity npc, String sourceMode) {
        super(Component.translatable("screen.cobble_npc.starter.editor.title"));
        this.entityId = npc == null ? -1 : npc.getId();

        final StarterSelectorBinding binding = OptionalNpcClientBindings.starter(npc);
        // Null or mixed-case modes are normalized so " Create_New " matches "create_new".
        final String mode = sourceMode == null ? "" : sourceMode.trim().toLowerCase(Locale.ROOT);

        if ("create_new".equals(mode)) {
            setDocument(StarterSelectorDocument.empty());
        } else if ("use_default".equals(mode)) {
            setDocument(StarterSelectorDocument.defaults());
        } else {
            if (npc == null || !binding.enabled()) {
                setDocument(StarterSelectorDocument.defaults());
            } else {
                setDocument(binding.document());
            }
        }

        if ("load_existing".equals(mode)) {
            this.modal = Modal.PROFILE_LOAD;
        }
    }

    /**
     * Rebuilds every widget from the document. Each builder sets the widget fields it owns, so
     * fields for panels not built this pass stay null, and commitDocument skips those panels
     * instead of reading stale widgets.
     */
    @Override
    protected void init() {
        // Audio drafts are copied out of the old fields before clearWidgets drops them; otherwise
        // text typed in the audio modal would be lost on every rebuild.
        if (modal == Modal.SELECTION_AUDIO) {
            syncAudioDraftFields();
        }
        clearWidgets();
        textEditing.reset();
        setFocused(null);
        baseWidgets.clear();
        modalWidgets.clear();
        addingModalWidgets = false;
        optionNameField = null;
        optionIdField = null;
        displayNameField = null;
        successTagField = null;
        closeChoiceField = null;
        openChoiceField = null;
        starterGuiField = null;
        dialogueGuiField = null;
        dialogueTextField = null;
        optionDescriptionField = null;
        jsonName = null;
        jsonSearch = null;
        audioPitchField = null;
        audioVolumeField = null;
        audioSoundField = null;
        audioSearchField = null;
        audioPreviewButton = null;
        openConditions.listHeightFraction(0.80D);
        cardConditions.listHeightFraction(0.80D);

        addTopbar();
        addOptionListWidgets();
        addOptionDetailWidgets();
        addDialogueWidgets();
        // The starter tabs and the open-choice conditions panel are never built together;
        // dialogueInspector picks one.
        if (!dialogueInspector) {
            addStarterCategory();
        }
        if (dialogueInspector) {
            final EditorLayout l = layout();
            // The conditions panel's first callback commits and rebuilds when its structure
            // changes; the second only commits, for value edits that need no new widgets.
            openConditions.build(this, font, l.conditionsX() + 12, l.top() + 36,
                    l.conditionsWidth() - 24, l.height() - 44, editorWidth(), editorHeight(),
                    renderScale(), this::trackWidget, () -> {
                        commitDocument();
                        init();
                    }, this::commitDocument);
        }

        // The flag is reset in finally so an exception in a modal builder cannot leave later base
        // widgets filed under the modal.
        addingModalWidgets = true;
        try {
            if (modal == Modal.PROFILE_LOAD || modal == Modal.DIALOGUE_GUI || modal == Modal.STARTER_GUI) {
                addLoadWidgets();
            } else if (modal == Modal.SAVE_AS) {
                addSaveAsWidgets();
            } else if (modal == Modal.SELECTION_AUDIO) {
                addSelectionAudioWidgets();
            }
        } finally {
            addingModalWidgets = false;
        }

        // Base widgets stay visible under the modal backdrop but are made inactive, so they cannot
        // respond while the modal is up.
        if (modal != Modal.NONE) {
            for (AbstractWidget widget : baseWidgets) {
                widget.active = false;
            }
        }
        // Runs after the modal is built so a file picker opened by the constructor's
        // "load_existing" mode also requests its list.
        requestActiveList();
    }

    /**
     * The save-as name is not part of the document, so it is read out before super.resize rebuilds
     * the widgets and written back into the new field afterwards; the commit saves every other
     * field into the document first.
     */
    @Override
    public void resize(Minecraft client, int w, int h) {
        final String nameDraft = jsonName == null ? null : jsonName.getValue();
        commitDocument();
        super.resize(client, w, h);
        if (nameDraft != null && jsonName != null) {
            jsonName.setValue(nameDraft);
        }
    }

    private void addTopbar() {
        DrmEditorUi.addNavigation(this, this::toolbar, this::commitDocument);
        // Toolbar buttons sit 26 pixels apart starting at x = 68; the navigation buttons to their
        // left come from DrmEditorUi.addNavigation.
        toolbar(68, DrmUiSkinRenderer.ToolbarIcon.EDITORS,
                tr("screen.cobble_npc.starter.editor.editors"), b -> {
                    commitDocument();
                    if (entityId >= 0) {
                        DochiGameEditorClient.returnToNpcApplyScreen(entityId);
                    } else {
                        DochiGameEditorClient.returnToLocalEditorSelectScreen();
                    }
                });
        toolbar(94, DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW,
                tr("screen.cobble_npc.starter.editor.create_new"), b -> {
                    // Create-new clears currentPath so the next plain save derives a fresh path
                    // from the new document id instead of overwriting the old file.
                    setDocument(StarterSelectorDocument.empty());
                    currentPath = "";
                    modal = Modal.NONE;
                    status = tr("screen.cobble_npc.starter.status.new").getString();
                    init();
                });
        toolbar(120, DrmUiSkinRenderer.ToolbarIcon.LOAD,
                tr("screen.cobble_npc.starter.editor.load"),
                b -> openLoad(Modal.PROFILE_LOAD));
        toolbar(146, DrmUiSkinRenderer.ToolbarIcon.SAVE,
                tr("screen.cobble_npc.starter.editor.save"),
                b -> save(false));
        toolbar(172, DrmUiSkinRenderer.ToolbarIcon.SAVE_AS,
                tr("screen.cobble_npc.starter.editor.save_as"),
                b -> save(true));
        // Reset replaces the document with the defaults but keeps currentPath, so a later save
        // writes the defaults to the current file.
        toolbar(198, DrmUiSkinRenderer.ToolbarIcon.RESET,
                tr("screen.cobble_npc.starter.editor.reset"), b -> {
                    setDocument(StarterSelectorDocument.defaults());
                    modal = Modal.NONE;
                    status = tr("screen.cobble_npc.starter.status.reset").getString();
                    init();
                });

        // Apply and clear target the NPC by id, so they are only offered when the screen was
        // opened for an entity.
        if (entityId >= 0) {
            final int actionX = 228;
            button(actionX, 16, 112, tr("screen.cobble_npc.starter.editor.apply_npc"), b -> applyToNpc());
            button(actionX + 120, 16, 62, tr("screen.cobble_npc.starter.editor.clear_npc"), b -> clearNpc());
        }
    }

    private void addOptionListWidgets() {
        final EditorLayout layout = layout();
        final int x = layout.leftX() + 14;
        final int width = layout.leftWidth() - 28;

        // The display name field sits at the top of the left panel and is what commitDocument
        // reads first; its existence also tells commitDocument that the widgets have been built.
        displayNameField = field(x, layout.top() + 38, width, 96, document.displayName());
        final int half = (width - 8) / 2;
        final Button add = contentButton(x, layout.top() + 106, half,
                tr("screen.cobble_npc.starter.editor.add_option"), b -> addOption());
        final Button remove = contentButton(x + add.getWidth() + 8, layout.top() + 106,
                width - add.getWidth() - 8,
                tr("screen.cobble_npc.starter.editor.remove_option"), b -> removeOption());
        // Removing needs at least one checked option and is disabled when only one option is left,
        // matching the guards in removeOption.
        remove.active = optionLabels.anyChecked() && document.options().size() > 1;

        configureOptionLabels();
        // Lets the label list edit the option list in place (capped at 32 entries). The callback
        // receives the new order or copies, fixes id clashes, stores the list and rebuilds.
        optionLabels.editing("cobble.starters", document.options(), this::commitDocument,
                values -> {
                    // Suffix duplicate ids so every option id stays unique.
                    final HashSet<String> ids = new HashSet<>();
                    final ArrayList<StarterSelectorDocument.StarterOption> unique = new ArrayList<>();
                    for (StarterSelectorDocument.StarterOption option : values) {
                        String id = option.optionId();
                        // Suffixes go onto at most the first 54 characters of the id, so repeated
                        // clashes do not keep growing the id. Example: ids "a", "a", "a" become
                        // "a", "a_2", "a_3", because the third "a" finds "a_2" taken and moves on
                        // to "a_3".
                        final String base = id.substring(0, Math.min(54, id.length()));
                        int n = 2;
                        while (!ids.add(id)) {
                            id = base + "_" + n++;
                        }
                        unique.add(option.withOptionId(id));
                    }
                    document = document.withOptions(unique);
                    preview.clear();
                    init();
                }, 32);
        optionLabels.bind(this, this::trackWidget,
                tr("screen.cobble_npc.starter.editor.option_section"), this::selectOption);
    }

    /**
     * Rebuilt before each draw, click and wheel so the label list always matches the current
     * options and the current panel bounds, which change as splitters move.
     */
    private void configureOptionLabels() {
        final EditorLayout box = layout();
        final List<StarterSelectorDocument.StarterOption> options = document.options();
        final ArrayList<DrmLabelList.Entry> entries = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) {
            // Entries are numbered from 1 with the option's display name, e.g. "2. Charmander".
            entries.add(DrmLabelList.Entry.text((i + 1) + ". " + options.get(i).displayName()));
        }
        // Hands the option list to the label list for its check marks; toggling a check commits
        // and rebuilds so the remove button's active state is recomputed.
        optionLabels.editChecks(options, () -> {
            commitDocument();
            init();
        });
        optionLabels.entries(entries);
        // The list starts 140 pixels below the panel top, under the profile fields and the
        // add/remove buttons, and always gets a height of at least 1.
        optionLabels.bounds(font, box.leftX() + 14, box.top() + 140,
                box.leftWidth() - 28, Math.max(1, box.height() - 160));
    }

    /**
     * Entries ending in "/" get a folder icon; their labels come from the browser relative to the
     * root folder of the current picker.
     */
    private void configureJsonLabels() {
        final EditorFlyoutUi.LoadLayout box = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        final List<String> entries = filteredJson();
        jsonLabels.fileIcons(index -> entries.get(index).endsWith("/"));
        jsonLabels.entries(entries.stream().map(path ->
                DrmLabelList.Entry.text(jsonBrowser.label(path, jsonRoot()))).toList());
        jsonLabels.bounds(font, box.listX(), box.listY(), box.listWidth(), box.listHeight());
    }

    private void configureAudioLabels() {
        final AudioModalLayout box = audioModalLayout();
        audioLabels.configure(font, filteredSoundIds(), audioDraftSound,
                box.listX(), box.listY(), box.listWidth(), box.listHeight());
    }

    /**
     * With no options there is nothing to show in the center panel, so its fields stay null and
     * commitDocument skips the option section.
     */
    private void addOptionDetailWidgets() {
        if (document.options().isEmpty()) {
            return;
        }
        final EditorLayout layout = layout();
        final StarterSelectorDocument.StarterOption option = selectedOption();
        final int x = layout.centerX() + 14;
        final int width = layout.centerWidth() - 28;
        optionIdField = field(x, layout.top() + 38, width, 64, option.optionId());
        optionNameField = field(x, layout.top() + 76, width, 96, option.displayName());
        // The description is a rich text widget registered with the text style controller, which
        // handles its key, char and mouse input before the normal widget handling.
        optionDescriptionField = textEditing.register(trackWidget(new EditorRichTextWidget(font, x,
                layout.top() + 116, width, 72, tr("screen.cobble_npc.starter.editor.description"),
                1024, option.description(), option.descriptionStyles())));
    }

    private void addDialogueWidgets() {
        final EditorLayout layout = layout();
        final int x = layout.rightX() + 12;
        final int width = layout.rightWidth() - 24;
        // The two tabs mark the active one with a "> " prefix in the label, and the selection
        // supplier also highlights it.
        final Button starterTab = selectionButton(x, layout.top() + 2, (width - 8) / 2,
                Component.literal(dialogueInspector ? "" : "> ").append(tr("screen.cobble_npc.starter.editor.starter_settings")),
                () -> !dialogueInspector, b -> selectInspector(false));
        selectionButton(x + starterTab.getWidth() + 8, layout.top() + 2,
                width - starterTab.getWidth() - 8,
                Component.literal(dialogueInspector ? "> " : "").append(tr("screen.cobble_npc.starter.editor.dialogue_section")),
                () -> dialogueInspector, b -> selectInspector(true));
        if (!dialogueInspector) {
            return;
        }

        final int small = 48;
        // Leaves room for two 48-pixel buttons and their gaps next to the path field. Example:
        // width 228 gives 228 - 48 - 36 = 144, and the field is never narrower than 80.
        final int fieldWidth = Math.max(80, width - small - 24 - 12);
        dialogueGuiField = field(x, layout.top() + 46, fieldWidth, 160, document.dialogue().guiJsonPath());
        button(x + fieldWidth + 6, layout.top() + 45,
                small, EditorControlUi.findLabel(tr("screen.cobble_npc.starter.editor.find")),
                b -> openLoad(Modal.DIALOGUE_GUI));
        dialogueEditButton = button(x + fieldWidth + 24 + 12, layout.top() + 45,
                small, tr("screen.cobble_npc.starter.editor.edit"), b -> openDialogueGuiMaker());
        // The dialogue edit button is re-checked on every keystroke, so it turns on as soon as the
        // path field is not blank.
        dialogueGuiField.setResponder(value -> updateDialogueGuiControlState());
        updateDialogueGuiControlState();
        starterGuiField = field(x, layout.top() + 98, fieldWidth, 160, document.starterGuiJsonPath());
        button(x + fieldWidth + 6, layout.top() + 97,
                small, EditorControlUi.findLabel(tr("screen.cobble_npc.starter.editor.find")),
                b -> openLoad(Modal.STARTER_GUI));
        button(x + fieldWidth + 24 + 12,
                layout.top() + 97, small, tr("screen.cobble_npc.starter.editor.edit"), b -> openStarterGuiMaker());
        dialogueTextField = textEditing.register(trackWidget(new EditorRichTextWidget(font, x, layout.top() + 138,
                width, 64, tr("screen.cobble_npc.starter.editor.dialogue_text"), 2048,
                document.dialogue().text(), document.dialogue().textStyles())));
        openChoiceField = field(x, layout.top() + 226, width, 256, document.dialogue().openChoiceLabel());
        closeChoiceField = field(x, layout.top() + 262, width, 256, document.dialogue().closeChoiceLabel());
        // The field shows the key of the first "tag" action in the success actions; successTagKey
        // also sets successTagRemove to match that action.
        successTagField = field(x, layout.top() + 302, width, 128, successTagKey());
        contentButton(x, layout.top() + 328, width, tr(successTagRemove
                        ? "screen.cobble_npc.starter.editor.success_tag_remove"
                        : "screen.cobble_npc.starter.editor.success_tag_add"),
                b -> {
                    // Flipping the mode commits first, so the tag action is rewritten with the new
                    // op before the button label is rebuilt.
                    successTagRemove = !successTagRemove;
                    commitDocument();
                    init();
                });
    }

    /**
     * Does nothing when that inspector is already showing; otherwise it commits so fields of the
     * panel being hidden are kept before they are dropped.
     */
    private void selectInspector(boolean dialogue) {
        if (dialogueInspector == dialogue) {
            return;
        }
        commitDocument();
        dialogueInspector = dialogue;
        init();
    }

    /**
     * Shared by the profile, dialogue-GUI and starter-GUI pickers; the modal decides the hint
     * text, the list source and the folder root.
     */
    private void addLoadWidgets() {
        final EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        addJsonPathControls(layout);
        jsonSearch = field(layout.searchX(), layout.searchY(), layout.searchWidth(), 96, "");
        jsonSearch.setHint(tr(modal == Modal.PROFILE_LOAD
                ? "screen.cobble_npc.starter.editor.search_json"
                : "screen.cobble_npc.starter.editor.search_gui"));
        // A new search query resets the browser's query state, the scroll and the selection, so an
        // old index cannot point into a shorter filtered list.
        jsonSearch.setResponder(value -> {
            jsonBrowser.queryChanged();
            jsonScroll = 0;
            jsonLabels.reset();
            selectedJson = 0;
        });
        button(layout.primaryX(), layout.footerY(), layout.primaryWidth(),
                tr("screen.cobble_npc.starter.editor.load_selected"), b -> loadSelected());
        button(layout.cancelX(), layout.footerY(), layout.cancelWidth(),
                tr("screen.cobble_npc.starter.editor.cancel"), b -> closeModal());
    }

    private void addSaveAsWidgets() {
        final EditorFlyoutUi.SaveAsLayout l = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
        // The name defaults to the current path, or for an unsaved profile to a file name derived
        // from the document id.
        jsonName = field(l.nameX(), l.nameY(), l.nameWidth(), 128,
                currentPath.isBlank() ? safeName(document.id()) : currentPath);
        button(l.primaryX(), l.footerY(), l.primaryWidth(),
                tr("screen.cobble_npc.starter.editor.save"), b -> commitSaveAs());
        button(l.cancelX(), l.footerY(), l.cancelWidth(),
                tr("screen.cobble_npc.starter.editor.cancel"), b -> closeModal());
        setFocused(jsonName);
    }

    private void addStarterCategory() {
        final EditorLayout l = layout();
        final int x = l.rightX() + 12;
        final int w = l.rightWidth() - 24;
        final int y = l.top() + 36;
        // Each key fills in a translation key for one tab; tab index i is also the value stored in
        // starterCategory.
        final String[] keys = {"edit_pokemon", "option_conditions", "selection_audio"};
        final int tabW = (w - 12) / 3;
        for (int i = 0; i < 3; i++) {
            final int tab = i;
            selectionButton(x + i * (tabW + 6), y, tabW,
                    tr("screen.cobble_npc.starter.editor." + keys[i]),
                    () -> starterCategory == tab, b -> {
                        commitDocument();
                        stopAudioPreview();
                        starterCategory = tab;
                        init();
                    });
        }
        if (starterCategory == 0) {
            pokemonPanel.build(this, font, x, y + 34, w, editorWidth(), editorHeight(),
                    renderScale(), selectedOption().pokemon(), this::trackWidget, value -> {
                        commitDocument();
                        final ArrayList<StarterSelectorDocument.StarterOption> options =
                                new ArrayList<>(document.options());
                        options.set(selectedOption, options.get(selectedOption).withPokemon(value));
                        document = document.withOptions(options);
                        preview.clear();
                    }, this::init, this::commitDocument);
        } else if (starterCategory == 1) {
            // Reloading only when the stored conditions differ keeps in-progress panel state
            // across rebuilds, while picking another option still loads that option's conditions.
            if (!cardConditions.result().equals(selectedOption().conditions())) {
                cardConditions.load(selectedOption().conditions());
            }
            cardConditions.build(this, font, x, y + 38, w, l.height() - 88, editorWidth(),
                    editorHeight(), renderScale(), this::trackWidget, () -> {
                        commitDocument();
                        init();
                    }, this::commitDocument);
        } else {
            // The inline audio tab reloads its drafts from the option on every rebuild; callers
            // commit before init, so the option already holds the latest typed values.
            final StarterSelectorDocument.SelectionAudio audio = selectedOption().selectionAudio();
            audioCryEnabled = audio.cryEnabled();
            audioCustomEnabled = audio.customEnabled();
            audioDraftSound = audio.sound();
            audioDraftVolume = trim(audio.volume());
            audioDraftPitch = trim(audio.pitch());
            addSelectionAudioWidgets();
        }
    }

    /**
     * Builds the audio controls for both the inline tab and the audio modal; audioModalLayout
     * picks the geometry, and only the modal gets the apply and cancel buttons.
     */
    private void addSelectionAudioWidgets() {
        final AudioModalLayout layout = audioModalLayout();
        audioLabels.bind(this, this::trackWidget,
                tr("screen.cobble_npc.starter.audio.assets"), this::selectAudioSound);
        audioSearchField = field(layout.listX(), layout.searchY(),
                Math.max(64, layout.listWidth() - 140), 128, audioQuery);
        audioSearchField.setHint(tr("screen.cobble_npc.starter.audio.search"));
        // A new query resets scroll and list state and ends any scrollbar drag, so the drag cannot
        // continue against a shorter list.
        audioSearchField.setResponder(value -> {
            audioQuery = value;
            audioScroll = 0;
            audioLabels.reset();
            audioScrollbarDragging = false;
            setDragging(false);
        });
        // The namespace filter opens its own popup; when the choice changes, the callback resets
        // the list and refreshes this button's caption.
        button(layout.listX() + layout.listWidth() - 132, layout.searchY(), 132,
                audioNamespaces.caption(), b -> audioNamespaces.open(this, font,
                        editorWidth(), editorHeight(), renderScale(), () -> {
                            audioScroll = 0;
                            audioLabels.reset();
                            b.setMessage(audioNamespaces.caption());
                        }));

        switchButton(layout.settingsX(), layout.y() + 42, layout.settingsWidth(),
                tr("screen.cobble_npc.starter.audio.cry"), () -> audioCryEnabled, b -> {
                    audioCryEnabled = !audioCryEnabled;
                    updateAudioControlState();
                });
        switchButton(layout.settingsX(), layout.y() + 70, layout.settingsWidth(),
                tr("screen.cobble_npc.starter.audio.custom"), () -> audioCustomEnabled, b -> {
                    audioCustomEnabled = !audioCustomEnabled;
                    // Turning the custom sound off also stops a preview that may still be playing
                    // it.
                    if (!audioCustomEnabled) {
                        stopAudioPreview();
                    }
                    updateAudioControlState();
                });
        audioSoundField = field(layout.settingsX(), layout.y() + 116,
                layout.settingsWidth(), 256, audioDraftSound);
        audioSoundField.setResponder(value -> {
            audioDraftSound = value;
            updateAudioControlState();
        });

        // Volume and pitch fields are 64 pixels wide and cap input at 16 characters; the preview
        // and stop buttons follow them at fixed offsets of 144 and 174.
        final int half = 64;
        audioVolumeField = field(layout.settingsX(), layout.y() + 158, half, 16, audioDraftVolume);
        audioPitchField = field(layout.settingsX() + half + 8, layout.y() + 158, half, 16,
                audioDraftPitch);
        audioPreviewButton = button(layout.settingsX() + 144, layout.y() + 157, 24,
                Component.literal("▶"), b -> previewSelectionAudio());
        button(layout.settingsX() + 174, layout.y() + 157, 24,
                Component.literal("■"), b -> stopAudioPreview());

        if (modal == Modal.SELECTION_AUDIO) {
            final Button apply = contentButton(layout.settingsX(), layout.footerY(), half,
                    tr("screen.cobble_npc.starter.audio.apply"), b -> applySelectionAudio());
            contentButton(layout.settingsX() + apply.getWidth() + 8, layout.footerY(),
                    layout.settingsWidth() - apply.getWidth() - 8,
                    tr("screen.cobble_npc.starter.editor.cancel"), b -> closeModal());
        }
        updateAudioControlState();
    }

    /**
     * New options are capped at 32. The new option is selected and the option list is scrolled so
     * it is in the last visible row.
     */
    private void addOption() {
        commitDocument();
        if (document.options().size() >= 32) {
            return;
        }
        final List<StarterSelectorDocument.StarterOption> options = new ArrayList<>(document.options());
        options.add(StarterSelectorDocument.StarterOption.defaults(options.size()));
        document = document.withOptions(options);
        selectedOption = options.size() - 1;
        // Example: 12 options and 10 visible rows give a scroll of 2; it never goes below 0.
        optionScroll = Math.max(0, options.size() - optionVisibleRows(layout()));
        preview.clear();
        init();
    }

    /**
     * Removes every checked option. If all are checked, the selected option is kept so the profile
     * never ends up with none, and the status explains why one remained.
     */
    private void removeOption() {
        commitDocument();
        if (!optionLabels.anyChecked() || document.options().size() <= 1) {
            return;
        }
        final List<StarterSelectorDocument.StarterOption> options = new ArrayList<>(document.options());
        boolean allChecked = true;
        for (int i = 0; i < options.size(); i++) {
            allChecked &= optionLabels.checked(i);
        }
        // Example: three options all checked with the second selected: keep = 1, so indexes 2 and
        // 0 are removed, the last index first so earlier indexes are not shifted.
        final int keep = clamp(selectedOption, 0, options.size() - 1);
        for (int i = options.size() - 1; i >= 0; i--) {
            if (optionLabels.checked(i) && (!allChecked || i != keep)) {
                options.remove(i);
            }
        }
        if (allChecked) {
            status = tr("screen.cobble_npc.starter.status.minimum_option").getString();
        }
        optionLabels.clearChecks();
        document = document.withOptions(options);
        // After removal the index is clamped back into range; in the all-checked example above it
        // becomes 0.
        selectedOption = clamp(selectedOption, 0, options.size() - 1);
        preview.clear();
        init();
    }

    /**
     * Commits the fields of the old option first, because commitDocument writes them into whatever
     * index selectedOption holds.
     */
    private void selectOption(int index) {
        commitDocument();
        selectedOption = clamp(index, 0, document.options().size() - 1);
        preview.clear();
        init();
    }

    private void openPokemonEditor() {
        commitDocument();
        if (minecraft == null || document.options().isEmpty()) {
            return;
        }
        final int index = selectedOption;
        final StarterSelectorDocument.StarterOption option = document.options().get(index);
        minecraft.setScreen(new CobblePokemonSlotEditorScreen(this, option.pokemon(), value -> {
            final List<StarterSelectorDocument.StarterOption> options = new ArrayList<>(document.options());
            options.set(index, options.get(index).withPokemon(value));
            document = document.withOptions(options);
            preview.clear();
        }));
    }

    private void openOptionConditions() {
        commitDocument();
        final int index = selectedOption;
        final StarterSelectorDocument.StarterOption option = selectedOption();
        final boolean opened = DochiRpgMakerClientApi.openConditionEditor(new ConditionEditorOpenRequest(
                tr("screen.cobble_npc.starter.editor.option_conditions"), option.conditions(),
                DochiPlatform.isModLoaded("ftbquests"), this, conditions -> {
                    final List<StarterSelectorDocument.StarterOption> options = new ArrayList<>(document.options());
                    if (index < options.size()) {
                        options.set(index, options.get(index).withConditions(conditions));
                    }
                    document = document.withOptions(options);
                    status = tr("screen.cobble_npc.starter.status.conditions_updated").getString();
                }));
        if (!opened) {
            status = tr("screen.cobble_npc.starter.status.conditions_unavailable").getString();
        }
    }

    private void openSelectionAudio() {
        commitDocument();
        final StarterSelectorDocument.SelectionAudio audio = selectedOption().selectionAudio();
        audioCryEnabled = audio.cryEnabled();
        audioCustomEnabled = audio.customEnabled();
        audioDraftSound = audio.sound();
        audioDraftVolume = trim(audio.volume());
        audioDraftPitch = trim(audio.pitch());
        audioScroll = 0;
        audioLabels.reset();
        audioScrollbarDragging = false;
        stopAudioPreview();
        modal = Modal.SELECTION_AUDIO;
        init();
    }

    /**
     * Builds the audio from the drafts, falling back to 1.0 for volume or pitch text that does not
     * parse, writes it to the selected option and closes the modal.
     */
    private void applySelectionAudio() {
        syncAudioDraftFields();
        final StarterSelectorDocument.SelectionAudio audio = new StarterSelectorDocument.SelectionAudio(
                audioCryEnabled, audioCustomEnabled, audioDraftSound,
                parseFloat(audioDraftVolume, 1.0F), parseFloat(audioDraftPitch, 1.0F));
        final List<StarterSelectorDocument.StarterOption> options = new ArrayList<>(document.options());
        final int index = clamp(selectedOption, 0, options.size() - 1);
        options.set(index, options.get(index).withSelectionAudio(audio));
        document = document.withOptions(options);
        status = tr("screen.cobble_npc.starter.status.audio_updated").getString();
        stopAudioPreview();
        modal = Modal.NONE;
        init();
    }

    /**
     * Syncs the drafts first so the preview uses the text currently in the fields; any earlier
     * preview is stopped so sounds do not overlap.
     */
    private void previewSelectionAudio() {
        syncAudioDraftFields();
        stopAudioPreview();
        if (audioCryEnabled) {
            audioPreviewCry = CobblePokemonCry.play(selectedOption().pokemon());
        }
        // A custom sound is only played when it is turned on and the sound id is not blank.
        if (audioCustomEnabled && !audioDraftSound.isBlank()) {
            audioPreviewSound = ClientSoundCatalog.play(audioDraftSound,
                    parseFloat(audioDraftVolume, 1.0F), parseFloat(audioDraftPitch, 1.0F));
        }
    }

    /**
     * Both handles are cleared after stopping so a later stop call has nothing left to act on.
     */
    private void stopAudioPreview() {
        ClientSoundCatalog.stop(audioPreviewCry);
        ClientSoundCatalog.stop(audioPreviewSound);
        audioPreviewCry = null;
        audioPreviewSound = null;
    }

    /**
     * Each draft is only updated when its field exists, so drafts survive rebuilds in which the
     * audio widgets were not built.
     */
    private void syncAudioDraftFields() {
        if (audioSoundField != null) {
            audioDraftSound = audioSoundField.getValue();
        }
        if (audioVolumeField != null) {
            audioDraftVolume = audioVolumeField.getValue();
        }
        if (audioPitchField != null) {
            audioDraftPitch = audioPitchField.getValue();
        }
    }

    /**
     * The sound id, volume and pitch are editable only with the custom sound on; preview needs
     * either the cry or a non-blank custom sound.
     */
    private void updateAudioControlState() {
        if (audioSearchField != null) {
            audioSearchField.active = true;
        }
        if (audioSoundField != null) {
            audioSoundField.active = audioCustomEnabled;
        }
        if (audioVolumeField != null) {
            audioVolumeField.active = audioCustomEnabled;
        }
        if (audioPitchField != null) {
            audioPitchField.active = audioCustomEnabled;
        }
        if (audioPreviewButton != null) {
            audioPreviewButton.active = audioCryEnabled || (audioCustomEnabled && !audioDraftSound.isBlank());
        }
    }

    private void openChoiceConditions() {
        commitDocument();
        final boolean opened = DochiRpgMakerClientApi.openConditionEditor(new ConditionEditorOpenRequest(
                tr("screen.cobble_npc.starter.editor.open_conditions"),
                document.dialogue().openChoiceConditions(),
                DochiPlatform.isModLoaded("ftbquests"),
                this,
                conditions -> {
                    document = document.withDialogue(document.dialogue().withOpenChoiceConditions(conditions));
                    status = tr("screen.cobble_npc.starter.status.conditions_updated").getString();
                }));
        if (!opened) {
            status = tr("screen.cobble_npc.starter.status.conditions_unavailable").getString();
        }
    }

    /**
     * The GUI maker gets the dialogue built from this profile under the "dialogue" type with the
     * current GUI path; nothing happens when StarterSelectorDialogueRuntime reports the profile
     * does not use dialogue.
     */
    private void openDialogueGuiMaker() {
        commitDocument();
        if (!StarterSelectorDialogueRuntime.usesDialogue(document)) {
            return;
        }
        final boolean opened = DochiRpgMakerClientApi.openGuiMaker(new GuiMakerOpenRequest(
                entityId,
                StarterSelectorDialogueRuntime.toDialogueDocument(document, true),
                "dialogue",
                document.dialogue().guiJsonPath(),
                this));
        if (!opened) {
            status = tr("screen.cobble_npc.starter.status.gui_open_failed").getString();
        }
    }

    /**
     * Editing needs a dialogue GUI path, so the button is disabled while the field is blank.
     */
    private void updateDialogueGuiControlState() {
        if (dialogueEditButton != null) {
            dialogueEditButton.active = dialogueGuiField != null
                    && !dialogueGuiField.getValue().isBlank();
        }
    }

    /**
     * The starter layout opens in the GUI maker with default dialogue content under the starter
     * selector type and the profile's starter GUI path.
     */
    private void openStarterGuiMaker() {
        commitDocument();
        final boolean opened = DochiRpgMakerClientApi.openGuiMaker(new GuiMakerOpenRequest(
                entityId,
                DialogueDocument.defaults(),
                "cobble_npc:starter_selector",
                document.starterGuiJsonPath(),
                this));
        if (!opened) {
            status = tr("screen.cobble_npc.starter.status.gui_open_failed").getString();
        }
    }

    /**
     * Returns the browser to the root folder and clears the cached list for that picker, so
     * entries from an earlier visit are not shown until the server answers.
     */
    private void openLoad(Modal value) {
        jsonBrowser.move("");
        commitDocument();
        modal = value;
        listRequested = false;
        jsonScroll = 0;
        jsonLabels.reset();
        selectedJson = 0;
        if (value == Modal.PROFILE_LOAD) {
            profileEntries.clear();
        } else {
            guiEntries.clear();
        }
        init();
    }

    /**
     * Asks the server once per picker for its file list; the reply lands in receiveServerJsonList.
     * Profile pickers ask for the starter selector kind, and both GUI pickers ask for "gui".
     */
    private void requestActiveList() {
        if (modal != Modal.PROFILE_LOAD && modal != Modal.DIALOGUE_GUI && modal != Modal.STARTER_GUI) {
            return;
        }
        if (listRequested) {
            return;
        }
        listRequested = true;
        DochiGameEditorNetwork.requestServerJsonList(
                modal == Modal.PROFILE_LOAD ? "cobble_npc:starter_selector" : "gui");
    }

    /**
     * A folder entry is entered instead of loaded. A file is requested from the server and the
     * modal stays open until the reply arrives in receiveServerJsonData, or until a failure reply
     * leaves it open with an error status.
     */
    private void loadSelected() {
        final List<String> entries = filteredJson();
        if (entries.isEmpty()) {
            return;
        }
        final String path = entries.get(clamp(selectedJson, 0, entries.size() - 1));
        if (jsonBrowser.enter(path)) {
            refreshJsonFolder();
            return;
        }
        if (modal == Modal.PROFILE_LOAD) {
            DochiGameEditorNetwork.requestServerJsonLoad("cobble_npc:starter_selector", path);
        } else {
            // GUI loads record which picker asked and which path was chosen, because the reply is
            // handled asynchronously.
            pendingGuiModal = modal;
            pendingGuiPath = path;
            DochiGameEditorNetwork.requestServerJsonLoad("gui", path);
        }
        status = tr("screen.cobble_npc.starter.status.loading", path).getString();
    }

    /**
     * Save-as only opens the name modal. A plain save with no path derives one from the id and
     * renames the id to match. Example: id "Kanto Starters" gives path "kanto_starters.json" and
     * id "kanto_starters".
     */
    private void save(boolean saveAs) {
        commitDocument();
        if (saveAs) {
            modal = Modal.SAVE_AS;
            init();
            return;
        }
        if (currentPath.isBlank()) {
            currentPath = safeName(document.id());
            document = document.withIdentity(profileIdFromPath(currentPath), document.displayName());
        }
        DochiGameEditorNetwork.saveServerJson(
                "cobble_npc:starter_selector", currentPath, StarterSelectorJsonCodec.encode(document));
        status = tr("screen.cobble_npc.starter.status.saving", currentPath).getString();
    }

    /**
     * An invalid name (blank, containing ".." or ":") keeps the modal open with an error status.
     * Otherwise the id is set to the file's leaf name before the profile is encoded and saved.
     */
    private void commitSaveAs() {
        commitDocument();
        final String path = ensureJson(jsonName == null ? "" : jsonName.getValue());
        if (path.isBlank()) {
            status = tr("screen.cobble_npc.starter.status.invalid_name").getString();
            return;
        }
        currentPath = path;
        document = document.withIdentity(profileIdFromPath(path), document.displayName());
        modal = Modal.NONE;
        DochiGameEditorNetwork.saveServerJson(
                "cobble_npc:starter_selector", path, StarterSelectorJsonCodec.encode(document));
        status = tr("screen.cobble_npc.starter.status.saving", path).getString();
        init();
    }

    /**
     * Sends the whole encoded profile to the server as an "apply" action for this NPC; the status
     * reports the request as sent, not as confirmed by the server.
     */
    private void applyToNpc() {
        commitDocument();
        DochiGameEditorNetwork.editorAction(
                "cobble_npc:starter_selector", entityId, "apply",
                StarterSelectorJsonCodec.encode(document));
        status = tr("screen.cobble_npc.starter.status.applied").getString();
    }

    /**
     * Clearing sends an empty JSON object and does not commit, so edits in the open fields stay
     * only in the widgets.
     */
    private void clearNpc() {
        DochiGameEditorNetwork.editorAction(
                "cobble_npc:starter_selector", entityId, "clear", "{}");
        status = tr("screen.cobble_npc.starter.status.cleared").getString();
    }

    /**
     * Copies widget values into the document. Returns early before the first init, when no widgets
     * exist yet. Every section after that only runs when its widgets were built this pass.
     */
    private void commitDocument() {
        if (displayNameField == null) {
            return;
        }
        document = document.withIdentity(document.id(), displayNameField.getValue());
        if (!document.options().isEmpty() && optionIdField != null && optionNameField != null && optionDescriptionField != null) {
            final List<StarterSelectorDocument.StarterOption> options = new ArrayList<>(document.options());
            final int index = clamp(selectedOption, 0, options.size() - 1);
            // The Pokémon, audio and conditions are carried over from the stored option, because
            // the center panel has no fields for them.
            final StarterSelectorDocument.StarterOption previous = options.get(index);
            final StarterSelectorDocument.StarterOption option =
                    new StarterSelectorDocument.StarterOption(optionIdField.getValue(),
                            optionNameField.getValue(), optionDescriptionField.getValue(),
                            previous.pokemon(), previous.selectionAudio(), previous.conditions(), optionDescriptionField.styles());
            // Gives the label list the old and new option so its check state, which was bound to
            // the option list through editChecks, follows the rebuilt option.
            optionLabels.replaceChecked(previous, option);
            options.set(index, option);
            document = document.withOptions(options);
            selectedOption = index;
        }
        if (dialogueGuiField != null && starterGuiField != null && dialogueTextField != null
                && openChoiceField != null && closeChoiceField != null) {
            document.dialogue();
            // The open-choice conditions come from the conditions panel rather than from a field,
            // and the rich text styles are kept beside the text.
            final StarterSelectorDocument.Dialogue dialogue = new StarterSelectorDocument.Dialogue(
                    dialogueGuiField.getValue(),
                    dialogueTextField.getValue(),
                    openChoiceField.getValue(), closeChoiceField.getValue(), openConditions.result(),
                    dialogueTextField.styles());
            document = document.withDialogue(dialogue).withStarterGuiJsonPath(starterGuiField.getValue());
        }
        // Only the visible starter tab's panel holds live data, so only that tab's conditions or
        // audio draft is written back.
        if (!dialogueInspector && starterCategory == 1) {
            final ArrayList<StarterSelectorDocument.StarterOption> options =
                    new ArrayList<>(document.options());
            options.set(selectedOption,
                    options.get(selectedOption).withConditions(cardConditions.result()));
            document = document.withOptions(options);
        }
        if (!dialogueInspector && starterCategory == 2 && audioSoundField != null) {
            syncAudioDraftFields();
            final ArrayList<StarterSelectorDocument.StarterOption> options =
                    new ArrayList<>(document.options());
            options.set(selectedOption, options.get(selectedOption).withSelectionAudio(
                    new StarterSelectorDocument.SelectionAudio(audioCryEnabled, audioCustomEnabled,
                            audioDraftSound, parseFloat(audioDraftVolume, 1.0F),
                            parseFloat(audioDraftPitch, 1.0F))));
            document = document.withOptions(options);
        }
        // The success tag is committed last so it works on the document already updated by the
        // sections above.
        commitSuccessTag();
    }

    /**
     * Keeps at most one tag action up to date: a blank key removes the first "tag" action, and any
     * other key updates it or appends a new one. The action is copied before editing, so extra
     * properties on an existing action are kept.
     */
    private void commitSuccessTag() {
        if (successTagField == null) {
            return;
        }
        final String key = successTagField.getValue().trim();
        final JsonArray actions = document.grantSuccessActions();
        final int tagIndex = firstTagIndex(actions);
        if (key.isBlank()) {
            if (tagIndex >= 0) {
                actions.remove(tagIndex);
            }
        } else {
            // Example: key "chose_starter" with the remove mode gives
            // {"type":"tag","key":"chose_starter","op":"remove"}, plus any other properties the
            // old action had.
            final JsonObject tag = tagIndex >= 0 ? actions.get(tagIndex).getAsJsonObject().deepCopy()
                    : new JsonObject();
            tag.addProperty("type", "tag");
            tag.addProperty("key", key);
            tag.addProperty("op", successTagRemove ? "remove" : "add");
            if (tagIndex >= 0) {
                actions.set(tagIndex, tag);
            } else {
                actions.add(tag);
            }
        }
        document = document.withGrantSuccessActions(actions);
    }

    /**
     * Besides returning the key, this sets successTagRemove from the action's "op"
     * (case-insensitive "remove"; a missing op counts as "add"), so the toggle button and the next
     * commit show the stored mode.
     */
    private String successTagKey() {
        final JsonArray actions = document.grantSuccessActions();
        final int index = firstTagIndex(actions);
        if (index < 0) {
            successTagRemove = false;
            return "";
        }
        final JsonObject action = actions.get(index).getAsJsonObject();
        successTagRemove = "remove".equalsIgnoreCase(StarterSelectorJsonCodec.string(action, "op", "add"));
        return StarterSelectorJsonCodec.string(action, "key", "");
    }

    /**
     * Returns the index of the first object element whose "type" is "tag", or -1; non-object
     * elements are skipped.
     */
    private static int firstTagIndex(JsonArray actions) {
        for (int i = 0; i < actions.size(); i++) {
            final JsonElement element = actions.get(i);
            if (element.isJsonObject() && "tag".equals(
                    StarterSelectorJsonCodec.string(element.getAsJsonObject(), "type", ""))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null value falls back to the defaults. The condition panels are loaded from the new
     * document and check marks are cleared, so state from the previous profile does not carry
     * over.
     */
    private void setDocument(StarterSelectorDocument value) {
        document = value == null ? StarterSelectorDocument.defaults() : value;
        optionLabels.clearChecks();
        openConditions.load(document.dialogue().openChoiceConditions());
        cardConditions.load(document.options().get(clamp(selectedOption, 0, document.options().size() - 1)).conditions());
        selectedOption = clamp(selectedOption, 0, document.options().size() - 1);
        successTagKey();
        preview.clear();
    }

    /**
     * Clamps at read time so a stale index still returns an option.
     */
    private StarterSelectorDocument.StarterOption selectedOption() {
        return document.options().get(clamp(selectedOption, 0, document.options().size() - 1));
    }

    /**
     * Only the two known kinds are accepted. The list is sorted in natural string order, the
     * selection is clamped to the filtered length, and an open modal is rebuilt to show it.
     */
    @Override
    public void receiveServerJsonList(String kind, List<String> entries) {
        final List<String> target;
        if ("cobble_npc:starter_selector".equals(kind)) {
            target = profileEntries;
        } else if ("gui".equals(kind)) {
            target = guiEntries;
        } else {
            return;
        }
        target.clear();
        if (entries != null) {
            target.addAll(entries.stream().sorted(Comparator.naturalOrder()).toList());
        }
        selectedJson = clamp(selectedJson, 0, Math.max(0, filteredJson().size() - 1));
        if (modal != Modal.NONE && modal != Modal.SAVE_AS) {
            init();
        }
    }

    /**
     * A profile reply replaces the whole document and closes the modal; a parse error only updates
     * the status, leaving the current document and modal as they were.
     */
    @Override
    public void receiveServerJsonData(String kind, String path, String json) {
        if ("cobble_npc:starter_selector".equals(kind)) {
            try {
                setDocument(StarterSelectorJsonCodec.parse(json));
                currentPath = path == null ? "" : path;
                modal = Modal.NONE;
                status = tr("screen.cobble_npc.starter.status.loaded", currentPath).getString();
                init();
            } catch (RuntimeException exception) {
                status = tr("screen.cobble_npc.starter.status.invalid_json", exception.getMessage()).getString();
            }
            return;
        }
        if (!"gui".equals(kind)) {
            return;
        }
        // A GUI file must be a JSON object with an "elements" array and a guiType matching the
        // picker: "dialogue" (any case) for the dialogue GUI, exactly
        // "cobble_npc:starter_selector" for the starter GUI. Any failure lands in the catch and
        // leaves the modal open.
        try {
            final JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject()) {
                throw new IllegalArgumentException("GUI JSON root must be an object");
            }
            final JsonObject root = parsed.getAsJsonObject();
            final String guiType = StarterSelectorJsonCodec.string(root, "guiType", "");
            if (!root.has("elements") || !root.get("elements").isJsonArray()) {
                throw new IllegalArgumentException("GUI JSON has no elements");
            }
            if (pendingGuiModal == Modal.DIALOGUE_GUI
                    && !"dialogue".equalsIgnoreCase(guiType)) {
                throw new IllegalArgumentException("selected GUI is not a dialogue layout");
            }
            if (pendingGuiModal == Modal.STARTER_GUI
                    && !"cobble_npc:starter_selector".equals(guiType)) {
                throw new IllegalArgumentException("selected GUI is not a Starter Selector layout");
            }
            // A reply without a path uses the path remembered when the load was requested.
            final String selectedPath = path == null || path.isBlank() ? pendingGuiPath : path;
            if (pendingGuiModal == Modal.DIALOGUE_GUI) {
                // Only the GUI path of the dialogue changes; text, labels, conditions and styles
                // are copied from the current dialogue.
                final StarterSelectorDocument.Dialogue d = document.dialogue();
                document = document.withDialogue(new StarterSelectorDocument.Dialogue(
                        selectedPath, d.text(), d.openChoiceLabel(), d.closeChoiceLabel(),
                        d.openChoiceConditions(), d.textStyles()));
            } else if (pendingGuiModal == Modal.STARTER_GUI) {
                document = document.withStarterGuiJsonPath(selectedPath);
            }
            pendingGuiModal = Modal.NONE;
            pendingGuiPath = "";
            modal = Modal.NONE;
            status = tr("screen.cobble_npc.starter.status.gui_selected", selectedPath).getString();
            init();
        } catch (RuntimeException exception) {
            status = tr("screen.cobble_npc.starter.status.invalid_gui", exception.getMessage()).getString();
        }
    }

    /**
     * Only failures are reported here; successful data comes through receiveServerJsonData.
     */
    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success,
                                             String json, String message) {
        if (("cobble_npc:starter_selector".equals(kind) || "gui".equals(kind)) && !success) {
            status = tr("screen.cobble_npc.starter.status.load_failed", message).getString();
        }
    }

    /**
     * A successful save reply also updates currentPath to the path the server reports.
     */
    @Override
    public void receiveServerJsonSaveResult(long requestId, String kind, String path, boolean success,
                                               String message) {
        if (!"cobble_npc:starter_selector".equals(kind)) {
            return;
        }
        status = success ? tr("screen.cobble_npc.starter.status.saved", path).getString()
                : tr("screen.cobble_npc.starter.status.save_failed", message).getString();
        if (success && path != null) {
            currentPath = path;
        }
    }

    @Override
    public void tick() {
        super.tick();
        preview.tick();
    }

    /**
     * Draws everything in the scaled editor space: the pose is scaled up, and the mouse is mapped
     * into editor coordinates for the same transform. super.render is not called, so widgets are
     * drawn only through the explicit lists in renderEditor.
     */
    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        labelRegions.beginFrame();
        final double scale = renderScale();
        final int mx = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseX, scale));
        final int my = (int) Math.round(AddonEditorViewport.toEditorMouse(mouseY, scale));
        context.pose().pushPose();
        context.pose().scale((float) scale, (float) scale, 1F);
        renderEditor(context, mx, my, delta);
        context.pose().popPose();
    }

    @Override
    public void renderBackground(GuiGraphics context, int mouseX, int mouseY, float delta) {
        DrmEditorUi.backdrop(context, width, height, 0xCC05080D);
    }

    /**
     * Order matters: panels, then base widgets, then text-editing overlays, then the modal raised
     * 900 units on the z axis so it draws above everything, then the choice menu last.
     */
    private void renderEditor(GuiGraphics context, int mouseX, int mouseY, float delta) {
        final int w = editorWidth();
        final int h = editorHeight();
        DrmEditorUi.backdrop(context, w, h, 0xCC05080D);
        DrmEditorUi.mainPanel(context, 6,
                6, w - 12, h - 12, 0xFF0B1016);
        DrmEditorUi.topbarDivider(context, w);
        DrmEditorUi.drawText(context, font, title, 608, 22, 0xFFA7FF70);
        final EditorLayout layout = layout();
        drawResizeBars(context, layout, mouseX, mouseY);
        renderLeftPanel(context, layout);
        renderCenterPanel(context, layout);
        renderRightPanel(context, layout, mouseX, mouseY);
        if (dialogueInspector) {
            DrmLabelFlow.draw(context, font,
                    tr("screen.cobble_npc.starter.editor.open_conditions"),
                    layout.conditionsX() + 12, layout.top() + 14, layout.conditionsWidth() - 24,
                    0xFFA7FF70);
            openConditions.render(context, mouseX, mouseY);
        }
        if (!status.isBlank()) {
            labelRegions.draw(context, font, status, 26, h - 20,
                    w - 52, 14, 0xFFFFD37A);
        }
        renderBaseWidgets(context, mouseX, mouseY, delta);
        textEditing.render(context, mouseX, mouseY, delta, w, h);
        if (modal != Modal.NONE) {
            EditorFlyoutUi.drawBackdrop(context, w, h);
            context.pose().pushPose();
            context.pose().translate(0F, 0F, 900F);
            renderModal(context, mouseX, mouseY, delta);
            context.pose().popPose();
        }
        EditorChoiceMenu.render(this, context);
    }

    private void renderLeftPanel(GuiGraphics context, EditorLayout layout) {
        final int x = layout.leftX() + 14;
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.starter.editor.profile_section"),
                x, layout.top() + 14, 0xFF8DBBFF);
        label(context, x, layout.top() + 30, "screen.cobble_npc.starter.editor.display_name");
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.starter.editor.current_file"),
                x, layout.top() + 66, 0xFFA7FF70);
        labelRegions.draw(context, font, currentPath.isBlank()
                        ? tr("screen.cobble_npc.starter.editor.unsaved").getString() : currentPath,
                x, layout.top() + 82, layout.leftWidth() - 28, 18, 0xFFD8DDE8);
        // Reconfigured every frame so the list bounds follow splitter drags and option edits.
        configureOptionLabels();
        optionLabels.draw(context, font, selectedOption, -10_000, -10_000);
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.starter.editor.options",
                document.options().size(), 32), x, layout.top() + 130, 0xFF91A0B2);
    }

    private void renderCenterPanel(GuiGraphics context, EditorLayout layout) {
        final int x = layout.centerX() + 14;
        final int width = layout.centerWidth() - 28;
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.starter.editor.option_section"),
                x, layout.top() + 14, 0xFF8DBBFF);
        label(context, x, layout.top() + 30, "screen.cobble_npc.starter.editor.option_id");
        label(context, x, layout.top() + 68, "screen.cobble_npc.starter.editor.option_name");
        label(context, x, layout.top() + 106, "screen.cobble_npc.starter.editor.description");
        final int previewTop = layout.top() + 198;
        final int previewBottom = layout.top() + layout.height() - 20;
        DrmEditorUi.horizontalDivider(context, x, previewTop, width);
        DrmEditorUi.horizontalDivider(context, x, previewBottom, width);
        final StarterSelectorDocument.StarterOption option = selectedOption();
        // If the 3D preview cannot draw, the species name is shown centered instead; the species
        // and level caption is drawn in both cases.
        if (!preview.render(context, x + 8, previewTop + 8, x + width - 8,
                previewBottom - 8, option.pokemon())) {
            DrmEditorUi.drawCenteredText(context, font, Component.literal(option.pokemon().species()),
                    x + width / 2, previewTop + 24, 0xFFA7FF70);
        }
        DrmEditorUi.drawText(context, font, Component.translatable("text.cobble_npc.pokemon_level",
                option.pokemon().species(), option.pokemon().level()), x + 8, previewTop + 8, 0xFFFFD37A);
    }

    private void renderRightPanel(GuiGraphics context, EditorLayout layout, int mouseX, int mouseY) {
        final int x = layout.rightX() + 12;
        DrmEditorUi.horizontalDivider(context, x, layout.top() + 28, layout.rightWidth() - 24);
        // The starter inspector draws only the active tab's panel; the conditions panel is drawn
        // with off-screen mouse coordinates.
        if (!dialogueInspector) {
            if (starterCategory == 0) {
                pokemonPanel.render(context);
            } else if (starterCategory == 1) {
                cardConditions.render(context, -10_000, -10_000);
            } else {
                drawSelectionAudio(context, mouseX, mouseY);
            }
            return;
        }
        label(context, x, layout.top() + 34, "screen.cobble_npc.starter.editor.dialogue_gui");
        DrmLabelFlow.draw(context, font,
                tr("screen.cobble_npc.starter.editor.dialogue_gui_blank_help"),
                x, layout.top() + 69, layout.rightWidth() - 24, 0xFFA7FF70);
        label(context, x, layout.top() + 86, "screen.cobble_npc.starter.editor.starter_gui");
        label(context, x, layout.top() + 126, "screen.cobble_npc.starter.editor.dialogue_text");
        label(context, x, layout.top() + 214, "screen.cobble_npc.starter.editor.open_choice");
        label(context, x, layout.top() + 250, "screen.cobble_npc.starter.editor.close_choice");
        label(context, x, layout.top() + 290, "screen.cobble_npc.starter.editor.success_tag");
        drawWrapped(context, tr("screen.cobble_npc.starter.editor.success_tag_help").getString(),
                x, layout.top() + 360, layout.rightWidth() - 24, 0xFF8C98A8, 2);
    }

    /**
     * The file pickers share drawLoad. Modal widgets are drawn after the panel so they sit on top
     * of it.
     */
    private void renderModal(GuiGraphics context, int mouseX, int mouseY, float delta) {
        labelRegions.beginFrame();
        if (modal == Modal.SAVE_AS) {
            drawSaveAs(context);
        } else if (modal == Modal.SELECTION_AUDIO) {
            drawSelectionAudio(context, mouseX, mouseY);
        } else {
            drawLoad(context, mouseX, mouseY);
        }
        renderWidgets(modalWidgets, context, mouseX, mouseY, delta);
    }

    private void drawSelectionAudio(GuiGraphics context, int mouseX, int mouseY) {
        final AudioModalLayout layout = audioModalLayout();
        // The panel frame is drawn only for the modal; the inline tab is drawn inside the right
        // panel's own frame.
        if (modal == Modal.SELECTION_AUDIO) {
            EditorFlyoutUi.drawPanel(context, layout.x(), layout.y(), layout.width(), layout.height());
        }
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.starter.audio.title"),
                layout.x() + 16, layout.y() + 14, 0xFFA7FF70);
        label(context, layout.settingsX(), layout.y() + 104,
                "screen.cobble_npc.starter.audio.sound_id");
        label(context, layout.settingsX(), layout.y() + 146,
                "screen.cobble_npc.starter.audio.volume");
        label(context, layout.settingsX() + 72, layout.y() + 146,
                "screen.cobble_npc.starter.audio.pitch");
        DrmEditorUi.drawText(context, font, tr("screen.cobble_npc.starter.audio.assets"),
                layout.listX(), layout.y() + 28, 0xFF8DBBFF);
        configureAudioLabels();
        audioLabels.draw(context, font, mouseX, mouseY);
        if (filteredSoundIds().isEmpty()) {
            DrmLabelFlow.drawCentered(context, font, tr("screen.cobble_npc.starter.audio.empty"),
                    layout.listX(), layout.listY() + 18, layout.listWidth(), 0xFF8C98A8);
        }
    }

    private void drawLoad(GuiGraphics context, int mouseX, int mouseY) {
        final EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(context, layout.x(), layout.y(), layout.width(), layout.height());
        final String titleKey = modal == Modal.PROFILE_LOAD
                ? "screen.cobble_npc.starter.editor.load_title"
                : modal == Modal.DIALOGUE_GUI
                ? "screen.cobble_npc.starter.editor.dialogue_gui_title"
                : "screen.cobble_npc.starter.editor.starter_gui_title";
        DrmEditorUi.drawText(context, font, tr(titleKey), layout.titleX(), layout.titleY(), 0xFFA7FF70);
        configureJsonLabels();
        jsonLabels.draw(context, font, selectedJson, mouseX, mouseY);
        if (filteredJson().isEmpty()) {
            DrmLabelFlow.drawCentered(context, font, tr("screen.cobble_npc.starter.editor.empty_json"),
                    layout.listX(), layout.listY() + 18, layout.listWidth(), 0xFF8C98A8);
        }
    }

    private void drawSaveAs(GuiGraphics context) {
        DrmSaveAsUi.draw(context, font, editorWidth(), editorHeight(),
                tr("screen.cobble_npc.starter.editor.save_as_title"),
                tr("screen.cobble_npc.starter.editor.profile_path_help"));
    }

    /**
     * Clicks are handled in priority order: the choice menu, then splitters, the active panels,
     * text editing and labels, the option list, and finally the normal widget handling. While a
     * modal is open every click is consumed, so nothing beneath it can react.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (EditorChoiceMenu.click(this, mouseX, mouseY, button)) {
            return true;
        }
        final double mx = mouseX / renderScale();
        final double my = mouseY / renderScale();
        if (modal == Modal.NONE) {
            // The assignment also stores which splitter was hit. The grab offset is measured from
            // that splitter's line, which sits 6 pixels left of the panel it bounds.
            if (button == 0 && (resizePanel = splitterAt(mx, my)) != 0) {
                commitDocument();
                final EditorLayout l = layout();
                resizeGrab = mx - (resizePanel == 1 ? l.centerX() - 6
                        : resizePanel == 2 ? l.rightX() - 6 : l.conditionsX() - 6);
                return true;
            }
            if (dialogueInspector && openConditions.click(mx, my, button)) {
                return true;
            }
            if (!dialogueInspector && starterCategory == 1 && cardConditions.click(mx, my, button)) {
                return true;
            }
            if (!dialogueInspector && starterCategory == 2 && button == 0
                    && clickAudioList(mx, my)) {
                return true;
            }
            if (textEditing.mouseClicked(mx, my, button)
                    || labelRegions.click(mx, my, button)) {
                return true;
            }
            configureOptionLabels();
            if (optionLabels.click(mx, my, button)) {
                return true;
            }
            // A left click on an option label that the list did not handle itself selects that
            // option.
            final int index = optionLabels.at(mx, my);
            if (button == 0 && index >= 0) {
                selectOption(index);
                return true;
            }
            return super.mouseClicked(mx, my, button);
        }
        if (labelRegions.click(mx, my, button)) {
            return true;
        }
        if (modal == Modal.SELECTION_AUDIO && button == 0 && clickAudioList(mx, my)) {
            return true;
        }
        if (modal != Modal.SELECTION_AUDIO && modal != Modal.SAVE_AS) {
            configureJsonLabels();
            if (jsonLabels.click(mx, my, button)) {
                return true;
            }
            final int index = jsonLabels.at(mx, my);
            if (button == 0 && index >= 0) {
                selectJsonEntry(index);
                return true;
            }
        }
        // Modal widgets are clicked directly because the base widgets are also registered with the
        // Screen; the result is ignored since the modal consumes the click anyway.
        clickModalWidgets(mx, my, button);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (EditorChoiceMenu.drag(this, mouseY)) {
            return true;
        }
        // The new width is solved from the splitter position so the line follows the pointer.
        // Example: the first splitter sits at centerX - 6 = left + 30, so left = x - 30. Likewise
        // the second gives rightWidth = (right edge of the details area) - x - 6, and the third
        // gives conditionsWidth = width - 30 - x. Each move rebuilds the layout.
        if (resizePanel != 0 && button == 0) {
            commitDocument();
            final EditorLayout l = layout();
            final int x = (int) (mouseX / renderScale() - resizeGrab);
            if (resizePanel == 1) {
                leftPanelWidth = x - 30;
            } else if (resizePanel == 2) {
                detailsPanelWidth = (dialogueInspector ? l.conditionsX() - 12 : editorWidth() - 24)
                        - x - 6;
            } else {
                conditionsPanelWidth = editorWidth() - 30 - x;
            }
            init();
            return true;
        }
        final double mx = mouseX / renderScale();
        final double my = mouseY / renderScale();
        if (modal == Modal.NONE && dialogueInspector
                && openConditions.drag(mx, my, button)) {
            return true;
        }
        if (modal == Modal.NONE && !dialogueInspector && starterCategory == 1
                && cardConditions.drag(mx, my, button)) {
            return true;
        }
        if (modal == Modal.NONE && !dialogueInspector && starterCategory == 2
                && audioLabels.drag(mx, my, button)) {
            return true;
        }
        if (labelRegions.drag(mx, my, button)) {
            return true;
        }
        if (modal == Modal.SELECTION_AUDIO) {
            if (audioLabels.drag(mx, my, button)) {
                return true;
            }
        } else if (modal != Modal.NONE && modal != Modal.SAVE_AS) {
            if (jsonLabels.drag(mx, my, button)) {
                return true;
            }
        } else if (modal == Modal.NONE
                && (textEditing.mouseDragged(mx, my, button, dx / renderScale(), dy / renderScale())
                || optionLabels.drag(mx, my, button))) {
            return true;
        }
        return super.mouseDragged(mx, my, button,
                dx / renderScale(), dy / renderScale());
    }

    /**
     * Ending a splitter drag takes priority; the release is then offered to every list and panel
     * so none stays stuck in a drag state.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (resizePanel != 0) {
            resizePanel = 0;
            return true;
        }
        if (EditorChoiceMenu.release(this)
                || openConditions.release(button)
                || cardConditions.release(button)) {
            return true;
        }
        if (labelRegions.release(button)
                || audioLabels.release(button)
                || jsonLabels.release(button)
                || optionLabels.release(button)) {
            return true;
        }
        if (modal == Modal.NONE
                && textEditing.mouseReleased(mouseX / renderScale(), mouseY / renderScale(), button)) {
            return true;
        }
        return super.mouseReleased(mouseX / renderScale(), mouseY / renderScale(), button);
    }

    /**
     * While a modal is open the wheel is always consumed, scrolling only the modal's list.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (EditorChoiceMenu.wheel(this, vertical)) {
            return true;
        }
        final double mx = mouseX / renderScale();
        final double my = mouseY / renderScale();
        if (labelRegions.wheel(mx, my, vertical)) {
            return true;
        }
        if (modal == Modal.SELECTION_AUDIO) {
            configureAudioLabels();
            audioLabels.wheel(mx, my, vertical);
            return true;
        }
        if (modal != Modal.NONE) {
            if (modal != Modal.SAVE_AS) {
                configureJsonLabels();
                jsonLabels.wheel(mx, my, vertical);
            }
            return true;
        }
        if (dialogueInspector && openConditions.wheel(mx, my, vertical)) {
            return true;
        }
        if (!dialogueInspector && starterCategory == 1
                && cardConditions.wheel(mx, my, vertical)) {
            return true;
        }
        if (!dialogueInspector && starterCategory == 2 && audioLabels.wheel(mx, my, vertical)) {
            return true;
        }
        if (textEditing.mouseScrolled(mx, my, horizontal, vertical)) {
            return true;
        }
        configureOptionLabels();
        if (optionLabels.wheel(mx, my, vertical)) {
            return true;
        }
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    /**
     * Escape closes an open modal before anything else; in the base editor a focused multi-line
     * box gets keys first so editing keys reach it.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (EditorChoiceMenu.key(this, keyCode)) {
            return true;
        }
        if (modal == Modal.NONE && textEditing.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && modal != Modal.NONE) {
            closeModal();
            return true;
        }
        if (modal == Modal.NONE && getFocused() instanceof MultiLineEditBox box
                && keyCode != GLFW.GLFW_KEY_ESCAPE && box.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (EditorChoiceMenu.character(this)) {
            return true;
        }
        if (modal == Modal.NONE && textEditing.charTyped(chr, modifiers)) {
            return true;
        }
        if (modal == Modal.NONE && getFocused() instanceof MultiLineEditBox box) {
            return box.charTyped(chr, modifiers);
        }
        return super.charTyped(chr, modifiers);
    }

    /**
     * The first modal widget that accepts the click gets focus, and a left click starts a drag so
     * it also receives the drag events.
     */
    private boolean clickModalWidgets(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : modalWidgets) {
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                setFocused(widget);
                if (button == 0) {
                    setDragging(true);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The audio list is reconfigured first so the click is tested against the current filtered
     * list and bounds.
     */
    private boolean clickAudioList(double x, double y) {
        configureAudioLabels();
        return audioLabels.click(x, y, 0);
    }

    /**
     * Picking a sound from the list fills the draft and the sound field, then refreshes the
     * preview button state.
     */
    private void selectAudioSound(String sound) {
        audioDraftSound = sound;
        if (audioSoundField != null) {
            audioSoundField.setValue(sound);
        }
        updateAudioControlState();
    }

    /**
     * Root folder for the file browser: profiles live under "starter_selectors", both GUI pickers
     * under "gui".
     */
    private String jsonRoot() {
        return modal == Modal.PROFILE_LOAD ? "starter_selectors" : "gui";
    }

    private void addJsonPathControls(EditorFlyoutUi.LoadLayout layout) {
        jsonBrowser.controls(font, layout.extensionX(), layout.extensionY(), layout.extensionWidth(),
                jsonRoot(), this::refreshJsonFolder).forEach(this::trackWidget);
    }

    private void refreshJsonFolder() {
        selectedJson = 0;
        jsonLabels.reset();
        init();
    }

    private void selectJsonEntry(int index) {
        final List<String> entries = filteredJson();
        if (index < 0 || index >= entries.size()) {
            return;
        }
        if (jsonBrowser.enter(entries.get(index))) {
            refreshJsonFolder();
        } else {
            selectedJson = index;
        }
    }

    /**
     * Filtering is case-insensitive on the trimmed query; the browser narrows the cached paths to
     * the current folder.
     */
    private List<String> filteredJson() {
        final List<String> source = modal == Modal.PROFILE_LOAD ? profileEntries : guiEntries;
        final String query = jsonSearch == null ? "" : jsonSearch.getValue().trim().toLowerCase(Locale.ROOT);
        return jsonBrowser.entries(source, jsonRoot(), query);
    }

    /**
     * Keeps sound ids allowed by the namespace filter whose lower-cased form contains the query; a
     * blank query keeps all of them.
     */
    private List<String> filteredSoundIds() {
        final String query = audioSearchField == null ? "" : audioSearchField.getValue().trim()
                .toLowerCase(Locale.ROOT);
        return ClientSoundCatalog.availableSoundIds().stream()
                .filter(audioNamespaces::matches)
                .filter(value -> query.isBlank()
                        || value.toLowerCase(Locale.ROOT).contains(query))
                .toList();
    }

    private Component openConditionSummary() {
        final JsonObject group = document.dialogue().openChoiceConditions();
        if (!DialogueConditionGroup.enabled(group)) {
            return tr("screen.cobble_npc.starter.editor.conditions_off");
        }
        final int count = DialogueConditionGroup.conditions(group).size();
        return tr("or".equals(DialogueConditionGroup.mode(group))
                ? "screen.cobble_npc.starter.editor.conditions_or"
                : "screen.cobble_npc.starter.editor.conditions_and", count);
    }

    /**
     * Fields are always 18 pixels high and at least 40 wide; a null value shows as empty text.
     */
    private EditBox field(int x, int y, int width, int maxLength, String value) {
        final EditBox field = DrmEditorUi.textField(font, x, y, Math.max(40, width), 18, Component.empty());
        field.setMaxLength(maxLength);
        field.setValue(value == null ? "" : value);
        return trackWidget(field);
    }

    private Button contentButton(int x, int y, int width, Component label, Button.OnPress action) {
        return trackWidget(DrmEditorUi.contentButton(x, y, width, 20, label, action));
    }

    private Button button(int x, int y, int width, Component label, Button.OnPress action) {
        return trackWidget(DrmEditorUi.button(x, y, width, 20, label, action));
    }

    private Button toolbar(int x, DrmUiSkinRenderer.ToolbarIcon icon, Component label,
                           Button.OnPress action) {
        return trackWidget(DrmEditorUi.toolbarButton(x, 16,
                20, label, icon, action));
    }

    private Button selectionButton(int x, int y, int width, Component label,
                                   BooleanSupplier selected, Button.OnPress action) {
        return trackWidget(DrmEditorUi.selectionButton(x, y, width, 20, label, selected, action));
    }

    private Button switchButton(int x, int y, int width, Component label,
                                BooleanSupplier value, Button.OnPress action) {
        return trackWidget(DrmEditorUi.compactSwitchButton(x, y, width, label, value, action));
    }

    /**
     * Registers the widget with the Screen for input and focus, and in the list that decides how
     * it is drawn and whether a modal disables it.
     */
    private <T extends AbstractWidget> T trackWidget(T widget) {
        addRenderableWidget(widget);
        (addingModalWidgets ? modalWidgets : baseWidgets).add(widget);
        return widget;
    }

    private static void renderWidgets(List<AbstractWidget> widgets, GuiGraphics context,
                                      int mouseX, int mouseY, float delta) {
        for (AbstractWidget widget : widgets) {
            widget.render(context, mouseX, mouseY, delta);
        }
    }

    /**
     * The two rich text widgets are skipped in the loop and drawn through multilineField instead,
     * with their focus state and character limits.
     */
    private void renderBaseWidgets(GuiGraphics context, int mouseX, int mouseY, float delta) {
        for (AbstractWidget widget : baseWidgets) {
            if (widget != optionDescriptionField && widget != dialogueTextField) {
                widget.render(context, mouseX, mouseY, delta);
            }
        }
        if (optionDescriptionField != null) {
            DrmEditorUi.multilineField(context, font, optionDescriptionField,
                    getFocused() == optionDescriptionField, 1024);
        }
        if (dialogueTextField != null) {
            DrmEditorUi.multilineField(context, font, dialogueTextField,
                    getFocused() == dialogueTextField, 2048);
        }
    }

    /**
     * Closing also clears any pending GUI load, so a late reply is no longer tied to a picker, and
     * ends scrollbar drags before the rebuild.
     */
    private void closeModal() {
        if (modal == Modal.SELECTION_AUDIO) {
            stopAudioPreview();
        }
        modal = Modal.NONE;
        pendingGuiModal = Modal.NONE;
        pendingGuiPath = "";
        jsonScrollbarDragging = false;
        audioScrollbarDragging = false;
        init();
    }

    /**
     * Stops preview sounds and drops the 3D preview when the screen goes away, so neither keeps
     * going after it closes.
     */
    @Override
    public void removed() {
        stopAudioPreview();
        preview.clear();
        super.removed();
    }

    private void label(GuiGraphics context, int x, int y, String key) {
        DrmEditorUi.drawText(context, font, tr(key), x, y, 0xFFB8C2D0);
    }

    private void drawWrapped(GuiGraphics context, String value, int x, int y, int width, int color, int maxLines) {
        DrmLabelFlow.draw(context, font, Component.literal(value), x, y, width, color);
    }

    private Component tr(String key, Object... args) {
        return Component.translatable(key, args);
    }

    /**
     * Which overlay is open. PROFILE_LOAD, DIALOGUE_GUI and STARTER_GUI share the file picker,
     * SAVE_AS asks for a path, and SELECTION_AUDIO is the audio flyout.
     */
    private enum Modal {
        NONE,
        PROFILE_LOAD,
        SAVE_AS,
        DIALOGUE_GUI,
        STARTER_GUI,
        SELECTION_AUDIO
    }

    /**
     * Rows that fit below the left panel's header area, at least 1. Example: a layout height of
     * 412 gives (412 - 168) / 24 = 10.
     */
    private int optionVisibleRows(EditorLayout layout) {
        return Math.max(1, (layout.height() - 168) / OPTION_ROW_H);
    }

    /**
     * Splits the editor width into left, center, right and (for the dialogue inspector) conditions
     * panels, with 24-pixel margins and 12-pixel gaps. Example without the inspector at width
     * 1000: left 160, right max(500, 460) = 500, centerX 196, rightX 476, center width 268.
     */
    private EditorLayout layout() {
        final int w = editorWidth();
        final int h = editorHeight();
        int left = leftPanelWidth < 0 ? (w < 1200 ? 160 : 200) : leftPanelWidth;
        left = clamp(left, 140, Math.max(140, w - 760));
        int cw = dialogueInspector ? (conditionsPanelWidth < 0
                ? (w < 1200 ? 310 : 360) : conditionsPanelWidth) : 0;
        // With the inspector at width 1000 the conditions panel is 310 (at least 300), the details
        // panel 252, and the center shrinks to 194 pixels.
        cw = dialogueInspector ? clamp(cw, 300, Math.max(300, w - left - 460)) : 0;
        int rw = detailsPanelWidth < 0 ? (dialogueInspector
                ? (w < 1200 ? 252 : 300)
                : Math.max(500, w - left - 380)) : detailsPanelWidth;
        rw = clamp(rw, dialogueInspector ? 240 : 480, Math.max(dialogueInspector ? 240 : 480, w - left - cw - 260));
        final int cx = 24 + left + 12;
        final int conditionX = w - 24 - cw;
        final int rx = dialogueInspector ? conditionX - 12 - rw : w - 24 - rw;
        return new EditorLayout(24, left, cx, rx - cx - 12, rx, rw,
                64, h - 88, conditionX, cw);
    }

    /**
     * Returns 1, 2 or 3 when the point is within 4 pixels of a splitter line inside the panels'
     * vertical range, else 0; splitter 3 only exists with the dialogue inspector.
     */
    private int splitterAt(double x, double y) {
        final EditorLayout l = layout();
        if (y < l.top() || y > l.top() + l.height()) {
            return 0;
        }
        if (Math.abs(x - (l.centerX() - 6)) <= 4) {
            return 1;
        }
        if (Math.abs(x - (l.rightX() - 6)) <= 4) {
            return 2;
        }
        return dialogueInspector && Math.abs(x - (l.conditionsX() - 6)) <= 4 ? 3 : 0;
    }

    private void drawResizeBars(GuiGraphics g, EditorLayout l, int mx, int my) {
        final int[] positions = dialogueInspector
                ? new int[]{l.centerX() - 6, l.rightX() - 6, l.conditionsX() - 6}
                : new int[]{l.centerX() - 6, l.rightX() - 6};
        for (int i = 0; i < positions.length; i++) {
            EditorResizeBarUi.draw(g, positions[i] - 4, l.top(), 8, l.height(), false,
                    splitterAt(mx, my) == i + 1, resizePanel == i + 1);
        }
    }

    /**
     * Without a modal the audio controls fill the right panel below the category tabs, with a
     * 198-wide settings column and the list to its right. As a modal they get a centered panel of
     * at most 640 by 360. Example: an 800 by 500 editor gives the panel at (80, 70), settings at x
     * 96 and a 372-wide list at x 332.
     */
    private AudioModalLayout audioModalLayout() {
        if (modal == Modal.NONE) {
            final EditorLayout l = layout();
            final int x = l.rightX();
            final int y = l.top() + 62;
            final int w = l.rightWidth();
            final int h = l.height() - 62;
            final int sx = x + 12;
            final int lx = sx + 210;
            return new AudioModalLayout(x, y, w, h, sx, 198, lx, x + w - 12 - lx,
                    y + 40, y + 68, h - 80, y + h - 24);
        }

        final int width = Math.min(640, editorWidth() - 80);
        final int height = Math.min(360, editorHeight() - 100);
        final int x = (editorWidth() - width) / 2;
        final int y = (editorHeight() - height) / 2;
        final int settingsX = x + 16;
        final int settingsWidth = 220;
        final int listX = settingsX + settingsWidth + 16;
        final int listWidth = x + width - 16 - listX;
        return new AudioModalLayout(x, y, width, height, settingsX, settingsWidth,
                listX, listWidth, y + 40, y + 68, height - 112, y + height - 30);
    }

    /**
     * Turns backslashes into slashes and strips leading slashes. Names that are blank or contain
     * ".." or ":" give "". Otherwise ".json" is added unless it is already there in any case.
     * Example: "\\folder\\Mine" becomes "folder/Mine.json".
     */
    private static String ensureJson(String path) {
        final String clean = (path == null ? "" : path.trim().replace('\\', '/'))
                .replaceAll("^/+", "");
        return clean.contains("..") || clean.isBlank() || clean.contains(":") ? ""
                : clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean : clean + ".json";
    }

    /**
     * Lower-cases the value and turns every character outside a-z, 0-9, "_" and "-" into "_".
     * Example: "My Starter" becomes "my_starter.json". A null or empty value becomes
     * "starter_selector.json".
     */
    private static String safeName(String value) {
        final String safe = (value == null ? "starter_selector" : value.toLowerCase(Locale.ROOT))
                .replaceAll("[^a-z0-9_-]", "_");
        return (safe.isBlank() ? "starter_selector" : safe) + ".json";
    }

    /**
     * Takes the last path segment without its ".json" ending. Example: "kanto/my_starter.json"
     * gives "my_starter"; a blank leaf falls back to "starter_selector".
     */
    private static String profileIdFromPath(String path) {
        final String clean = path == null ? "" : path.trim().replace('\\', '/');
        final int slash = clean.lastIndexOf('/');
        String leaf = slash < 0 ? clean : clean.substring(slash + 1);
        if (leaf.toLowerCase(Locale.ROOT).endsWith(".json")) {
            leaf = leaf.substring(0, leaf.length() - 5);
        }
        return leaf.isBlank() ? "starter_selector" : leaf;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Text that does not parse, including blank or null text, gives the fallback instead of an
     * exception.
     */
    private static float parseFloat(String value, float fallback) {
        try {
            return Float.parseFloat(value == null ? "" : value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Formats a float for an edit field without a trailing ".0": 1.0 shows as "1" and 0.5 as
     * "0.5". NaN and infinities show as "1.0".
     */
    private static String trim(float value) {
        if (!Float.isFinite(value)) {
            return "1.0";
        }
        final String text = Float.toString(value);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }

    /**
     * Scale and editor size come from AddonEditorViewport based on the window size; the editor
     * size is the window size expressed in scaled units.
     */
    private double renderScale() {
        return AddonEditorViewport.renderScale(width, height);
    }

    private int editorWidth() {
        return AddonEditorViewport.editorWidth(width, renderScale());
    }

    private int editorHeight() {
        return AddonEditorViewport.editorHeight(height, renderScale());
    }

    /**
     * Panel geometry in editor coordinates; conditionsX and conditionsWidth only matter with the
     * dialogue inspector, where the width is otherwise 0.
     */
    private record EditorLayout(int leftX, int leftWidth, int centerX, int centerWidth,
                                int rightX, int rightWidth, int top, int height,
                                int conditionsX, int conditionsWidth) {
    }

    /**
     * Geometry for the audio controls: the settings column on the left, the sound list on the
     * right, the search row, the list top and height, and the footer row for apply and cancel.
     */
    private record AudioModalLayout(int x, int y, int width, int height,
                                    int settingsX, int settingsWidth,
                                    int listX, int listWidth, int searchY,
                                    int listY, int listHeight, int footerY) {
        private int visibleRows() {
            return Math.max(1, listHeight / SOUND_ROW_H);
        }
    }
}
