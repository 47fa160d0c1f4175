// Stand-in for Minecraft's MouseHandler: the cursor position in window pixels and button, move and scroll events routed to the open screen in gui coordinates.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        if (minecraft.screen == null) {
            mouseGrabbed = true;
        }
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    private double guiX() {
        return xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
    }

    private double guiY() {
        return ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();
    }

    /** A button event at the current position; clicks and releases go to the open screen. */
    public void onPress(long window, int button, int action, int modifiers) {
        if (window != minecraft.getWindow().getWindow()) {
            return;
        }
        if (action == InputConstants.PRESS) {
            activeButton = button;
        } else if (button == activeButton) {
            activeButton = -1;
        }
        if (minecraft.screen == null) {
            return;
        }
        if (action == InputConstants.PRESS) {
            minecraft.screen.mouseClicked(guiX(), guiY(), button);
        } else {
            minecraft.screen.mouseReleased(guiX(), guiY(), button);
        }
    }

    /** Moves the cursor to window pixels (x, y); with a button held the open screen gets a drag. */
    public void onMove(long window, double x, double y) {
        if (window != minecraft.getWindow().getWindow()) {
            return;
        }
        double oldX = guiX();
        double oldY = guiY();
        xpos = x;
        ypos = y;
        if (minecraft.screen != null) {
            minecraft.screen.mouseMoved(guiX(), guiY());
            if (activeButton != -1) {
                minecraft.screen.mouseDragged(guiX(), guiY(), activeButton, guiX() - oldX, guiY() - oldY);
            }
        }
    }

    public void onScroll(long window, double scrollX, double scrollY) {
        if (window == minecraft.getWindow().getWindow() && minecraft.screen != null) {
            minecraft.screen.mouseScrolled(guiX(), guiY(), scrollX, scrollY);
        }
    }
}
