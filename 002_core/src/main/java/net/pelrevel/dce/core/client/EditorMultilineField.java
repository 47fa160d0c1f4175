package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.navigation.ScreenRectangle;

/**
 * A Minecraft multiline text box with an inner viewport and wheel scrolling. The field contents
 * are rendered into a pose-translated viewport clipped to the inside of the widget bounds.
 */
@Environment(EnvType.CLIENT)
public class EditorMultilineField extends MultiLineEditBox {
    public EditorMultilineField(Font font, int x, int y, int width, int height,
                                Component message, int maxLength, String initial) {
        super(font, x, y, width, height, Component.empty(), message);
        setCharacterLimit(maxLength);
        // A null initial value is stored as an empty string, as the setter does.
        setValue(initial == null ? "" : initial);
    }

    public EditorMultilineField(Font font, int x, int y, int width, int height,
                                Component placeholder, Component message) {
        super(font, x, y, width, height, placeholder, message);
    }

    public String value() { return getValue(); }

    public void value(String value) { setValue(value == null ? "" : value); }

    public boolean wheel(double mouseX, double mouseY, double verticalAmount) {
        // The wheel is consumed only over the field and only when getMaxScrollAmount() is positive. The
        // vertical amount is forwarded with a zero horizontal amount.
        return isMouseOver(mouseX, mouseY)
                && getMaxScrollAmount() > 0
                && mouseScrolled(mouseX, mouseY, 0.0, verticalAmount);
    }

    /** Forwards a mouse release to this field and its scrollbar. */
    public void release(double mouseX, double mouseY, int button) {
        mouseReleased(mouseX, mouseY, button);
    }

    /** Forwards a mouse drag to this field's scrollbar, falling back to the field itself. */
    public boolean drag(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // This goes through the override below, so the scrollbar sees the drag first.
        return mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The scrollbar gets the press first, and the field handles only presses it declines.
        return EditorMultilineScrollbar.clicked(this, mouseX, mouseY, button)
                || super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return EditorMultilineScrollbar.dragged(this, mouseX, mouseY, button)
                || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The scrollbar release runs before super and outside the ||, so it always runs, even when
        // super consumes the release.
        boolean scrollbarReleased = EditorMultilineScrollbar.released(this, button);
        return super.mouseReleased(mouseX, mouseY, button) || scrollbarReleased;
    }

    public ScreenRectangle getRectangle() {
        return new ScreenRectangle(getX(), getY(), getWidth(), getHeight());
    }

    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        int x = getX();
        int y = getY();
        int width = getWidth();
        int height = getHeight();
        if (!DrmUiSkinRenderer.drawClientTextField(graphics, x, y, width, height, isFocused())) {
            graphics.fill(x, y, x + width, y + height, 0xFF17212B);
            graphics.renderOutline(x, y, width, height,
                    isFocused() ? 0xFF94B8F0 : 0xFF617080);
        }
        // The clip is inset 1 pixel so the contents cannot paint over the border.
        GuiPoseScissor.push(graphics, x + 1, y + 1, width - 2, height - 2);
        graphics.pose().pushPose();
        // The finally block undoes the pose push and the clip even if rendering throws, so widgets
        // drawn later are not left translated or clipped.
        try {
            renderFieldContents(graphics, mouseX, mouseY, delta);
        } finally {
            graphics.flush();
            graphics.pose().popPose();
            graphics.disableScissor();
        }
        // The scrollbar is drawn after the clip is removed, so it is not cut off by the viewport.
        EditorMultilineScrollbar.draw(graphics, this);
    }

    protected void renderFieldContents(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // The contents are shifted up by scrollAmount() before drawing.
        graphics.pose().translate(0, -scrollAmount(), 0);
        super.renderContents(graphics, mouseX, mouseY, delta);
    }
}
