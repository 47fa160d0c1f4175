/*
 * Registers a screen in EditorNavigation and adds Back and Forward buttons through a
 * caller-supplied factory. Both buttons are 20 wide: Back at buttonX, Forward 26 pixels to the
 * right. A press re-checks the history and then the caller's gate before navigating.
 */
package net.pelrevel.dce.core.client;

import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

/**
 * Adds back/forward buttons bound to the editor navigation history.
 */
@Environment(EnvType.CLIENT)
public final class EditorNavigationButtons {
    private EditorNavigationButtons() {}

    /** Adds Back/Forward buttons for an already-open tracked Editor screen. */
    public static void add(Screen screen, Factory widgets, Runnable beforeNavigation) {
        // Default placement is (16, 16).
        add(screen, widgets, beforeNavigation, 16, 16);
    }

    public static void add(Screen screen, Factory widgets, Runnable beforeNavigation,
                           int buttonX, int y) {
        // beforeNavigation always runs and never blocks navigation.
        addChecked(screen, widgets, () -> {
            beforeNavigation.run();
            return true;
        }, buttonX, y);
    }

    /**
     * Navigation only happens when the supplied check returns true.
     */
    public static void addChecked(Screen screen, Factory widgets, BooleanSupplier allowNavigation,
                                  int buttonX, int y) {
        // Must run before the canBack and canForward checks so the cursor points at this screen.
        EditorNavigation.arrived(screen);
        widgets.add(buttonX, y, 20, I18n.get("dochi.editor.button.back"), button -> {
            // The history is checked first, so the gate is not evaluated when there is nowhere to
            // go.
            if (EditorNavigation.canBack(screen) && allowNavigation.getAsBoolean())
                EditorNavigation.back(screen);
        }).active = EditorNavigation.canBack(screen);
        widgets.add(buttonX + 20 + 6, y, 20, I18n.get("dochi.editor.button.forward"), button -> {
            if (EditorNavigation.canForward(screen) && allowNavigation.getAsBoolean())
                EditorNavigation.forward(screen);
        }).active = EditorNavigation.canForward(screen);
    }

    @Environment(EnvType.CLIENT)
    @FunctionalInterface
    public interface Factory {
        /**
         * Returns the created button so the caller here can set its active flag.
         */
        Button add(int x, int y, int width, String message, Button.OnPress onPress);
    }
}
