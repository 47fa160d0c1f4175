/*
 * Hooks that a tab on the shared config screen can implement. Every hook has a default, doing
 * nothing or returning false for hasApplyButton, so an implementation overrides only the parts it
 * uses.
 */
package net.pelrevel.dce.core.api.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/** A tab on the shared config screen; every hook is optional. */
@Environment(EnvType.CLIENT)
public interface DochiConfigTab {
    default void init(DochiConfigTabContext context) {
    }
    default void render(DochiConfigTabContext context, class_332 graphics, int mouseX, int mouseY,
            float partialTick) {
    }
    default boolean hasApplyButton() {
        return false;
    }
    default void apply(DochiConfigTabContext context) {
    }
    default void discard() {
    }
}
