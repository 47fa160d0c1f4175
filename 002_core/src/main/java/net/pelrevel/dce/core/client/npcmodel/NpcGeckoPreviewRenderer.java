package net.pelrevel.dce.core.client.npcmodel;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.client.DrmTextureAssetCache;
import net.pelrevel.dce.core.npcmodel.NpcAnimationBinding;
import net.pelrevel.dce.core.npcmodel.NpcModelRenderReadiness;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1531;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_898;

import noppes.npcs.entity.EntityCustomNpc;

import org.joml.Quaternionf;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

@Environment(EnvType.CLIENT)
public final class NpcGeckoPreviewRenderer {
    private static final class_2960 DEFAULT_MODEL = class_2960.method_60655("cobble_npc_core", "geo/default_zombie.geo.json");
    private static final class_2960 DEFAULT_ANIMATION = class_2960.method_60655("cobble_npc_core", "animations/default_zombie.animation.json");
    private static final class_2960 DEFAULT_TEXTURE = class_2960.method_60655("cobble_npc_core", "textures/entity/default_zombie.png");

    private static PreviewRenderer renderer;
    private static PreviewEntity entity;
    private static class_1937 activeLevel;
    private static String activeSignature = "";
    private static String lastLoggedFailure = "";
    /**
     * Weak keys let a scene drop out once its owner is no longer referenced elsewhere, and
     * releaseScene removes it at once.
     */
    private static final Map<class_1309, ScenePreview> SCENES = new WeakHashMap<>();

    private NpcGeckoPreviewRenderer() {
    }

    public static boolean tryRender(
            class_332 graphics,
            NpcModelSettings settings,
            class_1309 source,
            String fallbackTexture,
            int x,
            int y,
            int width,
            int height,
            String clipOverride,
            float yawDegrees) {
        if (graphics == null || settings == null) {
            return false;
        }
        if (!settings.usesGeckoLib()) {
            return false;
        }
        try {
            NpcModelRenderReadiness readiness = NpcModelClientCache.renderReadiness(settings);
            if (readiness != NpcModelRenderReadiness.READY) {
                // While assets are still loading the caller is told the preview was handled, so it
                // does not draw its fallback meanwhile. Any other non-ready state returns false.
                return readiness == NpcModelRenderReadiness.LOADING;
            }
            String clip = NpcModelClientCache.resolveAnimationName(settings.animation, clipOverride, settings.clip("idle"));
            boolean loop = previewLoops(settings, clip);
            PreviewEntity preview = entity(settings, clip, loop);
            if (preview == null) {
                return false;
            }
            preview.bind(settings, texture(source, fallbackTexture), clip, loop);
            preview.advanceAnimationClock();
            class_4587 matrices = graphics.method_51448();
            matrices.method_22903();
            try {
                // Scale follows the smaller side with a floor of 18. A 120x90 box gives 90 / 3.15
                // ≈ 28.6, and a 40x40 box gives 12.7, which is raised to 18.
                float scale = Math.max(18.0f, Math.min(width, height) / 3.15f);
                double previewHeight = settings.assetScale;
                double centerX = x + width / 2.0;
                // The origin is moved below the box centre by assetScale × scale pixels, e.g. 2.0
                // × 28.6 ≈ 57 px, and after the flip the model's positive Y extends upward from
                // there.
                double centerY = y + height / 2.0 + previewHeight * scale;
                matrices.method_22904(centerX, centerY, 220.0);
                // Together the two half turns flip X and Y and leave depth unchanged, turning
                // model-space up into screen up, since GUI Y grows downward.
                matrices.method_22907(new Quaternionf().rotateX((float) Math.toRadians(180.0)));
                matrices.method_22907(new Quaternionf().rotateY((float) Math.toRadians(180.0)));
                matrices.method_22905(scale, scale, scale);
                class_4597.class_4598 buffers = renderBufferSource();
                try {
                    // The renderer is shared by every preview, so the scale is set again on each
                    // call.
                    renderer().withScale((float) settings.assetScale);
                    renderer().renderPreview(preview, yawDegrees, framePartialTick(), matrices, buffers, 0xF000F0);
                } finally {
                    // Flushing in finally draws whatever was buffered, even by a render that
                    // threw, before later GUI drawing.
                    endBatch(buffers);
                }
                // Clearing this lets the same error be logged again if it returns after a
                // successful frame.
                lastLoggedFailure = "";
                return true;
            } finally {
                matrices.method_22909();
            }
        } catch (Throwable throwable) {
            // A repeated failure is logged only once, and the caller always gets false so it can
            // use its fallback.
            String failure = throwable.getClass().getName() + ": " + throwable.getMessage();
            if (!failure.equals(lastLoggedFailure)) {
                lastLoggedFailure = failure;
                DochiGameEditorMod.log("NPC Basic GeckoLib preview failed: " + failure);
            }
            return false;
        }
    }

    /**
     * The shared renderer is kept; only the preview entity, its signature and the scenes are
     * dropped.
     */
    public static void reset() {
        entity = null;
        activeSignature = "";
        SCENES.clear();
    }

    /** Sets the clip and tick of an owner's scene actor; a new token or an earlier tick restarts the actor. */
    public static void sceneTime(class_1309 owner, String clip, String token, double tick) {
        if (owner == null) {
            return;
        }
        ScenePreview scene = SCENES.computeIfAbsent(owner, ignored -> new ScenePreview());
        String nextToken = token == null ? "" : token;
        // NaN, infinite and negative ticks all become 0.
        double nextTick = Double.isFinite(tick) ? Math.max(0.0, tick) : 0.0;
        // A new token or a tick that went backwards means a restart, so the actor is rebuilt and
        // its animation begins again. A clip change is caught later by the signature in
        // renderScene.
        if (!nextToken.equals(scene.token) || nextTick < scene.tick) {
            scene.clearActor();
        }
        scene.token = nextToken;
        scene.clip = clip == null ? "" : clip;
        scene.tick = nextTick;
    }

    public static void releaseScene(class_1309 owner) {
        if (owner != null) {
            SCENES.remove(owner);
        }
    }

    /** Renders one sampled GeckoLib editor actor without starting a new animation clock. */
    public static boolean renderScene(class_1309 owner, NpcModelSettings settings, class_2960 texture,
                                      float yaw, class_4587 matrices, class_4597 queue, int light) {
        if (owner == null || settings == null || !settings.usesGeckoLib()
                || NpcModelClientCache.renderReadiness(settings) != NpcModelRenderReadiness.READY) {
            return false;
        }
        ScenePreview scene = SCENES.computeIfAbsent(owner, ignored -> new ScenePreview());
        // Loop is left out because scene actors always play their clip once and hold.
        String signature = settings.model + "|" + settings.animation + "|" + scene.clip;
        if (!signature.equals(scene.signature)) {
            scene.clearActor();
        }
        if (scene.actor == null) {
            scene.signature = signature;
            // Each scene gets its own actor and renderer, separate from the shared preview ones,
            // primed with one animation pass at seek time 0 before its first render.
            scene.actor = new PreviewEntity(owner.method_37908());
            scene.renderer = createRenderer();
            // This is set before the first bind so that a blank scene clip stays blank and stops
            // the controller, instead of falling back to the idle clip as the free-running preview
            // does.
            scene.actor.externalTick = 0.0;
            scene.actor.bind(settings, texture, scene.clip, false);
            scene.renderer.prime(scene.actor);
        }
        scene.actor.bind(settings, texture, scene.clip, false);
        scene.actor.externalTick = scene.tick;
        scene.actor.field_6012 = (int) Math.floor(scene.tick);
        scene.actor.field_6283 = yaw;
        scene.actor.field_6220 = yaw;
        scene.actor.field_6241 = yaw;
        scene.actor.field_6259 = yaw;
        scene.actor.method_36456(yaw);
        scene.actor.field_5982 = yaw;
        scene.renderer.withScale((float) settings.assetScale);
        // NaN compares unequal to every frame time, so GeckoLib never treats this render as a
        // repeat of its last update, even when the scene tick has not moved since the previous
        // frame.
        scene.actor.getAnimatableInstanceCache()
                .getManagerForId(scene.renderer.getInstanceId(scene.actor))
                .updatedAt(Double.NaN);
        // There is no endBatch here because drawing goes into the caller's queue.
        scene.renderer.renderPreview(scene.actor, yaw, framePartialTick(), matrices, queue, light);
        return true;
    }

    @Environment(EnvType.CLIENT)
    private static final class ScenePreview {
        private String token = "";
        private String clip = "";
        private String signature = "";
        private double tick;
        private PreviewEntity actor;
        private PreviewRenderer renderer;

        private void clearActor() {
            actor = null;
            renderer = null;
            signature = "";
        }
    }

    /**
     * The exception raised here is caught by tryRender, which logs it and returns false.
     */
    private static class_4597.class_4598 renderBufferSource() {
        class_310 client = class_310.method_1551();
        if (client == null || client.method_22940() == null) {
            throw new IllegalStateException("render buffers unavailable");
        }
        return client.method_22940().method_23000();
    }

    private static void endBatch(class_4597.class_4598 buffers) {
        if (buffers != null) {
            buffers.method_22993();
        }
    }

    /**
     * This returns null when there is no client world, and tryRender then returns false.
     */
    private static PreviewEntity entity(NpcModelSettings settings, String clip, boolean loop) {
        class_310 client = class_310.method_1551();
        class_1937 level = client == null ? null : client.field_1687;
        if (level == null) {
            return null;
        }
        String signature = settings.model + "|" + settings.animation + "|" + clip + "|" + loop;
        // Only one preview entity is kept. A different world (compared by identity) or a change of
        // model, animation, clip or loop replaces it and restarts its animation clock.
        if (entity == null || activeLevel != level || !signature.equals(activeSignature)) {
            entity = new PreviewEntity(level);
            activeLevel = level;
            activeSignature = signature;
        }
        return entity;
    }

    private static boolean previewLoops(NpcModelSettings settings, String clip) {
        if (settings == null || clip == null) {
            return true;
        }
        // The first binding whose clip matches, ignoring case, decides. With no match or null
        // input, the clip loops.
        for (NpcAnimationBinding binding : settings.behaviors.values()) {
            if (binding != null && clip.equalsIgnoreCase(binding.clip)) {
                return binding.isLoop();
            }
        }
        return true;
    }

    private static PreviewRenderer renderer() {
        if (renderer == null) {
            renderer = createRenderer();
        }
        return renderer;
    }

    private static PreviewRenderer createRenderer() {
        class_310 client = class_310.method_1551();
        class_898 dispatcher = client.method_1561();
        return new PreviewRenderer(new class_5617.class_5618(
                dispatcher,
                client.method_1480(),
                client.method_1541(),
                dispatcher.method_43336(),
                client.method_1478(),
                client.method_31974(),
                client.field_1772));
    }

    /**
     * A configured texture wins, with the default as its fallback. Otherwise a custom NPC's stored
     * texture is used, and otherwise the default.
     */
    private static class_2960 texture(class_1309 source, String configured) {
        String clean = configured == null ? "" : configured.trim();
        if (!clean.isBlank()) {
            return DrmTextureAssetCache.textureOrFallback(clean, DEFAULT_TEXTURE);
        }
        Class<?> type = source == null ? null : source.getClass();
        while (type != null) {
            // The class is matched by name and the cast lives in LegacyTexture, so EntityCustomNpc
            // is loaded only when the source really is one. Walking the superclasses also matches
            // its subclasses.
            if ("noppes.npcs.entity.EntityCustomNpc".equals(type.getName())) {
                return LegacyTexture.resolve(source);
            }
            type = type.getSuperclass();
        }
        return DEFAULT_TEXTURE;
    }

    @Environment(EnvType.CLIENT)
    private static final class LegacyTexture {
        private static class_2960 resolve(class_1309 source) {
            class_2960 stored = ((EntityCustomNpc) source).textureLocation;
            return stored != null ? stored : DEFAULT_TEXTURE;
        }
    }

    /**
     * Any failure reading the frame time falls back to a partial tick of 0.
     */
    private static float framePartialTick() {
        try {
            return class_310.method_1551().method_60646().method_60637(true);
        } catch (Throwable ignored) {
            return 0.0f;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class PreviewRenderer extends GeoEntityRenderer<PreviewEntity> {
        private PreviewRenderer(class_5617.class_5618 context) {
            super(context, new PreviewModel());
        }

        private void renderPreview(
                PreviewEntity entity,
                float yaw,
                float partialTicks,
                class_4587 matrices,
                class_4597 buffers,
                int light) {
            method_3936(entity, yaw, partialTicks, matrices, buffers, light);
        }

        @Override
        public boolean method_3921(PreviewEntity entity) {
            return false;
        }

        private void prime(PreviewEntity entity) {
            GeoModel<PreviewEntity> model = getGeoModel();
            model.getBakedModel(model.getModelResource(entity));
            float partialTick = framePartialTick();
            AnimationState<PreviewEntity> state = new AnimationState<>(entity, 0.0f, 0.0f, partialTick, false);
            state.setData(DataTickets.TICK, entity.getTick(entity));
            model.handleAnimations(entity, getInstanceId(entity), state, partialTick);
            model.getAnimationProcessor().tickAnimation(
                    entity,
                    model,
                    entity.getAnimatableInstanceCache().getManagerForId(getInstanceId(entity)),
                    0.0,
                    state,
                    model.crashIfBoneMissing());
        }

        @Override
        public class_1921 getRenderType(PreviewEntity animatable, class_2960 texture, class_4597 bufferSource, float partialTick) {
            return class_1921.method_23578(texture);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class PreviewModel extends GeoModel<PreviewEntity> {
        @Override
        public class_2960 getModelResource(PreviewEntity animatable) {
            return NpcModelClientCache.modelResource(animatable.settings.model, DEFAULT_MODEL);
        }

        @Override
        public class_2960 getTextureResource(PreviewEntity animatable) {
            // A null texture, which a scene caller may pass, falls back to the model's bundled
            // texture and then to the default.
            if (animatable.texture != null) {
                return animatable.texture;
            }
            class_2960 bundled = NpcBundledModelTextures.resolve(animatable.settings.model);
            return bundled != null ? bundled : DEFAULT_TEXTURE;
        }

        @Override
        public class_2960 getAnimationResource(PreviewEntity animatable) {
            return NpcModelClientCache.animationResource(animatable.settings.animation, DEFAULT_ANIMATION);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class PreviewEntity extends class_1531 implements GeoEntity {
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
        private final long animationStartNanos = System.nanoTime();
        private NpcModelSettings settings = NpcModelSettings.defaults();
        private class_2960 texture = DEFAULT_TEXTURE;
        private String clip = "idle";
        private boolean loop = true;
        private String activeClip = "";
        private double externalTick = Double.NaN;

        private PreviewEntity(class_1937 level) {
            super(class_1299.field_6131, level);
            method_5875(true);
            method_5648(true);
            method_5684(false);
            method_5803(false);
            method_5665(null);
        }

        private void bind(NpcModelSettings settings, class_2960 texture, String clip, boolean loop) {
            this.settings = settings;
            this.texture = texture;
            // A blank clip resolves by mode. A scene actor (finite externalTick) gets "" and its
            // controller stops, while the free-running preview plays the settings' idle clip.
            this.clip = clip == null || clip.isBlank()
                    ? (Double.isFinite(externalTick) ? "" : settings.clip("idle"))
                    : clip;
            this.loop = loop;
        }

        private void advanceAnimationClock() {
            // 50,000,000 ns is one 50 ms game tick, so 1.5 s after creation this is 30.
            field_6012 = (int) ((System.nanoTime() - animationStartNanos) / 50_000_000L);
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            controllers.add(new AnimationController<>(this, "drm_npc_preview", 0, state -> {
                if (clip.isBlank()) {
                    return PlayState.STOP;
                }
                // A clip change forces a reset so the new clip starts from its beginning.
                if (!clip.equals(activeClip)) {
                    activeClip = clip;
                    state.getController().forceAnimationReset();
                }
                // A non-looping clip plays once and holds its last frame.
                state.setAnimation(loop
                        ? RawAnimation.begin().thenLoop(clip)
                        : RawAnimation.begin().thenPlayAndHold(clip));
                return PlayState.CONTINUE;
            }));
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        /**
         * This keeps the preview animating while the game is paused.
         */
        @Override
        public boolean shouldPlayAnimsWhileGamePaused() {
            return true;
        }

        public double getTick(Object object) {
            // Uses the scene tick when one is set, otherwise ticks elapsed since this preview was created.
            double previewTick = Double.isFinite(externalTick)
                    ? externalTick
                    : Math.max(0.0, (System.nanoTime() - animationStartNanos) / 50_000_000.0);
            return NpcGeckoPreviewClock.animationTick(previewTick, framePartialTick());
        }

        @Override
        public class_2561 method_5477() {
            return DochiGameEditorText.literal("");
        }

        @Override
        public class_2561 method_5797() {
            return null;
        }

        public boolean method_16914() {
            return false;
        }

        public boolean method_31746() {
            return false;
        }
    }
}
