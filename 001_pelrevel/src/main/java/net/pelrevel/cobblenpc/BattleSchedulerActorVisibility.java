package net.pelrevel.cobblenpc;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.nbt.CompoundTag;

/** Tells whether a scheduler run hides this actor during its prelude. */
public final class BattleSchedulerActorVisibility {
    /**
     * Reads HidePrelude from the CobbleBattleSchedulerRun compound in the actor's extra data.
     */
    public static boolean hidden(LivingEntity npc) {
        CompoundTag run = CobbleNpcActorData.extra(npc)
            .getCompound("CobbleBattleSchedulerRun");
        return run.getBoolean("HidePrelude");
    }

    private BattleSchedulerActorVisibility() {}
}
