package net.pelrevel.cobblenpc.pokemart;

import java.util.Locale;

public enum PokeMartRole {
    SALES("sales"),
    TRADE("trade"),
    AUCTION("auction");

    private final String id;

    PokeMartRole(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Only trade pairs Pokemon without a price; sales and auction both deal in currency.
     */
    public boolean usesCurrency() {
        return this != TRADE;
    }

    public static PokeMartRole fromId(String value) {
        // Matching ignores case and surrounding spaces; null or unknown ids fall back to SALES.
        final var normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (final var role : values()) {
            if (role.id.equals(normalized)) {
                return role;
            }
        }
        return SALES;
    }
}
