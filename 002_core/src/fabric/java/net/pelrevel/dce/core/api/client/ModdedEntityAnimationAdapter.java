package net.pelrevel.dce.core.api.client;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;

/** Discovers and drives model-specific animations owned by a content module. */
@Environment(EnvType.CLIENT)
public interface ModdedEntityAnimationAdapter {
    /**
     * Registry key: registering another adapter with the same id replaces this one.
     */
    String id();
    /** True when this adapter owns the model/entity contract. */
    boolean supports(class_1309 npc, class_1309 modelEntity);
    /** Animation identifiers, commands or numeric indexes accepted by {@link #play}. */
    default List<String> animations(class_1309 npc,
                                          class_1309 modelEntity) { return List.of(); }
    /** Play one editor-supplied animation identifier. Return false to continue to the next adapter. */
    boolean play(class_1309 npc, class_1309 modelEntity,
                       String animation, double speed);
    /** Playback policy variant; by default the mode is ignored. */
    default boolean play(class_1309 npc, class_1309 modelEntity,
                         String animation, String mode, double speed) {
        // The mode is dropped, so adapters that only implement the four-argument play treat every
        // mode alike.
        return play(npc, modelEntity, animation, speed);
    }
    /** Keeps an already running animation in its expected state. */
    default boolean maintain(class_1309 npc, class_1309 modelEntity,
                             String animation, String mode, double speed) { return false; }
}
