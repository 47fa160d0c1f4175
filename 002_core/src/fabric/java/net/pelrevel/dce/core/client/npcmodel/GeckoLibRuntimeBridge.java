/*
 * Implements GeckoLibCompat.RuntimeBridge by forwarding each call to NpcModelClientState,
 * NpcModelClientCache, NpcGeckoPreviewRenderer or NpcGeckoRenderer. Every call that reaches
 * NpcGeckoRenderer is gated on FabricLoader reporting "customnpcs" as loaded. When that mod is
 * absent, world rendering reports false and per-asset invalidation is skipped. Asset arrivals and
 * reloads update the cache first and then reset the preview, so the next preview is built from the
 * new data.
 */
package net.pelrevel.dce.core.client.npcmodel;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;

@Environment(EnvType.CLIENT)
public final class GeckoLibRuntimeBridge implements GeckoLibCompat.RuntimeBridge {
    /**
     * Queried on every call rather than cached, and used as the guard before each NpcGeckoRenderer
     * call.
     */
    private static boolean legacyWorldAvailable() {
        return FabricLoader.getInstance().isModLoaded("customnpcs");
    }

    @Override public void bootstrap() {}
    @Override public void receiveSettings(int entityId, String payload) { NpcModelClientState.receive(entityId, payload); }
    /**
     * Order matters: the cache must hold the new payload before the preview reset and the
     * world-renderer invalidation for this id cause a rebuild.
     */
    @Override public void receiveAsset(String id, String payload) {
        NpcModelClientCache.receive(id, payload);
        NpcGeckoPreviewRenderer.reset();
        if (legacyWorldAvailable()) NpcGeckoRenderer.invalidateAsset(id);
    }
    @Override public void requestSettings(NpcModelSettings settings) { NpcModelClientCache.requestSettings(settings); }
    /**
     * Follows the same order as receiveAsset, but the reload of the cached entry replaces storing
     * a payload.
     */
    @Override public void reload(String id) {
        NpcModelClientCache.reload(id);
        NpcGeckoPreviewRenderer.reset();
        if (legacyWorldAvailable()) NpcGeckoRenderer.invalidateAsset(id);
    }
    @Override public void restartPreview() { NpcGeckoPreviewRenderer.reset(); }
    @Override public boolean renderPreview(net.minecraft.class_332 context, NpcModelSettings settings,
            net.minecraft.class_1309 rig, String locatorTexture, int x, int y, int width, int height,
            String requestedClip, float yaw) {
        return NpcGeckoPreviewRenderer.tryRender(context, settings, rig, locatorTexture,
                x, y, width, height, requestedClip, yaw);
    }
    @Override public String resolvePreviewClip(NpcModelSettings settings, String preferredClip) {
        // The clip name is resolved against settings.animation, with settings.clip("idle") as the
        // fallback passed to the cache.
        return NpcModelClientCache.resolveAnimationName(settings.animation, preferredClip, settings.clip("idle"));
    }
    @Override public void scenePreviewTime(net.minecraft.class_1309 entity, String provider, String clip, double tick) {
        NpcGeckoPreviewRenderer.sceneTime(entity, provider, clip, tick);
    }
    @Override public boolean renderScenePreview(net.minecraft.class_1309 entity, NpcModelSettings settings,
            net.minecraft.class_2960 texture, float yaw, net.minecraft.class_4587 pose,
            net.minecraft.class_4597 buffers, int packedLight) {
        return NpcGeckoPreviewRenderer.renderScene(entity, settings, texture, yaw, pose, buffers, packedLight);
    }
    @Override public void releaseScenePreview(net.minecraft.class_1309 rig) { NpcGeckoPreviewRenderer.releaseScene(rig); }
    @Override public java.util.List<String> animationNames(NpcModelSettings settings) {
        // Null settings yields an empty immutable list without touching the cache.
        return settings == null ? java.util.List.of() : NpcModelClientCache.animationNames(settings.animation);
    }

    @Override public boolean renderWorld(net.minecraft.class_1309 entity, net.minecraft.class_2960 texture, float yaw, float partialTick, net.minecraft.class_4587 pose, net.minecraft.class_4597 buffers, int light) {
        // Short-circuits to false without calling the renderer when the mod is not loaded, so the
        // caller can fall back to its own rendering.
        return legacyWorldAvailable() && NpcGeckoRenderer.render(entity, texture, yaw, partialTick, pose, buffers, light);
    }

    @Override public boolean isWorldRenderActive(net.minecraft.class_1309 entity) {
        return legacyWorldAvailable() && NpcGeckoRenderer.isActive(entity);
    }

    /**
     * Runs once per client tick so the cache can reinstall whatever it reports as needing it.
     */
    @Override public void clientTick() { NpcModelClientCache.reinstallIfNeeded(); }

    @Override
    public void clearRuntimeState() {
        NpcGeckoPreviewRenderer.reset();
        NpcModelClientCache.clearServerData();
        if (legacyWorldAvailable()) NpcGeckoRenderer.clearRuntimeEntities();
    }
}
