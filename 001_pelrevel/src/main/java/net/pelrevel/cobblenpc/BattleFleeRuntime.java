/*
 * Keeps flee state for battles whose flee mode is not native, keyed by battle id in one static
 * map. attach records each player's starting level and position, sends the mode to clients, and
 * adds an end handler that removes the entry. A flee can then arise three ways: check tests
 * distance-mode battles, request handles a client flee request, and forfeit intercepts a forfeit
 * choice. Immediate mode ends the battle on request or forfeit, while other modes show the flee
 * distance instead. Every flee ends in finish, which emits the fled event and then stops the
 * battle.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleFledEvent;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.ForfeitActionResponse;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMakeChoicePacket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Tracks battles with a non-native flee mode and ends them when a player flees. */
public final class BattleFleeRuntime {
    /**
     * Not synchronized, so it is meant to be used only on the server thread; the network handler
     * queues its call there.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private BattleFleeRuntime() {}

    public static void clear() {
        STATES.clear();
    }

    static void attach(PokemonBattle battle, BattleRuleSettings rules) {
        // Native mode keeps the battle engine's own flee handling, so nothing is tracked and
        // clients receive no packet.
        if ("native".equals(rules.fleeMode())) {
            return;
        }
        // Origins are captured only now; a player absent at attach time has no origin, so check
        // skips them and request rejects them.
        Map<UUID, Origin> origins = new HashMap<>();
        for (ServerPlayer player : battle.getPlayers()) {
            origins.put(
                    player.getUUID(), new Origin(player.serverLevel(), player.position()));
            BattleFleeNetworking.send(player, battle.getBattleId(), rules);
        }
        STATES.put(battle.getBattleId(), new State(rules, origins));
        // The end handler removes the entry however the battle ends, so finished battles do not
        // linger; clear covers battles still open at server stop.
        battle.getOnEndHandlers().add((Function1<PokemonBattle, Unit>) ended -> {
            STATES.remove(battle.getBattleId());
            return Unit.INSTANCE;
        });
    }

    /** Ends a tracked distance-mode battle once a player left the starting dimension or moved too far. */
    public static boolean check(PokemonBattle battle) {
        // Returns false only for untracked battles; true means the runtime owns this battle's flee
        // handling even when nothing happened on this call.
        State state = STATES.get(battle.getBattleId());
        if (state == null) {
            return false;
        }
        // Ended battles and modes other than distance stay tracked but need no movement test.
        if (battle.getEnded() || !"distance".equals(state.rules().fleeMode())) {
            return true;
        }
        for (ServerPlayer player : battle.getPlayers()) {
            Origin origin = state.origins().get(player.getUUID());
            // Squared distances avoid a square root, and the product is taken in double: with
            // fleeDistance 16 the limit is 256, so a player exactly 16 blocks away in the same
            // level flees.
            if (origin != null
                    && (player.serverLevel() != origin.world()
                            || player.position().distanceToSqr(origin.position())
                                    >= (double) state.rules().fleeDistance() * state.rules().fleeDistance())) {
                if (battle.getActor(player) instanceof PlayerBattleActor actor) {
                    finish(battle, actor);
                }
                // Only the first player past the limit is handled, since finish stops the whole
                // battle.
                break;
            }
        }
        return true;
    }

    public static void request(ServerPlayer player, UUID id) {
        PokemonBattle battle = BattleRegistry.getBattleByParticipatingPlayer(player);
        // The id must match the player's current battle, so a stale request naming an older battle
        // does nothing.
        if (battle == null || battle.getEnded() || !battle.getBattleId().equals(id)) {
            return;
        }
        State state = STATES.get(id);
        // Only players recorded at attach time may flee this way.
        if (state == null || !state.origins().containsKey(player.getUUID())) {
            return;
        }
        if ("immediate".equals(state.rules().fleeMode())) {
            if (battle.getActor(player) instanceof PlayerBattleActor actor) {
                finish(battle, actor);
            }
        } else {
            // Modes other than immediate never flee on request; the player instead sees an
            // action-bar message carrying the required distance.
            player.displayClientMessage(
                    Component.translatable(
                            "message.cobble_npc.battle_rules.flee_distance", state.rules().fleeDistance()),
                    true);
        }
    }

    /**
     * Returns false without changes for non-player actors, ended battles, choices without a
     * forfeit, or untracked battles; true means the forfeit was handled here.
     */
    public static boolean forfeit(BattleActor actor) {
        if (!(actor instanceof PlayerBattleActor playerActor)
                || actor.getBattle().getEnded()
                || actor.getResponses().stream().noneMatch(ForfeitActionResponse.class::isInstance)) {
            return false;
        }
        State state = STATES.get(actor.getBattle().getBattleId());
        if (state == null) {
            return false;
        }
        if ("immediate".equals(state.rules().fleeMode())) {
            finish(actor.getBattle(), playerActor);
        } else {
            // Discard the forfeit and ask the player to choose again.
            actor.setResponses(List.of());
            actor.setMustChoose(true);
            // The make-choice packet reopens the client's choice prompt after its responses were
            // cleared.
            actor.sendUpdate(new BattleMakeChoicePacket());
            ServerPlayer player = playerActor.getEntity();
            if (player != null) {
                // Routing through request shows the flee-distance message, so the player learns
                // why the forfeit was refused.
                request(player, actor.getBattle().getBattleId());
            }
        }
        return true;
    }

    private static void finish(PokemonBattle battle, PlayerBattleActor player) {
        // Keeps the fled event from being emitted a second time for a battle that has already
        // stopped.
        if (battle.getEnded()) {
            return;
        }
        // The event fires before stop, so listeners still see the battle as running.
        CobblemonEvents.BATTLE_FLED.emit(new BattleFledEvent(battle, player));
        battle.stop();
    }

    private record Origin(ServerLevel world, Vec3 position) {}

    private record State(BattleRuleSettings rules, Map<UUID, Origin> origins) {}
}
