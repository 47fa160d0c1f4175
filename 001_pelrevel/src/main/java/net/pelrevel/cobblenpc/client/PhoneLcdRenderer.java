/*
 * Draws the lit phone screen onto the underside of the screen cube. It maps the screen's texture
 * area into model space, then either draws a dark panel with a centred text readout, or a glowing
 * LCD with outer halo bands, scanlines and edge highlights, every alpha scaled by the lid's glow
 * value.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.pelrevel.cobblenpc.phone.PhonePose;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;

final class PhoneLcdRenderer {
	/**
	 * Called by renderDevice with the pose already set to the screen cube's transform.
	 */
	static void render(VertexConsumer v, PoseStack m, JsonObject cube, JsonObject screen,
					   float angle, int overlay, String readout, MultiBufferSource buffers) {
		float glow = PhonePose.screenGlow(angle);
		if (glow <= 0) return;
		JsonArray from = cube.getAsJsonArray("from"), to = cube.getAsJsonArray("to");
		JsonArray area = screen.getAsJsonArray("uv");
		JsonArray face = cube.getAsJsonObject("faces").getAsJsonObject("down").getAsJsonArray("uv");
		// Model units per texture pixel of the down face. For a cube 8 pixels wide (0.5 blocks)
		// mapped to 16 uv pixels, unitX is 0.03125.
		float unitX = (to.get(0).getAsFloat() - from.get(0).getAsFloat()) / 16 / (face.get(2).getAsFloat() - face.get(0).getAsFloat());
		// The down face's v runs reversed, so z is measured from its second v value.
		float unitZ = (to.get(2).getAsFloat() - from.get(2).getAsFloat()) / 16 / (face.get(1).getAsFloat() - face.get(3).getAsFloat());
		float x0 = from.get(0).getAsFloat() / 16 + (area.get(0).getAsFloat() - face.get(0).getAsFloat()) * unitX;
		float x1 = from.get(0).getAsFloat() / 16 + (area.get(2).getAsFloat() - face.get(0).getAsFloat()) * unitX;
		float z0 = from.get(2).getAsFloat() / 16 + (area.get(1).getAsFloat() - face.get(3).getAsFloat()) * unitZ;
		float z1 = from.get(2).getAsFloat() / 16 + (area.get(3).getAsFloat() - face.get(3).getAsFloat()) * unitZ;
		// Sits just below the bottom face, so it draws in front of the opaque cube rather than
		// fighting it.
		float y = from.get(1).getAsFloat() / 16 - 0.0007F;
		// A readout shows text at full brightness with no glow effects.
		if (readout != null) {
			solid(v, m, overlay, x0, x1, y, z0, z1, 0x263f37, 255);
			Font font = Minecraft.getInstance().font;
			int width = font.width(readout);
			// Fits the text within 82% of the width and 76% of one 9-pixel font line. A 0.25-wide
			// screen with 50-pixel text gives 0.0041. Math.max avoids dividing by zero on empty
			// text.
			float pixels = Math.min((x1 - x0) * 0.82F / Math.max(1, width), (z1 - z0) * 0.76F / 9);
			m.pushPose();
			m.translate((x0 + x1) / 2, y - 0.001F, (z0 + z1) / 2);
			m.mulPose(Axis.XP.rotationDegrees(-90));
			m.scale(pixels, pixels, pixels);
			font.drawInBatch(readout, -width / 2F, -4, 0xfff0ffe4, false, m.last().pose(), buffers,
				Font.DisplayMode.NORMAL, 0, 0xf000f0);
			m.popPose();
			return;
		}
		// The base LCD samples texture pixels 1–15 by 2–14, with alpha following glow.
		quad(v, m, overlay, x0, x1, y, z0, z1, 1, 2, 15, 14, 0xffffff, Math.round(255 * glow));
		int tint = screen.getAsJsonObject("lcd").get("glow").getAsInt();
		// Three rings, each 0.32 uv pixels wide and stepping outward, fade from alpha 36 to 18 to
		// 7.
		for (int band = 0; band < 3; band++) {
			float pad = (band + 1) * unitX * 0.32F, prev = band * unitX * 0.32F;
			int alpha = Math.round((band == 0 ? 36 : band == 1 ? 18 : 7) * glow);
			solid(v, m, overlay, x0 - pad, x1 + pad, y, z0 - pad, z0 - prev, tint, alpha);
			solid(v, m, overlay, x0 - pad, x1 + pad, y, z1 + prev, z1 + pad, tint, alpha);
			solid(v, m, overlay, x0 - pad, x0 - prev, y, z0 - prev, z1 + prev, tint, alpha);
			solid(v, m, overlay, x1 + prev, x1 + pad, y, z0 - prev, z1 + prev, tint, alpha);
		}
		// Six thin dark scanlines at odd rows 1 to 11, each one tenth of a row tall, drawn
		// slightly in front of the base.
		for (int row = 1; row < 12; row += 2) {
			solid(v, m, overlay, x0, x1, y - 0.00015F, z0 + row * unitZ, z0 + (row + 0.1F) * unitZ, 0x244850, Math.round(16 * glow));
		}
		// White highlights along the far z edge and the near x edge, drawn in front of the
		// scanlines.
		solid(v, m, overlay, x0, x1, y - 0.0003F, z1 - unitZ * 0.45F, z1, 0xffffff, Math.round(60 * glow));
		solid(v, m, overlay, x0, x0 + unitX * 0.3F, y - 0.0003F, z0, z1, 0xffffff, Math.round(38 * glow));
	}

	/**
	 * Samples a small fixed texture patch, so the vertex colour and alpha decide the look.
	 */
	private static void solid(VertexConsumer v, PoseStack m, int overlay, float x0, float x1, float y,
							  float z0, float z1, int color, int alpha) {
		quad(v, m, overlay, x0, x1, y, z0, z1, 8.2F, 8.2F, 8.8F, 8.8F, color, alpha);
	}

	/**
	 * Texture coordinates come in sixteenths; light is always full-bright and the normal faces
	 * down.
	 */
	private static void quad(VertexConsumer v, PoseStack m, int overlay, float x0, float x1, float y,
							 float z0, float z1, float u0, float v0, float u1, float v1, int color, int alpha) {
		float[][] points = {{x0, y, z1}, {x0, y, z0}, {x1, y, z0}, {x1, y, z1}};
		float[][] uv = {{u0, v1}, {u0, v0}, {u1, v0}, {u1, v1}};
		PoseStack.Pose entry = m.last();
		for (int i = 0; i < 4; i++) v.addVertex(entry.pose(), points[i][0], points[i][1], points[i][2])
			.setColor(color >> 16 & 255, color >> 8 & 255, color & 255, alpha)
			.setUv(uv[i][0] / 16, uv[i][1] / 16).setOverlay(overlay).setLight(0xf000f0)
			.setNormal(entry, 0, -1, 0);
	}

	private PhoneLcdRenderer() {}
}
