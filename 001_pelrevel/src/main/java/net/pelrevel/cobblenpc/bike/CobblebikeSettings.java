/*
 * Validates, migrates and evaluates a library of bike presets. The compact constructor checks
 * version, revision, preset IDs and style assignments. It upgrades version 1 documents by adding
 * the factory presets, fills in missing non-bicycle styles, and freezes both maps. A Preset holds
 * a Drive and up to eight Rules, each pairing a party Condition with an Effect. resolve checks a
 * preset's enabled rules against the party, keeps the strongest boost of each kind and the best
 * heal rate, and applies the boosts through Drive.modified. Failed checks throw
 * IllegalArgumentException, and parse wraps any runtime error in one.
 */
package net.pelrevel.cobblenpc.bike;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

public record CobblebikeSettings(
		int version, long revision, Map<String, Preset> presets, Map<String, String> assignments,
		CobblebikePalette normalPalette
) {
	/**
	 * KIND, FOLDER and FILE name the storage domain and file that the repository registers and
	 * reads.
	 */
	public static final String EDITOR = "cobble_npc:cobblebike_editor", KIND = "cobble_npc_cobblebike",
			FOLDER = "cobble_npc/cobblebike", FILE = "performance.json", DEFAULT_ID = "default";
	/**
	 * MAX_JSON is 131072 characters, which parse checks against the raw string length.
	 */
	public static final int MAX_PRESETS = 29, MAX_RULES = 8, MAX_JSON = 128 * 1024;
	public static final float MAX_SPEED = 20f, MAX_ACCELERATION = 40f, MAX_STEP_HEIGHT = 8f;
	/**
	 * The six-argument Drive constructor sets climbSpeed, fastStepHeight and hopHeight to zero, so
	 * DEFAULT_DRIVE has no run-up step or hop.
	 */
	public static final Drive DEFAULT_DRIVE = new Drive(0.6f, 6.4f, 2.2f, 10f, 29.2f, 5.2f),
			SPEED_DRIVE = new Drive(0.6f, 12f, 2.2f, 8f, 29.2f, 5.2f, 9f, 1.25f, 0f),
			TRICK_DRIVE = new Drive(0.6f, 6f, 2.2f, 12f, 32f, 6f, 0f, 0f, 1.25f);
	/**
	 * ID allows 1–40 lowercase letters, digits, '_' or '-'. KEY adds an optional "namespace:"
	 * prefix and allows '.' and '/' in a path of up to 80 characters.
	 */
	private static final Pattern ID = Pattern.compile("[a-z0-9_-]{1,40}"),
			KEY = Pattern.compile("(?:[a-z0-9_.-]+:)?[a-z0-9_./-]{1,80}");
	private static final Gson GSON = new Gson();
	/**
	 * These are the only two key sets a version 1 document may use for its assignments.
	 */
	private static final Set<String> ORIGINAL_STYLES = Set.of("normal", "dochi", "electric", "trail"),
			LEGACY_STYLES = Set.of("normal", "dochi", "electric", "trail", "gengar", "snorlax", "charmander",
					"squirtle", "bulbasaur", "ditto", "jigglypuff", "piplup");

	public CobblebikeSettings(int version, long revision, Map<String, Preset> presets,
							  Map<String, String> assignments) {
		this(version, revision, presets, assignments, CobblebikePalette.RED);
	}

	public CobblebikeSettings {
		// Keeping revision below Long.MAX_VALUE means nextRevision's +1 cannot overflow. At
		// revision MAX_VALUE-1 the next construction throws instead.
		require((version == 1 || version == 2) && revision >= 0L && revision < Long.MAX_VALUE,
				"Unsupported Cobblebike document version");
		require(presets != null && presets.containsKey(DEFAULT_ID) && presets.size() <= MAX_PRESETS,
				"Invalid preset library");
		for (var preset : presets.entrySet())
			require(preset.getKey() != null && ID.matcher(preset.getKey()).matches() && preset.getValue() != null,
					"Invalid preset ID");
		require(assignments != null, "Missing bike assignments");
		if (normalPalette == null) normalPalette = CobblebikePalette.RED;
		// Version 1 documents get the factory presets added and their styles bound to them.
		if (version == 1) {
			require(assignments.keySet().equals(ORIGINAL_STYLES) || assignments.keySet().equals(LEGACY_STYLES),
					"Invalid legacy bike assignments");
			var upgradedPresets = new LinkedHashMap<>(presets);
			var upgradedAssignments = new LinkedHashMap<>(assignments);
			// Record equality compares by value. This flag is true only when the stored default
			// preset is exactly "Default" with DEFAULT_DRIVE and no rules, so styles that still
			// point at "default" may be moved to their factory preset.
			var replaceDefault = CobblebikeSpec.STANDARD.preset().equals(presets.get(DEFAULT_ID));
			for (var spec : CobblebikeSpec.values()) {
				if (spec == CobblebikeSpec.STANDARD) continue;
				var id = spec.id();
				// On an ID clash with a different preset, the suffix advances: factory_sport, then
				// factory_sport_1, factory_sport_2, and so on. It stops at a free slot or at an
				// identical preset, and in the identical case putIfAbsent adds nothing.
				for (var copy = 1; upgradedPresets.containsKey(id) && !spec.preset().equals(upgradedPresets.get(id)); copy++)
					id = spec.id() + '_' + copy;
				upgradedPresets.putIfAbsent(id, spec.preset());
				for (var style : CobblebikeStyle.values())
					if (CobblebikeSpec.of(style) == spec && (!upgradedAssignments.containsKey(style.id)
							|| replaceDefault && "default".equals(upgradedAssignments.get(style.id))))
						upgradedAssignments.put(style.id, id);
			}
			// Migration can add up to five presets, so a library near the 29 limit can overflow
			// here.
			require(upgradedPresets.size() <= MAX_PRESETS, "Invalid migrated preset library");
			presets = upgradedPresets;
			assignments = upgradedAssignments;
			// The migrated object reports version 2, so copies made by nextRevision skip this
			// block.
			version = 2;
		}
		// Documents that only assign the bicycle styles get the remaining styles bound to their factory presets.
		var existingStyles = assignments.keySet();
		var bicycles = Arrays.stream(CobblebikeStyle.values())
				.filter(style -> style.type() == CobblebikeStyle.Type.BICYCLE).toList();
		// This fires only when there are exactly 15 entries and they include every bicycle style.
		// putIfAbsent keeps existing bindings and sends each new style to its spec's preset, or to
		// "default" if that preset is absent.
		if (assignments.size() == 15 && bicycles.stream().allMatch(style -> existingStyles.contains(style.id))) {
			var expanded = new LinkedHashMap<>(assignments);
			for (var style : CobblebikeStyle.values()) {
				var id = CobblebikeSpec.of(style).id();
				expanded.putIfAbsent(style.id, presets.containsKey(id) ? id : DEFAULT_ID);
			}
			assignments = expanded;
		}
		// After expansion there must be one entry per style, and each style must name a preset
		// that exists in the library.
		require(assignments.size() == CobblebikeStyle.values().length, "Invalid bike assignments");
		for (var style : CobblebikeStyle.values()) {
			var preset = assignments.get(style.id);
			require(preset != null && presets.containsKey(preset), "Unknown preset for " + style.id);
		}
		// Copying into a LinkedHashMap keeps insertion order, and the unmodifiable wrapper makes
		// the record's maps read-only.
		presets = Collections.unmodifiableMap(new LinkedHashMap<>(presets));
		assignments = Collections.unmodifiableMap(new LinkedHashMap<>(assignments));
	}

	public record Drive(
			float stepHeight, float forward, float reverse, float acceleration, float brake, float coast,
			float climbSpeed, float fastStepHeight, float hopHeight
	) {
		public Drive(float stepHeight, float forward, float reverse, float acceleration, float brake, float coast) {
			this(stepHeight, forward, reverse, acceleration, brake, coast, 0f, 0f, 0f);
		}

		/**
		 * Forward, reverse, acceleration, brake and coast must be at least 0.1, so a drive can
		 * never be stopped outright. The run-up and hop fields allow 0, meaning off.
		 */
		public Drive {
			range(stepHeight, 0f, 8f, "Step height");
			range(forward, 0.1f, 20f, "Forward speed");
			range(reverse, 0.1f, 20f, "Reverse speed");
			range(acceleration, 0.1f, 40f, "Acceleration");
			range(brake, 0.1f, 80f, "Braking strength");
			range(coast, 0.1f, 40f, "Coasting deceleration");
			range(climbSpeed, 0f, 20f, "Run-up speed");
			range(fastStepHeight, 0f, 8f, "Run-up step height");
			range(hopHeight, 0f, 3f, "Hop height");
		}

		/**
		 * blocksPerTick * 20 converts to blocks per second. With SPEED_DRIVE at 0.5 blocks per
		 * tick, 10 ≥ 9, so the step height becomes max(0.6, 1.25) = 1.25. A climbSpeed of 0 always
		 * gives the plain stepHeight.
		 */
		public float stepHeightAt(float blocksPerTick) {
			return climbSpeed > 0f && blocksPerTick * 20f >= climbSpeed
					? Math.max(stepHeight, fastStepHeight) : stepHeight;
		}

		/**
		 * Percent boosts scale the base values. For example, forward 6.4 with +30 gives 8.32.
		 * Results are capped at 20, 40 and 8, and reverse, brake, coast and the run-up fields are
		 * left unchanged. With no boost at all it returns this instance.
		 */
		Drive modified(float speedPercent, float accelerationPercent, float extraHeight) {
			if (speedPercent == 0f && accelerationPercent == 0f && extraHeight == 0f) return this;
			return new Drive(Math.min(8f, stepHeight + extraHeight),
					Math.min(20f, forward * (1f + speedPercent / 100f)), reverse,
					Math.min(40f, acceleration * (1f + accelerationPercent / 100f)), brake, coast,
					climbSpeed, fastStepHeight, hopHeight);
		}
	}

	public record Preset(String name, Drive drive, List<Rule> rules) {
		public Preset {
			// The length and blank checks run before strip, so leading or trailing spaces count
			// toward the 48 characters.
			require(name != null && !name.isBlank() && name.length() <= 48 && name.codePoints().noneMatch(Character::isISOControl),
					"Enter a preset name using 1–48 characters");
			require(drive != null && rules != null && rules.size() <= MAX_RULES
					&& rules.stream().allMatch(Objects::nonNull), "Invalid preset");
			name = name.strip();
			// List.copyOf gives an immutable copy, which is also why null rules are rejected just
			// above.
			rules = List.copyOf(rules);
		}
	}

	public record Rule(boolean enabled, Condition condition, Effect effect) {
		public Rule {
			require(condition != null && effect != null, "Incomplete ability rule");
		}
	}

	public record Member(String type, String secondaryType, String species, String ability, boolean healthy) {
	}

	/**
	 * Empty type, species or ability means "any". The keys are trimmed and lowercased, and a bare
	 * species such as "pikachu" becomes "cobblemon:pikachu".
	 */
	public record Condition(String type, String species, String ability, int count, boolean healthyOnly) {
		public Condition {
			type = key(type, false);
			species = key(species, true);
			if (!species.isEmpty() && !species.contains(":")) species = "cobblemon:" + species;
			ability = key(ability, false);
			// A count of 0 is allowed only when every key is empty, and qualifies treats it as
			// always met. An empty condition with count 1–6 still needs that many party members,
			// and they must be healthy if healthyOnly is set.
			range(count, type.isEmpty() && species.isEmpty() && ability.isEmpty() ? 0 : 1, 6, "Party count");
		}

		/**
		 * The type matches either the member's primary or secondary type. Member strings are
		 * compared exactly, so they are not normalized here.
		 */
		public boolean matches(Member member) {
			return (!healthyOnly || member.healthy)
					&& (type.isEmpty() || type.equals(member.type) || type.equals(member.secondaryType))
					&& (species.isEmpty() || species.equals(member.species)) && (ability.isEmpty() || ability.equals(member.ability));
		}
	}

	public enum Kind {SPEED, ACCELERATION, STEP_HEIGHT, HEAL}

	public enum Target {PARTY, MATCHING, LEAD}

	public record Effect(Kind kind, float amount, int interval, Target target, boolean whileMoving) {
		public Effect {
			require(kind != null && target != null, "Unknown effect or target");
			// The upper bound depends on kind: up to 8 blocks for STEP_HEIGHT, 100 for HEAL, and
			// 200 percent for SPEED and ACCELERATION.
			range(amount, 0.01f, kind == Kind.STEP_HEIGHT ? MAX_STEP_HEIGHT : kind == Kind.HEAL ? 100f : 200f, "Effect amount");
			range(interval, 1f, 600f, "Recovery interval");
		}

		public static Effect example(Kind kind) {
			return new Effect(kind, switch (kind) {
				case SPEED, ACCELERATION -> 30f;
				case STEP_HEIGHT -> 0.5f;
				case HEAL -> 5f;
			}, 10, Target.PARTY, true);
		}
	}

	public record Active(Drive drive, Rule recovery, int matchingRules) {
	}

	/**
	 * Boosts of the same kind do not stack; the largest one wins. Among HEAL rules, the one with
	 * the highest amount per interval wins, so 3 every 4 (0.75) beats 5 every 10 (0.5), and a tie
	 * keeps the earlier rule. matchingRules counts every enabled rule that qualifies, whatever its
	 * kind.
	 */
	public static Active resolve(Preset preset, List<Member> party) {
		float speed = 0f, acceleration = 0f, height = 0f;
		Rule recovery = null;
		var matching = 0;
		for (var rule : preset.rules) {
			var effect = rule.effect;
			if (!rule.enabled || !qualifies(rule.condition, party)) continue;
			matching++;
			switch (effect.kind) {
				case SPEED -> speed = Math.max(speed, effect.amount);
				case ACCELERATION -> acceleration = Math.max(acceleration, effect.amount);
				case STEP_HEIGHT -> height = Math.max(height, effect.amount);
				case HEAL -> {
					if (recovery == null || effect.amount / effect.interval
							> recovery.effect.amount / recovery.effect.interval) recovery = rule;
				}
			}
		}
		return new Active(preset.drive.modified(speed, acceleration, height), recovery, matching);
	}

	private static boolean qualifies(Condition condition, List<Member> party) {
		// A count of 0 passes without looking at the party, even an empty one.
		if (condition.count == 0) return true;
		var matches = 0;
		// The loop returns as soon as the count-th matching member is found.
		for (var member : party) if (condition.matches(member) && ++matches >= condition.count) return true;
		return false;
	}

	public Preset preset(CobblebikeStyle style) {
		return presets.get(assignments.get(style.id));
	}

	/**
	 * STANDARD's id is "default", so the spec loop overwrites the Default preset with an equal one
	 * in the same position. That leaves eight presets in total.
	 */
	public static CobblebikeSettings defaults() {
		var presets = new LinkedHashMap<String, Preset>();
		presets.put(DEFAULT_ID, new Preset("Default", DEFAULT_DRIVE, List.of()));
		presets.put("electric", new Preset("Electric Boost", DEFAULT_DRIVE, List.of(new Rule(
				true, new Condition("electric", "", "", 1, true), Effect.example(Kind.SPEED)))));
		presets.put("recovery", new Preset("Party Recovery", DEFAULT_DRIVE, List.of(new Rule(
				true, new Condition("", "", "", 0, true), Effect.example(Kind.HEAL)))));
		var assignments = new LinkedHashMap<String, String>();
		for (var spec : CobblebikeSpec.values()) presets.put(spec.id(), spec.preset());
		for (var style : CobblebikeStyle.values()) assignments.put(style.id, CobblebikeSpec.of(style).id());
		return new CobblebikeSettings(2, 0L, presets, assignments);
	}

	public CobblebikeSettings nextRevision() {
		return new CobblebikeSettings(version, revision + 1L, presets, assignments, normalPalette);
	}

	public String toJson() {
		return GSON.toJson(this);
	}

	/**
	 * The size is checked before Gson runs. Any runtime error from parsing or from the constructor
	 * checks is rethrown as one IllegalArgumentException, with the original error as its cause.
	 */
	public static CobblebikeSettings parse(String json) {
		require(json != null && !json.isBlank() && json.length() <= MAX_JSON, "Invalid Cobblebike document size");
		try {
			var parsed = GSON.fromJson(json, CobblebikeSettings.class);
			require(parsed != null, "Missing Cobblebike document");
			return parsed;
		} catch (RuntimeException error) {
			throw new IllegalArgumentException("Invalid Cobblebike settings", error);
		}
	}

	private static String key(String key, boolean namespaced) {
		require(key != null, "Missing condition key");
		key = key.strip().toLowerCase(Locale.ROOT);
		require(key.isEmpty() || (namespaced ? KEY : ID).matcher(key).matches(), "Invalid condition key");
		return key;
	}

	/**
	 * Non-finite values are rejected. Ints passed from count and interval are widened to float for
	 * the check.
	 */
	private static void range(float value, float min, float max, String label) {
		require(Float.isFinite(value) && value >= min && value <= max, label + " must be between " + min + " and " + max);
	}

	private static void require(boolean allowed, String message) {
		if (!allowed) throw new IllegalArgumentException(message);
	}
}
