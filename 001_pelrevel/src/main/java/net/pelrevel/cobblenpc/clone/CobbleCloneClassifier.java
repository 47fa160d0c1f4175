/*
 * Builds a Classification for an NPC that has battles enabled. classify reads the NPC's trainer
 * data and picks a pokemon clone or a trainer clone from the battle type. It then fills the
 * subject, party size and level for that kind, and the record's constructor strips and clamps the
 * values.
 */
package net.pelrevel.cobblenpc.clone;

import java.util.Locale;

import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.minecraft.world.entity.LivingEntity;

public final class CobbleCloneClassifier {

    private CobbleCloneClassifier() {
    }

    public static Classification classify(LivingEntity npc) {
        if (npc == null) {
            throw new IllegalArgumentException("clone.error.not_customnpc");
        }
        CobbleTrainerData data = CobbleTrainerData.fromNpc(npc);
        if (!data.enabled()) {
            throw new IllegalArgumentException("clone.error.not_battle_npc");
        }
        // Only a battle type of exactly "pokemon" gives a pokemon clone; any other value,
        // including empty, gives a trainer.
        CobbleCloneKind kind = "pokemon".equals(data.battleType())
                ? CobbleCloneKind.POKEMON : CobbleCloneKind.TRAINER;
        String displayName = npc.getDisplayName().getString().strip();
        // If the entity's shown name is blank after stripping, the name from the trainer data is
        // used instead.
        if (displayName.isBlank()) {
            displayName = data.name();
        }
        if (kind == CobbleCloneKind.POKEMON) {
            String species = data.pokemon().species().toLowerCase(Locale.ROOT);
            return new Classification(kind, displayName, species, 1, data.pokemon().level());
        }
        // Party size is the largest party across all rounds, so rounds of 3 and 5 give 5; with no
        // rounds it falls back to the base party's size.
        int partySize = data.rounds().stream()
                .mapToInt(round -> round.party().size())
                .max()
                .orElse(data.party().size());
        return new Classification(kind, displayName, data.name(), partySize, 0);
    }

    public record Classification(CobbleCloneKind kind, String displayName, String subject,
                                 int partySize, int level) {
        public Classification {
            if (kind == null) {
                throw new IllegalArgumentException("Clone kind is required");
            }
            displayName = displayName == null ? "" : displayName.strip();
            subject = subject == null ? "" : subject.strip();
            // Clamps to 0..6, so 8 becomes 6 and -1 becomes 0; the level below is clamped to
            // 0..100 the same way.
            partySize = Math.max(0, Math.min(6, partySize));
            level = Math.max(0, Math.min(100, level));
        }
    }
}
