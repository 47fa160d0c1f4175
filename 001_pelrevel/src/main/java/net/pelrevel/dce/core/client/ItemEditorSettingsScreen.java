/*
 * Edits the item editor settings JSON: a list of categories, each with a name and a carrier
 * behavior, a list of rarities, each with a name and a color, and tooltip options (a stats switch,
 * four format strings and a section order). The one JsonObject `draft` is the shared state.
 * Widgets are built from it. syncDraft copies typed text back into the currently selected entries,
 * and pullState clamps the selection indices and reloads the mirrored carrier and switch values
 * from it. Handlers that change structure or selection call syncDraft first, then edit the draft,
 * then call pullState and init() to rebuild the widgets. Row hit boxes are recorded while the
 * lists render and are read back by the click handler.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.item.ItemDefinitionIndex;
import net.pelrevel.dce.core.item.ItemEditorSettings;
import net.pelrevel.dce.core.item.ItemEditorSettingsIndex;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.stat.StatSetDefinition;
import net.minecraft.client.gui.GuiGraphics;

/** Settings JSON 편집 화면. */
final class ItemEditorSettingsScreen extends DatabaseJsonEditorScreen {
  /**
   * Pretty-printing Gson that serializes the draft, both for the saved text and for the fromJson
   * round trip in currentJson.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  /**
   * Top of the category and rarity lists, placed just below the tool row drawn at y 136.
   */
  private static final int ENTRY_LIST_Y = 164;
  private static final int ENTRY_LIST_HEIGHT = 136;
  /**
   * Carrier values offered by the picker, in this order; each one is also the suffix of its
   * translation key "dochi.item_settings.behavior.<carrier>".
   */
  private static final List<String> CARRIERS = List.of("generic", "weapon", "helmet", "chestplate", "leggings", "boots", "consumable");
  /**
   * Working JSON tree that is edited in place. It starts from the defaults, so pullState in the
   * constructor always has arrays to read.
   */
  private JsonObject draft = ItemEditorSettings.defaults().root();
  /**
   * Identity-based sets, because JsonElement equality compares contents and two entries with equal
   * contents must stay separately checkable; they hold references into the draft, so they are
   * cleared whenever the draft is replaced.
   */
  private final java.util.Set<JsonElement> checkedCategories = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
  private final java.util.Set<JsonElement> checkedRarities = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * One of "category", "rarity" or "section"; it chooses which list the copy and paste shortcuts
   * act on and is set by row clicks and tool buttons.
   */
  private String listFocus = "category";
  /**
   * The three selection indices can go out of range after deletes or a reload; pullState clamps
   * each one to its list.
   */
  private int selectedCategory;
  private int selectedRarity;
  private int selectedSection;
  /**
   * Mirrors of the selected category's carrier and of tooltip showStats; pullState reads them from
   * the draft and syncDraft writes them back.
   */
  private String categoryCarrier = "generic";
  private boolean showStats = true;
  private final net.pelrevel.dce.core.api.client.EditorLabelList completeCategories = new net.pelrevel.dce.core.api.client.EditorLabelList();
  private final net.pelrevel.dce.core.api.client.EditorLabelList completeRarities = new net.pelrevel.dce.core.api.client.EditorLabelList();
  private final net.pelrevel.dce.core.api.client.EditorLabelList completeSections = new net.pelrevel.dce.core.api.client.EditorLabelList();
  /**
   * Hit boxes of the rows drawn in the last frame. Each render replaces the rows of its own kind,
   * so clicks only match what was last drawn.
   */
  private final List<Row> rows = new ArrayList<>();
  /**
   * Screen to return to; may be null, in which case returnToItems falls back to navigation history
   * or a new item editor.
   */
  private final ItemEditorScreen returnOwner;

  ItemEditorSettingsScreen(int entityId, DialogueDocument document) {
    this(entityId, document, null);
  }

  /**
   * pullState runs before the load request, so the default draft is consistent and shown until
   * applyLoadedJson replaces it.
   */
  ItemEditorSettingsScreen(int entityId, DialogueDocument document, ItemEditorScreen owner) {
    super(entityId, document, "dochi.item_settings.title");
    returnOwner = owner;
    pullState();
    requestDocumentLoad("editor_settings.json");
  }
  @Override protected String jsonKind() { return "item_editor_settings"; }
  @Override protected String titleText() { return tr("dochi.item_settings.title"); }
  @Override protected String subtitleText() { return tr("dochi.item_settings.subtitle"); }
  /**
   * The checked sets are cleared first because they still point into the tree that is being
   * discarded.
   */
  @Override protected void resetDraft() {
    checkedCategories.clear();
    checkedRarities.clear();
    draft = ItemEditorSettings.defaults().root();
    selectedCategory = selectedRarity = selectedSection = 0;
    pullState();
  }
  /**
   * Writes text-box values into the JSON entries at the clamped selected indices, passing each
   * entry's current value as the fallback to field. It must run before any change of selection or
   * structure, or typed text is lost or lands on the wrong entry.
   */
  @Override protected void syncDraft() {
    JsonObject category = selected(array(draft, "categories"), selectedCategory);
    if (category != null) {
      String name = field("categoryName", StatSetDefinition.string(category, "name", "Category"));
      category.addProperty("name", name);
      category.addProperty("carrier", categoryCarrier);
    }
    JsonObject rarity = selected(array(draft, "rarities"), selectedRarity);
    if (rarity != null) {
      rarity.addProperty("name", field("rarityName", StatSetDefinition.string(rarity, "name", "Rarity")));
      rarity.addProperty("color", field("rarityColor", StatSetDefinition.string(rarity, "color", "#D8DDE8")));
    }
    JsonObject tooltip = StatSetDefinition.object(draft, "tooltip");
    tooltip.addProperty("showStats", showStats);
    tooltip.addProperty("requirementFormat", field("requirementFormat",
        StatSetDefinition.string(tooltip, "requirementFormat", "{stat}: {required}")));
    tooltip.addProperty("bonusFormat", field("bonusFormat",
        StatSetDefinition.string(tooltip, "bonusFormat", "{stat}: +{amount}")));
    tooltip.addProperty("scalingFormat", field("scalingFormat",
        StatSetDefinition.string(tooltip, "scalingFormat", "{stat}: +{per_point} {attribute}/point")));
    tooltip.addProperty("attributeFormat", field("attributeFormat",
        StatSetDefinition.string(tooltip, "attributeFormat", "{attribute}: {amount}")));
  }
  /**
   * Round-trips the draft through ItemEditorSettings.fromJson to produce its normalized output; if
   * that parse yields null, the raw pretty-printed draft is returned instead.
   */
  @Override protected String currentJson() { var dto = ItemEditorSettings.fromJson(GSON.toJson(draft)); return dto == null ? GSON.toJson(draft) : dto.toJson(); }
  @Override protected String suggestedFileName() { return "editor_settings.json"; }
  /**
   * Invalid JSON only sets a status message and keeps the current draft. Valid JSON replaces the
   * draft, drops the stale checks and resets every selection to the first entry.
   */
  @Override protected void applyLoadedJson(String name, String json) {
    var dto = ItemEditorSettings.fromJson(json);
    if (dto == null) { status = tr("dochi.database_editor.status.invalid_json"); return; }
    checkedCategories.clear(); checkedRarities.clear(); draft = dto.root(); selectedCategory = selectedRarity = selectedSection = 0;
    pullState();
  }
  @Override protected boolean guardedDocument() { return true; }
  @Override protected boolean validLoadedJson(String json) { return ItemEditorSettings.fromJson(json) != null; }

  /**
   * Accepts 6 or 8 hex digits, with an optional leading '#' and in either case; for example
   * "#d8dde8" and "FF8800CC" pass, while "#fff" fails.
   */
  @Override protected boolean canNavigateDraft() {
    if (!field("rarityColor", "#D8DDE8").matches("(?i)#?[0-9a-f]{6}([0-9a-f]{2})?")) {
      status = tr("dochi.item_editor.validation.color"); return false;
    }
    return true;
  }
  @Override protected boolean canSaveDraft() { return canNavigateDraft(); }

  /**
   * Before reopening the owner it refreshes the owner's item support; without an owner it goes
   * back through history if it can, else opens a fresh item editor.
   */
  private void returnToItems() {
    if (returnOwner != null) { returnOwner.refreshItemSupport(); EditorGuiScaleGuard.openEditorScreen(returnOwner); }
    else if (EditorNavigation.canBack(this)) EditorNavigation.back(this);
    else EditorGuiScaleGuard.openEditorScreen(new ItemEditorScreen(entityId, document));
  }

  /**
   * With an invalid color the screen stays open and only the status message changes.
   */
  @Override public void onClose() { if (canNavigateDraft()) { syncDraft(); returnToItems(); } }
  /**
   * Local indexes are reloaded only when the pipeline is not server-authoritative.
   */
  @Override protected void afterSuccessfulSave() { if (!jsonPipeline.serverAuthoritative()) { ItemEditorSettingsIndex.reload(); ItemDefinitionIndex.reload(); } }

  @Override protected void addTopbarActions(int startX) {
    addButton(startX, 16, 156, tr("dochi.item_settings.back"), b -> { syncDraft(); returnToItems(); });
  }

  /**
   * pullState runs first so the widgets are built from clamped indices and the current carrier and
   * switch values; the name and carrier widgets appear only when a category is selected.
   */
  @Override protected void buildContentWidgets() {
    pullState();
    JsonArray categories = array(draft, "categories");
    JsonArray rarities = array(draft, "rarities");
    JsonObject category = selected(categories, selectedCategory);
    JsonObject rarity = selected(rarities, selectedRarity);
    if (category != null) {
      addBox("categoryName", 38, 326, 250, StatSetDefinition.string(category, "name", "Category"), 96);
      // Button width is the label's text width plus 26 px, capped at 250.
      addChoice(38, 364, Math.min(250, font.width(tr("dochi.item_settings.behavior." + categoryCarrier)) + 26),
          tr("dochi.item_settings.behavior." + categoryCarrier), button -> openCarrierPicker());
    }
    addSettingsTools("category", 38, 136, categories, checkedCategories);
    if (rarity != null) {
      addBox("rarityName", 326, 326, 232, StatSetDefinition.string(rarity, "name", "Rarity"), 96);
      addColorBox("rarityColor", 326, 364, 232, StatSetDefinition.string(rarity, "color", "#D8DDE8"), 16);
    }
    addSettingsTools("rarity", 326, 136, rarities, checkedRarities);
    JsonObject tooltip = StatSetDefinition.object(draft, "tooltip");
    addSwitch(604, 120, 166, tr("dochi.item_settings.show_stats"), showStats, button -> {
      // Syncs first to keep typed text, flips and stores the flag, then init() rebuilds the
      // widgets so the switch shows the new value.
      syncDraft(); showStats = !showStats; StatSetDefinition.object(draft, "tooltip").addProperty("showStats", showStats); init();
    });
    addButton(604, 296, 78, tr("dochi.item_settings.move_up"), button -> moveSection(-1));
    addButton(690, 296, 78, tr("dochi.item_settings.move_down"), button -> moveSection(1));
    int formatX = 730;
    // Format boxes take whatever width remains right of x 730, less a 24 px margin, limited to
    // 180..300; for example editorWidth 1000 gives 246 and editorWidth 900 gives 146, raised to
    // 180.
    int formatW = Math.min(300, Math.max(180, editorWidth() - formatX - 24));
    addBox("requirementFormat", formatX, 328, formatW, StatSetDefinition.string(tooltip, "requirementFormat", "{stat}: {required}"), 256);
    addBox("bonusFormat", formatX, 360, formatW, StatSetDefinition.string(tooltip, "bonusFormat", "{stat}: +{amount}"), 256);
    addBox("scalingFormat", formatX, 392, formatW, StatSetDefinition.string(tooltip, "scalingFormat", "{stat}: +{per_point} {attribute}/point"), 256);
    addBox("attributeFormat", formatX, 424, formatW, StatSetDefinition.string(tooltip, "attributeFormat", "{attribute}: {amount}"), 256);
  }

  @Override protected void renderContent(GuiGraphics g, int mx, int my, float partial) {
    // Panels are at least 330 px tall, and the tooltip panel is at least 352 px wide.
    int panelHeight = Math.max(330, editorHeight() - 130);
    drawPanel(g, 24, 98, 276, panelHeight); drawPanel(g, 312, 98, 260, panelHeight); drawPanel(g, 584, 98, Math.max(352, editorWidth() - 608), panelHeight);
    drawTextWithinWidth(g, tr("dochi.item_settings.categories"), 38, 110, completeTextWidth(38), 0xFF8DB7FF, false);
    drawTextWithinWidth(g, tr("dochi.item_settings.rarities"), 326, 110, completeTextWidth(326), 0xFF8DB7FF, false);
    drawTextWithinWidth(g, tr("dochi.item_settings.tooltip"), 598, 110, completeTextWidth(598), 0xFF8DB7FF, false);
    // Drawing the lists also rebuilds `rows`, which handleContentClick depends on.
    renderEntries(g, array(draft, "categories"), 38, ENTRY_LIST_Y, 250, selectedCategory, "category");
    renderEntries(g, array(draft, "rarities"), 326, ENTRY_LIST_Y, 232, selectedRarity, "rarity");
    label(g, tr("dochi.common.name"), 38, 314);
    label(g, tr("dochi.item_settings.behavior"), 38, 352);
    label(g, tr("dochi.common.name"), 326, 314);
    label(g, tr("dochi.item_settings.color"), 326, 352);
    drawTextWithinWidth(g, tr("dochi.item_settings.section_order"), 598, 150, completeTextWidth(598), 0xFF8DB7FF, false);
    renderSections(g);
    label(g, tr("dochi.item_settings.requirement_format"), 598, 334);
    label(g, tr("dochi.item_settings.bonus_format"), 598, 366);
    label(g, tr("dochi.item_settings.scaling_format"), 598, 398);
    label(g, tr("dochi.item_settings.attribute_format"), 598, 430);
    drawTextWithinWidth(g, tr("dochi.item_settings.placeholder_help"), 598, 462, completeTextWidth(598), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
  }

  /**
   * Only left clicks count. A row matches when its label area allows the point, the point lies
   * inside its list's visible area, and it lies inside the row's own box.
   */
  @Override protected boolean handleContentClick(double x, double y, int button) {
    if (button != 0) return false;
    for (Row row : rows) {
      if (!labelAllows("settings." + row.kind, x, y)) continue;
      var complete = row.kind.equals("category") ? completeCategories : row.kind.equals("rarity") ? completeRarities : completeSections;
      if (!complete.contains(x, y) || !row.contains(x, y)) continue;
      syncDraft();
      listFocus = row.kind;
      // The leftmost 28 px of a category or rarity row is its checkbox, which toggles the check
      // without changing the selection; section rows have no checkbox.
      if (!row.kind.equals("section") && x < row.x + 28) {
        JsonArray values = row.kind.equals("category") ? array(draft, "categories") : array(draft, "rarities");
        java.util.Set<JsonElement> checked = row.kind.equals("category") ? checkedCategories : checkedRarities;
        JsonElement value = values.get(row.index);
        // add returns false when the element is already checked, and in that case it is unchecked.
        if (!checked.add(value)) checked.remove(value);
        init(); return true;
      }
      switch (row.kind) {
        case "category" -> selectedCategory = row.index;
        case "rarity" -> selectedRarity = row.index;
        case "section" -> selectedSection = row.index;
      }
      // pullState reloads the carrier for the newly selected category before the widgets are
      // rebuilt.
      pullState();
      init();
      return true;
    }
    return false;
  }

  /**
   * Scrolling, dragging and releasing are not handled here, so each returns false.
   */
  @Override protected boolean handleContentScroll(double x, double y, double delta) { return false; }
  @Override protected boolean handleContentDrag(double x, double y, int button, double dx, double dy) { return false; }
  @Override protected boolean handleContentRelease(double x, double y, int button) { return false; }

  private void renderEntries(GuiGraphics graphics, JsonArray values, int x, int y, int width, int selected, String kind) {
    var list = kind.equals("category") ? completeCategories : completeRarities;
    var checked = kind.equals("category") ? checkedCategories : checkedRarities;
    // Drops checks on elements no longer present in the array, compared by identity, such as
    // entries that were deleted or replaced.
    checked.removeIf(value -> values.asList().stream().noneMatch(element -> element == value));
    // The range test keeps stale row indices from reading past the end of the array.
    list.checkedRows(index -> index >= 0 && index < values.size() && checked.contains(values.get(index)));
    List<List<net.minecraft.network.chat.Component>> labels = new ArrayList<>();
    for (JsonElement element : values) {
      JsonObject value = element.getAsJsonObject();
      // Each row shows two lines, name then id, with empty text for a missing field.
      labels.add(List.of(net.pelrevel.dce.core.DochiGameEditorText.literal(StatSetDefinition.string(value, "name", "")),
          net.pelrevel.dce.core.DochiGameEditorText.literal(StatSetDefinition.string(value, "id", ""))));
    }
    completeRows(graphics, "settings." + kind, list, labels, x, y, width, 136, selected, completeMouseX, completeMouseY, cells -> {
      // The layout callback replaces only this kind's hit boxes, leaving the other lists' rows in
      // place.
      rows.removeIf(row -> kind.equals(row.kind));
      for (LabelFlowLayout.Cell cell : cells) rows.add(new Row(cell.x(), cell.y(), cell.width(), cell.height(), kind, cell.index()));
    });
  }

  private void renderSections(GuiGraphics graphics) {
    JsonArray order = StatSetDefinition.object(draft, "tooltip").getAsJsonArray("sectionOrder");
    List<List<net.minecraft.network.chat.Component>> labels = new ArrayList<>();
    for (int i = 0; i < order.size(); i++)
      labels.add(List.of(net.pelrevel.dce.core.DochiGameEditorText.literal((i + 1) + ". " + tr("dochi.item_settings.section." + order.get(i).getAsString()))));
    completeRows(graphics, "settings.section", completeSections, labels, 604, 168, 164, 118, selectedSection, completeMouseX, completeMouseY, cells -> {
      rows.removeIf(row -> "section".equals(row.kind));
      for (LabelFlowLayout.Cell cell : cells) rows.add(new Row(cell.x(), cell.y(), cell.width(), cell.height(), "section", cell.index()));
    });
  }

  /**
   * Syncs first so text typed into the category name is stored before the picker opens. The pick
   * updates both the mirrored carrier and the selected category's JSON.
   */
  private void openCarrierPicker() {
    syncDraft();
    List<ChoiceEntry> entries = new ArrayList<>();
    for (String carrier : CARRIERS) entries.add(choice(carrier, tr("dochi.item_settings.behavior." + carrier), carrier));
    openChoice(tr("dochi.item_settings.select_behavior"), tr("dochi.item_settings.behavior_help"), categoryCarrier, entries, carrier -> {
      categoryCarrier = carrier;
      JsonObject category = selected(array(draft, "categories"), selectedCategory);
      if (category != null) category.addProperty("carrier", carrier);
    });
  }

  private void addSettingsTools(String kind, int x, int y, JsonArray values, java.util.Set<JsonElement> checked) {
    // An empty list never counts as all checked.
    boolean allChecked = values.size() > 0 && values.asList().stream().allMatch(checked::contains);
    addSelectionCheckbox(x, y, allChecked, b -> { syncDraft(); listFocus = kind; EditorListClipboard.toggleAll(values, checked); init(); });
    addButton(x + 30, y, 52, tr("dochi.common.add"), b -> { listFocus = kind; if (kind.equals("category")) addCategory(); else addRarity(); });
    // Delete is enabled only when more than one entry exists and at least one is checked.
    addButton(x + 88, y, 64, tr("dochi.common.delete"), b -> { listFocus = kind; if (kind.equals("category")) removeCategory(); else removeRarity(); })
        .active = values.size() > 1 && values.asList().stream().anyMatch(checked::contains);
  }

  /**
   * The section list has no clipboard. Key 67 (GLFW's C) copies, and any other key that the
   * shortcut check accepts pastes.
   */
  @Override protected boolean handleListShortcut(int key, int modifiers) {
    if (listFocus.equals("section") || !EditorListClipboard.shortcut(this, key, modifiers)) return false;
    syncDraft(); boolean category = listFocus.equals("category");
    JsonArray values = category ? array(draft, "categories") : array(draft, "rarities");
    java.util.Set<JsonElement> checked = category ? checkedCategories : checkedRarities;
    // The type string, such as "item.settings.category", tags the clipboard payload with the list
    // it came from.
    String type = "item.settings." + listFocus;
    if (key == 67) EditorListClipboard.copy(type, EditorListClipboard.targets(values, checked, category ? selectedCategory : selectedRarity));
    else {
      // Clearing the checks first leaves only the freshly pasted entries checked.
      JsonArray pasted = EditorListClipboard.read(type); checked.clear();
      for (JsonElement element : pasted) { JsonObject copy = element.getAsJsonObject();
        // Each pasted entry gets "<id>_copy", made unique against the existing ids, with the focus
        // name used as the id when the entry has none.
        copy.addProperty("id", uniqueId(values, StatSetDefinition.string(copy, "id", listFocus) + "_copy")); values.add(copy); checked.add(copy); }
      pullState(); init();
    }
    return true;
  }

  /**
   * The id seed follows the list size, so with 3 categories the seed is "category_4"; uniqueId
   * suffixes it if that id is taken, and the new entry becomes the selection.
   */
  private void addCategory() { syncDraft(); JsonArray values = array(draft, "categories");
    String id = uniqueId(values, "category_" + (values.size() + 1)); values.add(ItemEditorSettings.category(id,
      tr("dochi.item_settings.new_category"), "generic")); selectedCategory = values.size() - 1; pullState(); init(); }
  private void removeCategory() { syncDraft(); JsonArray values = array(draft, "categories"); if (values.size() <= 1) return;
    // Walks backward so each removal does not shift indices still to be visited, and stops once
    // one entry remains; for example with 3 entries all checked, indices 2 and 1 are removed and
    // index 0 stays.
    for (int i = values.size() - 1; i >= 0 && values.size() > 1; --i) if (checkedCategories.remove(values.get(i))) values.remove(i); selectedCategory = clamp(selectedCategory, 0, values.size() - 1); pullState(); init(); }
  /**
   * Moves the selection by delta, clamped to the list, after syncing the text of the old
   * selection.
   */
  private void selectCategory(int delta) { syncDraft(); selectedCategory = clamp(selectedCategory + delta, 0, Math.max(0, array(draft, "categories").size() - 1)); pullState(); init(); }
  private void addRarity() { syncDraft(); JsonArray values = array(draft, "rarities");
    String id = uniqueId(values, "rarity_" + (values.size() + 1)); values.add(ItemEditorSettings.rarity(id,
      tr("dochi.item_settings.new_rarity"), "#D8DDE8")); selectedRarity = values.size() - 1; pullState(); init(); }
  private void removeRarity() { syncDraft(); JsonArray values = array(draft, "rarities"); if (values.size() <= 1) return;
    // Same backward removal as removeCategory, keeping at least one rarity.
    for (int i = values.size() - 1; i >= 0 && values.size() > 1; --i) if (checkedRarities.remove(values.get(i))) values.remove(i); selectedRarity = clamp(selectedRarity, 0, values.size() - 1); pullState(); init(); }
  private void selectRarity(int delta) { syncDraft(); selectedRarity = clamp(selectedRarity + delta, 0, Math.max(0, array(draft, "rarities").size() - 1)); pullState(); init(); }
  /**
   * Swaps the selected section with its neighbor and moves the selection along with it; at either
   * end source equals target and nothing changes, for example index 0 moved by -1.
   */
  private void moveSection(int delta) { syncDraft(); JsonArray order = StatSetDefinition.object(draft, "tooltip").getAsJsonArray("sectionOrder");
    int source = clamp(selectedSection, 0, order.size() - 1); int target = clamp(source + delta, 0, order.size() - 1);
    if (source != target) { JsonElement first = order.get(source).deepCopy(); JsonElement second = order.get(target).deepCopy();
      order.set(source, second); order.set(target, first); selectedSection = target; } init(); }
  /**
   * Clamps each index to 0..size-1, or to 0 when the list is empty or sectionOrder is missing. The
   * carrier falls back to "generic" without a category, and showStats defaults to true.
   */
  private void pullState() {
    JsonArray categories = array(draft, "categories"); JsonArray rarities = array(draft, "rarities");
    selectedCategory = clamp(selectedCategory, 0, Math.max(0, categories.size() - 1)); selectedRarity = clamp(selectedRarity, 0, Math.max(0, rarities.size() - 1));
    JsonObject category = selected(categories, selectedCategory); categoryCarrier = category == null ? "generic" : StatSetDefinition.string(category, "carrier", "generic");
    JsonObject tooltip = StatSetDefinition.object(draft, "tooltip"); showStats = StatSetDefinition.bool(tooltip, "showStats", true);
    JsonArray order = tooltip.getAsJsonArray("sectionOrder"); selectedSection = clamp(selectedSection, 0, Math.max(0, order == null ? 0 : order.size() - 1));
  }

  /**
   * A missing or non-array value is replaced by a new empty array attached to root, so even a read
   * leaves the key present and later edits land in the draft.
   */
  private static JsonArray array(JsonObject root, String key) { JsonElement value = root.get(key);
    if (value != null && value.isJsonArray()) return value.getAsJsonArray(); JsonArray result = new JsonArray(); root.add(key, result); return result; }
  /**
   * The index is clamped. The result is null for an empty array or a non-object element.
   */
  private static JsonObject selected(JsonArray values, int index) { return values.size() == 0 || !values.get(clamp(index, 0, values.size() - 1)).isJsonObject()
      ? null : values.get(clamp(index, 0, values.size() - 1)).getAsJsonObject(); }
  /**
   * Tries the normalized base, then base_2, base_3 and so on until no object in the array has that
   * id; a blank normalized seed starts from "entry".
   */
  private static String uniqueId(JsonArray values, String seed) {
    String base = StatSetDefinition.normalizeId(seed); String candidate = base.isBlank() ? "entry" : base; int serial = 2;
    while (containsId(values, candidate)) candidate = base + "_" + serial++; return candidate; }
  /**
   * Only object elements are compared, by their "id" string.
   */
  private static boolean containsId(JsonArray values, String id) { for (JsonElement value : values)
      if (value.isJsonObject() && id.equals(StatSetDefinition.string(value.getAsJsonObject(), "id", "")))
        return true; return false; }
  private void label(GuiGraphics g, String text, int x, int y) { drawTextWithinWidth(g, text, x, y, completeTextWidth(x), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled()); }

  /**
   * Hit box of one drawn row; index points into the array of the list named by kind.
   */
  private record Row(int x, int y, int width, int height, String kind, int index) {
    boolean contains(double mouseX, double mouseY) { return DatabaseJsonEditorScreen.inside(mouseX, mouseY, x, y, width, height); } }
}
