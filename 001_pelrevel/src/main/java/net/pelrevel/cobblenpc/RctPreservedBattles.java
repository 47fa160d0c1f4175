/*
 * Starts a Cobblemon battle through the RCT API from a trainer's preserved RCT document. It
 * rebuilds the document for the current round, reads the battle format and rules from it, and
 * registers a temporary player and NPC trainer under ids sharing a random token. The battle is
 * then started through EncounterBattleOwnership. The temporary registrations are removed when the
 * battle ends, or straight away if the start returns no battle or throws.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.ErroredBattleStart;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.gitlab.srcmc.rctapi.api.RCTApi;
import com.gitlab.srcmc.rctapi.api.battle.BattleFormat;
import com.gitlab.srcmc.rctapi.api.battle.BattleRules;
import com.gitlab.srcmc.rctapi.api.models.TrainerModel;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerNPC;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerPlayer;
import com.gitlab.srcmc.rctapi.api.trainer.TrainerRegistry;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

import kotlin.Unit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

final class RctPreservedBattles {
    private static final RCTApi API = RCTApi.initInstance("cobble_npc_import");
    /**
     * Server the shared trainer registry was last initialised for; start re-initialises it on the
     * first call and whenever the player's server differs.
     */
    private static MinecraftServer owner;

    static BattleStartResult start(ServerPlayer player, LivingEntity npc, CobbleTrainerData trainer, CobbleTrainerRound round) {
        if (owner != player.getServer()) {
            API.getTrainerRegistry().init(player.getServer());
            owner = player.getServer();
        }
        JsonObject root = runtimeDocument(round);
        // Uses GEN_9_SINGLES when the document names no format.
        String formatId = root.has("battleFormat") ? root.get("battleFormat").getAsString() : "GEN_9_SINGLES";
        BattleFormat format;
        try {
            // Unknown format names throw IllegalArgumentException, which is turned into the
            // "rct_format" violation; GEN_9_MULTI is rejected with the same code just below.
            format = BattleFormat.valueOf(formatId);
        } catch (IllegalArgumentException error) {
            throw new BattleRuleRuntime.Violation("rct_format");
        }
        if (format == BattleFormat.GEN_9_MULTI) {
            throw new BattleRuleRuntime.Violation("rct_format");
        }
        Gson gson = API.gsonBuilder().create();
        TrainerModel model = gson.fromJson(root, TrainerModel.class);
        // Rules deserialise into PreservedRules, and the plain defaults are used when the key is
        // absent.
        BattleRules rules = root.has("battleRules")
            ? gson.fromJson(root.get("battleRules"), PreservedRules.class)
            : new PreservedRules();
        if (model == null || rules == null) {
            throw new BattleRuleRuntime.Violation("rct_profile_invalid");
        }
        // One token per call keeps the two ids paired and distinct from other battles in the same
        // registry.
        String token = UUID.randomUUID().toString();
        String playerId = "player_" + token;
        String npcId = "npc_" + token;
        TrainerRegistry registry = API.getTrainerRegistry();
        // Becomes true only once the end handler owns cleanup; until then the finally block
        // unregisters both trainers, covering a null battle as well as any exception.
        boolean retained = false;
        try {
            TrainerNPC opponent = registry.registerNPC(npcId, model);
            opponent.setEntity(npc);
            TrainerPlayer challenger = registry.registerPlayer(playerId, player);
            UUID id = EncounterBattleOwnership.startTrainer(player.getUUID(), npc.getUUID(), () -> API.getBattleManager().startBattle(List.of(challenger), List.of(opponent), format, rules));
            PokemonBattle battle = id == null ? null : BattleRegistry.getBattle(id);
            if (battle == null) {
                return new ErroredBattleStart();
            }
            // Once the battle is running, the temporary trainers are dropped when it ends.
            battle.getOnEndHandlers().add(ended -> {
                registry.unregisterById(playerId);
                registry.unregisterById(npcId);
                return Unit.INSTANCE;
            });
            retained = true;
            return new SuccessfulBattleStart(battle);
        } finally {
            if (!retained) {
                registry.unregisterById(playerId);
                registry.unregisterById(npcId);
            }
        }
    }

    static JsonObject runtimeDocument(CobbleTrainerRound round) {
        return RctPreservedTeam.document(round);
    }
    private RctPreservedBattles() {
    }

    /**
     * Gson target for the "battleRules" object; it adds a public getter for the inherited
     * healPlayers field.
     */
    public static final class PreservedRules extends BattleRules {
        public boolean getHealPlayers() {
            return healPlayers;
        }
    }
}
