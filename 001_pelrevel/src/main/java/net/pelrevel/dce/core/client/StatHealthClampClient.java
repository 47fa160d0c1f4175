/*
 * Applies a server-sent health clamp to the local player and ignores any message for a different
 * entity id. The policy compares the current, pre-clamp and post-clamp health and decides whether
 * to play a hurt update, a quiet health set, or both.
 */
package net.pelrevel.dce.core.client;

import net.pelrevel.dce.core.stat.StatHealthClampPolicy;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class StatHealthClampClient {
    private StatHealthClampClient() {
    }

    public static void receive(int entityId, float beforeClamp, float afterClamp) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        if (player == null || player.getId() != entityId) {
            return;
        }
        StatHealthClampPolicy.ClientUpdate update =
                StatHealthClampPolicy.clientUpdate(player.getHealth(), beforeClamp, afterClamp);
        // The hurt update runs before the quiet set, so when both are pending the player ends at
        // the quiet clamped health.
        if (update.damagePending()) {
            player.hurtTo(update.damageHealth());
        }
        if (update.clampPending()) {
            player.setHealth(update.quietHealth());
        }
    }
}
