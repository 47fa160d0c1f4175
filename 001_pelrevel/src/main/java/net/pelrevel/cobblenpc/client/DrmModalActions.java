/*
 * Manages the buttons of a modal overlay. bind creates one button per label, passes each to the
 * register callback, and makes it visible and active only when the overlay is open. open shows the
 * buttons and saves the owner's current focus. close hides them and gives focus back only if that
 * widget is still a child of the owner. place sizes and labels a button, render draws them all,
 * and click and key send input to them.
 */
package net.pelrevel.cobblenpc.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Buttons scoped to a modal overlay, restoring the previous focus when it closes. */
final class DrmModalActions {
    private Screen owner;
    private GuiEventListener previousFocus;
    private final List<Button> buttons = new ArrayList<>();
    private boolean open;

    void bind(
            Screen owner,
            Consumer<AbstractWidget> register,
            List<Component> labels,
            List<Runnable> actions
    ) {
        this.owner = owner;
        buttons.clear();
        for (int i = 0; i < labels.size(); i++) {
            // The lambda needs an effectively final copy of the index. actions is read at that
            // index, so it must have at least as many entries as labels.
            int index = i;
            // Starts at 0,0 with size 80x20 until place moves it.
            Button button = DrmEditorUi.button(0, 0, 80, 20, labels.get(i), b -> actions.get(index).run());
            button.visible = open;
            button.active = open;
            buttons.add(button);
            register.accept(button);
        }
        // Binding again while open moves focus to the last new button.
        if (open) owner.setFocused(buttons.getLast());
    }

    void open() {
        // Focus is saved only when going from closed to open, so a repeated open does not
        // overwrite it with a modal button.
        if (!open && owner != null) previousFocus = owner.getFocused();
        open = true;
        for (Button b : buttons) { b.visible = true; b.active = true; }
        if (owner != null && !buttons.isEmpty()) owner.setFocused(buttons.getLast());
    }

    void close() {
        open = false;
        for (Button b : buttons) { b.visible = false; b.active = false; b.setFocused(false); }
        // If the saved widget is no longer among the owner's children, focus is cleared.
        if (owner != null) owner.setFocused(previousFocus != null
                && owner.children().contains(previousFocus) ? previousFocus : null);
        previousFocus = null;
    }

    void place(int index, int x, int y, int width, Component label) {
        // An index past the end is ignored.
        if (index >= buttons.size()) return;
        Button b = buttons.get(index);
        b.setX(x);
        b.setY(y);
        b.setWidth(width);
        b.setMessage(label);
    }

    void render(GuiGraphics context, int mx, int my, float delta) {
        for (Button b : buttons) b.render(context, mx, my, delta);
    }

    boolean click(double x, double y, int button) {
        // Only the first visible, active button under the pointer gets focus and the click. This
        // needs owner to be bound.
        for (Button b : buttons) if (b.visible && b.active && b.isMouseOver(x, y)) {
            owner.setFocused(b);
            b.mouseClicked(x, y, button);
            return true;
        }
        return false;
    }

    boolean key(int key, int scan, int modifiers) {
        // Returns true when no owner is bound, and DrmModalFocus also returns true, so a modal key
        // never reaches the screen below.
        return owner == null || DrmModalFocus.key(owner, buttons, key, scan, modifiers);
    }
}
