package net.pelrevel.dce.core.client;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.teleporter.TeleporterDocument;
import net.pelrevel.dce.core.text.RichTextStyleSupport;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;

@Environment(EnvType.CLIENT)
final class TeleporterEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
	private static final int PAGE_HEADER_H = 50;
	private static final int EDITOR_GAP = 8;

	private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
	private final Map<String, EditBox> fields = new LinkedHashMap<>();
	private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
	private final List<FieldStyle> fieldStyles = new ArrayList<>();
	private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
	private final List<TextLabel> labels = new ArrayList<>();
	private final List<StyledButton> styledButtons = new ArrayList<>();
	private final EditorOwnerFormFlow pickerForms = new EditorOwnerFormFlow();
	private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
	private final Map<StyledButton, Button> nativeFormButtons =
			new IdentityHashMap<>();

	private TeleporterDocument draft = TeleporterDocument.defaults();
	private String categorySearch = "";
	private String selectedDestination = "";
	private String destinationSearch = "";
	private int categoryScroll;
	private DestinationDetailTab destinationDetailTab = DestinationDetailTab.INFO;
	private boolean loaded = true;
	private boolean dirty;
	private FlyoutMode flyoutMode = FlyoutMode.NONE;
	private Section activeSection = Section.CATEGORIES;
	private PickerMode pickerMode = PickerMode.NONE;
	private int pickerAnchorX;
	private int pickerAnchorY;
	private int scrollbarGrabOffsetY;
	private boolean draggingDescriptionSelection;
	private ModalRect textStyleRect;

	@Environment(EnvType.CLIENT)
	private record ModalRect(int x, int y, int width, int height) {
		boolean contains(double mouseX, double mouseY) {
			return inside(mouseX, mouseY, x, y, width, height);
		}
	}

	private Button addNavButton(int x, int y, int width, Section section, String label) {
		// Buttons and single-line boxes are never narrower than 24 pixels.
		int safeWidth = Math.max(24, width);
		// Buttons in the header row and find buttons have a fixed height of 20. Other buttons take
		// the height that wrapping the label needs.
		int captionH = y < PAGE_HEADER_H || EditorControlStyle.isFind(label)
				? 20
				: EditorFormStyle.height(font, label, safeWidth, EditorFormStyle.Role.ACTION);
		Button button = addRenderableWidget(new EditorOwnerFormFlow.Control(x, y, safeWidth, captionH,
				ignored -> {
					// Clicking the section that is already open does nothing. syncFields runs
					// before activeSection changes, so it still sees the section being left.
					if (activeSection != section) {
						syncFields();
						activeSection = section;
						init();
					}
				}));
		styledButtons.add(new StyledButton(x, y, safeWidth, captionH, label, activeSection == section));
		// Lookups use identity, so only this exact StyledButton instance maps to its native
		// button.
		nativeFormButtons.put(styledButtons.get(styledButtons.size() - 1), button);
		formStyles.put(styledButtons.get(styledButtons.size() - 1),
				new EditorFormStyle.State(EditorFormStyle.Role.PAGE, activeSection == section));
		return button;
	}

	private EditBox addBox(String key, int x, int y, int width, String value, int maxLength) {
		return addBox(key, x, y, width, value, maxLength, ignored -> {
			// Search boxes never mark the draft dirty. No edit marks it dirty until loaded is
			// true.
			if (loaded && !key.endsWith(".search")) {
				dirty = true;
			}
		});
	}

	private EditBox addBox(String key, int x, int y, int width, String value, int maxLength, Consumer<String> responder) {
		EditBox box = new EditorTextField(font, x, y,
				Math.max(24, width), 20, DochiGameEditorText.literal(key));
		setBoxBordered(box, false);
		setBoxMaxLength(box, Math.max(1, maxLength));
		setBoxValue(box, value);
		setBoxResponder(box, responder);
		fields.put(key, box);
		fieldStyles.add(new FieldStyle(box, x, y, Math.max(24, width), 20));
		return addRenderableWidget(box);
	}

	private MultiLineEditBox addMultilineBox(String key, int x, int y, int width, int height, String value, int maxLength) {
		// Multiline boxes are at least 48 by 36 pixels.
		MultiLineEditBox box = new EditorMultilineField(font,
				x, y, Math.max(48, width), Math.max(36, height), DochiGameEditorText.literal(key),
				DochiGameEditorText.literal(""));
		setMultilineMaxLength(box, Math.max(1, maxLength));
		setMultilineValue(box, value);
		// The style ranges are adjusted against the description still stored in the JSON, so
		// adjustForEdit must run before "description" is overwritten with the new text. Reversing
		// these steps would make before equal after, and the styles would stop tracking the edit.
		setMultilineResponder(box, next -> {
			if (loaded) {
				dirty = true;
			}
			if ("destination.description".equals(key)) {
				JsonObject destination = selectedDestination();
				if (destination != null) {
					String before = TeleporterDocument.string(destination, "description", "");
					String after = next == null ? "" : next;
					// This writes straight into the selected destination object inside draft, so
					// every keystroke updates the draft, not only the box.
					destination.add("descriptionStyles", RichTextStyleSupport.adjustForEdit(
							TeleporterDocument.array(destination, "descriptionStyles"),
							before, after));
					destination.addProperty("description", after);
					destination.addProperty("descriptionTranslationKey",
							DochiGameEditorText.looksLikeTranslationKey(after));
				}
			}
		});
		multilineFields.put(key, box);
		multilineFieldStyles.add(new MultilineFieldStyle(box, x, y, Math.max(48, width), Math.max(36, height)));
		return addRenderableWidget(box);
	}

	private String multilineValue(String key) {
		MultiLineEditBox box = multilineFields.get(key);
		return box == null ? "" : box.getValue();
	}

	private static void setMultilineMaxLength(MultiLineEditBox box, int length) {
		box.setCharacterLimit(length);
	}

	private static void setMultilineValue(MultiLineEditBox box, String value) {
		box.setValue(value == null ? "" : value);
	}

	private static void setMultilineResponder(MultiLineEditBox box, Consumer<String> responder) {
		box.setValueListener(responder);
	}

	private int addWrappedLabels(int x, int y, int width, String value, int color) {
		String full = value == null ? "" : value;
		labels.add(new TextLabel(x, y, full, color, Math.max(12, width)));
		// This returns a line count, assuming 12-pixel lines and rounding up, with a minimum of 1.
		// For example, a height of 25 gives (25 + 11) / 12 = 3.
		return Math.max(1, (EditorLabelUi.height(font,
				DochiGameEditorText.literal(full), Math.max(12, width)) + 11) / 12);
	}

	private void clearTeleporterWidgets() {
		// The loop works on a copy because removing children changes the live list.
		for (GuiEventListener child : List.copyOf(super.children())) {
			removeWidget(child);
		}
	}

	/** 두 폼 흐름이 모두 허용하는 첫 자식에게 클릭을 전달하고 포커스를 준다. */
	private boolean dispatchChildren(double mouseX, double mouseY, int button) {
		// The first child, in list order, that both form flows allow and that accepts the click
		// gets focus. Later children are not tried.
		for (GuiEventListener listener : List.copyOf(children())) {
			if (fullForms.allows(listener, mouseX, mouseY)
					&& pickerForms.allows(listener, mouseX, mouseY)
					&& invokeMouseClicked(listener, mouseX, mouseY, button)) {
				invokeFocus(listener);
				return true;
			}
		}
		return false;
	}

	/** 설명 입력 안을 누르면 커서를 그 위치로 옮기고 드래그 선택을 시작한다. */
	private boolean beginDescriptionSelectionDrag(double mouseX, double mouseY) {
		// Drag selection only works on the destination INFO tab, and only when no text style modal
		// is open.
		if (activeSection != Section.DESTINATIONS || destinationDetailTab != DestinationDetailTab.INFO
				|| textStyleRect != null) {
			return false;
		}
		MultiLineEditBox box = multilineFields.get("destination.description");
		if (box == null || !inside(mouseX, mouseY, widgetX(box, 0), widgetY(box, 0),
				widgetWidth(box, 120), widgetHeight(box, 48))) {
			return false;
		}
		// The click is forwarded first, then the cursor is placed explicitly. The drag flag is set
		// even if the click was not handled.
		boolean handled = invokeMouseClicked(box, mouseX, mouseY, 0);
		placeMultilineCursorAt(box, mouseX, mouseY);
		invokeFocus(box);
		setWidgetFocused(box, true);
		draggingDescriptionSelection = true;
		return handled || isFocusedWidget(box);
	}

	/** 줄바꿈된 줄 정보로 마우스 위치를 여러 줄 입력의 커서 위치로 바꾼다. */
	private boolean placeMultilineCursorAt(MultiLineEditBox box, double mouseX, double mouseY) {
		MultilineTextField textField = multilineTextField(box);
		Iterable<?> lines = multilineTextLines(textField);
		String value = multilineTextValue(textField);
		if (textField == null || lines == null) {
			return false;
		}
		int textX = widgetX(box, 0) + 5;
		int textY = widgetY(box, 0) + 6;
		int scroll = (int) Math.round(multilineScrollAmount(box));
		int targetLine = Math.max(0, (int) Math.floor((mouseY - textY + scroll) / 9.0d));
		int lineIndex = 0;
		int lastEnd = 0;
		for (Object line : lines) {
			int begin = clamp(stringViewBegin(line), 0, value.length());
			int end = clamp(stringViewEnd(line), begin, value.length());
			lastEnd = end;
			if (lineIndex == targetLine) {
				return setMultilineCursor(textField,
						cursorIndexForLine(value, begin, end, textX, mouseX), box);
			}
			lineIndex++;
		}
		// If the pointer is past the last wrapped line, the cursor goes to the start when the
		// target line is 0. Otherwise it goes to the end of the text, because lastEnd never
		// exceeds value.length().
		return setMultilineCursor(textField, targetLine <= 0 ? 0 : Math.max(lastEnd, value.length()), box);
	}

	private int cursorIndexForLine(String value, int begin, int end, int textX, double mouseX) {
		if (mouseX <= textX || begin >= end) {
			return begin;
		}
		int previousWidth = 0;
		for (int index = begin; index < end; index++) {
			int nextWidth = font.width(value.substring(begin, index + 1));
			// The cursor lands before a character when the pointer is left of that character's
			// midpoint. For example, if the prefixes are 6 and 12 pixels wide, the split point is
			// textX + 9.
			if (mouseX < textX + (previousWidth + nextWidth) / 2.0d) {
				return index;
			}
			previousWidth = nextWidth;
		}
		return end;
	}

	private static boolean setMultilineCursor(MultilineTextField textField, int cursor, MultiLineEditBox box) {
		if (textField == null) {
			return false;
		}
		// The cursor is clamped to the text length, so any out-of-range index is safe to pass.
		int safeCursor = clamp(cursor, 0, textField.value().length());
		textField.setSelecting(false);
		textField.seekCursor(Whence.ABSOLUTE, safeCursor);
		box.setFocused(true);
		return true;
	}

	private void setWidgetFocused(Object widget, boolean focused) {
		if (widget instanceof GuiEventListener listener) {
			listener.setFocused(focused);
		}
	}

	private EditorLayout editorLayout() {
		int margin = 12;
		int gap = EDITOR_GAP;
		int top = 110;
		int bottom = editorHeight() - margin;
		int leftW = 184;
		int leftX = margin;
		int middleX = leftX + leftW + gap;
		// Columns have minimum widths, so a narrow screen can push the right column past the edge.
		// For example, at width 1000: middleX 204, mainW 784, middleW 280, rightX 492, rightW 496.
		int mainW = Math.max(560, editorWidth() - middleX - margin);
		int middleW = Math.min(280, Math.max(236, mainW * 2 / 5));
		int rightX = middleX + middleW + gap;
		int rightW = Math.max(280, editorWidth() - margin - rightX);
		return new EditorLayout(top, bottom, leftX, leftW, middleX, middleW, rightX, rightW);
	}

	private ModalRect closeConfirmRect() {
		int width = 440;
		int height = 140;
		return new ModalRect((editorWidth() - width) / 2, (editorHeight() - height) / 2, width, height);
	}

	private ModalRect pickerRect() {
		boolean sound = pickerMode == PickerMode.SOUND;
		boolean wide = sound || pickerMode == PickerMode.GUI || pickerMode == PickerMode.IMPORT_COORDINATE;
		int width = sound
				? Math.min(580, Math.max(460, editorWidth() / 2))
				: wide ? Math.min(540, Math.max(360, editorWidth() / 2)) : 380;
		// Width and height are capped at the screen size minus 16.
		width = Math.min(width, editorWidth() - 16);
		int height = sound ? 328 : wide ? 300 : 248;
		height = Math.min(height, editorHeight() - 16);
		// An anchor of 0 or less means there is no anchor, and the picker is centred. When
		// anchored, it opens 24 pixels below the anchor.
		int preferredX = pickerAnchorX > 0 ? pickerAnchorX : (editorWidth() - width) / 2;
		int preferredY = pickerAnchorY > 0 ? pickerAnchorY + 24 : (editorHeight() - height) / 2;
		// The inner Math.max keeps clamp's upper bound at least as large as its lower bound on
		// small screens. The y position never goes above 50, which matches PAGE_HEADER_H.
		int x = clamp(preferredX, 8, Math.max(8, editorWidth() - width - 8));
		int y = clamp(preferredY, 50, Math.max(50, editorHeight() - height - 8));
		return new ModalRect(x, y, width, height);
	}

	private List<JsonObject> filteredDestinations() {
		String needle = destinationSearch == null ? "" : destinationSearch.trim().toLowerCase(Locale.ROOT);
		List<JsonObject> result = new ArrayList<>();
		for (JsonElement element : draft.destinations()) {
			if (element == null || !element.isJsonObject()) {
				continue;
			}
			JsonObject destination = element.getAsJsonObject();
			String name = TeleporterDocument.string(destination, "name", "").toLowerCase(Locale.ROOT);
			String description = TeleporterDocument.string(destination, "description", "").toLowerCase(Locale.ROOT);
			// A blank search matches everything. Matching is case-insensitive using Locale.ROOT.
			// Entries that are not objects are skipped.
			if (!needle.isBlank() && !name.contains(needle) && !description.contains(needle)) {
				continue;
			}
			result.add(destination);
		}
		return result;
	}

	private List<JsonObject> filteredCategories() {
		String needle = categorySearch == null ? "" : categorySearch.trim().toLowerCase(Locale.ROOT);
		List<JsonObject> result = new ArrayList<>();
		for (JsonElement element : draft.categories()) {
			if (element == null || !element.isJsonObject()) {
				continue;
			}
			JsonObject category = element.getAsJsonObject();
			String id = TeleporterDocument.string(category, "id", "").toLowerCase(Locale.ROOT);
			// When a category has no name, its id is used, so it can still be found by id.
			String name = TeleporterDocument.string(category, "name", id).toLowerCase(Locale.ROOT);
			if (!needle.isBlank() && !id.contains(needle) && !name.contains(needle)) {
				continue;
			}
			result.add(category);
		}
		return result;
	}

	private boolean beginScrollbarDrag(double mouseX, double mouseY) {
		// Only one scroll group takes part at a time. The file flyout wins over an open picker,
		// and the picker wins over the main lists.
		List<ScrollTarget> targets = flyoutMode != FlyoutMode.NONE
				? List.of(ScrollTarget.FILE)
				: pickerMode != PickerMode.NONE
				? List.of(ScrollTarget.PICKER)
				: List.of(ScrollTarget.CATEGORY, ScrollTarget.DESTINATION,
				ScrollTarget.INTERACTION_CONDITIONS, ScrollTarget.DESTINATION_CONDITIONS,
				ScrollTarget.COMMANDS);
		for (ScrollTarget target : targets) {
			ListViewport viewport = viewportForScroll(target);
			if (viewport == null) {
				continue;
			}
			ListScrollbar bar = viewport.scrollbar(scrollForTarget(target));
			if (!bar.contains(mouseX, mouseY)) {
				continue;
			}
			scrollbarDragging = target;
			// Grabbing the thumb keeps its offset under the pointer. Clicking the track centres
			// the thumb on the pointer instead.
			scrollbarGrabOffsetY = bar.thumbContains(mouseY)
					? bar.grabOffset(mouseY) : bar.thumbHeight() / 2;
			updateScrollbarFromMouse(mouseY);
			return true;
		}
		return false;
	}

	private void updateScrollbarFromMouse(double mouseY) {
		ListViewport viewport = viewportForScroll(scrollbarDragging);
		if (viewport == null) {
			return;
		}
		int next = viewport.scrollFromMouse(mouseY, scrollbarGrabOffsetY);
		setScrollForTarget(scrollbarDragging, next);
		populateCompleteRows();
	}

	private ListViewport viewportForScroll(ScrollTarget target) {
		return switch (target) {
			case NONE -> null;
			case CATEGORY -> categoryViewport;
			case DESTINATION -> destinationViewport;
			case INTERACTION_CONDITIONS -> interactionConditionViewport;
			case DESTINATION_CONDITIONS -> destinationConditionViewport;
			case COMMANDS -> commandViewport;
			case FILE -> fileViewport;
			case PICKER -> pickerViewport;
		};
	}

	private int scrollForTarget(ScrollTarget target) {
		return switch (target) {
			case NONE -> 0;
			case CATEGORY -> categoryScroll;
			case DESTINATION -> destinationScroll;
			case INTERACTION_CONDITIONS -> interactionConditionScroll;
			case DESTINATION_CONDITIONS -> destinationConditionScroll;
			case COMMANDS -> commandScroll;
			case FILE -> fileScroll;
			case PICKER -> pickerScroll;
		};
	}

	private void setScrollForTarget(ScrollTarget target, int value) {
		// Negative values become 0. The upper bound is not checked here. NONE is ignored.
		int safe = Math.max(0, value);
		switch (target) {
			case CATEGORY -> categoryScroll = safe;
			case DESTINATION -> destinationScroll = safe;
			case INTERACTION_CONDITIONS -> interactionConditionScroll = safe;
			case DESTINATION_CONDITIONS -> destinationConditionScroll = safe;
			case COMMANDS -> commandScroll = safe;
			case FILE -> fileScroll = safe;
			case PICKER -> pickerScroll = safe;
			default -> {
			}
		}
	}

	private void beginListDrag(DragTarget target, String entryId, int conditionIndex,
							   double mouseX, double mouseY, int sourceIndex) {
		dragTarget = target == null ? DragTarget.NONE : target;
		draggedEntryId = entryId == null ? "" : entryId;
		draggedConditionIndex = conditionIndex;
		dragDropIndex = Math.max(0, sourceIndex);
		dragStartX = mouseX;
		dragStartY = mouseY;
		dragMoved = false;
		// Zero lets the first auto-scroll of a drag fire without waiting out the 120 ms throttle.
		lastDragAutoScrollMs = 0L;
	}

	private void updateListDrag(double mouseX, double mouseY) {
		ListViewport viewport = viewportForDrag(dragTarget);
		if (viewport == null) {
			return;
		}
		autoScrollListDrag(viewport, mouseY);
		// The viewport is read again because auto-scroll may have repopulated the rows.
		viewport = viewportForDrag(dragTarget);
		if (viewport == null) {
			return;
		}
		int scroll = scrollForDrag(dragTarget);
		int total = totalForDrag(dragTarget);
		LabelFlowLayout.Rows metrics = fullRowMetrics.get(fullDragKey(dragTarget));
		// If the pointer is not over a row, the drop goes to 0 when above the viewport and to
		// total otherwise. Over the lower half of a row, the drop goes after that row. The result
		// is always clamped to 0..total.
		int row = metrics == null ? -1 : metrics.at(mouseY - viewport.y() + scroll);
		int target = row < 0 ? mouseY < viewport.y() ? 0 : total : row;
		if (row >= 0) {
			double rowMiddle = viewport.y() + metrics.top(row) - scroll
					+ metrics.height(row) / 2.0d;
			if (mouseY >= rowMiddle) {
				target++;
			}
		}
		dragDropIndex = clamp(target, 0, total);
	}

	private void autoScrollListDrag(ListViewport viewport, double mouseY) {
		long now = System.currentTimeMillis();
		// The auto-scroll edge zone is a fifth of the viewport height, kept between 10 and 20
		// pixels. For example, a height of 60 gives 12. Each step moves 24 pixels, at most once
		// every 120 ms.
		int edge = Math.min(20, Math.max(10, viewport.height() / 5));
		int scroll = scrollForDrag(dragTarget);
		int next = scroll;
		if (mouseY < viewport.y() + edge) {
			next -= 24;
		} else if (mouseY >= viewport.y() + viewport.height() - edge) {
			next += 24;
		}
		next = clamp(next, 0, viewport.maxScroll());
		if (next != scroll && now - lastDragAutoScrollMs >= 120L) {
			setScrollForDrag(dragTarget, next);
			lastDragAutoScrollMs = now;
			populateCompleteRows();
		}
	}

	@Environment(EnvType.CLIENT)
	private static final class FieldStyle {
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

		EditBox box() {
			return this.box;
		}
		int x() {
			return this.x;
		}
		int y() {
			return this.y;
		}
		int width() {
			return this.width;
		}
		int height() {
			return this.height;
		}
	}

	@Environment(EnvType.CLIENT)
	private static final class MultilineFieldStyle {
		MultiLineEditBox box;
		int x;
		int y;
		int width;
		int height;

		private MultilineFieldStyle(MultiLineEditBox box, int x, int y, int width, int height) {
			this.box = box;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		MultiLineEditBox box() {
			return this.box;
		}
		int x() {
			return this.x;
		}
		int y() {
			return this.y;
		}
		int width() {
			return this.width;
		}
		int height() {
			return this.height;
		}
	}

	@Environment(EnvType.CLIENT)
	private static final class StyledButton {
		int x;
		int y;
		int width;
		int height;
		String label;
		boolean active;

		private StyledButton(int x, int y, int width, int height, String label) {
			this(x, y, width, height, label, false);
		}

		int x() {
			return this.x;
		}
		int y() {
			return this.y;
		}
		int width() {
			return this.width;
		}
		int height() {
			return this.height;
		}
		String label() {
			return this.label;
		}
		boolean active() {
			return this.active;
		}

		private StyledButton(int x, int y, int width, int height, String label, boolean active) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.label = label;
			this.active = active;
		}
	}

	@Environment(EnvType.CLIENT)
	private static final class TextLabel {
		int x;
		int y;
		String text;
		int color;
		int width;

		int x() {
			return this.x;
		}
		int y() {
			return this.y;
		}
		String text() {
			return this.text;
		}
		int color() {
			return this.color;
		}
		int width() {
			return this.width;
		}
		/**
		 * Without a width, the label width is Integer.MAX_VALUE.
		 */
		private TextLabel(int x, int y, String text, int color) {
			this(x, y, text, color, Integer.MAX_VALUE);
		}
		private TextLabel(int x, int y, String text, int color, int width) {
			this.x = x;
			this.y = y;
			this.text = text;
			this.color = color;
			this.width = width;
		}
	}

	@Environment(EnvType.CLIENT)
	private record EditorLayout(int top, int bottom, int leftX, int leftW,
								int middleX, int middleW, int rightX, int rightW) {
	}
	@Environment(EnvType.CLIENT)
	private enum Section {
		CATEGORIES, INTERACTION, DESTINATIONS, PRESENTATION
	}
	@Environment(EnvType.CLIENT)
	private enum PickerMode {
		NONE, GUI, GLOBAL_LOCK, DESTINATION_LOCK, DESTINATION_CATEGORY, COMMAND_TIMING, SOUND, IMPORT_COORDINATE
	}

	@Environment(EnvType.CLIENT)
	private enum DestinationDetailTab {
		INFO, CONDITIONS, COMMANDS, COST
	}
}
