/*
 * Keeps a static back/forward history of Screen instances, with cursor pointing at the current
 * one. arrived records a screen when it opens, and back and forward open a neighbour through
 * Minecraft.setScreen. The static initializer registers listeners that wipe the history on login
 * and logout once the class is first loaded.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Back/forward history of editor screens. The history is erased whenever the client joins or
 * leaves a server.
 */
@Environment(EnvType.CLIENT)
final class EditorNavigation {
    private static final List<Screen> history = new ArrayList<>();
    /**
     * -1 means the history is empty.
     */
    private static int cursor = -1;

    static {
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> clear());
    }

    private EditorNavigation() {}

    /** Marks the screen as current, discarding forward history when it is not yet known. */
    static void arrived(Screen screen) {
        int existing = history.indexOf(screen);
        // A screen already in the history only moves the cursor, so back and forward keep the
        // entries on both sides.
        if (existing >= 0) { // moving backward/forward between already-known instances
            cursor = existing;
            return;
        }
        // Drops entries after the cursor. Example: [A,B,C] with the cursor on A, then opening D,
        // leaves [A,D].
        history.subList(cursor + 1, history.size()).clear();
        history.add(screen);
        // The history holds at most 32 screens, and the cursor is reset to the end right after.
        if (history.size() > 32) history.removeFirst();
        cursor = history.size() - 1;
    }

    static boolean canBack(Screen current) {
        // Requires current to be the screen at the cursor, so a screen that is no longer current
        // cannot navigate.
        return cursor > 0 && history.get(cursor) == current;
    }

    static boolean canForward(Screen current) {
        return cursor >= 0 && cursor + 1 < history.size() && history.get(cursor) == current;
    }

    static void forward(Screen current) {
        if (canForward(current)) Minecraft.getInstance().setScreen(history.get(cursor + 1));
    }

    static void back(Screen current) {
        if (!canBack(current)) return;
        Screen previous = history.get(cursor - 1);
        // The cursor is not moved here; it moves when the reopened screen calls arrived.
        Minecraft.getInstance().setScreen(previous);
    }

    static void clear() {
        // Clearing also drops the held screen references.
        history.clear();
        cursor = -1;
    }
}
