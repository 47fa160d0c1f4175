/*
 * Plays GeckoLib animations of an actor's model during presentation rendering, and lists the clip
 * names that model offers. Each entry point starts from the actor's NpcModelSettings. It returns
 * an empty list, false or the fallback when there are no settings, when GeckoLib is not in use, or
 * when a runtime or linkage error occurs. render records every entity it drew so that clear can
 * release their preview state later. displaySize and safeScale keep NPC scale values finite and
 * bounded for both render and fittedExtent.
 */
package net.pelrevel.cobblenpc.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CustomNpcIntegration;
import net.pelrevel.dce.core.client.DrmTextureAssetCache;
import net.pelrevel.dce.core.client.npcmodel.GeckoLibCompat;
import net.pelrevel.dce.core.npcmodel.NpcModelAssetStore;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import noppes.npcs.entity.EntityCustomNpc;
import noppes.npcs.entity.EntityNPCInterface;

final class BattlePresentationGeckoMotion {
	/**
	 * Weak keys let entities that are no longer referenced elsewhere drop out even without clear.
	 */
	private static final Set<LivingEntity> OWNERS = Collections.newSetFromMap(new WeakHashMap<>());
	/**
	 * Limits the failure log in render to a single warning.
	 */
	private static boolean warned;

	static List<String> clips(Entity entity) {
		if (!(entity instanceof LivingEntity living)) return List.of();
		try {
			NpcModelSettings settings = BattlePresentationActorModel.settings(living);
			if (settings == null || !settings.usesGeckoLib()) return List.of();
			List<String> names = GeckoLibCompat.animationNames(settings);
			// A non-empty list from GeckoLib, or a server-hosted animation path, is returned as
			// is; only client resources are read directly below.
			if (!names.isEmpty() || NpcModelAssetStore.isServerPath(settings.animation)) return names;
			ResourceLocation id = ResourceLocation.tryParse(settings.animation);
			Optional<Resource> resource = id == null ? Optional.empty() : Minecraft.getInstance().getResourceManager().getResource(id);
			if (resource.isEmpty()) return List.of();
			try (InputStream input = resource.get().open()) {
				// Reads one byte past the 1,048,576-byte limit, so a larger file is detected and
				// rejected instead of being parsed truncated.
				byte[] bytes = input.readNBytes((1 << 20) + 1);
				if (bytes.length > 1 << 20) return List.of();
				JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
				JsonObject animations = root.getAsJsonObject("animations");
				return animations == null ? List.of() : animations.keySet().stream().sorted().limit(512).toList();
			}
		} catch (IOException | RuntimeException | LinkageError ignored) { return List.of(); }
	}

	static boolean render(GuiGraphics context, LivingEntity living, BattlePresentationData.GeckoAnimation motion, float tick, float yaw) {
		try {
			NpcModelSettings settings = BattlePresentationActorModel.settings(living);
			if (settings == null || !settings.usesGeckoLib() || !GeckoLibCompat.isAvailable()) return false;
			GeckoLibCompat.requestSettings(settings);
			List<String> names = GeckoLibCompat.animationNames(settings);
			// A clip plays only once it is enabled, named and started, and when the model lists it
			// or no names are known yet.
			boolean playing = motion.enabled() && !motion.clip().isBlank() && tick >= motion.startTick()
				&& (names.isEmpty() || names.contains(motion.clip()));
			String clip = playing ? motion.clip() : GeckoLibCompat.resolvePreviewClip(settings, settings.clip("idle"));
			// Playing time counts from startTick, scaled by speed: tick 25, startTick 10 and speed
			// 2 give 30. The idle clip uses the raw tick.
			float animationTick = playing ? (tick - motion.startTick()) * motion.speed() : tick;
			GeckoLibCompat.scenePreviewTime(living, clip, playing ? motion.toString() : "idle:" + clip, animationTick);
			EntityRenderer renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(living);
			ResourceLocation texture = renderer.getTextureLocation(living);
			// For a CustomNpc with skin type 0, the NPC's own skin texture replaces the
			// renderer's, which remains the fallback.
			if (CustomNpcIntegration.isLoaded() && living instanceof EntityCustomNpc npc && npc.display.skinType == 0)
				texture = DrmTextureAssetCache.textureOrFallback(npc.display.getSkinTexture(), texture);
			context.pose().pushPose();
			boolean rendered;
			try {
				if (CustomNpcIntegration.isLoaded() && living instanceof EntityNPCInterface npc) {
					// A display size of 5 maps to scale 1, so size 10 doubles each axis before
					// safeScale bounds it.
					float base = displaySize(npc) / 5F;
					context.pose().scale(safeScale(npc.scaleX * base), safeScale(npc.scaleY * base), safeScale(npc.scaleZ * base));
				} else { float scale = safeScale(living.getScale()); context.pose().scale(scale, scale, scale); }
				rendered = GeckoLibCompat.renderScenePreview(living, settings, texture, yaw, context.pose(), BattlePresentationTint.wrap(context.bufferSource()), 0xF000F0);
				context.flush();
			} finally { context.pose().popPose(); }
			// Only entities that actually rendered are tracked for clear.
			if (rendered) OWNERS.add(living);
			return rendered;
		} catch (RuntimeException | LinkageError failure) {
			if (!warned) { warned = true; CobbleNpcMod.LOGGER.warn("DRM GeckoLib presentation animation unavailable", failure); }
			return false;
		}
	}

	static float fittedExtent(LivingEntity living, float fallback) {
		try {
			NpcModelSettings settings = BattlePresentationActorModel.settings(living);
			if (settings == null || !settings.usesGeckoLib()) return fallback;
			if (CustomNpcIntegration.isLoaded() && living instanceof EntityNPCInterface npc) {
				float base = displaySize(npc) / 5F;
				// The largest axis sets the extent: display size 10, scaleY 1 and assetScale 1
				// give 1.9·1·2 = 3.8.
				float extent = 1.9F * (float) settings.assetScale * Math.max(safeScale(npc.scaleY * base),
					Math.max(safeScale(npc.scaleX * base), safeScale(npc.scaleZ * base)));
				return Float.isFinite(extent) ? Math.max(.01F, extent) : fallback;
			}
			// A non-NPC actor never reports less than fallback.
			return Math.max(fallback, 1.9F * (float) settings.assetScale * safeScale(living.getScale()));
		} catch (RuntimeException | LinkageError e) { return fallback; }
	}

	static float displaySize(EntityNPCInterface npc) {
		try {
			Object value = npc.display.getClass().getMethod("getSize").invoke(npc.display);
			// Falls back to 5 when the method is missing or fails, or returns a non-number or
			// non-finite value; results below 1 are raised to 1.
			return !(value instanceof Number number) || !Float.isFinite(number.floatValue())
				? 5F : Math.max(1F, number.floatValue());
		} catch (ReflectiveOperationException | RuntimeException e) {
			return 5F;
		}
	}

	private static float safeScale(float value) {
		// NaN and infinities become 1; other values are clamped to [0.01, 32].
		return Float.isFinite(value) ? Math.max(.01F, Math.min(32F, value)) : 1F;
	}

	static void clear() {
		// Iterates over a copy and ignores each release failure so the remaining owners are still
		// released; the set is emptied afterwards.
		for (LivingEntity owner : new ArrayList<>(OWNERS)) try { GeckoLibCompat.releaseScenePreview(owner); } catch (RuntimeException | LinkageError ignored) {}
		OWNERS.clear();
	}
	private BattlePresentationGeckoMotion() {}
}
