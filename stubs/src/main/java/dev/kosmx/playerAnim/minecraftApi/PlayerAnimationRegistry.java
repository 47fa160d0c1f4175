// Stand-in for PlayerAnimator's PlayerAnimationRegistry: animations by id, as resource packs provide them.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationRegistry {
    private static final Map<ResourceLocation, KeyframeAnimation> ANIMATIONS = new LinkedHashMap<>();

    private PlayerAnimationRegistry() {
    }

    /** Where a resource reload would put a loaded animation. */
    public static void register(ResourceLocation id, KeyframeAnimation animation) {
        ANIMATIONS.put(id, animation);
    }

    public static Optional<KeyframeAnimation> getAnimationOptional(ResourceLocation id) {
        return Optional.ofNullable(ANIMATIONS.get(id));
    }

    public static Map<ResourceLocation, KeyframeAnimation> getAnimations() {
        return Collections.unmodifiableMap(ANIMATIONS);
    }
}
