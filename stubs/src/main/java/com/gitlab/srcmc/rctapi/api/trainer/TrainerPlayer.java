// Stand-in for RCT API's TrainerPlayer: a player taking part in a trainer battle with their party.
package com.gitlab.srcmc.rctapi.api.trainer;

import java.util.ArrayList;
import java.util.List;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import net.minecraft.server.level.ServerPlayer;

public class TrainerPlayer extends Trainer {
    private final ServerPlayer player;

    public TrainerPlayer(String id, ServerPlayer player) {
        super(id);
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    @Override
    public Pokemon[] getTeam() {
        List<Pokemon> team = new ArrayList<>();
        for (Pokemon pokemon : PlayerExtensionsKt.party(player)) {
            if (pokemon != null) {
                team.add(pokemon);
            }
        }
        return team.toArray(Pokemon[]::new);
    }
}
