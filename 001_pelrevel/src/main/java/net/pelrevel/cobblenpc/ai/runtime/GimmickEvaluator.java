/*
 * Scores battle gimmicks (mega evolution, terastallization, Z-power, dynamax) for one legal move
 * against that move's plain proposal. Callers get the mega projection from projectMega first and
 * pass it into evaluate. For each gimmick the brain allows, evaluate builds the gimmick variants
 * of the move and re-scores each one with the shared MoveEvaluator, using a modified power profile
 * and, for mega, the projected field. It then adds a rule-based bonus and any weather gain,
 * subtracts Z overkill, and keeps only variants that beat the plain utility by the selection
 * margin plus one.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.MoveActionResponse;
import com.cobblemon.mod.common.battles.ShowdownMoveset;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.FormData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.pelrevel.cobblenpc.ai.compile.CompiledTrainerBrain;
import net.pelrevel.cobblenpc.ai.score.DamageEstimator;
import net.pelrevel.cobblenpc.ai.score.MoveEvaluator;
import net.pelrevel.cobblenpc.ai.score.TeamTactics;
import net.pelrevel.cobblenpc.ai.score.WeatherTactics;

/**
 * Evaluates battle gimmick decisions (mega evolution, terastallization, Z-moves, dynamax)
 * from the shared runtime snapshot and proposes gimmick variants of a legal move whose
 * value beats the plain move by more than the brain's selection margin.
 */
final class GimmickEvaluator {
    /**
     * A single evaluator instance re-scores both the Z-power baselines and every gimmick variant.
     */
    private final MoveEvaluator moveEvaluator = new MoveEvaluator();

    /**
     * field is the snapshot with the mega ability's weather applied when that weather can be set,
     * and the original snapshot otherwise; weatherGain is already scaled down.
     */
    record MegaProjection(FormData form, String ability, BattleSnapshot field, double weatherGain) {}

    /**
     * Returns null when mega is not offered, a gimmick is already active, there is no active slot,
     * the brain forbids mega for this party slot, the policy is disabled, or the policy is
     * ace_only and this is not the ace slot.
     */
    MegaProjection projectMega(ActiveBattlePokemon active, ShowdownMoveset moveset, BattleSnapshot snapshot,
                               CompiledTrainerBrain brain, BattleMemory memory) {
        if (!GimmickMoveSupport.offered(moveset, "mega") || moveset.hasActiveGimmick()
                || snapshot.active() == null || !brain.allowsGimmick(snapshot.active().partyIndex(), "mega")
                || "disabled".equals(brain.gimmickPolicy())
                || ("ace_only".equals(brain.gimmickPolicy()) && snapshot.active().partyIndex() != brain.aceSlot())) {
            return null;
        }
        BattlePokemon pokemon = active.getBattlePokemon();
        FormData form = BattleMegaForms.offeredForm(pokemon.getEffectedPokemon());
        if (form == null) return null;
        String ability = BattleMegaForms.ability(form);
        BattleWeather desired = BattleWeather.fromAbility(ability);
        // When the current weather cannot give way to the desired one, the projection keeps the
        // original field and zero gain, so the mega can still be scored on its form alone.
        if (!snapshot.weather().canSet(desired)) return new MegaProjection(form, ability, snapshot, 0);
        double weatherGain = WeatherTactics.change(active.getSide(), snapshot, memory, null, pokemon, ability, desired);
        // Only 60% of the weather change counts, so a raw change of 10 becomes 6.
        return new MegaProjection(form, ability, snapshot.withWeather(desired), weatherGain * 0.6);
    }

    /**
     * Returns an empty list for null inputs, a mandatory base proposal, a disabled policy, an
     * already active gimmick, or an ace_only policy off the ace slot; otherwise returns an
     * immutable list of proposals, possibly empty.
     */
    List<ActionProposal> evaluate(ActiveBattlePokemon active, ShowdownMoveset moveset,
                                  LegalActionCollector.LegalMove move, BattleSnapshot snapshot,
                                  CompiledTrainerBrain brain, ActionProposal baseProposal,
                                  BattleMemory memory, MegaProjection mega) {
        if (active == null || moveset == null || snapshot == null || snapshot.active() == null
                || baseProposal == null || baseProposal.mandatory()
                || "disabled".equals(brain.gimmickPolicy()) || moveset.hasActiveGimmick()) return List.of();
        if ("ace_only".equals(brain.gimmickPolicy()) && snapshot.active().partyIndex() != brain.aceSlot()) return List.of();
        MoveTemplate template = Moves.getByName(move.move().getId());
        if (template == null) return List.of();
        // A move counts as attacking only with positive power and a damage category other than
        // status.
        boolean attacking = template.getPower() > 0 && !"status".equalsIgnoreCase(template.getDamageCategory().getName());
        // Records whether the plain move already has a confirmed KO; GimmickDecisionRules receives
        // this flag.
        boolean confirmedKo = baseProposal.contributions().stream().anyMatch(contribution -> contribution.ruleId().equals("confirmed_ko"));
        // Counts moves with positive power in the Pokémon's own moveset, whether or not they are
        // currently selectable.
        int usableAttacks = 0;
        for (Move option : active.getBattlePokemon().getEffectedPokemon().getMoveSet()) {
            if (option != null && option.getPower() > 0) usableAttacks++;
        }
        // A reserve exists only when an ace slot is set, the active Pokémon is not the ace, the
        // ace index lies inside the party, and the ace still has health above zero.
        boolean reserveAvailable = brain.aceSlot() >= 0 && snapshot.active().partyIndex() != brain.aceSlot()
                && active.getActor().getPokemonList().size() > brain.aceSlot()
                && active.getActor().getPokemonList().get(brain.aceSlot()).getHealth() > 0;
        List<ActionProposal> proposals = new ArrayList<>();
        for (ShowdownMoveset.Gimmick gimmick : moveset.getGimmicks()) {
            if (!brain.allowsGimmick(snapshot.active().partyIndex(), gimmick.getId())) continue;
            // A reserve ace also requires the brain to allow this same gimmick on the ace slot.
            boolean reserveAce = reserveAvailable && brain.allowsGimmick(brain.aceSlot(), gimmick.getId());
            double offensiveTypeValue = 0;
            double defensiveValue = 0;
            // Tera values are computed once per gimmick and shared by every variant below.
            if (gimmick == ShowdownMoveset.Gimmick.TERASTALLIZATION) {
                String tera = moveset.getCanTerastallize();
                if (tera == null || tera.isBlank()) continue;
                tera = tera.toLowerCase(Locale.ROOT);
                BattlePokemon self = active.getBattlePokemon();
                String ability = BattleAbilities.current(active);
                BattleWeather weather = WeatherTactics.effective(active.getSide(), snapshot.weather(), self, ability, null);
                // This is the type the move would attack with before terastallizing, after ability
                // and effective weather are applied.
                String untyped = GimmickMovePower.of(template).attackTyping(self.getEffectedPokemon(), ability, weather).type();
                if (attacking && tera.equalsIgnoreCase(untyped)) {
                    double damage = baseProposal.contributions().stream().filter(contribution -> contribution.ruleId().equals("expected_damage"))
                            .mapToDouble(contribution -> contribution.amount()).sum();
                    // Credits part of the plain expected damage when the tera type matches the
                    // attack type: one third if the Pokémon already has that type, otherwise half,
                    // so 60 damage gives 20 or 30.
                    offensiveTypeValue = damage * (snapshot.active().types().contains(tera) ? 1.0 / 3.0 : 0.5);
                }
                if (!"stellar".equals(tera)) {
                    double baseline = TeamTactics.incoming(active, snapshot, memory);
                    double teraIncoming = TeamTactics.incoming(active, snapshot, memory, List.of(tera));
                    // Defensive value is the drop in incoming damage relative to max health, times
                    // 4. For example, 80 falling to 40 at 200 max health gives 0.8. The max of 1
                    // avoids division by zero.
                    defensiveValue = (baseline - teraIncoming) / Math.max(1, snapshot.active().maxHealth()) * 4.0;
                }
            }
            for (LegalActionCollector.LegalMove candidate : GimmickMoveSupport.variants(active, moveset, move, gimmick)) {
                GimmickMovePower.Profile base = GimmickMovePower.template(candidate);
                if (base == null) continue;
                // Only mega variants use the projected field; when mega is null, even a mega
                // variant is scored on the plain snapshot.
                MegaProjection projection = gimmick.getId().equals("mega") ? mega : null;
                BattleSnapshot field = projection == null ? snapshot : projection.field();
                if (projection != null) base = base.megaEvolved(projection.form());
                if (gimmick == ShowdownMoveset.Gimmick.TERASTALLIZATION)
                    base = base.terastallized(moveset.getCanTerastallize(), active.getBattlePokemon());
                ActionProposal enhancedBaseline = baseProposal;
                // When a Z variant aims at a target the plain move can also hit, the plain move is
                // re-scored against that same target so both sides are compared like for like.
                if (gimmick == ShowdownMoveset.Gimmick.Z_POWER && candidate.target() != null
                        && move.move().getTargets(active) != null && move.move().getTargets(active).contains(candidate.target())) {
                    MoveActionResponse baseResponse = new MoveActionResponse(move.response().getMoveName(),
                            candidate.target().getPNX(), null);
                    enhancedBaseline = moveEvaluator.evaluate(active, new LegalActionCollector.LegalMove(move.move(), candidate.target(), baseResponse), snapshot, brain, memory);
                }
                boolean baselineKo = enhancedBaseline.contributions().stream().anyMatch(contribution -> contribution.ruleId().equals("confirmed_ko"));
                ActionProposal enhanced = moveEvaluator.evaluate(active, candidate, field, brain, memory, base);
                // Offense is the larger of the tera type credit and the utility gain over the
                // baseline, with a negative gain clamped to zero.
                double lineOffense = Math.max(offensiveTypeValue, Math.max(0, enhanced.utility() - enhancedBaseline.utility()));
                double planValue = 0;
                if (gimmick == ShowdownMoveset.Gimmick.TERASTALLIZATION) {
                    String tera = moveset.getCanTerastallize().toLowerCase(Locale.ROOT);
                    boolean teraBlast = active.getBattlePokemon().getMoveSet().getMoves().stream().anyMatch(option -> option.getName().equals("terablast"));
                    boolean buildingPlan = baseProposal.contributions().stream().anyMatch(contribution -> contribution.amount() > 0
                            && (contribution.ruleId().equals("trick_room_team_value") || contribution.ruleId().equals("setup_window")
                            || contribution.ruleId().equals("screen_team_value")));
                    // Stored tera defense counts only while more than one opponent remains and
                    // health is at least 45%.
                    double storedDefense = snapshot.opposingRemaining() > 1 && snapshot.active().healthRatio() >= 0.45
                            ? TeraPlanValue.defenseProfile(snapshot.active().types(), tera) : 0;
                    if (attacking || buildingPlan) planValue = storedDefense + TeraPlanValue.commitment(
                            teraBlast, buildingPlan, snapshot.active().healthRatio(), snapshot.opposingRemaining(), defensiveValue);
                } else if (gimmick == ShowdownMoveset.Gimmick.Z_POWER && !attacking) {
                    planValue = StatusZMoveValue.utility(active, move.move().getId(), snapshot, memory);
                } else if (gimmick == ShowdownMoveset.Gimmick.Z_POWER && attacking && baselineKo) {
                    // When the plain move already KOs, an attacking Z-move is worth only its
                    // accuracy gain: a normalized gain of 0.2 adds 24.
                    planValue = 120.0 * Math.max(0, DamageEstimator.normalizeAccuracy(base.getAccuracy())
                            - DamageEstimator.normalizeAccuracy(template.getAccuracy()));
                }
                double bonus = GimmickDecisionRules.bonus(gimmick.getId(), attacking, confirmedKo,
                        snapshot.active().healthRatio(), usableAttacks, reserveAce, lineOffense, defensiveValue, planValue);
                // A non-finite bonus from the rules drops the variant.
                if (!Double.isFinite(bonus)) continue;
                if (gimmick == ShowdownMoveset.Gimmick.DYNAMAX && snapshot.contexts().contains("battle:room:trickroom")) {
                    int turns = TeamTactics.roomTurns(active, snapshot);
                    // Under Trick Room, dynamax gains 8 when at least 3 room turns remain and
                    // loses 8 otherwise.
                    bonus += turns >= 3 ? 8 : -8;
                }
                // Any variant whose own score is negative is dropped before bonuses can lift it.
                if (enhanced.utility() < 0) continue;
                double overkill = 0;
                // When both the plain move and the Z-move KO, extra expected damage is wasted, so
                // 150 against 100 subtracts 50.
                if (gimmick == ShowdownMoveset.Gimmick.Z_POWER && baselineKo
                        && enhanced.contributions().stream().anyMatch(contribution -> contribution.ruleId().equals("confirmed_ko"))) {
                    overkill = Math.max(0, enhanced.contributions().stream().filter(contribution -> contribution.ruleId().equals("expected_damage"))
                            .mapToDouble(contribution -> contribution.amount()).sum() - enhancedBaseline.contributions().stream()
                            .filter(contribution -> contribution.ruleId().equals("expected_damage"))
                            .mapToDouble(contribution -> contribution.amount()).sum());
                }
                double weatherGain = projection == null ? 0 : projection.weatherGain();
                double utility = enhanced.utility() + bonus + weatherGain - overkill;
                // The variant must strictly exceed the plain utility plus margin plus 1, so with a
                // base of 40 and a margin of 5 it needs more than 46.
                if (utility <= baseProposal.utility() + brain.selectionMargin() + 1) continue;
                // Copies the list so the extra contributions can be appended to it.
                List<ScoreContribution> contributions = new ArrayList<>(enhanced.contributions());
                if (projection != null) {
                    // This entry carries an amount of zero and only records which form and ability
                    // were projected.
                    contributions.add(new ScoreContribution("mega_form", 0, "battle_ai.mega_form",
                            Map.of("form", projection.form().showdownId(), "ability", projection.ability())));
                    if (weatherGain != 0) contributions.add(new ScoreContribution("mega_weather", weatherGain, "battle_ai.mega_weather",
                            Map.of("current", snapshot.weather().id(), "desired", field.weather().id())));
                }
                if (overkill > 0) contributions.add(new ScoreContribution("avoid_z_overkill", -overkill,
                        "battle_ai.avoid_z_overkill", Map.of()));
                contributions.add(new ScoreContribution("battle_gimmick", bonus, "battle_ai.battle_gimmick",
                        Map.of("gimmick", gimmick.getId(), "policy", brain.gimmickPolicy(),
                                "reserveAce", Boolean.toString(reserveAce), "offenseGain", Double.toString(lineOffense),
                                "defenseGain", Double.toString(defensiveValue), "planGain", Double.toString(planValue))));
                // Prefixing the gimmick id keeps each variant's action id distinct from the plain
                // move's id; these proposals are never mandatory.
                proposals.add(new ActionProposal("gimmick:" + gimmick.getId() + ":" + enhanced.actionId(), "move",
                        candidate.response(), utility, enhanced.confidence(), false, contributions));
            }
        }
        // Returns an immutable copy of the proposals gathered across all gimmicks and variants.
        return List.copyOf(proposals);
    }
}
