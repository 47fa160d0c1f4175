package net.pelrevel.dce.core.currency;

/**
 * Turns an amount into the text the currency HUD shows, through the definition's display format
 * ("%s" is replaced with the amount, e.g. "%s G" gives "120 G").
 */
public final class CurrencyDisplayFormatter {
    private CurrencyDisplayFormatter() {
    }

    /**
     * A missing definition or blank format shows the bare number. A format that String.format
     * rejects (a stray '%' such as "%d%") is not allowed to break the HUD, so the number is shown
     * with the format's literal "%s" replaced instead.
     */
    public static String format(CurrencyDefinition definition, long amount) {
        String number = Long.toString(amount);
        String format = definition == null ? "" : definition.displayFormat();
        if (format == null || format.isBlank()) return number;
        try {
            return String.format(format, number);
        } catch (RuntimeException ignored) {
            return format.replace("%s", number);
        }
    }
}
