package net.pelrevel.dce.core.client;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.faction.CustomNpcFactionAdapter;
import net.pelrevel.dce.core.faction.FactionSettings;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;

@Environment(EnvType.CLIENT)
final class FactionEditorScreen extends Screen
        implements ServerJsonClientReceiver {
    private final Map<String, LabelFlowLayout.Rows> fullRowMetrics = new HashMap<>();
    private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();

    private JsonObject draft = FactionSettings.defaults().toJson();
    private JsonArray availableFactions = new JsonArray();
    private boolean dirty;
    private boolean guiScrollbarDragging;
    private int guiScrollbarGrabOffsetY;
    private boolean factionPickerScrollbarDragging;
    private int factionPickerScrollbarGrabOffsetY;
    private int selectedState;
    private int selectedFaction;
    private int factionScroll;
    private int selectedManagedFaction;
    private boolean factionStateScope;
    /**
     * -1 means no faction is chosen for state scope.
     */
    private int selectedStateFactionId = -1;
    private PickerPurpose factionPickerPurpose = PickerPurpose.HOSTILE;
    private String factionPickerSearch = "";
    private int factionPickerScroll;
    private final Set<Integer> factionPickerSelection = new LinkedHashSet<>();
    private boolean factionOrderDragging;
    private boolean factionOrderDragMoved;
    /**
     * -1 means no drag is in progress.
     */
    private int draggedFactionId = -1;
    private int factionOrderDropIndex = -1;
    private double factionOrderDragStartX;
    private double factionOrderDragStartY;
    private double factionOrderGrabOffsetX;
    private double factionOrderGrabOffsetY;
    private int factionOrderDragWidth;
    private int factionOrderDragHeight;
    private long lastFactionOrderAutoScrollMs;
    private int guiScroll;
    private int settingsScroll;
    private boolean settingsScrollbarDragging;
    private int settingsScrollbarGrabOffsetY;
    private String status = "";

    private ListViewport guiViewport;
    private ListViewport settingsViewport;
    private ListViewport factionPickerViewport;
    private ListViewport factionViewport;

    @Environment(EnvType.CLIENT) private record ListScrollbar(int x, int y, int width, int height, int thumbY, int thumbHeight, boolean visible) {
        // The hit area extends 6 pixels to each side of the track.
        private boolean contains(double mouseX, double mouseY) { return visible && mouseX >= x - 6 && mouseX <= x + width + 6 && mouseY >= y && mouseY <= y + height; }
        private boolean thumbContains(double mouseY) { return visible && mouseY >= thumbY && mouseY <= thumbY + thumbHeight; }
        /**
         * The offset is clamped to the thumb, so a press just outside its edge still grabs it at
         * the end.
         */
        private int grabOffset(double mouseY) { return clamp((int) Math.round(mouseY) - thumbY, 0, thumbHeight); }
    }
    @Environment(EnvType.CLIENT) private enum PickerPurpose { HOSTILE, STATE_SCOPE }
    @Environment(EnvType.CLIENT) private record FactionCatalog(int id, String name, String color, boolean hidden) {}

    private boolean beginGuiScrollbarDrag(double mouseX, double mouseY) {
        if (guiViewport == null) return false;
        ListScrollbar scrollbar = guiViewport.scrollbar(guiScroll);
        if (!scrollbar.contains(mouseX, mouseY)) return false;
        guiScrollbarDragging = true;
        // A click on the track outside the thumb grabs the thumb at its middle, so the thumb
        // centres under the pointer.
        guiScrollbarGrabOffsetY = scrollbar.thumbContains(mouseY) ? scrollbar.grabOffset(mouseY) : scrollbar.thumbHeight() / 2;
        // Updating right away makes a track click jump before any drag event arrives.
        updateGuiScrollFromMouse(mouseY);
        return true;
    }

    private void updateGuiScrollFromMouse(double mouseY) {
        if (guiViewport != null) guiScroll = guiViewport.scrollFromMouse(mouseY, guiScrollbarGrabOffsetY);
    }

    private boolean beginFactionPickerScrollbarDrag(double mouseX, double mouseY) {
        if (factionPickerViewport == null) return false;
        ListScrollbar scrollbar = factionPickerViewport.scrollbar(factionPickerScroll);
        if (!scrollbar.contains(mouseX, mouseY)) return false;
        factionPickerScrollbarDragging = true;
        factionPickerScrollbarGrabOffsetY = scrollbar.thumbContains(mouseY)
                ? scrollbar.grabOffset(mouseY) : scrollbar.thumbHeight() / 2;
        updateFactionPickerScrollFromMouse(mouseY);
        return true;
    }

    private void updateFactionPickerScrollFromMouse(double mouseY) {
        if (factionPickerViewport != null) {
            factionPickerScroll = factionPickerViewport.scrollFromMouse(
                    mouseY, factionPickerScrollbarGrabOffsetY);
        }
    }

    private boolean beginSettingsScrollbarDrag(double mouseX, double mouseY) {
        if (settingsViewport == null) return false;
        ListScrollbar scrollbar = settingsViewport.scrollbar(settingsScroll);
        if (!scrollbar.contains(mouseX, mouseY)) return false;
        settingsScrollbarDragging = true;
        settingsScrollbarGrabOffsetY = scrollbar.thumbContains(mouseY)
                ? scrollbar.grabOffset(mouseY) : scrollbar.thumbHeight() / 2;
        updateSettingsScrollFromMouse(mouseY);
        return true;
    }

    private void updateSettingsScrollFromMouse(double mouseY) {
        if (settingsViewport != null) {
            settingsScroll = settingsViewport.scrollFromMouse(mouseY,
                    settingsScrollbarGrabOffsetY);
        }
    }

    private GuiEventListener focusedWidget() { return getFocused(); }
    private boolean isFocusedWidget(GuiEventListener listener) { return getFocused() == listener; }
    private void invokeFocus(GuiEventListener listener) {
        EditorFocusTraversal.focusWidget(this, children(), listener);
        fullForms.reveal(listener);
    }
    /**
     * A null listener never consumes the event.
     */
    private static boolean invokeMouseClicked(GuiEventListener listener, double mouseX, double mouseY, int button) { return listener != null && listener.mouseClicked(mouseX, mouseY, button); }
    private static boolean invokeKeyPressed(GuiEventListener listener, int key, int scan, int modifiers) { return listener != null && listener.keyPressed(key, scan, modifiers); }
    private static boolean invokeCharTyped(GuiEventListener listener, char ch, int modifiers) { return listener != null && listener.charTyped(ch, modifiers); }
    private static boolean invokeMouseDragged(GuiEventListener listener, double mouseX, double mouseY, int button, double deltaX, double deltaY) { return listener != null && listener.mouseDragged(mouseX, mouseY, button, deltaX, deltaY); }
    private static boolean invokeMouseReleased(GuiEventListener listener, double mouseX, double mouseY, int button) { return listener != null && listener.mouseReleased(mouseX, mouseY, button); }
    private static void setBoxResponder(EditBox box, Consumer<String> responder) { box.setResponder(responder); }
    private static void setBoxMaxLength(EditBox box, int max) { box.setMaxLength(max); }
    private static void setBoxBordered(EditBox box, boolean bordered) { box.setBordered(bordered); }
    private static void setBoxValue(EditBox box, String value) { box.setValue(value == null ? "" : value); }
    /**
     * The getters below return "" or 0 for a null box, so callers need no null checks.
     */
    private static String getBoxValue(EditBox box) { return box == null ? "" : box.getValue(); }
    private static void setMultilineMaxLength(MultiLineEditBox box, int max) { box.setCharacterLimit(max); }
    private static void setMultilineValue(MultiLineEditBox box, String value) { box.setValue(value == null ? "" : value); }
    private static void setMultilineValueListener(MultiLineEditBox box, Consumer<String> listener) { box.setValueListener(listener); }
    private static String getMultilineValue(MultiLineEditBox box) { return box == null ? "" : box.getValue(); }
    private static MultilineTextField multilineTextField(MultiLineEditBox box) { return MultilineEditBoxAccess.textField(box); }
    private static String multilineTextValue(MultilineTextField textField) { return textField == null ? "" : textField.value(); }
    private static Iterable<?> multilineTextLines(MultilineTextField textField) { return textField == null ? null : textField.iterateLines(); }
    private static int multilineTextCursor(MultilineTextField textField) { return textField == null ? 0 : textField.cursor(); }
    private static boolean multilineTextHasSelection(MultilineTextField textField) { return textField != null && textField.hasSelection(); }
    private static Object multilineTextSelection(MultilineTextField textField) { return textField == null ? null : textField.getSelected(); }
    private static double multilineScrollAmount(MultiLineEditBox box) { return MultilineEditBoxAccess.scrollAmount(box); }
    private static int stringViewBegin(Object view) { return MultilineEditBoxAccess.beginIndex(view); }
    private static int stringViewEnd(Object view) { return MultilineEditBoxAccess.endIndex(view); }
    /**
     * With faction scope on and a faction chosen, this uses that faction's override only if it is
     * a JSON object. Otherwise it falls back to the global draft, so edits go to the draft.
     */
    private JsonObject activeStateProfile() { if (factionStateScope && selectedStateFactionId >= 0) { JsonObject overrides = object(draft, "stateOverrides"); JsonElement value = overrides.get(Integer.toString(selectedStateFactionId)); return value != null && value.isJsonObject() ? value.getAsJsonObject() : draft; } return draft; }
    private boolean hasActiveStateOverride() { return factionStateScope && selectedStateFactionId >= 0 && object(draft, "stateOverrides").has(Integer.toString(selectedStateFactionId)); }
    /**
     * The active tab is synced before copying so pending field edits land in the draft. The deep
     * copies keep later edits to the override from changing the global states.
     */
    private void createStateOverride() { if (selectedStateFactionId < 0) { status = tr("dochi.faction_editor.statuses.select_faction_first"); return; } syncActiveTab(); JsonObject profile = new JsonObject(); profile.addProperty("mode", string(draft, "mode", "native")); profile.add("nativeStates", object(draft, "nativeStates").deepCopy()); profile.add("states", array(draft, "states").deepCopy()); JsonObject overrides = object(draft, "stateOverrides"); overrides.add(Integer.toString(selectedStateFactionId), profile); draft.add("stateOverrides", overrides); selectedState = 0; dirty = true; status = tr("dochi.faction_editor.statuses.override_created"); init(); }
    /**
     * Removing the override makes activeStateProfile fall back to the global draft. The selection
     * is reset and the screen rebuilt for the same reason.
     */
    private void removeStateOverride() { if (selectedStateFactionId < 0) return; JsonObject overrides = object(draft, "stateOverrides"); overrides.remove(Integer.toString(selectedStateFactionId)); draft.add("stateOverrides", overrides); selectedState = 0; dirty = true; status = tr("dochi.faction_editor.statuses.override_removed"); init(); }
    /**
     * Returns the first id in display order, or -1 when the catalog is empty.
     */
    private int firstFactionId() { return factionCatalog().stream().mapToInt(FactionCatalog::id).findFirst().orElse(-1); }
    private String stateScopeFactionLabel() { if (selectedStateFactionId < 0) return tr("dochi.faction_editor.statuses.select_faction"); return factionName(selectedStateFactionId) + "  [#" + selectedStateFactionId + "]"; }
    /**
     * Unknown ids get the same "Faction <id>" label the catalog uses for placeholders.
     */
    private String factionName(int id) { for (FactionCatalog entry : factionCatalog()) if (entry.id == id) return entry.name; return "Faction " + id; }
    /**
     * A faction not in availableFactions gets a preview with thresholds 0/600/800 and a default
     * blue colour.
     */
    private CustomNpcFactionAdapter.FactionDefinition previewFaction(int id) { for (JsonElement element : availableFactions) { if (element == null || !element.isJsonObject()) continue; JsonObject o = element.getAsJsonObject(); if (integer(o, "id", -1) == id) return new CustomNpcFactionAdapter.FactionDefinition(id, string(o, "name", "Preview"), managedFactionColorValue(o), integer(o, "defaultPoints", 0), integer(o, "neutralPoints", 600), integer(o, "friendlyPoints", 800), bool(o, "hidden", false)); } return new CustomNpcFactionAdapter.FactionDefinition(id, "Preview", 0x8DB7FF, 0, 600, 800, false); }
    /**
     * An empty state list gets a default Neutral state with minPoints 0, so there is always a
     * state to select. selectedState is clamped into the list's range.
     */
    private JsonObject selectedStateObject() { JsonArray states = array(activeStateProfile(), "states"); if (states.size() == 0) { JsonObject s = new JsonObject(); s.addProperty("id", "neutral"); s.addProperty("minPoints", 0); s.addProperty("name", "Neutral"); s.addProperty("color", "#D4D4D4"); s.addProperty("description", ""); states.add(s); } selectedState = clamp(selectedState, 0, states.size() - 1); return states.get(selectedState).getAsJsonObject(); }
    /**
     * Returns positions in availableFactions, skipping entries marked delete.
     * selectedManagedFaction indexes into this list, not into availableFactions.
     */
    private List<Integer> visibleManagedFactionIndexes() { List<Integer> out = new ArrayList<>(); for (int i = 0; i < availableFactions.size(); i++) { JsonElement element = availableFactions.get(i); if (element != null && element.isJsonObject() && !bool(element.getAsJsonObject(), "delete", false)) out.add(i); } return out; }
    /**
     * Returns null when every faction is deleted or absent. Otherwise the selection is clamped
     * into range first.
     */
    private JsonObject selectedManagedFaction() { List<Integer> indexes = visibleManagedFactionIndexes(); if (indexes.isEmpty()) return null; selectedManagedFaction = clamp(selectedManagedFaction, 0, indexes.size() - 1); JsonElement e = availableFactions.get(indexes.get(selectedManagedFaction)); return e != null && e.isJsonObject() ? e.getAsJsonObject() : null; }
    /**
     * The comparison ignores case and skips deleted entries, so a deleted faction's name can be
     * reused.
     */
    private boolean managedFactionNameExists(String name) { for (JsonElement e : availableFactions) if (e != null && e.isJsonObject() && !bool(e.getAsJsonObject(), "delete", false) && name.equalsIgnoreCase(string(e.getAsJsonObject(), "name", ""))) return true; return false; }
    /**
     * Accepts "#RRGGBB" or a JSON number, masked to 24 bits. "#8DB7FF" gives 0x8DB7FF. A null,
     * short-form or unparsable value gives white.
     */
    private static int managedFactionColorValue(JsonObject faction) { JsonElement value = faction == null ? null : faction.get("color"); if (value == null || value.isJsonNull()) return 0xFFFFFF; try { String text = value.getAsString().trim(); if (text.startsWith("#") && text.length() == 7) return Integer.parseInt(text.substring(1), 16) & 0xFFFFFF; return value.getAsInt() & 0xFFFFFF; } catch (RuntimeException ignored) { return 0xFFFFFF; } }
    private static String managedFactionColor(JsonObject faction) { return String.format(Locale.ROOT, "#%06X", managedFactionColorValue(faction)); }
    /**
     * A leading '#' is optional, but exactly six hex digits are required. "FF0000" gives 0xFF0000,
     * while "#FFF" or "zzzzzz" returns the fallback.
     */
    private static int parseColorValue(String value, int fallback) { String clean = value == null ? "" : value.trim(); try { if (clean.startsWith("#")) clean = clean.substring(1); return clean.length() == 6 ? Integer.parseInt(clean, 16) & 0xFFFFFF : fallback; } catch (NumberFormatException ignored) { return fallback; } }
    /**
     * Entries in "hostileIds" that are not integers are dropped silently.
     */
    private static String hostileIdsText(JsonObject faction) { List<String> ids = new ArrayList<>(); for (JsonElement element : array(faction, "hostileIds")) try { ids.add(Integer.toString(element.getAsInt())); } catch (RuntimeException ignored) { } return String.join(", ", ids); }
    /**
     * Same skipping rule as hostileIdsText, and names come from the catalog.
     */
    private String hostileFactionSummary(JsonObject faction) { List<String> names = new ArrayList<>(); for (JsonElement element : array(faction, "hostileIds")) try { int id = element.getAsInt(); names.add(factionName(id) + " [#" + id + "]"); } catch (RuntimeException ignored) { } if (names.isEmpty()) return tr("dochi.faction_editor.faction_picker.none_selected"); return tr("dochi.faction_editor.faction_picker.selected_count", names.size(), String.join(", ", names)); }
    /**
     * The hostile picker leaves out the faction being edited so it cannot be marked hostile to
     * itself. Selected ids missing from the catalog stay listed as hidden grey "Missing faction"
     * entries.
     */
    private List<FactionCatalog> filteredFactionPickerEntries() { Map<Integer, FactionCatalog> entries = new LinkedHashMap<>(); int excluded = factionPickerPurpose == PickerPurpose.HOSTILE ? integer(selectedManagedFaction(), "id", -1) : -1; for (FactionCatalog entry : factionCatalog()) if (entry.id != excluded) entries.put(entry.id, entry); for (int id : factionPickerSelection) if (id >= 0 && id != excluded) entries.putIfAbsent(id, new FactionCatalog(id, "Missing faction " + id, "#6E747D", true)); String q = factionPickerSearch == null ? "" : factionPickerSearch.trim().toLowerCase(Locale.ROOT); return entries.values().stream().filter(e -> q.isBlank() || e.name.toLowerCase(Locale.ROOT).contains(q) || Integer.toString(e.id).contains(q)).sorted(Comparator.comparing((FactionCatalog e) -> e.name, String.CASE_INSENSITIVE_ORDER).thenComparingInt(FactionCatalog::id)).toList(); }
    /**
     * Builds the faction list from three sources. Managed entries come first, skipping ids below 0
     * and entries marked delete; a later entry with the same id replaces an earlier one. Ids that
     * only appear as keys of draft "factions" or "stateOverrides" then get a white placeholder
     * named "Faction <id>".
     */
    private List<FactionCatalog> factionCatalog() { Map<Integer, FactionCatalog> result = new LinkedHashMap<>(); for (JsonElement element : availableFactions) { if (element == null || !element.isJsonObject()) continue; JsonObject entry = element.getAsJsonObject(); int id = integer(entry, "id", -1); if (id < 0 || bool(entry, "delete", false)) continue; result.put(id, new FactionCatalog(id, string(entry, "name", "Faction " + id), managedFactionColor(entry), bool(entry, "hidden", false))); } for (String key : object(draft, "factions").keySet()) { int id = parseInt(key, -1); if (id >= 0) result.putIfAbsent(id, new FactionCatalog(id, "Faction " + id, "#FFFFFF", false)); } for (String key : object(draft, "stateOverrides").keySet()) { int id = parseInt(key, -1); if (id >= 0) result.putIfAbsent(id, new FactionCatalog(id, "Faction " + id, "#FFFFFF", false)); } Map<Integer, Integer> explicitOrder = new LinkedHashMap<>(); JsonElement orderElement = draft.get("factionOrder"); if (orderElement != null && orderElement.isJsonArray()) { int rank = 0; for (JsonElement element : orderElement.getAsJsonArray()) { try { int id = element.getAsInt(); if (id >= 0) explicitOrder.putIfAbsent(id, rank++); } catch (RuntimeException ignored) { } } } Map<Integer, Integer> legacyOrder = new LinkedHashMap<>(); JsonObject presentations = object(draft, "factions"); for (String key : presentations.keySet()) { int id = parseInt(key, -1); JsonElement element = presentations.get(key); if (id >= 0 && element != null && element.isJsonObject()) legacyOrder.put(id, integer(element.getAsJsonObject(), "sortOrder", 0)); } return result.values().stream().sorted(Comparator.comparingInt((FactionCatalog entry) -> explicitOrder.getOrDefault(entry.id, Integer.MAX_VALUE)).thenComparingInt(entry -> legacyOrder.getOrDefault(entry.id, 0)).thenComparing(entry -> entry.name, String.CASE_INSENSITIVE_ORDER).thenComparingInt(entry -> entry.id)).toList(); }
    /**
     * A press outside the catalog's index range cancels any drag. The grab offset and row size are
     * kept so the dragged row can be drawn at the same spot under the pointer.
     */
    private void beginFactionOrderDrag(HitRow row, double mouseX, double mouseY) { List<FactionCatalog> catalog = factionCatalog(); int index = row == null ? -1 : row.index; if (index < 0 || index >= catalog.size()) { cancelFactionOrderDrag(); return; } selectedFaction = index; factionOrderDragging = true; factionOrderDragMoved = false; draggedFactionId = catalog.get(index).id; factionOrderDropIndex = index; factionOrderDragStartX = mouseX; factionOrderDragStartY = mouseY; factionOrderGrabOffsetX = mouseX - row.x; factionOrderGrabOffsetY = mouseY - row.y; factionOrderDragWidth = row.width; factionOrderDragHeight = row.height; lastFactionOrderAutoScrollMs = 0L; }
    /**
     * Auto-scrolls while the pointer is inside an edge band of height/5, clamped to 10..20 pixels.
     * A height of 80 gives 16, 200 gives 20 and 30 gives 10. Each step is 24 pixels, and steps are
     * at most one per 120 ms, so holding near an edge scrolls at a steady rate rather than once
     * per mouse event.
     */
    private void updateFactionOrderDrag(double mouseX, double mouseY) { if (!factionOrderDragging || factionViewport == null) return; long now = System.currentTimeMillis(); int edge = Math.min(20, Math.max(10, factionViewport.height() / 5)); int nextScroll = factionScroll; if (mouseY < factionViewport.y() + edge) nextScroll -= 24; else if (mouseY >= factionViewport.y() + factionViewport.height() - edge) nextScroll += 24; nextScroll = clamp(nextScroll, 0, factionViewport.maxScroll()); if (nextScroll != factionScroll && now - lastFactionOrderAutoScrollMs >= 120L) { factionScroll = nextScroll; lastFactionOrderAutoScrollMs = now; populateCompleteRows(); } List<FactionCatalog> catalog = factionCatalog(); if (catalog.isEmpty()) { factionOrderDropIndex = -1; return; } LabelFlowLayout.Rows metrics = fullRowMetrics.get("factions"); int row = metrics == null ? -1 : metrics.at(mouseY - factionViewport.y() + factionScroll); factionOrderDropIndex = clamp(row < 0 ? (mouseY < factionViewport.y() ? 0 : catalog.size() - 1) : row, 0, catalog.size() - 1); }
    /**
     * The order changes only if the drag moved, the dragged id is still in the catalog and the
     * target differs from the source. The target is applied after removal, so moving index 1 to 3
     * in [A,B,C,D] gives [A,C,D,B]. Afterwards the dragged faction is reselected by id, because
     * its index may have changed.
     */
    private void finishFactionOrderDrag() { List<FactionCatalog> catalog = new ArrayList<>(factionCatalog()); int source = -1; for (int index = 0; index < catalog.size(); index++) if (catalog.get(index).id == draggedFactionId) { source = index; break; } int target = clamp(factionOrderDropIndex, 0, Math.max(0, catalog.size() - 1)); int selectedId = draggedFactionId; boolean changed = factionOrderDragMoved && source >= 0 && target >= 0 && source != target; if (changed) { FactionCatalog moved = catalog.remove(source); catalog.add(clamp(target, 0, catalog.size()), moved); writeFactionOrder(catalog); status = tr("dochi.faction_editor.status.order_changed"); } cancelFactionOrderDrag(); for (int index = 0; index < catalog.size(); index++) if (catalog.get(index).id == selectedId) { selectedFaction = index; break; } init(); }
}
