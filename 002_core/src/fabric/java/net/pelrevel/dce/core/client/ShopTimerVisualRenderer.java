/*
 * Sizes, places and draws the shop timer widget on the client. A type string, trimmed and
 * lower-cased, selects hidden, a simple framed box or a clock. width turns the type and a size
 * into a pixel width. place fits that width into the row between the text and the quantity column
 * and returns where the text must stop. The draw helpers then paint a framed box or a clock face,
 * and a pie-shaped progress fan drawn either as a flat color or from a texture region.
 */
package net.pelrevel.dce.core.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_757;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
final class ShopTimerVisualRenderer {
	private ShopTimerVisualRenderer() {
	}

	/**
	 * Null or blank types count as neither hidden nor simple, so they fall through to the clock
	 * style.
	 */
	static boolean hidden(String type) {
		String clean = normalizeType(type);
		return "hidden".equals(clean) || "none".equals(clean);
	}

	static boolean simple(String type) {
		String clean = normalizeType(type);
		return "simple".equals(clean) || "simple_text".equals(clean) || "text".equals(clean);
	}

	/**
	 * Sizes below 8 count as 8. Simple frames are three times the size, kept within 30..48, so
	 * size 12 gives 36 and size 4 gives 30. Other types add 46 to the size and cap at 72, so size
	 * 12 gives 58, but the result is never less than the size itself.
	 */
	static int width(String type, int size) {
		int safeSize = Math.max(8, size);
		return simple(type)
			? Math.max(30, Math.min(48, safeSize * 3))
			: Math.max(safeSize, Math.min(72, safeSize + 4 + 42));
	}

	/**
	 * Right-aligns the timer in a slot ending at the earliest of three edges: the info area's
	 * right edge, the quantity column less 8, and textX plus the info width clamped to 80..192.
	 * The timer never starts within 24 px of textX, and the text keeps at least 12 px. With textX
	 * 10, infoRight 200, infoWidth 150, quantityX 180, width 36 and gap 2, the safe right edge is
	 * 172 and the slot ends at 160. The timer then sits at 124, and the text stops at 120 because
	 * gaps below 4 become 4.
	 */
	static TimerPlacement place(int textX, int infoRight, int infoWidth, int quantityX, int timerWidth, int configuredGap) {
		int safeWidth = Math.max(1, timerWidth);
		int safeInfoRight = Math.max(textX + 24, Math.min(infoRight, quantityX - 8));
		int timerGap = Math.max(4, configuredGap);
		int timerSlotRight = Math.min(safeInfoRight, textX + Math.max(80, Math.min(192, Math.max(1, infoWidth))));
		int timerX = Math.max(textX + 24, timerSlotRight - safeWidth);
		int textRight = Math.max(textX + 12, timerX - timerGap);
		return new TimerPlacement(timerX, safeWidth, textRight);
	}

	@Environment(EnvType.CLIENT)
	record TimerPlacement(int x, int width, int textRight) {
		int right() {
			return x + width;
		}
	}

	static void drawSimpleFrame(class_332 graphics, int x, int y, int width, int height, boolean running, boolean hovered, int runningColor, int readyColor) {
		// Hovering raises the fill's alpha. The border keeps only the RGB of the running or ready
		// color and is forced opaque, so the caller's alpha is ignored.
		int fill = hovered ? 0xCC202A36 : 0x99202A36;
		int border = 0xFF000000 | (running ? runningColor : readyColor) & 0x00FFFFFF;
		graphics.method_25294(x, y, x + width, y + height, fill);
		graphics.method_49601(x, y, width, height, border);
	}

	static void drawFallbackClockBase(class_332 graphics, int x, int y, int size, boolean running, boolean hovered, int runningColor, int readyColor) {
		int fill = hovered ? 0xCC141B25 : 0xAA141B25;
		int border = 0xFF000000 | (running ? runningColor : readyColor) & 0x00FFFFFF;
		// Two overlapping boxes, each inset by 2 on one axis, give the face notched corners. The
		// outline sits 1 px inside and stays at least 1 px even for tiny sizes.
		graphics.method_25294(x + 2, y, x + size - 2, y + size, fill);
		graphics.method_25294(x, y + 2, x + size, y + size - 2, fill);
		graphics.method_49601(x + 1, y + 1, Math.max(1, size - 2), Math.max(1, size - 2), border);
	}

	static void drawFallbackClockHands(class_332 graphics, int x, int y, int size, boolean running, int runningColor, int readyColor) {
		int color = 0xFF000000 | (running ? runningColor : readyColor) & 0x00FFFFFF;
		int cx = x + size / 2;
		int cy = y + size / 2;
		// One-pixel hands run from near the top down to the center and from the center toward the
		// right edge, each stopping 3 px short of the border.
		graphics.method_25294(cx, y + 3, cx + 1, cy + 1, color);
		graphics.method_25294(cx, cy, x + size - 3, cy + 1, color);
	}

	static void drawRadialColoredFan(class_332 graphics, int x, int y, int size, double progress, int color) {
		// Nothing is drawn for an empty box, zero progress or a fully transparent color.
		if (size <= 0 || progress <= 0.0 || (color >>> 24 & 0xFF) <= 0) {
			return;
		}
		// Progress above 1 draws a full circle.
		double amount = Math.max(0.0, Math.min(1.0, progress));
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(class_757::method_34540);
		Matrix4f matrix = graphics.method_51448().method_23760().method_23761();
		class_287 buffer = class_289.method_1348().method_60827(class_293.class_5596.field_27381, class_290.field_1576);
		int a = color >>> 24 & 0xFF;
		int r = color >>> 16 & 0xFF;
		int g = color >>> 8 & 0xFF;
		int b = color & 0xFF;
		float cx = x + size / 2.0F;
		float cy = y + size / 2.0F;
		// The center vertex comes first, then the rim points, so each rim point joins the center
		// and the previous rim point into a wedge.
		buffer.method_22918(matrix, cx, cy, 0.0F).method_1336(r, g, b, a);
		// Segments per full circle scale at 4 per pixel of size, within 18..72, and steps is how
		// many of them the progress covers. Size 12 at progress 0.3 gives 48 segments and
		// ceil(14.4) = 15 steps, which is 16 rim points.
		int segments = Math.max(18, Math.min(72, size * 4));
		int steps = Math.max(1, (int) Math.ceil(segments * amount));
		for (int i = 0; i <= steps; i++) {
			// Capping at amount pulls the last rim point back to the exact progress, so step 15 in
			// that example lands on 0.3 rather than 0.3125. The angle starts at the top and, with
			// screen y growing downward, sweeps clockwise.
			double ratio = Math.min(amount, i / (double) segments);
			double angle = -Math.PI / 2.0 + ratio * Math.PI * 2.0;
			float px = cx + (float) Math.cos(angle) * size / 2.0F;
			float py = cy + (float) Math.sin(angle) * size / 2.0F;
			buffer.method_22918(matrix, px, py, 0.0F).method_1336(r, g, b, a);
		}
		class_286.method_43433(buffer.method_60800());
		// Blending is switched off again so later drawing is not affected.
		RenderSystem.disableBlend();
	}

	static void drawRadialTexturedFan(class_332 graphics, class_2960 texture, int x, int y, int size,
		double progress, int sourceX, int sourceY, int sourceW, int sourceH, int textureW, int textureH) {
		if (texture == null || size <= 0 || progress <= 0.0) {
			return;
		}
		double amount = Math.max(0.0, Math.min(1.0, progress));
		// The source rectangle is clamped to lie inside the texture, each side at least 1 px. With
		// a 64-wide texture, sourceX 60 and sourceW 16, the width shrinks to 4.
		int safeTextureW = Math.max(1, textureW);
		int safeTextureH = Math.max(1, textureH);
		int safeSourceX = Math.max(0, Math.min(safeTextureW - 1, sourceX));
		int safeSourceY = Math.max(0, Math.min(safeTextureH - 1, sourceY));
		int safeSourceW = Math.max(1, Math.min(sourceW, safeTextureW - safeSourceX));
		int safeSourceH = Math.max(1, Math.min(sourceH, safeTextureH - safeSourceY));
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.setShader(class_757::method_34542);
		RenderSystem.setShaderTexture(0, texture);
		Matrix4f matrix = graphics.method_51448().method_23760().method_23761();
		class_287 buffer = class_289.method_1348().method_60827(class_293.class_5596.field_27381, class_290.field_1585);
		float cx = x + size / 2.0F;
		float cy = y + size / 2.0F;
		// Texture coordinates follow each vertex's screen position, so the center samples the
		// middle of the source region and each wedge shows the matching slice of the image.
		addTexturedVertex(buffer, matrix, cx, cy, x, y, size, safeSourceX, safeSourceY, safeSourceW, safeSourceH, safeTextureW, safeTextureH);
		int segments = Math.max(18, Math.min(72, size * 4));
		int steps = Math.max(1, (int) Math.ceil(segments * amount));
		for (int i = 0; i <= steps; i++) {
			double ratio = Math.min(amount, i / (double) segments);
			double angle = -Math.PI / 2.0 + ratio * Math.PI * 2.0;
			float px = cx + (float) Math.cos(angle) * size / 2.0F;
			float py = cy + (float) Math.sin(angle) * size / 2.0F;
			addTexturedVertex(buffer, matrix, px, py, x, y, size, safeSourceX, safeSourceY, safeSourceW, safeSourceH, safeTextureW, safeTextureH);
		}
		class_286.method_43433(buffer.method_60800());
		RenderSystem.disableBlend();
	}

	private static void addTexturedVertex(class_287 buffer, Matrix4f matrix, float px, float py, int x, int y, int size,
		int sourceX, int sourceY, int sourceW, int sourceH, int textureW, int textureH) {
		// The screen point is mapped to 0..1 within the box, then scaled into the source rectangle
		// and divided by the texture size to get u and v.
		float relX = Math.max(0.0F, Math.min(1.0F, (px - x) / Math.max(1.0F, size)));
		float relY = Math.max(0.0F, Math.min(1.0F, (py - y) / Math.max(1.0F, size)));
		float u = (sourceX + sourceW * relX) / textureW;
		float v = (sourceY + sourceH * relY) / textureH;
		buffer.method_22918(matrix, px, py, 0.0F).method_22913(u, v);
	}

	private static String normalizeType(String value) {
		// Null becomes empty, so the type checks never throw.
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}
}
