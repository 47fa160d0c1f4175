package net.pelrevel.dce.core.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_437;

/**
 * Modal help screen that lists the editor shortcuts and is drawn over its parent. Closing it
 * reopens the parent through EditorGuiScaleGuard.
 */
@Environment(EnvType.CLIENT)
final class EditorShortcutHelpScreen extends DochiEditorScreen {
	private static final int PANEL_WIDTH = 380;
	private static final int PANEL_HEIGHT = 212;
	private final class_437 parent;
	private final Runnable editorGuideAction;

	EditorShortcutHelpScreen(class_437 parent) {
		this(parent, null);
	}

	EditorShortcutHelpScreen(class_437 parent, Runnable editorGuideAction) {
		super(DochiGameEditorText.literal(tr("title", "Editor Help")));
		this.parent = parent;
		this.editorGuideAction = editorGuideAction;
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	@Override
	public List<? extends class_364> method_25396() {
		return super.method_25396();
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		renderScreen(graphics, mouseX, mouseY, partialTick);
	}

	private void renderScreen(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		EditorFlyoutUi.renderModal(graphics, field_22789, field_22790,
				() -> renderParent(graphics, mouseX, mouseY, partialTick),
				() -> renderHelp(graphics, mouseX, mouseY));
	}

	private void renderParent(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		if (parent != null) {
			parent.method_25394(graphics, mouseX, mouseY, partialTick);
		} else {
			// With no parent, the whole screen is filled with a solid colour instead.
			graphics.method_25294(0, 0, this.field_22789, this.field_22790, -15656928);
		}
	}

	private void renderHelp(class_332 graphics, int mouseX, int mouseY) {
		int x = panelX();
		int y = panelY();
		int h = panelHeight();
		EditorFlyoutUi.drawPanel(graphics, x, y, PANEL_WIDTH, h);
		// The accent strip is drawn only when the textured style is off.
		if (!ClientUiStyleSettings.current().texture()) {
			graphics.method_25294(x + 1, y + 1, x + PANEL_WIDTH - 1, y + 4, 1430224856);
		}
		graphics.method_51433(this.field_22793, tr("title", "Editor Help"), x + 16, y + 14, -5767312, false);
		graphics.method_51433(this.field_22793, tr("subtitle", "Keyboard shortcuts"), x + 16, y + 31,
				DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		DrmUiSkinRenderer.drawClientDivider(graphics, x + 16, y + 48, PANEL_WIDTH - 32, -13551291);

		drawShortcutRow(graphics, x + 16, y + 60, "Ctrl+Z", tr("undo", "Undo"));
		drawShortcutRow(graphics, x + 16, y + 86, "Ctrl+Shift+Z", tr("redo_shift", "Redo"));
		drawShortcutRow(graphics, x + 16, y + 112, "Ctrl+Y", tr("redo_y", "Redo"));
		drawShortcutRow(graphics, x + 16, y + 138, "Ctrl+S", tr("save", "Save"));

		// The buttons sit 32 px above the panel bottom. handleMouseClicked must use the same
		// positions and sizes: 116x20 for the guide button and 72x20 for close.
		int actionY = y + h - 32;
		if (editorGuideAction != null) {
			drawButton(graphics, guideX(), actionY, 116, 20, tr("editor_guide", "Editor Guide"), mouseX, mouseY);
		}
		drawButton(graphics, closeX(), actionY, 72, 20, tr("close", "Close"), mouseX, mouseY);
	}

	private void drawShortcutRow(class_332 graphics, int x, int y, String shortcut, String description) {
		int keyWidth = 112;
		if (!DrmUiSkinRenderer.drawClientLabelCard(graphics, x, y, keyWidth, 20)) {
			graphics.method_25294(x, y, x + keyWidth, y + 20, -15656928);
			graphics.method_49601(x, y, keyWidth, 20, -12037793);
		}
		// Centre the shortcut text in the 112 px card, but keep at least 6 px of padding when the
		// text is too wide.
		int keyX = x + Math.max(6, (keyWidth - this.field_22793.method_1727(shortcut)) / 2);
		graphics.method_51433(this.field_22793, shortcut, keyX, y + 6, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
		graphics.method_51433(this.field_22793, description, x + keyWidth + 16, y + 6, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
	}

	private void drawButton(class_332 graphics, int x, int y, int w, int h, String label, int mouseX, int mouseY) {
		boolean hovered = inside(mouseX, mouseY, x, y, w, h);
		if (!DrmUiSkinRenderer.drawClientButton(graphics, x, y, w, h, true, hovered)) {
			graphics.method_25294(x, y, x + w, y + h, hovered ? -13880256 : -14670547);
			graphics.method_49601(x, y, w, h, hovered ? -6437377 : -12037793);
		}
		int textX = x + Math.max(4, (w - this.field_22793.method_1727(label)) / 2);
		graphics.method_51433(this.field_22793, label, textX, y + 6, hovered ? -1 : DrmUiTextColors.primary(),
				DrmUiTextColors.shadowEnabled());
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		return handleMouseClicked(mouseX, mouseY, button);
	}

	private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
		// Every click is consumed, including other buttons and clicks outside the buttons.
		if (button != 0) {
			return true;
		}
		int actionY = panelY() + panelHeight() - 32;
		if (inside(mouseX, mouseY, closeX(), actionY, 72, 20)) {
			DrmUiSounds.playButtonClick();
			closeHelp();
			return true;
		}
		if (editorGuideAction != null && inside(mouseX, mouseY, guideX(), actionY, 116, 20)) {
			DrmUiSounds.playButtonClick();
			// Close first, so the guide action runs after the parent screen has been reopened.
			closeHelp();
			editorGuideAction.run();
			return true;
		}
		return true;
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		// 256 is Escape. All keys are consumed, whether handled or not.
		if (keyCode == 256) {
			closeHelp();
		}
		return true;
	}

	@Override
	public void method_25419() {
		closeHelp();
	}

	private void closeHelp() {
		EditorGuiScaleGuard.openEditorScreen(this.parent);
	}

	private int panelX() {
		// The panel is centred, but never closer than 12 px to the left or top edge on small
		// windows.
		return Math.max(12, (field_22789 - PANEL_WIDTH) / 2);
	}

	private int panelY() {
		return Math.max(12, (field_22790 - panelHeight()) / 2);
	}

	private int panelHeight() {
		// Without the guide button the panel is 8 px shorter, 204 instead of 212.
		return editorGuideAction == null ? PANEL_HEIGHT - 8 : PANEL_HEIGHT;
	}

	private int guideX() {
		return panelX() + 16;
	}

	private int closeX() {
		return panelX() + PANEL_WIDTH - 72 - 16;
	}

	private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
		// Edges are inclusive, so a 72 px wide button accepts 73 pixel columns.
		return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
	}

	private static String tr(String suffix, String fallback) {
		return DochiGameEditorText.translateOrFallback("dochi.editor.shortcut_help." + suffix, fallback);
	}
}
