/*
 * Removes per-instance runtime state from an entity's NBT so it can be stored as a reusable clone.
 * sanitize copies the tag and drops a fixed set of top-level keys such as identity, position,
 * motion and health. removeSpawnerLease then walks every nested compound, removing three spawner
 * and battle-scheduling keys at any depth.
 */
package net.pelrevel.cobblenpc.clone;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;

public final class CobbleCloneSanitizer {
    private static final Set<String> RUNTIME_KEYS = Set.of(
            "UUID", "UUIDMost", "UUIDLeast", "Pos", "Motion", "Rotation", "Passengers",
            "Leash", "Owner", "OwnerUUID", "WorldUUIDMost", "WorldUUIDLeast", "Dimension",
            "PortalCooldown", "FallDistance", "Fire", "Air", "OnGround", "HurtTime",
            "HurtByTimestamp", "DeathTime", "Health", "AbsorptionAmount", "AttackTime",
            "SleepingX", "SleepingY", "SleepingZ", "Spawners", "SpawnerOwner", "SpawnerLease",
            "CobbleSpawnerLease"
    );

    private CobbleCloneSanitizer() {
    }

    public static CompoundTag sanitize(CompoundTag source) {
        if (source == null) {
            throw new IllegalArgumentException("Entity NBT is required");
        }
        // Working on a copy leaves the caller's tag unchanged.
        CompoundTag result = source.copy();
        RUNTIME_KEYS.forEach(result::remove);
        removeSpawnerLease(result);
        return result;
    }

    private static void removeSpawnerLease(CompoundTag compound) {
        compound.remove("CobbleSpawnerLease");
        compound.remove("CobbleBattleSchedulerRun");
        compound.remove("CobbleNpcBattleCooldownUntil");
        // The loop runs over a snapshot of the key set. Only direct CompoundTag values are
        // descended into, so compounds held inside a ListTag keep these keys.
        for (String key : Set.copyOf(compound.getAllKeys())) {
            if (compound.get(key) instanceof CompoundTag child) {
                removeSpawnerLease(child);
            }
        }
    }
}
