/*
 * Stores and reads a spawner lease tag under one root key in an NPC's extra data compound. attach
 * writes the owner position, a lease UUID and a clone id, and matches requires both the UUID and
 * the position to agree. The release flag marks an NPC that the lease manager should later
 * discard.
 */
package net.pelrevel.cobblenpc.spawner;

import java.util.UUID;

import net.pelrevel.cobblenpc.CobbleNpcActorData;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public final class CobbleSpawnerLeaseData {
    public static final String ROOT_KEY = "CobbleSpawnerLease";

    private CobbleSpawnerLeaseData() {
    }

    public static void attach(LivingEntity npc, BlockPos owner, UUID leaseId, String cloneId) {
        CompoundTag data = new CompoundTag();
        // The position is packed with BlockPos.asLong so matches can compare positions as a single
        // long.
        data.putLong("OwnerPos", owner.asLong());
        data.putUUID("LeaseId", leaseId);
        data.putString("CloneId", cloneId == null ? "" : cloneId);
        CobbleNpcActorData.extra(npc).put(ROOT_KEY, data);
    }

    public static boolean matches(LivingEntity npc, BlockPos owner, UUID leaseId) {
        if (npc == null || owner == null || leaseId == null || CobbleNpcActorData.extra(npc) == null) {
            return false;
        }
        // getCompound returns an empty compound when the key is absent, so an NPC that was never
        // leased fails the hasUUID check instead of throwing.
        CompoundTag data = CobbleNpcActorData.extra(npc).getCompound(ROOT_KEY);
        return data.hasUUID("LeaseId")
                && leaseId.equals(data.getUUID("LeaseId"))
                && owner.asLong() == data.getLong("OwnerPos");
    }

    public static void markReleaseWhenSafe(LivingEntity npc) {
        // The copy keeps the existing lease fields and adds the flag. An NPC with no lease gets a
        // compound holding only the flag.
        CompoundTag data = CobbleNpcActorData.extra(npc).getCompound(ROOT_KEY).copy();
        data.putBoolean("ReleaseWhenSafe", true);
        CobbleNpcActorData.extra(npc).put(ROOT_KEY, data);
    }

    public static boolean releaseWhenSafe(LivingEntity npc) {
        // Returns false for a null npc, missing extra data, a missing lease compound or an unset
        // flag.
        return npc != null
                && CobbleNpcActorData.extra(npc) != null
                && CobbleNpcActorData.extra(npc).getCompound(ROOT_KEY).getBoolean("ReleaseWhenSafe");
    }
}
