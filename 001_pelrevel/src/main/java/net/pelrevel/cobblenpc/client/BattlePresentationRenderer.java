/*
 * Draws a timed battle presentation into a GUI viewport. It fills a background transition over the
 * whole viewport, then scissors to the projected stage, where it draws the background image,
 * region and particle layers, and finally actors and timeline elements merged by z order. Stage
 * coordinates reach the screen through a Projection built from the stage size, the viewport and
 * the fit mode. The same projection backs the editor helpers that map screen points back to stage,
 * actor and element space for hit testing. Actors are live entities whose rotation fields are
 * overwritten for the draw and restored afterwards, and render failures are logged once per
 * element type or entity type.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.pelrevel.cobblenpc.BattlePresentationData;
import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.pelrevel.cobblenpc.CobbleNpcMod;
import net.pelrevel.cobblenpc.CustomNpcIntegration;
import net.pelrevel.cobblenpc.PresentationMathCompat;
import net.pelrevel.cobblenpc.client.render.CobbleNpcRenderer;
import net.pelrevel.dce.core.api.client.PresentationImages;
import net.pelrevel.dce.core.api.client.TextureAssetReference;
import net.pelrevel.dce.core.layout.LayoutCrop;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import noppes.npcs.entity.EntityNPCInterface;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Static-only helper; the private constructor prevents instances, and all state lives in the
 * static caches below.
 */
final class BattlePresentationRenderer {
    /**
     * Parsed colour and resolved texture per element, so hex parsing and asset lookup happen once
     * per element rather than every frame. Weak keys let an entry go once its element is no longer
     * referenced elsewhere.
     */
    private static final Map<BattlePresentationData.Element, PreparedElement> PREPARED = Collections
            .synchronizedMap(new WeakHashMap<>());
    /**
     * One particle renderer is shared by every render call, so clearing it or reading its error
     * affects all presentations drawn here.
     */
    private static final PresentationParticleRenderer PARTICLES = new PresentationParticleRenderer();
    /** Each element type is logged once, on its first render failure. */
    private static final Set<Object> FAILED_ELEMENTS = new HashSet<>();

    static void clearParticles() { PARTICLES.clear(); }
    static String particleError() { return PARTICLES.error(); }
    private BattlePresentationRenderer() {}

    /**
     * Passes empty six-slot party arrays, so every party slot gets a null entity and canRender
     * drops it.
     */
    static void render(GuiGraphics context, BattlePresentationData data, float tick, int viewportX,
                       int viewportY, int viewportW, int viewportH, Map<String, String> bindings,
                       Entity playerEntity, Entity opponentEntity, ItemStack playerMainHand,
                       ItemStack opponentMainHand) {
        render(context, data, tick, viewportX, viewportY, viewportW, viewportH, bindings,
                playerEntity, opponentEntity, playerMainHand, opponentMainHand, new Entity[6], new Entity[6]);
    }

    static void render(GuiGraphics context, BattlePresentationData data, float tick, int viewportX,
                       int viewportY, int viewportW, int viewportH, Map<String, String> bindings,
                       Entity playerEntity, Entity opponentEntity, ItemStack playerMainHand,
                       ItemStack opponentMainHand, Entity[] playerParty, Entity[] opponentParty) {
        // A missing presentation or an empty viewport draws nothing, and no scissor or pose is
        // pushed.
        if (data == null || viewportW <= 0 || viewportH <= 0) return;
        // Drawn before the scissor is set, so the transition covers the whole viewport, including
        // any letterbox margin outside the stage.
        renderBackgroundTransition(context, data.backgroundTransition(), tick, data.durationTicks(),
                viewportX, viewportY, viewportW, viewportH);
        Projection projection = projection(data, viewportX, viewportY, viewportW, viewportH);
        float scaleX = projection.scaleX(), scaleY = projection.scaleY();
        float offsetX = projection.offsetX(), offsetY = projection.offsetY();
        Matrix4f pose = context.pose().last().pose();
        // The clip box is the intersection of the viewport and the projected stage. Its corners go
        // through the current pose matrix so the scissor follows any translation or scale already
        // on the stack.
        Vector3f clipMin = pose.transformPosition(new Vector3f(
                Math.max(viewportX, offsetX), Math.max(viewportY, offsetY), 0f));
        Vector3f clipMax = pose.transformPosition(new Vector3f(
                Math.min(viewportX + viewportW, offsetX + data.stageWidth() * scaleX),
                Math.min(viewportY + viewportH, offsetY + data.stageHeight() * scaleY), 0f));
        // Flushing first draws the geometry already queued under the old scissor, so it is not
        // clipped by the new one.
        context.flush();
        context.enableScissor((int) Math.floor(clipMin.x), (int) Math.floor(clipMin.y),
                (int) Math.ceil(clipMax.x), (int) Math.ceil(clipMax.y));
        context.pose().pushPose();
        // Shake is in stage units (axis 0 is x, axis 1 is y) and is multiplied by the projection
        // scale. The pushed pose is popped in the outer finally.
        context.pose().translate(data.stageBackground().particles().shake(tick, 0) * scaleX,
                data.stageBackground().particles().shake(tick, 1) * scaleY, 0);
        // Everything between here and the outer finally runs under the scissor and the shake pose,
        // so both are undone even if a layer throws.
        try {
        renderStageBackground(context, data.stageBackground(), projection,
                data.stageWidth(), data.stageHeight());
        // Region progress is the fraction of the whole presentation elapsed, for example tick 30
        // of 120 gives 0.25.
        BattlePresentationRegionRenderer.draw(context, data.stageBackground().region(),
                tick / data.durationTicks(), Math.round(offsetX), Math.round(offsetY),
                Math.round(data.stageWidth() * scaleX), Math.round(data.stageHeight() * scaleY));
        PARTICLES.draw(context, data.stageBackground().particles(), data.stageBackground().region(), tick,
                Math.round(offsetX), Math.round(offsetY), Math.round(data.stageWidth() * scaleX),
                Math.round(data.stageHeight() * scaleY), data.durationTicks());
        // Collects the player, the opponent and six slots per party side. Each party list must
        // have at least six entries, because get(i) runs for i from 0 to 5.
        List<ActorModel> models = new ArrayList<>();
        addModel(models, data.actors().player(), playerEntity, playerMainHand, tick);
        addModel(models, data.actors().opponent(), opponentEntity, opponentMainHand, tick);
        for (int i = 0; i < 6; i++) {
            // A party array shorter than six yields a null entity for the missing slots, and
            // addModel then skips them.
            addModel(models, data.actors().playerParty().get(i), i < playerParty.length ? playerParty[i] : null, ItemStack.EMPTY, tick);
            addModel(models, data.actors().opponentParty().get(i), i < opponentParty.length ? opponentParty[i] : null, ItemStack.EMPTY, tick);
        }
        // List.sort is stable, so actors with equal z keep the order player, opponent, then
        // alternating party slots.
        models.sort(Comparator.comparingInt(m -> m.actor().z()));
        int modelIndex = 0;
        // Merges actors into the element loop: before each element, every remaining actor with z
        // at most that element's z is drawn. With actors at z 0 and 5 and elements at z 3 and 5,
        // the order is actor 0, element 3, actor 5, element 5. The merge interleaves correctly
        // only when elements come in ascending z.
        for (BattlePresentationData.Element element : data.elements()) {
            while (modelIndex < models.size() && models.get(modelIndex).actor().z() <= element.z()) {
                ActorModel model = models.get(modelIndex++);
                renderActor(context, model.actor(), model.entity(), offsetX, offsetY, scaleX, scaleY,
                        model.hand(), model.tint(), model.tick());
            }
            // The time-window check comes after the actor merge, so an inactive element still lets
            // actors at or below its z draw.
            if (tick < element.startTick() || tick > element.endTick()) continue;
            PresentationMathCompat.Frame sample = PresentationMathCompat.sample(element, tick);
            float motionX = sample.x(), motionY = sample.y(),
                    motionScale = sample.scale(), motionRotation = sample.rotation(),
                    alpha = sample.alpha();
            // Elements whose sampled alpha is effectively zero skip all drawing work.
            if (alpha <= 0.001F) continue;
            // The sampled motion position is the element's top-left corner in stage units,
            // converted to screen space here.
            float x = offsetX + motionX * scaleX;
            float y = offsetY + motionY * scaleY;
            float w = element.width() * scaleX, h = element.height() * scaleY;
            PreparedElement prepared = prepared(element);
            PoseStack matrices = context.pose();
            matrices.pushPose();
            try {
                // Moves the origin to the element centre, so the rotation in degrees and the
                // uniform motion scale both pivot around the middle. All drawing below is relative
                // to that centre.
                matrices.translate(x + w / 2.0f, y + h / 2.0f, 0);
                matrices.mulPose(Axis.ZP.rotationDegrees(motionRotation));
                matrices.scale(motionScale, motionScale, 1);
                // The rect is centred on the origin. For a width of 101.4 px, left is round(-50.7)
                // = -51 and width is 101; width and height never go below 1.
                int left = Math.round(-w / 2.0f), top = Math.round(-h / 2.0f);
                int width = Math.max(1, Math.round(w)), height = Math.max(1, Math.round(h));
                // Multiplies the element colour's own alpha by the sampled alpha instead of
                // replacing it.
                int color = withAlpha(prepared.color(), alpha);
                // block_fragments uses the element's text as its input. Every other type,
                // including color, texture and label, is also passed to the effects renderer with
                // the tick measured from the element start.
                if ("block_fragments".equals(element.type()))
                    BattlePresentationRegionRenderer.fragments(context, element.text(), tick - element.startTick(),
                            left, top, width, height);
                else BattlePresentationEffects.render(context, element.type(),
                        tick - element.startTick(), left, top, width, height, color);
                if ("color".equals(element.type()))
                    context.fill(left, top, left + width, top + height, color);
                // A resolved image is drawn with its element opacity on top of the motion alpha. A
                // texture element whose image did not resolve falls back to a solid fill in its
                // colour.
                if (prepared.texture() != null)
                    drawImageFitted(context, prepared.texture(), left, top, width, height,
                            element.imageCrop(), element.imageFit(), alpha * element.imageOpacity());
                else if ("texture".equals(element.type()))
                    context.fill(left, top, left + width, top + height, color);
                // Text scale follows the smaller absolute projection scale, so glyphs stay
                // undistorted when the stage is stretched unevenly.
                if ("label".equals(element.type()))
                    BattlePresentationTextRenderer.draw(context, element, bindings, left, top, width,
                            height, alpha, Math.min(Math.abs(scaleX), Math.abs(scaleY)));
            } catch (RuntimeException exception) {
                // Failures are logged once per type, and the inner finally still pops the element
                // pose, keeping the stack balanced so later elements and actors draw in the right
                // place.
                if (FAILED_ELEMENTS.add(element.type()))
                    CobbleNpcMod.LOGGER.warn(
                            "Could not render battle presentation element {}", element.type(), exception);
            } finally {
                matrices.popPose();
            }
        }
        // Actors with z above every element's z are drawn last, on top.
        while (modelIndex < models.size()) {
            ActorModel model = models.get(modelIndex++);
            renderActor(context, model.actor(), model.entity(), offsetX, offsetY, scaleX, scaleY,
                    model.hand(), model.tint(), model.tick());
        }
        } finally {
            // The colour is reset and pending geometry flushed while the scissor is still active,
            // so buffered draws are clipped. Only then are the shake pose popped and the scissor
            // removed.
            context.setColor(1f, 1f, 1f, 1f);
            context.flush();
            context.pose().popPose();
            context.disableScissor();
        }
    }

    /**
     * Holds one actor ready to draw: its pose at this tick, the live entity, the held-item
     * override, a tint between 0 and 1, and the tick.
     */
    private record ActorModel(BattlePresentationData.Actor actor, Entity entity,
            ItemStack hand, float tint, float tick) {}

    private static void addModel(List<ActorModel> models, BattlePresentationData.Actor actor,
                                 Entity entity, ItemStack hand, float tick) {
        // The animation resolves the actor's pose at this tick. Actors that are hidden, or that
        // lack a live LivingEntity, are not queued.
        var animated = actor.animation().at(actor, tick);
        if (!canRender(animated, entity)) return;
        // With no silhouette phase the tint is 1. Otherwise it stays 0 until start plus
        // silhouetteTicks, then ramps to 1 over 4 ticks. With start 10, silhouette 20 and tick 32,
        // the tint is (32-10-20)/4 = 0.5.
        models.add(new ActorModel(animated, entity, hand, actor.animation().silhouetteTicks() == 0
                ? 1f : clamp((tick - actor.animation().startTick() - actor.animation().silhouetteTicks()) / 4f, 0f, 1f), tick));
    }

    private static void renderStageBackground(GuiGraphics context,
                                              BattlePresentationData.StageBackground background, Projection projection,
                                              int stageWidth, int stageHeight) {
        // Skipped for a missing or blank image, near-zero opacity, or an image the asset store
        // cannot resolve.
        if (background == null || background.image().isBlank() || background.opacity() <= 0.001f) return;
        TextureMeta texture = textureMeta(background.image());
        if (texture == null) return;
        int x = Math.round(projection.offsetX());
        int y = Math.round(projection.offsetY());
        // The image fills the full projected stage rect, at least 1 px each way, with the
        // background's own crop and fit.
        int width = Math.max(1, Math.round(stageWidth * projection.scaleX()));
        int height = Math.max(1, Math.round(stageHeight * projection.scaleY()));
        drawImageFitted(context, texture, x, y, width, height, background.crop(),
                background.fit(), background.opacity());
    }

    private static void renderBackgroundTransition(GuiGraphics context,
            BattlePresentationData.BackgroundTransition transition, float tick, int durationTicks,
            int x, int y, int width, int height) {
        // Alpha is the opacity times a fade-in ramp from tick 0 and a fade-out ramp toward the
        // end. With opacity 0.8 and fadeIn 10, tick 5 gives 0.4. With duration 100 and fadeOut 20,
        // tick 90 multiplies by a further 0.5.
        if (transition == null || !transition.enabled() || transition.opacity() <= 0.001f) return;
        float alpha = transition.opacity();
        if (transition.fadeInTicks() > 0)
            alpha *= clamp(tick / transition.fadeInTicks(), 0f, 1f);
        if (transition.fadeOutTicks() > 0)
            alpha *= clamp((durationTicks - tick) / transition.fadeOutTicks(), 0f, 1f);
        if (alpha <= 0.001f) return;
        // A colour that cannot be parsed falls back to opaque black before the alpha is applied.
        context.fill(x, y, x + width, y + height,
                withAlpha(parseColor(transition.color(), 0xff000000), alpha));
    }

    /**
     * Entity types that have already failed to render, so each type's failure is logged once.
     */
    private static final Set<Object> FAILED_ACTORS = new HashSet<>();

    /**
     * An actor is drawable only when it is visible and its entity is a LivingEntity that is
     * neither removed nor dead.
     */
    private static boolean canRender(BattlePresentationData.Actor actor, Entity entity) {
        return actor != null && actor.visible()
                && entity instanceof LivingEntity living
                && !living.isRemoved() && living.isAlive();
    }

    static void renderActor(GuiGraphics context, BattlePresentationData.Actor actor, Entity entity,
                            float offsetX, float offsetY, float scaleX, float scaleY, ItemStack mainHandOverride) {
        // Entry point for callers outside the timeline: full tint and tick 0.
        renderActor(context, actor, entity, offsetX, offsetY, scaleX, scaleY, mainHandOverride, 1f, 0f);
    }

    private static void renderActor(GuiGraphics context, BattlePresentationData.Actor actor, Entity entity,
                            float offsetX, float offsetY, float scaleX, float scaleY, ItemStack mainHandOverride,
                            float tint, float tick) {
        if (!canRender(actor, entity)) return;
        // canRender already ensured a LivingEntity; this test binds the living variable.
        if (!(entity instanceof LivingEntity living)) return;
        // The actor position is the model's bottom-centre anchor, as the bounds in actorBounds
        // also assume.
        float screenX = offsetX + actor.x() * scaleX, screenY = offsetY + actor.y() * scaleY;
        // Render scale is pixels per block, with a floor of 4 so tiny fits stay visible.
        float renderScale = Math.max(4f, modelScale(actor, living)
                * viewportModelScale(actor, scaleX, scaleY));
        // Rotating by pi about Z flips the model upright in the y-down GUI space, with roll added
        // on top. Pitch is then applied about X and is also passed on for the camera orientation.
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI + radians(actor.roll()));
        Quaternionf pitchRotation = new Quaternionf().rotateX(actor.pitch() * 0.017453292F);
        rotation.mul(pitchRotation);
        // Saves every rotation field, current and previous, so the finally block can return the
        // live entity to its world state.
        float bodyYaw = living.yBodyRot, yaw = living.getYRot(), pitch = living.getXRot();
        float headYaw = living.yHeadRot, headYawO = living.yHeadRotO;
        float bodyYawO = living.yBodyRotO, yawO = living.yRotO, pitchO = living.xRotO;
        boolean nameVisible = living.isCustomNameVisible();
        try {
            // Sets current and previous rotations to the same actor values, so partial-tick
            // interpolation cannot blend toward the world pose. The name tag is hidden so it does
            // not appear in the presentation.
            living.setCustomNameVisible(false);
            living.yBodyRot = actor.yaw();
            living.setYRot(actor.yaw());
            living.setXRot(actor.pitch());
            living.yHeadRot = actor.yaw();
            living.yHeadRotO = living.yBodyRotO = actor.yaw();
            living.yRotO = actor.yaw();
            living.xRotO = actor.pitch();
            // The pose context carries the actor, the hand override and the tint to the model
            // renderers, and is closed when the draw ends.
            try (var ignored = BattleActorPoseContext.activate(actor, living, mainHandOverride,tint)) {
                context.flush();
                // 256 clears the depth buffer so the model is not clipped by earlier GUI geometry
                RenderSystem.clear(256, Minecraft.ON_OSX);
                drawLivingModel(context, screenX, screenY, renderScale, rotation, pitchRotation, living, actor, tick);
                context.flush();
                RenderSystem.clear(256, Minecraft.ON_OSX);
            }
        } catch (RuntimeException | LinkageError exception) {
            // The catch also covers LinkageError, so a render path whose classes cannot be linked
            // is logged once per entity type instead of breaking the frame.
            if (FAILED_ACTORS.add(living.getType()))
                CobbleNpcMod.LOGGER.warn(
                        "Could not render battle presentation actor {}", living.getType(), exception);
        } finally {
            // Runs even on failure, so the entity never keeps the presentation pose or the hidden
            // name.
            context.setColor(1f, 1f, 1f, 1f);
            living.yBodyRot = bodyYaw; living.setYRot(yaw); living.setXRot(pitch);
            living.yHeadRot = headYaw; living.yHeadRotO = headYawO;
            living.yBodyRotO = bodyYawO; living.yRotO = yawO; living.xRotO = pitchO;
            living.setCustomNameVisible(nameVisible);
        }
    }

    /**
     * Model renderers are tried in order: the gecko path unless the entity has a BBS visual, then
     * the Pokemon motion path, then the vanilla entity dispatcher. The first one that reports
     * success ends the draw, and the finally block restores camera orientation, shadows, pose and
     * lighting on every path.
     */
    private static void drawLivingModel(GuiGraphics context, float x, float y, float scale,
                                        Quaternionf rotation, Quaternionf pitch,
                                        LivingEntity living,
                                        BattlePresentationData.Actor actor, float tick) {
        Minecraft client = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = client.getEntityRenderDispatcher();
        Quaternionf previousRotation = new Quaternionf(dispatcher.cameraOrientation());
        PoseStack matrices = context.pose();
        matrices.pushPose();
        try {
            // z 50 lifts the model above the flat GUI layer. The negative z scale mirrors depth to
            // match the flipped rotation.
            matrices.translate(x, y, 50f); matrices.scale(scale, scale, -scale);
            matrices.mulPose(rotation);
            Lighting.setupForEntityInInventory();
            // The camera is turned opposite to the actor pitch and half a turn about Y, so
            // camera-facing parts face the viewer.
            dispatcher.overrideCameraOrientation(new Quaternionf(pitch).conjugate()
                    .rotateY((float) Math.PI));
            dispatcher.setRenderShadow(false);
            if (!BattlePresentationActorModel.hasBbsVisual(living)
                    && BattlePresentationGeckoMotion.render(context, living,
                            actor.animation().gecko(), tick, actor.yaw())) return;
            if (BattlePresentationPokemonMotion.render(context, living,
                    actor.animation().pokemon(), tick, actor.yaw())) return;
            // Only the vanilla path needs the frame's partial tick. 0xf000f0 is the packed
            // full-bright light value, so the model is lit the same in any world lighting.
            float delta = client.getTimer().getGameTimeDeltaPartialTick(false);
            RenderSystem.runAsFancy(() ->
                    dispatcher.render(living, 0, 0, 0, actor.yaw(), delta, matrices,
                            context.bufferSource(), 0xf000f0));
            context.flush();
        } finally {
            dispatcher.overrideCameraOrientation(previousRotation); dispatcher.setRenderShadow(true);
            matrices.popPose(); Lighting.setupFor3DItems();
        }
    }

    /**
     * Without fitToModel the actor scale is used as is. Otherwise the scale is divided by the
     * model's visual extent, which is the largest of several size estimates with a floor of 0.25.
     * A 1.8 tall, 0.6 wide bounding box gives max(1.8, 0.75) = 1.8.
     */
    private static float modelScale(BattlePresentationData.Actor actor,
                                    LivingEntity living) {
        if (!actor.animation().fitToModel()) return actor.scale();
        float extent = Math.max(0.25f, Math.max(living.getBbHeight(), living.getBbWidth() * 1.25f));
        if (CustomNpcIntegration.isLoaded() && living instanceof EntityNPCInterface npc)
            extent = Math.max(extent, BattlePresentationGeckoMotion.displaySize(npc) * 1.9f / 5f);
        // Size lookups from integrations are best effort: a failure keeps the extent found so far.
        if (CobbleNpcActorData.isNpc(living)) {
            try {
                extent = Math.max(extent, CobbleNpcRenderer.presentationExtent(living));
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        if (living instanceof PokemonEntity pokemon
                && pokemon.getDelegate() instanceof PosableState state) {
            try {
                PosableModel poser = VaryingModelRepository.INSTANCE.getPoser(
                                pokemon.getPokemon().getSpecies().getResourceIdentifier(), state);
                float profile = poser.getProfileScale();
                // Visual size is 1.4 over the poser's profile scale, times the form's base scale
                // and the Pokemon's scale modifier. Profile 0.7 with both factors at 1 gives 2.0.
                float visual = 1.4f / Math.max(0.01f, profile)
                        * pokemon.getPokemon().getForm().getBaseScale()
                        * pokemon.getPokemon().getScaleModifier();
                // Applied only when the profile is positive and the result is finite, so a
                // degenerate poser cannot blow up the extent.
                if (Float.isFinite(visual) && profile > 0f) extent = Math.max(extent, visual);
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        return actor.scale() / BattlePresentationGeckoMotion.fittedExtent(living, extent);
    }

    /**
     * Uses the smaller absolute stage scale, so a model is never stretched when the stage projects
     * unevenly; the actor argument is not read.
     */
    private static float viewportModelScale(BattlePresentationData.Actor actor, float x, float y) {
        return Math.min(Math.abs(x), Math.abs(y));
    }

    /** Screen-space edit bounds of an actor's rendered model after scene projection. */
    static ActorBounds actorBounds(BattlePresentationData data, BattlePresentationData.Actor actor,
                           Entity entity, int viewportX, int viewportY, int viewportW, int viewportH) {
        // Returns null when the actor would not be drawn. Otherwise it repeats renderActor's
        // position and scale maths so the hit box lines up with the drawn model.
        if (data == null || !canRender(actor, entity)
                || !(entity instanceof LivingEntity living)
                || viewportW <= 0 || viewportH <= 0) return null;
        Projection projection = projection(data, viewportX, viewportY, viewportW, viewportH);
        float screenX = projection.offsetX() + actor.x() * projection.scaleX();
        float screenY = projection.offsetY() + actor.y() * projection.scaleY();
        float renderScale = Math.max(4f, modelScale(actor, living)
                * viewportModelScale(actor, projection.scaleX(), projection.scaleY()));
        // The box is the bounding box times the render scale, at least 12 px each way, with
        // padding of 10% of the scale but no less than 5 px. It sits with screenY as its bottom.
        // At render scale 40 with a 1.8 by 0.6 box, it is 72 tall and 24 wide with 5 px padding.
        float entityHeight = Math.max(0.1f, living.getBbHeight());
        float entityWidth = Math.max(0.1f, living.getBbWidth());
        float height = Math.max(12f, renderScale * entityHeight);
        float width = Math.max(12f, renderScale * entityWidth);
        float padding = Math.max(5f, renderScale * 0.10f);
        int left = (int) Math.floor(screenX - width / 2f - padding);
        int top = (int) Math.floor(screenY - height - padding);
        int right = (int) Math.ceil(screenX + width / 2f + padding);
        int bottom = (int) Math.ceil(screenY + padding);
        // Right and bottom stay at least 1 px past left and top, so the box is never empty.
        return new ActorBounds(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));
    }

    static StagePoint stagePoint(BattlePresentationData data, double screenX, double screenY,
                         int viewportX, int viewportY, int viewportW, int viewportH) {
        Projection projection = projection(data, viewportX, viewportY, viewportW, viewportH);
        // Inverts the stage projection. A near-zero scale is treated as 1 to avoid dividing by
        // zero.
        float x = (float) ((screenX - projection.offsetX()) / nonZero(projection.scaleX()));
        float y = (float) ((screenY - projection.offsetY()) / nonZero(projection.scaleY()));
        return new StagePoint(x, y);
    }

    static ElementGeometry elementGeometry(BattlePresentationData data,
                               BattlePresentationData.Element element, float tick, int viewportX,
                               int viewportY, int viewportW, int viewportH) {
        // Returns null outside the element's tick window, matching where render skips it.
        if (data == null || element == null || viewportW <= 0 || viewportH <= 0
                || tick < element.startTick() || tick > element.endTick()) return null;
        Projection projection = projection(data, viewportX, viewportY, viewportW, viewportH);
        // Progress runs from 0 to 1 across the element window before easing, for example start 10,
        // end 30, tick 20 gives 0.5. A zero-length window divides by 1 instead.
        float progress = ease(clamp((tick - element.startTick())
                / Math.max(1f, element.endTick() - element.startTick()), 0f, 1f), element.easing());
        float x = projection.offsetX() + lerp(element.from().x(), element.to().x(), progress) * projection.scaleX();
        float y = projection.offsetY() + lerp(element.from().y(), element.to().y(), progress) * projection.scaleY();
        float width = Math.max(1f, element.width() * projection.scaleX());
        float height = Math.max(1f, element.height() * projection.scaleY());
        float scale = lerp(element.from().scale(), element.to().scale(), progress);
        float rotation = lerp(element.from().rotation(), element.to().rotation(), progress);
        // Returns the screen-space centre, the pivot the element is rotated and scaled around, not
        // the top-left corner.
        return new ElementGeometry(x + width / 2f, y + height / 2f, width, height, scale, rotation);
    }

    static float elementAlpha(BattlePresentationData.Element element, float tick) {
        // A null element reports zero alpha, which callers can treat as invisible.
        return element == null ? 0f : PresentationMathCompat.sample(element, tick).alpha();
    }

    static void renderRegionPreview(GuiGraphics context, BattlePresentationData data, float tick,
                                    int x, int y, int w, int h) {
        Projection p = projection(data, x, y, w, h);
        // Fills the whole preview box dark, then draws only the region layer at the projected
        // stage rect, without actors, elements or particles.
        context.fill(x, y, x + w, y + h, 0xFF111820);
        BattlePresentationRegionRenderer.draw(context, data.stageBackground().region(), tick / data.durationTicks(),
                Math.round(p.offsetX()), Math.round(p.offsetY()),
                Math.round(data.stageWidth() * p.scaleX()), Math.round(data.stageHeight() * p.scaleY()));
    }

    private static Projection projection(BattlePresentationData data, int viewportX,
            int viewportY, int viewportW, int viewportH) {
        // The four values are read in the order x offset, y offset, x scale, y scale.
        float[] p = PresentationMathCompat.projection(data.stageWidth(), data.stageHeight(),
                viewportX, viewportY, viewportW, viewportH, data.fit());
        return new Projection(p[0], p[1], p[2], p[3]);
    }
    /**
     * Draws through the shared image API when it links, with any fit other than contain sent as
     * stretch. If that API throws a LinkageError, it falls back to a local crop-and-fit blit.
     */
    private static void drawImageFitted(GuiGraphics context, TextureMeta texture,
                                        int x, int y, int width, int height, LayoutCrop crop, String fit,
                                        float alpha) {
        if (texture == null || alpha <= 0.001f || width <= 0 || height <= 0) return;
        try {
            PresentationImages.draw(context, new TextureAssetReference(texture.id().toString(),
                    texture.width(), texture.height()), x, y, width, height, crop,
                    "contain".equals(fit) ? "contain" : "stretch", alpha);
            return;
        } catch (LinkageError ignored) {}
        // The crop is clamped into the texture, with at least 1 px each way. On a 64 by 64
        // texture, a crop at x 60 with width 20 becomes sx 60 and sw 4.
        int sourceWidth = Math.max(1, texture.width()), sourceHeight = Math.max(1, texture.height());
        int sx = 0, sy = 0, sw = sourceWidth, sh = sourceHeight;
        LayoutCrop safeCrop = crop == null ? LayoutCrop.none() : crop;
        if (safeCrop.enabled() && safeCrop.width() > 0 && safeCrop.height() > 0) {
            sx = clamp(safeCrop.x(), 0, Math.max(0, sourceWidth - 1));
            sy = clamp(safeCrop.y(), 0, Math.max(0, sourceHeight - 1));
            sw = clamp(safeCrop.width(), 1, Math.max(1, sourceWidth - sx));
            sh = clamp(safeCrop.height(), 1, Math.max(1, sourceHeight - sy));
        }
        int dx = x, dy = y, dw = Math.max(1, width), dh = Math.max(1, height);
        // Contain keeps the aspect ratio and centres the image. A 64 by 64 source in a 100 by 50
        // box scales by 0.78125 to 50 by 50 and is shifted right by 25.
        if ("contain".equals(fit)) {
            double scale = Math.min((double) dw / sw, (double) dh / sh);
            int fittedWidth = Math.max(1, (int) Math.round(sw * scale));
            int fittedHeight = Math.max(1, (int) Math.round(sh * scale));
            dx += Math.max(0, (dw - fittedWidth) / 2); dy += Math.max(0, (dh - fittedHeight) / 2);
            dw = Math.min(dw, fittedWidth); dh = Math.min(dh, fittedHeight);
        }
        // The alpha goes through the shader colour and is reset straight after, so later GUI draws
        // stay opaque.
        context.setColor(1f, 1f, 1f, clamp(alpha, 0f, 1f));
        context.blit(texture.id(), dx, dy, dw, dh, sx, sy, sw, sh, sourceWidth, sourceHeight);
        context.setColor(1f, 1f, 1f, 1f);
    }
    private static float ease(float value, String easing) {
        return PresentationMathCompat.ease(value, easing);
    }
    private static TextureMeta textureMeta(String value) {
        // Returns null when the shared asset store cannot resolve the value, which callers treat
        // as no image.
        var texture = BattlePresentationImageAssets.shared().resolve(value);
        return texture == null ? null : new TextureMeta(texture.id(), texture.width(), texture.height());
    }
    /**
     * Replaces each {key} with its value in the map's iteration order, so a value that contains
     * another placeholder may or may not be expanded. A null template yields an empty string.
     */
    private static String bind(String value, Map<String, String> bindings) {
        String result = value == null ? "" : value;
        if (bindings == null) return result;
        for (Map.Entry<String, String> entry : bindings.entrySet())
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        return result;
    }
    /**
     * Accepts six or eight hex digits with an optional leading #. Six digits become opaque ARGB,
     * and eight are taken as ARGB through a long parse because values above 7fffffff overflow int
     * parsing. Any other length or invalid digit returns the fallback.
     */
    static int parseColor(String value, int fallback) {
        String clean = value == null ? "" : value.trim();
        if (clean.startsWith("#")) clean = clean.substring(1);
        try {
            if (clean.length() == 6) return 0xff000000 | Integer.parseInt(clean, 16);
            if (clean.length() == 8) return (int) Long.parseLong(clean, 16);
        } catch (RuntimeException ignored) { }
        return fallback;
    }
    /**
     * Scales the existing alpha byte and clamps it to 0 to 255. 0x80ff0000 at alpha 0.5 gives
     * 128*0.5 = 64, so 0x40ff0000.
     */
    private static int withAlpha(int color, float alpha) {
        int base = color >>> 24;
        return (Math.max(0, Math.min(255, Math.round(base * alpha))) << 24) | (color & 0x00ffffff);
    }
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    private static float radians(float degrees) { return degrees * 0.017453292F; }
    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }
    private static float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }
    private static float nonZero(float value) { return Math.abs(value) < 0.0001f ? 1f : value; }
    private static PreparedElement prepared(BattlePresentationData.Element element) {
        // A missing or unparsable element colour defaults to opaque white.
        return PREPARED.computeIfAbsent(element, value -> new PreparedElement(
                parseColor(value.color(), 0xffffffff), textureMeta(value.image())));
    }
    private record PreparedElement(int color, TextureMeta texture) { }
    /**
     * Half-open screen rectangle: left and top are inside, right and bottom are outside.
     */
    record ActorBounds(int left, int top, int right, int bottom) {
        boolean contains(double x, double y) {
            return x >= left && x < right && y >= top && y < bottom;
        }
    }
    record StagePoint(float x, float y) { }
    record LocalPoint(float x, float y) { }
    record ScreenPoint(float x, float y) { }

    /**
     * An element's placement on screen, with rotation in degrees about its centre. localPoint and
     * screenPoint are inverse transforms between screen space and the element's own unrotated,
     * unscaled space.
     */
    record ElementGeometry(float centerX, float centerY, float width, float height, float scale, float rotation) {
        LocalPoint localPoint(double screenX, double screenY) {
            double dx = screenX - centerX, dy = screenY - centerY;
            double radians = -Math.toRadians(rotation);
            double rotatedX = dx * Math.cos(radians) - dy * Math.sin(radians);
            double rotatedY = dx * Math.sin(radians) + dy * Math.cos(radians);
            // A near-zero scale is treated as 1, so the inverse never divides by zero.
            float safeScale = Math.abs(scale) < 0.0001f ? 1f : scale;
            return new LocalPoint((float) (rotatedX / safeScale), (float) (rotatedY / safeScale));
        }
        boolean contains(double x, double y) {
            LocalPoint point = localPoint(x, y);
            return point.x() >= -width / 2f && point.x() <= width / 2f
                    && point.y() >= -height / 2f && point.y() <= height / 2f;
        }
        boolean resizeHandle(double x, double y) {
            LocalPoint point = localPoint(x, y);
            // The resize handle is a square at the bottom-right corner, reaching 11 units inside
            // and 4 units outside the edges, measured in local units.
            return point.x() >= width / 2f - 11f && point.x() <= width / 2f + 4f
                    && point.y() >= height / 2f - 11f && point.y() <= height / 2f + 4f;
        }
        ScreenPoint rotationHandlePoint() {
            // The handle sits 18 screen pixels above the top edge whatever the element scale,
            // because the offset is divided by the scale here and multiplied back in screenPoint.
            // The scale is floored at 0.05 so the offset stays bounded.
            float safeScale = Math.max(0.05f, Math.abs(scale));
            return screenPoint(0f, -height / 2f - 18f / safeScale);
        }
        ScreenPoint topCenterPoint() {
            return screenPoint(0f, -height / 2f);
        }
        boolean rotationHandle(double x, double y) {
            ScreenPoint handle = rotationHandlePoint();
            double dx = x - handle.x(), dy = y - handle.y();
            // A hit is a circle of radius 8 screen pixels around the rotation handle (8 squared is
            // 64).
            return dx * dx + dy * dy <= 64.0;
        }
        ScreenPoint screenPoint(float localX, float localY) {
            // Scales, rotates by the element's angle, then moves to the centre, which is the
            // forward version of localPoint.
            double scaledX = localX * scale, scaledY = localY * scale;
            double radians = Math.toRadians(rotation);
            return new ScreenPoint((float) (centerX + scaledX * Math.cos(radians)
                    - scaledY * Math.sin(radians)),
                    (float) (centerY + scaledX * Math.sin(radians)
                            + scaledY * Math.cos(radians)));
        }
    }
    private record TextureMeta(ResourceLocation id, int width, int height) { }
    private record Projection(float offsetX, float offsetY, float scaleX, float scaleY) { }
}
