/*
 * Stores up to six sound rules, each keyed by how many of a trainer's Pokémon remain, and converts
 * them to and from JSON and NBT. Every load path and withRule ends in the record's compact
 * constructor, which caps the rule count and rejects duplicate counts. Each Rule cleans its own
 * sound, volume and pitch, so a rule read from JSON or from NBT ends up in the same form.
 * RoundOverride chooses between its own rules, no rules, or a global config that the caller
 * supplies.
 */
package net.pelrevel.cobblenpc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public record TrainerBattleSoundConfig(List<TrainerBattleSoundConfig.Rule> rules) {
    public static final int MAX_RULES = 6;

    /**
     * The list is copied into an unmodifiable list before it is checked. A second rule with the
     * same remaining count throws, so at most one rule exists per count.
     */
    public TrainerBattleSoundConfig {
        rules = rules == null ? List.of() : List.copyOf(rules);
        if (rules.size() > MAX_RULES) throw new IllegalArgumentException("Too many battle sound rules");
        HashSet<Integer> counts = new HashSet<>();
        for (Rule rule : rules) {
            if (!counts.add(rule.remainingPokemon())) {
                throw new IllegalArgumentException("Duplicate battle sound remainingPokemon: " + rule.remainingPokemon());
            }
        }
    }

    public static TrainerBattleSoundConfig empty() { return new TrainerBattleSoundConfig(List.of()); }

    /**
     * Counts are unique, so the first match is the only one. The result is null when no rule
     * covers this count.
     */
    public Rule rule(int remaining) {
        return rules.stream().filter(rule -> rule.remainingPokemon() == remaining).findFirst().orElse(null);
    }

    /**
     * Replaces any rule with the same count, then sorts by count in descending order. For example,
     * rules for 6 and 2 plus a new rule for 4 are stored as 6, 4, 2. A seventh distinct count
     * still fails in the constructor.
     */
    public TrainerBattleSoundConfig withRule(Rule value) {
        var next = new ArrayList<>(rules);
        next.removeIf(rule -> rule.remainingPokemon() == value.remainingPokemon());
        next.add(value);
        next.sort(Comparator.comparingInt(Rule::remainingPokemon).reversed());
        return new TrainerBattleSoundConfig(next);
    }

    /**
     * Writes every field of each rule, using the key names that fromJson reads back.
     */
    public JsonObject toJson() {
        JsonObject root = new JsonObject(); JsonArray list = new JsonArray();
        for (Rule rule : rules) {
            JsonObject value = new JsonObject(); value.addProperty("remainingPokemon", rule.remainingPokemon());
            value.addProperty("enabled", rule.enabled()); value.addProperty("sound", rule.sound());
            value.addProperty("volume", rule.volume()); value.addProperty("pitch", rule.pitch()); value.addProperty("stopBeforePlay", rule.stopBeforePlay());
            value.addProperty("loop", rule.loop()); list.add(value);
        }
        root.add("rules", list); return root;
    }

    /**
     * A missing rules key gives an empty config. Within an entry, enabled, stopBeforePlay and loop
     * default to false, sound to blank, and volume and pitch to 1. remainingPokemon has no
     * default, so an entry without it fails.
     */
    public static TrainerBattleSoundConfig fromJson(JsonObject root) {
        if (root == null || !root.has("rules")) return empty();
        var rules = new ArrayList<Rule>(); JsonArray list = root.getAsJsonArray("rules");
        if (list.size() > MAX_RULES) throw new IllegalArgumentException("Too many battle sound rules");
        for (JsonElement entry : list) {
            JsonObject value = entry.getAsJsonObject();
            rules.add(new Rule(value.get("remainingPokemon").getAsInt(),
                    value.has("enabled") && value.get("enabled").getAsBoolean(),
                    value.has("sound") ? value.get("sound").getAsString() : "",
                    value.has("volume") ? value.get("volume").getAsFloat() : 1F,
                    value.has("pitch") ? value.get("pitch").getAsFloat() : 1F,
                    value.has("stopBeforePlay") && value.get("stopBeforePlay").getAsBoolean(),
                    value.has("loop") && value.get("loop").getAsBoolean()));
        }
        return new TrainerBattleSoundConfig(rules);
    }

    public CompoundTag toNbt() {
        CompoundTag root = new CompoundTag(); ListTag list = new ListTag();
        for (Rule rule : rules) {
            CompoundTag value = new CompoundTag(); value.putInt("RemainingPokemon", rule.remainingPokemon());
            value.putBoolean("Enabled", rule.enabled()); value.putString("Sound", rule.sound());
            value.putFloat("Volume", rule.volume()); value.putFloat("Pitch", rule.pitch()); value.putBoolean("StopBeforePlay", rule.stopBeforePlay());
            value.putBoolean("Loop", rule.loop()); list.add(value);
        }
        root.put("Rules", list); return root;
    }

    /**
     * Missing NBT ints and booleans read as 0 and false. A missing RemainingPokemon therefore
     * becomes 0, which Rule rejects. Volume and Pitch are checked with contains so that they
     * default to 1 rather than 0.
     */
    public static TrainerBattleSoundConfig fromNbt(CompoundTag root) {
        if (root == null) return empty();
        // Type 10 asks for a list of compound tags. An absent or mistyped Rules key yields an
        // empty list, and so an empty config.
        var rules = new ArrayList<Rule>(); ListTag list = root.getList("Rules", 10);
        if (list.size() > MAX_RULES) throw new IllegalArgumentException("Too many battle sound rules");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag value = list.getCompound(i);
            rules.add(new Rule(value.getInt("RemainingPokemon"), value.getBoolean("Enabled"), value.getString("Sound"),
                    value.contains("Volume") ? value.getFloat("Volume") : 1F, value.contains("Pitch") ? value.getFloat("Pitch") : 1F,
                    value.getBoolean("StopBeforePlay"), value.getBoolean("Loop")));
        }
        return new TrainerBattleSoundConfig(rules);
    }

    /**
     * The constructor validates the count range and normalises sound, volume and pitch, so every
     * Rule built here is already cleaned.
     */
    public record Rule(int remainingPokemon, boolean enabled, String sound, float volume, float pitch,
                       boolean stopBeforePlay, boolean loop) {
        /**
         * Six-argument form for callers that do not set loop, which defaults to false.
         */
        public Rule(int remainingPokemon, boolean enabled, String sound, float volume, float pitch, boolean stopBeforePlay) {
            this(remainingPokemon, enabled, sound, volume, pitch, stopBeforePlay, false);
        }
        public Rule {
            if (remainingPokemon < 1 || remainingPokemon > 6) throw new IllegalArgumentException("remainingPokemon must be between 1 and 6");
            sound = sound == null ? "" : sound.trim();
            // Sounds over 256 characters, sounds that do not parse as a resource location, and
            // sounds with an empty path are cleared. This leaves the rule unplayable. The path
            // check keeps a blank sound blank, since tryParse reads "" as "minecraft:". toString
            // normalises the namespace, so "foo" is stored as "minecraft:foo".
            ResourceLocation id = sound.length() > 256 ? null : ResourceLocation.tryParse(sound);
            // Volume is held in [0, 4] and pitch in [0.05, 4]. For example, volume 5 becomes 4 and
            // pitch 0 becomes 0.05.
            sound = id == null || id.getPath().isEmpty() ? "" : id.toString(); volume = bounded(volume, 0F, 4F); pitch = bounded(pitch, 0.05F, 4F);
        }
        public static Rule disabled(int remaining) { return new Rule(remaining, false, "", 1F, 1F, false); }
        /**
         * A rule plays only when it is enabled, has a sound and has a volume above zero. A volume
         * clamped to 0 therefore silences the rule.
         */
        public boolean playable() { return enabled && !sound.isBlank() && volume > 0F; }
        private static float bounded(float value, float min, float max) {
            // NaN and infinite values become 1 instead of being clamped.
            return Float.isFinite(value) ? Math.max(min, Math.min(max, value)) : 1F;
        }
    }

    public record RoundOverride(String mode, TrainerBattleSoundConfig config) {
        public static final List<String> MODES = List.of("inherit", "custom", "off");
        /**
         * A mode string not in MODES falls back to inherit. A missing config becomes the empty
         * config.
         */
        public RoundOverride {
            mode = MODES.contains(mode) ? mode : "inherit"; config = config == null ? empty() : config;
        }
        public static RoundOverride inherit() { return new RoundOverride("inherit", empty()); }
        /**
         * Under inherit, the caller's global config is used, or the empty config if that is null.
         * Under off, no rules are returned, even if a global config exists.
         */
        public TrainerBattleSoundConfig resolve(TrainerBattleSoundConfig global) {
            return switch (mode) {
                case "custom" -> config;
                case "off" -> empty();
                default -> global == null ? empty() : global;
            };
        }
        /**
         * The mode is added to the same object as the rules, which is why fromJson can read both
         * from one root.
         */
        public JsonObject toJson() { JsonObject root = config.toJson(); root.addProperty("mode", mode); return root; }
        public static RoundOverride fromJson(JsonObject root) {
            return root == null ? inherit() : new RoundOverride(root.has("mode") ? root.get("mode").getAsString() : "inherit", TrainerBattleSoundConfig.fromJson(root));
        }
        public CompoundTag toNbt() { CompoundTag root = config.toNbt(); root.putString("Mode", mode); return root; }
        public static RoundOverride fromNbt(CompoundTag root) {
            // A missing Mode reads as an empty string, which the constructor maps to inherit.
            return root == null ? inherit() : new RoundOverride(root.getString("Mode"), TrainerBattleSoundConfig.fromNbt(root));
        }
    }
}
