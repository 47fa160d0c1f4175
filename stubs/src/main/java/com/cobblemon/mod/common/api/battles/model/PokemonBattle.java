// Stand-in for Cobblemon's PokemonBattle: two sides, their actors and active slots, turn, log and dispatches.
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.battles.BattleVictoryEvent;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.InBattleMove;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.dispatch.DispatchResult;
import com.cobblemon.mod.common.battles.interpreter.ContextManager;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import net.minecraft.server.level.ServerPlayer;

public class PokemonBattle {
    private final UUID battleId = UUID.randomUUID();
    private final BattleFormat format;
    private final BattleSide side1;
    private final BattleSide side2;
    private final ContextManager contextManager = new ContextManager();
    private final List<String> showdownMessages = new ArrayList<>();
    private final List<String> showdownInput = new ArrayList<>();
    private final List<Function1<PokemonBattle, Unit>> onEndHandlers = new ArrayList<>();
    private final List<PlayerPartyStore> battlePartyStores = new ArrayList<>();
    private final Deque<Function0<DispatchResult>> dispatches = new ArrayDeque<>();
    private DispatchResult waitingOn;
    private List<BattleActor> winners = new ArrayList<>();
    private int turn;
    private boolean started;
    private boolean ended;

    public PokemonBattle(BattleFormat format, BattleSide side1, BattleSide side2) {
        this.format = format;
        this.side1 = side1;
        this.side2 = side2;
        int index = 1;
        for (BattleSide side : List.of(side1, side2)) {
            side.setBattle(this);
        }
        // Showdown numbers players p1, p2 alternating between the sides.
        BattleActor[] first = side1.getActors();
        BattleActor[] second = side2.getActors();
        for (int i = 0; i < Math.max(first.length, second.length); i++) {
            if (i < first.length) first[i].setShowdownId("p" + index++);
            if (i < second.length) second[i].setShowdownId("p" + index++);
        }
        for (BattleActor actor : getActors()) actor.setBattle(this);
    }

    public UUID getBattleId() {
        return battleId;
    }

    public BattleFormat getFormat() {
        return format;
    }

    public BattleSide getSide1() {
        return side1;
    }

    public BattleSide getSide2() {
        return side2;
    }

    public List<BattleActor> getActors() {
        List<BattleActor> actors = new ArrayList<>(List.of(side1.getActors()));
        actors.addAll(List.of(side2.getActors()));
        return actors;
    }

    public BattleActor getActor(UUID uuid) {
        for (BattleActor actor : getActors()) if (actor.getUuid().equals(uuid)) return actor;
        return null;
    }

    /** The actor behind the player, or null when the player is not in this battle. */
    public BattleActor getActor(ServerPlayer player) {
        for (BattleActor actor : getActors()) if (actor.getPlayerUUIDs().contains(player.getUUID())) return actor;
        return null;
    }

    /** The actor for "p2" or "p2a" and, for the latter, its active slot (else null). */
    public Pair<BattleActor, ActiveBattlePokemon> getActorAndActiveSlotFromPNX(String pnx) {
        String player = pnx.length() >= 2 ? pnx.substring(0, 2) : pnx;
        for (BattleActor actor : getActors()) {
            if (!actor.getShowdownId().equals(player)) continue;
            ActiveBattlePokemon slot = null;
            if (pnx.length() > 2) {
                int index = pnx.charAt(2) - 'a';
                if (index >= 0 && index < actor.getActivePokemon().size()) slot = actor.getActivePokemon().get(index);
            }
            return new Pair<>(actor, slot);
        }
        throw new IllegalArgumentException("No actor at " + pnx);
    }

    /** The players taking part, as far as they are online. */
    public List<ServerPlayer> getPlayers() {
        List<ServerPlayer> players = new ArrayList<>();
        for (BattleActor actor : getActors()) {
            if (actor instanceof PlayerBattleActor playerActor && playerActor.getEntity() != null) {
                players.add(playerActor.getEntity());
            }
        }
        return players;
    }

    public boolean isPvP() {
        int playerActors = 0;
        for (BattleActor actor : getActors()) if (actor instanceof PlayerBattleActor) playerActors++;
        return playerActors > 1;
    }

    public int getTurn() {
        return turn;
    }

    public void setTurn(int turn) {
        this.turn = turn;
    }

    public boolean getStarted() {
        return started;
    }

    public boolean getEnded() {
        return ended;
    }

    public ContextManager getContextManager() {
        return contextManager;
    }

    /** Protocol lines the battle has received, in order. */
    public List<String> getShowdownMessages() {
        return showdownMessages;
    }

    public List<Function1<PokemonBattle, Unit>> getOnEndHandlers() {
        return onEndHandlers;
    }

    public List<PlayerPartyStore> getBattlePartyStores() {
        return battlePartyStores;
    }

    public List<BattleActor> getWinners() {
        return winners;
    }

    /**
     * Sends out each actor's first healthy battlers into its active slots and marks the battle
     * started; called by BattleRegistry.
     */
    public void start() {
        // In this stub the active slots are filled here from each actor's first battlers with
        // health above zero, up to the format's slots per actor; in Cobblemon, the Showdown
        // simulator's switch messages decide who is sent out.
        for (BattleActor actor : getActors()) {
            actor.getActivePokemon().clear();
            for (BattlePokemon pokemon : actor.getPokemonList()) {
                if (actor.getActivePokemon().size() >= format.getSlotsPerActor()) break;
                if (pokemon.getHealth() > 0) actor.getActivePokemon().add(new ActiveBattlePokemon(actor, pokemon));
            }
        }
        started = true;
        turn = 1;
    }

    /**
     * Asks every actor for this turn's choices: a request is built from each active battler's
     * moves, and actors that answer by themselves (AI) do so now.
     */
    public void requestChoices() {
        // Requests are built here from each active battler's own move set, with a forced switch
        // for each slot whose battler is not alive; in Cobblemon they come from the Showdown
        // simulator's request messages instead.
        for (BattleActor actor : getActors()) {
            List<ShowdownMoveset> movesets = new ArrayList<>();
            List<Boolean> forceSwitch = new ArrayList<>();
            for (ActiveBattlePokemon active : actor.getActivePokemon()) {
                ShowdownMoveset moveset = new ShowdownMoveset();
                if (active.getBattlePokemon() != null) {
                    for (Move move : active.getBattlePokemon().getMoveSet()) moveset.getMoves().add(InBattleMove.of(move));
                }
                moveset.setGimmickMapping();
                movesets.add(moveset);
                forceSwitch.add(!active.isAlive());
            }
            actor.setRequest(new ShowdownActionRequest(movesets, forceSwitch, false));
            actor.setResponses(List.of());
            actor.setMustChoose(true);
        }
        for (BattleActor actor : getActors()) actor.onChoiceRequested();
    }

    /** When every actor has chosen, writes the choices to the input log and clears them. */
    public void checkForInputDispatch() {
        for (BattleActor actor : getActors()) {
            if (actor.getMustChoose()) return;
        }
        // In this stub the choices only go to an in-memory input list as "p1: ..." lines, which
        // nothing here reads back; in Cobblemon they are written to the Showdown simulator, which
        // then plays out the turn.
        for (BattleActor actor : getActors()) {
            if (actor.getResponses().isEmpty()) continue;
            List<String> parts = new ArrayList<>();
            List<ActiveBattlePokemon> slots = actor.getActivePokemon();
            for (int i = 0; i < actor.getResponses().size(); i++) {
                ShowdownActionResponse response = actor.getResponses().get(i);
                ActiveBattlePokemon slot = i < slots.size() ? slots.get(i) : null;
                ShowdownMoveset moveset = actor.getRequest() == null || actor.getRequest().getActive() == null
                        || i >= actor.getRequest().getActive().size() ? null : actor.getRequest().getActive().get(i);
                parts.add(response.toShowdownString(slot, moveset));
            }
            showdownInput.add(actor.getShowdownId() + ": " + String.join(", ", parts));
            actor.setResponses(List.of());
        }
    }

    /** Queues work to run in battle order; see {@link #tick()}. */
    public void dispatch(Function0<DispatchResult> dispatcher) {
        dispatches.add(dispatcher);
    }

    /**
     * Runs queued dispatches in order until one asks to wait; a waiting result is checked again
     * on the next tick.
     */
    public void tick() {
        while (!ended) {
            if (waitingOn != null) {
                if (!waitingOn.canProceed()) return;
                waitingOn = null;
            }
            Function0<DispatchResult> next = dispatches.poll();
            if (next == null) return;
            waitingOn = next.invoke();
        }
    }

    /** Ends the battle with these winners; the other actors lose. Emits BATTLE_VICTORY. */
    public void win(List<BattleActor> winners) {
        if (ended) return;
        this.winners = new ArrayList<>(winners);
        List<BattleActor> losers = new ArrayList<>(getActors());
        losers.removeAll(winners);
        CobblemonEvents.BATTLE_VICTORY.emit(new BattleVictoryEvent(this, winners, losers));
        end();
    }

    /** Marks the battle ended, runs the end handlers and removes it from the registry. */
    public void end() {
        if (ended) return;
        ended = true;
        for (Function1<PokemonBattle, Unit> handler : List.copyOf(onEndHandlers)) handler.invoke(this);
        for (BattleActor actor : getActors()) {
            for (BattlePokemon pokemon : actor.getPokemonList()) {
                if (pokemon.getEntity() == null) continue;
                for (var operation : pokemon.getPostBattleEntityOperations()) operation.invoke(pokemon.getEntity());
            }
        }
        BattleRegistry.closeBattle(this);
    }

    /** Stops the battle without a winner. */
    public void stop() {
        end();
    }
}
