// Stand-in for NeoForge's ServerLifecycleHooks: knows the running server, set by the stand-in server while it runs.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    /** The running server, or null when none runs. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Called by the server as it starts (with itself) and after it has stopped (with null). */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
