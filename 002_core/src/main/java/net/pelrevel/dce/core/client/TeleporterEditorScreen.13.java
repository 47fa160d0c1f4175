package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroupEditorModel;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.EditorViewport;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.MultiLineEditBox;

@Environment(EnvType.CLIENT)
final class TeleporterEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
	private final int entityId;
	private final DialogueDocument editorDocument;
	private final Map<String, EditBox> fields = new LinkedHashMap<>();
	private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
	private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
	// 選択を保持する集合は ID(String) 単位。
	private final Set<String> checkedDestinations = new HashSet<>();
	private final Set<String> checkedCategories = new HashSet<>();
	// コマンドは identity で追う。
	private final Set<JsonElement> checkedCommands = Collections.newSetFromMap(new IdentityHashMap<>());

	private TeleporterDocument draft = TeleporterDocument.defaults();
	private String currentPath = "";
	// カテゴリ ID。""=未分類。
	private String selectedCategory = "";
	private String categorySearch = "";
	private String selectedDestination = "";
	private String destinationSearch = "";
	private int categoryScroll;
	private int destinationScroll;
	private int interactionConditionIndex;
	private int destinationConditionIndex;
	private int interactionConditionScroll;
	private int destinationConditionScroll;
	private DestinationDetailTab destinationDetailTab = DestinationDetailTab.INFO;
	private int selectedCommandIndex = -1;
	private int commandScroll;
	private boolean initialized;
	private boolean loaded = true;
	private boolean dirty;
	private boolean closeConfirmOpen;
	private FlyoutMode flyoutMode = FlyoutMode.NONE;
	private boolean saveAsOpen;
	private String status = "";
	private Section activeSection = Section.CATEGORIES;
	private PickerMode pickerMode = PickerMode.NONE;
	private TeleporterEditorScreen modalBackground;
	private ListViewport interactionConditionViewport;
	private ListViewport destinationConditionViewport;

	/**
	 * Builds a frozen copy of this screen for drawing behind an open flyout, picker, save-as or
	 * close-confirm dialog. It is created once per modal session and reused until no modal is
	 * open, when it is dropped.
	 */
	private void prepareModalBackground() {
		boolean modal = this.flyoutMode != FlyoutMode.NONE || this.pickerMode != PickerMode.NONE
				|| this.saveAsOpen || this.closeConfirmOpen;
		if (!modal) {
			this.modalBackground = null;
			return;
		}
		if (this.modalBackground != null) {
			return;
		}
		TeleporterEditorScreen background = new TeleporterEditorScreen(this.entityId, this.editorDocument, "create_new");
		background.initialized = true;
		// The draft is copied, not shared, so edits made while the modal is open do not show
		// through the background.
		background.draft = this.draft.copy();
		background.loaded = this.loaded;
		background.dirty = this.dirty;
		background.currentPath = this.currentPath;
		background.status = this.status;
		background.activeSection = this.activeSection;
		background.destinationDetailTab = this.destinationDetailTab;
		background.selectedCategory = this.selectedCategory;
		background.selectedDestination = this.selectedDestination;
		background.categorySearch = this.categorySearch;
		background.destinationSearch = this.destinationSearch;
		background.categoryScroll = this.categoryScroll;
		background.destinationScroll = this.destinationScroll;
		background.interactionConditionIndex = this.interactionConditionIndex;
		background.destinationConditionIndex = this.destinationConditionIndex;
		background.interactionConditionScroll = this.interactionConditionScroll;
		background.destinationConditionScroll = this.destinationConditionScroll;
		background.selectedCommandIndex = this.selectedCommandIndex;
		background.commandScroll = this.commandScroll;
		background.checkedDestinations.addAll(this.checkedDestinations);
		background.checkedCategories.addAll(this.checkedCategories);
		background.fullForms.copyScrollFrom(this.fullForms);
		for (ConditionScope scope : ConditionScope.values()) {
			// Each scope restores its checks against the background's own condition group, which
			// comes from the copied draft.
			background.restoreConditionChecks(background.conditionGroup(scope), checkedConditionIndices(conditionGroup(scope)));
		}

		// Checked commands are tracked by identity, so the copied draft's command elements never
		// match them directly. They are mapped by position instead: whatever is checked at index i
		// in the live list becomes checked at index i in the copy, up to the shorter of the two
		// lists.
		JsonObject current = this.selectedDestination();
		JsonObject copy = background.selectedDestination();
		if (current != null && copy != null) {
			JsonArray before = TeleporterDocument.commands(current);
			JsonArray after = TeleporterDocument.commands(copy);
			for (int index = 0; index < Math.min(before.size(), after.size()); index++) {
				if (this.checkedCommands.contains(before.get(index))) {
					background.checkedCommands.add(after.get(index));
				}
			}
		}

		// Called after all state is copied, so the background's widgets are set up from the copied
		// values.
		background.init(this.minecraft, this.width, this.height);
		this.modalBackground = background;
	}

	/**
	 * In DESTINATION scope with nothing selected, this returns a detached default group. Changes
	 * made to it are never stored in the draft.
	 */
	private JsonObject conditionGroup(ConditionScope scope) {
		if (scope == ConditionScope.INTERACTION) {
			return TeleporterDocument.object(this.draft.root(), "interactionConditions");
		}
		JsonObject destination = this.selectedDestination();
		return destination == null
				? DialogueConditionGroup.defaults()
				: TeleporterDocument.object(destination, "accessConditions");
	}

	/**
	 * Condition objects already present at a matching index are refilled in place and put back
	 * into the new array, so references held to them stay valid. Extra new entries are fresh
	 * objects, and surplus old ones are dropped. In DESTINATION scope with no selected
	 * destination, the result is discarded.
	 */
	private void replaceConditionGroup(ConditionScope scope, JsonObject group) {
		JsonObject normalized = DialogueConditionGroup.normalizeCopy(group);
		JsonArray previous = this.conditionValues(scope);
		JsonArray next = normalized.getAsJsonArray("conditions");
		for (int index = 0; index < Math.min(previous.size(), next.size()); index++) {
			if (previous.get(index).isJsonObject() && next.get(index).isJsonObject()) {
				JsonObject live = previous.get(index).getAsJsonObject();
				JsonObject value = next.get(index).getAsJsonObject();
				live.entrySet().clear();
				for (Map.Entry<String, JsonElement> entry : value.entrySet()) {
					live.add(entry.getKey(), entry.getValue());
				}
				next.set(index, live);
			}
		}
		if (scope == ConditionScope.INTERACTION) {
			this.draft.root().add("interactionConditions", normalized);
			return;
		}
		JsonObject destination = this.selectedDestination();
		if (destination != null) {
			destination.add("accessConditions", normalized);
		}
	}

	private int conditionIndex(ConditionScope scope) {
		return scope == ConditionScope.INTERACTION ? this.interactionConditionIndex : this.destinationConditionIndex;
	}

	private void setConditionIndex(ConditionScope scope, int index) {
		if (scope == ConditionScope.INTERACTION) {
			this.interactionConditionIndex = Math.max(0, index);
		} else {
			this.destinationConditionIndex = Math.max(0, index);
		}
	}

	private int conditionScroll(ConditionScope scope) {
		return scope == ConditionScope.INTERACTION ? this.interactionConditionScroll : this.destinationConditionScroll;
	}

	private void setConditionScroll(ConditionScope scope, int value) {
		if (scope == ConditionScope.INTERACTION) {
			this.interactionConditionScroll = Math.max(0, value);
		} else {
			this.destinationConditionScroll = Math.max(0, value);
		}
	}

	private void setConditionViewport(ConditionScope scope, ListViewport viewport) {
		if (scope == ConditionScope.INTERACTION) {
			this.interactionConditionViewport = viewport;
		} else {
			this.destinationConditionViewport = viewport;
		}
	}

	/**
	 * syncFields runs first so pending text edits reach the draft before the model reads it.
	 * Afterwards init runs so widgets reflect the changed group.
	 */
	private void mutateConditionGroup(ConditionScope scope, Consumer<DialogueConditionGroupEditorModel> mutation) {
		this.syncFields();
		DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(this.conditionGroup(scope));
		model.select(this.conditionIndex(scope));
		mutation.accept(model);
		this.setConditionIndex(scope, model.selectedIndex());
		this.replaceConditionGroup(scope, model.result());
		this.dirty = true;
		this.init();
	}

	private void selectCondition(ConditionScope scope, int index) {
		DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(this.conditionGroup(scope));
		model.select(index);
		this.setConditionIndex(scope, model.selectedIndex());
		this.init();
	}

	private void cycleConditionType(ConditionScope scope) {
		this.mutateConditionGroup(scope, model -> {
			JsonObject condition = model.selected();
			if (condition == null) {
				return;
			}
			String[] values = DialogueConditionPanel.typeValues(true);
			if (values.length == 0) {
				// Fallback list used when the panel reports no types. An unrecognised current type
				// counts as index 0, so it advances to values[1]. Example: with these four values,
				// "advancement" (index 3) gives (3 + 1) % 4 = 0, which is "tag".
				values = new String[]{"tag", "item", "faction_score", "advancement"};
			}
			String current = DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", "tag"));
			int index = 0;
			for (int candidate = 0; candidate < values.length; candidate++) {
				if (current.equals(values[candidate])) { index = candidate; break; }
			}
			model.setSelectedType(values[(index + 1) % values.length]);
		});
	}

	private void cycleConditionOperator(ConditionScope scope) {
		this.mutateConditionGroup(scope, model -> {
			JsonObject condition = model.selected();
			if (condition == null) {
				return;
			}
			String[] values = DialogueConditionPanel.opsFor(condition);
			// With no operators for this condition, nothing changes, though mutateConditionGroup
			// still marks the editor dirty and rebuilds.
			if (values.length == 0) {
				return;
			}
			// A missing "op" is read as values[0], so the first press selects values[1].
			String current = DialogueDocument.string(condition, "op", values[0]);
			int index = 0;
			for (int candidate = 0; candidate < values.length; candidate++) {
				if (current.equals(values[candidate])) {
					index = candidate;
					break;
				}
			}
			model.setSelectedOperator(values[(index + 1) % values.length]);
		});
	}

	/**
	 * Unlike cycleConditionValue, this does not call init, so existing widgets are not
	 * rebuilt. A null value is stored as "".
	 */
	private void updateConditionField(ConditionScope scope, String key, String value) {
		DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(this.conditionGroup(scope));
		model.select(this.conditionIndex(scope));
		JsonObject condition = model.selected();
		if (condition == null) {
			return;
		}
		condition.addProperty(key, value == null ? "" : value);
		String type = DialogueConditionPanel.normalizeType(DialogueDocument.string(condition, "type", ""));
		// For ftb and ftb_task conditions, "key" is mirrored into "quest" so both properties hold
		// the same text.
		if ("key".equals(key) && ("ftb".equals(type) || "ftb_task".equals(type))) {
			condition.addProperty("quest", value == null ? "" : value);
		}
		this.replaceConditionGroup(scope, model.result());
		this.dirty = true;
	}

	private void cycleConditionValue(ConditionScope scope, String key, String[] values, String fallback) {
		DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(this.conditionGroup(scope));
		model.select(this.conditionIndex(scope));
		JsonObject condition = model.selected();
		if (condition == null || values == null || values.length == 0) {
			return;
		}
		String current = DialogueDocument.string(condition, key, fallback);
		// Starting at -1 makes an unlisted current value cycle to the first entry. Example with 3
		// values: not found gives (-1 + 1 + 3) % 3 = 0, and index 2 gives (2 + 1 + 3) % 3 = 0.
		int index = -1;
		for (int candidate = 0; candidate < values.length; candidate++) {
			if (values[candidate].equals(current)) { index = candidate; break; }
		}
		condition.addProperty(key, values[(index + 1 + values.length) % values.length]);
		this.replaceConditionGroup(scope, model.result());
		this.dirty = true;
		this.init();
	}

	/**
	 * Returns the first non-blank property in this fixed order, or "" if all are blank.
	 */
	private String conditionKey(JsonObject condition) {
		for (String key : List.of("key", "tag", "item", "faction", "advancement", "quest")) {
			String value = DialogueDocument.string(condition, key, "");
			if (!value.isBlank()) {
				return value;
			}
		}
		return "";
	}

	private String conditionValue(JsonObject condition) {
		String value = DialogueDocument.string(condition, "value", "");
		// A blank "value" falls back to "amount", and to "0" when that is missing as well.
		return value.isBlank() ? DialogueDocument.string(condition, "amount", "0") : value;
	}

	private String conditionKeyLabel(String type) {
		return tr(switch (DialogueConditionPanel.normalizeType(type)) {
			case "tag" -> "dochi.teleporter_editor.conditions.key.tag";
			case "item" -> "dochi.teleporter_editor.conditions.key.item";
			case "faction_score" -> "dochi.teleporter_editor.conditions.key.faction";
			case "advancement" -> "dochi.teleporter_editor.conditions.key.advancement";
			case "ftb", "ftb_task" -> "dochi.teleporter_editor.conditions.key.quest";
			default -> "dochi.teleporter_editor.conditions.key.generic";
		});
	}

	/**
	 * Insertion order follows the document. Duplicate ids collapse to one entry, and an entry
	 * without an id contributes "".
	 */
	private Set<String> categoryIds() {
		Set<String> ids = new LinkedHashSet<>();
		for (JsonElement element : this.draft.categories()) {
			if (element != null && element.isJsonObject()) {
				ids.add(TeleporterDocument.string(element.getAsJsonObject(), "id", ""));
			}
		}
		return ids;
	}

	private Set<String> destinationIds() {
		Set<String> ids = new LinkedHashSet<>();
		for (JsonElement element : this.draft.destinations()) {
			if (element != null && element.isJsonObject()) {
				ids.add(TeleporterDocument.string(element.getAsJsonObject(), "id", ""));
			}
		}
		return ids;
	}

	/** カテゴリ ID → 表示名。ID が空なら未分類の表示名、定義が無ければ ID そのもの。 */
	private String categoryName(String id) {
		if (id == null || id.isBlank()) {
			return tr("dochi.teleporter_editor.category_uncategorized");
		}
		// The first category with a matching id wins. An id with no definition is shown as itself.
		for (JsonElement element : this.draft.categories()) {
			if (element == null || !element.isJsonObject()) {
				continue;
			}
			JsonObject category = element.getAsJsonObject();
			if (id.equals(TeleporterDocument.string(category, "id", ""))) {
				return TeleporterDocument.string(category, "name", id);
			}
		}
		return id;
	}

	private String destinationLockedMode(JsonObject destination) {
		JsonElement value = destination == null ? null : destination.get("lockedPresentation");
		// A missing or non-object lockedPresentation counts as "inherit".
		if (value == null || !value.isJsonObject()) {
			return "inherit";
		}
		return TeleporterDocument.string(value.getAsJsonObject(), "mode", "inherit");
	}

	private String value(String key) {
		EditBox box = this.fields.get(key);
		return box == null ? "" : getBoxValue(box);
	}

	private double renderScale() {
		Minecraft minecraft = Minecraft.getInstance();
		double guiScale = minecraft == null ? 1.0 : minecraft.getWindow().getGuiScale();
		// Layout is scaled from a 960 x 512 editor space. Mouse input is divided by the same scale
		// so that hit tests use editor coordinates.
		return EditorViewport.scale(this.width, this.height, 960, 512, guiScale);
	}

	private double toEditorMouse(double value) {
		return value / this.renderScale();
	}

	private int editorWidth() {
		return EditorViewport.width(this.width, this.renderScale(), 960);
	}

	private int editorHeight() {
		return EditorViewport.height(this.height, this.renderScale(), 512);
	}

	private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
		DrmUiSkinRenderer.drawClientPanel(graphics, x, y, width, height, -1256250840, -12959926);
	}

	/**
	 * Appends the first 12 hex digits of a random UUID with hyphens removed, and retries while the
	 * candidate already exists. A null set counts as empty.
	 */
	private static String internalId(String prefix, Set<String> existing) {
		Set<String> safe = existing == null ? Set.of() : existing;
		String candidate;
		do {
			candidate = TeleporterDocument.identifier(prefix, "entry") + "_"
					+ UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		} while (safe.contains(candidate));
		return candidate;
	}

	private static void setString(JsonObject object, String key, String value) {
		if (object != null) {
			// Values are stored trimmed, and null becomes "". A null object is ignored.
			object.addProperty(key, value == null ? "" : value.trim());
		}
	}

	private static int parseInt(String value, int fallback) {
		try {
			// A null or non-numeric input, including an empty one after trimming, returns the
			// fallback.
			return Integer.parseInt(value == null ? "" : value.trim());
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	private static double parseDouble(String value, double fallback) {
		try {
			double parsed = Double.parseDouble(value == null ? "" : value.trim());
			// Parsed NaN and infinities are rejected in favour of the fallback, just like
			// unparsable text.
			return Double.isFinite(parsed) ? parsed : fallback;
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	private static float parseFloat(String value, float fallback) {
		double parsed = parseDouble(value, fallback);
		return Double.isFinite(parsed) ? (float) parsed : fallback;
	}

	private static String numberText(double value) {
		// Whole values print without a fraction: 3.0 gives "3", while 2.5 stays "2.5".
		if (value == Math.rint(value)) {
			return Long.toString(Math.round(value));
		}
		return Double.toString(value);
	}

	private static String stripJson(String value) {
		String clean = value == null ? "" : value.trim();
		// The suffix match ignores case and happens after trimming, so " Foo.JSON " gives "Foo".
		return clean.toLowerCase(Locale.ROOT).endsWith(".json") ? clean.substring(0, clean.length() - 5) : clean;
	}

	// -2 は任意のリクエストに一致する。
	private static boolean requestMatches(long expected, long actual) {
		return expected == -2L || expected == actual;
	}

	/**
	 * Null or blank text becomes "unknown", so status messages are never empty.
	 */
	private static String safeMessage(String value) {
		return value == null || value.isBlank() ? "unknown" : value;
	}

	private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
		// The rectangle is half-open. With x = 10 and width = 5, it matches 10 <= mouseX < 15. A
		// zero or negative size never matches.
		return width > 0 && height > 0 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
	}

	private static int clamp(int value, int min, int max) {
		// If min exceeds max, the result is min.
		return Math.max(min, Math.min(max, value));
	}

	private static String tr(String key, Object... args) {
		return I18n.get(key, args);
	}

	private String sectionTitle() {
		return tr(switch (this.activeSection) {
			case CATEGORIES -> "dochi.teleporter_editor.nav.categories";
			case INTERACTION -> "dochi.teleporter_editor.nav.interaction";
			case DESTINATIONS -> "dochi.teleporter_editor.nav.destinations";
			case PRESENTATION -> "dochi.teleporter_editor.nav.presentation";
		});
	}

	@Environment(EnvType.CLIENT)
	private enum FlyoutMode { NONE, LOAD, IMPORT }

	@Environment(EnvType.CLIENT)
	private enum ImportMode { FULL, COORDINATES }

	@Environment(EnvType.CLIENT)
	private enum Section { CATEGORIES, INTERACTION, DESTINATIONS, PRESENTATION }

	@Environment(EnvType.CLIENT)
	private enum PickerMode {
		NONE, GUI, GLOBAL_LOCK, DESTINATION_LOCK, DESTINATION_CATEGORY, COMMAND_TIMING, SOUND, IMPORT_COORDINATE
	}

	@Environment(EnvType.CLIENT)
	private enum SoundSlot {
		DEPARTURE("departureSound"),
		ARRIVAL("arrivalSound");
		private final String jsonKey;
		SoundSlot(String jsonKey) { this.jsonKey = jsonKey; }
		String jsonKey() { return this.jsonKey; }
	}

	@Environment(EnvType.CLIENT)
	private enum ConditionScope { INTERACTION, DESTINATION }

	@Environment(EnvType.CLIENT)
	private enum ScrollTarget { NONE, CATEGORY, DESTINATION, INTERACTION_CONDITIONS, DESTINATION_CONDITIONS, COMMANDS, FILE, PICKER }

	@Environment(EnvType.CLIENT)
	private enum DestinationDetailTab { INFO, CONDITIONS, COMMANDS, COST }

	@Environment(EnvType.CLIENT)
	private enum DragTarget { NONE, CATEGORY, DESTINATION, INTERACTION_CONDITION, DESTINATION_CONDITION }

	@Environment(EnvType.CLIENT)
	private record EditorLayout(int top, int bottom, int leftX, int leftW, int middleX, int middleW, int rightX, int rightW) {}

	@Environment(EnvType.CLIENT)
	private record SectionSeparator(int x, int y, int width, String label) {}

	@Environment(EnvType.CLIENT) private static final class TextLabel {
		int x;
		int y;
		String text;
		int color;
		int width;
		private TextLabel(int x, int y, String text, int color) {
			// Without an explicit width, the label width is Integer.MAX_VALUE.
			this(x, y, text, color, Integer.MAX_VALUE);
		}
		private TextLabel(int x, int y, String text, int color, int width) {
			this.x = x;
			this.y = y;
			this.text = text;
			this.color = color;
			this.width = width;
		}
		int x() { return this.x; }
		int y() { return this.y; }
		String text() { return this.text; }
		int color() { return this.color; }
		int width() { return this.width; }
	}

	@Environment(EnvType.CLIENT) private static final class FieldStyle {
		EditBox box;
		int x;
		int y;
		int width;
		int height;
		private FieldStyle(EditBox box, int x, int y, int width, int height) {
			this.box = box;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
		EditBox box() { return this.box; }
		int x() { return this.x; }
		int y() { return this.y; }
		int width() { return this.width; }
		int height() { return this.height; }
	}

	/**
	 * Single-line fields come first, then multiline ones, each in insertion order.
	 */
	private List<GuiEventListener> inputWidgets() {
		List<GuiEventListener> inputs = new ArrayList<>();
		inputs.addAll(this.fields.values());
		inputs.addAll(this.multilineFields.values());
		return inputs;
	}

	private GuiEventListener focusedWidget() {
		return this.getFocused();
	}

	private boolean isFocusedWidget(GuiEventListener widget) {
		return this.focusedWidget() == widget;
	}

	private static boolean invokeMouseClicked(GuiEventListener widget, double mouseX, double mouseY, int button) {
		return widget != null && widget.mouseClicked(mouseX, mouseY, button);
	}

	private static boolean invokeMouseDragged(GuiEventListener widget, double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		return widget != null && widget.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
	}

	private static boolean invokeMouseReleased(GuiEventListener widget, double mouseX, double mouseY, int button) {
		return widget != null && widget.mouseReleased(mouseX, mouseY, button);
	}

	private static boolean invokeKeyPressed(GuiEventListener widget, int keyCode, int scanCode, int modifiers) {
		return widget != null && widget.keyPressed(keyCode, scanCode, modifiers);
	}

	private static boolean invokeCharTyped(GuiEventListener widget, char character, int modifiers) {
		return widget != null && widget.charTyped(character, modifiers);
	}

	/**
	 * Besides moving focus, this asks fullForms to reveal the widget.
	 */
	private void invokeFocus(GuiEventListener widget) {
		EditorFocusTraversal.focusWidget(this, this.children(), widget);
		this.fullForms.reveal(widget);
	}

	private static void setBoxBordered(EditBox box, boolean bordered) {
		box.setBordered(bordered);
	}

	private static void setBoxMaxLength(EditBox box, int maxLength) {
		box.setMaxLength(maxLength);
	}

	private static void setBoxValue(EditBox box, String value) {
		box.setValue(value == null ? "" : value);
	}

	private static String getBoxValue(EditBox box) {
		return box == null ? "" : box.getValue();
	}

	private static void setBoxResponder(EditBox box, Consumer<String> responder) {
		box.setResponder(responder);
	}

	private static void setBoxHint(EditBox box, Component hint) {
		box.setHint(hint);
	}

}
