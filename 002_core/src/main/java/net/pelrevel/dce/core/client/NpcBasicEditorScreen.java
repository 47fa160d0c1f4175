/*
 * Client-side editor screen for one NPC's basic settings, kept as a JSON draft in `data`. The
 * first `init` call sends a single data request. `receiveNpcBasicData` parses the reply,
 * normalizes the display and model sections, records the saved snapshot and rebuilds. Each `init`
 * discards every widget and rebuilds the top bar, the category buttons and the active category's
 * form from `data`, then hands all of them to `captionFlow` for layout. Widget callbacks call
 * `syncFields` first so typed text reaches `data`, change the draft, then call `init` again.
 * `save` sends the whole draft, while overlays are plain boolean flags that the input and render
 * methods check in one fixed order.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.EditorFieldSyncState;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.NpcActorClientRegistry;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.client.npcmodel.GeckoLibCompat;
import net.pelrevel.dce.core.client.npcmodel.NpcAnimationClientRuntime;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.npcmodel.NpcAnimationBinding;
import net.pelrevel.dce.core.npcmodel.NpcBundledModelCatalog;
import net.pelrevel.dce.core.npcmodel.NpcModelAssetStore;
import net.pelrevel.dce.core.npcmodel.NpcModelDisplayPolicy;
import net.pelrevel.dce.core.npcmodel.NpcModelNetwork;
import com.google.gson.JsonArray;
import java.util.Locale;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;
import net.minecraft.client.Minecraft;
import java.util.LinkedHashSet;
import net.minecraft.resources.ResourceLocation;
import java.util.Comparator;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.minecraft.client.gui.components.AbstractWidget;
import java.lang.reflect.Method;
import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import noppes.npcs.client.EntityUtil;
import noppes.npcs.client.gui.custom.components.CustomGuiEntityDisplay;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Objects;
import net.minecraft.client.resources.DefaultPlayerSkin;
import org.lwjgl.glfw.GLFW;
import java.util.HashMap;
import net.pelrevel.dce.core.DochiItemStackCompat;
import net.pelrevel.dce.core.DochiRegistryUtil;
import net.pelrevel.dce.core.layout.EditorViewport;
import net.minecraft.world.item.Item;
import net.minecraft.util.FormattedCharSequence;

/**
 * The screen owns the draft, the undo history and all overlay state. Edit boxes, styled buttons,
 * disabled placeholders and help steps are per-build lists that `init` clears and refills every
 * time, so nothing added by a builder survives the next rebuild.
 */
@Environment(EnvType.CLIENT)
final class NpcBasicEditorScreen extends DochiEditorScreen {
    /**
     * Set by every button made through `addRoleButton` just before its action runs.
     * `openChoiceFlyout` and `openFlyout` then anchor an inline dropdown to it instead of opening
     * the centred flyout. Once any role button has been pressed, every later non-searchable list
     * opens as a dropdown.
     */
    private Button choiceAnchor;
    /**
     * Role and selected state for each role button, looked up by `drawStyledButtons` to choose how
     * the button is painted.
     */
    private final EditorFormStyle.Roles<Button> basicRoles = new EditorFormStyle.Roles<>();
    /**
     * Checked global-faction rows, compared by object identity rather than by JSON equality. Two
     * rows with identical content are tracked separately. A row replaced by a freshly parsed
     * object, for example after an undo restore, no longer counts as checked.
     */
    private final Set<JsonElement> checkedGlobalFactions = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * One pretty-printing Gson serves both the save payload and the change snapshots.
     * Unsaved-change and undo comparisons therefore compare this exact formatted text.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Array order is the tab index used by the builder dispatch in init. Index 4 and
     * anything above it builds the Model widgets.
     */
    private static final String[] TABS = {"Display", "Faction", "Combat & AI", "Inventory", "Model"};
    /**
     * Starting value for the last measured preview scale, before any preview has been drawn.
     */
    private static final int DEFAULT_PREVIEW_SIZE = 80;
    /**
     * A preview failure with the same signature is logged at most once per 5000 ms, so a failure
     * that repeats every frame does not flood the log.
     */
    private static final long PREVIEW_FAILURE_LOG_INTERVAL_MILLIS = 5000L;
    /**
     * Z offset that lifts the foreground hitbox overlay above the entity that was just drawn.
     */
    private static final double HITBOX_PREVIEW_LAYER_Z = 500.0;
    /**
     * Layout flow that receives every widget, placeholder and caption in `buildCaptionFlow`. It
     * may move and clip them, and reports new bounds back through callbacks.
     */
    private final EditorOwnerFormFlow captionFlow = new EditorOwnerFormFlow();
    /**
     * With `lastPreviewDraft`, this records which entity and which draft object the preview caches
     * belong to. A change in either one clears the caches in `preparePreviewUpdates`.
     */
    private LivingEntity lastPreviewTarget;
    private JsonObject lastPreviewDraft;
    /**
     * Per reflected target object, the last value pushed through each setter or field. This lets
     * the preview avoid calling the same setter every frame.
     */
    private final IdentityHashMap<Object, Map<String, Object>> appliedPreviewValues = new IdentityHashMap<>();
    /**
     * Copy of the inventory JSON last pushed onto the preview entity's equipment. It is compared
     * against the live inventory section to skip identical updates.
     */
    private JsonElement appliedPreviewEquipment;
    /**
     * Deep copy of the model-renderer JSON that `parsedPreviewModel` was built from. It is used to
     * notice when the model must be re-parsed.
     */
    private JsonElement measuredPreviewModel;
    private boolean previewEquipmentApplied;
    /**
     * Stacks this screen last placed in each equipment slot. Used to notice when the entity's
     * equipment was changed by something else.
     */
    private final Map<EquipmentSlot, ItemStack> previewEquipmentStacks = new EnumMap<>(EquipmentSlot.class);
    private NpcModelSettings parsedPreviewModel;
    /**
     * Labels drawn this frame. The group is reset with `beginFrame` before the main pass, before
     * the overlays and before the help tour.
     */
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    /**
     * Caption positions recorded in the layout pass, keyed by `captionKey` ("x:y:text"). They are
     * read back when drawing so captions follow the flow's layout.
     */
    private final Map<String, BasicCaption> captionGeometry = new LinkedHashMap<>();
    /**
     * Colour swatch rectangles recorded in the layout pass, keyed by "x:y".
     */
    private final Map<String, EditorOwnerFormFlow.Rect> swatchGeometry = new LinkedHashMap<>();
    /**
     * True only while `buildCaptionFlow` runs `drawLabels` as a layout pass. During that pass the
     * drawing helpers record geometry and draw nothing.
     */
    private boolean collectingCaptions;
    private final EditorLabelList completeFlyoutRows = new EditorLabelList();
    private final EditorLabelList completeGlobalRows = new EditorLabelList();
    private final NpcLabelRows completeDropRows = new NpcLabelRows();
    private final NpcLabelRows completeDeathRows = new NpcLabelRows();
    /**
     * Search field of the current flyout. `ensureCompleteSearch` makes a new one whenever
     * `completeSearchOwner` is not the open flyout object.
     */
    private EditBox completeSearchBox;
    private Flyout completeSearchOwner;

    /**
     * A negative id means the screen has no NPC target. Clone, Delete and Apply UI are then left
     * out and an Editors button is added.
     */
    private final int entityId;
    /**
     * Dialogue document passed on to the editor selector screen.
     */
    private final DialogueDocument document;
    /**
     * Screen to return to on close. When it is null, closing releases the editor for this entity
     * and leaves to no screen.
     */
    private final Screen returnScreen;
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
	private final List<DisabledControl> disabledControls = new ArrayList<>();
	/**
	 * Maps a field key to its edit box. Most keys are dotted paths into `data`, and
	 * `globalFaction.*` keys address the selected faction. Insertion order is the order in which
	 * `syncFields` writes and Tab moves focus.
	 */
	private final Map<String, EditBox> boxes = new LinkedHashMap<>();
        /**
         * Remembers the text each box started with so that `syncFields` can decide which boxes to
         * write back.
         */
        private final EditorFieldSyncState fieldSyncState = new EditorFieldSyncState();
    /**
     * The NPC draft. It is null until the server data arrives and again after a parse failure, and
     * most helpers treat null as "nothing loaded".
     */
    private JsonObject data;
    /**
     * Item stack JSON held at the cursor on the Inventory tab or in the drop table, or null when
     * nothing is carried.
     */
    private JsonObject carriedStack;
    private Flyout flyout;
    /**
     * Scroll and search state of the centred flyout. `openFlyout` resets all of it when a flyout
     * opens.
     */
    private int flyoutScroll;
    private String flyoutSearch = "";
    private boolean flyoutSearchFocused;
    private boolean flyoutScrollbarDragging;
    private int flyoutScrollbarGrabOffsetY;
    /**
     * Steps of the help tour, rebuilt on every `init`. -1 in `activeHelpStep` means the tour is
     * closed.
     */
    private final List<TourStep> helpSteps = new ArrayList<>();
    private int activeHelpStep = -1;
    /**
     * Next and Close button rectangles. `renderHelpTour` computes them and `handleHelpTourClick`
     * reads them, so a click hits the positions from the last frame drawn.
     */
    private int helpNextX;
    private int helpNextY;
    private int helpNextW;
    private int helpSkipX;
    private int helpSkipY;
    private int helpSkipW;
    /**
     * Index into `TABS` of the category being edited.
     */
    private int tab;
    /**
     * Ensures the data request is sent once per screen instance even though `init` runs many
     * times.
     */
    private boolean requested;
    private boolean dropTableOpen;
    private int dropTableScroll;
    private boolean dropTableScrollbarDragging;
    private int dropTableScrollbarGrabOffsetY;
    private boolean colorPickerOpen;
    /**
     * Drop row whose chance field receives typed characters, or -1 for none.
     */
    private int dropEditingIndex = -1;
    private boolean deathRulesOpen;
    private int deathRulesScroll;
    private boolean deathRulesScrollbarDragging;
    private int deathRulesScrollbarGrabOffsetY;
    /**
     * Death rule whose points field receives typed characters, or -1 for none.
     */
    private int deathRuleEditingIndex = -1;
    /**
     * 0 shows the NPC's own faction form, 1 shows the global faction list.
     */
    private int factionSubTab;
    /**
     * Position within the visible (not delete-flagged) global factions, not an index into the raw
     * array.
     */
    private int globalFactionIndex;
    /**
     * Scroll offset of the Combat & AI form, in editor pixels.
     */
    private int combatAiScroll;
    private boolean combatAiScrollbarDragging;
    private int combatAiScrollbarGrabOffsetY;
    /**
     * Unsaved-changes prompt flag. `returnToApplyUiPending` records whether leaving should go back
     * to the Apply UI screen instead of closing.
     */
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    /**
     * Set once the screen is closing for good, so a repeated leave request does not prompt again.
     */
    private boolean forceClosing;
    /**
     * Draft snapshot from the last load. Any difference from it counts as an unsaved change.
     */
    private String savedSnapshot = "";
    /**
     * Undo and redo history of draft snapshots, created with a capacity argument of 80.
     */
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    /**
     * True while an undo snapshot is being applied, so the `init` it triggers does not record the
     * restored state as a new edit.
     */
    private boolean restoringUndoSnapshot;
    /**
     * Follow mode makes the preview face the mouse. Dragging inside the preview turns follow mode
     * off and uses `previewYaw` and `previewPitch` instead.
     */
    private boolean previewFollowCursor = true;
    /**
     * Whether the hitbox diagram is drawn over the entity (true) or behind it.
     */
    private boolean previewHitboxForeground = true;
    private boolean previewOrbitDragging;
    private float previewYaw;
    private float previewPitch;
    /**
     * Pixel scale and ground line of the last main preview drawn. `mainHitboxCanvas` uses them so
     * clicks and drags map through the same projection as the frame on screen.
     */
    private int lastMainPreviewScale = DEFAULT_PREVIEW_SIZE;
	/**
	 * -1 until the main preview has been drawn once; `mainHitboxCanvas` then falls back to a
	 * default ground line.
	 */
	private int lastMainPreviewBaseY = -1;
    /**
     * Time and signature of the last preview failure that was logged, used by the 5000 ms
     * throttle.
     */
    private long lastPreviewFailureLogMillis;
    private String lastPreviewFailureSignature = "";
    /**
     * Point-editing state for sweep and polygon hitboxes. `hitboxDragKind` is "", "boxResize",
     * "eyeHeight" or "point".
     */
    private boolean hitboxPolygonDrawMode;
	private int hitboxSelectedPoint = -1;
    private int hitboxDragPoint = -1;
    private String hitboxDragKind = "";
    /**
     * State of the built-in RGB colour picker overlay, which edits only `display.tint`.
     */
    private String colorPickerTarget = "";
    private String colorPickerOriginalValue = "";
    private int colorPickerR = 255;
    private int colorPickerG = 255;
    private int colorPickerB = 255;
    /**
     * Texture picker navigation. The target path receives the chosen id, a null domain means the
     * domain list is shown, the location is a folder prefix ending in '/', and the page indexes
     * the server catalog.
     */
    private String texturePickerTarget = "";
    private String texturePickerDomain;
    private String texturePickerLocation = "";
    private String texturePickerHint = "";
    private int texturePickerCatalogPage;
    /**
     * Clone dialog drafts. A focus of 1 sends typing to the name field and 2 to the tab field.
     */
    private boolean deleteConfirmOpen;
    private boolean cloneDialogOpen;
    private String cloneNameDraft = "";
    private String cloneTabDraft = "1";
	private int cloneDialogFocus = 1;
    /**
     * Texture settings last pushed onto the preview entity. A change in any of them clears the
     * entity's cached texture locations.
     */
    private String previewAppliedTextureMode = "";
    private String previewAppliedSkinUrl = "";
    private String previewAppliedSkinPlayer = "";
    /**
     * Retry bookkeeping for URL and player skins. A load request is repeated when the key changes
     * or the frame countdown runs out.
     */
    private String previewUrlSkinRequestKey = "";
    private int previewUrlSkinRetryFrames;
    private String previewPlayerSkinRequestKey = "";
    private int previewPlayerSkinRetryFrames;
    /**
     * Message shown at the bottom of the editor.
     */
    private String status = "Loading NPC basic data...";
	/**
	 * Behaviour slot (idle, walk, sprint and so on) whose animation binding the Model tab edits.
	 */
	private String modelBehaviorId = "idle";
    /**
     * Clip name given to the GeckoLib preview. It can differ from the stored clip until the
     * Preview button copies it across.
     */
    private String modelPreviewClip = "idle";

    /**
     * Opens the editor with no return screen, so closing it releases the editor and leaves to no
     * screen.
     */
    NpcBasicEditorScreen(int entityId, DialogueDocument document) {
        this(entityId, document, null);
    }

    NpcBasicEditorScreen(int entityId, DialogueDocument document, Screen returnScreen) {
        super(DochiGameEditorText.literal("NPC Basic Editor"));
        this.entityId = entityId;
        // Works on a copy of the document, or on an empty one when none is given, so the caller's
        // instance is never changed.
        this.document = document == null ? DialogueDocument.empty() : document.copy();
        this.returnScreen = returnScreen;
    }

    /**
     * Turns off the base screen's navigation recording when this screen is added.
     */
    @Override
    protected boolean recordsNavigationOnAdded() {
        return false;
    }

    /**
     * Rebuild order: a possible external editor takes over, the current draft is recorded for
     * undo, old widgets and bookkeeping are cleared, the one-time data request is sent, the top
     * bar and category buttons are added, the loading or locked state returns early, the active
     * category's builder runs, and layout runs last so it sees every widget.
     */
    @Override
    protected void init() {
        // When the registry handles this entity, `init` stops before clearing or adding any
        // widget.
        if (NpcActorClientRegistry.openBasicEditor(entityId)) {
            return;
        }
        // Every rebuild records the draft. Widget actions that end in `init` each leave one undo
        // step.
        if (!restoringUndoSnapshot) {
            undoHistory.record(dataSnapshot());
        }
        // The Combat & AI scroll is set to 0 on every rebuild, here and again after the widgets
        // are built.
        clearEditorWidgets();
        combatAiScroll = 0;
        styledButtons.clear();
        basicRoles.clear();
        fieldStyles.clear();
        disabledControls.clear();
        boxes.clear();
        fieldSyncState.clear();
        helpSteps.clear();
        if (!requested && entityId >= 0) {
            requested = true;
            DochiGameEditorNetwork.requestNpcBasic(entityId);
        }
        // Logical editor width after scaling, used to place the right-hand columns.
        int screenWidth = this.editorWidth();
        EditorNavigationButtons.add(this, this::addButton, this::syncFields);
        // Top bar buttons are laid out left to right. With a target NPC: Save at 68, Clone at 98,
        // Delete at 124, Apply UI at 150, '?' at 180. Without a target: Editors at 68, Save at 94,
        // '?' at 124. The help steps below use the same x values.
        int buttonX = 68;
        if (entityId < 0) {
            this.addButton(buttonX, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.editors"), button -> {
                // Typed text is kept in the draft before the editor selector replaces this screen.
                syncFields();
                EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
            });
            buttonX += 26;
        }
        // On a locked NPC, Save becomes a grey placeholder and the Ctrl+S path in `keyPressed`
        // also skips saving.
        if (this.editorCustomizationLocked()) {
            disabledControls.add(new DisabledControl(buttonX, 16, 20, 20, "Save Locked", true));
        } else {
            this.addButton(buttonX, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.save"),
                    button -> this.save());
        }
        buttonX += 30;
        if (entityId >= 0) {
            this.addButton(buttonX, 16, 20, DochiGameEditorText.translate("dochi.editor.ui.clone_d8cdb5"),
                    button -> this.cloneNpc());
            buttonX += 26;
            this.addButton(buttonX, 16, 20,
                    DochiGameEditorText.translate("dochi_rpg_maker.editor.dialogue.delete_current"),
                    button -> this.deleteNpc());
            buttonX += 26;
            this.addButton(buttonX, 16, 20,
                    DochiGameEditorText.translateOrFallback("dochi.editor.topbar.apply_ui", "Apply UI"),
                    button -> this.requestApplyUi());
            buttonX += 30;
        }
        this.addButton(buttonX, 16, 20, "?", button -> {
            // The shortcut help screen receives `startHelpTour` as a callback so it can start the
            // tour on this screen.
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorShortcutHelpScreen(this, this::startHelpTour));
        });
        int tabX = 22;
        int tabY = 72;
        // Category buttons are stacked 28 px apart from y 72, so the fifth sits at y 184. Locked
        // NPCs get grey placeholders in the same places.
        for (int i = 0; i < TABS.length; i++) {
            final int next = i;
            if (this.editorCustomizationLocked()) {
                disabledControls.add(new DisabledControl(tabX, tabY + i * 28, 174, 20, TABS[i], true));
            } else {
                this.addRoleButton(tabX, tabY + i * 28, 174, basicText(TABS[i]), EditorFormStyle.Role.PAGE,
                        tab == i,
                        button -> {
                            // Switching category syncs typed text first, closes flyouts and the
                            // drop and death lists, then rebuilds with the new tab.
                            syncFields();
                            tab = next;
                            flyout = null;
                            flyoutScroll = 0;
                            dropTableOpen = false;
                            dropEditingIndex = -1;
                            deathRulesOpen = false;
                            deathRuleEditingIndex = -1;
                            init();
                        });
            }
        }
        // `buildCaptionFlow` is not reached on the early returns below, so the flow is started
        // with an inactive key here.
        if (data == null || this.editorCustomizationLocked()) {
            captionFlow.begin("npc-basic:inactive");
        }
        // Loading state: only the top bar and categories exist, and two help steps explain the
        // wait.
        if (data == null) {
            this.addHelpStep(68, 16, 20, 22, entityId >= 0 ? "Save" : "Editors",
                    entityId >= 0
                            ? "NPC data is loading. Save is available once server data arrives."
                            : "Return to the editor selector.");
            this.addHelpStep(22, 72, 174, 140, "Categories",
                    "NPC data is loading. Once loaded, use these categories to edit Display, Faction, Combat & AI, and Inventory.");
            return;
        }
        // Locked state: the lock message replaces the status line and no form is built.
        if (this.editorCustomizationLocked()) {
            status = this.editorCustomizationLockMessage();
            this.addHelpStep(68, 16, 20, 22, "Save",
                    "Managed NPC customization is locked. Delete and Clone stay available.");
            if (entityId >= 0) {
                this.addHelpStep(98, 16, 20, 22, "Clone", "Saves this managed NPC to CustomNPCs clones.");
                this.addHelpStep(124, 16, 20, 22, "Delete", "Deletes this managed NPC from the world.");
            }
            return;
        }
        if (tab == 0) {
            addDisplayWidgets();
        } else if (tab == 1) {
            addFactionWidgets();
        } else if (tab == 2) {
            addCombatAiWidgets();
        } else if (tab == 3) {
            addInventoryWidgets();
        } else {
            addModelWidgets();
        }
        // The Save help step moves to x 94 when the Editors button comes first, matching the top
        // bar layout above.
        if (entityId < 0) {
            this.addHelpStep(68, 16, 20, 22, "Editors", "Go back to the editor selector.");
            this.addHelpStep(94, 16, 20, 22, "Save", "Applies every edited category to this NPC on the server.");
        } else {
            this.addHelpStep(68, 16, 20, 22, "Save", "Applies every edited category to this NPC on the server.");
        }
        if (entityId >= 0) {
            this.addHelpStep(98, 16, 20, 22, "Clone",
                    "Opens CustomNPCs clone save. Choose clone name and tab, then save the current NPC NBT.");
            this.addHelpStep(124, 16, 20, 22, "Delete",
                    "Opens a confirmation before deleting the targeted CustomNPCs NPC from the world.");
        }
        this.addHelpStep(22, 72, 174, TABS.length * 28, "Categories",
                "Switch editor categories. Edits are kept locally while switching and are applied together on Save.");
        // The Editor Area step spans at least 260 px, or the screen width minus 560.
        this.addHelpStep(224, 70, Math.max(260, screenWidth - 560), this.editorHeight() - 92, "Editor Area",
                "Edit values directly or open flyouts for choices and assets.");
        this.addTabHelpSteps(screenWidth);
        // Layout runs last so that every widget added above, plus the captions drawn by
        // `drawLabels`, is placed together.
        combatAiScroll = 0;
        buildCaptionFlow();
    }

    /**
     * Shows the outcome of an npc_basic action on this NPC in the status line. Results for another
     * entity or editor are ignored, like late data replies.
     */
    void receiveEditorActionResult(long requestId, int resultEntityId, String editorId, String actionId,
            String targetId, boolean success, String message) {
        // Only results for this entity's npc_basic editor are shown. `requestId` and `targetId`
        // are not read.
        if (resultEntityId != entityId || !"npc_basic".equals(editorId)) {
            return;
        }
        status = success ? "NPC " + actionId + " done." : "NPC " + actionId + " failed: " + message;
    }

    void receiveNpcBasicData(int packetEntityId, String json) {
        // Replies for another entity are dropped.
        if (packetEntityId != entityId) {
            return;
        }
        // A preview size typed before a reload is kept: it is read from the old draft, then passed
        // to normalization, which prefers it over the stored value.
        String previewSize = data == null ? "" : this.value("display.previewSize", "");
        try {
            // A null payload is parsed as "{}", and a result that is not a JSON object becomes an
            // empty draft.
            JsonElement element = JsonParser.parseString(json == null ? "{}" : json);
            data = element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            this.normalizeDisplayDefaults(previewSize);
            this.normalizeModelDefaults();
            // Each load points the Gecko preview back at the idle behaviour's clip.
            modelPreviewClip = this.modelSettings().clip("idle");
            // The freshly loaded and normalized draft becomes the saved baseline and the start of
            // undo history, so normalization alone never counts as an unsaved change.
            savedSnapshot = dataSnapshot();
            undoHistory.reset(savedSnapshot);
            // Status order: a finished legacy migration wins, then a notice when render visibility
            // is not managed yet, then the plain loaded message.
            if (this.boolValue("display.renderVisibility.migratedLegacy", false)) {
                status = DochiGameEditorText.translateOrFallback(
                        "dochi.npc_basic.render_visibility.migrated",
                        "Legacy Day/Night visibility was migrated to DRM render-only visibility.");
            } else if (!this.boolValue("display.renderVisibility.managed", false)) {
                status = DochiGameEditorText.translateOrFallback(
                        "dochi.npc_basic.render_visibility.opt_in",
                        "Saving opts this NPC into DRM render-only visibility; native Availability will no longer hide it.");
            } else {
                status = "Loaded from server NPC.";
            }
        } catch (RuntimeException exception) {
            data = null;
            savedSnapshot = dataSnapshot();
            undoHistory.reset(savedSnapshot);
            status = "NPC basic load failed: " + exception.getMessage();
        }
        // Rebuild so the loaded values appear in the widgets.
        init();
    }

    /**
     * A flyout is replaced by a new record each time it opens. The search field is tied to that
     * record's identity.
     */
    @Environment(EnvType.CLIENT)
    private record Flyout(String title, List<FlyoutRow> rows, boolean searchable) {
    }

    /**
     * Rectangle highlighted by a help tour step, with its title and body text.
     */
    @Environment(EnvType.CLIENT)
    private record TourStep(int x, int y, int width, int height, String title, String text) {
    }

    /**
     * Caption recorded during the layout pass. Its bounds start 10 px tall at the requested spot
     * and are moved by the flow's callback.
     */
    @Environment(EnvType.CLIENT)
    private static final class BasicCaption {
        final String text;
        final int color;
        final boolean section;
        EditorOwnerFormFlow.Rect bounds;

        BasicCaption(String text, int color, boolean section, int x, int y, int width) {
            this.text = text;
            this.color = color;
            this.section = section;
            bounds = new EditorOwnerFormFlow.Rect(x, y, width, 10);
        }

    }

    /**
     * Role button plus the geometry and label used to paint it. The geometry is changed by the
     * layout callback in `buildCaptionFlow`.
     */
    @Environment(EnvType.CLIENT)
    private static final class StyledButton {
        final Button button;
        int x;
        int y;
        int width;
        int height;
        final String label;

        StyledButton(Button button, int x, int y, int width, int height, String label) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
        }
    }

    /**
     * Edit box plus its geometry, registered with the layout flow and updated by its callback.
     */
    @Environment(EnvType.CLIENT)
    private static final class FieldStyle {
        final EditBox box;
        int x;
        int y;
        int width;
        int height;

        FieldStyle(EditBox box, int x, int y, int width, int height) {
            this.box = box;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

    }
    @Environment(EnvType.CLIENT)
    private static final class DisabledControl {
        int x;
        int y;
        int width;
        int height;
        final String text;
        final boolean overridden;

        DisabledControl(int x, int y, int width, int height, String text, boolean overridden) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.text = text;
            this.overridden = overridden;
        }

    }

    /**
     * One option of an int-valued setting: the stored value, its label and a one-line description
     * shown in the flyout.
     */
    @Environment(EnvType.CLIENT)
    private record Choice(int value, String label, String detail) {
    }

	/**
	 * One flyout entry. `action` runs when the entry is picked.
	 */
	@Environment(EnvType.CLIENT)
	private record FlyoutRow(String label, String detail, Runnable action) {}

	/**
	 * Display tab layout with worked numbers for an editor width of 1280: textX = 386, rightX =
	 * 954, textW = min(430, max(260, 954 - 386 - 150 - 40)) = 378, choiceX = 386 + 378 + 16 = 780.
	 * Each texture, size, tint and switch control is added only when the renderer's capability
	 * allows it; otherwise a grey placeholder holds the same spot.
	 */
	private void addDisplayWidgets() {
		int x = 236;
		int y = 92;
		int textX = x + 150;
		int buttonW = 150;
		// Left edge of the preview column on the right side of the editor
		int rightX = editorWidth() - 326;
		int textW = Math.min(430, Math.max(260, rightX - textX - buttonW - 40));
		int choiceX = textX + textW + 16;
		NpcModelSettings modelSettings = modelSettings();
		String modelProvider = modelSettings.provider;
		String managedText = NpcModelDisplayPolicy.managedLabel(modelProvider);
		boolean skinEditable = NpcModelDisplayPolicy.allows(modelProvider,
				NpcModelDisplayPolicy.Capability.SKIN);
		boolean capeEditable = NpcModelDisplayPolicy.allows(modelProvider,
				NpcModelDisplayPolicy.Capability.CAPE);
		boolean overlayEditable = NpcModelDisplayPolicy.allows(modelProvider,
				NpcModelDisplayPolicy.Capability.OVERLAY);
		boolean sizeEditable = NpcModelDisplayPolicy.allows(modelProvider,
				NpcModelDisplayPolicy.Capability.SIZE);
		boolean tintEditable = NpcModelDisplayPolicy.allows(modelProvider,
				NpcModelDisplayPolicy.Capability.TINT);
		addBox("display.name", textX, y, textW, value("display.name", ""), 128);
		addBox("display.title", textX, y + 38, textW, value("display.title", ""), 128);

		// "native" is only reported for the modded-entity renderer without a texture override.
		// Otherwise the stored mode is used, defaulting to "texture".
		String textureMode = activeTextureMode(modelSettings);
		if (skinEditable) {
			addChoiceButton(textX, y + 76, 170, basicText("Texture") + ": " + basicText(textureModeLabel()),
					button -> openTextureModeFlyout());
			// Native mode shows a single wide note in place of the texture box and picker.
			if ("native".equals(textureMode)) {
				addRendererManagedControl(textX, y + 114, textW + buttonW + 16,
						modelText("texture.native_detail", "Use the modded entity's original renderer texture."));
			} else if ("url".equals(textureMode)) {
				addBox("display.skinUrl", textX, y + 114, textW, value("display.skinUrl", ""), 512);
			} else if ("player".equals(textureMode)) {
				addBox("display.skinPlayer", textX, y + 114, Math.min(320, textW), value("display.skinPlayer", ""), 128);
			} else {
				// Default texture mode: a path box plus a picker that starts browsing under
				// textures/entity.
				addBox("display.skinTexture", textX, y + 114, textW, value("display.skinTexture", ""), 256);
				addButton(choiceX, y + 114, buttonW, EditorControlStyle.findLabel(
						DochiGameEditorText.translate("screen.dochi_rpg_maker.remnant.picker.select")),
						button -> openTextureSelector("Skin Texture", "display.skinTexture", "textures/entity"));
			}
		} else {
			// When the renderer manages skins, the texture button, the field and its picker are
			// all replaced by placeholders.
			addRendererManagedControl(textX, y + 76, 170, managedText);
			addRendererManagedControl(textX, y + 114, textW, managedText);
			addRendererManagedControl(choiceX, y + 114, buttonW, "Unavailable");
		}

		if (capeEditable) {
			addBox("display.capeTexture", textX, y + 152, textW, value("display.capeTexture", ""), 256);
			addButton(choiceX, y + 152, buttonW, EditorControlStyle.findLabel(
					DochiGameEditorText.translate("dochi.editor.ui.cape_select_0a064d")),
					button -> openTextureSelector("Cape Texture", "display.capeTexture", "textures"));
		} else {
			addRendererManagedControl(textX, y + 152, textW, managedText);
			addRendererManagedControl(choiceX, y + 152, buttonW, "Unavailable");
		}
		if (overlayEditable) {
			addBox("display.overlayTexture", textX, y + 190, textW,
					value("display.overlayTexture", ""), 256);
			addButton(choiceX, y + 190, buttonW, EditorControlStyle.findLabel(
					DochiGameEditorText.translate("dochi.editor.ui.overlay_select_99b867")),
					button -> openTextureSelector("Overlay Texture", "display.overlayTexture", "textures"));
		} else {
			addRendererManagedControl(textX, y + 190, textW, managedText);
			addRendererManagedControl(choiceX, y + 190, buttonW, "Unavailable");
		}
		if (sizeEditable) {
			addBox("display.size", textX, y + 228, 90, value("display.size", "5"), 6);
		} else {
			addRendererManagedControl(textX, y + 228, 90, "Managed");
		}
		if (tintEditable) {
			// The tint box shows "#RRGGBB". The swatch colour is read from the box text on every
			// frame, with the stored tint as fallback, and is forced opaque.
			addBox("display.tint", textX, y + 266, 120, hexColor(intValue("display.tint", 0xFFFFFF)), 8);
			addRenderableWidget(EditorControlUi.swatchButton(textX + 128, y + 266,
					() -> 0xFF000000 | parseColor(boxes.get("display.tint").getValue(), intValue("display.tint", 0xFFFFFF)),
					DochiGameEditorText.literal(basicText("Tint")),
					button -> openColorPicker("display.tint", boxes.get("display.tint").getValue())));
		} else {
			addRendererManagedControl(textX, y + 266, 120, "Managed by renderer");
			addRendererManagedControl(textX + 128, y + 266, 20, "");
		}
		String renderTitle = DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility", "Render");
		Choice[] renderChoices = renderVisibilityChoices();
		// Right-hand column of int choices on the same rows as the text fields: render visibility,
		// nameplate, boss bar and hitbox profile.
		addChoiceButton(choiceX, y, buttonW, choiceLabel(renderTitle, "display.renderVisibility.mode", renderChoices),
				button -> openChoiceFlyout(renderTitle, "display.renderVisibility.mode", renderChoices));
		addChoiceButton(choiceX, y + 38, buttonW, choiceLabel("Nameplate", "display.showName", nameplateChoices()),
				button -> openChoiceFlyout("Nameplate", "display.showName", nameplateChoices()));
		addChoiceButton(choiceX, y + 76, buttonW, choiceLabel("Bossbar", "display.bossbar", bossbarChoices()),
				button -> openChoiceFlyout("Bossbar", "display.bossbar", bossbarChoices()));
		addChoiceButton(choiceX, y + 228, buttonW, choiceLabel("Hitbox", "display.hitboxState", hitboxChoices()),
				button -> openChoiceFlyout("Hitbox", "display.hitboxState", hitboxChoices()));
		// Inverts the render visibility result. It is stored as a JSON boolean by `toggle`.
		addSwitchButton(choiceX, y + 266, buttonW, "Invert visibility",
				"display.renderVisibility.inverted", button -> toggle("display.renderVisibility.inverted"));

		if (NpcModelDisplayPolicy.allows(modelProvider,
				NpcModelDisplayPolicy.Capability.LIVING_ANIMATION)) {
			addSwitchButton(textX, y + 314, 140, "Living Anim", "display.livingAnimation",
					button -> toggle("display.livingAnimation"));
		} else {
			addRendererManagedControl(textX, y + 314, 140, "Living Anim: Managed");
		}
		if (NpcModelDisplayPolicy.allows(modelProvider,
				NpcModelDisplayPolicy.Capability.LAYERS)) {
			addSwitchButton(textX + 154, y + 314, 128, "Layers", "display.showLayers",
					button -> toggle("display.showLayers"));
		} else {
			addRendererManagedControl(textX + 154, y + 314, 128, "Layers: Managed");
		}
		if (NpcModelDisplayPolicy.allows(modelProvider,
				NpcModelDisplayPolicy.Capability.GLOW_OVERLAY)) {
			addSwitchButton(textX + 296, y + 314, 150, "Glow Overlay", "display.overlayGlowing",
					button -> toggle("display.overlayGlowing"));
		} else {
			addRendererManagedControl(textX + 296, y + 314, 150, "Glow Overlay: Managed");
		}
		// The hitbox editor width is at least 220 and at most the text width, also kept 18 px
		// short of the preview column.
		addHitboxEditorWidgets(textX, y + 342, Math.max(220, Math.min(textW,
				rightX - textX - 18)));
		// Preview controls and the hitbox preview buttons share the preview column's origin.
		addPreviewControlWidgets(rightX, 122);
		addHitboxPreviewWidgets(rightX, 122);
	}

	/**
	 * Placeholders are at least 20 px wide and 20 px high. A null label becomes an empty string.
	 */
	private void addRendererManagedControl(int x, int y, int width, String label) {
		disabledControls.add(new DisabledControl(x, y, Math.max(20, width), 20,
				label == null ? "" : basicText(label), false));
	}

	/**
	 * Model tab layout: the field column starts at x 368, and the field width is clamped to
	 * 220..390 so the 92 px action buttons fit before the preview column.
	 */
	private void addModelWidgets() {
		int x = 236;
		int y = 104;
		int fieldX = x + 132;
		int previewX = editorWidth() - 326;
		int actionW = 92;
		int fieldW = Math.max(220, Math.min(390, previewX - fieldX - actionW - 18));
		int actionX = fieldX + fieldW + 8;
		NpcModelSettings model = modelSettings();
		addChoiceButton(fieldX, y, Math.min(280, fieldW),
				modelText("model.provider", "Renderer") + ": " + modelProviderLabel(model.provider),
				button -> openModelProviderPicker());
		// The CustomNPCs renderer has nothing more to configure, so only the renderer picker is
		// shown.
		if ("customnpcs".equals(model.provider)) {
			return;
		}
		// Choosing GeckoLib without the library installed shows a notice instead of the asset
		// fields.
		if ("geckolib".equals(model.provider) && !GeckoLibCompat.isAvailable()) {
			disabledControls.add(new DisabledControl(fieldX, y + 34, 280, 20,
					modelText("model.unavailable_button", "GeckoLib not installed"), false));
			return;
		}
		// For the modded-entity renderer this same box holds the entity type; `drawModelLabels`
		// labels it that way.
		addBox("display.modelRenderer.model", fieldX, y + 34, fieldW, model.model, 512);
		if ("geckolib".equals(model.provider)) {
			addButton(actionX, y + 34, actionW, EditorControlStyle.findLabel(
					modelText("model.find", "Models")),
					button -> openModelAssetPicker(false));
			addBox("display.modelRenderer.animation", fieldX, y + 68, fieldW, model.animation, 512);
			addButton(actionX, y + 68, actionW, EditorControlStyle.findLabel(
					modelText("model.find", "Animations")),
					button -> openModelAssetPicker(true));
		}
		// Makes sure the selected behaviour has a binding. This can write a default binding into
		// the draft.
		NpcAnimationBinding behavior = ensureModelBehavior(model);
		addChoiceButton(fieldX, y + 112, 210, modelBehaviorLabel(modelBehaviorId),
				button -> openModelBehaviorPicker());
		// The clip box key follows the selected behaviour, so switching behaviour points the box
		// at another binding.
		addBox(modelBehaviorPath("clip"), fieldX, y + 146, fieldW, behavior.clip, 96);
		if ("geckolib".equals(model.provider)) {
			addButton(actionX, y + 146, actionW, modelText("model.clips", "Clips"),
					button -> openModelClipPicker());
		}
		addChoiceButton(fieldX, y + 180, 210, playbackLabel(behavior.playback),
				button -> cycleModelPlayback());
		addBox(modelBehaviorPath("speedMultiplier"), fieldX + 226, y + 180, 80,
				Double.toString(behavior.speedMultiplier), 12);
		if ("geckolib".equals(model.provider)) {
			addBox("display.modelRenderer.assetScale", fieldX, y + 214, 80,
					Double.toString(model.assetScale), 12);
			// Preview syncs first so the clip typed in the box is read back from the draft, then
			// restarts the Gecko preview.
			addButton(actionX, y + 214, actionW, modelText("model.preview_selected", "Preview"),
					button -> {
						syncFields();
						modelPreviewClip = value(modelBehaviorPath("clip"), behavior.clip);
						GeckoLibCompat.restartPreview();
					});
			renderModelAssetRequestHint(fieldX, y + 250);
		}
	}

	private void renderModelAssetRequestHint(int x, int y) {
		// While the client has no server asset list yet, a hint row tells the user to open the
		// Models picker, which requests it.
		if (NpcAnimationClientRuntime.assetList().isEmpty()) {
			disabledControls.add(new DisabledControl(x, y, 280, 20,
					modelText("model.asset_loading", "Open Models to request the server asset list"), false));
		}
	}

	/**
	 * Passes the stored model settings through `NpcModelSettings` and writes them back, so the
	 * draft holds its canonical JSON. A missing or non-object entry becomes the defaults.
	 */
	private void normalizeModelDefaults() {
		JsonObject display = section("display");
		JsonElement rawModel = display.get("modelRenderer");
		NpcModelSettings model = rawModel != null && rawModel.isJsonObject()
				? NpcModelSettings.fromJson(rawModel.getAsJsonObject()) : NpcModelSettings.defaults();
		display.add("modelRenderer", model.toJson());
	}

	/**
	 * Parses the settings from the draft on each call. Callers that change the result must write
	 * it back with `section("display").add("modelRenderer", ...)`, as the model actions here do.
	 */
	private NpcModelSettings modelSettings() {
		JsonElement raw = element("display.modelRenderer");
		return raw != null && raw.isJsonObject() ? NpcModelSettings.fromJson(raw.getAsJsonObject())
				: NpcModelSettings.defaults();
	}

	private NpcAnimationBinding ensureModelBehavior(NpcModelSettings model) {
		// A missing binding is created empty and the whole settings object is written back, so
		// later reads of the behaviour's paths find it.
		NpcAnimationBinding binding = model.behavior(modelBehaviorId);
		if (binding == null) {
			binding = new NpcAnimationBinding();
			model.behaviors.put(modelBehaviorId, binding);
			section("display").add("modelRenderer", model.toJson());
		}
		return binding;
	}

	private String modelBehaviorPath(String field) {
		// For example "walk" and "clip" give "display.modelRenderer.behaviors.walk.clip".
		return "display.modelRenderer.behaviors." + modelBehaviorId + "." + field;
	}

	private String modelProviderLabel(String provider) {
		// Null or unknown providers are labelled CustomNPCs.
		return switch (provider == null ? "" : provider) {
			case "geckolib" -> "GeckoLib";
			case "entity" -> "Modded Entity";
			default -> "CustomNPCs";
		};
	}

	/**
	 * All three renderers are always listed. For GeckoLib only the description changes when the
	 * library is missing.
	 */
	private void openModelProviderPicker() {
		syncFields();
		ArrayList<FlyoutRow> rows = new ArrayList<>();
		rows.add(new FlyoutRow("CustomNPCs", "Use the normal NPC renderer.",
				() -> chooseModelProvider("customnpcs")));
		rows.add(new FlyoutRow("GeckoLib", GeckoLibCompat.isAvailable()
				? "Use server-owned Gecko geometry and animations."
				: "Optional GeckoLib 4.8.4 is not installed.",
				() -> chooseModelProvider("geckolib")));
		rows.add(new FlyoutRow("Modded Entity", "Use another living entity renderer.",
				() -> chooseModelProvider("entity")));
		openFlyout(modelText("model.provider", "Renderer"), rows, false);
	}

	private void chooseModelProvider(String provider) {
		NpcModelSettings model = modelSettings();
		model.provider = provider;
		// Switching to GeckoLib with no model applies the first bundled preset. Switching to
		// CustomNPCs clears the model and animation paths, and the modded-entity renderer keeps
		// them.
		if ("geckolib".equals(provider) && model.model.isBlank()) {
			applyBundledPreset(model, NpcBundledModelCatalog.all().get(0));
		} else if ("customnpcs".equals(provider)) {
			model.model = "";
			model.animation = "";
		}
		section("display").add("modelRenderer", model.toJson());
		flyout = null;
		init();
	}

	private void openModelAssetPicker(boolean animation) {
		syncFields();
		// Asset list request is best effort; the picker shows whatever is already known
		try {
			NpcModelNetwork.requestAssetList();
		} catch (RuntimeException ignored) {
		}
		// Only the geometry picker lists bundled presets first. Server assets follow, filtered to
		// animation or geometry paths.
		ArrayList<FlyoutRow> rows = new ArrayList<>();
		if (!animation) {
			for (NpcBundledModelCatalog.Preset preset : NpcBundledModelCatalog.all()) {
				rows.add(new FlyoutRow(preset.fallbackName(), preset.modelPath(),
						() -> chooseBundledPreset(preset)));
			}
		}
		for (String path : NpcAnimationClientRuntime.assetList()) {
			boolean match = animation ? NpcModelAssetStore.isAnimationPath(path)
					: NpcModelAssetStore.isGeometryPath(path);
			if (match) {
				rows.add(new FlyoutRow(path, "Server model asset", () -> chooseModelAsset(animation, path)));
			}
		}
		// The asset lists are searchable, so they always open as the centred flyout.
		openFlyout(animation ? modelText("model.animation", "Animation JSON")
				: modelText("model.geometry", "Geometry JSON"), rows, true);
	}

	/**
	 * Applies the preset, copies its texture into the skin texture field when it has one, shows
	 * the idle clip and asks GeckoLib for the new settings.
	 */
	private void chooseBundledPreset(NpcBundledModelCatalog.Preset preset) {
		NpcModelSettings model = modelSettings();
		applyBundledPreset(model, preset);
		section("display").add("modelRenderer", model.toJson());
		if (!preset.textureId().isBlank()) {
			set("display.skinTexture", preset.textureId());
		}
		modelPreviewClip = model.clip("idle");
		GeckoLibCompat.requestSettings(model);
		flyout = null;
		init();
	}

	/**
	 * Fills in provider, model and animation from the preset, then lets the preset apply its
	 * remaining settings.
	 */
	private void applyBundledPreset(NpcModelSettings model, NpcBundledModelCatalog.Preset preset) {
		model.provider = "geckolib";
		model.model = preset.modelPath();
		model.animation = preset.animationPath();
		preset.applyTo(model);
	}

	/**
	 * An animation choice only replaces the animation path. A geometry choice also picks its
	 * companion animation file when that file is in the server list.
	 */
	private void chooseModelAsset(boolean animation, String path) {
		NpcModelSettings model = modelSettings();
		if (animation) {
			model.animation = path;
		} else {
			model.model = path;
			String companion = NpcModelAssetStore.companionAnimationPath(path);
			if (NpcAnimationClientRuntime.assetList().contains(companion)) {
				model.animation = companion;
			}
		}
		section("display").add("modelRenderer", model.toJson());
		GeckoLibCompat.reload(path);
		flyout = null;
		init();
	}

	private void openModelBehaviorPicker() {
		syncFields();
		ArrayList<FlyoutRow> rows = new ArrayList<>();
		// Six fixed behaviour slots. Picking one switches the edited binding and previews its
		// stored clip.
		for (String behavior : List.of("idle", "walk", "sprint", "attack", "hurt", "death")) {
			rows.add(new FlyoutRow(modelBehaviorLabel(behavior), behavior, () -> {
				modelBehaviorId = behavior;
				modelPreviewClip = modelSettings().clip(behavior);
				flyout = null;
				init();
			}));
		}
		openFlyout(modelText("model.behavior", "Behavior"), rows, false);
	}

	/**
	 * Clip names come from GeckoLib for the current settings. When none are known yet, only the
	 * status changes and the user tries again.
	 */
	private void openModelClipPicker() {
		syncFields();
		NpcModelSettings model = modelSettings();
		GeckoLibCompat.requestSettings(model);
		List<String> names = GeckoLibCompat.animationNames(model);
		if (names.isEmpty()) {
			status = modelText("model.clip_loading", "Animation data is loading. Try Clips again.");
			return;
		}
		ArrayList<FlyoutRow> rows = new ArrayList<>();
		for (String name : names) {
			// Picking a clip stores it for the current behaviour, previews it immediately and
			// rebuilds.
			rows.add(new FlyoutRow(name, model.animation, () -> {
				set(modelBehaviorPath("clip"), name);
				modelPreviewClip = name;
				GeckoLibCompat.restartPreview();
				flyout = null;
				init();
			}));
		}
		openFlyout(modelText("model.clips", "Clips"), rows, true);
	}

	private String modelBehaviorLabel(String behavior) {
		// Blank or null becomes idle, and the first letter is upper-cased: "sprint" gives
		// "Behavior: Sprint".
		String id = behavior == null || behavior.isBlank() ? "idle" : behavior;
		return modelText("model.behavior", "Behavior") + ": "
				+ Character.toUpperCase(id.charAt(0)) + id.substring(1);
	}

	private String playbackLabel(String playback) {
		// A blank playback mode is shown as loop.
		return modelText("model.playback", "Playback") + ": "
				+ (playback == null || playback.isBlank() ? "loop" : playback);
	}

	private void cycleModelPlayback() {
		syncFields();
		NpcModelSettings model = modelSettings();
		NpcAnimationBinding behavior = ensureModelBehavior(model);
		// Cycles loop, then once, then hold_last, then back to loop; any other value starts over
		// at loop.
		behavior.playback = switch (behavior.playback) {
			case "loop" -> "once";
			case "once" -> "hold_last";
			default -> "loop";
		};
		section("display").add("modelRenderer", model.toJson());
		init();
	}

	private String modelText(String key, String fallback) {
		// Translation keys for this editor are prefixed with screen.dochi_rpg_maker.npc_basic.
		return DochiGameEditorText.translateOrFallback("screen.dochi_rpg_maker.npc_basic." + key, fallback);
	}

	private void addHitboxEditorWidgets(int x, int y, int width) {
		// With a width of 378: shapeW = min(116, max(94, 216)) = 116, numberW = max(44, min(52,
		// (378 - 116 - 18) / 3)) = 52, so the W, H and D boxes start at x + 124, 181 and 238. The
		// second row holds Reset and the eye height box.
		int safeWidth = Math.max(220, width);
		int shapeW = Math.min(116, Math.max(94, safeWidth - 162));
		int numberW = Math.max(44, Math.min(52, (safeWidth - shapeW - 18) / 3));
		int numberX = x + shapeW + 8;
		// The shape is shown as a fixed label because normalization always stores a box shape.
		disabledControls.add(new DisabledControl(x, y, shapeW, 20,
				DochiGameEditorText.translateOrFallback("screen.dochi_rpg_maker.npc_basic.hitbox.shape_box", "Shape: Box"), false));
		addBox("display.hitboxWidth", numberX, y, numberW, formatHitboxFloat(hitboxWidth()), 8);
		addBox("display.hitboxHeight", numberX + numberW + 5, y, numberW, formatHitboxFloat(hitboxHeight()), 8);
		addBox("display.hitboxDepth", numberX + (numberW + 5) * 2, y, numberW, formatHitboxFloat(hitboxDepth()), 8);
		addButton(x, y + 28, shapeW, DochiGameEditorText.translate("dochi.editor.ui.reset_box_e9e9ec"), button -> resetHitboxBox());
		addBox("display.hitboxEyeHeight", numberX, y + 28, numberW, formatHitboxFloat(hitboxEyeHeight()), 8);
	}

	private void addHitboxPreviewWidgets(int x, int y) {
		String shape = hitboxShape();
		// Sweep and polygon shapes get point add and remove buttons, plus a draw-mode toggle for
		// polygons; this method then returns.
		if ("sweep".equals(shape) || "polygon".equals(shape)) {
			addButton(x + 16, y + 58, 42, "- Pt", button -> adjustHitboxPointCount(-1));
			addButton(x + 64, y + 58, 42, "+ Pt", button -> adjustHitboxPointCount(1));
			if ("polygon".equals(shape)) {
				addButton(x + 112, y + 58, 82, "Draw: " + (hitboxPolygonDrawMode ? "ON" : "OFF"), button -> {
					hitboxPolygonDrawMode = !hitboxPolygonDrawMode;
					hitboxSelectedPoint = -1;
					status = hitboxPolygonDrawMode ? "Polygon draw enabled. Click preview to add points."
							: "Polygon draw disabled.";
					init();
				});
			}
			return;
		}
		// Box shapes instead get a toggle that draws the hitbox in front of or behind the preview
		// entity.
		addButton(x + 16, y + 60, 218, previewHitboxForeground
				? modelText("hitbox.preview_front", "Hitbox: Front")
				: modelText("hitbox.preview_back", "Hitbox: Back"), button -> {
					syncFields();
					previewHitboxForeground = !previewHitboxForeground;
					init();
				});
	}

    private void addFactionWidgets() {
        int x = 236;
        int y = 92;
        // syncFields runs before factionSubTab changes and before init, so text typed in
        // the current sub-tab is synced before the widgets are re-added.
        addRoleButton(x, y, 150, basicText("NPC Faction"), EditorFormStyle.Role.PAGE, factionSubTab == 0, btn -> { syncFields(); factionSubTab = 0; init(); });
        addRoleButton(x + 164, y, 170, basicText("Global Factions"), EditorFormStyle.Role.PAGE, factionSubTab == 1, btn -> { syncFields(); factionSubTab = 1; init(); });
        // The global faction sub-tab has its own form and returns early.
        if (factionSubTab == 1) {
            addGlobalFactionWidgets(x, y + 48);
            return;
        }
        int formY = y + 58;

        // Opens the faction list and writes both `faction.id` and `faction.name` from the chosen
        // entry.
        addChoiceButton(x + 150, formY, 460, factionLabel(), btn -> openFactionFlyout("Faction", "faction.id", "faction.name"));

        addSwitchButton(x + 150, formY + 58, 220, "Attack hostile factions", "faction.attackHostileFactions", btn -> toggle("faction.attackHostileFactions"));
        addSwitchButton(x + 430, formY + 58, 220, "Defend faction members", "faction.defendFactionMembers", btn -> toggle("faction.defendFactionMembers"));

        // The button shows how many death rules exist. Reading them can create the rule list from
        // the older single-rule fields.
        addButton(x + 150, formY + 132, 220,
                String.format(Locale.ROOT, DochiGameEditorText.translate("dochi.npc_basic.table.death_count"), deathRules().size()),
                btn -> openDeathRules());
    }

    private void addGlobalFactionWidgets(int x, int y) {
        // Keeps the selection inside the visible list before anything reads it.
        syncGlobalFactionIndex();
        JsonArray factions = globalFactions();
        // Drop checked rows that are no longer in the faction list.
        checkedGlobalFactions.removeIf(row -> {
            for (JsonElement current : factions) {
                if (current == row) return false;
            }
            return true;
        });
        // Positions of rows that are not flagged for deletion; every list position below indexes
        // into this list.
        List<Integer> indexes = visibleGlobalFactionIndexes();
        addButton(x, y, 130, DochiGameEditorText.translate("dochi.faction_editor.manage.add"), btn -> addGlobalFactionDraft());
        JsonObject selected = selectedGlobalFaction();
        // The x offset comes from the Add label string passed to width, plus 26, so Delete
        // moves with the translated text rather than sitting at a fixed column.
        Button delete = addButton(x + font.width(DochiGameEditorText.translate("dochi.faction_editor.manage.add")) + 26, y, 130,
                basicText("Delete"), btn -> deleteCheckedGlobalFactions());
        delete.active = !checkedGlobalFactions.isEmpty();
        // Select-all checkbox: shown checked when every visible row is checked. A click clears all
        // checks in that case, otherwise it checks every visible row.
        addRoleButton(x, y + 28, 20, "", EditorFormStyle.Role.CHECKBOX, !indexes.isEmpty() && indexes.stream().allMatch(i -> checkedGlobalFactions.contains(factions.get(i))), btn -> {
            if (!indexes.isEmpty() && indexes.stream().allMatch(i -> checkedGlobalFactions.contains(factions.get(i)))) checkedGlobalFactions.clear();
            else for (int i : indexes) checkedGlobalFactions.add(factions.get(i));
            syncFields();
            init();
        });
        int listY = y + 56;
        // List positions are mapped through `indexes` to the raw array when asking whether a row
        // is checked.
        completeGlobalRows.checkedRows(i -> checkedGlobalFactions.contains(factions.get(indexes.get(i)))).wrapped(true);
        completeGlobalRows.entries(indexes.stream().map(index -> {
            JsonObject entry = factions.get(index).getAsJsonObject();
            return java.util.List.of(DochiGameEditorText.literal(text(entry, "name", "Faction") + " (#" + intFrom(entry, "id", -1) + ")"));
        }).toList());
        completeGlobalRows.bounds(font, x, listY, 280, Math.max(1, editorHeight() - listY - 64));
        // Scrolls the list so the selected faction is visible.
        completeGlobalRows.reveal(globalFactionIndex);
        int detailX = x + 306;
        // With no visible factions, no detail form is built.
        if (selected == null) return;
        // These `globalFaction.*` boxes are written by `syncFields` into whichever faction is
        // selected at sync time.
        addBox("globalFaction.name", detailX + 128, y + 42, 280, text(selected, "name", ""), 64);
        addBox("globalFaction.color", detailX + 128, y + 80, 120, hexColor(intFrom(selected, "color", 0xFFFFFF)), 8);
        addRenderableWidget(EditorControlUi.swatchButton(detailX + 258, y + 80,
                () -> EditorControlUi.parseColor(boxes.get("globalFaction.color").getValue(), 0xFFFFFFFF),
                DochiGameEditorText.literal(DochiGameEditorText.translate("dochi.controls.color")), btn -> {
                    syncFields();
                    EditorColorPickerScreen.open(this, DochiGameEditorText.literal(DochiGameEditorText.translate("dochi.controls.color")),
                            boxes.get("globalFaction.color").getValue(),
                            chosen -> {
                                boxes.get("globalFaction.color").setValue(chosen);
                                selected.addProperty("color", EditorControlUi.parseColor(chosen, 0xFFFFFFFF) & 0xFFFFFF);
                            });
                }));
        addBox("globalFaction.defaultPoints", detailX + 128, y + 118, 96, Integer.toString(intFrom(selected, "defaultPoints", 0)), 8);
        addBox("globalFaction.neutralPoints", detailX + 128, y + 156, 96, Integer.toString(intFrom(selected, "neutralPoints", 0)), 8);
        addBox("globalFaction.friendlyPoints", detailX + 128, y + 194, 96, Integer.toString(intFrom(selected, "friendlyPoints", 0)), 8);
        addRoleButton(detailX + 128, y + 236, 160, basicText("Hidden"), EditorFormStyle.Role.SWITCH, boolFrom(selected, "hidden", false), btn -> toggleGlobalFactionBool("hidden"));
        addRoleButton(detailX + 302, y + 236, 190, basicText("Attacked by mobs"), EditorFormStyle.Role.SWITCH, boolFrom(selected, "attackedByMobs", false), btn -> toggleGlobalFactionBool("attackedByMobs"));
        // Hostile faction ids are edited as one comma-separated text field.
        addBox("globalFaction.hostileIds", detailX + 128, y + 278, 360, hostileIdsText(selected), 160);
    }

    /**
     * Flat combat form at fixed rows from y 92, with switches showing the stored booleans.
     */
    private void addCombatWidgets() {
        int x = 236;
        int y = 92;
        addBox("combat.maxHealth", x + 160, y, 120, value("combat.maxHealth", "20"), 8);
        addBox("combat.aggroRange", x + 460, y, 120, value("combat.aggroRange", "16"), 8);
        addBox("combat.healthRegen", x + 160, y + 42, 120, value("combat.healthRegen", "0"), 8);
        addBox("combat.combatRegen", x + 460, y + 42, 120, value("combat.combatRegen", "0"), 8);
        addBox("combat.respawnTime", x + 160, y + 84, 120, value("combat.respawnTime", "20"), 8);
        addChoiceButton(x + 460, y + 84, 160, creatureTypeLabel(), btn -> openCreatureFlyout());

        addSwitchButton(x + 160, y + 126, 150, "Fire Immune", "combat.immuneToFire", btn -> toggle("combat.immuneToFire"));
        addSwitchButton(x + 326, y + 126, 150, "Can Drown", "combat.canDrown", btn -> toggle("combat.canDrown"));
        addSwitchButton(x + 492, y + 126, 150, "Fall Damage", "combat.noFallDamage", btn -> toggle("combat.noFallDamage"));
        addSwitchButton(x + 658, y + 126, 150, "Potion Immune", "combat.potionImmune", btn -> toggle("combat.potionImmune"));
        addSwitchButton(x + 160, y + 166, 150, "Burns In Sun", "combat.burnInSun", btn -> toggle("combat.burnInSun"));
        addSwitchButton(x + 326, y + 166, 150, "Cobweb Ignore", "combat.ignoreCobweb", btn -> toggle("combat.ignoreCobweb"));

        addBox("combat.meleeStrength", x + 160, y + 238, 120, value("combat.meleeStrength", "2"), 8);
        addBox("combat.meleeDelay", x + 460, y + 238, 120, value("combat.meleeDelay", "20"), 8);
        addBox("combat.meleeRange", x + 160, y + 280, 120, value("combat.meleeRange", "2"), 8);
        addBox("combat.meleeKnockback", x + 460, y + 280, 120, value("combat.meleeKnockback", "0"), 8);

        addBox("combat.rangedStrength", x + 160, y + 356, 120, value("combat.rangedStrength", "2"), 8);
        addBox("combat.rangedSpeed", x + 460, y + 356, 120, value("combat.rangedSpeed", "10"), 8);
        addBox("combat.rangedRange", x + 160, y + 398, 120, value("combat.rangedRange", "16"), 8);
        addBox("combat.rangedAccuracy", x + 460, y + 398, 120, value("combat.rangedAccuracy", "60"), 8);
        addBox("combat.rangedMinDelay", x + 160, y + 440, 120, value("combat.rangedMinDelay", "20"), 8);
        addBox("combat.rangedMaxDelay", x + 460, y + 440, 120, value("combat.rangedMaxDelay", "40"), 8);
        addBox("combat.rangedBurst", x + 160, y + 482, 120, value("combat.rangedBurst", "1"), 8);
        addBox("combat.rangedShotCount", x + 460, y + 482, 120, value("combat.rangedShotCount", "1"), 8);
        addSwitchButton(x + 658, y + 482, 150, "Aim Anim", "combat.rangedAimAnimation", btn -> toggle("combat.rangedAimAnimation"));
    }

    /**
     * Flat AI form with two number fields, six int choices and ten switches.
     */
    private void addAiWidgets() {
        int x = 236;
        int y = 92;
        addBox("ai.walkingSpeed", x + 160, y, 120, value("ai.walkingSpeed", "5"), 8);
        addBox("ai.wanderingRange", x + 460, y, 120, value("ai.wanderingRange", "10"), 8);

        addChoiceButton(x + 160, y + 42, 190, choiceLabel("Movement", "ai.movingType", movingChoices()), btn -> openChoiceFlyout("Movement", "ai.movingType", movingChoices()));
        addChoiceButton(x + 370, y + 42, 190, choiceLabel("Idle", "ai.standingType", standingChoices()), btn -> openChoiceFlyout("Idle", "ai.standingType", standingChoices()));
        addChoiceButton(x + 580, y + 42, 190, choiceLabel("Animation", "ai.animation", animationChoices()), btn -> openChoiceFlyout("Animation", "ai.animation", animationChoices()));
        addChoiceButton(x + 160, y + 84, 190, choiceLabel("Enemy", "ai.retaliateType", retaliateChoices()), btn -> openChoiceFlyout("Enemy Response", "ai.retaliateType", retaliateChoices()));
        addChoiceButton(x + 370, y + 84, 190, choiceLabel("Doors", "ai.doorInteract", doorChoices()), btn -> openChoiceFlyout("Door Interact", "ai.doorInteract", doorChoices()));
        addChoiceButton(x + 580, y + 84, 190, choiceLabel("Shelter", "ai.sheltersFrom", shelterChoices()), btn -> openChoiceFlyout("Shelter From", "ai.sheltersFrom", shelterChoices()));

        addSwitchButton(x + 160, y + 152, 160, "Can Swim", "ai.canSwim", btn -> toggle("ai.canSwim"));
        addSwitchButton(x + 336, y + 152, 160, "Must See Target", "ai.attackLOS", btn -> toggle("ai.attackLOS"));
        addSwitchButton(x + 512, y + 152, 160, "Returns Home", "ai.returnsHome", btn -> toggle("ai.returnsHome"));
        addSwitchButton(x + 688, y + 152, 160, "Avoid Water", "ai.avoidsWater", btn -> toggle("ai.avoidsWater"));
        addSwitchButton(x + 160, y + 194, 160, "Leap Target", "ai.leapAtTarget", btn -> toggle("ai.leapAtTarget"));
        addSwitchButton(x + 336, y + 194, 160, "Attack Invis", "ai.attackInvisible", btn -> toggle("ai.attackInvisible"));
        addSwitchButton(x + 512, y + 194, 160, "NPC Interact", "ai.interactWithNPCs", btn -> toggle("ai.interactWithNPCs"));
        addSwitchButton(x + 688, y + 194, 160, "Stop Interact", "ai.stopOnInteract", btn -> toggle("ai.stopOnInteract"));
        addSwitchButton(x + 160, y + 236, 160, "Can Sprint", "ai.canSprint", btn -> toggle("ai.canSprint"));
        addSwitchButton(x + 336, y + 236, 160, "Avoid Sun", "ai.avoidsSun", btn -> toggle("ai.avoidsSun"));
    }

    private void addCombatAiWidgets() {
        // The scroll is clamped to the allowed range first, so every row position below is final.
        combatAiScroll = clamp(combatAiScroll, 0, maxCombatAiScroll());
        int x = 236;
        // Rows are placed relative to the scrolled top of the form. For a form that is not managed
        // by the tacz fire system the top is 118, so the AI block starts at 118 + 606 = 724.
        int y = combatAiContentTop() - combatAiScroll;

        addCombatAiBox("combat.maxHealth", x + 160, y, 120, value("combat.maxHealth", "20"), 8);
        addCombatAiBox("combat.aggroRange", x + 460, y, 120, value("combat.aggroRange", "16"), 8);
        addCombatAiBox("combat.healthRegen", x + 160, y + 42, 120, value("combat.healthRegen", "0"), 8);
        addCombatAiBox("combat.combatRegen", x + 460, y + 42, 120, value("combat.combatRegen", "0"), 8);
        addCombatAiBox("combat.respawnTime", x + 160, y + 84, 120, value("combat.respawnTime", "20"), 8);
        addCombatAiButton("combat.creatureType", x + 460, y + 84, 160, creatureTypeLabel(), btn -> openCreatureFlyout());

        // `labelBool` returns the plain label; the on/off state is shown by the switch role's
        // selected flag.
        addCombatAiButton("combat.immuneToFire", x + 160, y + 126, 150, labelBool("Fire Immune", "combat.immuneToFire"), btn -> toggle("combat.immuneToFire"));
        addCombatAiButton("combat.canDrown", x + 326, y + 126, 150, labelBool("Can Drown", "combat.canDrown"), btn -> toggle("combat.canDrown"));
        addCombatAiButton("combat.noFallDamage", x + 492, y + 126, 150, labelBool("Fall Damage", "combat.noFallDamage"), btn -> toggle("combat.noFallDamage"));
        addCombatAiButton("combat.potionImmune", x + 658, y + 126, 150, labelBool("Potion Immune", "combat.potionImmune"), btn -> toggle("combat.potionImmune"));
        addCombatAiButton("combat.burnInSun", x + 160, y + 166, 150, labelBool("Burns In Sun", "combat.burnInSun"), btn -> toggle("combat.burnInSun"));
        addCombatAiButton("combat.ignoreCobweb", x + 326, y + 166, 150, labelBool("Cobweb Ignore", "combat.ignoreCobweb"), btn -> toggle("combat.ignoreCobweb"));

        addCombatAiBox("combat.meleeStrength", x + 160, y + 248, 120, value("combat.meleeStrength", "2"), 8);
        addCombatAiBox("combat.meleeDelay", x + 460, y + 248, 120, value("combat.meleeDelay", "20"), 8);
        addCombatAiBox("combat.meleeRange", x + 160, y + 290, 120, value("combat.meleeRange", "2"), 8);
        addCombatAiBox("combat.meleeKnockback", x + 460, y + 290, 120, value("combat.meleeKnockback", "0"), 8);

        addCombatAiBox("combat.rangedStrength", x + 160, y + 376, 120, value("combat.rangedStrength", "2"), 8);
        addCombatAiBox("combat.rangedSpeed", x + 460, y + 376, 120, value("combat.rangedSpeed", "10"), 8);
        addCombatAiBox("combat.rangedRange", x + 160, y + 418, 120, value("combat.rangedRange", "16"), 8);
        addCombatAiBox("combat.rangedAccuracy", x + 460, y + 418, 120, value("combat.rangedAccuracy", "60"), 8);
        addCombatAiBox("combat.rangedMinDelay", x + 160, y + 460, 120, value("combat.rangedMinDelay", "20"), 8);
        addCombatAiBox("combat.rangedMaxDelay", x + 460, y + 460, 120, value("combat.rangedMaxDelay", "40"), 8);
        addCombatAiBox("combat.rangedBurst", x + 160, y + 502, 120, value("combat.rangedBurst", "1"), 8);
        addCombatAiBox("combat.rangedShotCount", x + 460, y + 502, 120, value("combat.rangedShotCount", "1"), 8);
        addCombatAiButton("combat.rangedAimAnimation", x + 658, y + 502, 150, labelBool("Aim Anim", "combat.rangedAimAnimation"), btn -> toggle("combat.rangedAimAnimation"));

        // The AI section starts 606 px below the top of the combat section.
        int aiY = y + 606;
        addCombatAiBox("ai.walkingSpeed", x + 160, aiY, 120, value("ai.walkingSpeed", "5"), 8);
        addCombatAiBox("ai.wanderingRange", x + 460, aiY, 120, value("ai.wanderingRange", "10"), 8);
        addCombatAiButton("ai.movingType", x + 160, aiY + 42, 190, choiceLabel("Movement", "ai.movingType", movingChoices()), btn -> openChoiceFlyout("Movement", "ai.movingType", movingChoices()));
        addCombatAiButton("ai.standingType", x + 370, aiY + 42, 190, choiceLabel("Idle", "ai.standingType", standingChoices()), btn -> openChoiceFlyout("Idle", "ai.standingType", standingChoices()));
        addCombatAiButton("ai.animation", x + 580, aiY + 42, 190, choiceLabel("Animation", "ai.animation", animationChoices()), btn -> openChoiceFlyout("Animation", "ai.animation", animationChoices()));
        addCombatAiButton("ai.retaliateType", x + 160, aiY + 84, 190, choiceLabel("Enemy", "ai.retaliateType", retaliateChoices()), btn -> openChoiceFlyout("Enemy Response", "ai.retaliateType", retaliateChoices()));
        addCombatAiButton("ai.doorInteract", x + 370, aiY + 84, 190, choiceLabel("Doors", "ai.doorInteract", doorChoices()), btn -> openChoiceFlyout("Door Interact", "ai.doorInteract", doorChoices()));
        addCombatAiButton("ai.sheltersFrom", x + 580, aiY + 84, 190, choiceLabel("Shelter", "ai.sheltersFrom", shelterChoices()), btn -> openChoiceFlyout("Shelter From", "ai.sheltersFrom", shelterChoices()));

        addCombatAiButton("ai.canSwim", x + 160, aiY + 152, 160, labelBool("Can Swim", "ai.canSwim"), btn -> toggle("ai.canSwim"));
        addCombatAiButton("ai.attackLOS", x + 336, aiY + 152, 160, labelBool("Must See Target", "ai.attackLOS"), btn -> toggle("ai.attackLOS"));
        addCombatAiButton("ai.returnsHome", x + 512, aiY + 152, 160, labelBool("Returns Home", "ai.returnsHome"), btn -> toggle("ai.returnsHome"));
        addCombatAiButton("ai.avoidsWater", x + 688, aiY + 152, 160, labelBool("Avoid Water", "ai.avoidsWater"), btn -> toggle("ai.avoidsWater"));
        addCombatAiButton("ai.leapAtTarget", x + 160, aiY + 194, 160, labelBool("Leap Target", "ai.leapAtTarget"), btn -> toggle("ai.leapAtTarget"));
        addCombatAiButton("ai.attackInvisible", x + 336, aiY + 194, 160, labelBool("Attack Invis", "ai.attackInvisible"), btn -> toggle("ai.attackInvisible"));
        addCombatAiButton("ai.interactWithNPCs", x + 512, aiY + 194, 160, labelBool("NPC Interact", "ai.interactWithNPCs"), btn -> toggle("ai.interactWithNPCs"));
        addCombatAiButton("ai.stopOnInteract", x + 688, aiY + 194, 160, labelBool("Stop Interact", "ai.stopOnInteract"), btn -> toggle("ai.stopOnInteract"));
        addCombatAiButton("ai.canSprint", x + 160, aiY + 236, 160, labelBool("Can Sprint", "ai.canSprint"), btn -> toggle("ai.canSprint"));
        addCombatAiButton("ai.avoidsSun", x + 336, aiY + 236, 160, labelBool("Avoid Sun", "ai.avoidsSun"), btn -> toggle("ai.avoidsSun"));
    }

    private EditBox addCombatAiBox(String key, int x, int y, int width, String value, int maxLength) {
        // Rows report as visible; a null result means no widget was added.
        if (!combatAiWidgetVisible(y, 20)) return null;
        // A managed field is shown as grey text holding its current value. It is not added to
        // `boxes`, so `syncFields` never writes it.
        if (isTaczOverridden(key)) {
            disabledControls.add(new DisabledControl(x, y, Math.max(24, width), 20, value == null ? "" : value, true));
            return null;
        }
        return addBox(key, x, y, width, value, maxLength);
    }

    private Button addCombatAiButton(String key, int x, int y, int width, String label, Button.OnPress press) {
        if (!combatAiWidgetVisible(y, 20)) return null;
        if (isTaczOverridden(key)) {
            disabledControls.add(new DisabledControl(x, y, Math.max(24, width), 20, label, isTaczOverridden(key)));
            return null;
        }
        // These keys open int choice lists and never show as selected. All other keys are boolean
        // switches.
        boolean choice = Set.of("combat.creatureType", "ai.movingType", "ai.standingType", "ai.animation", "ai.retaliateType", "ai.doorInteract", "ai.sheltersFrom").contains(key);
        // A missing boolean defaults to true only for keys ending in "Enabled". None of the keys
        // passed in from this form do, so they show as off.
        return addRoleButton(x, y, width, label, choice ? EditorFormStyle.Role.CHOICE : EditorFormStyle.Role.SWITCH, choice ? false : boolValue(key, key.endsWith("Enabled")), press);
    }

    private boolean combatAiWidgetVisible(int y, int height) {
        return true;
    }

    private boolean taczFireManaged() { return boolValue("taczFire.managed", false); }

    private boolean editorCustomizationLocked() {
        // The customization lock is on when the editorLocked flag, tacz fire management or ctf
        // management is set.
        return boolValue("editorLocked", false) || taczFireManaged() || boolValue("ctfNpc.managed", false);
    }

    private String editorCustomizationLockMessage() {
        // Takes the first non-blank of the explicit lock message, the taczFire message, the ctfNpc
        // message and a built-in sentence. `section` adds empty taczFire and ctfNpc objects to the
        // draft when they are absent.
        return firstNonBlank(value("editorLockMessage", ""), text(section("taczFire"), "message", ""),
                text(section("ctfNpc"), "message", ""),
                "This NPC is managed by another system. Delete and Clone are still available.");
    }

private boolean isTaczOverridden(String key)
{
    // Only applies while tacz fire manages the NPC. AI keys and melee or ranged combat keys are
    // overridden, so combat.maxHealth stays editable while combat.meleeDelay does not.
    if (!taczFireManaged() || key == null)
    {
        return false;
    }
    return key.startsWith("ai.")
            || key.startsWith("combat.melee")
            || key.startsWith("combat.ranged");
}

    private int combatAiContentTop()
    {
        // Managed NPCs start the form 38 px lower to leave room for the override banner drawn at y
        // 94..118.
        return taczFireManaged() ? 156 : 118;
    }

    private int combatAiContentHeight()
    {
        // Nominal content height used only in the scrollbar thumb size.
        return 900;
    }

    private int combatAiViewportTop()
    {
        return 92;
    }

    private int combatAiViewportBottom()
    {
        return editorHeight() - 58;
    }

    private int maxCombatAiScroll()
    {
        // With a maximum of 0 the Combat & AI scrollbar is not drawn or hit-tested, and wheel
        // input clamps the scroll back to 0.
        return 0;
    }

    private void addInventoryWidgets()
    {
        int x = 236;
        int y = 92;
        int previewX = editorWidth() - 326;
        // The header wraps to a second row when the preview column starts left of 1246, which
        // means an editor narrower than 1572. Loot and Drops then move under the EXP fields at x +
        // 120 and x + 300.
        boolean compactHeader = wrapInventoryHeader(previewX);
        int buttonY = compactHeader ? y + 42 : y;
        int lootX = compactHeader ? x + 120 : x + 640;
        int dropX = compactHeader ? x + 300 : x + 830;
        addBox("inventory.minExp", x + 120, y, 96, value("inventory.minExp", "0"), 8);
        addBox("inventory.maxExp", x + 390, y, 96, value("inventory.maxExp", "0"), 8);
        addChoiceButton(lootX, buttonY, 160, lootModeLabel(), value -> openLootModeFlyout());
            addButton(dropX, buttonY, 150, DochiGameEditorText.translate("dochi.editor.ui.drop_table_0812b2"), value -> {
            syncFields();
            // The drop table opens in a separate list editor on the live drops array. Its result
            // replaces `inventory.drops` and the form is rebuilt.
            EditorGuiScaleGuard.openUnscaledScreen(new NpcBasicListEditorScreen(
                    this,
                    NpcBasicListEditorScreen.Kind.DROPS,
                    ensureArray(section("inventory"), "drops", 0),
                    new JsonArray(),
                    drops ->
                    {
                        section("inventory").add("drops", drops);
                        init();
                    }));
        });
        addPreviewControlWidgets(previewX, 122);
    }

    private boolean wrapInventoryHeader(int previewX)
    {
        // Threshold for the wrapped inventory header.
        return previewX < 1246;
    }

    private int inventoryEquipmentSlotY(int y)
    {
        // The equipment row sits 128 px below the header when it wraps and 86 px otherwise. The
        // player inventory is 122 px below that.
        return y + (wrapInventoryHeader(editorWidth() - 326) ? 128 : 86);
    }

    private int inventoryPlayerSlotY(int y)
    {
        return inventoryEquipmentSlotY(y) + 122;
    }

    private void addPreviewControlWidgets(int x, int y)
    {
        // Preview size box, at most 4 characters, that takes effect when Apply is pressed.
        addBox("display.previewSize", x + 16, y + 34, 54, value("display.previewSize", Integer.toString(80)), 4);
        addButton(x + 78, y + 34, 60, "Apply", value -> applyPreviewScale());
              addRoleButton(x + 148, y + 34, 84, basicText("Follow"), EditorFormStyle.Role.SWITCH, previewFollowCursor, value ->
              {
                  // Syncs the boxes before flipping the flag, so typed text is already in data
                  // when init runs.
                  syncFields();
                  previewFollowCursor = !previewFollowCursor;
                  init();
              });
    }

    private void save()
    {
        // Syncs first so text still in the boxes is part of the payload.
        syncFields();
        if (data == null)
        {
            status = "No NPC data loaded.";
            return;
        }
        // Locked NPCs are never saved from here; the lock message is shown instead.
        if (editorCustomizationLocked())
        {
            status = editorCustomizationLockMessage();
            return;
        }
        status = "Saving NPC basic data...";
        // `savedSnapshot` is not changed here. It is reset only when `receiveNpcBasicData` loads
        // data, so the unsaved-changes prompt stays armed until then.
        DochiGameEditorNetwork.saveNpcBasic(entityId, GSON.toJson(data));
    }

    private void deleteNpc()
    {
        if (entityId < 0)
        {
            status = "No NPC target.";
            return;
        }
        // Only opens the confirmation overlay. It also closes the clone dialog and the help tour
        // so one overlay is open at a time.
        syncFields();
        deleteConfirmOpen = true;
        cloneDialogOpen = false;
        activeHelpStep = -1;
    }

    private void confirmDeleteNpc()
    {
        if (entityId < 0)
        {
            status = "No NPC target.";
            deleteConfirmOpen = false;
            return;
        }
        // Sends the delete action and leaves to no screen directly, without going through
        // `returnScreen`.
        DochiGameEditorNetwork.editorAction("npc_basic", entityId, "delete", "{}");
        status = "NPC delete sent.";
        deleteConfirmOpen = false;
        Minecraft.getInstance().setScreen(null);
    }

    private void cloneNpc()
    {
        if (entityId < 0)
        {
            status = "No NPC target.";
            return;
        }
        syncFields();
        // Prefills a cleaned name, tab 1 and focus on the name field.
        cloneNameDraft = suggestedCloneName();
        cloneTabDraft = "1";
        cloneDialogFocus = 1;
        cloneDialogOpen = true;
        deleteConfirmOpen = false;
        activeHelpStep = -1;
    }

    private void submitCloneDialog()
    {
        String cleanName = cleanCloneName(cloneNameDraft);
        if (cleanName.isBlank())
        {
            status = "Clone name is required.";
            return;
        }
        // The tab is clamped to 1..10: "0" gives 1, "42" gives 10 and unreadable text gives 1.
        int tab = clamp(parseInt(cloneTabDraft, 1), 1, 10);
        JsonObject cloneData = new JsonObject();
        cloneData.addProperty("name", cleanName);
        cloneData.addProperty("tab", tab);
        // The payload is a small JSON object holding the cleaned name and the tab number.
        DochiGameEditorNetwork.editorAction("npc_basic", entityId, "clone", GSON.toJson(cloneData));
        cloneNameDraft = cleanName;
        cloneTabDraft = Integer.toString(tab);
        cloneDialogOpen = false;
        status = "CustomNPCs clone save sent: " + cleanName + " / tab " + tab;
    }

    private String suggestedCloneName()
    {
        // A blank or missing display name falls back to npc_<id>. "_clone" is appended, then the
        // result is cleaned.
        String name = value("display.name", "npc_" + entityId);
        if (name.isBlank())
        {
            name = "npc_" + entityId;
        }
        return cleanCloneName(name + "_clone");
    }

    private String cleanCloneName(String value)
    {
        // Trims the input, copies at most 64 characters and replaces control characters and any of
        // \ / : * ? " < > | with '_'. A blank result becomes npc_<id> with a negative id shown as
        // 0. For example "Bob/1" gives "Bob_1".
        String raw = value == null ? "" : value.trim();
        String invalid = "\\/:*?\"<>|";
        StringBuilder cleaned = new StringBuilder();
        for (int i = 0; i < raw.length() && cleaned.length() < 64; i++)
        {
            char ch = raw.charAt(i);
            cleaned.append(ch >= 32 && invalid.indexOf(ch) < 0 ? ch : '_');
        }
        String result = cleaned.toString().trim();
        return result.isBlank() ? "npc_" + Math.max(0, entityId) : result;
    }

    private void applyPreviewScale()
    {
        syncFields();
        String raw = value("display.previewSize", "").trim();
        // Blank or unreadable input means 80, and the result is clamped to 24..140: "300" is
        // stored as "140".
        int value = clamp(raw.isBlank() ? 80 : parseInt(raw, 80), 24, 140);
        set("display.previewSize", Integer.toString(value));
        status = "Preview scale applied: " + value;
        init();
    }

    /**
     * Writes boxes back into the draft. A tint is parsed into an int colour, drop chances and
     * global faction fields go through their own setters, and everything else is stored as trimmed
     * text, so numeric fields such as combat.maxHealth are kept as strings like "20".
     */
    private void syncFields()
    {
        if (data == null)
        {
            return;
        }
        boolean modelTouched = false;
        for (Map.Entry<String, EditBox> entry : boxes.entrySet())
        {
            String value = entry.getValue().getValue();
            String key = entry.getKey();
            // `fieldSyncState` decides from the value recorded when the box was added whether this
            // box is written.
            if (!fieldSyncState.shouldSynchronize(key, value))
            {
                continue;
            }
            // Any edit under display.modelRenderer is noted so the whole model block can be passed
            // through `NpcModelSettings` once after the loop.
            modelTouched |= key.startsWith("display.modelRenderer.");
            if ("display.tint".equals(key))
            {
                setInt(key, parseColor(value, intValue(key, 0xFFFFFF)));
            }
            else if (key.startsWith("inventory.dropChance."))
            {
                // Drop chance keys end in the row index, for example inventory.dropChance.3.
                setDropChance(parseTrailingIndex(key), value);
            }
            else if (key.startsWith("globalFaction."))
            {
                syncGlobalFactionField(key, value);
            }
            else
            {
                set(key, value);
            }
        }
        if (modelTouched)
        {
            // Passing the model block through its settings type turns the text written above back
            // into its normal JSON form.
            section("display").add("modelRenderer", modelSettings().toJson());
        }
    }

    private JsonObject section(String name)
    {
        // Creates the draft when it is missing and replaces any missing or non-object section with
        // a new empty object stored in the draft. Calling it therefore can change the snapshot.
        if (data == null)
        {
            data = new JsonObject();
        }
        JsonElement element = data.get(name);
        if (element != null && element.isJsonObject())
        {
            return element.getAsJsonObject();
        }
        JsonObject object = new JsonObject();
        data.add(name, object);
        return object;
    }

    private void normalizeDisplayDefaults(String previousPreviewSize)
    {
        JsonObject display = section("display");
        // Preview size precedence: the value kept from before the reload, then the stored value,
        // then "80".
        String previewSize = previousPreviewSize == null || previousPreviewSize.isBlank()
                ? text(display, "previewSize", "")
                : previousPreviewSize;
        if (previewSize == null || previewSize.isBlank())
        {
            previewSize = Integer.toString(80);
        }
        display.addProperty("previewSize", previewSize);
        int showName = intFrom(display, "showName", 0);
        // Nameplate mode is clamped to 0..2.
        display.addProperty("showName", clamp(showName, 0, 2));

        // The render visibility object is created when missing and always stored back into the
        // display section.
        JsonElement existingVisibility = display.get("renderVisibility");
        JsonObject visibility = existingVisibility != null && existingVisibility.isJsonObject() ? existingVisibility.getAsJsonObject() : new JsonObject();
        display.add("renderVisibility", visibility);
        int legacyDaytime = 0;
        JsonElement existingAvailability = display.get("availability");
        if (existingAvailability != null && existingAvailability.isJsonObject())
        {
            // An older availability.daytime value (clamped 0..2) is the default visibility mode.
            // For example daytime 2 with no stored mode gives mode 2, and any mode is clamped to
            // 0..3.
            legacyDaytime = clamp(intFrom(existingAvailability.getAsJsonObject(), "daytime", 0), 0, 2);
        }
        visibility.addProperty("mode", clamp(intFrom(visibility, "mode", legacyDaytime), 0, 3));
        // Inversion defaults to true when the older display.visible field is 1.
        visibility.addProperty("inverted", boolFrom(visibility, "inverted", intFrom(display, "visible", 0) == 1));
        JsonElement group = visibility.get("conditionGroup");
        // The condition group is replaced by a normalized copy, or by a normalized empty group
        // when missing.
        visibility.add("conditionGroup", DialogueConditionGroup.normalizeCopy(group != null && group.isJsonObject() ? group.getAsJsonObject() : null));

        normalizeHitboxDefaults(display);
    }

    // Forces a box hitbox, drops stored point lists and recentres the offsets.
    private void normalizeHitboxDefaults(JsonObject display)
    {
        // A null section is left alone.
        if (display == null)
        {
            return;
        }
        display.addProperty("hitboxShape", "box");
        display.remove("hitboxSweepPoints");
        display.remove("hitboxPolygonPoints");
        // Defaults depend on size and hitbox profile. For size 5 and the normal profile: width
        // 0.60, height 1.80, depth 0.60, eye 1.53 and offset Y 0.90.
        float defaultWidth = defaultHitboxWidth();
        float defaultHeight = defaultHitboxHeight();
        float defaultDepth = defaultHitboxDepth(defaultWidth);
        if (!display.has("hitboxWidth"))
        {
            display.addProperty("hitboxWidth", formatHitboxFloat(defaultWidth));
        }
        if (!display.has("hitboxHeight"))
        {
            display.addProperty("hitboxHeight", formatHitboxFloat(defaultHeight));
        }
        float hitboxHeight = defaultHeight;
        try
        {
            // Gson reads numeric strings such as "1.80" here too. Unreadable heights keep the
            // default height, and the result is clamped to 0.05..8.
            hitboxHeight = clampFloat(display.get("hitboxHeight").getAsFloat(), 0.05F, 8.0F);
        }
        catch (RuntimeException ignored)
        {
        }
        if (!display.has("hitboxDepth"))
        {
            display.addProperty("hitboxDepth", formatHitboxFloat(defaultDepth));
        }
        if (!display.has("hitboxEyeHeight"))
        {
            display.addProperty("hitboxEyeHeight", formatHitboxFloat(defaultHitboxEyeHeight(hitboxHeight)));
        }
        // Offsets are rewritten on every call, centring the box horizontally and resting its
        // bottom on the ground at half the height.
        display.addProperty("hitboxOffsetX", "0.00");
        display.addProperty("hitboxOffsetY", formatHitboxFloat(hitboxHeight * 0.5F));
        display.addProperty("hitboxOffsetZ", "0.00");
    }

    private JsonArray ensureHitboxPoints(JsonObject display, String key, int minPoints, boolean polygon)
    {
        JsonElement element = display.get(key);
        JsonArray array = element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
        // An empty list gets a default shape: a 0.7-block square for polygons or a 0.9-block
        // segment along X for sweeps.
        if (array.size() == 0)
        {
            if (polygon)
            {
                array.add(hitboxPoint(-0.35F, -0.35F));
                array.add(hitboxPoint(0.35F, -0.35F));
                array.add(hitboxPoint(0.35F, 0.35F));
                array.add(hitboxPoint(-0.35F, 0.35F));
            }
            else
            {
                array.add(hitboxPoint(-0.45F, 0.0F));
                array.add(hitboxPoint(0.45F, 0.0F));
            }
        }
        // Pads to the minimum by appending points 0.25 further along X than the last one, clamped
        // to ±2.5. A single sweep point at x 0.45 gains one at 0.70.
        while (array.size() < minPoints)
        {
            JsonObject last = array.size() > 0 && array.get(array.size() - 1).isJsonObject() ? array.get(array.size() - 1).getAsJsonObject() : hitboxPoint(0.0F, 0.0F);
            float x = hitboxPointCoord(last, "x", 0.0F) + 0.25F;
            float z = hitboxPointCoord(last, "z", 0.0F);
            array.add(hitboxPoint(clampFloat(x, -2.5F, 2.5F), z));
        }
        display.add(key, array);
        return array;
    }

    private JsonObject hitboxPoint(float x, float z)
    {
        JsonObject point = new JsonObject();
        // Coordinates are stored as two-decimal strings.
        point.addProperty("x", formatHitboxFloat(x));
        point.addProperty("z", formatHitboxFloat(z));
        return point;
    }

    private String hitboxShape()
    {
        return normalizeHitboxShape(value("display.hitboxShape", "box"));
    }

    private String normalizeHitboxShape(String value)
    {
        // Anything other than sweep or polygon, case-insensitive, is a box.
        String shape = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return "sweep".equals(shape) || "polygon".equals(shape) ? shape : "box";
    }

    private String hitboxShapeLabel()
    {
        return switch (hitboxShape())
        {
            case "sweep" -> "Sweep";
            case "polygon" -> "Polygon";
            default -> "Box";
        };
    }

    private void openHitboxShapeFlyout()
    {
        syncFields();
        List<FlyoutRow> rows = new ArrayList<>();
        // The chosen shape goes through `setHitboxShape`.
        rows.add(new FlyoutRow("Box", "Resizable width / height / depth.", () -> setHitboxShape("box")));
        rows.add(new FlyoutRow("Sweep", "Editable chain points on the configured plane.", () -> setHitboxShape("sweep")));
        rows.add(new FlyoutRow("Polygon", "Draw or drag custom polygon vertices.", () -> setHitboxShape("polygon")));
        openFlyout("Hitbox Shape", rows, false);
    }

    private void setHitboxShape(String shape)
    {
        JsonObject display = section("display");
        // Stores the normalized shape, runs `normalizeHitboxDefaults` on the display section and
        // clears selection and drag state.
        display.addProperty("hitboxShape", normalizeHitboxShape(shape));
        normalizeHitboxDefaults(display);
        hitboxSelectedPoint = -1;
        hitboxDragPoint = -1;
        hitboxDragKind = "";
        flyout = null;
        status = "Hitbox shape changed: " + hitboxShapeLabel();
        init();
    }

private float hitboxWidth()
{
    return hitboxFloat("hitboxWidth", defaultHitboxWidth(), 0.05F, 6.0F);
}

private float hitboxHeight()
{
    return hitboxFloat("hitboxHeight", defaultHitboxHeight(), 0.05F, 8.0F);
}

private float hitboxDepth()
{
    return hitboxFloat("hitboxDepth", defaultHitboxDepth(hitboxWidth()), 0.05F, 6.0F);
}

private float hitboxEyeHeight()
{
    return hitboxFloat("hitboxEyeHeight", defaultHitboxEyeHeight(hitboxHeight()), 0.0F, 8.0F);
}

private float hitboxOffsetX()
{
    return hitboxFloat("hitboxOffsetX", 0.0F, -3.0F, 3.0F);
}

private float hitboxOffsetY()
{
    // The Y offset falls back to 52% of the height, but at least 0.55.
    return hitboxFloat("hitboxOffsetY", Math.max(0.55F, hitboxHeight() * 0.52F), -1.0F, 8.0F);
}

private float hitboxOffsetZ()
{
    return hitboxFloat("hitboxOffsetZ", 0.0F, -3.0F, 3.0F);
}

private float hitboxFloat(String key, float fallback, float min, float max)
{
    // Reads display.<key> as text. Unreadable or non-finite values use the fallback, then the
    // range is applied: a stored height of "9" reads as 8.0.
    float value = parseFloat(value("display." + key, ""), fallback);
    if (!Float.isFinite(value))
    {
        value = fallback;
    }
    return clampFloat(value, min, max);
}

private float defaultHitboxWidth()
{
    // Size 5 is scale 1, and sizes below 1 count as 1. Profile 1 gives 0.22 per scale unit,
    // profile 2 gives 1.1 and anything else 0.6. Size 10 with profile 2 gives 2.2.
    float scale = Math.max(1, intValue("display.size", 5)) / 5.0F;
    int hitboxState = intValue("display.hitboxState", 0);
    if (hitboxState == 1)
    {
        return 0.22F * scale;
    }
    if (hitboxState == 2)
    {
        return 1.1F * scale;
    }
    return 0.6F * scale;
}

private float defaultHitboxHeight()
{
    // Heights use the same scale: 0.7 for profile 1, 2.4 for profile 2, 1.8 otherwise.
    float scale = Math.max(1, intValue("display.size", 5)) / 5.0F;
    int hitboxState = intValue("display.hitboxState", 0);
    if (hitboxState == 1)
    {
        return 0.7F * scale;
    }
    if (hitboxState == 2)
    {
        return 2.4F * scale;
    }
    return 1.8F * scale;
}

private float defaultHitboxDepth(float width)
{
    // Depth defaults to the width, but at least 0.05.
    return Math.max(0.05F, width);
}

private float defaultHitboxEyeHeight(float height)
{
    // Eye height defaults to 85% of the height, within 0..8.
    return clampFloat(height * 0.85F, 0.0F, 8.0F);
}

private void resetHitboxBox()
{
    // Syncs first so a size or profile typed but not yet synced drives the new defaults.
    syncFields();
    JsonObject display = section("display");
    display.addProperty("hitboxWidth", formatHitboxFloat(defaultHitboxWidth()));
    float height = defaultHitboxHeight();
    display.addProperty("hitboxHeight", formatHitboxFloat(height));
    display.addProperty("hitboxDepth", formatHitboxFloat(defaultHitboxDepth(defaultHitboxWidth())));
    display.addProperty("hitboxEyeHeight", formatHitboxFloat(defaultHitboxEyeHeight(height)));
    display.addProperty("hitboxOffsetX", "0.00");
    // The Y offset is half the height again so the box stands on the ground.
    display.addProperty("hitboxOffsetY", formatHitboxFloat(height * 0.5F));
    display.addProperty("hitboxOffsetZ", "0.00");
    status = "Hitbox box values reset.";
    init();
}

    private JsonArray activeHitboxPoints()
    {
        JsonObject display = section("display");
        // `normalizeHitboxDefaults` runs before the shape is read, so the shape checked below is
        // the one it stored. The polygon list needs 3 points and the sweep list 2, with defaults
        // created as needed.
        normalizeHitboxDefaults(display);
        return "polygon".equals(hitboxShape())
                ? ensureHitboxPoints(display, "hitboxPolygonPoints", 3, true)
                : ensureHitboxPoints(display, "hitboxSweepPoints", 2, false);
    }

private void adjustHitboxPointCount(int delta)
{
    syncFields();
    String shape = hitboxShape();
    // Box shapes have no point list.
    if (!"sweep".equals(shape) && !"polygon".equals(shape))
    {
        status = "Box hitbox has no editable point list.";
        return;
    }
    JsonArray array = activeHitboxPoints();
    int minimum = "polygon".equals(shape) ? 3 : 2;
    if (delta < 0)
    {
        // Removing stops at the minimum point count and otherwise removes the selected point, or
        // the last one when nothing is selected.
        if (array.size() <= minimum)
        {
            status = hitboxShapeLabel() + " needs at least " + minimum + " points.";
            return;
        }
        int point = clamp(hitboxSelectedPoint >= 0 ? hitboxSelectedPoint : array.size() - 1, 0, array.size() - 1);
        array.remove(point);
        hitboxSelectedPoint = Math.min(point, array.size() - 1);
        status = "Hitbox point removed.";
        init();
        return;
    }
    // Adding inserts the midpoint between the source point and the next one, wrapping to the
    // first. With points (0,0) and (1,0) and no selection, the source is the last point, the next
    // is point 0, and (0.5, 0) is appended because the insert position equals the size.
    int src = clamp(hitboxSelectedPoint >= 0 ? hitboxSelectedPoint : array.size() - 1, 0, array.size() - 1);
    JsonObject a = array.get(src).isJsonObject() ? array.get(src).getAsJsonObject() : hitboxPoint(0.0F, 0.0F);
    JsonObject b = array.get((src + 1) % array.size()).isJsonObject() ? array.get((src + 1) % array.size()).getAsJsonObject() : a;
    float x = (hitboxPointCoord(a, "x", 0.0F) + hitboxPointCoord(b, "x", hitboxPointCoord(a, "x", 0.0F))) * 0.5F;
    float z = (hitboxPointCoord(a, "z", 0.0F) + hitboxPointCoord(b, "z", hitboxPointCoord(a, "z", 0.0F))) * 0.5F;
    // The list is rebuilt into a new array with the new point spliced in, then stored in place of
    // the old list.
    JsonArray next = new JsonArray();
    int insertAfter = src + 1;
    for (int i = 0; i < array.size(); i++)
    {
        if (i == insertAfter)
        {
            next.add(hitboxPoint(x, z));
        }
        next.add(array.get(i));
    }
    if (insertAfter >= array.size())
    {
        next.add(hitboxPoint(x, z));
    }
    section("display").add("polygon".equals(shape) ? "hitboxPolygonPoints" : "hitboxSweepPoints", next);
    hitboxSelectedPoint = insertAfter;
    status = "Hitbox point added.";
    init();
}

private float hitboxPointCoord(JsonObject point, String key, float fallback)
{
    // Accepts numbers or numeric text; a missing or null coordinate gives the fallback.
    JsonElement element = point == null ? null : point.get(key);
    if (element == null || element.isJsonNull())
    {
        return fallback;
    }
    try
    {
        return element.getAsFloat();
    }
    catch (RuntimeException ignored)
    {
        return parseFloat(element.getAsString(), fallback);
    }
}

private void setHitboxPoint(JsonObject point, float x, float z)
{
    if (point == null)
    {
        return;
    }
    // Point coordinates are clamped to ±3 blocks.
    point.addProperty("x", formatHitboxFloat(clampFloat(x, -3.0F, 3.0F)));
    point.addProperty("z", formatHitboxFloat(clampFloat(z, -3.0F, 3.0F)));
}

    private JsonArray array(JsonObject object, String key)
    {
        // Returns the stored array, or a new array that is not attached to the object when the key
        // is missing.
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private JsonArray ensureArray(JsonObject object, String key, int size)
    {
        // Pads with empty objects up to the size and always stores the array back, so a new array
        // becomes part of the draft.
        JsonArray array = array(object, key);
        while (array.size() < size)
        {
            array.add(new JsonObject());
        }
        object.add(key, array);
        return array;
    }

    private String value(String path, String fallback)
    {
        // Primitives come back as text (20 becomes "20"). Objects, arrays, null and missing paths
        // give the fallback.
        JsonElement element = element(path);
        if (element == null || element.isJsonNull())
        {
            return fallback;
        }
        try
        {
            return element.getAsString();
        }
        catch (RuntimeException ignored)
        {
            return fallback;
        }
    }

    private JsonElement element(String path)
    {
        // Walks dot-separated keys from the draft root. A missing or non-object step gives null,
        // for example display.renderVisibility.mode when renderVisibility is absent.
        if (data == null || path == null || path.isBlank())
        {
            return null;
        }
        JsonElement current = data;
        for (String part : path.split("\\."))
        {
            if (current == null || !current.isJsonObject())
            {
                return null;
            }
            current = current.getAsJsonObject().get(part);
        }
        return current;
    }

    private void set(String path, String value)
    {
        // Values are stored trimmed as strings, and null is stored as "". A path with fewer than
        // two parts is ignored.
        String[] parts = path == null ? new String[0] : path.split("\\.");
        JsonObject object = pathParent(parts);
        if (object == null)
        {
            return;
        }
        object.addProperty(parts[parts.length - 1], value == null ? "" : value.trim());
    }

    private void setBool(String path, boolean value)
    {
        String[] parts = path == null ? new String[0] : path.split("\\.");
        JsonObject object = pathParent(parts);
        if (object != null)
        {
            object.addProperty(parts[parts.length - 1], value);
        }
    }

    private void setInt(String path, int value)
    {
        String[] parts = path == null ? new String[0] : path.split("\\.");
        JsonObject object = pathParent(parts);
        if (object != null)
        {
            object.addProperty(parts[parts.length - 1], value);
        }
    }

    private JsonObject pathParent(String[] parts) {
        // Needs at least a section and a key. The section comes from `section`, and every
        // intermediate that is missing or not an object is replaced by a new object.
        if (parts == null || parts.length < 2)
            return null;
        JsonObject current = section(parts[0]);
        for (int i = 1; i < parts.length - 1; i++) {
            JsonElement child = current.get(parts[i]);
            if (child != null && child.isJsonObject()) {
                current = child.getAsJsonObject();
            } else {
                JsonObject next = new JsonObject();
                current.add(parts[i], next);
                current = next;
            }
        }
        return current;
    }

    private int intValue(String path, int fallback) {
        // Reads numbers directly, then trimmed numeric text; anything else gives the fallback. A
        // stored 1.5 gives 1, and the text "1.5" gives the fallback.
        JsonElement element = element(path);
        if (element == null || element.isJsonNull())
            return fallback;
        try {
            return element.getAsInt();
        } catch (RuntimeException ignored) {
            try {
                return Integer.parseInt(element.getAsString().trim());
            } catch (RuntimeException ignoredAgain) {
                return fallback;
            }
        }
    }

    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static float parseFloat(String value, float fallback) {
        try {
            return Float.parseFloat(value == null ? "" : value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String formatHitboxFloat(float value) {
        // Locale.ROOT keeps the decimal point a '.' whatever the user's locale.
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private boolean boolValue(String path, boolean fallback) {
        // Beyond the existing text rule: for text such as "yes" the fallback is not used and the
        // result is false. Only non-primitive elements, which `value` cannot read, fall back to
        // the given default.
        JsonElement element = element(path);
        if (element == null || element.isJsonNull())
            return fallback;
        try {
            if (!element.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalStateException("not a boolean");
            }
            return element.getAsBoolean();
        } catch (RuntimeException ignored) {
            // Elements that are not JSON booleans are read as text. Only "1", "true" and "on" (any
            // case) count as true.
            String value = value(path, Boolean.toString(fallback));
            return "1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
        }
    }

    private void toggle(String path) {
        // The toggled value is stored as a JSON boolean, replacing any text form.
        syncFields();
        setBool(path, !boolValue(path, false));
        init();
    }

    private void cycleInt(String path, int min, int max) {
        syncFields();
        // Counts up from the stored value (min when absent) and wraps to min after max.
        int next = intValue(path, min) + 1;
        if (next > max)
            next = min;
        setInt(path, next);
        init();
    }

    private String labelBool(String label, String path) {
        // The path argument is not read; the label is only translated.
        return basicText(label);
    }

    private String labelInt(String label, String path) {
        // Label followed by the stored int, defaulting to 0.
        return basicText(label) + ": " + intValue(path, 0);
    }

    private String factionLabel() {
        JsonObject faction = section("faction");
        String name = text(faction, "name", "Unknown");
        // Shows the stored faction name and id, with "Unknown" for a missing name.
        int id = intValue("faction.id", 0);
        return "Faction: " + name + " (#" + id + ")";
    }

    private String deathFactionLabel() {
        // The death target falls back to the NPC's own faction, and a missing option shows the id
        // alone.
        int id = intValue("faction.deathFactionId", intValue("faction.id", 0));
        JsonObject match = factionOption(id);
        String name = text(match, "name", "#" + id);
        return "Death target: " + name;
    }

    // Builds the rule list from the single death-points setting when no list exists yet.
    private JsonArray deathRules() {
        // An existing list is returned as is. Otherwise a single-rule setup is converted:
        // deathPointsEnabled with deathPoints -5 becomes one rule "decrease 5". The new list is
        // stored, so the conversion happens once and is part of the draft.
        JsonObject faction = section("faction");
        JsonElement existing = faction.get("deathRules");
        if (existing != null && existing.isJsonArray())
            return existing.getAsJsonArray();
        JsonArray rules = new JsonArray();
        if (boolValue("faction.deathPointsEnabled", false)) {
            JsonObject rule = new JsonObject();
            rule.addProperty("factionId", intValue("faction.deathFactionId", intValue("faction.id", 0)));
            rule.addProperty("op", "decrease");
            rule.addProperty("points", Math.abs(intValue("faction.deathPoints", 0)));
            rules.add(rule);
        }
        faction.add("deathRules", rules);
        return rules;
    }

    private JsonObject deathRule(int index) {
        JsonArray rules = deathRules();
        // An out-of-range index returns a detached empty object, so writes to it are lost.
        if (index >= 0 && index < rules.size() && rules.get(index).isJsonObject())
            return rules.get(index).getAsJsonObject();
        return new JsonObject();
    }

    private void openDeathRules() {
        syncFields();
        // Opens the list editor on the live rules and the faction options. Its result replaces the
        // stored rules.
        EditorGuiScaleGuard.openUnscaledScreen(new NpcBasicListEditorScreen(
                this,
                NpcBasicListEditorScreen.Kind.DEATH,
                deathRules(),
                array(section("faction"), "options"),
                rows -> {
                    section("faction").add("deathRules", rows);
                    init();
                }));
    }

    private void addDeathRule() {
        syncFields();
        JsonObject rule = new JsonObject();
        // New rules target the NPC's own faction with "increase 1". The scroll jumps to the end:
        // with 12 rules and 9 visible rows it becomes 3.
        rule.addProperty("factionId", intValue("faction.id", 0));
        rule.addProperty("op", "increase");
        rule.addProperty("points", 1);
        JsonArray rules = deathRules();
        rules.add(rule);
        deathRuleEditingIndex = rules.size() - 1;
        deathRulesScroll = Math.max(0, rules.size() - deathRulesVisibleRows(deathRulesModalHeight()));
        status = "On death faction rule added.";
    }

    private void deleteDeathRule(int index) {
        syncFields();
        JsonArray rules = deathRules();
        // Out-of-range indexes are ignored. The editing index follows the removal: editing the
        // removed row stops, and later rows shift up by one.
        if (index >= 0 && index < rules.size()) {
            rules.remove(index);
            if (deathRuleEditingIndex == index)
                deathRuleEditingIndex = -1;
            else if (deathRuleEditingIndex > index)
                deathRuleEditingIndex--;
            deathRulesScroll = clamp(deathRulesScroll, 0,
                    Math.max(0, rules.size() - deathRulesVisibleRows(deathRulesModalHeight())));
            status = "On death faction rule deleted.";
        }
    }

    private void cycleDeathRuleOp(int index) {
        syncFields();
        JsonObject rule = deathRule(index);
        String op = deathRuleOp(rule);
        // Cycles increase, then decrease, then set, then back to increase.
        String next = "increase".equals(op) ? "decrease" : "decrease".equals(op) ? "set" : "increase";
        rule.addProperty("op", next);
    }

    private void openDeathRuleFactionFlyout(int index) {
        syncFields();
        JsonArray options = array(section("faction"), "options");
        List<FlyoutRow> rows = new ArrayList<>();
        // Picking a faction sets only the rule's faction id. No list means a status message and no
        // flyout.
        for (EditorValueProvider.FactionEntry entry : EditorValueProvider.factionEntries(options)) {
            int id = entry.id();
            String name = entry.name();
            rows.add(new FlyoutRow(name, "#" + id, () -> {
                JsonObject rule = deathRule(index);
                rule.addProperty("factionId", id);
                flyout = null;
                init();
            }));
        }
        if (rows.isEmpty()) {
            status = "No CustomNPCs faction list found.";
            return;
        }
        openFlyout("On Death Faction", rows, true);
    }

    private String deathRuleFactionLabel(JsonObject rule) {
        int id = intFrom(rule, "factionId", intValue("faction.id", 0));
        JsonObject match = factionOption(id);
        String name = text(match, "name", "Faction " + id);
        return name + " (#" + id + ")";
    }

    private String deathRuleOp(JsonObject rule) {
        // Text is trimmed and lower-cased. take, remove and subtract mean decrease, and anything
        // unknown means increase.
        String op = text(rule, "op", "increase").trim().toLowerCase(Locale.ROOT);
        if ("set".equals(op))
            return "set";
        if ("decrease".equals(op) || "take".equals(op) || "remove".equals(op) || "subtract".equals(op))
            return "decrease";
        return "increase";
    }

    private String deathRuleOpLabel(JsonObject rule) {
        String op = deathRuleOp(rule);
        if ("set".equals(op))
            return "Set";
        return "decrease".equals(op) ? "Decrease" : "Increase";
    }

    private String deathRulePointsValue(int index) {
        JsonObject rule = deathRule(index);
        return text(rule, "points", "0");
    }

    private void setDeathRulePoints(int index, String value) {
        JsonObject rule = deathRule(index);
        // Blank or "-" is stored as text so a number can be typed one character at a time. Other
        // text is parsed, so "-7" gives -7 and unreadable text keeps the old points.
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank() || "-".equals(clean))
            rule.addProperty("points", clean);
        else
            rule.addProperty("points", parseInt(clean, intFrom(rule, "points", 0)));
    }

    private JsonObject factionOption(int id) {
        // Looks up the option by id, returning an empty object when there is none.
        JsonArray options = array(section("faction"), "options");
        for (EditorValueProvider.FactionEntry entry : EditorValueProvider.factionEntries(options)) {
            if (entry.id() == id)
                return entry.source();
        }
        return new JsonObject();
    }

    private JsonArray globalFactions() {
        JsonObject faction = section("faction");
        JsonArray global = array(faction, "globalFactions");
        // An empty global list is seeded from a deep copy of the faction options. The array is
        // always stored back, so the draft gains an empty list when both are missing.
        if (global.size() == 0) {
            JsonArray options = array(faction, "options");
            if (options.size() > 0) {
                global = options.deepCopy();
                faction.add("globalFactions", global);
            }
        }
        faction.add("globalFactions", global);
        return global;
    }

    private List<Integer> visibleGlobalFactionIndexes() {
        JsonArray factions = globalFactions();
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < factions.size(); i++) {
            JsonElement element = factions.get(i);
            if (element == null || !element.isJsonObject())
                continue;
            // Rows flagged for deletion stay in the array for the save but are hidden from the
            // list.
            if (!boolFrom(element.getAsJsonObject(), "delete", false))
                indexes.add(i);
        }
        return indexes;
    }

    private void syncGlobalFactionIndex() {
        List<Integer> indexes = visibleGlobalFactionIndexes();
        // The index is clamped into the visible range, or to 0 when the list is empty.
        globalFactionIndex = clamp(globalFactionIndex, 0, Math.max(0, indexes.size() - 1));
    }

    private JsonObject selectedGlobalFaction() {
        List<Integer> indexes = visibleGlobalFactionIndexes();
        if (indexes.isEmpty())
            return null;
        // Re-clamps before reading the row.
        globalFactionIndex = clamp(globalFactionIndex, 0, indexes.size() - 1);
        JsonElement element = globalFactions().get(indexes.get(globalFactionIndex));
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private void addGlobalFactionDraft() {
        syncFields();
        JsonArray factions = globalFactions();
        int next = 1;
        String name;
        // Picks the first name new_faction_N not already used, ignoring case.
        do {
            name = "new_faction_" + next++;
        } while (globalFactionNameExists(name));
        JsonObject entry = new JsonObject();
        // An id of -1 marks a faction that exists only in the draft; the status says Save applies
        // it.
        entry.addProperty("id", -1);
        entry.addProperty("name", name);
        entry.addProperty("color", 0xFFFFFF);
        entry.addProperty("defaultPoints", 0);
        entry.addProperty("neutralPoints", 0);
        entry.addProperty("friendlyPoints", 0);
        entry.addProperty("hidden", false);
        entry.addProperty("attackedByMobs", false);
        entry.add("hostileIds", new JsonArray());
        factions.add(entry);
        // Selects the new row, the last visible one.
        globalFactionIndex = visibleGlobalFactionIndexes().size() - 1;
        status = "New global faction draft added. Save applies it to CustomNPCs.";
        init();
    }

    private boolean globalFactionNameExists(String name) {
        for (JsonElement element : globalFactions()) {
            if (element != null && element.isJsonObject()
                    && name.equalsIgnoreCase(text(element.getAsJsonObject(), "name", "")))
                return true;
        }
        return false;
    }

    private void deleteCheckedGlobalFactions() {
        syncFields();
        JsonArray factions = globalFactions();
        // Walks backwards so a removal does not shift rows not yet visited. Rows with a negative
        // id are removed; saved rows are flagged for deletion instead.
        for (int i = factions.size() - 1; i >= 0; i--) {
            if (checkedGlobalFactions.contains(factions.get(i))) {
                JsonObject row = factions.get(i).getAsJsonObject();
                if (intFrom(row, "id", -1) < 0)
                    factions.remove(i);
                else
                    row.addProperty("delete", true);
            }
        }
        checkedGlobalFactions.clear();
        syncGlobalFactionIndex();
        init();
    }

    private void deleteSelectedGlobalFaction() {
        syncFields();
        JsonObject selected = selectedGlobalFaction();
        if (selected == null)
            return;
        int id = intFrom(selected, "id", -1);
        // Draft-only factions are removed outright, and saved ones are flagged.
        if (id < 0) {
            JsonArray factions = globalFactions();
            List<Integer> indexes = visibleGlobalFactionIndexes();
            if (!indexes.isEmpty())
                factions.remove(indexes.get(globalFactionIndex).intValue());
        } else {
            selected.addProperty("delete", true);
        }
        globalFactionIndex = clamp(globalFactionIndex, 0, Math.max(0, visibleGlobalFactionIndexes().size() - 1));
        status = "Global faction delete marked. Save applies it to CustomNPCs.";
        init();
    }

    private void toggleGlobalFactionBool(String key) {
        syncFields();
        JsonObject selected = selectedGlobalFaction();
        if (selected == null)
            return;
        // Flips the selected faction's flag, treating a missing flag as false.
        selected.addProperty(key, !boolFrom(selected, key, false));
        init();
    }

    private void syncGlobalFactionField(String key, String raw) {
        JsonObject selected = selectedGlobalFaction();
        if (selected == null)
            return;
        // Writes into the selected faction. Unreadable colour or point text keeps the old value.
        String field = key.substring("globalFaction.".length());
        if ("name".equals(field))
            selected.addProperty("name", raw == null ? "" : raw.trim());
        else if ("color".equals(field))
            selected.addProperty("color", parseColor(raw, intFrom(selected, "color", 0xFFFFFF)));
        else if ("defaultPoints".equals(field) || "neutralPoints".equals(field) || "friendlyPoints".equals(field))
            selected.addProperty(field, parseInt(raw, intFrom(selected, field, 0)));
        else if ("hostileIds".equals(field)) {
            JsonArray ids = new JsonArray();
            // Splits on commas and whitespace. "3, x 5" gives [3, 0, 5] because unreadable parts
            // become 0.
            String[] parts = (raw == null ? "" : raw).split("[,\\s]+");
            for (String part : parts) {
                if (!part.isBlank())
                    ids.add(parseInt(part, 0));
            }
            selected.add("hostileIds", ids);
        }
    }

    private String hostileIdsText(JsonObject selected) {
        // Non-integer entries are left out of the text.
        JsonArray ids = array(selected, "hostileIds");
        List<String> values = new ArrayList<>();
        for (JsonElement element : ids) {
            try {
                values.add(Integer.toString(element.getAsInt()));
            } catch (RuntimeException ignored) {
            }
        }
        return String.join(", ", values);
    }

    private void openTextureModeFlyout() {
        syncFields();
        List<FlyoutRow> rows = new ArrayList<>();
        // Three modes are offered; native is never picked here because it depends on the renderer.
        rows.add(new FlyoutRow("Texture", "CustomNPCs texture/resource path",
                () -> setStringChoice("display.textureMode", "texture")));
        rows.add(new FlyoutRow("URL", "Skin URL",
                () -> setStringChoice("display.textureMode", "url")));
        rows.add(new FlyoutRow("Player Skin", "Minecraft player skin name",
                () -> setStringChoice("display.textureMode", "player")));
        openFlyout("Texture Type", rows, false);
    }

    private void openTextureSelector(String title, String path, String pathHint) {
        syncFields();
        texturePickerTarget = path;
        texturePickerDomain = null;
        texturePickerLocation = "";
        texturePickerHint = normalizeTextureHint(pathHint);
        texturePickerCatalogPage = 0;
        // Starts browsing in the current value's folder, for example
        // minecraft:textures/entity/steve.png opens domain minecraft at textures/entity/. Without
        // a readable value the domain list is shown.
        String current = value(path, "");
        ResourceLocation currentId = parseResourceLocation(current);
        if (currentId != null) {
            texturePickerDomain = resourceNamespace(currentId);
            texturePickerLocation = parentLocation(resourcePath(currentId));
        }
        openTexturePickerFlyout(title);
    }

    private void openTexturePickerFlyout(String title) {
        List<FlyoutRow> rows = new ArrayList<>();
        String current = value(texturePickerTarget, "");
        // Each open requests one server catalog page of 20 entries starting at page × 20.
        DrmTextureAssetCache.CatalogPage serverPage = DrmTextureAssetCache.catalogPage("", texturePickerCatalogPage * 20, 20);
        List<ResourceLocation> textures = customNpcTextureAssets(serverPage);
        // Top level: one row per namespace found in the sources.
        if (texturePickerDomain == null || texturePickerDomain.isBlank()) {
            Set<String> domains = new LinkedHashSet<>();
            for (ResourceLocation texture : textures)
                domains.add(resourceNamespace(texture));
            for (String domain : domains) {
                rows.add(new FlyoutRow("\u25b8  " + domain, modelText("texture_picker.domain", "Resource domain"), () -> {
                    texturePickerDomain = domain;
                    // Opening a domain jumps straight to the hint folder when any texture under
                    // that prefix exists there.
                    texturePickerLocation = hasTexturePrefix(textures, domain, texturePickerHint)
                            ? texturePickerHint : "";
                    openTexturePickerFlyout(title);
                }));
            }
        } else {
            // Parent label: textures/entity/ drops its trailing slash, the parent is textures/,
            // and the label shows minecraft:textures/.
            String parentScope = texturePickerLocation.isBlank() ? modelText("texture_picker.domains", "Resource domains")
                    : texturePickerDomain + ":" + parentLocation(texturePickerLocation.substring(0, texturePickerLocation.length() - 1));
            rows.add(new FlyoutRow("\u2191  " + modelText("texture_picker.parent", "Parent folder"), parentScope, () -> {
                // Going up from a domain's root returns to the domain list.
                if (texturePickerLocation.isBlank())
                    texturePickerDomain = null;
                else
                    texturePickerLocation = parentLocation(texturePickerLocation.substring(0, texturePickerLocation.length() - 1));
                openTexturePickerFlyout(title);
            }));
            if (!current.isBlank())
                rows.add(new FlyoutRow("\u2713  " + modelText("texture_picker.selected", "Selected texture"), current,
                        () -> chooseTextureValue(title, texturePickerTarget, current)));
            Set<String> folders = new LinkedHashSet<>();
            Set<String> files = new LinkedHashSet<>();
            // Splits each path below the current folder into a direct file or the first folder
            // name; both sets keep first-seen order.
            for (ResourceLocation texture : textures) {
                if (!texturePickerDomain.equals(resourceNamespace(texture)))
                    continue;
                String resourcePath = resourcePath(texture);
                if (!resourcePath.startsWith(texturePickerLocation))
                    continue;
                String remainder = resourcePath.substring(texturePickerLocation.length());
                int slash = remainder.indexOf('/');
                if (slash >= 0)
                    folders.add(remainder.substring(0, slash));
                else
                    files.add(remainder);
            }
            for (String folder : folders) {
                rows.add(new FlyoutRow("\u25b8  " + folder, modelText("texture_picker.folder", "Folder"), () -> {
                    texturePickerLocation = texturePickerLocation + folder + "/";
                    openTexturePickerFlyout(title);
                }));
            }
            for (String file : files) {
                String id = texturePickerDomain + ":" + texturePickerLocation + file;
                rows.add(new FlyoutRow(file, id, () -> chooseTextureValue(title, texturePickerTarget, id)));
            }
        }
        // Page count rounded up, at least one: 45 textures make 3 pages.
        int serverPages = Math.max(1, (serverPage.total() + 20 - 1) / 20);
        // While the page is loading a single row offers a refresh. Otherwise previous and next
        // rows appear only where another page exists.
        if (serverPage.loading()) {
            rows.add(new FlyoutRow(modelText("texture_picker.loading", "Loading server texture page"),
                    (texturePickerCatalogPage + 1) + " / " + serverPages, () -> openTexturePickerFlyout(title)));
        } else {
            if (texturePickerCatalogPage > 0)
                rows.add(new FlyoutRow(modelText("texture_picker.previous_page", "Previous server page"),
                        texturePickerCatalogPage + " / " + serverPages, () -> {
                            texturePickerCatalogPage--;
                            openTexturePickerFlyout(title);
                        }));
            if (texturePickerCatalogPage + 1 < serverPages)
                rows.add(new FlyoutRow(modelText("texture_picker.next_page", "Next server page"),
                        (texturePickerCatalogPage + 2) + " / " + serverPages, () -> {
                            texturePickerCatalogPage++;
                            openTexturePickerFlyout(title);
                        }));
        }
        // When the list would be empty, or would only hold the Selected row, only the status
        // changes and the current flyout is kept.
        if (rows.isEmpty() || rows.size() == (current.isBlank() ? 0 : 1)) {
            status = modelText("texture_picker_empty", "No PNG textures found under DRM assets or loaded resources.");
            return;
        }
        openFlyout(title, rows, true);
    }

    private void openFactionFlyout(String title, String idPath, String namePath) {
        syncFields();
        JsonArray options = array(section("faction"), "options");
        List<FlyoutRow> rows = new ArrayList<>();
        for (EditorValueProvider.FactionEntry entry : EditorValueProvider.factionEntries(options)) {
            int id = entry.id();
            String name = entry.name();
            rows.add(new FlyoutRow(name, "#" + id, () -> {
                // The id is stored as an int and the name as text when a name path is given.
                setInt(idPath, id);
                if (namePath != null)
                    set(namePath, name);
                flyout = null;
                init();
            }));
        }
        if (rows.isEmpty()) {
            status = "No CustomNPCs faction list found.";
            return;
        }
        openFlyout(title, rows, false);
    }

    private void openChoiceFlyout(String title, String path, Choice[] choices) {
        syncFields();
        // After a role button press the choices open as a dropdown at that button, with option
        // keys taken from each choice's value.
        if (choiceAnchor != null) {
            java.util.List<EditorInlineDropdown.Option> options = java.util.Arrays.stream(choices)
                    .map(choice -> new EditorInlineDropdown.Option(Integer.toString(choice.value), basicText(choice.label)))
                    .toList();
            EditorDropdownLayer.open(this, font, choiceAnchor, options, Integer.toString(intValue(path, 0)),
                    editorWidth(), editorHeight(), renderScale(), value -> {
                        // The dropdown result is the option key, parsed back to the int written to
                        // the path.
                        setInt(path, Integer.parseInt(value));
                        init();
                    });
            return;
        }
        List<FlyoutRow> rows = new ArrayList<>();
        for (Choice choice : choices) {
            // Without an anchor the same choices open as the centred flyout.
            rows.add(new FlyoutRow(choice.label, choice.detail, () -> {
                setInt(path, choice.value);
                flyout = null;
                init();
            }));
        }
        openFlyout(title, rows, false);
    }

    private void openFlyout(String title, List<FlyoutRow> rows, boolean searchable) {
        // Non-searchable lists open as a dropdown when an anchor exists, using the row index as
        // the key. Searchable lists always use the centred flyout.
        if (!searchable && choiceAnchor != null && !rows.isEmpty()) {
            java.util.ArrayList<EditorInlineDropdown.Option> options = new java.util.ArrayList<>();
            for (int i = 0; i < rows.size(); i++)
                options.add(new EditorInlineDropdown.Option(Integer.toString(i), rows.get(i).label));
            EditorDropdownLayer.open(this, font, choiceAnchor, options, "",
                    editorWidth(), editorHeight(), renderScale(), value ->
                            rows.get(Integer.parseInt(value)).action.run());
            return;
        }
        flyout = new Flyout(title, rows, searchable);
        // A new flyout starts at the top with an empty, unfocused search.
        flyoutScroll = 0;
        flyoutSearch = "";
        flyoutSearchFocused = false;
        flyoutScrollbarDragging = false;
    }

    private void openCreatureFlyout() {
        openChoiceFlyout("Creature Type", "combat.creatureType", creatureChoices());
    }

    private void openLootModeFlyout() {
        openChoiceFlyout("Loot Mode", "inventory.lootMode", lootChoices());
    }

    private void setStringChoice(String path, String value) {
        set(path, value);
        // Texture mode changes are pushed to the preview entity right away.
        refreshPreviewEntity();
        flyout = null;
        init();
    }

    private void chooseTextureValue(String title, String path, String value) {
        set(path, value);
        // Reloads the chosen texture and repaints the preview. For display paths the flyout stays
        // open and only its rows refresh, which is why Escape on this flyout rebuilds.
        DrmTextureAssetCache.reload(value);
        refreshPreviewEntity();
        status = "Previewing " + value + ". Save applies it to the NPC.";
        if (path != null && path.startsWith("display.")) {
            refreshTexturePickerFlyoutRowsPreservingInput();
            return;
        }
        flyout = null;
        init();
    }

    private boolean texturePreviewFlyout() {
        // True while the texture picker for a display field is open. It widens the flyout and adds
        // its preview column.
        return flyout != null && texturePickerTarget != null && texturePickerTarget.startsWith("display.");
    }

    private String texturePickerScope() {
        // "domain:folder/" while inside a domain, otherwise the domain-list title.
        if (texturePickerDomain != null && !texturePickerDomain.isBlank()) {
            return texturePickerDomain + ":" + texturePickerLocation;
        }
        return modelText("texture_picker.domains", "Resource domains");
    }

    private void refreshPreviewEntity() {
        // Only living entities can take the display and equipment values.
        Entity entity = clientEntity();
        if (entity instanceof LivingEntity living) {
            applyPreviewDisplay(living);
            applyPreviewEquipment(living);
        }
    }

    private List<ResourceLocation> customNpcTextureAssets(DrmTextureAssetCache.CatalogPage serverPage) {
        // Gathers loaded resource PNGs, bundled preset textures, local asset ids and the current
        // server page, dropping duplicates and sorting by their string form.
        Set<ResourceLocation> discovered = new LinkedHashSet<>();
        discovered.addAll(ClientTextureResourceCatalog.pngTextures());
        for (NpcBundledModelCatalog.Preset preset : NpcBundledModelCatalog.all()) {
            for (String textureId : preset.textureIds()) {
                ResourceLocation location = parseResourceLocation(textureId);
                if (location != null) {
                    discovered.add(location);
                }
            }
        }
        for (String textureId : DrmTextureAssetCache.localAssetIds()) {
            ResourceLocation location = parseResourceLocation(textureId);
            if (location != null) {
                discovered.add(location);
            }
        }
        for (String textureId : serverPage == null ? List.<String>of() : serverPage.entries()) {
            ResourceLocation location = parseResourceLocation(textureId);
            if (location != null) {
                discovered.add(location);
            }
        }
        List<ResourceLocation> values = new ArrayList<>(discovered);
        values.sort(Comparator.comparing(ResourceLocation::toString));
        return values;
    }

    void receiveDrmTextureAssetPage() {
        // A new catalog page refreshes an open texture picker.
        refreshTexturePickerFlyoutRowsPreservingInput();
    }

    void receiveDrmTextureAssetData(String id) {
        // New texture data repaints both preview paths.
        refreshPreviewEntity();
        GeckoLibCompat.restartPreview();
    }

    private void refreshTexturePickerFlyoutRowsPreservingInput() {
        if (!texturePreviewFlyout()) {
            return;
        }
        // Reopening resets the search, so the query and focus are saved first and restored after.
        String search = flyoutSearch;
        boolean focused = flyoutSearchFocused;
        openTexturePickerFlyout(flyout.title());
        flyoutSearch = search;
        flyoutSearchFocused = focused;
    }

    private ResourceLocation parseResourceLocation(String value) {
        // URLs are not resource ids. Text that is not a valid id gives null.
        if (value == null || value.isBlank() || value.startsWith("http")) {
            return null;
        }
        return ResourceLocation.tryParse(value);
    }

    private String resourceNamespace(ResourceLocation location) {
        return location == null ? "" : location.getNamespace();
    }

    private String resourcePath(ResourceLocation location) {
        return location == null ? "" : location.getPath();
    }

    private String parentLocation(String path) {
        // Backslashes become '/'. "a/b/c.png" gives "a/b/", and a path without '/' gives "".
        String normalized = path == null ? "" : path.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        return slash < 0 ? "" : normalized.substring(0, slash + 1);
    }

    private String normalizeTextureHint(String pathHint) {
        // "/textures" becomes "textures/"; leading slashes are removed and one trailing slash is
        // ensured.
        String value = pathHint == null ? "" : pathHint.trim().replace('\\', '/');
        while (value.startsWith("/")) {
            value = value.substring(1);
        }
        if (!value.isBlank() && !value.endsWith("/")) {
            value = value + "/";
        }
        return value;
    }

    private boolean hasTexturePrefix(List<ResourceLocation> textures, String domain, String prefix) {
        // A blank prefix never matches.
        if (prefix == null || prefix.isBlank()) {
            return false;
        }
        for (ResourceLocation texture : textures) {
            if (domain.equals(resourceNamespace(texture)) && resourcePath(texture).startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private String activeTextureMode(NpcModelSettings settings) {
        // The renderer's native texture mode overrides the stored mode only for modded entities
        // without an override.
        if (settings != null && "entity".equals(settings.provider) && !settings.usesEntityTextureOverride()) {
            return "native";
        }
        return value("display.textureMode", "texture");
    }

    private String textureModeLabel() {
        String mode = activeTextureMode(modelSettings());
        if ("native".equals(mode)) {
            return modelText("texture.native", "Native Entity");
        }
        if ("url".equals(mode)) {
            return "URL";
        }
        if ("player".equals(mode)) {
            return "Player";
        }
        return "Texture";
    }

    private String creatureTypeLabel() {
        return choiceLabel("Creature", "combat.creatureType", creatureChoices());
    }

    private String lootModeLabel() {
        return choiceLabel("Loot", "inventory.lootMode", lootChoices());
    }

    private String choiceLabel(String label, String path, Choice[] choices) {
        // A missing value counts as the first choice. A value no choice matches is shown as
        // Custom, so an animation value of 9 reads "Animation: Custom".
        int value = intValue(path, choices.length == 0 ? 0 : choices[0].value);
        for (Choice choice : choices) {
            if (choice.value == value) {
                return basicText(label) + ": " + basicText(choice.label);
            }
        }
        return basicText(label) + ": " + basicText("Custom");
    }

    /**
     * The int on each choice is the value stored at the setting's path; the index in the array has
     * no meaning.
     */
    private static Choice[] movingChoices() {
        return new Choice[]{new Choice(0, "Standing", "NPC stays around its home point."), new Choice(1, "Wandering", "NPC wanders within range."), new Choice(2, "Moving Path", "Uses CustomNPCs moving path data.")};
    }

    private static Choice[] standingChoices() {
        return new Choice[]{new Choice(0, "Normal", "Default idle behavior."), new Choice(1, "Manual", "Keeps the configured facing."), new Choice(2, "Rotation", "Rotates while idle.")};
    }

    private static Choice[] animationChoices() {
        return new Choice[]{new Choice(0, "Normal", "Default living animation."), new Choice(1, "Sitting", "Sitting pose."), new Choice(2, "Lying", "Lying pose."), new Choice(3, "Sneaking", "Sneaking pose."), new Choice(4, "Dancing", "Dancing animation."), new Choice(5, "Crawling", "Crawling pose.")};
    }

    private static Choice[] retaliateChoices() {
        return new Choice[]{new Choice(0, "Retaliate", "Attacks back when attacked."), new Choice(1, "Panic", "Runs from enemies."), new Choice(2, "Ignore", "Does not react to enemies.")};
    }

    private static Choice[] doorChoices() {
        return new Choice[]{new Choice(0, "Disabled", "Does not use doors."), new Choice(1, "Open", "Can open doors."), new Choice(2, "Break", "Can break doors if supported.")};
    }

    private static Choice[] shelterChoices() {
        return new Choice[]{new Choice(0, "Disabled", "No shelter behavior."), new Choice(1, "Sun", "Shelters from sun."), new Choice(2, "Dark", "Shelters from darkness.")};
    }

    private static Choice[] creatureChoices() {
        return new Choice[]{new Choice(0, "Normal", "CustomNPCs normal creature type."), new Choice(1, "Undead", "Undead creature type."), new Choice(2, "Arthropod", "Arthropod creature type.")};
    }

    private static Choice[] lootChoices() {
        return new Choice[]{new Choice(0, "Normal", "Uses CustomNPCs normal inventory drops."), new Choice(1, "Keep", "Keeps inventory items if supported."), new Choice(2, "Drop All", "Drops all configured items if supported.")};
    }

    private Choice[] renderVisibilityChoices() {
        // Modes 0..3 match the clamp in `normalizeDisplayDefaults`.
        return new Choice[]{
                new Choice(0, DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.always", "Always"), DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.always.help", "Render for the local player at all times.")),
                new Choice(1, DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.night", "Night"), DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.night.help", "Render while local world time is night.")),
                new Choice(2, DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.day", "Day"), DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.day.help", "Render while local world time is day.")),
                new Choice(3, DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.conditions", "Conditions"), DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.conditions.help", "Render from the synchronized per-player condition result."))
        };
    }

    private String renderInversionLabel() {
        // Shows Fail when inversion is on and Pass otherwise.
        String title = DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.result", "Result");
        String value = boolValue("display.renderVisibility.inverted", false)
                ? DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.result.fail", "Fail")
                : DochiGameEditorText.translateOrFallback("dochi.npc_basic.render_visibility.result.pass", "Pass");
        return title + ": " + value;
    }

    private static Choice[] nameplateChoices() {
        return new Choice[]{new Choice(0, "Shown", "Render the NPC nameplate."), new Choice(1, "Hidden", "Do not render the nameplate."), new Choice(2, "When Attacking", "Render the nameplate while the NPC is attacking.")};
    }

    private static Choice[] bossbarChoices() {
        return new Choice[]{new Choice(0, "Hidden", "Do not show a boss bar."), new Choice(1, "Shown", "Always show the boss bar when supported."), new Choice(2, "When Hit", "Show the boss bar after this NPC takes damage.")};
    }

    private static Choice[] hitboxChoices() {
        return new Choice[]{new Choice(0, "Normal", "Use the normal CustomNPCs hitbox."), new Choice(1, "Small", "Use a smaller hitbox profile."), new Choice(2, "Large", "Use a larger hitbox profile.")};
    }

    private void setDropChance(int index, String value) {
        // Rows outside the list are ignored. The chance is stored as trimmed text, "100" for null,
        // and a non-object row is replaced by a new object.
        if (index < 0) {
            return;
        }
        JsonArray drops = ensureArray(section("inventory"), "drops", 0);
        if (index >= drops.size()) {
            return;
        }
        JsonObject drop = drops.get(index).isJsonObject() ? drops.get(index).getAsJsonObject() : new JsonObject();
        drop.addProperty("chance", value == null ? "100" : value.trim());
        drops.set(index, drop);
    }

    private void setStackTarget(String target, JsonObject stack) {
        JsonObject inventory = section("inventory");
        // Stores a copy so the caller's object can change later. Armor is padded to four slots,
        // and drops keep their existing chance or get "100".
        JsonObject copy = stack == null ? emptyStack() : stack.deepCopy();
        if (target.startsWith("armor.")) {
            int index = parseTrailingIndex(target);
            JsonArray armor = ensureArray(inventory, "armor", 4);
            if (index >= 0 && index < armor.size()) {
                armor.set(index, copy);
            }
        } else if (target.startsWith("drop.")) {
            int index = parseTrailingIndex(target);
            JsonArray drops = ensureArray(inventory, "drops", 0);
            if (index >= 0 && index < drops.size()) {
                JsonObject existing = drops.get(index).isJsonObject() ? drops.get(index).getAsJsonObject() : new JsonObject();
                if (existing.has("chance")) {
                    copy.add("chance", existing.get("chance").deepCopy());
                } else {
                    copy.addProperty("chance", "100");
                }
                drops.set(index, copy);
            }
        } else {
            // Any other target, such as rightHand, is a direct key of the inventory section.
            inventory.add(target, copy);
        }
    }

    private JsonObject getStackTarget(String target) {
        // Returns the live stored object, so changes to it reach the draft. A missing slot returns
        // a detached empty stack.
        JsonObject inventory = section("inventory");
        if (target.startsWith("armor.")) {
            int index = parseTrailingIndex(target);
            JsonArray armor = ensureArray(inventory, "armor", 4);
            return index >= 0 && index < armor.size() && armor.get(index).isJsonObject() ? armor.get(index).getAsJsonObject() : emptyStack();
        }
        if (target.startsWith("drop.")) {
            int index = parseTrailingIndex(target);
            JsonArray drops = ensureArray(inventory, "drops", 0);
            return index >= 0 && index < drops.size() && drops.get(index).isJsonObject() ? drops.get(index).getAsJsonObject() : emptyStack();
        }
        JsonElement element = inventory.get(target);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : emptyStack();
    }

    private JsonObject emptyStack() {
        // An empty stack has a blank item, count 0 and blank nbt.
        JsonObject object = new JsonObject();
        object.addProperty("item", "");
        object.addProperty("count", 0);
        object.addProperty("nbt", "");
        return object;
    }

    private void clickTargetSlot(String target, int button) {
        syncFields();
        // Right-click picks up a non-empty slot.
        if (button == 1) {
            JsonObject existing = getStackTarget(target);
            if (!text(existing, "item", "").isBlank()) {
                carriedStack = existing.deepCopy();
                setStackTarget(target, emptyStack());
                status = "Picked from " + targetLabel(target) + ".";
            }
            init();
            return;
        }
        JsonObject existing = getStackTarget(target);
        // With a stack carried, any other button places it, replacing what the slot held.
        if (carriedStack != null && !text(carriedStack, "item", "").isBlank()) {
            String itemName = text(carriedStack, "item", "");
            setStackTarget(target, carriedStack);
            carriedStack = null;
            status = "Assigned " + itemName + " to " + targetLabel(target) + ".";
            init();
            return;
        }
        // Left-click with nothing carried opens the item picker. Its result is merged into a copy
        // of the slot's stack so fields such as a drop's chance survive.
        if (button == 0 && carriedStack == null) {
            EditorItemPickerScreen.open(this, new EditorItemPickerScreen.Selection(text(existing, "item", ""), text(existing, "nbt", ""), Math.max(1, intFrom(existing, "count", 1))), chosen -> {
                JsonObject copy = existing.deepCopy();
                copy.addProperty("item", chosen.itemId());
                copy.addProperty("nbt", chosen.nbt());
                copy.addProperty("count", chosen.count());
                setStackTarget(target, copy);
                init();
            });
            return;
        }
        // Remaining clicks pick up the slot's stack when it holds one.
        if (!text(existing, "item", "").isBlank()) {
            carriedStack = existing.deepCopy();
            setStackTarget(target, emptyStack());
            status = "Picked from " + targetLabel(target) + ".";
            init();
        }
    }

    /**
     * Clicking the player inventory while carrying discards the carried stack instead of taking a
     * new one. No branch here calls init.
     */
    private void clickPlayerSlot(int slotIndex) {
        if (carriedStack != null && !text(carriedStack, "item", "").isBlank()) {
            carriedStack = null;
            status = "Cleared carried item.";
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        Inventory inventory = minecraft.player.getInventory();
        // Slots outside the player's main inventory list are ignored.
        if (slotIndex < 0 || slotIndex >= inventory.items.size()) {
            return;
        }
        ItemStack stack = inventory.items.get(slotIndex);
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // Takes a JSON copy of the player's stack; the player's inventory itself is not changed.
        carriedStack = stackJson(stack);
        status = "Carrying " + text(carriedStack, "item", "") + " x" + intFrom(carriedStack, "count", 1) + ".";
    }

    private String targetLabel(String target) {
        // armor.2 gives Legs, indexes beyond the four armor names give "Armor n", and drop.0 gives
        // "Drop 1".
        if ("rightHand".equals(target)) {
            return "Right Hand";
        }
        if ("leftHand".equals(target)) {
            return "Left Hand";
        }
        if ("projectile".equals(target)) {
            return "Projectile";
        }
        if (target.startsWith("armor.")) {
            int index = parseTrailingIndex(target);
            String[] armorLabels = {"Head", "Chest", "Legs", "Boots"};
            if (index >= 0 && index < armorLabels.length) {
                return armorLabels[index];
            }
            return "Armor " + (index + 1);
        }
        if (target.startsWith("drop.")) {
            return "Drop " + (parseTrailingIndex(target) + 1);
        }
        return target;
    }

    private int parseTrailingIndex(String value) {
        // "drop.12" gives 12. A missing dot, nothing after it or non-numeric text gives -1.
        int dot = value == null ? -1 : value.lastIndexOf('.');
        if (dot >= 0 && dot + 1 < value.length()) {
            try {
                return Integer.parseInt(value.substring(dot + 1));
            } catch (RuntimeException ignored) {
                return -1;
            }
        }
        return -1;
    }

    private static int intFrom(JsonObject object, String key, int fallback) {
        // Numbers, and numeric text through Gson, are read as ints; anything else gives the
        // fallback.
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            return element.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean boolFrom(JsonObject object, String key, boolean fallback) {
        // Unlike `boolValue`, text such as "0", "false" or "off" is read as false, and unknown
        // text keeps the fallback.
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            if (!element.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalStateException("not a boolean");
            }
            return element.getAsBoolean();
        } catch (RuntimeException ignored) {
            String value = text(object, key, Boolean.toString(fallback));
            if ("1".equals(value) || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)) {
                return true;
            }
            if ("0".equals(value) || "false".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value)) {
                return false;
            }
            return fallback;
        }
    }

    private static String text(JsonObject object, String key, String fallback) {
        // Any primitive is returned as text, while objects, arrays and missing keys give the
        // fallback.
        JsonElement element = object == null ? null : object.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            return element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String firstNonBlank(String... values) {
        // Returns the first argument with non-blank text, trimmed, or "" when there is none.
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // All drawing happens in `renderScreen` under the editor scale.
        renderScreen(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // An open dropdown takes clicks before any editor logic.
        if (EditorDropdownLayer.click(this, mouseX, mouseY, button)) {
            return true;
        }
        return handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key order: dropdown, undo, redo and save shortcuts, Escape handling, then
        // overlay-specific input, flyout search, Tab focus and finally the focused widget.
        if (EditorDropdownLayer.key(this, keyCode)) {
            return true;
        }
        if (EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) {
            return true;
        }
        if (EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) {
            return true;
        }
        // The save shortcut is consumed even on a locked NPC, where it does nothing.
        if (EditorShortcutController.save(this, keyCode, modifiers, () -> {
            if (!editorCustomizationLocked()) {
                save();
            }
        })) {
            return true;
        }
        // Escape closes one layer at a time: tour, delete confirm, clone dialog, close prompt,
        // colour picker, drop table, flyout, death rules. Only when none is open does it ask to
        // leave.
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            if (activeHelpStep >= 0) {
                activeHelpStep = -1;
                return true;
            }
            if (deleteConfirmOpen) {
                deleteConfirmOpen = false;
                return true;
            }
            if (cloneDialogOpen) {
                cloneDialogOpen = false;
                return true;
            }
            if (closeConfirmOpen) {
                closeConfirmOpen = false;
                returnToApplyUiPending = false;
                return true;
            }
            if (colorPickerOpen) {
                colorPickerOpen = false;
                init();
                return true;
            }
            if (dropTableOpen) {
                dropTableOpen = false;
                dropEditingIndex = -1;
                carriedStack = null;
                init();
                return true;
            }
            // Only the texture preview flyout needs a rebuild on close, because picks made in it
            // skip init.
            if (flyout != null) {
                boolean rebuild = texturePreviewFlyout();
                flyout = null;
                flyoutScroll = 0;
                flyoutSearch = "";
                flyoutSearchFocused = false;
                flyoutScrollbarDragging = false;
                if (rebuild) {
                    init();
                }
                return true;
            }
            if (deathRulesOpen) {
                deathRulesOpen = false;
                deathRuleEditingIndex = -1;
                init();
                return true;
            }
            syncFields();
            requestClose();
            return true;
        }
        // Any other key while the tour is open just closes it.
        if (activeHelpStep >= 0) {
            activeHelpStep = -1;
            return true;
        }
        if (deleteConfirmOpen) {
            // Only Enter confirms deletion; all other keys are swallowed.
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) {
                confirmDeleteNpc();
            }
            return true;
        }
        if (cloneDialogOpen) {
            // Clone dialog keys are handled by hand rather than by edit boxes.
            return editCloneDialogKey(keyCode);
        }
        if (closeConfirmOpen) {
            if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) {
                // Enter in the close prompt leaves without saving.
                leaveEditorWithoutPrompt();
            }
            return true;
        }
        if (dropTableOpen) {
            return editDropChanceKey(keyCode);
        }
        // Death rule typing only applies while no flyout is stacked over the list.
        if (deathRulesOpen && flyout == null) {
            return editDeathRuleKey(keyCode);
        }
        if (colorPickerOpen) {
            return true;
        }
        // A focused flyout search takes every key.
        if (flyout != null && flyout.searchable() && flyoutSearchFocused) {
            if (completeSearchBox != null) {
                completeSearchBox.keyPressed(keyCode, scanCode, modifiers);
            }
            return true;
        }
        // Tab moves through the edit boxes in the order they were added.
        if (EditorFocusTraversal.handleTab(this, boxes.values(), keyCode, modifiers)) {
            return true;
        }
        GuiEventListener focused = focusedWidget();
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Same order as `keyPressed`, for typed characters.
        if (EditorDropdownLayer.character(this)) return true;
        if (activeHelpStep >= 0) return true;
        if (deleteConfirmOpen) return true;
        if (cloneDialogOpen) return editCloneDialogChar(codePoint);
        if (closeConfirmOpen) return true;
        if (dropTableOpen) return editDropChanceChar(codePoint);
        if (deathRulesOpen && flyout == null) return editDeathRuleChar(codePoint);
        if (colorPickerOpen) return true;
        if (flyout != null && flyout.searchable() && flyoutSearchFocused) {
            if (completeSearchBox != null) completeSearchBox.charTyped(codePoint, modifiers);
            return true;
        }
        GuiEventListener focused = focusedWidget();
        return focused != null && focused.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Mouse positions are divided by the render scale to get editor coordinates.
        double flowX = mouseX / renderScale();
        double flowY = mouseY / renderScale();
        if (completeLabels.wheelOverflow(flowX, flowY, scrollY)) return true;
        // The form's own scrolling only applies when no overlay and no tour is open.
        if (!modalOpen() && activeHelpStep < 0 && captionFlow.wheel(flowX, flowY, scrollY)) return true;
        if (EditorDropdownLayer.wheel(this, scrollY)) return true;
        double delta = scrollY;
        if (activeHelpStep >= 0) return true;
        if (deleteConfirmOpen) return true;
        if (cloneDialogOpen) return true;
        if (closeConfirmOpen) return true;
        // Overlays scroll their own lists and consume the wheel even when nothing moves.
        if (dropTableOpen) return completeDropRows.wheel(flowX, flowY, delta);
        if (colorPickerOpen) return false;
        if (flyout != null) return completeFlyoutRows.wheel(flowX, flowY, delta);
        if (deathRulesOpen) return completeDeathRows.wheel(flowX, flowY, delta);
        if (tab == 1 && factionSubTab == 1 && completeGlobalRows.wheel(flowX, flowY, delta)) return true;
        if (tab == 2 && flyout == null) {
            syncFields();
            // Each wheel notch moves the Combat & AI form 32 px, clamped to the allowed range,
            // then rebuilds.
            combatAiScroll = clamp(combatAiScroll + (delta < 0.0D ? 32 : -32), 0, maxCombatAiScroll());
            init();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double flowX = mouseX / renderScale();
        double flowY = mouseY / renderScale();
        // Layout and list components get the drag first.
        if (completeLabels.dragged(flowX, flowY, button) || captionFlow.drag(flowX, flowY, button)
                || completeFlyoutRows.mouseDragged(flowX, flowY, button) || completeGlobalRows.mouseDragged(flowX, flowY, button)
                || completeDropRows.drag(flowX, flowY, button) || completeDeathRows.drag(flowX, flowY, button)) return true;
        if (EditorDropdownLayer.drag(this, mouseY)) return true;
        if (button == 0 && flyoutScrollbarDragging) {
            updateFlyoutScrollbarDrag(mouseY / renderScale());
            return true;
        }
        if (button == 0 && combatAiScrollbarDragging) {
            updateCombatAiScrollbarDrag(mouseY / renderScale());
            return true;
        }
        if (button == 0 && dropTableScrollbarDragging) {
            updateDropTableScrollbarDrag(mouseY / renderScale());
            return true;
        }
        if (button == 0 && deathRulesScrollbarDragging) {
            updateDeathRulesScrollbarDrag(mouseY / renderScale());
            return true;
        }
        if (button == 0 && !hitboxDragKind.isBlank()) {
            updateHitboxDrag(mouseX / renderScale(), mouseY / renderScale());
            return true;
        }
        // Orbit drag: yaw follows horizontal movement at 0.8 degrees per editor pixel and wraps to
        // ±180, and pitch follows vertical movement at 0.55 and is clamped to ±30.
        if (button == 0 && previewOrbitDragging) {
            double scale = renderScale();
            previewYaw = wrapPreviewYaw(previewYaw - (float) (dragX / scale) * 0.8F);
            previewPitch = clampPreviewAngle(previewPitch + (float) (dragY / scale) * 0.55F, -30.0F, 30.0F);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // A non-short-circuit '|' makes every component see the release even when an earlier one
        // reports it handled.
        if (completeLabels.released(button) | captionFlow.release(button) | completeFlyoutRows.mouseReleased(button)
                | completeGlobalRows.mouseReleased(button) | completeDropRows.release(button) | completeDeathRows.release(button)) {
            return true;
        }
        if (EditorDropdownLayer.release(this)) return true;
        if (button == 0 && flyoutScrollbarDragging) {
            flyoutScrollbarDragging = false;
            flyoutScrollbarGrabOffsetY = 0;
            return true;
        }
        if (button == 0 && combatAiScrollbarDragging) {
            combatAiScrollbarDragging = false;
            combatAiScrollbarGrabOffsetY = 0;
            return true;
        }
        if (button == 0 && dropTableScrollbarDragging) {
            dropTableScrollbarDragging = false;
            dropTableScrollbarGrabOffsetY = 0;
            return true;
        }
        if (button == 0 && deathRulesScrollbarDragging) {
            deathRulesScrollbarDragging = false;
            deathRulesScrollbarGrabOffsetY = 0;
            return true;
        }
        // Ending a hitbox drag rebuilds so the W, H and eye boxes show the dragged values.
        if (button == 0 && !hitboxDragKind.isBlank()) {
            hitboxDragKind = "";
            hitboxDragPoint = -1;
            init();
            return true;
        }
        if (button == 0 && previewOrbitDragging) {
            previewOrbitDragging = false;
            return true;
        }
        return false;
    }

    @Override
    public void onClose() {
        // Closing by any route goes through the same unsaved-changes check.
        requestClose();
    }

    private void requestClose() {
        returnToApplyUiPending = false;
        requestLeaveEditor();
    }

    private void requestApplyUi() {
        // Without a target there is no Apply UI screen to return to.
        if (entityId < 0) return;
        returnToApplyUiPending = true;
        requestLeaveEditor();
    }

    private void requestLeaveEditor() {
        syncFields();
        // Unsaved changes open the prompt and close every other overlay, the tour and any carried
        // item.
        if (!forceClosing && hasUnsavedChanges()) {
            closeConfirmOpen = true;
            deleteConfirmOpen = false;
            cloneDialogOpen = false;
            colorPickerOpen = false;
            dropTableOpen = false;
            deathRulesOpen = false;
            deathRuleEditingIndex = -1;
            carriedStack = null;
            flyout = null;
            activeHelpStep = -1;
            return;
        }
        leaveEditorWithoutPrompt();
    }

    private void leaveEditorWithoutPrompt() {
        // The Apply UI route takes priority over a plain close.
        if (returnToApplyUiPending) {
            returnToApplyUiPending = false;
            closeConfirmOpen = false;
            DochiGameEditorClient.returnToNpcApplyScreen(entityId);
            return;
        }
        closeWithoutPrompt();
    }

    private void closeWithoutPrompt() {
        // Set before switching screens so any repeated leave request skips the prompt. The editor
        // is released only when there is no screen to return to.
        forceClosing = true;
        if (returnScreen == null) DochiGameEditorNetwork.releaseEditor(entityId);
        Minecraft.getInstance().setScreen(returnScreen);
    }

    private boolean hasUnsavedChanges() {
        // Compares the pretty-printed draft with the baseline. Any change to the draft, including
        // objects created by helpers such as `section` or `deathRules`, counts as unsaved.
        if (data == null) return false;
        return !dataSnapshot().equals(savedSnapshot == null ? "" : savedSnapshot);
    }

    private String dataSnapshot() {
        return data == null ? "" : GSON.toJson(data);
    }

    private void undoEditorChange() {
        // Syncs first so text still in the boxes is part of the current snapshot handed to the
        // history.
        syncFields();
        restoreUndoSnapshot(undoHistory.undo(dataSnapshot()));
    }

    private void redoEditorChange() {
        syncFields();
        restoreUndoSnapshot(undoHistory.redo(dataSnapshot()));
    }

    private void restoreUndoSnapshot(String snapshot) {
        // Blank or non-object snapshots are ignored, as are parse errors.
        if (snapshot == null || snapshot.isBlank()) return;
        try {
            JsonElement parsed = JsonParser.parseString(snapshot);
            if (!parsed.isJsonObject()) return;
            restoringUndoSnapshot = true;
            // The restored draft is a new object, so identity-keyed state such as checked factions
            // and the preview caches no longer matches it.
            data = parsed.getAsJsonObject();
            // Normalizes with the restored preview size, then closes all overlays and rebuilds
            // without recording.
            normalizeDisplayDefaults(value("display.previewSize", ""));
            closeConfirmOpen = false;
            deleteConfirmOpen = false;
            cloneDialogOpen = false;
            colorPickerOpen = false;
            dropTableOpen = false;
            deathRulesOpen = false;
            init();
        } catch (RuntimeException ignored) {
        } finally {
            restoringUndoSnapshot = false;
        }
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // Click routing in editor coordinates: labels, tour, overlays in priority order, the
        // global faction list, layout captions, the combat scrollbar, widgets, the hitbox diagram,
        // preview orbit, then inventory slots.
        double editorMouseX = mouseX / renderScale();
        double editorMouseY = mouseY / renderScale();
        if (completeLabels.clicked(editorMouseX, editorMouseY, button)) return true;
        if (activeHelpStep >= 0) return handleHelpTourClick(editorMouseX, editorMouseY, button);
        if (deleteConfirmOpen) return handleDeleteConfirmClick(editorMouseX, editorMouseY, button);
        if (cloneDialogOpen) return handleCloneDialogClick(editorMouseX, editorMouseY, button);
        if (closeConfirmOpen) return handleCloseConfirmClick(editorMouseX, editorMouseY, button);
        if (colorPickerOpen) return handleColorPickerClick(editorMouseX, editorMouseY, button);
        if (dropTableOpen) return handleDropTableClick(editorMouseX, editorMouseY, button);
        if (flyout != null) return handleFlyoutClick(editorMouseX, editorMouseY, button);
        if (deathRulesOpen) return handleDeathRulesClick(editorMouseX, editorMouseY, button);
        if (tab == 1 && factionSubTab == 1) {
            if (completeGlobalRows.mouseClicked(editorMouseX, editorMouseY, button)) return true;
            int index = completeGlobalRows.at(editorMouseX, editorMouseY);
            if (button == 0 && index >= 0) {
                LabelFlowLayout.Cell row = completeGlobalRows.rowBounds(index);
                // The list position is mapped through the visible indexes to the stored row.
                JsonElement item = globalFactions().get(visibleGlobalFactionIndexes().get(index));
                // The checkbox column at the row's left edge toggles the check mark instead of selecting.
                if (editorMouseX < row.x() + 24) {
                    if (!checkedGlobalFactions.remove(item)) checkedGlobalFactions.add(item);
                    syncFields();
                    init();
                } else {
                    syncFields();
                    globalFactionIndex = index;
                    init();
                }
                return true;
            }
        }
        if (completeLabels.clicked(editorMouseX, editorMouseY, button) || captionFlow.click(editorMouseX, editorMouseY, button)) return true;
        if (tab == 2 && button == 0 && combatAiScrollbarContains(editorMouseX, editorMouseY)) {
            syncFields();
            combatAiScrollbarGrabOffsetY = combatAiScrollbarGrabOffset(editorMouseY);
            combatAiScrollbarDragging = true;
            updateCombatAiScrollbarDrag(editorMouseY);
            return true;
        }
        for (GuiEventListener listener : children()) {
            // The first widget the layout allows and that accepts the click gets focus.
            if (captionFlow.allows(listener, editorMouseX, editorMouseY) && listener.mouseClicked(editorMouseX, editorMouseY, button)) {
                setFocused(listener);
                return true;
            }
        }
        // The hitbox handles sit inside the preview area, so they are tried before orbit dragging.
        if (tab == 0 && data != null && handleHitboxPreviewClick(editorMouseX, editorMouseY, button)) return true;
        if (data != null && handlePreviewOrbitClick(editorMouseX, editorMouseY, button)) return true;
        if (tab == 3 && data != null) {
            String target = targetSlotAt(editorMouseX, editorMouseY);
            if (target != null) {
                clickTargetSlot(target, button);
                return true;
            }
            int playerSlot = playerSlotAt(editorMouseX, editorMouseY);
            if (playerSlot >= 0 && button == 0) {
                clickPlayerSlot(playerSlot);
                return true;
            }
        }
        return false;
    }

    private boolean handlePreviewOrbitClick(double mouseX, double mouseY, int button) {
        int x = editorWidth() - 326;
        int y = 122;
        // Pressing inside the preview rectangle (x + 12, y + 86, 226 by 232) starts orbiting and
        // turns follow mode off, rebuilding once so the Follow switch updates.
        if (button == 0 && inside(mouseX, mouseY, x + 12, y + 86, 226, 232)) {
            previewOrbitDragging = true;
            if (previewFollowCursor) {
                previewFollowCursor = false;
                syncFields();
                init();
            }
            status = "NPC preview angle unlocked. Drag inside the preview to rotate.";
            return true;
        }
        return false;
    }

    private boolean handleHitboxPreviewClick(double mouseX, double mouseY, int button) {
        // Syncs first so typed hitbox numbers are the ones being dragged.
        syncFields();
        HitboxCanvas canvas = mainHitboxCanvas();
        if (canvas != null && inside(mouseX, mouseY, canvas.clipX, canvas.clipY, canvas.clipW, canvas.clipH)) {
            return handleHitboxBoxClick(canvas, mouseX, mouseY, button);
        }
        return false;
    }

    private boolean handleHitboxBoxClick(HitboxCanvas canvas, double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        float w = hitboxWidth();
        float h = hitboxHeight();
        float ox = hitboxOffsetX();
        float oy = hitboxOffsetY();
        // Eye marker hit area is 24 px around its centre.
        int eyeY = Math.round(canvas.baseY - hitboxEyeHeight() * canvas.pixelsPerBlock);
        if (inside(mouseX, mouseY, canvas.centerX - 12, eyeY - 12, 24, 24)) {
            hitboxDragKind = "eyeHeight";
            status = "Dragging NPC eye height.";
            return true;
        }
        // Box corners in pixels. With width 0.6, height 1.8, offset Y 0.9 and 57.6 px per block:
        // right = centre + 17, top = ground − 104.
        int right = Math.round(canvas.centerX + (ox + w * 0.5F) * canvas.pixelsPerBlock);
        int top = Math.round(canvas.baseY - (oy + h * 0.5F) * canvas.pixelsPerBlock);
        int left = Math.round(canvas.centerX + (ox - w * 0.5F) * canvas.pixelsPerBlock);
        int bottom = Math.round(canvas.baseY - (oy - h * 0.5F) * canvas.pixelsPerBlock);
        int boxWidth = Math.abs(right - left);
        int boxHeight = Math.abs(bottom - top);
        // Very small boxes get an enlarged click target centred on the box.
        int targetWidth = Math.max(28, boxWidth);
        int targetHeight = Math.max(28, boxHeight);
        int targetLeft = (left + right - targetWidth) / 2;
        int targetTop = (top + bottom - targetHeight) / 2;
        boolean tinyBoxTarget = (boxWidth < 28 || boxHeight < 28)
                && inside(mouseX, mouseY, targetLeft, targetTop, targetWidth, targetHeight);
        // Dragging starts from the top-right corner handle, or from anywhere on a box smaller than
        // 28 px in either direction.
        if (inside(mouseX, mouseY, right - 12, top - 12, 24, 24) || tinyBoxTarget) {
            hitboxDragKind = "boxResize";
            status = "Dragging hitbox size.";
            return true;
        }
        return false;
    }

    private boolean handleHitboxPointClick(HitboxCanvas canvas, double mouseX, double mouseY, int button) {
        JsonArray points = activeHitboxPoints();
        int clicked = hitboxPointAt(canvas, mouseX, mouseY);
        // Right-click removes a point down to the shape's minimum.
        if (button == 1 && clicked >= 0) {
            int minimum = "polygon".equals(hitboxShape()) ? 3 : 2;
            if (points.size() > minimum) {
                points.remove(clicked);
                hitboxSelectedPoint = Math.min(clicked, points.size() - 1);
                status = "Hitbox point removed.";
                init();
            } else {
                status = hitboxShapeLabel() + " needs at least " + minimum + " points.";
            }
            return true;
        }
        if (button != 0) return false;
        // Left-click on a point selects it and starts dragging it.
        if (clicked >= 0) {
            hitboxSelectedPoint = clicked;
            hitboxDragPoint = clicked;
            hitboxDragKind = "point";
            updateHitboxDrag(mouseX, mouseY);
            status = "Dragging hitbox point " + (clicked + 1) + ".";
            return true;
        }
        // In polygon draw mode, a click on empty space appends a point at the mouse.
        if ("polygon".equals(hitboxShape()) && hitboxPolygonDrawMode) {
            float[] point = hitboxPointFromScreen(canvas, mouseX, mouseY);
            points.add(hitboxPoint(point[0], point[1]));
            hitboxSelectedPoint = points.size() - 1;
            status = "Polygon point added.";
            return true;
        }
        return false;
    }

    private void updateHitboxDrag(double mouseX, double mouseY) {
        HitboxCanvas canvas = mainHitboxCanvas();
        if (canvas == null) return;
        // Mouse position in blocks relative to the centre line and the ground.
        float worldX = (float) ((mouseX - canvas.centerX) / canvas.pixelsPerBlock);
        float worldY = (float) ((canvas.baseY - mouseY) / canvas.pixelsPerBlock);
        JsonObject display = section("display");
        // Resizing is symmetric about the offset: a mouse 30 px right of centre at 57.6 px per
        // block gives a width of 2 × 0.52 = 1.04. Offset Y is then reset to half the new height,
        // read back from the value just written.
        if ("boxResize".equals(hitboxDragKind)) {
            float offsetX = hitboxOffsetX();
            float offsetY = hitboxOffsetY();
            display.addProperty("hitboxWidth", formatHitboxFloat(clampFloat(Math.abs(worldX - offsetX) * 2.0F, 0.05F, 6.0F)));
            display.addProperty("hitboxHeight", formatHitboxFloat(clampFloat(Math.abs(worldY - offsetY) * 2.0F, 0.05F, 8.0F)));
            display.addProperty("hitboxOffsetY", formatHitboxFloat(hitboxHeight() * 0.5F));
        } else if ("eyeHeight".equals(hitboxDragKind)) {
            display.addProperty("hitboxEyeHeight", formatHitboxFloat(clampFloat(worldY, 0.0F, 8.0F)));
        }
    }

    private int hitboxPointAt(HitboxCanvas canvas, double mouseX, double mouseY) {
        JsonArray points = activeHitboxPoints();
        // Searches from the last point so the point drawn on top wins. Each hit area is 14 px
        // square.
        for (int i = points.size() - 1; i >= 0; i--) {
            if (!points.get(i).isJsonObject()) continue;
            JsonObject point = points.get(i).getAsJsonObject();
            int sx = hitboxPointScreenX(canvas, point);
            int sy = hitboxPointScreenY(canvas, point);
            if (inside(mouseX, mouseY, sx - 7, sy - 7, 14, 14)) return i;
        }
        return -1;
    }

    // Inverts the skewed ground-plane projection used to draw hitbox points.
    private float[] hitboxPointFromScreen(HitboxCanvas canvas, double mouseX, double mouseY) {
        // The forward projection is screenY = planeY + z·ppb·0.2 and screenX = centreX + (x −
        // 0.34z)·ppb; z is solved first, then x, and the offsets are removed.
        float zWithOffset = (float) ((mouseY - canvas.planeY) / (canvas.pixelsPerBlock * 0.2F));
        float xWithOffset = (float) ((mouseX - canvas.centerX) / canvas.pixelsPerBlock + zWithOffset * 0.34F);
        return new float[]{clampFloat(xWithOffset - hitboxOffsetX(), -3.0F, 3.0F),
                clampFloat(zWithOffset - hitboxOffsetZ(), -3.0F, 3.0F)};
    }

    private HitboxCanvas mainHitboxCanvas() {
        // The diagram exists only on the Display tab with data loaded. Its scale and ground line
        // come from the last frame drawn.
        if (tab != 0 || data == null) return null;
        int x = editorWidth() - 326;
        int y = 122;
        int width = 250;
        int height = 330;
        int scale = clamp(lastMainPreviewScale, 4, 140);
        int centerX = x + Math.max(120, width) / 2;
        int defaultBaseY = y + Math.max(180, height) - 44;
        int baseY = lastMainPreviewBaseY < 0 ? defaultBaseY
                : clamp(lastMainPreviewBaseY, y + 86, y + Math.max(180, height) - 8);
        return hitboxCanvas(x, y, Math.max(120, width), Math.max(180, height), centerX, baseY, scale);
    }

    /** Clip area and projection parameters for drawing the hitbox diagram. */
    @Environment(EnvType.CLIENT)
    private static final class HitboxCanvas {
        final int clipX;
        final int clipY;
        final int clipW;
        final int clipH;
        final int centerX;
        final int baseY;
        final int planeY;
        final float pixelsPerBlock;

        HitboxCanvas(int clipX, int clipY, int clipW, int clipH, int centerX, int baseY, int planeY,
                float pixelsPerBlock) {
            this.clipX = clipX;
            this.clipY = clipY;
            this.clipW = clipW;
            this.clipH = clipH;
            this.centerX = centerX;
            this.baseY = baseY;
            this.planeY = planeY;
            this.pixelsPerBlock = pixelsPerBlock;
        }
    }

	private boolean handleDeleteConfirmClick(double mouseX, double mouseY, int button) {
		if (button != 0) {
			return true;
		}
		// Same geometry as `renderDeleteConfirm`. Every click is consumed so nothing behind the
		// overlay reacts.
		int w = 460;
		int h = 164;
		int x = (editorWidth() - w) / 2;
		int y = (editorHeight() - h) / 2;
		if (inside(mouseX, mouseY, x + w - 214, y + h - 44, 92, 26)) {
			confirmDeleteNpc();
			return true;
		}
		if (inside(mouseX, mouseY, x + w - 106, y + h - 44, 88, 26)) {
			deleteConfirmOpen = false;
			return true;
		}
		return true;
	}

	private boolean handleCloseConfirmClick(double mouseX, double mouseY, int button) {
		if (button != 0) {
			return true;
		}
		// Same geometry as `renderCloseConfirm`; Cancel also drops the Apply UI route.
		int w = 500;
		int h = 164;
		int x = (editorWidth() - w) / 2;
		int y = (editorHeight() - h) / 2;
		if (inside(mouseX, mouseY, x + w - 242, y + h - 44, 128, 26)) {
			leaveEditorWithoutPrompt();
			return true;
		}
		if (inside(mouseX, mouseY, x + w - 98, y + h - 44, 80, 26)) {
			closeConfirmOpen = false;
			returnToApplyUiPending = false;
			return true;
		}
		return true;
	}

	private boolean handleCloneDialogClick(double mouseX, double mouseY, int button) {
		if (button != 0) {
			return true;
		}
		// Same geometry as `renderCloneDialog`; clicks on the fields only move keyboard focus.
		int w = 560;
		int h = 220;
		int x = (editorWidth() - w) / 2;
		int y = (editorHeight() - h) / 2;
		if (inside(mouseX, mouseY, x + 128, y + 74, w - 164, 22)) {
			cloneDialogFocus = 1;
			return true;
		}
		if (inside(mouseX, mouseY, x + 128, y + 112, 92, 22)) {
			cloneDialogFocus = 2;
			return true;
		}
		if (inside(mouseX, mouseY, x + w - 228, y + h - 44, 118, 26)) {
			submitCloneDialog();
			return true;
		}
		if (inside(mouseX, mouseY, x + w - 96, y + h - 44, 78, 26)) {
			cloneDialogOpen = false;
			return true;
		}
		return true;
	}

	// GLFW key codes: 258 tab, 257/335 enter, 259 backspace, 261 delete.
	private boolean editCloneDialogKey(int keyCode) {
		// Tab switches between the two fields.
		if (keyCode == 258) {
			cloneDialogFocus = cloneDialogFocus == 1 ? 2 : 1;
			return true;
		}
		if (keyCode == 257 || keyCode == 335) {
			submitCloneDialog();
			return true;
		}
		if (keyCode == 259) {
			if (cloneDialogFocus == 1 && !cloneNameDraft.isEmpty()) {
				cloneNameDraft = cloneNameDraft.substring(0, cloneNameDraft.length() - 1);
			} else if (cloneDialogFocus == 2 && !cloneTabDraft.isEmpty()) {
				cloneTabDraft = cloneTabDraft.substring(0, cloneTabDraft.length() - 1);
			}
			return true;
		}
		// Delete clears the focused field entirely.
		if (keyCode == 261) {
			if (cloneDialogFocus == 1) {
				cloneNameDraft = "";
			} else {
				cloneTabDraft = "";
			}
			return true;
		}
		return true;
	}

	private boolean editCloneDialogChar(char codePoint) {
		if (cloneDialogFocus == 1) {
			// Name characters are appended and the whole name cleaned again, so a typed '/'
			// becomes '_'. The tab field takes digits only, at most two.
			if (codePoint >= 32 && codePoint != 127 && cloneNameDraft.length() < 64) {
				cloneNameDraft = cleanCloneName(cloneNameDraft + codePoint);
			}
		} else if (cloneDialogFocus == 2 && codePoint >= '0' && codePoint <= '9' && cloneTabDraft.length() < 2) {
			cloneTabDraft = cloneTabDraft + codePoint;
		}
		return true;
	}

	private boolean handleColorPickerClick(double mouseX, double mouseY, int button) {
		if (button != 0) {
			return true;
		}
		// Same geometry as `renderColorPicker`.
		int screenWidth = editorWidth();
		int screenHeight = editorHeight();
		int w = Math.min(640, screenWidth - 120);
		int h = 360;
		int x = (screenWidth - w) / 2;
		int y = (screenHeight - h) / 2;
		// Apply, Clear and Cancel each close the overlay and rebuild.
		if (inside(mouseX, mouseY, x + w - 204, y + h - 38, 88, 24)) {
			applyColorPickerValue();
			colorPickerOpen = false;
			init();
			return true;
		}
		if (inside(mouseX, mouseY, x + w - 304, y + h - 38, 88, 24)) {
			clearColorPickerValue();
			colorPickerOpen = false;
			init();
			return true;
		}
		if (inside(mouseX, mouseY, x + w - 104, y + h - 38, 88, 24)) {
			restoreColorPickerValue();
			colorPickerOpen = false;
			init();
			return true;
		}
		int paletteX = x + 18;
		int paletteY = y + 112;
		int paletteW = w - 36;
		int paletteH = 154;
		// Clicking the palette only moves the picked RGB; nothing is written until Apply.
		if (inside(mouseX, mouseY, paletteX, paletteY, paletteW, paletteH)) {
			int rgb = colorFromPalette((int) mouseX - paletteX, (int) mouseY - paletteY, paletteW, paletteH);
			colorPickerR = (rgb >> 16) & 255;
			colorPickerG = (rgb >> 8) & 255;
			colorPickerB = rgb & 255;
		}
		return true;
	}

	private boolean handleFlyoutClick(double mouseX, double mouseY, int button) {
		if (button != 0) {
			return true;
		}
		// Geometry is recomputed as in `renderFlyout` so hit-testing matches the frame.
		int w = flyoutWidth();
		int previewW = flyoutPreviewWidth();
		flyoutRowHeight();
		// Prepares the filtered rows, so the index found below matches what is drawn.
		List<FlyoutRow> rows = prepareCompleteFlyoutRows();
		int h = flyoutHeight();
		int x = (editorWidth() - w) / 2;
		int y = (editorHeight() - h) / 2;
		int contentOffset = flyoutContentOffset();
		// Closing the texture picker rebuilds, because picks made in it skipped `init`.
		if (inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24)) {
			boolean rebuild = texturePreviewFlyout();
			flyout = null;
			flyoutScroll = 0;
			flyoutSearch = "";
			flyoutSearchFocused = false;
			flyoutScrollbarDragging = false;
			if (rebuild) {
				init();
			}
			return true;
		}
		if (flyout.searchable()) {
			int searchX = x + 96;
			int searchY = y + 56 + contentOffset;
			int searchW = Math.max(120, w - 240 - previewW);
			// Clicking the search area focuses it and forwards the click to the field.
			if (inside(mouseX, mouseY, searchX, searchY, searchW, 20)) {
				flyoutSearchFocused = true;
				if (completeSearchBox != null) {
					completeSearchBox.mouseClicked(mouseX, mouseY, button);
				}
				return true;
			}
		}

		if (completeLabels.clicked(mouseX, mouseY, button)) {
			return true;
		}
		if (completeFlyoutRows.mouseClicked(mouseX, mouseY, button)) {
			return true;
		}
		flyoutSearchFocused = false;
		int index = completeFlyoutRows.at(mouseX, mouseY);
		// Runs the chosen row's action. A click on empty space only removes search focus.
		if (index >= 0 && index < rows.size()) {
			rows.get(index).action.run();
		}
		return true;
	}

	private boolean handleDeathRulesClick(double mouseX, double mouseY, int button) {
		if (button != 0) {
			return true;
		}
		// Row heights are computed as in `renderDeathRules` so clicks land on the rows drawn.
		int w = Math.min(780, editorWidth() - 160);
		int h = deathRulesModalHeight();
		int x = (editorWidth() - w) / 2;
		int y = (editorHeight() - h) / 2;
		if (inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24)) {
			deathRulesOpen = false;
			deathRuleEditingIndex = -1;
			init();
			return true;
		}
		if (inside(mouseX, mouseY, x + w - 224, y + 18, 92, 24)) {
			addDeathRule();
			return true;
		}
		JsonArray rules = deathRules();
		int listX = x + 26;
		int listY = y + 96;
		List<Integer> rowHeights = new ArrayList<>();
		for (int i = 0; i < rules.size(); i++) {
			rowHeights.add(Math.max(42, Math.max(EditorLabelUi.height(font,
					DochiGameEditorText.literal(deathRuleFactionLabel(deathRule(i))), 252),
					EditorLabelUi.height(font, DochiGameEditorText.literal(deathRuleOpLabel(deathRule(i))), 104)) + 16));
		}
		completeDeathRows.bounds(listX, listY, w - 52, Math.max(1, h - 120), rowHeights);
		if (completeDeathRows.click(mouseX, mouseY, button)) {
			return true;
		}
		if (completeDeathRows.contains(mouseX, mouseY)) {
			for (LabelFlowLayout.Cell cell : completeDeathRows.visible()) {
				int index = cell.index();
				int rowY = cell.y();
				int rowH = cell.height();
				// Column hit areas match the drawing: faction button, mode button, points field,
				// and Delete near the right edge.
				if (inside(mouseX, mouseY, listX, rowY + 8, 260, Math.max(24, rowH - 16))) {
					openDeathRuleFactionFlyout(index);
					return true;
				}
				if (inside(mouseX, mouseY, listX + 278, rowY + 8, 112, Math.max(24, rowH - 16))) {
					cycleDeathRuleOp(index);
					return true;
				}
				if (inside(mouseX, mouseY, listX + 410, rowY + 9, 96, 22)) {
					deathRuleEditingIndex = index;
					return true;
				}
				int deleteX = x + w - 128;
				if (inside(mouseX, mouseY, deleteX, rowY + 8, 76, Math.max(24, rowH - 16))) {
					deleteDeathRule(index);
					return true;
				}
			}
		}
		// Any other click inside the overlay ends points editing.
		deathRuleEditingIndex = -1;
		return true;
	}

	private boolean handleDropTableClick(double mouseX, double mouseY, int button) {
		int w = Math.min(860, editorWidth() - 160);
		int h = Math.min(560, editorHeight() - 80);
		int x = (editorWidth() - w) / 2;
		int y = (editorHeight() - h) / 2;
		// Close also drops any carried item.
		if (button == 0 && inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24)) {
			dropTableOpen = false;
			dropEditingIndex = -1;
			carriedStack = null;
			init();
			return true;
		}
		if (button == 0 && inside(mouseX, mouseY, x + w - 224, y + 18, 92, 24)) {
			addDropEntry();
			return true;
		}
		JsonArray drops = ensureArray(section("inventory"), "drops", 0);
		int listX = x + 34;
		int listY = y + 92;
		List<Integer> rowHeights = new ArrayList<>();
		for (int i = 0; i < drops.size(); i++) {
			JsonObject item = drops.get(i).isJsonObject() ? drops.get(i).getAsJsonObject() : new JsonObject();
			String id = text(item, "item", "");
			rowHeights.add(Math.max(54, EditorLabelUi.height(font,
					DochiGameEditorText.literal(id.isBlank() ? "Empty drop " + (i + 1) : id), Math.max(1, w - 352)) + 30));
		}
		completeDropRows.bounds(listX, listY, w - 72, Math.max(1, h - 240), rowHeights);
		if (completeDropRows.click(mouseX, mouseY, button)) {
			return true;
		}
		if (completeDropRows.contains(mouseX, mouseY)) {
			for (LabelFlowLayout.Cell cell : completeDropRows.visible()) {
				int index = cell.index();
				int rowY = cell.y();
				cell.height();
				if (inside(mouseX, mouseY, listX + 12, rowY + 6, 36, 36)) {
					clickTargetSlot("drop." + index, button);
					return true;
				}
				if (button == 0 && inside(mouseX, mouseY, listX + w - 278, rowY + 15, 72, 22)) {
					dropEditingIndex = index;
					return true;
				}
				if (button == 0 && inside(mouseX, mouseY, listX + w - 184, rowY + 14, 68, 24)) {
					deleteDropEntry(index);
					return true;
				}
			}
		}
		// The player inventory grid sits 112 px above the bottom of the overlay.
		int playerSlot = modalPlayerSlotAt(mouseX, mouseY, x + 34, y + h - 112);
		if (button == 0 && playerSlot >= 0) {
			clickPlayerSlot(playerSlot);
			return true;
		}
		// Clicks elsewhere end chance editing.
		dropEditingIndex = -1;
		return true;
	}

	private boolean editDeathRuleKey(int keyCode) {
		if (deathRuleEditingIndex < 0) {
			return true;
		}
		String value = deathRulePointsValue(deathRuleEditingIndex);
		// Backspace removes one character, Delete clears the field and Enter ends editing.
		if (keyCode == 259) {
			setDeathRulePoints(deathRuleEditingIndex, value.isEmpty() ? "" : value.substring(0, value.length() - 1));
			return true;
		}
		if (keyCode == 261) {
			setDeathRulePoints(deathRuleEditingIndex, "");
			return true;
		}
		if (keyCode == 257 || keyCode == 335) {
			deathRuleEditingIndex = -1;
			return true;
		}
		return true;
	}

	private boolean editDeathRuleChar(char codePoint) {
		if (deathRuleEditingIndex < 0) {
			return true;
		}
		JsonObject rule = deathRule(deathRuleEditingIndex);
		String value = deathRulePointsValue(deathRuleEditingIndex);
		// Digits are appended up to 8 characters. A '-' is allowed only as the first character of
		// a set rule.
		if (codePoint >= '0' && codePoint <= '9') {
			if (value.length() < 8) {
				setDeathRulePoints(deathRuleEditingIndex, value + codePoint);
			}
			return true;
		}
		if (codePoint == '-' && "set".equals(deathRuleOp(rule)) && value.isBlank()) {
			setDeathRulePoints(deathRuleEditingIndex, "-");
		}
		return true;
	}

	private void addDropEntry() {
		syncFields();
		JsonArray drops = ensureArray(section("inventory"), "drops", 0);
		JsonObject entry = emptyStack();
		entry.addProperty("chance", "100");
		drops.add(entry);
		dropEditingIndex = drops.size() - 1;
		// The scroll jumps to show the new row. With a 560 px overlay, 5 rows are visible, so 8
		// drops give a scroll of 3.
		dropTableScroll = Math.max(0, drops.size() - dropVisibleRows(Math.min(560, editorHeight() - 80)));
		status = "Drop entry added.";
	}

	private void deleteDropEntry(int index) {
		syncFields();
		JsonArray drops = ensureArray(section("inventory"), "drops", 0);
		if (index >= 0 && index < drops.size()) {
			drops.remove(index);
			// The editing index follows the removal as for death rules.
			if (dropEditingIndex == index) {
				dropEditingIndex = -1;
			} else if (dropEditingIndex > index) {
				dropEditingIndex--;
			}
			dropTableScroll = clamp(dropTableScroll, 0, Math.max(0, drops.size() - dropVisibleRows(Math.min(560, editorHeight() - 80))));
			status = "Drop entry deleted.";
		}
	}

	private boolean editDropChanceKey(int keyCode) {
		if (dropEditingIndex < 0) {
			return true;
		}
		String value = dropChanceValue(dropEditingIndex);
		if (keyCode == 259) {
			setDropChance(dropEditingIndex, value.isEmpty() ? "" : value.substring(0, value.length() - 1));
			return true;
		}
		if (keyCode == 261) {
			setDropChance(dropEditingIndex, "");
			return true;
		}
		if (keyCode == 257 || keyCode == 335) {
			dropEditingIndex = -1;
			return true;
		}
		return true;
	}

	private boolean editDropChanceChar(char codePoint) {
		if (dropEditingIndex < 0) {
			return true;
		}
		// Digits and one '.' are accepted, up to 8 characters.
		if (codePoint >= '0' && codePoint <= '9' || codePoint == '.') {
			String value = dropChanceValue(dropEditingIndex);
			if (value.length() < 8 && !(codePoint == '.' && value.contains("."))) {
				setDropChance(dropEditingIndex, value + codePoint);
			}
		}
		return true;
	}

	private String dropChanceValue(int index) {
		JsonArray drops = ensureArray(section("inventory"), "drops", 0);
		JsonObject drop = index >= 0 && index < drops.size() && drops.get(index).isJsonObject()
				? drops.get(index).getAsJsonObject()
				: new JsonObject();
		// A missing chance reads as "100".
		return text(drop, "chance", "100");
	}

	private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// Everything is drawn in editor units under one pose scale, with the mouse converted to
		// match. Order: backdrop and panels, labels, the global list, placeholders, widgets
		// clipped by the layout, styled buttons over them, status, overlays, carried item, tour,
		// and the dropdown last on top.
		double scale = renderScale();
		int editorMouseX = (int) Math.round((double) mouseX / scale);
		int editorMouseY = (int) Math.round((double) mouseY / scale);
		graphics.pose().pushPose();
		graphics.pose().scale((float) scale, (float) scale, 1.0F);
		int screenWidth = editorWidth();
		int screenHeight = editorHeight();
		completeLabels.beginFrame();
		graphics.fill(0, 0, screenWidth, screenHeight, -267250405);
		drawPanel(graphics, 12, 10, screenWidth - 24, 52);
		EditorTopbarLayout.drawDivider(graphics, screenWidth);
		drawPanel(graphics, 12, 70, 196, screenHeight - 92);
		drawPanel(graphics, 224, 70, screenWidth - 248, screenHeight - 92);
		drawWorkAreaDividers(graphics, screenWidth, screenHeight);
		int titleX = entityId >= 0 ? 470 : 320;
		graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.ui.display_faction_combat_ai_inventory_model_role_is_excluded_43dfbb"), titleX, 36, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		graphics.drawString(font, basicText("Current") + ": " + basicText(TABS[Math.max(0, Math.min(TABS.length - 1, tab))]), 236, 82, 0x8DBBFF, false);
		drawLabels(graphics, editorMouseX, editorMouseY, partialTick);
		if (tab == 1 && factionSubTab == 1) {
			completeGlobalRows.draw(graphics, font, globalFactionIndex, editorMouseX, editorMouseY);
		}
		drawFieldBackdrops(graphics);
		drawDisabledControls(graphics);
		// Iterates over a copy of the children.
		for (GuiEventListener child : List.copyOf(children())) {
			if (child instanceof AbstractWidget widget) {
				boolean clip = captionFlow.clip(graphics, child);
				widget.render(graphics, editorMouseX, editorMouseY, partialTick);
				captionFlow.unclip(graphics, clip);
			}
		}
		captionFlow.draw(graphics);
		drawStyledButtons(graphics, editorMouseX, editorMouseY);
		if (tab == 2) {
			drawCombatAiScrollbar(graphics);
		}
		completeLabels.draw(graphics, font, "status", status, 236, screenHeight - 46, screenWidth - 284, 26, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled(), false, null);
		// Overlays are drawn together between `EditorFlyoutUi.begin` and `end`. Their labels start
		// a new label frame.
		if (modalOpen()) {
			completeLabels.beginFrame();
			EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
			try {
				if (dropTableOpen) {
					renderDropTable(graphics, editorMouseX, editorMouseY);
				}
				if (deathRulesOpen) {
					renderDeathRules(graphics, editorMouseX, editorMouseY);
				}
				if (flyout != null) {
					renderFlyout(graphics, editorMouseX, editorMouseY);
				}
				if (colorPickerOpen) {
					renderColorPicker(graphics, editorMouseX, editorMouseY);
				}
				if (deleteConfirmOpen) {
					renderDeleteConfirm(graphics, editorMouseX, editorMouseY);
				}
				if (cloneDialogOpen) {
					renderCloneDialog(graphics, editorMouseX, editorMouseY);
				}
				if (closeConfirmOpen) {
					renderCloseConfirm(graphics, editorMouseX, editorMouseY);
				}
				renderCarriedStack(graphics, editorMouseX, editorMouseY);
			} finally {
				EditorFlyoutUi.end(graphics);
			}
		} else if (tab == 3 && activeHelpStep < 0) {
			renderCarriedStack(graphics, editorMouseX, editorMouseY);
		}
		if (activeHelpStep >= 0) {
			completeLabels.beginFrame();
			EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
			try {
				renderHelpTour(graphics, editorMouseX, editorMouseY);
			} finally {
				EditorFlyoutUi.end(graphics);
			}
		}
		EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
		graphics.pose().popPose();
	}

	private String captionKey(String text, int x, int y) {
		// For example "236:97:Name".
		return x + ":" + y + ":" + text;
	}

    private void basicCaption(GuiGraphics g, String text, int x, int y, int color, boolean section) {
        String key = captionKey(text, x, y);
        // During the layout pass the caption is only registered with the flow, sized from x to 48
        // px short of the right edge.
        if (collectingCaptions) {
            BasicCaption caption = new BasicCaption(text, color, section, x, y, Math.max(12, editorWidth() - x - 48));
            captionGeometry.put(key, caption);
            captionFlow.add(caption, x, y, caption.bounds.width(), section ? 16 : 10,
                    10, text, true, r -> caption.bounds = r);
            return;
        }
        BasicCaption caption = captionGeometry.get(key);
        // A caption not registered in the last layout pass is drawn at its requested spot.
        if (caption == null) {
            EditorLabelUi.draw(g, font, DochiGameEditorText.literal(text), x, y,
                    Math.max(1, editorWidth() - x - 48), color, false);
            return;
        }
        boolean clip = captionFlow.clip(g, caption);
        EditorOwnerFormFlow.Rect r = caption.bounds;
        EditorLabelUi.draw(g, font, DochiGameEditorText.literal(text), r.x(), r.y(),
                r.width(), color, false);
        // Section titles get a divider along their bottom edge.
        if (section) DrmUiSkinRenderer.drawClientDivider(g, r.x(), r.y() + r.height() - 1, r.width(), 1429880650);
        captionFlow.unclip(g, clip);
    }

    private void buildCaptionFlow() {
        // The layout key changes with tab and sub-tab. Each tab gets its own layout region; the
        // Inventory tab's region covers only its 104 px header.
        captionFlow.begin("npc-basic:" + tab + ":" + factionSubTab);
        captionGeometry.clear();
        swatchGeometry.clear();
        int height = editorHeight() - 150;
        int right = editorWidth() - 348;
        if (tab == 2) captionFlow.region(236, 92, editorWidth() - 284, height);
        else if (tab == 1 && factionSubTab != 0) captionFlow.region(542, 146,
                editorWidth() - 590, Math.max(1, editorHeight() - 208));
        else if (tab == 3) captionFlow.region(236, 92, Math.max(1, right - 236), 104);
        else captionFlow.region(236, 92, Math.max(1, right - 236), height);

        // Buttons and boxes already added are remembered by identity so the last loop does not add
        // them again.
        Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<>());
        for (StyledButton style : styledButtons) {
            Button b = style.button;
            registered.add(b);
            int measured = 20;
            captionFlow.add(b, style.x, style.y, style.width, style.height, measured, style.label, false,
                    r -> { style.x = r.x(); style.y = r.y(); style.width = r.width(); style.height = r.height();
                        EditorOwnerFormFlow.widget(b, r); });
        }
        for (FieldStyle f : fieldStyles) {
            registered.add(f.box);
            captionFlow.add(f.box, f.x, f.y, f.width, f.height, f.height, "", false,
                    r -> { f.x = r.x(); f.y = r.y(); f.width = r.width(); f.height = r.height();
                        EditorOwnerFormFlow.widget(f.box, new EditorOwnerFormFlow.Rect(r.x(), r.y(), r.width(), r.height())); });
        }
        for (DisabledControl c : disabledControls) {
            captionFlow.add(c, c.x, c.y, c.width, c.height,
                    Math.max(c.height, EditorLabelUi.height(font, DochiGameEditorText.literal(c.text), c.width)),
                    c.text, false,
                    r -> { c.x = r.x(); c.y = r.y(); c.width = r.width(); c.height = r.height(); });
        }
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget && !registered.contains(child)) {
                captionFlow.add(widget, widget.getX(), widget.getY(),
                        widget.getWidth(), widget.getHeight(), widget.getHeight(), "", false,
                        r -> EditorOwnerFormFlow.widget(widget, r));
            }
        }
        // Layout pass: drawLabels only records caption geometry while collecting.
        collectingCaptions = true;
        try {
            drawLabels(null, 0, 0, 0.0F);
        } finally {
            collectingCaptions = false;
        }
        // `finish` lays everything out and runs the callbacks registered above.
        captionFlow.finish(font);
    }

    private void drawWorkAreaDividers(GuiGraphics graphics, int width, int height) {
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, 216,
                70, Math.max(0, height - 92), -10919569);
        // Extra dividers only appear once data has loaded: one for the global faction detail
        // column and one for the preview column on Display, Inventory and Model.
        if (data == null) return;
        if (tab == 1 && factionSubTab == 1) {
            DrmUiSkinRenderer.drawClientVerticalDivider(graphics, 528,
                    138, Math.max(0, height - 196), -10919569);
        }
        if (tab == 0 || tab == 3 || tab == 4) {
            DrmUiSkinRenderer.drawClientVerticalDivider(graphics, width - 338,
                    80, Math.max(0, height - 150), -10919569);
        }
    }

    private void renderCarriedStack(GuiGraphics graphics, int mouseX, int mouseY) {
        if (carriedStack != null && !text(carriedStack, "item", "").isBlank()) {
            ItemStack stack = stackFromJson(carriedStack);
            // The carried stack is drawn centred under the cursor.
            if (!stack.isEmpty()) ItemRenderUtil.renderWithCount(graphics,
                    font, stack, mouseX - 8, mouseY - 8);
        }
    }

    private boolean modalOpen() {
        // Any of these flags means an overlay takes input ahead of the form.
        return dropTableOpen || deathRulesOpen || flyout != null || colorPickerOpen
                || deleteConfirmOpen || cloneDialogOpen || closeConfirmOpen;
    }

    private void addHelpStep(int x, int y, int width, int height, String title, String text) {
        // Tour rectangles are at least 12 px in each direction.
        helpSteps.add(new TourStep(x, y, Math.max(12, width), Math.max(12, height), title, text));
    }

    private void addTabHelpSteps(int screenWidth) {
        // Body-width help steps for the active tab; the Model tab adds none.
        int editorW = Math.max(260, screenWidth - 560);
        if (tab == 0) {
            addHelpStep(236, 102, editorW, 128, "Display Fields",
                    "Render visibility is local-player visual state only. It does not despawn the NPC or disable interaction, targeting, dialogue, shops, or battles.");
            addHelpStep(Math.max(236, screenWidth - 336), 112, 300, 250, "NPC Preview",
                    "Preview renders the target NPC with the edited display values. Preview scale is local until Save applies the full NPC data.");
            addHelpStep(236, 520, editorW, 92, "Asset Selectors",
                    "Texture, cape, overlay, and RGB palette buttons open flyouts. Search and scroll there; selected values update this draft before Save.");
        } else if (tab == 1) {
            addHelpStep(236, 104, editorW, 80, "Faction",
                    "Choose the CustomNPCs faction for this NPC. The selected faction controls normal faction relations and can be changed through the faction flyout.");
            addHelpStep(236, 190, editorW, 88, "Faction Behavior",
                    "Attack hostile factions makes this NPC attack hostile faction members. Defend faction members makes it help allies.");
            addHelpStep(236, 300, editorW, 96, "On Death",
                    "Add faction point rules applied to the player who killed this NPC.");
        } else if (tab == 2) {
            addHelpStep(236, 104, editorW, 116, "Core Combat",
                    "Set max health, aggro range, idle/combat regen, respawn time, and creature type. Creature type opens a clear choice flyout.");
            addHelpStep(236, 240, editorW, 98, "Damage Rules",
                    "Toggle fire immunity, drowning, fall damage, sun burning, potion immunity, and cobweb handling.");
            addHelpStep(236, 380, editorW, 172, "Melee / Ranged",
                    "Set melee strength, delay, range, knockback, plus ranged strength, speed, range, accuracy, delay, burst, shots, and aim animation.");
        } else if (tab == 3) {
            addHelpStep(236, 104, editorW, 92, "EXP / Loot Mode",
                    "Set min/max experience and choose the CustomNPCs loot mode. Drop table opens the list drop editor.");
            addHelpStep(236, 220, editorW, 110, "Equipment",
                    "Use Right Hand, Left Hand, Projectile, Head, Chest, Legs, and Boots slots. Drag from player inventory and place/clear slots.");
            addHelpStep(236, 430, editorW, 110, "Player Inventory",
                    "Inventory slots render counts and support carrying an item at the cursor while assigning NPC equipment or drops.");
        }
    }

    private void startHelpTour() {
        // With no steps only the status changes.
        if (helpSteps.isEmpty()) status = "No help steps available.";
        else activeHelpStep = 0;
    }

    private boolean handleHelpTourClick(double mouseX, double mouseY, int button) {
        if (button != 0) return true;
        if (inside(mouseX, mouseY, helpSkipX, helpSkipY, helpSkipW, 24)) {
            activeHelpStep = -1;
            return true;
        }
        if (inside(mouseX, mouseY, helpNextX, helpNextY, helpNextW, 24)) {
            // Next moves on and closes the tour after the last step.
            activeHelpStep++;
            if (activeHelpStep >= helpSteps.size()) activeHelpStep = -1;
            return true;
        }
        return true;
    }

    private void renderHelpTour(GuiGraphics graphics, int mouseX, int mouseY) {
        // An empty step list closes the tour.
        if (helpSteps.isEmpty()) {
            activeHelpStep = -1;
            return;
        }
        activeHelpStep = clamp(activeHelpStep, 0, helpSteps.size() - 1);
        TourStep step = helpSteps.get(activeHelpStep);
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        graphics.renderOutline(step.x - 4, step.y - 4, step.width + 8, step.height + 8, -5767312);
        int w = Math.min(360, editorWidth() - 60);
        int h = 126;
        // The panel goes right of the highlight, clamped on screen. It moves to the left side when
        // it would cover the highlight's corners.
        int x = clamp(step.x + step.width + 18, 24, editorWidth() - w - 24);
        int y = clamp(step.y, 24, editorHeight() - h - 24);
        if (inside(step.x, step.y, x, y, w, h) || inside(step.x + step.width, step.y + step.height, x, y, w, h)) {
            x = clamp(step.x - w - 18, 24, editorWidth() - w - 24);
        }
        drawModalPanel(graphics, x, y, w, h);
        graphics.drawString(font, (activeHelpStep + 1) + " / " + helpSteps.size(), x + w - 62, y + 18, -7488513, false);
        EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(step.title), x + 18, y + 14,
                w - 104, -5767312, false);
        completeLabels.draw(graphics, font, "tour-body", step.text, x + 18, y + 42, w - 36, Math.max(12, h - 84),
                DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled(), false, null);
        // Button rectangles are stored for the next click.
        helpSkipW = 80;
        helpSkipX = x + w - 178;
        helpSkipY = y + h - 34;
        helpNextW = 80;
        helpNextX = x + w - 90;
        helpNextY = y + h - 34;
        drawSimpleButton(graphics, "Close", helpSkipX, helpSkipY, helpSkipW, 24, inside(mouseX, mouseY, helpSkipX, helpSkipY, helpSkipW, 24));
        drawSimpleButton(graphics, activeHelpStep == helpSteps.size() - 1 ? "Done" : "Next", helpNextX, helpNextY, helpNextW, 24, inside(mouseX, mouseY, helpNextX, helpNextY, helpNextW, 24));
    }

    private void drawLabels(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = 236;
        int y = 92;
        // While loading, the layout pass adds nothing and the drawing pass shows a waiting line.
        if (data == null) {
            if (collectingCaptions) return;
            graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.ui.waiting_for_server_data_430446"),
                    x, y, 11450309, false);
            return;
        }
        if (editorCustomizationLocked()) {
            drawManagedNpcLock(graphics, x, y);
            return;
        }
        // Caption rows are drawn 5 px below the matching widget rows.
        if (tab == 0) {
            label(graphics, "Name", x, y + 5); label(graphics, "Title", x, y + 43);
            label(graphics, "Texture type", x, y + 81);
            label(graphics, textureModeFieldLabel(), x, y + 119);
            label(graphics, "Cape", x, y + 157); label(graphics, "Overlay", x, y + 195);
            label(graphics, "Size", x, y + 233); label(graphics, "Tint", x, y + 271);
            label(graphics, "Hitbox / W H D", x, y + 347); label(graphics, "Offset X Y Z", x, y + 375);
            renderNpcPreview(graphics, mouseX, mouseY, partialTick);
        } else if (tab == 1) {
            if (factionSubTab == 0) {
                label(graphics, "Faction", x, y + 83); label(graphics, "On death", x, y + 195);
            } else {
                label(graphics, "Global list", x + 28, y + 80);
                JsonObject selected = selectedGlobalFaction();
                if (selected != null) {
                    int detailX = x + 306;
                    label(graphics, "Name", detailX, y + 95); label(graphics, "Color", detailX, y + 133);
                    label(graphics, "Default pts", detailX, y + 171);
                    label(graphics, "Neutral pts", detailX, y + 209);
                    label(graphics, "Friendly pts", detailX, y + 247);
                    label(graphics, "Hostile IDs", detailX, y + 331);
                }
            }
        } else if (tab == 2) {
            drawCombatAiLabels(graphics);
        } else if (tab == 3) {
            drawInventoryTab(graphics, mouseX, mouseY, partialTick);
        } else {
            drawModelLabels(graphics);
            renderNpcPreview(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Label rows match `addModelWidgets`, and the CustomNPCs renderer has only the first label.
     */
    private void drawModelLabels(GuiGraphics graphics) {
        int x = 236;
        int y = 104;
        label(graphics, modelText("model.provider", "Renderer"), x, y + 5);
        NpcModelSettings settings = modelSettings();
        if ("customnpcs".equals(settings.provider)) return;
        label(graphics, "geckolib".equals(settings.provider)
                ? modelText("model.geometry", "Geometry JSON")
                : "Entity type", x, y + 39);
        if ("geckolib".equals(settings.provider)) {
            label(graphics, modelText("model.animation", "Animation JSON"), x, y + 73);
            label(graphics, modelText("model.clip", "Animation clip"), x, y + 151);
            label(graphics, modelText("model.speed", "Speed / Scale"), x, y + 185);
        }
    }

    private void drawCombatAiLabels(GuiGraphics graphics) {
        int x = 236;
        // The banner is drawn only in the drawing pass; captions use the same scrolled origin as
        // the widgets.
        int y = combatAiContentTop() - combatAiScroll;
        if (!collectingCaptions && taczFireManaged()) {
            graphics.fill(x, 94,
                    editorWidth() - 54, 118, 1429025080);
            graphics.renderOutline(x, 94,
                    editorWidth() - x - 54, 24, -7696488);
            graphics.drawString(font,
                    DochiGameEditorText.translate("dochi.editor.ui.overridden_by_tacz_fire_dc72a8"),
                    x + 12, 102, -11398, false);
        }
        sectionTitle(graphics, "Core Combat", x, y - 26);
        combatLabel(graphics, "Max health", x, y + 5);
        combatLabel(graphics, "Aggro range", x + 300, y + 5);
        combatLabel(graphics, "Idle regen", x, y + 47);
        combatLabel(graphics, "Combat regen", x + 300, y + 47);
        combatLabel(graphics, "Respawn", x, y + 89);
        combatLabel(graphics, "Creature", x + 300, y + 89);

        sectionTitle(graphics, "Damage Rules", x, y + 208);
        sectionTitle(graphics, "Melee", x, y + 224);
        combatLabel(graphics, "Strength", x, y + 253);
        combatLabel(graphics, "Delay", x + 300, y + 253);
        combatLabel(graphics, "Range", x, y + 295);
        combatLabel(graphics, "Knockback", x + 300, y + 295);

        sectionTitle(graphics, "Ranged", x, y + 352);
        combatLabel(graphics, "Strength", x, y + 381);
        combatLabel(graphics, "Speed", x + 300, y + 381);
        combatLabel(graphics, "Range", x, y + 423);
        combatLabel(graphics, "Accuracy", x + 300, y + 423);
        combatLabel(graphics, "Delay min", x, y + 465);
        combatLabel(graphics, "Delay max", x + 300, y + 465);
        combatLabel(graphics, "Burst", x, y + 507);
        combatLabel(graphics, "Shots", x + 300, y + 507);

        int aiY = y + 606;
        sectionTitle(graphics, "AI", x, aiY - 30);
        combatLabel(graphics, "Walk speed", x, aiY + 5);
        combatLabel(graphics, "Wander range", x + 300, aiY + 5);
    }

    private void drawManagedNpcLock(GuiGraphics graphics, int x, int y) {
        // The lock notice draws directly, so the layout pass skips it.
        if (collectingCaptions) return;
        int width = Math.max(360, editorWidth() - x - 86);
        graphics.fill(x, y, x + width, y + 108, 1714237752);
        graphics.renderOutline(x, y, width, 108, -7696488);
        graphics.drawString(font,
                DochiGameEditorText.translate("dochi.editor.ui.managed_npc_471c4c"),
                x + 16, y + 16, -11398, false);
        completeLabels.drawParagraphs(graphics, font, "managed-lock",
                List.of(DochiGameEditorText.literal(editorCustomizationLockMessage()),
                        DochiGameEditorText.literal(DochiGameEditorText.translate("dochi.editor.ui.only_delete_and_clone_are_available_81a4d8"))),
                x + 16, y + 34, width - 32, 58, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled(),
                false, null, 1.0F);
        if (entityId >= 0) {
            graphics.drawString(font,
                    DochiGameEditorText.translate("dochi.editor.ui.use_the_top_buttons_to_delete_this_npc_or_save_it_as_a_customnpcs_clone_923d70"), x + 16,
                    y + 76, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        }
    }

    private void sectionTitle(GuiGraphics graphics, String title, int x, int y) {
        basicCaption(graphics, basicText(title), x, y, -7488513, true);
    }

    private void combatLabel(GuiGraphics graphics, String text, int x, int y) {
        label(graphics, text, x, y);
    }

    private String textureModeFieldLabel() {
        // Field label for the active texture mode.
        String mode = activeTextureMode(modelSettings());
        if ("native".equals(mode)) return modelText("texture.native", "Native Entity");
        if ("url".equals(mode)) return "Skin URL";
        if ("player".equals(mode)) return "Skin player";
        return "Skin texture";
    }

    private void renderNpcPreview(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The preview draws nothing during the layout pass. Its rectangle is the one
        // `mainHitboxPreview` checks for.
        if (collectingCaptions) return;
        renderNpcPreviewAt(graphics, editorWidth() - 326, 122,
                250, 330, mouseX, mouseY);
    }
	/**
	 * ARGB colours for the hitbox diagram's grid, axes, box edges, active handles and eye marker.
	 */
	private static final int MINOR_GRID = 0x223b5574;
	private static final int MAJOR_GRID = 0x554b78a8;
	private static final int AXIS_X = 0xaa79c7ff;
	private static final int AXIS_Y = 0x6680e18a;
	private static final int HIT_EDGE = 0xff96ff6b;
	private static final int HIT_BACK = 0xaa68d9ff;
	private static final int HIT_ACTIVE = 0xfffff06a;
	private static final int HIT_WHITE = 0xffffffff;
	private static final int EYE_PREVIEW = 0xffff6bd6;

	/**
	 * Draws the preview panel. A CustomNPCs entity gets the draft values pushed onto it, the Gecko
	 * path is tried first, skins are waited for, then the scale is fitted, the hitbox is drawn
	 * behind or in front, and the entity is drawn clipped to the panel.
	 */
	private void renderNpcPreviewAt(GuiGraphics graphics, int x, int y, int width, int height, int mouseX, int mouseY) {
		int safeWidth = Math.max(120, width);
		int safeHeight = Math.max(180, height);
		drawNpcPreviewPanel(graphics, x, y, safeWidth, safeHeight);
		graphics.drawString(font,
				DochiGameEditorText.translate("dochi.editor.ui.npc_preview_5b2aa0"), x + 16, y + 14, 0x8dbbff, false);
		Entity entity = clientEntity();
		if (entity instanceof LivingEntity living) {
			// Draft values are pushed only onto CustomNPCs entities that are not locked.
			boolean customNpc = NpcActorRegistry.isCustomNpc(living);
			if (customNpc && !editorCustomizationLocked()) {
				applyPreviewDisplay(living);
				applyPreviewEquipment(living);
			}
			NpcModelSettings previewSettings = previewModelSettings();
			// A handled Gecko preview ends the method here.
			if (renderLocalGeckoDisplayPreview(graphics, living, previewSettings, x, y, safeWidth, safeHeight, mouseX,
					mouseY))
				return;
			if (!customNpc)
				return;
			// Nothing is drawn until a URL or player skin has loaded; the loading text shows
			// instead.
			if (!previewUrlSkinReady(living)) {
				help(graphics, "Loading URL skin...", x + 16, y + 48);
				return;
			}
			if (!previewPlayerSkinReady(living)) {
				help(graphics, "Loading player skin...", x + 16, y + 48);
				return;
			}
			// A stored size of 0 or less means 80, and the result is clamped to 24..140.
			int requestedScale = intValue("display.previewSize", 80);
			if (requestedScale <= 0)
				requestedScale = 80;
			requestedScale = clamp(requestedScale, 24, 140);
			boolean moddedEntityPreview = previewSettings.usesModdedEntity();
			LivingEntity previewEntity = moddedEntityPreview ? previewModelEntity(living) : living;
			if (moddedEntityPreview && previewEntity == living)
				reportPreviewModelUnavailable(living);
			syncPreviewModelEquipment(living, previewEntity);
			int scale = fittedPreviewScale(previewEntity, requestedScale, safeWidth, safeHeight);
			boolean mainHitboxPreview = mainHitboxPreview(x, y, width, height);
			if (mainHitboxPreview)
				lastMainPreviewScale = scale;
			int centerX = x + safeWidth / 2;
			int baseY = y + safeHeight - 44;
			if (mainHitboxPreview)
				lastMainPreviewBaseY = baseY;
			// Follow mode turns 0.38 degrees per pixel of horizontal mouse offset, within ±75: 100
			// px right gives 38 degrees.
			float yaw = previewFollowCursor ? clampPreviewAngle((mouseX - centerX) * 0.38f, -75.0f, 75.0f)
					: previewYaw;
			float pitch = previewFollowCursor ? clampPreviewAngle((mouseY - (y + safeHeight / 2.0f)) * 0.20f, -30.0f,
					30.0f) : previewPitch;
			Throwable previewFailure = null;
			try {
				// Queued drawing is flushed before the scissor changes.
				graphics.flush();
				float editorRenderScale = (float) renderScale();
				// Scissor bounds are given in unscaled screen units, so the editor rectangle is
				// multiplied by the render scale.
				int clipLeft = Math.round((x + 8) * editorRenderScale);
				int clipTop = Math.round((y + 36) * editorRenderScale);
				int clipRight = Math.round((x + safeWidth - 8) * editorRenderScale);
				int clipBottom = Math.round((y + safeHeight - 8) * editorRenderScale);
				graphics.enableScissor(clipLeft, clipTop, clipRight, clipBottom);
				if (previewEntity != living)
					EntityUtil.Copy(living, previewEntity);
				HitboxCanvas activeHitboxCanvas = null;
				if (mainHitboxPreview) {
					activeHitboxCanvas = hitboxCanvas(x, y, safeWidth, safeHeight, centerX, baseY, scale);
					drawHitboxGrid(graphics, activeHitboxCanvas);
					if (!previewHitboxForeground) {
						drawHitboxBox(graphics, activeHitboxCanvas, mouseX, mouseY);
					}
					graphics.flush();
				}
				renderCustomNpcsGuiEntity(graphics, living, x, y, safeWidth, safeHeight, mouseX, mouseY, scale, yaw);
				graphics.flush();
				if (activeHitboxCanvas != null && previewHitboxForeground) {
					renderHitboxForeground(graphics, activeHitboxCanvas, mouseX, mouseY);
				}
			} catch (RuntimeException | LinkageError exception) {
				previewFailure = exception;
			} finally {
				graphics.disableScissor();
			}
			if (previewFailure != null) {
				reportPreviewFailure(living, previewFailure);
				help(graphics, "Preview unavailable. Check latest.log.", x + 16, y + 48);
			}
		} else {
			help(graphics, "Target NPC is not visible on this client.", x + 16, y + 48);
		}
	}

	private boolean renderLocalGeckoDisplayPreview(GuiGraphics graphics, LivingEntity living, NpcModelSettings settings,
			int x, int y, int width, int height, int mouseX, int mouseY) {
		// Only GeckoLib models in texture mode use this path.
		if (settings == null || !settings.usesGeckoLib() || !"texture".equalsIgnoreCase(activeTextureMode(settings)))
			return false;
		String clip = modelPreviewClip != null && !modelPreviewClip.isBlank() ? modelPreviewClip
				: settings.clip("idle");
		String resolvedClip = GeckoLibCompat.resolvePreviewClip(settings, clip);
		float yaw = previewFollowCursor ? clampPreviewAngle((mouseX - (x + width / 2.0f)) * 0.38f, -75.0f, 75.0f)
				: previewYaw;
		int previewWidth = Math.max(104, width - 16);
		int previewHeight = Math.max(136, height - 44);
		// Worked for a 250 by 330 panel: the preview area is 234 by 286, the scale is max(18, 234
		// / 3.15) ≈ 74.3, and with asset scale 1 the ground line is y + 36 + 143 + 74.3 ≈ y + 253.
		float previewScale = Math.max(18.0f, Math.min(previewWidth, previewHeight) / 3.15f);
		HitboxCanvas activeHitboxCanvas = null;
		if (mainHitboxPreview(x, y, width, height)) {
			int centerX = x + width / 2;
			int baseY = clamp(Math.round(y + 36 + previewHeight / 2.0f + previewScale * (float) settings.assetScale),
					y + 86, y + height - 8);
			// The Gecko path stores the same last scale and ground line as the CustomNPCs path, so
			// hitbox dragging works on both.
			lastMainPreviewScale = clamp(Math.round(previewScale), 4, 140);
			lastMainPreviewBaseY = baseY;
			activeHitboxCanvas = hitboxCanvas(x, y, width, height, centerX, baseY, lastMainPreviewScale);
			drawHitboxGrid(graphics, activeHitboxCanvas);
			if (!previewHitboxForeground) {
				drawHitboxBox(graphics, activeHitboxCanvas, mouseX, mouseY);
			}
			graphics.flush();
		}
		boolean rendered = GeckoLibCompat.renderPreview(graphics, settings, living,
				value("display.skinTexture", ""), x + 8, y + 36, previewWidth, previewHeight, resolvedClip, yaw);
		if (activeHitboxCanvas != null && previewHitboxForeground) {
			renderHitboxForeground(graphics, activeHitboxCanvas, mouseX, mouseY);
		}
		// A failed Gecko draw shows a message but still counts as handled.
		if (!rendered) {
			help(graphics, modelText("model.preview_unavailable", "Gecko preview unavailable."), x + 16, y + 48);
		}
		return true;
	}

	private int fittedPreviewScale(LivingEntity entity, int requestedScale, int width, int height) {
		// Fits the entity's box to the panel. For a 0.6 by 1.8 entity in 250 by 330: width fit 218
		// / 0.99 ≈ 220, height fit 226 / 1.944 ≈ 116, so a requested 80 stays 80. The result is
		// within 4..140.
		float entityWidth = Math.max(0.35f, entity.getBbWidth());
		float entityHeight = Math.max(0.35f, entity.getBbHeight());
		float fitWidth = Math.max(4.0f, (width - 32.0f) / (entityWidth * 1.65f));
		float fitHeight = Math.max(4.0f, (height - 104.0f) / (entityHeight * 1.08f));
		return clamp((int) Math.floor(Math.min(requestedScale, Math.min(fitWidth, fitHeight))), 4, 140);
	}

	private void drawNpcPreviewPanel(GuiGraphics graphics, int x, int y, int width, int height) {
		// Falls back to the plain panel when the skin renderer does not draw one.
		if (!DrmUiSkinRenderer.drawClientNpcPreviewPanel(graphics, x, y, width, height))
			drawPanel(graphics, x, y, width, height);
	}

	// Asks the NPC's CustomNPCs model data for the entity it is rendered as; falls back to the NPC itself.
	private LivingEntity previewModelEntity(LivingEntity npc) {
		// Reads the NPC's modelData field by reflection and calls getEntity(npc) on it. Errors or
		// a non-living result fall back to the NPC.
		Object modelData = previewField(npc, "modelData");
		Method method = findCompatibleMethod(modelData == null ? null : modelData.getClass(), "getEntity",
				new Object[]{npc});
		if (method != null) {
			try {
				Object value = method.invoke(modelData, npc);
				if (!(value instanceof LivingEntity living))
					return npc;
				return living;
			} catch (ReflectiveOperationException | IllegalArgumentException ignored) {
				return npc;
			}
		}
		return npc;
	}

	private void syncPreviewModelEquipment(LivingEntity source, LivingEntity previewEntity) {
		if (source == null || previewEntity == null || source == previewEntity)
			return;
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			previewEntity.setItemSlot(slot, source.getItemBySlot(slot).copy());
		}
	}

	private void reportPreviewModelUnavailable(LivingEntity npc) {
		String entityClass = npc == null ? "null" : npc.getClass().getName();
		NpcModelSettings settings = previewModelSettings();
		// The signature includes the model path, so a new model logs once even within the throttle
		// window.
		String signature = entityClass + "|model-unavailable|" + settings.model;
		long now = System.currentTimeMillis();
		if (signature.equals(lastPreviewFailureSignature) && now - lastPreviewFailureLogMillis < PREVIEW_FAILURE_LOG_INTERVAL_MILLIS)
			return;
		lastPreviewFailureSignature = signature;
		lastPreviewFailureLogMillis = now;
		DochiGameEditorMod.log("[DRM_NPC_PREVIEW] model.unavailable entityClass=" + entityClass + " renderer="
				+ settings.provider + " model=" + settings.model
				+ " reason=CustomNPCs ModelData did not provide a LivingEntity surrogate yet");
	}

	private void reportPreviewFailure(LivingEntity renderedEntity, Throwable exception) {
		String entityClass = renderedEntity == null ? "null" : renderedEntity.getClass().getName();
		// Same throttle as above, keyed on entity class and exception type and message.
		String signature = entityClass + "|" + exception.getClass().getName() + "|" + exception.getMessage();
		long now = System.currentTimeMillis();
		if (signature.equals(lastPreviewFailureSignature) && now - lastPreviewFailureLogMillis < PREVIEW_FAILURE_LOG_INTERVAL_MILLIS)
			return;
		lastPreviewFailureSignature = signature;
		lastPreviewFailureLogMillis = now;
		NpcModelSettings settings = modelSettings();
		DochiGameEditorMod.log("[DRM_NPC_PREVIEW] render.failed entityClass=" + entityClass + " renderer="
				+ settings.provider + " model=" + settings.model + " type=" + exception.getClass().getSimpleName()
				+ " message=" + exception.getMessage());
		exception.printStackTrace(System.err);
	}

	private void renderCustomNpcsGuiEntity(GuiGraphics graphics, LivingEntity entity, int panelX, int panelY,
			int panelWidth, int panelHeight, int mouseX, int mouseY, int fittedScale, float yaw) {
		float editorRenderScale = (float) renderScale();
		int screenPanelX = Math.round(panelX * editorRenderScale);
		int screenPanelY = Math.round(panelY * editorRenderScale);
		int screenPanelWidth = Math.max(1, Math.round(panelWidth * editorRenderScale));
		int screenPanelHeight = Math.max(1, Math.round(panelHeight * editorRenderScale));
		int screenMouseX = Math.round(mouseX * editorRenderScale);
		int screenMouseY = Math.round(mouseY * editorRenderScale);
		// The entity draw is scaled as fitted scale × render scale / 30. Entities taller than 2.4
		// blocks are multiplied by height / 2, so a 3-block entity is drawn 1.5 times larger.
		float customNpcsScale = Math.max(0.05f, fittedScale * editorRenderScale / 30.0f);
		float nativeHeightFit = entity.getBbHeight() > 2.4f ? 2.0f / entity.getBbHeight() : 1.0f;
		customNpcsScale /= nativeHeightFit;
		// Rotation is 180 degrees plus the orbit yaw, or plain 180 while following the cursor.
		int rotation = Math.round(180.0f + (previewFollowCursor ? 0.0f : wrapPreviewYaw(yaw)));
		EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
		// Vanilla debug hitboxes are switched off while the preview entity is drawn.
		boolean restoreDebugHitboxes = dispatcher.shouldRenderHitBoxes();
		// The debug hitbox setting is restored in `finally` even if drawing throws.
		if (restoreDebugHitboxes)
			dispatcher.setRenderHitBoxes(false);
		try {
			CustomGuiEntityDisplay.drawEntity(graphics, entity, screenPanelX, screenPanelY, customNpcsScale, rotation,
					screenMouseX, screenMouseY, screenPanelWidth / 2.0f,
					screenPanelHeight - 44.0f * editorRenderScale, previewFollowCursor);
		} finally {
			if (restoreDebugHitboxes)
				dispatcher.setRenderHitBoxes(true);
		}
	}

	private static float clampPreviewAngle(float value, float min, float max) {
		// Plain clamp for preview angles.
		return Math.max(min, Math.min(max, value));
	}

	private static float wrapPreviewYaw(float value) {
		// Wraps to ±180: 200 becomes −160.
		float wrapped = value % 360.0f;
		return wrapped < -180.0f ? wrapped + 360.0f : wrapped > 180.0f ? wrapped - 360.0f : wrapped;
	}

	private boolean mainHitboxPreview(int x, int y, int width, int height) {
		// True only for the Display tab's main preview rectangle, never for the texture flyout's
		// preview.
		return tab == 0 && width >= 220 && height >= 280 && x == editorWidth() - 326 && y == 122;
	}

	private void renderHitboxForeground(GuiGraphics graphics, HitboxCanvas canvas, int mouseX, int mouseY) {
		graphics.pose().pushPose();
		// The foreground box is translated forward in Z, then the pose is popped in `finally`.
		try {
			graphics.pose().translate(0.0D, 0.0D, HITBOX_PREVIEW_LAYER_Z);
			drawHitboxBox(graphics, canvas, mouseX, mouseY);
			graphics.flush();
		} finally {
			graphics.pose().popPose();
		}
	}

	private HitboxCanvas hitboxCanvas(int x, int y, int width, int height, int centerX, int baseY, int scale) {
		// The diagram is clipped inside the panel below its header. One block is 72% of the
		// preview scale, at least 18 px. With scale 80: 57.6 px per block, and offset Y 0.9 puts
		// the ground plane 52 px above the ground line.
		int clipX = x + 12;
		int clipY = y + 86;
		int clipW = Math.max(48, width - 24);
		int clipH = Math.max(76, height - 106);
		float pixelsPerBlock = Math.max(18.0f, scale * 0.72f);
		int planeY = Math.round(baseY - hitboxOffsetY() * pixelsPerBlock);
		return new HitboxCanvas(clipX, clipY, clipW, clipH, centerX, baseY, planeY, pixelsPerBlock);
	}

	private void renderHitboxPreview(GuiGraphics graphics, int x, int y, int width, int height, int centerX, int baseY,
			int scale, int mouseX, int mouseY) {
		// Draws the grid and the box together.
		HitboxCanvas canvas = hitboxCanvas(x, y, width, height, centerX, baseY, scale);
		drawHitboxGrid(graphics, canvas);
		drawHitboxBox(graphics, canvas, mouseX, mouseY);
	}

	private void drawHitboxGrid(GuiGraphics graphics, HitboxCanvas canvas) {
		int minor = MINOR_GRID;
		int major = MAJOR_GRID;
		int axisX = AXIS_X;
		int axisY = AXIS_Y;
		// Grid spacing is a quarter block, kept within 8..18 px, so 57.6 px per block gives 14.
		// Lines are aligned to pass through the centre line and the plane line, and every fourth
		// line is major.
		int step = clamp(Math.round(canvas.pixelsPerBlock / 4.0f), 8, 18);
		int left = canvas.clipX;
		int top = canvas.clipY;
		int right = canvas.clipX + canvas.clipW - 1;
		int bottom = canvas.clipY + canvas.clipH - 1;
		int xStart = canvas.centerX - Math.round((canvas.centerX - left) / (float) step) * step;
		for (int gx = xStart; gx <= right; gx += step) {
			int color = Math.abs(gx - canvas.centerX) < 1 ? axisX
					: (Math.abs(gx - canvas.centerX) / step) % 4 == 0 ? major : minor;
			drawSharpLine(graphics, gx, top, gx, bottom, color, canvas);
		}
		int yStart = canvas.planeY - Math.round((canvas.planeY - top) / (float) step) * step;
		for (int gy = yStart; gy <= bottom; gy += step) {
			int color = Math.abs(gy - canvas.planeY) < 1 ? axisY
					: (Math.abs(gy - canvas.planeY) / step) % 4 == 0 ? major : minor;
			drawSharpLine(graphics, left, gy, right, gy, color, canvas);
		}
	}

	private void drawHitboxBox(GuiGraphics graphics, HitboxCanvas canvas, int mouseX, int mouseY) {
		float w = hitboxWidth();
		float h = hitboxHeight();
		float d = hitboxDepth();
		float ox = hitboxOffsetX();
		float oy = hitboxOffsetY();
		float oz = hitboxOffsetZ();
		// The front face comes from width, height and offsets. The back face is pushed by (offset
		// Z + depth) × ppb × (0.34, −0.18): depth 0.6 at 57.6 px per block gives 12 px left and 6
		// px up.
		int frontLeft = Math.round(canvas.centerX + (ox - w * 0.5f) * canvas.pixelsPerBlock);
		int frontRight = Math.round(canvas.centerX + (ox + w * 0.5f) * canvas.pixelsPerBlock);
		int frontTop = Math.round(canvas.baseY - (oy + h * 0.5f) * canvas.pixelsPerBlock);
		int frontBottom = Math.round(canvas.baseY - (oy - h * 0.5f) * canvas.pixelsPerBlock);
		int depthX = Math.round((oz + d) * canvas.pixelsPerBlock * 0.34f);
		int depthY = -Math.round((oz + d) * canvas.pixelsPerBlock * 0.18f);
		int backLeft = frontLeft - depthX;
		int backRight = frontRight - depthX;
		int backTop = frontTop + depthY;
		int backBottom = frontBottom + depthY;
		int edge = HIT_EDGE;
		int back = HIT_BACK;
		int selected = HIT_ACTIVE;
		drawRectOutline(graphics, backLeft, backTop, backRight, backBottom, back, canvas);
		drawRectOutline(graphics, frontLeft, frontTop, frontRight, frontBottom, edge, canvas);
		drawSharpLine(graphics, frontLeft, frontTop, backLeft, backTop, back, canvas);
		drawSharpLine(graphics, frontRight, frontTop, backRight, backTop, back, canvas);
		drawSharpLine(graphics, frontLeft, frontBottom, backLeft, backBottom, back, canvas);
		drawSharpLine(graphics, frontRight, frontBottom, backRight, backBottom, back, canvas);
		// The corner handle lights up while resizing or while hovered.
		boolean highlighted = "boxResize".equals(hitboxDragKind)
				|| inside(mouseX, mouseY, frontRight - 12, frontTop - 12, 24, 24);
		drawHandle(graphics, frontRight, frontTop, highlighted ? selected : edge, canvas);
		drawEyeHeightMarker(graphics, canvas, mouseX, mouseY);
	}

	private void drawEyeHeightMarker(GuiGraphics graphics, HitboxCanvas canvas, int mouseX, int mouseY) {
		// The eye marker is a cross at eye height on the centre line; it lights up while dragged
		// or hovered.
		int eyeY = Math.round(canvas.baseY - hitboxEyeHeight() * canvas.pixelsPerBlock);
		boolean highlighted = "eyeHeight".equals(hitboxDragKind)
				|| inside(mouseX, mouseY, canvas.centerX - 12, eyeY - 12, 24, 24);
		int color = highlighted ? HIT_ACTIVE : EYE_PREVIEW;
		drawSharpLine(graphics, canvas.centerX - 9, eyeY, canvas.centerX + 9, eyeY, color, canvas);
		drawSharpLine(graphics, canvas.centerX, eyeY - 5, canvas.centerX, eyeY + 5, color, canvas);
		drawHandle(graphics, canvas.centerX, eyeY, color, canvas);
	}

	private void drawHitboxPointShape(GuiGraphics graphics, HitboxCanvas canvas, JsonArray points, boolean closed,
			int mouseX, int mouseY) {
		// Points are joined in order, closing the loop for polygons with more than two points;
		// handles are drawn afterwards.
		int count = points == null ? 0 : points.size();
		if (count == 0)
			return;
		int edge = closed ? HIT_EDGE : 0xff7fc8ff;
		int selected = HIT_ACTIVE;
		int pulse = hitboxPulseColor();
		int previousX = 0;
		int previousY = 0;
		for (int i = 0; i < count; i++) {
			JsonObject point = points.get(i).isJsonObject() ? points.get(i).getAsJsonObject()
					: hitboxPoint(0.0f, 0.0f);
			int sx = hitboxPointScreenX(canvas, point);
			int sy = hitboxPointScreenY(canvas, point);
			if (i > 0)
				drawSharpLine(graphics, previousX, previousY, sx, sy, edge, canvas);
			previousX = sx;
			previousY = sy;
		}
		if (closed && count > 2) {
			JsonObject first = points.get(0).isJsonObject() ? points.get(0).getAsJsonObject()
					: hitboxPoint(0.0f, 0.0f);
			drawSharpLine(graphics, previousX, previousY, hitboxPointScreenX(canvas, first),
					hitboxPointScreenY(canvas, first), edge, canvas);
		}
		for (int i = 0; i < count; i++) {
			JsonObject point = points.get(i).isJsonObject() ? points.get(i).getAsJsonObject()
					: hitboxPoint(0.0f, 0.0f);
			int sx = hitboxPointScreenX(canvas, point);
			int sy = hitboxPointScreenY(canvas, point);
			boolean hot = i == hitboxSelectedPoint || inside(mouseX, mouseY, sx - 5, sy - 5, 10, 10);
			// A selected or hovered point is drawn in the active colour, and the dragged one
			// pulses.
			drawHandle(graphics, sx, sy, hot ? selected : i == hitboxDragPoint ? pulse : edge, canvas);
		}
	}

	private int hitboxPulseColor() {
		// Alternates every 180 ms.
		long phase = System.currentTimeMillis() / 180L % 2L;
		return phase == 0L ? HIT_ACTIVE : HIT_WHITE;
	}

	private int hitboxPointScreenX(HitboxCanvas canvas, JsonObject point) {
		// Oblique projection: x is shifted left by 0.34 of z, and y moves down by 0.2 of z from
		// the plane line.
		float x = hitboxPointCoord(point, "x", 0.0f) + hitboxOffsetX();
		float z = hitboxPointCoord(point, "z", 0.0f) + hitboxOffsetZ();
		return Math.round(canvas.centerX + (x - z * 0.34f) * canvas.pixelsPerBlock);
	}

	private int hitboxPointScreenY(HitboxCanvas canvas, JsonObject point) {
		float z = hitboxPointCoord(point, "z", 0.0f) + hitboxOffsetZ();
		return Math.round(canvas.planeY + z * canvas.pixelsPerBlock * 0.20f);
	}

    private void drawRectOutline(GuiGraphics graphics, int left, int top, int right, int bottom, int color,
            HitboxCanvas canvas) {
        drawSharpLine(graphics, left, top, right, top, color, canvas);
        drawSharpLine(graphics, right, top, right, bottom, color, canvas);
        drawSharpLine(graphics, right, bottom, left, bottom, color, canvas);
        drawSharpLine(graphics, left, bottom, left, top, color, canvas);
    }

    private void drawHandle(GuiGraphics graphics, int x, int y, int color, HitboxCanvas canvas) {
        drawFilledClipped(graphics, x - 3, y - 3, x + 4, y + 4, 0xFF101820, canvas);
        drawFilledClipped(graphics, x - 2, y - 2, x + 3, y + 3, color, canvas);
    }

    private void drawSharpLine(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color, HitboxCanvas canvas) {
        // Vertical and horizontal lines are drawn as one clipped 1-px fill.
        if (x1 == x2) {
            drawFilledClipped(graphics, x1, Math.min(y1, y2), x1 + 1, Math.max(y1, y2) + 1, color, canvas);
            return;
        }
        if (y1 == y2) {
            drawFilledClipped(graphics, Math.min(x1, x2), y1, Math.max(x1, x2) + 1, y1 + 1, color, canvas);
            return;
        }
        // Bresenham line for diagonal edges
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        int err = dx - dy;
        int x = x1;
        int y = y1;
        while (true) {
            drawPixel(graphics, x, y, color, canvas);
            if (x == x2 && y == y2)
                return;
            int e2 = err * 2;
            if (e2 > -dy) {
                err -= dy;
                x += sx;
            }
            if (e2 < dx) {
                err += dx;
                y += sy;
            }
        }
    }

    private void drawPixel(GuiGraphics graphics, int x, int y, int color, HitboxCanvas canvas) {
        // Pixels outside the canvas clip are skipped.
        if (x >= canvas.clipX && x < canvas.clipX + canvas.clipW && y >= canvas.clipY && y < canvas.clipY + canvas.clipH)
            graphics.fill(x, y, x + 1, y + 1, color);
    }

    private void drawFilledClipped(GuiGraphics graphics, int left, int top, int right, int bottom, int color,
            HitboxCanvas canvas) {
        // The rectangle is clamped to the canvas, and nothing is drawn when it collapses.
        int x1 = clamp(left, canvas.clipX, canvas.clipX + canvas.clipW);
        int y1 = clamp(top, canvas.clipY, canvas.clipY + canvas.clipH);
        int x2 = clamp(right, canvas.clipX, canvas.clipX + canvas.clipW);
        int y2 = clamp(bottom, canvas.clipY, canvas.clipY + canvas.clipH);
        if (x2 > x1 && y2 > y1)
            graphics.fill(x1, y1, x2, y2, color);
    }

    private void drawInventoryTab(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = 236;
        int y = 92;
        int previewX = editorWidth() - 326;
        // Uses the same header wrapping as `addInventoryWidgets`.
        boolean wrapHeader = wrapInventoryHeader(previewX);
        int actionY = wrapHeader ? y + 42 : y;
        int lootLabelX = wrapHeader ? x : x + 540;
        int lootX = wrapHeader ? x + 120 : x + 640;
        int dropX = wrapHeader ? x + 300 : x + 830;
        int gearY = inventoryEquipmentSlotY(y);
        int invLabelY = inventoryPlayerSlotY(y);
        label(graphics, "Min EXP", x, y + 5);
        label(graphics, "Max EXP", x + 250, y + 5);
        label(graphics, "Loot mode", lootLabelX, actionY + 5);
        if (!wrapHeader)
            label(graphics, "Drops", dropX - 54, actionY + 5);
        // Only the labels take part in layout; slots, counts and the preview are drawn directly.
        if (collectingCaptions)
            return;
        graphics.drawString(
                font,
                String.format(Locale.ROOT, DochiGameEditorText.translate("dochi.npc_basic.table.configured"),
                        configuredDropCount()),
                dropX, actionY + 32, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());

        graphics.drawString(font, basicText("Equipment"), x, gearY - 28, 0x8DBBFF, false);
        drawTargetSlot(graphics, "rightHand", x, gearY);
        drawTargetSlot(graphics, "leftHand", x + 86, gearY);
        drawTargetSlot(graphics, "projectile", x + 172, gearY);
        // Armor slots sit 64 px apart from x + 300, matching `targetSlotAt`.
        for (int i = 0; i < 4; i++) {
            drawTargetSlot(graphics, "armor." + i, x + 300 + i * 64, gearY);
        }
        DrmUiSkinRenderer.drawClientVerticalDivider(graphics, x + 258, gearY - 8, 72, 0xFF313945);
        renderNpcPreview(graphics, mouseX, mouseY, partialTick);

        graphics.drawString(font, basicText("Player Inventory"), x, invLabelY - 28, 0x8DBBFF, false);
        drawPlayerInventory(graphics, x, invLabelY);
    }

    private int configuredDropCount() {
        // Counts only drop rows that name an item.
        JsonArray drops = ensureArray(section("inventory"), "drops", 0);
        int count = 0;
        for (JsonElement element : drops) {
            if (element.isJsonObject() && !text(element.getAsJsonObject(), "item", "").isBlank())
                count++;
        }
        return count;
    }

    private void drawTargetSlot(GuiGraphics graphics, String target, int x, int y) {
        drawTargetSlot(graphics, target, x, y, true);
    }

    private void drawTargetSlot(GuiGraphics graphics, String target, int x, int y, boolean showLabel) {
        // Falls back to a flat slot when the skin renderer does not draw one.
        if (!DrmUiSkinRenderer.drawClientItemSlot(graphics, x, y, 36, 36)) {
            graphics.fill(x, y, x + 36, y + 36, 0xFF141B25);
            graphics.renderOutline(x, y, 36, 36, 0xFF48515F);
        }
        ItemStack stack = stackFromJson(getStackTarget(target));
        if (!stack.isEmpty()) {
            ItemRenderUtil.renderWithCount(graphics, font, stack, x + 10, y + 10);
        }
        if (showLabel)
            EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(basicText(targetLabel(target))), x,
                    y + 42, 60, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
    }

    private void applyPreviewEquipment(LivingEntity living) {
        if (living == null || data == null || editorCustomizationLocked())
            return;
        // Skips the update when the inventory JSON equals what was last applied and the entity
        // still holds those stacks. The projectile slot is not put on the entity.
        preparePreviewUpdates(living);
        JsonElement nextEquipment = element("inventory");
        if (previewEquipmentApplied
                && Objects.equals(appliedPreviewEquipment, nextEquipment)
                && previewEquipmentMatches(living))
            return;

        setPreviewSlot(living, EquipmentSlot.MAINHAND, stackFromJson(getStackTarget("rightHand")));
        setPreviewSlot(living, EquipmentSlot.OFFHAND, stackFromJson(getStackTarget("leftHand")));
        setPreviewSlot(living, EquipmentSlot.HEAD, stackFromJson(getStackTarget("armor.0")));
        setPreviewSlot(living, EquipmentSlot.CHEST, stackFromJson(getStackTarget("armor.1")));
        setPreviewSlot(living, EquipmentSlot.LEGS, stackFromJson(getStackTarget("armor.2")));
        setPreviewSlot(living, EquipmentSlot.FEET, stackFromJson(getStackTarget("armor.3")));

        appliedPreviewEquipment = nextEquipment == null ? null : nextEquipment.deepCopy();
        previewEquipmentApplied = true;
    }

    private void setPreviewSlot(LivingEntity living, EquipmentSlot slot, ItemStack stack) {
        // A null stack becomes ItemStack.EMPTY on both sides, so previewEquipmentStacks
        // never holds null.
        living.setItemSlot(slot, stack == null ? ItemStack.EMPTY : stack);
        previewEquipmentStacks.put(slot, stack == null ? ItemStack.EMPTY : stack.copy());
    }

    private void applyPreviewDisplay(LivingEntity living) {
        if (living == null || data == null || editorCustomizationLocked())
            return;
        preparePreviewUpdates(living);
        // Writes the draft onto the CustomNPCs display object through reflection. Each setter goes
        // through the per-target cache so unchanged values are not set again.
        Object display = previewField(living, "display");
        if (display == null)
            return;
        NpcModelSettings settings = previewModelSettings();
        String provider = settings.provider;
        String textureMode = activeTextureMode(settings);
        // GeckoLib in texture mode draws its own texture, so the NPC skin is not applied.
        boolean localGeckoTexturePreview = settings.usesGeckoLib()
                && "texture".equalsIgnoreCase(textureMode);
        boolean skinAllowed = NpcModelDisplayPolicy.allows(provider, NpcModelDisplayPolicy.Capability.SKIN)
                && NpcModelDisplayPolicy.appliesNpcSkin(settings)
                && !localGeckoTexturePreview;
        String skinUrl = value("display.skinUrl", "");
        String skinPlayer = value("display.skinPlayer", "").trim();
        // A change of mode, URL or player name clears the entity's cached textures and restarts
        // both skin waits.
        boolean textureChanged = skinAllowed
                && (!textureMode.equals(previewAppliedTextureMode)
                || ("url".equals(textureMode) && !skinUrl.equals(previewAppliedSkinUrl))
                || ("player".equals(textureMode) && !skinPlayer.equals(previewAppliedSkinPlayer)));
        if (textureChanged) {
            clearPreviewTextureLocations(living);
            previewUrlSkinRequestKey = "";
            previewUrlSkinRetryFrames = 0;
            previewPlayerSkinRequestKey = "";
            previewPlayerSkinRetryFrames = 0;
        }

        applyPreviewValue(display, "setName", value("display.name", ""));
        applyPreviewValue(display, "setTitle", value("display.title", ""));
        if (skinAllowed) {
            applyPreviewField(display, "skinType", previewSkinType(textureMode));
            if ("url".equals(textureMode)) {
                applyPreviewValue(display, "setSkinUrl", skinUrl);
            } else if ("player".equals(textureMode)) {
                // The player name is set and its profile loaded only when it changes, so the load
                // is not repeated every frame.
                if (textureChanged) {
                    applyPreviewValue(display, "setSkinPlayer", skinPlayer);
                    loadPreviewPlayerProfile(display);
                }
            } else {
                applyPreviewValue(display, "setSkinTexture", value("display.skinTexture", ""));
            }
            previewAppliedTextureMode = textureMode;
            previewAppliedSkinUrl = "url".equals(textureMode) ? skinUrl : "";
            previewAppliedSkinPlayer = "player".equals(textureMode) ? skinPlayer : "";
        }
        applyPreviewValue(display, "setCapeTexture", value("display.capeTexture", ""));
        applyPreviewValue(display, "setOverlayTexture", value("display.overlayTexture", ""));
        applyPreviewValue(display, "setShowName", intValue("display.showName", 0));
        applyPreviewValue(display, "setSize", intValue("display.size", 5));
        applyPreviewValue(display, "setTint", intValue("display.tint", 0xFFFFFF));
        applyPreviewValue(display, "setBossbar", intValue("display.bossbar", 0));
        applyPreviewValue(display, "setHitboxState", intValue("display.hitboxState", 0));
        applyPreviewValue(display, "setHasLivingAnimation", boolValue("display.livingAnimation", true));
        applyPreviewValue(display, "setShowLayers", boolValue("display.showLayers", true));
        applyPreviewValue(display, "setOverlayGlowing", boolValue("display.overlayGlowing", false));
    }

    private int previewSkinType(String mode) {
        // Skin type numbers pushed to the display object: URL 2, player 1, otherwise 0.
        if ("url".equalsIgnoreCase(mode))
            return 2;
        if ("player".equalsIgnoreCase(mode))
            return 1;
        return 0;
    }

    private boolean previewPlayerSkinReady(LivingEntity living) {
        // Only player mode with a name waits for a profile.
        if (!"player".equalsIgnoreCase(activeTextureMode(previewModelSettings())))
            return true;
        String skinPlayer = value("display.skinPlayer", "").trim();
        if (skinPlayer.isBlank())
            return true;

        Object display = previewField(living, "display");
        if (display == null)
            return true;
        Object profile = previewField(display, "playerProfile");
        if (previewProfileHasTextures(profile)) {
            previewPlayerSkinRequestKey = "";
            return true;
        }

        // Reloads when the name changes, or every 21 calls: the counter is compared before it is
        // decremented, so from 20 it reaches 0 on the 21st call. A new name short-circuits before
        // the counter is touched.
        if (!skinPlayer.equals(previewPlayerSkinRequestKey) || previewPlayerSkinRetryFrames-- <= 0) {
            previewPlayerSkinRequestKey = skinPlayer;
            previewPlayerSkinRetryFrames = 20;
            clearPreviewTextureLocations(living);
            loadPreviewPlayerProfile(display);
        }
        return false;
    }

    private void loadPreviewPlayerProfile(Object display) {
        setPreviewMethod(display, "loadProfile");
    }

    private boolean previewProfileHasTextures(Object profile) {
        // True when the profile's properties contain a "textures" entry, read through reflection.
        if (profile == null)
            return false;
        try {
            Method getProperties = findCompatibleMethod(profile.getClass(), "getProperties");
            if (getProperties == null)
                return false;
            Object properties = getProperties.invoke(profile);
            Method containsKey = findCompatibleMethod(properties == null ? null : properties.getClass(),
                    "containsKey", "textures");
            return containsKey != null && Boolean.TRUE.equals(containsKey.invoke(properties, "textures"));
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return false;
        }
    }

    private boolean previewUrlSkinReady(LivingEntity living) {
        if (!"url".equalsIgnoreCase(activeTextureMode(previewModelSettings())))
            return true;
        String skinUrl = value("display.skinUrl", "").trim();
        // Only http and https URLs wait for a download.
        if (skinUrl.isBlank() || (!skinUrl.startsWith("http://") && !skinUrl.startsWith("https://")))
            return true;

        boolean fix64 = previewUrlSkinFix64(living);
        ResourceLocation location = customNpcUrlResourceLocation(skinUrl, fix64);
        // Ready when the texture manager already knows the location, or when no location can be
        // worked out.
        if (location == null || previewTextureRegistered(location)) {
            previewUrlSkinRequestKey = "";
            return true;
        }

        String requestKey = skinUrl + "|" + fix64;
        if (!requestKey.equals(previewUrlSkinRequestKey) || previewUrlSkinRetryFrames-- <= 0) {
            previewUrlSkinRequestKey = requestKey;
            previewUrlSkinRetryFrames = 20;
            requestCustomNpcUrlSkin(skinUrl, location, fix64);
        }
        return false;
    }

    private boolean previewUrlSkinFix64(LivingEntity living) {
        if (living == null || !"noppes.npcs.entity.EntityCustomNpc".equals(living.getClass().getName()))
            return false;
        Object modelData = previewField(living, "modelData");
        Method method = findCompatibleMethod(modelData == null ? null : modelData.getClass(), "getEntity", living);
        if (method == null)
            return false;
        try {
            return method.invoke(modelData, living) == null;
        } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            return false;
        }
    }

    private ResourceLocation customNpcUrlResourceLocation(String skinUrl, boolean fix64) {
        try {
            // Asks CustomNPCs' downloader for the resource location it uses for this URL, or null
            // when that class is not available.
            Class<?> downloader = Class.forName("noppes.npcs.shared.client.util.ResourceDownloader");
            Method method = downloader.getMethod("getUrlResourceLocation", String.class, boolean.class);
            Object value = method.invoke(null, skinUrl, fix64);
            return value instanceof ResourceLocation location ? location : null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    private boolean previewTextureRegistered(ResourceLocation location) {
        Minecraft minecraft = Minecraft.getInstance();
        // The URL skin counts as loaded once getTexture returns a non-null entry for its
        // location.
        return minecraft != null && location != null
                && minecraft.getTextureManager().getTexture(location, null) != null;
    }

    private void requestCustomNpcUrlSkin(String skinUrl, ResourceLocation location, boolean fix64) {
        try {
            // Builds a download job for the cached file through reflection and starts it. The
            // default player skin is the fallback texture, and the completion callback does
            // nothing.
            Class<?> downloader = Class.forName("noppes.npcs.shared.client.util.ResourceDownloader");
            Method fileMethod = downloader.getMethod("getUrlFile", String.class, boolean.class);
            Object cacheFile = fileMethod.invoke(null, skinUrl, fix64);
            if (!(cacheFile instanceof File file))
                return;
            Class<?> imageDownloadAlt = Class.forName("noppes.npcs.shared.client.util.ImageDownloadAlt");
            Constructor<?> constructor = imageDownloadAlt.getConstructor(File.class, String.class, ResourceLocation.class,
                    ResourceLocation.class, boolean.class, Runnable.class);
            Object download = constructor.newInstance(file, skinUrl, location, defaultPlayerSkinLocation(), fix64,
                    (Runnable) () -> {
                    });
            Method loadMethod = downloader.getMethod("load", imageDownloadAlt);
            loadMethod.invoke(null, download);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Optional dependency missing or request failed; the preview simply retries later.
        }
    }

    private ResourceLocation defaultPlayerSkinLocation() {
        return DefaultPlayerSkin.getDefaultTexture();
    }

    private void clearPreviewTextureLocations(LivingEntity living) {
        // Clears the three cached texture fields so the renderer looks them up again.
        setPreviewAny(living, "textureLocation", null);
        setPreviewAny(living, "textureGlowLocation", null);
        setPreviewAny(living, "textureCloakLocation", null);
    }

    private Object previewField(Object target, String fieldName) {
        // Reflective field read; any failure gives null.
        if (target == null || fieldName == null || fieldName.isBlank())
            return null;
        try {
            Field field = NpcPreviewReflection.field(target.getClass(), fieldName);
            return field == null ? null : field.get(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private void setPreviewAny(Object target, String fieldName, Object value) {
        if (target == null)
            return;
        Class<?> type = target.getClass();
        // Searches the class and its superclasses for the field, converting the value to the
        // field's type. It stops at the first field that accepts it.
        while (type != null) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(target, coerceValue(field.getType(), value));
                return;
            } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                type = type.getSuperclass();
            }
        }
    }

    private void setPreviewMethod(Object target, String methodName, Object... args) {
        if (target == null || methodName == null || methodName.isBlank())
            return;
        // Finds a method whose parameters fit the arguments and calls it with converted values.
        // Reflection errors are ignored.
        Method method = findCompatibleMethod(target.getClass(), methodName, args);
        if (method == null)
            return;
        try {
            method.invoke(target, coerceArguments(method.getParameterTypes(), args));
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private Method findCompatibleMethod(Class<?> type, String methodName, Object... args) {
        return NpcPreviewReflection.compatible(type, methodName, args, this::parametersMatch);
    }

    private boolean parametersMatch(Class<?>[] parameterTypes, Object[] args) {
        // Null arguments fit any parameter. Numbers fit any numeric or boolean parameter, and
        // String parameters accept anything because `coerceValue` converts it.
        for (int i = 0; i < parameterTypes.length; i++) {
            if (args[i] == null)
                continue;
            Class<?> expected = wrap(parameterTypes[i]);
            if (!expected.isInstance(args[i]) && !(args[i] instanceof Number && Number.class.isAssignableFrom(expected))
                    && !(expected == Boolean.class && args[i] instanceof Number) && expected != String.class
                    && !expected.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private Object[] coerceArguments(Class<?>[] parameterTypes, Object[] args) {
        Object[] converted = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            converted[i] = coerceValue(parameterTypes[i], args[i]);
        }
        return converted;
    }

    private Object coerceValue(Class<?> targetType, Object value) {
        if (value == null)
            return null;
        // Boxes primitives before comparing. Numbers convert between numeric types, and a non-zero
        // number becomes true for booleans: Integer 1 gives true.
        Class<?> expected = wrap(targetType);
        if (expected.isInstance(value))
            return value;
        if (value instanceof Number number) {
            if (expected == Byte.class)
                return number.byteValue();
            if (expected == Short.class)
                return number.shortValue();
            if (expected == Integer.class)
                return number.intValue();
            if (expected == Long.class)
                return number.longValue();
            if (expected == Float.class)
                return number.floatValue();
            if (expected == Double.class)
                return number.doubleValue();
            if (expected == Boolean.class)
                return number.intValue() != 0;
        }
        // Anything passed for a String parameter is converted with `String.valueOf`.
        if (expected == String.class)
            return String.valueOf(value);
        if (expected == Boolean.class && value instanceof String text)
            return Boolean.parseBoolean(text);
        return value;
    }

    private Class<?> wrap(Class<?> type) {
        // Maps each primitive type to its boxed class so `isInstance` checks work.
        if (!type.isPrimitive())
            return type;
        if (type == Integer.TYPE)
            return Integer.class;
        if (type == Boolean.TYPE)
            return Boolean.class;
        if (type == Float.TYPE)
            return Float.class;
        if (type == Double.TYPE)
            return Double.class;
        if (type == Long.TYPE)
            return Long.class;
        if (type == Short.TYPE)
            return Short.class;
        if (type == Byte.TYPE)
            return Byte.class;
        if (type == Character.TYPE)
            return Character.class;
        return type;
    }

    private Entity clientEntity() {
        // Looks the target up in the client's current world; null when there is no world or the
        // lookup throws.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null)
            return null;
        try {
            return minecraft.level.getEntity(entityId);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
    private void drawPlayerInventory(GuiGraphics graphics, int x, int y) {
        Minecraft minecraft = Minecraft.getInstance();
        Inventory inventory = minecraft != null && minecraft.player != null ? minecraft.player.getInventory() : null;
        // Four rows of nine slots 24 px apart. Slot i is inventory.items index i, so the hotbar is
        // the top row.
        for (int i = 0; i < 36; i++) {
            int slotX = x + (i % 9) * 24;
            int slotY = y + (i / 9) * 24;
            if (!DrmUiSkinRenderer.drawClientItemSlot(graphics, slotX, slotY, 22, 22)) {
                graphics.fill(slotX, slotY, slotX + 22, slotY + 22, 0xFF141B25);
                graphics.renderOutline(slotX, slotY, 22, 22, 0xFF48515F);
            }
            if (inventory != null && i < inventory.items.size()) {
                ItemStack stack = inventory.items.get(i);
                if (stack != null && !stack.isEmpty()) {
                    ItemRenderUtil.renderWithCount(graphics, font, stack, slotX + 3, slotY + 3);
                }
            }
        }
    }

    private void renderDeleteConfirm(GuiGraphics graphics, int mouseX, int mouseY) {
        int w = 460;
        int h = 164;
        int x = (this.editorWidth() - w) / 2;
        int y = (this.editorHeight() - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, this.editorWidth(), this.editorHeight());
        this.drawModalPanel(graphics, x, y, w, h);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.delete_npc_44c178"), x + 24, y + 22, 0xFFA7FF70, false);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.really_delete_this_customnpcs_npc_3fe0eb"), x + 24, y + 58, 0xFFE8ECF5, false);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.this_removes_the_targeted_npc_entity_after_confirmation_dea57e"), x + 24, y + 78, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        this.drawSimpleButton(graphics, "Delete", x + w - 214, y + h - 44, 92, 26, inside(mouseX, mouseY, x + w - 214, y + h - 44, 92, 26));
        this.drawSimpleButton(graphics, "Cancel", x + w - 106, y + h - 44, 88, 26, inside(mouseX, mouseY, x + w - 106, y + h - 44, 88, 26));
    }

    private void renderCloseConfirm(GuiGraphics graphics, int mouseX, int mouseY) {
        int w = 500;
        int h = 164;
        int x = (this.editorWidth() - w) / 2;
        int y = (this.editorHeight() - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, this.editorWidth(), this.editorHeight());
        this.drawModalPanel(graphics, x, y, w, h);
        graphics.drawString(this.font, "Unsaved Changes", x + 24, y + 22, 0xFFA7FF70, false);
        graphics.drawString(this.font, "There are unsaved NPC Basic changes.", x + 24, y + 58, 0xFFE8ECF5, false);
        graphics.drawString(this.font, this.returnToApplyUiPending ? "Return to Apply UI without saving?" : "Close without saving?", x + 24, y + 78, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        this.drawSimpleButton(graphics, this.returnToApplyUiPending ? "Discard" : "Close Anyway", x + w - 242, y + h - 44, 128, 26, inside(mouseX, mouseY, x + w - 242, y + h - 44, 128, 26));
        this.drawSimpleButton(graphics, "Cancel", x + w - 98, y + h - 44, 80, 26, inside(mouseX, mouseY, x + w - 98, y + h - 44, 80, 26));
    }

    private void renderCloneDialog(GuiGraphics graphics, int mouseX, int mouseY) {
        int w = 560;
        int h = 220;
        int x = (this.editorWidth() - w) / 2;
        int y = (this.editorHeight() - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, this.editorWidth(), this.editorHeight());
        this.drawModalPanel(graphics, x, y, w, h);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.customnpcs_clone_243796"), x + 24, y + 22, 0xFFA7FF70, false);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.save_this_npc_into_the_customnpcs_clone_list_572908"), x + 24, y + 46, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.select.clone.name"), x + 24, y + 80, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        this.drawModalTextField(graphics, this.cloneNameDraft, x + 128, y + 74, w - 164, this.cloneDialogFocus == 1);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.select.clone.tab"), x + 24, y + 118, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        this.drawModalTextField(graphics, this.cloneTabDraft, x + 128, y + 112, 92, this.cloneDialogFocus == 2);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.tab_follows_customnpcs_clone_tabs_1_is_the_first_tab_10e3e9"), x + 236, y + 118, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        this.drawSimpleButton(graphics, "Save Clone", x + w - 228, y + h - 44, 118, 26, inside(mouseX, mouseY, x + w - 228, y + h - 44, 118, 26));
        this.drawSimpleButton(graphics, "Cancel", x + w - 96, y + h - 44, 78, 26, inside(mouseX, mouseY, x + w - 96, y + h - 44, 78, 26));
    }

    /**
     * Text wider than the field is shifted left so its end stays visible: 200 px of text in a 96
     * px field is drawn 116 px left of its normal start.
     */
    private void drawModalTextField(GuiGraphics graphics, String value, int x, int y, int width, boolean focused) {
        DrmUiSkinRenderer.drawClientTextField(graphics, x, y, width, 22, focused);
        String text = (value == null ? "" : value) + (focused ? "_" : "");
        GuiPoseScissor.push(graphics, x + 4, y + 2, Math.max(1, width - 8), 18);
        int offset = Math.max(0, this.font.width(text) - (width - 12));
        graphics.drawString(this.font, text, x + 6 - offset, y + 7, 0xFFE8ECF5, false);
        graphics.flush();
        graphics.disableScissor();
    }

    private void renderDeathRules(GuiGraphics graphics, int mouseX, int mouseY) {
        // The overlay is at most 780 px wide and 520 px high, centred.
        int w = Math.min(780, this.editorWidth() - 160);
        int h = this.deathRulesModalHeight();
        int x = (this.editorWidth() - w) / 2;
        int y = (this.editorHeight() - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, this.editorWidth(), this.editorHeight());
        this.drawModalPanel(graphics, x, y, w, h);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.npc_on_death_faction_rules_0a3ed1"), x + 26, y + 24, 0xFFA7FF70, false);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.each_row_is_applied_to_the_player_who_killed_this_npc_0ae2a6"), x + 26, y + 48, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        this.drawSimpleButton(graphics, "Add", x + w - 224, y + 18, 92, 24, inside(mouseX, mouseY, x + w - 224, y + 18, 92, 24));
        this.drawSimpleButton(graphics, "Close", x + w - 116, y + 18, 88, 24, inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24));
        JsonArray rules = this.deathRules();
        int listX = x + 26;
        int listY = y + 96;
        int boundsHeight = Math.max(1, h - 120);
        List<Integer> rowHeights = new ArrayList<>();
        for (int i = 0; i < rules.size(); i++) {
            // Each row is at least 42 px, or as tall as its wrapped faction or mode label plus 16.
            rowHeights.add(Math.max(42, Math.max(EditorLabelUi.height(this.font, DochiGameEditorText.literal(this.deathRuleFactionLabel(this.deathRule(i))), 252), EditorLabelUi.height(this.font, DochiGameEditorText.literal(this.deathRuleOpLabel(this.deathRule(i))), 104)) + 16));
        }
        completeDeathRows.bounds(listX, listY, w - 52, boundsHeight, rowHeights);
        graphics.drawString(this.font, DochiGameEditorText.translate("screen.dochi.condition_editor.faction"), listX + 8, listY - 20, 0xFF8DBBFF, false);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.hud_maker.currency.mode"), listX + 286, listY - 20, 0xFF8DBBFF, false);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.points_4b2a6a"), listX + 416, listY - 20, 0xFF8DBBFF, false);
        if (rules.size() == 0) graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.no_rules_press_add_to_create_one_c52488"), listX + 8, listY + 18, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        // Rows are clipped to the list area, and the clip is removed in `finally`.
        completeDeathRows.clip(graphics);
        try {
            for (LabelFlowLayout.Cell cell : completeDeathRows.visible()) {
                int index = cell.index();
                int rowY = cell.y();
                int rowH = cell.height();
                JsonObject rule = this.deathRule(index);
                boolean hovered = inside(mouseX, mouseY, listX, rowY, w - 72, rowH - 6);
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, listX, rowY, w - 62, rowH - 6, false, hovered)) {
                    graphics.fill(listX, rowY, x + w - 36, rowY + rowH - 6, hovered ? 0xFF263A5A : 0xFF20252D);
                    graphics.renderOutline(listX, rowY, w - 62, rowH - 6, hovered ? 0xFF9DC5FF : 0xFF48515F);
                }
                this.drawSimpleButton(graphics, this.deathRuleFactionLabel(rule), listX, rowY + 8, 260, Math.max(24, rowH - 16), inside(mouseX, mouseY, listX, rowY + 8, 260, Math.max(24, rowH - 16)));
                this.drawSimpleButton(graphics, this.deathRuleOpLabel(rule), listX + 278, rowY + 8, 112, Math.max(24, rowH - 16), inside(mouseX, mouseY, listX + 278, rowY + 8, 112, Math.max(24, rowH - 16)));
                this.drawModalTextField(graphics, this.deathRulePointsValue(index), listX + 410, rowY + 9, 96, index == this.deathRuleEditingIndex);
                int deleteX = x + w - 128;
                this.drawSimpleButton(graphics, "Delete", deleteX, rowY + 8, 76, Math.max(24, rowH - 16), inside(mouseX, mouseY, deleteX, rowY + 8, 76, Math.max(24, rowH - 16)));
            }
        } finally {
            completeDeathRows.endClip(graphics);
        }
        completeDeathRows.drawBar(graphics);
    }

    private int deathRulesModalHeight() {
        return Math.min(520, this.editorHeight() - 80);
    }

    private int deathRulesVisibleRows(int modalHeight) {
        // Between 4 and 9 rows of 42 px. A 520 px overlay gives (520 − 120) / 42 = 9.
        return Math.max(4, Math.min(9, (modalHeight - 120) / this.deathRulesRowHeight()));
    }

    private int deathRulesRowHeight() {
        return 42;
    }

    private boolean deathRulesScrollbarContains(double mouseX, double mouseY, int x, int y, int w, int visible, int total) {
        // Hit area of the scrollbar track, only when the rows overflow.
        if (total <= visible) return false;
        int trackX = x + w - 42;
        int trackY = y + 96;
        return inside(mouseX, mouseY, trackX - 5, trackY, 16, visible * this.deathRulesRowHeight());
    }

    private void updateDeathRulesScrollbarDrag(double mouseY) {
        int h = this.deathRulesModalHeight();
        int y = (this.editorHeight() - h) / 2;
        JsonArray rules = this.deathRules();
        int visible = this.deathRulesVisibleRows(h);
        // Maps the thumb position to a row offset. With 12 rules and 9 visible the maximum is 3,
        // and a thumb at half its travel gives 2.
        int maxScroll = Math.max(0, rules.size() - visible);
        if (maxScroll <= 0) {
            this.deathRulesScroll = 0;
            this.deathRulesScrollbarDragging = false;
            return;
        }
        int trackY = y + 96;
        int trackH = visible * this.deathRulesRowHeight();
        int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(1, rules.size()));
        int travel = Math.max(1, trackH - thumbH);
        // The grab offset keeps the thumb from jumping to the pointer.
        int relative = clamp((int) Math.round(mouseY) - trackY - clamp(this.deathRulesScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        this.deathRulesScroll = clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
    }

    private void drawDeathRulesScrollbar(GuiGraphics graphics, int x, int y, int w, int visible, int total) {
        // Draws the skin's scrollbar, or a flat track and thumb as fallback.
        if (total <= visible || visible <= 0) return;
        int trackX = x + w - 40;
        int trackY = y + 96;
        int trackH = visible * this.deathRulesRowHeight();
        int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(1, total));
        int travel = Math.max(1, trackH - thumbH);
        int thumbY = trackY + (travel * this.deathRulesScroll / Math.max(1, total - visible));
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, trackX, trackY, 6, trackH, thumbY, thumbH, true, this.deathRulesScrollbarDragging)) return;
        graphics.fill(trackX, trackY, trackX + 6, trackY + trackH, 0xAA0B111A);
        graphics.fill(trackX, thumbY, trackX + 6, thumbY + thumbH, this.deathRulesScrollbarDragging ? 0xFFA7FF70 : 0xFF6FA8FF);
    }

    private void renderDropTable(GuiGraphics graphics, int mouseX, int mouseY) {
        // The overlay is at most 860 px wide and 560 px high, with the player inventory along its
        // bottom.
        int w = Math.min(860, this.editorWidth() - 160);
        int h = Math.min(560, this.editorHeight() - 80);
        int x = (this.editorWidth() - w) / 2;
        int y = (this.editorHeight() - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, this.editorWidth(), this.editorHeight());
        this.drawModalPanel(graphics, x, y, w, h);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.npc_drop_table_8e949d"), x + 26, y + 24, 0xFFA7FF70, false);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.list_entries_can_be_added_edited_reordered_by_delete_add_or_removed_be8ab6"), x + 26, y + 48, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        this.drawSimpleButton(graphics, "Add", x + w - 224, y + 18, 92, 24, inside(mouseX, mouseY, x + w - 224, y + 18, 92, 24));
        this.drawSimpleButton(graphics, "Close", x + w - 116, y + 18, 88, 24, inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24));

        JsonArray drops = this.ensureArray(this.section("inventory"), "drops", 0);
        int listX = x + 34;
        int listY = y + 92;
        int boundsHeight = Math.max(1, h - 240);
        List<Integer> rowHeights = new ArrayList<>();
        for (int i = 0; i < drops.size(); i++) {
            JsonObject item = drops.get(i).isJsonObject() ? drops.get(i).getAsJsonObject() : new JsonObject();
            String id = text(item, "item", "");
            // Rows are at least 54 px, or as tall as the wrapped item name plus 30.
            rowHeights.add(Math.max(54, EditorLabelUi.height(this.font, DochiGameEditorText.literal(id.isBlank() ? "Empty drop " + (i + 1) : id), Math.max(1, w - 352)) + 30));
        }
        completeDropRows.bounds(listX, listY, w - 72, boundsHeight, rowHeights);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.hud_maker.currency.item"), listX + 12, listY - 18, 0xFF8DBBFF, false);
        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.chance_2f75a3"), listX + w - 278, listY - 18, 0xFF8DBBFF, false);
        if (drops.size() == 0) graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.no_drops_press_add_to_create_the_first_list_entry_35c6c6"), listX + 12, listY + 16, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        completeDropRows.clip(graphics);
        try {
            for (LabelFlowLayout.Cell cell : completeDropRows.visible()) {
                int index = cell.index();
                int rowY = cell.y();
                int rowH = cell.height();
                boolean hovered = inside(mouseX, mouseY, listX, rowY, w - 90, rowH - 6);
                if (!DrmUiSkinRenderer.drawClientListCard(graphics, listX, rowY, w - 90, rowH - 6, false, hovered)) {
                    graphics.fill(listX, rowY, x + w - 56, rowY + rowH - 6, hovered ? 0xFF263A5A : 0xFF20252D);
                    graphics.renderOutline(listX, rowY, w - 90, rowH - 6, hovered ? 0xFF9DC5FF : 0xFF48515F);
                }
                this.drawTargetSlot(graphics, "drop." + index, listX + 12, rowY + 6, false);
                JsonObject drop = drops.get(index).isJsonObject() ? drops.get(index).getAsJsonObject() : new JsonObject();
                String item = text(drop, "item", "");
                EditorLabelUi.draw(graphics, this.font, DochiGameEditorText.literal(item.isBlank() ? "Empty drop " + (index + 1) : item), listX + 62, rowY + 9, Math.max(1, w - 352), item.isBlank() ? 0xFF8F9AAA : 0xFFE8ECF5, false);
                graphics.drawString(this.font, "x" + Math.max(0, intFrom(drop, "count", 0)), listX + 62, rowY + 12 + EditorLabelUi.height(this.font, DochiGameEditorText.literal(item.isBlank() ? "Empty drop " + (index + 1) : item), Math.max(1, w - 352)), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
                boolean focused = index == dropEditingIndex;
                int chanceX = listX + w - 278;
                if (!DrmUiSkinRenderer.drawClientTextField(graphics, chanceX, rowY + 15, 72, 22, focused)) {
                    graphics.fill(chanceX, rowY + 15, chanceX + 72, rowY + 37, focused ? 0xFF162538 : 0xFF141B25);
                    graphics.renderOutline(chanceX, rowY + 15, 72, 22, focused ? 0xFF9DC5FF : 0xFF5A6573);
                }
                graphics.drawString(this.font, dropChanceValue(index), chanceX + 8, rowY + 22, 0xFFE8ECF5, false);
                this.drawSimpleButton(graphics, "Delete", listX + w - 184, rowY + 14, 68, 24, inside(mouseX, mouseY, listX + w - 184, rowY + 14, 68, 24));
            }
        } finally {
            completeDropRows.endClip(graphics);
        }
        completeDropRows.drawBar(graphics);

        graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.player_inventory_92352b"), x + 34, y + h - 134, 0xFF8DBBFF, false);
        drawPlayerInventory(graphics, x + 34, y + h - 112);
    }

    private int dropVisibleRows(int modalHeight) {
        // Rows that fit above the player inventory, between 3 and 7: 560 px gives (412 − 92) / 54
        // = 5.
        int playerTop = modalHeight - 148;
        return Math.max(3, Math.min(7, (playerTop - 92) / this.dropRowHeight()));
    }

    private int dropRowHeight() {
        return 54;
    }

    private boolean dropScrollbarContains(double mouseX, double mouseY, int x, int y, int w, int h, int visible, int total) {
        // Hit area of the drop table scrollbar, only when the rows overflow.
        if (total <= visible) return false;
        int trackX = x + w - 50;
        int trackY = y + 92;
        return inside(mouseX, mouseY, trackX - 5, trackY, 16, visible * this.dropRowHeight());
    }

    /**
     * Same thumb-to-offset mapping as the death rules, with 54 px rows.
     */
    private void updateDropTableScrollbarDrag(double mouseY) {
        int h = Math.min(560, this.editorHeight() - 80);
        int y = (this.editorHeight() - h) / 2;
        JsonArray drops = this.ensureArray(this.section("inventory"), "drops", 0);
        int visible = this.dropVisibleRows(h);
        int maxScroll = Math.max(0, drops.size() - visible);
        if (maxScroll <= 0) {
            this.dropTableScroll = 0;
            this.dropTableScrollbarDragging = false;
            return;
        }
        int trackY = y + 92;
        int trackH = visible * this.dropRowHeight();
        int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(1, drops.size()));
        int travel = Math.max(1, trackH - thumbH);
        int relative = clamp((int) Math.round(mouseY) - trackY - clamp(this.dropTableScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        this.dropTableScroll = clamp(Math.round((float) (relative * maxScroll) / travel), 0, maxScroll);
    }

    private void drawDropTableScrollbar(GuiGraphics graphics, int x, int y, int w, int h, int visible, int total) {
        // Same drawing as the death rules scrollbar.
        if (total <= visible || visible <= 0) return;
        int trackX = x + w - 48;
        int trackY = y + 92;
        int trackH = visible * this.dropRowHeight();
        int thumbH = Math.max(18, trackH * Math.max(1, visible) / Math.max(1, total));
        int travel = Math.max(1, trackH - thumbH);
        int thumbY = trackY + (travel * this.dropTableScroll / Math.max(1, total - visible));
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, trackX, trackY, 6, trackH, thumbY, thumbH, true, this.dropTableScrollbarDragging)) return;
        graphics.fill(trackX, trackY, trackX + 6, trackY + trackH, 0xAA0B111A);
        graphics.fill(trackX, thumbY, trackX + 6, thumbY + thumbH, this.dropTableScrollbarDragging ? 0xFFA7FF70 : 0xFF6FA8FF);
    }

    private String targetSlotAt(double mouseX, double mouseY) {
        // Matches the slot layout in `drawInventoryTab`: hands and projectile 86 px apart, armor
        // 64 px apart from x + 300.
        int x = 236;
        int y = 92;
        int equipY = inventoryEquipmentSlotY(y);
        String[] equipment = {"rightHand", "leftHand", "projectile"};
        for (int i = 0; i < equipment.length; i++) {
            if (inside(mouseX, mouseY, x + i * 86, equipY, 36, 36)) return equipment[i];
        }
        for (int i = 0; i < 4; i++) {
            int armorX = x + 300 + i * 64;
            if (inside(mouseX, mouseY, armorX, equipY, 36, 36)) {
                return "armor." + i;
            }
        }
        return null;
    }

    private int playerSlotAt(double mouseX, double mouseY) {
        // Matches `drawPlayerInventory` at the inventory row position.
        int x = 236;
        int y = inventoryPlayerSlotY(92);
        for (int i = 0; i < 36; i++) {
            int slotX = x + (i % 9) * 24;
            int slotY = y + (i / 9) * 24;
            if (inside(mouseX, mouseY, slotX, slotY, 22, 22)) return i;
        }
        return -1;
    }

    private int modalPlayerSlotAt(double mouseX, double mouseY, int x, int y) {
        // Same 9-column grid at a given origin, used inside the drop table.
        for (int i = 0; i < 36; i++) {
            int slotX = x + (i % 9) * 24;
            int slotY = y + (i / 9) * 24;
            if (inside(mouseX, mouseY, slotX, slotY, 22, 22)) return i;
        }
        return -1;
    }

    private void drawColorSwatch(GuiGraphics graphics, int x, int y, String color) {
        String key = x + ":" + y;
        // During the caption pass only the swatch geometry is recorded for layout.
        if (collectingCaptions) {
            EditorOwnerFormFlow.Rect rect =
                    new EditorOwnerFormFlow.Rect(x, y, 14, 14);
            swatchGeometry.put(key, rect);
            captionFlow.add(key, x, y, 14, 14, 14,
                    "", false, r -> swatchGeometry.put(key, r));
            return;
        }
        EditorOwnerFormFlow.Rect moved = swatchGeometry.get(key);
        if (moved != null) {
            x = moved.x();
            y = moved.y();
        }
        // An unreadable colour draws white.
        int rgb = parseColor(color, 0xffffff);
        graphics.fill(x, y, x + 14, y + 14,
                0xff000000 | rgb);
        graphics.renderOutline(x, y, 14, 14, 0xff9dc5ff);
        graphics.renderOutline(x + 1, y + 1, 12, 12,
                0x66111820);
    }

    private void renderColorPicker(GuiGraphics graphics, int mouseX, int mouseY) {
        int screenWidth = editorWidth();
        int screenHeight = editorHeight();
        // The overlay is up to 640 px wide and 360 px high. The palette strip 112 px down is
        // shared with `handleColorPickerClick`.
        int w = Math.min(640, screenWidth - 120);
        int h = 360;
        int x = (screenWidth - w) / 2;
        int y = (screenHeight - h) / 2;
        EditorFlyoutUi.drawScrim(graphics, screenWidth, screenHeight);
        drawModalPanel(graphics, x, y, w, h);
        graphics.drawString(font,
                DochiGameEditorText.translate("dochi.faction_editor.text.palette"), x + 18, y + 18,
                0xffa7ff70, false);
        graphics.drawString(font,
                "Target: " + colorPickerLabel(), x + 18, y + 38,
                DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        graphics.drawString(font,
                "R " + colorPickerR + "   G " + colorPickerG + "   B " + colorPickerB, x + 18,
                y + 70, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        int preview = colorPickerArgb();
        int swatchX = x + w - 184;
        int swatchY = y + 58;
        graphics.drawString(font,
                DochiGameEditorText.translate("dochi.hud_maker.hud.selected"), swatchX,
                swatchY - 14, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        graphics.fill(swatchX, swatchY, x + w - 28, swatchY + 46, preview);
        graphics.renderOutline(swatchX, swatchY, x + w - 28 - swatchX, 46, 0xff9dc5ff);
        graphics.drawString(font, colorPickerHex(), swatchX + 10, swatchY + 18,
                colorPickerReadableTextColor(), false);
        int paletteX = x + 18;
        int paletteY = y + 112;
        int paletteW = w - 36;
        int paletteH = 154;
        int step = 3;
        // The palette is painted in 3-px cells to limit the number of fills.
        for (int py = 0; py < paletteH; py += step) {
            for (int px = 0; px < paletteW; px += step) {
                int rgb = colorFromPalette(px, py, paletteW, paletteH);
                graphics.fill(paletteX + px, paletteY + py,
                        paletteX + Math.min(paletteW, px + step),
                        paletteY + Math.min(paletteH, py + step), 0xff000000 | rgb);
            }
        }
        graphics.renderOutline(paletteX, paletteY, paletteW, paletteH, 0xff9dc5ff);
        graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.ui.pick_from_the_spectrum_apply_or_clear_to_default_white_60598f"),
                x + 18, y + h - 58, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        drawSimpleButton(graphics, "Clear", x + w - 304, y + h - 38, 88, 24,
                inside(mouseX, mouseY, x + w - 304, y + h - 38, 88, 24));
        drawSimpleButton(graphics, "Apply", x + w - 204, y + h - 38, 88, 24,
                inside(mouseX, mouseY, x + w - 204, y + h - 38, 88, 24));
        drawSimpleButton(graphics, "Cancel", x + w - 104, y + h - 38, 88, 24,
                inside(mouseX, mouseY, x + w - 104, y + h - 38, 88, 24));
    }

    private void renderFlyout(GuiGraphics graphics, int mouseX, int mouseY) {
        // The texture picker is wider and adds a preview column on the right.
        int w = flyoutWidth();
        int previewW = flyoutPreviewWidth();
        int h = flyoutHeight();
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        int offset = flyoutContentOffset();
        EditorFlyoutUi.drawScrim(graphics, editorWidth(), editorHeight());
        drawModalPanel(graphics, x, y, w, h);
        EditorLabelUi.draw(graphics, font,
                DochiGameEditorText.literal(basicText(flyout.title)), x + 26, y + 18, w - 166,
                0xffa7ff70, false);
        drawSimpleButton(graphics, "Close", x + w - 116, y + 18, 88, 24,
                inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24));
        if (texturePreviewFlyout()) {
            completeLabels.draw(graphics, font, "texture-path",
                    modelText("texture_picker.current_folder", "Current folder")
                            + ": " + texturePickerScope(),
                    x + 26, y + 46, w - 52, 20, DrmUiTextColors.secondary(), false, false, null);
        }
        if (flyout.searchable()) {
            int sx = x + 96;
            int sy = y + 56 + offset;
            int sw = Math.max(120, w - 240 - previewW);
            // The search field is created or re-positioned before drawing.
            ensureCompleteSearch(sx, sy, sw);
            completeSearchBox.setFocused(flyoutSearchFocused);
            completeSearchBox.render(graphics, mouseX, mouseY, 0F);
            EditorLabelUi.draw(graphics, font,
                    DochiGameEditorText.literal(basicText("Search")), x + 26, sy + 4, 64,
                    DrmUiTextColors.primary(), false);
        }
        int lx = x + 26;
        int ly = y + 92 + (flyout.searchable() ? 24 : 0) + offset;
        Math.max(160, w - 52 - previewW);
        int lh = flyoutVisibleRows() * flyoutRowHeight() - 4;
        // Uses the same row preparation as the click handler.
        prepareCompleteFlyoutRows();
        completeFlyoutRows.draw(graphics, font, -1, mouseX, mouseY);
        if (previewW > 0) {
            // The texture picker shows a live NPC preview next to the list.
            renderNpcPreviewAt(graphics, x + w - previewW + 8, ly, previewW - 34, lh, mouseX, mouseY);
        }
    }

    private List<FlyoutRow> prepareCompleteFlyoutRows() {
        // Shared by drawing, clicking and scrollbar dragging so all three use the same filtered
        // rows and list bounds.
        int w = flyoutWidth();
        int previewW = flyoutPreviewWidth();
        int h = flyoutHeight();
        int x = (editorWidth() - w) / 2;
        int y = (editorHeight() - h) / 2;
        int offset = flyoutContentOffset();
        int lx = x + 26;
        int ly = y + 92 + (flyout.searchable() ? 24 : 0) + offset;
        int lw = Math.max(160, w - 52 - previewW);
        int lh = flyoutVisibleRows() * flyoutRowHeight() - 4;
        List<FlyoutRow> values = filteredFlyoutRows();
        // Each row shows its label, plus the detail as a second line when there is one.
        completeFlyoutRows.entries(values.stream().map(row -> row.detail() == null
                || row.detail().isBlank()
                ? List.of(DochiGameEditorText.literal(row.label()))
                : List.of(DochiGameEditorText.literal(row.label()),
                        DochiGameEditorText.literal(row.detail()))).toList());
        completeFlyoutRows.bounds(font, lx, ly, lw, lh);
        return values;
    }

    private void ensureCompleteSearch(int x, int y, int width) {
        // A new flyout gets a new search field, seeded with the current query. Typing updates the
        // query and resets the list.
        if (completeSearchOwner != flyout || completeSearchBox == null) {
            completeSearchOwner = flyout;
            EditorTextField field = new EditorTextField(font, x, y, Math.max(24, width),
                    18, DochiGameEditorText.literal(basicText("Search")));
            field.limit(80);
            field.value(flyoutSearch);
            field.responder(value -> {
                flyoutSearch = value;
                completeFlyoutRows.reset();
            });
            completeSearchBox = field;
        }
        EditorOwnerFormFlow.widget(completeSearchBox,
                new EditorOwnerFormFlow.Rect(x, y, Math.max(24, width), 18));
    }

    private int flyoutRowHeight() {
        return 46;
    }

    private int flyoutPreviewWidth() {
        return texturePreviewFlyout() ? 230 : 0;
    }

    private int flyoutWidth() {
        // The flyout is 760 px wide, or 980 px for the texture picker, but never wider than the
        // screen minus 160 and at least 420.
        int available = Math.max(420, editorWidth() - 160);
        return Math.min(texturePreviewFlyout() ? 980 : 760, available);
    }

    /**
     * Header space: 110 px, plus 24 for search and 20 for the texture picker's folder line.
     */
    private int flyoutTopSpace() {
        return (flyout != null && flyout.searchable()
                ? 134
                : 110) + flyoutContentOffset();
    }

    private int flyoutContentOffset() {
        return texturePreviewFlyout() ? 20 : 0;
    }

    private int flyoutVisibleRows() {
        // Rows that fit, between 3 and 8: at a height of 680 with no search, (680 − 120 − 110) /
        // 46 = 9, so 8 rows and a total height of 110 + 8 × 46 = 478.
        int topSpace = flyoutTopSpace();
        int maxRows = Math.max(3,
                (editorHeight() - 120 - topSpace) / flyoutRowHeight());
        return Math.max(3, Math.min(8, maxRows));
    }

    private int flyoutHeight() {
        return flyoutTopSpace() + flyoutVisibleRows() * flyoutRowHeight();
    }

    private List<FlyoutRow> filteredFlyoutRows() {
        if (flyout == null) {
            return new ArrayList<>();
        }
        // Case-insensitive match on label or detail. A blank query or a non-searchable flyout
        // keeps every row.
        String query = flyout.searchable() ? flyoutSearch.trim().toLowerCase(Locale.ROOT) : "";
        if (query.isBlank()) {
            return flyout.rows();
        }
        List<FlyoutRow> rows = new ArrayList<>();
        for (FlyoutRow row : flyout.rows()) {
            // Rows starting with an up arrow are kept regardless of the query.
            boolean parent = row.label() != null && row.label().startsWith("↑");
            String label = row.label() == null ? "" : row.label().toLowerCase(Locale.ROOT);
            String detail = row.detail() == null ? "" : row.detail().toLowerCase(Locale.ROOT);
            if (!parent && !label.contains(query) && !detail.contains(query)) {
                continue;
            }
            rows.add(row);
        }
        return rows;
    }

    private boolean editFlyoutSearchKey(int keyCode) {
        // Backspace removes one character, Delete clears the query and Enter ends search focus;
        // each edit returns to the top.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (!flyoutSearch.isEmpty()) {
                flyoutSearch = flyoutSearch.substring(0, flyoutSearch.length() - 1);
                flyoutScroll = 0;
            }
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            flyoutSearch = "";
            flyoutScroll = 0;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            flyoutSearchFocused = false;
            return true;
        }
        return true;
    }

    private boolean editFlyoutSearchChar(char codePoint) {
        // Printable characters are appended up to 80.
        if (codePoint >= 32 && codePoint != 127 && flyoutSearch.length() < 80) {
            flyoutSearch = flyoutSearch + codePoint;
            flyoutScroll = 0;
        }
        return true;
    }

    private void drawFlyoutScrollBar(GuiGraphics graphics, int listX, int listY, int listW, int visible,
            int rowH, int total) {
        // Thumb size is proportional to the visible share of the rows, at least 18 px.
        if (total <= visible || visible <= 0) return;
        int listH = visible * rowH - 4;
        int trackX = listX + listW - 10;
        int thumbH = Math.max(18, listH * Math.max(1, visible) / Math.max(total, 1));
        int travel = Math.max(1, listH - thumbH);
        int thumbY = listY + travel * flyoutScroll / Math.max(1, total - visible);
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, trackX, listY, 6, listH,
                thumbY, thumbH, true, flyoutScrollbarDragging)) {
            return;
        }
        graphics.fill(trackX, listY, trackX + 6, listY + listH, 0xaa0b111a);
        graphics.fill(trackX, thumbY, trackX + 6, thumbY + thumbH,
                flyoutScrollbarDragging ? 0xffa7ff70 : 0xff6fa8ff);
    }

    private boolean flyoutScrollbarContains(double mouseX, double mouseY, List<FlyoutRow> rows,
            int visible, int listX, int listY, int listW, int rowH) {
        // The track hit area is 16 px wide at the list's right edge.
        if (rows.size() <= visible) return false;
        int listH = visible * rowH - 4;
        int trackX = listX + listW - 14;
        return inside(mouseX, mouseY, trackX, listY, 16, listH);
    }

    private void updateFlyoutScrollbarDrag(double mouseY) {
        if (flyout == null) {
            flyoutScrollbarDragging = false;
            return;
        }
        int rowH = flyoutRowHeight();
        // Same thumb-to-offset mapping as the other lists, using the filtered rows.
        List<FlyoutRow> rows = prepareCompleteFlyoutRows();
        int h = flyoutHeight();
        int y = (editorHeight() - h) / 2;
        int listY = y + 92 + (flyout.searchable() ? 24 : 0) + flyoutContentOffset();
        int visible = flyoutVisibleRows();
        int maxScroll = Math.max(0, rows.size() - visible);
        if (maxScroll <= 0) {
            flyoutScroll = 0;
            return;
        }
        int listH = visible * rowH - 4;
        int thumbH = Math.max(18, listH * Math.max(1, visible) / Math.max(rows.size(), 1));
        int travel = Math.max(1, listH - thumbH);
        int relative = clamp((int) Math.round(mouseY) - listY
                - clamp(flyoutScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        flyoutScroll = clamp(Math.round(relative * maxScroll / (float) travel), 0, maxScroll);
    }

    private void label(GuiGraphics graphics, String text, int x, int y) {
        // Captions go through `basicCaption` so they take part in layout.
        basicCaption(graphics, basicText(text), x, y, 0xffd8dde8, false);
    }

    private void help(GuiGraphics graphics, String text, int x, int y) {
        basicCaption(graphics, text, x, y, 0xff8f9aaa, false);
    }

    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        // Plain actions use the ACTION role and are never shown selected.
        return addRoleButton(x, y, width, basicText(label), EditorFormStyle.Role.ACTION, false,
                press);
    }

    private Button addRoleButton(
            int x, int y, int width, String label, EditorFormStyle.Role role,
            boolean selected, Button.OnPress press) {
        // Width per role: pages keep the given width, checkboxes are 20, switches are label + 48,
        // choices label + 24, the 20 px top bar icons stay 20 and other actions are label + 18. A
        // 60 px switch label gives 108. `EditorControlStyle.actionWidth` decides the final width.
        int preferred = role == EditorFormStyle.Role.PAGE ? width
                : role == EditorFormStyle.Role.CHECKBOX ? 20
                : role == EditorFormStyle.Role.SWITCH ? font.width(label) + 48
                : role == EditorFormStyle.Role.CHOICE ? font.width(label) + 24
                : y == 16 && width == 20 ? 20 : font.width(label) + 18;
        int safeWidth = EditorControlStyle.actionWidth(label, Math.max(24, preferred));
        Button button = (Button) addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth,
                20, clicked -> {
                    choiceAnchor = clicked;
                    press.onPress(clicked);
                }));
        button.setMessage(DochiGameEditorText.literal(EditorControlStyle.description(label)));
        styledButtons.add(new StyledButton(button, x, y, safeWidth,
                20, label));
        // The role state is what `drawStyledButtons` paints.
        basicRoles.put(button, new EditorFormStyle.State(role, selected));
        return button;
    }

    private Button addChoiceButton(int x, int y, int width, String label, Button.OnPress press) {
        return addRoleButton(x, y, width, label, EditorFormStyle.Role.CHOICE, false, press);
    }

    private Button addSwitchButton(int x, int y, int width, String label, String path, Button.OnPress press) {
        return addRoleButton(x, y, width, basicText(label), EditorFormStyle.Role.SWITCH,
                boolValue(path, false), press);
    }

    private static String basicText(String text) {
        // All visible text is passed through the shared NPC UI text lookup.
        return NpcBasicUi.text(text);
    }

    private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
        // Boxes are at least 24 px wide and 18 px high. The starting text is tracked so unchanged
        // boxes are not written back.
        EditorTextField box = new EditorTextField(font, x, y, Math.max(24, width), 18,
                DochiGameEditorText.literal(key));
        box.limit(maxLength);
        String initialValue = value == null ? "" : value;
        box.value(initialValue);
        boxes.put(key, box);
        fieldSyncState.track(key, initialValue);
        fieldStyles.add(new FieldStyle(box, x, y, Math.max(24, width), 18));
        return (EditBox) addRenderableWidget(box);
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, 0xb51f2228,
                0xff3a3f4a);
    }

    private void drawModalPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        EditorFlyoutUi.drawPanel(graphics, x, y, width, height);
    }

    private void drawFieldBackdrops(GuiGraphics graphics) {
    }

    private void drawDisabledControls(GuiGraphics graphics) {
        // Placeholders are drawn as grey text, clipped by the layout.
        for (DisabledControl c : disabledControls) {
            boolean clip = captionFlow.clip(graphics, c);
            EditorLabelUi.draw(graphics, font, DochiGameEditorText.literal(c.text), c.x,
                    c.y + 4, c.width, 0xff9ca3ae, false);
            captionFlow.unclip(graphics, clip);
        }
    }

    private void drawCombatAiScrollbar(GuiGraphics graphics) {
        // Nothing is drawn while the maximum scroll is 0.
        int maxScroll = maxCombatAiScroll();
        if (maxScroll <= 0) return;
        int trackX = editorWidth() - 42;
        int trackY = combatAiViewportTop();
        int trackH = Math.max(40, combatAiViewportBottom() - combatAiViewportTop());
        int thumbH = Math.max(24, trackH * trackH / Math.max(trackH, combatAiContentHeight()));
        int travel = Math.max(1, trackH - thumbH);
        int thumbY = trackY + Math.round(travel * (combatAiScroll / (float) maxScroll));
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, trackX, trackY, 8, trackH,
                thumbY, thumbH, true, combatAiScrollbarDragging)) {
            return;
        }
        graphics.fill(trackX, trackY, trackX + 8, trackY + trackH, 0xaa0b111a);
        graphics.fill(trackX, thumbY, trackX + 8, thumbY + thumbH,
                combatAiScrollbarDragging ? 0xffa7ff70 : 0xff6fa8ff);
    }

    private boolean combatAiScrollbarContains(double mouseX, double mouseY) {
        // Only active while the form can scroll.
        return maxCombatAiScroll() > 0 && inside(mouseX, mouseY, editorWidth() - 48, combatAiViewportTop(),
                20, combatAiViewportBottom() - combatAiViewportTop());
    }

    private void updateCombatAiScrollbarDrag(double mouseY) {
        // Maps the thumb to a scroll offset, then rebuilds so the rows move.
        int max = maxCombatAiScroll();
        if (max <= 0) {
            combatAiScroll = 0;
            combatAiScrollbarDragging = false;
            return;
        }
        int y = combatAiViewportTop();
        int h = Math.max(40, combatAiViewportBottom() - combatAiViewportTop());
        int thumbH = Math.max(24, h * h / Math.max(h, combatAiContentHeight()));
        int travel = Math.max(1, h - thumbH);
        int relative = clamp((int) Math.round(mouseY) - y - clamp(combatAiScrollbarGrabOffsetY, 0, thumbH), 0, travel);
        combatAiScroll = clamp(Math.round((float) (relative * max) / travel), 0, max);
        init();
    }

    private int combatAiScrollbarGrabOffset(double mouseY) {
        // Distance from the thumb's top to the pointer, kept within the thumb.
        int max = maxCombatAiScroll();
        if (max <= 0) {
            return 0;
        }
        int y = combatAiViewportTop();
        int h = Math.max(40, combatAiViewportBottom() - combatAiViewportTop());
        int thumbH = Math.max(24, h * h / Math.max(h, combatAiContentHeight()));
        int travel = Math.max(1, h - thumbH);
        int thumbY = y + Math.round(travel * ((float) combatAiScroll / max));
        return clamp((int) Math.round(mouseY) - thumbY, 0, thumbH);
    }

    private int listScrollbarGrabOffset(int scroll, int y, int h, int total, int visible, double mouseY) {
        // Same grab offset for a list of rows.
        int max = Math.max(0, total - visible);
        if (max <= 0 || h <= 0 || visible <= 0) {
            return 0;
        }
        int thumbH = Math.max(18, h * Math.max(1, visible) / Math.max(total, 1));
        int travel = Math.max(1, h - thumbH);
        int thumbY = y + travel * clamp(scroll, 0, max) / Math.max(1, max);
        return clamp((int) Math.round(mouseY) - thumbY, 0, thumbH);
    }

    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        // Buttons are painted over the real widgets. Hover only counts where the layout lets the
        // pointer through.
        for (StyledButton item : styledButtons) {
            boolean clipped = captionFlow.clip(graphics, item.button);
            boolean hovered = captionFlow.allows(item.button, mouseX, mouseY)
                    && inside(mouseX, mouseY, item.x, item.y, item.width, item.height);
            EditorFormStyle.State state = basicRoles.get(item.button);
            if (state != null) {
                EditorFormStyle.draw(
                        graphics,
                        font,
                        item.x,
                        item.y,
                        item.width,
                        item.height,
                        item.label,
                        state.role(),
                        state.selected(),
                        item.button.active,
                        hovered);
            } else {
                drawSimpleButton(graphics, item.label, item.x, item.y, item.width, item.height, hovered);
            }
            captionFlow.unclip(graphics, clipped);
        }
    }

    private void drawSimpleButton(GuiGraphics graphics,
                                  String label,
                                  int x,
                                  int y,
                                  int width,
                                  int height,
                                  boolean hovered) {
        // A blank label draws nothing.
        if (label == null || label.isBlank()) {
            return;
        }
        // Uses the skin's toolbar button when available, otherwise draws the control and a label
        // that fits.
        if (DrmUiSkinRenderer.drawClientToolbarButton(
                graphics,
                font,
                x,
                y,
                width,
                height,
                label,
                true,
                hovered)) {
            return;
        }
        DrmUiSkinRenderer.drawClientControl(
                graphics,
                x,
                y,
                width,
                height,
                true,
                hovered);
        int labelHeight = EditorLabelUi.height(font, DochiGameEditorText.literal(label), Math.max(1, width - 8)) + 4;
        if (labelHeight <= height) {
            EditorLabelUi.drawControl(
                    graphics,
                    font,
                    DochiGameEditorText.literal(label),
                    x,
                    y,
                    width,
                    height,
                    4,
                    true,
                    DrmUiTextColors.primary(),
                    DrmUiTextColors.shadowEnabled());
            return;
        }
        // Label does not fit the control: draw only its first unwrapped line, vertically centred.
        List<FormattedCharSequence> lines = EditorLabelUi.lines(font, DochiGameEditorText.literal(label), Integer.MAX_VALUE);
        EditorLabelUi.drawFlow(
                graphics,
                font,
                lines.get(0),
                x + 4,
                y + (height - 9) / 2,
                Math.max(1, width - 8),
                true,
                DrmUiTextColors.primary(),
                DrmUiTextColors.shadowEnabled());
    }

    private boolean isTabLabel(String label) {
        // True when the text equals one of the category names.
        for (String tabName : TABS) {
            if (tabName.equals(label)) {
                return true;
            }
        }
        return false;
    }

    private void clearEditorWidgets() {
        // Iterates over a copy because removing widgets changes the child list.
        for (GuiEventListener child : List.copyOf(super.children())) {
            removeWidget(child);
        }
    }

    private int editorWidth() {
        // Logical editor size for the current window and render scale.
        return EditorViewport.width(width, renderScale(), EditorScale.NPC_BASIC_MIN_WIDTH);
    }

    private int editorHeight() {
        return EditorViewport.height(height, renderScale(), EditorScale.NPC_BASIC_MIN_HEIGHT);
    }

    private double renderScale() {
        // The scale is capped by window size over 1280 by 680. A 1920 by 1080 window allows at
        // most 1.5, or less when `EditorScale` gives less.
        return Math.min(
                EditorScale.renderScale(width, height, EditorScale.NPC_BASIC_MIN_WIDTH, EditorScale.NPC_BASIC_MIN_HEIGHT),
                Math.min(width / 1280.0, height / 680.0));
    }

    private boolean isFocusedWidget(GuiEventListener listener) {
        return focusedWidget() == listener;
    }

    private GuiEventListener focusedWidget() {
        return getFocused();
    }

    private JsonObject stackJson(ItemStack stack) {
        JsonObject object = new JsonObject();
        // An empty stack becomes the standard empty JSON.
        if (stack == null || stack.isEmpty()) {
            return emptyStack();
        }
        ResourceLocation id = DochiRegistryUtil.itemId(stack.getItem());
        object.addProperty("item", id == null ? "" : id.toString());
        object.addProperty("count", stack.getCount());
        object.addProperty("nbt", DochiItemStackCompat.legacyTagString(stack));
        return object;
    }

    private ItemStack stackFromJson(JsonObject object) {
        // A blank or unknown item gives an empty stack. The count is at least 1 and legacy NBT
        // text is applied when present.
        String itemId = text(object, "item", "");
        if (itemId.isBlank()) {
            return ItemStack.EMPTY;
        }
        Item item = DochiRegistryUtil.item(ResourceLocation.tryParse(itemId));
        if (item == null) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(item, Math.max(1, intFrom(object, "count", 1)));
        String nbt = text(object, "nbt", "");
        if (!nbt.isBlank()) {
            DochiItemStackCompat.applyLegacyTag(stack, nbt);
        }
        return stack;
    }

    private static int parseColor(String value, int fallback) {
        // After a '#' or '0x' prefix, exactly six characters are read as hex and anything else as
        // decimal. "#FF8800" gives 0xFF8800, "16777215" gives white, and unreadable text gives the
        // fallback.
        String clean = value == null ? "" : value.trim();
        if (clean.startsWith("#")) {
            clean = clean.substring(1);
        }
        if (clean.startsWith("0x") || clean.startsWith("0X")) {
            clean = clean.substring(2);
        }
        try {
            if (clean.length() == 6) {
                return Integer.parseInt(clean, 16);
            }
            return Integer.parseInt(clean);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String hexColor(int color) {
        // Formats the low 24 bits as "#RRGGBB".
        return String.format("#%06X", color & 0xFFFFFF);
    }

    private void openColorPicker(String target, String initialColor) {
        syncFields();
        // The chosen colour is stored without alpha. Unreadable text becomes −1, which is stored
        // as white.
        EditorColorPickerScreen.open(
                this,
                DochiGameEditorText.literal(basicText("Tint")),
                initialColor,
                chosen -> {
            setInt(target, EditorControlUi.parseColor(chosen, -1) & 0xFFFFFF);
            init();
        });
    }

    private int colorPickerArgb() {
        // Opaque ARGB from the picker's RGB, each channel clamped to 0..255.
        return 0xFF000000
                | clamp(colorPickerR, 0, 255) << 16
                | clamp(colorPickerG, 0, 255) << 8
                | clamp(colorPickerB, 0, 255);
    }

    private String colorPickerHex() {
        return String.format(
                Locale.ROOT,
                "#%02X%02X%02X",
                clamp(colorPickerR, 0, 255),
                clamp(colorPickerG, 0, 255),
                clamp(colorPickerB, 0, 255));
    }

    private int colorPickerReadableTextColor() {
        int r = clamp(colorPickerR, 0, 255);
        int g = clamp(colorPickerG, 0, 255);
        int b = clamp(colorPickerB, 0, 255);
        // Weighted brightness (299, 587, 114 per thousand): mid grey 128 gives 128, below 150, so
        // the label is drawn white.
        int luminance = (r * 299 + g * 587 + b * 114) / 1000;
        return luminance > 150 ? 0xFF111820 : 0xFFFFFFFF;
    }

    private String colorPickerLabel() {
        return "display.tint".equals(colorPickerTarget) ? "NPC display tint" : "color";
    }

    private void applyColorPickerValue() {
        // Only the tint target is written; other targets ignore Apply, Clear and Cancel.
        if ("display.tint".equals(colorPickerTarget)) {
            setInt(colorPickerTarget, colorPickerArgb() & 0xFFFFFF);
        }
    }

    private void clearColorPickerValue() {
        if ("display.tint".equals(colorPickerTarget)) {
            setInt(colorPickerTarget, 0xFFFFFF);
        }
    }

    private void restoreColorPickerValue() {
        // Cancel puts back the colour the picker opened with, if there was one.
        if ("display.tint".equals(colorPickerTarget) && !colorPickerOriginalValue.isBlank()) {
            setInt(colorPickerTarget, parseColor(colorPickerOriginalValue, intValue(colorPickerTarget, 0xFFFFFF)));
        }
    }

    private int colorFromPalette(int x, int y, int width, int height) {
        // Horizontal position picks the hue. Moving down lowers saturation to 0.38 and brightness
        // to 0.72 at the bottom row.
        float hue = clampFloat((float) x / Math.max(1, width - 1), 0.0F, 1.0F);
        float vertical = clampFloat((float) y / Math.max(1, height - 1), 0.0F, 1.0F);
        float saturation = 1.0F - vertical * 0.62F;
        float value = 1.0F - vertical * 0.28F;
        return hsvToRgb(hue, saturation, value);
    }

    private int hsvToRgb(float hue, float saturation, float value) {
        // Standard HSV conversion over six hue sectors. Hue 0.5 at full saturation and value lands
        // in sector 3 and gives 0x00FFFF.
        float h = (hue % 1.0F) * 6.0F;
        int sector = (int) Math.floor(h);
        float fraction = h - sector;
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - fraction * saturation);
        float t = value * (1.0F - (1.0F - fraction) * saturation);
        float r;
        float g;
        float b;
        switch (sector) {
            case 0 -> {
                r = value;
                g = t;
                b = p;
            }
            case 1 -> {
                r = q;
                g = value;
                b = p;
            }
            case 2 -> {
                r = p;
                g = value;
                b = t;
            }
            case 3 -> {
                r = p;
                g = q;
                b = value;
            }
            case 4 -> {
                r = t;
                g = p;
                b = value;
            }
            default -> {
                r = value;
                g = p;
                b = q;
            }
        }
        return clamp(Math.round(r * 255.0F), 0, 255) << 16
                | clamp(Math.round(g * 255.0F), 0, 255) << 8
                | clamp(Math.round(b * 255.0F), 0, 255);
    }

    private float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Edges count as inside.
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public void removed() {
        // Closes any dropdown this screen owns before the base screen is removed.
        EditorDropdownLayer.close(this);
        super.removed();
    }

    private void preparePreviewUpdates(LivingEntity target) {
        // The caches are kept while both the entity and the draft object are the same. A reload or
        // undo creates a new draft object and so clears them.
        if (lastPreviewTarget == target && lastPreviewDraft == data) {
            return;
        }
        lastPreviewTarget = target;
        lastPreviewDraft = data;
        appliedPreviewValues.clear();
        appliedPreviewEquipment = null;
        previewEquipmentApplied = false;
        previewEquipmentStacks.clear();
        measuredPreviewModel = null;
        parsedPreviewModel = null;
    }

    private NpcModelSettings previewModelSettings() {
        // Re-parses only when the model JSON differs from the copy it was last parsed from.
        JsonElement model = element("display.modelRenderer");
        if (parsedPreviewModel == null || !Objects.equals(measuredPreviewModel, model)) {
            parsedPreviewModel = model != null && model.isJsonObject()
                    ? NpcModelSettings.fromJson(model.getAsJsonObject())
                    : NpcModelSettings.defaults();
            measuredPreviewModel = model == null ? null : model.deepCopy();
        }
        return parsedPreviewModel;
    }

    private boolean previewEquipmentMatches(LivingEntity living) {
        // Only a full set of six equipment slots counts as already applied.
        if (previewEquipmentStacks.size() != 6) {
            return false;
        }
        // Compares each slot's stack with what was last placed there.
        for (Map.Entry<EquipmentSlot, ItemStack> entry : previewEquipmentStacks.entrySet()) {
            if (!ItemStack.matches(living.getItemBySlot(entry.getKey()), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    private void applyPreviewValue(Object target, String setter, Object value) {
        // A setter is skipped when the cached value matches and a getter exists that reports the
        // same value. With no getter, the cached match alone skips it. setName checks getName.
        Map<String, Object> values = appliedPreviewValues.computeIfAbsent(target, ignored -> new HashMap<>());
        if (values.containsKey(setter) && Objects.equals(values.get(setter), value)) {
            Method getter = findCompatibleMethod(target.getClass(), "get" + setter.substring(3), new Object[0]);
            if (getter == null) {
                return;
            }
            try {
                if (Objects.equals(getter.invoke(target), value)) {
                    return;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return;
            }
        }
        setPreviewMethod(target, setter, value);
        values.put(setter, value);
    }

    private void applyPreviewField(Object target, String name, Object value) {
        // Fields skip the write when both the cache and the live field already hold the value.
        Map<String, Object> values = appliedPreviewValues.computeIfAbsent(target, ignored -> new HashMap<>());
        String key = "field:" + name;
        if (values.containsKey(key) && Objects.equals(values.get(key), value)
                && Objects.equals(previewField(target, name), value)) {
            return;
        }
        setPreviewAny(target, name, value);
        values.put(key, value);
    }
}
