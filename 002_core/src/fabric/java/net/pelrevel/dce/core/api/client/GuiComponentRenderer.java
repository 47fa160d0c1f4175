/*
 * Callback that another mod implements to draw one component from a prepared context.
 */
package net.pelrevel.dce.core.api.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Draws one schema component. */
@FunctionalInterface
@Environment(EnvType.CLIENT)
public interface GuiComponentRenderer {
    void render(GuiComponentRenderContext context);
}
