package net.pelrevel.dce.core.npcmodel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trace lines for following one animation from the server's send to the client's renderer. They
 * are many per second while NPCs animate, so they stay silent unless the system property
 * {@code dochi.npcAnimationDiagnostics} is true or the logger is set to debug.
 */
public final class NpcAnimationDiagnostics {
    private static final Logger LOGGER = LoggerFactory.getLogger("dochi_rpg_maker/npc_animation");
    private static final boolean FORCED = Boolean.getBoolean("dochi.npcAnimationDiagnostics");

    private NpcAnimationDiagnostics() {
    }

    public static void log(String event, String detail) {
        if (FORCED) {
            LOGGER.info("[{}] {}", event, detail);
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[{}] {}", event, detail);
        }
    }
}
