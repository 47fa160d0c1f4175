// Stand-in for Cobblemon's BattleBuilder object: starts a player's battle against a wild Pokemon.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.api.storage.party.PartyStore;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.actor.PokemonBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public final class BattleBuilder {
    public static final BattleBuilder INSTANCE = new BattleBuilder();

    private BattleBuilder() {
    }

    public BattleStartResult pve(ServerPlayer player, PokemonEntity pokemonEntity) {
        return pve(player, pokemonEntity, null);
    }

    public BattleStartResult pve(ServerPlayer player, PokemonEntity pokemonEntity, UUID leadingPokemon) {
        return pve(player, pokemonEntity, leadingPokemon, BattleFormat.Companion.getGEN_9_SINGLES(), false, false,
                16F, PlayerExtensionsKt.party(player));
    }

    /**
     * The player's party (lead first) against the wild Pokemon; a Pokemon already in battle is
     * busy and the start fails.
     */
    public BattleStartResult pve(ServerPlayer player, PokemonEntity pokemonEntity, UUID leadingPokemon,
            BattleFormat battleFormat, boolean cloneParties, boolean healFirst, float fleeDistance, PartyStore party) {
        // Only the wild Pokemon's battle state is checked in this stub; Cobblemon's pve also fails
        // the start when the player's team is empty or the player is already in a battle.
        if (pokemonEntity.isBattling()) {
            ErroredBattleStart error = new ErroredBattleStart();
            error.getGeneralErrors().add(BattleStartError.Companion.targetIsBusy(pokemonEntity.getName()));
            return error;
        }
        List<BattlePokemon> team = party.toBattleTeam(cloneParties, healFirst, leadingPokemon);
        PlayerBattleActor playerActor = new PlayerBattleActor(player.getUUID(), team);
        var wild = pokemonEntity.getPokemon();
        PokemonBattleActor wildActor = new PokemonBattleActor(wild.getUuid(), new BattlePokemon(wild, wild), fleeDistance);
        return BattleRegistry.startBattle(battleFormat, new BattleSide(playerActor), new BattleSide(wildActor), false);
    }
}
