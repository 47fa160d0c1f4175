package net.pelrevel.cobblenpc.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the goal selector of a {@link Mob}. */
@Mixin(Mob.class)
public interface MobEntityGoalSelectorAccessor {

    /**
     * Mixin implements this getter on Mob; cast a Mob to this interface.
     */
    @Accessor("goalSelector")
    GoalSelector cobbleNpc$getGoalSelector();
}
