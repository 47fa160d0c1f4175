/*
 * Wraps the vanilla EditBox without its border, draws its own background, and insets the vanilla
 * text rendering by a padding offset. The short setters forward directly to the EditBox methods.
 */
package net.pelrevel.dce.core.client;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;

@Environment(EnvType.CLIENT)
public class EditorTextField extends EditBox {
    private static final int PADDING = 6;

    public EditorTextField(Font fieldFont, int x, int y, int w, int h, Component label) {
        super(fieldFont, x, y, w, h, label);
        setBordered(false);
    }

    public void value(String value) {
        setValue(value);
    }

    public String value() {
        return getValue();
    }

    public void limit(int length) {
        setMaxLength(length);
    }

    public void responder(Consumer<String> change) {
        setResponder(change);
    }

    public void placeholder(Component text) {
        setHint(text);
    }

    /**
     * The result excludes the 6-pixel padding on both sides, so a width of 100 gives 88.
     */
    public int getInnerWidth() {
        return getWidth() - PADDING * 2;
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        // When the skin renderer reports it drew nothing, a plain fill and an outline are drawn,
        // and the outline colour depends on focus.
        if (!DrmUiSkinRenderer.drawClientTextField(graphics, getX(), getY(),
                getWidth(), getHeight(), isFocused())) {
            graphics.fill(getX(), getY(), getX() + getWidth(),
                getY() + getHeight(), -15261397);
            graphics.renderOutline(getX(), getY(), getWidth(), getHeight(),
                isFocused() ? -7030544 : -10391424);
        }
        graphics.flush();
        graphics.pose().pushPose();
        try {
            // This shifts the text right by PADDING and centres an 8-pixel line vertically; for
            // example, a height of 20 gives an offset of 6. The mouse is shifted by the same
            // amounts so the superclass's hover checks match.
            graphics.pose().translate(PADDING, (getHeight() - 8) / 2, 0f);
            super.renderWidget(graphics, mouseX - PADDING, mouseY - (getHeight() - 8) / 2, delta);
        } finally {
            graphics.flush();
            graphics.pose().popPose();
        }
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (isMouseOver(x, y)) {
            // The click x is moved left by the same padding so the cursor lands where the shifted
            // text was clicked, but never left of the widget's edge.
            x = Math.max(getX(), x - PADDING);
        }
        return super.mouseClicked(x, y, button);
    }
}
