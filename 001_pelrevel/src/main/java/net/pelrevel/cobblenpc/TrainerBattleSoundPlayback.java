/*
 * Plays a battle's configured sound at most once per remaining-Pokémon count and hands the audio
 * work to an Output. A bitmask of played counts belongs to one battle id and resets when another
 * id arrives or that battle finishes.
 */
package net.pelrevel.cobblenpc;

import java.util.UUID;

public final class TrainerBattleSoundPlayback {
    private UUID battleId;
    private int playedCounts;

    public UUID battleId() { return battleId; }

    public void play(UUID id, TrainerBattleSoundConfig.Rule rule, Output output) {
        if (id == null || !rule.playable() || !output.available(rule)) return;
        // A new battle id clears the old battle's output and bits first.
        if (!id.equals(battleId)) {
            clear(output);
            battleId = id;
        }
        // Count 3 maps to bit 1 << 3 = 8.
        int bit = 1 << rule.remainingPokemon();
        if ((playedCounts & bit) != 0) return;
        if (rule.stopBeforePlay()) output.stopBattleAudio();
        // Only mark the count as played once the output reports success, so a failed play can retry.
        if (output.play(rule)) playedCounts |= bit;
    }

    public void finish(UUID id, Output output) {
        if (id != null && id.equals(battleId)) clear(output);
    }

    public void clear(Output output) {
        // Output is cleared only when a battle was tracked.
        if (battleId != null) output.clear();
        battleId = null;
        playedCounts = 0;
    }

    public interface Output {
        boolean available(TrainerBattleSoundConfig.Rule rule);
        void stopBattleAudio();
        boolean play(TrainerBattleSoundConfig.Rule rule);
        void clear();
    }
}
