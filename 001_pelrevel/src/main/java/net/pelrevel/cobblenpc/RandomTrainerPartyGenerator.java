/*
 * Builds a random Cobblemon trainer party from a RandomTrainerPartyConfig. generate turns every
 * implemented species into a Candidate and filters it by generation, type, legendary/mythical
 * flags and evolution stage. It sorts the matches by id and draws the requested count with a
 * SplittableRandom seeded from the config. createSlot turns each pick into a PokemonSlot, rolling
 * level, shiny, nature, ability, moves and IVs from that same random stream, so one seed over the
 * same species data gives the same party. Result carries either the party or an error code, and
 * converts the party to and from NBT under a "Party" list.
 */
package net.pelrevel.cobblenpc;

import com.cobblemon.mod.common.api.abilities.PotentialAbility;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class RandomTrainerPartyGenerator {
    /**
     * Normalized species view used only for filtering: a null id becomes "" and is trimmed, and
     * types pass through clean with blanks dropped, so "cobblemon:Fire" is stored as "fire".
     */
    public record Candidate(String id, int dex, Set<String> types, boolean legendary, boolean mythical, boolean hasPreEvolution, boolean hasEvolution) {
        public Candidate { id = id == null ? "" : id.trim(); types = types == null ? Set.of() : types.stream().map(RandomTrainerPartyGenerator::clean).filter(value -> !value.isBlank()).collect(Collectors.toUnmodifiableSet()); }
    }

    public record Result(boolean success, List<CobbleTrainerData.PokemonSlot> party, String error) {
        /**
         * The party is copied into an immutable list and a null error becomes "", so callers never
         * see null fields.
         */
        public Result { party = party == null ? List.of() : List.copyOf(party); error = error == null ? "" : error; }
        static Result success(List<CobbleTrainerData.PokemonSlot> party) { return new Result(true, party, ""); }
        static Result failure(String error) { return new Result(false, List.of(), error); }

        public CompoundTag partyNbt() { CompoundTag root = new CompoundTag(); ListTag list = new ListTag(); party.forEach(slot -> list.add(slot.toNbt())); root.put("Party", list); return root; }

        /**
         * Reads at most six entries from the "Party" list, asking for list elements of NBT type 10
         * (compound); a null root gives an empty party.
         */
        public static List<CobbleTrainerData.PokemonSlot> partyFromNbt(CompoundTag root) { if (root == null) { return List.of(); } ListTag list = root.getList("Party", 10); List<CobbleTrainerData.PokemonSlot> party = new ArrayList<>(); for (int index = 0; index < Math.min(6, list.size()); index++) { party.add(CobbleTrainerData.PokemonSlot.fromNbt(list.getCompound(index))); } return List.copyOf(party); }
    }

    /**
     * Twenty-five nature names, drawn uniformly when autoNature is on.
     */
    private static final List<String> NATURES = List.of("hardy", "lonely", "brave", "adamant", "naughty", "bold", "docile", "relaxed", "impish", "lax", "timid", "hasty", "serious", "jolly", "naive", "modest", "mild", "quiet", "bashful", "rash", "calm", "gentle", "sassy", "careful", "quirky");

    private RandomTrainerPartyGenerator() {
    }

    public static Result generate(RandomTrainerPartyConfig config) {
        // A null config falls back to the defaults with seed 0, so it still yields a repeatable
        // party.
        RandomTrainerPartyConfig value = config == null ? RandomTrainerPartyConfig.defaults(0L) : config;
        // Keeps the Species behind each accepted Candidate so that createSlot can be handed the
        // full species after selection.
        Map<String, Species> speciesById = new LinkedHashMap<>();
        List<Candidate> candidates = new ArrayList<>();
        for (Species species : PokemonSpecies.getImplemented()) {
            Candidate candidate = candidate(species);
            if (candidate != null && matches(candidate, value)) { speciesById.put(candidate.id(), species); candidates.add(candidate); }
        }
        // Sorting by id fixes the candidate order whatever order the registry iterates in, so the
        // seed alone decides which index each draw lands on.
        candidates.sort(Comparator.comparing(Candidate::id));
        if (candidates.isEmpty()) return Result.failure("no_matching_species");
        // Without duplicates, each pick removes a candidate, so fewer candidates than party slots
        // could not fill the party.
        if (!value.allowDuplicates() && candidates.size() < value.partySize()) return Result.failure("not_enough_unique_species");
        SplittableRandom random = new SplittableRandom(value.seed());
        List<Candidate> selected = selectCandidates(candidates, value.partySize(), value.allowDuplicates(), random);
        List<CobbleTrainerData.PokemonSlot> party = new ArrayList<>();
        // Empty preferred sets mean abilities and moves here are purely random.
        for (Candidate candidate : selected) party.add(createSlot(speciesById.get(candidate.id()), value, random, Set.of(), Set.of()));
        return Result.success(party);
    }

    /**
     * Draws uniformly from a copy of source, so the caller's list is left untouched; without
     * duplicates the pick is removed, giving sampling without replacement. Example: pool [a,b,c],
     * count 2, draws 1 then 0 give b, then a from [a,c]. An empty source or a count of zero or
     * less returns an empty list.
     */
    static List<Candidate> selectCandidates(List<Candidate> source, int count, boolean duplicates, SplittableRandom random) {
        List<Candidate> pool = new ArrayList<>(source == null ? List.of() : source);
        List<Candidate> selected = new ArrayList<>();
        if (pool.isEmpty() || count <= 0) return selected;
        for (int index = 0; index < count; index++) {
            int choice = random.nextInt(pool.size());
            selected.add(pool.get(choice));
            if (!duplicates) pool.remove(choice);
        }
        return selected;
    }

    /**
     * Empty generation or type sets disable that filter, and the type filter passes if any one of
     * the candidate's types is listed. For stages, "base" means no pre-evolution, "middle" means
     * both a pre-evolution and an evolution, and "final" means no evolution, so a single-stage
     * species counts as both base and final. Any other stage string accepts everything.
     */
    static boolean matches(Candidate candidate, RandomTrainerPartyConfig config) {
        int generation = RandomTrainerPartyConfig.generationForDex(candidate.dex());
        if (!config.generations().isEmpty() && !config.generations().contains(generation)) return false;
        if (!config.types().isEmpty() && candidate.types().stream().noneMatch(config.types()::contains)) return false;
        if (candidate.legendary() && !config.allowLegendary()) return false;
        if (candidate.mythical() && !config.allowMythical()) return false;
        return switch (config.evolutionStage()) {
            case "base" -> !candidate.hasPreEvolution();
            case "middle" -> candidate.hasPreEvolution() && candidate.hasEvolution();
            case "final" -> !candidate.hasEvolution();
            default -> true;
        };
    }

    /**
     * Returns null when the species or its identifier is missing. Legendary and mythical come from
     * cleaned labels, and hasEvolution is false for a null or empty evolution list.
     */
    static Candidate candidate(Species species) {
        if (species == null || species.getResourceIdentifier() == null) return null;
        Set<String> types = new LinkedHashSet<>();
        for (ElementalType type : species.getTypes()) if (type != null && type.getName() != null) types.add(clean(type.getName()));
        Set<String> labels = new LinkedHashSet<>();
        for (String label : species.getLabels()) labels.add(clean(label));
        return new Candidate(species.getResourceIdentifier().toString(), species.getNationalPokedexNumber(), Set.copyOf(types), labels.contains("legendary"), labels.contains("mythical"), species.getPreEvolution() != null, species.getEvolutions() != null && !species.getEvolutions().isEmpty());
    }

    private static String randomAbility(Species species, SplittableRandom random) {
        List<String> sorted = abilityNames(species);
        // Sorting in abilityNames makes the random index map to the same name for a given seed.
        return sorted.isEmpty() ? "" : sorted.get(random.nextInt(sorted.size()));
    }

    /**
     * Collects cleaned ability names without duplicates, drops blanks and sorts them; a null
     * species or ability list gives an empty list.
     */
    static List<String> abilityNames(Species species) {
        if (species == null || species.getAbilities() == null) return List.of();
        Set<String> names = new LinkedHashSet<>();
        for (PotentialAbility ability : species.getAbilities()) if (ability != null && ability.getTemplate() != null && ability.getTemplate().getName() != null) names.add(clean(ability.getTemplate().getName()));
        return names.stream().filter(value -> !value.isBlank()).sorted().toList();
    }

    static List<MoveTemplate> legalMoves(Species species) {
        if (species == null || species.getMoves() == null) return List.of();
        // Sorted by cleaned name so that later random picks over this order are repeatable.
        return species.getMoves().getAllLegalMoves().stream()
                .filter(move -> move != null && move.getName() != null && !clean(move.getName()).isBlank())
                .sorted(Comparator.comparing(move -> clean(move.getName())))
                .toList();
    }

    /**
     * The random draws happen in a fixed order: level, shiny, nature, ability, moves, then the six
     * IVs. Adding or reordering a draw shifts every later value for the same seed.
     */
    static CobbleTrainerData.PokemonSlot createSlot(Species species, RandomTrainerPartyConfig config, SplittableRandom random, Set<String> preferredMoves, Set<String> preferredAbilities) {
        Candidate candidate = candidate(species);
        if (candidate == null) return CobbleTrainerData.PokemonSlot.defaults();
        // When min equals max, no draw is consumed; otherwise the upper bound is inclusive, so
        // 5..10 yields any of 5 through 10. A minLevel above maxLevel makes nextInt throw
        // IllegalArgumentException.
        int level = config.minLevel() == config.maxLevel() ? config.minLevel() : random.nextInt(config.minLevel(), config.maxLevel() + 1);
        // nextDouble is in [0,1), so a chance of 0 is never shiny and a chance of 1 or more is
        // always shiny.
        boolean shiny = random.nextDouble() < config.shinyChance();
        String nature = config.autoNature() ? NATURES.get(random.nextInt(NATURES.size())) : "";
        String ability = "";
        if (config.autoAbility()) {
            List<String> abilities = abilityNames(species);
            // The first preferred ability in sorted order wins without consuming a draw, because
            // orElseGet only runs when none match; with no abilities the result is "".
            ability = abilities.stream().filter(preferredAbilities::contains).findFirst().orElseGet(() -> abilities.isEmpty() ? "" : abilities.get(random.nextInt(abilities.size())));
        }
        List<String> moves = config.autoMoves() ? strategyMoves(species, level, random, preferredMoves) : List.of();
        // Gender is always "random" and the ball is always the standard poke ball; evs takes no
        // random draw.
        return new CobbleTrainerData.PokemonSlot(candidate.id(), "", "", "random", shiny, level, nature, ability, moves, "cobblemon:poke_ball", "", ivs(config.ivPreset(), random), evs(config.evPreset()));
    }

    /**
     * Fills up to four moves in three tiers. First come preferred moves that are legal (sorted, at
     * most four), then random level-up moves learned by this level, then random legal moves.
     * Example: preferred {tackle} with level-up {growl, tackle, vine_whip} gives tackle, then
     * growl and vine_whip in random order, then one random legal move.
     */
    private static List<String> strategyMoves(Species species, int level, SplittableRandom random, Set<String> preferredMoves) {
        Map<String, MoveTemplate> legal = new LinkedHashMap<>();
        legalMoves(species).forEach(move -> legal.putIfAbsent(clean(move.getName()), move));
        List<String> selected = new ArrayList<>();
        preferredMoves.stream().map(RandomTrainerPartyGenerator::clean).sorted().filter(legal::containsKey).limit(4).forEach(selected::add);
        Set<String> levelMoves = new LinkedHashSet<>();
        if (species != null && species.getMoves() != null) species.getMoves().getLevelUpMovesUpTo(level).stream()
                .filter(move -> move != null && move.getName() != null).map(move -> clean(move.getName())).filter(value -> !value.isBlank()).forEach(levelMoves::add);
        // Already chosen moves are excluded, so a move never appears twice.
        List<String> pool = new ArrayList<>(levelMoves.stream().filter(value -> !selected.contains(value)).sorted().toList());
        while (!pool.isEmpty() && selected.size() < 4) selected.add(pool.remove(random.nextInt(pool.size())));
        if (selected.size() < 4) {
            pool = new ArrayList<>(legal.keySet().stream().filter(value -> !selected.contains(value)).sorted().toList());
            while (!pool.isEmpty() && selected.size() < 4) selected.add(pool.remove(random.nextInt(pool.size())));
        }
        return List.copyOf(selected);
    }

    private static CobbleTrainerData.IndividualValues ivs(String preset, SplittableRandom random) {
        // "perfect" gives 31 in every stat; any other preset draws each stat uniformly in 0..31,
        // using six draws.
        if ("perfect".equals(preset)) return CobbleTrainerData.IndividualValues.custom(31, 31, 31, 31, 31, 31);
        return CobbleTrainerData.IndividualValues.custom(random.nextInt(32), random.nextInt(32), random.nextInt(32), random.nextInt(32), random.nextInt(32), random.nextInt(32));
    }

    private static CobbleTrainerData.EffortValues evs(String preset) {
        // Physical and special presets total 508 EVs and balanced totals 510; any other preset
        // uses the defaults, while a null preset makes the string switch throw
        // NullPointerException.
        return switch (preset) {
            case "physical" -> CobbleTrainerData.EffortValues.custom(4, 252, 0, 0, 0, 252);
            case "special" -> CobbleTrainerData.EffortValues.custom(4, 0, 0, 252, 0, 252);
            case "balanced" -> CobbleTrainerData.EffortValues.custom(85, 85, 85, 85, 85, 85);
            default -> CobbleTrainerData.EffortValues.defaults();
        };
    }

    /**
     * Trims and lowercases, then keeps only the part after the last colon, so "Cobblemon:Fire"
     * becomes "fire". A trailing colon leaves the text as is ("abc:" stays "abc:"), and null
     * becomes "".
     */
    private static String clean(String value) { String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT); int colon = clean.lastIndexOf(':'); return colon >= 0 && colon + 1 < clean.length() ? clean.substring(colon + 1) : clean; }
}
