package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.EditorJsonViewer;
import net.pelrevel.dce.core.api.client.EditorLabelList;
import net.pelrevel.dce.core.api.client.ServerJsonClientReceiver;
import net.pelrevel.dce.core.layout.LabelFlowLayout;
import net.pelrevel.dce.core.remnant.RemnantMsgActionPanel;
import net.pelrevel.dce.core.remnant.RemnantMsgConditionPanel;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public final class RemnantMsgEditorScreen extends DrmCustomBackgroundScreen implements ServerJsonClientReceiver {
	/**
	 * Bounds of the three editor columns (left list, main form, right panel) between a shared top
	 * and bottom, all in screen pixels.
	 */
	private record RemnantLayout(int top, int bottom, int leftX, int leftW, int mainX, int mainW, int rightX, int rightW) {}
	private final EditorFormStyle.Roles<StyledButton> formStyles = new EditorFormStyle.Roles<>();
	private final List<String> files = new ArrayList<>();
	private final List<String> guiFiles = new ArrayList<>();
	private final EditorTextAlignmentControl textAlignmentControl = new EditorTextAlignmentControl();
	private final EditorHoverTextController hoverText = new EditorHoverTextController();
	private final List<StyledButton> styledButtons = new ArrayList<>();
	private final List<FieldStyle> fieldStyles = new ArrayList<>();
	private final EditorOwnerTextFlow baseLabels = new EditorOwnerTextFlow();
	private final EditorOwnerTextFlow popupLabels = new EditorOwnerTextFlow();
	private EditorOwnerTextFlow activeLabels = baseLabels;
	private final Map<String, EditorLabelList> completeEditPages = new LinkedHashMap<>();
	private EditorLabelList completeEdit = new EditorLabelList();
	/**
	 * Identity set, so widgets are matched by instance rather than by equals(). It is rebuilt on
	 * every prepareCompleteRemnant pass.
	 */
	private final Set<Object> popupNativeKeys = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Object alignmentKey = new Object();
	private int completeCaptionSequence;
	private int completeMouseX;
	private int completeMouseY;
	/**
	 * A value of -1 means no row is waiting to be scrolled into view.
	 */
	private int completeEditReveal = -1;
	private EditorOwnerFormFlow.Rect messageRect;
	private final List<HitRow> editRows = new ArrayList<>();
	private MultiLineEditBox messageBox;

	private String loadedFile = "sample_message.json";
	private String page = "message";
	private String selectFlyoutKey = "";
	private boolean loadOpen;
	private String loadSearch = "";
	private int loadScroll;
	private int loadScrollbarGrabOffsetY;
	private boolean guiFindOpen;
	private String guiFindSearch = "";
	private int guiFindScroll;
	private int guiFindScrollbarGrabOffsetY;
	private int selectedGuiFile;
	private boolean saveAsOpen;
	private int selectedFile;
	/**
	 * Identity set because Gson elements compare by content. Two rules with identical JSON can
	 * then be checked independently.
	 */
	private final Set<JsonElement> checkedRules = Collections.newSetFromMap(new IdentityHashMap<>());
	private BlueprintRect selectFlyoutRect;
	private int textStyleR = 255;
	private int textStyleG = 255;
	private int textStyleB = 255;
	private String saveAsError = "";

	/**
	 * The fields are mutable because the flow callbacks write the laid-out position back. The next
	 * frame's popup test then uses the moved coordinates.
	 */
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

	private record BlueprintRect(int x, int y, int width, int height) {
		boolean contains(double mouseX, double mouseY) {
			return inside(mouseX, mouseY, this.x, this.y, this.width, this.height);
		}
	}

	private void addTextStyleHover(BlueprintRect rect, String key) {
		if (rect == null) {
			return;
		}
		hoverText.addRegion(rect.x(), rect.y(), rect.width(), rect.height(), () -> DochiGameEditorText.translateIfKey(key, true));
	}

	/**
	 * Each channel is clamped before formatting, e.g. R=255, G=128, B=0 gives "#FF8000" and R=300
	 * still prints FF.
	 */
	private String textStyleHexColor() {
		return String.format(Locale.ROOT, "#%02X%02X%02X", clamp(this.textStyleR, 0, 255), clamp(this.textStyleG, 0, 255), clamp(this.textStyleB, 0, 255));
	}

	private int textStyleReadableTextColor() {
		int r = clamp(this.textStyleR, 0, 255);
		int g = clamp(this.textStyleG, 0, 255);
		int b = clamp(this.textStyleB, 0, 255);
		// Weighted luminance decides the caption colour. White (255) gets dark text; pure red
		// (0.299*255 = 76) gets white text.
		int luminance = (int) (0.299F * r + 0.587F * g + 0.114F * b);
		return luminance > 150 ? 0xFF101116 : 0xFFFFFFFF;
	}

	private int textStyleColorFromPalette(int x, int y, int width, int height) {
		// Max(1, size - 1) avoids division by zero for a 1-pixel palette. With width 101, x=50
		// gives hue 0.5.
		float hue = clampFloat(x / (float) Math.max(1, width - 1), 0.0F, 1.0F);
		float vertical = clampFloat(y / (float) Math.max(1, height - 1), 0.0F, 1.0F);
		// At the bottom row saturation falls to 0.38 and value to 0.72, so the palette never
		// reaches grey or black.
		float saturation = 1.0F - vertical * 0.62F;
		float value = 1.0F - vertical * 0.28F;
		return textStyleHsvToRgb(hue, saturation, value);
	}

	private int textStyleHsvToRgb(float hue, float saturation, float value) {
		// Hue 1.0 wraps to sector 0, so the right edge of the palette shows red again. The default
		// branch covers sector 5.
		float h = (hue % 1.0F) * 6.0F;
		int sector = (int) Math.floor(h);
		float fraction = h - sector;
		float p = value * (1.0F - saturation);
		float q = value * (1.0F - fraction * saturation);
		float t = value * (1.0F - (1.0F - fraction) * saturation);
		float r;
		float g;
		float b;
		switch (sector) {
			case 0 -> {
				r = value;
				g = t;
				b = p;
			}
			case 1 -> {
				r = q;
				g = value;
				b = p;
			}
			case 2 -> {
				r = p;
				g = value;
				b = t;
			}
			case 3 -> {
				r = p;
				g = q;
				b = value;
			}
			case 4 -> {
				r = t;
				g = p;
				b = value;
			}
			default -> {
				r = value;
				g = p;
				b = q;
			}
		}
		// Packs 0xRRGGBB with no alpha byte.
		return (clamp(Math.round(r * 255.0F), 0, 255) << 16) | (clamp(Math.round(g * 255.0F), 0, 255) << 8) | clamp(Math.round(b * 255.0F), 0, 255);
	}

	private static float clampFloat(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	private static int parseEditorHexColor(String value, int fallback) {
		// A null or blank value, or anything other than exactly 6 characters after an optional
		// '#', returns the fallback.
		String clean = value == null ? "" : value.trim();
		if (clean.startsWith("#")) {
			clean = clean.substring(1);
		}
		if (clean.length() != 6) {
			return fallback;
		}
		try {
			return Integer.parseInt(clean, 16) & 0xFFFFFF;
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	private void drawLoadOverlay(GuiGraphics graphics) {
		EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
		EditorJsonViewer.drawShell(graphics, layout);
		remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.load_remnant_msg_json_f3d37f"), layout.titleX(), layout.titleY(), completeCaptionWidth(layout.titleX()), 0xFFA7FF70, false);
		remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.choose_a_message_json_7e6aac"), layout.extensionX(), layout.extensionY() + 5, completeCaptionWidth(layout.extensionX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
		// Syncs the cached search from the live field before drawing, so the filtered list matches
		// what was typed.
		this.loadSearch = rawFieldOr("loadSearch", this.loadSearch);
		drawCompleteFiles(graphics, false);
	}

	private void drawGuiFindOverlay(GuiGraphics graphics) {
		EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
		EditorJsonViewer.drawShell(graphics, layout);
		remnantCaption(graphics, translated("screen.dochi_rpg_maker.remnant.picker.gui", "Select Remnant Message GUI JSON"), layout.titleX(), layout.titleY(), completeCaptionWidth(layout.titleX()), 0xFFA7FF70, false);
		remnantCaption(graphics, translated("screen.dochi_rpg_maker.remnant.picker.gui.context", "Choose a Remnant Message GUI JSON from the shared GUI folder."), layout.extensionX(), layout.extensionY() + 5, completeCaptionWidth(layout.extensionX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
		this.guiFindSearch = rawFieldOr("guiFindSearch", this.guiFindSearch);
		drawCompleteFiles(graphics, true);
	}

	private EditorJsonViewer.View<String> loadView() {
		return EditorJsonViewer.view(this.files, rawFieldOr("loadSearch", this.loadSearch), value -> value, this.selectedFile, this.loadScroll, EditorJsonViewer.layout(editorWidth(), editorHeight()));
	}

	private void updateLoadScrollFromMouse(double mouseY) {
		EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
		// The total comes from the filtered view, so the scroll range shrinks as the search
		// narrows.
		this.loadScroll = EditorJsonViewer.scrollFromMouse(layout, loadView().total(), mouseY, this.loadScrollbarGrabOffsetY);
	}

	private EditorJsonViewer.View<String> guiFindView() {
		return EditorJsonViewer.view(this.guiFiles, rawFieldOr("guiFindSearch", this.guiFindSearch), value -> value, this.selectedGuiFile, this.guiFindScroll, EditorJsonViewer.layout(editorWidth(), editorHeight()));
	}

	private void updateGuiFindScrollFromMouse(double mouseY) {
		EditorFlyoutUi.LoadLayout layout = EditorJsonViewer.layout(editorWidth(), editorHeight());
		this.guiFindScroll = EditorJsonViewer.scrollFromMouse(layout, guiFindView().total(), mouseY, this.guiFindScrollbarGrabOffsetY);
	}

	private void drawSaveAsOverlay(GuiGraphics graphics) {
		EditorFlyoutUi.SaveAsLayout saveAs = EditorFlyoutUi.jsonSaveAsLayout(editorWidth(), editorHeight());
		drawModal(graphics, saveAs.x(), saveAs.y(), saveAs.width(), saveAs.height());
		remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.save_remnant_msg_as_2ddac6"), saveAs.titleX(), saveAs.titleY(), completeCaptionWidth(saveAs.titleX()), 0xFFA7FF70, false);
		remnantCaption(graphics, DochiGameEditorText.translate("dochi.editor.ui.file_name_09979a"), saveAs.nameLabelX(), saveAs.nameLabelY(), completeCaptionWidth(saveAs.nameLabelX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
		remnantCaption(graphics, DochiGameEditorText.translate("dochi.faction_editor.file.path"), saveAs.pathLabelX(), saveAs.pathLabelY(), completeCaptionWidth(saveAs.pathLabelX()), DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
		String path = "remnant_msg/messages/" + ensureJson(rawFieldOr("saveAs", stripJson(this.loadedFile)));
		// Width is cut down to a multiple of 6. The inner max sets a floor of 72, e.g. pathWidth
		// 200 gives 198 and pathWidth 10 gives 72.
		remnantCaption(graphics, path, saveAs.pathX(), saveAs.pathY(), Math.max(12, Math.max(12, saveAs.pathWidth() / 6) * 6), DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		if (!this.saveAsError.isBlank()) {
			// The error sits in a 28-pixel band 34 pixels above the footer, inset 16 on each side.
			GuiComponentLabelViewport.draw(graphics, this.font, "remnant.save-error", this.saveAsError, saveAs.x() + 16, saveAs.footerY() - 34, saveAs.width() - 32, 28, 0xFFFFB26B, 1.0F, false, null);
		}
	}

	private EditorOwnerTextFlow nativeLabels(Object key) {
		return this.popupNativeKeys.contains(key) ? popupLabels : baseLabels;
	}

	private void prepareCompleteRemnant() {
		// Each page keeps its own list state, created on first visit, so scroll and selection
		// survive page switches.
		completeEdit = completeEditPages.computeIfAbsent(page, key -> new EditorLabelList());
		popupNativeKeys.clear();
		// While any overlay is open, the base flow is neither reset nor given regions, and every
		// field and button is routed to the popup flow.
		boolean blocking = guiFindOpen || loadOpen || saveAsOpen;
		RemnantLayout l = remnantLayout();
		if (!blocking) {
			baseLabels.reset("remnant:" + page);
			baseLabels.region(l.leftX() + 8, l.top() + 8, l.leftW() - 16, l.bottom()-l.top()-16);
			if (hasEditableListPage()) {
				baseLabels.region(l.mainX() + 8, l.top() + 8, l.mainW() - 16, l.bottom()-l.top()-16);
				// Editable list pages split the main column into a 180-wide list from top+70 and a
				// detail column starting at mainX+196.
				baseLabels.region(l.mainX() + 8, l.top() + 70, 180, l.bottom()-l.top()-78);
				baseLabels.region(l.mainX() + 196, l.top() + 70, l.mainW() - 204, l.bottom()-l.top()-78);
			} else {
				baseLabels.region(l.mainX() + 8, l.top() + 8, l.mainW() - 16, l.bottom()-l.top()-16);
			}
		}
		// The key includes every overlay flag and the flyout key, so the popup flow starts over
		// whenever the open popup changes.
		popupLabels.reset("remnant.popup:" + loadOpen + ":" + guiFindOpen + ":" + saveAsOpen + ":" + selectFlyoutKey);
		if (selectFlyoutRect != null) {
			BlueprintRect r = selectFlyoutRect;
			popupLabels.region(r.x() + 8, r.y() + 8, r.width() - 16, r.height() - 16);
		}
		for (FieldStyle f : fieldStyles) {
			// A widget counts as popup content if an overlay blocks the screen or its stored
			// top-left lies inside the select flyout.
			boolean popup = blocking || selectFlyoutRect != null && selectFlyoutRect.contains(f.x, f.y);
			EditorOwnerTextFlow flow = popup ? popupLabels : baseLabels;
			if (popup) {
				popupNativeKeys.add(f.box);
			}
			flow.nativeControl(f.box, f.x, f.y, f.width, f.height, f.height, "", r1 -> {
				f.x = r1.x();
				f.y = r1.y();
				f.height = r1.height();
				EditorOwnerFormFlow.widget(f.box, r1);
			});
		}
		for (StyledButton button : styledButtons) {
			boolean popup = blocking || selectFlyoutRect != null && selectFlyoutRect.contains(button.x, button.y);
			if (popup) {
				popupNativeKeys.add(button.button);
			}
			// Buttons above y=50 stay outside both flows, but are still recorded as popup keys
			// when they qualify.
			if (button.y < 50) {
				continue;
			}
			EditorFormStyle.State style = formStyles.get(button);
			// switchStyle always wins. A button with no registered style is laid out as an ACTION.
			EditorFormStyle.Role role = button.switchStyle ? EditorFormStyle.Role.SWITCH : style == null ? EditorFormStyle.Role.ACTION : style.role();
			int h = EditorFormStyle.height(this.font, button.label, button.width, role);
			(popup ? popupLabels : baseLabels).nativeControl(button.button, button.x, button.y, button.width, 20, h, button.label, r1 -> {
				button.x = r1.x();
				button.y = r1.y();
				button.height = r1.height();
				EditorOwnerFormFlow.widget(button.button, r1);
			});
		}
		if (!blocking && messageBox != null) {
			// The lambda keeps this instance, so the callback still moves the box placed now even
			// if messageBox is reassigned.
			GuiEventListener retainedMessageBox = messageBox;
			int x = widgetX(messageBox, 0);
			int y = widgetY(messageBox, 0);
			int w = widgetWidth(messageBox, 120);
			int h = widgetHeight(messageBox, 48);
			messageRect = new EditorOwnerFormFlow.Rect(x, y, w, h);
			baseLabels.nativeControl(messageBox, x, y, w, h, h, "", r1 -> {
				messageRect = r1;
				EditorOwnerFormFlow.widget(retainedMessageBox, r1);
			});
			// The alignment button sits just above the message box's right edge: x = right + 6 -
			// button width, y = top - 6 - button height.
			baseLabels.nativeControl(alignmentKey, x + w + 6 - EditorTextAlignmentControl.buttonWidth(), y - 6 - EditorTextAlignmentControl.buttonHeight(), EditorTextAlignmentControl.buttonWidth(), EditorTextAlignmentControl.buttonHeight(), EditorTextAlignmentControl.buttonHeight(), "", r1 -> textAlignmentControl.move(TextBoxAlignment.key("message"), r1.x(), r1.y()));
		}
	}

	/**
	 * Returns the space from x to the right edge of the region holding x, never under 12. E.g.
	 * leftX=0, leftW=200 and x=20 give 168.
	 */
	private int completeCaptionWidth(int x) {
		if (activeLabels == popupLabels) {
			if (selectFlyoutRect != null) {
				return Math.max(12, selectFlyoutRect.x() + selectFlyoutRect.width() - 12 - x);
			}
			EditorFlyoutUi.LoadLayout l = EditorJsonViewer.layout(editorWidth(), editorHeight());
			return Math.max(12, l.x() + l.width() - 16 - x);
		}
		RemnantLayout l = remnantLayout();
		if (x < l.mainX()) {
			return Math.max(12, l.leftX() + l.leftW() - 12 - x);
		}
		// On editable list pages, captions in the list column stop at mainX+190, short of the
		// detail column.
		if (hasEditableListPage() && x < l.mainX() + 196) {
			return Math.max(12, l.mainX() + 190 - x);
		}
		return Math.max(12, l.mainX() + l.mainW() - 16 - x);
	}

	private void remnantCaption(GuiGraphics graphics, Object value, int x, int y, int width, int color, boolean shadow) {
		String text = value instanceof Component component ? component.getString() : String.valueOf(value);
		// The counter increases on every call, so each caption gets its own key within the flow.
		String key = "remnant.caption:" + (completeCaptionSequence++);
		// Captions above the layout top, within 28 pixels of the bottom, or drawn into the popup
		// flow while an overlay is open skip the flow. They are drawn directly with a fixed height
		// of 18.
		if (y < remnantLayout().top() || y >= editorHeight() - 28 || activeLabels == popupLabels && (loadOpen || guiFindOpen || saveAsOpen)) {
			GuiComponentLabelViewport.draw(graphics, this.font, key, text, x, y, Math.max(12, width), 18, color, 1.0F, false, null);
			return;
		}
		activeLabels.text(key, this.font, text, x, y, Math.max(12, width), color, shadow, false);
	}

	private void completeRowHits(List<HitRow> out, EditorLabelList list, EditorOwnerFormFlow.Rect rect, List<Integer> sources) {
		out.clear();
		for (LabelFlowLayout.Cell row : list.visibleRows()) {
			// sources maps a visible row back to its original index when the list is filtered;
			// null means the indices match. The rect's top and bottom are stored for clipping
			// hits.
			out.add(new HitRow(row.x(), row.y(), row.width(), row.height(), sources == null ? row.index() : sources.get(row.index()), rect.y(), rect.y() + rect.height()));
		}
	}

	private void drawCompleteEditList(GuiGraphics graphics, EditListLayout list, JsonArray values, boolean actions, int selected) {
		baseLabels.content("edit-list", list.x(), list.y(), list.width(), list.height(), r -> {
			List<List<Component>> rows = new ArrayList<>();
			for (JsonElement element : values) {
				// A non-object entry is shown as a default action or condition, so rows stay
				// aligned one-to-one with values.
				JsonObject v = element.isJsonObject() ? element.getAsJsonObject() : actions ? defaultAction() : defaultCondition();
				rows.add(List.of(DochiGameEditorText.literal(displaySelectValue(actions ? "action.type" : "condition.type", actions ? actionType(v) : conditionType(v))), DochiGameEditorText.literal(actions ? RemnantMsgActionPanel.summary(v) : displaySelectValue("condition.op", conditionOp(v)) + " " + RemnantMsgConditionPanel.summary(v))));
			}
			completeEdit.entries(rows);
			completeEdit.checkedRows(index -> index < values.size() && checkedRules.contains(values.get(index)));
			completeEdit.bounds(font, r.x(), r.y(), r.width(), r.height());
			// A reveal request is used once and then cleared.
			if (completeEditReveal >= 0) {
				completeEdit.reveal(completeEditReveal);
				completeEditReveal = -1;
			}
			completeEdit.draw(graphics, font, selected, completeMouseX, completeMouseY);
			// Hit rows are rebuilt after drawing, so clicks match the rows actually shown.
			completeRowHits(editRows, completeEdit, r, null);
		});
	}

	private record EditListLayout(int x, int y, int width, int height, int visibleRows) {
		boolean contains(double mouseX, double mouseY) {
			return inside(mouseX, mouseY, this.x, this.y, this.width, this.height);
		}

		int contentWidth(int total) {
			// The 10-pixel scrollbar gutter is reserved only when rows overflow, e.g. width 200,
			// 12 rows, 8 visible gives 190. The result is never under 24.
			return Math.max(24, this.width - (total > this.visibleRows ? 10 : 0));
		}
	}
}
