/*
 * Keeps one StatStageTracker per battle and feeds it the battle's message log incrementally, with
 * a cursor so each message is replayed once. stage answers from the tracker when the tracker has
 * seen the Pokémon, and otherwise from the Pokémon's own stat-change map. capture only advances
 * the replay, and forget drops the battle's entry. Every access to the shared map is synchronized
 * on it.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.Map;
import java.util.WeakHashMap;

/** Tracks stat stages per battle by replaying its Showdown messages. */
public final class BattleStatStages {
    /**
     * Weak keys let an entry go once nothing else references the battle. WeakHashMap is not
     * thread-safe, so every access holds its lock.
     */
    private static final Map<PokemonBattle, Observed> BATTLES = new WeakHashMap<>();
    private BattleStatStages() {}

    public static int stage(BattlePokemon pokemon, Stat stat) {
        if (pokemon == null) return 0;
        PokemonBattle battle;
        // Any runtime failure while reaching the battle falls back to the Pokémon's recorded stat
        // changes, defaulting to 0.
        try {
            battle = pokemon.getActor().getBattle();
        } catch (RuntimeException unavailable) {
            return pokemon.getStatChanges().getOrDefault(stat, 0);
        }
        if (battle == null) return pokemon.getStatChanges().getOrDefault(stat, 0);
        synchronized (BATTLES) {
            var observed = observe(battle);
            var id = pokemon.getUuid().toString();
            // Tracker ids are UUID strings bound in observe. An id the tracker does not know means
            // it has no data for that Pokémon.
            return observed.tracker.knows(id)
                ? observed.tracker.stage(id, stat.getShowdownId())
                : pokemon.getStatChanges().getOrDefault(stat, 0);
        }
    }

    public static void capture(PokemonBattle battle) {
        if (battle == null) return;
        synchronized (BATTLES) {
            observe(battle);
        }
    }

    public static void forget(PokemonBattle battle) {
        synchronized (BATTLES) {
            BATTLES.remove(battle);
        }
    }

    private static Observed observe(PokemonBattle battle) {
        var log = battle.getShowdownMessages();
        var observed = BATTLES.computeIfAbsent(battle, ignored -> new Observed());
        // A cursor past the end means the log shrank or was replaced, so tracking restarts with a
        // fresh tracker from message 0.
        if (observed.cursor > log.size()) { observed = new Observed(); BATTLES.put(battle, observed); }
        // Nothing new to replay, so the slot bindings are not refreshed either.
        if (observed.cursor == log.size()) return observed;
        // Slot positions are bound to their current occupants before replay, so messages that name
        // a position resolve to a UUID.
        for (var actor : battle.getActors()) {
            for (var active : actor.getActivePokemon()) {
                var pokemon = active == null ? null : active.getBattlePokemon();
                if (pokemon != null) {
                    observed.tracker.bind(active.getPNX(), pokemon.getUuid().toString());
                }
            }
        }
        while (observed.cursor < log.size()) {
            observed.tracker.observe(log.get(observed.cursor++));
        }
        return observed;
    }

    private static final class Observed {
        final StatStageTracker tracker = new StatStageTracker();
        int cursor;
    }
}
