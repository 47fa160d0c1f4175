package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;

@Environment(EnvType.CLIENT)
final class NpcBasicEditorScreen extends DochiEditorScreen {
	/**
	 * tab indexes this array: 1 is Faction, 2 is Combat & AI and 3 is Inventory.
	 */
	private static final String[] TABS = {
			"Display",
			"Faction",
			"Combat & AI",
			"Inventory",
			"Model"
	};

	private final EditorOwnerFormFlow captionFlow = new EditorOwnerFormFlow();
	private final LabelViewportGroup completeLabels = new LabelViewportGroup();

	private final EditorLabelList completeFlyoutRows = new EditorLabelList();

	private final EditorLabelList completeGlobalRows = new EditorLabelList();
	private final NpcLabelRows completeDropRows = new NpcLabelRows();
	private final NpcLabelRows completeDeathRows = new NpcLabelRows();
	private EditBox completeSearchBox;
	private final int entityId;
	private JsonObject carriedStack;

	private Flyout flyout;
	private int flyoutScroll;
	private String flyoutSearch = "";
	private boolean flyoutSearchFocused;
	private boolean flyoutScrollbarDragging;
	/**
	 * -1 means no help step is active. The same convention is used for dropEditingIndex and
	 * deathRuleEditingIndex.
	 */
	private int activeHelpStep = -1;

	private int tab;
	private boolean dropTableOpen;
	private int dropTableScroll;
	private boolean colorPickerOpen;
	private int dropEditingIndex = -1;
	private boolean deathRulesOpen;
	private int deathRuleEditingIndex = -1;
	private int factionSubTab;
	private int globalFactionIndex;

	private boolean closeConfirmOpen;
	private boolean returnToApplyUiPending;
	private int colorPickerR = 255;
	private int colorPickerG = 255;
	private int colorPickerB = 255;
	private boolean deleteConfirmOpen;
	private boolean cloneDialogOpen;
	private String cloneNameDraft = "";
	private String cloneTabDraft = "1";
	/**
	 * 1 focuses the name field and 2 focuses the tab field.
	 */
	private int cloneDialogFocus = 1;
	private String status = "Loading NPC basic data...";

	@Environment(EnvType.CLIENT)
	private record FlyoutRow(String label, String detail, Runnable action) {
	}

	/**
	 * Every modal click handler returns true on every path, so a click is consumed while the
	 * dialog is open and never reaches the widgets beneath it. Buttons other than the left one are
	 * swallowed without effect.
	 */
	private boolean handleDeleteConfirmClick(double mouseX, double mouseY, int button) {
		if (button != 0) {
			return true;
		}
		int w = 460;
		int h = 164;
		// The box is recentred on each click and the buttons are placed from its bottom-right
		// corner. With a width of 1000 and a height of 600 the box sits at (270, 218), and Delete
		// spans x 516 to 608 at y 338.
		int x = (editorWidth() - w) / 2;
		int y = (editorHeight() - h) / 2;
		if (inside(mouseX, mouseY, x + w - 214, y + h - 44, 92, 26)) {
			confirmDeleteNpc();
			return true;
		}
		if (inside(mouseX, mouseY, x + w - 106, y + h - 44, 88, 26)) {
			deleteConfirmOpen = false;
			return true;
		}
		return true;
	}

	private boolean handleCloseConfirmClick(double mouseX, double mouseY, int button) {
		if (button != 0) {
			return true;
		}
		int w = 500;
		int h = 164;
		int x = (editorWidth() - w) / 2;
		int y = (editorHeight() - h) / 2;
		if (inside(mouseX, mouseY, x + w - 242, y + h - 44, 128, 26)) {
			leaveEditorWithoutPrompt();
			return true;
		}
		if (inside(mouseX, mouseY, x + w - 98, y + h - 44, 80, 26)) {
			closeConfirmOpen = false;
			// Cancelling also drops the pending return, so a later close does not carry it over.
			returnToApplyUiPending = false;
			return true;
		}
		return true;
	}

	private boolean handleCloneDialogClick(double mouseX, double mouseY, int button) {
		if (button != 0) {
			return true;
		}
		int w = 560;
		int h = 220;
		int x = (editorWidth() - w) / 2;
		int y = (editorHeight() - h) / 2;
		if (inside(mouseX, mouseY, x + 128, y + 74, w - 164, 22)) {
			cloneDialogFocus = 1;
			return true;
		}
		if (inside(mouseX, mouseY, x + 128, y + 112, 92, 22)) {
			cloneDialogFocus = 2;
			return true;
		}
		if (inside(mouseX, mouseY, x + w - 228, y + h - 44, 118, 26)) {
			submitCloneDialog();
			return true;
		}
		if (inside(mouseX, mouseY, x + w - 96, y + h - 44, 78, 26)) {
			cloneDialogOpen = false;
			return true;
		}
		return true;
	}

	// GLFW key codes: 258 tab, 257/335 enter, 259 backspace, 261 delete.
	private boolean editCloneDialogKey(int keyCode) {
		if (keyCode == 258) {
			cloneDialogFocus = cloneDialogFocus == 1 ? 2 : 1;
			return true;
		}
		if (keyCode == 257 || keyCode == 335) {
			submitCloneDialog();
			return true;
		}
		if (keyCode == 259) {
			if (cloneDialogFocus == 1 && !cloneNameDraft.isEmpty()) {
				cloneNameDraft = cloneNameDraft.substring(0, cloneNameDraft.length() - 1);
			} else if (cloneDialogFocus == 2 && !cloneTabDraft.isEmpty()) {
				cloneTabDraft = cloneTabDraft.substring(0, cloneTabDraft.length() - 1);
			}
			return true;
		}
		if (keyCode == 261) {
			if (cloneDialogFocus == 1) {
				cloneNameDraft = "";
			} else {
				cloneTabDraft = "";
			}
			return true;
		}
		return true;
	}

	private boolean editCloneDialogChar(char codePoint) {
		if (cloneDialogFocus == 1) {
			// Only printable characters are accepted, and DEL is excluded. The 64-character cap is
			// checked before the append, so the draft reaches at most 64 characters before
			// cleanCloneName runs on the whole result.
			if (codePoint >= 32 && codePoint != 127 && cloneNameDraft.length() < 64) {
				cloneNameDraft = cleanCloneName(cloneNameDraft + codePoint);
			}
		} else if (cloneDialogFocus == 2 && codePoint >= '0' && codePoint <= '9' && cloneTabDraft.length() < 2) {
			cloneTabDraft = cloneTabDraft + codePoint;
		}
		return true;
	}

	private boolean handleColorPickerClick(double mouseX, double mouseY, int button) {
		if (button != 0) {
			return true;
		}
		int screenWidth = editorWidth();
		int screenHeight = editorHeight();
		// The picker narrows on small screens. A screen 700 wide gives a width of 580.
		int w = Math.min(640, screenWidth - 120);
		int h = 360;
		int x = (screenWidth - w) / 2;
		int y = (screenHeight - h) / 2;
		if (inside(mouseX, mouseY, x + w - 204, y + h - 38, 88, 24)) {
			applyColorPickerValue();
			colorPickerOpen = false;
			init();
			return true;
		}
		if (inside(mouseX, mouseY, x + w - 304, y + h - 38, 88, 24)) {
			clearColorPickerValue();
			colorPickerOpen = false;
			init();
			return true;
		}
		if (inside(mouseX, mouseY, x + w - 104, y + h - 38, 88, 24)) {
			restoreColorPickerValue();
			colorPickerOpen = false;
			init();
			return true;
		}
		int paletteX = x + 18;
		int paletteY = y + 112;
		int paletteW = w - 36;
		int paletteH = 154;
		if (inside(mouseX, mouseY, paletteX, paletteY, paletteW, paletteH)) {
			// The palette position is passed relative to its top-left corner. The packed 0xRRGGBB
			// is then split, so 0x3366CC gives R 51, G 102 and B 204. Picking a colour keeps the
			// picker open; only the three buttons close it.
			int rgb = colorFromPalette((int) mouseX - paletteX, (int) mouseY - paletteY, paletteW, paletteH);
			colorPickerR = (rgb >> 16) & 255;
			colorPickerG = (rgb >> 8) & 255;
			colorPickerB = rgb & 255;
		}
		return true;
	}

	private boolean handleFlyoutClick(double mouseX, double mouseY, int button) {
		if (button != 0) {
			return true;
		}
		int w = flyoutWidth();
		int previewW = flyoutPreviewWidth();
		flyoutRowHeight();
		List<FlyoutRow> rows = prepareCompleteFlyoutRows();
		int h = flyoutHeight();
		int x = (editorWidth() - w) / 2;
		int y = (editorHeight() - h) / 2;
		int contentOffset = flyoutContentOffset();
		if (inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24)) {
			// This is evaluated while flyout is still set. The fields below then reset all flyout
			// state, so the next flyout opens unscrolled, with an empty search and no drag in
			// progress.
			boolean rebuild = texturePreviewFlyout();
			flyout = null;
			flyoutScroll = 0;
			flyoutSearch = "";
			flyoutSearchFocused = false;
			flyoutScrollbarDragging = false;
			if (rebuild) {
				init();
			}
			return true;
		}
		if (flyout.searchable()) {
			int searchX = x + 96;
			int searchY = y + 56 + contentOffset;
			// The search field is never narrower than 120, however wide the preview is.
			int searchW = Math.max(120, w - 240 - previewW);
			if (inside(mouseX, mouseY, searchX, searchY, searchW, 20)) {
				flyoutSearchFocused = true;
				if (completeSearchBox != null) {
					completeSearchBox.mouseClicked(mouseX, mouseY, button);
				}
				return true;
			}
		}

		// Labels and the row list, including its scrolling, get the click before any row action
		// runs.
		if (completeLabels.clicked(mouseX, mouseY, button)) {
			return true;
		}
		if (completeFlyoutRows.mouseClicked(mouseX, mouseY, button)) {
			return true;
		}
		// A click anywhere outside the search field takes focus away from it.
		flyoutSearchFocused = false;
		int index = completeFlyoutRows.at(mouseX, mouseY);
		// The index is checked against rows, so a -1 or out-of-range result runs nothing.
		if (index >= 0 && index < rows.size()) {
			rows.get(index).action.run();
		}
		return true;
	}

	private boolean handleDeathRulesClick(double mouseX, double mouseY, int button) {
		if (button != 0) {
			return true;
		}
		int w = Math.min(780, editorWidth() - 160);
		int h = deathRulesModalHeight();
		int x = (editorWidth() - w) / 2;
		int y = (editorHeight() - h) / 2;
		if (inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24)) {
			deathRulesOpen = false;
			deathRuleEditingIndex = -1;
			init();
			return true;
		}
		if (inside(mouseX, mouseY, x + w - 224, y + 18, 92, 24)) {
			addDeathRule();
			return true;
		}
		JsonArray rules = deathRules();
		int listX = x + 26;
		int listY = y + 96;
		List<Integer> rowHeights = new ArrayList<>();
		for (int i = 0; i < rules.size(); i++) {
			// Each row is as tall as the taller of its two wrapped labels plus 16, with a floor of
			// 42. Labels 18 high give 42, and labels 36 high give 52.
			rowHeights.add(Math.max(42, Math.max(EditorLabelUi.height(font,
					DochiGameEditorText.literal(deathRuleFactionLabel(deathRule(i))), 252),
					EditorLabelUi.height(font, DochiGameEditorText.literal(deathRuleOpLabel(deathRule(i))), 104)) + 16));
		}
		completeDeathRows.bounds(listX, listY, w - 52, Math.max(1, h - 120), rowHeights);
		if (completeDeathRows.click(mouseX, mouseY, button)) {
			return true;
		}
		if (completeDeathRows.contains(mouseX, mouseY)) {
			for (LabelFlowLayout.Cell cell : completeDeathRows.visible()) {
				int index = cell.index();
				int rowY = cell.y();
				int rowH = cell.height();
				// Hit zones are offsets from listX: faction 0 to 260, op 278 to 390, points 410 to
				// 506, and delete near the right edge. Tall zones are at least 24 high.
				if (inside(mouseX, mouseY, listX, rowY + 8, 260, Math.max(24, rowH - 16))) {
					openDeathRuleFactionFlyout(index);
					return true;
				}
				if (inside(mouseX, mouseY, listX + 278, rowY + 8, 112, Math.max(24, rowH - 16))) {
					cycleDeathRuleOp(index);
					return true;
				}
				if (inside(mouseX, mouseY, listX + 410, rowY + 9, 96, 22)) {
					deathRuleEditingIndex = index;
					return true;
				}
				int deleteX = x + w - 128;
				if (inside(mouseX, mouseY, deleteX, rowY + 8, 76, Math.max(24, rowH - 16))) {
					deleteDeathRule(index);
					return true;
				}
			}
		}
		// A click that hits no control ends points editing.
		deathRuleEditingIndex = -1;
		return true;
	}

	/**
	 * Unlike the other modals, this one does not stop at non-left buttons. Any button can reach a
	 * drop slot, while every other control checks button == 0 itself.
	 */
	private boolean handleDropTableClick(double mouseX, double mouseY, int button) {
		int w = Math.min(860, editorWidth() - 160);
		int h = Math.min(560, editorHeight() - 80);
		int x = (editorWidth() - w) / 2;
		int y = (editorHeight() - h) / 2;
		if (button == 0 && inside(mouseX, mouseY, x + w - 116, y + 18, 88, 24)) {
			dropTableOpen = false;
			dropEditingIndex = -1;
			// Closing discards the carried stack, so nothing stays attached to the cursor.
			carriedStack = null;
			init();
			return true;
		}
		if (button == 0 && inside(mouseX, mouseY, x + w - 224, y + 18, 92, 24)) {
			addDropEntry();
			return true;
		}
		JsonArray drops = ensureArray(section("inventory"), "drops", 0);
		int listX = x + 34;
		int listY = y + 92;
		List<Integer> rowHeights = new ArrayList<>();
		for (int i = 0; i < drops.size(); i++) {
			// Entries that are not objects are sized as empty, so the number of row heights always
			// equals drops.size().
			JsonObject item = drops.get(i).isJsonObject() ? drops.get(i).getAsJsonObject() : new JsonObject();
			String id = text(item, "item", "");
			// Empty entries are labelled with a one-based number, such as "Empty drop 1".
			rowHeights.add(Math.max(54, EditorLabelUi.height(font,
					DochiGameEditorText.literal(id.isBlank() ? "Empty drop " + (i + 1) : id), Math.max(1, w - 352)) + 30));
		}
		// h - 240 leaves room below the list for the player slots drawn from y + h - 112.
		completeDropRows.bounds(listX, listY, w - 72, Math.max(1, h - 240), rowHeights);
		if (completeDropRows.click(mouseX, mouseY, button)) {
			return true;
		}
		if (completeDropRows.contains(mouseX, mouseY)) {
			for (LabelFlowLayout.Cell cell : completeDropRows.visible()) {
				int index = cell.index();
				int rowY = cell.y();
				cell.height();
				if (inside(mouseX, mouseY, listX + 12, rowY + 6, 36, 36)) {
					clickTargetSlot("drop." + index, button);
					return true;
				}
				if (button == 0 && inside(mouseX, mouseY, listX + w - 278, rowY + 15, 72, 22)) {
					dropEditingIndex = index;
					return true;
				}
				if (button == 0 && inside(mouseX, mouseY, listX + w - 184, rowY + 14, 68, 24)) {
					deleteDropEntry(index);
					return true;
				}
			}
		}
		int playerSlot = modalPlayerSlotAt(mouseX, mouseY, x + 34, y + h - 112);
		if (button == 0 && playerSlot >= 0) {
			clickPlayerSlot(playerSlot);
			return true;
		}
		dropEditingIndex = -1;
		return true;
	}

	private boolean editDeathRuleKey(int keyCode) {
		if (deathRuleEditingIndex < 0) {
			return true;
		}
		String value = deathRulePointsValue(deathRuleEditingIndex);
		if (keyCode == 259) {
			// Backspace on an empty value leaves it empty.
			setDeathRulePoints(deathRuleEditingIndex, value.isEmpty() ? "" : value.substring(0, value.length() - 1));
			return true;
		}
		if (keyCode == 261) {
			setDeathRulePoints(deathRuleEditingIndex, "");
			return true;
		}
		if (keyCode == 257 || keyCode == 335) {
			deathRuleEditingIndex = -1;
			return true;
		}
		return true;
	}

	private boolean editDeathRuleChar(char codePoint) {
		if (deathRuleEditingIndex < 0) {
			return true;
		}
		JsonObject rule = deathRule(deathRuleEditingIndex);
		String value = deathRulePointsValue(deathRuleEditingIndex);
		if (codePoint >= '0' && codePoint <= '9') {
			if (value.length() < 8) {
				setDeathRulePoints(deathRuleEditingIndex, value + codePoint);
			}
			return true;
		}
		// A leading '-' is allowed only for the "set" op and only as the first character, so only
		// "set" rules can hold negative points. The 8-character cap counts the sign.
		if (codePoint == '-' && "set".equals(deathRuleOp(rule)) && value.isBlank()) {
			setDeathRulePoints(deathRuleEditingIndex, "-");
		}
		return true;
	}

	private void addDropEntry() {
		syncFields();
		JsonArray drops = ensureArray(section("inventory"), "drops", 0);
		JsonObject entry = emptyStack();
		// The chance is stored as the string "100", the same default dropChanceValue reports.
		entry.addProperty("chance", "100");
		drops.add(entry);
		dropEditingIndex = drops.size() - 1;
		// The list scrolls so the new entry is visible. With 12 drops and 5 visible rows the
		// scroll becomes 7.
		dropTableScroll = Math.max(0, drops.size() - dropVisibleRows(Math.min(560, editorHeight() - 80)));
		status = "Drop entry added.";
	}

	private void deleteDropEntry(int index) {
		syncFields();
		JsonArray drops = ensureArray(section("inventory"), "drops", 0);
		if (index >= 0 && index < drops.size()) {
			drops.remove(index);
			// The editing index is shifted so it still points at the same entry after the removal.
			if (dropEditingIndex == index) {
				dropEditingIndex = -1;
			} else if (dropEditingIndex > index) {
				dropEditingIndex--;
			}
			dropTableScroll = clamp(dropTableScroll, 0, Math.max(0, drops.size() - dropVisibleRows(Math.min(560, editorHeight() - 80))));
			status = "Drop entry deleted.";
		}
	}

	private boolean editDropChanceKey(int keyCode) {
		if (dropEditingIndex < 0) {
			return true;
		}
		String value = dropChanceValue(dropEditingIndex);
		if (keyCode == 259) {
			setDropChance(dropEditingIndex, value.isEmpty() ? "" : value.substring(0, value.length() - 1));
			return true;
		}
		if (keyCode == 261) {
			setDropChance(dropEditingIndex, "");
			return true;
		}
		if (keyCode == 257 || keyCode == 335) {
			dropEditingIndex = -1;
			return true;
		}
		return true;
	}

	private boolean editDropChanceChar(char codePoint) {
		if (dropEditingIndex < 0) {
			return true;
		}
		// Digits and a single '.' are accepted, up to 8 characters. The value itself is not parsed
		// here.
		if (codePoint >= '0' && codePoint <= '9' || codePoint == '.') {
			String value = dropChanceValue(dropEditingIndex);
			if (value.length() < 8 && !(codePoint == '.' && value.contains("."))) {
				setDropChance(dropEditingIndex, value + codePoint);
			}
		}
		return true;
	}

	private String dropChanceValue(int index) {
		JsonArray drops = ensureArray(section("inventory"), "drops", 0);
		JsonObject drop = index >= 0 && index < drops.size() && drops.get(index).isJsonObject()
				? drops.get(index).getAsJsonObject()
				: new JsonObject();
		return text(drop, "chance", "100");
	}

	private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		double scale = renderScale();
		// Mouse positions are converted to unscaled editor space. At scale 2, a mouse x of 301
		// becomes 151.
		int editorMouseX = (int) Math.round((double) mouseX / scale);
		int editorMouseY = (int) Math.round((double) mouseY / scale);
		// This push is matched by the pop at the end, so the scale applies only to this frame's
		// drawing.
		graphics.pose().pushPose();
		graphics.pose().scale((float) scale, (float) scale, 1.0F);
		int screenWidth = editorWidth();
		int screenHeight = editorHeight();
		completeLabels.beginFrame();
		graphics.fill(0, 0, screenWidth, screenHeight, -267250405);
		drawPanel(graphics, 12, 10, screenWidth - 24, 52);
		EditorTopbarLayout.drawDivider(graphics, screenWidth);
		drawPanel(graphics, 12, 70, 196, screenHeight - 92);
		drawPanel(graphics, 224, 70, screenWidth - 248, screenHeight - 92);
		drawWorkAreaDividers(graphics, screenWidth, screenHeight);
		// The title moves right when entityId is not negative.
		int titleX = entityId >= 0 ? 470 : 320;
		graphics.drawString(font, DochiGameEditorText.translate("dochi.editor.ui.display_faction_combat_ai_inventory_model_role_is_excluded_43dfbb"), titleX, 36, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		// The tab index is clamped, so an out-of-range tab still shows a valid name.
		graphics.drawString(font, basicText("Current") + ": " + basicText(TABS[Math.max(0, Math.min(TABS.length - 1, tab))]), 236, 82, 0x8DBBFF, false);
		drawLabels(graphics, editorMouseX, editorMouseY, partialTick);
		if (tab == 1 && factionSubTab == 1) {
			completeGlobalRows.draw(graphics, font, globalFactionIndex, editorMouseX, editorMouseY);
		}
		drawFieldBackdrops(graphics);
		drawDisabledControls(graphics);
		// The children are iterated over a copy, so changes made while widgets render cannot break
		// the loop.
		for (GuiEventListener child : List.copyOf(children())) {
			if (child instanceof AbstractWidget widget) {
				boolean clip = captionFlow.clip(graphics, child);
				widget.render(graphics, editorMouseX, editorMouseY, partialTick);
				captionFlow.unclip(graphics, clip);
			}
		}
		captionFlow.draw(graphics);
		drawStyledButtons(graphics, editorMouseX, editorMouseY);
		if (tab == 2) {
			drawCombatAiScrollbar(graphics);
		}
		completeLabels.draw(graphics, font, "status", status, 236, screenHeight - 46, screenWidth - 284, 26, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled(), false, null);
		// Overlays are drawn in a fixed order, each over the last. The carried stack comes after
		// every modal so it stays on top.
		if (modalOpen()) {
			completeLabels.beginFrame();
			EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
			try {
				if (dropTableOpen) {
					renderDropTable(graphics, editorMouseX, editorMouseY);
				}
				if (deathRulesOpen) {
					renderDeathRules(graphics, editorMouseX, editorMouseY);
				}
				if (flyout != null) {
					renderFlyout(graphics, editorMouseX, editorMouseY);
				}
				if (colorPickerOpen) {
					renderColorPicker(graphics, editorMouseX, editorMouseY);
				}
				if (deleteConfirmOpen) {
					renderDeleteConfirm(graphics, editorMouseX, editorMouseY);
				}
				if (cloneDialogOpen) {
					renderCloneDialog(graphics, editorMouseX, editorMouseY);
				}
				if (closeConfirmOpen) {
					renderCloseConfirm(graphics, editorMouseX, editorMouseY);
				}
				renderCarriedStack(graphics, editorMouseX, editorMouseY);
			} finally {
				EditorFlyoutUi.end(graphics);
			}
		} else if (tab == 3 && activeHelpStep < 0) {
			renderCarriedStack(graphics, editorMouseX, editorMouseY);
		}
		// The help tour is drawn after every modal and sits above them.
		if (activeHelpStep >= 0) {
			completeLabels.beginFrame();
			EditorFlyoutUi.begin(graphics, screenWidth, screenHeight);
			try {
				renderHelpTour(graphics, editorMouseX, editorMouseY);
			} finally {
				EditorFlyoutUi.end(graphics);
			}
		}
		// Dropdowns are drawn last, above modals and the tour.
		EditorDropdownLayer.render(this, graphics, editorMouseX, editorMouseY);
		graphics.pose().popPose();
	}

	@Environment(EnvType.CLIENT)
	private static final class BasicCaption {
		final String text;
		final int color;
		final boolean section;
		EditorOwnerFormFlow.Rect bounds;

		BasicCaption(String text, int color, boolean section, int x, int y, int width) {
			this.text = text;
			this.color = color;
			this.section = section;
			// Captions always get a fixed height of 10.
			this.bounds = new EditorOwnerFormFlow.Rect(x, y, width, 10);
		}
	}

	private String captionKey(String text, int x, int y) {
		// Position is part of the key, so the same text at two places gets two keys. For example,
		// "Name" at (236, 120) gives "236:120:Name".
		return x + ":" + y + ":" + text;
	}

}
