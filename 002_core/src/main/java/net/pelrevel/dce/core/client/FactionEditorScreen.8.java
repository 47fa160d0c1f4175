package net.pelrevel.dce.core.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.faction.FactionSettings;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.MultiLineEditBox;

@Environment(EnvType.CLIENT)
final class FactionEditorScreen extends Screen implements ServerJsonClientReceiver {
	/**
	 * Undo snapshots are this pretty-printed form. HTML escaping is off, so characters such as <
	 * and & stay literal in the stored text.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	private final Map<String, MultiLineEditBox> multilineFields = new LinkedHashMap<>();
	private final List<MultilineFieldStyle> multilineFieldStyles = new ArrayList<>();
	private final EditorOwnerTextFlow styleLabels = new EditorOwnerTextFlow();
	private final EditorOwnerFormFlow fullForms = new EditorOwnerFormFlow();
	private final List<HitRow> stateRows = new ArrayList<>();
	private final List<HitRow> managedFactionRows = new ArrayList<>();
	private final List<HitRow> factionRows = new ArrayList<>();
	private final List<HitRow> guiRows = new ArrayList<>();
	private final List<HitRow> settingsRows = new ArrayList<>();
	private final List<HitRow> factionPickerRows = new ArrayList<>();
	private final EditorUndoHistory undoHistory = new EditorUndoHistory(80);
	private JsonObject draft = FactionSettings.defaults().toJson();
	private Tab activeTab = Tab.STATUSES;
	private int resizingPanel;
	private boolean guiPickerOpen;
	private boolean factionPickerOpen;
	private boolean settingsLoadOpen;
	private boolean settingsSaveAsOpen;
	private boolean closeConfirmOpen;
	private boolean listScrollbarDragging;
	private int listScrollbarGrabOffsetY;
	private boolean guiScrollbarDragging;
	private int guiScrollbarGrabOffsetY;
	private boolean factionPickerScrollbarDragging;
	private int factionPickerScrollbarGrabOffsetY;
	private int selectedState;
	private int stateScroll;
	private int factionScroll;
	private int selectedManagedFaction;
	private int managedFactionScroll;
	private PickerPurpose factionPickerPurpose = PickerPurpose.HOSTILE;
	private String factionPickerSearch = "";
	private int factionPickerScroll;
	/**
	 * Insertion-ordered and duplicate-free; a faction id appears at most once.
	 */
	private final Set<Integer> factionPickerSelection = new LinkedHashSet<>();
	private boolean factionOrderDragging;
	private boolean factionOrderDragMoved;
	private double factionOrderDragStartX;
	private double factionOrderDragStartY;
	private int guiScroll;
	private String guiSearch = "";
	private String selectedGui = "";
	private int settingsScroll;
	private String settingsSearch = "";
	private String selectedSettingsEntry = "@active/settings.json";
	private boolean settingsScrollbarDragging;
	private int settingsScrollbarGrabOffsetY;
	private ModalRect textStyleRect;
	private final EditorTextAlignmentControl textAlignment = new EditorTextAlignmentControl();
	private ModalRect colorPickerRect;
	private ListViewport guiViewport;
	private ListViewport settingsViewport;
	private ListViewport factionPickerViewport;
	private ListViewport stateViewport;
	private ListViewport managedFactionViewport;
	private ListViewport factionViewport;
	/**
	 * Index in the child list where overlay widgets begin. It starts past any real index;
	 * dispatchChildren clamps a start beyond the list to its size, which dispatches nothing.
	 */
	private int overlayChildStart = Integer.MAX_VALUE;

	@Environment(EnvType.CLIENT)
	private enum Tab {
		STATUSES("dochi.faction_editor.tab.statuses"),
		FACTION_MANAGEMENT("dochi.faction_editor.tab.manage"),
		PRESENTATION("dochi.faction_editor.tab.presentation"),
		RUNTIME_SCREEN("dochi.faction_editor.tab.runtime_screen");

		private final String translationKey;

		Tab(String translationKey) {
			this.translationKey = translationKey;
		}
	}

	@Environment(EnvType.CLIENT)
	private enum PickerPurpose {
		HOSTILE,
		STATE_SCOPE
	}

	@Environment(EnvType.CLIENT)
	private record FactionCatalog(int id, String name, String color, boolean hidden) {
	}

	/**
	 * Mutable holder with record-style accessors; the fields are package-private and non-final so
	 * a field's position can be updated in place.
	 */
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

	private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
		// Label viewport clicks are tested in raw coordinates before conversion to editor
		// coordinates.
		if (GuiComponentLabelViewport.clicked(this, mouseX, mouseY, button)) {
			return true;
		}
		double editorMouseX = toEditorMouse(mouseX);
		double editorMouseY = toEditorMouse(mouseY);
		if (beginPanelResize(editorMouseX, editorMouseY, button)) {
			return true;
		}
		// While the alignment flyout is open it receives every click, whatever it returns.
		if (textAlignment.isOpen()) {
			return textAlignment.clickFlyout(editorMouseX, editorMouseY, button);
		}
		if (fullForms.allows(multilineFields.get("presentation.description"), editorMouseX, editorMouseY)
				&& textAlignment.clickButton(editorMouseX, editorMouseY, button, editorWidth(), editorHeight())) {
			return true;
		}
		if (textStyleRect != null) {
			return handleTextStyleMenuClick(editorMouseX, editorMouseY, button);
		}
		if (colorPickerRect != null) {
			return handleColorPickerClick(editorMouseX, editorMouseY, button);
		}
		if (closeConfirmOpen) {
			dispatchOverlayChildren(editorMouseX, editorMouseY, button);
			return true;
		}
		if (settingsLoadOpen) {
			if (button == 0 && beginSettingsScrollbarDrag(editorMouseX, editorMouseY)) return true;
			if (dispatchOverlayChildren(editorMouseX, editorMouseY, button)) return true;
			if (button == 0) {
				List<String> entries = filteredSettingsEntries();
				for (HitRow row : settingsRows) {
					// The index is bounds-checked against the freshly filtered list, since rows
					// may have been laid out for an older filter.
					if (row.contains(editorMouseX, editorMouseY) && row.index >= 0 && row.index < entries.size()) {
						selectedSettingsEntry = entries.get(row.index);
						return true;
					}
				}
			}
			// Every click is consumed while this flyout is open, so nothing beneath it reacts.
			return true;
		}
		if (settingsSaveAsOpen) {
			dispatchOverlayChildren(editorMouseX, editorMouseY, button);
			return true;
		}
		if (guiPickerOpen) {
			if (button == 0 && beginGuiScrollbarDrag(editorMouseX, editorMouseY)) return true;
			if (dispatchOverlayChildren(editorMouseX, editorMouseY, button)) return true;
			if (button == 0) {
				List<String> files = filteredGuiFiles();
				for (HitRow row : guiRows) {
					if (row.contains(editorMouseX, editorMouseY) && row.index >= 0 && row.index < files.size()) {
						selectedGui = files.get(row.index);
						return true;
					}
				}
			}
			return true;
		}
		if (factionPickerOpen) {
			if (button == 0 && beginFactionPickerScrollbarDrag(editorMouseX, editorMouseY)) return true;
			if (dispatchOverlayChildren(editorMouseX, editorMouseY, button)) return true;
			if (button == 0) {
				List<FactionCatalog> entries = filteredFactionPickerEntries();
				for (HitRow row : factionPickerRows) {
					if (row.contains(editorMouseX, editorMouseY) && row.index >= 0 && row.index < entries.size()) {
						int id = entries.get(row.index).id();
						// State scope takes exactly one faction, so the set is replaced. Hostile
						// toggles: remove() returns false when the id was absent, and then it is
						// added.
						if (factionPickerPurpose == PickerPurpose.STATE_SCOPE) {
							factionPickerSelection.clear();
							factionPickerSelection.add(id);
						} else if (!factionPickerSelection.remove(id)) {
							factionPickerSelection.add(id);
						}
						return true;
					}
				}
			}
			return true;
		}
		if (fullForms.allows(multilineFields.get("presentation.description"), editorMouseX, editorMouseY)
				&& textAlignment.clickButton(editorMouseX, editorMouseY, button, editorWidth(), editorHeight())) {
			closeTextStyleMenu();
			return true;
		}
		if (button == 1 && openDescriptionTextStyleMenu(editorMouseX, editorMouseY)) {
			return true;
		}
		if (button == 0 && beginListScrollbarDrag(editorMouseX, editorMouseY)) {
			return true;
		}
		if (fullForms.click(editorMouseX, editorMouseY, button)) {
			return true;
		}
		if (dispatchChildren(editorMouseX, editorMouseY, button)) return true;
		if (button == 0) {
			for (HitRow row : stateRows) {
				// A row counts only where fullForms allows the named region at the pointer, so
				// rows covered by another form are skipped.
				if (!fullForms.allows("states", editorMouseX, editorMouseY) || !row.contains(editorMouseX, editorMouseY)) continue;
				// syncActiveTab runs before the selection index changes, so it still sees the
				// previously selected row.
				syncActiveTab();
				selectedState = row.index;
				init();
				return true;
			}
			for (HitRow row : managedFactionRows) {
				if (!fullForms.allows("managed", editorMouseX, editorMouseY) || !row.contains(editorMouseX, editorMouseY)) continue;
				syncActiveTab();
				selectedManagedFaction = row.index;
				init();
				return true;
			}
			for (HitRow row : factionRows) {
				if (!fullForms.allows("factions", editorMouseX, editorMouseY) || !row.contains(editorMouseX, editorMouseY)) continue;
				syncActiveTab();
				beginFactionOrderDrag(row, editorMouseX, editorMouseY);
				return true;
			}
		}
		return false;
	}

	private boolean dispatchChildren(double mouseX, double mouseY, int button) {
		return dispatchChildren(mouseX, mouseY, button, 0, children().size());
	}

	private boolean dispatchOverlayChildren(double mouseX, double mouseY, int button) {
		return dispatchChildren(mouseX, mouseY, button, baseEnd(overlayChildStart, children().size()),
				children().size());
	}

	private boolean dispatchChildren(double mouseX, double mouseY, int button, int fromIndex, int toIndex) {
		// Iterates over a copy so a listener that rebuilds the child list inside its click handler
		// cannot disturb this loop or shift the remaining indices.
		List<? extends GuiEventListener> childList = List.copyOf(children());
		int from = clamp(fromIndex, 0, childList.size());
		// The end is clamped to no less than the start, so an inverted range, or a start clamped
		// to the list size, dispatches to nothing.
		int to = clamp(toIndex, from, childList.size());
		for (int index = from; index < to; index++) {
			GuiEventListener listener = childList.get(index);
			if (fullForms.allows(listener, mouseX, mouseY) && invokeMouseClicked(listener, mouseX, mouseY, button)) {
				invokeFocus(listener);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		// A panel resize takes precedence over every other drag, but only for button 0.
		if (resizingPanel != 0 && button == 0) {
			resizePanels(toEditorMouse(mouseX));
			return true;
		}
		if (styleLabels.drag(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
		for (MultilineFieldStyle field : multilineFieldStyles) {
			if (EditorMultilineScrollbar.dragged(field.box(), toEditorMouse(mouseX), toEditorMouse(mouseY), button)) {
				return true;
			}
		}
		if (textAlignment.dragFlyout(toEditorMouse(mouseX), toEditorMouse(mouseY), button)) return true;
		return handleMouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	private boolean handleMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		if (GuiComponentLabelViewport.dragged(this, mouseX, mouseY, button)) return true;
		if (button != 0) return false;
		double editorMouseX = toEditorMouse(mouseX);
		double editorMouseY = toEditorMouse(mouseY);
		if (fullForms.drag(editorMouseX, editorMouseY, button)) return true;
		if (colorPickerRect != null) {
			updateColorPicker(editorMouseX, editorMouseY);
			return true;
		}
		if (factionOrderDragging) {
			// Reordering starts only once the pointer has moved past EditorListDragUi's activation
			// distance from the press point. After that the flag stays set until release.
			if (!factionOrderDragMoved && EditorListDragUi.activated(factionOrderDragStartX, factionOrderDragStartY, editorMouseX, editorMouseY)) {
				factionOrderDragMoved = true;
			}
			if (factionOrderDragMoved) updateFactionOrderDrag(editorMouseX, editorMouseY);
			return true;
		}
		if (guiScrollbarDragging) {
			updateGuiScrollFromMouse(editorMouseY);
			return true;
		}
		if (settingsScrollbarDragging) {
			updateSettingsScrollFromMouse(editorMouseY);
			return true;
		}
		if (factionPickerScrollbarDragging) {
			updateFactionPickerScrollFromMouse(editorMouseY);
			return true;
		}
		if (listScrollbarDragging) {
			updateListScrollFromMouse(editorMouseY);
			return true;
		}
		GuiEventListener focused = focusedWidget();
		// While a blocking flyout is open, a focused widget outside the overlay receives no drag.
		if (blockingFlyoutOpen() && !isOverlayChild(focused)) return true;
		// Positions go through toEditorMouse, while deltas are divided by renderScale before
		// reaching the widget.
		return focused != null && invokeMouseDragged(focused, editorMouseX, editorMouseY, button, dragX / renderScale(), dragY / renderScale());
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		if (resizingPanel != 0 && button == 0) {
			resizingPanel = 0;
			return true;
		}
		if (styleLabels.release(button)) return true;
		boolean multilineUsed = false;
		// Uses |= instead of || so released() runs on every multiline field, not just the first
		// that reports use; each field's scrollbar drag ends on any release.
		for (MultilineFieldStyle field : multilineFieldStyles) {
			multilineUsed |= EditorMultilineScrollbar.released(field.box(), button);
		}
		if (multilineUsed) return true;
		if (textAlignment.releaseFlyout(button)) return true;
		return handleMouseReleased(mouseX, mouseY, button);
	}

	private boolean handleMouseReleased(double mouseX, double mouseY, int button) {
		if (GuiComponentLabelViewport.released(this, button)) return true;
		if (button != 0) return false;
		if (fullForms.release(button)) return true;
		if (factionOrderDragging) {
			// Applies the release position before finishing, unless the drag never passed the
			// threshold, so a plain click does not reorder.
			if (factionOrderDragMoved) updateFactionOrderDrag(toEditorMouse(mouseX), toEditorMouse(mouseY));
			finishFactionOrderDrag();
			return true;
		}
		// Any release ends every scrollbar drag at once and resets all grab offsets, so no drag
		// state survives into the next press.
		if (guiScrollbarDragging || listScrollbarDragging || settingsScrollbarDragging || factionPickerScrollbarDragging) {
			guiScrollbarDragging = false;
			listScrollbarDragging = false;
			settingsScrollbarDragging = false;
			factionPickerScrollbarDragging = false;
			guiScrollbarGrabOffsetY = 0;
			listScrollbarGrabOffsetY = 0;
			settingsScrollbarGrabOffsetY = 0;
			factionPickerScrollbarGrabOffsetY = 0;
			return true;
		}
		GuiEventListener focused = focusedWidget();
		if (blockingFlyoutOpen() && !isOverlayChild(focused)) return true;
		return focused != null && invokeMouseReleased(focused, toEditorMouse(mouseX), toEditorMouse(mouseY), button);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
		if (textStyleRect != null) {
			styleLabels.wheel(toEditorMouse(mouseX), toEditorMouse(mouseY), delta);
			return true;
		}
		if (textAlignment.wheelFlyout(toEditorMouse(mouseX), toEditorMouse(mouseY), delta)) return true;
		return handleMouseScrolled(mouseX, mouseY, delta);
	}

	private boolean handleMouseScrolled(double mouseX, double mouseY, double delta) {
		if (GuiComponentLabelViewport.wheel(this, mouseX, mouseY, delta)) return true;
		double editorMouseX = toEditorMouse(mouseX);
		double editorMouseY = toEditorMouse(mouseY);
		// A positive wheel delta scrolls toward the top. Each notch moves 30 units, clamped to [0,
		// maxScroll]; a null viewport clamps to 0. Example: scroll 20, delta -1, maxScroll 40
		// gives 50, clamped to 40.
		int direction = delta > 0 ? -1 : delta < 0 ? 1 : 0;
		// A zero delta, or an open close-confirm dialog, is reported as unhandled.
		if (direction == 0 || closeConfirmOpen) return false;
		if (settingsLoadOpen) {
			EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
			if (inside(editorMouseX, editorMouseY, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight())) {
				settingsScroll = clamp(settingsScroll + direction * 30, 0, settingsViewport == null ? 0 : settingsViewport.maxScroll());
			}
			return true;
		}
		if (guiPickerOpen) {
			EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
			// The picker consumes the wheel even outside its list, so the editor beneath never
			// scrolls.
			if (!inside(editorMouseX, editorMouseY, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight())) {
				return true;
			}
			guiScroll = clamp(guiScroll + direction * 30, 0, guiViewport == null ? 0 : guiViewport.maxScroll());
			return true;
		}
		if (factionPickerOpen) {
			EditorFlyoutUi.LoadLayout layout = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
			if (inside(editorMouseX, editorMouseY, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight())) {
				factionPickerScroll = clamp(factionPickerScroll + direction * 30, 0, factionPickerViewport == null ? 0 : factionPickerViewport.maxScroll());
			}
			return true;
		}
		// These modals also swallow the wheel without scrolling anything.
		if (settingsSaveAsOpen || textStyleRect != null || colorPickerRect != null) return true;
		if (activeTab == Tab.STATUSES && stateViewport != null && stateViewport.contains(editorMouseX, editorMouseY)) {
			stateScroll = clamp(stateScroll + direction * 30, 0, stateViewport.maxScroll());
			// Rows are rebuilt after the scroll changes so their hit areas match what is drawn.
			populateCompleteRows();
			return true;
		}
		if (activeTab == Tab.FACTION_MANAGEMENT && managedFactionViewport != null && managedFactionViewport.contains(editorMouseX, editorMouseY)) {
			managedFactionScroll = clamp(managedFactionScroll + direction * 30, 0, managedFactionViewport.maxScroll());
			populateCompleteRows();
			return true;
		}
		if (activeTab == Tab.PRESENTATION && factionViewport != null && factionViewport.contains(editorMouseX, editorMouseY)) {
			factionScroll = clamp(factionScroll + direction * 30, 0, factionViewport.maxScroll());
			populateCompleteRows();
			return true;
		}
		return fullForms.wheel(editorMouseX, editorMouseY, delta);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (handleListClipboard(keyCode, modifiers)) return true;
		// Checked before the modal guard below, so this key still closes the alignment flyout
		// first, or otherwise reaches onClose, while a style menu or color picker is open.
		if (keyCode == 256) {
			if (textAlignment.isOpen()) {
				textAlignment.close();
				return true;
			}
			onClose();
			return true;
		}
		// Other keys are swallowed while these menus are open.
		if (textStyleRect != null || colorPickerRect != null || textAlignment.isOpen()) return true;
		// Undo, redo and save are suppressed while any flyout or the close confirmation is open,
		// so the draft cannot change behind a modal.
		if (!settingsLoadOpen && !settingsSaveAsOpen && !guiPickerOpen && !factionPickerOpen && !closeConfirmOpen
				&& EditorShortcutController.undo(this, keyCode, modifiers, this::undoEditorChange)) return true;
		if (!settingsLoadOpen && !settingsSaveAsOpen && !guiPickerOpen && !factionPickerOpen && !closeConfirmOpen
				&& EditorShortcutController.redo(this, keyCode, modifiers, this::redoEditorChange)) return true;
		// Either key code confirms the open flyout; this is checked after undo and redo.
		if ((keyCode == 257 || keyCode == 335) && settingsLoadOpen) {
			loadSelectedSettings();
			return true;
		}
		if ((keyCode == 257 || keyCode == 335) && settingsSaveAsOpen) {
			saveAsPreset();
			return true;
		}
		if (!settingsLoadOpen && !settingsSaveAsOpen && !guiPickerOpen && !factionPickerOpen && !closeConfirmOpen
				&& EditorShortcutController.save(this, keyCode, modifiers, this::save)) return true;
		if (EditorFocusTraversal.handleTabWidgets(this, inputWidgets(), keyCode, modifiers)) return true;
		GuiEventListener focused = focusedWidget();
		if (blockingFlyoutOpen() && !isOverlayChild(focused)) return true;
		boolean handled = focused != null && invokeKeyPressed(focused, keyCode, scanCode, modifiers);
		// A handled key in a search flyout re-reads the search text and resets scroll to 0, so the
		// filtered list starts at the top. Otherwise every handled key, including non-editing
		// ones, records an undo snapshot.
		if (handled && settingsLoadOpen) {
			settingsSearch = value("settings.search");
			settingsScroll = 0;
		} else if (handled && guiPickerOpen) {
			guiSearch = value("gui.search");
			guiScroll = 0;
		} else if (handled && factionPickerOpen) {
			factionPickerSearch = value("faction_picker.search");
			factionPickerScroll = 0;
		} else if (handled) {
			recordTextEdit();
		}
		return handled;
	}

	@Override
	public boolean charTyped(char codePoint, int modifiers) {
		// Unlike key presses, typed characters are also blocked while the close confirmation is
		// open.
		if (textStyleRect != null || colorPickerRect != null || closeConfirmOpen || textAlignment.isOpen()) return true;
		GuiEventListener focused = focusedWidget();
		if (blockingFlyoutOpen() && !isOverlayChild(focused)) return true;
		boolean handled = focused != null && invokeCharTyped(focused, codePoint, modifiers);
		if (handled && settingsLoadOpen) {
			settingsSearch = value("settings.search");
			settingsScroll = 0;
		} else if (handled && guiPickerOpen) {
			guiSearch = value("gui.search");
			guiScroll = 0;
		} else if (handled && factionPickerOpen) {
			factionPickerSearch = value("faction_picker.search");
			factionPickerScroll = 0;
		} else if (handled) {
			recordTextEdit();
		}
		return handled;
	}

	/**
	 * syncActiveTab runs before serializing, so whatever it writes into the draft is part of the
	 * recorded snapshot.
	 */
	private void recordTextEdit() {
		syncActiveTab();
		undoHistory.record(GSON.toJson(draft), "text-input");
	}

	/**
	 * The current serialized draft is handed to the history, and whatever snapshot it returns is
	 * restored.
	 */
	private void undoEditorChange() {
		syncActiveTab();
		restoreUndoSnapshot(undoHistory.undo(GSON.toJson(draft)));
	}

	private void redoEditorChange() {
		syncActiveTab();
		restoreUndoSnapshot(undoHistory.redo(GSON.toJson(draft)));
	}

}
