/*
 * Draws a row of text-alignment buttons and opens a flyout panel listing every TextBoxAlignment
 * when one of them is left-clicked. Each button is a Binding that holds a key, a label, the
 * current alignment, a screen rectangle and a change callback. The flyout is open while both the
 * active binding and the panel are set. Its option rectangles are laid out inside renderFlyout,
 * and clickFlyout hit-tests them, so a frame must be rendered before option clicks can land.
 * Choosing an option closes the panel first and only then hands the alignment to the binding's
 * callback.
 */
package net.pelrevel.dce.core.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorFlyoutUi;
import net.pelrevel.dce.core.api.client.EditorLabelDocument;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.text.TextBoxAlignment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class EditorTextAlignmentControl {
    private static final int BUTTON_WIDTH = 24;
    private static final int BUTTON_HEIGHT = 18;
    private static final int PANEL_WIDTH = 246;
    private static final int PANEL_HEIGHT = 164;
    private static final int OPTION_HEIGHT = 24;

    /**
     * Bindings are kept in registration order and keys may repeat; reset clears them all and also
     * closes any open flyout.
     */
    private final List<Binding> bindings = new ArrayList<>();
    /**
     * Together with panel, this defines the open state, and close always nulls both.
     */
    private Binding active;
    private Rect panel;
    private final EditorLabelDocument header = new EditorLabelDocument();
    private final EditorOwnerFormFlow optionFlow = new EditorOwnerFormFlow();
    private final List<AlignmentOption> options = new ArrayList<>();
    /**
     * Holds the inputs the option layout was last built from. close sets it back to an empty list
     * so the next renderFlyout rebuilds the options.
     */
    private List<?> flyoutSignature = List.of();

    void reset() {
        bindings.clear();
        close();
    }

    void register(String key, String label, TextBoxAlignment alignment, int buttonX, int buttonY,
                  Consumer<TextBoxAlignment> changed) {
        // A null key or label becomes "" and a null alignment becomes LEFT, so later equals calls
        // and drawing never see null.
        bindings.add(new Binding(
                clean(key),
                clean(label),
                alignment == null ? TextBoxAlignment.LEFT : alignment,
                new Rect(buttonX, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT),
                changed
        ));
    }

    void relocate(String key, int x, int y) {
        String target = clean(key);
        // The loop does not stop at the first match, so every binding that shares the key is
        // moved.
        for (int i = 0; i < bindings.size(); i++) {
            Binding before = bindings.get(i);
            if (!before.key.equals(target)) {
                continue;
            }
            Binding moved = new Binding(
                    before.key,
                    before.label,
                    before.alignment,
                    new Rect(x, y, BUTTON_WIDTH, BUTTON_HEIGHT),
                    before.changed
            );
            bindings.set(i, moved);
            // Records are immutable, so the moved binding is a new object. active is compared by
            // identity and must be repointed, or the open flyout would keep the old record and its
            // old button rectangle.
            if (active == before) {
                active = moved;
            }
        }
    }

    void move(String key, int x, int y) {
        relocate(key, x, y);
    }

    static int buttonWidth() {
        return BUTTON_WIDTH;
    }

    static int buttonHeight() {
        return BUTTON_HEIGHT;
    }

    boolean isOpen() {
        return panel != null && active != null;
    }

    boolean isButtonHovered(double mouseX, double mouseY) {
        // Buttons are not drawn while the flyout is open, so they cannot be hovered then.
        if (isOpen()) {
            return false;
        }
        for (Binding binding : bindings) {
            if (binding.button.contains(mouseX, mouseY)) {
                return true;
            }
        }
        return false;
    }

    void close() {
        active = null;
        panel = null;
        header.reset();
        optionFlow.cancelCapture();
        options.clear();
        flyoutSignature = List.of();
    }

    boolean clickButton(double mouseX, double mouseY, int button,
                        int editorWidth, int editorHeight) {
        // Only the left button opens a flyout, and a second one cannot open over an open panel.
        if (button != 0 || isOpen()) {
            return false;
        }
        for (Binding binding : bindings) {
            if (!binding.button.contains(mouseX, mouseY)) {
                continue;
            }
            active = binding;
            // The panel is clamped to the editor size minus an 8-pixel margin. For example,
            // editorWidth 200 gives min(246, 192) = 192.
            int width = Math.max(1, Math.min(PANEL_WIDTH, editorWidth - 8));
            int height = Math.max(1, Math.min(PANEL_HEIGHT, editorHeight - 8));
            // The panel's right edge lines up with the button's right edge and is kept 4 pixels
            // inside the editor. For example, a button at x=300 in a 400-wide editor gives 324-246
            // = 78, which already lies within 4..150.
            int x = clamp(binding.button.x + binding.button.width - width, 4, Math.max(4, editorWidth - width - 4));
            // The panel opens 3 pixels below the button unless that would push it past the bottom
            // margin.
            int y = clamp(binding.button.y + binding.button.height + 3, 4, Math.max(4, editorHeight - height - 4));
            panel = new Rect(x, y, width, height);
            return true;
        }
        return false;
    }

    boolean clickFlyout(double mouseX, double mouseY, int button) {
        if (!isOpen()) {
            return false;
        }
        // A right or middle click anywhere dismisses the flyout. Every click while open returns
        // true, so nothing underneath receives it.
        if (button != 0) {
            close();
            return true;
        }
        // The header and the option flow get the click first, for their own scrolling or capture.
        if (header.mouseClicked(mouseX, mouseY, button)
                || optionFlow.click(mouseX, mouseY, button)) {
            return true;
        }
        for (AlignmentOption option : options) {
            if (optionFlow.allows(option, mouseX, mouseY) && option.rect.contains(mouseX, mouseY)) {
                // The callback and the choice are read before close(), because close clears active
                // and options.
                Consumer<TextBoxAlignment> changed = active.changed;
                TextBoxAlignment next = option.alignment;
                close();
                if (changed != null) changed.accept(next);
                return true;
            }
        }
        // A click inside the panel that misses every option leaves it open, and a click outside
        // closes it.
        if (!panel.contains(mouseX, mouseY)) {
            close();
        }
        return true;
    }

    void renderButtons(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        if (graphics == null || font == null || isOpen()) {
            return;
        }
        for (Binding binding : bindings) {
            drawButton(graphics, font, binding.button, binding.alignment.icon(),
                    binding.button.contains(mouseX, mouseY), false);
        }
    }

    void renderFlyout(GuiGraphics graphics, Font font, int mouseX, int mouseY,
                      Labels labels) {
        if (!isOpen() || graphics == null || font == null) {
            return;
        }
        EditorFlyoutUi.drawPanel(graphics, panel.x, panel.y, panel.width, panel.height);
        // With null labels the built-in English strings are used.
        String title = labels == null ? "Text alignment" : labels.title();
        String[] captions = labels == null
                ? new String[]{"Left", "Center", "Right"}
                : new String[]{labels.left(), labels.center(), labels.right()};
        // The heading takes a third of the panel height, clamped to 16..46. For example, 164 / 3 =
        // 54 becomes 46.
        int headingHeight = Math.min(Math.max(16, panel.height / 3), 46);
        header.text(List.of(
                DochiGameEditorText.color(DochiGameEditorText.literal(title), -5767312),
                DochiGameEditorText.literal(active.label)));
        header.bounds(font, panel.x + 14, panel.y + 10,
                Math.max(1, panel.width - 28), headingHeight);
        header.draw(graphics, font, DrmUiTextColors.primary(), false, false);
        // Rect and the strings compare by value, so the options are rebuilt only when the binding,
        // the panel geometry or the text changes, not on every frame.
        List<Object> signature = List.of(active.key, active.label, panel, title,
                captions[0], captions[1], captions[2]);
        if (!signature.equals(flyoutSignature)) {
            optionFlow.begin("alignment:" + active.key);
            options.clear();
            int top = panel.y + headingHeight + 16;
            int width = Math.max(1, panel.width - 36);
            optionFlow.region(panel.x + 14, top, width,
                    Math.max(1, panel.y + panel.height - 12 - top));
            for (int index = 0; index < TextBoxAlignment.values().length; index++) {
                TextBoxAlignment alignment = TextBoxAlignment.values()[index];
                // Each caption is chosen by the constant's position in values().
                String text = alignment.icon() + "  " + captions[index];
                int height = Math.max(OPTION_HEIGHT,
                        EditorLabelUi.controlHeight(font, DochiGameEditorText.literal(text), width, 12));
                AlignmentOption option = new AlignmentOption(alignment, text,
                        new Rect(panel.x + 14, top + index * 30, width, height));
                options.add(option);
                optionFlow.add(option, option.rect.x, option.rect.y, width, OPTION_HEIGHT, height, text,
                        false, r -> option.rect = new Rect(r.x(), r.y(), r.width(), r.height()));
            }
            optionFlow.finish(font);
            flyoutSignature = signature;
        }
        for (AlignmentOption option : options) {
            // clip reports whether it pushed a clip, and the finally block pops it even if drawing
            // throws.
            boolean clipped = optionFlow.clip(graphics, option);
            try {
                drawButton(graphics, font, option.rect, option.text,
                        optionFlow.allows(option, mouseX, mouseY) && option.rect.contains(mouseX, mouseY),
                        option.alignment == active.alignment);
            } finally {
                optionFlow.unclip(graphics, clipped);
            }
        }
        // This is drawn after the options, so it layers above them.
        optionFlow.draw(graphics);
    }

    private static void drawButton(GuiGraphics graphics, Font font, Rect rect, String text,
                                   boolean hovered, boolean selected) {
        DrmUiSkinRenderer.drawClientControl(graphics, rect.x, rect.y, rect.width, rect.height,
                true, hovered || selected);
        EditorLabelUi.drawControl(graphics, font, DochiGameEditorText.literal(text),
                rect.x, rect.y, rect.width, rect.height, 6, true, -1, false);
    }

    private static String clean(String value) {
        return value == null ? "" : value;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Environment(EnvType.CLIENT)
    record Labels(String title, String left, String center, String right) {
    }

    boolean wheelFlyout(double x, double y, double delta) {
        if (!isOpen()) return false;
        // The header takes the wheel only when it is scrollable and reports handling it; otherwise
        // the option flow scrolls. The method returns true while open, so the wheel never reaches
        // content beneath.
        if (!header.scrollable() || !header.wheel(x, y, delta)) {
            optionFlow.wheel(x, y, delta);
        }
        return true;
    }

    boolean dragFlyout(double x, double y, int button) {
        return isOpen() && (header.mouseDragged(x, y, button) || optionFlow.drag(x, y, button));
    }

    boolean releaseFlyout(int button) {
        // The non-short-circuit | makes both parts release even when the first one handles it.
        // This runs even when closed, so a drag that outlived the panel still ends.
        return header.mouseReleased(button) | optionFlow.release(button);
    }

    @Environment(EnvType.CLIENT)
    private record Binding(String key, String label, TextBoxAlignment alignment, Rect button,
                           Consumer<TextBoxAlignment> changed) {
    }

    @Environment(EnvType.CLIENT)
    private record Rect(int x, int y, int width, int height) {
        boolean contains(double mouseX, double mouseY) {
            // Both edges are inclusive, so an x of 0 and a width of 24 cover x values 0 through
            // 24.
            return mouseX >= x && mouseX <= x + width
                    && mouseY >= y && mouseY <= y + height;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class AlignmentOption {
        final TextBoxAlignment alignment;
        final String text;
        /**
         * This is not final because the option flow's layout callback replaces it.
         */
        Rect rect;

        AlignmentOption(TextBoxAlignment alignment, String text, Rect rect) {
            this.alignment = alignment;
            this.text = text;
            this.rect = rect;
        }
    }
}
