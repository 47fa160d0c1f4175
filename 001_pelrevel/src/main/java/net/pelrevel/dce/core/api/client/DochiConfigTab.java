/*
 * Hooks for one tab of a configuration screen, each taking a shared DochiConfigTabContext. Every
 * method has a default, so a tab overrides only what it needs, and hasApplyButton defaults to
 * false.
 */
package net.pelrevel.dce.core.api.client;

import net.minecraft.client.gui.GuiGraphics;

public interface DochiConfigTab {
    default boolean hasApplyButton() {
        return false;
    }

    default void init(DochiConfigTabContext context) {
    }

    default void render(DochiConfigTabContext context, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    default void apply(DochiConfigTabContext context) {
    }

    default void discard() {
    }
}
