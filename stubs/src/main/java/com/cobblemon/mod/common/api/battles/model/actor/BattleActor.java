// Stand-in for Cobblemon's BattleActor: a participant with its battle team, active slots and choices.
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.net.NetworkPacket;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.ShowdownActionResponse;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public abstract class BattleActor {
    private final UUID uuid;
    private final List<BattlePokemon> pokemonList;
    private PokemonBattle battle;
    private BattleSide side;
    private String showdownId = "";
    private final List<ActiveBattlePokemon> activePokemon = new ArrayList<>();
    private ShowdownActionRequest request;
    private List<ShowdownActionResponse> responses = new ArrayList<>();
    private final List<ShowdownActionResponse> expectingPassActions = new ArrayList<>();
    private boolean mustChoose;
    private final List<NetworkPacket<?>> sentUpdates = new ArrayList<>();

    protected BattleActor(UUID uuid, List<BattlePokemon> pokemonList) {
        this.uuid = uuid;
        this.pokemonList = new ArrayList<>(pokemonList);
        for (BattlePokemon pokemon : this.pokemonList) pokemon.setActor(this);
    }

    public UUID getUuid() {
        return uuid;
    }

    public List<BattlePokemon> getPokemonList() {
        return pokemonList;
    }

    public PokemonBattle getBattle() {
        return battle;
    }

    public void setBattle(PokemonBattle battle) {
        this.battle = battle;
    }

    public BattleSide getSide() {
        return side;
    }

    public void setSide(BattleSide side) {
        this.side = side;
    }

    /** Showdown's player id, "p1" to "p4". */
    public String getShowdownId() {
        return showdownId;
    }

    public void setShowdownId(String showdownId) {
        this.showdownId = showdownId;
    }

    public List<ActiveBattlePokemon> getActivePokemon() {
        return activePokemon;
    }

    public ShowdownActionRequest getRequest() {
        return request;
    }

    public void setRequest(ShowdownActionRequest request) {
        this.request = request;
    }

    public List<ShowdownActionResponse> getResponses() {
        return responses;
    }

    public void setResponses(List<ShowdownActionResponse> responses) {
        this.responses = new ArrayList<>(responses);
    }

    /** Passes queued for slots whose choice is already implied, consumed as slots are answered. */
    public List<ShowdownActionResponse> getExpectingPassActions() {
        return expectingPassActions;
    }

    /** Whether another forced action fits: fewer are queued than the actor has active slots. */
    public boolean canFitForcedAction() {
        return expectingPassActions.size() < activePokemon.size();
    }

    /** Queues a response that answers one of the actor's slots ahead of the AI. */
    public void forceChoose(ShowdownActionResponse response) {
        expectingPassActions.add(response);
    }

    public boolean getMustChoose() {
        return mustChoose;
    }

    public void setMustChoose(boolean mustChoose) {
        this.mustChoose = mustChoose;
    }

    /** Players behind this actor; none for NPCs and wild Pokemon. */
    public Set<UUID> getPlayerUUIDs() {
        return Set.of();
    }

    public MutableComponent getName() {
        return Component.literal(showdownId);
    }

    /** Sends a battle update to whoever this actor is; kept in the order sent. */
    public void sendUpdate(NetworkPacket<?> packet) {
        sentUpdates.add(packet);
    }

    /** Called when the actor has a request to answer. Players answer from their client. */
    public void onChoiceRequested() {
    }

    /** Stores one response per active slot and lets the battle move on when everyone has chosen. */
    public void setActionResponses(List<ShowdownActionResponse> responses) {
        this.responses = new ArrayList<>(responses);
        this.mustChoose = false;
        if (battle != null) battle.checkForInputDispatch();
    }
}
