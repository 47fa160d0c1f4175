/*
 * Lets a per-mod animation source plug into the animation registry, which calls supports before it
 * calls play, maintain or animations.
 */
package net.pelrevel.dce.core.api.client;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

/** Client-only animation source for modded entity models. */
public interface ModdedEntityAnimationAdapter {
    String id();

    boolean supports(LivingEntity npc, LivingEntity modelEntity);

    /**
     * By default the adapter offers no animation names.
     */
    default List<String> animations(LivingEntity npc, LivingEntity modelEntity) {
        return List.of();
    }

    boolean play(LivingEntity npc, LivingEntity modelEntity, String animation, double speed);

    /**
     * By default the playback mode is ignored and the four-argument play is used.
     */
    default boolean play(LivingEntity npc, LivingEntity modelEntity, String animation,
                         String playback, double speed) {
        return play(npc, modelEntity, animation, speed);
    }

    /**
     * By default this returns false, so the registry moves on to the next adapter or the fallback.
     */
    default boolean maintain(LivingEntity npc, LivingEntity modelEntity, String animation,
                             String playback, double speed) {
        return false;
    }
}
