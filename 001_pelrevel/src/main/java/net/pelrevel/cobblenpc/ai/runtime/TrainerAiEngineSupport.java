package net.pelrevel.cobblenpc.ai.runtime;

import net.pelrevel.dce.core.DochiPlatform;

/** Checks for the optional RCT API mod. */
public final class TrainerAiEngineSupport {
    public static final String RCT_MOD_ID = "rctapi";

    private TrainerAiEngineSupport() {
    }

    /**
     * True only when the platform reports a mod with id "rctapi" as loaded.
     */
    public static boolean isRctAvailable() {
        return DochiPlatform.isModLoaded(RCT_MOD_ID);
    }
}
