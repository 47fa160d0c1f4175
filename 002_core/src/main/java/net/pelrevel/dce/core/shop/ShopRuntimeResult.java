package net.pelrevel.dce.core.shop;

/**
 * What a shop request did: a chat message for the requesting player, and, when stock or restock
 * timers changed and were saved, the updated shop to send to everyone viewing it. An ignored
 * request has neither, so a stale or forged packet gets no answer.
 */
public record ShopRuntimeResult(boolean success, String message, ShopDocument runtimeUpdateShop, String runtimeUpdateTarget) {
    public static ShopRuntimeResult ignored() {
        return new ShopRuntimeResult(false, "", null, "");
    }

    public static ShopRuntimeResult fail(String message) {
        return new ShopRuntimeResult(false, message == null ? "" : message, null, "");
    }

    public static ShopRuntimeResult ok(String message) {
        return new ShopRuntimeResult(true, message == null ? "" : message, null, "");
    }

    public static ShopRuntimeResult okUpdate(String message, ShopDocument shop, String target) {
        return new ShopRuntimeResult(true, message == null ? "" : message, shop, target == null ? "" : target);
    }

    public boolean shouldUpdateShop() {
        return runtimeUpdateShop != null;
    }
}
