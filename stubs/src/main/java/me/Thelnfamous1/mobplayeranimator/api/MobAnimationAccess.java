// Stand-in for Mob Player Animator's MobAnimationAccess: one PlayerAnimator layer stack per mob.
package me.Thelnfamous1.mobplayeranimator.api;

import java.util.Map;
import java.util.WeakHashMap;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import net.minecraft.world.entity.Mob;

public final class MobAnimationAccess {
    private static final Map<Mob, AnimationStack> STACKS = new WeakHashMap<>();

    private MobAnimationAccess() {
    }

    public static synchronized AnimationStack getMobAnimLayer(Mob mob) {
        return STACKS.computeIfAbsent(mob, ignored -> new AnimationStack());
    }
}
