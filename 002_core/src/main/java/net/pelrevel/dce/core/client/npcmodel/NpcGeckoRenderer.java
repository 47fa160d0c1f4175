/*
 * Draws CustomNPC entities with GeckoLib models when their client-side model settings select
 * GeckoLib. render() checks settings and asset readiness, then creates or reuses one
 * RuntimeRenderState per entity id; each state pairs a RuntimeAnimatable with a RuntimeRenderer
 * built around it. Each frame binds the current settings and texture, scales the pose by the NPC
 * display size and hands off to the GeckoLib renderer. RuntimeModel resolves model, texture and
 * animation resources from the bound settings, and the animatable's controller picks a clip every
 * tick through NpcBehaviorResolver. All per-entity state sits in static maps that are wiped when
 * the client level changes and can also be pruned per level or dropped per asset path.
 */
package net.pelrevel.dce.core.client.npcmodel;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.DrmTextureAssetCache;
import net.pelrevel.dce.core.npcmodel.NpcAnimationBinding;
import net.pelrevel.dce.core.npcmodel.NpcAnimationDiagnostics;
import net.pelrevel.dce.core.npcmodel.NpcModelRenderReadiness;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.Level;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import noppes.npcs.entity.EntityCustomNpc;
import noppes.npcs.entity.EntityNPCInterface;

import org.joml.Quaternionf;

import software.bernie.geckolib.animatable.GeoReplacedEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoReplacedEntityRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Has only static members; the two maps and the level and failure fields are shared by every NPC
 * drawn on the client.
 */
@Environment(EnvType.CLIENT)
public final class NpcGeckoRenderer {
    /**
     * Fallback resources for settings that name no usable model or animation; DEFAULT_TEXTURE also
     * backs the skin-type-0 lookup and a null renderer texture.
     */
    private static final ResourceLocation DEFAULT_MODEL = ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "geo/default_zombie.geo.json");
    private static final ResourceLocation DEFAULT_ANIMATION = ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "animations/default_zombie.animation.json");
    private static final ResourceLocation DEFAULT_TEXTURE = ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "textures/entity/default_zombie.png");
    /**
     * Keyed by entity id, not UUID; if a different NPC object later holds the same id, isFor fails
     * and the state is rebuilt.
     */
    private static final Map<Integer, RuntimeRenderState> RENDER_STATES = new HashMap<>();
    /**
     * Last readiness signature logged per entity id, so readiness is only logged when it changes.
     */
    private static final Map<Integer, String> LAST_RENDER_READINESS = new HashMap<>();
    /**
     * The level the cached states belong to; a different level instance clears every map before
     * drawing.
     */
    private static Level activeLevel;
    /**
     * Together with the timestamp below, this lets repeated failures be logged at most once per 30
     * seconds.
     */
    private static String lastRenderFailure = "";
    private static long lastRenderFailureLogMillis;

    private NpcGeckoRenderer() {
    }

    /**
     * True only when the client holds settings for this entity and they select GeckoLib; a null
     * entity gives false.
     */
    public static boolean isActive(LivingEntity npc) {
        if (npc == null) return false;
        NpcModelSettings settings = NpcModelClientState.settings(npc);
        return settings != null && settings.usesGeckoLib();
    }

    /**
     * Skin type 0 takes the configured skin through the DRM texture cache, with the bundled
     * default as fallback; any other skin type keeps the caller's texture, or the default when
     * that is null.
     */
    static ResourceLocation resolveTexture(EntityCustomNpc npc, ResourceLocation rendererTexture) {
        if (npc.display.skinType == 0) return DrmTextureAssetCache.textureOrFallback(npc.display.getSkinTexture(), DEFAULT_TEXTURE);
        return rendererTexture != null ? rendererTexture : DEFAULT_TEXTURE;
    }

    /**
     * True means the caller should treat the NPC as handled (drawn, hidden, or still loading).
     * False means it should use its normal renderer: no GeckoLib settings, a non-ready and
     * non-loading readiness, or a failed draw.
     */
    public static boolean render(LivingEntity npc, ResourceLocation texture, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (npc == null || poseStack == null || buffer == null) return false;
        if (!(npc instanceof EntityCustomNpc customNpc)) return false;
        NpcModelSettings settings = NpcModelClientState.settings(npc);
        if (settings == null || !settings.usesGeckoLib()) return false;
        Minecraft minecraft = Minecraft.getInstance();
        Level level = minecraft == null ? null : minecraft.level;
        if (level == null) return false;
        // Compared by identity, so any new level instance drops states built for entity ids of the
        // old one.
        if (activeLevel != level) {
            clearRuntimeEntities();
            activeLevel = level;
        }
        // An invisible NPC counts as handled without drawing, unless a local player exists and can
        // still see it.
        if (npc.isInvisible() && (minecraft.player == null || npc.isInvisibleTo(minecraft.player))) return true;
        try {
            int entityId = customNpc.getId();
            NpcModelRenderReadiness readiness = NpcModelClientCache.renderReadiness(settings);
            logRenderReadiness(entityId, settings, readiness);
            // Example: LOADING returns true, so nothing is drawn and the fallback is suppressed;
            // any other non-READY value returns false.
            if (readiness != NpcModelRenderReadiness.READY) return readiness == NpcModelRenderReadiness.LOADING;
            RuntimeRenderState state = RENDER_STATES.get(entityId);
            // Rebuilt when no state exists or when the id now belongs to a different NPC object.
            if (state == null || !state.isFor(customNpc)) {
                state = new RuntimeRenderState(context(), customNpc);
                RENDER_STATES.put(entityId, state);
                NpcAnimationDiagnostics.log("GECKO_RUNTIME_CREATE", "entityId=" + entityId + " uuid=" + customNpc.getUUID() + " model=" + settings.model + " animation=" + settings.animation);
            }
            // Texture and settings are bound again on every frame, so changed settings take effect
            // without rebuilding the state.
            ResourceLocation renderTexture = resolveTexture(customNpc, texture);
            state.traceTexture(customNpc, settings, texture, renderTexture, minecraft);
            state.bind(settings, renderTexture);
            // Popping in finally keeps the caller's pose stack balanced even when the GeckoLib
            // draw throws.
            poseStack.pushPose();
            try {
                applyCustomNpcDisplayScale(customNpc, poseStack);
                state.renderer.renderNpc(customNpc, entityYaw, partialTicks, poseStack, buffer, packedLight);
            } finally {
                poseStack.popPose();
            }
            return true;
        } catch (Throwable throwable) {
            logRenderFailure(throwable);
            return false;
        }
    }

    /**
     * Also resets the failure-log throttle, so the first failure after a clear is logged at once.
     */
    public static void clearRuntimeEntities() {
        RENDER_STATES.clear();
        LAST_RENDER_READINESS.clear();
        activeLevel = null;
        lastRenderFailure = "";
        lastRenderFailureLogMillis = 0L;
    }

    /**
     * The path is normalised the same way as settings paths, and a blank path is ignored. Every
     * state whose model or animation matches is dropped, so the next render builds a fresh
     * animatable and animation cache.
     */
    public static void invalidateAsset(String path) {
        String cleanPath = cleanAssetPath(path);
        if (cleanPath.isBlank()) return;
        Iterator<Map.Entry<Integer, RuntimeRenderState>> iterator = RENDER_STATES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, RuntimeRenderState> entry = iterator.next();
            if (entry.getValue().usesAsset(cleanPath)) {
                LAST_RENDER_READINESS.remove(entry.getKey());
                iterator.remove();
            }
        }
    }

    private static void logRenderReadiness(int entityId, NpcModelSettings settings, NpcModelRenderReadiness readiness) {
        // Map.put returns the previous value, so the log fires on the first call (null) and
        // whenever readiness or either path changes.
        String state = readiness + "|" + cleanAssetPath(settings.model) + "|" + cleanAssetPath(settings.animation);
        if (!state.equals(LAST_RENDER_READINESS.put(entityId, state))) {
            NpcAnimationDiagnostics.log("GECKO_RENDER_READINESS", "entityId=" + entityId + " state=" + readiness + " model=" + settings.model + " animation=" + settings.animation);
        }
    }

    /**
     * Null becomes empty and backslashes become slashes, so " geo\\a.geo.json " and
     * "geo/a.geo.json" compare equal.
     */
    private static String cleanAssetPath(String path) {
        return path == null ? "" : path.trim().replace('\\', '/');
    }

    /**
     * A new failure text logs at once; the same text repeats only after 30 s. Example: the same
     * error at 0 s and 10 s logs once; again at 31 s it logs.
     */
    private static void logRenderFailure(Throwable throwable) {
        String failure = throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
        long now = System.currentTimeMillis();
        if (!failure.equals(lastRenderFailure) || now - lastRenderFailureLogMillis >= 30_000L) {
            lastRenderFailure = failure;
            lastRenderFailureLogMillis = now;
            NpcAnimationDiagnostics.log("GECKO_RENDER_FAILED", failure);
        }
    }

    // Applies the CustomNPC display size (5 is neutral) and per-axis scale to GeckoLib models.
    private static void applyCustomNpcDisplayScale(LivingEntity living, PoseStack poseStack) {
        // Only EntityNPCInterface instances are scaled. Size is floored at 1 before dividing by 5:
        // size 10 with scaleX 1.0 gives 2.0, and size 0 is treated as 1, giving 0.2.
        if ((Object) living instanceof EntityNPCInterface npc) {
            float size = Math.max(1.0f, readCustomNpcDisplaySize(npc));
            float baseScale = size / 5.0f;
            float scaleX = safeScale(npc.scaleX * baseScale);
            float scaleY = safeScale(npc.scaleY * baseScale);
            float scaleZ = safeScale(npc.scaleZ * baseScale);
            poseStack.scale(scaleX, scaleY, scaleZ);
            return;
        }
    }

    /**
     * Reflected getSize cached per runtime class of the display object, filled by double-checked
     * locking so the lookup runs once per class.
     */
    private static volatile Class<?> displaySizeOwner;
    private static volatile Method displaySizeMethod;

    /**
     * Returns the neutral 5 when display is null, no public no-arg getSize exists, the result is
     * not a Number or not finite, or the call throws.
     */
    private static float readCustomNpcDisplaySize(EntityNPCInterface npc) {
        Object display = npc == null ? null : npc.display;
        if (display == null) return 5.0f;
        Class<?> owner = display.getClass();
        // Read before the class check, so when the owner already matches the cached method is used
        // without taking the lock.
        Method method = displaySizeMethod;
        if (displaySizeOwner != owner) {
            synchronized (NpcGeckoRenderer.class) {
                if (displaySizeOwner != owner) {
                    displaySizeMethod = findNoArgMethod(owner, "getSize");
                    displaySizeOwner = owner;
                }
                method = displaySizeMethod;
            }
        }
        if (method == null) return 5.0f;
        try {
            Object value = method.invoke(display);
            if (!(value instanceof Number number)) return 5.0f;
            float size = number.floatValue();
            return Float.isFinite(size) ? size : 5.0f;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 5.0f;
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included; any failure returns null and
     * the caller then uses the neutral size.
     */
    private static Method findNoArgMethod(Class<?> owner, String name) {
        try {
            Method method = owner.getMethod(name);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Clamps to the range 0.01 to 32, and NaN or infinity become 1; for example 0 gives 0.01 and
     * 100 gives 32.
     */
    private static float safeScale(float value) {
        return Float.isFinite(value) ? Math.max(0.01f, Math.min(32.0f, value)) : 1.0f;
    }

    /**
     * Built from the live client singletons, and only when a new render state is created.
     */
    private static EntityRendererProvider.Context context() {
        Minecraft minecraft = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        return new EntityRendererProvider.Context(dispatcher, minecraft.getItemRenderer(), minecraft.getBlockRenderer(), dispatcher.getItemInHandRenderer(), minecraft.getResourceManager(), minecraft.getEntityModels(), minecraft.font);
    }

    /**
     * Drops states whose ids the level no longer resolves. The second pass also clears readiness
     * entries for ids that were logged but never got a state, such as NPCs that stayed LOADING.
     */
    static void pruneRuntimeEntities(Level level) {
        if (level == null) return;
        Iterator<Integer> iterator = RENDER_STATES.keySet().iterator();
        while (iterator.hasNext()) {
            int entityId = iterator.next();
            if (level.getEntity(entityId) == null) {
                iterator.remove();
                LAST_RENDER_READINESS.remove(entityId);
            }
        }
        LAST_RENDER_READINESS.keySet().removeIf(trackedId -> level.getEntity(trackedId) == null);
    }

    @Environment(EnvType.CLIENT)
    private static final class RuntimeRenderState {
        private final RuntimeAnimatable animatable;
        private final RuntimeRenderer renderer;
        private String lastTextureTrace = "";
        private int textureTraceCount;

        /**
         * Logs only when the texture signature differs from the last one, and at most 32 times for
         * the life of this state.
         */
        void traceTexture(EntityCustomNpc npc, NpcModelSettings settings, ResourceLocation nativeTexture, ResourceLocation selected, Minecraft minecraft) {
            String signature = "skinType=" + npc.display.skinType
                    + " configured=" + npc.display.getSkinTexture()
                    + " cached=" + npc.textureLocation
                    + " native=" + nativeTexture
                    + " selected=" + selected
                    + " model=" + settings.model
                    + " screen=" + (minecraft.screen == null ? "world" : minecraft.screen.getClass().getSimpleName());
            if (!signature.equals(lastTextureTrace) && textureTraceCount < 32) {
                lastTextureTrace = signature;
                textureTraceCount++;
                LogUtils.getLogger()
                        .info("[DRM-GECKO-TEXTURE] entity={} {}", npc.getId(), signature);
            }
        }

        RuntimeRenderState(EntityRendererProvider.Context context, EntityCustomNpc source) {
            this.animatable = new RuntimeAnimatable(source);
            this.renderer = new RuntimeRenderer(context, animatable);
        }

        /**
         * Identity check against the NPC object this state was built for.
         */
        boolean isFor(EntityCustomNpc source) {
            return animatable.source == source;
        }

        void bind(NpcModelSettings settings, ResourceLocation texture) {
            animatable.bind(settings, texture);
        }

        boolean usesAsset(String path) {
            return animatable.usesAsset(path);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class RuntimeRenderer extends GeoReplacedEntityRenderer<EntityCustomNpc, RuntimeAnimatable> {
        private ResourceLocation lastDrawTexture;
        private int drawTraceCount;

        RuntimeRenderer(EntityRendererProvider.Context context, RuntimeAnimatable animatable) {
            super(context, new RuntimeModel(), animatable);
        }

        /**
         * assetScale from the bound settings is applied before each draw, so bind must run first,
         * as render does.
         */
        void renderNpc(EntityCustomNpc npc, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
            withScale((float) animatable.settings.assetScale);
            render(npc, entityYaw, partialTicks, poseStack, buffer, packedLight);
        }

        @Override
        protected void applyRotations(RuntimeAnimatable animatable, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
            float yaw = Float.isFinite(rotationYaw) ? rotationYaw : 0.0f;
            poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180.0F - yaw)));
        }

        @Override
        public boolean shouldShowName(EntityCustomNpc npc) {
            return false;
        }

        @Override
        protected float getDeathMaxRotation(RuntimeAnimatable animatable) {
            return 0.0f;
        }

        @Override
        public RenderType getRenderType(RuntimeAnimatable animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
            if (!Objects.equals(lastDrawTexture, texture) && drawTraceCount < 32) {
                lastDrawTexture = texture;
                drawTraceCount++;
                LogUtils.getLogger()
                        .info("[DRM-GECKO-DRAW] entity={} bound={} draw={}", animatable.source.getId(), animatable.texture, texture);
            }
            return RenderType.entityCutoutNoCull(texture);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class RuntimeModel extends GeoModel<RuntimeAnimatable> {
        @Override
        public ResourceLocation getModelResource(RuntimeAnimatable animatable) {
            return NpcModelClientCache.modelResource(animatable.settings.model, DEFAULT_MODEL);
        }

        @Override
        public ResourceLocation getTextureResource(RuntimeAnimatable animatable) {
            if (animatable.texture != null) return animatable.texture;
            ResourceLocation bundled = NpcBundledModelTextures.resolve(animatable.settings.model);
            if (bundled != null) return bundled;
            return DEFAULT_TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(RuntimeAnimatable animatable) {
            return NpcModelClientCache.animationResource(animatable.settings.animation, DEFAULT_ANIMATION);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class RuntimeAnimatable implements GeoReplacedEntity {
        /**
         * One animation cache per animatable, so rebuilding a state restarts its animations.
         */
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
        private final EntityCustomNpc source;
        /**
         * Starts from default settings so resources resolve even before the first bind.
         */
        private NpcModelSettings settings = NpcModelSettings.defaults();
        private ResourceLocation texture;
        private String controllerSignature = "";
        private RawAnimation controllerAnimation;

        RuntimeAnimatable(EntityCustomNpc source) {
            this.source = source;
        }

        void bind(NpcModelSettings settings, ResourceLocation texture) {
            this.settings = settings;
            this.texture = texture;
        }

        /**
         * Expects an already cleaned path and compares it with the cleaned model and animation
         * paths.
         */
        boolean usesAsset(String path) {
            return settings != null && (NpcGeckoRenderer.cleanAssetPath(settings.model).equals(path) || NpcGeckoRenderer.cleanAssetPath(settings.animation).equals(path));
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // A single controller with a 3-tick transition, queried on every animation tick.
            controllers.add(new AnimationController<>(this, "drm_npc_model", 3, state -> {
                NpcBehaviorResolver.Decision choice = animationChoice();
                // Stops when there is no decision, no binding, or a blank clip name.
                if (choice == null || choice.binding() == null || choice.binding().clip.isBlank()) {
                    state.getController().stop();
                    return PlayState.STOP;
                }
                NpcAnimationBinding binding = choice.binding();
                String animationProvider = binding.resolvedProvider(settings);
                // Only bindings whose provider resolves to "geckolib" are played here; any other
                // provider stops this controller.
                if (!"geckolib".equals(animationProvider)) {
                    state.getController().stop();
                    return PlayState.STOP;
                }
                // The animation is rebuilt and reset only when something in this signature
                // changes, including the event token, so a repeated one-shot with a new token
                // restarts while an unchanged one keeps playing.
                String signature = cleanAssetPath(settings.model) + "|" + cleanAssetPath(settings.animation)
                        + "|" + choice.behaviorId() + "|" + animationProvider + "|" + binding.clip
                        + "|" + binding.playback + "|" + choice.eventToken();
                if (!signature.equals(controllerSignature) || controllerAnimation == null) {
                    controllerSignature = signature;
                    // Looping clips loop, hold-last-frame clips play and hold, and all others play
                    // once.
                    if (binding.isLoop()) controllerAnimation = RawAnimation.begin().thenLoop(binding.clip);
                    else if (binding.holdsLastFrame()) controllerAnimation = RawAnimation.begin().thenPlayAndHold(binding.clip);
                    else controllerAnimation = RawAnimation.begin().thenPlay(binding.clip);
                    state.getController().forceAnimationReset();
                    // Only the "override" behavior logs its application.
                    if ("override".equals(choice.behaviorId())) {
                        NpcAnimationDiagnostics.log("GECKO_APPLY", "entityId=" + source.getId()
                                + " clip=" + binding.clip
                                + " playback=" + binding.playback
                                + " speed=" + choice.speed()
                                + " sequence=" + choice.eventToken()
                                + " sourceTick=" + source.tickCount
                                + " serverStart=" + choice.startTick()
                                + " animationAsset=" + settings.animation);
                    }
                }
                // Speed is set on every tick, so a speed change applies without rebuilding the
                // animation.
                state.getController().setAnimationSpeed(choice.speed());
                state.setAnimation(controllerAnimation);
                return PlayState.CONTINUE;
            }));
        }

        /**
         * Reads the signal for the source's id at its current tick and resolves a decision. When a
         * signal exists, it reports back what was chosen ("none", or behavior, provider and clip).
         */
        private NpcBehaviorResolver.Decision animationChoice() {
            NpcModelClientState.AnimationSignal signal = source == null
                    ? null
                    : NpcModelClientState.animation(source.getId(), source.tickCount);
            NpcBehaviorResolver.Decision decision = NpcBehaviorResolver.resolve(source, settings, signal);
            if (signal != null) {
                String detail = decision == null || decision.binding() == null
                        ? "none"
                        : decision.behaviorId() + ":" + decision.binding().resolvedProvider(settings)
                                + ":" + decision.binding().clip;
                NpcModelClientState.markGeckoControllerObserved(source.getId(), signal, detail);
            }
            return decision;
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        @Override
        public double getTick(Object object) {
            return source.tickCount;
        }

        @Override
        public EntityType<?> getReplacingEntityType() {
            return source.getType();
        }
    }
}
