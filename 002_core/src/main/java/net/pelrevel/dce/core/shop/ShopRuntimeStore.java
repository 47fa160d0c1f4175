package net.pelrevel.dce.core.shop;

import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.pelrevel.dce.core.api.npc.NpcActorHooks;
import net.pelrevel.dce.core.runtime.DialogueRuntimeManager;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class ShopRuntimeStore {
    /**
     * Twelve blocks, kept squared so it compares directly with the squared distance.
     */
    private static final double MAX_INTERACTION_DISTANCE_SQUARED = 12.0 * 12.0;

    private ShopRuntimeStore() {
    }

    public static RuntimeShop load(class_3222 player, int entityId, String shopTarget) {
        if (player == null) {
            return null;
        }
        // A null or blank target resolves to "bound", the NPC's own shop.
        String target = normalizeTarget(shopTarget);
        class_1309 npc = findNpc(player, entityId);
        // Permission is checked before liveness and distance. A denied NPC yields null, just like
        // a missing one.
        if (npc != null && !NpcActorHooks.runtimePermitted(player, npc, "shop")) {
            return null;
        }
        if (npc == null || !player.method_5805() || !npc.method_5805()
                || player.method_5858(npc) > MAX_INTERACTION_DISTANCE_SQUARED) {
            return null;
        }
        boolean boundShop = isBoundShopTarget(target);
        if (boundShop) {
            if (!NpcShopStorage.hasShop(npc)) {
                return null;
            }
            ShopDocument shop = NpcShopStorage.loadRuntime(npc);
            // prepareClock ignores a null document, so calling it before the null check is
            // harmless.
            prepareClock(player, shop);
            return shop == null ? null : new RuntimeShop(npc, target, true, shop);
        }
        ShopDocument shop = DialogueRuntimeManager.loadShopByTarget(target);
        prepareClock(player, shop);
        return shop == null ? null : new RuntimeShop(npc, target, false, shop);
    }

    public static void prepareClock(class_3222 player, ShopDocument document) {
        if (document == null) {
            return;
        }
        // Reads time from the server's method_30002 level, not the player's current level as
        // gameTime does. The player must be non-null here.
        class_3218 level = player.method_51469().method_8503().method_30002();
        ShopRestockClock.prepareJsonRuntime(document, level.method_8510(), level.method_8532());
    }

    public static boolean isBoundShopTarget(String value) {
        // Null, blank, or "bound" in any case with surrounding spaces all mean the bound shop.
        return value == null || value.isBlank() || "bound".equalsIgnoreCase(value.trim());
    }

    public static String normalizeTarget(String value) {
        return value == null || value.isBlank() ? "bound" : value.trim();
    }

    public static long gameTime(class_3222 player) {
        return player == null || player.method_51469() == null
                ? 0L
                : Math.max(0L, player.method_51469().method_8510());
    }

    public static long restockTime(class_3222 player, ShopDocument document) {
        return restockTime(player, ShopRestockClock.of(document));
    }

    public static long restockTime(class_3222 player, ShopRestockClock mode) {
        if (player == null || player.method_51469() == null) {
            return 0L;
        }
        class_3218 level = player.method_51469().method_8503().method_30002();
        return mode.select(level.method_8510(), level.method_8532());
    }

    public static class_1309 findNpc(class_3222 player, int entityId) {
        if (player == null || player.method_51469() == null) {
            return null;
        }
        class_1297 entity = player.method_51469().method_8469(entityId);
        // Only class_1309 entities that pass isCustomNpc are returned; anything else gives null.
        return entity instanceof class_1309 living
                && DochiGameEditorUtil.isCustomNpc(living) ? living : null;
    }

    public record RuntimeShop(
            class_1309 npc,
            String target,
            boolean boundShop,
            ShopDocument document) {
        /**
         * A bound shop writes back to its source when the NPC has one and returns that result.
         * Otherwise it saves to NPC storage and always reports success. Other shops save by target
         * through the dialogue runtime.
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
