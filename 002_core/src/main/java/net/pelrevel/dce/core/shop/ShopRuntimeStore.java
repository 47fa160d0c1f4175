/*
 * Resolves the shop a player opens through an NPC and saves it back to the same place. load
 * requires a live custom NPC that passes the runtime permission hook and is within 12 blocks of a
 * live player. A blank or "bound" target reads the NPC's own shop from NpcShopStorage; any other
 * target goes through DialogueRuntimeManager. Before the shop is returned, its restock clock is
 * prepared from overworld time. RuntimeShop records which source was used, so save writes back to
 * it.
 */
package net.pelrevel.dce.core.shop;

import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.api.npc.NpcActorHooks;
import net.pelrevel.dce.core.runtime.DialogueRuntimeManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ShopRuntimeStore {
    /**
     * Compared against distanceToSqr, so 144 is a 12-block radius without taking a square root.
     */
    private static final double MAX_INTERACTION_DISTANCE_SQUARED = 12.0 * 12.0;

    private ShopRuntimeStore() {
    }

    public static RuntimeShop load(ServerPlayer player, int entityId, String shopTarget) {
        if (player == null) {
            return null;
        }
        String target = normalizeTarget(shopTarget);
        LivingEntity npc = findNpc(player, entityId);
        // The permission hook only runs once an NPC has been found. Any failed check returns null
        // instead of throwing.
        if (npc != null && !NpcActorHooks.runtimePermitted(player, npc, "shop")) {
            return null;
        }
        if (npc == null || !player.isAlive() || !npc.isAlive()
                || player.distanceToSqr(npc) > MAX_INTERACTION_DISTANCE_SQUARED) {
            return null;
        }
        boolean boundShop = isBoundShopTarget(target);
        if (boundShop) {
            if (!NpcShopStorage.hasShop(npc)) {
                return null;
            }
            ShopDocument shop = NpcShopStorage.loadRuntime(npc);
            // prepareClock ignores a null shop, so the null check in the return still works.
            prepareClock(player, shop);
            return shop == null ? null : new RuntimeShop(npc, target, true, shop);
        }
        ShopDocument shop = DialogueRuntimeManager.loadShopByTarget(target);
        prepareClock(player, shop);
        return shop == null ? null : new RuntimeShop(npc, target, false, shop);
    }

    public static void prepareClock(ServerPlayer player, ShopDocument document) {
        if (document == null) {
            return;
        }
        // Reads time from the server's overworld level, not the player's current level as
        // gameTime does. The player must be non-null here.
        ServerLevel level = player.serverLevel().getServer().overworld();
        ShopRestockClock.prepareJsonRuntime(document, level.getGameTime(), level.getDayTime());
    }

    /**
     * Matches what normalizeTarget produces for blank input. Example: " Bound " trims to "Bound",
     * which matches case-insensitively.
     */
    public static boolean isBoundShopTarget(String value) {
        return value == null || value.isBlank() || "bound".equalsIgnoreCase(value.trim());
    }

    public static String normalizeTarget(String value) {
        return value == null || value.isBlank() ? "bound" : value.trim();
    }

    /**
     * Uses the player's own level, clamped to at least zero, unlike restockTime, which reads the
     * overworld.
     */
    public static long gameTime(ServerPlayer player) {
        return player == null || player.serverLevel() == null
                ? 0L
                : Math.max(0L, player.serverLevel().getGameTime());
    }

    public static long restockTime(ServerPlayer player, ShopDocument document) {
        return restockTime(player, ShopRestockClock.of(document));
    }

    /**
     * The mode chooses between the overworld's game time and day time.
     */
    public static long restockTime(ServerPlayer player, ShopRestockClock mode) {
        if (player == null || player.serverLevel() == null) {
            return 0L;
        }
        ServerLevel level = player.serverLevel().getServer().overworld();
        return mode.select(level.getGameTime(), level.getDayTime());
    }

    public static LivingEntity findNpc(ServerPlayer player, int entityId) {
        if (player == null || player.serverLevel() == null) {
            return null;
        }
        Entity entity = player.serverLevel().getEntity(entityId);
        // Only LivingEntity entities that pass isCustomNpc are returned; anything else gives null.
        return entity instanceof LivingEntity living
                && DochiGameEditorUtil.isCustomNpc(living) ? living : null;
    }

    public record RuntimeShop(
            LivingEntity npc,
            String target,
            boolean boundShop,
            ShopDocument document) {
        /**
         * For a bound shop with a source, the result is that of saveSourceIfPresent; without a
         * source the shop is stored on the NPC and true is returned. Named shops return the result
         * of DialogueRuntimeManager.
         */
        public boolean save() {
            if (document == null) {
                return false;
            }
            if (boundShop) {
                if (npc == null) {
                    return false;
                }
                if (NpcShopStorage.hasSource(npc)) {
                    return NpcShopStorage.saveSourceIfPresent(npc, document);
                }
                NpcShopStorage.save(npc, document);
                return true;
            }
            return DialogueRuntimeManager.saveShopByTarget(target, document);
        }
    }
}
