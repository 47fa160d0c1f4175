/*
 * Decides whether server-supplied JSON should be used: yes when a non-negative NPC entity id is
 * given, or when the client currently has a server connection.
 */
package net.pelrevel.dce.core.client;

import net.minecraft.client.Minecraft;

final class ClientServerContext {
    private ClientServerContext() {
    }

    static boolean useServerJson(int npcEntityId) {
        return npcEntityId >= 0 || hasServerConnection();
    }

    private static boolean hasServerConnection() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return false;
        }
        try {
            // A failure while reading the connection is treated as having no connection.
            return minecraft.getConnection() != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
