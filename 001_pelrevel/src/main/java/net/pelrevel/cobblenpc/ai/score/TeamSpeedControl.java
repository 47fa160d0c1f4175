/*
 * Scores Tailwind for the acting Pokémon's side from the snapshot's context strings and the live
 * battle side. A private speed helper gives each active foe and each living party member an
 * effective speed from stat stage, Choice Scarf and paralysis. The method counts members whose
 * doubled speed would pass a foe they do not already outspeed, and splits them into those on the
 * field and those on the bench. Those counts become a capped utility, paired with a flag saying
 * whether anyone gains.
 */
package net.pelrevel.cobblenpc.ai.score;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.battles.ActiveBattlePokemon;
import com.cobblemon.mod.common.battles.BattleSide;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.pelrevel.cobblenpc.ai.runtime.BattleSnapshot;
import net.pelrevel.cobblenpc.ai.runtime.BattleStatStages;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/**
 * Prices speed-amplification effects by how many of the side's living
 * Pokémon, active or benched, would newly outspeed an active opponent.
 */
public final class TeamSpeedControl {
    private TeamSpeedControl() {}

    /**
     * utility is the score; beneficial is true only when at least one living member, active or
     * benched, gains a turn-order win.
     */
    public record Opportunity(double utility, boolean beneficial) {}

    public static Opportunity tailwind(ActiveBattlePokemon active, BattleSnapshot snapshot) {
        // Under Trick Room slower Pokémon move first, so doubling speed gets a fixed -80. This
        // check runs before the null guard, so it applies even without an active Pokémon.
        if (snapshot.contexts().contains("battle:room:trickroom")) {
            return new Opportunity(-80, false);
        }
        if (active == null || active.getActor() == null) {
            return new Opportunity(0, false);
        }

        BattleSide side = active.getActor().getSide();
        // An opposing Tailwind already doubles the foes' speed, so every foe value is doubled
        // before comparison; a foe at 100 counts as 200.
        double foeMultiplier = snapshot.contexts().contains("opposing:tailwind:tailwind") ? 2.0 : 1.0;
        double[] opponents = side.getOppositeSide().getActivePokemon().stream()
                .filter(p -> p != null && p.isAlive() && !p.isGone() && p.getBattlePokemon() != null)
                .mapToDouble(p -> speed(p.getBattlePokemon()) * foeMultiplier)
                .toArray();
        if (opponents.length == 0) {
            return new Opportunity(0, false);
        }

        // Holds the UUIDs of this side's live active Pokémon so that a gain can be credited to the
        // field or to the bench.
        Set<UUID> field = new HashSet<>();
        for (ActiveBattlePokemon p : side.getActivePokemon()) {
            if (p != null && p.isAlive() && !p.isGone() && p.getBattlePokemon() != null) {
                field.add(p.getBattlePokemon().getUuid());
            }
        }

        int activeGains = 0;
        int bench = 0;
        for (BattleActor actor : side.getActors()) {
            for (BattlePokemon p : actor.getPokemonList()) {
                if (p.getGone() || p.getHealth() <= 0) continue;
                double own = speed(p);
                // Doubled speed overtakes a foe that is currently at least as fast.
                boolean gained = false;
                for (double foe : opponents) {
                    // Ties count because of <=. Own 80 against foe 120: 80 <= 120 and 160 > 120,
                    // so it gains. Own 50 against foe 120: 100 is not above 120, so it does not.
                    if (own <= foe && own * 2.0 > foe) {
                        gained = true;
                        break;
                    }
                }
                if (!gained) continue;
                if (field.contains(p.getUuid())) {
                    activeGains++;
                } else {
                    bench++;
                }
            }
        }

        boolean beneficial = activeGains > 0 || bench > 0;
        // No gain scores -40. Otherwise, with one active gainer and three on the bench: 12 + 22 +
        // 8*2 = 50. The caps keep the maximum at 12 + 44 + 16 = 72.
        double utility = !beneficial ? -40
                : 12 + 22 * Math.min(2, activeGains) + 8 * Math.min(2, bench);
        return new Opportunity(utility, beneficial);
    }

    private static double speed(BattlePokemon pokemon) {
        Pokemon entity = pokemon.getEffectedPokemon();
        // The stage is clamped to [-6, 6]. At or above zero the multiplier is (2+s)/2, below it is
        // 2/(2-s); +2 gives 2.0 and -1 gives about 0.667.
        int stage = Math.max(-6, Math.min(6, BattleStatStages.stage(pokemon, Stats.SPEED)));
        double multiplier = stage >= 0 ? (2 + stage) / 2.0 : 2.0 / (2 - stage);
        ItemStack item = entity.heldItem();
        if (!item.isEmpty() && BuiltInRegistries.ITEM.getKey(item.getItem()).getPath()
                .equals("choice_scarf")) {
            multiplier *= 1.5;
        }
        if (entity.getStatus() != null && entity.getStatus().getStatus().getShowdownName().equals("par")) {
            multiplier *= 0.5;
        }
        // The floor of 1 keeps every speed positive, even for a zero or tiny stat.
        return Math.max(1, entity.getStat(Stats.SPEED) * multiplier);
    }
}
