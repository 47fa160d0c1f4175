/*
 * Stores which presentation profile each encounter kind uses, in three groups (wild, RCT trainers,
 * PvP), each with an on switch, a default profile and per-key rules. toJson and fromJson convert
 * to and from a schema-1 JSON document. Both pass every key and profile through key and profile,
 * so an invalid entry throws IllegalArgumentException instead of being written or loaded.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public final class EncounterPresentationSettings {
    public static final String KIND = "cobble_npc:encounter_presentations";
    public static final String EDITOR = "cobble_npc:encounter_presentations";
    public static final String FOLDER = "cobblemon/encounter_presentations";
    public static final String FILE = "settings.json";
    /**
     * Upper bound on rules per group, checked on write, on read and by EncounterRuleBatch before
     * keys are added.
     */
    public static final int MAX_RULES = 2048;

    public final Group wild = new Group();
    public final Group rct = new Group();
    public final Group pvp = new Group();

    public static final class Group {
        public boolean enabled;
        public String profile = "";
        public final SortedMap<String, Rule> rules = new TreeMap<>();

        /**
         * Returns null when the group is disabled or the key's rule is disabled; otherwise the
         * rule's profile if not blank, else the group profile, which may be empty.
         */
        public String resolve(String key) {
            final var rule = rules.get(key);
            if (!enabled || (rule != null && !rule.enabled)) return null;
            return rule != null && !rule.profile.isBlank() ? rule.profile : profile;
        }
    }

    public static final class Rule {
        public boolean enabled = true;
        public String profile = "";
    }

    /**
     * Trims and lowercases, then requires 1 to 160 characters from a-z, 0-9, underscore, dot,
     * colon and dash. Example: " Cobblemon:Eevee " becomes "cobblemon:eevee"; null becomes empty
     * and throws.
     */
    public static String key(String value) {
        final var normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[a-z0-9_.:-]{1,160}")) {
            throw new IllegalArgumentException("invalid_key");
        }
        return normalized;
    }

    /**
     * Null or blank gives "" for no profile. Otherwise backslashes become slashes, and the path
     * must end in .json, be at most 240 characters, not start with a slash, and have no empty, "."
     * or ".." segment. Example: npc\intro.json becomes npc/intro.json, while a/../b.json passes
     * the character check but throws on its ".." segment.
     */
    public static String profile(String value) {
        final var normalized = value == null ? "" : value.trim().replace('\\', '/');
        if (normalized.isEmpty()) return "";
        if (normalized.length() > 240 || !normalized.matches("[A-Za-z0-9_./-]+\\.json")
                || normalized.startsWith("/")
                || Arrays.stream(normalized.split("/", -1)).anyMatch(part ->
                        part.isEmpty() || part.equals("..") || part.equals("."))) {
            throw new IllegalArgumentException("invalid_profile");
        }
        return normalized;
    }

    public String toJson() {
        final var root = new JsonObject();
        root.addProperty("schema", 1);
        root.add("wild", write(wild));
        root.add("rct", write(rct));
        root.add("pvp", write(pvp));
        return new GsonBuilder().setPrettyPrinting().create().toJson(root);
    }

    public static EncounterPresentationSettings fromJson(String json) {
        final var root = JsonParser.parseString(json).getAsJsonObject();
        final var result = new EncounterPresentationSettings();
        read(root.getAsJsonObject("wild"), result.wild);
        read(root.getAsJsonObject("rct"), result.rct);
        read(root.getAsJsonObject("pvp"), result.pvp);
        // PvP uses only its group profile, so any rules found in the file are discarded.
        result.pvp.rules.clear();
        return result;
    }

    private static JsonObject write(Group group) {
        if (group.rules.size() > MAX_RULES) throw new IllegalArgumentException("too_many_rules");
        final var node = new JsonObject();
        node.addProperty("enabled", group.enabled);
        node.addProperty("profile", profile(group.profile));
        final var rules = new JsonObject();
        group.rules.forEach((key, rule) -> {
            final var value = new JsonObject();
            value.addProperty("enabled", rule.enabled);
            value.addProperty("profile", profile(rule.profile));
            rules.add(key(key), value);
        });
        node.add("rules", rules);
        return node;
    }

    private static void read(JsonObject node, Group group) {
        if (node == null) return;
        // A missing group flag reads as disabled, while a missing rule flag below reads as
        // enabled.
        group.enabled = node.has("enabled") && node.get("enabled").getAsBoolean();
        group.profile = profile(node.has("profile") ? node.get("profile").getAsString() : "");
        if (!node.has("rules")) return;
        final var rules = node.getAsJsonObject("rules");
        // The count is checked before any rule is parsed, so an oversized group fails without
        // partial reading.
        if (rules.size() > MAX_RULES) throw new IllegalArgumentException("too_many_rules");
        rules.entrySet().forEach(entry -> {
            final var value = entry.getValue().getAsJsonObject();
            final var rule = new Rule();
            rule.enabled = !value.has("enabled") || value.get("enabled").getAsBoolean();
            rule.profile = profile(value.has("profile") ? value.get("profile").getAsString() : "");
            group.rules.put(key(entry.getKey()), rule);
        });
    }
}
