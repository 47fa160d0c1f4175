package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.GuiComponentRegistry;
import net.pelrevel.dce.core.api.GuiComponentType;
import net.pelrevel.dce.core.api.GuiInspectorField;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.pelrevel.dce.core.api.client.GuiMakerOpenRequest;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.item.TooltipWorkspacePolicy;
import net.pelrevel.dce.core.layout.CurrencyHudLayoutProfile;
import net.pelrevel.dce.core.layout.LayoutDocument;
import net.pelrevel.dce.core.layout.LayoutModeProfile;
import net.pelrevel.dce.core.layout.LayoutModeProfiles;
import net.pelrevel.dce.core.layout.LayoutPresetFactory;
import net.pelrevel.dce.core.layout.LayoutStorageResolver;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The GUI maker: edits one layout file of a runtime GUI (dialogue, shop, bank, teleporter, faction,
 * stat, scene, popup, remnant message, an add-on's type...) and loads and saves it through the
 * server JSON storage under the GUI type's storage kind, with the file flyouts of
 * DatabaseJsonEditorScreen.
 *
 * <p>The left column lists the layout's elements and shows the selected element's fields; the
 * right side draws the stage scaled to fit, each element through the preview renderer its
 * component group registered (a labelled box when there is none). On a page of a GUI type that
 * add-ons registered components for (GuiComponentRegistry), Add offers that palette, a component
 * element's type is picked from it and its inspector fields follow the element's own; the fields
 * scroll with the wheel when they outrun the column. Clicking the stage selects the
 * topmost element under the cursor and dragging moves it. Screens that open the maker for one of
 * their own media (faction icons, teleporter category art) pass an apply context; its targets are
 * then edited in the Apply Manager column and every change is handed back to them.
 *
 * <p>The tooltip maker is this screen with the tooltip workspace profile: it keeps the tooltip's
 * own settings (vanilla replacement, entrance animation) across load and save, and drops
 * elements outside the stage when saving, as the tooltip renderer ignores them.
 */
@Environment(EnvType.CLIENT)
class GuiMakerScreen extends DatabaseJsonEditorScreen {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final int LEFT_X = 24;
    private static final int LEFT_W = 276;
    private static final int TOP = 106;
    private static final int CANVAS_X = 316;
    private static final int INSPECTOR_TOP = TOP + 184;
    private static final int INSPECTOR_ROW = 40;
    /** Id/type, bounds, z/image and text come before a component's own fields. */
    private static final int GENERIC_ROWS = 4;
    private static final String INSPECT = "inspect.";
    private static final String ELEMENT_LIST = "elements";
    private static final String APPLY_LIST = "apply_targets";

    private final GuiMakerWorkspaceProfile profile;
    private final String initialPath;
    private final Screen returnScreen;
    private final GuiMakerExternalApplyContext applyContext;
    private final GuiMakerLabelRegions regions = new GuiMakerLabelRegions();
    private final GuiImageAssetLoader images = new GuiImageAssetLoader("gui_maker");
    private final TooltipMakerWorkspace tooltipWorkspace = new TooltipMakerWorkspace();
    private Consumer<String> layoutSaved = path -> {
    };
    private String guiType;
    private JsonObject draft;
    /** The currency HUD file as loaded: its settings stay when the page is saved into its layout block. */
    private JsonObject hudRoot;
    private int selected = -1;
    private int applyTarget;
    private int inspectorScroll;
    private boolean applyOpen;
    private boolean initialLoadSent;
    private boolean initialListPending;
    private int initialListTicks;
    /** The load of a file resumed from the session memory, or -1. */
    private long resumeRequest = -1L;
    private boolean dragging;
    private EditorLabelList elementList;
    private EditorLabelList targetList;
    private double grabX;
    private double grabY;

    GuiMakerScreen(GuiMakerOpenRequest request) {
        this(request, GuiMakerWorkspaceProfile.GUI_MAKER);
    }

    GuiMakerScreen(GuiMakerOpenRequest request, GuiMakerWorkspaceProfile profile) {
        this(request.entityId(), request.document(), profile, request.guiType(), request.jsonPath(),
                request.returnScreen(), null, false);
    }

    GuiMakerScreen(int entityId, DialogueDocument document) {
        this(entityId, document, GuiMakerWorkspaceProfile.GUI_MAKER);
    }

    GuiMakerScreen(int entityId, DialogueDocument document, GuiMakerWorkspaceProfile profile) {
        this(entityId, document, profile, "", "", null, null, false);
    }

    /** The currency editor's HUD GUI button opens the currency HUD on its one file. */
    GuiMakerScreen(int entityId, DialogueDocument document, String guiType) {
        this(entityId, document, GuiMakerWorkspaceProfile.GUI_MAKER, guiType,
                "currency_hud".equals(guiType) ? CurrencyHudLayoutProfile.PROFILE.defaultFileName() : "", null, null, false);
    }

    /**
     * Opened from a dialogue choice's render FX: the dialogue layout is edited and closing returns
     * to the dialogue editor with the draft it was opened from.
     */
    GuiMakerScreen(int entityId, DialogueDocument draft, boolean dialogueFx, String dialogueName, int choiceIndex) {
        this(entityId, draft, GuiMakerWorkspaceProfile.GUI_MAKER, "dialogue", "",
                dialogueFx ? new DialogueEditorScreen(entityId, draft) : null, null, false);
    }

    GuiMakerScreen(int entityId, DialogueDocument document, String guiType, String jsonPath,
                   GuiMakerExternalApplyContext applyContext) {
        this(entityId, document, guiType, jsonPath, applyContext, false);
    }

    GuiMakerScreen(int entityId, DialogueDocument document, String guiType, String jsonPath,
                   GuiMakerExternalApplyContext applyContext, boolean openApplyManager) {
        this(entityId, document, GuiMakerWorkspaceProfile.GUI_MAKER, guiType, jsonPath,
                applyContext == null ? null : applyContext.returnScreen(), applyContext, openApplyManager);
    }

    /**
     * A type the profile does not accept (a tooltip in the GUI maker, anything else in the tooltip
     * maker) falls back to the profile's own type, or dialogue for the open profile.
     */
    private GuiMakerScreen(int entityId, DialogueDocument document, GuiMakerWorkspaceProfile profile, String guiType,
                           String jsonPath, Screen returnScreen, GuiMakerExternalApplyContext applyContext,
                           boolean openApplyManager) {
        super(entityId, document, profile.titleKey());
        this.profile = profile;
        String fallback = profile.fixedPurpose() ? profile.fixedGuiType() : "dialogue";
        String type = guiType == null || guiType.isBlank() ? fallback : LayoutStorageResolver.normalizeGuiType(guiType);
        this.guiType = profile.acceptsGuiType(type) ? type : fallback;
        this.initialPath = jsonPath == null ? "" : jsonPath.trim().replace('\\', '/');
        this.returnScreen = returnScreen;
        this.applyContext = applyContext;
        this.applyOpen = applyContext != null && openApplyManager;
        if (applyContext != null) {
            List<GuiMakerExternalApplyContext.Target> targets = applyContext.targets();
            for (int i = 0; i < targets.size(); i++) {
                if (targets.get(i).key.equals(applyContext.initialTargetKey())) this.applyTarget = i;
            }
        }
        this.draft = preset();
        this.selected = elements().isEmpty() ? -1 : 0;
    }

    /** Called once the layout was saved, with the path it was saved under. */
    GuiMakerScreen onLayoutSaved(Consumer<String> handler) {
        this.layoutSaved = handler == null ? path -> {
        } : handler;
        return this;
    }

    /**
     * The currency editor hands control back to an open maker: a drag or selection from before is
     * dropped, and the previews pick up the edited currencies on the next frame.
     */
    void prepareCurrencyEditorReturn() {
        this.dragging = false;
        this.applyOpen = false;
        this.selected = Math.min(this.selected, elements().size() - 1);
    }

    /** A texture catalog page arrived; images that were missing are looked up again. */
    void receiveDrmTextureAssetPage() {
        this.images.retryMissing();
    }

    /** A server texture finished downloading; its cached entry is dropped so it is drawn anew. */
    void receiveDrmTextureAssetData(String id) {
        this.images.invalidate(id);
    }

    private boolean tooltipWorkspace() {
        return "tooltip".equals(this.guiType);
    }

    private LayoutModeProfile modeProfile() {
        return LayoutModeProfiles.forGuiType(this.guiType);
    }

    private JsonObject preset() {
        return LayoutPresetFactory.preset(modeProfile());
    }

    private JsonArray elements() {
        JsonElement value = this.draft.get("elements");
        if (value == null || !value.isJsonArray()) {
            JsonArray created = new JsonArray();
            this.draft.add("elements", created);
            return created;
        }
        return value.getAsJsonArray();
    }

    private JsonObject stage() {
        JsonElement value = this.draft.get("stage");
        if (value == null || !value.isJsonObject()) {
            JsonObject created = new JsonObject();
            created.addProperty("width", LayoutPresetFactory.DEFAULT_STAGE_WIDTH);
            created.addProperty("height", LayoutPresetFactory.DEFAULT_STAGE_HEIGHT);
            this.draft.add("stage", created);
            return created;
        }
        return value.getAsJsonObject();
    }

    private JsonObject selectedElement() {
        JsonArray elements = elements();
        if (this.selected < 0 || this.selected >= elements.size() || !elements.get(this.selected).isJsonObject()) {
            return null;
        }
        return elements.get(this.selected).getAsJsonObject();
    }

    @Override
    protected String jsonKind() {
        return LayoutStorageResolver.storageKind(this.guiType);
    }

    @Override
    protected String titleText() {
        return DochiGameEditorText.translateOrFallback(this.profile.titleKey(), this.profile.titleFallback());
    }

    @Override
    protected String subtitleText() {
        return DochiGameEditorText.translateOrFallback(this.profile.subtitleKey(), this.profile.subtitleFallback())
                + " - " + this.guiType + (this.loadedPath.isBlank() ? "" : " - " + this.loadedPath);
    }

    @Override
    protected boolean supportsSaveShortcut() {
        return true;
    }

    @Override
    protected void resetDraft() {
        this.draft = preset();
        this.selected = elements().isEmpty() ? -1 : 0;
        this.inspectorScroll = 0;
        this.dragging = false;
        if (tooltipWorkspace()) this.tooltipWorkspace.reset();
    }

    /**
     * Copies the boxes back into the draft: the stage size, the selected element's fields and, with
     * the Apply Manager open, the selected target's media. Nothing is copied while a file flyout is
     * open, as its boxes replace the form's.
     */
    @Override
    protected void syncDraft() {
        if (fileFlyoutOpen()) return;
        JsonObject stage = stage();
        stage.addProperty("width", Math.max(1, integer(field("stageWidth", ""), intValue(stage, "width", LayoutPresetFactory.DEFAULT_STAGE_WIDTH))));
        stage.addProperty("height", Math.max(1, integer(field("stageHeight", ""), intValue(stage, "height", LayoutPresetFactory.DEFAULT_STAGE_HEIGHT))));
        JsonObject element = selectedElement();
        if (element != null && !this.applyOpen) {
            element.addProperty("id", field("id", string(element, "id", "")).trim());
            element.addProperty("type", field("type", string(element, "type", "panel")).trim());
            element.addProperty("x", integer(field("x", ""), intValue(element, "x", 0)));
            element.addProperty("y", integer(field("y", ""), intValue(element, "y", 0)));
            element.addProperty("w", Math.max(1, integer(field("w", ""), intValue(element, "w", 120))));
            element.addProperty("h", Math.max(1, integer(field("h", ""), intValue(element, "h", 60))));
            element.addProperty("z", integer(field("z", ""), intValue(element, "z", this.selected + 1)));
            putOptional(element, "text", field("text", string(element, "text", "")));
            putOptional(element, "image", field("image", string(element, "image", "")));
            syncInspectorFields(element);
        }
        GuiMakerExternalApplyContext.Target target = currentTarget();
        if (target != null && this.applyOpen) {
            target.mode = field("apply.mode", target.mode).trim();
            target.image = field("apply.image", target.image).trim();
            target.imageFit = field("apply.imageFit", target.imageFit).trim();
            target.itemId = field("apply.itemId", target.itemId).trim();
            target.itemCount = integer(field("apply.itemCount", ""), target.itemCount);
            target.itemSize = integer(field("apply.itemSize", ""), target.itemSize);
        }
    }

    /**
     * A component's typed fields (colour, integer, text) go back into the element when they differ
     * from what it shows, so untouched defaults stay absent; an integer is kept within its range.
     * Toggles and choices write the element when they are used.
     */
    private void syncInspectorFields(JsonObject element) {
        for (GuiInspectorField inspector : inspectorFields(element)) {
            String current = inspectorValue(element, inspector);
            String typed = field(INSPECT + inspector.key(), current).trim();
            if (typed.equals(current) || "boolean".equals(inspector.type()) || "select".equals(inspector.type())) continue;
            if ("integer".equals(inspector.type())) {
                element.addProperty(inspector.key(), clamp(integer(typed, integer(current, inspector.min())), inspector.min(), inspector.max()));
            } else {
                element.addProperty(inspector.key(), typed);
            }
        }
    }

    /** Keys that were never set stay absent while their box is empty, so a save adds no blanks. */
    private static void putOptional(JsonObject element, String key, String value) {
        if (value.isEmpty() && !element.has(key)) return;
        element.addProperty(key, value);
    }

    @Override
    protected String currentJson() {
        JsonObject root = new LayoutDocument(this.draft, this.guiType, modeProfile()).toJson();
        if (tooltipWorkspace()) this.tooltipWorkspace.writeLayout(root);
        if ("currency_hud".equals(this.guiType)) root = new CurrencyHudLayoutService().hudRootForLayout(this.hudRoot, root);
        return GSON.toJson(root);
    }

    @Override
    protected String jsonForSave(String relativePath) {
        if (!tooltipWorkspace()) return currentJson();
        JsonObject root = JsonParser.parseString(currentJson()).getAsJsonObject();
        return GSON.toJson(TooltipWorkspacePolicy.savedLayout(root));
    }

    @Override
    protected String suggestedFileName() {
        if (!this.loadedPath.isBlank()) return this.loadedPath;
        if (!this.initialPath.isBlank()) return this.initialPath;
        String fallback = modeProfile().defaultId().isBlank() ? this.guiType + "_gui" : modeProfile().defaultId();
        return sanitizeFile(string(this.draft, "id", fallback), fallback);
    }

    @Override
    protected boolean validLoadedJson(String json) {
        try {
            JsonElement parsed = JsonParser.parseString(json == null ? "" : json);
            return parsed != null && parsed.isJsonObject();
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * A file of another GUI type switches the maker to that type when the profile accepts it, so
     * its storage kind and previews follow the file.
     */
    @Override
    protected void applyLoadedJson(String relativePath, String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        String type = string(root, "guiType", "");
        if (!type.isBlank() && this.profile.acceptsGuiType(type)) {
            this.guiType = LayoutStorageResolver.normalizeGuiType(type);
        }
        // The currency HUD file holds its settings with the page in a layout block.
        if ("currency_hud".equals(this.guiType)) {
            this.hudRoot = CurrencyHudOverlay.normalizeHudRoot(root);
            root = CurrencyHudOverlay.layoutFromHudRoot(root);
        }
        this.draft = root;
        this.selected = elements().isEmpty() ? -1 : 0;
        this.inspectorScroll = 0;
        this.dragging = false;
        if (tooltipWorkspace()) {
            this.tooltipWorkspace.loadLayout(root);
            TooltipMakerLoadState.remember(this.entityId, relativePath, json);
        }
        rememberSource(relativePath);
    }

    /**
     * The file is remembered for this maker's own editor id, so leaving and /dce reopen it on that
     * file; while another editor is the active one (it opened the maker on its page) nothing is kept.
     */
    private void rememberSource(String path) {
        EditorSessionMemory.rememberJsonSource(this.profile.editorId(), this.entityId, jsonKind(), path, "");
    }

    /** A resumed file that fails to load is forgotten, as the editors DochiGameEditorClient resumes forget theirs. */
    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String relativePath, boolean success, String json, String message) {
        super.receiveServerJsonLoadResult(requestId, kind, relativePath, success, json, message);
        if (!success && requestId == this.resumeRequest && jsonKind().equals(kind)) EditorSessionMemory.clearJsonSource();
    }

    /**
     * The initial page is loaded only when the first listing of its kind holds the file, so a page
     * not written yet stays on its default layout without a load failure.
     */
    @Override
    public void receiveServerJsonList(String kind, List<String> paths) {
        super.receiveServerJsonList(kind, paths);
        if (!this.initialListPending || !jsonKind().equals(kind)) return;
        this.initialListPending = false;
        if (this.initialListTicks >= 40) { this.status = ""; this.statusError = false; }
        if (paths != null && (paths.contains(this.initialPath) || paths.contains(this.initialPath + ".json"))) {
            requestDocumentLoad(this.initialPath);
        }
    }

    /**
     * The server drops a list request it refuses, so a listing that has not come within 2 s is
     * reported as refused; a listing that still comes clears that report.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.initialListPending && ++this.initialListTicks == 40) {
            this.statusError = true;
            this.status = tr("dochi.database_editor.status.load_failed") + ": rate limited";
        }
    }

    @Override
    protected void afterSuccessfulSave() {
        rememberSource(this.loadedPath);
        this.layoutSaved.accept(this.loadedPath);
    }

    @Override
    protected void addTopbarActions(int startX) {
        int x = startX;
        if (this.applyContext != null) {
            addButton(x, 16, 96, this.applyOpen ? tr("dochi.gui_maker.button.layout") : this.applyContext.title(), button -> {
                syncDraft();
                this.applyOpen = !this.applyOpen;
                init();
            });
            x += 102;
        }
        if (this.returnScreen != null) {
            addButton(x, 16, 60, tr("dochi.gui_maker.button.back"), button -> onClose());
        }
    }

    @Override
    protected void buildContentWidgets() {
        if (!this.initialLoadSent) {
            this.initialLoadSent = true;
            // The file the session memory resumes (the tooltip maker gets it as its path) is loaded
            // directly, so one deleted meanwhile fails as the other editors' resumes do.
            if (!this.initialPath.isBlank()
                    && this.initialPath.equals(EditorSessionMemory.resumableJsonSource(this.profile.editorId(), this.entityId).path())) {
                this.resumeRequest = requestDocumentLoad(this.initialPath);
            } else if (!this.initialPath.isBlank()) {
                this.initialListPending = true;
                this.jsonPipeline.requestList(jsonKind());
            }
        }
        int x = LEFT_X + 10;
        int width = LEFT_W - 20;
        if (this.applyOpen && currentTarget() != null) {
            GuiMakerExternalApplyContext.Target target = currentTarget();
            int y = TOP + 132;
            addBox("apply.mode", x, y, width, target.mode, 16);
            addBox("apply.image", x, y + 40, width, target.image, 256);
            addBox("apply.imageFit", x, y + 80, width, target.imageFit, 16);
            addBox("apply.itemId", x, y + 120, width, target.itemId, 256);
            int half = (width - 6) / 2;
            addBox("apply.itemCount", x, y + 160, half, Integer.toString(target.itemCount), 4);
            addBox("apply.itemSize", x + half + 6, y + 160, width - half - 6, Integer.toString(target.itemSize), 4);
            addButton(x, y + 190, width, tr("dochi.gui_maker.apply.apply"), button -> applyCurrentTarget());
            return;
        }
        JsonObject stage = stage();
        int half = (width - 6) / 2;
        addBox("stageWidth", x, TOP + 18, half, Integer.toString(intValue(stage, "width", LayoutPresetFactory.DEFAULT_STAGE_WIDTH)), 5);
        addBox("stageHeight", x + half + 6, TOP + 18, width - half - 6, Integer.toString(intValue(stage, "height", LayoutPresetFactory.DEFAULT_STAGE_HEIGHT)), 5);
        int buttonWidth = (width - 18) / 4;
        addButton(x, TOP + 150, buttonWidth, tr("dochi.gui_maker.button.add"), button -> add());
        addButton(x + (buttonWidth + 6), TOP + 150, buttonWidth, tr("dochi.gui_maker.button.duplicate"), button -> duplicateElement());
        addButton(x + (buttonWidth + 6) * 2, TOP + 150, buttonWidth, tr("dochi.gui_maker.button.delete"), button -> deleteElement());
        addButton(x + (buttonWidth + 6) * 3, TOP + 150, width - (buttonWidth + 6) * 3, tr("dochi.gui_maker.button.to_front"), button -> toFront());
        JsonObject element = selectedElement();
        if (element == null) return;
        this.inspectorScroll = clamp(this.inspectorScroll, 0, maxInspectorScroll());
        int y = inspectorRowY(0) + 12;
        if (inspectorRowShown(0)) {
            addBox("id", x, y, half, string(element, "id", ""), 96);
            GuiComponentType component = component(string(element, "type", ""));
            if (component == null) {
                addBox("type", x + half + 6, y, width - half - 6, string(element, "type", "panel"), 96);
            } else {
                // A component element changes type only to another component of the palette.
                addChoice(x + half + 6, y, width - half - 6, tr(component.label()), button -> {
                    syncDraft();
                    openChoice(tr("dochi.gui_maker.palette.title"), this.guiType, component.id(), paletteChoices(this.selected), this::retype);
                });
            }
        }
        int quarter = (width - 18) / 4;
        y = inspectorRowY(1) + 12;
        if (inspectorRowShown(1)) {
            addBox("x", x, y, quarter, Integer.toString(intValue(element, "x", 0)), 6);
            addBox("y", x + (quarter + 6), y, quarter, Integer.toString(intValue(element, "y", 0)), 6);
            addBox("w", x + (quarter + 6) * 2, y, quarter, Integer.toString(intValue(element, "w", 120)), 6);
            addBox("h", x + (quarter + 6) * 3, y, width - (quarter + 6) * 3, Integer.toString(intValue(element, "h", 60)), 6);
        }
        y = inspectorRowY(2) + 12;
        if (inspectorRowShown(2)) {
            addBox("z", x, y, quarter, Integer.toString(intValue(element, "z", this.selected + 1)), 6);
            addBox("image", x + quarter + 6, y, width - quarter - 6, string(element, "image", ""), 256);
        }
        if (inspectorRowShown(3)) addBox("text", x, inspectorRowY(3) + 12, width, string(element, "text", ""), 1024);
        List<GuiInspectorField> fields = inspectorFields(element);
        for (int i = 0; i < fields.size(); i++) {
            int row = GENERIC_ROWS + i / 2;
            if (!inspectorRowShown(row)) continue;
            int cx = i % 2 == 0 ? x : x + half + 6;
            int cw = i % 2 == 0 ? half : width - half - 6;
            addInspectorControl(element, fields.get(i), cx, inspectorRowY(row) + 12, cw);
        }
    }

    /** One inspector field as the control its type asks for, showing the element's value or the default. */
    private void addInspectorControl(JsonObject element, GuiInspectorField inspector, int x, int y, int width) {
        String value = inspectorValue(element, inspector);
        String key = inspector.key();
        switch (inspector.type()) {
            case "color" -> addColorBox(INSPECT + key, x, y, width, value, 16);
            case "integer" -> addBox(INSPECT + key, x, y, width, value, 11);
            case "boolean" -> {
                boolean on = Boolean.parseBoolean(value);
                addSwitch(x, y, width, "", on, button -> {
                    syncDraft();
                    element.addProperty(key, !on);
                    init();
                });
            }
            case "select" -> addChoice(x, y, width, tr(value), button -> {
                syncDraft();
                List<ChoiceEntry> options = new ArrayList<>();
                for (String option : inspector.options()) options.add(choice(option, tr(option), ""));
                openDropdownChoice(tr(inspector.label()), "", value, options, picked -> element.addProperty(key, picked));
            });
            default -> addBox(INSPECT + key, x, y, width, value, 256);
        }
    }

    private GuiMakerExternalApplyContext.Target currentTarget() {
        if (this.applyContext == null || this.applyContext.targets().isEmpty()) return null;
        int index = clamp(this.applyTarget, 0, this.applyContext.targets().size() - 1);
        return this.applyContext.targets().get(index);
    }

    private void applyCurrentTarget() {
        syncDraft();
        GuiMakerExternalApplyContext.Target target = currentTarget();
        if (target == null) return;
        this.applyContext.changed(target);
        this.statusError = false;
        this.status = tr("dochi.gui_maker.apply.applied") + ": " + target.label;
        init();
    }

    /** The components add-ons registered for this page's GUI type, in palette order. */
    private List<GuiComponentType> palette() {
        return GuiComponentRegistry.forGuiType(this.guiType);
    }

    /** The registered component an element type names on this page, or null for a plain type. */
    private GuiComponentType component(String type) {
        String id = GuiComponentType.normalizeId(type);
        for (GuiComponentType component : palette()) {
            if (component.id().equals(id)) return component;
        }
        return null;
    }

    private List<GuiInspectorField> inspectorFields(JsonObject element) {
        GuiComponentType component = component(string(element, "type", ""));
        return component == null ? List.of() : component.inspectorFields();
    }

    /** The element's value of the field, or the field's default while the element has none. */
    private static String inspectorValue(JsonObject element, GuiInspectorField inspector) {
        return string(element, inspector.key(), inspector.defaultValue());
    }

    /** Whether an element other than the one at index skip is already this component. */
    private boolean placed(GuiComponentType component, int skip) {
        JsonArray elements = elements();
        for (int i = 0; i < elements.size(); i++) {
            if (i != skip && elements.get(i).isJsonObject()
                    && component.id().equals(GuiComponentType.normalizeId(string(elements.get(i).getAsJsonObject(), "type", "")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The palette as choice rows, each component with its section and description; a singleton
     * already on the page (on an element other than skip) is left out.
     */
    private List<ChoiceEntry> paletteChoices(int skip) {
        List<ChoiceEntry> entries = new ArrayList<>();
        for (GuiComponentType component : palette()) {
            if (component.singleton() && placed(component, skip)) continue;
            String description = DochiGameEditorText.translateOrFallback(component.description(), "");
            entries.add(choice(component.id(), tr(component.label()),
                    tr(component.section()) + (description.isBlank() ? "" : " - " + description)));
        }
        return entries;
    }

    /** With a palette, Add offers its components; a page without one gets a plain panel. */
    private void add() {
        if (palette().isEmpty()) {
            addElement();
            return;
        }
        syncDraft();
        openChoice(tr("dochi.gui_maker.palette.title"), this.guiType, "", paletteChoices(-1), this::addComponent);
    }

    /**
     * Places a copy of the component's default element above everything else, under an id no
     * other element has; a default without bounds gets a new panel's.
     */
    private void addComponent(String id) {
        GuiComponentType component = component(id);
        if (component == null || component.singleton() && placed(component, -1)) return;
        JsonObject element = component.defaultElement().deepCopy();
        element.addProperty("type", component.id());
        element.addProperty("id", uniqueId(string(element, "id", component.id().substring(component.id().indexOf(':') + 1))));
        if (!element.has("x")) element.addProperty("x", 16);
        if (!element.has("y")) element.addProperty("y", 16);
        if (!element.has("w")) element.addProperty("w", Math.max(16, intValue(stage(), "width", LayoutPresetFactory.DEFAULT_STAGE_WIDTH) / 4));
        if (!element.has("h")) element.addProperty("h", Math.max(16, intValue(stage(), "height", LayoutPresetFactory.DEFAULT_STAGE_HEIGHT) / 4));
        element.addProperty("z", topZ() + 1);
        elements().add(element);
        this.selected = elements().size() - 1;
        this.inspectorScroll = 0;
    }

    /** The selected element becomes the picked component; keys its default has and the element lacks are added. */
    private void retype(String id) {
        JsonObject element = selectedElement();
        GuiComponentType component = component(id);
        if (element == null || component == null || component.singleton() && placed(component, this.selected)) return;
        element.addProperty("type", component.id());
        for (Map.Entry<String, JsonElement> entry : component.defaultElement().entrySet()) {
            if (!element.has(entry.getKey())) element.add(entry.getKey(), entry.getValue().deepCopy());
        }
        this.inspectorScroll = 0;
    }

    private String uniqueId(String base) {
        String id = base.isBlank() ? "element" : base;
        for (int n = 2; hasElementId(id); n++) id = base + "_" + n;
        return id;
    }

    private boolean hasElementId(String id) {
        JsonArray elements = elements();
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).isJsonObject() && id.equals(string(elements.get(i).getAsJsonObject(), "id", ""))) return true;
        }
        return false;
    }

    /** Inspector rows that fit in the column below the element buttons. */
    private int inspectorVisibleRows() {
        return Math.max(1, (TOP + canvasHeight() - 4 - INSPECTOR_TOP) / INSPECTOR_ROW);
    }

    private int maxInspectorScroll() {
        int rows = GENERIC_ROWS + (inspectorFields(selectedElement()).size() + 1) / 2;
        return Math.max(0, rows - inspectorVisibleRows());
    }

    private boolean inspectorRowShown(int row) {
        return row >= this.inspectorScroll && row < this.inspectorScroll + inspectorVisibleRows();
    }

    private int inspectorRowY(int row) {
        return INSPECTOR_TOP + (row - this.inspectorScroll) * INSPECTOR_ROW;
    }

    /** New elements start as a panel in the stage's top-left quarter, above everything else. */
    private void addElement() {
        syncDraft();
        JsonArray elements = elements();
        JsonObject element = new JsonObject();
        element.addProperty("id", "element_" + (elements.size() + 1));
        element.addProperty("type", "panel");
        element.addProperty("x", 16);
        element.addProperty("y", 16);
        element.addProperty("w", Math.max(16, intValue(stage(), "width", LayoutPresetFactory.DEFAULT_STAGE_WIDTH) / 4));
        element.addProperty("h", Math.max(16, intValue(stage(), "height", LayoutPresetFactory.DEFAULT_STAGE_HEIGHT) / 4));
        element.addProperty("z", topZ() + 1);
        elements.add(element);
        this.selected = elements.size() - 1;
        init();
    }

    private void duplicateElement() {
        syncDraft();
        JsonObject element = selectedElement();
        if (element == null) return;
        GuiComponentType component = component(string(element, "type", ""));
        if (component != null && component.singleton()) return;
        JsonObject copy = element.deepCopy();
        copy.addProperty("id", uniqueId(string(element, "id", "element") + "_copy"));
        copy.addProperty("x", intValue(element, "x", 0) + 8);
        copy.addProperty("y", intValue(element, "y", 0) + 8);
        copy.addProperty("z", topZ() + 1);
        elements().add(copy);
        this.selected = elements().size() - 1;
        init();
    }

    private void deleteElement() {
        syncDraft();
        if (selectedElement() == null) return;
        elements().remove(this.selected);
        this.selected = Math.min(this.selected, elements().size() - 1);
        init();
    }

    private void toFront() {
        syncDraft();
        JsonObject element = selectedElement();
        if (element == null) return;
        element.addProperty("z", topZ() + 1);
        init();
    }

    private int topZ() {
        int top = 0;
        JsonArray elements = elements();
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).isJsonObject()) top = Math.max(top, intValue(elements.get(i).getAsJsonObject(), "z", i + 1));
        }
        return top;
    }

    private int canvasWidth() {
        return Math.max(1, editorWidth() - CANVAS_X - 24);
    }

    private int canvasHeight() {
        return Math.max(1, editorHeight() - TOP - 40);
    }

    private double canvasScale() {
        JsonObject stage = stage();
        return TooltipCanvasScrollPolicy.fitScale(intValue(stage, "width", LayoutPresetFactory.DEFAULT_STAGE_WIDTH),
                intValue(stage, "height", LayoutPresetFactory.DEFAULT_STAGE_HEIGHT), canvasWidth() - 16, canvasHeight() - 16, 1.0D);
    }

    private int stageLeft() {
        int width = (int) Math.round(intValue(stage(), "width", LayoutPresetFactory.DEFAULT_STAGE_WIDTH) * canvasScale());
        return CANVAS_X + Math.max(8, (canvasWidth() - width) / 2);
    }

    private int stageTop() {
        int height = (int) Math.round(intValue(stage(), "height", LayoutPresetFactory.DEFAULT_STAGE_HEIGHT) * canvasScale());
        return TOP + Math.max(8, (canvasHeight() - height) / 2);
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.regions.beginFrame(mouseX, mouseY);
        drawPanel(graphics, LEFT_X, TOP, LEFT_W, canvasHeight());
        drawPanel(graphics, CANVAS_X, TOP, canvasWidth(), canvasHeight());
        int x = LEFT_X + 10;
        int width = LEFT_W - 20;
        if (this.applyOpen && currentTarget() != null) {
            drawTextWithinWidth(graphics, this.applyContext.title(), x, TOP + 4, width, 0xFF8DB7FF, false);
            List<List<Component>> rows = new ArrayList<>();
            for (GuiMakerExternalApplyContext.Target target : this.applyContext.targets()) {
                rows.add(List.of(DochiGameEditorText.literal(target.label)));
            }
            this.targetList = this.regions.list(graphics, this.font, APPLY_LIST, rows, x, TOP + 18, width, 96, this.applyTarget, 4, 4, false);
            int y = TOP + 120;
            label(graphics, "dochi.gui_maker.apply.mode", x, y);
            label(graphics, "dochi.gui_maker.apply.image", x, y + 40);
            label(graphics, "dochi.gui_maker.apply.image_fit", x, y + 80);
            label(graphics, "dochi.gui_maker.apply.item_id", x, y + 120);
            label(graphics, "dochi.gui_maker.apply.item_count", x, y + 160);
        } else {
            label(graphics, "dochi.gui_maker.field.stage_size", x, TOP + 6);
            List<List<Component>> rows = new ArrayList<>();
            JsonArray elements = elements();
            for (int i = 0; i < elements.size(); i++) {
                JsonObject element = elements.get(i).isJsonObject() ? elements.get(i).getAsJsonObject() : new JsonObject();
                rows.add(List.of(DochiGameEditorText.literal(string(element, "id", "#" + (i + 1))),
                        DochiGameEditorText.literal(string(element, "type", ""))));
            }
            this.elementList = this.regions.list(graphics, this.font, ELEMENT_LIST, rows, x, TOP + 44, width, 100, this.selected, 4, 4, false);
            JsonObject element = selectedElement();
            if (element != null) {
                String[] generic = {"dochi.gui_maker.field.id_type", "dochi.gui_maker.field.bounds",
                        "dochi.gui_maker.field.z_image", "dochi.gui_maker.field.text"};
                for (int row = 0; row < GENERIC_ROWS; row++) {
                    if (inspectorRowShown(row)) label(graphics, generic[row], x, inspectorRowY(row));
                }
                List<GuiInspectorField> fields = inspectorFields(element);
                int half = (width - 6) / 2;
                for (int i = 0; i < fields.size(); i++) {
                    int row = GENERIC_ROWS + i / 2;
                    if (!inspectorRowShown(row)) continue;
                    drawTextWithinWidth(graphics, tr(fields.get(i).label()), i % 2 == 0 ? x : x + half + 6, inspectorRowY(row),
                            i % 2 == 0 ? half : width - half - 6, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
                }
            }
            // Typed values show on the stage while typing, without a rebuild.
            syncDraft();
        }
        renderStage(graphics, mouseX, mouseY);
    }

    private void label(GuiGraphics graphics, String key, int x, int y) {
        drawTextWithinWidth(graphics, tr(key), x, y, LEFT_W - 20, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * Draws the stage under a translate and scale, so element renderers work in stage units as the
     * runtime screens' do; they clip through GuiPoseScissor, which follows that pose.
     */
    private void renderStage(GuiGraphics graphics, int mouseX, int mouseY) {
        JsonObject stage = stage();
        int stageWidth = intValue(stage, "width", LayoutPresetFactory.DEFAULT_STAGE_WIDTH);
        int stageHeight = intValue(stage, "height", LayoutPresetFactory.DEFAULT_STAGE_HEIGHT);
        double scale = canvasScale();
        UiRenderProfile renderProfile = UiRenderProfile.from(this.draft);
        GuiPoseScissor.push(graphics, CANVAS_X, TOP, canvasWidth(), canvasHeight());
        graphics.pose().pushPose();
        try {
            graphics.pose().translate(stageLeft(), stageTop(), 0.0F);
            graphics.pose().scale((float) scale, (float) scale, 1.0F);
            graphics.fill(0, 0, stageWidth, stageHeight, 0xFF0B1016);
            drawImage(graphics, string(stage, "backgroundImage", ""), 0, 0, stageWidth, stageHeight, string(stage, "backgroundImageFit", "stretch"));
            graphics.renderOutline(0, 0, stageWidth, stageHeight, 0xFF3A3F4A);
            for (int index : drawOrder()) {
                JsonObject element = elements().get(index).getAsJsonObject();
                int ex = intValue(element, "x", 0);
                int ey = intValue(element, "y", 0);
                int ew = Math.max(1, intValue(element, "w", 120));
                int eh = Math.max(1, intValue(element, "h", 60));
                String type = string(element, "type", "panel");
                boolean drawn = GuiComponentClientRegistry.renderPreviewLazy(type, this.guiType,
                        () -> new GuiComponentRenderContext(graphics, element, ex, ey, ew, eh, renderProfile.atScale(scale)));
                if (!drawn) {
                    graphics.fill(ex, ey, ex + ew, ey + eh, 0x66243D63);
                    drawImage(graphics, string(element, "image", ""), ex, ey, ew, eh, string(element, "imageFit", "stretch"));
                    String caption = string(element, "text", "").isBlank() ? type
                            : DochiGameEditorText.translateIfKey(string(element, "text", ""), DialogueDocument.bool(element, "textTranslationKey", false));
                    GuiComponentLabelViewport.draw(graphics, this.font, "gui-maker:" + index, caption, ex + 2, ey,
                            Math.max(1, ew - 4), eh, 0xFFD8DDE8, 1f, true, renderProfile);
                }
                graphics.renderOutline(ex, ey, ew, eh, index == this.selected ? 0xFFFFD166 : 0x668DB7FF);
            }
        } finally {
            graphics.pose().popPose();
            graphics.flush();
            graphics.disableScissor();
        }
    }

    private void drawImage(GuiGraphics graphics, String path, int x, int y, int w, int h, String fit) {
        if (path == null || path.isBlank()) return;
        ResourceLocation texture = this.images.texture(path);
        if (texture == null) return;
        GuiImageAssetLoader.drawFitted(graphics, texture, x, y, w, h, this.images.size(path), false, 0, 0, 0, 0, fit);
    }

    /** Element indexes by z, then list order, so later entries draw on top of equal z. */
    private List<Integer> drawOrder() {
        List<Integer> order = new ArrayList<>();
        JsonArray elements = elements();
        for (int i = 0; i < elements.size(); i++) {
            if (elements.get(i).isJsonObject()) order.add(i);
        }
        order.sort(Comparator.comparingInt(i -> intValue(elements.get(i).getAsJsonObject(), "z", i + 1)));
        return order;
    }

    @Override
    protected boolean handleContentClick(double mouseX, double mouseY, int button) {
        if (this.regions.clicked(mouseX, mouseY, button)) return true;
        if (button != 0) return false;
        if (this.applyOpen && currentTarget() != null) {
            if (this.targetList != null) {
                int picked = this.targetList.at(mouseX, mouseY);
                if (picked >= 0 && picked < this.applyContext.targets().size()) {
                    syncDraft();
                    this.applyTarget = picked;
                    init();
                    return true;
                }
            }
            return false;
        }
        if (this.elementList != null) {
            int picked = this.elementList.at(mouseX, mouseY);
            if (picked >= 0 && picked < elements().size()) {
                select(picked);
                return true;
            }
        }
        if (!inside(mouseX, mouseY, CANVAS_X, TOP, canvasWidth(), canvasHeight())) return false;
        double scale = canvasScale();
        double stageX = (mouseX - stageLeft()) / scale;
        double stageY = (mouseY - stageTop()) / scale;
        List<Integer> order = drawOrder();
        for (int i = order.size() - 1; i >= 0; i--) {
            int index = order.get(i);
            JsonObject element = elements().get(index).getAsJsonObject();
            int ex = intValue(element, "x", 0);
            int ey = intValue(element, "y", 0);
            if (stageX >= ex && stageY >= ey && stageX < ex + intValue(element, "w", 120) && stageY < ey + intValue(element, "h", 60)) {
                select(index);
                this.dragging = true;
                this.grabX = stageX - ex;
                this.grabY = stageY - ey;
                return true;
            }
        }
        return false;
    }

    private void select(int index) {
        syncDraft();
        this.selected = index;
        this.inspectorScroll = 0;
        init();
    }

    @Override
    protected boolean handleContentDrag(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (this.regions.dragged(mouseX, mouseY, button)) return true;
        if (!this.dragging || button != 0) return false;
        JsonObject element = selectedElement();
        if (element == null) return false;
        double scale = canvasScale();
        int nx = (int) Math.round((mouseX - stageLeft()) / scale - this.grabX);
        int ny = (int) Math.round((mouseY - stageTop()) / scale - this.grabY);
        element.addProperty("x", nx);
        element.addProperty("y", ny);
        setField("x", Integer.toString(nx));
        setField("y", Integer.toString(ny));
        return true;
    }

    @Override
    protected boolean handleContentRelease(double mouseX, double mouseY, int button) {
        boolean released = this.regions.released(button);
        if (this.dragging && button == 0) {
            this.dragging = false;
            return true;
        }
        return released;
    }

    @Override
    protected boolean handleContentScroll(double mouseX, double mouseY, double delta) {
        if (this.regions.wheel(mouseX, mouseY, delta)) return true;
        if (this.applyOpen || selectedElement() == null
                || !inside(mouseX, mouseY, LEFT_X, INSPECTOR_TOP, LEFT_W, TOP + canvasHeight() - INSPECTOR_TOP)) return false;
        int next = clamp(this.inspectorScroll - (int) Math.signum(delta), 0, maxInspectorScroll());
        if (next != this.inspectorScroll) {
            syncDraft();
            this.inspectorScroll = next;
            init();
        }
        return true;
    }

    /** With a return screen (the editor that opened the maker) closing goes back to it. */
    @Override
    public void onClose() {
        if (this.returnScreen != null) {
            EditorGuiScaleGuard.openEditorScreen(this.returnScreen);
            return;
        }
        super.onClose();
    }

    @Override
    public void removed() {
        this.images.clear();
        super.removed();
    }

    private static String string(JsonObject object, String key, String fallback) {
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    private static int intValue(JsonObject object, String key, int fallback) {
        JsonElement value = object == null ? null : object.get(key);
        if (value == null || !value.isJsonPrimitive()) return fallback;
        try {
            return (int) Math.round(value.getAsDouble());
        } catch (RuntimeException exception) {
            return fallback;
        }
    }
}
