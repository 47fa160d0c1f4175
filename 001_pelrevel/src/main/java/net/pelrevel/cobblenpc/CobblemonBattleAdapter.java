/*
 * Starts Cobblemon battles for a server player against either a configured NPC trainer or a single
 * PokemonEntity, applying the battle rules, level policy and lead choices from the trainer
 * configuration. For trainers, startTrainer builds the player team, compiles the trainer brain,
 * orders and builds the trainer party, validates both sides, wraps the chosen AI in gimmick and
 * switch-rule layers and registers the battle. Trainer rounds whose brain selects the rct engine
 * with an RCT profile are handed off entirely to RctPreservedBattles instead. For lone Pokemon,
 * startPokemonItself either uses the player's real party or a temporary party of level-forced
 * copies, then adds a recall step after battle. Rule failures surface as
 * BattleRuleRuntime.Violation with short reason codes, while invalid trainer data raises
 * IllegalArgumentException.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;
import com.cobblemon.mod.common.api.storage.party.PartyStore;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.battles.BattleBuilder;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.BattleRegistry;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.BattleStartResult;
import com.cobblemon.mod.common.battles.SuccessfulBattleStart;
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor;
import com.cobblemon.mod.common.battles.ai.StrongBattleAI;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.properties.UncatchableProperty;
import com.cobblemon.mod.common.util.PlayerExtensionsKt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.pelrevel.cobblenpc.ai.compile.CompiledTrainerBrain;
import net.pelrevel.cobblenpc.ai.compile.TrainerBrainCompiler;
import net.pelrevel.cobblenpc.ai.model.TrainerAiEngine;
import net.pelrevel.cobblenpc.ai.runtime.DrmTrainerBattleAI;
import net.pelrevel.cobblenpc.ai.runtime.GimmickGuardBattleAI;
import net.pelrevel.cobblenpc.ai.runtime.RctTrainerBattleAI;
import net.pelrevel.cobblenpc.ai.runtime.TrainerAiEngineSupport;
import net.pelrevel.cobblenpc.ai.runtime.TrainerGimmickPolicy;
import net.pelrevel.cobblenpc.ai.runtime.TrainerSwitchRuleBattleAI;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class CobblemonBattleAdapter {
    /**
     * Shared across all calls and threads so the RCT fallback warning is logged at most once per
     * process.
     */
    private static final AtomicBoolean RCT_FALLBACK_WARNED = new AtomicBoolean();

    private CobblemonBattleAdapter() {
    }

    public static BattleStartResult startTrainer(ServerPlayer player, LivingEntity npc, CobbleTrainerData trainer) {
        // Convenience overload: fights round 0 with no requested player lead and no custom theme.
        return startTrainer(player, npc, trainer, trainer.round(0), null);
    }

    public static BattleStartResult startTrainer(
            ServerPlayer player,
            LivingEntity npc,
            CobbleTrainerData trainer,
            CobbleTrainerRound round
    ) {
        return startTrainer(player, npc, trainer, round, null);
    }

    public static BattleStartResult startTrainer(
            ServerPlayer player,
            LivingEntity npc,
            CobbleTrainerData trainer,
            CobbleTrainerRound round,
            UUID playerLeadUuid
    ) {
        return startTrainer(player, npc, trainer, round, playerLeadUuid, null);
    }

    public static BattleStartResult startTrainer(
            ServerPlayer player,
            LivingEntity npc,
            CobbleTrainerData trainer,
            CobbleTrainerRound round,
            UUID playerLeadUuid,
            ResourceLocation battleTheme
    ) {
        // indexOf returns -1 when the round is not in the trainer's list, so the index is clamped
        // to 0 rather than passed on negative.
        return startTrainer(player, npc, trainer, round, playerLeadUuid, battleTheme, Math.max(0, trainer.rounds().indexOf(round)));
    }

    /**
     * All other startTrainer overloads end here; roundIndex is only used to number the round for
     * presentations (roundIndex + 1). A requested playerLeadUuid can be overridden by the rules'
     * player lead mode inside selectPlayerTeam.
     */
    public static BattleStartResult startTrainer(
            ServerPlayer player,
            LivingEntity npc,
            CobbleTrainerData trainer,
            CobbleTrainerRound round,
            UUID playerLeadUuid,
            ResourceLocation battleTheme,
            int roundIndex
    ) {
        // This branch returns before any of the rule, level or AI setup below, so none of that
        // applies to preserved RCT battles.
        if (round.trainerBrain().rctProfile().present() && "rct".equals(round.trainerBrain().aiEngine())) {
            if (!TrainerAiEngineSupport.isRctAvailable()) {
                throw new BattleRuleRuntime.Violation("rct_required");
            }
            try {
                return RctPreservedBattles.start(player, npc, trainer, round);
            } catch (LinkageError error) {
                CobbleNpcMod.LOGGER.warn("Preserved RCT API is unavailable", error);
                throw new BattleRuleRuntime.Violation("rct_incompatible");
            }
        }
        CobbleTrainerOptions.BattleConfig config = round.effectiveBattleConfig(trainer.options().battleConfig());
        BattleRuleSettings rules = config.rules();
        String battleFormat = rules.effectiveFormat(round.format());
        // Levels come from the player's stored party, including fainted members, and feed the
        // trainer level resolver in createParty.
        List<Integer> playerLevels = playerPartyLevels(player);
        List<BattlePokemon> playerParty = createPlayerBattleTeam(player, playerLeadUuid, config);
        PlayerBattleActor playerActor = new PlayerBattleActor(player.getUUID(), playerParty);
        if (battleTheme != null) {
            playerActor.setBattleTheme(battleTheme);
        }

        CompiledTrainerBrain brain = TrainerBrainCompiler.compile(
                round.trainerBrain(),
                round.aiSkill(),
                round.party(),
                round.trainerItems()
        );
        // -1 means "no explicit lead", which battleOrder turns into plain slot order; when the
        // rules dictate a slot order the lead setting is ignored entirely. A random lead picks any
        // slot, including one whose Pokemon may later prove invalid.
        int trainerLead = rules.usesTrainerSlotOrder() ? -1 : switch (rules.trainerLead()) {
            case "slot" -> rules.trainerSlot();
            case "random" -> round.party().isEmpty()
                    ? -1
                    : player.getRandom().nextInt(round.party().size());
            default -> brain.leadSlot();
        };
        // Only an explicit slot lead is bounds-checked here; a slot beyond the party would
        // otherwise be silently dropped by battleOrder and the fight would start from slot 0.
        if (!rules.usesTrainerSlotOrder()
                && "slot".equals(rules.trainerLead())
                && trainerLead >= round.party().size()) {
            throw new BattleRuleRuntime.Violation("invalid_lead");
        }
        // Example: a 4-Pokemon party with lead slot 2 gives battleOrder(4, 2) = [2, 0, 1, 3], the
        // original slot indices in send-out order.
        List<Integer> trainerOrder = rules.usesTrainerSlotOrder()
                ? rules.trainerPartyOrder(round.party().size())
                : battleOrder(round.party().size(), trainerLead);
        // A lead duel keeps only the first entry, so the trainer fields a single Pokemon.
        if (rules.leadDuel() && !trainerOrder.isEmpty()) {
            trainerOrder = List.of(trainerOrder.getFirst());
        }
        // Filled by createParty, keyed by each trainer BattlePokemon's UUID, and handed to the
        // gimmick policy so it can look up per-Pokemon battle mechanics permissions.
        Map<UUID, CobbleTrainerData.PokemonBattleMechanics> gimmickPermissions = new HashMap<>();
        List<BattlePokemon> trainerParty = createParty(
                round.party(),
                config,
                trainerOrder,
                playerLevels,
                gimmickPermissions
        );
        // The brain was compiled against authored slot indices; remapping makes its slot
        // references match positions in trainerParty, which follows trainerOrder.
        brain = brain.remapPartyOrder(trainerOrder);
        BattleRuleRuntime.validateParty(playerParty, rules);
        BattleRuleRuntime.validateParty(trainerParty, rules);
        // The player side counts only members with health above 0, while the trainer side counts
        // every built Pokemon. Example: doubles needs 2, so a player with one healthy Pokemon gets
        // insufficient_party.
        int required = "triples".equals(battleFormat) ? 3 : "doubles".equals(battleFormat) ? 2 : 1;
        if (playerParty.stream().filter(p -> p.getHealth() > 0).count() < required
                || trainerParty.size() < required) {
            throw new BattleRuleRuntime.Violation("insufficient_party");
        }
        // When a player forced level is set, the level-adjusted player team is also placed in a
        // fresh PlayerPartyStore, registered with the battle's party stores only after a
        // successful start.
        PlayerPartyStore temporary = null;
        if (config.playerForcedLevel() > 0) {
            temporary = new PlayerPartyStore(player.getUUID());
            for (int index = 0; index < playerParty.size(); index++) {
                temporary.set(index, playerParty.get(index).getEffectedPokemon());
            }
        }
        // Layering from inside out: the engine-specific AI, then the gimmick guard, then switch
        // rules outermost. The ace UUID is read from trainerParty after remapping; an out-of-range
        // ace slot yields null.
        BattleAI ai = new TrainerSwitchRuleBattleAI(
                new GimmickGuardBattleAI(
                        createTrainerAi(brain, battleFormat, trainerParty),
                        round.trainerGimmick(),
                        trainer.generalInventory(),
                        new TrainerGimmickPolicy(
                                brain.gimmickPolicy(),
                                brain.aceSlot() >= 0 && brain.aceSlot() < trainerParty.size()
                                        ? trainerParty.get(brain.aceSlot()).getUuid()
                                        : null,
                                gimmickPermissions
                        )
                ),
                rules.trainerSwitch()
        );
        CustomNpcTrainerBattleActor trainerActor = new CustomNpcTrainerBattleActor(
                npc,
                CobbleTrainerDisplayNameResolver.resolve(trainer, npc),
                trainerParty,
                ai
        );
        trainerActor.configurePokemonSendout(trainer.options().positioning().pokemonSendout());
        // Presentations receive a 1-based round number and the authored slot order, so they can
        // map battle positions back to configured slots.
        trainerActor.configurePresentations(
                trainer.options().battlePresentations(),
                roundIndex + 1,
                trainerOrder
        );
        // Any format string other than triples or doubles, including an unrecognised one, becomes
        // singles, matching the required count of 1 above.
        BattleFormat format = switch (battleFormat) {
            case "triples" -> BattleFormat.Companion.getGEN_9_TRIPLES();
            case "doubles" -> BattleFormat.Companion.getGEN_9_DOUBLES();
            default -> BattleFormat.Companion.getGEN_9_SINGLES();
        };
        BattleStartResult result = BattleRegistry.startBattle(
                format,
                new BattleSide(playerActor),
                new BattleSide(trainerActor),
                true
        );
        // Rules are attached only to a battle that actually started; a failed start leaves no
        // runtime rule state behind.
        if (result instanceof SuccessfulBattleStart successful) {
            BattleRuleRuntime.attach(successful.getBattle(), rules);
            if (temporary != null) {
                successful.getBattle().getBattlePartyStores().add(temporary);
            }
        }
        // An AutoCloseable AI is closed when a started battle ends, or immediately when the start
        // failed, since no end handler would ever run in that case.
        if (result instanceof SuccessfulBattleStart successful && ai instanceof AutoCloseable closeable) {
            successful.getBattle().getOnEndHandlers().add(ended -> {
                closeAi(closeable);
                return Unit.INSTANCE;
            });
        } else if (!(result instanceof SuccessfulBattleStart) && ai instanceof AutoCloseable closeable) {
            closeAi(closeable);
        }
        return result;
    }

    /**
     * Disabled brains and the cobblemon engine use StrongBattleAI at the brain's skill. The rct
     * engine tries the RCT AI and, if it is missing or fails to build, falls through to the
     * default; every other engine id goes straight to the default.
     */
    private static BattleAI createTrainerAi(
            CompiledTrainerBrain brain,
            String format,
            List<BattlePokemon> party
    ) {
        if (!brain.enabled()) {
            return new StrongBattleAI(brain.aiSkill());
        }
        if (TrainerAiEngine.COBBLEMON.id().equals(brain.aiEngine())) {
            return new StrongBattleAI(brain.aiSkill());
        }
        if (TrainerAiEngine.RCT.id().equals(brain.aiEngine())) {
            if (TrainerAiEngineSupport.isRctAvailable()) {
                try {
                    return new RctTrainerBattleAI(brain);
                } catch (RuntimeException | LinkageError exception) {
                    warnRctFallback("RCT API initialization failed", exception);
                }
            } else {
                warnRctFallback("RCT is selected but rctapi is not installed", null);
            }
        }
        return defaultTrainerAi(brain, format, party);
    }

    private static BattleAI defaultTrainerAi(
            CompiledTrainerBrain brain,
            String format,
            List<BattlePokemon> party
    ) {
        return new DrmTrainerBattleAI(brain, party);
    }

    /**
     * compareAndSet from false to true succeeds for exactly one caller, so later fallbacks return
     * silently even if their reason differs.
     */
    private static void warnRctFallback(String reason, Throwable exception) {
        if (!RCT_FALLBACK_WARNED.compareAndSet(false, true)) {
            return;
        }
        if (exception == null) {
            CobbleNpcMod.LOGGER.warn("{}; falling back to DRM/Cobblemon trainer AI.", reason);
        } else {
            CobbleNpcMod.LOGGER.warn("{}; falling back to DRM/Cobblemon trainer AI.", reason, exception);
        }
    }

    /**
     * Cleanup failures, including linkage errors from optional AI libraries, are logged and
     * swallowed so they cannot break battle-end handling or the start path.
     */
    private static void closeAi(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception | LinkageError exception) {
            CobbleNpcMod.LOGGER.warn("Trainer AI cleanup failed.", exception);
        }
    }

    /**
     * A null config falls back to BattleConfig.defaults(). The opponent is wrapped with
     * playerOwned only so its single Pokemon can be checked by the same party validation as the
     * player's team.
     */
    public static BattleStartResult startPokemonItself(
            ServerPlayer player,
            PokemonEntity opponent,
            UUID playerLeadUuid,
            CobbleTrainerOptions.BattleConfig config
    ) {
        CobbleTrainerOptions.BattleConfig safeConfig = config == null
                ? CobbleTrainerOptions.BattleConfig.defaults()
                : config;
        List<BattlePokemon> selected = selectPlayerTeam(player, playerLeadUuid, safeConfig.rules());
        BattleRuleRuntime.validateParty(selected, safeConfig.rules());
        BattleRuleRuntime.validateParty(
                List.of(BattlePokemon.Companion.playerOwned(opponent.getPokemon())),
                safeConfig.rules()
        );
        // Fast path: with no forced level and no lead duel, the battle uses the player's real
        // party and only the chosen lead UUID is passed to pve.
        if (safeConfig.playerForcedLevel() == 0 && !safeConfig.rules().leadDuel()) {
            BattleStartResult result = BattleBuilder.INSTANCE.pve(player, opponent, selected.getFirst().getUuid());
            if (result instanceof SuccessfulBattleStart successful) {
                BattleRuleRuntime.attach(successful.getBattle(), safeConfig.rules());
            }
            return result;
        }
        // Otherwise the player fights with copies in a temporary store; the cast below holds
        // because createForcedParty always builds a PlayerPartyStore.
        ForcedParty forcedParty = createForcedParty(player, selected, safeConfig);
        BattleStartResult result = BattleBuilder.INSTANCE.pve(
                player,
                opponent,
                forcedParty.leadUuid(),
                BattleFormat.Companion.getGEN_9_SINGLES(),
                false,
                false,
                16f,
                forcedParty.party()
        );
        if (result instanceof SuccessfulBattleStart successful) {
            BattleRuleRuntime.attach(successful.getBattle(), safeConfig.rules());
            successful.getBattle().getBattlePartyStores().add((PlayerPartyStore) forcedParty.party());
        }
        // The recall step is appended only for this forced-party path, not for the fast path
        // above.
        return attachForcedPartyCleanup(result, player.getUUID());
    }

    /**
     * Legacy entry point: converts old BattleRules into a BattleConfig and delegates.
     */
    public static BattleStartResult startPokemonItself(
            ServerPlayer player,
            PokemonEntity opponent,
            UUID playerLeadUuid,
            CobbleTrainerOptions.BattleRules rules
    ) {
        return startPokemonItself(
                player,
                opponent,
                playerLeadUuid,
                CobbleTrainerOptions.BattleConfig.fromLegacy(rules)
        );
    }

    private static List<BattlePokemon> createParty(
            List<CobbleTrainerData.PokemonSlot> slots,
            CobbleTrainerOptions.BattleConfig config
    ) {
        // Uses plain slot order with no lead and no player levels, so level scaling has no party
        // to compare against.
        return createParty(slots, config, battleOrder(slots == null ? 0 : slots.size(), -1), List.of());
    }

    private static List<BattlePokemon> createParty(
            List<CobbleTrainerData.PokemonSlot> slots,
            CobbleTrainerOptions.BattleConfig config,
            List<Integer> order,
            List<Integer> playerLevels
    ) {
        return createParty(slots, config, order, playerLevels, new HashMap<>());
    }

    /**
     * Levels are resolved once over the authored slot list, then read back by original slot index,
     * so reordering does not shift which level a slot receives. Order entries outside the slot
     * list are skipped rather than failing.
     */
    private static List<BattlePokemon> createParty(
            List<CobbleTrainerData.PokemonSlot> slots,
            CobbleTrainerOptions.BattleConfig config,
            List<Integer> order,
            List<Integer> playerLevels,
            Map<UUID, CobbleTrainerData.PokemonBattleMechanics> permissions
    ) {
        List<BattlePokemon> result = new ArrayList<>();
        List<Integer> authoredLevels = slots == null
                ? List.of()
                : slots.stream().map(CobbleTrainerData.PokemonSlot::level).toList();
        List<Integer> effectiveLevels = TrainerLevelResolver.resolve(
                authoredLevels,
                playerLevels,
                config == null ? null : config.levelSettings()
        );
        for (int originalIndex : order) {
            if (slots == null || originalIndex < 0 || originalIndex >= slots.size()) {
                continue;
            }
            CobbleTrainerData.PokemonSlot slot = slots.get(originalIndex);
            // If the resolver returns fewer levels than slots, the authored level is kept for the
            // missing ones.
            int effectiveLevel = originalIndex < effectiveLevels.size()
                    ? effectiveLevels.get(originalIndex)
                    : slot.level();
            Pokemon pokemon = createPokemon(withLevel(slot, effectiveLevel));
            if (pokemon == null) {
                // A slot that the factory cannot turn into a Pokemon aborts the whole party,
                // naming the authored slot index.
                throw new IllegalArgumentException("invalid trainer Pokemon at slot " + originalIndex);
            }
            BattlePokemon battlePokemon = BattlePokemon.Companion.safeCopyOf(pokemon);
            result.add(battlePokemon);
            permissions.put(battlePokemon.getUuid(), slot.battleMechanics());
        }
        // Reached when slots is null or every order entry was out of range.
        if (result.isEmpty()) {
            throw new IllegalArgumentException("trainer party contains no valid Pokemon");
        }
        return result;
    }

    /**
     * Caps the party at 6 and puts leadSlot first, followed by the remaining slots in ascending
     * order; a lead that is negative or not below the capped size is ignored. Examples:
     * battleOrder(3, 1) = [1, 0, 2]; battleOrder(8, -1) = [0..5]. The returned list is immutable.
     */
    static List<Integer> battleOrder(int partySize, int leadSlot) {
        int size = Math.max(0, Math.min(6, partySize));
        List<Integer> result = new ArrayList<>(size);
        if (leadSlot >= 0 && leadSlot < size) {
            result.add(leadSlot);
        }
        for (int index = 0; index < size; index++) {
            if (index != leadSlot) {
                result.add(index);
            }
        }
        return List.copyOf(result);
    }

    static Pokemon createPokemon(CobbleTrainerData.PokemonSlot slot) {
        return CobblePokemonFactory.create(slot);
    }

    /**
     * Resolves the level of a single slot against the player's party levels; if the resolver
     * returns nothing, the authored level is used. A null slot returns null without touching the
     * player.
     */
    static Pokemon createPokemon(
            CobbleTrainerData.PokemonSlot slot,
            ServerPlayer player,
            CobbleTrainerOptions.BattleConfig config
    ) {
        if (slot == null) {
            return null;
        }
        List<Integer> resolved = TrainerLevelResolver.resolve(
                List.of(slot.level()),
                playerPartyLevels(player),
                config == null ? null : config.levelSettings()
        );
        return CobblePokemonFactory.create(withLevel(
                slot,
                resolved.isEmpty() ? slot.level() : resolved.getFirst()
        ));
    }

    /**
     * A forced level of 0, or a null config, means no override; any other value is set on the
     * Pokemon directly.
     */
    static void applyLevelPolicy(Pokemon pokemon, CobbleTrainerOptions.BattleConfig config) {
        int forcedLevel = config == null ? 0 : config.forcedLevel();
        if (pokemon == null || forcedLevel == 0) {
            return;
        }
        pokemon.setLevel(forcedLevel);
    }

    /**
     * A null config is treated as the defaults; when capture is not allowed the Pokemon is marked
     * uncatchable.
     */
    static void applyCapturePolicy(Pokemon pokemon, CobbleTrainerOptions.BattleConfig config) {
        CobbleTrainerOptions.BattleConfig safe = config == null
                ? CobbleTrainerOptions.BattleConfig.defaults()
                : config;
        if (pokemon != null && !safe.captureAllowed()) {
            UncatchableProperty.INSTANCE.uncatchable().apply(pokemon);
        }
    }

    /**
     * Legacy adapter that converts BattleRules before applying the level policy.
     */
    static void applyLevelPolicy(Pokemon pokemon, CobbleTrainerOptions.BattleRules rules) {
        applyLevelPolicy(pokemon, CobbleTrainerOptions.BattleConfig.fromLegacy(rules));
    }

    /**
     * Without a player forced level the selected BattlePokemon are used directly. With one, new
     * wrappers are built through safeCopyOf and the level policy is applied to their effected
     * Pokemon rather than to the selected ones.
     */
    private static List<BattlePokemon> createPlayerBattleTeam(
            ServerPlayer player,
            UUID playerLeadUuid,
            CobbleTrainerOptions.BattleConfig config
    ) {
        List<BattlePokemon> selected = selectPlayerTeam(player, playerLeadUuid, config.rules());
        if (config.playerForcedLevel() == 0) {
            return selected;
        }
        List<BattlePokemon> battleTeam = selected.stream()
                .map(p -> BattlePokemon.Companion.safeCopyOf(p.getEffectedPokemon()))
                .toList();
        for (BattlePokemon battlePokemon : battleTeam) {
            applyLevelPolicy(battlePokemon.getEffectedPokemon(), config);
        }
        return battleTeam;
    }

    /**
     * Copies keep the order of ordered and fill store slots from 0; the lead is the first copy's
     * UUID. selectPlayerTeam never returns an empty list, so the lead is never null when called
     * from startPokemonItself.
     */
    private static ForcedParty createForcedParty(
            ServerPlayer player,
            List<BattlePokemon> ordered,
            CobbleTrainerOptions.BattleConfig config
    ) {
        PartyStore temporary = new PlayerPartyStore(player.getUUID());
        UUID copiedLead = null;
        int index = 0;
        for (BattlePokemon battlePokemon : ordered) {
            Pokemon copy = BattlePokemon.Companion.safeCopyOf(
                    battlePokemon.getEffectedPokemon()
            ).getEffectedPokemon();
            applyLevelPolicy(copy, config);
            if (copiedLead == null) {
                copiedLead = copy.getUuid();
            }
            temporary.set(index++, copy);
        }
        return new ForcedParty(temporary, copiedLead);
    }

    /**
     * Lead resolution: slot mode uses the configured slot and rejects an empty or fainted one,
     * random mode picks among non-fainted members, and any other mode keeps the requested UUID,
     * which may be null.
     */
    private static List<BattlePokemon> selectPlayerTeam(
            ServerPlayer player,
            UUID requested,
            BattleRuleSettings rules
    ) {
        PlayerPartyStore store = PlayerExtensionsKt.party(player);
        UUID lead = requested;
        if ("slot".equals(rules.playerLead())) {
            Pokemon pokemon = store.get(rules.playerSlot());
            if (pokemon == null || pokemon.isFainted()) {
                throw new BattleRuleRuntime.Violation("invalid_lead");
            }
            lead = pokemon.getUuid();
        } else if ("random".equals(rules.playerLead())) {
            List<Pokemon> eligible = new ArrayList<>();
            for (Pokemon pokemon : store) {
                if (pokemon != null && !pokemon.isFainted()) {
                    eligible.add(pokemon);
                }
            }
            if (eligible.isEmpty()) {
                throw new BattleRuleRuntime.Violation("insufficient_party");
            }
            lead = eligible.get(player.getRandom().nextInt(eligible.size())).getUuid();
        }
        List<BattlePokemon> team = new ArrayList<>(store.toBattleTeam(false, false, lead));
        // Sorting on health <= 0 puts false before true, and List.sort is stable, so healthy
        // members move ahead of fainted ones without changing their relative order. Example: [A
        // fainted, B, C] becomes [B, C, A].
        team.sort(Comparator.comparing(p -> p.getHealth() <= 0));
        // After sorting, a fainted first member means no member is healthy.
        if (team.isEmpty() || team.getFirst().getHealth() <= 0) {
            throw new BattleRuleRuntime.Violation("insufficient_party");
        }
        return rules.leadDuel() ? List.of(team.getFirst()) : team;
    }

    /**
     * Returns levels of every occupied party slot, fainted ones included; a null player gives an
     * empty list, which the resolver receives as "no player levels".
     */
    static List<Integer> playerPartyLevels(ServerPlayer player) {
        if (player == null) {
            return List.of();
        }
        List<Integer> levels = new ArrayList<>();
        for (Pokemon pokemon : PlayerExtensionsKt.party(player)) {
            if (pokemon != null) {
                levels.add(pokemon.getLevel());
            }
        }
        return List.copyOf(levels);
    }

    /**
     * Rebuilds the slot with every component copied except level; any new PokemonSlot component
     * must be added here or it would be lost from trainer Pokemon.
     */
    private static CobbleTrainerData.PokemonSlot withLevel(CobbleTrainerData.PokemonSlot slot, int level) {
        return new CobbleTrainerData.PokemonSlot(
                slot.species(),
                slot.form(),
                slot.aspects(),
                slot.gender(),
                slot.shiny(),
                level,
                slot.nature(),
                slot.ability(),
                slot.moves(),
                slot.pokeball(),
                slot.heldItem(),
                slot.ivs(),
                slot.evs(),
                slot.battleMechanics()
        );
    }

    /**
     * Only a successful start is changed. For the first player actor containing this player, each
     * battle Pokemon gets a recall-with-animation step added after its existing post-battle
     * operations.
     */
    private static BattleStartResult attachForcedPartyCleanup(BattleStartResult result, UUID playerUuid) {
        if (!(result instanceof SuccessfulBattleStart successful)) {
            return result;
        }
        for (BattleActor actor : successful.getBattle().getActors()) {
            if (!(actor instanceof PlayerBattleActor playerActor)
                    || !playerActor.getPlayerUUIDs().contains(playerUuid)) {
                continue;
            }
            for (var battlePokemon : playerActor.getPokemonList()) {
                // The existing operations are copied into a new list so the recall is appended
                // without mutating the list returned by the getter.
                List<Function1<PokemonEntity, Unit>> operations = new ArrayList<>(
                        battlePokemon.getPostBattleEntityOperations()
                );
                operations.add(entity -> {
                    entity.recallWithAnimation();
                    return Unit.INSTANCE;
                });
                battlePokemon.setPostBattleEntityOperations(operations);
            }
            break;
        }
        return result;
    }

    /**
     * Pairs the temporary store with the UUID of its first copied Pokemon, which pve needs as the
     * lead.
     */
    private record ForcedParty(PartyStore party, UUID leadUuid) {
    }
}
