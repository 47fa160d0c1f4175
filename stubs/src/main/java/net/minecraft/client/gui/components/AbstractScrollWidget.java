// Stand-in for Minecraft's AbstractScrollWidget: a widget whose content scrolls vertically by a scroll amount.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Scroll state and mouse handling follow Minecraft's widget, but rendering here draws only the
 * contents and decorations, with no background, clipping, scroll offset or scrollbar, and the up
 * and down arrow keys do not scroll.
 */
public abstract class AbstractScrollWidget extends AbstractWidget implements Renderable {
    private double scrollAmount;
    private boolean scrolling;

    public AbstractScrollWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    protected abstract int getInnerHeight();

    protected abstract double scrollRate();

    protected abstract void renderContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        renderContents(graphics, mouseX, mouseY, partialTick);
        renderDecorations(graphics);
    }

    protected void renderDecorations(GuiGraphics graphics) {
    }

    protected int innerPadding() {
        return 4;
    }

    protected int totalInnerPadding() {
        return innerPadding() * 2;
    }

    public double scrollAmount() {
        return scrollAmount;
    }

    protected void setScrollAmount(double scrollAmount) {
        this.scrollAmount = Math.max(0, Math.min(getMaxScrollAmount(), scrollAmount));
    }

    /**
     * Minecraft adds 4 to the inner height before this subtraction, so its maximum scroll is 4
     * greater than in this stub.
     */
    protected int getMaxScrollAmount() {
        return Math.max(0, getInnerHeight() - (height - 4));
    }

    protected boolean scrollbarVisible() {
        return getInnerHeight() > height;
    }

    protected boolean withinContentAreaPoint(double x, double y) {
        return x >= getX() && x < getX() + width && y >= getY() && y < getY() + height;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible) {
            return false;
        }
        boolean inside = withinContentAreaPoint(mouseX, mouseY);
        boolean onBar = scrollbarVisible() && mouseX >= getX() + width && mouseX <= getX() + width + 8
                && mouseY >= getY() && mouseY < getY() + height;
        if (onBar && button == 0) {
            scrolling = true;
            return true;
        }
        return inside || onBar;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            scrolling = false;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (visible && isFocused() && scrolling) {
            int content = Math.max(1, height - 4);
            setScrollAmount(scrollAmount + dragY * Math.max(1, getMaxScrollAmount()) / content);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible) {
            return false;
        }
        setScrollAmount(scrollAmount - scrollY * scrollRate());
        return true;
    }
}
