/*
 * Modal color editor that draws its owner screen behind a fixed 360x248 layout, shrunk to fit the
 * window and never enlarged. The current color lives in argb and the field text in draft. Typing
 * parses draft into argb, and clicks or drags on the RGB palette or the opacity strip change argb
 * and rewrite the field text. Apply checks draft, passes it to the callback with a leading '#',
 * and returns to the owner. Mouse and render coordinates go through the same scale and offset, so
 * hit tests match what is drawn.
 */
package net.pelrevel.dce.core.client;

import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** 1:1 (scaled) Paint-style color picker with direct 2-D RGB, numeric HEX and alpha entry. */
@Environment(EnvType.CLIENT)
public final class EditorColorPickerScreen extends DochiEditorScreen {
	private final class_437 owner;
	private final Consumer<String> apply;
	/**
	 * The typed text, which Apply validates and sends; argb is the parsed color shown in the
	 * swatch and strip.
	 */
	private String draft;
	private class_342 hex;
	private int argb;
	/**
	 * Set when a press lands inside a region and cleared on any release, so a drag keeps steering
	 * that control after the pointer leaves it.
	 */
	private boolean paletteDrag;
	private boolean alphaDrag;

	private static final int WIDTH = 360;

	private static final int HEIGHT = 248;

	/**
	 * Example: a 320x200 window gives min(0.889, 0.806) = 0.806; any window at least 360x248 gives
	 * 1.0.
	 */
	private double scale() {
		return Math.min(1.0, Math.min((double) field_22789 / WIDTH, (double) field_22790 / HEIGHT));
	}

	private double offsetX() {
		// Centering offset in layout units: at scale 1 a 480-wide window gives (480-360)/2 = 60.
		return (field_22789 / scale() - WIDTH) / 2.0;
	}

	private double offsetY() {
		return (field_22790 / scale() - HEIGHT) / 2.0;
	}

	public static void open(
		class_437 owner,
		class_2561 title,
		String initial,
		Consumer<String> apply
	) {
		class_310.method_1551().method_1507(new EditorColorPickerScreen(owner, title, initial, apply));
	}

	private EditorColorPickerScreen(class_437 owner, class_2561 title, String initial, Consumer<String> apply) {
		super(title);
		this.owner = owner;
		this.apply = apply;
		this.draft = initial;
		// A missing or unparsable initial value starts the picker at opaque white.
		this.argb = EditorControlUi.parseColor(initial, 0xFFFFFFFF);
	}

	@Override
	public void method_49589() {
	}

	@Override
	protected void method_25426() {
		hex = method_37063(new HexField());
		// Allows 10 characters, room for '#' and eight hex digits.
		hex.method_1880(10);
		hex.method_1852(draft);
		hex.method_1858(false);
		hex.method_1863(value -> {
			draft = value;
			// Text that fails to parse keeps the previous argb, so half-typed input leaves the
			// color unchanged.
			argb = EditorControlUi.parseColor(value, argb);
		});
		class_2561 applyLabel = class_2561.method_43471("dochi.controls.apply");
		class_2561 cancelLabel = class_2561.method_43471("dochi.controls.cancel");
		// Right-aligns the buttons: Cancel ends 16 pixels from the layout's right edge and Apply
		// sits 6 pixels to its left, using the same width formula as Action.
		int cancelX = WIDTH - 16 - Math.min(80, field_22793.method_27525(cancelLabel) + 20);
		int applyX = cancelX - 6 - Math.min(80, field_22793.method_27525(applyLabel) + 20);
		method_37063(new Action(applyX, 210, applyLabel, b -> {
			// Only 6 or 8 hex digits, optional '#', in either case; anything else makes the click
			// a no-op and the screen stays open.
			if (!draft.matches("(?i)#?[0-9a-f]{6}([0-9a-f]{2})?")) return;
			apply.accept(draft.startsWith("#") ? draft : "#" + draft);
			method_25419();
		}));
		method_37063(new Action(cancelX, 210, cancelLabel, b -> method_25419()));
	}

	@Override
	public void method_25394(
		class_332 g,
		int mx,
		int my,
		float delta
	) {
		EditorFlyoutUi.renderModal(g, field_22789, field_22790, () -> {
			if (owner != null) {
				// The owner gets a pointer far off-screen, so none of its widgets show hover.
				owner.method_25394(g, -10_000, -10_000, delta);
			} else {
				g.method_25294(0, 0, field_22789, field_22790, 0xFF111820);
			}
		}, () -> renderPicker(g, mx, my, delta));
	}

	private void renderPicker(class_332 g, int mx, int my, float delta) {
		float z = (float) scale();
		// Converts the pointer into layout units for the hover checks that the widget rendering
		// below performs.
		int x = (int) (mx / z - offsetX());
		int y = (int) (my / z - offsetY());
		g.method_51448().method_22903();
		g.method_51448().method_22905(z, z, 1);
		// The translate comes after the scale, so the offset is in unscaled layout units, matching
		// offsetX and offsetY.
		g.method_51448().method_22904(offsetX(), offsetY(), 0);
		try {
			EditorFlyoutUi.drawPanel(g, 4, 4, WIDTH - 8, HEIGHT - 8);
			g.method_51452();
			g.method_51448().method_46416(0, 0, 100);
			g.method_51439(field_22793, field_22785, 16, 20, DrmUiTextColors.primary(), false);
			g.method_51433(field_22793, "HEX", 16, 58, DrmUiTextColors.primary(), false);
			EditorControlUi.drawSwatch(g, 212, 50, 116, 24, argb, true, false);

			EditorRgbPalette.draw(g, 16, 88, 328, 78);
			g.method_51439(field_22793, class_2561.method_43471("dochi.controls.opacity"), 16, 176, DrmUiTextColors.primary(), false);
			// 216 columns map alpha 0 to 255 linearly (column 215 gives 255) over a checker
			// background that alternates every 4 pixels.
			for (int px = 0; px < 216; px++) {
				int alpha = Math.round(px * 255.0F / 215.0F);
				int base = ((px / 4) & 1) == 0 ? 0xFFCCCCCC : 0xFF777777;
				int c = EditorControlStyle.composite((alpha << 24) | (argb & 0x00FFFFFF), base);
				g.method_25294(128 + px, 174, 129 + px, 190, c);
			}
			// Inverse of the strip mapping: alpha 128 puts the marker at 128 + round(107.9) = 236.
			int marker = 128 + Math.round((argb >>> 24) * 215.0F / 255.0F);
			g.method_49601(marker - 1, 172, 3, 20, 0xFFFFFFFF);
			super.method_25394(g, x, y, delta);
		} finally {
			g.method_51452();
			g.method_51448().method_22909();
		}
	}

	private boolean pick(double x, double y, boolean start) {
		// A press must land inside the 328x78 palette, while a drag follows the pointer anywhere
		// once paletteDrag is set; the palette sets only RGB and keeps the current alpha.
		if ((start && x >= 16 && x < 344 && y >= 88 && y < 166) || (!start && paletteDrag)) {
			argb = (argb & 0xFF000000) | EditorRgbPalette.colorAt((int) x - 16, (int) y - 88, 328, 78);
			paletteDrag = true;
			updateHex();
			return true;
		}
		if ((start && x >= 128 && x < 344 && y >= 174 && y < 190) || (!start && alphaDrag)) {
			// Clamps x to the strip's 0..215 range, then scales: layout x 236 gives
			// round(108*255/215) = 128.
			int a = (int) Math.round(Math.max(0D, Math.min(215D, x - 128)) * 255D / 215D);
			argb = (a << 24) | (argb & 0x00FFFFFF);
			alphaDrag = true;
			updateHex();
			return true;
		}
		return false;
	}

	private void updateHex() {
		// Writes six digits only when the color is opaque and the current draft is not already
		// eight digits, so eight-digit text keeps its form even at full alpha.
		hex.method_1852(argb >>> 24 == 255 && draft.replace("#", "").length() != 8
			? String.format(Locale.ROOT, "#%06X", argb & 0xFFFFFF) : String.format(Locale.ROOT, "#%08X", argb));
	}

	@Override
	public boolean method_25402(double x, double y, int button) {
		// Left clicks try the palette and strip first; any other button, or a click outside both,
		// goes to the widgets in layout coordinates.
		return button == 0 && pick(x / scale() - offsetX(), y / scale() - offsetY(), true) || super.method_25402(x / scale() - offsetX(), y / scale() - offsetY(), button);
	}

	@Override
	public boolean method_25403(
		double x,
		double y,
		int button,
		double deltaX,
		double deltaY
	) {
		// The drag deltas are divided by the scale as well, so widgets see movement in layout
		// units.
		return button == 0 && pick(x / scale() - offsetX(), y / scale() - offsetY(), false) || super.method_25403(x / scale() - offsetX(), y / scale() - offsetY(), button, deltaX / scale(), deltaY / scale());
	}

	@Override
	public boolean method_25406(double x, double y, int button) {
		// Releasing any button ends both drags.
		alphaDrag = false; paletteDrag = false;
		return super.method_25406(x / scale() - offsetX(), y / scale() - offsetY(), button);
	}

	@Override
	public void method_25419() {
		class_310.method_1551().method_1507(owner);
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	@Environment(EnvType.CLIENT)
	private final class HexField extends class_342 {
		private static final int PADDING = 6;
		HexField() { super(EditorColorPickerScreen.this.field_22793, 54, 50, 138, 24, DochiGameEditorText.literal("HEX")); }
		/**
		 * The usable text width leaves out the padding on both sides.
		 */
		public int method_1859() { return method_25368() - PADDING * 2; }
		@Override public void method_48579(
			class_332 g,
			int mx,
			int my,
			float delta
		) {
			// The plain fill and border are drawn only when the skin renderer reports that it drew
			// nothing.
			if (!DrmUiSkinRenderer.drawClientTextField(g, method_46426(), method_46427(), method_25368(), method_25364(), method_25370())) {
				g.method_25294(method_46426(), method_46427(), method_46426() + method_25368(), method_46427() + method_25364(), 0xFF17212B);
				g.method_49601(method_46426(), method_46427(), method_25368(), method_25364(), method_25370() ? 0xFF94B8F0 : 0xFF617080);
			}
			g.method_51452();
			g.method_51448().method_22903();
			try {
				// Shifts the text by the padding and centers an 8-pixel line vertically, 8 pixels
				// down for a height of 24, and moves the pointer by the same amounts.
				g.method_51448().method_46416(PADDING, (method_25364() - 8) / 2, 0);
				super.method_48579(g, mx - PADDING, my - (method_25364() - 8) / 2, delta);
			} finally {
				g.method_51452();
				g.method_51448().method_22909();
			}
		}
		/**
		 * Clicks inside the field move left by the padding, but never past the field's left edge,
		 * so the caret lands under the shifted text.
		 */
		@Override public boolean method_25402(double x, double y, int button) { return super.method_25402(method_25405(x, y) ? Math.max(method_46426(), x - PADDING) : x, y, button); }
	}

	@Environment(EnvType.CLIENT)
	private final class Action extends class_4185 {
		Action(int x, int y, class_2561 label, class_4185.class_4241 action) {
			// Width is the label width plus 20, capped at 80; the layout code in init repeats this
			// formula to place the buttons.
			super(x, y, Math.min(80, field_22793.method_27525(label) + 20), 20, label, action, field_40754);
		}

		@Override protected void method_48579(
			class_332 g,
			int mx,
			int my,
			float delta
		) {
			if (!DrmUiSkinRenderer.drawClientButton(g, method_46426(), method_46427(), method_25368(), method_25364(), field_22763, method_25367())) {
				g.method_25294(method_46426(), method_46427(), method_46426() + method_25368(), method_46427() + method_25364(), 0xFF273441);
			}
			// The label is centered horizontally and drawn 6 pixels below the button top.
			g.method_51439(field_22793, method_25369(), method_46426() + (method_25368() - field_22793.method_27525(method_25369())) / 2, method_46427() + 6, 0xFFE5EAF1, false);
		}
	}

}
