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

@Environment(EnvType.CLIENT)
final class NpcBasicEditorScreen extends DochiEditorScreen {
    private Button choiceAnchor;
    private final EditorFormStyle.Roles<Button> basicRoles = new EditorFormStyle.Roles<>();
    /**
     * Identity-based, so two faction entries with equal JSON content are still tracked as separate
     * elements.
     */
    private final Set<JsonElement> checkedGlobalFactions = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Array order is the tab index used by the builder dispatch in init. Index 4 and
     * anything above it builds the Model widgets.
     */
    private static final String[] TABS = {"Display", "Faction", "Combat & AI", "Inventory", "Model"};
    private static final int DEFAULT_PREVIEW_SIZE = 80;
    private static final long PREVIEW_FAILURE_LOG_INTERVAL_MILLIS = 5000L;
    private static final double HITBOX_PREVIEW_LAYER_Z = 500.0;
    private final EditorOwnerFormFlow captionFlow = new EditorOwnerFormFlow();
    private LivingEntity lastPreviewTarget;
    private JsonObject lastPreviewDraft;
    /**
     * Keyed by object identity, not equals, so each preview target gets its own map of applied
     * values.
     */
    private final IdentityHashMap<Object, Map<String, Object>> appliedPreviewValues = new IdentityHashMap<>();
    private JsonElement appliedPreviewEquipment;
    private JsonElement measuredPreviewModel;
    private boolean previewEquipmentApplied;
    private final Map<EquipmentSlot, ItemStack> previewEquipmentStacks = new EnumMap<>(EquipmentSlot.class);
    private NpcModelSettings parsedPreviewModel;
    private final LabelViewportGroup completeLabels = new LabelViewportGroup();
    private final Map<String, BasicCaption> captionGeometry = new LinkedHashMap<>();
    private final Map<String, EditorOwnerFormFlow.Rect> swatchGeometry = new LinkedHashMap<>();
    private boolean collectingCaptions;
    private final EditorLabelList completeFlyoutRows = new EditorLabelList();
    private final EditorLabelList completeGlobalRows = new EditorLabelList();
    private final NpcLabelRows completeDropRows = new NpcLabelRows();
    private final NpcLabelRows completeDeathRows = new NpcLabelRows();
    private EditBox completeSearchBox;
    private Flyout completeSearchOwner;

    private final int entityId;
    private final DialogueDocument document;
    private final Screen returnScreen;
    private final List<StyledButton> styledButtons = new ArrayList<>();
    private final List<FieldStyle> fieldStyles = new ArrayList<>();
    private final List<DisabledControl> disabledControls = new ArrayList<>();
    private final Map<String, EditBox> boxes = new LinkedHashMap<>();
    private final EditorFieldSyncState fieldSyncState = new EditorFieldSyncState();
    private JsonObject data;
    private JsonObject carriedStack;
    private Flyout flyout;
    private int flyoutScroll;
    private String flyoutSearch = "";
    private boolean flyoutSearchFocused;
    private boolean flyoutScrollbarDragging;
    private int flyoutScrollbarGrabOffsetY;
    private final List<TourStep> helpSteps = new ArrayList<>();
    /**
     * -1 means no tour step is active.
     */
    private int activeHelpStep = -1;
    private int helpNextX;
    private int helpNextY;
    private int helpNextW;
    private int helpSkipX;
    private int helpSkipY;
    private int helpSkipW;
    private int tab;
    private boolean requested;
    private boolean dropTableOpen;
    private int dropTableScroll;
    private boolean dropTableScrollbarDragging;
    private int dropTableScrollbarGrabOffsetY;
    private boolean colorPickerOpen;
    /**
     * -1 means no drop row is being edited. It is reset on every tab switch.
     */
    private int dropEditingIndex = -1;
    private boolean deathRulesOpen;
    private int deathRulesScroll;
    private boolean deathRulesScrollbarDragging;
    private int deathRulesScrollbarGrabOffsetY;
    /**
     * -1 means no death rule is being edited. It is reset on every tab switch.
     */
    private int deathRuleEditingIndex = -1;
    private int factionSubTab;
    private int globalFactionIndex;
    private int combatAiScroll;
    private boolean combatAiScrollbarDragging;
    private int combatAiScrollbarGrabOffsetY;
    private boolean closeConfirmOpen;
    private boolean returnToApplyUiPending;
    private boolean forceClosing;
    private String savedSnapshot = "";
    private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
    private boolean restoringUndoSnapshot;
    private boolean previewFollowCursor = true;
    private boolean previewHitboxForeground = true;
    private boolean previewOrbitDragging;
    private float previewYaw;
    private float previewPitch;
    private int lastMainPreviewScale = DEFAULT_PREVIEW_SIZE;
    private int lastMainPreviewBaseY = -1;
    private long lastPreviewFailureLogMillis;
    private String lastPreviewFailureSignature = "";
    private boolean hitboxPolygonDrawMode;
    private int hitboxSelectedPoint = -1;
    private int hitboxDragPoint = -1;
    private String hitboxDragKind = "";
    private String colorPickerTarget = "";
    private String colorPickerOriginalValue = "";
    private int colorPickerR = 255;
    private int colorPickerG = 255;
    private int colorPickerB = 255;
    private String texturePickerTarget = "";
    private String texturePickerDomain;
    private String texturePickerLocation = "";
    private String texturePickerHint = "";
    private int texturePickerCatalogPage;
    private boolean deleteConfirmOpen;
    private boolean cloneDialogOpen;
    private String cloneNameDraft = "";
    private String cloneTabDraft = "1";
    private int cloneDialogFocus = 1;
    private String previewAppliedTextureMode = "";
    private String previewAppliedSkinUrl = "";
    private String previewAppliedSkinPlayer = "";
    private String previewUrlSkinRequestKey = "";
    private int previewUrlSkinRetryFrames;
    private String previewPlayerSkinRequestKey = "";
    private int previewPlayerSkinRetryFrames;
    private String status = "Loading NPC basic data...";
    private String modelBehaviorId = "idle";
    private String modelPreviewClip = "idle";

    /**
     * Opens without a return screen.
     */
    NpcBasicEditorScreen(int entityId, DialogueDocument document) {
        this(entityId, document, null);
    }

    NpcBasicEditorScreen(int entityId, DialogueDocument document, Screen returnScreen) {
        super(DochiGameEditorText.literal("NPC Basic Editor"));
        this.entityId = entityId;
        // A null document falls back to DialogueDocument.empty(). Otherwise the screen keeps the
        // result of copy() rather than the caller's instance.
        this.document = document == null ? DialogueDocument.empty() : document.copy();
        this.returnScreen = returnScreen;
    }

    @Override
    protected boolean recordsNavigationOnAdded() {
        return false;
    }

    @Override
    protected void init() {
        // When the registry call returns true, init stops before recording undo or adding any
        // widget.
        if (NpcActorClientRegistry.openBasicEditor(entityId)) {
            return;
        }
        // This method runs again on every tab switch and after server data arrives. The flag keeps
        // an undo restore from recording its own snapshot as a new history entry.
        if (!restoringUndoSnapshot) {
            undoHistory.record(dataSnapshot());
        }
        // Every widget and layout list is cleared first because this method is re-entered. Without
        // the clears, each rebuild would stack duplicate buttons, fields and help steps.
        clearEditorWidgets();
        combatAiScroll = 0;
        styledButtons.clear();
        basicRoles.clear();
        fieldStyles.clear();
        disabledControls.clear();
        boxes.clear();
        fieldSyncState.clear();
        helpSteps.clear();
        // The server request is sent at most once per screen instance, and only for a real entity
        // (id >= 0). Rebuilds never resend it.
        if (!requested && entityId >= 0) {
            requested = true;
            DochiGameEditorNetwork.requestNpcBasic(entityId);
        }
        int screenWidth = this.editorWidth();
        EditorNavigationButtons.add(this, this::addButton, this::syncFields);
        // Top-bar buttons advance buttonX left to right. With entityId >= 0: Save 68, Clone 98,
        // Delete 124, Apply UI 150, "?" 180. With a negative id: Editors 68, Save 94, "?" 124. The
        // help-step x values below depend on these positions.
        int buttonX = 68;
        if (entityId < 0) {
            this.addButton(buttonX, 16, 20, DochiGameEditorText.translate("dochi.hud_maker.button.editors"), button -> {
                syncFields();
                EditorGuiScaleGuard.openUnscaledScreen(new EditorSelectScreen(entityId, document));
            });
            buttonX += 26;
        }
        if (this.editorCustomizationLocked()) {
            // A locked Save becomes a DisabledControl at the same spot, and buttonX still advances
            // by 30, so the buttons after it keep their positions.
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
            syncFields();
            EditorGuiScaleGuard.openUnscaledScreen(new EditorShortcutHelpScreen(this, this::startHelpTour));
        });
        int tabX = 22;
        int tabY = 72;
        // Category buttons are stacked 28 px apart from y 72. Five tabs give 140 px, which matches
        // the fixed height of the loading-state help step.
        for (int i = 0; i < TABS.length; i++) {
            final int next = i;
            if (this.editorCustomizationLocked()) {
                disabledControls.add(new DisabledControl(tabX, tabY + i * 28, 174, 20, TABS[i], true));
            } else {
                this.addRoleButton(tabX, tabY + i * 28, 174, basicText(TABS[i]), EditorFormStyle.Role.PAGE,
                        tab == i,
                        button -> {
                            // Sync typed text into data before changing tab, since the rebuild
                            // discards the current fields. Flyout, drop-table and death-rule state
                            // belongs to the old tab and is reset here.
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
        // Without data, or when customization is locked, only an inactive caption flow is started.
        // buildCaptionFlow at the end runs only for the full editor.
        if (data == null || this.editorCustomizationLocked()) {
            captionFlow.begin("npc-basic:inactive");
        }
        // Until server data arrives, only the top bar and loading help are shown.
        if (data == null) {
            this.addHelpStep(68, 16, 20, 22, entityId >= 0 ? "Save" : "Editors",
                    entityId >= 0
                            ? "NPC data is loading. Save is available once server data arrives."
                            : "Return to the editor selector.");
            this.addHelpStep(22, 72, 174, 140, "Categories",
                    "NPC data is loading. Once loaded, use these categories to edit Display, Faction, Combat & AI, and Inventory.");
            return;
        }
        // A locked editor shows the lock message and limited help, and no tab widgets are built.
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
        // The editor area help region is at least 260 px wide. On a 1000 px editor it is 440 px
        // (1000 - 560).
        this.addHelpStep(224, 70, Math.max(260, screenWidth - 560), this.editorHeight() - 92, "Editor Area",
                "Edit values directly or open flyouts for choices and assets.");
        this.addTabHelpSteps(screenWidth);
        // Reset again after the tab widgets are added, so each rebuild leaves the Combat & AI tab
        // scrolled to the top.
        combatAiScroll = 0;
        buildCaptionFlow();
    }

    /**
     * Packets for another entity are ignored, so a late reply cannot overwrite this editor's data.
     */
    void receiveNpcBasicData(int packetEntityId, String json) {
        if (packetEntityId != entityId) {
            return;
        }
        // Read the old preview size before data is replaced, because the new JSON overwrites it.
        // On the first load data is null, so an empty string is passed and
        // normalizeDisplayDefaults works without a previous value.
        String previewSize = data == null ? "" : this.value("display.previewSize", "");
        try {
            // A null payload is parsed as "{}", and a root that is not an object becomes an empty
            // object.
            JsonElement element = JsonParser.parseString(json == null ? "{}" : json);
            data = element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            this.normalizeDisplayDefaults(previewSize);
            this.normalizeModelDefaults();
            modelPreviewClip = this.modelSettings().clip("idle");
            // Snapshot and undo baseline are taken after both normalize calls, so defaults filled
            // in during load do not count as unsaved edits or as an undo step.
            savedSnapshot = dataSnapshot();
            undoHistory.reset(savedSnapshot);
            // Status priority is legacy migration notice first, then the opt-in notice for
            // unmanaged visibility, then the plain loaded message.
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
        // Rebuild in both outcomes so the widgets reflect the new data or the failure.
        init();
    }

    @Environment(EnvType.CLIENT)
    private record Flyout(String title, List<FlyoutRow> rows, boolean searchable) {
    }

    @Environment(EnvType.CLIENT)
    private record TourStep(int x, int y, int width, int height, String title, String text) {
    }

    @Environment(EnvType.CLIENT)
    private static final class BasicCaption {
        final String text;
        final int color;
        final boolean section;
        EditorOwnerFormFlow.Rect bounds;

        /**
         * Caption bounds are always 10 px tall, whatever the width.
         */
        BasicCaption(String text, int color, boolean section, int x, int y, int width) {
            this.text = text;
            this.color = color;
            this.section = section;
            bounds = new EditorOwnerFormFlow.Rect(x, y, width, 10);
        }

    }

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
}
