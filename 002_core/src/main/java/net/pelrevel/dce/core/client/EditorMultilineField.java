package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.api.client.EditorMultilineScrollbar;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_7529;
import net.minecraft.class_8030;

/**
 * A Minecraft multiline text box with an inner viewport and wheel scrolling. The field contents
 * are rendered into a pose-translated viewport clipped to the inside of the widget bounds.
 */
@Environment(EnvType.CLIENT)
public class EditorMultilineField extends class_7529 {
    public EditorMultilineField(class_327 font, int x, int y, int width, int height,
                                class_2561 message, int maxLength, String initial) {
        super(font, x, y, width, height, class_2561.method_43473(), message);
        method_44402(maxLength);
        // A null initial value is stored as an empty string, as the setter does.
        method_44400(initial == null ? "" : initial);
    }

    public EditorMultilineField(class_327 font, int x, int y, int width, int height,
                                class_2561 placeholder, class_2561 message) {
        super(font, x, y, width, height, placeholder, message);
    }

    public String value() { return method_44405(); }

    public void value(String value) { method_44400(value == null ? "" : value); }

    public boolean wheel(double mouseX, double mouseY, double verticalAmount) {
        // The wheel is consumed only over the field and only when method_44390() is positive. The
        // vertical amount is forwarded with a zero horizontal amount.
        return method_25405(mouseX, mouseY)
                && method_44390() > 0
                && method_25401(mouseX, mouseY, 0.0, verticalAmount);
    }

    /** Forwards a mouse release to this field and its scrollbar. */
    public void release(double mouseX, double mouseY, int button) {
        method_25406(mouseX, mouseY, button);
    }

    /** Forwards a mouse drag to this field's scrollbar, falling back to the field itself. */
    public boolean drag(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // This goes through the override below, so the scrollbar sees the drag first.
        return method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // The scrollbar gets the press first, and the field handles only presses it declines.
        return EditorMultilineScrollbar.clicked(this, mouseX, mouseY, button)
                || super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return EditorMultilineScrollbar.dragged(this, mouseX, mouseY, button)
                || super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // The scrollbar release runs before super and outside the ||, so it always runs, even when
        // super consumes the release.
        boolean scrollbarReleased = EditorMultilineScrollbar.released(this, button);
        return super.method_25406(mouseX, mouseY, button) || scrollbarReleased;
    }

    public class_8030 method_48202() {
        return new class_8030(method_46426(), method_46427(), method_25368(), method_25364());
    }

    public void method_48579(class_332 graphics, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        int width = method_25368();
        int height = method_25364();
        if (!DrmUiSkinRenderer.drawClientTextField(graphics, x, y, width, height, method_25370())) {
            graphics.method_25294(x, y, x + width, y + height, 0xFF17212B);
            graphics.method_49601(x, y, width, height,
                    method_25370() ? 0xFF94B8F0 : 0xFF617080);
        }
        // The clip is inset 1 pixel so the contents cannot paint over the border.
        GuiPoseScissor.push(graphics, x + 1, y + 1, width - 2, height - 2);
        graphics.method_51448().method_22903();
        // The finally block undoes the pose push and the clip even if rendering throws, so widgets
        // drawn later are not left translated or clipped.
        try {
            renderFieldContents(graphics, mouseX, mouseY, delta);
        } finally {
            graphics.method_51452();
            graphics.method_51448().method_22909();
            graphics.method_44380();
        }
        // The scrollbar is drawn after the clip is removed, so it is not cut off by the viewport.
        EditorMultilineScrollbar.draw(graphics, this);
    }

    protected void renderFieldContents(class_332 graphics, int mouseX, int mouseY, float delta) {
        // The contents are shifted up by method_44387() before drawing.
        graphics.method_51448().method_22904(0, -method_44387(), 0);
        super.method_44389(graphics, mouseX, mouseY, delta);
    }
}
