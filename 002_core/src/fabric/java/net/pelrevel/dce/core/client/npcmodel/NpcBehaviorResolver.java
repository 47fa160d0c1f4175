/*
 * Produces one Decision for an NPC from settings, an optional signal and the rig's state. A signal
 * with a non-blank clip becomes a fixed override binding with clamped speed. Otherwise the states
 * are tried in order: death, hurt, swing-attack, legacy behavior with a direct mapping, sprint,
 * walk, idle. Each goes through settings.resolvedBehavior, with speed from NpcAnimationSpeed.
 * Movement comes from reflectively reading field_42108, and the found method is cached in a
 * volatile field.
 */
package net.pelrevel.dce.core.client.npcmodel;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.npcmodel.NpcAnimationBinding;
import net.pelrevel.dce.core.npcmodel.NpcAnimationSpeed;
import net.pelrevel.dce.core.npcmodel.NpcModelSettings;

/**
 * Resolves the animation behavior for an NPC from its current entity state.
 * An explicit animation signal takes precedence as an override.
 */
@Environment(EnvType.CLIENT)
final class NpcBehaviorResolver {
    /**
     * The walk speed must exceed 0.02 to count as moving.
     */
    private static final float WALK_ANIMATION_MOVING_THRESHOLD = 0.02F;
    /**
     * Re-resolved whenever the cached method's class does not fit the current walk-animation
     * object.
     */
    private static volatile Method walkAnimationSpeedMethod;

    private NpcBehaviorResolver() {}

    static Decision resolve(net.minecraft.class_1309 rig, NpcModelSettings settings,
                            NpcModelClientState.AnimationSignal signal) {
        // Null settings yields no decision at all.
        if (settings == null) return null;
        if (signal != null && signal.clip() != null && !signal.clip().isBlank()) {
            NpcAnimationBinding binding = NpcAnimationBinding.of(signal.provider(), signal.clip(),
                    signal.playback(), "fixed");
            // Speed is copied from the signal before clamping, so the Decision reports the clamped
            // value.
            binding.speedMultiplier = signal.speed();
            binding.clamp();
            // The signal's start tick is kept so the decision can report a synchronized start.
            return new Decision("override", binding, binding.speedMultiplier, signal.sequence(),
                    signal.startTick());
        }
        OptionalCustomNpcAnimationState.Snapshot legacy = OptionalCustomNpcAnimationState.read(rig);
        boolean moving = isMoving(rig);
        // A null rig maps to idle with walking speed 5.
        if (rig == null) return mapped(settings, "idle", 5, 0L);
        if (!rig.method_5805() || legacy.killed()) {
            return mapped(settings, "death", legacy.walkingSpeed(), 0L);
        }
        if (rig.field_6235 > 0) {
            return mapped(settings, "hurt", legacy.walkingSpeed(), hurtToken(rig));
        }
        if (isSwinging(rig)) {
            // An unmapped attack falls through to the later states instead of ending with null.
            Decision attack = mapped(settings, "attack", legacy.walkingSpeed(), attackToken(rig, legacy));
            if (attack != null) return attack;
        }
        String behavior = legacy.behavior();
        // Uses the legacy behavior only when settings.behavior, not resolvedBehavior, has a
        // non-blank clip for it.
        if (!behavior.isBlank() && hasDirectMapping(settings, behavior)) {
            return mapped(settings, behavior, legacy.walkingSpeed(), 0L);
        }
        if (moving && rig.method_5624()) return mapped(settings, "sprint", legacy.walkingSpeed(), 0L);
        if (moving) return mapped(settings, "walk", legacy.walkingSpeed(), 0L);
        // May return null when idle has no clip.
        return mapped(settings, "idle", legacy.walkingSpeed(), 0L);
    }

    /** Reads the walk animation speed reflectively and reports not moving when it is unavailable. */
    static boolean isMoving(net.minecraft.class_1309 rig) {
        return rig != null && walkAnimationSpeed(rig) > WALK_ANIMATION_MOVING_THRESHOLD;
    }

    private static float walkAnimationSpeed(net.minecraft.class_1309 rig) {
        Object walkAnimation = rig == null ? null : rig.field_42108;
        if (walkAnimation == null) return 0.0F;
        Method method = walkAnimationSpeedMethod;
        // A failed search stores null, so the search repeats on every later call.
        if (method == null || !method.getDeclaringClass().isInstance(walkAnimation)) {
            method = findWalkAnimationSpeedMethod(walkAnimation.getClass());
            walkAnimationSpeedMethod = method;
        }
        if (method == null) return 0.0F;
        try {
            Object speed = method.invoke(walkAnimation);
            return speed instanceof Number number ? number.floatValue() : 0.0F;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return 0.0F;
        }
    }

    private static Method findWalkAnimationSpeedMethod(Class<?> walkAnimationType) {
        // Tries the two names in order and returns the first public method found.
        for (String name : new String[]{"m_267731_", "speed"}) {
            try {
                Method method = walkAnimationType.getMethod(name);
                method.setAccessible(true);
                return method;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    private static Decision mapped(NpcModelSettings settings, String behavior,
                                    int walkingSpeed, long token) {
        NpcAnimationBinding binding = settings.resolvedBehavior(behavior);
        // Behavior-mapped decisions use Integer.MIN_VALUE as the start tick, marking them as
        // having no synchronized start.
        if (binding == null || binding.clip == null || binding.clip.isBlank()) return null;
        return new Decision(behavior, binding,
                NpcAnimationSpeed.resolve(walkingSpeed, binding), token, Integer.MIN_VALUE);
    }

    private static boolean hasDirectMapping(NpcModelSettings settings, String behavior) {
        NpcAnimationBinding binding = settings.behavior(behavior);
        return binding != null && binding.clip != null && !binding.clip.isBlank();
    }

    private static boolean isSwinging(net.minecraft.class_1309 rig) {
        return rig != null && (rig.field_6252 || rig.field_6279 > 0);
    }

    private static long attackToken(net.minecraft.class_1309 rig,
                                    OptionalCustomNpcAnimationState.Snapshot legacy) {
        // Prefers a positive legacy attackStart. Otherwise it uses field_6012 minus field_6279
        // while field_6279 is positive, for example 500 - 3 = 497; it falls back to 0.
        if (legacy.attackStart() > 0L) return legacy.attackStart();
        return rig != null && rig.field_6279 > 0 ? rig.field_6012 - rig.field_6279 : 0L;
    }

    private static long hurtToken(net.minecraft.class_1309 rig) {
        // The clamp keeps the subtracted amount non-negative. For example, field_6012 200,
        // field_6254 10 and field_6235 7 give 197.
        return rig == null ? 0L : rig.field_6012 - Math.max(0, rig.field_6254 - rig.field_6235);
    }

    @Environment(EnvType.CLIENT)
    record Decision(String behaviorId, NpcAnimationBinding binding, double speed, long eventToken,
                    int startTick) {
        /**
         * True only for override decisions, which carry the signal's start tick.
         */
        boolean hasSynchronizedStart() {
            return startTick != Integer.MIN_VALUE;
        }
    }
}
