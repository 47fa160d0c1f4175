// Stand-in for Cobblemon's PlayerBattleActor: a player in battle, found online by UUID.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class PlayerBattleActor extends BattleActor implements EntityBackedBattleActor<ServerPlayer> {
    private ResourceLocation battleTheme;

    public PlayerBattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        super(uuid, pokemonList);
    }

    @Override
    public ServerPlayer getEntity() {
        return Cobblemon.INSTANCE.findPlayer(getUuid());
    }

    @Override
    public Set<UUID> getPlayerUUIDs() {
        return Set.of(getUuid());
    }

    @Override
    public MutableComponent getName() {
        ServerPlayer player = getEntity();
        return player == null ? Component.literal(getUuid().toString()) : player.getName().copy();
    }

    public void setBattleTheme(ResourceLocation battleTheme) {
        this.battleTheme = battleTheme;
    }
}
