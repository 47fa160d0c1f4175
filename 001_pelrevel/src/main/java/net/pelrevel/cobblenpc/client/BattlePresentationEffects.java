/*
 * Draws one animated effect, chosen by a type string, into a rectangle for a given tick and
 * colour. Delegating presenters are checked first, in order, so the first one that claims a type
 * wins. The remaining types are drawn here from filled rectangles and rotated unit squares, and an
 * unrecognised type draws nothing.
 */
package net.pelrevel.cobblenpc.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;

final class BattlePresentationEffects {
	static void render(GuiGraphics context, String type, float tick, int x, int y, int w, int h, int color) {
		if (BattlePresentationLegendaryEffects.handles(type)) BattlePresentationLegendaryEffects.draw(context, type, tick, x, y, w, h, color);
		else if (BattlePresentationCinema.handles(type)) BattlePresentationCinema.draw(context, type, tick, x, y, w, h, color);
		else if ("spotlight_fan".equals(type) || "aura_rings".equals(type)) BattlePresentationAtmosphere.draw(context, type, tick, x, y, w, h, color);
		else if ("versus_mark".equals(type)) BattlePresentationGlyph.draw(context, x, y, w, h, color);
		else if ("raster_warp".equals(type)) {
			// A disc centred on the rectangle whose radius grows with tick; for example w 380, h
			// 180 at tick 19 gives radius 190. Each band of step rows is filled across the disc's
			// width at that row and shifted by a sine wave, with a strength that grows with tick
			// up to 9% of w.
			float radius = Math.max(0F, tick) * Math.max(w, h) / 38F;
			int step = Math.max(2, h / 90);
			for (int row = 0; row < h; row += step) {
				float dy = row - h / 2F, wave = (float) Math.sin(dy / Math.max(1, h) * 19F - tick * .44F);
				float half = (float) Math.sqrt(Math.max(0F, radius * radius - dy * dy));
				int shift = Math.round(wave * w * Math.min(.09F, tick * .004F));
				// Skips rows outside the disc, and also a NaN half-width.
				if (!(half > 0F)) continue;
				int left = Math.max(x, Math.round(x + w / 2F - half + shift)), right = Math.min(x + w, Math.round(x + w / 2F + half + shift));
				if (right > left) context.fill(left, y + row, right, y + Math.min(h, row + step), color);
			}
		} else if ("vs_ribbon".equals(type)) {
			context.fill(x, y, x + w, y + h, color);
			// Keeps the alpha of color but swaps its RGB for fixed dark and light tones.
			int accent = color & 0xff000000 | 0x39414E, light = color & 0xff000000 | 0xE9EBEF;
			for (int i = 0; i < 18; i++) {
				// Stepping by 0.618034 spreads the streaks along the width; even streaks drift one
				// way, odd streaks the other. Nine sit near the top edge and nine near the bottom.
				float phase = fraction(i * 0.618034F + (i % 2 == 0 ? tick : -tick) * 0.012F);
				int lineX = x + Math.round(phase * w), lineY = y + (i < 9 ? i * h / 70 : h - (i - 8) * h / 70);
				int length = Math.max(6, w / (i % 3 == 0 ? 4 : 9));
				context.fill(Math.max(x, lineX - length), lineY, Math.min(x + w, lineX + length), lineY + Math.max(1, h / 130), i % 4 == 0 ? light : accent);
			}
			for (int i = 0; i < 32; i++) {
				int l = x + i * w / 32, rr = x + (i + 1) * w / 32, band = Math.max(1, Math.round((float) Math.sin(i * 2.4 + tick * .2) * h / 80F + h / 65F));
				context.fill(l, y, rr, y + band, light); context.fill(l, y + h - band, rr, y + h, light);
			}
		} else if ("iris_shutter".equals(type)) {
			// Smoothstep over 16 ticks: at tick 8 the raw value 0.5 becomes 0.5·0.5·(3−1) = 0.5.
			// Rows alternately close from the left and the right, and (i%3) gives some rows up to
			// 5% lead.
			float close = Math.min(1F, Math.max(0F, tick / 16F)); close = close * close * (3F - 2F * close);
			for (int i = 0; i < 20; i++) {
				int top = y + i * h / 20, bottom = y + (i + 1) * h / 20, amount = Math.round(w * Math.min(1F, close + (i % 3) * .025F));
				if (i % 2 == 0) context.fill(x, top, x + amount, bottom, color);
				else context.fill(x + w - amount, top, x + w, bottom, color);
			}
		} else if ("speed_lines".equals(type)) {
			for (int i = 0; i < 24; i++) {
				float phase = fraction(i * .618034F - tick * (.085F + (i % 3) * .012F));
				// As phase falls with tick, left slides from x+w down to x−length, so each line
				// crosses leftward and then wraps; the fill is clamped to the rectangle.
				int length = Math.max(2, Math.round(w * (.10F + (i % 5) * .025F))), left = x + Math.round(phase * (w + length)) - length, top = y + Math.round((i + .5F) * h / 24F);
				context.fill(Math.max(x, left), top, Math.min(x + w, left + length), Math.min(y + h, top + Math.max(1, h / (i % 3 == 0 ? 100 : 200))), color);
			}
		} else if ("impact_burst".equals(type)) {
			for (int i = 0; i < 32; i++) {
				double angle = i * Math.PI * 2 / 32;
				// travel loops from 0 to 1 about every 11 ticks, moving each ray's inner end from
				// 22% to 70% of the half-size; the outer end is capped at 98%.
				float travel = fraction(tick * .09F + (i % 4) * .17F), inner = .22F + travel * .48F, outer = Math.min(.98F, inner + .18F + (i % 3) * .07F);
				float dx = (float) Math.cos(angle) * w / 2F, dy = (float) Math.sin(angle) * h / 2F;
				segment(context, x + w / 2F + dx * inner, y + h / 2F + dy * inner, dx * (outer - inner), dy * (outer - inner), Math.max(1F, Math.min(w, h) / 150F), color);
			}
		}
	}

	private static void segment(GuiGraphics context, float x, float y, float dx, float dy, float thickness, int color) {
		PoseStack matrices = context.pose(); matrices.pushPose();
		try {
			// A unit square is translated, rotated to the direction of (dx, dy), and stretched to
			// the segment's length and thickness; the pose is popped in finally.
			matrices.translate(x, y, 0F); matrices.mulPose(Axis.ZP.rotation((float) Math.atan2(dy, dx)));
			matrices.scale((float) Math.hypot(dx, dy), thickness, 1F); context.fill(0, 0, 1, 1, color);
		} finally { matrices.popPose(); }
	}

	/**
	 * Wraps into [0, 1) for negative values as well, e.g. −0.3 becomes 0.7.
	 */
	private static float fraction(float value) { return value - (float) Math.floor(value); }
	private BattlePresentationEffects() {}
}
