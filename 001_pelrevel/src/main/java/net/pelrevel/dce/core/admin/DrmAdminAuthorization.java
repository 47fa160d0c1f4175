package net.pelrevel.dce.core.admin;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Who may use the admin tool. The tool changes other players' tags, currency, quests and stored
 * data, so it is for operators: vanilla permission level 2, the same level that may edit the
 * admin policy. It only opens while the policy's master switch is on.
 *
 * <p>Every request checks again here rather than trusting what the client was shown, because
 * permissions and the policy can change while a screen is open.</p>
 */
public final class DrmAdminAuthorization {
    /** The vanilla level of game masters (the level cheats give in single player). */
    private static final int ADMIN_PERMISSION_LEVEL = 2;

    private DrmAdminAuthorization() {
    }

    /** Whether the player may open the admin tool now. */
    public static boolean mayOpen(ServerPlayer player) {
        return player != null && player.getServer() != null
                && DrmAdminConfig.get(player.getServer()).enabled()
                && player.hasPermissions(ADMIN_PERMISSION_LEVEL);
    }

    /** Whether the player may list and act on every known player, not only on themself. */
    public static boolean mayManageAll(ServerPlayer player) {
        return mayOpen(player);
    }

    /** Whether the player may view or change the target: themself when they may open, anyone when they manage all. */
    public static boolean mayTarget(ServerPlayer player, UUID target) {
        if (target == null || !mayOpen(player)) return false;
        return target.equals(player.getUUID()) || mayManageAll(player);
    }
}
