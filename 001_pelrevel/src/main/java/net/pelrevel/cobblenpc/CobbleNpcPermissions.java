/*
 * Lets a non-null player edit if they have permission level 2 or are in creative mode.
 */
package net.pelrevel.cobblenpc;

import net.minecraft.server.level.ServerPlayer;

public final class CobbleNpcPermissions {
    private CobbleNpcPermissions() {}

    public static boolean canEdit(ServerPlayer player) {
        return player != null && (player.hasPermissions(2) || player.isCreative());
    }
}
