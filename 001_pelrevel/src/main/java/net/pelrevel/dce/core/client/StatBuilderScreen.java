/*
 * Edits one stat-set JSON document that is held in memory as `draft`. Every list, button and field
 * is rebuilt from `draft` by `init()` through `buildContentWidgets`, and `syncDraft` copies field
 * text back into the same object. Code that changes the selection, the structure or a toggle first
 * checks `canNavigateDraft`, then calls `syncDraft`, mutates `draft`, calls `pullToggles` to
 * refresh the cached toggle fields, and finally calls `init()`. Saving runs in the order
 * `canSaveDraft`, `jsonForSave`, then `afterSuccessfulSave` or `afterFailedSave`. GUI and currency
 * choices load asynchronously through `jsonPipeline.requestLoad`, and their replies are matched in
 * `receiveServerJsonLoadResult` by kind, path and request id.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.GuiMakerOpenRequest;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.stat.StatCostFormula;
import net.pelrevel.dce.core.stat.StatSetDefinition;
import net.pelrevel.dce.core.stat.StatSetIndex;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Three-column editor: the stat list on the left, set settings and the selected stat in the
 * middle, and a scrollable inspector on the right for cost and attribute effects.
 */
final class StatBuilderScreen extends DatabaseJsonEditorScreen {
    /**
     * Pretty-printed Gson, used both for undo snapshots and for turning `draft` into text before
     * `StatSetDefinition` parses it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Live document: `stats()`, `selectedStat()` and `effects()` return references into this
     * object, so edits through them change the draft directly.
     */
    private JsonObject draft = StatSetDefinition.defaults().root();
    /**
     * Index into the stats array; `selectedStat()` and `renderStatRows` clamp it, so it may
     * briefly point past the end after a deletion.
     */
    private int selectedStat;
    /**
     * Index into the selected stat's effects array; it is reset to 0 whenever another stat is
     * selected or added.
     */
    private int selectedEffect;
    private final EditorLabelList completeStats = new EditorLabelList();
    private final EditorLabelList completeEffects = new EditorLabelList();
    /**
     * Identity-based set: two stats with identical JSON content can still be checked separately,
     * and membership follows the exact element objects held in the array.
     */
    private final Set<JsonElement> checkedStats = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<JsonElement> checkedEffects = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Hit rectangles for the stat rows, rebuilt by the layout callback on each render, so clicks
     * are tested against the layout of the last drawn frame.
     */
    private final List<Row> rows = new ArrayList<>();
    private final List<Row> effectRows = new ArrayList<>();
    /**
     * Set by `createMultilineField` when the description box is built; the style overlay methods
     * route through it.
     */
    private EditorStyledMultilineField descriptionField;
    /**
     * Pixel offset of the right-hand inspector; logical y positions there have this subtracted
     * before drawing or placing widgets.
     */
    private int inspectorScroll;
    private boolean inspectorDragging;
    /**
     * Distance from the thumb's top edge to the point where the drag started, so the thumb does
     * not jump under the cursor.
     */
    private double inspectorGrab;
    private boolean setEnabled = true;
    /**
     * Widget-side copies of the set's `enabled` and `allowKeybindOpen` flags and the selected
     * stat's `enabled` flag, refreshed by `pullToggles`.
     */
    private boolean keybindOpenEnabled = true;
    private boolean statEnabled = true;
    /**
     * While true, `syncDraft` replaces the id with a normalized form of the set name; the
     * constructor, reset, load and successful save all set it to false.
     */
    private boolean autoSetId = true;
    /**
     * Copy of the selected stat's cost provider, kept to one of `item`, `experience` or `currency`
     * by `pullToggles`.
     */
    private String costProvider = "experience";
    private String effectOperation = "add";
    /**
     * Bookkeeping for pending load requests; an empty path or an id of -1 means nothing is pending
     * for that kind.
     */
    private String requestedGuiPath = "";
    private String requestedCurrencyPath = "";
    private long requestedGuiId = -1L;
    private long requestedCurrencyId = -1L;
    /**
     * Captured when a currency is requested, so the reply is applied only if the same stat object
     * still sits in the same draft object.
     */
    private JsonObject requestedCurrencyOwner;
    private JsonObject requestedCurrencyDocument;
    /**
     * True from `jsonForSave` until the save outcome arrives; while set, undo and redo are ignored
     * and `canSaveDraft` refuses another save.
     */
    private boolean savingDefinition;
    /**
     * Id of the copy written when saving to a path other than the loaded one; it is adopted into
     * `draft` only after the save succeeds.
     */
    private String pendingSetId = "";
    /**
     * Undo history created with 100 as its argument; it is fed serialized snapshots of `draft`.
     */
    private final EditorUndoHistory history = new EditorUndoHistory(100);

    /**
     * Gives the new draft a freshly generated id and turns off name-derived ids, so renaming the
     * set does not overwrite the id; the history baseline is taken after the id is added.
     */
    StatBuilderScreen(int entityId, DialogueDocument sourceDocument) {
        super(entityId, sourceDocument, "dochi.stat_builder.title");
        draft.addProperty("id", StatBuilderDraftSupport.newId("stat_set"));
        autoSetId = false;
        history.reset(GSON.toJson(draft));
    }

    @Override
    protected String jsonKind() {
        return "stat_set";
    }

    @Override
    protected String titleText() {
        return tr("dochi.stat_builder.title");
    }

    @Override
    protected String subtitleText() {
        // Joins the saved or unsaved label to the loaded path with a middle dot; the path part is
        // omitted when nothing has been loaded.
        return tr(draftIsSaved() ? "dochi.stat_builder.saved" : "dochi.stat_builder.unsaved") + (loadedPath.isBlank() ? "" : " \u00b7 " + loadedPath);
    }

    /**
     * Starts a new document the same way the constructor does, and also cancels outstanding picker
     * requests so a late reply cannot write into the new draft.
     */
    @Override
    protected void resetDraft() {
        draft = StatSetDefinition.defaults().root();
        draft.addProperty("id", StatBuilderDraftSupport.newId("stat_set"));
        autoSetId = false;
        clearPendingRequests();
        history.reset(GSON.toJson(draft));
        selectedStat = 0;
        pullToggles();
    }

    /**
     * Merges widget text into `draft`; it does nothing if validation fails, so invalid numbers
     * never reach the document.
     */
    @Override
    protected void syncDraft() {
        if (!canNavigateDraft()) return;
        // The snapshot is recorded before field text is merged, so it captures the draft as it
        // stood at the previous sync.
        history.record(GSON.toJson(draft));
        // Style edits in the description field are pushed out before the text fields are read.
        if (descriptionField != null) descriptionField.flushStyles();
        String name = field("setName", StatSetDefinition.string(draft, "name", "Default Stats"));
        draft.addProperty("name", name);
        if (autoSetId) {
            String id = StatSetDefinition.normalizeId(name);
            draft.addProperty("id", id.isBlank() ? "stat_set" : id);
        }
        draft.addProperty("enabled", setEnabled);
        draft.addProperty("allowKeybindOpen", keybindOpenEnabled);
        JsonObject stat = selectedStat();
        // With no stats, only set-level values are stored; with a stat but no attribute effect,
        // the stat is stored and the effect part is skipped.
        if (stat == null) return;
        syncText(stat, "name", "statName");
        syncText(stat, "description", "description");
        stat.addProperty("enabled", statEnabled);
        // Example: min "5", max "3", default "9" gives min 5, max = max(5, 3) = 5, and default
        // clamped to 5; text that cannot be parsed falls back to 0, 99 and min respectively.
        int min = integer(field("min", Integer.toString(StatSetDefinition.integer(stat, "min", 0))), 0);
        int max = Math.max(min, integer(field("max", Integer.toString(StatSetDefinition.integer(stat, "max", 99))), 99));
        stat.addProperty("min", min); stat.addProperty("max", max);
        stat.addProperty("default", clamp(integer(field("default", Integer.toString(StatSetDefinition.integer(stat, "default", min))), min), min, max));
        JsonObject cost = StatSetDefinition.object(stat, "cost");
        cost.addProperty("provider", costProvider);
        // Cost base is kept at 1 or more, and step and multiplier at 0 or more, whatever the
        // fields contain.
        cost.addProperty("base", Math.max(1L, longValue(field("costBase", Long.toString(StatSetDefinition.longValue(cost, "base", 1L))), 1L)));
        cost.addProperty("step", Math.max(0L, longValue(field("costStep", Long.toString(StatSetDefinition.longValue(cost, "step", 0L))), 0L)));
        cost.addProperty("multiplier", Math.max(0.0D, decimal(field("costMultiplier", Double.toString(StatSetDefinition.decimal(cost, "multiplier", 1.0D))), 1.0D)));
        JsonObject effect = selectedEffect();
        if (effect == null) return;
        // Writes the attribute back under its own value, which turns a missing key into an empty
        // string.
        String attribute = StatSetDefinition.string(effect, "attribute", "");
        effect.addProperty("attribute", attribute);
        effect.addProperty("operation", effectOperation);
        effect.addProperty("base", decimal(field("effectBase", Double.toString(StatSetDefinition.decimal(effect, "base", 0.0D))), 0.0D));
        effect.addProperty("perPoint", decimal(field("effectPerPoint", Double.toString(StatSetDefinition.decimal(effect, "perPoint", 0.0D))), 0.0D));
    }

    /**
     * Serializes through `StatSetDefinition` so the output uses its canonical form; if parsing
     * fails, the raw draft is written instead.
     */
    @Override protected String currentJson() {
        StatSetDefinition set = StatSetDefinition.fromJson(GSON.toJson(draft));
        return set == null ? GSON.toJson(draft) : set.toJson();
    }

    /**
     * The file name comes from the set id, falling back to `stat_set`.
     */
    @Override protected String suggestedFileName() { return sanitizeFile(StatSetDefinition.string(draft, "id", "stat_set"), "stat_set"); }

    @Override protected boolean guardedDocument() { return true; }

    @Override protected boolean supportsSaveShortcut() { return true; }

    @Override protected boolean validLoadedJson(String source) { return StatBuilderDraftSupport.validDocument(source); }

    /**
     * Validates only the numeric boxes that currently exist; inspector boxes that are scrolled out
     * of view are not built and are therefore not checked.
     */
    @Override protected boolean canNavigateDraft() {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String key : List.of("min", "max", "default", "costBase", "costStep", "costMultiplier", "effectBase", "effectPerPoint")) {
            if (boxes.containsKey(key)) fields.put(key, field(key, ""));
        }
        StatBuilderDraftSupport.Error error = StatBuilderDraftSupport.validate(fields);
        if (error == null) return true;
        statusError = true;
        status = tr("dochi.stat_builder.validation." + error.kind());
        // Puts focus on the offending box so the error message and the cursor point at the same
        // field.
        boxes.get(error.key()).setFocused(true);
        return false;
    }

    /**
     * Rejects the save while one is already in flight, then syncs so the checks below see the
     * latest field text.
     */
    @Override protected boolean canSaveDraft() {
        if (savingDefinition || !canNavigateDraft()) return false;
        syncDraft();
        for (JsonElement value : stats()) {
            JsonObject stat = value.getAsJsonObject();
            JsonObject provider = StatSetDefinition.object(stat, "cost");
            String kind = StatSetDefinition.string(provider, "provider", "experience");
            // `&&` binds tighter than `||`, so this reads as currency without `currencyId` or item
            // without `itemId`; the experience provider needs no resource id.
            if ("currency".equals(kind) && StatSetDefinition.string(provider, "currencyId", "").isBlank()
                    || "item".equals(kind) && StatSetDefinition.string(provider, "itemId", "").isBlank()) {
                statusError = true;
                status = tr("dochi.stat_builder.validation.resource");
                return false;
            }
        }
        for (JsonElement value : stats()) {
            for (JsonElement effect : value.getAsJsonObject().getAsJsonArray("effects")) {
                if (!effect.isJsonObject()) continue;
                // Effects whose `type` is something other than attribute are skipped; a missing
                // type counts as attribute and must name an attribute.
                if ("attribute".equalsIgnoreCase(StatSetDefinition.string(effect.getAsJsonObject(), "type",
                        "attribute")) && StatSetDefinition.string(effect.getAsJsonObject(), "attribute", "").isBlank()) {
                    statusError = true;
                    status = tr("dochi.stat_builder.validation.effect");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * When the target differs from the loaded path, a copy prepared by `copyForSave` is saved and
     * its id is remembered; `draft` itself stays unchanged until the save succeeds.
     */
    @Override protected String jsonForSave(String target) {
        JsonObject saved = draft;
        if (!loadedPath.isBlank() && !loadedPath.equals(target)) {
            saved = StatBuilderDraftSupport.copyForSave(draft, target);
            pendingSetId = StatSetDefinition.string(saved, "id", "");
        }
        // Cleared again by `afterSuccessfulSave` or `afterFailedSave`.
        savingDefinition = true;
        return StatSetDefinition.fromJson(GSON.toJson(saved)).toJson();
    }

    /**
     * After a save to a new path, the draft takes the copy's id and its history restarts from the
     * saved state; a plain save just records a snapshot.
     */
    @Override protected void afterSuccessfulSave() {
        boolean duplicate = !pendingSetId.isBlank();
        if (duplicate) draft.addProperty("id", pendingSetId);
        savingDefinition = false;
        pendingSetId = "";
        if (duplicate) history.reset(GSON.toJson(draft)); else history.record(GSON.toJson(draft));
        autoSetId = false;
        // In local mode the stat-set index is reloaded so the saved file is picked up.
        if (!jsonPipeline.serverAuthoritative()) StatSetIndex.reload();
    }

    @Override protected void afterFailedSave() {
        savingDefinition = false;
        pendingSetId = "";
    }

    /**
     * Scopes field keys by stat id, and for effect fields by effect index. For example, stat
     * `strength` with effect 1 gives `strength:effect:1:effectBase`, while `setName` stays
     * unscoped.
     */
    @Override protected String savedFieldKey(String key) {
        if ("setName".equals(key)) return key;
        JsonObject stat = selectedStat();
        String prefix = stat == null ? "" : StatSetDefinition.string(stat, "id", "") + ":";
        if ("effectBase".equals(key) || "effectPerPoint".equals(key)) prefix += "effect:" + selectedEffect + ":";
        return prefix + key;
    }

    /**
     * Resetting the ids to -1 and the paths to empty makes any later reply fail the match in
     * `receiveServerJsonLoadResult`.
     */
    private void clearPendingRequests() {
        savingDefinition = false;
        pendingSetId = "";
        requestedGuiId = requestedCurrencyId = -1L;
        requestedGuiPath = requestedCurrencyPath = "";
        requestedCurrencyDocument = null;
        requestedCurrencyOwner = null;
    }

    /**
     * Invalid JSON only sets a status message and keeps the current draft; valid JSON replaces the
     * draft, cancels requests and restarts the history.
     */
    @Override protected void applyLoadedJson(String path, String json) {
        StatSetDefinition set = StatSetDefinition.fromJson(json);
        if (set == null) { status = tr("dochi.database_editor.status.invalid_json"); return; }
        draft = set.root();
        clearPendingRequests();
        history.reset(GSON.toJson(draft));
        autoSetId = false;
        selectedStat = 0;
        pullToggles();
    }

    /**
     * Syncs first so unsaved field edits become part of the state passed to the history before
     * moving.
     */
    private void restoreHistory(boolean forward) {
        if (fileFlyoutOpen() || savingDefinition || !canNavigateDraft()) return;
        syncDraft();
        String snapshot = forward ? history.redo(GSON.toJson(draft)) : history.undo(GSON.toJson(draft));
        if (snapshot == null) return;
        draft = JsonParser.parseString(snapshot).getAsJsonObject();
        // The restored snapshot is a freshly parsed object tree, so the old checked elements no
        // longer exist in it and are dropped.
        checkedStats.clear();
        checkedEffects.clear();
        pullToggles();
        init();
    }

    @Override protected void addTopbarActions(int x) {
        addButton(x, 16, 96, tr("dochi.stat_builder.open_gui"), button -> {
            syncDraft();
            String gui = StatSetDefinition.string(draft, "gui", "default_stat_gui.json");
            // Opens the layout editor for the `stat_allocation` GUI type; when a layout is saved
            // there, its path is written back as the set's `gui`.
            EditorGuiScaleGuard.openEditorScreen(new GuiMakerScreen(
                    new GuiMakerOpenRequest(entityId, document, "stat_allocation", gui, this))
                    .onLayoutSaved(path -> draft.addProperty("gui", path)));
        });
        addSwitch(x + 104, 16, 90, tr("dochi.common.enabled"), setEnabled, button -> {
            // The order is: validate, sync, flip the cached flag, write it to the draft, rebuild.
            if (!canNavigateDraft()) return; syncDraft(); setEnabled = !setEnabled; draft.addProperty("enabled", setEnabled); init();
        });
        // Activation works by id, so the draft must be saved first. In server-authoritative mode
        // an editor action is sent; otherwise the local index is reloaded and the set is activated
        // directly.
        addButton(x + 202, 16, 92, tr("dochi.stat_builder.set_active"), button -> {
            syncDraft();
            if (!draftIsSaved()) {
                statusError = true;
                status = tr("dochi.stat_builder.save_before_active");
                return;
            }
            String id = StatSetDefinition.string(draft, "id", "");
            if (jsonPipeline.serverAuthoritative()) {
                JsonObject action = new JsonObject();
                action.addProperty("id", id);
                DochiGameEditorNetwork.editorAction("stat_builder", entityId, "set_active", GSON.toJson(action));
            } else {
                try {
                    StatSetIndex.reload();
                    StatSetIndex.setActive(id);
                } catch (Exception exception) {
                    // A failure here ends the handler, so the requested message below is not
                    // shown.
                    status = tr("dochi.stat_builder.status.active_failed") + ": " + clean(exception.getMessage());
                    return;
                }
            }
            status = tr("dochi.stat_builder.status.active_requested") + ": " + id;
        });
    }

    /**
     * The middle column's widgets start at x 338 and the inspector at x 628; inspector widgets go
     * through the helpers that apply scroll and visibility.
     */
    @Override protected void buildContentWidgets() {
        int x = 338;
        int right = 628;
        // Every rebuild records a history snapshot of the current draft.
        history.record(GSON.toJson(draft));
        // Re-clamps the scroll because the editor height, and with it the maximum scroll, can
        // change between rebuilds.
        inspectorScroll = clamp(inspectorScroll, 0, maxInspectorScroll());
        // Removes checks for stats that no longer exist in the array.
        checkedStats.retainAll(stats().asList());
        pullToggles();
        addBox("setName", x, 118, 250, StatSetDefinition.string(draft, "name", "Default Stats"), 128);
        addButton(x, 148, 250, pickerLabel("dochi.common.gui", StatSetDefinition.string(draft, "gui", "default_stat_gui.json")), button -> openGuiPicker());
        addSwitch(x, 178, 250, tr("dochi.stat_builder.allow_keybind_open"), keybindOpenEnabled, button -> {
            if (!canNavigateDraft()) return; syncDraft(); keybindOpenEnabled = !keybindOpenEnabled;
            draft.addProperty("allowKeybindOpen", keybindOpenEnabled); init();
        });
        // The select-all box shows as checked only when the list is non-empty and every stat
        // element is checked.
        addSelectionCheckbox(38, 130, stats().size() > 0 && stats().asList().stream().allMatch(checkedStats::contains), button -> {
            syncDraft(); EditorListClipboard.toggleAll(stats(), checkedStats); init();
        });
        addButton(66, 130, 62, tr("dochi.common.add"), button -> addStat());
        addButton(136, 130, 82, tr("dochi.common.delete"), button -> removeStat()).active = !checkedStats.isEmpty();
        JsonObject stat = selectedStat();
        // With no selected stat, only the set settings and the list controls are built.
        if (stat == null) return;
        addBox("statName", x, 234, 250, statText(stat, "name"), 128);
        // Cleared before the description box is created; `createMultilineField` assigns it again
        // for the selected stat.
        descriptionField = null;
        addMultilineBox("description", x, 264, 250, 64, statText(stat, "description"), 4096);
        addButton(x, 338, 250, pickerLabel("dochi.common.icon_item", StatSetDefinition.string(stat, "iconItem", "")), button -> openIconPicker());
        addBox("min", x, 394, 70, Integer.toString(StatSetDefinition.integer(stat, "min", 0)), 8);
        addBox("max", x + 88, 394, 70, Integer.toString(StatSetDefinition.integer(stat, "max", 99)), 8);
        addBox("default", x + 176, 394, 74, Integer.toString(StatSetDefinition.integer(stat, "default", 0)), 8);
        addSwitch(x, 430, 170, tr("dochi.common.stat_enabled"), statEnabled, button -> {
            if (!canNavigateDraft()) return; syncDraft(); statEnabled = !statEnabled;
            JsonObject selected = selectedStat(); if (selected != null) selected.addProperty("enabled", statEnabled); init();
        });

        JsonObject cost = StatSetDefinition.object(stat, "cost");
        // The dropdown callback updates both the cached provider and the selected stat's cost
        // object.
        addInspectorButton(right, 128, tr("dochi.stat_builder.cost_provider") + ": " + costProviderLabel(costProvider), button -> {
            syncDraft();
            openDropdownChoice(tr("dochi.stat_builder.select.cost_provider"), tr("dochi.stat_builder.cost"),
                    costProvider, List.of(choice("item", tr("dochi.stat_builder.cost_provider.item"), ""),
                            choice("experience", tr("dochi.stat_builder.cost_provider.experience"), ""),
                            choice("currency", tr("dochi.stat_builder.cost_provider.currency"), "")), value -> {
                        costProvider = value; JsonObject selected = selectedStat();
                        if (selected != null) StatSetDefinition.object(selected, "cost").addProperty("provider", value);
                    });
        });
        // A resource picker appears only for the currency and item providers.
        if ("currency".equals(costProvider)) {
            addInspectorButton(right, 160, pickerLabel("dochi.common.currency_id", StatSetDefinition.string(cost, "currencyId", "")), button -> openCurrencyPicker());
        } else if ("item".equals(costProvider)) {
            addInspectorButton(right, 160, pickerLabel("dochi.stat_builder.cost_item", StatSetDefinition.string(cost, "itemId", "")), button -> openCostItemPicker());
        }
        // The maximum lengths are 19 characters for the long fields and 16 for the decimal field.
        addInspectorBox("costBase", right, 198, 88, Long.toString(StatSetDefinition.longValue(cost, "base", 1L)), 19);
        addInspectorBox("costStep", right + 104, 198, 88, Long.toString(StatSetDefinition.longValue(cost, "step", 0L)), 19);
        addInspectorBox("costMultiplier", right + 208, 198, 88, Double.toString(StatSetDefinition.decimal(cost, "multiplier", 1.0D)), 16);

        buildEffectListWidgets(right);
        JsonObject effect = selectedEffect();
        if (effect == null) return;
        // Effect controls use positions offset from `effectsY()` and are built only when their row
        // is visible.
        addInspectorControl(right, effectsY() + 150, 160, pickerLabel("dochi.common.attribute",
                StatSetDefinition.string(effect, "attribute", "")), button -> openAttributePicker());
        addInspectorControl(right + 172, effectsY() + 150, 124, operationLabel(effectOperation), button -> {
            syncDraft();
            openDropdownChoice(tr("dochi.stat_builder.select.operation"), tr("dochi.stat_builder.attribute_effect"), effectOperation,
                    List.of(choice("add", operationLabel("add"), tr("dochi.stat_builder.operation.add.help")),
                            choice("multiply_base", operationLabel("multiply_base"), tr("dochi.stat_builder.operation.multiply_base.help")),
                            choice("multiply_total", operationLabel("multiply_total"), tr("dochi.stat_builder.operation.multiply_total.help"))),
                    value -> { effectOperation = normalizeOperation(value); JsonObject selected = selectedStat(); if (selected != null) selectedEffect().addProperty("operation", effectOperation); });
        });
        addInspectorBox("effectBase", right, effectsY() + 202, 120, Double.toString(StatSetDefinition.decimal(effect, "base", 0.0D)), 16);
        addInspectorBox("effectPerPoint", right + 152, effectsY() + 202, 120, Double.toString(StatSetDefinition.decimal(effect, "perPoint", 0.0D)), 16);
    }

    /**
     * Only the description key gets the styled field. Its style supplier and consumer read and
     * write `descriptionStyles` on the stat captured at creation, using an empty array when the
     * key is missing or not an array.
     */
    @Override protected EditorMultilineField createMultilineField(String key, int bx, int y, int width, int height, String value, int max) {
        if (!"description".equals(key)) return super.createMultilineField(key, bx, y, width, height, value, max);
        JsonObject stat = selectedStat();
        descriptionField = new EditorStyledMultilineField(font, bx, y, width, height,
                DochiGameEditorText.translatable("dochi.common.description"), max, value,
                () -> stat.has("descriptionStyles") && stat.get("descriptionStyles").isJsonArray()
                        ? stat.getAsJsonArray("descriptionStyles") : new JsonArray(),
                styles -> stat.add("descriptionStyles", styles));
        return descriptionField;
    }

    /**
     * These methods delegate to the description field's style overlay; it counts as open only when
     * the field exists and reports its style view open.
     */
    @Override protected boolean contentOverlayOpen() { return descriptionField != null && descriptionField.styleOpen(); }
    @Override protected boolean closeContentOverlay() { if (!contentOverlayOpen()) return false; descriptionField.closeStyle(); return true; }
    @Override protected boolean handleContentOverlayClick(double mx, double my, int button) { descriptionField.clickStyle(mx, my, button); return true; }
    @Override protected boolean handleContentOverlayDrag(double mx, double my, int button, double dx, double dy) { return descriptionField.dragStyle(mx, my, button); }
    @Override protected void renderContentOverlay(GuiGraphics graphics, int mx, int my, float tickDelta) { descriptionField.renderStyle(graphics, mx, my); }

    /**
     * Creates an `effects` array on the stat when it is missing or has the wrong type; with no
     * stat selected, a detached empty array is returned and anything added to it is lost.
     */
    private JsonArray effects() {
        JsonObject stat = selectedStat(); if (stat == null) return new JsonArray();
        if (!stat.has("effects") || !stat.get("effects").isJsonArray()) stat.add("effects", new JsonArray());
        return stat.getAsJsonArray("effects");
    }
    /**
     * Clamps the effect index, then returns null for entries that are not objects or whose type is
     * not attribute.
     */
    private JsonObject selectedEffect() {
        JsonArray effects = effects();
        if (effects.isEmpty()) return null;
        selectedEffect = clamp(selectedEffect, 0, effects.size() - 1);
        JsonElement value = effects.get(selectedEffect);
        return value.isJsonObject() && "attribute".equalsIgnoreCase(StatSetDefinition.string(value.getAsJsonObject(), "type", "attribute"))
                ? value.getAsJsonObject() : null;
    }
    /**
     * The select-all and delete controls check visibility and subtract the scroll here; the add
     * button goes through `addInspectorControl`, which does the same.
     */
    private void buildEffectListWidgets(int x) {
        checkedEffects.retainAll(effects().asList());
        int y = effectsY() + 16;
        if (inspectorRowVisible(y, 20)) addSelectionCheckbox(x, y - inspectorScroll, !effects().isEmpty() && effects().asList().stream().allMatch(checkedEffects::contains), button -> {
            syncDraft(); EditorListClipboard.toggleAll(effects(), checkedEffects); init();
        });
        addInspectorControl(x + 30, y, 62, tr("dochi.common.add"), button -> {
            // A new effect starts with an empty attribute and 0, and becomes the selected effect.
            syncDraft(); effects().add(StatSetDefinition.attributeEffect("", 0D)); selectedEffect = effects().size() - 1; pullToggles(); init();
        });
        if (inspectorRowVisible(y, 20)) addButton(x + 100, y - inspectorScroll, 82, tr("dochi.common.delete"), button -> {
            // `deleteChecked` returns the selection index to use after the checked effects are
            // removed.
            syncDraft(); selectedEffect = StatBuilderDraftSupport.deleteChecked(effects(), checkedEffects, selectedEffect); pullToggles(); init();
        }).active = !checkedEffects.isEmpty();
    }
    /**
     * One label per effect; entries that are not objects or have no attribute show the
     * not-selected text.
     */
    private void renderEffectRows(GuiGraphics graphics) {
        int y = effectsY() + 44 - inspectorScroll;
        effectRows.clear(); List<List<Component>> body = new ArrayList<>();
        for (JsonElement value : effects()) {
            JsonObject effect = value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
            String attribute = StatSetDefinition.string(effect, "attribute", "");
            body.add(List.of(DochiGameEditorText.literal(attribute.isBlank() ? tr("dochi.common.not_selected") : attribute)));
        }
        // Checkmarks are looked up by element identity at each row index.
        completeEffects.checkedRows(index -> index >= 0 && index < effects().size() && checkedEffects.contains(effects().get(index)));
        completeRows(graphics, "stat.effects", completeEffects, body, 628, y, Math.max(100, editorWidth() - 676),
                90, selectedEffect, completeMouseX, completeMouseY, cells -> {
                    // Hit rectangles are rebuilt from the cells the layout actually placed.
                    for (LabelFlowLayout.Cell cell : cells) effectRows.add(new Row(cell.x(), cell.y(), cell.width(), cell.height(), cell.index()));
                });
        if (effects().isEmpty()) label(graphics, "dochi.stat_builder.effects_empty", 628, effectsY() + 150, Math.max(100, editorWidth() - 676));
    }
    /**
     * Reads live field text rather than the draft, so the preview follows typing before any sync.
     */
    private void drawCalculationPreview(GuiGraphics graphics, boolean effect) {
        JsonObject stat = selectedStat();
        if (stat == null) return;
        int previewY = effect ? effectsY() + 274 : 274;
        if (!inspectorRowVisible(previewY, 9)) return;
        String value;
        if (effect) {
            JsonObject attributeEffect = selectedEffect(); if (attributeEffect == null) return;
            double base = decimal(field("effectBase", Double.toString(StatSetDefinition.decimal(attributeEffect, "base", 0D))), 0D);
            double per = decimal(field("effectPerPoint", Double.toString(StatSetDefinition.decimal(attributeEffect, "perPoint", 0D))), 0D);
            // Shows the effect value at 10 points as base + perPoint × 10; for example, base 1.5
            // and perPoint 0.25 give "4.00".
            value = tr("dochi.stat_builder.effect_preview") + " " + String.format(Locale.ROOT, "%.2f", base + per * 10);
        } else {
            JsonObject cost = StatSetDefinition.object(stat, "cost");
            long base = longValue(field("costBase", Long.toString(StatSetDefinition.longValue(cost, "base", 1L))), 1L);
            long step = longValue(field("costStep", Long.toString(StatSetDefinition.longValue(cost, "step", 0L))), 0L);
            double multiplier = decimal(field("costMultiplier", Double.toString(StatSetDefinition.decimal(cost, "multiplier", 1D))), 1D);
            // Shows the cost totals from `StatCostFormula` at 0, 10 and 50, each computed with a
            // last argument of 1.
            value = "0 / 10 / 50: " + StatCostFormula.total(base, step, multiplier, 0, 1) + " / " + StatCostFormula.total(base, step, multiplier, 10, 1) + " / " + StatCostFormula.total(base, step, multiplier, 50, 1);
        }
        drawTextWithinWidth(graphics, value, 628, previewY - inspectorScroll, Math.max(100, editorWidth() - 676), DrmUiTextColors.primary(), false);
    }

    /**
     * Displays a translated value when the stat's `<key>TranslationKey` flag is set.
     */
    private String statText(JsonObject stat, String key) { return DochiGameEditorText.translateIfKey(StatSetDefinition.string(stat, key, ""), StatSetDefinition.bool(stat, key + "TranslationKey", false)); }
    /**
     * Writes only when the field text differs from what is displayed, so an untouched translated
     * name keeps its key; an edited name is stored as literal text with the flag cleared.
     */
    private void syncText(JsonObject stat, String key, String editorKey) { String value = field(editorKey, statText(stat, key)); if (!value.equals(statText(stat, key))) { stat.addProperty(key, value); stat.addProperty(key + "TranslationKey", false); } }

    private String operationLabel(String operation) { return tr("dochi.stat_builder.operation." + normalizeOperation(operation)); }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Panels: the stat list at x 24 to 234, the middle column at x 246 to 602, and the
        // inspector from x 614, at least 322 wide. All are at least 300 high.
        int top = 98; int height = Math.max(300, editorHeight() - 130);
        drawPanel(graphics, 24, top, 210, height); drawPanel(graphics, 246, top, 356, height); drawPanel(graphics, 614, top, Math.max(322, editorWidth() - 638), height);
        DrmUiSkinRenderer.drawClientColumnDivider(graphics, 240, top, height, -11181710); DrmUiSkinRenderer.drawClientColumnDivider(graphics, 608, top, height, -11181710);
        drawTextWithinWidth(graphics, tr("dochi.stat_builder.stats"), 36, 110, completeTextWidth(36), -7489537, false);
        drawTextWithinWidth(graphics, tr("dochi.stat_builder.set_settings"), 260, 110, completeTextWidth(260), -7489537, false);
        int x = 260; int right = 628; int width = 250;
        drawTextWithinWidth(graphics, tr("dochi.common.name"), x, 124, completeTextWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawTextWithinWidth(graphics, tr("dochi.stat_builder.selected_stat"), x, 212, completeTextWidth(x), -7489537, false);
        drawTextWithinWidth(graphics, tr("dochi.common.name"), x, 240, completeTextWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawTextWithinWidth(graphics, tr("dochi.common.description"), x, 270, completeTextWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
        drawTextWithinWidth(graphics, tr("dochi.common.minimum"), x + 78, 376, completeTextWidth(x + 78), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        drawTextWithinWidth(graphics, tr("dochi.common.maximum"), x + 166, 376, completeTextWidth(x + 166), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        drawTextWithinWidth(graphics, tr("dochi.common.default"), x + 254, 376, completeTextWidth(x + 254), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());

        label(graphics, "dochi.stat_builder.cost", right, 110, width + 46);
        label(graphics, "dochi.common.base", right, 182, 88); label(graphics, "dochi.common.step", right + 104, 182, 88); label(graphics, "dochi.common.multiplier", right + 208, 182, 88);
        label(graphics, "dochi.stat_builder.cost.formula", right, 228, editorWidth() - right - 24); label(graphics, "dochi.stat_builder.cost.rounding", right, 242, editorWidth() - right - 24);
        label(graphics, "dochi.stat_builder.cost_preview", right, 260, editorWidth() - right - 48); drawCalculationPreview(graphics, false);

        label(graphics, "dochi.stat_builder.attribute_effect", right, effectsY(), width + 46);
        renderEffectRows(graphics);
        label(graphics, "dochi.stat_builder.effect.base", right, effectsY() + 186, 120);
        label(graphics, "dochi.item_editor.per_point", right + 152, effectsY() + 186, 120);
        label(graphics, "dochi.stat_builder.effect.formula", right, effectsY() + 234, editorWidth() - right - 24);
        label(graphics, "dochi.stat_builder.operation." + normalizeOperation(effectOperation) + ".help", right, effectsY() + 248, editorWidth() - right - 24);
        drawCalculationPreview(graphics, true);
        inspectorDivider(graphics, 286);
        drawInspectorScrollbar(graphics);
        renderStatRows(graphics);
    }

    /**
     * The inspector's visible area runs from y 106 to 40 pixels above the editor's bottom edge.
     */
    private int inspectorBottom() { return editorHeight() - 40; }
    private int effectsY() { return 300; }
    /**
     * Inspector content ends 300 pixels below `effectsY()`, at 600. For example, an editor height
     * of 500 gives a bottom of 460 and a maximum scroll of 140.
     */
    private int maxInspectorScroll() { return Math.max(0, effectsY() + 300 - inspectorBottom()); }
    /**
     * A row is visible only if it fits entirely inside the area after scrolling; rows partly
     * outside are neither drawn nor built.
     */
    private boolean inspectorRowVisible(int y, int height) { return y - inspectorScroll >= 106 && y - inspectorScroll + height <= inspectorBottom(); }
    private void label(GuiGraphics graphics, String key, int x, int y, int width) { if (inspectorRowVisible(y, 9)) drawTextWithinWidth(graphics, tr(key), x, y - inspectorScroll, width, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled()); }
    private void inspectorDivider(GuiGraphics graphics, int y) { if (inspectorRowVisible(y, 1)) graphics.fill(628, y - inspectorScroll, editorWidth() - 40, y - inspectorScroll + 1, -11181710); }
    /**
     * Thumb size is proportional to track over track plus scroll, with a minimum of 28. For
     * example, a track of 354 and a maximum scroll of 140 give 354 × 354 / 494 = 253. The long
     * cast keeps the product from overflowing.
     */
    private int thumbHeight() { int trackHeight = inspectorBottom() - 106; return Math.max(28, (int) ((long) trackHeight * trackHeight / (trackHeight + maxInspectorScroll()))); }
    /**
     * Maps the scroll linearly onto the thumb's travel; `max(1, …)` avoids division by zero when
     * there is nothing to scroll.
     */
    private int thumbY() { return 106 + (int) ((long) inspectorScroll * (inspectorBottom() - 106 - thumbHeight()) / Math.max(1, maxInspectorScroll())); }
    private void drawInspectorScrollbar(GuiGraphics graphics) {
        if (maxInspectorScroll() == 0) return; int x = editorWidth() - 34;
        // If the skin renderer draws the scrollbar it returns true; otherwise plain fills are
        // used.
        if (DrmUiSkinRenderer.drawClientScrollbar(graphics, x, 106, 6, inspectorBottom() - 106, thumbY(), thumbHeight(), true, inspectorDragging)) return;
        graphics.fill(x, 106, x + 6, inspectorBottom(), -14669774); graphics.fill(x, thumbY(), x + 6, thumbY() + thumbHeight(), -7489537);
    }
    /**
     * Widgets are rebuilt at their new screen positions, so text is synced before the scroll
     * changes; an unchanged value or failed validation leaves everything as is.
     */
    private void scrollInspector(int value) { int clamped = clamp(value, 0, maxInspectorScroll()); if (clamped == inspectorScroll || !canNavigateDraft()) return; syncDraft(); inspectorScroll = clamped; init(); }
    /**
     * Only the inspector area scrolls, by 28 pixels per wheel unit.
     */
    @Override protected boolean handleContentScroll(double mouseX, double mouseY, double delta) { if (mouseX < 614 || mouseX > editorWidth() - 24 || mouseY < 98 || mouseY > inspectorBottom()) return false; scrollInspector(inspectorScroll - (int) Math.round(delta * 28.0D)); return true; }
    /**
     * Converts the thumb's top position (cursor minus track top minus grab offset) into scroll
     * through the ratio of maximum scroll to thumb travel.
     */
    @Override protected boolean handleContentDrag(double mouseX, double mouseY, int button, double deltaX, double deltaY) { if (!inspectorDragging) return false; int track = inspectorBottom() - 106 - thumbHeight(); scrollInspector((int) Math.round((mouseY - 106 - inspectorGrab) * maxInspectorScroll() / Math.max(1, track))); return true; }
    @Override protected boolean handleContentRelease(double mouseX, double mouseY, int button) { boolean dragging = inspectorDragging; inspectorDragging = false; return dragging; }

    /**
     * The order matters: right-click style menu, then scrollbar grab, then the validation gate,
     * then effect rows, then stat rows.
     */
    @Override
    protected boolean handleContentClick(double mouseX, double mouseY, int button) {
        if (button == 1 && descriptionField != null && fieldAllows("description", mouseX, mouseY)
                && descriptionField.openStyle(mouseX, mouseY, editorWidth(), editorHeight())) {
            return true;
        }
        if (button != 0) return false;
        if (maxInspectorScroll() > 0 && mouseX >= editorWidth() - 38 && mouseX <= editorWidth() - 24 && mouseY >= 106 && mouseY <= inspectorBottom()) {
            // Clicking on the thumb keeps the grab offset; clicking elsewhere on the track centres
            // the thumb on the cursor, which the immediate drag call applies.
            inspectorDragging = true; inspectorGrab = mouseY >= thumbY() && mouseY <= thumbY() + thumbHeight() ? mouseY - thumbY() : thumbHeight() / 2D;
            handleContentDrag(mouseX, mouseY, button, 0, 0); return true;
        }
        // Invalid field text consumes the click without changing the selection, so bad values are
        // not left behind on a stat that is no longer visible.
        if (!canNavigateDraft()) return true;
        for (Row row : effectRows) if (labelAllows("stat.effects", mouseX, mouseY) && completeEffects.contains(mouseX, mouseY) && row.contains(mouseX, mouseY)) {
            syncDraft();
            // The left 28 pixels of a row act as its checkbox: `add` returns false when the
            // element is already checked, and then it is unchecked.
            if (mouseX < row.x() + 28) { JsonElement value = effects().get(row.index); if (!checkedEffects.add(value)) checkedEffects.remove(value); }
            else selectedEffect = row.index;
            pullToggles(); init(); return true;
        }
        for (Row row : rows) if (labelAllows("stats.list", mouseX, mouseY) && completeStats.contains(mouseX, mouseY) && row.contains(mouseX, mouseY)) {
            syncDraft();
            if (mouseX < row.x() + 28) { JsonElement value = stats().get(row.index); if (!checkedStats.add(value)) checkedStats.remove(value); init(); return true; }
            // Selecting another stat resets the effect selection and its checks, because effect
            // indices belong to the previous stat.
            selectedStat = row.index; selectedEffect = 0; checkedEffects.clear(); pullToggles(); init(); return true;
        }
        return false;
    }

    /**
     * Picking a path does not set `gui` directly; it starts a load, and the reply is checked for
     * the right GUI type first.
     */
    private void openGuiPicker() {
        syncDraft(); String current = StatSetDefinition.string(draft, "gui", "default_stat_gui.json");
        openJsonChoice("gui", tr("dochi.stat_builder.select.gui"), tr("dochi.stat_builder.select.gui_help"), current,
                path -> choice(path, path, ""), path -> { requestedGuiPath = path; requestedGuiId = jsonPipeline.requestLoad("gui", path); status = tr("dochi.database_editor.status.loading"); });
    }
    private void openIconPicker() {
        syncDraft(); JsonObject stat = selectedStat(); if (stat == null) return;
        // The callback writes to the stat captured when the picker opened.
        DochiRpgMakerClientApi.openItemPicker(this, StatSetDefinition.string(stat, "iconItem", ""), true, selected -> { stat.addProperty("iconItem", selected); init(); });
    }
    private void openCurrencyPicker() {
        syncDraft(); JsonObject stat = selectedStat(); if (stat == null) return;
        JsonObject cost = StatSetDefinition.object(stat, "cost"); String current = StatSetDefinition.string(cost, "currencyId", "");
        // Remembers the path, the request id, the owning stat and the draft, so the asynchronous
        // reply can be matched and checked.
        openJsonChoice("currency", tr("dochi.stat_builder.select.currency"), tr("dochi.stat_builder.select.currency_help"), current,
                path -> choice(path, jsonBaseName(path), path), path -> { requestedCurrencyPath = path; requestedCurrencyOwner = stat; requestedCurrencyDocument = draft; requestedCurrencyId = jsonPipeline.requestLoad("currency", path); status = tr("dochi.database_editor.status.loading"); });
    }
    private void openCostItemPicker() {
        syncDraft(); JsonObject stat = selectedStat(); if (stat == null) return;
        JsonObject cost = StatSetDefinition.object(stat, "cost");
        DochiRpgMakerClientApi.openItemPicker(this, StatSetDefinition.string(cost, "itemId", ""), selected -> { cost.addProperty("itemId", selected); init(); });
    }
    private void openAttributePicker() {
        syncDraft(); JsonObject stat = selectedStat(); if (stat == null) return; JsonObject effect = selectedEffect(); String current = StatSetDefinition.string(effect, "attribute", "");
        // The first entry is an empty id, which clears the attribute.
        List<ChoiceEntry> choices = new ArrayList<>(); choices.add(choice("", tr("dochi.common.not_selected"), "")); Arrays.stream(EditorValueProvider.attributeIds()).forEach(id -> choices.add(choice(id, id, "")));
        openAttributeChoice(tr("dochi.stat_builder.select.attribute"), tr("dochi.stat_builder.select.attribute_help"), current, choices,
                selected -> effect.addProperty("attribute", selected));
    }

    /**
     * Replies are matched on kind, normalized path (trimmed, with forward slashes) and request id;
     * anything else goes to the base class.
     */
    @Override public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        String cleanPath = path == null ? "" : path.trim().replace('\\', '/');
        if ("gui".equals(kind) && !requestedGuiPath.isBlank() && requestedGuiPath.equals(cleanPath) && requestId == requestedGuiId) {
            // The GUI is accepted only when its JSON matches the `stat_allocation` type.
            requestedGuiPath = ""; if (success && EditorJsonViewer.matchesGuiTypeJson(json, "stat_allocation")) { draft.addProperty("gui", cleanPath); status = tr("dochi.stat_builder.status.gui_selected") + ": " + cleanPath; rebuildKeepingDraft(); } else { status = tr("dochi.stat_builder.status.invalid_gui"); rebuildKeepingDraft(); } return;
        }
        if ("currency".equals(kind) && !requestedCurrencyPath.isBlank() && requestedCurrencyPath.equals(cleanPath) && requestId == requestedCurrencyId) {
            requestedCurrencyPath = ""; CurrencyDefinition currency = success ? CurrencyDefinition.fromJson(json) : null;
            // The currency is applied only if the draft is still the same object and the stat is
            // still present by identity; after an undo, reset or load, the reply is dropped.
            JsonObject owner = requestedCurrencyDocument == draft && stats().asList().stream().anyMatch(value -> value == requestedCurrencyOwner) ? requestedCurrencyOwner : null;
            requestedCurrencyDocument = null; requestedCurrencyOwner = null; requestedCurrencyId = -1L;
            if (currency != null && owner != null) { StatSetDefinition.object(owner, "cost").addProperty("currencyId", currency.id()); status = tr("dochi.stat_builder.status.currency_selected") + ": " + currency.id(); rebuildKeepingDraft(); } else { status = tr("dochi.stat_builder.status.invalid_currency"); rebuildKeepingDraft(); }
            return;
        }
        super.receiveServerJsonLoadResult(requestId, kind, path, success, json, message);
    }

    private void renderStatRows(GuiGraphics g) {
        // Clamps the stat selection before drawing so the highlight stays within range after
        // deletions.
        JsonArray array = stats(); selectedStat = clamp(selectedStat, 0, Math.max(0, array.size() - 1)); List<List<Component>> body = new ArrayList<>();
        for (JsonElement value : array) body.add(List.of(DochiGameEditorText.literal(statText(value.isJsonObject() ? value.getAsJsonObject() : new JsonObject(), "name"))));
        checkedStats.retainAll(array.asList());
        completeStats.checkedRows(index -> index >= 0 && index < array.size() && checkedStats.contains(array.get(index)));
        completeRows(g, "stats.list", completeStats, body, 34, 158, 192, Math.max(20, editorHeight() - 202), selectedStat, completeMouseX, completeMouseY, cells -> {
            rows.clear();
            for (LabelFlowLayout.Cell cell : cells) rows.add(new Row(cell.x(), cell.y(), cell.width(), cell.height(), cell.index()));
        });
    }

    /**
     * New ids start at `stat_` plus size + 1 and count up until unused. For example, with two
     * stats `stat_1` and `stat_3`, it tries `stat_3`, then takes `stat_4`.
     */
    private void addStat() { syncDraft(); JsonArray array = stats(); int index = array.size() + 1; String id = "stat_" + index; while (containsStat(id)) id = "stat_" + (++index); array.add(StatSetDefinition.defaultStat(id, tr("dochi.stat_builder.new_stat"), "minecraft:nether_star")); selectedStat = array.size() - 1; selectedEffect = 0; checkedEffects.clear(); pullToggles(); status = tr("dochi.stat_builder.status.added"); init(); }
    /**
     * Deletes every checked stat, then clears the checks and clamps the selection to the shorter
     * list.
     */
    private void removeStat() { syncDraft(); JsonArray array = stats(); if (array.size() == 0 || checkedStats.isEmpty()) return; selectedStat = StatBuilderDraftSupport.deleteChecked(array, checkedStats, selectedStat); checkedStats.clear(); selectedStat = clamp(selectedStat, 0, Math.max(0, array.size() - 1)); pullToggles(); status = tr("dochi.stat_builder.status.removed"); init(); }
    /**
     * Creates the `stats` array on the draft if it is missing or has the wrong type.
     */
    private JsonArray stats() { JsonElement value = draft.get("stats"); if (value != null && value.isJsonArray()) return value.getAsJsonArray(); JsonArray array = new JsonArray(); draft.add("stats", array); return array; }
    /**
     * Returns null for an empty list or a non-object entry, and clamps the stored index as a side
     * effect.
     */
    private JsonObject selectedStat() { JsonArray array = stats(); if (array.size() == 0) return null; selectedStat = clamp(selectedStat, 0, array.size() - 1); return array.get(selectedStat).isJsonObject() ? array.get(selectedStat).getAsJsonObject() : null; }
    private boolean containsStat(String id) { for (JsonElement value : stats()) if (value.isJsonObject() && id.equals(StatSetDefinition.string(value.getAsJsonObject(), "id", ""))) return true; return false; }
    /**
     * Shows the not-selected text when the cleaned value is blank.
     */
    private String pickerLabel(String key, String value) { String clean = clean(value); return tr(key) + ": " + (clean.isBlank() ? tr("dochi.common.not_selected") : clean); }
    /**
     * Any unrecognized provider is labelled as experience.
     */
    private String costProviderLabel(String provider) { return switch (provider) { case "item" -> tr("dochi.stat_builder.cost_provider.item"); case "currency" -> tr("dochi.stat_builder.cost_provider.currency"); default -> tr("dochi.stat_builder.cost_provider.experience"); }; }
    /**
     * Width is the label plus 24, at least 80, but capped so the button ends 24 pixels before the
     * editor's right edge.
     */
    private void addInspectorButton(int x, int y, String label, Button.OnPress callback) { int width = Math.min(editorWidth() - x - 24, Math.max(80, font.width(label) + 24)); addInspectorControl(x, y, width, label, callback); }
    /**
     * Inspector helpers take logical y positions and convert them to screen positions by
     * subtracting the scroll.
     */
    private void addInspectorControl(int x, int y, int width, String label, Button.OnPress callback) { if (inspectorRowVisible(y, 20)) addButton(x, y - inspectorScroll, width, label, callback); }
    private void addInspectorBox(String key, int x, int y, int width, String value, int max) { if (inspectorRowVisible(y, 20)) addBox(key, x, y - inspectorScroll, width, value, max); }
    /**
     * Drops directories and a case-insensitive `.json` suffix; for example, `currency\coins.JSON`
     * becomes `coins`.
     */
    private static String jsonBaseName(String path) { String value = path == null ? "" : path.trim().replace('\\', '/'); int slash = value.lastIndexOf('/'); if (slash >= 0) value = value.substring(slash + 1); return value.toLowerCase(Locale.ROOT).endsWith(".json") ? value.substring(0, value.length() - 5) : value; }
    /**
     * Cycles add → multiply_base → multiply_total → add; unknown input counts as add.
     */
    private static String nextOperation(String operation) { return switch (normalizeOperation(operation)) { case "add" -> "multiply_base"; case "multiply_base" -> "multiply_total"; default -> "add"; }; }
    /**
     * Anything other than the two multiply operations, null included, becomes `add`.
     */
    private static String normalizeOperation(String operation) { return "multiply_base".equals(operation) || "multiply_total".equals(operation) ? operation : "add"; }

    /**
     * Undo and redo are checked first; the other list shortcuts also pass the validation gate and
     * sync before touching the list.
     */
    @Override
    protected boolean handleListShortcut(int keyCode, int modifiers) {
        if (EditorShortcutController.undo(this, keyCode, modifiers, () -> restoreHistory(false))
                || EditorShortcutController.redo(this, keyCode, modifiers, () -> restoreHistory(true))) return true;
        if (!EditorListClipboard.shortcut(this, keyCode, modifiers)) return false;
        if (!canNavigateDraft()) return true;
        syncDraft();
        JsonArray values = stats();
        // The C key copies the targets chosen from the checked stats and the selected stat; every
        // other clipboard shortcut is treated as paste.
        if (keyCode == GLFW.GLFW_KEY_C) EditorListClipboard.copy("stat.rows", EditorListClipboard.targets(values, checkedStats, selectedStat));
        else {
            for (JsonElement copied : EditorListClipboard.read("stat.rows")) {
                // Pasted stats get a suffixed id that does not collide. For example, if `str` and
                // `str_copy` exist, the paste gets `str_copy2`. Each pasted stat is checked, and
                // the last one is selected.
                JsonObject stat = copied.getAsJsonObject(); String base = StatSetDefinition.string(stat, "id", "stat") + "_copy";
                String id = base; int number = 2; while (containsStat(id)) id = base + number++; stat.addProperty("id", id); values.add(stat); checkedStats.add(stat);
            }
            selectedStat = Math.max(0, values.size() - 1); pullToggles(); init();
        }
        return true;
    }

    /**
     * Refreshes the cached toggles from the draft after the document or the selection changes;
     * with no stat, they fall back to enabled, the experience provider and the add operation.
     */
    private void pullToggles() {
        setEnabled = StatSetDefinition.bool(draft, "enabled", true);
        keybindOpenEnabled = StatSetDefinition.bool(draft, "allowKeybindOpen", true);
        JsonObject stat = selectedStat(); statEnabled = stat == null || StatSetDefinition.bool(stat, "enabled", true);
        JsonObject cost = stat == null ? new JsonObject() : StatSetDefinition.object(stat, "cost");
        costProvider = switch (StatSetDefinition.string(cost, "provider", "experience")) { case "item" -> "item"; case "currency" -> "currency"; default -> "experience"; };
        JsonObject effect = stat == null ? new JsonObject() : selectedEffect(); effectOperation = normalizeOperation(StatSetDefinition.string(effect, "operation", "add"));
    }

    /**
     * Hit rectangle of a laid-out row, carrying the array index it shows.
     */
    private record Row(int x, int y, int width, int height, int index) { boolean contains(double px, double py) { return inside(px, py, x, y, width, height); } }
}
