/*
 * Keeps a modal confirmation dialog that an editor screen draws and feeds input to. open stores
 * the texts and action and shows two buttons managed by DrmModalActions; render centres a panel
 * sized to the texts and places the buttons at indices 0 and 1. While the dialog is open,
 * mouseClicked and keyPressed claim every click and key. Confirming clears the state before
 * running the stored action.
 */
package net.pelrevel.cobblenpc.client;

import java.util.List;
import java.util.function.Consumer;

import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

final class DrmConfirmationFlyout {
    private final DrmModalActions actions = new DrmModalActions();
    private Component title = Component.empty();
    private Component message = Component.empty();
    private Component confirmLabel = Component.empty();
    private Component cancelLabel = Component.empty();
    /**
     * The action stays a no-op whenever the dialog is not armed, so a stray confirm does nothing.
     */
    private Runnable confirmation = () -> {};
    private boolean open;

    void bind(Screen owner, Consumer<AbstractWidget> register) {
        // Index 0 runs confirm and index 1 runs close, matching the place calls in render.
        actions.bind(owner, register, List.of(confirmLabel, cancelLabel),
                List.of((Runnable) this::confirm, (Runnable) this::close));
    }

    boolean isOpen() { return open; }

    void open(Component title, Component message, Component confirm, Component cancel, Runnable action) {
        this.title = title == null ? Component.empty() : title;
        this.message = message == null ? Component.empty() : message;
        this.confirmLabel = confirm;
        this.cancelLabel = cancel;
        // A null action becomes a no-op so confirm can always call run.
        this.confirmation = action == null ? () -> {} : action;
        open = true;
        actions.open();
    }

    private void confirm() {
        // The action is copied before close resets it; running it after close lets it open another
        // dialog without being closed straight away.
        Runnable action = confirmation;
        close();
        action.run();
    }

    void close() {
        open = false;
        confirmation = () -> {};
        actions.close();
    }

    void render(GuiGraphics context, Font renderer, int editorWidth, int editorHeight, int mouseX, int mouseY) {
        if (!open) return;
        Layout l = layout(renderer, editorWidth, editorHeight);
        EditorFlyoutUi.drawPanel(context, l.x, l.y, l.width, l.height);
        int titleHeight = DrmLabelFlow.draw(context, renderer, title, l.x + 16, l.y + 14,
                l.width - 32, 0xFFA7FF70);
        DrmLabelFlow.draw(context, renderer, message, l.x + 16, l.y + 24 + titleHeight,
                l.width - 32, DrmEditorUi.textColor());
        DrmEditorUi.horizontalDivider(context, l.x + 16, l.buttonY - 10, l.width - 32);
        actions.place(0, l.confirmX, l.buttonY, l.confirmWidth, confirmLabel);
        actions.place(1, l.cancelX, l.buttonY, l.cancelWidth, cancelLabel);
        actions.render(context, mouseX, mouseY, 0F);
    }

    boolean mouseClicked(double x, double y, int button, int width, int height) {
        if (!open) return false;
        // All clicks are claimed while the dialog is open, even outside the panel, so the editor
        // underneath gets none.
        actions.click(x, y, button);
        return true;
    }

    boolean keyPressed(int key, int scan, int modifiers) {
        if (!open) return false;
        // Escape closes the dialog, and every other key goes to the buttons; either way the key is
        // claimed.
        if (key == GLFW.GLFW_KEY_ESCAPE) close();
        else actions.key(key, scan, modifiers);
        return true;
    }

    void wheel(double x, double y, double delta) {}

    void drag(double x, double y, int button) {}

    void release(int button) {}

    private Layout layout(Font renderer, int width, int height) {
        // Buttons are their label plus 20 pixels, at least 48 wide; the panel is at least 360 wide
        // and keeps 12 pixels clear on each side of the editor.
        int cw = Math.max(48, renderer.width(confirmLabel) + 20);
        int bw = Math.max(48, renderer.width(cancelLabel) + 20);
        int w = Math.min(width - 24, Math.max(360, cw + bw + 40));
        int prose = DrmLabelFlow.height(renderer, title, w - 32)
                + DrmLabelFlow.height(renderer, message, w - 32);
        // Height is the wrapped prose plus 86 pixels for padding and the button row, capped at the
        // editor height minus 24.
        int h = Math.min(height - 24, prose + 86);
        int x = (width - w) / 2;
        int y = (height - h) / 2;
        // Buttons sit 34 pixels above the bottom, Cancel 16 pixels in from the right and Confirm 8
        // pixels to its left; for an 800 by 400 editor with 30 and 40 pixel labels, cw is 50, bw
        // is 60, w is 360 and x is 220.
        int by = y + h - 34;
        int bx = x + w - 16 - bw;
        return new Layout(x, y, w, h, bx - 8 - cw, bx, by, cw, bw);
    }

    private record Layout(int x, int y, int width, int height, int confirmX, int cancelX,
                          int buttonY, int confirmWidth, int cancelWidth) {}
}
