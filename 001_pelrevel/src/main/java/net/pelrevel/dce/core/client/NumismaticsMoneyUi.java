/*
 * Draws Numismatics currency amounts as a 16-pixel icon made of two overlapping gear items,
 * followed by wrapped text. Hovering shows the translated unit name. The gear stacks come lazily
 * from ShopItemFactory and are cached in static fields, and an empty result is requested again on
 * the next call. minimumWidth and height give the size a value needs. draw lays the icon and text
 * out inside a clipped box with left, centre or right alignment, and reports whether the box was
 * big enough.
 */
package net.pelrevel.dce.core.client;

import net.pelrevel.dce.core.DochiGameEditorText;
import net.pelrevel.dce.core.api.client.EditorHoverTextController;
import net.pelrevel.dce.core.api.client.EditorLabelUi;
import net.pelrevel.dce.core.shop.ShopItemFactory;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.item.ItemStack;

final class NumismaticsMoneyUi {
    static final String KEY = "numismatics:balance";
    static final String UNIT_KEY = "dochi_rpg_maker.currency.numismatics.unit";
    private static final int ICON = 16;
    private static final int GAP = 4;
    private static ItemStack cachedGear;
    private static ItemStack cachedBackGear;

    private NumismaticsMoneyUi() {
    }

    /**
     * Only the exact string "numismatics:balance" matches.
     */
    static boolean currencyKey(String value) {
        return KEY.equals(value);
    }

    static void hover(EditorHoverTextController tooltips, int x, int y, int width, int height) {
        tooltips.addRegion(x, y, width, height, () -> I18n.get(UNIT_KEY));
    }

    /**
     * The back gear is drawn first, so the front gear overlaps it. Worked for size 16: back at
     * (x+6, y) sized 10, front at (x, y+4) sized 12. For tiny sizes the integer division gives 0,
     * which is clamped to 1.
     */
    static void icon(GuiGraphics graphics, int x, int y, int size) {
        if (size <= 0) return;
        ItemStack front = gearStack();
        ItemStack back = backGearStack();
        if (!back.isEmpty()) {
            ItemRenderUtil.renderScaled(graphics, back, x + size * 6 / 16, y,
                    Math.max(1, size * 10 / 16));
        }
        if (!front.isEmpty()) {
            ItemRenderUtil.renderScaled(graphics, front, x, y + size * 4 / 16,
                    Math.max(1, size * 12 / 16));
        }
    }

    private static ItemStack backGearStack() {
        // An empty stack is not kept: while the item is unavailable, the lookup repeats on each
        // call.
        if (cachedBackGear == null || cachedBackGear.isEmpty()) {
            cachedBackGear = ShopItemFactory.currencyStack("numismatics:sprocket", "");
        }
        return cachedBackGear;
    }

    private static ItemStack gearStack() {
        // The crown is preferred and the cog is the fallback. If both are empty, the empty stack
        // is cached and both lookups are retried next time.
        if (cachedGear != null && !cachedGear.isEmpty()) return cachedGear;
        cachedGear = ShopItemFactory.currencyStack("numismatics:crown", "");
        if (cachedGear.isEmpty()) cachedGear = ShopItemFactory.currencyStack("numismatics:cog", "");
        return cachedGear;
    }

    /**
     * The minimum is icon, gap and the widest single character, so wrapping can narrow the text
     * down to one character per line. An empty value gives 16 + 4 + 1 = 21.
     */
    static int minimumWidth(Font font, String value) {
        return ICON + GAP + value.codePoints()
                .map(codePoint -> font.width(new String(Character.toChars(codePoint))))
                .max().orElse(1);
    }

    /**
     * Text wraps in the width left after the icon and gap (at least 1). The result is never below
     * the 16-pixel icon height.
     */
    static int height(Font font, String value, int width) {
        return Math.max(ICON, EditorLabelUi.wrappedHeight(font,
                DochiGameEditorText.literal(value), Math.max(1, width - ICON - GAP)));
    }

    static boolean draw(GuiGraphics graphics, Font font, String value, int x, int y, int width, int height,
                        int color, int alignment) {
        int requiredHeight = height(font, value, width);
        // Content width is capped at the box width, so text longer than the box leaves no room for
        // alignment offset.
        int contentWidth = Math.min(width, ICON + GAP + font.width(value));
        // Positive alignment means right, 0 means centre, negative means left. Worked: width 100
        // and content 60 put left at x+40 when right-aligned and x+20 when centred.
        int left = x + (alignment > 0 ? Math.max(0, width - contentWidth)
                : alignment == 0 ? Math.max(0, (width - contentWidth) / 2) : 0);
        // Centres vertically: height 30 and required 16 give top = y+7.
        int top = y + Math.max(0, (height - requiredHeight) / 2);
        GuiPoseScissor.push(graphics, x, y, Math.max(1, width), Math.max(1, height));
        try {
            icon(graphics, left, top + Math.max(0, (requiredHeight - ICON) / 2), ICON);
            // The wrap width is recomputed after the alignment offset, so the text measures and
            // draws in the space right of the icon.
            int textHeight = EditorLabelUi.wrappedHeight(font, DochiGameEditorText.literal(value),
                    Math.max(1, width - (left - x) - ICON - GAP));
            EditorLabelUi.drawWrapped(graphics, font, DochiGameEditorText.literal(value),
                    left + ICON + GAP, top + Math.max(0, (requiredHeight - textHeight) / 2),
                    Math.max(1, width - (left - x) - ICON - GAP), color, false);
        } finally {
            // Runs in finally so the clip is cleared even if drawing throws.
            graphics.disableScissor();
        }
        // Drawing has already happened, clipped. The result only says whether the width and height
        // were enough.
        return width >= minimumWidth(font, value) && requiredHeight <= height;
    }
}
