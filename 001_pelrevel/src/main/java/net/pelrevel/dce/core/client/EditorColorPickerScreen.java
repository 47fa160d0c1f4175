/*
 * Shows a modal colour picker over the owner screen, with a HEX text field, an RGB palette and an
 * alpha strip drawn in a fixed 360×248 layout. The layout is scaled down and centred in the
 * window. Mouse input is mapped back into layout coordinates the same way before it is hit-tested.
 * The field, the palette and the alpha strip all write the shared draft text and argb value, and
 * each one keeps the others in step. Apply passes the normalised HEX string to the callback, and
 * both footer buttons go back to the owner.
 */
package net.pelrevel.dce.core.client;

import java.util.Locale;
import java.util.function.Consumer;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.DrmCustomBackgroundScreen;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Detached flyout HEX/alpha picker. The owner screen stays rendered under the
 * shared modal scrim; apply and cancel both return to that owner.
 */
public final class EditorColorPickerScreen extends DrmCustomBackgroundScreen {
    private static final int WIDTH = 360;
    private static final int HEIGHT = 248;
    private static final int GRID_X = 128, GRID_Y = 174, GRID_W = 216, GRID_H = 16;
    private static final int PALETTE_X = 16, PALETTE_Y = 88, PALETTE_W = 328, PALETTE_H = 78;

    private final Screen owner;
    private final Consumer<String> apply;
    private String draft;
    private EditBox hex;
    private int argb;
    private boolean paletteDrag, alphaDrag;

    // Fit the fixed layout into the window, never enlarging it.
    private double scale() { return Math.min(1.0, Math.min((double) this.width / WIDTH, (double) this.height / HEIGHT)); }
    /**
     * Offsets are in unscaled layout units and centre the panel. For example, a 300×400 window
     * gives scale 300/360≈0.833, offsetX (360−360)/2=0 and offsetY (480−248)/2=116.
     */
    private double offsetX() { return (this.width / scale() - WIDTH) / 2.0; }
    private double offsetY() { return (this.height / scale() - HEIGHT) / 2.0; }

    public static void open(Screen owner, Component title, String initial, Consumer<String> apply) {
        Minecraft.getInstance().setScreen(new EditorColorPickerScreen(owner, title, initial, apply));
    }

    private EditorColorPickerScreen(Screen owner, Component title, String initial, Consumer<String> apply) {
        super(title);
        // Opaque white is passed as the fallback when the initial text is parsed.
        this.owner = owner; this.apply = apply; this.draft = initial; this.argb = EditorControlUi.parseColor(initial, 0xffffffff);
    }

    @Override
    protected void init() {
        hex = addRenderableWidget(new HexField());
        hex.setMaxLength(10);
        hex.setValue(draft);
        hex.setBordered(false);
        // The current argb is passed as the fallback, so text that parseColor cannot read leaves
        // the fallback to decide the colour. Vanilla EditBox.setValue also calls this responder,
        // so updateHex keeps draft in step too.
        hex.setResponder(value -> { draft = value; argb = EditorControlUi.parseColor(value, argb); });
        // Footer actions are right-aligned; each is sized to its label, capped at 80.
        Component applyText = Component.translatable("dochi.controls.apply");
        Component cancelText = Component.translatable("dochi.controls.cancel");
        // Cancel's right edge sits 16 px in from the panel's right edge, and Apply sits 6 px to
        // its left. A 40 px label gives a width of 60. The Action constructor uses the same width
        // formula, so the two must stay in agreement.
        int controlRight = WIDTH - 16;
        int cancelWidth = Math.min(80, font.width(cancelText) + 20);
        int cancelX = controlRight - cancelWidth;
        int applyWidth = Math.min(80, font.width(applyText) + 20);
        int applyX = cancelX - 6 - applyWidth;
        addRenderableWidget(new Action(applyX, 210, applyText, button -> {
            // Only 6 or 8 hex digits, with an optional '#', are accepted. Anything else leaves the
            // picker open and does nothing.
            if (!draft.matches("(?i)#?[0-9a-f]{6}([0-9a-f]{2})?")) return;
            // The callback always gets a '#' prefix and is called before the screen switches back
            // to the owner.
            apply.accept(draft.startsWith("#") ? draft : "#" + draft);
            onClose();
        }));
        addRenderableWidget(new Action(cancelX, 210, cancelText, button -> onClose()));
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        // Render the owner as the background under the modal scrim, then the
        // picker panel on top.
        EditorFlyoutUi.renderModal(g, this.width, this.height, () -> {
            if (owner != null) {
                // Off-screen mouse position keeps the owner free of hover effects.
                owner.render(g, -10_000, -10_000, delta);
            } else {
                // With no owner, a solid fill stands in for the owner as the background.
                g.fill(0, 0, this.width, this.height, 0xff111820);
            }
        }, () -> renderPicker(g, mx, my, delta));
    }

    private void renderPicker(GuiGraphics g, int mx, int my, float delta) {
        float z = (float) scale();
        // Converts the mouse position into layout coordinates with the same scale and offset that
        // the pose uses, so hover tests inside the panel line up.
        int x = (int) (mx / z - offsetX());
        int y = (int) (my / z - offsetY());
        g.pose().pushPose();
        g.pose().scale(z, z, 1f);
        // The translate comes after the scale, so the offsets are in layout units.
        g.pose().translate(offsetX(), offsetY(), 0);
        try {
        EditorFlyoutUi.drawPanel(g, 4, 4, WIDTH - 8, HEIGHT - 8);
        // The panel is flushed and z is raised by 100 so the text and widgets draw above the
        // panel.
        g.flush();
        g.pose().translate(0, 0, 100);
        g.drawString(font, title, 16, 20, DrmUiTextColors.primary(), false);
        g.drawString(font, "HEX", 16, 58, DrmUiTextColors.primary(), false);
        EditorControlUi.drawSwatch(g, 212, 50, 116, 24, argb, true, false);
        EditorRgbPalette.draw(g, PALETTE_X, PALETTE_Y, PALETTE_W, PALETTE_H);
        g.drawString(font, Component.translatable("dochi.controls.opacity"), 16, 176, DrmUiTextColors.primary(), false);
        for (int x0 = 0; x0 < GRID_W; x0++) {
            // Runs alpha from 0 at the left pixel to 255 at the last of the 216 pixels. For
            // example, x0=107 gives round(126.9)=127.
            int alpha = Math.round(255f * x0 / (GRID_W - 1));
            // The checker shade flips every 4 pixels so transparency shows.
            int checker = ((x0 / 4) & 1) == 0 ? 0xffcccccc : 0xff777777;
            int color = EditorControlStyle.composite((alpha << 24) | (argb & 0xffffff), checker);
            g.fill(GRID_X + x0, GRID_Y, GRID_X + x0 + 1, GRID_Y + GRID_H, color);
        }
        // Places the marker at the pixel that matches the current alpha. Alpha 255 maps to
        // GRID_X+215.
        int marker = GRID_X + Math.round((argb >>> 24) * (GRID_W - 1) / 255f);
        g.renderOutline(marker - 1, GRID_Y - 2, 3, GRID_H + 4, 0xffffffff);
        super.render(g, x, y, delta);
        } finally {
            // The finally block pops the pose even if drawing throws, so the caller's transform
            // stays balanced.
            g.flush();
            g.pose().popPose();
        }
    }

    /**
     * x and y are already in layout coordinates. With start=true a hit must land inside a region.
     * With start=false the drag carries on for whichever flag was set on press, even outside the
     * region. The palette is checked first.
     */
    private boolean pick(double x, double y, boolean start) {
        if (start && x >= PALETTE_X && x < PALETTE_X + PALETTE_W && y >= PALETTE_Y && y < PALETTE_Y + PALETTE_H || !start && paletteDrag) {
            int rgb = EditorRgbPalette.colorAt((int) x - PALETTE_X, (int) y - PALETTE_Y, PALETTE_W, PALETTE_H);
            // A palette pick replaces only the RGB bits and keeps the current alpha.
            argb = (argb & 0xff000000) | rgb;
            paletteDrag = true;
            updateHex();
            return true;
        }
        if (start && x >= GRID_X && x < GRID_X + GRID_W && y >= GRID_Y && y < GRID_Y + GRID_H || !start && alphaDrag) {
            // Clamps the offset to 0..215 so dragging past either end pins alpha at 0 or 255. For
            // example, an offset of 300 becomes 215, which gives alpha 255.
            int alpha = (int) Math.round(Math.max(0, Math.min(GRID_W - 1, x - GRID_X)) * 255.0 / (GRID_W - 1));
            argb = (alpha << 24) | (argb & 0xffffff);
            alphaDrag = true;
            updateHex();
            return true;
        }
        return false;
    }

    private void updateHex() {
        // Fully opaque colors use #RRGGBB unless the current text already has
        // eight digits; otherwise #AARRGGBB.
        hex.setValue((argb >>> 24) == 255 && draft.replace("#", "").length() != 8 ? String.format(Locale.ROOT, "#%06X", argb & 0xffffff) : String.format(Locale.ROOT, "#%08X", argb));
    }

    /**
     * Only the left button starts a pick. Other buttons, and clicks outside both regions, go to
     * the widgets in layout coordinates.
     */
    @Override public boolean mouseClicked(double x, double y, int button) { return button == 0 && pick(x / scale() - offsetX(), y / scale() - offsetY(), true) || super.mouseClicked(x / scale() - offsetX(), y / scale() - offsetY(), button); }
    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) { return button == 0 && pick(x / scale() - offsetX(), y / scale() - offsetY(), false) || super.mouseDragged(x / scale() - offsetX(), y / scale() - offsetY(), button, dx / scale(), dy / scale()); }
    /**
     * Both drag flags are cleared on any button release, before the widgets see the event.
     */
    @Override public boolean mouseReleased(double x, double y, int button) { alphaDrag = false; paletteDrag = false; return super.mouseReleased(x / scale() - offsetX(), y / scale() - offsetY(), button); }
    /**
     * Goes back to the owner. A null owner makes setScreen close the GUI.
     */
    @Override public void onClose() { Minecraft.getInstance().setScreen(owner); }
    @Override public boolean isPauseScreen() { return false; }

    private final class HexField extends EditBox {
        private static final int PADDING = 6;
        /**
         * Sits at 54,50 in layout space with a size of 138×24.
         */
        HexField() { super(EditorColorPickerScreen.this.font, 54, 50, 138, 24, DochiGameEditorText.literal("HEX")); }
        /**
         * Leaves PADDING on each side so text scrolling fits inside the padded box.
         */
        @Override public int getInnerWidth() { return getWidth() - PADDING * 2; }
        @Override public void renderWidget(GuiGraphics g, int mx, int my, float delta) {
            if (!DrmUiSkinRenderer.drawClientTextField(g, getX(), getY(), getWidth(), getHeight(), isFocused())) {
                g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xff17212b);
                g.renderOutline(getX(), getY(), getWidth(), getHeight(), isFocused() ? 0xff94b8f0 : 0xff617080);
            }
            // Shift the text by the side padding and center it vertically.
            g.flush();
            g.pose().pushPose();
            try {
                // For a height of 24 the vertical shift is (24−8)/2=8.
                g.pose().translate(PADDING, (getHeight() - 8) / 2, 0);
                // Mouse coordinates are shifted by the same offset before delegating.
                super.renderWidget(g, mx - PADDING, my - (getHeight() - 8) / 2, delta);
            } finally {
                g.flush();
                g.pose().popPose();
            }
        }
        @Override public boolean mouseClicked(double x, double y, int button) {
            // Compensate for the padded text origin so the caret lands under the pointer.
            if (isMouseOver(x, y)) x = Math.max(getX(), x - PADDING);
            return super.mouseClicked(x, y, button);
        }
    }

    private final class Action extends Button {
        Action(int x, int y, Component message, Button.OnPress onPress) {
            // Width is the label width plus 20, capped at 80, matching the positions computed in
            // init.
            super(x, y, Math.min(80, EditorColorPickerScreen.this.font.width(message) + 20), 20, message, onPress, DEFAULT_NARRATION);
        }
        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float delta) {
            if (!DrmUiSkinRenderer.drawClientButton(g, getX(), getY(), getWidth(), getHeight(), active, isHoveredOrFocused())) g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xff273441);
            g.drawString(EditorColorPickerScreen.this.font, getMessage(), getX() + (getWidth() - EditorColorPickerScreen.this.font.width(getMessage())) / 2, getY() + 6, 0xffe5eaf1, false);
        }
    }
}
