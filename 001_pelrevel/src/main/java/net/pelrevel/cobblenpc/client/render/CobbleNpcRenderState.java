/*
 * Keeps Cobblemon's per-entity pose state for one NPC across frames, along with its scheduler,
 * motion samples and Alpha eye helper. update runs each frame before posing. It samples or resets
 * motion, pushes the current aspects, and wipes animations, quirks and the scheduler when the
 * species changes. It then advances age and the scheduler by the ticks elapsed since the last
 * call. shouldPlay reports each new play nonce once, so a requested animation starts a single
 * time.
 */
package net.pelrevel.cobblenpc.client.render;

import com.cobblemon.mod.common.api.scheduling.SchedulingTracker;
import com.cobblemon.mod.common.client.render.models.blockbench.PosableState;

import net.pelrevel.cobblenpc.CobbleNpcData;
import net.pelrevel.cobblenpc.CobbleNpcMotionTracker;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Retains Cobblemon's per-entity pose memory and scheduler across frames for NPCs. */
public final class CobbleNpcRenderState extends PosableState {
    /**
     * Package-private so the renderer can prepare and draw eyes with this state.
     */
    final CobbleNpcAlphaEyes alphaEyes = new CobbleNpcAlphaEyes();
    /**
     * Not final because a species change swaps in a fresh tracker.
     */
    private SchedulingTracker schedulingTracker = new SchedulingTracker();
    private final CobbleNpcMotionTracker motionTracker = new CobbleNpcMotionTracker();

    private LivingEntity entity;
    private long lastPlayNonce;
    private String lastSpecies = "";
    /**
     * Integer.MIN_VALUE means no tick has been seen yet, so the first update does not advance the
     * scheduler.
     */
    private int lastSchedulerTick = Integer.MIN_VALUE;

    public CobbleNpcRenderState(LivingEntity entity) {
        this.entity = entity;
    }

    @Override
    public Entity getEntity() {
        return entity;
    }

    @Override
    public SchedulingTracker getSchedulingTracker() {
        return schedulingTracker;
    }

    @Override
    public void updatePartialTicks(float partialTicks) {
        // Only records the partial tick; no other update is done here.
        setCurrentPartialTicks(partialTicks);
    }

    /** Keeps state keyed to one entity ID and clears it whenever that NPC changes species. */
    public void update(LivingEntity npc, CobbleNpcData data) {
        Entity minecraftEntity = npc;
        // A different entity object restarts motion sampling from its current position instead of
        // measuring a jump from the old one.
        if (entity != npc) motionTracker.reset(minecraftEntity.tickCount, minecraftEntity.getX(), minecraftEntity.getZ());
        else motionTracker.sample(minecraftEntity.tickCount, minecraftEntity.getX(), minecraftEntity.getZ());
        entity = npc;
        setCurrentAspects(data.aspectSet());
        // The first call always runs this, since lastSpecies starts empty, and clears all pose and
        // animation memory.
        if (!lastSpecies.equals(data.species())) {
            reset();
            setCurrentPose(null);
            setPrimaryAnimation(null);
            getActiveAnimations().clear();
            getQuirks().clear();
            getRenderQueue().clear();
            schedulingTracker = new SchedulingTracker();
            lastSchedulerTick = Integer.MIN_VALUE;
            lastSpecies = data.species();
        }
        updateAge(minecraftEntity.tickCount);
        int tick = minecraftEntity.tickCount;
        // The scheduler moves by elapsed ticks at 20 per second; going from tick 100 to 103
        // advances it 0.15 seconds. A tick that is equal to or lower than the last one advances
        // nothing.
        if (lastSchedulerTick != Integer.MIN_VALUE && tick > lastSchedulerTick) {
            schedulingTracker.update((tick - lastSchedulerTick) / 20.0F);
        }
        lastSchedulerTick = tick;
    }

    /** Reports whether the NPC is moving according to its sampled positions. */
    public boolean isActuallyMoving() {
        return motionTracker.isMoving(entity.tickCount);
    }

    public boolean shouldPlay(CobbleNpcData data) {
        // A nonce of 0, a repeated nonce, or a blank animation name all return false, and only a
        // new nonce is recorded.
        if (data.playNonce() == 0L || data.playNonce() == lastPlayNonce || data.animation().isBlank()) return false;
        lastPlayNonce = data.playNonce();
        return true;
    }
}
