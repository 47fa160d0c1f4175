// Stand-in for Minecraft's Gui: the in-game overlay; its drawing does nothing.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Gui {
    private final Minecraft minecraft;
    private Component overlayMessage;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }
}
