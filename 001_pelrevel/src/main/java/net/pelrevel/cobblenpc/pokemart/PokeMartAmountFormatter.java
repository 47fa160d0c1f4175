/*
 * Adds comma separators between groups of three digits to integer amounts; the String overload
 * trims and parses its input, then defers to the BigInteger overload.
 */
package net.pelrevel.cobblenpc.pokemart;

import java.math.BigInteger;

/**
 * Locale-stable integer grouping with comma separators for display.
 */
public final class PokeMartAmountFormatter {
    private PokeMartAmountFormatter() {
    }

    public static String format(String value) {
        String raw = value == null || value.isBlank() ? "0" : value.trim();
        try {
            return format(new BigInteger(raw));
        } catch (NumberFormatException ignored) {
            // Text that is not an integer, such as "1.5", comes back trimmed but otherwise
            // unchanged.
            return raw;
        }
    }

    public static String format(BigInteger value) {
        if (value == null) {
            return "0";
        }
        String raw = value.abs().toString();
        StringBuilder grouped = new StringBuilder(raw.length() + raw.length() / 3);
        if (value.signum() < 0) {
            grouped.append('-');
        }
        // The leading group takes the leftover digits: 1234567 has 7 digits, so first is 1, giving
        // 1,234,567; for 123456 first becomes 3.
        int first = raw.length() % 3;
        if (first == 0) {
            first = 3;
        }
        grouped.append(raw, 0, first);
        for (int index = first; index < raw.length(); index += 3) {
            grouped.append(',').append(raw, index, index + 3);
        }
        return grouped.toString();
    }
}
