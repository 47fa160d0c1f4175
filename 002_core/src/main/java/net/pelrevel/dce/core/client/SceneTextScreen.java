package net.pelrevel.dce.core.client;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorLabelDocument;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_437;
import net.minecraft.class_7529;

/**
 * Modal text editor over a parent screen. Apply hands the edited text to the callback; cancel
 * returns to the parent without calling it.
 */
@Environment(EnvType.CLIENT)
final class SceneTextScreen extends DochiEditorScreen {
	private final net.minecraft.class_437 parent;
	private final Consumer<String> apply;
	private final EditorLabelDocument header = new EditorLabelDocument();
	private final EditorOwnerFormFlow actions = new EditorOwnerFormFlow();
	private String value;
	private class_7529 box;
	private int x;
	private int y;
	private int w;
	private int h;

	SceneTextScreen(net.minecraft.class_437 parent, String value, Consumer<String> apply) {
		super(class_2561.method_43471("dochi.scene.edit_text"));
		this.parent = parent;
		this.value = value;
		this.apply = apply;
	}

	@Override
	protected void method_25426() {
		// On a repeated run the old field still exists, so its current text is kept in value and
		// loaded into the rebuilt field.
		if (box != null) {
			value = box.method_44405();
		}
		// Panel is the screen size minus 12px per side, capped at 640x360 and never below 1. For
		// an 800-wide screen w is 640 and x is 80.
		w = Math.max(1, Math.min(640, field_22789 - 24));
		h = Math.max(1, Math.min(360, field_22790 - 24));
		x = (field_22789 - w) / 2;
		y = (field_22790 - h) / 2;
		int headerHeight = Math.min(Math.max(24, h / 4), 64);
		int actionFooter = Math.min(Math.max(24, h / 4), 56);
		int contentY = y + 12 + headerHeight + 6;
		// For h = 360: header 64 (90 capped), footer 56, content 360 - 64 - 56 - 36 = 204. The
		// field is never shorter than 12.
		int contentHeight = Math.max(12, h - headerHeight - actionFooter - 36);
		header.bounds(field_22793, x + 12, y + 12, Math.max(1, w - 24), headerHeight);
		header.text(List.of(field_22785, class_2561.method_43471("dochi.scene.text_help")));
		box = new EditorMultilineField(field_22793, x + 16, contentY, Math.max(1, w - 40), contentHeight, field_22785,
				class_2561.method_43473());
		box.method_44402(8192);
		box.method_44400(value);
		method_37063(box);
		actions.begin("scene-text-actions");
		int actionY = y + h - actionFooter - 8;
		actions.region(x + 12, actionY, Math.max(1, w - 30), actionFooter);
		// Two buttons with an 8px gap. For w = 640, each is 301 wide and the second ends at x +
		// 622, the same right edge as the action region (x + 12 + 610).
		int halfWidth = Math.max(1, (w - 38) / 2);
		addAction(x + 12, actionY, halfWidth, "dochi.scene.apply_fields", () -> {
			// The text is read before the parent is shown; apply runs last.
			String next = box.method_44405();
			class_310.method_1551().method_1507(parent);
			apply.accept(next);
		});
		addAction(x + 20 + halfWidth, actionY, halfWidth, "gui.cancel", this::method_25419);
		actions.finish(field_22793);
		method_48265(box);
	}

	private void addAction(int actionX, int actionY, int actionWidth, String key, Runnable callback) {
		class_2561 message = class_2561.method_43471(key);
		EditorOwnerFormFlow.Control button = new EditorOwnerFormFlow.Control(actionX, actionY, actionWidth, 20, widget -> callback.run());
		button.method_25355(message);
		method_37063(button);
		actions.add(
				button, actionX, actionY, actionWidth, 20,
				EditorLabelUi.controlHeight(field_22793, message, actionWidth, 12), message.getString(), false,
				region -> EditorOwnerFormFlow.widget(button, region));
	}

	@Override
	public void method_25394(class_332 graphics, int mx, int my, float delta) {
		graphics.method_25294(0, 0, field_22789, field_22790, 0xc00b111a);
		DrmUiSkinRenderer.drawClientPanel(graphics, x, y, w, h, 0xff111820, 0xff8db7ff);
		header.draw(graphics, field_22793, 0xffcccccc, false, false);
		// Only the field and Control children are drawn. Buttons are painted here inside the
		// action clip.
		for (class_364 child : method_25396()) {
			if (child instanceof class_4068 drawable) {
				if (drawable == box) {
					drawable.method_25394(graphics, mx, my, delta);
				} else if (drawable instanceof EditorOwnerFormFlow.Control control) {
					boolean clipped = actions.clip(graphics, control);
					try {
						DrmUiSkinRenderer.drawClientButton(
								graphics, control.method_46426(), control.method_46427(), control.method_25368(),
								control.method_25364(), true, control.method_25367());
						EditorLabelUi.drawControl(
								graphics, field_22793, control.method_25369(), control.method_46426(),
								control.method_46427(), control.method_25368(), control.method_25364(), 6, true,
								0xffffffff, false);
					} finally {
						// In finally so the clip is undone even if button drawing throws.
						actions.unclip(graphics, clipped);
					}
				}
			}
		}
		actions.draw(graphics);
	}

	@Override
	public boolean method_25401(double mx, double my, double horizontal, double vertical) {
		if (header.wheel(mx, my, vertical) || actions.wheel(mx, my, vertical)) {
			return true;
		}
		// The field scrolls only while the pointer is over it.
		return box != null && box.method_25405(mx, my) && box.method_25401(mx, my, horizontal, vertical);
	}

	@Override
	public boolean method_25403(double mx, double my, int button, double dx, double dy) {
		return header.mouseDragged(mx, my, button) || actions.drag(mx, my, button)
				|| super.method_25403(mx, my, button, dx, dy);
	}

	@Override
	public boolean method_25406(double mx, double my, int button) {
		// Non-short-circuit | so both header and actions see every release, and super always runs.
		boolean captured = header.mouseReleased(button) | actions.release(button);
		return super.method_25406(mx, my, button) || captured;
	}

	@Override
	public boolean method_25402(double mx, double my, int button) {
		if (header.mouseClicked(mx, my, button) || actions.click(mx, my, button)) {
			return true;
		}
		for (class_364 child : method_25396()) {
			// The field always gets the click; other children only where the action region allows
			// it. The first child that accepts ends the search.
			if ((child == box || actions.allows(child, mx, my)) && child.method_25402(mx, my, button)) {
				method_25395(child);
				method_25398(button == 0);
				return true;
			}
		}
		return false;
	}

	@Override
	public void method_25419() {
		class_310.method_1551().method_1507(parent);
	}

	@Override
	public boolean method_25421() {
		return false;
	}
}
