/*
 * Opens a screen on the Minecraft client. openEditorScreen and openUnscaledScreen both go through
 * the same open call, which sets the screen directly and does nothing when there is no client
 * instance.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class EditorGuiScaleGuard {
    private EditorGuiScaleGuard() {
    }

    static void openEditorScreen(Screen target) {
        open(target);
    }

    static void openUnscaledScreen(Screen target) {
        open(target);
    }

    /**
     * Does nothing when Minecraft.getInstance yields null.
     */
    private static void open(Screen target) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) return;
        client.setScreen(target);
    }
}
