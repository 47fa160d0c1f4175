/*
 * Builds and draws small editor controls: find buttons, generic action buttons and color swatch
 * buttons, plus a hex color parser. Each factory returns an anonymous subclass of the private
 * Control base. Its method_48579 override calls the static draw helpers with the button's own
 * position, size, message and active/hovered state, so screens can also call those helpers
 * directly. Drawing first asks DrmUiSkinRenderer and paints its own fallback only when that call
 * returns false. Find detection, labels, descriptions and color blending come from
 * EditorControlStyle.
 */
package net.pelrevel.dce.core.api.client;

import java.util.function.IntSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.client.DrmUiSkinRenderer;
import net.pelrevel.dce.core.layout.EditorControlStyle;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class EditorControlUi {
    /**
     * Every control is created 20 high, and method_25354 is delegated to
     * DrmUiSkinRenderer.playClientButtonClick.
     */
    @Environment(EnvType.CLIENT) private abstract static class Control extends class_4185 {
        Control(int x, int y, int w, class_2561 d, class_4185.class_4241 p) { super(x, y, w, 20, d, p, field_40754); }
        @Override public void method_25354(class_1144 s) { DrmUiSkinRenderer.playClientButtonClick(s); }
    }
    public static class_2561 findLabel(class_2561 action) { return class_2561.method_43470(EditorControlStyle.findLabel(action.getString())); }
    /**
     * Draws nothing and returns false when the label is not a find label, so callers can fall back
     * to their own drawing.
     */
    public static boolean drawFindAction(class_332 g, class_327 font, int x, int y, int w, int h, String label, boolean active, boolean hovered, boolean clientSkinCapable) {
        if (!EditorControlStyle.isFind(label)) return false;
        drawIconAction(g, font, x, y, w, h, "🔍", active, hovered);
        return true;
    }
    public static void drawIconAction(class_332 g, class_327 font, int x, int y, int w, int h, String icon, boolean active, boolean hovered) {
        // The icon is drawn whether or not the skin renderer succeeded. It is centered
        // horizontally, and vertically as an 8-high glyph: with w=24, h=20 and an icon 10 wide, it
        // lands at x+7, y+6.
        if (!DrmUiSkinRenderer.drawClientButton(g, x, y, w, h, active, hovered)) {
            g.method_25294(x, y, x + w, y + h, hovered && active ? 0xFF30464C : 0xFF1B2932);
            g.method_49601(x, y, w, h, !active ? 0xFF3C4650 : hovered ? 0xFF9DCAC3 : 0xFF526471);
        }
        g.method_51433(font, icon, x + (w - font.method_1727(icon)) / 2, y + (h - 8) / 2, active ? 0xFFE5EAF1 : 0xFF697480, false);
    }
    public static void findHelp(class_332 g, class_327 font, int x, int y, int w, int h, String action) {
        // Skips find actions, the reverse of drawFindAction's check, so find buttons never get a
        // description here.
        if (EditorControlStyle.isFind(action)) return;
        class_437 screen = class_310.method_1551().field_1755;
        Matrix4f m = g.method_51448().method_23760().method_23761();
        // Convert the screen size into the current (possibly scaled) drawing space.
        int ownerW = screen == null ? 960 : (int) Math.ceil(screen.field_22789 / Math.max(0.01F, Math.abs(m.m00())));
        int ownerH = screen == null ? 540 : (int) Math.ceil(screen.field_22790 / Math.max(0.01F, Math.abs(m.m11())));
        EditorHoverTextUi.drawBelow(g, font, EditorControlStyle.description(action), x, y, w, h, ownerW, ownerH);
    }
    public static void drawSwatch(class_332 g, int x, int y, int w, int h, int argb, boolean active, boolean hovered) {
        // Draws an outer frame inset by 1 pixel vertically, then a dark inner box, then the
        // checker cells over it.
        g.method_25294(x, y + 1, x + w, y + h - 1, !active ? 0xFF56616D : hovered ? 0xFFE5F3EB : 0xFF9DCAC3);
        g.method_25294(x + 1, y + 2, x + w - 1, y + h - 2, 0xFF111111);
        // Checkerboard background so translucent colors stay visible.
        for (int sy = y + 4; sy < y + h - 4; sy += 4)
            for (int sx = x + 3; sx < x + w - 3; sx += 4) {
                // Each 4-pixel cell is light when its column plus row is even, so cell (0,0) is
                // light and (1,0) is dark. Edge cells are clipped to the inner border, and the
                // swatch color is blended over each cell's base.
                int base = ((sx - x - 3) / 4 + (sy - y - 4) / 4 & 1) == 0 ? 0xFFCCCCCC : 0xFF777777;
                g.method_25294(sx, sy, Math.min(sx + 4, x + w - 3), Math.min(sy + 4, y + h - 4),
                        EditorControlStyle.composite(argb, base));
            }
    }
    public static class_4185 findButton(int x, int y, class_2561 label, class_4185.class_4241 action) {
        // Find buttons are fixed at 24 wide and always draw through drawFindAction.
        return new Control(x, y, 24, label, action) { @Override protected void method_48579(class_332 g, int mx, int my, float d) { drawFindAction(g, class_310.method_1551().field_1772, method_46426(), method_46427(), method_25368(), method_25364(), EditorControlStyle.findLabel(method_25369().getString()), field_22763, method_25367(), true); } };
    }
    public static class_4185 actionButton(int x, int y, int w, class_2561 label, class_4185.class_4241 action) {
        return new Control(x, y, w, label, action) { @Override protected void method_48579(class_332 g, int mx, int my, float d) {
            class_327 fa = class_310.method_1551().field_1772; int x = method_46426(), yy = method_46427(); int ww = method_25368(), hh = method_25364();
            // Unlike drawIconAction, the fallback border here does not change on hover; only the
            // fill does.
            if (!DrmUiSkinRenderer.drawClientButton(g, x, yy, ww, hh, field_22763, method_25367())) {
                g.method_25294(x, yy, x + ww, yy + hh, field_22763 && method_25367() ? 0xFF30464C : 0xFF1B2932);
                g.method_49601(x, yy, ww, hh, !field_22763 ? 0xFF3C4650 : 0xFF526471); }
            EditorLabelUi.drawControl(g, fa, method_25369(), x, yy, ww, hh, 6, true, field_22763 ? 0xFFE5EAF1 : 0xFF697480, false); } };
    }
    public static class_4185 swatchButton(int x, int y, IntSupplier color, class_2561 label, class_4185.class_4241 action) {
        // Reads the color supplier on every draw, so the swatch follows live edits. While hovered,
        // it also shows the action description through findHelp.
        return new Control(x, y, 28, label, action) { @Override protected void method_48579(class_332 g, int mx, int my, float d) { drawSwatch(g, method_46426(), method_46427(), method_25368(), method_25364(), color.getAsInt(), field_22763, method_25367()); if (method_25367()) findHelp(g, class_310.method_1551().field_1772, method_46426(), method_46427(), method_25368(), method_25364(), method_25369().getString()); } };
    }
    /**
     * Strips every '#' and an optional 0x prefix. Six hex digits get opaque alpha ("ff8800"
     * becomes 0xFFFF8800), while eight digits are used as written. Any other length, bad digits,
     * or null text (its exception is caught) returns the fallback.
     */
    public static int parseColor(String text, int fallback) {
        try { String h = text.trim().replace("#", ""); if (h.startsWith("0x") || h.startsWith("0X")) h = h.substring(2);
            if (h.length() != 6 && h.length() != 8) return fallback; long v = Long.parseLong(h, 16); return h.length() == 6 ? 0xFF000000 | (int) v : (int) v;
        } catch (RuntimeException ignored) { return fallback; }
    }
    private EditorControlUi() {}
}
