/*
 * Applies visual model and animation settings to NPC entities from scripts and tools, validates
 * them, and pushes changes to clients. Each settings change runs in the same order: validate,
 * reconfigure the CustomNPCs renderer through reflection when the NPC is one, store through
 * NpcModelSettingsStore, broadcast through NpcModelNetwork.sync, then ask the NPC to refresh its
 * clients. The animation playback methods store nothing and only send a one-off play request.
 * Script callers may pass either a LivingEntity or a wrapper exposing getMCEntity, which
 * resolveTarget unwraps.
 */
package net.pelrevel.dce.core.npcmodel;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.pelrevel.dce.core.DochiGameEditorMod;
import net.pelrevel.dce.core.DochiGameEditorUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;

public final class NpcModelApi {
    /** Inclusive safety limits for script-controlled playback duration. */
    public static final int MIN_PLAYBACK_DURATION_TICKS = 1;
    /** 30 seconds at 20 Minecraft ticks per second. */
    public static final int MAX_PLAYBACK_DURATION_TICKS = 600;

    private NpcModelApi() {}

    public static NpcModelSettings settings(LivingEntity npc) {
        return NpcModelSettingsStore.loadExplicit(npc);
    }
    public static boolean hasSettings(LivingEntity npc) { return NpcModelSettingsStore.hasExplicit(npc); }
    /**
     * Fire-and-forget variant: a failure is only logged, and the caller cannot tell whether
     * anything was stored.
     */
    public static void saveSettings(LivingEntity npc, NpcModelSettings settings) {
        ApplyResult result = saveSettingsChecked(npc, settings);
        if (!result.success()) DochiGameEditorMod.log("NPC model apply failed: " + result.message());
    }
    public static JsonObject exportSettingsJson(LivingEntity npc) { return settings(npc).toJson(); }
    /**
     * Null arguments are ignored silently; invalid JSON content surfaces only as a logged apply
     * failure.
     */
    public static void importSettingsJson(LivingEntity npc, JsonObject json) {
        if (npc != null && json != null) saveSettings(npc, NpcModelSettings.fromJson(json));
    }

    /** Saves settings and reports any renderer/provider failure back to the caller. */
    public static ApplyResult saveSettingsChecked(
            LivingEntity npc,
            NpcModelSettings settings
    ) {
        if (npc == null || settings == null) {
            return ApplyResult.failure("NPC model target or settings are missing.");
        }
        // Validation, storage and the returned result all work on the object returned by copy(),
        // not on the caller's instance.
        NpcModelSettings effective = settings.copy();
        // A Gecko path is accepted if the asset store recognises it as a geometry or animation
        // file, or if it parses as a resource location.
        if (effective.usesGeckoLib()
                && (!validModelPath(effective.model)
                || !validAnimationPath(effective.animation))) {
            return ApplyResult.failure("Gecko model or animation path is invalid.");
        }
        // The id must parse, be registered, and create a living entity in the NPC's world; the
        // PLAYER type is refused as well. The created instance is only inspected, never kept.
        if (effective.usesModdedEntity()) {
            ResourceLocation id = ResourceLocation.tryParse(effective.model);
            EntityType<?> type = id == null
                    ? null
                    : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
            Entity modelEntity = type == null
                    ? null
                    : type.create(npc.level());
            if (!(modelEntity instanceof LivingEntity)
                    || modelEntity.getType() == EntityType.PLAYER) {
                return ApplyResult.failure(
                        "The selected entity model is not a living entity."
                );
            }
        }
        // The renderer is switched before anything is stored, so a rejected switch leaves the
        // stored settings unchanged. simpleRender is true only for a modded entity model without a
        // texture override; a null model id is passed for every other provider.
        if (DochiGameEditorUtil.isCustomNpc(npc)) {
            String modelId = effective.usesModdedEntity() ? effective.model : null;
            boolean simpleRender = effective.usesModdedEntity()
                    && !effective.usesEntityTextureOverride();
            if (!setCustomNpcRenderer(npc, modelId, simpleRender)) {
                return ApplyResult.failure(
                        "CustomNPCs rejected the selected renderer."
                );
            }
        }
        // Storing comes before sync so the broadcast carries the new values; updateClient runs
        // last.
        NpcModelSettingsStore.save(npc, effective);
        NpcModelNetwork.sync(npc);
        updateCustomNpc(npc);
        return ApplyResult.success(effective);
    }

    private static boolean validModelPath(String path) {
        return NpcModelAssetStore.isGeometryPath(path)
                || ResourceLocation.tryParse(path) != null;
    }

    private static boolean validAnimationPath(String path) {
        return NpcModelAssetStore.isAnimationPath(path)
                || ResourceLocation.tryParse(path) != null;
    }

    public static boolean playAnimation(Object target, String provider, String animation, double speed, int durationTicks) {
        return playAnimation(target, provider, animation, "once", speed, durationTicks);
    }

    public static boolean playAnimation(
            Object target,
            String provider,
            String animation,
            String playback,
            double speed,
            int durationTicks
    ) {
        LivingEntity npc = resolveTarget(target);
        // An unknown playback name yields null and the request is rejected.
        String policy = NpcAnimationBinding.playbackFromName(playback);
        // Speed must be finite and within 0 to 32 inclusive, and the duration within 1 to 600
        // ticks. For example, speed 1.5 for 40 ticks passes, while 0 or 601 ticks fails.
        if (npc == null || animation == null || animation.isBlank()
                || policy == null
                || !Double.isFinite(speed) || speed < 0.0 || speed > 32.0
                || !validDuration(durationTicks)) {
            return false;
        }
        NpcAnimationBinding request =
                NpcAnimationBinding.of(provider, animation, policy, speed);
        // Checked on the provider produced by NpcAnimationBinding.of, not on the raw argument;
        // "model" is not accepted for playback.
        if ("model".equals(request.provider)) return false;
        // For GeckoLib, the requested clip is resolved against the NPC's stored settings before it
        // is sent.
        if ("geckolib".equals(request.provider)) {
            request.clip = NpcGeckoAnimationRequest.resolveClip(
                    NpcModelSettingsStore.load(npc),
                    request.clip
            );
        }

        // Returning true means only that the request was sent, not that any client played it.
        NpcModelNetwork.playAnimation(
                npc,
                request.provider,
                request.clip,
                request.playback,
                request.speedMultiplier,
                durationTicks
        );
        return true;
    }

    /** Plays the configured binding for a behavior id. */
    public static boolean playBehavior(
            Object target,
            String behaviorId,
            int durationTicks
    ) {
        // Only the duration comes from the caller; provider, clip, playback mode and speed all
        // come from the stored binding for this behavior.
        LivingEntity npc = resolveTarget(target);
        if (npc == null || !validDuration(durationTicks)) return false;
        NpcModelSettings settings = NpcModelSettingsStore.load(npc);
        NpcAnimationBinding binding = settings.resolvedBehavior(behaviorId);
        if (binding == null || binding.clip.isBlank()) return false;
        String provider = binding.resolvedProvider(settings);
        if ("model".equals(provider)) return false;
        NpcModelNetwork.playAnimation(
                npc,
                provider,
                binding.clip,
                binding.playback,
                binding.speedMultiplier,
                durationTicks
        );
        return true;
    }

    /** Binds a behavior id to an animation. */
    public static boolean setBehavior(
            Object target,
            String behaviorId,
            String provider,
            String animation,
            double speed,
            int playbackMode
    ) {
        LivingEntity npc = resolveTarget(target);
        // The script's numeric playback mode is mapped to a policy name; an unrecognised mode
        // gives null and rejects the call.
        String behavior = NpcModelSettings.normalizeBehaviorId(behaviorId);
        String playback = NpcAnimationBinding.playbackFromScriptMode(
                playbackMode
        );
        if (npc == null || behavior.isBlank() || animation == null
                || animation.isBlank() || playback == null
                || !Double.isFinite(speed) || speed < 0.0 || speed > 32.0) {
            return false;
        }
        NpcAnimationBinding binding = NpcAnimationBinding.of(
                provider,
                animation,
                playback,
                speed
        );
        if ("model".equals(binding.provider)) return false;
        NpcModelSettings settings = NpcModelSettingsStore.load(npc);
        // An existing binding with the same normalised behavior id is overwritten.
        settings.behaviors.put(behavior, binding);
        NpcModelSettingsStore.save(npc, settings);
        NpcModelNetwork.sync(npc);
        updateCustomNpc(npc);
        return true;
    }

    public static boolean clearBehavior(Object target, String behaviorId) {
        LivingEntity npc = resolveTarget(target);
        if (npc == null) return false;
        NpcModelSettings settings = NpcModelSettingsStore.load(npc);
        boolean removed = settings.behaviors.remove(
                NpcModelSettings.normalizeBehaviorId(behaviorId)
        ) != null;
        // When no binding existed, nothing is saved, synced or refreshed.
        if (!removed) return false;
        NpcModelSettingsStore.save(npc, settings);
        NpcModelNetwork.sync(npc);
        updateCustomNpc(npc);
        return true;
    }

    public static boolean useModdedEntityModel(Object target, String entityTypeId) {
        LivingEntity npc = resolveTarget(target);
        // The id is trimmed and lower-cased, and the cleaned form is what gets stored, so "
        // Mod:Boss " is saved as "mod:boss".
        String clean = entityTypeId == null ? "" : entityTypeId.trim().toLowerCase();
        ResourceLocation id = ResourceLocation.tryParse(clean);
        if (npc == null || !DochiGameEditorUtil.isCustomNpc(npc) || id == null) return false;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        // As in saveSettingsChecked, a throwaway instance is created only to confirm the type is a
        // living, non-player entity.
        Entity modelEntity = type == null ? null : type.create(npc.level());
        if (!(modelEntity instanceof LivingEntity) || modelEntity.getType() == EntityType.PLAYER) {
            return false;
        }
        // Always uses simple rendering, regardless of any entity texture override in the stored
        // settings.
        if (!setCustomNpcRenderer(npc, clean, true)) return false;

        // Only provider and model change; all other stored settings, including behavior bindings,
        // are kept.
        NpcModelSettings settings = NpcModelSettingsStore.load(npc);
        settings.provider = "entity";
        settings.model = clean;
        NpcModelSettingsStore.save(npc, settings);
        NpcModelNetwork.sync(npc);
        updateCustomNpc(npc);
        return true;
    }

    public static boolean useGeckoLibModel(
            Object target,
            String modelPath,
            String animationPath
    ) {
        LivingEntity npc = resolveTarget(target);
        if (npc == null || !DochiGameEditorUtil.isCustomNpc(npc)) return false;
        // Goes through saveSettingsChecked, so the Gecko path validation and the renderer switch
        // apply here too.
        NpcModelSettings settings = NpcModelSettingsStore.loadExplicit(npc);
        settings.provider = "geckolib";
        settings.model = modelPath == null ? "" : modelPath;
        settings.animation = animationPath == null ? "" : animationPath;
        return saveSettingsChecked(npc, settings).success();
    }

    public static boolean useCustomNpcModel(Object target) {
        LivingEntity npc = resolveTarget(target);
        if (npc == null || !DochiGameEditorUtil.isCustomNpc(npc)) return false;
        // A null model id with simple rendering off returns the NPC to its own CustomNPCs model.
        if (!setCustomNpcRenderer(npc, null, false)) return false;
        NpcModelSettings settings = NpcModelSettingsStore.load(npc);
        settings.provider = "customnpcs";
        settings.model = "";
        NpcModelSettingsStore.save(npc, settings);
        NpcModelNetwork.sync(npc);
        updateCustomNpc(npc);
        return true;
    }

    public static LivingEntity resolveTarget(Object target) {
        // A LivingEntity is used directly. Any other object needs a public no-argument getMCEntity
        // returning a LivingEntity; anything else, including reflection failures, gives null.
        if (target instanceof LivingEntity living) return living;
        if (target == null) return null;
        try {
            Method method = target.getClass().getMethod("getMCEntity");
            Object value = method.invoke(target);
            return value instanceof LivingEntity living ? living : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static boolean setCustomNpcRenderer(
            LivingEntity npc,
            String modelId,
            boolean simpleRender
    ) {
        try {
            // Reads the NPC's display and modelData objects, calls display.setModel(String), then
            // writes modelData.simpleRender. setModel has already run by the time a missing
            // simpleRender field returns false.
            Object display = fieldValue(npc, "display");
            Object modelData = fieldValue(npc, "modelData");
            if (display == null || modelData == null) return false;
            display.getClass().getMethod("setModel", String.class)
                    .invoke(display, modelId);
            Field simple = findField(modelData.getClass(), "simpleRender");
            if (simple == null) return false;
            simple.setBoolean(modelData, simpleRender);
            return true;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            DochiGameEditorMod.log("Fabric CustomNPC renderer change failed: "
                    + exception.getClass().getSimpleName() + ": "
                    + exception.getMessage());
            return false;
        }
    }

    private static Object fieldValue(Object owner, String name)
            throws IllegalAccessException {
        // A null owner or a field that cannot be found both yield null.
        Field field = owner == null ? null : findField(owner.getClass(), name);
        return field == null ? null : field.get(owner);
    }

    /**
     * getDeclaredField sees only fields declared on one class, so the search walks up the
     * superclass chain and returns the first match, made accessible; null if no class declares the
     * name.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                Field field = cursor.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        return null;
    }

    private static void updateCustomNpc(LivingEntity npc) {
        // Clients are refreshed only when the NPC has a public no-argument updateClient; its
        // absence or any failure is ignored.
        try { npc.getClass().getMethod("updateClient").invoke(npc); }
        catch (ReflectiveOperationException | RuntimeException ignored) {}
    }

    private static boolean validDuration(int durationTicks) {
        return durationTicks >= MIN_PLAYBACK_DURATION_TICKS
                && durationTicks <= MAX_PLAYBACK_DURATION_TICKS;
    }

    /**
     * On success, settings holds a copy of what was stored and the message is empty. On failure,
     * settings holds the defaults and the message explains the rejection.
     */
    public record ApplyResult(boolean success, String message, NpcModelSettings settings) {
        private static ApplyResult success(NpcModelSettings settings) {
            return new ApplyResult(true, "", settings.copy());
        }

        private static ApplyResult failure(String message) {
            return new ApplyResult(false, message, NpcModelSettings.defaults());
        }
    }
}
