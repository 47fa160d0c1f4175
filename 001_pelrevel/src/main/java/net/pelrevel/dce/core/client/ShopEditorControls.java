/*
 * Builds buttons 20 pixels high whose look depends on a Kind. A supplier is read on every render
 * to decide the on or selected state. create is the only way to obtain one. The returned Control
 * keeps the standard Button press handling and narration, but replaces the click sound and all
 * drawing. Several kinds first ask DrmUiSkinRenderer for a skinned widget and fall back to plain
 * fills when it returns false.
 */
package net.pelrevel.dce.core.client;

import java.util.function.BooleanSupplier;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.sounds.SoundManager;

final class ShopEditorControls {
    enum Kind { ACTION, TAB, SWITCH, CHECKBOX, ROW_CHECKBOX, CHOICE, QUIET, ICON }

    /**
     * Label width plus 18 pixels of padding, never less than 24. Example: text 40 pixels wide
     * gives 58.
     */
    static int width(String text) {
        return Math.max(24, Minecraft.getInstance().font.width(text) + 18);
    }

    /**
     * selected is polled on every frame, so it should return the current state cheaply.
     */
    static Button create(int x, int y, int width, String label, Kind kind, BooleanSupplier selected,
                         Button.OnPress action) {
        return new Control(x, y, width, label, kind, selected, action);
    }

    private static final class Control extends Button {
        private final Kind kind;
        private final BooleanSupplier state;
        /**
         * The raw label, kept for ICON, which passes it to drawIconAction as a glyph instead of
         * drawing the message.
         */
        private final String glyph;

        Control(int x, int y, int width, String label, Kind kind, BooleanSupplier state,
                Button.OnPress action) {
            // The height is fixed at 20, and every render branch below lays out against that
            // height.
            super(x, y, width, 20, DochiGameEditorText.literal(label), action, DEFAULT_NARRATION);
            this.kind = kind;
            this.state = state;
            this.glyph = label;
        }

        @Override
        public ScreenRectangle getRectangle() {
            // Built from the current position and size, so a control that has been moved or
            // resized reports its present bounds.
            return new ScreenRectangle(getX(), getY(), getWidth(), getHeight());
        }

        @Override
        public void playDownSound(SoundManager sounds) {
            // Replaces the default click sound with the skin's client button click.
            DrmUiSkinRenderer.playClientButtonClick(sounds);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            int x = getX();
            int y = getY();
            int w = getWidth();
            Font font = Minecraft.getInstance().font;
            boolean on = state.getAsBoolean();
            boolean hover = isHoveredOrFocused();
            // Inactive controls draw their text in a fixed grey instead of the primary colour.
            int text = active ? DrmUiTextColors.primary() : 0xFF697480;
            switch (kind) {
                case TAB -> EditorFormStyle.draw(
                        g, font, x, y, w, 20, getMessage().getString(), EditorFormStyle.Role.PAGE, on, active, hover);
                case SWITCH -> {
                    // The 28-pixel toggle sits at the right edge and the label at the left. In the
                    // fallback, the knob sits at tx + 16 to 26 when on and at tx + 2 to 12 when
                    // off.
                    int tx = x + w - 28;
                    if (!DrmUiSkinRenderer.drawClientSwitch(g, tx, y + 2, 28, 16, on, active)) {
                        g.fill(tx, y + 2, tx + 28, y + 18, on ? 0xFF487B69 : 0xFF354052);
                        g.fill(tx + (on ? 16 : 2), y + 4, tx + (on ? 26 : 12), y + 16, 0xFFA8D4C0);
                    }
                    g.drawString(font, getMessage().getString(), x, y + 6, text, false);
                }
                case CHECKBOX, ROW_CHECKBOX -> {
                    if (!DrmUiSkinRenderer.drawClientCheckbox(g, x, y, 20, 20, on)) {
                        g.renderOutline(x + 4, y + 4, 12, 12, 0xFF9DCAC3);
                        if (on) {
                            g.fill(x + 7, y + 7, x + 13, y + 13, 0xFF9DCAC3);
                        }
                    }
                    // ROW_CHECKBOX draws only the box. CHECKBOX also draws the label 26 pixels to
                    // the right of it.
                    if (kind == Kind.CHECKBOX) {
                        g.drawString(font, getMessage().getString(), x + 26, y + 6, text, false);
                    }
                }
                case CHOICE -> {
                    if (hover) {
                        g.fill(x, y, x + w, y + 20, 0x223B766E);
                    }
                    g.fill(x, y + 19, x + w, y + 20, 0xFF617080);
                    g.drawString(font, getMessage().getString(), x + 4, y + 6, text, false);
                    // A small down-pointing triangle drawn 12 pixels from the right edge marks the
                    // control as a dropdown.
                    g.drawString(font, "\u25be", x + w - 12, y + 6, text, false);
                }
                case QUIET -> {
                    if (hover) {
                        g.fill(x, y, x + w, y + 20, 0x333B766E);
                    }
                    // Centres the text. Example: width 80 with text 30 wide starts the text at x +
                    // 25.
                    g.drawString(font, getMessage().getString(),
                            x + (w - font.width(getMessage().getString())) / 2, y + 6, text, false);
                }
                // ICON drawing is delegated entirely, and no message text is drawn here.
                case ICON -> EditorControlUi.drawIconAction(g, font, x, y, w, 20, glyph, active, hover);
                case ACTION -> {
                    // If the skin does not draw the button, a flat dark fill stands in before the
                    // centred label.
                    if (!DrmUiSkinRenderer.drawClientButton(g, x, y, w, 20, active, hover)) {
                        g.fill(x, y, x + w, y + 20, 0xFF273441);
                    }
                    g.drawString(font, getMessage().getString(),
                            x + (w - font.width(getMessage().getString())) / 2, y + 6, text, false);
                }
            }
        }
    }

    private ShopEditorControls() {
    }
}
