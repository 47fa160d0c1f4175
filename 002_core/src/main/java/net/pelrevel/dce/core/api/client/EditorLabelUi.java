/*
 * Static helpers that split components into lines by font width, measure them at 10 px per line,
 * and draw them wrapped or as single lines. drawFlow is the core routine: a line that fits is
 * drawn in place, and a wider one is clipped and, while the cursor is over it, slides left and
 * back in a timed loop. Hover start times are kept in one static map shared by every call, keyed
 * by where the line appears on screen, so the animation continues across frames.
 */
package net.pelrevel.dce.core.api.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.GuiPoseScissor;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.FormattedCharSequence;

@Environment(EnvType.CLIENT)
/** Shared label measuring and drawing helpers; overflowing single lines scroll sideways while hovered. */
public final class EditorLabelUi {
	/**
	 * Maps a line's screen position and text width to the time its hover began. It is cleared in
	 * full once it holds more than 64 keys.
	 */
	private static final Map<String, Long> HOVER_STARTS = new HashMap<>();
	private EditorLabelUi() {}
	public static List<FormattedCharSequence> lines(Font font, Component text, int width) { return font.split(text == null ? Component.empty() : text, Math.max(1, width)); }
	public static int wrappedHeight(Font font, Component text, int width) { return Math.max(1, font.split(text == null ? Component.empty() : text, Math.max(1, width)).size()) * 10; }
	public static int height(Font font, Component text, int width) { return Math.max(1, lines(font, text, width).size()) * 10; }
	/**
	 * Counts only the explicit line breaks, because splitting uses unlimited width. One line gives
	 * 20 and two give 26.
	 */
	public static int controlHeight(Font font, Component text, int width, int inset) { return Math.max(20, font.split(text == null ? Component.empty() : text, Integer.MAX_VALUE).size() * 10 + 6); }
	/**
	 * Returns the height drawn, 10 px per line.
	 */
	public static int draw(GuiGraphics graphics, Font font, Component text, int x, int y, int width, int color, boolean shadow) { return drawWrapped(graphics, font, text, x, y, width, color, shadow); }

	public static void drawControl(GuiGraphics graphics, Font font, Component text, int x, int y, int width, int height, int inset, boolean centered, int color, boolean shadow) {
		List<FormattedCharSequence> lines = font.split(text == null ? Component.empty() : text, Integer.MAX_VALUE);
		// Centres the lines vertically, but never closer than 2 px to the top.
		int ty = y + Math.max(2, (height - lines.size() * 10) / 2);
		for (FormattedCharSequence line : lines) { drawFlow(graphics, font, line, x + inset, ty, width - inset * 2, centered, color, shadow); ty += 10; }
	}

	public static void drawFlow(GuiGraphics graphics, Font font, FormattedCharSequence line, int x, int y, int width, boolean centered, int color, boolean shadow) {
		if (width <= 0) return;
		int textWidth = font.width(line); if (textWidth <= width) { graphics.drawString(font, line, centered ? x + (width - textWidth) / 2 : x, y, color, shadow); return; }
		int overflow = textWidth - width;
		// The line moves at 24 px per second, and each half cycle adds 1.2 s for a 0.6 s pause at
		// each end.
		double travel = overflow / 24.0;
		double halfCycle = travel + 1.2;
		Minecraft minecraft = Minecraft.getInstance();
		Window window = minecraft.getWindow();
		// raw cursor position scaled to GUI coordinates
		double mouseX = minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / Math.max(1, window.getScreenWidth());
		double mouseY = minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / Math.max(1, window.getScreenHeight());
		// Maps the box through the current pose, so the hover test and key use the on-screen
		// position. The hover area runs from 5 px above the text and is 20 px tall.
		int[] bounds = GuiPoseScissor.bounds(graphics.pose().last().pose(), x, y - 5, width, 20);
		boolean hovered = mouseX >= bounds[0] && mouseX < bounds[2] && mouseY >= bounds[1] && mouseY < bounds[3];
		// A line drawn at the same place with the same width keeps its timer from frame to frame.
		String key = bounds[0] + ":" + bounds[1] + ":" + bounds[2] + ":" + textWidth;
		long now = Util.getMillis();
		double elapsed = 0.0;
		if (hovered) { if (HOVER_STARTS.size() > 64) HOVER_STARTS.clear(); elapsed = (now - HOVER_STARTS.computeIfAbsent(key, ignored -> now)) / 1000.0; }
		else HOVER_STARTS.remove(key);
		double phase = elapsed % (halfCycle * 2.0);
		// With overflow 48, travel is 2 s and a half cycle is 3.2 s. The line holds until 0.6 s,
		// slides to 48 px by 2.6 s and holds until 3.8 s. It then returns to 0 by 5.8 s and holds
		// until the cycle restarts at 6.4 s.
		double distance = Math.min(overflow, Math.max(0.0, (phase <= halfCycle ? phase - 0.6 : halfCycle * 2.0 - phase - 0.6) * 24.0));
		// Clips to a 12 px band starting 1 px above the text, so the shifted line shows only
		// within its width.
		GuiPoseScissor.push(graphics, x, y - 1, width, 12);
		try { graphics.drawString(font, line, x - (int) Math.round(distance), y, color, shadow); }
		finally { graphics.flush(); graphics.disableScissor(); }
	}

	public static int drawWrapped(GuiGraphics graphics, Font font, Component text, int x, int y, int width, int color, boolean shadow) {
		int top = y; for (FormattedCharSequence line : font.split(text == null ? Component.empty() : text, Math.max(1, width))) { graphics.drawString(font, line, x, y, color, shadow); y += 10; } return y - top;
	}

	public static void drawWrappedControl(GuiGraphics graphics, Font font, Component text, int x, int y, int width, int height, int inset, boolean centered, int color, boolean shadow) {
		// Wraps to the width left after the inset on both sides.
		List<FormattedCharSequence> lines = font.split(text == null ? Component.empty() : text, Math.max(1, width - inset * 2));
		int ty = y + Math.max(2, (height - lines.size() * 10) / 2);
		// Centred lines are placed within the full width, while left-aligned lines start at the
		// inset.
		for (FormattedCharSequence line : lines) { graphics.drawString(font, line, centered ? x + (width - font.width(line)) / 2 : x + inset, ty, color, shadow); ty += 10; }
	}
}
