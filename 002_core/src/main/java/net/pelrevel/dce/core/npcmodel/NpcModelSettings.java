package net.pelrevel.dce.core.npcmodel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * How an NPC is drawn and animated: its renderer ("customnpcs", "geckolib" or a modded "entity"),
 * the model and animation assets for that renderer, and one animation binding per behavior id.
 *
 * <p>Stored as JSON on the entity and in editor documents, so {@link #fromJson} accepts anything
 * and falls back field by field. Instances are mutable working copies; the store and the network
 * hand out {@link #copy()}s so no caller changes another's settings.
 */
public final class NpcModelSettings {
    public static final String PROVIDER_CUSTOM_NPCS = "customnpcs";
    public static final String PROVIDER_GECKOLIB = "geckolib";
    public static final String PROVIDER_ENTITY = "entity";

    public String provider = PROVIDER_CUSTOM_NPCS;
    /** A GeckoLib geometry path, or the entity type id for a modded entity model. */
    public String model = "";
    /** The GeckoLib animation file; unused by the other renderers. */
    public String animation = "";
    public double assetScale = 1.0;
    /**
     * For a modded entity model: true when the NPC's own skin replaces the entity's texture, in
     * which case the entity cannot use its simple renderer.
     */
    public boolean entityTextureOverride;
    /** Keyed by normalised behavior id, in the order they were added. */
    public final Map<String, NpcAnimationBinding> behaviors = new LinkedHashMap<>();

    public static NpcModelSettings defaults() {
        return new NpcModelSettings();
    }

    public boolean usesGeckoLib() {
        return PROVIDER_GECKOLIB.equals(provider);
    }

    public boolean usesModdedEntity() {
        return PROVIDER_ENTITY.equals(provider);
    }

    public boolean usesEntityTextureOverride() {
        return usesModdedEntity() && entityTextureOverride;
    }

    /**
     * True when clients need these settings at all: another renderer than CustomNPCs' own, or at
     * least one bound clip for an animation system. Plain CustomNPCs settings are not sent.
     */
    public boolean hasRuntimeIntegration() {
        if (!PROVIDER_CUSTOM_NPCS.equals(provider)) return true;
        for (NpcAnimationBinding binding : behaviors.values()) {
            if (binding != null && !binding.clip.isBlank()) return true;
        }
        return false;
    }

    /** The binding stored for exactly this behavior id, or null. */
    public NpcAnimationBinding behavior(String behaviorId) {
        return behaviors.get(normalizeBehaviorId(behaviorId));
    }

    /**
     * The binding to play for a behavior. A behavior without a clip of its own falls back along
     * the movement chain (sprint to walk, walk and any custom behavior to idle), so an NPC with
     * only an idle clip still animates. Reactions (attack, hurt, death) have no fallback: without
     * their own clip they return null and the caller keeps what it was doing.
     */
    public NpcAnimationBinding resolvedBehavior(String behaviorId) {
        String id = normalizeBehaviorId(behaviorId);
        while (!id.isEmpty()) {
            NpcAnimationBinding binding = behaviors.get(id);
            if (binding != null && !binding.clip.isBlank()) return binding;
            id = switch (id) {
                case "idle", "attack", "hurt", "death" -> "";
                case "sprint" -> "walk";
                default -> "idle";
            };
        }
        return null;
    }

    /** The clip played for a behavior, after fallback; empty when there is none. */
    public String clip(String behaviorId) {
        NpcAnimationBinding binding = resolvedBehavior(behaviorId);
        return binding == null ? "" : binding.clip;
    }

    /** Sets the behavior's own clip, creating its binding when missing. */
    public void setClip(String behaviorId, String clip) {
        String id = normalizeBehaviorId(behaviorId);
        if (id.isEmpty()) return;
        NpcAnimationBinding binding = behaviors.computeIfAbsent(id, key -> new NpcAnimationBinding());
        binding.clip = clip;
        binding.clamp();
    }

    /** Lower case, trimmed, inner spaces as '_'; null gives an empty id. */
    public static String normalizeBehaviorId(String behaviorId) {
        return behaviorId == null ? "" : behaviorId.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", "_");
    }

    public NpcModelSettings copy() {
        NpcModelSettings copy = new NpcModelSettings();
        copy.provider = provider;
        copy.model = model;
        copy.animation = animation;
        copy.assetScale = assetScale;
        copy.entityTextureOverride = entityTextureOverride;
        behaviors.forEach((id, binding) -> copy.behaviors.put(id, binding.copy()));
        return copy;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("provider", provider);
        json.addProperty("model", model);
        json.addProperty("animation", animation);
        json.addProperty("assetScale", assetScale);
        json.addProperty("entityTextureOverride", entityTextureOverride);
        JsonObject bindings = new JsonObject();
        behaviors.forEach((id, binding) -> bindings.add(id, binding.toJson()));
        json.add("behaviors", bindings);
        return json;
    }

    /**
     * Unknown providers read as CustomNPCs; a scale that is not a positive finite number reads as
     * 1; bindings that are not objects are skipped.
     */
    public static NpcModelSettings fromJson(JsonObject json) {
        NpcModelSettings settings = new NpcModelSettings();
        if (json == null) return settings;
        settings.provider = normalizeProvider(string(json, "provider", settings.provider));
        settings.model = string(json, "model", "").trim();
        settings.animation = string(json, "animation", "").trim();
        try {
            double scale = json.has("assetScale") ? json.get("assetScale").getAsDouble() : 1.0;
            settings.assetScale = Double.isFinite(scale) && scale > 0.0 ? scale : 1.0;
        } catch (RuntimeException ignored) {
            settings.assetScale = 1.0;
        }
        try {
            settings.entityTextureOverride = json.has("entityTextureOverride")
                    && json.get("entityTextureOverride").getAsBoolean();
        } catch (RuntimeException ignored) {
            settings.entityTextureOverride = false;
        }
        JsonElement bindings = json.get("behaviors");
        if (bindings != null && bindings.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : bindings.getAsJsonObject().entrySet()) {
                String id = normalizeBehaviorId(entry.getKey());
                if (!id.isEmpty() && entry.getValue().isJsonObject()) {
                    settings.behaviors.put(id, NpcAnimationBinding.fromJson(entry.getValue().getAsJsonObject()));
                }
            }
        }
        return settings;
    }

    private static String normalizeProvider(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (clean) {
            case "geckolib", "gecko" -> PROVIDER_GECKOLIB;
            case "entity", "modded_entity" -> PROVIDER_ENTITY;
            default -> PROVIDER_CUSTOM_NPCS;
        };
    }

    private static String string(JsonObject json, String key, String fallback) {
        try {
            return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
