/*
 * Converts a trainer profile in JSON (team, bag, ai, battleFormat and name) into a
 * CobbleTrainerData holding exactly one round. convert first validates the team and then maps each
 * team entry through pokemon. It derives the skill, format and bag items from the root, and for
 * the RCT engine attaches the whole JSON to the round as an RctBattleProfile. Appearance, options
 * and presentation come from the default trainer. The small readers at the bottom return fallbacks
 * for missing or mistyped fields, so only a bad team makes conversion throw.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.pelrevel.cobblenpc.ai.model.RctBattleProfile;

final class RctTrainerSnapshot {
    /**
     * RCT adds the "rct" AI engine and the raw profile to the round's brain; DRM builds the same
     * round without them.
     */
    enum Engine { RCT, DRM }

    private RctTrainerSnapshot() {
    }

    /**
     * Gson throws if the text is not valid JSON or its top level is not an object.
     */
    static CobbleTrainerData convert(String json, String id) {
        return convert(JsonParser.parseString(json).getAsJsonObject(), id, Engine.RCT);
    }

    static CobbleTrainerData convert(JsonObject root, String id) {
        return convert(root, id, Engine.RCT);
    }

    static CobbleTrainerData convert(JsonObject root, String id, Engine engine) {
        JsonArray team = array(root, "team");
        // A missing or non-array team reads as an empty array, so it is rejected here too, before
        // anything is built.
        if (team.isEmpty() || team.size() > 6) throw new IllegalArgumentException("rct_profile_team");
        for (JsonElement entry : team) if (!entry.isJsonObject()) throw new IllegalArgumentException("rct_profile_team");
        CobbleTrainerData preset = CobbleTrainerData.defaultTrainer();
        List<CobbleTrainerData.PokemonSlot> party = new ArrayList<>();
        for (JsonElement entry : team) party.add(pokemon(entry.getAsJsonObject()));
        // The same skill value is used for the trainer and for its single round.
        int skill = aiSkill(root);
        String format = battleFormat(string(root, "battleFormat", "GEN_9_SINGLES"));
        List<TrainerItemStack> items = trainerItems(array(root, "bag"));
        CobbleTrainerRound round = new CobbleTrainerRound(format, skill, party, 0, CobbleTrainerRound.ConditionGroup.defaults(), CobbleTrainerRound.RewardGroup.defaults(), CobbleTrainerRound.RoundDialogue.defaults()).withTrainerItems(items);
        // The "smart" item policy is set only when at least one bag item survived trainerItems.
        if (!items.isEmpty()) {
            round = round.withTrainerBrain(round.trainerBrain().withStrategyPlan(round.trainerBrain().strategyPlan().withItemPolicy("smart")));
        }
        // The profile carries the full root re-serialized, not only the fields read above.
        if (engine == Engine.RCT) round = round.withTrainerBrain(round.trainerBrain().withAiEngine("rct").withRctProfile(new RctBattleProfile(id, root.toString())));
        return new CobbleTrainerData(true, displayName(root, id), skill, "trainer", format, party, preset.pokemon(), preset.appearance(), preset.options(), List.of(round), preset.presentationProfile());
    }

    private static CobbleTrainerData.PokemonSlot pokemon(JsonObject json) {
        JsonObject ivs = object(json, "ivs");
        JsonObject evs = object(json, "evs");
        // An absent or empty ivs object gives random IVs; otherwise each stat is clamped to 0..31
        // and a missing stat becomes 0, so {"hp":40} gives hp 31 and every other stat 0.
        CobbleTrainerData.IndividualValues ivValues = ivs.size() == 0 ? CobbleTrainerData.IndividualValues.random() : CobbleTrainerData.IndividualValues.custom(
                stat(ivs, "hp", 31), stat(ivs, "atk", 31), stat(ivs, "def", 31), stat(ivs, "spa", 31), stat(ivs, "spd", 31), stat(ivs, "spe", 31));
        CobbleTrainerData.EffortValues evValues = effortValues(evs);
        // Keeps up to 4 distinct, trimmed, non-blank moves and up to 32 aspects, joined with
        // commas.
        List<String> moves = strings(array(json, "moveset"), 4);
        String aspects = String.join(",", strings(array(json, "aspects"), 32));
        return new CobbleTrainerData.PokemonSlot(string(json, "species", "cobblemon:bulbasaur"), "", aspects, string(json, "gender", "random"), bool(json, "shiny", false), integer(json, "level", 1), string(json, "nature", ""), string(json, "ability", ""), moves, "cobblemon:poke_ball", heldItem(json.get("heldItem")), ivValues, evValues);
    }

    /**
     * Only object entries with a non-blank item count, and entries after the first 16 kept items
     * are skipped; quantity defaults to 1 and is not clamped.
     */
    private static List<TrainerItemStack> trainerItems(JsonArray bag) {
        List<TrainerItemStack> items = new ArrayList<>();
        for (JsonElement entry : bag) if (entry.isJsonObject() && items.size() < 16) { JsonObject object = entry.getAsJsonObject(); String item = string(object, "item", ""); if (!item.isBlank()) items.add(new TrainerItemStack(item, integer(object, "quantity", 1))); }
        return List.copyOf(items);
    }

    /**
     * Each EV is clamped to 0..252, then a running budget of 510 is spent in the order hp, atk,
     * def, spa, spd, spe; all 252 gives 252, 252, 6, 0, 0, 0.
     */
    private static CobbleTrainerData.EffortValues effortValues(JsonObject values) {
        if (values.size() == 0) return CobbleTrainerData.EffortValues.defaults();
        int hp = stat(values, "hp", 252), atk = stat(values, "atk", 252), def = stat(values, "def", 252), spa = stat(values, "spa", 252), spd = stat(values, "spd", 252), spe = stat(values, "spe", 252);
        int budget = 510; int[] all = {hp, atk, def, spa, spd, spe};
        for (int i = 0; i < all.length; i++) { all[i] = Math.min(all[i], budget); budget -= all[i]; }
        return CobbleTrainerData.EffortValues.custom(all[0], all[1], all[2], all[3], all[4], all[5]);
    }

    /**
     * A missing or unreadable value counts as 0 before clamping to 0..max.
     */
    private static int stat(JsonObject object, String key, int max) {
        return Math.max(0, Math.min(max, integer(object, key, 0)));
    }

    /**
     * An ai.type of "cbl" (any case) uses data.skill clamped to 0..5, default 2; any other type
     * maps maxSelectMargin to 1..5, a smaller margin giving a higher skill, so the default 0.25
     * gives 3 and 0.5 gives 2.
     */
    private static int aiSkill(JsonObject root) {
        JsonObject ai = object(root, "ai"), data = object(ai, "data");
        if ("cbl".equalsIgnoreCase(string(ai, "type", ""))) return Math.max(0, Math.min(5, integer(data, "skill", 2)));
        double margin = decimal(data, "maxSelectMargin", 0.25);
        return margin <= 0.08 ? 5 : margin <= 0.18 ? 4 : margin <= 0.35 ? 3 : margin <= 0.60 ? 2 : 1;
    }

    /**
     * Matching is by substring, so "GEN_9_MULTI" becomes doubles and anything unmatched becomes
     * singles.
     */
    private static String battleFormat(String value) {
        String normalized = value == null ? "" : value.toLowerCase(Locale.ROOT);
        if (normalized.contains("triples")) return "triples";
        if (normalized.contains("doubles") || normalized.contains("multi")) return "doubles";
        return "singles";
    }

    /**
     * Accepts a string, or the first non-blank string in an array; any other shape gives "".
     */
    private static String heldItem(JsonElement value) {
        if (value == null || value.isJsonNull()) return "";
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) return normalizeHeldItem(value.getAsString());
        if (value.isJsonArray()) for (JsonElement entry : value.getAsJsonArray()) if (entry.isJsonPrimitive() && entry.getAsJsonPrimitive().isString()) {
            String id = normalizeHeldItem(entry.getAsString()); if (!id.isBlank()) return id;
        }
        return "";
    }

    /**
     * A bare id gets the cobblemon namespace ("leftovers" becomes "cobblemon:leftovers"); ids that
     * already contain a colon are kept as they are.
     */
    private static String normalizeHeldItem(String value) {
        String id = value == null ? "" : value.trim();
        return id.isBlank() || id.indexOf(':') >= 0 ? id : "cobblemon:" + id;
    }

    /**
     * Tries a string name, then an object's text, then its translate key, and finally the id with
     * underscores turned into spaces.
     */
    private static String displayName(JsonObject root, String fallback) {
        JsonElement name = root.get("name");
        if (name != null && name.isJsonPrimitive() && name.getAsJsonPrimitive().isString()) return cleanName(name.getAsString(), fallback);
        if (name != null && name.isJsonObject()) { String text = string(name.getAsJsonObject(), "text", ""); if (!text.isBlank()) return cleanName(text, fallback); String translate = string(name.getAsJsonObject(), "translate", ""); if (!translate.isBlank()) return cleanName(translate, fallback); }
        return cleanName(fallback == null ? "RCT Trainer" : fallback.replace('_', ' '), "RCT Trainer");
    }

    /**
     * A blank value falls back without trimming the fallback; the result is cut to 64 characters.
     */
    private static String cleanName(String value, String fallback) {
        String cleaned = value == null ? "" : value.trim();
        if (cleaned.isBlank()) cleaned = fallback == null ? "RCT Trainer" : fallback;
        return cleaned.length() <= 64 ? cleaned : cleaned.substring(0, 64);
    }

    /**
     * Lenient readers: a null root or a missing or mistyped key gives an empty container or the
     * fallback, and conversion failures such as "abc" read as an integer are caught and also give
     * the fallback.
     */
    private static JsonArray array(JsonObject root, String key) { JsonElement value = root == null ? null : root.get(key); return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray(); }
    private static JsonObject object(JsonObject root, String key) { JsonElement value = root == null ? null : root.get(key); return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject(); }
    private static String string(JsonObject root, String key, String fallback) { try { JsonElement value = root == null ? null : root.get(key); return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback; } catch (RuntimeException e) { return fallback; } }
    private static int integer(JsonObject root, String key, int fallback) { try { JsonElement value = root == null ? null : root.get(key); return value != null && value.isJsonPrimitive() ? value.getAsInt() : fallback; } catch (RuntimeException e) { return fallback; } }
    private static double decimal(JsonObject root, String key, double fallback) { try { JsonElement value = root == null ? null : root.get(key); return value != null && value.isJsonPrimitive() ? value.getAsDouble() : fallback; } catch (RuntimeException e) { return fallback; } }
    private static boolean bool(JsonObject root, String key, boolean fallback) { try { JsonElement value = root == null ? null : root.get(key); return value != null && value.isJsonPrimitive() ? value.getAsBoolean() : fallback; } catch (RuntimeException e) { return fallback; } }
    /**
     * Keeps only trimmed, non-blank, distinct string entries in their order and stops once max are
     * collected.
     */
    private static List<String> strings(JsonArray array, int max) { List<String> result = new ArrayList<>(); for (JsonElement entry : array) { if (entry.isJsonPrimitive() && entry.getAsJsonPrimitive().isString()) { String value = entry.getAsString().trim(); if (!value.isBlank() && !result.contains(value)) result.add(value); } if (result.size() >= max) break; } return List.copyOf(result); }
}
