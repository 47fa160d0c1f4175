/*
 * Shows a centred modal panel with a header, a multi-line text field and two buttons, and hands
 * the edited string to a callback. `init` rebuilds all geometry from the current screen size each
 * time it runs, and `value` carries the typed text from one `init` to the next. The header and the
 * action flow get first claim on mouse events; after that come the field and whichever buttons the
 * flow allows. Apply switches back to the parent screen before giving the text to the callback,
 * while cancel only switches back.
 */
package net.pelrevel.dce.core.client;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorLabelDocument;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.components.MultiLineEditBox;

@Environment(EnvType.CLIENT)
final class SceneTextScreen extends DochiEditorScreen {
	private final net.minecraft.client.gui.screens.Screen parent;
	private final Consumer<String> apply;
	private final EditorLabelDocument header = new EditorLabelDocument();
	private final EditorOwnerFormFlow actions = new EditorOwnerFormFlow();
	private String value;
	private MultiLineEditBox box;
	private int x;
	private int y;
	private int w;
	private int h;

	SceneTextScreen(net.minecraft.client.gui.screens.Screen parent, String value, Consumer<String> apply) {
		super(Component.translatable("dochi.scene.edit_text"));
		this.parent = parent;
		this.value = value;
		this.apply = apply;
	}

	@Override
	protected void init() {
		// `init` runs again on resize, so the text in the old box is saved before a new box
		// replaces it; without this a resize would revert edits to the constructor value.
		if (box != null) {
			value = box.getValue();
		}
		// The panel is capped at 640x360 with a 12-pixel margin on each side. For example, a
		// 400x300 scaled window gives w=376, h=276, x=12, y=12, and the max(1) keeps sizes
		// positive on tiny windows.
		w = Math.max(1, Math.min(640, width - 24));
		h = Math.max(1, Math.min(360, height - 24));
		x = (width - w) / 2;
		y = (height - h) / 2;
		// The header and footer each take a quarter of the panel height, clamped to 24..64 and
		// 24..56. With h=276 that gives a header of 64 (69 clamped) and a footer of 56, so
		// contentY=y+82 and contentHeight=276-64-56-36=120.
		int headerHeight = Math.min(Math.max(24, h / 4), 64);
		int actionFooter = Math.min(Math.max(24, h / 4), 56);
		int contentY = y + 12 + headerHeight + 6;
		int contentHeight = Math.max(12, h - headerHeight - actionFooter - 36);
		header.bounds(font, x + 12, y + 12, Math.max(1, w - 24), headerHeight);
		header.text(List.of(title, Component.translatable("dochi.scene.text_help")));
		box = new EditorMultilineField(font, x + 16, contentY, Math.max(1, w - 40), contentHeight, title,
				Component.empty());
		box.setCharacterLimit(8192);
		box.setValue(value);
		addRenderableWidget(box);
		actions.begin("scene-text-actions");
		int actionY = y + h - actionFooter - 8;
		actions.region(x + 12, actionY, Math.max(1, w - 30), actionFooter);
		// The buttons are split evenly: the first at x+12 and the second at x+20+halfWidth,
		// leaving an 8-pixel gap.
		int halfWidth = Math.max(1, (w - 38) / 2);
		// The text is read before the screen switches, so the callback receives it while the
		// parent is already the current screen.
		addAction(x + 12, actionY, halfWidth, "dochi.scene.apply_fields", () -> {
			String next = box.getValue();
			Minecraft.getInstance().setScreen(parent);
			apply.accept(next);
		});
		addAction(x + 20 + halfWidth, actionY, halfWidth, "gui.cancel", this::onClose);
		actions.finish(font);
		setInitialFocus(box);
	}

	/**
	 * Each button is added both as a screen widget and to the action flow, together with its
	 * measured label height and a region callback that lets the flow move the button.
	 */
	private void addAction(int actionX, int actionY, int actionWidth, String key, Runnable callback) {
		Component message = Component.translatable(key);
		EditorOwnerFormFlow.Control button = new EditorOwnerFormFlow.Control(actionX, actionY, actionWidth, 20, widget -> callback.run());
		button.setMessage(message);
		addRenderableWidget(button);
		actions.add(
				button, actionX, actionY, actionWidth, 20,
				EditorLabelUi.controlHeight(font, message, actionWidth, 12), message.getString(), false,
				region -> EditorOwnerFormFlow.widget(button, region));
	}

	@Override
	public void render(GuiGraphics graphics, int mx, int my, float delta) {
		// `super.render` is not called, so only the box and the flow controls drawn below appear,
		// and the controls use the client skin instead of their own rendering.
		graphics.fill(0, 0, width, height, 0xc00b111a);
		DrmUiSkinRenderer.drawClientPanel(graphics, x, y, w, h, 0xff111820, 0xff8db7ff);
		header.draw(graphics, font, 0xffcccccc, false, false);
		for (GuiEventListener child : children()) {
			if (child instanceof Renderable drawable) {
				if (drawable == box) {
					drawable.render(graphics, mx, my, delta);
				} else if (drawable instanceof EditorOwnerFormFlow.Control control) {
					boolean clipped = actions.clip(graphics, control);
					try {
						DrmUiSkinRenderer.drawClientButton(
								graphics, control.getX(), control.getY(), control.getWidth(),
								control.getHeight(), true, control.isHoveredOrFocused());
						EditorLabelUi.drawControl(
								graphics, font, control.getMessage(), control.getX(),
								control.getY(), control.getWidth(), control.getHeight(), 6, true,
								0xffffffff, false);
					} finally {
						// Unclipping in `finally` restores the clip state even when drawing a
						// button throws.
						actions.unclip(graphics, clipped);
					}
				}
			}
		}
		actions.draw(graphics);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
		if (header.wheel(mx, my, vertical) || actions.wheel(mx, my, vertical)) {
			return true;
		}
		// Wheel input reaches the box only while the pointer is over it.
		return box != null && box.isMouseOver(mx, my) && box.mouseScrolled(mx, my, horizontal, vertical);
	}

	@Override
	public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
		return header.mouseDragged(mx, my, button) || actions.drag(mx, my, button)
				|| super.mouseDragged(mx, my, button, dx, dy);
	}

	@Override
	public boolean mouseReleased(double mx, double my, int button) {
		// The non-short-circuit `|` makes both the header and the flow see every release, so each
		// can end its own drag.
		boolean captured = header.mouseReleased(button) | actions.release(button);
		return super.mouseReleased(mx, my, button) || captured;
	}

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		if (header.mouseClicked(mx, my, button) || actions.click(mx, my, button)) {
			return true;
		}
		for (GuiEventListener child : children()) {
			// Children other than the box get the click only where the action flow allows it. The
			// first child that accepts becomes focused, and a left click starts dragging.
			if ((child == box || actions.allows(child, mx, my)) && child.mouseClicked(mx, my, button)) {
				setFocused(child);
				setDragging(button == 0);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClose() {
		Minecraft.getInstance().setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
