/*
 * Implements the GeckoLibCompat bridge by delegating to the client model state and cache classes
 * and to the preview and world renderers in this package. Paths that touch NpcGeckoRenderer run
 * only while a mod with id customnpcs is loaded, which is checked through ModList on each call.
 * Without that mod, world rendering reports false and its invalidation and pruning are skipped. No
 * constructor is declared, so the implicit public no-argument one is what GeckoLibCompat
 * instantiates.
 */
package net.pelrevel.dce.core.client.npcmodel;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/**
 * GeckoLib-dependent implementation of the compatibility bridge, loaded reflectively by GeckoLibCompat.
 */
public final class GeckoLibRuntimeBridge implements GeckoLibCompat.RuntimeBridge {
    /**
     * Not cached, so each call asks the mod list again.
     */
    private static boolean legacyWorldAvailable() {
        return ModList.get().isLoaded("customnpcs");
    }

    /**
     * Empty: no setup is done here.
     */
    @Override
    public void bootstrap() {
    }

    @Override
    public void receiveSettings(int entityId, String json) {
        NpcModelClientState.receive(entityId, json);
    }

    /**
     * Stores the asset, then resets the preview renderer and, when the world renderer is in use,
     * invalidates that path in it; reload below does the same after reloading the cache entry.
     */
    @Override
    public void receiveAsset(String path, String source) {
        NpcModelClientCache.receive(path, source);
        NpcGeckoPreviewRenderer.reset();
        if (legacyWorldAvailable()) {
            NpcGeckoRenderer.invalidateAsset(path);
        }
    }

    @Override
    public void receiveAssetUnavailable(String path, int retryAfterMs) {
        NpcModelClientCache.receiveUnavailable(path, retryAfterMs);
    }

    @Override
    public void requestSettings(NpcModelSettings settings) {
        NpcModelClientCache.requestSettings(settings);
    }

    @Override
    public void reload(String path) {
        NpcModelClientCache.reload(path);
        NpcGeckoPreviewRenderer.reset();
        if (legacyWorldAvailable()) {
            NpcGeckoRenderer.invalidateAsset(path);
        }
    }

    @Override
    public void restartPreview() {
        NpcGeckoPreviewRenderer.reset();
    }

    @Override
    public boolean renderPreview(GuiGraphics graphics, NpcModelSettings settings, LivingEntity source,
                                 String textureId, int x, int y, int width, int height,
                                 String clip, float previewYaw) {
        return NpcGeckoPreviewRenderer.tryRender(graphics, settings, source, textureId, x, y, width, height,
                clip, previewYaw);
    }

    /**
     * GeckoLibCompat calls this only with non-null settings, since settings is dereferenced here
     * without a check; the settings' idle clip is passed as the fallback name.
     */
    @Override
    public String resolvePreviewClip(NpcModelSettings settings, String configured) {
        return NpcModelClientCache.resolveAnimationName(settings.animation, configured, settings.clip("idle"));
    }

    @Override
    public List<String> animationNames(NpcModelSettings settings) {
        // Null settings give an empty list here too, matching the compat layer's own guard.
        return settings == null ? List.of() : NpcModelClientCache.animationNames(settings.animation);
    }

    @Override
    public boolean renderWorld(LivingEntity npc, ResourceLocation model, float bodyYaw, float partialTick,
                               PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Short-circuits to false without touching NpcGeckoRenderer when the mod is absent.
        return legacyWorldAvailable()
                && NpcGeckoRenderer.render(npc, model, bodyYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public boolean isWorldRenderActive(LivingEntity npc) {
        return legacyWorldAvailable() && NpcGeckoRenderer.isActive(npc);
    }

    /**
     * Invoked each time GeckoLibCompat.clientTick forwards, letting the cache reinstall its data
     * when it reports a need.
     */
    @Override
    public void clientTick() {
        NpcModelClientCache.reinstallIfNeeded();
    }

    @Override
    public void pruneRuntimeEntities(Level level) {
        if (legacyWorldAvailable()) {
            NpcGeckoRenderer.pruneRuntimeEntities(level);
        }
    }

    /**
     * Teardown covers all three holders of session data; as elsewhere, the world renderer step is
     * skipped when the mod is absent.
     */
    @Override
    public void clearRuntimeState() {
        NpcGeckoPreviewRenderer.reset();
        NpcModelClientCache.clearServerData();
        if (legacyWorldAvailable()) {
            NpcGeckoRenderer.clearRuntimeEntities();
        }
    }

    /**
     * Scene preview calls go straight to the preview renderer and, unlike world rendering, are not
     * gated on the mod list.
     */
    @Override
    public void scenePreviewTime(LivingEntity owner, String clip, String token, double seconds) {
        NpcGeckoPreviewRenderer.sceneTime(owner, clip, token, seconds);
    }

    @Override
    public boolean renderScenePreview(LivingEntity owner, NpcModelSettings settings, ResourceLocation fallbackTexture,
                                      float previewYaw, PoseStack poseStack, MultiBufferSource bufferSource,
                                      int packedLight) {
        return NpcGeckoPreviewRenderer.renderScene(owner, settings, fallbackTexture, previewYaw,
                poseStack, bufferSource, packedLight);
    }

    @Override
    public void releaseScenePreview(LivingEntity owner) {
        NpcGeckoPreviewRenderer.releaseScene(owner);
    }
}
