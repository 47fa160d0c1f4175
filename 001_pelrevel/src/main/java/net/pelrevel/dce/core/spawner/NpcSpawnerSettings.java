/*
 * Holds every persisted setting of one spawner and normalizes it on the way in. The compact
 * constructor replaces null parts with defaults, lets the spawn mode override the redstone fields,
 * clamps each number to its range and re-encodes the target conditions. The with methods and
 * fromTag all rebuild through that constructor, so they inherit the same rules. toTag writes the
 * modern keys plus a derived "ActivationMode", and fromTag reads either that form or an older flat
 * layout. Target conditions are stored as a JSON string and parsed again on each targetConditions
 * call.
 */
package net.pelrevel.dce.core.spawner;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Persisted behaviour of an NPC spawner block: when it spawns, how many, where, for whom, and how
 * the block itself looks. The same record travels to the editor screen and back, so the compact
 * constructor bounds every value whichever way it arrives.
 */
public record NpcSpawnerSettings(
        boolean enabled,
        boolean visible,
        NpcSpawnerSpawnMode spawnMode,
        NpcSpawnerRedstoneGate redstoneGate,
        boolean requireTarget,
        boolean removeWhenInactive,
        boolean spawnParticles,
        NpcSpawnerParticleType spawnParticleType,
        int cooldownTicks,
        int maxActive,
        int waveSize,
        int targetRadius,
        int offsetX,
        int offsetY,
        int offsetZ,
        int spawnRadius,
        String targetConditionsJson,
        NpcSpawnerAppearance appearance
) {
    /**
     * Written into NBT, but fromTag tells modern from legacy tags by whether "SpawnMode" is
     * present, not by this number.
     */
    public static final int CONFIG_VERSION = 3;
    /**
     * Cooldowns are in server ticks; at the standard 20 ticks per second, 200 is ten seconds, 20
     * is one second and 72,000 is one hour.
     */
    public static final int DEFAULT_COOLDOWN_TICKS = 200;
    public static final int MIN_COOLDOWN_TICKS = 20;
    public static final int MAX_COOLDOWN_TICKS = 72_000;
    /**
     * This range bounds both maxActive and waveSize, and DEFAULT uses MIN_ACTIVE as its maxActive.
     */
    public static final int MIN_ACTIVE = 1;
    public static final int MAX_ACTIVE = 32;
    public static final int MIN_TARGET_RADIUS = 1;
    public static final int MAX_TARGET_RADIUS = 64;
    public static final int DEFAULT_TARGET_RADIUS = 8;
    /**
     * NpcSpawnerEncounter uses the same bound for its corner offsets, so both stay within 32
     * blocks of the spawner on each axis.
     */
    public static final int MAX_OFFSET = 32;
    public static final int MAX_RADIUS = 32;
    /**
     * parseConditions keeps at most this many condition objects and drops the rest.
     */
    public static final int MAX_TARGET_CONDITIONS = 32;
    public static final int MAX_TARGET_CONDITIONS_JSON = 16 * 1024;

    /**
     * A shared encoder for the conditions string, so normalization and withTargetConditions
     * produce strings in one format.
     */
    private static final Gson GSON = new Gson();
    /**
     * Encoded once and reused wherever conditions are missing, blank, malformed or oversized. It
     * must stay above DEFAULT, whose construction reads it.
     */
    private static final String DEFAULT_CONDITIONS_JSON = GSON.toJson(DialogueConditionGroup.defaults());
    /**
     * Spawns one NPC at a time, one block above the spawner, every 200 ticks, with no target
     * required and the default condition group.
     */
    public static final NpcSpawnerSettings DEFAULT = new NpcSpawnerSettings(
            true,
            true,
            NpcSpawnerSpawnMode.CONTINUOUS,
            NpcSpawnerRedstoneGate.IGNORE,
            false,
            false,
            true,
            NpcSpawnerParticleType.CLOUD,
            DEFAULT_COOLDOWN_TICKS,
            MIN_ACTIVE,
            1,
            DEFAULT_TARGET_RADIUS,
            0,
            1,
            0,
            0,
            DEFAULT_CONDITIONS_JSON,
            NpcSpawnerAppearance.DEFAULT
    );

    /**
     * Every construction path, including fromTag and the with methods, passes through here, so a
     * stored instance always holds in-range values and non-null parts.
     */
    public NpcSpawnerSettings {
        // Nulls become defaults before the mode rules below run, because spawnMode.targetDriven()
        // would throw on a null mode.
        spawnMode = spawnMode == null ? NpcSpawnerSpawnMode.CONTINUOUS : spawnMode;
        redstoneGate = redstoneGate == null ? NpcSpawnerRedstoneGate.IGNORE : redstoneGate;
        spawnParticleType = spawnParticleType == null ? NpcSpawnerParticleType.CLOUD : spawnParticleType;
        appearance = appearance == null ? NpcSpawnerAppearance.DEFAULT : appearance;
        // Under REDSTONE_PULSE these two values are overridden whatever was passed. For example, a
        // tag with SpawnMode pulse and gate POWERED is stored with gate IGNORE and
        // removeWhenInactive false.
        if (spawnMode == NpcSpawnerSpawnMode.REDSTONE_PULSE) {
            redstoneGate = NpcSpawnerRedstoneGate.IGNORE;
            removeWhenInactive = false;
        }
        // Target-driven modes force requireTarget, so the flag read back matches the mode.
        if (spawnMode.targetDriven()) requireTarget = true;
        // Out-of-range numbers are moved to the nearest bound rather than rejected: a cooldown of
        // 5 becomes 20, and 100,000 becomes 72,000.
        cooldownTicks = clamp(cooldownTicks, MIN_COOLDOWN_TICKS, MAX_COOLDOWN_TICKS);
        maxActive = clamp(maxActive, MIN_ACTIVE, MAX_ACTIVE);
        // waveSize shares maxActive's range but is not limited by the maxActive value itself.
        waveSize = clamp(waveSize, MIN_ACTIVE, MAX_ACTIVE);
        targetRadius = clamp(targetRadius, MIN_TARGET_RADIUS, MAX_TARGET_RADIUS);
        offsetX = clamp(offsetX, -MAX_OFFSET, MAX_OFFSET);
        offsetY = clamp(offsetY, -MAX_OFFSET, MAX_OFFSET);
        offsetZ = clamp(offsetZ, -MAX_OFFSET, MAX_OFFSET);
        // A negative radius such as -3 becomes 0.
        spawnRadius = clamp(spawnRadius, 0, MAX_RADIUS);
        // Re-parsed and re-encoded, so malformed input is stored as the defaults rather than as
        // given.
        targetConditionsJson = normalizeConditionsJson(targetConditionsJson);
    }

    /**
     * Each with method copies every component and changes one, then passes the result through the
     * constructor, which runs all normalization again.
     */
    public NpcSpawnerSettings withEnabled(boolean value) {
        return new NpcSpawnerSettings(value, visible, spawnMode, redstoneGate, requireTarget,
                removeWhenInactive, spawnParticles, spawnParticleType, cooldownTicks, maxActive,
                waveSize, targetRadius, offsetX, offsetY, offsetZ, spawnRadius,
                targetConditionsJson, appearance);
    }

    public NpcSpawnerSettings withAppearance(NpcSpawnerAppearance value) {
        return new NpcSpawnerSettings(enabled, visible, spawnMode, redstoneGate, requireTarget,
                removeWhenInactive, spawnParticles, spawnParticleType, cooldownTicks, maxActive,
                waveSize, targetRadius, offsetX, offsetY, offsetZ, spawnRadius,
                targetConditionsJson, value);
    }

    /**
     * A null value gives the default group. Whatever is encoded here is then bounded by the
     * constructor, so an object with 40 conditions is stored with 32.
     */
    public NpcSpawnerSettings withTargetConditions(JsonObject value) {
        return new NpcSpawnerSettings(enabled, visible, spawnMode, redstoneGate, requireTarget,
                removeWhenInactive, spawnParticles, spawnParticleType, cooldownTicks, maxActive,
                waveSize, targetRadius, offsetX, offsetY, offsetZ, spawnRadius,
                GSON.toJson(value == null ? DialogueConditionGroup.defaults() : value), appearance);
    }

    /**
     * Parses the stored string each time it is called, so callers get a new tree rather than a
     * shared one.
     */
    public JsonObject targetConditions() {
        return parseConditions(targetConditionsJson);
    }

    public boolean requiresTarget() {
        return requireTarget || spawnMode.targetDriven();
    }

    /**
     * Projection onto the older single activation mode, still written to NBT so that readers of
     * "ActivationMode" see an equivalent value.
     */
    private NpcSpawnerActivationMode activationMode() {
        // Pulse mode takes precedence over the gate; otherwise the gate decides, so CONTINUOUS
        // with POWERED projects to REDSTONE_ON.
        if (spawnMode == NpcSpawnerSpawnMode.REDSTONE_PULSE) return NpcSpawnerActivationMode.REDSTONE_PULSE;
        return switch (redstoneGate) {
            case POWERED -> NpcSpawnerActivationMode.REDSTONE_ON;
            case UNPOWERED -> NpcSpawnerActivationMode.REDSTONE_OFF;
            case IGNORE -> NpcSpawnerActivationMode.ALWAYS;
        };
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("ConfigVersion", CONFIG_VERSION);
        tag.putBoolean("Enabled", enabled);
        tag.putBoolean("Visible", visible);
        tag.putString("SpawnMode", spawnMode.id());
        tag.putString("RedstoneGate", redstoneGate.id());
        // Modern tags also carry "SpawnMode" and "RedstoneGate", which fromTag reads instead of
        // this key.
        tag.putString("ActivationMode", activationMode().id());
        tag.putBoolean("RequireTarget", requireTarget);
        tag.putBoolean("RemoveWhenInactive", removeWhenInactive);
        tag.putBoolean("SpawnParticles", spawnParticles);
        tag.putString("SpawnParticleType", spawnParticleType.id());
        tag.putInt("CooldownTicks", cooldownTicks);
        tag.putInt("MaxActive", maxActive);
        tag.putInt("WaveSize", waveSize);
        tag.putInt("TargetRadius", targetRadius);
        tag.putInt("OffsetX", offsetX);
        tag.putInt("OffsetY", offsetY);
        tag.putInt("OffsetZ", offsetZ);
        tag.putInt("SpawnRadius", spawnRadius);
        // The string was already normalized by the constructor, so it is written unchanged.
        tag.putString("TargetConditionsJson", targetConditionsJson);
        tag.put("Appearance", appearance.toTag());
        return tag;
    }

    /**
     * Also reads the flat block entity tags written before settings had their own compound: a tag
     * with no "SpawnMode" key is read as legacy, its spawn mode and gate derived from
     * "ActivationMode".
     */
    public static NpcSpawnerSettings fromTag(CompoundTag tag) {
        // Returns the shared DEFAULT instance instead of building a new one.
        if (tag == null || tag.isEmpty()) return DEFAULT;
        boolean modern = tag.contains("SpawnMode");
        // Parsed even for modern tags, but only the legacy branch uses the result.
        NpcSpawnerActivationMode legacyMode = NpcSpawnerActivationMode.parse(tag.getString("ActivationMode"));
        NpcSpawnerSpawnMode spawnMode = modern
                ? NpcSpawnerSpawnMode.parse(tag.getString("SpawnMode"))
                : legacySpawnMode(legacyMode);
        NpcSpawnerRedstoneGate redstoneGate = modern
                ? NpcSpawnerRedstoneGate.parse(tag.getString("RedstoneGate"))
                : legacyRedstoneGate(legacyMode);
        // Missing flags "Enabled", "Visible" and "SpawnParticles" read as true, and a legacy tag
        // never requires a target. Missing ints default through getInt to 0 and are then clamped.
        // For example, a legacy tag holding only ActivationMode REDSTONE_OFF becomes CONTINUOUS,
        // gate UNPOWERED, cooldown 200 and offset Y 1.
        return new NpcSpawnerSettings(
                !tag.contains("Enabled") || tag.getBoolean("Enabled"),
                !tag.contains("Visible") || tag.getBoolean("Visible"),
                spawnMode,
                redstoneGate,
                modern && tag.getBoolean("RequireTarget"),
                tag.getBoolean("RemoveWhenInactive"),
                !tag.contains("SpawnParticles") || tag.getBoolean("SpawnParticles"),
                NpcSpawnerParticleType.parse(tag.getString("SpawnParticleType")),
                tag.contains("CooldownTicks") ? tag.getInt("CooldownTicks") : DEFAULT_COOLDOWN_TICKS,
                tag.contains("MaxActive") ? tag.getInt("MaxActive") : MIN_ACTIVE,
                tag.contains("WaveSize") ? tag.getInt("WaveSize") : 1,
                tag.contains("TargetRadius") ? tag.getInt("TargetRadius") : DEFAULT_TARGET_RADIUS,
                tag.getInt("OffsetX"),
                tag.contains("OffsetY") ? tag.getInt("OffsetY") : 1,
                tag.getInt("OffsetZ"),
                tag.getInt("SpawnRadius"),
                tag.contains("TargetConditionsJson") ? tag.getString("TargetConditionsJson") : DEFAULT_CONDITIONS_JSON,
                tag.contains("Appearance", Tag.TAG_COMPOUND)
                        ? NpcSpawnerAppearance.fromTag(tag.getCompound("Appearance"))
                        : NpcSpawnerAppearance.DEFAULT
        );
    }

    /**
     * The size check runs on the normalized encoding, not on the raw input, so padding or dropped
     * entries do not count toward the limit.
     */
    private static String normalizeConditionsJson(String source) {
        JsonObject normalized = parseConditions(source);
        String encoded = GSON.toJson(normalized);
        // An encoding over 16,384 characters is replaced wholesale by the defaults rather than
        // truncated.
        return encoded.length() <= MAX_TARGET_CONDITIONS_JSON ? encoded : DEFAULT_CONDITIONS_JSON;
    }

    /**
     * Blank or null input parses the default string, and a non-object root falls back to the
     * defaults group. Any runtime failure, including a malformed-JSON syntax error from Gson, also
     * returns the defaults.
     */
    private static JsonObject parseConditions(String source) {
        try {
            JsonElement parsed = JsonParser.parseString(source == null || source.isBlank()
                    ? DEFAULT_CONDITIONS_JSON
                    : source);
            JsonObject normalized = DialogueConditionGroup.normalizeCopy(parsed.isJsonObject()
                    ? parsed.getAsJsonObject()
                    : DialogueConditionGroup.defaults());
            JsonArray bounded = new JsonArray();
            JsonArray conditions = DialogueConditionGroup.conditions(normalized);
            // Non-object elements are skipped without counting toward the cap. For example, 40
            // objects with a string at index 0 keep the objects at indices 1 through 32.
            for (int index = 0; index < conditions.size() && bounded.size() < MAX_TARGET_CONDITIONS; index++) {
                JsonElement element = conditions.get(index);
                if (element != null && element.isJsonObject()) bounded.add(element.deepCopy());
            }
            // Replaces the normalized copy's conditions array with the bounded one, so only the
            // copies made above survive.
            normalized.add("conditions", bounded);
            return normalized;
        } catch (RuntimeException ignored) {
            return DialogueConditionGroup.defaults();
        }
    }

    private static NpcSpawnerSpawnMode legacySpawnMode(NpcSpawnerActivationMode mode) {
        // Only the pulse activation mode maps to a pulse spawn mode; on, off and always all become
        // CONTINUOUS, with the gate carrying the difference.
        return mode == NpcSpawnerActivationMode.REDSTONE_PULSE
                ? NpcSpawnerSpawnMode.REDSTONE_PULSE
                : NpcSpawnerSpawnMode.CONTINUOUS;
    }

    private static NpcSpawnerRedstoneGate legacyRedstoneGate(NpcSpawnerActivationMode mode) {
        // A null activation mode is treated as ALWAYS, which gives IGNORE.
        return switch (mode == null ? NpcSpawnerActivationMode.ALWAYS : mode) {
            case REDSTONE_ON -> NpcSpawnerRedstoneGate.POWERED;
            case REDSTONE_OFF -> NpcSpawnerRedstoneGate.UNPOWERED;
            case ALWAYS, REDSTONE_PULSE -> NpcSpawnerRedstoneGate.IGNORE;
        };
    }

    private static int clamp(int value, int min, int max) {
        // For example, clamp(40, -32, 32) returns 32 and clamp(-40, -32, 32) returns -32.
        return Math.max(min, Math.min(max, value));
    }
}
