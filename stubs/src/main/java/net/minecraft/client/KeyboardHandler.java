// Stand-in for Minecraft's KeyboardHandler: keeps the clipboard text and routes key and character events to key mappings and the open screen.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }

    /** A key event as the window reports it: updates held keys and key mappings, then the open screen. */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        if (window != minecraft.getWindow().getWindow()) {
            return;
        }
        InputConstants.Key input = InputConstants.getKey(key, scanCode);
        minecraft.getWindow().setKeyDown(key, action != InputConstants.RELEASE);
        if (minecraft.screen != null) {
            if (action == InputConstants.RELEASE) {
                minecraft.screen.keyReleased(key, scanCode, modifiers);
            } else {
                minecraft.screen.keyPressed(key, scanCode, modifiers);
            }
            return;
        }
        KeyMapping.set(input, action != InputConstants.RELEASE);
        if (action == InputConstants.PRESS) {
            KeyMapping.click(input);
        }
    }

    /** A typed character as the window reports it: handed to the open screen. */
    public void charTyped(long window, int codePoint, int modifiers) {
        if (window != minecraft.getWindow().getWindow() || minecraft.screen == null) {
            return;
        }
        for (char c : Character.toChars(codePoint)) {
            minecraft.screen.charTyped(c, modifiers);
        }
    }
}
