/*
 * Drawing helpers and Button factories for compact editor controls: find buttons with a magnifier
 * glyph, labelled action buttons, and colour swatches over a checkerboard. Each factory returns a
 * 20-pixel-high Control that plays its click through DrmUiSkinRenderer. When drawing, each one
 * first tries the skin renderer and paints flat fills and outlines only if that returns false.
 * parseColor turns hex text into the ARGB ints that the swatch draws.
 */
package net.pelrevel.dce.core.api.client;

import java.util.function.IntSupplier;

import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

public final class EditorControlUi {
    public static Component findLabel(Component description) {
        return Component.literal(EditorControlStyle.findLabel(description.getString()));
    }

    public static boolean drawFindAction(GuiGraphics g, Font font, int x, int y, int w, int h,
            String label, boolean active, boolean hovered, boolean help) {
        // Returns false without drawing for labels that EditorControlStyle.isFind rejects, so
        // callers can render something else instead.
        if (!EditorControlStyle.isFind(label)) return false;
        drawIconAction(g, font, x, y, w, h, "🔍", active, hovered);
        return true;
    }

    public static void drawIconAction(GuiGraphics g, Font font, int x, int y, int w, int h,
            String glyph, boolean active, boolean hovered) {
        if (!DrmUiSkinRenderer.drawClientButton(g, x, y, w, h,
                active, hovered)) {
            g.fill(x, y, x + w, y + h, hovered && active ? 0xFF30464C : 0xFF1B2932);
            g.renderOutline(x, y, w, h, !active ? 0xFF3C4650 : hovered ? 0xFF9DCAC3 : 0xFF526471);
        }
        // Centres the glyph horizontally by its measured width, and vertically by an 8-pixel text
        // height; for example, h 20 draws at y + 6.
        g.drawString(font, glyph, x + (w - font.width(glyph)) / 2, y + (h - 8) / 2,
                active ? 0xFFE5EAF1 : 0xFF697480, false);
    }

    public static void findHelp(GuiGraphics g, Font font, int x, int y, int w, int h, String label) {
        // Find labels get no hover text from this method.
        if (EditorControlStyle.isFind(label)) return;
        Screen screen = Minecraft.getInstance().screen;
        Matrix4f matrix = g.pose().last().pose();
        // Viewport size is the screen size divided by the pose's x and y scale, so hover text
        // placed in scaled coordinates stays on screen; for example, width 480 at scale 2 gives
        // 240. Scale is floored at 0.01 to avoid dividing by zero, and 960 by 540 is used when no
        // screen is open.
        int viewportWidth = screen == null ? 960 : (int) Math.ceil(
                screen.width / Math.max(0.01F, Math.abs(matrix.m00())));
        int viewportHeight = screen == null ? 540 : (int) Math.ceil(
                screen.height / Math.max(0.01F, Math.abs(matrix.m11())));
        EditorHoverTextUi.drawBelow(g, font, EditorControlStyle.description(label), x, y, w, h,
                viewportWidth, viewportHeight);
    }

    public static void drawSwatch(GuiGraphics g, int x, int y, int w, int h,
            int argb, boolean active, boolean hovered) {
        // The border colour shows the inactive, hovered or idle state and is inset one pixel top
        // and bottom, with a dark inner frame drawn over it.
        g.fill(x, y + 1, x + w, y + h - 1, !active ? 0xFF56616D
                : hovered ? 0xFFE5F3EB : 0xFF9DCAC3);
        g.fill(x + 1, y + 2, x + w - 1, y + h - 2, 0xFF111111);
        // Fills 4-pixel checker tiles that alternate light and dark by tile parity. Each tile is
        // composited with the swatch colour so that alpha shows through, and the last row and
        // column are clipped to the inner bounds.
        for (int cy = y + 4; cy < y + h - 4; cy += 4) for (int cx = x + 3; cx < x + w - 3; cx += 4) {
            int tile = (((cx - x - 3) / 4 + (cy - y - 4) / 4) & 1) == 0 ? 0xFFCCCCCC : 0xFF777777;
            g.fill(cx, cy, Math.min(cx + 4, x + w - 3), Math.min(cy + 4, y + h - 4),
                    EditorControlStyle.composite(argb, tile));
        }
    }

    public static Button findButton(int x, int y, Component description, Button.OnPress action) {
        return new Control(x, y, 24, description, action) {
            @Override protected void renderWidget(GuiGraphics g, int mx, int my, float delta) {
                EditorControlUi.drawFindAction(g, Minecraft.getInstance().font,
                        getX(), getY(), getWidth(), getHeight(),
                        EditorControlStyle.findLabel(getMessage().getString()), active,
                        isHoveredOrFocused(), true);
            }
        };
    }

    public static Button actionButton(int x, int y, int width, Component label, Button.OnPress action) {
        return new Control(x, y, width, label, action) {
            @Override protected void renderWidget(GuiGraphics g, int mx, int my, float delta) {
                Font font = Minecraft.getInstance().font;
                int x = getX(), y = getY(), w = getWidth(), h = getHeight();
                if (!DrmUiSkinRenderer.drawClientButton(g, x, y, w, h,
                        active, isHoveredOrFocused())) {
                    // Unlike drawIconAction, this fallback outline does not change on hover; only
                    // the fill does.
                    g.fill(x, y, x + w, y + h, active && isHoveredOrFocused() ? 0xFF30464C : 0xFF1B2932);
                    g.renderOutline(x, y, w, h, !active ? 0xFF3C4650 : 0xFF526471);
                }
                EditorLabelUi.drawControl(g, font, getMessage(), x, y, w, h, 6,
                        true, active ? 0xFFE5EAF1 : 0xFF697480, false);
            }
        };
    }

    public static Button swatchButton(int x, int y, IntSupplier color,
            Component description, Button.OnPress action) {
        // Width is fixed at 28. The colour supplier is read every frame, so the swatch tracks
        // changes without rebuilding the button.
        return new Control(x, y, 28, description, action) {
            @Override protected void renderWidget(GuiGraphics g, int mx, int my, float delta) {
                drawSwatch(g, getX(), getY(), getWidth(), getHeight(), color.getAsInt(),
                        active, isHoveredOrFocused());
                if (isHoveredOrFocused()) findHelp(g, Minecraft.getInstance().font,
                        getX(), getY(), getWidth(), getHeight(), getMessage().getString());
            }
        };
    }

    public static int parseColor(String value, int fallback) {
        try {
            // Accepts forms like #RRGGBB or 0xAARRGGBB, where six digits gain full alpha and eight
            // are read as ARGB. Null input throws and returns the fallback.
            String hex = value.trim().replace("#", "");
            if (hex.startsWith("0x") || hex.startsWith("0X")) hex = hex.substring(2);
            if (hex.length() != 6 && hex.length() != 8) return fallback;
            // Parsed as a long because eight-digit values such as FF000000 exceed the int range;
            // the cast keeps the low 32 bits, so ff8800 becomes 0xFFFF8800.
            long color = Long.parseLong(hex, 16);
            return hex.length() == 6 ? 0xFF000000 | (int) color : (int) color;
        } catch (RuntimeException ignored) { return fallback; }
    }

    private EditorControlUi() {}
    private abstract static class Control extends Button {
        Control(int x, int y, int w, Component label, Button.OnPress action) {
            super(x, y, w, 20, label, action, DEFAULT_NARRATION);
        }
        @Override public void playDownSound(SoundManager sounds) {
            DrmUiSkinRenderer.playClientButtonClick(sounds);
        }
    }
}
