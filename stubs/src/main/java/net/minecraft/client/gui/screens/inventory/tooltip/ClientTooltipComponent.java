// Stand-in for Minecraft's ClientTooltipComponent: one part of a tooltip as the client lays it out.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import org.joml.Matrix4f;

public interface ClientTooltipComponent {
    static ClientTooltipComponent create(FormattedCharSequence text) {
        return new ClientTextTooltip(text);
    }

    /** A text tooltip part stays as it is; other parts must be registered client components. */
    static ClientTooltipComponent create(TooltipComponent component) {
        if (component instanceof ClientTooltipComponent client) {
            return client;
        }
        throw new IllegalArgumentException("Unknown TooltipComponent");
    }

    int getHeight();

    int getWidth(Font font);

    default void renderText(Font font, int x, int y, Matrix4f pose, MultiBufferSource.BufferSource buffers) {
    }

    default void renderImage(Font font, int x, int y, GuiGraphics graphics) {
    }
}
