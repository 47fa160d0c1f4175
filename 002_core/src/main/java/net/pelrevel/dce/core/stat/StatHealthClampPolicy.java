package net.pelrevel.dce.core.stat;

/**
 * What the client does when the server clamps a player's health to a lowered maximum (a stat or
 * item bonus to max health went away). The server sends the health before and after the clamp.
 * Health the client still shows above the "before" value is real damage that happened in the
 * same tick and is shown as a hit; the clamp itself is set quietly, without the hurt flash, since
 * losing a bonus is not an attack.
 */
public final class StatHealthClampPolicy {
    private StatHealthClampPolicy() {
    }

    /** Which of the two updates apply, and the health each one sets. */
    public record ClientUpdate(boolean damagePending, float damageHealth, boolean clampPending, float quietHealth) {
    }

    public static ClientUpdate clientUpdate(float clientHealth, float beforeClamp, float afterClamp) {
        boolean damage = Float.isFinite(beforeClamp) && beforeClamp < clientHealth;
        float afterDamage = damage ? beforeClamp : clientHealth;
        boolean clamp = Float.isFinite(afterClamp) && afterClamp < afterDamage;
        return new ClientUpdate(damage, beforeClamp, clamp, afterClamp);
    }
}
