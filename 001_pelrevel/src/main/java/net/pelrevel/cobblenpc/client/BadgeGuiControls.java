/*
 * Builds the custom-drawn buttons and text helpers used by the badge editor screens. page and
 * transport return anonymous Button subclasses whose renderWidget draws a surface, flushes it,
 * then draws the label on top. cardLabel draws wrapped, centered text. error turns a server error
 * string into a localized message.
 */
package net.pelrevel.cobblenpc.client;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class BadgeGuiControls {
    private BadgeGuiControls() {
    }

    /**
     * The card is 20 pixels high. selected is read on every frame, so the highlight follows
     * outside state without rebuilding the button. The hover or focus highlight is shown only
     * while the button is active.
     */
    static Button page(int x, int y, int width, Component label, BooleanSupplier selected, Button.OnPress action) {
        return new Button(x, y, width, 20, label, EditorChoiceMenu.action(action), Supplier::get) {
            @Override
            public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                DrmEditorUi.listCard(g, getX(), getY(), getWidth(), getHeight(), selected.getAsBoolean(), active && (isHovered() || isFocused()));
                // Submits the card before the caption is drawn, so the text lands above the
                // surface.
                g.flush();
                DrmEditorUi.drawFlowCaption(g, Minecraft.getInstance().font, getMessage().getVisualOrderText(), getX() + 4, getY() + 6, getWidth() - 8, true, active ? DrmEditorUi.textColor() : DrmEditorUi.mutedTextColor());
            }
        };
    }

    /**
     * The button is a fixed 24 by 20 pixels and shows only the glyph. The label is still passed in
     * as the button's message.
     */
    static Button transport(int x, int y, String glyph, Component label, Button.OnPress action) {
        return new Button(x, y, 24, 20, label, EditorChoiceMenu.action(action), Supplier::get) {
            @Override
            public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                DrmEditorUi.buttonSurface(g, getX(), getY(), getWidth(), getHeight(), active, isHovered() || isFocused());
                g.flush();
                var font = Minecraft.getInstance().font;
                // The glyph is centered vertically by the leftover height. With the 20-pixel
                // button and a 9-pixel font line, the offset is (20 - 9) / 2 = 5.
                DrmEditorUi.drawCenteredText(g, font, glyph, getX() + getWidth() / 2, getY() + (getHeight() - font.lineHeight) / 2, active ? DrmEditorUi.textColor() : DrmEditorUi.mutedTextColor());
            }
        };
    }

    /**
     * Wraps the label to width, using at least 1 so a zero or negative width still splits. Each
     * line is centered and placed 10 pixels below the last. Returns the height used, never less
     * than 10: three lines give 30, and an empty label gives 10.
     */
    static int cardLabel(GuiGraphics g, Font font, Component label, int x, int y, int width, int color) {
        int start = y;
        for (FormattedCharSequence line : font.split(label, Math.max(1, width))) {
            DrmEditorUi.drawCenteredText(g, font, line, x + width / 2, y, color);
            y += 10;
        }
        return Math.max(10, y - start);
    }

    // Maps an error code (optionally suffixed with ":detail") to a localized message group.
    static String error(String value) {
        // A null value becomes empty, which falls to the default "unavailable" group.
        String code = value == null ? "" : value;
        // Everything from the first colon on is dropped. For example "presentation_range:min"
        // becomes "presentation_range", which maps to "values". A leading colon leaves an empty
        // code, which maps to "unavailable".
        int colon = code.indexOf(':');
        if (colon >= 0) {
            code = code.substring(0, colon);
        }
        String category = switch (code) {
            case "timeout" -> "timeout";
            case "presentation_name" -> "name";
            case "presentation_texture" -> "texture";
            case "presentation_sound" -> "sound";
            case "presentation_number", "presentation_range", "presentation_parameter",
                    "presentation_keys", "presentation_tracks", "presentation_duplicate_track" -> "values";
            case "presentation_conflict" -> "conflict";
            default -> "unavailable";
        };
        // The category picks the translation key "visual.error_" + category.
        return BadgeEditorScreen.tr("visual.error_" + category).getString();
    }
}
