/*
 * Static helpers that answer move-level questions for the battle AI: whether a move makes contact,
 * is a one-hit KO or deals damage, what its power and hit chance are in the current matchup,
 * whether an ability-ignoring effect applies, and whether a move's preconditions are met. Contact
 * ids come from a bundled text resource that is read lazily through a nested holder class. The
 * situational checks read the current ability from BattleAbilities, types from TeamTactics, and
 * stockpile layers, volatiles and moves used since entry from BattleMemory.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.pokemon.status.PersistentStatusContainer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.pelrevel.cobblenpc.ai.score.DamageEstimator;
import net.pelrevel.cobblenpc.ai.score.TeamTactics;
import net.pelrevel.cobblenpc.ai.semantics.MoveSemanticRegistry;

public final class MoveMechanics {
    /**
     * Ids are in normalized form, which is why ohko normalizes its argument before the lookup.
     */
    private static final Set<String> OHKO = Set.of("fissure", "guillotine", "horndrill", "sheercold");

    private MoveMechanics() {
    }

    /**
     * The lookup is exact, with no normalization, so callers must pass ids spelled as they appear
     * in the resource file.
     */
    public static boolean makesContact(String move) { return ContactMoves.IDS.contains(move); }

    /**
     * The JVM initializes this holder only when IDS is first accessed, so the resource is read
     * once, on the first makesContact call.
     */
    private static final class ContactMoves {
        private static final Set<String> IDS = load();

        private static Set<String> load() {
            try (InputStream stream = MoveMechanics.class.getResourceAsStream("/data/cobble_npc/contact_moves.txt")) {
                // When the resource is absent, the set is empty and every move reports no contact
                // instead of throwing.
                if (stream == null) return Set.of();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream,
                        StandardCharsets.UTF_8))) {
                    // Blank lines and lines starting with # are dropped, and the remaining lines
                    // are kept untrimmed. BufferedReader.lines reports read errors as
                    // UncheckedIOException, which is why the catch below also names that type.
                    return reader.lines().filter(line -> !line.isBlank() && !line.startsWith("#"))
                            .collect(Collectors.toUnmodifiableSet());
                }
            } catch (IOException | UncheckedIOException unavailable) {
                // A read failure degrades the same way as a missing file: the contact set is
                // empty.
                return Set.of();
            }
        }
    }

    public static boolean ohko(String id) { return OHKO.contains(MoveSemanticRegistry.normalize(id)); }

    public static boolean damaging(GimmickMovePower.Profile move) {
        // OHKO moves and spitup count as damaging even without positive listed power, because
        // their damage comes from other rules; for example, power gives spitup its power from
        // stockpile layers.
        return move != null && !move.getDamageCategory().getName().equalsIgnoreCase("status") && (move.getPower() > 0.0 || ohko(move.getName()) || move.getName().equals("spitup"));
    }

    /**
     * Returns the Showdown short status name, or an empty string when any link in the chain is
     * null or the Pokémon has no status.
     */
    public static String status(ActiveBattlePokemon pokemon) {
        if (pokemon == null || pokemon.getBattlePokemon() == null || pokemon.getBattlePokemon().getEffectedPokemon() == null) return "";
        PersistentStatusContainer value = pokemon.getBattlePokemon().getEffectedPokemon().getStatus();
        return value == null ? "" : value.getStatus().getShowdownName();
    }

    /**
     * Examples: Hex with 65 power against a statused target gives 130, Facade with 70 power by a
     * burned user gives 140, and Spit Up with 2 stockpile layers gives 200.
     */
    public static double power(ActiveBattlePokemon source, ActiveBattlePokemon target, GimmickMovePower.Profile move, BattleMemory memory) {
        return switch (MoveSemanticRegistry.normalize(move.getName())) {
            // A Comatose target counts as statused, so it also doubles Hex.
            case "hex" -> move.getPower() * (status(target).isEmpty() && !BattleAbilities.current(target).equals("comatose") ? 1 : 2);
            case "facade" -> move.getPower() * (Set.of("brn", "par", "psn", "tox").contains(status(source)) ? 2 : 1);
            case "spitup" -> memory.stockpileLayers(source.getPNX()) * 100.0;
            default -> move.getPower();
        };
    }

    /**
     * Uses the source's current ability and clear weather, so none of the weather branches below
     * can apply.
     */
    public static double accuracy(ActiveBattlePokemon source, ActiveBattlePokemon target, GimmickMovePower.Profile move) {
        return accuracy(source, target, move, BattleAbilities.current(source), BattleWeather.CLEAR);
    }

    /**
     * The rules are checked in order, and the first match wins: No Guard on either side, then
     * weather for Thunder and Hurricane, then Blizzard in snow or hail, then normal accuracy, and
     * last the OHKO level formula.
     */
    public static double accuracy(ActiveBattlePokemon source, ActiveBattlePokemon target, GimmickMovePower.Profile move, String sourceAbility, BattleWeather weather) {
        if (sourceAbility.equals("noguard") || BattleAbilities.current(target).equals("noguard")) return 1;
        if ((move.getName().equals("thunder") || move.getName().equals("hurricane"))) {
            if (weather.rainy()) return 1;
            // Other weather falls through to the normal accuracy path.
            if (weather.sunny()) return 0.5;
        }
        if (move.getName().equals("blizzard")
                && (weather == BattleWeather.SNOW || weather == BattleWeather.HAIL)) {
            return 1;
        }
        if (!ohko(move.getName())) return DamageEstimator.normalizeAccuracy(move.getAccuracy());
        // The base chance is 30, or 20 when Sheer Cold is used by a Pokémon that is not Ice type.
        int base = move.getName().equals("sheercold") && !TeamTactics.types(source.getBattlePokemon()
                .getEffectedPokemon()).contains("ice") ? 20 : 30;
        // The chance is (base + user level − target level) / 100, clamped to 0..1. For example, 30
        // + 55 − 50 gives 0.35, and a non-Ice Sheer Cold at level 50 against level 60 gives 20 −
        // 10, which is 0.10.
        return Math.max(0, Math.min(1, (base + source.getBattlePokemon().getEffectedPokemon().getLevel() - target.getBattlePokemon().getEffectedPokemon().getLevel()) / 100.0));
    }

    public static boolean abilityBypass(ActiveBattlePokemon source, String move) {
        return abilityBypass(BattleAbilities.current(source), move);
    }

    /**
     * True when the ability ignores the target's ability, or when the move itself is one of three
     * moves that do so.
     */
    public static boolean abilityBypass(String ability, String move) {
        return Set.of("moldbreaker", "teravolt", "turboblaze").contains(ability) || Set.of("sunsteelstrike", "moongeistbeam", "photongeyser").contains(move);
    }

    /**
     * Equal levels are allowed. The move is blocked when the user is lower level, the target has
     * the dynamax volatile, the target has Sturdy that is not bypassed, or Sheer Cold targets an
     * Ice type.
     */
    public static boolean ohkoAllowed(ActiveBattlePokemon source, ActiveBattlePokemon target, String move, BattleMemory memory) {
        if (source.getBattlePokemon().getEffectedPokemon().getLevel() < target.getBattlePokemon().getEffectedPokemon().getLevel() || memory.hasVolatile(target.getPNX(), "dynamax")) return false;
        return !(BattleAbilities.current(target).equals("sturdy") && !abilityBypass(source, move))
                && !(move.equals("sheercold") && TeamTactics.types(target.getBattlePokemon()
                .getEffectedPokemon()).contains("ice"));
    }

    /**
     * Returns a reason code, or an empty string when the move may be used.
     */
    public static String prerequisite(ActiveBattlePokemon active, String move, BattleMemory memory) {
        int layers = memory.stockpileLayers(active.getPNX());
        if ((move.equals("spitup") || move.equals("swallow")) && layers == 0) return "requires_stockpile";
        // Stockpile caps at 3 layers.
        if (move.equals("stockpile") && layers >= 3) return "stockpile_full";
        if (move.equals("lastresort")) {
            List<Move> moves = active.getBattlePokemon().getMoveSet().getMoves();
            // Last Resort needs at least two moves, and every other move must have been used since
            // entry. With lastresort, tackle and growl, an unused growl makes it not ready.
            if (moves.size() < 2 || moves.stream().filter(value -> !value.getName().equals("lastresort"))
                    .anyMatch(value -> !memory.usedSinceEntry(active.getPNX(), value.getName()))) return "last_resort_not_ready";
        }
        return "";
    }
}
