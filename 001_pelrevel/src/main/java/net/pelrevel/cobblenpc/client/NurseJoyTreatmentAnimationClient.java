/*
 * Keeps, per NPC UUID, when a server-reported treatment animation started and when that record
 * lapses, and exposes render values derived from it for the current thread. receive adds or
 * removes entries. A renderer calls activate for an NPC, reads current while drawing, then closes
 * the returned Scope, which puts back whatever state was set before, so nested activations unwind
 * in order.
 */
package net.pelrevel.cobblenpc.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.pelrevel.cobblenpc.nursejoy.NurseJoyNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Client-side bookkeeping and thread-local render context for server-authored treatment motion. */
public final class NurseJoyTreatmentAnimationClient {
    /**
     * Each active payload moves expiry to the current world tick plus 60; received at 1000, the
     * entry is dropped after 1060 unless refreshed.
     */
    private static final long REFRESH_GRACE_TICKS = 60L;
    private static final Map<UUID, ActiveAnimation> ACTIVE = new ConcurrentHashMap<>();
    private static final ThreadLocal<RenderState> RENDERING = new ThreadLocal<>();

    private NurseJoyTreatmentAnimationClient() {
    }

    public static void receive(NurseJoyNetworking.TreatmentAnimationPayload payload) {
        if (!payload.active()) {
            ACTIVE.remove(payload.npcUuid());
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // Without a level the tick is taken as 0.
        long worldTick = client.level == null ? 0L : client.level.getGameTime();
        ACTIVE.put(payload.npcUuid(), new ActiveAnimation(payload.startedAtEntityAge(),
                worldTick + REFRESH_GRACE_TICKS));
    }

    /** Installs the treatment render state for this NPC until the returned scope is closed. */
    public static Scope activate(LivingEntity npc, float tickDelta) {
        return CustomNpcAccess.activate(npc, tickDelta);
    }

    private static final class CustomNpcAccess {
        static Scope activate(LivingEntity npc, float tickDelta) {
            if (npc == null) return Scope.EMPTY;
            Entity entity = npc;
            UUID npcUuid = entity.getUUID();
            ActiveAnimation animation = ACTIVE.get(npcUuid);
            if (animation == null) return Scope.EMPTY;
            Minecraft client = Minecraft.getInstance();
            long worldTick = client.level == null ? 0L : client.level.getGameTime();
            if (worldTick > animation.expiresAtWorldTick()) {
                // The two-argument remove drops the entry only if it is still this record, so a
                // refresh stored meanwhile survives.
                ACTIVE.remove(npcUuid, animation);
                return Scope.EMPTY;
            }
            RenderState previous = RENDERING.get();
            // Elapsed is clamped at 0; tickCount 110, delta 0.5 and start 100 give 10.5, so blend
            // is smoothStep(0.875) ≈ 0.957.
            float elapsed = Math.max(0f, entity.tickCount + tickDelta - animation.startedAtEntityAge());
            // Ease into the pose over the first 12 ticks.
            float blend = smoothStep(Math.min(1f, elapsed / 12f));
            RENDERING.set(new RenderState(elapsed, blend));
            // The scope holds the previous state so close can restore it.
            return new Scope(previous, true);
        }
    }

    public static RenderState current() {
        return RENDERING.get();
    }

    /**
     * RENDERING is cleared only for the calling thread.
     */
    public static void clear() {
        ACTIVE.clear();
        RENDERING.remove();
    }

    private static float smoothStep(float value) {
        // Maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        return value * value * (3f - 2f * value);
    }

    private record ActiveAnimation(int startedAtEntityAge, long expiresAtWorldTick) {
    }

    public record RenderState(float elapsedTicks, float blend) {
    }

    public static final class Scope implements AutoCloseable {
        /**
         * Returned when nothing was installed; closing it changes nothing.
         */
        private static final Scope EMPTY = new Scope(null, false);
        private final RenderState previous;
        private final boolean active;
        /**
         * Stops a second close from restoring the previous state again.
         */
        private boolean closed;

        private Scope(RenderState previous, boolean active) {
            this.previous = previous;
            this.active = active;
        }

        @Override
        public void close() {
            if (!active || closed) return;
            closed = true;
            if (previous == null) RENDERING.remove();
            else RENDERING.set(previous);
        }
    }
}
