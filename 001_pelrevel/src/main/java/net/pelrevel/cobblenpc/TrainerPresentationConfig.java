/*
 * Holds up to 48 rules, each mapping a battle situation to a presentation profile path. A
 * situation is a round plus either a party slot or the remaining count. select picks the
 * highest-ranked matching rule whose index is not in the used set. Rules are written to JSON and
 * NBT, and both readers stop at 48 and rebuild each rule through its sanitizing constructor.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public record TrainerPresentationConfig(List<TrainerPresentationConfig.Rule> rules) {
    public static final int MAX_RULES = 48;

    public TrainerPresentationConfig {
        // Nulls are dropped before the limit, so up to 48 non-null rules are kept.
        rules = rules == null ? List.of()
                : rules.stream().filter(Objects::nonNull).limit(MAX_RULES).toList();
    }

    public static TrainerPresentationConfig empty() {
        return new TrainerPresentationConfig(List.of());
    }

    /**
     * Returns a rule index, or -1 when nothing matches. For example, with rule 0 any-round
     * remaining (rank 0), rule 1 round-3 remaining (rank 2) and rule 2 round-3 party_slot (rank
     * 3), round 3 picks 2.
     */
    public int select(int round, int slot, int remaining, Set<Integer> used) {
        int selected = -1;
        int priority = -1;
        for (int i = 0; i < rules.size(); i++) {
            Rule rule = rules.get(i);
            if (used.contains(i) || !rule.matches(round, slot, remaining)) continue;
            // A specific round adds 2 and party_slot adds 1, so a round match outweighs the
            // trigger type.
            int rank = (rule.round() == 0 ? 0 : 2)
                    + (rule.trigger().equals("party_slot") ? 1 : 0);
            // The strict comparison keeps the earliest index among equal ranks.
            if (rank > priority) {
                selected = i;
                priority = rank;
            }
        }
        return selected;
    }

    public record Rule(
            boolean enabled,
            int round,
            String trigger,
            int value,
            String profile
    ) {
        public Rule {
            // Round 0 means any round; other values are clamped to 1..16.
            round = Math.max(0, Math.min(16, round));
            // Null or any trigger other than "party_slot" becomes "remaining".
            trigger = "party_slot".equals(trigger) ? "party_slot" : "remaining";
            value = Math.max(1, Math.min(6, value));
            // Backslashes are turned into slashes first, so a segment such as "..\x" is still seen
            // as "..".
            profile = profile == null ? "" : profile.trim().replace('\\', '/');
            // Paths that are too long, absolute, contain a colon or have a ".." segment become
            // empty, and an empty profile never matches.
            if (profile.length() > 256 || profile.startsWith("/")
                    || profile.contains(":") || List.of(profile.split("/")).contains("..")) {
                profile = "";
            }
        }

        public boolean matches(int currentRound, int slot, int remaining) {
            return enabled && !profile.isBlank()
                    && (round == 0 || round == currentRound)
                    && value == (trigger.equals("party_slot") ? slot : remaining);
        }

        public static Rule defaults() {
            return new Rule(true, 0, "remaining", 1, "");
        }

        JsonObject toJson() {
            JsonObject j = new JsonObject();
            j.addProperty("enabled", enabled);
            j.addProperty("round", round);
            j.addProperty("trigger", trigger);
            j.addProperty("value", value);
            j.addProperty("profile", profile);
            return j;
        }

        static Rule fromJson(JsonObject j) {
            return new Rule(
                    BattlePresentationData.bool(j, "enabled", true),
                    BattlePresentationData.integer(j, "round", 0),
                    BattlePresentationData.string(j, "trigger", "remaining"),
                    BattlePresentationData.integer(j, "value", 1),
                    BattlePresentationData.string(j, "profile", "")
            );
        }
    }

    public JsonObject toJson() {
        JsonObject j = new JsonObject();
        JsonArray array = new JsonArray();
        rules.forEach(rule -> array.add(rule.toJson()));
        j.add("rules", array);
        return j;
    }

    public static TrainerPresentationConfig fromJson(JsonObject j) {
        List<Rule> rules = new ArrayList<>();
        if (j != null && j.has("rules") && j.get("rules").isJsonArray()) {
            for (JsonElement value : j.getAsJsonArray("rules")) {
                // Non-object entries are skipped and do not count toward the limit.
                if (value.isJsonObject()) rules.add(Rule.fromJson(value.getAsJsonObject()));
                if (rules.size() == MAX_RULES) break;
            }
        }
        return new TrainerPresentationConfig(rules);
    }

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        ListTag values = new ListTag();
        for (Rule rule : rules) {
            CompoundTag value = new CompoundTag();
            value.putBoolean("Enabled", rule.enabled());
            value.putInt("Round", rule.round());
            value.putString("Trigger", rule.trigger());
            value.putInt("Value", rule.value());
            value.putString("Profile", rule.profile());
            values.add(value);
        }
        tag.put("Rules", values);
        return tag;
    }

    public static TrainerPresentationConfig fromNbt(CompoundTag tag) {
        List<Rule> rules = new ArrayList<>();
        // getList with a compound type returns an empty list when the key is missing or holds
        // another type.
        ListTag values = tag.getList("Rules", Tag.TAG_COMPOUND);
        for (int i = 0; i < Math.min(values.size(), MAX_RULES); i++) {
            CompoundTag v = values.getCompound(i);
            // A missing Enabled reads as true. A missing Round gives 0 (any round), Trigger ""
            // gives remaining, and Value 0 is raised to 1.
            rules.add(new Rule(!v.contains("Enabled") || v.getBoolean("Enabled"),
                    v.getInt("Round"), v.getString("Trigger"), v.getInt("Value"),
                    v.getString("Profile")));
        }
        return new TrainerPresentationConfig(rules);
    }
}
