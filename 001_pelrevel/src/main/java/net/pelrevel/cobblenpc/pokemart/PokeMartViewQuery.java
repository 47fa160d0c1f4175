/*
 * Normalizes a request for one page of a Poké Mart view into bounded values, built either from a
 * role's defaults or from JSON fields. The compact constructor clamps every component, so both
 * factories and direct construction obey the same limits.
 */
package net.pelrevel.cobblenpc.pokemart;

import com.google.gson.JsonObject;

import java.util.Locale;

public record PokeMartViewQuery(String view, String query, int offset, int limit, String tradeId) {
    public static final int PAGE_SIZE = 20;

    public PokeMartViewQuery {
        view = token(view, "mart", 16).toLowerCase(Locale.ROOT);
        query = token(query, "", 96).toLowerCase(Locale.ROOT);
        offset = Math.max(0, offset);
        // Keeps limit within 1 to PAGE_SIZE, so 0 becomes 1 and 50 becomes 20.
        limit = Math.max(1, Math.min(PAGE_SIZE, limit));
        tradeId = token(tradeId, "", 96);
    }

    public static PokeMartViewQuery defaultFor(PokeMartRole role) {
        // A null role is treated as SALES and yields the "mart" view.
        String view = switch (role == null ? PokeMartRole.SALES : role) {
            case SALES -> "mart";
            case TRADE -> "trade";
            case AUCTION -> "auction";
        };
        return new PokeMartViewQuery(view, "", 0, PAGE_SIZE, "");
    }

    public static PokeMartViewQuery from(JsonObject data, PokeMartRole role) {
        PokeMartViewQuery fallback = defaultFor(role);
        if (data == null) {
            return fallback;
        }
        // A missing "_view" falls back to the role's view, while other keys use fixed defaults
        // before the constructor clamps them.
        return new PokeMartViewQuery(
                PokeMartJsonCodec.string(data, "_view", fallback.view()),
                PokeMartJsonCodec.string(data, "_query", ""),
                PokeMartJsonCodec.integer(data, "_offset", 0),
                PokeMartJsonCodec.integer(data, "_limit", PAGE_SIZE),
                PokeMartJsonCodec.string(data, "_tradeId", "")
        );
    }

    private static String token(String value, String fallback, int maximum) {
        // Strips whitespace and substitutes the fallback for null or blank input, then truncates
        // to maximum characters.
        String safe = value == null ? "" : value.strip();
        if (safe.isBlank()) {
            safe = fallback;
        }
        if (safe.length() > maximum) {
            safe = safe.substring(0, maximum);
        }
        return safe;
    }
}
