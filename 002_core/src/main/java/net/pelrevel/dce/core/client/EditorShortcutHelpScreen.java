/*
 * A modal help overlay that lists the editor keyboard shortcuts over the screen that opened it.
 * Drawing goes through EditorFlyoutUi.renderModal with two callbacks: one draws the parent, or a
 * plain fill when there is none, and one draws the panel. Panel height and the button row depend
 * on whether an editor guide action was supplied. Every exit path, whether the Close button, the
 * guide button, key code 256 or onClose, goes through closeHelp, which reopens the parent through
 * EditorGuiScaleGuard. Every click and key press is consumed, so none reach the parent.
 */
package net.pelrevel.dce.core.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class EditorShortcutHelpScreen extends DochiEditorScreen {
	private static final int PANEL_WIDTH = 380;
	private static final int PANEL_HEIGHT = 212;
	/**
	 * May be null; rendering then fills the background and closeHelp passes null on.
	 */
	private final Screen parent;
	/**
	 * When null, the guide button is neither drawn nor clickable and the panel is 8 pixels
	 * shorter.
	 */
	private final Runnable editorGuideAction;

	EditorShortcutHelpScreen(Screen parent) {
		this(parent, null);
	}

	EditorShortcutHelpScreen(Screen parent, Runnable editorGuideAction) {
		super(DochiGameEditorText.literal(tr("title", "Editor Help")));
		this.parent = parent;
		this.editorGuideAction = editorGuideAction;
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public List<? extends GuiEventListener> children() {
		return super.children();
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		renderScreen(graphics, mouseX, mouseY, partialTick);
	}

	private void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		EditorFlyoutUi.renderModal(graphics, width, height,
				() -> renderParent(graphics, mouseX, mouseY, partialTick),
				() -> renderHelp(graphics, mouseX, mouseY));
	}

	private void renderParent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		if (parent != null) {
			// The parent is redrawn every frame with the real mouse position.
			parent.render(graphics, mouseX, mouseY, partialTick);
		} else {
			graphics.fill(0, 0, this.width, this.height, -15656928);
		}
	}

	private void renderHelp(GuiGraphics graphics, int mouseX, int mouseY) {
		int x = panelX();
		int y = panelY();
		int h = panelHeight();
		EditorFlyoutUi.drawPanel(graphics, x, y, PANEL_WIDTH, h);
		// The thin accent strip is drawn only when the current client UI style has textures turned
		// off.
		if (!ClientUiStyleSettings.current().texture()) {
			graphics.fill(x + 1, y + 1, x + PANEL_WIDTH - 1, y + 4, 1430224856);
		}
		graphics.drawString(this.font, tr("title", "Editor Help"), x + 16, y + 14, -5767312, false);
		graphics.drawString(this.font, tr("subtitle", "Keyboard shortcuts"), x + 16, y + 31,
				DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
		DrmUiSkinRenderer.drawClientDivider(graphics, x + 16, y + 48, PANEL_WIDTH - 32, -13551291);

		// Rows sit 26 pixels apart from 60 below the panel top; the last ends at y+158, above the
		// button row at y+180, or y+172 without a guide.
		drawShortcutRow(graphics, x + 16, y + 60, "Ctrl+Z", tr("undo", "Undo"));
		drawShortcutRow(graphics, x + 16, y + 86, "Ctrl+Shift+Z", tr("redo_shift", "Redo"));
		drawShortcutRow(graphics, x + 16, y + 112, "Ctrl+Y", tr("redo_y", "Redo"));
		drawShortcutRow(graphics, x + 16, y + 138, "Ctrl+S", tr("save", "Save"));

		// handleMouseClicked recomputes this y and the button sizes for hit testing, so layout
		// changes here must be mirrored there.
		int actionY = y + h - 32;
		if (editorGuideAction != null) {
			drawButton(graphics, guideX(), actionY, 116, 20, tr("editor_guide", "Editor Guide"), mouseX, mouseY);
		}
		drawButton(graphics, closeX(), actionY, 72, 20, tr("close", "Close"), mouseX, mouseY);
	}

	private void drawShortcutRow(GuiGraphics graphics, int x, int y, String shortcut, String description) {
		int keyWidth = 112;
		// When drawClientLabelCard returns false, a flat fill and outline are drawn instead.
		if (!DrmUiSkinRenderer.drawClientLabelCard(graphics, x, y, keyWidth, 20)) {
			graphics.fill(x, y, x + keyWidth, y + 20, -15656928);
			graphics.renderOutline(x, y, keyWidth, 20, -12037793);
		}
		// Centers the key text in the 112-pixel card but never closer than 6 pixels to its left
		// edge; a 76-pixel string starts at x+18.
		int keyX = x + Math.max(6, (keyWidth - this.font.width(shortcut)) / 2);
		graphics.drawString(this.font, shortcut, keyX, y + 6, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
		graphics.drawString(this.font, description, x + keyWidth + 16, y + 6, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
	}

	private void drawButton(GuiGraphics graphics, int x, int y, int w, int h, String label, int mouseX, int mouseY) {
		boolean hovered = inside(mouseX, mouseY, x, y, w, h);
		if (!DrmUiSkinRenderer.drawClientButton(graphics, x, y, w, h, true, hovered)) {
			graphics.fill(x, y, x + w, y + h, hovered ? -13880256 : -14670547);
			graphics.renderOutline(x, y, w, h, hovered ? -6437377 : -12037793);
		}
		// Same centering as the shortcut rows, with a 4-pixel minimum inset.
		int textX = x + Math.max(4, (w - this.font.width(label)) / 2);
		graphics.drawString(this.font, label, textX, y + 6, hovered ? -1 : DrmUiTextColors.primary(),
				DrmUiTextColors.shadowEnabled());
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		return handleMouseClicked(mouseX, mouseY, button);
	}

	private boolean handleMouseClicked(double mouseX, double mouseY, int button) {
		// Clicks with any button other than the left are consumed without action; every path
		// returns true, so clicks never fall through to the parent.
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
			// closeHelp runs before the action, so anything the action opens is set after the
			// parent has been reopened.
			closeHelp();
			editorGuideAction.run();
			return true;
		}
		return true;
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// Key code 256 closes the help; every key, including the listed shortcuts, is consumed.
		if (keyCode == 256) {
			closeHelp();
		}
		return true;
	}

	@Override
	public void onClose() {
		closeHelp();
	}

	private void closeHelp() {
		EditorGuiScaleGuard.openEditorScreen(this.parent);
	}

	private int panelX() {
		// Clamped to 12 on narrow windows: a width of 300 gives (300-380)/2 = -40, so x becomes
		// 12.
		return Math.max(12, (width - PANEL_WIDTH) / 2);
	}

	private int panelY() {
		return Math.max(12, (height - panelHeight()) / 2);
	}

	private int panelHeight() {
		return editorGuideAction == null ? PANEL_HEIGHT - 8 : PANEL_HEIGHT;
	}

	private int guideX() {
		return panelX() + 16;
	}

	private int closeX() {
		return panelX() + PANEL_WIDTH - 72 - 16;
	}

	private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
		// Edges are inclusive, so a point exactly on x + width still counts as inside.
		return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
	}

	private static String tr(String suffix, String fallback) {
		// Keys are "dochi.editor.shortcut_help." plus the suffix, with the given English fallback.
		return DochiGameEditorText.translateOrFallback("dochi.editor.shortcut_help." + suffix, fallback);
	}
}
