package net.pelrevel.dce.core.npcmodel;

/**
 * Whether a GeckoLib model can be drawn now. LOADING means its assets are still on their way
 * from the server, so the renderer draws nothing rather than falling back; FAILED means they will
 * not come, and the normal NPC renderer takes over.
 */
public enum NpcModelRenderReadiness {
    READY,
    LOADING,
    FAILED
}
