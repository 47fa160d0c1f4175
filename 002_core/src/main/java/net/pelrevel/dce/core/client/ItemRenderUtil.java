/*
 * Draws item stacks into GUI slots and tooltip boxes in one of three ways: as a flat icon, as a
 * captured item mesh that can spin, or worn by a preview armor stand or player. renderTooltipItem
 * reads its settings from a JSON element and picks a presentation mode, then hands off to
 * renderRotatedItem or renderEquipmentModel. Both of those clip to the box with a scissor built
 * from the current pose, and both restore render and pose state in finally blocks. Preview
 * entities live in static fields, are rebuilt whenever the client level instance changes, and are
 * re-equipped on every call.
 */
package net.pelrevel.dce.core.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.item.TooltipItemModelView;
import net.pelrevel.dce.core.item.TooltipItemRenderMode;
import net.pelrevel.dce.core.item.TooltipJson;
import net.pelrevel.dce.core.layout.UiRenderProfile;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import com.mojang.blaze3d.platform.Lighting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.item.Equipable;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.client.renderer.entity.ItemRenderer;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

@Environment(EnvType.CLIENT)
final class ItemRenderUtil {
	private static final int FULL_BRIGHT = 15728880;
	private static final int NO_OVERLAY = 655360;
	/**
	 * Level the cached preview entities were built in; ensurePreviewLevel compares it by identity
	 * and drops every cached entity when it differs.
	 */
	private static ClientLevel previewLevel;
	private static ArmorStand armorStandPreview;
	private static ArmorStand wornArmorPreview;
	private static RemotePlayer playerPreview;
	/**
	 * UUID of the local player the cached RemotePlayer copies; a different id forces a new
	 * preview.
	 */
	private static UUID playerPreviewId;

	private ItemRenderUtil() {
	}

	/**
	 * Draws the icon, then its count and durability decorations; the pushed flag pops the pose
	 * only if the push succeeded, so the stack stays balanced when rendering throws.
	 */
	static void renderWithCount(GuiGraphics graphics, Font font, ItemStack stack, int x, int y) {
		if (stack == null || stack.isEmpty()) return;
		boolean pushed = false;
		try {
			graphics.pose().pushPose();
			pushed = true;
			graphics.renderItem(stack, x, y);
			graphics.renderItemDecorations(font, stack, x, y);
		} finally {
			if (pushed) graphics.pose().popPose();
		}
	}

	/**
	 * Scales the 16-pixel icon to size pixels, with the translate applied before the scale so (x,
	 * y) stays the top-left corner. Size 32 gives scale 2.0; size 0 or a negative size becomes 1,
	 * scale 1/16.
	 */
	static void renderScaled(GuiGraphics graphics, ItemStack stack, int x, int y, int size) {
		if (stack == null || stack.isEmpty()) return;
		int safeSize = Math.max(1, size);
		float scale = safeSize / 16.0f;
		boolean pushed = false;
		try {
			graphics.pose().pushPose();
			pushed = true;
			graphics.pose().translate(x, y, 0.0d);
			graphics.pose().scale(scale, scale, 1.0f);
			graphics.renderItem(stack, 0, 0);
		} finally {
			if (pushed) graphics.pose().popPose();
		}
	}

	/**
	 * Same as the full overload, with an asset layer that draws nothing.
	 */
	static void renderTooltipItem(GuiGraphics graphics, Font font, ItemStack stack, UiRenderProfile profile, JsonObject element, int x, int y, int width, int height, long nowMs) {
		renderTooltipItem(graphics, font, stack, profile, element, x, y, width, height, nowMs, () -> {
		});
	}

	/**
	 * Draw order is slot frame, then asset layer, then item, so the asset layer runs even for an
	 * empty stack and always sits beneath the item.
	 */
	static void renderTooltipItem(GuiGraphics graphics, Font font, ItemStack stack, UiRenderProfile profile, JsonObject element,
			int x,
			int y,
			int width,
			int height,
			long nowMs,
			Runnable assetLayer) {
		if (graphics == null || width <= 0 || height <= 0) return;
		// When the skin renderer reports it drew no slot, a plain blue outline frames the box
		// instead.
		if (TooltipJson.bool(element, "slotFrame", true) && !DrmUiSkinRenderer.drawScaledItemSlot(graphics, profile, x, y, width, height))
			graphics.renderOutline(x, y, width, height, 0xFF8DB7FF);
		assetLayer.run();
		if (stack == null || stack.isEmpty()) return;
		// The item is kept 4 pixels smaller than the shorter side: a 30x20 box allows 16, so the
		// default itemSize of 24 drops to 16.
		int maxItemSize = Math.max(1, Math.min(width, height) - 4);
		int itemSize = Math.max(1, Math.min(maxItemSize, TooltipJson.integer(element, "itemSize", 24)));
		int centerX = x + width / 2;
		int centerY = y + height / 2;
		String mode = TooltipItemRenderMode.normalize(TooltipJson.string(element, "itemRenderMode", "item_spin"));
		if ("none".equals(mode)) return;
		Equipable equipable = Equipable.get(stack);
		// Stacks without an equipable entry are handled as MAINHAND.
		EquipmentSlot equipmentSlot = equipable == null ? EquipmentSlot.MAINHAND : equipable.getEquipmentSlot();
		// The policy may swap the requested mode depending on the equipment slot, so later checks
		// use the adjusted mode.
		mode = TooltipItemRenderPolicy.presentation(mode, equipmentSlot);
		if ("item_static".equals(mode) || "item_spin".equals(mode)) {
			boolean equipped = "3d".equals(TooltipItemModelView.normalize(TooltipJson.string(element, "itemModelView", "3d")));
			boolean spinning = TooltipItemRenderMode.spins(mode);
			// In the 3D view, wearable items are shown on an invisible armor stand rather than as
			// a loose mesh.
			if (equipped && TooltipItemRenderPolicy.wearableSlot(equipmentSlot)) {
				LivingEntity model = wornArmorWith(stack, equipmentSlot);
				if (model != null) renderEquipmentModel(graphics, model, element, x, y, width, height, spinning, nowMs);
			} else {
				// The 3D view applies modelScalePercent, clamped to 25..200, and caps the result
				// at maxItemSize. For example, itemSize 24 at 150% gives 36, which a 30x20 box
				// cuts to 16.
				int renderSize = equipped
						? Math.min(maxItemSize, Math.max(1, Math.round(itemSize * clamp(TooltipJson.integer(element, "modelScalePercent", 100), 25, 200) / 100.0f)))
						: itemSize;
				renderRotatedItem(graphics, stack, element, centerX, centerY, renderSize, spinning, nowMs, equipped);
			}
		} else {
			// Modes other than the armor stand or player modes yield no model, so nothing is drawn
			// for them.
			LivingEntity model = TooltipItemRenderMode.armorStand(mode)
					? armorStandWith(stack, equipmentSlot)
					: TooltipItemRenderMode.player(mode)
					? playerWith(stack, equipmentSlot)
					: null;
			if (model != null) renderEquipmentModel(graphics, model, element, x, y, width, height, TooltipItemRenderMode.spins(mode), nowMs);
		}
		// Decorations are anchored as if a 16-pixel icon were centered in the box, whatever the
		// drawn size.
		if (("item_static".equals(mode) || "item_spin".equals(mode)) && TooltipJson.bool(element, "showDecorations", false) && font != null)
			graphics.renderItemDecorations(font, stack, centerX - 8, centerY - 8);
	}

	/**
	 * rotationX falls back to the older tiltDegrees (default -24, clamped to ±80). The spin angle
	 * is seconds × speed modulo 360; at 2.5 s and speed 42 that is 105°. A flat icon is the
	 * fallback only when the view is not 3D.
	 */
	private static void renderRotatedItem(GuiGraphics graphics, ItemStack stack, JsonObject element, int centerX, int centerY, int itemSize, boolean spinning, long nowMs, boolean equipped) {
		double seconds = nowMs / 1000.0d;
		int legacyTilt = clamp(TooltipJson.integer(element, "tiltDegrees", -24), -80, 80);
		int rotationX = clamp(TooltipJson.integer(element, "rotationXDegrees", legacyTilt), -180, 180);
		int rotationY = clamp(TooltipJson.integer(element, "rotationYDegrees", 0), -180, 180);
		int rotationZ = clamp(TooltipJson.integer(element, "rotationZDegrees", 0), -180, 180);
		int speed = clamp(TooltipJson.integer(element, "spinSpeed", 42), -360, 360);
		double animatedY = spinning ? (seconds * speed) % 360.0d : 0.0d;
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft == null ? null : minecraft.level;
		ItemRenderer renderer = minecraft == null ? null : minecraft.getItemRenderer();
		if (renderer == null) {
			if (!equipped) renderScaled(graphics, stack, centerX - itemSize / 2, centerY - itemSize / 2, itemSize);
			return;
		}
		boolean pushed = false;
		boolean rendered = false;
		boolean clipped = false;
		try {
			BakedModel model = renderer.getModel(stack, level, minecraft.player, 0);
			ItemDisplayContext displayContext = TooltipItemRenderPolicy.displayContext(equipped, stack.getItem() instanceof BlockItem);
			TooltipItemMesh mesh = captureItemMesh(renderer, stack, model, displayContext);
			// Returning here skips the flat fallback at the end, so an empty mesh draws nothing.
			if (mesh.isEmpty()) return;
			// Pending GUI geometry is flushed before depth and scissor state change, so earlier
			// draws are not clipped or depth-tested with the model.
			graphics.flush();
			// halfSize rounds up so odd sizes are not cut off: itemSize 25 gives 13, a 26-pixel
			// scissor square.
			int halfSize = (itemSize + 1) / 2;
			clipped = enablePoseAwareScissor(graphics, centerX - halfSize, centerY - halfSize, halfSize * 2, halfSize * 2);
			// When no scissor could be set, nothing is drawn and the fallback is skipped.
			if (!clipped) return;
			RenderSystem.enableDepthTest();
			RenderSystem.depthMask(true);
			RenderSystem.clearDepth(1.0d);
			RenderSystem.clear(256, false);
			graphics.pose().pushPose();
			pushed = true;
			// z = 180 lifts the model above flat GUI content, and the negative y scale flips model
			// space, whose y points up, into GUI space, whose y points down.
			graphics.pose().translate(centerX, centerY, 180.0d);
			graphics.pose().scale(itemSize, -itemSize, itemSize);
			// Rotations apply in Y order first (base yaw plus spin), then X, then Z.
			graphics.pose().mulPose(new Quaternionf()
					.rotateY((float) Math.toRadians(rotationY + animatedY))
					.rotateX((float) Math.toRadians(rotationX))
					.rotateZ((float) Math.toRadians(rotationZ)));
			if (!model.usesBlockLight()) Lighting.setupForFlatItems();
			else Lighting.setupFor3DItems();
			mesh.replay(graphics.bufferSource(), graphics.pose());
			endModelBatch(graphics);
			rendered = true;
		} catch (RuntimeException | LinkageError ignored) {
		} finally {
			// Cleanup ends any unfinished batch, then leaves lighting set for 3D items and depth
			// writes enabled before popping the pose, even if ending the batch throws.
			if (pushed) try {
				if (!rendered) endModelBatch(graphics);
			} catch (RuntimeException ignored) {
			} finally {
				Lighting.setupFor3DItems();
				RenderSystem.enableDepthTest();
				RenderSystem.depthMask(true);
				graphics.pose().popPose();
			}
			// Depth is cleared again before the scissor is released, so the model's depth values
			// do not affect later GUI draws.
			if (clipped) {
				RenderSystem.depthMask(true);
				RenderSystem.clearDepth(1.0d);
				RenderSystem.clear(256, false);
				graphics.disableScissor();
			}
		}
		if (!rendered && !equipped) renderScaled(graphics, stack, centerX - itemSize / 2, centerY - itemSize / 2, itemSize);
	}

	/**
	 * Renders the stack once through the item renderer with the mesh as buffer source, inside a
	 * capture scope that try-with-resources closes. The model is wrapped together with the mesh's
	 * sprite set. TooltipModelCapture may replace the requested display context.
	 */
	private static TooltipItemMesh captureItemMesh(
			ItemRenderer renderer,
			ItemStack stack,
			BakedModel model,
			ItemDisplayContext requested) {
		ItemDisplayContext displayContext = TooltipModelCapture.displayContext(stack, requested);
		TooltipItemMesh mesh = new TooltipItemMesh();
		try (TooltipModelCapture ignored = TooltipModelCapture.begin(mesh)) {
			renderer.render(stack, displayContext, false, new PoseStack(), mesh, FULL_BRIGHT, NO_OVERLAY, new TooltipItemModel(model, mesh.sprites));
		}
		return mesh;
	}

	/** Flushes the pending geometry of the graphics buffer source. */
	private static void endModelBatch(GuiGraphics graphics) {
		graphics.bufferSource().endBatch();
	}

	/**
	 * An invisible stand, created once and reused, so only the equipped item appears.
	 */
	private static ArmorStand wornArmorWith(ItemStack stack, EquipmentSlot equipmentSlot) {
		ClientLevel level = clientLevel();
		if (level == null) return null;
		ensurePreviewLevel(level);
		if (wornArmorPreview == null) {
			wornArmorPreview = new ArmorStand(level, 0.0d, 0.0d, 0.0d);
			wornArmorPreview.setInvisible(true);
		}
		equipOnly(wornArmorPreview, stack, equipmentSlot);
		return wornArmorPreview;
	}

	/**
	 * A visible stand with arms, so hand-held items have arms to sit in.
	 */
	private static ArmorStand armorStandWith(ItemStack stack, EquipmentSlot equipmentSlot) {
		ClientLevel level = clientLevel();
		if (level == null) return null;
		ensurePreviewLevel(level);
		if (armorStandPreview == null) {
			armorStandPreview = new ArmorStand(level, 0.0d, 0.0d, 0.0d);
			armorStandPreview.setShowArms(true);
		}
		equipOnly(armorStandPreview, stack, equipmentSlot);
		return armorStandPreview;
	}

	/**
	 * Needs both a level and a local player. The preview is a RemotePlayer sharing the local
	 * player's game profile, rebuilt when the level or the player's UUID changes.
	 */
	private static RemotePlayer playerWith(ItemStack stack, EquipmentSlot equipmentSlot) {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft == null ? null : minecraft.level;
		LocalPlayer player = minecraft == null ? null : minecraft.player;
		if (level == null || player == null) return null;
		ensurePreviewLevel(level);
		UUID id = player.getUUID();
		if (playerPreview == null || !id.equals(playerPreviewId)) {
			playerPreview = createPlayerPreview(level, player);
			playerPreviewId = id;
		}
		equipOnly(playerPreview, stack, equipmentSlot);
		return playerPreview;
	}

	private static RemotePlayer createPlayerPreview(ClientLevel level, LocalPlayer player) {
		return new RemotePlayer(level, player.getGameProfile());
	}

	private static ClientLevel clientLevel() {
		Minecraft minecraft = Minecraft.getInstance();
		return minecraft == null ? null : minecraft.level;
	}

	private static void resetPreviewEntities(ClientLevel level) {
		previewLevel = level;
		armorStandPreview = null;
		wornArmorPreview = null;
		playerPreview = null;
		playerPreviewId = null;
	}

	private static void ensurePreviewLevel(ClientLevel level) {
		if (previewLevel != level) resetPreviewEntities(level);
	}

	/**
	 * Every listed slot is emptied first, so an item from an earlier preview never shows with the
	 * next one. Non-wearable slots fall back to MAINHAND.
	 */
	private static void equipOnly(LivingEntity entity, ItemStack stack, EquipmentSlot equipmentSlot) {
		if (entity == null) return;
		for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND, EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
			entity.setItemSlot(slot, ItemStack.EMPTY);
		// A copy is equipped, so changes to the preview's slots never reach the caller's stack.
		entity.setItemSlot(TooltipItemRenderPolicy.wearableSlot(equipmentSlot) ? equipmentSlot : EquipmentSlot.MAINHAND, stack.copy());
	}

	/**
	 * Fits the entity to the box. With height 60 and an entity 2.0 tall, the height fit is 60 /
	 * 2.3 → 26; with width 40 the width fit is 20. The smaller value, 20, is then scaled by
	 * modelScalePercent. The divisor is floored at 0.75 so very short entities don't blow up the
	 * scale.
	 */
	private static void renderEquipmentModel(GuiGraphics graphics, LivingEntity entity, JsonObject element, int x, int y, int width, int height, boolean spinning, long nowMs) {
		float entityHeight = entityBbHeight(entity);
		int fitByHeight = Math.max(1, (int) (height / Math.max(0.75f, entityHeight * 1.15f)));
		int fitByWidth = Math.max(1, width / 2);
		int fitScale = Math.max(1, Math.min(fitByHeight, fitByWidth));
		int percent = clamp(TooltipJson.integer(element, "modelScalePercent", 100), 25, 200);
		int scale = Math.max(1, Math.round(fitScale * percent / 100.0f));
		int rotationX = clamp(TooltipJson.integer(element, "rotationXDegrees", TooltipJson.integer(element, "tiltDegrees", -24)), -180, 180);
		int rotationY = clamp(TooltipJson.integer(element, "rotationYDegrees", 0), -180, 180);
		int rotationZ = clamp(TooltipJson.integer(element, "rotationZDegrees", 0), -180, 180);
		// Yaw is not part of this quaternion; it goes through the entity's rotation fields in
		// renderEntityAtYaw, while this rotation carries a half-turn about Z plus the X and Z
		// tilts.
		Quaternionf rotation = new Quaternionf()
				.rotateZ((float) Math.PI)
				.rotateX((float) Math.toRadians(rotationX))
				.rotateZ((float) Math.toRadians(rotationZ));
		// The rotated mid-height point is subtracted so the model's middle, not its feet, lands on
		// the box center.
		Vector3f modelCenter = new Vector3f(0.0f, entityHeight / 2.0f, 0.0f).rotate(rotation);
		int centerX = x + width / 2 - Math.round(modelCenter.x * scale);
		int baseY = y + height / 2 - Math.round(modelCenter.y * scale);
		int speed = clamp(TooltipJson.integer(element, "spinSpeed", 42), -360, 360);
		float yaw = rotationY + (spinning ? (float) ((nowMs / 1000.0d * speed) % 360.0d) : 0.0f);
		boolean scissorPushed = enablePoseAwareScissor(graphics, x, y, width, height);
		try {
			graphics.flush();
			renderEntityAtYaw(graphics, centerX, baseY, scale, yaw, entity, rotation);
		} catch (RuntimeException | LinkageError ignored) {
		} finally {
			if (scissorPushed) graphics.disableScissor();
		}
	}

	/**
	 * Maps the four box corners through the current pose matrix and scissors their bounding box,
	 * flooring the minimum and ceiling the maximum. Under a pose scaled by 2, box (10, 10, 20×20)
	 * becomes (20, 20)–(60, 60). It returns false on failure so callers skip disabling the
	 * scissor.
	 */
	private static boolean enablePoseAwareScissor(GuiGraphics graphics, int x, int y, int width, int height) {
		try {
			Matrix4f matrix = graphics.pose().last().pose();
			Vector4f topLeft = new Vector4f(x, y, 0.0f, 1.0f).mul(matrix);
			Vector4f topRight = new Vector4f(x + width, y, 0.0f, 1.0f).mul(matrix);
			Vector4f bottomLeft = new Vector4f(x, y + height, 0.0f, 1.0f).mul(matrix);
			Vector4f bottomRight = new Vector4f(x + width, y + height, 0.0f, 1.0f).mul(matrix);
			float minX = Math.min(Math.min(topLeft.x, topRight.x), Math.min(bottomLeft.x, bottomRight.x));
			float minY = Math.min(Math.min(topLeft.y, topRight.y), Math.min(bottomLeft.y, bottomRight.y));
			float maxX = Math.max(Math.max(topLeft.x, topRight.x), Math.max(bottomLeft.x, bottomRight.x));
			float maxY = Math.max(Math.max(topLeft.y, topRight.y), Math.max(bottomLeft.y, bottomRight.y));
			graphics.enableScissor((int) Math.floor(minX), (int) Math.floor(minY), (int) Math.ceil(maxX), (int) Math.ceil(maxY));
			return true;
		} catch (RuntimeException | LinkageError ignored) {
			return false;
		}
	}

	/**
	 * Temporarily points body, head and previous-head yaw at 180 + yaw with zero pitch so body and
	 * head face the same way. The old values are restored in finally, because the cached preview
	 * entities are reused on later calls.
	 */
	private static void renderEntityAtYaw(GuiGraphics graphics, int centerX, int baseY, int scale, float yaw, LivingEntity entity, Quaternionf rotation) {
		float previousBodyYaw = entity.yBodyRot;
		float previousYaw = entity.getYRot();
		float previousPitch = entity.getXRot();
		float previousHeadYaw = entity.yHeadRot;
		float previousHeadYawOld = entity.yHeadRotO;
		float renderYaw = 180.0f + yaw;
		try {
			entity.yBodyRot = renderYaw;
			entity.setYRot(renderYaw);
			entity.setXRot(0.0f);
			entity.yHeadRot = renderYaw;
			entity.yHeadRotO = renderYaw;
			InventoryScreen.renderEntityInInventory(graphics, centerX, baseY, scale, new Vector3f(), rotation, null, entity);
		} finally {
			entity.yBodyRot = previousBodyYaw;
			entity.setYRot(previousYaw);
			entity.setXRot(previousPitch);
			entity.yHeadRot = previousHeadYaw;
			entity.yHeadRotO = previousHeadYawOld;
		}
	}

	private static float entityBbHeight(LivingEntity entity) {
		// A minimum of 0.5 keeps the fit-by-height divisor in renderEquipmentModel from getting
		// tiny.
		return Math.max(0.5f, entity.getBbHeight());
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
