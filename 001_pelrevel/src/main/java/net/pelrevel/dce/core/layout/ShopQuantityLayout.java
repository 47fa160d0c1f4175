package net.pelrevel.dce.core.layout;

/**
 * Splits a quantity control into minus button, number field and plus button:
 * {@code [-] gap [field] gap [+]}. Offsets are relative to the control's left edge.
 */
public final class ShopQuantityLayout {
    private ShopQuantityLayout() {
    }

    public record Parts(int buttonWidth, int fieldOffset, int fieldWidth, int plusOffset) {
    }

    /**
     * Buttons keep their width but never take more than a third of the control. Without a field
     * width the field fills what is left; with one it is capped to what is left and centred in it.
     * For example 100 px with 20 px buttons and 4 px gaps gives a 52 px field at 24 and plus at 80.
     */
    public static Parts fit(int totalWidth, int buttonWidth, int gap, int fieldWidth) {
        int total = Math.max(3, totalWidth);
        int button = Math.max(1, Math.min(Math.max(1, buttonWidth), total / 3));
        int safeGap = Math.max(0, Math.min(Math.max(0, gap), (total - button * 2 - 1) / 2));
        int remaining = Math.max(1, total - button * 2 - safeGap * 2);
        int field = fieldWidth > 0 ? Math.min(fieldWidth, remaining) : remaining;
        int fieldOffset = button + safeGap + (remaining - field) / 2;
        return new Parts(button, fieldOffset, field, total - button);
    }
}
