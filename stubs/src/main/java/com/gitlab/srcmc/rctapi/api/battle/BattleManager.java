// Stand-in for RCT API's BattleManager: turns registered trainers into Cobblemon actors and starts the battle there.
package com.gitlab.srcmc.rctapi.api.battle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;
import com.gitlab.srcmc.rctapi.api.ai.RCTBattleAI;
import com.gitlab.srcmc.rctapi.api.ai.config.RCTBattleAIConfig;
import com.gitlab.srcmc.rctapi.api.trainer.Trainer;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;

public class BattleManager {
    /**
     * Hands the battle to Cobblemon's BattleRegistry; returns the new battle's id, or null when
     * Cobblemon refused to start it.
     */
    public UUID startBattle(List<? extends Trainer> side1, List<? extends Trainer> side2, BattleFormat format, BattleRules rules) {
        // The rules argument goes unused here, whereas RCT API applies the battle rules it is
        // given.
        BattleStartResult result = BattleRegistry.startBattle(format.toCobblemon(), side(side1), side(side2), true);
        return result instanceof SuccessfulBattleStart started ? started.getBattle().getBattleId() : null;
    }

    private static BattleSide side(List<? extends Trainer> trainers) {
        List<BattleActor> actors = new ArrayList<>();
        for (Trainer trainer : trainers) {
            if (trainer instanceof TrainerPlayer player) {
                actors.add(new PlayerBattleActor(player.getPlayer().getUUID(),
                        PlayerExtensionsKt.party(player.getPlayer()).toBattleTeam(false, false, null)));
            } else if (trainer instanceof TrainerNPC npc) {
                List<BattlePokemon> party = new ArrayList<>();
                for (Pokemon pokemon : npc.getTeam()) {
                    party.add(BattlePokemon.Companion.safeCopyOf(pokemon));
                }
                UUID uuid = npc.getEntity() == null ? UUID.randomUUID() : npc.getEntity().getUUID();
                // Every NPC gets the default AI config here, whatever the model's ai object holds,
                // unlike RCT API, which builds the AI from the trainer model.
                actors.add(new TrainerNPCBattleActor(npc.getName().getString(), uuid, party,
                        new RCTBattleAI(new RCTBattleAIConfig.Builder().build()), npc.getEntity()));
            }
        }
        return new BattleSide(actors.toArray(BattleActor[]::new));
    }
}
