/*
 * Scores the extra effect a status move gains as a Z-move, using a JSON table parsed once when the
 * class initializes. An entry holds either a boost map of stat to stages, whose values are summed
 * through stageValue, or an effect name that selects its own formula. The result is clamped to
 * 0..140. A missing or unreadable resource throws during class initialization, so the first use of
 * the class fails.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.pelrevel.cobblenpc.ai.score.TeamTactics;
import net.pelrevel.cobblenpc.ai.semantics.MoveSemanticRegistry;

public final class StatusZMoveValue {
    private static final JsonObject EFFECTS = load();

    private StatusZMoveValue() {
    }

    /**
     * Moves absent from the table score 0. When an entry has both keys, boost takes precedence.
     */
    public static double utility(ActiveBattlePokemon active, String move, BattleSnapshot snapshot, BattleMemory memory) {
        String id = MoveSemanticRegistry.normalize(move);
        if (!EFFECTS.has(id)) return 0;
        JsonObject entry = EFFECTS.getAsJsonObject(id);
        double value = 0.0;
        if (entry.has("boost")) {
            for (Map.Entry<String, JsonElement> boost : entry.getAsJsonObject("boost").entrySet()) {
                value += stageValue(active, boost.getKey(), boost.getValue().getAsInt(), snapshot);
            }
        } else if (entry.has("effect")) {
            value = switch (entry.get("effect").getAsString()) {
                // Values missing health: at 40% health this gives 0.6 × 140 = 84.
                case "heal" -> (1 - snapshot.active().healthRatio()) * 140.0;
                // Worth 36 only when neither crit volatile is already set and the user has at
                // least one move with positive power.
                case "crit2" -> !memory.hasVolatile(active.getPNX(), "focusenergy")
                        && !memory.hasVolatile(active.getPNX(), "dragoncheer")
                        && active.getBattlePokemon().getMoveSet().getMoves().stream().anyMatch(m -> m.getPower() > 0) ? 36.0 : 0.0;
                // A Ghost-type user is scored like a heal. Any other user is scored as +1 Attack.
                case "curse" -> TeamTactics.defendingTypes(active.getBattlePokemon(), memory).contains("ghost")
                        ? (1 - snapshot.active().healthRatio()) * 140.0 : stageValue(active, "atk", 1, snapshot);
                case "clearnegativeboost" -> {
                    double gain = 0.0;
                    for (Stats stat : Stats.values()) {
                        int stage = BattleStatStages.stage(active.getBattlePokemon(), stat);
                        // Each lowered stat is valued as raising it back to 0; for example, def at
                        // −2 is scored as stageValue for def with an amount of 2.
                        if (stage < 0) gain += stageValue(active, stat.getShowdownId(), -stage, snapshot);
                    }
                    yield gain;
                }
                default -> 0.0;
            };
        }
        // The clamp also turns a net negative sum, such as a Speed boost under Trick Room, into 0.
        return Math.max(0, Math.min(140.0, value));
    }

    /**
     * Maps a Showdown stat id to Stats; an unknown id is worth 0.
     */
    private static double stageValue(ActiveBattlePokemon active, String id, int amount, BattleSnapshot snapshot) {
        Stats stat = switch (id) {
            case "atk" -> Stats.ATTACK;
            case "def" -> Stats.DEFENCE;
            case "spa" -> Stats.SPECIAL_ATTACK;
            case "spd" -> Stats.SPECIAL_DEFENCE;
            case "spe" -> Stats.SPEED;
            case "accuracy" -> Stats.ACCURACY;
            case "evasion" -> Stats.EVASION;
            default -> null;
        };
        if (stat == null) return 0;
        // Attack and Special Attack are worth something only when the user has a positive-power
        // move of the matching category.
        boolean physical = active.getBattlePokemon().getMoveSet().getMoves().stream().anyMatch(m -> m.getPower() > 0 && m.getDamageCategory().getName().equalsIgnoreCase("physical"));
        boolean special = active.getBattlePokemon().getMoveSet().getMoves().stream().anyMatch(m -> m.getPower() > 0 && m.getDamageCategory().getName().equalsIgnoreCase("special"));
        double weight = switch (stat) {
            case ATTACK -> physical ? 26.0 : 0;
            case SPECIAL_ATTACK -> special ? 26.0 : 0;
            // Under Trick Room, raising Speed is scored as a loss.
            case SPEED -> snapshot.contexts().contains("battle:room:trickroom") ? -12.0 : 16.0;
            case ACCURACY -> 8.0;
            case EVASION -> 12.0;
            default -> 12.0;
        };
        int current = BattleStatStages.stage(active.getBattlePokemon(), stat);
        // Gains are capped at +6 and discounted by positive stages already held. For example,
        // weight 26 at +2 with amount 2 gives 2 × 26 / 2 = 26, at +5 it gives 1 × 26 / 3.5 ≈ 7.4,
        // and at −1 with amount 1 it gives the full 26.
        return (Math.min(6, current + amount) - current) * weight / (1.0 + Math.max(0, current) * 0.5);
    }

    private static JsonObject load() {
        try (InputStream stream = StatusZMoveValue.class.getResourceAsStream("/data/cobble_npc/gimmick_status_moves.json")) {
            // Failing here, during class initialization, makes the class unusable for the rest of
            // the run.
            if (stream == null) throw new IllegalStateException("Missing status Z move effects");
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }
}
