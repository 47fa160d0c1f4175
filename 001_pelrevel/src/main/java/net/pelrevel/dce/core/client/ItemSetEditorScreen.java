/*
 * Edits one item-set definition held as a mutable Gson JSON tree: name, description, enabled flag,
 * linked stat set, and a list of tiers, each with a piece count, a description, stat bonuses and
 * attribute modifiers. Widgets are rebuilt from the draft on every init(). syncDraft copies the
 * text boxes back into the draft and pullState copies the draft into the scalar fields and clamps
 * the selection indices, so every action that changes selection or structure calls syncDraft first
 * and init() afterwards. Rows can be checked for bulk delete, and these checks are tracked by JSON
 * element identity. Stat-set data comes from the local StatSetIndex or, when the server is
 * authoritative, from a "stat_index" load answered in receiveServerJsonLoadResult.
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
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.item.ItemSetDefinition;
import net.pelrevel.dce.core.item.ItemSetDefinitionIndex;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.stat.StatSetDefinition;
import net.pelrevel.dce.core.stat.StatSetIndex;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class ItemSetEditorScreen extends DatabaseJsonEditorScreen {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Allowed attribute operations; pullOperation turns any other stored value into "add", and the
     * operation dropdown offers exactly these three.
     */
    private static final List<String> OPERATIONS = List.of("add", "multiply_base", "multiply_total");

    private final ItemEditorScreen returnOwner;
    /**
     * One label list per list name ("tiers", "statBonuses", "attributeModifiers"), created on
     * first render and then used by setRowClick to decide whether a click lands inside that list.
     */
    private final Map<String, EditorLabelList> completeSetLists = new LinkedHashMap<>();
    /**
     * Checked rows per list name, held in identity-based sets, so two rows with equal JSON content
     * are still checked separately.
     */
    private final Map<String, Set<JsonElement>> checkedSetRows = new HashMap<>();
    private JsonObject draft = ItemSetDefinition.defaults().root();
    /**
     * Stat-set JSON objects used to fill the stat-set picker and the per-bonus stat choices.
     */
    private final List<JsonObject> availableStatSets = new ArrayList<>();
    /**
     * List that the copy/paste shortcut works on; it follows the most recently selected row.
     */
    private String clipboardList = "tiers";
    private int selectedTier;
    private int selectedBonus;
    private int selectedAttribute;
    private boolean enabled = true;
    private String statSet = "";
    private String operation = "add";
    /**
     * Set to "bonus" while the stat picker is open, so a late stat_index response refreshes that
     * picker instead of rebuilding the screen.
     */
    private String statPickerTarget = "";
    private Consumer<String> statChoiceHandler;

    /**
     * Hit rectangles from the most recent layout of each list; clicks are tested against these, so
     * they match what was last drawn.
     */
    private final java.util.List<Row> tierRows = new java.util.ArrayList<>();
    private final java.util.List<Row> bonusRows = new java.util.ArrayList<>();
    private final java.util.List<Row> attributeRows = new java.util.ArrayList<>();
    /**
     * With no return owner, returnToItems falls back to navigation history or a fresh item editor.
     */
    ItemSetEditorScreen(int entityId, DialogueDocument document) { this(entityId, document, null); }
    ItemSetEditorScreen(int entityId, DialogueDocument document, ItemEditorScreen returnOwner) {
        super(entityId, document, "dochi.item_set_editor.title");
        // The new draft gets a generated id before stat sets are loaded and the scalar fields are
        // pulled from it.
        this.returnOwner = returnOwner; draft.addProperty("id", ItemEditorDraftSupport.newId("", "item_set")); refreshStatSets(); pullState();
    }

    @Override protected String jsonKind() { return "item_set_definition"; }
    @Override protected String titleText() { return tr("dochi.item_set_editor.title"); }
    @Override protected String subtitleText() { return tr("dochi.item_set_editor.subtitle"); }
    /**
     * Checked-row sets are cleared as well, because they refer to elements of the draft being
     * thrown away.
     */
    @Override protected void resetDraft() { draft = ItemSetDefinition.defaults().root(); draft.addProperty("id", ItemEditorDraftSupport.newId("", "item_set")); checkedSetRows.clear(); selectedTier = selectedBonus = selectedAttribute = 0; pullState(); }

    /**
     * Only the currently selected tier, bonus and attribute receive the edited box values, which
     * is why selection changes sync first: otherwise edits would be written into the newly
     * selected row or lost. Pieces are clamped to 1..6 with 2 as the fallback, so typing 9 stores
     * 6.
     */
    @Override protected void syncDraft() {
        String currentName = field("displayName", StatSetDefinition.string(draft, "displayName", "Item Set")); draft.addProperty("displayName", currentName);
        draft.addProperty("description", field("description", StatSetDefinition.string(draft, "description", ""))); draft.addProperty("enabled", enabled); draft.addProperty("statSet", statSet);
        JsonObject tier = selectedTier(); if (tier == null) return;
        tier.addProperty("pieces", clamp(integer(field("pieces", "2"), 2), 1, 6)); tier.addProperty("description", field("tierDescription", StatSetDefinition.string(tier, "description", "")));
        // The stored amount is passed as the default text, so the amount is written back unchanged
        // when there is no edited value.
        JsonArray bonuses = array(tier, "statBonuses"); JsonObject bonus = objectAt(bonuses, selectedBonus); if (bonus != null) bonus.addProperty("amount", integer(field("bonusAmount", Integer.toString(StatSetDefinition.integer(bonus, "amount", 0))), 0));
        JsonArray attributes = array(tier, "attributeModifiers"); JsonObject attribute = objectAt(attributes, selectedAttribute);
        if (attribute != null) { attribute.addProperty("amount", decimal(field("attributeAmount", Double.toString(StatSetDefinition.decimal(attribute, "amount", 0.0))), 0.0)); attribute.addProperty("operation", operation); }
    }

    /**
     * The draft goes through ItemSetDefinition to produce normalized output; if that parse fails,
     * the raw draft is pretty-printed instead.
     */
    @Override protected String currentJson() { ItemSetDefinition parsed = ItemSetDefinition.fromJson(GSON.toJson(draft)); return parsed == null ? GSON.toJson(draft) : parsed.toJson(); }
    @Override protected String suggestedFileName() { return sanitizeFile(StatSetDefinition.string(draft, "id", "item_set"), "item_set"); }
    /**
     * Invalid JSON only sets a status message and keeps the current draft; valid JSON replaces it
     * and resets all three selections to the first row.
     */
    @Override protected void applyLoadedJson(String path, String json) { ItemSetDefinition parsed = ItemSetDefinition.fromJson(json); if (parsed == null) { status = tr("dochi.database_editor.status.invalid_json"); return; } draft = parsed.root(); selectedTier = selectedBonus = selectedAttribute = 0; pullState(); }
    @Override protected boolean guardedDocument() { return true; }
    @Override protected boolean validLoadedJson(String json) { return ItemSetDefinition.fromJson(json) != null; }

    /**
     * Gate for leaving or switching: pieces must be an integer in 1..6, the bonus amount any int,
     * and the attribute amount a decimal.
     */
    @Override protected boolean canNavigateDraft() {
        return validateInteger("pieces", 1, 6) && validateInteger("bonusAmount", Integer.MIN_VALUE, Integer.MAX_VALUE)
                && validateDecimal("attributeAmount");
    }

    /**
     * Stricter gate for saving. Piece counts must be unique across tiers, with a missing count
     * read as 2, so tiers with 2, 4 and 2 fail at the third. Each rule list may hold at most 32
     * rules, every rule needs a non-blank stat or attribute key, and only stat bonuses must have
     * distinct keys, so an attribute can appear twice.
     */
    @Override protected boolean canSaveDraft() {
        if (!canNavigateDraft()) return false; Set<Integer> pieces = new HashSet<>();
        for (JsonElement value : array(draft, "tiers")) {
            JsonObject tier = value.getAsJsonObject();
            if (!pieces.add(StatSetDefinition.integer(tier, "pieces", 2))) { statusError = true; status = tr("dochi.item_editor.validation.duplicate"); return false; }
            for (String listKey : List.of("statBonuses", "attributeModifiers")) {
                JsonArray rules = array(tier, listKey); Set<String> keys = new HashSet<>();
                if (rules.size() > 32) { statusError = true; status = tr("dochi.item_editor.validation.rule"); return false; }
                for (JsonElement ruleValue : rules) {
                    String key = StatSetDefinition.string(ruleValue.getAsJsonObject(), listKey.equals("statBonuses") ? "stat" : "attribute", "");
                    if (key.isBlank() || (listKey.equals("statBonuses") && !keys.add(key))) { statusError = true; status = tr("dochi.item_editor.validation.rule"); return false; }
                }
            }
        }
        return true;
    }

    @Override protected void choiceClosed() { statPickerTarget = ""; statChoiceHandler = null; }

    /**
     * Prefers the owning item editor, refreshed so it sees set changes, then navigation history,
     * and otherwise opens a new item editor.
     */
    private void returnToItems() {
        if (returnOwner != null) { returnOwner.refreshItemSupport(); EditorGuiScaleGuard.openEditorScreen(returnOwner); }
        else if (EditorNavigation.canBack(this)) { EditorNavigation.back(this); }
        else EditorGuiScaleGuard.openEditorScreen(new ItemEditorScreen(entityId, document));
    }
    /**
     * Closing is ignored while the fields fail validation, so invalid text is not silently synced.
     */
    @Override public void onClose() { if (canNavigateDraft()) { syncDraft(); returnToItems(); } }
    /**
     * With a server-authoritative pipeline the local index is not reloaded here.
     */
    @Override protected void afterSuccessfulSave() { if (!jsonPipeline.serverAuthoritative()) ItemSetDefinitionIndex.reload(); }
    /**
     * The enabled switch syncs first so typed text survives the init() that redraws the switch.
     */
    @Override protected void addTopbarActions(int cursor) { addButton(cursor, 16, 112, tr("dochi.item_set_editor.back_to_items"), b -> { syncDraft(); returnToItems(); }); addSwitch(cursor + 120, 16, 86, tr("dochi.common.enabled"), enabled, b -> { syncDraft(); enabled = !enabled; draft.addProperty("enabled", enabled); init(); }); }

    /**
     * pullState runs first so the enabled flag, stat set, operation and clamped selections match
     * the draft before widgets are created. Tier editors appear only when a tier exists, and bonus
     * or attribute editors only when one is selected.
     */
    @Override protected void buildContentWidgets() {
        pullState(); addBox("displayName", 118, 124, 186, StatSetDefinition.string(draft, "displayName", "Item Set"), 128); addMultilineBox("description", 38, 174, 266, 72, StatSetDefinition.string(draft, "description", ""), 512); addButton(38, 270, 266, pickerLabel("dochi.item_set_editor.stat_set", statSet), b -> openStatSetPicker());
        setTools("tiers", 338, 332, this::addTier); addButton(520, 332, font.width(tr("dochi.item_editor.move_up")) + 18, tr("dochi.item_editor.move_up"), b -> moveTier(-1)); addButton(520, 358, font.width(tr("dochi.item_editor.move_down")) + 18, tr("dochi.item_editor.move_down"), b -> moveTier(1));
        JsonObject tier = selectedTier(); if (tier == null) return; addBox("pieces", 736, 124, 74, Integer.toString(StatSetDefinition.integer(tier, "pieces", 2)), 1); addMultilineBox("tierDescription", 650, 174, 278, 56, StatSetDefinition.string(tier, "description", ""), 512);
        JsonArray bonuses = array(tier, "statBonuses"); setTools("statBonuses", 650, 314, this::addBonus); JsonObject bonus = objectAt(bonuses, selectedBonus); if (bonus != null) { addChoice(650, 342, 178, pickerLabel("dochi.common.stat", StatSetDefinition.string(bonus, "stat", "")), b -> openStatPicker()); addBox("bonusAmount", 848, 342, 80, Integer.toString(StatSetDefinition.integer(bonus, "amount", 0)), 8); }
        // The operation dropdown writes both the operation field and the selected attribute, so
        // the choice holds even before the next syncDraft.
        JsonArray attributes = array(tier, "attributeModifiers"); setTools("attributeModifiers", 650, 454, this::addAttribute); JsonObject attribute = objectAt(attributes, selectedAttribute); if (attribute != null) { addChoice(650, 482, 178, attributeLabel(StatSetDefinition.string(attribute, "attribute", "")), b -> openAttributePicker()); addBox("attributeAmount", 848, 482, 82, Double.toString(StatSetDefinition.decimal(attribute, "amount", 0.0)), 16); addChoice(650, 508, 278, tr("dochi.item_editor.operation." + operation), b -> { syncDraft(); openDropdownChoice(tr("dochi.item_editor.select.operation"), tr("dochi.item_set_editor.attribute_bonuses"), operation, OPERATIONS.stream().map(value -> choice(value, tr("dochi.item_editor.operation." + value), "")).toList(), value -> { operation = value; JsonObject current = selectedAttribute(); if (current != null) current.addProperty("operation", value); }); }); }
    }

    @Override protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Panel height is at least 330 and otherwise editorHeight() - 130, so a 600-high editor
        // gives 470. The third panel takes the remaining width, but never less than 318.
        int panelHeight = Math.max(330, editorHeight() - 130); drawPanel(graphics, 24, 98, 292, panelHeight); drawPanel(graphics, 328, 98, 282, panelHeight); drawPanel(graphics, 622, 98, Math.max(318, editorWidth() - 646), panelHeight);
        DrmUiSkinRenderer.drawClientColumnDivider(graphics, 322, 98, panelHeight, 0xFF556172);
        DrmUiSkinRenderer.drawClientColumnDivider(graphics, 616, 98, panelHeight, 0xFF556172); heading(graphics, "dochi.item_set_editor.definition", 38, 110); label(graphics, tr("dochi.common.name"), 38, 130); label(graphics, tr("dochi.item_set_editor.description"), 38, 158); label(graphics, tr("dochi.item_set_editor.stat_set_help"), 38, 254);
        heading(graphics, "dochi.item_set_editor.tiers", 338, 110); renderTierRows(graphics);
        heading(graphics, "dochi.item_set_editor.selected_tier", 636, 110); label(graphics, tr("dochi.item_set_editor.required_pieces"), 636, 130); label(graphics, tr("dochi.item_set_editor.tier_description"), 636, 158); heading(graphics, "dochi.item_set_editor.stat_bonuses", 636, 244); renderBonusRows(graphics); label(graphics, tr("dochi.common.amount"), 770, 348); heading(graphics, "dochi.item_set_editor.attribute_bonuses", 636, 384); renderAttributeRows(graphics);
    }

    /**
     * Only the left button is handled. A row's leftmost 28 pixels are its checkbox strip: there a
     * tier click toggles the check through setRowClick, and a bonus or attribute click is consumed
     * without selecting. Clicking farther right selects the row.
     */
    @Override protected boolean handleContentClick(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        // Selecting a tier resets both child selections, because the old indices belong to a
        // different tier's lists.
        for (Row row : tierRows) if (setRowClick("tiers", row, mouseX, mouseY)) { if (mouseX >= row.x() + 28) { syncDraft(); selectedTier = row.index(); clipboardList = "tiers"; selectedAttribute = selectedBonus = 0; init(); } return true; }
        for (Row row : bonusRows) if (row.contains(mouseX, mouseY)) { if (mouseX >= row.x() + 28) { syncDraft(); selectedBonus = row.index(); clipboardList = "statBonuses"; init(); } return true; }
        // pullOperation loads the newly selected attribute's operation so the dropdown label and
        // the next syncDraft use it.
        for (Row row : attributeRows) if (row.contains(mouseX, mouseY)) { if (mouseX >= row.x() + 28) { syncDraft(); selectedAttribute = row.index(); clipboardList = "attributeModifiers"; pullOperation(); init(); } return true; }
        return false;
    }

    private void renderTierRows(GuiGraphics graphics) { renderSetRows(graphics, "tiers", 338, 138, 260, 182, selectedTier, tierRows); }
    private void renderBonusRows(GuiGraphics graphics) { renderSetRows(graphics, "statBonuses", 650, 270, 278, 38, selectedBonus, bonusRows); }
    private void renderAttributeRows(GuiGraphics graphics) { renderSetRows(graphics, "attributeModifiers", 650, 410, 278, 36, selectedAttribute, attributeRows); }

    /**
     * Tiers belong to the draft and the other lists to the selected tier. With no tier, a detached
     * empty array is returned, so nothing is added to the draft.
     */
    private JsonArray setValues(String list) { JsonObject owner = list.equals("tiers") ? draft : selectedTier(); return owner == null ? new JsonArray() : array(owner, list); }
    private Set<JsonElement> setChecks(String list) { return checkedSetRows.computeIfAbsent(list, ignored -> Collections.newSetFromMap(new IdentityHashMap<>())); }
    private void setTools(String list, int x, int y, Runnable add) {
        // Checks whose element is no longer in the list, compared by identity, are dropped so that
        // deleted or replaced rows cannot stay checked.
        JsonArray values = setValues(list); Set<JsonElement> checked = setChecks(list); checked.removeIf(value -> values.asList().stream().noneMatch(item -> item == value));
        // The header checkbox shows checked only for a non-empty list that is fully checked;
        // clicking it clears all checks when every row is checked and otherwise checks every row.
        addSelectionCheckbox(x, y, !values.isEmpty() && values.asList().stream().allMatch(checked::contains), b -> { syncDraft(); if (values.asList().stream().allMatch(checked::contains)) checked.clear(); else values.forEach(checked::add); init(); });
        int addWidth = font.width(tr("dochi.common.add")) + 18; addButton(x + 30, y, addWidth, tr("dochi.common.add"), b -> add.run());
        // deleteChecked returns the selection index to keep after removal. Deleting tiers also
        // resets the child selections, and the button is active only while something is checked.
        addButton(x + 38 + addWidth, y, font.width(tr("dochi.common.delete")) + 18, tr("dochi.common.delete"), b -> { syncDraft(); int active = list.equals("tiers") ? selectedTier : list.equals("statBonuses") ? selectedBonus : selectedAttribute; active = ItemEditorDraftSupport.deleteChecked(values, checked, active); if (list.equals("tiers")) { selectedTier = active; selectedAttribute = selectedBonus = 0; } else if (list.equals("statBonuses")) selectedBonus = active; else selectedAttribute = active; pullState(); init(); }).active = !checked.isEmpty();
    }

    private boolean setRowClick(String list, Row row, double mouseX, double mouseY) {
        // The click must land inside the list's label area, pass labelAllows for that list kind,
        // and hit this row; before the first render there is no label list, so nothing matches.
        EditorLabelList labelList = completeSetLists.get(list); if (labelList == null || !labelList.contains(mouseX, mouseY) || !labelAllows("itemset." + list, mouseX, mouseY) || !row.contains(mouseX, mouseY)) return false;
        // Toggles the row element in the identity set: add fails when it is already present, so
        // the element is removed instead.
        if (mouseX < row.x() + 28) { syncDraft(); Set<JsonElement> checked = setChecks(list); JsonElement value = setValues(list).get(row.index()); if (!checked.add(value)) checked.remove(value); init(); }
        return true;
    }

    private void renderSetRows(GuiGraphics graphics, String list, int x, int y, int width, int height, int selected, java.util.List<Row> rows) {
        JsonArray values = setValues(list); List<List<Component>> labels = new ArrayList<>();
        // Row labels: a tier shows its piece count, a bonus its stat and signed int amount (e.g.
        // "+5"), and an attribute its display name and signed decimal amount.
        for (JsonElement value : values) { JsonObject row = value.getAsJsonObject(); String text = list.equals("tiers") ? StatSetDefinition.integer(row, "pieces", 1) + " " + tr("dochi.item_set_editor.pieces") : list.equals("statBonuses") ? StatSetDefinition.string(row, "stat", tr("dochi.common.not_selected")) + " " + signed(StatSetDefinition.integer(row, "amount", 0)) : EditorValueProvider.attributeDisplayName(StatSetDefinition.string(row, "attribute", "")) + " " + signed(StatSetDefinition.decimal(row, "amount", 0.0)); labels.add(List.of(DochiGameEditorText.literal(text))); }
        // The checked-state callback maps a layout index back to the JSON element and looks it up
        // by identity, guarding indices outside the list.
        EditorLabelList labelList = completeSetLists.computeIfAbsent(list, ignored -> new EditorLabelList()); Set<JsonElement> checked = setChecks(list); labelList.checkedRows(index -> index >= 0 && index < values.size() && checked.contains(values.get(index)));
        // The layout callback rebuilds the hit rows from the cells actually placed, which keeps
        // click handling in step with the drawing.
        completeRows(graphics, "itemset." + list, labelList, labels, x, y, width, height, selected, completeMouseX, completeMouseY, result -> { rows.clear(); for (LabelFlowLayout.Cell cell : result) rows.add(new Row(cell.x(), cell.y(), cell.width(), cell.height(), cell.index())); });
    }

    @Override protected boolean handleListShortcut(int keyCode, int modifiers) {
        // Clipboard entries are keyed by "itemset." plus the list name. With no selected tier, the
        // child lists have no owner and the shortcut is declined.
        if (!EditorListClipboard.shortcut(this, keyCode, modifiers)) return false; syncDraft(); JsonObject owner = clipboardList.equals("tiers") ? draft : selectedTier(); if (owner == null) return false; JsonArray values = array(owner, clipboardList); int selected = clipboardList.equals("tiers") ? selectedTier : clipboardList.equals("statBonuses") ? selectedBonus : selectedAttribute; String kind = "itemset." + clipboardList;
        // Key 67 (C) copies the selected row; any other shortcut pastes.
        if (keyCode == 67) { if (selected >= 0 && selected < values.size()) EditorListClipboard.copy(kind, List.of(values.get(selected))); } else { for (JsonElement value : EditorListClipboard.read(kind)) values.add(value); init(); }
        return true;
    }

    /**
     * New tiers start empty, get the first unused piece threshold and become the selection.
     */
    private void addTier() { syncDraft(); JsonArray tiers = array(draft, "tiers"); JsonObject tier = new JsonObject(); tier.addProperty("pieces", nextThreshold(tiers)); tier.addProperty("description", ""); tier.add("statBonuses", new JsonArray()); tier.add("attributeModifiers", new JsonArray()); tiers.add(tier); selectedTier = tiers.size() - 1; selectedAttribute = selectedBonus = 0; init(); }
    private void removeTier() { syncDraft(); JsonArray tiers = array(draft, "tiers"); if (tiers.size() == 0) return; tiers.remove(clamp(selectedTier, 0, tiers.size() - 1)); selectedTier = clamp(selectedTier, 0, Math.max(0, tiers.size() - 1)); selectedAttribute = selectedBonus = 0; init(); }
    /**
     * Tiers are swapped as deep copies, so the moved tiers are new objects and their
     * identity-based checks are pruned on the next setTools. At either end, from equals to and
     * only the screen is rebuilt.
     */
    private void moveTier(int direction) { syncDraft(); JsonArray tiers = array(draft, "tiers"); if (tiers.size() < 2) return; int from = clamp(selectedTier, 0, tiers.size() - 1); int to = clamp(from + direction, 0, tiers.size() - 1); if (from != to) { JsonElement value = tiers.get(from).deepCopy(); tiers.set(from, tiers.get(to).deepCopy()); tiers.set(to, value); selectedTier = to; } init(); }
    /**
     * A new bonus has a blank stat, which canSaveDraft rejects until a stat is picked.
     */
    private void addBonus() { syncDraft(); JsonObject tier = selectedTier(); if (tier == null) return; JsonObject rule = new JsonObject(); rule.addProperty("stat", ""); rule.addProperty("amount", 0); JsonArray values = array(tier, "statBonuses"); values.add(rule); selectedBonus = values.size() - 1; init(); }
    private void removeBonus() { syncDraft(); JsonObject tier = selectedTier(); if (tier == null) return; JsonArray values = array(tier, "statBonuses"); if (values.size() > 0) values.remove(clamp(selectedBonus, 0, values.size() - 1)); selectedBonus = clamp(selectedBonus, 0, Math.max(0, values.size() - 1)); init(); }
    /**
     * The operation field is reset to "add" to match the new rule, since the dropdown reads that
     * field.
     */
    private void addAttribute() { syncDraft(); JsonObject tier = selectedTier(); if (tier == null) return; JsonObject rule = new JsonObject(); rule.addProperty("attribute", ""); rule.addProperty("amount", 0.0); rule.addProperty("operation", "add"); JsonArray values = array(tier, "attributeModifiers"); values.add(rule); selectedAttribute = values.size() - 1; operation = "add"; init(); }
    private void removeAttribute() { syncDraft(); JsonObject tier = selectedTier(); if (tier == null) return; JsonArray values = array(tier, "attributeModifiers"); if (values.size() > 0) values.remove(clamp(selectedAttribute, 0, values.size() - 1)); selectedAttribute = clamp(selectedAttribute, 0, Math.max(0, values.size() - 1)); pullOperation(); init(); }

    /**
     * The first choice is the empty value, meaning no stat set; each set shows its name and falls
     * back to its id.
     */
    private void openStatSetPicker() {
        syncDraft(); List<ChoiceEntry> choices = new ArrayList<>(); choices.add(choice("", tr("dochi.common.not_selected"), ""));
        for (JsonObject value : availableStatSets) { String id = StatSetDefinition.string(value, "id", ""); choices.add(choice(id, StatSetDefinition.string(value, "name", id), id)); }
        openChoice(tr("dochi.item_editor.select.stat_set"), tr("dochi.item_editor.select.stat_set_help"), statSet, choices, value -> { statSet = clean(value); draft.addProperty("statSet", statSet); });
    }

    private void openStatPicker() {
        // The handler is stored so a stat_index reply arriving after opening can refresh this
        // picker's entries.
        syncDraft(); statPickerTarget = "bonus"; JsonObject bonus = selectedBonus(); String selected = bonus == null ? "" : StatSetDefinition.string(bonus, "stat", ""); statChoiceHandler = value -> { JsonObject current = selectedBonus(); if (current != null) current.addProperty("stat", value); }; openChoice(tr("dochi.item_editor.select.stat"), tr("dochi.item_editor.select.stat_help"), selected, statChoices(selected), statChoiceHandler); if (jsonPipeline.serverAuthoritative()) jsonPipeline.requestLoad("stat_index", "");
    }

    private void openAttributePicker() {
        syncDraft(); JsonObject attribute = selectedAttribute(); String selected = attribute == null ? "" : StatSetDefinition.string(attribute, "attribute", ""); List<ChoiceEntry> choices = new ArrayList<>(); choices.add(choice("", tr("dochi.common.not_selected"), ""));
        Arrays.stream(EditorValueProvider.attributeIds()).forEach(id -> choices.add(choice(id, EditorValueProvider.attributeDisplayName(id), id)));
        openChoice(tr("dochi.item_editor.select.attribute"), tr("dochi.item_editor.select.attribute_help"), selected, choices, value -> { JsonObject current = selectedAttribute(); if (current != null) current.addProperty("attribute", value); });
    }

    /**
     * Only "stat_index" replies are handled here, and all other kinds go to the base class. A
     * reply that was not found keeps the current list, while an unparsable one clears it.
     */
    @Override public void receiveServerJsonLoadResult(long requestId, String kind, String id, boolean found, String json, String message) {
        if (!"stat_index".equals(kind)) { super.receiveServerJsonLoadResult(requestId, kind, id, found, json, message); return; }
        if (!found) return; JsonObject index; try { JsonElement parsed = JsonParser.parseString(json); index = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null; } catch (RuntimeException exception) { index = null; }
        availableStatSets.clear(); JsonElement sets = index == null ? null : index.get("sets"); if (sets != null && sets.isJsonArray()) for (JsonElement value : sets.getAsJsonArray()) if (value.isJsonObject()) availableStatSets.add(value.getAsJsonObject().deepCopy());
        // With the stat picker open, only its entries are refreshed; otherwise the screen is
        // rebuilt with the draft kept, so the stat-set picker label and lists reflect the new
        // data.
        if ("bonus".equals(statPickerTarget) && statChoiceHandler != null) { JsonObject bonus = selectedBonus(); String selected = bonus == null ? "" : StatSetDefinition.string(bonus, "stat", ""); updateChoiceEntries(statChoiceHandler, statChoices(selected), tr("dochi.item_editor.select.stat_help")); } else rebuildKeepingDraft();
    }

    /**
     * Choices are: none, then the current value even if it is not in the set, then the stats of
     * the set whose id equals statSet, each id once. For a current value "str" in a set listing
     * str and dex, that gives none, str, dex.
     */
    private List<ChoiceEntry> statChoices(String selected) {
        List<ChoiceEntry> choices = new ArrayList<>(); choices.add(choice("", tr("dochi.common.not_selected"), "")); if (!clean(selected).isBlank()) choices.add(choice(selected, selected, tr("dochi.item_editor.current_value")));
        for (JsonObject entry : availableStatSets) { if (!statSet.equals(StatSetDefinition.string(entry, "id", ""))) continue; JsonElement stats = entry.get("stats"); if (stats != null && stats.isJsonArray()) for (JsonElement value : stats.getAsJsonArray()) if (value.isJsonObject()) { JsonObject stat = value.getAsJsonObject(); String id = StatSetDefinition.string(stat, "id", ""); if (!id.isBlank() && choices.stream().noneMatch(choice -> choice.value().equals(id))) choices.add(choice(id, StatSetDefinition.string(stat, "name", id), id)); } }
        return choices;
    }

    /**
     * Entries from the local index are appended even in server-authoritative mode, and index
     * failures are ignored. The server request then replaces the list when its reply arrives.
     */
    private void refreshStatSets() { try { if (!jsonPipeline.serverAuthoritative()) StatSetIndex.reload(); for (StatSetDefinition definition : StatSetIndex.all()) availableStatSets.add(definition.root()); } catch (RuntimeException ignored) {} if (jsonPipeline.serverAuthoritative()) jsonPipeline.requestLoad("stat_index", ""); }
    /**
     * Each selection is clamped into its list, and an empty list clamps to 0. Bonus and attribute
     * indices are clamped against the clamped tier.
     */
    private void pullState() { enabled = StatSetDefinition.bool(draft, "enabled", true); statSet = StatSetDefinition.string(draft, "statSet", ""); selectedTier = clamp(selectedTier, 0, Math.max(0, array(draft, "tiers").size() - 1)); JsonObject tier = selectedTier(); selectedBonus = clamp(selectedBonus, 0, Math.max(0, tier == null ? 0 : array(tier, "statBonuses").size() - 1)); selectedAttribute = clamp(selectedAttribute, 0, Math.max(0, tier == null ? 0 : array(tier, "attributeModifiers").size() - 1)); pullOperation(); }
    private void pullOperation() { JsonObject attribute = selectedAttribute(); String value = attribute == null ? "add" : StatSetDefinition.string(attribute, "operation", "add"); operation = OPERATIONS.contains(value) ? value : "add"; }
    /**
     * Returns null when there are no tiers or the index does not point at an object.
     */
    private JsonObject selectedTier() { return objectAt(array(draft, "tiers"), selectedTier); }
    private JsonObject selectedBonus() { JsonObject tier = selectedTier(); return tier == null ? null : objectAt(array(tier, "statBonuses"), selectedBonus); }
    private JsonObject selectedAttribute() { JsonObject tier = selectedTier(); return tier == null ? null : objectAt(array(tier, "attributeModifiers"), selectedAttribute); }
    private String pickerLabel(String key, String value) { return tr(key) + ": " + (clean(value).isBlank() ? tr("dochi.common.not_selected") : value); }
    private String attributeLabel(String value) { return tr("dochi.common.attribute") + ": " + (clean(value).isBlank() ? tr("dochi.common.not_selected") : EditorValueProvider.attributeDisplayName(value)); }
    private void heading(GuiGraphics graphics, String key, int x, int y) { graphics.drawString(font, tr(key), x, y, -7489537, false); }
    private void label(GuiGraphics graphics, String text, int x, int y) { graphics.drawString(font, text, x, y, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled()); }
    /**
     * A missing or non-array key is replaced by a new empty array attached to the object, so later
     * additions persist in the draft. A null root yields a detached array.
     */
    private static JsonArray array(JsonObject root, String key) { JsonElement value = root == null ? null : root.get(key); if (value != null && value.isJsonArray()) return value.getAsJsonArray(); JsonArray result = new JsonArray(); if (root != null) root.add(key, result); return result; }
    private static JsonObject objectAt(JsonArray values, int index) { return index < 0 || index >= values.size() || !values.get(index).isJsonObject() ? null : values.get(index).getAsJsonObject(); }
    /**
     * Picks the first unused count from 2 to 6, then 1, and finally 6. Tiers with 2 and 3 give 4;
     * with 2..6 all used it gives 1; with 1..6 all used it returns 6, which duplicates an existing
     * tier and fails canSaveDraft.
     */
    private static int nextThreshold(JsonArray tiers) { boolean[] used = new boolean[7]; for (JsonElement value : tiers) if (value.isJsonObject()) { int pieces = StatSetDefinition.integer(value.getAsJsonObject(), "pieces", 1); if (pieces >= 1 && pieces <= 6) used[pieces] = true; } for (int index = 2; index <= 6; index++) if (!used[index]) return index; for (int index = 1; index <= 6; index++) if (!used[index]) return index; return 6; }
    /**
     * Positive values get a leading "+"; zero and negatives print as they are, so 0.5 becomes
     * "+0.5" and -2.0 stays "-2.0".
     */
    private static String signed(double value) { return value > 0.0 ? "+" + value : Double.toString(value); }
    private static String signed(int value) { return value > 0 ? "+" + value : Integer.toString(value); }
    /**
     * One laid-out row: its rectangle from the last render and its index in the JSON array.
     */
    private record Row(int x, int y, int width, int height, int index) { boolean contains(double mouseX, double mouseY) { return inside(mouseX, mouseY, x, y, width, height); } }

}
