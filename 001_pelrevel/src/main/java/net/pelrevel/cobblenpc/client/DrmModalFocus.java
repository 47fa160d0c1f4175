/*
 * Handles a key press inside a modal. Only non-null widgets that are visible and active count. Tab
 * and Shift+Tab move focus forward or back with wraparound. Other keys go to the focused widget,
 * or move focus to the first widget if none of them has it. Every path returns true.
 */
package net.pelrevel.cobblenpc.client;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/** Keyboard focus rules for modal overlays: Tab cycles focus, other keys go to the focused widget. */
final class DrmModalFocus {
    private DrmModalFocus() {}

    static boolean key(Screen owner, List<? extends AbstractWidget> widgets, int key, int scan, int modifiers) {
        List<? extends AbstractWidget> enabled = widgets.stream()
                .filter(w -> w != null && w.visible && w.active)
                .toList();
        if (enabled.isEmpty()) return true;
        if (key == GLFW.GLFW_KEY_TAB) {
            int index = enabled.indexOf(owner.getFocused());
            int direction = (modifiers & GLFW.GLFW_MOD_SHIFT) == 0 ? 1 : -1;
            // With nothing focused, Tab gives -1 + 1 = 0, the first widget, and Shift+Tab gives
            // floorMod(-1, n), the last. With 3 widgets and focus on index 2, Tab goes to 0.
            if (index < 0 && direction < 0) index = 0;
            owner.setFocused(enabled.get(Math.floorMod(index + direction, enabled.size())));
            return true;
        }
        for (AbstractWidget widget : enabled) if (widget == owner.getFocused()) {
            widget.keyPressed(key, scan, modifiers);
            return true;
        }
        // Only focus moves here; this key press is not passed to the widget.
        owner.setFocused(enabled.getFirst());
        return true;
    }
}
