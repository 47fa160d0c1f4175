/*
 * Holds a clone spawner's persisted configuration as an immutable record whose compact constructor
 * normalizes every field. Any instance, whether built directly, through a with-method or from NBT,
 * therefore stays within the declared bounds. toNbt writes all fields plus a config version and a
 * derived legacy activation mode. fromNbt reads them back, filling defaults for missing keys and
 * falling back to the legacy ActivationMode key when SpawnMode is absent. Target conditions live
 * as a JSON string that is reparsed through DialogueConditionGroup and capped at 32 condition
 * objects and 16,384 encoded characters.
 */
package net.pelrevel.cobblenpc.spawner;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.pelrevel.dce.core.dialogue.DialogueConditionGroup;
import net.minecraft.nbt.CompoundTag;

/**
 * Persisted clone spawner behavior.
 */
public record CobbleSpawnerSettings(
        boolean enabled,
        boolean visible,
        CobbleSpawnerSpawnMode spawnMode,
        CobbleSpawnerRedstoneGate redstoneGate,
        boolean requireTarget,
        boolean removeWhenInactive,
        boolean spawnParticles,
        CobbleSpawnerParticleType spawnParticleType,
        int cooldownTicks,
        int maxActive,
        int waveSize,
        int targetRadius,
        int offsetX,
        int offsetY,
        int offsetZ,
        int spawnRadius,
        String targetConditionsJson
) {
    /**
     * toNbt writes this into every tag, but fromNbt tells old and new formats apart by whether
     * SpawnMode is present.
     */
    public static final int CONFIG_VERSION = 3;
    /**
     * At 20 ticks per second, the default of 200 is 10 seconds, the minimum is 1 second and the
     * maximum of 72,000 is one hour.
     */
    public static final int DEFAULT_COOLDOWN_TICKS = 200;
    public static final int MIN_COOLDOWN_TICKS = 20;
    public static final int MAX_COOLDOWN_TICKS = 72_000;
    /**
     * Also the lower bound for waveSize and the default maxActive.
     */
    public static final int MIN_ACTIVE = 1;
    public static final int MAX_ACTIVE = 32;
    public static final int MIN_TARGET_RADIUS = 1;
    public static final int MAX_TARGET_RADIUS = 64;
    public static final int DEFAULT_TARGET_RADIUS = 8;
    public static final int MAX_OFFSET = 32;
    public static final int MAX_RADIUS = 32;
    public static final int MAX_TARGET_CONDITIONS = 32;
    /**
     * Compared against the length of the encoded JSON string in characters.
     */
    public static final int MAX_TARGET_CONDITIONS_JSON = 16 * 1024;

    private static final Gson GSON = new Gson();
    /**
     * Static initialization order matters: GSON must exist before this line, and this value must
     * exist before DEFAULT, because DEFAULT's constructor normalizes its conditions through both.
     */
    private static final String DEFAULT_CONDITIONS_JSON = GSON.toJson(DialogueConditionGroup.defaults());
    /**
     * The default spawns one clone at a time, every 200 ticks, one block above the spawner (offset
     * 0, 1, 0), with cloud particles and no redstone or target requirement.
     */
    public static final CobbleSpawnerSettings DEFAULT = new CobbleSpawnerSettings(
            true,
            true,
            CobbleSpawnerSpawnMode.CONTINUOUS,
            CobbleSpawnerRedstoneGate.IGNORE,
            false,
            false,
            true,
            CobbleSpawnerParticleType.CLOUD,
            DEFAULT_COOLDOWN_TICKS,
            MIN_ACTIVE,
            1,
            DEFAULT_TARGET_RADIUS,
            0,
            1,
            0,
            0,
            DEFAULT_CONDITIONS_JSON
    );

    /**
     * A null enum falls back to its default. For example, cooldownTicks 5 becomes 20, maxActive 0
     * becomes 1 and offsetY 40 becomes 32.
     */
    public CobbleSpawnerSettings {
        spawnMode = spawnMode == null ? CobbleSpawnerSpawnMode.CONTINUOUS : spawnMode;
        redstoneGate = redstoneGate == null ? CobbleSpawnerRedstoneGate.IGNORE : redstoneGate;
        spawnParticleType = spawnParticleType == null ? CobbleSpawnerParticleType.CLOUD : spawnParticleType;
        // Pulse mode has no ongoing gate, so the redstone gate and removal on inactivity are
        // cleared. This leaves hasRetirementGate false for every pulse-mode instance.
        if (spawnMode == CobbleSpawnerSpawnMode.REDSTONE_PULSE) {
            redstoneGate = CobbleSpawnerRedstoneGate.IGNORE;
            removeWhenInactive = false;
        }
        if (spawnMode.targetDriven()) requireTarget = true;
        cooldownTicks = clamp(cooldownTicks, MIN_COOLDOWN_TICKS, MAX_COOLDOWN_TICKS);
        maxActive = clamp(maxActive, MIN_ACTIVE, MAX_ACTIVE);
        // Clamped only to 1..32 and not to maxActive, so waveSize 10 with maxActive 2 stays 10.
        waveSize = clamp(waveSize, MIN_ACTIVE, MAX_ACTIVE);
        targetRadius = clamp(targetRadius, MIN_TARGET_RADIUS, MAX_TARGET_RADIUS);
        offsetX = clamp(offsetX, -MAX_OFFSET, MAX_OFFSET);
        offsetY = clamp(offsetY, -MAX_OFFSET, MAX_OFFSET);
        offsetZ = clamp(offsetZ, -MAX_OFFSET, MAX_OFFSET);
        spawnRadius = clamp(spawnRadius, 0, MAX_RADIUS);
        // Malformed, non-object or oversized condition text is replaced here, so the stored string
        // always parses.
        targetConditionsJson = normalizeConditionsJson(targetConditionsJson);
    }

    /** Convenience constructor that maps a legacy activation mode to the spawn mode and redstone gate. */
    public CobbleSpawnerSettings(boolean enabled, boolean visible, CobbleSpawnerActivationMode activationMode,
                                 boolean removeWhenInactive, int cooldownTicks, int maxActive,
                                 int offsetX, int offsetY, int offsetZ, int spawnRadius) {
        // Only REDSTONE_PULSE maps to pulse mode, and every other legacy mode becomes CONTINUOUS
        // with a gate taken from the on/off variant. The target requirement is off, the wave size
        // is 1 and cloud particles are on.
        this(enabled, visible, legacySpawnMode(activationMode), legacyRedstoneGate(activationMode),
                false, removeWhenInactive, true, CobbleSpawnerParticleType.CLOUD,
                cooldownTicks, maxActive, 1, DEFAULT_TARGET_RADIUS,
                offsetX, offsetY, offsetZ, spawnRadius, DEFAULT_CONDITIONS_JSON);
    }

    /** Convenience constructor with the default spawn particle settings. */
    public CobbleSpawnerSettings(boolean enabled, boolean visible, CobbleSpawnerSpawnMode spawnMode,
                                 CobbleSpawnerRedstoneGate redstoneGate, boolean requireTarget,
                                 boolean removeWhenInactive, int cooldownTicks, int maxActive, int waveSize,
                                 int targetRadius, int offsetX, int offsetY, int offsetZ, int spawnRadius,
                                 String targetConditionsJson) {
        this(enabled, visible, spawnMode, redstoneGate, requireTarget, removeWhenInactive, true,
                CobbleSpawnerParticleType.CLOUD, cooldownTicks, maxActive, waveSize, targetRadius,
                offsetX, offsetY, offsetZ, spawnRadius, targetConditionsJson);
    }

    /**
     * Building through the canonical constructor reruns all normalization, so a copy can differ
     * from the source only where normalization changes it.
     */
    public CobbleSpawnerSettings withEnabled(boolean value) {
        return copy(value, visible, spawnMode, redstoneGate, requireTarget, removeWhenInactive,
                spawnParticles, spawnParticleType, cooldownTicks, maxActive, waveSize, targetRadius,
                offsetX, offsetY, offsetZ, spawnRadius, targetConditionsJson);
    }

    /**
     * A null value means the default condition group. The object is serialized, then parsed and
     * capped again by the compact constructor.
     */
    public CobbleSpawnerSettings withTargetConditions(JsonObject value) {
        return copy(enabled, visible, spawnMode, redstoneGate, requireTarget, removeWhenInactive,
                spawnParticles, spawnParticleType, cooldownTicks, maxActive, waveSize, targetRadius,
                offsetX, offsetY, offsetZ, spawnRadius,
                GSON.toJson(value == null ? DialogueConditionGroup.defaults() : value));
    }

    /**
     * Parses the stored string on every call rather than caching a JsonObject.
     */
    public JsonObject targetConditions() {
        return parseConditions(targetConditionsJson);
    }

    public boolean requiresTarget() {
        return requireTarget || spawnMode.targetDriven();
    }

    /**
     * Since && binds tighter than ||, CONTINUOUS counts only when requireTarget is set. For
     * example, CONTINUOUS with gate IGNORE and requireTarget false returns false.
     */
    public boolean hasRetirementGate() {
        return redstoneGate != CobbleSpawnerRedstoneGate.IGNORE
                || spawnMode == CobbleSpawnerSpawnMode.TARGET_NEARBY
                || spawnMode == CobbleSpawnerSpawnMode.CONTINUOUS && requireTarget;
    }

    /** Compatibility projection onto the legacy activation mode. */
    @Deprecated
    public CobbleSpawnerActivationMode activationMode() {
        // In pulse mode the gate is always IGNORE after construction, so the pulse check must come
        // first. Target-driven modes project onto the gate mapping and lose their target behavior.
        if (spawnMode == CobbleSpawnerSpawnMode.REDSTONE_PULSE) return CobbleSpawnerActivationMode.REDSTONE_PULSE;
        return switch (redstoneGate) {
            case POWERED -> CobbleSpawnerActivationMode.REDSTONE_ON;
            case UNPOWERED -> CobbleSpawnerActivationMode.REDSTONE_OFF;
            case IGNORE -> CobbleSpawnerActivationMode.ALWAYS;
        };
    }

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("ConfigVersion", CONFIG_VERSION);
        tag.putBoolean("Enabled", enabled);
        tag.putBoolean("Visible", visible);
        tag.putString("SpawnMode", spawnMode.id());
        tag.putString("RedstoneGate", redstoneGate.id());
        // Derived from spawnMode and redstoneGate. fromNbt uses it only when the SpawnMode key is
        // absent.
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
        tag.putString("TargetConditionsJson", targetConditionsJson);
        return tag;
    }

    /**
     * A null or empty tag yields the shared DEFAULT instance.
     */
    public static CobbleSpawnerSettings fromNbt(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) return DEFAULT;
        boolean modern = tag.contains("SpawnMode");
        // Parsed for every tag, but the result is used only when the tag is not modern.
        CobbleSpawnerActivationMode legacyMode = CobbleSpawnerActivationMode.parse(tag.getString("ActivationMode"));
        CobbleSpawnerSpawnMode spawnMode = modern
                ? CobbleSpawnerSpawnMode.parse(tag.getString("SpawnMode"))
                : legacySpawnMode(legacyMode);
        CobbleSpawnerRedstoneGate redstoneGate = modern
                ? CobbleSpawnerRedstoneGate.parse(tag.getString("RedstoneGate"))
                : legacyRedstoneGate(legacyMode);
        // Missing Enabled, Visible and SpawnParticles keys read as true, because a missing boolean
        // key reads as false. A missing OffsetY falls back to 1. RequireTarget is honored only for
        // modern tags, so a legacy tag always starts with it false.
        return new CobbleSpawnerSettings(
                !tag.contains("Enabled") || tag.getBoolean("Enabled"),
                !tag.contains("Visible") || tag.getBoolean("Visible"),
                spawnMode,
                redstoneGate,
                modern && tag.getBoolean("RequireTarget"),
                tag.getBoolean("RemoveWhenInactive"),
                !tag.contains("SpawnParticles") || tag.getBoolean("SpawnParticles"),
                CobbleSpawnerParticleType.parse(tag.getString("SpawnParticleType")),
                tag.contains("CooldownTicks") ? tag.getInt("CooldownTicks") : DEFAULT_COOLDOWN_TICKS,
                tag.contains("MaxActive") ? tag.getInt("MaxActive") : MIN_ACTIVE,
                tag.contains("WaveSize") ? tag.getInt("WaveSize") : 1,
                tag.contains("TargetRadius") ? tag.getInt("TargetRadius") : DEFAULT_TARGET_RADIUS,
                tag.getInt("OffsetX"),
                tag.contains("OffsetY") ? tag.getInt("OffsetY") : 1,
                tag.getInt("OffsetZ"),
                tag.getInt("SpawnRadius"),
                tag.contains("TargetConditionsJson") ? tag.getString("TargetConditionsJson") : DEFAULT_CONDITIONS_JSON
        );
    }

    private static CobbleSpawnerSettings copy(boolean enabled, boolean visible,
                                              CobbleSpawnerSpawnMode spawnMode,
                                              CobbleSpawnerRedstoneGate redstoneGate,
                                              boolean requireTarget,
                                              boolean removeWhenInactive,
                                              boolean spawnParticles,
                                              CobbleSpawnerParticleType spawnParticleType,
                                              int cooldownTicks, int maxActive, int waveSize,
                                              int targetRadius, int offsetX, int offsetY, int offsetZ,
                                              int spawnRadius, String targetConditionsJson) {
        return new CobbleSpawnerSettings(enabled, visible, spawnMode, redstoneGate,
                requireTarget, removeWhenInactive, spawnParticles, spawnParticleType,
                cooldownTicks, maxActive, waveSize,
                targetRadius, offsetX, offsetY, offsetZ, spawnRadius, targetConditionsJson);
    }

    /**
     * For example, if the capped conditions still encode to 20,000 characters, the whole value
     * falls back to the default JSON instead of being truncated.
     */
    private static String normalizeConditionsJson(String source) {
        JsonObject normalized = parseConditions(source);
        String encoded = GSON.toJson(normalized);
        return encoded.length() <= MAX_TARGET_CONDITIONS_JSON ? encoded : DEFAULT_CONDITIONS_JSON;
    }

    /**
     * Null or blank text parses as the default JSON. A top-level value that is not an object
     * becomes the default group. Any RuntimeException, including Gson's syntax errors, returns the
     * default group.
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
            // Entries that are not objects are skipped without counting toward the cap. With 40
            // entries whose first five are strings, the kept objects are those at indices 5
            // through 36.
            for (int index = 0; index < conditions.size() && bounded.size() < MAX_TARGET_CONDITIONS; index++) {
                JsonElement element = conditions.get(index);
                if (element != null && element.isJsonObject()) bounded.add(element.deepCopy());
            }
            // Replaces the normalized array with the capped copy.
            normalized.add("conditions", bounded);
            return normalized;
        } catch (RuntimeException ignored) {
            return DialogueConditionGroup.defaults();
        }
    }

    /**
     * A null mode is not REDSTONE_PULSE, so it maps to CONTINUOUS.
     */
    private static CobbleSpawnerSpawnMode legacySpawnMode(CobbleSpawnerActivationMode mode) {
        return mode == CobbleSpawnerActivationMode.REDSTONE_PULSE
                ? CobbleSpawnerSpawnMode.REDSTONE_PULSE
                : CobbleSpawnerSpawnMode.CONTINUOUS;
    }

    private static CobbleSpawnerRedstoneGate legacyRedstoneGate(CobbleSpawnerActivationMode mode) {
        // A null mode is treated as ALWAYS, which maps to IGNORE.
        return switch (mode == null ? CobbleSpawnerActivationMode.ALWAYS : mode) {
            case REDSTONE_ON -> CobbleSpawnerRedstoneGate.POWERED;
            case REDSTONE_OFF -> CobbleSpawnerRedstoneGate.UNPOWERED;
            case ALWAYS, REDSTONE_PULSE -> CobbleSpawnerRedstoneGate.IGNORE;
        };
    }

    /**
     * Assumes min <= max. For example, clamp(-5, 0, 32) is 0 and clamp(40, -32, 32) is 32.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
