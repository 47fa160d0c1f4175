/*
 * Draws editor form controls in one of several visual roles and lays out labelled form rows. draw
 * first tries the shared find-action and skin renderers, then falls back to flat fills. After the
 * chrome it wraps the label and centers it vertically. Form moves a y cursor down as sections,
 * rows and notes are added, and collects Caption records into a list the caller owns. captions
 * later paints that list. Roles keeps a display State per control, keyed by object identity.
 */
package net.pelrevel.dce.core.client;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorControlUi;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.layout.ConfigFormLayout;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
final class EditorFormStyle {
    /**
     * Picks the chrome and the text inset that draw uses. SWITCH and CHECKBOX keep room for their
     * toggle, and CHOICE keeps room for its arrow.
     */
    @Environment(EnvType.CLIENT)
    enum Role { ACTION, PAGE, ROW, CHOICE, SWITCH, CHECKBOX, QUIET }

    @Environment(EnvType.CLIENT)
    record State(Role role, boolean selected) {
    }

    /** Display states keyed by control identity. */
    @Environment(EnvType.CLIENT)
    static final class Roles<K> {
        /**
         * An identity map, so two controls that are equal but distinct keep separate states.
         */
        private final IdentityHashMap<K, State> values = new IdentityHashMap<>();

        void put(K control, State state) { values.put(control, state); }
        State get(K control) { return values.get(control); }
        void clear() { values.clear(); }
        /**
         * Drops the state of every control not in the collection. Membership is tested by
         * identity, not equals.
         */
        void retain(Collection<K> controls) {
            Set<K> used = Collections.newSetFromMap(new IdentityHashMap<>());
            used.addAll(controls);
            values.keySet().retainAll(used);
        }
        int size() { return values.size(); }
    }

    @Environment(EnvType.CLIENT)
    record Rect(int x, int y, int width, int height) {
    }

    @Environment(EnvType.CLIENT)
    record Caption(int x, int y, int width, String text, boolean section) {
    }

    /**
     * Splits only at newline characters; font and width are not consulted. The -1 limit keeps
     * trailing empty lines, so "a\n" gives two lines.
     */
    static List<String> wrap(Font font, String text, int width) {
        String source = text == null ? "" : text;
        return List.of(source.split("\n", -1));
    }

    static List<String> wrapCaption(Font font, String text, int width) {
        return ConfigFormLayout.wrap(text, Math.max(1, width), font::width);
    }

    /**
     * Each line is 10 px, plus 4 px of padding, with a 20 px minimum. A SWITCH label with two
     * lines gives max(20, 2*10+4) = 24, and one line gives 20.
     */
    static int height(Font font, String text, int width, Role role) {
        int inset = role == Role.SWITCH ? 46 : role == Role.CHECKBOX ? 30 : 20;
        return Math.max(20, wrap(font, text, Math.max(1, width - inset)).size() * 10 + 4);
    }

    static void draw(GuiGraphics ctx, Font font, int x, int y, int width, int height,
                     String label, Role role, boolean selected, boolean enabled, boolean hovered) {
        // The find-action renderer is tried for every role. If it draws, the rest of this method
        // is skipped.
        if (EditorControlUi.drawFindAction(ctx, font, x, y, width, height, label,
                enabled, hovered, false)) {
            return;
        }
        if (role == Role.ACTION && DrmUiSkinRenderer.drawClientToolbarButton(ctx, font, x, y, width, height, label, enabled, hovered)) {
            return;
        }
        // A disabled control takes the grey text color even when it is selected; selection only
        // applies to enabled controls.
        int textColor = !enabled ? 0xFF697480 : selected ? 0xFFA7FF70 : DrmUiTextColors.primary();
        int textX = x + 6;
        int textWidth = width - 12;
        if (role == Role.PAGE || role == Role.ROW) {
            if (!DrmUiSkinRenderer.drawClientListCard(ctx, x, y, width, height, selected, hovered)) {
                ctx.fill(x, y, x + width, y + height,
                        selected ? 0xFF2E5080 : hovered ? 0xFF293943 : 0xFF1E2C34);
            }
        } else if (role == Role.CHOICE) {
            textX = x + 4;
            textWidth = width - 18;
            if (hovered) ctx.fill(x, y, x + width, y + height, 0x223B766E);
            ctx.fill(x, y + height - 1, x + width, y + height, 0xFF617080);
            // The arrow sits 11 px from the right edge, inside the 18 px taken off textWidth.
            ctx.drawString(font, "▾", x + width - 11, y + (height - 9) / 2, textColor, false);
        } else if (role == Role.SWITCH) {
            textX = x;
            textWidth = width - 44;
            // A 34x14 switch sits at the right edge. textWidth of width-44 leaves a 10 px gap
            // before it.
            int sx = x + width - 34;
            int sy = y + (height - 14) / 2;
            if (!DrmUiSkinRenderer.drawClientSwitch(ctx, sx, sy, 34, 14, selected, enabled)) {
                ctx.fill(sx, sy, sx + 34, sy + 14, selected ? 0xFF487B69 : 0xFF354052);
                // The 10x10 knob sits on the right when selected and on the left otherwise.
                ctx.fill(sx + (selected ? 22 : 2), sy + 2, sx + (selected ? 32 : 12), sy + 12, 0xFFA8D4C0);
            }
        } else if (role == Role.CHECKBOX) {
            if (!DrmUiSkinRenderer.drawClientCheckbox(ctx, x, y + (height - 20) / 2, 20, 20, selected)) {
                ctx.renderOutline(x + 4, y + (height - 12) / 2, 12, 12, 0xFF9DCAC3);
                if (selected) ctx.fill(x + 7, y + (height - 6) / 2, x + 13, y + (height + 6) / 2, 0xFF9DCAC3);
            }
            textX = x + 26;
            textWidth = width - 30;
        } else if (role == Role.QUIET) {
            if (hovered) ctx.fill(x, y, x + width, y + height, 0x333B766E);
        } else if (!DrmUiSkinRenderer.drawClientButton(ctx, x, y, width, height, enabled, hovered)) {
            ctx.fill(x, y, x + width, y + height, 0xFF273441);
        }
        if (label == null || label.isBlank()) return;
        List<String> lines = wrap(font, label, Math.max(1, textWidth));
        // Centers the block of text. Height 20 with one line gives (20-10+1)/2 = 5, so the text
        // starts at y+5. The result is never less than 1.
        int textY = y + Math.max(1, (height - lines.size() * 10 + 1) / 2);
        for (String line : lines) {
            EditorLabelUi.drawFlow(ctx, font, DochiGameEditorText.literal(line).getVisualOrderText(),
                    textX, textY, Math.max(1, textWidth), role == Role.ACTION || role == Role.QUIET || role == Role.PAGE,
                    textColor, DrmUiTextColors.shadowEnabled());
            textY += 10;
        }
    }

    /** Lays out captions and control rectangles from top to bottom. */
    @Environment(EnvType.CLIENT)
    static final class Form {
        final Font font;
        final int x;
        final int width;
        /**
         * The cursor for the next item's top. Each method below adds a caption or returns a rect
         * at y, then moves y past it.
         */
        int y;
        final List<Caption> captions;

        Form(Font font, int x, int y, int width, List<Caption> captions) {
            this.font = font; this.x = x; this.y = y; this.width = width; this.captions = captions;
        }

        void section(String title) {
            captions.add(new Caption(x, y, width, title, true));
            // Each wrapped title line is 11 px, plus 14 px of room for the divider and spacing.
            y += wrapCaption(font, title, width).size() * 11 + 14;
        }

        Rect row(String label, int controlWidth) {
            int fieldWidth = Math.min(width, controlWidth);
            // The caption column is at least 120 px wide, or as wide as the label plus 12 px.
            int captionWidth = Math.max(120, font.width(label) + 12);
            int controlX = x;
            // label must not be null. With a blank label the control starts at x and no caption is
            // added.
            if (!label.isBlank()) {
                // With width 300, control 150 and a 50 px label, captionWidth is 120 and 270 <=
                // 300, so the caption sits inline and the control starts at x+120. A 200 px label
                // gives 212 + 150 > 300, so the caption wraps above the control.
                if (captionWidth + fieldWidth <= width) {
                    captions.add(new Caption(x, y + 5, captionWidth - 12, label, false));
                    controlX += captionWidth;
                } else {
                    captions.add(new Caption(x, y, width, label, false));
                    y += wrapCaption(font, label, width).size() * 11 + 5;
                }
            }
            Rect rect = new Rect(controlX, y, fieldWidth, 20);
            // A row is 20 px high, and advancing 30 px leaves a 10 px gap before the next item.
            y += 30;
            return rect;
        }

        void note(String text) {
            captions.add(new Caption(x, y, width, text, false));
            y += wrapCaption(font, text, width).size() * 11 + 10;
        }
    }

    static void captions(GuiGraphics ctx, Font font, List<Caption> captions) {
        for (Caption caption : captions) {
            int y = caption.y();
            for (String line : wrapCaption(font, caption.text(), caption.width())) {
                ctx.drawString(font, line, caption.x(), y, caption.section() ? 0xFF8DB7FF : DrmUiTextColors.secondary(), false);
                y += 11;
            }
            if (caption.section()) {
                // A section caption gets a divider 3 px below its last line.
                DrmUiSkinRenderer.drawClientDivider(ctx, caption.x(), y + 3, caption.width(), 0xFF556172);
            }
        }
    }

    private EditorFormStyle() {
    }
}
