package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.dialogue.DialogueConditionGroupEditorModel;
import net.pelrevel.dce.core.dialogue.DialogueConditionPanel;
import net.pelrevel.dce.core.dialogue.DialogueDocument;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.teleporter.TeleporterCommandTiming;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;

@Environment(EnvType.CLIENT)
final class TeleporterEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
	@Environment(EnvType.CLIENT)
	private enum FlyoutMode {
		NONE,
		LOAD,
		IMPORT
	}

	@Environment(EnvType.CLIENT)
	private enum PickerMode {
		NONE,
		GUI,
		GLOBAL_LOCK,
		DESTINATION_LOCK,
		DESTINATION_CATEGORY,
		COMMAND_TIMING,
		SOUND,
		IMPORT_COORDINATE
	}

	@Environment(EnvType.CLIENT)
	private enum ConditionScope {
		INTERACTION,
		DESTINATION
	}

	@Environment(EnvType.CLIENT)
	private enum DragTarget {
		NONE,
		CATEGORY,
		DESTINATION,
		INTERACTION_CONDITION,
		DESTINATION_CONDITION
	}

	@Environment(EnvType.CLIENT)
	private static final class TextLabel {
		private int x;
		private int y;
		private String text;
		private int color;
		private int width;

		private TextLabel(int x, int y, String text, int color, int width) {
			this.x = x;
			this.y = y;
			this.text = text;
			this.color = color;
			this.width = width;
		}

		private int x() {
			return x;
		}

		private int y() {
			return y;
		}

		private String text() {
			return text;
		}

		private int color() {
			return color;
		}

		private int width() {
			return width;
		}

		/**
		 * Integer.MAX_VALUE marks a label with no width limit until a reflow narrows it.
		 */
		private TextLabel(int x, int y, String text, int color) {
			this(x, y, text, color, Integer.MAX_VALUE);
		}
	}

	@Environment(EnvType.CLIENT)
	private static final class FieldStyle {
		private EditBox box;
		private int x;
		private int y;
		private int width;
		private int height;

		private FieldStyle(EditBox box, int x, int y, int width, int height) {
			this.box = box;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		private EditBox box() {
			return box;
		}

		private int x() {
			return x;
		}

		private int y() {
			return y;
		}

		private int width() {
			return width;
		}

		private int height() {
			return height;
		}
	}

	@Environment(EnvType.CLIENT)
	private static final class StyledButton {
		private int x;
		private int y;
		private int width;
		private int height;
		private String label;
		private boolean active;

		private StyledButton(int x, int y, int width, int height, String label, boolean active) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.label = label;
			this.active = active;
		}

		private int x() {
			return x;
		}

		private int y() {
			return y;
		}

		private int width() {
			return width;
		}

		private int height() {
			return height;
		}

		private String label() {
			return label;
		}

		private boolean active() {
			return active;
		}

		private StyledButton(int x, int y, int width, int height, String label) {
			this(x, y, width, height, label, false);
		}
	}

	@Environment(EnvType.CLIENT)
	private record PickerEntry(String value, String label) {
	}

	@Environment(EnvType.CLIENT)
	private record ModalRect(int x, int y, int width, int height) {
		boolean contains(double mouseX, double mouseY) {
			return inside(mouseX, mouseY, x, y, width, height);
		}
	}

	private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
	private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
	private final List<FieldStyle> fieldStyles = new ArrayList<>();
	private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
	private final List<TextLabel> labels = new ArrayList<>();
	private final List<StyledButton> styledButtons = new ArrayList<>();
	private final Map<String, LabelFlowLayout.Rows> fullRowMetrics = new HashMap<>();
	private final Map<String, Integer> fullRowOffsets = new HashMap<>();
	private final EditorOwnerFormFlow pickerForms = new EditorOwnerFormFlow();
	private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
	private final Map<StyledButton, Button> nativeFormButtons = new IdentityHashMap<>();
	private final List<HitRow> categoryRows = new ArrayList<>();
	private final List<HitRow> destinationRows = new ArrayList<>();
	private final List<HitRow> commandRows = new ArrayList<>();
	private final List<HitRow> fileRows = new ArrayList<>();
	private final List<HitRow> pickerRows = new ArrayList<>();
	private final List<ConditionHitRow> conditionRows = new ArrayList<>();
	private String selectedDestination = "";
	private int categoryScroll;
	private int destinationScroll;
	private DestinationDetailTab destinationDetailTab = DestinationDetailTab.INFO;
	private int commandScroll;
	private FlyoutMode flyoutMode = FlyoutMode.NONE;
	private int fileScroll;
	private PickerMode pickerMode = PickerMode.NONE;
	private int pickerScroll;
	private ListViewport fileViewport;
	private ListViewport pickerViewport;
	private ListViewport categoryViewport;
	private ListViewport destinationViewport;
	private ListViewport interactionConditionViewport;
	private ListViewport destinationConditionViewport;
	private ListViewport commandViewport;

	// Measures wrapped captions, clamps the scroll offset and rebuilds the visible hit rows of one list.
	private ListViewport completeRows(String key, ListViewport v, List<HitRow> hits, List<String> captions, int scroll, int inset) {
		if (v == null) return null;
		List<Integer> heights = new ArrayList<>();
		// Each row is the caption's wrapped height plus 12, with a minimum of 24. A caption
		// measuring 30 gives a 42 px row, and one measuring 10 gives 24. The wrap width leaves
		// room for the inset and a further 12 px, and it never drops below 12.
		for (String caption : captions) heights.add(Math.max(24,
			EditorLabelUi.height(font, DochiGameEditorText.literal(caption), Math.max(12, v.width() - inset - 12)) + 12));
		LabelFlowLayout.Rows m = new LabelFlowLayout.Rows(heights, 4);
		fullRowMetrics.put(key, m);
		// The clamped offset is stored under the key so callers can write it back into their
		// scroll field. A stale scroll past the end is pulled back here.
		int o = m.clampScroll(scroll, v.height());
		fullRowOffsets.put(key, o);
		hits.clear();
		for (int i = 0; i < captions.size(); i++) {
			int y = v.y() + m.top(i) - o;
			int h = m.height(i);
			// Only rows lying wholly above or below the viewport are skipped. Partly visible rows
			// are kept and carry the viewport edges as clip bounds.
			if (y + h <= v.y() || y >= v.y() + v.height()) continue;
			hits.add(new HitRow(v.x(), y, v.width() - 10, h, i, v.y(), v.y() + v.height()));
		}
		return new ListViewport(v.x(), v.y(), v.width(), v.height(), m.totalHeight(), v.height(), v.rowHeight());
	}

	// Row-metrics key of the list a drag target belongs to.
	private String fullDragKey(DragTarget target) {
		// These keys must match the ones populateCompleteRows passes to completeRows. Destination
		// conditions use "conditions" because "destination" already names the destination list.
		return switch (target) {
			case NONE                  -> "";
			case CATEGORY              -> "category";
			case DESTINATION           -> "destination";
			case INTERACTION_CONDITION -> "interaction";
			case DESTINATION_CONDITION -> "conditions";
		};
	}

	private void boundedLabel(GuiGraphics g, Object key, String text, int x, int y, int w, int h, int color, boolean center) {
		GuiComponentLabelViewport.draw(g, font, key, text, x, y, Math.max(12, w), Math.max(10, h), color, 1f, center, null);
	}

	private void drawCompleteCaption(GuiGraphics g, String text, int x, int y, int width, int color) {
		EditorLabelUi.draw(g, font, DochiGameEditorText.literal(text), x, y, Math.max(12, width), color, false);
	}

	private int captionHeight(String text, int width) {
		return Math.max(9, EditorLabelUi.wrappedHeight(font, DochiGameEditorText.literal(text), width));
	}

	private String categoryCaption(JsonObject v) {
		return TeleporterDocument.string(v, "name", TeleporterDocument.string(v, "id", ""));
	}

	private String destinationCaption(JsonObject v) {
		return TeleporterDocument.string(v, "name", TeleporterDocument.string(v, "id", "")) + "\n" +
			categoryName(TeleporterDocument.string(v, "categoryId", ""));
	}

	private String commandCaption(JsonObject v, int index) {
		TeleporterCommandTiming timing = TeleporterCommandTiming.fromId(TeleporterDocument.string(v, "timing", TeleporterCommandTiming.AFTER_TELEPORT.id()));
		return tr("dochi.teleporter_editor.command.row", index + 1, tr(timing.translationKey()));
	}

	private String conditionCaption(JsonObject v, int i) {
		String key = conditionKey(v);
		return (i + 1) + "  " + DialogueConditionPanel.normalizeType(DialogueDocument.string(v, "type", "tag")) + "  " + DialogueDocument.string(v, "op", "==") + "\n" +
			(key.isBlank() ? tr("dochi.teleporter_editor.conditions.empty_key") : key);
	}

	private void populateCompleteRows() {
		categoryViewport = completeRows("category", categoryViewport, categoryRows, filteredCategories().stream().map(this::categoryCaption).toList(), categoryScroll, 40);
		// Each list's scroll is replaced by the clamped offset, so it stays within the range of
		// the current content.
		categoryScroll = fullRowOffsets.getOrDefault("category", 0);
		destinationViewport = completeRows("destination", destinationViewport, destinationRows, filteredDestinations().stream().map(this::destinationCaption).toList(), destinationScroll, 40);
		destinationScroll = fullRowOffsets.getOrDefault("destination", 0);
		List<String> captions = new ArrayList<>();
		JsonObject selected = selectedDestination();
		JsonArray commands = selected == null ? new JsonArray() : TeleporterDocument.commands(selected);
		// Non-object entries still get a row from an empty object, which keeps row indices equal
		// to array indices.
		for (int i = 0; i < commands.size(); i++) captions.add(commandCaption(commands.get(i).isJsonObject() ? commands.get(i).getAsJsonObject() : new JsonObject(), i));
		commandViewport = completeRows("command", commandViewport, commandRows, captions, commandScroll, 40);
		commandScroll = fullRowOffsets.getOrDefault("command", 0);
		// Cleared once for both scopes. Each scope builds its rows into a local list and then adds
		// them with its scope and selection flag.
		conditionRows.clear();
		for (ConditionScope scope : ConditionScope.values()) {
			ListViewport v = scope == ConditionScope.INTERACTION ? interactionConditionViewport : destinationConditionViewport;
			if (v == null) continue;
			DialogueConditionGroupEditorModel model = new DialogueConditionGroupEditorModel(conditionGroup(scope));
			// The selection is applied through the model so the active flag below uses the model's
			// selectedIndex.
			model.select(conditionIndex(scope));
			captions = new ArrayList<>();
			for (int i = 0; i < model.size(); i++) captions.add(conditionCaption(model.conditionAt(i), i));
			List<HitRow> rows = new ArrayList<>();
			v = completeRows(scope == ConditionScope.INTERACTION ? "interaction" : "conditions", v, rows, captions, conditionScroll(scope), 40);
			setConditionScroll(scope, fullRowOffsets.getOrDefault(scope == ConditionScope.INTERACTION ? "interaction" : "conditions", 0));
			setConditionViewport(scope, v);
			for (HitRow row : rows) conditionRows.add(new ConditionHitRow(row.x, row.y, row.width, row.height, scope, row.index, row.index == model.selectedIndex(), row.clipTop, row.clipBottom));
		}
		if (flyoutMode != FlyoutMode.NONE) {
			EditorFlyoutUi.LoadLayout l = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
			// The file list is rebuilt from the flyout layout on every pass, so its position
			// always follows the current editor size.
			fileViewport = completeRows("file", new ListViewport(l.listX(), l.listY(), l.listWidth(), l.listHeight(), 0, l.listHeight(), 26), fileRows, filteredFiles(), fileScroll, 16);
			fileScroll = fullRowOffsets.getOrDefault("file", 0);
		}
		if (pickerMode != PickerMode.NONE) {
			ModalRect r = pickerRect();
			// The sound picker's list starts 108 px below the modal top and the others start 66 px
			// below. The list keeps 42 px clear at the bottom and is at least 24 px tall.
			int y = r.y() + (pickerMode == PickerMode.SOUND ? 108 : 66);
			int h = Math.max(24, r.y() + r.height() - 42 - y);
			// An existing picker viewport is reused so a position set by reflowPickerLabels
			// survives later passes.
			pickerViewport = completeRows("picker", pickerViewport == null ? new ListViewport(r.x() + 10, y, r.width() - 20, h, 0, h, 26) : pickerViewport, pickerRows, pickerEntries().stream().map(PickerEntry::label).toList(), pickerScroll, 16);
			pickerScroll = fullRowOffsets.getOrDefault("picker", 0);
		}
	}

	/**
	 * Rows are populated before the flow so the picker list has a viewport to register. They are
	 * populated again after it so hit rows match the list's new position.
	 */
	private void reflowPickerLabels() {
		if (pickerMode == PickerMode.NONE) return;
		populateCompleteRows();
		ModalRect bounds = pickerRect();
		// Only controls starting above the footer line, 34 px from the modal bottom, take part in
		// the flow. Footer controls keep their positions.
		int footer = bounds.y() + bounds.height() - 34;
		pickerForms.begin("picker:" + pickerMode);
		pickerForms.region(bounds.x() + 8, bounds.y() + 6, bounds.width() - 16, Math.max(20, footer - bounds.y() - 10));
		for (int i = 0; i < fieldStyles.size(); i++) {
			FieldStyle f = fieldStyles.get(i);
			if (f.y < footer) pickerForms.add(f.box, f.x, f.y, f.width, f.height, f.height, "", false, r -> { f.y = r.y(); EditorOwnerFormFlow.widget(f.box, r); });
		}
		for (int i = 0; i < styledButtons.size(); i++) {
			StyledButton b = styledButtons.get(i);
			Button nativeButton = nativeFormButtons.get(b);
			if (nativeButton == null || b.y >= footer) continue;
			// Find controls keep a fixed height of 20. Other buttons grow to fit their wrapped
			// caption.
			int h = EditorControlStyle.isFind(b.label) ? 20 : EditorFormStyle.height(font, b.label, b.width, EditorFormStyle.Role.ACTION);
			pickerForms.add(nativeButton, b.x, b.y, b.width, b.height, h, b.label, false, r -> { b.y = r.y(); b.height = r.height(); EditorOwnerFormFlow.widget(nativeButton, r); });
		}
		for (int i = 0; i < labels.size(); i++) {
			TextLabel caption = labels.get(i);
			// Label widths are capped at the modal's right edge minus 12. This includes labels
			// created with an unbounded width.
			if (caption.y < footer) pickerForms.add(caption, caption.x, caption.y, Math.min(caption.width, bounds.x() + bounds.width() - caption.x - 12), 10, 10, caption.text, true, r -> { caption.y = r.y(); caption.width = r.width(); });
		}
		ListViewport original = pickerViewport;
		if (original != null) pickerForms.add("picker-list", original.x(), original.y(), original.width(), original.height(), original.height(), "", false, r -> pickerViewport = new ListViewport(original.x(), r.y(), original.width(), original.height(), original.total(), original.visible(), original.rowHeight()));
		pickerForms.finish(font);
		populateCompleteRows();
	}

	private void reflowFullForms() {
		EditorLayout l = editorLayout();
		// The flow is keyed by section and detail tab, so each combination is laid out as its own
		// form.
		fullForms.begin(activeSection.name() + ":" + destinationDetailTab);
		fullForms.region(l.leftX() + 8, 58, l.leftW() - 16, l.bottom() - 66);
		// The interaction and presentation sections merge the middle and right columns into one
		// region. Other sections flow the two columns separately.
		if (activeSection == Section.INTERACTION || activeSection == Section.PRESENTATION) {
			fullForms.region(l.middleX() + 8, l.top() + 8, l.rightX() + l.rightW() - l.middleX() - 16, l.bottom() - l.top() - 16);
		} else {
			fullForms.region(l.middleX() + 8, l.top() + 8, l.middleW() - 16, l.bottom() - l.top() - 16);
			fullForms.region(l.rightX() + 8, l.top() + 8, l.rightW() - 16, l.bottom() - l.top() - 16);
		}
		for (FieldStyle f : fieldStyles) fullForms.add(f.box, f.x, f.y, f.width, f.height, f.height, "", false, r -> { f.y = r.y(); EditorOwnerFormFlow.widget(f.box, r); });
		// The alignment control for the destination description follows the field. It sits just
		// above the field's right edge.
		for (MultilineFieldStyle f : multilineFieldStyles) fullForms.add(f.box, f.x, f.y, f.width, f.height, f.height, "", false, r -> { f.y = r.y(); EditorOwnerFormFlow.widget(f.box, r); if (f.box == multilineFields.get("destination.description")) textAlignment.move("destination.description", r.x() + r.width() - EditorTextAlignmentControl.buttonWidth(), r.y() - EditorTextAlignmentControl.buttonHeight()); });
		for (StyledButton b : styledButtons) {
			Button nativeButton = nativeFormButtons.get(b);
			if (nativeButton == null) continue;
			EditorFormStyle.State state = formStyles.get(b);
			// This uses the same height rule as addButton. Controls above y 50 and find controls
			// stay 20 px tall, and the rest take the height of their style role.
			int h = b.y >= 50 && !EditorControlStyle.isFind(b.label) ? EditorFormStyle.height(font, b.label, b.width, state == null ? EditorFormStyle.Role.ACTION : state.role()) : 20;
			fullForms.add(nativeButton, b.x, b.y, b.width, b.height, h, b.label, false, r -> { b.x = r.x(); b.y = r.y(); b.width = r.width(); b.height = r.height(); EditorOwnerFormFlow.widget(nativeButton, r); });
		}
		for (TextLabel caption : labels) fullForms.add(caption, caption.x, caption.y, caption.width, 10, 10, caption.text, true, r -> { caption.y = r.y(); caption.width = r.width(); });
		addFormViewport("category", categoryViewport, categoryRows, v -> categoryViewport = v);
		addFormViewport("destination", destinationViewport, destinationRows, v -> destinationViewport = v);
		addFormViewport("command", commandViewport, commandRows, v -> commandViewport = v);
		addConditionFormViewport("interaction", interactionConditionViewport, ConditionScope.INTERACTION, v -> interactionConditionViewport = v);
		addConditionFormViewport("conditions", destinationConditionViewport, ConditionScope.DESTINATION, v -> destinationConditionViewport = v);
		fullForms.finish(font);
	}

	// Registers a list with the form flow; when it moves, its hit rows are shifted by the same amount.
	private void addFormViewport(String key, ListViewport viewport, List<HitRow> rows, Consumer<ListViewport> save) {
		if (viewport == null) return;
		// The last applied y is kept in an array, so each callback shifts rows only by the change
		// since the previous callback.
		final int[] oldY = {viewport.y()};
		fullForms.add(key, viewport.x(), viewport.y(), viewport.width(), viewport.height(), viewport.height(), "", false, r -> {
			int dy = r.y() - oldY[0];
			oldY[0] = r.y();
			for (int i = 0; i < rows.size(); i++) {
				HitRow row = rows.get(i);
				// Hit rows and their clip bounds are shifted in place instead of rebuilt, so their
				// indices and visibility stay as populateCompleteRows left them.
				rows.set(i, new HitRow(row.x(), row.y() + dy, row.width(), row.height(), row.index(), row.clipTop + dy, row.clipBottom + dy));
			}
			// Only y changes. The x, width and row totals are those of the viewport captured at
			// registration.
			save.accept(new ListViewport(viewport.x(), r.y(), viewport.width(), viewport.height(), viewport.total(), viewport.visible(), viewport.rowHeight()));
		});
	}

	private void addConditionFormViewport(String key, ListViewport viewport, ConditionScope scope, Consumer<ListViewport> save) {
		if (viewport == null) return;
		final int[] oldY = {viewport.y()};
		fullForms.add(key, viewport.x(), viewport.y(), viewport.width(), viewport.height(), viewport.height(), "", false, r -> {
			int dy = r.y() - oldY[0];
			oldY[0] = r.y();
			// Both condition scopes share conditionRows, so only rows of this scope are shifted.
			for (int i = 0; i < conditionRows.size(); i++) {
				ConditionHitRow row = conditionRows.get(i);
				if (row.scope() != scope) continue;
				conditionRows.set(i, new ConditionHitRow(row.x(), row.y() + dy, row.width(), row.height(), row.scope(), row.index(), row.active(), row.clipTop + dy, row.clipBottom + dy));
			}
			save.accept(new ListViewport(viewport.x(), r.y(), viewport.width(), viewport.height(), viewport.total(), viewport.visible(), viewport.rowHeight()));
		});
	}

	private Button addSelectionCheck(int x, int y, boolean checked, Button.OnPress press) {
		Button button = addButton(x, y, 24, "", press);
		button.setMessage(DochiGameEditorText.translatable("dochi_rpg_maker.editor.dialogue.select_all"));
		// This relies on addButton appending the new StyledButton last, so the checkbox state
		// attaches to this button's style.
		formStyles.put(styledButtons.get(styledButtons.size() - 1), new EditorFormStyle.State(EditorFormStyle.Role.CHECKBOX, checked));
		return button;
	}

	private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
		width = EditorControlStyle.actionWidth(label, width);
		// Buttons are at least 24 px wide whatever width actionWidth returns.
		int safeWidth = Math.max(24, width);
		// Controls above y 50 and find controls keep a height of 20. Others are sized to their
		// wrapped caption.
		int captionH = y >= 50 && !EditorControlStyle.isFind(label) ? EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.ACTION) : 20;
		Button button = (Button) addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, captionH, press));
		if (EditorControlStyle.isFind(label)) button.setMessage(DochiGameEditorText.literal(EditorControlStyle.description(label)));
		styledButtons.add(new StyledButton(x, y, safeWidth, captionH, label));
		// The map is keyed by identity because StyledButton is mutable and has no equals. Reflow
		// callbacks change its fields after it is inserted.
		nativeFormButtons.put(styledButtons.get(styledButtons.size() - 1), button);
		EditorSoundPreviewUi.narrate(button, label);
		return button;
	}
}
