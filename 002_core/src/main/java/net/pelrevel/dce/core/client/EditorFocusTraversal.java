package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;

/**
 * Tab cycling between editor text boxes or widgets, ordered top to bottom and then left to right.
 */
@Environment(EnvType.CLIENT)
final class EditorFocusTraversal {
    private static final int KEY_TAB = 258;
    private static final int MOD_SHIFT = 1 << 0;

    private EditorFocusTraversal() {
    }

    /**
     * Returns false only when the key is not Tab or there is nothing to cycle, so the caller can
     * pass the key on. A collection holding only nulls still consumes Tab without moving focus.
     */
    static boolean handleTab(class_437 screen, Collection<class_342> boxes, int key, int modifiers) {
        if (key != KEY_TAB || screen == null || boxes == null || boxes.isEmpty()) return false;
        List<class_342> ordered = new ArrayList<>();
        for (class_342 box : boxes) if (box != null) ordered.add(box);
        if (ordered.isEmpty()) return true;
        // Sorting by y and then x gives reading order, so boxes on the same row go left to right.
        ordered.sort(Comparator.comparingInt(EditorFocusTraversal::boxY).thenComparingInt(EditorFocusTraversal::boxX));
        class_342 current = currentBox(screen, ordered);
        int currentIndex = current == null ? -1 : ordered.indexOf(current);
        // Any modifier set that includes bit 0 reverses direction, even when other modifiers are
        // held too.
        int direction = (modifiers & MOD_SHIFT) != 0 ? -1 : 1;
        // When no listed box has focus, forward starts at the first box and reverse at the last.
        // Otherwise floorMod wraps at both ends: with 3 boxes, reverse from index 0 gives 2.
        int nextIndex = currentIndex < 0
                ? (direction > 0 ? 0 : ordered.size() - 1)
                : Math.floorMod(currentIndex + direction, ordered.size());
        focus(screen, ordered, ordered.get(nextIndex));
        return true;
    }

    /**
     * Same cycling for mixed widgets. The current element comes from the screen directly, and an
     * element outside the list counts as unfocused.
     */
    static boolean handleTabWidgets(class_437 screen, Collection<? extends class_364> widgets, int key, int modifiers) {
        if (key != KEY_TAB || screen == null || widgets == null || widgets.isEmpty()) return false;
        List<class_364> ordered = new ArrayList<>();
        for (class_364 widget : widgets) if (widget != null) ordered.add(widget);
        // Widgets that are not class_339 have no position here and sort as (0,0), so they come
        // before every positioned widget.
        ordered.sort(Comparator.comparingInt(EditorFocusTraversal::widgetY).thenComparingInt(EditorFocusTraversal::widgetX));
        if (ordered.isEmpty()) return true;
        class_364 current = screen.method_25399();
        int currentIndex = ordered.indexOf(current);
        int direction = (modifiers & MOD_SHIFT) != 0 ? -1 : 1;
        int nextIndex = currentIndex < 0
                ? (direction > 0 ? 0 : ordered.size() - 1)
                : Math.floorMod(currentIndex + direction, ordered.size());
        class_364 next = ordered.get(nextIndex);
        // Every widget's flag is rewritten so that exactly one keeps focus, even if several were
        // flagged before.
        for (class_364 widget : ordered) widget.method_25365(widget == next);
        screen.method_25395(next);
        return true;
    }

    private static class_342 currentBox(class_437 screen, List<class_342> boxes) {
        class_364 focused = focused(screen);
        for (class_342 box : boxes) if (box == focused) return box;
        return null;
    }

    /**
     * The box flags are cleared before the screen is told, so no stale focus flag survives the
     * switch.
     */
    private static void focus(class_437 screen, List<class_342> boxes, class_342 next) {
        for (class_342 box : boxes) box.method_25365(box == next);
        screen.method_25395(next);
    }

    private static class_364 focused(class_437 screen) {
        return screen.method_25399();
    }

    private static int boxX(class_342 box) {
        return box.method_46426();
    }

    private static int boxY(class_342 box) {
        return box.method_46427();
    }

    private static int widgetX(class_364 widget) {
        return widget instanceof class_339 button ? button.method_46426() : 0;
    }

    private static int widgetY(class_364 widget) {
        return widget instanceof class_339 button ? button.method_46427() : 0;
    }

    /**
     * The widgets collection must not contain nulls. If next is not in it, every listed flag is
     * cleared and the screen is still pointed at next.
     */
    static void focusWidget(class_437 screen, Collection<? extends class_364> widgets, class_364 next) {
        for (class_364 widget : widgets) widget.method_25365(widget == next);
        screen.method_25395(next);
    }
}
