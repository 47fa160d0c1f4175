package net.pelrevel.dce.core.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.npc.NpcActorRegistry;
import net.pelrevel.dce.core.client.npcmodel.GeckoLibCompat;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import noppes.npcs.client.EntityUtil;
import noppes.npcs.client.gui.custom.components.CustomGuiEntityDisplay;

@Environment(EnvType.CLIENT)
final class NpcBasicEditorScreen extends DochiEditorScreen {
	private int tab;
	private boolean previewFollowCursor = true;
	private boolean previewHitboxForeground = true;
	private float previewYaw;
	private float previewPitch;
	private int lastMainPreviewScale = 80;
	/**
	 * Stays −1 until the main preview has been drawn.
	 */
	private int lastMainPreviewBaseY = -1;
	private static final int MINOR_GRID = 0x223b5574;
	private static final int MAJOR_GRID = 0x554b78a8;
	private static final int AXIS_X = 0xaa79c7ff;
	private static final int AXIS_Y = 0x6680e18a;
	private static final int HIT_EDGE = 0xff96ff6b;
	private static final int HIT_BACK = 0xaa68d9ff;
	private static final int HIT_ACTIVE = 0xfffff06a;
	private static final int HIT_WHITE = 0xffffffff;
	private static final int EYE_PREVIEW = 0xffff6bd6;
	private long lastPreviewFailureLogMillis;
	private String lastPreviewFailureSignature = "";
	/**
	 * A value of −1 means no point is selected.
	 */
	private int hitboxSelectedPoint = -1;
	private int hitboxDragPoint = -1;
	private String hitboxDragKind = "";
	private String modelPreviewClip = "idle";

	@Environment(EnvType.CLIENT)
	private static final class HitboxCanvas {
		final int clipX;
		final int clipY;
		final int clipW;
		final int clipH;
		final int centerX;
		final int baseY;
		final int planeY;
		final float pixelsPerBlock;

		HitboxCanvas(int clipX, int clipY, int clipW, int clipH, int centerX, int baseY, int planeY,
				float pixelsPerBlock) {
			this.clipX = clipX;
			this.clipY = clipY;
			this.clipW = clipW;
			this.clipH = clipH;
			this.centerX = centerX;
			this.baseY = baseY;
			this.planeY = planeY;
			this.pixelsPerBlock = pixelsPerBlock;
		}
	}

	private void renderNpcPreviewAt(GuiGraphics graphics, int x, int y, int width, int height, int mouseX, int mouseY) {
		int safeWidth = Math.max(120, width);
		int safeHeight = Math.max(180, height);
		drawNpcPreviewPanel(graphics, x, y, safeWidth, safeHeight);
		graphics.drawString(font,
				DochiGameEditorText.translate("dochi.editor.ui.npc_preview_5b2aa0"), x + 16, y + 14, 0x8dbbff, false);
		Entity entity = clientEntity();
		if (entity instanceof LivingEntity living) {
			boolean customNpc = NpcActorRegistry.isCustomNpc(living);
			// Display and equipment overrides are applied only to CustomNPCs and only while
			// editing is unlocked.
			if (customNpc && !editorCustomizationLocked()) {
				applyPreviewDisplay(living);
				applyPreviewEquipment(living);
			}
			NpcModelSettings previewSettings = previewModelSettings();
			if (renderLocalGeckoDisplayPreview(graphics, living, previewSettings, x, y, safeWidth, safeHeight, mouseX,
					mouseY))
				return;
			// Other entities get only the Gecko preview.
			if (!customNpc)
				return;
			if (!previewUrlSkinReady(living)) {
				help(graphics, "Loading URL skin...", x + 16, y + 48);
				return;
			}
			if (!previewPlayerSkinReady(living)) {
				help(graphics, "Loading player skin...", x + 16, y + 48);
				return;
			}
			// A non-positive size falls back to 80. The result is kept within 24..140.
			int requestedScale = intValue("display.previewSize", 80);
			if (requestedScale <= 0)
				requestedScale = 80;
			requestedScale = clamp(requestedScale, 24, 140);
			boolean moddedEntityPreview = previewSettings.usesModdedEntity();
			LivingEntity previewEntity = moddedEntityPreview ? previewModelEntity(living) : living;
			// The NPC itself came back, so its own body is drawn in place of the model. This is
			// logged, with throttling.
			if (moddedEntityPreview && previewEntity == living)
				reportPreviewModelUnavailable(living);
			syncPreviewModelEquipment(living, previewEntity);
			int scale = fittedPreviewScale(previewEntity, requestedScale, safeWidth, safeHeight);
			boolean mainHitboxPreview = mainHitboxPreview(x, y, width, height);
			if (mainHitboxPreview)
				lastMainPreviewScale = scale;
			int centerX = x + safeWidth / 2;
			// The 44-pixel bottom margin matches the foot height passed to the CustomNPCs display.
			int baseY = y + safeHeight - 44;
			if (mainHitboxPreview)
				lastMainPreviewBaseY = baseY;
			// For example, 100 pixels right of centre gives a yaw of 38°. The range is limited to
			// ±75°.
			float yaw = previewFollowCursor ? clampPreviewAngle((mouseX - centerX) * 0.38f, -75.0f, 75.0f)
					: previewYaw;
			float pitch = previewFollowCursor ? clampPreviewAngle((mouseY - (y + safeHeight / 2.0f)) * 0.20f, -30.0f,
					30.0f) : previewPitch;
			Throwable previewFailure = null;
			try {
				// Flushes batched draws before the scissor is set, so the panel and title already
				// queued are not clipped.
				graphics.flush();
				float editorRenderScale = (float) renderScale();
				// Scissor bounds are in scaled pixels, so GUI coordinates are multiplied by the
				// editor render scale.
				int clipLeft = Math.round((x + 8) * editorRenderScale);
				int clipTop = Math.round((y + 36) * editorRenderScale);
				int clipRight = Math.round((x + safeWidth - 8) * editorRenderScale);
				int clipBottom = Math.round((y + safeHeight - 8) * editorRenderScale);
				graphics.enableScissor(clipLeft, clipTop, clipRight, clipBottom);
				// The surrogate takes the NPC's current state before it is drawn.
				if (previewEntity != living)
					EntityUtil.Copy(living, previewEntity);
				HitboxCanvas activeHitboxCanvas = null;
				if (mainHitboxPreview) {
					activeHitboxCanvas = hitboxCanvas(x, y, safeWidth, safeHeight, centerX, baseY, scale);
					drawHitboxGrid(graphics, activeHitboxCanvas);
					if (!previewHitboxForeground) {
						drawHitboxBox(graphics, activeHitboxCanvas, mouseX, mouseY);
					}
					// Flushes the grid so the entity is drawn over it.
					graphics.flush();
				}
				renderCustomNpcsGuiEntity(graphics, living, x, y, safeWidth, safeHeight, mouseX, mouseY, scale, yaw);
				graphics.flush();
				if (activeHitboxCanvas != null && previewHitboxForeground) {
					renderHitboxForeground(graphics, activeHitboxCanvas, mouseX, mouseY);
				}
			} catch (RuntimeException | LinkageError exception) {
				previewFailure = exception;
			} finally {
				// The scissor is always released, even after a failure.
				graphics.disableScissor();
			}
			if (previewFailure != null) {
				reportPreviewFailure(living, previewFailure);
				help(graphics, "Preview unavailable. Check latest.log.", x + 16, y + 48);
			}
		} else {
			help(graphics, "Target NPC is not visible on this client.", x + 16, y + 48);
		}
	}

	private boolean renderLocalGeckoDisplayPreview(GuiGraphics graphics, LivingEntity living, NpcModelSettings settings,
			int x, int y, int width, int height, int mouseX, int mouseY) {
		// This path is used only for GeckoLib models in texture mode. Once taken it returns true
		// even if rendering failed, so the caller does not fall back.
		if (settings == null || !settings.usesGeckoLib() || !"texture".equalsIgnoreCase(activeTextureMode(settings)))
			return false;
		String clip = modelPreviewClip != null && !modelPreviewClip.isBlank() ? modelPreviewClip
				: settings.clip("idle");
		String resolvedClip = GeckoLibCompat.resolvePreviewClip(settings, clip);
		float yaw = previewFollowCursor ? clampPreviewAngle((mouseX - (x + width / 2.0f)) * 0.38f, -75.0f, 75.0f)
				: previewYaw;
		int previewWidth = Math.max(104, width - 16);
		int previewHeight = Math.max(136, height - 44);
		// For example, a 300×400 panel gives a 284×356 area and a scale of 284 / 3.15 ≈ 90.2. The
		// minimum is 18.
		float previewScale = Math.max(18.0f, Math.min(previewWidth, previewHeight) / 3.15f);
		HitboxCanvas activeHitboxCanvas = null;
		if (mainHitboxPreview(x, y, width, height)) {
			int centerX = x + width / 2;
			// The base line is kept between the grid top (y + 86) and 8 pixels above the panel
			// bottom.
			int baseY = clamp(Math.round(y + 36 + previewHeight / 2.0f + previewScale * (float) settings.assetScale),
					y + 86, y + height - 8);
			// Uses the same 4..140 range as fittedPreviewScale.
			lastMainPreviewScale = clamp(Math.round(previewScale), 4, 140);
			lastMainPreviewBaseY = baseY;
			activeHitboxCanvas = hitboxCanvas(x, y, width, height, centerX, baseY, lastMainPreviewScale);
			drawHitboxGrid(graphics, activeHitboxCanvas);
			if (!previewHitboxForeground) {
				drawHitboxBox(graphics, activeHitboxCanvas, mouseX, mouseY);
			}
			graphics.flush();
		}
		boolean rendered = GeckoLibCompat.renderPreview(graphics, settings, living,
				value("display.skinTexture", ""), x + 8, y + 36, previewWidth, previewHeight, resolvedClip, yaw);
		if (activeHitboxCanvas != null && previewHitboxForeground) {
			renderHitboxForeground(graphics, activeHitboxCanvas, mouseX, mouseY);
		}
		if (!rendered) {
			help(graphics, modelText("model.preview_unavailable", "Gecko preview unavailable."), x + 16, y + 48);
		}
		return true;
	}

	private int fittedPreviewScale(LivingEntity entity, int requestedScale, int width, int height) {
		// Sizes below 0.35 blocks are raised, which keeps zero-size entities from dividing by
		// zero.
		float entityWidth = Math.max(0.35f, entity.getBbWidth());
		float entityHeight = Math.max(0.35f, entity.getBbHeight());
		float fitWidth = Math.max(4.0f, (width - 32.0f) / (entityWidth * 1.65f));
		// For example, a 300×400 panel and a 0.6×1.8 entity fit at 270.7 wide and 152.3 high, so a
		// requested 80 stays 80.
		float fitHeight = Math.max(4.0f, (height - 104.0f) / (entityHeight * 1.08f));
		return clamp((int) Math.floor(Math.min(requestedScale, Math.min(fitWidth, fitHeight))), 4, 140);
	}

	private void drawNpcPreviewPanel(GuiGraphics graphics, int x, int y, int width, int height) {
		if (!DrmUiSkinRenderer.drawClientNpcPreviewPanel(graphics, x, y, width, height))
			drawPanel(graphics, x, y, width, height);
	}

	// Asks the NPC's CustomNPCs model data for the entity it is rendered as; falls back to the NPC itself.
	private LivingEntity previewModelEntity(LivingEntity npc) {
		Object modelData = previewField(npc, "modelData");
		Method method = findCompatibleMethod(modelData == null ? null : modelData.getClass(), "getEntity",
				new Object[]{npc});
		if (method != null) {
			try {
				Object value = method.invoke(modelData, npc);
				// A result that is not a living entity falls back to the NPC.
				if (!(value instanceof LivingEntity living))
					return npc;
				return living;
			} catch (ReflectiveOperationException | IllegalArgumentException ignored) {
				return npc;
			}
		}
		return npc;
	}

	private void syncPreviewModelEquipment(LivingEntity source, LivingEntity previewEntity) {
		if (source == null || previewEntity == null || source == previewEntity)
			return;
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			// Each slot gets a copy of the source stack, so the two entities do not share stacks.
			previewEntity.setItemSlot(slot, source.getItemBySlot(slot).copy());
		}
	}

	private void reportPreviewModelUnavailable(LivingEntity npc) {
		String entityClass = npc == null ? "null" : npc.getClass().getName();
		NpcModelSettings settings = previewModelSettings();
		String signature = entityClass + "|model-unavailable|" + settings.model;
		long now = System.currentTimeMillis();
		// The same signature is logged at most once every 5 seconds. Both reporters share these
		// fields, so different failures alternate without throttling.
		if (signature.equals(lastPreviewFailureSignature) && now - lastPreviewFailureLogMillis < 5_000L)
			return;
		lastPreviewFailureSignature = signature;
		lastPreviewFailureLogMillis = now;
		DochiGameEditorMod.log("[DRM_NPC_PREVIEW] model.unavailable entityClass=" + entityClass + " renderer="
				+ settings.provider + " model=" + settings.model
				+ " reason=CustomNPCs ModelData did not provide a LivingEntity surrogate yet");
	}

	private void reportPreviewFailure(LivingEntity renderedEntity, Throwable exception) {
		String entityClass = renderedEntity == null ? "null" : renderedEntity.getClass().getName();
		String signature = entityClass + "|" + exception.getClass().getName() + "|" + exception.getMessage();
		long now = System.currentTimeMillis();
		if (signature.equals(lastPreviewFailureSignature) && now - lastPreviewFailureLogMillis < 5_000L)
			return;
		lastPreviewFailureSignature = signature;
		lastPreviewFailureLogMillis = now;
		NpcModelSettings settings = modelSettings();
		DochiGameEditorMod.log("[DRM_NPC_PREVIEW] render.failed entityClass=" + entityClass + " renderer="
				+ settings.provider + " model=" + settings.model + " type=" + exception.getClass().getSimpleName()
				+ " message=" + exception.getMessage());
		exception.printStackTrace(System.err);
	}

	private void renderCustomNpcsGuiEntity(GuiGraphics graphics, LivingEntity entity, int panelX, int panelY,
			int panelWidth, int panelHeight, int mouseX, int mouseY, int fittedScale, float yaw) {
		float editorRenderScale = (float) renderScale();
		int screenPanelX = Math.round(panelX * editorRenderScale);
		int screenPanelY = Math.round(panelY * editorRenderScale);
		int screenPanelWidth = Math.max(1, Math.round(panelWidth * editorRenderScale));
		int screenPanelHeight = Math.max(1, Math.round(panelHeight * editorRenderScale));
		int screenMouseX = Math.round(mouseX * editorRenderScale);
		int screenMouseY = Math.round(mouseY * editorRenderScale);
		// Converts the fitted pixel scale into the display's unit, at 30 pixels per unit, in
		// screen pixels. For example, fitted 80 at render scale 1.0 gives 2.667. The floor of 0.05
		// keeps the entity visible.
		float customNpcsScale = Math.max(0.05f, fittedScale * editorRenderScale / 30.0f);
		// Entities taller than 2.4 blocks get their scale multiplied by height / 2. A 3.0-block
		// entity gives a factor of 0.667, so the scale grows 1.5×. Entities at or below 2.4 blocks
		// are unchanged.
		float nativeHeightFit = entity.getBbHeight() > 2.4f ? 2.0f / entity.getBbHeight() : 1.0f;
		customNpcsScale /= nativeHeightFit;
		// While following the cursor, the base rotation stays at 180 and the display handles the
		// turning. Otherwise the stored yaw is wrapped and added, so 180 + 190 becomes 180 − 170.
		int rotation = Math.round(180.0f + (previewFollowCursor ? 0.0f : wrapPreviewYaw(yaw)));
		EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
		// Vanilla debug hitboxes are switched off while the preview entity is drawn.
		boolean restoreDebugHitboxes = dispatcher.shouldRenderHitBoxes();
		if (restoreDebugHitboxes)
			dispatcher.setRenderHitBoxes(false);
		try {
			CustomGuiEntityDisplay.drawEntity(graphics, entity, screenPanelX, screenPanelY, customNpcsScale, rotation,
					screenMouseX, screenMouseY, screenPanelWidth / 2.0f,
					screenPanelHeight - 44.0f * editorRenderScale, previewFollowCursor);
		} finally {
			// Debug hitboxes are switched back on only if they were on before, and this happens
			// even when drawing throws.
			if (restoreDebugHitboxes)
				dispatcher.setRenderHitBoxes(true);
		}
	}

	private static float clampPreviewAngle(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	private static float wrapPreviewYaw(float value) {
		// Java's % keeps the sign. So 540 gives 180, −200 gives 160 and 190 gives −170.
		float wrapped = value % 360.0f;
		return wrapped < -180.0f ? wrapped + 360.0f : wrapped > 180.0f ? wrapped - 360.0f : wrapped;
	}

	private boolean mainHitboxPreview(int x, int y, int width, int height) {
		// Only the panel at exactly this spot on tab 0 counts as the main preview. Only that panel
		// records lastMainPreviewScale and lastMainPreviewBaseY.
		return tab == 0 && width >= 220 && height >= 280 && x == editorWidth() - 326 && y == 122;
	}

	private void renderHitboxForeground(GuiGraphics graphics, HitboxCanvas canvas, int mouseX, int mouseY) {
		graphics.pose().pushPose();
		try {
			// Moving 500 along z draws the box in front of the entity. The matching pop runs even
			// on failure.
			graphics.pose().translate(0.0D, 0.0D, 500.0D);
			drawHitboxBox(graphics, canvas, mouseX, mouseY);
			graphics.flush();
		} finally {
			graphics.pose().popPose();
		}
	}

	private HitboxCanvas hitboxCanvas(int x, int y, int width, int height, int centerX, int baseY, int scale) {
		int clipX = x + 12;
		int clipY = y + 86;
		int clipW = Math.max(48, width - 24);
		int clipH = Math.max(76, height - 106);
		// For example, scale 80 gives 57.6 pixels per block. The floor is 18.
		float pixelsPerBlock = Math.max(18.0f, scale * 0.72f);
		// The ground plane is raised by the hitbox Y offset in blocks.
		int planeY = Math.round(baseY - hitboxOffsetY() * pixelsPerBlock);
		return new HitboxCanvas(clipX, clipY, clipW, clipH, centerX, baseY, planeY, pixelsPerBlock);
	}

	private void renderHitboxPreview(GuiGraphics graphics, int x, int y, int width, int height, int centerX, int baseY,
			int scale, int mouseX, int mouseY) {
		HitboxCanvas canvas = hitboxCanvas(x, y, width, height, centerX, baseY, scale);
		drawHitboxGrid(graphics, canvas);
		drawHitboxBox(graphics, canvas, mouseX, mouseY);
	}

	private void drawHitboxGrid(GuiGraphics graphics, HitboxCanvas canvas) {
		int minor = MINOR_GRID;
		int major = MAJOR_GRID;
		int axisX = AXIS_X;
		int axisY = AXIS_Y;
		// For example, 57.6 pixels per block gives a step of 14. The result is always kept within
		// 8..18.
		int step = clamp(Math.round(canvas.pixelsPerBlock / 4.0f), 8, 18);
		int left = canvas.clipX;
		int top = canvas.clipY;
		int right = canvas.clipX + canvas.clipW - 1;
		int bottom = canvas.clipY + canvas.clipH - 1;
		// Lines are aligned so one falls exactly on centerX. That line takes the axis colour, and
		// every fourth step out from it is major.
		int xStart = canvas.centerX - Math.round((canvas.centerX - left) / (float) step) * step;
		for (int gx = xStart; gx <= right; gx += step) {
			int color = Math.abs(gx - canvas.centerX) < 1 ? axisX
					: (Math.abs(gx - canvas.centerX) / step) % 4 == 0 ? major : minor;
			drawSharpLine(graphics, gx, top, gx, bottom, color, canvas);
		}
		// The rows are aligned on planeY in the same way.
		int yStart = canvas.planeY - Math.round((canvas.planeY - top) / (float) step) * step;
		for (int gy = yStart; gy <= bottom; gy += step) {
			int color = Math.abs(gy - canvas.planeY) < 1 ? axisY
					: (Math.abs(gy - canvas.planeY) / step) % 4 == 0 ? major : minor;
			drawSharpLine(graphics, left, gy, right, gy, color, canvas);
		}
	}

	private void drawHitboxBox(GuiGraphics graphics, HitboxCanvas canvas, int mouseX, int mouseY) {
		float w = hitboxWidth();
		float h = hitboxHeight();
		float d = hitboxDepth();
		float ox = hitboxOffsetX();
		float oy = hitboxOffsetY();
		float oz = hitboxOffsetZ();
		int frontLeft = Math.round(canvas.centerX + (ox - w * 0.5f) * canvas.pixelsPerBlock);
		int frontRight = Math.round(canvas.centerX + (ox + w * 0.5f) * canvas.pixelsPerBlock);
		int frontTop = Math.round(canvas.baseY - (oy + h * 0.5f) * canvas.pixelsPerBlock);
		int frontBottom = Math.round(canvas.baseY - (oy - h * 0.5f) * canvas.pixelsPerBlock);
		// The back face is offset left by 0.34 and up by 0.18 of (oz + d) in pixels. For example,
		// 1 block at 57.6 gives 20 and −10.
		int depthX = Math.round((oz + d) * canvas.pixelsPerBlock * 0.34f);
		int depthY = -Math.round((oz + d) * canvas.pixelsPerBlock * 0.18f);
		int backLeft = frontLeft - depthX;
		int backRight = frontRight - depthX;
		int backTop = frontTop + depthY;
		int backBottom = frontBottom + depthY;
		int edge = HIT_EDGE;
		int back = HIT_BACK;
		int selected = HIT_ACTIVE;
		drawRectOutline(graphics, backLeft, backTop, backRight, backBottom, back, canvas);
		drawRectOutline(graphics, frontLeft, frontTop, frontRight, frontBottom, edge, canvas);
		drawSharpLine(graphics, frontLeft, frontTop, backLeft, backTop, back, canvas);
		drawSharpLine(graphics, frontRight, frontTop, backRight, backTop, back, canvas);
		drawSharpLine(graphics, frontLeft, frontBottom, backLeft, backBottom, back, canvas);
		drawSharpLine(graphics, frontRight, frontBottom, backRight, backBottom, back, canvas);
		// The corner handle lights up while a resize drag is active or when the cursor is within
		// 12 pixels of it.
		boolean highlighted = "boxResize".equals(hitboxDragKind)
				|| inside(mouseX, mouseY, frontRight - 12, frontTop - 12, 24, 24);
		drawHandle(graphics, frontRight, frontTop, highlighted ? selected : edge, canvas);
		drawEyeHeightMarker(graphics, canvas, mouseX, mouseY);
	}

	private void drawEyeHeightMarker(GuiGraphics graphics, HitboxCanvas canvas, int mouseX, int mouseY) {
		int eyeY = Math.round(canvas.baseY - hitboxEyeHeight() * canvas.pixelsPerBlock);
		// The marker lights up while dragging the eye height or when the cursor is within 12
		// pixels of the centre crossing.
		boolean highlighted = "eyeHeight".equals(hitboxDragKind)
				|| inside(mouseX, mouseY, canvas.centerX - 12, eyeY - 12, 24, 24);
		int color = highlighted ? HIT_ACTIVE : EYE_PREVIEW;
		drawSharpLine(graphics, canvas.centerX - 9, eyeY, canvas.centerX + 9, eyeY, color, canvas);
		drawSharpLine(graphics, canvas.centerX, eyeY - 5, canvas.centerX, eyeY + 5, color, canvas);
		drawHandle(graphics, canvas.centerX, eyeY, color, canvas);
	}

	private void drawHitboxPointShape(GuiGraphics graphics, HitboxCanvas canvas, JsonArray points, boolean closed,
			int mouseX, int mouseY) {
		int count = points == null ? 0 : points.size();
		if (count == 0)
			return;
		// Open shapes are drawn in light blue, and closed shapes in the hitbox edge colour.
		int edge = closed ? HIT_EDGE : 0xff7fc8ff;
		int selected = HIT_ACTIVE;
		int pulse = hitboxPulseColor();
		int previousX = 0;
		int previousY = 0;
		for (int i = 0; i < count; i++) {
			// Entries that are not objects are drawn at the origin.
			JsonObject point = points.get(i).isJsonObject() ? points.get(i).getAsJsonObject()
					: hitboxPoint(0.0f, 0.0f);
			int sx = hitboxPointScreenX(canvas, point);
			int sy = hitboxPointScreenY(canvas, point);
			if (i > 0)
				drawSharpLine(graphics, previousX, previousY, sx, sy, edge, canvas);
			previousX = sx;
			previousY = sy;
		}
		// The closing segment is drawn only with three or more points.
		if (closed && count > 2) {
			JsonObject first = points.get(0).isJsonObject() ? points.get(0).getAsJsonObject()
					: hitboxPoint(0.0f, 0.0f);
			drawSharpLine(graphics, previousX, previousY, hitboxPointScreenX(canvas, first),
					hitboxPointScreenY(canvas, first), edge, canvas);
		}
		for (int i = 0; i < count; i++) {
			JsonObject point = points.get(i).isJsonObject() ? points.get(i).getAsJsonObject()
					: hitboxPoint(0.0f, 0.0f);
			int sx = hitboxPointScreenX(canvas, point);
			int sy = hitboxPointScreenY(canvas, point);
			boolean hot = i == hitboxSelectedPoint || inside(mouseX, mouseY, sx - 5, sy - 5, 10, 10);
			// A selected or hovered point wins. Otherwise the dragged point pulses.
			drawHandle(graphics, sx, sy, hot ? selected : i == hitboxDragPoint ? pulse : edge, canvas);
		}
	}

	private int hitboxPulseColor() {
		// Toggles between yellow and white every 180 ms.
		long phase = System.currentTimeMillis() / 180L % 2L;
		return phase == 0L ? HIT_ACTIVE : HIT_WHITE;
	}

	private int hitboxPointScreenX(HitboxCanvas canvas, JsonObject point) {
		float x = hitboxPointCoord(point, "x", 0.0f) + hitboxOffsetX();
		float z = hitboxPointCoord(point, "z", 0.0f) + hitboxOffsetZ();
		// Oblique projection in which each block of z shifts the point 0.34 blocks left.
		return Math.round(canvas.centerX + (x - z * 0.34f) * canvas.pixelsPerBlock);
	}

	private int hitboxPointScreenY(HitboxCanvas canvas, JsonObject point) {
		float z = hitboxPointCoord(point, "z", 0.0f) + hitboxOffsetZ();
		// Each block of z moves the point down by 0.20 of a block from the plane.
		return Math.round(canvas.planeY + z * canvas.pixelsPerBlock * 0.20f);
	}

}
