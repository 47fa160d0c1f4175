package net.pelrevel.dce.core.layout;

/** Horizontal positions for the asset picker's filter and paging controls. */
public record GuiAssetPickerLayout(int filterWidth, int pageX) {
    public static GuiAssetPickerLayout forWidth(int width) {
        // The filter takes half the width left after 310, clamped to 40..220. Paging starts 268
        // from the right edge.
        return new GuiAssetPickerLayout(Math.min(220, Math.max(40, (width - 310) / 2)), width - 268);
    }
    /**
     * Each control is a fixed step right of the one before.
     */
    public int fieldX() { return pageX + 36; }
    public int goX() { return fieldX() + 52; }
    public int prevX() { return goX() + 50; }
    public int nextX() { return prevX() + 56; }
}
