/*
 * Derives terrain and gravity damage modifiers for move estimates. grounded decides whether a
 * battler touches the ground, using its held item, ability, types and the battle's gravity
 * context. multiplier combines that with the terrain contexts in the snapshot. Priority moves into
 * psychic terrain can be zeroed outright, and otherwise the boosts and reductions are multiplied
 * together.
 */
package net.pelrevel.cobblenpc.ai.runtime;

import com.cobblemon.mod.common.battles.ActiveBattlePokemon;

import java.util.Set;

public final class TerrainDamageRules {
    private TerrainDamageRules() {}

    public static boolean grounded(ActiveBattlePokemon pokemon, BattleSnapshot snapshot) {
        return grounded(pokemon, snapshot, null);
    }

    /**
     * The held item comes from memory when one is given, and otherwise is read from the battle
     * pokemon.
     */
    public static boolean grounded(ActiveBattlePokemon pokemon, BattleSnapshot snapshot, BattleMemory memory) {
        if (pokemon == null || pokemon.getBattlePokemon() == null) return false;
        var effected = pokemon.getBattlePokemon().getEffectedPokemon();
        var battlePokemon = pokemon.getBattlePokemon();
        String item = memory == null ? BattleMemory.equippedItem(battlePokemon) : memory.heldItem(battlePokemon);
        // Iron Ball or gravity is checked first and forces grounding. So a Flying type holding an
        // Iron Ball, or a Levitate user under gravity, still counts as grounded.
        if (item.equals("ironball") || snapshot != null && snapshot.hasContext("battle", "gravity")) return true;
        if (item.equals("airballoon") || BattleAbilities.current(pokemon).equals("levitate")) return false;
        // Any Flying type among the current types lifts the battler, whatever the other type is.
        for (var type : effected.getTypes()) {
            if (type.getName().equalsIgnoreCase("flying")) return false;
        }
        return true;
    }

    public static boolean psychic(BattleSnapshot snapshot) {
        return snapshot != null && snapshot.hasContext("battle", "psychicterrain");
    }

    public static boolean expandingForce(ActiveBattlePokemon attacker, String moveId,
                                         BattleSnapshot snapshot, BattleMemory memory) {
        return "expandingforce".equals(moveId) && psychic(snapshot) && grounded(attacker, snapshot, memory);
    }

    public static double multiplier(ActiveBattlePokemon attacker, ActiveBattlePokemon defender, String moveId,
                                    String type, int priority, BattleSnapshot snapshot, BattleMemory memory) {
        // Without a snapshot no terrain is known, so the move stays neutral at 1.0.
        if (snapshot == null) return 1.0;
        // An opposing priority move against a grounded target returns 0 immediately, skipping
        // every later factor. The defender must be non-null once a snapshot exists.
        if (psychic(snapshot) && priority > 0 && !defender.isAllied(attacker)
                && grounded(defender, snapshot, memory)) return 0.0;

        double multiplier = 1.0;
        // Rising Voltage doubles based on the target being grounded, not the attacker.
        if (moveId.equals("risingvoltage") && snapshot.hasContext("battle", "electricterrain")
                && grounded(defender, snapshot, memory)) multiplier *= 2.0;

        // Attacker-side boosts stack. A psychic-typed Expanding Force from a grounded attacker in
        // psychic terrain gets 1.3 × 1.5 = 1.95.
        if (grounded(attacker, snapshot, memory)) {
            if (moveId.equals("mistyexplosion") && snapshot.hasContext("battle", "mistyterrain")) multiplier *= 1.5;
            if (type.equalsIgnoreCase("psychic") && psychic(snapshot)
                    || type.equalsIgnoreCase("electric") && snapshot.hasContext("battle", "electricterrain")
                    || type.equalsIgnoreCase("grass") && snapshot.hasContext("battle", "grassyterrain"))
                multiplier *= 1.3;
            if (expandingForce(attacker, moveId, snapshot, memory)) multiplier *= 1.5;
        }

        // Defender-side reductions multiply in last. Earthquake into a grounded target in grassy
        // terrain ends at 0.5.
        if (grounded(defender, snapshot, memory)) {
            if (type.equalsIgnoreCase("dragon") && snapshot.hasContext("battle", "mistyterrain")) multiplier *= 0.5;
            if (snapshot.hasContext("battle", "grassyterrain")
                    && Set.of("earthquake", "bulldoze", "magnitude").contains(moveId)) multiplier *= 0.5;
        }
        return multiplier;
    }
}
