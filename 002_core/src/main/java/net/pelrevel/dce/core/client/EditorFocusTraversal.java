/*
 * Moves keyboard focus with Tab among a screen's edit boxes or other widgets, in reading order: by
 * y, then by x. Shift+Tab moves backward, and both directions wrap around at the ends. Each
 * handler drops nulls, sorts the rest and finds the screen's focused element. It then sets focus
 * on the next element and clears it on every other one, so only one shows focus. focusWidget does
 * only that last step, for a target the caller chooses.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class EditorFocusTraversal {
    /**
     * GLFW's key code for Tab and its Shift modifier bit. Any other key makes the handlers return
     * false, so the caller can still handle it.
     */
    private static final int KEY_TAB = 258;
    private static final int MOD_SHIFT = 1 << 0;

    private EditorFocusTraversal() {
    }

    static boolean handleTab(Screen screen, Collection<EditBox> boxes, int key, int modifiers) {
        if (key != KEY_TAB || screen == null || boxes == null || boxes.isEmpty()) return false;
        List<EditBox> ordered = new ArrayList<>();
        for (EditBox box : boxes) if (box != null) ordered.add(box);
        // When every entry was null, Tab is still consumed (true) but focus does not change.
        if (ordered.isEmpty()) return true;
        // Reading order: a box at (10,40) comes after one at (200,20), because y is compared
        // before x.
        ordered.sort(Comparator.comparingInt(EditorFocusTraversal::boxY).thenComparingInt(EditorFocusTraversal::boxX));
        EditBox current = currentBox(screen, ordered);
        // -1 means the screen's focused element is none of these boxes.
        int currentIndex = current == null ? -1 : ordered.indexOf(current);
        int direction = (modifiers & MOD_SHIFT) != 0 ? -1 : 1;
        // With nothing focused, Tab picks the first box and Shift+Tab the last. Otherwise floorMod
        // wraps the index: with 3 boxes and index 0, Shift gives floorMod(-1,3) = 2.
        int nextIndex = currentIndex < 0
                ? (direction > 0 ? 0 : ordered.size() - 1)
                : Math.floorMod(currentIndex + direction, ordered.size());
        focus(screen, ordered, ordered.get(nextIndex));
        return true;
    }

    static boolean handleTabWidgets(Screen screen, Collection<? extends GuiEventListener> widgets, int key, int modifiers) {
        if (key != KEY_TAB || screen == null || widgets == null || widgets.isEmpty()) return false;
        List<GuiEventListener> ordered = new ArrayList<>();
        for (GuiEventListener widget : widgets) if (widget != null) ordered.add(widget);
        // Widgets that are not AbstractWidget have no position here and sort as (0,0), so they come
        // before every positioned widget.
        ordered.sort(Comparator.comparingInt(EditorFocusTraversal::widgetY).thenComparingInt(EditorFocusTraversal::widgetX));
        if (ordered.isEmpty()) return true;
        GuiEventListener current = screen.getFocused();
        // indexOf uses equals and gives -1 when the focused element is null or not in the list.
        int currentIndex = ordered.indexOf(current);
        int direction = (modifiers & MOD_SHIFT) != 0 ? -1 : 1;
        int nextIndex = currentIndex < 0
                ? (direction > 0 ? 0 : ordered.size() - 1)
                : Math.floorMod(currentIndex + direction, ordered.size());
        GuiEventListener next = ordered.get(nextIndex);
        // Clears focus on every other widget first, so that a widget focused earlier does not stay
        // highlighted.
        for (GuiEventListener widget : ordered) widget.setFocused(widget == next);
        screen.setFocused(next);
        return true;
    }

    private static EditBox currentBox(Screen screen, List<EditBox> boxes) {
        GuiEventListener focused = focused(screen);
        for (EditBox box : boxes) if (box == focused) return box;
        return null;
    }

    private static void focus(Screen screen, List<EditBox> boxes, EditBox next) {
        for (EditBox box : boxes) box.setFocused(box == next);
        screen.setFocused(next);
    }

    private static GuiEventListener focused(Screen screen) {
        return screen.getFocused();
    }

    private static int boxX(EditBox box) {
        return box.getX();
    }

    private static int boxY(EditBox box) {
        return box.getY();
    }

    private static int widgetX(GuiEventListener widget) {
        return widget instanceof AbstractWidget button ? button.getX() : 0;
    }

    private static int widgetY(GuiEventListener widget) {
        return widget instanceof AbstractWidget button ? button.getY() : 0;
    }

    static void focusWidget(Screen screen, Collection<? extends GuiEventListener> widgets, GuiEventListener next) {
        for (GuiEventListener widget : widgets) widget.setFocused(widget == next);
        screen.setFocused(next);
    }
}
