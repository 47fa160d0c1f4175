/*
 * Builds a trainer party that satisfies a named strategy by trying a fixed number of seeded
 * candidates and keeping the best-scoring compatible one. Each candidate starts as an ordinary
 * random party and has its preserved slots restored from the base party. It is then repaired in a
 * loop: the consultant reports missing features, and the next unassigned free slot is overwritten
 * with a species that can supply the first one through a legal move, an ability or its typing.
 * Provider lists are computed per feature and shared across all candidates of one call through a
 * cache.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;

import net.pelrevel.cobblenpc.ai.consultant.BattleConsultant;
import net.pelrevel.cobblenpc.ai.model.TrainerBrainDocument;
import net.pelrevel.cobblenpc.ai.semantics.MoveSemanticRegistry;

public final class StrategyTrainerPartyGenerator {

    /**
     * Number of seeded attempts per call; each attempt costs at least one random generation and
     * several consultant analyses.
     */
    private static final int CANDIDATE_PARTIES = 24;
    /**
     * Ability ids are checked with contains against the strings from abilityNames, so they must
     * match that form exactly. Setter sets stand in for the weather move when abilities are
     * automatic; benefit sets count toward the synergy features.
     */
    private static final Set<String> RAIN_SETTERS = Set.of("drizzle", "primordialsea");
    private static final Set<String> RAIN_BENEFITS = Set.of("swiftswim", "raindish", "dryskin", "hydration");
    private static final Set<String> SUN_SETTERS = Set.of("drought", "orichalcumpulse");
    private static final Set<String> SUN_BENEFITS = Set.of("chlorophyll", "solarpower", "protosynthesis");
    private static final Set<String> SAND_SETTERS = Set.of("sandstream", "sandspit");
    private static final Set<String> SAND_BENEFITS = Set.of("sandrush", "sandforce", "sandveil");
    private static final Set<String> SNOW_SETTERS = Set.of("snowwarning");
    private static final Set<String> SNOW_BENEFITS = Set.of("slushrush", "icebody", "snowcloak");

    private StrategyTrainerPartyGenerator() { }

    public static RandomTrainerPartyGenerator.Result generate(RandomTrainerPartyConfig config) {
        // A blank strategy skips the whole search and returns the plain random generator's result
        // unchanged.
        if (config.strategy().isBlank()) {
            return RandomTrainerPartyGenerator.generate(config);
        }
        BattleConsultant consultant = new BattleConsultant();
        TrainerBrainDocument brain = TrainerBrainDocument.defaults()
                .withStrategyPlan(TrainerBrainDocument.defaults().strategyPlan().withPrimary(config.strategy()))
                .withConsultant(new TrainerBrainDocument.ConsultantSettings(
                        "build_from_strategy", config.preservedSlots(), Set.of()));
        // Keyed by feature id and shared by every candidate, so the full species scan runs at most
        // once per feature per call; this holds because providers depends only on the feature and
        // the unchanging config.
        Map<String, List<ProviderCandidate>> providerCache = new HashMap<>();
        RandomTrainerPartyGenerator.Result best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (int index = 0; index < CANDIDATE_PARTIES; index++) {
            // The index is scaled by a fixed odd constant, with silent long overflow, and then
            // mixed, so neighbouring indices give unrelated seeds while the same config seed
            // always reproduces the same candidate seeds.
            long candidateSeed = mix64(config.seed() + index * -7046029254386353131L);
            var candidate = buildCandidate(config, consultant, brain, candidateSeed, providerCache);
            if (!candidate.success()) continue;
            var analysis = consultant.analyze(candidate.party(), brain);
            if (consultant.availability(analysis, config.strategy(), 0).state()
                    != BattleConsultant.Availability.COMPATIBLE) continue;
            // Missing-requirement findings cost 30 per severity unit and other findings 12. For
            // example, fit 70, one missing requirement at severity 1, another finding at severity
            // 2 and 4 distinct roles give 70 − 30 − 24 + 12 = 28.
            double score = strategyScore(analysis, config.strategy())
                    - analysis.findings().stream().mapToDouble(value -> value.severity() * (value.kind()
                    .equals("missing_requirement") ? 30.0 : 12.0)).sum()
                    + roleDiversity(analysis) * 3.0;
            // Strict comparison keeps the earliest candidate on ties, so the chosen party is
            // deterministic for a given seed.
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best != null ? best : new RandomTrainerPartyGenerator.Result(false, List.of(),
                "strategy_requirements_unsatisfied");
    }

    private static RandomTrainerPartyGenerator.Result buildCandidate(
            RandomTrainerPartyConfig config,
            BattleConsultant consultant,
            TrainerBrainDocument brain,
            long seed,
            Map<String, List<ProviderCandidate>> providerCache
    ) {
        // The candidate seed replaces the config seed and the strategy is emptied; a failed base
        // generation is passed up with its own reason.
        var random = RandomTrainerPartyGenerator.generate(config.withSeedAndStrategy(seed, ""));
        if (!random.success()) return random;
        List<CobbleTrainerData.PokemonSlot> party = new ArrayList<>(random.party());
        // Indices that are negative, or beyond either the new party or the base party, are skipped
        // silently.
        for (int slot : config.preservedSlots()) {
            if (slot >= 0 && slot < party.size() && slot < config.baseParty().size()) {
                party.set(slot, config.baseParty().get(slot));
            }
        }
        // Restored base slots can repeat a species the random party already holds; such a
        // candidate is rejected outright rather than repaired.
        if (!config.allowDuplicates() && hasDuplicateSpecies(party)) {
            return new RandomTrainerPartyGenerator.Result(false, List.of(), "not_enough_unique_species");
        }
        List<Integer> mutableSlots = new ArrayList<>();
        for (int slot = 0; slot < party.size(); slot += 1) {
            if (!config.preservedSlots().contains(slot)) {
                mutableSlots.add(slot);
            }
        }
        // Each free slot is overwritten at most once, which bounds the loop below at one
        // replacement per free slot.
        Set<Integer> assignedSlots = new LinkedHashSet<>();
        // Seeded with the candidate seed, so provider picks and slot contents are reproducible
        // along with the base party.
        SplittableRandom randomizer = new SplittableRandom(seed);

        // Every pass either returns or adds one new slot to assignedSlots, so at most
        // mutableSlots.size() replacements happen before the check below ends the loop.
        while (true) {
            var analysis = consultant.analyze(party, brain);
            var availability = consultant.availability(analysis, config.strategy(), 0);
            if (availability.state() == BattleConsultant.Availability.COMPATIBLE) {
                return RandomTrainerPartyGenerator.Result.success(party);
            }
            // Gives up when every free slot has been used, or when the party is incompatible but
            // the consultant names no missing feature to target.
            if (assignedSlots.size() >= mutableSlots.size() || availability.missingFeatures().isEmpty()) {
                return new RandomTrainerPartyGenerator.Result(false, List.of(),
                        "strategy_requirements_unsatisfied");
            }
            // Only the first missing feature is handled per pass; the whole party is re-analyzed
            // afterwards, so a feature lost with an overwritten species shows up as missing again.
            String feature = availability.missingFeatures().getFirst();
            List<ProviderCandidate> providers = providerCache.computeIfAbsent(feature,
                    key -> providers(key, config));
            // Includes the current occupant of the target slot, so without duplicates a species
            // cannot be picked to replace itself.
            Set<String> occupied = new java.util.HashSet<>();
            if (!config.allowDuplicates()) party.forEach(pokemon -> occupied.add(pokemon.species()));
            List<ProviderCandidate> available = providers.stream()
                    .filter(value -> config.allowDuplicates() || !occupied.contains(value.speciesId()))
                    .toList();
            if (available.isEmpty()) {
                return new RandomTrainerPartyGenerator.Result(false, List.of(),
                        "strategy_requirements_unsatisfied");
            }
            // The list is sorted by species id, so the same seed picks the same provider whatever
            // order the species registry uses.
            ProviderCandidate provider = available.get(randomizer.nextInt(available.size()));
            int targetSlot = mutableSlots.stream().filter(slot -> !assignedSlots.contains(slot))
                    .findFirst().orElse(-1);
            if (targetSlot < 0) {
                return new RandomTrainerPartyGenerator.Result(false, List.of(),
                        "strategy_requirements_unsatisfied");
            }
            // The provider's moves and abilities are handed to the slot builder so the replacement
            // actually carries the feature; for a type-based synergy both sets are empty and the
            // typing alone counts.
            var replacement = RandomTrainerPartyGenerator.createSlot(provider.species(), config,
                    randomizer, provider.moves(), provider.abilities());
            party.set(targetSlot, replacement);
            assignedSlots.add(targetSlot);
        }
    }

    /**
     * Scans every implemented species that yields a candidate and passes the config filters. It
     * returns an unmodifiable list sorted by species id, because the result is cached and indexed
     * by random picks.
     */
    private static List<ProviderCandidate> providers(String feature, RandomTrainerPartyConfig config) {
        List<ProviderCandidate> result = new ArrayList<>();
        for (var species : PokemonSpecies.getImplemented()) {
            var candidate = RandomTrainerPartyGenerator.candidate(species);
            if (candidate == null || !RandomTrainerPartyGenerator.matches(candidate, config)) continue;
            var provider = provider(species, candidate, feature, config);
            if (provider == null) continue;
            result.add(new ProviderCandidate(candidate.id(), species, provider.moves(), provider.abilities()));
        }
        result.sort(Comparator.comparing(ProviderCandidate::speciesId));
        return List.copyOf(result);
    }

    private static Provider provider(
            Species species,
            RandomTrainerPartyGenerator.Candidate candidate,
            String feature,
            RandomTrainerPartyConfig config
    ) {
        List<String> abilities = RandomTrainerPartyGenerator.abilityNames(species);
        // Weather moves, trick room, tailwind and the four weather synergies have fixed rules; any
        // other feature id is resolved through a move tag.
        return switch (feature) {
            case "move.rain" -> exactWeatherProvider(species, abilities, "raindance", RAIN_SETTERS, config);
            case "move.sun" -> exactWeatherProvider(species, abilities, "sunnyday", SUN_SETTERS, config);
            case "move.sand" -> exactWeatherProvider(species, abilities, "sandstorm", SAND_SETTERS, config);
            case "move.snow" -> exactWeatherProvider(species, abilities, "snowscape", SNOW_SETTERS, config);
            case "move.trick_room" -> exactMoveProvider(species, "trickroom", config);
            case "move.tailwind" -> exactMoveProvider(species, "tailwind", config);
            case "synergy.rain" -> benefitProvider(candidate.types(), abilities, Set.of("water"), RAIN_BENEFITS, config);
            case "synergy.sun" -> benefitProvider(candidate.types(), abilities, Set.of("fire", "grass"), SUN_BENEFITS, config);
            case "synergy.sand" -> benefitProvider(candidate.types(), abilities, Set.of("rock", "ground", "steel"), SAND_BENEFITS, config);
            case "synergy.snow" -> benefitProvider(candidate.types(), abilities, Set.of("ice"), SNOW_BENEFITS, config);
            default -> featureProvider(species, feature, config);
        };
    }

    private static Provider exactWeatherProvider(
            Species species,
            List<String> abilities,
            String move,
            Set<String> setterAbilities,
            RandomTrainerPartyConfig config
    ) {
        // With automatic abilities, a setter ability wins, taken in the species' own ability
        // order; otherwise the species qualifies only if the weather move is legal for it.
        if (config.autoAbility()) {
            String ability = abilities.stream().filter(setterAbilities::contains).findFirst().orElse("");
            if (!ability.isBlank()) return new Provider(Set.of(), Set.of(ability));
        }
        return exactMoveProvider(species, move, config);
    }

    private static Provider exactMoveProvider(Species species, String move, RandomTrainerPartyConfig config) {
        // Returns null when moves are not automatic, since the slot could not be given the move.
        if (!config.autoMoves()) return null;
        boolean legal = RandomTrainerPartyGenerator.legalMoves(species).stream()
                .map(com.cobblemon.mod.common.api.moves.MoveTemplate::getName)
                .map(MoveSemanticRegistry::normalize)
                .anyMatch(move::equals);
        return legal ? new Provider(Set.of(move), Set.of()) : null;
    }

    private static Provider benefitProvider(
            Set<String> types,
            List<String> abilities,
            Set<String> usefulTypes,
            Set<String> usefulAbilities,
            RandomTrainerPartyConfig config
    ) {
        // A matching type qualifies the species with no forced move or ability and is tested
        // first, so a water type counts for rain synergy even when automatic abilities are off.
        if (types.stream().anyMatch(usefulTypes::contains)) return new Provider(Set.of(), Set.of());
        if (!config.autoAbility()) return null;
        String ability = abilities.stream().filter(usefulAbilities::contains).findFirst().orElse("");
        return ability.isBlank() ? null : new Provider(Set.of(), Set.of(ability));
    }

    private static Provider featureProvider(
            Species species,
            String feature,
            RandomTrainerPartyConfig config
    ) {
        // An unknown feature id or disabled automatic moves yields no provider, so such a feature
        // leaves the candidate list empty and the repair fails.
        MoveSemanticRegistry.Tag tag = tagForFeature(feature);
        if (tag == null || !config.autoMoves()) return null;
        // The alphabetically first normalized legal move with the tag is chosen, keeping the
        // result stable across runs.
        String move = RandomTrainerPartyGenerator.legalMoves(species).stream()
                .filter(value -> tags(value).contains(tag))
                .map(com.cobblemon.mod.common.api.moves.MoveTemplate::getName)
                .map(MoveSemanticRegistry::normalize)
                .sorted()
                .findFirst().orElse("");
        return move.isBlank() ? null : new Provider(Set.of(move), Set.of());
    }

    private static MoveSemanticRegistry.Tag tagForFeature(String feature) {
        if (feature == null) return null;
        // "tag.pivot" becomes PIVOT by upper-casing the suffix; an unknown suffix returns null
        // instead of letting valueOf throw.
        if (feature.startsWith("tag.")) {
            try {
                // Locale.ROOT keeps upper-casing independent of the default locale, where letters
                // such as i can map differently.
                return MoveSemanticRegistry.Tag.valueOf(feature.substring(4).toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return switch (feature) {
            case "role.setup_sweeper" -> MoveSemanticRegistry.Tag.SETUP;
            case "role.pivot" -> MoveSemanticRegistry.Tag.PIVOT;
            case "role.hazard_setter" -> MoveSemanticRegistry.Tag.HAZARD;
            case "role.hazard_remover" -> MoveSemanticRegistry.Tag.REMOVAL;
            case "role.weather_setter" -> MoveSemanticRegistry.Tag.WEATHER;
            case "role.speed_control" -> MoveSemanticRegistry.Tag.SPEED_CONTROL;
            // The support role is matched through recovery moves.
            case "role.support" -> MoveSemanticRegistry.Tag.RECOVERY;
            default -> null;
        };
    }

    private static Set<MoveSemanticRegistry.Tag> tags(com.cobblemon.mod.common.api.moves.MoveTemplate move) {
        // A move counts as damaging only with positive power and a category other than status;
        // that flag and the priority feed the registry's tag rules.
        boolean damaging = move.getPower() > 0
                && !"status".equalsIgnoreCase(move.getDamageCategory().getName());
        return MoveSemanticRegistry.tags(move.getName(), damaging, move.getPriority());
    }

    private static boolean hasDuplicateSpecies(List<CobbleTrainerData.PokemonSlot> party) {
        Set<String> species = new java.util.HashSet<>();
        // Set.add returns false on a repeat, and anyMatch stops at the first one.
        return party.stream().map(CobbleTrainerData.PokemonSlot::species)
                .anyMatch(value -> !species.add(value));
    }

    private static double strategyScore(BattleConsultant.Analysis analysis, String strategy) {
        // Uses the first fit whose id equals the strategy, or 0 when the consultant does not list
        // it.
        return analysis.strategies().stream()
                .filter(value -> value.strategyId().equals(strategy))
                .mapToDouble(BattleConsultant.StrategyFit::score)
                .findFirst().orElse(0.0);
    }

    /**
     * Distinct role strings across all members; a role held by several members counts once.
     */
    private static int roleDiversity(BattleConsultant.Analysis analysis) {
        Set<String> roles = new java.util.HashSet<>();
        analysis.members().forEach(member -> roles.addAll(member.roles()));
        return roles.size();
    }

    // Bit-mixing finalizer used to derive well-spread candidate seeds.
    static long mix64(long value) {
        // Each step xors high bits down and multiplies with wrapping overflow; the output depends
        // only on the input.
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * The id serves sorting and duplicate checks; the Species object is what the slot builder
     * needs.
     */
    private record ProviderCandidate(String speciesId, Species species, Set<String> moves, Set<String> abilities) { }

    /**
     * Both sets empty means the species qualifies as it is.
     */
    private record Provider(Set<String> moves, Set<String> abilities) { }
}
