/*
 * Draws editor previews of the stat allocation components using placeholder stats and text.
 * register hooks each of five component ids into the preview registry once, and each preview calls
 * render with its own id. render picks a layout and reads optional colors and sizes from the
 * element's JSON. The JSON readers fall back to defaults on missing or malformed values, and the
 * text helpers clip or wrap text to the given box.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.GuiComponentClientRegistry;
import net.pelrevel.dce.core.api.client.GuiComponentRenderContext;
import net.minecraft.class_1074;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/**
 * Editor preview renderers for the stat allocation GUI components.
 */
@Environment(EnvType.CLIENT)
final class StatGuiComponentRenderers {
	private static final List<String> COMPONENTS = List.of(
		"stat_list",
		"stat_points",
		"stat_description",
		"stat_increase_button",
		"stat_close_button"
	);
	/**
	 * Guards against registering the previews twice; register is synchronized so concurrent
	 * callers cannot both pass the check.
	 */
	private static boolean registered;

	private StatGuiComponentRenderers() {
	}

	static synchronized void register() {
		if (registered) {
			return;
		}
		registered = true;
		for (String id : COMPONENTS) {
			// The lambda captures the id so the shared render method knows which layout to draw.
			GuiComponentClientRegistry.registerPreview(id, "stat_allocation", context -> render(id, context));
		}
	}

	private static void render(String type, GuiComponentRenderContext context) {
		class_332 graphics = context.graphics();
		class_327 font = class_310.method_1551().field_1772;
		JsonObject element = context.element();
		int x = context.x();
		int y = context.y();
		int width = context.width();
		int height = context.height();
		switch (type) {
			case "stat_list" -> renderList(graphics, font, element, x, y, width, height);
			case "stat_points" -> {
				text(graphics, font, class_1074.method_4662("dochi.gui_maker.preview.stat_name") + "  5", x + 8, y + 8,
					color(element, "textColor", 0xFFF1F5F9), width - 16);
				text(graphics, font, class_1074.method_4662("dochi.gui_maker.preview.stat_cost") + "  1", x + 8, y + 24,
					color(element, "accentColor", 0xFFA7FF70), width - 16);
			}
			case "stat_description" -> wrapped(graphics, font, class_1074.method_4662("dochi.gui_maker.preview.stat_description"),
				x + 8, y + 8, width - 16, height - 12, color(element, "textColor", 0xFFCDD3DC));
			case "stat_increase_button" -> centered(graphics, font, class_1074.method_4662("dochi.stat_runtime.increase"), x, y, width, height,
				color(element, "textColor", 0xFFF2F4F7));
			case "stat_close_button" -> centered(graphics, font, class_1074.method_4662("dochi.stat_runtime.close"), x, y, width, height,
				color(element, "textColor", 0xFFF2F4F7));
			// Unknown ids draw nothing.
			default -> {
			}
		}
	}

	private static void renderList(class_332 graphics, class_327 font, JsonObject element, int x, int y, int width, int height) {
		String[] names = {
			class_1074.method_4662("dochi.gui_maker.preview.stat_name"),
			class_1074.method_4662("dochi.gui_maker.preview.stat_name_two"),
			class_1074.method_4662("dochi.gui_maker.preview.stat_name_three")
		};
		// Row height is kept to 20..96 and the gap to 0..16, whatever the JSON says.
		int rowHeight = clamp(integer(element, "rowHeight", 42), 20, 96);
		int gap = clamp(integer(element, "rowGap", 3), 0, 16);
		for (int index = 0; index < names.length; index++) {
			int rowY = y + index * (rowHeight + gap);
			// Rows that would overflow the box are dropped. With height 100, rows at offsets 0 and
			// 45 fit, but the third row at 90 would end at 132, so only two rows are drawn.
			if (rowY + rowHeight > y + height) {
				break;
			}
			// The first row is drawn as selected; the others use a fixed translucent fill.
			int fill = index == 0 ? color(element, "selectedColor", 0xFF345A78) : 0x4418202B;
			graphics.method_25294(x + 5, rowY + 3, x + width - 5, rowY + rowHeight, fill);
			text(graphics, font, names[index], x + 12, rowY + 9, color(element, "textColor", 0xFFF1F5F9), width - 48);
			// Placeholder values count down 5, 4, 3 and sit near the right edge, but never less
			// than 12 px from the left.
			text(graphics, font, Integer.toString(5 - index), x + Math.max(12, width - 30), rowY + 9,
				color(element, "textColor", 0xFFF1F5F9), 24);
		}
	}

	private static void centered(class_332 graphics, class_327 font, String text, int x, int y, int width, int height, int color) {
		// Text wider than the box still starts 2 px in. The vertical offset assumes text 8 px
		// tall.
		int textX = x + Math.max(2, (width - font.method_1727(text)) / 2);
		graphics.method_51433(font, text, textX, y + Math.max(2, (height - 8) / 2), color, false);
	}

	private static void text(class_332 graphics, class_327 font, String text, int x, int y, int color, int maxWidth) {
		String value = text == null ? "" : text;
		// Characters are dropped from the end until the text fits, with no ellipsis, and at least
		// one character always remains.
		while (value.length() > 1 && font.method_1727(value) > maxWidth) {
			value = value.substring(0, value.length() - 1);
		}
		graphics.method_51433(font, value, x, y, color, false);
	}

	private static void wrapped(class_332 graphics, class_327 font, String text, int x, int y, int width, int height, int color) {
		int lineY = y;
		for (class_5481 line : font.method_1728(DochiGameEditorText.literal(text), Math.max(8, width))) {
			// Lines are 10 px apart and stop once a 9 px line would pass the bottom. With 28 px of
			// room, two lines fit, and the third would end at 29.
			if (lineY + 9 > y + height) {
				break;
			}
			graphics.method_35720(font, line, x, lineY, color);
			lineY += 10;
		}
	}

	private static int color(JsonObject root, String key, int fallback) {
		String value = string(root, key, "");
		// Accepts hex with or without a leading #. Up to six digits are read as RGB and made
		// opaque, so #3A7 becomes 0xFF0003A7; longer values are taken as ARGB as given. A missing
		// key yields an empty string, which fails to parse and returns the fallback.
		if (value.startsWith("#")) {
			value = value.substring(1);
		}
		try {
			long parsed = Long.parseLong(value, 16);
			return value.length() <= 6 ? (int) (0xFF000000L | parsed) : (int) parsed;
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	/**
	 * Values Gson cannot read as an int throw, and the catch turns them into the fallback, as it
	 * does for a missing key.
	 */
	private static int integer(JsonObject root, String key, int fallback) {
		try {
			JsonElement value = root.get(key);
			return value == null ? fallback : value.getAsInt();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	private static String string(JsonObject root, String key, String fallback) {
		try {
			JsonElement value = root.get(key);
			return value == null ? fallback : value.getAsString();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
