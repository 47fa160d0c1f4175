// Stand-in for Cobblemon's HealingMachineBlockEntity: heals a player's party using stored charge.
package com.cobblemon.mod.common.block.entity;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class HealingMachineBlockEntity extends BlockEntity {
    public static final Companion Companion = new Companion();

    private static final Set<UUID> USERS = ConcurrentHashMap.newKeySet();

    private UUID currentUser;
    private PlayerPartyStore healing;
    private float healingCharge = 6.0F;

    public HealingMachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public UUID getCurrentUser() {
        return currentUser;
    }

    public boolean isInUse() {
        return currentUser != null;
    }

    /** One charge per member below full health or with a status. */
    private static int cost(PlayerPartyStore party) {
        int cost = 0;
        for (Pokemon pokemon : party) {
            if (pokemon.getCurrentHealth() < pokemon.getMaxHealth() || pokemon.getStatus() != null) cost++;
        }
        return cost;
    }

    public boolean canHeal(PlayerPartyStore party) {
        return healingCharge >= cost(party);
    }

    /** Starts healing the player's party. */
    public void activate(UUID user, PlayerPartyStore party) {
        currentUser = user;
        healing = party;
        USERS.add(user);
    }

    /** Heals the party being healed, spends the charge and frees the machine. */
    public void completeHealing() {
        if (healing != null && canHeal(healing)) {
            healingCharge -= cost(healing);
            healing.heal();
        }
        if (currentUser != null) USERS.remove(currentUser);
        currentUser = null;
        healing = null;
    }

    public static final class Companion {
        private Companion() {
        }

        public boolean isUsingHealer(ServerPlayer player) {
            return USERS.contains(player.getUUID());
        }
    }
}
