package net.pelrevel.dce.core.api.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Base of the screens that paint their own background (editor frames, runtime GUIs, flyouts over
 * a parent screen). Such screens call {@code super.render} after drawing their surface to get the
 * widgets drawn; the vanilla background would then be painted over that surface, so it is left
 * out here. A screen that wants a plain backdrop draws it itself.
 */
@Environment(EnvType.CLIENT)
public abstract class DrmCustomBackgroundScreen extends Screen {
    protected DrmCustomBackgroundScreen(Component title) {
        super(title);
    }

    /** The subclass has already drawn its own background, so nothing is painted here. */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
