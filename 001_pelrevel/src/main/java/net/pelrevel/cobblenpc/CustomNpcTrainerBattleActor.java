/*
 * Wraps a Cobblemon trainer actor around a living NPC entity, recording the entity's position and
 * facing when it is built and holding sendout and presentation settings that package code sets
 * afterwards. Choice handling is deferred through the battle's dispatch queue. onChoiceRequested
 * schedules one dispatch per request, and that dispatch runs the inherited choice logic only if
 * the request is still current, not a wait, and still needs a choice. completedChoice keeps the
 * same request from being answered twice. sendUpdate watches for invalid-choice packets and arms a
 * retry, which queueRefreshedChoice turns into a single dispatch that re-enters onChoiceRequested
 * with a fresh request.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.battles.model.actor.EntityBackedBattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.net.NetworkPacket;
import com.cobblemon.mod.common.battles.ShowdownActionRequest;
import com.cobblemon.mod.common.battles.actor.TrainerBattleActor;
import com.cobblemon.mod.common.battles.dispatch.DispatchResultKt;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMadeInvalidChoicePacket;
import com.cobblemon.mod.common.net.messages.client.battle.BattleQueueRequestPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class CustomNpcTrainerBattleActor extends TrainerBattleActor
        implements EntityBackedBattleActor<LivingEntity> {
    private final LivingEntity entity;
    private final Vec3 initialPos;
    /**
     * Taken from the entity's yaw at construction time, so later turns of the entity do not change
     * it.
     */
    private final float sendoutYaw;

    public float sendoutYaw() {
        return sendoutYaw;
    }

    private CobbleTrainerOptions.PokemonSendout pokemonSendout =
            CobbleTrainerOptions.PokemonSendout.defaults();

    public CobbleTrainerOptions.PokemonSendout pokemonSendout() {
        return pokemonSendout;
    }

    void configurePokemonSendout(CobbleTrainerOptions.PokemonSendout value) {
        this.pokemonSendout = value;
    }

    TrainerPresentationConfig presentations = TrainerPresentationConfig.empty();
    int presentationRound = 1;
    /**
     * Maps each party member's UUID to a 1-based presentation slot; entries are only added, never
     * cleared, by configurePresentations.
     */
    final Map<UUID, Integer> presentationSlots = new HashMap<>();
    final Set<Integer> usedPresentations = new HashSet<>();
    private ShowdownActionRequest queuedChoice;
    private ShowdownActionRequest completedChoice;
    private boolean retryAfterInvalidChoice;
    private boolean retryDispatchQueued;

    /**
     * Pairs party positions with order entries up to the shorter of the two lists, so extra
     * entries on either side are ignored. Each slot is the order value plus one: order [2, 0]
     * gives the first Pokémon slot 3 and the second slot 1.
     */
    void configurePresentations(
            TrainerPresentationConfig config,
            int round,
            List<Integer> order) {
        presentations = config;
        presentationRound = round;
        for (int i = 0;
                i < Math.min(order.size(), getPokemonList().size());
                i++) {
            presentationSlots.put(
                    getPokemonList().get(i).getUuid(),
                    order.get(i) + 1);
        }
    }

    public CustomNpcTrainerBattleActor(
            LivingEntity entity,
            List<BattlePokemon> party,
            BattleAI ai) {
        this(entity, "", party, ai);
    }

    public CustomNpcTrainerBattleActor(
            LivingEntity entity,
            String trainerName,
            List<BattlePokemon> party,
            BattleAI ai) {
        // The name is resolved before the super call because the superclass takes it as a
        // constructor argument.
        super(resolveTrainerName(entity, trainerName), entity.getUUID(),
                party, ai);
        this.entity = entity;
        this.initialPos = entity.position();
        this.sendoutYaw = entity.getYRot();
    }

    /**
     * A null or whitespace-only configured name falls back to the display name derived from the
     * entity; any other name is used trimmed.
     */
    private static String resolveTrainerName(
            LivingEntity entity, String trainerName) {
        String configured = trainerName == null ? "" : trainerName.trim();
        return configured.isBlank()
                ? CobbleNpcDisplayNames.resolve(entity)
                : configured;
    }

    @Override
    public void sendUpdate(NetworkPacket<?> packet) {
        super.sendUpdate(packet);
        // An invalid-choice packet arms the retry. While it stays armed, later queue-request
        // packets also trigger a refresh, because the fresh request may arrive in a separate
        // packet.
        if (packet instanceof BattleMadeInvalidChoicePacket) {
            retryAfterInvalidChoice = true;
        }
        if (retryAfterInvalidChoice
                && (packet instanceof BattleMadeInvalidChoicePacket
                        || packet instanceof BattleQueueRequestPacket)) {
            queueRefreshedChoice();
        }
    }

    private void queueRefreshedChoice() {
        // Collapses several triggering packets into one pending dispatch until that dispatch runs
        // and clears the flag.
        if (retryDispatchQueued) {
            return;
        }
        retryDispatchQueued = true;
        this.getBattle().dispatch(() -> {
            retryDispatchQueued = false;
            // An ended battle disarms the retry so that no choice is requested afterwards.
            if (this.getBattle().getEnded()) {
                retryAfterInvalidChoice = false;
            }
            ShowdownActionRequest request = this.getRequest();
            // Retries only for a request that has not already been answered and is not a wait.
            // mustChoose is set first because the dispatch inside onChoiceRequested checks
            // getMustChoose before choosing.
            if (retryAfterInvalidChoice
                    && request != null
                    && request != completedChoice
                    && !request.getWait()) {
                retryAfterInvalidChoice = false;
                this.setMustChoose(true);
                this.onChoiceRequested();
            }
            return DispatchResultKt.getGO();
        });
    }

    @Override
    public void onChoiceRequested() {
        ShowdownActionRequest request = this.getRequest();
        if (this.getBattle().getEnded()) {
            return;
        }
        // A missing or waiting request needs no answer, so mustChoose is cleared and nothing is
        // dispatched.
        if (request == null || request.getWait()) {
            this.setMustChoose(false);
            return;
        }
        // The same request object is already queued; returning here prevents a second dispatch for
        // it.
        if (request == queuedChoice) {
            return;
        }
        queuedChoice = request;
        this.getBattle().dispatch(() -> {
            // Clears the marker only if no newer request has replaced it in the meantime.
            if (queuedChoice == request) {
                queuedChoice = null;
            }
            // Conditions are checked again inside the dispatch because the request or battle state
            // may have changed between queueing and running.
            if (!this.getBattle().getEnded()
                    && this.getRequest() == request
                    && !request.getWait()
                    && this.getMustChoose()) {
                // A new request runs the inherited choice logic once. A request already answered
                // that has responses only clears mustChoose and asks the battle to check whether
                // all input is in.
                if (completedChoice != request) {
                    super.onChoiceRequested();
                    completedChoice = request;
                } else if (!this.getResponses().isEmpty()) {
                    this.setMustChoose(false);
                    this.getBattle().checkForInputDispatch();
                }
            }
            return DispatchResultKt.getGO();
        });
    }

    @Override
    public LivingEntity getEntity() {
        return entity;
    }

    public Vec3 getInitialPos() {
        return initialPos;
    }
}
