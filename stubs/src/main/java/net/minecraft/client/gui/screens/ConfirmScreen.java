// Stand-in for Minecraft's ConfirmScreen: a yes/no question whose answer goes to a callback (a Consumer<Boolean>, fastutil not being on the class path).
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    private final Component message;
    protected final Consumer<Boolean> callback;
    private final Component yesButton;
    private final Component noButton;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message) {
        this(callback, title, message, CommonComponents.GUI_YES, CommonComponents.GUI_NO);
    }

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    public Component getMessage() {
        return message;
    }

    @Override
    protected void init() {
        // Minecraft sets the button row below the wrapped message, never above height/6+96; here
        // the row always sits at height/6+96, and the message is never drawn.
        addRenderableWidget(Button.builder(yesButton, button -> callback.accept(true)).bounds(width / 2 - 155, height / 6 + 96, 150, 20).build());
        addRenderableWidget(Button.builder(noButton, button -> callback.accept(false)).bounds(width / 2 + 5, height / 6 + 96, 150, 20).build());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            callback.accept(false);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
