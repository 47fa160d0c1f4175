/*
 * Plays keyframe animations on client mob entities. It adds one ModifierLayer carrying a
 * SpeedModifier to each mob's animation stack, obtained from Mob Player Animator by reflection.
 * apply creates or reuses the per-entity LayerState, resolves the animation from Player Animator's
 * registry (or, for the "better_combat" provider, from Better Combat's registry using the equipped
 * weapon's attack combo), and restarts playback only when the request signature changes. stop
 * clears the animation but keeps the layer attached, while prune and clear also remove layers from
 * their stacks. layers is an unsynchronized HashMap keyed by entity id, and failures are logged
 * once per distinct key.
 */
package net.pelrevel.dce.core.client.npcmodel;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.SpeedModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorMod;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.resources.ResourceLocation;

/**
 * Adapts Mob Player Animator at the NPC-entity boundary. Its layer API is
 * looked up reflectively when a layer is first needed.
 */
@Environment(EnvType.CLIENT)
public final class PlayerAnimatorRuntimeBridge implements PlayerAnimatorCompat.RuntimeBridge {
    private static final int DRM_LAYER_PRIORITY = 4500;
    /**
     * Keys of failures already logged, shared by all instances for the life of the class, so each
     * distinct failure kind produces only one log line.
     */
    private static final Set<String> REPORTED_FAILURES = ConcurrentHashMap.newKeySet();

    private final Map<Integer, LayerState> layers = new HashMap<>();

    @Override
    public void apply(LivingEntity target, String provider, String requested,
            double speed, String signature) {
        // Non-Mob targets get no layer. The failure is logged once per entity class and the call
        // does nothing.
        if (!(target instanceof Mob mob)) {
            reportFailure("not_mob|" + target.getClass().getName(),
                    "Player Animator target is not a Mob: "
                            + target.getClass().getName(), null);
            return;
        }
        // HashMap.computeIfAbsent stores nothing when createLayer returns null. A mob whose layer
        // creation failed is therefore tried again on the next apply, while the failure is logged
        // only once per mob class.
        LayerState state = layers.computeIfAbsent(target.getId(),
                ignored -> createLayer(mob));
        if (state == null) {
            layers.remove(target.getId());
            return;
        }

        String animationId = requested;
        KeyframeAnimation animation;
        if ("better_combat".equals(provider)) {
            ResolvedAnimation resolved = resolveBetterCombat(
                    target, state, requested, signature);
            animationId = resolved.id();
            animation = resolved.animation();
        } else {
            animation = resolvePlayerAnimation(requested);
        }

        // When the animation cannot be resolved, the layer stops playing instead of keeping the
        // previous animation running.
        if (animation == null) {
            reportFailure("missing_animation|" + provider + "|" + requested,
                    "Animation was not found: provider=" + provider
                            + " animation=" + requested
                            + " entity=" + target.getClass().getName(), null);
            state.stop();
            return;
        }
        // Appending the resolved id makes the signature change whenever a different attack
        // animation is chosen. For example, "sig1" becomes "sig1|slash", so a new combo step or a
        // weapon swap restarts playback.
        signature = signature + "|" + animationId;

        // Speed is updated on every call, even when the running animation is kept, so rate changes
        // apply immediately.
        state.speed.speed = (float) clampSpeed(speed);
        // An identical repeated request keeps the current player running instead of restarting
        // from the first frame. A new player is created only for a new signature or an empty
        // layer, such as after stop.
        if (!signature.equals(state.signature)
                || state.layer.getAnimation() == null) {
            state.layer.setAnimation(new KeyframeAnimationPlayer(animation));
            state.signature = signature;
        }
    }

    @Override
    public void stop(int entityId) {
        LayerState state = layers.get(entityId);
        if (state != null) {
            state.stop();
        }
    }

    @Override
    public void prune(Set<Integer> liveEntityIds) {
        // A null live set counts as "nothing alive", so every layer is detached and removed.
        layers.entrySet().removeIf(entry -> {
            if (liveEntityIds == null
                    || !liveEntityIds.contains(entry.getKey())) {
                entry.getValue().detach();
                return true;
            }
            return false;
        });
    }

    @Override
    public void clear() {
        for (LayerState state : layers.values()) {
            state.detach();
        }
        layers.clear();
    }

    /**
     * The reflective lookup is repeated on every call. The layer is pushed onto the mob's stack
     * and the stack is kept in LayerState so detach can remove the layer later.
     */
    private static LayerState createLayer(Mob mob) {
        try {
            Class<?> access = Class.forName(
                    "me.Thelnfamous1.mobplayeranimator.api.MobAnimationAccess");
            Method accessor = access.getMethod(
                    "getMobAnimLayer", Mob.class);
            Object stackValue = accessor.invoke(null, mob);
            if (!(stackValue instanceof AnimationStack stack)) {
                throw new IllegalStateException(
                        "MobAnimationAccess returned no AnimationStack");
            }
            ModifierLayer<IAnimation> layer = new ModifierLayer<>();
            SpeedModifier speed = new SpeedModifier(1.0f);
            // The modifier is attached to the layer, so changing state.speed.speed later changes
            // the playback rate of whatever the layer is playing.
            layer.addModifierLast(speed);
            stack.addAnimLayer(DRM_LAYER_PRIORITY, layer);
            return new LayerState(stack, layer, speed);
        } catch (ReflectiveOperationException | LinkageError
                | RuntimeException exception) {
            reportFailure("layer|" + mob.getClass().getName(),
                    "Mob Player Animator layer creation failed for "
                            + mob.getClass().getName(),
                    exception);
            return null;
        }
    }

    private static KeyframeAnimation resolvePlayerAnimation(String requested) {
        String clean = requested == null ? "" : requested.trim();
        if (clean.isBlank()) {
            return null;
        }
        // ResourceLocation.parse throws on ids it cannot accept. That failure, like an id with no
        // exact entry, falls through to the scan below.
        try {
            Object direct = PlayerAnimationRegistry.getAnimationOptional(
                            ResourceLocation.parse(clean))
                    .orElse(null);
            if (direct instanceof KeyframeAnimation animation) {
                return animation;
            }
        } catch (RuntimeException ignored) {
            // Fall back to case-insensitive id and path matching below.
        }
        // Matches the full id or only its path, ignoring case, so "Wave" finds an entry keyed
        // "example:wave". The first match in the registry map's iteration order is returned.
        for (Map.Entry<ResourceLocation, ?> entry
                : PlayerAnimationRegistry.getAnimations().entrySet()) {
            if ((entry.getKey().toString().equalsIgnoreCase(clean)
                    || entry.getKey().getPath().equalsIgnoreCase(clean))
                    && entry.getValue() instanceof KeyframeAnimation animation) {
                return animation;
            }
        }
        return null;
    }

    private static ResolvedAnimation resolveBetterCombat(LivingEntity entity,
            LayerState state, String requested, String requestSignature) {
        String animationId = requested == null ? "" : requested.trim();
        // A blank id or "equipped_weapon" means the animation is taken from the attack list of the
        // main-hand weapon.
        if (animationId.isBlank()
                || "equipped_weapon".equalsIgnoreCase(animationId)) {
            animationId = equippedWeaponAnimation(
                    entity, state, requestSignature);
        }
        return new ResolvedAnimation(animationId,
                betterCombatAnimation(animationId));
    }

    /**
     * Returns "" when there is no weapon data, no attacks, or a reflection failure.
     * betterCombatAnimation turns "" into null, and apply then logs the animation as missing and
     * stops the layer.
     */
    private static String equippedWeaponAnimation(LivingEntity entity,
            LayerState state, String requestSignature) {
        try {
            Class<?> registry = Class.forName(
                    "net.bettercombat.logic.WeaponRegistry");
            Method getAttributes = registry.getMethod(
                    "getAttributes", net.minecraft.world.item.ItemStack.class);
            Object attributes = getAttributes.invoke(null, entity.getMainHandItem());
            Object attacks = attributes == null
                    ? null
                    : attributes.getClass().getMethod("attacks")
                    .invoke(attributes);
            int count = attacks == null ? 0 : Array.getLength(attacks);
            if (count < 1) {
                return "";
            }
            // The combo advances only when the caller's signature changes. Starting from -1 with
            // three attacks, successive new signatures select attacks 0, 1, 2, then 0 again, and a
            // repeated signature replays the same attack.
            if (!requestSignature.equals(state.comboSignature)) {
                state.comboIndex = Math.floorMod(state.comboIndex + 1, count);
                state.comboSignature = requestSignature;
            }
            // floorMod keeps an old index in range when the weapon's attack count shrinks. For
            // example, index 2 on a two-attack weapon selects attack 0.
            Object attack = Array.get(attacks,
                    Math.floorMod(state.comboIndex, count));
            Object result = attack == null
                    ? null
                    : attack.getClass().getMethod("animation").invoke(attack);
            return result == null ? "" : String.valueOf(result);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return "";
        }
    }

    private static KeyframeAnimation betterCombatAnimation(String animationId) {
        if (animationId == null || animationId.isBlank()) {
            return null;
        }
        try {
            Class<?> registry = Class.forName(
                    "net.bettercombat.client.animation.AnimationRegistry");
            // Tries an exact key, then a case-insensitive key, then Player Animator's registry. If
            // the field is not a Map, the method returns null without that last fallback.
            Field field = registry.getField("animations");
            Object value = field.get(null);
            if (value instanceof Map<?, ?> animations) {
                Object direct = animations.get(animationId);
                if (direct instanceof KeyframeAnimation animation) {
                    return animation;
                }
                for (Map.Entry<?, ?> entry : animations.entrySet()) {
                    if (String.valueOf(entry.getKey())
                            .equalsIgnoreCase(animationId)
                            && entry.getValue() instanceof KeyframeAnimation animation) {
                        return animation;
                    }
                }
                // Not in Better Combat's registry; try Player Animator's.
                return resolvePlayerAnimation(animationId);
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Fall back to Player Animator's registry when Better Combat's
            // registry can't be read.
            return resolvePlayerAnimation(animationId);
        }
    }

    /**
     * NaN and infinite speeds become normal speed 1.0, and finite values are clamped to 0 through
     * 32. For example, 50 becomes 32 and -1 becomes 0.
     */
    private static double clampSpeed(double requested) {
        return Double.isFinite(requested) ? Math.max(0.0, Math.min(32.0, requested)) : 1.0;
    }

    private static void reportFailure(String key, String message,
            Throwable cause) {
        // Set.add returns false for a key already recorded, which is what makes each failure log
        // only once.
        if (!REPORTED_FAILURES.add(key)) {
            return;
        }
        String detail = cause == null ? "" : " (" + cause.getClass().getSimpleName()
                + ": " + cause.getMessage() + ")";
        DochiGameEditorMod.log("[DRM NPC animation] " + message + detail);
    }

    @Environment(EnvType.CLIENT)
    private record ResolvedAnimation(String id, KeyframeAnimation animation) {
    }

    @Environment(EnvType.CLIENT)
    private static final class LayerState {
        private final AnimationStack stack;
        private final ModifierLayer<IAnimation> layer;
        private final SpeedModifier speed;
        /**
         * An empty signature means nothing is playing, so the next apply always installs a new
         * player.
         */
        private String signature = "";
        private String comboSignature = "";
        /**
         * Starts at -1 so the first combo advance lands on attack 0.
         */
        private int comboIndex = -1;

        private LayerState(AnimationStack stack, ModifierLayer<IAnimation> layer,
                SpeedModifier speed) {
            this.stack = stack;
            this.layer = layer;
            this.speed = speed;
        }

        /**
         * Clears playback but leaves the layer on the mob's stack, so a later apply can reuse it.
         */
        private void stop() {
            layer.setAnimation(null);
            signature = "";
        }

        private void detach() {
            stop();
            stack.removeLayer(layer);
        }
    }
}
