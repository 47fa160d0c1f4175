// Stand-in for Minecraft's MultiLineEditBox: a scrolling multi-line text box editing a MultilineTextField.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;

public class MultiLineEditBox extends AbstractScrollWidget {
    private final Font font;
    private final Component placeholder;
    private final MultilineTextField textField;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
        // No cursor listener is registered, so moving the cursor never scrolls the box.
        // Minecraft's box registers one that scrolls to keep the cursor line in view.
        this.textField = new MultilineTextField(font, width - 8);
    }

    public void setCharacterLimit(int characterLimit) {
        textField.setCharacterLimit(characterLimit);
    }

    public void setValueListener(Consumer<String> valueListener) {
        textField.setValueListener(valueListener);
    }

    public void setValue(String value) {
        textField.setValue(value);
    }

    public String getValue() {
        return textField.value();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("gui.narrate.editBox", getMessage(), getValue()));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (withinContentAreaPoint(mouseX, mouseY) && button == 0) {
            textField.setSelecting(false);
            textField.seekCursorToPoint(mouseX - getX() - innerPadding(), mouseY - getY() - innerPadding() + scrollAmount());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (super.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        if (withinContentAreaPoint(mouseX, mouseY) && button == 0) {
            textField.setSelecting(true);
            textField.seekCursorToPoint(mouseX - getX() - innerPadding(), mouseY - getY() - innerPadding() + scrollAmount());
            textField.setSelecting(false);
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return visible && isFocused() && textField.keyPressed(keyCode);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (visible && isFocused() && StringUtil.isAllowedChatCharacter(codePoint)) {
            textField.insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override
    protected void renderContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void renderDecorations(GuiGraphics graphics) {
    }

    @Override
    public int getInnerHeight() {
        return font.lineHeight * textField.getLineCount();
    }

    @Override
    protected boolean scrollbarVisible() {
        return textField.getLineCount() > getDisplayableLineCount();
    }

    @Override
    protected double scrollRate() {
        return font.lineHeight / 2.0;
    }

    private int getDisplayableLineCount() {
        return (height - totalInnerPadding()) / font.lineHeight;
    }
}
