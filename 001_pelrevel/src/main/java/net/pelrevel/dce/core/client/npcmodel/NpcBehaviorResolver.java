/*
 * Chooses the behavior and animation binding an NPC's model should play on the client. An override
 * signal with a clip wins outright and carries its own speed and synchronized start tick.
 * Otherwise the entity's state is checked in priority order: death, hurt, attack (skipped when
 * attack has no mapping), a directly mapped custom behavior, sprint, walk, then idle. Each
 * decision carries a speed from NpcAnimationSpeed and an event token marking when hurt or attack
 * began. Movement is judged from the walk animation's speed, read by reflection.
 */
package net.pelrevel.dce.core.client.npcmodel;

import java.lang.reflect.Method;

import net.pelrevel.dce.core.npcmodel.NpcAnimationBinding;
import net.pelrevel.dce.core.npcmodel.NpcAnimationSpeed;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;
import net.minecraft.world.entity.LivingEntity;

final class NpcBehaviorResolver {
    private static final float WALK_ANIMATION_MOVING_THRESHOLD = 0.02F;
    private static volatile Method walkAnimationSpeedMethod;

    private NpcBehaviorResolver() {
    }

    static Decision resolve(LivingEntity source, NpcModelSettings settings,
                            NpcModelClientState.AnimationSignal override) {
        if (settings == null) {
            return null;
        }
        if (override != null && override.clip() != null && !override.clip().isBlank()) {
            NpcAnimationBinding direct = NpcAnimationBinding.of(override.provider(),
                    override.clip(), override.playback(), "fixed");
            // The override speed replaces the binding's own, and clamp runs afterwards so it
            // applies to that speed.
            direct.speedMultiplier = override.speed();
            direct.clamp();
            return new Decision("override", direct, direct.speedMultiplier,
                    override.sequence(), override.startTick());
        }
        OptionalCustomNpcAnimationState.Snapshot legacy = OptionalCustomNpcAnimationState.read(source);
        boolean moving = isMoving(source);
        // Without an entity, idle is chosen with a walking speed of 5.
        if (source == null) {
            return mapped(settings, "idle", 5, 0L);
        }
        if (!source.isAlive() || legacy.killed()) {
            return mapped(settings, "death", legacy.walkingSpeed(), 0L);
        }
        // The hurt token marks when the hurt began, so one hit keeps the same token.
        if (source.hurtTime > 0) {
            return mapped(settings, "hurt", legacy.walkingSpeed(), hurtToken(source));
        }
        if (isSwinging(source)) {
            // A null result means attack has no clip, so resolution falls through to the lower
            // priorities.
            Decision attack = mapped(settings, "attack", legacy.walkingSpeed(), attackToken(source, legacy));
            if (attack != null) {
                return attack;
            }
        }
        String customBehavior = legacy.behavior();
        // Uses settings.behavior, not resolvedBehavior, so a custom behavior wins only when it has
        // an explicit clip of its own.
        if (!customBehavior.isBlank() && hasDirectMapping(settings, customBehavior)) {
            return mapped(settings, customBehavior, legacy.walkingSpeed(), 0L);
        }
        if (moving && source.isSprinting()) {
            return mapped(settings, "sprint", legacy.walkingSpeed(), 0L);
        }
        if (moving) {
            return mapped(settings, "walk", legacy.walkingSpeed(), 0L);
        }
        return mapped(settings, "idle", legacy.walkingSpeed(), 0L);
    }

    static boolean isMoving(LivingEntity entity) {
        // Moving means a walk animation speed above 0.02.
        return entity != null && walkAnimationSpeed(entity) > WALK_ANIMATION_MOVING_THRESHOLD;
    }

    private static float walkAnimationSpeed(LivingEntity entity) {
        Object walkAnimation = entity == null ? null : entity.walkAnimation;
        if (walkAnimation == null) {
            return 0.0F;
        }
        Method method = walkAnimationSpeedMethod;
        // A cached method is reused only if it belongs to a type the current walk animation is an
        // instance of; otherwise it is looked up again and cached.
        if (method == null || !method.getDeclaringClass().isInstance(walkAnimation)) {
            method = findWalkAnimationSpeedMethod(walkAnimation.getClass());
            walkAnimationSpeedMethod = method;
        }
        if (method == null) {
            return 0.0F;
        }
        try {
            Object value = method.invoke(walkAnimation);
            return value instanceof Number number ? number.floatValue() : 0.0F;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0.0F;
        }
    }

    private static Method findWalkAnimationSpeedMethod(Class<?> type) {
        // Tries two public no-argument method names in order and keeps the first one found.
        for (String name : new String[]{"m_267731_", "speed"}) {
            try {
                Method method = type.getMethod(name);
                method.setAccessible(true);
                return method;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Try the next candidate name.
            }
        }
        return null;
    }

    private static Decision mapped(NpcModelSettings settings, String behaviorId,
                                   int walkingSpeed, long token) {
        NpcAnimationBinding binding = settings.resolvedBehavior(behaviorId);
        // Returns null when the behavior resolves to no clip; callers treat that as "nothing
        // mapped".
        if (binding == null || binding.clip == null || binding.clip.isBlank()) {
            return null;
        }
        // Integer.MIN_VALUE marks that no synchronized start tick exists.
        return new Decision(behaviorId, binding,
                NpcAnimationSpeed.resolve(walkingSpeed, binding), token, Integer.MIN_VALUE);
    }

    private static boolean hasDirectMapping(NpcModelSettings settings, String behaviorId) {
        NpcAnimationBinding binding = settings.behavior(behaviorId);
        return binding != null && binding.clip != null && !binding.clip.isBlank();
    }

    private static boolean isSwinging(LivingEntity entity) {
        return entity != null && (entity.swinging || entity.swingTime > 0);
    }

    private static long attackToken(LivingEntity entity, OptionalCustomNpcAnimationState.Snapshot legacy) {
        // A positive attack start from the custom state takes precedence over the swing timer.
        if (legacy.attackStart() > 0L) {
            return legacy.attackStart();
        }
        // tickCount and swingTime rise together during a swing, so the token stays fixed; with
        // tickCount 500 and swingTime 3 it is 497.
        return entity == null || entity.swingTime <= 0 ? 0L : entity.tickCount - entity.swingTime;
    }

    private static long hurtToken(LivingEntity entity) {
        // As hurtTime counts down, tickCount counts up, so the value stays the tick the hurt
        // began; with tickCount 200, hurtDuration 10 and hurtTime 7 it is 197.
        return entity == null ? 0L : entity.tickCount - Math.max(0, entity.hurtDuration - entity.hurtTime);
    }

    record Decision(String behaviorId, NpcAnimationBinding binding, double speed,
                    long eventToken, int startTick) {
        /**
         * True only for override decisions, which carry the override's start tick.
         */
        boolean hasSynchronizedStart() {
            return startTick != Integer.MIN_VALUE;
        }
    }
}
