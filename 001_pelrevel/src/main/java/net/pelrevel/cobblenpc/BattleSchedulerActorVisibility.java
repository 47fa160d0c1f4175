package net.pelrevel.cobblenpc;

import net.minecraft.class_1309;
import net.minecraft.class_2487;

/** Tells whether a scheduler run hides this actor during its prelude. */
public final class BattleSchedulerActorVisibility {
    /**
     * Reads HidePrelude from the CobbleBattleSchedulerRun compound in the actor's extra data.
     */
    public static boolean hidden(class_1309 npc) {
        class_2487 run = CobbleNpcActorData.extra(npc)
            .method_10562("CobbleBattleSchedulerRun");
        return run.method_10577("HidePrelude");
    }

    private BattleSchedulerActorVisibility() {}
}
