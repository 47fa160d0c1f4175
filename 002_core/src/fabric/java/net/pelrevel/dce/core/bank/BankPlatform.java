/*
 * Groups one-line static accessors that bank code uses to read entity identity, name and liveness,
 * player proximity, the server, world time and entity lookup, and persistent string data, each
 * delegating directly to the game methods shown.
 */
package net.pelrevel.dce.core.bank;

import java.util.UUID;

public final class BankPlatform {
    private BankPlatform() {
    }

    public static UUID id(net.minecraft.class_1309 e) { return e.method_5667(); }

    public static int entityId(net.minecraft.class_1309 e) { return e.method_5628(); }

    public static String name(net.minecraft.class_1309 e) { return e.method_5477().getString(); }

    public static boolean alive(net.minecraft.class_1309 e) { return e.method_5805(); }

    public static boolean near(net.minecraft.class_3222 p, net.minecraft.class_1309 n) {
        // Requires both entities to share a level and method_5858 to be at most 144.
        return p.method_51469() == n.method_37908() && p.method_5858(n) <= 144;
    }

    public static net.minecraft.server.MinecraftServer server(net.minecraft.class_3222 p) {
        return p.method_51469().method_8503();
    }

    /**
     * Time is read from the server's method_30002 level, not the player's own level, so every
     * player gets the same value.
     */
    public static long now(net.minecraft.class_3222 p) { return p.method_51469().method_8503().method_30002().method_8510(); }

    public static BankClock.Sample clock(net.minecraft.class_3222 p) {
        var level = server(p).method_30002();
        return new BankClock.Sample(level.method_8510(), level.method_8532());
    }

    public static net.minecraft.class_1309 npc(net.minecraft.class_3222 p, int id) {
        // Returns null when no entity has this id or the entity is not a class_1309.
        var e = p.method_51469().method_8469(id);
        return e instanceof net.minecraft.class_1309 n ? n : null;
    }

    public static String string(net.minecraft.class_1309 e, String key) {
        // Reads the key from the entity's DochiPersistentData compound through method_10558.
        var tag = net.pelrevel.dce.core.DochiPersistentData.get(e);
        return tag.method_10558(key);
    }
}
