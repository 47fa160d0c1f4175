package net.pelrevel.dce.core.client;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiEditorPaths;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.currency.CurrencyDefinition;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class NpcShopEditorScreen extends DochiEditorScreen implements ServerJsonClientReceiver {
	private final LabelViewportGroup completeLabels = new LabelViewportGroup();
	private final Map<String, EditorLabelList> completeLists = new HashMap<>();
	private final List<EditorLabelList> activeCompleteLists = new ArrayList<>();
	private final List<ShopFileRow> shopFileRows = new ArrayList<>();
	private final List<CurrencyRow> currencyRows = new ArrayList<>();
	private final List<PreviewItemRow> previewItemRows = new ArrayList<>();
	private final List<OverlayButton> overlayButtons = new ArrayList<>();
	private boolean shopLoadOpen;
	private boolean shopSaveAsOpen;
	private boolean shopGuiPickerOpen;
	private boolean shopPreviewOpen;
	private boolean currencyModeFlyoutOpen;
	private String currencyModeFlyoutTarget = "shop";
	private boolean currencyPickerOpen;
	private boolean currencyItemPickerOpen;
	private boolean currencyJsonPickerOpen;
	private boolean barterOpen;
	/**
	 * -1 means the item picker was not opened from the barter view. Values of 0 and above mark a
	 * barter-origin picker.
	 */
	private int barterPickerIndex = -1;
	private String shopSaveAsName = "";
	private String shopLoadSearch = "";
	private String shopGuiSearch = "";
	private String currencyItemSearch = "";
	private String currencyJsonSearch = "";
	private String requestedShopGuiJsonPath = "";
	private String requestedCurrencyJsonPath = "";
	private int shopLoadIndex;
	private boolean shopLoadScrollbarDragging;
	private int shopGuiIndex;
	private boolean shopGuiScrollbarDragging;
	private int currencyPickerIndex;
	private int currencyJsonPickerIndex;
	private final List<Path> shopLoadFiles = new ArrayList<>();
	private final List<Path> shopGuiFiles = new ArrayList<>();
	private final List<CurrencyDefinition> currencyPickerEntries = new ArrayList<>();

	private boolean deleteConfirmOpen;
	private Path deleteConfirmPath;
	private String deleteConfirmKind = "";
	private String deleteConfirmLabel = "";
	private int deleteConfirmX;
	private int deleteConfirmY;
	private int deleteConfirmW;
	private int deleteConfirmH;
	private int deleteConfirmYesX;
	private int deleteConfirmYesY;
	private int deleteConfirmYesW;
	private int deleteConfirmYesH;
	private int deleteConfirmCancelX;
	private int deleteConfirmCancelY;
	private int deleteConfirmCancelW;
	private int deleteConfirmCancelH;

	private void drawCloseConfirmButton(GuiGraphics graphics, int x, int y, int width, int height, String label, int mouseX, int mouseY, int activeFill) {
		boolean hovered = inside(mouseX, mouseY, x, y, width, height);
		DrmUiSkinRenderer.drawClientControl(graphics, x, y, width, height, true, hovered);
		// The known English labels map to translation keys. Any other label is looked up as its
		// own key and falls back to itself.
		label = DochiGameEditorText.translateOrFallback(switch (label) { case "Discard" -> "dochi.editor.confirm.discard"; case "Cancel" -> "gui.cancel"; case "Delete" -> "selectWorld.delete"; default -> label; }, label);
		// Text is centred, but starts at least 4px in when the label is wider than the button.
		int textX = x + Math.max(4, (width - this.font.width(label)) / 2);
		graphics.drawString(this.font, label, textX, y + 6, -1, false);
	}
	private void layoutDeleteConfirm() {
		int screenWidth = editorWidth();
		int screenHeight = editorHeight();
		// Width is a third of the editor, kept within 340..440. For example, 900 gives 340, 1200
		// gives 400 and 1500 gives 440.
		this.deleteConfirmW = Math.min(440, Math.max(340, screenWidth / 3));
		this.deleteConfirmH = 132;
		this.deleteConfirmX = (screenWidth - this.deleteConfirmW) / 2;
		this.deleteConfirmY = (screenHeight - this.deleteConfirmH) / 2;
		this.deleteConfirmYesW = 92;
		this.deleteConfirmYesH = 20;
		this.deleteConfirmCancelW = 88;
		this.deleteConfirmCancelH = 20;
		// Buttons are right-aligned: Delete spans W-206..W-114 and Cancel spans W-106..W-18,
		// leaving an 8px gap and an 18px right margin. The pickers' Select/Cancel footers use the
		// same offsets.
		this.deleteConfirmYesX = this.deleteConfirmX + this.deleteConfirmW - 206;
		this.deleteConfirmYesY = this.deleteConfirmY + this.deleteConfirmH - 34;
		this.deleteConfirmCancelX = this.deleteConfirmX + this.deleteConfirmW - 106;
		this.deleteConfirmCancelY = this.deleteConfirmYesY;
	}

	/**
	 * Layout runs on every draw, so the dialog stays centred when the editor is resized.
	 */
	private void drawDeleteConfirm(GuiGraphics graphics, int mouseX, int mouseY) {
		layoutDeleteConfirm();
		EditorFlyoutUi.drawPanel(graphics,this.deleteConfirmX, this.deleteConfirmY, this.deleteConfirmW, this.deleteConfirmH);
		graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.delete_json_dfc79c"), this.deleteConfirmX + 18, this.deleteConfirmY + 16, -20368, false);
		completeText(graphics,"delete-target", this.deleteConfirmLabel,
				this.deleteConfirmX + 18, this.deleteConfirmY + 38, this.deleteConfirmW - 36, 22, DrmUiTextColors.primary(), false);
		graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.this_will_permanently_delete_the_selected_json_2045f4"), this.deleteConfirmX + 18, this.deleteConfirmY + 64, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		this.drawCloseConfirmButton(graphics,this.deleteConfirmYesX, this.deleteConfirmYesY, this.deleteConfirmYesW, this.deleteConfirmYesH, "Delete", mouseX, mouseY, -8766918);
		this.drawCloseConfirmButton(graphics,this.deleteConfirmCancelX, this.deleteConfirmCancelY, this.deleteConfirmCancelW, this.deleteConfirmCancelH, "Cancel",mouseX, mouseY, -14337190);
	}

	// The confirm dialog is modal: every click is consumed, even outside its buttons.
	private boolean handleDeleteConfirmClick(double mouseX, double mouseY) {
		// Layout is recomputed before hit-testing so the button rectangles match the ones drawn
		// this frame, even if the editor size changed since the last draw.
		this.layoutDeleteConfirm();
		if (inside(mouseX, mouseY, this.deleteConfirmYesX, this.deleteConfirmYesY, this.deleteConfirmYesW, this.deleteConfirmYesH)) {
			// Path and kind are read before clearDeleteConfirm, which resets them to null and "".
			Path target = this.deleteConfirmPath;
			String kind = this.deleteConfirmKind;
			this.clearDeleteConfirm();
			// Only "shop" and "gui" delete anything. Any other kind just closes the dialog and
			// still consumes the click.
			if ("shop".equals(kind)) {
				this.deleteSelectedShopJsonConfirmed(target);
			} else if ("gui".equals(kind)) {
				this.deleteSelectedShopGuiJsonConfirmed(target);
			}
			return true;
		}
		if (inside(mouseX, mouseY, this.deleteConfirmCancelX, this.deleteConfirmCancelY, this.deleteConfirmCancelW, this.deleteConfirmCancelH)) {
			this.clearDeleteConfirm();
			return true;
		}
		return true;
	}

	private void clearDeleteConfirm() {
		this.deleteConfirmOpen = false;
		this.deleteConfirmPath = null;
		this.deleteConfirmKind = "";
		this.deleteConfirmLabel = "";
	}

	@Environment(EnvType.CLIENT)
	private record ShopFileRow(int x, int y, int width, int height, int index) {
		boolean contains(double mouseX, double mouseY) {
			// Bounds are inclusive on all four edges, so a point on a shared border lies inside
			// both neighbouring rows.
			return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
		}
	}

	@Environment(EnvType.CLIENT)
	private record CurrencyRow(int x, int y, int width, int height, int index) {
		boolean contains(double mouseX, double mouseY) {
			return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
		}
	}

	private void closeShopOverlay() {
		// An open description style popup is closed on its own; the rest of the overlay state is
		// left untouched.
		if (this.descriptionStyleOpen()) { this.descriptionField().closeStyle(); return; }
		// Closing the item picker opened from the barter view returns to the barter view.
		if (this.currencyItemPickerOpen && this.barterPickerIndex >= 0) {
			this.currencyItemPickerOpen = false;
			this.barterOpen = true;
			this.barterPickerIndex = -1;
			this.init();
			return;
		}
		this.barterOpen = false;
		this.barterPickerIndex = -1;
		this.shopLoadOpen = false;
		this.shopSaveAsOpen = false;
		this.shopGuiPickerOpen = false;
		this.shopPreviewOpen = false;
		this.currencyModeFlyoutOpen = false;
		this.currencyModeFlyoutTarget = "shop";
		this.currencyPickerOpen = false;
		this.currencyJsonPickerOpen = false;
		this.currencyItemPickerOpen = false;
		this.clearDeleteConfirm();
		this.shopFileRows.clear();
		this.currencyRows.clear();
		this.previewItemRows.clear();
		this.overlayButtons.clear();
		this.shopLoadScrollbarDragging = false;
		this.shopGuiScrollbarDragging = false;
		this.requestedShopGuiJsonPath = "";
		this.requestedCurrencyJsonPath = "";
		// Typed field text is copied back before the screen is rebuilt, so it survives the reset.
		// The save-as name is kept verbatim; the search strings are trimmed.
		this.shopSaveAsName = this.rawFieldOr("shopSaveAsName", this.shopSaveAsName);
		this.shopLoadSearch = this.rawFieldOr("shopLoadSearch", this.shopLoadSearch).trim();
		this.shopGuiSearch = this.rawFieldOr("shopGuiSearch", this.shopGuiSearch).trim();
		this.currencyItemSearch = this.rawFieldOr("currencyItemSearch", this.currencyItemSearch).trim();
		this.currencyJsonSearch = this.rawFieldOr("currencyJsonSearch", this.currencyJsonSearch).trim();
		this.init();
	}

	private List<Component> completeParagraphs(String... text) { return Arrays.stream(text).map(t -> DochiGameEditorText.literal(LegacyTextFormatting.render(t))).toList(); }
	private void completeText(GuiGraphics graphics, Object key, String text, int x, int y, int width, int height, int color, boolean centered) {
		// Text is flowed at the box width minus 10px of padding, never below 1px.
		int measured = ShopTextLayout.flow(text, Math.max(1, width - 10), 1.0F, this.font::width).height();
		// The drawn height is the measured height, capped at the box height, and centred
		// vertically. For example, box 22 and text 9 gives an offset of (22-9)/2 = 6. Text taller
		// than the box is cut to the box with offset 0.
		int h = Math.min(Math.max(1, height), Math.max(1, measured));
		this.completeLabels.drawAligned(graphics,this.font, key, this.completeParagraphs(text), x, y + Math.max(0, (height - h) / 2), Math.max(1, width), h, color, centered, false, null, 1.0F);
	}

	private EditorLabelList completeList(GuiGraphics graphics, String key, List<List<Component>> text,int x, int y, int width, int height, int selected, int mouseX, int mouseY,int leading) {
		// Lists are cached by key so their scroll state persists across frames. Reusing a key from
		// another overlay shares that state.
		EditorLabelList list = this.completeLists.computeIfAbsent(key, k -> new EditorLabelList());
		list.padding(leading, 0).entries(text);
		list.bounds(this.font, x, y, width, height);
		list.draw(graphics, this.font, selected, mouseX, mouseY);
		// Every draw appends to activeCompleteLists. Wheel and click handling only see lists
		// registered here.
		this.activeCompleteLists.add(list);
		return list;
	}

	private boolean completeWheel(double x, double y, double delta) {
		// Label overflow gets the event first. After that the lists are tried newest-first, so the
		// last-drawn, topmost list wins.
		if (this.completeLabels.wheelOverflow(x,y,delta)) { return true; }
		for (int i = this.activeCompleteLists.size() - 1; i >= 0; i--) { if (this.activeCompleteLists.get(i).wheel(x, y, delta)) { return true; } }
		return false;
	}

	private boolean completeClick(double x, double y, int button) {
		if (this.completeLabels.clicked(x, y, button)) { return true; }
		for (int i = this.activeCompleteLists.size() - 1; i >= 0; i--) { if (this.activeCompleteLists.get(i).mouseClicked(x, y, button)) { return true; } }
		return false;
	}

	/**
	 * Row rectangles are clipped to the list viewport, and rows scrolled fully out are dropped.
	 * Each row's index is mapped through source back to an index into the unfiltered file list.
	 */
	private void completeFileRows(EditorLabelList list, List<Integer> source, int x, int y, int width, int height) {
		this.shopFileRows.clear();
		for (LabelFlowLayout.Cell row : list.visibleRows()) {
			int top = Math.max(y, row.y());
			int bottom = Math.min(y + height, row.y() + row.height());
			if (bottom > top) {
				this.shopFileRows.add(new ShopFileRow(row.x(), top, row.width(), bottom - top, source.get(row.index())));
			}
		}
	}
	private void drawShopLoadOverlay(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY) {
		EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
		graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.load_npc_shop_e87a35"), layout.titleX(), layout.titleY(), -5767312, false);
		graphics.drawString(this.font, "Choose a shop JSON from " + DochiEditorPaths.display("npc_shops") + ".",
				layout.extensionX(), layout.extensionY() + 5, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());

		this.drawOverlayBox(graphics, "shopLoadSearch", mouseX, mouseY, 0.0F);
		this.shopLoadSearch = this.rawFieldOr("shopLoadSearch", this.shopLoadSearch).trim();
		List<Integer> source = this.filteredShopLoadIndices();
		// When the search filter hides the current selection, it snaps to the first match. With no
		// matches the index is left unchanged.
		if (!source.isEmpty() && !source.contains(this.shopLoadIndex)) { this.shopLoadIndex = source.get(0); }

		EditorLabelList list = this.completeList(graphics,"shop-load", source.stream().map(i -> {
			Path file = this.shopLoadFiles.get(i); return this.completeParagraphs(file.getFileName().toString());
		}).toList(), layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight(), source.indexOf(this.shopLoadIndex), mouseX, mouseY, 0);
		this.completeFileRows(list,source, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
		if (source.isEmpty()) { this.completeText(graphics,"shop-load-empty", DochiGameEditorText.translate("dochi.editor.ui.no_shop_json_files_found_b6a0d7"), layout.listX() + 10, layout.listY() + 10, layout.listWidth() - 20, layout.listHeight() - 20, DrmUiTextColors.secondary(), false); }
		this.addOverlayButtonRect(layout.destructiveX(), layout.footerY(), layout.destructiveWidth(), layout.buttonHeight(), "Delete", this::promptDeleteShopJson);
		this.addOverlayButtonRect(layout.primaryX(), layout.footerY(), layout.primaryWidth(), layout.buttonHeight(), "Load", this::loadSelectedShopJson);
		this.addOverlayButtonRect(layout.cancelX(), layout.footerY(), layout.cancelWidth(), layout.buttonHeight(), "Cancel", this::closeShopOverlay);
		this.drawOverlayButtons(graphics, mouseX, mouseY);
	}

	private void drawShopGuiPickerOverlay(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY) {
		EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
		graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.select_shop_gui_6945be"), layout.titleX(), layout.titleY(), -5767312, false);
		graphics.drawString(this.font, "Choose an NPC Shop GUI JSON from " + DochiEditorPaths.display("gui") + ".",
				layout.extensionX(), layout.extensionY() + 5, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		this.drawOverlayBox(graphics, "shopGuiSearch", mouseX, mouseY, 0.0F);
		this.shopGuiSearch = this.rawFieldOr("shopGuiSearch", this.shopGuiSearch).trim();
		this.filteredShopGuiIndices();
		List<Integer> source = this.filteredShopGuiIndices();
		// Same snapping rule as the shop load list: a hidden selection moves to the first
		// remaining match.
		if (!source.isEmpty() && !source.contains(this.shopGuiIndex)) { this.shopGuiIndex = source.get(0); }

		EditorLabelList list = this.completeList(graphics,"shop-gui", source.stream().map(i -> {
			Path file = this.shopGuiFiles.get(i); return this.completeParagraphs(EditorJsonViewer.relativeLabel(DochiEditorPaths.gui(this.gameDirectory()), file));
		}).toList(), layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight(), source.indexOf(this.shopGuiIndex), mouseX, mouseY, 0);
		this.completeFileRows(list,source, layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight());
		if (source.isEmpty()) { this.completeText(graphics,"shop-gui-empty", DochiGameEditorText.translate("dochi.editor.ui.no_gui_json_files_found_3691a5"), layout.listX() + 10, layout.listY() + 10, layout.listWidth() - 20, layout.listHeight() - 20, DrmUiTextColors.secondary(), false); }
		this.addOverlayButtonRect(layout.destructiveX(), layout.footerY(), layout.destructiveWidth(), layout.buttonHeight(), "Delete", this::promptDeleteShopGuiJson);
		this.addOverlayButtonRect(layout.primaryX(), layout.footerY(), layout.primaryWidth(), layout.buttonHeight(), "Select", this::applySelectedShopGuiJson);
		this.addOverlayButtonRect(layout.cancelX(), layout.footerY(), layout.cancelWidth(), layout.buttonHeight(), "Cancel", this::closeShopOverlay);
		this.drawOverlayButtons(graphics, mouseX, mouseY);
	}

	private void drawCurrencyPickerOverlay(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY) {
		graphics.drawString(this.font, DochiGameEditorText.translate("screen.dochi.quest_editor.picker.currency"), x + 18, y + 16, -5767312, false);
		graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.choose_a_dochi_rpg_maker_currency_definition_ef2b52"), x + 18, y + 40, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		int listX = x + 18;
		int listY = y + 66;
		int listW = w - 36;
		int listH = h - 112;

		List<CurrencyDefinition> entries = this.currencyPickerEntries;
		// The index is clamped into the entry range. An empty list yields 0, which the list may
		// have no row for.
		this.currencyPickerIndex = clamp(this.currencyPickerIndex, 0, Math.max(0, entries.size() - 1));

		EditorLabelList list = this.completeList(graphics
				,"currency", entries.stream().map(e -> this.completeParagraphs(currencyDisplayName(e) + "  [" + e.id() + "]", e.itemIcon())).toList(), listX, listY, listW, listH, this.currencyPickerIndex, mouseX, mouseY, 0);
		this.currencyRows.clear();
		for (LabelFlowLayout.Cell row : list.visibleRows()) {
			int top = Math.max(listY, row.y());
			int bottom = Math.min(listY+listH, row.y()+row.height());
			if (bottom > top) {
				// The currency list is unfiltered, so the row index is used directly as the
				// position in currencyPickerEntries.
				this.currencyRows.add(new CurrencyRow(row.x(), top, row.width(), bottom-top, row.index()));
			}
		}

		this.addOverlayButtonRect(x + w - 206, y + h - 30, 92, 20, "Select", () -> this.applySelectedCurrency());
		this.addOverlayButtonRect(x + w - 106, y + h - 30, 88, 20, "Cancel", this::closeShopOverlay);
		this.drawOverlayButtons(graphics, mouseX, mouseY);
	}

	private void drawCurrencyJsonPickerOverlay(GuiGraphics graphics, int x, int y, int w, int h, int mouseX, int mouseY) {
		graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.select_currency_json_bac6fd"), x + 18, y + 16, -5767312, false);
		graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.ui.choose_a_currency_json_file_for_this_shop_c24644"), x + 18, y + 40, DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		graphics.drawString(this.font, DochiGameEditorText.translate("dochi.editor.select.search"), x + 18, y + 62, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
		this.drawOverlayBox(graphics, "currencyJsonSearch", mouseX, mouseY, 0.0F);

		int listX = x + 18;
		int listY = y + 104;
		int listW = w - 36;
		int listH = h - 150;

		// Indices here refer to the filtered result. The selection can point at a different file
		// after the search text changes.
		List<Path> entries = this.filteredCurrencyJsonFiles();
		// The clamp keeps the selection within the current filtered count, 0 when it is empty.
		this.currencyJsonPickerIndex = clamp(this.currencyJsonPickerIndex, 0, Math.max(0, entries.size() - 1));
		// Backslashes become forward slashes so paths read the same on every platform.
		EditorLabelList list = this.completeList(graphics, "currency-json", entries.stream().map(e -> this.completeParagraphs(e.toString().replace('\\', '/'))).toList(), listX, listY, listW, listH, this.currencyJsonPickerIndex, mouseX, mouseY, 0);
		// shopFileRows is reused for this picker. Its indices are positions in the filtered
		// currency JSON list, not in shopLoadFiles or shopGuiFiles.
		this.shopFileRows.clear();
		for (LabelFlowLayout.Cell row : list.visibleRows()) {
			int top = Math.max(listY, row.y());
			int bottom = Math.min(listY+listH, row.y()+row.height());
			if (bottom > top) {
				this.shopFileRows.add(new ShopFileRow(row.x(), top, row.width(), bottom-top, row.index()));
			}
		}

		this.addOverlayButtonRect(x + w - 206, y + h - 30, 92, 20, "Select", () -> this.applySelectedCurrencyJson());
		this.addOverlayButtonRect(x + w - 106, y + h - 30, 88, 20, "Cancel", this::closeShopOverlay);
		this.drawOverlayButtons(graphics, mouseX, mouseY);
	}

}
