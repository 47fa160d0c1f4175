package net.pelrevel.dce.core.client;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;

/**
 * A text field drawn with the client skin. The base widget's content is shifted right by PADDING
 * and vertically centered for an 8 px content height.
 */
@Environment(EnvType.CLIENT)
public class EditorTextField extends class_342 {
    private static final int PADDING = 6;

    public EditorTextField(class_327 fieldFont, int x, int y, int w, int h, class_2561 label) {
        super(fieldFont, x, y, w, h, label);
        method_1858(false);
    }

    public void value(String value) {
        method_1852(value);
    }

    public String value() {
        return method_1882();
    }

    public void limit(int length) {
        method_1880(length);
    }

    public void responder(Consumer<String> change) {
        method_1863(change);
    }

    public void placeholder(class_2561 text) {
        method_47404(text);
    }

    /**
     * The inner width excludes PADDING on both sides, so a width of 100 gives 88.
     */
    public int method_1859() {
        return method_25368() - PADDING * 2;
    }

    @Override
    public void method_48579(class_332 graphics, int mouseX, int mouseY, float delta) {
        // The plain fill and outline are drawn only when the skin renderer reports it did not
        // draw.
        if (!DrmUiSkinRenderer.drawClientTextField(graphics, method_46426(), method_46427(),
                method_25368(), method_25364(), method_25370())) {
            graphics.method_25294(method_46426(), method_46427(), method_46426() + method_25368(),
                method_46427() + method_25364(), -15261397);
            graphics.method_49601(method_46426(), method_46427(), method_25368(), method_25364(),
                method_25370() ? -7030544 : -10391424);
        }
        graphics.method_51452();
        graphics.method_51448().method_22903();
        try {
            graphics.method_51448().method_46416(PADDING, (method_25364() - 8) / 2, 0f);
            // Mouse coordinates are offset by the same amount as the translation, so hover tests
            // match what is drawn.
            super.method_48579(graphics, mouseX - PADDING, mouseY - (method_25364() - 8) / 2, delta);
        } finally {
            graphics.method_51452();
            graphics.method_51448().method_22909();
        }
    }

    @Override
    public boolean method_25402(double x, double y, int button) {
        if (method_25405(x, y)) {
            // The click x is shifted like the drawn text, but never to the left of the field's
            // left edge.
            x = Math.max(method_46426(), x - PADDING);
        }
        return super.method_25402(x, y, button);
    }
}
