package net.pelrevel.dce.core.npcmodel;

/**
 * Turns a binding's speed settings into the playback speed. Walking-speed bindings follow the
 * NPC's CustomNPCs walking speed, so a faster NPC's walk cycle keeps pace with its feet.
 */
public final class NpcAnimationSpeed {
    /** CustomNPCs' default walking speed, at which a walking-speed binding plays unscaled. */
    public static final int DEFAULT_WALKING_SPEED = 5;

    private NpcAnimationSpeed() {
    }

    public static double resolve(int walkingSpeed, NpcAnimationBinding binding) {
        if (binding == null) return 1.0;
        double speed = binding.speedMultiplier;
        if (NpcAnimationBinding.SPEED_WALKING.equals(binding.speedMode)) {
            speed *= Math.max(0, walkingSpeed) / (double) DEFAULT_WALKING_SPEED;
        }
        return Double.isFinite(speed) ? Math.max(0.0, Math.min(NpcAnimationBinding.MAX_SPEED, speed)) : 1.0;
    }
}
