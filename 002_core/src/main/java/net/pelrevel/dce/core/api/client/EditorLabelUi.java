package net.pelrevel.dce.core.api.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.GuiPoseScissor;
import net.minecraft.class_1041;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
/** Shared label measuring and drawing helpers; overflowing single lines scroll sideways while hovered. */
public final class EditorLabelUi {
	/**
	 * Hover start times are shared by every label and keyed by on-screen position, so they persist
	 * across frames.
	 */
	private static final Map<String, Long> HOVER_STARTS = new HashMap<>();
	private EditorLabelUi() {}
	public static List<class_5481> lines(class_327 font, class_2561 text, int width) { return font.method_1728(text == null ? class_2561.method_43473() : text, Math.max(1, width)); }
	public static int wrappedHeight(class_327 font, class_2561 text, int width) { return Math.max(1, font.method_1728(text == null ? class_2561.method_43473() : text, Math.max(1, width)).size()) * 10; }
	public static int height(class_327 font, class_2561 text, int width) { return Math.max(1, lines(font, text, width).size()) * 10; }
	/**
	 * Counts only explicit line breaks: lines * 10 + 6, at least 20, so 2 lines give 26.
	 */
	public static int controlHeight(class_327 font, class_2561 text, int width, int inset) { return Math.max(20, font.method_1728(text == null ? class_2561.method_43473() : text, Integer.MAX_VALUE).size() * 10 + 6); }
	public static int draw(class_332 graphics, class_327 font, class_2561 text, int x, int y, int width, int color, boolean shadow) { return drawWrapped(graphics, font, text, x, y, width, color, shadow); }

	public static void drawControl(class_332 graphics, class_327 font, class_2561 text, int x, int y, int width, int height, int inset, boolean centered, int color, boolean shadow) {
		List<class_5481> lines = font.method_1728(text == null ? class_2561.method_43473() : text, Integer.MAX_VALUE);
		int ty = y + Math.max(2, (height - lines.size() * 10) / 2);
		for (class_5481 line : lines) { drawFlow(graphics, font, line, x + inset, ty, width - inset * 2, centered, color, shadow); ty += 10; }
	}

	public static void drawFlow(class_332 graphics, class_327 font, class_5481 line, int x, int y, int width, boolean centered, int color, boolean shadow) {
		// A non-positive width draws nothing.
		if (width <= 0) return;
		int textWidth = font.method_30880(line); if (textWidth <= width) { graphics.method_51430(font, line, centered ? x + (width - textWidth) / 2 : x, y, color, shadow); return; }
		int overflow = textWidth - width;
		// Scrolls at 24 px per second. The extra 1.2 s gives a 0.6 s pause at each end: 48 px
		// overflow gives a 6.4 s round trip.
		double travel = overflow / 24.0;
		double halfCycle = travel + 1.2;
		class_310 minecraft = class_310.method_1551();
		class_1041 window = minecraft.method_22683();
		// raw cursor position scaled to GUI coordinates
		double mouseX = minecraft.field_1729.method_1603() * window.method_4486() / Math.max(1, window.method_4480());
		double mouseY = minecraft.field_1729.method_1604() * window.method_4502() / Math.max(1, window.method_4507());
		// The hit box goes through the current pose, so hover matches where the line appears. It
		// spans 20 px from y - 5.
		int[] bounds = GuiPoseScissor.bounds(graphics.method_51448().method_23760().method_23761(), x, y - 5, width, 20);
		boolean hovered = mouseX >= bounds[0] && mouseX < bounds[2] && mouseY >= bounds[1] && mouseY < bounds[3];
		// Including the text width keeps different texts at the same spot from sharing a timer.
		String key = bounds[0] + ":" + bounds[1] + ":" + bounds[2] + ":" + textWidth;
		long now = class_156.method_658();
		double elapsed = 0.0;
		// The timer starts on the first hovered frame. Clearing above 64 keys bounds the map.
		if (hovered) { if (HOVER_STARTS.size() > 64) HOVER_STARTS.clear(); elapsed = (now - HOVER_STARTS.computeIfAbsent(key, ignored -> now)) / 1000.0; }
		else HOVER_STARTS.remove(key);
		double phase = elapsed % (halfCycle * 2.0);
		double distance = Math.min(overflow, Math.max(0.0, (phase <= halfCycle ? phase - 0.6 : halfCycle * 2.0 - phase - 0.6) * 24.0));
		// Clips to the label width, 12 px tall from y - 1.
		GuiPoseScissor.push(graphics, x, y - 1, width, 12);
		try { graphics.method_51430(font, line, x - (int) Math.round(distance), y, color, shadow); }
		finally { graphics.method_51452(); graphics.method_44380(); }
	}

	public static int drawWrapped(class_332 graphics, class_327 font, class_2561 text, int x, int y, int width, int color, boolean shadow) {
		int top = y; for (class_5481 line : font.method_1728(text, Math.max(1, width))) { graphics.method_51430(font, line, x, y, color, shadow); y += 10; } return y - top;
	}

	public static void drawWrappedControl(class_332 graphics, class_327 font, class_2561 text, int x, int y, int width, int height, int inset, boolean centered, int color, boolean shadow) {
		List<class_5481> lines = font.method_1728(text, Math.max(1, width - inset * 2));
		int ty = y + Math.max(2, (height - lines.size() * 10) / 2);
		// Centred lines ignore the inset horizontally.
		for (class_5481 line : lines) { graphics.method_51430(font, line, centered ? x + (width - font.method_30880(line)) / 2 : x + inset, ty, color, shadow); ty += 10; }
	}
}
