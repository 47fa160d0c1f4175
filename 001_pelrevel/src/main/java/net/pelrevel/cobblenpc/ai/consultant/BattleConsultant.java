/*
 * Scores a configured trainer party of up to six Pokémon against the strategy catalog, then turns
 * that score into findings, recommendations and a lead/ace choice. analyze resolves each slot's
 * species, form, stats and moves into a RawMember and assigns roles to it by comparing it with the
 * party medians. It then sums the team into string-keyed features such as "team.speed" or
 * "synergy.rain", scores every catalog strategy from those features, and builds findings and
 * recommendations for a target strategy picked by the consultant mode. availability,
 * suggestedSlots, resolveSlots and applyStrategy all work from such an Analysis, and the class
 * keeps no state between calls.
 */
package net.pelrevel.cobblenpc.ai.consultant;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.pelrevel.cobblenpc.ai.model.TrainerBrainDocument;
import net.pelrevel.cobblenpc.ai.model.TrainerStrategyPlan;
import net.pelrevel.cobblenpc.ai.runtime.TypeChart;
import net.pelrevel.cobblenpc.ai.semantics.MoveSemanticRegistry;
import net.minecraft.resources.ResourceLocation;

public final class BattleConsultant {
    /**
     * Mode ids compared against the brain's consultant mode: analyze mode always targets the
     * recommended strategy, while the other two target the plan's primary and add extra
     * recommendations (party generation for build, unlocked improvement for improve).
     */
    public static final String ANALYZE_MODE = "analyze_current_party";
    public static final String IMPROVE_MODE = "improve_existing_party";
    public static final String BUILD_MODE = "build_from_strategy";
    /**
     * Eighteen lowercase attack types; they key the "type.*" features and are the attackers
     * checked for shared weaknesses, so they must match the lowercased names produced by types().
     */
    private static final List<String> ATTACK_TYPES = List.of(
            "normal", "fire", "water", "electric", "grass", "ice", "fighting", "poison", "ground",
            "flying", "psychic", "bug", "rock", "ghost", "dragon", "dark", "steel", "fairy");
    /**
     * Ability ids here are compared after normalizeId, so they are lowercase and carry no
     * namespace; the *_ABILITIES sets count as a weather setter for the "move.*" flags, and the
     * *_BENEFIT_ABILITIES sets count toward the matching "synergy.*" ratio.
     */
    private static final Set<String> RAIN_ABILITIES = Set.of("drizzle", "primordialsea");
    private static final Set<String> RAIN_BENEFIT_ABILITIES = Set.of("swiftswim", "raindish", "dryskin", "hydration");
    private static final Set<String> SUN_ABILITIES = Set.of("drought", "orichalcumpulse");
    private static final Set<String> SUN_BENEFIT_ABILITIES = Set.of("chlorophyll", "solarpower", "protosynthesis");
    private static final Set<String> SAND_ABILITIES = Set.of("sandstream", "sandspit");
    private static final Set<String> SAND_BENEFIT_ABILITIES = Set.of("sandrush", "sandforce", "sandveil");
    private static final Set<String> SNOW_ABILITIES = Set.of("snowwarning");
    private static final Set<String> SNOW_BENEFIT_ABILITIES = Set.of("slushrush", "icebody", "snowcloak");

    /**
     * Runs the whole pipeline in order, because each step needs the one before it: extract, assign
     * roles, build features, score strategies, then findings and recommendations. A null party
     * becomes empty and only the first six slots are read.
     */
    public Analysis analyze(List<CobbleTrainerData.PokemonSlot> source, TrainerBrainDocument brain) {
        var party = source == null ? List.<CobbleTrainerData.PokemonSlot>of() : source.stream().limit(6).toList();
        var document = brain == null ? TrainerBrainDocument.defaults(3, party) : brain;
        var rawMembers = new ArrayList<RawMember>();
        for (int index = 0; index < party.size(); index++) {
            rawMembers.add(extractMember(index, party.get(index)));
        }
        var members = assignRoles(rawMembers);
        var features = teamFeatures(members);
        var strategies = scoreStrategies(features);
        // scoreStrategies returns its results sorted best-first, so the first entry is the
        // recommendation; "standard_offense" is used only when the catalog yields no strategies.
        var recommended = strategies.isEmpty() ? "standard_offense" : strategies.getFirst().strategyId();
        var mode = document.consultant().mode();
        // The configured primary is kept only if the catalog supports it, otherwise the
        // recommendation stands in for it.
        var selected = BattleStrategyCatalog.supported(document.strategyPlan().primary()) ? document.strategyPlan().primary() : recommended;
        var target = ANALYZE_MODE.equals(mode) ? recommended : selected;
        var findings = findings(members, features, document, target);
        var recommendations = recommendations(members, strategies, findings, document, target);
        var completeness = features.getOrDefault("team.move_completeness", 0.0);
        // Confidence grows with how complete the movesets are and how many species resolved: a
        // full party with 18 of 24 moves (0.75) and every species resolved gives 0.45 + 0.3375 +
        // 0.10 = 0.8875. An empty party always yields 0.
        var confidence = members.isEmpty() ? 0.0 : clamp01(0.45 + completeness * 0.45 + resolvedRatio(members) * 0.10);
        return new Analysis(members, strategies, findings, recommendations, recommended, target, confidence,
                Map.copyOf(features), TrainerAiAssessment.assess(document.tuning()));
    }

    /**
     * Classifies a strategy by how many of its required features are below threshold compared with
     * how many slots may still change. For example, 2 missing with mutableSlots 3 gives
     * NEEDS_CHANGES, and with mutableSlots 1 gives UNAVAILABLE. A null analysis is treated as an
     * empty party, and a negative mutableSlots counts as zero.
     */
    public StrategyAvailability availability(Analysis analysis, String strategy, int mutableSlots) {
        var value = analysis == null ? new Analysis(List.of(), List.of(), List.of(), List.of(), "standard_offense", "standard_offense", 0, Map.of(), TrainerAiAssessment.assess(null)) : analysis;
        var definition = BattleStrategyCatalog.definition(strategy);
        var missing = missingRequiredFeatures(definition, value.features());
        if (missing.isEmpty()) return new StrategyAvailability(Availability.COMPATIBLE, 0, List.of());
        var requiredChanges = Math.max(1, missing.size());
        var state = requiredChanges <= Math.max(0, mutableSlots) ? Availability.NEEDS_CHANGES : Availability.UNAVAILABLE;
        return new StrategyAvailability(state, requiredChanges, missing);
    }

    public SlotSelection suggestedSlots(Analysis analysis, String strategy) {
        return slotSelection(analysis == null ? List.of() : analysis.members(), strategy);
    }

    /**
     * Runs a fresh analysis and then fills in whichever of lead and ace the plan leaves unset (a
     * negative value). An explicit slot outside the party becomes -1 rather than being
     * auto-chosen. The lead is chosen first so that it can avoid an explicit ace, and an
     * auto-chosen ace then avoids the lead.
     */
    public SlotSelection resolveSlots(List<CobbleTrainerData.PokemonSlot> party, TrainerBrainDocument brain) {
        var members = party == null ? List.<CobbleTrainerData.PokemonSlot>of() : party.stream().limit(6).toList();
        var document = brain == null ? TrainerBrainDocument.defaults(3, members) : brain;
        var plan = document.strategyPlan();
        var analysis = analyze(members, document);
        int explicitLead = validSlot(plan.leadSlot(), members.size());
        int explicitAce = validSlot(plan.aceSlot(), members.size());
        int lead = plan.leadSlot() < 0 ? chooseLead(analysis.members(), plan.primary(), explicitAce) : explicitLead;
        int ace = plan.aceSlot() < 0 ? chooseAce(analysis.members(), plan.primary(), lead) : explicitAce;
        return new SlotSelection(lead, ace);
    }

    /**
     * Applies the analysis's target strategy; the analysis must be non-null because it is
     * dereferenced immediately.
     */
    public TrainerBrainDocument applyRecommendation(TrainerBrainDocument source, Analysis analysis) {
        return applyStrategy(source, analysis, analysis.targetStrategy());
    }

    /**
     * Builds a new strategy plan around the chosen strategy. Win conditions, fallbacks, tactics
     * and phase plans come from the catalog definition, while lead, ace, preserved slots and the
     * switch, item and gimmick policies are carried over from the previous plan.
     */
    public TrainerBrainDocument applyStrategy(TrainerBrainDocument source, Analysis analysis, String strategy) {
        var document = source == null ? TrainerBrainDocument.defaults() : source;
        // An unsupported strategy id falls back to the analysis's recommended strategy instead of
        // failing.
        var primary = BattleStrategyCatalog.supported(strategy) ? strategy : analysis.recommendedStrategy();
        var definition = BattleStrategyCatalog.definition(primary);
        var roles = new LinkedHashMap<Integer, List<String>>();
        var locked = document.consultant().lockedSlots();
        var previousRoles = document.strategyPlan().roleOverrides();
        for (var member : analysis.members()) {
            // A locked slot keeps its previous role override only if it has one; unlocked slots,
            // and locked slots without an override, take the roles computed by assignRoles.
            var role = locked.contains(member.slot()) && previousRoles.containsKey(member.slot())
                    ? previousRoles.get(member.slot())
                    : member.roles();
            roles.put(member.slot(), role);
        }
        var preserve = new LinkedHashSet<>(document.strategyPlan().preserveSlots());
        var previous = document.strategyPlan();
        // When the primary stays the same, the secondaries are kept; when it changes, the old
        // primary becomes the only secondary if the catalog supports it, otherwise the secondaries
        // are cleared.
        var secondary = previous.primary().equals(primary) ? previous.secondary()
                : BattleStrategyCatalog.supported(previous.primary()) ? List.of(previous.primary()) : List.<String>of();
        var plan = new TrainerStrategyPlan(primary, secondary, definition.winConditions(),
                definition.fallbackPlans(), previous.leadSlot(), previous.aceSlot(), preserve, roles, definition.tactics(),
                definition.phasePlans(), previous.switchPolicy(), previous.itemPolicy(), previous.gimmickPolicy(),
                previous.itemSettings());
        return document.withStrategyPlan(plan);
    }

    /**
     * Resolves one configured slot into raw numbers. An unknown species gives a null form, base
     * stats of 1, no types and resolved=false. Unresolvable moves are skipped, but configuredMoves
     * still counts every configured entry.
     */
    private static RawMember extractMember(int slot, CobbleTrainerData.PokemonSlot configured) {
        var species = resolveSpecies(configured.species());
        var form = resolveForm(species, configured.form());
        var base = stats(form, species);
        var types = types(form, species);
        var moveTags = new LinkedHashSet<MoveSemanticRegistry.Tag>();
        var moveIds = new ArrayList<String>();
        var damagingTypes = new LinkedHashSet<String>();
        int damagingMoves = 0;
        for (var configuredMove : configured.moves()) {
            var move = resolveMove(configuredMove);
            if (move == null) continue;
            var moveId = MoveSemanticRegistry.normalize(move.getName());
            // A move counts as damaging only if it has positive power and its damage category is
            // not "status"; only damaging moves add to the count and to the set of coverage types.
            boolean damaging = move.getPower() > 0
                    && !"status".equalsIgnoreCase(move.getDamageCategory().getName());
            if (damaging) {
                damagingMoves++;
                if (move.getElementalType() != null) damagingTypes.add(move.getElementalType().getName().toLowerCase(Locale.ROOT));
            }
            moveIds.add(moveId);
            moveTags.addAll(MoveSemanticRegistry.tags(moveId, damaging, move.getPriority()));
        }

        // Stats at the configured level, using IV 15 and EV 0 as defaults; HP gets no nature
        // modifier because natures never touch HP.
        int attack = actualStat(base.getOrDefault(Stats.ATTACK, 1), iv(configured.ivs(), Stats.ATTACK),
                ev(configured.evs(), Stats.ATTACK), configured.level(), false, natureModifier(configured.nature(), Stats.ATTACK));
        int specialAttack = actualStat(base.getOrDefault(Stats.SPECIAL_ATTACK, 1), iv(configured.ivs(), Stats.SPECIAL_ATTACK),
                ev(configured.evs(), Stats.SPECIAL_ATTACK), configured.level(), false, natureModifier(configured.nature(), Stats.SPECIAL_ATTACK));
        int hp = actualStat(base.getOrDefault(Stats.HP, 1), iv(configured.ivs(), Stats.HP), ev(configured.evs(), Stats.HP),
                configured.level(), true, 1.0);
        int defence = actualStat(base.getOrDefault(Stats.DEFENCE, 1), iv(configured.ivs(), Stats.DEFENCE),
                ev(configured.evs(), Stats.DEFENCE), configured.level(), false, natureModifier(configured.nature(), Stats.DEFENCE));
        int specialDefence = actualStat(base.getOrDefault(Stats.SPECIAL_DEFENCE, 1), iv(configured.ivs(), Stats.SPECIAL_DEFENCE),
                ev(configured.evs(), Stats.SPECIAL_DEFENCE), configured.level(), false, natureModifier(configured.nature(), Stats.SPECIAL_DEFENCE));
        int speed = actualStat(base.getOrDefault(Stats.SPEED, 1), iv(configured.ivs(), Stats.SPEED),
                ev(configured.evs(), Stats.SPEED), configured.level(), false, natureModifier(configured.nature(), Stats.SPEED));
        // Offense uses the better of the two attacking stats, so a mixed or special attacker is
        // not penalised for a low physical stat.
        double offenseRatio = Math.max(
                normalizedStat(base.getOrDefault(Stats.ATTACK, 1), iv(configured.ivs(), Stats.ATTACK),
                        ev(configured.evs(), Stats.ATTACK), natureModifier(configured.nature(), Stats.ATTACK)),
                normalizedStat(base.getOrDefault(Stats.SPECIAL_ATTACK, 1), iv(configured.ivs(), Stats.SPECIAL_ATTACK),
                        ev(configured.evs(), Stats.SPECIAL_ATTACK), natureModifier(configured.nature(), Stats.SPECIAL_ATTACK)));
        // Bulk is the plain mean of the normalized HP, Defence and Special Defence values.
        double bulkRatio = (
                normalizedStat(base.getOrDefault(Stats.HP, 1), iv(configured.ivs(), Stats.HP), ev(configured.evs(), Stats.HP), 1.0)
                        + normalizedStat(base.getOrDefault(Stats.DEFENCE, 1), iv(configured.ivs(), Stats.DEFENCE),
                        ev(configured.evs(), Stats.DEFENCE), natureModifier(configured.nature(), Stats.DEFENCE))
                        + normalizedStat(base.getOrDefault(Stats.SPECIAL_DEFENCE, 1), iv(configured.ivs(), Stats.SPECIAL_DEFENCE),
                        ev(configured.evs(), Stats.SPECIAL_DEFENCE), natureModifier(configured.nature(), Stats.SPECIAL_DEFENCE))
        ) / 3.0;
        double speedRatio = normalizedStat(base.getOrDefault(Stats.SPEED, 1), iv(configured.ivs(), Stats.SPEED),
                ev(configured.evs(), Stats.SPEED), natureModifier(configured.nature(), Stats.SPEED));
        // offense, bulk and speed hold level-dependent stats, while the *Ratio fields are
        // level-independent values in 0..1; only the ratios feed roles and features.
        return new RawMember(slot, configured.species(), species != null, types, moveTags, List.copyOf(moveIds),
                Set.copyOf(damagingTypes), damagingMoves, Math.max(attack, specialAttack),
                (hp + defence + specialDefence) / 3.0, speed, offenseRatio, bulkRatio, speedRatio,
                normalizeId(configured.ability()), normalizeId(configured.heldItem()), configured.moves().size());
    }

    /**
     * Gives roles by comparing each member with the party medians, with an absolute floor. With a
     * median offense of 0.50, wallbreaker needs max(0.58, 0.56) = 0.58, and with a median of 0.60
     * it needs 0.66. Roles add up, "attacker" is given only when no other role fits and there are
     * at least two damaging moves, and "flex" makes sure every member gets at least one role.
     */
    private static List<MemberAnalysis> assignRoles(List<RawMember> source) {
        // median expects sorted input, which is why each stream is sorted before toArray.
        double medianOffense = median(source.stream().mapToDouble(RawMember::offenseRatio).sorted().toArray());
        double medianBulk = median(source.stream().mapToDouble(RawMember::bulkRatio).sorted().toArray());
        double medianSpeed = median(source.stream().mapToDouble(RawMember::speedRatio).sorted().toArray());
        var result = new ArrayList<MemberAnalysis>();
        for (var member : source) {
            var roles = new LinkedHashSet<String>();
            if (member.offenseRatio() >= Math.max(0.58, medianOffense + 0.06)) roles.add("wallbreaker");
            if (member.speedRatio() >= Math.max(0.58, medianSpeed) && member.offenseRatio() >= Math.max(0.50, medianOffense)) roles.add("cleaner");
            if (member.bulkRatio() >= Math.max(0.60, medianBulk + 0.05)) roles.add("wall");
            if (member.moveTags().contains(MoveSemanticRegistry.Tag.SETUP)) roles.add("setup_sweeper");
            if (member.moveTags().contains(MoveSemanticRegistry.Tag.PIVOT)) roles.add("pivot");
            if (member.moveTags().contains(MoveSemanticRegistry.Tag.HAZARD)) roles.add("hazard_setter");
            if (member.moveTags().contains(MoveSemanticRegistry.Tag.REMOVAL)) roles.add("hazard_remover");
            // Only rain and sun setter abilities add the weather_setter role here; any weather
            // move tag does too.
            if (member.moveTags().contains(MoveSemanticRegistry.Tag.WEATHER) || RAIN_ABILITIES.contains(member.ability()) || SUN_ABILITIES.contains(member.ability())) {
                roles.add("weather_setter");
            }
            if (member.moveTags().contains(MoveSemanticRegistry.Tag.SPEED_CONTROL)) roles.add("speed_control");
            if (member.moveTags().contains(MoveSemanticRegistry.Tag.RECOVERY) || member.moveTags().contains(MoveSemanticRegistry.Tag.SCREEN)
                    || member.moveTags().contains(MoveSemanticRegistry.Tag.ALLY_SUPPORT)) roles.add("support");
            if (roles.isEmpty() && member.damagingMoves() >= 2) roles.add("attacker");
            if (roles.isEmpty()) roles.add("flex");
            result.add(new MemberAnalysis(member.slot(), member.species(), member.resolved(), member.types(), List.copyOf(roles),
                    member.moveTags(), member.moveIds(), member.damagingTypes(), member.damagingMoves(), round(member.offense()),
                    round(member.bulk()), round(member.speed()), member.offenseRatio(), member.bulkRatio(), member.speedRatio(),
                    member.ability(), member.heldItem(), member.configuredMoves()));
        }
        return List.copyOf(result);
    }

    /**
     * Flattens the party into named scores, most of them fractions of members in 0..1, which
     * scoreStrategies and findings look up by key. Size is floored at 1 so that an empty party
     * divides safely.
     */
    private static Map<String, Double> teamFeatures(List<MemberAnalysis> members) {
        var result = new LinkedHashMap<String, Double>();
        int size = Math.max(1, members.size());
        result.put("team.offense", average(members, MemberAnalysis::offenseRatio));
        result.put("team.bulk", average(members, MemberAnalysis::bulkRatio));
        result.put("team.speed", average(members, MemberAnalysis::speedRatio));
        result.put("team.slow", ratio(members, member -> member.speedRatio() <= 0.46));
        result.put("team.fast", ratio(members, member -> member.speedRatio() >= 0.64));
        result.put("team.damage_moves", ratio(members, member -> member.damagingMoves() > 0));
        // Total configured moves over four per member: six members with 18 moves gives 18/24 =
        // 0.75. The value is not clamped here, but scoreStrategies clamps every feature it reads.
        result.put("team.move_completeness", members.stream().mapToInt(MemberAnalysis::configuredMoves).sum() / (double) (size * 4));
        var moveTypes = new LinkedHashSet<String>();
        var roles = new LinkedHashSet<String>();
        members.forEach(member -> { moveTypes.addAll(member.damagingTypes()); roles.addAll(member.roles()); });
        // Distinct damaging move types over min(8, 2 per member): three members covering four
        // types give 4/6 ≈ 0.67.
        result.put("team.coverage", clamp01(moveTypes.size() / (double) Math.max(1, Math.min(8, size * 2))));
        result.put("team.role_diversity", clamp01(roles.size() / 8.0));
        double strength = (result.get("team.offense") + result.get("team.bulk")) / 2.0;
        // Balance rewards offense and bulk that are both high and close together: offense 0.6 with
        // bulk 0.4 gives strength 0.5 and (1 - 0.2) * 0.5 = 0.4.
        result.put("team.balance", clamp01((1.0 - Math.abs(result.get("team.offense") - result.get("team.bulk"))) * strength));
        // "role.*" keys exist only for roles that some member has, so an absent role is missing
        // from the map and is read as 0 through getOrDefault. Every move tag and attack type, by
        // contrast, always gets a key.
        for (var role : roles) result.put("role." + role, ratio(members, member -> member.roles().contains(role)));
        for (var tag : MoveSemanticRegistry.Tag.values()) {
            result.put("tag." + tag.name().toLowerCase(Locale.ROOT), ratio(members, member -> member.moveTags().contains(tag)));
        }
        for (var type : ATTACK_TYPES) result.put("type." + type, ratio(members, member -> member.types().contains(type)));
        // Each weather or speed-field flag becomes 1.0 when any member knows the named move id or,
        // for weather, has a setter ability.
        boolean rain = members.stream().anyMatch(member -> member.moveIds().contains("raindance") || RAIN_ABILITIES.contains(member.ability()));
        boolean sun = members.stream().anyMatch(member -> member.moveIds().contains("sunnyday") || SUN_ABILITIES.contains(member.ability()));
        boolean sand = members.stream().anyMatch(member -> member.moveIds().contains("sandstorm") || SAND_ABILITIES.contains(member.ability()));
        boolean snow = members.stream().anyMatch(member -> member.moveIds().contains("snowscape") || SNOW_ABILITIES.contains(member.ability()));
        boolean trickRoom = members.stream().anyMatch(member -> member.moveIds().contains("trickroom"));
        boolean tailwind = members.stream().anyMatch(member -> member.moveIds().contains("tailwind"));
        result.put("move.rain", rain ? 1.0 : 0.0);
        result.put("move.sun", sun ? 1.0 : 0.0);
        result.put("move.sand", sand ? 1.0 : 0.0);
        result.put("move.snow", snow ? 1.0 : 0.0);
        result.put("move.trick_room", trickRoom ? 1.0 : 0.0);
        result.put("move.tailwind", tailwind ? 1.0 : 0.0);
        // Beneficiaries are members of the favoured types or with a benefit ability; they count
        // toward synergy only when the matching weather is actually set.
        double rainBeneficiaries = ratio(members, member -> member.types().contains("water") || RAIN_BENEFIT_ABILITIES.contains(member.ability()));
        double sunBeneficiaries = ratio(members, member -> member.types().contains("fire") || member.types().contains("grass") || SUN_BENEFIT_ABILITIES.contains(member.ability()));
        double sandBeneficiaries = ratio(members, member -> member.types().contains("rock") || member.types().contains("ground") || member.types().contains("steel") || SAND_BENEFIT_ABILITIES.contains(member.ability()));
        double snowBeneficiaries = ratio(members, member -> member.types().contains("ice") || SNOW_BENEFIT_ABILITIES.contains(member.ability()));
        result.put("synergy.rain", rain ? rainBeneficiaries : 0.0);
        result.put("synergy.sun", sun ? sunBeneficiaries : 0.0);
        result.put("synergy.sand", sand ? sandBeneficiaries : 0.0);
        result.put("synergy.snow", snow ? snowBeneficiaries : 0.0);
        // Trick room synergy is the share of members that are both slow (speed ratio at most 0.46)
        // and still hit reasonably hard (offense ratio at least 0.48).
        result.put("synergy.trick_room", trickRoom ? ratio(members, member -> member.speedRatio() <= 0.46 && member.offenseRatio() >= 0.48) : 0.0);
        result.put("synergy.tailwind", tailwind ? result.get("team.offense") : 0.0);
        double hazard = result.getOrDefault("tag.hazard", 0.0);
        double pivot = result.getOrDefault("tag.pivot", 0.0);
        // Hazard and pivot synergy are zero unless some member has the tag; otherwise they blend
        // team bulk or coverage with the share of pivot members.
        result.put("synergy.hazard", hazard <= 0 ? 0.0 : clamp01(result.get("team.bulk") * 0.55 + pivot * 0.45));
        result.put("synergy.pivot", pivot <= 0 ? 0.0 : clamp01(pivot * 0.65 + result.get("team.coverage") * 0.35));
        // Held items are normalized ids, so this matches any item id containing "choice_".
        result.put("item.choice", ratio(members, member -> member.heldItem().contains("choice_")));
        return Map.copyOf(result);
    }

    /**
     * Each strategy's score is its base score, plus clamp01(feature) × weight for each weighted
     * feature, minus the missing-requirement penalty per failed requirement. The result is clamped
     * to 0..100 and rounded to one decimal.
     */
    private static List<StrategyFit> scoreStrategies(Map<String, Double> features) {
        var result = new ArrayList<StrategyFit>();
        for (var definition : BattleStrategyCatalog.definitions()) {
            double score = definition.baseScore();
            var evidence = new ArrayList<Evidence>();
            for (var weight : definition.featureWeights().entrySet()) {
                double value = clamp01(features.getOrDefault(weight.getKey(), 0.0));
                double contribution = value * weight.getValue();
                score += contribution;
                // Only contributions of at least 3.0 count as evidence (weight 20 × feature 0.5 =
                // 10 qualifies), and the top three by contribution are kept.
                if (contribution >= 3.0) evidence.add(new Evidence(weight.getKey(), contribution));
            }
            var missing = missingRequiredFeatures(definition, features);
            score -= missing.size() * definition.missingRequirementPenalty();
            evidence.sort(Comparator.comparingDouble(Evidence::contribution).reversed().thenComparing(Evidence::feature));
            result.add(new StrategyFit(definition.id(), round(Math.min(100.0, Math.max(0.0, score))),
                    evidence.stream().limit(3).map(Evidence::feature).toList(), missing));
        }
        // Ties on score are broken by strategy id, so the ordering, and with it the recommended
        // strategy, is deterministic.
        return result.stream().sorted(Comparator.comparingDouble(StrategyFit::score).reversed().thenComparing(StrategyFit::strategyId)).toList();
    }

    /**
     * A required feature missing from the map is read as 0, so it fails any positive threshold.
     */
    private static List<String> missingRequiredFeatures(BattleStrategyCatalog.StrategyDefinition definition, Map<String, Double> features) {
        return definition.requiredFeatures().stream()
                .filter(feature -> features.getOrDefault(feature, 0.0) < definition.requiredThreshold(feature))
                .toList();
    }

    /**
     * Collects problems with the party for the target strategy, each with a severity in 0..1 that
     * recommendations later turn into impact.
     */
    private static List<Finding> findings(List<MemberAnalysis> members, Map<String, Double> features, TrainerBrainDocument brain, String targetStrategy) {
        var result = new ArrayList<Finding>();
        // A member with fewer than two configured moves counts as incomplete; the finding's
        // subject is the count of such members.
        long incomplete = members.stream().filter(member -> member.configuredMoves() < 2).count();
        if (incomplete > 0) result.add(new Finding("data:incomplete_moves", "incomplete_data", Long.toString(incomplete), List.of(), 0.72, targetStrategy));
        for (var attackType : ATTACK_TYPES) {
            var weakSlots = members.stream()
                    .filter(member -> TypeChart.effectiveness(attackType, member.types()) >= 2.0)
                    .map(MemberAnalysis::slot)
                    .toList();
            // A shared weakness needs at least max(2, ceil(n/2)) members that take at least double
            // damage: 3 of 6, 2 of 3, and never with a single member. Severity is the weak
            // fraction, for example 3/6 = 0.5.
            if (weakSlots.size() >= Math.max(2, (members.size() + 1) / 2)) {
                result.add(new Finding("weakness:" + attackType, "shared_weakness", attackType, weakSlots,
                        clamp01((double) weakSlots.size() / Math.max(1, members.size())), targetStrategy));
            }
        }
        var definition = BattleStrategyCatalog.definition(targetStrategy);
        for (var feature : definition.requiredFeatures()) {
            if (features.getOrDefault(feature, 0.0) < definition.requiredThreshold(feature)) {
                result.add(new Finding("required:" + feature, "missing_requirement", feature, List.of(), 0.90, targetStrategy));
            }
        }
        // Recommended features use a fixed 0.25 bar, unlike required features, which use the
        // catalog's per-feature threshold.
        for (var feature : definition.recommendedFeatures()) {
            if (features.getOrDefault(feature, 0.0) < 0.25)
                result.add(new Finding("recommended:" + feature, "role_gap", feature, List.of(), 0.55, targetStrategy));
        }
        // The weather conflict is checked against the configured plan (primary plus secondaries),
        // not against the target strategy.
        var strategies = new LinkedHashSet<>(brain.strategyPlan().secondary());
        strategies.add(brain.strategyPlan().primary());
        if (strategies.contains("rain_offense") && strategies.contains("sun_offense")) {
            result.add(new Finding("conflict:weather", "strategy_conflict", "rain_and_sun", List.of(), 0.95, targetStrategy));
        }
        if ("trick_room".equals(targetStrategy) && features.getOrDefault("team.fast", 0.0) > 0.5) {
            result.add(new Finding("conflict:fast_trick_room", "strategy_conflict", "fast_trick_room", List.of(), 0.85, targetStrategy));
        }
        int lead = brain.strategyPlan().leadSlot();
        int ace = brain.strategyPlan().aceSlot();
        // Lead equal to ace is flagged only when both are set explicitly and the party has more
        // than one member.
        if (lead >= 0 && lead == ace && members.size() > 1) {
            result.add(new Finding("conflict:lead_ace", "strategy_conflict", "lead_is_ace", List.of(lead), 0.60, targetStrategy));
        }
        return result.stream().sorted(Comparator.comparingDouble(Finding::severity).reversed().thenComparing(Finding::id)).toList();
    }

    /**
     * Turns the target strategy, the suggested slots and every finding into actions ranked by
     * impact. Ids the consultant has suppressed are removed after all actions are built, so a
     * suppressed action never shows up whatever its impact.
     */
    private static List<Recommendation> recommendations(List<MemberAnalysis> members, List<StrategyFit> strategies, List<Finding> findings, TrainerBrainDocument brain, String targetStrategy) {
        var result = new ArrayList<Recommendation>();
        String mode = brain.consultant().mode();
        // In analyze mode a strategy change is suggested only when the target differs from the
        // configured primary; the other modes always state their target.
        if (ANALYZE_MODE.equals(mode) && !targetStrategy.equals(brain.strategyPlan().primary())) {
            result.add(new Recommendation("strategy:" + targetStrategy, "adopt_strategy", targetStrategy, targetStrategy, scoreOf(strategies, targetStrategy), 0.88));
        } else if (!ANALYZE_MODE.equals(mode)) {
            result.add(new Recommendation("target:" + targetStrategy, "target_strategy", targetStrategy, targetStrategy, scoreOf(strategies, targetStrategy), 0.95));
        }
        var slots = slotSelection(members, targetStrategy);
        int lead = slots.leadSlot();
        int ace = slots.aceSlot();
        // A lead or ace action appears only when the suggestion differs from the configured slot;
        // the subject is 1-based, so slot 0 is shown as "1".
        if (lead >= 0 && lead != brain.strategyPlan().leadSlot()) result.add(new Recommendation("lead:" + lead, "lead", Integer.toString(lead + 1), targetStrategy, 12.0, 0.76));
        if (ace >= 0 && ace != brain.strategyPlan().aceSlot()) result.add(new Recommendation("ace:" + ace, "ace", Integer.toString(ace + 1), targetStrategy, 12.0, 0.76));
        for (var finding : findings) {
            String kind = switch (finding.kind()) {
                case "shared_weakness" -> "cover_weakness";
                case "missing_requirement", "role_gap" -> "add_capability";
                case "incomplete_data" -> "configure_moves";
                case "strategy_conflict" -> "resolve_strategy_conflict";
                default -> "review";
            };
            // Finding severity becomes impact on a 0..100 scale: a 0.90 missing requirement
            // becomes impact 90.
            result.add(new Recommendation("resolve:" + finding.id(), kind, finding.subject(), targetStrategy, finding.severity() * 100.0, 0.74));
        }
        // Each empty party slot is worth 8 impact: four members give subject "2" and impact 16.
        if (members.size() < 6) {
            result.add(new Recommendation("party:open_slots", "fill_slots", Integer.toString(6 - members.size()),
                    targetStrategy, (6 - members.size()) * 8.0, 0.95));
        }
        if (BUILD_MODE.equals(mode)) {
            result.add(new Recommendation("party:generate", "generate_party", targetStrategy, targetStrategy, 100.0, 1.0));
        } else if (IMPROVE_MODE.equals(mode) && findings.stream().anyMatch(value -> value.kind().equals("missing_requirement") || value.kind().equals("role_gap"))) {
            result.add(new Recommendation("party:improve", "improve_unlocked", targetStrategy, targetStrategy, 80.0, 0.82));
        }
        var suppressed = brain.consultant().suppressedRecommendationIds();
        return result.stream().filter(value -> !suppressed.contains(value.id()))
                .sorted(Comparator.comparingDouble(Recommendation::impact).reversed().thenComparing(Recommendation::id))
                .toList();
    }

    /**
     * The lead is picked first with nothing excluded, and the ace then excludes it, so the two
     * differ whenever the party has more than one member.
     */
    private static SlotSelection slotSelection(List<MemberAnalysis> members, String strategy) {
        int lead = chooseLead(members, strategy, -1);
        return new SlotSelection(lead, chooseAce(members, strategy, lead));
    }

    /**
     * Tries the strategy's lead roles in catalog order and returns the first member, in party
     * order, that has the role. Otherwise it returns the first member that is not excluded. If
     * every member is excluded, which only happens when the single member is the excluded one, it
     * still returns that member; -1 means the party is empty.
     */
    private static int chooseLead(List<MemberAnalysis> members, String strategy, int excludedSlot) {
        for (var role : BattleStrategyCatalog.definition(strategy).leadRoles()) {
            int slot = members.stream()
                    .filter(member -> member.slot() != excludedSlot)
                    .filter(member -> member.roles().contains(role))
                    .mapToInt(MemberAnalysis::slot)
                    .findFirst()
                    .orElse(-1);
            if (slot >= 0) return slot;
        }
        return members.stream()
                .filter(member -> member.slot() != excludedSlot)
                .mapToInt(MemberAnalysis::slot)
                .findFirst()
                .orElse(members.isEmpty() ? -1 : members.getFirst().slot());
    }

    /**
     * Picks the highest aceScore other than the excluded slot; negating the slot makes the lower
     * slot win ties. If the only member is excluded, that member is returned anyway.
     */
    private static int chooseAce(List<MemberAnalysis> members, String strategy, int excludedSlot) {
        int selected = members.stream()
                .filter(member -> member.slot() != excludedSlot)
                .max(Comparator.comparingDouble((MemberAnalysis member) -> aceScore(member, strategy))
                        .thenComparingInt(member -> -member.slot()))
                .map(MemberAnalysis::slot)
                .orElse(-1);
        return selected >= 0 ? selected : members.stream().mapToInt(MemberAnalysis::slot).findFirst().orElse(-1);
    }

    private static int validSlot(int slot, int size) {
        return slot >= 0 && slot < size ? slot : -1;
    }

    /**
     * Weights offense most heavily, then speed, then bulk: ratios of 0.7, 0.6 and 0.5 give 42 + 15
     * + 7.5 = 64.5. A matching ace type adds 24, a strategy that prefers slow aces adds (1 - 0.6)
     * × 30 = 12, and being a cleaner or setup sweeper adds 12.
     */
    private static double aceScore(MemberAnalysis member, String strategy) {
        var definition = BattleStrategyCatalog.definition(strategy);
        double score = member.offenseRatio() * 60.0 + member.speedRatio() * 25.0 + member.bulkRatio() * 15.0;
        if (member.types().stream().anyMatch(definition.aceTypes()::contains)) score += 24.0;
        if (definition.preferSlowAce()) score += (1.0 - member.speedRatio()) * 30.0;
        if (member.roles().contains("cleaner") || member.roles().contains("setup_sweeper")) score += 12.0;
        return score;
    }

    /**
     * Tries the full resource identifier first, then its path alone as a name, then the raw string
     * as a name; any of these may still return null, which extractMember handles.
     */
    private static Species resolveSpecies(String raw) {
        var id = ResourceLocation.tryParse(raw == null ? "" : raw);
        Species species = id == null ? null : PokemonSpecies.getByIdentifier(id);
        if (species == null && id != null) species = PokemonSpecies.getByName(id.getPath());
        if (species == null && raw != null) species = PokemonSpecies.getByName(raw);
        return species;
    }

    /**
     * A named form that does not exist falls back to the standard form, just like a blank name.
     */
    private static FormData resolveForm(Species species, String formName) {
        if (species == null) return null;
        if (formName != null && !formName.isBlank()) {
            var form = species.getFormByName(formName);
            if (form != null) return form;
        }
        return species.getStandardForm();
    }

    /**
     * Drops any namespace by looking the move up by its path; a string that does not parse as an
     * identifier is looked up as it is.
     */
    private static MoveTemplate resolveMove(String raw) {
        if (raw == null || raw.isBlank()) return null;
        var id = ResourceLocation.tryParse(raw);
        return Moves.getByName(id == null ? raw : id.getPath());
    }

    /**
     * Form stats take priority over species stats, and every stat missing from the source defaults
     * to 1 so that later lookups never miss.
     */
    private static Map<Stats, Integer> stats(FormData form, Species species) {
        var result = new EnumMap<Stats, Integer>(Stats.class);
        var source = form != null ? form.getBaseStats() : species == null ? Map.<Stat, Integer>of() : species.getBaseStats();
        for (var stat : Stats.values()) result.put(stat, source.getOrDefault(stat, 1));
        return result;
    }

    /**
     * Type names are lowercased so that they match ATTACK_TYPES and the literal type checks in
     * teamFeatures; null entries are skipped.
     */
    private static List<String> types(FormData form, Species species) {
        var result = new ArrayList<String>();
        Iterable<ElementalType> values = form != null ? form.getTypes() : species == null ? List.<ElementalType>of() : species.getTypes();
        for (var type : values) if (type != null) result.add(type.getName().toLowerCase(Locale.ROOT));
        return List.copyOf(result);
    }

    /**
     * Uses integer arithmetic throughout. Base 100, IV 15, EV 0 at level 50 gives core = 215 × 50
     * / 100 = 107. A non-HP stat with nature 1.1 is then floor(112 × 1.1) = 123, while HP is 107 +
     * 50 + 10 = 167.
     */
    private static int actualStat(int base, int iv, int ev, int level, boolean hp, double nature) {
        int core = (2 * Math.max(1, base) + iv + ev / 4) * Math.max(1, level) / 100;
        if (hp) return core + level + 10;
        return Math.max(1, (int) Math.floor((core + 5) * nature));
    }

    /**
     * Level-independent version of the same core formula, scaled into 0..1: base 100, IV 15, EV 0
     * and a neutral nature give 215 / 380 ≈ 0.566.
     */
    private static double normalizedStat(int base, int iv, int ev, double nature) {
        return clamp01(((2.0 * Math.max(1, base) + iv + ev / 4.0) * nature) / 380.0);
    }

    /**
     * IVs default to 15 for every stat unless the slot carries custom values.
     */
    private static int iv(CobbleTrainerData.IndividualValues values, Stats stat) {
        if (values == null || !values.custom()) return 15;
        return switch (stat) {
            case HP -> values.hp();
            case ATTACK -> values.attack();
            case DEFENCE -> values.defence();
            case SPECIAL_ATTACK -> values.specialAttack();
            case SPECIAL_DEFENCE -> values.specialDefence();
            case SPEED -> values.speed();
            default -> 15;
        };
    }

    /**
     * Missing EVs count as 0 for every stat.
     */
    private static int ev(CobbleTrainerData.EffortValues values, Stats stat) {
        if (values == null) return 0;
        return switch (stat) {
            case HP -> values.hp();
            case ATTACK -> values.attack();
            case DEFENCE -> values.defence();
            case SPECIAL_ATTACK -> values.specialAttack();
            case SPECIAL_DEFENCE -> values.specialDefence();
            case SPEED -> values.speed();
            default -> 0;
        };
    }

    /**
     * Looks up the raised and lowered stat separately: "adamant" gives 1.1 for Attack and 0.9 for
     * Special Attack. Names not listed, including unknown strings, fall to the default branch and
     * give 1.0 for every stat.
     */
    private static double natureModifier(String nature, Stats stat) {
        var value = normalizeId(nature);
        Stats raisedStat = switch (value) {
            case "lonely", "brave", "adamant", "naughty" -> Stats.ATTACK;
            case "bold", "relaxed", "impish", "lax" -> Stats.DEFENCE;
            case "timid", "hasty", "jolly", "naive" -> Stats.SPEED;
            case "modest", "mild", "quiet", "rash" -> Stats.SPECIAL_ATTACK;
            case "calm", "gentle", "sassy", "careful" -> Stats.SPECIAL_DEFENCE;
            default -> null;
        };
        Stats loweredStat = switch (value) {
            case "bold", "timid", "modest", "calm" -> Stats.ATTACK;
            case "lonely", "hasty", "mild", "gentle" -> Stats.DEFENCE;
            case "brave", "relaxed", "quiet", "sassy" -> Stats.SPEED;
            case "adamant", "impish", "jolly", "careful" -> Stats.SPECIAL_ATTACK;
            case "naughty", "lax", "naive", "rash" -> Stats.SPECIAL_DEFENCE;
            default -> null;
        };
        // A stat that is both raised and lowered stays neutral, which is why each branch also
        // checks the other stat.
        if (stat == raisedStat && stat != loweredStat) return 1.1;
        if (stat == loweredStat && stat != raisedStat) return 0.9;
        return 1.0;
    }

    /**
     * Lowercases, trims and drops everything up to the first colon, so " ns:Drizzle " becomes
     * "drizzle"; null becomes an empty id.
     */
    private static String normalizeId(String value) {
        if (value == null) return "";
        var normalized = value.trim().toLowerCase(Locale.ROOT);
        int namespace = normalized.indexOf(':');
        return namespace >= 0 ? normalized.substring(namespace + 1) : normalized;
    }

    /**
     * A strategy that was not scored gets a score of 0.
     */
    private static double scoreOf(List<StrategyFit> strategies, String strategy) {
        return strategies.stream().filter(value -> value.strategyId().equals(strategy))
                .mapToDouble(StrategyFit::score).findFirst().orElse(0.0);
    }

    private static double resolvedRatio(List<MemberAnalysis> members) { return ratio(members, MemberAnalysis::resolved); }
    private static double average(List<MemberAnalysis> members, ToDoubleFunction<MemberAnalysis> value) {
        return members.stream().mapToDouble(value).average().orElse(0.0);
    }
    /**
     * An empty list gives 0 rather than dividing by zero.
     */
    private static double ratio(List<MemberAnalysis> members, Predicate<MemberAnalysis> predicate) {
        if (members.isEmpty()) return 0.0;
        return (double) members.stream().filter(predicate).count() / members.size();
    }
    /**
     * The input must already be sorted; an even-length array averages its two middle values, and
     * an empty array gives 0.
     */
    private static double median(double[] values) {
        if (values.length == 0) return 0.0;
        int middle = values.length / 2;
        return values.length % 2 == 0 ? (values[middle - 1] + values[middle]) / 2.0 : values[middle];
    }
    private static double clamp01(double value) { return Math.max(0.0, Math.min(1.0, value)); }
    /**
     * Rounds to one decimal place: 64.47 becomes 64.5.
     */
    private static double round(double value) { return Math.round(value * 10.0) / 10.0; }

    /**
     * Per-slot data before roles are assigned; assignRoles needs every member's ratios at once to
     * compute the medians.
     */
    private record RawMember(
            int slot, String species, boolean resolved, List<String> types, Set<MoveSemanticRegistry.Tag> moveTags,
            List<String> moveIds, Set<String> damagingTypes, int damagingMoves, double offense, double bulk,
            double speed, double offenseRatio, double bulkRatio, double speedRatio, String ability,
            String heldItem, int configuredMoves
    ) {}

    /**
     * One feature's weighted contribution to a strategy score, used to rank which features explain
     * that score.
     */
    private record Evidence(String feature, double contribution) {}

    /**
     * Result of analyze; the compact constructor copies every collection so that later changes to
     * the source lists cannot reach it, and replaces a null assessment with the default one.
     */
    public record Analysis(
            List<MemberAnalysis> members,
            List<StrategyFit> strategies,
            List<Finding> findings,
            List<Recommendation> recommendations,
            String recommendedStrategy,
            String targetStrategy,
            double confidence,
            Map<String, Double> features,
            TrainerAiAssessment aiAssessment
    ) {
        public Analysis {
            members = List.copyOf(members);
            strategies = List.copyOf(strategies);
            findings = List.copyOf(findings);
            recommendations = List.copyOf(recommendations);
            features = Map.copyOf(features);
            aiAssessment = aiAssessment == null ? TrainerAiAssessment.assess(null) : aiAssessment;
        }
    }

    /**
     * A member after role assignment: the level-dependent stats are rounded to one decimal, while
     * the ratios keep full precision for scoring.
     */
    public record MemberAnalysis(
            int slot, String species, boolean resolved, List<String> types, List<String> roles,
            Set<MoveSemanticRegistry.Tag> moveTags, List<String> moveIds, Set<String> damagingTypes,
            int damagingMoves, double offense, double bulk, double speed, double offenseRatio,
            double bulkRatio, double speedRatio, String ability, String heldItem, int configuredMoves
    ) {
        public MemberAnalysis {
            types = List.copyOf(types);
            roles = List.copyOf(roles);
            moveTags = Set.copyOf(moveTags);
            moveIds = List.copyOf(moveIds);
            damagingTypes = Set.copyOf(damagingTypes);
        }
    }

    /**
     * One catalog strategy's clamped 0..100 score, at most three evidence features and the
     * required features that failed.
     */
    public record StrategyFit(String strategyId, double score, List<String> evidence, List<String> missingRequiredFeatures) {
        public StrategyFit {
            evidence = List.copyOf(evidence);
            missingRequiredFeatures = List.copyOf(missingRequiredFeatures);
        }
    }

    /**
     * Severity lies in 0..1 and orders the findings; affectedSlots are 0-based and are filled in
     * only for shared weaknesses and the lead/ace conflict.
     */
    public record Finding(String id, String kind, String subject, List<Integer> affectedSlots, double severity, String strategyId) {
        public Finding {
            affectedSlots = List.copyOf(affectedSlots);
        }
    }

    /**
     * Impact is the sort key for recommendations; confidence is a fixed value per kind of
     * recommendation.
     */
    public record Recommendation(String id, String kind, String subject, String strategyId, double impact, double confidence) {}

    public enum Availability { COMPATIBLE, NEEDS_CHANGES, UNAVAILABLE }

    /**
     * A negative change count is clamped to zero; missingFeatures lists the required features that
     * are below threshold.
     */
    public record StrategyAvailability(Availability state, int requiredChanges, List<String> missingFeatures) {
        public StrategyAvailability {
            requiredChanges = Math.max(0, requiredChanges);
            missingFeatures = List.copyOf(missingFeatures);
        }

        /**
         * Both COMPATIBLE and NEEDS_CHANGES count as selectable; only UNAVAILABLE is refused.
         */
        public boolean selectable() { return state != Availability.UNAVAILABLE; }
    }

    /**
     * Both slots are 0-based party indices, and -1 means no slot could be chosen.
     */
    public record SlotSelection(int leadSlot, int aceSlot) {}
}
