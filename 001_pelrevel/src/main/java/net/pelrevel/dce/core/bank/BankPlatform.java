/*
 * Wraps the Minecraft calls the bank needs: entity identity, name and liveness, a proximity check,
 * the server and its overworld clock, entity lookup by id, and string reads from an entity's
 * persistent data.
 */
package net.pelrevel.dce.core.bank;

import java.util.UUID;

import net.pelrevel.dce.core.DochiPersistentData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Minecraft primitives used outside the pure transaction service. */
public final class BankPlatform {
    private BankPlatform() {}
    public static UUID id(LivingEntity e) { return e.getUUID(); }
    public static int entityId(LivingEntity e) { return e.getId(); }
    public static String name(LivingEntity e) { return e.getName().getString(); }
    public static boolean alive(LivingEntity e) { return e.isAlive(); }
    public static boolean near(ServerPlayer p, LivingEntity n) {
        // Requires the same level and a squared distance of at most 144, so within 12 blocks.
        return p.serverLevel() == n.level() && p.distanceToSqr(n) <= 144.0;
    }
    public static MinecraftServer server(ServerPlayer p) { return p.serverLevel().getServer(); }
    /**
     * Always the overworld's time, whatever dimension the player is in.
     */
    public static long now(ServerPlayer p) { return p.serverLevel().getServer().overworld().getGameTime(); }

    /** Overworld game time and day time, sampled together. */
    public static BankClock.Sample clock(ServerPlayer p) {
        ServerLevel level = server(p).overworld();
        // Both values come from the same level in one call.
        return new BankClock.Sample(level.getGameTime(), level.getDayTime());
    }

    public static LivingEntity npc(ServerPlayer p, int id) {
        // Returns null when the id matches nothing or matches a non-living entity.
        Entity e = p.serverLevel().getEntity(id); return e instanceof LivingEntity n ? n : null;
    }
    public static String string(LivingEntity e, String key) {
        CompoundTag tag = DochiPersistentData.get(e); return tag.getString(key);
    }
}
