/*
 * Draws the phone screen's UI pieces (background, panels, buttons, list rows, dividers, switches,
 * scrollbars, app icons and text fields) from a Skin that supplies a render profile and named
 * colour roles. Most primitives pass straight to DrmEditorUi profile methods. Panels and buttons
 * first try to nine-slice a case piece out of the skin's sprite sheet when PhoneUiSkins.homeLayout
 * reports 4 or more, and use the profile drawing otherwise. The pixel-snapping helpers round
 * positions and scales so text lands on whole device pixels. The Field subclass of EditBox uses
 * these helpers to draw skinned input and remaps mouse coordinates into its shifted, scaled text
 * space. The static methods keep no state; each Field holds its own density and ratio.
 */
package net.pelrevel.cobblenpc.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Stateless UI atlas primitives for the phone skins.
 */
final class PhoneUiPainter {
    /**
     * Fills the whole phone frame with the skin's background colour and border colour through the
     * profile's main-panel style.
     */
    static void main(GuiGraphics g, PhoneUiSkins.Skin s, int x, int y,
            int w, int h) {
        DrmEditorUi.profileMainPanel(
                g,
                s.render(),
                x,
                y,
                w,
                h,
                s.color("background"),
                s.color("border"));
    }

    static void panel(GuiGraphics g, PhoneUiSkins.Skin s, int x, int y,
            int w, int h) {
        // Source x 86 + 80 = 166 and width 21 pick the panel's case piece; when drawCasePiece
        // succeeds it has already drawn everything, so the profile panel is skipped.
        if (drawCasePiece(g, s, x, y, w, h, 86 + 80, 21)) {
            return;
        }
        DrmEditorUi.profilePanel(
                g,
                s.render(),
                x,
                y,
                w,
                h,
                s.color("panel"),
                s.color("border"),
                true,
                true);
    }

    static void button(GuiGraphics g, PhoneUiSkins.Skin s, int x, int y,
            int w, int h, boolean active) {
        // Active buttons read the case piece at u = 74 + 160 = 234 and inactive ones at u = 42 +
        // 170 = 212, both 22 texels wide; the profile surface is drawn only when the nine-slice
        // declines.
        if (!drawCasePiece(g, s, x, y, w, h, active ? 74 + 160 : 42 + 170, 22)) {
            DrmEditorUi.profileButtonSurface(
                    g,
                    s.render(),
                    x,
                    y,
                    w,
                    h,
                    true,
                    active,
                    s.color("panel"),
                    s.color(active ? "accent" : "border"));
        }
        // Flushes buffered geometry whichever path drew the button, so it is submitted before
        // anything drawn next.
        g.flush();
    }

    /** Nine-slices a case piece from the home atlas when the skin supports it. */
    private static boolean drawCasePiece(GuiGraphics g,
            PhoneUiSkins.Skin s, int x, int y, int w, int h, int u, int sourceWidth) {
        // The source piece is sourceWidth by 19 texels with 6-texel corners; on screen the corners
        // stay 6 pixels and only the edges and centre stretch.
        int cap = 6;
        int sourceHeight = 19;
        // Declines when the sheet's home layout is below 4, or when the target is 12 pixels or
        // less in either dimension, where two 6-pixel caps would leave no middle strip.
        if (PhoneUiSkins.homeLayout(s) < 4
                || w <= cap * 2
                || h <= cap * 2) {
            return false;
        }
        // xs and ys split the destination, and us and vs split the source, into start cap, middle
        // and end cap. For a 40x20 panel with sourceWidth 21: xs = {0,6,34,40}, ys = {0,6,14,20},
        // us = {0,6,15,21}, vs = {0,6,13,19}.
        int[] xs = {0, cap, w - cap, w };
        int[] ys = {0, cap, h - cap, h };
        int[] us = {0, cap, sourceWidth - cap, sourceWidth };
        int[] vs = {0, cap, sourceHeight - cap, sourceHeight };
        // Each source cell [col,row] is blitted into the matching destination cell, with source
        // rows starting at v = 201. In that example the corners copy 6x6 unscaled, while the
        // centre stretches 9x7 texels to 28x8 pixels.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                atlasRegion(
                        g,
                        s,
                        x + xs[col],
                        y + ys[row],
                        xs[col + 1] - xs[col],
                        ys[row + 1] - ys[row],
                        u + us[col],
                        201 + vs[row],
                        us[col + 1] - us[col],
                        vs[row + 1] - vs[row]);
            }
        }
        return true;
    }

    static void listRow(GuiGraphics g, PhoneUiSkins.Skin s, int x, int y,
            int w, int h, boolean selected, boolean hovered) {
        // A selected or hovered row is outlined with the accent colour instead of the border
        // colour, and the row is flushed afterwards like a button.
        DrmEditorUi.profileListCard(
                g,
                s.render(),
                x,
                y,
                w,
                h,
                selected,
                hovered,
                s.color("panel"),
                s.color(selected || hovered ? "accent" : "border"));
        g.flush();
    }

    static void divider(GuiGraphics g, PhoneUiSkins.Skin s, int x, int y, int h) {
        DrmEditorUi.profileVerticalDivider(g, s.render(), x, y, h, s.color("border"));
    }

    static void toggle(GuiGraphics g, PhoneUiSkins.Skin s, int x, int y,
            int w, int h, boolean on) {
        // The last colour passed is the accent when the switch is on and the muted colour when it
        // is off.
        DrmEditorUi.profileSwitch(
                g,
                s.render(),
                x,
                y,
                w,
                h,
                on,
                s.color("panel"),
                s.color("border"),
                s.color(on ? "accent" : "muted"));
    }

    static void scrollbar(GuiGraphics g, PhoneUiSkins.Skin s, int x, int y, int w, int h, int thumbY, int thumbH, boolean hover, boolean dragging) {
        // The second colour becomes the accent while the bar is hovered or being dragged.
        DrmEditorUi.profileScrollbar(
                g,
                s.render(),
                x,
                y,
                w,
                h,
                thumbY,
                thumbH,
                hover,
                dragging,
                s.color("panel"),
                s.color(hover || dragging ? "accent" : "border"));
    }

    static void icon(GuiGraphics g, PhoneUiSkins.Skin s, String phone,
            int index, int x, int y) {
        // DRM skins, and sprite sheets in the dochi_rpg_maker namespace, take icons from the
        // per-phone texture cobble_npc:textures/gui/phone/<phone>.png; other skins use their own
        // sprite sheet.
        ResourceLocation texture = (s.drm()
                || s.theme().spriteSheet().startsWith("dochi_rpg_maker:"))
                ? ResourceLocation.parse(
                        "cobble_npc:textures/gui/phone/"
                                + phone
                                + ".png")
                : ResourceLocation.parse(s.theme().spriteSheet());
        // Icons are 16x16 cells on a 20-pixel pitch, four per row, starting at (172, 96). Index 5
        // maps to u = 172 + 1 * 20 = 192 and v = 96 + 1 * 20 = 116.
        g.blit(
                texture,
                x,
                y,
                172 + index % 4 * 20,
                96 + index / 4 * 20,
                16,
                16,
                256,
                256);
    }

    static void atlasRegion(GuiGraphics g,
            PhoneUiSkins.Skin s,
            int x,
            int y,
            int w,
            int h,
            int u,
            int v,
            int sourceWidth,
            int sourceHeight) {
        // Stretches the sourceWidth by sourceHeight region at (u, v) into a w by h rectangle,
        // treating the sheet as 256x256 texels; the sheet id is parsed again on each call.
        ResourceLocation sheet = ResourceLocation.parse(s.theme().spriteSheet());
        g.blit(
                sheet,
                x,
                y,
                w,
                h,
                u,
                v,
                sourceWidth,
                sourceHeight,
                256,
                256);
    }

    static void cameraSprite(GuiGraphics graphics,
            ResourceLocation texture,
            int x,
            int y,
            int size,
            int color,
            boolean mirrorX,
            boolean mirrorY) {
        // Flushing before and after the blit isolates it, so the shader tint applies only to this
        // sprite; the finally block restores white so a failing blit cannot leave later draws
        // tinted.
        graphics.flush();
        try {
            // Splits 0xRRGGBB into 0–1 channels, so 0xFF8000 gives 1.0, about 0.502 and 0.0; any
            // alpha byte in color is ignored and alpha is forced to 1.
            RenderSystem.setShaderColor(
                    (color >> 16 & 255)
                            / 255.0f,
                    (color >> 8 & 255)
                            / 255.0f,
                    (color & 255)
                            / 255.0f,
                    1.0f);
            // Mirroring starts the UV at the far edge and uses a negative region size, so the
            // texture is read backwards along that axis.
            graphics.blit(
                    texture,
                    x,
                    y,
                    size,
                    size,
                    mirrorX ? size : 0.0f,
                    mirrorY ? size : 0.0f,
                    mirrorX ? -size : size,
                    mirrorY ? -size : size,
                    size,
                    size);
            graphics.flush();
        } finally {
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    static float glyphRatio(float pixels) {
        // Rounds the density to a whole number of at least 1 and returns the text scale needed to
        // reach it: 1.5 gives 2 / 1.5 ≈ 1.333, and 0.4 gives 1 / 0.4 = 2.5.
        return Math.max(1, Math.round(pixels)) / pixels;
    }

    static float messageGlyphRatio(float pixels) {
        // Works like glyphRatio but raises the floor to 2 once the density reaches 0.65: at 0.7 it
        // gives 2 / 0.7 ≈ 2.857, where glyphRatio would give 1 / 0.7 ≈ 1.429.
        return Math.max(pixels >= 0.65f ? 2 : 1, Math.round(pixels)) / pixels;
    }

    static float pixelAnchor(float position, float pixels) {
        // Snaps a coordinate to the nearest multiple of 1 / pixels; with pixels 2, position 10.3
        // becomes round(20.6) / 2 = 10.5.
        return Math.round(position * pixels) / pixels;
    }

    /**
     * Translates to the pixel-snapped origin, then scales by the glyph ratio
     * before running the draw call.
     */
    static void pixelText(GuiGraphics graphics,
            float pixels,
            float x,
            float y,
            Runnable draw) {
        pixelText(graphics, pixels, x, y, glyphRatio(pixels), draw);
    }

    /**
     * Takes an explicit ratio so Field can reuse the one it stored; the finally block pops the
     * pose even if draw throws, keeping the pose stack balanced.
     */
    static void pixelText(GuiGraphics graphics,
            float pixels,
            float x,
            float y,
            float ratio,
            Runnable draw) {
        PoseStack pose = graphics.pose();
        pose.pushPose();
        try {
            pose.translate(
                    pixelAnchor(x, pixels),
                    pixelAnchor(y, pixels),
                    0.0f);
            pose.scale(ratio, ratio, 1.0f);
            draw.run();
        } finally {
            pose.popPose();
        }
    }

    /** Text field drawn with the phone skin instead of vanilla's border. */
    static final class Field extends EditBox {
        /**
         * A Supplier rather than a fixed Skin, so each frame paints with whatever skin it returns
         * at that moment.
         */
        private final Supplier<PhoneUiSkins.Skin> skin;
        private final Font font;
        private final Component hint;
        /**
         * Zero or less selects the integer-offset path in renderWidget; a positive value enables
         * pixel-snapped, scaled text.
         */
        private float pixelDensity;
        /**
         * Scale applied to the text on the pixel path; it also divides the inner width and the
         * mouse offsets.
         */
        private float pixelRatio = 1f;

        Field(Font font, Supplier<PhoneUiSkins.Skin> skin, int x,
                int y, int w, int h, Component hint) {
            super(font, x, y, w, h, hint);
            this.font = font;
            this.skin = skin;
            this.hint = hint;
            // Vanilla's border and shadow are turned off because renderWidget paints its own
            // skinned frame.
            setBordered(false);
            setTextShadow(false);
        }

        @Override
        public void renderWidget(GuiGraphics g,
                int mouseX,
                int mouseY,
                float partialTick) {
            PhoneUiSkins.Skin paintTheme = skin.get();
            int fieldX = getX();
            int fieldY = getY();
            int fieldWidth = getWidth();
            int fieldHeight = getHeight();
            DrmEditorUi.profileTextField(
                    g,
                    paintTheme.render(),
                    fieldX,
                    fieldY,
                    fieldWidth,
                    fieldHeight,
                    isFocused(),
                    paintTheme.color("panel"),
                    paintTheme.color(isFocused() ? "accent" : "border"));
            // Centres an 8-pixel line scaled by ratio and insets it 4 pixels, both snapped to the
            // density grid. With height 20 and ratio 1.5, the vertical offset is (20 - 12) / 2 =
            // 4.
            if (pixelDensity > 0f) {
                setTextColor(paintTheme.color("fieldText"));
                setTextColorUneditable(paintTheme.color("muted"));
                float ratio = pixelRatio;
                float baseline = pixelAnchor(
                        fieldY
                                + (fieldHeight - 8f * ratio) / 2f,
                        pixelDensity);
                float left = pixelAnchor(
                        fieldX
                                + 4,
                        pixelDensity);
                pixelText(g, pixelDensity, left, baseline, ratio, () -> {
                    // Undoes the field's own position inside the snapped and scaled pose, so
                    // EditBox's drawing lands at the snapped origin. Mouse coordinates are mapped
                    // the same way: relative to left and baseline, divided by ratio, then offset
                    // back by the field position.
                    g.pose().translate(-fieldX, -fieldY, 0.0f);
                    super.renderWidget(
                            g,
                            fieldX + Math.round((mouseX - left) / ratio),
                            fieldY + Math.round((mouseY - baseline) / ratio),
                            partialTick);
                    // The hint appears only while the field is empty and unfocused, drawn in the
                    // same transformed space in the fieldHint colour.
                    if (getValue().isEmpty() && !isFocused()) {
                        g.drawString(
                                font,
                                hint,
                                fieldX,
                                fieldY,
                                paintTheme.color("fieldHint"),
                                false);
                    }
                });
                return;
            }
            // On the integer path the text shifts 4 pixels right and is centred for an 8-pixel
            // line, never above the top; a 20-pixel field gives textY = (20 - 8) / 2 = 6.
            setTextColor(paintTheme.color("fieldText"));
            setTextColorUneditable(paintTheme.color("muted"));
            int textY = Math.max(
                    0,
                    (fieldHeight
                            - 8)
                            / 2);
            // Flushes on both sides of the translated block, so the text is batched apart from the
            // frame drawn before it and from whatever follows.
            g.flush();
            g.pose().pushPose();
            try {
                g.pose().translate(
                        4.0f,
                        textY,
                        0.0f);
                // The mouse is shifted by the same 4 and textY offsets, so hover checks match the
                // moved text.
                super.renderWidget(
                        g,
                        mouseX - 4,
                        mouseY - textY,
                        partialTick);
                if (getValue().isEmpty() && !isFocused()) {
                    g.drawString(
                            font,
                            hint,
                            fieldX,
                            fieldY,
                            paintTheme.color("fieldHint"),
                            false);
                }
            } finally {
                g.flush();
                g.pose().popPose();
            }
        }

        void setPixelDensity(float pixels) {
            // A positive density takes its ratio from glyphRatio; zero or less resets the ratio to
            // 1 and selects the integer path.
            setPixelDensity(pixels, pixels > 0f ? glyphRatio(pixels) : 1f);
        }

        void setPixelDensity(float pixels, float ratio) {
            pixelDensity = pixels;
            pixelRatio = ratio;
        }

        public int getInnerWidth() {
            // Width available for text in unscaled units: 8 pixels of padding are removed and the
            // rest divided by the ratio, never below 1. A 100-pixel field at ratio 2 gives
            // floor(92 / 2) = 46.
            return Math.max(
                    1,
                    (int) Math.floor(
                            (getWidth()
                                    - 8)
                                    / pixelRatio));
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // On the integer path, a click inside the field moves 4 pixels left to match the text
            // inset, clamped so it never lands left of the field's x.
            if (pixelDensity <= 0f && isMouseOver(mouseX, mouseY)) {
                mouseX = Math.max(
                        getX(),
                        mouseX
                                - 4.0);
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            // On the pixel path, the distance from the snapped text start is divided by the ratio
            // and added to the field's x, clamped at that x. With x 50, density 1, ratio 2 and a
            // click at 70, left is 54 and mouseX becomes 50 + 16 / 2 = 58.
            if (pixelDensity > 0f) {
                float left = pixelAnchor(
                        getX() + 4,
                        pixelDensity);
                mouseX = getX() + Math.max(0.0, (mouseX - left) / pixelRatio);
            }
            super.onClick(mouseX, mouseY);
        }
    }

    private PhoneUiPainter() {
    }
}
