package net.pelrevel.cobblenpc.client;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.BattlePresentationEditorSelection;
import net.pelrevel.cobblenpc.BattlePresentationTimelineGeometry;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.client.DochiGameEditorClient;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;

/**
 * Editor screen for battle presentations. Every change of mode, overlay or selection rebuilds all
 * widgets through init(), so any state that must survive a rebuild is kept in fields, not in
 * widgets.
 */
final class BattlePresentationEditorScreen extends Screen implements ServerJsonClientReceiver {
    private final int previewTargetEntityId;
    private final List<BattlePresentationData.Element> elements = new ArrayList<>();
    private final BattlePresentationEditorSelection elementSelection = new BattlePresentationEditorSelection();
    private BattlePresentationData data;
    private boolean playing;
    private boolean loadOpen;
    private boolean saveAsOpen;
    private boolean imagePickerOpen;
    private boolean textStyleOpen;
    private boolean tutorialOpen;
    private int tutorialPage;
    private boolean listRequested;
    private final CobbleCatalogFolder jsonBrowser = new CobbleCatalogFolder();
    private final List<PresentationHover> presentationHovers = new ArrayList<>();
    private final DrmLabelList layerRows = new DrmLabelList();
    private String currentPath = "";
    private String status = "";
    private final TrainerColorPicker backgroundColorPicker = new TrainerColorPicker(true);
    private InspectorMode inspectorMode = InspectorMode.ELEMENT;
    private final EditorHoverTextController partyHover = new EditorHoverTextController();
    private boolean effectPickerOpen;
    /**
     * The flag is cleared before addElement so any rebuild it triggers shows the editor, not the
     * picker.
     */
    private final BattlePresentationEffectPicker effectPicker = new BattlePresentationEffectPicker(EFFECT_TYPES,
            type -> {
                effectPickerOpen = false;
                addElement(type);
            });
    /**
     * Widgets disabled behind the load or save overlay. The list is rebuilt on every init().
     */
    private final List<AbstractWidget> loadBackdropWidgets = new ArrayList<>();

    private enum ScrollDragTarget {
        NONE,
        LAYERS,
        TIMELINE,
        LOAD,
        IMAGE
    }

    private enum InspectorMode {
        ELEMENT("element"),
        ACTORS("actors"),
        BACKGROUND("background"),
        REGION("region"),
        PARTICLES("particles"),
        AUDIO("audio");

        final String key;

        InspectorMode(String key) {
            this.key = key;
        }
    }

    private enum ActorTarget {
        PLAYER("player"),
        OPPONENT("opponent");

        final String key;

        ActorTarget(String key) {
            this.key = key;
        }
    }

    private record Layout(int toolsX, int toolsW, int stageX, int stageW, int stageH,
                          int inspectorX, int inspectorW, int timelineY, int timelineH) {}
    private record Modal(int x, int y, int width, int height) {}

    /**
     * Only y is mutable, so labels can be moved vertically after they are created. The key, x and
     * width stay fixed.
     */
    private static final class InspectorLabel {
        final String key;
        final int x;
        final int width;
        int y;

        InspectorLabel(String key, int x, int y, int width) {
            this.key = key;
            this.x = x;
            this.y = y;
            this.width = width;
        }

        String key() {
            return key;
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
    }

    private static final class InspectorHeader {
        final String key;
        final int x;
        final int width;
        int y;

        InspectorHeader(String key, int x, int y, int width) {
            this.key = key;
            this.x = x;
            this.y = y;
            this.width = width;
        }

        String key() {
            return key;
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
    }
    private EditBox zField;
    private final EditorTextStyleController textEditing = new EditorTextStyleController(this);
    private EditorRichTextWidget textField;
    private EditBox textureField;
    private EditBox imageOpacityField;
    private EditBox fontSizeField;
    private EditBox cropXField;
    private EditBox cropYField;
    private EditBox cropWField;
    private EditBox cropHField;
    private EditBox colorField;
    private EditBox startField;
    private EditBox endField;
    private EditBox fadeInField;
    private EditBox fadeOutField;
    private EditBox backgroundColorField;
    private EditBox backgroundOpacityField;
    private EditBox backgroundFadeInField;
    private EditBox backgroundFadeOutField;
    /**
     * Six corner boxes. regionCornerDraft keeps the text of each box at the same index across
     * rebuilds.
     */
    private final EditBox[] regionCorners = new EditBox[6];
    private final String[] regionCornerDraft = {"", "", "", "", "", ""};
    private boolean draggingRegion;
    private int regionDragButton;
    private boolean regionDragPan;
    private final EditBox[] regionView = new EditBox[6];
    private EditBox backgroundImageField;
    private EditBox backgroundImageOpacityField;
    private EditBox backgroundCropXField;
    private EditBox backgroundCropYField;
    private EditBox backgroundCropWField;
    private EditBox backgroundCropHField;
    private EditBox fromXField;
    private EditBox fromYField;
    private EditBox toXField;
    private EditBox toYField;
    private EditBox fromScaleField;
    private EditBox toScaleField;
    private EditBox fromRotationField;
    private EditBox toRotationField;
    private EditBox actorXField;
    private EditBox actorYField;
    private EditBox actorScaleField;
    private EditBox actorYawField;
    private EditBox actorPitchField;
    private EditBox actorRollField;
    private EditBox actorZField;
    private EditBox posePitchField;
    private EditBox poseYawField;
    private EditBox poseRollField;
    private EditBox geckoClipField;
    private EditBox geckoStartField;
    private EditBox geckoSpeedField;
    private EditBox pokemonStartField;
    private EditBox pokemonSpeedField;
    private EditBox introSoundField;
    private EditBox introVolumeField;
    private EditBox introPitchField;
    private EditBox introStartField;
    private EditBox battleSoundField;
    private EditBox battleVolumeField;
    private EditBox battlePitchField;
    private EditBox imageSearchField;
    private final List<InspectorLabel> inspectorLabels = new ArrayList<>();
    private final List<InspectorHeader> inspectorHeaders = new ArrayList<>();
    private SoundInstance previewSound;
    private boolean timelineIntroPlayed;
    /**
     * -1 means no layer drag is in progress. The same applies to dragLayerDrop and rangeDragIndex.
     */
    private int dragLayerSource = -1;
    private int dragLayerDrop = -1;
    private boolean draggingCanvas;
    private boolean resizingCanvas;
    private boolean rotatingCanvas;
    private BattlePresentationRenderer.ElementGeometry resizeGeometry;
    private BattlePresentationRenderer.ElementGeometry rotationGeometry;
    private int resizeStartWidth;
    private int resizeStartHeight;
    private float rotationStartFrom;
    private float rotationStartTo;
    private float rotationPointerStart;
    private ActorTarget draggingActor;
    private ActorTarget resizingActor;
    private BattlePresentationRenderer.ActorBounds actorResizeBounds;
    private float actorResizeStartScale;
    private double actorResizeStartY;
    private boolean draggingPlayhead;
    private BattlePresentationTimelineGeometry.RangeHandle rangeDrag = BattlePresentationTimelineGeometry.RangeHandle.NONE;
    private int rangeDragIndex = -1;
    private boolean resumeAfterScrub;
    private float scrubTick;
    private ScrollDragTarget scrollDragTarget = ScrollDragTarget.NONE;
    private int scrollGrabOffset;
    private float dragStageX;
    private float dragStageY;
    private float actorDragOffsetX;
    private float actorDragOffsetY;
    private int textSelectionAnchor;
    private int textSelectionCursor;
    private boolean draggingTextSelection;
    private boolean draggingTextPalette;
    private final BattlePresentationPreviewPokemon previewPokemon =
            new BattlePresentationPreviewPokemon();

    /**
     * A null or unknown mode falls through to the custom default with no load or tutorial overlay
     * open. The mode is trimmed and lowercased, so "Load_Existing " behaves like "load_existing".
     */
    BattlePresentationEditorScreen(int previewTargetEntityId, String sourceMode) {
        super(Component.translatable("screen.cobble_npc.presentation.title"));
        this.previewTargetEntityId = previewTargetEntityId;
        String mode = sourceMode == null ? "" : sourceMode.trim().toLowerCase(Locale.ROOT);
        data = "use_default".equals(mode)
                ? BattlePresentationData.trainerDefault()
                : BattlePresentationData.customDefault();
        // "create_during" starts from the custom default, not the trainer default, because only
        // "use_default" picks the trainer one.
        if ("create_during".equals(mode)) data = data.withType("during_battle");
        elements.addAll(data.elements());
        // The first element is selected, with the list size given so the selection can be checked
        // against it.
        elementSelection.select(0, elements.size());
        loadOpen = "load_existing".equals(mode);
        tutorialOpen = "create_new".equals(mode);
    }

    @Override
    protected void init() {
        presentationHovers.clear();
        partyHover.clearRegions();
        textEditing.reset();
        clearWidgets();
        backgroundColorPicker.bind(this, renderable -> addRenderableWidget(renderable));
        clearFields();
        // The overlays are exclusive and checked in this order. The first open one builds only its
        // own controls and returns, so the rest of the editor is never built while it shows.
        if (effectPickerOpen) {
            addEffectPickerOverlay();
            return;
        }
        if (tutorialOpen) {
            addTutorialControls();
            return;
        }
        if (textStyleOpen) {
            addTextStyleOverlay();
            return;
        }
        if (imagePickerOpen) {
            addImagePickerOverlay();
            return;
        }
        addTopbar();
        addTools();
        addInspector();
        addTimelineControls();
        configureLayerRows();
        layerRows.bind(this, renderable -> addRenderableWidget(renderable),
                tr("screen.cobble_npc.presentation.layers"), index -> {
                    // Pending field edits are written back before the rebuild, because init()
                    // replaces every text box.
                    syncFields();
                    inspectorMode = InspectorMode.ELEMENT;
                    selectElement(index, true);
                    init();
                });
        measureTimeline(layout());
        capturePresentationForms();
        loadBackdropWidgets.clear();
        // Runs after all editor widgets are added but before the overlay's own, so the loop below
        // disables only the backdrop and the overlay controls stay usable.
        if (loadOpen || saveAsOpen) {
            // Disable the editor behind the modal overlay
            for (GuiEventListener child : children()) {
                if (child instanceof AbstractWidget widget) {
                    loadBackdropWidgets.add(widget);
                    widget.active = false;
                }
            }
            if (loadOpen) {
                addLoadOverlay();
                requestList();
            }
            else addSaveOverlay();
            // Clears focus so keys typed while the modal is open cannot reach a disabled backdrop
            // field.
            setFocused(null);
        }
    }

    private void addTopbar() {
        DrmEditorUi.addNavigation(this, this::addToolbarButton, this::syncFields);
        addToolbarButton(68, DrmUiSkinRenderer.ToolbarIcon.EDITORS, tr("screen.cobble_npc.trainer.editors"),
                button -> {
                    // Edits are synced and audio is stopped before leaving, so no preview sound
                    // keeps playing after the screen is gone.
                    syncFields(); stopAudioPreview();
                    // A non-negative id means the editor was opened for an NPC. Any negative id
                    // returns to the local editor selection instead.
                    if (previewTargetEntityId >= 0) {
                        onClose();
                        DochiGameEditorClient.returnToNpcApplyScreen(previewTargetEntityId);
                    } else DochiGameEditorClient.returnToLocalEditorSelectScreen();
                });
        addToolbarButton(94, DrmUiSkinRenderer.ToolbarIcon.CREATE_NEW,
                tr("screen.cobble_npc.trainer.create_new"), button -> {
                    // No syncFields here, because the data is replaced. currentPath is cleared so
                    // the new presentation is not tied to the previously loaded path.
                    setData(BattlePresentationData.customDefault());
                    currentPath = "";
                    status = "";
                    tutorialPage = 0;
                    tutorialOpen = true;
                    init();
                });
        addToolbarButton(120, DrmUiSkinRenderer.ToolbarIcon.LOAD, tr("screen.cobble_npc.trainer.load"), button -> {
            syncFields();
            // Cleared so the list counts as not yet requested when the load overlay reopens at the
            // root folder.
            listRequested = false;
            jsonBrowser.move("");
            loadOpen = true;
            init();
        });
        addToolbarButton(146, DrmUiSkinRenderer.ToolbarIcon.SAVE, tr("screen.cobble_npc.trainer.save"),
                button -> save(false));
        addToolbarButton(172, DrmUiSkinRenderer.ToolbarIcon.SAVE_AS, tr("screen.cobble_npc.trainer.save_as"),
                button -> save(true));
        // Reset replaces the data but keeps currentPath and status, unlike Create New.
        addToolbarButton(198, DrmUiSkinRenderer.ToolbarIcon.RESET, tr("screen.cobble_npc.trainer.reset"), button -> {
            setData(BattlePresentationData.trainerDefault()); init();
        });
        addToolbarButton(228, DrmUiSkinRenderer.ToolbarIcon.HELP,
                tr("screen.cobble_npc.presentation.tutorial.help"), button -> {
                    // Playback and audio stop before the tutorial covers the editor.
                    syncFields(); stopAudioPreview(); playing = false;
                    tutorialPage = 0; tutorialOpen = true; init();
                });
    }

    private void addTutorialControls() {
        BattlePresentationTutorialOverlay.Geometry geometry =
                BattlePresentationTutorialOverlay.geometry(editorWidth(), editorHeight());
        Button previous = addButton(geometry.contentX(), geometry.buttonY(), 84,
                tr("screen.cobble_npc.presentation.tutorial.previous"), button -> {
                    // Clamped at page 0, and the button is also disabled there.
                    tutorialPage = Math.max(0, tutorialPage - 1);
                    init();
                });
        previous.active = tutorialPage > 0;
        // On the last page the button reads "done". With 5 pages, page index 4 closes the tutorial
        // instead of advancing.
        Component nextLabel = tr(tutorialPage + 1 >= BattlePresentationTutorialOverlay.pageCount()
                ? "screen.cobble_npc.presentation.tutorial.done"
                : "screen.cobble_npc.presentation.tutorial.next");
        addButton(geometry.contentX() + 92, geometry.buttonY(), 84, nextLabel, button -> {
            if (tutorialPage + 1 >= BattlePresentationTutorialOverlay.pageCount())
                tutorialOpen = false;
            else tutorialPage++;
            init();
        });
        addButton(geometry.x() + geometry.width() - 100, geometry.buttonY(), 76,
                tr("screen.cobble_npc.presentation.tutorial.close"), button -> {
                    tutorialOpen = false; init();
                });
    }

    private void addTextStyleOverlay() {
        Modal modal = modal();
        addButton(modal.x() + 16, modal.y() + modal.height() - 30, 88,
                tr("screen.cobble_npc.presentation.text_style.clear"), button -> {
                    // Clears only the style runs of the selected element. The overlay stays open
                    // because no init() follows.
                    if (hasElementSelection())
                        replaceSelected(withTextStyles(selected(), List.of()));
                });
        addButton(modal.x() + modal.width() - 88, modal.y() + modal.height() - 30, 72,
                tr("screen.cobble_npc.presentation.text_style.done"), button -> {
                    textStyleOpen = false; init();
                });
    }

    private void addTools() {
        Layout layout = layout();
        int x = layout.toolsX() + 10, width = layout.toolsW() - 20;
        // One mode button per InspectorMode, 24 px apart from y 80. Six modes end at y 200, above
        // the add buttons that start at 244.
        for (int i = 0; i < InspectorMode.values().length; i++) {
            InspectorMode mode = InspectorMode.values()[i];
            addRenderableWidget(DrmEditorUi.selectionButton(x, 80 + i * 24, width, 20,
                    modeText(mode), () -> inspectorMode == mode, button -> {
                        syncFields(); inspectorMode = mode; init();
                    }));
        }
        // The add and remove buttons exist only in element mode.
        if (inspectorMode != InspectorMode.ELEMENT) return;
        addContentButton(x, 244, width, tr("screen.cobble_npc.presentation.add_label"),
                button -> addElement("label"));
        addContentButton(x, 268, width, tr("screen.cobble_npc.presentation.add_texture"),
                button -> addElement("texture"));
        addContentButton(x, 292, width, tr("screen.cobble_npc.presentation.add_color"),
                button -> addElement("color"));
        addContentButton(x, 316, width, tr("screen.cobble_npc.presentation.add_effect"),
                button -> {
                    syncFields();
                    // The capacity check runs before the picker opens, so a full list never shows
                    // it.
                    if (!canAddElement()) return;
                    effectPicker.reset();
                    effectPickerOpen = true;
                    init();
                });
        Button remove = addContentButton(x, 340, width,
                tr("screen.cobble_npc.presentation.remove"), button -> removeElement());
        // Remove is disabled when no element is selected.
        remove.active = hasElementSelection();
    }
}
