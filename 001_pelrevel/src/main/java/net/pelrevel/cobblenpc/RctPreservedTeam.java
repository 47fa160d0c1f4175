/*
 * Rebuilds an RCT trainer JSON document from a round's current party while keeping the original
 * per-Pokemon JSON wherever it can. It parses the profile document into slots and matches each
 * current slot to an original entry with origins. It deep-copies that entry's JSON and overwrites
 * only the fields whose slot values differ. A slot with no match starts from an empty object and
 * gets every field written. The rebuilt array replaces "team" on the profile's document.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.pelrevel.cobblenpc.ai.model.RctBattleProfile;

final class RctPreservedTeam {
    static JsonObject document(CobbleTrainerRound round) {
        RctBattleProfile profile = round.trainerBrain().rctProfile();
        JsonObject root = profile.document();
        // Original slot indexes are reused as indexes into the JSON "team" array, so the
        // conversion must keep one slot per entry in the same order.
        List<CobbleTrainerData.PokemonSlot> original = RctTrainerSnapshot.convert(root, profile.sourceId(), RctTrainerSnapshot.Engine.DRM).party();
        JsonArray source = root.getAsJsonArray("team");
        int[] origins = origins(round.party(), original);
        JsonArray team = new JsonArray();
        for (int i = 0; i < round.party().size(); i++) {
            CobbleTrainerData.PokemonSlot slot = round.party().get(i);
            int origin = origins[i];
            CobbleTrainerData.PokemonSlot before = origin < 0 ? null : original.get(origin);
            // Deep copying keeps unchanged keys, including ones PokemonSlot does not model,
            // without touching the source entry.
            JsonObject p = origin < 0 ? new JsonObject() : source.get(origin).getAsJsonObject().deepCopy();
            if (before == null || !slot.species().equals(before.species())) p.addProperty("species", slot.species());
            if (before == null || slot.level() != before.level()) p.addProperty("level", slot.level());
            if (before == null || !slot.gender().equals(before.gender())) {
                // "random" removes the key; any other gender is uppercased, so "female" is written
                // as "FEMALE".
                if ("random".equals(slot.gender())) p.remove("gender");
                else p.addProperty("gender", slot.gender().toUpperCase(Locale.ROOT));
            }
            if (before == null || slot.shiny() != before.shiny()) p.addProperty("shiny", slot.shiny());
            if (before == null || !slot.nature().equals(before.nature())) optional(p, "nature", slot.nature());
            if (before == null || !slot.ability().equals(before.ability())) optional(p, "ability", slot.ability());
            if (before == null || !slot.moves().equals(before.moves())) {
                JsonArray moves = new JsonArray();
                slot.moves().forEach(moves::add);
                p.add("moveset", moves);
            }
            if (before == null || !slot.form().equals(before.form()) || !slot.aspects().equals(before.aspects())) {
                JsonArray aspects = new JsonArray();
                // Aspects are rebuilt from the comma-separated text with the form appended, so
                // aspects "a, b" and form "c" give ["a","b","c"].
                for (String aspect : slot.aspects().split(",")) if (!aspect.isBlank()) aspects.add(aspect.trim());
                if (!slot.form().isBlank()) aspects.add(slot.form());
                p.add("aspects", aspects);
            }
            if (before == null || !slot.heldItem().equals(before.heldItem())) optional(p, "heldItem", slot.heldItem());
            if (before == null || !slot.ivs().equals(before.ivs())) {
                CobbleTrainerData.IndividualValues v = slot.ivs();
                // Non-custom IVs remove the key rather than writing values; EVs below follow the
                // same rule.
                if (v.custom()) p.add("ivs", stats(v.hp(), v.attack(), v.defence(), v.specialAttack(), v.specialDefence(), v.speed()));
                else p.remove("ivs");
            }
            if (before == null || !slot.evs().equals(before.evs())) {
                CobbleTrainerData.EffortValues v = slot.evs();
                if (v.custom()) p.add("evs", stats(v.hp(), v.attack(), v.defence(), v.specialAttack(), v.specialDefence(), v.speed()));
                else p.remove("evs");
            }
            team.add(p);
        }
        root.add("team", team);
        return root;
    }

    // Maps each current slot to the index of the original team entry it came from, or -1 if none.
    private static int[] origins(List<CobbleTrainerData.PokemonSlot> current, List<CobbleTrainerData.PokemonSlot> original) {
        // Three passes: exact slot equality, trying the same index before the others; then the
        // best-scoring unused original of the same species; then any still-unused original at the
        // same index. Each original is used at most once.
        int[] result = new int[current.size()];
        Arrays.fill(result, -1);
        boolean[] used = new boolean[original.size()];
        for (int i = 0; i < current.size(); i++) {
            if (i < original.size() && !used[i] && current.get(i).equals(original.get(i))) { result[i] = i; used[i] = true; continue; }
            for (int j = 0; j < original.size(); j++) if (!used[j] && current.get(i).equals(original.get(j))) { result[i] = j; used[j] = true; break; }
        }
        for (int i = 0; i < current.size(); i++) {
            if (result[i] >= 0) continue;
            int best = -1; int score = -1;
            for (int j = 0; j < original.size(); j++) if (!used[j] && current.get(i).species().equals(original.get(j).species())) {
                CobbleTrainerData.PokemonSlot a = current.get(i), b = original.get(j);
                // Each equal field adds 2 and the same position adds only 1, so position just
                // breaks ties. Example: current Pikachu level 20 at index 0 against unused Pikachu
                // level 10 at 0 and level 20 at 1 picks index 1 (2 beats 1).
                int next = (i == j ? 1 : 0) + same(a.form(), b.form()) + same(a.aspects(), b.aspects()) + same(a.gender(), b.gender()) + same(a.level(), b.level()) + same(a.shiny(), b.shiny()) + same(a.nature(), b.nature()) + same(a.ability(), b.ability()) + same(a.moves(), b.moves()) + same(a.heldItem(), b.heldItem()) + same(a.ivs(), b.ivs()) + same(a.evs(), b.evs());
                if (next > score) { best = j; score = next; }
            }
            if (best >= 0) { result[i] = best; used[best] = true; }
        }
        // This fallback can pair slots of different species; the copied JSON then keeps every
        // field equal to the old slot, and only the differing ones are rewritten.
        for (int i = 0; i < current.size(); i++) if (result[i] < 0 && i < original.size() && !used[i]) { result[i] = i; used[i] = true; }
        return result;
    }
    private static int same(Object a, Object b) { return Objects.equals(a, b) ? 2 : 0; }
    /**
     * A blank value deletes the key instead of writing an empty string.
     */
    private static void optional(JsonObject root, String key, String value) { if (value.isBlank()) root.remove(key); else root.addProperty(key, value); }
    /**
     * Writes the six stats under the short keys hp, atk, def, spa, spd and spe.
     */
    private static JsonObject stats(int hp, int atk, int def, int spa, int spd, int spe) { JsonObject p = new JsonObject(); p.addProperty("hp", hp); p.addProperty("atk", atk); p.addProperty("def", def); p.addProperty("spa", spa); p.addProperty("spd", spd); p.addProperty("spe", spe); return p; }
    private RctPreservedTeam() { }
}
