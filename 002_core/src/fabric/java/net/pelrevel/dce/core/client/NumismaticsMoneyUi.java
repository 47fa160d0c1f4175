/*
 * Lays out and draws a balance label for the "numismatics:balance" currency key: a two-gear icon
 * followed by wrapped text. Callers size the area with minimumWidth() and height(), then call
 * draw(), which centres the content, clips drawing to the given box, and reports whether
 * everything fit. The gear stacks are built through the shop item factory and kept in static
 * fields shared across calls.
 */
package net.pelrevel.dce.core.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.shop.ShopItemFactory;
import net.minecraft.class_1074;
import net.minecraft.class_1799;
import net.minecraft.class_327;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
final class NumismaticsMoneyUi {
    static final String KEY = "numismatics:balance";
    static final String UNIT_KEY = "dochi_rpg_maker.currency.numismatics.unit";
    private static final int ICON = 16;
    private static final int GAP = 4;
    /**
     * Both caches are rebuilt whenever they are null or empty, so a lookup that fails is retried
     * on later calls instead of staying empty for good.
     */
    private static class_1799 cachedGear;
    private static class_1799 cachedBackGear;

    private NumismaticsMoneyUi() {
    }

    static boolean currencyKey(String key) {
        return KEY.equals(key);
    }

    static void hover(EditorHoverTextController controller, int x, int y, int width, int height) {
        controller.addRegion(x, y, width, height, () -> class_1074.method_4662(UNIT_KEY));
    }

    /**
     * Sizes scale from a 16-pixel base: at size 16 the back gear is drawn at x+6 with size 10 and
     * the front gear at y+4 with size 12. At size 8 these become x+3/5 and y+2/6, and each is held
     * to at least 1.
     */
    static void icon(class_332 graphics, int x, int y, int size) {
        if (size <= 0) {
            return;
        }
        class_1799 front = gearStack();
        class_1799 back = backGearStack();
        // The back gear is drawn first so that the front gear overlaps it.
        if (!back.method_7960()) {
            ItemRenderUtil.renderScaled(
                    graphics, back, x + size * 6 / ICON, y, Math.max(1, size * 10 / ICON));
        }
        if (!front.method_7960()) {
            ItemRenderUtil.renderScaled(
                    graphics, front, x, y + size * 4 / ICON, Math.max(1, size * 12 / ICON));
        }
    }

    private static class_1799 backGearStack() {
        if (cachedBackGear == null || cachedBackGear.method_7960()) {
            cachedBackGear = ShopItemFactory.currencyStack("numismatics:sprocket", "");
        }
        return cachedBackGear;
    }

    private static class_1799 gearStack() {
        if (cachedGear == null || cachedGear.method_7960()) {
            // Tries the crown item first and falls back to the cog when the crown stack comes back
            // empty.
            cachedGear = ShopItemFactory.currencyStack("numismatics:crown", "");
            if (cachedGear.method_7960()) {
                cachedGear = ShopItemFactory.currencyStack("numismatics:cog", "");
            }
        }
        return cachedGear;
    }

    static int minimumWidth(class_327 font, String text) {
        // Reserves the icon and gap plus the widest single code point, the narrowest width at
        // which wrapping can still fit every character. Empty text uses 1, giving 21.
        return GAP + ICON + text.codePoints()
                .map(code -> font.method_1727(new String(Character.toChars(code))))
                .max()
                .orElse(1);
    }

    static int height(class_327 font, String text, int width) {
        // The text wraps in the width left after the 20-pixel icon and gap. The result is never
        // below the 16-pixel icon height.
        return Math.max(ICON, EditorLabelUi.wrappedHeight(
                font, DochiGameEditorText.literal(text),
                Math.max(1, width - ICON - GAP)));
    }

    static boolean draw(class_332 graphics, class_327 font, String text, int x, int y, int width, int height,
            int color, int alignment) {
        int needed = height(font, text, width);
        int contentWidth = Math.min(width, GAP + ICON + font.method_1727(text));
        // A positive alignment puts the content on the right, zero centres it, and a negative
        // value puts it on the left. For example, width 100 and text width 50 give contentWidth
        // 70, and centring puts left at x+15.
        int left = x + (alignment > 0
                ? Math.max(0, width - contentWidth)
                : alignment == 0 ? Math.max(0, (width - contentWidth) / 2) : 0);
        int top = y + Math.max(0, (height - needed) / 2);
        // The scissor is sized at least 1×1, and the finally block below disables it, so an
        // exception while drawing doesn't leave clipping active.
        GuiPoseScissor.push(graphics, x, y, Math.max(1, width), Math.max(1, height));
        try {
            icon(graphics, left, top + Math.max(0, (needed - ICON) / 2), ICON);
            int textHeight = EditorLabelUi.wrappedHeight(
                    font, DochiGameEditorText.literal(text), Math.max(1, width - (left - x) - ICON - GAP));
            EditorLabelUi.drawWrapped(graphics, font, DochiGameEditorText.literal(text), left + ICON + GAP,
                    top + Math.max(0, (needed - textHeight) / 2),
                    Math.max(1, width - (left - x) - ICON - GAP), color, false);
        } finally {
            graphics.method_44380();
        }
        // True only when the box is at least as wide as minimumWidth() and as tall as the wrapped
        // height, so callers can tell whether the content fit.
        return width >= minimumWidth(font, text) && needed <= height;
    }
}
