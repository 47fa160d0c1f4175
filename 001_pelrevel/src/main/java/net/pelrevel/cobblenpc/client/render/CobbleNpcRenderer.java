/*
 * Draws a Cobblemon model in place of a living NPC, using one shared entity model and a per-entity
 * render state. stateFor finds or creates the state, pruning states whose entity is gone or in
 * another level. renderModel updates the state, picks a poser and pose, sets up the shared model's
 * context and animations, then draws it rotated and scaled. The world render path also runs Alpha
 * eyes and shining particles; the preview path skips both but may start a requested animation.
 * presentationExtent uses the same state and poser to report the model's scaled height profile.
 */
package net.pelrevel.cobblenpc.client.render;

import com.cobblemon.mod.common.client.render.models.blockbench.PosableModel;
import com.cobblemon.mod.common.client.render.models.blockbench.repository.VaryingModelRepository;
import com.cobblemon.mod.common.entity.PoseType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.pelrevel.cobblenpc.CobbleNpcData;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Draws a Cobblemon model for an ordinary Minecraft living entity. */
public final class CobbleNpcRenderer {
    /**
     * One model for all NPCs; its context is rewritten before each draw, so draws must not
     * interleave.
     */
    private static final CobbleNpcEntityModel MODEL = new CobbleNpcEntityModel();
    /**
     * Keyed by entity ID; the value is checked against the entity object because IDs can be
     * reused.
     */
    private static final Map<Integer, CobbleNpcRenderState> STATES = new HashMap<>();
    /** Tick on which each NPC last spawned a shining particle. */
    private static final Map<Entity, Integer> LAST_PARTICLE_TICK = new WeakHashMap<>();

    private CobbleNpcRenderer() {}

    private static CobbleNpcRenderState stateFor(LivingEntity npc) {
        Entity entity = npc;
        // Stale states are dropped on each lookup: removed entities, missing entities, and
        // entities outside the current NPC's level.
        STATES.values().removeIf(s -> s.getEntity() == null || s.getEntity().isRemoved()
            || s.getEntity().level() != entity.level());
        return STATES.compute(entity.getId(), (id, previous) ->
            previous == null || previous.getEntity() != npc ? new CobbleNpcRenderState(npc) : previous);
    }

    /** Returns Cobblemon's vertical profile for the selected species and aspects, scaled by the NPC. */
    public static float presentationExtent(LivingEntity npc) {
        CobbleNpcData data = CobbleNpcData.fromNpc(npc);
        ResourceLocation species = ResourceLocation.tryParse(data.species());
        if (!data.enabled() || species == null) return 0.0F;
        CobbleNpcRenderState state = stateFor(npc);
        // Updating here advances the same state the renderer uses, so the poser matches the NPC's
        // current aspects.
        state.update(npc, data);
        var poser = VaryingModelRepository.INSTANCE.getPoser(species, state);
        if (poser == null || poser.getProfileScale() <= 0.0F) return 0.0F;
        // With a profile scale of 0.7 and display scale 1.0 the extent is 1.4 / 0.7 × 1.0 = 2.0. A
        // display scale below 0.05 is clamped to 0.05.
        float extent = 1.4F / poser.getProfileScale() * Math.max(0.05F, data.displayScale());
        return Float.isFinite(extent) ? extent : 0.0F;
    }

    /** Renders the NPC's Cobblemon model and returns false when nothing was drawn. */
    public static boolean render(LivingEntity npc, float yaw, float tickDelta,
            PoseStack matrices, MultiBufferSource buffers, int light) {
        CobbleNpcData data = CobbleNpcData.fromNpc(npc);
        if (!data.enabled()) return false;
        CobbleNpcRenderState state = stateFor(npc);
        boolean rendered = renderModel(npc, data, state, yaw, tickDelta, matrices, buffers, light, false);
        // Particles are spawned only when the model was actually drawn, and never from the preview
        // path.
        if (rendered) spawnShiningParticles(npc, data);
        return rendered;
    }

    /** Renders the same NPC render path inside the edit preview. */
    public static boolean renderPreview(LivingEntity npc, CobbleNpcData data, CobbleNpcRenderState state,
                                        float yaw, float tickDelta, PoseStack matrices, MultiBufferSource buffers, int light) {
        if (!data.enabled()) return false;
        return renderModel(npc, data, state, yaw, tickDelta, matrices, buffers, light, true);
    }

    private static boolean renderModel(LivingEntity npc, CobbleNpcData data, CobbleNpcRenderState state,
                                       float yaw, float tickDelta, PoseStack matrices, MultiBufferSource buffers,
                                       int light, boolean preview) {
        ResourceLocation species = ResourceLocation.tryParse(data.species());
        if (species == null || state == null) return false;
        Entity entity = npc;
        state.update(npc, data);
        VaryingModelRepository repository = VaryingModelRepository.INSTANCE;
        PosableModel poser = repository.getPoser(species, state);
        if (poser == null) return false;
        // Context is set before the poser shares it, without a texture; the texture is resolved
        // after the pose is chosen and set again below.
        MODEL.setCobbleNpcContext(state, data, species, null);
        MODEL.setPosableModel(poser);
        poser.setContext(MODEL.getContext());
        state.setCurrentModel(poser);
        // The requested or auto-detected pose is passed as the first choice to the poser.
        state.setPoseToFirstSuitable(resolvePose(data, npc, state));
        // Only the preview plays animations on request, and shouldPlay lets each nonce start it
        // once.
        if (preview && state.shouldPlay(data))
            state.addFirstAnimation(Set.of(data.animation().trim()));
        state.updatePartialTicks(tickDelta);

        matrices.pushPose();
        LivingEntity livingNpc = npc;
        // The preview uses the given yaw directly; in the world, body yaw is interpolated between
        // the previous and current tick.
        float bodyYaw = preview ? yaw : Mth.rotLerp(tickDelta, livingNpc.yBodyRotO, livingNpc.yBodyRot);
        matrices.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
        // Mirrors X and flips Y to go from world space into Minecraft's down-facing model space.
        matrices.scale(-1.0F, -1.0F, 1.0F);
        float scale = Math.max(0.05F, data.displayScale());
        matrices.scale(scale, scale, scale);
        ResourceLocation texture = repository.getTexture(species, state);
        MODEL.setCobbleNpcContext(state, data, species, texture);
        MODEL.setupEntityTypeContext(npc);
        VertexConsumer buffer = buffers.getBuffer(RenderType.entityCutout(texture));
        poser.setLayerContext(buffers, state, repository.getLayers(species, state));
        // Limb and head inputs are zero; only the age, tick count plus partial tick, drives
        // animations.
        MODEL.setupAnim(npc, 0, 0, entity.tickCount + tickDelta, 0, 0);
        // Eyes are prepared after animations so their locators reflect the current pose.
        if (!preview) state.alphaEyes.prepare(npc, data, poser, tickDelta);
        // Shift to the model's root position.
        matrices.translate(0.0, -1.5, 0.0);
        // 0xFFFFFFFF draws with full white color and full alpha, leaving the texture unchanged.
        MODEL.renderToBuffer(matrices, buffer, light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        // Tint and layer context are reset after drawing because the poser is shared through the
        // repository.
        poser.setRed(1.0F);
        poser.setGreen(1.0F);
        poser.setBlue(1.0F);
        poser.resetLayerContext();
        matrices.popPose();
        // Drawn after popPose, so the eye effect receives the caller's transform, not the rotated
        // and scaled one.
        if (!preview) state.alphaEyes.render(tickDelta, matrices, buffers);
        return true;
    }

    private static PoseType resolvePose(CobbleNpcData data, LivingEntity npc, CobbleNpcRenderState state) {
        // Any pose name other than AUTO is parsed as a PoseType, and an unknown name falls back to
        // STAND.
        String pose = data.pose().toUpperCase(Locale.ROOT);
        if (!"AUTO".equals(pose)) {
            try {
                return PoseType.valueOf(pose);
            } catch (IllegalArgumentException ignored) {
                return PoseType.STAND;
            }
        }
        Entity entity = npc;
        // AUTO checks in order: water gives SWIM, airborne gives HOVER, then WALK or STAND from
        // sampled movement.
        if (entity.isInWater()) return PoseType.SWIM;
        if (!entity.onGround()) return PoseType.HOVER;
        return state.isActuallyMoving() ? PoseType.WALK : PoseType.STAND;
    }

    private static void spawnShiningParticles(LivingEntity npc, CobbleNpcData data) {
        Entity entity = npc;
        Level world = entity.level();
        // Shining NPCs spawn at most on ticks divisible by 8.
        if (!data.shining() || world == null || entity.tickCount % 8 != 0) return;
        // render can run several frames in the same tick; the stored tick makes only the first of
        // them spawn a particle.
        Integer lastTick = LAST_PARTICLE_TICK.put(entity, entity.tickCount);
        if (lastTick != null && lastTick == entity.tickCount) return;
        // The particle spawns within the entity's box width around its center, up to its height,
        // with a 0.5-block minimum height range.
        double x = entity.getX() + (world.random.nextDouble() - 0.5) * entity.getBbWidth();
        double y = entity.getY() + world.random.nextDouble() * Math.max(0.5, entity.getBbHeight());
        double z = entity.getZ() + (world.random.nextDouble() - 0.5) * entity.getBbWidth();
        world.addParticle(ParticleTypes.END_ROD, x, y, z, 0.0, 0.015, 0.0);
    }
}
