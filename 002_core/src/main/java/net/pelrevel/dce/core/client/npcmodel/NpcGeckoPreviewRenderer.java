/*
 * Draws GeckoLib NPC models in two places: a GUI rectangle through tryRender, and editor scenes
 * through sceneTime and renderScene. Both paths use an ArmorStand subclass that implements
 * GeoEntity, with a renderer built on a GeoModel that resolves its resources from
 * NpcModelClientCache. The GUI path shares one static entity and renderer and drives the animation
 * from wall-clock time. Scene actors are held per owner in a weak map and are posed at whatever
 * tick sceneTime last stored. Call sceneTime before renderScene, because renderScene reads the
 * clip and tick that sceneTime stored.
 */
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.Level;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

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
    /**
     * Fallback model, animation and texture, used whenever settings, the cache or a source entity
     * supply nothing usable.
     */
    private static final ResourceLocation DEFAULT_MODEL = ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "geo/default_zombie.geo.json");
    private static final ResourceLocation DEFAULT_ANIMATION = ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "animations/default_zombie.animation.json");
    private static final ResourceLocation DEFAULT_TEXTURE = ResourceLocation.fromNamespaceAndPath("cobble_npc_core", "textures/entity/default_zombie.png");

    /**
     * Shared GUI-path state: the renderer is created lazily and kept, while the entity is replaced
     * whenever the level or the model/animation/clip/loop signature changes.
     */
    private static PreviewRenderer renderer;
    private static PreviewEntity entity;
    private static Level activeLevel;
    private static String activeSignature = "";
    /**
     * Last logged failure text, so the same exception repeating every frame is logged only once.
     */
    private static String lastLoggedFailure = "";
    /**
     * Keys are held weakly, so an owner's scene state can be discarded once nothing else
     * references that owner.
     */
    private static final Map<LivingEntity, ScenePreview> SCENES = new WeakHashMap<>();

    private NpcGeckoPreviewRenderer() {
    }

    /**
     * Returns true when the model was drawn, and also while the model is LOADING. It returns false
     * for null inputs, non-GeckoLib settings, any other readiness, no client level, or any thrown
     * error.
     */
    public static boolean tryRender(
            GuiGraphics graphics,
            NpcModelSettings settings,
            LivingEntity source,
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
                return readiness == NpcModelRenderReadiness.LOADING;
            }
            // An override clip wins when it resolves; otherwise the settings' idle clip is used.
            String clip = NpcModelClientCache.resolveAnimationName(settings.animation, clipOverride, settings.clip("idle"));
            boolean loop = previewLoops(settings, clip);
            PreviewEntity preview = entity(settings, clip, loop);
            if (preview == null) {
                return false;
            }
            preview.bind(settings, texture(source, fallbackTexture), clip, loop);
            // Current and previous rotation fields get the same yaw, so interpolating with the
            // partial tick cannot blend toward an old angle.
            preview.yBodyRot = yawDegrees;
            preview.yBodyRotO = yawDegrees;
            preview.yHeadRot = yawDegrees;
            preview.yHeadRotO = yawDegrees;
            preview.setYRot(yawDegrees);
            preview.yRotO = yawDegrees;
            // The GUI preview takes its ticks from wall-clock time, not from world ticks.
            preview.advanceAnimationClock();
            PoseStack matrices = graphics.pose();
            matrices.pushPose();
            try {
                // The scale is a third of the shorter side with a floor of 18. For example,
                // 200x120 gives 120/3.15 ≈ 38.1, while 40x40 gives 12.7, which is raised to 18.
                float scale = Math.max(18.0f, Math.min(width, height) / 3.15f);
                double previewHeight = settings.assetScale;
                double centerX = x + width / 2.0;
                // The origin drops below the rectangle's centre by assetScale times scale. With
                // assetScale 1 and scale 38 that is 38 pixels, so the model grows upward around
                // the centre.
                double centerY = y + height / 2.0 + previewHeight * scale;
                // A z of 220 places the model in front of the GUI layers drawn at lower depth.
                matrices.translate(centerX, centerY, 220.0);
                // The X flip turns the model upright, because GUI y grows downward; the Y turn
                // then makes it face the viewer.
                matrices.mulPose(new Quaternionf().rotateX((float) Math.toRadians(180.0)));
                matrices.mulPose(new Quaternionf().rotateY((float) Math.toRadians(180.0)));
                matrices.scale(scale, scale, scale);
                // endBatch runs in finally, so geometry queued in the shared buffer source is
                // flushed even when rendering throws.
                MultiBufferSource.BufferSource buffers = renderBufferSource();
                try {
                    renderer().withScale((float) settings.assetScale);
                    // 0xF000F0 is the packed full-brightness light value, so the preview ignores
                    // world lighting.
                    renderer().renderPreview(preview, yawDegrees, framePartialTick(), matrices, buffers, 0xF000F0);
                } finally {
                    endBatch(buffers);
                }
                // Clearing the last failure after a success lets the same error be logged again if
                // it comes back later.
                lastLoggedFailure = "";
                return true;
            } finally {
                matrices.popPose();
            }
        } catch (Throwable throwable) {
            String failure = throwable.getClass().getName() + ": " + throwable.getMessage();
            if (!failure.equals(lastLoggedFailure)) {
                lastLoggedFailure = failure;
                DochiGameEditorMod.log("NPC Basic GeckoLib preview failed: " + failure);
            }
            return false;
        }
    }

    /**
     * Drops the GUI entity and every scene. The shared renderer and activeLevel stay, and the next
     * tryRender builds a new entity because entity is null.
     */
    public static void reset() {
        entity = null;
        activeSignature = "";
        SCENES.clear();
    }

    /** Sets the clip and tick of an owner's scene actor; a new token or an earlier tick restarts the actor. */
    public static void sceneTime(LivingEntity owner, String clip, String token, double tick) {
        if (owner == null) {
            return;
        }
        // The scene entry is created on first use, so sceneTime may run before any renderScene for
        // that owner.
        ScenePreview scene = SCENES.computeIfAbsent(owner, ignored -> new ScenePreview());
        String nextToken = token == null ? "" : token;
        // Non-finite ticks become 0 and negative ones are clamped to 0.
        double nextTick = Double.isFinite(tick) ? Math.max(0.0, tick) : 0.0;
        // Either change discards the actor, so a rewind rebuilds it from scratch. For example,
        // tick 40 followed by tick 12 rebuilds it, while 40 followed by 41 keeps it.
        if (!nextToken.equals(scene.token) || nextTick < scene.tick) {
            scene.clearActor();
        }
        scene.token = nextToken;
        scene.clip = clip == null ? "" : clip;
        scene.tick = nextTick;
    }

    public static void releaseScene(LivingEntity owner) {
        if (owner != null) {
            SCENES.remove(owner);
        }
    }

    /** Renders one sampled GeckoLib editor actor without starting a new animation clock. */
    public static boolean renderScene(LivingEntity owner, NpcModelSettings settings, ResourceLocation texture,
                                      float yaw, PoseStack matrices, MultiBufferSource queue, int light) {
        if (owner == null || settings == null || !settings.usesGeckoLib()
                || NpcModelClientCache.renderReadiness(settings) != NpcModelRenderReadiness.READY) {
            return false;
        }
        ScenePreview scene = SCENES.computeIfAbsent(owner, ignored -> new ScenePreview());
        // Loop is not part of this signature because scene actors always bind with loop false.
        String signature = settings.model + "|" + settings.animation + "|" + scene.clip;
        if (!signature.equals(scene.signature)) {
            scene.clearActor();
        }
        // A new actor starts at tick 0 and is primed once, so its baked model and first animation
        // pass exist before the first real render.
        if (scene.actor == null) {
            scene.signature = signature;
            scene.actor = new PreviewEntity(owner.level());
            scene.renderer = createRenderer();
            scene.actor.externalTick = 0.0;
            scene.actor.bind(settings, texture, scene.clip, false);
            scene.renderer.prime(scene.actor);
        }
        // Binding again every frame picks up any settings or texture change that keeps the same
        // signature.
        scene.actor.bind(settings, texture, scene.clip, false);
        scene.actor.externalTick = scene.tick;
        // tickCount follows the stored tick, floored. For example, 12.7 becomes 12.
        scene.actor.tickCount = (int) Math.floor(scene.tick);
        scene.actor.yBodyRot = yaw;
        scene.actor.yBodyRotO = yaw;
        scene.actor.yHeadRot = yaw;
        scene.actor.yHeadRotO = yaw;
        scene.actor.setYRot(yaw);
        scene.actor.yRotO = yaw;
        scene.renderer.withScale((float) settings.assetScale);
        // Sets the manager's update time to NaN before each render; an equality check against NaN
        // never holds, so the stored tick is applied again.
        scene.actor.getAnimatableInstanceCache()
                .getManagerForId(scene.renderer.getInstanceId(scene.actor))
                .updatedAt(Double.NaN);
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
     * The exception thrown here is caught in tryRender, where it is logged and turned into a false
     * result.
     */
    private static MultiBufferSource.BufferSource renderBufferSource() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.renderBuffers() == null) {
            throw new IllegalStateException("render buffers unavailable");
        }
        return client.renderBuffers().bufferSource();
    }

    private static void endBatch(MultiBufferSource.BufferSource buffers) {
        if (buffers != null) {
            buffers.endBatch();
        }
    }

    /**
     * Returns null when the client has no level. A changed signature yields a fresh entity, which
     * also restarts animationStartNanos and the animation cache.
     */
    private static PreviewEntity entity(NpcModelSettings settings, String clip, boolean loop) {
        Minecraft client = Minecraft.getInstance();
        Level level = client == null ? null : client.level;
        if (level == null) {
            return null;
        }
        String signature = settings.model + "|" + settings.animation + "|" + clip + "|" + loop;
        if (entity == null || activeLevel != level || !signature.equals(activeSignature)) {
            entity = new PreviewEntity(level);
            activeLevel = level;
            activeSignature = signature;
        }
        return entity;
    }

    /**
     * The first behavior binding whose clip matches case-insensitively, in the map's iteration
     * order, decides looping. A null clip, null settings or no match means the clip loops.
     */
    private static boolean previewLoops(NpcModelSettings settings, String clip) {
        if (settings == null || clip == null) {
            return true;
        }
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

    /**
     * Builds a renderer context from the client's current dispatcher, renderers, resource manager,
     * models and font. Each scene actor gets its own renderer from here.
     */
    private static PreviewRenderer createRenderer() {
        Minecraft client = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = client.getEntityRenderDispatcher();
        return new PreviewRenderer(new EntityRendererProvider.Context(
                dispatcher,
                client.getItemRenderer(),
                client.getBlockRenderer(),
                dispatcher.getItemInHandRenderer(),
                client.getResourceManager(),
                client.getEntityModels(),
                client.font));
    }

    /**
     * A configured path, once trimmed, goes to DrmTextureAssetCache with the default texture as
     * fallback. Otherwise the source's class hierarchy is searched by name for EntityCustomNpc,
     * and if nothing matches the default texture is used.
     */
    private static ResourceLocation texture(LivingEntity source, String configured) {
        String clean = configured == null ? "" : configured.trim();
        if (!clean.isBlank()) {
            return DrmTextureAssetCache.textureOrFallback(clean, DEFAULT_TEXTURE);
        }
        Class<?> type = source == null ? null : source.getClass();
        while (type != null) {
            if ("noppes.npcs.entity.EntityCustomNpc".equals(type.getName())) {
                return LegacyTexture.resolve(source);
            }
            type = type.getSuperclass();
        }
        return DEFAULT_TEXTURE;
    }

    @Environment(EnvType.CLIENT)
    private static final class LegacyTexture {
        private static ResourceLocation resolve(LivingEntity source) {
            ResourceLocation stored = ((EntityCustomNpc) source).textureLocation;
            return stored != null ? stored : DEFAULT_TEXTURE;
        }
    }

    /**
     * Any error from the client timer yields 0, so renders then use whole-tick poses.
     */
    private static float framePartialTick() {
        try {
            return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true);
        } catch (Throwable ignored) {
            return 0.0f;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class PreviewRenderer extends GeoEntityRenderer<PreviewEntity> {
        private PreviewRenderer(EntityRendererProvider.Context context) {
            super(context, new PreviewModel());
        }

        private void renderPreview(
                PreviewEntity entity,
                float yaw,
                float partialTicks,
                PoseStack matrices,
                MultiBufferSource buffers,
                int light) {
            render(entity, yaw, partialTicks, matrices, buffers, light);
        }

        @Override
        public boolean shouldShowName(PreviewEntity entity) {
            return false;
        }

        /**
         * Bakes the model and runs one animation pass at the entity's current tick with zero
         * deltas, so bones are posed before the first real render.
         */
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
        public RenderType getRenderType(PreviewEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
            // Cutout with no culling, so the back faces of flat or open geometry stay visible from
            // any yaw.
            return RenderType.entityCutoutNoCull(texture);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class PreviewModel extends GeoModel<PreviewEntity> {
        @Override
        public ResourceLocation getModelResource(PreviewEntity animatable) {
            return NpcModelClientCache.modelResource(animatable.settings.model, DEFAULT_MODEL);
        }

        @Override
        public ResourceLocation getTextureResource(PreviewEntity animatable) {
            if (animatable.texture != null) {
                return animatable.texture;
            }
            ResourceLocation bundled = NpcBundledModelTextures.resolve(animatable.settings.model);
            return bundled != null ? bundled : DEFAULT_TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(PreviewEntity animatable) {
            return NpcModelClientCache.animationResource(animatable.settings.animation, DEFAULT_ANIMATION);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class PreviewEntity extends ArmorStand implements GeoEntity {
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
        /**
         * Creation time that the wall-clock tick is measured from; it is only reset by building a
         * new entity.
         */
        private final long animationStartNanos = System.nanoTime();
        private NpcModelSettings settings = NpcModelSettings.defaults();
        private ResourceLocation texture = DEFAULT_TEXTURE;
        private String clip = "idle";
        private boolean loop = true;
        private String activeClip = "";
        /**
         * NaN means the wall-clock clock drives the animation; a finite value is a scene tick that
         * renderScene sets.
         */
        private double externalTick = Double.NaN;

        private PreviewEntity(Level level) {
            super(EntityType.ARMOR_STAND, level);
            setNoGravity(true);
            setInvisible(false);
            setInvulnerable(false);
            setSilent(false);
            setCustomName(null);
        }

        private void bind(NpcModelSettings settings, ResourceLocation texture, String clip, boolean loop) {
            this.settings = settings;
            this.texture = texture;
            // A blank clip stays empty for scene actors with a finite tick, which makes the
            // controller stop. The GUI path falls back to the idle clip instead.
            this.clip = clip == null || clip.isBlank()
                    ? (Double.isFinite(externalTick) ? "" : settings.clip("idle"))
                    : clip;
            this.loop = loop;
        }

        private void advanceAnimationClock() {
            // 50,000,000 ns is one tick at 20 per second. For example, 1.5 seconds after creation
            // gives tickCount 30.
            tickCount = (int) ((System.nanoTime() - animationStartNanos) / 50_000_000L);
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // A transition length of 0 means clip changes switch immediately without blending.
            controllers.add(new AnimationController<>(this, "drm_npc_preview", 0, state -> {
                if (clip.isBlank()) {
                    return PlayState.STOP;
                }
                // A changed clip forces the controller to reset, so the new clip starts from its
                // first frame and does not continue the old one's timing.
                if (!clip.equals(activeClip)) {
                    activeClip = clip;
                    state.getController().forceAnimationReset();
                }
                // A looping clip repeats; otherwise the clip plays once and holds its last frame.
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

        @Override
        public boolean shouldPlayAnimsWhileGamePaused() {
            // Keeps GUI previews animating while the game is paused.
            return true;
        }

        public double getTick(Object object) {
            // Uses the scene tick when one is set, otherwise ticks elapsed since this preview was created.
            double previewTick = Double.isFinite(externalTick)
                    ? externalTick
                    : Math.max(0.0, (System.nanoTime() - animationStartNanos) / 50_000_000.0);
            // Passes the chosen tick and the frame's partial tick to NpcGeckoPreviewClock, which
            // computes the tick GeckoLib uses.
            return NpcGeckoPreviewClock.animationTick(previewTick, framePartialTick());
        }

        @Override
        public Component getName() {
            // An empty name, together with a null custom name and the overrides below, leaves the
            // preview with no displayable label.
            return DochiGameEditorText.literal("");
        }

        @Override
        public Component getCustomName() {
            return null;
        }

        public boolean hasCustomName() {
            return false;
        }

        /**
         * Returning false keeps this entity out of saved data.
         */
        public boolean shouldBeSaved() {
            return false;
        }
    }
}
