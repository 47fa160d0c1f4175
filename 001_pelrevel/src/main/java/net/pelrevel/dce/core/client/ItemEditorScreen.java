/*
 * Client-side editor screen for one item definition, which it holds as a mutable Gson JsonObject
 * draft and shows across four tabbed pages: definition, tooltip, rules and attributes. Widgets
 * write into the draft only when syncDraft() runs, and every action that rebuilds the widgets
 * calls it first. pullToggles() then copies draft values back into the scalar fields that the
 * pickers and switches display. Rule arrays and lore lines each keep a selected index plus an
 * identity-based set of checked rows. Support data (settings, stat sets and tooltip layouts) comes
 * from local indexes, or arrives as asynchronous server replies through
 * receiveServerJsonLoadResult.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.pelrevel.dce.core.DochiGameEditorNetwork;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.DochiRpgMakerClientApi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.GuiMakerOpenRequest;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.item.DrmItemStackFactory;
import net.pelrevel.dce.core.item.ItemDefinition;
import net.pelrevel.dce.core.item.ItemDefinitionIndex;
import net.pelrevel.dce.core.item.ItemEditorSettings;
import net.pelrevel.dce.core.item.ItemEditorSettingsIndex;
import net.pelrevel.dce.core.item.ItemSetDefinition;
import net.pelrevel.dce.core.item.TooltipTemplateDefinitionIndex;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.stat.StatSetDefinition;
import net.pelrevel.dce.core.stat.StatSetIndex;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

final class ItemEditorScreen extends DatabaseJsonEditorScreen {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Allowed operation values for attribute modifiers and scaling rules; pullToggles() replaces
     * any other stored value with "add".
     */
    private static final List<String> OPERATIONS = List.of("add", "multiply_base", "multiply_total");
    /**
     * Allowed equipment slots; pullToggles() replaces an unknown or missing slot with "any".
     */
    private static final List<String> SLOTS = List.of("any", "mainhand", "offhand", "head", "chest", "legs", "feet");
    /**
     * Geometry of the preview slot in the left panel. The 72px slot texture and the 60px item are
     * centred inside the 80px square that starts at (38, 142).
     */
    private static final int TEMPLATE_SLOT_X = 38;
    private static final int TEMPLATE_SLOT_Y = 142;
    private static final int TEMPLATE_SLOT_SIZE = 80;
    private static final int TEMPLATE_SLOT_TEXTURE_SIZE = 72;
    private static final int TEMPLATE_ITEM_SIZE = 60;
    /**
     * Request id of the in-flight give-test action, or -1 when none is pending. The give button
     * stays inactive while this is non-negative.
     */
    private long pendingGive = -1L;
    /**
     * Item id sent with the pending give-test request, used to match the acknowledgement in
     * receiveTestItemResult.
     */
    private String pendingGiveId = "";
    /**
     * True only while previewDefinition() runs syncDraft() on a throwaway copy, so that lore
     * styles are not flushed from the live field into the copy.
     */
    private boolean previewing;
    private Button giveButton;
    /**
     * Handler of the currently open stat picker, kept so a late stat index reply can refresh that
     * picker in place. It is cleared by choiceClosed().
     */
    private Consumer<String> statChoiceHandler;
    /**
     * Handler of the open tooltip template picker, reused by refreshTooltipChoices() when the
     * server's layout index arrives.
     */
    private Consumer<String> tooltipChoiceHandler;
    /**
     * Selected row index per rule array key ("requirements", "statBonuses", "attributeModifiers",
     * "scaling"). selectedRule() clamps it and writes it back.
     */
    private final Map<String, Integer> selectedRules = new HashMap<>();
    /**
     * One label list per rule key, created on first use by ruleTools() and reused on later
     * rebuilds.
     */
    private final Map<String, EditorLabelList> ruleLists = new LinkedHashMap<>();
    /**
     * Checked rows per rule key, held as identity sets created by ruleChecks().
     */
    private final Map<String, Set<JsonElement>> checkedRules = new HashMap<>();
    /**
     * Rule list areas laid out by the current build. They are refilled on every
     * buildContentWidgets() call and their row cells are refreshed each frame.
     */
    private final List<RuleSection> ruleSections = new ArrayList<>();
    /**
     * Active tab: 0 definition, 1 tooltip, 2 rules, any other value attributes.
     */
    private int itemPage;
    /**
     * Lore list bounds, set while building the tooltip page and read by rendering, drag
     * auto-scroll and the drop test.
     */
    private int loreListX;
    private int loreListY;
    private int loreListWidth;
    private int loreListHeight;
    private final EditorLabelList completeLoreRows = new EditorLabelList();
    private final List<EditorFormStyle.Caption> formCaptions = new ArrayList<>();
    /**
     * The item definition being edited. Widgets read from it at build time and write back into it
     * in syncDraft().
     */
    private JsonObject draft = ItemDefinition.defaults().root();
    private boolean enabled = true;
    private boolean unbreakable;
    private String carrier = "weapon";
    private String category = "generic";
    private String rarity = "common";
    private String statSet = "";
    private String itemSetId = "";
    private String tooltipTemplateId = "";
    private boolean showStats = true;
    private String modifierOperation = "add";
    private String modifierSlot = "mainhand";
    private String scalingOperation = "add";
    private String scalingSlot = "mainhand";
    /**
     * Which stat field the open stat picker edits ("requirement", "bonus", "scaling"), or blank
     * when no stat picker is open.
     */
    private String statPickerTarget = "";
    /**
     * Entries shown in the stat picker: a not-selected entry, the current value when it is not
     * blank, then the stats of the chosen stat set.
     */
    private final List<DatabaseJsonEditorScreen.ChoiceEntry> availableStats = new ArrayList<>();
    private final List<JsonObject> availableStatSets = new ArrayList<>();
    private final List<JsonObject> availableTooltipLayouts = new ArrayList<>();
    private boolean tooltipPickerOpen;
    private ItemEditorSettings editorSettings = ItemEditorSettings.defaults();
    /**
     * Index of the lore line being edited. It is clamped whenever lore is read, because deletions
     * can leave it out of range.
     */
    private int selectedLore;
    /**
     * Index of the lore row pressed for a possible drag, or -1 when no press is active.
     * loreDragTarget is the row the drop would land on.
     */
    private int loreDragFrom = -1;
    private int loreDragTarget = -1;
    /**
     * Pointer position at the press, used to decide when movement counts as a drag.
     */
    private double loreDragX;
    private double loreDragY;
    /**
     * Latest pointer position during a drag, where the ghost row is drawn.
     */
    private double lorePointerX;
    private double lorePointerY;
    private boolean loreDragging;
    /**
     * Checked lore lines, compared by identity so that two lines with equal JSON can still be
     * checked separately.
     */
    private final Set<JsonElement> checkedLore = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Hit-test rectangles of the visible lore rows, refilled by the layout callback in
     * renderLoreRows().
     */
    private final List<LoreRow> loreRows = new ArrayList<>();
    /**
     * Styled text field for the selected lore line. It is null when the tooltip page or its text
     * box is not built.
     */
    private EditorStyledMultilineField loreField;

    /**
     * Gives the default draft a fresh id. It then loads support data before pullToggles(), so the
     * field values come from the new draft.
     */
    ItemEditorScreen(int entityId, DialogueDocument document) {
        super(entityId, document, "dochi.item_editor.title");
        draft.addProperty("id", ItemEditorDraftSupport.newId("", "item"));
        refreshSupportData();
        pullToggles();
    }

    @Override protected String jsonKind() { return "item_definition"; }
    @Override protected String titleText() { return tr("dochi.item_editor.title"); }
    /**
     * Shows the saved or unsaved state, followed by " · path" when the draft came from a file.
     */
    @Override protected String subtitleText() { return tr(draftIsSaved() ? "dochi.item_editor.saved" : "dochi.item_editor.unsaved") + (loadedPath.isBlank() ? "" : " · " + loadedPath); }
    /**
     * Returns the screen to a fresh default item with a new id. It also drops pending give and
     * item set requests so late replies are ignored.
     */
    @Override protected void resetDraft() {
        checkedLore.clear();
        pendingGive = -1L;
        pendingSetRequest = -1L;
        draft = ItemDefinition.defaults().root();
        draft.addProperty("id", ItemEditorDraftSupport.newId("", "item"));
        selectedRules.clear();
        checkedRules.clear();
        pullToggles();
    }

    /**
     * Copies every form value into the draft. Numeric fields are parsed and clamped, and the
     * selected lore line and the selected row of each rule array are rewritten. Text that does not
     * parse falls back to the given default: for example "abc" in the stack box gives 1, and "99"
     * is clamped to 64.
     */
    @Override protected void syncDraft() {
        // Flush pending lore styles before reading the form fields.
        if (!previewing && loreField != null) loreField.flushStyles();
        String displayName = field("displayName", StatSetDefinition.string(draft, "displayName", "Item"));
        draft.addProperty("displayName", displayName);
        draft.addProperty("category", category);
        // The carrier follows the category through the editor settings, with the current carrier
        // as fallback, so a category change also updates the stored behaviour.
        carrier = editorSettings.carrierFor(category, carrier);
        draft.addProperty("carrier", carrier);
        draft.addProperty("statSet", statSet);
        draft.addProperty("setId", itemSetId);
        // The failure penalty is a percentage: text that does not parse gives 100, and valid input
        // is held to 0..100, so "150" becomes 100.
        draft.addProperty("requirementFailurePenaltyPercent", clamp(integer(field("requirementFailurePenaltyPercent", Integer.toString(StatSetDefinition.integer(draft, "requirementFailurePenaltyPercent", 100))), 100), 0, 100));
        draft.addProperty("enabled", enabled);
        draft.addProperty("maxStackSize", clamp(integer(field("maxStack", Integer.toString(StatSetDefinition.integer(draft, "maxStackSize", 1))), 1), 1, 64));
        draft.addProperty("rarity", rarity);
        JsonArray lore = array(draft, "lore");
        // Only the selected lore line takes the text box value, and only when some line exists.
        if (lore.size() > 0) {
            selectedLore = clamp(selectedLore, 0, lore.size() - 1);
            // A non-object entry, such as a plain string line, is replaced by a new object that
            // holds its text.
            JsonObject line = lore.get(selectedLore).isJsonObject() ? lore.get(selectedLore).getAsJsonObject() : new JsonObject();
            String oldLoreText = loreText(lore, selectedLore);
            String nextLoreText = field("loreText", oldLoreText);
            line.addProperty("text", nextLoreText);
            // The translation-key flag is recomputed only when the text actually changed, so an
            // unchanged line keeps its stored flag.
            if (!nextLoreText.equals(oldLoreText)) line.addProperty("translationKey", DochiGameEditorText.looksLikeTranslationKey(field("loreText", "")));
            // The checked set tracks rows by identity. If the selected row was checked, the mark
            // moves to the object that is now stored in the array.
            if (checkedLore.remove(lore.get(selectedLore))) checkedLore.add(line);
            lore.set(selectedLore, line);
        }
        JsonObject tooltip = StatSetDefinition.object(draft, "tooltip");
        tooltip.addProperty("showStats", showStats);
        tooltip.addProperty("templateId", tooltipTemplateId);
        JsonObject durability = StatSetDefinition.object(draft, "durability");
        // Negative durability is raised to 0, so "-5" becomes 0.
        durability.addProperty("max", Math.max(0, integer(field("durability", Integer.toString(StatSetDefinition.integer(durability, "max", 0))), 0)));
        durability.addProperty("unbreakable", unbreakable);
        // These helpers write only the selected row of each rule array, and do nothing when that
        // array is empty.
        syncRequirement();
        syncBonus();
        syncModifier();
        syncScaling();
    }

    /**
     * Round-trips the draft through ItemDefinition to produce its normalized JSON, and falls back
     * to the raw pretty-printed draft when parsing fails.
     */
    @Override protected String currentJson() {
        ItemDefinition normalized = ItemDefinition.fromJson(GSON.toJson(draft));
        return normalized == null ? GSON.toJson(draft) : normalized.toJson();
    }
    /**
     * Builds the file name from the item id passed through sanitizeFile, with "item" as fallback.
     */
    @Override protected String suggestedFileName() { return sanitizeFile(StatSetDefinition.string(draft, "id", "item"), "item"); }
    /**
     * Replaces the draft with a parsed definition and resets the selection and pending requests.
     * Invalid JSON only sets an error status and keeps the current draft.
     */
    @Override protected void applyLoadedJson(String path, String json) {
        ItemDefinition loaded = ItemDefinition.fromJson(json);
        if (loaded == null) { status = tr("dochi.database_editor.status.invalid_json"); return; }
        draft = loaded.root();
        pendingGive = -1L;
        pendingSetRequest = -1L;
        selectedRules.clear();
        checkedRules.clear();
        selectedLore = 0;
        pullToggles();
    }
    @Override protected boolean guardedDocument() { return true; }
    @Override protected boolean validLoadedJson(String json) { return ItemDefinition.fromJson(json) != null; }
    /**
     * Each numeric box must hold a value in its range before the user can leave the draft: stack
     * 1..64, penalty 0..100, and non-negative durability and minimum.
     */
    @Override protected boolean canNavigateDraft() {
        return validateInteger("maxStack", 1, 64) && validateInteger("durability", 0, Integer.MAX_VALUE)
                && validateInteger("requirementMinimum", 0, Integer.MAX_VALUE)
                && validateInteger("requirementFailurePenaltyPercent", 0, 100)
                && validateInteger("bonusAmount", Integer.MIN_VALUE, Integer.MAX_VALUE)
                && validateDecimal("modifierAmount") && validateDecimal("scalingPerPoint");
    }
    /**
     * Besides the numeric checks, every object row needs the key its rule kind uses. Requirements
     * and bonuses need "stat", modifiers need "attribute", and scaling rows need both. Within
     * requirements, and within bonuses, each stat id may appear only once.
     */
    @Override protected boolean canSaveDraft() {
        if (!canNavigateDraft()) return false;
        for (String key : List.of("requirements", "statBonuses", "attributeModifiers", "scaling")) {
            for (JsonElement element : array(draft, key)) {
                if (!element.isJsonObject()) continue;
                JsonObject row = element.getAsJsonObject();
                // Scaling sets both flags, so a scaling row with a stat but no attribute fails.
                boolean stat = key.equals("requirements") || key.equals("statBonuses") || key.equals("scaling");
                boolean attribute = key.equals("attributeModifiers") || key.equals("scaling");
                if (stat && StatSetDefinition.string(row, "stat", "").isBlank()
                        || attribute && StatSetDefinition.string(row, "attribute", "").isBlank()) {
                    statusError = true;
                    status = tr("dochi.item_editor.validation.rule");
                    return false;
                }
            }
        }
        // Example: two requirement rows that both name the same stat fail here with the duplicate
        // message, even when their minimums differ.
        for (String key : List.of("requirements", "statBonuses")) {
            HashSet<String> seen = new HashSet<>();
            for (JsonElement element : array(draft, key)) {
                if (!seen.add(StatSetDefinition.string(element.getAsJsonObject(), "stat", ""))) {
                    statusError = true;
                    status = tr("dochi.item_editor.validation.duplicate");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Handles the acknowledgement of a give-test request. Every identifying value has to match the
     * pending request, or the message is dropped.
     */
    void receiveTestItemResult(long requestId, int actor, String editorId, String actionId,
                               String targetId, boolean success, String message) {
        if (requestId != pendingGive || actor != entityId || !"item_editor".equals(editorId)
                || !"give_test".equals(actionId) || !pendingGiveId.equals(targetId)) return;
        // The pending state is cleared as soon as the request matches, which re-enables the button
        // on the next frame.
        pendingGive = -1L;
        // Ignore results for an item id other than the current draft's.
        if (!pendingGiveId.equals(StatSetDefinition.string(draft, "id", ""))) return;
        statusError = !success;
        status = success ? tr("dochi.item_editor.status.test_given")
                : tr("dochi.item_editor.test_failed") + " " + clean(message);
    }

    /**
     * Runs when any picker closes. Clearing the handlers stops later server replies from updating
     * a picker that is gone.
     */
    @Override protected void choiceClosed() {
        statPickerTarget = "";
        tooltipPickerOpen = false;
        statChoiceHandler = null;
        tooltipChoiceHandler = null;
    }

    /**
     * With a server-authoritative pipeline the client index is not reloaded here; otherwise the
     * local item index reloads so it holds the saved file.
     */
    @Override protected void afterSuccessfulSave() {
        if (!jsonPipeline.serverAuthoritative()) ItemDefinitionIndex.reload();
    }

    /**
     * Adds three top-bar buttons in a row at startX, startX + 32 and startX + 140: item template
     * search, give test and global settings.
     */
    @Override protected void addTopbarActions(int startX) {
        addButton(startX, 16, 24, EditorControlStyle.findLabel(tr("dochi.item_editor.item_list")),
                b -> openItemTemplatePicker());
        // Give test syncs first and requires a saved draft, then sends an acknowledged editor
        // action carrying the item id and records the returned request id for matching.
        giveButton = addButton(startX + 32, 16, 100, tr("dochi.item_editor.give_test"), b -> {
            syncDraft();
            if (!draftIsSaved()) { status = tr("dochi.item_editor.save_before_test"); return; }
            JsonObject payload = new JsonObject();
            payload.addProperty("id", StatSetDefinition.string(draft, "id", ""));
            pendingGiveId = StatSetDefinition.string(draft, "id", "");
            pendingGive = DochiGameEditorNetwork.editorActionAcknowledged(
                    "item_editor", entityId, "give_test", pendingGiveId, GSON.toJson(payload));
            statusError = false;
            status = tr("dochi.item_editor.give_pending");
        });
        // Syncs the draft before opening the settings screen, which receives this screen as well.
        addButton(startX + 140, 16, 112, tr("dochi.item_editor.global_settings"), b -> {
            syncDraft();
            EditorGuiScaleGuard.openEditorScreen(new ItemEditorSettingsScreen(entityId, document, this));
        });
    }

    /**
     * Rebuilds every widget for the active page from the draft. Page state that cannot be
     * recovered from widgets (captions, lore rows, rule sections and the lore field) is reset
     * first, and pullToggles() refreshes the values the widgets show.
     */
    @Override protected void buildContentWidgets() {
        loreField = null;
        pullToggles();
        formCaptions.clear();
        loreRows.clear();
        ruleSections.clear();
        String[] keys = {"dochi.item_editor.definition","dochi.item_editor.tooltip","dochi.item_editor.rules","dochi.item_editor.attributes"};
        int tx = 248;
        // Tab buttons start at x 248 and each is its label width plus 18 wide, with a 6px gap.
        // Switching tabs syncs the current page first so its edits are kept.
        for (int i = 0; i < keys.length; i++) {
            int page = i; String label = tr(keys[i]); int w = font.width(label) + 18;
            addPage(tx, 108, w, label, itemPage == i, b -> { syncDraft(); itemPage = page; init(); }); tx += w + 6;
        }
        // Form width leaves 280px for the preview column and margins; for example an editor 880px
        // wide gives a 600px form.
        int width = editorWidth() - 280;
        EditorFormStyle.Form form = new EditorFormStyle.Form(font, 248, 146, width, formCaptions);
        if (itemPage == 0) {
            form.section(tr("dochi.item_editor.definition"));
            EditorFormStyle.Rect enabledRow = form.row(tr("dochi.item_editor.enable_definition"), 40);
            // Each switch syncs first, flips its field, writes the draft and rebuilds, so the
            // other form values survive the rebuild.
            addSwitch(enabledRow.x(), enabledRow.y(), 40, "", enabled, b -> { syncDraft(); enabled = !enabled; draft.addProperty("enabled", enabled); init(); });
            itemBox(form, "displayName", tr("dochi.common.name"), StatSetDefinition.string(draft, "displayName", "Item"), 280, 128);
            itemChoice(form, tr("dochi.item_editor.category"), settingName(editorSettings.categories(), category), b -> openCategoryPicker());
            itemChoice(form, tr("dochi.item_editor.rarity"), settingName(editorSettings.rarities(), rarity), b -> openRarityPicker());
            itemBox(form, "maxStack", tr("dochi.editor.form.item.stack"), Integer.toString(StatSetDefinition.integer(draft, "maxStackSize", 1)), 72, 3);
            itemBox(form, "durability", tr("dochi.editor.form.item.durability"), Integer.toString(StatSetDefinition.integer(StatSetDefinition.object(draft, "durability"), "max", 0)), 72, 11);
            EditorFormStyle.Rect row = form.row(tr("dochi.item_editor.unbreakable"), 40);
            addSwitch(row.x(), row.y(), 40, "", unbreakable, b -> { syncDraft(); unbreakable = !unbreakable; StatSetDefinition.object(draft, "durability").addProperty("unbreakable", unbreakable); init(); });
        } else if (itemPage == 1) {
            form.section(tr("dochi.item_editor.tooltip"));
            itemChoice(form, tr("dochi.item_editor.tooltip_template"), tooltipTemplateId.isBlank()
                    ? tr("dochi.common.not_selected") : tooltipTemplateId, b -> openTooltipTemplatePicker());
            int manageY = form.y;
            addButton(form.x, manageY, font.width(tr("dochi.item_editor.unlink_tooltip")) + 18,
                    tr("dochi.item_editor.unlink_tooltip"), b -> {
                // Unlinking clears the template id both in the field and in the draft's tooltip
                // object.
                syncDraft(); tooltipTemplateId = ""; StatSetDefinition.object(draft, "tooltip")
                        .addProperty("templateId", ""); init();
            });
            addButton(form.x + font.width(tr("dochi.item_editor.unlink_tooltip")) + 26, manageY,
                    font.width(tr("dochi.item_editor.open_tooltip_maker")) + 18,
                    tr("dochi.item_editor.open_tooltip_maker"),
                    b -> { syncDraft(); DochiRpgMakerClientApi.openTooltipMaker(new GuiMakerOpenRequest(
                            entityId, document, "tooltip", tooltipSourcePath(tooltipTemplateId), this)); });
            form.y += 28;
            EditorFormStyle.Rect row = form.row(tr("dochi.item_editor.show_stats"), 40);
            addSwitch(row.x(), row.y(), 40, "", showStats, b -> { syncDraft(); showStats = !showStats; StatSetDefinition.object(draft, "tooltip").addProperty("showStats", showStats); init(); });
            JsonArray lore = array(draft, "lore");
            // Drops checks whose lore object is no longer in the array, compared by identity, for
            // example after a load or a deletion.
            checkedLore.removeIf(target -> lore.asList().stream().noneMatch(value -> value == target));
            boolean allLore = lore.size() > 0 && lore.asList().stream().allMatch(checkedLore::contains);
            int x = form.x + 30; int y = form.y;
            // The select-all box toggles between all lines checked and none. It shows checked only
            // when lore is non-empty and every line is checked.
            addSelectionCheckbox(form.x, y, allLore, b -> { syncDraft(); if (allLore) checkedLore.clear(); else lore.forEach(checkedLore::add); init(); });
            String[] labels = {tr("dochi.common.add"), tr("dochi.common.delete"),
                    tr("dochi.item_editor.move_up"), tr("dochi.item_editor.move_down")};
            for (int i = 0; i < labels.length; i++) {
                int action = i;
                int w = font.width(labels[i]) + 18;
                // Button order decides the action: 0 add, 1 delete checked, 2 move up, 3 move
                // down.
                Button control = addButton(x, y, w, labels[i], b -> { if (action == 0) addLore(); else if (action == 1) removeLore(); else moveLore(action == 2 ? -1 : 1); });
                // Delete works on checked lines only, so it is disabled while none are checked.
                if (action == 1) control.active = !checkedLore.isEmpty();
                x += w + 8;
            }
            form.y += 28;
            // The lore list is at most 520px wide and 116px tall, with 10px of spacing before the
            // text box that follows.
            loreListX = form.x; loreListY = form.y; loreListWidth = Math.min(520, form.width);
            loreListHeight = 116;
            form.y += 126;
            // The text box is created only when a line exists, which is why createMultilineField
            // can read the selected lore entry without a bounds check.
            if (lore.size() > 0) {
                selectedLore = clamp(selectedLore, 0, lore.size() - 1);
                form.note(tr("dochi.item_editor.selected_tooltip_line"));
                addMultilineBox("loreText", form.x, form.y, Math.min(520, form.width),
                        48, loreText(lore, selectedLore), 512);
                form.y += 56;
            }
        } else if (itemPage == 2) {
            form.section(tr("dochi.item_editor.rules"));
            itemChoice(form, tr("dochi.item_editor.stat_set"), statSet.isBlank() ? tr("dochi.common.not_selected") : statSet, b -> openStatSetPicker());
            itemChoice(form, tr("dochi.item_editor.item_set"), itemSetId.isBlank()
                    ? tr("dochi.common.not_selected") : itemSetId, b -> openItemSetPicker());
            int by = form.y;
            addButton(form.x, by, font.width(tr("dochi.item_editor.unlink_item_set")) + 18,
                    tr("dochi.item_editor.unlink_item_set"), b -> {
                syncDraft(); itemSetId = ""; draft.addProperty("setId", ""); init();
            });
            addButton(form.x + font.width(tr("dochi.item_editor.unlink_item_set")) + 26, by,
                    font.width(tr("dochi.item_editor.open_item_set")) + 18,
                    tr("dochi.item_editor.open_item_set"),
                    b -> { syncDraft(); EditorGuiScaleGuard.openEditorScreen(
                            new ItemSetEditorScreen(entityId, document, this)); });
            form.y += 34;
            // Splits the page into two columns with a 24px gutter; for example a 600px form gives
            // 288px columns, the second starting at x 560.
            int half = (width - 24) / 2;
            EditorFormStyle.Form requirement = new EditorFormStyle.Form(font, form.x, form.y, half, formCaptions);
            requirement.section(tr("dochi.item_editor.requirement_stat")); ruleTools(requirement, "requirements");
            JsonObject rule = selectedRule("requirements");
            itemChoice(requirement, tr("dochi.common.stat"),
                    StatSetDefinition.string(rule, "stat", tr("dochi.common.not_selected")),
                    b -> openStatPicker("requirement"));
            itemBox(requirement, "requirementMinimum", tr("dochi.item_editor.minimum"), Integer.toString(StatSetDefinition.integer(rule, "minimum", 0)), 72, 8);
            // The failure penalty is stored on the item itself, not on the selected requirement
            // row, even though it sits in the requirement column.
            itemBox(requirement, "requirementFailurePenaltyPercent", tr("dochi.item_editor.requirement_failure_penalty"), Integer.toString(StatSetDefinition.integer(draft, "requirementFailurePenaltyPercent", 100)), 72, 3);
            EditorFormStyle.Form bonus = new EditorFormStyle.Form(font, form.x + half + 24, form.y, half, formCaptions);
            bonus.section(tr("dochi.item_editor.stat_bonus")); ruleTools(bonus, "statBonuses");
            JsonObject value = selectedRule("statBonuses");
            itemChoice(bonus, tr("dochi.common.stat"),
                    StatSetDefinition.string(value, "stat", tr("dochi.common.not_selected")),
                    b -> openStatPicker("bonus"));
            itemBox(bonus, "bonusAmount", tr("dochi.common.amount"), Integer.toString(StatSetDefinition.integer(value, "amount", 0)), 72, 8);
            bonus.note(tr("dochi.item_editor.requirement_note"));
        } else {
            // The attributes page discards the page-wide form and builds two half-width columns
            // starting at the top of the form area.
            int half = (width - 24) / 2;
            form = new EditorFormStyle.Form(font, 248, 146, half, formCaptions);
            form.section(tr("dochi.item_editor.attributes")); ruleTools(form, "attributeModifiers");
            JsonObject value = selectedRule("attributeModifiers");
            itemChoice(form, tr("dochi.common.attribute"), attributeValue(value), b -> openAttributePicker("modifier"));
            itemBox(form, "modifierAmount", tr("dochi.common.amount"), Double.toString(StatSetDefinition.decimal(value, "amount", 0.0)), 80, 16);
            itemChoice(form, tr("dochi.common.operation"), enumName("operation", modifierOperation), b -> chooseOperation(false));
            itemChoice(form, tr("dochi.common.slot"), enumName("slot", modifierSlot), b -> chooseSlot(false));
            form = new EditorFormStyle.Form(font, 248 + half + 24, 146, half, formCaptions);
            form.section(tr("dochi.item_editor.scaling")); ruleTools(form, "scaling");
            value = selectedRule("scaling");
            itemChoice(form, tr("dochi.common.stat"),
                    StatSetDefinition.string(value, "stat", tr("dochi.common.not_selected")),
                    b -> openStatPicker("scaling"));
            itemChoice(form, tr("dochi.common.attribute"), attributeValue(value),
                    b -> openAttributePicker("scaling"));
            itemBox(form, "scalingPerPoint", tr("dochi.item_editor.per_point"), Double.toString(StatSetDefinition.decimal(value, "perPoint", 0.0)), 80, 16);
            itemChoice(form, tr("dochi.common.operation"), enumName("operation", scalingOperation), b -> chooseOperation(true));
            itemChoice(form, tr("dochi.common.slot"), enumName("slot", scalingSlot), b -> chooseSlot(true));
        }
    }

    /**
     * Draws the two panels, the form captions and the rule lists, then the lore list and drag
     * feedback on the tooltip page, and finally the preview slot, item and wrapped labels.
     */
    @Override protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int height = editorHeight() - 122;
        drawPanel(graphics, 24, 98, 208, height);
        drawPanel(graphics, 240, 98, editorWidth() - 264, height);
        DrmUiSkinRenderer.drawClientColumnDivider(graphics, 236, 98, height, -11181710);
        completeFormCaptions(graphics, formCaptions);
        renderRuleLists(graphics, mouseX, mouseY);
        // Button state is recomputed every frame, so it re-enables once the give result arrives or
        // after the draft is saved.
        if (giveButton != null) giveButton.active = pendingGive < 0L && draftIsSaved();
        if (itemPage == 1) {
            renderLoreRows(graphics);
            // During a lore drag, draws a marker at the target row and a ghost copy of the dragged
            // line's text that follows the pointer.
            if (loreDragging && loreDragTarget >= 0) {
                LabelFlowLayout.Cell target = completeLoreRows.rowBounds(loreDragTarget);
                EditorListDragUi.drawInsertionMarker(graphics, target.x(), target.y(), target.width());
                EditorListDragUi.drawGhost(graphics, lorePointerX, lorePointerY, 12.0, 8.0,
                        Math.min(loreListWidth, 320), 24, editorWidth(), editorHeight(),
                        rect -> EditorLabelUi.drawControl(graphics, font,
                        DochiGameEditorText.literal(
                        loreText(array(draft, "lore"), loreDragFrom)),
                        rect.x(), rect.y(), rect.width(), rect.height(), 6, false,
                        -5767312, false));
            }
        }
        drawTextWithinWidth(graphics, tr("dochi.item_editor.preview"), 38, 118, 180, DrmUiTextColors.secondary(), false);
        // Center the 72px slot texture and the 60px item inside the 80px template slot.
        String templateItem = StatSetDefinition.string(draft, "templateItem", "");
        // (80 - 72) / 2 = 4, so the slot texture is drawn at (42, 146).
        int slotTextureX = TEMPLATE_SLOT_X + (TEMPLATE_SLOT_SIZE - TEMPLATE_SLOT_TEXTURE_SIZE) / 2;
        int slotTextureY = TEMPLATE_SLOT_Y + (TEMPLATE_SLOT_SIZE - TEMPLATE_SLOT_TEXTURE_SIZE) / 2;
        // When the skin has no slot texture to draw, a plain filled square with an outline is
        // drawn instead.
        if (!DrmUiSkinRenderer.drawClientScaledItemSlot(graphics, slotTextureX, slotTextureY,
                TEMPLATE_SLOT_TEXTURE_SIZE, TEMPLATE_SLOT_TEXTURE_SIZE)) {
            graphics.fill(slotTextureX, slotTextureY,
                    slotTextureX + TEMPLATE_SLOT_TEXTURE_SIZE, slotTextureY + TEMPLATE_SLOT_TEXTURE_SIZE, -15591133);
            graphics.renderOutline(slotTextureX, slotTextureY, TEMPLATE_SLOT_TEXTURE_SIZE, TEMPLATE_SLOT_TEXTURE_SIZE, -12959926);
        }
        // The preview stack is built from a synced copy of the draft.
        ItemStack preview = DrmItemStackFactory.preview(previewDefinition());
        if (!preview.isEmpty()) {
            // (80 - 60) / 2 = 10, so the item is drawn at (48, 152).
            int itemX = TEMPLATE_SLOT_X + (TEMPLATE_SLOT_SIZE - TEMPLATE_ITEM_SIZE) / 2;
            int itemY = TEMPLATE_SLOT_Y + (TEMPLATE_SLOT_SIZE - TEMPLATE_ITEM_SIZE) / 2;
            ItemRenderUtil.renderScaled(graphics, preview, itemX, itemY, TEMPLATE_ITEM_SIZE);
        }
        String templateLabel = templateItem.isBlank() ? tr("dochi.common.not_selected") : templateItem;
        // Text starts 16px below the slot, at y 238, and wraps to 180px with 11px per line.
        int ty = TEMPLATE_SLOT_Y + TEMPLATE_SLOT_SIZE + 16;
        for (String line : EditorFormStyle.wrap(font,
                tr("dochi.item_editor.template_source") + ": " + templateLabel, 180)) {
            drawTextWithinWidth(graphics, line, TEMPLATE_SLOT_X, ty, completeTextWidth(TEMPLATE_SLOT_X), DrmUiTextColors.secondary(), false);
            ty += 11;
        }
        ty += 16;
        for (String line : EditorFormStyle.wrap(font, StatSetDefinition.string(draft, "displayName", ""), 180)) {
            drawTextWithinWidth(graphics, line, TEMPLATE_SLOT_X, ty, completeTextWidth(TEMPLATE_SLOT_X), DrmUiTextColors.primary(), false);
            ty += 11;
        }
    }

    /**
     * Shows the preview item's own tooltip while the pointer is over the 80px slot square.
     */
    @Override protected void renderContentForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!inside(mouseX, mouseY, TEMPLATE_SLOT_X, TEMPLATE_SLOT_Y,
                TEMPLATE_SLOT_SIZE, TEMPLATE_SLOT_SIZE)) return;
        ItemStack preview = DrmItemStackFactory.preview(previewDefinition());
        if (!preview.isEmpty()) graphics.renderTooltip(font, preview, mouseX, mouseY);
    }

    private void label(GuiGraphics graphics, String text, int x, int y) {
        drawTextWithinWidth(graphics, text, x, y, completeTextWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
    }

    /**
     * Right-click on the lore text opens its style popup. Left-click on the preview slot opens the
     * item template picker, and on a list row it toggles or selects that row. Any other button is
     * ignored.
     */
    @Override protected boolean handleContentClick(double mouseX, double mouseY, int button) {
        if (button == 1 && loreField != null && fieldAllows("loreText", mouseX, mouseY)) {
            return loreField.openStyle(mouseX, mouseY, editorWidth(), editorHeight());
        }
        if (button != 0) return false;
        if (inside(mouseX, mouseY, TEMPLATE_SLOT_X, TEMPLATE_SLOT_Y,
                TEMPLATE_SLOT_SIZE, TEMPLATE_SLOT_SIZE)) {
            openItemTemplatePicker();
            return true;
        }
        for (RuleSection section : ruleSections) {
            for (LabelFlowLayout.Cell cell : section.rows) {
                // A row counts only when the pointer is inside its cell, inside the list bounds
                // and allowed by the label hit test, so rows scrolled out of view are not hit.
                if (labelAllows("item.rule." + section.key, mouseX, mouseY)
                        && section.list.contains(mouseX, mouseY) && cell.contains(mouseX, mouseY)) {
                    syncDraft(); JsonArray values = array(draft, section.key);
                    // The left 28px of a row is its checkbox and toggles the check on that exact
                    // JSON element; the rest of the row selects it.
                    if (mouseX < cell.x() + 28) { Set<JsonElement> checked = ruleChecks(section.key); JsonElement value = values.get(cell.index()); if (!checked.add(value)) checked.remove(value); }
                    else selectedRules.put(section.key, cell.index());
                    // The selected rule changed, so the operation and slot fields are re-read
                    // before the rebuild.
                    pullToggles(); init(); return true;
                }
            }
        }
        for (LoreRow row : loreRows) {
            if (labelAllows("item.lore", mouseX, mouseY) && completeLoreRows.contains(mouseX, mouseY)
                    && row.contains(mouseX, mouseY)) {
                syncDraft();
                // The checkbox strip toggles the check. Elsewhere the press selects the line and
                // arms a drag that starts only once the pointer moves far enough.
                if (mouseX < row.x + 28) {
                    JsonElement value = array(draft, "lore").get(row.index);
                    if (!checkedLore.add(value)) checkedLore.remove(value);
                    init();
                } else {
                    selectedLore = row.index; loreDragFrom = row.index; loreDragTarget = row.index;
                    loreDragX = mouseX; loreDragY = mouseY; loreDragging = false; init();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Handles dragging on the tooltip page after a lore row press. The gesture becomes a drag once
     * EditorListDragUi.activated reports enough movement from the press point, and after that it
     * stays a drag.
     */
    @Override protected boolean handleContentDrag(double x, double y, int button, double dx, double dy) {
        if (button != 0 || itemPage != 1 || loreDragFrom < 0) return false;
        loreDragging |= EditorListDragUi.activated(loreDragX, loreDragY, x, y);
        lorePointerX = x; lorePointerY = y;
        if (loreDragging) {
            // Within 8px of the top or bottom edge the list is wheeled by +1.0 near the top and
            // -1.0 near the bottom, so it scrolls while dragging.
            if (y < loreListY + 8) completeLoreRows.wheel(x, loreListY + 1, 1.0D);
            else if (y > loreListY + loreListHeight - 8)
                completeLoreRows.wheel(x, loreListY + loreListHeight - 1, -1.0D);
            // The target is updated only over a row, so over a gap between rows the last target is
            // kept.
            int target = completeLoreRows.at(x, y); if (target >= 0) loreDragTarget = target;
        }
        return true;
    }

    /**
     * Ends a lore press. A drop on a different row inside the list moves the dragged line there;
     * in every case the drag state is reset and the screen rebuilt.
     */
    @Override protected boolean handleContentRelease(double x, double y, int button) {
        if (button != 0 || loreDragFrom < 0) return false;
        if (loreDragging && completeLoreRows.contains(x, y) && loreDragTarget >= 0
                && loreDragTarget != loreDragFrom) {
            syncDraft(); JsonArray lore = array(draft, "lore");
            // Removing first shifts the later indices down, and the insert index is capped at the
            // new size. Example with 5 lines: from 1 to 3 removes index 1, leaving 4, and inserts
            // at 3; from 3 to 0 inserts at the front.
            JsonElement moved = lore.remove(loreDragFrom);
            lore.asList().add(Math.min(loreDragTarget, lore.size()), moved);
            selectedLore = loreDragTarget;
        }
        loreDragFrom = -1; loreDragging = false; init(); return true;
    }

    @Override protected boolean handleListShortcut(int key, int modifiers) {
        // Copy or paste lore lines while the tooltip page is active.
        if (itemPage == 1 && EditorListClipboard.shortcut(this, key, modifiers)) {
            syncDraft();
            JsonArray lore = array(draft, "lore");
            // C copies the checked lines, or the selected line when none is checked, judging by
            // the arguments; any other accepted shortcut appends the clipboard lines and selects
            // the last one.
            if (key == GLFW.GLFW_KEY_C) {
                EditorListClipboard.copy("item.lore",
                        EditorListClipboard.targets(lore, checkedLore, selectedLore));
            } else {
                EditorListClipboard.append(lore, EditorListClipboard.read("item.lore"), checkedLore);
                selectedLore = Math.max(0, lore.size() - 1); init();
            }
            return true;
        }
        return false;
    }

    /**
     * The lore text box becomes a styled field whose style spans are read from and written to the
     * "styles" array of the selected lore object. Other keys use the default field.
     */
    @Override protected EditorMultilineField createMultilineField(String key, int x, int y,
            int width, int height, String value, int limit) {
        if (!"loreText".equals(key)) return super.createMultilineField(
                key, x, y, width, height, value, limit);
        // The style callbacks capture this line object, so the styles stay bound to it even after
        // the array is reordered.
        JsonObject line = array(draft, "lore").get(selectedLore).getAsJsonObject();
        loreField = new EditorStyledMultilineField(font, x, y, width, height,
                DochiGameEditorText.translatable("dochi.item_editor.selected_tooltip_line"),
                limit, value, () -> array(line, "styles"), styles -> line.add("styles", styles));
        return loreField;
    }

    /**
     * The style popup, while open, is treated as a modal overlay.
     */
    @Override protected boolean contentOverlayOpen() {
        return loreField != null && loreField.styleOpen();
    }

    @Override protected void renderContentOverlay(GuiGraphics graphics, int x, int y, float tick) {
        if (loreField != null) loreField.renderStyle(graphics, x, y);
    }

    /**
     * Clicks are consumed even when no lore field exists, so they do not fall through to the
     * widgets below.
     */
    @Override protected boolean handleContentOverlayClick(double x, double y, int button) {
        if (loreField != null) loreField.clickStyle(x, y, button);
        return true;
    }

    @Override protected boolean handleContentOverlayDrag(double x, double y, int button,
            double dx, double dy) {
        return loreField != null && loreField.dragStyle(x, y, button);
    }

    @Override protected boolean closeContentOverlay() {
        if (loreField != null) loreField.closeStyle();
        return true;
    }

    /**
     * Lists each configured category with the behaviour it maps to as subtitle. Picking one also
     * recomputes the carrier, as syncDraft does.
     */
    private void openCategoryPicker() {
        syncDraft();
        List<DatabaseJsonEditorScreen.ChoiceEntry> entries = new ArrayList<>();
        for (JsonElement value : editorSettings.categories()) {
            if (!value.isJsonObject()) continue;
            JsonObject entry = value.getAsJsonObject(); String id = StatSetDefinition.string(entry, "id", "");
            entries.add(choice(id, StatSetDefinition.string(entry, "name", id),
                    tr("dochi.item_settings.behavior") + ": " + StatSetDefinition.string(entry, "carrier", "generic")));
        }
        openDropdownChoice(tr("dochi.item_editor.select.category"), tr("dochi.item_editor.select.category_help"),
                category, entries, value -> { category = value; carrier = editorSettings.carrierFor(value, carrier); draft.addProperty("category", category); draft.addProperty("carrier", carrier); });
    }
    /**
     * Rarity entries use the rarity's color as subtitle, or #D8DDE8 when none is set.
     */
    private void openRarityPicker() {
        syncDraft(); List<DatabaseJsonEditorScreen.ChoiceEntry> entries = new ArrayList<>();
        for (JsonElement value : editorSettings.rarities()) {
            if (!value.isJsonObject()) continue;
            JsonObject entry = value.getAsJsonObject(); String id = StatSetDefinition.string(entry, "id", "");
            entries.add(choice(id, StatSetDefinition.string(entry, "name", id),
                    StatSetDefinition.string(entry, "color", "#D8DDE8")));
        }
        openDropdownChoice(tr("dochi.item_editor.select.rarity"), tr("dochi.item_editor.definition"),
                rarity, entries, value -> { rarity = value; draft.addProperty("rarity", value); });
    }
    private void openItemTemplatePicker() {
        syncDraft();
        String current = StatSetDefinition.string(draft, "templateItem", "");
        // The picker callback applies the chosen item id and rebuilds so that the preview and form
        // show the new values.
        DochiRpgMakerClientApi.openItemPicker(this, current, pick -> { applyItemTemplate(pick); init(); });
    }
    /**
     * Only the chosen path is recorded and a load is requested. setId changes when the reply
     * arrives, taken from the loaded set's own id rather than from the path.
     */
    private void openItemSetPicker() {
        syncDraft(); openJsonChoice("item_set_definition", tr("dochi.item_editor.select.item_set"),
                tr("dochi.item_editor.select.item_set_help"), itemSetId,
                path -> choice(path, path, path), value -> { pendingSetPath = value;
                    pendingSetRequest = jsonPipeline.requestLoad("item_set_definition", value); });
    }
    /**
     * Request id and path of the item set load in progress; -1 means none, and a reply must match
     * both.
     */
    private long pendingSetRequest = -1L; private String pendingSetPath = "";
    /**
     * Opens the picker right away with the layouts already known; with a server-authoritative
     * pipeline a fresh layout index is also requested and updates the open picker when it arrives.
     */
    private void openTooltipTemplatePicker() {
        syncDraft();
        if (!jsonPipeline.serverAuthoritative()) refreshLocalTooltipLayouts();
        tooltipPickerOpen = true; openTooltipLayoutChoices();
        if (jsonPipeline.serverAuthoritative()) jsonPipeline.requestLoad("tooltip_layout_index", "");
    }
    private void openTooltipLayoutChoices() {
        List<DatabaseJsonEditorScreen.ChoiceEntry> entries = new ArrayList<>();
        entries.add(choice("", tr("dochi.common.not_selected"), ""));
        // A linked id that no known layout matches still gets its own entry, so the current value
        // stays visible and selectable.
        if (!tooltipTemplateId.isBlank() && availableTooltipLayouts.stream().noneMatch(
                value -> tooltipTemplateId.equals(StatSetDefinition.string(value, "id", "")))) {
            entries.add(choice(tooltipTemplateId, tooltipTemplateId, tr("dochi.item_editor.current_value")));
        }
        for (JsonObject layout : availableTooltipLayouts) {
            String id = StatSetDefinition.string(layout, "id", ""); if (id.isBlank()) continue;
            String path = StatSetDefinition.string(layout, "sourcePath", "");
            // Layouts without a source path get the legacy label as subtitle; the others show
            // their path under "gui/".
            String subtitle = path.isBlank() ? tr("dochi.item_editor.tooltip_legacy") : "gui/" + path;
            entries.add(choice(id, StatSetDefinition.string(layout, "displayName", id), subtitle));
        }
        tooltipChoiceHandler = value -> { tooltipTemplateId = clean(value);
            StatSetDefinition.object(draft, "tooltip").addProperty("templateId", tooltipTemplateId); };
        openChoice(tr("dochi.item_editor.select.tooltip_template"),
                tr("dochi.item_editor.select.tooltip_template_help"), tooltipTemplateId,
                entries, tooltipChoiceHandler);
    }
    /**
     * Rebuilds the tooltip entries in place for the open picker. This list has no extra
     * current-value entry, and the raw source path is used as subtitle.
     */
    private void refreshTooltipChoices() {
        List<DatabaseJsonEditorScreen.ChoiceEntry> entries = new ArrayList<>();
        entries.add(choice("", tr("dochi.common.not_selected"), ""));
        for (JsonObject layout : availableTooltipLayouts) {
            String id = StatSetDefinition.string(layout, "id", "");
            if (!id.isBlank()) entries.add(choice(id, StatSetDefinition.string(layout, "displayName", id),
                    StatSetDefinition.string(layout, "sourcePath", "")));
        }
        updateChoiceEntries(tooltipChoiceHandler, entries, tr("dochi.item_editor.select.tooltip_template_help"));
    }
    /**
     * Linear search by id; returns an empty path when no layout matches.
     */
    private String tooltipSourcePath(String id) {
        for (JsonObject layout : availableTooltipLayouts) if (clean(id).equals(StatSetDefinition.string(layout, "id", ""))) return StatSetDefinition.string(layout, "sourcePath", "");
        return "";
    }
    /**
     * Reloads the local tooltip index and copies each summary into an id, displayName and
     * sourcePath object, the same shape the server index uses.
     */
    private void refreshLocalTooltipLayouts() {
        TooltipTemplateDefinitionIndex.reload(); availableTooltipLayouts.clear();
        for (TooltipTemplateDefinitionIndex.Summary summary : TooltipTemplateDefinitionIndex.summaries()) {
            JsonObject value = new JsonObject(); value.addProperty("id", summary.id());
            value.addProperty("displayName", summary.displayName()); value.addProperty("sourcePath", summary.sourcePath());
            availableTooltipLayouts.add(value);
        }
    }
    /**
     * Records the template item and fills defaults from it without overwriting user values: the
     * display name only when blank, and the stack size only while it is at most 1. Example: a
     * template that stacks to 16 on a draft at 1 sets 16.
     */
    private void applyItemTemplate(String itemId) {
        String cleanId = clean(itemId);
        if (cleanId.isBlank()) return;
        draft.addProperty("templateItem", cleanId);
        String displayName = EditorValueProvider.itemDisplayName(cleanId);
        if (!displayName.isBlank() && StatSetDefinition.string(draft, "displayName", "").isBlank())
            draft.addProperty("displayName", displayName);
        ItemStack stack = stackFromItemId(cleanId);
        if (!stack.isEmpty() && StatSetDefinition.integer(draft, "maxStackSize", 1) <= 1)
            draft.addProperty("maxStackSize", clamp(stack.getMaxStackSize(), 1, 64));
        status = tr("dochi.item_editor.status.template_selected") + ": " + cleanId;
    }

    private void openStatSetPicker() {
        syncDraft();
        List<DatabaseJsonEditorScreen.ChoiceEntry> entries = new ArrayList<>();
        entries.add(choice("", tr("dochi.common.not_selected"), ""));
        for (JsonObject set : availableStatSets) {
            String id = StatSetDefinition.string(set, "id", "");
            entries.add(choice(id, StatSetDefinition.string(set, "name", id), id));
        }
        // The draft is written only when the cleaned choice differs from the current stat set.
        openChoice(tr("dochi.item_editor.select.stat_set"),
                tr("dochi.item_editor.select.stat_set_help"), statSet, entries,
                value -> { if (!clean(value).equals(statSet)) { statSet = clean(value); draft.addProperty("statSet", statSet); } });
    }

    private void openStatPicker(String target) { openStatPicker(target, true); }

    /**
     * Builds the stat choices from local data and opens the picker. The target is copied into a
     * local, so the handler still writes to the right rule array after choiceClosed() clears
     * statPickerTarget.
     */
    private void openStatPicker(String target, boolean requestServerIndex) {
        syncDraft();
        statPickerTarget = target == null ? "" : target;
        String requestedTarget = statPickerTarget;
        String current = selectedStatValue(statPickerTarget);
        refreshLocalStatChoices(current);
        statChoiceHandler = value -> applySelectedStat(requestedTarget, value);
        openChoice(tr("dochi.item_editor.select.stat"),
                tr("dochi.item_editor.select.stat_help"), current, new ArrayList<>(availableStats),
                statChoiceHandler);
        // The open picker shows local choices and is updated when the server's stat index arrives.
        if (requestServerIndex && jsonPipeline.serverAuthoritative()) jsonPipeline.requestLoad("stat_index", "");
    }

    private void openAttributePicker(String target) {
        syncDraft();
        // Reads the attribute of the selected row in the scaling array or the modifiers array,
        // depending on the target.
        String current = "scaling".equals(target)
                ? StatSetDefinition.string(selectedRule("scaling"), "attribute", "")
                : StatSetDefinition.string(selectedRule("attributeModifiers"), "attribute", "");
        List<DatabaseJsonEditorScreen.ChoiceEntry> entries = new ArrayList<>();
        entries.add(choice("", tr("dochi.common.not_selected"), ""));
        Arrays.stream(EditorValueProvider.attributeIds())
                .forEach(value -> entries.add(choice(value, EditorValueProvider.attributeDisplayName(value), value)));
        openChoice(tr("dochi.item_editor.select.attribute"),
                tr("dochi.item_editor.select.attribute_help"), current, entries,
                value -> ensureSelectedRule("scaling".equals(target)
                        ? "scaling" : "attributeModifiers")
                        .addProperty("attribute", value));
    }

    /**
     * Entries are ordered not-selected, then the current value when not blank, then the stats of
     * the first stat set whose id equals the chosen stat set.
     */
    private void refreshLocalStatChoices(String current) {
        availableStats.clear();
        availableStats.add(choice("", tr("dochi.common.not_selected"), ""));
        if (!clean(current).isBlank()) availableStats.add(choice(current, current, tr("dochi.item_editor.current_value")));
        for (JsonObject set : availableStatSets) {
            if (statSet.equals(StatSetDefinition.string(set, "id", ""))) { addStatChoices(set); break; }
        }
    }

    /**
     * Adds each stat of a stat set root that has a non-blank id, skipping ids already listed; a
     * stat equal to the current value therefore keeps its current-value subtitle.
     */
    private void addStatChoices(JsonObject root) {
        if (root == null) return;
        JsonElement value = root.get("stats");
        if (value == null || !value.isJsonArray()) return;
        for (JsonElement element : value.getAsJsonArray()) {
            if (!element.isJsonObject()) continue;
            JsonObject stat = element.getAsJsonObject();
            String id = StatSetDefinition.string(stat, "id", "");
            if (!id.isBlank() && availableStats.stream().noneMatch(entry -> entry.value().equals(id))) {
                availableStats.add(choice(id, StatSetDefinition.string(stat, "name", id), id));
            }
        }
    }

    /**
     * Maps a picker target to the stat of the selected row in its array; an unknown target gives
     * an empty string.
     */
    private String selectedStatValue(String target) {
        return switch (target) {
            case "requirement" -> StatSetDefinition.string(selectedRule("requirements"), "stat", "");
            case "bonus" -> StatSetDefinition.string(selectedRule("statBonuses"), "stat", "");
            case "scaling" -> StatSetDefinition.string(selectedRule("scaling"), "stat", "");
            default -> "";
        };
    }

    /**
     * An unknown target maps to a blank key and the choice is ignored.
     */
    private void applySelectedStat(String target, String value) {
        String arrayKey = switch (target) {
            case "requirement" -> "requirements";
            case "bonus" -> "statBonuses";
            case "scaling" -> "scaling";
            default -> "";
        };
        if (arrayKey.isBlank()) return;
        ensureSelectedRule(arrayKey).addProperty("stat", value);
    }

    private String pickerLabel(String key, String value) {
        String selected = clean(value);
        return tr(key) + ": " + (selected.isBlank() ? tr("dochi.common.not_selected") : selected);
    }

    private String attributePickerLabel(String value) {
        String selected = clean(value);
        return tr("dochi.common.attribute") + ": " + (selected.isBlank() ? tr("dochi.common.not_selected") : EditorValueProvider.attributeDisplayName(selected));
    }

    /**
     * Routes asynchronous load replies by kind: item set, editor settings, tooltip layout index
     * and stat index are handled here, and every other kind goes to the superclass.
     */
    @Override
    public void receiveServerJsonLoadResult(long requestId, String kind, String path, boolean success, String json, String message) {
        // An item set reply counts only when it matches both the pending request id and the
        // requested path.
        if ("item_set_definition".equals(kind) && requestId == pendingSetRequest && clean(path).equals(pendingSetPath)) {
            pendingSetRequest = -1L; ItemSetDefinition loaded = success ? ItemSetDefinition.fromJson(json) : null;
            if (loaded == null) { status = tr("dochi.database_editor.status.invalid_json"); return; }
            syncDraft(); itemSetId = loaded.id(); draft.addProperty("setId", itemSetId);
            rebuildKeepingDraft(); return;
        }
        // Settings replies that fail or do not parse are ignored and the current settings are
        // kept.
        if ("item_editor_settings".equals(kind)) { ItemEditorSettings loaded = success ? ItemEditorSettings.fromJson(json) : null; if (loaded != null) { editorSettings = loaded; rebuildKeepingDraft(); } return; }
        if ("tooltip_layout_index".equals(kind)) { receiveTooltipLayoutIndex(success, json); return; }
        if (!"stat_index".equals(kind)) { super.receiveServerJsonLoadResult(requestId, kind, path, success, json, message); return; }
        if (!success) { if (!success) status = tr("dochi.item_editor.status.stat_list_failed"); return; }
        JsonObject index;
        // Any parse failure, or a top level that is not an object, is treated as a failed stat
        // list.
        try { JsonElement parsed = JsonParser.parseString(json); index = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null; }
        catch (RuntimeException ignored) { index = null; }
        if (index == null) { status = tr("dochi.item_editor.status.stat_list_failed"); return; }
        availableStatSets.clear(); JsonElement sets = index.get("sets");
        // Copies each stat set object from "sets" into the local list and skips non-object
        // entries.
        if (sets != null && sets.isJsonArray()) for (JsonElement value : sets.getAsJsonArray()) if (value.isJsonObject()) availableStatSets.add(value.getAsJsonObject().deepCopy());
        // With no stat picker open the form is only rebuilt. Otherwise the picker's entries are
        // rebuilt, in the same order as refreshLocalStatChoices, from the new sets.
        if (statPickerTarget.isBlank()) { rebuildKeepingDraft(); return; }
        String target = statPickerTarget; String current = selectedStatValue(target);
        availableStats.clear(); availableStats.add(choice("", tr("dochi.common.not_selected"), ""));
        if (!clean(current).isBlank()) availableStats.add(choice(current, current, tr("dochi.item_editor.current_value")));
        for (JsonObject set : availableStatSets)
            if (statSet.equals(StatSetDefinition.string(set, "id", ""))) { addStatChoices(set); break; }
        // Update the open stat picker in place.
        if (statChoiceHandler != null) {
            updateChoiceEntries(statChoiceHandler, new ArrayList<>(availableStats),
                    tr("dochi.item_editor.select.stat_help"));
        }
    }

    /**
     * Replaces the known tooltip layouts with the "layouts" array of the reply, then refreshes the
     * open tooltip picker, or rebuilds the form when none is open.
     */
    private void receiveTooltipLayoutIndex(boolean success, String json) {
        if (!success) { status = tr("dochi.item_editor.status.tooltip_list_failed"); return; }
        JsonObject index; try { JsonElement parsed = JsonParser.parseString(json); index = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null; } catch (RuntimeException ignored) { index = null; }
        if (index == null) { status = tr("dochi.item_editor.status.tooltip_list_failed"); return; }
        availableTooltipLayouts.clear(); JsonElement layouts = index.get("layouts");
        if (layouts != null && layouts.isJsonArray()) for (JsonElement value : layouts.getAsJsonArray()) if (value.isJsonObject()) availableTooltipLayouts.add(value.getAsJsonObject().deepCopy());
        if (tooltipPickerOpen && tooltipChoiceHandler != null) refreshTooltipChoices(); else rebuildKeepingDraft();
    }

    /**
     * Turns an item id into a one-item stack; a malformed id, a missing registry entry or any
     * runtime exception gives the empty stack.
     */
    private static ItemStack stackFromItemId(String itemId) {
        try { ResourceLocation id = ResourceLocation.tryParse(clean(itemId));
            Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
            return item == null ? ItemStack.EMPTY : new ItemStack(item);
        } catch (RuntimeException ignored) { return ItemStack.EMPTY; }
    }

    void refreshItemSupport() { refreshSupportData(); }

    /**
     * Fills the settings, stat sets and tooltip layouts from the client-side indexes, reloading
     * them first when the pipeline is not server-authoritative. A runtime failure falls back to
     * the default settings. When the pipeline is server-authoritative, the three indexes are also
     * requested, and their replies arrive in receiveServerJsonLoadResult.
     */
    private void refreshSupportData() {
        availableStatSets.clear(); availableTooltipLayouts.clear();
        try {
            if (!jsonPipeline.serverAuthoritative()) {
                ItemEditorSettingsIndex.reload(); StatSetIndex.reload();
                TooltipTemplateDefinitionIndex.reload();
            }
            editorSettings = ItemEditorSettingsIndex.current();
            for (StatSetDefinition set : StatSetIndex.all()) availableStatSets.add(set.root());
            for (TooltipTemplateDefinitionIndex.Summary summary : TooltipTemplateDefinitionIndex.summaries()) {
                JsonObject value = new JsonObject(); value.addProperty("id", summary.id());
                value.addProperty("displayName", summary.displayName());
                value.addProperty("sourcePath", summary.sourcePath());
                availableTooltipLayouts.add(value);
            }
        } catch (RuntimeException ignored) { editorSettings = ItemEditorSettings.defaults(); }
        // With a server-authoritative pipeline, also request the settings and indexes from the server.
        if (jsonPipeline.serverAuthoritative()) {
            jsonPipeline.requestLoad("item_editor_settings", "editor_settings.json");
            jsonPipeline.requestLoad("stat_index", "");
            jsonPipeline.requestLoad("tooltip_layout_index", "");
        }
    }

    /**
     * Lays out the lore list with numbered labels such as "1. text" and marks checked rows. The
     * layout callback stores the visible cells that handleContentClick tests against.
     */
    private void renderLoreRows(GuiGraphics graphics) {
        JsonArray lore = array(draft, "lore");
        // Clamped to 0 even when lore is empty, so an empty list still gets a valid index.
        selectedLore = clamp(selectedLore, 0, Math.max(0, lore.size() - 1));
        List<List<Component>> labels = new ArrayList<>();
        for (int i = 0; i < lore.size(); i++)
            labels.add(List.of(DochiGameEditorText.literal((i + 1) + ". "
                    + loreText(lore, i))));
        completeLoreRows.wrapped(true).checkedRows(index -> index >= 0
                && index < lore.size() && checkedLore.contains(lore.get(index)));
        completeRows(graphics, "item.lore", completeLoreRows, labels,
                loreListX, loreListY, loreListWidth, loreListHeight, selectedLore,
                completeMouseX, completeMouseY, cells -> {
                    loreRows.clear();
                    for (LabelFlowLayout.Cell cell : cells) {
                        loreRows.add(new LoreRow(cell.x(), cell.y(), cell.width(),
                                cell.height(), cell.index()));
                    }
                });
    }

    /**
     * Appends an empty, non-translated line and selects it.
     */
    private void addLore() { syncDraft(); JsonObject line = new JsonObject(); line.addProperty("text", ""); line.addProperty("translationKey", false); JsonArray lore = array(draft, "lore"); lore.add(line); selectedLore = lore.size() - 1; init(); }

    /**
     * Deletes every checked line and keeps the previously selected line selected when it survives.
     * The loop runs backwards so that removals do not shift indices still to be visited. Example:
     * lines A B C D with C selected and B checked leave A C D with C at index 1; if C was checked
     * too, A D remain and the old index 2 is clamped to 1.
     */
    private void removeLore() { syncDraft(); JsonArray lore = array(draft, "lore"); if (lore.size() == 0) return;
        JsonElement active = lore.get(clamp(selectedLore, 0, lore.size() - 1));
        for (int i = lore.size() - 1; i >= 0; i--) if (checkedLore.remove(lore.get(i))) lore.remove(i);
        for (int i = 0; i < lore.size(); i++) if (lore.get(i) == active) selectedLore = i; selectedLore = clamp(selectedLore, 0, Math.max(0, lore.size() - 1)); init(); }

    /**
     * Swaps the selected line with its neighbour and follows it. Moving the first line up or the
     * last line down clamps to the same index and changes nothing.
     */
    private void moveLore(int direction) { syncDraft(); JsonArray lore = array(draft, "lore"); if (lore.size() < 2) return; int from = clamp(selectedLore, 0, lore.size() - 1), to = clamp(from + direction, 0, lore.size() - 1); if (from != to) { JsonElement first = lore.get(from), second = lore.get(to); lore.set(from, second); lore.set(to, first); selectedLore = to; } init(); }

    /**
     * Copies draft values into the fields that the switches and pickers display. The category
     * falls back to the carrier, and the operations and slots of the selected modifier and scaling
     * rows fall back to "add" and "any" when their stored value is not allowed.
     */
    private void pullToggles() {
        enabled = StatSetDefinition.bool(draft, "enabled", true); carrier = StatSetDefinition.string(draft, "carrier", "generic"); category = StatSetDefinition.string(draft, "category", carrier); rarity = StatSetDefinition.string(draft, "rarity", "common"); statSet = StatSetDefinition.string(draft, "statSet", ""); itemSetId = StatSetDefinition.string(draft, "setId", ""); tooltipTemplateId = StatSetDefinition.string(StatSetDefinition.object(draft, "tooltip"), "templateId", ""); showStats = StatSetDefinition.bool(StatSetDefinition.object(draft, "tooltip"), "showStats", true);
        JsonObject durability = StatSetDefinition.object(draft, "durability"); unbreakable = StatSetDefinition.bool(durability, "unbreakable", false);
        JsonObject modifier = selectedRule("attributeModifiers"); modifierOperation = normalized(OPERATIONS, StatSetDefinition.string(modifier, "operation", "add"), "add"); modifierSlot = normalized(SLOTS, StatSetDefinition.string(modifier, "slot", "any"), "any");
        JsonObject scaling = selectedRule("scaling"); scalingOperation = normalized(OPERATIONS, StatSetDefinition.string(scaling, "operation", "add"), "add"); scalingSlot = normalized(SLOTS, StatSetDefinition.string(scaling, "slot", "any"), "any");
    }

    /**
     * Writes the normalized stat id and the minimum box into the selected requirement row. An
     * empty array is left alone, so typing a value never creates a row by itself.
     */
    private void syncRequirement() { JsonArray values = array(draft, "requirements"); if (values.isEmpty()) return; String stat = StatSetDefinition.normalizeId(StatSetDefinition.string(selectedRule("requirements"), "stat", "")); JsonObject value = selectedRule("requirements"); value.addProperty("stat", stat); value.addProperty("minimum", integer(field("requirementMinimum", Integer.toString(StatSetDefinition.integer(value, "minimum", 0))), 0)); }
    private void syncBonus() { JsonArray values = array(draft, "statBonuses"); if (values.isEmpty()) return; String stat = StatSetDefinition.normalizeId(StatSetDefinition.string(selectedRule("statBonuses"), "stat", "")); JsonObject value = selectedRule("statBonuses"); value.addProperty("stat", stat); value.addProperty("amount", integer(field("bonusAmount", Integer.toString(StatSetDefinition.integer(value, "amount", 0))), 0)); }
    /**
     * Writes the selected modifier row: the cleaned attribute, the parsed amount (0.0 when the
     * text does not parse), and the operation and slot from the fields.
     */
    private void syncModifier() { JsonArray values = array(draft, "attributeModifiers"); if (values.isEmpty()) return; String attribute = clean(StatSetDefinition.string(selectedRule("attributeModifiers"), "attribute", "")); JsonObject value = selectedRule("attributeModifiers"); value.addProperty("attribute", attribute); value.addProperty("amount", decimal(field("modifierAmount", Double.toString(StatSetDefinition.decimal(value, "amount", 0.0))), 0.0)); value.addProperty("operation", modifierOperation); value.addProperty("slot", modifierSlot); }
    private void syncScaling() { JsonArray values = array(draft, "scaling"); if (values.isEmpty()) return; JsonObject first = selectedRule("scaling"); String stat = StatSetDefinition.normalizeId(StatSetDefinition.string(first, "stat", "")); String attribute = clean(StatSetDefinition.string(first, "attribute", "")); JsonObject value = selectedRule("scaling"); value.addProperty("stat", stat); value.addProperty("attribute", attribute); value.addProperty("perPoint", decimal(field("scalingPerPoint", Double.toString(StatSetDefinition.decimal(value, "perPoint", 0.0))), 0.0)); value.addProperty("operation", scalingOperation); value.addProperty("slot", scalingSlot); }
    /**
     * Returns the array under the key. When the key is missing or holds something else, an empty
     * array is stored there first, so reading can add the key to the draft.
     */
    private static JsonArray array(JsonObject root, String key) { JsonElement value = root.get(key); if (value != null && value.isJsonArray()) return value.getAsJsonArray(); JsonArray result = new JsonArray(); root.add(key, result); return result; }
    private static JsonObject firstObject(JsonArray array) { return array.size() > 0 && array.get(0).isJsonObject() ? array.get(0).getAsJsonObject() : new JsonObject(); }
    private static JsonObject ensureFirst(JsonArray array) { if (array.size() > 0 && array.get(0).isJsonObject()) return array.get(0).getAsJsonObject(); JsonObject result = new JsonObject(); if (array.size() > 0) array.set(0, result); else array.add(result); return result; }
    private static void removeFirst(JsonArray array) { if (array.size() > 0) array.remove(0); }
    /**
     * Lore lines may be objects with "text" or plain strings; an index outside the array, or any
     * other element, gives an empty string.
     */
    private static String loreText(JsonArray lore, int index) {
        if (index < 0 || index >= lore.size()) return "";
        JsonElement value = lore.get(index);
        return value.isJsonObject() ? StatSetDefinition.string(value.getAsJsonObject(), "text", "")
                : value.isJsonPrimitive() ? value.getAsString() : "";
    }
    private static String cycle(List<String> values, String current) { int index = values.indexOf(current); return values.get((index + 1 + values.size()) % values.size()); }
    private static String normalized(List<String> values, String current, String fallback) { return values.contains(current) ? current : fallback; }
    private static String definitionIdFromPath(String path) { String cleanPath = clean(path).replace('\\', '/'); int slash = cleanPath.lastIndexOf('/'); String name = slash >= 0 ? cleanPath.substring(slash + 1) : cleanPath; if (name.toLowerCase(Locale.ROOT).endsWith(".json")) name = name.substring(0, name.length() - 5); return StatSetDefinition.normalizeId(name); }
    /**
     * Screen rectangle of one visible lore row and the index in the lore array that it shows.
     */
    private record LoreRow(int x, int y, int width, int height, int index) {
        boolean contains(double mouseX, double mouseY) {
            return DatabaseJsonEditorScreen.inside(mouseX, mouseY, x, y, width, height);
        }
    }

    /**
     * Display name of the row's attribute, or the not-selected label when it is blank.
     */
    private String attributeValue(JsonObject value) { String id = StatSetDefinition.string(value, "attribute", ""); return id.isBlank() ? tr("dochi.common.not_selected") : EditorValueProvider.attributeDisplayName(id); }
    private void itemBox(EditorFormStyle.Form form, String key, String label, String value, int width, int limit) {
        EditorFormStyle.Rect r = form.row(label, width); addBox(key, r.x(), r.y(), r.width(), value, limit);
    }
    /**
     * The choice button is as wide as its text plus 26, at least 120 and at most the form width;
     * for example text 200px wide gives a 226px button.
     */
    private void itemChoice(EditorFormStyle.Form form, String label, String value, Button.OnPress press) {
        int width = Math.min(form.width, Math.max(120, font.width(value) + 26));
        EditorFormStyle.Rect r = form.row(label, width);
        addChoice(r.x(), r.y(), r.width(), value, press);
    }
    /**
     * Stores the chosen operation in the matching field and in the selected row, creating a row
     * when the array is empty.
     */
    private void chooseOperation(boolean scaling) {
        syncDraft();
        openDropdownChoice(tr("dochi.item_editor.select.operation"), tr(scaling ? "dochi.item_editor.scaling" : "dochi.item_editor.attributes"), scaling ? scalingOperation : modifierOperation, enumChoices("operation", OPERATIONS), value -> { if (scaling) scalingOperation = value; else modifierOperation = value; ensureSelectedRule(scaling ? "scaling" : "attributeModifiers").addProperty("operation", value); });
    }

    private void chooseSlot(boolean scaling) {
        syncDraft();
        openDropdownChoice(tr("dochi.item_editor.select.slot"), tr(scaling ? "dochi.item_editor.scaling" : "dochi.item_editor.attributes"), scaling ? scalingSlot : modifierSlot, enumChoices("slot", SLOTS), value -> { if (scaling) scalingSlot = value; else modifierSlot = value; ensureSelectedRule(scaling ? "scaling" : "attributeModifiers").addProperty("slot", value); });
    }

    /**
     * Builds the preview definition from a synced deep copy so that rendering never writes form
     * values into the real draft. The finally block restores the real draft and clears the flag
     * even when parsing throws.
     */
    private ItemDefinition previewDefinition() {
        JsonObject original = draft;
        draft = original.deepCopy();
        previewing = true;
        try { syncDraft(); return ItemDefinition.fromJson(GSON.toJson(draft)); }
        finally { draft = original; previewing = false; }
    }
    /**
     * Returns the configured name of the entry with this id, or the id itself when no entry has
     * it.
     */
    private String settingName(JsonArray entries, String id) {
        for (JsonElement value : entries) if (value.isJsonObject() && id.equals(StatSetDefinition.string(value.getAsJsonObject(), "id", "")))
            return StatSetDefinition.string(value.getAsJsonObject(), "name", id);
        return id;
    }
    /**
     * Builds the translation key for an enum value from its kind and id, for example kind
     * "operation" with id "add".
     */
    private String enumName(String kind, String id) { return tr("dochi.item_editor." + kind + "." + id); }
    private List<DatabaseJsonEditorScreen.ChoiceEntry> enumChoices(String kind, List<String> values) {
        return values.stream().map(value -> choice(value, enumName(kind, value), "")).toList();
    }

    // Identity-based, because equal JSON rows must still be checked separately.
    private Set<JsonElement> ruleChecks(String key) {
        return checkedRules.computeIfAbsent(key, k -> Collections.newSetFromMap(
                new IdentityHashMap<>()));
    }
    /**
     * Clamps the stored index to the current array and saves it back; for example a stored 5 with
     * 3 rows becomes 2. An empty array or a non-object entry yields a new detached object, so
     * writes to it do not reach the draft.
     */
    private JsonObject selectedRule(String key) {
        JsonArray values = array(draft, key);
        int index = clamp(selectedRules.getOrDefault(key, 0), 0, Math.max(0, values.size() - 1));
        selectedRules.put(key, index);
        return values.size() > 0 && values.get(index).isJsonObject() ? values.get(index).getAsJsonObject() : new JsonObject();
    }
    /**
     * Guarantees a real row to write into: an empty array gets one empty object, and that object
     * becomes selected.
     */
    private JsonObject ensureSelectedRule(String key) {
        JsonArray values = array(draft, key); if (values.isEmpty()) { values.add(new JsonObject()); selectedRules.put(key, 0); }
        return selectedRule(key);
    }
    /**
     * Adds the controls above one rule list and records where the list goes. Stale checks are
     * pruned first, then the select-all box, Add and Delete are laid out, and the list is reserved
     * at 26px below, 66px tall; the form then moves down 102px.
     */
    private void ruleTools(EditorFormStyle.Form form, String key) {
        JsonArray values = array(draft, key); Set<JsonElement> checked = ruleChecks(key);
        checked.removeIf(value -> values.asList().stream().noneMatch(e -> e == value));
        int x = form.x, y = form.y;
        addSelectionCheckbox(x, y, !values.isEmpty() && values.asList().stream()
                .allMatch(checked::contains), b -> { syncDraft();
            if (values.asList().stream().allMatch(checked::contains)) checked.clear();
            else values.forEach(checked::add); init(); });
        int addWidth = font.width(tr("dochi.common.add")) + 18;
        // A new row is appended and selected, then its defaults are pulled into the operation and
        // slot fields.
        addButton(x + 30, y, addWidth, tr("dochi.common.add"), b -> { syncDraft(); values.add(new JsonObject()); selectedRules.put(key, values.size() - 1); pullToggles(); init(); });
        addButton(x + 38 + addWidth, y, font.width(tr("dochi.common.delete")) + 18, tr("dochi.common.delete"), b -> {
            // Deletes the checked rows, stores the selection index that the helper returns, and
            // clamps it through selectedRule.
            syncDraft(); selectedRules.put(key, ItemEditorDraftSupport.deleteChecked(
                    values, checked, selectedRules.getOrDefault(key, 0))); selectedRule(key); pullToggles(); init();
        }).active = !checked.isEmpty();
        EditorLabelList list = ruleLists.computeIfAbsent(key, k -> new EditorLabelList());
        ruleSections.add(new RuleSection(key, list, x, y + 26, form.width, 66));
        form.y += 102;
    }
    /**
     * Lays out each rule list with one label per row. The layout callback replaces the section's
     * row cells, which handleContentClick uses for hit testing.
     */
    private void renderRuleLists(GuiGraphics graphics, int mx, int my) {
        for (RuleSection section : ruleSections) {
            JsonArray values = array(draft, section.key); Set<JsonElement> checked = ruleChecks(section.key);
            ArrayList<List<Component>> labels = new ArrayList<>();
            for (JsonElement element : values) {
                JsonObject row = element.getAsJsonObject(); String stat = StatSetDefinition.string(row, "stat", ""), attribute = StatSetDefinition.string(row, "attribute", "");
                // The label is the stat only, the attribute's display name only, or "stat →
                // attribute name" when both are set; a row with neither shows the new-rule label.
                String text = stat.isBlank() ? attribute : attribute.isBlank() ? stat : stat + " → " + EditorValueProvider.attributeDisplayName(attribute);
                if (text.isBlank()) text = tr("dochi.item_editor.new_rule");
                labels.add(List.of(DochiGameEditorText.literal(text)));
            }
            section.list.checkedRows(i -> i >= 0 && i < values.size() && checked.contains(values.get(i)));
            completeRows(graphics, "item.rule." + section.key, section.list, labels, section.x, section.y, section.width, section.height,
                    selectedRules.getOrDefault(section.key, 0), mx, my,
                    cells -> section.rows = cells);
        }
    }
    /**
     * One rule list area: its array key, its label list and its bounds, plus the row cells from
     * the most recent render.
     */
    private static final class RuleSection {
        final String key; final EditorLabelList list; final int x, y, width, height;
        List<LabelFlowLayout.Cell> rows = List.of();
        RuleSection(String key, EditorLabelList list, int x, int y, int width, int height) { this.key = key; this.list = list; this.x = x; this.y = y; this.width = width; this.height = height; }
    }
}
