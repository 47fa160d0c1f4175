package net.pelrevel.dce.core.npcmodel;

import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * One animation an NPC plays for a behavior (idle, walk, attack, ...) or for a one-off request:
 * which animation system plays it, the clip name, how it plays out, and its speed.
 *
 * <p>The fields are public and mutable because the editor and the network code fill them in
 * step by step; {@link #clamp()} brings any such value back into the accepted form.
 */
public final class NpcAnimationBinding {
    /** Plays with the NPC's own model renderer, whichever that is; see resolvedProvider. */
    public static final String PROVIDER_MODEL = "model";
    public static final String PLAYBACK_LOOP = "loop";
    public static final String PLAYBACK_ONCE = "once";
    public static final String PLAYBACK_HOLD_LAST = "hold_last";
    /** The speed multiplier is used as given. */
    public static final String SPEED_FIXED = "fixed";
    /** The speed multiplier is scaled by the NPC's walking speed; see NpcAnimationSpeed. */
    public static final String SPEED_WALKING = "walking";
    public static final double MAX_SPEED = 32.0;
    /** Clip names longer than this cannot be typed in the editor and are cut. */
    public static final int MAX_CLIP_LENGTH = 96;

    public String provider = PROVIDER_MODEL;
    public String clip = "";
    public String playback = PLAYBACK_LOOP;
    public double speedMultiplier = 1.0;
    public String speedMode = SPEED_FIXED;

    public NpcAnimationBinding() {
    }

    public static NpcAnimationBinding of(String provider, String clip, String playback, double speed) {
        NpcAnimationBinding binding = of(provider, clip, playback, SPEED_FIXED);
        binding.speedMultiplier = speed;
        binding.clamp();
        return binding;
    }

    public static NpcAnimationBinding of(String provider, String clip, String playback, String speedMode) {
        NpcAnimationBinding binding = new NpcAnimationBinding();
        binding.provider = provider;
        binding.clip = clip;
        binding.playback = playback;
        binding.speedMode = speedMode;
        binding.clamp();
        return binding;
    }

    /**
     * The playback policy a name stands for, or null when it names none. Case, surrounding space
     * and '-' for '_' are forgiven, and "hold" is short for hold_last.
     */
    public static String playbackFromName(String name) {
        String clean = name == null ? "" : name.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (clean) {
            case "loop", "repeat" -> PLAYBACK_LOOP;
            case "once", "play_once" -> PLAYBACK_ONCE;
            case "hold_last", "hold", "hold_last_frame" -> PLAYBACK_HOLD_LAST;
            default -> null;
        };
    }

    /** Scripts pass 0 for once, 1 for loop and 2 for hold_last; anything else gives null. */
    public static String playbackFromScriptMode(int mode) {
        return switch (mode) {
            case 0 -> PLAYBACK_ONCE;
            case 1 -> PLAYBACK_LOOP;
            case 2 -> PLAYBACK_HOLD_LAST;
            default -> null;
        };
    }

    /**
     * The animation system that actually plays this binding. "model" follows the NPC's renderer:
     * GeckoLib clips for a GeckoLib model, the entity's own animations for a modded entity model.
     * A CustomNPCs model has no clips of its own, so "model" stays unresolved and callers refuse it.
     */
    public String resolvedProvider(NpcModelSettings settings) {
        if (!PROVIDER_MODEL.equals(provider)) return provider;
        if (settings == null) return PROVIDER_MODEL;
        if (settings.usesGeckoLib()) return "geckolib";
        if (settings.usesModdedEntity()) return "entity";
        return PROVIDER_MODEL;
    }

    public boolean isLoop() {
        return PLAYBACK_LOOP.equals(playback);
    }

    public boolean holdsLastFrame() {
        return PLAYBACK_HOLD_LAST.equals(playback);
    }

    /**
     * Normalises every field in place: a known provider (anything else plays with the model), a
     * trimmed clip of at most 96 characters, a known playback (loop when unknown), a finite speed
     * from 0 to 32 (1 when not finite) and a known speed mode.
     */
    public void clamp() {
        provider = normalizeProvider(provider);
        clip = clip == null ? "" : clip.trim();
        if (clip.length() > MAX_CLIP_LENGTH) clip = clip.substring(0, MAX_CLIP_LENGTH);
        String known = playbackFromName(playback);
        playback = known == null ? PLAYBACK_LOOP : known;
        speedMultiplier = Double.isFinite(speedMultiplier)
                ? Math.max(0.0, Math.min(MAX_SPEED, speedMultiplier)) : 1.0;
        speedMode = SPEED_WALKING.equalsIgnoreCase(speedMode == null ? "" : speedMode.trim())
                ? SPEED_WALKING : SPEED_FIXED;
    }

    public NpcAnimationBinding copy() {
        NpcAnimationBinding copy = new NpcAnimationBinding();
        copy.provider = provider;
        copy.clip = clip;
        copy.playback = playback;
        copy.speedMultiplier = speedMultiplier;
        copy.speedMode = speedMode;
        return copy;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("provider", provider);
        json.addProperty("clip", clip);
        json.addProperty("playback", playback);
        json.addProperty("speedMultiplier", speedMultiplier);
        json.addProperty("speedMode", speedMode);
        return json;
    }

    /** Missing or mistyped values keep the defaults; the result is always clamped. */
    public static NpcAnimationBinding fromJson(JsonObject json) {
        NpcAnimationBinding binding = new NpcAnimationBinding();
        if (json != null) {
            binding.provider = string(json, "provider", binding.provider);
            binding.clip = string(json, "clip", binding.clip);
            binding.playback = string(json, "playback", binding.playback);
            binding.speedMode = string(json, "speedMode", binding.speedMode);
            try {
                if (json.has("speedMultiplier")) binding.speedMultiplier = json.get("speedMultiplier").getAsDouble();
            } catch (RuntimeException ignored) {
                // Text that is not a number, as typed in the editor, keeps the default speed.
            }
        }
        binding.clamp();
        return binding;
    }

    private static String string(JsonObject json, String key, String fallback) {
        try {
            return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static String normalizeProvider(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (clean) {
            case "geckolib", "gecko" -> "geckolib";
            case "entity", "modded_entity" -> "entity";
            case "player_animator", "playeranimator" -> "player_animator";
            case "better_combat", "bettercombat" -> "better_combat";
            default -> PROVIDER_MODEL;
        };
    }
}
