/*
 * Immutable view of one battle moment for the AI: the active and opposing Pokémon, party health,
 * remaining counts and a set of context tags. Weather lives among those tags as battle:weather:
 * followed by an id; weather reads the tag, withWeather rewrites it, and no tag means clear.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public record BattleSnapshot(UUID battleId, int turn, String phase, PokemonState active, PokemonState opponent,
                             double alliedPartyHealth, double opposingPartyHealth, int alliedRemaining,
                             int opposingRemaining, Set<String> contexts) {
    /**
     * A null context set becomes empty; otherwise it is copied into an unmodifiable set.
     */
    public BattleSnapshot { contexts = contexts == null ? Set.of() : Set.copyOf(contexts); }

    /**
     * idPart is lowercased and stripped to letters and digits, then looked for anywhere after the
     * first colon, so prefix battle with idPart Rain matches battle:weather:rain.
     */
    public boolean hasContext(String prefix, String idPart) {
        String expected = idPart == null ? "" : idPart.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return contexts.stream().anyMatch(value -> value.startsWith(prefix + ":") && value.substring(value.indexOf(':') + 1).contains(expected));
    }

    public BattleWeather weather() {
        return contexts.stream().filter(value -> value.startsWith("battle:weather:"))
                .map(value -> BattleWeather.parse(value.substring("battle:weather:".length()))).findFirst().orElse(BattleWeather.CLEAR);
    }

    /**
     * UNKNOWN leaves the snapshot as is, and the same instance is returned when the tags would not
     * change.
     */
    public BattleSnapshot withWeather(BattleWeather weather) {
        if (weather == BattleWeather.UNKNOWN) return this;
        Set<String> updated = new HashSet<>(contexts);
        updated.removeIf(value -> value.startsWith("battle:weather:"));
        if (weather != BattleWeather.CLEAR) updated.add("battle:weather:" + weather.id());
        if (updated.equals(contexts)) return this;
        return new BattleSnapshot(battleId, turn, phase, active, opponent, alliedPartyHealth, opposingPartyHealth,
                alliedRemaining, opposingRemaining, updated);
    }
    public record PokemonState(UUID uuid, int level, int health, int maxHealth, int speed, List<String> types, int partyIndex) {
        public PokemonState { types = types == null ? List.of() : types.stream().map(type -> type.toLowerCase(Locale.ROOT)).toList(); }
        /**
         * Clamped to the range 0 to 1; a max health of zero or less gives 0.
         */
        public double healthRatio() { return maxHealth <= 0 ? 0 : Math.max(0, Math.min(1, (double) health / maxHealth)); }
    }
}
