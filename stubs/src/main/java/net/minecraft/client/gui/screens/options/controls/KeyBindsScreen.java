// Stand-in for Minecraft's KeyBindsScreen: the key binding options screen.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Unlike Minecraft's options sub-screens, nothing here saves the options when the screen is
 * removed.
 */
public class KeyBindsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public KeyBindsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("controls.keybinds.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
