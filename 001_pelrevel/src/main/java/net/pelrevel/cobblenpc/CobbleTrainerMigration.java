/*
 * Converts older trainer save fields into the round-based layout. migrateRounds builds or patches
 * the round list from legacy battle fields, substituting defaults for any null input.
 * migrateLegacyAfterUse turns the legacy after-use setting into a per-round after-action, and
 * every path returns options cleaned by withoutRemovedBattleReuse. Both work on copies of the
 * decoded lists and leave the inputs untouched.
 */
package net.pelrevel.cobblenpc;

import java.util.ArrayList;
import java.util.List;

final class CobbleTrainerMigration {
    private CobbleTrainerMigration() {
    }

    /**
     * When no rounds were decoded, one round is built: a single-Pokémon round if battleType is
     * "pokemon" (any case), otherwise a legacy-format party round using one default slot if the
     * party is empty. Decoded rounds are otherwise kept and only receive the legacy rewards.
     */
    static List<CobbleTrainerRound> migrateRounds(
            int schema,
            String battleType,
            String legacyFormat,
            int legacyAi,
            List<CobbleTrainerData.PokemonSlot> legacyParty,
            CobbleTrainerData.PokemonSlot pokemon,
            CobbleTrainerData.Appearance appearance,
            List<CobbleTrainerRound> decodedRounds,
            CobbleTrainerRound.RewardGroup legacyRewards
    ) {
        // The copy is mutable so Round 1 can be replaced below without touching the caller's list.
        List<CobbleTrainerRound> rounds = new ArrayList<>(decodedRounds == null ? List.of() : decodedRounds);
        List<CobbleTrainerData.PokemonSlot> party = legacyParty == null ? List.of() : legacyParty;
        CobbleTrainerData.PokemonSlot safePokemon = pokemon == null ? CobbleTrainerData.PokemonSlot.defaults() : pokemon;
        CobbleTrainerData.Appearance safeAppearance = appearance == null ? CobbleTrainerData.Appearance.defaults() : appearance;
        CobbleTrainerRound.RewardGroup rewards = legacyRewards == null ? CobbleTrainerRound.RewardGroup.defaults() : legacyRewards;

        if (rounds.isEmpty()) {
            if ("pokemon".equalsIgnoreCase(battleType)) {
                rounds.add(CobbleTrainerRound.forPokemon(safePokemon, safeAppearance, rewards));
            } else {
                rounds.add(CobbleTrainerRound.fromLegacy(
                        legacyFormat,
                        legacyAi,
                        party.isEmpty() ? List.of(CobbleTrainerData.PokemonSlot.defaults()) : party
                ).withRewards(rewards));
            }
            return rounds;
        }

        // Legacy rewards only fill Round 1 when it has none; if both exist, the round rewards win
        // and the legacy ones are dropped with a warning.
        if (!rewards.list().isEmpty()) {
            if (rounds.getFirst().rewards().list().isEmpty()) {
                rounds.set(0, rounds.getFirst().withRewards(rewards));
            } else {
                CobbleNpcMod.LOGGER.warn(
                        "Trainer schema {} contains both legacy battleRewards and Round 1 rewards; keeping the round rewards and ignoring the legacy duplicate.",
                        schema
                );
            }
        }
        return rounds;
    }

    static AfterUseMigration migrateLegacyAfterUse(List<CobbleTrainerRound> decodedRounds, CobbleTrainerOptions decodedOptions) {
        List<CobbleTrainerRound> rounds = new ArrayList<>(decodedRounds == null ? List.of() : decodedRounds);
        // This snapshot lets the full-round abort return rounds without the actions already
        // appended to earlier rounds.
        List<CobbleTrainerRound> originalRounds = List.copyOf(rounds);
        CobbleTrainerOptions options = decodedOptions == null ? CobbleTrainerOptions.defaults() : decodedOptions;
        CobbleTrainerOptions.EncounterPolicy policy = options.encounterPolicy();
        String legacy = policy.entityAfterUse();

        if ("stay".equals(legacy)) {
            return new AfterUseMigration(List.copyOf(rounds), withoutRemovedBattleReuse(options));
        }

        if (rounds.isEmpty()) {
            return new AfterUseMigration(List.of(), withoutRemovedBattleReuse(options));
        }

        // Only a global availability scope is migrated into after-actions; other scopes keep the
        // rounds as they are and just have the legacy settings reset.
        if (!"global".equals(policy.availability().scope())) {
            return new AfterUseMigration(List.copyOf(rounds), withoutRemovedBattleReuse(options));
        }

        // Any legacy value other than "despawn" maps to npc_hide, and any completeOn other than
        // "battle_end" maps to "win". For example, "despawn" with "battle_end" yields
        // Reward(npc_despawn, apply, "", "", 1.0, battle_end).
        String type = "despawn".equals(legacy) ? "npc_despawn" : "npc_hide";
        String when = "battle_end".equals(policy.availability().completeOn()) ? "battle_end" : "win";
        CobbleTrainerRound.Reward migrated = new CobbleTrainerRound.Reward(type, "apply", "", "", 1.0F, when);

        for (int index = 0; index < rounds.size(); index++) {
            CobbleTrainerRound round = rounds.get(index);
            // Rounds that already have a terminal NPC action are skipped so they never get a
            // second one.
            boolean hasTerminal = round.afterActions().list().stream().anyMatch(CobbleTrainerRound.Reward::terminalNpcAction);
            if (hasTerminal) {
                continue;
            }
            // A round holds at most 32 after-actions; abort the whole migration if one is full.
            if (round.afterActions().list().size() >= 32) {
                CobbleNpcMod.LOGGER.warn(
                        "Could not migrate legacy entityAfterUse={} for round {}: after-actions are full",
                        legacy,
                        index + 1
                );
                return new AfterUseMigration(originalRounds, withoutRemovedBattleReuse(options));
            }
            // The new group keeps the round's mode and run policy and only adds the migrated
            // action at the end.
            List<CobbleTrainerRound.Reward> actions = new ArrayList<>(round.afterActions().list());
            actions.add(migrated);
            rounds.set(index, round.withAfterActions(new CobbleTrainerRound.RewardGroup(
                    round.afterActions().mode(),
                    round.afterActions().runPolicy(),
                    actions
            )));
        }
        return new AfterUseMigration(List.copyOf(rounds), withoutRemovedBattleReuse(options));
    }

    /**
     * Keeps rematch, cooldown and requireVisibleNpc, but resets availability to its defaults and
     * the after-use value to "stay".
     */
    private static CobbleTrainerOptions withoutRemovedBattleReuse(CobbleTrainerOptions options) {
        CobbleTrainerOptions.EncounterPolicy policy = options.encounterPolicy();
        return options.withEncounterPolicy(new CobbleTrainerOptions.EncounterPolicy(
                policy.rematch(),
                policy.cooldown(),
                CobbleTrainerOptions.Availability.defaults(),
                "stay",
                policy.requireVisibleNpc()
        ));
    }

    /**
     * Every return path builds this with an unmodifiable rounds list (List.copyOf or List.of).
     */
    record AfterUseMigration(List<CobbleTrainerRound> rounds, CobbleTrainerOptions options) {
    }
}
