package net.pelrevel.cobblenpc;

import java.util.Locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Trainer-wide encounter and battle rules: how the NPC notices a player, how it reacts and chases,
 * where both sides stand, when a rematch or cooldown applies and which battle config the rounds
 * fall back to. Immutable; editors rebuild it through the {@code with...} copies, and it is stored
 * under the trainer's {@code Options} NBT compound and the {@code trainerOptions} JSON object.
 */
public record CobbleTrainerOptions(
        Trigger trigger,
        DetectionFeedback detectionFeedback,
        Chase chase,
        BattlePositioning positioning,
        EncounterPolicy encounterPolicy,
        BattleConfig battleConfig,
        TrainerBattleSoundConfig battleSound,
        TrainerPresentationConfig battlePresentations
) {
    public CobbleTrainerOptions {
        // Null sections are replaced by their defaults, so readers never need a null check.
        trigger = trigger == null ? Trigger.defaults() : trigger;
        detectionFeedback = detectionFeedback == null ? DetectionFeedback.defaults() : detectionFeedback;
        chase = chase == null ? Chase.defaults() : chase;
        positioning = positioning == null ? BattlePositioning.defaults() : positioning;
        encounterPolicy = encounterPolicy == null ? EncounterPolicy.defaults() : encounterPolicy;
        battleConfig = battleConfig == null ? BattleConfig.defaults() : battleConfig;
        battleSound = battleSound == null ? TrainerBattleSoundConfig.empty() : battleSound;
        battlePresentations = battlePresentations == null ? TrainerPresentationConfig.empty() : battlePresentations;
    }

    /**
     * Options built without mid-battle presentation rules start with none.
     */
    public CobbleTrainerOptions(Trigger trigger, DetectionFeedback detectionFeedback, Chase chase,
            BattlePositioning positioning, EncounterPolicy encounterPolicy, BattleConfig battleConfig,
            TrainerBattleSoundConfig battleSound) {
        this(trigger, detectionFeedback, chase, positioning, encounterPolicy, battleConfig, battleSound,
                TrainerPresentationConfig.empty());
    }

    public static CobbleTrainerOptions defaults() {
        return new CobbleTrainerOptions(Trigger.defaults(), DetectionFeedback.defaults(), Chase.defaults(),
                BattlePositioning.defaults(), EncounterPolicy.defaults(), BattleConfig.defaults(),
                TrainerBattleSoundConfig.empty(), TrainerPresentationConfig.empty());
    }

    /** Shortcut for the rematch rule, which lives inside the encounter policy. */
    public Rematch rematch() {
        return encounterPolicy.rematch();
    }

    /** Shortcut for the battle cooldown, which lives inside the encounter policy. */
    public Cooldown cooldown() {
        return encounterPolicy.cooldown();
    }

    public CobbleTrainerOptions withTrigger(Trigger value) {
        return new CobbleTrainerOptions(value, detectionFeedback, chase, positioning, encounterPolicy,
                battleConfig, battleSound, battlePresentations);
    }

    public CobbleTrainerOptions withDetectionFeedback(DetectionFeedback value) {
        return new CobbleTrainerOptions(trigger, value, chase, positioning, encounterPolicy,
                battleConfig, battleSound, battlePresentations);
    }

    public CobbleTrainerOptions withChase(Chase value) {
        return new CobbleTrainerOptions(trigger, detectionFeedback, value, positioning, encounterPolicy,
                battleConfig, battleSound, battlePresentations);
    }

    public CobbleTrainerOptions withPositioning(BattlePositioning value) {
        return new CobbleTrainerOptions(trigger, detectionFeedback, chase, value, encounterPolicy,
                battleConfig, battleSound, battlePresentations);
    }

    public CobbleTrainerOptions withEncounterPolicy(EncounterPolicy value) {
        return new CobbleTrainerOptions(trigger, detectionFeedback, chase, positioning, value,
                battleConfig, battleSound, battlePresentations);
    }

    public CobbleTrainerOptions withRematch(Rematch value) {
        return withEncounterPolicy(encounterPolicy.withRematch(value));
    }

    public CobbleTrainerOptions withCooldown(Cooldown value) {
        return withEncounterPolicy(encounterPolicy.withCooldown(value));
    }

    public CobbleTrainerOptions withBattleConfig(BattleConfig value) {
        return new CobbleTrainerOptions(trigger, detectionFeedback, chase, positioning, encounterPolicy,
                value, battleSound, battlePresentations);
    }

    public CobbleTrainerOptions withBattleSound(TrainerBattleSoundConfig value) {
        return new CobbleTrainerOptions(trigger, detectionFeedback, chase, positioning, encounterPolicy,
                battleConfig, value, battlePresentations);
    }

    public CobbleTrainerOptions withBattlePresentations(TrainerPresentationConfig value) {
        return new CobbleTrainerOptions(trigger, detectionFeedback, chase, positioning, encounterPolicy,
                battleConfig, battleSound, value);
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.put("Trigger", trigger.toNbt());
        nbt.put("DetectionFeedback", detectionFeedback.toNbt());
        nbt.put("Chase", chase.toNbt());
        nbt.put("BattlePositioning", positioning.toNbt());
        nbt.put("EncounterPolicy", encounterPolicy.toNbt());
        nbt.put("BattleConfig", battleConfig.toNbt());
        nbt.put("BattleSound", battleSound.toNbt());
        nbt.put("BattlePresentations", battlePresentations.toNbt());
        return nbt;
    }

    /**
     * Missing compounds read as defaults. Older NPCs kept level policy, availability, after-use and
     * drops in a flat {@code BattleRules} compound; it is read the same way the JSON codec reads
     * its legacy fields, and feeds the battle config only when no {@code BattleConfig} exists.
     */
    public static CobbleTrainerOptions fromNbt(CompoundTag nbt) {
        if (nbt == null) return defaults();
        CompoundTag legacy = nbt.getCompound("BattleRules");
        BattleRules legacyRules = new BattleRules(
                string(legacy, "LevelPolicy", "keep"),
                Availability.fromNbt(legacy.getCompound("Availability")),
                string(legacy, "EntityAfterUse", "stay"),
                legacy.getBoolean("NaturalDrops"),
                CobbleTrainerRound.RewardGroup.defaults());
        EncounterPolicy policy = nbt.contains("EncounterPolicy", Tag.TAG_COMPOUND)
                ? EncounterPolicy.fromNbt(nbt.getCompound("EncounterPolicy"))
                : EncounterPolicy.defaults().withAvailability(legacyRules.availability())
                        .withEntityAfterUse(legacyRules.entityAfterUse());
        BattleConfig config = nbt.contains("BattleConfig", Tag.TAG_COMPOUND)
                ? BattleConfig.fromNbt(nbt.getCompound("BattleConfig"))
                : BattleConfig.fromLegacy(legacyRules);
        return new CobbleTrainerOptions(
                nbt.contains("Trigger", Tag.TAG_COMPOUND) ? Trigger.fromNbt(nbt.getCompound("Trigger")) : Trigger.defaults(),
                nbt.contains("DetectionFeedback", Tag.TAG_COMPOUND)
                        ? DetectionFeedback.fromNbt(nbt.getCompound("DetectionFeedback")) : DetectionFeedback.defaults(),
                nbt.contains("Chase", Tag.TAG_COMPOUND) ? Chase.fromNbt(nbt.getCompound("Chase")) : Chase.defaults(),
                nbt.contains("BattlePositioning", Tag.TAG_COMPOUND)
                        ? BattlePositioning.fromNbt(nbt.getCompound("BattlePositioning")) : BattlePositioning.defaults(),
                policy,
                config,
                TrainerBattleSoundConfig.fromNbt(nbt.getCompound("BattleSound")),
                TrainerPresentationConfig.fromNbt(nbt.getCompound("BattlePresentations")));
    }

    /**
     * When and how the trainer notices a player. Modes are "interaction" (only on right click),
     * "vision" (a cone of visionDistance and visionAngle) and "radius" (a sphere of radius).
     * lockMovementUntilBattle keeps a vision or radius trainer standing still until it battles.
     */
    public record Trigger(String mode, int checkIntervalTicks, boolean requireLineOfSight, float visionDistance,
            float visionAngle, float radius, boolean lockMovementUntilBattle) {
        public Trigger {
            mode = mode == null || mode.isBlank() ? "interaction" : mode;
        }

        /** The JSON format has no movement lock, so it reads as off. */
        public Trigger(String mode, int checkIntervalTicks, boolean requireLineOfSight, float visionDistance,
                float visionAngle, float radius) {
            this(mode, checkIntervalTicks, requireLineOfSight, visionDistance, visionAngle, radius, false);
        }

        public static Trigger defaults() {
            return new Trigger("interaction", 20, true, 8.0F, 45.0F, 10.0F, false);
        }

        CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putString("Mode", mode);
            nbt.putInt("CheckIntervalTicks", checkIntervalTicks);
            nbt.putBoolean("RequireLineOfSight", requireLineOfSight);
            nbt.putFloat("VisionDistance", visionDistance);
            nbt.putFloat("VisionAngle", visionAngle);
            nbt.putFloat("Radius", radius);
            nbt.putBoolean("LockMovementUntilBattle", lockMovementUntilBattle);
            return nbt;
        }

        static Trigger fromNbt(CompoundTag nbt) {
            Trigger defaults = defaults();
            return new Trigger(
                    string(nbt, "Mode", defaults.mode()),
                    integer(nbt, "CheckIntervalTicks", defaults.checkIntervalTicks()),
                    bool(nbt, "RequireLineOfSight", defaults.requireLineOfSight()),
                    decimal(nbt, "VisionDistance", defaults.visionDistance()),
                    decimal(nbt, "VisionAngle", defaults.visionAngle()),
                    decimal(nbt, "Radius", defaults.radius()),
                    bool(nbt, "LockMovementUntilBattle", false));
        }
    }

    /** The "!" marker and sound the trainer plays when it notices a player, before battle or chase. */
    public record DetectionFeedback(boolean markerEnabled, String markerText, int reactionTicks,
            MarkerAppearance markerAppearance, boolean soundEnabled, String sound, float volume, float pitch) {
        public DetectionFeedback {
            markerText = markerText == null ? "" : markerText;
            markerAppearance = markerAppearance == null ? MarkerAppearance.defaults() : markerAppearance;
            sound = sound == null ? "" : sound;
        }

        public static DetectionFeedback defaults() {
            return new DetectionFeedback(true, "!", 20, MarkerAppearance.defaults(), true,
                    "minecraft:block.note_block.pling", 1.0F, 1.0F);
        }

        CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putBoolean("MarkerEnabled", markerEnabled);
            nbt.putString("MarkerText", markerText);
            nbt.putInt("ReactionTicks", reactionTicks);
            nbt.put("MarkerAppearance", markerAppearance.toNbt());
            nbt.putBoolean("SoundEnabled", soundEnabled);
            nbt.putString("Sound", sound);
            nbt.putFloat("Volume", volume);
            nbt.putFloat("Pitch", pitch);
            return nbt;
        }

        static DetectionFeedback fromNbt(CompoundTag nbt) {
            DetectionFeedback defaults = defaults();
            return new DetectionFeedback(
                    bool(nbt, "MarkerEnabled", defaults.markerEnabled()),
                    string(nbt, "MarkerText", defaults.markerText()),
                    integer(nbt, "ReactionTicks", defaults.reactionTicks()),
                    nbt.contains("MarkerAppearance", Tag.TAG_COMPOUND)
                            ? MarkerAppearance.fromNbt(nbt.getCompound("MarkerAppearance")) : MarkerAppearance.defaults(),
                    bool(nbt, "SoundEnabled", defaults.soundEnabled()),
                    string(nbt, "Sound", defaults.sound()),
                    decimal(nbt, "Volume", defaults.volume()),
                    decimal(nbt, "Pitch", defaults.pitch()));
        }
    }

    /**
     * How the detection marker looks. The marker payload rebuilds this record on both ends, so the
     * values normalised here are the values every client draws: the colour is "#RRGGBB" or
     * "#AARRGGBB" (anything else becomes the default orange) and non-finite numbers become their
     * defaults.
     */
    public record MarkerAppearance(String color, float scale, float yOffset, boolean textShadow, float maxDistance,
            int holdTicks) {
        public static final String DEFAULT_COLOR = "#FFB347";

        public MarkerAppearance {
            color = parseColor(color) == null ? DEFAULT_COLOR : color.trim().toUpperCase(Locale.ROOT);
            scale = Float.isFinite(scale) && scale > 0.0F ? scale : 1.0F;
            yOffset = Float.isFinite(yOffset) ? yOffset : 0.72F;
            maxDistance = Float.isFinite(maxDistance) && maxDistance > 0.0F ? maxDistance : 64.0F;
            holdTicks = Math.max(0, holdTicks);
        }

        public static MarkerAppearance defaults() {
            return new MarkerAppearance(DEFAULT_COLOR, 1.0F, 0.72F, true, 64.0F, 24);
        }

        /** The colour as an ARGB int; a six-digit colour is fully opaque. */
        public int argbColor() {
            Integer parsed = parseColor(color);
            return parsed == null ? 0xFFFFB347 : parsed;
        }

        private static Integer parseColor(String value) {
            if (value == null) return null;
            String text = value.trim();
            if (!text.startsWith("#") || (text.length() != 7 && text.length() != 9)) return null;
            try {
                long parsed = Long.parseLong(text.substring(1), 16);
                return text.length() == 7 ? (int) (0xFF000000L | parsed) : (int) parsed;
            } catch (NumberFormatException invalid) {
                return null;
            }
        }

        CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putString("Color", color);
            nbt.putFloat("Scale", scale);
            nbt.putFloat("YOffset", yOffset);
            nbt.putBoolean("TextShadow", textShadow);
            nbt.putFloat("MaxDistance", maxDistance);
            nbt.putInt("HoldTicks", holdTicks);
            return nbt;
        }

        static MarkerAppearance fromNbt(CompoundTag nbt) {
            MarkerAppearance defaults = defaults();
            return new MarkerAppearance(
                    string(nbt, "Color", defaults.color()),
                    decimal(nbt, "Scale", defaults.scale()),
                    decimal(nbt, "YOffset", defaults.yOffset()),
                    bool(nbt, "TextShadow", defaults.textShadow()),
                    decimal(nbt, "MaxDistance", defaults.maxDistance()),
                    integer(nbt, "HoldTicks", defaults.holdTicks()));
        }
    }

    /**
     * The dash toward a detected player. walkingSpeed is in attribute units of 1/20 block per tick
     * (6 gives a movement speed of 0.3); detection sets the mob's speed attribute to it, so the
     * navigator itself runs at its plain multiplier.
     */
    public record Chase(boolean enabled, int walkingSpeed, float stopDistance, float maxDistance, int durationTicks,
            boolean returnHome) {
        /** Movement speed of an unmodified NPC, which the old "speed" multiplier scaled. */
        private static final double LEGACY_BASE_MOVEMENT_SPEED = 0.25D;

        public static Chase defaults() {
            return new Chase(false, 6, 2.0F, 16.0F, 100, true);
        }

        /**
         * Older files stored a multiplier of the NPC's base movement speed. It becomes the walking
         * speed that gives the same attribute value: 1.2 × 0.25 = 0.3, which is walking speed 6.
         */
        public static int fromLegacyMultiplier(float multiplier) {
            return (int) Math.round(multiplier * LEGACY_BASE_MOVEMENT_SPEED * 20.0D);
        }

        /**
         * The speed handed to the navigator. The walking speed is already applied to the speed
         * attribute, so multiplying again would count it twice.
         */
        public double navigationSpeedMultiplier() {
            return 1.0D;
        }

        CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putBoolean("Enabled", enabled);
            nbt.putInt("WalkingSpeed", walkingSpeed);
            nbt.putFloat("StopDistance", stopDistance);
            nbt.putFloat("MaxDistance", maxDistance);
            nbt.putInt("DurationTicks", durationTicks);
            nbt.putBoolean("ReturnHome", returnHome);
            return nbt;
        }

        static Chase fromNbt(CompoundTag nbt) {
            Chase defaults = defaults();
            return new Chase(
                    bool(nbt, "Enabled", defaults.enabled()),
                    nbt.contains("WalkingSpeed", Tag.TAG_ANY_NUMERIC) ? nbt.getInt("WalkingSpeed")
                            : nbt.contains("Speed", Tag.TAG_ANY_NUMERIC) ? fromLegacyMultiplier(nbt.getFloat("Speed"))
                            : defaults.walkingSpeed(),
                    decimal(nbt, "StopDistance", defaults.stopDistance()),
                    decimal(nbt, "MaxDistance", defaults.maxDistance()),
                    integer(nbt, "DurationTicks", integer(nbt, "TimeoutTicks", defaults.durationTicks())),
                    bool(nbt, "ReturnHome", defaults.returnHome()));
        }
    }

    /**
     * Where the player is put when battle starts. Mode "front" searches a free spot playerDistance
     * blocks in front of the trainer; mode "world" uses the fixed offset from the trainer's home.
     */
    public record BattlePositioning(boolean enabled, float playerDistance, String mode, float offsetX, float offsetY,
            float offsetZ, PokemonSendout pokemonSendout) {
        public BattlePositioning {
            mode = "world".equals(mode) ? "world" : "front";
            pokemonSendout = pokemonSendout == null ? PokemonSendout.defaults() : pokemonSendout;
        }

        /** In-front positioning at the given distance, with no offsets and no Pokémon sendout. */
        public BattlePositioning(boolean enabled, float playerDistance) {
            this(enabled, playerDistance, "front", 0.0F, 0.0F, 0.0F, PokemonSendout.defaults());
        }

        public static BattlePositioning defaults() {
            return new BattlePositioning(false, 3.0F);
        }

        public boolean worldOffset() {
            return "world".equals(mode);
        }

        public BattlePositioning withEnabled(boolean value) {
            return new BattlePositioning(value, playerDistance, mode, offsetX, offsetY, offsetZ, pokemonSendout);
        }

        public BattlePositioning withMode(String value) {
            return new BattlePositioning(enabled, playerDistance, value, offsetX, offsetY, offsetZ, pokemonSendout);
        }

        public BattlePositioning withPokemonSendout(PokemonSendout value) {
            return new BattlePositioning(enabled, playerDistance, mode, offsetX, offsetY, offsetZ, value);
        }

        CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putBoolean("Enabled", enabled);
            nbt.putFloat("PlayerDistance", playerDistance);
            nbt.putString("Mode", mode);
            nbt.putFloat("OffsetX", offsetX);
            nbt.putFloat("OffsetY", offsetY);
            nbt.putFloat("OffsetZ", offsetZ);
            nbt.put("PokemonSendout", pokemonSendout.toNbt());
            return nbt;
        }

        static BattlePositioning fromNbt(CompoundTag nbt) {
            return new BattlePositioning(
                    nbt.getBoolean("Enabled"),
                    decimal(nbt, "PlayerDistance", 3.0F),
                    string(nbt, "Mode", "front"),
                    nbt.getFloat("OffsetX"),
                    nbt.getFloat("OffsetY"),
                    nbt.getFloat("OffsetZ"),
                    PokemonSendout.fromNbt(nbt.getCompound("PokemonSendout")));
        }
    }

    /** Where the trainer's Pokemon appear, as an offset from the trainer's position at battle start. */
    public record PokemonSendout(boolean enabled, float offsetX, float offsetY, float offsetZ) {
        public static PokemonSendout defaults() {
            return new PokemonSendout(false, 0.0F, 0.0F, 2.0F);
        }

        public PokemonSendout withEnabled(boolean value) {
            return new PokemonSendout(value, offsetX, offsetY, offsetZ);
        }

        CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putBoolean("Enabled", enabled);
            nbt.putFloat("OffsetX", offsetX);
            nbt.putFloat("OffsetY", offsetY);
            nbt.putFloat("OffsetZ", offsetZ);
            return nbt;
        }

        static PokemonSendout fromNbt(CompoundTag nbt) {
            PokemonSendout defaults = defaults();
            return new PokemonSendout(
                    nbt.getBoolean("Enabled"),
                    decimal(nbt, "OffsetX", defaults.offsetX()),
                    decimal(nbt, "OffsetY", defaults.offsetY()),
                    decimal(nbt, "OffsetZ", defaults.offsetZ()));
        }
    }

    /**
     * What happens between battles with the same trainer. entityAfterUse is the removed legacy
     * after-use setting; migration turns it into round actions and resets it to "stay".
     */
    public record EncounterPolicy(Rematch rematch, Cooldown cooldown, Availability availability,
            String entityAfterUse, boolean requireVisibleNpc) {
        public EncounterPolicy {
            rematch = rematch == null ? Rematch.defaults() : rematch;
            cooldown = cooldown == null ? Cooldown.defaults() : cooldown;
            availability = availability == null ? Availability.defaults() : availability;
            entityAfterUse = entityAfterUse == null || entityAfterUse.isBlank() ? "stay" : entityAfterUse;
        }

        public static EncounterPolicy defaults() {
            return new EncounterPolicy(Rematch.defaults(), Cooldown.defaults(), Availability.defaults(), "stay", true);
        }

        public EncounterPolicy withRematch(Rematch value) {
            return new EncounterPolicy(value, cooldown, availability, entityAfterUse, requireVisibleNpc);
        }

        public EncounterPolicy withCooldown(Cooldown value) {
            return new EncounterPolicy(rematch, value, availability, entityAfterUse, requireVisibleNpc);
        }

        EncounterPolicy withAvailability(Availability value) {
            return new EncounterPolicy(rematch, cooldown, value, entityAfterUse, requireVisibleNpc);
        }

        EncounterPolicy withEntityAfterUse(String value) {
            return new EncounterPolicy(rematch, cooldown, availability, value, requireVisibleNpc);
        }

        CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.put("Rematch", rematch.toNbt());
            nbt.put("Cooldown", cooldown.toNbt());
            nbt.put("Availability", availability.toNbt());
            nbt.putString("EntityAfterUse", entityAfterUse);
            nbt.putBoolean("RequireVisibleNpc", requireVisibleNpc);
            return nbt;
        }

        static EncounterPolicy fromNbt(CompoundTag nbt) {
            return new EncounterPolicy(
                    Rematch.fromNbt(nbt.getCompound("Rematch")),
                    nbt.contains("Cooldown", Tag.TAG_COMPOUND) ? Cooldown.fromNbt(nbt.getCompound("Cooldown")) : Cooldown.defaults(),
                    Availability.fromNbt(nbt.getCompound("Availability")),
                    string(nbt, "EntityAfterUse", "stay"),
                    bool(nbt, "RequireVisibleNpc", true));
        }
    }

    /**
     * Rematches after the first clear. A negative maxRematches means unlimited; startRound is the
     * zero-based round rematches begin at; roundMode is "fixed", "continue" or "loop".
     */
    public record Rematch(boolean enabled, int maxRematches, int startRound, String roundMode) {
        public Rematch {
            roundMode = roundMode == null || roundMode.isBlank() ? "fixed" : roundMode;
        }

        public static Rematch defaults() {
            return new Rematch(false, 0, 0, "fixed");
        }

        CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putBoolean("Enabled", enabled);
            nbt.putInt("MaxRematches", maxRematches);
            nbt.putInt("StartRound", startRound);
            nbt.putString("RoundMode", roundMode);
            return nbt;
        }

        static Rematch fromNbt(CompoundTag nbt) {
            return new Rematch(nbt.getBoolean("Enabled"), nbt.getInt("MaxRematches"), nbt.getInt("StartRound"),
                    string(nbt, "RoundMode", "fixed"));
        }
    }

    /**
     * The wait after a finished battle before the trainer can be challenged again; 0 or less turns
     * it off. Scope "npc" shares one wait for all players, any other scope keeps one per player.
     */
    public record Cooldown(int ticks, String scope) {
        public Cooldown {
            scope = scope == null || scope.isBlank() ? "player" : scope;
        }

        public static Cooldown defaults() {
            return new Cooldown(100, "player");
        }

        CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putInt("Ticks", ticks);
            nbt.putString("Scope", scope);
            return nbt;
        }

        static Cooldown fromNbt(CompoundTag nbt) {
            return new Cooldown(integer(nbt, "Ticks", 100), string(nbt, "Scope", "player"));
        }
    }

    /**
     * Whether an NPC may be battled again once used. Mode "always" never blocks, "once" blocks for
     * good after completion, "cooldown" blocks for cooldownTicks. Scope "global" shares the state
     * across players, "player" keeps it per player. completeOn says which outcome marks the NPC
     * used: "win", or "battle_end" for any finished battle.
     */
    public record Availability(String mode, String scope, String completeOn, int cooldownTicks) {
        public Availability {
            mode = mode == null || mode.isBlank() ? "always" : mode;
            scope = scope == null || scope.isBlank() ? "player" : scope;
            completeOn = completeOn == null || completeOn.isBlank() ? "win" : completeOn;
        }

        public static Availability defaults() {
            return new Availability("always", "player", "win", 0);
        }

        /** Whether a battle that ended with this outcome marks the NPC used. */
        public boolean completes(String outcome) {
            if (outcome == null || outcome.isBlank()) return false;
            return "battle_end".equals(completeOn) ? TrainerBattleCooldowns.completed(outcome) : "win".equals(outcome);
        }

        /**
         * An "always" policy is the behaviour NPCs had before availability existed: nothing is
         * recorded for it, so no player or world state is ever written.
         */
        public boolean legacyPolicy() {
            return "always".equals(mode);
        }

        CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putString("Mode", mode);
            nbt.putString("Scope", scope);
            nbt.putString("CompleteOn", completeOn);
            nbt.putInt("CooldownTicks", cooldownTicks);
            return nbt;
        }

        static Availability fromNbt(CompoundTag nbt) {
            return new Availability(string(nbt, "Mode", "always"), string(nbt, "Scope", "player"),
                    string(nbt, "CompleteOn", "win"), nbt.getInt("CooldownTicks"));
        }
    }

    /**
     * The flat rule set older files kept; it is read only to migrate into {@link EncounterPolicy}
     * and {@link BattleConfig}.
     */
    public record BattleRules(String levelPolicy, Availability availability, String entityAfterUse,
            boolean naturalDrops, CobbleTrainerRound.RewardGroup battleRewards) {
        public BattleRules {
            levelPolicy = levelPolicy == null || levelPolicy.isBlank() ? "keep" : levelPolicy;
            availability = availability == null ? Availability.defaults() : availability;
            entityAfterUse = entityAfterUse == null || entityAfterUse.isBlank() ? "stay" : entityAfterUse;
            battleRewards = battleRewards == null ? CobbleTrainerRound.RewardGroup.defaults() : battleRewards;
        }
    }

    /**
     * Levels for a battle. Mode "keep" uses the authored levels, "fixed" sets every trainer
     * Pokemon to fixedLevel (and the player's too when scope is "both"), "player_party_average"
     * shifts the authored levels so their mean is the player's party mean plus averageOffset.
     */
    public record LevelSettings(String mode, int fixedLevel, int averageOffset, String scope) {
        public LevelSettings {
            mode = mode == null || mode.isBlank() ? "keep" : mode;
            scope = scope == null || scope.isBlank() ? "trainer" : scope;
        }

        public static LevelSettings defaults() {
            return new LevelSettings("keep", 50, 0, "trainer");
        }

        /**
         * The old flat level policy forced both sides, since it was applied to the player's battle
         * copies as well as the opponent.
         */
        public static LevelSettings fromLegacy(String levelPolicy, int fixedLevel) {
            return new LevelSettings(levelPolicy, fixedLevel, 0, "both");
        }

        public LevelSettings withMode(String value) {
            return new LevelSettings(value, fixedLevel, averageOffset, scope);
        }

        public LevelSettings withFixedLevel(int value) {
            return new LevelSettings(mode, value, averageOffset, scope);
        }

        public LevelSettings withAverageOffset(int value) {
            return new LevelSettings(mode, fixedLevel, value, scope);
        }

        public LevelSettings withScope(String value) {
            return new LevelSettings(mode, fixedLevel, averageOffset, value);
        }

        CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.putString("Mode", mode);
            nbt.putInt("FixedLevel", fixedLevel);
            nbt.putInt("AverageOffset", averageOffset);
            nbt.putString("Scope", scope);
            return nbt;
        }

        static LevelSettings fromNbt(CompoundTag nbt) {
            return new LevelSettings(string(nbt, "Mode", "keep"), integer(nbt, "FixedLevel", 50),
                    nbt.getInt("AverageOffset"), string(nbt, "Scope", "trainer"));
        }
    }

    /**
     * The battle rules a round runs with: levels, whether the trainer's Pokemon drop loot, whether
     * they may be caught, and the format and item rules.
     */
    public record BattleConfig(LevelSettings levelSettings, boolean naturalDrops, String capturePolicy,
            BattleRuleSettings rules) {
        public BattleConfig {
            levelSettings = levelSettings == null ? LevelSettings.defaults() : levelSettings;
            capturePolicy = capturePolicy == null || capturePolicy.isBlank() ? "allow" : capturePolicy;
            rules = rules == null ? BattleRuleSettings.defaults() : rules;
        }

        public static BattleConfig defaults() {
            return new BattleConfig(LevelSettings.defaults(), false, "allow", BattleRuleSettings.defaults());
        }

        public static BattleConfig fromLegacy(BattleRules rules) {
            if (rules == null) return defaults();
            return new BattleConfig(LevelSettings.fromLegacy(rules.levelPolicy(), 50), rules.naturalDrops(), "allow",
                    BattleRuleSettings.defaults());
        }

        public String levelPolicy() {
            return levelSettings.mode();
        }

        public int fixedLevel() {
            return levelSettings.fixedLevel();
        }

        /** The level every battler is set to, or 0 when levels are not forced. */
        public int forcedLevel() {
            return "fixed".equals(levelSettings.mode()) ? levelSettings.fixedLevel() : 0;
        }

        /** The level the player's team is set to: only a fixed level with scope "both" reaches it. */
        public int playerForcedLevel() {
            return "both".equals(levelSettings.scope()) ? forcedLevel() : 0;
        }

        public boolean captureAllowed() {
            return !"deny".equals(capturePolicy);
        }

        public BattleConfig withLevelSettings(LevelSettings value) {
            return new BattleConfig(value, naturalDrops, capturePolicy, rules);
        }

        public BattleConfig withRules(BattleRuleSettings value) {
            return new BattleConfig(levelSettings, naturalDrops, capturePolicy, value);
        }

        /** The rules have only a JSON form, so they are kept as JSON text inside the compound. */
        public CompoundTag toNbt() {
            CompoundTag nbt = new CompoundTag();
            nbt.put("LevelSettings", levelSettings.toNbt());
            nbt.putBoolean("NaturalDrops", naturalDrops);
            nbt.putString("CapturePolicy", capturePolicy);
            nbt.putString("RulesJson", rules.toJson().toString());
            return nbt;
        }

        public static BattleConfig fromNbt(CompoundTag nbt) {
            if (nbt == null) return defaults();
            LevelSettings level = nbt.contains("LevelSettings", Tag.TAG_COMPOUND)
                    ? LevelSettings.fromNbt(nbt.getCompound("LevelSettings"))
                    : LevelSettings.fromLegacy(string(nbt, "LevelPolicy", "keep"), integer(nbt, "FixedLevel", 50));
            JsonObject rules = null;
            String rulesJson = nbt.getString("RulesJson");
            if (!rulesJson.isBlank()) {
                try {
                    rules = JsonParser.parseString(rulesJson).getAsJsonObject();
                } catch (RuntimeException invalid) {
                    CobbleNpcMod.LOGGER.warn("Ignoring unreadable trainer battle rules: {}", invalid.getMessage());
                }
            }
            return new BattleConfig(level, nbt.getBoolean("NaturalDrops"), string(nbt, "CapturePolicy", "allow"),
                    BattleRuleSettings.fromJson(rules));
        }
    }

    private static String string(CompoundTag nbt, String key, String fallback) {
        return nbt != null && nbt.contains(key, Tag.TAG_STRING) ? nbt.getString(key) : fallback;
    }

    private static int integer(CompoundTag nbt, String key, int fallback) {
        return nbt != null && nbt.contains(key, Tag.TAG_ANY_NUMERIC) ? nbt.getInt(key) : fallback;
    }

    private static float decimal(CompoundTag nbt, String key, float fallback) {
        return nbt != null && nbt.contains(key, Tag.TAG_ANY_NUMERIC) ? nbt.getFloat(key) : fallback;
    }

    private static boolean bool(CompoundTag nbt, String key, boolean fallback) {
        return nbt != null && nbt.contains(key, Tag.TAG_ANY_NUMERIC) ? nbt.getBoolean(key) : fallback;
    }
}
