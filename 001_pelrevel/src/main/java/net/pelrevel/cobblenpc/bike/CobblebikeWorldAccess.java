package net.pelrevel.cobblenpc.bike;

import java.util.Locale;

/** Who may use a Cobblebike in a dimension. */
public enum CobblebikeWorldAccess {
    /** Nobody may use them. */
    CLOSED(false, false),

    /** Only players may use them. */
    PLAYERS(true, false),

    /** Only DNPCs may use them. */
    DNPC(false, true),

    /** Both players and DNPCs may use them. */
    EVERYONE(true, true);

    private final boolean players;
    private final boolean dnpc;

    CobblebikeWorldAccess(boolean players, boolean dnpc) {
        this.players = players;
        this.dnpc = dnpc;
    }

    /** Lower-case identifier of this access level. */
    public String id() {
        // Locale.ROOT keeps the id the same under every default locale.
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean allowsPlayers() {
        return players;
    }

    public boolean allowsDnpc() {
        return dnpc;
    }

    static CobblebikeWorldAccess byCode(int code) {
        // Codes act as flags, 1 for players and 2 for DNPCs; anything else, including 0 and
        // negatives, closes the dimension.
        return switch (code) {
            case 1 -> PLAYERS;
            case 2 -> DNPC;
            case 3 -> EVERYONE;
            default -> CLOSED;
        };
    }
}
