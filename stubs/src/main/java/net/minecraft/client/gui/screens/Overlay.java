// Stand-in for Minecraft's Overlay: something drawn over the whole game, such as the loading overlay.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
    public boolean isPauseScreen() {
        return true;
    }
}
