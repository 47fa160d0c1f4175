/*
 * Builds the inspector's mechanical summary for a trainer Pokemon slot: a value range for each
 * stat, plus translated text for its nature, ability, moves and battle gimmicks. stats() makes a
 * preview Pokemon from a reduced copy of the slot, then re-reads each stat under every candidate
 * nature and IV extreme. Results are cached per slot until CobbleTrainerIndex reports a new
 * revision. The static helpers look ids up in Cobblemon's registries and fall back to inspector
 * translation keys when an id is blank or unknown.
 */
package net.pelrevel.cobblenpc.client;

import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.abilities.AbilityTemplate;
import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.api.pokemon.Natures;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.Nature;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.pelrevel.cobblenpc.CobblePokemonFactory;
import net.pelrevel.cobblenpc.CobbleTrainerData;
import net.minecraft.network.chat.Component;

/**
 * Mechanical summary data for the Pokemon inspector: stat ranges, natures, abilities, moves and gimmicks.
 */
final class PokemonInspectorData {
    /**
     * The order is fixed: Snapshot.values[i] and the ivs array built in stats() both follow
     * STATS[i].
     */
    static final Stats[] STATS = {
        Stats.HP, Stats.ATTACK, Stats.DEFENCE,
        Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED
    };

    /**
     * Inclusive stat bounds; Range(40, 45) displays "40–45", while Range(52, 52) displays "52".
     */
    record Range(int min, int max) {
        boolean exact() { return min == max; }
        String display() { return exact() ? Integer.toString(min) : min + "–" + max; }
    }

    /**
     * Holds one Range per entry of STATS, in the same order.
     */
    record Snapshot(List<Range> values) {}

    /**
     * Index revision the cached snapshots were computed under.
     */
    private int registryRevision = -1;
    /**
     * Keyed by the whole slot record, so any edited field gives a new key. Null results are stored
     * too, marking slots whose build failed.
     */
    private final Map<CobbleTrainerData.PokemonSlot, Snapshot> cache = new LinkedHashMap<>();

    Snapshot stats(CobbleTrainerData.PokemonSlot slot) {
        int revision = CobbleTrainerIndex.revision();
        // A changed trainer-index revision invalidates every snapshot before lookup.
        if (registryRevision != revision) { cache.clear(); registryRevision = revision; }
        // containsKey is used instead of a null check because a cached null is a valid "failed"
        // result.
        if (cache.containsKey(slot)) return cache.get(slot);
        Snapshot result;
        try {
            // The preview copy keeps only what stats need, with all IVs zeroed. A blank nature
            // becomes "hardy" so the preview has a concrete nature; the real nature and IVs are
            // applied in the loop below.
            CobbleTrainerData.PokemonSlot numeric = new CobbleTrainerData.PokemonSlot(
                    slot.species(), slot.form(), slot.aspects(), slot.gender(), slot.shiny(), slot.level(),
                    slot.nature().isBlank() ? "hardy" : slot.nature(), "", List.of(), slot.pokeball(), "",
                    CobbleTrainerData.IndividualValues.custom(0,0,0,0,0,0), slot.evs(), slot.battleMechanics());
            Pokemon pokemon = CobblePokemonFactory.createPreview(numeric);
            // Returning here skips the cache, so the build is tried again on the next call.
            if (pokemon == null) return null;
            Nature authored = slot.nature().isBlank() ? null : Natures.getNature(slot.nature());
            if (!slot.nature().isBlank() && authored == null) return null;
            // A blank nature means it is chosen at random, so every registered nature is tried; an
            // authored nature gives exactly one candidate.
            List<Nature> natures = authored == null ? List.copyOf(Natures.all()) : List.of(authored);
            int[] ivs = {slot.ivs().hp(), slot.ivs().attack(), slot.ivs().defence(),
                    slot.ivs().specialAttack(), slot.ivs().specialDefence(), slot.ivs().speed()};
            ArrayList<Range> values = new ArrayList<>();
            for (int i = 0; i < STATS.length; i++) {
                int min = Integer.MAX_VALUE; int max = Integer.MIN_VALUE;
                for (Nature nature : natures) {
                    // The one preview is mutated in place: nature and IV are set right before each
                    // getStat read.
                    pokemon.setNature(nature);
                    // Without custom IVs the range runs from IV 0 to IV 31. With custom IVs both
                    // reads use the authored IV, so only the nature set can widen the range; a
                    // single authored nature gives an exact value.
                    pokemon.setIV(STATS[i], slot.ivs().custom() ? ivs[i] : 0);
                    min = Math.min(min, pokemon.getStat(STATS[i]));
                    pokemon.setIV(STATS[i], slot.ivs().custom() ? ivs[i] : 31);
                    max = Math.max(max, pokemon.getStat(STATS[i]));
                }
                values.add(new Range(min, max));
            }
            result = new Snapshot(List.copyOf(values));
        } catch (RuntimeException | LinkageError failure) { result = null; }
        // At 12 entries the whole cache is dropped rather than evicting one entry, which keeps its
        // size bounded.
        if (cache.size() >= 12) cache.clear();
        cache.put(slot, result); return result;
    }

    /**
     * A blank id means the nature is random. An unregistered id is shown as a literal label from
     * CobbleTrainerIndex.
     */
    static Component natureName(String id) {
        if (id.isBlank()) return tr("random_nature");
        Nature nature = Natures.getNature(id);
        return nature == null ? Component.literal(CobbleTrainerIndex.label(id)) : Component.translatable(nature.getDisplayName());
    }

    static Component natureEffect(String id) {
        Nature nature = id.isBlank() ? null : Natures.getNature(id);
        if (nature == null) return tr("random_nature_help");
        // A nature with a missing stat, or one that raises and lowers the same stat, is reported
        // as neutral.
        if (nature.getIncreasedStat() == null || nature.getDecreasedStat() == null || nature.getIncreasedStat().equals(nature.getDecreasedStat()))
            return tr("neutral_nature");
        return tr("nature_effect", nature.getIncreasedStat().getDisplayName(), nature.getDecreasedStat().getDisplayName());
    }

    /**
     * A blank id means the ability is picked automatically; unknown ids fall back to a literal
     * label.
     */
    static Component abilityName(String id) {
        if (id.isBlank()) return tr("auto_ability");
        AbilityTemplate ability = Abilities.get(id);
        return ability == null ? Component.literal(CobbleTrainerIndex.label(id)) : Component.translatable(ability.getDisplayName());
    }

    static Component abilityEffect(String id) {
        AbilityTemplate ability = id.isBlank() ? null : Abilities.get(id);
        return ability == null ? tr("auto_ability_help") : Component.translatable(ability.getDescription());
    }

    /**
     * Unknown ids, including blank ones, show the empty-move text. Power of 0 or less and negative
     * accuracy show "—"; an accuracy of 100.0 shows "100%".
     */
    static Component moveInfo(String id) {
        MoveTemplate move = Moves.getByName(id);
        if (move == null) return tr("empty_move");
        return tr("move_info", move.getElementalType().getDisplayName(), move.getDamageCategory().getDisplayName(),
                move.getPower() <= 0 ? "—" : number(move.getPower()), move.getAccuracy() < 0 ? "—" : number(move.getAccuracy()) + "%");
    }

    static Component moveDescription(String id) {
        MoveTemplate move = Moves.getByName(id);
        return move == null ? tr("empty_move") : move.getDescription();
    }

    /**
     * Short one-line badge listing only the gimmicks that are set, joined with " · ". With no tera
     * type, a dynamax level of 0, no gigantamax and nothing disabled, it shows the default text.
     */
    static Component gimmickBadge(CobbleTrainerData.PokemonSlot slot) {
        CobbleTrainerData.PokemonBattleMechanics m = slot.battleMechanics();
        ArrayList<String> parts = new ArrayList<>();
        if (!m.teraType().isBlank()) parts.add(Component.translatable("screen.cobble_npc.random_party.type." + m.teraType()).getString());
        if (m.dynamaxLevel() > 0) parts.add(tr("dynamax_badge", m.dynamaxLevel()).getString());
        if (m.gigantamaxFactor()) parts.add(tr("gigantamax_badge").getString());
        if (!m.disabledGimmicks().isEmpty()) parts.add(tr("disabled_badge", m.disabledGimmicks().size()).getString());
        return parts.isEmpty() ? tr("default_gimmicks") : Component.literal(String.join(" · ", parts));
    }

    /**
     * Full summary that always includes all four values; a blank tera type reads as random.
     */
    static Component gimmicks(CobbleTrainerData.PokemonSlot slot) {
        CobbleTrainerData.PokemonBattleMechanics mechanics = slot.battleMechanics();
        Component tera = mechanics.teraType().isBlank()
                ? tr("random_tera")
                : Component.translatable("screen.cobble_npc.random_party.type." + mechanics.teraType());
        return tr("gimmick_summary", tera, mechanics.dynamaxLevel(),
                tr(mechanics.gigantamaxFactor() ? "yes" : "no"), mechanics.disabledGimmicks().size());
    }

    /**
     * Whole values drop the fraction: 90.0 gives "90", while 62.5 stays "62.5".
     */
    static String number(double n) { return n == (long) n ? Long.toString((long) n) : Double.toString(n); }
    /**
     * Prefixes every key with the inspector's translation namespace.
     */
    static Component tr(String key, Object... args) { return Component.translatable("screen.cobble_npc.inspector." + key, args); }
}
