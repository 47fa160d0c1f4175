/*
 * Renders the phone items, the phone docked on a Cobblebike, and the bike's cradle bracket,
 * building each phone from a per-theme JSON cube model. Callers wrap each item render in
 * begin/end, which push and pop the holding entity on a per-thread stack, and render reads the top
 * entry to choose the lid angle and hand. The angle comes from per-entity Motion timestamps: tick
 * refreshes them each client tick and plays the lid sound when the local player's lid state
 * changes. renderDevice draws the opaque cubes first, then redraws the screen cube with an
 * emissive LCD pass through PhoneLcdRenderer.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.bike.CobblebikeEntity;
import net.pelrevel.cobblenpc.bike.CobblebikePhonePose;
import net.pelrevel.cobblenpc.bike.CobblebikeStyle;
import net.pelrevel.cobblenpc.phone.PhoneItems;
import net.pelrevel.cobblenpc.phone.PhonePose;
import net.pelrevel.cobblenpc.phone.PhoneProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

public final class PhoneItemRenderer {
	/**
	 * Four bracket boxes in model pixel units: a base plate, two side rails and a block that sits
	 * under the base.
	 */
	private static final ModelPart.Cube[] CRADLE = {
		cradle(-5.8F, -1.5F, 0.5F, 11.6F, 1.5F, 10.0F),
		cradle(-6.5F, -0.7F, 3.0F, 1.4F, 1.7F, 6.5F),
		cradle(5.1F, -0.7F, 3.0F, 1.4F, 1.7F, 6.5F),
		cradle(-2.0F, -4.0F, 3.5F, 4.0F, 2.5F, 4.0F)
	};

	/**
	 * Every face of the box is visible, texture offsets are zero and the texture size is 64x64, so
	 * only the position and size vary between pieces.
	 */
	private static ModelPart.Cube cradle(float x, float y, float z, float sx, float sy, float sz) {
		return new ModelPart.Cube(0, 0, x, y, z, sx, sy, sz, 0, 0, 0, false, 64, 64, EnumSet.allOf(Direction.class));
	}

	/**
	 * Per-entity equip state: which main-hand stack is held, the one before it, when the current
	 * one was taken up, when the swap happened, and the lid angle the old stack had reached at
	 * that moment.
	 */
	private static final class Motion {
		ItemStack held = ItemStack.EMPTY;
		ItemStack previous = ItemStack.EMPTY;
		long began;
		long swapped;
		double previousAngle;
	}

	/**
	 * main is true only when the stack is the entity's main-hand stack and it is drawn in a hand
	 * context.
	 */
	private record Owner(LivingEntity entity, boolean main) {}
	/**
	 * A stack rather than a single slot, so a nested begin/end pair cannot lose the outer owner.
	 */
	private static final ThreadLocal<Deque<Owner>> OWNERS = ThreadLocal.withInitial(ArrayDeque::new);
	/**
	 * Weak keys, so an entity that is no longer referenced elsewhere can drop out without an
	 * explicit remove.
	 */
	private static final Map<LivingEntity, Motion> MOTION = new WeakHashMap<>();
	/**
	 * Parsed models cached by theme; entries are only removed by clear.
	 */
	private static final Map<String, JsonObject> MODELS = new HashMap<>();
	/**
	 * Last lid state seen by tick, used to detect when it changes.
	 */
	private static boolean localLidOpen;

	/**
	 * Must be paired with end after the render; stacks are compared by reference, so a copy of the
	 * main-hand item counts as not main.
	 */
	public static void begin(LivingEntity entity, ItemStack stack, ItemDisplayContext mode) {
		OWNERS.get().push(new Owner(entity, entity != null && stack == entity.getMainHandItem()
			&& (mode == ItemDisplayContext.FIRST_PERSON_LEFT_HAND || mode == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
			|| mode == ItemDisplayContext.THIRD_PERSON_LEFT_HAND || mode == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)));
	}

	/**
	 * An end with no matching begin is ignored instead of throwing on an empty deque.
	 */
	public static void end() {
		Deque<Owner> owners = OWNERS.get();
		if (!owners.isEmpty()) owners.pop();
	}

	/**
	 * Resets all cached state; the next tick treats the lid as closed.
	 */
	public static void clear() {
		MOTION.clear();
		MODELS.clear();
		OWNERS.remove();
		localLidOpen = false;
	}

	/**
	 * A swap is detected by reference, so the same stack object with a changed count is not a
	 * swap.
	 */
	private static Motion motion(LivingEntity entity) {
		Motion m = MOTION.computeIfAbsent(entity, k -> new Motion());
		ItemStack held = entity.getMainHandItem();
		if (m.held != held) {
			long now = System.nanoTime();
			// Freezes the equip angle the old phone had reached so stow can animate from there; a
			// non-phone starts its stow at 0.
			m.previousAngle = PhoneItems.isPhone(m.held) ? PhonePose.equip((now - m.began) / 1e9) : 0;
			m.previous = m.held;
			m.held = held;
			m.swapped = now;
			m.began = now;
		}
		return m;
	}

	/**
	 * Refreshes Motion for every loaded player so swaps are timed even when nobody renders them.
	 */
	static void tick(Minecraft minecraft) {
		if (minecraft.level == null) return;
		for (AbstractClientPlayer player : minecraft.level.players()) motion(player);
		if (minecraft.player == null) return;
		Motion held = motion(minecraft.player);
		// Elapsed nanoseconds become seconds, e.g. 250,000,000 ns gives 0.25 s passed to equip.
		// The sound plays on both opening and closing.
		boolean lidOpen = PhoneItems.isPhone(held.held) && PhonePose.equip((System.nanoTime() - held.began) / 1e9) != 0;
		if (lidOpen != localLidOpen) {
			localLidOpen = lidOpen;
			PhoneClient.playSound("lid");
		}
	}

	/**
	 * One shared renderer instance is given to every phone item.
	 */
	public static void register(IEventBus bus) {
		bus.addListener((RegisterClientExtensionsEvent event) -> {
			Minecraft c = Minecraft.getInstance();
			BlockEntityWithoutLevelRenderer renderer = new BlockEntityWithoutLevelRenderer(
				c.getBlockEntityRenderDispatcher(), c.getEntityModels()) {
				@Override
				public void renderByItem(ItemStack stack, ItemDisplayContext mode, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
					PhoneItemRenderer.render(stack, mode, pose, buffers, light, overlay);
				}
			};
			event.registerItem(new IClientItemExtensions() {
				@Override
				public BlockEntityWithoutLevelRenderer getCustomRenderer() {
					return renderer;
				}
			}, PhoneItems.all().toArray(Item[]::new));
		});
	}

	/**
	 * A missing or unreadable model becomes an IllegalStateException.
	 */
	private static JsonObject model(String theme) {
		return MODELS.computeIfAbsent(theme, key -> {
			try (InputStream input = PhoneItemRenderer.class.getResourceAsStream("/assets/cobble_npc/phone_models/" + key + ".json")) {
				if (input == null) throw new IOException("Missing phone model");
				return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * GUI icons always show the lid at -45 degrees, whoever owns the stack.
	 */
	private static double angle(ItemStack stack, ItemDisplayContext mode) {
		if (mode == ItemDisplayContext.GUI) return -45;
		Owner owner = OWNERS.get().peek();
		// Off-hand phones and renders without an owner stay closed.
		if (owner == null || owner.entity == null || stack == owner.entity.getOffhandItem()) return 0;
		boolean hand = mode == ItemDisplayContext.FIRST_PERSON_LEFT_HAND || mode == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
			|| mode == ItemDisplayContext.THIRD_PERSON_LEFT_HAND || mode == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
		if (!hand) return 0;
		Motion m = motion(owner.entity);
		// The main-hand phone follows the equip curve from the moment it was taken up.
		if (owner.main) return PhonePose.equip((System.nanoTime() - m.began) / 1e9);
		// A stack that was just swapped away plays the stow curve from its frozen angle; any other
		// stack is closed.
		return stack == m.previous ? PhonePose.stow((System.nanoTime() - m.swapped) / 1e9, m.previousAngle) : 0;
	}

	/**
	 * Converts model pixels to block units, e.g. [8, 4, 16] becomes [0.5, 0.25, 1.0].
	 */
	private static float[] xyz(JsonObject o, String key) {
		JsonArray a = o.getAsJsonArray(key);
		return new float[]{a.get(0).getAsFloat() / 16, a.get(1).getAsFloat() / 16, a.get(2).getAsFloat() / 16};
	}

	/**
	 * Item entry point called from the renderer registered in register.
	 */
	private static void render(ItemStack stack, ItemDisplayContext mode, PoseStack matrices,
							   MultiBufferSource buffers, int light, int overlay) {
		Owner rendering = OWNERS.get().peek();
		// A player riding a Cobblebike shows the phone in the bike mount, so hand renders are
		// skipped.
		if (rendering != null && rendering.entity instanceof Player
			&& rendering.entity.getVehicle() instanceof CobblebikeEntity
			&& (mode == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
				|| mode == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
				|| mode == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
				|| mode == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)) return;
		String theme = PhoneItems.theme(stack);
		if (theme.isEmpty()) return;
		float angle = (float) angle(stack, mode);
		matrices.pushPose();
		// Moves to the centre of the item's unit cube, then shifts down 2 pixels and back 5.5
		// pixels (0.34375 × 16).
		matrices.translate(0.5, 0.5, 0.5);
		matrices.translate(0, -0.125, -0.34375);
		Owner owner = OWNERS.get().peek();
		if (owner != null) PhoneHandRenderer.render(owner.entity, mode, matrices, buffers, light);
		renderDevice(theme, angle, null, matrices, buffers, light, overlay);
		matrices.popPose();
	}

	/**
	 * Draws nothing unless a phone is mounted; the pose follows the bike style and the steering
	 * value.
	 */
	public static void renderCradle(CobblebikeEntity bike, float steering, PoseStack matrices,
									MultiBufferSource buffers, int light) {
		if (bike.mountedPhone().isEmpty()) return;
		CobblebikePhonePose.Frame pose = CobblebikePhonePose.docked(bike.style(), steering);
		CobblebikeStyle.Point mount = pose.phone();
		matrices.pushPose();
		// popPose runs in finally so a failing draw cannot leave the pose stack unbalanced.
		try {
			matrices.translate(mount.x(), mount.y(), mount.z());
			matrices.mulPose(Axis.YP.rotationDegrees(pose.yaw()));
			float scale = pose.scale();
			matrices.scale(scale, scale, scale);
			int overlay = OverlayTexture.NO_OVERLAY;
			VertexConsumer bracket = buffers.getBuffer(RenderType.entityCutoutNoCull(
				ResourceLocation.withDefaultNamespace("textures/block/iron_block.png")));
			// Each piece is drawn with the iron block texture, tinted by the fixed ARGB colour.
			for (ModelPart.Cube piece : CRADLE) piece.compile(matrices.last(), bracket, light, overlay, 0xff48433e);
		} finally {
			matrices.popPose();
		}
	}

	/**
	 * The lid angle comes from the bike pose, and the mounted readout replaces the LCD pattern.
	 */
	public static void renderBikePhone(CobblebikeEntity bike, ItemStack stack, CobblebikePhonePose.Frame pose,
									   PoseStack matrices, MultiBufferSource buffers, int light) {
		String theme = PhoneItems.theme(stack);
		if (theme.isEmpty()) return;
		matrices.pushPose();
		try {
			CobblebikeStyle.Point origin = pose.phone();
			matrices.translate(origin.x(), origin.y(), origin.z());
			matrices.mulPose(Axis.YP.rotationDegrees(pose.yaw()));
			matrices.scale(pose.scale(), pose.scale(), pose.scale());
			renderDevice(theme, pose.lid(), MountedPhoneClient.readout(bike), matrices, buffers, light, OverlayTexture.NO_OVERLAY);
		} finally {
			matrices.popPose();
		}
	}

	/**
	 * readout is null for held items, so their screen shows the glow pattern instead of text.
	 */
	private static void renderDevice(String theme, float angle, String readout, PoseStack matrices,
									 MultiBufferSource buffers, int light, int overlay) {
		JsonObject data = model(theme);
		ResourceLocation texture = CobbleNpcMod.id("textures/item/cobblephone_" + theme + ".png");
		VertexConsumer opaque = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
		for (JsonElement e : data.getAsJsonArray("cubes")) {
			JsonObject cube = e.getAsJsonObject();
			matrices.pushPose();
			transform(matrices, cube, angle);
			cube(opaque, matrices, light, overlay, cube);
			matrices.popPose();
		}
		JsonObject screen = PhoneProfile.object(data, "screen");
		// The emissive pass runs only while the lid angle gives a positive glow and the model
		// defines a screen.
		if (PhonePose.screenGlow(angle) > 0 && !screen.isEmpty()) {
			VertexConsumer emissive = buffers.getBuffer(RenderType.entityTranslucentEmissive(
				CobbleNpcMod.id("textures/item/phone_lcd_" + theme + ".png")));
			for (JsonElement e : data.getAsJsonArray("cubes")) {
				JsonObject cube = e.getAsJsonObject();
				// Only the cube whose name matches the screen's cube entry gets the LCD, drawn
				// with the same transform so it moves with the lid.
				if (!PhoneProfile.text(cube, "name").equals(PhoneProfile.text(screen, "cube"))) continue;
				matrices.pushPose();
				transform(matrices, cube, angle);
				PhoneLcdRenderer.render(emissive, matrices, cube, screen, angle, overlay, readout, buffers);
				matrices.popPose();
			}
		}
	}

	/**
	 * Lid cubes hinge about the X axis at a pivot 2 pixels (0.125) up.
	 */
	private static void transform(PoseStack matrices, JsonObject cube, float angle) {
		if ("lid".equals(PhoneProfile.text(cube, "group"))) {
			matrices.translate(0, 0.125F, 0);
			matrices.mulPose(Axis.XP.rotationDegrees(angle));
			matrices.translate(0, -0.125F, 0);
		}
		// Per-cube rotation about its origin: the pivot is moved to the origin, rotated by the Z,
		// Y and X angles, then moved back.
		if (cube.has("rotation")) {
			float[] origin = xyz(cube, "origin");
			JsonArray r = cube.getAsJsonArray("rotation");
			matrices.translate(origin[0], origin[1], origin[2]);
			matrices.mulPose(Axis.ZP.rotationDegrees(r.get(2).getAsFloat()));
			matrices.mulPose(Axis.YP.rotationDegrees(r.get(1).getAsFloat()));
			matrices.mulPose(Axis.XP.rotationDegrees(r.get(0).getAsFloat()));
			matrices.translate(-origin[0], -origin[1], -origin[2]);
		}
	}

	/**
	 * Emits the six faces of the box from the model's from/to corners, each with four corners and
	 * a fixed outward normal.
	 */
	private static void cube(VertexConsumer v, PoseStack matrices, int light, int overlay, JsonObject cube) {
		float[] a = xyz(cube, "from"), b = xyz(cube, "to");
		float x = a[0], y = a[1], z = a[2], X = b[0], Y = b[1], Z = b[2];
		JsonObject faces = cube.getAsJsonObject("faces");
		face(v, matrices, light, overlay, faces, "up", new float[][]{{x, Y, z}, {x, Y, Z}, {X, Y, Z}, {X, Y, z}}, 0, 1, 0);
		face(v, matrices, light, overlay, faces, "down", new float[][]{{x, y, Z}, {x, y, z}, {X, y, z}, {X, y, Z}}, 0, -1, 0);
		face(v, matrices, light, overlay, faces, "north", new float[][]{{X, Y, z}, {X, y, z}, {x, y, z}, {x, Y, z}}, 0, 0, -1);
		face(v, matrices, light, overlay, faces, "south", new float[][]{{x, Y, Z}, {x, y, Z}, {X, y, Z}, {X, Y, Z}}, 0, 0, 1);
		face(v, matrices, light, overlay, faces, "west", new float[][]{{x, Y, z}, {x, y, z}, {x, y, Z}, {x, Y, Z}}, -1, 0, 0);
		face(v, matrices, light, overlay, faces, "east", new float[][]{{X, Y, Z}, {X, y, Z}, {X, y, z}, {X, Y, z}}, 1, 0, 0);
	}

	private static void face(VertexConsumer v, PoseStack m, int light, int overlay, JsonObject faces,
							  String side, float[][] points, float nx, float ny, float nz) {
		JsonObject f = PhoneProfile.object(faces, side);
		// Faces without uv, or with a missing or null texture, are left undrawn.
		if (!f.has("uv") || !f.has("texture") || f.get("texture").isJsonNull()) return;
		JsonArray uv = f.getAsJsonArray("uv");
		// UVs are in pixels of a 64x64 texture, e.g. [0, 0, 16, 8] gives u 0 to 0.25 and v 0 to
		// 0.125.
		float u = uv.get(0).getAsFloat() / 64, w = uv.get(2).getAsFloat() / 64;
		float t = uv.get(1).getAsFloat() / 64, b = uv.get(3).getAsFloat() / 64;
		float[][] coords = {{u, t}, {u, b}, {w, b}, {w, t}};
		PoseStack.Pose entry = m.last();
		for (int i = 0; i < 4; i++) v.addVertex(entry.pose(), points[i][0], points[i][1], points[i][2]).setColor(255, 255, 255, 255).setUv(coords[i][0], coords[i][1]).setOverlay(overlay).setLight(light).setNormal(entry, nx, ny, nz);
	}

	private PhoneItemRenderer() {}
}
